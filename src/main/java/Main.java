import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the one SlotGame canvas and starts its game thread on the first startApp;
 * SlotGame stores this MIDlet in instance and ends the program itself through destroyApp and
 * notifyDestroyed.
 */
public final class Main extends MIDlet {
    public static Main instance;
    private SlotGame canvas;

    public void startApp() {
        if (canvas == null) {
            canvas = new SlotGame(this);
            SlotGame.thread = new Thread(canvas);
            SlotGame.thread.start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Nothing to do: SlotGame.hideNotify stops the sound and shows the pause screen.
     */
    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
