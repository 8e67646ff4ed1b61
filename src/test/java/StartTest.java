/*
 * Drives the menu from launch with simulated key presses: the sound choice first, then the intro
 * help page, then the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheSoundChoiceThenTheIntroThenTheMainMenu() {
        MenuScreen menu = Game.menu();
        assertEquals(3, menu.menuType);
        assertSame(GameScreen.texts[13], menu.items);
        // Key 8 and then select pick the option that turns sound off and open the Intro page; a
        // second select leaves it.
        Game.press(Canvas.KEY_NUM8);
        Game.press(Game.SELECT);
        assertFalse(GameData.soundOn);
        assertTrue(menu.showHelp);
        assertEquals("Intro", menu.lines[0]);
        Game.press(Game.SELECT);
        assertFalse(menu.showHelp);
        assertEquals(0, menu.menuType);
        assertSame(GameScreen.texts[10], menu.items);
        assertEquals("New game", menu.items[0]);
    }
}
