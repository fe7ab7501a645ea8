import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item of a Button. Kind 0 is a menu entry, 2 a block of wrapped text lines, 3 an image
 * softkey, 4 an option that cycles through its labels and 5 a plain text line. Kinds 0 and 4 can
 * take the focus.
 */
public final class Widget {
    /**
     * Labels of the volume option for the values 0..4, where the volume is value * 25.
     */
    public static String[] volumeLabels = {"0", "25", "50", "75", "100"};
    byte kind;
    /**
     * The text of kinds 0 and 5, and the caption in front of a kind-4 label.
     */
    String text;
    /**
     * The lines of kind 2 and the labels of kind 4.
     */
    String[] lines;
    private Image image;
    /**
     * Font id of kinds 0, 4 and 5.
     */
    public int font;
    /**
     * Index of the label a kind-4 option shows.
     */
    public byte value;
    /**
     * The screen that activating this widget leads to, or null to stay on the current one.
     */
    public Button target;
    private boolean enabled = true;
    boolean available = true;

    public Widget(byte kind, int textIndex) {
        this(kind, SlotGame.menuTexts[textIndex]);
    }

    public Widget(byte kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    public Widget(byte kind, String[] lines) {
        this.kind = kind;
        this.lines = lines;
    }

    public Widget(byte kind, Image image) {
        this.kind = kind;
        this.image = image;
    }

    /**
     * Sets the caption of an option to menuTexts[textIndex]. It is drawn in front of the label.
     */
    public void setCaption(int textIndex) {
        text = SlotGame.menuTexts[textIndex];
    }

    /**
     * A disabled widget is hidden: Button skips it in layout and paint, and never activates it.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * An unavailable entry stays visible, greyed out, and cannot be focused or activated.
     */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Steps an option with wrap-around: '6' (54) to the next label and '4' (52) to the previous.
     */
    public void handleKey(int key) {
        if (key == Canvas.KEY_NUM6) {
            if (++value >= lines.length) {
                value = 0;
            }
        } else if (key == Canvas.KEY_NUM4) {
            if (--value < 0) {
                value = (byte) (lines.length - 1);
            }
        }
    }

    /**
     * Draws the image of a softkey.
     */
    public void paint(Graphics graphics, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    int getHeight() {
        if (kind == 2) {
            return lines.length * TextRenderer.lineHeight(1);
        }
        return TextRenderer.lineHeight(font);
    }
}
