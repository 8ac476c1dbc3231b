package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Game world state and handling of the commands issued by scripts.
 */
public final class GameWorld extends GameObject
        implements MessageListener {

    public static byte mode = 0;
    public static byte stage;
    public Engine battle;

    public static TileMap camera;

    private static byte cameraSpeed = 8;
    private static byte copyIndex;
    private static short scrollX;
    private static short cursorX;
    private static Sprite focusSprite;
    private static ScriptInterpreter pendingScript;
    private static Sprite[] sprites;
    public static GameState player;

    public static Vector actors = new Vector();
    private static Vector actors2 = new Vector();
    private static Vector enemies = new Vector();
    private static Vector actions = new Vector();
    private static Vector items = new Vector();
    private static Vector bullets = new Vector();

    public static byte chapter;

    private static ScriptInterpreter dialogScreen;
    private static ScriptInterpreter activeNpc;
    public static ScriptInterpreter activeScript;
    private static ScriptInterpreter backScript;
    private static String lastMessage;

    private static short timer;
    public static boolean paused = false;
    public static boolean autoRun = false;
    private static boolean running = true;

    private static Vector bufferedList;
    private static short mapLeft;
    private static short mapMinY;
    private static short cameraY;
    private static short cameraX;
    private static boolean paused2;
    private static short cursorX2;
    private static short cursorY;
    private static short areaY;
    private static short areaX;
    public static boolean demoMode;
    public static SkillEffect activeBattle;
    private static short lastTime;
    private static boolean needsRedraw;
    private static MapPos hudRenderer;
    private static boolean autoPlay;
    public static Vector missions;
    private static int flashBase;
    private static byte bossAction;
    public static boolean bossActive;
    private static byte[] spawnTypes;
    private static short healBonus;
    private static String archivesTitle;
    private static boolean confirmed;
    private byte[] bossRecoveryFlags;
    private static byte[] fireData;
    private static int fireDelay;
    private static byte difficulty;
    private boolean pendingFlag;
    private static boolean debugMode;
    private static byte bossAiLevel;
    private static boolean aborted;
    private static GameState bossTarget;
    private short hintX;
    private short hintY;
    private short hintTimer;
    private boolean cueFlag;
    private static boolean effectPlaying;
    private static Overlay bottomPanel;
    private static int effectFrame;
    private static int effectX;
    private static int effectY;
    private static int effectSpeed;
    private boolean disposed;
    /**
     * Table A and table B hold 18 entries each, one per world map label, read in pairs by the
     * world select index.
     */
    private short[] lookupTableA = new short[]{
        156, 134, 137, 62, 76, 90, 39, 36, 66,
        73, 97, 111, 178, 128, 171, 182, 158, 167
    };
    private short[] lookupTableB = new short[]{
        253, 245, 202, 235, 249, 224, 167, 202, 153,
        95, 126, 83, 44, 46, 69, 162, 160, 124
    };
    private static byte[][] pathSlots;
    private String[] labelTexts;
    private short damageValue;
    private short defenseValue;
    private byte fieldScale = 1;
    private ScriptInterpreter helpScreen;
    private String nameText;
    private short levelValue;
    private Image iconImage;

    /**
     * Handles a command issued by a script; commands this part does not know
     * are passed on to runScriptCommand.
     */
    public final void onResult(ScriptInterpreter script, String command) {

        // Commands with the "3_" prefix are handled in this branch. Each other branch returns or
        // ends the chain, so runScriptCommand is reached only by commands matched nowhere here.
        if (command.startsWith("3_")) {

            if (command.equals("3_alwaysMove")) {
                // The argument is read and dropped only to consume it from the script.
                script.readBoolean();

            } else if (command.equals("3_setShort")) {
                assignSlot((short) script.readInt(), 2, (short) script.readInt());

            } else if (command.equals("3_toWorldMap")) {
                this.helpScreen = Draw.loadScript(script.readString(), this);

                // The label array is built only once and kept for later world map openings.
                if (this.labelTexts == null) {
                    this.labelTexts
                            = new String[]{
                                "索克军事基地", "索克军事训练场", "索克镇废墟",
                                "贫民小镇", "瓦多城废墟", "瓦多战场",
                                "反抗军营地", "荒废罗城", "军火商交易所",
                                "祭神教会", "祭神教会广场", "祭神教会营地",
                                "杰弗里市郊集散地", "杰弗里北城电业大楼", "杰弗里南城",
                                "反抗军远征营地", "反抗军前线阵地", "政府大楼"
                            };
                }

                this.fieldScale = 1;
                this.levelValue = 0;
                // damageValue indexes both tables, so it must stay within 0..17. Element 0 comes
                // from table A and element 1 from table B.
                BoxDrawer.worldMapPos[0] = this.lookupTableA[this.damageValue];
                BoxDrawer.worldMapPos[1] = this.lookupTableB[this.damageValue];
                this.nameText = null;
                // Set here and cleared by "3_closeWorldMap", this marks the world map as open.
                this.disposed = true;

                if (BoxDrawer.worldMapView != null) {
                    BoxDrawer.worldMapView.redraw = true;
                }

            } else if (command.equals("3_getWorldSelect")) {
                script.setResult(this.damageValue);

            } else if (command.equals("3_getHardSelect")) {
                script.setResult(this.defenseValue);

            } else if (command.equals("3_setWorldSelect")) {
                this.damageValue = (short) script.readInt();

            } else if (command.equals("3_setCurWorldMapDes")) {
                this.nameText = script.readString();

            } else if (command.equals("3_closeWorldMap")) {
                this.iconImage = null;
                this.helpScreen = null;
                this.levelValue = 0;
                this.nameText = null;
                this.disposed = false;

            } else if (command.equals("3_setWorldMapType")) {
                byte index = (byte) script.readInt();
                int param2 = script.readInt();
                // pathSlots must already be allocated, with a row for param2 that has at least two
                // entries.
                pathSlots[param2][1] = index;

            } else if (command.equals("3_initCopyDate")) {
                int difficulty = script.readInt();
                // Each call replaces the previous Engine along with any score it had gathered.
                this.battle = new Engine(this, difficulty);

            } else if (command.equals("3_toCopyView")) {
                if (this.battle != null) {
                    player.setIdle(true);
                    activeBattle = null;
                    player.skillEffect = null;
                    autoRun = true;

                    // weigh the partial scores, then pick the highest grade the total reaches
                    Engine copy = this.battle;
                    // The three partial scores are weighted first, the time score is cut by
                    // integer division, and the hurt score is then subtracted. For example, kills
                    // 12 at rate 50 give 600, items 3 at rate 100 give 300, hurt 4 at rate 25
                    // gives 100, and time 1234 gives 123, so the total is 123 + 600 + 300 - 100 =
                    // 923.
                    copy.killScore *= copy.killRate;
                    copy.itemScore *= copy.itemRate;
                    copy.hurtScore *= copy.hurtRate;
                    copy.timeScore /= 10;
                    copy.totalScore = copy.timeScore + copy.killScore + copy.itemScore - copy.hurtScore;
                    // A total below zero is clamped to 0 so it never compares under every grade
                    // limit as a negative number.
                    if (copy.totalScore < 0) {
                        copy.totalScore = 0;
                    }
                    // The limits are scanned from the highest index down, so the first limit
                    // reached is the best grade. If the total is below gradeLimits[0], grade keeps
                    // its earlier value. The index is a byte, so at most 128 limits can be
                    // scanned.
                    for (byte index = (byte) (copy.gradeLimits.length - 1); index >= 0; index--) {
                        if (copy.totalScore >= Integer.parseInt(copy.gradeLimits[index])) {
                            copy.grade = index;
                            break;
                        }
                    }
                    copy.gradeSprite = Draw.loadSprite("/ui/pjtx.sprite", "/ui/pjtx.png");
                    BoxDrawer.setRecord(4, copy.totalScore);
                    this.battle.visible = true;
                }
                // The script is stopped and kept in activeScript, even when there is no battle to
                // score.
                activeScript = script;
                script.running = false;

            } else if (command.equals("3_toBuy")) {
                int param1 = script.readInt();
                int param2 = script.readInt();
                int param3 = script.readInt();
                ActionUnit.buy(param3, param2, param1);

            } else if (command.equals("3_toStore")) {
                ActionUnit.openStore();

            } else if (command.equals("3_toStrengThen")) {
                int amount = script.readInt();
                ActionUnit.openStrengthen(amount);

            } else if (command.equals("3_addProp")) {
                int amount = script.readInt();
                int itemId = script.readInt();
                Item item = new Item();

                // Type 0 sets a prop id and type 1 an equip id. Any other type adds an item with
                // neither set.
                if (amount == 0) {
                    item.setPropId(itemId);

                } else if (amount == 1) {
                    item.setEquipId(itemId);
                }
                Item.addToBag(item);

            } else if (command.equals("3_addStren")) {
                int index = script.readInt();
                Item.addStrengthen(index);

            } else if (command.equals("3_getFighting")) {
                script.setResult(player.getFightingPower());

            } else if (command.equals("3_getExMissionId")) {
                script.setResult(findMission(1).id);

            } else if (command.equals("3_addArchivesPoint")) {
                int delta = script.readInt();
                BoxDrawer.archivesPoint += delta;

            } else if (command.equals("3_getArchivesPoint")) {
                script.setResult(BoxDrawer.archivesPoint);

            } else if (command.equals("3_getArchivesName")) {
                script.setResult(BoxDrawer.archivesName);

            } else if (command.equals("3_getArchivesContent")) {
                script.setResult(BoxDrawer.archivesContent);

            } else if (command.equals("3_delArchivesPoint")) {
                int amount = script.readInt();
                BoxDrawer.archivesPoint -= amount;

            } else if (command.equals("3_addChest")) {
                int itemId = script.readInt();
                Item item = new Item();
                item.setPropId(itemId);
                Item.addToBag(item);

            } else if (command.equals("3_clearProp")) {
                // Every equip slot is emptied first, and the equip state is refreshed once at the
                // end.
                for (int i = 0; i < Item.equipSlots.length; i++) {
                    Item.setEquip(player, i, null, 0);
                }
                Item.refreshEquips();

            } else {
                if (command.equals("3_getRoleType")) {
                    script.setResult(GameWorld.mode);

                } else if (command.equals("3_getPropEquipType")) {
                    script.setResult(Item.getEquipType(1));

                } else if (command.equals("3_setDrawMap")) {
                    BoxDrawer.drawMap = script.readBoolean();

                } else if (command.equals("3_openArchives")) {
                    BoxDrawer.archivesOpen = script.readBoolean();

                } else if (command.equals("3_setArchives")) {
                    int index = script.readInt();
                    BoxDrawer.setArchives(index);

                } else if (command.equals("3_getArchives")) {
                    int index = script.readInt();
                    script.setBooleanResult(BoxDrawer.hasArchives(index));

                } else if (command.equals("3_addSkillNum")) {
                    int amount = script.readInt();
                    GameState.skillPoints += amount;

                } else {
                    if (command.equals("3_setDemo")) {
                        boolean flag = script.readBoolean();
                        demoMode = flag;

                    } else if (command.equals("3_drawEffect")) {
                        effectX = script.readInt();
                        effectFrame = 0;
                        effectSpeed = script.readInt();
                        effectY = script.readInt();
                        int imageIndex = script.readInt();
                        String spriteData = script.readString();
                        String imageData = script.readString();
                        effectPlaying = true;
                        bottomPanel = Draw.loadSprite(imageData, spriteData);
                        bottomPanel.setAnimation(imageIndex);
                        // The script stops while the effect plays and is kept in activeScript.
                        activeScript = script;
                        script.running = false;
                    }
                }
            }

        } else {
            if (command.equals("changePlayerAction")) {
                player.actionState
                        = (byte) (script.readInt() << 3);

                return;
            }
            if (command.equals("addArrow")) {

                script.readInt();
                // "+" binds tighter than "<<", so this is (column + 1) * 16. The row becomes row *
                // 16 + 8, the middle of a 16-pixel tile. For example, column 3 and row 2 give 64
                // and 40. The first argument is read only to consume it.
                this.spawnTrap((script.readInt() + 1 << 4), (script.readInt() << 4) + 8);

                return;
            }
            if (command.equals("addGoods")) {

                int event = script.readInt();
                int y = script.readInt();
                int x = script.readInt();
                // The item is created only when the last argument is 1. Its spawn point is stored
                // as well as its position.
                if (script.readInt() == 1) {

                    Item space = Item.create(event);
                    space.setPosition(x, y);
                    space.spawnX = (short) x;
                    space.spawnY = (short) y;
                    GameWorld.addItem(space);
                }

                return;
            }
            if (command.equals("addArrowXY")) {
                this.spawnTrap(script.readInt(), script.readInt());

                return;
            }

            if (command.equals("setNowCamera")) {
                GameWorld.cameraX = (short) (GameWorld.camera.getViewX() + ActionUnit.viewOffsetX);
                GameWorld.cameraY = (short) (GameWorld.camera.getViewY() + ActionUnit.viewOffsetY);
                GameWorld.mapMinY = (short) GameWorld.camera.getViewX();
                GameWorld.mapLeft = (short) GameWorld.camera.getViewY();

                return;
            }
            if (command.equals("setOldCamera")) {
                // Restores the full map size and a zero origin, as "backShowArea" also does.
                GameWorld.cameraX = GameWorld.camera.width;
                GameWorld.cameraY = GameWorld.camera.height;
                GameWorld.mapMinY = 0;
                GameWorld.mapLeft = 0;

                return;
            }
            if (command.equals("addNpcSprite")) {

                String a2 = script.readString();
                String distance = script.readString();
                RouteActor companion = (RouteActor) findSpriteById(
                        script.readInt(),
                        actors);
                companion.companionMover = Draw.loadSprite(distance, a2);

                return;
            }
            if (command.equals("bossCartoon")) {

                int length = script.readInt();
                int turnCount = script.readInt();

                GameState boss = (GameState) findSpriteById(turnCount, GameWorld.enemies);
                // The script stops and is kept in backScript only when the boss is found.
                // Otherwise it carries on, and no boss state is set.
                if (boss != null) {
                    boss.stateMode = (byte) length;
                    boss.state = 0;

                    GameWorld.backScript = script;
                    script.running = false;

                    GameWorld.bossActive = true;

                    GameWorld.debugMode = true;
                }

                return;
            }
            if (command.equals("getKillEnemy")) {
                script.setResult(0);
                return;
            }
            if (command.equals("getPlayerLevel")) {

                script.setResult(player.level);
                return;
            }
            if (command.equals("setPlayerLevel")) {
                player.setLevel(script.readInt());
                return;
            }
            if (command.equals("clearEnemy")) {

                int attackType = script.readInt();
                int count = GameWorld.enemies.size();
                // The loop runs backwards so that removeElementAt does not shift a not-yet-checked
                // enemy into the slot just visited.
                for (int j = count - 1; j >= 0; j--) {
                    GameState event = (GameState) GameWorld.enemies.elementAt(j);
                    if (event.group == attackType) {
                        GameWorld.enemies.removeElementAt(j);
                    }
                }

                // Group 2 also drops every queued action; other groups leave actions untouched.
                if (attackType == 2) {
                    GameWorld.actions.removeAllElements();
                }
                GameWorld.needsRedraw = true;

                return;
            }

            if (command.equals("setBossAiLevel")) {
                GameWorld.bossAiLevel = (byte) script.readInt();
                GameWorld.bossTarget = null;

                return;
            }

            if (command.equals("setBossState")) {

                int mode = script.readInt();
                int t2 = script.readInt();
                int t3 = script.readInt();

                GameState event = (GameState) findSpriteById(t3, enemies);
                event.state = (byte) t2;
                event.stateMode = (byte) mode;

                return;
            }

            if (command.equals("setRunBoss")) {

                boolean mode = script.readBoolean();
                GameWorld.debugMode = mode;

                return;
            }

            if (command.equals("playerChange")) {

                boolean mode = script.readBoolean();
                if (!mode) {
                    Draw.releaseImage(player.animation.imageId);
                    player.animation.imageId = 184;

                    // The current action is saved before switching to action 8 so the sword image
                    // can load, and it is then restored. The order of these three calls matters.
                    int prevAction
                            = player.animation.getAction();

                    player.setAction(8);
                    Draw.loadSpriteImage("/sword.sprite", "sword2_0", false);

                    player.setAction(prevAction);
                } else {
                    player.animation.imageId = 0;
                }

                return;
            }

            if (command.equals("setHintSite")) {

                // Tile coordinates become the pixel centre of the tile. For example, tile 5 gives
                // 5 * 16 + 8 = 88. The hint lasts 20 update steps.
                this.hintY = (short) ((script.readInt() << 4) + 8);
                this.hintX = (short) ((script.readInt() << 4) + 8);
                this.cueFlag = true;
                this.hintTimer = 20;

                return;
            }

            if (command.equals("addMission")) {

                String hint = script.readString();
                String description = script.readString();
                String summary = script.readString();
                String name = script.readString();
                int id = script.readInt();

                // The same id creates a mission once and later only updates its texts. The id is
                // kept as a byte.
                Stats mission = findMission(id);
                if (mission == null) {
                    mission = new Stats();
                    mission.id = (byte) id;

                    GameWorld.missions.addElement(mission);
                    System.out.println(new StringBuffer().append("添加任务---id").append(id).toString());
                } else {
                    System.out.println(new StringBuffer().append("更新任务---id").append(id).toString());
                }

                mission.name = name;
                mission.summary = summary;
                mission.description = description;
                mission.hint = hint;

                return;
            }

            if (command.equals("removeMission")) {

                int id = script.readInt();

                int count = GameWorld.missions.size();
                for (int j = 0; j < count; j++) {
                    Stats mission = (Stats) GameWorld.missions.elementAt(j);
                    if (mission.id == id) {
                        // Before its mission is dropped, the NPC that showed the mission marker
                        // has the marker cleared.
                        if (mission.npcId != 0) {
                            RouteActor npc
                                    = (RouteActor) findSpriteById(mission.npcId,
                                    GameWorld.actors);

                            if (npc != null) {
                                npc.setMarker(null);
                            }

                        }

                        // Returning right after the removal keeps the forward loop from running on
                        // with a stale count. Only the first mission with this id is removed.
                        GameWorld.missions.removeElementAt(j);
                        return;
                    }
                }

                return;
            }
            if (command.equals("missionIsOver")) {
                script.setBooleanResult(isMissionDone(script.readInt()));

                return;
            }

            if (command.equals("setMissionFinish")) {

                boolean val = script.readBoolean();
                int id = script.readInt();

                Stats mission = findMission(id);
                // A deleted mission is only logged. The flag read above is then dropped.
                if (mission == null) {
                    System.out.println(new StringBuffer().append("任务已删除  ").append(id).toString());

                    return;
                }
                mission.finished = val;

            } else if (command.equals("setMissionLabel")) {

                String counters = script.readString();
                String labels = script.readString();
                int id = script.readInt();

                Stats mission = findMission(id);
                if (mission == null) {
                    System.out.println(new StringBuffer().append("任务已删除  ").append(id).toString());

                    return;
                }

                mission.finished = false;
                // "#" keeps the current text of that label
                String[] labelArray
                        = GameUtil.split(labels,
                        '|');

                if (!"#".equals(labelArray[0])) {
                    mission.name = labelArray[0];
                }

                if (!"#".equals(labelArray[1])) {
                    mission.summary = labelArray[1];
                }

                if (!"#".equals(labelArray[2])) {
                    mission.description = labelArray[2];
                }

                if (!"#".equals(labelArray[3])) {
                    mission.hint = labelArray[3];
                }

                // All counters are cleared before the counter string is parsed, so a label update
                // replaces the earlier goals rather than adding to them.
                mission.propCount = 0;
                mission.enemyCount = 0;
                mission.enemyIds = null;
                mission.enemyTargets = null;
                mission.enemyKills = null;
                mission.propIds = null;
                mission.propTargets = null;
                mission.propCounts = null;

                // '#' + count + count * (3-digit id, 3-digit amount) adds enemy counters,
                // '@' + 3-digit id + 3-digit amount adds an item counter
                for (int j = 0; j < counters.length(); j++) {
                    if (counters.charAt(j) == '#') {

                        int d2 = Integer.parseInt(counters.substring(
                                j + 1,
                                j + 2));

                        for (int k = 0; k < d2; k++) {
                            addMissionCounter(mission,
                                    (byte) Integer.parseInt(
                                    counters.substring(
                                    j + 2 + (k * 6),
                                    j + 5 + (k * 6))),
                                    Integer.parseInt(counters.substring(j + 5 + (k * 6),
                                    j + 8 + (k * 6))));
                        }

                    } else if (counters.charAt(j) == '@') {
                        // '@' is followed by two 3-digit numbers, passed to addMissionItem in the
                        // order they appear. For example, "@007003" passes 7 and then 3.
                        addMissionItem(mission,
                                Integer.parseInt(
                                counters.substring(
                                j + 1,
                                j + 4)),
                                Integer.parseInt(
                                counters.substring(
                                j + 4,
                                j + 7)));
                    }
                }

            } else {
                if (command.equals("addMissionEnemy")) {

                    int count = script.readInt();
                    int enemyId = script.readInt();

                    Stats mission = findMission(script.readInt());
                    if (mission != null) {
                        addMissionCounter(mission,
                                (byte) enemyId,
                                count);
                    }

                    return;
                }
                if (command.equals("addMissionProp")) {

                    int propId = script.readInt();
                    int count = script.readInt();

                    Stats mission = findMission(script.readInt());
                    if (mission != null) {
                        addMissionItem(mission,
                                count,
                                propId);
                    }

                    return;
                }
                if (command.equals("addMissionArmEnemy")) {

                    int type = script.readInt();

                    Stats mission = findMission(script.readInt());
                    if (mission != null) {
                        mission.armEnemyType
                                = (byte) type;
                    }

                    return;
                }

                if (command.equals("addMissionEvaluate")) {

                    int score = script.readInt();
                    byte enemyId = (byte) script.readInt();

                    Stats mission = findMission(script.readInt());
                    if (mission != null) {
                        mission.evaluateType
                                = (byte) score;
                        mission.evaluateValue
                                = (byte) enemyId;
                    }

                    return;
                }
                if (command.equals("getMissionName")) {

                    Stats mission = findMission(script.readInt());

                    // No result is set when the mission does not exist.
                    if (mission != null) {
                        script.setResult(mission.name);
                    }
                    return;
                }

                if (command.equals("setMissionScript")) {

                    String label = script.readString();

                    Stats mission = findMission
                            (script.readInt());

                    if (mission != null) {
                        mission.script = label;
                    }
                    return;
                }

                if (command.equals("setMissionNpc")) {

                    int npcId = script.readInt();

                    Stats mission = findMission(script.readInt());

                    if (mission != null) {
                        // The marker is taken off the NPC previously tied to the mission before
                        // npcId is replaced, so no stale marker stays on screen.
                        RouteActor npc
                                = (RouteActor) findSpriteById(mission.npcId,
                                GameWorld.actors);

                        if (npc != null) {
                            npc.setMarker(null);
                        }

                        mission.npcId = (byte) npcId;
                    }

                    return;
                }

                if (command.equals("addMissionNpc")) {

                    int val = script.readInt();
                    int id = script.readInt();

                    // A negative value removes the NPC's marker and mission link instead of
                    // setting one.
                    if (val >= 0) {
                        setMissionNpc((short) id, (short) val);

                        return;
                    }
                    RouteActor npc
                            = (RouteActor) findSpriteById(id, GameWorld.actors);
                    if (npc != null) {
                        npc.setMarker(null);
                    }

                    clearMissionNpc(id);

                } else {
                    if (command.equals("addPlayerAttribute")) {
                        GameWorld.player.attributePoints
                                += (short) script.readInt();

                        return;
                    }
                    if (command.equals("addFire")) {

                        // two characters per entry: "+" gives a random value, otherwise a number
                        String sequence = script.readString();
                        // These two arguments are unused, but they must still be read so the later
                        // reads stay aligned with the script's arguments.
                        script.readInt();
                        script.readInt();

                        int length = sequence.length();
                        GameWorld.fireData = new byte[length / 2];
                        // Each entry uses two characters, so the sequence must have even length. A
                        // "+" entry draws random(2, 4) * 10 + random(1, 5), for example 3 * 10 + 2
                        // = 32. Any other pair is parsed as a two-digit number, for example "15"
                        // gives 15.
                        for (int k = 0; k < length; k += 2) {
                            if (sequence.substring(k, k + 1).equals("+")) {
                                GameWorld.fireData[k / 2]
                                        = (byte) ((GameUtil.random(2, 4) * 10) + GameUtil.random(1, 5));
                            } else {
                                GameWorld.fireData[k / 2]
                                        = (byte) Integer.parseInt(sequence.substring(k, k + 2));
                            }
                        }

                        GameWorld.difficulty = 0;
                        GameWorld.fireDelay = 10;

                        return;
                    }
                    if (command.equals("setIsSave")) {
                        BoxDrawer.isSave
                                = script.readBoolean();

                        return;
                    }

                    if (command.equals("getIsSave")) {
                        script.setBooleanResult(BoxDrawer.isSave
                                );
                        return;
                    }
                    if (command.equals("setCamera")) {
                        // Tile units are scaled to pixels, 16 per tile. For example, 10 gives 160.
                        GameWorld.cameraX = (short) (script.readInt() << 4);
                        GameWorld.cameraY = (short) (script.readInt() << 4);
                        GameWorld.mapMinY = (short) (script.readInt() << 4);
                        GameWorld.mapLeft = (short) (script.readInt() << 4);

                        return;
                    }
                    if (command.equals("setShowAreaNoBlack")) {
                        GameWorld.paused2 = false;
                        this.setViewRect(script);
                        return;
                    }
                    if (command.equals("setShowArea")) {
                        GameWorld.paused2 = true;
                        this.setViewRect(script);
                        return;
                    }
                    if (command.equals("backShowArea")) {
                        GameWorld.paused2 = false;
                        GameWorld.areaX = GameWorld.camera.width;
                        GameWorld.areaY = GameWorld.camera.height;
                        GameWorld.cursorY = 0;
                        GameWorld.cursorX2 = 0;
                        GameWorld.cameraX = GameWorld.camera.width;
                        GameWorld.cameraY = GameWorld.camera.height;
                        GameWorld.mapMinY = 0;
                        GameWorld.mapLeft = 0;

                        return;
                    }
                    if (command.equals("setCanAttack")) {
                        GameWorld.running = script.readBoolean();

                        return;
                    }
                    if (command.equals("searchWay")) {
                        int a2 = script.readInt();
                        int y = script.readInt();
                        int x = script.readInt();
                        int type = script.readInt();

                        RouteActor move = null;
                        // Id 0 stands for the player. Any other value is looked up among the
                        // actors.
                        if (type == 0) {
                            move = GameWorld.player;
                        } else {
                            move = (RouteActor) findSpriteById(type, GameWorld.actors);
                        }

                        // A path is set up and the script stops only when the mover exists. An
                        // unknown id leaves the script running.
                        if (move != null) {
                            move.following = true;

                            move.findPath(x, y);
                            move.state = 40;

                            move.defaultDir = (byte) a2;
                            script.running = false;
                            GameWorld.activeScript = script;
                        }
                        return;
                    }
                    if (command.equals("setNpcLayout")) {

                        int a2 = script.readInt();
                        int id = script.readInt();

                        // Id 0 selects the player rather than an NPC. The same rule applies to
                        // "resetNpcLayout".
                        if (id != 0) {
                            RouteActor npc
                                    = (RouteActor) findSpriteById(id, GameWorld.actors);

                            if (npc != null) {
                                npc.customLayer = true;
                                npc.layer = (short) a2;
                            }

                        } else {
                            GameWorld.player.customLayer = true;
                            GameWorld.player.layer = (short) a2;
                        }

                        return;
                    }

                    if (command.equals("resetNpcLayout")) {
                        int id = script.readInt();

                        if (id != 0) {
                            RouteActor npc
                                    = (RouteActor) findSpriteById(id, GameWorld.actors);

                            if (npc != null) {
                                npc.customLayer = false;
                            }

                        } else {
                            GameWorld.player.customLayer = false;
                        }

                        return;
                    }
                    if (command.equals("setNpcCollision")) {

                        int enemyId = script.readInt();
                        int id = script.readInt();

                        // The third argument is the actor id. Width comes from the second read and
                        // height from the first.
                        RouteActor enemy = (RouteActor) findSpriteById(script.readInt(), GameWorld.actors);
                        if (enemy != null) {
                            enemy.collisionWidth = (short) id;
                            enemy.collisionHeight = (short) enemyId;
                        }

                        return;
                    }
                    if (command.equals("setMultiple")) {
                        GameState.multiple = (byte) script.readInt();

                        return;
                    }

                    this.runScriptCommand(script, command);
                }
            }
        }
    }

}
