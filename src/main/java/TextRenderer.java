import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menus' and the game's text, drawn with the phone's system font. The screens draw it on dark
 * boxes after setting MenuScreen.textColor (black), so the text keeps a light colour of its own.
 */
public final class TextRenderer {
    static final int COLOR = 0xFFFFFF;
    private Font font;

    static TextRenderer create() {
        TextRenderer renderer = new TextRenderer();
        renderer.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        return renderer;
    }

    int getHeight() {
        return font.getHeight();
    }

    int stringWidth(String s) {
        return font.stringWidth(s);
    }

    void draw(Graphics g, String s, int x, int y, int anchor) {
        int color = g.getColor();
        g.setFont(font);
        g.setColor(COLOR);
        g.drawString(s, x, y, anchor);
        g.setColor(color);
    }

    void drawSubstring(Graphics g, String s, int offset, int length, int x, int y, int anchor) {
        int color = g.getColor();
        g.setFont(font);
        g.setColor(COLOR);
        g.drawSubstring(s, offset, length, x, y, anchor);
        g.setColor(color);
    }
}
