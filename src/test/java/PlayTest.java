/*
 * Plays level 1 in the emulated game to check the cursor and view, unit orders, building and
 * training, repair and sale, the radar, combat, harvesting, the enemy AI, saving and restoring,
 * the end of a game, tips and sound. Tests that need a set-up pause play with Game.paused, edit
 * the unit, building and money tables or call private methods through Game.call, then resume and
 * wait for the game thread to react. The tests read the tables as follows: units row 0 is the type
 * and row 8 the side, buildings row 5 is the side, and occupancy holds a unit's index plus one or
 * a building's slot plus 32.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

import org.junit.Test;

public class PlayTest {

    @Test
    public void cursorKeysMoveTheCursorAndTheViewFollowsItWithinTheMap() {
        GameScreen screen = Game.freshLevel();
        int x = screen.cursorX;
        Game.press(Canvas.KEY_NUM6);
        assertEquals(x + 1, screen.cursorX);
        // Pressing one more time than the map's size pushes the cursor against the far edge, where
        // it stays at maxX and maxY.
        Game.press(Canvas.KEY_NUM6, screen.maxX + 1);
        Game.press(Canvas.KEY_NUM8, screen.maxY + 1);
        assertEquals(screen.maxX, screen.cursorX);
        assertEquals(screen.maxY, screen.cursorY);
        // The view's last column and row then end exactly at the map's edge: the view scrolled,
        // but not past the map.
        assertEquals(screen.maxX + 1, screen.viewX + screen.viewCols);
        assertEquals(screen.maxY + 1, screen.viewY + screen.viewRows);
        // Key 1 moves the cursor up and left by one on both axes, so three presses give maxX - 3
        // and maxY - 3.
        Game.press(Canvas.KEY_NUM1, 3);
        assertEquals(screen.maxX - 3, screen.cursorX);
        assertEquals(screen.maxY - 3, screen.cursorY);
    }

    @Test
    public void aSelectedUnitGetsTheTargetCellAsGoalAndArrivesThere() {
        GameScreen screen = Game.freshLevel();
        int unit = Game.unit(1);
        Game.moveCursorTo(screen.units[1][unit], screen.units[2][unit]);
        Game.press(Game.SELECT);
        assertEquals(unit, screen.selection);
        // A cell two to the right and six down, checked to be empty before the order so that the
        // unit can end on it.
        int targetX = screen.units[1][unit] + 2;
        int targetY = screen.units[2][unit] + 6;
        assertEquals(0, screen.occupancy[targetX][targetY]);
        Game.moveCursorTo(targetX, targetY);
        Game.press(Game.SELECT);
        // Rows 13 and 14 take the goal as soon as the target is chosen, before the unit moves.
        assertEquals(targetX, screen.units[13][unit]);
        assertEquals(targetY, screen.units[14][unit]);
        Game.waitFor("the unit to arrive", () -> screen.units[1][unit] == targetX && screen.units[2][unit] == targetY && screen.units[9][unit] < 8);
    }

    @Test
    public void theBuildPanelProducesABuildingThatIsPlacedAndABarracksTrainsAUnit() {
        GameScreen screen = Game.freshLevel();
        int headquarters = Game.building(1, 1);
        Game.moveCursorTo(screen.buildings[1][headquarters], screen.buildings[2][headquarters]);
        Game.press(Game.SELECT);
        // Selecting the headquarters opens its build panel (selection 122), whose entry at [1][1]
        // is item 34; a second select moves on to placement (123).
        assertEquals(122, screen.selection);
        assertEquals(34, screen.buildMenus[1][1]);
        int money = screen.money[1];
        Game.press(Game.SELECT);
        assertEquals(123, screen.selection);
        // The site comes from the game's own placement check, so the select on it is accepted.
        int[] site = Game.site(2);
        Game.moveCursorTo(site[0], site[1]);
        Game.press(Game.SELECT);
        int plant = Game.building(1, 2);
        assertEquals(site[0], screen.buildings[1][plant]);
        assertEquals(site[1], screen.buildings[2][plant]);
        Game.waitFor("the power plant to be built", () -> screen.buildings[17][plant] == 0);
        // Money falls by exactly price(34) while the plant is built.
        assertEquals(money - screen.price(34), screen.money[1]);

        Game.paused();
        int[] barracksSite = Game.site(4);
        // While play is paused, the barracks is placed directly; the final false places it, where
        // true would only test the site.
        Game.call(screen, "placeBuilding", -1, 4, 1, barracksSite[0], barracksSite[1], false);
        int barracks = Game.building(1, 4);
        Game.resume(screen);
        Game.waitFor("the barracks to be built", () -> screen.buildings[17][barracks] == 0 && screen.buildings[12][barracks] <= 0);
        int units = Game.count(1);
        Game.moveCursorTo(barracksSite[0], barracksSite[1]);
        Game.press(Game.SELECT);
        assertEquals(122, screen.selection);
        Game.press(Game.SELECT);
        // One training order is counted in row 8 of the barracks.
        assertEquals(1, screen.buildings[8][barracks]);
        Game.waitFor("a rifleman to be trained", () -> Game.count(1) == units + 1);
    }

    @Test
    public void theCommandBarRepairsAndSellsABuilding() {
        GameScreen screen = Game.freshLevel();
        Game.paused();
        int plant = Game.built(2);
        int[] site = {screen.buildings[1][plant], screen.buildings[2][plant]};
        // Half health gives the repair some work.
        screen.buildings[10][plant] = 50;
        Game.resume(screen);
        Game.press(Canvas.KEY_NUM0);
        assertTrue(screen.commandBarOpen);
        // Key 0 opens the command bar, a move right reaches command 1, select arms it, and
        // selecting the plant's cell applies it.
        Game.press(Canvas.KEY_NUM6);
        Game.press(Game.SELECT);
        assertEquals(1, screen.pendingCommand);
        Game.moveCursorTo(site[0], site[1]);
        Game.press(Game.SELECT);
        // The repair is done when health is back at 100 and row 13 is back at 0.
        Game.waitFor("the repair to finish", () -> screen.buildings[10][plant] == 100 && screen.buildings[13][plant] == 0);

        int money = screen.money[1];
        Game.press(Canvas.KEY_NUM0);
        // Command 2 is the sale; its second select acts on the cell under the cursor, which is
        // still the plant's.
        while (screen.commandIndex != 2) {
            Game.press(Canvas.KEY_NUM6);
        }
        Game.press(Game.SELECT);
        assertEquals(2, screen.pendingCommand);
        Game.press(Game.SELECT);
        assertEquals(0, screen.buildings[0][plant]);
        assertEquals(0, screen.occupancy[site[0]][site[1]]);
        // A sale refunds half of price(34), with integer division.
        assertEquals(money + screen.price(34) / 2, screen.money[1]);
    }

    @Test
    public void theRadarOpensWithStarAndClosesAgain() {
        GameScreen screen = Game.freshLevel();
        Game.press(Game.STAR);
        assertTrue(screen.radarOn);
        // The radar opens gradually; it is fully open once cellScale reaches fitScale.
        Game.waitFor("the radar to open fully", () -> screen.radar.cellScale == screen.radar.fitScale);
        Game.press(Game.STAR);
        Game.waitFor("the radar to close", () -> !screen.radarOn && !screen.radarClosing);
    }

    @Test
    public void anEnemyInRangeLosesHealthAndDiesAndADestroyedBuildingLeavesCraters() {
        GameScreen screen = Game.freshLevel();
        Game.paused();
        int[] ground = Game.openGround();
        Game.call(screen, "spawnUnit", 5, 1, true, ground[0], ground[1]);
        Game.call(screen, "spawnUnit", 1, 2, true, ground[0] + 2, ground[1]);
        int enemy = screen.occupancy[ground[0] + 2][ground[1]] - 1;
        Game.resume(screen);
        Game.waitFor("the enemy to be hit", () -> screen.units[10][enemy] < 100);
        Game.waitFor("the enemy to die", () -> screen.units[0][enemy] == 0);

        Game.paused();
        int base = Game.building(2, 1);
        int x = screen.buildings[1][base];
        int y = screen.buildings[2][base];
        // At health 1, any hit brings the base down.
        screen.buildings[10][base] = 1;
        // Without money the enemy cannot repair its base faster than the tank hits it.
        screen.money[2] = 0;
        // Every enemy unit is killed, so nothing of side 2 fights the tank.
        for (int unit = 0; unit < screen.maxUnits; unit++) {
            if (screen.units[0][unit] > 0 && screen.units[8][unit] == 2) {
                Game.call(screen, "killUnit", unit);
            }
        }
        Game.call(screen, "spawnUnit", 5, 1, true, x - 1, y);
        assertEquals(5, screen.units[0][screen.occupancy[x - 1][y] - 1]);
        // Every effect slot is busy, as in a large battle: the falling base adds no effect.
        for (int slot = 0; slot < screen.maxEffects; slot++) {
            screen.effects[0][slot] = 91;
            screen.effects[6][slot] = 4;
            screen.effects[8][slot] = 2;
            screen.effects[9][slot] = 1000;
        }
        Game.resume(screen);
        Game.waitFor("the enemy base to fall", () -> screen.buildings[0][base] == 0);
        // Crater value 77 lies on the base's own cell and on the cell diagonally below and to the
        // right of it.
        assertEquals(77, screen.craters[x][y]);
        assertEquals(77, screen.craters[x + 1][y + 1]);
        Game.waitFor("the game to go on to its end", () -> screen.gameOver);
    }

    @Test
    public void aHarvesterOnOreFillsUpAndItsDeliveryRaisesMoney() {
        GameScreen screen = Game.freshLevel();
        Game.paused();
        Game.built(3);
        int oreX = -1;
        int oreY = -1;
        // Finds the first free cell with at least 100 ore; the outer condition ends the scan,
        // because break only leaves the inner loop.
        for (int y = 0; y <= screen.maxY && oreX < 0; y++) {
            for (int x = 0; x <= screen.maxX; x++) {
                if (screen.ore[x][y] >= 100 && screen.occupancy[x][y] == 0) {
                    oreX = x;
                    oreY = y;
                    break;
                }
            }
        }
        Game.call(screen, "spawnUnit", screen.harvesterType, 1, true, oreX, oreY);
        int harvester = screen.occupancy[oreX][oreY] - 1;
        int money = screen.money[1];
        Game.resume(screen);
        Game.waitFor("the harvester to fill up", () -> screen.units[27][harvester] >= 100);
        Game.waitFor("the delivery", () -> screen.money[1] > money);
        // A full load of 100 is worth 5 per unit, so money rises by 500, and the cargo in row 27
        // goes back to 0.
        assertEquals(money + 100 * 5, screen.money[1]);
        assertEquals(0, screen.units[27][harvester]);
    }

    @Test
    public void theEnemyAiOrdersProductionAndMovesItsUnits() {
        GameScreen screen = Game.freshLevel();
        // Start positions are kept for every slot, so any enemy unit that leaves its start shows.
        int[] startX = new int[screen.maxUnits];
        int[] startY = new int[screen.maxUnits];
        for (int unit = 0; unit < screen.maxUnits; unit++) {
            startX[unit] = screen.units[1][unit];
            startY[unit] = screen.units[2][unit];
        }
        Game.waitFor("an enemy building to produce", () -> {
            for (int slot = 0; slot < screen.maxBuildings; slot++) {
                // A finished enemy building (row 17 at 0) that has production under way (row 12
                // above 0).
                if (screen.buildings[0][slot] > 0 && screen.buildings[5][slot] == 2 && screen.buildings[12][slot] > 0
                        && screen.buildings[17][slot] == 0) {
                    return true;
                }
            }
            return false;
        });
        Game.waitFor("an enemy unit to move", () -> {
            for (int unit = 0; unit < screen.maxUnits; unit++) {
                if (screen.units[0][unit] > 0 && screen.units[8][unit] == 2
                        && (screen.units[1][unit] != startX[unit] || screen.units[2][unit] != startY[unit])) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void theInGameMenuSavesRestoresTheSaveAndReturnsToTheMainMenu() {
        GameScreen screen = Game.freshLevel();
        // In-game item 3 saves the game and sets savedGame to 1.
        Game.inGameMenuItem(3);
        assertEquals(1, GameData.savedGame);
        int money = screen.money[1];
        int units = Game.count(1);
        Game.paused();
        // Money and a unit changed after the save must be undone when item 4 restores it.
        screen.money[1] = 5;
        screen.units[0][Game.unit(1)] = 0;
        Game.resume(screen);
        Game.inGameMenuItem(4);
        Game.level();
        assertEquals(money, screen.money[1]);
        assertEquals(units, Game.count(1));
        Game.inGameMenuItem(6);
        assertEquals(0, Game.menu().menuType);
    }

    @Test
    public void removingOneSideEndsTheGameWithTheRightResult() {
        GameScreen screen = Game.freshLevel();
        Game.paused();
        // With side 2 gone the player wins, level moves on to 2 and maxLevel follows it.
        Game.clearSide(2);
        Game.resume(screen);
        Game.waitFor("the game to be over", () -> screen.gameOver);
        assertTrue(screen.won);
        assertEquals(2, GameData.level);
        assertTrue(GameData.maxLevel >= 2);
        Game.waitFor("the result to take keys", () -> screen.gameOverReady);
        Game.press(Game.SELECT);
        // Level 2 then plays; removing side 1 loses, and level stays at 2.
        Game.quiet();
        Game.paused();
        Game.clearSide(1);
        Game.resume(screen);
        Game.waitFor("the game to be over", () -> screen.gameOver);
        assertFalse(screen.won);
        assertEquals(2, GameData.level);
    }

    @Test
    public void aSavedGameRoundTripsThroughTheRecordStore() {
        Game.freshLevel();
        Game.inGameMenuItem(3);
        // The buffer is cloned before it is wiped, so the byte-for-byte compare shows that load
        // brought back exactly what the save stored.
        byte[] saved = GameData.saveData.clone();
        GameData.saveData = new byte[saved.length];
        GameData.savedGame = 0;
        GameData.load();
        assertArrayEquals(saved, GameData.saveData);
        assertEquals(1, GameData.savedGame);
        assertEquals(1, GameData.savedLevel);
    }

    @Test
    public void aTipShowsOnceIsMarkedSeenAndPagesByTheLinesItShows() {
        GameScreen screen = Game.freshLevel();
        Game.press(Game.BACK);
        assertTrue(screen.menuOpen);
        // Byte 10 is tip 0's seen flag, so clearing it lets tip 0 show again.
        GameData.saveData[10] = 0;
        // A tip longer than the box pages on by the lines that the box shows.
        Game.call(screen, "loadTips");
        String tip = screen.tips[0];
        // Four copies make the tip need more lines than the box shows.
        screen.tips[0] = tip + " " + tip + " " + tip + " " + tip;
        while (screen.menuIndex != 5) {
            Game.press(Canvas.KEY_NUM8);
        }
        Game.press(Game.SELECT);
        Game.waitFor("the first tip", () -> screen.messageLines != null);
        assertEquals(screen.tips[0].substring(0, 10), screen.messageLines[0].substring(0, 10));
        assertEquals(1, GameData.saveData[10]);
        int spacing = (Integer) Game.call(screen, "lineSpacing");
        assertTrue(spacing > 0);
        // The lines the box holds: for example, a box 60 high with a 12-pixel font and spacing 3
        // shows 60 / 15 = 4.
        int shown = screen.textBoxHeight / (MenuScreen.font.getHeight() + spacing);
        assertTrue(screen.messageLines.length > shown);
        Game.waitFor("the tip to take keys", () -> System.currentTimeMillis() > screen.messageTime);
        Game.press(Game.SELECT);
        // One select pages on by exactly the lines shown.
        assertEquals(shown, screen.messageLine);
        screen.tips[0] = tip;
        Game.quiet();
        // With every tip marked seen, a restart shows no tip, even after 4 seconds.
        Game.inGameMenuItem(5);
        Game.waitFor("the tip time to pass", () -> screen.seconds >= 4);
        assertNull(screen.messageLines);
    }

    @Test
    public void withSoundOnTheTuneAndEachEffectSoundEveryTimeTheyArePlayedAndWithSoundOffNothingPlays() {
        GameScreen screen = Game.freshLevel();
        // The level's own sounds are played out with sound off, and play stops: only the test plays sounds.
        Game.waitFor("the level's sounds to be played", () -> screen.pendingSound < 0);
        Game.paused();
        // Releasing the sound makes playSound set audio up again, which shows whether it does so.
        GameScreen.releaseSound();
        GameData.soundOn = false;
        GameScreen.playSound(2);
        assertFalse(GameData.audioReady);
        assertNull(SoundPlayer.player);
        GameData.soundOn = true;
        GameScreen.playSound(2);
        assertTrue(GameData.audioReady);
        // A machine without an audio line can open no clip; with one, each clip sounds every time.
        boolean audio = AudioSystem.getMixerInfo().length > 0;
        if (audio) {
            sounds();
            GameScreen.playSound(5);
            sounds();
            GameScreen.playSound(2);
            sounds();
            Game.resume(screen);
            // Pausing and starting again marks a refresh as pending, and the clip must sound
            // again.
            GameMidlet.instance.pauseApp();
            GameMidlet.instance.startApp();
            sounds();
        }
        GameData.soundOn = false;
        // Sound on in the settings starts the tune, off and on again starts it again.
        Game.mainMenuItem(3);
        // Four selects on the sound toggle turn it on, off, on and off; each time it goes on, the
        // tune must start.
        for (int n = 0; n < 4; n++) {
            Game.press(Game.SELECT);
            if (audio && GameData.soundOn) {
                sounds();
            }
        }
        assertFalse(GameData.soundOn);
    }

    /** Waits until an audio line runs, then until it has played its clip out. */
    private static void sounds() {
        // Waits first for a line to run and then for it to stop, so each playback counts as a
        // start of its own.
        Game.waitFor("a clip to sound", () -> running());
        Game.waitFor("the clip to end", () -> !running());
    }

    private static boolean running() {
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            // Any source line of any mixer counts; each one is checked as a DataLine.
            for (Line line : AudioSystem.getMixer(info).getSourceLines()) {
                if (((DataLine) line).isRunning()) {
                    return true;
                }
            }
        }
        return false;
    }
}
