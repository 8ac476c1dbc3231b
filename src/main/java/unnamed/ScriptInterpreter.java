/*
 * Interprets script bytecode. Operands are decoded from code at pc into three reusable Instruction
 * objects, loaded into varFirst or the accumulator, and written back through storeAccumulator.
 * Values live in the 50-slot vars array (addressed directly or as offsets below stackTop), in
 * per-script globals in SceneManager.scripts, in registers A and B and in the return value.
 * callFunction pushes call frames into vars, while a separate Vector stack feeds the pop methods.
 * Decoding must come before loading, because load and store read only the fields the read methods
 * filled.
 */
package unnamed;

import java.util.Vector;

// 脚本解释器，执行编译后的字节码
public final class ScriptInterpreter {
    
    /**
     * The host of this interpreter, set once by the constructor: SceneManager.run sends it the
     * script calls that name no module (CALLAPI), and ScriptEntry answers through it.
     */
    MessageListener host = null;
    /**
     * Only reset reads it, to size vars.
     */
    private byte varCount = 50; //总的变量数目
    public byte state; //当前解释器的状态
    public long constant; // 64位整型常量
    public int tempInt; //临时存储1个整型值
    /**
     * Selects the script that callFunction, callFunctionByName, the PUSHVAR3 and PUSHARRAY3
     * operands and readValue type 6 read from.
     */
    public byte scriptIndex; //当前正在执行的脚本Id
    byte flag;
    /**
     * One array is shared by every call frame: PARAM and PUSHVAR index it directly, while
     * PUSHVAR2, PUSHVAR4 and PUSHTOP count down from stackTop, e.g. stackTop 12 with offset 2
     * reads vars[10].
     */
    public ScriptVariable[] vars; //局部变量
    /**
     * Grows with each callFunction by the callee's localSize, plus 3 for a nested call; it starts
     * at 0 because reset leaves it unset.
     */
    public int stackTop; //当前栈顶
    /**
     * Decoding takes the strings and scriptNames tables from this script, which can differ from
     * scriptIndex once scriptIndex is changed after a call.
     */
    public int functionScriptIndex; //当前正在执行的函数，记录函数所在的脚本Id
    public int funcIndex; //当前正在执行的函数索引值
    public int resumePc; //挂起或调用其它函数时保存的pc，恢复执行时从这里继续
    public int argCount; //当前函数的参数数目
    public int depth; //函数栈深(执行第几层函数)
    public int frameSize; //当前执行函数的局部变量个数
    private ScriptVariable registerA = new ScriptVariable(); //当需要存储临时值或中间结果时会用到的寄存器
    private ScriptVariable registerB = new ScriptVariable();
    private ScriptVariable returnValue = new ScriptVariable(); //函数的返回值
    public ScriptFunction currentFunction; //当前函数的引用
    public byte[] code; //当前函数的字节码
    public int pc; //指令指针，执行第几条字节码
    /**
     * Only loadFirstOperand fills it; storeAccumulator treats the first operand as a destination
     * instead.
     */
    ScriptVariable varFirst = new ScriptVariable(); //第1个操作数
    /**
     * Target of loadSecondOperand and source of storeAccumulator; the pop methods replace this
     * object with a fresh copy instead of writing into it.
     */
    ScriptVariable accumulator = new ScriptVariable(); //当前操作数
    /**
     * Each Instruction object is reused for every instruction, and a decode overwrites only the
     * fields its operand kind uses, so the other fields keep values from earlier instructions.
     */
    Instruction firstOperand = new Instruction(this); //第1条字节码的指令内容
    Instruction secondOperand = new Instruction(this); //第2条字节码的指令内容
    Instruction thirdOperand = new Instruction(this); //第3条字节码的指令内容
    public boolean running; //是否正在执行，false表示没运行
    boolean dirty; //脏标志
    /**
     * Kept apart from vars; popStackCopy takes from its end, so the last element added is the
     * first one returned.
     */
    public Vector stack = new Vector(); //堆栈

    /**
     * A new interpreter therefore starts with 50 empty variables, depth 0, state 3 and running
     * set.
     */
    public ScriptInterpreter(MessageListener script) {
        this.host = script;
        reset();
    }
    
    // 读取一个字节
    public final byte readByte() {
        // pc moves one step per call, and reading past the end of code throws
        // ArrayIndexOutOfBoundsException.
        byte value = code[pc];
        pc++;
        return value;
    }
    
    // 读取2个字节，转换为一个整型数值
    private int readShort() {
        // Big-endian and unsigned: masking with 0xff stops sign extension, so bytes 0x01 0x2C give
        // 256 + 44 = 300 and 0xFF 0xFF gives 65535, never a negative value.
        byte high = code[pc];
        byte low = code[pc + 1];
        pc += 2;
        return ((high & 0xff) << 8) + (low & 0xff);
    }
    
    // 重设初始化变量状态，一个脚本最大50个局部变量
    private void reset() {
        // Every slot gets its own object, so no variable starts null; each starts as kind 0 with
        // intValue 0.
        vars = new ScriptVariable[varCount];
        for (int i = 0; i < varCount; i++){
            vars[i] = new ScriptVariable();
        }
        state = 3;
        depth = 0;
        running = true;
    }
    
    // 加载第2个操作数，可能是数值、字符串、变量
    public final void loadSecondOperand() {
        
        // Variable sources copy all four fields, but literal kinds set only kind and one value
        // field, so the accumulator's other fields stay as the previous load left them; read the
        // field that kind names.
        switch (secondOperand.operandKind) {
            default:
                break;

            // Jump-style operand kinds 12 and 13 carry no value and leave the accumulator unchanged.
            case 12: // '\f'
            case 13: // '\r'
            	break;
                
            // paramIndex already includes the offset that readValue added during decoding.
            case 5: //PARAM
                accumulator.kind = vars[secondOperand.paramIndex].kind;
                accumulator.intValue = vars[secondOperand.paramIndex].intValue;
                accumulator.altValue = vars[secondOperand.paramIndex].altValue;
                accumulator.text = vars[secondOperand.paramIndex].text;
                break;

            // intValue comes from an unsigned 16-bit read, so these literals range from 0 to
            // 65535.
            case 1: //PUSHINT，加载整数值
                accumulator.kind = 0;
                accumulator.intValue = secondOperand.intValue;
                break;

            case 19: //PUSHINT2
                accumulator.kind = 0;
                accumulator.intValue = secondOperand.immediate;
                break;

            // Same source as PUSHVAR2 below, e.g. stackTop 15 with stackOffset 4 reads vars[11].
            case 20: //PUSHTOP，获取栈顶元素到累加器
                accumulator.kind = vars[stackTop - secondOperand.stackOffset].kind;
                accumulator.intValue = vars[stackTop - secondOperand.stackOffset].intValue;
                accumulator.altValue = vars[stackTop - secondOperand.stackOffset].altValue;
                accumulator.text = vars[stackTop - secondOperand.stackOffset].text;
                break;

            case 2: //PUSHFLOAT
                // Only the kind and a zero altValue are set; no value is read from the bytecode
                // for this operand kind.
                accumulator.kind = 1;
                accumulator.altValue = 0;
                break;

            // stringValue was looked up in the string table when the operand was decoded, not now.
            case 3: //PUSHSTR
                accumulator.kind = 2;
                accumulator.text = secondOperand.stringValue;
                break;

            // localIndex is absolute, so the same slot is read whatever stackTop is.
            case 4: //PUSHVAR，加载变量值到累加器
                accumulator.kind = vars[secondOperand.localIndex].kind;
                accumulator.intValue = vars[secondOperand.localIndex].intValue;
                accumulator.altValue = vars[secondOperand.localIndex].altValue;
                accumulator.text = vars[secondOperand.localIndex].text;
                break;
                
            //从栈中加载一个变量，跟PUSHVAR2指令差不多
            case 9: //PUSHVAR4
                // stackIndex is the decoded base plus readValue, e.g. base 2 plus register A
                // holding 1 reads vars[stackTop - 3].
                accumulator.kind = vars[stackTop - secondOperand.stackIndex].kind;
                accumulator.intValue = vars[stackTop - secondOperand.stackIndex].intValue;
                accumulator.altValue = vars[stackTop - secondOperand.stackIndex].altValue;
                accumulator.text = vars[stackTop - secondOperand.stackIndex].text;
                break;


            case 6: //PUSHVAR3，加载当前脚本的变量
                // Script globals are taken from the script that scriptIndex selects, not from
                // functionScriptIndex.
                accumulator.kind = SceneManager.scripts[scriptIndex].variables[secondOperand.globalIndex].kind;
                accumulator.intValue = SceneManager.scripts[scriptIndex].variables[secondOperand.globalIndex].intValue;
                accumulator.altValue = SceneManager.scripts[scriptIndex].variables[secondOperand.globalIndex].altValue;
                accumulator.text = SceneManager.scripts[scriptIndex].variables[secondOperand.globalIndex].text;
                break;

            // globalOffset is the base plus readValue, fixed at decode time; e.g. base 4 with
            // register B at 3 reads variables[7].
            case 7: //PUSHARRAY3，加载当前脚本的变量，带偏移
                accumulator.kind = SceneManager.scripts[scriptIndex].variables[secondOperand.globalOffset].kind;
                accumulator.intValue = SceneManager.scripts[scriptIndex].variables[secondOperand.globalOffset].intValue;
                accumulator.altValue = SceneManager.scripts[scriptIndex].variables[secondOperand.globalOffset].altValue;
                accumulator.text = SceneManager.scripts[scriptIndex].variables[secondOperand.globalOffset].text;
                break;
                
            //加载其它脚本的全局变量
            case 10: //PUSHVAR5
                {
                    // The script and the variable are looked up by name on every load; nothing is
                    // cached from decoding.
                    int scriptId = SceneManager.findScript(secondOperand.scriptName);
                    int varIndex = SceneManager.scripts[scriptId].findVariable(secondOperand.varName);
                    accumulator.kind = SceneManager.scripts[scriptId].variables[varIndex].kind;
                    accumulator.intValue = SceneManager.scripts[scriptId].variables[varIndex].intValue;
                    accumulator.altValue = SceneManager.scripts[scriptId].variables[varIndex].altValue;
                    accumulator.text = SceneManager.scripts[scriptId].variables[varIndex].text;
                }
                break;

            // Same name lookup as PUSHVAR5; globalOffset, which the decoder filled for this
            // operand kind, is not used here.
            case 11: //PUSHARRAY5
                {
                    int scriptId = SceneManager.findScript(secondOperand.scriptName);
                    int varIndex = SceneManager.scripts[scriptId].findVariable(secondOperand.varName);
                    accumulator.kind = SceneManager.scripts[scriptId].variables[varIndex].kind;
                    accumulator.intValue = SceneManager.scripts[scriptId].variables[varIndex].intValue;
                    accumulator.altValue = SceneManager.scripts[scriptId].variables[varIndex].altValue;
                    accumulator.text = SceneManager.scripts[scriptId].variables[varIndex].text;
                }
                break;

            //REG_A，REG_B，RETURN，加载内部变量值到累加器
            case 15: //REG_A
                // Registers are copied field by field, so a later change to the register does not
                // reach the accumulator.
                accumulator.kind = registerA.kind;
                accumulator.intValue = registerA.intValue;
                accumulator.altValue = registerA.altValue;
                accumulator.text = registerA.text;
                break;

            case 16: //REG_B
                accumulator.kind = registerB.kind;
                accumulator.intValue = registerB.intValue;
                accumulator.altValue = registerB.altValue;
                accumulator.text = registerB.text;
                break;

            // Reads the value left by setReturnInt, setReturnBool, setReturnString or a store to
            // RETURN.
            case 17: //RETURN
                accumulator.kind = returnValue.kind;
                accumulator.intValue = returnValue.intValue;
                accumulator.altValue = returnValue.altValue;
                accumulator.text = returnValue.text;
                break;
            
            //加载堆栈值到累加器
            case 8: //PUSHVAR2
                accumulator.kind = vars[stackTop - secondOperand.stackOffset].kind;
                accumulator.intValue = vars[stackTop - secondOperand.stackOffset].intValue;
                accumulator.altValue = vars[stackTop - secondOperand.stackOffset].altValue;
                accumulator.text = vars[stackTop - secondOperand.stackOffset].text;
                break;
                
        }
    }
    
    // 将第1个操作数加载到变量里，可能是数值、字符串、变量值
    // 第1个操作数相当于lhs
    public final void loadFirstOperand() {
        
        // Mirrors loadSecondOperand but fills varFirst from firstOperand; kinds 8 and 20 share one
        // path, and kinds 12 and 13 return before any copy.
        switch (firstOperand.operandKind) {
            default:
                // The message string is built and thrown away; an unknown operand kind leaves varFirst
                // unchanged.
                new StringBuffer().append("createVarFirst()").append(firstOperand.operandKind).toString();
                break;

            case 12: // '\f'
            case 13: // '\r'
            	return;

            case 5: //PARAM
                varFirst.kind = vars[firstOperand.paramIndex].kind;
                varFirst.intValue = vars[firstOperand.paramIndex].intValue;
                varFirst.altValue = vars[firstOperand.paramIndex].altValue;
                varFirst.text = vars[firstOperand.paramIndex].text;
                break;
                
            case 8: //PUSHVAR2
            case 20: //PUSHTOP
                varFirst.kind = vars[stackTop - firstOperand.stackOffset].kind;
                varFirst.intValue = vars[stackTop - firstOperand.stackOffset].intValue;
                varFirst.altValue = vars[stackTop - firstOperand.stackOffset].altValue;
                varFirst.text = vars[stackTop - firstOperand.stackOffset].text;
                break;

            case 9: //PUSHVAR4
                varFirst.kind = vars[stackTop - firstOperand.stackIndex].kind;
                varFirst.intValue = vars[stackTop - firstOperand.stackIndex].intValue;
                varFirst.altValue = vars[stackTop - firstOperand.stackIndex].altValue;
                varFirst.text = vars[stackTop - firstOperand.stackIndex].text;
                break;

            case 10: //PUSHVAR5
                {
                    int scriptId = SceneManager.findScript(firstOperand.scriptName);
                    int varIndex = SceneManager.scripts[scriptId].findVariable(firstOperand.varName);
                    varFirst.kind = SceneManager.scripts[scriptId].variables[varIndex].kind;
                    varFirst.intValue = SceneManager.scripts[scriptId].variables[varIndex].intValue;
                    varFirst.altValue = SceneManager.scripts[scriptId].variables[varIndex].altValue;
                    varFirst.text = SceneManager.scripts[scriptId].variables[varIndex].text;
                }
                break;

            case 11: //PUSHARRAY5
                {
                    int scriptId = SceneManager.findScript(firstOperand.scriptName);
                    int varIndex = SceneManager.scripts[scriptId].findVariable(firstOperand.varName);
                    varFirst.kind = SceneManager.scripts[scriptId].variables[varIndex].kind;
                    varFirst.intValue = SceneManager.scripts[scriptId].variables[varIndex].intValue;
                    varFirst.altValue = SceneManager.scripts[scriptId].variables[varIndex].altValue;
                    varFirst.text = SceneManager.scripts[scriptId].variables[varIndex].text;
                }
                break;

            case 19: //PUSHINT2
                varFirst.kind = 0;
                varFirst.intValue = firstOperand.immediate;
                break;

            case 1: //PUSHINT
                varFirst.kind = 0;
                varFirst.intValue = firstOperand.intValue;
                break;

            case 2: //PUSHFLOAT
                varFirst.kind = 1;
                varFirst.altValue = 0;
                break;

            case 3: //PUSHSTR
                varFirst.kind = 2;
                varFirst.text = firstOperand.stringValue;
                break;

            case 4: //PUSHVAR
                varFirst.kind = vars[firstOperand.localIndex].kind;
                varFirst.intValue = vars[firstOperand.localIndex].intValue;
                varFirst.altValue = vars[firstOperand.localIndex].altValue;
                varFirst.text = vars[firstOperand.localIndex].text;
                break;

            case 15: //REG_A
                varFirst.kind = registerA.kind;
                varFirst.intValue = registerA.intValue;
                varFirst.altValue = registerA.altValue;
                varFirst.text = registerA.text;
                break;

            case 16: //REG_B
                varFirst.kind = registerB.kind;
                varFirst.intValue = registerB.intValue;
                varFirst.altValue = registerB.altValue;
                varFirst.text = registerB.text;
                break;

            case 17: //RETURN
                varFirst.kind = returnValue.kind;
                varFirst.intValue = returnValue.intValue;
                varFirst.altValue = returnValue.altValue;
                varFirst.text = returnValue.text;
                break;

            case 6: //PUSHVAR3
                varFirst.kind = SceneManager.scripts[scriptIndex].variables[firstOperand.globalIndex].kind;
                varFirst.intValue = SceneManager.scripts[scriptIndex].variables[firstOperand.globalIndex].intValue;
                varFirst.altValue = SceneManager.scripts[scriptIndex].variables[firstOperand.globalIndex].altValue;
                varFirst.text = SceneManager.scripts[scriptIndex].variables[firstOperand.globalIndex].text;
                break;

            case 7: //PUSHARRAY3
                varFirst.kind = SceneManager.scripts[scriptIndex].variables[firstOperand.globalOffset].kind;
                varFirst.intValue = SceneManager.scripts[scriptIndex].variables[firstOperand.globalOffset].intValue;
                varFirst.altValue = SceneManager.scripts[scriptIndex].variables[firstOperand.globalOffset].altValue;
                varFirst.text = SceneManager.scripts[scriptIndex].variables[firstOperand.globalOffset].text;
                break;
        }
    }
    
    // 将累加器的值存到第1个操作数所指的变量里
    // 第1个操作数相当于lhs
    public final void storeAccumulator() {
        
        // Only kinds that name storage can be written: a literal kind (1, 2, 3, 19) or a jump kind
        // falls to the default branch and nothing is stored. All four fields are copied, so the
        // destination takes the accumulator's kind along with any leftover fields.
        switch (firstOperand.operandKind) {
            default:
                new StringBuffer().append("moveVarSecondToVarFirst()").append(firstOperand.operandKind).toString();
                break;
                
            case 5: //PARAM
                vars[firstOperand.paramIndex].kind = accumulator.kind;
                vars[firstOperand.paramIndex].intValue = accumulator.intValue;
                vars[firstOperand.paramIndex].altValue = accumulator.altValue;
                vars[firstOperand.paramIndex].text = accumulator.text;
                break;

            case 8: //PUSHVAR2
            case 20: //PUSHTOP
                vars[stackTop - firstOperand.stackOffset].kind = accumulator.kind;
                vars[stackTop - firstOperand.stackOffset].intValue = accumulator.intValue;
                vars[stackTop - firstOperand.stackOffset].altValue = accumulator.altValue;
                vars[stackTop - firstOperand.stackOffset].text = accumulator.text;
                break;

            case 9: //PUSHVAR4
                vars[stackTop - firstOperand.stackIndex].kind = accumulator.kind;
                vars[stackTop - firstOperand.stackIndex].intValue = accumulator.intValue;
                vars[stackTop - firstOperand.stackIndex].altValue = accumulator.altValue;
                vars[stackTop - firstOperand.stackIndex].text = accumulator.text;
                break;

            // Another script's global is written by name, and the script and variable are looked
            // up afresh on each store.
            case 10: //PUSHVAR5
                {
                    int scriptId = SceneManager.findScript(firstOperand.scriptName);
                    int varIndex = SceneManager.scripts[scriptId].findVariable(firstOperand.varName);
                    SceneManager.scripts[scriptId].variables[varIndex].kind = accumulator.kind;
                    SceneManager.scripts[scriptId].variables[varIndex].intValue = accumulator.intValue;
                    SceneManager.scripts[scriptId].variables[varIndex].altValue = accumulator.altValue;
                    SceneManager.scripts[scriptId].variables[varIndex].text = accumulator.text;
                }
                break;

            case 11: //PUSHARRAY5
                {
                    int scriptId = SceneManager.findScript(firstOperand.scriptName);
                    int varIndex = SceneManager.scripts[scriptId].findVariable(firstOperand.varName);
                    SceneManager.scripts[scriptId].variables[varIndex].kind = accumulator.kind;
                    SceneManager.scripts[scriptId].variables[varIndex].intValue = accumulator.intValue;
                    SceneManager.scripts[scriptId].variables[varIndex].altValue = accumulator.altValue;
                    SceneManager.scripts[scriptId].variables[varIndex].text = accumulator.text;
                }
                break;

            // localIndex is absolute, so the same slot is written whatever stackTop is.
            case 4: //PUSHVAR
                vars[firstOperand.localIndex].kind = accumulator.kind;
                vars[firstOperand.localIndex].intValue = accumulator.intValue;
                vars[firstOperand.localIndex].altValue = accumulator.altValue;
                vars[firstOperand.localIndex].text = accumulator.text;
                break;

            case 15: //REG_A
                registerA.kind = accumulator.kind;
                registerA.intValue = accumulator.intValue;
                registerA.altValue = accumulator.altValue;
                registerA.text = accumulator.text;
                break;

            case 16: //REG_B
                registerB.kind = accumulator.kind;
                registerB.intValue = accumulator.intValue;
                registerB.altValue = accumulator.altValue;
                registerB.text = accumulator.text;
                break;

            case 17: //RETURN
                returnValue.kind = accumulator.kind;
                returnValue.intValue = accumulator.intValue;
                returnValue.altValue = accumulator.altValue;
                returnValue.text = accumulator.text;
                break;

            // Writes go to the globals of script scriptIndex, the same place PUSHVAR3 loads read
            // from.
            case 6: //PUSHVAR3
                SceneManager.scripts[scriptIndex].variables[firstOperand.globalIndex].kind = accumulator.kind;
                SceneManager.scripts[scriptIndex].variables[firstOperand.globalIndex].intValue = accumulator.intValue;
                SceneManager.scripts[scriptIndex].variables[firstOperand.globalIndex].altValue = accumulator.altValue;
                SceneManager.scripts[scriptIndex].variables[firstOperand.globalIndex].text = accumulator.text;
                break;

            case 7: //PUSHARRAY3
                SceneManager.scripts[scriptIndex].variables[firstOperand.globalOffset].kind = accumulator.kind;
                SceneManager.scripts[scriptIndex].variables[firstOperand.globalOffset].intValue = accumulator.intValue;
                SceneManager.scripts[scriptIndex].variables[firstOperand.globalOffset].altValue = accumulator.altValue;
                SceneManager.scripts[scriptIndex].variables[firstOperand.globalOffset].text = accumulator.text;
                break;
        }
    }
    
    // 读取第1个操作数，比普通码多了一些全局脚本变量的读取
    public final void readFirstOperand() {
        // Each operand kind takes a fixed number of bytes after its kind byte, and the next
        // operand starts right after them. For example, PUSHINT takes 2 more bytes and PUSHVAR5
        // takes 5, while PARAM, PUSHVAR4 and PUSHARRAY3 take 2 plus readValue's 1 or 3. An unknown
        // kind consumes only its kind byte.
        firstOperand.operandKind = readByte();
        switch (firstOperand.operandKind) {
            default:
                break;

            case 12: // '\f'
                // Only the 16-bit target is stored; pc keeps advancing, and this method does not
                // jump.
                firstOperand.jumpTarget = readShort();
                break;
                
            case 13:
                break;
                
            case 14:
                break;

            case 3: //PUSHSTR
                int stringIndex = readShort();
                // Strings are taken from the table of script functionScriptIndex, the one that owns the
                // running function.
                firstOperand.stringValue = SceneManager.scripts[functionScriptIndex].strings[stringIndex];
                break;

            // PUSHSTRX fills extraString, a field separate from stringValue.
            case 18: //PUSHSTRX
                int extraIndex = readShort();
                firstOperand.extraString = SceneManager.scripts[functionScriptIndex].strings[extraIndex];
                break;

            case 2: //PUSHFLOAT
                break;

            // The readValue offset is resolved now, so register and variable values at decode time
            // fix the address; e.g. base 2 with register A holding 3 gives paramIndex 5.
            case 5: //PARAM
                firstOperand.paramIndex = readShort();
                firstOperand.paramIndex += readValue();
                break;
                
            case 8: //PUSHVAR2
            case 20: //PUSHTOP
                firstOperand.stackOffset = readShort();
                break;

            case 19: //PUSHINT2
                firstOperand.immediate = readShort();
                break;

            case 1: //PUSHINT
                firstOperand.intValue = readShort();
                break;

            case 4: //PUSHVAR
                firstOperand.localIndex = readShort();
                break;

            case 9: //PUSHVAR4
                firstOperand.stackIndex = readShort();
                firstOperand.stackIndex += readValue();
                break;

            case 10: //PUSHVAR5
                {
                    int scriptNameIndex = readShort();
                    // The script name comes from the scriptNames table, but the variable name comes from
                    // strings; the byte read between them is skipped.
                    firstOperand.scriptName = SceneManager.scripts[functionScriptIndex].scriptNames[scriptNameIndex];
                    readByte();
                    int varNameIndex = readShort();
                    firstOperand.varName = SceneManager.scripts[functionScriptIndex].strings[varNameIndex];
                }
                break;

            case 11: //PUSHARRAY5
                {
                    int scriptNameIndex = readShort();
                    firstOperand.scriptName = SceneManager.scripts[functionScriptIndex].strings[scriptNameIndex];
                    readByte();
                    readShort();
                    firstOperand.globalOffset = readValue();
                }
                break;

            case 15: //REG_A
                break;

            case 16: //REG_B
                break;

            case 17: //RETURN
                break;

            case 6: //PUSHVAR3
                firstOperand.globalIndex = readShort();
                break;

            case 7: //PUSHARRAY3
                firstOperand.globalOffset = readShort();
                firstOperand.globalOffset += readValue();
                break;
        }
    }
    
    // 读取第2个操作数，比普通码多了一些全局脚本变量的读取
    public final void readSecondOperand() {
        // Uses the same layout and byte counts as readFirstOperand but writes into secondOperand;
        // both decoders must consume bytes the same way for pc to stay aligned with the bytecode.
        secondOperand.operandKind = readByte();
        switch (secondOperand.operandKind) {
            default:
                break;

            case 12: // '\f'
            	secondOperand.jumpTarget = readShort();
            	break;
                
            case 13:
                break;
                
            case 14:
            	break;

            case 3: //PUSHSTR
                int stringIndex = readShort();
                secondOperand.stringValue = SceneManager.scripts[functionScriptIndex].strings[stringIndex];
                break;

            case 18: //PUSHSTRX
                int extraIndex = readShort();
                secondOperand.extraString = SceneManager.scripts[functionScriptIndex].strings[extraIndex];
                break;

            case 2: //PUSHFLOAT
                break;

            case 5: //PARAM
                secondOperand.paramIndex = readShort();
                secondOperand.paramIndex += readValue();
                break;

            case 8: //PUSHVAR2
            case 20: //PUSHTOP
                secondOperand.stackOffset = readShort();
                break;

            case 1: //PUSHINT
                secondOperand.intValue = readShort();
                break;

            case 19: //PUSHINT2
                secondOperand.immediate = readShort();
                break;

            case 4: //PUSHVAR
                secondOperand.localIndex = readShort();
                break;

            case 9: //PUSHVAR4
                secondOperand.stackIndex = readShort();
                secondOperand.stackIndex += readValue();
                break;

            case 10: //PUSHVAR5
                {
                    int scriptNameIndex = readShort();
                    secondOperand.scriptName = SceneManager.scripts[functionScriptIndex].scriptNames[scriptNameIndex];
                    readByte();
                    int varNameIndex = readShort();
                    secondOperand.varName = SceneManager.scripts[functionScriptIndex].strings[varNameIndex];
                }
                break;

            case 11: //PUSHARRAY5
                {
                    int scriptNameIndex = readShort();
                    secondOperand.scriptName = SceneManager.scripts[functionScriptIndex].strings[scriptNameIndex];
                    readByte();
                    readShort();
                    secondOperand.globalOffset = readValue();
                }
                break;
                
            case 15: //REG_A
                break;

            case 16: //REG_B
                break;

            case 17: //RETURN
                break;

            case 6: //PUSHVAR3
                secondOperand.globalIndex = readShort();
                break;

            case 7: //PUSHARRAY3
                secondOperand.globalOffset = readShort();
                secondOperand.globalOffset += readValue();
                break;
        }
    }
    
    // 读取第3个操作数，比普通码多了一些全局脚本变量的读取
    public final void readThirdOperand() {
        // The third operand decodes only PUSHINT2. Any other operand kind that carries bytes
        // would leave pc out of step.
        thirdOperand.operandKind = readByte();
        switch (thirdOperand.operandKind) {
            default:
                break;
                
            case 12: // '\f'
            case 13:
            case 14:
            case 15: // '\017'
            case 16: // '\020'
            case 17: // '\021'
                break;
                
            case 19: //PUSHINT2
                // The two following bytes become immediate, e.g. 0x00 0x0A gives 10.
                thirdOperand.immediate = readShort();
                break;
        }
    }
    
    // 读取一个附加的偏移值
    // 根据取值类型，可能是固定数、临时寄存器的值、变量值
    private int readValue() {
        // The result is -1 when the type is none of 1, 4, 6, 8, 15, 16 or 17, and the two index
        // bytes are still consumed for such a type.
        int value = -1;
        byte valueType;
        // Register types take no bytes beyond the type byte.
        if ((valueType = readByte()) == 15) {
            value = registerA.intValue;
        } else if (valueType == 16) {
            value = registerB.intValue;
        } else if (valueType == 17) {
            value = returnValue.intValue;
        } else {
        	// Every other type reads a 16-bit index first, e.g. type 8 with index 2 and stackTop
        	// 10 returns vars[8].intValue.
        	int index = readShort();
            if (valueType == 1) {
                value = index;
            } else if (valueType == 4) {
                // Only intValue is read, whatever the kind of the source variable.
                value = vars[index].intValue;
            } else if (valueType == 6) {
                // Type 6 reads the globals of script scriptIndex, not functionScriptIndex.
                value = SceneManager.scripts[scriptIndex].variables[index].intValue;
            } else if (valueType == 8) {
                value = vars[stackTop - index].intValue;
            }
        }
        return value;
    }
    
    // 调用函数：如果已在函数中，先把当前的脚本Id、函数索引和恢复用的pc
    // 保存到栈顶，再为新函数的局部变量留出空间
    public final void callFunction(int funcIndex) {
        // The top-level call saves nothing. A nested call pushes three slots: the script at
        // stackTop, the function at stackTop-1 and resumePc at stackTop-2.
        if (depth > 0) {
        	// For example, at depth 1 with stackTop 4, a nested call moves stackTop to 7 and fills
        	// vars[5] to vars[7] before the callee's locals are added.
        	stackTop += 3;
            vars[stackTop].intValue = functionScriptIndex;
            vars[stackTop - 1].intValue = this.funcIndex;
            vars[stackTop - 2].intValue = resumePc;
        }
        // The function is looked up in script scriptIndex, so the caller must set scriptIndex
        // first; functionScriptIndex then copies it.
        currentFunction = SceneManager.scripts[scriptIndex].functions[funcIndex];
        // The callee's locals take the slots just above the saved frame; stackTop must stay below
        // 50, the size of vars, or a later access throws ArrayIndexOutOfBoundsException.
        stackTop += currentFunction.localSize;
        functionScriptIndex = scriptIndex;
        frameSize = currentFunction.localSize;
        depth++;
        // The parameter shadows the field, so this. is needed to record the callee's index.
        this.funcIndex = funcIndex;
        // For a nested call the caller's value is already saved in the frame; code and pc are left
        // as they are by this method.
        resumePc = 0;
        // Same value as currentFunction.argNames.length, reached through a second lookup.
        argCount = SceneManager.scripts[scriptIndex].functions[funcIndex].argNames.length;
        state = 2;
    }
    
    // 根据函数名称查找函数Id
    public final void callFunctionByName(String name) {
        
        // 在当前脚本的函数表中查找该函数的Id
        int index = -1;
        // Linear search of script scriptIndex by exact, case-sensitive name; if two functions
        // share a name, the first one wins.
        for (int i = 0, count = SceneManager.scripts[scriptIndex].functions.length; i < count; i++){
            if (SceneManager.scripts[scriptIndex].functions[i].name.equals(name)) {
                index = i;
                break;
            }
        }
           
        // 没找到，直接跳出此次调用
        if (index == -1) {
        	new StringBuffer().append("脚本没有这个方法").append(name).toString();
        } else {
        	callFunction(index);
        }
    }
    
    // 弹出栈顶变量，返回它的一个副本
    
    public final ScriptVariable popStackCopy() {
        // On an empty stack the index is -1, and elementAt then throws
        // ArrayIndexOutOfBoundsException.
        int index = stack.size() - 1;
        ScriptVariable stackVar = (ScriptVariable)stack.elementAt(index);
        stack.removeElementAt(index);
        // The fields are copied into a new object, so the result shares only the text reference
        // with the removed element.
        ScriptVariable popVar = new ScriptVariable();
        
        popVar.kind = stackVar.kind;
        popVar.intValue = stackVar.intValue;
        popVar.altValue = stackVar.altValue;
        popVar.text = stackVar.text;
        return popVar;
    }
    
    public final int popInt() {
        // Each pop method rebinds accumulator to the copy, so whatever the last load put there is
        // lost; popInt returns intValue whatever the kind.
        accumulator = popStackCopy();
        return accumulator.intValue;
    }
    
    public final boolean popBoolean() {
        accumulator = popStackCopy();
        // Any nonzero intValue counts as true, e.g. -1 or 2.
        return accumulator.intValue != 0;
    }
    
    public final String popString() {
        accumulator = popStackCopy();
        // Numbers become their decimal text, e.g. intValue 42 gives "42", and kind 2 returns text
        // as stored. kind itself is not changed to 2, unlike ScriptVariable.toText.
        if (accumulator.kind == 0) {
        	accumulator.text = new StringBuffer().append(accumulator.intValue).append("").toString();
        } else if (accumulator.kind == 1) {
        	accumulator.text = new StringBuffer().append(accumulator.altValue).append("").toString();
        }
        return accumulator.text;
    }
    
    // 设置各种函数的返回值
    public final void setReturnInt(int intValue) {
        // Only kind and the matching field are set; the other fields of returnValue keep older
        // values, and a RETURN load copies them all.
        returnValue.kind = 0;
        returnValue.intValue = intValue;
    }

    public final void setReturnBool(boolean value) {
        returnValue.kind = 0;
        // Booleans are plain integers here: true is stored as 1 and false as 0.
        returnValue.intValue = value ? 1 : 0;
    }
    
    public final void setReturnString(String text) {
        // The old intValue stays; kind 2 marks text as the value to read.
        returnValue.kind = 2;
        returnValue.text = text;
    }

}
