package unnamed;

// 组件基类 - Component base class for entity components (transform, sprite, etc.)
public abstract class Component {
	
    protected int posX;// 组件X坐标位置
    protected int posY;// 组件Y坐标位置  
    protected int width;// 组件宽度
    protected int height;// 组件高度
    protected int speed;// 组件移动速度 
    
    // 从配置属性集合应用预设值 - Apply preset values from property set
    protected void applyConfig(PropertySet props){
			// Fields are taken crosswise: height from count, width from rows, speed from limit.
			height = props.count;
			width = props.rows;
			speed = props.limit;
	}
}
