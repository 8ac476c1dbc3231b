package unnamed;

import java.util.Vector;

/**
 * A fighting unit: the player (kind 3) or an enemy (kind 5). Walking and routes are RouteActor's.
 * GameWorld sets state (0 idle, 1 walk, 2 swing, 3 skill, 4 hurt, 5 dying, 6 appearing, 8 combo
 * finish); updateState plays swing, skill, hurt and dying for the player and the enemies whose
 * aiType the world does not animate itself.
 */
public class GameState extends RouteActor {
    // Passive skill bonuses of the player (set by SkillEffect).
    public static short attackBonus, defenseBonus, hpBonus, mpBonus, critBonus, speedBonus;
    // Attack added per point of the profession's main attribute.
    public static int attackPerPoint = 2;
    public static int skillPoints, totalHits, totalGold, totalKills, alertCount, nextId;
    public static int statusE, statusF, statusG, statusH, statusI;
    // Multiplier of gained experience (0 counts as 1).
    public static byte multiple;
    public static short reviveTime;
    // The enemy table, loaded on first use.
    public static Database enemyTable;

    // Saved with the hero (writeUTF), so never null.
    public String name = "";
    public short level, attributePoints, hpThreshold, knockback, freezeTimer, invincibleTime;
    public int exp, hp, maxHp, mp, maxMp, baseHp, baseMp, goldCarried, mission;
    public int strength, agility, vitality, intellect, luck, charm, accuracy, critical, magicDefense;
    public int statusA, statusB, statusC, statusD;
    public int aiType, armorRating, evadeStat, missRate, threshold, bonusAttack, bonusDefense, bonusCritical;
    public int attackRangeX, attackRangeY, guardRangeX, guardRangeY, chaseRangeX, chaseRangeY;
    public int moveDelay, moveMode, counter, hitCount, shotCount, strikeCount, alertLevel;
    public int lifeState, respawnTimer, attackIndex, pendingHit, actionType, waitTimer, group;
    public int comboHits, comboLimit, comboTimer, cooldown, stance, weaponTier, frameIndex, variant;
    public int bossAction, actionInterval, actionTimer, moveTicks, wanderTicks;
    public int gaugeMax = 100, gaugeSteps = 20, gaugeValue;
    public byte subType, aiLevel, attackDelay, attackTimer, baseSpeed, reviveFlag, nextAction, animFrame;
    public short[] attackOffsets, effectValues;
    public boolean alertPending, aggressive, retreating, moving, hidden, hitFlash, invincible, locked;
    public boolean comboReady, needsRefresh, effectsActive, gaugeActive, returning, leveled, flagged, solid;
    public boolean targetable = true, canAct = true, deathEffectPending = true;
    // Effect played over the unit; while state is 6 it is shown in place of the unit.
    public Overlay effectSprite;
    public SkillEffect skillEffect;
    public Vector path;
    public Sprite currentTarget;
    private short hpApplied, mpApplied;
    private int damage;
    private byte damageTicks, lastState;
    private boolean damageCritical;

    public GameState(GameWorld stage) {
        super(stage);
        kind = 5;
    }

    /*
     * /gamedb/enemy.db, key the enemy kind: 1 sprite file, 2 name, 3 image, then numbers: 4 aiType,
     * 5 subType, 6 hp, 7 attack, 8 defense, 9 critRate, 10 hit chance, 11 missRate, 12 armorRating
     * (the last four in 1/1000), 13 evadeStat, 14 experience given, 15 speed, 16 attackDelay,
     * 17 moveDelay, 18-19 attack range x y, 20-21 guard range, 22-23 chase range, 24 width,
     * 25 height, 26 stagger threshold (1/1000), 27 gold dropped.
     */
    public static String[] readRecord(int kind) {
        if (enemyTable == null) {
            enemyTable = GameUtil.loadDatabase("/gamedb/enemy.db");
        }
        return GameUtil.getRecord(enemyTable, "" + kind);
    }

    public void setKind(int kind) {
        type = (short) kind;
        String[] r = readRecord(kind);
        int[] v = new int[r.length];
        // Cells 1-3 are text, so numbers are parsed from 4 on; v[0..3] stay 0.
        for (int i = 4; i < r.length; i++) {
            v[i] = Integer.parseInt(r[i]);
        }
        sprite = Draw.loadSprite(r[1], r[3]);
        name = r[2];
        aiType = v[4];
        subType = (byte) v[5];
        hp = maxHp = v[6];
        attack = v[7];
        defense = v[8];
        critRate = v[9];
        hitRate = v[10];
        missRate = v[11];
        armorRating = v[12];
        evadeStat = v[13];
        exp = v[14];
        baseSpeed = (byte) v[15];
        setSpeed(baseSpeed, baseSpeed);
        attackDelay = (byte) v[16];
        moveDelay = v[17];
        attackRangeX = v[18];
        attackRangeY = v[19];
        guardRangeX = v[20];
        guardRangeY = v[21];
        chaseRangeX = v[22];
        chaseRangeY = v[23];
        width = (short) v[24];
        height = (short) v[25];
        threshold = v[26];
        goldCarried = v[27];
    }

    // Starting values of the player for the profession (0 strength, 1 magic).
    public void applyMode(byte profession) {
        kind = 3;
        level = 1;
        hp = maxHp = baseHp;
        mp = maxMp = baseMp;
        attack = 10;
        defense = 5;
        critical = 5;
        baseSpeed = 4;
        // The tile in front (GameWorld.getFrontTile) is one 4 px step ahead, so a blocking
        // hotspot the player stands against is found.
        reachX = reachY = 4;
        comboLimit = 3;
        if (sprite == null) {
            // Profession 0 loads /actor1.sprite and /actor1.png, 1 loads /actor2; a sprite already
            // set is kept.
            sprite = Draw.loadSprite("/actor" + (profession + 1) + ".sprite", "/actor" + (profession + 1) + ".png");
        }
        if (profession == 0) {
            addForce(5);
        } else {
            addMagic(5);
        }
        recalculate();
    }

    public int getMaxHp() {
        return maxHp;
    }

    public void setMaxHp(int value) {
        maxHp = value;
    }

    public void setLevel(int value) {
        level = (short) value;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    public void setMission(int value) {
        mission = value;
    }

    public void setEffectSprite(Overlay effect) {
        effectSprite = effect;
    }

    public void changeHp(int delta) {
        // Hp stays within 0..getMaxHp().
        hp = Math.max(0, Math.min(getMaxHp(), hp + delta));
    }

    public void changeMp(int delta) {
        mp = Math.max(0, Math.min(maxMp, mp + delta));
    }

    public int getPower() {
        return attack + attackBonus;
    }

    public int getArmor() {
        return defense + defenseBonus;
    }

    public int getResist() {
        return magicDefense;
    }

    // The critical-hit stat.
    public int getCritical() {
        return critical;
    }

    public int expForLevel(int level) {
        // Level 1 needs 50 * 2 * 3 = 300, level 2 needs 600.
        return 50 * (level + 1) * (level + 2);
    }

    public void addExp(int value) {
        // Any multiple below 1 counts as 1.
        exp += value * Math.max(1, multiple);
        // One large gain can raise several levels; what is left over carries into the next level.
        while (exp >= expForLevel(level)) {
            exp -= expForLevel(level);
            levelUp();
            leveled = true;
        }
    }

    // The save keeps maxHp but not maxMp, so only maxHp grows.
    public void levelUp() {
        level++;
        maxHp += 10;
        attack += 2;
        defense++;
        hp = getMaxHp();
        mp = maxMp;
        skillPoints++;
    }

    public void addForce(int value) {
        strength += value;
        accuracy += value;
        // Attack grows only while GameWorld.deathFrames is 0; addMagic grows it only while it is
        // 1.
        if (GameWorld.deathFrames == 0) {
            attack += attackPerPoint * value;
        }
    }

    public void addMagic(int value) {
        intellect += value;
        magicDefense += value;
        if (GameWorld.deathFrames == 1) {
            attack += attackPerPoint * value;
        }
    }

    public void addPhysical(int value) {
        vitality += value;
        // Each point adds 5 to max hp.
        setMaxHp(getMaxHp() + 5 * value);
    }

    public void addSpeed(int value) {
        agility += value;
    }

    // Walking speed with the passive speed bonus.
    public void recalculate() {
        setSpeed(baseSpeed + speedBonus, baseSpeed + speedBonus);
    }

    // Moves the passive hp and mp bonuses onto the maxima and keeps hp and mp within them.
    public void refresh() {
        // Only the change since the last call is applied, so repeated calls do not stack: a bonus
        // of 20 adds 20, then 0, and dropping it to 10 takes 10 off.
        maxHp += hpBonus - hpApplied;
        hpApplied = hpBonus;
        maxMp += mpBonus - mpApplied;
        mpApplied = mpBonus;
        hp = Math.min(hp, getMaxHp());
        mp = Math.min(mp, maxMp);
    }

    public void relive() {
        hp = getMaxHp();
        mp = maxMp;
        lifeState = 0;
        invincibleTime = reviveTime;
        updateFacing(true);
    }

    // Clears what a fight left on the unit; full also refills hp and mp.
    public void reset(boolean full) {
        lifeState = 0;
        locked = invincible = hitFlash = comboReady = false;
        invincibleTime = freezeTimer = knockback = 0;
        bonusAttack = bonusDefense = bonusCritical = comboHits = 0;
        effectSprite = null;
        skillEffect = null;
        if (full) {
            hp = getMaxHp();
            mp = maxMp;
        }
        updateFacing(true);
    }

    // True when (px, py) lies outside the box rx, ry around the unit; the AI acts on !isOutside.
    public boolean isOutside(int px, int py, int rx, int ry) {
        // A distance equal to the range counts as inside.
        return Math.abs(px - x) > rx || Math.abs(py - y) > ry;
    }

    // A box the unit's own collision box does not cover.
    public boolean canPlaceAt(int px, int py, int w, int h) {
        // The unit's box has its bottom centre at (x, y).
        return !GameUtil.intersects(px, py, w, h, x - width / 2, y - height, width, height);
    }

    public void moveTo(int tx, int ty) {
        setTarget(tx, ty);
        following = true;
    }

    // One step of a dash along the facing, playing action.
    public void dash(int action, byte stepX, byte stepY) {
        setAction(action);
        // Direction 2 moves x down and 3 moves it up; 0 moves y down and 1 moves it up.
        stage.moveActor(this, direction == 2 ? -stepX : direction == 3 ? stepX : 0, direction == 0 ? -stepY : direction == 1 ? stepY : 0);
    }

    // Menu preview: one frame of action.
    public void advanceAnim(int action) {
        setAction(action);
        if (sprite != null) {
            sprite.nextFrame();
        }
    }

    public void showDamage(int value, boolean critical) {
        damage = value;
        damageCritical = critical;
        // The number shows for 12 draws.
        damageTicks = 12;
    }

    // Experience, kill count and run score of a defeated enemy; its gold hops out beside it.
    public void onDeath() {
        lifeState = 2;
        // The player's own death gives no experience, kill or score.
        if (this != GameWorld.player) {
            GameWorld.player.addExp(exp);
            totalKills++;
            if (stage.battle != null) {
                stage.battle.killScore++;
            }
            if (goldCarried > 0) {
                Item gold = new Item();
                gold.initGold(goldCarried);
                gold.setPosition(x, y);
                // The gold lands 8 px to the left of the enemy.
                gold.targetX = (short) (x - 8);
                gold.targetY = y;
                GameWorld.addItem(gold);
            }
        }
    }

    public void updateState() {
        if (invincibleTime > 0) {
            invincibleTime--;
        }
        if (freezeTimer > 0) {
            freezeTimer--;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        // Hits lapse after 30 updates with no swing, since a swing resets comboTimer.
        if (++comboTimer > 30) {
            comboHits = 0;
        }
        // Recomputed every update, so it follows invincible and invincibleTime.
        targetable = !invincible && invincibleTime <= 0;
        if (effectSprite != null) {
            effectSprite.nextFrame();
            if (effectSprite.isFinished()) {
                effectSprite = null;
                // The appearing state ends when its effect does.
                if (state == 6) {
                    state = 0;
                }
            }
        }
        if (lifeState == 2 && respawnTimer > 0) {
            respawnTimer--;
        }
        // Only non-player units die here; onDeath sets lifeState 2, so it runs once.
        if (lifeState == 1 && kind != 3) {
            onDeath();
        }
        // entered is true on the first update in a new state, so the action restarts from frame 0.
        boolean entered = state != lastState;
        lastState = state;
        // aiType 3, 6, 8 and 9 are animated by the world: only the knockback of 3 (but the
        // subType 5 boss) and 6, the swing of 3 (but the subType 1 and 11 bosses) and the dying
        // of 7 are done here.
        boolean own = kind == 3 || aiType < 3 || aiType == 4 || aiType == 5;
        if (state == 5 && (own || aiType == 7)) {
            if (lifeState == 0 && play(16, entered)) {
                lifeState = 1;
            }
        } else if ((state == 2 || state == 8) && (own || aiType == 3 && subType != 1 && subType != 11)) {
            // Swing, stepping forward by attackOffsets a frame; the player's swing ends in a shot,
            // the combo finish (state 8, set by GameWorld.addAttack) ends the combo.
            boolean done = play(8, entered);
            comboTimer = 0;
            if (attackOffsets != null && sprite != null && sprite.getFrame() < attackOffsets.length) {
                push(-attackOffsets[sprite.getFrame()]);
            }
            if (done) {
                boolean finish = state == 8;
                if (kind == 3) {
                    if (finish) {
                        comboHits = 0;
                        comboReady = false;
                    } else {
                        stage.addAttack(this, 7, direction);
                    }
                }
                // If addAttack has just switched the swing to 8, idle is skipped so the finish
                // plays.
                if (finish || state != 8) {
                    idle();
                }
            }
        } else if (state == 4 && (own || aiType == 6 || aiType == 3 && subType != 5)) {
            // Knocked back by effectValues, one value a frame, plus knockback.
            boolean done = !own || play(12, entered);
            if (kind == 3) {
                totalHits = 0;
            }
            // attackIndex steps through effectValues and goes back to 0 when the knockback ends.
            int d = effectValues != null && attackIndex < effectValues.length ? effectValues[attackIndex++] : 0;
            if (knockback > 0) {
                // Knockback is spent at most 6 px a frame: 15 gives 6, 6, 3.
                int k = Math.min(knockback, 6);
                knockback -= k;
                d += k;
            }
            if (d != 0) {
                push(d);
            } else if (done) {
                attackIndex = pendingHit = 0;
                hitFlash = false;
                if (hp > 0) {
                    idle();
                } else {
                    // A unit with no hp left goes on to dying.
                    state = 5;
                }
            }
        } else if (state == 3 && kind == 3) {
            // The player's skill (GameWorld.useSlot): locked while the cast plays, then the skill
            // shot; the world unlocks the player when the shot has hit or left the screen.
            locked = true;
            if (play(20, entered)) {
                stage.addAttack(this, 9, direction);
                idle();
            }
        } else if (state != 6) {
            super.updateState();
        }
    }

    // Plays action base + facing (restarted on entering the state); true on its last frame.
    private boolean play(int base, boolean restart) {
        // Facings 1, 2, 0, 3 add 0 to 3; a swing (base 8) facing 2 plays action 9.
        setAction(base + (direction == 1 ? 0 : direction == 2 ? 1 : direction == 0 ? 2 : 3));
        if (sprite == null) {
            // Without a sprite every action counts as finished, so states still end.
            return true;
        }
        if (restart) {
            sprite.setFrame(0);
        }
        return sprite.isFinished();
    }

    private void idle() {
        updateFacing(true);
        // Marks the current state as seen, so the next update does not count it as entered.
        lastState = state;
    }

    // Moves d pixels away from the facing (toward it when d is negative).
    private void push(int d) {
        stage.moveActor(this, direction == 2 ? d : direction == 3 ? -d : 0, direction == 0 ? d : direction == 1 ? -d : 0);
    }

    public void draw(int x, int y, int layer) {
        // While hitFlash is set the unit is skipped on odd attackIndex, so it blinks.
        if (state != 6 && !(hitFlash && (attackIndex & 1) == 1)) {
            super.draw(x, y, layer);
        }
        if (effectSprite != null) {
            effectSprite.draw(x, y, layer + 1);
        }
        if (damageTicks > 0) {
            damageTicks--;
            // A damage of 0 shows MISS; the number rises 1 px a draw.
            Draw.drawString(damage == 0 ? "MISS" : String.valueOf(-damage), x, y - height - 12 + damageTicks,
                    6, damageCritical ? 0xff0000 : 0xffffff, 2100);
        }
    }
}
