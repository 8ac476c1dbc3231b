/*
 * Collects the bounding box of every rectangle passed to include and flags that something needs
 * redrawing.
 */
package unnamed;

// 脏矩形 - 记录需要重绘的矩形区域
public final class DirtyRect {               
        /**
         * Min fields start at the largest int and max fields at the smallest, so the first include
         * sets all four.
         */
        int minX = 0x7fffffff;  // 脏区域最小X      
        int minY = 0x7fffffff;  // 脏区域最小Y
        int maxX = 0x80000000;  // 脏区域最大X
        int maxY = 0x80000000;  // 脏区域最大Y
        boolean dirty;// 脏标志        
        
       // 包含矩形区域 - Include rectangle area
        public final void include(int x, int y, int w, int h) {
            if(x < minX)
                minX = x;
            if(y < minY)
                minY = y;
            // The max edges are exclusive; include(10,5,4,3) gives maxX 14 and maxY 8.
            if(x + w > maxX)
                maxX = x + w;
            if(y + h > maxY)
                maxY = y + h;
            dirty = true;
        }   
}
