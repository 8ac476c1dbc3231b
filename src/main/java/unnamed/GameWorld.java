package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import basic.BeginMidlet;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import java.util.Random;
import com.tencent.mbox.cp.UserInfo;

/**
 * Game world state, its update and drawing, and the commands issued by scripts.
 * <p>
 * Almost every field is static, so all instances share one set of actor, enemy, shot and item
 * lists; resetLevel clears them between levels. The update methods walk those Vectors from the
 * last index down, so they can remove the current element without skipping the next one.
 * <p>
 * 游戏世界类 - 管理战斗单位、特效列表与首领行为
 */
public final class GameWorld extends GameObject implements MessageListener {
    // Game mode state
    /** 当前游戏模式 */
    public static byte deathFrames = 0;
    public static byte levelType;
    public Engine battle;
    public static TileMap tileMap;
    // World state
    private static byte cameraSpeed = 8; // 视网移动速度
    private static byte cameraMode;
    private static short viewTileX;
    private static short viewTileY;
    private static Sprite focusSprite;
    private static ScriptInterpreter cameraWaitScript;
    private static Sprite[] sprites;
    /** 主角实体 */
    public static GameState player;
    public static Vector actors = new Vector<>();
    private static Vector mapObjects = new Vector<>();
    /** 敌方单位列表 */
    private static Vector enemies = new Vector();
    /**
     * Enemy shots of type Sprite. updateEnemies moves them, tests them against the player and
     * removes them.
     */
    private static Vector enemyShots = new Vector();
    /**
     * Skill effects are added here at the moment a boss or enemy releases them. Other code then
     * takes over the effect.
     */
    private static Vector skillEffects = new Vector();
    private static Vector arrows = new Vector();
    private static Vector dropSprites = new Vector<>();
    /**
     * Items that hop toward a target point, moved by updateDroppedItems.
     */
    private static Vector items = new Vector<>();
    public static byte chapter;
    private static ScriptInterpreter hotspotScript;
    private static ScriptInterpreter dialogScreen;
    public static ScriptInterpreter activeScript;
    private static ScriptInterpreter eventScript;
    private static String hotspotFunction;
    private static short touchedBoxId;
    public static boolean savedInputEnabled;
    public static boolean inputEnabled;
    private static boolean canAttack = true;
    // Hotspots stored in groups of four: script name, tile x, tile y, function name
    private static Vector hotspots = new Vector();
    private static byte tileSetShift;
    private static short[] collisionBox = null;
    private static String lastHotspot = "";
    private static short mapMinX;
    private static short mapMinY;
    private static short mapMaxX;
    private static short mapMaxY;
    private static boolean areaMasked;
    private static short areaLeft;
    private static short areaTop;
    private static short areaRight;
    private static short areaBottom;
    public static boolean demoMode;
    private static Vector promptKeys;
    private ScriptInterpreter overlayScreen;
    public boolean inputAfterPrompt;
    private boolean removeOnPress;
    private static Vector floatingTexts = new Vector();
    private static byte[] messageTimers = new byte[0];
    private static int[][] messageColors = new int[0][0];
    public static SkillEffect playerSkill;
    /**
     * Each row is {SkillData, SkillEffect}, indexed in step with skillBuffOn.
     */
    public static Object[][] skillBuffs;
    public static boolean[] skillBuffOn;
    private static Sprite touchedSprite;
    public static RouteActor activeDialog;
    private static short touchedNpcId;
    private static boolean hotspotPending;
    private static String hotspotScriptName = "";
    private static boolean enemyVisible = true;
    private static boolean loadMapEnemies = true;
    /** 有新特效加入动作列表时置位 */
    private static boolean needsRedraw;
    private static Database npcDb;
    private short longRectX;
    private short longRectY;
    private short longRectLayer;
    private byte longRectState = -1;
    private static boolean mpCostOn;
    public static Vector missions = new Vector();
    /**
     * Each row is {actor id, action}. Every tenth call of updateNpcs, each actor with a
     * matching id gets its mark sprite set to that action.
     */
    public static short[][] missionNpcs;
    private static Vector loadedImageIds = new Vector();
    private static int ticks = 0;
    private static byte shakeMode = 0;
    private static byte shakeAmplitude;
    private static int shakeFrames = 0;
    public static boolean enemiesRun = true;
    private static short judgeHpPercent;
    private static short enemyFloor = -1;
    private static short heroFloor = -1;
    private static GameState judgedEnemy;
    private static Vector waveSites = new Vector();
    private static byte[] spawnTypes;
    private static byte repetitionLimit;
    private static byte repetitionRound;
    private static boolean waveActive;
    private static short waveHpBonus;
    private static String waveScript;
    private static boolean wavesWon;
    private Overlay waveIntro;
    private int animFrame;
    private short[] waveTypes = new short[2];
    /**
     * Enemies that reached lifeState 2 with respawnTimer 0 are appended here.
     */
    private Vector deadEnemyQueue = new Vector();
    private byte[] bossPhysicFlags;
    private byte[] bossWeaponFlags;
    private byte[] bossRecoveryFlags;
    private short[] bossPhysicIds;
    private short[] bossWeaponIds;
    private short[] bossRecoveryIds;
    /**
     * Call counter for updateNpcs. Mission marks are refreshed only when it is a multiple of
     * 10.
     */
    private int npcUpdateCount = 0;
    private static Vector playerShots = new Vector();
    private static Vector playerMines = new Vector();
    private boolean shotBlastReady = true;
    public boolean skillFade = false;
    private boolean doubleDamage = false;
    private boolean mineBlastReady = true;
    /**
     * Values passed to launchEnemyShot when fireDelay runs out, used in order.
     */
    private static byte[] fireData;
    private static int fireDelay;
    private static byte fireIndex;
    private static ScriptInterpreter judgeScript;
    private ScriptInterpreter propScript;
    private int awaitedItemKind;
    private boolean pendingFlag;
    private static Vector[] effectLists = null;
    private Overlay infoPanel;
    /**
     * Rows are {x, y} approach points, indexed by slot in updateEnemies. slot never exceeds 3, so
     * four rows cover every index that is used.
     */
    private static short[][] heroSlots = new short[4][2];
    /** 单位游荡区域的边长 */
    private static byte wanderRange = 64;
    /** 游荡步数上限，每次随机转向时重新随机 */
    private static byte wanderSteps = 0;
    private static boolean bossesRun = true;
    /**
     * One counter shared by every boss routine. Depending on the boss it counts melee swings, idle
     * waits, dash frames or teleports. Bosses only ever reset it, so a value left over by one boss
     * carries into the next.
     */
    private static int attackCount;
    /** 首领本轮发射次数上限 */
    private static byte attackLimit = 3;
    /**
     * Latch for the case 1 and case 11 bosses. It is set to 1 the first update the release frame
     * is seen, so the active effect goes into skillEffects once per cast. It is reset to 0 when a new
     * skill is chosen.
     */
    private static byte bossAiLevel;
    private static byte[] bossSkillTypes;
    /** 首领被击败后置位 */
    public static boolean bossBeaten;
    /**
     * The single shared skill that several bosses wait on. Those bosses stay in their skill status
     * until the effect's active flag clears, then set this back to null.
     */
    public static SkillEffect activeEffect;
    /**
     * Frame countdown for boss vanish, creep and teleport phases. updateSummonerBoss instead adds
     * 10 to it at each decision, which steers its choice between shooting, casting and summoning.
     */
    private static short bossTimer;
    /**
     * Set to true while a vanished boss is coming back into view. It is reset to false once the
     * reappear animation finishes.
     */
    private static boolean bossReappearing;
    /**
     * Read and reset by the bosses once it passes their threshold: 5 for cases 1 and 11, 10 for case
     * 2, 3 for case 6. In updateSummonerBoss, a count above 5 forces the unit into its shooting state.
     */
    private static byte comboCount;
    /**
     * This holds either the five reappear spots of the case 6 boss or a single {x, y} row with the
     * player's position recorded by the case 7 and case 9 bosses. Both users create it only when
     * it is null, so whichever boss runs first decides its size.
     */
    private static short[][] bossSpots;
    // loading mode: 1 builds a fresh level, 2 restores one from the save slot
    private byte loadMode;
    private static String[] tipTexts;
    private static byte tipIndex;
    private boolean confirmPending;
    private boolean rainEnabled;
    /**
     * Per-slot kind: 1 is an item, 2 is a skill. slotIds holds the matching storage or skill
     * index.
     */
    public static byte[] slotKinds = new byte[6];
    public static byte[] slotIds = new byte[6];
    private static Item[] itemSlots = new Item[5];
    private int selectedSlot;
    private static GameState hpBarEnemy;
    private static byte bossBarTicks;
    private static int playerGrade;
    /**
     * Five buttons 23 pixels apart, starting 56 pixels left of centre and 32 pixels above the
     * bottom. For a width of 240 their x values are 64, 87, 110, 133 and 156. The positions are
     * fixed when the class loads.
     */
    private static short[][] buttonRects = new short[][]{
            {(short) ((GameConfig.screenWidth >> 1) - 56), (short) (GameConfig.screenHeight - 32)},
            {(short) ((GameConfig.screenWidth >> 1) - 56 + 23), (short) (GameConfig.screenHeight - 32)},
            {(short) ((GameConfig.screenWidth >> 1) - 56 + 46), (short) (GameConfig.screenHeight - 32)},
            {(short) ((GameConfig.screenWidth >> 1) - 56 + 69), (short) (GameConfig.screenHeight - 32)},
            {(short) ((GameConfig.screenWidth >> 1) - 56 + 92), (short) (GameConfig.screenHeight - 32)}};
    private short hintX;
    private short hintY;
    private short hintTimer;
    private boolean cueFlag;
    private Overlay cueArrow;
    private static Overlay keyPromptSprite;
    private byte[][] minimap;
    private short actorTileX;
    private short actorTileY;
    private byte savedTile;
    private Image bgImage;
    public static boolean mapReady = true;
    public static boolean mapFocus;
    public static boolean mapBusy;
    public static Sprite lastActor;
    // The phone's one game-centre account (the stand-in SDK keeps no sign-in).
    public static UserInfo userData = new UserInfo(1);
    private int bannerY = 50;
    private Overlay faceBar;
    private int shownHp;
    private int shownMp;
    private int gaugeFill;
    private int hpBlink;
    private int mpBlink;
    private static boolean blackScreenAlpha;
    private static boolean blackScreenFade;
    private static short blackScreenDelay;
    private static byte blackScreenLevel = 3;
    private static short blackScreenTime = 50;
    private static boolean showPlayerState = true;
    public static boolean flashing;
    private static boolean quakeActive;
    private static int flashEnd;
    private static int flashColor = 0;
    private static boolean effectPlaying;
    private static Overlay effectAnimation;
    private static int effectFrame;
    private static int effectLoops;
    private static int effectX;
    private static int effectY;
    private static RecordStorage slotRecord = null;
    private static String nextMapName;
    private static String mapTitle = "地图";
    private static short titleWidth;
    private static short titleHeight;
    private static byte titleTicks;
    private static boolean titleShown;
    public static String[] saveNames = new String[]{"", "", "", ""};
    private static short[][] rainPos;
    private static byte[] rainSpeed;
    private static short[] rainDist;
    private static byte rainSpeedBase = 10;
    private static byte scrollDir = -1;
    private static Random rng = new Random();
    private boolean worldMapOpen;
    private static short quakeX = 0;
    private static short quakeY = 0;
    /**
     * worldMapXs and worldMapYs hold 18 entries each, the x and y of each world map label, read in
     * pairs by worldSelect.
     */
    private short[] worldMapXs = {156, 134, 137, 62, 76, 90, 39, 36, 66, 73, 97, 111, 178, 128, 171, 182, 158, 167};
    private short[] worldMapYs = {253, 245, 202, 235, 249, 224, 167, 202, 153, 95, 126, 83, 44, 46, 69, 162, 160, 124};
    private static byte[][] worldPlaces = {{0, 0}, {1, 0}, {1, 0}, {0, 0}, {1, 0}, {1, 0}, {0, 0}, {1, 0}, {1, 0}, {0, 0}, {1, 0}, {1, 0}, {0, 0}, {1, 0}, {1, 0}, {0, 0}, {1, 0}, {1, 0}};
    private String[] labelTexts;
    private short worldSelect;
    private short hardSelect;
    private short labelDelay;
    private byte labelScale = 1;
    private ScriptInterpreter worldMapScript;
    private String worldMapText;
    private short worldMapStep;
    private Image backdropImage;
    private int stripY = 320;

    public GameWorld(int width, int height) {
        super(width, height);
        // collisionBox is static and is written by every collision check, so those checks need an
        // instance to have been created first.
        collisionBox = new short[4];
    }

    private static void showText(String text) {
        addMessage(text, -1, -1, -1, -1);
    }

    /**
     * Only trigger skills (stackLimit 2) of a positive grade are tracked. Rows are keyed by the
     * skill record (quality). The parallel
     * arrays grow by one for each new id, so skillBuffs and skillBuffOn always have the same
     * length.
     */
    public static void trackQuest(SkillData quest) {
        if (quest.stackLimit == 2 && quest.grade > 0) {
            int index = -1;
            if (skillBuffs != null) {
                for (int i = 0; i < skillBuffs.length; i++) {
                    if (((SkillData) skillBuffs[i][0]).quality == quest.quality) {
                        index = i;
                        break;
                    }
                }
            } else {
                skillBuffs = new Object[1][2];
                skillBuffOn = new boolean[1];
                index = 0;
            }
            if (index == -1) {
                Object[][] grownListeners = new Object[skillBuffs.length + 1][2];
                boolean[] grownDone = new boolean[skillBuffs.length + 1];
                System.arraycopy(skillBuffs, 0, grownListeners, 0, skillBuffs.length);
                System.arraycopy(skillBuffOn, 0, grownDone, 0, skillBuffs.length);
                index = skillBuffs.length;
                skillBuffs = grownListeners;
                skillBuffOn = grownDone;
            }
            // A new row gets a fresh SkillEffect and is marked not done. An existing row keeps its
            // effect and done flag, and only its quest is replaced.
            if (skillBuffs[index][1] == null) {
                SkillEffect effect = new SkillEffect(null, player);
                effect.applyBonus(quest);
                skillBuffs[index][0] = quest;
                skillBuffs[index][1] = effect;
                skillBuffOn[index] = false;
                return;
            }
            skillBuffs[index][0] = quest;
            ((SkillEffect) skillBuffs[index][1]).applyBonus(quest);
        }
    }

    private void processQueued() {
        // Hotspots in front of the player win over a touched sprite in touchedSprite.
        int[] front = getFrontTile(player);
        if (checkHotspots(front[0], front[1])) {
            player.updateFacing(false);
            return;
        }
        boolean handled;
        // touchedSprite is cleared on every path, so a touch is handled at most once. Kind 2
        // runs the actor's "main" function. A non-looping kind 1 loads its touchScript from
        // touchScriptName on first touch and runs "touch".
        if (touchedSprite != null) {
            if (touchedSprite.kind == 2) {
                Actor actor;
                if ((actor = (Actor) touchedSprite).scriptName != null && !actor.scriptName.equals("")
                        && (dialogScreen = Draw.loadScript(actor.scriptName, this)) != null) {
                    chapter = 0;
                    touchedBoxId = actor.delay;
                    System.out.println("----------------     " + touchedBoxId);
                    dialogScreen.callFunctionByName("main");
                    touchedSprite = null;
                    handled = true;
                } else {
                    touchedSprite = null;
                    handled = false;
                }
            } else {
                RouteActor routeActor;
                if (touchedSprite.kind == 1 && !(routeActor = (RouteActor) touchedSprite).loop) {
                    touchedNpcId = routeActor.delay;
                    String function = "touch";
                    if (routeActor.touchScript == null && routeActor.touchScriptName != null && !routeActor.touchScriptName.equals("")) {
                        routeActor.touchScript = Draw.loadScript(routeActor.touchScriptName, routeActor);
                    }
                    boolean touched;
                    if (routeActor.touchScript != null) {
                        routeActor.touchScript.callFunctionByName(function);
                        touched = true;
                    } else {
                        touched = false;
                    }
                    if (touched) {
                        chapter = 0;
                        activeDialog = (RouteActor) touchedSprite;
                        touchedSprite = null;
                        handled = true;
                    } else {
                        touchedSprite = null;
                        handled = false;
                    }
                } else {
                    touchedSprite = null;
                    handled = false;
                }
            }
        } else {
            handled = false;
        }
        if (handled) {
            player.updateFacing(false);
        }
    }

    /**
     * Facing 0 and 1 move by reachY (0 subtracts), and 2 and 3 move by reachX (2 subtracts). Any
     * other facing returns {0, 0}.
     */
    private static int[] getFrontTile(GameState gameState) {
        int[] array = new int[2];
        switch (gameState.direction) {
            case 0:
                array[0] = gameState.x;
                array[1] = gameState.y - gameState.reachY;
                break;
            case 1:
                array[0] = gameState.x;
                array[1] = gameState.y + gameState.reachY;
                break;
            case 2:
                array[0] = gameState.x - gameState.reachX;
                array[1] = gameState.y;
                break;
            case 3:
                array[0] = gameState.x + gameState.reachX;
                array[1] = gameState.y;
                break;
            default:
                break;
        }
        return array;
    }

    public final void moveActor(RouteActor routeActor, int dx, int dy) {
        short kind = routeActor.kind;
        short posX = routeActor.x;
        short posY = routeActor.y;
        short width = routeActor.width;
        short height = routeActor.height;
        short halfWidth = (short) (width / 2);
        short top = (short) (posY - height);
        int movedX = 0;
        routeActor.canMove = true;
        if (dx != 0) {
            while (movedX < Math.abs(dx)) {
                // Movement advances in chunks of at most 4 pixels, each one checked before it is
                // applied. For dx = 10 the chunks are 4, 4 and 2.
                int step = Math.min(Math.abs(dx) - movedX, 4);
                boolean negative = dx <= 0;
                int reach = step + halfWidth;
                int frontX = posX + (negative ? -reach : reach);
                boolean free = false;
                while (!free && step > 0) {
                    // The result of collides is used as "the spot is free", so a true return ends
                    // the shrink loop. The step drops by one pixel until a free offset is found;
                    // if even one pixel is refused, the actor stops and blockDir is -1.
                    if (!(free = checkCollision(posX - halfWidth + (negative ? -step : step), top, width, height, kind))) {
                        step--;
                    }
                }
                if (!free) {
                    routeActor.canMove = false;
                    routeActor.blockDir = -1;
                    break;
                }
                // For this unit type and aiLevel, a true isOutOfBounds result blocks the move. The
                // tile probes used for every other actor are skipped.
                if (kind == 5 && ((GameState) routeActor).aiType == 3 && ((GameState) routeActor).aiLevel == 1) {
                    if (isOutOfBounds(frontX, top)) {
                        routeActor.canMove = false;
                    } else if (isOutOfBounds(frontX, posY)) {
                        routeActor.canMove = false;
                    }
                    if (!routeActor.canMove) {
                        routeActor.blockDir = -1;
                        break;
                    }
                } else {
                    boolean upperOpen = true;
                    boolean lowerOpen = true;
                    if (!isTileWalkable(frontX, top - routeActor.reachY)) {
                        routeActor.canMove = false;
                        upperOpen = false;
                    }
                    if (!isTileWalkable(frontX, posY + routeActor.reachY)) {
                        routeActor.canMove = false;
                        lowerOpen = false;
                    }
                    // This centre probe alone decides canMove and overrides the two corner probes
                    // above. The corner results only choose blockDir (0 when the upper probe was
                    // open, 1 when the lower was), so the caller can learn which side to slide
                    // toward.
                    if (isTileWalkable(frontX, posY - height / 2)) {
                        routeActor.canMove = true;
                    } else {
                        routeActor.canMove = false;
                    }
                    if (!routeActor.canMove) {
                        if (upperOpen) {
                            routeActor.blockDir = 0;
                            break;
                        }
                        if (lowerOpen) {
                            routeActor.blockDir = 1;
                            break;
                        }
                        routeActor.blockDir = -1;
                        break;
                    }
                }
                if (routeActor.canMove) {
                    posX += (short) (negative ? -step : step);
                    movedX += Math.abs(step);
                }
            }
        }
        // The y pass starts from the x already reached, so a blocked x move still lets the actor
        // move vertically from where it stopped.
        if (dy != 0) {
            int movedY = 0;
            while (movedY < Math.abs(dy)) {
                int step = Math.min(Math.abs(dy) - movedY, 4);
                boolean negative = dy <= 0;
                boolean free = false;
                while (!free && step > 0) {
                    if (!(free = checkCollision(posX - halfWidth, posY - height + (negative ? -step : step), width, height, kind))) {
                        step--;
                    }
                }
                if (!free) {
                    routeActor.canMove = false;
                    routeActor.blockDir = -1;
                    break;
                }
                if (kind == 5 && ((GameState) routeActor).aiType == 3 && ((GameState) routeActor).aiLevel == 1) {
                    if (isOutOfBounds(posX - halfWidth, posY + (negative ? -step - height : step))) {
                        routeActor.canMove = false;
                    } else if (isOutOfBounds(posX + halfWidth - 1, posY + (negative ? -step - height : step))) {
                        routeActor.canMove = false;
                    }
                    if (!routeActor.canMove) {
                        routeActor.blockDir = -1;
                        break;
                    }
                } else {
                    boolean leftOpen = true;
                    boolean rightOpen = true;
                    if (!isTileWalkable(posX - halfWidth - routeActor.reachX, posY + (negative ? -step - height : step))) {
                        routeActor.canMove = false;
                        leftOpen = false;
                    }
                    if (!isTileWalkable(posX + halfWidth + routeActor.reachX, posY + (negative ? -step - height : step))) {
                        routeActor.canMove = false;
                        rightOpen = false;
                    }
                    // As on the x axis, the centre probe sets canMove, and the side probes only
                    // pick blockDir: 2 when the left probe was open, 3 when the right was.
                    if (isTileWalkable(posX, posY + (negative ? -step - height : step))) {
                        routeActor.canMove = true;
                    } else {
                        routeActor.canMove = false;
                    }
                    if (!routeActor.canMove) {
                        if (leftOpen) {
                            routeActor.blockDir = 2;
                            break;
                        }
                        if (rightOpen) {
                            routeActor.blockDir = 3;
                            break;
                        }
                        routeActor.blockDir = -1;
                        break;
                    }
                }
                if (routeActor.canMove) {
                    posY += (short) (negative ? -step : step);
                    movedY += Math.abs(step);
                }
            }
        }
        // Position is written once, after both passes. A break in either loop still keeps every
        // chunk already accepted.
        routeActor.setPosition(posX, posY);
        // Moving a kind 3 actor can set off a hotspot, either at its own new spot or at the tile
        // in front of the player. When that happens the player is set moving again.
        if (routeActor.kind == 3 && routeActor.state != 2 && routeActor.state != 3) {
            int[] front = getFrontTile(player);
            if (checkHotspots(posX, posY) || checkHotspots(front[0], front[1])) {
                player.updateFacing(true);
            }
        }
    }

    private boolean checkHotspots(int x, int y) {
        // With hotspotPending set, the function named by hotspotFunction is called once on the
        // loaded script, which takes priority over map hotspots.
        if (hotspotPending && hotspotScript != null && player.state != 3 && player.state != 90 && player.state != 100) {
            hotspotPending = false;
            chapter = 0;
            hotspotScript.callFunctionByName(hotspotFunction);
            return true;
        }
        // Hotspots only fire while chapter is non-zero. Chapter is set to 0 before each script
        // call, which blocks re-entry until a script sets it again.
        if (chapter != 0 && player.state != 3 && player.state != 90 && player.state != 100) {
            int size = hotspots.size();
            for (int i = 0; i < size; i += 4) {
                // Hotspot coordinates are in tiles, and each is tested as a 16x16 box. Tile 3
                // starts at pixel 48.
                int spotX = ((Integer) hotspots.elementAt(i + 1)).intValue() << 4;
                int spotY = ((Integer) hotspots.elementAt(i + 2)).intValue() << 4;
                // The player box is centred on posX and ends at posY, so posY is the bottom edge.
                if (GameUtil.intersects(x - player.width / 2, y - player.height, player.width, player.height, spotX, spotY, 16, 16)) {
                    String scriptName = (String) hotspots.elementAt(i);
                    // A script already loaded under the same name is reused. The previous one is
                    // only closed when its name differs from lastHotspot.
                    if (!hotspotScriptName.equals(scriptName) || hotspotScript == null) {
                        if (hotspotScript != null && !scriptName.equals(lastHotspot)) {
                            GameUtil.clearScript(hotspotScript);
                            hotspotScript = null;
                        }
                        hotspotScript = Draw.loadScript(scriptName, this);
                        hotspotScriptName = scriptName;
                    }
                    if (hotspotScript != null) {
                        chapter = 0;
                        hotspotScript.callFunctionByName((String) hotspots.elementAt(i + 3));
                    }
                    // The first intersecting hotspot returns true even if its script failed to
                    // load.
                    return true;
                }
            }
        }
        return false;
    }

    public final void handleInput() {
        // Input is handled only in state 1 with chapter 1 and input enabled, and only while the
        // player is neither frozen nor in action 90.
        if (state == 1) {
            switch (chapter) {
                case 1:
                    if (inputEnabled) {
                        if (!player.locked && player.state != 90) {
                            if (worldMapOpen) {
                                updateWorldMap();
                                return;
                            }
                            if (player.hp > 0 && player.state != 3 && player.state != 7 && player.state != 4 && activeDialog == null) {
                                if (battle != null && battle.started) {
                                    Engine engine = battle;
                                    if (engine.awaitingConfirm) {
                                        if (engine.state == 0) {
                                            if (KeyInput.testAndClear(131136)) {
                                                engine.xs = new int[3];
                                                engine.offsets = new int[3];
                                                engine.widths = new int[3];
                                                for (int i = 0; i < engine.xs.length; i++) {
                                                    engine.xs[i] = GameConfig.screenWidth;
                                                    engine.offsets[i] = i * 5;
                                                    engine.widths[i] = 5;
                                                }
                                                // The reward multiplier is in tenths. It is 12 below
                                                // engine.minLevel and 10 in the normal band. Above
                                                // maxLevel it falls by 2 per point over minLevel,
                                                // floored at 0. With power 3 over minLevel it is 4.
                                                int factor;
                                                if (player.level < engine.minLevel) {
                                                    factor = 12;
                                                } else if (player.level > engine.maxLevel) {
                                                    factor = Math.max(0, 10 - 2 * (player.level - engine.minLevel));
                                                } else {
                                                    factor = 10;
                                                }
                                                // Integer math truncates at each step. With rewardBase
                                                // 30 and factor 10, rewardExp is 30 * scaleU, but
                                                // rewardGold is 300 / 500 = 0 before scaleV is applied.
                                                // rewardGold is then capped at 10000.
                                                engine.rewardExp = engine.rewardBase * factor / 10 * Item.scaleU;
                                                engine.rewardGold = engine.rewardBase * factor / 500 * Item.scaleV;
                                                engine.rewardGold = Math.min(10000, engine.rewardGold);
                                                String[] split = GameUtil.split(engine.chestLists[engine.difficulty], ',');
                                                // The roll is scaled onto the comma list. With three
                                                // ids, a roll of 50 gives index 50 * 3 / 100 = 1.
                                                int chestId = Integer.parseInt(split[GameUtil.random(100) * split.length / 100]);
                                                // When getFullMessage(2) returns something, only a
                                                // dialog line is queued and no chest item is
                                                // created. Exp and gold are still granted below.
                                                if (Item.getFullMessage(2) == null) {
                                                    engine.rewardItem = new Item();
                                                    engine.rewardItem.initChest(chestId);
                                                    Item.addToStorage(engine.rewardItem);
                                                } else {
                                                    GameConfig.addDialogLine("\u9053\u5177\u80cc\u5305\u5df2\u6ee1", 2000, 200);
                                                }
                                                player.addExp(engine.rewardExp);
                                                Item.addGold(engine.rewardGold);
                                                // The first confirm pays out and moves to state 1.
                                                // The next confirm, in the branch below, closes the
                                                // battle.
                                                engine.state = 1;
                                                engine.awaitingConfirm = false;
                                                break;
                                            }
                                        } else if (engine.state == 1 && KeyInput.testAndClear(131136)) {
                                            engine.started = false;
                                            byte difficulty = engine.difficulty;
                                            int size = missions.size();
                                            for (int i = 0; i < size; i++) {
                                                Stats mission;
                                                // evaluateType -1 marks a mission already done, so
                                                // the same battle can never complete it twice. A
                                                // mission completes only when the target matches and
                                                // the difficulty reaches its evaluateType.
                                                if ((mission = (Stats) missions.elementAt(i)).evaluateType != -1 && engine.id == mission.evaluateValue
                                                        && difficulty >= mission.evaluateType) {
                                                    mission.done = true;
                                                    mission.evaluateType = -1;
                                                    openFinishDialog(mission);
                                                }
                                            }
                                            engine.source = null;
                                            engine.rewards = null;
                                            if (activeScript != null) {
                                                activeScript.running = true;
                                            }
                                        }
                                    }
                                    // While a battle is started, every other input this frame is
                                    // skipped, whether or not a confirm was consumed.
                                    return;
                                }
                                // Masks are scanned from the end, and only the first one
                                // overlapping KeyInput.bits is acted on. With removeOnPress only that
                                // mask is dropped, and the prompt closes once the list is empty.
                                // Without it, one match closes the whole prompt and restores
                                // inputEnabled from inputAfterPrompt.
                                if (promptKeys != null) {
                                    int i = promptKeys.size() - 1;
                                    while (i >= 0) {
                                        int keyMask = (Integer) promptKeys.elementAt(i);
                                        if ((KeyInput.bits & keyMask) == 0) {
                                            i--;
                                            continue;
                                        }
                                        if (removeOnPress) {
                                            promptKeys.removeElementAt(i);
                                        } else {
                                            if (overlayScreen != null) {
                                                overlayScreen.running = true;
                                                overlayScreen = null;
                                            }
                                            promptKeys = null;
                                            keyPromptSprite = null;
                                            inputEnabled = inputAfterPrompt;
                                        }
                                        break;
                                    }
                                    // removeOnPress is tested first, so the null promptKeys
                                    // left by the branch above is never dereferenced.
                                    if (removeOnPress && promptKeys.size() == 0) {
                                        if (overlayScreen != null) {
                                            overlayScreen.running = true;
                                            overlayScreen = null;
                                        }
                                        promptKeys = null;
                                    }
                                }
                                // Consuming mask 2048 suppresses every slot and menu action for
                                // this frame. Otherwise only the first set mask in this order is
                                // handled, and it is cleared.
                                if (!KeyInput.testAndClear(2048)) {
                                    if (KeyInput.testAndClear(4096)) {
                                        useSlot(4);
                                    } else if (KeyInput.testAndClear(256)) {
                                        useSlot(1);
                                    } else if (KeyInput.testAndClear(1024)) {
                                        useSlot(2);
                                    } else if (KeyInput.testAndClear(16)) {
                                        useSlot(0);
                                    } else if (KeyInput.testAndClear(2)) {
                                        useSlot(3);
                                    } else if (KeyInput.testAndClear(4)) {
                                        if (canAttack && !player.blocked) {
                                            useSlot(selectedSlot);
                                            // selectedSlot cycles through slots 0 to 4. After
                                            // slot 4 it wraps back to 0.
                                            selectedSlot = ++selectedSlot % 5;
                                        }
                                    } else if (KeyInput.testAndClear(262144)) {
                                        GameConfig.openNote();
                                        player.updateFacing(false);
                                    } else if (KeyInput.testAndClear(524288)) {
                                        player.updateFacing(false);
                                        BoxDrawer.show("init");
                                    }
                                }
                                if (KeyInput.isSet(131136)) {
                                    checkItemPickup(true);
                                    if (!canAttack || player.blocked) {
                                        return;
                                    }
                                    if (player.locked) {
                                        break;
                                    }
                                    if (player.state == 2) {
                                        player.animFrame = (byte) player.sprite.getFrame();
                                    } else {
                                        player.animFrame = 0;
                                    }
                                    if (!player.locked) {
                                        player.state = 2;
                                    }
                                } else if (KeyInput.isSet(32800)) {
                                    player.direction = 2;
                                    player.state = 1;
                                    processQueued();
                                    checkItemPickup(false);
                                } else if (KeyInput.isSet(65664)) {
                                    player.direction = 3;
                                    player.state = 1;
                                    processQueued();
                                    checkItemPickup(false);
                                } else if (KeyInput.isSet(8200)) {
                                    player.direction = 0;
                                    player.state = 1;
                                    processQueued();
                                    checkItemPickup(false);
                                } else if (KeyInput.isSet(16896)) {
                                    player.direction = 1;
                                    player.state = 1;
                                    processQueued();
                                    checkItemPickup(false);
                                } else {
                                    // With no direction held, all flag bits are cleared and the
                                    // player stops.
                                    KeyInput.bits = 0;
                                    player.updateFacing(false);
                                }
                                if (minimap != null) {
                                    short tileX = (short) (player.x / 16);
                                    short tileY = (short) (player.y / 16);
                                    // Minimap cells are only rewritten when the player crosses
                                    // into a new 16-pixel tile.
                                    if (tileX == actorTileX && tileY == actorTileY) {
                                        break;
                                    }
                                    // The tile the marker covered is restored before the new tile
                                    // is marked. Bounds are checked because the old or new tile
                                    // may lie outside the minimap array.
                                    if (actorTileX < minimap.length && actorTileY < minimap[actorTileX].length) {
                                        minimap[actorTileX][actorTileY] = savedTile;
                                    }
                                    actorTileX = tileX;
                                    actorTileY = tileY;
                                    // Mark the player's current tile on the minimap
                                    if (tileX < minimap.length && tileY < minimap[tileX].length) {
                                        savedTile = minimap[tileX][tileY];
                                        minimap[tileX][tileY] = 3;
                                    }
                                }
                                break;
                            }
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final boolean spawnEntity(int type, int frame, int x, int y, String data, int flags) {
        String[] split = GameUtil.split(data, ',');
        switch (type) {
            case 2:
                {
                    // With loadMapEnemies off, the request is still reported as handled.
                    if (!loadMapEnemies) {
                        return true;
                    }
                    int tileX = x / 16;
                    int tileY = y / 16;
                    GameState npc = new GameState(this);
                    npc.setKind(Integer.parseInt(split[GameUtil.random(split.length)]));
                    // The spawn snaps to the tile: x to its centre, y to its bottom edge, since +
                    // binds before <<. x = 37, y = 37 gives 40, 48.
                    npc.savedX = (short) ((tileX << 4) + 8);
                    npc.savedY = (short) (tileY + 1 << 4);
                    npc.setPosition(npc.savedX, npc.savedY);
                    npc.setSpeed(4, 4);
                    npc.direction = 1;
                    npc.state = 6;
                    npc.setEffectSprite(Draw.loadSprite("/cxdh.sprite", "/cxdh.png"));
                    npc.solid = true;
                    registerEnemy(npc);
                    break;
                }
            case 3:
            case 8:
                {
                    System.out.println("TYPE_COLLECTION =8");
                    Actor actor = new Actor(this, 0);
                    if (type == 8) {
                        actor.type = Actor.KIND_NPC;
                        if (npcDb == null) {
                            // npc.db is loaded once and kept for later spawns.
                            npcDb = GameUtil.loadDatabase("/gamedb/npc.db");
                        }
                        String[] row = GameUtil.getRecord(npcDb, data);
                        actor.sprite = Draw.loadSprite(row[1], row[2]);
                        String[] dialogs = GameUtil.split(row[4], ',');
                        actor.dialogIds = new byte[dialogs.length];
                        for (int i = 0; i < dialogs.length; i++) {
                            actor.dialogIds[i] = (byte) Integer.parseInt(dialogs[i]);
                        }
                        String[] itemList = GameUtil.split(row[5], ',');
                        actor.itemIds = new short[itemList.length];
                        for (int i = 0; i < itemList.length; i++) {
                            actor.itemIds[i] = (short) Integer.parseInt(itemList[i]);
                        }
                        // Columns 6 and 8 are parsed and discarded, so they must still be integers
                        // or parsing throws.
                        Integer.parseInt(row[6]);
                        actor.price = (short) Integer.parseInt(row[7]);
                        Integer.parseInt(row[8]);
                    } else if (type == 3) {
                        actor.type = Actor.KIND_PICKUP;
                        actor.sprite = Draw.loadSprite(Actor.pickupSpritePaths[frame], Actor.pickupImagePaths[frame]);
                        actor.dialogIds = new byte[split.length];
                        for (int i = 0; i < split.length; i++) {
                            actor.dialogIds[i] = (byte) Integer.parseInt(split[i]);
                        }
                        actor.price = 1000;
                    }
                    actor.setPosition(x, y);
                    // Size comes from frame info: index 2 is width and index 3 is height.
                    short[] frameInfo = actor.sprite.getSize();
                    actor.width = frameInfo[2];
                    actor.height = frameInfo[3];
                    actor.setState(0);
                    // price serves as a spawn chance out of 1000. A pickup's 1000 passes whenever
                    // the roll is at most 1000.
                    if (actor.price >= GameUtil.random(1000)) {
                        addMapObject(actor);
                    }
                    break;
                }
            case 4:
                // placeArrow takes y first, as addArrow, addArrowXY and loadArrows pass it.
                placeArrow(y, x);
                break;
            case 6:
                // data must hold "sprite,image". Empty data only logs a message.
                if (!data.equals("")) {
                    String[] parts = GameUtil.split(data, ',');
                    Sprite sprite = new Sprite(this);
                    sprite.setPosition(x, y);
                    sprite.sprite = Draw.loadSprite(parts[0], parts[1]);
                    sprite.sprite.setAction(frame);
                    // The top byte of flags selects a fixed sprite on layer 0. The shift is
                    // signed.
                    if (flags >> 24 == 1) {
                        sprite.customLayer = true;
                        sprite.layer = 0;
                    }
                    sprite.kind = 6;
                    rememberId(sprite.sprite.imageId);
                    dropSprites.addElement(sprite);
                    needsRedraw = true;
                    break;
                }
                System.out.println("\u5730\u56fe\u6dfb\u52a0OBJ\u7684ID\u9519\u8bef");
                break;
            default:
                break;
        }
        return true;
    }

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
                script.popBoolean();

            } else if (command.equals("3_setShort")) {
                assignSlot((short) script.popInt(), 2, (short) script.popInt());

            } else if (command.equals("3_toWorldMap")) {
                this.worldMapScript = Draw.loadScript(script.popString(), this);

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

                this.labelScale = 1;
                this.worldMapStep = 0;
                // worldSelect indexes both worldMapXs and worldMapYs, so it must stay within 0..17.
                // Element 0 comes from worldMapXs and element 1 from worldMapYs.
                BoxDrawer.worldMapPos[0] = this.worldMapXs[this.worldSelect];
                BoxDrawer.worldMapPos[1] = this.worldMapYs[this.worldSelect];
                this.worldMapText = null;
                // Set here and cleared by "3_closeWorldMap", this marks the world map as open.
                this.worldMapOpen = true;

                if (BoxDrawer.worldMapView != null) {
                    BoxDrawer.worldMapView.redraw = true;
                }

            } else if (command.equals("3_getWorldSelect")) {
                script.setReturnInt(this.worldSelect);

            } else if (command.equals("3_getHardSelect")) {
                script.setReturnInt(this.hardSelect);

            } else if (command.equals("3_setWorldSelect")) {
                this.worldSelect = (short) script.popInt();

            } else if (command.equals("3_setCurWorldMapDes")) {
                this.worldMapText = script.popString();

            } else if (command.equals("3_closeWorldMap")) {
                this.backdropImage = null;
                this.worldMapScript = null;
                this.worldMapStep = 0;
                this.worldMapText = null;
                this.worldMapOpen = false;

            } else if (command.equals("3_setWorldMapType")) {
                byte mapType = (byte) script.popInt();
                int mapIndex = script.popInt();
                // worldPlaces must already be allocated, with a row for mapIndex that has at least
                // two entries.
                worldPlaces[mapIndex][1] = mapType;

            } else if (command.equals("3_initCopyDate")) {
                int difficulty = script.popInt();
                // Each call replaces the previous Engine along with any score it had gathered.
                this.battle = new Engine(this, difficulty);

            } else if (command.equals("3_toCopyView")) {
                if (this.battle != null) {
                    player.updateFacing(true);
                    playerSkill = null;
                    player.skillEffect = null;
                    inputEnabled = true;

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
                    EventSystem.post(4, copy.totalScore);
                    this.battle.visible = true;
                }
                // The script is stopped and kept in activeScript, even when there is no battle to
                // score.
                activeScript = script;
                script.running = false;

            } else if (command.equals("3_toBuy")) {
                int type = script.popInt();
                int count = script.popInt();
                int firstId = script.popInt();
                GameConfig.updateNote(firstId, count, type);

            } else if (command.equals("3_toStore")) {
                GameConfig.closeNote();

            } else if (command.equals("3_toStrengThen")) {
                int page = script.popInt();
                GameConfig.openNotePage(page);

            } else if (command.equals("3_addProp")) {
                int type = script.popInt();
                int itemId = script.popInt();
                Item item = new Item();

                // Type 0 sets a prop id and type 1 an equip id. Any other type adds an item with
                // neither set.
                if (type == 0) {
                    item.loadGoods(itemId);

                } else if (type == 1) {
                    item.initChest(itemId);
                }
                Item.addToBag(item);

            } else if (command.equals("3_addStren")) {
                int index = script.popInt();
                Item.applyAttributes(player, Item.equipped[index], false);
                Item.equipped[index].enhance();
                Item.applyAttributes(player, Item.equipped[index], true);

            } else if (command.equals("3_getFighting")) {
                script.setReturnInt(player.getPower());

            } else if (command.equals("3_getExMissionId")) {
                script.setReturnInt(findMission(1).id);

            } else if (command.equals("3_addArchivesPoint")) {
                int delta = script.popInt();
                BoxDrawer.archivesPoint += delta;

            } else if (command.equals("3_getArchivesPoint")) {
                script.setReturnInt(BoxDrawer.archivesPoint);

            } else if (command.equals("3_getArchivesName")) {
                script.setReturnString(BoxDrawer.archivesName);

            } else if (command.equals("3_getArchivesContent")) {
                script.setReturnString(BoxDrawer.archivesContent);

            } else if (command.equals("3_delArchivesPoint")) {
                int amount = script.popInt();
                BoxDrawer.archivesPoint -= amount;

            } else if (command.equals("3_addChest")) {
                int itemId = script.popInt();
                Item item = new Item();
                item.initChest(itemId);
                Item.addToBag(item);

            } else if (command.equals("3_clearProp")) {
                // Every equip slot is emptied first, and the equip state is refreshed once at the
                // end.
                for (int i = 0; i < Item.equipped.length; i++) {
                    Item.equip(player, i, null, 0);
                }
                player.recalculate();

            } else {
                if (command.equals("3_getRoleType")) {
                    script.setReturnInt(GameWorld.deathFrames);

                } else if (command.equals("3_getPropEquipType")) {
                    script.setReturnInt(Item.findEquipId(1));

                } else if (command.equals("3_setDrawMap")) {
                    BoxDrawer.drawMap = script.popBoolean();

                } else if (command.equals("3_openArchives")) {
                    BoxDrawer.archivesOpen = script.popBoolean();

                } else if (command.equals("3_setArchives")) {
                    int index = script.popInt();
                    BoxDrawer.setArchives(index);

                } else if (command.equals("3_getArchives")) {
                    int index = script.popInt();
                    script.setReturnBool(BoxDrawer.hasArchives(index));

                } else if (command.equals("3_addSkillNum")) {
                    int amount = script.popInt();
                    GameState.skillPoints += amount;

                } else {
                    if (command.equals("3_setDemo")) {
                        boolean demo = script.popBoolean();
                        demoMode = demo;

                    } else if (command.equals("3_drawEffect")) {
                        effectLoops = script.popInt();
                        effectFrame = 0;
                        effectY = script.popInt();
                        effectX = script.popInt();
                        int imageIndex = script.popInt();
                        String spriteData = script.popString();
                        String imageData = script.popString();
                        effectPlaying = true;
                        effectAnimation = Draw.loadSprite(imageData, spriteData);
                        effectAnimation.setAction(imageIndex);
                        // The script stops while the effect plays and is kept in activeScript.
                        activeScript = script;
                        script.running = false;
                    }
                }
            }

        } else {
            if (command.equals("changePlayerAction")) {
                player.frameOffset
                        = (byte) (script.popInt() << 3);

                return;
            }
            if (command.equals("addArrow")) {

                script.popInt();
                // "+" binds tighter than "<<", so this is (row + 1) * 16, the tile's bottom edge
                // (placeArrow takes y first). The column becomes column * 16 + 8, the middle of a
                // 16-pixel tile. For example, row 3 and column 2 give 64 and 40. The first argument
                // is read only to consume it.
                this.placeArrow((script.popInt() + 1 << 4), (script.popInt() << 4) + 8);

                return;
            }
            if (command.equals("addGoods")) {

                int itemId = script.popInt();
                int y = script.popInt();
                int x = script.popInt();
                // The item is created only when the last argument is 1. Its spawn point is stored
                // as well as its position.
                if (script.popInt() == 1) {

                    Item item = Item.create(itemId);
                    item.setPosition(x, y);
                    item.targetX = (short) x;
                    item.targetY = (short) y;
                    GameWorld.addItem(item);
                }

                return;
            }
            if (command.equals("addArrowXY")) {
                this.placeArrow(script.popInt(), script.popInt());

                return;
            }

            if (command.equals("setNowCamera")) {
                GameWorld.mapMaxY = (short) (GameWorld.tileMap.getScrollY() + GameConfig.screenHeight);
                GameWorld.mapMaxX = (short) (GameWorld.tileMap.getScrollX() + GameConfig.screenWidth);
                GameWorld.mapMinY = (short) GameWorld.tileMap.getScrollY();
                GameWorld.mapMinX = (short) GameWorld.tileMap.getScrollX();

                return;
            }
            if (command.equals("setOldCamera")) {
                // Restores the full map size and a zero origin, as "backShowArea" also does.
                GameWorld.mapMaxY = GameWorld.tileMap.mapPixelHeight;
                GameWorld.mapMaxX = GameWorld.tileMap.mapPixelWidth;
                GameWorld.mapMinY = 0;
                GameWorld.mapMinX = 0;

                return;
            }
            if (command.equals("addNpcSprite")) {

                String imageName = script.popString();
                String spriteName = script.popString();
                RouteActor companion = (RouteActor) findSpriteById(
                        script.popInt(),
                        actors);
                if (companion != null) {
                    companion.companionMover = Draw.loadSprite(spriteName, imageName);
                }

                return;
            }
            if (command.equals("bossCartoon")) {

                int subType = script.popInt();
                int bossId = script.popInt();

                GameState boss = (GameState) findSpriteById(bossId, GameWorld.enemies);
                // The script stops and is kept in eventScript only when the boss is found.
                // Otherwise it carries on, and no boss state is set.
                if (boss != null) {
                    boss.subType = (byte) subType;
                    boss.state = 0;

                    GameWorld.eventScript = script;
                    script.running = false;

                    GameWorld.enemiesRun = true;

                    GameWorld.bossesRun = true;
                }

                return;
            }
            if (command.equals("getKillEnemy")) {
                script.setReturnInt(0);
                return;
            }
            if (command.equals("getPlayerLevel")) {

                script.setReturnInt(player.level);
                return;
            }
            if (command.equals("setPlayerLevel")) {
                player.setLevel(script.popInt());
                return;
            }
            if (command.equals("clearEnemy")) {

                int group = script.popInt();
                int count = GameWorld.enemies.size();
                // The loop runs backwards so that removeElementAt does not shift a not-yet-checked
                // enemy into the slot just visited.
                for (int j = count - 1; j >= 0; j--) {
                    GameState enemy = (GameState) GameWorld.enemies.elementAt(j);
                    if (enemy.group == group) {
                        GameWorld.enemies.removeElementAt(j);
                    }
                }

                // Group 2 also drops every enemy shot; other groups leave enemyShots untouched.
                if (group == 2) {
                    GameWorld.enemyShots.removeAllElements();
                }
                GameWorld.needsRedraw = true;

                return;
            }

            if (command.equals("setBossAiLevel")) {
                GameWorld.bossAiLevel = (byte) script.popInt();
                GameWorld.hpBarEnemy = null;

                return;
            }

            if (command.equals("setBossState")) {

                int subType = script.popInt();
                int bossState = script.popInt();
                int bossId = script.popInt();

                GameState enemy = (GameState) findSpriteById(bossId, enemies);
                if (enemy != null) {
                    enemy.state = (byte) bossState;
                    enemy.subType = (byte) subType;
                }

                return;
            }

            if (command.equals("setRunBoss")) {

                boolean runBoss = script.popBoolean();
                GameWorld.bossesRun = runBoss;

                return;
            }

            if (command.equals("playerChange")) {

                boolean mode = script.popBoolean();
                if (!mode) {
                    Draw.releaseImage(player.sprite.imageId);
                    player.sprite.imageId = 184;

                    // The current action is saved before switching to action 8 so the sword image
                    // can load, and it is then restored. The order of these three calls matters.
                    int prevAction
                            = player.sprite.getAction();

                    player.setAction(8);
                    Draw.loadSprite("/sword.sprite", "sword2_0");

                    player.setAction(prevAction);
                } else {
                    player.sprite.imageId = 0;
                }

                return;
            }

            if (command.equals("setHintSite")) {

                // Tile coordinates become the pixel centre of the tile. For example, tile 5 gives
                // 5 * 16 + 8 = 88. The hint lasts 20 update steps.
                this.hintY = (short) ((script.popInt() << 4) + 8);
                this.hintX = (short) ((script.popInt() << 4) + 8);
                this.cueFlag = true;
                this.hintTimer = 20;

                return;
            }

            if (command.equals("addMission")) {

                String hint = script.popString();
                String description = script.popString();
                String summary = script.popString();
                String name = script.popString();
                int id = script.popInt();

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

                int id = script.popInt();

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
                                npc.setMarkSprite(null);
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
                script.setReturnBool(isMissionDone(script.popInt()));

                return;
            }

            if (command.equals("setMissionFinish")) {

                boolean done = script.popBoolean();
                int id = script.popInt();

                Stats mission = findMission(id);
                // A deleted mission is only logged. The flag read above is then dropped.
                if (mission == null) {
                    System.out.println(new StringBuffer().append("任务已删除  ").append(id).toString());

                    return;
                }
                mission.done = done;

            } else if (command.equals("setMissionLabel")) {

                String counters = script.popString();
                String labels = script.popString();
                int id = script.popInt();

                Stats mission = findMission(id);
                if (mission == null) {
                    System.out.println(new StringBuffer().append("任务已删除  ").append(id).toString());

                    return;
                }

                mission.done = false;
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
                mission.itemCount = 0;
                mission.counterCount = 0;
                mission.counterIds = null;
                mission.counterNeed = null;
                mission.counterHave = null;
                mission.itemIds = null;
                mission.itemNeed = null;
                mission.itemHave = null;

                // '#' + count + count * (3-digit id, 3-digit amount) adds enemy counters,
                // '@' + 3-digit id + 3-digit amount adds an item counter
                for (int j = 0; j < counters.length(); j++) {
                    if (counters.charAt(j) == '#') {

                        int enemyCount = Integer.parseInt(counters.substring(
                                j + 1,
                                j + 2));

                        for (int k = 0; k < enemyCount; k++) {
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

                    int count = script.popInt();
                    int enemyId = script.popInt();

                    Stats mission = findMission(script.popInt());
                    if (mission != null) {
                        addMissionCounter(mission,
                                (byte) enemyId,
                                count);
                    }

                    return;
                }
                if (command.equals("addMissionProp")) {

                    int need = script.popInt();
                    int itemId = script.popInt();

                    Stats mission = findMission(script.popInt());
                    if (mission != null) {
                        addMissionItem(mission,
                                itemId,
                                need);
                    }

                    return;
                }
                if (command.equals("addMissionArmEnemy")) {

                    int type = script.popInt();

                    Stats mission = findMission(script.popInt());
                    if (mission != null) {
                        mission.armEnemyType
                                = (byte) type;
                    }

                    return;
                }

                if (command.equals("addMissionEvaluate")) {

                    int minDifficulty = script.popInt();
                    byte copyId = (byte) script.popInt();

                    Stats mission = findMission(script.popInt());
                    if (mission != null) {
                        mission.evaluateType
                                = (byte) minDifficulty;
                        mission.evaluateValue
                                = copyId;
                    }

                    return;
                }
                if (command.equals("getMissionName")) {

                    Stats mission = findMission(script.popInt());

                    // No result is set when the mission does not exist.
                    if (mission != null) {
                        script.setReturnString(mission.name);
                    }
                    return;
                }

                if (command.equals("setMissionScript")) {

                    String scriptName = script.popString();

                    Stats mission = findMission
                            (script.popInt());

                    if (mission != null) {
                        mission.script = scriptName;
                    }
                    return;
                }

                if (command.equals("setMissionNpc")) {

                    int npcId = script.popInt();

                    Stats mission = findMission(script.popInt());

                    if (mission != null) {
                        // The marker is taken off the NPC previously tied to the mission before
                        // npcId is replaced, so no stale marker stays on screen.
                        RouteActor npc
                                = (RouteActor) findSpriteById(mission.npcId,
                                GameWorld.actors);

                        if (npc != null) {
                            npc.setMarkSprite(null);
                        }

                        mission.npcId = (byte) npcId;
                    }

                    return;
                }

                if (command.equals("addMissionNpc")) {

                    int action = script.popInt();
                    int id = script.popInt();

                    // A negative value removes the NPC's marker and mission link instead of
                    // setting one.
                    if (action >= 0) {
                        setMissionNpc((short) id, (short) action);

                        return;
                    }
                    RouteActor npc
                            = (RouteActor) findSpriteById(id, GameWorld.actors);
                    if (npc != null) {
                        npc.setMarkSprite(null);
                    }

                    clearMissionNpc(id);

                } else {
                    if (command.equals("addPlayerAttribute")) {
                        GameWorld.player.attributePoints
                                += (short) script.popInt();

                        return;
                    }
                    if (command.equals("addFire")) {

                        // two characters per entry: "+" gives a random value, otherwise a number
                        String sequence = script.popString();
                        // These two arguments are unused, but they must still be read so the later
                        // reads stay aligned with the script's arguments.
                        script.popInt();
                        script.popInt();

                        int length = sequence.length();
                        GameWorld.fireData = new byte[length / 2];
                        // Each entry uses two characters, so the sequence must have even length. A
                        // "+" entry draws random(2, 4) * 10 + random(1, 5), for example 3 * 10 + 2
                        // = 32. Any other pair is parsed as a two-digit number, for example "15"
                        // gives 15.
                        for (int k = 0; k < length; k += 2) {
                            if (sequence.substring(k, k + 1).equals("+")) {
                                GameWorld.fireData[k / 2]
                                        = (byte) ((GameUtil.randomRange(2, 4) * 10) + GameUtil.randomRange(1, 5));
                            } else {
                                GameWorld.fireData[k / 2]
                                        = (byte) Integer.parseInt(sequence.substring(k, k + 2));
                            }
                        }

                        GameWorld.fireIndex = 0;
                        GameWorld.fireDelay = 10;

                        return;
                    }
                    if (command.equals("setIsSave")) {
                        BoxDrawer.isSave
                                = script.popBoolean();

                        return;
                    }

                    if (command.equals("getIsSave")) {
                        script.setReturnBool(BoxDrawer.isSave
                                );
                        return;
                    }
                    if (command.equals("setCamera")) {
                        // Tile units are scaled to pixels, 16 per tile. For example, 10 gives 160.
                        GameWorld.mapMaxY = (short) (script.popInt() << 4);
                        GameWorld.mapMaxX = (short) (script.popInt() << 4);
                        GameWorld.mapMinY = (short) (script.popInt() << 4);
                        GameWorld.mapMinX = (short) (script.popInt() << 4);

                        return;
                    }
                    if (command.equals("setShowAreaNoBlack")) {
                        GameWorld.areaMasked = false;
                        this.setViewRect(script);
                        return;
                    }
                    if (command.equals("setShowArea")) {
                        GameWorld.areaMasked = true;
                        this.setViewRect(script);
                        return;
                    }
                    if (command.equals("backShowArea")) {
                        GameWorld.areaMasked = false;
                        GameWorld.areaBottom = GameWorld.tileMap.mapPixelHeight;
                        GameWorld.areaRight = GameWorld.tileMap.mapPixelWidth;
                        GameWorld.areaTop = 0;
                        GameWorld.areaLeft = 0;
                        GameWorld.mapMaxY = GameWorld.tileMap.mapPixelHeight;
                        GameWorld.mapMaxX = GameWorld.tileMap.mapPixelWidth;
                        GameWorld.mapMinY = 0;
                        GameWorld.mapMinX = 0;

                        return;
                    }
                    if (command.equals("setCanAttack")) {
                        GameWorld.canAttack = script.popBoolean();

                        return;
                    }
                    if (command.equals("searchWay")) {
                        int defaultDir = script.popInt();
                        int y = script.popInt();
                        int x = script.popInt();
                        int actorId = script.popInt();

                        RouteActor move = null;
                        // Id 0 stands for the player. Any other value is looked up among the
                        // actors.
                        if (actorId == 0) {
                            move = GameWorld.player;
                        } else {
                            move = (RouteActor) findSpriteById(actorId, GameWorld.actors);
                        }

                        // A path is set up and the script stops only when the mover exists. An
                        // unknown id leaves the script running.
                        if (move != null) {
                            move.following = true;

                            move.setTarget(x, y);
                            move.state = RouteActor.STATE_WALK_TO;

                            move.defaultDir = (byte) defaultDir;
                            script.running = false;
                            GameWorld.activeScript = script;
                        }
                        return;
                    }
                    if (command.equals("setNpcLayout")) {

                        int layer = script.popInt();
                        int id = script.popInt();

                        // Id 0 selects the player rather than an NPC. The same rule applies to
                        // "resetNpcLayout".
                        if (id != 0) {
                            RouteActor npc
                                    = (RouteActor) findSpriteById(id, GameWorld.actors);

                            if (npc != null) {
                                npc.customLayer = true;
                                npc.layer = (short) layer;
                            }

                        } else {
                            GameWorld.player.customLayer = true;
                            GameWorld.player.layer = (short) layer;
                        }

                        return;
                    }

                    if (command.equals("resetNpcLayout")) {
                        int id = script.popInt();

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

                        int height = script.popInt();
                        int width = script.popInt();

                        // The third argument is the actor id. Width comes from the second read and
                        // height from the first.
                        RouteActor npc = (RouteActor) findSpriteById(script.popInt(), GameWorld.actors);
                        if (npc != null) {
                            npc.width = (short) width;
                            npc.height = (short) height;
                        }

                        return;
                    }
                    if (command.equals("setMultiple")) {
                        GameState.multiple = (byte) script.popInt();

                        return;
                    }

                    this.runScriptCommand(script, command);
                }
            }
        }
    }

	/**
	 * Reads a rectangle from four script values given in tiles and turns each into pixels with a
	 * shift by 4, so 1 tile is 16 px. If a side is shorter than the screen, its bounds are widened
	 * by half the spare on each side, so the stored span equals the screen size. For example, with
	 * screenHeight 320, areaBottom 480 and areaTop 320, the spare is 160, so mapMaxY becomes 560 and
	 * mapMinY becomes 240.
	 */
	private static void setViewRect(ScriptInterpreter script) {
		GameWorld.areaBottom = (short) (script.popInt() << 4);
		GameWorld.areaRight = (short) (script.popInt() << 4);
		GameWorld.areaTop = (short) (script.popInt() << 4);
		GameWorld.areaLeft = (short) (script.popInt() << 4);
		// spareX is the horizontal spare: screenWidth minus the span from areaLeft to areaRight. If
		// it is zero or negative, the span already fills the screen, so the given bounds are kept
		// unchanged.
		int spareX = GameConfig.screenWidth - (GameWorld.areaRight - GameWorld.areaLeft);
		int spareY;
		GameWorld.mapMaxY = (short) ((spareY = GameConfig.screenHeight - (GameWorld.areaBottom - GameWorld.areaTop)) <= 0 ? GameWorld.areaBottom : GameWorld.areaBottom + spareY / 2);
		GameWorld.mapMinY = (short) (spareY <= 0 ? GameWorld.areaTop : GameWorld.areaTop - spareY / 2);
		GameWorld.mapMaxX = (short) (spareX <= 0 ? GameWorld.areaRight : GameWorld.areaRight + spareX / 2);
		GameWorld.mapMinX = (short) (spareX <= 0 ? GameWorld.areaLeft : GameWorld.areaLeft - spareX / 2);
		// Called last, once all eight bounds hold their new values.
		scrollToActor();
	}

	/**
	 * Dispatches one named script command. Arguments are popped, so each branch reads them
	 * last-first, and the pop count and order must match what the script pushed or every later
	 * value shifts. A name that matches no branch does nothing. Branches that set script.running
	 * to false stop the calling script and keep it in eventScript, overlayScreen or activeScript.
	 */
	private void runScriptCommand(ScriptInterpreter script, String command) {
		int id;
		Actor actor;
		String s;
		if (command.equals("addBldg")) {
			int layer = script.popInt();
			int speed = script.popInt();
			int y = script.popInt();
			int x = script.popInt();
			String label = script.popString();
			String imageName = script.popString();
			String spriteName = script.popString();
			id = script.popInt();
			addBuilding(Actor.KIND_BUILDING, id, spriteName, imageName, label, x, y, speed, layer);
		} else if (command.equals("setPlayerActionBack")) {
			player.sprite.actionBack = script.popBoolean();
		} else if (command.equals("setPlayerNextAction")) {
			player.nextAction = (byte) script.popInt();
		} else if (command.equals("isMinusMp")) {
			mpCostOn = script.popBoolean();
		} else if (command.equals("setBldgTarget")) {
			boolean hide = script.popBoolean();
			int step = script.popInt();
			int row = script.popInt();
			int col = script.popInt();
			id = script.popInt();
			if ((actor = (Actor) findSpriteById(id, mapObjects)) != null) {
				actor.kind = Actor.KIND_TARGET;
				actor.targetCol = (short) col;
				actor.targetRow = (short) row;
				actor.targetStep = (byte) step;
				actor.targetCount = (byte) step;
				if (!hide) {
					script.running = false;
					eventScript = script;
				} else {
					eventScript = null;
				}
			}
		} else if (command.equals("getBldgX")) {
			id = script.popInt();
			if ((actor = (Actor) findSpriteById(id, mapObjects)) != null) {
				script.setReturnInt(actor.x);
			}
		} else if (command.equals("getBldgY")) {
			id = script.popInt();
			if ((actor = (Actor) findSpriteById(id, mapObjects)) != null) {
				script.setReturnInt(actor.y);
			}
		} else if (command.equals("setHaveStar")) {
			rainEnabled = script.popBoolean();
		} else if (command.equals("removeEnemy")) {
			id = script.popInt();
			Sprite enemy;
			if ((enemy = findSpriteById(id, enemies)) != null) {
				if (((GameState) enemy).aiType == 3) {
					Draw.releaseImage(enemy.sprite.imageId);
				}
				enemies.removeElement(enemy);
				needsRedraw = true;
			}
		} else if (command.equals("addFireArea")) {
			int layer = script.popInt();
			int speed = script.popInt();
			int y = script.popInt();
			int x = script.popInt();
			int y1 = script.popInt();
			int x1 = script.popInt();
			String imageName = script.popString();
			s = script.popString();
			id = script.popInt();
			// The tile range includes both ends. x1..x and y1..y give (x - x1 + 1) * (y - y1 + 1)
			// spawns, and reversed bounds give none.
			int cols = x + 1 - x1;
			int rows = y + 1 - y1;
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					// Converts a tile to pixels: the column centre (16 * col + 8) and the bottom
					// edge of the row (16 * (row + 1)). For example, tile (3, 2) becomes (56, 48).
					int px = (x1 + j << 4) + 8;
					int py = y1 + i + 1 << 4;
					int spawnLayer = layer;
					// A layer of -1 passes each spawn's own pixel y in place of a layer.
					if (layer == -1) {
						spawnLayer = py;
					}
					addBuilding(Actor.KIND_BUILDING, id, s, imageName, "", px, py, speed, spawnLayer);
				}
			}
		} else if (command.equals("setRepetitionSite")) {
			int count = script.popInt();
			for (int i = 0; i < count; i++) {
				// Each site becomes three consecutive decimal strings in waveSites, in pop
				// order.
				waveSites.addElement(new StringBuffer().append("").append(script.popInt()).toString());
				waveSites.addElement(new StringBuffer().append("").append(script.popInt()).toString());
				waveSites.addElement(new StringBuffer().append("").append(script.popInt()).toString());
			}
		} else if (command.equals("setRepetitionId")) {
			int count = script.popInt();
			spawnTypes = new byte[count];
			// Filled from the end because values come off last-first, which leaves spawnTypes in
			// written order. A count of 0 gives an empty array.
			for (int i = count - 1; i >= 0; i--) {
				spawnTypes[i] = (byte) script.popInt();
			}
		} else if (command.equals("setRepetition")) {
			// Starts a repetition round by resetting the count and setting waveActive before the
			// waveIntro sprite loads.
			repetitionRound = 0;
			waveActive = true;
			waveScript = script.popString();
			waveHpBonus = (short) script.popInt();
			repetitionLimit = (byte) script.popInt();
			waveIntro = Draw.loadSprite("/djs.sprite", "djs");
		} else if (command.equals("getRepetitionWin")) {
			script.setReturnBool(wavesWon);
		}  else if (command.equals("longAttackRect")) {
			longRectLayer = (short) script.popInt();
			longRectY = (short) script.popInt();
			longRectX = (short) script.popInt();
			// longRectState is -1 when no long-attack rectangle is set. This command sets it to 0,
			// and closeLongRect sets it back to -1.
			longRectState = 0;
		}else if (command.equals("closeLongRect")) {
			longRectState = -1;
		}  else if (command.equals("mapToning")) {
			tileSetShift = (byte) script.popInt();
		} else if (command.equals("addBossBox")) {
			int y = script.popInt();
			int x = script.popInt();
			String imageName = script.popString();
			String spriteName = script.popString();
			id = script.popInt();
			actor = new Actor(this, id);
			actor.setPosition(x, y);
			actor.kind = Actor.KIND_BOSS;
			actor.sprite = Draw.loadSprite(spriteName, imageName);
			// Width and height come from entries 2 and 3 of the sprite's box.
			short[] box = actor.sprite.getSize();
			actor.width = box[2];
			actor.height = box[3];
			actor.action = 1;
			addMapObject(actor);
		} else if (command.equals("addBossMoney")) {
			script.popInt();
		} else if (command.equals("addBossPhysic")) {
			// Ids and flags are popped as interleaved pairs. Each call replaces the previous
			// arrays, and a count of 0 leaves them empty.
			int count = script.popInt();
			bossPhysicIds = new short[count];
			bossPhysicFlags = new byte[count];
			for (int i = 0; i < count; i++) {
				bossPhysicIds[i] = (short) script.popInt();
				bossPhysicFlags[i] = (byte) script.popInt();
			}
		} else if (command.equals("addBossWeapon")) {
			int count = script.popInt();
			bossWeaponFlags = new byte[count];
			bossWeaponIds = new short[count];
			for (int i = 0; i < count; i++) {
				bossWeaponIds[i] = (short) script.popInt();
				bossWeaponFlags[i] = (byte) script.popInt();
			}
		} else if (command.equals("addBossRecovery")) {
			int count = script.popInt();
			bossRecoveryFlags = new byte[count];
			bossRecoveryIds = new short[count];
			for (int i = 0; i < count; i++) {
				bossRecoveryIds[i] = (short) script.popInt();
				bossRecoveryFlags[i] = (byte) script.popInt();
			}
		} else if (command.equals("setBldgAction")) {
			int action = script.popInt();
			int state = script.popInt();
			id = script.popInt();
			if ((actor = (Actor) findSpriteById(id, mapObjects)) != null) {
				actor.setState(state);
				actor.action = (byte) action;
			}
		} else if (command.equals("setNpcNextAction")) {
			int action = script.popInt();
			id = script.popInt();
			RouteActor npc;
			if ((npc = (RouteActor) findSpriteById(id, actors)) != null) {
				npc.queuedDir = (byte) action;
			}
		} else if (command.equals("setMissionEnemy")) {
			int value = script.popInt();
			id = script.popInt();
			GameState enemy = null;
			int count = enemies.size();
			// Applies to every enemy with this group id, not only the first. No match does
			// nothing.
			for (int i = count - 1; i >= 0; i--) {
				if ((enemy = (GameState) enemies.elementAt(i)).group != id) {
					continue;
				}
				enemy.setMission(value);
			}
		} else if (command.equals("setRevivalEnemy")) {
			int revive = script.popInt();
			id = script.popInt();
			GameState enemy = null;
			int count = enemies.size();
			for (int i = count - 1; i >= 0; i--) {
				if ((enemy = (GameState) enemies.elementAt(i)).group != id) {
					continue;
				}
				enemy.reviveFlag = (byte) revive;
			}
		} else if (command.equals("removeBldg")) {
			id = script.popInt();
			int count = mapObjects.size();
			// Removes every building with this id. Walking from the end keeps later indices valid
			// if removeMapObject drops the element from mapObjects.
			for (int i = count - 1; i >= 0; i--) {
				if ((actor = (Actor) mapObjects.elementAt(i)).id != id) {
					continue;
				}
				removeMapObject(actor);
			}
		} else if (command.equals("addNpcEffect")) {
			int effect = script.popInt();
			id = script.popInt();
			RouteActor target = null;
			// Id 0 selects the player instead of an NPC.
			if (id == 0) {
				target = player;
			} else {
				target = (RouteActor) findSpriteById(id, actors);
			}
			if (target != null) {
				addEffectSprite(0, 12, target, effect);
			}
		} else if (command.equals("setNpcCue")) {
			boolean hide = script.popBoolean();
			int action = script.popInt();
			id = script.popInt();
			RouteActor npc;
			if ((npc = (RouteActor) findSpriteById(id, actors)) != null) {
				// hide clears the mark sprite and leaves the state unchanged. Otherwise the cue
				// sprite is attached and the action is set.
				if (hide) {
					npc.setMarkSprite(null);
				} else {
					npc.setMarkSprite(Draw.loadSprite("/tanhao.sprite", "/tanhao.png"));
					npc.setState(action);
				}
			}
		} else if (command.equals("toMapCue")) {
			showText(script.popString());
		} else if (command.equals("toPropMenu")) {
			GameConfig.openNote();
			BoxDrawer.propPageRequested = true;
		} else if (command.equals("toGameMenu")) {
			GameConfig.openNote();
		} else if (command.equals("removeMenu")) {
			GameConfig.removeScreen(GameConfig.noteScreen);
			GameConfig.noteScreen.release();
		} else if (command.equals("isTeach")) {
			GameConfig.inputLocked = script.popBoolean();
		} else if (command.equals("setWorldMapKey")) {
			int num = script.popInt();
			// keysEnabled is true only around the synthetic keyPressed call and false again
			// afterwards. num must be a valid index into KeyInput.keyCodes, or an
			// ArrayIndexOutOfBoundsException is thrown.
			KeyInput.bits = 1;
			GameConfig.keysEnabled = true;
			GameConfig.getInstance().keyPressed(KeyInput.keyCodes[num]);
			GameConfig.keysEnabled = false;
			GameConfig.mapScreen.updateWorldMap();
		} else if (command.equals("setMenuKey")) {
			int num = script.popInt();
			KeyInput.bits = 1;
			GameConfig.keysEnabled = true;
			GameConfig.getInstance().keyPressed(KeyInput.keyCodes[num]);
			GameConfig.keysEnabled = false;
			GameConfig.noteScreen.refresh();
		} else if (command.equals("setUserIsKepress")) {
			GameConfig.keysEnabled = script.popBoolean();
		} else if (command.equals("setTeachKey")) {
			if (promptKeys == null) {
				promptKeys = new Vector();
			}
			// The previous inputEnabled value is saved in inputAfterPrompt before inputEnabled is forced on.
			inputAfterPrompt = inputEnabled;
			inputEnabled = true;
			chapter = 1;
			viewSprite(player, null, false);
			removeOnPress = script.popBoolean();
			int count = script.popInt();
			for (int i = 0; i < count; i++) {
				// Every entry is popped to keep the stack aligned, but only entries equal to "5"
				// queue a key.
				if ((s = script.popString()).equals("5")) {
					promptKeys.addElement(new Integer(131136));
				}
			}
			// The script is parked in overlayScreen and stopped.
			overlayScreen = script;
			script.running = false;
		} else if (command.equals("setBlackScreen")) {
			blackScreenLevel = (byte) script.popInt();
			blackScreenTime = (short) script.popInt();
			// Scales the time by screenHeight / 320 with integer division. For example, 40 at a
			// height of 640 becomes 80.
			blackScreenTime = (short) (GameConfig.screenHeight * blackScreenTime / 320);
			// The assignment is inside the condition, so the delay is reset only when the popped
			// flag is true.
			if (blackScreenAlpha = script.popBoolean()) {
				blackScreenDelay = 0;
			}
			mapReady = false;
			blackScreenFade = script.popBoolean();
			// The script is parked in activeScript and stopped after the map HUD is paused.
			activeScript = script;
			GameConfig.pauseMapHud();
			script.running = false;
		} else if (command.equals("playFlash")) {
			flashing = true;
			flashEnd = ticks + script.popInt();
			// Parsed as hexadecimal, so "FF0000" gives 16711680. Text that is not hex throws
			// NumberFormatException.
			flashColor = Integer.parseInt(script.popString(), 16);
		} else if (command.equals("playSkill")) {

		} else {
			if (command.equals("enemyPlaySkill")) {
				script.popInt();
				id = script.popInt();
				GameState enemy;
				if ((enemy = (GameState) findSpriteById(id, enemies)) == null) {
					new StringBuffer().append("enemyVector id null:").append(id).toString();
				}
			} else if (command.equals("setEnemyAi")) {
				int aiLevel = script.popInt();
				GameState enemy = null;
				int count = enemies.size();
				for (int i = count - 1; i >= 0; i--) {
					(enemy = (GameState) enemies.elementAt(i)).aiLevel = (byte) aiLevel;
				}
			} else if (command.equals("npcPlaySkill")) {
				script.popInt();
				id = script.popInt();
				RouteActor npc;
				if ((npc = (RouteActor) findSpriteById(id, actors)) == null) {
					new StringBuffer().append("normalNpcVector id null:").append(id).toString();
				}
			} else if (command.equals("drawPlaerState")) {
				showPlayerState = script.popBoolean();
			} else if (command.equals("addBox")) {
				int y = script.popInt();
				int x = script.popInt();
				String name = script.popString();
				int kind = script.popInt();
				id = script.popInt();
				int boxState;
				// The EventSystem.getBoxState result decides what happens. 2 skips the box entirely. 0 adds
				// it in state 0, and 1 adds it in state 1. Any other value builds the actor but
				// never adds it.
				if ((boxState = EventSystem.getBoxState(id)) == 2) {
					return;
				}
				actor = new Actor(this, id);
				// Tile to pixel, as elsewhere: column centre, bottom edge of the row.
				actor.setPosition((x << 4) + 8, y + 1 << 4);
				actor.kind = (byte) kind;
				actor.sprite = Draw.loadSprite(Actor.spritePaths[kind],
						Actor.boxImagePaths[kind]);
				actor.label = name;
				// Boxes get a fixed 20 x 10 size, not one from the sprite.
				actor.width = 20;
				actor.height = 10;
				if (boxState != 0) {
					if (boxState == 1) {
						actor.setState(1);
						addMapObject(actor);
					}
				} else {
					actor.setState(0);
					addMapObject(actor);
				}
			} else if (command.equals("openBox")) {
				int state = script.popInt();
				id = script.popInt();
				// The stored box state changes even when no actor with this id is on the map.
				EventSystem.setBoxState(id, state);
				if ((actor = (Actor) findSpriteById(
						id, mapObjects)) != null) {
					// State 1 opens the box in place, and state 2 removes it. Other states only
					// touch EventSystem.
					if (state == 1) {
						actor.setState(1);
					} else if (state == 2) {
						removeMapObject(actor);
					}
				} else {
					new StringBuffer().append("openBox :").append(id).append("没有找到").toString();
				}
			} else if (command.equals("setMapView")) {
				int tileY = script.popInt();
				viewTileX = (short) script.popInt();
				viewTileY = (short) tileY;
				cameraMode = 1;
				waitForCamera(script, true);
			} else if (command.equals("setToView")) {
				int tileY = script.popInt();
				viewTileX = (short) script.popInt();
				viewTileY = (short) tileY;
				// Centres the view on the tile, then clamps it to the map. The left/top edge is at
				// least 0, and the right/bottom edge is at most the map's pixel size minus the
				// screen. Because the min comes after the max, a map smaller than the screen gives
				// a negative offset. For example, tile column 2 on a 240 px screen gives 40 - 120
				// = -80, which is raised to 0.
				int x = (viewTileX << 4) + 8;
				int y = (viewTileY << 4) + 8;
				int viewX = x - GameConfig.screenWidth / 2;
				int viewY = y - GameConfig.screenHeight / 2;
				viewX = Math.max(viewX, 0);
				viewY = Math.max(viewY, 0);
				viewX = Math.min(viewX, (tileMap.getTileCols() << 4) - GameConfig.screenWidth);
				viewY = Math.min(viewY, (tileMap.getTileRows() << 4) - GameConfig.screenHeight);
				tileMap.setScroll(viewX, viewY);
				cameraMode = 1;
				waitForCamera(script, false);
			} else if (command.equals("addNpc")) {
				int facing = script.popInt();
				int tileY = script.popInt();
				int tileX = script.popInt();
				String scriptName = script.popString();
				String imageName = script.popString();
				String spriteName = script.popString();
				id = script.popInt();
				RouteActor npc = new RouteActor(this);
				npc.id = (short) id;
				// The home position is stored in pixels first, so the NPC starts exactly at home.
				npc.savedX = (short) ((tileX << 4) + 8);
				npc.savedY = (short) (tileY + 1 << 4);
				npc.setPosition(npc.savedX, npc.savedY);
				npc.touchScriptName = scriptName;
				npc.sprite = Draw.loadSprite(spriteName, imageName);
				npc.direction = (byte) facing;
				npc.width = 20;
				npc.height = 10;
				npc.updateFacing(true);
				addNpc(npc);
			} else if (command.equals("addEnemy")) {
				boolean appearEffect = script.popBoolean();
				int facing = script.popInt();
				int tileY = script.popInt();
				int tileX = script.popInt();
				int enemyId = script.popInt();
				// The type is popped last, directly as the first argument.
				spawnEnemy(script.popInt(), enemyId, tileX, tileY, facing, appearEffect);
			} else if (command.equals("getBoxId")) {
				script.setReturnInt(touchedBoxId);
			} else if (command.equals("getNpcId")) {
				script.setReturnInt(touchedNpcId);
			} else {
				if (command.equals("setViewToEnemy")) {
					boolean pause = script.popBoolean();
					id = script.popInt();
					Sprite enemy;
					if ((enemy = findSpriteById(id, enemies)) == null) {
						new StringBuffer().append("setViewToNpc id 错误：").append(id).toString();
						return;
					}
					viewSprite(enemy, script, pause);
				} else if (command.equals("setViewToNpc")) {
					boolean pause = script.popBoolean();
					id = script.popInt();
					Sprite npc;
					if ((npc = findSpriteById(id, actors)) == null) {
						new StringBuffer().append("setViewToNpc id 错误：").append(id).toString();
						return;
					}
					viewSprite(npc, script, pause);
				} else if (command.equals("setViewToPlayer")) {
					boolean pause = script.popBoolean();
					viewSprite(player, script, pause);
				} else if (command.equals("setViewToGrid")) {
					int y = script.popInt();
					int x = script.popInt();
					viewTileX = (short) x;
					viewTileY = (short) y;
					cameraMode = 1;
					waitForCamera(script, true);
				} else if (command.equals("setCameraSpeed")) {

					cameraSpeed = (byte) script.popInt();
				} else if (command.equals("setNpcAction")) {
					id = script.popInt();
					RouteActor npc;
					if ((npc = (RouteActor) findSpriteById(id, actors)) == null) {
						new StringBuffer().append("setNpcAction wrong:").append(id).toString();
						return;
					}
					npc.onResult(script, "setAction");
					npc.phase = 0;
				} else if (command.equals("setNpcCartoon")) {
					int action = script.popInt();
					int state = script.popInt();
					id = script.popInt();
					RouteActor npc;
					if ((npc = (RouteActor) findSpriteById(id, actors)) == null) {
						new StringBuffer().append("setNpcCartoon wrong:").append(id).toString();
						return;
					}
					npc.queueAction(state, action);
				} else if (command.equals("setEnemyCartoon")) {
					int action = script.popInt();
					int state = script.popInt();
					id = script.popInt();
					GameState enemy;
					if ((enemy = findEnemy(id)) == null) {
						new StringBuffer().append("setEnemyCartoon wrong:").append(id).toString();
						return;
					}
					enemy.queueAction(state, action);
				} else if (command.equals("setEnemyDir")) {
					int facing = script.popInt();
					id = script.popInt();
					GameState enemy;
					if ((enemy = findEnemy(id)) == null) {
						new StringBuffer().append("setNpcDir wrong:").append(id).toString();
						return;
					}
					enemy.direction = (byte) facing;
					enemy.updateFacing(true);
				} else if (command.equals("setNpcFlash")) {
					id = script.popInt();
					RouteActor npc;
					if ((npc = (RouteActor) findSpriteById(id, actors)) == null) {
						new StringBuffer().append("setNpcAction wrong:").append(id).toString();
						return;
					}
					npc.loop = script.popBoolean();
					npc.maxSteps = (byte) script.popInt();
					npc.stepCount = 0;
					npc.slowed = script.popBoolean();
					npc.companionMover = null;
				} else if (command.equals("linkPlayer_npc")) {
					int facing = script.popInt();
					id = script.popInt();
					Sprite npc;
					if ((npc = findSpriteById(id, actors)) != null) {
						((RouteActor) npc).hasTrail = true;
						player.direction = (byte) facing;
						player.updateFacing(true);
					}
				} else if (command.equals("setNpcRoute")) {
					id = script.popInt();
					RouteActor npc;
					if ((npc = (RouteActor) findSpriteById(id,
							actors)) == null) {
						new StringBuffer().append("setNpcRoute wrong:").append(id).toString();
						return;
					}
					npc.onResult(script, "setRoute");
				} else if (command.equals("addNpcSaunter")) {
					int count = script.popInt();
					byte vals[] = new byte[count];
					for (int i = 0; i < count; i++) {
						vals[i] = (byte) script.popInt();
					}
					int startDelay = script.popInt();
					String route = script.popString();
					id = script.popInt();
					RouteActor npc;
					if ((npc = (RouteActor) findSpriteById(id, actors)) == null) {
						new StringBuffer().append("setNpcSaunter wrong:").append(id).toString();
						return;
					}
					npc.addRoute(route, startDelay, vals);
				} else if (command.equals("setEnemyAction")) {
					id = script.popInt();
					GameState enemy;
					if ((enemy = (GameState) findSpriteById(id, enemies)) == null) {
						new StringBuffer().append("setEnemyAction wrong:").append(id).toString();
						return;
					}
					enemy.onResult(script, "setAction");
					enemy.phase = 0;
				} else if (command.equals("setEnemyRoute")) {
					id = script.popInt();
					GameState enemy;
					if ((enemy = findEnemy(id)) == null) {
						new StringBuffer().append("setEnemyRoute wrong:").append(id).toString();
						return;
					}
					enemy.onResult(script, "setRoute");
				} else if (command.equals("setEnemySpeed")) {
					id = script.popInt();
					GameState enemy;
					if ((enemy = findEnemy(id)) == null) {
						new StringBuffer().append("setNpcSpeed id wrong:").append(id).toString();
						return;
					}
					enemy.onResult(script, "setSpeed");
				} else if (command.equals("addEnemyEffect")) {
					int effect = script.popInt();
					id = script.popInt();
					GameState enemy;
					if ((enemy = findEnemy(id)) != null) {
						addEffectSprite(0, 12, enemy, effect);
					}
				} else if (command.equals("setEnemyFlash")) {
					id = script.popInt();
					GameState enemy;
					if ((enemy = findEnemy(id)) != null) {
						enemy.loop = script.popBoolean();
						enemy.maxSteps = (byte) script.popInt();
						enemy.stepCount = 0;
						enemy.slowed = script.popBoolean();
					}
				} else if (command.equals("setControl")) {
					// True turns auto-run on with chapter 1 and moves the view back to the player,
					// then returns. False turns auto-run off and refreshes the player's facing.
					if (script.popBoolean()) {
						inputEnabled = true;
						chapter = 1;
						viewSprite(player, script, false);
						return;
					}
					inputEnabled = false;
					player.updateFacing(false);
				} else {
					// Order matters here. The map name is stored and stage 0 entered, any note
					// screen is released, the screen stack is cleared with only this world pushed,
					// and then the script is parked and stopped.
					if (command.equals("loadMap")) {
						s = script.popString();
						nextMapName = s;
						setState(0);
						loadMode = 1;
						FadeEffect.done = true;
						if (GameConfig.hasScreen(GameConfig.noteScreen)) {
							GameConfig.noteScreen.release();
						}
						GameConfig.clearScreens();
						GameConfig.pushScreen(this);
						activeScript = script;
						if (activeScript != null) {
							activeScript.running = false;
						}
					} else {
						if (command.equals("setPlayerTo")) {
							boolean keepView = script.popBoolean();
							int y = script.popInt();
							int x = script.popInt();
							// Tile to pixel. A true flag leaves the view where it is.
							player.setPosition((x << 4) + 8, y + 1 << 4);
							if (!keepView) {
								scrollToActor();
							}
						} else if (command.equals("setPlayerSite")) {
							int y = script.popInt();
							int x = script.popInt();
							// Takes raw pixels, not tiles. The first value popped becomes the y
							// argument.
							player.setPosition(x, y);
							scrollToActor();
						} else if (command.equals("setNpcSite")) {
							int y = script.popInt();
							int x = script.popInt();
							RouteActor npc;
							if ((npc = (RouteActor) findSpriteById(script.popInt(), actors)) != null) {
								npc.setPosition((x << 4) + 8, y + 1 << 4);
							}
						} else if (command.equals("setEnemySite")) {
							int y = script.popInt();
							int x = script.popInt();
							int group = script.popInt();
							GameState enemy = null;
							int count = enemies.size();
							// Stops at the first match searching from the end. With no match,
							// enemy still holds the last element examined, so the group check
							// below clears it. An empty list leaves enemy null.
							for (int j = count - 1; j >= 0
									&& (enemy = (GameState) enemies.elementAt(j)).group != group; j--)
								;
							if (enemy != null && enemy.group != group) {
								enemy = null;
							}
							if (enemy == null) {
								new StringBuffer().append("setEnemyCartoon wrong:").append(group).toString();
								return;
							}
							enemy.setPosition((x << 4) + 8, y + 1 << 4);
						} else if (command.equals("setNpcAlive")) {
							boolean alive = script.popBoolean();
							RouteActor npc;
							if ((npc = (RouteActor) findSpriteById(script.popInt(), actors)) != null) {
								npc.alive = alive;
							}
						} else if (command.equals("getPlayerMapX")) {
							// Pixel to tile by division by 16. For example, posX 56 gives 3.
							script.setReturnInt(player.x / 16);
						} else if (command.equals("getPlayerMapY")) {
							script.setReturnInt(player.y / 16);
						} else if (command.equals("getPlayerX")) {
							script.setReturnInt(player.x);
						} else if (command.equals("getPlayerY")) {
							script.setReturnInt(player.y);
						} else if (command.equals("setPlayerAction")) {
							int action = script.popInt();
							player.setState(action);
							player.phase = 0;
						} else if (command.equals("setPlayerAlive")) {
							player.alive = script.popBoolean();
						} else if (command.equals("setPlayerRoute")) {
							inputAfterPrompt = inputEnabled;
							inputEnabled = false;
							player.onResult(script, "setRoute");
						} else if (command.equals("setNpcLook")) {
							int target = script.popInt();
							id = script.popInt();
							setHeroLook(id, target);
						} else if (command.equals("closeNpcLook")) {
							id = script.popInt();
							RouteActor npc;
							if ((npc = (RouteActor) findSpriteById(id, actors)) == null) {
								new StringBuffer().append("closeNpcLook id wrong:").append(id).toString();
								return;
							}
							npc.setLookSprite(null);
						} else if (command.equals("setEnemyLook")) {
							int target = script.popInt();
							id = script.popInt();
							setEnemyLook(id, target);
						} else if (command.equals("closeEnemyLook")) {
							id = script.popInt();
							GameState enemy = null;
							int num = enemies.size();
							for (int i = num - 1; i >= 0; i--) {
								enemy = (GameState) enemies.elementAt(i);
								if (enemy.group == id) {
									break;
								}
							}
							// Same rule as the loop above: after a search with no match, enemy
							// holds the last element looked at, not null.
							if (enemy != null && enemy.group != id) {
								enemy = null;
							}
							if (enemy != null) {
								enemy.setLookSprite(null);
							}
						} else if (command.equals("isHaveEnemy")) {
							id = script.popInt();
							GameState enemy = null;
							int count = enemies.size();
							for (int i = count - 1; i >= 0; i--) {
								if ((enemy = (GameState) enemies.elementAt(i)).group != id) {
									continue;
								}
								script.setReturnBool(true);
								return;
							}
							script.setReturnBool(false);
						} else if (command.equals("setPlayerLook")) {
							setHeroLook(0, script.popInt());
						} else if (command.equals("closePlayerLook")) {
							if (player != null) {
								player.setLookSprite(null);
							}
						} else if (command.equals("addScriptTile")) {
							int y = script.popInt();
							int x = script.popInt();
							addEntry(script.popString(), x, y, "main");
						} else if (command.equals("addMoreScript")) {
							int y = script.popInt();
							int x = script.popInt();
							int y1 = script.popInt();
							int x1 = script.popInt();
							String scriptName = script.popString();

							int cols = x + 1 - x1;
							int rows = y + 1 - y1;
							for (int i = 0; i < rows; i++) {
								for (int j = 0; j < cols; j++) {
									addEntry(scriptName, x1 + j, y1 + i, "main");
								}
							}
						} else if (command.equals("delectScriptTile")) {

							removeEntryByName(script.popString());
						} else if (command.equals("addTouchScript")) {
							int y = script.popInt();
							int x = script.popInt();
							int y1 = script.popInt();
							int x1 = script.popInt();
							String functionName = script.popString();
							int cols = x + 1 - x1;
							int rows = y + 1 - y1;
							for (int i = 0; i < rows; i++) {
								for (int j = 0; j < cols; j++)
									addEntry(lastHotspot, x1 + j, y1 + i, functionName);
							}
						} else if (command.equals("delectTouchScript")) {
							removeEntryByTag(script.popString());
						} else if (command.equals("setTouchName")) {
							lastHotspot = script.popString();
						} else if (command.equals("hideEnemy")) {
							enemyVisible = false;
							needsRedraw = true;
						} else if (command.equals("showEnemy")) {
							enemyVisible = true;
							needsRedraw = true;
						} else if (command.equals("setLoadEnemy")) {
							loadMapEnemies = script.popBoolean();
						} else if (command.equals("moveNpcTo")) {
							id = script.popInt();
							RouteActor npc;
							if ((npc = (RouteActor) findSpriteById(id, actors)) == null) {
								new StringBuffer().append("moveNpcTo id wrong:").append(id).toString();
								return;
							}
							npc.onResult(script, "moveTo");
						} else if (command.equals("movePlayerTo")) {
							player.onResult(script, "moveTo");
						} else if (command.equals("setNpcSpeed")) {
							id = script.popInt();
							RouteActor npc;
							if ((npc = (RouteActor) findSpriteById(id, actors)) == null) {
								new StringBuffer().append("setNpcSpeed id wrong:").append(id).toString();
								return;
							}
							npc.onResult(script, "setSpeed");
						} else if (command.equals("setPlayerSpeed")) {
							int y = script.popInt();
							int x = script.popInt();
							player.setSpeed(x, y);
						} else if (command.equals("clearMemory")) {
							// The camera is released and nulled, and sprites dropped, before
							// resetLevel runs.
							GameUtil.clearScript(script);
							setState(2);
							loadMode = 1;
							chapter = 0;
							if (tileMap != null) {
								tileMap.release();
								tileMap = null;
							}
							sprites = null;
							resetLevel();
							focusSprite = null;
						} else if (command.equals("saveRMS")) {
							saveRecord(levelType);
						} else if (command.equals("loadRMS")) {
							int slot = script.popInt();
							// An empty slot is refused: the script goes on.
							if (loadRecord(slot)) {
								GameUtil.clearScript(script);
							}
						} else if (command.equals("isHaveRMS")) {
							int slot = script.popInt();
							RecordStorage rms;
							// The record name is "dxc_record" followed by the slot number. The
							// answer is whether opening it succeeds.
							if ((rms = new RecordStorage()).open(new StringBuffer().append("dxc_record").append(slot)
									.toString(), 1)) {
								rms.close();
								script.setReturnBool(true);
							} else {
								script.setReturnBool(false);
							}
						} else if (command.equals("removeNpc")) {
							Sprite npc;
							if ((npc = findSpriteById(script.popInt(), actors)) != null) {
								actors.removeElement(npc);
								needsRedraw = true;
							}
						} else if (command.equals("showMapName")) {
							showMapTitle(script.popString());
						} else if (command.equals("getNowEnemyHp")) {
							short enemyId = (short) script.popInt();
							GameState enemy = (GameState) findSpriteById(
									enemyId, enemies);

							script.setReturnInt(enemy == null ? 0 : enemy.hp * 100 / enemy.getMaxHp());
							if (enemy == null) {
								new StringBuffer().append("enemyVector id null:").append(enemyId).toString();
							}
						} else if (command.equals("getNowEnemyNum")) {
							int count = enemies.size();
							int alive = count;
							for (int i = 0; i < count; i++) {
								GameState enemy;
								// Enemies in phase 5 are not counted. Null entries still count as
								// alive.
								if ((enemy = (GameState) enemies.elementAt(i)) != null && enemy.phase == 5) {
									alive--;
								}
							}
							script.setReturnInt(alive);
						} else if (command.equals("judgeEnemyHp")) {
							s = script.popString();
							judgeHpPercent = (short) script.popInt();
							short enemyId = (short) script.popInt();
							if ((judgedEnemy = (GameState) findSpriteById(
									enemyId, enemies)) != null) {
								// The threshold is a percentage of max HP. For example, 25% of 400
								// gives 100.
								judgedEnemy.hpThreshold = (short) (judgedEnemy.getMaxHp() * judgeHpPercent / 100);
								judgeScript = Draw.loadScript(s, this);
							}
						} else if (command.equals("judgeEnemyNum")) {
							s = script.popString();
							enemyFloor = (short) script.popInt();
							judgeScript = Draw.loadScript(s, this);
						} else if (command.equals("judgePlayerHp")) {
							s = script.popString();
							heroFloor = (short) script.popInt();
							judgeScript = Draw.loadScript(s, this);
						} else if (command.equals("judgeProp")) {
							s = script.popString();

							awaitedItemKind = script.popInt();
							propScript = Draw.loadScript(s, this);
							pendingFlag = true;
						} else if (command.equals("addExp")) {
							int value = script.popInt();
							player.addExp(value);
						} else if (command.equals("addExpStr")) {
							s = script.popString();
							player.addExp(Integer.parseInt(s));
						} else if (command.equals("upgrade")) {
							int level = script.popInt();
							// Calls levelUp once per level. Zero or a negative count calls none
							// but still sets leveled.
							for (int i = 0; i < level; i++) {
								player.levelUp();
							}
							player.leveled = true;
						} else if (command.equals("revertHp")) {
							int percent = script.popInt();
							// Heals a percentage of max HP with integer division. For example, 30%
							// of 250 gives 75.
							player.changeHp(player.getMaxHp() * percent / 100);
						} else if (command.equals("revertMp")) {
							int percent = script.popInt();
							player.changeMp(player.maxMp * percent / 100);
						} else if (command.equals("relivePlayer")) {
							player.relive();
						} else if (command.equals("getCurPlayerHp")) {

							script.setReturnInt(player.hp);
						} else if (command.equals("hpIsFull")) {
							script.setReturnBool(player.hp == player.getMaxHp());
						} else if (command.equals("mpIsFull")) {
							script.setReturnBool(player.mp == player.maxMp);
						} else if (command.equals("minusEnemyHp")) {
							int percent = script.popInt();
							// 100 clears the enemy list outright instead of damaging each enemy,
							// then refreshes and returns.
							if (percent == 100) {
								enemies.removeAllElements();
								rebuildSpriteList(enemyVisible);
								return;
							}
							int count = enemies.size();
							for (int k = 0; k < count; k++) {
								GameState enemy;
								if ((enemy = (GameState) enemies.elementAt(k)) != null
										&& !isOffScreen(enemy)) {
									// Damage is a percentage of each enemy's max HP, so 30% of 250
									// is 75. Enemies for which isOffScreen is true are skipped.
									enemy.changeHp(-enemy.getMaxHp() * percent / 100);
								}
							}
						} else if (command.equals("setInvincibility")) {
							player.invincibleTime = (short) script.popInt();
						} else if (command.equals("addAttribute")) {
							// One value is added to all four stats.
							int value = script.popInt();
							player.addMagic(value);
							player.addForce(value);
							player.addPhysical(value);
							player.addSpeed(value);
						} else if (command.equals("addForce")) {
							int value = script.popInt();
							player.addForce(value);
						} else if (command.equals("addPhysical")) {
							int value = script.popInt();
							player.addPhysical(value);
						} else if (command.equals("tremorScreen")) {
							int wait = script.popInt();
							int radius = script.popInt();
							int direction = script.popInt();
							System.out.println("////////////////////");
							setShake(direction, radius, wait);
						} else if (command.equals("addEnemyHp")) {
							int value = script.popInt();
							id = script.popInt();
							GameState enemy;
							if ((enemy = (GameState) findSpriteById(
									id, enemies)) != null) {
								// A negative value removes HP the same way. The method returns as
								// soon as the enemy is found.
								enemy.changeHp(enemy.getMaxHp() * value / 100);
								return;
							}
							new StringBuffer().append("enemyVector id null:").append(id).toString();
						} else if (command.equals("isEnemyRun")) {
							enemiesRun = script.popBoolean();
						} else if (command.equals("setNpcDir")) {
							int facing = script.popInt();
							id = script.popInt();
							RouteActor npc;
							if ((npc = (RouteActor) findSpriteById(id, actors)) == null) {
								new StringBuffer().append("setNpcDir wrong:").append(id).toString();
								return;
							}
							npc.direction = (byte) facing;
							npc.updateFacing(true);
						} else if (command.equals("setPlayerDir")) {
							player.direction = (byte) script.popInt();
							player.updateFacing(true);
						} else if (command.equals("setPlayerInv")) {
							player.invincible = script.popBoolean();
						} else if (command.equals("setEnemyInv")) {
							id = script.popInt();
							GameState enemy;
							if ((enemy = (GameState) findSpriteById(
									id, enemies)) != null) {
								System.out.println(new StringBuffer().append("enemy.mostHp    ").append(enemy.getMaxHp())
										.toString());
								// The flag is popped only when the enemy is found.
								enemy.invincible = script.popBoolean();
								return;
							}
							new StringBuffer().append("enemyVector id null:").append(id).toString();
						} else if (command.equals("setBossDead")) {
							id = script.popInt();
							GameState enemy;
							if ((enemy = (GameState) findSpriteById(
									id, enemies)) == null) {
								new StringBuffer().append("enemyVector id null:").append(id).toString();
							}
						} else if (command.equals("revivalTime")) {
							GameState.reviveTime = (short) script.popInt();
						}

					}
				}
			}
		}
	}

    // Adds a map object to mapObjects: an Actor of the given kind (both callers pass KIND_BUILDING).
    private void addBuilding(int kind, int id, String spriteName, String imageName, String label,
                                  int x, int y, int speed, int layer) {
        Actor actor = new Actor(this, id);
        actor.type = (byte) kind;
        actor.setPosition(x, y);
        actor.label = label;
        actor.sprite = Draw.loadSprite(spriteName, imageName);
        short[] frameSize = actor.sprite.getSize();
        actor.width = frameSize[2];
        actor.height = frameSize[3];
        actor.setSpeed(speed);
        // The alternate Y is flagged only when it differs from the spawn Y.
        if (layer != y) {
            actor.customLayer = true;
            actor.layer = (short) layer;
        }
        addMapObject(actor);
    }

    // Creates an enemy of the given type at tile (gridX, gridY) and adds it to enemies.
    private void spawnEnemy(int type, int id, int gridX, int gridY, int direction, boolean appear) {
        GameState enemy = new GameState(this);
        enemy.setKind(type);
        enemy.id = (short) id;
        enemy.x = (short) ((gridX << 4) + 8);
        // Operator precedence makes this (gridY + 1) * 16, which is the bottom edge of the tile
        // row. For example, gridY 2 gives 48. X, by contrast, is the tile centre: gridX 3 gives 3
        // * 16 + 8 = 56.
        enemy.y = (short) (gridY + 1 << 4);
        enemy.setPosition(enemy.x, enemy.y);
        enemy.direction = (byte) direction;

        if (appear) {
            enemy.state = 6;
            enemy.setEffectSprite(Draw.loadSprite("/cxdh.sprite", "/cxdh.png"));
        } else {
            enemy.setVisible(true);
        }

        if (waveActive) {
            // The new maximum is the base plus waveHpBonus percent of it, so maxHp 200 with bonus 50
            // gives 300. hp is then refilled from maxHp().
            enemy.setMaxHp(enemy.getMaxHp() * waveHpBonus / 100 + enemy.getMaxHp());
            enemy.hp = (short) enemy.getMaxHp();
            // While a wave is running, the first two spawned types are kept for later respawns.
            // Zero marks an empty slot, so a type of 0 is never remembered.
            if (waveTypes[0] == 0) {
                waveTypes[0] = (short) type;
            } else if (waveTypes[1] == 0) {
                waveTypes[1] = (short) type;
            }
        }

        registerEnemy(enemy);
    }

    // Returns the enemy with this id, or null.
    private static GameState findEnemy(int id) {
        int size = enemies.size();
        // Searches from the end, so with duplicate ids the most recently added enemy is returned;
        // null when there is no match.
        int i = size - 1;
        while (i >= 0) {
            GameState enemy = (GameState) enemies.elementAt(i);
            if (enemy.id == id) {
                return enemy;
            }
            i--;
        }
        return null;
    }

    // Places the marker sprite /dtljd at (x, y) ("addArrow", "addArrowXY", map object type 4).
    private void placeArrow(int y, int x) {
        Sprite sprite = new Sprite(this);
        sprite.setPosition(x, y);
        sprite.sprite = Draw.loadSprite("/dtljd.sprite", "/dtljd");
        sprite.customLayer = true;
        sprite.layer = 0;
        rememberId(sprite.sprite.imageId);
        arrows.addElement(sprite);
    }

    // Adds an item the mission needs: need of itemId.
    private static void addMissionItem(Stats stats, int itemId, int need) {
        stats.itemCount++;
        // Arrays start empty so the arraycopy calls below also work on the first entry. Each call
        // grows every array by one. The new have slot stays 0, and a need above 127 wraps when
        // cast to byte.
        if (stats.itemIds == null) {
            stats.itemIds = new byte[0];
            stats.itemHave = new byte[0];
            stats.itemNeed = new byte[0];
            stats.itemNames = new String[0];
        }
        byte[] oldIds = stats.itemIds;
        byte[] oldHave = stats.itemHave;
        byte[] oldNeed = stats.itemNeed;
        String[] oldNames = stats.itemNames;
        stats.itemIds = new byte[stats.itemCount];
        stats.itemHave = new byte[stats.itemCount];
        stats.itemNeed = new byte[stats.itemCount];
        stats.itemNames = new String[stats.itemCount];
        System.arraycopy(oldIds, 0, stats.itemIds, 0, oldIds.length);
        System.arraycopy(oldHave, 0, stats.itemHave, 0, oldHave.length);
        System.arraycopy(oldNeed, 0, stats.itemNeed, 0, oldNeed.length);
        System.arraycopy(oldNames, 0, stats.itemNames, 0, oldNames.length);
        String[] names = Item.readRecord(itemId);
        stats.itemIds[stats.itemCount - 1] = (byte) itemId;
        stats.itemNeed[stats.itemCount - 1] = (byte) need;
        stats.itemNames[stats.itemCount - 1] = names[1];
    }

    // Adds an enemy kind the mission needs defeated: need of kind.
    private static void addMissionCounter(Stats stats, byte kind, int need) {
        // Same one-slot growth as the item list. The display name comes from field 2 of the record
        // instead of field 1.
        stats.counterCount++;
        if (stats.counterIds == null) {
            stats.counterIds = new byte[0];
            stats.counterHave = new byte[0];
            stats.counterNeed = new byte[0];
            stats.counterNames = new String[0];
        }
        byte[] oldIds = stats.counterIds;
        byte[] oldHave = stats.counterHave;
        byte[] oldNeed = stats.counterNeed;
        String[] oldNames = stats.counterNames;
        stats.counterIds = new byte[stats.counterCount];
        stats.counterHave = new byte[stats.counterCount];
        stats.counterNeed = new byte[stats.counterCount];
        stats.counterNames = new String[stats.counterCount];
        System.arraycopy(oldIds, 0, stats.counterIds, 0, oldIds.length);
        System.arraycopy(oldHave, 0, stats.counterHave, 0, oldHave.length);
        System.arraycopy(oldNeed, 0, stats.counterNeed, 0, oldNeed.length);
        System.arraycopy(oldNames, 0, stats.counterNames, 0, oldNames.length);
        String[] names = GameState.readRecord(kind);
        stats.counterIds[stats.counterCount - 1] = kind;
        stats.counterHave[stats.counterCount - 1] = 0;
        stats.counterNeed[stats.counterCount - 1] = (byte) need;
        stats.counterNames[stats.counterCount - 1] = names[2];
    }

    // Whether the mission with this id is done.
    private static boolean isMissionDone(int id) {
        Stats mission = findMission(id);
        if (mission != null) {
            // Counter requirements take precedence. A mission with both counters and items is
            // judged on counters alone, and one with neither falls back to its done flag. An
            // unknown id gives false.
            if (mission.counterCount != 0) {
                int done = 0;
                for (int i = 0; i < mission.counterCount; i++) {
                    if (mission.counterHave[i] >= mission.counterNeed[i]) {
                        done++;
                    }
                }
                return done == mission.counterCount;
            }
            if (mission.itemCount != 0) {
                int done = 0;
                for (int i = 0; i < mission.itemCount; i++) {
                    if (mission.itemHave[i] >= mission.itemNeed[i]) {
                        done++;
                    }
                }
                return done == mission.itemCount;
            }
            return mission.done;
        }
        return false;
    }

    // Returns the first mission in missions that answers to this id, or null.
    public static Stats findMission(int id) {
        int size = missions.size();
        for (int i = 0; i < size; i++) {
            Stats stats = (Stats) missions.elementAt(i);
            // Returns the first list entry that passes this test, so list order decides which
            // mission answers; null when none does.
            if (stats.id == id || (id > 0 && stats.id != 0)) {
                return stats;
            }
        }
        return null;
    }

    // Counts a defeated enemy of this type toward the missions' kill counters.
    private static void onKill(int enemyType) {
        int size = missions.size();
        for (int i = 0; i < size; i++) {
            Stats mission = (Stats) missions.elementAt(i);
            if (!mission.done) {
                if (mission.counterCount > 0) {
                    int done = 0;
                    for (int k = 0; k < mission.counterCount; k++) {
                        // A counter id of 0 counts every kill. Have is clamped to need so progress
                        // never exceeds the target.
                        if (mission.counterIds[k] == enemyType || mission.counterIds[k] == 0) {
                            mission.counterHave[k]++;
                        }
                        if (mission.counterHave[k] >= mission.counterNeed[k]) {
                            mission.counterHave[k] = mission.counterNeed[k];
                            done++;
                        }
                    }
                    // Returns after the first mission it completes, so one kill finishes at most
                    // one mission.
                    if (done == mission.counterCount) {
                        mission.done = true;
                        openFinishDialog(mission);
                        return;
                    }
                } else if (mission.armEnemyType != -1 && mission.armEnemyType == enemyType) {
                    mission.done = true;
                    // Reset to -1 so a single-target mission fires its finish dialog only once.
                    mission.armEnemyType = -1;
                    openFinishDialog(mission);
                    return;
                }
            }
        }
    }

    // Counts a picked-up item toward the missions' item needs.
    private static void onItemCollected(Item item, boolean flag) {
        int size = missions.size();
        for (int i = 0; i < size; i++) {
            Stats mission = (Stats) missions.elementAt(i);
            if (!mission.done && mission.itemCount > 0) {
                int done = 0;
                for (int k = 0; k < mission.itemCount; k++) {
                    if (mission.itemIds[k] == item.id) {
                        mission.itemHave[k]++;
                    }
                    if (mission.itemHave[k] >= mission.itemNeed[k]) {
                        done++;
                    }
                }
                // Returns after the first completed mission, so one pickup completes at most one.
                if (done == mission.itemCount) {
                    mission.done = true;
                    openFinishDialog(mission);
                    return;
                }
            }
        }
    }

    // Runs the mission finish script /npc/finish.s.
    private static boolean openFinishDialog(Stats mission) {
        ScriptInterpreter script = Draw.loadScript("/npc/finish.s", GameConfig.mapScreen);
        if (script != null) {
            // Mission id 0 runs "mission" and any other id runs "exMission". Returns false when
            // the script cannot be loaded, and callers have already set done by then.
            if (mission.id == 0) {
                script.callFunctionByName("mission");
            } else {
                script.callFunctionByName("exMission");
            }
            return true;
        }
        return false;
    }

    // Shows the look emote (/look.sprite) with this action above the player (id 0) or an NPC.
    public static void setHeroLook(int id, int look) {
        RouteActor actor;
        // Id 0 selects the player; other ids are looked up among actors.
        if (id == 0) {
            actor = player;
        } else {
            actor = (RouteActor) findSpriteById(id, actors);
        }
        if (actor != null) {
            actor.setLookSprite(Draw.loadSprite("/look.sprite", "/look.png"));
            actor.setLook(look);
        }
    }

    // Shows the look emote (/look.sprite) with this action above the enemy with this id.
    private static void setEnemyLook(int id, int look) {
        GameState enemy = null;
        int size = enemies.size();

        int i = size - 1;
        while (i >= 0) {
            enemy = (GameState) enemies.elementAt(i);
            if (enemy.id == id) break;
            i--;
        }

        if (i >= 0) {
            enemy.setLookSprite(Draw.loadSprite("/look.sprite", "/look.png"));
            enemy.setLook(look);
        }
    }

    // Removes a map object (building, box) from mapObjects.
    private static void removeMapObject(Actor actor) {
        mapObjects.removeElement(actor);
        needsRedraw = true;
    }

    // Remembers an image id once, so that resetLevel releases it.
    private static void rememberId(int id) {
        int size = loadedImageIds.size();
        int i = size - 1;
        while (i >= 0) {
            String entry = (String) loadedImageIds.elementAt(i);
            // Ids are stored as decimal strings so resetLevel can parse them back. A duplicate id
            // is not added again, so it is never released twice.
            if (entry.equals(new StringBuffer().append("").append(id).toString())) {
                return;
            }
            i--;
        }
        loadedImageIds.addElement(new StringBuffer().append("").append(id).toString());
    }

    // Clears the level: its lists, remembered images, sprite caches and script triggers.
    private static void resetLevel() {
        mpCostOn = true;
        // Restarts GameState ids at 1 for the new level.
        GameState.nextId = 1;
        actors.removeAllElements();
        mapObjects.removeAllElements();
        arrows.removeAllElements();
        hotspots.removeAllElements();
        dropSprites.removeAllElements();
        items.removeAllElements();
        enemies.removeAllElements();
        skillEffects.removeAllElements();
        enemyShots.removeAllElements();
        playerShots.removeAllElements();
        playerMines.removeAllElements();
        // Every remembered id is released here exactly once, before the sprite caches are cleared
        // below.
        if (loadedImageIds != null) {
            int size = loadedImageIds.size();
            for (int i = 0; i < size; i++) {
                int id = Integer.parseInt((String) loadedImageIds.elementAt(i));
                Draw.releaseImage(id);
            }
            loadedImageIds.removeAllElements();
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                // Sprites of kind 3 survive a level reset; all others are dropped.
                if (sprites[i] != null && sprites[i].kind != 3) {
                    sprites[i] = null;
                }
            }
        }
        dialogScreen = null;
        hotspotScript = null;
        hotspotPending = false;
        touchedSprite = null;
        // -1 disables the enemy-count and hero-HP triggers until a script sets them again.
        enemyFloor = -1;
        judgedEnemy = null;
        heroFloor = -1;
        floatingTexts = new Vector();
        messageTimers = new byte[0];
        messageColors = new int[0][4];
        blackScreenFade = false;
        flashing = false;
        hpBarEnemy = null;
        showPlayerState = true;
        fireData = null;
        fireDelay = 0;
        effectLists = null;
        activeDialog = null;
        Draw.clearCache();
        ResourceArchive.cache.clear();
        Draw.clearImages();
        Draw.clearAll();
        Item.resetPhysicDb();
        GameState.enemyTable = null;
        SkillEffect.skillDb = null;
        GameUtil.resetTexts();
        eventScript = null;
        waveActive = false;
        resetBossState();
        playerSkill = null;
    }

    // Starts a screen shake: mode 1 vertical, 2 horizontal, 3 circular, 4 diagonal.
    public static void setShake(int mode, int amplitude, int frames) {
        shakeMode = (byte) mode;
        shakeAmplitude = (byte) amplitude;
        shakeFrames = frames;
    }

    // One frame of the world, called by GameConfig each frame: camera, screen shake, animation,
    // dungeon score, player shots, script triggers, enemies, skills, items, NPCs, map objects,
    // cooldowns and waves.
    public final void onFrame() {
        if (worldMapOpen) return;

        int targetX = -1;
        int targetY = -1;
        int dx;
        int dy;

        cameraUpdate:
        {
            // Mode 2 follows focusSprite with a 48 px lead toward the player's facing direction.
            // Mode 1 centres on tile (viewTileX, viewTileY). Any other mode aims at -1, which the
            // clamps below then bound.
            if (cameraMode == 2) {
                // Without a focus sprite the camera stays where it is
                if (focusSprite == null) {
                    break cameraUpdate;
                }
                dx = 0;
                dy = 0;
                switch (player.direction) {
                    case 0:
                        dy = -48;
                        break;
                    case 1:
                        dy = 48;
                        break;
                    case 2:
                        dx = -48;
                        break;
                    case 3:
                        dx = 48;
                        break;
                }
                targetX = focusSprite.x - GameConfig.screenWidth / 2 + dx;
                targetY = focusSprite.y - GameConfig.screenHeight / 2 + dy;
            } else if (cameraMode == 1) {
                targetX = (16 * viewTileX + 8) - GameConfig.screenWidth / 2;
                targetY = (16 * viewTileY + 8) - GameConfig.screenHeight / 2;
            }

            // Smooth camera scrolling toward target with step interpolation
            int lowX = Math.max(targetX, mapMinX);
            int lowY = Math.max(targetY, mapMinY);
            // The max is applied first and the min second, so when the map is narrower than the
            // screen the right or bottom limit wins.
            int clampX = Math.min(lowX, mapMaxX - GameConfig.screenWidth);
            int clampY = Math.min(lowY, mapMaxY - GameConfig.screenHeight);
            // The speed is the smaller of cameraSpeed and half the remaining distance, which eases
            // the camera in. At distance 40 it moves 8, at 10 it moves 5, and at 4 the speed is 2,
            // so the remaining 4 is taken in one step.
            int speedX = Math.min(cameraSpeed, Math.abs(clampX - tileMap.getScrollX()) / 2);
            int speedY = Math.min(cameraSpeed, Math.abs(clampY - tileMap.getScrollY()) / 2);
            int stepX = 0;
            int stepY = 0;
            if (tileMap.getScrollY() < clampY) {
                stepY = (speedY <= 2) ? clampY - tileMap.getScrollY() : speedY;
            } else if (tileMap.getScrollY() > clampY) {
                stepY = (speedY <= 2) ? clampY - tileMap.getScrollY() : -speedY;
            }
            if (tileMap.getScrollX() < clampX) {
                stepX = (speedX <= 2) ? clampX - tileMap.getScrollX() : speedX;
            } else if (tileMap.getScrollX() > clampX) {
                stepX = (speedX <= 2) ? clampX - tileMap.getScrollX() : -speedX;
            }
            // Facing is set only when the horizontal step is larger than 3 px either way, so slow
            // settling counts as 0.
            if (stepX > 3) {
                scrollDir = -1;
            } else if (stepX < -3) {
                scrollDir = 1;
            } else {
                scrollDir = 0;
            }
            tileMap.scrollBy(stepX, stepY);

            // Camera arrival callback
            if (tileMap.getScrollX() == clampX && tileMap.getScrollY() == clampY) {
                if (cameraWaitScript != null) {
                    cameraWaitScript.running = true;
                    cameraWaitScript = null;
                }
            }
        }

        // Recalculate the slot positions around the player
        for (int k = 0; k < heroSlots.length; k++) {
            // Slots 0 and 1 sit 24 px above and below the player, slot 2 sits 30 px left, and slot
            // 3 and any higher index sit 30 px right.
            heroSlots[k][0] = (short) (player.x + (k < 2 ? 0 : 1) * ((k == 2 ? -1 : 1) * 30));
            heroSlots[k][1] = (short) (player.y + (k < 2 ? 1 : 0) * ((k == 0 ? -1 : 1) * 24));
        }

        // Screen shake via scrollX/scrollY oscillation based on ticks parity
        if (tileMap != null) {
            // ticks advances every frame. The two-frame patterns undo themselves each pair of
            // frames, and pattern 3 moves +4 x, -4 y, -4 x, +4 y over four frames, a net zero.
            ticks++;
            switch (shakeMode) {
                case 1: // vertical vibration
                    if (ticks % 2 == 0) {
                        tileMap.scrollY += shakeAmplitude;
                    } else {
                        tileMap.scrollY -= shakeAmplitude;
                    }
                    break;
                case 2: // horizontal vibration
                    if (ticks % 2 == 0) {
                        tileMap.scrollX += shakeAmplitude;
                    } else {
                        tileMap.scrollX -= shakeAmplitude;
                    }
                    break;
                case 3: // circular vibration
                    if (ticks % 4 == 0) {
                        tileMap.scrollX += 4;
                    } else if (ticks % 4 == 2) {
                        tileMap.scrollX -= 4;
                    }
                    if (ticks % 4 == 1) {
                        tileMap.scrollY -= 4;
                    } else if (ticks % 4 == 3) {
                        tileMap.scrollY += 4;
                    }
                    break;
                case 4: // diagonal vibration
                    if (ticks % 2 == 0) {
                        tileMap.scrollX++;
                    } else {
                        tileMap.scrollX--;
                    }
                    if (ticks % 2 == 0) {
                        tileMap.scrollY++;
                    } else {
                        tileMap.scrollY--;
                    }
                    break;
            }
            // A nonzero count stops the shake when it runs out. A count of 0 leaves the shake
            // running until setShake is called again.
            if (shakeFrames > 0) {
                shakeFrames--;
                if (shakeFrames == 0) {
                    shakeMode = 0;
                }
            }
        }

        // Per-sprite animation tick
        if (sprites != null) {
            for (int k = 0; k < sprites.length; k++) {
                // kind 7 never animates, and kind 5 animates only while enemiesRun is set.
                if (sprites[k] != null && sprites[k].kind != 7 && sprites[k].active) {
                    if (sprites[k].kind != 5 || enemiesRun) {
                        sprites[k].update();
                    }
                }
            }
        }

        // Battle HUD update (level ramp-up, score display)
        int level;
        if (battle != null) {
            Engine engine = battle;
            if (GameState.totalHits > engine.maxCombo) {
                engine.maxCombo = GameState.totalHits;
            }
            // The level drops to 10 once the cooldown reaches zero. Each further 10
            // totalHits refill the cooldown to 130.
            if (engine.cooldown <= 0) {
                engine.rank = 10;
            } else {
                engine.cooldown--;
            }
            if (GameState.totalHits - Engine.lastComboMark >= 10) {
                engine.cooldown = 130;
                Engine.lastComboMark = GameState.totalHits;
            }
            // totalHits 10–39 raises the level to at least 12, and 40 or more forces it to 15.
            // Only 12 and 15 draw a badge, using rows 0 and 13 of the strip.
            if (GameState.totalHits >= 10 && GameState.totalHits < 40) {
                if (engine.rank < 12) {
                    engine.rank = 12;
                }
            } else if (GameState.totalHits >= 40) {
                engine.rank = 15;
            }
            Draw.drawSprite(168, 80, 5, 0, 0, 2000);
            GameUtil.drawNumber(78, new StringBuffer().append(engine.score).append("").toString(), 110, 8, 5, 7, 2000, 1, 0);
            level = engine.rank;
            if (level == 12) {
                Draw.drawSprite(163, 80, 20, 0, 0, 32, 13, 0, 0, 2000);
            } else if (level == 15) {
                Draw.drawSprite(163, 80, 20, 0, 13, 32, 13, 0, 0, 2000);
            }
        }

        // The player's shots
        updatePlayerShots();

        // Script trigger: remaining enemy count threshold
        if (enemyFloor != -1 && enemies.size() <= enemyFloor) {
            System.out.println(new StringBuffer().append("judgeEnmeyNum  ").append(enemyFloor).toString());
            if (judgeScript != null) {
                judgeScript.callFunctionByName("main");
                judgeScript = null;
            }
            enemyFloor = -1;
        }

        // Judged enemy HP check
        if (judgedEnemy != null) {
            // A percent of 0 means wait for death. aiType 3 enemies also need bossBeaten, and the
            // others need lifeState 2.
            if (judgeHpPercent == 0) {
                if (judgedEnemy.hp == 0) {
                    if (judgedEnemy.aiType == 3) {
                        if (bossBeaten) {
                            if (judgeScript != null) {
                                judgeScript.callFunctionByName("main");
                                judgeScript = null;
                            }
                            judgedEnemy = null;
                        }
                    } else if (judgedEnemy.lifeState == 2) {
                        if (judgeScript != null) {
                            judgeScript.callFunctionByName("main");
                            judgeScript = null;
                        }
                        judgedEnemy = null;
                    }
                }
            } else if (judgedEnemy.hp <= (judgedEnemy.getMaxHp() * judgeHpPercent) / 100) {
                if (judgeScript != null) {
                    judgeScript.callFunctionByName("main");
                    judgeScript = null;
                }
                judgedEnemy.state = 0;
                judgedEnemy.respawnTimer = 20;
                judgedEnemy = null;
            }
        }

        // Hero HP check
        if (heroFloor != -1) {
            // Same percent rule for the player: maxHp 120 and heroFloor 50 fire at hp 60 or lower.
            if (player != null && player.hp <= (player.getMaxHp() * heroFloor) / 100) {
                if (judgeScript != null) {
                    judgeScript.callFunctionByName("main");
                    judgeScript = null;
                }
                heroFloor = -1;
            }
        }

        updateEnemies();
        updateSkillEffects();
        updateDroppedItems();
        updateNpcs();
        moveMapObjects();
        tickCooldowns();
        updateWave();

        // Animation effect loops
        if (effectLists != null) {
            for (int k = 0; k < effectLists.length; k++) {
                if (effectLists[k] != null) {
                    int size = effectLists[k].size();
                    // Walks backwards so removeElementAt does not skip the next overlay. Only
                    // element 0 of each stored array is updated.
                    for (int m = size - 1; m >= 0; m--) {
                        Overlay[] overlays = (Overlay[]) effectLists[k].elementAt(m);
                        overlays[0].nextFrame();
                        if (overlays[0].isFinished()) {
                            effectLists[k].removeElementAt(m);
                        }
                    }
                }
            }
        }

        // Frame counters / cleanup
        animFrame++;
        // Runs System.gc() every 50000 frames. animFrame is wrapped past 1000000 so the modulo
        // tests never see an overflowed value.
        if (animFrame % 50000 == 0) {
            System.gc();
        }
        if (animFrame % 216 == 0) {
            if (animFrame > 1000000) {
                animFrame = 0;
            }
            if (player != null && BoxDrawer.propPageShown) {
                player.setFrame(player.frameIndex);
            }
        }
        if (animFrame % 12 == 0) {
            if (animFrame > 1000000) {
                animFrame = 0;
            }
            if (player != null && BoxDrawer.propPageShown) {
                player.advanceAnim(10);
            }
        }
    }

    // Runs the enemy waves: on a clear field respawns the next wave or, after the last, runs its script.
    private void updateWave() {
        if (waveActive) {
            // While the waveIntro animation plays, wave progress is held until it finishes.
            if (waveIntro != null) {
                waveIntro.nextFrame();
                waveIntro.draw(GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 2000);
                if (waveIntro.isFinished()) {
                    waveIntro = null;
                }
            } else {
                if (enemies.size() == 0) {
                    repetitionRound++;
                    // Each time the field is cleared the round counter grows. Once it exceeds
                    // repetitionLimit, wave mode ends and the script named by waveScript runs
                    // its "main".
                    if (repetitionRound > repetitionLimit) {
                        wavesWon = true;
                        waveActive = false;
                        waveSites.removeAllElements();
                        spawnTypes = null;
                        ScriptInterpreter script = Draw.loadScript(waveScript, this);
                        script.callFunctionByName("main");
                    } else {
                        short[] spawn = new short[3];
                        int size = waveSites.size();
                        for (int i = 0; i < size; i += 3) {
                            // waveSites holds decimal strings in triples ordered direction, gridY,
                            // gridX, and its size must be a multiple of 3. These land in spawn[2],
                            // spawn[1], spawn[0] and are passed on as gridX, gridY, direction.
                            spawn[2] = (short) Integer.parseInt((String) waveSites.elementAt(i));
                            spawn[1] = (short) Integer.parseInt((String) waveSites.elementAt(i + 1));
                            spawn[0] = (short) Integer.parseInt((String) waveSites.elementAt(i + 2));
                            short spawnType;
                            // Once both recorded types are set, respawns pick between those two.
                            // Otherwise they pick from spawnTypes, which must be non-empty here.
                            if (waveTypes[1] != 0) {
                                spawnType = waveTypes[GameUtil.random(waveTypes.length)];
                            } else {
                                spawnType = spawnTypes[GameUtil.random(spawnTypes.length)];
                            }
                            spawnEnemy(spawnType, 0, spawn[0], spawn[1], spawn[2], true);
                        }
                        // spawnEnemy above records types again while waveActive is set, so
                        // clearing afterwards drops those and the next wave starts with both slots
                        // empty.
                        waveTypes = new short[2];
                    }
                }
            }
        }
    }

    // Moves the map objects in STATE_MOVING to their target; resumes eventScript when one arrives.
    private static void moveMapObjects() {
        int size = mapObjects.size();
        // Walks backwards, which keeps indexes valid if an entry is removed during the pass.
        int i = size - 1;
        while (i >= 0) {
            Actor actor = (Actor) mapObjects.elementAt(i);
            if (actor != null && actor.type == Actor.STATE_MOVING) {
                // Each axis steps by the smaller of its speed and the remaining gap, so it never
                // overshoots, and the two axes can arrive on different frames.
                int stepX = Math.min(actor.speedX, Math.abs(actor.x - actor.targetX));
                int stepY = Math.min(actor.speedY, Math.abs(actor.y - actor.targetY));
                if (actor.x < actor.targetX) {
                    actor.x += stepX;
                } else if (actor.x > actor.targetX) {
                    actor.x -= stepX;
                }
                if (actor.y < actor.targetY) {
                    actor.y += stepY;
                } else if (actor.y > actor.targetY) {
                    actor.y -= stepY;
                }
                // On arrival eventScript is resumed once and its type is cleared, so the
                // object is no longer moved.
                if (actor.x == actor.targetX) {
                    if (actor.y == actor.targetY) {
                        if (eventScript != null) {
                            eventScript.running = true;
                            eventScript = null;
                        }
                        actor.type = 0;
                    }
                }
            }
            i--;
        }
    }

    /**
     * Per-frame pass over actors. Every tenth call it refreshes the mark sprite of actors listed
     * in missionNpcs. It also removes loop actors whose stepCount has passed maxSteps. Actors for
     * which isOffScreen is true are left untouched.
     */
    private void updateNpcs() {
        int size = actors.size();
        ++this.npcUpdateCount;

        for (int i = size - 1; i >= 0; --i) {
            RouteActor actor = (RouteActor) actors.elementAt(i);
            if (actor != null && !isOffScreen(actor)) {
                if (missionNpcs != null) {
                    for (int j = 0; j < missionNpcs.length; ++j) {
                        // npcUpdateCount changes once per call, so within one call this is either true
                        // for every row or false for all of them.
                        if (this.npcUpdateCount % 10 == 0 && actor.id == missionNpcs[j][0]) {
                            // The mark is loaded only while markSprite is null, so an actor loads
                            // it once. The statement after this dereferences markSprite, so the
                            // call must leave it non-null.
                            if (actor.markSprite == null) {
                                actor.setMarkSprite(Draw.loadSprite("/tanhao.sprite", "/tanhao.png"));
                            }

                            actor.markSprite.setAction(missionNpcs[j][1]);
                        }
                    }
                }

                // Removal at i is safe only because the loop runs from the end. A forward loop
                // would skip the actor that slides into slot i.
                if (actor.loop && actor.stepCount > actor.maxSteps) {
                    actors.removeElementAt(i);
                }
            }
        }

    }

    /**
     * Moves each Item in items toward its target point, halving the distance each frame and
     * adding a short hop. Both targetX and targetY must be nonzero for the item to move at all. A
     * target on the x = 0 or y = 0 line is treated as no target.
     */
    private static void updateDroppedItems() { int size;
        for (int index = (size = items.size()) - 1; index >= 0; --index) {
            Item item;
            if ((item = (Item) items.elementAt(index)).targetX != 0 && item.targetY != 0) {
                // Vertical offsets of a small hop while moving
                byte[] hopOffsets = new byte[]{-3, -5, -7, -8, -6, -3, -1};
                if (item.hopIndex >= 0 && item.hopIndex < hopOffsets.length) {
                    item.offsetY = hopOffsets[item.hopIndex++];
                } else {
                    item.offsetY = 0;
                }

                if (item.x != item.targetX || item.y != item.targetY) {
                    // Half the remaining distance per frame, with integer division. Example: 40 px
                    // to go gives steps of 20, 10 and 5. Then 5 / 2 = 2 gives a step of 2. With 3
                    // px left, 3 / 2 = 1 is below 2, so the last step covers the full 3 px.
                    int stepX = (item.targetX - item.x) / 2;
                    int stepY = (item.targetY - item.y) / 2;
                    // Every negative half-step is also below 2. So when moving toward a smaller
                    // coordinate, the whole remaining distance is covered in a single step.
                    if (stepX < 2) {
                        stepX = item.targetX - item.x;
                    }

                    if (stepY < 2) {
                        stepY = item.targetY - item.y;
                    }

                    // When isTileWalkable returns false, the item stops for good: its target
                    // is pulled onto its current position. It also stops when checkCollision
                    // refuses the move.
                    if (!isTileWalkable(item.x + stepX, item.y + stepY)) {
                        item.targetX = item.x;
                        item.targetY = item.y;
                    } else if (checkCollision(item.x + stepX, item.y + stepY, 8, 8, 4)) {
                        item.setPosition(item.x + stepX, item.y + stepY);
                    } else {
                        item.targetX = item.x;
                        item.targetY = item.y;
                    }
                }
            }
        }

    }

    /**
     * Per-frame enemy update. It runs only when enemyVisible, enemiesRun and a nonzero chapter all
     * hold, and the enemy part also needs a player. The method has four stages in order: lifeState
     * bookkeeping, the AI for each aiType, the shared contact and chase logic for live visible
     * enemies, and finally the scripted fire timer plus movement and hits for every shot in
     * enemyShots. Direction codes below follow one rule: 2 and 3 face smaller and larger x, and 0 and
     * 1 face smaller and larger y. XOR with 1 therefore gives the opposite direction, so 2 ^ 1 is
     * 3 and 1 ^ 1 is 0.
     */
    private void updateEnemies() {
        if (enemyVisible && enemiesRun && chapter != 0) {
            // slot picks the heroSlots row that aiType 1 and aiType 5 enemies steer toward. It
            // grows by one for each enemy that passes the shared alive-and-visible check and is
            // capped at 3. The loop walks the list from the end, so the last enemy in the Vector
            // gets row 0. The fifth such enemy and every later one share row 3.
            int slot = 0;
            if (player != null) {
                int size = enemies.size();
                for (int index = size - 1; index >= 0; index--) {
                    GameState enemy;
                    if ((enemy = (GameState) enemies.elementAt(index)) != null) {
                        // An enemy in lifeState 2 stays in the list until respawnTimer is 0. Then
                        // its kill is counted, by its kind, and it is queued in deadEnemyQueue once.
                        if (enemy.lifeState == 2) {
                            if (enemy.respawnTimer == 0 && !deadEnemyQueue.contains(enemy)) {
                                onKill(enemy.type);
                                deadEnemyQueue.addElement(enemy);
                                needsRedraw = true;
                            }
                        } else if (enemy.lifeState != 1) {
                            // The block is labelled so the aiType 9 branch can leave early with
                            // break aiUpdate and go straight to the shared visibility and damage
                            // checks. A plain break inside the boss switch only leaves the switch,
                            // and it reaches the same checks.
                            aiUpdate: {
                                if (enemy.aiType == 3) {
                                    // aiType 3 enemies run a boss routine only while bossesRun is
                                    // true. Otherwise they do nothing in this block. They still
                                    // deal contact damage in the shared check further down,
                                    // because that check tests aiType 3 without looking at status.
                                    if (bossesRun) {
                                        // Boss behaviour, chosen by the boss's level
                                        switch (enemy.subType) {
                                            // Case 1 boss. Status 20 walks toward the player, 3
                                            // casts a skill, 30 waits for the skill to end, and 2
                                            // is a melee swing. Status 5 is defeat. Statuses 20,
                                            // 3, 30, 2 and 5 each end the update with a break.
                                            // Only status 0 and unlisted statuses go on to the hp
                                            // check and the choice of the next move.
                                            case 1:
                                                {
                                                    if (enemy.state == 0) {
                                                        enemy.setAction(0);
                                                    } else {
                                                        if (enemy.state == 20) {
                                                            enemy.setAction(1);
                                                            int dx;
                                                            // The boss closes in 1 px per frame with a light
                                                            // shake. It starts walking when farther than 85 px
                                                            // and stops once within 70 px. The 70 to 85 px gap
                                                            // keeps it from switching on and off every frame
                                                            // near the edge.
                                                            if (enemy.x - player.x > 0) {
                                                                dx = -1;
                                                            } else {
                                                                dx = 1;
                                                            }
                                                            setShake(2, 1, 1);
                                                            moveActor(enemy, dx, 0);
                                                            if (Math.abs(enemy.x - player.x) < 70) {
                                                                enemy.state = 0;
                                                            }
                                                            break;
                                                        }
                                                        // This runs on every update while status is 5.
                                                        // onKill, resetBossState and setting bossBeaten all
                                                        // repeat until something outside this method changes
                                                        // the state.
                                                        if (enemy.state == 5) {
                                                            enemy.setAction(0);
                                                            onKill(enemy.type);
                                                            resetBossState();
                                                            bossBeaten = true;
                                                            break;
                                                        }
                                                        if (enemy.state == 3) {
                                                            // Skill type 9 uses action 3 and releases on frame
                                                            // 10. Other types use action 4 and release on frame
                                                            // 0, except type 10, which releases on frame 14.
                                                            if (activeEffect.skillType == 9) {
                                                                enemy.setAction(3);
                                                                if (enemy.sprite.getFrame() == 10 && bossAiLevel == 0) {
                                                                    bossAiLevel = 1;
                                                                    skillEffects.addElement(activeEffect);
                                                                }
                                                            } else {
                                                                enemy.setAction(4);
                                                                if ((activeEffect.skillType != 10 && enemy.sprite.getFrame() == 0
                                                                        || activeEffect.skillType == 10 && enemy.sprite.getFrame() == 14)
                                                                        && bossAiLevel == 0) {
                                                                    bossAiLevel = 1;
                                                                    skillEffects.addElement(activeEffect);
                                                                }
                                                            }
                                                            // After the cast animation, status 30 holds the boss
                                                            // idle until activeEffect reports it is no longer
                                                            // active.
                                                            if (enemy.sprite.isFinished()) {
                                                                enemy.state = 30;
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.state == 30) {
                                                            enemy.setAction(0);
                                                            if (!activeEffect.active) {
                                                                activeEffect = null;
                                                                enemy.state = 0;
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.state == 2) {
                                                            enemy.setAction(2);
                                                            if (enemy.sprite.getFrame() == 9) {
                                                                setShake(1, 4, 2);
                                                            }
                                                            if (enemy.sprite.isFinished()) {
                                                                enemy.state = 0;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    // Defeat is detected here and played out on later
                                                    // updates by the status 5 branch. Clearing
                                                    // effectLists, bossBeaten and inputEnabled and idling the
                                                    // player all happen once, on this update.
                                                    if (enemy.hp <= 0) {
                                                        enemy.state = 5;
                                                        effectLists = null;
                                                        bossBeaten = false;
                                                        inputEnabled = false;
                                                        startFlash(16711680, 6);
                                                        player.updateFacing(true);
                                                        break;
                                                    }
                                                    // Once more than 5 combo hits have landed, the
                                                    // cooldown is filled so the boss can act right away.
                                                    if (comboCount > 5) {
                                                        comboCount = 0;
                                                        enemy.attackTimer = enemy.attackDelay;
                                                    }
                                                    if (Math.abs(enemy.x - player.x) > 85) {
                                                        enemy.state = 20;
                                                        break;
                                                    }
                                                    if (enemy.attackTimer < enemy.attackDelay) {
                                                        enemy.attackTimer++;
                                                        break;
                                                    }
                                                    boolean useSkill = false;
                                                    // A skill is forced once attackCount reaches
                                                    // attackLimit. Otherwise it comes from a 20 in 100
                                                    // roll. Melee swings and idle waits both raise
                                                    // attackCount.
                                                    if (attackCount >= attackLimit || GameUtil.random(100) < 20) {
                                                        useSkill = true;
                                                        activeEffect = new SkillEffect(this, enemy);
                                                        bossSkillTypes = new byte[]{9, 10, 11, 12};
                                                        // The index is random(100) / 25. It stays within the
                                                        // four entries only while random(100) returns values
                                                        // below 100. Example: 0 to 24 picks 9, and 75 to 99
                                                        // picks 12.
                                                        activeEffect.startSkill(bossSkillTypes[GameUtil.random(100) / 25]);
                                                    }
                                                    if (useSkill) {
                                                        attackCount = 0;
                                                        enemy.attackTimer = 0;
                                                        enemy.hitCount = 0;
                                                        bossAiLevel = 0;
                                                        enemy.state = 3;
                                                        break;
                                                    }
                                                    boolean inReach = false;
                                                    if (Math.abs(player.x - enemy.x) < enemy.attackRangeX
                                                            && Math.abs(player.y - enemy.y) < enemy.attackRangeY) {
                                                        inReach = true;
                                                    }
                                                    if (inReach) {
                                                        enemy.state = 2;
                                                        enemy.attackTimer = 0;
                                                        enemy.counter = 0;
                                                        attackCount++;
                                                        break;
                                                    }
                                                    // When the player is out of reach, counter runs from
                                                    // 0 to 11 and then adds to attackCount. Waiting
                                                    // therefore also leads to a forced skill, at about
                                                    // one count per 12 updates.
                                                    if (enemy.counter > 10) {
                                                        attackCount++;
                                                        enemy.counter = 0;
                                                        break;
                                                    }
                                                    enemy.counter++;
                                                    break;
                                                }
                                            // Case 2 boss. It has a dash along one axis (status
                                            // 20) and, once below half hp, a vanish and reappear
                                            // cycle driven by phase. Phase 1 with bossReappearing false
                                            // plays the vanish. Phase 2 waits hidden for bossTimer
                                            // frames. Phase 1 with bossReappearing true plays the
                                            // reappear.
                                            case 2:
                                                {
                                                    short targetX = player.x;
                                                    short targetY = player.y;
                                                    if (enemy.state == 4) {
                                                        enemy.attackTimer = enemy.attackDelay;
                                                        break;
                                                    }
                                                    // attackCount counts dash frames here. Passing 15
                                                    // means 16 frames of dashing, after which the boss
                                                    // goes idle and the counter is cleared.
                                                    if (enemy.state == 20) {
                                                        attackCount++;
                                                        enemy.dash(16, enemy.speedX, enemy.speedY);
                                                        if (attackCount > 15) {
                                                            enemy.updateFacing(true);
                                                            attackCount = 0;
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.state == 5) {
                                                        enemy.setAction(22);
                                                        System.out.println(new StringBuffer()
                                                                .append("emy.spriteX.getFrame() =").append(enemy.sprite.getFrame())
                                                                .toString());
                                                        if (enemy.sprite.getFrame() == 2) {
                                                            startFlash(16711680, 6);
                                                        }
                                                        if (enemy.sprite.isFinished()) {
                                                            defeatBoss(enemy);
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.state == 2) {
                                                        enemy.attackTimer++;
                                                        break;
                                                    }
                                                    if (enemy.hp <= 0) {
                                                        bossBeaten = false;
                                                        enemy.state = 5;
                                                        effectLists = null;
                                                        break;
                                                    }
                                                    // The vanish needs hp at or below half of
                                                    // getMaxHp(), more than 10 combo hits, and the boss
                                                    // currently visible. Example: with max hp 400, it is
                                                    // possible from hp 200 down.
                                                    if (enemy.hp <= enemy.getMaxHp() / 2 && comboCount > 10 && enemy.visible) {
                                                        comboCount = 0;
                                                        enemy.phase = 1;
                                                    }
                                                    if (enemy.phase == 1) {
                                                        if (bossReappearing) {
                                                            enemy.visible = true;
                                                            enemy.setAction(21);
                                                            if (enemy.sprite.isFinished()) {
                                                                bossReappearing = false;
                                                                enemy.updateFacing(true);
                                                                enemy.phase = 0;
                                                                enemy.attackTimer = enemy.attackDelay;
                                                            }
                                                        } else {
                                                            enemy.setAction(20);
                                                            setShake(1, 2, 1);
                                                            if (enemy.sprite.isFinished()) {
                                                                bossReappearing = true;
                                                                // The boss stays hidden for 30 to 50 updates. Its
                                                                // path is cleared so it does not resume an old route
                                                                // when it reappears.
                                                                bossTimer = (short) GameUtil.randomRange(30, 50);
                                                                enemy.phase = 2;
                                                                enemy.visible = false;
                                                                if (enemy.path != null) {
                                                                    enemy.path.removeAllElements();
                                                                }
                                                            }
                                                        }
                                                    } else if (enemy.phase == 2 && --bossTimer < 0) {
                                                        // targetX and targetY were read at the start of this
                                                        // update, so the boss reappears on the player's
                                                        // current position.
                                                        enemy.setPosition(targetX, targetY);
                                                        enemy.phase = 1;
                                                    }
                                                    if (enemy.phase == 0) {
                                                        // This only runs while the player is not hidden and
                                                        // isOutside for the guard range is false. Otherwise
                                                        // the boss patrols. Statuses 2 and 20 are not
                                                        // filtered here; status 2 only counts attackTimer
                                                        // and breaks earlier.
                                                        if (!player.hidden && !enemy.isOutside(player.x, player.y, enemy.guardRangeX, enemy.guardRangeY)) {
                                                            enemy.attackTimer++;
                                                            if (!enemy.isOutside(player.x, player.y, enemy.chaseRangeX, enemy.chaseRangeY)) {
                                                                boolean attack = false;
                                                                if (!enemy.isOutside(player.x, player.y, enemy.attackRangeX, enemy.attackRangeY)) {
                                                                    // The boss compares horizontal distance against
                                                                    // vertical distance between the two y - height / 2
                                                                    // points. It then faces along the larger one. A tie
                                                                    // counts as vertical.
                                                                    if (Math.abs(player.x - enemy.x) > Math.abs(player.y
                                                                            - player.height / 2 - (enemy.y - enemy.height / 2))) {
                                                                        if (enemy.x - player.x <= 0) {
                                                                            enemy.direction = 3;
                                                                        } else if (enemy.x - player.x > 0) {
                                                                            enemy.direction = 2;
                                                                        }
                                                                        if (enemy.attackTimer >= enemy.attackDelay) {
                                                                            attack = true;
                                                                        }
                                                                    } else if (Math.abs(player.x - enemy.x) <= Math.abs(player.y
                                                                            - player.height / 2 - (enemy.y - enemy.height / 2))) {
                                                                        if (enemy.y - player.y <= 0) {
                                                                            enemy.direction = 1;
                                                                        } else if (enemy.y - player.y > 0) {
                                                                            enemy.direction = 0;
                                                                        }
                                                                        if (enemy.attackTimer >= enemy.attackDelay) {
                                                                            attack = true;
                                                                        }
                                                                    }
                                                                }
                                                                if (attack) {
                                                                    enemy.state = 2;
                                                                    enemy.attackOffsets = new short[7];
                                                                    enemy.attackTimer = 0;
                                                                    enemy.counter = 0;
                                                                } else if (enemy.counter > enemy.moveDelay) {
                                                                    steerToward(enemy, targetX, targetY);
                                                                }
                                                                enemy.counter++;
                                                                break;
                                                            }
                                                            if (enemy.attackTimer < enemy.attackDelay) {
                                                                steerToward(enemy, targetX, targetY);
                                                                break;
                                                            }
                                                            // A dash needs the cooldown done and the player
                                                            // lined up within one body width or height. The dash
                                                            // runs at twice baseSpeed. Example: baseSpeed 3
                                                            // gives 6. A baseSpeed above 63 wraps when doubled
                                                            // into a byte.
                                                            if (Math.abs(player.x - enemy.x) <= enemy.width) {
                                                                if (enemy.y - player.y <= 0) {
                                                                    enemy.direction = 1;
                                                                } else {
                                                                    enemy.direction = 0;
                                                                }
                                                                enemy.speedY = (byte) (enemy.baseSpeed << 1);
                                                                enemy.state = 20;
                                                                enemy.attackTimer = 0;
                                                                break;
                                                            }
                                                            if (Math.abs(player.y - enemy.y) <= enemy.height) {
                                                                if (enemy.x - player.x <= 0) {
                                                                    enemy.direction = 3;
                                                                } else {
                                                                    enemy.direction = 2;
                                                                }
                                                                enemy.speedX = (byte) (enemy.baseSpeed << 1);
                                                                enemy.state = 20;
                                                                enemy.attackTimer = 0;
                                                            }
                                                            break;
                                                        }
                                                        wander(enemy);
                                                    }
                                                    break;
                                                }
                                            // Case 3 boss. Status 2 needs no handling here. Skill
                                            // 13 is cast only while isOutside for the guard range
                                            // is true, with a 10 in 100 chance per update. Inside
                                            // that range it lines up on an axis and swings.
                                            case 3:
                                                {
                                                    short targetX = player.x;
                                                    short targetY = player.y;
                                                    // Status 4 only re-rolls the cooldown to a random
                                                    // point between 0 and attackDelay.
                                                    if (enemy.state == 4) {
                                                        enemy.attackTimer = (byte) GameUtil.randomRange(0, enemy.attackDelay);
                                                        break;
                                                    }
                                                    if (enemy.state == 5) {
                                                        if (enemy.sprite.getFrame() == 1) {
                                                            startFlash(16711680, 6);
                                                        }
                                                        if (enemy.sprite.isFinished()) {
                                                            defeatBoss(enemy);
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.state != 2) {
                                                        if (enemy.state == 3) {
                                                            // Phase 0 plays the cast and releases the effect on
                                                            // frame 9. Phase 1 holds until the effect ends, then
                                                            // returns the boss to idle with status 0 and phase
                                                            // 0.
                                                            if (enemy.phase == 0) {
                                                                enemy.setAction(20);
                                                                if (enemy.sprite.getFrame() == 9) {
                                                                    skillEffects.addElement(activeEffect);
                                                                }
                                                                if (enemy.sprite.isFinished()) {
                                                                    enemy.phase = 1;
                                                                }
                                                                break;
                                                            }
                                                            if (enemy.phase == 1) {
                                                                enemy.setAction(21);
                                                                if (!activeEffect.active) {
                                                                    activeEffect = null;
                                                                    enemy.state = 0;
                                                                    enemy.updateFacing(true);
                                                                    enemy.phase = 0;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        if (!enemy.isOutside(player.x, player.y, enemy.guardRangeX, enemy.guardRangeY)) {
                                                            enemy.attackTimer++;
                                                            boolean attack = false;
                                                            // A horizontal swing needs the player within
                                                            // attackRangeX and within height / 2 + 2 of the
                                                            // boss's vertical centre. A vertical swing mirrors
                                                            // this with width / 2 + 2. Facing is set even when
                                                            // the cooldown is not done yet.
                                                            if (Math.abs(player.x - enemy.x) < enemy.attackRangeX && Math.abs(player.y
                                                                    - player.height / 2 - (enemy.y - enemy.height / 2)) < enemy.height / 2 + 2) {
                                                                if (enemy.x - player.x <= 0) {
                                                                    enemy.direction = 3;
                                                                } else if (enemy.x - player.x > 0) {
                                                                    enemy.direction = 2;
                                                                }
                                                                if (enemy.attackTimer >= enemy.attackDelay) {
                                                                    attack = true;
                                                                }
                                                            } else if (Math.abs(player.y - player.height / 2 - (enemy.y - enemy.height / 2))
                                                                    < enemy.attackRangeY && Math.abs(player.x - enemy.x) < enemy.width / 2 + 2) {
                                                                if (enemy.y - player.y <= 0) {
                                                                    enemy.direction = 1;
                                                                } else if (enemy.y - player.y > 0) {
                                                                    enemy.direction = 0;
                                                                }
                                                                if (enemy.attackTimer >= enemy.attackDelay) {
                                                                    attack = true;
                                                                }
                                                            }
                                                            enemy.hitCount = 0;
                                                            if (attack) {
                                                                enemy.state = 2;
                                                                enemy.attackOffsets = new short[]{0, 0, 0, 0, 4, 4, 0};
                                                                enemy.attackTimer = 0;
                                                                enemy.counter = 0;
                                                            } else if (enemy.counter > enemy.moveDelay) {
                                                                steerToward(enemy, targetX, targetY);
                                                            }
                                                            enemy.counter++;
                                                            break;
                                                        }
                                                        if (GameUtil.random(100) < 10) {
                                                            enemy.state = 3;
                                                            (activeEffect = new SkillEffect(this, enemy)).startSkill(13);
                                                            // attackTimer starts at 10 after a skill rather than
                                                            // 0, so the next swing comes sooner.
                                                            enemy.attackTimer = 10;
                                                            enemy.counter = 0;
                                                            enemy.phase = 0;
                                                            break;
                                                        }
                                                        steerToward(enemy, targetX, targetY);
                                                    }
                                                    break;
                                                }
                                            // Case 4 boss. When the cooldown is ready and the
                                            // player is lined up, a random(1000) <= 800 roll picks
                                            // a melee swing. Otherwise a skill is used, split
                                            // evenly between casting skill 14 (phase 0) and a
                                            // creeping approach (phase 1, then phase 2).
                                            case 4:
                                                {
                                                    short targetX = player.x;
                                                    short targetY = player.y;
                                                    if (enemy.state == 4) {
                                                        // The cooldown is re-rolled into the upper half of
                                                        // attackDelay. Example: a delay of 20 gives 10 to
                                                        // 20.
                                                        enemy.attackTimer = (byte) GameUtil.randomRange(enemy.attackDelay >> 1, enemy.attackDelay);
                                                        break;
                                                    }
                                                    if (enemy.state == 5) {
                                                        // The last action in the sprite is used as the death
                                                        // animation.
                                                        enemy.setAction(enemy.sprite.getActionCount() - 1);
                                                        if (enemy.sprite.getFrame() == 1) {
                                                            startFlash(16711680, 6);
                                                        }
                                                        if (enemy.sprite.isFinished()) {
                                                            defeatBoss(enemy);
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.state != 2) {
                                                        if (enemy.state == 3) {
                                                            if (enemy.phase == 0) {
                                                                enemy.setAction(16);
                                                                if (enemy.sprite.getFrame() == 5) {
                                                                    skillEffects.addElement(activeEffect);
                                                                }
                                                                if (enemy.sprite.isFinished()) {
                                                                    enemy.updateFacing(true);
                                                                }
                                                                break;
                                                            }
                                                            if (enemy.phase == 1) {
                                                                enemy.setAction(17);
                                                                // The creep moves at a quarter of speedX and speedY
                                                                // on each axis still 10 px or more away. Java
                                                                // integer division truncates toward zero, so speeds
                                                                // of 3 or below give no movement. bossTimer = 20
                                                                // limits the creep to 20 updates before phase 2.
                                                                if (Math.abs(enemy.x - targetX) >= 10) {
                                                                    moveActor(enemy, enemy.speedX * (enemy.x > targetX ? -1 : 1) / 4,
                                                                            0);
                                                                }
                                                                if (Math.abs(enemy.y - targetY) >= 10) {
                                                                    moveActor(enemy, 0, enemy.speedY * (enemy.y > targetY ? -1 : 1) / 4);
                                                                }
                                                                if (--bossTimer <= 0) {
                                                                    enemy.phase = 2;
                                                                }
                                                                break;
                                                            }
                                                            if (enemy.phase == 2) {
                                                                enemy.setAction(18);
                                                                if (enemy.sprite.isFinished()) {
                                                                    enemy.updateFacing(true);
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        if (!enemy.isOutside(player.x, player.y, enemy.guardRangeX, enemy.guardRangeY)) {
                                                            enemy.attackTimer++;
                                                            boolean attack = false;
                                                            // Line-up is only tested once the cooldown is done,
                                                            // so facing does not change while waiting.
                                                            if (enemy.attackTimer >= enemy.attackDelay) {
                                                                if (Math.abs(player.x - enemy.x) < enemy.attackRangeX && Math.abs(player.y
                                                                        - player.height / 2 - (enemy.y - enemy.height / 2)) < enemy.height) {
                                                                    if (enemy.x - player.x <= 0) {
                                                                        enemy.direction = 3;
                                                                    } else if (enemy.x - player.x > 0) {
                                                                        enemy.direction = 2;
                                                                    }
                                                                    attack = true;
                                                                } else if (Math.abs(player.y - player.height / 2
                                                                        - (enemy.y - enemy.height / 2)) < enemy.attackRangeY
                                                                        && Math.abs(player.x - enemy.x) < enemy.width) {
                                                                    if (enemy.y - player.y <= 0) {
                                                                        enemy.direction = 1;
                                                                    } else if (enemy.y - player.y > 0) {
                                                                        enemy.direction = 0;
                                                                    }
                                                                    attack = true;
                                                                }
                                                            }
                                                            if (attack) {
                                                                if (GameUtil.random(1000) <= 800) {
                                                                    enemy.state = 2;
                                                                    enemy.attackOffsets = new short[7];
                                                                    enemy.attackTimer = 0;
                                                                } else {
                                                                    enemy.state = 3;
                                                                    enemy.attackTimer = 10;
                                                                    if (GameUtil.random(100) >= 50) {
                                                                        enemy.phase = 0;
                                                                        (activeEffect = new SkillEffect(this, enemy)).startSkill(14);
                                                                    } else {
                                                                        bossTimer = 20;
                                                                        enemy.phase = 1;
                                                                    }
                                                                }
                                                                enemy.counter = 0;
                                                            } else if (enemy.counter > enemy.moveDelay) {
                                                                steerToward(enemy, targetX, targetY);
                                                            }
                                                            enemy.counter++;
                                                            break;
                                                        }
                                                        steerToward(enemy, targetX, targetY);
                                                    }
                                                    break;
                                                }
                                            case 5:
                                                updateSummonerBoss(enemy);
                                                break;
                                            // Case 6 boss. It teleports (status 20) once more than
                                            // 3 combo hits have landed while in status 4. It casts
                                            // skill 16 on every sixth swing, and it can back off
                                            // when the player is more than 48 px away.
                                            case 6:
                                                {
                                                    if (enemy.state == 4) {
                                                        enemy.attackTimer = (byte) GameUtil.random(enemy.attackDelay);
                                                        if (comboCount > 3) {
                                                            enemy.state = 20;
                                                            comboCount = 0;
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.state == 20) {
                                                        // Spots the boss may reappear at
                                                        if (bossSpots == null) {
                                                            bossSpots = new short[][]{{141, 203}, {322, 207}, {131, 307},
                                                                    {323, 310}, {234, 265}};
                                                        }
                                                        switch (enemy.direction) {
                                                            case 0:
                                                                enemy.setAction(18);
                                                                break;
                                                            case 1:
                                                                // Facing 1 switches from action 16 to action 20
                                                                // while the boss is reappearing.
                                                                enemy.setAction(16 + (bossReappearing ? 4 : 0));
                                                                break;
                                                            case 2:
                                                                enemy.setAction(17);
                                                                break;
                                                            case 3:
                                                                enemy.setAction(19);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        if (enemy.phase == 1) {
                                                            // bossTimer 10 counts down through 0 to -1, so the
                                                            // boss stays hidden for 11 updates before landing on
                                                            // a random spot.
                                                            if (--bossTimer < 0) {
                                                                enemy.phase = 0;
                                                                int spot = GameUtil.random(bossSpots.length);
                                                                enemy.setPosition(bossSpots[spot][0], bossSpots[spot][1]);
                                                            }
                                                            break;
                                                        }
                                                        if (bossReappearing) {
                                                            enemy.visible = true;
                                                            if (enemy.sprite.isFinished()) {
                                                                bossReappearing = false;
                                                                enemy.updateFacing(true);
                                                                enemy.attackTimer = enemy.attackDelay;
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.sprite.isFinished()) {
                                                            bossReappearing = true;
                                                            bossTimer = 10;
                                                            enemy.phase = 1;
                                                            enemy.visible = false;
                                                            // Unlike the case 2 boss, path is used here without
                                                            // a null check, so this boss must have a path.
                                                            enemy.path.removeAllElements();
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.state == 2) {
                                                        if (enemy.sprite.getFrame() == 5) {
                                                            // The swing queues action 4 on each update where
                                                            // frame 5 is shown.
                                                            launchEnemyShot(enemy, 4, 0);
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.state == 3) {
                                                        // Phase 0 casts and releases the effect when the
                                                        // animation ends. Phase 1 holds until the effect
                                                        // ends. Phase 2 plays the recovery and then returns
                                                        // to idle.
                                                        if (enemy.phase == 0) {
                                                            enemy.setAction(24);
                                                            if (enemy.sprite.isFinished()) {
                                                                enemy.phase = 1;
                                                                skillEffects.addElement(activeEffect);
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.phase == 1) {
                                                            enemy.setAction(25);
                                                            if (!activeEffect.active) {
                                                                enemy.phase = 2;
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.phase == 2) {
                                                            enemy.setAction(26);
                                                            if (enemy.sprite.isFinished()) {
                                                                enemy.phase = 0;
                                                                enemy.updateFacing(true);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.state == 5) {
                                                        enemy.setAction(30);
                                                        if (enemy.sprite.getFrame() == 1) {
                                                            startFlash(16711680, 6);
                                                        }
                                                        if (enemy.sprite.isFinished()) {
                                                            defeatBoss(enemy);
                                                        }
                                                        break;
                                                    }
                                                    if (!player.hidden && !enemy.isOutside(player.x, player.y, enemy.guardRangeX, enemy.guardRangeY)) {
                                                        if (!enemy.isOutside(player.x, player.y, enemy.attackRangeX, enemy.attackRangeY)) {
                                                            // attack starts out true. It is cleared only by a
                                                            // retreat or an unfinished cooldown.
                                                            boolean attack = true;
                                                            int dx = enemy.x - player.x;
                                                            int dy = enemy.y - player.y;
                                                            int facing;
                                                            if (Math.abs(dx) >= Math.abs(dy)) {
                                                                if (dx > 0) {
                                                                    facing = 2;
                                                                } else {
                                                                    facing = 3;
                                                                }
                                                            } else if (dy > 0) {
                                                                facing = 0;
                                                            } else {
                                                                facing = 1;
                                                            }
                                                            // Beyond 48 px, a 20 in 100 roll makes the boss walk
                                                            // the opposite way with attackTimer 20. retreating
                                                            // blocks further rolls until the player comes within
                                                            // 48 px again.
                                                            if (!enemy.isOutside(player.x, player.y, 48, 48)) {
                                                                if (!enemy.retreating && GameUtil.random(100) < 20) {
                                                                    enemy.attackTimer = 20;
                                                                    enemy.state = 1;
                                                                    enemy.direction = (byte) (facing ^ 1);
                                                                    attack = false;
                                                                    enemy.retreating = true;
                                                                }
                                                            } else {
                                                                enemy.retreating = false;
                                                            }
                                                            if (enemy.attackTimer < enemy.attackDelay) {
                                                                enemy.attackTimer++;
                                                                attack = false;
                                                            }
                                                            if (attack) {
                                                                enemy.attackTimer = 0;
                                                                enemy.counter = 0;
                                                                enemy.attackOffsets = new short[7];
                                                                // Every sixth swing becomes skill 16 instead of a
                                                                // melee, and attackCount starts over.
                                                                if (++attackCount > 5) {
                                                                    enemy.phase = 0;
                                                                    (activeEffect = new SkillEffect(this, enemy)).startSkill(16);
                                                                    attackCount = 0;
                                                                    enemy.state = 3;
                                                                    break;
                                                                }
                                                                enemy.state = 2;
                                                            }
                                                            break;
                                                        }
                                                        // When isOutside for the attack range holds, the boss
                                                        // waits 11 updates on counter before steering.
                                                        // counter is not cleared on this path.
                                                        if (enemy.counter <= 10) {
                                                            enemy.counter++;
                                                            break;
                                                        }
                                                    }
                                                    steerToward(enemy, player.x, player.y);
                                                    break;
                                                }
                                            // Case 7 boss. Status 4 is ignored. Skill 17 is a 20
                                            // in 100 roll beyond 48 px. It can also jump onto the
                                            // player's recorded position through status 20: phase
                                            // 1 plays the leave, and phase 2 plays the arrival.
                                            case 7:
                                                {
                                                    if (enemy.state != 4) {
                                                        if (enemy.state == 2) {
                                                            if (enemy.sprite.getFrame() == 4) {
                                                                launchEnemyShot(enemy, 5, 0);
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.state == 20) {
                                                            if (enemy.phase == 1) {
                                                                switch (enemy.direction) {
                                                                    case 0:
                                                                        enemy.setAction(18);
                                                                        break;
                                                                    case 1:
                                                                        enemy.setAction(16);
                                                                        break;
                                                                    case 2:
                                                                        enemy.setAction(17);
                                                                        break;
                                                                    case 3:
                                                                        enemy.setAction(19);
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                if (enemy.sprite.isFinished()) {
                                                                    enemy.phase = 2;
                                                                    // Lands on bossSpots row 0, which holds the player's
                                                                    // position from when the jump was chosen, not the
                                                                    // player's current position.
                                                                    enemy.setPosition(bossSpots[0][0], bossSpots[0][1]);
                                                                }
                                                                break;
                                                            }
                                                            if (enemy.phase == 2) {
                                                                enemy.setAction(20);
                                                                if (enemy.sprite.isFinished()) {
                                                                    enemy.phase = 0;
                                                                    enemy.updateFacing(true);
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.state == 3) {
                                                            enemy.setAction(21);
                                                            if (enemy.sprite.getFrame() == 12) {
                                                                setShake(2, 1, 1);
                                                                skillEffects.addElement(activeEffect);
                                                            }
                                                            if (enemy.sprite.isFinished()) {
                                                                enemy.updateFacing(true);
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.state == 5) {
                                                            enemy.setAction(enemy.sprite.getActionCount() - 1);
                                                            if (enemy.sprite.getFrame() == 1) {
                                                                startFlash(16711680, 6);
                                                            }
                                                            if (enemy.sprite.isFinished()) {
                                                                defeatBoss(enemy);
                                                            }
                                                            break;
                                                        }
                                                        if (!player.hidden && !enemy.isOutside(player.x, player.y, enemy.guardRangeX, enemy.guardRangeY)) {
                                                            if (!enemy.isOutside(player.x, player.y, enemy.attackRangeX, enemy.attackRangeY)) {
                                                                boolean attack = true;
                                                                int dx = enemy.x - player.x;
                                                                int dy = enemy.y - player.y;
                                                                int facing;
                                                                if (Math.abs(dx) >= Math.abs(dy)) {
                                                                    if (dx > 0) {
                                                                        facing = 2;
                                                                    } else {
                                                                        facing = 3;
                                                                    }
                                                                } else if (dy > 0) {
                                                                    facing = 0;
                                                                } else {
                                                                    facing = 1;
                                                                }
                                                                // The skill roll comes first, and the retreat roll
                                                                // is made only if no skill was chosen. Both are made
                                                                // only while not already retreating.
                                                                if (!enemy.isOutside(player.x, player.y, 48, 48)) {
                                                                    if (!enemy.retreating) {
                                                                        if (GameUtil.random(100) < 20) {
                                                                            enemy.attackTimer = 0;
                                                                            (activeEffect = new SkillEffect(this, enemy)).startSkill(17);
                                                                            enemy.state = 3;
                                                                            break;
                                                                        }
                                                                        if (GameUtil.random(100) < 20) {
                                                                            enemy.attackTimer = 20;
                                                                            enemy.state = 1;
                                                                            enemy.direction = (byte) (facing ^ 1);
                                                                            attack = false;
                                                                            enemy.retreating = true;
                                                                        }
                                                                    }
                                                                } else {
                                                                    enemy.retreating = false;
                                                                }
                                                                if (enemy.attackTimer < enemy.attackDelay) {
                                                                    enemy.attackTimer++;
                                                                    break;
                                                                }
                                                                if (attack) {
                                                                    enemy.attackTimer = 0;
                                                                    enemy.counter = 0;
                                                                    enemy.direction = (byte) facing;
                                                                    enemy.attackOffsets = new short[7];
                                                                    enemy.retreating = false;
                                                                    enemy.state = 2;
                                                                }
                                                            } else if (enemy.counter > 10) {
                                                                enemy.phase = 1;
                                                            } else {
                                                                enemy.phase = 0;
                                                                enemy.counter++;
                                                            }
                                                        } else {
                                                            enemy.phase = 0;
                                                            wander(enemy);
                                                        }
                                                        // Phase 1 is set after 11 updates with isOutside for
                                                        // the attack range true. A 5 in 100 roll then starts
                                                        // the jump, and otherwise the boss steers one step
                                                        // and drops back to phase 0.
                                                        if (enemy.phase == 1) {
                                                            if (GameUtil.random(100) <= 5) {
                                                                enemy.state = 20;
                                                                // Reuses bossSpots when it exists and overwrites row
                                                                // 0. If the case 6 boss made the five-row array, one
                                                                // of its spots changes to the player's position.
                                                                if (bossSpots == null) {
                                                                    bossSpots = new short[1][2];
                                                                }
                                                                bossSpots[0][0] = player.x;
                                                                bossSpots[0][1] = player.y;
                                                                break;
                                                            }
                                                            steerToward(enemy, player.x, player.y);
                                                            enemy.phase = 0;
                                                        }
                                                    }
                                                    break;
                                                }
                                            // Case 8 boss. Its skill lives in its own enemy.skillEffect
                                            // field rather than the shared activeEffect. Every
                                            // sixth swing, when strikeCount passes 5, becomes
                                            // skill 18.
                                            case 8:
                                                {
                                                    short targetX = player.x;
                                                    short targetY = player.y;
                                                    if (enemy.state == 4) {
                                                        enemy.attackTimer = (byte) GameUtil.random(enemy.attackDelay);
                                                        break;
                                                    }
                                                    if (enemy.state == 5) {
                                                        enemy.setAction(enemy.sprite.getActionCount() - 1);
                                                        if (enemy.sprite.getFrame() == 1) {
                                                            startFlash(16711680, 6);
                                                        }
                                                        if (enemy.sprite.isFinished()) {
                                                            defeatBoss(enemy);
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.state != 2) {
                                                        if (enemy.state == 3) {
                                                            if (enemy.phase == 0) {
                                                                enemy.setAction(16);
                                                                if (enemy.sprite.getFrame() == 8) {
                                                                    skillEffects.addElement(enemy.skillEffect);
                                                                }
                                                                if (enemy.sprite.isFinished()) {
                                                                    enemy.phase = 1;
                                                                }
                                                                break;
                                                            }
                                                            if (enemy.phase == 1) {
                                                                enemy.setAction(17);
                                                                if (!enemy.skillEffect.active) {
                                                                    enemy.updateFacing(true);
                                                                    enemy.skillEffect = null;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        if (!player.hidden && !enemy.isOutside(player.x, player.y, enemy.guardRangeX, enemy.guardRangeY)) {
                                                            enemy.attackTimer++;
                                                            boolean attack = false;
                                                            if (Math.abs(player.x - enemy.x) < enemy.attackRangeX && Math.abs(player.y
                                                                    - player.height / 2 - (enemy.y - enemy.height / 2)) < enemy.height / 2 + 2) {
                                                                if (enemy.x - player.x <= 0) {
                                                                    enemy.direction = 3;
                                                                } else if (enemy.x - player.x > 0) {
                                                                    enemy.direction = 2;
                                                                }
                                                                if (enemy.attackTimer >= enemy.attackDelay) {
                                                                    attack = true;
                                                                }
                                                            } else if (Math.abs(player.y - player.height / 2 - (enemy.y - enemy.height / 2))
                                                                    < enemy.attackRangeY && Math.abs(player.x - enemy.x) < enemy.width / 2 + 2) {
                                                                if (enemy.y - player.y <= 0) {
                                                                    enemy.direction = 1;
                                                                } else if (enemy.y - player.y > 0) {
                                                                    enemy.direction = 0;
                                                                }
                                                                if (enemy.attackTimer >= enemy.attackDelay) {
                                                                    attack = true;
                                                                }
                                                            }
                                                            if (attack) {
                                                                enemy.strikeCount++;
                                                                if (enemy.strikeCount > 5) {
                                                                    enemy.state = 3;
                                                                    enemy.strikeCount = 0;
                                                                    enemy.phase = 0;
                                                                    enemy.skillEffect = new SkillEffect(this, enemy);
                                                                    enemy.skillEffect.startSkill(18);
                                                                } else {
                                                                    enemy.state = 2;
                                                                    // The seven offsets used by this boss's swing,
                                                                    // counting down from 8 to 0.
                                                                    enemy.attackOffsets = new short[]{8, 6, 4, 2, 0, 0, 0};
                                                                }
                                                                enemy.attackTimer = 0;
                                                                enemy.counter = 0;
                                                            } else if (enemy.counter > enemy.moveDelay) {
                                                                steerToward(enemy, targetX, targetY);
                                                            }
                                                            enemy.counter++;
                                                            break;
                                                        }
                                                        wander(enemy);
                                                    }
                                                    break;
                                                }
                                            // Case 9 boss. It teleports next to the player's
                                            // recorded position. After its fourth teleport it
                                            // casts skill 19.
                                            case 9:
                                                {
                                                    if (enemy.state != 4 && enemy.state != 2) {
                                                        if (enemy.state == 20) {
                                                            if (enemy.phase == 1) {
                                                                int offsetX = 0;
                                                                int offsetY = 0;
                                                                int action = 0;
                                                                switch (enemy.direction) {
                                                                    case 0:
                                                                        // The arrival point is offset by one player height
                                                                        // or width from the recorded spot, depending on
                                                                        // facing, and the arrival uses the leave action + 4.
                                                                        // Example: facing 2 plays action 17 and then 21,
                                                                        // landing player.width to the right of the recorded
                                                                        // x.
                                                                        offsetY = player.height;
                                                                        action = 18;
                                                                        break;
                                                                    case 1:
                                                                        offsetY = -player.height;
                                                                        action = 16;
                                                                        break;
                                                                    case 2:
                                                                        offsetX = player.width;
                                                                        action = 17;
                                                                        break;
                                                                    case 3:
                                                                        offsetX = -player.width;
                                                                        action = 19;
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                enemy.setAction(action);
                                                                if (enemy.sprite.isFinished()) {
                                                                    enemy.setAction(action + 4);
                                                                    enemy.phase = 2;
                                                                    enemy.setPosition(bossSpots[0][0] + offsetX, bossSpots[0][1] + offsetY);
                                                                }
                                                                break;
                                                            }
                                                            if (enemy.phase == 2 && enemy.sprite.isFinished()) {
                                                                enemy.phase = 0;
                                                                enemy.attackTimer = enemy.attackDelay;
                                                                enemy.updateFacing(true);
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.state == 3) {
                                                            if (enemy.phase == 0) {
                                                                // The effect is released as soon as the skill
                                                                // starts. Phase 1 then waits for the directional
                                                                // cast animation to end.
                                                                skillEffects.addElement(activeEffect);
                                                                switch (enemy.direction) {
                                                                    case 0:
                                                                        enemy.setAction(26);
                                                                        break;
                                                                    case 1:
                                                                        enemy.setAction(24);
                                                                        break;
                                                                    case 2:
                                                                        enemy.setAction(25);
                                                                        break;
                                                                    case 3:
                                                                        enemy.setAction(27);
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                enemy.phase = 1;
                                                                break;
                                                            }
                                                            if (enemy.phase == 1 && enemy.sprite.isFinished()) {
                                                                enemy.phase = 0;
                                                                enemy.updateFacing(true);
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.state == 5) {
                                                            enemy.setAction(enemy.sprite.getActionCount() - 1);
                                                            if (enemy.sprite.getFrame() == 1) {
                                                                startFlash(16711680, 6);
                                                            }
                                                            if (enemy.sprite.isFinished()) {
                                                                defeatBoss(enemy);
                                                            }
                                                            break;
                                                        }
                                                        if (!player.hidden && !enemy.isOutside(player.x, player.y, enemy.guardRangeX, enemy.guardRangeY)) {
                                                            enemy.attackTimer++;
                                                            boolean attack = false;
                                                            if (Math.abs(player.x - enemy.x) < enemy.attackRangeX && Math.abs(player.y
                                                                    - player.height / 2 - (enemy.y - enemy.height / 2)) < enemy.height / 2 + 2) {
                                                                if (enemy.x - player.x <= 0) {
                                                                    enemy.direction = 3;
                                                                } else if (enemy.x - player.x > 0) {
                                                                    enemy.direction = 2;
                                                                }
                                                                if (enemy.attackTimer >= enemy.attackDelay) {
                                                                    attack = true;
                                                                }
                                                            } else if (Math.abs(player.y - player.height / 2 - (enemy.y - enemy.height / 2))
                                                                    < enemy.attackRangeY && Math.abs(player.x - enemy.x) < enemy.width / 2 + 2) {
                                                                if (enemy.y - player.y <= 0) {
                                                                    enemy.direction = 1;
                                                                } else if (enemy.y - player.y > 0) {
                                                                    enemy.direction = 0;
                                                                }
                                                                if (enemy.attackTimer >= enemy.attackDelay) {
                                                                    attack = true;
                                                                }
                                                            }
                                                            if (attack) {
                                                                enemy.state = 2;
                                                                enemy.attackOffsets = new short[7];
                                                                enemy.attackTimer = 0;
                                                                enemy.counter = 0;
                                                            } else if (enemy.counter > enemy.moveDelay) {
                                                                enemy.phase = 1;
                                                            }
                                                            enemy.counter++;
                                                        } else {
                                                            enemy.phase = 0;
                                                            wander(enemy);
                                                        }
                                                        if (enemy.phase == 1) {
                                                            // random(100) <= 8 starts a teleport and counts it
                                                            // in attackCount. Otherwise the boss steers one step
                                                            // and returns to phase 0.
                                                            if (GameUtil.random(100) <= 8) {
                                                                enemy.state = 20;
                                                                attackCount++;
                                                                if (bossSpots == null) {
                                                                    bossSpots = new short[1][2];
                                                                }
                                                                bossSpots[0][0] = player.x;
                                                                bossSpots[0][1] = player.y;
                                                            } else {
                                                                steerToward(enemy, player.x, player.y);
                                                                enemy.phase = 0;
                                                            }
                                                        }
                                                        // This is tested after the teleport roll. The
                                                        // teleport that brings attackCount to 4 has its
                                                        // status 20 replaced by the skill in the same
                                                        // update.
                                                        if (attackCount > 3) {
                                                            enemy.state = 3;
                                                            attackCount = 0;
                                                            enemy.phase = 0;
                                                            enemy.attackTimer = 0;
                                                            (activeEffect = new SkillEffect(this, enemy)).startSkill(19);
                                                        }
                                                    }
                                                    break;
                                                }
                                            // Case 10 boss. The skill type is chosen when the
                                            // swing starts: 21 when the player is more than 40 px
                                            // away, 20 when closer. It is released and cleared on
                                            // frame 4 of the swing.
                                            case 10:
                                                {
                                                    if (enemy.state == 4) {
                                                        enemy.attackTimer = (byte) GameUtil.random(enemy.attackDelay);
                                                        break;
                                                    }
                                                    if (enemy.state == 2) {
                                                        if (enemy.sprite.getFrame() == 4) {
                                                            skillEffects.addElement(enemy.skillEffect);
                                                            enemy.skillEffect = null;
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.state == 5) {
                                                        if (enemy.sprite.getFrame() == 1) {
                                                            startFlash(16711680, 6);
                                                        }
                                                        if (enemy.sprite.isFinished()) {
                                                            defeatBoss(enemy);
                                                        }
                                                        break;
                                                    }
                                                    if (!player.hidden && !enemy.isOutside(player.x, player.y, enemy.guardRangeX, enemy.guardRangeY)) {
                                                        enemy.attackTimer++;
                                                        boolean attack = false;
                                                        boolean farAway = false;
                                                        int facing = 0;
                                                        if (Math.abs(player.x - enemy.x) < enemy.attackRangeX && Math.abs(player.y
                                                                - player.height / 2 - (enemy.y - enemy.height / 2)) < enemy.height) {
                                                            if (enemy.x - player.x <= 0) {
                                                                facing = 3;
                                                            } else if (enemy.x - player.x > 0) {
                                                                facing = 2;
                                                            }
                                                            if (enemy.attackTimer >= enemy.attackDelay) {
                                                                attack = true;
                                                            }
                                                        } else if (Math.abs(player.y - player.height / 2 - (enemy.y - enemy.height / 2))
                                                                < enemy.attackRangeY && Math.abs(player.x - enemy.x) < enemy.width) {
                                                            if (enemy.y - player.y <= 0) {
                                                                facing = 1;
                                                            } else if (enemy.y - player.y > 0) {
                                                                facing = 0;
                                                            }
                                                            if (enemy.attackTimer >= enemy.attackDelay) {
                                                                attack = true;
                                                            }
                                                        }
                                                        // A retreat roll here clears attack, so a swing
                                                        // cannot start in the same update. retreating also
                                                        // stops counter from advancing.
                                                        if (!enemy.isOutside(player.x, player.y, 40, 40)) {
                                                            if (!enemy.retreating && GameUtil.random(100) < 20) {
                                                                enemy.attackTimer = 20;
                                                                enemy.state = 1;
                                                                enemy.direction = (byte) (facing ^ 1);
                                                                attack = false;
                                                                enemy.retreating = true;
                                                            }
                                                            farAway = true;
                                                        } else {
                                                            enemy.retreating = false;
                                                        }
                                                        if (attack) {
                                                            enemy.attackTimer = 0;
                                                            enemy.counter = 0;
                                                            enemy.attackOffsets = new short[7];
                                                            enemy.direction = (byte) facing;
                                                            enemy.skillEffect = new SkillEffect(this, enemy);
                                                            enemy.retreating = false;
                                                            if (farAway) {
                                                                enemy.skillEffect.startSkill(21);
                                                            } else {
                                                                enemy.skillEffect.startSkill(20);
                                                            }
                                                            enemy.state = 2;
                                                            break;
                                                        }
                                                        // After 11 updates the boss steers toward the
                                                        // player, but only once the cooldown is done.
                                                        if (enemy.counter > 10 && !enemy.retreating) {
                                                            if (enemy.attackTimer >= enemy.attackDelay) {
                                                                steerToward(enemy, player.x, player.y);
                                                            }
                                                            break;
                                                        }
                                                        if (!enemy.retreating) {
                                                            enemy.counter++;
                                                        }
                                                        break;
                                                    }
                                                    // Reached when the player is hidden or isOutside for
                                                    // the guard range holds. The boss stops and patrols.
                                                    enemy.moving = false;
                                                    wander(enemy);
                                                    break;
                                                }
                                            // Case 11 boss. It follows the same flow as the case 1
                                            // boss, with different numbers. It walks at 4 px per
                                            // frame, starting beyond 100 px and stopping within 90
                                            // px. It always uses skill 10, released on frame 7.
                                            // Its swing queues action 3 on frame 11.
                                            case 11:
                                                {
                                                    if (enemy.state == 0) {
                                                        enemy.setAction(0);
                                                    } else {
                                                        if (enemy.state == 20) {
                                                            int dx;
                                                            if (enemy.x - player.x < 0) {
                                                                enemy.setAction(1);
                                                                dx = 4;
                                                            } else {
                                                                enemy.setAction(2);
                                                                dx = -4;
                                                            }
                                                            setShake(2, 1, 1);
                                                            moveActor(enemy, dx, 0);
                                                            if (Math.abs(enemy.x - player.x) < 90) {
                                                                enemy.state = 0;
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.state == 5) {
                                                            enemy.setAction(5);
                                                            onKill(enemy.type);
                                                            resetBossState();
                                                            bossBeaten = true;
                                                            break;
                                                        }
                                                        if (enemy.state == 3) {
                                                            enemy.setAction(3);
                                                            if (enemy.sprite.getFrame() == 7 && bossAiLevel == 0) {
                                                                bossAiLevel = 1;
                                                                skillEffects.addElement(activeEffect);
                                                            }
                                                            if (enemy.sprite.isFinished()) {
                                                                enemy.state = 30;
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.state == 30) {
                                                            enemy.setAction(0);
                                                            // Unlike case 1, this boss checks activeEffect for
                                                            // null before waiting on it.
                                                            if (activeEffect != null && !activeEffect.active) {
                                                                activeEffect = null;
                                                                enemy.state = 0;
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.state == 2) {
                                                            enemy.setAction(4);
                                                            if (enemy.sprite.getFrame() == 11) {
                                                                launchEnemyShot(enemy, 3, 0);
                                                            }
                                                            if (enemy.sprite.isFinished()) {
                                                                enemy.state = 0;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    if (enemy.hp <= 0) {
                                                        enemy.state = 5;
                                                        effectLists = null;
                                                        bossBeaten = false;
                                                        inputEnabled = false;
                                                        player.updateFacing(true);
                                                        break;
                                                    }
                                                    if (comboCount > 5) {
                                                        comboCount = 0;
                                                        enemy.attackTimer = enemy.attackDelay;
                                                    }
                                                    if (Math.abs(enemy.x - player.x) > 100) {
                                                        enemy.state = 20;
                                                        break;
                                                    }
                                                    if (enemy.attackTimer < enemy.attackDelay) {
                                                        enemy.attackTimer++;
                                                        break;
                                                    }
                                                    boolean useSkill = false;
                                                    if (attackCount >= attackLimit || GameUtil.random(100) < 20) {
                                                        useSkill = true;
                                                        (activeEffect = new SkillEffect(this, enemy)).startSkill(10);
                                                    }
                                                    if (useSkill) {
                                                        attackCount = 0;
                                                        enemy.attackTimer = 0;
                                                        enemy.hitCount = 0;
                                                        bossAiLevel = 0;
                                                        enemy.state = 3;
                                                        break;
                                                    }
                                                    boolean inReach = false;
                                                    if (Math.abs(player.x - enemy.x) < enemy.attackRangeX
                                                            && Math.abs(player.y - enemy.y) < enemy.attackRangeY) {
                                                        inReach = true;
                                                    }
                                                    if (inReach) {
                                                        enemy.state = 2;
                                                        enemy.attackTimer = 0;
                                                        enemy.counter = 0;
                                                        attackCount++;
                                                        break;
                                                    }
                                                    if (enemy.counter > 10) {
                                                        attackCount++;
                                                        enemy.counter = 0;
                                                        break;
                                                    }
                                                    enemy.counter++;
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                } else if (enemy.aiType == 6) {
                                    // aiType 6 never moves. At zero hp it plays action 1 once. The
                                    // death effect is spawned a single time, guarded by
                                    // deathEffectPending. lifeState becomes 1 and onDeath runs
                                    // when the animation ends.
                                    if (enemy.state != 4) {
                                        if (enemy.state == 5) {
                                            if (enemy.deathEffectPending) {
                                                enemy.deathEffectPending = false;
                                                addEffectSprite(1, 0, enemy, 1);
                                            }
                                            enemy.setAction(1);
                                            if (enemy.sprite.isFinished()) {
                                                enemy.lifeState = 1;
                                                enemy.onDeath();
                                            }
                                        } else if (enemy.hp <= 0) {
                                            enemy.setAction(1);
                                            enemy.state = 5;
                                        } else {
                                            enemy.setAction(0);
                                        }
                                    } else {
                                        enemy.setAction(0);
                                    }
                                } else if (enemy.aiType == 7) {
                                    // aiType 7 wanders and homes in. It deals damage by touching
                                    // the player and then takes itself out of play with lifeState
                                    // 1, without a death animation.
                                    if (enemy.state != 5) {
                                        if (enemy.state == 4) {
                                            // A pending alert raises alertLevel and idles the
                                            // enemy. Otherwise status 4 turns straight into
                                            // wandering (status 1).
                                            if (enemy.alertPending) {
                                                enemy.alertLevel = 1;
                                                enemy.alertPending = false;
                                                enemy.updateFacing(true);
                                            } else {
                                                enemy.state = 1;
                                            }
                                        }
                                        if (!enemy.isOutside(player.x, player.y, enemy.guardRangeX, enemy.guardRangeY)) {
                                            int facing = 0;
                                            if (Math.abs(player.x - enemy.x) < enemy.attackRangeX
                                                    && Math.abs(player.y - player.height / 2 - (enemy.y - enemy.height / 2)) < enemy.height) {
                                                if (enemy.x - player.x <= 0) {
                                                    facing = 3;
                                                } else if (enemy.x - player.x > 0) {
                                                    facing = 2;
                                                }
                                            } else if (Math.abs(player.y - player.height / 2 - (enemy.y - enemy.height / 2)) < enemy.attackRangeY
                                                    && Math.abs(player.x - enemy.x) < enemy.width) {
                                                if (enemy.y - player.y <= 0) {
                                                    facing = 1;
                                                } else if (enemy.y - player.y > 0) {
                                                    facing = 0;
                                                }
                                            }
                                            if (!enemy.aggressive && !enemy.aggressive) {
                                                enemy.state = 1;
                                                // With alertLevel 0, a new random direction is
                                                // picked on every update. Once alerted, the
                                                // direction changes only when randomRange(0, 15)
                                                // rolls below 4.
                                                if (enemy.alertLevel == 0) {
                                                    enemy.direction = (byte) GameUtil.randomRange(0, 3);
                                                } else {
                                                    byte roll;
                                                    if ((roll = (byte) GameUtil.randomRange(0, 15)) < 4) {
                                                        enemy.direction = roll;
                                                    }
                                                }
                                            }
                                            if (!enemy.isOutside(player.x, player.y, 60, 60)) {
                                                if (!enemy.retreating && GameUtil.random(100) < 5) {
                                                    enemy.attackTimer = enemy.attackDelay;
                                                    enemy.state = 1;
                                                    enemy.direction = (byte) (facing ^ 1);
                                                    enemy.retreating = true;
                                                }
                                            } else {
                                                enemy.retreating = false;
                                            }
                                            // Steering happens only when counter is past 5, the
                                            // enemy is not retreating and attackTimer has reached
                                            // attackDelay. It then resets attackTimer, so the
                                            // enemy homes in once per cooldown.
                                            if (enemy.counter > 5 && !enemy.retreating && enemy.attackTimer >= enemy.attackDelay) {
                                                enemy.attackTimer = 0;
                                                steerToward(enemy, player.x, player.y);
                                            }
                                            if (!enemy.retreating) {
                                                enemy.counter++;
                                            }
                                            enemy.attackTimer++;
                                            // On contact it spawns the effect, shakes the screen
                                            // and applies the hit once. lifeState 1 keeps it from
                                            // acting again.
                                            if (enemy.sprite.collidesWith(player.sprite) && player.state != 5) {
                                                addEffectSprite(1, 0, enemy, 1);
                                                setShake(1, 5, 5);
                                                applyHit(enemy, player, 0);
                                                enemy.lifeState = 1;
                                            }
                                        } else {
                                            enemy.moving = false;
                                            enemy.state = 0;
                                            enemy.updateFacing(true);
                                        }
                                    }
                                } else if (enemy.aiType == 8) {
                                    // aiType 8 stands still and attacks only while alertLevel is
                                    // 0, once attackTimer passes attackDelay.
                                    if (enemy.state == 4) {
                                        enemy.attackTimer = (byte) GameUtil.randomRange(0, enemy.attackDelay);
                                        enemy.setAction(2);
                                        if (enemy.sprite.isFinished()) {
                                            enemy.setAction(0);
                                            // When an alert is pending, status stays 4 for this
                                            // update. On the next update alertPending is false, so
                                            // status returns to 0.
                                            if (enemy.alertPending) {
                                                enemy.alertLevel = 1;
                                                enemy.alertPending = false;
                                            } else {
                                                enemy.state = 0;
                                            }
                                        }
                                    }
                                    if (enemy.state == 5) {
                                        // The death animation faces the player: action 3 when the
                                        // player is to the left, action 4 otherwise.
                                        if (player.x < enemy.x) {
                                            enemy.setAction(3);
                                        } else {
                                            enemy.setAction(4);
                                        }
                                        if (enemy.sprite.isFinished()) {
                                            enemy.lifeState = 1;
                                        }
                                    } else {
                                        if (enemy.state == 2) {
                                            enemy.setAction(1);
                                            // The swing queues action 3 on each update where frame
                                            // 17 is shown.
                                            if (enemy.sprite.getFrame() == 17) {
                                                launchEnemyShot(enemy, 3, 0);
                                            }
                                            if (enemy.sprite.isFinished()) {
                                                enemy.setAction(0);
                                                enemy.state = 0;
                                            }
                                        }
                                        if (!enemy.isOutside(player.x, player.y, enemy.guardRangeX, enemy.guardRangeY)) {
                                            enemy.attackTimer++;
                                            if (enemy.alertLevel == 0 && enemy.attackTimer > enemy.attackDelay) {
                                                enemy.attackTimer = 0;
                                                enemy.state = 2;
                                            }
                                        }
                                    }
                                } else if (enemy.aiType == 9) {
                                    // aiType 9 chases along x at 4 px per frame and fires volleys.
                                    // Status 30 is the pause after a volley. Being hit in status 4
                                    // turns straight into a volley.
                                    if (enemy.state == 0) {
                                        enemy.setAction(0);
                                    } else if (enemy.state == 30) {
                                        enemy.setAction(11);
                                        if (enemy.sprite.isFinished()) {
                                            // After the pause, the enemy fires again if the
                                            // cooldown has passed attackDelay. Otherwise it starts
                                            // chasing.
                                            if (enemy.attackTimer > enemy.attackDelay) {
                                                enemy.attackTimer = 0;
                                                enemy.state = 2;
                                            } else {
                                                enemy.state = 20;
                                            }
                                        }
                                    } else {
                                        if (enemy.state == 4) {
                                            enemy.state = 2;
                                            break aiUpdate;
                                        }
                                        if (enemy.state == 20) {
                                            int dx;
                                            if (enemy.x - player.x < 0) {
                                                enemy.setAction(7);
                                                dx = 4;
                                            } else {
                                                enemy.setAction(5);
                                                dx = -4;
                                            }
                                            moveActor(enemy, dx, 0);
                                            // Stops chasing within 50 px. The reach check below
                                            // sends it chasing again only beyond 70 px, so it
                                            // settles between the two.
                                            if (Math.abs(enemy.x - player.x) < 50) {
                                                enemy.state = 0;
                                            }
                                            break aiUpdate;
                                        }
                                        if (enemy.state == 5) {
                                            enemy.setAction(12);
                                            if (enemy.sprite.isFinished()) {
                                                enemy.lifeState = 1;
                                            }
                                            break aiUpdate;
                                        }
                                        if (enemy.state == 2) {
                                            enemy.setAction(9);
                                            int frame = enemy.sprite.getFrame();
                                            short startX = 0;
                                            short startY = 0;
                                            int speedX = 0;
                                            int speedY = 0;
                                            // Fires a shot on every odd frame of the attack
                                            if (frame == 1 || frame == 3 || frame == 5 || frame == 7) {
                                                Sprite shot = new Sprite(this);
                                                switch (frame) {
                                                    case 1:
                                                        startX = enemy.x;
                                                        startY = enemy.y;
                                                        speedX = -3;
                                                        speedY = 10;
                                                        break;
                                                    case 3:
                                                        startX = enemy.x;
                                                        startY = enemy.y;
                                                        speedX = -1;
                                                        speedY = 12;
                                                        break;
                                                    case 5:
                                                        startX = enemy.x;
                                                        startY = enemy.y;
                                                        speedX = 1;
                                                        speedY = 12;
                                                        break;
                                                    case 7:
                                                        startX = enemy.x;
                                                        startY = enemy.y;
                                                        speedX = 3;
                                                        speedY = 10;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                shot.setPosition(startX + (byte) GameUtil.randomRange(-1, 1), startY + (byte) GameUtil.randomRange(-1, 1));
                                                shot.speedX = (byte) speedX;
                                                shot.speedY = (byte) speedY;
                                                shot.sprite = Draw.loadSprite(SkillEffect.skillNames[33] + ".sprite", SkillEffect.skillNames[33]);
                                                shot.sprite.setAction(0);
                                                shot.direction = enemy.direction;
                                                // Kind 7 makes the shot loop below move it in a
                                                // straight line and remove it once isOffScreen holds. The
                                                // shot copies the shooter's attack stats so applyHit
                                                // scores it like the shooter.
                                                shot.kind = 7;
                                                shot.width = 10;
                                                shot.height = 10;
                                                shot.defense = enemy.defense;
                                                shot.attack = enemy.attack;
                                                shot.critRate = enemy.attackBonus;
                                                shot.hitRate = enemy.hitRate;
                                                enemyShots.addElement(shot);
                                                needsRedraw = true;
                                                enemy.shotCount++;
                                            }
                                            // If each of the four firing frames is seen once per
                                            // loop of action 9, reaching 12 shots takes three
                                            // loops.
                                            if (enemy.shotCount >= 12 && enemy.sprite.isFinished()) {
                                                enemy.state = 30;
                                                enemy.shotCount = 0;
                                                enemy.attackTimer = 0;
                                            }
                                            break aiUpdate;
                                        }
                                    }
                                    // Statuses 0 and 30, and any status not handled above, reach
                                    // this check. Beyond 70 px inside the attack range the enemy
                                    // chases instead of firing.
                                    boolean inReach = false;
                                    if (Math.abs(player.x - enemy.x) < enemy.attackRangeX && Math.abs(player.y - enemy.y) < enemy.attackRangeY) {
                                        if (Math.abs(player.x - enemy.x) > 70) {
                                            enemy.state = 20;
                                        } else {
                                            inReach = true;
                                        }
                                    }
                                    if (inReach) {
                                        if (enemy.attackTimer > enemy.attackDelay) {
                                            enemy.attackTimer = 0;
                                            enemy.state = 2;
                                        } else {
                                            enemy.attackTimer++;
                                        }
                                    } else {
                                        enemy.attackTimer++;
                                    }
                                }
                            }
                            // Only live, visible enemies that are not in status 5 or 6 get the
                            // shared part. An enemy that went invisible while vanishing does not
                            // use up a heroSlots row.
                            if (enemy.lifeState == 0 && enemy.state != 5 && enemy.state != 6 && enemy.visible) {
                                if ((enemy.state == 2 || enemy.aiType == 3) && player.targetable) {
                                    // This returns from the whole method, not just from this
                                    // enemy. Once the player's hp is zero or below, the first
                                    // enemy that reaches here ends the update for the frame. That
                                    // enemy must be attacking, or be any aiType 3 enemy, and the
                                    // player must be vulnerable. The rest of the enemy loop, the
                                    // fireDelay countdown and the shot loop are then all skipped
                                    // until the next call.
                                    if (player.hp <= 0) {
                                        return;
                                    }
                                    // Contact damage for aiType 3 needs only sprite overlap. It
                                    // applies on every update they touch while the player is
                                    // vulnerable.
                                    if (enemy.aiType == 3 && GameUtil.spritesOverlap(enemy.sprite, player.sprite, 1, 0)) {
                                        applyHit(enemy, player, 0);
                                    }
                                }
                                // aiType 1 approaches its heroSlots point instead of the player.
                                // It still lines up on and attacks the player.
                                if (enemy.aiType == 1) {
                                    byte level = enemy.subType;
                                    short targetX = heroSlots[slot][0];
                                    short targetY = heroSlots[slot][1];
                                    if (enemy.state == 4) {
                                        // Uses level % 10, so levels 3 and 13 behave alike. %
                                        // binds tighter than <<. Example: level 13 gives 3, a
                                        // minimum of 14 and a re-roll between 14 and 20.
                                        if (enemy.attackTimer < (level % 10 << 2) + 2) {
                                            enemy.attackTimer = (byte) GameUtil.randomRange((level % 10 << 2) + 2, level % 10 * 5 + 5);
                                        }
                                    } else if (enemy.state != 5 && enemy.state != 2) {
                                        if (!player.hidden && !enemy.isOutside(player.x, player.y, enemy.guardRangeX, enemy.guardRangeY)) {
                                            enemy.attackTimer++;
                                            boolean attack = false;
                                            if (Math.abs(player.x - enemy.x) < enemy.attackRangeX
                                                    && Math.abs(player.y - player.height / 2 - (enemy.y - enemy.height / 2)) < enemy.height / 2 + 2) {
                                                if (enemy.x - player.x <= 0) {
                                                    enemy.direction = 3;
                                                } else if (enemy.x - player.x > 0) {
                                                    enemy.direction = 2;
                                                }
                                                if (enemy.attackTimer >= enemy.attackDelay) {
                                                    attack = true;
                                                }
                                            } else if (Math.abs(player.y - player.height / 2 - (enemy.y - enemy.height / 2)) < enemy.attackRangeY
                                                    && Math.abs(player.x - enemy.x) < enemy.width / 2 + 2) {
                                                if (enemy.y - player.y <= 0) {
                                                    enemy.direction = 1;
                                                } else if (enemy.y - player.y > 0) {
                                                    enemy.direction = 0;
                                                }
                                                if (enemy.attackTimer >= enemy.attackDelay) {
                                                    attack = true;
                                                }
                                            }
                                            // hitCount is cleared on every update the enemy is
                                            // engaged.
                                            enemy.hitCount = 0;
                                            if (attack) {
                                                enemy.state = 2;
                                                enemy.attackOffsets = new short[7];
                                                enemy.attackTimer = 0;
                                                enemy.counter = 0;
                                            } else if (enemy.counter > enemy.moveDelay) {
                                                steerToward(enemy, targetX, targetY);
                                            }
                                            enemy.counter++;
                                        } else {
                                            wander(enemy);
                                        }
                                    }
                                } else if (enemy.aiType == 2) {
                                    // aiType 2 keeps its distance and backs off. Its swing queues
                                    // action 1 up to level 9 and action 5 from level 10.
                                    byte level = enemy.subType;
                                    if (enemy.state == 4) {
                                        // The cooldown is re-rolled between 2 × level + 2 and 3 ×
                                        // level + 5. Example: level 4 gives 10 to 17.
                                        enemy.attackTimer = (byte) GameUtil.randomRange((level << 1) + 2, level * 3 + 5);
                                    } else if (enemy.state == 2) {
                                        if (enemy.sprite.getFrame() == 4) {
                                            if (level <= 9) {
                                                launchEnemyShot(enemy, 1, 0);
                                            } else if (level >= 10) {
                                                launchEnemyShot(enemy, 5, 0);
                                            }
                                        }
                                    } else if (enemy.state != 5) {
                                        if (!player.hidden && !enemy.isOutside(player.x, player.y, enemy.guardRangeX, enemy.guardRangeY)) {
                                            if (!enemy.isOutside(player.x, player.y, enemy.attackRangeX, enemy.attackRangeY)) {
                                                boolean attack = true;
                                                int dx = enemy.x - player.x;
                                                int dy = enemy.y - player.y;
                                                int facing;
                                                if (Math.abs(dx) >= Math.abs(dy)) {
                                                    if (dx > 0) {
                                                        facing = 2;
                                                    } else {
                                                        facing = 3;
                                                    }
                                                } else if (dy > 0) {
                                                    facing = 0;
                                                } else {
                                                    facing = 1;
                                                }
                                                if (!enemy.isOutside(player.x, player.y, 48, 48)) {
                                                    // The retreat chance grows 10 in 100 per level. From
                                                    // level 10 it succeeds as long as random(100) stays
                                                    // below 100.
                                                    if (!enemy.retreating && GameUtil.random(100) < level * 10) {
                                                        enemy.attackTimer = 20;
                                                        enemy.state = 1;
                                                        enemy.direction = (byte) (facing ^ 1);
                                                        attack = false;
                                                        enemy.retreating = true;
                                                    }
                                                } else {
                                                    enemy.retreating = false;
                                                }
                                                if (enemy.attackTimer < enemy.attackDelay) {
                                                    enemy.attackTimer++;
                                                } else if (attack) {
                                                    enemy.attackTimer = 0;
                                                    enemy.counter = 0;
                                                    enemy.direction = (byte) facing;
                                                    enemy.attackOffsets = new short[7];
                                                    enemy.state = 2;
                                                }
                                            } else if (enemy.counter > 10) {
                                                steerToward(enemy, player.x, player.y);
                                            } else {
                                                enemy.counter++;
                                            }
                                        } else {
                                            enemy.moving = false;
                                            wander(enemy);
                                        }
                                    }
                                } else if (enemy.aiType == 5) {
                                    // aiType 5 charges at double speed with moveMode 4 toward its
                                    // heroSlots point. Whenever it falls back to patrolling, speed
                                    // and moveMode are reset to base.
                                    byte level = enemy.subType;
                                    short targetX = heroSlots[slot][0];
                                    short targetY = heroSlots[slot][1];
                                    if (enemy.state == 4) {
                                        // Example: level 3 gives a minimum of 14 and a re-roll
                                        // between 14 and 20.
                                        if (enemy.attackTimer < (level << 2) + 2) {
                                            enemy.attackTimer = (byte) GameUtil.randomRange((level << 2) + 2, level * 5 + 5);
                                        }
                                    } else if (enemy.state != 5) {
                                        if (enemy.state == 2) {
                                            enemy.attackTimer++;
                                        } else if (!player.hidden && !enemy.isOutside(player.x, player.y, enemy.guardRangeX, enemy.guardRangeY)) {
                                            boolean attack = false;
                                            enemy.attackTimer++;
                                            if (enemy.attackTimer >= enemy.attackDelay) {
                                                if (Math.abs(player.x - enemy.x) < enemy.attackRangeX && Math.abs(player.y - player.height / 2
                                                        - (enemy.y - enemy.height / 2)) < enemy.height / 2 + 2) {
                                                    if (enemy.x - player.x <= 0) {
                                                        enemy.direction = 3;
                                                    } else if (enemy.x - player.x > 0) {
                                                        enemy.direction = 2;
                                                    }
                                                    attack = true;
                                                } else if (Math.abs(player.y - player.height / 2 - (enemy.y - enemy.height / 2)) < enemy.attackRangeY
                                                        && Math.abs(player.x - enemy.x) < enemy.width / 2 + 2) {
                                                    if (enemy.y - player.y <= 0) {
                                                        enemy.direction = 1;
                                                    } else if (enemy.y - player.y > 0) {
                                                        enemy.direction = 0;
                                                    }
                                                    attack = true;
                                                }
                                                if (attack) {
                                                    enemy.state = 2;
                                                    enemy.attackOffsets = new short[7];
                                                    enemy.attackTimer = 0;
                                                    enemy.counter = 0;
                                                } else if (enemy.counter > enemy.moveDelay) {
                                                    // Doubling is cast into a byte, so a baseSpeed above
                                                    // 63 wraps.
                                                    enemy.speedX = (byte) (enemy.baseSpeed << 1);
                                                    enemy.speedY = (byte) (enemy.baseSpeed << 1);
                                                    enemy.moveMode = 4;
                                                    steerToward(enemy, targetX, targetY);
                                                }
                                                enemy.counter++;
                                            } else {
                                                enemy.speedX = enemy.baseSpeed;
                                                enemy.speedY = enemy.baseSpeed;
                                                enemy.moveMode = 0;
                                                wander(enemy);
                                            }
                                        } else {
                                            enemy.speedX = enemy.baseSpeed;
                                            enemy.speedY = enemy.baseSpeed;
                                            enemy.moveMode = 0;
                                            wander(enemy);
                                        }
                                    }
                                } else if (enemy.aiType == 4) {
                                    // aiType 4 wanders when not aggressive. It backs off beyond
                                    // 120 px with a 10 in 100 chance. Its swing queues action 7 on
                                    // frame 7.
                                    if (enemy.state == 4) {
                                        enemy.attackTimer = (byte) GameUtil.random(enemy.attackDelay);
                                    } else if (enemy.state == 2) {
                                        if (enemy.sprite.getFrame() == 7) {
                                            launchEnemyShot(enemy, 7, 0);
                                        }
                                    } else if (enemy.state != 5) {
                                        if (!enemy.isOutside(player.x, player.y, enemy.guardRangeX, enemy.guardRangeY)) {
                                            enemy.attackTimer++;
                                            boolean attack = false;
                                            int facing = 0;
                                            if (Math.abs(player.x - enemy.x) < enemy.attackRangeX
                                                    && Math.abs(player.y - player.height / 2 - (enemy.y - enemy.height / 2)) < enemy.height) {
                                                if (enemy.x - player.x <= 0) {
                                                    facing = 3;
                                                } else if (enemy.x - player.x > 0) {
                                                    facing = 2;
                                                }
                                                if (enemy.attackTimer >= enemy.attackDelay) {
                                                    attack = true;
                                                }
                                            } else if (Math.abs(player.y - player.height / 2 - (enemy.y - enemy.height / 2)) < enemy.attackRangeY
                                                    && Math.abs(player.x - enemy.x) < enemy.width) {
                                                if (enemy.y - player.y <= 0) {
                                                    facing = 1;
                                                } else if (enemy.y - player.y > 0) {
                                                    facing = 0;
                                                }
                                                if (enemy.attackTimer >= enemy.attackDelay) {
                                                    attack = true;
                                                }
                                            }
                                            if (!enemy.aggressive) {
                                                enemy.state = 1;
                                                if (enemy.alertLevel == 0) {
                                                    enemy.direction = (byte) GameUtil.randomRange(0, 3);
                                                } else {
                                                    byte roll;
                                                    if ((roll = (byte) GameUtil.randomRange(0, 15)) < 4) {
                                                        enemy.direction = roll;
                                                    }
                                                }
                                            }
                                            if (!enemy.isOutside(player.x, player.y, 120, 120)) {
                                                if (!enemy.retreating && GameUtil.random(100) < 10) {
                                                    enemy.attackTimer = 20;
                                                    enemy.state = 1;
                                                    enemy.direction = (byte) (facing ^ 1);
                                                    attack = false;
                                                    enemy.retreating = true;
                                                }
                                            } else {
                                                enemy.retreating = false;
                                            }
                                            // A retreat rolled in this update has already cleared
                                            // attack. Steering needs counter past 10, no retreat
                                            // and a finished cooldown.
                                            if (attack) {
                                                enemy.attackTimer = 0;
                                                enemy.counter = 0;
                                                enemy.attackOffsets = new short[7];
                                                enemy.direction = (byte) facing;
                                                enemy.retreating = false;
                                                enemy.state = 2;
                                            } else if (enemy.counter > 10 && !enemy.retreating && enemy.attackTimer >= enemy.attackDelay) {
                                                steerToward(enemy, player.x, player.y);
                                            }
                                            if (!enemy.retreating) {
                                                enemy.counter++;
                                            }
                                        } else {
                                            enemy.moving = false;
                                            enemy.state = 0;
                                            enemy.updateFacing(true);
                                        }
                                    }
                                }
                                // The cap keeps the index inside heroSlots rows 0 to 3. Example:
                                // with six qualifying enemies, they use rows 0, 1, 2, 3, 3, 3 in
                                // loop order.
                                slot++;
                                slot = Math.min(3, slot);
                            }
                        }
                    } else {
                        // Null entries are dropped here. Removing at index is fine because the
                        // loop walks downward, so the elements still to visit keep their
                        // positions.
                        enemies.removeElementAt(index);
                    }
                }
            }
            // fireDelay counts down to exactly 0 and fires once; after that it stays 0 until set
            // again. fireIndex walks through fireData cyclically. Example: with three entries it
            // fires entries 0, 1, 2, then 0 again. fireData must be non-null whenever fireDelay is
            // positive.
            if (fireDelay > 0 && --fireDelay == 0) {
                launchEnemyShot(null, fireData[fireIndex], 0);
                if (++fireIndex >= fireData.length) {
                    fireIndex = 0;
                }
            }
            int total;
            // The loop walks from the end because removeEnemyShot can drop the shot at index while
            // the loop is running.
            for (int index = (total = enemyShots.size()) - 1; index >= 0; index--) {
                Sprite shot;
                // Shot kinds 1, 5, 6 and 7 fly in a straight line. Kinds 2 and 3 stay put and burst on
                // their last animation frame. Kind 4 flies horizontally and then turns vertical.
                switch ((shot = (Sprite) enemyShots.elementAt(index)).kind) {
                    case 1:
                    case 5:
                    case 6:
                    case 7:
                        shot.x += shot.speedX;
                        shot.y += shot.speedY;
                        break;
                    case 2:
                    case 3:
                        if (shot.sprite.isFinished()) {
                            addEffectSprite(1, 0, shot, 1);
                            setShake(1, 5, 5);
                            removeEnemyShot(shot, index);
                        }
                        break;
                    case 4:
                        shot.x += shot.speedX;
                        shot.y += shot.speedY;
                        // Turns from horizontal to vertical flight once above or below the target
                        if (Math.abs(shot.targetX - shot.x) <= 4 && shot.speedY == 0) {
                            shot.speedX = 0;
                            if (shot.targetY > shot.y) {
                                shot.speedY = 5;
                                break;
                            }
                            shot.speedY = -5;
                        }
                        break;
                    default:
                        break;
                }
                // A shot that touches the player is removed even when it deals no damage. That
                // happens when the player's hp is already zero or below. Only kind 3 shows the burst
                // and screen shake on contact.
                if (player.state != 5 && player.targetable && shot.sprite != null && shot.sprite.collidesWith(player.sprite)) {
                    if (shot.kind == 3) {
                        addEffectSprite(1, 0, shot, 1);
                        setShake(1, 5, 5);
                    }
                    if (player.hp > 0) {
                        applyHit(shot, player, 0);
                    }
                    removeEnemyShot(shot, index);
                }
                if (shot.kind == 1) {
                    // Kind 1 ends when a 4x4 box centred on the shot meets a 10x10 box centred on
                    // its target. That means the two are roughly within 7 px on each axis, since 2
                    // + 5 = 7.
                    if (shot.sprite != null && GameUtil.intersects(shot.x - 2, shot.y - 2, 4, 4, shot.targetX - 5, shot.targetY - 5, 10, 10)) {
                        removeEnemyShot(shot, index);
                    }
                } else if ((shot.kind == 4 || shot.kind == 5 || shot.kind == 6 || shot.kind == 7) && shot.sprite != null && isOffScreen(shot)) {
                    removeEnemyShot(shot, index);
                }
            }
        }
    }

  private static void removeEnemyShot(Sprite sprite, int index)
  {
    sprite.sprite = null;
    enemyShots.removeElementAt(index);

    needsRedraw = true;
  }

  private static void removePlayerShot(Sprite sprite, int index)
  {
    sprite.sprite = null;
    GameWorld.playerShots.removeElementAt(index);

    needsRedraw = true;
  }

  public final void addAttack(GameState attacker, int attackType, int direction)
  {
    Sprite attackSprite = new Sprite(this);

    attackSprite.speedY = 0;
    attackSprite.speedX = 0;

    // Types 8 and 9 travel slower and stop at a target point 100 pixels ahead
    if (attacker.direction == 1)
    {
      direction = 0;
      attackSprite.speedY = 20;
      if (attackType == 8 || attackType == 9)
      {
        attackSprite.speedY = 10;
        attackSprite.targetX = attacker.x;
        // The target point is exactly 100 pixels ahead and the speed is 10, so the sprite lands on
        // it after 10 steps. The movement code stops only on exact equality, so the distance must
        // stay a multiple of the speed or the sprite never stops.
        attackSprite.targetY = (short) (attacker.y + 100);
      }
    }
    else if (attacker.direction == 2)
    {
      direction = 1;
      attackSprite.speedX = -20;
      if (attackType == 8 || attackType == 9)
      {
        attackSprite.speedX = -10;
        attackSprite.targetY = attacker.y;
        attackSprite.targetX = (short) (attacker.x - 100);
      }
    }
    else if (attacker.direction == 0)
    {
      direction = 2;
      attackSprite.speedY = -20;
      if (attackType == 8 || attackType == 9)
      {
        attackSprite.speedY = -10;
        attackSprite.targetX = attacker.x;
        attackSprite.targetY = (short) (attacker.y - 100);
      }
    }
    else if (attacker.direction == 3)
    {
      direction = 3;
      attackSprite.speedX = 20;
      if (attackType == 8 || attackType == 9)
      {
        attackSprite.speedX = 10;
        attackSprite.targetY = attacker.y;
        attackSprite.targetX = (short) (attacker.x + 100);
      }
    }

    // This runs after the facing branches, so for types 8 and 9 the direction chosen from facing
    // is discarded.
    if (attackType == 8)
    {
      direction = 0;
    }
    else if (attackType == 9)
    {
      direction = 1;
    }

    setUpShot(attackSprite, attacker, attackType, direction);

    // Manage the combo system
    if (attackType == 7)
    {
      player.comboHits++;
      // Reaching the limit starts the cooldown and puts the player into state 8. comboHits is not
      // reset here.
      if (player.comboHits >= player.comboLimit)
      {
        player.comboTimer = 0;
        player.cooldown = 10;
        player.comboReady = true;
        player.state = 8;
      }
    }
    else if (attackType == 8 || attackType == 9)
    {
      // Launching a type 8 or 9 attack restores inputEnabled from savedInputEnabled.
      inputEnabled = savedInputEnabled;
    }

    // Player projectiles of kinds 7, 8 and 9 are kept in playerShots and moved each frame by
    // updatePlayerShots.
    GameWorld.playerShots.addElement(attackSprite);

    needsRedraw = true;
  }

  /**
   * Drops a kind 1 sprite at the player's position with a copy of the player's combat stats, then
   * clears the active skill and unlocks the player.
   */
  public final void dropMine()
  {
    Sprite sprite = new Sprite(this);
    GameState hero = player;

    sprite.setPosition(hero.x, hero.y);
    sprite.sprite = Draw.loadSprite(SkillEffect.skillNames[34] + ".sprite", SkillEffect.skillNames[34]);

    sprite.sprite.setAction(0);

    sprite.kind = 1;
    sprite.width = 10;
    sprite.height = 10;

    sprite.defense = hero.defense;
    sprite.attack = hero.attack;
    sprite.critRate = hero.critRate;
    sprite.hitRate = hero.hitRate;

    // These sprites are resolved by the second loop of updatePlayerShots.
    GameWorld.playerMines.addElement(sprite);
    needsRedraw = true;

    GameWorld.player.updateFacing(true);
    playerSkill = null;

    GameWorld.player.locked = false;
    inputEnabled = savedInputEnabled;
  }

  // Moves the projectiles and resolves their hits on enemies
  private void updatePlayerShots()
  {
    // While the player is dead no projectile moves or hits.
    if (player.hp <= 0)
    {
      return;
    }

    // Reverse order since elements are removed during the loop
    if (GameWorld.playerShots != null)
    {
      for (int shotIndex = GameWorld.playerShots.size() - 1; shotIndex >= 0; shotIndex--)
      {
        Sprite shot = (Sprite) playerShots.elementAt(shotIndex);

        switch (shot.kind)
        {
          case 7:
            shot.x += shot.speedX;
            shot.y += shot.speedY;
            break;

          case 8:
          case 9:
            // Each axis stops on its own once it equals the target, so the sprite still moves on
            // one axis until both match.
            if (shot.x != shot.targetX)
            {
              shot.x += shot.speedX;
            }
            if (shot.y != shot.targetY)
            {
              shot.y += shot.speedY;
            }
            break;

          default:
            break;
        }

        int enemyCount = enemies.size();
        int hitCount = 0;
        if (enemyCount > 0)
        {
          for (int j = enemyCount - 1; j >= 0; j--)
          {
            GameState enemy = (GameState) enemies.elementAt(j);

            if (shot.kind == 7)
            {
              if (!isOffScreen(enemy) && enemy.state != 5 && enemy.targetable && shot.sprite != null
                  && shot.sprite.collidesWith(enemy.sprite))
              {
                // Clearing targetable stops the same enemy being hit again by another projectile
                // in this pass.
                enemy.targetable = false;
                hitCount++;
                int knockback = 0;

                // Passive skills are only rolled for the first enemy hit
                if (hitCount <= 1)
                {
                  int skillKnockback = 0;
                  if (skillBuffs != null)
                  {
                    for (int k = 0; k < skillBuffs.length; k++)
                    {
                      SkillEffect skill = (SkillEffect) skillBuffs[k][1];
                      SkillData data = (SkillData) skillBuffs[k][0];

                      // Ready skills trigger with a chance of triggerChance / 100
                      if (data.value <= 0 && GameUtil.random(1000) <= skill.triggerChance * 10)
                      {
                        int range = skill.auraAction;
                        if (range != 0)
                        {
                          if (player.effectSprite == null)
                          {
                            player.setEffectSprite(Draw.loadSprite(SkillEffect.skillNames[6] + ".sprite",
                                SkillEffect.skillNames[6] + ".png"));
                          }
                          player.effectSprite.setAction(range - 1);
                          player.needsRefresh = true;
                        }

                        skillBuffOn[k] = true;
                        data.value = data.maxValue;
                        skill.framesLeft = skill.totalFrames;

                        // Apply effects
                        for (int row = 0; row < skill.statEffects.length; row++)
                        {
                          int finalValue;
                          switch (skill.statEffects[row][0])
                          {
                            case 2:
                              if (skill.statEffects[row][1] == 1)
                              {
                                player.changeHp(player.maxHp * skill.statEffects[row][2] / 100);
                                break;
                              }
                              player.changeHp(skill.statEffects[row][2]);
                              break;

                            case 3:
                              if (skill.statEffects[row][1] == 1)
                              {
                                finalValue = player.getPower() * skill.statEffects[row][2] / 100;
                              }
                              else
                              {
                                finalValue = skill.statEffects[row][2];
                              }
                              player.bonusAttack += finalValue;
                              skill.addedAttack = (short) finalValue;
                              break;

                            case 4:
                              if (skill.statEffects[row][1] == 1)
                              {
                                finalValue = player.armorRating * skill.statEffects[row][2] / 100;
                              }
                              else
                              {
                                finalValue = skill.statEffects[row][2];
                              }
                              player.bonusDefense += finalValue;
                              skill.addedDefense = (short) finalValue;
                              break;

                            case 5:
                              if (skill.statEffects[row][1] == 1)
                              {
                                finalValue = player.getCritical() * skill.statEffects[row][2] / 100;
                              }
                              else
                              {
                                finalValue = skill.statEffects[row][2];
                              }
                              player.bonusCritical += finalValue;
                              skill.addedCritical = (short) finalValue;
                              break;

                            case 6:
                              // An amount of 2 gives 24. This becomes the knockback passed to
                              // applyHit for the first enemy hit.
                              skillKnockback = skill.statEffects[row][2] * 12;
                              break;

                            case 10:
                              skill.addedFreeze = 1;
                              player.freezeTimer = skill.addedFreeze;
                              break;

                            default:
                              break;
                          }
                        }
                      }
                    }
                  }

                  knockback = skillKnockback;
                  if (skillKnockback != 0)
                  {
                    setShake(1, 2, 3);
                  }
                }

                applyHit(player, enemy, knockback);
                removePlayerShot(shot, shotIndex);
              }
            }
            else if (shot.kind == 8)
            {
              // On reaching its target point the projectile turns into an explosion
              if (shot.x == shot.targetX && shot.y == shot.targetY
                  && shot.sprite != null && shotBlastReady)
              {
                shot.sprite = Draw.loadSprite("/bz1.sprite", "bz1.png");
                shot.setState(0);
                shotBlastReady = false;
                setShake(1, 5, 5);
              }

              if (shot.sprite != null && !shotBlastReady)
              {
                if (enemy.targetable && shot.sprite.collidesWith(enemy.sprite) && enemy.state != 5)
                {
                  enemy.targetable = false;
                  if (playerSkill != null)
                  {
                    applySkillHit(playerSkill, enemy);
                  }
                }

                if (shot.sprite.isFinished())
                {
                  playerSkill = null;
                  shotBlastReady = true;
                  removePlayerShot(shot, shotIndex);
                }
              }
            }
            else if (shot.kind == 9 && shot.x == shot.targetX
                && shot.y == shot.targetY)
            {
              if (!isOffScreen(shot))
              {
                removePlayerShot(shot, shotIndex);
              }
              if (!isOffScreen(enemy) && enemy.state != 5 && playerSkill != null)
              {
                applySkillHit(playerSkill, enemy);
              }
              skillFade = true;
            }

            // A projectile that isOffScreen reports is dropped. For kinds 8 and 9 this also clears the
            // skill and the flag it set; a kind-9 shot gives the player control back.
            if (enemy.hp > 0 && (shot.kind == 7 || shot.kind == 8 || shot.kind == 9)
                && shot.sprite != null && isOffScreen(shot))
            {
              removePlayerShot(shot, shotIndex);
              if (shot.kind == 8)
              {
                shotBlastReady = true;
                playerSkill = null;
              }
              else if (shot.kind == 9)
              {
                skillFade = false;
                playerSkill = null;
                player.locked = false;
              }
            }
          }
        }
        // If no enemies exist
        else
        {
          if (shot.kind == 8)
          {
            if (shot.x == shot.targetX && shot.y == shot.targetY
                && shot.sprite != null && shotBlastReady)
            {
              shot.sprite = Draw.loadSprite("/bz1.sprite", "bz1.png");
              shot.setState(0);
              shotBlastReady = false;
              setShake(1, 5, 5);
            }

            if (shot.sprite != null && !shotBlastReady && shot.sprite.isFinished())
            {
              playerSkill = null;
              shotBlastReady = true;
              removePlayerShot(shot, shotIndex);
            }
          }
          else if (shot.kind == 9 && shot.x == shot.targetX
              && shot.y == shot.targetY)
          {
            if (!isOffScreen(shot))
            {
              removePlayerShot(shot, shotIndex);
            }
            skillFade = true;
          }

          if (shot.sprite != null && isOffScreen(shot))
          {
            removePlayerShot(shot, shotIndex);
            if (shot.kind == 8)
            {
              shotBlastReady = true;
              playerSkill = null;
            }
            else if (shot.kind == 9)
            {
              skillFade = false;
              playerSkill = null;
              player.locked = false;
            }
          }
        }
      }
    }

    int blastCount;

    if (GameWorld.playerMines != null && (blastCount = GameWorld.playerMines.size()) > 0)
    {
      for (int i = blastCount - 1; i >= 0; i--)
      {
        Sprite blast = (Sprite) playerMines.elementAt(i);

        int enemyCount;
        if ((enemyCount = GameWorld.enemies.size()) > 0)
        {
          for (int j = enemyCount - 1; j >= 0; j--)
          {
            GameState enemy = (GameState) GameWorld.enemies.elementAt(j);

            if (!isOffScreen(enemy))
            {
              // mineBlastReady works like shotBlastReady for mines. The first enemy touched turns
              // the sprite into one bz1 blast, and no other can start until that animation finishes.
              if (enemy.targetable && blast.sprite != null
                  && blast.sprite.spriteName.equals("/skill_35.sprite") && enemy.sprite.collidesWith(blast.sprite)
                  && enemy.state != 5 && enemy.state != 4 && mineBlastReady)
              {
                enemy.targetable = false;

                blast.sprite = Draw.loadSprite("/bz1.sprite", "bz1.png");
                blast.setState(0);

                setShake(1, 5, 5);

                mineBlastReady = false;
              }

              // This branch does not check targetable, so each frame an enemy overlaps the blast
              // it is hit again, each time with the doubled damage.
              if (blast.sprite != null && !mineBlastReady && blast.sprite.spriteName.equals("/bz1.sprite"))
              {
                if (blast.sprite.collidesWith(enemy.sprite) && enemy.state != 5)
                {
                  // Doubles the damage of the next player hit
                  doubleDamage = true;
                  applyHit(player, enemy, 0);
                }

                if (blast.sprite.isFinished())
                {
                  blast.sprite = null;
                  playerMines.removeElementAt(i);
                  needsRedraw = true;
                  mineBlastReady = true;
                }
              }
            }
          }
        }
      }
    }
  }

  private void updateSkillEffects()
  {
    if (playerSkill != null && playerSkill.origin.equals(player))
    {
      // If the player is down, cancel the skill
      if (player.state == 5)
      {
        playerSkill = null;
        player.currentTarget = null;
        inputEnabled = savedInputEnabled;
        return;
      }

      // Apply the skill to all targets in range
      for (int n = 0; n < enemies.size(); n++)
      {
        GameState enemy = (GameState) enemies.elementAt(n);

        // This runs every frame the skill is active. Clearing targetable in the hit path is what
        // stops the same enemy being hit again.
        if (enemy.waitTimer == 0 && enemy.state != 5 && enemy.state != 6 && enemy.canAct
            && !isOffScreen(enemy) && enemy.targetable && GameUtil.spritesOverlap(player.sprite, enemy.sprite, 1, 0))
        {
          applySkillHit(playerSkill, enemy);
        }
      }
    }

    // Reverse order because finished effects are removed inside the loop.
    for (int i = skillEffects.size() - 1; i >= 0; i--)
    {
      SkillEffect eff = (SkillEffect) skillEffects.elementAt(i);

      // Cancel the effect if its caster is down
      if (eff.origin.state == 5)
      {
        eff.active = false;
      }

      if (!eff.active)
      {
        skillEffects.removeElementAt(i);
      }
      else if (eff.origin != null && eff.origin.kind == 5)
      {
        for (int n = 0; n < eff.effects.length; n++)
        {
          Sprite effect = eff.effects[n];
          if (effect != null && !isOffScreen(effect) && player.targetable && effect.sprite.collidesWith(player.sprite))
          {
            if (eff.skillType == 19)
            {
              // A skill of type 19 marks the touching part as consumed.
              eff.effects[n].collided = true;
            }

            applySkillHit(eff, player);
          }
        }
      }

      eff.update();
    }
  }

  public final void addEffectSprite(int index, int action, Sprite target, int layer)
  {
    // Do not add disabled effects types
    if (action == -1)
    {
      return;
    }

    // Two lists, created on first use: index 0 holds hit sparks and index 1 holds explosions.
    if (effectLists == null)
    {
      effectLists = new Vector[2];
      for (int n = 0; n < effectLists.length; n++)
      {
        effectLists[n] = new Vector();
      }
    }

    Overlay overlays[] = new Overlay[2];

    if (index == 0)
    {
      overlays[0] = Draw.loadSprite("/xgg.sprite", "/xgg.png");

      overlays[0].setAction(action);
    }
    else
    {
      overlays[0] = Draw.loadSprite("/bz1.sprite", "bz1.png");

      overlays[0].setAction(0);
    }

    overlays[0].layer = (byte) layer;
    // The effect is drawn half the target's height above its position: y 200 and height 40 give
    // 180.
    overlays[0].setPosition(target.x, target.y - (target.sprite.getHeight() / 2));

    // overlays[1] stays null unless action is 5.
    if (action == 5)
    {
      overlays[1] = Draw.cloneSprite(infoPanel);
    }

    effectLists[index].addElement(overlays);
  }

  // Applies a simple hit, from the player or from another attacker
  private void applyHit(Sprite attacker, GameState target, int knockback)
  {
    boolean playerAttack = false;

    // Every player hit makes the target the new hpBarEnemy and resets bossBarTicks.
    if (attacker.equals(player))
    {
      playerAttack = true;
      hpBarEnemy = target;
      bossBarTicks = 0;
    }
    else if (!GameUtil.deadEnabled)
    {
      return;
    }

    if (target.locked)
    {
      return;
    }

    if (target.freezeTimer > 0)
    {
      return;
    }

    int random = GameUtil.random(1000);

    // Miss check
    if (playerAttack)
    {
      // missRate is out of 1000, so 50 makes about one attack in twenty miss.
      if (random < target.missRate)
      {
        target.showDamage(0, false);
        return;
      }
    }
    else
    {
      // For non-player attackers, the attacker's hitRate works as the hit chance out of 1000. A
      // roll above it misses.
      if (random > attacker.hitRate)
      {
        target.showDamage(0, false);
        return;
      }
    }

    if (playerAttack)
    {
      GameState.totalHits++;

      // This roll is compared with threshold to decide whether the unit is staggered. Setting it
      // to -1 keeps unit type 3 from being staggered in states 3 or 20.
      int staggerRoll = GameUtil.random(1000);

      if (target.aiType == 3)
      {
        comboCount++;
        if (target.state == 3 || target.state == 20)
        {
          staggerRoll = -1;
        }

        if (target.subType == 5 && staggerRoll != -1)
        {
          target.state = 4;
        }
      }

      target.actionType = 3;

      if (staggerRoll >= target.threshold)
      {
        // Turn the unit to face the attacker
        if (target.aiType == 2 || target.aiType == 3 && target.subType == 6)
        {
          // XOR with 1 swaps 0 with 1 and 2 with 3. In the movement directions used by addAttack
          // these are opposite facings, so an attacker facing 2 leaves the target facing 3.
          target.direction = (byte) (attacker.direction ^ 1);
        }

        if (target.aiType != 9)
        {
          target.state = 4;
        }

        if (player.weaponTier == 2)
        {
          target.effectValues = new short[] { 4, 3, 2, 0, 0, 0, 0 };
        }
        else if (player.weaponTier == 1)
        {
          target.effectValues = new short[] { 2, 1, 0, 0, 0, 0, 0 };
        }
        else
        {
          target.effectValues = new short[6];
        }
      }

      // State 100 overrides whatever effectValues the stagger roll chose.
      if (attacker.state == 100)
      {
        target.effectValues = new short[] { 16, 8, 0, 0, 0, 0, 0 };
      }
    }
    else
    {
      target.actionType = 6;
      target.effectValues = new short[] { 4, 3, 2, 0, 0, 0, 0 };

      target.direction = (byte) (attacker.direction ^ 1);

      target.state = 4;

      if (battle != null)
      {
        battle.hurtScore++;
      }
    }

    target.targetable = false;

    int damage = 0;
    boolean critical = false;
    int finalDamage;

    if (playerAttack)
    {
      GameState hero = (GameState) attacker;

      // Negative values are HP loss. armorRating is in thousandths: a power of 200 against 250
      // armor gives -(200 - 50) = -150 before the 95 to 105 percent roll.
      int baseDamage = -((hero.getPower() + hero.bonusAttack) - (((hero.getPower() + hero.bonusAttack) * target.armorRating) / 1000));
      int spread = GameUtil.randomRange(95, 105);

      // A pending double-damage flag is consumed by this hit
      if (doubleDamage)
      {
        doubleDamage = false;
        // Dividing by 50 instead of 100 doubles the damage, so -150 with a roll of 100 becomes
        // -300.
        finalDamage = (spread * baseDamage) / 50;
      }
      else
      {
        finalDamage = (spread * baseDamage) / 100;
      }

      // Critical hit check
      if (GameUtil.random(hero.getCritical() + hero.bonusCritical) > GameUtil.random(target.evadeStat))
      {
        critical = true;
        // With critBonus at 0 this doubles the damage. Each extra point of critBonus adds one
        // percent.
        finalDamage = (finalDamage * (200 + GameState.critBonus)) / 100;

        setShake(1, 4, 2);
      }
    }
    else
    {
      if (attacker.attack > 0)
      {
        damage = 0 - Math.max(0, attacker.attack - target.getArmor() - target.bonusDefense);
      }

      if (attacker.defense > 0)
      {
        damage -= Math.max(0, attacker.defense);
      }

      // This is a floor of 15 percent of attack plus defense. Attack 100 against 95 armor deals
      // -5, but the floor gives -15, and Math.min keeps the larger loss.
      int floorDamage = -(attacker.attack + attacker.defense) * 15 / 100;

      finalDamage = Math.min(floorDamage, damage);

      if (GameUtil.random(1000) < attacker.critRate)
      {
        critical = true;
        // The damage is scaled by 1.5 with truncation toward zero, so -15 becomes -22.
        finalDamage = (finalDamage * 15) / 10;
      }
    }

    // Every hit deals at least one point
    if (finalDamage >= 0)
    {
      finalDamage = -1;
    }

    target.changeHp(finalDamage);
    target.showDamage(finalDamage, critical);

    if (critical)
    {
      addEffectSprite(0, 1, target, 1);
    }
    else
    {
      addEffectSprite(0, 0, target, 1);
    }

    // A unit left in state 4 by this hit is not put into state 5 here. Only types 6, 7 and 8 are
    // forced down at zero HP.
    if (target.hp <= 0 && target.state != 4)
    {
      target.state = 5;

      if (target.aiType == 3)
      {
        bossBeaten = false;
        if (target.subType == 11)
        {
          addEffectSprite(1, 0, target, 1);
          setShake(1, 5, 5);
        }
      }
    }

    if (target.hp <= 0 && (target.aiType == 7 || target.aiType == 6 || target.aiType == 8))
    {
      target.state = 5;
    }

    if (knockback != 0)
    {
      // A non-zero knockback is stored on the target and marks a hit as pending.
      target.knockback = (short) knockback;
      target.pendingHit = 1;
    }
  }

  // Applies a skill hit; the player is hit when the target is the player
  private void applySkillHit(SkillEffect eff, GameState target)
  {
    // In this method playerAttack is true when the target is not the player.
    boolean playerAttack = true;

    if (target.equals(player))
    {
      playerAttack = false;
      if (!GameUtil.deadEnabled)
      {
        return;
      }
    }
    else
    {
      hpBarEnemy = target;
      bossBarTicks = 0;
    }

    if (target.locked)
    {
      return;
    }

    if (target.freezeTimer > 0)
    {
      return;
    }

    // Unit type 3 is never staggered or given effectValues here. It only adds to comboCount.
    if (target.aiType != 3)
    {
      if (eff.skillType != 22)
      {
        target.state = 4;
      }

      if (eff.skillType == 8 || eff.skillType == 24 || eff.skillType == 30)
      {
        target.effectValues = new short[] { 10, 8, 6, 0, 0, 0, 0 };
      }
      else if (eff.skillType == 6 || eff.skillType == 32 || eff.skillType == 1)
      {
        target.effectValues = new short[] { 10, 8, 6, 0, 0, 0, 0 };
      }
      else if (eff.skillType == 2)
      {
        target.effectValues = new short[] { 6, 4, 2, 0, 0, 0, 0 };
      }
      else if (eff.skillType == 29)
      {
        target.effectValues = new short[] { 5, 4, 3, 0, 0, 0, 0 };
      }
      else if (eff.skillType == 37)
      {
        target.effectValues = new short[] { 5, 4, 3, 0, 0, 0, 0 };
      }
      else
      {
        target.effectValues = new short[] { 0, 0, 0, 0, 0, 0, 0 };
      }

      if (eff.effectType == 6)
      {
        // A secondaryPower of 3 gives 36.
        target.knockback = (short) (eff.secondaryPower * 12);
        target.attackIndex = 0;
        target.hitFlash = true;
      }
    }
    else
    {
      comboCount++;
    }

    target.actionType = 1;

    if (eff.origin.equals(player))
    {
      GameState.totalHits++;
    }

    int damage = 0;
    boolean critical = false;
    int finalDamage;

    GameState caster = (GameState) eff.origin;

    // Skill damage scales with the skill's power percentage
    if (playerAttack)
    {
      int power = caster.getPower() + caster.bonusAttack;
      // Armor is subtracted from the unscaled power. With power 200, skill power 150 and 250
      // armor, this gives -(300 - 50) = -250.
      int baseDamage = -((power * eff.power) / 100 - power * target.armorRating / 1000);
      int spread = GameUtil.randomRange(95, 105);

      finalDamage = (spread * baseDamage) / 100;

      // Critical hit check
      if (GameUtil.random(caster.getCritical() + caster.bonusCritical) > GameUtil.random(target.evadeStat))
      {
        critical = true;

        // In modes other than 0 and 1, critical is set but the damage is not scaled.
        if (deathFrames == 0)
        {
          finalDamage = (finalDamage * (200 + GameState.critBonus)) / 100;
        }
        else if (deathFrames == 1)
        {
          finalDamage = (finalDamage * (150 + GameState.critBonus)) / 100;
        }

        setShake(1, 4, 2);
      }
    }
    else
    {
      if (caster.attack > 0)
      {
        damage = 0 - Math.max(0, ((caster.attack * eff.power) / 100) - target.getArmor() - target.bonusDefense);
      }

      if (caster.defense > 0)
      {
        // For skills, the defense-scaled part is reduced by the target's resist rather than by its
        // armor.
        damage = damage - Math.max(0, ((caster.defense * eff.power) / 100) - target.getResist());
      }

      int floorDamage = -(caster.attack + caster.defense) * 15 / 100;

      finalDamage = Math.min(floorDamage, damage);

      if (GameUtil.random(1000) < caster.critRate)
      {
        critical = true;
        finalDamage = (finalDamage * 15) / 10;
      }
    }

    // Every hit deals at least one point
    if (finalDamage >= 0)
    {
      finalDamage = -1;
    }

    target.changeHp(finalDamage);
    target.showDamage(finalDamage, critical);

    if (critical)
    {
      addEffectSprite(0, 1, target, 1);
    }
    else
    {
      addEffectSprite(0, 0, target, 1);
    }

    // In chapter 4 a unit at zero HP is not put into state 5 here.
    if (target.hp <= 0 && chapter != 4)
    {
      if (target.aiType == 3)
      {
        bossBeaten = false;
      }

      target.state = 5;
      needsRedraw = true;
    }
  }

    /**
     * 为单位创建敌方弹体并加入 enemyShots 列表
     * @param owner 特效发起者
     * @param type 特效类型
     * @param direction 朝向（类型 6、7 时按发起者朝向重新计算）
     */
    private void launchEnemyShot(GameState owner, int type, int direction) {
        Sprite effect = new Sprite(this);
        switch (type) {
            case 2:
                effect.kind = (short) type;
                effect.setPosition(owner.x, owner.y);
                effect.stationary = true;
                effect.sprite = Draw.loadSprite(SkillEffect.skillNames[12] + ".sprite", SkillEffect.skillNames[12]);
                effect.speedX = 0;
                effect.speedY = 0;
                break;

            case 1:
            case 5:
                setUpShot(effect, owner, type, 0);
                // targetX and targetY hold the player's position at launch, which serves
                // as the effect's target point.
                effect.targetX = player.x;
                effect.targetY = player.y;
                int offsetX = Math.abs(player.x - owner.x);
                int offsetY = Math.abs(player.y - owner.y);
                // 主轴速度为 6，副轴按距离比例换算
                if (offsetX >= offsetY) {
                    effect.speedX = 6;
                    // Example: offsetX 60, offsetY 30 gives a divisor of 60/6 = 10, so dy = 3.
                    // Math.max keeps the divisor at least 1 when offsetX is under 6, which avoids
                    // division by zero.
                    effect.speedY = (byte) (offsetY / Math.max(1, offsetX / effect.speedX));
                } else {
                    effect.speedY = 6;
                    effect.speedX = (byte) (offsetX / Math.max(1, offsetY / effect.speedY));
                }
                // Signs are applied only after both magnitudes are computed, because the ratio
                // above uses absolute distances.
                if (player.x - owner.x < 0)
                    effect.speedX = (byte) -effect.speedX;
                if (player.y - owner.y < 0)
                    effect.speedY = (byte) -effect.speedY;
                break;

            case 3:
                effect.direction = 1;
                effect.kind = (short) type;
                effect.attack = owner.attack;
                effect.critRate = owner.attackBonus;
                effect.hitRate = owner.hitRate;
                // Placed on the player rather than the owner. setUpShot is not called, so
                // width, height and team are not set here.
                effect.setPosition(player.x, player.y);
                effect.stationary = true;
                effect.sprite = Draw.loadSprite(SkillEffect.skillNames[36] + ".sprite", SkillEffect.skillNames[36]);
                effect.speedX = 0;
                effect.speedY = 0;
                break;

            case 4:
                setUpShot(effect, owner, type, 0);
                effect.targetX = player.x;
                effect.targetY = player.y;
                // Moves only horizontally toward the target x, at 5 per tick.
                if (owner.x > effect.targetX)
                    effect.speedX = -5;
                else if (owner.x < effect.targetX)
                    effect.speedX = 5;
                else
                    effect.speedX = 0;
                effect.speedY = 0;
                break;

            case 6:
                effect.speedY = 0;
                effect.speedX = 0;
                // Maps the owner's facing to an animation sequence and a velocity: 1 becomes
                // sequence 0 moving +y, 2 becomes 1 moving -x, 0 becomes 2 moving -y, and 3
                // becomes 3 moving +x. Any other facing keeps the given direction with zero
                // velocity.
                if (owner.direction == 1) {
                    direction = 0;
                    effect.speedY = 8;
                } else if (owner.direction == 2) {
                    direction = 1;
                    effect.speedX = -8;
                } else if (owner.direction == 0) {
                    direction = 2;
                    effect.speedY = -8;
                } else if (owner.direction == 3) {
                    direction = 3;
                    effect.speedX = 8;
                }
                setUpShot(effect, owner, type, direction);
                break;

            case 7:
                effect.speedY = 0;
                effect.speedX = 0;
                if (owner.direction == 1) {
                    direction = 0;
                    effect.speedY = 8;
                } else if (owner.direction == 2) {
                    direction = 1;
                    effect.speedX = -8;
                } else if (owner.direction == 0) {
                    direction = 2;
                    effect.speedY = -8;
                } else if (owner.direction == 3) {
                    direction = 3;
                    effect.speedX = 8;
                }
                setUpShot(effect, owner, type, direction);
                break;
        }
        // Every type is appended, including ones that match no case.
        enemyShots.addElement(effect);
        needsRedraw = true;
    }

    /**
     * 按类型配置特效的位置、精灵与属性
     */
    private static void setUpShot(Sprite sprite, GameState attacker, int type, int direction) {
        if (type == 1) {
            sprite.setPosition(attacker.x, attacker.y);
            sprite.sprite = Draw.loadSprite(SkillEffect.skillNames[7] + ".sprite",
                    SkillEffect.skillNames[7]);
        } else if (type == 5) {
            sprite.setPosition(attacker.x, attacker.y - 5);
            sprite.sprite = Draw.loadSprite(SkillEffect.skillNames[9] + ".sprite",
                    SkillEffect.skillNames[9]);
        } else if (type == 4) {
            sprite.setPosition(attacker.x, attacker.y - 5);
            sprite.sprite = Draw.loadSprite(SkillEffect.skillNames[15] + ".sprite",
                    SkillEffect.skillNames[15]);
        } else if (type == 6) {
            sprite.setPosition(attacker.x, attacker.y - 5);
            sprite.sprite = Draw.loadSprite(SkillEffect.skillNames[30] + ".sprite",
                    SkillEffect.skillNames[30]);
        } else if (type == 7) {
            // A small random offset of about -2..2 on each axis, so repeated effects do not stack
            // exactly.
            byte offsetX = (byte) GameUtil.randomRange(-2, 2);
            byte offsetY = (byte) GameUtil.randomRange(-2, 2);
            sprite.setPosition(attacker.x + offsetX, attacker.y + offsetY);
            if (attacker.variant == 0)
                sprite.sprite = Draw.loadSprite(SkillEffect.skillNames[32] + ".sprite",
                        SkillEffect.skillNames[32]);
            else
                sprite.sprite = Draw.loadSprite(SkillEffect.skillNames[33] + ".sprite",
                        SkillEffect.skillNames[33]);
        } else if (type == 8 || type == 9) {
            sprite.setPosition(attacker.x, attacker.y);
            sprite.sprite = Draw.loadSprite(SkillEffect.skillNames[35] + ".sprite",
                    SkillEffect.skillNames[35]);
        }
        // Type 8 keeps the sprite's current sequence. All other types use the direction passed in.
        if (type != 8)
            sprite.sprite.setAction(direction);
        sprite.direction = attacker.direction;
        sprite.kind = (short) type;
        sprite.width = 10;
        sprite.height = 10;
        sprite.defense = attacker.defense;
        sprite.attack = attacker.attack;
        sprite.critRate = attacker.attackBonus;
        sprite.hitRate = attacker.hitRate;
    }

    /**
     * 将技能效果加入待处理列表
     * @param effect 技能效果
     */
    public static void addSkillEffect(SkillEffect effect) {
        // There is no null or duplicate check. Entries keep their insertion order.
        skillEffects.addElement(effect);
    }

    /**
     * 寻路 - 让角色朝目标位置移动
     * 根据角色和目标的相对位置设置移动方向，到达后结束动作
     * @param actor 要移动的角色
     * @param targetX 目标X坐标
     * @param targetY 目标Y坐标
     */
    private static void steerToward(GameState actor, int targetX, int targetY) {
        // After more than 100 ticks without arriving, the actor stops steering.
        if (actor.moveTicks > 100) { actor.moveTicks = 0; actor.updateFacing(false); return; }
        actor.actionTimer = actor.actionInterval;
        if (actor.state != 1) { actor.state = 1; }
        else if (!actor.canMove) { actor.moveTicks = 0; actor.direction = (byte)(++actor.direction % 4); return; }
        // The y axis is settled before x. Each axis has a dead zone of half the size minus 2. With
        // height 20, the actor moves +y while y - targetY <= -8 and -y while it is above 8.
        if (actor.y - targetY <= -actor.height / 2 + 2) { actor.direction = 1; return; }
        if (actor.y - targetY > actor.height / 2 - 2)   { actor.direction = 0; return; }
        if (actor.x - targetX <= -actor.width / 2 + 2) { actor.direction = 3; return; }
        if (actor.x - targetX > actor.width / 2 - 2)   { actor.direction = 2; return; }
        actor.updateFacing(false);
    }

    /**
     * 游荡控制 - 在出生点附近的区域内随机转向游荡，
     * 离开该区域一段时间后返回出生点
     * @param actor 要检查的角色
     */
    private static void wander(GameState actor) {
        actor.moveTicks = 0;
        actor.wanderTicks++;
        // The 1x1 point test checks whether the actor stands inside a square of side wanderRange
        // centred on its home.
        if (GameUtil.intersects(
                actor.x, actor.y, 1, 1,
                actor.savedX - wanderRange / 2,
                actor.savedY - wanderRange / 2,
                wanderRange, wanderRange)) {
            if (actor.state == 1 || actor.wanderTicks < 20) {
                // wanderSteps is static, so every wandering actor shares the step limit rolled
                // last.
                if (actor.wanderTicks < wanderSteps && actor.canMove)
                    return;
                actor.updateFacing(false);
                return;
            }
            // Roughly half the idle checks do nothing, so new wanders start at random times.
            if (GameUtil.randomRange(0, 100) > 50) return;
            actor.wanderTicks = 0;
            actor.direction = (byte) GameUtil.randomRange(0, 3);
            wanderSteps = (byte) GameUtil.randomRange(6, 10);
            actor.state = 1;
            return;
        }
        // Outside the box, the actor waits 10 ticks before heading home.
        if (actor.wanderTicks < 10) return;
        actor.returning = true;
        actor.state = 1;
        actor.moveTo(actor.savedX, actor.savedY);
    }

    /**
     * 重置首领战相关状态
     */
    private static void resetBossState() {
        bossSkillTypes = null;
        bossSpots = null;
        activeEffect = null;
        bossAiLevel = 0;
        bossesRun = true;
        comboCount = 0;
        attackCount = 0;
        bossReappearing = false;
        bossTimer = 0;
        attackLimit = 3;
    }

    /**
     * 更新召唤型首领（subType 5）- 处理射击、施法、召唤等AI决策
     * @param actor 要更新的首领
     */
    private void updateSummonerBoss(GameState actor) {
        if (actor.state == 4) {
            actor.setAction(4);
            if (actor.sprite.isFinished())
                actor.updateFacing(true);
            return;
        }
        if (actor.state == 5) {
            actor.setAction(5);
            if (actor.sprite.getFrame() == 1) {
                startFlash(0xff0000, 6);
                // Summoned units of kind 127 + battle.difficulty follow the boss into state 5.
                for (int i = 0; i < enemies.size(); i++) {
                    GameState enemy = (GameState) enemies.elementAt(i);
                    if (enemy.kind == 127 + battle.difficulty)
                        enemy.state = 5;
                }
            }
            if (actor.sprite.isFinished())
                defeatBoss(actor);
            return;
        }
        if (actor.state == 3) {
            if (actor.bossAction == 1) {
                byte countedKind = 16;
                // Counts only active enemies of kind 16.
                int count = 0;
                int enemySize = enemies.size();
                for (int i = enemySize - 1; i >= 0; i--) {
                    GameState enemy = (GameState) enemies.elementAt(i);
                    if (enemy != null && enemy.active &&
                            enemy.kind == countedKind)
                        count++;
                }
                // 场上召唤物过多时改为射击
                if (count > 4)
                    actor.bossAction = 2;
                else {
                    actor.setAction(1);
                    launchEnemyShot(actor, 2, 0);
                    // Setting the action back to 0 lets the finish branch end the state once the
                    // animation finishes.
                    actor.bossAction = 0;
                    if (battle != null) {
                        spawnEnemy(127 + battle.difficulty, 10, 12, 14,
                                1, true);
                        spawnEnemy(127 + battle.difficulty, 10, 16, 14,
                                1, true);
                    }
                }
            } else if (actor.bossAction == 2) {
                actor.setAction(2);
                // Fires once per tick spent on frame 6. The burst ends when attackCount reaches
                // attackLimit.
                if (actor.sprite.getFrame() == 6) {
                    launchEnemyShot(actor, 3, 0);
                    attackCount++;
                    if (attackCount >= attackLimit)
                        actor.bossAction = 0;
                }
            } else if (actor.bossAction == 3) {
                actor.setAction(3);
                if (actor.sprite.getFrame() == 6) {
                    // The skill is queued once, because bossAction is cleared on the same frame.
                    skillEffects.addElement(activeEffect);
                    actor.bossAction = 0;
                }
            } else if (actor.bossAction == 0 && actor.sprite.isFinished()) {
                actor.updateFacing(true);
            }
            return;
        }
        if (comboCount > 5) {
            // This check runs before the range check. attackCount and attackLimit keep their previous
            // values here.
            actor.bossAction = 2;
            actor.actionTimer = 0;
            comboCount = 0;
            actor.state = 3;
            return;
        }
        if (!actor.isOutside(player.x, player.y, actor.attackRangeX, actor.attackRangeY)) {
            actor.actionTimer++;
            if (actor.actionTimer > actor.actionInterval) {
                actor.actionTimer = 0;
                int rand = GameUtil.random(1000);
                actor.state = 3;
                bossTimer = (short) (bossTimer + 10);
                // bossTimer grows by 10 on every decision, so the shot band shrinks and the summon
                // band widens. With bossTimer 10, rand 0..389 shoots, 390..789 casts and the rest
                // summons. Once bossTimer reaches 400, shooting is never picked until a summon
                // resets it.
                if (rand + bossTimer < 400) {
                    actor.bossAction = 2;
                    attackCount = 0;
                    // 血量低于一半时射击次数增加
                    if (actor.hp < actor.getMaxHp() / 2)
                        attackLimit = 5;
                    else
                        attackLimit = 3;
                } else if (rand + bossTimer < 800) {
                    actor.bossAction = 3;
                    activeEffect = new SkillEffect(this, actor);
                    activeEffect.startSkill(15);
                } else {
                    actor.bossAction = 1;
                    bossTimer = 0;
                }
            }
        }
    }

    /**
     * 首领倒下 - 重置首领战状态并通知该单位
     * @param defeated 被击败的单位
     */
    private static void defeatBoss(GameState defeated) {
        resetBossState();
        bossBeaten = true;
        defeated.lifeState = 1;
        defeated.onDeath();
    }

  public final void update() {
    if (!BeginMidlet.paused) {
      switch (loadMode) {
        case 1:
          switch (subState) {
            case 1:
              Draw.clearAll();
              confirmPending = false;
              rainEnabled = false;
              cueFlag = false;
              tileSetShift = 0;
              setShake(0, 2, 0);
              enemyVisible = true;
              canAttack = true;
              BoxDrawer.resetCursors = true;
              rainPos = null;
              rainSpeed = null;
              rainDist = null;
              resetLevel();
              GameConfig.stopMusic(false);
              // The old map is released and its reference dropped before System.gc, ahead of
              // building a new TileMap in step 3.
              if (tileMap != null) {
                tileMap.release();
                tileMap = null;
              }
              System.gc();
              break;

            case 3:
              // Map loading is split over steps 3 to 5, so each update call does part of it and
              // the progress bar moves between them.
              tileMap = new TileMap();
              tileMap.setListener(this);
              tileMap.open(nextMapName);
              tileMap.loadStep(0);
              break;

            case 4:
              tileMap.loadStep(1);
              break;

            case 5:
              tileMap.loadStep(2);
              tileMap.loadStep(3);
              tileMap.setViewSize(GameConfig.screenWidth, GameConfig.screenHeight);
              enemiesRun = true;
              mapMinX = 0;
              mapMinY = 0;
              mapMaxX = tileMap.mapPixelWidth;
              mapMaxY = tileMap.mapPixelHeight;
              areaMasked = false;
              areaBottom = tileMap.mapPixelHeight;
              areaRight = tileMap.mapPixelWidth;
              areaTop = 0;
              areaLeft = 0;
              // A pending script is marked running and then detached from activeScript.
              if (activeScript != null) {
                activeScript.running = true;
                activeScript = null;
              }
              loadMapEnemies = true;
              break;

            case 10:
              // Applies the same tileSetShift image shift as the restore path; tileSetShift was set
              // to 0 in step 1.
              if (tileMap != null) tileMap.shiftTileSetIds(tileSetShift);
              buildMinimap();
              int size = dropSprites.size();
              for (int index = 0; index < size; ++index) {
                Sprite sprite = (Sprite) dropSprites.elementAt(index);
                Draw.releaseImage(sprite.sprite.imageId);
                sprite.sprite.imageId += tileSetShift;
                Draw.loadImage(sprite.sprite.imageId);
              }
              if (battle != null) {
                Draw.loadImage(71);
                Draw.loadImage(19);
                Draw.loadImage(20);
                Draw.loadImage(21);
                Draw.loadImage(22);
                Draw.loadImage(23);
                infoPanel = Draw.loadSprite("/xgg.sprite", "xgg");
                Draw.loadImage(9);
              }
              Draw.loadImage(Draw.defaultImageId());
              rebuildSpriteList(enemyVisible);
              inputEnabled = false;
              break;
          }
          // step 9 waits here until another part advances it
          if ((subState < 9) || (subState >= 10)) subState += 1;
          break;

        case 2:
          try {
            switch (subState) {
              case 1:
                Draw.clearAll();
                GameUtil.resetTexts();
                confirmPending = false;
                rainEnabled = false;
                cueFlag = false;
                rainPos = null;
                rainSpeed = null;
                rainDist = null;
                resetLevel();
                GameConfig.stopMusic(false);
                if (tileMap != null) {
                  tileMap.release();
                  tileMap = null;
                }
                // The save slot is read across steps 1, 5, 7, 9 and 10 in one fixed order, and
                // that order must match the order it was written in.
                deathFrames = slotRecord.readSignedByte();
                nextMapName = slotRecord.readUTF();
                showMapTitle(slotRecord.readUTF());
                break;

              case 3:
                tileMap = new TileMap();
                tileMap.setListener(this);
                tileMap.open(nextMapName);
                tileMap.loadStep(0);
                tileMap.loadStep(1);
                break;

              case 4:
                tileMap.loadStep(2);
                break;

              case 5:
                tileMap.loadStep(3);
                tileMap.loadStep(4);
                tileMap.setViewSize(GameConfig.screenWidth, GameConfig.screenHeight);
                mapMinX = slotRecord.readShort();
                mapMinY = slotRecord.readShort();
                mapMaxX = slotRecord.readShort();
                mapMaxY = slotRecord.readShort();
                areaMasked = slotRecord.readBoolean();
                areaLeft = slotRecord.readShort();
                areaTop = slotRecord.readShort();
                areaRight = slotRecord.readShort();
                areaBottom = slotRecord.readShort();
                break;

              case 7:
                player = null;
                createPlayer();
                // Arguments are evaluated left to right, so the first saved short goes to the
                // first argument.
                player.setPosition(slotRecord.readShort(), slotRecord.readShort());
                player.direction = slotRecord.readSignedByte();
                player.blocked = slotRecord.readBoolean();
                player.setAction(4);
                readPlayerStats(slotRecord);
                player.updateFacing(true);
                loadBoxesAndMissions(slotRecord);
                break;

              case 9:
                loadRouteActors(slotRecord);
                loadEnemies(slotRecord);
                loadMapObjects(slotRecord);
                loadHotspots(slotRecord);
                loadArrows();
                break;

              case 10:
                inputEnabled = true;
                chapter = 1;
                scrollToActor();
                demoMode = slotRecord.readBoolean();
                enemyVisible = slotRecord.readBoolean();
                canAttack = slotRecord.readBoolean();
                BoxDrawer.resetCursors = slotRecord.readBoolean();
                rebuildSpriteList(enemyVisible);
                // Kind and id are stored interleaved per slot, and slotIds must be at least as
                // long as slotKinds.
                for (int i = 0; i < slotKinds.length; ++i) {
                  slotKinds[i] = slotRecord.readSignedByte();
                  slotIds[i] = slotRecord.readSignedByte();
                }
                // Only column 1 of each worldPlaces row is restored.
                for (int i = 0; i < worldPlaces.length; ++i) {
                  worldPlaces[i][1] = slotRecord.readSignedByte();
                }
                playerGrade = slotRecord.readInt();
                byte hasBattle = slotRecord.readSignedByte();
                if (hasBattle == 1) {
                  battle = new Engine(this);
                  battle.load(slotRecord);
                  // The selected difficulty is taken from the restored run at load time.
                  hardSelect = battle.difficulty;
                }
                readInventory(slotRecord);
                loadMapEnemies = true;
                ScriptBridge.lastScript = slotRecord.readUTF();
                enemiesRun = slotRecord.readBoolean();
                tileSetShift = slotRecord.readSignedByte();
                // Tile sets and drop sprite images are offset by tileSetShift. Each image is
                // unloaded under its old id before the shift; for example, id 30 with tileSetShift 2
                // reloads as 32.
                tileMap.shiftTileSetIds(tileSetShift);
                int size = dropSprites.size();
                for (int i = 0; i < size; ++i) {
                  Sprite sprite = (Sprite) dropSprites.elementAt(i);
                  Draw.releaseImage(sprite.sprite.imageId);
                  sprite.sprite.imageId += tileSetShift;
                  Draw.loadImage(sprite.sprite.imageId);
                }
                GameConfig.playMusic(slotRecord.readUTF(), -1);
                short skillCount = slotRecord.readShort();
                // Entries whose presence flag is false stay null.
                BoxDrawer.skills = new SkillData[skillCount];
                for (int i = 0; i < BoxDrawer.skills.length; ++i) {
                  if (slotRecord.readBoolean()) {
                    BoxDrawer.skills[i] = new SkillData();
                    BoxDrawer.skills[i].kind = slotRecord.readSignedByte();
                    BoxDrawer.skills[i].tier = slotRecord.readSignedByte();
                    BoxDrawer.skills[i].grade = slotRecord.readSignedByte();
                    BoxDrawer.skills[i].name = slotRecord.readUTF();
                    BoxDrawer.skills[i].note = slotRecord.readUTF();
                    BoxDrawer.skills[i].effectText = slotRecord.readUTF();
                    BoxDrawer.skills[i].cost = slotRecord.readInt();
                    BoxDrawer.skills[i].duration = slotRecord.readInt();
                    BoxDrawer.skills[i].stackLimit = slotRecord.readSignedByte();
                    BoxDrawer.skills[i].stackSize = slotRecord.readSignedByte();
                    BoxDrawer.skills[i].slot = slotRecord.readSignedByte();
                    BoxDrawer.skills[i].quality = slotRecord.readSignedByte();
                    BoxDrawer.skills[i].value = slotRecord.readInt();
                    BoxDrawer.skills[i].maxValue = slotRecord.readInt();
                    trackQuest(BoxDrawer.skills[i]);
                  }
                }
                // This must come after the skill loop. When slot 5 holds a skill (kind 2), the
                // player's effect is rebuilt from the skills just read, with playerCounts[5] as the
                // index.
                if (slotKinds[5] == 2) {
                  SkillData skillSlot = BoxDrawer.skills[slotIds[5]];
                  SkillEffect effect = new SkillEffect(null, player);
                  effect.applyBonus(skillSlot);
                  player.skillEffect = effect;
                }
                // Without this block, the previous BoxDrawer table values are kept.
                if (slotRecord.readBoolean()) {
                  short tableCount = slotRecord.readShort();
                  BoxDrawer.proTable = new String[tableCount][6];
                  for (int i = 0; i < tableCount; ++i) {
                    BoxDrawer.proTable[i][0] = slotRecord.readUTF();
                    BoxDrawer.proTable[i][1] = slotRecord.readUTF();
                    BoxDrawer.proTable[i][2] = slotRecord.readUTF();
                    BoxDrawer.proTable[i][3] = slotRecord.readUTF();
                    BoxDrawer.proTable[i][4] = slotRecord.readUTF();
                    BoxDrawer.proTable[i][5] = slotRecord.readUTF();
                  }
                  BoxDrawer.archivesPoint = slotRecord.readInt();
                  BoxDrawer.archivesOpen = slotRecord.readBoolean();
                }
                mapReady = slotRecord.readBoolean();
                GameState.totalGold = slotRecord.readInt();
                GameState.totalKills = slotRecord.readInt();
                BoxDrawer.isSave = slotRecord.readBoolean();
                // This is the last read from the save slot; everything after it uses state
                // already loaded.
                slotRecord.close();
                // The battle images and info panel are loaded only when a saved Engine was
                // restored.
                if (battle != null) {
                  Draw.loadImage(71);
                  Draw.loadImage(19);
                  Draw.loadImage(20);
                  Draw.loadImage(21);
                  Draw.loadImage(22);
                  Draw.loadImage(23);
                  infoPanel = Draw.loadSprite("/xgg.sprite", "xgg");
                  Draw.loadImage(9);
                }
                Draw.loadImage(Draw.defaultImageId());
                buildMinimap();
                break;

            }
          }
          catch (IOException error) {
            error.printStackTrace();
          }
          // Runs even after a caught IOException, so a failed read still moves on to the next step
          // with whatever was read so far.
          ++subState;
          break;

      }
    }
    // Drawing runs on every call, so the loading screen stays up while the midlet is paused and no
    // step advances.
    Draw.fillRect((byte) 1, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, true, 0, 0, 2000);
    if (tipTexts == null) {
      tipTexts = new String[]{"所获得副本评价星级越高，得到的奖励也越珍贵", "提箱的品质分为“青铜”“白银”“黑铁”“黄金”“白金”", "闪光弹可以让敌人暂时头晕目眩", "想穿梭在敌人的枪林弹雨之中？“翻滚”可以躲避敌人的子弹", "武器装备可以找专业的工匠进行改装和拆分", "某些情况下匕首将比子弹更加致命", "副本评价星级将取决于作战素养，其中包括杀敌，连续命中与受伤"};
      // A random tip is chosen once, when the table is first built.
      tipIndex = (byte) GameUtil.random(tipTexts.length);
    }
    GameUtil.drawText(tipTexts[tipIndex], 20, GameConfig.screenHeight / 2 - 30, GameConfig.screenWidth - 40, 0, 16777215, 2000);
    // Step 12 ends loading: subState is left at 11 and state switches to 1.
    if (subState >= 12) {
      // With seven tips, length / 2 is 3, so the next tip index falls in 0..2; from index 5 it
      // becomes (5 + 1) % 3 = 0.
      if (tipTexts != null) tipIndex = (byte) ((tipIndex + 1) % (tipTexts.length / 2));
      GameState.enemyTable = null;
      GameUtil.freeMemory();
      subState = 11;
      state = 1;
    }
    Draw.drawSprite(158, GameConfig.screenWidth / 2, GameConfig.screenHeight - 10, 6);
    // The bar grows 10 px per step from 55 px left of centre, reaching 110 px (centred) at step
    // 11.
    Draw.fillRect((byte) 1, GameConfig.screenWidth / 2 - 55, GameConfig.screenHeight - 18, 10 * subState, 2, true, 0, 5497087, 2000);
    Draw.drawLine(GameConfig.screenWidth / 2 - 55, GameConfig.screenHeight - 18, GameConfig.screenWidth / 2 - 55 + 10 * subState, GameConfig.screenHeight - 18, 0, 1934065, 2000);
    new StringBuffer().append("").append(9 * subState + 1).append("%").toString();
  }

  public static void addItem(Item item) {
    items.addElement(item);
    needsRedraw = true;
  }

  /**
   * A picked up item: it counts for a dungeon run. Item.sharedSprite is cleared before removal;
   * needsRedraw marks the item list as changed.
   */
  private static void removeItem(Item item) {
    if (GameConfig.mapScreen.battle != null) {
      GameConfig.mapScreen.battle.itemScore++;
    }
    Item.sharedSprite = null;
    items.removeElement(item);
    needsRedraw = true;
  }

  /**
   * Marks the slot with the kind argument, id being its index into Item.storage or
   * BoxDrawer.skills. Only slot 5 rebinds the player's skill effect at once.
   */
  public static void assignSlot(int slot, int argument, int id) {
    slotKinds[slot] = (byte) argument;
    slotIds[slot] = (byte) id;
    switch (slotKinds[slot]) {
      case 1:
        itemSlots[slot] = Item.storage[id];
        break;

      case 2:
        if (slot == 5) {
          SkillData skillSlot = BoxDrawer.skills[slotIds[slot]];
          SkillEffect effect = new SkillEffect(null, player);
          effect.applyBonus(skillSlot);
          player.skillEffect = effect;
        }
        break;
    }
  }

  /**
   * Kind 1 uses the item held in the slot; kind 2 casts the skill its id indexes.
   */
  private void useSlot(int slot) {
    switch (slotKinds[slot]) {
      case 1:
        if (itemSlots[slot] != null && Item.useItem(player, itemSlots[slot])) {
          // Removes the storage entry that is the same object as the slot item.
          for (int i = 0; i < Item.storage.length; ++i) {
            if ((Item.storage[i] != null) && (Item.storage[i] == itemSlots[slot])) {
              Item.removeStorageItem(i);
              break;
            }
          }
          int count = 0;
          Item item = null;
          // Refills the slot with the first remaining item of the same subType and value. The
          // break keeps count at 0 or 1.
          for (int j = 0; j < Item.storage.length; ++j) {
            if ((Item.storage[j] != null) && (Item.storage[j].subType == itemSlots[slot].subType) && (Item.storage[j].value == itemSlots[slot].value)) {
              ++count;
              item = Item.storage[j];
              break;
            }
          }
          if (count <= 0) itemSlots[slot] = null;
          else itemSlots[slot] = item;
        }
        break;
      case 2:
        if (canAttack && !player.blocked) {
          SkillData skillSlot = BoxDrawer.skills[slotIds[slot]];
          // A skill can be cast only while its value is 0 or below, and casting sets it to
          // maxValue. The cast itself sets player.state to 3, so a second cast cannot start during
          // one.
          if ((player.state != 3) && (player.state != 90) && (player.state != 100) && (playerSkill == null) && (skillSlot.value <= 0)) {
            // This is integer maths: cost 50, strength 120 and duration 10 give 50 * 120 / 100 +
            // 10 = 70.
            int cost = skillSlot.cost * player.strength / 100 + skillSlot.duration;
            // Energy is checked, and later spent, only when GameUtil.minusEnabled and mpCostOn are
            // both set.
            if (player.mp < cost && GameUtil.minusEnabled && mpCostOn) {
              // The warning is added only when the dialog line list is empty.
              if (GameConfig.dialogLines.size() == 0) {
                GameConfig.addDialogLine("精力值不足", 2000, 500);
              }
              break;
            }
            SkillEffect effect = new SkillEffect(this, player);
            effect.applyBonus(skillSlot);
            skillSlot.value = skillSlot.maxValue;
            playerSkill = effect;
            player.state = 3;
            // savedInputEnabled takes the old inputEnabled value before inputEnabled is cleared.
            savedInputEnabled = inputEnabled;
            inputEnabled = false;
            player.stance = 3;
            player.busy = false;
            if (GameUtil.minusEnabled && mpCostOn) {
              // Energy is spent by applying the cost as negative damage.
              player.changeMp(-cost);
            }
            return;
          }
          break;
        }
        return;
      default:
        break;
    }
  }

    /**
     * When worldMapOpen, only the world map overlay is drawn before returning. Otherwise the world
     * layers are drawn in order, each later one over the earlier ones.
     */
    public final void render(Graphics graphics) {
        if (worldMapOpen) {
            mapReady = false;
            // mapReady stays false while this overlay shows. Only the end of an opening fade
            // sets it back.
            Draw.fillRect((byte) 1, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, true, 0, 0, 2100);
            Draw.drawSprite(179, 0, 0, 0, 0, 2100);
            int markX = 0;
            int markY = 0;
            int i = 0;
            // This walks the 18 coordinate pairs, so worldPlaces needs at least 18 rows of two.
            // Column 1 equal to 1 shows the slot, and column 0 picks the 12 px or 9 px marker. The
            // selected slot, worldSelect, uses the second frame, and markX/markY land near its
            // centre.
            for (; i < worldMapXs.length; i++) {
                if (worldPlaces[i][1] == 1) {
                    if (worldPlaces[i][0] == 0) {
                        if (i == worldSelect) {
                            Draw.drawSprite(69, worldMapXs[i], worldMapYs[i], 12, 0, 12, 12, 0, 0, 2100);
                            markX = worldMapXs[i] + 6;
                            markY = worldMapYs[i] + 7;
                        } else {
                            Draw.drawSprite(69, worldMapXs[i], worldMapYs[i], 0, 0, 12, 12, 0, 0, 2100);
                        }
                    } else if (worldPlaces[i][0] == 1) {
                        if (i == worldSelect) {
                            Draw.drawSprite(70, worldMapXs[i], worldMapYs[i], 9, 0, 9, 9, 0, 0, 2100);
                            markX = worldMapXs[i] + 5;
                            markY = worldMapYs[i] + 5;
                        } else {
                            Draw.drawSprite(70, worldMapXs[i], worldMapYs[i], 0, 0, 9, 9, 0, 0, 2100);
                        }
                    }

                    // The cursor follows the selected slot only while worldMapStep is 0.
                    if (i == worldSelect && worldMapStep == 0) {
                        BoxDrawer.cursorPos[0] = markX;
                        BoxDrawer.cursorPos[1] = markY;

                        // labelDelay delays the label by counting up one per frame, and the label
                        // starts once it passes 5.
                        if (labelDelay > 5) {
                            int promptX;
                            int boxH = GameConfig.fontHeight + 6;
                            int boxW = GameConfig.font.stringWidth(labelTexts[i]) + 10;
                            promptX = markX - 10;
                            int promptY = markY + 22;
                            // This keeps the box on screen. A 90 px box at 170 on a 240 px screen
                            // moves to 150.
                            if (promptX + boxW > GameConfig.screenWidth) {
                                promptX = GameConfig.screenWidth - boxW;
                            }
                            // the label box grows to full size before its text is drawn
                            BoxDrawer.drawBox(promptX, promptY, boxW * labelScale / 2, boxH * labelScale / 2, 12103246, 15788455, (byte) 2, (byte) 1, true, 2110);
                            if (labelScale >= 2) {
                                Draw.drawString(labelTexts[i], promptX + 5, promptY + 4, 0, 4006668, 2110);
                            } else {
                                labelScale++;
                            }
                        } else {
                            labelDelay++;
                        }
                    }
                }
            }

            if (worldMapStep == 1) {
                if (backdropImage == null) {
                    backdropImage = Draw.createImage(120, 160, 0, 102);
                }

                // Four 120×160 copies at (0,0), (0,160), (120,0) and (120,160) cover a 240×320
                // area. The image is made once and kept.
                for (i = 0; i < 4; i++) {
                    Draw.drawImage(backdropImage, 0 + 120 * (i / 2), 0 + 160 * (i % 2), 0, 0, 2100);
                }

                if (worldMapText != null) {
                    BoxDrawer.drawBox(20, 81, GameConfig.screenWidth - 40, 75, 4868682, 0, (byte) 2, (byte) 1, true, 2100);
                    Draw.setClip(20, 81, GameConfig.screenWidth - 40, 75);
                    GameUtil.drawText(worldMapText, 25, 84, GameConfig.screenWidth - 40 - 10, 67, 0, 6586209, 16768957, 2100);
                    Draw.resetClip();
                    BoxDrawer.drawCursor(160, 76, 2100);
                }
            }
            BoxDrawer.cursorVisible = true;
            BoxDrawer.drawPointer();
            Draw.setClip(0, 30, 240, 290);
            // The strip moves up 10 px per frame from 320 to 0 inside the clip, then starts again
            // at 320.
            if (0 + stripY > 0) {
                stripY -= 10;
            } else {
                stripY = 320;
            }
            Draw.drawSprite(203, 0, stripY, 0, 0, 240, 42, 0, 0, 2200);
            Draw.resetClip();
            return;
        }
        int drawX;
        int drawY;
        if (tileMap == null) {
            // Without a map there is no world to draw, and the sprites, effects and announcements
            // below are all placed by its scroll.
            return;
        } else {
            // When the note screen draws and nothing is meant to show behind it, the whole world
            // pass is skipped.
            if (GameConfig.hasScreen(GameConfig.noteScreen) && !BoxDrawer.drawBehind) {
                return;
            }
            tileMap.paint(graphics);
            // This blacks out everything above areaTop and below areaBottom, converted from world rows
            // by the scroll, and edges both borders with 32 px tiles. screenWidth/32 + 1 tiles
            // cover a partial last tile, for example 8 tiles for a width of 240.
            if (areaMasked) {
                Draw.fillRect((byte) 1, 0, 0, GameConfig.screenWidth, areaTop - tileMap.getScrollY(), true, 0, 0, 2000);
                Draw.fillRect((byte) 1, 0, areaBottom - tileMap.getScrollY(), screenWidth, GameConfig.screenHeight - (areaBottom - tileMap.getScrollY()), true, 0, 0, 2000);

                drawX = GameConfig.screenWidth / 32 + 1;
                for (int i = 0; i < drawX; i++) {

                    Draw.drawSprite(6, i << 5, areaTop - tileMap.getScrollY(), 0);
                    Draw.drawSprite(6, i << 5, areaBottom - tileMap.getScrollY(), 4, 1, 2000);

                }
            }
            int titleX = GameConfig.screenWidth / 2;
            int titleY = 80;
            drawX = titleX;
            drawY = titleY;
            // The banner width is set to screenWidth + 8 every frame, and its height grows by a
            // quarter of fontHeight + 2 per frame, which is 4 for a font height of 16. The title
            // appears only when both are done, and the banner closes once titleTicks passes 20.
            if (titleShown && FadeEffect.finished) {

                boolean ready = true;
                if (titleWidth < 172) {
                    titleWidth += 28;
                    ready = false;
                }

                titleWidth = (short) (GameConfig.screenWidth + 8);
                if (titleHeight < GameConfig.fontHeight + 2) {
                    titleHeight += (GameConfig.fontHeight + 2) / 4;
                    ready = false;
                }
                GameConfig.drawPanel(drawX - (titleWidth >> 1), titleY - (titleHeight >> 1), titleWidth, titleHeight, 2000);
                if (ready) {
                    if (++titleTicks > 20) {
                        titleShown = false;
                    }
                    Draw.drawString(mapTitle, drawX, titleY - GameConfig.fontHeight / 2, 2, 16777215, 2000);
                }
            }

        }
        int i;
        if (sprites != null) {
            int spriteCount = sprites.length;
            for (i = 0; i < spriteCount; i++) {
                if (sprites[i] != null && sprites[i].visible) {
                    sprites[i].draw(sprites[i].x - tileMap.getScrollX(), sprites[i].y - tileMap.getScrollY());
                }
            }
        }
        for (i = arrows.size() - 1; i >= 0; i--) {
            Sprite sprite;
            (sprite = (Sprite) arrows.elementAt(i)).update();
            sprite.draw(sprite.x - tileMap.getScrollX(), sprite.y - tileMap.getScrollY());
        }

        // An item's idleFrames counts 50 frames, then the item plays the shared animation and
        // returns to 0 on its last frame. All items share one sprite, so each item drawn in a
        // frame advances that sprite one more frame.
        for (i = items.size() - 1; i >= 0; i--) {
            Item item;
            if ((item = (Item) items.elementAt(i)).idleFrames < 50) {
                item.idleFrames += 1;
            } else {
                if (Item.sharedSprite == null) {
                    Item.sharedSprite = Draw.loadSprite("/ui/wqjf.sprite", "/ui/wqjf.png");
                }
                Item.sharedSprite.nextFrame();
                Item.sharedSprite.draw(item.x - tileMap.getScrollX(), item.y - tileMap.getScrollY(), item.y - tileMap.getScrollY());
                if (Item.sharedSprite.isFinished()) {
                    item.idleFrames = 0;
                }
            }
        }

        // The count is read once, so a render() call must not shrink skillEffects while this loop runs.
        int effectCount = skillEffects.size();
        for (i = 0; i < effectCount; i++) {
            SkillEffect effect;
            effect = (SkillEffect) skillEffects.elementAt(i);
            effect.render();

        }
        if (effectLists != null) {
            for (i = 0; i < effectLists.length; i++) {
                if (effectLists[i] != null) {
                    for (int j = effectLists[i].size() - 1; j >= 0; j--) {
                        // Each entry is a pair: layer 0 is always drawn, and layer 1 is animated
                        // and optional. draw is given screen coordinates, so the world position is
                        // put back right after.
                        Overlay[] layers = (Overlay[]) effectLists[i].elementAt(j);
                        int ox = layers[0].getX();
                        int oy = layers[0].getY();
                        layers[0].draw(ox - tileMap.getScrollX(), oy - tileMap.getScrollY(), 2000);
                        layers[0].setPosition(ox, oy);
                        if (layers[1] != null) {
                            layers[1].nextFrame();
                            layers[1].draw(ox - tileMap.getScrollX(), oy - tileMap.getScrollY(), 2000);
                            layers[1].setPosition(ox, oy);
                        }
                    }
                }
            }
        }
        // effectFrame counts full loops of the animation. After effectLoops loops the effect is
        // dropped and any waiting script resumes.
        if (effectPlaying) {
            effectAnimation.draw(effectX - tileMap.getScrollX(), effectY - tileMap.getScrollY(), 2000);
            effectAnimation.nextFrame();
            if (effectAnimation.isFinished()) {
                effectFrame += 1;
            }
            if (effectFrame >= effectLoops) {
                effectPlaying = false;
                effectAnimation = null;
                if (activeScript != null) {
                    activeScript.running = true;
                    activeScript = null;
                }
            }
        }
        // rain: streaks while a drop falls, then a short splash ring where it lands
        if (rainEnabled) {
            // The 150 particle arrays are built on the first rain frame and reused after that.
            if (rainPos == null) {
                rainPos = new short[150][2];
                rainSpeed = new byte[150];
                rainDist = new short[150];

                int j = 0;
                for (; j < 150; j++) {
                    resetParticle(j);
                }
            }

            // rainDist is the distance fallen while it is zero or more, and a splash countdown
            // while it is negative.
            for (i = 0; i < 150; i++) {
                if (rainDist[i] >= 0) {
                    // Falling drops are in screen coordinates, so the scroll is added for this
                    // test. Splashes are already in world coordinates and are tested as they
                    // stand.
                    if (!isRectOffScreen(rainPos[i][0] + tileMap.getScrollX(), rainPos[i][1] + tileMap.getScrollY(), 10, 10)) {
                        for (int j = 0; j < 3; j++) {
                            // Three joined segments, each 2 px down and scrollDir px sideways, make
                            // one streak.
                            graphics.setColor(13421772 - j * 2236962);
                            graphics.drawLine(rainPos[i][0] + j * scrollDir, rainPos[i][1] + j * 2, rainPos[i][0] + (j + 1) * scrollDir, rainPos[i][1] + 2 * (j + 1));
                        }

                    }

                } else if (!isRectOffScreen(rainPos[i][0], rainPos[i][1], 10, 10)) {
                    byte countdown;
                    graphics.setColor(8947848);
                    graphics.drawArc(rainPos[i][0] + (countdown = (byte) rainDist[i]) - tileMap.getScrollX(), rainPos[i][1] + 5 + countdown - tileMap.getScrollY(), -countdown << 1, -countdown, 0, 360);
                }
            }

            for (i = 0; i < 150; i++) {
                if (rainDist[i] >= 0) {
                    // rainSpeed is the drop's speed, and sideways drift is half of it times
                    // scrollDir. For example, speed 6 with scrollDir 1 moves the drop 3 px right per
                    // frame.
                    rainPos[i][1] += rainSpeed[i];

                    if (scrollDir != 0) {
                        rainPos[i][0] += scrollDir * rainSpeed[i] / 2;
                    }

                    rainDist[i] = (short) (rainDist[i] + rainSpeed[i]);

                    // A drop lands once its fallen distance passes screenHeight. It is kept in
                    // screen coordinates while falling, and adding the scroll here turns it into
                    // world coordinates, so the splash stays on the ground while the camera moves.
                    if (rainDist[i] > screenHeight) {
                        rainDist[i] = -1;
                        rainPos[i][1] += tileMap.getScrollY();
                        rainPos[i][0] += tileMap.getScrollX();

                    }
                } else if (--rainDist[i] < -2) {
                    resetParticle(i);
                }
            }
        }
        if (showPlayerState && !MessageBox.dialogOpen) {
            drawX = GameConfig.screenWidth >> 1;
            drawY = GameConfig.screenHeight;
            if (faceBar == null) {
                faceBar = Draw.loadSprite("/face_bg.sprite", "/face_bg.png");
            }
            faceBar.draw(drawX, drawY, 2000);

            // shownHp trails hp on the back bar. It drops 2 per frame toward a lower hp and
            // snaps straight to a higher one.
            if (shownHp > player.hp) {
                shownHp -= 2;
            } else {
                shownHp = player.hp;
            }

            if (shownMp > player.mp) {
                shownMp -= 2;
            } else {
                shownMp = player.mp;
            }

            // hp*10/3 <= max holds at or below about 30%. With a max of 100, hp 30 blinks and hp
            // 31 does not. hpBlink cycles 0 to 3 and the bars are hidden on 2 and 3, so they blink
            // every two frames.
            if (player.hp * 10 / 3 <= player.getMaxHp()) {
                hpBlink = ++hpBlink % 4;
            } else {
                hpBlink = 0;
            }

            if (player.mp * 10 / 3 <= player.maxMp) {
                mpBlink = ++mpBlink % 4;
            } else {
                mpBlink = 0;
            }

            // A full bar is 41 px wide, so hp 30 of 120 gives 10 px. getMaxHp() and maxMp must be
            // above zero here.
            Draw.drawSprite(18, drawX - 107, drawY - 21, 0, 0, hpBlink < 2 ? shownHp * 41 / player.getMaxHp() : 0, 4, 4, 0, 2000);
            Draw.drawSprite(17, drawX - 107, drawY - 21, 0, 0, hpBlink < 2 ? player.hp * 41 / player.getMaxHp() : 0, 4, 4, 0, 2000);
            Draw.drawSprite(73, drawX + 107, drawY - 21, 0, 0, mpBlink < 2 ? shownMp * 41 / player.maxMp : 0, 4, 5, 0, 2000);
            Draw.drawSprite(72, drawX + 107, drawY - 21, 0, 0, mpBlink < 2 ? player.mp * 41 / player.maxMp : 0, 4, 5, 0, 2000);

            // A full experience bar is 135 px wide, and expForLevel(level) must be above zero.
            Draw.fillRect((byte) 1, drawX - 88, drawY - 7, player.exp * 135 / player.expForLevel(player.level), 3, true, 0, 15714888, 2000);
            GameUtil.drawNumber(78, new StringBuffer().append("").append(player.level).toString(), drawX + 70, drawY - 9, 5, 7, 2000, 1, 0);

            // While the gauge is active, gaugeFill rises by gaugeMax / gaugeSteps each frame, then
            // resets and switches the gauge off. gaugeMax 100 with 20 steps takes 21 frames.
            // gaugeSteps must not exceed gaugeMax, or the step is zero and the gauge never ends.
            if (player.gaugeActive) {
                Draw.drawSprite(200, drawX + 66, drawY - 41, 0, 0, gaugeFill * 36 / player.gaugeMax, 7, 0, 0, 2000);
                GameUtil.drawNumber(76, new StringBuffer().append("").append(gaugeFill).toString(), drawX + 104, drawY - 41, 7, 7, 2000, 1, 0);
                if (gaugeFill >= player.gaugeMax) {
                    gaugeFill = 0;
                    player.gaugeActive = false;
                } else {
                    gaugeFill += player.gaugeMax / player.gaugeSteps;
                }

            } else {
                // Otherwise the 36 px bar and the number show what remains, gaugeMax minus
                // gaugeValue.
                Draw.drawSprite(200, drawX + 66, drawY - 41, 0, 0, (player.gaugeMax - player.gaugeValue) * 36 / player.gaugeMax, 7, 0, 0, 2000);
                GameUtil.drawNumber(76, new StringBuffer().append("").append(player.gaugeMax - player.gaugeValue).toString(), drawX + 104, drawY - 41, 7, 7, 2000, 1, 0);
            }

            if (ticks % 10 <= 3 && GameState.alertCount > 0) {
                Draw.drawSprite(88, 34, GameConfig.screenHeight - 33, 4, 0, 2000);
            }

            drawButtons();
        }

        if (hpBarEnemy != null) {
            int maxHp;
            // The bar is the wider of 75 px and the name width plus 16, and it sits against the
            // right edge.
            drawX = Math.max(75, GameConfig.font.stringWidth(hpBarEnemy.name) + 16);
            drawY = GameConfig.screenWidth - drawX;
            String bossName = hpBarEnemy.name;
            i = hpBarEnemy.hp;
            maxHp = hpBarEnemy.getMaxHp();
            BoxDrawer.drawBox(174, drawY, 0, drawX, GameConfig.fontHeight + 15, true, 7541504);
            Draw.drawString(bossName, drawY + drawX / 2, 3, 2, 16777215, 2000);
            Draw.fillRect((byte) 1, drawY + 8, 0 + GameConfig.fontHeight + 4, drawX - 16, 7, true, 0, 10354710, 2000);
            // The fill is (width - 18) * hp / maxHp. At the 75 px minimum that is 57 px when full
            // and 28 px at half.
            Draw.fillRect((byte) 1, drawY + 9, 0 + GameConfig.fontHeight + 5, (drawX - 18) * i / maxHp, 5, true, 0, 16318498, 2000);
            // bossBarTicks counts the frames shown. Past 25, or when hp reaches zero, the bar is
            // cleared.
            if (++bossBarTicks > 25 || hpBarEnemy.hp <= 0) {
                bossBarTicks = 0;
                hpBarEnemy = null;
            }
        }

        // A value of -1 is off, and 0 waits one frame before the rectangle is drawn.
        if (longRectState >= 0) {
            if (longRectState < 1) {
                longRectState++;
            } else {
                Draw.fillRect((byte) 1, longRectX - 15 - tileMap.getScrollX(), longRectY - 17 - tileMap.getScrollY(), 42, 180, true, 0, 16317688, longRectLayer);
            }
        }


        // an off-screen hint target gets a blinking arrow at the screen edge on its side
        if (cueFlag) {
            // Once the target point is on screen, the cue is cleared.
            if (GameUtil.intersects(hintX - tileMap.getScrollX(), hintY - tileMap.getScrollY(), 1, 1, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight)) {
                cueFlag = false;
            } else {
                if (cueArrow == null) {
                    System.out.println("1111111111111111111");
                    cueArrow = Draw.loadSprite("/arrow.sprite", "/arrow.png");
                }

                // The arrow shows while hintTimer is above zero. It then stays hidden until the
                // timer passes -100 and restarts at 18, giving 17 frames on and 102 off.
                --hintTimer;
                if (hintTimer <= 0) {
                    if (hintTimer < -100) {
                        hintTimer = 18;
                    }
                } else {

                    int dx = player.x - hintX;
                    int dy = player.y - hintY;
                    // The larger axis distance picks the arrow, and ties go to the horizontal one.
                    // A player right of the target gives 2 (left edge) and left of it gives 3
                    // (right edge). Below the target gives 0 (top) and above it gives 1 (bottom).
                    drawY = Math.abs(player.x - hintX) >= Math.abs(player.y - hintY) ? dx > 0 ? 2 : 3 : dy > 0 ? 0 : 1;

                    cueArrow.setAction(drawY);
                    cueArrow.nextFrame();
                    switch (drawY) {
                    case 0:
                        cueArrow.draw(GameConfig.screenWidth / 2, 52, 2000);
                        break;
                    case 1:
                        cueArrow.draw(GameConfig.screenWidth / 2, GameConfig.screenHeight - 2, 2000);
                        break;
                    case 3:
                        cueArrow.draw(GameConfig.screenWidth - 25 - 2, GameConfig.screenHeight / 2 + 21, 2000);
                        break;
                    default:
                        cueArrow.draw(27, GameConfig.screenHeight / 2 + 21, 2000);
                        break;
                    }

                }
            }
        }

        drawFloatingTexts(GameConfig.screenWidth - 1, GameConfig.screenHeight * 3 / 4);
        drawKeyPrompts(player.x - tileMap.getScrollX(), player.y - tileMap.getScrollY());
        updateTimers(0, GameConfig.screenHeight >> 1);

        GameConfig.hasScreen(GameConfig.noteScreen);
        // While a flash runs, the screen fills whenever ticks is even. startFlash puts the
        // end 6 ticks ahead, which gives three filled frames.
        if (flashing) {
            if (++ticks % 2 == 0) {
                Draw.fillRect((byte) 1, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, true, 0, flashColor, 2000);
            }
            if (flashEnd != 0 && ticks > flashEnd) {
                flashing = false;
                flashEnd = 0;
                quakeActive = false;
            }
        }

        // blackScreenDelay is the height of the black bars at the top and bottom. While closing,
        // the bars grow by blackScreenLevel per frame up to blackScreenTime. While opening, both
        // values shrink by that step.
        if (blackScreenFade) {
            if (blackScreenAlpha) {
                if (blackScreenDelay < blackScreenTime) {
                    blackScreenDelay += blackScreenLevel;
                } else if (activeScript != null) {
                    activeScript.running = true;
                    activeScript = null;
                }
            } else {
                if (blackScreenTime > 1) {
                    blackScreenTime -= blackScreenLevel;
                    blackScreenDelay -= blackScreenLevel;
                } else if (activeScript != null) {
                    blackScreenFade = false;
                    mapReady = true;
                    activeScript.running = true;
                    activeScript = null;
                    GameConfig.resumeMapHud();
                }
            }
            Draw.fillRect((byte) 1, 0, 0, GameConfig.screenWidth, blackScreenDelay, true, 0, 0, 2200);
            Draw.fillRect((byte) 1, 0, GameConfig.screenHeight - blackScreenDelay, GameConfig.screenWidth, blackScreenDelay, true, 0, 0, 2200);
        }
        if (battle != null) {
            battle.draw(20, 66);
        }

        flushDeadEnemies();
    }

    /**
     * At most one queued entry leaves enemies per frame. needsRedraw alone rebuilds the list
     * without removing anything.
     */
    private synchronized void flushDeadEnemies() {
        int queued = deadEnemyQueue.size();
        if (needsRedraw || queued > 0) {

            if (0 < queued) {
                enemies.removeElement(deadEnemyQueue.elementAt(0));
                deadEnemyQueue.removeElementAt(0);
            }
            rebuildSpriteList(enemyVisible);
            needsRedraw = false;
        }
    }

    private static void drawKeyPrompts(int x, int y) {
        if (promptKeys != null) {

            for (int i = promptKeys.size() - 1; i >= 0; i--) {
                // Only codes 2 and 131136 draw, as actions 1 and 0 of the one shared sprite, 20 px
                // below the given point. Other codes are ignored.
                switch (((Integer) promptKeys.elementAt(i)).intValue()) {
                case 2:
                    if (keyPromptSprite == null) {

                        keyPromptSprite = Draw.loadSprite("/ann.sprite", "/ann.png");
                    }

                    keyPromptSprite.setAction(1);
                    keyPromptSprite.nextFrame();
                    keyPromptSprite.draw(x, y + 20, 2000);
                    break;
                case 131136:
                    if (keyPromptSprite == null) {

                        keyPromptSprite = Draw.loadSprite("/ann.sprite", "/ann.png");
                    }

                    keyPromptSprite.setAction(0);
                    keyPromptSprite.nextFrame();
                    keyPromptSprite.draw(x, y + 20, 2000);
                    break;
                }
            }
        }
    }

    private static void startFlash(int color, int count) {
        flashing = true;
        flashEnd = ticks + 6;
        flashColor = color;
    }

    /**
     * slotKinds picks what each of the 5 buttons shows: 1 is an item slot, and 2 is the skill
     * indexed by slotIds. Any other value shows only the frame. buttonRects, slotKinds and
     * slotIds need at least 5 entries.
     */
    private void drawButtons() {
        for (int i = 0; i < 5; i++) {
            Draw.drawSprite(121, buttonRects[i][0], buttonRects[i][1], 0);
            short buttonX = buttonRects[i][0];
            short buttonY = buttonRects[i][1];
            switch (slotKinds[i]) {
            case 1:
                if (itemSlots[i] != null) {
                    itemSlots[i].draw(buttonX, buttonY - 2, 2000);
                }
                break;
            case 2:

                BoxDrawer.drawSkillIcon(BoxDrawer.skills[slotIds[i]], buttonX + 3, buttonY + 3);
                // The button whose index equals selectedSlot gets a 16 px outline.
                if (i == selectedSlot) {

                    Draw.fillRect((byte) 1, buttonX + 3, buttonY + 3, 16, 16, false, 0, 16318498, 2000);
                }
                break;
            }

            // The number tag steps 7 px into the tile per button, so button i shows tag i + 1.
            Draw.drawSprite(170, buttonRects[i][0] + 22, buttonRects[i][1] + 22, (i + 1) * 7, 0, 7, 7, 5, 0, 2000);
        }
    }

    /**
     * Save all map objects to record storage.
     * Field order must match GameWorld.loadMapObjects.
     */
    private static void writeMapObjects(RecordStorage rs) {
        try {
            int count = mapObjects.size();
            rs.writeShort(count);
            for (int i = 0; i < count; i++) {
                Actor a = (Actor) mapObjects.elementAt(i);
                // A dead actor writes only this flag yet still counts in the leading total, so the
                // loader must skip it the same way to stay aligned.
                rs.writeBoolean(a.dead);
                if (a.dead) continue;
                rs.writeShort(a.id);
                rs.writeRawByte(a.kind);
                rs.writeUTF(a.spriteName);
                rs.writeShort(a.x);
                rs.writeShort(a.y);
                rs.writeUTF(a.sprite.spriteName);
                rs.writeUTF(a.sprite.imagePath);
                // The action is written where loadMapObjects reads the value it passes to
                // restoreFrame, so these two methods must change together.
                rs.writeShort(a.sprite.getAction());
                rs.writeShort(a.target);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Read pairs of values and pass each pair to placeArrow,
     * the second value read first.
     */
    private void loadArrows() {
        try {
            short count = slotRecord.readShort();
            for (int i = 0; i < count; i++) {
                short trapX = slotRecord.readShort();
                // The first value read is held in a local so it can be passed second. Passing both
                // reads inline would hand placeArrow the pair in stored order instead.
                placeArrow(slotRecord.readShort(), trapX);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Create enemies from recorded data and register them.
     */
    private void loadEnemies(RecordStorage rs) {
        try {
            short count = rs.readShort();
            for (int i = 0; i < count; i++) {
                boolean dead = rs.readBoolean();
                if (!dead) {
                    GameState enemy = new GameState(this);
                    enemy.alive = false;
                    enemy.setKind(rs.readShort());
                    enemy.direction = rs.readSignedByte();
                    enemy.savedX = rs.readShort();
                    enemy.savedY = rs.readShort();
                    enemy.setPosition(enemy.savedX, enemy.savedY);
                    // This byte is always read to keep the stream aligned, even for types 1 and 2,
                    // which do not use it.
                    byte anim = rs.readSignedByte();
                    if (enemy.type == 1 || enemy.type == 2) {
                        enemy.updateFacing(true);
                    } else {
                        enemy.setAction(anim);
                    }
                    enemy.setState(rs.readSignedByte());
                    enemy.group = rs.readSignedByte();
                    registerEnemy(enemy);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Load the last hotspot name and its entries.
     */
    private void loadHotspots(RecordStorage rs) {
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
    private void loadRouteActors(RecordStorage rs) {
        try {
            short count = rs.readShort();
            for (int i = 0; i < count; i++) {
                RouteActor npc = new RouteActor(this);
                npc.id = rs.readShort();
                npc.touchScriptName = rs.readUTF();
                npc.sprite = Draw.loadSprite(rs.readUTF(), rs.readUTF());
                npc.sprite.setAction(rs.readSignedByte());
                // The marker action byte is present only when this flag byte is 1.
                if (rs.readSignedByte() == 1) {
                    npc.setMarkSprite(Draw.loadSprite("/tanhao.sprite", "/tanhao.png"));
                    npc.markSprite.setAction(rs.readSignedByte());
                }
                npc.direction = rs.readSignedByte();
                // Every route actor gets the same 20x10 size, which is not stored.
                npc.width = 20;
                npc.height = 10;
                short nx = rs.readShort();
                short ny = rs.readShort();
                npc.savedX = nx;
                npc.savedY = ny;
                npc.setPosition(nx, ny);
                npc.speedX = rs.readSignedByte();
                npc.state = rs.readSignedByte();
                // Route data follows only when this flag is set. Each route is a name, a delay
                // byte and a length-prefixed list of next routes.
                boolean hasRoute = rs.readBoolean();
                if (hasRoute) {
                    npc.updateFacing(true);
                    byte routeCount = rs.readSignedByte();
                    for (int j = 0; j < routeCount; j++) {
                        String route = rs.readUTF();
                        byte delay = rs.readSignedByte();
                        byte nextCount = rs.readSignedByte();
                        byte[] nextRoutes = new byte[nextCount];
                        for (int k = 0; k < nextRoutes.length; k++) {
                            nextRoutes[k] = rs.readSignedByte();
                        }
                        npc.addRoute(route, delay, nextRoutes);
                    }
                }
                npc.active = rs.readBoolean();
                npc.timer = rs.readShort();
                if (npc.timer != -1) {
                    npc.hasTarget = true;
                }
                addNpc(npc);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Load map objects from record storage.
     * Field order must match GameWorld.writeMapObjects.
     */
    private void loadMapObjects(RecordStorage rs) {
        // A read failure ends the loop, but map objects already added stay in the world. The other
        // loaders behave the same way.
        try {
            short count = rs.readShort();
            for (int i = 0; i < count; i++) {
                boolean dead = rs.readBoolean();
                if (!dead) {
                    Actor actor = new Actor(this, rs.readShort());
                    actor.dead = false;
                    actor.kind = rs.readSignedByte();
                    actor.spriteName = rs.readUTF();
                    // Java evaluates arguments left to right, so the first short read is x and the
                    // second y, matching writeMapObjects. The sprite call below reads animation name,
                    // then set, in the same way.
                    actor.setPosition(rs.readShort(), rs.readShort());
                    actor.sprite = Draw.loadSprite(rs.readUTF(), rs.readUTF());
                    short[] sizes = actor.sprite.getSize();
                    actor.width = sizes[2];
                    actor.height = sizes[3];
                    actor.restoreFrame(rs.readShort());
                    actor.target = rs.readShort();
                    if (actor.target != -1) {
                        actor.hasTarget = true;
                    }
                    addMapObject(actor);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Load the box id and flag arrays, the mission definitions and,
     * if present, the mission NPC positions from record storage.
     */
    private static void loadBoxesAndMissions(RecordStorage rs) {
        try {
            short count = rs.readShort();
            EventSystem.boxIds  = new short[count];
            for (int i = 0; i < count; i++) EventSystem.boxIds[i] = rs.readShort();

            count = rs.readShort();
            EventSystem.boxFlags = new byte[count];
            for (int i = 0; i < count; i++) EventSystem.boxFlags[i] = rs.readSignedByte();

            // Existing missions are dropped first, so loading replaces the list rather than
            // appending to it.
            missions.removeAllElements();
            // The count is a signed byte, so at most 127 missions are read.
            byte missionCount = rs.readSignedByte();
            for (int i = 0; i < missionCount; i++) {
                Stats mission = new Stats();
                mission.itemCount = rs.readSignedByte();
                mission.counterCount = rs.readSignedByte();
                mission.id    = rs.readSignedByte();
                mission.npcId   = rs.readSignedByte();
                mission.name   = rs.readUTF();
                mission.script   = rs.readUTF();
                mission.summary   = rs.readUTF();
                mission.description   = rs.readUTF();
                mission.hint   = rs.readUTF();
                mission.done = rs.readBoolean();
                mission.evaluateType    = rs.readSignedByte();
                mission.evaluateValue    = rs.readSignedByte();
                mission.armEnemyType    = rs.readSignedByte();
                // Entry arrays are allocated only for a positive count. With zero they are left as
                // Stats created them.
                if (mission.itemCount > 0) {
                    mission.itemIds  = new byte[mission.itemCount];
                    mission.itemHave  = new byte[mission.itemCount];
                    mission.itemNeed  = new byte[mission.itemCount];
                    mission.itemNames   = new String[mission.itemCount];
                    for (int j = 0; j < mission.itemCount; j++) {
                        mission.itemIds[j]  = rs.readSignedByte();
                        mission.itemHave[j]  = rs.readSignedByte();
                        mission.itemNeed[j]  = rs.readSignedByte();
                        mission.itemNames[j]   = rs.readUTF();
                    }
                }
                if (mission.counterCount > 0) {
                    mission.counterIds  = new byte[mission.counterCount];
                    mission.counterHave  = new byte[mission.counterCount];
                    mission.counterNeed  = new byte[mission.counterCount];
                    mission.counterNames   = new String[mission.counterCount];
                    for (int j = 0; j < mission.counterCount; j++) {
                        mission.counterIds[j]  = rs.readSignedByte();
                        mission.counterHave[j]  = rs.readSignedByte();
                        mission.counterNeed[j]  = rs.readSignedByte();
                        mission.counterNames[j]   = rs.readUTF();
                    }
                }
                missions.addElement(mission);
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
        // loadRecordNames reads exactly saveNames.length strings, and the array length must match
        // at load.
        RecordStorage.delete("dxc_rmsN");
        rs.open("dxc_rmsN", 6);
        try {
            for (int i = 0; i < saveNames.length; i++) {
                rs.writeUTF(saveNames[i]);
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
                for (int i = 0; i < saveNames.length; i++) {
                    saveNames[i] = rs.readUTF();
                }
                rs.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                rs.close();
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
        rainPos[i][0] = (short)(Math.abs(rng.nextInt()) % (screenWidth * 3) - screenWidth);
        // Negation binds before %, so y falls in (-h, 0]. With h = 320 that is -319 to 0.
        rainPos[i][1] = (short)(-Math.abs(rng.nextInt()) % screenHeight);
        // Picks one of ten frames starting at rainSpeedBase.
        rainSpeed[i] = (byte)(Math.abs(rng.nextInt()) % 10 + rainSpeedBase);
        rainDist[i] = 0;
    }

    /**
     * Count down the cooldowns of the skills in the key slots
     * and of the skills in skillBuffs.
     */
    private static void tickCooldowns() {
        int i;
        SkillData skill;
        // Stops one short of the end: the five key slots tick, slot 5 does not. Only slots of kind
        // 2 tick.
        for (i = 0; i < slotKinds.length - 1; i++) {
            if (slotKinds[i] == 2) {
                skill = BoxDrawer.skills[slotIds[i]];
                // Cooldowns stop at zero.
                if (skill.value > 0) skill.value--;
            }
        }
        if (skillBuffs != null) {
            for (i = 0; i < skillBuffs.length; i++) {
                skill = (SkillData)skillBuffs[i][0];
                if (skill.value > 0) skill.value--;
            }
        }
    }

    /**
     * Count down active skill effects and draw their remaining time;
     * expired effects' added stats are taken off the player's totals.
     */
    private void updateTimers(int x, int y) {
        int i;
        int activeCount;
        if (skillBuffOn != null) {
            activeCount = 0;
            for (i = 0; i < skillBuffOn.length; i++) {
                if (skillBuffOn[i]) {
                    SkillEffect effect = (SkillEffect)skillBuffs[i][1];
                    if (effect.framesLeft > 0) {
                        effect.framesLeft--;
                        activeCount++;
                        int tier = ((SkillData)skillBuffs[i][0]).tier;
                        int total = effect.totalFrames;
                        int remaining = effect.framesLeft;
                        int barX = 3;
                        int barY = y + 3;
                        BoxDrawer.drawSkill(tier, barX, barY, total, remaining);
                        // Each live effect draws its bar 17 pixels below the previous one.
                        y += 17;
                    } else {
                        skillBuffOn[i] = false;
                        // Taking the expired effect's added stats out of the player's totals and then
                        // zeroing it keeps a later pass from subtracting it twice.
                        player.bonusAttack -= effect.addedAttack;
                        player.bonusDefense -= effect.addedDefense;
                        player.bonusCritical -= effect.addedCritical;
                        player.freezeTimer -= effect.addedFreeze;
                        effect.addedAttack = 0;
                        effect.addedDefense = 0;
                        effect.addedCritical = 0;
                        effect.addedFreeze = 0;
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
     * The world map's keys: place selection while worldMapStep is 0, the difficulty menu while
     * it is 1.
     */
    private void updateWorldMap() {
        switch (worldMapStep) {
        case 0:
            // Each pair of masks is tested with a short-circuit or, so when the first test
            // succeeds the second mask is not tested or cleared here.
            if (KeyInput.testAndClear(8200) || KeyInput.testAndClear(65664)) {
                // worldSelect stays within 0..17, so worldPlaces needs 18 rows. It only moves right
                // when the next slot's second field is 1.
                if (worldSelect < 17 && worldPlaces[worldSelect + 1][1] == 1) {
                    worldSelect++;
                }
                labelDelay = 0;
                labelScale = 1;
            } else if (KeyInput.testAndClear(16896) || KeyInput.testAndClear(32800)) {
                if (worldSelect > 0) worldSelect--;
                labelScale = 1;
                labelDelay = 0;
            } else if (KeyInput.testAndClear(131136)) {
                worldMapScript.callFunctionByName("init");
                worldMapStep++;
                // Field 0 of the slot picks a two-entry or four-entry menu. Any other value shows
                // no menu, but the state still advances to 1.
                if (worldPlaces[worldSelect][0] == 0) {
                    BoxDrawer.setOptions(new int[] {18, 2}, new short[] {'\222', '\222'}, new byte[] {21, 21});
                } else if (worldPlaces[worldSelect][0] == 1) {
                    BoxDrawer.setOptions(new int[] {15, 16, 17, 2}, new short[] {'\222', '\222', '\222', '\222'}, new byte[] {21, 21, 21, 21});
                }
                BoxDrawer.flashSprite.active = false;
            }
            break;
        case 1:
            // Keys are ignored until the menu is ready.
            if (BoxDrawer.menuReady) {
                BoxDrawer.refresh();
                if (KeyInput.testAndClear(131136)) {
                    // The last entry of each menu is the back option: index 1 of the two-entry set
                    // and index 3 of the four-entry set. It returns to slot selection, while any
                    // other entry is kept in hardSelect and runs the script's "main" function.
                    if (worldPlaces[worldSelect][0] == 0 && BoxDrawer.selectedIndex == 1 || worldPlaces[worldSelect][0] == 1 && BoxDrawer.selectedIndex == 3) {
                        worldMapStep--;
                        worldMapText = null;
                        BoxDrawer.flashSprite.active = true;
                    } else {
                        hardSelect = (short) BoxDrawer.selectedIndex;
                        worldMapScript.callFunctionByName("main");
                        BoxDrawer.flashSprite.active = false;
                    }
                    // The menu is cleared whichever entry was chosen.
                    BoxDrawer.setOptions(null, null, null);
                } else if (KeyInput.testAndClear(524288)) {
                	worldMapStep--;
                    worldMapText = null;
                    BoxDrawer.setOptions(null, null, null);
                    BoxDrawer.flashSprite.active = true;
                }
            }
            break; 
        }
    }

    private static void addEntry(String name, int a, int b, String tag) {
        hotspots.addElement(name);
        hotspots.addElement(new Integer(a));
        hotspots.addElement(new Integer(b));
        hotspots.addElement(tag);
    }

    private static void removeEntryByName(String name) {
        int size = hotspots.size();
        // Walking from the last group back to the first keeps the indices of groups not yet
        // visited valid after a removal.
        for (int i = size - 4; i >= 0; i -= 4) {
            String s;
            s = (String) hotspots.elementAt(i);
            if (s.equals(name)) {
                // Each removal shifts the rest down, so removing at i four times drops the whole
                // name, x, y and tag group. Every matching group is removed, not just the first.
                hotspots.removeElementAt(i);
                hotspots.removeElementAt(i);
                hotspots.removeElementAt(i);
                hotspots.removeElementAt(i);
            }
        }
    }

    private static void removeEntryByTag(String tag) {
        int size = hotspots.size();
        for (int i = size - 4; i >= 0; i -= 4) {
            String s;
            // The tag is the fourth element of each group.
            s = (String) hotspots.elementAt(i + 3);
            if (s.equals(tag)) {
                hotspots.removeElementAt(i);
                hotspots.removeElementAt(i);
                hotspots.removeElementAt(i);
                hotspots.removeElementAt(i);
            }
        }
    }

    private void viewSprite(Sprite character, ScriptInterpreter script, boolean pause) {
        focusSprite = character;
        cameraMode = 2;
        waitForCamera(script, pause);
    }

    /**
     * With pause set, the script becomes pending and is stopped. Without it, any pending script is
     * cleared and the argument is ignored.
     */
    private static void waitForCamera(ScriptInterpreter script, boolean pause) {
        if (pause) {
            cameraWaitScript = script;
            script.running = false;
            return;
        }
        cameraWaitScript = null;
    }

    /**
     * Always resets the chapter to 1, even when no dialog is active.
     */
    public static void clearCurrent() {
        chapter = 1;
        if (activeDialog != null) {
            GameUtil.clearScript(activeDialog.touchScript);
            activeDialog.touchScript = null;
            activeDialog = null;
        }
    }

    public static void addNpc(RouteActor npc) {
        rememberId(npc.sprite.imageId);
        actors.addElement(npc);
        needsRedraw = true;
    }

    /**
     * Returns the last matching sprite in the list, or null when none matches.
     */
    public static Sprite findSpriteById(int id, Vector list) {
        int size = list.size();
        for (int i = size - 1; i >= 0; i--) {
            Sprite found;
            found = (Sprite) list.elementAt(i);
            if (found.id == id) return found;
        }
        return null;
    }

    /**
     * Only the first slot with this id is freed. Its value stays in place, and a null table or an
     * unknown id leaves everything unchanged.
     */
    private static void clearMissionNpc(int id) {
        if (missionNpcs == null) return;
        for (int i = 0; i < missionNpcs.length; i++) {
            System.out.println("missionNpc[i][0] =" + missionNpcs[i][0]);
            if (id == missionNpcs[i][0]) {
                missionNpcs[i][0] = -1;
                return;
            }
        }
    }

    /**
     * Slots with -1 as the NPC id are free. The table starts with 10 free slots the first time it
     * is used.
     */
    private static void setMissionNpc(short npcId, short value) {
        if (missionNpcs == null) {
            missionNpcs = new short[10][2];
            for (int i = 0; i < missionNpcs.length; i++) {
                missionNpcs[i][0] = -1;
            }
        }

        // An NPC already in the table only has its value replaced, so each id holds at most one
        // slot.
        for (int i = 0; i < missionNpcs.length; i++) {
            if (missionNpcs[i][0] == npcId) {
                missionNpcs[i][1] = value;
                return;
            }
        }
        // A new id reuses the first free slot before the table is grown.
        for (int i = 0; i < missionNpcs.length; i++) {
            if (missionNpcs[i][0] == -1) {
                missionNpcs[i][0] = npcId;
                missionNpcs[i][1] = value;
                return;
            }
        }
        // With no free slot the table grows by exactly one row, so an eleventh distinct id gives a
        // length of 11.
        short[][] grown = new short[missionNpcs.length + 1][2];
        System.arraycopy(missionNpcs, 0, grown, 0, missionNpcs.length);
        grown[missionNpcs.length][0] = npcId;
        grown[missionNpcs.length][1] = value;
        missionNpcs = grown;
    }

    private static void addMapObject(Actor building) {
        rememberId(building.sprite.imageId);
        mapObjects.addElement(building);
        needsRedraw = true;
    }

    private static void registerEnemy(GameState actor) {
        rememberId(actor.sprite.imageId);
        if (actor.effectSprite != null) {
            rememberId(actor.effectSprite.imageId);
        }
        // Adding an actor with role 3 drops the physic database, the enemy table and text
        // memory before the actor is listed.
        if (actor.aiType == 3) {
            Item.resetPhysicDb();
            GameState.enemyTable = null;
            GameUtil.freeMemory();
        }
        enemies.addElement(actor);
        needsRedraw = true;
    }

    /**
     * The list is rebuilt from scratch on every call. Passing false leaves out both enemies and
     * enemyShots.
     */
    private static void rebuildSpriteList(boolean includeEnemies) {
        int actorCount = actors.size();
        int actors2Count = mapObjects.size();
        int enemyCount = enemies.size();
        int actionCount = enemyShots.size();
        if (!includeEnemies) {
            enemyCount = 0;
            actionCount = 0;
        }
        int dropCount = dropSprites.size();
        int groundItemCount = items.size();
        int shotCount = playerShots.size();
        int blastCount = playerMines.size();
        // Index 0 is always reserved for the player. With 2 actors, 1 building and 3 drops the
        // array holds 7 entries, and the actors take indices 1 and 2.
        sprites = new Sprite[1 + actorCount + actors2Count + enemyCount + actionCount + dropCount + groundItemCount + shotCount + blastCount];
        // Without a player, index 0 stays null, so readers of sprites must allow for it.
        if (player != null) {
            sprites[0] = player;
        }
        for (int i = 0; i < actorCount; i++) {
            sprites[i + 1] = (Sprite) actors.elementAt(i);
        }
        for (int i = 0; i < actors2Count; i++) {
            sprites[i + 1 + actorCount] = (Sprite) mapObjects.elementAt(i);
        }
        for (int i = 0; i < enemyCount; i++) {
            sprites[i + 1 + actorCount + actors2Count] = (Sprite) enemies.elementAt(i);
        }
        for (int i = 0; i < actionCount; i++) {
            sprites[i + 1 + actorCount + actors2Count + enemyCount] = (Sprite) enemyShots.elementAt(i);
        }
        for (int i = 0; i < dropCount; i++) {
            sprites[i + 1 + actorCount + actors2Count + enemyCount + actionCount] = (Sprite) dropSprites.elementAt(i);
        }
        for (int i = 0; i < groundItemCount; i++) {
            sprites[i + 1 + actorCount + actors2Count + enemyCount + actionCount + dropCount] = (Sprite) items.elementAt(i);
        }
        for (int i = 0; i < shotCount; i++) {
            sprites[i + 1 + actorCount + actors2Count + enemyCount + actionCount + dropCount + groundItemCount] = (Sprite) playerShots.elementAt(i);
        }
        for (int i = 0; i < blastCount; i++) {
            sprites[i + 1 + actorCount + actors2Count + enemyCount + actionCount + dropCount + groundItemCount + shotCount] = (Sprite) playerMines.elementAt(i);
        }
    }

    /**
     * The sprite's position is its bottom centre. A sprite with no animation counts as off screen.
     */
    public static boolean isOffScreen(Sprite sprite) {
        if (sprite == null || sprite.sprite == null) return true;
        short x = sprite.x;
        short y = sprite.y;
        int w = sprite.sprite.getWidth();
        int h = sprite.sprite.getHeight();
        return isRectOffScreen(x - (w >> 1), y - h, w, h);
    }

    // True when the rectangle lies outside the camera view widened by 20 pixels
    private static boolean isRectOffScreen(int x, int y, int w, int h) {
        short screenW = GameConfig.screenWidth;
        short screenH = GameConfig.screenHeight;
        // Only the width and height are enlarged, so the extra 20 pixels lie to the right of and
        // below the view.
        if (!GameUtil.intersects(x, y, w, h, tileMap.getScrollX(), tileMap.getScrollY(), screenW + 20, screenH + 20)) {
            return true;
        }
        return false;
    }

    public static void resetPlayerState() {
        player.reset(false);
    }

    // Returns false when the rectangle hits a sprite, a map event or a blocking tile; collisionBox then holds the obstacle's edges
    private static boolean checkCollision(int x, int y, int w, int h, int kind) {
        boolean strict = false;
        if (kind == 3) {
            strict = true;
        }
        if (!checkSpriteCollision(strict, x, y, w, h, dropSprites, false)) {
            return false;
        }
        // When kind is 3 or 5 the mapObjects sprites are tested as well and any hit there ends the
        // check as blocked. Other kinds pass mapObjects through untouched.
        if (kind != 3 && kind != 5 || checkSpriteCollision(strict, x, y, w, h, mapObjects, false)) {
            if (!checkSpriteCollision(strict, x, y, w, h, actors, false)) {
                return false;
            }
            if (tileMap.getEvents() != null) {
                SpriteReader[] events = tileMap.getEvents();
                for (int i = 0; i < events.length; i++) {
                    // Event and blocking-tile positions are in 16-pixel tiles, so tile (3, 5)
                    // covers pixels x 48 to 63 and y 80 to 95.
                    int tileX = events[i].x << 4;
                    int tileY = events[i].y << 4;
                    if (GameUtil.intersects(x, y, w, h, tileX, tileY, 16, 16)) {
                        // collisionBox order is top, bottom, left, right, each with a margin of
                        // one to three pixels beyond the hit area.
                        collisionBox[0] = (short) (tileY - 2);
                        collisionBox[1] = (short) (tileY + 16 + 1);
                        collisionBox[2] = (short) (tileX - 1);
                        collisionBox[3] = (short) (tileX + 16 + 2);
                        if (strict) {
                            String fileName = events[i].scriptName;
                            // A strict hit reloads the event script only when the file name
                            // changes or no script is loaded. Hitting the same event again reuses
                            // the loaded menu.
                            if (!hotspotScriptName.equals(fileName) || hotspotScript == null) {
                                if (hotspotScript != null) {
                                    GameUtil.clearScript(hotspotScript);
                                    hotspotScript = null;
                                }
                                hotspotScript = Draw.createMenu(fileName, GameConfig.mapScreen);
                                hotspotScriptName = fileName;
                            }
                            hotspotFunction = "main";
                            hotspotPending = true;
                        }
                        return false;
                    }
                }
            }
            int size = hotspots.size();
            // The stride of 4 assumes hotspots only ever grows through addEntry, so x and y
            // always sit at i + 1 and i + 2.
            for (int i = 0; i < size; i += 4) {
                int tileX = ((Integer) hotspots.elementAt(i + 1)).intValue() << 4;
                int tileY = ((Integer) hotspots.elementAt(i + 2)).intValue() << 4;
                if (GameUtil.intersects(x, y, w, h, tileX, tileY, 16, 16)) {
                    collisionBox[0] = (short) (tileY - 2);
                    collisionBox[1] = (short) (tileY + 16 + 1);
                    collisionBox[2] = (short) (tileX - 1);
                    collisionBox[3] = (short) (tileX + 16 + 2);
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false at the first hit, testing the list from its end. collisionBox then holds that
     * sprite's edges, and touchedSprite is set only in strict mode.
     */
    private static boolean checkSpriteCollision(boolean strict, int x, int y, int w, int h, Vector list, boolean checkAll) {
        int size = list.size();
        for (int i = size - 1; i >= 0; i--) {
            Sprite sprite = (Sprite) list.elementAt(i);
            if (sprite.active) {
                short sx = sprite.x;
                short sy = sprite.y;
                // A dying sprite still blocks until its death timer reaches zero.
                if (!sprite.dying || sprite.deathTimer != 0) {
                    // Other sprites use a box centred on posX with posY as its bottom edge.
                    if (sprite.kind != 6 && sprite.kind != 2) {
                        if (GameUtil.intersects(x, y, w, h, sx - sprite.width / 2, sy - sprite.height, sprite.width, sprite.height)) {
                            if (strict) {
                                touchedSprite = sprite;
                            }
                            collisionBox[0] = (short) (sprite.y - sprite.height - 3);
                            collisionBox[1] = (short) (sprite.y + 2);
                            collisionBox[2] = (short) (sprite.x - sprite.width / 2 - 1);
                            collisionBox[3] = (short) (sprite.x + sprite.width / 2 + 2);
                            return false;
                        }
                    } else {
                        // Sprites of these types collide through their separate hit boxes
                        int boxIndex = 0;
                        boolean selectable = true;
                        short[] rect;
                        while ((rect = sprite.sprite.getHitBox(boxIndex)) != null) {
                            boxIndex++;
                            if (GameUtil.intersects(sprite.x + rect[0], sprite.y + rect[1], rect[2], rect[3], x, y, w, h)) {
                                // At the gate state of a Building the first hit box is skipped,
                                // the second blocks and can be selected, and any later one blocks
                                // but never sets touchedSprite.
                                if (sprite.kind == 2 && ((Actor) sprite).state == Actor.gateState) {
                                    selectable = false;
                                    // boxIndex has already been incremented here, so 1 means the
                                    // first hit box and 2 the second.
                                    if (boxIndex < 2) {
                                        continue;
                                    }
                                    if (boxIndex == 2) {
                                        selectable = true;
                                    }
                                }
                                if (selectable && strict) {
                                    touchedSprite = sprite;
                                }
                                collisionBox[0] = (short) (sprite.y + rect[1] - 2);
                                collisionBox[1] = (short) (sprite.y + rect[1] + rect[3] + 2);
                                collisionBox[2] = (short) (sprite.x + rect[0] - 1);
                                collisionBox[3] = (short) (sprite.x + rect[0] + rect[2] + 2);
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * The minimum bounds are inclusive and the maximum bounds exclusive.
     */
    private static boolean isOutOfBounds(int x, int y) {
        if (x >= mapMinX && x < mapMaxX && y >= mapMinY && y < mapMaxY) {
            return false;
        }
        // Outside the map, collisionBox holds the map limits in the order maxY - 1, minY, maxX,
        // minX.
        collisionBox[0] = (short) (mapMaxY - 1);
        collisionBox[1] = mapMinY;
        collisionBox[2] = mapMaxX;
        collisionBox[3] = mapMinX;
        return true;
    }

    /**
     * A point is walkable only if it is inside the map bounds and inside the tile grid, and no
     * layer has an impassable tile at that position.
     */
    private static boolean isTileWalkable(int x, int y) {
        boolean rc;
        if (x >= mapMinX && x < mapMaxX && y >= mapMinY && y < mapMaxY) {
            // Tiles are 16 pixels, so x = 37 gives column 2 and a blocking box from 32 to 48.
            int tileX = x / 16;
            int tileY = y / 16;
            if (tileX >= 0 && tileX < tileMap.getTileCols() && tileY >= 0 && tileY < tileMap.getTileRows()) {
                rc = true;
                int layerCount = tileMap.getLayerCount();
                for (int i = 0; i < layerCount; i++) {
                    Tile tile = tileMap.getTileAt(i, tileX, tileY);
                    if (tile != null) {
                        if (!tile.isPassable()) {
                            collisionBox[0] = (short) ((tileY << 4) - 1);
                            collisionBox[1] = (short) (tileY + 1 << 4);
                            collisionBox[2] = (short) (tileX << 4);
                            collisionBox[3] = (short) (tileX + 1 << 4);
                            rc = false;
                            break;
                        }
                    }
                }
            } else {
                // A point outside the tile grid is blocked without changing collisionBox.
                rc = false;
            }
            if (rc) return true;
            else return false;
        } else {
            collisionBox[0] = (short) (mapMaxY - 1);
            collisionBox[1] = mapMinY;
            collisionBox[2] = mapMaxX;
            collisionBox[3] = mapMinX;
            return false;
        }
    }

    /**
     * Both boxes are anchored at bottom centre, as in the sprite collision checks.
     */
    public static boolean overlaps(Sprite a, Sprite b) {
        if (GameUtil.intersects(a.x - a.width / 2, a.y - a.height, a.width, a.height, b.x - b.width / 2, b.y - b.height, b.width, b.height)) {
            return true;
        }
        return false;
    }

    static {
        short[] zeroes = {0, 0, 0};
        short[] tens = {10, 20, 30};
    }

    /**
     * Returns false on every path. Pickups are applied as a side effect.
     */
    private boolean checkItemPickup(boolean showMessages) {
        int count;
        String last;
        boolean rc = true;
        count = floatingTexts.size();
        // If the newest floating text is one of the four bag-full messages, no item is picked up
        // on this call.
        if (count > 0) {
            last = (String) floatingTexts.elementAt(count - 1);
            if (last.equals("装备背包已满") || last.equals("道具背包已满") || last.equals("消耗背包已满") || last.equals("任务背包已满")) {
                rc = false;
                return rc;
            }
        }
        int size;
        size = items.size();
        Item item;
        // Iterating from the end keeps the remaining indices valid if an item is removed from
        // items during the loop.
        for (int i = size - 1; i >= 0; i--) {
            item = (Item) items.elementAt(i);
            if (GameUtil.intersects(player.x - (player.width / 2), player.y - player.height, player.width, player.height, item.x, item.y, item.width, item.height)) {
                // Items of kind 3 with a nonzero subType are used at once and are not stored.
                // Subtype 4 shows the obtained message and the rest show the recovery message.
                if (item.kind == Item.KIND_CONSUME && item.subType != 0) {
                    Item.useItem(player, item);
                    removeItem(item);
                    if (item.subType == 4) {
                        addMessage("获得:" + item.name, 16695040, 11687424, 16702061, 13017210);
                    } else {
                        addMessage("恢复:" + item.name, 16777215, 5069915, 16777215, 10068641);
                    }
                } else {
                    if (showMessages) {
                        String msg;
                        msg = Item.getFullMessage(item.kind);
                        // A non-null message for the item kind is shown instead of storing, and
                        // the item stays on the ground.
                        if (msg != null) {
                            showText(msg);
                            GameConfig.addDialogLine(msg, 2000, 200);
                        } else {
                            Item.addToStorage(item);
                            removeItem(item);
                            byte kind = item.kind;
                            // A pending script waiting for this item kind runs once and is then
                            // cleared.
                            if (pendingFlag) {
                                if (kind == awaitedItemKind && propScript != null) {
                                    propScript.callFunctionByName("main");
                                    propScript = null;
                                    pendingFlag = false;
                                }
                            }
                            onItemCollected(item, true);
                            addMessage("获得:" + item.name, 2424320, 0, 2424320, 0);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * messageTimers and messageColors grow by one entry per message and must stay the same length
     * as floatingTexts.
     */
    public static void addMessage(String text, int color, int outline, int olderColor, int olderOutline) {
        floatingTexts.addElement(text);
        byte[] oldTimers = messageTimers;
        int[][] oldColors = messageColors;
        messageColors = new int[floatingTexts.size()][4];
        messageTimers = new byte[floatingTexts.size()];
        System.arraycopy(oldTimers, 0, messageTimers, 0, oldTimers.length);
        System.arraycopy(oldColors, 0, messageColors, 0, oldColors.length);
        // The slot is the message count after adding, so the third message gets slot 3. The byte
        // cast wraps once the count passes 127.
        messageTimers[messageTimers.length - 1] = (byte) floatingTexts.size();
        messageColors[messageColors.length - 1][0] = color;
        messageColors[messageColors.length - 1][1] = outline;
        messageColors[messageColors.length - 1][2] = olderColor;
        messageColors[messageColors.length - 1][3] = olderOutline;
    }

   /**
    * Marks each tile: 1 means some layer has a non-solid tile there, 0 means none does, 2 means an
    * object, 3 means the player. Pixels map to tiles by /16, so x = 40 gives column 2.
    */
   private void buildMinimap() {
      if (tileMap == null) {
         return;
      }
      minimap = new byte[tileMap.getTileCols()][tileMap.getTileRows()];
      int layerCount = tileMap.getLayerCount();

      for (int layer = 0; layer < layerCount; layer++) {
         for (int col = 0; col < minimap.length; col++) {
            for (int row = 0; row < minimap[col].length; row++) {
               Tile tile;
               if ((tile = tileMap.getTileAt(layer, col, row)) != null
                       && tile.isPassable()) {
                  minimap[col][row] = 1;
               }
            }
         }
      }

      SpriteReader[] objects = tileMap.getEvents();

      for (int i = 0; i < objects.length; i++) {
         minimap[objects[i].x][objects[i].y] = 2;
      }

      if (player != null) {
         actorTileX = (short) (player.x / 16);
         actorTileY = (short) (player.y / 16);
         // The player's original mark is kept in savedTile before 3 overwrites it. Only the upper
         // bounds are checked here.
         if (actorTileX < minimap.length && actorTileY < minimap[actorTileX].length) {
            savedTile = minimap[actorTileX][actorTileY];
            minimap[actorTileX][actorTileY] = 3;
         }
      }

   }

   public final void paintMinimap(Graphics graphics) {
      if (minimap != null && tileMap != null) {
         int startCol = tileMap.scrollX / 16;
         int startRow = tileMap.scrollY / 16;
         int px = 4;
         int color = 0;
         graphics.setColor(1538410);
         graphics.setClip(1, 1, 60, 50);
         graphics.fillRect(1, 1, 60, 50);
         // Each tile becomes a 2x2 dot starting at (4,4), and drawing stops past py 46 or px 57 so
         // the dots stay inside the 60x50 panel. The player's tile is drawn 4x4, centred on its
         // dot.
         for (int col = startCol; col < minimap.length; col++) {
            int py = 4;

            for (int row = startRow; row < minimap[col].length; row++) {

               // A value outside 0..3 keeps the previous tile's colour.
               switch (minimap[col][row]) {
                  case 0:
                     color = 3187600;
                     break;
                  case 1:
                     color = 1538410;
                     break;
                  case 2:
                     color = 13697024;
                     break;
                  case 3:
                     color = 2610722;
               }

               graphics.setColor(color);
               if (col == actorTileX && row == actorTileY) {
                  graphics.fillRect(px - 2, py - 2, 4, 4);
               } else {
                  graphics.fillRect(px, py, 2, 2);
               }

               py += 2;
               if (py > 46) {
                  break;
               }
            }

            px += 2;
            if (px > 57) {
               break;
            }
         }

         Image image = Draw.loadImage(178);
         int bannerTop;
         // The banner rises 2 pixels per paint and jumps back to 51 once it drops below 1.
         if (bannerY < 1) {
            bannerTop = 51;
            bannerY = 51;
         } else {
            bannerY = bannerTop = bannerY - 2;
         }

         graphics.drawImage(image, 4, bannerTop, 0);

         if (bgImage == null) {
            bgImage = Draw.loadImage(174);
         }

         BoxDrawer.drawBox(graphics, bgImage, 1, 1, 60, 50, false, 0);
      }
   }

   private static void drawFloatingTexts(int x, int y) {
      int count = floatingTexts.size();
      int shown = 0;

      // Walks from the newest entry backwards, so removing element i never skips one.
      // floatingTexts, messageTimers and messageColors are parallel and must always keep the same length
      // and order.
      for (int i = count - 1; i >= 0; --i) {
         // Each entry's byte in messageTimers is its countdown: it drops by one on every call, the text
         // is drawn only once it reaches zero or below, and the entry is dropped once it passes
         // -15.
         messageTimers[i]--;
         ++shown;
         if (messageTimers[i] <= 0) {
            String text = (String) floatingTexts.elementAt(i);
            int color;
            int outline;
            // The two newest entries use colour columns 0 and 1; older ones use columns 2 and 3.
            // Only the four newest are drawn at all.
            if (shown <= 2) {
               color = messageColors[i][0];
               outline = messageColors[i][1];
            } else {
               color = messageColors[i][2];
               outline = messageColors[i][3];
            }

            if (shown <= 4) {
               // A -1 in column 0 marks an outlined line: a dark copy offset by one pixel under a
               // white copy. Line i sits (fontHeight + 2) * i pixels above y.
               if (messageColors[i][0] != -1) {
                  BoxDrawer.drawText(text, x, y + 1 - (GameConfig.fontHeight + 2) * i, outline, color, 1, 2000);
               } else {
                  Draw.drawString(text, x, y + 1 - (GameConfig.fontHeight + 2) * i, 1, 3551178, 2000);
                  Draw.drawString(text, x - 1, y - (GameConfig.fontHeight + 2) * i, 1, 16777215, 2000);
               }
            }

            // 显示结束后移除该条文字
            if (messageTimers[i] < -15) {
               floatingTexts.removeElementAt(i);

               // Both side arrays are rebuilt one shorter without slot i, keeping them aligned
               // with floatingTexts after the removal.
               byte[] oldTimers = messageTimers;
               messageTimers = new byte[messageTimers.length - 1];
               System.arraycopy(oldTimers, 0, messageTimers, 0, i);
               System.arraycopy(oldTimers, i + 1, messageTimers, i,
                       messageTimers.length - i);

               int[][] oldColors = messageColors;
               messageColors = new int[messageColors.length - 1][4];
               System.arraycopy(oldColors, 0, messageColors, 0, i);
               System.arraycopy(oldColors, i + 1, messageColors, i,
                       messageColors.length - i);
            }
         }
      }

   }

   private static void scrollToActor() {
      if (player == null) {
         return;
      }
      int offsetX = 0;
      int offsetY = 0;

      // 根据玩家朝向偏移镜头
      switch (player.direction) {
         case 0: // 上
            offsetY = -48;
            break;
         case 1: // 下
            offsetY = 48;
            break;
         case 2: // 左
            offsetX = -48;
            break;
         case 3: // 右
            offsetX = 48;
            break;
      }

      // 目标中心坐标
      int targetX = player.x - GameConfig.screenWidth / 2 + offsetX;
      int targetY = player.y - GameConfig.screenHeight / 2 + offsetY;

      // 限制在地图边界内
      int clampedX = Math.max(targetX, mapMinX);
      int clampedY = Math.max(targetY, mapMinY);
      int finalX = Math.min(clampedX, mapMaxX - GameConfig.screenWidth);
      int finalY = Math.min(clampedY, mapMaxY - GameConfig.screenHeight);

      tileMap.setScroll(finalX, finalY);
      cameraMode = 2;
      focusSprite = player;

   }

   /**
    * The name is stored as mapTitle, and the title banner's width, height and ticks start again from
    * zero.
    */
   private static void showMapTitle(String name) {
      mapTitle = name;
      titleWidth = 0;
      titleHeight = 0;
      titleTicks = 0;
      titleShown = true;
   }

   /**
    * Record stores are named "dxc_record" plus the slot number. The old store is deleted first so
    * the new one starts empty.
    */
   public static void saveRecord(int slot) {
      slotRecord = new RecordStorage();
      RecordStorage.delete(new StringBuffer().append("dxc_record").append(slot).toString());
      slotRecord.open(new StringBuffer().append("dxc_record").append(slot).toString(), 6);
      // Section order: state, inventory, then the script name, one flag, tile set shift, music,
      // skills, achievements and the trailing totals. Loading must read them in this order.
      writeState(slotRecord);
      writeInventory(slotRecord);

      try {
         slotRecord.writeUTF(ScriptBridge.lastScript);
         // The one boolean written here comes from a different source depending on hudHidden, so
         // its meaning depends on the screen state at save time.
         if (GameConfig.hudHidden) {
            slotRecord.writeBoolean(GameConfig.savedEnemiesRun);
         } else {
            slotRecord.writeBoolean(enemiesRun);
         }

         slotRecord.writeByte(tileSetShift);
         slotRecord.writeUTF(GameConfig.musicPath);
         slotRecord.writeShort(BoxDrawer.skills.length);

         for (int i = 0; i < BoxDrawer.skills.length; ++i) {
            if (BoxDrawer.skills[i] == null) {
               slotRecord.writeBoolean(false);
            } else {
               slotRecord.writeBoolean(true);
               slotRecord.writeRawByte(BoxDrawer.skills[i].kind);
               slotRecord.writeRawByte(BoxDrawer.skills[i].tier);
               slotRecord.writeRawByte(BoxDrawer.skills[i].grade);
               slotRecord.writeUTF(BoxDrawer.skills[i].name);
               slotRecord.writeUTF(BoxDrawer.skills[i].note);
               slotRecord.writeUTF(BoxDrawer.skills[i].effectText);
               slotRecord.writeInt(BoxDrawer.skills[i].cost);
               slotRecord.writeInt(BoxDrawer.skills[i].duration);
               slotRecord.writeRawByte(BoxDrawer.skills[i].stackLimit);
               slotRecord.writeRawByte(BoxDrawer.skills[i].stackSize);
               slotRecord.writeRawByte(BoxDrawer.skills[i].slot);
               slotRecord.writeRawByte(BoxDrawer.skills[i].quality);
               slotRecord.writeInt(BoxDrawer.skills[i].value);
               slotRecord.writeInt(BoxDrawer.skills[i].maxValue);
            }
         }

         // A false flag means no cell table follows. A true flag is followed by the count, six
         // strings per cell, then the count and flag.
         if (BoxDrawer.proTable == null) {
            slotRecord.writeBoolean(false);
         } else {
            slotRecord.writeBoolean(true);
            short cellTotal = (short) BoxDrawer.proTable.length;
            slotRecord.writeShort(cellTotal);

            for (int i = 0; i < cellTotal; ++i) {
               slotRecord.writeUTF(BoxDrawer.proTable[i][0]);
               slotRecord.writeUTF(BoxDrawer.proTable[i][1]);
               slotRecord.writeUTF(BoxDrawer.proTable[i][2]);
               slotRecord.writeUTF(BoxDrawer.proTable[i][3]);
               slotRecord.writeUTF(BoxDrawer.proTable[i][4]);
               slotRecord.writeUTF(BoxDrawer.proTable[i][5]);
            }

            slotRecord.writeInt(BoxDrawer.archivesPoint);
            slotRecord.writeBoolean(BoxDrawer.archivesOpen);
         }

         slotRecord.writeBoolean(mapReady);
         slotRecord.writeInt(GameState.totalGold);
         slotRecord.writeInt(GameState.totalKills);
         slotRecord.writeBoolean(BoxDrawer.isSave);
      } catch (IOException e) {
         e.printStackTrace();
      }


      // The label is set only for mode 0. In any other mode StringBuffer appends the text "null".
      String label = null;
      if (deathFrames == 0) {
         label = "法莫";
      }

      saveNames[slot] = new StringBuffer().append(label).append("  ").append("等级 ").append(player.level).append("   ").append(mapTitle).toString();
      System.out.println(new StringBuffer().append("-----").append(mapTitle).toString());
      // The store is closed only after the slot's menu text has been built.
      slotRecord.close();
      saveRecordNames();
      saveBuyRecord();


      GameConfig.nextDialogLine();
   }

   public final boolean loadRecord(int slot) {
      // Returns false, with no screen changes, when the slot's record cannot be opened.
      if (!(slotRecord = new RecordStorage()).open(new StringBuffer().append("dxc_record").append(slot).toString(), 1)) {
         return false;
      }

      GameConfig.clearScreens();

      BoxDrawer.resetCursors = true;
      loadMode = 2;



      setState(0);
      GameConfig.pushScreen(this);

      return true;
   }

   private static void writeInventory(RecordStorage writer) {
      try {
         for (int i = 0; i < Item.equipped.length; ++i) {
            if (Item.equipped[i] == null) {
               writer.writeRawByte(0);
            } else {
               writer.writeRawByte(1);
               Item.equipped[i].writeTo(writer);
            }
         }

         int length = Item.storage.length;
         writer.writeShort(length);

         for (int i = 0; i < length; ++i) {
            if (Item.storage[i] == null) {
               writer.writeRawByte(0);
            } else {
               writer.writeRawByte(1);
               Item.storage[i].writeTo(writer);
               writer.writeShort(Item.storage[i].quantity);
            }
         }

         writer.writeInt(Item.gold);
         writer.writeInt(Item.coinTotal);
         writer.writeRawByte(Item.equipCount);
         writer.writeRawByte(Item.propCount);
         writer.writeRawByte(Item.consumeCount);
         writer.writeRawByte(Item.taskCount);
      } catch (Exception e) {
         // Any exception ends this section silently, and the caller goes on writing after it, so
         // the rest of the record no longer lines up with readInventory.
         return;
      }

   }

   /**
    * Reads exactly what writeInventory wrote, in the same order. equipped is always rebuilt with 5
    * slots because no count was stored, so writeInventory must also write exactly 5.
    */
   private static void readInventory(RecordStorage in) {
      try {
         Item.equipped = new Item[5];

         for (int i = 0; i < Item.equipped.length; ++i) {
            // Only a flag of exactly 1 fills a slot; any other value leaves it null.
            if (in.readSignedByte() == 1) {
               Item.equipped[i] = new Item();
               Item.equipped[i].readFrom(in);
            }
         }

         short count;
         Item.storage = new Item[count = in.readShort()];

         for (int i = 0; i < count; ++i) {
            if (in.readSignedByte() == 1) {
               Item.storage[i] = new Item();
               Item.storage[i].readFrom(in);
               Item.storage[i].quantity = in.readShort();
            }
         }

         Item.gold = in.readInt();
         Item.coinTotal = in.readInt();
         // Counts come back as signed bytes, so each must stay within -128..127 to round-trip.
         Item.equipCount = in.readSignedByte();
         Item.propCount = in.readSignedByte();
         Item.consumeCount = in.readSignedByte();
         Item.taskCount = in.readSignedByte();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Writes one fixed sequence that the loader reads back field by field, so adding, removing or
    * reordering a write here changes the record format.
    */
   private static void writeState(RecordStorage out) {
      try {
         out.writeRawByte(deathFrames);
         out.writeUTF(nextMapName);
         out.writeUTF(mapTitle);
         out.writeShort(mapMinX);
         out.writeShort(mapMinY);
         out.writeShort(mapMaxX);
         out.writeShort(mapMaxY);
         out.writeBoolean(areaMasked);
         out.writeShort(areaLeft);
         out.writeShort(areaTop);
         out.writeShort(areaRight);
         out.writeShort(areaBottom);
         out.writeShort(player.x);
         out.writeShort(player.y);
         out.writeRawByte(player.direction);
         out.writeBoolean(player.blocked);
         // This player block must match readPlayerStats field for field and in type. A failure is
         // only logged, and writing goes on with the next block.
         try {
            out.writeUTF(player.name);
            out.writeShort(player.level);
            out.writeInt(player.exp);
            out.writeInt(player.getMaxHp());
            out.writeInt(player.hp);
            out.writeInt(player.mp);
            out.writeShort(player.attack);
            out.writeShort(player.defense);
            out.writeShort(player.agility);
            out.writeShort(player.statusA);
            out.writeShort(player.statusB);
            out.writeShort(player.statusC);
            out.writeShort(player.statusD);
            out.writeShort(player.strength);
            out.writeShort(player.vitality);
            out.writeShort(player.intellect);
            out.writeShort(player.luck);
            out.writeInt(player.skillPoints);
            out.writeInt(player.goldCarried);
            out.writeShort(GameState.statusE);
            out.writeShort(player.charm);
            out.writeShort(GameState.statusF);
            out.writeShort(GameState.statusG);
            out.writeShort(GameState.statusH);
            out.writeShort(GameState.statusI);
            out.writeBoolean(player.flagged);
         } catch (Exception e) {
            e.printStackTrace();
         }

         try {
            int length = EventSystem.boxIds.length;
            out.writeShort(length);

            int j;
            for (j = 0; j < length; ++j) {
               out.writeShort(EventSystem.boxIds[j]);
            }

            length = EventSystem.boxFlags.length;
            out.writeShort(length);

            for (j = 0; j < length; ++j) {
               out.writeRawByte(EventSystem.boxFlags[j]);
            }

            int size = missions.size();
            // The mission count and each missionNpcs length are stored in one byte, so these lists
            // must stay within byte range.
            out.writeRawByte(size);

            for (j = 0; j < size; ++j) {
               Stats mission = (Stats) missions.elementAt(j);
               out.writeRawByte(mission.itemCount);
               out.writeRawByte(mission.counterCount);
               out.writeRawByte(mission.id);
               out.writeRawByte(mission.npcId);
               out.writeUTF(mission.name);
               out.writeUTF(mission.script);
               out.writeUTF(mission.summary);
               out.writeUTF(mission.description);
               out.writeUTF(mission.hint);
               out.writeBoolean(mission.done);
               out.writeRawByte(mission.evaluateType);
               out.writeRawByte(mission.evaluateValue);
               out.writeRawByte(mission.armEnemyType);
               int k;
               // Only itemCount entries of the item arrays and counterCount entries of the counter
               // arrays are written, so each array must hold at least that many elements.
               if (mission.itemCount > 0) {
                  for (k = 0; k < mission.itemCount; ++k) {
                     out.writeRawByte(mission.itemIds[k]);
                     out.writeRawByte(mission.itemHave[k]);
                     out.writeRawByte(mission.itemNeed[k]);
                     out.writeUTF(mission.itemNames[k]);
                  }
               }

               if (mission.counterCount > 0) {
                  for (k = 0; k < mission.counterCount; ++k) {
                     out.writeRawByte(mission.counterIds[k]);
                     out.writeRawByte(mission.counterHave[k]);
                     out.writeRawByte(mission.counterNeed[k]);
                     out.writeUTF(mission.counterNames[k]);
                  }
               }
            }

            if (missionNpcs == null) {
               out.writeRawByte(0);
            } else {
               out.writeRawByte(1);
               out.writeRawByte(missionNpcs.length);

               for (j = 0; j < missionNpcs.length; ++j) {
                  out.writeShort(missionNpcs[j][0]);
                  out.writeShort(missionNpcs[j][1]);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         writeRouteActors(out);
         writeEnemies(out);
         writeMapObjects(out);
         writeHotspots(out);
         writeArrows(out);
         out.writeBoolean(demoMode);
         out.writeBoolean(enemyVisible);
         out.writeBoolean(canAttack);
         out.writeBoolean(BoxDrawer.resetCursors);

         int i;
         // No length is written, so slotKinds and slotIds must have equal lengths, and the same
         // lengths again when the record is read back.
         for (i = 0; i < slotKinds.length; ++i) {
            out.writeRawByte(slotKinds[i]);
            out.writeRawByte(slotIds[i]);
         }

         // Only column 1 of each worldPlaces row is saved.
         for (i = 0; i < worldPlaces.length; ++i) {
            out.writeRawByte(worldPlaces[i][1]);
         }

         out.writeInt(playerGrade);
         // A leading 1 or 0 byte tells the reader whether the view fields follow.
         if (GameConfig.mapScreen.battle == null) {
            out.writeRawByte(0);
         } else {
            out.writeRawByte(1);
            Engine view = GameConfig.mapScreen.battle;

            try {
               out.writeInt(view.id);
               out.writeInt(view.minLevel);
               out.writeInt(view.maxLevel);
               out.writeRawByte(view.difficulty);
               out.writeInt(view.killScore);
               out.writeInt(view.itemScore);
               out.writeInt(view.hurtScore);
               out.writeInt(view.timeScore);
               out.writeRawByte(view.rewardBase);
               out.writeRawByte(view.killRate);
               out.writeRawByte(view.itemRate);
               out.writeRawByte(view.hurtRate);
               out.writeInt(view.chestLists.length);

               for (i = 0; i < view.chestLists.length; ++i) {
                  out.writeUTF(view.chestLists[i]);
               }

               out.writeInt(view.gradeLimits.length);

               for (i = 0; i < view.gradeLimits.length; ++i) {
                  out.writeUTF(view.gradeLimits[i]);
               }
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * setMaxHp runs before hp is assigned, so the maximum is in place before the current value.
    */
   private static void readPlayerStats(RecordStorage in) {
      try {
         player.name = in.readUTF();
         player.level = in.readShort();
         player.exp = in.readInt();
         player.setMaxHp(in.readInt());
         player.hp = in.readInt();
         player.mp = in.readInt();
         player.attack = in.readShort();
         player.defense = in.readShort();
         player.agility = in.readShort();
         player.statusA = in.readShort();
         player.statusB = in.readShort();
         player.statusC = in.readShort();
         player.statusD = in.readShort();
         player.strength = in.readShort();
         player.vitality = in.readShort();
         player.intellect = in.readShort();
         player.luck = in.readShort();
         player.skillPoints = in.readInt();
         player.goldCarried = in.readInt();
         GameState.statusE = in.readShort();
         player.charm = in.readShort();
         GameState.statusF = in.readShort();
         GameState.statusG = in.readShort();
         GameState.statusH = in.readShort();
         GameState.statusI = in.readShort();
         player.flagged = in.readBoolean();
      } catch (Exception e) {
         return;
      }
   }

   public final void createPlayer() {
      GameState hero;
      (hero = new GameState(this)).width = 16;
      hero.height = 32;
      hero.baseHp = 100;
      hero.baseMp = 100;
      if (deathFrames == 0) {
         hero.sprite = Draw.loadSprite("/actor1.sprite", "/actor1.png");
      }


      hero.applyMode(deathFrames);
      // These are read after applyMode, so they hold the values that applyMode set.
      this.shownHp = hero.hp;
      this.shownMp = hero.mp;
      player = hero;
   }

   private static void writeArrows(RecordStorage out) {
      try {
         int count = arrows.size();
         out.writeShort(count);

         for (int i = 0; i < count; ++i) {
            Sprite trap = (Sprite) arrows.elementAt(i);
            out.writeShort(trap.x);
            out.writeShort(trap.y);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Dead enemies write only their flag, so a reader must test that boolean before reading the
    * seven fields that follow for a live one.
    */
   private static void writeEnemies(RecordStorage out) {
      try {
         int count = enemies.size();
         out.writeShort(count);

         for (int i = 0; i < count; ++i) {
            GameState enemy = (GameState) enemies.elementAt(i);
            out.writeBoolean(enemy.dead);
            if (!enemy.dead) {
               out.writeShort(enemy.type);
               out.writeRawByte(enemy.direction);
               out.writeShort(enemy.savedX);
               out.writeShort(enemy.savedY);
               out.writeRawByte(enemy.sprite.getAction());
               out.writeRawByte(enemy.state);
               out.writeRawByte(enemy.group);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * hotspots holds groups of four: String, Integer, Integer, String. Its size must be a
    * multiple of four, and the count written is the number of groups.
    */
   private static void writeHotspots(RecordStorage out) {
      try {
         out.writeUTF(lastHotspot);
         int size = hotspots.size();
         // A count whose groups outnumber the short range would not round-trip.
         out.writeShort(size / 4);

         for (int i = 0; i < size; i += 4) {
            out.writeUTF((String) hotspots.elementAt(i));
            out.writeShort((Integer) hotspots.elementAt(i + 1));
            out.writeShort((Integer) hotspots.elementAt(i + 2));
            out.writeUTF((String) hotspots.elementAt(i + 3));
         }

      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Every element of actors must be a RouteActor, or the cast fails and the rest of this section is
    * skipped.
    */
   private static void writeRouteActors(RecordStorage out) {
      try {
         int size = actors.size();
         out.writeShort(size);

         for (int i = 0; i < size; ++i) {
            RouteActor npc = (RouteActor) actors.elementAt(i);
            out.writeShort(npc.id);
            out.writeUTF(npc.touchScriptName);
            out.writeUTF(npc.sprite.spriteName);
            out.writeUTF(npc.sprite.imagePath);
            out.writeRawByte(npc.sprite.getAction());
            // The markSprite action follows only when the flag byte is 1.
            if (npc.markSprite != null) {
               out.writeRawByte(1);
               out.writeRawByte(npc.markSprite.getAction());
            } else {
               out.writeRawByte(0);
            }

            out.writeRawByte(npc.direction);
            // NPCs following a route save savedX and savedY rather than their current position.
            if (npc.routeEnabled) {
               out.writeShort(npc.savedX);
               out.writeShort(npc.savedY);
            } else {
               out.writeShort(npc.x);
               out.writeShort(npc.y);
            }

            out.writeRawByte(npc.speedX);
            out.writeRawByte(npc.state);
            out.writeBoolean(npc.routeEnabled);
            if (npc.routeEnabled) {
               // routeData holds pairs: even index j*2 is the step's string and odd index j*2+1
               // its byte array. The pair count comes from routeDelays, so both must have the same
               // number of steps.
               int routeCount = npc.routeDelays.length;
               out.writeRawByte(routeCount);

               for (int j = 0; j < routeCount; ++j) {
                  out.writeUTF((String) npc.routeData.elementAt(j << 1));
                  out.writeRawByte(npc.routeDelays[j]);
                  byte[] nextRoutes = (byte[]) npc.routeData.elementAt((j << 1) + 1);
                  out.writeRawByte(nextRoutes.length);

                  for (int k = 0; k < nextRoutes.length; ++k) {
                     out.writeRawByte(nextRoutes[k]);
                  }
               }
            }

            out.writeBoolean(npc.active);
            out.writeShort(npc.timer);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
