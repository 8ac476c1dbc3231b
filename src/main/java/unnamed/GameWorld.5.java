package unnamed;
import java.util.Vector;

/**
 * World update logic. Almost every field is static, so all instances share one set of actor,
 * enemy, shot and item lists. The update methods walk those Vectors from the last index down, so
 * they can remove the current element without skipping the next one.
 */
public final class GameWorld extends GameObject implements MessageListener {

    public static byte mode = 0;
    public static byte stage;
    public Engine battle;
    public static TileMap camera;
    private static byte cameraSpeed = 8;
    private static ScriptInterpreter pendingScript;
    public static GameState player;
    public static Vector actors = new Vector();
    private static Vector actors2 = new Vector();
    private static Vector enemies = new Vector();
    /**
     * Enemy shots of type Sprite. updateEnemies moves them, tests them against the player and
     * removes them.
     */
    private static Vector actions = new Vector();
    /**
     * Skill effects are added here at the moment a boss or enemy releases them. Other code then
     * takes over the effect.
     */
    private static Vector items = new Vector();
    /**
     * Items that hop toward a target point, moved by updateWalkers.
     */
    private static Vector bullets = new Vector();
    public static byte chapter;
    private static ScriptInterpreter dialogScreen;
    private static String lastMessage;
    private static short timer;
    public static boolean paused;
    public static boolean autoRun;
    private static Vector bufferedList;
    private static short[] collisionBox;
    private static short cameraX;
    private static boolean paused2;
    private static short cursorX2;
    private static short areaY;
    private static short areaX;
    private static Vector doors;
    private boolean active4;
    private static Vector floatingTexts;
    public static Object[][] listeners;
    private static boolean bossPhase;
    private static boolean enemyVisible;
    private static boolean needsRedraw;
    private static boolean autoPlay;
    /**
     * Each row is {actor id, action}. Every tenth call of updateSprites, each actor with a
     * matching id gets its mark sprite set to that action.
     */
    public static short[][] missionNpcs;
    private static byte bossAction;
    private static byte battleState;
    private static int frameCount;
    public static boolean bossActive;
    private static short judgeHpPercent;
    private static short enemyFloor;
    private static Vector deadEnemies;
    private static byte[] spawnTypes;
    private static boolean confirmed;
    private short[] cursorPos = new short[2];
    /**
     * Enemies that reached lifeState 2 with respawnTimer 0 are appended here.
     */
    private Vector chatLines = new Vector();
    private byte[] bossWeaponFlags;
    /**
     * Call counter for updateSprites. Mission marks are refreshed only when it is a multiple of
     * 10.
     */
    private int spawnCount = 0;
    /**
     * Values passed to queueUnitAction when fireDelay runs out, used in order.
     */
    private static byte[] fireData;
    private static int fireDelay;
    private static byte difficulty;
    private int idleCounter;
    private boolean pendingFlag;
    private static Vector[] effectLists;
    /**
     * Rows are {x, y} approach points, indexed by slot in updateEnemies. slot never exceeds 3, so
     * four rows cover every index that is used.
     */
    private static short[][] heroSlots;
    private static boolean debugMode;
    /**
     * One counter shared by every boss routine. Depending on the boss it counts melee swings, idle
     * waits, dash frames or teleports. Bosses only ever reset it, so a value left over by one boss
     * carries into the next.
     */
    private static int attackCount;
    private static byte attackLimit;
    /**
     * Latch for the case 1 and case 11 bosses. It is set to 1 the first update the release frame
     * is seen, so the active effect goes into items once per cast. It is reset to 0 when a new
     * skill is chosen.
     */
    private static byte bossAiLevel;
    private static byte[] dropTypes;
    public static boolean autoSave;
    /**
     * The single shared skill that several bosses wait on. Those bosses stay in their skill status
     * until the effect's active flag clears, then set this back to null.
     */
    public static SkillEffect activeEffect;
    /**
     * Frame countdown for boss vanish, creep and teleport phases.
     */
    private static short keyIndex;
    /**
     * Set to true while a vanished boss is coming back into view. It is reset to false once the
     * reappear animation finishes.
     */
    private static boolean aborted;
    /**
     * Read and reset by the bosses once it passes their threshold: 5 for cases 1 and 11, 10 for
     * case 2, 3 for case 6.
     */
    private static byte comboCount;
    /**
     * This holds either the five reappear spots of the case 6 boss or a single {x, y} row with the
     * player's position recorded by the case 7 and case 9 bosses. Both users create it only when
     * it is null, so whichever boss runs first decides its size.
     */
    private static short[][] mapGrid;
    private short hintX;
    private short actorTileX;

    /**
     * Per-frame pass over actors. Every tenth call it refreshes the mark sprite of actors listed
     * in missionNpcs. It also removes loop actors whose stepCount has passed maxSteps. Actors for
     * which isFree is true are left untouched.
     */
    private void updateSprites() {
        int size = actors.size();
        ++this.spawnCount;

        for (int i = size - 1; i >= 0; --i) {
            RouteActor actor = (RouteActor) actors.elementAt(i);
            if (actor != null && !isFree(actor)) {
                if (missionNpcs != null) {
                    for (int j = 0; j < missionNpcs.length; ++j) {
                        // spawnCount changes once per call, so within one call this is either true
                        // for every row or false for all of them.
                        if (this.spawnCount % 10 == 0 && actor.id == missionNpcs[j][0]) {
                            // The mark is loaded only while markSprite is null, so an actor loads
                            // it once. The statement after this dereferences markSprite, so the
                            // call must leave it non-null.
                            if (actor.markSprite == null) {
                                actor.setFollowTarget(Draw.loadSprite("/tanhao.sprite", "/tanhao.png"));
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
     * Moves each Item in bullets toward its target point, halving the distance each frame and
     * adding a short hop. Both targetX and targetY must be nonzero for the item to move at all. A
     * target on the x = 0 or y = 0 line is treated as no target.
     */
    private static void updateWalkers() { int size;
        for (int index = (size = bullets.size()) - 1; index >= 0; --index) {
            Item walker;
            if ((walker = (Item) bullets.elementAt(index)).targetX != 0 && walker.targetY != 0) {
                // Vertical offsets of a small hop while moving
                byte[] hopOffsets = new byte[]{-3, -5, -7, -8, -6, -3, -1};
                if (walker.hopIndex >= 0 && walker.hopIndex < hopOffsets.length) {
                    walker.hopHeight = hopOffsets[walker.hopIndex++];
                } else {
                    walker.hopHeight = 0;
                }

                if (walker.x != walker.targetX || walker.y != walker.targetY) {
                    // Half the remaining distance per frame, with integer division. Example: 40 px
                    // to go gives steps of 20, 10 and 5. Then 5 / 2 = 2 gives a step of 2. With 3
                    // px left, 3 / 2 = 1 is below 2, so the last step covers the full 3 px.
                    int stepX = (walker.targetX - walker.x) / 2;
                    int stepY = (walker.targetY - walker.y) / 2;
                    // Every negative half-step is also below 2. So when moving toward a smaller
                    // coordinate, the whole remaining distance is covered in a single step.
                    if (stepX < 2) {
                        stepX = walker.targetX - walker.x;
                    }

                    if (stepY < 2) {
                        stepY = walker.targetY - walker.y;
                    }

                    // When checkTileBlocked returns false, the walker stops for good: its target
                    // is pulled onto its current position. It also stops when checkCollision
                    // refuses the move.
                    if (!checkTileBlocked(walker.x + stepX, walker.y + stepY)) {
                        walker.targetX = walker.x;
                        walker.targetY = walker.y;
                    } else if (checkCollision(walker.x + stepX, walker.y + stepY, 8, 8, 4)) {
                        walker.setPosition(walker.x + stepX, walker.y + stepY);
                    } else {
                        walker.targetX = walker.x;
                        walker.targetY = walker.y;
                    }
                }
            }
        }

    }

    /**
     * Per-frame enemy update. It runs only when enemyVisible, bossActive and a nonzero chapter all
     * hold, and the enemy part also needs a player. The method has four stages in order: lifeState
     * bookkeeping, the AI for each aiType, the shared contact and chase logic for live visible
     * enemies, and finally the scripted fire timer plus movement and hits for every shot in
     * actions. Direction codes below follow one rule: 2 and 3 face smaller and larger x, and 0 and
     * 1 face smaller and larger y. XOR with 1 therefore gives the opposite direction, so 2 ^ 1 is
     * 3 and 1 ^ 1 is 0.
     */
    private void updateEnemies() {
        if (enemyVisible && bossActive && chapter != 0) {
            // slot picks the heroSlots row that aiType 1 and aiType 5 enemies steer toward. It
            // grows by one for each enemy that passes the shared alive-and-visible check and is
            // capped at 3. The loop walks the list from the end, so the last enemy in the Vector
            // gets row 0. The fifth such enemy and every later one share row 3.
            int slot = 0;
            if (player != null) {
                int size = enemies.size();
                for (int index = size - 1; index >= 0; index--) {
                    GameState state;
                    if ((state = (GameState) enemies.elementAt(index)) != null) {
                        // An enemy in lifeState 2 stays in the list. onKill runs on every update
                        // for as long as that state lasts. When respawnTimer is 0, the same enemy
                        // is also appended to chatLines on each of those updates.
                        if (state.lifeState == 2) {
                            onKill(state.id);
                            if (state.respawnTimer == 0) {
                                chatLines.addElement(state);
                                needsRedraw = true;
                            }
                        } else if (state.lifeState != 1) {
                            // The block is labelled so the aiType 9 branch can leave early with
                            // break aiUpdate and go straight to the shared visibility and damage
                            // checks. A plain break inside the boss switch only leaves the switch,
                            // and it reaches the same checks.
                            aiUpdate: {
                                if (state.aiType == 3) {
                                    // aiType 3 enemies run a boss routine only while debugMode is
                                    // true. Otherwise they do nothing in this block. They still
                                    // deal contact damage in the shared check further down,
                                    // because that check tests aiType 3 without looking at status.
                                    if (debugMode) {
                                        // Boss behaviour, chosen by the boss's level
                                        switch (state.level) {
                                            // Case 1 boss. Status 20 walks toward the player, 3
                                            // casts a skill, 30 waits for the skill to end, and 2
                                            // is a melee swing. Status 5 is defeat. Statuses 20,
                                            // 3, 30, 2 and 5 each end the update with a break.
                                            // Only status 0 and unlisted statuses go on to the hp
                                            // check and the choice of the next move.
                                            case 1:
                                                {
                                                    if (state.status == 0) {
                                                        state.setAction(0);
                                                    } else {
                                                        if (state.status == 20) {
                                                            state.setAction(1);
                                                            int dx;
                                                            // The boss closes in 1 px per frame with a light
                                                            // shake. It starts walking when farther than 85 px
                                                            // and stops once within 70 px. The 70 to 85 px gap
                                                            // keeps it from switching on and off every frame
                                                            // near the edge.
                                                            if (state.x - player.x > 0) {
                                                                dx = -1;
                                                            } else {
                                                                dx = 1;
                                                            }
                                                            shakeScreen(2, 1, 1);
                                                            moveActor((RouteActor) state, dx, 0);
                                                            if (Math.abs(state.x - player.x) < 70) {
                                                                state.status = 0;
                                                            }
                                                            break;
                                                        }
                                                        // This runs on every update while status is 5.
                                                        // onKill, onBossDefeated and setting autoSave all
                                                        // repeat until something outside this method changes
                                                        // the state.
                                                        if (state.status == 5) {
                                                            state.setAction(0);
                                                            onKill(state.id);
                                                            onBossDefeated();
                                                            autoSave = true;
                                                            break;
                                                        }
                                                        if (state.status == 3) {
                                                            // Skill type 9 uses action 3 and releases on frame
                                                            // 10. Other types use action 4 and release on frame
                                                            // 0, except type 10, which releases on frame 14.
                                                            if (activeEffect.type == 9) {
                                                                state.setAction(3);
                                                                if (state.spriteX.getFrame() == 10 && bossAiLevel == 0) {
                                                                    bossAiLevel = 1;
                                                                    items.addElement(activeEffect);
                                                                }
                                                            } else {
                                                                state.setAction(4);
                                                                if ((activeEffect.type != 10 && state.spriteX.getFrame() == 0
                                                                        || activeEffect.type == 10 && state.spriteX.getFrame() == 14)
                                                                        && bossAiLevel == 0) {
                                                                    bossAiLevel = 1;
                                                                    items.addElement(activeEffect);
                                                                }
                                                            }
                                                            // After the cast animation, status 30 holds the boss
                                                            // idle until activeEffect reports it is no longer
                                                            // active.
                                                            if (state.spriteX.isFinished()) {
                                                                state.status = 30;
                                                            }
                                                            break;
                                                        }
                                                        if (state.status == 30) {
                                                            state.setAction(0);
                                                            if (!activeEffect.active) {
                                                                activeEffect = null;
                                                                state.status = 0;
                                                            }
                                                            break;
                                                        }
                                                        if (state.status == 2) {
                                                            state.setAction(2);
                                                            if (state.spriteX.getFrame() == 9) {
                                                                shakeScreen(1, 4, 2);
                                                            }
                                                            if (state.spriteX.isFinished()) {
                                                                state.status = 0;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    // Defeat is detected here and played out on later
                                                    // updates by the status 5 branch. Clearing
                                                    // effectLists, autoSave and autoRun and idling the
                                                    // player all happen once, on this update.
                                                    if (state.hp <= 0) {
                                                        state.status = 5;
                                                        effectLists = null;
                                                        autoSave = false;
                                                        autoRun = false;
                                                        flashScreen(16711680, 6);
                                                        player.setIdle(true);
                                                        break;
                                                    }
                                                    // Once more than 5 combo hits have landed, the
                                                    // cooldown is filled so the boss can act right away.
                                                    if (comboCount > 5) {
                                                        comboCount = 0;
                                                        state.attackTimer = state.attackDelay;
                                                    }
                                                    if (Math.abs(state.x - player.x) > 85) {
                                                        state.status = 20;
                                                        break;
                                                    }
                                                    if (state.attackTimer < state.attackDelay) {
                                                        state.attackTimer++;
                                                        break;
                                                    }
                                                    boolean useSkill = false;
                                                    // A skill is forced once attackCount reaches
                                                    // attackLimit. Otherwise it comes from a 20 in 100
                                                    // roll. Melee swings and idle waits both raise
                                                    // attackCount.
                                                    if (attackCount >= attackLimit || GameUtil.random(100) < 20) {
                                                        useSkill = true;
                                                        activeEffect = new SkillEffect(this, state);
                                                        dropTypes = new byte[]{9, 10, 11, 12};
                                                        // The index is random(100) / 25. It stays within the
                                                        // four entries only while random(100) returns values
                                                        // below 100. Example: 0 to 24 picks 9, and 75 to 99
                                                        // picks 12.
                                                        activeEffect.setType(dropTypes[GameUtil.random(100) / 25]);
                                                    }
                                                    if (useSkill) {
                                                        attackCount = 0;
                                                        state.attackTimer = 0;
                                                        state.hitCount = 0;
                                                        bossAiLevel = 0;
                                                        state.status = 3;
                                                        break;
                                                    }
                                                    boolean inReach = false;
                                                    if (Math.abs(player.x - state.x) < state.attackRangeX
                                                            && Math.abs(player.y - state.y) < state.attackRangeY) {
                                                        inReach = true;
                                                    }
                                                    if (inReach) {
                                                        state.status = 2;
                                                        state.attackTimer = 0;
                                                        state.counter = 0;
                                                        attackCount++;
                                                        break;
                                                    }
                                                    // When the player is out of reach, counter runs from
                                                    // 0 to 11 and then adds to attackCount. Waiting
                                                    // therefore also leads to a forced skill, at about
                                                    // one count per 12 updates.
                                                    if (state.counter > 10) {
                                                        attackCount++;
                                                        state.counter = 0;
                                                        break;
                                                    }
                                                    state.counter++;
                                                    break;
                                                }
                                            // Case 2 boss. It has a dash along one axis (status
                                            // 20) and, once below half hp, a vanish and reappear
                                            // cycle driven by phase. Phase 1 with aborted false
                                            // plays the vanish. Phase 2 waits hidden for keyIndex
                                            // frames. Phase 1 with aborted true plays the
                                            // reappear.
                                            case 2:
                                                {
                                                    short targetX = player.x;
                                                    short targetY = player.y;
                                                    if (state.status == 4) {
                                                        state.attackTimer = state.attackDelay;
                                                        break;
                                                    }
                                                    // attackCount counts dash frames here. Passing 15
                                                    // means 16 frames of dashing, after which the boss
                                                    // goes idle and the counter is cleared.
                                                    if (state.status == 20) {
                                                        attackCount++;
                                                        state.dash(16, state.speedX, state.speedY);
                                                        if (attackCount > 15) {
                                                            state.setIdle(true);
                                                            attackCount = 0;
                                                        }
                                                        break;
                                                    }
                                                    if (state.status == 5) {
                                                        state.setAction(22);
                                                        System.out.println(new StringBuffer()
                                                                .append("emy.spriteX.getFrame() =").append(state.spriteX.getFrame())
                                                                .toString());
                                                        if (state.spriteX.getFrame() == 2) {
                                                            flashScreen(16711680, 6);
                                                        }
                                                        if (state.spriteX.isFinished()) {
                                                            endTurn(state);
                                                        }
                                                        break;
                                                    }
                                                    if (state.status == 2) {
                                                        state.attackTimer++;
                                                        break;
                                                    }
                                                    if (state.hp <= 0) {
                                                        autoSave = false;
                                                        state.status = 5;
                                                        effectLists = null;
                                                        break;
                                                    }
                                                    // The vanish needs hp at or below half of
                                                    // getMaxHp(), more than 10 combo hits, and the boss
                                                    // currently visible. Example: with max hp 400, it is
                                                    // possible from hp 200 down.
                                                    if (state.hp <= state.getMaxHp() / 2 && comboCount > 10 && state.visible) {
                                                        comboCount = 0;
                                                        state.phase = 1;
                                                    }
                                                    if (state.phase == 1) {
                                                        if (aborted) {
                                                            state.visible = true;
                                                            state.setAction(21);
                                                            if (state.spriteX.isFinished()) {
                                                                aborted = false;
                                                                state.setIdle(true);
                                                                state.phase = 0;
                                                                state.attackTimer = state.attackDelay;
                                                            }
                                                        } else {
                                                            state.setAction(20);
                                                            shakeScreen(1, 2, 1);
                                                            if (state.spriteX.isFinished()) {
                                                                aborted = true;
                                                                // The boss stays hidden for 30 to 50 updates. Its
                                                                // path is cleared so it does not resume an old route
                                                                // when it reappears.
                                                                keyIndex = (short) GameUtil.randomRange(30, 50);
                                                                state.phase = 2;
                                                                state.visible = false;
                                                                if (state.path != null) {
                                                                    state.path.removeAllElements();
                                                                }
                                                            }
                                                        }
                                                    } else if (state.phase == 2 && --keyIndex < 0) {
                                                        // targetX and targetY were read at the start of this
                                                        // update, so the boss reappears on the player's
                                                        // current position.
                                                        state.setPosition(targetX, targetY);
                                                        state.phase = 1;
                                                    }
                                                    if (state.phase == 0) {
                                                        // This only runs while the player is not hidden and
                                                        // isWithin for the guard range is false. Otherwise
                                                        // the boss patrols. Statuses 2 and 20 are not
                                                        // filtered here; status 2 only counts attackTimer
                                                        // and breaks earlier.
                                                        if (!player.hidden && !state.isWithin(player.x, player.y, state.guardRangeX, state.guardRangeY)) {
                                                            state.attackTimer++;
                                                            if (!state.isWithin(player.x, player.y, state.chaseRangeX, state.chaseRangeY)) {
                                                                boolean attack = false;
                                                                if (!state.isWithin(player.x, player.y, state.attackRangeX, state.attackRangeY)) {
                                                                    // The boss compares horizontal distance against
                                                                    // vertical distance between the two y - height / 2
                                                                    // points. It then faces along the larger one. A tie
                                                                    // counts as vertical.
                                                                    if (Math.abs(player.x - state.x) > Math.abs(player.y
                                                                            - player.height / 2 - (state.y - state.height / 2))) {
                                                                        if (state.x - player.x <= 0) {
                                                                            state.direction = 3;
                                                                        } else if (state.x - player.x > 0) {
                                                                            state.direction = 2;
                                                                        }
                                                                        if (state.attackTimer >= state.attackDelay) {
                                                                            attack = true;
                                                                        }
                                                                    } else if (Math.abs(player.x - state.x) <= Math.abs(player.y
                                                                            - player.height / 2 - (state.y - state.height / 2))) {
                                                                        if (state.y - player.y <= 0) {
                                                                            state.direction = 1;
                                                                        } else if (state.y - player.y > 0) {
                                                                            state.direction = 0;
                                                                        }
                                                                        if (state.attackTimer >= state.attackDelay) {
                                                                            attack = true;
                                                                        }
                                                                    }
                                                                }
                                                                if (attack) {
                                                                    state.status = 2;
                                                                    state.attackOffsets = new short[7];
                                                                    state.attackTimer = 0;
                                                                    state.counter = 0;
                                                                } else if (state.counter > state.moveDelay) {
                                                                    steerToward(state, targetX, targetY);
                                                                }
                                                                state.counter++;
                                                                break;
                                                            }
                                                            if (state.attackTimer < state.attackDelay) {
                                                                steerToward(state, targetX, targetY);
                                                                break;
                                                            }
                                                            // A dash needs the cooldown done and the player
                                                            // lined up within one body width or height. The dash
                                                            // runs at twice baseSpeed. Example: baseSpeed 3
                                                            // gives 6. A baseSpeed above 63 wraps when doubled
                                                            // into a byte.
                                                            if (Math.abs(player.x - state.x) <= state.width) {
                                                                if (state.y - player.y <= 0) {
                                                                    state.direction = 1;
                                                                } else {
                                                                    state.direction = 0;
                                                                }
                                                                state.speedY = (byte) (state.baseSpeed << 1);
                                                                state.status = 20;
                                                                state.attackTimer = 0;
                                                                break;
                                                            }
                                                            if (Math.abs(player.y - state.y) <= state.height) {
                                                                if (state.x - player.x <= 0) {
                                                                    state.direction = 3;
                                                                } else {
                                                                    state.direction = 2;
                                                                }
                                                                state.speedX = (byte) (state.baseSpeed << 1);
                                                                state.status = 20;
                                                                state.attackTimer = 0;
                                                            }
                                                            break;
                                                        }
                                                        patrol(state);
                                                    }
                                                    break;
                                                }
                                            // Case 3 boss. Status 2 needs no handling here. Skill
                                            // 13 is cast only while isWithin for the guard range
                                            // is true, with a 10 in 100 chance per update. Outside
                                            // that range it lines up on an axis and swings.
                                            case 3:
                                                {
                                                    short targetX = player.x;
                                                    short targetY = player.y;
                                                    // Status 4 only re-rolls the cooldown to a random
                                                    // point between 0 and attackDelay.
                                                    if (state.status == 4) {
                                                        state.attackTimer = (byte) GameUtil.randomRange(0, state.attackDelay);
                                                        break;
                                                    }
                                                    if (state.status == 5) {
                                                        if (state.spriteX.getFrame() == 1) {
                                                            flashScreen(16711680, 6);
                                                        }
                                                        if (state.spriteX.isFinished()) {
                                                            endTurn(state);
                                                        }
                                                        break;
                                                    }
                                                    if (state.status != 2) {
                                                        if (state.status == 3) {
                                                            // Phase 0 plays the cast and releases the effect on
                                                            // frame 9. Phase 1 holds until the effect ends, then
                                                            // returns the boss to idle with status 0 and phase
                                                            // 0.
                                                            if (state.phase == 0) {
                                                                state.setAction(20);
                                                                if (state.spriteX.getFrame() == 9) {
                                                                    items.addElement(activeEffect);
                                                                }
                                                                if (state.spriteX.isFinished()) {
                                                                    state.phase = 1;
                                                                }
                                                                break;
                                                            }
                                                            if (state.phase == 1) {
                                                                state.setAction(21);
                                                                if (!activeEffect.active) {
                                                                    activeEffect = null;
                                                                    state.status = 0;
                                                                    state.setIdle(true);
                                                                    state.phase = 0;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        if (!state.isWithin(player.x, player.y, state.guardRangeX, state.guardRangeY)) {
                                                            state.attackTimer++;
                                                            boolean attack = false;
                                                            // A horizontal swing needs the player within
                                                            // attackRangeX and within height / 2 + 2 of the
                                                            // boss's vertical centre. A vertical swing mirrors
                                                            // this with width / 2 + 2. Facing is set even when
                                                            // the cooldown is not done yet.
                                                            if (Math.abs(player.x - state.x) < state.attackRangeX && Math.abs(player.y
                                                                    - player.height / 2 - (state.y - state.height / 2)) < state.height / 2 + 2) {
                                                                if (state.x - player.x <= 0) {
                                                                    state.direction = 3;
                                                                } else if (state.x - player.x > 0) {
                                                                    state.direction = 2;
                                                                }
                                                                if (state.attackTimer >= state.attackDelay) {
                                                                    attack = true;
                                                                }
                                                            } else if (Math.abs(player.y - player.height / 2 - (state.y - state.height / 2))
                                                                    < state.attackRangeY && Math.abs(player.x - state.x) < state.width / 2 + 2) {
                                                                if (state.y - player.y <= 0) {
                                                                    state.direction = 1;
                                                                } else if (state.y - player.y > 0) {
                                                                    state.direction = 0;
                                                                }
                                                                if (state.attackTimer >= state.attackDelay) {
                                                                    attack = true;
                                                                }
                                                            }
                                                            state.hitCount = 0;
                                                            if (attack) {
                                                                state.status = 2;
                                                                state.attackOffsets = new short[]{0, 0, 0, 0, 4, 4, 0};
                                                                state.attackTimer = 0;
                                                                state.counter = 0;
                                                            } else if (state.counter > state.moveDelay) {
                                                                steerToward(state, targetX, targetY);
                                                            }
                                                            state.counter++;
                                                            break;
                                                        }
                                                        if (GameUtil.random(100) < 10) {
                                                            state.status = 3;
                                                            (activeEffect = new SkillEffect(this, state)).setType(13);
                                                            // attackTimer starts at 10 after a skill rather than
                                                            // 0, so the next swing comes sooner.
                                                            state.attackTimer = 10;
                                                            state.counter = 0;
                                                            state.phase = 0;
                                                            break;
                                                        }
                                                        steerToward(state, targetX, targetY);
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
                                                    if (state.status == 4) {
                                                        // The cooldown is re-rolled into the upper half of
                                                        // attackDelay. Example: a delay of 20 gives 10 to
                                                        // 20.
                                                        state.attackTimer = (byte) GameUtil.randomRange(state.attackDelay >> 1, state.attackDelay);
                                                        break;
                                                    }
                                                    if (state.status == 5) {
                                                        // The last action in the sprite is used as the death
                                                        // animation.
                                                        state.setAction(state.spriteX.getActionCount() - 1);
                                                        if (state.spriteX.getFrame() == 1) {
                                                            flashScreen(16711680, 6);
                                                        }
                                                        if (state.spriteX.isFinished()) {
                                                            endTurn(state);
                                                        }
                                                        break;
                                                    }
                                                    if (state.status != 2) {
                                                        if (state.status == 3) {
                                                            if (state.phase == 0) {
                                                                state.setAction(16);
                                                                if (state.spriteX.getFrame() == 5) {
                                                                    items.addElement(activeEffect);
                                                                }
                                                                if (state.spriteX.isFinished()) {
                                                                    state.setIdle(true);
                                                                }
                                                                break;
                                                            }
                                                            if (state.phase == 1) {
                                                                state.setAction(17);
                                                                // The creep moves at a quarter of speedX and speedY
                                                                // on each axis still 10 px or more away. Java
                                                                // integer division truncates toward zero, so speeds
                                                                // of 3 or below give no movement. keyIndex = 20
                                                                // limits the creep to 20 updates before phase 2.
                                                                if (Math.abs(state.x - targetX) >= 10) {
                                                                    moveActor((RouteActor) state, state.speedX * (state.x > targetX ? -1 : 1) / 4,
                                                                            0);
                                                                }
                                                                if (Math.abs(state.y - targetY) >= 10) {
                                                                    moveActor((RouteActor) state, 0, state.speedY * (state.y > targetY ? -1 : 1) / 4);
                                                                }
                                                                if (--keyIndex <= 0) {
                                                                    state.phase = 2;
                                                                }
                                                                break;
                                                            }
                                                            if (state.phase == 2) {
                                                                state.setAction(18);
                                                                if (state.spriteX.isOnLastFrame()) {
                                                                    state.setIdle(true);
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        if (!state.isWithin(player.x, player.y, state.guardRangeX, state.guardRangeY)) {
                                                            state.attackTimer++;
                                                            boolean attack = false;
                                                            // Line-up is only tested once the cooldown is done,
                                                            // so facing does not change while waiting.
                                                            if (state.attackTimer >= state.attackDelay) {
                                                                if (Math.abs(player.x - state.x) < state.attackRangeX && Math.abs(player.y
                                                                        - player.height / 2 - (state.y - state.height / 2)) < state.height) {
                                                                    if (state.x - player.x <= 0) {
                                                                        state.direction = 3;
                                                                    } else if (state.x - player.x > 0) {
                                                                        state.direction = 2;
                                                                    }
                                                                    attack = true;
                                                                } else if (Math.abs(player.y - player.height / 2
                                                                        - (state.y - state.height / 2)) < state.attackRangeY
                                                                        && Math.abs(player.x - state.x) < state.width) {
                                                                    if (state.y - player.y <= 0) {
                                                                        state.direction = 1;
                                                                    } else if (state.y - player.y > 0) {
                                                                        state.direction = 0;
                                                                    }
                                                                    attack = true;
                                                                }
                                                            }
                                                            if (attack) {
                                                                if (GameUtil.random(1000) <= 800) {
                                                                    state.status = 2;
                                                                    state.attackOffsets = new short[7];
                                                                    state.attackTimer = 0;
                                                                } else {
                                                                    state.status = 3;
                                                                    state.attackTimer = 10;
                                                                    if (GameUtil.random(100) >= 50) {
                                                                        state.phase = 0;
                                                                        (activeEffect = new SkillEffect(this, state)).setType(14);
                                                                    } else {
                                                                        keyIndex = 20;
                                                                        state.phase = 1;
                                                                    }
                                                                }
                                                                state.counter = 0;
                                                            } else if (state.counter > state.moveDelay) {
                                                                steerToward(state, targetX, targetY);
                                                            }
                                                            state.counter++;
                                                            break;
                                                        }
                                                        steerToward(state, targetX, targetY);
                                                    }
                                                    break;
                                                }
                                            case 5:
                                                updateSpecialBoss(state);
                                                break;
                                            // Case 6 boss. It teleports (status 20) once more than
                                            // 3 combo hits have landed while in status 4. It casts
                                            // skill 16 on every sixth swing, and it can back off
                                            // when the player is more than 48 px away.
                                            case 6:
                                                {
                                                    if (state.status == 4) {
                                                        state.attackTimer = (byte) GameUtil.random(state.attackDelay);
                                                        if (comboCount > 3) {
                                                            state.status = 20;
                                                            comboCount = 0;
                                                        }
                                                        break;
                                                    }
                                                    if (state.status == 20) {
                                                        // Spots the boss may reappear at
                                                        if (mapGrid == null) {
                                                            mapGrid = new short[][]{{141, 203}, {322, 207}, {131, 307},
                                                                    {323, 310}, {234, 265}};
                                                        }
                                                        switch (state.direction) {
                                                            case 0:
                                                                state.setAction(18);
                                                                break;
                                                            case 1:
                                                                // Facing 1 switches from action 16 to action 20
                                                                // while the boss is reappearing.
                                                                state.setAction(16 + (aborted ? 4 : 0));
                                                                break;
                                                            case 2:
                                                                state.setAction(17);
                                                                break;
                                                            case 3:
                                                                state.setAction(19);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        if (state.phase == 1) {
                                                            // keyIndex 10 counts down through 0 to -1, so the
                                                            // boss stays hidden for 11 updates before landing on
                                                            // a random spot.
                                                            if (--keyIndex < 0) {
                                                                state.phase = 0;
                                                                int spot = GameUtil.random(mapGrid.length);
                                                                state.setPosition(mapGrid[spot][0], mapGrid[spot][1]);
                                                            }
                                                            break;
                                                        }
                                                        if (aborted) {
                                                            state.visible = true;
                                                            if (state.spriteX.isOnLastFrame()) {
                                                                aborted = false;
                                                                state.setIdle(true);
                                                                state.attackTimer = state.attackDelay;
                                                            }
                                                            break;
                                                        }
                                                        if (state.spriteX.isOnLastFrame()) {
                                                            aborted = true;
                                                            keyIndex = 10;
                                                            state.phase = 1;
                                                            state.visible = false;
                                                            // Unlike the case 2 boss, path is used here without
                                                            // a null check, so this boss must have a path.
                                                            state.path.removeAllElements();
                                                        }
                                                        break;
                                                    }
                                                    if (state.status == 2) {
                                                        if (state.spriteX.getFrame() == 5) {
                                                            // The swing queues action 4 on each update where
                                                            // frame 5 is shown.
                                                            queueUnitAction(state, 4, 0);
                                                        }
                                                        break;
                                                    }
                                                    if (state.status == 3) {
                                                        // Phase 0 casts and releases the effect when the
                                                        // animation ends. Phase 1 holds until the effect
                                                        // ends. Phase 2 plays the recovery and then returns
                                                        // to idle.
                                                        if (state.phase == 0) {
                                                            state.setAction(24);
                                                            if (state.spriteX.isFinished()) {
                                                                state.phase = 1;
                                                                items.addElement(activeEffect);
                                                            }
                                                            break;
                                                        }
                                                        if (state.phase == 1) {
                                                            state.setAction(25);
                                                            if (!activeEffect.active) {
                                                                state.phase = 2;
                                                            }
                                                            break;
                                                        }
                                                        if (state.phase == 2) {
                                                            state.setAction(26);
                                                            if (state.spriteX.isFinished()) {
                                                                state.phase = 0;
                                                                state.setIdle(true);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    if (state.status == 5) {
                                                        state.setAction(30);
                                                        if (state.spriteX.getFrame() == 1) {
                                                            flashScreen(16711680, 6);
                                                        }
                                                        if (state.spriteX.isFinished()) {
                                                            endTurn(state);
                                                        }
                                                        break;
                                                    }
                                                    if (!player.hidden && !state.isWithin(player.x, player.y, state.guardRangeX, state.guardRangeY)) {
                                                        if (!state.isWithin(player.x, player.y, state.attackRangeX, state.attackRangeY)) {
                                                            // attack starts out true. It is cleared only by a
                                                            // retreat or an unfinished cooldown.
                                                            boolean attack = true;
                                                            int dx = state.x - player.x;
                                                            int dy = state.y - player.y;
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
                                                            if (!state.isWithin(player.x, player.y, 48, 48)) {
                                                                if (!state.retreating && GameUtil.random(100) < 20) {
                                                                    state.attackTimer = 20;
                                                                    state.status = 1;
                                                                    state.direction = (byte) (facing ^ 1);
                                                                    attack = false;
                                                                    state.retreating = true;
                                                                }
                                                            } else {
                                                                state.retreating = false;
                                                            }
                                                            if (state.attackTimer < state.attackDelay) {
                                                                state.attackTimer++;
                                                                attack = false;
                                                            }
                                                            if (attack) {
                                                                state.attackTimer = 0;
                                                                state.counter = 0;
                                                                state.attackOffsets = new short[7];
                                                                // Every sixth swing becomes skill 16 instead of a
                                                                // melee, and attackCount starts over.
                                                                if (++attackCount > 5) {
                                                                    state.phase = 0;
                                                                    (activeEffect = new SkillEffect(this, state)).setType(16);
                                                                    attackCount = 0;
                                                                    state.status = 3;
                                                                    break;
                                                                }
                                                                state.status = 2;
                                                            }
                                                            break;
                                                        }
                                                        // When isWithin for the attack range holds, the boss
                                                        // waits 11 updates on counter before steering.
                                                        // counter is not cleared on this path.
                                                        if (state.counter <= 10) {
                                                            state.counter++;
                                                            break;
                                                        }
                                                    }
                                                    steerToward(state, player.x, player.y);
                                                    break;
                                                }
                                            // Case 7 boss. Status 4 is ignored. Skill 17 is a 20
                                            // in 100 roll beyond 48 px. It can also jump onto the
                                            // player's recorded position through status 20: phase
                                            // 1 plays the leave, and phase 2 plays the arrival.
                                            case 7:
                                                {
                                                    if (state.status != 4) {
                                                        if (state.status == 2) {
                                                            if (state.spriteX.getFrame() == 4) {
                                                                queueUnitAction(state, 5, 0);
                                                            }
                                                            break;
                                                        }
                                                        if (state.status == 20) {
                                                            if (state.phase == 1) {
                                                                switch (state.direction) {
                                                                    case 0:
                                                                        state.setAction(18);
                                                                        break;
                                                                    case 1:
                                                                        state.setAction(16);
                                                                        break;
                                                                    case 2:
                                                                        state.setAction(17);
                                                                        break;
                                                                    case 3:
                                                                        state.setAction(19);
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                if (state.spriteX.isFinished()) {
                                                                    state.phase = 2;
                                                                    // Lands on mapGrid row 0, which holds the player's
                                                                    // position from when the jump was chosen, not the
                                                                    // player's current position.
                                                                    state.setPosition(mapGrid[0][0], mapGrid[0][1]);
                                                                }
                                                                break;
                                                            }
                                                            if (state.phase == 2) {
                                                                state.setAction(20);
                                                                if (state.spriteX.isFinished()) {
                                                                    state.phase = 0;
                                                                    state.setIdle(true);
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        if (state.status == 3) {
                                                            state.setAction(21);
                                                            if (state.spriteX.getFrame() == 12) {
                                                                shakeScreen(2, 1, 1);
                                                                items.addElement(activeEffect);
                                                            }
                                                            if (state.spriteX.isFinished()) {
                                                                state.setIdle(true);
                                                            }
                                                            break;
                                                        }
                                                        if (state.status == 5) {
                                                            state.setAction(state.spriteX.getActionCount() - 1);
                                                            if (state.spriteX.getFrame() == 1) {
                                                                flashScreen(16711680, 6);
                                                            }
                                                            if (state.spriteX.isFinished()) {
                                                                endTurn(state);
                                                            }
                                                            break;
                                                        }
                                                        if (!player.hidden && !state.isWithin(player.x, player.y, state.guardRangeX, state.guardRangeY)) {
                                                            if (!state.isWithin(player.x, player.y, state.attackRangeX, state.attackRangeY)) {
                                                                boolean attack = true;
                                                                int dx = state.x - player.x;
                                                                int dy = state.y - player.y;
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
                                                                if (!state.isWithin(player.x, player.y, 48, 48)) {
                                                                    if (!state.retreating) {
                                                                        if (GameUtil.random(100) < 20) {
                                                                            state.attackTimer = 0;
                                                                            (activeEffect = new SkillEffect(this, state)).setType(17);
                                                                            state.status = 3;
                                                                            break;
                                                                        }
                                                                        if (GameUtil.random(100) < 20) {
                                                                            state.attackTimer = 20;
                                                                            state.status = 1;
                                                                            state.direction = (byte) (facing ^ 1);
                                                                            attack = false;
                                                                            state.retreating = true;
                                                                        }
                                                                    }
                                                                } else {
                                                                    state.retreating = false;
                                                                }
                                                                if (state.attackTimer < state.attackDelay) {
                                                                    state.attackTimer++;
                                                                    break;
                                                                }
                                                                if (attack) {
                                                                    state.attackTimer = 0;
                                                                    state.counter = 0;
                                                                    state.direction = (byte) facing;
                                                                    state.attackOffsets = new short[7];
                                                                    state.retreating = false;
                                                                    state.status = 2;
                                                                }
                                                            } else if (state.counter > 10) {
                                                                state.phase = 1;
                                                            } else {
                                                                state.phase = 0;
                                                                state.counter++;
                                                            }
                                                        } else {
                                                            state.phase = 0;
                                                            patrol(state);
                                                        }
                                                        // Phase 1 is set after 11 updates with isWithin for
                                                        // the attack range true. A 5 in 100 roll then starts
                                                        // the jump, and otherwise the boss steers one step
                                                        // and drops back to phase 0.
                                                        if (state.phase == 1) {
                                                            if (GameUtil.random(100) <= 5) {
                                                                state.status = 20;
                                                                // Reuses mapGrid when it exists and overwrites row
                                                                // 0. If the case 6 boss made the five-row array, one
                                                                // of its spots changes to the player's position.
                                                                if (mapGrid == null) {
                                                                    mapGrid = new short[1][2];
                                                                }
                                                                mapGrid[0][0] = player.x;
                                                                mapGrid[0][1] = player.y;
                                                                break;
                                                            }
                                                            steerToward(state, player.x, player.y);
                                                            state.phase = 0;
                                                        }
                                                    }
                                                    break;
                                                }
                                            // Case 8 boss. Its skill lives in its own state.skill
                                            // field rather than the shared activeEffect. Every
                                            // sixth swing, when strikeCount passes 5, becomes
                                            // skill 18.
                                            case 8:
                                                {
                                                    short targetX = player.x;
                                                    short targetY = player.y;
                                                    if (state.status == 4) {
                                                        state.attackTimer = (byte) GameUtil.random(state.attackDelay);
                                                        break;
                                                    }
                                                    if (state.status == 5) {
                                                        state.setAction(state.spriteX.getActionCount() - 1);
                                                        if (state.spriteX.getFrame() == 1) {
                                                            flashScreen(16711680, 6);
                                                        }
                                                        if (state.spriteX.isFinished()) {
                                                            endTurn(state);
                                                        }
                                                        break;
                                                    }
                                                    if (state.status != 2) {
                                                        if (state.status == 3) {
                                                            if (state.phase == 0) {
                                                                state.setAction(16);
                                                                if (state.spriteX.getFrame() == 8) {
                                                                    items.addElement(state.skill);
                                                                }
                                                                if (state.spriteX.isFinished()) {
                                                                    state.phase = 1;
                                                                }
                                                                break;
                                                            }
                                                            if (state.phase == 1) {
                                                                state.setAction(17);
                                                                if (!state.skill.active) {
                                                                    state.setIdle(true);
                                                                    state.skill = null;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        if (!player.hidden && !state.isWithin(player.x, player.y, state.guardRangeX, state.guardRangeY)) {
                                                            state.attackTimer++;
                                                            boolean attack = false;
                                                            if (Math.abs(player.x - state.x) < state.attackRangeX && Math.abs(player.y
                                                                    - player.height / 2 - (state.y - state.height / 2)) < state.height / 2 + 2) {
                                                                if (state.x - player.x <= 0) {
                                                                    state.direction = 3;
                                                                } else if (state.x - player.x > 0) {
                                                                    state.direction = 2;
                                                                }
                                                                if (state.attackTimer >= state.attackDelay) {
                                                                    attack = true;
                                                                }
                                                            } else if (Math.abs(player.y - player.height / 2 - (state.y - state.height / 2))
                                                                    < state.attackRangeY && Math.abs(player.x - state.x) < state.width / 2 + 2) {
                                                                if (state.y - player.y <= 0) {
                                                                    state.direction = 1;
                                                                } else if (state.y - player.y > 0) {
                                                                    state.direction = 0;
                                                                }
                                                                if (state.attackTimer >= state.attackDelay) {
                                                                    attack = true;
                                                                }
                                                            }
                                                            if (attack) {
                                                                state.strikeCount++;
                                                                if (state.strikeCount > 5) {
                                                                    state.status = 3;
                                                                    state.strikeCount = 0;
                                                                    state.phase = 0;
                                                                    state.skill = new SkillEffect(this, state);
                                                                    state.skill.setType(18);
                                                                } else {
                                                                    state.status = 2;
                                                                    // The seven offsets used by this boss's swing,
                                                                    // counting down from 8 to 0.
                                                                    state.attackOffsets = new short[]{8, 6, 4, 2, 0, 0, 0};
                                                                }
                                                                state.attackTimer = 0;
                                                                state.counter = 0;
                                                            } else if (state.counter > state.moveDelay) {
                                                                steerToward(state, targetX, targetY);
                                                            }
                                                            state.counter++;
                                                            break;
                                                        }
                                                        patrol(state);
                                                    }
                                                    break;
                                                }
                                            // Case 9 boss. It teleports next to the player's
                                            // recorded position. After its fourth teleport it
                                            // casts skill 19.
                                            case 9:
                                                {
                                                    if (state.status != 4 && state.status != 2) {
                                                        if (state.status == 20) {
                                                            if (state.phase == 1) {
                                                                int offsetX = 0;
                                                                int offsetY = 0;
                                                                int action = 0;
                                                                switch (state.direction) {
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
                                                                state.setAction(action);
                                                                if (state.spriteX.isFinished()) {
                                                                    state.setAction(action + 4);
                                                                    state.phase = 2;
                                                                    state.setPosition(mapGrid[0][0] + offsetX, mapGrid[0][1] + offsetY);
                                                                }
                                                                break;
                                                            }
                                                            if (state.phase == 2 && state.spriteX.isFinished()) {
                                                                state.phase = 0;
                                                                state.attackTimer = state.attackDelay;
                                                                state.setIdle(true);
                                                            }
                                                            break;
                                                        }
                                                        if (state.status == 3) {
                                                            if (state.phase == 0) {
                                                                // The effect is released as soon as the skill
                                                                // starts. Phase 1 then waits for the directional
                                                                // cast animation to end.
                                                                items.addElement(activeEffect);
                                                                switch (state.direction) {
                                                                    case 0:
                                                                        state.setAction(26);
                                                                        break;
                                                                    case 1:
                                                                        state.setAction(24);
                                                                        break;
                                                                    case 2:
                                                                        state.setAction(25);
                                                                        break;
                                                                    case 3:
                                                                        state.setAction(27);
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                state.phase = 1;
                                                                break;
                                                            }
                                                            if (state.phase == 1 && state.spriteX.isFinished()) {
                                                                state.phase = 0;
                                                                state.setIdle(true);
                                                            }
                                                            break;
                                                        }
                                                        if (state.status == 5) {
                                                            state.setAction(state.spriteX.getActionCount() - 1);
                                                            if (state.spriteX.getFrame() == 1) {
                                                                flashScreen(16711680, 6);
                                                            }
                                                            if (state.spriteX.isFinished()) {
                                                                endTurn(state);
                                                            }
                                                            break;
                                                        }
                                                        if (!player.hidden && !state.isWithin(player.x, player.y, state.guardRangeX, state.guardRangeY)) {
                                                            state.attackTimer++;
                                                            boolean attack = false;
                                                            if (Math.abs(player.x - state.x) < state.attackRangeX && Math.abs(player.y
                                                                    - player.height / 2 - (state.y - state.height / 2)) < state.height / 2 + 2) {
                                                                if (state.x - player.x <= 0) {
                                                                    state.direction = 3;
                                                                } else if (state.x - player.x > 0) {
                                                                    state.direction = 2;
                                                                }
                                                                if (state.attackTimer >= state.attackDelay) {
                                                                    attack = true;
                                                                }
                                                            } else if (Math.abs(player.y - player.height / 2 - (state.y - state.height / 2))
                                                                    < state.attackRangeY && Math.abs(player.x - state.x) < state.width / 2 + 2) {
                                                                if (state.y - player.y <= 0) {
                                                                    state.direction = 1;
                                                                } else if (state.y - player.y > 0) {
                                                                    state.direction = 0;
                                                                }
                                                                if (state.attackTimer >= state.attackDelay) {
                                                                    attack = true;
                                                                }
                                                            }
                                                            if (attack) {
                                                                state.status = 2;
                                                                state.attackOffsets = new short[7];
                                                                state.attackTimer = 0;
                                                                state.counter = 0;
                                                            } else if (state.counter > state.moveDelay) {
                                                                state.phase = 1;
                                                            }
                                                            state.counter++;
                                                        } else {
                                                            state.phase = 0;
                                                            patrol(state);
                                                        }
                                                        if (state.phase == 1) {
                                                            // random(100) <= 8 starts a teleport and counts it
                                                            // in attackCount. Otherwise the boss steers one step
                                                            // and returns to phase 0.
                                                            if (GameUtil.random(100) <= 8) {
                                                                state.status = 20;
                                                                attackCount++;
                                                                if (mapGrid == null) {
                                                                    mapGrid = new short[1][2];
                                                                }
                                                                mapGrid[0][0] = player.x;
                                                                mapGrid[0][1] = player.y;
                                                            } else {
                                                                steerToward(state, player.x, player.y);
                                                                state.phase = 0;
                                                            }
                                                        }
                                                        // This is tested after the teleport roll. The
                                                        // teleport that brings attackCount to 4 has its
                                                        // status 20 replaced by the skill in the same
                                                        // update.
                                                        if (attackCount > 3) {
                                                            state.status = 3;
                                                            attackCount = 0;
                                                            state.phase = 0;
                                                            state.attackTimer = 0;
                                                            (activeEffect = new SkillEffect(this, state)).setType(19);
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
                                                    if (state.status == 4) {
                                                        state.attackTimer = (byte) GameUtil.random(state.attackDelay);
                                                        break;
                                                    }
                                                    if (state.status == 2) {
                                                        if (state.spriteX.getFrame() == 4) {
                                                            items.addElement(state.skill);
                                                            state.skill = null;
                                                        }
                                                        break;
                                                    }
                                                    if (state.status == 5) {
                                                        if (state.spriteX.getFrame() == 1) {
                                                            flashScreen(16711680, 6);
                                                        }
                                                        if (state.spriteX.isFinished()) {
                                                            endTurn(state);
                                                        }
                                                        break;
                                                    }
                                                    if (!player.hidden && !state.isWithin(player.x, player.y, state.guardRangeX, state.guardRangeY)) {
                                                        state.attackTimer++;
                                                        boolean attack = false;
                                                        boolean farAway = false;
                                                        int facing = 0;
                                                        if (Math.abs(player.x - state.x) < state.attackRangeX && Math.abs(player.y
                                                                - player.height / 2 - (state.y - state.height / 2)) < state.height) {
                                                            if (state.x - player.x <= 0) {
                                                                facing = 3;
                                                            } else if (state.x - player.x > 0) {
                                                                facing = 2;
                                                            }
                                                            if (state.attackTimer >= state.attackDelay) {
                                                                attack = true;
                                                            }
                                                        } else if (Math.abs(player.y - player.height / 2 - (state.y - state.height / 2))
                                                                < state.attackRangeY && Math.abs(player.x - state.x) < state.width) {
                                                            if (state.y - player.y <= 0) {
                                                                facing = 1;
                                                            } else if (state.y - player.y > 0) {
                                                                facing = 0;
                                                            }
                                                            if (state.attackTimer >= state.attackDelay) {
                                                                attack = true;
                                                            }
                                                        }
                                                        // A retreat roll here clears attack, so a swing
                                                        // cannot start in the same update. retreating also
                                                        // stops counter from advancing.
                                                        if (!state.isWithin(player.x, player.y, 40, 40)) {
                                                            if (!state.retreating && GameUtil.random(100) < 20) {
                                                                state.attackTimer = 20;
                                                                state.status = 1;
                                                                state.direction = (byte) (facing ^ 1);
                                                                attack = false;
                                                                state.retreating = true;
                                                            }
                                                            farAway = true;
                                                        } else {
                                                            state.retreating = false;
                                                        }
                                                        if (attack) {
                                                            state.attackTimer = 0;
                                                            state.counter = 0;
                                                            state.attackOffsets = new short[7];
                                                            state.direction = (byte) facing;
                                                            state.skill = new SkillEffect(this, state);
                                                            state.retreating = false;
                                                            if (farAway) {
                                                                state.skill.setType(21);
                                                            } else {
                                                                state.skill.setType(20);
                                                            }
                                                            state.status = 2;
                                                            break;
                                                        }
                                                        // After 11 updates the boss steers toward the
                                                        // player, but only once the cooldown is done.
                                                        if (state.counter > 10 && !state.retreating) {
                                                            if (state.attackTimer >= state.attackDelay) {
                                                                steerToward(state, player.x, player.y);
                                                            }
                                                            break;
                                                        }
                                                        if (!state.retreating) {
                                                            state.counter++;
                                                        }
                                                        break;
                                                    }
                                                    // Reached when the player is hidden or isWithin for
                                                    // the guard range holds. The boss stops and patrols.
                                                    state.moving = false;
                                                    patrol(state);
                                                    break;
                                                }
                                            // Case 11 boss. It follows the same flow as the case 1
                                            // boss, with different numbers. It walks at 4 px per
                                            // frame, starting beyond 100 px and stopping within 90
                                            // px. It always uses skill 10, released on frame 7.
                                            // Its swing queues action 3 on frame 11.
                                            case 11:
                                                {
                                                    if (state.status == 0) {
                                                        state.setAction(0);
                                                    } else {
                                                        if (state.status == 20) {
                                                            int dx;
                                                            if (state.x - player.x < 0) {
                                                                state.setAction(1);
                                                                dx = 4;
                                                            } else {
                                                                state.setAction(2);
                                                                dx = -4;
                                                            }
                                                            shakeScreen(2, 1, 1);
                                                            moveActor((RouteActor) state, dx, 0);
                                                            if (Math.abs(state.x - player.x) < 90) {
                                                                state.status = 0;
                                                            }
                                                            break;
                                                        }
                                                        if (state.status == 5) {
                                                            state.setAction(5);
                                                            onKill(state.id);
                                                            onBossDefeated();
                                                            autoSave = true;
                                                            break;
                                                        }
                                                        if (state.status == 3) {
                                                            state.setAction(3);
                                                            if (state.spriteX.getFrame() == 7 && bossAiLevel == 0) {
                                                                bossAiLevel = 1;
                                                                items.addElement(activeEffect);
                                                            }
                                                            if (state.spriteX.isFinished()) {
                                                                state.status = 30;
                                                            }
                                                            break;
                                                        }
                                                        if (state.status == 30) {
                                                            state.setAction(0);
                                                            // Unlike case 1, this boss checks activeEffect for
                                                            // null before waiting on it.
                                                            if (activeEffect != null && !activeEffect.active) {
                                                                activeEffect = null;
                                                                state.status = 0;
                                                            }
                                                            break;
                                                        }
                                                        if (state.status == 2) {
                                                            state.setAction(4);
                                                            if (state.spriteX.getFrame() == 11) {
                                                                queueUnitAction(state, 3, 0);
                                                            }
                                                            if (state.spriteX.isFinished()) {
                                                                state.status = 0;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    if (state.hp <= 0) {
                                                        state.status = 5;
                                                        effectLists = null;
                                                        autoSave = false;
                                                        autoRun = false;
                                                        player.setIdle(true);
                                                        break;
                                                    }
                                                    if (comboCount > 5) {
                                                        comboCount = 0;
                                                        state.attackTimer = state.attackDelay;
                                                    }
                                                    if (Math.abs(state.x - player.x) > 100) {
                                                        state.status = 20;
                                                        break;
                                                    }
                                                    if (state.attackTimer < state.attackDelay) {
                                                        state.attackTimer++;
                                                        break;
                                                    }
                                                    boolean useSkill = false;
                                                    if (attackCount >= attackLimit || GameUtil.random(100) < 20) {
                                                        useSkill = true;
                                                        (activeEffect = new SkillEffect(this, state)).setType(10);
                                                    }
                                                    if (useSkill) {
                                                        attackCount = 0;
                                                        state.attackTimer = 0;
                                                        state.hitCount = 0;
                                                        bossAiLevel = 0;
                                                        state.status = 3;
                                                        break;
                                                    }
                                                    boolean inReach = false;
                                                    if (Math.abs(player.x - state.x) < state.attackRangeX
                                                            && Math.abs(player.y - state.y) < state.attackRangeY) {
                                                        inReach = true;
                                                    }
                                                    if (inReach) {
                                                        state.status = 2;
                                                        state.attackTimer = 0;
                                                        state.counter = 0;
                                                        attackCount++;
                                                        break;
                                                    }
                                                    if (state.counter > 10) {
                                                        attackCount++;
                                                        state.counter = 0;
                                                        break;
                                                    }
                                                    state.counter++;
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                } else if (state.aiType == 6) {
                                    // aiType 6 never moves. At zero hp it plays action 1 once. The
                                    // death effect is spawned a single time, guarded by
                                    // deathEffectPending. lifeState becomes 1 and onDeath runs
                                    // when the animation ends.
                                    if (state.status != 4) {
                                        if (state.status == 5) {
                                            if (state.deathEffectPending) {
                                                state.deathEffectPending = false;
                                                spawnEffect(1, 0, state, 1);
                                            }
                                            state.setAction(1);
                                            if (state.spriteX.isFinished()) {
                                                state.lifeState = 1;
                                                state.onDeath();
                                            }
                                        } else if (state.hp <= 0) {
                                            state.setAction(1);
                                            state.status = 5;
                                        } else {
                                            state.setAction(0);
                                        }
                                    } else {
                                        state.setAction(0);
                                    }
                                } else if (state.aiType == 7) {
                                    // aiType 7 wanders and homes in. It deals damage by touching
                                    // the player and then takes itself out of play with lifeState
                                    // 1, without a death animation.
                                    if (state.status != 5) {
                                        if (state.status == 4) {
                                            // A pending alert raises alertLevel and idles the
                                            // enemy. Otherwise status 4 turns straight into
                                            // wandering (status 1).
                                            if (state.alertPending) {
                                                state.alertLevel = 1;
                                                state.alertPending = false;
                                                state.setIdle(true);
                                            } else {
                                                state.status = 1;
                                            }
                                        }
                                        if (!state.isWithin(player.x, player.y, state.guardRangeX, state.guardRangeY)) {
                                            int facing = 0;
                                            if (Math.abs(player.x - state.x) < state.attackRangeX
                                                    && Math.abs(player.y - player.height / 2 - (state.y - state.height / 2)) < state.height) {
                                                if (state.x - player.x <= 0) {
                                                    facing = 3;
                                                } else if (state.x - player.x > 0) {
                                                    facing = 2;
                                                }
                                            } else if (Math.abs(player.y - player.height / 2 - (state.y - state.height / 2)) < state.attackRangeY
                                                    && Math.abs(player.x - state.x) < state.width) {
                                                if (state.y - player.y <= 0) {
                                                    facing = 1;
                                                } else if (state.y - player.y > 0) {
                                                    facing = 0;
                                                }
                                            }
                                            if (!state.aggressive && !state.aggressive) {
                                                state.status = 1;
                                                // With alertLevel 0, a new random direction is
                                                // picked on every update. Once alerted, the
                                                // direction changes only when randomRange(0, 15)
                                                // rolls below 4.
                                                if (state.alertLevel == 0) {
                                                    state.direction = (byte) GameUtil.randomRange(0, 3);
                                                } else {
                                                    byte roll;
                                                    if ((roll = (byte) GameUtil.randomRange(0, 15)) < 4) {
                                                        state.direction = roll;
                                                    }
                                                }
                                            }
                                            if (!state.isWithin(player.x, player.y, 60, 60)) {
                                                if (!state.retreating && GameUtil.random(100) < 5) {
                                                    state.attackTimer = state.attackDelay;
                                                    state.status = 1;
                                                    state.direction = (byte) (facing ^ 1);
                                                    state.retreating = true;
                                                }
                                            } else {
                                                state.retreating = false;
                                            }
                                            // Steering happens only when counter is past 5, the
                                            // enemy is not retreating and attackTimer has reached
                                            // attackDelay. It then resets attackTimer, so the
                                            // enemy homes in once per cooldown.
                                            if (state.counter > 5 && !state.retreating && state.attackTimer >= state.attackDelay) {
                                                state.attackTimer = 0;
                                                steerToward(state, player.x, player.y);
                                            }
                                            if (!state.retreating) {
                                                state.counter++;
                                            }
                                            state.attackTimer++;
                                            // On contact it spawns the effect, shakes the screen
                                            // and applies the hit once. lifeState 1 keeps it from
                                            // acting again.
                                            if (state.spriteX.collidesWith(player.spriteX) && player.status != 5) {
                                                spawnEffect(1, 0, state, 1);
                                                shakeScreen(1, 5, 5);
                                                applyHit(state, player, 0);
                                                state.lifeState = 1;
                                            }
                                        } else {
                                            state.moving = false;
                                            state.status = 0;
                                            state.setIdle(true);
                                        }
                                    }
                                } else if (state.aiType == 8) {
                                    // aiType 8 stands still and attacks only while alertLevel is
                                    // 0, once attackTimer passes attackDelay.
                                    if (state.status == 4) {
                                        state.attackTimer = (byte) GameUtil.randomRange(0, state.attackDelay);
                                        state.setAction(2);
                                        if (state.spriteX.isFinished()) {
                                            state.setAction(0);
                                            // When an alert is pending, status stays 4 for this
                                            // update. On the next update alertPending is false, so
                                            // status returns to 0.
                                            if (state.alertPending) {
                                                state.alertLevel = 1;
                                                state.alertPending = false;
                                            } else {
                                                state.status = 0;
                                            }
                                        }
                                    }
                                    if (state.status == 5) {
                                        // The death animation faces the player: action 3 when the
                                        // player is to the left, action 4 otherwise.
                                        if (player.x < state.x) {
                                            state.setAction(3);
                                        } else {
                                            state.setAction(4);
                                        }
                                        if (state.spriteX.isFinished()) {
                                            state.lifeState = 1;
                                        }
                                    } else {
                                        if (state.status == 2) {
                                            state.setAction(1);
                                            // The swing queues action 3 on each update where frame
                                            // 17 is shown.
                                            if (state.spriteX.getFrame() == 17) {
                                                queueUnitAction(state, 3, 0);
                                            }
                                            if (state.spriteX.isFinished()) {
                                                state.setAction(0);
                                                state.status = 0;
                                            }
                                        }
                                        if (!state.isWithin(player.x, player.y, state.guardRangeX, state.guardRangeY)) {
                                            state.attackTimer++;
                                            if (state.alertLevel == 0 && state.attackTimer > state.attackDelay) {
                                                state.attackTimer = 0;
                                                state.status = 2;
                                            }
                                        }
                                    }
                                } else if (state.aiType == 9) {
                                    // aiType 9 chases along x at 4 px per frame and fires volleys.
                                    // Status 30 is the pause after a volley. Being hit in status 4
                                    // turns straight into a volley.
                                    if (state.status == 0) {
                                        state.setAction(0);
                                    } else if (state.status == 30) {
                                        state.setAction(11);
                                        if (state.spriteX.isFinished()) {
                                            // After the pause, the enemy fires again if the
                                            // cooldown has passed attackDelay. Otherwise it starts
                                            // chasing.
                                            if (state.attackTimer > state.attackDelay) {
                                                state.attackTimer = 0;
                                                state.status = 2;
                                            } else {
                                                state.status = 20;
                                            }
                                        }
                                    } else {
                                        if (state.status == 4) {
                                            state.status = 2;
                                            break aiUpdate;
                                        }
                                        if (state.status == 20) {
                                            int dx;
                                            if (state.x - player.x < 0) {
                                                state.setAction(7);
                                                dx = 4;
                                            } else {
                                                state.setAction(5);
                                                dx = -4;
                                            }
                                            moveActor((RouteActor) state, dx, 0);
                                            // Stops chasing within 50 px. The reach check below
                                            // sends it chasing again only beyond 70 px, so it
                                            // settles between the two.
                                            if (Math.abs(state.x - player.x) < 50) {
                                                state.status = 0;
                                            }
                                            break aiUpdate;
                                        }
                                        if (state.status == 5) {
                                            state.setAction(12);
                                            if (state.spriteX.isFinished()) {
                                                state.lifeState = 1;
                                            }
                                            break aiUpdate;
                                        }
                                        if (state.status == 2) {
                                            state.setAction(9);
                                            int frame = state.spriteX.getFrame();
                                            short startX = 0;
                                            short startY = 0;
                                            int speedX = 0;
                                            int speedY = 0;
                                            // Fires a shot on every odd frame of the attack
                                            if (frame == 1 || frame == 3 || frame == 5 || frame == 7) {
                                                Sprite shot = new Sprite(this);
                                                switch (frame) {
                                                    case 1:
                                                        startX = state.x;
                                                        startY = state.y;
                                                        speedX = -3;
                                                        speedY = 10;
                                                        break;
                                                    case 3:
                                                        startX = state.x;
                                                        startY = state.y;
                                                        speedX = -1;
                                                        speedY = 12;
                                                        break;
                                                    case 5:
                                                        startX = state.x;
                                                        startY = state.y;
                                                        speedX = 1;
                                                        speedY = 12;
                                                        break;
                                                    case 7:
                                                        startX = state.x;
                                                        startY = state.y;
                                                        speedX = 3;
                                                        speedY = 10;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                shot.setPosition(startX + (byte) GameUtil.randomRange(-1, 1), startY + (byte) GameUtil.randomRange(-1, 1));
                                                shot.speedX = (byte) speedX;
                                                shot.speedY = (byte) speedY;
                                                shot.spriteX = Draw.loadSprite(SkillEffect.skillNames[33] + ".sprite", SkillEffect.skillNames[33]);
                                                shot.spriteX.setAction(0);
                                                shot.direction = state.direction;
                                                // Id 7 makes the shot loop below move it in a
                                                // straight line and remove it once isFree holds. The
                                                // shot copies the shooter's attack stats so applyHit
                                                // scores it like the shooter.
                                                shot.id = 7;
                                                shot.width = 10;
                                                shot.height = 10;
                                                shot.attackPower = state.attackPower;
                                                shot.attackLevel = state.attackLevel;
                                                shot.attackBonus = state.attackBonus;
                                                shot.attackType = state.attackType;
                                                actions.addElement(shot);
                                                needsRedraw = true;
                                                state.shotCount++;
                                            }
                                            // If each of the four firing frames is seen once per
                                            // loop of action 9, reaching 12 shots takes three
                                            // loops.
                                            if (state.shotCount >= 12 && state.spriteX.isFinished()) {
                                                state.status = 30;
                                                state.shotCount = 0;
                                                state.attackTimer = 0;
                                            }
                                            break aiUpdate;
                                        }
                                    }
                                    // Statuses 0 and 30, and any status not handled above, reach
                                    // this check. Beyond 70 px inside the attack range the enemy
                                    // chases instead of firing.
                                    boolean inReach = false;
                                    if (Math.abs(player.x - state.x) < state.attackRangeX && Math.abs(player.y - state.y) < state.attackRangeY) {
                                        if (Math.abs(player.x - state.x) > 70) {
                                            state.status = 20;
                                        } else {
                                            inReach = true;
                                        }
                                    }
                                    if (inReach) {
                                        if (state.attackTimer > state.attackDelay) {
                                            state.attackTimer = 0;
                                            state.status = 2;
                                        } else {
                                            state.attackTimer++;
                                        }
                                    } else {
                                        state.attackTimer++;
                                    }
                                }
                            }
                            // Only live, visible enemies that are not in status 5 or 6 get the
                            // shared part. An enemy that went invisible while vanishing does not
                            // use up a heroSlots row.
                            if (state.lifeState == 0 && state.status != 5 && state.status != 6 && state.visible) {
                                if ((state.status == 2 || state.aiType == 3) && player.vulnerable) {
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
                                    if (state.aiType == 3 && GameUtil.spritesOverlap(state.spriteX, player.spriteX, 1, 0)) {
                                        applyHit(state, player, 0);
                                    }
                                }
                                // aiType 1 approaches its heroSlots point instead of the player.
                                // It still lines up on and attacks the player.
                                if (state.aiType == 1) {
                                    byte level = state.level;
                                    short targetX = heroSlots[slot][0];
                                    short targetY = heroSlots[slot][1];
                                    if (state.status == 4) {
                                        // Uses level % 10, so levels 3 and 13 behave alike. %
                                        // binds tighter than <<. Example: level 13 gives 3, a
                                        // minimum of 14 and a re-roll between 14 and 20.
                                        if (state.attackTimer < (level % 10 << 2) + 2) {
                                            state.attackTimer = (byte) GameUtil.randomRange((level % 10 << 2) + 2, level % 10 * 5 + 5);
                                        }
                                    } else if (state.status != 5 && state.status != 2) {
                                        if (!player.hidden && !state.isWithin(player.x, player.y, state.guardRangeX, state.guardRangeY)) {
                                            state.attackTimer++;
                                            boolean attack = false;
                                            if (Math.abs(player.x - state.x) < state.attackRangeX
                                                    && Math.abs(player.y - player.height / 2 - (state.y - state.height / 2)) < state.height / 2 + 2) {
                                                if (state.x - player.x <= 0) {
                                                    state.direction = 3;
                                                } else if (state.x - player.x > 0) {
                                                    state.direction = 2;
                                                }
                                                if (state.attackTimer >= state.attackDelay) {
                                                    attack = true;
                                                }
                                            } else if (Math.abs(player.y - player.height / 2 - (state.y - state.height / 2)) < state.attackRangeY
                                                    && Math.abs(player.x - state.x) < state.width / 2 + 2) {
                                                if (state.y - player.y <= 0) {
                                                    state.direction = 1;
                                                } else if (state.y - player.y > 0) {
                                                    state.direction = 0;
                                                }
                                                if (state.attackTimer >= state.attackDelay) {
                                                    attack = true;
                                                }
                                            }
                                            // hitCount is cleared on every update the enemy is
                                            // engaged.
                                            state.hitCount = 0;
                                            if (attack) {
                                                state.status = 2;
                                                state.attackOffsets = new short[7];
                                                state.attackTimer = 0;
                                                state.counter = 0;
                                            } else if (state.counter > state.moveDelay) {
                                                steerToward(state, targetX, targetY);
                                            }
                                            state.counter++;
                                        } else {
                                            patrol(state);
                                        }
                                    }
                                } else if (state.aiType == 2) {
                                    // aiType 2 keeps its distance and backs off. Its swing queues
                                    // action 1 up to level 9 and action 5 from level 10.
                                    byte level = state.level;
                                    if (state.status == 4) {
                                        // The cooldown is re-rolled between 2 × level + 2 and 3 ×
                                        // level + 5. Example: level 4 gives 10 to 17.
                                        state.attackTimer = (byte) GameUtil.randomRange((level << 1) + 2, level * 3 + 5);
                                    } else if (state.status == 2) {
                                        if (state.spriteX.getFrame() == 4) {
                                            if (level <= 9) {
                                                queueUnitAction(state, 1, 0);
                                            } else if (level >= 10) {
                                                queueUnitAction(state, 5, 0);
                                            }
                                        }
                                    } else if (state.status != 5) {
                                        if (!player.hidden && !state.isWithin(player.x, player.y, state.guardRangeX, state.guardRangeY)) {
                                            if (!state.isWithin(player.x, player.y, state.attackRangeX, state.attackRangeY)) {
                                                boolean attack = true;
                                                int dx = state.x - player.x;
                                                int dy = state.y - player.y;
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
                                                if (!state.isWithin(player.x, player.y, 48, 48)) {
                                                    // The retreat chance grows 10 in 100 per level. From
                                                    // level 10 it succeeds as long as random(100) stays
                                                    // below 100.
                                                    if (!state.retreating && GameUtil.random(100) < level * 10) {
                                                        state.attackTimer = 20;
                                                        state.status = 1;
                                                        state.direction = (byte) (facing ^ 1);
                                                        attack = false;
                                                        state.retreating = true;
                                                    }
                                                } else {
                                                    state.retreating = false;
                                                }
                                                if (state.attackTimer < state.attackDelay) {
                                                    state.attackTimer++;
                                                } else if (attack) {
                                                    state.attackTimer = 0;
                                                    state.counter = 0;
                                                    state.direction = (byte) facing;
                                                    state.attackOffsets = new short[7];
                                                    state.status = 2;
                                                }
                                            } else if (state.counter > 10) {
                                                steerToward(state, player.x, player.y);
                                            } else {
                                                state.counter++;
                                            }
                                        } else {
                                            state.moving = false;
                                            patrol(state);
                                        }
                                    }
                                } else if (state.aiType == 5) {
                                    // aiType 5 charges at double speed with moveMode 4 toward its
                                    // heroSlots point. Whenever it falls back to patrolling, speed
                                    // and moveMode are reset to base.
                                    byte level = state.level;
                                    short targetX = heroSlots[slot][0];
                                    short targetY = heroSlots[slot][1];
                                    if (state.status == 4) {
                                        // Example: level 3 gives a minimum of 14 and a re-roll
                                        // between 14 and 20.
                                        if (state.attackTimer < (level << 2) + 2) {
                                            state.attackTimer = (byte) GameUtil.randomRange((level << 2) + 2, level * 5 + 5);
                                        }
                                    } else if (state.status != 5) {
                                        if (state.status == 2) {
                                            state.attackTimer++;
                                        } else if (!player.hidden && !state.isWithin(player.x, player.y, state.guardRangeX, state.guardRangeY)) {
                                            boolean attack = false;
                                            state.attackTimer++;
                                            if (state.attackTimer >= state.attackDelay) {
                                                if (Math.abs(player.x - state.x) < state.attackRangeX && Math.abs(player.y - player.height / 2
                                                        - (state.y - state.height / 2)) < state.height / 2 + 2) {
                                                    if (state.x - player.x <= 0) {
                                                        state.direction = 3;
                                                    } else if (state.x - player.x > 0) {
                                                        state.direction = 2;
                                                    }
                                                    attack = true;
                                                } else if (Math.abs(player.y - player.height / 2 - (state.y - state.height / 2)) < state.attackRangeY
                                                        && Math.abs(player.x - state.x) < state.width / 2 + 2) {
                                                    if (state.y - player.y <= 0) {
                                                        state.direction = 1;
                                                    } else if (state.y - player.y > 0) {
                                                        state.direction = 0;
                                                    }
                                                    attack = true;
                                                }
                                                if (attack) {
                                                    state.status = 2;
                                                    state.attackOffsets = new short[7];
                                                    state.attackTimer = 0;
                                                    state.counter = 0;
                                                } else if (state.counter > state.moveDelay) {
                                                    // Doubling is cast into a byte, so a baseSpeed above
                                                    // 63 wraps.
                                                    state.speedX = (byte) (state.baseSpeed << 1);
                                                    state.speedY = (byte) (state.baseSpeed << 1);
                                                    state.moveMode = 4;
                                                    steerToward(state, targetX, targetY);
                                                }
                                                state.counter++;
                                            } else {
                                                state.speedX = state.baseSpeed;
                                                state.speedY = state.baseSpeed;
                                                state.moveMode = 0;
                                                patrol(state);
                                            }
                                        } else {
                                            state.speedX = state.baseSpeed;
                                            state.speedY = state.baseSpeed;
                                            state.moveMode = 0;
                                            patrol(state);
                                        }
                                    }
                                } else if (state.aiType == 4) {
                                    // aiType 4 wanders when not aggressive. It backs off beyond
                                    // 120 px with a 10 in 100 chance. Its swing queues action 7 on
                                    // frame 7.
                                    if (state.status == 4) {
                                        state.attackTimer = (byte) GameUtil.random(state.attackDelay);
                                    } else if (state.status == 2) {
                                        if (state.spriteX.getFrame() == 7) {
                                            queueUnitAction(state, 7, 0);
                                        }
                                    } else if (state.status != 5) {
                                        if (!state.isWithin(player.x, player.y, state.guardRangeX, state.guardRangeY)) {
                                            state.attackTimer++;
                                            boolean attack = false;
                                            int facing = 0;
                                            if (Math.abs(player.x - state.x) < state.attackRangeX
                                                    && Math.abs(player.y - player.height / 2 - (state.y - state.height / 2)) < state.height) {
                                                if (state.x - player.x <= 0) {
                                                    facing = 3;
                                                } else if (state.x - player.x > 0) {
                                                    facing = 2;
                                                }
                                                if (state.attackTimer >= state.attackDelay) {
                                                    attack = true;
                                                }
                                            } else if (Math.abs(player.y - player.height / 2 - (state.y - state.height / 2)) < state.attackRangeY
                                                    && Math.abs(player.x - state.x) < state.width) {
                                                if (state.y - player.y <= 0) {
                                                    facing = 1;
                                                } else if (state.y - player.y > 0) {
                                                    facing = 0;
                                                }
                                                if (state.attackTimer >= state.attackDelay) {
                                                    attack = true;
                                                }
                                            }
                                            if (!state.aggressive) {
                                                state.status = 1;
                                                if (state.alertLevel == 0) {
                                                    state.direction = (byte) GameUtil.randomRange(0, 3);
                                                } else {
                                                    byte roll;
                                                    if ((roll = (byte) GameUtil.randomRange(0, 15)) < 4) {
                                                        state.direction = roll;
                                                    }
                                                }
                                            }
                                            if (!state.isWithin(player.x, player.y, 120, 120)) {
                                                if (!state.retreating && GameUtil.random(100) < 10) {
                                                    state.attackTimer = 20;
                                                    state.status = 1;
                                                    state.direction = (byte) (facing ^ 1);
                                                    attack = false;
                                                    state.retreating = true;
                                                }
                                            } else {
                                                state.retreating = false;
                                            }
                                            // A retreat rolled in this update has already cleared
                                            // attack. Steering needs counter past 10, no retreat
                                            // and a finished cooldown.
                                            if (attack) {
                                                state.attackTimer = 0;
                                                state.counter = 0;
                                                state.attackOffsets = new short[7];
                                                state.direction = (byte) facing;
                                                state.retreating = false;
                                                state.status = 2;
                                            } else if (state.counter > 10 && !state.retreating && state.attackTimer >= state.attackDelay) {
                                                steerToward(state, player.x, player.y);
                                            }
                                            if (!state.retreating) {
                                                state.counter++;
                                            }
                                        } else {
                                            state.moving = false;
                                            state.status = 0;
                                            state.setIdle(true);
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
            // again. difficulty walks through fireData cyclically. Example: with three entries it
            // fires entries 0, 1, 2, then 0 again. fireData must be non-null whenever fireDelay is
            // positive.
            if (fireDelay > 0 && --fireDelay == 0) {
                queueUnitAction(null, fireData[difficulty], 0);
                if (++difficulty >= fireData.length) {
                    difficulty = 0;
                }
            }
            int total;
            // The loop walks from the end because removeAction can drop the shot at index while
            // the loop is running.
            for (int index = (total = actions.size()) - 1; index >= 0; index--) {
                Sprite shot;
                // Shot ids 1, 5, 6 and 7 fly in a straight line. Ids 2 and 3 stay put and burst on
                // their last animation frame. Id 4 flies horizontally and then turns vertical.
                switch ((shot = (Sprite) actions.elementAt(index)).id) {
                    case 1:
                    case 5:
                    case 6:
                    case 7:
                        shot.x += shot.speedX;
                        shot.y += shot.speedY;
                        break;
                    case 2:
                    case 3:
                        if (shot.spriteX.isOnLastFrame()) {
                            spawnEffect(1, 0, shot, 1);
                            shakeScreen(1, 5, 5);
                            removeAction(shot, index);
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
                // happens when the player's hp is already zero or below. Only id 3 shows the burst
                // and screen shake on contact.
                if (player.status != 5 && player.vulnerable && shot.spriteX != null && shot.spriteX.collidesWith(player.spriteX)) {
                    if (shot.id == 3) {
                        spawnEffect(1, 0, shot, 1);
                        shakeScreen(1, 5, 5);
                    }
                    if (player.hp > 0) {
                        applyHit(shot, player, 0);
                    }
                    removeAction(shot, index);
                }
                if (shot.id == 1) {
                    // Id 1 ends when a 4x4 box centred on the shot meets a 10x10 box centred on
                    // its target. That means the two are roughly within 7 px on each axis, since 2
                    // + 5 = 7.
                    if (shot.spriteX != null && GameUtil.rectsIntersect(shot.x - 2, shot.y - 2, 4, 4, shot.targetX - 5, shot.targetY - 5, 10, 10)) {
                        removeAction(shot, index);
                    }
                } else if ((shot.id == 4 || shot.id == 5 || shot.id == 6 || shot.id == 7) && shot.spriteX != null && isFree(shot)) {
                    removeAction(shot, index);
                }
            }
        }
    }
}
