/*
 * Loads each script file once by its path and runs every interpreter made from one, a step on each
 * frame. load adds a ScriptModule to scripts and returns a new interpreter, which it lists for
 * tick. On each frame, tick passes each running interpreter that has a call frame to run. run
 * decodes opcodes until a YIELD, a host suspending the interpreter, or the outermost RET. A host
 * call whose name has a "module." prefix goes to the listener registered under that module name;
 * any other goes to the interpreter's own host.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

// 脚本管理：加载脚本文件，登记各模块的宿主，每帧执行脚本
public final class SceneManager {

    /**
     * load only appends, so an index it handed out keeps pointing at the same module.
     */
    public static ScriptModule[] scripts = new ScriptModule[0]; //已加载的脚本，下标即scriptIndex
    /**
     * tick skips listed interpreters that are not running or have no frame.
     */
    static Vector interpreters = new Vector(); //tick()执行的解释器
    private static Hashtable hosts = new Hashtable(); //模块名 -> MessageListener
    private static SceneManager instance;

    public static SceneManager getInstance() {
        if (instance == null) {
            instance = new SceneManager();
        }
        return instance;
    }

    /**
     * A name already registered gets the new host in place of the old one.
     */
    public final void register(MessageListener host, String name) {
        hosts.put(name, host);
    }

    /**
     * Exact match on the path the module was loaded with; the first hit wins, and -1 means none.
     */
    public static int findScript(String name) {
        for (int i = 0; i < scripts.length; i++) {
            if (scripts[i].name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    // Each path is read once; every call gets a new interpreter on that script. Null if unreadable.
    public static ScriptInterpreter load(String path, MessageListener owner) {
        // A path already in scripts reuses that module's index without reading the file again.
        int index = findScript(path);
        if (index < 0) {
            ScriptModule module;
            try {
                module = new ScriptModule(path);
            } catch (IOException e) {
                // A missing resource and a bad header both end here; nothing is added, so a later
                // load of the path tries the file again.
                System.out.println(new StringBuffer().append("script load failed ").append(path).toString());
                return null;
            }
            ScriptModule[] list = new ScriptModule[scripts.length + 1];
            System.arraycopy(scripts, 0, list, 0, scripts.length);
            // index takes the new slot, e.g. the fourth file loaded gets 3.
            list[index = scripts.length] = module;
            scripts = list;
        }
        ScriptInterpreter interp = new ScriptInterpreter(owner);
        interp.scriptIndex = (byte) index;
        // Listed before it has a frame; tick leaves it alone until a call gives it a depth above
        // 0.
        interpreters.addElement(interp);
        return interp;
    }

    // 解释器不再执行：移出运行列表
    public static void remove(ScriptInterpreter interp) {
        interpreters.removeElement(interp);
    }

    // 每帧调用：执行每个运行中的解释器，直到挂起、YIELD或函数返回
    public static void tick() {
        // size() is read again on each pass, so an interpreter appended during this tick also runs
        // in it.
        for (int i = 0; i < interpreters.size(); i++) {
            ScriptInterpreter interp = (ScriptInterpreter) interpreters.elementAt(i);
            if (interp.running && interp.depth > 0) {
                run(interp);
            }
        }
    }

    /*
     * Opcodes; operands are decoded as the 1st, 2nd and 3rd operand of ScriptInterpreter. resumePc
     * holds a frame's pc while it is not running, so calls nest and suspended frames resume there.
     *   00 NOP                   01 MOV dst,src             02-06 ADD SUB MUL DIV MOD dst,src
     *   20 JMP [12 target]       21/22 JZ/JNZ cond,[12 target]
     *   23-28 JEQ JNE JLT JLE JGT JGE a,b,[19 target]   (ints, or strings when both are strings)
     *   30 PUSH -,src            31 CALLAPI -,[18 "module.fn" or "fn"]   32 CALL -,[18 function]
     *   33 RET (result: MOV into kind 17 first)         34 YIELD
     */
    private static void run(ScriptInterpreter in) {
        // Continues where the last YIELD, suspension or call left resumePc.
        in.code = in.currentFunction.code;
        in.pc = in.resumePc;
        while (true) {
            int op = in.readByte();
            // Every operand is decoded before any is loaded, in stream order: the first, then the
            // second, then the third for compare jumps.
            if (op >= 0x01 && op <= 0x06 || op >= 0x20 && op <= 0x28) {
                in.readFirstOperand();
            }
            // JMP has no second operand; PUSH, CALLAPI and CALL have no first.
            if (op >= 0x01 && op <= 0x06 || op >= 0x21 && op <= 0x28 || op >= 0x30 && op <= 0x32) {
                in.readSecondOperand();
            }
            switch (op) {
                case 0x01: //MOV
                    // The accumulator is filled from src and then written to the destination
                    // operand.
                    in.loadSecondOperand();
                    in.storeAccumulator();
                    break;

                case 0x02: //ADD
                case 0x03: //SUB
                case 0x04: //MUL
                case 0x05: //DIV
                case 0x06: //MOD
                    in.loadFirstOperand();
                    in.loadSecondOperand();
                    ScriptVariable a = in.varFirst;
                    ScriptVariable b = in.accumulator;
                    // A string on either side makes ADD join both as text; the other ops, and ADD
                    // on two non-strings, work on intValue and give an int.
                    if (op == 0x02 && (a.kind == 2 || b.kind == 2)) {
                        b.text = new StringBuffer().append(a.toText()).append(b.toText()).toString();
                    } else {
                        b.kind = 0;
                        // The first operand is the left side: SUB with dst 7 and src 2 gives 5.
                        // DIV and MOD truncate toward zero (-7 / 2 = -3, -7 % 2 = -1), and a zero
                        // src throws ArithmeticException out of run.
                        b.intValue = op == 0x02 ? a.intValue + b.intValue : op == 0x03 ? a.intValue - b.intValue
                                : op == 0x04 ? a.intValue * b.intValue : op == 0x05 ? a.intValue / b.intValue
                                : a.intValue % b.intValue;
                    }
                    in.storeAccumulator();
                    break;

                case 0x20: //JMP
                    in.pc = in.firstOperand.jumpTarget;
                    break;

                case 0x21: //JZ
                case 0x22: //JNZ
                    in.loadFirstOperand();
                    // Jumps when the zero test matches the opcode: JNZ on 5 gives false == false,
                    // so it jumps.
                    if ((in.varFirst.intValue == 0) == (op == 0x21)) {
                        in.pc = in.secondOperand.jumpTarget;
                    }
                    break;

                case 0x23: //JEQ
                case 0x24: //JNE
                case 0x25: //JLT
                case 0x26: //JLE
                case 0x27: //JGT
                case 0x28: //JGE
                    in.readThirdOperand();
                    in.loadFirstOperand();
                    in.loadSecondOperand();
                    int x = in.varFirst.intValue;
                    int y = in.accumulator.intValue;
                    // Two strings compare with compareTo; otherwise intValue is compared three-way
                    // rather than by subtraction, so MIN_VALUE against 1 still gives -1. JLT 2,5
                    // gives c = -1 and jumps.
                    int c = in.varFirst.kind == 2 && in.accumulator.kind == 2
                            ? in.varFirst.text.compareTo(in.accumulator.text) : x < y ? -1 : x == y ? 0 : 1;
                    if (op == 0x23 ? c == 0 : op == 0x24 ? c != 0 : op == 0x25 ? c < 0
                            : op == 0x26 ? c <= 0 : op == 0x27 ? c > 0 : c >= 0) {
                        in.pc = in.thirdOperand.immediate;
                    }
                    break;

                case 0x30: //PUSH
                    in.loadSecondOperand();
                    // The value is copied because the next load changes the accumulator object in
                    // place.
                    ScriptVariable v = new ScriptVariable();
                    v.kind = in.accumulator.kind;
                    v.intValue = in.accumulator.intValue;
                    v.altValue = in.accumulator.altValue;
                    v.text = in.accumulator.text;
                    in.stack.addElement(v);
                    break;

                case 0x31: //CALLAPI：调用宿主，参数由处理者弹出
                    {
                        // "ui.show" goes to the host registered as "ui" with "show"; with no dot,
                        // indexOf gives -1 and substring(0) keeps the whole name for the
                        // interpreter's own host.
                        String name = in.secondOperand.extraString;
                        int dot = name.indexOf('.');
                        MessageListener host = dot < 0 ? in.host : (MessageListener) hosts.get(name.substring(0, dot));
                        // Saved first, so a host that suspends the interpreter leaves it to resume
                        // after this CALLAPI on a later tick.
                        in.resumePc = in.pc;
                        host.onResult(in, name.substring(dot + 1));
                        // Arguments the handler left on the stack are dropped before the next
                        // instruction.
                        in.stack.removeAllElements();
                        if (!in.running) {
                            return;
                        }
                        // Reloaded from currentFunction and resumePc, so any change the host made
                        // to them takes effect here.
                        in.code = in.currentFunction.code;
                        in.pc = in.resumePc;
                    }
                    break;

                case 0x32: //CALL：参数从stack移到被调函数的局部变量0..argc-1
                    {
                        int depth = in.depth;
                        // If no frame is pushed, the reload below just continues after this CALL.
                        in.resumePc = in.pc;
                        in.callFunctionByName(in.secondOperand.extraString);
                        // depth grows only when a frame was pushed; argCount stacked values then
                        // fill the slots ending at stackTop, the lowest slot first.
                        if (in.depth > depth) {
                            for (int k = in.argCount - 1; k >= 0; k--) {
                                in.vars[in.stackTop - k] = in.popStackCopy();
                            }
                        }
                        in.code = in.currentFunction.code;
                        in.pc = in.resumePc;
                    }
                    break;

                case 0x33: //RET
                    // Drops the callee's locals; below them lie three links: return pc, function
                    // index and script index.
                    in.stackTop -= in.frameSize;
                    if (--in.depth == 0) {
                        // With depth at 0, tick no longer runs this interpreter.
                        in.state = 3;
                        return;
                    }
                    in.functionScriptIndex = in.vars[in.stackTop].intValue;
                    in.funcIndex = in.vars[in.stackTop - 1].intValue;
                    in.resumePc = in.vars[in.stackTop - 2].intValue;
                    // Example: frameSize 4 and stackTop 10 put the links at 10, 9 and 8 (script,
                    // function, pc), and stackTop ends at 7.
                    in.stackTop -= 3;
                    in.scriptIndex = (byte) in.functionScriptIndex;
                    in.currentFunction = scripts[in.scriptIndex].functions[in.funcIndex];
                    // frameSize must follow the caller so its own RET pops the right number of
                    // locals.
                    in.frameSize = in.currentFunction.localSize;
                    in.code = in.currentFunction.code;
                    in.pc = in.resumePc;
                    break;

                case 0x34: //YIELD
                    // The next tick resumes right after this YIELD.
                    in.resumePc = in.pc;
                    return;
            }
        }
    }
}
