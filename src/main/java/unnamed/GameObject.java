package unnamed;

import javax.microedition.lcdui.Graphics;

// 游戏对象基类 - 所有游戏对象的基类，提供渲染、更新、状态管理
public abstract class GameObject {
    
    // 屏幕逻辑宽度 - Screen logical width
    public static short screenWidth;
    // 屏幕逻辑高度 - Screen logical height
    public static short screenHeight;
    
    // 当前状态: 0=UPDATE更新, 1=DRAW绘制
    public byte state;
    // 子状态
    public byte subState;
    
    // 是否可见
    public boolean visible = true;
    // 是否激活
    public boolean active = true;
    // 是否接收按键输入（handleInput）
    public boolean takesInput = true;
    // 事件编号：向owner.handleEvent报告时使用
    public int eventId;
    
    // 所属GameConfig引用 - Owner GameConfig reference
    public GameConfig owner;
    
    // 构造器，初始化屏幕尺寸
    public GameObject(int screenWidth, int screenHeight) {
        // State 1 makes draw call render; state 0 calls update instead.
        state = 1; // 初始为绘制状态
        // The dimensions are static, so the last constructed object sets them for all objects.
        GameObject.screenWidth = (short)screenWidth;
        GameObject.screenHeight = (short)screenHeight;
    }
    public abstract void update();
    public abstract void render(Graphics g);
    public abstract void onFrame();
    public abstract void handleInput();
    
    // 根据当前状态调用更新或绘制 - Draw based on current state
    public final void draw(Graphics g) {
        // Any state other than 0 or 1 makes draw do nothing.
        switch (state)
        {
            case 0: // UPDATE
                update();
                return;
            case 1: // DRAW
                render(g);
                return;
        }
    }
    
    // 设置状态 - Set state
    public final void setState(int newState) {
            // Changing state always restarts the sub-state at 0.
            subState = 0;
            state = (byte)newState;      
    }
}
