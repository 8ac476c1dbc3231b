/*
 * Plain data holder for one skill with no behaviour; its fields default to a sample name, a sample
 * effect text and a stack size of one.
 */
package unnamed;

public final class SkillData {
    public String name = "放屁";
    public byte slot;
    public byte quality;
    public byte kind;
    public String note = "";
    public int value;
    public byte stackSize = 1;
    public byte stackLimit;
    public int maxValue;
    public int cost;
    public byte tier;
    public int duration;
    public byte grade;
    public String effectText = "角色被攻击时15%几率攻击力提升30%,防御减少50%,1000致命,持续15秒 ";
}
