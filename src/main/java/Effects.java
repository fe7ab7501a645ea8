import javax.microedition.lcdui.Graphics;

/**
 * The battle's particles: sparks, trails and bursts. Each one moves by a fixed step a tick until
 * its life runs out, and is drawn with one of the three effect sprites, showing the animation
 * numbered by its kind.
 */
public final class Effects {
    /**
     * A new particle takes the place of the oldest once all places are used.
     */
    private static final int COUNT = 128;
    private static int[] x = new int[COUNT];
    private static int[] y = new int[COUNT];
    private static int[] stepX = new int[COUNT];
    private static int[] stepY = new int[COUNT];
    private static int[] life = new int[COUNT];
    private static int[] age = new int[COUNT];
    private static int[] kinds = new int[COUNT];
    private static int next;
    private static Sprite[] sprites;

    /**
     * Kinds 9 and 13 use the fire sprite, 10 and 14 the ice sprite and the rest the effect box,
     * as the projectiles whose trails and bursts they are.
     */
    public static void setSprites(Sprite fire, Sprite box, Sprite ice) {
        sprites = new Sprite[] {box, box, box, box, box, box, box, box, box, fire, ice, box, box, fire, ice};
    }

    public static void clear() {
        for (int i = 0; i < COUNT; i++) {
            life[i] = 0;
        }
    }

    /**
     * Adds a particle at (px, py) with its step per tick drawn from x0..x1 and y0..y1 and its life
     * from life0..life1 ticks; either bound of a range may be the larger.
     */
    public static void spawn(int px, int py, int x0, int x1, int y0, int y1, int life0, int life1, int kind) {
        x[next] = px;
        y[next] = py;
        stepX[next] = between(x0, x1);
        stepY[next] = between(y0, y1);
        life[next] = between(life0, life1);
        age[next] = 0;
        kinds[next] = kind;
        next = (next + 1) % COUNT;
    }

    private static int between(int a, int b) {
        return a > b ? Battle.randomRange(b, a) : Battle.randomRange(a, b);
    }

    public static void step() {
        for (int i = 0; i < COUNT; i++) {
            if (life[i] > 0) {
                life[i]--;
                age[i]++;
                x[i] += stepX[i];
                y[i] += stepY[i];
            }
        }
    }

    /**
     * Draws the living particles shifted by (dx, dy); the frame follows the particle's age.
     */
    public static void draw(Graphics g, int dx, int dy) {
        for (int i = 0; i < COUNT; i++) {
            if (life[i] > 0) {
                Sprite sprite = sprites[kinds[i]];
                sprite.setFrame(kinds[i], age[i] % sprite.frameCount(kinds[i]));
                sprite.draw(x[i] + dx, y[i] + dy);
            }
        }
    }
}
