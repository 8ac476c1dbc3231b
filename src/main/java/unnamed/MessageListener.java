/*
 * Callback that receives a ScriptInterpreter and an action name.
 */
package unnamed;

public interface MessageListener {
    
    public abstract void onResult(ScriptInterpreter interpreter, String actionName);
}
