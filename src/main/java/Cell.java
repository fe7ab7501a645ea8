/**
 * A point of the battle map in pixels. The level's cells are filled by TileMap before Battle reads
 * the level record, whose bytes index them (party start cells are 0..3).
 */
public final class Cell {
    public static Cell[] cells;
    public int x;
    public int y;

    public Cell(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
