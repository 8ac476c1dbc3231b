/*
 * An operand as SceneManager.run reads it: JMP, JZ and JNZ take jumpTarget, compare jumps take
 * immediate, and CALL and CALLAPI take the name in extraString.
 */
package unnamed;

// 解码后的一个操作数：operandKind是操作数种类，其余字段按种类填写
public final class Instruction {

    byte operandKind;
    int jumpTarget;
    String stringValue;
    String extraString;
    int paramIndex;
    int stackOffset;
    int immediate;
    int intValue;
    int localIndex;
    int stackIndex;
    int globalIndex;
    int globalOffset;
    String scriptName;
    String varName;

    public Instruction(ScriptInterpreter interpreter) {
    }
}
