package unnamed;
import java.util.Vector;

public final class GameWorld extends GameObject implements MessageListener
{
  public static byte mode = 0, stage;

  public Battle battle;

  public static GameState player;

  private static Vector enemies = new Vector();
  private static Vector pendingSprites = new Vector();
  private static Vector items = new Vector();

  public static byte chapter;

  public static boolean autoPlay, autoRun;

  private static Vector bufferedList;

  public static SkillEffect activeBattle;
  /**
   * Each row pairs a SkillData at index 0 with a SkillEffect at index 1. listenerDone uses the
   * same indices.
   */
  public static Object[][] listeners;
  public static boolean[] listenerDone;

  private static boolean needsRedraw;
  private static boolean stateChanged;

  private static Vector deadHeroes;
  private static Vector deadEnemies2;

  private boolean blastReady = true;
  public boolean showMinimap = false;
  private boolean dead = false;
  private boolean active3 = true;

  private static Vector[] effectLists;
  private Overlay infoPanel;

  public static boolean autoSave;
  private static byte comboCount;
  private static GameState bossTarget;
  private static byte rankLevel;

  private static void removePendingSprite(Sprite sprite, int index)
  {
    sprite.overlay = null;
    pendingSprites.removeElementAt(index);

    needsRedraw = true;
  }

  private static void removeDeadHero(Sprite sprite, int spriteCount)
  {
    sprite.overlay = null;
    GameWorld.deadHeroes.removeElementAt(spriteCount);

    needsRedraw = true;
  }

  public final void addAttack(GameState target, int attackType, int direction)
  {
    Sprite attackSprite = new Sprite(this);

    attackSprite.dy = 0;
    attackSprite.dx = 0;

    // Types 8 and 9 travel slower and stop at a target point 100 pixels ahead
    if (target.facing == 1)
    {
      direction = 0;
      attackSprite.dy = 20;
      if (attackType == 8 || attackType == 9)
      {
        attackSprite.dy = 10;
        attackSprite.targetX = target.x;
        // The target point is exactly 100 pixels ahead and the speed is 10, so the sprite lands on
        // it after 10 steps. The movement code stops only on exact equality, so the distance must
        // stay a multiple of the speed or the sprite never stops.
        attackSprite.targetY = (short) (target.y + 100);
      }
    }
    else if (target.facing == 2)
    {
      direction = 1;
      attackSprite.dx = -20;
      if (attackType == 8 || attackType == 9)
      {
        attackSprite.dx = -10;
        attackSprite.targetY = target.y;
        attackSprite.targetX = (short) (target.x - 100);
      }
    }
    else if (target.facing == 0)
    {
      direction = 2;
      attackSprite.dy = -20;
      if (attackType == 8 || attackType == 9)
      {
        attackSprite.dy = -10;
        attackSprite.targetX = target.x;
        attackSprite.targetY = (short) (target.y - 100);
      }
    }
    else if (target.facing == 3)
    {
      direction = 3;
      attackSprite.dx = 20;
      if (attackType == 8 || attackType == 9)
      {
        attackSprite.dx = 10;
        attackSprite.targetY = target.y;
        attackSprite.targetX = (short) (target.x + 100);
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

    configureEntity(attackSprite, target, attackType, direction);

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
        player.actionState = 8;
      }
    }
    else if (attackType == 8 || attackType == 9)
    {
      // Launching a type 8 or 9 attack restores autoRun from autoPlay.
      autoRun = autoPlay;
    }

    // Player projectiles of kinds 7, 8 and 9 are kept in deadHeroes and moved each frame by
    // updateEffects.
    GameWorld.deadHeroes.addElement(attackSprite);

    needsRedraw = true;
  }

  /**
   * Drops a kind 1 sprite at the player's position with a copy of the player's combat stats, then
   * clears the active skill and unlocks the player.
   */
  public final void beginTurn()
  {
    Sprite sprite = new Sprite(this);
    GameState g = player;
    int type = 1;
    int value = 0;

    sprite.setPosition(g.x, g.y);
    sprite.overlay = DrawUtil.loadOverlay(SkillEffect.skillNames[34] + ".sprite", SkillEffect.skillNames[34]);

    sprite.overlay.setFrame(value);

    sprite.kind = (short) type;
    sprite.width = 10;
    sprite.height = 10;

    sprite.defense = g.defense;
    sprite.attack = g.attack;
    sprite.critRate = g.critRate;
    sprite.dodgeRate = g.dodgeRate;

    // These sprites are resolved by the second loop of updateEffects.
    GameWorld.deadEnemies2.addElement(sprite);
    needsRedraw = true;

    GameWorld.player.refresh(true);
    activeBattle = null;

    GameWorld.player.locked = false;
    autoRun = autoPlay;
  }

  // Moves the projectiles and resolves their hits on enemies
  private void updateEffects()
  {
    // While the player is dead no projectile moves or hits.
    if (player.hp <= 0)
    {
      return;
    }

    // Reverse order since elements are removed during the loop
    if (GameWorld.deadHeroes != null)
    {
      for (int entityCount = GameWorld.deadHeroes.size() - 1; entityCount >= 0; entityCount--)
      {
        Sprite currentTarget = (Sprite) deadHeroes.elementAt(entityCount);

        switch (currentTarget.kind)
        {
          case 7:
            currentTarget.x += currentTarget.dx;
            currentTarget.y += currentTarget.dy;
            break;

          case 8:
          case 9:
            // Each axis stops on its own once it equals the target, so the sprite still moves on
            // one axis until both match.
            if (currentTarget.x != currentTarget.targetX)
            {
              currentTarget.x += currentTarget.dx;
            }
            if (currentTarget.y != currentTarget.targetY)
            {
              currentTarget.y += currentTarget.dy;
            }
            break;

          default:
            break;
        }

        int g2Size = enemies.size();
        int hitCount = 0;
        if (g2Size > 0)
        {
          for (int f = g2Size - 1; f >= 0; f--)
          {
            GameState g2 = (GameState) enemies.elementAt(f);

            if (currentTarget.kind == 7)
            {
              if (!isFree((Sprite) g2) && g2.actionState != 5 && g2.targetable && currentTarget.overlay != null
                  && currentTarget.overlay.collidesWith(g2.overlay))
              {
                // Clearing targetable stops the same enemy being hit again by another projectile
                // in this pass.
                g2.targetable = false;
                hitCount++;
                int knockback = 0;

                // Passive skills are only rolled for the first enemy hit
                if (hitCount <= 1)
                {
                  int shakeFrames = 0;
                  if (listeners != null)
                  {
                    for (int k = 0; k < listeners.length; k++)
                    {
                      SkillEffect tmp = (SkillEffect) listeners[k][1];
                      SkillData data = (SkillData) listeners[k][0];

                      // Ready skills trigger with a chance of value / 100
                      if (data.value <= 0 && GameUtil.random(1000) <= tmp.value * 10)
                      {
                        int range = tmp.range;
                        if (range != 0)
                        {
                          if (player.effectSprite == null)
                          {
                            player.setEffectSprite(DrawUtil.loadOverlay(SkillEffect.skillNames[6] + ".sprite",
                                SkillEffect.skillNames[6] + ".png"));
                          }
                          player.effectSprite.setFrame(range - 1);
                          player.needsRefresh = true;
                        }

                        listenerDone[k] = true;
                        data.value = data.maxValue;
                        tmp.unusedStat = tmp.cost;

                        // Apply effects
                        for (int g3 = 0; g3 < tmp.frameData.length; g3++)
                        {
                          int finalValue;
                          switch (tmp.frameData[g3][0])
                          {
                            case 2:
                              if (tmp.frameData[g3][1] == 1)
                              {
                                player.changeHp(player.maxHp * tmp.frameData[g3][2] / 100);
                                break;
                              }
                              player.changeHp(player.maxHp * tmp.frameData[g3][2]);
                              break;

                            case 3:
                              if (tmp.frameData[g3][1] == 1)
                              {
                                finalValue = player.getPower() * tmp.frameData[g3][2] / 100;
                              }
                              else
                              {
                                finalValue = tmp.frameData[g3][2];
                              }
                              player.bonusAttack += finalValue;
                              tmp.hitBoxX = (short) finalValue;
                              break;

                            case 4:
                              if (tmp.frameData[g3][1] == 1)
                              {
                                finalValue = player.armorRating * tmp.frameData[g3][2] / 100;
                              }
                              else
                              {
                                finalValue = tmp.frameData[g3][2];
                              }
                              player.bonusDefense += finalValue;
                              tmp.hitBoxY = (short) finalValue;
                              break;

                            case 5:
                              if (tmp.frameData[g3][1] == 1)
                              {
                                finalValue = player.getDefense() * tmp.frameData[g3][2] / 100;
                              }
                              else
                              {
                                finalValue = tmp.frameData[g3][2];
                              }
                              player.bonusEvade += finalValue;
                              tmp.hitBoxW = (short) finalValue;
                              break;

                            case 6:
                              // An amount of 2 gives 24. This becomes the knockback passed to
                              // applyHit for the first enemy hit.
                              shakeFrames = tmp.frameData[g3][2] * 12;
                              break;

                            case 10:
                              tmp.hitBoxH = 1;
                              player.freezeTimer = tmp.hitBoxH;
                              break;

                            default:
                              break;
                          }
                        }
                      }
                    }
                  }

                  knockback = shakeFrames;
                  if (shakeFrames != 0)
                  {
                    setShake(1, 2, 3);
                  }
                }

                applyHit(player, g2, knockback);
                removeDeadHero(currentTarget, entityCount);
              }
            }
            else if (currentTarget.kind == 8)
            {
              // On reaching its target point the projectile turns into an explosion
              if (currentTarget.x == currentTarget.targetX && currentTarget.y == currentTarget.targetY
                  && currentTarget.overlay != null && blastReady)
              {
                currentTarget.overlay = DrawUtil.loadOverlay("/bz1.sprite", "bz1.png");
                currentTarget.setState(0);
                blastReady = false;
                setShake(1, 5, 5);
              }

              if (currentTarget.overlay != null && !blastReady)
              {
                if (g2.targetable && currentTarget.overlay.collidesWith(g2.overlay) && g2.actionState != 5)
                {
                  g2.targetable = false;
                  if (activeBattle != null)
                  {
                    applySkillHit(activeBattle, g2);
                  }
                }

                if (currentTarget.overlay.isFinished())
                {
                  activeBattle = null;
                  blastReady = true;
                  removeDeadHero(currentTarget, entityCount);
                }
              }
            }
            else if (currentTarget.kind == 9 && currentTarget.x == currentTarget.targetX
                && currentTarget.y == currentTarget.targetY)
            {
              if (!isFree(currentTarget))
              {
                removeDeadHero(currentTarget, entityCount);
              }
              if (!isFree((Sprite) g2) && g2.actionState != 5 && activeBattle != null)
              {
                applySkillHit(activeBattle, g2);
              }
              showMinimap = true;
            }

            // A projectile that isFree reports is dropped. For kinds 8 and 9 this also clears the
            // skill and the flag it set.
            if (g2.hp > 0 && (currentTarget.kind == 7 || currentTarget.kind == 8 || currentTarget.kind == 9)
                && currentTarget.overlay != null && isFree(currentTarget))
            {
              removeDeadHero(currentTarget, entityCount);
              if (currentTarget.kind == 8)
              {
                blastReady = true;
                activeBattle = null;
              }
              else if (currentTarget.kind == 9)
              {
                showMinimap = false;
                activeBattle = null;
              }
            }
          }
        }
        // If no enemies exist
        else
        {
          if (currentTarget.kind == 8)
          {
            if (currentTarget.x == currentTarget.targetX && currentTarget.y == currentTarget.targetY
                && currentTarget.overlay != null && blastReady)
            {
              currentTarget.overlay = DrawUtil.loadOverlay("/bz1.sprite", "bz1.png");
              currentTarget.setState(0);
              blastReady = false;
              setShake(1, 5, 5);
            }

            if (currentTarget.overlay != null && !blastReady && currentTarget.overlay.isFinished())
            {
              activeBattle = null;
              blastReady = true;
              removeDeadHero(currentTarget, entityCount);
            }
          }
          else if (currentTarget.kind == 9 && currentTarget.x == currentTarget.targetX
              && currentTarget.y == currentTarget.targetY)
          {
            if (!isFree(currentTarget))
            {
              removeDeadHero(currentTarget, entityCount);
            }
            showMinimap = true;
          }

          if (currentTarget.overlay != null && isFree(currentTarget))
          {
            removeDeadHero(currentTarget, entityCount);
            if (currentTarget.kind == 8)
            {
              blastReady = true;
              activeBattle = null;
            }
            else if (currentTarget.kind == 9)
            {
              showMinimap = false;
              activeBattle = null;
            }
          }
        }
      }
    }

    int g2Size;

    if (GameWorld.deadEnemies2 != null && (g2Size = GameWorld.deadEnemies2.size()) > 0)
    {
      for (int f = g2Size - 1; f >= 0; f--)
      {
        Sprite currentTarget = (Sprite) deadEnemies2.elementAt(f);

        int g2Size2;
        if ((g2Size2 = GameWorld.enemies.size()) > 0)
        {
          for (int g3Size = g2Size2 - 1; g3Size >= 0; g3Size--)
          {
            GameState g2 = (GameState) GameWorld.enemies.elementAt(g3Size);

            if (!isFree((Sprite) g2))
            {
              // active3 works like blastReady for these sprites. The first enemy touched turns the
              // sprite into one bz1 blast, and no other can start until that animation finishes.
              if (g2.targetable && currentTarget.overlay != null
                  && currentTarget.overlay.spriteName.equals("/skill_35.sprite") && g2.overlay.collidesWith(currentTarget.overlay)
                  && g2.actionState != 5 && g2.actionState != 4 && active3)
              {
                g2.targetable = false;

                currentTarget.overlay = DrawUtil.loadOverlay("/bz1.sprite", "bz1.png");
                currentTarget.setState(0);

                setShake(1, 5, 5);

                active3 = false;
              }

              // This branch does not check targetable, so each frame an enemy overlaps the blast
              // it is hit again, each time with the doubled damage.
              if (currentTarget.overlay != null && !active3 && currentTarget.overlay.spriteName.equals("/bz1.sprite"))
              {
                if (currentTarget.overlay.collidesWith(g2.overlay) && g2.actionState != 5)
                {
                  // Doubles the damage of the next player hit
                  dead = true;
                  applyHit(player, g2, 0);
                }

                if (currentTarget.overlay.isFinished())
                {
                  currentTarget.overlay = null;
                  deadEnemies2.removeElementAt(f);
                  needsRedraw = true;
                  active3 = true;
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
    if (activeBattle != null && activeBattle.origin.equals(player))
    {
      // If the player is down, cancel the skill
      if (player.actionState == 5)
      {
        activeBattle = null;
        player.currentTarget = null;
        autoRun = autoPlay;
        return;
      }

      // Apply the skill to all targets in range
      for (int n = 0; n < enemies.size(); n++)
      {
        GameState g2 = (GameState) enemies.elementAt(n);

        // This runs every frame the skill is active. Clearing targetable in the hit path is what
        // stops the same enemy being hit again.
        if (g2.waitTimer == 0 && g2.actionState != 5 && g2.actionState != 6 && g2.canAct
            && !isFree((Sprite) g2) && g2.targetable && GameUtil.inRange(player.overlay, g2.overlay, 1, 0))
        {
          applySkillHit(activeBattle, g2);
        }
      }
    }

    // Reverse order because finished effects are removed inside the loop.
    for (int itemCount = items.size() - 1; itemCount >= 0; itemCount--)
    {
      SkillEffect eff = (SkillEffect) items.elementAt(itemCount);

      // Cancel the effect if its caster is down
      if (eff.origin.actionState == 5)
      {
        eff.active = false;
      }

      if (!eff.active)
      {
        items.removeElementAt(itemCount);
      }
      else if (eff.origin != null && eff.origin.moveState == 5)
      {
        for (int n = 0; n < eff.effects.length; n++)
        {
          Sprite effect = eff.effects[n];
          if (effect != null && !isFree(effect) && player.targetable && effect.overlay.collidesWith(player.overlay))
          {
            if (eff.skillType == 19)
            {
              // A skill of type 19 marks the touching part as consumed.
              eff.effects[n].consumed = true;
            }

            applySkillHit(eff, player);
          }
        }
      }

      eff.update();
    }
  }

  public final void addEffectSprite(int index, int value, Sprite g, int width)
  {
    // Do not add disabled effects types
    if (value == -1)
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

    Overlay o[] = new Overlay[2];

    if (index == 0)
    {
      o[0] = DrawUtil.loadOverlay("/xgg.sprite", "/xgg.png");

      o[0].setFrame(value);
    }
    else
    {
      o[0] = DrawUtil.loadOverlay("/bz1.sprite", "bz1.png");

      o[0].setFrame(0);
    }

    o[0].layer = (byte) width;
    // The effect is drawn half the target's height above its position: y 200 and height 40 give
    // 180. The width argument is stored as the draw layer.
    o[0].setPosition(g.x, g.y - (g.overlay.getHeight() / 2));

    // o[1] stays null unless value is 5.
    if (value == 5)
    {
      o[1] = DrawUtil.cloneOverlay(infoPanel);
    }

    effectLists[index].addElement(o);
  }

  // Applies a simple hit, from the player or from another attacker
  private void applyHit(Sprite g, GameState g2, int value)
  {
    boolean playerAttack = false;

    // Every player hit makes the target the new bossTarget and resets rankLevel.
    if (g.equals(player))
    {
      playerAttack = true;
      bossTarget = g2;
      rankLevel = 0;
    }
    else if (!GameUtil.enabled)
    {
      return;
    }

    if (g2.locked)
    {
      return;
    }

    if (g2.freezeTimer > 0)
    {
      return;
    }

    int random = GameUtil.random(1000);

    // Miss check
    if (playerAttack)
    {
      // missRate is out of 1000, so 50 makes about one attack in twenty miss.
      if (random < g2.missRate)
      {
        g2.showDamage(0, false);
        return;
      }
    }
    else
    {
      // For non-player attackers, the attacker's dodgeRate works as the hit chance out of 1000. A
      // roll above it misses.
      if (random > g.dodgeRate)
      {
        g2.showDamage(0, false);
        return;
      }
    }

    if (playerAttack)
    {
      GameState.totalHits++;

      // This roll is compared with threshold to decide whether the unit is staggered. Setting it
      // to -1 keeps unit type 3 from being staggered in states 3 or 20.
      int dummy = GameUtil.random(1000);

      if (g2.unitType == 3)
      {
        comboCount++;
        if (g2.actionState == 3 || g2.actionState == 20)
        {
          dummy = -1;
        }

        if (g2.subType == 5 && dummy != -1)
        {
          int nextState = 4;
          g2.actionState = (byte) nextState;
        }
      }

      g2.actionType = 3;

      if (dummy >= g2.threshold)
      {
        // Turn the unit to face the attacker
        if (g2.unitType == 2 || g2.unitType == 3 && g2.subType == 6)
        {
          // XOR with 1 swaps 0 with 1 and 2 with 3. In the movement directions used by addAttack
          // these are opposite facings, so an attacker facing 2 leaves the target facing 3.
          g2.facing = (byte) (g.facing ^ 1);
        }

        if (g2.unitType != 9)
        {
          int nextState = 4;
          g2.actionState = (byte) nextState;
        }

        if (player.weaponTier == 2)
        {
          g2.effectValues = new short[] { 4, 3, 2, 0, 0, 0, 0 };
        }
        else if (player.weaponTier == 1)
        {
          g2.effectValues = new short[] { 2, 1, 0, 0, 0, 0, 0 };
        }
        else
        {
          g2.effectValues = new short[6];
        }
      }

      // State 100 overrides whatever effectValues the stagger roll chose.
      if (g.actionState == 100)
      {
        g2.effectValues = new short[] { 16, 8, 0, 0, 0, 0, 0 };
      }
    }
    else
    {
      g2.actionType = 6;
      g2.effectValues = new short[] { 4, 3, 2, 0, 0, 0, 0 };

      g2.facing = (byte) (g.facing ^ 1);

      int nextState = 4;
      g2.actionState = (byte) nextState;

      if (battle != null)
      {
        battle.turnCounter++;
      }
    }

    g2.targetable = false;

    int damage = 0;
    boolean fullDamage = false;
    int finalDamage;

    if (playerAttack)
    {
      GameState g3 = (GameState) g;

      // Negative values are HP loss. armorRating is in thousandths: a power of 200 against 250
      // armor gives -(200 - 50) = -150 before the 95 to 105 percent roll.
      int dice1 = -((g3.getPower() + g3.bonusAttack) - (((g3.getPower() + g3.bonusAttack) * g2.armorRating) / 1000));
      int dice4 = GameUtil.randomBetween(95, 105);

      // A pending double-damage flag is consumed by this hit
      if (dead)
      {
        dead = false;
        // Dividing by 50 instead of 100 doubles the damage, so -150 with a roll of 100 becomes
        // -300.
        finalDamage = (dice4 * dice1) / 50;
      }
      else
      {
        finalDamage = (dice4 * dice1) / 100;
      }

      // Critical hit check
      if (GameUtil.random(g3.getDefense() + g3.bonusEvade) > GameUtil.random(g2.evadeStat))
      {
        fullDamage = true;
        // With critBonus at 0 this doubles the damage. Each extra point of critBonus adds one
        // percent.
        finalDamage = (finalDamage * (200 + GameState.critBonus)) / 100;

        setShake(1, 4, 2);
      }
    }
    else
    {
      if (g.attack > 0)
      {
        damage = 0 - Math.max(0, g.attack - g2.getArmor() - g2.bonusDefense);
      }

      if (g.defense > 0)
      {
        damage -= Math.max(0, g.defense);
      }

      // This is a floor of 15 percent of attack plus defense. Attack 100 against 95 armor deals
      // -5, but the floor gives -15, and Math.min keeps the larger loss.
      int dice1 = -(g.attack + g.defense) * 15 / 100;

      finalDamage = Math.min(dice1, damage);

      if (GameUtil.random(1000) < g.critRate)
      {
        fullDamage = true;
        // The damage is scaled by 1.5 with truncation toward zero, so -15 becomes -22.
        finalDamage = (finalDamage * 15) / 10;
      }
    }

    // Every hit deals at least one point
    if (finalDamage >= 0)
    {
      finalDamage = -1;
    }

    g2.changeHp(finalDamage);
    g2.showDamage(finalDamage, fullDamage);

    if (fullDamage)
    {
      addEffectSprite(0, 1, g2, 1);
    }
    else
    {
      addEffectSprite(0, 0, g2, 1);
    }

    // A unit left in state 4 by this hit is not put into state 5 here. Only types 6, 7 and 8 are
    // forced down at zero HP.
    if (g2.hp <= 0 && g2.actionState != 4)
    {
      g2.actionState = 5;

      if (g2.unitType == 3)
      {
        autoSave = false;
        if (g2.subType == 11)
        {
          addEffectSprite(1, 0, g2, 1);
          setShake(1, 5, 5);
        }
      }
    }

    if (g2.hp <= 0 && (g2.unitType == 7 || g2.unitType == 6 || g2.unitType == 8))
    {
      g2.actionState = 5;
    }

    if (value != 0)
    {
      // A non-zero value becomes knockback and marks a hit as pending.
      g2.knockback = (short) value;
      g2.pendingHit = 1;
    }
  }

  // Applies a skill hit; the player is hit when the target is the player
  private void applySkillHit(SkillEffect eff, GameState g2)
  {
    // In this method playerAttack is true when the target is not the player.
    boolean playerAttack = true;

    if (g2.equals(player))
    {
      playerAttack = false;
      if (!GameUtil.enabled)
      {
        return;
      }
    }
    else
    {
      bossTarget = g2;
      rankLevel = 0;
    }

    if (g2.locked)
    {
      return;
    }

    if (g2.freezeTimer > 0)
    {
      return;
    }

    // Unit type 3 is never staggered or given effectValues here. It only adds to comboCount.
    if (g2.unitType != 3)
    {
      if (eff.skillType != 22)
      {
        byte nextState = 4;
        g2.actionState = nextState;
      }

      if (eff.skillType == 8 || eff.skillType == 24 || eff.skillType == 30)
      {
        g2.effectValues = new short[] { 10, 8, 6, 0, 0, 0, 0 };
      }
      else if (eff.skillType == 6 || eff.skillType == 32 || eff.skillType == 1)
      {
        g2.effectValues = new short[] { 10, 8, 6, 0, 0, 0, 0 };
      }
      else if (eff.skillType == 2)
      {
        g2.effectValues = new short[] { 6, 4, 2, 0, 0, 0, 0 };
      }
      else if (eff.skillType == 29)
      {
        g2.effectValues = new short[] { 5, 4, 3, 0, 0, 0, 0 };
      }
      else if (eff.skillType == 37)
      {
        g2.effectValues = new short[] { 5, 4, 3, 0, 0, 0, 0 };
      }
      else
      {
        g2.effectValues = new short[] { 0, 0, 0, 0, 0, 0, 0 };
      }

      if (eff.effectType == 6)
      {
        // A secondaryPower of 3 gives 36.
        g2.knockback = (short) (eff.secondaryPower * 12);
        g2.attackIndex = 0;
        g2.hitFlash = true;
      }
    }
    else
    {
      comboCount++;
    }

    g2.actionType = 1;

    if (eff.origin.equals(player))
    {
      GameState.totalHits++;
    }

    int damage = 0;
    boolean fullDamage = false;
    int finalDamage;

    GameState g3 = (GameState) eff.origin;

    // Skill damage scales with the skill's power percentage
    if (playerAttack)
    {
      int power = g3.getPower() + g3.bonusAttack;
      // Armor is subtracted from the unscaled power. With power 200, skill power 150 and 250
      // armor, this gives -(300 - 50) = -250.
      int dice1 = -((power * eff.power) / 100 - power * g2.armorRating / 1000);
      int dice4 = GameUtil.randomBetween(95, 105);

      finalDamage = (dice4 * dice1) / 100;

      // Critical hit check
      if (GameUtil.random(g3.getDefense() + g3.bonusEvade) > GameUtil.random(g2.evadeStat))
      {
        fullDamage = true;

        // In modes other than 0 and 1, fullDamage is set but the damage is not scaled.
        if (mode == 0)
        {
          finalDamage = (finalDamage * (200 + GameState.critBonus)) / 100;
        }
        else if (mode == 1)
        {
          finalDamage = (finalDamage * (150 + GameState.critBonus)) / 100;
        }

        setShake(1, 4, 2);
      }
    }
    else
    {
      if (g3.attack > 0)
      {
        damage = 0 - Math.max(0, ((g3.attack * eff.power) / 100) - g2.getArmor() - g2.bonusDefense);
      }

      if (g3.defense > 0)
      {
        // For skills, the defense-scaled part is reduced by the target's resist rather than by its
        // armor.
        damage = damage - Math.max(0, ((g3.defense * eff.power) / 100) - g2.getResist());
      }

      int tempDamage = -(g3.attack + g3.defense) * 15 / 100;

      finalDamage = Math.min(tempDamage, damage);

      if (GameUtil.random(1000) < g3.critRate)
      {
        fullDamage = true;
        finalDamage = (finalDamage * 15) / 10;
      }
    }

    // Every hit deals at least one point
    if (finalDamage >= 0)
    {
      finalDamage = -1;
    }

    g2.changeHp(finalDamage);
    g2.showDamage(finalDamage, fullDamage);

    if (fullDamage)
    {
      addEffectSprite(0, 1, g2, 1);
    }
    else
    {
      addEffectSprite(0, 0, g2, 1);
    }

    // In chapter 4 a unit at zero HP is not put into state 5 here.
    if (g2.hp <= 0 && chapter != 4)
    {
      if (g2.unitType == 3)
      {
        autoSave = false;
      }

      g2.actionState = 5;
      needsRedraw = true;
    }
  }
}
