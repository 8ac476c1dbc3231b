/*
 * Acts as the called script's MessageListener and passes every onResult to the caller's host.
 */
package unnamed;

// ScriptBridge调用栈的一项：被调脚本和暂停等待它的调用者
public final class ScriptEntry implements MessageListener {

    ScriptInterpreter caller;
    ScriptInterpreter script;

    // 被调脚本不带模块名的调用交给调用者的宿主
    public final void onResult(ScriptInterpreter interp, String name) {
        caller.host.onResult(interp, name);
    }
}
