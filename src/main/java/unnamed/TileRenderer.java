/*
 * Draws the tiles of a map's first layer into an offscreen canvas and copies that buffer to the
 * screen. Tile positions wrap modulo the view size, so the buffer works as a ring that can be
 * refreshed a strip at a time while scrolling. The constructor reads the sizes from layer 0
 * through loadMetrics. The caller must set buffer, canvas, viewWidth and viewHeight before
 * drawTiles runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer {
    int scrollPixelX;
    int scrollPixelY;
    int lastScrollPixelX;
    int lastScrollPixelY;
    int drawnCol;
    int drawnRow;
    Image buffer;
    int viewWidth;
    int viewHeight;
    int cacheCols;
    int cacheRows;
    Graphics canvas;
    private int originX;
    private int originY;
    private int regionWidth;
    private int regionHeight;
    private TileMap map;
    int mapTileW;
    int mapTileH;
    private int mapCols;
    private int mapRows;

    public final void loadMetrics() {
        this.mapCols = this.map.getLayer(0).cols;
        this.mapRows = this.map.getLayer(0).rows;
        this.mapTileW = this.map.getLayer(0).tileWidth;
        this.mapTileH = this.map.getLayer(0).tileHeight;
        // -1 marks the drawn tile position and the scroll offsets as not yet set.
        drawnCol = 0xFFFFFFFF;
        this.drawnRow = 0xFFFFFFFF;
        lastScrollPixelX = 0xFFFFFFFF;
        this.lastScrollPixelY = 0xFFFFFFFF;
    }

    public TileRenderer(TileMap map) {
        this.map = map;
        loadMetrics();
    }

    public final void setRegion(final int x, final int y, final int width, final int height) {
        // The origin is always 0,0; only the size comes from the arguments.
        this.originX = 0;
        this.originY = 0;
        this.regionWidth = width;
        this.regionHeight = height;
    }

    public final void drawTiles(int startCol, int startRow, int endCol, int endRow) {
        // The range is clamped to the map, with the end column and end row exclusive; an empty
        // range draws nothing.
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endCol > this.mapCols) {
            endCol = this.mapCols;
        }
        if (endRow > this.mapRows) {
            endRow = this.mapRows;
        }
        if (startCol == endCol || startRow == endRow) {
            return;
        }
        for (int col = startCol; col < endCol; ++col) {
            for (int row = startRow; row < endRow; ++row) {
                // Example: 16-pixel tiles in a 176-pixel view put column 12 at 192 % 176 = 16, the
                // same spot as column 1.
                final int tileScreenX = col * this.mapTileW % this.viewWidth;
                final int tileScreenY = row * this.mapTileH % this.viewHeight;
                final TileLayer layer = this.map.getLayer(0);
                final int tileW = layer.tileWidth;
                final int tileH = layer.tileHeight;
                final int data = layer.getTile(col, row);
                // bits 12-15: tile set index + 1, bits 9-11: transform, bits 0-8: tile index + 1
                final int setIndex = data >> 12 & 15;
                // Each cell is cleared to colour 0 first, so a tile with set index 0 leaves an
                // empty cell and no earlier tile shows through.
                this.canvas.setColor(0);
                this.canvas.setClip(tileScreenX, tileScreenY, tileW, tileH);
                this.canvas.fillRect(tileScreenX, tileScreenY, tileW, tileH);
                this.canvas.setClip(0, 0, this.viewWidth, this.viewHeight);
                if (setIndex > 0) {
                    final TileSheet tileSet = this.map.getTileSet(setIndex - 1);
                    // Example: data 0x2205 selects tile set 1, transform 1 and tile 4.
                    final int tile = (data & 511) - 1;
                    final int transform = data >> 9 & 7;
                    if (tileSet != null) {
                        tileSet.draw(this.canvas, tileScreenX, tileScreenY, tile, transform);
                    }
                }
            }
        }
    }

    /**
     * Clips the rectangle to the region and returns if nothing is left. The buffer is drawn at
     * (destX, destY) with anchor 20, which is TOP|LEFT.
     */
    public final void drawImageClipped(final Graphics graphics, int x, int y, int width, int height, final int destX, final int destY) {
        // Example: x -10 and width 50 with origin 0 become x 0 and width 40.
        if (x < this.originX) {
            width = width - this.originX + x;
            x = this.originX;
        }
        if (y < this.originY) {
            height = height - this.originY + y;
            y = this.originY;
        }
        if (x + width > this.originX + this.regionWidth) {
            width = this.originX + this.regionWidth - x;
        }
        if (y + height > this.originY + this.regionHeight) {
            height = this.originY + this.regionHeight - y;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.drawImage(this.buffer, destX, destY, 20);
    }
}
