import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture on the map, the menus or the battle field. The set id picks the image and
 * the animations AssetLoader read from "/s"; kind is a second value the owner gives (an object's
 * type, a unit's weapon variant). nextFrame advances the current animation one tick, and when an
 * animation that does not repeat ends, its op goes to Battle.runOp.
 */
public class Sprite {
    public int posX;
    public int posY;
    public int animation;
    public int frame;
    /**
     * 0 up, then clockwise to 7 up-left.
     */
    public byte facing;
    /**
     * 0 up, 1 down, 2 left and 3 right. Only 2 draws the frames mirrored.
     */
    public int transform;
    public short kind;
    /**
     * The set id, the first constructor argument.
     */
    public int spriteSet;
    /**
     * The unit this sprite belongs to: the Unit itself, or null for a plain sprite.
     */
    public Unit unit;
    public boolean visible = true;
    public boolean playing;
    /**
     * -1 repeats every animation; 0 lets the animation data decide.
     */
    public int loops;
    private int timer;
    private boolean loaded;

    public Sprite(int set) {
        this(set, 0);
    }

    public Sprite(int set, int kind) {
        this.spriteSet = set;
        this.kind = (short) kind;
        load();
    }

    /**
     * Takes the set and kind anew, as the constructor does.
     */
    public void setAnimation(int set, int kind, boolean loop) {
        unload();
        this.spriteSet = set;
        this.kind = (short) kind;
        this.loops = loop ? -1 : 0;
        load();
    }

    /**
     * Starts anim from its first frame, also when it is the current one.
     */
    public void setAnimation(int anim) {
        setFrame(anim, 0);
    }

    public void setFrame(int anim, int frame) {
        this.animation = anim;
        this.frame = frame;
        this.timer = 0;
        this.playing = true;
    }

    public int frameCount(int anim) {
        return AssetLoader.frames[spriteSet][anim].length / 3;
    }

    /**
     * Ticks from the start of anim to its end.
     */
    public int getDuration(int anim) {
        return frameCount(anim) * AssetLoader.ticks[spriteSet][anim];
    }

    public void nextFrame() {
        if (!playing || ++timer < AssetLoader.ticks[spriteSet][animation]) {
            return;
        }
        timer = 0;
        if (++frame < frameCount(animation)) {
            return;
        }
        if (loops < 0 || AssetLoader.loop[spriteSet][animation] != 0) {
            frame = 0;
            return;
        }
        // A finished animation stays on its last frame.
        frame--;
        playing = false;
        int op;
        if ((op = AssetLoader.ops[spriteSet][animation]) >= 0) {
            Battle.instance.runOp(this, op);
        }
    }

    /**
     * Draws the current frame with the set's origin at (posX + dx, posY + dy) on the canvas buffer.
     */
    public void draw(int dx, int dy) {
        if (!visible) {
            return;
        }
        Image image = AssetLoader.images[spriteSet];
        int w = AssetLoader.widths[spriteSet] & 255;
        int h = AssetLoader.heights[spriteSet] & 255;
        int cell = AssetLoader.frames[spriteSet][animation][frame * 3] & 255;
        int columns = image.getWidth() / w;
        int x = posX + dx - AssetLoader.originX[spriteSet];
        int mirror = 0;
        if (transform == 2) {
            x = posX + dx - (w - AssetLoader.originX[spriteSet]);
            mirror = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        }
        SlotGame.graphics.drawRegion(image, cell % columns * w, cell / columns * h, w, h, mirror, x,
                posY + dy - AssetLoader.originY[spriteSet], Graphics.TOP | Graphics.LEFT);
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * The anchor of one frame packed into an int: x offset in bits 24-31, y offset in bits 16-23
     * (both signed) and the frame width in bits 8-15, which callers use to mirror x.
     */
    public int getAnchor(int anim, int frame) {
        byte[] frames = AssetLoader.frames[spriteSet][anim];
        return frames[frame * 3 + 1] << 24 | (frames[frame * 3 + 2] & 255) << 16
                | (AssetLoader.widths[spriteSet] & 255) << 8;
    }

    /**
     * Takes hold of the set's images again after unload.
     */
    public void load() {
        if (!loaded) {
            AssetLoader.use(spriteSet);
            loaded = true;
        }
    }

    /**
     * Lets go of the set's images while the sprite is kept; load takes them again.
     */
    public void unload() {
        if (loaded) {
            AssetLoader.drop(spriteSet);
            loaded = false;
        }
    }

    /**
     * Lets go of the set's images for good.
     */
    public void release() {
        unload();
    }
}
