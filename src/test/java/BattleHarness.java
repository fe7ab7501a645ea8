import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Battle helpers on top of Harness: Battle's fields and methods by name, waits on its state and
 * dialogs, the cursor moved by arrow keys, and cheat codes typed as a player types them.
 */
public abstract class BattleHarness extends Harness {

    static Field battleField(String name) throws Exception {
        Field f = Battle.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of the running battle, static or not. */
    static Object bget(String name) {
        try {
            return battleField(name).get(Battle.instance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int bnum(String name) {
        return ((Number) bget(name)).intValue();
    }

    static boolean bflag(String name) {
        return ((Boolean) bget(name)).booleanValue();
    }

    static void bset(String name, Object value) throws Exception {
        battleField(name).set(Battle.instance, value);
    }

    /** Calls a method of the object (or of SlotGame/Battle statically when target is a Class). */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void until(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            assertTrue("waited for " + what + "; battle state " + Battle.state, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitBattle(final int state) throws Exception {
        until("battle state " + state, new Check() {
            public boolean ok() {
                return Battle.state == state;
            }
        });
    }

    /** Waits until the battle shows its message with this index (Battle.showEventMessage). */
    static void waitMessage(final int index) throws Exception {
        until("message " + index, new Check() {
            public boolean ok() {
                return Battle.instance.dialogOpen && bnum("shownMessage") == index && ready();
            }
        });
        Thread.sleep(150);
    }

    static void closeMessage(int index) throws Exception {
        waitMessage(index);
        press(FIRE);
    }

    static Unit active() {
        return (Unit) bget("activeUnit");
    }

    /** Waits until it is a party unit's turn to move (state 1, no dialog). */
    static void waitPartyTurn() throws Exception {
        until("a party unit's turn", new Check() {
            public boolean ok() {
                return Battle.state == 1 && !Battle.instance.dialogOpen && !active().hostile && !bflag("stepping");
            }
        });
        Thread.sleep(150);
    }

    /** Moves the battle cursor by arrow keys onto the tile, one step at a time. */
    static void cursorTo(int col, int row) throws Exception {
        for (int i = 0; i < 80; i++) {
            int x = bnum("cameraX") >> 4;
            int y = bnum("cameraY") >> 4;
            if (x == col && y == row) {
                Thread.sleep(150);
                return;
            }
            press(x < col ? RIGHT : x > col ? LEFT : y < row ? DOWN : UP);
            long end = System.currentTimeMillis() + 1000;
            while ((bflag("stepping") || bflag("cursorGliding")) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
        throw new AssertionError("cursor did not reach " + col + "," + row);
    }

    /** Confirms a move to the tile under the cursor once its path is laid (or the unit stays). */
    static void confirmMove() throws Exception {
        until("a path", new Check() {
            public boolean ok() {
                return bflag("pathBuilt") || bnum("cameraX") == active().posX && bnum("cameraY") == active().posY;
            }
        });
        press(FIRE);
        waitBattle(3);
    }

    /** From a new game's intro text: the map's tutorial and the first briefing start the training. */
    static void startTraining() throws Exception {
        waitKind(27);
        press(LEFT_SOFT);
        waitKind(15);
        // the last OK builds the battle; a further key would close its first message
        for (int i = 0; i < 20 && get("battle") == null; i++) {
            press(LEFT_SOFT);
        }
        waitState(7);
    }

    /** Pages the map's or the story's text with OK up to its last line, typed out. */
    static void pageToEnd() throws Exception {
        for (int i = 0; i < 20; i++) {
            String[] lines = (String[]) get("dialogLines");
            if (flag("inBriefing") && !flag("scrolling") && num("scrollLine") >= lines.length - 1) {
                return;
            }
            press(LEFT_SOFT);
        }
    }

    /** From the map: the selected node's briefing, then the party setup. */
    static void openParty() throws Exception {
        waitKind(15);
        pageToEnd();
        press(LEFT_SOFT);
        waitKind(16);
        if (flag("tutorialShown")) {
            press(LEFT_SOFT);
        }
    }

    static void cheat(String code) throws Exception {
        type("#" + code + "*");
    }
}
