package unnamed;
import java.util.Vector;

/**
 * Almost all world state is static, so it is shared by every instance.
 */
public final class GameWorld extends GameObject implements ScriptHost {
    public static byte deathFrames = 0;
    public static byte levelType;
    public Engine battle;
    public static TileMap map1;
    private static byte frameDelay = 8;
    private static byte frameIndex;
    private static short cursorX;
    private static short cursorY;
    private static Sprite focusSprite;
    private static ScriptInterpreter backScript;
    public static GameState player;
    private static Vector actors = new Vector<>();
    private static Vector actors2 = new Vector<>();
    private static Vector dropSprites = new Vector<>();
    private static Vector items = new Vector<>();
    public static byte chapter;
    private static ScriptInterpreter activeNpc;
    private static ScriptInterpreter dialogScreen;
    public static ScriptInterpreter activeScript;
    private static ScriptInterpreter eventScript;
    private static String lastMessage;
    private static short timer;
    public static boolean hudVisible;
    public static boolean inputEnabled;
    private static boolean running = true;
    // Hotspots stored in groups of four: script name, tile x, tile y, function name
    private static Vector bufferedList;
    private static String lastHotspot;
    private static short timerMax;
    private static Vector doors;
    private ScriptInterpreter overlayScreen;
    public boolean inputAfterPrompt;
    private boolean removeOnPress;
    /**
     * Each row is {Quest, SkillEffect}, indexed in step with listenerDone.
     */
    public static Object[][] listeners;
    public static boolean[] listenerDone;
    private static Sprite boss;
    public static RouteActor activeDialog;
    private static short lastTime;
    private static boolean bossPhase;
    private static String currentMapFile;
    private static boolean hasNpcs;
    private static boolean needsRedraw;
    private static Database hudRenderer;
    private static boolean disableInput;
    public static Vector missions;
    private static boolean disableInput2;
    private static boolean disableInput3;
    private int readyCounter;
    public static boolean battleReady;
    private static boolean battleActive;
    private int mapTime;
    private static int playerGrade;
    private static Panel backPanel;
    private byte[][] minimap;
    private short actorTileX;
    private short actorTileY;
    private byte savedTile;
    private boolean disposed;

    private static void showText(String text) {
        showText(text, -1, -1, -1, -1);
    }

    /**
     * Only status 2 with positive progress is tracked. Rows are keyed by quest id. The parallel
     * arrays grow by one for each new id, so listeners and listenerDone always have the same
     * length.
     */
    public static void trackQuest(Quest quest) {
        if (quest.status == 2 && quest.progress > 0) {
            int index = -1;
            if (listeners != null) {
                for (int i = 0; i < listeners.length; i++) {
                    if (((Quest) listeners[i][0]).id == quest.id) {
                        index = i;
                        break;
                    }
                }
            } else {
                listeners = new Object[1][2];
                listenerDone = new boolean[1];
                index = 0;
            }
            if (index == -1) {
                Object[][] grownListeners = new Object[listeners.length + 1][2];
                boolean[] grownDone = new boolean[listeners.length + 1];
                System.arraycopy(listeners, 0, grownListeners, 0, listeners.length);
                System.arraycopy(listenerDone, 0, grownDone, 0, listeners.length);
                index = listeners.length;
                listeners = grownListeners;
                listenerDone = grownDone;
            }
            // A new row gets a fresh SkillEffect and is marked not done. An existing row keeps its
            // effect and done flag, and only its quest is replaced.
            if (listeners[index][1] == null) {
                SkillEffect effect = new SkillEffect(null, player);
                effect.update(quest);
                listeners[index][0] = quest;
                listeners[index][1] = effect;
                listenerDone[index] = false;
                return;
            }
            listeners[index][0] = quest;
            ((SkillEffect) listeners[index][1]).update(quest);
        }
    }

    private void processQueued() {
        // Hotspots in front of the player win over a touched sprite in boss.
        int[] front = getFrontTile(player);
        if (checkHotspots(front[0], front[1])) {
            player.setMoving(false);
            return;
        }
        boolean handled;
        // boss is cleared on every path, so a touch is handled at most once. Kind 2 runs the
        // actor's "main" function. A non-looping kind 1 loads its script from text on first touch
        // and runs "touch".
        if (boss != null) {
            if (boss.kind == 2) {
                Actor actor;
                if ((actor = (Actor) boss).scriptName != null && !actor.scriptName.equals("")
                        && (dialogScreen = Draw.loadScript(actor.scriptName, this)) != null) {
                    chapter = 0;
                    timer = actor.delay;
                    System.out.println("----------------     " + timer);
                    dialogScreen.callFunctionByName("main");
                    boss = null;
                    handled = true;
                } else {
                    boss = null;
                    handled = false;
                }
            } else {
                RouteActor routeActor;
                if (boss.kind == 1 && !(routeActor = (RouteActor) boss).loop) {
                    lastTime = routeActor.delay;
                    String function = "touch";
                    if (routeActor.image == null && routeActor.text != null && !routeActor.text.equals("")) {
                        routeActor.image = Draw.loadScript(routeActor.text, routeActor.contact);
                    }
                    boolean touched;
                    if (routeActor.image != null) {
                        routeActor.image.callFunctionByName(function);
                        touched = true;
                    } else {
                        touched = false;
                    }
                    if (touched) {
                        chapter = 0;
                        activeDialog = (RouteActor) boss;
                        boss = null;
                        handled = true;
                    } else {
                        boss = null;
                        handled = false;
                    }
                } else {
                    boss = null;
                    handled = false;
                }
            }
        } else {
            handled = false;
        }
        if (handled) {
            player.setMoving(false);
        }
    }

    /**
     * Facing 0 and 1 move by reachY (0 subtracts), and 2 and 3 move by reachX (2 subtracts). Any
     * other facing returns {0, 0}.
     */
    private static int[] getFrontTile(GameState gameState) {
        int[] array = new int[2];
        switch (gameState.facing) {
            case 0:
                array[0] = gameState.posX;
                array[1] = gameState.posY - gameState.reachY;
                break;
            case 1:
                array[0] = gameState.posX;
                array[1] = gameState.posY + gameState.reachY;
                break;
            case 2:
                array[0] = gameState.posX - gameState.reachX;
                array[1] = gameState.posY;
                break;
            case 3:
                array[0] = gameState.posX + gameState.reachX;
                array[1] = gameState.posY;
                break;
            default:
                break;
        }
        return array;
    }

    public final void moveActor(RouteActor routeActor, int dx, int dy) {
        byte kind = routeActor.kind;
        short posX = routeActor.posX;
        short posY = routeActor.posY;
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
                    if (!(free = collides(posX - halfWidth + (negative ? -step : step), top, width, height, kind))) {
                        step--;
                    }
                }
                if (!free) {
                    routeActor.canMove = false;
                    routeActor.blockDir = -1;
                    break;
                }
                // For this unit type and aiLevel, a true isInBounds result blocks the move. The
                // tile probes used for every other actor are skipped.
                if (kind == 5 && ((GameState) routeActor).unitType == 3 && ((GameState) routeActor).aiLevel == 1) {
                    if (isInBounds(frontX, top)) {
                        routeActor.canMove = false;
                    } else if (isInBounds(frontX, posY)) {
                        routeActor.canMove = false;
                    }
                    if (!routeActor.canMove) {
                        routeActor.blockDir = -1;
                        break;
                    }
                } else {
                    boolean upperOpen = true;
                    boolean lowerOpen = true;
                    if (!checkTileBlocked(frontX, top - routeActor.reachY)) {
                        routeActor.canMove = false;
                        upperOpen = false;
                    }
                    if (!checkTileBlocked(frontX, posY + routeActor.reachY)) {
                        routeActor.canMove = false;
                        lowerOpen = false;
                    }
                    // This centre probe alone decides canMove and overrides the two corner probes
                    // above. The corner results only choose blockDir (0 when the upper probe was
                    // open, 1 when the lower was), so the caller can learn which side to slide
                    // toward.
                    if (checkTileBlocked(frontX, posY - height / 2)) {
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
                    if (!(free = collides(posX - halfWidth, posY - height + (negative ? -step : step), width, height, kind))) {
                        step--;
                    }
                }
                if (!free) {
                    routeActor.canMove = false;
                    routeActor.blockDir = -1;
                    break;
                }
                if (kind == 5 && ((GameState) routeActor).unitType == 3 && ((GameState) routeActor).aiLevel == 1) {
                    if (isInBounds(posX - halfWidth, posY + (negative ? -step - height : step))) {
                        routeActor.canMove = false;
                    } else if (isInBounds(posX + halfWidth - 1, posY + (negative ? -step - height : step))) {
                        routeActor.canMove = false;
                    }
                    if (!routeActor.canMove) {
                        routeActor.blockDir = -1;
                        break;
                    }
                } else {
                    boolean leftOpen = true;
                    boolean rightOpen = true;
                    if (!checkTileBlocked(posX - halfWidth - routeActor.reachX, posY + (negative ? -step - height : step))) {
                        routeActor.canMove = false;
                        leftOpen = false;
                    }
                    if (!checkTileBlocked(posX + halfWidth + routeActor.reachX, posY + (negative ? -step - height : step))) {
                        routeActor.canMove = false;
                        rightOpen = false;
                    }
                    // As on the x axis, the centre probe sets canMove, and the side probes only
                    // pick blockDir: 2 when the left probe was open, 3 when the right was.
                    if (checkTileBlocked(posX, posY + (negative ? -step - height : step))) {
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
        if (routeActor.kind == 3 && routeActor.action != 2 && routeActor.action != 3) {
            int[] front = getFrontTile(player);
            if (checkHotspots(posX, posY) || checkHotspots(front[0], front[1])) {
                player.setMoving(true);
            }
        }
    }

    private boolean checkHotspots(int x, int y) {
        // A pending bossPhase fires once, calling the function named by lastMessage on the loaded
        // script, and takes priority over map hotspots.
        if (bossPhase && activeNpc != null && player.action != 3 && player.action != 90 && player.action != 100) {
            bossPhase = false;
            chapter = 0;
            activeNpc.callFunctionByName(lastMessage);
            return true;
        }
        // Hotspots only fire while chapter is non-zero. Chapter is set to 0 before each script
        // call, which blocks re-entry until a script sets it again.
        if (chapter != 0 && player.action != 3 && player.action != 90 && player.action != 100) {
            int size = bufferedList.size();
            for (int i = 0; i < size; i += 4) {
                // Hotspot coordinates are in tiles, and each is tested as a 16x16 box. Tile 3
                // starts at pixel 48.
                int spotX = ((Integer) bufferedList.elementAt(i + 1)).intValue() << 4;
                int spotY = ((Integer) bufferedList.elementAt(i + 2)).intValue() << 4;
                // The player box is centred on posX and ends at posY, so posY is the bottom edge.
                if (GameUtil.intersects(x - player.width / 2, y - player.height, player.width, player.height, spotX, spotY, 16, 16)) {
                    String scriptName = (String) bufferedList.elementAt(i);
                    // A script already loaded under the same name is reused. The previous one is
                    // only closed when its name differs from lastHotspot.
                    if (!currentMapFile.equals(scriptName) || activeNpc == null) {
                        if (activeNpc != null && !scriptName.equals(lastHotspot)) {
                            GameUtil.closeScript(activeNpc, false);
                            activeNpc = null;
                        }
                        activeNpc = Draw.loadScript(scriptName, this);
                        currentMapFile = scriptName;
                    }
                    if (activeNpc != null) {
                        chapter = 0;
                        activeNpc.callFunctionByName((String) bufferedList.elementAt(i + 3));
                    }
                    // The first intersecting hotspot returns true even if its script failed to
                    // load.
                    return true;
                }
            }
        }
        return false;
    }

    public final void onExit() {
        // Input is handled only in state 1 with chapter 1 and input enabled, and only while the
        // player is neither frozen nor in action 90.
        if (state == 1) {
            switch (chapter) {
                case 1:
                    if (inputEnabled) {
                        if (!player.frozen && player.action != 90) {
                            if (disposed) {
                                updateState();
                                return;
                            }
                            if (player.cooldown > 0 && player.action != 3 && player.action != 7 && player.action != 4 && activeDialog == null) {
                                if (battle != null && battle.started) {
                                    Engine engine = battle;
                                    if (engine.awaitingConfirm) {
                                        if (engine.state == 0) {
                                            if (Flags.testAndClear(131136)) {
                                                engine.xs = new int[3];
                                                engine.offsets = new int[3];
                                                engine.widths = new int[3];
                                                for (int i = 0; i < engine.xs.length; i++) {
                                                    engine.xs[i] = GameConfig.screenWidth;
                                                    engine.offsets[i] = i * 5;
                                                    engine.widths[i] = 5;
                                                }
                                                // The reward multiplier is in tenths. It is 12 below
                                                // engine.level and 10 in the normal band. Above
                                                // level2 it falls by 2 per point over level, floored
                                                // at 0. With power 3 over level it is 4.
                                                int factor;
                                                if (player.power < engine.level) {
                                                    factor = 12;
                                                } else if (player.power > engine.level2) {
                                                    factor = Math.max(0, 10 - 2 * (player.power - engine.level));
                                                } else {
                                                    factor = 10;
                                                }
                                                // Integer math truncates at each step. With amount
                                                // 30 and factor 10, money is 30 * scaleU, but win is
                                                // 300 / 500 = 0 before scaleV is applied. win is
                                                // then capped at 10000.
                                                engine.money = engine.amount * factor / 10 * Item.scaleU;
                                                engine.win = engine.amount * factor / 500 * Item.scaleV;
                                                engine.win = Math.min(10000, engine.win);
                                                String[] split = GameUtil.split(engine.inventory[engine.shop], ',');
                                                // The roll is scaled onto the comma list. With three
                                                // ids, a roll of 50 gives index 50 * 3 / 100 = 1.
                                                int chestId = Integer.parseInt(split[GameUtil.random(100) * split.length / 100]);
                                                // When getFullMessage(2) returns something, only a
                                                // dialog line is queued and no chest item is
                                                // created. Money and gold are still granted below.
                                                if (Item.getFullMessage(2) == null) {
                                                    engine.rewardItem = new Item();
                                                    engine.rewardItem.initChest(chestId);
                                                    Item.addItem(engine.rewardItem);
                                                } else {
                                                    GameConfig.addDialogLine("\u9053\u5177\u80cc\u5305\u5df2\u6ee1", 2000, 200);
                                                }
                                                player.grantGold(engine.money);
                                                Item.addGold(engine.win);
                                                // The first confirm pays out and moves to state 1.
                                                // The next confirm, in the branch below, closes the
                                                // battle.
                                                engine.state = 1;
                                                engine.awaitingConfirm = false;
                                                break;
                                            }
                                        } else if (engine.state == 1 && Flags.testAndClear(131136)) {
                                            engine.started = false;
                                            byte shop = engine.shop;
                                            int size = missions.size();
                                            for (int i = 0; i < size; i++) {
                                                Mission mission;
                                                // requiredLevel -1 marks a mission already done, so
                                                // the same battle can never complete it twice. A
                                                // mission completes only when the target matches and
                                                // the shop value reaches its required level.
                                                if ((mission = (Mission) missions.elementAt(i)).requiredLevel != -1 && engine.id == mission.targetId
                                                        && shop >= mission.requiredLevel) {
                                                    mission.completed = true;
                                                    mission.requiredLevel = -1;
                                                    trackQuest(mission);
                                                }
                                            }
                                            engine.source = null;
                                            engine.rewards = null;
                                            engine.event.owner = null;
                                            if (activeScript != null) {
                                                activeScript.suspended = true;
                                            }
                                        }
                                    }
                                    // While a battle is started, every other input this frame is
                                    // skipped, whether or not a confirm was consumed.
                                    return;
                                }
                                // Masks are scanned from the end, and only the first one
                                // overlapping Flags.bits is acted on. With removeOnPress only that
                                // mask is dropped, and the prompt closes once the list is empty.
                                // Without it, one match closes the whole prompt and restores
                                // inputEnabled from inputAfterPrompt.
                                if (doors != null) {
                                    int i = doors.size() - 1;
                                    while (i >= 0) {
                                        int keyMask = (Integer) doors.elementAt(i);
                                        if ((Flags.bits & keyMask) == 0) {
                                            i--;
                                            continue;
                                        }
                                        if (removeOnPress) {
                                            doors.removeElementAt(i);
                                        } else {
                                            if (overlayScreen != null) {
                                                overlayScreen.suspended = true;
                                                overlayScreen = null;
                                            }
                                            doors = null;
                                            backPanel = null;
                                            inputEnabled = inputAfterPrompt;
                                        }
                                        break;
                                    }
                                    // removeOnPress is tested first, so the null doors left by the
                                    // branch above is never dereferenced.
                                    if (removeOnPress && doors.size() == 0) {
                                        if (overlayScreen != null) {
                                            overlayScreen.suspended = true;
                                            overlayScreen = null;
                                        }
                                        doors = null;
                                    }
                                }
                                // Consuming mask 2048 suppresses every slot and menu action for
                                // this frame. Otherwise only the first set mask in this order is
                                // handled, and it is cleared.
                                if (!Flags.testAndClear(2048)) {
                                    if (Flags.testAndClear(4096)) {
                                        useSlot(4);
                                    } else if (Flags.testAndClear(256)) {
                                        useSlot(1);
                                    } else if (Flags.testAndClear(1024)) {
                                        useSlot(2);
                                    } else if (Flags.testAndClear(16)) {
                                        useSlot(0);
                                    } else if (Flags.testAndClear(2)) {
                                        useSlot(3);
                                    } else if (Flags.testAndClear(4)) {
                                        if (running && !player.blocked) {
                                            useSlot(mapTime);
                                            // mapTime cycles through slots 0 to 4. After slot 4 it
                                            // wraps back to 0.
                                            mapTime = ++mapTime % 5;
                                        }
                                    } else if (Flags.testAndClear(262144)) {
                                        GameConfig.openNote();
                                        player.setMoving(false);
                                    } else if (Flags.testAndClear(524288)) {
                                        player.setMoving(false);
                                        BoxDrawer.show("init");
                                    }
                                }
                                if (Flags.isSet(131136)) {
                                    checkItemPickup(true);
                                    if (!running || player.blocked) {
                                        return;
                                    }
                                    if (player.frozen) {
                                        break;
                                    }
                                    if (player.action == 2) {
                                        player.animFrame = (byte) player.anim.getFrame();
                                    } else {
                                        player.animFrame = 0;
                                    }
                                    if (!player.frozen) {
                                        player.action = 2;
                                    }
                                } else if (Flags.isSet(32800)) {
                                    player.facing = 2;
                                    player.action = 1;
                                    processQueued();
                                    checkItemPickup(false);
                                } else if (Flags.isSet(65664)) {
                                    player.facing = 3;
                                    player.action = 1;
                                    processQueued();
                                    checkItemPickup(false);
                                } else if (Flags.isSet(8200)) {
                                    player.facing = 0;
                                    player.action = 1;
                                    processQueued();
                                    checkItemPickup(false);
                                } else if (Flags.isSet(16896)) {
                                    player.facing = 1;
                                    player.action = 1;
                                    processQueued();
                                    checkItemPickup(false);
                                } else {
                                    // With no direction held, all flag bits are cleared and the
                                    // player stops.
                                    Flags.bits = 0;
                                    player.setMoving(false);
                                }
                                if (minimap != null) {
                                    short tileX = (short) (player.posX / 16);
                                    short tileY = (short) (player.posY / 16);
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
                    // With hasNpcs off, the request is still reported as handled.
                    if (!hasNpcs) {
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
                    npc.facing = 1;
                    npc.action = 6;
                    npc.setSprite(Draw.loadSprite("/cxdh.sprite", "/cxdh.png"));
                    npc.solid = true;
                    addActor(npc);
                    break;
                }
            case 3:
            case 8:
                {
                    System.out.println("TYPE_COLLECTION =8");
                    Actor actor = new Actor(this, 0);
                    if (type == 8) {
                        actor.type = Actor.KIND_NPC;
                        if (hudRenderer == null) {
                            // npc.db is loaded once and kept for later spawns.
                            hudRenderer = GameUtil.loadDb("/gamedb/npc.db");
                        }
                        String[] row = GameUtil.findRow(hudRenderer, data);
                        actor.anim = Draw.loadSprite(row[1], row[2]);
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
                        actor.anim = Draw.loadSprite(Actor.script2[frame], Actor.anims[frame]);
                        actor.dialogIds = new byte[split.length];
                        for (int i = 0; i < split.length; i++) {
                            actor.dialogIds[i] = (byte) Integer.parseInt(split[i]);
                        }
                        actor.price = 1000;
                    }
                    actor.setPosition(x, y);
                    // Size comes from frame info: index 2 is width and index 3 is height.
                    short[] frameInfo = actor.anim.getFrameInfo();
                    actor.width = frameInfo[2];
                    actor.height = frameInfo[3];
                    actor.setState(0);
                    // price serves as a spawn chance out of 1000. A pickup's 1000 passes whenever
                    // the roll is at most 1000.
                    if (actor.price >= GameUtil.random(1000)) {
                        addActor(actor);
                    }
                    break;
                }
            case 4:
                placeTrigger(x, y);
                break;
            case 6:
                // data must hold "sprite,image". Empty data only logs a message.
                if (!data.equals("")) {
                    String[] parts = GameUtil.split(data, ',');
                    Sprite sprite = new Sprite(this);
                    sprite.setPosition(x, y);
                    sprite.anim = Draw.loadSprite(parts[0], parts[1]);
                    sprite.anim.setFrame(frame);
                    // The top byte of flags selects a fixed sprite on layer 0. The shift is
                    // signed.
                    if (flags >> 24 == 1) {
                        sprite.fixed = true;
                        sprite.layer = 0;
                    }
                    sprite.kind = 6;
                    rememberId(sprite.anim.id);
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
}
