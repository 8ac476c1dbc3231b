package unnamed;
import java.util.Vector;

/**
 * Almost all world state is static, so every instance shares these lists. resetLevel clears them
 * between levels.
 */
public final class GameWorld extends GameObject implements MessageListener {
    // Game mode state
    public static byte mode = 0;
    public static byte stage;
    public Engine battle;
    public static TileMap camera;

    // World state
    private static byte cameraSpeed = 8;
    private static byte copyIndex;
    private static short scrollX;
    private static short cursorX;
    private static Sprite focusSprite;
    private static ScriptInterpreter pendingScript;
    private static Sprite[] sprites;
    public static GameState player;
    public static Vector actors = new Vector<>();
    private static Vector actors2 = new Vector<>();
    private static Vector enemies = new Vector<>();
    private static Vector actions = new Vector<>();
    private static Vector items = new Vector<>();
    private static Vector effectSprites = new Vector<>();
    private static Vector dropSprites = new Vector<>();
    private static Vector bullets = new Vector<>();
    public static byte chapter;
    private static ScriptInterpreter activeNpc;
    private static ScriptInterpreter dialogScreen;
    private static ScriptInterpreter backScript;
    private static boolean running = true;
    private static Vector bufferedList;
    private static short mapLeft;
    private static short mapMinY;
    private static short cameraY;
    private static short cameraX;
    private static boolean paused2;
    private boolean active4;
    private static Vector floatingTexts;
    private static byte[] mapData;
    private static int[][] messageColors;
    public static SkillEffect activeBattle;
    private static Sprite boss;
    public static RouteActor activeDialog;
    private static boolean bossPhase;

    private static boolean needsRedraw;
    private static boolean autoPlay;
    public static Vector missions;
    private static Vector shopItems;
    private static int flashBase;
    private static byte bossAction;
    private static byte battleState;
    private static int frameCount;
    public static boolean bossActive;
    private static short judgeHpPercent;
    private static short enemyFloor;
    private static short heroFloor;
    private static GameState escortTarget;
    private static Vector deadEnemies;

    private static byte[] spawnTypes;
    private static byte repetitionCount;
    private static byte armorType;
    private static boolean inputLocked;
    private static short healBonus;
    private static String archivesTitle;
    private static boolean confirmed;
    private Overlay dialog;
    private int animFrame;
    private short[] cursorPos = new short[2];

    private static Vector deadHeroes;
    private static Vector deadEnemies2;
    private boolean active3 = true;

    private static byte[] fireData;
    private static int fireDelay;
    private static ScriptInterpreter exitTask;
    private static Vector[] effectLists;
    private static short[][] heroSlots;
    private static boolean debugMode;
    public static boolean autoSave;
    private static GameState bossTarget;

    private static boolean blackScreenFade;
    private static boolean canSpawn;
    public static boolean buttonPressed;
    private static byte facing;
    private boolean disposed;

    // === spawnProjectile: create a projectile actor and register it ===
    private void spawnProjectile(int kind, int id, String spriteName, String imageName, String label,
                                  int x, int y, int speed, int altY) {
        Actor actor = new Actor(this, id);
        actor.moveState = (byte) kind;
        actor.setPos(x, y);
        actor.label = label;
        actor.sprite = Draw.loadSprite(spriteName, imageName, false);
        short[] frameSize = actor.sprite.getFrameSize();
        actor.width = frameSize[2];
        actor.height = frameSize[3];
        actor.setSpeed(speed);
        // The alternate Y is flagged only when it differs from the spawn Y.
        if (altY != y) {
            actor.hasAltY = true;
            actor.altY = (short) altY;
        }
        addActor(actor);
    }

    // === spawnEnemy: create an enemy and register it ===
    private void spawnEnemy(int type, int id, int gridX, int gridY, int lane, boolean flag) {
        GameState enemy = new GameState(this);
        enemy.setKind(type);
        enemy.id = (short) id;
        enemy.posX = (short) ((gridX << 4) + 8);
        // Operator precedence makes this (gridY + 1) * 16, which is the bottom edge of the tile
        // row. For example, gridY 2 gives 48. X, by contrast, is the tile centre: gridX 3 gives 3
        // * 16 + 8 = 56.
        enemy.posY = (short) (gridY + 1 << 4);
        enemy.setPos(enemy.posX, enemy.posY);
        enemy.dir = (byte) lane;

        if (flag) {
            enemy.state = 6;
            enemy.setSprite(Draw.loadSprite("/cxdh.sprite", "/cxdh.png"));
        } else {
            enemy.setVisible(true);
        }

        if (inputLocked) {
            // The new maximum is the base plus healBonus percent of it, so maxHp 200 with bonus 50
            // gives 300. hp is then refilled from maxHp().
            enemy.setHp(enemy.maxHp() * healBonus / 100 + enemy.maxHp());
            enemy.hp = (short) enemy.maxHp();
            // While a wave is running, the first two spawned types are kept for later respawns.
            // Zero marks an empty slot, so a type of 0 is never remembered.
            if (cursorPos[0] == 0) {
                cursorPos[0] = (short) type;
            } else if (cursorPos[1] == 0) {
                cursorPos[1] = (short) type;
            }
        }

        addActor(enemy);
    }

    // === findEnemy: search enemy list by id ===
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

    // === spawnTrap: create a trap sprite obstacle ===
    private void spawnTrap(int x, int y) {
        Sprite sprite = new Sprite(this);
        sprite.setPos(y, x);
        sprite.sprite = Draw.loadSprite("/dtljd.sprite", "/dtljd");
        sprite.hasAltY = true;
        sprite.altY = 0;
        rememberId(sprite.sprite.frameId);
        effectSprites.addElement(sprite);
    }

    // === addMissionItem: add an item requirement to mission stats ===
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

    // === addMissionCounter: add a kill counter requirement to mission stats ===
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

    // === isMissionDone: check if a mission is complete ===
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

    // === findMission: search mission list by id ===
    public static Stats findMission(int id) {
        int size = missions.size();
        for (int i = 0; i < size; i++) {
            Stats stats = (Stats) missions.elementAt(i);
            // Returns the first list entry that passes this test, so list order decides which
            // mission answers; null when none does.
            if (stats.missionId == id || (id > 0 && stats.missionId != 0)) {
                return stats;
            }
        }
        return null;
    }

    // === onKill: check kill-type mission progress ===
    private static void onKill(int id) {
        int size = missions.size();
        for (int i = 0; i < size; i++) {
            Stats m = (Stats) missions.elementAt(i);
            if (!m.done) {
                if (m.counterCount > 0) {
                    int done = 0;
                    for (int k = 0; k < m.counterCount; k++) {
                        // A counter id of 0 counts every kill. Have is clamped to need so progress
                        // never exceeds the target.
                        if (m.counterIds[k] == id || m.counterIds[k] == 0) {
                            m.counterHave[k]++;
                        }
                        if (m.counterHave[k] >= m.counterNeed[k]) {
                            m.counterHave[k] = m.counterNeed[k];
                            done++;
                        }
                    }
                    // Returns after the first mission it completes, so one kill finishes at most
                    // one mission.
                    if (done == m.counterCount) {
                        m.done = true;
                        openFinishDialog(m);
                        return;
                    }
                } else if (m.singleCounter != -1 && m.singleCounter == id) {
                    m.done = true;
                    // Reset to -1 so a single-target mission fires its finish dialog only once.
                    m.singleCounter = -1;
                    openFinishDialog(m);
                    return;
                }
            }
        }
    }

    // === onItemCollected: check item-collection mission progress ===
    private static void onItemCollected(Item item, boolean flag) {
        int size = missions.size();
        for (int i = 0; i < size; i++) {
            Stats m = (Stats) missions.elementAt(i);
            if (!m.done && m.itemCount > 0) {
                int done = 0;
                for (int k = 0; k < m.itemCount; k++) {
                    if (m.itemIds[k] == item.itemId) {
                        m.itemHave[k]++;
                        if (m.itemHave[k] >= m.itemNeed[k]) {
                            done++;
                        }
                    }
                }
                // Returns after the first completed mission, so one pickup completes at most one.
                if (done == m.itemCount) {
                    m.done = true;
                    openFinishDialog(m);
                    return;
                }
            }
        }
    }

    // === openFinishDialog: trigger mission completion dialog script ===
    private static boolean openFinishDialog(Stats m) {
        Object unusedObject = null;
        ScriptInterpreter script = Draw.loadScript("/npc/finish.s", GameConfig.mapScreen);
        if (script != null) {
            // Mission id 0 runs "mission" and any other id runs "exMission". Returns false when
            // the script cannot be loaded, and callers have already set done by then.
            if (m.missionId == 0) {
                script.callFunctionByName("mission");
            } else {
                script.callFunctionByName("exMission");
            }
            return true;
        }
        return false;
    }

    // === setHeroLook: set a character's appearance/look ===
    public static void setHeroLook(int id, int look) {
        Object unusedObject = null;
        RouteActor actor;
        // Id 0 selects the player; other ids are looked up among actors.
        if (id == 0) {
            actor = player;
        } else {
            actor = (RouteActor) findSpriteById(id, actors);
        }
        if (actor != null) {
            actor.setLook(Draw.loadSprite("/look.sprite", "/look.png"));
            actor.setAction(look);
        }
    }

    // === setEnemyLook: set a monster's appearance/look ===
    private static void setEnemyLook(int id, int look) {
        GameState enemy = null;
        int size = enemies.size();

        int i = size - 1;
        while (i >= 0) {
            enemy = (GameState) enemies.elementAt(i);
            if (enemy.id == id) break;
            i--;
        }

        if (enemy != null) {
            enemy.setLook(Draw.loadSprite("/look.sprite", "/look.png"));
            enemy.setAction(look);
        }
    }

    // === removeProjectile: remove a bullet/projectile from actors2 ===
    private static void removeProjectile(Actor projectile) {
        actors2.removeElement(projectile);
        needsRedraw = true;
    }

    // === rememberId: track a sprite/resource id (avoid duplicates) ===
    private static void rememberId(int id) {
        int size = shopItems.size();
        int i = size - 1;
        while (i >= 0) {
            String entry = (String) shopItems.elementAt(i);
            // Ids are stored as decimal strings so resetLevel can parse them back. A duplicate id
            // is not added again, so it is never released twice.
            if (entry.equals(new StringBuffer().append("").append(id).toString())) {
                return;
            }
            i--;
        }
        shopItems.addElement(new StringBuffer().append("").append(id).toString());
    }

    // === resetLevel: full level reset — clear all lists, caches, sprites ===
    private static void resetLevel() {
        autoPlay = true;
        // Restarts GameState ids at 1 for the new level.
        GameState.nextId = 1;
        actors.removeAllElements();
        actors2.removeAllElements();
        effectSprites.removeAllElements();
        bufferedList.removeAllElements();
        dropSprites.removeAllElements();
        bullets.removeAllElements();
        enemies.removeAllElements();
        items.removeAllElements();
        actions.removeAllElements();
        deadHeroes.removeAllElements();
        deadEnemies2.removeAllElements();
        // Every remembered id is released here exactly once, before the sprite caches are cleared
        // below.
        if (shopItems != null) {
            int size = shopItems.size();
            for (int i = 0; i < size; i++) {
                int id = Integer.parseInt((String) shopItems.elementAt(i));
                Draw.releaseSprite(id);
            }
            shopItems.removeAllElements();
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                // Sprites with movable 3 survive a level reset; all others are dropped.
                if (sprites[i] != null && sprites[i].movable != 3) {
                    sprites[i] = null;
                }
            }
        }
        dialogScreen = null;
        activeNpc = null;
        bossPhase = false;
        boss = null;
        // -1 disables the enemy-count and hero-HP triggers until a script sets them again.
        enemyFloor = -1;
        escortTarget = null;
        heroFloor = -1;
        floatingTexts = new Vector();
        mapData = new byte[0];
        messageColors = new int[0][4];
        blackScreenFade = false;
        buttonPressed = false;
        bossTarget = null;
        canSpawn = true;
        fireData = null;
        fireDelay = 0;
        effectLists = null;
        activeDialog = null;
        Draw.clearCache();
        ResourceArchive.cache.clear();
        Draw.clearImages();
        Draw.clearAll();
        Item.resetPhysicDb();
        GameState.pendingBattle = null;
        SkillEffect.skillDb = null;
        GameUtil.resetTexts();
        backScript = null;
        inputLocked = false;
        reset();
        activeBattle = null;
    }

    // === setShake: trigger a screen shake effect ===
    public static void setShake(int bossAct, int battleSt, int frames) {
        bossAction = (byte) bossAct;
        battleState = (byte) battleSt;
        frameCount = frames;
    }

    // === onEnter: main game loop — camera, sprites, projectiles, traps, enemies, UI ===
    public final void onEnter() {
        if (disposed) return;

        int targetX = -1;
        int targetY = -1;
        int dx;
        int dy;

        cameraUpdate:
        {
            // Mode 2 follows focusSprite with a 48 px lead toward the player's facing direction.
            // Mode 1 centres on tile (scrollX, cursorX). Any other mode aims at -1, which the
            // clamps below then bound.
            if (copyIndex == 2) {
                // Without a focus sprite the camera stays where it is
                if (focusSprite == null) {
                    break cameraUpdate;
                }
                dx = 0;
                dy = 0;
                switch (player.dir) {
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
            } else if (copyIndex == 1) {
                targetX = (16 * scrollX + 8) - GameConfig.screenWidth / 2;
                targetY = (16 * cursorX + 8) - GameConfig.screenHeight / 2;
            }

            // Smooth camera scrolling toward target with step interpolation
            int lowX = Math.max(targetX, mapLeft);
            int lowY = Math.max(targetY, mapMinY);
            // The max is applied first and the min second, so when the map is narrower than the
            // screen the right or bottom limit wins.
            int clampX = Math.min(lowX, cameraY - GameConfig.screenWidth);
            int clampY = Math.min(lowY, cameraX - GameConfig.screenHeight);
            // The speed is the smaller of cameraSpeed and half the remaining distance, which eases
            // the camera in. At distance 40 it moves 8, at 10 it moves 5, and at 4 the speed is 2,
            // so the remaining 4 is taken in one step.
            int speedX = Math.min(cameraSpeed, Math.abs(clampX - camera.getScrollX()) / 2);
            int speedY = Math.min(cameraSpeed, Math.abs(clampY - camera.getScrollY()) / 2);
            int stepX = 0;
            int stepY = 0;
            if (camera.getScrollY() < clampY) {
                stepY = (speedY <= 2) ? clampY - camera.getScrollY() : speedY;
            } else if (camera.getScrollY() > clampY) {
                stepY = (speedY <= 2) ? clampY - camera.getScrollY() : -speedY;
            }
            if (camera.getScrollX() < clampX) {
                stepX = (speedX <= 2) ? clampX - camera.getScrollX() : speedX;
            } else if (camera.getScrollX() > clampX) {
                stepX = (speedX <= 2) ? clampX - camera.getScrollX() : -speedX;
            }
            // Facing is set only when the horizontal step is larger than 3 px either way, so slow
            // settling counts as 0.
            if (stepX > 3) {
                facing = -1;
            } else if (stepX < -3) {
                facing = 1;
            } else {
                facing = 0;
            }
            camera.scrollBy(stepX, stepY);

            // Camera arrival callback
            if (camera.getScrollX() == clampX && camera.getScrollY() == clampY) {
                if (pendingScript != null) {
                    ScriptInterpreter script = pendingScript;
                    boolean flag = true;
                    ScriptInterpreter copy = script;
                    script.running = flag;
                    pendingScript = null;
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

        // Screen shake via scrollX/scrollY oscillation based on flashBase parity
        if (camera != null) {
            // flashBase advances every frame. The two-frame patterns undo themselves each pair of
            // frames, and pattern 3 moves +4 x, -4 y, -4 x, +4 y over four frames, a net zero.
            flashBase++;
            switch (bossAction) {
                case 1: // vertical vibration
                    if (flashBase % 2 == 0) {
                        camera.scrollY += battleState;
                    } else {
                        camera.scrollY -= battleState;
                    }
                    break;
                case 2: // horizontal vibration
                    if (flashBase % 2 == 0) {
                        camera.scrollX += battleState;
                    } else {
                        camera.scrollX -= battleState;
                    }
                    break;
                case 3: // circular vibration
                    if (flashBase % 4 == 0) {
                        camera.scrollX += 4;
                    } else if (flashBase % 4 == 2) {
                        camera.scrollX -= 4;
                    }
                    if (flashBase % 4 == 1) {
                        camera.scrollY -= 4;
                    } else if (flashBase % 4 == 3) {
                        camera.scrollY += 4;
                    }
                    break;
                case 4: // diagonal vibration
                    if (flashBase % 2 == 0) {
                        camera.scrollX++;
                    } else {
                        camera.scrollX--;
                    }
                    if (flashBase % 2 == 0) {
                        camera.scrollY++;
                    } else {
                        camera.scrollY--;
                    }
                    break;
            }
            // A nonzero count stops the shake when it runs out. A count of 0 leaves the shake
            // running until setShake is called again.
            if (frameCount > 0) {
                frameCount--;
                if (frameCount == 0) {
                    bossAction = 0;
                }
            }
        }

        // Per-sprite animation tick
        if (sprites != null) {
            for (int k = 0; k < sprites.length; k++) {
                // movable 7 never animates, and movable 5 animates only while bossActive is set.
                if (sprites[k] != null && sprites[k].movable != 7 && sprites[k].active) {
                    if (sprites[k].movable != 5 || bossActive) {
                        sprites[k].animate();
                    }
                }
            }
        }

        // Battle HUD update (level ramp-up, score display)
        int level;
        if (battle != null) {
            Engine engine = battle;
            if (GameState.frameTick > engine.maxTick) {
                engine.maxTick = GameState.frameTick;
            }
            // The level drops to 10 once the cooldown reaches zero. Each further 10 ticks of
            // frameTick refill the cooldown to 130.
            if (engine.cooldown <= 0) {
                engine.level = 10;
            } else {
                engine.cooldown--;
            }
            if (GameState.frameTick - Engine.lastTick >= 10) {
                engine.cooldown = 130;
                Engine.lastTick = GameState.frameTick;
            }
            // frameTick 10–39 raises the level to at least 12, and 40 or more forces it to 15.
            // Only 12 and 15 draw a badge, using rows 0 and 13 of the strip.
            if (GameState.frameTick >= 10 && GameState.frameTick < 40) {
                if (engine.level < 12) {
                    engine.level = 12;
                }
            } else if (GameState.frameTick >= 40) {
                engine.level = 15;
            }
            Draw.drawIcon(168, 80, 5, 0, 0, 2000);
            GameUtil.drawText(78, new StringBuffer().append(engine.score).append("").toString(), 110, 8, 5, 7, 2000, 1, 0);
            level = engine.level;
            if (level == 12) {
                Draw.drawBadge(163, 80, 20, 0, 0, 32, 13, 0, 0, 2000);
            } else if (level == 15) {
                Draw.drawBadge(163, 80, 20, 0, 13, 32, 13, 0, 0, 2000);
            }
        }

        // HUD tick
        updateHud();

        // Script trigger: remaining enemy count threshold
        if (enemyFloor != -1 && enemies.size() <= enemyFloor) {
            System.out.println(new StringBuffer().append("judgeEnmeyNum  ").append(enemyFloor).toString());
            if (exitTask != null) {
                exitTask.callFunctionByName("main");
                exitTask = null;
            }
            enemyFloor = -1;
        }

        // Escort sprite HP check
        if (escortTarget != null) {
            // A percent of 0 means wait for death. Type 3 escorts also need autoSave, and the
            // others need escortState 2.
            if (judgeHpPercent == 0) {
                if (escortTarget.hp == 0) {
                    if (escortTarget.escortType == 3) {
                        if (autoSave) {
                            if (exitTask != null) {
                                exitTask.callFunctionByName("main");
                                exitTask = null;
                            }
                            escortTarget = null;
                        }
                    } else if (escortTarget.escortState == 2) {
                        if (exitTask != null) {
                            exitTask.callFunctionByName("main");
                            exitTask = null;
                        }
                        escortTarget = null;
                    }
                }
            } else if (escortTarget.hp <= (escortTarget.maxHp() * judgeHpPercent) / 100) {
                if (exitTask != null) {
                    exitTask.callFunctionByName("main");
                    exitTask = null;
                }
                RouteActor escort = escortTarget;
                int zero = 0;
                GameState escortState = (GameState) escort;
                escort.state = (byte) zero;
                escortTarget.respawnDelay = 20;
                escortTarget = null;
            }
        }

        // Hero HP check
        if (heroFloor != -1) {
            // Same percent rule for the player: maxHp 120 and heroFloor 50 fire at hp 60 or lower.
            if (player != null && player.hp <= (player.maxHp() * heroFloor) / 100) {
                if (exitTask != null) {
                    exitTask.callFunctionByName("main");
                    exitTask = null;
                }
                heroFloor = -1;
            }
        }

        updateEnemies();
        updateTraps();
        updateWalkers();
        updateSprites();
        updateProjectiles();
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
                        Overlay[] overlays = (Overlay[]) (Overlay[]) effectLists[k].elementAt(m);
                        overlays[0].update();
                        if (overlays[0].isDone()) {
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
            if (player != null && BoxDrawer.dirty) {
                player.setFrame(player.frameIndex);
            }
        }
        if (animFrame % 12 == 0) {
            if (animFrame > 1000000) {
                animFrame = 0;
            }
            if (player != null && BoxDrawer.dirty) {
                player.advanceAnim(10);
            }
        }
    }

    // === updateWave: monster wave spawn / repetition / completion ===
    private void updateWave() {
        if (inputLocked) {
            // While a wave dialog is shown, wave progress is held until that dialog finishes.
            if (dialog != null) {
                dialog.update();
                dialog.show(GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 2000);
                if (dialog.isDone()) {
                    dialog = null;
                }
            } else {
                if (enemies.size() == 0) {
                    armorType++;
                    // Each time the field is cleared the round counter grows. Once it exceeds
                    // repetitionCount, wave mode ends and the script named by archivesTitle runs
                    // its "main".
                    if (armorType > repetitionCount) {
                        int one = 1;
                        GameWorld world = this;
                        confirmed = true;
                        inputLocked = false;
                        deadEnemies.removeAllElements();
                        spawnTypes = null;
                        ScriptInterpreter script = Draw.loadScript(archivesTitle, world);
                        script.callFunctionByName("main");
                    } else {
                        int zero = 0;
                        short[] spawn = new short[3];
                        int size = deadEnemies.size();
                        for (int i = 0; i < size; i += 3) {
                            // deadEnemies holds decimal strings in triples ordered lane, gridY,
                            // gridX, and its size must be a multiple of 3. These land in spawn[2],
                            // spawn[1], spawn[0] and are passed on as gridX, gridY, lane.
                            spawn[2] = (short) Integer.parseInt((String) deadEnemies.elementAt(i));
                            spawn[1] = (short) Integer.parseInt((String) deadEnemies.elementAt(i + 1));
                            spawn[0] = (short) Integer.parseInt((String) deadEnemies.elementAt(i + 2));
                            short spawnType;
                            // Once both recorded types are set, respawns pick between those two.
                            // Otherwise they pick from spawnTypes, which must be non-empty here.
                            if (cursorPos[1] != 0) {
                                spawnType = cursorPos[GameUtil.random(cursorPos.length)];
                            } else {
                                spawnType = spawnTypes[GameUtil.random(spawnTypes.length)];
                            }
                            spawnEnemy(spawnType, 0, spawn[0], spawn[1], spawn[2], true);
                        }
                        // spawnEnemy above records types again while inputLocked is set, so
                        // clearing afterwards drops those and the next wave starts with both slots
                        // empty.
                        cursorPos = new short[2];
                    }
                }
            }
        }
    }

    // === updateProjectiles: move projectile actors toward their target ===
    private static void updateProjectiles() {
        int size = actors2.size();
        // Walks backwards, which keeps indexes valid if an entry is removed during the pass.
        int i = size - 1;
        while (i >= 0) {
            Actor p = (Actor) actors2.elementAt(i);
            if (p != null && p.moveState == Actor.STATE_MOVING) {
                // Each axis steps by the smaller of its speed and the remaining gap, so it never
                // overshoots, and the two axes can arrive on different frames.
                int stepX = Math.min(p.speedX, Math.abs(p.x - p.targetX));
                int stepY = Math.min(p.speedY, Math.abs(p.y - p.targetY));
                if (p.x < p.targetX) {
                    p.x += stepX;
                } else if (p.x > p.targetX) {
                    p.x -= stepX;
                }
                if (p.y < p.targetY) {
                    p.y += stepY;
                } else if (p.y > p.targetY) {
                    p.y -= stepY;
                }
                // On arrival backScript is resumed once and moveState is cleared, so the
                // projectile is no longer moved.
                if (p.x == p.targetX) {
                    if (p.y == p.targetY) {
                        if (backScript != null) {
                            ScriptInterpreter script = backScript;
                            boolean flag = true;
                            ScriptInterpreter copy = script;
                            script.running = flag;
                            backScript = null;
                        }
                        p.moveState = 0;
                    }
                }
            }
            i--;
        }
    }

}
