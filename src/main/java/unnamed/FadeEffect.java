/*
 * Runs a full-screen colour fade: reset prepares the state, then render is called each frame to
 * draw and advance it. Each call fills a screen-sized ARGB buffer with one colour at the current
 * alpha and draws it with drawRGB and alpha processing. A fade-in counts alpha down from 255 and a
 * fade-out counts up from 0. The static finished and done flags are shared by every instance and
 * report when a fade has ended.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 淡入淡出效果 - 屏幕淡入淡出过渡效果管理
public final class FadeEffect {
    private byte cells[][]; 
    private byte cellSize;
    private short cols;
    private short rows;
    public static boolean finished = true;
    public static boolean done = false;
    public boolean fadeIn;
    private int alpha = 255;
    private int fadeOutAlpha = 0;
    private int pixelCount = GameConfig.screenWidth * GameConfig.screenHeight;
    private int buffer[] = new int[pixelCount];
    // 重置淡入淡出效果
    public final void reset(int type, int delay){
        // Even types fade in and odd types fade out. render takes its own fadeIn argument and does
        // not read this field.
        fadeIn = type % 2 == 0;
        // A fade started after a finished one counts from the start again; one restarted each
        // frame before it finishes keeps counting.
        if(finished){
            alpha = 255;
            fadeOutAlpha = 0;
        }
        finished = false;
        done = false;
        switch(type){
            case 0:
                buffer = new int[pixelCount];
                break;
            case 1:
                buffer = new int[pixelCount];
                break;
            case 2:
                break;
            case 3:
                break;
        }
        // Types below 4 also build a grid of 16-pixel cells; a 240 by 320 screen gives 17 columns
        // and 21 rows. Cells start at 16 on a fade-in and at 0 on a fade-out.
        if(type < 4){
            cellSize = 0x10;
            cols = (short)(GameConfig.screenWidth / cellSize + 2);
            rows = (short)(GameConfig.screenHeight / cellSize + 1);
            cells = new byte[cols][rows];
            for(int i = 0; i < cells.length; i++){
                for(int j = 0; j < cells[i].length; j++)
                    if(fadeIn)
                        cells[i][j] = cellSize;
                    else
                        cells[i][j] = 0;
            }
        }
        
        
    }
    
    // 绘制淡入淡出效果
    public final void render(final Graphics g, final boolean fadeIn, final int step, final int color) {
        // After a fade-in has ended, the buffer is null and the screen is filled black instead.
        if (buffer != null) 
        {
            for (int p = pixelCount - 1; p >= 0; p--) 
            {
                if(fadeIn)
                     buffer[p] = (alpha << 24) + color;
                else
                    buffer[p] = (fadeOutAlpha << 24) + color;
            }
            g.drawRGB(buffer, 0, GameConfig.screenWidth, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, true); // 绘制缓冲区
        } 
         else       
         {
            // 如果 buffer 为空，用黑色填充屏幕
            g.setColor(0x000000);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }  
        if(fadeIn){
            // With step 12, alpha runs 243, 231 … 3, so the fade-in ends on the 21st call; only
            // this branch sets done.
            alpha -=step;
            if(alpha <= 3)
            {
               buffer = null;
                finished = true;
                done = true;
                return;
            }            
        }else{
            // With step 12, the fade-out reaches 252 on the 21st call; it sets finished but leaves
            // done false.
            fadeOutAlpha +=step;               
            if(fadeOutAlpha >= 252) 
            {
                finished = true;
                buffer = null;                
            }  
        }
        return;
    }
}
