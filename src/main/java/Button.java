import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of SlotGame: a panel with a column of widgets and up to two softkeys, drawn at the
 * bottom of the panel. Up and down move the focus between the entries, or scroll text that is
 * taller than the panel. Left and right step a focused option, and its listener gets the new
 * value through handleValue. An activated widget goes to listener.handleAction, and a widget with
 * a target first makes that target the listener's screen.
 */
public final class Button {
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    /**
     * SlotGame draws the header image above panels with a style of 0 or more.
     */
    public int headerStyle;
    /**
     * Top of the content, relative to panelY.
     */
    public int y;
    /**
     * Height of the visible widgets, set by layout.
     */
    public int height;
    public byte kind;
    public SlotGame listener;
    public Widget leftWidget;
    public Widget rightWidget;
    /**
     * Pixels the softkeys are pushed down while they slide in or out.
     */
    public int softkeyOffset;
    /**
     * Whether the focused entry is highlighted.
     */
    public boolean highlightFocus = true;
    /**
     * Left margin of the text lines that layout sets textX to. With 0 the block is centred.
     */
    public int textMargin;
    /**
     * 2 centres each text line on the panel. Otherwise the lines start at textX.
     */
    public int textAlign;
    public int textX;
    public Vector items = new Vector();
    /**
     * Index in items of the focused entry.
     */
    public int focus;
    /**
     * Whether OK, once no more text waits below, activates the left softkey or the focused entry.
     * A panel that is not closable only pages, and its owner closes it.
     */
    public boolean closable = true;
    /**
     * Text rows that one press of up or down scrolls.
     */
    public int rowStep = 1;
    /**
     * Pixels that a held up or down key scrolls per frame.
     */
    public int scrollStep = 1;
    /**
     * Pixels the text is scrolled up.
     */
    private int scroll;

    public Button(int x, int y, int width, int height, int headerStyle) {
        panelX = x;
        panelY = y;
        panelWidth = width;
        panelHeight = height;
        this.headerStyle = headerStyle;
    }

    public void addWidget(Widget widget) {
        items.addElement(widget);
    }

    public void addText(byte kind, String[] lines) {
        addWidget(new Widget(kind, lines));
    }

    public void addLine(byte kind, String text) {
        addWidget(new Widget(kind, text));
    }

    /**
     * Measures the visible widgets, moves the focus off a hidden entry to the first one that can
     * take it, places the text and scrolls back to the top. y is left as the caller set it.
     */
    public void layout() {
        height = 0;
        int widest = 0;
        for (int i = 0; i < items.size(); i++) {
            Widget widget = (Widget) items.elementAt(i);
            if (widget.isEnabled()) {
                height += widget.getHeight();
                for (int j = 0; widget.kind == 2 && j < widget.lines.length; j++) {
                    widest = Math.max(widest, TextRenderer.stringWidth(1, widget.lines[j]));
                }
            }
        }
        if (!canFocus(focus)) {
            moveFocus(1);
        }
        if (textMargin > 0) {
            textX = panelX + textMargin;
        } else {
            textX = panelX + (panelWidth - widest >> 1);
        }
        scroll = 0;
    }

    /**
     * Called once per key press, and for some screens once per frame with keyCode 0 and the held
     * game action, which only scrolls.
     */
    public void handleKey(int keyCode, int gameAction) {
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            int step = gameAction == Canvas.UP ? -1 : 1;
            if (keyCode == 0) {
                scrollBy(step * scrollStep);
            } else if (!moveFocus(step)) {
                scrollBy(step * rowStep * TextRenderer.lineHeight(1));
            }
        } else if (keyCode == -7) {
            activate(rightWidget);
        } else if (keyCode == 0) {
            return;
        } else if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
            Widget option = getFocused();
            if (option != null && option.kind == 4) {
                option.handleKey(gameAction == Canvas.RIGHT ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
                listener.handleValue(option, option.value);
            }
        } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
            if (isScrolling()) {
                int lineHeight = TextRenderer.lineHeight(1);
                scrollBy((getBottom() - panelY) / lineHeight * lineHeight);
            } else if (closable) {
                // A left softkey with a target takes OK from the entries.
                Widget widget = getFocused();
                if (widget == null || leftWidget != null && leftWidget.target != null) {
                    widget = leftWidget;
                }
                activate(widget);
            }
        }
    }

    /**
     * Whether text still lies below the visible part of the panel.
     */
    public boolean isScrolling() {
        return panelY + y + height - scroll > getBottom();
    }

    /**
     * Draws the widgets, clipped to the panel above the softkey bar, and then the softkeys. Text
     * lines use the current TextRenderer style, and entries the highlight font when focused.
     */
    public void paint(Graphics graphics) {
        int top = panelY + y - scroll;
        int center = panelX + (panelWidth >> 1);
        Widget focused = getFocused();
        graphics.setClip(panelX, panelY, panelWidth, getBottom() - panelY);
        for (int i = 0; i < items.size(); i++) {
            Widget widget = (Widget) items.elementAt(i);
            if (!widget.isEnabled()) {
                continue;
            }
            if (widget.kind == 2) {
                for (int j = 0; j < widget.lines.length; j++) {
                    if (textAlign == 2) {
                        TextRenderer.drawString(widget.lines[j], center, top, 17);
                    } else {
                        TextRenderer.drawString(widget.lines[j], textX, top, 20);
                    }
                    top += TextRenderer.lineHeight(1);
                }
                continue;
            }
            int font = widget.font;
            if (!widget.available) {
                font = 64;
            } else if (highlightFocus && widget == focused) {
                font = 32;
            }
            String text = widget.text;
            if (widget.kind == 4) {
                // The label is drawn in the other colour through '~'.
                text = new StringBuffer().append(text).append(": ~").append(widget.lines[widget.value]).toString();
            }
            TextRenderer.drawText(font, text, center, top, 17);
            top += TextRenderer.lineHeight(font);
        }
        graphics.setClip(0, 0, 176, 208);
        int bottom = panelY + panelHeight + softkeyOffset;
        if (leftWidget != null && leftWidget.isEnabled()) {
            graphics.drawImage(SlotGame.images[41], panelX, bottom, 36);
            leftWidget.paint(graphics, panelX + 12, bottom - 1, 36);
        }
        if (rightWidget != null && rightWidget.isEnabled()) {
            graphics.drawImage(SlotGame.images[42], panelX + panelWidth, bottom, 40);
            rightWidget.paint(graphics, panelX + panelWidth - 12, bottom - 1, 40);
        }
    }

    /**
     * Bottom of the visible content: the softkey bar and 8 pixels of margin are kept free.
     */
    private int getBottom() {
        return panelY + panelHeight - SlotGame.images[41].getHeight() - 8;
    }

    private void scrollBy(int pixels) {
        scroll += pixels;
        int end = panelY + y + height - getBottom();
        if (scroll > end) {
            scroll = end;
        }
        if (scroll < 0) {
            scroll = 0;
        }
    }

    private boolean canFocus(int index) {
        if (index >= items.size()) {
            return false;
        }
        Widget widget = (Widget) items.elementAt(index);
        return (widget.kind == 0 || widget.kind == 4) && widget.isEnabled() && widget.available;
    }

    /**
     * Moves the focus to the next entry in the step's direction, with wrap-around. Returns false
     * when no entry can take the focus.
     */
    private boolean moveFocus(int step) {
        int count = items.size();
        for (int i = 1; i <= count; i++) {
            int index = (focus + step * i) % count;
            if (index < 0) {
                index += count;
            }
            if (canFocus(index)) {
                focus = index;
                return true;
            }
        }
        return false;
    }

    /**
     * The focused entry, or null when the focus is on no visible entry. An unavailable entry is
     * returned too, and activate refuses it.
     */
    private Widget getFocused() {
        if (focus < items.size()) {
            Widget widget = (Widget) items.elementAt(focus);
            if ((widget.kind == 0 || widget.kind == 4) && widget.isEnabled()) {
                return widget;
            }
        }
        return null;
    }

    private void activate(Widget widget) {
        if (widget != null && widget.isEnabled() && widget.available) {
            if (widget.target != null) {
                listener.screen = widget.target;
            }
            listener.handleAction(this, widget);
        }
    }
}
