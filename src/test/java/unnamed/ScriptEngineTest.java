package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/*
 * /test/engine.s  strings: 0 "t.add", 1 "abc", 2 "wait", 3 "score"; names: 0 "/test/other.s";
 *                 globals: result = 0, after = 0
 *   call():  30 01 0007       PUSH 7
 *            30 03 0001       PUSH "abc"
 *            31 12 0000       CALLAPI "t.add"
 *            01 06 0000 11    MOV result, RET
 *            02 06 0000 01 0001  ADD result, 1
 *            33               RET
 *   wait():  31 12 0002       CALLAPI "wait"        (the owner suspends it)
 *            01 06 0001 01 0001  MOV after, 1
 *            33               RET
 *   cross(): 02 0a 0000 00 0003 01 0001  ADD "/test/other.s".score, 1
 *            33               RET
 * /test/other.s   globals: score = 41
 */
public class ScriptEngineTest implements MessageListener {

    private String args;
    private ScriptInterpreter parked;

    public void onResult(ScriptInterpreter in, String name) {
        if (name.equals("add")) {
            String s = in.popString();
            int n = in.popInt();
            args = n + s;
            in.setReturnInt(n + s.length());
        } else if (name.equals("wait")) {
            in.running = false;
            parked = in;
        }
    }

    private ScriptInterpreter run(String function) {
        SceneManager.getInstance().register(this, "t");
        ScriptInterpreter in = SceneManager.load("/test/engine.s", this);
        in.callFunctionByName(function);
        SceneManager.tick();
        return in;
    }

    private static int global(String script, String name) {
        ScriptModule m = SceneManager.scripts[SceneManager.findScript(script)];
        return m.variables[m.findVariable(name)].intValue;
    }

    @Test
    public void hostCallTakesIntAndStringAndReturnsValue() {
        ScriptInterpreter in = run("call");
        assertEquals("7abc", args);
        assertEquals(11, global("/test/engine.s", "result"));
        assertEquals(0, in.depth);
    }

    @Test
    public void hostCallSuspendsUntilResumed() {
        ScriptInterpreter in = run("wait");
        SceneManager.tick();
        assertSame(in, parked);
        assertEquals(0, global("/test/engine.s", "after"));
        in.running = true;
        SceneManager.tick();
        assertEquals(1, global("/test/engine.s", "after"));
    }

    @Test
    public void readsAndWritesGlobalOfAnotherScript() {
        SceneManager.load("/test/other.s", this);
        int before = global("/test/other.s", "score");
        run("cross");
        assertEquals(before + 1, global("/test/other.s", "score"));
    }
}
