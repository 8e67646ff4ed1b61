import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menus' and the game's text, drawn with the phone's system font. Like a bitmap font that cuts
 * each glyph out with its own clip, it draws inside the text's own box whatever the clip is (the
 * status line lies below the map's clip), and it keeps a light colour of its own, since the screens
 * draw it on dark boxes after setting MenuScreen.textColor (black).
 */
public final class TextRenderer {
    /**
     * Every call draws in this colour, whatever colour g holds; the caller's colour is put back
     * afterwards.
     */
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
        drawSubstring(g, s, 0, s.length(), x, y, anchor);
    }

    void drawSubstring(Graphics g, String s, int offset, int length, int x, int y, int anchor) {
        // The caller's colour and clip are saved and restored, but g keeps this font afterwards.
        int color = g.getColor();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int width = font.substringWidth(s, offset, length);
        // The text's box is derived from the anchor: HCENTER at x = 50 with width 40 gives left =
        // 30.
        int left = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            left -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left -= width;
        }
        // TOP, or no vertical anchor bit, leaves top at y; BASELINE moves up by the font's
        // baseline position.
        int top = y;
        if ((anchor & Graphics.BOTTOM) != 0) {
            top -= font.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            top -= font.getBaselinePosition();
        }
        // setClip replaces the clip rather than intersecting it, which is why text shows even
        // outside the caller's clip.
        g.setClip(left, top, width + 1, font.getHeight());
        g.setFont(font);
        g.setColor(COLOR);
        g.drawSubstring(s, offset, length, x, y, anchor);
        g.setColor(color);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
