import java.io.DataInputStream;
import java.io.IOException;

/**
 * One of the 45 item and skill records of Battle.itemStats (weapons 0..18, armour up to 29,
 * accessories 30..35, skills 36..44), read from "/d", plus the per-item tables that pick the
 * sprites an attack uses and the encyclopedia's item categories.
 */
public final class Animation {
    /**
     * Per weapon 0..18: the kind a unit's sprite takes while it holds that weapon.
     */
    public static byte[] weaponSpriteKinds;
    /**
     * Per action index: the effect kind (Battle.effectKind) of what the action launches.
     */
    public static byte[] actionEffectKinds;
    /**
     * Per weapon 0..18: the frame the bolt sprite shows for its shot.
     */
    public static byte[] boltFrames;
    public byte minLevel;
    public byte minAttack;
    public byte power;
    public byte range;
    public byte weight;
    public byte element;

    /**
     * Weapons 0-4, 5-12 and 13-18 are the three weapon classes (as in Unit.weaponClass); each class
     * has its own sprite kind and bolt frame. Weapons 0-15 shoot straight (kinds 0-2 by class),
     * which a waiting unit answers with a counterattack (Battle action 9 wants a kind below 4 and
     * a weapon below 16); 16-18 fire a blast (kind 4). Bolts (kind 5) are the lobbed shots of
     * weapon 18 and items 19/20, which Battle starts itself. The other actions launch the effect
     * box (kind 0).
     */
    public static void init() {
        weaponSpriteKinds = new byte[19];
        boltFrames = new byte[19];
        actionEffectKinds = new byte[45];
        for (int i = 0; i < 19; i++) {
            byte weaponClass = 0;
            if (i >= 13) {
                weaponClass = 2;
            } else if (i >= 5) {
                weaponClass = 1;
            }
            weaponSpriteKinds[i] = weaponClass;
            boltFrames[i] = weaponClass;
            actionEffectKinds[i] = i < 16 ? weaponClass : 4;
        }
        // The encyclopedia's eight categories (menuTexts[77..84]): the three weapon classes, armour,
        // accessories, skills, rewards and allies. Weapon 28 and armour 29 follow the armour block.
        SlotGame.itemCategories = new byte[][] {{0, 1, 2, 3, 4}, {5, 6, 7, 8, 9, 10, 11, 12},
                {13, 14, 15, 16, 17, 18, 28}, {19, 20, 21, 22, 23, 24, 25, 26, 27, 29}, {30, 31, 32, 33, 34, 35},
                {36, 37, 38, 39, 40, 41, 42, 43, 44}, {45, 46, 47, 48, 49, 50, 51}, {52, 53, 54, 55, 56}};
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
