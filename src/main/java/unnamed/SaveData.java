package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class SaveData extends GameCanvasBase implements CommandHandler {
    public static byte mode = 0;
    public static byte stage;
    public GameContext context;
    public static Camera camera;
    private static byte pageSize = 8;
    private static byte copyIndex;
    private static short scrollX;
    private static short cursorX;
    private static Character focusSprite;
    private static Menu pendingScene;
    private static Character[] sprites;
    public static Actor player;
    public static Vector actors = new Vector();
    private static Vector actors2 = new Vector();
    private static Vector enemies = new Vector();
    private static Vector actions = new Vector();
    private static Vector items = new Vector();
    private static Vector effectSprites = new Vector();
    private static Vector dropSprites = new Vector();
    private static Vector groundItems = new Vector();
    public static byte chapter;
    private static Menu activeNpc;
    private static Menu dialogScreen;
    public static Menu activeScript;
    private static Menu backScript;
    private static String lastMessage;
    private static short timer;
    public static boolean paused;
    public static boolean autoRun;
    private static boolean running = true;
    // Blocking tiles, stored as groups of four: name, tile x, tile y, tag
    private static Vector bufferedList = new Vector();
    private static byte loadStage;
    private static short[] collisionBox = null;
    private static String lastHotspot = "";
    private static short mapMinX;
    private static short mapMinY;
    private static short mapMaxX;
    private static short mapMaxY;
    private static boolean paused2;
    private static short cursorX2;
    private static short cursorY;
    private static short areaY;
    private static short areaX;
    public static boolean demoMode;
    private static Vector doors;
    private Menu overlayScreen;
    public boolean keepRunning;
    private boolean active4;
    private static Vector floatingTexts = new Vector();
    private static byte[] messageSlots = new byte[0];
    private static int[][] messageColors = new int[0][0];
    public static Effect activeBattle;
    public static Object[][] listeners;
    public static boolean[] listenerDone;
    private static Character collidedSprite;
    public static Npc activeDialog;
    private static short lastTime;
    private static boolean eventTriggered;
    private static String currentMapFile = "";
    private static boolean enemyVisible = true;
    private static boolean hasNpcs = true;
    private static boolean needsRedraw;
    private static MapPos hudRenderer;
    private short longRectX;
    private short longRectY;
    private short dragDist;
    private byte longRectState = -1;
    private static boolean autoPlay;
    public static Vector missions = new Vector();
    public static short[][] missionNpcs;
    private static Vector shopItems = new Vector();
    private static int flashBase = 0;
    private static byte bossAction = 0;
    private static byte menuIndex;
    private static int frameCount = 0;
    public static boolean messageShown = true;
    private static short judgeHpPercent;
    private static short enemyFloor = -1;
    private static short heroFloor = -1;
    private static Actor escortTarget;
    private static Vector deadEnemies = new Vector();
    private static byte[] stateFlags;
    private static byte repetitionCount;
    private static byte armorType;
    private static boolean inputLocked;
    private static short healBonus;
    private static String archivesTitle;
    private static boolean confirmed;
    private AnimSprite dialog;
    private int animFrame;
    private short[] cursorPos = new short[2];
    private Vector chatLines = new Vector();
    private byte[] bossPhysicFlags;
    private byte[] bossWeaponFlags;
    private byte[] bossRecoveryFlags;
    private short[] bossPhysicIds;
    private short[] bossWeaponIds;
    private short[] bossRecoveryIds;
    private int spawnCount = 0;
    private static Vector deadHeroes = new Vector();
    private static Vector deadEnemies2 = new Vector();
    private boolean active2 = true;
    public boolean showMinimap = false;
    private boolean dead = false;
    private boolean active3 = true;
    private static byte[] tileFlags;
    private static int fireDelay;
    private static byte comboCount;
    private static Menu pendingScript;
    private Menu propScript;
    private int awaitedItemKind;
    private boolean pendingFlag;
    private static Vector[] layerLists = null;
    private AnimSprite cursorSprite;
    private static short[][] cornerPoints = new short[4][2];
    private static byte fadeLevel = 64;
    private static byte fadeDirection = 0;
    private static boolean forceUpdate = true;
    private static int flashTimer;
    private static byte effectSpeed = 3;
    private static byte effectFrame;
    private static byte[] frameIndex;
    public static boolean debug;
    public static Effect pendingEffect;
    private static short keyIndex;
    private static boolean exitRequested;
    private static byte cursorIndex;
    private static short[][] slotPositions;
    private byte facing;
    private static String[] tipTexts;
    private static byte frameBase;
    private boolean hintVisible;
    private boolean menuOpen;
    public static byte[] keyStates = new byte[6];
    public static byte[] keyHeld = new byte[6];
    private static Item[] itemSlots = new Item[4];
    private int selectedSlot;
    private static Actor bossTarget;
    private static byte dialogState;
    private static int flashStart;
    /**
     * Five buttons 23 pixels apart, starting 56 pixels left of centre and 32 pixels above the
     * bottom. For a width of 240 their x values are 64, 87, 110, 133 and 156. The positions are
     * fixed when the class loads.
     */
    private static short[][] buttonPositions = new short[][]{
            {(short) ((GameScreen.screenWidth >> 1) - 56), (short) (GameScreen.screenHeight - 32)},
            {(short) ((GameScreen.screenWidth >> 1) - 56 + 23), (short) (GameScreen.screenHeight - 32)},
            {(short) ((GameScreen.screenWidth >> 1) - 56 + 46), (short) (GameScreen.screenHeight - 32)},
            {(short) ((GameScreen.screenWidth >> 1) - 56 + 69), (short) (GameScreen.screenHeight - 32)},
            {(short) ((GameScreen.screenWidth >> 1) - 56 + 92), (short) (GameScreen.screenHeight - 32)}};
    private short hintX;
    private short hintY;
    private short hintTimer;
    private boolean hintShown;
    private AnimSprite hintSprite;
    private static AnimSprite arrowSprite;
    private byte[][] mapLayers;
    private short viewX;
    private short viewY;
    private byte viewMode;
    private Image background;
    public static boolean autoSave = true;
    private int scrollDelay = 50;
    private AnimSprite effectSprite;
    private int effectX;
    private int effectY;
    private int effectWidth;
    private int effectHeight;
    private int effectTimer;
    private static boolean shaking;
    private static boolean flashing;
    private static short shakeTimer;
    private static byte shakeAmount = 3;
    private static short shakeDuration = 50;
    private static boolean showHud = true;
    public static boolean buttonPressed;
    private static boolean quakeActive;
    private static int flashColor;
    private static int flashAlpha = 0;
    private static boolean autoScroll;
    private static AnimSprite loadingSprite;
    private static int targetX;
    private static int targetY;
    private static int moveSpeedX;
    private static int moveSpeedY;
    private static Scenario currentScenario = null;
    private static String heroName;
    private static String mapTitle = "地图";
    private static short titleX;
    private static short titleY;
    private static byte titleState;
    private static boolean titleShown;
    public static String[] menuTexts = new String[]{"", "", "", ""};
    private static short[][] pathPoints;
    private static byte[] pathDirections;
    private static short[] pathLengths;
    private static byte pathStep = 10;
    private static byte pathIndex = -1;
    private static Random random = new Random();
    private boolean waiting;
    private static short quakeX = 0;
    private static short quakeY = 0;
    private short[] lookupTableA = {156, 134, 137, 62, 76, 90, 39, 36, 66, 73, 97, 111, 178, 128, 171, 182, 158, 167};
    private short[] lookupTableB = {253, 245, 202, 235, 249, 224, 167, 202, 153, 95, 126, 83, 44, 46, 69, 162, 160, 124};
    private static byte[][] stepTable = {{0, 0}, {1, 0}, {1, 0}, {0, 0}, {1, 0}, {1, 0}, {0, 0}, {1, 0}, {1, 0}, {0, 0}, {1, 0}, {1, 0}, {0, 0}, {1, 0}, {1, 0}, {0, 0}, {1, 0}, {1, 0}};
    private String[] labelTexts;
    private short labelX;
    private short labelY;
    private short labelWidth;
    private byte fieldScale = 1;
    private Menu helpScreen;
    private String nameText;
    private short levelValue;
    private Image portrait;
    private int screenWidth2 = 320;

    public SaveData(int width, int height) {
        super(width, height);
        // collisionBox is static and is written by every collision check, so those checks need an
        // instance to have been created first.
        collisionBox = new short[4];
    }

    private static void addEntry(String name, int a, int b, String tag) {
        bufferedList.addElement(name);
        bufferedList.addElement(new Integer(a));
        bufferedList.addElement(new Integer(b));
        bufferedList.addElement(tag);
    }

    private static void removeEntryByName(String name) {
        int size = bufferedList.size();
        // Walking from the last group back to the first keeps the indices of groups not yet
        // visited valid after a removal.
        for (int i = size - 4; i >= 0; i -= 4) {
            String s;
            s = (String) bufferedList.elementAt(i);
            if (s.equals(name)) {
                // Each removal shifts the rest down, so removing at i four times drops the whole
                // name, x, y and tag group. Every matching group is removed, not just the first.
                bufferedList.removeElementAt(i);
                bufferedList.removeElementAt(i);
                bufferedList.removeElementAt(i);
                bufferedList.removeElementAt(i);
            }
        }
    }

    private static void removeEntryByTag(String tag) {
        int size = bufferedList.size();
        for (int i = size - 4; i >= 0; i -= 4) {
            String s;
            // The tag is the fourth element of each group.
            s = (String) bufferedList.elementAt(i + 3);
            if (s.equals(tag)) {
                bufferedList.removeElementAt(i);
                bufferedList.removeElementAt(i);
                bufferedList.removeElementAt(i);
                bufferedList.removeElementAt(i);
            }
        }
    }

    private void enterScreen(Character character, Menu screen, boolean flag) {
        focusSprite = character;
        int slot = 2;
        copyIndex = (byte) slot;
        setActiveScreen(screen, flag);
    }

    /**
     * With flag set, the screen becomes pending and is stopped. Without it, any pending screen is
     * cleared and the argument is ignored.
     */
    private static void setActiveScreen(Menu screen, boolean flag) {
        if (flag) {
            pendingScene = screen;
            boolean running = false;
            Menu copy = screen;
            screen.running = running;
            return;
        }
        pendingScene = null;
    }

    /**
     * Always resets the chapter to 1, even when no dialog is active.
     */
    public static void clearCurrent() {
        chapter = 1;
        if (activeDialog != null) {
            TextUtil.release(activeDialog.script, false);
            activeDialog.script = null;
            activeDialog = null;
        }
    }

    public static void addNpc(Npc npc) {
        rememberId(npc.anim.resourceId);
        actors.addElement(npc);
        needsRedraw = true;
    }

    /**
     * Returns the last matching sprite in the list, or null when none matches.
     */
    public static Character findSpriteById(int id, Vector list) {
        int size = list.size();
        for (int i = size - 1; i >= 0; i--) {
            Character found;
            found = (Character) list.elementAt(i);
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
        short[][] obj = new short[missionNpcs.length + 1][2];
        System.arraycopy(missionNpcs, 0, obj, 0, missionNpcs.length);
        obj[missionNpcs.length][0] = npcId;
        obj[missionNpcs.length][1] = value;
        missionNpcs = obj;
    }

    private static void addMonster(Building building) {
        rememberId(building.anim.resourceId);
        actors2.addElement(building);
        needsRedraw = true;
    }

    private static void addPlayer(Actor actor) {
        rememberId(actor.anim.resourceId);
        if (actor.extraAnim != null) {
            rememberId(actor.extraAnim.resourceId);
        }
        // Adding an actor with role 3 drops the physic database, the shared actor cache and text
        // memory before the actor is listed.
        if (actor.role == 3) {
            Item.resetPhysicDb();
            Actor.sharedCache = null;
            TextUtil.freeMemory();
        }
        enemies.addElement(actor);
        needsRedraw = true;
    }

    /**
     * The list is rebuilt from scratch on every call. Passing false leaves out both enemies and
     * actions.
     */
    private static void rebuildSpriteList(boolean includeEnemies) {
        int actorCount = actors.size();
        int actors2Count = actors2.size();
        int enemyCount = enemies.size();
        int actionCount = actions.size();
        if (!includeEnemies) {
            enemyCount = 0;
            actionCount = 0;
        }
        int dropCount = dropSprites.size();
        int groundItemCount = groundItems.size();
        int heroDeadCount = deadHeroes.size();
        int enemyDeadCount = deadEnemies2.size();
        // Index 0 is always reserved for the player. With 2 actors, 1 building and 3 drops the
        // array holds 7 entries, and the actors take indices 1 and 2.
        sprites = new Character[1 + actorCount + actors2Count + enemyCount + actionCount + dropCount + groundItemCount + heroDeadCount + enemyDeadCount];
        // Without a player, index 0 stays null, so readers of sprites must allow for it.
        if (player != null) {
            sprites[0] = player;
        }
        for (int i = 0; i < actorCount; i++) {
            sprites[i + 1] = (Character) actors.elementAt(i);
        }
        for (int i = 0; i < actors2Count; i++) {
            sprites[i + 1 + actorCount] = (Character) actors2.elementAt(i);
        }
        for (int i = 0; i < enemyCount; i++) {
            sprites[i + 1 + actorCount + actors2Count] = (Character) enemies.elementAt(i);
        }
        for (int i = 0; i < actionCount; i++) {
            sprites[i + 1 + actorCount + actors2Count + enemyCount] = (Character) actions.elementAt(i);
        }
        for (int i = 0; i < dropCount; i++) {
            sprites[i + 1 + actorCount + actors2Count + enemyCount + actionCount] = (Character) dropSprites.elementAt(i);
        }
        for (int i = 0; i < groundItemCount; i++) {
            sprites[i + 1 + actorCount + actors2Count + enemyCount + actionCount + dropCount] = (Character) groundItems.elementAt(i);
        }
        for (int i = 0; i < heroDeadCount; i++) {
            sprites[i + 1 + actorCount + actors2Count + enemyCount + actionCount + dropCount + groundItemCount] = (Character) deadHeroes.elementAt(i);
        }
        for (int i = 0; i < enemyDeadCount; i++) {
            sprites[i + 1 + actorCount + actors2Count + enemyCount + actionCount + dropCount + groundItemCount + heroDeadCount] = (Character) deadEnemies2.elementAt(i);
        }
    }

    /**
     * The sprite's position is its bottom centre. A sprite with no animation counts as off screen.
     */
    public static boolean isOffScreen(Character sprite) {
        if (sprite == null || sprite.anim == null) return true;
        short x = sprite.posX;
        short y = sprite.posY;
        int w = sprite.anim.getWidth();
        int h = sprite.anim.getHeight();
        return isRectOffScreen(x - (w >> 1), y - h, w, h);
    }

    // True when the rectangle lies outside the camera view widened by 20 pixels
    private static boolean isRectOffScreen(int x, int y, int w, int h) {
        short screenW = GameScreen.screenWidth;
        short screenH = GameScreen.screenHeight;
        // Only the width and height are enlarged, so the extra 20 pixels lie to the right of and
        // below the view.
        if (!TextUtil.intersects(x, y, w, h, camera.getViewX(), camera.getViewY(), screenW + 20, screenH + 20)) {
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
        // When kind is 3 or 5 the actors2 sprites are tested as well and any hit there ends the
        // check as blocked. Other kinds pass actors2 through untouched.
        if (kind != 3 && kind != 5 || checkSpriteCollision(strict, x, y, w, h, actors2, false)) {
            if (!checkSpriteCollision(strict, x, y, w, h, actors, false)) {
                return false;
            }
            if (camera.getEvents() != null) {
                MapEvent[] events = camera.getEvents();
                for (int i = 0; i < events.length; i++) {
                    // Event and blocking-tile positions are in 16-pixel tiles, so tile (3, 5)
                    // covers pixels x 48 to 63 and y 80 to 95.
                    int tileX = events[i].tileX << 4;
                    int tileY = events[i].tileY << 4;
                    if (TextUtil.intersects(x, y, w, h, tileX, tileY, 16, 16)) {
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
                            if (!currentMapFile.equals(fileName) || activeNpc == null) {
                                if (activeNpc != null) {
                                    TextUtil.release(activeNpc, false);
                                    activeNpc = null;
                                }
                                activeNpc = DrawUtil.loadMenu(fileName, GameScreen.mapScreen);
                                currentMapFile = fileName;
                            }
                            lastMessage = "main";
                            eventTriggered = true;
                        }
                        return false;
                    }
                }
            }
            int size = bufferedList.size();
            // The stride of 4 assumes bufferedList only ever grows through addEntry, so x and y
            // always sit at i + 1 and i + 2.
            for (int i = 0; i < size; i += 4) {
                int tileX = ((Integer) bufferedList.elementAt(i + 1)).intValue() << 4;
                int tileY = ((Integer) bufferedList.elementAt(i + 2)).intValue() << 4;
                if (TextUtil.intersects(x, y, w, h, tileX, tileY, 16, 16)) {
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
     * sprite's edges, and collidedSprite is set only in strict mode.
     */
    private static boolean checkSpriteCollision(boolean strict, int x, int y, int w, int h, Vector list, boolean checkAll) {
        int size = list.size();
        Object obj2 = null;
        for (int i = size - 1; i >= 0; i--) {
            Character sprite = (Character) list.elementAt(i);
            if (sprite.active) {
                short sx = sprite.posX;
                short sy = sprite.posY;
                // A dying sprite still blocks until its death timer reaches zero.
                if (!sprite.dying || sprite.deathTimer != 0) {
                    // Other sprites use a box centred on posX with posY as its bottom edge.
                    if (sprite.spriteType != 6 && sprite.spriteType != 2) {
                        if (TextUtil.intersects(x, y, w, h, sx - sprite.width / 2, sy - sprite.height, sprite.width, sprite.height)) {
                            if (strict) {
                                collidedSprite = sprite;
                            }
                            collisionBox[0] = (short) (sprite.posY - sprite.height - 3);
                            collisionBox[1] = (short) (sprite.posY + 2);
                            collisionBox[2] = (short) (sprite.posX - sprite.width / 2 - 1);
                            collisionBox[3] = (short) (sprite.posX + sprite.width / 2 + 2);
                            return false;
                        }
                    } else {
                        // Sprites of these types collide through their separate hit boxes
                        int frameIdx = 0;
                        boolean selectable = true;
                        short[] rect;
                        while ((rect = sprite.anim.getHitBox(frameIdx)) != null) {
                            frameIdx++;
                            if (TextUtil.intersects(sprite.posX + rect[0], sprite.posY + rect[1], rect[2], rect[3], x, y, w, h)) {
                                // At the gate state of a Building the first hit box is skipped,
                                // the second blocks and can be selected, and any later one blocks
                                // but never sets collidedSprite.
                                if (sprite.spriteType == 2 && ((Building) sprite).state == Building.gateState) {
                                    selectable = false;
                                    // frameIdx has already been incremented here, so 1 means the
                                    // first hit box and 2 the second.
                                    if (frameIdx < 2) {
                                        continue;
                                    }
                                    if (frameIdx == 2) {
                                        selectable = true;
                                    }
                                }
                                if (selectable && strict) {
                                    collidedSprite = sprite;
                                }
                                collisionBox[0] = (short) (sprite.posY + rect[1] - 2);
                                collisionBox[1] = (short) (sprite.posY + rect[1] + rect[3] + 2);
                                collisionBox[2] = (short) (sprite.posX + rect[0] - 1);
                                collisionBox[3] = (short) (sprite.posX + rect[0] + rect[2] + 2);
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
            if (tileX >= 0 && tileX < camera.getColumns() && tileY >= 0 && tileY < camera.getRows()) {
                rc = true;
                int layerCount = camera.getLayerCount();
                for (int i = 0; i < layerCount; i++) {
                    Tile tile = camera.getTile(i, tileX, tileY);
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
    public static boolean overlaps(Character a, Character b) {
        if (TextUtil.intersects(a.posX - a.width / 2, a.posY - a.height, a.width, a.height, b.posX - b.width / 2, b.posY - b.height, b.width, b.height)) {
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
        size = groundItems.size();
        Item item;
        // Iterating from the end keeps the remaining indices valid if an item is removed from
        // groundItems during the loop.
        for (int i = size - 1; i >= 0; i--) {
            item = (Item) groundItems.elementAt(i);
            if (TextUtil.intersects(player.posX - (player.width / 2), player.posY - player.height, player.width, player.height, item.posX, item.posY, item.width, item.height)) {
                // Items of kind 3 with a nonzero subType are used at once and are not stored.
                // Subtype 4 shows the obtained message and the rest show the recovery message.
                if (item.kind == 3 && item.subType != 0) {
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
                            GameScreen.addDialogLine(msg, 2000, 200);
                        } else {
                            Item.addToStorage(item);
                            removeItem(item);
                            byte kind = item.kind;
                            SaveData world = this;
                            // A pending script waiting for this item kind runs once and is then
                            // cleared.
                            if (pendingFlag) {
                                if (kind == world.awaitedItemKind && world.propScript != null) {
                                    world.propScript.execute("main");
                                    world.propScript = null;
                                    world.pendingFlag = false;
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
     * messageSlots and messageColors grow by one entry per message and must stay the same length
     * as floatingTexts.
     */
    public static void addMessage(String text, int c1, int c2, int c3, int c4) {
        floatingTexts.addElement(text);
        byte[] oldSlots = messageSlots;
        int[][] oldColors = messageColors;
        messageColors = new int[floatingTexts.size()][4];
        messageSlots = new byte[floatingTexts.size()];
        System.arraycopy(oldSlots, 0, messageSlots, 0, oldSlots.length);
        System.arraycopy(oldColors, 0, messageColors, 0, oldColors.length);
        // The slot is the message count after adding, so the third message gets slot 3. The byte
        // cast wraps once the count passes 127.
        messageSlots[messageSlots.length - 1] = (byte) floatingTexts.size();
        messageColors[messageColors.length - 1][0] = c1;
        messageColors[messageColors.length - 1][1] = c2;
        messageColors[messageColors.length - 1][2] = c3;
        messageColors[messageColors.length - 1][3] = c4;
    }
}
