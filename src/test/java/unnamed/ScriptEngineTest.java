package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

// Scripts: src/test/scripts/test/engine.asm and other.asm.
public class ScriptEngineTest implements MessageListener {

    private String args;
    private ScriptInterpreter parked;

    /**
     * The string is popped before the int: a call with 7 and "abc" sets args to "7abc".
     */
    public void onResult(ScriptInterpreter in, String name) {
        if (name.equals("add")) {
            String s = in.popString();
            int n = in.popInt();
            args = n + s;
            in.setReturnInt(n + s.length());
        } else if (name.equals("wait")) {
            // Clearing running suspends the interpreter. It stays parked until a test sets running
            // back to true.
            in.running = false;
            parked = in;
        }
    }

    private ScriptInterpreter run(String function) {
        // Registered under "t" before the load, so the scripts' host calls reach onResult.
        SceneManager.getInstance().register(this, "t");
        ScriptInterpreter in = SceneManager.load("/test/engine.s", this);
        in.callFunctionByName(function);
        // Only one tick runs. The "call" test expects the function to have returned within it
        // (depth 0).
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
        // A tick while running is false must not advance the script, so "after" is still 0.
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
        // The start value of score is read rather than assumed, so only the increment of one is
        // checked.
        int before = global("/test/other.s", "score");
        run("cross");
        assertEquals(before + 1, global("/test/other.s", "score"));
    }

    // An actor that also walks a route of its own again and again (a turn in place, a tick apart)
    // resumes a script that waited for a route once, at that route's end; its later routes'
    // ends leave the script where it waits next.
    @Test
    public void laterRoutesOfAnActorDoNotResumeTheScriptThatWaitedForOne() {
        RouteActor npc = new RouteActor(null);
        npc.addRoute("U0", 1, new byte[0]);
        SceneManager.getInstance().register(npc, "npc");
        ScriptInterpreter in = run("route");
        // Twelve rounds, each an actor step and then a script tick.
        for (int i = 0; i < 12; i++) {
            npc.updateState();
            SceneManager.tick();
        }
        assertSame(in, parked);
        assertEquals("resumed at the route's end, then waiting", 1, global("/test/engine.s", "walked"));
    }

    // The assembler writes kind 19 (an immediate) only for jump targets; as a source it is a number.
    @Test
    public void immediateSecondOperandIsItsValue() {
        ScriptInterpreter in = SceneManager.load("/test/engine.s", this);
        ScriptFunction[] functions = SceneManager.scripts[SceneManager.findScript("/test/engine.s")].functions;
        byte[] code = functions[functions.length - 1].code; // mov: 01, 06 global, 01 number
        // This checks the layout before the patch, so a rebuilt script fails here and not at the
        // value.
        assertEquals(1, code[4]);
        code[4] = 19;
        in.callFunctionByName("immediate");
        SceneManager.tick();
        assertEquals(5, global("/test/engine.s", "imm"));
    }
}
