/*
 * Checks that main-menu item 6 ends the game: the game thread stops, the screen's alive flag
 * clears and the MIDlet is marked destroyed.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitStopsTheGameLoopAndDestroysTheMidlet() throws Exception {
        GameScreen screen = Game.screen();
        Game.mainMenuItem(6);
        Game.waitFor("the game thread to end", () -> !screen.thread.isAlive());
        assertFalse(screen.alive);
        // The emulator keeps this as a private field of MIDlet, so it is read by reflection.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(GameMidlet.instance));
    }
}
