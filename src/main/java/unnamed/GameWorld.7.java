package unnamed;
import java.util.Vector;

/**
 * 游戏世界类 - 管理战斗单位、特效列表与首领行为
 */
public final class GameWorld extends GameObject implements CommandHandler {

    /** 当前游戏模式 */
    public static byte gameMode = 0;
    public static byte world;
    public FactionConfigView gameScreen;
    /** 主角实体 */
    public static Actor player;
    private static Vector actors2 = new Vector<>();
    /** 敌方单位列表 */
    private static Vector enemies = new Vector<>();
    /** 动作特效列表（攻击动画、技能效果等） */
    private static Vector actions = new Vector<>();
    /** 待处理的技能效果列表 */
    private static Vector items = new Vector<>();
    private static Vector extraItems;
    /** 有新特效加入动作列表时置位 */
    private static boolean hasNewActions;
    private static boolean auxFlag;
    /** 单位游荡区域的边长 */
    private static byte wanderRange;
    /** 游荡步数上限，每次随机转向时重新随机 */
    private static byte silentCount;
    private static boolean autoMode;
    /** 首领本轮已发射的次数 */
    private static int shotCount;
    /** 首领本轮发射次数上限 */
    private static byte shotLimit;
    private static byte extraCounter;
    private static byte[] byteData;
    /** 首领被击败后置位 */
    public static boolean shouldSave;
    /** 当前使用的技能效果 */
    public static SkillEffect currentSkill;
    /** 随首领行动次数累加，影响技能选择 */
    private static short castBias;
    private static boolean battleOver;
    /** 超过 5 时首领强制进入射击状态 */
    private static byte hitCount;
    private static short[][] gridData;

    /**
     * 为单位创建特效并加入动作列表
     * @param owner 特效发起者
     * @param type 特效类型
     * @param direction 朝向（类型 6、7 时按发起者朝向重新计算）
     */
    private void queueUnitAction(Actor owner, int type, int direction) {
        Sprite effect = new Sprite(this);
        switch (type) {
            case 2:
                effect.kind = (short) type;
                effect.setPosition(owner.x, owner.y);
                effect.stationary = true;
                effect.animation = DrawUtil.loadSprite(SkillEffect.skillNames[12] + ".sprite", SkillEffect.skillNames[12]);
                effect.dx = 0;
                effect.dy = 0;
                break;

            case 1:
            case 5:
                configureEntity(effect, owner, type, 0);
                // screenWidth and screenHeight hold the player's position at launch, which serves
                // as the effect's target point.
                effect.screenWidth = player.x;
                effect.screenHeight = player.y;
                int offsetX = Math.abs(player.x - owner.x);
                int offsetY = Math.abs(player.y - owner.y);
                // 主轴速度为 6，副轴按距离比例换算
                if (offsetX >= offsetY) {
                    effect.dx = 6;
                    // Example: offsetX 60, offsetY 30 gives a divisor of 60/6 = 10, so dy = 3.
                    // Math.max keeps the divisor at least 1 when offsetX is under 6, which avoids
                    // division by zero.
                    effect.dy = (byte) (offsetY / Math.max(1, offsetX / effect.dx));
                } else {
                    effect.dy = 6;
                    effect.dx = (byte) (offsetX / Math.max(1, offsetY / effect.dy));
                }
                // Signs are applied only after both magnitudes are computed, because the ratio
                // above uses absolute distances.
                if (player.x - owner.x < 0)
                    effect.dx = (byte) -effect.dx;
                if (player.y - owner.y < 0)
                    effect.dy = (byte) -effect.dy;
                break;

            case 3:
                effect.direction = 1;
                effect.kind = (short) type;
                effect.attack = owner.attack;
                effect.attackBonus = owner.attackBonus;
                effect.critChance = owner.critChance;
                // Placed on the player rather than the owner. configureEntity is not called, so
                // width, height and team are not set here.
                effect.setPosition(player.x, player.y);
                effect.stationary = true;
                effect.animation = DrawUtil.loadSprite(SkillEffect.skillNames[36] + ".sprite", SkillEffect.skillNames[36]);
                effect.dx = 0;
                effect.dy = 0;
                break;

            case 4:
                configureEntity(effect, owner, type, 0);
                effect.screenWidth = player.x;
                effect.screenHeight = player.y;
                // Moves only horizontally toward the target x, at 5 per tick.
                if (owner.x > effect.screenWidth)
                    effect.dx = -5;
                else if (owner.x < effect.screenWidth)
                    effect.dx = 5;
                else
                    effect.dx = 0;
                effect.dy = 0;
                break;

            case 6:
                effect.dy = 0;
                effect.dx = 0;
                // Maps the owner's facing to an animation sequence and a velocity: 1 becomes
                // sequence 0 moving +y, 2 becomes 1 moving -x, 0 becomes 2 moving -y, and 3
                // becomes 3 moving +x. Any other facing keeps the given direction with zero
                // velocity.
                if (owner.direction == 1) {
                    direction = 0;
                    effect.dy = 8;
                } else if (owner.direction == 2) {
                    direction = 1;
                    effect.dx = -8;
                } else if (owner.direction == 0) {
                    direction = 2;
                    effect.dy = -8;
                } else if (owner.direction == 3) {
                    direction = 3;
                    effect.dx = 8;
                }
                configureEntity(effect, owner, type, direction);
                break;

            case 7:
                effect.dy = 0;
                effect.dx = 0;
                if (owner.direction == 1) {
                    direction = 0;
                    effect.dy = 8;
                } else if (owner.direction == 2) {
                    direction = 1;
                    effect.dx = -8;
                } else if (owner.direction == 0) {
                    direction = 2;
                    effect.dy = -8;
                } else if (owner.direction == 3) {
                    direction = 3;
                    effect.dx = 8;
                }
                configureEntity(effect, owner, type, direction);
                break;
        }
        // Every type is appended, including ones that match no case.
        actions.addElement(effect);
        hasNewActions = true;
    }

    /**
     * 按类型配置特效的位置、精灵与属性
     */
    private static void configureEntity(Sprite sprite, Actor attacker, int type, int direction) {
        if (type == 1) {
            sprite.setPosition(attacker.x, attacker.y);
            sprite.animation = DrawUtil.loadSprite(SkillEffect.skillNames[7] + ".sprite",
                    SkillEffect.skillNames[7]);
        } else if (type == 5) {
            sprite.setPosition(attacker.x, attacker.y - 5);
            sprite.animation = DrawUtil.loadSprite(SkillEffect.skillNames[9] + ".sprite",
                    SkillEffect.skillNames[9]);
        } else if (type == 4) {
            sprite.setPosition(attacker.x, attacker.y - 5);
            sprite.animation = DrawUtil.loadSprite(SkillEffect.skillNames[15] + ".sprite",
                    SkillEffect.skillNames[15]);
        } else if (type == 6) {
            sprite.setPosition(attacker.x, attacker.y - 5);
            sprite.animation = DrawUtil.loadSprite(SkillEffect.skillNames[30] + ".sprite",
                    SkillEffect.skillNames[30]);
        } else if (type == 7) {
            // A small random offset of about -2..2 on each axis, so repeated effects do not stack
            // exactly.
            byte offsetX = (byte) TextUtil.randomInRange(-2, 2);
            byte offsetY = (byte) TextUtil.randomInRange(-2, 2);
            sprite.setPosition(attacker.x + offsetX, attacker.y + offsetY);
            if (attacker.variant == 0)
                sprite.animation = DrawUtil.loadSprite(SkillEffect.skillNames[32] + ".sprite",
                        SkillEffect.skillNames[32]);
            else
                sprite.animation = DrawUtil.loadSprite(SkillEffect.skillNames[33] + ".sprite",
                        SkillEffect.skillNames[33]);
        } else if (type == 8 || type == 9) {
            sprite.setPosition(attacker.x, attacker.y);
            sprite.animation = DrawUtil.loadSprite(SkillEffect.skillNames[35] + ".sprite",
                    SkillEffect.skillNames[35]);
        }
        // Type 8 keeps the sprite's current sequence. All other types use the direction passed in.
        if (type != 8)
            sprite.animation.setSequence(direction);
        sprite.direction = attacker.direction;
        sprite.kind = (short) type;
        sprite.width = 10;
        sprite.height = 10;
        sprite.team = attacker.team;
        sprite.attack = attacker.attack;
        sprite.attackBonus = attacker.attackBonus;
        sprite.critChance = attacker.critChance;
    }

    /**
     * 将技能效果加入待处理列表
     * @param effect 技能效果
     */
    public static void enqueueMessage(SkillEffect effect) {
        // There is no null or duplicate check. Entries keep their insertion order.
        items.addElement(effect);
    }

    /**
     * 寻路 - 让角色朝目标位置移动
     * 根据角色和目标的相对位置设置移动方向，到达后结束动作
     * @param actor 要移动的角色
     * @param targetX 目标X坐标
     * @param targetY 目标Y坐标
     */
    private static void steerToward(Actor actor, int targetX, int targetY) {
        // After more than 100 ticks without arriving, the actor stops steering.
        if (actor.moveTicks > 100) { actor.moveTicks = 0; actor.finishAction(false); return; }
        actor.actionTimer = actor.actionInterval;
        if (actor.state != 1) { actor.state = 1; }
        else if (!actor.canMove) { actor.moveTicks = 0; actor.direction = (byte)(++actor.direction % 4); return; }
        // The y axis is settled before x. Each axis has a dead zone of half the size minus 2. With
        // height 20, the actor moves +y while y - targetY <= -8 and -y while it is above 8.
        if (actor.y - targetY <= -actor.height / 2 + 2) { actor.direction = 1; return; }
        if (actor.y - targetY > actor.height / 2 - 2)   { actor.direction = 0; return; }
        if (actor.x - targetX <= -actor.width / 2 + 2) { actor.direction = 3; return; }
        if (actor.x - targetX > actor.width / 2 - 2)   { actor.direction = 2; return; }
        actor.finishAction(false);
    }

    /**
     * 游荡控制 - 在出生点附近的区域内随机转向游荡，
     * 离开该区域一段时间后返回出生点
     * @param actor 要检查的角色
     */
    private static void checkCollision(Actor actor) {
        actor.moveTicks = 0;
        actor.wanderTicks++;
        // The 1x1 point test checks whether the actor stands inside a square of side wanderRange
        // centred on its home.
        if (TextUtil.isRectOverlap(
                actor.x, actor.y, 1, 1,
                actor.homeX - wanderRange / 2,
                actor.homeY - wanderRange / 2,
                wanderRange, wanderRange)) {
            if (actor.state == 1 || actor.wanderTicks < 20) {
                // silentCount is static, so every wandering actor shares the step limit rolled
                // last.
                if (actor.wanderTicks < silentCount && actor.canMove)
                    return;
                actor.finishAction(false);
                return;
            }
            // Roughly half the idle checks do nothing, so new wanders start at random times.
            if (TextUtil.randomInRange(0, 100) > 50) return;
            actor.wanderTicks = 0;
            actor.direction = (byte) TextUtil.randomInRange(0, 3);
            silentCount = (byte) TextUtil.randomInRange(6, 10);
            actor.state = 1;
            return;
        }
        // Outside the box, the actor waits 10 ticks before heading home.
        if (actor.wanderTicks < 10) return;
        actor.returning = true;
        actor.state = 1;
        actor.moveTo(actor.homeX, actor.homeY);
    }

    /**
     * 重置首领战相关状态
     */
    private static void reset() {
        byteData = null;
        gridData = null;
        currentSkill = null;
        extraCounter = 0;
        autoMode = true;
        hitCount = 0;
        shotCount = 0;
        battleOver = false;
        castBias = 0;
        shotLimit = 3;
    }

    /**
     * 更新战斗实体 - 处理AI决策、攻击、移动、召唤等行为
     * @param actor 要更新的战斗实体
     */
    private void updateUnit(Actor actor) {
        if (actor.state == 4) {
            actor.setAction(4);
            if (actor.animation.isFinished())
                actor.finishAction(true);
            return;
        }
        if (actor.state == 5) {
            actor.setAction(5);
            if (actor.animation.getFrame() == 1) {
                flashScreen(0xff0000, 6);
                // Summoned units of kind 127 + levelIndex follow the boss into state 5.
                for (int i = 0; i < enemies.size(); i++) {
                    RouteActor enemy = (Actor) enemies.elementAt(i);
                    if (((Actor) enemy).kind == 127 + gameScreen.levelIndex)
                        ((Actor) enemy).state = 5;
                }
            }
            if (actor.animation.hasEnded())
                endTurn(actor);
            return;
        }
        if (actor.state == 3) {
            if (actor.bossAction == 1) {
                byte boneCount = 16;
                // Counts only active enemies of kind 16.
                int count = 0;
                int enemySize = enemies.size();
                for (int i = enemySize - 1; i >= 0; i--) {
                    RouteActor enemy = (Actor) enemies.elementAt(i);
                    if (enemy != null && ((Actor) enemy).active &&
                            ((Actor) enemy).kind == boneCount)
                        count++;
                }
                // 场上召唤物过多时改为射击
                if (count > 4)
                    actor.bossAction = 2;
                else {
                    actor.setAction(1);
                    queueUnitAction(actor, 2, 0);
                    // Setting the action back to 0 lets the finish branch end the state once the
                    // animation finishes.
                    actor.bossAction = 0;
                    if (gameScreen != null) {
                        spawnEnemy(127 + gameScreen.levelIndex, 10, 12, 14,
                                1, true);
                        spawnEnemy(127 + gameScreen.levelIndex, 10, 16, 14,
                                1, true);
                    }
                }
            } else if (actor.bossAction == 2) {
                actor.setAction(2);
                // Fires once per tick spent on frame 6. The burst ends when shotCount reaches
                // shotLimit.
                if (actor.animation.getFrame() == 6) {
                    queueUnitAction(actor, 3, 0);
                    shotCount++;
                    if (shotCount >= shotLimit)
                        actor.bossAction = 0;
                }
            } else if (actor.bossAction == 3) {
                actor.setAction(3);
                if (actor.animation.getFrame() == 6) {
                    // The skill is queued once, because bossAction is cleared on the same frame.
                    items.addElement(currentSkill);
                    actor.bossAction = 0;
                }
            } else if (actor.bossAction == 0 && actor.animation.isFinished()) {
                actor.finishAction(true);
            }
            return;
        }
        if (hitCount > 5) {
            // This check runs before the range check. shotCount and shotLimit keep their previous
            // values here.
            actor.bossAction = 2;
            actor.actionTimer = 0;
            hitCount = 0;
            actor.state = 3;
            return;
        }
        if (!actor.isInRange(player.x, player.y, actor.rangeX, actor.rangeY)) {
            actor.actionTimer++;
            if (actor.actionTimer > actor.actionInterval) {
                actor.actionTimer = 0;
                int rand = TextUtil.randomBelow(1000);
                actor.state = 3;
                castBias = (short) (castBias + 10);
                // castBias grows by 10 on every decision, so the shot band shrinks and the summon
                // band widens. With castBias 10, rand 0..389 shoots, 390..789 casts and the rest
                // summons. Once castBias reaches 400, shooting is never picked until a summon
                // resets it.
                if (rand + castBias < 400) {
                    actor.bossAction = 2;
                    shotCount = 0;
                    // 血量低于一半时射击次数增加
                    if (actor.hp < actor.getMaxHp() / 2)
                        shotLimit = 5;
                    else
                        shotLimit = 3;
                } else if (rand + castBias < 800) {
                    actor.bossAction = 3;
                    currentSkill = new SkillEffect(this, actor);
                    currentSkill.startSkill(15);
                } else {
                    actor.bossAction = 1;
                    castBias = 0;
                }
            }
        }
    }

    /**
     * 首领倒下 - 重置首领战状态并通知该单位
     * @param player 被击败的单位
     */
    private static void endTurn(Actor player) {
        reset();
        shouldSave = true;
        player.lifeState = 1;
        player.onDefeated();
    }

}
