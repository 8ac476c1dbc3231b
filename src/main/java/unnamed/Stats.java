package unnamed;

/**
 * One mission of GameWorld.missions: its texts, the items to bring (item*) and the enemies to
 * defeat (counter*), or a single enemy kind (armEnemyType), or a run to clear (evaluateValue is the
 * run id, evaluateType the lowest difficulty); -1 marks the last two as unused or reached.
 */
public final class Stats {
    public byte id, npcId, evaluateValue;
    /**
     * Both start at -1, so a new mission has neither a run goal nor an enemy-kind goal.
     */
    public byte evaluateType = -1, armEnemyType = -1;
    // All saved with writeUTF; script is set only by setMissionScript, so it starts empty.
    public String name, script = "", summary, description, hint;
    /**
     * done starts false for every new mission.
     */
    public boolean done;
    public int itemCount, counterCount;
    public byte[] itemIds, itemHave, itemNeed, counterIds, counterHave, counterNeed;
    public String[] itemNames, counterNames;
}
