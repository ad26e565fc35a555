import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text renderer (Game.animations): draws the game's zero-terminated byte strings with a MIDP
 * system font. Bytes are ISO-8859-1 characters; byte 31 (text entry's space) is drawn as a space.
 */
public final class Animations {
    public Font font;
    public int lineHeight;

    /**
     * style is a MIDP Font style (0 = plain).
     */
    public final void init(int style) {
        font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
    }

    private static char charAt(byte[] text, int i) {
        return text[i] == 31 ? ' ' : (char) (text[i] & 0xff);
    }

    private static int textEnd(byte[] text, int start, int len) {
        int end = start;
        while (end < start + len && end < text.length && text[end] != 0) {
            end++;
        }
        return end;
    }

    private static int width(Font f, byte[] text, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += f.charWidth(charAt(text, i));
        }
        return w;
    }

    /**
     * Draws text[start .. start + len) in the box x, y, w, h, the first line's top at y. align 4
     * centres each line, 8 right-aligns it, anything else left-aligns. With wrap, lines break at
     * spaces and byte 10 to fit w, and lines that would start at or below y + h are not drawn.
     * f null means this renderer's font.
     */
    public final void drawText(Graphics g, int x, int y, int w, int h, int align, byte[] text, int start, int color, int len, boolean wrap, Font f) {
        if (text == null) {
            return;
        }
        if (f == null) {
            f = font;
        }
        int end = textEnd(text, start, len);
        g.setFont(f);
        g.setColor(color);
        int lineY = y;
        int lineStart = start;
        while (lineStart < end && (lineY == y || lineY < y + h)) {
            int lineEnd = end;
            int next = end;
            if (wrap) {
                int lineW = 0;
                int lastSpace = -1;
                for (int i = lineStart; i < end; i++) {
                    if (text[i] == 10) {
                        lineEnd = i;
                        next = i + 1;
                        break;
                    }
                    if (text[i] == 32) {
                        lastSpace = i;
                    }
                    lineW += f.charWidth(charAt(text, i));
                    if (lineW > w && i > lineStart) {
                        lineEnd = lastSpace > lineStart ? lastSpace : i;
                        next = lastSpace > lineStart ? lastSpace + 1 : i;
                        break;
                    }
                }
            }
            int lineX = x;
            if (align == 4) {
                lineX = x + ((w - width(f, text, lineStart, lineEnd)) >> 1);
            } else if (align == 8) {
                lineX = x + w - width(f, text, lineStart, lineEnd);
            }
            for (int i = lineStart; i < lineEnd; i++) {
                char c = charAt(text, i);
                g.drawChar(c, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                lineX += f.charWidth(c);
            }
            lineStart = next;
            lineY += f.getHeight();
        }
    }
}
