import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws all text with the small MIDP system fonts. The low five bits of a font id pick the font (0
 * bold, 1 plain) and the rest the colour (0 white, 32 highlight, 64 and 96 grey). Inside a string
 * '~' switches between the primary and the alternate font, and '\u00b0' followed by a char c moves
 * on c pixels. Every call starts in its primary font.
 */
public final class TextRenderer {
    public static Graphics graphics;
    /**
     * The characters of the name entry grid: the letters of menuTexts[98], then nameChars.
     */
    public static String allChars;
    public static String nameChars = "0123456789";
    private static final int[] COLORS = {0xffffff, 0xffcc33, 0x808080, 0x808080};
    private static Font[] fonts;
    private static int style = 1;
    private static int altStyle = 33;

    /**
     * Runs after the texts are loaded.
     */
    public static void init() {
        fonts = new Font[]{Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)};
        allChars = new StringBuffer().append(SlotGame.menuTexts[98]).append(nameChars).toString();
    }

    /**
     * Sets the primary and the alternate font of drawString.
     */
    public static void setStyle(int font, int altFont) {
        style = font;
        altStyle = altFont;
    }

    public static int fontHeight(int font) {
        return fonts[font & 31].getHeight();
    }

    /**
     * The MIDP font height already holds the leading, so lines are set that far apart.
     */
    public static int lineHeight(int font) {
        return fontHeight(font);
    }

    public static int stringWidth(int font, String text) {
        return draw(font, font ^ 32, text, 0, 0, false);
    }

    /**
     * Draws with the given font. '~' switches to the same font in the other colour.
     */
    public static void drawText(int font, String text, int x, int y, int anchor) {
        print(font, font ^ 32, text, x, y, anchor);
    }

    /**
     * Draws with the fonts of setStyle.
     */
    public static void drawString(String text, int x, int y, int anchor) {
        print(style, altStyle, text, x, y, anchor);
    }

    private static void print(int font, int altFont, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= draw(font, altFont, text, 0, 0, false) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= draw(font, altFont, text, 0, 0, false);
        }
        draw(font, altFont, text, x, y, true);
    }

    /**
     * Walks the text from x and returns the x behind it. The parts between control codes are drawn
     * top-left aligned when paint is set.
     */
    private static int draw(int font, int altFont, String text, int x, int y, boolean paint) {
        int start = 0;
        int length = text.length();
        for (int i = 0; i <= length; i++) {
            char c = i < length ? text.charAt(i) : '~';
            if (c == '~' || c == '\u00b0') {
                String part = text.substring(start, i);
                Font f = fonts[font & 31];
                if (paint) {
                    graphics.setFont(f);
                    graphics.setColor(COLORS[font >> 5]);
                    graphics.drawString(part, x, y, 20);
                }
                x += f.stringWidth(part);
                if (c == '~') {
                    int swap = font;
                    font = altFont;
                    altFont = swap;
                } else {
                    x += text.charAt(++i);
                }
                start = i + 1;
            }
        }
        return x;
    }

    /**
     * Breaks a text into lines of at most width pixels at spaces. '|' forces a break, so "||"
     * leaves an empty line. A word wider than the width gets a line of its own.
     */
    public static String[] wrap(String text, int width, int font) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        while (true) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '|') {
                end++;
            }
            String word = text.substring(start, end);
            if (line.length() > 0 && stringWidth(font, new StringBuffer().append(line).append(' ').append(word).toString()) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            if (end == text.length()) {
                break;
            }
            if (text.charAt(end) == '|') {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            start = end + 1;
        }
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Carries an alternate-font span over line ends: a line that starts inside a '~' span gets a
     * '~' in front, since every line is drawn from its primary font.
     */
    public static String[] formatLines(String[] lines) {
        boolean open = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (open) {
                lines[i] = new StringBuffer().append('~').append(line).toString();
            }
            for (int j = line.indexOf('~'); j >= 0; j = line.indexOf('~', j + 1)) {
                open = !open;
            }
        }
        return lines;
    }
}
