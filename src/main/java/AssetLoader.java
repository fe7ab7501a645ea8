import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Sprite sets: their frame data from "/s", read once by load, and their images from "/i". A set's
 * image is read when the first sprite takes hold of it, and freeUnusedImages drops the images no
 * sprite holds any more.
 */
public final class AssetLoader {
    /**
     * Per set: the "/i" entry of its image (-1: no such set), frame size and origin.
     */
    static short[] entries;
    static byte[] widths;
    static byte[] heights;
    static byte[] originX;
    static byte[] originY;
    /**
     * Per set and animation: three bytes a frame (image frame, anchor x, anchor y), the ticks a
     * frame lasts, the op its end reports (-1 none) and whether it repeats.
     */
    static byte[][][] frames;
    static byte[][] ticks;
    static byte[][] ops;
    static byte[][] loop;
    static Image[] images;
    private static int[] users;

    public static void load() {
        try {
            DataInputStream stream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/s"));
            int count = stream.readUnsignedByte();
            entries = new short[count];
            widths = new byte[count];
            heights = new byte[count];
            originX = new byte[count];
            originY = new byte[count];
            frames = new byte[count][][];
            ticks = new byte[count][];
            ops = new byte[count][];
            loop = new byte[count][];
            images = new Image[count];
            users = new int[count];
            for (int set = 0; set < count; set++) {
                if ((entries[set] = stream.readShort()) < 0) {
                    continue;
                }
                widths[set] = stream.readByte();
                heights[set] = stream.readByte();
                originX[set] = stream.readByte();
                originY[set] = stream.readByte();
                int animations = stream.readUnsignedByte();
                frames[set] = new byte[animations][];
                ticks[set] = new byte[animations];
                ops[set] = new byte[animations];
                loop[set] = new byte[animations];
                for (int anim = 0; anim < animations; anim++) {
                    stream.readFully(frames[set][anim] = new byte[stream.readUnsignedByte() * 3]);
                    ticks[set][anim] = stream.readByte();
                    ops[set][anim] = stream.readByte();
                    loop[set][anim] = stream.readByte();
                }
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Counts one more sprite on the set and reads its image if it is not there yet.
     */
    static void use(int set) {
        if (images[set] == null && entries[set] >= 0) {
            try {
                DataInputStream stream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/i"));
                SlotGame.skipImages(stream, entries[set]);
                images[set] = SlotGame.readImage(stream, 0, true);
                stream.close();
            } catch (Exception e) {
            }
        }
        users[set]++;
    }

    static void drop(int set) {
        users[set]--;
    }

    /**
     * Called after a screen has made its sprites: frees the images of sets no sprite holds.
     */
    public static void freeUnusedImages() {
        for (int set = 0; set < images.length; set++) {
            if (users[set] <= 0) {
                images[set] = null;
            }
        }
    }
}
