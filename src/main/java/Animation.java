import java.io.DataInputStream;
import java.io.IOException;

/**
 * One of the 45 item and skill records of Battle.levelInfo (weapons 0..18, armour up to 29,
 * accessories 30..35, skills 36..44), read from "/d", plus the per-item tables that pick the
 * sprites an attack uses.
 */
public final class Animation {
    /**
     * Per weapon 0..18: the kind a unit's sprite takes while it holds that weapon.
     */
    public static byte[] KINDS;
    /**
     * Per action index: the effect kind (Battle.animState) of what the action launches.
     */
    public static byte[] kinds;
    /**
     * Per weapon 0..18: the frame the bolt sprite shows for its shot.
     */
    public static byte[] frames;
    public byte minLevel;
    public byte minAttack;
    public byte power;
    public byte range;
    public byte weight;
    public byte element;

    /**
     * Weapons 0-4, 5-12 and 13-18 are the three weapon classes (as in Unit.itemTier); each class
     * has its own sprite kind and bolt frame, and every weapon launches a bolt (kind 5). The other
     * actions launch the effect box (kind 0).
     */
    public static void init() {
        KINDS = new byte[19];
        frames = new byte[19];
        kinds = new byte[45];
        for (int i = 0; i < 19; i++) {
            byte weaponClass = 0;
            if (i >= 13) {
                weaponClass = 2;
            } else if (i >= 5) {
                weaponClass = 1;
            }
            KINDS[i] = weaponClass;
            frames[i] = weaponClass;
            kinds[i] = 5;
        }
    }

    /**
     * Every kind of record has the same six bytes.
     */
    public void read(DataInputStream stream, byte kind) throws IOException {
        minLevel = stream.readByte();
        minAttack = stream.readByte();
        power = stream.readByte();
        range = stream.readByte();
        weight = stream.readByte();
        element = stream.readByte();
    }
}
