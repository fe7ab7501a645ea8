import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle map of one level: a terrain code per 16-pixel tile, read from the level's record in
 * "/m" together with the level's cells, objects, triggers and scripts. The visible part is drawn
 * into the shared off-screen buffer, flat colours per terrain, with the pulsing highlights of
 * Battle.tileImages over the start area while placing and over the reachable tiles while moving.
 * Terrain codes: 0 ground, 3 raised, 5 high, 4 a ramp that joins them all, 1 wall.
 */
public final class TileMap {
    /**
     * The most steps a path may take: Battle.commandQueue holds 23 steps and the end marker.
     */
    private static final int MAX_STEPS = 23;
    private static final int[] COLORS = {0x4a7a32, 0x4a4a4a, 0, 0x7a9a42, 0x8a6a3a, 0xa8b060};
    public static Image buffer;
    /**
     * The map pixel drawn at the buffer's top-left corner.
     */
    public int originX;
    public int originY;
    /**
     * Tiles a unit may be placed on; startStage clears it and setStartArea fills it.
     */
    public boolean[] startArea;
    /**
     * While set, a stage runs and isInside keeps to the stage's bounds.
     */
    public boolean locked;
    /**
     * The last path findPath found, destination first, as Short(row << 8 | column).
     */
    public Vector path = new Vector();
    private byte[] terrain;
    private int columns;
    private int rows;
    private int targetX;
    private int targetY;
    private int left;
    private int top;
    private int right;
    private int bottom;
    /**
     * Steps from the last search's start per tile, -1 where it cannot be reached.
     */
    private byte[] steps;
    private int[] from;
    private int[] queue;
    private int pulse;
    /**
     * Per terrain code: the highlight of this frame mixed with the terrain colour.
     */
    private int[][] mixed = new int[COLORS.length][256];

    public TileMap(int level) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/m"));
            for (int i = 0; i < level; i++) {
                in.skipBytes(in.readUnsignedShort());
            }
            in.skipBytes(2);
            columns = in.readUnsignedByte();
            rows = in.readUnsignedByte();
            terrain = new byte[columns * rows];
            in.readFully(terrain);
            Cell.cells = new Cell[in.readUnsignedByte()];
            for (int i = 0; i < Cell.cells.length; i++) {
                Cell.cells[i] = new Cell(in.readUnsignedShort(), in.readUnsignedShort());
            }
            Battle.instance.readObjects(in);
            Triggers.load(in);
            Script.load(in);
            in.close();
        } catch (Exception e) {
        }
        startArea = new boolean[columns * rows];
        steps = new byte[columns * rows];
        from = new int[columns * rows];
        queue = new int[columns * rows];
    }

    /**
     * Makes the buffer once; it is kept between battles until releaseBuffer.
     */
    public static void createBuffer(int width, int height) {
        if (buffer == null) {
            buffer = Image.createImage(width, height);
        }
    }

    public static void releaseBuffer() {
        buffer = null;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    /**
     * Aims the view at the tile whose top-left pixel is (x, y); update glides there, unless
     * smooth is false.
     */
    public void centerOn(int x, int y) {
        centerOn(x, y, true);
    }

    public void centerOn(int x, int y, boolean smooth) {
        targetX = clamp(x + 8 - buffer.getWidth() / 2, columns * 16 - buffer.getWidth());
        targetY = clamp(y + 8 - buffer.getHeight() / 2, rows * 16 - buffer.getHeight());
        if (!smooth) {
            originX = targetX;
            originY = targetY;
        }
    }

    private static int clamp(int value, int max) {
        if (value > max) {
            value = max;
        }
        return value < 0 ? 0 : value;
    }

    /**
     * Once a frame: moves the view half way to its aim and redraws.
     */
    public void update() {
        originX += (targetX - originX) / 2 + (targetX - originX) % 2;
        originY += (targetY - originY) / 2 + (targetY - originY) % 2;
        if (++pulse == 14) {
            pulse = 0;
        }
        drawTiles();
    }

    /**
     * Redraws at once; in the move state it first finds the tiles the active unit can reach.
     */
    public void refresh() {
        if (Battle.state == 1) {
            search(Battle.instance.activeUnit.posX, Battle.instance.activeUnit.posY);
        }
        drawTiles();
    }

    /**
     * The first full drawing, straight at the aim.
     */
    public void prepare() {
        originX = targetX;
        originY = targetY;
        drawTiles();
    }

    private void drawTiles() {
        Graphics g = buffer.getGraphics();
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        // Battle raises showTileMarks when the player is to pick a tile: placing (state 16) or moving
        // (state 1).
        boolean marks = Battle.showTileMarks && (Battle.state == 16 || Battle.state == 1);
        int[] mark = Battle.tileImages[pulse < 8 ? pulse : 14 - pulse];
        // The highlight is mixed with each terrain colour once a frame: not every host blends drawRGB.
        for (int t = 0; marks && t < COLORS.length; t++) {
            for (int p = 0; p < 256; p++) {
                int alpha = mark[p] >>> 24;
                int rgb = 0;
                for (int shift = 0; shift < 24; shift += 8) {
                    rgb |= ((COLORS[t] >> shift & 255) * (255 - alpha)
                            + (mark[p] >> shift & 255) * alpha) / 255 << shift;
                }
                mixed[t][p] = rgb;
            }
        }
        for (int row = originY >> 4; row < rows && row << 4 < originY + height; row++) {
            for (int col = originX >> 4; col < columns && col << 4 < originX + width; col++) {
                int i = row * columns + col;
                int x = (col << 4) - originX;
                int y = (row << 4) - originY;
                g.setColor(COLORS[terrain[i]]);
                g.fillRect(x, y, 16, 16);
                if (marks && (Battle.state == 16 ? startArea[i] : steps[i] >= 0)) {
                    // Only the part inside the buffer is given: not every host clips drawRGB.
                    int sx = x < 0 ? -x : 0;
                    int sy = y < 0 ? -y : 0;
                    int w = (x + 16 > width ? width - x : 16) - sx;
                    int h = (y + 16 > height ? height - y : 16) - sy;
                    g.drawRGB(mixed[terrain[i]], (sy << 4) + sx, 16, x + sx, y + sy, w, h, false);
                }
            }
        }
    }

    public void draw(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The terrain code under the pixel (px, py).
     */
    public int terrainAt(int px, int py) {
        return terrain[(py >> 4) * columns + (px >> 4)];
    }

    public int tileAt(int index) {
        return terrain[index];
    }

    public int cellAt(int col, int row) {
        return terrain[row * columns + col];
    }

    /**
     * Whether the pixel lies on the map, or within the stage's bounds while locked.
     */
    public boolean isInside(int px, int py) {
        int col = px >> 4;
        int row = py >> 4;
        if (locked) {
            return col >= left && col <= right && row >= top && row <= bottom;
        }
        return col >= 0 && col < columns && row >= 0 && row < rows;
    }

    /**
     * Whether the active unit can walk to the tile under (px, py); its own tile counts.
     */
    public boolean canMoveTo(int px, int py) {
        search(Battle.instance.activeUnit.posX, Battle.instance.activeUnit.posY);
        return steps[(py >> 4) * columns + (px >> 4)] >= 0;
    }

    /**
     * Fills path with the shortest way from (fx, fy) to (tx, ty), or leaves it empty when there is
     * none within MAX_STEPS.
     */
    public void findPath(int fx, int fy, int tx, int ty) {
        path.removeAllElements();
        search(fx, fy);
        for (int i = (ty >> 4) * columns + (tx >> 4); steps[i] > 0; i = from[i]) {
            path.addElement(new Short((short) (i / columns << 8 | i % columns)));
        }
    }

    /**
     * Breadth-first from the tile under (px, py), in 4 directions, over tiles inside, without a
     * wall, unit or object (Battle.tiles), where the terrain allows the step: equal codes, or a
     * ramp on either side.
     */
    private void search(int px, int py) {
        byte[] tiles = Battle.instance.tiles;
        for (int i = steps.length; --i >= 0; ) {
            steps[i] = -1;
        }
        int start = (py >> 4) * columns + (px >> 4);
        steps[start] = 0;
        queue[0] = start;
        int head = 0;
        int tail = 1;
        while (head < tail) {
            int i = queue[head++];
            if (steps[i] == MAX_STEPS) {
                continue;
            }
            int col = i % columns;
            int row = i / columns;
            for (int d = 0; d < 4; d++) {
                int c = col + (d == 0 ? -1 : d == 1 ? 1 : 0);
                int r = row + (d == 2 ? -1 : d == 3 ? 1 : 0);
                int j = r * columns + c;
                if (isInside(c << 4, r << 4) && steps[j] < 0 && tiles[j] < 0 && terrain[j] != 1
                        && (terrain[j] == terrain[i] || terrain[j] == 4 || terrain[i] == 4)) {
                    steps[j] = (byte) (steps[i] + 1);
                    from[j] = i;
                    queue[tail++] = j;
                }
            }
        }
    }

    /**
     * The stage's bounds, from the pixel points of its top-left and bottom-right cells.
     */
    public void setBounds(int x1, int y1, int x2, int y2) {
        left = x1 >> 4;
        top = y1 >> 4;
        right = x2 >> 4;
        bottom = y2 >> 4;
    }

    /**
     * Marks the tiles from cell a to cell b, walls left out, as places for the party.
     */
    public void setStartArea(Cell a, Cell b) {
        for (int row = a.y >> 4; row <= b.y >> 4; row++) {
            for (int col = a.x >> 4; col <= b.x >> 4; col++) {
                if (terrain[row * columns + col] != 1) {
                    startArea[row * columns + col] = true;
                }
            }
        }
    }
}
