/*
 * Runs the playing field of a real-time strategy game on a MIDP canvas. One thread loads level
 * data and images, then loops frame by frame: it turns key presses into cursor moves, selections
 * and orders, advances units, buildings, harvesting and effects, and repaints the map with its
 * bars and overlays. Game state lives in column-major tables that all methods share:
 * units[field][unit], buildings[field][slot], effects[row][slot], and the occupancy grid that
 * records which unit, building, effect or solid tile holds each cell. Planning, combat, placement
 * and drawing all read and write these tables. startLevel must run before any tick, because it
 * allocates the tables and sizes the map. Within each frame, run handles keys, checks for game
 * over and sets the playing flag, then tick updates the simulation, repaints and advances the
 * clocks.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The class drives itself: the constructor creates a thread on this object, start shows the canvas
 * and starts that thread, and run holds the whole game loop until quit clears running and alive.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    /**
     * drawTopBar resets this to the canvas height minus the top bar, so after the first layout
     * pass it holds the height below that bar, not the full canvas height.
     */
    int screenHeight;
    /**
     * Key code that acts as back or cancel inside the game; keyPressed maps the right soft key
     * (code 22) onto it.
     */
    int backKey;
    int screenWidth;
    int halfWidth;
    int threeQuarterWidth;
    int headerOffset;
    /**
     * updateWarning flips this at every third step. While it is true, tick may put one of the
     * warnings from texts[4] into the status line.
     */
    boolean warningBlink;
    /**
     * Text table read from the "st" resource in run. The rows used here are 1 (wait text), 2
     * (pause menu labels), 3 (end banners), 4 (status warnings and prompts), 5 (building names by
     * type) and 6 (unit names by type).
     */
    static String[][] texts;
    String[] tips;
    int maxEffects;
    Image arrowImage;
    boolean randomMap;
    boolean showArrow;
    /**
     * Slot of the building whose build panel is open; production started from the panel runs on
     * this slot's timer.
     */
    int selectedBuilding;
    int selectedBuildingType;
    /**
     * When true, restart keeps the sprite images already built, so a reload does not cut them out
     * of the sheets again.
     */
    static boolean keepImages = true;
    boolean orthogonalOutline;
    boolean hatchBackground;
    boolean outlineText;
    // per sprite: source x, source y, width, height, offset x, offset y
    short[][] spriteInfo;
    /**
     * Half width and half height per sprite, derived in loadSpriteInfo and subtracted for centred
     * anchors in drawSprite and drawEffectSprite.
     */
    byte[][] spriteCenter;
    boolean running;
    int menuItemCount;
    /**
     * Counts down 3, 2, 1, 0 once per drawn game frame; own selected units are lifted 2 px on the
     * frame where it is 0.
     */
    byte blinkFrame;
    int noiseCounter;
    int menuIndex;
    boolean menuOpen;
    /**
     * drawGame sets this and drawMenu clears it, so the hatch and text outline of the pause menu
     * are painted only over a freshly drawn map and never stacked frame after frame.
     */
    boolean menuBackground;
    /**
     * Price of the item highlighted in the build panel, set by drawBuildPanel and compared with
     * money[1] in tick and handleKey.
     */
    int buildCost;
    /**
     * Money charged per production or construction tick; price(kind) is costUnit times
     * buildTime(kind).
     */
    int costUnit;
    /**
     * Six rows per frame: source x, source y, width, height, draw offset x, draw offset y. Rows 0
     * and 1 are read as unsigned bytes.
     */
    byte[][] unitFrames;
    /**
     * Muzzle offset x and y per unit type and heading, four headings per type, loaded lazily by
     * addShot.
     */
    byte[][] fireOffsets;
    int cursorOffsetX;
    int cursorOffsetY;
    int nextUnitIndex;
    int menuWidth;
    Image decorImage;
    static byte levelState;
    boolean showAllBars;
    Image resultImage;
    boolean exiting;
    boolean gameOver = false;
    boolean gameOverShown = false;
    boolean gameOverReady = false;
    /**
     * Width of the end-of-game banner bars; drawGameOver grows it 16 px per frame until it spans
     * the screen.
     */
    int bannerWidth;
    int bannerY;
    int lastProgressX;
    boolean gameCompleted;
    int viewHeight;
    boolean playing;
    /**
     * Helper object that the star key toggles as a map overlay. updatePanels animates its
     * cellScale toward fitScale, paint calls its paint method, and several request flags are set
     * on it.
     */
    UnitAi radar;
    static boolean godMode;
    static boolean enemyFrozen;
    /**
     * attack sets this when a player building is targeted, and updateGame clears it each time
     * attackPhase wraps, so it lasts at most one 10-frame attack cycle after the last such hit.
     */
    boolean baseUnderAttack;
    /**
     * Round-robin index of the next building slot that updateBuilding advances.
     */
    int buildingCursor;
    boolean buildPanelOpen;
    boolean buildPanelWasOpen;
    boolean buildPanelClosing;
    int textBoxHeight;
    /**
     * Unit type 3. It never attacks, is skipped by findUnit, gathers ore in harvest and carries
     * its load in units[27].
     */
    int harvesterType;
    /**
     * Footprint in cells of the building being placed, used for the cursor rectangle and by
     * followCursor to keep the whole footprint in view.
     */
    int placeWidth;
    int placeHeight;
    int panelItem;
    int maxBuildings;
    /**
     * Building type t uses sprite buildingSpriteBase - 64 + t - 1, i.e. sprite 81 for type 1 and
     * 85 for type 5.
     */
    int buildingSpriteBase;
    boolean placeValid;
    /**
     * Building type chosen in the build panel, used while selection is 123 (placement).
     */
    int placeType;
    Image progressImage;
    /**
     * Set by keyPressed. Action keys are handled once per press; move keys stay pending and repeat
     * while held.
     */
    boolean actionKeyPending;
    boolean moveKeyPending;
    /**
     * While true, the next mapKey call probes once for vendor-specific classes to choose between
     * the two soft-key layouts below.
     */
    static boolean detectKeys;
    static boolean standardSoftKeys;
    static boolean siemensSoftKeys;
    /**
     * Key being handled, already translated by keyPressed into digit codes or backKey; 0 when no
     * key is held.
     */
    int currentKey;
    /**
     * Images per row: four headings of three animation frames at heading * 3 + frame, with index
     * 13 drawn as the shadow of types 1 and 2.
     */
    int framesPerUnit;
    /**
     * One image row per unit type and side, 2 * (type - 1) + side - 1.
     */
    int unitImageRows;
    int unitTypes;
    int clipBottom;
    boolean keyHandled;
    boolean keyReleasePending;
    boolean keyJustPressed;
    /**
     * Indexed by building type - 1 and side - 1. Only the sign matters here: 0 or less forbids the
     * type for that side in canBuild.
     */
    static int[][] buildingAllowed;
    int permissionCount;
    int objectCount;
    int spriteCount;
    int oreLevels;
    /**
     * Indexed by unit type - 1 and side - 1; 0 or less stops the build panel from starting that
     * unit.
     */
    static int[][] unitAllowed;
    int tileDrawCount;
    int tileCount;
    static int soundCount;
    int progress;
    int progressTotal;
    int progressBlue;
    int progressGreen;
    int progressRed;
    int progressX;
    int progressY;
    int progressWidth;
    int progressHeight;
    int progressFillX;
    int progressBarY;
    int progressBarHeight;
    static int bufferSize;
    static int levelCount;
    /**
     * Runs 0, 1, 2 and advances every 533 ms; tick shows only the warning that belongs to the
     * current step.
     */
    int warningStep;
    /**
     * Tile code per cell from the level objects. Codes of 64 and up are drawn as sprite code - 64;
     * codes from solidTerrain up also block the cell in occupancy.
     */
    byte[][] terrain;
    /**
     * Rows per slot: 0 base sprite (0 means free), 1 and 2 cell, 3 and 4 pixel offset, 5 image
     * index, 6 images per cycle, 7 frame counter, 8 frames per image, 9 cycles left.
     */
    int[][] effects;
    /**
     * Overlay tile per cell (77 or 78 after a destruction), drawn as sprite crater - 64 in the
     * ground pass.
     */
    byte[][] craters;
    /**
     * Rows per slot: 0 active flag, 1 and 2 muzzle pixel, 3 and 4 impact pixel. There are maxUnits
     * slots, and drawShots empties them after every draw.
     */
    int[][] shots;
    /**
     * Rows per slot: 0 type (0 is free), 1 and 2 top-left cell, 3 and 4 size in cells, 5 side, 6
     * spawns starting units, 8 unit type produced, 10 health, 12 production ticks left (-1 idle),
     * 13 repair flag, 14 and 15 half pixel size, 16 total production ticks, 17 health gained per
     * construction tick, 18 last attacker + 1.
     */
    int[][] buildings;
    /**
     * One record of the level table. It holds the map size, base positions, a money and warmup
     * header at headerOffset, start-unit and permission triples, then object triples.
     */
    byte[] levelData;
    /**
     * One column per building type: row 0 holds the number of items, rows 1 and up hold item kinds
     * (a unit type, or 32 plus a building type).
     */
    byte[][] buildMenus;
    /**
     * Waypoint cells per step index and unit; planUnit reads them while units[12] is 0 or more.
     */
    byte[][] pathX;
    byte[][] pathY;
    /**
     * Rows per unit: 0 type (0 is free), 1 and 2 cell, 3 and 4 pixel offset, 5 animation frame, 6
     * wait counter when blocked, 7 followed unit + 1, 8 side (1 player, 2 enemy), 9 heading 0..3
     * plus 8 while moving, 10 health, 11 speed, 12 path step or negative state, 13 and 14 goal
     * cell, 15 selected, 27 harvester load, 28 current target code.
     */
    int[][] units;
    /**
     * Ore per cell, 0..100, drawn as three ore levels and drained by harvest.
     */
    byte[][] ore;
    // per cell: unit index + 1, 32 + building index, solid terrain, or -(32 + effect index)
    short[][] occupancy;
    int shakeX;
    int shakeY;
    int panelSelection;
    static boolean inMenu;
    static boolean menuPending;
    static boolean showLogo;
    static int menuMusic;
    boolean refreshPending;
    MenuScreen menu;
    boolean alive;
    String[] messageLines;
    String statusText;
    /**
     * Indexed by side: slot 0 is unused, 1 is the player and 2 the enemy.
     */
    int[] money;
    byte[] objectData;
    private Random random;
    /**
     * Command chosen from the bar (1 repair, 2 sell) that waits for a fire press on a building; -1
     * when none.
     */
    int pendingCommand;
    /**
     * Sprite index chosen by updateScrollArrow for the direction of the last scroll, or -1.
     */
    int scrollArrow;
    /**
     * Sprites from atlasFirst up to but not including atlasEnd get no image of their own;
     * drawSprite cuts them out of atlasImage on every draw.
     */
    int atlasFirst;
    int atlasEnd;
    boolean commandBarOpen;
    boolean commandBarWasOpen;
    boolean commandBarClosing;
    int objectNumber;
    boolean commandBarVertical;
    static String tag;
    int commandIndex;
    int maxPathLength;
    boolean buildLimitReached;
    static boolean firstStart;
    int bannerHeight;
    /**
     * Slide position of the command bar: -tileHeight is hidden and 0 is fully shown.
     */
    int commandBarOffset;
    /**
     * Set to 30 in the constructor; it bounds unit indices, shots and path columns.
     */
    int maxUnits;
    Image[] sprites;
    int objectWidth;
    int objectHeight;
    long turboStart;
    long startTime;
    /**
     * Game time in ms scaled by speed + 1; updateClock never lets it fall back.
     */
    long gameTime;
    /**
     * Remaining wait before a held key is processed again, counted in 3 ms sleep steps of the run
     * loop.
     */
    long keyDelay;
    long firstRepeatDelay;
    long repeatDelay;
    boolean showWait;
    /**
     * Parity of the units planned this frame; with unitPhases 2, even and odd indices take turns.
     */
    int unitPhase;
    int unitPhases;
    /**
     * Runs 0..9; attack only checks units whose index is this phase, phase + 10 or phase + 20.
     */
    int attackPhase;
    static int spareCounter;
    static int cornerRadius;
    int attackRange;
    boolean showStatusBar;
    int progressCellWidth;
    boolean returnToMenu;
    boolean mapVisible;
    long clockStart;
    boolean drawingProgress;
    int statusRows;
    int statusHeight;
    int statusHalfHeight;
    int topBarHeight;
    /**
     * Chooses whether the shown clock follows scaled game time or real play time.
     */
    boolean scaledClock;
    boolean saveOnExit;
    boolean dialogOpen;
    /**
     * When set, a false entry removes that sprite after createSprites has built it.
     */
    boolean[] spriteEnabled;
    int statusIconWidth;
    /**
     * Sound index set by game events; -1 means none.
     */
    int pendingSound;
    int repairRate;
    int harvestRate;
    /**
     * 0 or 1, toggled in the pause menu. It scales the clock and picks the tighter ground-drawing
     * area.
     */
    static byte speed;
    /**
     * Set each loop in run: speed, plus 1 in turbo, with 3 raised to 4. It multiplies movement,
     * harvesting, repair and building updates.
     */
    static byte speedFactor;
    static int difficulty;
    int tileHeight;
    int halfTileHeight;
    int quarterTileHeight;
    int tileWidth;
    int halfTileWidth;
    int messageLine;
    static boolean turboMode;
    /**
     * Starting unit counts per side (index side - 1), from defaults or the level record.
     */
    int[] startUnitCounts;
    static boolean loading;
    boolean showLoading;
    int[] startUnitTypes;
    /**
     * Alternates 0 and 1: buildings update on 0, harvesting and repair on 1.
     */
    int updatePhase;
    static boolean objectPreview = false;
    Thread thread;
    String clockText;
    byte minutes;
    byte shownMinutes;
    byte seconds;
    byte shownSeconds;
    long turboDuration;
    /**
     * Time the end banner finished; run sets gameOverReady 1777 ms later.
     */
    long gameOverTime;
    /**
     * A tip cannot be paged away before this time.
     */
    long messageTime;
    byte solidTerrain;
    boolean cursorOnUnit;
    /**
     * Unit index last seen under the cursor, used by updatePanels to send the radar one request
     * per change.
     */
    int hoverUnit;
    Image[] unitImages;
    boolean playerLost;
    /**
     * checkGameOver acts only once 777 ms have passed since this time, so pushing it forward
     * delays the check.
     */
    long nextCheckTime;
    /**
     * Selection state: -1 none; below maxUnits a single unit index; 77 while dragging a box; 120 a
     * group marked in units[15]; 122 build panel open; 123 placing a building.
     */
    int selection;
    /**
     * Play time in real ms, accumulated by updateClock only while playing.
     */
    long elapsed;
    /**
     * Clock value at which the last whole second was counted.
     */
    long lastSecond;
    boolean radarOn;
    boolean radarWasOn;
    boolean radarClosing;
    int shakeFrames;
    int shakeAmount;
    boolean blink;
    int textBoxWidth;
    boolean won = false;
    long blinkTime;
    long warningTime;
    Image atlasImage;
    Image[] effectImages;
    int scanX;
    int cursorX;
    /**
     * Cursor position before the latest move, used by scrollSmooth to animate jumps.
     */
    int lastCursorX;
    /**
     * Columns that are at least partly visible; fullCols counts whole columns and viewCols the
     * columns the view scrolls by.
     */
    int visibleCols;
    int viewCols;
    int fullCols;
    int maxX;
    /**
     * Cell where the drag box started, -1 when no drag is in progress.
     */
    int dragX;
    int textBoxX;
    int viewX;
    int lastViewX;
    int prevViewX;
    /**
     * Left edge of the build panel, sliding from screenWidth toward screenWidth minus the cell
     * width.
     */
    int panelX;
    int scanY;
    int cursorY;
    int lastCursorY;
    int viewTop;
    int visibleRows;
    int viewRows;
    int baseViewRows;
    int fullRows;
    int maxY;
    int statusTextY;
    int dragY;
    int textBoxY;
    int viewY;
    int lastViewY;
    int prevViewY;

    static {
        firstStart = true;
        cornerRadius = 8;
        godMode = false;
        enemyFrozen = false;
        bufferSize = 4096;
        tag = "DN";
        soundCount = 9;
        menuMusic = soundCount;
        levelCount = 10;
        levelState = 0;
        spareCounter = 0;
        speed = 1;
        speedFactor = 0;
        inMenu = false;
        loading = true;
        turboMode = true;
        difficulty = 1;
        detectKeys = true;
        standardSoftKeys = false;
        siemensSoftKeys = false;
    }

    /**
     * Fixes the grid at 20 x 20 px tiles, which sets maxUnits to 30 and sizes the shot and path
     * tables per unit. On a 176 x 208 screen fullCols starts at 8 and fullRows at 10. The thread
     * is only created here; start runs it.
     */
    public GameScreen() {
        gameCompleted = false;
        harvesterType = 3;
        showAllBars = false;
        tileWidth = 20;
        tileHeight = 20;
        halfTileWidth = tileWidth / 2;
        halfTileHeight = tileHeight / 2;
        quarterTileHeight = tileHeight / 4;
        shakeX = 0;
        shakeY = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        menuOpen = false;
        outlineText = false;
        orthogonalOutline = true;
        hatchBackground = true;
        dialogOpen = false;
        showStatusBar = false;
        exiting = false;
        maxX = 31;
        maxY = 31;
        // maxUnits is 20 + 10 = 30, which keeps the selection codes 77, 120, 122 and 123 above
        // every unit index.
        maxUnits = tileWidth + halfTileWidth;
        maxBuildings = 20;
        shots = new int[5][maxUnits];
        buildMenus = new byte[16][16];
        // The path tables get two spare rows and two spare columns beyond maxPathLength and
        // maxUnits.
        maxPathLength = 122;
        pathX = new byte[maxPathLength + 2][maxUnits + 2];
        pathY = new byte[maxPathLength + 2][maxUnits + 2];
        fullCols = screenWidth / tileWidth;
        fullRows = screenHeight / tileHeight;
        visibleCols = fullCols;
        visibleRows = fullRows;
        viewX = 0;
        viewY = 0;
        lastViewX = viewX;
        lastViewY = viewY;
        cursorX = 0;
        cursorY = 0;
        lastCursorX = cursorX;
        lastCursorY = cursorY;
        commandBarOpen = false;
        buildPanelOpen = false;
        random = new Random();
        Runtime.getRuntime();
        viewTop = 0;
        viewHeight = screenHeight;
        // Key timing is counted in 3 ms steps of the run loop: 43 steps (about 129 ms) before the
        // first repeat and 30 steps (about 90 ms) between later repeats.
        keyDelay = 3L;
        firstRepeatDelay = 43L;
        repeatDelay = 30L;
        alive = true;
        playing = false;
        running = false;
        scanX = 0;
        scanY = 0;
        attackPhase = 0;
        unitPhase = 0;
        unitPhases = 2;
        harvestRate = 1;
        repairRate = 1;
        menuIndex = 0;
        menuItemCount = 8;
        menuWidth = 0;
        menuBackground = true;
        showArrow = false;
        gameOverTime = 0L;
        bannerWidth = 0;
        bannerY = 0;
        bannerHeight = 0;
        showLoading = false;
        drawingProgress = false;
        mapVisible = false;
        showWait = false;
        commandBarVertical = true;
        commandBarOffset = -tileHeight;
        shakeFrames = 0;
        shakeAmount = 3;
        blink = false;
        blinkTime = 0L;
        warningStep = 0;
        warningTime = 0L;
        turboDuration = 3000L;
        scaledClock = false;
        hoverUnit = -1;
        baseUnderAttack = false;
        attackRange = 3;
        pendingCommand = -1;
        objectNumber = 1;
        selectedBuilding = 0;
        selectedBuildingType = 0;
        placeType = 2;
        panelSelection = 0;
        nextCheckTime = 0L;
        returnToMenu = false;
        saveOnExit = true;
        tileDrawCount = 0;
        tileCount = 0;
        radarOn = false;
        atlasFirst = 57;
        atlasEnd = 73;
        spriteCount = 86;
        unitTypes = 5;
        unitImageRows = 2 * unitTypes;
        framesPerUnit = 14;
        progressCellWidth = 5;
        progress = 0;
        progressTotal = 100;
        lastProgressX = -1;
        statusIconWidth = 0;
        viewCols = visibleCols;
        viewRows = visibleRows;
        baseViewRows = viewRows;
        panelX = screenWidth;
        panelItem = 0;
        buildCost = 0;
        cursorOffsetX = 0;
        cursorOffsetY = 0;
        scrollArrow = -1;
        clipBottom = screenHeight;
        nextUnitIndex = 0;
        selection = -1;
        dragX = -1;
        dragY = -1;
        blinkFrame = 0;
        pendingSound = -1;
        playerLost = false;
        buildingCursor = 0;
        buildingSpriteBase = 145;
        buildLimitReached = false;
        noiseCounter = 0;
        oreLevels = 4;
        objectWidth = 6;
        objectHeight = 6;
        solidTerrain = 81;
        objectCount = 100;
        headerOffset = 9;
        permissionCount = 12;
        randomMap = false;
        statusRows = 0;
        statusHeight = 0;
        statusHalfHeight = 0;
        backKey = KEY_POUND;
        moveKeyPending = false;
        actionKeyPending = false;
        currentKey = 0;
        keyJustPressed = false;
        keyHandled = true;
        keyReleasePending = false;
        costUnit = 70;
        maxEffects = 22;
        messageTime = 0L;
        // The tip box spans two thirds of the screen and is centred; on a screen 176 px wide it is
        // 117 px wide and starts at x 29.
        textBoxWidth = screenWidth * 2 / 3;
        textBoxHeight = screenHeight * 2 / 3;
        textBoxX = screenWidth - textBoxWidth >> 1;
        textBoxY = screenHeight - textBoxHeight >> 1;
        messageLine = 0;
        halfWidth = screenWidth / 2;
        threeQuarterWidth = screenWidth * 3 / 4;
        loading = true;
        // MenuScreen.init runs before the size is read again, and the fresh width and height are
        // copied into MenuScreen.
        MenuScreen.init();
        screenWidth = getWidth();
        screenHeight = getHeight();
        MenuScreen.screenWidth = screenWidth;
        MenuScreen.screenHeight = screenHeight;
        thread = new Thread(this);
    }

    private final void tick() {
        if (exiting) {
            repaint();
            serviceRepaints();
            return;
        }
        // Frame start, used below to pad the frame to 70 ms.
        long frameStart = System.currentTimeMillis();
        updateGame();
        updatePanels();
        // Shake applies only to this repaint. random.nextInt() % shakeAmount gives -(shakeAmount -
        // 1) to shakeAmount - 1; it is added to the saved offsets and undone after
        // serviceRepaints, so the jitter never accumulates.
        int shakeX = this.shakeX;
        int shakeY = this.shakeY;
        if (shakeFrames > 0) {
            this.shakeX += random.nextInt() % shakeAmount;
            this.shakeY += random.nextInt() % shakeAmount;
            shakeFrames--;
        }
        // Per-frame draw counters, incremented by drawMap and drawTile during the repaint.
        tileDrawCount = 0;
        tileCount = 0;
        repaint();
        serviceRepaints();
        this.shakeX = shakeX;
        this.shakeY = shakeY;
        updateBlink();
        updateWarning();
        updateEffects();
        checkTips(updateClock());
        // A frame that took 25 ms sleeps 45 ms; a frame of 70 ms or more does not sleep.
        long frameTime = System.currentTimeMillis() - frameStart;
        long frameLength = 70L;
        if (frameTime < frameLength) {
            try {
                Thread.sleep(frameLength - frameTime);
            } catch (Exception e) {}
        }
        // statusText is rebuilt from scratch every frame, and drawGame shows it on the next
        // repaint. An exception here just leaves it unset.
        try {
            statusText = null;
            // Warnings and hover names apply only when no build panel is shown. With the panel
            // shown, only the not-enough-money warning is possible.
            if (!buildPanelOpen && !buildPanelClosing && selection != 122) {
                if (warningBlink) {
                    // warningStep picks one warning per 533 ms step, so the three conditions take
                    // turns in the blinking status line.
                    switch (warningStep) {
                        case 0:
                            // In turn, the three cases are: no player building of type 1, the
                            // player lacking power, and a player building attacked within the last
                            // attack cycle.
                            if (!hasBuilding(1, 1)) {
                                statusText = texts[4][0];
                            }
                            break;
                        case 1:
                            if (!hasPower(1)) {
                                statusText = texts[4][1];
                            }
                            break;
                        case 2:
                            if (baseUnderAttack) {
                                statusText = texts[4][2];
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Cursor cell code. Values 1..maxUnits are units, named from texts[6] by unit
                // type; 32 and up are buildings, named from texts[5] by building type.
                short occupant = occupancy[cursorX][cursorY];
                if (buildPanelOpen || buildPanelClosing) {
                    occupant = 0;
                }
                if (statusText == null) {
                    if (occupant > 0 && occupant <= maxUnits) {
                        statusText = texts[6][units[0][occupant - 1]];
                    }
                    if (occupant >= 32 && occupant - 32 < maxBuildings) {
                        statusText = texts[5][buildings[0][occupant - 32]];
                    }
                }
            } else if (warningBlink && money[1] < buildCost) {
                // Shown while the highlighted panel item costs more than the player's money.
                statusText = texts[4][3];
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    final long updateClock() {
        long now = System.currentTimeMillis();
        // The clock counts only while playing with no menu and no game over. Otherwise clockStart
        // follows the current time, so the paused span is never added later.
        int counting = 1;
        if (inMenu || gameOver || !playing) {
            clockStart = now;
            counting = 0;
        }
        // time is the total playing ms: the earlier elapsed plus the span since clockStart.
        long time = now - clockStart + elapsed;
        if (counting != 0) {
            elapsed = time;
            clockStart = now;
        }
        long scaled;
        // gameTime never falls. If lowering speed would make the scaled value smaller, elapsed is
        // rescaled so scaling resumes from gameTime. Example: 10000 ms at speed 1 is 20000; after
        // switching to speed 0 the scaled value would be 10000, so elapsed becomes 20000 and the
        // next value continues from there.
        if ((scaled = (speed + 1) * time) < gameTime) {
            scaled = gameTime;
            elapsed = scaled / (speed + 1);
        } else {
            gameTime = scaled;
        }
        long clock = time;
        if (scaledClock) {
            clock = scaled;
        }
        // If the clock value went backwards, the second counter restarts from the current value
        // and nothing is counted this call.
        long sinceSecond;
        if ((sinceSecond = clock - lastSecond) < 0L) {
            lastSecond = clock;
        }
        // At most one second is counted per call. The excess over 1000 ms carries over unless it
        // is 2000 ms or more, in which case it is dropped. Example: 1070 ms since the last second
        // carries 70; 5000 ms carries nothing, so a long stall does not make the clock race.
        if (sinceSecond >= 1000L) {
            long rest;
            if ((rest = sinceSecond - 1000L) >= 2000L) {
                rest = 0L;
            }
            lastSecond = clock - rest;
            seconds++;
            if (seconds >= 60) {
                seconds = 0;
                minutes++;
            }
        }
        return scaled;
    }

    /**
     * Chooses a cursor sprite that shows which way the view scrolled since the previous call.
     * Later tests win, so downward (71) overrides all the others and rightward (66) overrides
     * upward (70) and leftward (63).
     */
    private final void updateScrollArrow() {
        scrollArrow = -1;
        if (viewX < prevViewX) {
            scrollArrow = 63;
        }
        if (viewY < prevViewY) {
            scrollArrow = 70;
        }
        if (viewX > prevViewX) {
            scrollArrow = 66;
        }
        if (viewY > prevViewY) {
            scrollArrow = 71;
        }
        prevViewX = viewX;
        prevViewY = viewY;
    }

    /**
     * Advances every live effect slot by one frame; called once per tick after the repaint.
     */
    private final void updateEffects() {
        if (effects == null) {
            return;
        }
        for (int effect = 0; effect < maxEffects; effect++) {
            if (effects[0][effect] > 0) {
                effects[7][effect]++;
                // Effects based on sprite 91 rise a quarter tile (5 px) per frame; the offset
                // resets with each new cycle.
                if (effects[0][effect] >= 91 && effects[0][effect] < 99) {
                    effects[4][effect] -= quarterTileHeight;
                }
                // After effects[8] frames on one image the image index advances; after effects[6]
                // images one cycle ends.
                if (effects[7][effect] >= effects[8][effect]) {
                    effects[7][effect] = 0;
                    effects[5][effect]++;
                    if (effects[5][effect] >= effects[6][effect]) {
                        effects[5][effect] = 0;
                        effects[3][effect] = 0;
                        effects[4][effect] = 0;
                        // A large explosion (sprite 99 and up) turns at the end of its cycle into
                        // a sprite-91 effect with 2 frames per image and 5 cycles, so the small
                        // rising effect follows at the same cell.
                        if (effects[0][effect] >= 99) {
                            effects[0][effect] = 91;
                            effects[8][effect] = 2;
                            effects[9][effect] = 5;
                        } else {
                            // Other effects count down their cycles. When none remain, the slot is
                            // freed and its negative occupancy marker is cleared, unless a unit or
                            // building has written the cell since. Example: addEffect(1) lives one
                            // cycle of 4 images x 2 frames, which is 8 frames.
                            effects[9][effect]--;
                            if (effects[9][effect] <= 0) {
                                effects[0][effect] = 0;
                                try {
                                    if (occupancy[effects[1][effect]][effects[2][effect]] < 0) {
                                        occupancy[effects[1][effect]][effects[2][effect]] = 0;
                                    }
                                } catch (Exception e) {}
                            }
                        }
                    }
                }
            }
        }
    }

    private final void updatePanels() {
        try {
            int step = 1;
            // Opening the radar restarts its cell scale at 1; closing sets radarClosing so that
            // the block below shrinks it.
            if (radarOn != radarWasOn) {
                radarWasOn = radarOn;
                if (!radarOn) {
                    radarClosing = true;
                } else {
                    radar.cellScale = 1;
                }
            }
            // The radar scale grows by 1 per frame up to fitScale, or shrinks by 1 while closing.
            // Dropping below 1 finishes the close and turns the radar off; the layout is refreshed
            // after every change.
            if ((radarOn || radarClosing) && (radar.cellScale < radar.fitScale || radarClosing)) {
                if (radarClosing) {
                    step = -1;
                }
                radar.cellScale += step;
                if (radar.cellScale > radar.fitScale) {
                    radar.cellScale = radar.fitScale;
                }
                if (radar.cellScale < 1) {
                    radar.cellScale = 1;
                    radarClosing = false;
                    radarOn = false;
                }
                radar.updateLayout();
            }
            // The command bar offset moves 7 px per frame between -tileHeight (hidden) and 0
            // (shown). Reaching -tileHeight while closing ends the close.
            int barStep = 7;
            if (commandBarOpen != commandBarWasOpen) {
                commandBarWasOpen = commandBarOpen;
                if (!commandBarOpen) {
                    commandBarClosing = true;
                }
            }
            if ((commandBarOpen || commandBarClosing) && (commandBarOffset < 0 || commandBarClosing)) {
                if (commandBarClosing) {
                    barStep = -7;
                }
                commandBarOffset += barStep;
                if (commandBarOffset > 0) {
                    commandBarOffset = 0;
                }
                if (commandBarOffset < -tileHeight) {
                    commandBarOffset = -tileHeight;
                    commandBarClosing = false;
                    commandBarOpen = false;
                }
            }
            // The build panel slides 7 px per frame from panelX = screenWidth to screenWidth minus
            // the cell width (24 px, or 34 px for building type 5). Reaching screenWidth while
            // closing ends it.
            int panelStep = -7;
            int panelWidth = panelCellSize(0);
            if (buildPanelOpen != buildPanelWasOpen) {
                buildPanelWasOpen = buildPanelOpen;
                if (!buildPanelOpen) {
                    buildPanelClosing = true;
                }
            }
            if ((buildPanelOpen || buildPanelClosing) && (panelX > screenWidth - panelWidth || buildPanelClosing)) {
                if (buildPanelClosing) {
                    panelStep = 7;
                }
                panelX += panelStep;
                if (panelX < screenWidth - panelWidth) {
                    panelX = screenWidth - panelWidth;
                }
                if (panelX >= screenWidth) {
                    panelX = screenWidth;
                    buildPanelClosing = false;
                    buildPanelOpen = false;
                }
            }
            // unit is -1 for an empty cell and 31 or more for buildings. Only a live player unit
            // that is not already the hovered one sets the radar flags.
            int unit;
            if ((unit = occupancy[cursorX][cursorY] - 1) >= 0 && unit < maxUnits && units[0][unit] > 0 && units[8][unit] == 1
                    && (!cursorOnUnit || unit != hoverUnit)) {
                if (cursorOnUnit) {
                    radar.flushRequested = true;
                }
                radar.rebuildPath = true;
                cursorOnUnit = true;
                hoverUnit = unit;
            }
            // Leaving a hovered unit, or standing on anything that is not a player unit, resets
            // hoverUnit and asks the radar for a single flush.
            if (unit != hoverUnit) {
                hoverUnit = unit;
                if (cursorOnUnit) {
                    radar.flushRequested = true;
                    cursorOnUnit = false;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads a byte as 0..255, so -1 becomes 255.
     */
    private static int unsigned(byte value) {
        int result = value;
        if (value < 0) {
            result = 256 + value;
        }
        return result;
    }

    /**
     * Returns the next value of a per-level deterministic sequence in 0..100. startLevel resets
     * noiseCounter, so a random map's ore and base positions come out the same every time a level
     * is played.
     */
    private byte nextNoise() {
        noiseCounter++;
        return noise(noiseCounter, 1);
    }

    /**
     * Draws the pause menu as a rounded black box centred in the view, one row per item, with the
     * current item highlighted.
     */
    private final void drawMenu(Graphics graphics) {
        // Each row gets an icon from sprite 69 only when the atlas is loaded and that sprite has a
        // width.
        int withIcon = atlasImage != null && spriteInfo[2][69] != 0 ? 1 : 0;
        int width = getWidth();
        int height = getHeight();
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY);
        graphics.setClip(0, 0, width, height);
        int itemCount = texts[2].length;
        // The box width is measured once, as the widest label plus the icon width; menuWidth stays
        // cached afterwards.
        if (menuWidth <= 0) {
            for (int item = 0; item < itemCount; item++) {
                int textWidth = MenuScreen.font.stringWidth(texts[2][item]);
                if (withIcon != 0) {
                    textWidth += spriteInfo[2][69];
                }
                if (textWidth > menuWidth) {
                    menuWidth = textWidth;
                }
            }
        }
        int lineHeight;
        // A row is the font height plus 1 plus lineSpacing(). If eight such rows do not fit in the
        // view height, the spacing is dropped.
        int boxHeight = (lineHeight = MenuScreen.font.getHeight() + 1 + lineSpacing()) * menuItemCount;
        int boxWidth = menuWidth;
        int left = (width - boxWidth) / 2;
        if (boxHeight >= viewHeight) {
            boxHeight = (lineHeight = MenuScreen.font.getHeight()) * menuItemCount;
        }
        int top = viewTop + (viewHeight - boxHeight) / 2;
        graphics.setFont(MenuScreen.systemFont);
        graphics.setClip(0, viewTop, width, viewHeight);
        int color = graphics.getColor();
        // The hatch darkens the frame underneath with black diagonals every 2 px. It runs only
        // while menuBackground is set, i.e. once, just after drawGame has drawn a fresh map.
        if (menuBackground && hatchBackground) {
            graphics.setColor(0);
            int size = width;
            if (width < height) {
                size = height;
            }
            for (int x = 0; x < width; x += 2) {
                graphics.drawLine(x, 0, x + size, size);
            }
            for (int y = 0; y < height; y += 2) {
                graphics.drawLine(0, y, size, y + size);
            }
        }
        // The frame extends 7 px beyond the items on every side.
        int frameX = left - 7;
        int frameY = top - 7;
        int arcWidth;
        int arcHeight = arcWidth = cornerRadius;
        graphics.setColor(0);
        graphics.fillRoundRect(frameX, frameY, boxWidth + 7 + 7, boxHeight + 7 + 7, arcWidth, arcHeight);
        graphics.setColor(250, 255, 180);
        graphics.drawRoundRect(frameX, frameY, boxWidth + 7 + 7, boxHeight + 7 + 7, arcWidth, arcHeight);
        showArrow = true;
        int iconX = left;
        if (withIcon != 0) {
            left += spriteInfo[2][69];
        }
        for (int item = 0; item < menuItemCount; item++) {
            int textIndex = item;
            String suffix = "";
            // Item 1 shows the last label of texts[2] while sound is off; item 2 shows the current
            // speed after its label.
            if (item == 1 && !GameData.soundOn) {
                textIndex = itemCount - 1;
            }
            graphics.setColor(0);
            if (item == 2) {
                suffix = new StringBuffer().append(" ").append(speed).toString();
            }
            String label = new StringBuffer().append(texts[2][textIndex]).append(suffix).toString();
            // The outline draws the label shifted one pixel in the four orthogonal directions, or
            // in all eight when orthogonalOutline is false, before the text itself is drawn in the
            // text colour.
            if (menuBackground && this.outlineText) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if ((dx != 0 || dy != 0) && (!orthogonalOutline || dx == 0 || dy == 0)) {
                            MenuScreen.font.draw(graphics, label, left + dx, top + dy, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            if (withIcon != 0) {
                drawSprite(graphics, 69, iconX, top);
            }
            if (item == menuIndex) {
                graphics.setColor(32896);
                graphics.fillRect(left - 2, top, boxWidth - (left - iconX) + 3, lineHeight);
            }
            graphics.setColor(MenuScreen.textColor);
            MenuScreen.font.draw(graphics, label, left, top, Graphics.TOP | Graphics.LEFT);
            top += lineHeight;
        }
        graphics.setColor(color);
        graphics.translate(translateX, translateY);
        // Cleared so that later frames, which skip the map while the menu is open, do not hatch
        // the same area again.
        menuBackground = false;
    }

    /**
     * Checks one occupancy cell per call and then advances the scan position row by row, so a 32 x
     * 32 map is swept once every 1024 calls.
     */
    private final void cleanOccupancy() {
        short occupant;
        if ((occupant = occupancy[scanX][scanY]) > 0 && occupant <= maxUnits) {
            int unit = occupant - 1;
            int unitX = units[1][unit];
            int unitY = units[2][unit];
            int dir = units[9][unit];
            // A unit marker is stale when the unit is more than one cell away, or one cell away
            // but no longer moving (heading below 8), or dead. A moving unit legitimately marks
            // both its own cell and the next one.
            if (1 < Math.abs(unitX - scanX) || 1 < Math.abs(unitY - scanY) || (unitX != scanX || unitY != scanY) && dir < 8) {
                occupancy[scanX][scanY] = 0;
            }
            if (units[0][unit] <= 0) {
                occupancy[scanX][scanY] = 0;
            }
        }
        // Negative markers, which addEffect writes for effect cells, are cleared whenever the
        // sweep reaches them.
        if (occupant < 0) {
            occupancy[scanX][scanY] = 0;
        }
        scanX++;
        if (scanX > maxX) {
            scanX = 0;
            scanY++;
            if (scanY > maxY) {
                scanY = 0;
            }
        }
    }

    /**
     * Starts an effect at a cell in the first free slot; kind selects the sprite and cycle count.
     * Kinds 0..7 use sprite 91 with kind cycles, 8..15 use sprite 99 with kind - 8 cycles, and 16
     * and up use sprite 103 with kind - 16 cycles. Example: killUnit's kind 8 gives sprite 99 with
     * 0 cycles, which updateEffects turns into sprite 91 after its first cycle.
     */
    private final void addEffect(int kind, int x, int y) {
        if (effects == null) {
            effects = new int[10][maxEffects];
        }
        byte slot;
        // With all slots busy no effect is added.
        for (slot = 0; slot < maxEffects && effects[0][slot] > 0; slot++) {}
        if (slot >= maxEffects) {
            return;
        }
        // The slot is cleared across all ten rows before it is reused.
        for (int row = 0; row < effects.length; row++) {
            effects[row][slot] = 0;
        }
        int sprite = 91;
        int repeats = kind;
        if (kind >= 8) {
            sprite = 99;
            repeats = kind - 8;
        }
        if (kind >= 16) {
            sprite = 103;
            repeats = kind - 16;
        }
        effects[0][slot] = sprite;
        effects[1][slot] = x;
        effects[2][slot] = y;
        effects[6][slot] = 4;
        effects[8][slot] = 2;
        // Sprites 99 and up hold each image for 3 frames instead of 2.
        if (sprite >= 99) {
            effects[8][slot] = 3;
        }
        effects[9][slot] = repeats;
        try {
            // The slot is stored as a negative marker, -(32 + slot), so the renderer can tell an
            // effect cell from units (positive up to maxUnits), buildings (32 and up) and solid
            // terrain.
            occupancy[x][y] = (short) -(32 + slot);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads 660 bytes, six per sprite for 110 sprites, only once; the arrays have room for 112
     * entries.
     */
    private final void loadSpriteInfo() {
        if (spriteInfo != null && spriteCenter != null) {
            return;
        }
        byte[] data = GameData.resources.read("cc", 660);
        spriteInfo = new short[6][112];
        spriteCenter = new byte[2][112];
        int pos = 0;
        for (int sprite = 0; sprite < 110; sprite++) {
            for (int field = 0; field < 6; field++) {
                spriteInfo[field][sprite] = data[pos];
                pos++;
            }
            // Source x and y are turned back into 0..255 because createSprites uses values of 128
            // and more to pick a sheet. Width, height and offsets stay signed.
            if (spriteInfo[0][sprite] < 0) {
                spriteInfo[0][sprite] += 256;
            }
            if (spriteInfo[1][sprite] < 0) {
                spriteInfo[1][sprite] += 256;
            }
            spriteCenter[0][sprite] = (byte) (spriteInfo[2][sprite] / 2);
            spriteCenter[1][sprite] = (byte) (spriteInfo[3][sprite] / 2);
        }
    }

    /**
     * Reads six bytes per frame for (unitImageRows + 1) * framesPerUnit = 11 * 14 = 154 frames,
     * i.e. 924 bytes, only once.
     */
    private final void loadUnitFrames() {
        if (unitFrames != null) {
            return;
        }
        int frameCount = (unitImageRows + 1) * framesPerUnit;
        unitFrames = new byte[6][frameCount];
        byte[] data = GameData.resources.read("cu", frameCount * 6);
        int pos = 0;
        for (int frame = 0; frame < frameCount; frame++) {
            for (int field = 0; field < 6; field++) {
                unitFrames[field][frame] = data[pos];
                pos++;
            }
        }
    }

    /**
     * Sets permissions, starting money, AI warmup and starting units, first from defaults and then
     * from levelData, which must already hold the current level's record. An exception stops the
     * parsing and keeps whatever was set so far.
     */
    private final void loadLevelRules() {
        try {
            buildingAllowed = new int[5][2];
            unitAllowed = new int[unitTypes][2];
            difficulty = GameData.level;
            // levelData[20], when positive, overrides the difficulty taken from the level number.
            if (levelData[20] > 0) {
                difficulty = levelData[20];
            }
            // Column 0 is the player (side 1) and column 1 the enemy (side 2). The player gets 10
            // for every type. The enemy gets 1 + (level - 1) / 2 for buildings and 10 + level for
            // units, e.g. 3 and 15 on level 5.
            int buildingLimit = 1 + (GameData.level - 1 >> 1);
            for (int type = 0; type < buildingAllowed.length; type++) {
                buildingAllowed[type][0] = 10;
                buildingAllowed[type][1] = buildingLimit;
            }
            int unitLimit = 10 + GameData.level;
            for (int type = 0; type < unitAllowed.length; type++) {
                unitAllowed[type][0] = 10;
                unitAllowed[type][1] = unitLimit;
            }
            // money[1] is the player's and money[2] the enemy's: on level 3 with difficulty 3 they
            // are 7655 and 7000.
            money = new int[]{1, 7700 - GameData.level * 15, 5000 + (difficulty - 1) * 1000};
            // The default warmup is 70000 ms per difficulty step below levelCount, so difficulty 3
            // gives 490000.
            UnitAi.warmupMs = 70000 * (levelCount - difficulty);
            // Three 24-bit big-endian values start at headerOffset. A nonzero value overrides
            // player money, enemy money and warmup, in that order. Bytes 00 1F 40 give 8000.
            int pos = this.headerOffset;
            for (int entry = 0; entry < 3; entry++) {
                int high = unsigned(levelData[pos]);
                pos++;
                int middle = (high << 8) + unsigned(levelData[pos]);
                pos++;
                int value = (middle << 8) + unsigned(levelData[pos]);
                pos++;
                if (entry < 2 && value > 0) {
                    money[entry + 1] = value;
                }
                if (entry == 2 && value > 0) {
                    UnitAi.warmupMs = value;
                }
            }
            startUnitTypes = new int[]{1, 1};
            // Defaults are 5 type-1 units for the player and 2 + level / 2 for the enemy. The two
            // (count, side, type) triples at 21 and 24 may each replace one side's setting when
            // type and side are positive.
            startUnitCounts = new int[]{5, 2 + (GameData.level >> 1)};
            int index = 21;
            byte count = levelData[21];
            byte side = levelData[22];
            byte type;
            if ((type = levelData[23]) > 0 && side > 0) {
                startUnitTypes[side - 1] = type;
                startUnitCounts[side - 1] = count;
            }
            index += 3;
            byte secondCount = levelData[24];
            byte secondSide = levelData[25];
            byte secondType;
            if ((secondType = levelData[26]) > 0 && secondSide > 0) {
                startUnitTypes[secondSide - 1] = secondType;
                startUnitCounts[secondSide - 1] = secondCount;
            }
            index += 3;
            // The remaining triples, up to headerOffset + 36, are (limit, owner, kind). A kind
            // below 32 sets a unit permission; 32 and up sets a building permission for type kind
            // - 32.
            for (; index < this.headerOffset + permissionCount * 3; index += 3) {
                byte limit = levelData[index];
                byte owner = levelData[index + 1];
                int kind;
                if ((kind = levelData[index + 2]) > 0 && owner > 0) {
                    if (kind < 32) {
                        unitAllowed[kind - 1][owner - 1] = limit;
                    } else {
                        kind -= 32;
                        buildingAllowed[kind - 1][owner - 1] = limit;
                    }
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Sizes the loading bar for the work still to do: one step per sprite (86) when the sprites
     * must be built, plus one per unit frame (140). When everything is cached, the wait screen is
     * shown instead.
     */
    private final void initProgress() {
        lastProgressX = -1;
        progress = 0;
        progressTotal = 0;
        if (sprites == null) {
            progressTotal += spriteCount;
            showLoading = true;
        }
        if (unitImages == null) {
            progressTotal += unitImageRows * framesPerUnit;
            showLoading = true;
        }
        if (!showLoading) {
            showWaitScreen();
        }
        progressCellWidth = screenWidth / 25;
        if (progressCellWidth < 5) {
            progressCellWidth = 5;
        }
        try {
            if (progressImage == null) {
                progressImage = Image.createImage("/ild.png");
            }
            // The bar cell width follows the progress image: 1.5 times its width minus 1, so a 6
            // px image gives 8. Without the image, screenWidth / 25 (at least 5) stays.
            progressCellWidth = progressImage.getWidth() + (progressImage.getWidth() >> 1) - 1;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Builds the sprite images only if none exist. restart keeps them unless keepImages is false,
     * while openMenu always drops them, so the next startLevel builds them again.
     */
    private final void loadSprites() {
        loadSpriteInfo();
        if (sprites != null) {
            return;
        }
        atlasImage = null;
        effectImages = null;
        sprites = new Image[spriteCount];
        effectImages = new Image[2];
        createSprites(spriteCount, atlasFirst, atlasEnd, 81);
    }

    /**
     * Cuts every sprite out of its sheet in three passes, one sheet image per pass, and steps the
     * progress bar every third sprite: 3 passes x 86 sprites gives exactly the 86 steps that
     * initProgress counted.
     */
    private final void createSprites(int count, int atlasFirst, int atlasEnd, int tiledFirst) {
        int sheet = 0;
        int sinceProgress = 0;
        for (int pass = 0; pass < 3; pass++) {
            Image image = null;
            try {
                image = Image.createImage(new StringBuffer().append("/l").append(pass).append(".png").toString());
            } catch (Exception e) {}
            for (int sprite = 0; sprite < count; sprite++) {
                try {
                    int srcX = spriteInfo[0][sprite];
                    int srcY = spriteInfo[1][sprite];
                    short width = spriteInfo[2][sprite];
                    short height = spriteInfo[3][sprite];
                    sheet = 0;
                    // Source coordinates of 128 or more select the sheet: x adds 1 and y adds 2.
                    // Example: source (140, 20) means sheet 1 at (12, 20).
                    if (srcX >= 128) {
                        sheet++;
                        srcX -= 128;
                    }
                    if (srcY >= 128) {
                        sheet += 2;
                        srcY -= 128;
                    }
                    // In pass 0 the source image changes as the loop reaches these indices: no
                    // image from atlasFirst, /wp1.png from atlasEnd, /wp2.png from tiledFirst.
                    // Later sheet-0 sprites are therefore cut from those images.
                    if (sprite == atlasFirst && pass == 0) {
                        image = null;
                    }
                    if (sprite == atlasEnd && pass == 0) {
                        image = null;
                        try {
                            image = Image.createImage("/wp1.png");
                        } catch (Exception e) {}
                    }
                    if (sprite == tiledFirst && pass == 0) {
                        image = null;
                        try {
                            image = Image.createImage("/wp2.png");
                        } catch (Exception e) {}
                    }
                    if (sheet == pass) {
                        if (width > 0 && height > 0 && image != null) {
                            // Atlas sprites get no image of their own; drawSprite cuts them from
                            // atlasImage each time.
                            if (sprite >= atlasFirst && sprite < atlasEnd) {
                                sprites[sprite] = null;
                            } else {
                                sprites[sprite] = Image.createImage(width, height);
                                Graphics graphics = sprites[sprite].getGraphics();
                                // Sprites from tiledFirst on get sprite 0 tiled behind them,
                                // centred on a whole number of tiles, so sprite 0 has to be built
                                // earlier in the same pass. Example: a width of 45 covers 3 tiles
                                // (60 px), so tiling starts at x -8.
                                if (sprite >= tiledFirst) {
                                    // fill the background with the base ground tile
                                    int cols = 1;
                                    int rows = 1;
                                    try {
                                        cols = 1 + (spriteInfo[2][sprite] - 1) / tileWidth;
                                        rows = 1 + (spriteInfo[3][sprite] - 1) / tileHeight;
                                    } catch (Exception e) {}
                                    int tiledWidth = cols * tileWidth;
                                    int tiledHeight = rows * tileHeight;
                                    int startX = spriteInfo[2][sprite] - tiledWidth >> 1;
                                    for (int y = spriteInfo[3][sprite] - tiledHeight >> 1; y < spriteInfo[3][sprite]; y += spriteInfo[3][0]) {
                                        for (int x = startX; x < spriteInfo[2][sprite]; x += spriteInfo[2][0]) {
                                            graphics.drawImage(sprites[0], x, y, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                }
                                // Drawing the whole sheet shifted by the source position leaves
                                // just the wanted region inside the new image.
                                graphics.drawImage(image, -srcX, -srcY, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            sprites[sprite] = null;
                        }
                        // spriteEnabled, when set, can drop individual sprites after they are
                        // built.
                        if (spriteEnabled != null && !spriteEnabled[sprite]) {
                            sprites[sprite] = null;
                        }
                    }
                } catch (Exception e) {
                    sprites[sprite] = null;
                    System.out.println(new StringBuffer().append("Err obg=").append(sprite).append(" a=").append(pass)
                            .append(" an=").append(sheet).append(" ").append(e).toString());
                }
                if (++sinceProgress >= 3) {
                    stepProgress();
                    sinceProgress = 0;
                }
            }
        }
    }

    /**
     * Loads and wraps the tip text only once. On failure tips stays null, and showTip's lookup
     * then fails and drops the message.
     */
    private final void loadTips() {
        try {
            if (tips == null) {
                tips = GameData.wrapText(GameData.resources.readText("tlk"), MenuScreen.font, screenWidth, false);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Builds one image per frame from /u0.png to /u9.png, one sheet per unit type and side,
     * stepping the progress bar once per frame (140 steps in all).
     */
    private final void loadUnitImages() {
        loadUnitFrames();
        if (unitImages != null) {
            return;
        }
        unitImages = new Image[unitImageRows * framesPerUnit];
        for (int row = 0; row < unitImageRows; row++) {
            Image image = null;
            try {
                image = Image.createImage(new StringBuffer().append("/u").append(row).append(".png").toString());
            } catch (Exception e) {}
            for (int frame = 0; frame < framesPerUnit; frame++) {
                int index = row * framesPerUnit + frame;
                try {
                    int srcX = unsigned(unitFrames[0][index]);
                    int srcY = unsigned(unitFrames[1][index]);
                    byte width = unitFrames[2][index];
                    byte height = unitFrames[3][index];
                    if (width > 0 && height > 0) {
                        unitImages[index] = Image.createImage(image, srcX, srcY, width, height, Sprite.TRANS_NONE);
                        // Frames 0..2 belong to heading 0, and their mirrored copies land in the
                        // heading-1 slots. A frame 3..5 in the data with a positive size replaces
                        // its copy when the loop reaches it.
                        if (frame < 3) {
                            // frames 3..5 are mirrored copies of frames 0..2
                            unitImages[index + 3] = Image.createImage(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR);
                            // The mirrored x offset is negated, with 1 added first for an odd
                            // width so the image stays aligned: width 15 with offset 2 becomes -3.
                            // The y offset is copied unchanged.
                            int offsetX = unitFrames[4][index];
                            if (unitFrames[2][index] != unitFrames[2][index] / 2 * 2) {
                                offsetX++;
                            }
                            unitFrames[4][index + 3] = (byte) -offsetX;
                            unitFrames[5][index + 3] = unitFrames[5][index];
                        }
                    }
                } catch (Exception e) {
                    unitImages[index] = null;
                    System.out.println(new StringBuffer().append("Err units=").append(index).append(" na=").append(frame)
                            .append(" nu=").append(row).append("  ").append(e).toString());
                }
                stepProgress();
            }
        }
    }

    /**
     * Loads the effect sheet and a mirrored copy of it, used by drawEffectSprite for normal and
     * flipped halves, and loads the atlas image once. A failed load leaves its entry null.
     */
    private final void loadAtlas() {
        try {
            Image image = Image.createImage("/wp3.png");
            effectImages[0] = image;
            effectImages[1] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
        } catch (Exception e) {}
        if (atlasImage == null) {
            try {
                atlasImage = Image.createImage("/wp0.png");
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Handles the fire key according to selection. It starts a selection, issues a move order,
     * finishes a drag box or switches from the build panel to placement; in placement mode it
     * tries to build at the cursor.
     */
    private final void select() {
        int occupant = occupantAt(cursorX, cursorY);
        if (selection < 0) {
            // A live player unit becomes the single selection and is marked in units[15].
            if (occupant > 0 && occupant <= maxUnits) {
                int unit = occupant - 1;
                if (units[0][unit] > 0 && units[8][unit] == 1) {
                    selection = unit;
                    units[15][unit] = 1;
                }
            } else {
                int startDrag = 1;
                // A player building that is not producing and whose type has build menu items
                // opens its panel (selection 122); any other building cell does nothing. Empty
                // cells and non-player units start a drag box (selection 77).
                if (occupant >= 32 && occupant < 64) {
                    int building = occupant - 32;
                    if (buildings[0][building] > 0 && buildings[5][building] == 1 && buildings[12][building] <= 0
                            && buildMenus[0][buildings[0][building]] > 0) {
                        panelSelection = 0;
                        selection = 122;
                        selectedBuilding = building;
                        selectedBuildingType = buildings[0][building];
                    }
                    startDrag = 0;
                }
                if (startDrag != 0) {
                    this.dragX = cursorX;
                    this.dragY = cursorY;
                    selection = 77;
                }
            }
            return;
        }
        // For a single unit, the cursor becomes its goal and path state -10 asks for a new route.
        // UnitAi.pendingUnit names the unit, and setTarget makes it follow any live unit under the
        // cursor.
        if (selection < maxUnits) {
            units[13][selection] = cursorX;
            units[14][selection] = cursorY;
            units[12][selection] = -10;
            UnitAi.pendingUnit = selection;
            units[15][selection] = 0;
            setTarget(selection, occupant);
            selection = -1;
            return;
        }
        // For a drag box, every live player unit inside the rectangle between the drag start and
        // the cursor is marked. A non-empty group moves to state 120, an empty one back to -1.
        if (selection < 100) {
            int left = this.dragX;
            int top = this.dragY;
            if (cursorX < left) {
                left = cursorX;
            }
            if (cursorY < top) {
                top = cursorY;
            }
            int spanX = Math.abs(cursorX - this.dragX);
            int spanY = Math.abs(cursorY - this.dragY);
            int right = left + spanX;
            int bottom = top + spanY;
            int found = 0;
            for (int unit = 0; unit < maxUnits; unit++) {
                if (units[0][unit] > 0 && units[8][unit] == 1 && units[1][unit] >= left && units[1][unit] <= right && units[2][unit] >= top
                        && units[2][unit] <= bottom) {
                    units[15][unit] = 1;
                    found = 1;
                }
            }
            selection = -1;
            if (found != 0) {
                selection = 120;
            }
            this.dragX = -1;
            this.dragY = -1;
            return;
        }
        // For a group, each marked unit gets the same goal and follow target and is then unmarked.
        if (selection < 121) {
            for (int unit = 0; unit < maxUnits; unit++) {
                if (units[0][unit] > 0 && units[8][unit] == 1 && units[15][unit] > 0) {
                    units[13][unit] = cursorX;
                    units[14][unit] = cursorY;
                    units[12][unit] = -10;
                    units[15][unit] = 0;
                    setTarget(unit, occupant);
                }
            }
            UnitAi.pendingUnit = 0;
            selection = -1;
            this.dragX = -1;
            this.dragY = -1;
            return;
        }
        // From the build panel (122) placement starts: selection becomes 123 and the panel begins
        // to close.
        if (selection < 123) {
            selection = 123;
            buildPanelClosing = true;
            lastCursorX = cursorX - 1;
            return;
        }
        // In placement, the building is created only when placeBuilding succeeds, which ends
        // placement. Otherwise the mode stays on and the view keeps the footprint visible.
        if (placeBuilding(-1, placeType, 1, cursorX, cursorY, false)) {
            selection = -1;
            this.dragX = -1;
            this.dragY = -1;
        }
        followCursor();
        scrollSmooth();
    }

    /**
     * Moves the cursor to the next live player unit after nextUnitIndex, wrapping once; when there
     * is no such unit the cursor stays where it is.
     */
    private final void nextUnit() {
        nextUnitIndex++;
        if (nextUnitIndex >= maxUnits) {
            nextUnitIndex = 0;
        }
        while (nextUnitIndex < maxUnits && (units[0][nextUnitIndex] <= 0 || units[8][nextUnitIndex] != 1)) {
            nextUnitIndex++;
        }
        if (nextUnitIndex >= maxUnits) {
            nextUnitIndex = 0;
            while (nextUnitIndex < maxUnits && (units[0][nextUnitIndex] <= 0 || units[8][nextUnitIndex] != 1)) {
                nextUnitIndex++;
            }
        }
        if (units[0][nextUnitIndex] > 0 && units[8][nextUnitIndex] == 1) {
            cursorX = units[1][nextUnitIndex];
            cursorY = units[2][nextUnitIndex];
            return;
        }
    }

    /**
     * Animates large jumps. When the cursor or view moved two or more cells since the last call,
     * it rewinds to the last position and replays the move one cell per step, each step with
     * followCursor and a full tick, so units keep moving and the screen repaints during the
     * scroll. Example: (3,3) to (7,5) steps through (4,4), (5,5), (6,5) and (7,5). Only the cursor
     * is replayed, so a caller that moves the view alone must update lastViewX and lastViewY
     * first, as radar mode in handleKey does; otherwise the view returns to its old place.
     */
    private final void scrollSmooth() {
        if (this.cursorX != lastCursorX || this.cursorY != lastCursorY || viewX != lastViewX || viewY != lastViewY) {
            int stepX = Math.abs(this.cursorX - lastCursorX);
            int stepY = Math.abs(this.cursorY - lastCursorY);
            int viewStepX = Math.abs(viewX - lastViewX);
            int viewStepY = Math.abs(viewY - lastViewY);
            if (stepX >= 2 || stepY >= 2 || viewStepX >= 2 || viewStepY >= 2) {
                int targetX = this.cursorX;
                int targetY = this.cursorY;
                this.cursorX = lastCursorX;
                this.cursorY = lastCursorY;
                viewX = lastViewX;
                viewY = lastViewY;
                while (this.cursorX != targetX || this.cursorY != targetY) {
                    if (this.cursorX < targetX) {
                        this.cursorX++;
                    }
                    if (this.cursorX > targetX) {
                        this.cursorX--;
                    }
                    if (this.cursorY < targetY) {
                        this.cursorY++;
                    }
                    if (this.cursorY > targetY) {
                        this.cursorY--;
                    }
                    followCursor();
                    tick();
                }
            }
            lastCursorX = this.cursorX;
            lastCursorY = this.cursorY;
            lastViewX = viewX;
            lastViewY = viewY;
        }
    }

    /**
     * Draws the cursor for the current mode, or the build panel while it is shown or closing.
     */
    private final void drawCursor(Graphics graphics) {
        if (selection != 122 && !buildPanelClosing) {
            int color = graphics.getColor();
            // In drag mode, a yellow rectangle spans from the drag start cell to the cursor cell,
            // with a black copy 1 px lower and to the right as its shadow.
            if (selection > maxUnits && selection < 100) {
                if (dragX >= 0 && dragY >= 0) {
                    int startX = (dragX - viewX) * tileWidth + shakeX;
                    int startY = (dragY - viewY) * tileHeight + shakeY;
                    int endX = (cursorX - viewX) * tileWidth + shakeX + cursorOffsetX;
                    int endY = (cursorY - viewY) * tileHeight + shakeY + cursorOffsetY;
                    int left = startX;
                    int top = startY;
                    if (endX < left) {
                        left = endX;
                    }
                    if (endY < top) {
                        top = endY;
                    }
                    graphics.setColor(0);
                    graphics.drawRect(left + 1, top + 1, Math.abs(endX - startX) + tileWidth, Math.abs(endY - startY) + tileHeight);
                    graphics.setColor(255, 255, 50);
                    graphics.drawRect(left, top, Math.abs(endX - startX) + tileWidth, Math.abs(endY - startY) + tileHeight);
                    showArrow = true;
                }
            } else {
                int selected = selection >= 0 ? 1 : 0;
                int x = (cursorX - viewX) * tileWidth + cursorOffsetX;
                int y = (cursorY - viewY) * tileHeight + cursorOffsetY;
                // In placement, the footprint outline is green when placeValid and red otherwise,
                // with a prompt that changes when the building limit is reached.
                if (selection >= 123) {
                    graphics.setColor(0);
                    for (int inset = 0; inset < 2; inset++) {
                        if (inset == 1) {
                            if (placeValid) {
                                graphics.setColor(0, 255, 0);
                            } else {
                                graphics.setColor(255, 0, 0);
                            }
                        }
                        graphics.drawRect(x + inset, y + inset, placeWidth * tileWidth - inset - inset, placeHeight * tileHeight - inset - inset);
                        statusText = null;
                        if (statusText == null) {
                            if (buildLimitReached) {
                                drawStatus(graphics, texts[4][8]);
                            } else {
                                drawStatus(graphics, texts[4][6]);
                            }
                        }
                    }
                    showArrow = true;
                    return;
                }
                // A building under the cursor gets its health and production bars drawn on top.
                try {
                    int building;
                    if ((building = occupancy[cursorX][cursorY] - 32) >= 0 && building <= 32 && buildings[0][building] > 0) {
                        drawBuilding(graphics, building, cursorX, cursorY, true);
                    }
                } catch (Exception e) {}
                if (radarOn) {
                    return;
                }
                // A pending command shows its icon (sprite 57 + command) in place of the cursor.
                if (pendingCommand > 0) {
                    drawSprite(graphics, 57 + pendingCommand, x, y, Graphics.TOP | Graphics.LEFT);
                    showArrow = true;
                    return;
                }
                // The cursor is sprite 64, or 65 while something is selected. A scroll direction
                // sprite replaces it when that sprite's source y lies inside the atlas image.
                int sprite = 64;
                if (selected != 0) {
                    sprite++;
                }
                try {
                    if (scrollArrow >= 0 && spriteInfo[1][scrollArrow] < atlasImage.getHeight()) {
                        sprite = scrollArrow;
                    }
                } catch (Exception e) {}
                drawSprite(graphics, sprite, x + shakeX, y + shakeY);
            }
            graphics.setColor(color);
            return;
        }
        drawBuildPanel(graphics);
    }

    private final void clipView(Graphics graphics) {
        graphics.setClip(0, viewTop, screenWidth, viewHeight);
    }

    /**
     * Draws the end screen. Two coloured bars grow in from opposite sides and then thicken; when
     * complete, the radar opens and the result image may appear. A completed campaign adds moving
     * stars over the map.
     */
    private final void drawGameOver(Graphics graphics) {
        int height;
        int areaHeight = height = getHeight();
        graphics.setClip(0, viewTop, screenWidth, areaHeight);
        graphics.setColor(0);
        int lineHeight = MenuScreen.font.getHeight() + 5;
        try {
            // resultImage doubles as the first-call flag, so a missing file is replaced by a 1 x 1
            // image to keep this setup from running again.
            if (resultImage == null) {
                try {
                    String name = "ils";
                    if (won) {
                        name = "iwn";
                    }
                    resultImage = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
                } catch (Exception e) {
                    resultImage = Image.createImage(1, 1);
                }
                bannerY = (height >> 1) - (lineHeight >> 1);
                bannerWidth = 0;
                bannerHeight = 0;
                if (!gameCompleted) {
                    graphics.fillRect(0, 0, screenWidth, height);
                }
                if (!gameCompleted) {
                    mapVisible = false;
                }
                // the unit table is reused for the falling stars of the final screen
                for (int star = 1; star < units[0].length; star++) {
                    units[0][star] = 0;
                    units[1][star] = Math.abs(random.nextInt() % screenWidth);
                    units[2][star] = Math.abs(random.nextInt() % areaHeight);
                    // Star speed per frame: x from (nextInt % 10) >> 1, which is -5..4 px, and y
                    // 2..11 px.
                    units[13][star] = random.nextInt() % halfTileWidth >> 1;
                    units[14][star] = 2 + Math.abs(random.nextInt() % halfTileHeight);
                }
            }
            int barY = bannerY;
            // With a real result image the bars sit just above it. The image itself is drawn only
            // once gameOverReady is set by run, 1777 ms after the banner finished.
            if (resultImage != null && resultImage.getWidth() > 1) {
                barY = (height >> 1) - (resultImage.getHeight() >> 1) - lineHeight - 1;
                bannerY = barY;
                if (gameOverReady) {
                    graphics.drawImage(resultImage, this.halfWidth, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            graphics.setColor(178, 1, 1);
            if (won) {
                graphics.setColor(1, 89, 198);
            }
            // The top bar grows from the left and the bottom one from the right, 16 px per frame
            // each. At full width they thicken 1 px per frame up to the line height.
            graphics.fillRect(0, barY, bannerWidth, bannerHeight + 1);
            graphics.fillRect(screenWidth - bannerWidth, barY + lineHeight - bannerHeight, bannerWidth, bannerHeight + 1);
            bannerWidth += 16;
            if (bannerWidth > screenWidth) {
                bannerWidth = screenWidth;
                bannerHeight++;
                if (bannerHeight > lineHeight) {
                    bannerHeight = lineHeight;
                    // When the banner is complete, the time is noted once and the radar is opened
                    // with fitViewport.
                    if (!gameOverShown) {
                        gameOverTime = System.currentTimeMillis();
                        radarOn = true;
                        radar.fitViewport();
                    }
                    gameOverShown = true;
                    mapVisible = true;
                }
            }
            if (gameCompleted) {
                // Stars wrap around the screen edges; only indices 1..19 are drawn.
                for (int star = 1; star < 20; star++) {
                    if (units[13][star] != 0 || units[14][star] != 0) {
                        drawSprite(graphics, 59, units[1][star], units[2][star] + viewTop, Graphics.HCENTER | Graphics.VCENTER);
                        units[1][star] += units[13][star];
                        units[2][star] += units[14][star];
                        if (units[2][star] < 0) {
                            units[2][star] += areaHeight;
                        }
                        if (units[2][star] > areaHeight) {
                            units[2][star] -= areaHeight;
                        }
                        if (units[1][star] < 0) {
                            units[1][star] += screenWidth;
                        }
                        if (units[1][star] > screenWidth) {
                            units[1][star] -= screenWidth;
                        }
                    }
                }
            }
            // texts[3] index: 0 lost, 1 won, 2 won the last level.
            int textIndex = 0;
            if (won) {
                textIndex = 1;
                if (gameCompleted) {
                    textIndex++;
                }
            }
            String text = texts[3][textIndex];
            int textX = halfWidth - (4 + MenuScreen.font.stringWidth(text) >> 1);
            graphics.setColor(0);
            graphics.setFont(MenuScreen.systemFont);
            MenuScreen.font.draw(graphics, text, textX + 2, bannerY + 3, Graphics.TOP | Graphics.LEFT);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Ends both loops of run, which then saves and exits the MIDlet; the menu screen is stopped as
     * well.
     */
    final void quit() {
        if (menu != null) {
            menu.running = false;
        }
        running = false;
        alive = false;
    }

    /**
     * Applies one hit from attacker to target and queues a shot graphic aimed at the target's
     * pixel centre.
     */
    private final void hitUnit(int attacker, int target) {
        addShot(attacker, (units[1][target] - viewX) * tileWidth + units[3][target] + halfTileWidth,
                (units[2][target] - viewY) * tileHeight + units[4][target] + halfTileHeight);
        int side = units[8][attacker];
        int hit = damage(attacker, units[0][target]);
        if (godMode && side == 2) {
            hit = 0;
        }
        // Player fire provokes an enemy non-harvester to follow the attacker when the target has
        // more health than the attacker or already follows some unit. Path state -1 drops its
        // current route.
        if (side == 1 && units[0][target] != harvesterType && units[8][target] == 2
                && (units[10][target] > units[10][attacker] || units[7][target] > 0)) {
            units[7][target] = attacker + 1;
            units[12][target] = -1;
        }
        int health;
        // Health never goes below 0, and at 0 the unit is removed.
        if ((health = units[10][target] - hit) < 0) {
            health = 0;
        }
        units[10][target] = health;
        if (health <= 0) {
            killUnit(target);
        }
    }

    private final void hitBuilding(int attacker, int target) {
        int side = units[8][attacker];
        int hit = damage(attacker, buildings[0][target] + 32);
        if (godMode && side == 2) {
            hit = 0;
        }
        int health;
        if ((health = buildings[10][target] - hit) < 0) {
            health = 0;
        }
        buildings[10][target] = health;
        buildings[18][target] = attacker + 1;
        // The shot aims at the footprint centre, adding half a tile for an odd size: a 3-column
        // building at view column 2 gives (2 + 1) * 20 + 10 = 70 px.
        int col = buildings[1][target] - viewX;
        int row = buildings[2][target] - viewY;
        int halfCols = buildings[3][target] >> 1;
        int halfRows = buildings[4][target] >> 1;
        int x = (col + halfCols) * tileWidth;
        int y = (row + halfRows) * tileHeight;
        if (halfCols * 2 < buildings[3][target]) {
            x += halfTileWidth;
        }
        if (halfRows * 2 < buildings[4][target]) {
            y += halfTileHeight;
        }
        addShot(attacker, x, y);
        // Destruction shakes the screen, for 10 frames of up to 5 px with type 1 and 7 frames of
        // up to 3 px otherwise. It turns the footprint into craters, starts a large explosion and
        // sets nextCheckTime 1377 ms ahead, so the next game-over check comes no sooner than 2154
        // ms from now.
        if (health <= 0) {
            // Losing a player building sets playerLost.
            if (buildings[5][target] == 1) {
                playerLost = true;
            }
            shakeFrames = 7;
            shakeAmount = 4;
            if (buildings[0][target] == 1) {
                shakeFrames = 10;
                shakeAmount = 6;
            }
            buildings[0][target] = 0;
            markBuilding(target);
            addEffect(16, buildings[1][target] + halfCols, buildings[2][target] + halfRows);
            pendingSound = 2;
            nextCheckTime = System.currentTimeMillis() + 1377L;
        }
    }

    /**
     * Wraps one tip for the message box at a width of a third of its text, kept between half and
     * three quarters of the screen; a 300 px tip on a 176 px screen wraps at 100 px.
     */
    private final void showTip(int tip) {
        loadTips();
        try {
            String text = this.tips[tip];
            int width;
            if ((width = MenuScreen.font.stringWidth(text) / 3) < halfWidth) {
                width = halfWidth;
            }
            if (width > threeQuarterWidth) {
                width = threeQuarterWidth;
            }
            messageLines = GameData.wrapText(text, MenuScreen.font, width, true);
            int widest = 0;
            for (int line = 0; line < messageLines.length; line++) {
                int lineWidth = MenuScreen.font.stringWidth(messageLines[line]);
                if (widest < lineWidth) {
                    widest = lineWidth;
                }
            }
            // The box is then narrowed to the widest wrapped line.
            textBoxWidth = widest;
            messageLine = 0;
            return;
        } catch (Exception e) {
            messageLines = null;
            return;
        }
    }

    /**
     * Drops the unit images and the alpha buffer and detaches the menu screen.
     */
    final void releaseResources() {
        MenuScreen.alphaBuffer = null;
        unitImages = null;
        inMenu = false;
        menu = null;
    }

    final void resetGame() {
        firstStart = true;
    }

    /**
     * Makes this canvas current and starts the game thread; it must be called only once, because a
     * thread can be started only once.
     */
    final void start() {
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        running = true;
        thread.start();
    }

    /**
     * Shows each tip at most once, choosing by priority: level intro, build panel item, command
     * bar entry, then the player unit or building under the cursor. Shown tips are recorded in
     * GameData.saveData at 10 + tip. Nothing happens before 1277 ms of scaled game time, while a
     * message is open, or while the map is hidden.
     */
    private final void checkTips(long time) {
        if (objectPreview) {
            return;
        }
        updateScrollArrow();
        if (playing && messageLines == null && mapVisible) {
            if (time > 1277L) {
                try {
                    int tip = -1;
                    // During the first 3300 ms, level 1 shows tip 0 and levels 2..5 show tips
                    // 17..20.
                    if (GameData.level < 6 && time < 3300L) {
                        tip = GameData.level - 1 + 16;
                        if (GameData.level == 1) {
                            tip = 0;
                        }
                    }
                    // Panel items: unit types 1..5 map to tips 1..5, and building items (32 +
                    // type) to type + 5.
                    if (tip < 0 && (selection == 122 || buildPanelClosing)) {
                        if (panelItem > 0 && panelItem <= 5) {
                            tip = panelItem;
                        }
                        if (panelItem >= 32 && panelItem - panelItem <= 5) {
                            tip = panelItem - 32 + 5;
                        }
                    }
                    // Command bar entries map to tip 11 plus their index.
                    if (tip < 0 && (commandBarOpen || commandBarClosing)) {
                        tip = commandIndex + 11;
                    }
                    int occupant;
                    if (tip < 0 && !radarOn && (occupant = occupantAt(cursorX, cursorY)) > 0) {
                        if (occupant <= maxUnits) {
                            int unit = occupant - 1;
                            if (units[0][unit] > 0 && units[8][unit] == 1) {
                                tip = units[0][unit];
                            }
                        }
                        if (occupant >= 32 && occupant - 32 < maxBuildings) {
                            int building = occupant - 32;
                            if (buildings[0][building] > 0 && buildings[5][building] == 1) {
                                tip = buildings[0][building] + 5;
                            }
                        }
                    }
                    if (tip >= 0 && tip < 32) {
                        loadTips();
                        if (GameData.saveData[tip + 10] <= 0) {
                            showTip(tip);
                            GameData.saveData[tip + 10] = 1;
                            // The tip cannot be paged away for 333 ms, so a fire press still being
                            // handled does not close it at once.
                            messageTime = System.currentTimeMillis() + 333L;
                        }
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            return;
        }
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Checks, and unless checkOnly also creates, a building of the given type for a side with its
     * top-left at (x, y); slot -1 takes the first free slot. For the player it also updates
     * placeWidth, placeHeight, placeValid and buildLimitReached for the cursor.
     */
    final boolean placeBuilding(int slot, int type, int side, int x, int y, boolean checkOnly, boolean withMargin) {
        if (slot < 0) {
            for (slot = 0; slot < maxBuildings && buildings[0][slot] > 0; slot++) {}
        }
        int cols = 1;
        int rows = 1;
        // The footprint is the sprite size rounded up to whole tiles, so a 45 x 30 sprite needs 3
        // x 2 cells.
        try {
            int sprite = buildingSpriteBase - 64 + type - 1;
            cols = 1 + (spriteInfo[2][sprite] - 1) / tileWidth;
            rows = 1 + (spriteInfo[3][sprite] - 1) / tileHeight;
        } catch (Exception e) {}
        if (side == 1) {
            placeWidth = cols;
            placeHeight = rows;
            placeValid = false;
            buildLimitReached = slot >= maxBuildings;
        }
        // withMargin widens the test by one cell all round. Inner cells must hold nothing positive
        // (unit, building or solid tile); ring cells only reject buildings and solid tiles. A cell
        // outside the map throws and rejects, so the ring must lie inside the map too.
        if (withMargin) {
            cols += 2;
            rows += 2;
            x--;
            y--;
        }
        try {
            for (int row = y; row < y + rows; row++) {
                for (int col = x; col < x + cols; col++) {
                    if ((!withMargin || col != x && row != y && col != x + cols - 1 && row != y + rows - 1 || occupancy[col][row] > maxUnits)
                            && occupancy[col][row] > 0) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        if (withMargin) {
            cols -= 2;
            rows -= 2;
            x++;
            y++;
        }
        int left = x;
        int top = y;
        if (type > 1) {
            // every building except the first must be near an own building
            int isolated = 1;
            // Near means that some cell within 3 of the footprint belongs to a live building of
            // the same side; cells outside the map are skipped.
            search:
            for (int row = y - 3; row < y + rows + 3; row++) {
                for (int col = x - 3; col < x + cols + 3; col++) {
                    try {
                        int other;
                        if ((other = occupancy[col][row] - 32) >= 0 && other < maxBuildings && buildings[0][other] > 0 && buildings[5][other] == side) {
                            isolated = 0;
                            break search;
                        }
                    } catch (Exception e) {}
                }
            }
            if (isolated != 0) {
                return false;
            }
        }
        if (occupancy[left][top] > 0) {
            return false;
        }
        if (slot >= maxBuildings) {
            return false;
        }
        if (side == 1) {
            placeValid = true;
        }
        if (checkOnly) {
            return true;
        }
        // A new building starts with health 20, production ticks equal to the build time of 32 +
        // type, and a health gain of 100 / time per tick (at least 1). Type 3 takes 21 ticks at 4
        // health per tick.
        for (int row = 0; row < buildings.length; row++) {
            buildings[row][slot] = 0;
        }
        buildings[0][slot] = type;
        buildings[1][slot] = left;
        buildings[2][slot] = top;
        buildings[3][slot] = cols;
        buildings[4][slot] = rows;
        buildings[5][slot] = side;
        buildings[6][slot] = 1;
        buildings[8][slot] = -1;
        startProduction(type + 32, slot);
        // Type 3 produces a harvester in the same update that completes its construction, provided
        // its side has power.
        if (type == 3) {
            buildings[8][slot] = harvesterType;
        }
        buildings[10][slot] = 20;
        buildings[14][slot] = cols * tileWidth / 2;
        buildings[15][slot] = rows * tileHeight / 2;
        int rate;
        if ((rate = 100 / buildings[16][slot]) < 1) {
            rate = 1;
        }
        buildings[17][slot] = rate;
        markBuilding(slot);
        if (side == 1) {
            pendingSound = 7;
        }
        return true;
    }

    private boolean placeBuilding(int slot, int type, int side, int x, int y, boolean checkOnly) {
        return placeBuilding(slot, type, side, x, y, checkOnly, true);
    }

    /**
     * Writes 32 + slot into every footprint cell. For a destroyed building (type 0) it clears the
     * cells instead and leaves crater 77. Ore under the footprint is removed either way, and cells
     * outside the map are skipped.
     */
    private final void markBuilding(int slot) {
        if (slot >= 0 && slot < maxBuildings) {
            int left = buildings[1][slot];
            int top;
            for (int row = top = buildings[2][slot]; row < top + buildings[4][slot]; row++) {
                for (int col = left; col < left + buildings[3][slot]; col++) {
                    try {
                        occupancy[col][row] = (short) (32 + slot);
                        if (buildings[0][slot] <= 0) {
                            occupancy[col][row] = 0;
                            craters[col][row] = 77;
                        }
                        ore[col][row] = 0;
                    } catch (Exception e) {}
                }
            }
            return;
        }
    }

    private final void markBuildings() {
        for (int slot = 0; slot < maxBuildings; slot++) {
            markBuilding(slot);
        }
    }

    /**
     * Starts a timer of buildTime(kind) ticks, where kind is a unit type below 32 or 32 plus a
     * building type. Row 12 keeps the remaining ticks and row 16 the total, for the progress bars.
     */
    final void startProduction(int kind, int slot) {
        int time = buildTime(kind);
        buildings[12][slot] = time;
        buildings[16][slot] = time;
    }

    /**
     * Advances the building at buildingCursor by one tick and moves the cursor on; returns true
     * when a unit was spawned.
     */
    private final boolean updateBuilding() {
        boolean spawned = false;
        if (buildingCursor < 0 || buildingCursor >= maxBuildings) {
            buildingCursor = 0;
        }
        if (buildings[0][buildingCursor] > 0) {
            // The player's type 1 building is skipped while placing, so its timer waits until
            // placement ends or is cancelled.
            if (buildings[0][buildingCursor] == 1 && buildings[5][buildingCursor] == 1 && selection >= 123) {
                buildingCursor++;
                return false;
            }
            // A timer runs when the building is type 1, is still under construction ([17] > 0), or
            // its side has power.
            if (buildings[12][buildingCursor] > 0
                    && (buildings[0][buildingCursor] == 1 || buildings[17][buildingCursor] > 0 || hasPower(buildings[5][buildingCursor]))) {
                buildings[12][buildingCursor]--;
                // Every tick costs costUnit (70), except for a finished type 1 building, and adds
                // [17] health during construction. With too little money the tick is undone and
                // production stalls.
                if (buildings[0][buildingCursor] > 1 || buildings[17][buildingCursor] > 0) {
                    if (money[buildings[5][buildingCursor]] >= costUnit) {
                        money[buildings[5][buildingCursor]] -= costUnit;
                        buildings[10][buildingCursor] += buildings[17][buildingCursor];
                    } else {
                        buildings[12][buildingCursor]++;
                    }
                }
                // At the end of construction health is set to 100, and sound 6 is set for the
                // player.
                if (buildings[12][buildingCursor] == 0 && buildings[17][buildingCursor] > 0) {
                    buildings[17][buildingCursor] = 0;
                    buildings[10][buildingCursor] = 100;
                    if (buildings[5][buildingCursor] == 1) {
                        pendingSound = 6;
                    }
                }
                // At the end of production for types 3 and up, the unit in [8] spawns near the
                // building if power allows. Otherwise the last tick and its cost are returned and
                // it retries. [8] is -1 for buildings with no unit, which ends the timer quietly.
                if (buildings[12][buildingCursor] == 0 && buildings[0][buildingCursor] > 2) {
                    if (hasPower(buildings[5][buildingCursor])) {
                        int unitType = buildings[8][buildingCursor];
                        if ((spawned = spawnUnit(buildings[8][buildingCursor], buildings[5][buildingCursor], true, buildings[1][buildingCursor],
                                buildings[2][buildingCursor])) && buildings[5][buildingCursor] == 1 && unitType < 3) {
                            pendingSound = 8;
                        }
                    }
                    if (!spawned && buildings[8][buildingCursor] > 0) {
                        buildings[12][buildingCursor]++;
                        if (buildings[0][buildingCursor] > 1) {
                            money[buildings[5][buildingCursor]] += costUnit;
                        }
                    }
                }
            }
            // An expired timer is parked at -1.
            if (buildings[12][buildingCursor] <= 0) {
                buildings[12][buildingCursor] = -1;
            }
        }
        buildingCursor++;
        return spawned;
    }

    /**
     * Runs speedFactor + 1 passes, each updating one building and, unless that one spawned, a
     * second one, so at speedFactor 1 up to four slots advance per call. updateGame calls this
     * every second frame.
     */
    private final void updateBuildings() {
        for (int pass = 0; pass <= speedFactor; pass++) {
            if (!updateBuilding()) {
                updateBuilding();
            }
        }
    }

    /**
     * Stores 0..255 in a byte, so 200 becomes -56.
     */
    private static byte toByte(int value) {
        int result = value;
        if (value > 127) {
            result = value - 256;
        }
        return (byte) result;
    }

    /**
     * Translates a raw key code into the game's codes: 21 for the left soft key, 22 for the right,
     * 20 for fire, the canvas direction constants, or the code unchanged.
     */
    private static int mapKey(int keyCode) {
        int key = keyCode;
        switch (key) {
            case -203:
            case -22:
            case -7:
            case -4:
            case 22:
                key = 22;
                break;
            case -202:
            case -21:
            case -6:
            case -1:
            case 21:
                key = 21;
                break;
            default:
                break;
        }
        // On the first call only, probes three vendor-specific classes by name to choose a
        // soft-key layout; a class that is not found leaves its flag unchanged.
        if (detectKeys) {
            detectKeys = false;
            try {
                Class.forName("com.siemens.mp.media.control.VolumeControl");
                siemensSoftKeys = true;
            } catch (Exception e) {}
            try {
                Class.forName("com.nokia.mid.ui.FullCanvas");
                standardSoftKeys = true;
            } catch (Exception e) {}
            try {
                Class.forName("com.samsung.util.AudioClip");
                standardSoftKeys = true;
            } catch (Exception e) {}
        }
        if (siemensSoftKeys) {
            if (keyCode == -1) {
                return 21;
            }
            if (keyCode == -4) {
                return 22;
            }
        }
        if (standardSoftKeys) {
            if (keyCode == -6) {
                return 21;
            }
            if (keyCode == -7) {
                return 22;
            }
        }
        // Any code that is not a digit, star or pound goes through getGameAction, so a code
        // already mapped to 21 or 22 still becomes a direction or fire if the device reports one
        // for it.
        if (key != KEY_STAR && key != KEY_POUND && (key < KEY_NUM0 | key > KEY_NUM9)) {
            switch (GameMidlet.canvas.getGameAction(keyCode)) {
                case UP:
                    key = UP;
                    break;
                case LEFT:
                    key = LEFT;
                    break;
                case RIGHT:
                    key = RIGHT;
                    break;
                case DOWN:
                    key = DOWN;
                    break;
                case FIRE:
                    key = 20;
                    break;
                default:
                    break;
            }
        }
        return key;
    }

    protected final void keyPressed(int keyCode) {
        int key = mapKey(keyCode);
        if (inMenu) {
            menu.press(key);
            return;
        }
        // Directions become the digit keys 2, 4, 6 and 8, the left soft key and fire become 5, and
        // the right soft key becomes backKey, so the rest of the game only deals with keypad
        // codes.
        if (key == UP) {
            key = KEY_NUM2;
        }
        if (key == DOWN) {
            key = KEY_NUM8;
        }
        if (key == LEFT) {
            key = KEY_NUM4;
        }
        if (key == RIGHT) {
            key = KEY_NUM6;
        }
        if (key == 21 || key == 20) {
            key = KEY_NUM5;
        }
        if (key == 22) {
            key = backKey;
        }
        // Action keys, and any key while a menu, bar or panel is open, are handled once. Other
        // keys are movement and repeat while held.
        if (key == KEY_NUM5 || key == KEY_STAR || key == backKey || key == KEY_NUM0 || menuOpen || commandBarOpen || buildPanelOpen) {
            actionKeyPending = true;
            moveKeyPending = false;
        } else {
            moveKeyPending = true;
            actionKeyPending = false;
        }
        // keyDelay 0 makes the run loop process the key on its next pass.
        keyHandled = false;
        currentKey = key;
        keyJustPressed = true;
        keyDelay = 0L;
    }

    /**
     * A key the run loop has not handled yet is kept until processKey runs, so a short tap still
     * takes effect.
     */
    protected final void keyReleased(int keyCode) {
        mapKey(keyCode);
        if (inMenu) {
            menu.release();
            return;
        }
        if (keyHandled) {
            currentKey = 0;
        } else {
            keyReleasePending = true;
        }
        keyJustPressed = false;
        keyDelay = 0L;
    }

    private final void menuKey() {
        playing = false;
        // Keys 2 and 8 move through the eight items with wrap-around, and 5 runs the current item.
        switch (currentKey) {
            case KEY_NUM2:
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuItemCount - 1;
                    return;
                }
                break;
            case KEY_NUM5:
                saveOnExit = true;
                switch (menuIndex) {
                    case 0:
                        menuOpen = false;
                        break;
                    case 1:
                        GameData.soundOn = !GameData.soundOn;
                        if (!GameData.soundOn) {
                            stopSound();
                        }
                        break;
                    // Speed toggles between 0 and 1: 0 + 1 gives 1, and 1 + 1 gives 2, which
                    // masking with 1 turns into 0.
                    case 2:
                        if (currentKey == KEY_NUM4) {
                            speed--;
                        } else {
                            speed++;
                        }
                        speed = (byte) (1 & speed);
                        break;
                    // Item 3 saves and continues, 4 restarts the level, 5 forgets the saved game
                    // and restarts, 6 saves and opens the main menu, 7 saves and quits.
                    case 3:
                        menuOpen = false;
                        showWaitScreen();
                        saveGame();
                        break;
                    case 4:
                        menuOpen = false;
                        restart(false);
                        break;
                    case 5:
                        menuOpen = false;
                        GameData.savedGame = 0;
                        saveSettings();
                        restart(false);
                        break;
                    case 6:
                        menuOpen = false;
                        saveGame();
                        returnToMenu = false;
                        openMenu();
                        return;
                    case 7:
                        menuOpen = false;
                        saveGame();
                        quit();
                        return;
                    default:
                        break;
                }
                // After items 0 to 5 the map is shown again.
                mapVisible = true;
                break;
            case KEY_NUM8:
                menuIndex++;
                if (menuIndex >= menuItemCount) {
                    menuIndex = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Processes currentKey in a fixed order: preview, message box, game over, radar, back key,
     * pause menu and command bar, then directions, build panel and fire, and finally cursor and
     * view movement.
     */
    private final void handleKey() {
        keyHandled = true;
        if (objectPreview && currentKey == KEY_NUM5) {
            objectNumber++;
            restart(true);
        }
        // While a message is shown, only key 5 acts, and only to page it once messageTime has
        // passed.
        if (messageLines != null) {
            if (currentKey == KEY_NUM5 && System.currentTimeMillis() > messageTime) {
                nextMessagePage();
            }
            return;
        }
        // After the game ends, keys wait for gameOverReady. A win then goes to the next level, or
        // to the menu after the last level; a loss restarts the same level.
        if (gameOver) {
            if (gameOverReady && (currentKey == KEY_NUM5 || currentKey == backKey)) {
                if (won) {
                    if (returnToMenu) {
                        restart(true);
                    } else {
                        openMenu();
                        if (gameCompleted) {
                            menu.topic = 1;
                            menu.openText();
                        }
                    }
                    return;
                }
                restart(false);
            }
            return;
        }
        // With the radar open, 5 and back act like the star key and close it; while it is closing
        // they are ignored.
        if ((radarOn || radarClosing) && (currentKey == KEY_NUM5 || currentKey == backKey)) {
            if (!radarOn) {
                return;
            }
            currentKey = KEY_STAR;
        }
        // Back cancels the innermost state. First a selection with its marks and drag, stopping a
        // placement timer that has not ticked yet. Otherwise an open command bar, reopening the
        // menu if it was the vertical bar. Otherwise a pending command, then a dialog; otherwise
        // it toggles the pause menu.
        if (currentKey == backKey) {
            if (selection >= 0) {
                if (selection == 123) {
                    try {
                        if (buildings[12][selectedBuilding] == buildings[16][selectedBuilding]) {
                            buildings[12][selectedBuilding] = 0;
                        }
                    } catch (Exception e) {}
                }
                selection = -1;
                dragX = -1;
                dragY = -1;
                for (int unit = 0; unit < maxUnits; unit++) {
                    units[15][unit] = 0;
                }
            } else if (commandBarOpen) {
                commandBarOpen = false;
                if (commandBarVertical) {
                    menuOpen = true;
                    commandBarWasOpen = false;
                    commandBarOffset = -tileHeight;
                }
            } else if (pendingCommand >= 0) {
                pendingCommand = -1;
            } else {
                if (dialogOpen) {
                    dialogOpen = false;
                    return;
                }
                if (menuOpen) {
                    menuOpen = false;
                    mapVisible = true;
                    return;
                }
                menuOpen = true;
            }
        }
        // Sound 5 marks key presses inside menus, bars and panels.
        if (menuOpen || commandBarOpen || buildPanelOpen) {
            pendingSound = 5;
        }
        if (menuOpen) {
            menuKey();
            return;
        }
        mapVisible = true;
        if (commandBarOpen) {
            commandKey();
            return;
        }
        // Star toggles the radar, which cannot stay open over the build panel; 0 toggles the
        // command bar in its horizontal form.
        if (currentKey == KEY_STAR) {
            radarOn = !radarOn;
            if (radarOn) {
                radar.fitViewport();
            }
            if (radarOn && selection == 122) {
                radarOn = false;
            }
        }
        if (currentKey == KEY_NUM0) {
            commandBarOpen = !commandBarOpen;
            if (commandBarOpen) {
                commandBarVertical = false;
            }
        }
        int left = 0;
        int right = 0;
        int up = 0;
        int down = 0;
        // Digits 1..9 map to the eight directions around 5.
        switch (currentKey) {
            case KEY_NUM1:
                left = 1;
                up = 1;
                break;
            case KEY_NUM2:
                up = 1;
                break;
            case KEY_NUM3:
                right = 1;
                up = 1;
                break;
            case KEY_NUM4:
                left = 1;
                break;
            case KEY_NUM6:
                right = 1;
                break;
            case KEY_NUM7:
                left = 1;
                down = 1;
                break;
            case KEY_NUM8:
                down = 1;
                break;
            case KEY_NUM9:
                right = 1;
                down = 1;
                break;
            default:
                break;
        }
        // Key 5 with a pending command applies it to the cursor cell and clears it.
        if (currentKey == KEY_NUM5 && pendingCommand >= 0) {
            runCommand();
            pendingCommand = -1;
            return;
        }
        // In the build panel, up and down wrap over buildMenus[0][type] items. Key 5 needs at
        // least a quarter of the item's price in money: 262 for a 1050 item.
        if (selection == 122) {
            if (up != 0) {
                panelSelection--;
            }
            if (down != 0) {
                panelSelection++;
            }
            if (panelSelection >= buildMenus[0][selectedBuildingType]) {
                panelSelection = 0;
            }
            if (panelSelection < 0) {
                panelSelection = buildMenus[0][selectedBuildingType] - 1;
            }
            if (currentKey == KEY_NUM5) {
                if (money[1] < buildCost >> 2) {
                    warningBlink = true;
                    return;
                }
                byte item;
                // A unit item starts production on the selected building and closes the panel. A
                // building item, if canBuild allows it, becomes placeType, and its timer starts
                // before select switches to placement.
                if ((item = buildMenus[panelSelection + 1][selectedBuildingType]) < 32) {
                    if (unitAllowed[item - 1][0] <= 0) {
                        return;
                    }
                    startProduction(item, selectedBuilding);
                    buildings[8][selectedBuilding] = item;
                    selection = -1;
                    dragX = -1;
                    dragY = -1;
                    return;
                }
                if (!canBuild(item - 32, 1)) {
                    return;
                }
                placeType = item - 32;
                startProduction(item, selectedBuilding);
            }
        }
        if (currentKey == KEY_NUM5) {
            select();
        }
        if (selection == 122) {
            return;
        }
        int stepX = 0;
        int stepY = 0;
        // With the radar open, each step moves the view by half its size and the cursor is kept at
        // its centre. Otherwise only the cursor moves, and followCursor scrolls.
        if (radarOn) {
            stepX = viewCols >> 1;
            stepY = viewRows >> 1;
            if (stepX < 1) {
                stepX = 1;
            }
            if (stepY < 1) {
                stepY = 1;
            }
        }
        if (left != 0) {
            cursorX--;
            viewX -= stepX;
        }
        if (up != 0) {
            cursorY--;
            viewY -= stepY;
        }
        if (right != 0) {
            cursorX++;
            viewX += stepX;
        }
        if (down != 0) {
            cursorY++;
            viewY += stepY;
        }
        // Cursor and view are clamped to the map: on a 32-column map with 8 view columns, viewX
        // stays within 0..24.
        if (cursorX < 0) {
            cursorX = 0;
        }
        if (cursorY < 0) {
            cursorY = 0;
        }
        if (cursorX > maxX) {
            cursorX = maxX;
        }
        if (cursorY > maxY) {
            cursorY = maxY;
        }
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        if (viewX + viewCols > maxX + 1) {
            viewX = maxX + 1 - viewCols;
        }
        if (viewY + viewRows > maxY + 1) {
            viewY = maxY + 1 - viewRows;
        }
        if (radarOn) {
            cursorX = viewX + (viewCols >> 1);
            cursorY = viewY + (viewRows >> 1);
            lastCursorX = cursorX;
            lastCursorY = cursorY;
            lastViewX = viewX;
            lastViewY = viewY;
        }
        // In placement, validity is rechecked after every move, for the cursor colour.
        if (selection >= 123) {
            placeBuilding(-1, placeType, 1, cursorX, cursorY, true);
        }
        followCursor();
        scrollSmooth();
    }

    /**
     * Handles the key, then applies a release that arrived before it was handled.
     */
    private final void processKey() {
        handleKey();
        if (keyReleasePending) {
            currentKey = 0;
            keyReleasePending = false;
            keyDelay = 0L;
        }
    }

    /**
     * Moves through and activates the command bar: a vertical bar uses keys 2 and 8, a horizontal
     * one 4 and 6, and 0 closes it.
     */
    private final void commandKey() {
        switch (currentKey) {
            case KEY_NUM0:
                commandBarOpen = false;
                break;
            case KEY_NUM2:
                if (commandBarVertical) {
                    commandIndex--;
                }
                break;
            case KEY_NUM4:
                if (!commandBarVertical) {
                    commandIndex--;
                }
                break;
            case KEY_NUM5:
                // Entry 0 jumps to the next player unit and leaves the bar open. Entry 3 restarts
                // the turbo window. Entries 1 and 2 become pendingCommand and wait for a target
                // chosen with 5.
                if (commandIndex == 0) {
                    nextUnit();
                    followCursor();
                    scrollSmooth();
                    return;
                }
                if (commandIndex == 3) {
                    turboStart = System.currentTimeMillis();
                    commandBarOpen = false;
                    return;
                }
                if (commandIndex > 0) {
                    pendingCommand = commandIndex;
                }
                commandBarOpen = false;
                break;
            case KEY_NUM6:
                if (!commandBarVertical) {
                    commandIndex++;
                }
                break;
            case KEY_NUM8:
                if (commandBarVertical) {
                    commandIndex++;
                }
                break;
            default:
                break;
        }
        // Entries wrap over 0..2, or over 0..3 when turbo is on and the game is paused.
        int last = 2;
        if (turboMode && !playing) {
            last = 3;
        }
        if (commandIndex < 0) {
            commandIndex = last;
        }
        if (commandIndex > last) {
            commandIndex = 0;
        }
    }

    /**
     * Finds the side's unit nearest to (x, y) by the larger of the x and y distances. It skips
     * harvesters, units engaging a target ([28] > 0), units with [17] above level, and, when
     * target is 0 or more, units that already have it in range. Types below the harvester count
     * double distance, so type 1 at 4 cells scores 8 and loses to type 4 at 6 cells. Returns -1
     * when no unit qualifies.
     */
    final int findUnit(int x, int y, int side, int level, int target) {
        int best = -1;
        int bestDistance = 2000;
        for (int unit = 0; unit < maxUnits; unit++) {
            if (units[0][unit] > 0 && units[0][unit] != harvesterType && units[8][unit] == side && units[17][unit] <= level && units[28][unit] <= 0
                    && (target < 0 || !targetInRange(unit, target))) {
                int distance = Math.abs(units[1][unit] - x);
                int distanceY;
                if ((distanceY = Math.abs(units[2][unit] - y)) > distance) {
                    distance = distanceY;
                }
                int eligible = 1;
                // For level above 0, a unit with [17] set that has a route or goal is kept only if
                // the point is no farther away than its goal, with the goal distance doubled for
                // level above 1.
                if (level > 0 && units[17][unit] > 0 && (units[12][unit] < -9 || units[12][unit] >= 0)) {
                    int toGoal = Math.abs(units[1][unit] - units[13][unit]);
                    int toGoalY;
                    if ((toGoalY = Math.abs(units[2][unit] - units[14][unit])) > toGoal) {
                        toGoal = toGoalY;
                    }
                    if (level > 1) {
                        toGoal *= 2;
                    }
                    if (toGoal < distance) {
                        eligible = 0;
                    }
                }
                if (units[0][unit] < harvesterType) {
                    distance *= 2;
                }
                if (eligible != 0 && distance < bestDistance) {
                    bestDistance = distance;
                    best = unit;
                }
            }
        }
        return best;
    }

    final int findUnit(int x, int y, int side, int level) {
        return findUnit(x, y, side, level, -1);
    }

    /**
     * Rebuilds elapsed and gameTime from the saved minutes and seconds; scaledClock decides which
     * of the two the saved value is taken as.
     */
    private final void restoreClock() {
        long time = minutes * 60 + seconds;
        clockStart = System.currentTimeMillis();
        if (scaledClock) {
            gameTime = time;
            elapsed = gameTime / (speed + 1);
            return;
        }
        elapsed = time;
        gameTime = elapsed * (speed + 1);
    }

    /**
     * Clears units and buildings, resets occupancy to solid terrain only, and restores a save if
     * it belongs to this level, is flagged valid and this is not the first start. Returns true
     * when no save was applied and the caller must start a new game.
     */
    private final boolean loadSavedGame() {
        if (buildings != null) {
            for (int slot = 0; slot < maxBuildings; slot++) {
                buildings[0][slot] = 0;
            }
        }
        if (units != null) {
            for (int unit = 0; unit < maxUnits; unit++) {
                units[0][unit] = 0;
            }
        }
        if (occupancy != null) {
            for (int y = 0; y <= maxY; y++) {
                for (int x = 0; x <= maxX; x++) {
                    occupancy[x][y] = 0;
                    if (terrain[x][y] >= solidTerrain) {
                        occupancy[x][y] = terrain[x][y];
                    }
                }
            }
        }
        GameData.load();
        byte[] data;
        if ((data = GameData.saveData)[9] == GameData.level && data[8] != 0 && !firstStart) {
            // Layout after byte 42, as written by saveGame: three 2-byte money values, 19 bytes
            // for each of the 20 building slots, 15 bytes for each of the 30 units, then view,
            // cursor, speed, seconds and minutes, a 2-byte end offset and the packed ore grid.
            // Each table value is a single signed byte, so only -128..127 survives.
            int pos = 42;
            for (int side = 0; side < money.length; side++) {
                byte high = data[pos];
                pos++;
                byte low = data[pos];
                pos++;
                money[side] = toUnsignedShort(high, low);
            }
            for (int slot = 0; slot < maxBuildings; slot++) {
                for (int field = 0; field < buildings.length; field++) {
                    buildings[field][slot] = data[pos];
                    pos++;
                }
            }
            // Occupancy is rebuilt from the restored tables.
            markBuildings();
            for (int unit = 0; unit < maxUnits; unit++) {
                for (int field = 0; field < 15; field++) {
                    units[field][unit] = data[pos];
                    pos++;
                }
            }
            markUnits();
            viewX = data[pos];
            pos++;
            viewY = data[pos];
            pos++;
            cursorX = data[pos];
            pos++;
            cursorY = data[pos];
            pos++;
            speed = data[pos];
            pos++;
            seconds = data[pos];
            pos++;
            minutes = data[pos];
            pos++;
            restoreClock();
            byte high = data[pos];
            pos++;
            byte low = data[pos];
            pos++;
            // end is the offset just past the packed ore; if it lies beyond the buffer, the rest
            // of the buffer is used.
            int end = toUnsignedShort(high, low);
            int length = data.length - pos;
            if (end < data.length) {
                length = end - pos;
            }
            byte[] packed = new byte[length + 2];
            for (int index = 0; index < length; index++) {
                packed[index] = data[pos];
                pos++;
            }
            byte[] oreData = GameData.unpack(packed);
            int index = 0;
            // Ore is restored row by row until the unpacked data runs out.
            for (int y = 0; y <= maxY; y++) {
                int x = 0;
                for (; x <= maxX && index < oreData.length; index++, x++) {
                    ore[x][y] = oreData[index];
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Resets all per-level state, loads the level record, allocates the map tables, places objects
     * and builds images, then restores a save or starts fresh and centres the view. Every tick
     * depends on the tables allocated here.
     */
    private final void startLevel() {
        playing = false;
        noiseCounter = 0;
        scanX = 0;
        scanY = 0;
        resultImage = null;
        returnToMenu = false;
        saveOnExit = true;
        gameOver = false;
        gameOverShown = false;
        gameOverReady = false;
        won = false;
        gameCompleted = false;
        bannerWidth = 0;
        bannerY = 0;
        gameOverTime = 0L;
        resultImage = null;
        radarOn = false;
        commandBarOpen = false;
        selectedBuilding = 0;
        selectedBuildingType = 0;
        placeType = 2;
        panelSelection = 0;
        blinkFrame = 0;
        commandIndex = 0;
        commandBarOffset = -tileHeight;
        arrowImage = null;
        decorImage = null;
        selection = -1;
        dragX = -1;
        dragY = -1;
        pendingCommand = -1;
        mapVisible = false;
        radarOn = false;
        updateViewSize();
        int levelSlots = levelCount + 1;
        int recordSize = 498;
        int size;
        // Records are 498 bytes unless the "ll" resource is shorter. objectCount is what remains
        // after 15 triples of header and permissions, which is 151 for 498.
        if ((size = GameData.resources.length("ll")) > 0 && size < 498) {
            recordSize = size;
        }
        objectCount = recordSize / 3 - permissionCount - headerOffset / 3;
        byte[] data = null;
        // Reads "ll", then "lm", alternately with a 17 ms pause, until one has a nonzero first
        // byte; the level's record is then copied from offset (level - 1) * recordSize.
        for (byte first = 0; first == 0; first = (data = GameData.resources.read("lm", recordSize * levelSlots))[0]) {
            data = GameData.resources.read("ll", recordSize * levelSlots);
            try {
                Thread.sleep(17L);
            } catch (Exception e) {}
            if (data[0] > 0) {
                break;
            }
        }
        levelData = new byte[recordSize];
        System.arraycopy(data, recordSize * (GameData.level - 1), levelData, 0, recordSize);
        // Build menus are stored column by column, 16 bytes per building type.
        byte[] menuData = GameData.resources.read("mn", buildMenus.length * buildMenus[0].length);
        int pos = 0;
        for (int col = 0; col < buildMenus[0].length; col++) {
            for (int row = 0; row < buildMenus.length; row++) {
                buildMenus[row][col] = menuData[pos];
                pos++;
            }
        }
        // Header bytes 0 and 1 give the highest column and row. Zero means a random square map
        // with highest index 23 + 2 * level, e.g. 31 on level 4 for 32 x 32 cells.
        maxX = unsigned(levelData[0]);
        maxY = unsigned(levelData[1]);
        randomMap = maxX <= 0 || maxY <= 0;
        if (randomMap) {
            maxX = 23 + GameData.level * 2;
            maxY = 23 + GameData.level * 2;
        }
        if (objectPreview) {
            maxX = objectWidth - 1;
            maxY = objectHeight - 1;
        }
        int width = maxX + 1;
        int height = maxY + 1;
        terrain = new byte[width][height];
        craters = new byte[width][height];
        occupancy = new short[width][height];
        ore = new byte[width][height];
        // 29 unit rows and 19 building rows cover every field index used elsewhere, each table
        // with two spare columns.
        units = new int[29][maxUnits + 2];
        buildings = new int[19][maxBuildings + 2];
        loadLevelRules();
        initProgress();
        if (objectPreview) {
            placeObject(objectNumber - 1, 0, 0);
        } else {
            placeObjects();
        }
        // A random map gets noise ore of 0..100 on every cell.
        if (!objectPreview && randomMap) {
            for (int y = 0; y <= maxY; y++) {
                for (int x = 0; x <= maxX; x++) {
                    ore[x][y] = nextNoise();
                }
            }
        }
        objectData = null;
        objectData = null;
        loadSprites();
        spriteEnabled = null;
        loadUnitImages();
        // The save loader returns true when nothing was restored.
        if (!objectPreview && loadSavedGame()) {
            newGame();
        }
        loadAtlas();
        // lastCursorX and lastCursorY were set by newGame or the save, so the view starts centred
        // on them and scrollSmooth then slides from there to the cursor.
        lastViewX = lastCursorX - fullCols / 2;
        lastViewY = lastCursorY - fullRows / 2;
        if (lastViewX < 0) {
            lastViewX = 0;
        }
        if (lastViewY < 0) {
            lastViewY = 0;
        }
        statusHeight = 0;
        statusRows = 0;
        statusHalfHeight = 0;
        showStatusBar = true;
        if (arrowImage == null) {
            try {
                arrowImage = Image.createImage("/ar.png");
            } catch (Exception e) {}
        }
        if (decorImage == null) {
            try {
                decorImage = Image.createImage("/d.png");
            } catch (Exception e) {}
        }
        if (showStatusBar) {
            try {
                // The status bar is the font height plus 5 px. statusRows counts the whole tiles
                // it covers: 0 for a 13 px font, whose bar is 18 px.
                statusHeight = MenuScreen.font.getHeight() + 5;
                statusHalfHeight = statusHeight >> 1;
                statusRows = statusHeight / tileHeight;
            } catch (Exception e) {
                showStatusBar = false;
            }
        }
        // The scrollable rows shrink by the rows the status bar covers.
        viewRows = baseViewRows - statusRows;
        followCursor();
        scrollSmooth();
        lastViewX = viewX;
        lastViewY = viewY;
        // The first game-over check comes no sooner than 1776 ms from now (999 + 777).
        nextCheckTime = System.currentTimeMillis() + 999L;
        startTime = System.currentTimeMillis();
        turboStart = startTime;
        updateViewSize();
        firstStart = false;
        mapVisible = true;
    }

    /**
     * Switches to the main menu. It closes overlays and drops sprites, unit images and buffers,
     * saves settings unless saveOnExit is false, and creates the menu screen once. Returning to
     * the game rebuilds the images in startLevel.
     */
    private final void openMenu() {
        menuOpen = false;
        commandBarOpen = false;
        buildPanelOpen = false;
        sprites = null;
        unitImages = null;
        arrowImage = null;
        decorImage = null;
        MenuScreen.alphaBuffer = null;
        UnitAi.overlayPixels = null;
        if (saveOnExit) {
            saveSettings();
        }
        if (menu == null) {
            menu = new MenuScreen(this);
        } else {
            MenuScreen.updateScreenSize();
        }
        inMenu = true;
    }

    /**
     * Draws the build panel as a column of cells at panelX, bottom-aligned at clipBottom when the
     * status bar is shown, with a status line naming the highlighted item and its price.
     */
    private final void drawBuildPanel(Graphics graphics) {
        int cellWidth = panelCellSize(0);
        int cellHeight = panelCellSize(1);
        int panelX = this.panelX;
        byte itemCount = buildMenus[0][selectedBuildingType];
        int halfCellWidth = cellWidth >> 1;
        int halfCellHeight = cellHeight >> 1;
        int panelHeight = cellHeight * itemCount;
        int y = statusTextY - 3 - panelHeight;
        if (showStatusBar) {
            y = clipBottom - panelHeight;
        }
        graphics.setColor(0);
        graphics.fillRect(panelX, y, cellWidth, panelHeight);
        graphics.setColor(65535);
        for (int item = 0; item < itemCount; item++) {
            int kind;
            // Building items use sprite 72 + type; unit items use the first player image of that
            // type, at image row 2 * (type - 1).
            if ((kind = buildMenus[item + 1][selectedBuildingType]) >= 32) {
                drawSprite(graphics, 72 + kind - 32, panelX + halfCellWidth, y + halfCellHeight, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                int frame = 2 * (kind - 1) * framesPerUnit;
                graphics.drawImage(unitImages[frame], panelX + halfCellWidth, y + halfCellHeight, Graphics.HCENTER | Graphics.VCENTER);
            }
            // The highlighted item sets panelItem for checkTips and buildCost for the money
            // checks. An item that is not allowed is crossed out and marked unavailable, and
            // panelItem becomes -1. Example: unit type 2 shows its name followed by 350$ (5 ticks
            // x 70).
            if (item == panelSelection) {
                graphics.drawRect(panelX + 1, y + 1, cellWidth - 3, cellHeight - 3);
                panelItem = kind;
                if (statusText == null) {
                    try {
                        if (kind >= 32) {
                            kind -= 32;
                            buildCost = price(kind + 32);
                            if (!canBuild(kind, 1)) {
                                graphics.drawLine(panelX + 1, y + 1, panelX + cellWidth - 2, y + 1 + cellHeight - 3);
                                drawStatus(graphics, texts[4][4]);
                                panelItem = -1;
                            } else {
                                drawStatus(graphics,
                                        new StringBuffer().append(texts[5][kind]).append(" ").append(buildCost).append("$").toString());
                            }
                        } else {
                            buildCost = price(kind);
                            if (unitAllowed[kind - 1][0] <= 0) {
                                graphics.drawLine(panelX + 1, y + 1, panelX + cellWidth - 2, y + 1 + cellHeight - 3);
                                drawStatus(graphics, texts[4][4]);
                                panelItem = -1;
                            } else {
                                drawStatus(graphics,
                                        new StringBuffer().append(texts[6][kind]).append(" ").append(buildCost).append("$").toString());
                            }
                        }
                    } catch (Exception e) {}
                }
            }
            y += cellHeight;
        }
    }

    /**
     * Heading from a cell to an orthogonal neighbour: 0 left, 1 right, 2 up, 3 down, matching
     * moveUnit; diagonal or equal cells give 0.
     */
    private static byte direction(int fromX, int fromY, int toX, int toY) {
        byte dir = 0;
        if (fromY == toY && fromX < toX) {
            dir = 1;
        }
        if (fromY == toY && fromX > toX) {
            dir = 0;
        }
        if (fromX == toX && fromY < toY) {
            dir = 3;
        }
        if (fromX == toX && fromY > toY) {
            dir = 2;
        }
        if (dir > 3) {
            dir -= 4;
        }
        return dir;
    }

    /**
     * Moves a unit whose heading is 8 or more a few pixels toward its next cell, and lands it
     * there once a whole tile is covered.
     */
    private final void moveUnit(int unit) {
        int dir;
        if ((dir = units[9][unit]) > 7) {
            int heading = dir - 8;
            int x = units[1][unit];
            int y = units[2][unit];
            int offsetX = units[3][unit];
            int offsetY = units[4][unit];
            // Pixels per frame: units[11], doubled when speedFactor is above 0 and again above 1,
            // then rounded to 1, 2, 5 or 10. Example: speed 1 at speedFactor 2 gives 4, used as 5;
            // speed 4 at speedFactor 1 gives 8, used as 10.
            int step = units[11][unit];
            if (speedFactor > 0) {
                step *= 2;
            }
            if (speedFactor > 1) {
                step *= 2;
            }
            if (step == 3) {
                step = 2;
            }
            if (step == 4) {
                step = 5;
            }
            if (step >= 5) {
                if (step < 8) {
                    step = 5;
                } else {
                    step = 10;
                }
            }
            for (int pixel = 0; pixel < step; pixel++) {
                switch (heading) {
                    case 0:
                        offsetX--;
                        break;
                    case 1:
                        offsetX++;
                        break;
                    case 2:
                        offsetY--;
                        break;
                    case 3:
                        offsetY++;
                        break;
                    default:
                        break;
                }
            }
            nextFrame(unit);
            // Inside the tile the unit keeps moving (heading + 8). Once an offset reaches a full
            // tile, cell and offset are recomputed from pixels and the heading loses its +8, which
            // stops the unit: x 5 with offset -20 becomes x 4 with offset 0. The old cell is freed
            // if it still carries this unit.
            if (offsetX < tileWidth && offsetX > -tileWidth && offsetY < tileHeight && offsetY > -tileHeight) {
                heading += 8;
            } else {
                int oldX = x;
                int oldY = y;
                int pixelX = x * tileWidth + offsetX;
                int pixelY = y * tileHeight + offsetY;
                x = pixelX / tileWidth;
                y = pixelY / tileHeight;
                offsetX = pixelX - x * tileWidth;
                offsetY = pixelY - y * tileHeight;
                if (occupancy[oldX][oldY] == unit + 1) {
                    occupancy[oldX][oldY] = 0;
                }
            }
            units[9][unit] = heading;
            units[1][unit] = x;
            units[2][unit] = y;
            units[3][unit] = offsetX;
            units[4][unit] = offsetY;
            return;
        }
    }

    /**
     * Chooses the next cell for a standing unit from wandering, following, a direct goal or path
     * waypoints, and starts the step if the cell is free. Results go into units[9], [12], the
     * offsets and occupancy.
     */
    private final void planUnit(int unit) {
        if (exiting) {
            return;
        }
        int side;
        if ((side = units[8][unit]) == 2) {
            if (enemyFrozen) {
                return;
            }
            // An enemy that is busy with a building stands still 95% of the time.
            if (units[28][unit] >= 32 && randomPercent() < 95) {
                units[5][unit] = 0;
                return;
            }
        }
        if (units[9][unit] > 7) {
            return;
        }
        int x = units[1][unit];
        int y = units[2][unit];
        int nextX = x;
        int nextY = y;
        int follow = -1;
        // A unit counts as following when [7] names a unit, unless its path state is -12.
        int following = units[7][unit] > 0 && units[7][unit] <= maxUnits && units[12][unit] != -12 ? 1 : 0;
        if (units[7][unit] <= 0 && units[0][unit] != harvesterType && units[8][unit] == 2 && units[12][unit] < 0 && units[12][unit] > -10
                && units[28][unit] <= 0 && randomPercent() < 3) {
            // idle enemies wander a little
            nextX = x + 2 * randomPercent() / 70 - 1;
            // Each axis moves by 2 * r / 70 - 1 for a fresh r in 0..99: r 0..34 gives -1, 35..69
            // gives 0, and 70..99 gives +1.
            nextY = y + 2 * randomPercent() / 70 - 1;
        }
        if (following != 0) {
            nextX = x;
            nextY = y;
            follow = units[7][unit] - 1;
            if (units[0][follow] <= 0) {
                follow = -1;
                units[7][unit] = 0;
            }
            // A follower steps at most one cell per axis toward the followed unit; a dead one is
            // dropped.
            if (follow >= 0) {
                int stepX = units[1][follow] - x;
                int stepY = units[2][follow] - y;
                if (stepX < -1) {
                    stepX = -1;
                }
                if (stepX > 1) {
                    stepX = 1;
                }
                if (stepY < -1) {
                    stepY = -1;
                }
                if (stepY > 1) {
                    stepY = 1;
                }
                nextX = x + stepX;
                nextY = y + stepY;
            }
        }
        // State -10 heads straight for the goal cell.
        if (units[12][unit] == -10) {
            nextX = units[13][unit];
            nextY = units[14][unit];
        }
        int pathStepX = 0;
        int pathStepY = 0;
        int jump = 0;
        int step = units[12][unit];
        // State 0 or more is an index into pathX/pathY. A waypoint equal to the current cell is
        // skipped, and standing on the goal ends the route with -1.
        if (side < 3 && step >= 0) {
            try {
                nextX = pathX[step][unit];
                nextY = pathY[step][unit];
                if (nextX == x && nextY == y) {
                    step++;
                    nextX = pathX[step][unit];
                    nextY = pathY[step][unit];
                }
            } catch (Exception e) {}
            if (x == units[13][unit] && y == units[14][unit]) {
                step = -1;
                units[12][unit] = -1;
                nextX = x;
                nextY = y;
            }
            pathStepX = nextX;
            pathStepY = nextY;
            // A waypoint more than one cell away, or diagonal, is a jump. The move is cut to one
            // orthogonal step, preferring the vertical one when that cell is free, and the index
            // is held so the waypoint is tried again.
            if (Math.abs(nextX - x) > 1) {
                jump = 1;
            }
            if (Math.abs(nextY - y) > 1) {
                jump = 1;
            }
        }
        // Whatever its source, the target is cut to one cell per axis.
        if (nextX > x) {
            nextX = x + 1;
        }
        if (nextX < x) {
            nextX = x - 1;
        }
        if (nextY > y) {
            nextY = y + 1;
        }
        if (nextY < y) {
            nextY = y - 1;
        }
        if (side < 3 && step >= 0) {
            if (nextX != x && nextY != y) {
                jump = 1;
            }
            if (jump != 0) {
                if (nextX > x) {
                    nextX = x + 1;
                }
                if (nextX < x) {
                    nextX = x - 1;
                }
                if (nextY > y) {
                    nextY = y + 1;
                }
                if (nextY < y) {
                    nextY = y - 1;
                }
                if (nextX != x && nextY != y) {
                    if (blockerAt(unit, x, nextY, false) <= 0) {
                        nextX = x;
                    } else {
                        nextY = y;
                    }
                }
                if (nextX != pathStepX || nextY != pathStepY) {
                    step--;
                }
            }
            step++;
            // A goal cell that is occupied and blocking ends the route, with the unit turned to
            // face it.
            if (nextX == units[13][unit] && nextY == units[14][unit]) {
                step = -1;
                if (occupantAt(nextX, nextY) > 0 && blockerAt(unit, nextX, nextY, true) > 0) {
                    if (nextX != x || nextY != y) {
                        units[9][unit] = direction(x, y, nextX, nextY);
                    }
                    nextX = x;
                    nextY = y;
                }
            }
            // A step into the same building that covers the goal cell ends the route.
            if (step >= 0 && occupantAt(nextX, nextY) >= 32 && (x != nextX || y != nextY)
                    && occupantAt(nextX, nextY) == occupantAt(units[13][unit], units[14][unit])) {
                step = -1;
            }
            // A blocked waypoint that is the goal ends the route (-1). A unit blocking a later
            // step causes a wait: [6] goes 0, 2, 1 with the index held, and the third block in a
            // row gives up with -10, as does any building or terrain block. A free step resets the
            // counter.
            if (step >= 0 && occupantAt(nextX, nextY) > 0 && (x != nextX || y != nextY)) {
                int blocker = occupantAt(nextX, nextY) - 1;
                if (blockerAt(unit, nextX, nextY, true) > 0) {
                    int blockedStep = step;
                    nextX = x;
                    nextY = y;
                    try {
                        if (pathX[blockedStep][unit] == units[13][unit] && pathY[blockedStep][unit] == units[14][unit]) {
                            step = -1;
                        } else {
                            int giveUp = 1;
                            if (step > 0 && blocker >= 0 && blocker < maxUnits) {
                                switch (units[6][unit]) {
                                    case 0:
                                        units[6][unit] = 2;
                                        giveUp = 0;
                                        break;
                                    case 1:
                                        units[6][unit]--;
                                        break;
                                    case 2:
                                        units[6][unit]--;
                                        giveUp = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (giveUp != 0) {
                                step = -10;
                            } else {
                                step--;
                            }
                        }
                    } catch (Exception e) {
                        step = -10;
                    }
                }
            } else {
                units[6][unit] = 0;
            }
            units[12][unit] = step;
        }
        // States below -11 stand still and only animate.
        if (side < 3 && units[12][unit] < -11) {
            nextX = x;
            nextY = y;
            nextFrame(unit);
        }
        if (nextX < 0) {
            nextX = 0;
        }
        if (nextX > maxX) {
            nextX = maxX;
        }
        if (nextY < 0) {
            nextY = 0;
        }
        if (nextY > maxY) {
            nextY = maxY;
        }
        // A diagonal step is reduced to one axis: vertical if that cell is free, horizontal
        // otherwise.
        if (x != nextX && y != nextY) {
            if (blockerAt(unit, x, nextY, false) <= 0) {
                nextX = x;
            } else {
                nextY = y;
            }
        }
        // A free cell starts the move. The heading gets +8, the offsets reset, and both the
        // current and the next cell are marked, so no other unit enters either. The test crushes a
        // light enemy standing there.
        if (blockerAt(unit, nextX, nextY, true) < 1 && (x != nextX || y != nextY)) {
            int heading = 8 + direction(x, y, nextX, nextY);
            units[9][unit] = heading;
            units[3][unit] = 0;
            units[4][unit] = 0;
            occupancy[nextX][nextY] = (short) (unit + 1);
            occupancy[x][y] = (short) (unit + 1);
        } else if (follow >= 0) {
            // Blocked while following: re-route toward the followed unit when it is more than one
            // step away (Manhattan distance), else wait with -1.
            nextX = x;
            nextY = y;
            if (Math.abs(units[1][follow] - x) + Math.abs(units[2][follow] - y) > 1) {
                units[13][unit] = units[1][follow];
                units[14][unit] = units[2][follow];
                units[12][unit] = -10;
            } else {
                units[12][unit] = -1;
            }
        }
        // A unit that stays put shows frame 0.
        if (nextX == x && nextY == y) {
            units[5][unit] = 0;
        }
    }

    /**
     * Flips blink every 533 ms; drawBuilding shows the repair and production icons on opposite
     * phases.
     */
    private final void updateBlink() {
        long now;
        if ((now = System.currentTimeMillis()) < blinkTime + 533L) {
            return;
        }
        blinkTime = now;
        blink = !blink;
    }

    /**
     * Advances warningStep every 533 ms and flips warningBlink at each wrap, so warnings show for
     * 1599 ms and then pause for 1599 ms.
     */
    private final void updateWarning() {
        long now;
        if ((now = System.currentTimeMillis()) < warningTime + 533L) {
            return;
        }
        warningTime = now;
        warningStep++;
        if (warningStep > 2) {
            warningStep = 0;
            warningBlink = !warningBlink;
        }
    }

    /**
     * Walking alternates frames 1 and 2; from frame 0 it starts with 1.
     */
    private final void nextFrame(int unit) {
        int frame;
        int next;
        if ((frame = units[5][unit]) != 0 && frame != 2) {
            next = 2;
        } else {
            next = 1;
        }
        units[5][unit] = next;
    }

    /**
     * Applies the pending command to the building under the cursor. Command 1 flags it for repair.
     * Command 2 sells it for half its price scaled by health and removes it: price 420 at health
     * 50 returns 420 * 50 / 100 / 2 = 105.
     */
    private final void runCommand() {
        try {
            int building;
            if ((building = occupantAt(cursorX, cursorY) - 32) >= 0 && building < maxBuildings && buildings[0][building] > 0) {
                if (pendingCommand == 1) {
                    buildings[13][building] = 1;
                }
                if (pendingCommand == 2) {
                    money[1] += price(buildings[0][building] + 32) * buildings[10][building] / 100 >> 1;
                    buildings[0][building] = 0;
                    markBuilding(building);
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the command icons in 21 px cells, along the top when horizontal or up the right edge
     * above the status bar when vertical.
     */
    private final void drawCommandBar(Graphics graphics) {
        int x = 0;
        int barY = this.commandBarOffset;
        int count = 3;
        if (turboMode && !playing) {
            count = 4;
        }
        int height = 21;
        int width = 21 * count;
        if (commandBarVertical) {
            height = 21 * count;
            width = 21;
            // The vertical bar slides three times as far as the offset, so at -20 it sits 60 px
            // below its place.
            barY = viewHeight - statusHeight - height - this.commandBarOffset * 3;
            x = screenWidth - 21;
        }
        graphics.setClip(0, 0, screenWidth, viewHeight - statusHeight);
        graphics.setColor(0);
        graphics.fillRect(x, barY, width, height);
        graphics.setColor(65535);
        // clipBottom is widened to the full height so that drawSprite does not cull the icons,
        // then restored.
        int clipBottom = this.clipBottom;
        this.clipBottom = screenHeight;
        for (int command = 0; command < count; command++) {
            drawSprite(graphics, 73, x + 10, barY + 10, Graphics.HCENTER | Graphics.VCENTER);
            drawSprite(graphics, 57 + command, x + 10, barY + 10, Graphics.HCENTER | Graphics.VCENTER);
            if (command == commandIndex) {
                graphics.drawRect(x + 1, barY + 1, 18, 18);
            }
            if (commandBarVertical) {
                barY += 21;
            } else {
                x += 21;
            }
        }
        this.clipBottom = clipBottom;
    }

    /**
     * Advances by the number of lines that fit in textBoxHeight; past the last line the box closes
     * and its alpha buffer is freed.
     */
    private final void nextMessagePage() {
        try {
            messageLine += textBoxHeight / (MenuScreen.font.getHeight() + lineSpacing());
            if (messageLine >= messageLines.length) {
                messageLine = 0;
                messageLines = null;
                MenuScreen.alphaBuffer = null;
            }
            return;
        } catch (Exception e) {
            messageLines = null;
            return;
        }
    }

    /**
     * Reads objectCount triples (x, y, kind) after the permission block and stamps object kind - 1
     * at (x, y); kind 0 marks an empty entry. Coordinates are signed bytes.
     */
    private final void placeObjects() {
        int pos = headerOffset + permissionCount * 3;
        try {
            for (int object = 0; object < objectCount; object++) {
                byte x = levelData[pos];
                pos++;
                byte y = levelData[pos];
                pos++;
                int kind = unsigned(levelData[pos]);
                pos++;
                if (kind > 0) {
                    placeObject(kind - 1, x, y);
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Looks for a target along straight lines from the unit and hits the first one found;
     * harvesters and sides above 2 never attack.
     */
    private final void attack(int unit) {
        // units are spread over several frames
        if (unit != attackPhase && unit != attackPhase + halfTileWidth && unit != attackPhase + tileWidth) {
            return;
        }
        if (units[0][unit] == harvesterType) {
            return;
        }
        // Range is attackRange (3), or 4 for type 4 and 5 for type 5.
        int range = this.attackRange;
        if (units[0][unit] == 4) {
            range = 4;
        }
        if (units[0][unit] == 5) {
            range = 5;
        }
        int dir = units[9][unit];
        int moving = 0;
        if (dir > 7) {
            dir -= 8;
            moving = 1;
        }
        int idle = moving == 0 && units[12][unit] < 0 ? 1 : 0;
        int x = units[1][unit];
        int y = units[2][unit];
        int side;
        if ((side = units[8][unit]) > 2) {
            return;
        }
        int offsetX = units[3][unit];
        int offsetY = units[4][unit];
        // A unit more than half a tile into the next cell attacks from that cell.
        if (offsetX >= halfTileWidth) {
            x++;
        }
        if (offsetX <= -halfTileWidth) {
            x--;
        }
        if (offsetY >= halfTileHeight) {
            y++;
        }
        if (offsetY <= -halfTileHeight) {
            y--;
        }
        // [28] is cleared here and set again only when a target is found.
        units[28][unit] = 0;
        int facing = dir;
        int target = -1;
        int targetDir = 0;
        // Directions are tried starting with the facing one: facing 2 tries 2, 3, 0, 1. Each ray
        // stops at the first occupied cell. An enemy building is kept if none was found before and
        // the search goes on; an enemy unit ends the search and takes precedence.
        scan:
        for (int turn = 0; turn < 4; turn++) {
            int look;
            for (look = facing + turn; look >= 4; look -= 4) {}
            if (idle == 0) {
                // a moving unit does not look backwards
                switch (facing) {
                    case 0:
                        if (look == 1) {
                            continue;
                        }
                        break;
                    case 1:
                        if (look == 0) {
                            continue;
                        }
                        break;
                    case 2:
                        if (look == 3) {
                            continue;
                        }
                        break;
                    case 3:
                        if (look == 2) {
                            continue;
                        }
                        break;
                    default:
                        break;
                }
            }
            int lookX = x;
            int lookY = y;
            for (int distance = 0; distance < range; distance++) {
                switch (look) {
                    case 0:
                        lookX--;
                        break;
                    case 1:
                        lookX++;
                        break;
                    case 2:
                        lookY--;
                        break;
                    case 3:
                        lookY++;
                        break;
                    default:
                        break;
                }
                int occupant;
                if ((occupant = occupantAt(lookX, lookY)) > 0 && occupant - 1 != unit) {
                    int building;
                    if ((building = occupant - 32) >= 0 && building < maxBuildings && buildings[0][building] > 0 && buildings[5][building] != side
                            && target < 0) {
                        int dx = Math.abs(x - lookX);
                        int dy = Math.abs(y - lookY);
                        if ((dx == 0 || dy == 0) && dx < range && dy < range) {
                            target = occupant;
                            targetDir = look;
                        }
                    }
                    if (occupant > 0 && occupant <= maxUnits) {
                        int other = occupant - 1;
                        if (units[0][other] > 0 && units[8][other] < 3 && units[8][other] != side) {
                            int dx = Math.abs(x - lookX);
                            int dy = Math.abs(y - lookY);
                            // Only cells in a straight line within range count.
                            if (dx != 0 && dy != 0 || dx >= range || dy >= range) {
                                break;
                            }
                            target = occupant;
                            targetDir = look;
                            break scan;
                        }
                    }
                    break;
                }
            }
        }
        // An idle attacker turns to face its target; [28] records 1 + unit or 32 + slot, which
        // findUnit and planUnit read.
        int building;
        if ((building = target - 32) >= 0 && building < maxBuildings) {
            if (idle != 0) {
                units[9][unit] = targetDir;
            }
            units[28][unit] = 32 + building;
            if (buildings[5][building] == 1) {
                baseUnderAttack = true;
            }
            hitBuilding(unit, building);
        }
        if (target > 0 && target <= maxUnits) {
            int other = target - 1;
            if (idle != 0) {
                units[9][unit] = targetDir;
            }
            units[28][unit] = 1 + other;
            hitUnit(unit, other);
        }
    }

    private final int lineSpacing() {
        int spacing = 0;
        try {
            if (screenHeight >= 127) {
                spacing = MenuScreen.font.getHeight() / 8;
            }
        } catch (Exception e) {}
        return spacing;
    }

    private static byte noise(int index, int factor) {
        int value = (byte) ((GameData.level ^ 0x555) * GameData.level + (index ^ 0x555) * factor + (factor ^ 0x555) * index);
        int rounds = Math.abs(index + factor);
        for (int round = 0; round <= rounds; round++) {
            value ^= round ^ 0x555;
        }
        int result;
        if ((result = Math.abs((byte) value)) > 100) {
            result = 11 * (result - 100) / 3;
        }
        int clamped;
        if ((clamped = Math.abs(result)) > 100) {
            clamped = 100;
        }
        return (byte) clamped;
    }

    public final void paint(Graphics graphics) {
        if (loading) {
            return;
        }
        try {
            if (showWait) {
                try {
                    MenuScreen.drawLoading(graphics, texts[1][6], false);
                } catch (Exception e) {}
            }
            if (showLoading) {
                try {
                    MenuScreen.drawLoadingScreen(graphics);
                } catch (Exception e) {}
            }
            if (showWait || showLoading) {
                showWait = false;
                showLoading = false;
                return;
            }
            if (inMenu && !playing) {
                try {
                    menu.paint(graphics);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            if (exiting) {
                return;
            }
            showArrow = false;
            if (drawingProgress) {
                drawProgress(graphics);
            }
            if (mapVisible) {
                drawGame(graphics);
                if (commandBarOpen || commandBarClosing) {
                    drawCommandBar(graphics);
                }
                if (radarOn || radarClosing) {
                    try {
                        radar.paint(graphics);
                    } catch (Exception e) {}
                }
            }
            if (messageLines != null) {
                drawMessageBox(graphics);
            }
            if (menuOpen) {
                drawMenu(graphics);
            }
            if (gameOver) {
                drawGameOver(graphics);
            }
            if (gameOverShown) {
                clipView(graphics);
            }
            if (gameOverReady) {
                drawResultArrow(graphics);
            }
            drawSoftKey(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception e) {}
        if (inMenu && playing) {
            try {
                menu.paint(graphics);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    final void showWaitScreen() {
        showWait = true;
        repaint();
        serviceRepaints();
    }

    final int damage(int attacker, int targetKind) {
        int attackerType = units[0][attacker];
        int hit = 1;
        switch (attackerType) {
            case 2:
                hit = 2;
                break;
            case 4:
                hit = 2;
                break;
            case 5:
                hit = 6;
                break;
            default:
                break;
        }
        switch (targetKind) {
            case 1:
            case 2:
                hit *= 9;
                break;
            case 3:
            case 5:
                hit *= 4;
                break;
            case 4:
                hit *= 6;
                break;
            case 33:
                hit = hit * 2 / 3;
                break;
            case 34:
            case 36:
                hit *= 2;
                break;
            case 35:
            case 37:
                hit += hit >> 1;
                break;
            default:
                break;
        }
        if (hit < 1) {
            hit = 1;
        }
        return hit;
    }

    private final void updateGame() {
        if (exiting) {
            return;
        }
        if (playing) {
            for (int unit = this.unitPhase; unit < maxUnits; unit += unitPhases) {
                if (units[0][unit] > 0) {
                    planUnit(unit);
                }
            }
            for (int unit = 0; unit < maxUnits; unit++) {
                if (units[0][unit] > 0) {
                    moveUnit(unit);
                    attack(unit);
                }
            }
            cleanOccupancy();
        }
        switch (updatePhase) {
            case 0:
                if (playing) {
                    updateBuildings();
                }
                break;
            case 1:
                if (playing) {
                    harvest();
                    repairBuildings();
                }
                break;
            default:
                break;
        }
        updatePhase++;
        if (updatePhase > 1) {
            updatePhase = 0;
        }
        attackPhase++;
        if (attackPhase >= halfTileWidth) {
            attackPhase = 0;
            baseUnderAttack = false;
        }
        this.unitPhase++;
        if (this.unitPhase >= unitPhases) {
            this.unitPhase = 0;
        }
    }

    private final void setTarget(int unit, int occupant) {
        if (occupant > 0 && occupant <= maxUnits) {
            int other = occupant - 1;
            if (units[0][other] > 0) {
                units[7][unit] = other + 1;
            }
            return;
        }
        units[7][unit] = 0;
    }

    static int distance(int dx, int dy) {
        int larger = dx;
        int smaller = dy;
        if (dy > dx) {
            larger = dy;
            smaller = dx;
        }
        return (smaller * 7 + (larger - smaller) * 5) / 5;
    }

    private final int panelCellSize(int axis) {
        int size = 24;
        if (selectedBuildingType == 5) {
            size = 34;
        }
        if (axis == 1) {
            size = 21;
            if (selectedBuildingType == 5) {
                size = 31;
            }
        }
        return size;
    }

    private final void restart(boolean reload) {
        if (reload) {
            showLoading = true;
            if (!keepImages) {
                spriteEnabled = null;
                sprites = null;
            }
            mapVisible = false;
            playing = false;
        }
        MenuScreen.updateScreenSize();
        startLevel();
    }

    private final void drawMap(Graphics graphics, int left, int top, int cols, int rows, boolean ground, boolean objects) {
        if (exiting) {
            return;
        }
        for (int row = top; row < top + rows; row++) {
            int mapY;
            int belowY;
            if ((belowY = (mapY = viewY + row) + 1) > maxY) {
                belowY = 0;
            }
            for (int col = left; col < left + cols; col++) {
                int mapX;
                int rightX;
                if ((rightX = (mapX = viewX + col) + 1) > maxX) {
                    rightX = 0;
                }
                if (mapX >= 0 && mapX <= maxX && mapY >= 0 && mapY <= maxY) {
                    // cells hidden behind the radar window are skipped
                    if (!radarOn || UnitAi.overlayReady || col * tileWidth + shakeX <= radar.originX || col * tileWidth + tileWidth + shakeX >= radar.originX + radar.cellBoxW
                            || row * tileHeight + shakeY <= radar.originY || row * tileHeight + tileHeight + topBarHeight + shakeY >= radar.originY + radar.cellBoxH) {
                        int tile = terrain[mapX][mapY];
                        byte crater = craters[mapX][mapY];
                        short occupant = occupancy[mapX][mapY];
                        if (ground) {
                            int oreLevel = 0;
                            if (ore[mapX][mapY] > 0) {
                                oreLevel = 1;
                            }
                            if (ore[mapX][mapY] > 50) {
                                oreLevel = 2;
                            }
                            if (ore[mapX][mapY] > 80) {
                                oreLevel = 3;
                            }
                            tileCount++;
                            if (oreLevel > 0) {
                                drawTile(graphics, oreLevel, col, row);
                                tile = oreLevel + 64;
                            } else if (tile >= 64) {
                                drawTile(graphics, tile - 64, col, row);
                            } else {
                                drawTile(graphics, 0, col, row);
                            }
                            if (crater >= 64 && crater != tile) {
                                drawTile(graphics, crater - 64, col, row);
                            }
                            if (occupant >= 64 && occupant != tile) {
                                drawTile(graphics, occupant - 64, col, row);
                            }
                            if (occupant >= 32 && occupant < 64) {
                                drawBuilding(graphics, occupant - 32, mapX, mapY, false);
                            }
                            if (occupant <= -32) {
                                drawEffect(graphics, -(occupant + 32));
                            }
                        }
                        if (objects) {
                            if (occupant > 0 && occupant <= maxUnits && occupant != occupancy[mapX][belowY] && occupant != occupancy[rightX][mapY]) {
                                drawUnit(graphics, occupant - 1);
                            }
                            if (occupant <= -32) {
                                drawEffect(graphics, -(occupant + 32));
                            }
                        }
                    }
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(col * tileWidth + shakeX, row * tileHeight + shakeY, tileWidth, tileHeight);
                }
            }
        }
    }

    private final void drawGame(Graphics graphics) {
        if (gameOverShown && !gameCompleted) {
            return;
        }
        menuBackground = true;
        if (menuOpen) {
            mapVisible = false;
        }
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY() + topBarHeight);
        int rows = visibleRows + 2;
        int cols = visibleCols + 2;
        int mapRows = rows - statusRows;
        this.clipBottom = screenHeight - statusHeight;
        statusTextY = this.clipBottom - MenuScreen.font.getHeight();
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (showStatusBar) {
            graphics.fillRect(0, this.clipBottom, screenWidth, statusHeight);
            int clipBottom = this.clipBottom;
            this.clipBottom = screenHeight;
            drawSprite(graphics, 69, 1, clipBottom + statusHalfHeight + 1, Graphics.VCENTER | Graphics.LEFT);
            this.clipBottom = clipBottom;
            statusIconWidth = 0 + spriteInfo[2][69];
            graphics.setColor(65535);
            graphics.drawLine(0, this.clipBottom, screenWidth, this.clipBottom);
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, this.clipBottom);
        int left = -1;
        int top = -1;
        int drawCols = cols;
        int drawRows = mapRows;
        if (speed > 0) {
            left = 0;
            top = 0;
            drawCols -= 2;
            drawRows -= 2;
        }
        drawMap(graphics, left, top, drawCols, drawRows, true, false);
        drawMap(graphics, -1, -1, cols, mapRows, false, true);
        drawShots(graphics);
        graphics.setColor(0);
        graphics.setFont(MenuScreen.systemFont);
        drawCursor(graphics);
        if (statusText != null) {
            drawStatus(graphics, statusText);
        }
        blinkFrame--;
        if (blinkFrame < 0) {
            blinkFrame = 3;
        }
        drawTopBar(graphics);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private final void repairBuildings() {
        for (int slot = 0; slot < maxBuildings; slot++) {
            if (buildings[0][slot] > 0 && buildings[13][slot] > 0 && money[buildings[5][slot]] >= repairRate * (speedFactor + 1)) {
                buildings[10][slot] += repairRate * (speedFactor + 1);
                money[buildings[5][slot]] -= repairRate * (speedFactor + 1);
                if (buildings[10][slot] >= 100) {
                    if (buildings[10][slot] > 100) {
                        money[buildings[5][slot]] += buildings[10][slot] - 100;
                    }
                    buildings[10][slot] = 100;
                    buildings[13][slot] = 0;
                }
            }
        }
    }

    private final void checkGameOver() {
        if (objectPreview) {
            return;
        }
        long now;
        if ((now = System.currentTimeMillis()) - nextCheckTime >= 777L && !commandBarOpen && !buildPanelOpen && !menuOpen && !gameOver && !exiting) {
            nextCheckTime = now;
            byte playerUnits = 0;
            byte enemyUnits = 0;
            byte playerBuildings = 0;
            byte enemyBuildings = 0;
            for (int unit = 0; unit < maxUnits; unit++) {
                if (units[0][unit] > 0) {
                    if (units[8][unit] == 1) {
                        playerUnits++;
                    }
                    if (units[8][unit] == 2) {
                        enemyUnits++;
                    }
                }
            }
            for (int slot = 0; slot < maxBuildings; slot++) {
                if (buildings[0][slot] > 0) {
                    if (buildings[5][slot] == 1) {
                        playerBuildings++;
                    }
                    if (buildings[5][slot] == 2) {
                        enemyBuildings++;
                    }
                }
            }
            if (playerUnits <= 0 && playerBuildings <= 0 || enemyUnits <= 0 && enemyBuildings <= 0) {
                menuOpen = false;
                commandBarOpen = false;
                buildPanelOpen = false;
                gameOver = true;
                won = playerUnits > 0 || playerBuildings > 0;
                pendingSound = -1;
                if (won) {
                    GameData.progressChanged = true;
                    playSound(3);
                    GameData.level++;
                    if (GameData.level > GameData.maxLevel) {
                        GameData.maxLevel = GameData.level;
                    }
                    if (GameData.maxLevel > levelCount) {
                        GameData.maxLevel = levelCount;
                        GameData.level = GameData.maxLevel;
                        GameData.savedGame = 0;
                        GameData.level = 1;
                        GameData.savedLevel = 0;
                        levelState = 0;
                        gameCompleted = true;
                        returnToMenu = false;
                    } else {
                        gameCompleted = false;
                        returnToMenu = true;
                    }
                } else {
                    playSound(4);
                    returnToMenu = true;
                }
                saveOnExit = true;
                saveSettings();
                return;
            }
            return;
        }
    }

    private final void drawEffect(Graphics graphics, int effect) {
        try {
            if (gameOver || effects[0][effect] <= 0) {
                return;
            }
            int sprite = effects[0][effect] + effects[5][effect];
            int x = (effects[1][effect] - viewX) * tileWidth + effects[3][effect] + shakeX;
            int y = (effects[2][effect] - viewY) * tileHeight + effects[4][effect] + shakeY;
            if (sprite < 99) {
                drawEffectSprite(graphics, sprite, x + halfTileWidth, y + halfTileHeight, false, true);
            } else {
                drawEffectSprite(graphics, sprite, x + halfTileWidth - spriteInfo[2][sprite], y + halfTileHeight - spriteInfo[3][sprite], false, false);
                drawEffectSprite(graphics, sprite, x + halfTileWidth, y + halfTileHeight - spriteInfo[3][sprite], true, false);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private final void drawSoftKey(Graphics graphics) {
        try {
            int translateX = graphics.getTranslateX();
            int translateY = graphics.getTranslateY();
            graphics.translate(-translateX, -translateY);
            int clipBottom = this.clipBottom;
            this.clipBottom = viewHeight;
            graphics.setClip(0, viewTop, screenWidth, viewHeight);
            if (showArrow) {
                if (arrowImage != null) {
                    graphics.drawImage(arrowImage, screenWidth - (arrowImage.getWidth() >> 1), viewTop + viewHeight - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            } else if (mapVisible && !gameOver && !menuOpen && !commandBarOpen && selection != 122 && !buildPanelClosing && !radarOn && !radarClosing) {
                drawSprite(graphics, 78, screenWidth - spriteInfo[2][78], viewTop + viewHeight - statusHeight - spriteInfo[3][78], Graphics.TOP | Graphics.LEFT);
            }
            this.clipBottom = clipBottom;
            graphics.translate(translateX, translateY);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void drawBar(Graphics graphics, int color, int percent, int x, int y, int width) {
        int oldColor = graphics.getColor();
        graphics.setColor(0);
        graphics.fillRect(x, y, width, 4);
        graphics.setColor(color);
        if (percent > 100) {
            percent = 100;
        }
        graphics.fillRect(x + 1, y + 1, (width - 2) * percent / 100, 2);
        graphics.setColor(oldColor);
    }

    private final void drawShots(Graphics graphics) {
        for (int shot = 0; shot < maxUnits; shot++) {
            if (shots[0][shot] == 1) {
                drawShot(graphics, shots[1][shot], shots[2][shot], shots[3][shot], shots[4][shot]);
            }
            shots[0][shot] = 0;
        }
    }

    private final void addShot(int unit, int targetX, int targetY) {
        int col = units[1][unit] - viewX;
        int row = units[2][unit] - viewY;
        int dir;
        if ((dir = units[9][unit]) > 7) {
            dir -= 8;
        }
        if (fireOffsets == null) {
            fireOffsets = new byte[2][unitTypes * 4];
            try {
                byte[] data;
                if ((data = GameData.resources.read("cufr", -1)) != null && data.length > 0) {
                    int pos = 0;
                    for (int entry = 0; entry < unitTypes * 4; entry++) {
                        for (int axis = 0; axis < 2; axis++) {
                            fireOffsets[axis][entry] = data[pos];
                            pos++;
                        }
                    }
                }
            } catch (Exception e) {}
        }
        int entry = (units[0][unit] - 1) * 4 + dir;
        int fromX = col * tileWidth + units[3][unit] + halfTileWidth + fireOffsets[0][entry];
        int fromY = row * tileHeight + units[4][unit] + halfTileHeight + fireOffsets[1][entry];
        int fromVisible = fromX > 0 && fromX < screenWidth && fromY > 0 && fromY < clipBottom ? 1 : 0;
        int toVisible = targetX > 0 && targetX < screenWidth && targetY > 0 && targetY < clipBottom ? 1 : 0;
        if (fromVisible != 0 || toVisible != 0) {
            for (int shot = 0; shot < maxUnits; shot++) {
                if (shots[0][shot] <= 0) {
                    shots[0][shot] = 1;
                    shots[1][shot] = fromX;
                    shots[2][shot] = fromY;
                    shots[3][shot] = targetX;
                    shots[4][shot] = targetY;
                    return;
                }
            }
            return;
        }
    }

    private final void drawBuilding(Graphics graphics, int building, int mapX, int mapY, boolean overlay) {
        try {
            int lastCol = buildings[1][building] + buildings[3][building] - 1 - viewX;
            int lastRow = buildings[2][building] + buildings[4][building] - 1 - viewY;
            int left = -1;
            int top = -1;
            int rows = visibleRows + 2;
            int cols = visibleCols + 2;
            int mapRows = rows - statusRows;
            if (speed > 0) {
                left = 0;
                top = 0;
                cols -= 2;
                mapRows -= 2;
            }
            int maxCol = left + cols - 1;
            int maxRow = top + mapRows - 1;
            if (lastCol > maxCol) {
                lastCol = maxCol;
            }
            if (lastRow > maxRow) {
                lastRow = maxRow;
            }
            // a building is drawn once, from its last visible cell
            if (!overlay && (mapX - viewX != lastCol || mapY - viewY != lastRow)) {
                return;
            }
            int firstX = buildings[1][building];
            int firstY = buildings[2][building];
            int endX = buildings[1][building] + buildings[3][building] - 1;
            int endY = buildings[2][building] + buildings[4][building] - 1;
            int underCursor = cursorX >= firstX && cursorX <= endX && cursorY >= firstY && cursorY <= endY ? 1 : 0;
            int x = (buildings[1][building] - viewX) * tileWidth + shakeX;
            int y = (buildings[2][building] - viewY) * tileHeight + shakeY;
            int sprite = buildingSpriteBase - 64 + buildings[0][building] - 1;
            int centerX = buildings[14][building];
            int centerY = buildings[15][building];
            if (!overlay) {
                drawSprite(graphics, sprite, x + centerX + spriteInfo[4][sprite], y + centerY + spriteInfo[5][sprite], Graphics.HCENTER | Graphics.VCENTER);
                if (buildings[13][building] > 0 && blink) {
                    drawSprite(graphics, 58, x + centerX + spriteInfo[4][58], y + centerY + spriteInfo[5][58], Graphics.HCENTER | Graphics.VCENTER);
                }
                if (buildings[12][building] > 0 && !blink) {
                    drawSprite(graphics, 72, x + centerX + spriteInfo[4][72], y + centerY + spriteInfo[5][72], Graphics.HCENTER | Graphics.VCENTER);
                }
                return;
            }
            int color = 16711680;
            if (buildings[5][building] != 1) {
                color = 255;
            }
            if (showAllBars || underCursor != 0) {
                if (buildings[12][building] > 0) {
                    drawProductionBar(graphics, building, x, y);
                }
                drawBar(graphics, color, buildings[10][building], x, y - 1, buildings[3][building] * tileWidth - 2);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private final void drawShot(Graphics graphics, int fromX, int fromY, int toX, int toY) {
        graphics.setClip(0, 0, screenWidth, clipBottom);
        int offsetX = 0 + shakeX;
        int offsetY = 0 + shakeY;
        int hitX = toX + random.nextInt() % 5;
        int hitY = toY + random.nextInt() % 5;
        drawEffectSprite(graphics, 89, fromX + offsetX, fromY + offsetY, false, true);
        drawEffectSprite(graphics, 90, hitX + offsetX, hitY + offsetY, false, true);
    }

    private final void stepProgress() {
        progressRed = 0;
        progressGreen = 208;
        progressBlue = 242;
        progressX = 0;
        progressY = 0;
        progressWidth = screenWidth - 1;
        progressHeight = screenHeight - 1;
        try {
            progressBarY = screenHeight - progressCellWidth - progressCellWidth - 2;
            int margin;
            int half = (margin = screenWidth - (screenWidth / (progressCellWidth + 1) - 2) * (progressCellWidth + 1)) / 2;
            progressFillX = half + progress * (screenWidth - (margin + 1)) / (progressTotal - 1);
            progressBarHeight = progressCellWidth + 2;
            progressX = half - 1;
            progressY = progressBarY - 1;
            progressWidth = screenWidth - margin + 2;
            progressHeight = progressBarHeight;
        } catch (Exception e) {}
        drawingProgress = true;
        if (progress > 0 && (progressFillX > lastProgressX + progressCellWidth + 1 || progress >= progressTotal - 2)) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(3L);
            } catch (Exception e) {}
            lastProgressX = progressFillX;
        }
        drawingProgress = false;
        progress++;
    }

    private final void drawProgress(Graphics graphics) {
        graphics.setColor(progressRed, progressGreen, progressBlue);
        if (progressImage == null) {
            graphics.drawRect(progressX, progressY, progressWidth, progressHeight);
        }
        for (int x = progressX + 2; x < progressX + progressWidth - 3; x += progressCellWidth + 1) {
            if (x > progressFillX) {
                graphics.setColor(77, 77, 77);
            }
            if (progressImage == null) {
                graphics.fillRect(x, progressY + 2, progressCellWidth, progressHeight - 3);
            } else if (x <= progressFillX) {
                graphics.drawImage(progressImage, x, progressY + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private final void drawTile(Graphics graphics, int sprite, int col, int row) {
        tileDrawCount++;
        drawSprite(graphics, sprite, col * tileWidth + shakeX, row * tileHeight + shakeY, Graphics.TOP | Graphics.LEFT);
    }

    private final void drawSprite(Graphics graphics, int sprite, int x, int y, int anchor) {
        if (sprite >= spriteCount) {
            drawEffectSprite(graphics, sprite, x, y, false, false);
            return;
        }
        try {
            int drawX = x + spriteInfo[4][sprite];
            int drawY = y + spriteInfo[5][sprite];
            int bottom = this.clipBottom;
            int right = screenWidth;
            if (anchor != (Graphics.TOP | Graphics.LEFT)) {
                bottom += spriteInfo[3][sprite];
                right += spriteInfo[2][sprite];
            }
            if (drawY < bottom && drawX < right) {
                if (sprite >= atlasFirst && sprite < atlasEnd) {
                    // these sprites are cut out of the atlas image on the fly
                    int width = spriteInfo[2][sprite];
                    int height = spriteInfo[3][sprite];
                    if (anchor != (Graphics.TOP | Graphics.LEFT)) {
                        if ((anchor & Graphics.BOTTOM) > 0) {
                            drawY -= spriteInfo[3][sprite];
                        }
                        if ((anchor & Graphics.VCENTER) > 0) {
                            drawY -= spriteCenter[1][sprite];
                        }
                        if ((anchor & Graphics.RIGHT) > 0) {
                            drawX -= spriteInfo[2][sprite];
                        }
                        if ((anchor & Graphics.HCENTER) > 0) {
                            drawX -= spriteCenter[0][sprite];
                        }
                    }
                    if (width > screenWidth - drawX) {
                        width = screenWidth - drawX;
                    }
                    if (height > this.clipBottom - drawY) {
                        height = this.clipBottom - drawY;
                    }
                    graphics.setClip(drawX, drawY, width, height);
                    graphics.drawImage(atlasImage, drawX - spriteInfo[0][sprite], drawY - spriteInfo[1][sprite], Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, screenWidth, this.clipBottom);
                } else {
                    graphics.drawImage(sprites[sprite], drawX, drawY, anchor);
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private final void drawSprite(Graphics graphics, int sprite, int x, int y) {
        drawSprite(graphics, sprite, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private final void drawProductionBar(Graphics graphics, int building, int x, int y) {
        try {
            int width;
            int cells;
            int remaining = (cells = (width = buildings[3][building] * tileWidth - 2) / 11) * buildings[12][building] / buildings[16][building];
            int filled = cells - remaining;
            y -= 2;
            int cellX = x + (width - 11 * cells >> 1);
            int cellY = y - 6;
            for (int cell = 0; cell < cells; cell++) {
                graphics.setColor(0);
                graphics.fillRect(cellX, cellY, 9, 5);
                graphics.setColor(65280);
                if (cell <= filled) {
                    graphics.fillRect(cellX + 1, cellY + 1, 7, 3);
                }
                cellX += 11;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private final void drawUnitAt(Graphics graphics, int unit, int mapX, int mapY, int offsetX, int offsetY) {
        int x = (mapX - viewX) * tileWidth;
        int y = (mapY - viewY) * tileHeight;
        drawUnitSprite(graphics, unit, x + (offsetX + shakeX), y + (offsetY + shakeY));
    }

    private final void drawUnitSprite(Graphics graphics, int unit, int x, int y) {
        try {
            int type = units[0][unit];
            int side = units[8][unit];
            if (type <= 0) {
                return;
            }
            int dir;
            if ((dir = units[9][unit]) > 7) {
                dir -= 8;
            }
            int frame = units[5][unit];
            int base;
            int frameIndex = (base = (2 * (type - 1) + side - 1) * framesPerUnit + dir * 3) + frame;
            if (unitImages[frameIndex] == null) {
                frameIndex = base;
            }
            int lift = 0;
            if (side == 1 && blinkFrame == 0 && frame == 0 && units[15][unit] > 0) {
                lift = -2;
            }
            int centerX = x + halfTileWidth;
            int centerY;
            if ((centerY = y + halfTileHeight + lift) < clipBottom + halfTileHeight) {
                if (type > 2 && side == 2) {
                    int under = frameIndex - framesPerUnit;
                    try {
                        graphics.drawImage(unitImages[under], centerX + unitFrames[4][under], centerY + unitFrames[5][under], Graphics.HCENTER | Graphics.VCENTER);
                    } catch (Exception e) {}
                    frameIndex = under + framesPerUnit;
                }
                if (type <= 2) {
                    int shadow = (2 * (type - 1) + side - 1) * framesPerUnit + 13;
                    try {
                        graphics.drawImage(unitImages[shadow], centerX + unitFrames[4][shadow], y + tileHeight - 2 + unitFrames[5][shadow], Graphics.BOTTOM | Graphics.HCENTER);
                    } catch (Exception e) {}
                }
                graphics.drawImage(unitImages[frameIndex], centerX + unitFrames[4][frameIndex], centerY + unitFrames[5][frameIndex], Graphics.HCENTER | Graphics.VCENTER);
            }
            if (units[15][unit] > 0 || showAllBars || units[1][unit] == cursorX && units[2][unit] == cursorY) {
                int health = units[10][unit];
                int width = tileWidth - 2;
                int barX = x + 1;
                int barY = y + 2 - 4 + lift;
                int color = 16711680;
                if (units[8][unit] != 1) {
                    color = 255;
                }
                drawBar(graphics, color, health, barX, barY, width);
                if (units[0][unit] == harvesterType) {
                    drawBar(graphics, 65280, units[27][unit], barX, barY - 5, width);
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private final void drawTopBar(Graphics graphics) {
        int barHeight;
        int iconY = ((barHeight = MenuScreen.font.getHeight() + 4) >> 1) - 1;
        topBarHeight = barHeight;
        try {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            screenHeight = getHeight();
            int clipBottom = this.clipBottom;
            this.clipBottom = screenHeight;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, barHeight);
            graphics.setColor(65535);
            graphics.drawLine(0, barHeight - 1, screenWidth, barHeight - 1);
            graphics.setColor(MenuScreen.textColor);
            String moneyText = String.valueOf(money[1]);
            int textWidth = MenuScreen.font.stringWidth(moneyText);
            int x = screenWidth - 2 - textWidth;
            MenuScreen.font.draw(graphics, moneyText, x, 1, Graphics.TOP | Graphics.LEFT);
            x -= 3;
            drawSprite(graphics, 67, x, iconY, Graphics.VCENTER | Graphics.RIGHT);
            if (clockText == null || seconds != shownSeconds || minutes != shownMinutes) {
                shownSeconds = seconds;
                shownMinutes = minutes;
                clockText = new StringBuffer().append(String.valueOf(minutes)).append(":").toString();
                if (minutes < 10) {
                    clockText = new StringBuffer().append("0").append(clockText).toString();
                }
                if (seconds < 10) {
                    clockText = new StringBuffer().append(clockText).append("0").toString();
                }
                clockText = new StringBuffer().append(clockText).append(String.valueOf(seconds)).toString();
            }
            if (objectPreview) {
                clockText = new StringBuffer().append("object-").append(objectNumber).toString();
            }
            drawSprite(graphics, 68, 2, iconY, Graphics.VCENTER | Graphics.LEFT);
            int clockX = 2 + (spriteInfo[2][68] + 2);
            MenuScreen.font.draw(graphics, clockText, clockX, 1, Graphics.TOP | Graphics.LEFT);
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY() + barHeight);
            this.clipBottom = clipBottom;
        } catch (Exception e) {}
        screenHeight = getHeight() - barHeight;
    }

    private final void drawEffectSprite(Graphics graphics, int sprite, int x, int y, boolean mirrored, boolean centered) {
        try {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            try {
                int width = spriteInfo[2][sprite];
                int height = spriteInfo[3][sprite];
                int sheet = 0;
                if (mirrored) {
                    sheet = 1;
                }
                int drawX;
                if (!mirrored) {
                    drawX = x + spriteInfo[4][sprite];
                } else {
                    drawX = x - spriteInfo[4][sprite];
                }
                int drawY = y + spriteInfo[5][sprite];
                if (centered) {
                    drawX -= spriteCenter[0][sprite];
                    drawY -= spriteCenter[1][sprite];
                }
                int srcX = spriteInfo[0][sprite];
                if (mirrored) {
                    srcX = effectImages[0].getWidth() - spriteInfo[0][sprite] - spriteInfo[2][sprite];
                }
                if (drawY + height > clipBottom) {
                    height = clipBottom - drawY;
                }
                if (drawX + width > screenWidth) {
                    width = screenWidth - drawX;
                }
                if (width > 0 && height > 0) {
                    graphics.setClip(drawX, drawY, width, height);
                    graphics.drawImage(effectImages[sheet], drawX - srcX, drawY - spriteInfo[1][sprite], Graphics.TOP | Graphics.LEFT);
                }
            } catch (Exception e) {}
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        } catch (Exception e) {
            return;
        }
    }

    final int randomPercent() {
        return Math.abs(random.nextInt() % 100);
    }

    private final void drawUnit(Graphics graphics, int unit) {
        drawUnitAt(graphics, unit, units[1][unit], units[2][unit], units[3][unit], units[4][unit]);
    }

    private static byte[] toBytes(int value) {
        byte[] bytes = new byte[2];
        int high = value / 256;
        int low = value - 256 * high;
        bytes[0] = toByte(high);
        bytes[1] = toByte(low);
        return bytes;
    }

    private static int toUnsignedShort(byte high, byte low) {
        return 256 * unsigned(high) + unsigned(low);
    }

    static final int readUnsignedShort(byte high, byte low) {
        return 256 * unsigned(high) + unsigned(low);
    }

    static final byte[] writeShort(int value) {
        if (value < 0) {
            value = 65536 + value;
        }
        byte[] bytes = new byte[2];
        int high = value / 256;
        int low = value - 256 * high;
        bytes[0] = toByte(high);
        bytes[1] = toByte(low);
        return bytes;
    }

    static final int readShort(byte high, byte low) {
        int value;
        if ((value = 256 * unsigned(high) + unsigned(low)) > 32767) {
            value -= 65536;
        }
        return value;
    }

    public final void run() {
        radar = new UnitAi(this);
        texts = GameData.resources.readTable("st");
        GameData.load();
        loading = false;
        if (inMenu) {
            saveOnExit = false;
            openMenu();
            saveOnExit = true;
            menu.run();
        }
        boolean wasInMenu = inMenu;
        while (alive) {
            startLevel();
            long lastKeyTime = 0L;
            turboMode = false;
            while (running) {
                if (inMenu) {
                    wasInMenu = inMenu;
                    menu.run();
                    continue;
                }
                if (inMenu != wasInMenu) {
                    wasInMenu = inMenu;
                    break;
                }
                try {
                    Thread.sleep(7L);
                } catch (Exception e) {}
                if (currentKey != 0) {
                    // key repeat timing
                    long sinceKey;
                    if ((sinceKey = System.currentTimeMillis() - lastKeyTime) >= keyDelay * 3L) {
                        keyDelay = 0L;
                    } else {
                        keyDelay = (keyDelay * 3L - sinceKey) / 3L;
                    }
                    for (int wait = 0; wait < keyDelay; wait++) {
                        try {
                            Thread.sleep(3L);
                        } catch (Exception e) {}
                        if (currentKey == 0 || keyJustPressed) {
                            break;
                        }
                    }
                    if (currentKey != 0 && (actionKeyPending || moveKeyPending)) {
                        processKey();
                        actionKeyPending = false;
                    }
                    keyDelay = repeatDelay;
                    if (keyJustPressed) {
                        keyJustPressed = false;
                        keyDelay = firstRepeatDelay;
                    }
                    lastKeyTime = System.currentTimeMillis();
                }
                checkGameOver();
                buildPanelOpen = selection == 122;
                playing = !(menuOpen || dialogOpen || exiting || gameOver || gameOverShown || gameOverReady);
                if (messageLines != null) {
                    playing = false;
                }
                if (playing && turboMode && System.currentTimeMillis() > turboStart + turboDuration) {
                    playing = false;
                }
                speedFactor = speed;
                if (turboMode) {
                    speedFactor++;
                }
                if (speedFactor == 3) {
                    speedFactor++;
                }
                if (gameOverShown) {
                    playing = false;
                    if (!gameOverReady && System.currentTimeMillis() > gameOverTime + 1777L) {
                        gameOverReady = true;
                    }
                }
                if (exiting) {
                    break;
                }
                tick();
            }
            if (exiting) {
                break;
            }
        }
        showLoading = false;
        showWaitScreen();
        try {
            Thread.sleep(7L);
        } catch (Exception e) {}
        GameData.progressChanged = true;
        GameData.save();
        GameMidlet.exit();
    }

    private final void saveGame() {
        saveOnExit = false;
        byte[] data = GameData.saveData;
        for (int index = 42; index < data.length; index++) {
            data[index] = 0;
        }
        data[8] = 1;
        data[9] = (byte) GameData.level;
        int pos = 42;
        for (int side = 0; side < money.length; side++) {
            byte[] bytes = toBytes(money[side]);
            data[pos] = bytes[0];
            pos++;
            data[pos] = bytes[1];
            pos++;
        }
        for (int slot = 0; slot < maxBuildings; slot++) {
            for (int field = 0; field < buildings.length; field++) {
                data[pos] = (byte) buildings[field][slot];
                pos++;
            }
        }
        for (int unit = 0; unit < maxUnits; unit++) {
            if (units[0][unit] > 0 && units[12][unit] >= 0) {
                units[12][unit] = -10;
            }
            for (int field = 0; field < 15; field++) {
                data[pos] = (byte) units[field][unit];
                pos++;
            }
        }
        data[pos] = (byte) viewX;
        pos++;
        data[pos] = (byte) viewY;
        pos++;
        data[pos] = (byte) cursorX;
        pos++;
        data[pos] = (byte) cursorY;
        pos++;
        data[pos] = speed;
        pos++;
        data[pos] = seconds;
        pos++;
        data[pos] = minutes;
        pos++;
        byte[] oreData = new byte[(maxX + 1) * (maxY + 1) + 2];
        int index = 0;
        for (int y = 0; y <= maxY; y++) {
            for (int x = 0; x <= maxX; x++) {
                oreData[index] = ore[x][y];
                index++;
            }
        }
        byte[] packed = GameData.pack(oreData);
        byte[] end = toBytes(pos + 2 + packed.length);
        data[pos] = end[0];
        pos++;
        data[pos] = end[1];
        pos++;
        int packedIndex = 0;
        for (; packedIndex < packed.length && pos < data.length; pos++, packedIndex++) {
            data[pos] = packed[packedIndex];
        }
        GameData.savedLevel = GameData.level;
        GameData.savedGame = 1;
        GameData.saveData = data;
        GameData.save();
    }

    private static void saveSettings() {
        GameData.save();
    }

    private final void updateViewSize() {
        drawTopBar(null);
        fullCols = screenWidth / tileWidth;
        fullRows = (screenHeight - statusHeight) / tileHeight;
        visibleCols = fullCols;
        visibleRows = fullRows;
        if (visibleCols * tileWidth < screenWidth) {
            visibleCols++;
        }
        if (visibleRows * tileHeight < screenHeight) {
            visibleRows++;
        }
        viewCols = fullCols;
        viewRows = fullRows;
        baseViewRows = viewRows;
    }

    private final void newGame() {
        placeBases();
        spawnStartUnits();
        cursorX = units[1][0];
        cursorY = units[2][0];
        lastCursorX = maxX / 2;
        lastCursorY = maxY / 2;
        markBuildings();
        markUnits();
        seconds = 0;
        minutes = 0;
        elapsed = 0L;
        gameTime = 0L;
        clockStart = System.currentTimeMillis();
    }

    private final void placeObject(int object, int left, int top) {
        int objectSize = objectWidth * objectHeight;
        try {
            if (objectData == null) {
                String name = "obg";
                objectData = GameData.resources.read(name, GameData.resources.length(name));
            }
            int pos = object * objectSize;
            for (int y = top; y < top + objectHeight; y++) {
                for (int x = left; x < left + objectWidth; x++) {
                    byte tile = objectData[pos];
                    try {
                        if (tile != 0) {
                            if (tile - 64 >= 0 && tile - 64 < oreLevels) {
                                if (tile >= 64) {
                                    tile -= 64;
                                }
                                ore[x][y] = (byte) (100 * tile / (oreLevels - 1));
                                if (ore[x][y] > 0) {
                                    terrain[x][y] = 0;
                                    occupancy[x][y] = 0;
                                }
                            } else {
                                terrain[x][y] = tile;
                                if (tile >= solidTerrain) {
                                    occupancy[x][y] = tile;
                                    ore[x][y] = 0;
                                } else {
                                    occupancy[x][y] = 0;
                                }
                            }
                        }
                    } catch (Exception e) {}
                    pos++;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private final void followCursor() {
        if (cursorX < viewX) {
            viewX = cursorX;
        }
        if (cursorY < viewY) {
            viewY = cursorY;
        }
        int extraX = 0;
        int extraY = 0;
        if (selection >= 123) {
            extraX = placeWidth - 1;
            extraY = placeHeight - 1;
        }
        if (cursorX + extraX > viewX + viewCols - 1) {
            viewX = cursorX - viewCols + 1 + extraX;
        }
        if (cursorY + extraY > viewY + viewRows - 1) {
            viewY = cursorY - viewRows + 1 + extraY;
        }
    }

    public final void showNotify() {
        super.showNotify();
        tick();
    }

    public static final void playSound(int sound) {
        if (GameData.level < 1 && sound < soundCount) {
            return;
        }
        if (sound >= soundCount) {
            return;
        }
        if (GameData.soundOn) {
            if (SoundPlayer.player == null) {
                SoundPlayer.init(GameMidlet.canvas);
            }
            SoundPlayer.play(sound);
        }
    }

    public static void resumeSound() {
        SoundPlayer.resume();
    }

    public static void stopSound() {
        SoundPlayer.stop();
    }

    private final void placeBases() {
        try {
            int x = levelData[3];
            int y = levelData[4];
            int rangeX = maxX - 3;
            int rangeY = maxY - 3;
            if (randomMap) {
                x = nextNoise() * rangeX / 100;
                y = nextNoise() * rangeY / 100;
            }
            placeBuilding(-1, 1, 1, x, y, false);
            int enemyX;
            int enemyY;
            if (!randomMap) {
                enemyX = levelData[6];
                enemyY = levelData[7];
            } else {
                enemyX = rangeX - x;
                enemyY = rangeY - y;
            }
            placeBuilding(-1, 1, 2, enemyX, enemyY, false);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private final void spawnStartUnits() {
        int[] counts = {startUnitCounts[0], startUnitCounts[1]};
        int[] spawned = new int[2];
        int[] types = {startUnitTypes[0], startUnitTypes[1]};
        for (int side = 1; side <= 2; side++) {
            for (int slot = 0; slot < maxBuildings; slot++) {
                if (buildings[0][slot] > 0 && buildings[5][slot] == side && buildings[6][slot] > 0) {
                    for (int count = 0; count < counts[side - 1]; count++) {
                        spawnUnit(types[side - 1], side, true, buildings[1][slot], buildings[2][slot]);
                        spawned[side - 1]++;
                    }
                }
            }
        }
    }

    private final void harvest() {
        for (int unit = 0; unit < maxUnits; unit++) {
            if (units[0][unit] > 0 && units[0][unit] == harvesterType && units[27][unit] < 100 && ore[units[1][unit]][units[2][unit]] > 0) {
                ore[units[1][unit]][units[2][unit]] -= harvestRate * (speedFactor + 1);
                units[27][unit] += harvestRate * (speedFactor + 1);
                if (ore[units[1][unit]][units[2][unit]] < 0) {
                    units[27][unit] += ore[units[1][unit]][units[2][unit]];
                    ore[units[1][unit]][units[2][unit]] = 0;
                }
            }
        }
    }

    final int price(int kind) {
        int cost = costUnit * buildTime(kind);
        if (kind == 33) {
            cost = 4000;
        }
        return cost;
    }

    private static int buildTime(int kind) {
        int time = 4;
        switch (kind) {
            case 2:
                time = 5;
                break;
            case 3:
                time = 15;
                break;
            case 4:
                time = 7;
                break;
            case 5:
                time = 11;
                break;
            case 33:
                time = 5;
                break;
            case 34:
                time = 6;
                break;
            case 35:
                time = 21;
                break;
            case 36:
                time = 9;
                break;
            case 37:
                time = 19;
                break;
            default:
                break;
        }
        return time;
    }

    private final void drawResultArrow(Graphics graphics) {
        if (arrowImage != null) {
            graphics.setClip(0, 0, screenWidth, getHeight());
            graphics.drawImage(arrowImage, -(arrowImage.getWidth() >> 1), getHeight() - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    private final void drawStatus(Graphics graphics, String text) {
        graphics.setFont(MenuScreen.systemFont);
        int barHeight = MenuScreen.font.getHeight() + 3;
        if (showStatusBar) {
            barHeight = statusHeight;
        }
        int y = screenHeight - barHeight;
        int width = MenuScreen.font.stringWidth(text);
        MenuScreen.font.draw(graphics, text, (screenWidth - statusIconWidth - width >> 1) + statusIconWidth, y + 3, Graphics.TOP | Graphics.LEFT);
        statusTextY -= MenuScreen.font.getHeight() + 5;
    }

    private final void killUnit(int unit) {
        int id = unit + 1;
        units[10][unit] = 0;
        int x = units[1][unit];
        int y = units[2][unit];
        if (occupancy[x][y] == id) {
            occupancy[x][y] = 0;
        }
        try {
            if (occupancy[x - 1][y] == id) {
                occupancy[x - 1][y] = 0;
            }
        } catch (Exception e) {}
        try {
            if (occupancy[x + 1][y] == id) {
                occupancy[x + 1][y] = 0;
            }
        } catch (Exception e) {}
        try {
            if (occupancy[x][y - 1] == id) {
                occupancy[x][y - 1] = 0;
            }
        } catch (Exception e) {}
        try {
            if (occupancy[x][y + 1] == id) {
                occupancy[x][y + 1] = 0;
            }
        } catch (Exception e) {}
        try {
            craters[x][y] = 78;
        } catch (Exception e) {}
        if (units[0][unit] > 2) {
            addEffect(8, x, y);
            try {
                craters[x][y] = 77;
            } catch (Exception e) {}
            pendingSound = 1;
        } else {
            addEffect(1, x, y);
            pendingSound = 0;
        }
        units[0][unit] = 0;
        for (int other = 0; other < maxUnits; other++) {
            if (units[7][other] == unit + 1) {
                units[7][other] = 0;
            }
        }
        if (selection == unit) {
            selection = -1;
        }
        nextCheckTime = System.currentTimeMillis() + 1377L;
        if (units[8][unit] == 1) {
            playerLost = true;
        }
    }

    private final boolean spawnUnit(int type, int side, boolean nearby, int x, int y) {
        if (type >= 1 && side >= 1) {
            int count = 0;
            for (int unit = 0; unit < maxUnits; unit++) {
                if (units[0][unit] > 0 && units[8][unit] == side) {
                    count++;
                }
            }
            // A side may have at most maxUnits - 2 live units.
            if (count >= maxUnits - 2) {
                return false;
            }
            int spawnX = 0;
            int spawnY = 0;
            int slot;
            // If every slot is taken no unit is added.
            for (slot = 0; slot < maxUnits && units[0][slot] > 0; slot++) {}
            if (slot >= maxUnits) {
                return false;
            }
            int moveSpeed = 1;
            if (type > 4) {
                moveSpeed = 2;
            }
            if (type == 4) {
                moveSpeed = 4;
            }
            int blocked = 1;
            int tries = 100;
            if (nearby) {
                // search free cells in growing squares around the given point
                tries = 7;
                int radius = 0;
                search:
                for (; tries > 0; tries--) {
                    for (int row = y - radius; row <= y + radius; row++) {
                        for (int col = x - radius; col <= x + radius; col++) {
                            try {
                                if (occupancy[col][row] <= 0) {
                                    spawnX = col;
                                    spawnY = row;
                                    break search;
                                }
                            } catch (Exception e) {}
                        }
                    }
                    radius++;
                }
            } else {
                for (; blocked != 0 && tries > 0; blocked = occupancy[spawnX][spawnY] > 0 ? 1 : 0, tries--) {
                    spawnX = maxX * randomPercent() / 100;
                    spawnY = maxY * randomPercent() / 100;
                }
            }
            if (tries <= 0) {
                return false;
            }
            for (int field = 0; field < units.length; field++) {
                units[field][slot] = 0;
            }
            units[0][slot] = type;
            units[1][slot] = spawnX;
            units[2][slot] = spawnY;
            units[3][slot] = 0;
            units[4][slot] = 0;
            units[5][slot] = 0;
            units[7][slot] = 0;
            units[8][slot] = side;
            units[10][slot] = 100;
            units[11][slot] = moveSpeed;
            units[12][slot] = -1;
            occupancy[spawnX][spawnY] = (short) (slot + 1);
            return true;
        }
        return false;
    }

    private final void markUnits() {
        for (int unit = 0; unit < maxUnits; unit++) {
            try {
                if (units[0][unit] > 0) {
                    byte id = (byte) (unit + 1);
                    int x = units[1][unit];
                    int y = units[2][unit];
                    occupancy[x][y] = id;
                    int dir;
                    if ((dir = units[9][unit]) > 7) {
                        switch (dir - 8) {
                            case 0:
                                x--;
                                break;
                            case 1:
                                x++;
                                break;
                            case 2:
                                y--;
                                break;
                            case 3:
                                y++;
                                break;
                            default:
                                break;
                        }
                        occupancy[x][y] = id;
                    }
                }
            } catch (Exception e) {}
        }
    }

    private final boolean canBuild(int type, int side) {
        if (buildingAllowed[type - 1][side - 1] <= 0) {
            return false;
        }
        if (type > 2 && !hasPower(side)) {
            return false;
        }
        return true;
    }

    final boolean hasPower(int side) {
        int others = 0;
        int plants = 0;
        for (int slot = 0; slot < maxBuildings; slot++) {
            if (buildings[0][slot] > 0 && buildings[5][slot] == side) {
                if (buildings[0][slot] == 2) {
                    plants++;
                } else {
                    others++;
                }
            }
        }
        if (plants * 4 >= others) {
            return true;
        }
        return false;
    }

    final int occupantAt(int x, int y) {
        short occupant = 100;
        try {
            occupant = occupancy[x][y];
        } catch (Exception e) {}
        return occupant;
    }

    private final boolean hasBuilding(int type, int side) {
        for (int slot = 0; slot < maxBuildings; slot++) {
            if (buildings[0][slot] == type && buildings[5][slot] == side) {
                return true;
            }
        }
        return false;
    }

    final int blockerAt(int unit, int x, int y, boolean crush) {
        short occupant = 100;
        try {
            // heavy units run over light enemy units
            if ((occupant = occupancy[x][y]) > 0 && occupant <= maxUnits && units[0][unit] > 2 && units[0][unit] != 4 && units[0][occupant - 1] <= 2
                    && units[8][unit] != units[8][occupant - 1]) {
                int victim = occupant - 1;
                occupant = 0;
                if (crush) {
                    killUnit(victim);
                }
            }
        } catch (Exception e) {}
        return occupant;
    }

    private boolean targetInRange(int unit, int target) {
        int range = this.attackRange;
        if (units[0][unit] == 4) {
            range = 4;
        }
        if (units[0][unit] == 5) {
            range = 5;
        }
        int x = units[1][unit];
        int y = units[2][unit];
        int offsetX = units[3][unit];
        int offsetY = units[4][unit];
        if (offsetX >= halfTileWidth) {
            x++;
        }
        if (offsetX <= -halfTileWidth) {
            x--;
        }
        if (offsetY >= halfTileHeight) {
            y++;
        }
        if (offsetY <= -halfTileHeight) {
            y--;
        }
        for (int pass = 0; pass < 1; pass++) {
            int lookX = x;
            int lookY = y;
            for (int step = 0; step < range; step++) {
                lookX--;
                if (occupantAt(lookX, lookY) == target) {
                    return true;
                }
            }
        }
        return false;
    }

    static void releaseSound() {
        if (GameData.audioReady) {
            try {
                SoundPlayer.close();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private final void drawMessageBox(Graphics graphics) {
        try {
            int lineHeight = MenuScreen.font.getHeight() + lineSpacing();
            graphics.setFont(MenuScreen.systemFont);
            int shown = 0;
            int maxLines = textBoxHeight / lineHeight;
            int lines;
            if ((lines = messageLines.length - this.messageLine) > maxLines) {
                lines = maxLines;
            }
            int height = lineHeight * lines;
            int boxWidth = textBoxWidth + 6;
            int boxHeight = height + 7;
            int x = screenWidth - textBoxWidth >> 1;
            x += 6;
            int y = screenHeight - height >> 1;
            if (x - 4 < 0) {
                x = 4;
            }
            if (x + textBoxWidth > screenWidth) {
                x = screenWidth - textBoxWidth;
            }
            if (y - 4 < 0) {
                y = 4;
            }
            if (y + height > screenHeight) {
                y = screenHeight - height;
            }
            int boxX = x - 1 - 3;
            int boxY = y - 4;
            graphics.setColor(0);
            MenuScreen.fillAlphaRect(graphics, boxX, boxY, boxWidth, boxHeight, 0, 180);
            graphics.setColor(16777215);
            graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
            int line = this.messageLine;
            for (; line < messageLines.length && shown < maxLines; shown++, line++) {
                MenuScreen.font.draw(graphics, messageLines[line], x, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
