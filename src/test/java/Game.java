import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Boots GameMidlet in MicroEmulator headless, inside the test JVM, and drives it through its keys
 * as a player would.
 */
final class Game {
    static final int SELECT = Canvas.KEY_NUM5;
    static final int BACK = Canvas.KEY_POUND;
    static final int STAR = Canvas.KEY_STAR;
    /**
     * Canvas defines no soft-key constants, so these are given as raw negative key codes.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * Ninety seconds before any wait gives up and fails.
     */
    private static final long TIMEOUT = 90000L;

    private Game() {
    }

    static GameScreen screen() {
        if (GameMidlet.canvas == null) {
            // The game boots once per JVM; later calls reuse it, so every test shares one running
            // game and its state carries over. The system class loader makes the emulator use the
            // same GameMidlet class whose statics the tests read.
            Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
            waitFor("GameMidlet to start the game screen", () -> GameMidlet.canvas != null);
        }
        return GameMidlet.canvas;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every millisecond; on timeout it dumps every thread's stack, then fails.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                dumpThreads();
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                // An interrupted wait counts as a failure.
                throw new AssertionError(e);
            }
        }
    }

    /** Shows where the game's threads stand when a wait times out. */
    private static void dumpThreads() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            System.err.println(thread.getKey());
            for (StackTraceElement frame : thread.getValue()) {
                System.err.println("    " + frame);
            }
        }
    }

    /**
     * Presses and releases a key once, then waits until it is handled and the game thread has
     * gone back to sleep, so that the next key cannot fall into the middle of this one.
     */
    static void press(int key) {
        GameScreen screen = screen();
        if (GameScreen.inMenu) {
            MenuScreen menu = screen.menu;
            screen.keyPressed(key);
            screen.keyReleased(key);
            // Done only when the key is handled, its code cleared, no release is pending and the
            // game thread is asleep again.
            waitFor("the menu to handle key " + key, () -> menu.keyHandled && menu.keyCode == 0 && !menu.releasePending && idle(screen));
        } else {
            screen.keyPressed(key);
            screen.keyReleased(key);
            waitFor("the game to handle key " + key,
                    () -> screen.keyHandled && screen.currentKey == 0 && !screen.keyReleasePending && idle(screen));
        }
    }

    private static boolean idle(GameScreen screen) {
        // TIMED_WAITING is taken as the game thread sleeping between frames; any other state
        // counts as busy.
        return screen.thread.getState() == Thread.State.TIMED_WAITING;
    }

    static void press(int key, int times) {
        for (int n = 0; n < times; n++) {
            press(key);
        }
    }

    /** The menu when it is ready for keys. */
    static MenuScreen menu() {
        GameScreen screen = screen();
        waitFor("the menu", () -> GameScreen.inMenu && screen.menu != null && screen.menu.ready && screen.menu.items != null);
        return screen.menu;
    }

    /** Passes the first-run sound choice (sound off) and the intro, or leaves a level, to the main menu. */
    static MenuScreen mainMenu() {
        GameScreen screen = screen();
        if (!GameScreen.inMenu) {
            inGameMenuItem(6);
        }
        MenuScreen menu = menu();
        // Menu type 3 is the first-run sound question: 8 moves to the second choice, sound off,
        // and select confirms it.
        if (menu.menuType == 3) {
            press(Canvas.KEY_NUM8);
            press(SELECT);
        }
        // The right soft key backs out of help pages and submenus until the main menu, type 0, is
        // showing.
        while (menu.showHelp || menu.menuType != 0) {
            press(RIGHT_SOFT);
        }
        return menu;
    }

    /** Chooses an item of the main menu. */
    static void mainMenuItem(int item) {
        MenuScreen menu = mainMenu();
        // Checked again after each step, because the menu can skip items, as it skips Continue
        // when there is nothing to continue.
        while (menu.selected != item) {
            press(menu.selected < item ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
        }
        press(SELECT);
    }

    /** Starts level 1 from the main menu and waits until it is on the screen. */
    static GameScreen newGame() {
        mainMenuItem(0);
        press(SELECT);
        return level();
    }

    /** Waits for the level to be laid out and playing. */
    static GameScreen level() {
        GameScreen screen = screen();
        waitFor("a level on the screen", () -> !GameScreen.inMenu && screen.mapVisible && screen.units != null && screen.running);
        return screen;
    }

    /** Marks every tip seen and closes the one on the screen, so that play goes on. */
    static GameScreen quiet() {
        GameScreen screen = level();
        // Bytes 10 to 41 are the tip-seen flags; this marks them in memory only and writes nothing
        // to the store.
        for (int tip = 10; tip < 42; tip++) {
            GameData.saveData[tip] = 1;
        }
        while (screen.messageLines != null) {
            // A tip ignores keys until messageTime has passed; a long tip pages instead of
            // closing, so each page waits again.
            waitFor("the tip to take keys", () -> System.currentTimeMillis() > screen.messageTime);
            press(SELECT);
        }
        return screen;
    }

    /** Opens the in-game menu with '#' and chooses an item. */
    static void inGameMenuItem(int item) {
        GameScreen screen = quiet();
        // A finished game first needs its result dismissed, then the next level's tips cleared.
        if (screen.gameOver) {
            waitFor("the result to take keys", () -> screen.gameOverReady);
            press(SELECT);
            quiet();
        }
        // Back first drops a selection, a command or the command bar, then opens the menu.
        for (int tries = 0; !screen.menuOpen && tries < 5; tries++) {
            press(BACK);
        }
        while (screen.menuIndex != item) {
            press(Canvas.KEY_NUM8);
        }
        press(SELECT);
    }

    /** Moves the cursor with the digit keys. */
    static void moveCursorTo(int x, int y) {
        GameScreen screen = screen();
        while (screen.cursorX != x || screen.cursorY != y) {
            int key = Canvas.KEY_NUM5;
            if (screen.cursorY > y) {
                key = Canvas.KEY_NUM2;
            } else if (screen.cursorY < y) {
                key = Canvas.KEY_NUM8;
            } else if (screen.cursorX > x) {
                key = Canvas.KEY_NUM4;
            } else {
                key = Canvas.KEY_NUM6;
            }
            press(key);
        }
    }

    /** Stops play (as an open dialog does) so that a test may set the level up by hand. */
    static GameScreen paused() {
        GameScreen screen = quiet();
        // dialogOpen halts play; the wait makes sure the game thread no longer changes the tables
        // while a test edits them.
        screen.dialogOpen = true;
        waitFor("play to stop", () -> !screen.playing);
        return screen;
    }

    static void resume(GameScreen screen) {
        screen.dialogOpen = false;
        waitFor("play to go on", () -> screen.playing);
    }

    /** Level 1 laid out afresh (from the main menu, or through the in-game menu's restart). */
    static GameScreen freshLevel() {
        GameScreen screen = screen();
        // Restart through the in-game menu only serves while level 1 is being played; in every
        // other case a new game is started from the main menu.
        if (GameScreen.inMenu || screen.gameOver || GameData.level != 1) {
            newGame();
        } else {
            inGameMenuItem(5);
        }
        quiet();
        int headquarters = building(1, 1);
        // Tests act on the headquarters only once its rows 17 and 12 show it finished, the same
        // check PlayTest waits on.
        waitFor("the headquarters to be built", () -> screen.buildings[17][headquarters] == 0 && screen.buildings[12][headquarters] <= 0);
        return screen;
    }

    /** The slot of a building of that side and type, -1 when there is none. */
    static int building(int side, int type) {
        GameScreen screen = screen();
        for (int slot = 0; slot < screen.maxBuildings; slot++) {
            // Buildings keep their type in row 0 and their side in row 5; units keep their type in
            // row 0, zero when gone, and their side in row 8.
            if (screen.buildings[0][slot] == type && screen.buildings[5][slot] == side) {
                return slot;
            }
        }
        return -1;
    }

    /** The first live unit of that side. */
    static int unit(int side) {
        GameScreen screen = screen();
        for (int unit = 0; unit < screen.maxUnits; unit++) {
            if (screen.units[0][unit] > 0 && screen.units[8][unit] == side) {
                return unit;
            }
        }
        return -1;
    }

    static int count(int side) {
        GameScreen screen = screen();
        int count = 0;
        for (int unit = 0; unit < screen.maxUnits; unit++) {
            if (screen.units[0][unit] > 0 && screen.units[8][unit] == side) {
                count++;
            }
        }
        return count;
    }

    /** A cell where the player may place a building of that type, found with the game's own check. */
    static int[] site(int type) {
        GameScreen screen = screen();
        int headquarters = building(1, 1);
        int x0 = screen.buildings[1][headquarters];
        int y0 = screen.buildings[2][headquarters];
        // Squares of half-width 2 to 5 around the headquarters; each square includes the smaller
        // ones, so inner cells are tried again.
        for (int distance = 2; distance < 6; distance++) {
            for (int y = y0 - distance; y <= y0 + distance; y++) {
                for (int x = x0 - distance; x <= x0 + distance; x++) {
                    // The last argument true asks placeBuilding only to check the site; built
                    // passes false to place for real.
                    if (x >= 0 && y >= 0 && (Boolean) call(screen, "placeBuilding", -1, type, 1, x, y, true)) {
                        return new int[] {x, y};
                    }
                }
            }
        }
        throw new AssertionError("no site for a building of type " + type);
    }

    /** Places a finished building of the player's on a site the game accepts; play must be paused. */
    static int built(int type) {
        GameScreen screen = screen();
        int[] site = site(type);
        call(screen, "placeBuilding", -1, type, 1, site[0], site[1], false);
        // Occupancy holds a building's slot plus 32 and a unit's index plus 1: slot 3 shows as 35.
        int slot = screen.occupancy[site[0]][site[1]] - 32;
        // Row 17 zero, row 12 -1 and full health in row 10 make the building count as finished.
        screen.buildings[17][slot] = 0;
        screen.buildings[12][slot] = -1;
        screen.buildings[10][slot] = 100;
        return slot;
    }

    /** Takes every unit and building of a side off the tables, as if all were destroyed. */
    static void clearSide(int side) {
        GameScreen screen = screen();
        for (int unit = 0; unit < screen.maxUnits; unit++) {
            if (screen.units[8][unit] == side) {
                // Only row 0 is cleared; the occupancy grid keeps their cells.
                screen.units[0][unit] = 0;
            }
        }
        for (int slot = 0; slot < screen.maxBuildings; slot++) {
            if (screen.buildings[5][slot] == side) {
                screen.buildings[0][slot] = 0;
            }
        }
    }

    /** A free cell whose right-hand neighbour is free too, away from both bases. */
    static int[] openGround() {
        GameScreen screen = screen();
        for (int y = screen.maxY / 2; y < screen.maxY; y++) {
            for (int x = screen.maxX / 3; x < screen.maxX - 1; x++) {
                // Three free cells in a row, x to x + 2, since tests spawn units at x and x + 2;
                // the bound on x keeps x + 2 within maxX.
                if (screen.occupancy[x][y] == 0 && screen.occupancy[x + 1][y] == 0 && screen.occupancy[x + 2][y] == 0) {
                    return new int[] {x, y};
                }
            }
        }
        throw new AssertionError("no open ground");
    }

    /** Calls a method of the game by name, private ones too. */
    static Object call(Object target, String name, Object... args) {
        // Only the target's own class is searched, and the first method matching name and argument
        // count wins; invoke unboxes the arguments.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }
}
