/*
 * Handles three script calls that switch between scripts, and keeps a stack so a called script can
 * hand control back to the one that started it. loadMapScript and toScript pause the calling
 * interpreter, push an entry that remembers it, load the named script and run its main function.
 * returnScript pops the newest entry and sets its caller running again. Any other name is only
 * printed.
 */
package unnamed;

import java.util.Vector;

public final class ScriptBridge implements MessageListener {

    public ScriptBridge() {
        // Each new bridge replaces the shared stack and drops entries still waiting to return.
        ScriptBridge.scriptStack = new Vector();
    }

    @Override
    public final void onResult(final ScriptInterpreter interp, final String name) {
        System.out.println(new StringBuffer().append(">>>>>temp callApi:").append(name).toString());
        if (name.equals("loadMapScript")) {
            // The script name is also kept in lastScript; toScript does not update it.
            ScriptBridge.lastScript = interp.popString();
            interp.running = false;
            final ScriptEntry se;
            (se = new ScriptEntry()).caller = interp;
            se.script = Draw.loadScript(ScriptBridge.lastScript, se);
            ScriptBridge.scriptStack.addElement(se);
            se.script.callFunctionByName("main");
        } else if (name.equals("toScript")) {
            final String script = interp.popString();
            interp.running = false;
            final ScriptEntry se;
            (se = new ScriptEntry()).caller = interp;
            se.script = Draw.loadScript(script, se);
            ScriptBridge.scriptStack.addElement(se);
            se.script.callFunctionByName("main");
        } else if (name.equals("returnScript")) {
            final int n;
            ScriptEntry element;
            // With an empty stack, returnScript resumes nothing.
            if ((n = ScriptBridge.scriptStack.size()) < 1) {
                element = null;
            } else {
                final ScriptEntry last = (ScriptEntry) ScriptBridge.scriptStack.elementAt(n - 1);
                ScriptBridge.scriptStack.removeElementAt(n - 1);
                element = last;
            }
            if (element != null) {
                ScriptInterpreter caller = element.caller;
                caller.running = true;
            }
        }
    }

    public static Vector scriptStack;
    public static String lastScript = "";
}
