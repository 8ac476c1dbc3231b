/*
 * ScriptModule fills these from the .s file; SceneManager.run executes code.
 */
package unnamed;

// 脚本函数：名称、参数名、局部变量个数和字节码
public final class ScriptFunction {

    String name;
    String[] argNames;
    int localSize;
    byte[] code;
}
