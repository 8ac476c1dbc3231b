/*
 * Provides a full-screen Canvas base whose paint and key handlers do nothing. As a Runnable, its
 * run method drops every reference it holds and asks for garbage collection, so it can be handed
 * to a thread or a display callback to clear itself.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 全屏画布基类
public abstract class TransientScreen extends Canvas implements Runnable {
	
    private Display display;// 显示对象
    protected ActiveView game; // 游戏主实例引用   
    private Image backBuffer; // 后备缓冲图像   
    private int pixels[];    // 像素数据数组   
    private Displayable previous;// 前一个显示对象
    
     public TransientScreen() {
        setFullScreenMode(true);
    }
    
    // 绘制方法
    public final void paint(Graphics g) {   
    }     

     // 显示通知
    public void showNotify() {
        // Full-screen mode is requested again every time the canvas is shown.
        setFullScreenMode(true);
    }

     // 隐藏通知
    public void hideNotify() {
    }

     // 尺寸改变通知
    public void sizeChanged(int w, int h) {
    }
    
    // 按键重复
    public void keyRepeated(int keyCode) {
    }
    
     // 按键释放
    public void keyReleased(int keyCode) {
    }
    
    // 按键按下
    public void keyPressed(int keyCode) {
    }

     // 释放引用并回收内存
    public void run() {
        // Any exception is swallowed, so clearing the fields never fails the caller's thread.
        try {
            backBuffer = null;
            pixels = null;
            game = null;
            display = null;
            previous = null;
            // System.gc only requests a collection; the fields set to null above become
            // collectable only if nothing else refers to them.
            System.gc();
        } catch (Exception exception) {
        }
    }
    
    
}
