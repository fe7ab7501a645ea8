/**
 * Battle's overlay hooks. Battle draws the turn strip, panels and bars itself and builds the tile
 * highlights in Battle.tileImages before init, so the overlay keeps no state of its own here.
 */
public final class Hud {
    /**
     * Runs once the tile highlights exist.
     */
    public static void init() {
    }

    /**
     * Runs when a stage's field has been reset.
     */
    public static void reset() {
    }
}
