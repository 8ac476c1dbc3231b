/*
 * Holds one tagged script value: kind picks whether intValue, altValue or text holds it, and
 * toText turns any kind into text in place.
 */
package unnamed;

// 脚本变量，保存整数值或字符串
public final class ScriptVariable {
	
	byte kind; //变量种类，0=intValue,1=altValue,2=字符串
	
	volatile int intValue; 
	volatile int altValue; 
	volatile String text; 
	
	// 转换变量值成字符串，并把变量改为字符串种类
	public final String toText() {
		String newtext = "";
        if (kind == 0) {
        	newtext = new StringBuffer().append(newtext).append(intValue).toString();
        } else if (kind == 1) {
        	newtext = new StringBuffer().append(newtext).append(altValue).toString();
        } else if (kind == 2) {
            newtext = new StringBuffer().append(newtext).append(text).toString();
        }
        // Any other kind yields an empty string but still becomes kind 2.
        kind = 2;
        text = newtext;
        return newtext;
	}
	
}
