/*
 * Draws a rounded-rectangle border in one colour, borderWidth pixels thick, with corner arcs fixed
 * at 10 by 10; the constructor stores the thickness in the inherited RenderCache field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 背景样式 - 定义游戏界面边框和背景的样式
public final class BackgroundStyle extends RenderCache {
	
    private int borderColor;// 边框颜色
    private int arcWidth;  // 圆角宽度
    private int arcHeight;  // 圆角高度        
    
    // 构造器，设置边框颜色和宽度
    public BackgroundStyle(int borderColor, int borderWidth, int borderVisible, int bgColor) {
            this.borderColor = borderColor;
            super.borderWidth = borderWidth;
            arcWidth = 10;
            arcHeight = 10;
    }
    
    // 绘制边框
    public final void drawBorder(int x, int y, int w, int h , final Graphics g){
            g.setColor(borderColor);
            // drawRoundRect covers width+1 by height+1 pixels, so shrinking by one keeps the outer
            // ring inside the w by h box.
            w--; h--;
            g.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
            if(borderWidth > 1) {
                    // Each pass insets by i on every side to thicken the border inward; for
                    // borderWidth 3 and w 100 the rings are 99, 97 and 95 wide.
                    for(int i = borderWidth-1; i > 0; i-- ) {
                            g.drawRoundRect(x+i,y+i,w-i*2,h-i*2, arcWidth, arcHeight);
                    }
            }
        }

    /**
     * With this constructor the colour and both arcs stay 0.
     */
    public BackgroundStyle() {
    }
}
