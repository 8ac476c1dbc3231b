package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

public final class GameWorld extends GameObject implements CommandHandler {
  public static byte mode = 0;
  public static byte stage;
  public CopyDateView battle;
  public static TileMap camera;
  private static byte cameraSpeed = 8;
  private static short scrollX;
  private static short cursorX;
  private static Character focusSprite;
  private static MenuForm pendingScript;
  private static Character[] sprites;
  public static Actor player;
  private static Vector actors = new Vector<>();
  private static Vector dropSprites = new Vector<>();
  private static Vector items = new Vector<>();
  public static byte chapter;
  private static MenuForm activeNpc;
  private static MenuForm dialogScreen;
  public static MenuForm activeScript;
  private static String lastMessage;
  public static boolean paused;
  public static boolean autoRun;
  private static boolean running = true;
  private static Vector bufferedList;
  private static byte loadStage;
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
  private static byte[] mapData;
  public static SkillEffect activeBattle;
  public static Npc activeDialog;
  private static boolean enemyVisible;
  private static boolean hasNpcs;
  private static boolean needsRedraw;
  private static boolean autoPlay;
  public static Vector missions;
  public static boolean bossActive;
  private static String archivesTitle;
  private boolean active2 = true;
  private boolean dead = false;
  private boolean active3 = true;
  private AnimSprite infoPanel;

  // loading mode: 1 builds a fresh level, 2 restores one from the saved message
  private byte equipSlot;
  private static String[] buttonLabels;
  private static byte cursorIndex;
  private boolean confirmPending;
  private boolean hasUnits;
  /**
   * Per-slot kind: 1 is an item, 2 is a skill. keyPressed holds the matching storage or skill
   * index.
   */
  public static byte[] keyStates;
  public static byte[] keyPressed;
  private static Item[] itemSlots;
  private static int frameCount2;
  private boolean cueFlag;
  public static boolean cheatsEnabled;
  private static Message reader;
  private static String heroName;
  private static short[][] gridCells;
  private static byte[] frameIndex;
  private static short[] dropRates;
  private static byte[][] pathSlots;
  private short defenseValue;

  public final void update() {
    if (!BeginMidlet.paused) {
      switch (equipSlot) {
        case 1:
          switch (subState) {
            case 1:
              DrawUtil.releaseAll();
              confirmPending = false;
              hasUnits = false;
              cueFlag = false;
              loadStage = 0;
              setShake(0, 2, 0);
              enemyVisible = true;
              running = true;
              PanelUtil.flag = true;
              gridCells = null;
              frameIndex = null;
              dropRates = null;
              resetLevel();
              GameConfig.stopMusic(false);
              // The old map is released and its reference dropped before System.gc, ahead of
              // building a new TileMap in step 3.
              if (camera != null) {
                camera.release();
                camera = null;
              }
              System.gc();
              break;

            case 3:
              // Map loading is split over steps 3 to 5, so each update call does part of it and
              // the progress bar moves between them.
              camera = new TileMap();
              camera.setListener(this);
              camera.open(heroName);
              camera.loadStep(0);
              break;

            case 4:
              camera.loadStep(1);
              break;

            case 5:
              camera.loadStep(2);
              camera.loadStep(3);
              camera.setViewSize(GameConfig.screenWidth, GameConfig.screenHeight);
              bossActive = true;
              mapLeft = 0;
              mapMinY = 0;
              cameraY = camera.mapPixelWidth;
              cameraX = camera.mapPixelHeight;
              paused2 = false;
              areaX = camera.mapPixelHeight;
              areaY = camera.mapPixelWidth;
              cursorY = 0;
              cursorX2 = 0;
              // A pending script is marked running and then detached from activeScript.
              if (activeScript != null) {
                activeScript.running = true;
                activeScript = null;
              }
              hasNpcs = true;
              break;

            case 10:
              // Applies the same loadStage image shift as the restore path; loadStage was set to 0
              // in step 1.
              if (camera != null) camera.shiftTileSetIds(loadStage);
              buildMinimap();
              int size = dropSprites.size();
              for (int index = 0; index < size; ++index) {
                Character sprite = (Character) dropSprites.elementAt(index);
                DrawUtil.unloadImage(sprite.graphic.imageId);
                sprite.graphic.imageId += loadStage;
                DrawUtil.loadImage(sprite.graphic.imageId);
              }
              if (battle != null) {
                DrawUtil.loadImage(71);
                DrawUtil.loadImage(19);
                DrawUtil.loadImage(20);
                DrawUtil.loadImage(21);
                DrawUtil.loadImage(22);
                DrawUtil.loadImage(23);
                infoPanel = DrawUtil.loadSprite("/xgg.sprite", "xgg", false);
                DrawUtil.loadImage(9);
              }
              DrawUtil.loadImage(DrawUtil.defaultImageId());
              rebuildSpriteList(enemyVisible);
              autoRun = false;
              break;
          }
          // step 9 waits here until another part advances it
          if ((subState < 9) || (subState >= 10)) subState += 1;
          break;

        case 2:
          try {
            switch (subState) {
              case 1:
                DrawUtil.releaseAll();
                TextUtil.reset();
                confirmPending = false;
                hasUnits = false;
                cueFlag = false;
                gridCells = null;
                frameIndex = null;
                dropRates = null;
                resetLevel();
                GameConfig.stopMusic(false);
                if (camera != null) {
                  camera.release();
                  camera = null;
                }
                // The saved message is read across steps 1, 5, 7, 9 and 10 in one fixed order, and
                // that order must match the order it was written in.
                mode = reader.readSignedByte();
                heroName = reader.readUTF();
                setHeroName(reader.readUTF());
                break;

              case 3:
                camera = new TileMap();
                camera.setListener(this);
                camera.open(heroName);
                camera.loadStep(0);
                camera.loadStep(1);
                break;

              case 4:
                camera.loadStep(2);
                break;

              case 5:
                camera.loadStep(3);
                camera.loadStep(4);
                camera.setViewSize(GameConfig.screenWidth, GameConfig.screenHeight);
                mapLeft = reader.readShort();
                mapMinY = reader.readShort();
                cameraY = reader.readShort();
                cameraX = reader.readShort();
                paused2 = reader.readBoolean();
                cursorX2 = reader.readShort();
                cursorY = reader.readShort();
                areaY = reader.readShort();
                areaX = reader.readShort();
                break;

              case 7:
                player = null;
                createPlayer();
                // Arguments are evaluated left to right, so the first saved short goes to the
                // first argument.
                player.setPosition(reader.readShort(), reader.readShort());
                player.facing = reader.readSignedByte();
                player.blocked = reader.readBoolean();
                player.setAction(4);
                readState(reader);
                player.updateFacing(true);
                loadItemData(reader);
                break;

              case 9:
                loadProps(reader);
                loadNpcs(reader);
                loadActors(reader);
                loadMapInfo(reader);
                loadTileLinks();
                break;

              case 10:
                autoRun = true;
                chapter = 1;
                scrollToActor();
                demoMode = reader.readBoolean();
                enemyVisible = reader.readBoolean();
                running = reader.readBoolean();
                PanelUtil.flag = reader.readBoolean();
                rebuildSpriteList(enemyVisible);
                // Kind and id are stored interleaved per slot, and keyPressed must be at least as
                // long as keyStates.
                for (int i2 = 0; i2 < keyStates.length; ++i2) {
                  keyStates[i2] = reader.readSignedByte();
                  keyPressed[i2] = reader.readSignedByte();
                }
                // Only column 1 of each pathSlots row is restored.
                for (int i2 = 0; i2 < pathSlots.length; ++i2) {
                  pathSlots[i2][1] = reader.readSignedByte();
                }
                frameCount2 = reader.readInt();
                byte has = reader.readSignedByte();
                if (has == 1) {
                  battle = new CopyDateView(this);
                  battle.load(reader);
                  // The defense is cached from the restored battle view at load time.
                  defenseValue = (short) battle.defense;
                }
                readGlobals(reader);
                hasNpcs = true;
                ScriptBridge.lastScript = reader.readUTF();
                bossActive = reader.readBoolean();
                loadStage = reader.readSignedByte();
                // Tile sets and drop sprite images are offset by loadStage. Each image is unloaded
                // under its old id before the shift; for example, id 30 with loadStage 2 reloads
                // as 32.
                camera.shiftTileSetIds(loadStage);
                int size = dropSprites.size();
                for (int i2 = 0; i2 < size; ++i2) {
                  Character sprite = (Character) dropSprites.elementAt(i2);
                  DrawUtil.unloadImage(sprite.graphic.imageId);
                  sprite.graphic.imageId += loadStage;
                  DrawUtil.loadImage(sprite.graphic.imageId);
                }
                GameConfig.playMusic(reader.readUTF(), -1);
                short skillCount = reader.readShort();
                // Entries whose presence flag is false stay null.
                PanelUtil.skills = new SkillSlot[skillCount];
                for (int i2 = 0; i2 < PanelUtil.skills.length; ++i2) {
                  if (reader.readBoolean()) {
                    PanelUtil.skills[i2] = new SkillSlot();
                    PanelUtil.skills[i2].kind = reader.readSignedByte();
                    PanelUtil.skills[i2].tier = reader.readSignedByte();
                    PanelUtil.skills[i2].grade = reader.readSignedByte();
                    PanelUtil.skills[i2].name = reader.readUTF();
                    PanelUtil.skills[i2].note = reader.readUTF();
                    PanelUtil.skills[i2].effectText = reader.readUTF();
                    PanelUtil.skills[i2].cost = reader.readInt();
                    PanelUtil.skills[i2].duration = reader.readInt();
                    PanelUtil.skills[i2].stackLimit = reader.readSignedByte();
                    PanelUtil.skills[i2].stackSize = reader.readSignedByte();
                    PanelUtil.skills[i2].slot = reader.readSignedByte();
                    PanelUtil.skills[i2].quality = reader.readSignedByte();
                    PanelUtil.skills[i2].value = reader.readInt();
                    PanelUtil.skills[i2].maxValue = reader.readInt();
                    registerTarget(PanelUtil.skills[i2]);
                  }
                }
                // This must come after the skill loop. When slot 5 holds a skill (kind 2), the
                // player's effect is rebuilt from the skills just read, with keyPressed[5] as the
                // index.
                if (keyStates[5] == 2) {
                  SkillSlot skillSlot = PanelUtil.skills[keyPressed[5]];
                  // This local hides the battle field, which keeps the CopyDateView loaded above.
                  SkillEffect battle = new SkillEffect(null, player);
                  battle.setSkill(skillSlot);
                  player.skillEffect = battle;
                }
                // Without this block, the previous PanelUtil table values are kept.
                if (reader.readBoolean()) {
                  short tableCount = reader.readShort();
                  PanelUtil.tableRows = new String[tableCount][6];
                  for (int i2 = 0; i2 < tableCount; ++i2) {
                    PanelUtil.tableRows[i2][0] = reader.readUTF();
                    PanelUtil.tableRows[i2][1] = reader.readUTF();
                    PanelUtil.tableRows[i2][2] = reader.readUTF();
                    PanelUtil.tableRows[i2][3] = reader.readUTF();
                    PanelUtil.tableRows[i2][4] = reader.readUTF();
                    PanelUtil.tableRows[i2][5] = reader.readUTF();
                  }
                  PanelUtil.tableOffset = reader.readInt();
                  PanelUtil.tableEnabled = reader.readBoolean();
                }
                cheatsEnabled = reader.readBoolean();
                Actor.attackPower = reader.readInt();
                Actor.defense = reader.readInt();
                PanelUtil.tableFlag = reader.readBoolean();
                // This is the last read from the saved message; everything after it uses state
                // already loaded.
                reader.close();
                // The battle images and info panel are loaded only when a saved CopyDateView was
                // restored.
                if (battle != null) {
                  DrawUtil.loadImage(71);
                  DrawUtil.loadImage(19);
                  DrawUtil.loadImage(20);
                  DrawUtil.loadImage(21);
                  DrawUtil.loadImage(22);
                  DrawUtil.loadImage(23);
                  infoPanel = DrawUtil.loadSprite("/xgg.sprite", "xgg", false);
                  DrawUtil.loadImage(9);
                }
                DrawUtil.loadImage(DrawUtil.defaultImageId());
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
    DrawUtil.fillRect((byte) 1, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, true, 0, 0, 2000);
    if (buttonLabels == null) {
      buttonLabels = new String[]{"所获得副本评价星级越高，得到的奖励也越珍贵", "提箱的品质分为“青铜”“白银”“黑铁”“黄金”“白金”", "闪光弹可以让敌人暂时头晕目眩", "想穿梭在敌人的枪林弹雨之中？“翻滚”可以躲避敌人的子弹", "武器装备可以找专业的工匠进行改装和拆分", "某些情况下匕首将比子弹更加致命", "副本评价星级将取决于作战素养，其中包括杀敌，连续命中与受伤"};
      // A random tip is chosen once, when the table is first built.
      cursorIndex = (byte) TextUtil.randomInt(buttonLabels.length);
    }
    TextUtil.drawWrapped(buttonLabels[cursorIndex], 20, GameConfig.screenHeight / 2 - 30, GameConfig.screenWidth - 40, 0, 16777215, 2000);
    // Step 12 ends loading: subState is left at 11 and state switches to 1.
    if (subState >= 12) {
      // With seven tips, length / 2 is 3, so the next tip index falls in 0..2; from index 5 it
      // becomes (5 + 1) % 3 = 0.
      if (buttonLabels != null) cursorIndex = (byte) ((cursorIndex + 1) % (buttonLabels.length / 2));
      Actor.target = null;
      TextUtil.release();
      subState = 11;
      state = 1;
    }
    DrawUtil.drawImage(158, GameConfig.screenWidth / 2, GameConfig.screenHeight - 10, 6);
    // The bar grows 10 px per step from 55 px left of centre, reaching 110 px (centred) at step
    // 11.
    DrawUtil.fillRect((byte) 1, GameConfig.screenWidth / 2 - 55, GameConfig.screenHeight - 18, 10 * subState, 2, true, 0, 5497087, 2000);
    DrawUtil.drawLine(GameConfig.screenWidth / 2 - 55, GameConfig.screenHeight - 18, GameConfig.screenWidth / 2 - 55 + 10 * subState, GameConfig.screenHeight - 18, 0, 1934065, 2000);
    new StringBuffer().append("").append(9 * subState + 1).append("%").toString();
  }

  public static void addItem(Item item) {
    items.addElement(item);
    needsRedraw = true;
  }

  /**
   * Item.sharedSprite is cleared before removal; needsRedraw marks the item list as changed.
   */
  private static void removeItem(Item item) {
    Item.sharedSprite = null;
    items.removeElement(item);
    needsRedraw = true;
  }

  /**
   * Always marks the slot as kind 2, with id used as its index into PanelUtil.skills. Only slot 5
   * rebinds the player's skill effect at once.
   */
  public static void assignSlot(int slot, int argument, int id) {
    keyStates[slot] = 2;
    keyPressed[slot] = (byte) id;
    switch (keyStates[slot]) {
      case 1:
        itemSlots[slot] = Item.storage[id];
        break;

      case 2:
        if (slot == 5) {
          SkillSlot skillSlot = PanelUtil.skills[keyPressed[slot]];
          SkillEffect battle = new SkillEffect(null, player);
          battle.setSkill(skillSlot);
          player.skillEffect = battle;
        }
        break;
    }
  }

  /**
   * Kind 1 uses the item held in the slot; kind 2 casts the skill its id indexes.
   */
  private void useSlot(int slot) {
    switch (keyStates[slot]) {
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
        if (running && !player.blocked) {
          SkillSlot skillSlot = PanelUtil.skills[keyPressed[slot]];
          // A skill can be cast only while its value is 0 or below, and casting sets it to
          // maxValue. The cast itself sets player.state to 3, so a second cast cannot start during
          // one.
          if ((player.state != 3) && (player.state != 90) && (player.state != 100) && (activeBattle == null) && (skillSlot.value <= 0)) {
            // This is integer maths: cost 50, strength 120 and duration 10 give 50 * 120 / 100 +
            // 10 = 70.
            int cost = skillSlot.cost * player.strength / 100 + skillSlot.duration;
            // Energy is checked, and later spent, only when TextUtil.costEnabled and autoPlay are
            // both set.
            if (player.energy < cost && TextUtil.costEnabled && autoPlay) {
              // The warning is added only when the dialog line list is empty.
              if (GameConfig.dialogLines.size() == 0) {
                GameConfig.addDialogLine("精力值不足", 2000, 500);
              }
              break;
            }
            SkillEffect battle = new SkillEffect(this, player);
            battle.setSkill(skillSlot);
            skillSlot.value = skillSlot.maxValue;
            activeBattle = battle;
            player.state = 3;
            // paused takes the old autoRun value before autoRun is cleared.
            paused = autoRun;
            autoRun = false;
            player.stance = 3;
            player.busy = false;
            if (TextUtil.costEnabled && autoPlay) {
              // Energy is spent by applying the cost as negative damage.
              player.applyDamage(-cost);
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
}
