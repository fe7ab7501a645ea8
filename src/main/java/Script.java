import java.io.DataInputStream;
import java.io.IOException;

/**
 * The level's scripts, read with its map: each is a list of steps that call the Battle entry points
 * nothing else calls. A step is an op byte and its arguments:
 * 0 startStage(stage), 1 clearStage(stage), 2 showEventMessage(message, speaker),
 * 3 showMessage(message, speaker), 4 slideBarsStatic(on), 5 spawnHostileUnit(template, col, row,
 * facing, ai), 6 addFriendlyUnit(unit, col, row). One step runs a frame. After a message the script
 * waits until the dialog is closed, after the bars until they have moved.
 */
public final class Script {
    /**
     * The argument bytes of each op.
     */
    private static final int[] SIZES = {1, 1, 2, 2, 1, 5, 3};
    private static byte[][] scripts;
    private static byte[] steps;
    private static int next;
    private static boolean waiting;
    private static int delay;

    static void load(DataInputStream in) throws IOException {
        scripts = new byte[in.readUnsignedByte()][];
        for (int i = 0; i < scripts.length; i++) {
            scripts[i] = new byte[in.readUnsignedByte()];
            in.readFully(scripts[i]);
        }
        steps = null;
    }

    public static void run(int scriptId) {
        steps = scripts[scriptId];
        next = 0;
        waiting = false;
        delay = 0;
    }

    /**
     * Runs once a frame. Battle passes messageClosed, raised on the frame a message dialog closes;
     * the next step waits for the frame after, when Battle has dealt with the close.
     */
    public static void tick(boolean messageClosed) {
        if (waiting) {
            waiting = !messageClosed;
            return;
        }
        if (delay > 0) {
            delay--;
            return;
        }
        if (steps == null || next >= steps.length) {
            return;
        }
        byte[] s = steps;
        int op = s[next];
        int p = next + 1;
        int a = s[p] & 0xff;
        next = p + SIZES[op];
        switch (op) {
            case 0:
                Battle.startStage(a);
                break;
            case 1:
                // Runs the level-end check on the next frame, as resetParty does after a fight.
                Battle.clearStage(a);
                Battle.followUpDelay++;
                break;
            case 2:
                Battle.showEventMessage(a, s[p + 1] & 0xff);
                waiting = true;
                break;
            case 3:
                Battle.showMessage(a, s[p + 1]);
                waiting = true;
                break;
            case 4:
                // The bars move 2 pixels a frame up to 16.
                Battle.slideBarsStatic(a != 0);
                delay = 9;
                break;
            case 5:
                Battle.instance.spawnHostileUnit(a, s[p + 1] & 0xff, s[p + 2] & 0xff, s[p + 3], s[p + 4]);
                break;
            case 6:
                Battle.instance.addFriendlyUnit(a, s[p + 1] & 0xff, s[p + 2] & 0xff);
                break;
        }
    }
}
