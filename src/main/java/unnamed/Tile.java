package unnamed;

// One frame of a tileset, from a BSET frame record {u8 yOffset, u8 x, u8 y, u8 w, u8 h, points}
// (TileSheet.loadSheet): x, y, w, h is the blocking box inside the tile, w or h 0 = passable; the
// points are not used.
public final class Tile {
    // Tile rows the frame is drawn lower in the layer order, so tall tiles cover actors behind them.
    public int yOffset;
    private int width;
    private int height;

    /**
     * x, y and points are not kept; only the size decides whether the tile is passable.
     */
    Tile(int yOffset, int x, int y, int width, int height, int[] points) {
        this.yOffset = yOffset;
        this.width = width;
        this.height = height;
    }

    public final boolean isPassable() {
        return width == 0 || height == 0;
    }
}
