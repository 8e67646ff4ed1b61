import javax.microedition.lcdui.Canvas;

/** The game canvas in full-screen mode: every screen draws its own soft-key labels. */
public abstract class BaseCanvas extends Canvas {

    /**
     * Set in the constructor, so every subclass is already full-screen before it is first shown.
     */
    protected BaseCanvas() {
        setFullScreenMode(true);
    }
}
