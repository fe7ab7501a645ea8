package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API class of the same name, which no served package holds. It is a
 * plain MIDP Canvas that always takes the whole screen; the soft keys reach keyPressed as -6/-7.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
