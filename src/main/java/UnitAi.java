/*
 * Runs the computer side's decisions and unit pathfinding on a background thread, and draws a
 * minimap of the same game state. The run loop wakes every 30 ms and steps through every unit
 * slot. At each step it may call tick, which rotates through 21 phases that count forces, defend
 * side-2 buildings, send side-2 units at side 1, order buildings and unit training, and mark
 * damaged buildings. Orders mostly set a destination and the path state units[12] to -10; the loop
 * then calls planPath, a wavefront search that writes a cell path into pathX and pathY. All of it
 * works on the GameScreen unit and building tables, indexed as [field][slot], and the idle budget
 * counted in phase 0 is used up by orderAttack until the next phase 0.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class UnitAi implements Runnable {

    /**
     * Keeps the run loop alive; the inner unit loop also breaks as soon as it turns false, so
     * clearing it stops the thread within one unit step.
     */
    static boolean running = false;
    /**
     * -1 means no request. A value of 0 or more makes the run loop jump its unit index to that
     * slot and skip tick for that step, and it makes planPath return early for any unit not on
     * side 1.
     */
    static int pendingUnit = -1;
    private GameScreen state;
    int mapPixelH;
    int mapPixelW;
    /**
     * Tells whether the overlay buffer was last built or drawn without error; fitViewport clears
     * it before rebuilding and paint updates it after each drawRGB attempt.
     */
    static boolean overlayReady;
    /**
     * ARGB buffer of cellBoxW * cellBoxH pixels filled with a single colour whose top byte is
     * overlayAlpha; paint draws it as the minimap background when the scale matches.
     */
    static int[] overlayPixels;
    /**
     * Pixels per map cell in the minimap; updateLayout derives every box size and origin from it,
     * so it must be set before that call.
     */
    int cellScale;
    /**
     * The scale computed by fitViewport, which the overlay buffer is sized for; paint uses the
     * buffer only while cellScale equals this value.
     */
    int fitScale;
    int cellBoxH;
    int cellBoxW;
    int originY;
    int originX;
    Thread worker;
    /**
     * Building counts per owner, refreshed from countSides in phase 0 and read by the
     * counter-attack test in phase 7 and the dispatch guards in phases 2 and 4.
     */
    int sideZeroBuildings = 0;
    int sideOneBuildings = 0;
    int sideTwoBuildings = 0;
    /**
     * Units per type for side 2, rebuilt in phase 10 and read in phase 11; phase 10 always runs
     * earlier in the same cycle, so the array is filled before assignTrainingUnit reads it.
     */
    byte[] unitCounts;
    /**
     * Set by other code paths and serviced by the run loop at the next unit step, which clears the
     * craters marks and then resets the flag.
     */
    boolean flushRequested;
    /**
     * Asks the run loop to call markPath at the next unit step; the flag is cleared right after.
     */
    boolean rebuildPath;
    /**
     * Right shift applied to every delay in turbo mode; with 2 each delay is divided by 4.
     */
    int speedShift;
    /**
     * Timestamps from now() for the build, damage scan, training and planning timers; each timer
     * resets its stamp when it lies ahead of the clock, so a clock that jumps back cannot stall
     * it.
     */
    long lastBuildTime;
    long lastScanTime;
    long lastOrderTime;
    long lastPlanTime;
    /**
     * Phases 4, 5 and 7 do nothing until the clock passes this many milliseconds.
     */
    static long warmupMs = 1000;
    static int buildingCap = 12;
    static int maxPerType = 3;
    /**
     * Current step of tick's 0..20 cycle; it advances by one after every step that gets past the
     * rate limit.
     */
    int phase;
    /**
     * Idle side-2 units and their total strength, counted in phase 0 and reduced by each order
     * orderAttack accepts; most dispatch loops stop once either reaches zero.
     */
    int idleUnitsLeft;
    int idleStrengthLeft;
    int sideTwoUnits;
    int sideOneIdleUnits;
    /**
     * Percent chance used by the random rolls for attack orders, recomputed by tick as 5 +
     * (difficulty - 1) * 12; difficulty 8 gives 89.
     */
    int attackThreshold;
    int baseAlpha;
    int overlayAlpha;
    /**
     * Value written into craters by markPath and the only value clearMarks removes.
     */
    byte visitMark;

    /**
     * Stores the screen and starts the worker at once; running is set before start so the loop
     * does not exit on its first test.
     */
    public UnitAi(GameScreen screen) {
        sideOneIdleUnits = 0;
        idleUnitsLeft = 0;
        idleStrengthLeft = 0;
        sideTwoUnits = 0;
        phase = 0;
        speedShift = 2;
        attackThreshold = 100;
        lastPlanTime = 0L;
        lastOrderTime = 0L;
        lastScanTime = 0L;
        lastBuildTime = 0L;
        baseAlpha = 170;
        overlayAlpha = 170;
        visitMark = 125;
        state = screen;
        worker = new Thread(this);
        UnitAi.running = true;
        worker.start();
    }

    /**
     * Leaves state null and starts no thread, so the methods that read state rely on the other
     * constructor.
     */
    public UnitAi() {
        sideOneIdleUnits = 0;
        idleUnitsLeft = 0;
        idleStrengthLeft = 0;
        sideTwoUnits = 0;
        phase = 0;
        speedShift = 2;
        attackThreshold = 100;
        lastPlanTime = 0L;
        lastOrderTime = 0L;
        lastScanTime = 0L;
        lastBuildTime = 0L;
        baseAlpha = 170;
        overlayAlpha = 170;
        visitMark = 125;
    }

    /**
     * All timers in this class compare against this clock, never against System.currentTimeMillis,
     * except the placement time limit.
     */
    private long now() {
        return state.updateClock();
    }

    /**
     * Sends idle own units toward the side-2 unit whose surroundings are weakest. Side 1 strength
     * minus side 2 strength is used as the score. Each chosen unit is flagged in units[17] so it
     * is not picked again. The loop stops when idle units or idle strength run out, or when no
     * unflagged candidate remains.
     */
    private final void sendIdleToFront() {
        for (int round = 0; idleUnitsLeft > 0 && idleStrengthLeft > 0 && round < state.maxUnits; round++) {
            int best = -1;
            // Starts above any realistic score so the first candidate always wins; the candidates
            // are living side-1 units not yet flagged in units[17], which reclassifyUnits(1)
            // clears for every side-1 unit.
            int bestScore = 1000000;
            for (int unit = 0; unit < state.maxUnits; unit++) {
                if (state.units[0][unit] <= 0 || state.units[8][unit] != 1 || state.units[17][unit] > 0) {
                    continue;
                }
                // Lower score means side 1 is weaker around that unit; for example 30 side-1
                // strength against 50 side-2 strength gives -20, which beats a unit scoring 10.
                int[] tally = tallyUnits(state.units[1][unit], state.units[2][unit]);
                int score = tally[1] - tally[3];
                if (score < bestScore) {
                    bestScore = score;
                    best = unit;
                }
            }
            if (best < 0) {
                return;
            }
            // moveUnit sends side-2 units at the chosen side-1 unit and may send none; the flag is
            // set either way, so each round removes one candidate and the loop ends.
            moveUnit(best, 0);
            state.units[17][best] = 1;
        }
    }

    /**
     * Looks for the player's first type-1 building and, if it is not busy (buildings[12] <= 0),
     * orders a building of buildingType from it. The order is only given once placeBuilding
     * accepts some cell in growing squares around the building's centre. The search is bounded
     * both by a radius of at most 50 cells and by timeLimit milliseconds.
     */
    private final void placeNearMainBuilding(int buildingType, int player, long timeLimit) {
        int found = -1;
        int index = 0;
        while (index < state.maxBuildings) {
            // Takes the first type-1 building the player owns, even if a later one is free; if it
            // is busy the method returns without trying others.
            if (state.buildings[0][index] == 1 && state.buildings[5][index] == player) {
                found = index;
                break;
            }
            index++;
        }
        if (found < 0) {
            return;
        }
        if (state.buildings[12][found] > 0) {
            return;
        }
        // Centre cell from the corner plus half the size; a building at x 10 that is 4 cells wide
        // gives 12.
        int centerX = state.buildings[1][found] + (state.buildings[3][found] >> 1);
        int centerY = state.buildings[2][found] + (state.buildings[4][found] >> 1);
        int radius = 1;
        int maxRadius = state.maxX;
        if (maxRadius < state.maxY) {
            maxRadius = state.maxY;
        }
        if (maxRadius > 50) {
            maxRadius = 50;
        }
        int cellsWide = 1;
        int cellsHigh = 1;
        try {
            // If the sprite lookup throws, the footprint stays 1 by 1 cell.
            int sprite = state.buildingSpriteBase - 64 + buildingType - 1;
            // Cells needed to cover the sprite, rounded up: a 48-pixel sprite over 16-pixel tiles
            // gives 1 + 47 / 16 = 3.
            cellsWide = 1 + (state.spriteInfo[2][sprite] - 1) / state.tileWidth;
            cellsHigh = 1 + (state.spriteInfo[3][sprite] - 1) / state.tileHeight;
        } catch (Exception e) {
        }
        // Half the footprint is subtracted from each candidate so the building is centred on that
        // cell rather than having its corner there.
        int halfWide = cellsWide >> 1;
        int halfHigh = cellsHigh >> 1;
        long startTime = System.currentTimeMillis();
        // Widen the square around the main building until a free spot is found or time runs out.
        for (; radius < maxRadius; radius++) {
            for (int y = centerY - radius; y <= centerY + radius; y++) {
                if (y < 0) {
                    continue;
                }
                // The time limit is checked once per row; after it passes, every later radius
                // breaks on its first row, so the outer loop just runs to maxRadius without
                // placing anything.
                if (y > state.maxY || System.currentTimeMillis() - startTime > timeLimit) {
                    break;
                }
                for (int x = centerX - radius; x <= centerX + radius; x++) {
                    if (x < 0) {
                        continue;
                    }
                    if (x > state.maxX) {
                        break;
                    }
                    // A true return is what lets production start from the main building; a false
                    // one moves on to the next cell.
                    if (state.placeBuilding(-1, buildingType, player, x - halfWide, y - halfHigh, false, true)) {
                        state.startProduction(buildingType, found);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Building step for the AI player. It runs at most once per delay, and never more often than
     * every 1789 ms. It then picks the building type the player owns fewest of, below both a
     * level-based cap and the type's own limit from buildingAllowed.
     */
    private final void orderBuilding(int player) {
        // Lower levels wait longer. Example: levelCount 10 and difficulty 8 give 2 * 6200 = 12400
        // ms, and fast mode with speedShift 2 cuts this to 3100 ms. At difficulty == levelCount
        // the delay is 0, and only the 1789 ms floor applies.
        long delay = (GameScreen.levelCount - GameScreen.difficulty) * 6200;
        if (GameScreen.turboMode) {
            delay >>= speedShift;
        }
        long time = now();
        // Guards against the clock going backward, which would otherwise leave time -
        // lastBuildTime negative forever.
        if (lastBuildTime > time) {
            lastBuildTime = time;
        }
        if (time - lastBuildTime < delay) {
            return;
        }
        // Applies even when the level delay is zero or was shortened by turbo mode.
        if (time - lastBuildTime < 1789L) {
            return;
        }
        int typeCount = GameScreen.buildingAllowed.length;
        // Indexed by type number, so type typeCount fits; a building with a larger type throws,
        // the catch swallows it and that building is left out of the counts.
        int[] perType = new int[typeCount + 1];
        int owned = 0;
        int mainBuilding = -1;
        for (int building = 0; building < state.maxBuildings; building++) {
            try {
                if (state.buildings[0][building] <= 0 || state.buildings[5][building] != player) {
                    continue;
                }
                owned++;
                perType[state.buildings[0][building]]++;
                // Keeps the last idle type-1 building; production is only ordered when at least
                // one main building is not busy.
                if (state.buildings[0][building] == 1 && state.buildings[12][building] <= 0) {
                    mainBuilding = building;
                }
            } catch (Exception e) {
            }
        }
        // Returns before lastBuildTime is updated, so the next call tries again without waiting
        // for the delay.
        if (mainBuilding < 0) {
            return;
        }
        // The timer restarts here even when no building ends up being placed.
        lastBuildTime = time;
        int chosen = -1;
        // Starts as the per-type ceiling 1 + difficulty / 2, held between 1 and maxPerType;
        // difficulty 3 gives 2.
        int fewest = 1 + (GameScreen.difficulty >> 1);
        if (fewest < 1) {
            fewest = 1;
        }
        if (fewest > maxPerType) {
            fewest = maxPerType;
        }
        // A type is taken when it has fewer than the current best and is below its allowed count;
        // fewest then drops to its count, so ties keep the earlier type and type 1 is never
        // chosen.
        for (int type = 2; type <= typeCount; type++) {
            if (perType[type] >= fewest || perType[type] >= GameScreen.buildingAllowed[type - 1][1]) {
                continue;
            }
            // Example with ceiling 3, two of type 2 and none of type 3: type 2 is taken with
            // fewest 2, then type 3 replaces it with fewest 0.
            fewest = perType[type];
            chosen = type;
        }
        // The total building cap grows with level: at least 5, at most buildingCap, and one extra
        // at the top level.
        int limit = GameScreen.difficulty + 1;
        if (GameScreen.difficulty == GameScreen.levelCount) {
            limit++;
        }
        if (limit < 5) {
            limit = 5;
        }
        if (limit > buildingCap) {
            limit = buildingCap;
        }
        // Placement gets less search time once the player owns more than 5 buildings.
        long timeLimit = 1500L;
        if (owned > 5) {
            timeLimit = 700L;
        }
        // Without power, type 2 is chosen even if it is at its own limit or the total cap is
        // reached.
        if (!state.hasPower(player)) {
            chosen = 2;
        } else if (owned >= limit) {
            chosen = -1;
        }
        // Building only starts when money exceeds a quarter of the cost, with the cost looked up at
        // index 32 + type.
        if (chosen > 0 && state.money[player] > state.price(32 + chosen) >> 2) {
            placeNearMainBuilding(chosen, player, timeLimit);
        }
    }

    /**
     * Box sizes come from the map's cell count times cellScale, and origins centre the box on the
     * screen: (240 - 200) >> 1 gives 20. mapPixelW and mapPixelH size the view rectangle that
     * paint draws.
     */
    final void updateLayout() {
        cellBoxW = cellScale * (state.maxX + 1);
        cellBoxH = cellScale * (state.maxY + 1);
        originX = state.getWidth() - cellBoxW >> 1;
        originY = state.getHeight() - cellBoxH >> 1;
        mapPixelW = cellScale * state.viewCols;
        mapPixelH = cellScale * state.viewRows;
    }

    /**
     * Chooses the largest whole scale at which the whole map fits, builds the overlay buffer at
     * that scale and then sets the scale back to 1.
     */
    final void fitViewport() {
        int width = state.getWidth();
        int height = state.getHeight();
        try {
            // Example: a 240 by 320 screen and a 64 by 64 map give 3 and 5, and the smaller value
            // 3 is used.
            int scaleX = width / (state.maxX + 1);
            int scaleY = height / (state.maxY + 1);
            int scale = scaleX;
            if (scaleX > scaleY) {
                scale = scaleY;
            }
            if (scale < 1) {
                scale = 1;
            }
            cellScale = scale;
            fitScale = cellScale;
            updateLayout();
            overlayReady = false;
            try {
                // The buffer is only built when the display blends more than two alpha levels;
                // otherwise paint falls back to a solid fill.
                if (Display.getDisplay(GameMidlet.instance).numAlphaLevels() > 2) {
                    // overlayAlpha is shifted into the top byte of the colour, which drawRGB with
                    // alpha processing uses for blending.
                    int color = 8421504 + (overlayAlpha << 24);
                    overlayPixels = new int[cellBoxW * cellBoxH];
                    for (int pixel = 0; pixel < overlayPixels.length; pixel++) {
                        overlayPixels[pixel] = color;
                    }
                    overlayReady = true;
                }
            } catch (Exception e) {
                // Dropping the buffer makes paint fall back to the solid fill.
                overlayPixels = null;
            }
            // After this the layout uses one pixel per cell, while the buffer keeps its fitted
            // size; paint draws the buffer only if cellScale is set back to fitScale.
            cellScale = 1;
            updateLayout();
        } catch (Exception e) {
        }
    }

    private final void countUnitTypes(int side) {
        // Counts units per type for one side into unitCounts. This assumes every type index is at
        // most unitImageRows / 2; a larger index throws.
        unitCounts = new byte[1 + (state.unitImageRows >> 1)];
        // The array is rebuilt on every call so earlier counts do not carry over; counts are
        // bytes, so more than 127 units of one type would wrap negative.
        for (int unit = 0; unit < state.maxUnits; unit++) {
            if (state.units[0][unit] <= 0 || state.units[8][unit] != side) {
                continue;
            }
            unitCounts[state.units[0][unit]]++;
        }
    }

    /**
     * Clears only the cells carrying visitMark, so other values in craters survive a flush.
     */
    private void clearMarks() {
        try {
            for (int y = 0; y <= state.maxY; y++) {
                for (int x = 0; x <= state.maxX; x++) {
                    if (state.craters[x][y] != visitMark) {
                        continue;
                    }
                    state.craters[x][y] = 0;
                }

            }
        } catch (Exception e) {
            return;
        }
    }

    // Counts units near a cell: [0] count and [1] strength of side 1, [2] count and [3] strength of side 2.
    private final int[] tallyUnits(int x, int y) {
        int[] tally = new int[4];
        for (int unit = 0; unit < state.maxUnits; unit++) {
            // Only units of sides 1 and 2 are counted; other sides are ignored.
            if (state.units[0][unit] <= 0 || state.units[8][unit] <= 0 || state.units[8][unit] >= 3) {
                continue;
            }
            int dx = Math.abs(state.units[1][unit] - x);
            int dy = Math.abs(state.units[2][unit] - y);
            // A unit with a path step of 0 or more is moving, and then its destination also counts
            // for nearness.
            boolean moving = state.units[12][unit] >= 0;
            int distance = GameScreen.distance(dx, dy);
            int targetDistance = GameScreen.distance(Math.abs(state.units[13][unit] - x), Math.abs(state.units[14][unit] - y));
            // A unit counts if it stands within 5 of the cell or is on a path whose destination is
            // within 5.
            if (distance <= 5 || moving && targetDistance <= 5) {
                // Slot 0 for side 1 and slot 2 for side 2; the next slot holds that side's
                // strength.
                int slot = 2 * (state.units[8][unit] - 1);
                tally[slot++]++;
                int strength = unitStrength(unit);
                // Workers add to the count but not to the strength.
                if (state.units[0][unit] == state.harvesterType) {
                    strength = 0;
                }
                tally[slot++] += strength;
            }
        }

        return tally;
    }

    /**
     * Base value from damage(unit, 4) raised by the percentage in units[10]; 40 with 25 gives 40 +
     * 1000 / 100 = 50, and integer division drops fractions.
     */
    private final int unitStrength(int unit) {
        int stat = state.damage(unit, 4);
        return stat += (stat * state.units[10][unit]) / 100;
    }

    /**
     * Idle means alive, not a worker, on no path step, with no unit target and with units[28] at 0
     * or below. Only path states -9 to -1 qualify, because -10 and -12 mark plan requests or plans
     * in progress.
     */
    private final boolean isIdleUnit(int unit) {
        boolean idle = state.units[0][unit] > 0 && state.units[0][unit] != state.harvesterType && state.units[12][unit] < 0 && state.units[7][unit] <= 0 && state.units[28][unit] <= 0;
        if (state.units[12][unit] < -9) {
            idle = false;
        }
        return idle;
    }

    /**
     * Returns the count and total strength of the side's idle units and rewrites the units[17]
     * flags: 0 for idle, 1 for busy. For side 1 every flag ends at 0, so all side-1 units stay
     * candidates for sendIdleToFront.
     */
    private final int[] reclassifyUnits(int side) {
        int[] result = new int[2];
        for (int unit = 0; unit < state.maxUnits; unit++) {
            if (state.units[0][unit] <= 0 || state.units[8][unit] != side) {
                continue;
            }
            if (isIdleUnit(unit)) {
                state.units[17][unit] = 0;
                result[0]++;
                result[1] += unitStrength(unit);
            } else {
                state.units[17][unit] = 1;
            }
            if (side == 1) {
                state.units[17][unit] = 0;
            }
        }
        return result;
    }

    /**
     * Returns the unflagged side-2 unit where side-2 strength most exceeds side-1 strength, or -1
     * when no unit has a positive margin. The result is not flagged, so repeated calls can return
     * the same unit.
     */
    private final int findBestTarget() {
        int bestGap = 0, best = -1;
        for (int unit = 0; unit < state.maxUnits; unit++) {
            if (state.units[0][unit] <= 0 || state.units[8][unit] != 2 || state.units[17][unit] > 0) {
                continue;
            }
            int[] tally = tallyUnits(state.units[1][unit], state.units[2][unit]);
            int gap = tally[3] - tally[1];
            if (gap > bestGap) {
                bestGap = gap;
                best = unit;
            }
        }
        return best;
    }

    private final void assignTrainingUnit(int player) {
        // After an order, lastOrderTime is set this far ahead, so the next order waits delay + 300
        // ms; levelCount 10 and difficulty 8 give 11000 ms, so 11300 ms.
        long delay = (GameScreen.levelCount - GameScreen.difficulty) * 5500;
        if (GameScreen.turboMode) {
            delay >>= speedShift;
        }
        long time = now();
        // Only a stamp further ahead than the whole delay is pulled back, which covers a clock
        // that jumped backward.
        if (lastOrderTime > time + delay) {
            lastOrderTime = time;
        }
        if (time - lastOrderTime < 300L) {
            return;
        }
        lastOrderTime = time;
        byte chosenType = 0;
        int lowest = state.maxUnits;
        int chosenBuilding = -1;
        for (int building = 0; building < state.maxBuildings; building++) {
            // Skips type 0 and type 1 buildings and buildings whose type has no entries;
            // buildMenus[0][type] holds the number of entries for that type.
            if (state.buildings[0][building] <= 1 || state.buildings[5][building] != player || state.buildMenus[0][state.buildings[0][building]] <= 0) {
                continue;
            }
            for (int option = 1; option <= state.buildMenus[0][state.buildings[0][building]]; option++) {
                byte type = state.buildMenus[option][state.buildings[0][building]];
                // Only menu entries 1 to 31 are treated as unit types.
                if (type <= 0 || type >= 32) {
                    continue;
                }
                // The lowest adjusted count wins. Workers are favoured until there are 3 + level /
                // 4 of them. Higher levels push other types down in proportion to how far their
                // type number lies above harvesterType. Example: level 9 lowers the score of type
                // harvesterType + 2 by (4 * 2) >> 2 = 2.
                int score = unitCounts[type];
                if (type == state.harvesterType) {
                    if (score < 3 + (GameScreen.difficulty >> 2)) {
                        score--;
                    } else {
                        score++;
                    }
                } else {
                    // Below difficulty 5 the factor is negative and raises the score: difficulty 1
                    // adds (4 * 2) >> 2 = 2 for type harvesterType + 2.
                    score -= ((GameScreen.difficulty - 5) * (type - state.harvesterType)) >> 2;
                }
                // Strictly lower wins, so among equal scores the first building and entry found
                // are kept.
                if (score >= lowest) {
                    continue;
                }
                // Types at their per-type limit from unitAllowed are never chosen.
                if (unitCounts[type] >= GameScreen.unitAllowed[type - 1][1]) {
                    continue;
                }
                lowest = score;
                chosenType = type;
                chosenBuilding = building;
            }

        }

        // A busy chosen building is swapped for the first idle building of the same type owned by
        // the player; if none is idle the later test fails and nothing is ordered.
        if (chosenBuilding >= 0 && state.buildings[12][chosenBuilding] > 0) {
            for (int other = 0; other < state.maxBuildings; other++) {
                if (state.buildings[0][other] != state.buildings[0][chosenBuilding] || state.buildings[5][other] != player || state.buildings[12][other] > 0) {
                    continue;
                }
                chosenBuilding = other;
                break;
            }

        }
        if (chosenType > 0 && chosenBuilding >= 0 && state.buildings[12][chosenBuilding] <= 0) {
            state.buildings[8][chosenBuilding] = chosenType;
            state.startProduction(chosenType, chosenBuilding);
            // The future stamp is what holds back the next order; assignTargets may set it to 0 to
            // let the next call through.
            lastOrderTime = time + delay;
        }
    }

    /**
     * Sends enough side-2 units to building (a building index) to outnumber side 1 there by
     * factor: 1 for mode 0, 2 for mode 1, and 3 for mode 2 and above. Mode 0 does nothing unless
     * the gap is below the remaining idle units and strength; higher modes always send.
     */
    private final void moveGroup(int building, int mode) {
        if (building < 0 || building >= state.maxBuildings) {
            return;
        }
        int factor = 1;
        if (mode > 0) {
            factor = 2;
        }
        if (mode >= 2) {
            factor = 3;
        }
        if (state.buildings[0][building] <= 0) {
            return;
        }
        int[] tally = tallyUnits(state.buildings[1][building], state.buildings[2][building]);
        // Example: 3 side-1 units against 1 side-2 unit with factor 2 gives 3 * 2 - 1 = 5.
        int countGap = tally[0] * factor - tally[2];
        int strengthGap = tally[1] * factor - tally[3];
        // Modes above 0 skip this budget check and always try to send.
        if (!(countGap < idleUnitsLeft && strengthGap < idleStrengthLeft) && mode <= 0) {
            return;
        }
        int sent = 0;
        // Each try asks for one nearest unit. A missing unit still uses up a try, so the loop
        // always ends after maxUnits tries.
        for (int tries = 0; tries < state.maxUnits && (tries <= countGap || sent <= strengthGap); tries++) {
            int unit = state.findUnit(state.buildings[1][building], state.buildings[2][building], 2, mode, building + 32);
            if (unit < 0 || unit >= state.maxUnits) {
                continue;
            }
            // The strength is added even if orderAttack's random roll declines the order, so a
            // declined roll still counts toward the gap.
            orderAttack(unit, building + 32, mode);
            sent += unitStrength(unit);
        }

    }

    /**
     * Sends idle side-2 units at a target unit, unless the side-1 surplus there already reaches
     * the remaining idle units or strength.
     */
    private final void moveUnit(int target, int mode) {
        if (target < 0 || target >= state.maxUnits) {
            return;
        }
        if (state.units[0][target] <= 0) {
            return;
        }
        // The gaps are side 1 minus side 2 with no factor; a gap at or above the remaining budget
        // means the budget cannot cover it.
        int[] tally = tallyUnits(state.units[1][target], state.units[2][target]);
        int countGap = tally[0] - tally[2];
        int strengthGap = tally[1] - tally[3];
        if (countGap >= idleUnitsLeft || strengthGap >= idleStrengthLeft) {
            return;
        }
        int tries = 0;
        int sent = 0;
        // Unlike moveGroup, a failed search ends the loop at once and tries counts only units that
        // were found.
        while (tries < state.maxUnits && (tries <= countGap || sent <= strengthGap)) {
            int unit = state.findUnit(state.units[1][target], state.units[2][target], 2, 0);
            if (unit < 0 || unit >= state.maxUnits) {
                break;
            }
            orderAttack(unit, target, mode);
            sent += unitStrength(unit);
            tries++;
        }
    }

    /**
     * Worker step, run only while the worker's path state is idle. Flag 7 and clearing the unit
     * target happen every time, before the early return for a direction above 7.
     */
    private void updateUnitState(int unit) {
        state.units[17][unit] = 7;
        if (state.units[7][unit] > 0) {
            state.units[7][unit] = 0;
        }
        // Directions above 7 mean the unit is between cells, so nothing else is decided until it
        // arrives.
        if (state.units[9][unit] > 7) {
            return;
        }
        int x = state.units[1][unit];
        int y = state.units[2][unit];
        boolean nearDepot = false;
        // Checks the 8 neighbouring cells for a type-3 building of the worker's own side; building
        // ids are stored in cells as 32 plus the building index.
        for (int cellY = y - 1; cellY <= y + 1; cellY++) {
            for (int cellX = x - 1; cellX <= x + 1; cellX++) {
                if (cellX != x || cellY != y) {
                    int occupant = state.occupantAt(cellX, cellY);
                    int building = occupant - 32;
                    if (building < 0 || building >= state.maxBuildings || state.buildings[0][building] != 3 || state.buildings[5][building] != state.units[8][unit]) {
                        continue;
                    }
                    nearDepot = true;
                }
            }

        }

        if (nearDepot && state.units[27][unit] > 0) {
            // Each cargo unit pays 5 money, so a load of 100 gives 500.
            state.money[state.units[8][unit]] += state.units[27][unit] * 5;
            state.units[27][unit] = 0;
            return;
        }
        // With cargo below 100 and no ore under the worker, it plans toward the nearest ore; when
        // ore lies under it, neither planning branch runs.
        if (state.units[27][unit] < 100 && state.ore[x][y] <= 0) {
            state.units[13][unit] = state.units[1][unit];
            state.units[14][unit] = state.units[2][unit];
            // A negative target X asks planPath to treat every ore cell as a goal.
            planPath(unit, -1, state.units[2][unit]);
            // If planning left a request or interrupt state below -1, it is reset to -1 so the
            // worker is handled again on a later pass.
            if (state.units[12][unit] < 0) {
                state.units[12][unit] = -1;
            }
        }
        if (state.units[27][unit] >= 100 && !nearDepot) {
            state.units[13][unit] = state.units[1][unit];
            state.units[14][unit] = state.units[2][unit];
            // A negative target Y asks planPath to treat the worker's own type-3 building cells as
            // goals.
            planPath(unit, state.units[1][unit], -1);
            if (state.units[12][unit] < 0) {
                state.units[12][unit] = -1;
            }
        }
    }

    /**
     * One planning step, run at most once per delay. Example: levelCount 10 and difficulty 8 give 33
     * + 150 = 183 ms, or 45 ms in fast mode. The phase counter walks 0..20 and only some phases do work,
     * so each job runs once every 21 steps.
     */
    private void tick() {
        // While frozen, tick returns before the phase advances, so the cycle resumes where it
        // stopped.
        if (GameScreen.enemyFrozen) {
            return;
        }
        long time = now();
        if (lastPlanTime > time) {
            lastPlanTime = time;
        }
        long delay = 33 + (GameScreen.levelCount - GameScreen.difficulty) * 75;
        if (GameScreen.turboMode) {
            delay >>= speedShift;
        }
        if (time < lastPlanTime + delay) {
            return;
        }
        lastPlanTime = time;
        attackThreshold = 5 + (GameScreen.difficulty - 1) * 12;
        // Phases 4, 5 and 7 wait until the clock passes warmupMs; phases 3, 6, 13 and 15 to 20
        // have no case and only advance the counter.
        boolean warmedUp = time > warmupMs;
        switch (phase) {
            case 0: {
                // countSides also clears every counted building's buildings[7] mark, which
                // dispatchUnits uses to avoid picking one building twice in a cycle.
                int[] sides = countSides();
                sideZeroBuildings = sides[0];
                sideOneBuildings = sides[1];
                sideTwoBuildings = sides[2];
                // Side 1 is reclassified first so its units[17] flags are all cleared before side
                // 2's flags are set.
                sideOneIdleUnits = reclassifyUnits(1)[0];
                int[] own = reclassifyUnits(2);
                idleUnitsLeft = own[0];
                idleStrengthLeft = own[1];
                sideTwoUnits = 0;
                for (int unit = 0; unit < state.maxUnits; unit++) {
                    if (state.units[0][unit] <= 0 || state.units[8][unit] != 2) {
                        continue;
                    }
                    sideTwoUnits++;
                }

                break;
            }
            case 1: {
                // Threat checks run three times per cycle, in phases 1, 8 and 14.
                assignTargets(2);
                break;
            }
            case 2: {
                if (sideOneBuildings <= 0 || idleUnitsLeft <= 0 || idleStrengthLeft <= 0) {
                    break;
                }
                // Mode 1 sends side-2 units to side-2 buildings where side 1 outnumbers or
                // outweighs them, asking for double side 1's presence.
                dispatchUnits(2, 1);
                break;
            }
            case 4: {
                if (sideOneBuildings <= 0 || idleUnitsLeft <= 0 || idleStrengthLeft <= 0 || !warmedUp) {
                    break;
                }
                // Mode 0 sends side-2 units at the side-1 building where side 1 is weakest,
                // subject to the budget check in moveGroup.
                dispatchUnits(1, 0);
                break;
            }
            case 5: {
                if (idleUnitsLeft <= 0 || idleStrengthLeft <= 0 || !warmedUp) {
                    break;
                }
                sendIdleToFront();
                break;
            }
            case 7: {
                // Counter-attacks only happen when side 2 has more than one unit beyond side 1's
                // idle units, and owns more buildings than sides 0 and 1 together.
                if (sideTwoUnits <= sideOneIdleUnits + 1 || sideTwoBuildings <= sideOneBuildings + sideZeroBuildings || !warmedUp) {
                    break;
                }
                if (idleUnitsLeft <= 0 || idleStrengthLeft <= 0) {
                    break;
                }
                for (int unit = 0; unit < state.maxUnits; unit++) {
                    if (state.units[0][unit] <= 0 || state.units[8][unit] != 2 || state.units[17][unit] > 0 || !isIdleUnit(unit)) {
                        continue;
                    }
                    // Any real strength gap is below this start value, so the first side-1 unit
                    // always becomes the target.
                    int weakest = 10000;
                    int target = -1;
                    for (int enemy = 0; enemy < state.maxUnits; enemy++) {
                        if (state.units[0][enemy] <= 0 || state.units[8][enemy] != 1) {
                            continue;
                        }
                        int[] tally = tallyUnits(state.units[1][enemy], state.units[2][enemy]);
                        int gap = tally[1] - tally[3];
                        if (gap >= weakest) {
                            continue;
                        }
                        weakest = gap;
                        target = enemy;
                    }

                    // A side-1 unit target only sets the chase index after a random roll; it skips
                    // orderAttack, so the idle budget is not reduced and buildings are not
                    // considered.
                    if (target >= 0) {
                        if (state.randomPercent() < attackThreshold) {
                            state.units[7][unit] = target + 1;
                        }
                        continue;
                    }
                    // Buildings are only scanned when no living side-1 unit exists.
                    for (int building = 0; building < state.maxBuildings; building++) {
                        if (state.buildings[0][building] <= 0 || state.buildings[5][building] != 1) {
                            continue;
                        }
                        int[] tally = tallyUnits(state.buildings[1][building], state.buildings[2][building]);
                        int gap = tally[1] - tally[3];
                        if (gap >= weakest) {
                            continue;
                        }
                        weakest = gap;
                        target = building;
                    }

                    // This roll comes before orderAttack's own roll, so a building attack needs
                    // both to pass.
                    if (target < 0 || state.randomPercent() >= attackThreshold) {
                        continue;
                    }
                    orderAttack(unit, target + 32, 0);
                }

                break;
            }
            case 8: {
                assignTargets(2);
                break;
            }
            case 9: {
                orderBuilding(2);
                break;
            }
            case 10: {
                countUnitTypes(2);
                break;
            }
            case 11: {
                assignTrainingUnit(2);
                break;
            }
            case 12: {
                markDamaged(2);
                break;
            }
            case 14: {
                assignTargets(2);
                break;
            }
        }
        phase++;
        if (phase > 20) {
            phase = 0;
        }
    }

    /**
     * Counts buildings by owner 0, 1 and 2, skipping other owners, and clears buildings[7] for
     * each counted building.
     */
    private final int[] countSides() {
        int[] counts = new int[3];
        for (int building = 0; building < state.maxBuildings; building++) {
            if (state.buildings[0][building] <= 0 || state.buildings[5][building] < 0 || state.buildings[5][building] > 2) {
                continue;
            }
            state.buildings[7][building] = 0;
            counts[state.buildings[5][building]]++;
        }
        return counts;
    }

    /**
     * Marks the player's buildings that an enemy unit is heading for within range. Main buildings
     * (type 1) get twice the range and are answered with mode 4; others get mode 3. The higher the
     * alert chance, the more likely the production and building timers are reset so both act on
     * the next call.
     */
    private final void assignTargets(int player) {
        int alertChance = 0;
        for (int unit = 0; unit < state.maxUnits; unit++) {
            try {
                if (state.units[0][unit] <= 0 || state.units[8][unit] == player) {
                    continue;
                }
                // Enemy units in the idle path states -9 to -1 are skipped; moving units and those
                // with a pending plan are checked.
                if (state.units[12][unit] >= -9 && state.units[12][unit] < 0) {
                    continue;
                }
                // The destination cell's occupant is tested for a building id, which is stored as
                // 32 plus the building index.
                int building = state.occupantAt(state.units[13][unit], state.units[14][unit]);
                building -= 32;
                // A building already marked in buildings[18] keeps its first attacker.
                if (building < 0 || building >= state.maxBuildings || state.buildings[5][building] != player || state.buildings[18][building] > 0) {
                    continue;
                }
                // Distance is the larger of the two axis gaps between the attacker and its
                // destination.
                int distance = Math.abs(state.units[13][unit] - state.units[1][unit]);
                int dy = Math.abs(state.units[14][unit] - state.units[2][unit]);
                if (dy > distance) {
                    distance = dy;
                }
                // Example: difficulty 8 of 10 gives 80; against a main building it doubles to 160,
                // which makes the later rolls always pass.
                int chance = 100 * GameScreen.difficulty / GameScreen.levelCount;
                // Unit types numbered below harvesterType count as twice as far away.
                if (state.units[0][unit] < state.harvesterType) {
                    distance *= 2;
                }
                // Range 7 + difficulty / 2; at difficulty 8 that is 11, or 22 for a main building.
                int range = 7 + (GameScreen.difficulty >> 1);
                if (state.buildings[0][building] == 1) {
                    range *= 2;
                    chance *= 2;
                }
                if (distance <= range) {
                    state.buildings[18][building] = unit + 1;
                }
                // The alert chance is raised even for attackers still out of range.
                if (alertChance < chance) {
                    alertChance = chance;
                }
            } catch (Exception e) {
            }
        }

        for (int building = 0; building < state.maxBuildings; building++) {
            if (state.buildings[0][building] <= 0 || state.buildings[5][building] != player || state.buildings[18][building] <= 0 || state.buildings[0][building] != 1) {
                continue;
            }
            // Main buildings are answered first with mode 4 and other buildings afterwards with
            // mode 3, and each mark is cleared once answered.
            moveGroup(building, 4);
            state.buildings[18][building] = 0;
            int chance = 200 * GameScreen.difficulty / GameScreen.levelCount;
            if (alertChance >= chance) {
                continue;
            }
            alertChance = chance;
        }

        for (int building = 0; building < state.maxBuildings; building++) {
            if (state.buildings[0][building] <= 0 || state.buildings[5][building] != player || state.buildings[18][building] <= 0 || state.buildings[0][building] == 1) {
                continue;
            }
            moveGroup(building, 3);
            state.buildings[18][building] = 0;
            if (alertChance > 0) {
                continue;
            }
            alertChance = 100 * GameScreen.difficulty / GameScreen.levelCount;
        }

        // A passed roll sets lastOrderTime to 0 so the next assignTrainingUnit call can order at
        // once; a second roll at twice the chance also sets lastBuildTime to 0, which clears
        // orderBuilding's timing checks.
        if (state.randomPercent() < alertChance) {
            lastOrderTime = 0L;
            if (state.randomPercent() < alertChance * 2) {
                lastBuildTime = 0L;
            }
        }
    }

    /**
     * Lets an idle unit standing near its own building take on another unit linked to that
     * building, copying that unit's position as its destination and requesting a plan with -10.
     */
    private final void tryLockTarget(int unit) {
        try {
            if (state.units[0][unit] <= 0) {
                return;
            }
            if (state.units[12][unit] >= 0 || state.units[12][unit] < -9) {
                return;
            }
            if (state.units[7][unit] > 0) {
                return;
            }
            if (state.units[28][unit] > 0) {
                return;
            }
            int side = state.units[8][unit];
            int x = state.units[1][unit];
            int y = state.units[2][unit];
            int direction = state.units[9][unit];
            boolean ready = false;
            // ready ends up true only when the direction is 7 or below, so units between cells are
            // left alone.
            if (direction > 7) {
                ready = true;
            }
            ready = !ready && state.units[12][unit] < 0;
            for (int cellY = y - 2; cellY <= y + 2; cellY++) {
                for (int cellX = x - 2; cellX <= x + 2; cellX++) {
                    // Occupancy is read directly, so cells outside the map are skipped here.
                    if (cellX < 0 || cellY < 0 || cellX > state.maxX || cellY > state.maxY) {
                        continue;
                    }
                    int building = state.occupancy[cellX][cellY];
                    building -= 32;
                    if (building < 0 || building >= state.maxBuildings || state.buildings[0][building] <= 0 || state.buildings[5][building] != side || !ready) {
                        continue;
                    }
                    int start = 0;
                    int end = state.maxUnits;
                    int step = 1;
                    // Half the time the scan runs from the last slot down, so the first match is
                    // not always the lowest index.
                    if (state.randomPercent() < 50) {
                        end = -1;
                        start = state.maxUnits - 1;
                        step = -1;
                    }
                    for (int other = start; other != end; other += step) {
                        if (state.units[0][other] <= 0 || state.units[28][other] != 32 + building) {
                            continue;
                        }
                        state.units[13][unit] = state.units[1][other];
                        state.units[14][unit] = state.units[2][other];
                        state.units[12][unit] = -10;
                        state.units[28][unit] = other + 1;
                        return;
                    }

                }

            }

        } catch (Exception e) {
            return;
        }
    }

    /**
     * target values of 32 and above name building target - 32, and lower values name a unit. Each
     * accepted order uses one idle unit and the unit's strength; workers use no strength. A failed
     * random roll gives no order.
     */
    private final void orderAttack(int unit, int target, int mode) {
        if (unit < 0 || unit >= state.maxUnits) {
            return;
        }
        if (target < 0) {
            return;
        }
        // The order is declined when the roll exceeds attackThreshold; then nothing is changed and
        // the budget is kept.
        if (state.randomPercent() > attackThreshold) {
            return;
        }
        if (target >= 32) {
            int building = target - 32;
            if (building < state.maxBuildings && state.buildings[0][building] > 0) {
                state.units[13][unit] = state.buildings[1][building];
                state.units[14][unit] = state.buildings[2][building];
                // -10 asks the run loop to plan a path to the building's corner cell on its next
                // pass over this unit.
                state.units[12][unit] = -10;
                // The flag records the mode as 1 + mode and keeps the unit out of later picks this
                // cycle.
                state.units[17][unit] = 1 + mode;
                idleUnitsLeft--;
                int strength = unitStrength(unit);
                if (state.units[0][unit] == state.harvesterType) {
                    strength = 0;
                }
                idleStrengthLeft -= strength;
            }
            return;
        }
        if (target >= state.maxUnits) {
            return;
        }
        // Unit targets are stored as index + 1 in units[7]; the run loop then keeps re-planning
        // toward the target as it moves.
        state.units[7][unit] = 1 + target;
        state.units[17][unit] = 1;
        idleUnitsLeft--;
        int strength = unitStrength(unit);
        if (state.units[0][unit] == state.harvesterType) {
            strength = 0;
        }
        idleStrengthLeft -= strength;
    }

    private final void markDamaged(int player) {
        // levelCount 10 and difficulty 8 give 180 ms, or 45 ms in turbo mode.
        long delay = (GameScreen.levelCount - GameScreen.difficulty) * 90;
        if (GameScreen.turboMode) {
            delay >>= speedShift;
        }
        long time = now();
        if (lastScanTime > time) {
            lastScanTime = time;
        }
        if (time - lastScanTime < delay) {
            return;
        }
        lastScanTime = time;
        for (int building = 0; building < state.maxBuildings; building++) {
            if (state.buildings[0][building] <= 0 || state.buildings[5][building] != player || state.buildings[10][building] >= 100) {
                continue;
            }
            // The division is reached only when buildings[12] and buildings[17] are both positive.
            // Example: buildings[16] 400 and buildings[12] 1 give 300 / 400 = 0, so that test
            // holds only when buildings[10] is negative.
            if (state.buildings[12][building] <= 0 || state.buildings[17][building] <= 0
                    || state.buildings[10][building] < (state.buildings[16][building] - state.buildings[12][building] * 100) / state.buildings[16][building]) {
                state.buildings[13][building] = 1;
            }
        }

    }

    public final void run() {
        int lastUnit = -1;
        int lastState = -1;
        int watched = 0;
        while (UnitAi.running) {
            // Entering the menu stops play, and the loop then idles in 30 ms sleeps until playing
            // is set again.
            if (GameScreen.inMenu) {
                state.playing = false;
            }
            if (!state.playing) {
                try {
                    Thread.sleep(30L);
                } catch (Exception e) {
                }
                continue;
            }
            try {
                try {
                    Thread.sleep(30L);
                } catch (Exception e) {
                }
                // Reset every pass; it limits which sides get paths planned, so 3 means sides 0 to
                // 2.
                int sideLimit = 3;
                for (int unit = 0; unit < state.maxUnits; unit++) {
                    // Sound requests are serviced from this thread at every unit step, and again
                    // inside long path searches.
                    if (state.pendingSound >= 0) {
                        GameScreen.playSound(state.pendingSound);
                        state.pendingSound = -1;
                    }
                    if (state.refreshPending) {
                        GameScreen.resumeSound();
                        state.refreshPending = false;
                    }
                    if (flushRequested) {
                        clearMarks();
                        flushRequested = false;
                    }
                    if (rebuildPath) {
                        markPath();
                        rebuildPath = false;
                    }
                    if (!UnitAi.running || state.exiting) {
                        break;
                    }
                    // While a menu or dialog is open the step is skipped, but the unit index still
                    // advances.
                    if (state.menuOpen || state.dialogOpen) {
                        continue;
                    }
                    if (UnitAi.pendingUnit < 0) {
                        // Called once per unit step; tick's own rate limit makes most of these
                        // calls return at once.
                        tick();
                    }
                    if (UnitAi.pendingUnit == 0) {
                        // Once slot 0 is requested, side 2 units get no path planning for the rest
                        // of this pass.
                        sideLimit = 2;
                    }
                    if (UnitAi.pendingUnit >= 0) {
                        // The loop continues upward from the requested slot after it, so slots
                        // between the old and new index are skipped this pass.
                        unit = UnitAi.pendingUnit;
                        UnitAi.pendingUnit = -1;
                    }
                    try {
                        // Path states below -9, such as -10 from an order or -12 from an
                        // interrupted plan, request planning toward units[13] and units[14].
                        if (state.units[0][unit] > 0 && state.units[8][unit] < sideLimit && state.units[12][unit] < -9) {
                            planPath(unit, state.units[13][unit], state.units[14][unit]);
                            // If still unplanned and the destination cell holds a building, the
                            // destination moves to the building's corner cell for the next
                            // attempt.
                            if (state.units[12][unit] < -9) {
                                try {
                                    int building = state.occupancy[state.units[13][unit]][state.units[14][unit]];
                                    building -= 32;
                                    if (building >= 0 && building < state.maxBuildings) {
                                        state.units[13][unit] = state.buildings[1][building];
                                        state.units[14][unit] = state.buildings[2][building];
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                        if (state.units[0][unit] == state.harvesterType && state.units[12][unit] >= -9 && state.units[12][unit] < 0) {
                            updateUnitState(unit);
                        }
                        tryLockTarget(unit);
                    } catch (Exception e) {
                    }
                }

                // One slot per pass is checked for stuck workers and chasing units, cycling
                // through all slots.
                watched++;
                if (watched >= state.maxUnits) {
                    watched = 0;
                }
                try {
                    int unit = watched;
                    // A worker found twice in the same path state is treated as stuck and reset.
                    if (state.units[0][unit] == state.harvesterType && (state.units[12][unit] < -9 || state.units[12][unit] > 0)) {
                        // The last matching worker and its state are remembered, so with one
                        // matching worker the check fires when it is seen again a full cycle later
                        // with an unchanged state.
                        if (lastUnit == unit && lastState == state.units[12][unit]) {
                            state.units[12][unit] = -1;
                            lastState = -1;
                            lastUnit = -1;
                        } else {
                            lastUnit = unit;
                            lastState = state.units[12][unit];
                        }
                    }
                    // Chasing units whose target has moved away from their stored destination get
                    // a new plan to the target's current cell.
                    if (state.units[0][unit] > 0 && state.units[7][unit] > 0 && state.units[7][unit] <= state.maxUnits) {
                        int target = state.units[7][unit] - 1;
                        if (state.units[1][target] == state.units[13][unit] && state.units[2][target] == state.units[14][unit]) {
                            continue;
                        }
                        state.units[12][unit] = -10;
                        state.units[13][unit] = state.units[1][target];
                        state.units[14][unit] = state.units[2][target];
                        planPath(unit, state.units[13][unit], state.units[14][unit]);
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
        }

    }

    private void markPath() {
        try {
            // Unit cells hold index + 1 in occupancy; only a side-1 unit under the cursor gets its
            // path marked.
            int unit = state.occupancy[state.cursorX][state.cursorY] - 1;
            if (unit < 0 || unit >= state.maxUnits) {
                return;
            }
            if (state.units[0][unit] <= 0 || state.units[8][unit] != 1) {
                return;
            }
            // A negative path state leaves the loop unentered, so nothing is marked.
            int step = state.units[12][unit];
            try {
                // Marks each remaining path cell until the destination is reached; running off the
                // end of the path arrays ends the loop through the exception.
                while (step >= 0) {
                    int x = state.pathX[step][unit];
                    int y = state.pathY[step][unit];
                    state.craters[x][y] = visitMark;
                    if (x == state.units[13][unit] && y == state.units[14][unit]) {
                        break;
                    }
                    step++;
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    private void planPath(int unit, int targetX, int targetY) {
        int startX = state.units[1][unit];
        int startY = state.units[2][unit];
        int direction = state.units[9][unit];
        // Directions 8 to 11 mean the unit is between cells; the start moves to the cell it is
        // entering: 8 left, 9 right, 10 up, 11 down.
        if (direction > 7) {
            switch (direction - 8) {
                case 0: {
                    startX--;
                    break;
                }
                case 1: {
                    startX++;
                    break;
                }
                case 2: {
                    startY--;
                    break;
                }
                case 3: {
                    startY++;
                    break;
                }
            }
        }
        // Already at the target: the path state becomes -1, the idle value.
        if (targetX == startX && targetY == startY) {
            state.units[12][unit] = -1;
            return;
        }
        boolean toResource = false;
        boolean toDepot = false;
        // With a negative coordinate the target becomes the start cell itself, and the goals are
        // ore cells or the unit's own type-3 building cells, marked 0 below.
        if (targetX < 0 || targetY < 0) {
            toResource = targetX < 0;
            toDepot = targetY < 0;
            targetX = startX;
            targetY = startY;
        }
        // The grid has a one-cell border of blocked cells around the map, and map cell (x, y)
        // lives at grid[x + 1][y + 1]. Because of this border, neighbour lookups at dir offsets
        // never leave the array. Example: with maxX 9, width is 11 and the grid is 12 wide.
        int width = state.maxX + 2;
        int height = state.maxY + 2;
        byte[][] grid = new byte[width + 1][height + 1];
        int maxSteps = state.maxPathLength;
        // Side 1 plans cannot be interrupted; for others a pending unit request aborts the search
        // and leaves the state at -12.
        long priority = 2L;
        if (state.units[8][unit] == 1) {
            priority = 0L;
        }
        // -12 stays set if the search is interrupted or throws, so the run loop requests a new
        // plan later.
        state.units[12][unit] = -12;
        short targetId = 0;
        // Cells taken by the target's own unit or building id are opened below, so the goal is not
        // blocked by its own body.
        short occupant = state.occupancy[targetX][targetY];
        if (occupant > 0 && occupant <= state.maxUnits) {
            targetId = occupant;
        }
        if (occupant >= 32 && occupant - 32 < state.maxBuildings) {
            targetId = occupant;
        }
        try {
            for (int x = 0; x <= width; x++) {
                grid[x][0] = 127;
                grid[x][height] = 127;
            }

            for (int y = 0; y <= height; y++) {
                grid[0][y] = 127;
                grid[width][y] = 127;
            }

            // 127 blocks, 126 is free, 125 marks the start and lower values are distances from the goal.
            for (int y = 0; y <= state.maxY; y++) {
                for (int x = 0; x <= state.maxX; x++) {
                    if (state.blockerAt(unit, x, y, false) > 0) {
                        grid[x + 1][y + 1] = 127;
                        if (state.occupancy[x][y] == targetId) {
                            grid[x + 1][y + 1] = 126;
                        }
                        if (toDepot && state.occupancy[x][y] >= 32 && state.occupancy[x][y] - 32 < state.maxBuildings) {
                            int building = state.occupancy[x][y] - 32;
                            if (building >= 0 && building < state.maxBuildings && state.buildings[0][building] == 3 && state.buildings[5][building] == state.units[8][unit]) {
                                grid[x + 1][y + 1] = 0;
                            }
                        }
                        continue;
                    }
                    grid[x + 1][y + 1] = 126;
                    if (!toResource || state.ore[x][y] <= 0) {
                        continue;
                    }
                    grid[x + 1][y + 1] = 0;
                }

            }

            // The target cell is the goal at distance 0; in the negative-target cases the next
            // line overwrites it with the start value.
            grid[targetX + 1][targetY + 1] = 0;
            grid[startX + 1][startY + 1] = 125;
            int step = 0;
            byte[] dirX = new byte[]{-1, 1, 0, 0};
            byte[] dirY = new byte[]{0, 0, -1, 1};
            int dirCount = dirX.length;
            search:
            while (step < maxSteps) {
                if (state.pendingSound >= 0) {
                    GameScreen.playSound(state.pendingSound);
                    state.pendingSound = -1;
                }
                if (state.refreshPending) {
                    GameScreen.resumeSound();
                    state.refreshPending = false;
                }
                // Each pass scans the whole grid for cells labelled with the current distance and
                // labels their free neighbours one higher, so labels spread outward from the
                // goals.
                for (int y = 0; y <= height; y++) {
                    if (UnitAi.pendingUnit >= 0 && priority > 0L) {
                        return;
                    }
                    for (int x = 0; x <= width; x++) {
                        if (grid[x][y] != step) {
                            continue;
                        }
                        for (int dir = 0; dir < dirCount; dir++) {
                            byte cell = grid[x + dirX[dir]][y + dirY[dir]];
                            if (cell == 126) {
                                grid[x + dirX[dir]][y + dirY[dir]] = (byte) (step + 1);
                            }
                            // Reaching the start ends the whole search with step below maxSteps.
                            if (cell == 125) {
                                break search;
                            }
                        }

                    }

                }
                step++;
            }

            // The walk begins at the start and moves to the lowest neighbour each time; because
            // every label has a neighbour one lower, it follows a shortest route down to a goal at
            // 0. Example: neighbours 4 and 6 pick 4, then 3.
            if (step < maxSteps) {
                int x = startX + 1;
                int y = startY + 1;
                int nextX = x;
                int nextY = y;
                byte best = 125;
                for (int index = 0; index < maxSteps && best > 0; index++) {
                    for (int dir = 0; dir < dirCount; dir++) {
                        byte cell = grid[x + dirX[dir]][y + dirY[dir]];
                        if (cell < best) {
                            best = cell;
                            nextX = x + dirX[dir];
                            nextY = y + dirY[dir];
                        }
                    }

                    // Path cells are stored in map coordinates, so the border offset of 1 is
                    // removed.
                    state.pathX[index][unit] = (byte) (nextX - 1);
                    state.pathY[index][unit] = (byte) (nextY - 1);
                    x = nextX;
                    y = nextY;
                }

                // Path index 0 starts the walk, and the destination becomes the last cell reached,
                // which is the ore or depot cell in the negative-target cases.
                state.units[12][unit] = 0;
                state.units[13][unit] = nextX - 1;
                state.units[14][unit] = nextY - 1;
                return;
            }
            // No route within maxSteps gives -10, which the run loop treats as another plan
            // request.
            state.units[12][unit] = -10;
            return;
        } catch (Exception e) {
            return;
        }
    }

    final void paint(Graphics graphics) {
        try {
            // The border is drawn one pixel outside the box, then the clip shrinks to the box
            // itself for the content.
            graphics.setClip(originX - 1, originY - 1, cellBoxW + 2, cellBoxH + 2);
            graphics.setColor(65280);
            graphics.drawRect(originX - 1, originY - 1, cellBoxW + 1, cellBoxH + 1);
            graphics.setClip(originX, originY, cellBoxW, cellBoxH);
            boolean fillBackground = true;
            // The buffer is drawn only at the scale it was built for; otherwise, or if drawRGB
            // throws, a solid rectangle is drawn instead.
            if (overlayPixels != null && cellScale == fitScale) {
                try {
                    graphics.drawRGB(overlayPixels, 0, 0, originX, originY, cellBoxW, cellBoxH, true);
                    fillBackground = false;
                    overlayReady = true;
                } catch (Exception e) {
                    overlayReady = false;
                }
            }
            if (fillBackground) {
                graphics.setColor(8421504);
                graphics.fillRect(originX, originY, cellBoxW, cellBoxH);
            }
            graphics.setColor(65280);
            for (int building = 0; building < state.maxBuildings; building++) {
                if (state.buildings[0][building] <= 0) {
                    continue;
                }
                int w = state.buildings[3][building] * cellScale;
                int h = state.buildings[4][building] * cellScale;
                int x = originX + state.buildings[1][building] * cellScale;
                int y = originY + state.buildings[2][building] * cellScale;
                // Buildings and units use one colour for owners above 1 and another for owners 0
                // and 1, with one cell scaled to cellScale pixels.
                if (state.buildings[5][building] > 1) {
                    graphics.setColor(255);
                } else {
                    graphics.setColor(16711680);
                }
                graphics.fillRect(x, y, w, h);
            }

            int unitW = cellScale;
            int unitH = cellScale;
            for (int unit = 0; unit < state.maxUnits; unit++) {
                if (state.units[0][unit] <= 0) {
                    continue;
                }
                int x = originX + state.units[1][unit] * cellScale;
                int y = originY + state.units[2][unit] * cellScale;
                if (state.units[8][unit] > 1) {
                    graphics.setColor(255);
                } else {
                    graphics.setColor(16711680);
                }
                graphics.fillRect(x, y, unitW, unitH);
            }

            // Outlines the visible part of the map at the current scale.
            int viewX = originX + state.viewX * cellScale;
            int viewY = originY + state.viewY * cellScale;
            int viewW = mapPixelW - 1;
            int viewH = mapPixelH - 1;
            graphics.setColor(16776960);
            graphics.drawRect(viewX, viewY, viewW, viewH);
        } catch (Exception e) {
        }
        // The clip is reset to the full screen even after an exception, so later drawing is not
        // cut to the minimap box.
        graphics.setClip(0, 0, state.screenWidth, state.screenHeight);
    }

    /**
     * Each round takes findBestTarget's side-2 unit as a reference point and picks one unmarked
     * building of player to send a group to, marking it in buildings[7] so it is not picked again
     * until phase 0 clears the marks.
     */
    private final void dispatchUnits(int player, int mode) {
        for (int round = 0; idleUnitsLeft > 0 && idleStrengthLeft > 0 && round < state.maxBuildings; round++) {
            int target = findBestTarget();
            if (target < 0) {
                return;
            }
            int targetX = state.units[1][target];
            int targetY = state.units[2][target];
            // For player 2 only buildings closer than 100 cells to the reference unit can be
            // chosen.
            int nearest = 100;
            int weakest = 100000;
            int chosen = -1;
            for (int building = 0; building < state.maxBuildings; building++) {
                if (state.buildings[0][building] <= 0 || state.buildings[5][building] != player || state.buildings[7][building] > 0) {
                    continue;
                }
                int distance = Math.abs(state.buildings[1][building] - targetX);
                int dy = Math.abs(state.buildings[2][building] - targetY);
                if (dy > distance) {
                    distance = dy;
                }
                boolean threatened = false;
                if (player == 2) {
                    int[] tally = tallyUnits(state.buildings[1][building], state.buildings[2][building]);
                    // A player-2 building counts as threatened when side 1 beats side 2 near it on
                    // count or on strength; unthreatened ones are skipped.
                    threatened = !(tally[0] <= tally[2] && tally[1] <= tally[3]);
                }
                if (player >= 2 && !threatened) {
                    continue;
                }
                if (player == 1) {
                    // For player 1 the building where side 1's strength lead is smallest wins,
                    // regardless of distance.
                    int[] tally = tallyUnits(state.buildings[1][building], state.buildings[2][building]);
                    int gap = tally[1] - tally[3];
                    if (gap < weakest || threatened) {
                        weakest = gap;
                        chosen = building;
                    }
                    continue;
                }
                if (distance >= nearest) {
                    continue;
                }
                nearest = distance;
                chosen = building;
            }

            // No qualifying building still uses up a round, so the loop ends after maxBuildings
            // rounds.
            if (chosen < 0) {
                continue;
            }
            moveGroup(chosen, mode);
            state.buildings[7][chosen] = 1;
        }

    }
}
