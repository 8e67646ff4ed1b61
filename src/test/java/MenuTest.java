/*
 * Drives the main menu through Game as a player would, checking new game, the continue item, level
 * select, settings, help and credits. All tests share one emulated game inside the JVM, along with
 * its static GameData and MenuScreen state, so each test sets the fields it depends on, such as
 * level, savedGame, maxLevel and levelSelectMode, before it presses keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {

    @Test
    public void newGameLoadsLevelOneWithBothBasesAndUnits() {
        GameScreen screen = Game.newGame();
        assertEquals(1, GameData.level);
        assertEquals(29, screen.maxX);
        assertFalse(screen.randomMap);
        assertTrue(Game.building(1, 1) >= 0);
        assertTrue(Game.building(2, 1) >= 0);
        assertEquals(4, Game.count(1));
        assertEquals(4, Game.count(2));
    }

    @Test
    public void continueIsSkippedWhileThereIsNothingToContinue() {
        MenuScreen menu = Game.mainMenu();
        // With savedGame 0 the continue item 1 is skipped: one press down from item 0 lands on 2,
        // and one press up returns to 0; setting savedGame to 1 makes item 1 reachable again.
        GameData.level = 1;
        GameData.savedGame = 0;
        Game.press(Canvas.KEY_NUM8);
        assertEquals(2, menu.selected);
        Game.press(Canvas.KEY_NUM2);
        assertEquals(0, menu.selected);
        GameData.savedGame = 1;
        Game.press(Canvas.KEY_NUM8);
        assertEquals(1, menu.selected);
    }

    @Test
    public void selectLevelListsTheReachedLevelsAndStartsTheChosenOne() {
        Game.mainMenu();
        // levelSelectMode may still be on from the credits test; clearing it and setting maxLevel
        // to 3 makes item 2 list exactly three levels.
        MenuScreen.levelSelectMode = false;
        GameData.maxLevel = 3;
        Game.mainMenuItem(2);
        MenuScreen menu = Game.menu();
        assertEquals(5, menu.menuType);
        assertEquals(3, menu.items.length);
        assertEquals("Level 3", menu.items[2]);
        while (menu.selected != 2) {
            Game.press(Canvas.KEY_NUM8);
        }
        Game.press(Game.SELECT);
        GameScreen screen = Game.level();
        assertEquals(3, GameData.level);
        assertTrue(screen.randomMap);
        // The width expected for level 3 is 23 + 3 * 2, that is 29.
        assertEquals(23 + 3 * 2, screen.maxX);
    }

    @Test
    public void settingsTogglesAreStillSetAfterLoadAndBackReturnsToTheSettingsItem() {
        Game.mainMenuItem(3);
        MenuScreen menu = Game.menu();
        assertEquals(2, menu.menuType);
        boolean sound = GameData.soundOn;
        boolean vibration = GameData.vibrationOn;
        Game.press(Game.SELECT);
        Game.press(Canvas.KEY_NUM8);
        Game.press(Game.SELECT);
        // Reloading from the record store shows that each toggle was stored, not just changed in
        // memory.
        GameData.load();
        assertEquals(!sound, GameData.soundOn);
        assertEquals(!vibration, GameData.vibrationOn);
        Game.press(Canvas.KEY_NUM2);
        Game.press(Game.SELECT);
        GameData.load();
        assertEquals(sound, GameData.soundOn);
        // The return item and the back key both go back to the main menu on its settings item.
        Game.press(Canvas.KEY_NUM8, 2);
        Game.press(Game.SELECT);
        assertEquals(0, menu.menuType);
        assertEquals(3, menu.selected);
        Game.press(Game.SELECT);
        // Opening the settings again and pressing back must land on the same main-menu item.
        Game.press(Game.BACK);
        assertEquals(0, menu.menuType);
        assertEquals(3, menu.selected);
    }

    @Test
    public void helpAndCreditsOpenAndScrollAndTheCreditsCodeTurnsOnLevelSelect() {
        Game.mainMenuItem(4);
        MenuScreen menu = Game.menu();
        assertTrue(menu.showHelp);
        assertEquals("Help", menu.lines[0]);
        Game.press(Canvas.KEY_NUM8);
        assertEquals(2, menu.firstLine);
        Game.press(Canvas.KEY_NUM2);
        assertEquals(1, menu.firstLine);
        Game.press(Game.RIGHT_SOFT);
        assertFalse(menu.showHelp);

        Game.mainMenuItem(5);
        assertEquals("Credits", menu.lines[0]);
        Game.press(Canvas.KEY_NUM8);
        assertEquals(2, menu.firstLine);
        // Back on the credits page leaves the text open, and the up key pressed next is the code
        // that turns on level select.
        Game.press(Game.BACK);
        assertTrue(menu.showHelp);
        Game.press(Canvas.KEY_NUM2);
        assertTrue(MenuScreen.levelSelectMode);
        Game.press(Game.RIGHT_SOFT);
        // With level select on, new game opens the level list (menu type 4) instead of starting a
        // level.
        Game.mainMenuItem(0);
        assertEquals(4, menu.menuType);
    }
}
