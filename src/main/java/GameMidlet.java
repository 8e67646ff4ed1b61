import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/** The entry point: creates the game canvas and starts its thread. */
public final class GameMidlet extends MIDlet {
    static GameMidlet instance;
    static GameScreen canvas;

    protected void startApp() {
        // A second start comes after pauseApp: the running game only needs its sound back.
        if (canvas != null) {
            canvas.refreshPending = true;
            return;
        }
        instance = this;
        // MicroEmulator calls showNotify before the canvas becomes current, and GameScreen repaints
        // from there at once: a blank screen made current first gives that repaint a target.
        Display.getDisplay(this).setCurrent(new Form(""));
        canvas = new GameScreen();
        // Set before the thread starts, so its first pass already runs the menu.
        GameScreen.inMenu = true;
        canvas.start();
    }

    protected void pauseApp() {
        // Only the sound stops here; startApp later sets refreshPending to bring the game back.
        GameScreen.stopSound();
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.releaseSound();
    }

    static void exit() {
        // Sound is released before notifyDestroyed tells the platform the MIDlet has ended.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
