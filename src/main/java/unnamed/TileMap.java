/*
 * Loads a map from a resource stream in stages and draws it with a scrolling tile cache. open
 * resolves the file and opens the stream; loadStep must then run steps 0 to 3 in order. Step 0
 * reads the grid size, tileset names and up to two layers, and step 1 passes each object record to
 * the GameWorld listener. Step 2 reads events, loads the tile sheets and closes the stream, and
 * step 3 sets up the static TileRenderer that all instances share. paint redraws only the tile
 * strips that scrolling exposed, then blits the wrapped cache and draws the upper layers.
 * setScroll keeps the view inside the map.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 地图类 - 管理地图瓦片、图层、对象
public final class TileMap {
    
    // 地图目录路径 - Map directory path
    public static String mapDir;
    // 地图像素宽度 - Map width in pixels
    public short mapPixelWidth;
    // 地图像素高度 - Map height in pixels
    public short mapPixelHeight;
    public static boolean initialized = false;
    
    // 瓦片列数 - Number of tile columns
    private int tileCols;
    // 瓦片行数 - Number of tile rows
    private int tileRows;
    // 当前滚动X - Current scroll X
    public int scrollX;
    // 当前滚动Y - Current scroll Y
    public int scrollY;
    // 视口宽度 - Viewport width
    private int viewWidth;
    // 视口高度 - Viewport height
    private int viewHeight;
    
    // 瓦片集数组 - Tileset array
    private TileSheet[] tileSets;
    // 图层数组 - Layer array
    private TileLayer[] layers;
    // 事件数组 - Map event array
    private SpriteReader[] events;
    // 地图数据流 - Map data stream
    private InputStream dataStream;
    // 瓦片集名称 - Tileset names
    private String[] tileSetNames;
    private byte loadState;
    // GameWorld监听器 - GameWorld listener
    private GameWorld listener;
    public static boolean debugEnabled = false;
    // 瓦片缓存渲染器 - Tile cache renderer
    private static TileRenderer tileCache;
    // 构造函数 - Constructor
    public TileMap() {
        // opened stays false until open succeeds, so loadStep returns false before that.
        dataStream = null;
        tileSetNames = null;
        loadState = 0;
    }
    
    // 设置GameWorld监听器 - Set GameWorld listener
    public final void setListener(GameWorld gw) {
        // Step 1 of loadStep hands every object to this listener, so it must be set before that
        // step.
        listener = gw;
    }
    
    // 获取事件数组 - Get event array
    public final SpriteReader[] getEvents() {
        return events;
    }
    
    // 获取图层数 - Get layer count
    public final int getLayerCount() {
        // layers is null until step 0 has run, so an earlier call throws NullPointerException.
        return layers.length;
    }
    
    // 是否已打开地图 - Whether this map is opened
    private boolean opened;
    
    // 打开地图文件 - Open map file
    public final boolean open(String mapFile) {
        // mapDir becomes "" when there is no slash or only a leading one; "/map/a.ini" gives
        // "/map".
        int slash = mapFile.lastIndexOf('/');
        mapDir = null;
        if(slash < 1)
            mapDir = "";
        else
            mapDir = mapFile.substring(0, slash);
        // An ".ini" name is swapped for its ".m" data file, so "/map/a.ini" opens "/map/a.m".
        if(mapFile.endsWith(".ini"))
        {
            String baseName = mapFile.substring(0, mapFile.length() - 4);
            mapFile = (new StringBuffer()).append(baseName).append(".m").toString();
        }
        // The stream is looked up through the String class, so a name without a leading slash
        // resolves against that class's package.
        dataStream = "a".getClass().getResourceAsStream(mapFile);
        opened = dataStream != null;
        if(!opened)
        {
            // A missing resource prints an error line with the file name, and open returns false.
            System.out.println((new StringBuffer()).append("\u5730\u56FE\u6587\u4EF6\u8BFB\u53D6\u9519\u8BEF  ").append(mapFile).toString());
            return opened;
        }
        return opened;
    }
    
    // 逐步加载地图数据 - Step-by-step map loading
    public final boolean loadStep(int step) {
        // Step 3 has no break and falls into default, which clears opened. After step 3, or after
        // any step number above 3, later calls return false.
        if(!opened)
        {
            return false;
        } else
        {
            switch(step)
            {
            case 0:
                try {
                    // A failed read is printed and loading goes on, leaving the field at its
                    // previous value.
                    tileCols = GameUtil.readInt(dataStream, 1);
                    tileRows = GameUtil.readInt(dataStream, 1);
                } catch(IOException ex) {
                    ex.printStackTrace();
                }
                int imgCount = 0;
                try {
                    // If the count cannot be read, it stays 0 and no tileset names are read.
                    imgCount = GameUtil.readInt(dataStream, 1);
                } catch(IOException ex) {
                    ex.printStackTrace();
                }
                tileSetNames = new String[imgCount];
                for(int i = 0; i < imgCount; i++) {
                    tileSetNames[i] = GameUtil.readString(dataStream, 0);
                }
                TileLayer tempLayers[] = new TileLayer[2];
                int realLayersCount = 0;
                // Each of the two layer slots starts with a presence byte; only a value of 1 is
                // followed by layer data. A layer that read as null still takes a slot.
                for(int i = 0; i < 2; i++) {
                    try {
                        int hasLayer = GameUtil.readByte(dataStream);
                        if(hasLayer == 1) {
                            tempLayers[realLayersCount] = TileLayer.read(dataStream);
                            realLayersCount++;
                        }
                    } catch(IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // Present layers are packed from slot 0, so a lone second layer becomes layer 0.
                layers = new TileLayer[realLayersCount];
                for(int i = 0; i < realLayersCount; i++)
                    layers[i] = tempLayers[i];
                break;
            case 1:
                 try {
                     // Each object record is a type byte, a frame byte, x, y, a string and a flags
                     // int.
                     int numObj = GameUtil.readInt(dataStream, 1);
                     for(int i = 0; i < numObj; i++) {
                         int type = GameUtil.readByte(dataStream);
                         int frame = GameUtil.readByte(dataStream);
                         int x = GameUtil.readInt(dataStream, 1);
                         int y = GameUtil.readInt(dataStream, 1);
                         String data = GameUtil.readString(dataStream, 0);
                         int flags = GameUtil.readInt(dataStream, 1);
                         listener.spawnEntity(type, frame, x, y, data, flags);
                     }
                 } catch(Exception exception) {
                     exception.printStackTrace();
                 }
                break;
            case 2:
                // This step needs the names from step 0; each sheet is loaded from "/map" followed
                // by its stored name.
                events = SpriteReader.read(dataStream);
                tileSets = new TileSheet[tileSetNames.length];
                for (int j = 0; j < tileSetNames.length; j++) {
                        System.out.println("tileSetName = /map" + tileSetNames[j]);
                        tileSets[j] = TileSheet.loadSheet("/map" + tileSetNames[j]);
                    }
                try {
                        // The stream is closed here, so steps 0 to 2 must run before step 3, which
                        // reads nothing.
                        dataStream.close();
                        dataStream = null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                       
                break;
            case 3:
                // Tiles are 16 pixels here, so 40 columns give 640 pixels. The short cast keeps
                // the width correct only up to 2047 columns.
                mapPixelWidth = (short)(tileCols << 4);
                mapPixelHeight = (short)(tileRows << 4);
                // The cache is static, so it is built once and reused for later maps until release
                // clears it.
                if(tileCache == null)
                {
                    tileCache = new TileRenderer(this);
                    tileCache.setRegion(0, 0, Math.min(GameConfig.screenWidth, mapPixelWidth), Math.min(GameConfig.screenHeight, mapPixelHeight));
                    TileRenderer renderer = tileCache;
                    short screenW = GameConfig.screenWidth;
                    short screenH = GameConfig.screenHeight;
                    // 缓存区覆盖整屏并多留一格 - Cache covers the screen plus a spare tile
                    renderer.cacheCols = screenW / renderer.mapTileW + 1;
                    if(screenW % renderer.mapTileW != 0)
                        renderer.cacheCols++;
                    renderer.cacheRows = screenH / renderer.mapTileH + 1;
                    if(screenH % renderer.mapTileH != 0)
                        renderer.cacheRows++;
                    renderer.viewWidth = renderer.cacheCols * renderer.mapTileW;
                    renderer.viewHeight = renderer.cacheRows * renderer.mapTileH;
                    // The off-screen image is exactly cacheCols by cacheRows tiles and starts
                    // filled black.
                    renderer.buffer = Image.createImage(renderer.viewWidth, renderer.viewHeight);
                    renderer.canvas = renderer.buffer.getGraphics();
                    renderer.canvas.setColor(0);
                    renderer.canvas.fillRect(0, 0, renderer.viewWidth, renderer.viewHeight);
                }
                // The region is reset for each map, including when the cache was reused from an
                // earlier one.
                tileCache.setRegion(0, 0, Math.min(GameConfig.screenWidth, mapPixelWidth), Math.min(GameConfig.screenHeight, mapPixelHeight));
                tileCache.loadMetrics();
            default:
                opened = false;
                break;
            }
            return true;
        }
    }

    // 绘制地图 - Draw the map
    public final void paint(Graphics g) {     
        int startX = scrollX;
        int startY = scrollY;
        int width = viewWidth;
        int height = viewHeight;
        int left = 0;
        int top = 0;
        // The visible tile range uses fixed 16-pixel tiles and is clamped to the grid. Scroll 37
        // with width 240 gives columns 2 to 17 and a left offset of 32 - 37 = -5.
        int firstCol = startX / 16;
        int firstRow = startY / 16;
        int endCol = (startX + width) / 16;
        int endRow = (startY + height) / 16;
        firstCol = Math.min(tileCols - 1, Math.max(0, firstCol));
        endCol = Math.min(tileCols - 1, Math.max(0, endCol));
        firstRow = Math.min(tileRows - 1, Math.max(0, firstRow));
        endRow = Math.min(tileRows - 1, Math.max(0, endRow));
        left = left + (firstCol << 4) - startX;
        top = top + (firstRow << 4) - startY;
        
        // clipRect intersects with the current clip, so nothing outside the view is drawn.
        g.clipRect(0, 0, viewWidth, viewHeight);
        if(tileCache != null)
        {
            // The renderer's scrollPixelX and scrollPixelY hold the current scroll in pixels, and
            // lastScrollPixelX/lastScrollPixelY the previous scroll.
            tileCache.scrollPixelX = scrollX;
            tileCache.scrollPixelY = scrollY;
            int curCol = (tileCache.scrollPixelX / tileCache.mapTileW);
            int curRow = (tileCache.scrollPixelY / tileCache.mapTileH);
            int prevCol = (tileCache.lastScrollPixelX / tileCache.mapTileW);
            int prevRow = (tileCache.lastScrollPixelY / tileCache.mapTileH);
            // If the scroll is still inside the same tile cell as the last cache draw, no tiles
            // are redrawn.
            if(curCol == tileCache.drawnCol && curRow == tileCache.drawnRow)
            {
                tileCache.lastScrollPixelX = tileCache.scrollPixelX;
                tileCache.lastScrollPixelY = tileCache.scrollPixelY;
            } else
            if(tileCache.drawnCol == -1 && tileCache.drawnRow == -1 || Math.abs(curCol - prevCol) >= tileCache.cacheCols || Math.abs(curRow - prevRow) >= tileCache.cacheRows)
            {
                // 整个缓存重绘 - Redraw the whole cache
                tileCache.drawTiles(curCol, curRow, curCol + tileCache.cacheCols, curRow + tileCache.cacheRows);
            } else
            {
                // 只重绘新露出的列和行 - Redraw only the newly exposed columns and rows
                int baseCol = tileCache.scrollPixelX >= tileCache.lastScrollPixelX ? prevCol : curCol;
                int baseRow = tileCache.scrollPixelY >= tileCache.lastScrollPixelY ? prevRow : curRow;
                int otherCol = curCol + prevCol - baseCol;
                int otherRow = curRow + prevRow - baseRow;
                int colFrom;
                if(tileCache.lastScrollPixelX < tileCache.scrollPixelX)
                    colFrom = baseCol + tileCache.cacheCols;
                else
                    colFrom = baseCol;
                int colTo = colFrom - baseCol + otherCol;
                // An unchanged column gives an empty range, so it is widened by one column on the
                // side the view moved. With no horizontal movement it stays empty.
                if(colFrom == colTo)
                    if(tileCache.scrollPixelX > tileCache.lastScrollPixelX)
                        colFrom--;
                    else
                    if(tileCache.scrollPixelX < tileCache.lastScrollPixelX)
                        colTo++;
                // Both branches yield curRow, so the column strip spans cacheRows rows from the
                // current top row.
                int rowFrom;
                if(tileCache.lastScrollPixelY <= tileCache.scrollPixelY)
                    rowFrom = otherRow;
                else
                    rowFrom = baseRow;
                tileCache.drawTiles(colFrom, rowFrom, colTo, rowFrom + tileCache.cacheRows);
                // The row strip covers the columns shared by the old and new windows. Its rows are
                // the newly exposed ones below when moving down, or above when moving up.
                int stripColFrom = otherCol;
                int stripColTo = baseCol + tileCache.cacheCols;
                int stripRowFrom;
                if(tileCache.lastScrollPixelY < tileCache.scrollPixelY)
                    stripRowFrom = baseRow + tileCache.cacheRows;
                else
                    stripRowFrom = baseRow;
                int stripRowTo;
                if(tileCache.lastScrollPixelY < tileCache.scrollPixelY)
                    stripRowTo = otherRow + tileCache.cacheRows;
                else
                    stripRowTo = otherRow;
                // The same widening applies as for columns. Scrolling from (0,0) to (20,0) with a
                // 16-column cache redraws column 16 only and leaves this strip empty.
                if(stripRowFrom == stripRowTo)       {                    
                    if(tileCache.scrollPixelY > tileCache.lastScrollPixelY)                        
                        stripRowFrom--;                    
                    else
                    if(tileCache.scrollPixelY < tileCache.lastScrollPixelY)
                        stripRowTo++;
                }
                tileCache.drawTiles(stripColFrom, stripRowFrom, stripColTo, stripRowTo);
            }
            // Recording the drawn cell and the scroll lets the next paint compute only the
            // difference.
            tileCache.drawnCol = curCol;
            tileCache.drawnRow = curRow;
            tileCache.lastScrollPixelX = tileCache.scrollPixelX;
            tileCache.lastScrollPixelY = tileCache.scrollPixelY;            
            TileRenderer renderer = tileCache;
            // The cache wraps: map pixel p is held at p modulo the cache size, so the screen is
            // assembled from four pieces. With a cache width of 256 and scrollX 300, offX is 44,
            // firstW is 212 and secondW is 44.
            int offX = renderer.scrollPixelX % renderer.viewWidth;
            int offY = renderer.scrollPixelY % renderer.viewHeight;
            int firstW = tileCache.viewWidth - offX;
            int secondW = tileCache.viewWidth - firstW;
            int firstH = tileCache.viewHeight - offY;
            int secondH = tileCache.viewHeight - firstH;
            renderer.drawImageClipped(g, 0, 0, firstW, firstH, -offX, -offY);
            renderer.drawImageClipped(g, firstW, 0, secondW, firstH, firstW, -offY);
            renderer.drawImageClipped(g, 0, firstH, firstW, secondH, -offX, firstH);
            renderer.drawImageClipped(g, firstW, firstH, secondW, secondH, firstW, firstH);
        }      
        if(layers != null) {
            // Layer 0 is skipped here; layers from index 1 are drawn tile by tile over the cache
            // image.
            for(int layerIndex = 1; layerIndex < layers.length; layerIndex++) {
                TileLayer tileLayer = getLayer(layerIndex);
                if(tileLayer == null)
                    break; 
                int tileWidth = tileLayer.tileWidth;
                int tileHeight = tileLayer.tileHeight;
                int drawX = left;
                int drawY = top;
                for(int row = firstRow; row <= endRow; row++) {                  
                    for(int col = firstCol; col <= endCol; col++)
                    {
                        int tileValue = tileLayer.getTile(col, row);
                        // Bits 12 to 15 hold the 1-based tileset number, where 0 means empty; bits
                        // 9 to 11 hold the transform; bits 0 to 8 hold the 1-based frame. For
                        // 0x1203 that is tileSets[0], transform 1 and frame index 2.
                        int setIndex = tileValue >> 12 & 0xf;
                        TileSheet tileset;
                        if(setIndex != 0 && (tileset = getTileSet(setIndex - 1)) != null) {
                            int frameIndex = (tileValue & 0x1ff) - 1;
                            int transform = tileValue >> 9 & 7;
                            Tile tile = tileset.getFrame(frameIndex);
                            if(tile != null)
                                tileset.draw(null, drawX, drawY, frameIndex, transform); 
                        }
                        drawX += tileWidth;
                    }
                    drawY += tileHeight;
                    drawX = left;
                }
            }
        }
    }
    
    // 获取瓦片行数 - Get tile rows
    public final int getTileRows()
    {
        return tileRows;
    }
    
    // 获取瓦片列数 - Get tile columns
    public final int getTileCols()
    {
        return tileCols;
    }
    
    // 获取指定图层 - Get specified layer
    public final TileLayer getLayer(int index)
    {
        if(index < 0 || index > layers.length)
        {
            throw new IndexOutOfBoundsException();
        } else
        {
            return layers[index];
        }
    }
    
    // 获取指定瓦片集 - Get specified tileset
    public final TileSheet getTileSet(int index)
    {
        TileSheet tilesheet;
        // Returns null, without throwing, when no sheets are loaded yet or when the index is past
        // the end.
        if(tileSets == null || index > tileSets.length - 1)
            tilesheet = null;
        else
            tilesheet = tileSets[index];
        return tilesheet;
    }
    
    // 获取图层中指定位置的瓦片 - Get the tile at a position in a layer
    public final Tile getTileAt(int layer, int col, int row)
    {
        if(layer < 0 || layer > layers.length)
            throw new IndexOutOfBoundsException();
        TileLayer tilelayer = layers[layer];
        int tid = tilelayer.getTile(col, row);
        // Uses the same bit layout as paint; returns null for an empty cell, a missing sheet or
        // frame number 0.
        int tSetId = (tid >> 12 & 0xf) - 1;
        if(tSetId >= 0)     {            
            TileSheet set = getTileSet(tSetId);            
            int mappedTile;
            if(set == null) {
                return null;
            }                    
            mappedTile = (tilelayer.getTile(col, row) & 0x1ff) - 1;            
        if(mappedTile >= 0)     
            return set.getFrame(mappedTile);
        }
        return null;
    }
    
    // 设置滚动位置 - Set scroll position
    public final void setScroll(int x, int y)
    {
        // Each axis is clamped to between 0 and the map size minus the view size, and a map
        // smaller than the view pins it at 0. With a 640-pixel map and a 240-pixel view, x 500
        // becomes 400.
        if(x < 0)
            scrollX = 0;
        else
        if(x + viewWidth > mapPixelWidth)
        {
            scrollX = mapPixelWidth - viewWidth;
            if(scrollX < 0)
                scrollX = 0;
        } else
        {
            scrollX = x;
        }
        if(y < 0)
        {
            scrollY = 0;
            return;
        }
        // The view size comes from setViewSize, so that must be called first for the clamping to
        // use the right limits.
        if(y + viewHeight > mapPixelHeight)
        {
            scrollY = mapPixelHeight - viewHeight;
            if(scrollY < 0)
            {
                scrollY = 0;
                return;
            }
        } else
        {
            scrollY = y;
            return;
        }
    }
    
    // 设置视口大小 - Set viewport size
    public final void setViewSize(int width, int height)
    {
        // Negative sizes become 0, so setScroll then only clamps against the map size.
        if(width < 0)
            viewWidth = 0;
        else
            viewWidth = width;
        if(height < 0)
        {
            viewHeight = 0;
            return;
        }
        viewHeight = height;
    }
    
    // 卷动 - Scroll by offset
    public final void scrollBy(int dx, int dy)
    {
        // The move is clamped by setScroll, so scrolling past an edge stops at it.
        setScroll(scrollX + dx, scrollY + dy);
    }
    
    // 获取当前滚动X - Get current scroll X
    public final int getScrollX()
    {
        return scrollX;
    }
    
    // 获取当前滚动Y - Get current scroll Y
    public final int getScrollY()
    {
        return scrollY;
    }
    
    // 偏移瓦片集ID - Shift tileset IDs
    public final void shiftTileSetIds(int offset)
    {
        if(tileSets == null)
            return;
        int len = tileSets.length;
        for(int i = 0; i < len; i++)
            if(tileSets[i] != null)
            {
                // Each tileset's sheetImageId is shifted and the new value passed to
                // Draw.loadImage.
                tileSets[i].sheetImageId += offset;
                Draw.loadImage(tileSets[i].sheetImageId);
            } else
            {
                // A null sheet is reported with its index and skipped.
                System.out.println((new StringBuffer()).append("---tileSets null----------  ").append(i).toString());
            }
    }
    
    // 释放资源 - Release resources
    public final void release()
    {
        // Clearing the static cache makes the next step 3 build a new renderer; afterwards paint
        // skips both the cache and the layers.
        tileCache = null;
        if(tileSets != null)
        {
            int len = tileSets.length;
            for(int j = 0; j < len; j++)
            {
                TileSheet tilesheet = tileSets[j];
                Draw.releaseImage(tilesheet.sheetImageId);
            }
        }
        tileSets = null;
        layers = null;
        events = null;
    }
}
