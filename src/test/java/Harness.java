import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Base of the game's tests: starts the real MIDlet once per test class (surefire forks a JVM per
 * class) in MicroEmulator's headless host with a memory record store, feeds keys the way the
 * device does and reads SlotGame's state back.
 */
public abstract class Harness {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static SlotGame game;

    @BeforeClass
    public static void startGame() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "352", "416", "Main",
                "--propertiesjad", "Main.jad"});
        long end = System.currentTimeMillis() + 10000;
        while (Display.getDisplay(Main.instance).getCurrent() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        game = (SlotGame) Display.getDisplay(Main.instance).getCurrent();
    }

    /** A field of SlotGame, static or of the running game, by name. */
    static Object get(String name) {
        try {
            Field f = SlotGame.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean flag(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    static Button screen() {
        return (Button) get("screen");
    }

    /** True when a key would be taken at once: no load, fade or frame animation running. */
    static boolean ready() {
        return !flag("showingProgress") && !flag("fadingIn") && !flag("fadingOut") && !flag("frameAnimating");
    }

    /** Waits (at most 30 s) until the shown screen has this kind and takes keys; returns it. */
    static Button waitKind(int kind) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Button s = screen();
            if (num("state") == 6 && s != null && s.kind == kind && ready()) {
                Thread.sleep(120);
                return s;
            }
            Thread.sleep(20);
        }
        Button s = screen();
        throw new AssertionError("no screen of kind " + kind + "; state " + num("state") + ", kind "
                + (s == null ? "none" : "" + s.kind));
    }

    /** Waits (at most 30 s) until SlotGame's state is this one. */
    static void waitState(int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (num("state") != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("state " + num("state") + ", not " + state, num("state") == state);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Main.instance).getDisplayAccess();
    }

    /**
     * Presses and releases each key through MicroEmulator's event thread, holding it until the game
     * loop has taken it, as a finger would.
     */
    static void press(int... keys) throws InterruptedException {
        for (int i = 0; i < keys.length; i++) {
            long end = System.currentTimeMillis() + 30000;
            while (!ready() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            display().keyPressed(keys[i]);
            end = System.currentTimeMillis() + 2000;
            do {
                Thread.sleep(20);
            } while (flag("keyPending") && System.currentTimeMillis() < end);
            Thread.sleep(60);
            display().keyReleased(keys[i]);
            Thread.sleep(60);
        }
    }

    /** Moves the focus of the shown screen down to entry index (of its items) and presses fire. */
    static void select(int index) throws InterruptedException {
        for (int i = 0; screen().focus != index && i < 20; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The texts of a screen's entries and lines, one per line. */
    static String text(Button screen) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < screen.items.size(); i++) {
            Widget w = (Widget) screen.items.elementAt(i);
            for (int j = 0; w.lines != null && w.kind != 4 && j < w.lines.length; j++) {
                b.append(w.lines[j]).append('\n');
            }
            if (w.text != null) {
                b.append(w.text).append('\n');
            }
        }
        return b.toString();
    }

    /** Types characters as their key codes (digits, '#', '*'). */
    static void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Record 1 of a store, or null if the game has not made the store. */
    static byte[] record(String store) throws Exception {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(store)) {
                RecordStore rs = RecordStore.openRecordStore(store, false);
                byte[] data = rs.getRecord(1);
                rs.closeRecordStore();
                return data;
            }
        }
        return null;
    }

    /**
     * The first start as a user goes through it: the slot list, a name typed on the grid ("A" by
     * fire, then left wraps to the confirm cell), then "sound on?" answered no; ends in the main menu.
     */
    static void firstStart() throws InterruptedException {
        waitKind(13);
        press(LEFT_SOFT);
        waitKind(14);
        press(FIRE, LEFT, FIRE);
        waitKind(1);
        press(RIGHT_SOFT);
        waitKind(2);
    }
}
