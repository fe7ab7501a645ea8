import java.io.DataInputStream;
import java.io.IOException;

/**
 * The level's trigger areas, read with its map. When the walking party's leader finishes a step
 * inside an enabled one, Battle runs its script, and turns it off first unless it is repeatable.
 */
public final class Triggers {
    public static Triggers[] all;
    public boolean enabled = true;
    public boolean repeatable;
    public int scriptId;
    private int col;
    private int row;
    private int width;
    private int height;

    static void load(DataInputStream in) throws IOException {
        all = new Triggers[in.readUnsignedByte()];
        for (int i = 0; i < all.length; i++) {
            Triggers trigger = all[i] = new Triggers();
            trigger.col = in.readUnsignedByte();
            trigger.row = in.readUnsignedByte();
            trigger.width = in.readUnsignedByte();
            trigger.height = in.readUnsignedByte();
            trigger.repeatable = in.readUnsignedByte() != 0;
            trigger.scriptId = in.readUnsignedByte();
        }
    }

    /**
     * The first trigger whose area holds the tile, or -1.
     */
    public static int indexAt(int col, int row) {
        for (int i = 0; i < all.length; i++) {
            Triggers trigger = all[i];
            if (col >= trigger.col && col < trigger.col + trigger.width
                    && row >= trigger.row && row < trigger.row + trigger.height) {
                return i;
            }
        }
        return -1;
    }
}
