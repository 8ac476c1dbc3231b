package unnamed;

import java.io.IOException;
import java.io.InputStream;

// 瓦片图层 - 表示地图的一层瓦片数据
public final class TileLayer {
    
    // 瓦片宽度 - Tile width in pixels
    int tileWidth;
    // 瓦片高度 - Tile height in pixels
    int tileHeight;
    // 列数 - Number of columns
    int cols;
    // 行数 - Number of rows
    int rows;
    // 地图数据数组 - Map data array
    private short tiles[];
    
    // 私有构造函数 - Private constructor
    private TileLayer(int w, int h, int cols, int rows, short data[]) {
        tileWidth = w;
        tileHeight = h;
        this.cols = cols;
        this.rows = rows;
        tiles = data;
    }
    
    // 静态方法：读取图层数据 - Static method: read layer data from stream
    public static TileLayer read(InputStream is) {
        try {
            if (is == null) {
                return null;
            }
            int tileWidth = GameUtil.readInt(is, 1);
            int tileHeight = GameUtil.readInt(is, 1);
            int cols = GameUtil.readInt(is, 1);
            int rows = GameUtil.readInt(is, 1);
            // Data is row-major, read as one value per cell after the four header values.
            short data[] = new short[cols * rows];
            for(int i = 0; i < data.length; i++)
                data[i] = (short)GameUtil.readInt(is, 1);
            return new TileLayer(tileWidth, tileHeight, cols, rows, data);        
        } catch (IOException ex) {
            ex.printStackTrace(); 
        }
        return null;
    }
    
    // 获取指定位置的瓦片 - Get tile at specified position
    public final int getTile(int col, int row)     {         
        // Out-of-map coordinates throw instead of returning an empty tile.
        if(col < 0 || col >= cols || row < 0 || row >= rows)
            throw new IndexOutOfBoundsException();
        return tiles[row * cols + col];
    }
}
