package unnamed;
import java.util.Random;
import java.util.Vector;

public final class GameWorld extends GameObject implements MessageListener {

    public static byte mode = 0;

    public static byte stage;

    public CopyDateView battle;


    public static TileMap camera;

    private static short scrollX;

    private static short cursorX;

    private static Sprite focusSprite;

    public static GameState player;

    private static Vector actors2 = new Vector<>();

    private static Vector items = new Vector<>();

    private static Vector effectSprites = new Vector<>();

    private static Vector bullets = new Vector<>();

    private static short timer;

    public static boolean autoRun;

    private static boolean running = true;

    private static Vector entryList;

    private static String lastHotspot;

    private short damageValue;

    private short defenseValue;

    private short speedValue;

    private byte stateFlag = 1;

    private ScriptInterpreter helpScreen;

    private String nameText;

    private short levelValue;

    private static boolean paused2;

    private static short cursorY;

    public static Object[][] listeners;

    public static boolean[] listenerDone;

    public static Vector missions;

    public static short[][] missionNpcs;

    private static byte[] spawnTypes;

    private static boolean inputLocked;

    private static boolean confirmed;

    private boolean active2 = true;

    private boolean active3 = true;

    private static boolean debugMode;

    private static boolean aborted;

    public static byte[] keyStates;

    public static byte[] keyPressed;

    private static RecordStorage reader;

    public static String[] menuTexts;

    private static short[][] gridCells;

    private static byte[] frameIndex;

    private static short[] dropRates;

    private static byte frameBase;

    private static Random rng;

    private static byte[][] pathSlots;

    /**
     * Save all actors to record storage.
     * Field order must match GameWorld.loadActors.
     */
    private static void saveActors(RecordStorage rs) {
        try {
            int count = actors2.size();
            rs.writeShort(count);
            for (int i = 0; i < count; i++) {
                Actor a = (Actor) actors2.elementAt(i);
                // A dead actor writes only this flag yet still counts in the leading total, so the
                // loader must skip it the same way to stay aligned.
                rs.writeBoolean(a.dead);
                if (a.dead) continue;
                rs.writeShort(a.id);
                rs.writeRawByte(a.kind);
                rs.writeUTF(a.spriteName);
                rs.writeShort(a.x);
                rs.writeShort(a.y);
                rs.writeUTF(a.sprite.animName);
                rs.writeUTF(a.sprite.animSet);
                Actor _tmp = a;
                // The frame is written where loadActors reads the value it passes to setFlag, so
                // these two methods must change together.
                rs.writeShort(a.sprite.getFrame());
                rs.writeShort(a.target);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Read pairs of values and pass each pair to spawnTrap,
     * the second value read first.
     */
    private void loadTileLinks() {
        try {
            short count = reader.readShort();
            for (int i = 0; i < count; i++) {
                short targetAnim = reader.readShort();
                // The first value read is held in a local so it can be passed second. Passing both
                // reads inline would hand spawnTrap the pair in stored order instead.
                spawnTrap(reader.readShort(), targetAnim);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Create players from recorded data and add them.
     */
    private void loadNpcs(RecordStorage rs) {
        try {
            short count = rs.readShort();
            for (int i = 0; i < count; i++) {
                boolean dead = rs.readBoolean();
                if (!dead) {
                    GameState p = new GameState(this);
                    p.alive = false;
                    p.setId(rs.readShort());
                    p.dir = rs.readSignedByte();
                    p.savedX = rs.readShort();
                    p.savedY = rs.readShort();
                    p.setPosition(p.savedX, p.savedY);
                    // This byte is always read to keep the stream aligned, even for types 1 and 2,
                    // which do not use it.
                    byte anim = rs.readSignedByte();
                    if (p.type == 1 || p.type == 2) {
                        p.setMoving(true);
                    } else {
                        p.setAnim(anim);
                    }
                    p.setAction(rs.readSignedByte());
                    p.group = rs.readSignedByte();
                    addPlayer(p);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Load the last hotspot name and its entries.
     */
    private void loadMapInfo(RecordStorage rs) {
        try {
            lastHotspot = rs.readUTF();
            short entryCount = rs.readShort();
            for (int i = 0; i < entryCount; i++) {
                addEntry(rs.readUTF(), rs.readShort(), rs.readShort(), rs.readUTF());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Load route actors with their sprites, positions and routes.
     */
    private void loadProps(RecordStorage rs) {
        try {
            short count = rs.readShort();
            for (int i = 0; i < count; i++) {
                RouteActor npc = new RouteActor(this);
                npc.id = rs.readShort();
                npc.text = rs.readUTF();
                npc.sprite = Draw.loadSprite(rs.readUTF(), rs.readUTF());
                npc.sprite.setFrame(rs.readSignedByte());
                // The marker frame byte is present only when this flag byte is 1.
                if (rs.readSignedByte() == 1) {
                    npc.setMarkerSprite(Draw.loadSprite("/tanhao.sprite", "/tanhao.png"));
                    npc.markerSprite.setFrame(rs.readSignedByte());
                }
                npc.facing = rs.readSignedByte();
                // Every prop gets the same 20x10 size, which is not stored.
                npc.width = 20;
                npc.height = 10;
                short nx = rs.readShort();
                short ny = rs.readShort();
                npc.savedX = nx;
                npc.savedY = ny;
                npc.setPosition(nx, ny);
                npc.areaX = rs.readSignedByte();
                npc.areaY = rs.readSignedByte();
                // Route data follows only when this flag is set. Each direction is a name, a flag
                // byte and a length-prefixed command list.
                boolean hasRoute = rs.readBoolean();
                if (hasRoute) {
                    npc.updateFacing(true);
                    byte directionCount = rs.readSignedByte();
                    for (int j = 0; j < directionCount; j++) {
                        String dirName = rs.readUTF();
                        byte flag1 = rs.readSignedByte();
                        byte commandCount = rs.readSignedByte();
                        byte[] commands = new byte[commandCount];
                        for (int k = 0; k < commands.length; k++) {
                            commands[k] = rs.readSignedByte();
                        }
                        npc.addRoute(dirName, flag1, commands);
                    }
                }
                npc.followPlayer = rs.readBoolean();
                npc.targetId = rs.readShort();
                if (npc.targetId != -1) {
                    npc.hasTarget = true;
                }
                addNpc(npc);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Load actors from record storage.
     * Field order must match GameWorld.saveActors.
     */
    private void loadActors(RecordStorage rs) {
        // A read failure ends the loop, but monsters already added stay in the world. The other
        // loaders behave the same way.
        try {
            short count = rs.readShort();
            for (int i = 0; i < count; i++) {
                boolean dead = rs.readBoolean();
                if (!dead) {
                    Actor m = new Actor(this, rs.readShort());
                    m.dead = false;
                    m.kind = rs.readSignedByte();
                    m.spriteName = rs.readUTF();
                    // Java evaluates arguments left to right, so the first short read is x and the
                    // second y, matching saveActors. The sprite call below reads animation name,
                    // then set, in the same way.
                    m.setPosition(rs.readShort(), rs.readShort());
                    m.sprite = Draw.loadSprite(rs.readUTF(), rs.readUTF());
                    short[] sizes = m.sprite.getSize();
                    m.frameW = sizes[2];
                    m.frameH = sizes[3];
                    m.setFlag(rs.readShort());
                    m.target = rs.readShort();
                    if (m.target != -1) {
                        m.hasTarget = true;
                    }
                    addMonster(m);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Load the size and tag arrays, the mission definitions and,
     * if present, the mission NPC positions from record storage.
     */
    private static void loadItemData(RecordStorage rs) {
        try {
            short count = rs.readShort();
            EventSystem.sizes  = new short[count];
            for (int i = 0; i < count; i++) EventSystem.sizes[i] = rs.readShort();

            count = rs.readShort();
            EventSystem.tags = new byte[count];
            for (int i = 0; i < count; i++) EventSystem.tags[i] = rs.readSignedByte();

            // Existing missions are dropped first, so loading replaces the list rather than
            // appending to it.
            missions.removeAllElements();
            // The count is a signed byte, so at most 127 missions are read.
            byte missionCount = rs.readSignedByte();
            for (int i = 0; i < missionCount; i++) {
                Stats m = new Stats();
                m.countA = rs.readSignedByte();
                m.countB = rs.readSignedByte();
                m.type    = rs.readSignedByte();
                m.level   = rs.readSignedByte();
                m.nameA   = rs.readUTF();
                m.nameB   = rs.readUTF();
                m.descA   = rs.readUTF();
                m.descB   = rs.readUTF();
                m.descC   = rs.readUTF();
                m.enabled = rs.readBoolean();
                m.rank    = rs.readSignedByte();
                m.slot    = rs.readSignedByte();
                m.cost    = rs.readSignedByte();
                // Entry arrays are allocated only for a positive count. With zero they are left as
                // Stats created them.
                if (m.countA > 0) {
                    m.idsA  = new byte[m.countA];
                    m.levelsA  = new byte[m.countA];
                    m.typesA  = new byte[m.countA];
                    m.textsA   = new String[m.countA];
                    for (int j = 0; j < m.countA; j++) {
                        m.idsA[j]  = rs.readSignedByte();
                        m.levelsA[j]  = rs.readSignedByte();
                        m.typesA[j]  = rs.readSignedByte();
                        m.textsA[j]   = rs.readUTF();
                    }
                }
                if (m.countB > 0) {
                    m.idsB  = new byte[m.countB];
                    m.levelsB  = new byte[m.countB];
                    m.typesB  = new byte[m.countB];
                    m.textsB   = new String[m.countB];
                    for (int j = 0; j < m.countB; j++) {
                        m.idsB[j]  = rs.readSignedByte();
                        m.levelsB[j]  = rs.readSignedByte();
                        m.typesB[j]  = rs.readSignedByte();
                        m.textsB[j]   = rs.readUTF();
                    }
                }
                missions.addElement(m);
            }

            // missionNpcs is replaced only when this flag byte is 1; otherwise the previous
            // positions stay.
            if (rs.readSignedByte() == 1) {
                count = rs.readSignedByte();
                missionNpcs = new short[count][2];
                for (int i = 0; i < missionNpcs.length; i++) {
                    missionNpcs[i][0] = rs.readShort();
                    missionNpcs[i][1] = rs.readShort();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Save the menu texts to the record store "dxc_rmsN".
     */
    private static void saveRecordNames() {
        RecordStorage rs = new RecordStorage();
        // Deleting first leaves only this write in the store. No count is stored, so
        // loadRecordNames reads exactly menuTexts.length strings, and the array length must match
        // at load.
        RecordStorage.delete("dxc_rmsN");
        rs.open("dxc_rmsN", 6);
        try {
            for (int i = 0; i < menuTexts.length; i++) {
                rs.writeUTF(menuTexts[i]);
            }
            rs.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Save the purchase record to the record store "dxc_buyRecord".
     */
    public static void saveBuyRecord() {
        RecordStorage rs = new RecordStorage();
        RecordStorage.delete("dxc_buyRecord");
        rs.open("dxc_buyRecord", 6);
        try {
            int itemCount;
            int i;
            // Levels are written without a count. loadBuyRecord reads as many as the current array
            // holds, so its length must be the same on both sides.
            itemCount = EventSystem.levels.length;
            for (i = 0; i < itemCount; i++) {
                rs.writeShort(EventSystem.levels[i]);
            }
            rs.writeRawByte(Item.scaleV);
            rs.writeRawByte(Item.scaleU);
            rs.writeRawByte(Item.scaleW);
            rs.writeBoolean(Item.dirtyFlag);
            rs.writeBoolean(Item.loaded);
            itemCount = Item.bag.length;
            rs.writeShort(itemCount);
            for (i = 0; i < itemCount; i++) {
                // Each bag slot starts with a presence byte: 0 for empty, or 1 followed by the
                // item and its quantity.
                if (Item.bag[i] == null) {
                	rs.writeRawByte(0);
                } else {
                	rs.writeRawByte(1);
                	Item.bag[i].writeTo(rs);
                	rs.writeShort(Item.bag[i].quantity);
                }
            }
            rs.writeRawByte(Item.bagSlotsUsed);
            rs.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Load the menu texts from the record store "dxc_rmsN".
     */
    public static void loadRecordNames() {
        RecordStorage rs = new RecordStorage();
        if (rs.open("dxc_rmsN", 1)) {
            try {
                for (int i = 0; i < menuTexts.length; i++) {
                    menuTexts[i] = rs.readUTF();
                }
                rs.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Load the purchase record from the record store "dxc_buyRecord".
     */
    public static void loadBuyRecord() {
        RecordStorage rs = new RecordStorage();
        // When the store cannot be opened, every value stays as it was.
        if (!rs.open("dxc_buyRecord", 1)) {
            System.out.println("读取失败");
            return;
        }
        try {
            int itemCount;
            int i;
            itemCount = EventSystem.levels.length;
            // A fresh array of the existing length replaces the old one before filling.
            EventSystem.levels = new short[itemCount];
            for (i = 0; i < itemCount; i++) {
                EventSystem.levels[i] = rs.readShort();
            }
            Item.scaleV = rs.readSignedByte();
            Item.scaleU = rs.readSignedByte();
            Item.scaleW = rs.readSignedByte();
            Item.dirtyFlag = rs.readBoolean();
            Item.loaded = rs.readBoolean();
            itemCount = rs.readShort();
            // A stored bag size of zero keeps the current bag instead of clearing it.
            if (itemCount != 0) {
                Item.bag = new Item[itemCount];
                for (i = 0; i < itemCount; i++) {
                    int flag = rs.readSignedByte();
                    // Any flag but 1 leaves the slot null.
                    if (flag == 1) {
                        Item.bag[i] = new Item();
                        Item.bag[i].readFrom(rs);
                        Item.bag[i].quantity = rs.readShort();
                    }
                }
            }
            Item.bagSlotsUsed = rs.readSignedByte();
            rs.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reset particle i to a random position above the screen.
     */
    private static void resetParticle(int i) {
        // Gives x in [-w, 2w) for screen width w, spreading particles across three screen widths.
        // With w = 240 that is -240 to 479.
        gridCells[i][0] = (short)(Math.abs(rng.nextInt()) % (screenWidth * 3) - screenWidth);
        // Negation binds before %, so y falls in (-h, 0]. With h = 320 that is -319 to 0.
        gridCells[i][1] = (short)(-Math.abs(rng.nextInt()) % screenHeight);
        // Picks one of ten frames starting at frameBase.
        frameIndex[i] = (byte)(Math.abs(rng.nextInt()) % 10 + frameBase);
        dropRates[i] = 0;
    }

    /**
     * Count down the cooldowns of the skills in the key slots
     * and of the skills in the listener table.
     */
    private static void tickCooldowns() {
        int i;
        SkillData skill;
        // Stops one short of the end, so the last key slot never counts down here. Only slots in
        // state 2 tick.
        for (i = 0; i < keyStates.length - 1; i++) {
            if (keyStates[i] == 2) {
                skill = BoxDrawer.skillTable[keyPressed[i]];
                // Cooldowns stop at zero.
                if (skill.value > 0) skill.value--;
            }
        }
        if (listeners != null) {
            for (i = 0; i < listeners.length; i++) {
                skill = (SkillData)listeners[i][0];
                if (skill.value > 0) skill.value--;
            }
        }
    }

    /**
     * Count down active skill effects and draw their remaining time;
     * expired effects are taken off the player's hit box totals.
     */
    private void updateTimers(int x, int y) {
        int i;
        int activeCount;
        if (listenerDone != null) {
            activeCount = 0;
            for (i = 0; i < listenerDone.length; i++) {
                if (listenerDone[i]) {
                    SkillEffect slot = (SkillEffect)listeners[i][1];
                    if (slot.unusedStat > 0) {
                        slot.unusedStat--;
                        activeCount++;
                        int bgColor = ((SkillData)listeners[i][0]).tier;
                        byte scaleValue = slot.cost;
                        int remaining = slot.unusedStat;
                        int barX = 3;
                        int barY = y + 3;
                        BoxDrawer.drawSkill(bgColor, barX, barY, scaleValue, remaining);
                        // Each live effect draws its bar 17 pixels below the previous one.
                        y += 17;
                    } else {
                        listenerDone[i] = false;
                        SkillEffect slot2 = slot;
                        // Taking the expired effect's hit box out of the player's totals and then
                        // zeroing it keeps a later pass from subtracting it twice.
                        player.totalHitX -= slot2.hitBoxX;
                        player.totalHitY -= slot2.hitBoxY;
                        player.totalHitW -= slot2.hitBoxW;
                        player.totalHitH -= slot2.hitBoxH;
                        slot2.hitBoxX = 0;
                        slot2.hitBoxY = 0;
                        slot2.hitBoxW = 0;
                        slot2.hitBoxH = 0;
                    }
                }
            }
            // Cleared on any tick where no effect is still counting, including the tick the last
            // one expires.
            if (activeCount <= 0) {
                player.effectsActive = false;
            }
        }
    }

    /**
     * Handle key input: slot selection in state 0, the opened menu in state 1.
     */
    private void updateState() {
        switch (levelValue) {
        case 0:
            // Each pair of masks is tested with a short-circuit or, so when the first test
            // succeeds the second mask is not tested or cleared here.
            if (Flags.testAndClear(8200) || Flags.testAndClear(65664)) {
                // damageValue stays within 0..17, so pathSlots needs 18 rows. It only moves right
                // when the next slot's second field is 1.
                if (damageValue < 17 && pathSlots[damageValue + 1][1] == 1) {
                    damageValue++;
                }
                speedValue = 0;
                stateFlag = 1;
            } else if (Flags.testAndClear(16896) || Flags.testAndClear(32800)) {
                if (damageValue > 0) damageValue--;
                stateFlag = 1;
                speedValue = 0;
            } else if (Flags.testAndClear(131136)) {
                helpScreen.callFunctionByName("init");
                levelValue++;
                // Field 0 of the slot picks a two-entry or four-entry menu. Any other value shows
                // no menu, but the state still advances to 1.
                if (pathSlots[damageValue][0] == 0) {
                    BoxDrawer.showSpriteSet(new int[] {18, 2}, new short[] {'\222', '\222'}, new byte[] {21, 21});
                } else if (pathSlots[damageValue][0] == 1) {
                    BoxDrawer.showSpriteSet(new int[] {15, 16, 17, 2}, new short[] {'\222', '\222', '\222', '\222'}, new byte[] {21, 21, 21, 21});
                }
                BoxDrawer.flashSprite.active = false;
            }
            break;
        case 1:
            // Keys are ignored until the menu is ready.
            if (BoxDrawer.menuReady) {
                BoxDrawer.refresh();
                if (Flags.testAndClear(131136)) {
                    // The last entry of each menu is the back option: index 1 of the two-entry set
                    // and index 3 of the four-entry set. It returns to slot selection, while any
                    // other entry is kept in defenseValue and runs the script's "main" function.
                    if (pathSlots[damageValue][0] == 0 && BoxDrawer.infoPanel == 1 || pathSlots[damageValue][0] == 1 && BoxDrawer.infoPanel == 3) {
                        levelValue--;
                        nameText = null;
                        BoxDrawer.flashSprite.active = true;
                    } else {
                        defenseValue = (short) BoxDrawer.infoPanel;
                        helpScreen.callFunctionByName("main");
                        BoxDrawer.flashSprite.active = false;
                    }
                    // The menu is cleared whichever entry was chosen.
                    BoxDrawer.showSpriteSet(null, null, null);
                } else if (Flags.testAndClear(524288)) {
                	levelValue--;
                    nameText = null;
                    BoxDrawer.showSpriteSet(null, null, null);
                    BoxDrawer.flashSprite.active = true;
                }
            }
            break; 
        }
    }


}
