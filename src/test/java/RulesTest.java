/*
 * Checks the game's rules on a freshly laid out, paused level. It covers building placement and
 * the build limit, power supply, damage and price tables, path planning, packing of the ore grid,
 * text wrapping, reading the level record, defence of a threatened building, the end-of-game check
 * and key mapping. Every test starts from the Game helpers that build the level or screen. It then
 * writes straight into the screen's tables, or reaches methods by name through Game.call, and
 * reads the results back from those tables.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules the jobs rest on, on a level laid out by the game and held still. */
public class RulesTest {

    /**
     * Passes -1, the type, 1, the cell and true to placeBuilding and returns whether it accepted
     * the building.
     */
    private static boolean place(GameScreen screen, int type, int x, int y) {
        return (Boolean) Game.call(screen, "placeBuilding", -1, type, 1, x, y, true);
    }

    @Test
    public void placementRefusesBlockedCellsSitesAwayFromOwnBuildingsAndAFullTable() {
        Game.freshLevel();
        GameScreen screen = Game.paused();
        int[] site = Game.site(2);
        assertTrue(place(screen, 2, site[0], site[1]));
        // Marking the accepted site as solid terrain must make the same placement fail; it is set
        // back to 0 so the later checks test other causes.
        screen.occupancy[site[0]][site[1]] = screen.solidTerrain;
        assertFalse(place(screen, 2, site[0], site[1]));
        screen.occupancy[site[0]][site[1]] = 0;
        // Open ground reports occupancy 0 and is still refused, so an empty cell alone is not
        // enough for a placement.
        int[] far = Game.openGround();
        assertEquals(0, screen.occupancy[far[0]][far[1]]);
        assertFalse(place(screen, 2, far[0], far[1]));
        // Every free slot (row 0 not positive) gets type 2 with row 5 set to 2, so the table has
        // no room left and even the site accepted earlier is refused with buildLimitReached set.
        for (int slot = 0; slot < screen.maxBuildings; slot++) {
            if (screen.buildings[0][slot] <= 0) {
                screen.buildings[0][slot] = 2;
                screen.buildings[5][slot] = 2;
            }
        }
        assertFalse(place(screen, 2, site[0], site[1]));
        assertTrue(screen.buildLimitReached);
    }

    @Test
    public void powerHoldsWithOnePlantForUpToFourOtherBuildings() {
        Game.freshLevel();
        GameScreen screen = Game.paused();
        // The fresh level gives hasPower(1) false, so only the buildings added below decide the
        // result.
        assertFalse(screen.hasPower(1));
        // Five free slots are collected up front so the added buildings never overwrite ones the
        // level laid out.
        int[] slots = new int[5];
        int used = 0;
        for (int slot = 0; slot < screen.maxBuildings && used < slots.length; slot++) {
            if (screen.buildings[0][slot] <= 0) {
                slots[used++] = slot;
            }
        }
        // One type 2 building with row 5 set to 1 gives power, and three type 4 ones keep it; a
        // fourth type 4 one, five buildings in all, loses it.
        screen.buildings[0][slots[0]] = 2;
        screen.buildings[5][slots[0]] = 1;
        assertTrue(screen.hasPower(1));
        for (int n = 1; n < 4; n++) {
            screen.buildings[0][slots[n]] = 4;
            screen.buildings[5][slots[n]] = 1;
        }
        assertTrue(screen.hasPower(1));
        screen.buildings[0][slots[4]] = 4;
        screen.buildings[5][slots[4]] = 1;
        assertFalse(screen.hasPower(1));
        // With power lost, canBuild refuses type 3 for side 1 but still allows type 2.
        assertFalse((Boolean) Game.call(screen, "canBuild", 3, 1));
        assertTrue((Boolean) Game.call(screen, "canBuild", 2, 1));
    }

    @Test
    public void damageFollowsTheAttackerAndTargetTablesAndNeverDropsBelowOne() {
        Game.freshLevel();
        GameScreen screen = Game.paused();
        int unit = Game.unit(1);
        // With row 0 set to 5, every expected value starts from 6: against target 1 it is
        // multiplied by 9 to 54, against 33 it falls to 6 * 2 / 3 = 4, and against 35 it gains 3
        // to 9.
        screen.units[0][unit] = 5;
        assertEquals(6 * 9, screen.damage(unit, 1));
        assertEquals(6 * 2 / 3, screen.damage(unit, 33));
        assertEquals(6 + 3, screen.damage(unit, 35));
        // With row 0 set to 1 the reduced results are floored, so target 33 gives 1, the lowest
        // allowed, and 34 gives 2.
        screen.units[0][unit] = 1;
        assertEquals(1, screen.damage(unit, 33));
        assertEquals(2, screen.damage(unit, 34));
        // Price 33 is a fixed 4000, while 35 and 1 scale costUnit by 21 and 4.
        assertEquals(4000, screen.price(33));
        assertEquals(screen.costUnit * 21, screen.price(35));
        assertEquals(screen.costUnit * 4, screen.price(1));
    }

    @Test
    public void pathPlanningFindsPathsResourcesAndDepotsAndGivesUpOnAWalledCell() {
        Game.freshLevel();
        GameScreen screen = Game.paused();
        int unit = Game.unit(1);
        int[] ground = Game.openGround();
        // Planning to a plain cell leaves 0 in row 12 and the goal cell in rows 13 and 14.
        Game.call(screen.radar, "planPath", unit, ground[0], ground[1]);
        assertEquals(0, screen.units[12][unit]);
        assertEquals(ground[0], screen.units[13][unit]);
        assertEquals(ground[1], screen.units[14][unit]);
        // Walking the stored path from index 0 to the goal checks that each step moves exactly one
        // cell along x or y, for example (3,4) to (4,4), and never diagonally or by a jump.
        int last = 0;
        while (screen.pathX[last][unit] != ground[0] || screen.pathY[last][unit] != ground[1]) {
            int step = Math.abs(screen.pathX[last + 1][unit] - screen.pathX[last][unit]) + Math.abs(screen.pathY[last + 1][unit] - screen.pathY[last][unit]);
            assertEquals(1, step);
            last++;
        }

        // An x of -1 asks for a resource, so the chosen goal cell must hold ore.
        Game.call(screen.radar, "planPath", unit, -1, screen.units[2][unit]);
        assertEquals(0, screen.units[12][unit]);
        assertTrue(screen.ore[screen.units[13][unit]][screen.units[14][unit]] > 0);

        // After Game.built(3), a y of -1 asks for a building: the goal cell's occupancy minus 32
        // is a building slot, and that building must be type 3.
        Game.built(3);
        Game.call(screen.radar, "planPath", unit, screen.units[1][unit], -1);
        assertEquals(0, screen.units[12][unit]);
        int occupant = screen.occupancy[screen.units[13][unit]][screen.units[14][unit]];
        assertEquals(3, screen.buildings[0][occupant - 32]);

        // Walling all four neighbours of the cell at x + 1 leaves no way in, and planPath reports
        // -10 in row 12.
        int x = ground[0] + 1;
        int y = ground[1];
        screen.occupancy[x - 1][y] = screen.solidTerrain;
        screen.occupancy[x + 1][y] = screen.solidTerrain;
        screen.occupancy[x][y - 1] = screen.solidTerrain;
        screen.occupancy[x][y + 1] = screen.solidTerrain;
        Game.call(screen.radar, "planPath", unit, x, y);
        assertEquals(-10, screen.units[12][unit]);
    }

    @Test
    public void packingTheOreGridRoundTripsAndIgnoresSpareZeroBytes() {
        Game.screen();
        // Bytes 300 to 649 hold 100 where n is a multiple of 3 and 33 elsewhere, so the data has
        // long zero runs at both ends and a varied middle.
        byte[] data = new byte[700];
        for (int n = 300; n < 650; n++) {
            data[n] = (byte) (n % 3 == 0 ? 100 : 33);
        }
        byte[] packed = GameData.pack(data);
        // Two extra zero bytes after the packed data must not change what unpack returns.
        byte[] withSpare = new byte[packed.length + 2];
        System.arraycopy(packed, 0, withSpare, 0, packed.length);
        assertArrayEquals(data, GameData.unpack(withSpare));
        // 600 zero bytes must pack into no more than 6 bytes.
        assertTrue(GameData.pack(new byte[600]).length <= 6);
    }

    @Test
    public void wrappingBreaksAtSpacesWithinTheWidthAndMidWordOnlyWhereNoSpaceFits() {
        Game.screen();
        TextRenderer font = MenuScreen.font;
        // The width is exactly that of "alpha beta", so that pair fits on one line and "gamma"
        // must move to the next.
        int width = font.stringWidth("alpha beta");
        String[] lines = GameData.wrapText("Title\nalpha beta gamma\nabcdefghijklmnopqrstuvwxyz", font, width, true);
        assertEquals("Title", lines[0]);
        assertEquals("alpha beta", lines[1]);
        assertEquals("gamma", lines[2]);
        // The 26 letters contain no space, so they are split wherever the width is reached; each
        // piece fits, and two or three pieces rejoin into the word.
        for (int n = 3; n < lines.length; n++) {
            assertTrue(font.stringWidth(lines[n]) <= width);
        }
        assertEquals("abcdefghijklmnopqrstuvwxyz", lines[3] + lines[4] + (lines.length > 5 ? lines[5] : ""));
        // With the last flag false and a width of 1, the text is split only at its \r\n line
        // break, and neither line is broken further.
        assertArrayEquals(new String[] {"one tip", "two tips"}, GameData.wrapText("one tip\r\ntwo tips", font, 1, false));
    }

    @Test
    public void levelRulesAreReadFromTheLevelRecordAndZeroKeepsTheDefaults() {
        Game.freshLevel();
        GameScreen screen = Game.paused();
        // An all-zero record of the same length keeps the defaults: money 7685 (7700 - 15), a
        // warm-up of 70000 ms times levelCount - 1, and difficulty 1.
        byte[] record = new byte[screen.levelData.length];
        screen.levelData = record;
        Game.call(screen, "loadLevelRules");
        assertEquals(7700 - 15, screen.money[1]);
        assertEquals(70000L * (GameScreen.levelCount - 1), UnitAi.warmupMs);
        assertEquals(1, GameScreen.difficulty);

        // With byte 9 zero, bytes 10 and 11 read high byte first give 39 * 256 + 16 = 10000; byte
        // 17 gives a warm-up of 100 ms and byte 20 the difficulty 4.
        record[9] = 0;
        record[10] = 39;
        record[11] = 16;
        record[17] = 100;
        record[20] = 4;
        record[21] = 6;
        record[22] = 2;
        record[23] = 5;
        // Bytes 21 to 32 carry the start units and the allow tables; the checks read side 1's
        // start type 5 and count 6, a 0 in unit entry 3 - 1 and a 3 in building entry 4 - 1.
        record[27] = 0;
        record[28] = 1;
        record[29] = 3;
        record[30] = 3;
        record[31] = 2;
        record[32] = 32 + 4;
        Game.call(screen, "loadLevelRules");
        assertEquals(10000, screen.money[1]);
        assertEquals(100L, UnitAi.warmupMs);
        assertEquals(4, GameScreen.difficulty);
        assertEquals(5, screen.startUnitTypes[1]);
        assertEquals(6, screen.startUnitCounts[1]);
        assertEquals(0, GameScreen.unitAllowed[3 - 1][0]);
        assertEquals(3, GameScreen.buildingAllowed[4 - 1][1]);
    }

    @Test
    public void aThreatenedMainBuildingIsAnsweredUntilItsDefendersOutnumberTheThreatThreeTimes() {
        Game.freshLevel();
        GameScreen screen = Game.paused();
        // Every unit on the level is removed first, so only the seven spawned below take part.
        for (int unit = 0; unit < screen.maxUnits; unit++) {
            if (screen.units[0][unit] > 0) {
                Game.call(screen, "killUnit", unit);
            }
        }
        int base = Game.building(2, 1);
        int headquarters = Game.building(1, 1);
        // One type 5 unit is spawned with argument 1 beside the base cell (x - 1), and six type 5
        // units with argument 2 at the headquarters cell.
        Game.call(screen, "spawnUnit", 5, 1, true, screen.buildings[1][base] - 1, screen.buildings[2][base]);
        for (int n = 0; n < 6; n++) {
            Game.call(screen, "spawnUnit", 5, 2, true, screen.buildings[1][headquarters], screen.buildings[2][headquarters]);
        }
        screen.radar.attackThreshold = 100;
        Game.call(screen.radar, "moveGroup", base, 4);
        int sent = 0;
        // Only live units whose row 8 is 2 and row 17 is 5 are counted.
        for (int unit = 0; unit < screen.maxUnits; unit++) {
            if (screen.units[0][unit] > 0 && screen.units[8][unit] == 2 && screen.units[17][unit] == 5) {
                sent++;
            }
        }
        // One tank of the same strength threatens it: tanks are sent until they pass three.
        assertEquals(4, sent);
    }

    @Test
    public void thePlayerLeftWithBuildingsButNoUnitsWinsAndWithNothingLoses() {
        Game.freshLevel();
        GameScreen screen = Game.paused();
        // After Game.clearSide(2) and the removal of every unit, checkGameOver must end the game
        // as a win.
        Game.clearSide(2);
        for (int unit = 0; unit < screen.maxUnits; unit++) {
            screen.units[0][unit] = 0;
        }
        screen.nextCheckTime = 0L;
        Game.call(screen, "checkGameOver");
        assertTrue(screen.gameOver);
        assertTrue(screen.won);

        Game.freshLevel();
        Game.paused();
        // Clearing both sides leaves nothing, so the game ends as a loss.
        Game.clearSide(1);
        Game.clearSide(2);
        screen.nextCheckTime = 0L;
        Game.call(screen, "checkGameOver");
        assertTrue(screen.gameOver);
        assertFalse(screen.won);
    }

    @Test
    public void softKeysAndGameActionsMapToTheGamesKeyCodes() {
        GameScreen screen = Game.screen();
        // Both soft keys get the game's own codes 21 and 22, digit and pound keys pass through
        // unchanged, and the FIRE and DOWN game actions map to 20 and 6.
        assertEquals(21, Game.call(screen, "mapKey", Game.LEFT_SOFT));
        assertEquals(22, Game.call(screen, "mapKey", Game.RIGHT_SOFT));
        assertEquals(Canvas.KEY_NUM5, Game.call(screen, "mapKey", Canvas.KEY_NUM5));
        assertEquals(Canvas.KEY_POUND, Game.call(screen, "mapKey", Canvas.KEY_POUND));
        assertEquals(20, Game.call(screen, "mapKey", screen.getKeyCode(Canvas.FIRE)));
        assertEquals(6, Game.call(screen, "mapKey", screen.getKeyCode(Canvas.DOWN)));
    }
}
