package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 场景游戏画布
public final class SaveData extends GameCanvasBase implements CommandHandler {

   public static byte mode = 0;
   public static byte phase;
   public CopyDateView battleView;
   public static GameMap camera;
   private static byte stepCount = 8;
   private static byte copyIndex;
   private static Character focusSprite;
   private static Character[] sprites;
   public static Actor player;

   public static Vector actors = new Vector();
   private static Vector actors2 = new Vector();
   private static Vector enemies = new Vector();
   private static Vector effectSprites = new Vector();
   private static Vector bullets = new Vector();

   private static boolean running = true;

   private static Vector bufferedList;
   private static byte loadStage;
   private static String lastHotspot;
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
   private static Vector floatingTexts;
   private static byte[] mapData;
   private static int[][] messageColors;
   private static boolean enemyVisible;

   private static boolean autoPlay;

   public static Vector missions;
   public static short[][] missionNpcs;

   public static boolean bossActive;
   private static boolean autoMove;
   private boolean active2 = true;
   private boolean dead = false;
   private byte equipSlot;
   public static byte[] keyStates;
   public static byte[] keyPressed;
   private static int frameCount2;
   private byte[][] minimap;
   private short actorTileX;
   private short actorTileY;
   private byte savedTile;
   private Image bgImage;
   public static boolean cheatsEnabled;
   private int bannerY = 50;
   private int playerStartX;
   private int playerStartY;

   private static Message reader;

   private static String heroName;
   private static String heroTitle;
   private static short killCount;
   private static short deathCount;
   private static byte dialogState;
   private static boolean messageShown;

   public static String[] menuTexts;
   private static byte[][] pathSlots;

   /**
    * Marks each tile: 1 means some layer has a non-solid tile there, 0 means none does, 2 means an
    * object, 3 means the player. Pixels map to tiles by /16, so x = 40 gives column 2.
    */
   private void buildMinimap() {
      if (camera == null) {
         return;
      }
      minimap = new byte[camera.getTileCols()][camera.getTileRows()];
      int layerCount = camera.getLayerCount();

      for (int layer = 0; layer < layerCount; layer++) {
         for (int col = 0; col < minimap.length; col++) {
            for (int row = 0; row < minimap[col].length; row++) {
               Tile tile;
               if ((tile = camera.getTileAt(layer, col, row)) != null
                       && !tile.isSolid()) {
                  minimap[col][row] = 1;
               }
            }
         }
      }

      SpriteReader[] objects = camera.getObjects();

      for (int i = 0; i < objects.length; i++) {
         SpriteReader spriteA;
         SpriteReader spriteB;
         minimap[(spriteA = objects[i]).x][(spriteB = objects[i]).y] = 2;
      }

      if (player != null) {
         Actor hero;
         actorTileX = (short) ((hero = player).x / 16);
         Actor hero2;
         actorTileY = (short) ((hero2 = player).y / 16);
         // The player's original mark is kept in savedTile before 3 overwrites it. Only the upper
         // bounds are checked here.
         if (actorTileX < minimap.length && actorTileY < minimap[actorTileX].length) {
            savedTile = minimap[actorTileX][actorTileY];
            minimap[actorTileX][actorTileY] = 3;
         }
      }

   }

   public final void paintMinimap(Graphics graphics) {
      if (minimap != null && camera != null) {
         int startCol = camera.scrollX / 16;
         int startRow = camera.scrollY / 16;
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

         Image image = DrawUtil.loadImage(178);
         int selectedIndex;
         // The banner rises 2 pixels per paint and jumps back to 51 once it drops below 1.
         if (bannerY < 1) {
            selectedIndex = 51;
            bannerY = 51;
         } else {
            bannerY = selectedIndex = bannerY - 2;
         }

         graphics.drawImage(image, 4, selectedIndex, 0);

         if (bgImage == null) {
            bgImage = DrawUtil.loadImage(174);
         }

         PanelUtil.drawFramed(graphics, bgImage, 1, 1, 60, 50, false, 0);
      }
   }

   private static void drawFloatingTexts(int x, int y) {
      int count = floatingTexts.size();
      int shown = 0;

      // Walks from the newest entry backwards, so removing element i never skips one.
      // floatingTexts, mapData and messageColors are parallel and must always keep the same length
      // and order.
      for (int i = count - 1; i >= 0; --i) {
         // Each entry's byte in mapData is its countdown: it drops by one on every call, the text
         // is drawn only once it reaches zero or below, and the entry is dropped once it passes
         // -15.
         mapData[i]--;
         ++shown;
         if (mapData[i] <= 0) {
            String text = (String) floatingTexts.elementAt(i);
            int sx;
            int sy;
            // The two newest entries use colour columns 0 and 1; older ones use columns 2 and 3.
            // Only the four newest are drawn at all.
            if (shown <= 2) {
               sx = messageColors[i][0];
               sy = messageColors[i][1];
            } else {
               sx = messageColors[i][2];
               sy = messageColors[i][3];
            }

            if (shown <= 4) {
               // A -1 in column 0 marks an outlined line: a dark copy offset by one pixel under a
               // white copy. Line i sits (fontHeight + 2) * i pixels above y.
               if (messageColors[i][0] != -1) {
                  PanelUtil.drawFloatingText(text, x, y + 1 - (GameScreen.fontHeight + 2) * i, sy, sx, 1, 2000);
               } else {
                  DrawUtil.drawText(text, x, y + 1 - (GameScreen.fontHeight + 2) * i, 1, 3551178, 2000);
                  DrawUtil.drawText(text, x - 1, y - (GameScreen.fontHeight + 2) * i, 1, 16777215, 2000);
               }
            }

            // 显示结束后移除该条文字
            if (mapData[i] < -15) {
               floatingTexts.removeElementAt(i);

               // Both side arrays are rebuilt one shorter without slot i, keeping them aligned
               // with floatingTexts after the removal.
               byte[] oldTimers = mapData;
               mapData = new byte[mapData.length - 1];
               System.arraycopy(oldTimers, 0, mapData, 0, i);
               System.arraycopy(oldTimers, i + 1, mapData, i,
                       mapData.length - i);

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
      switch (player.facing) {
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
      int targetX = player.x - GameScreen.screenWidth / 2 + offsetX;
      int targetY = player.y - GameScreen.screenHeight / 2 + offsetY;

      // 限制在地图边界内
      int clampedX = Math.max(targetX, mapLeft);
      int clampedY = Math.max(targetY, mapMinY);
      int finalX = Math.min(clampedX, cameraY - GameScreen.screenWidth);
      int finalY = Math.min(clampedY, cameraX - GameScreen.screenHeight);

      camera.setScroll(finalX, finalY);
      copyIndex = 2;
      focusSprite = player;

   }

   /**
    * The name is stored as heroTitle, and the kill, death and dialog counters start again from
    * zero.
    */
   private static void setHeroName(String name) {
      heroTitle = name;
      killCount = 0;
      deathCount = 0;
      dialogState = 0;
      messageShown = true;
   }

   /**
    * Record stores are named "dxc_record" plus the slot number. The old store is deleted first so
    * the new one starts empty.
    */
   public static void saveRecord(int slot) {
      reader = new Message();
      Message.delete(new StringBuffer().append("dxc_record").append(slot).toString());
      reader.open(new StringBuffer().append("dxc_record").append(slot).toString(), 6);
      // Section order: state, globals, then the script name, one flag, load stage, music, panel
      // slots, panel cells and the trailing totals. Loading must read them in this order.
      writeState(reader);
      writeGlobals(reader);

      try {
         reader.writeUTF(ScriptBridge.lastScript);
         // The one boolean written here comes from a different source depending on hudHidden, so
         // its meaning depends on the screen state at save time.
         if (GameScreen.hudHidden) {
            reader.writeBoolean(GameScreen.savedMapFlag);
         } else {
            reader.writeBoolean(bossActive);
         }

         reader.writeByte(loadStage);
         reader.writeUTF(GameScreen.musicPath);
         reader.writeShort(PanelUtil.panelSlots.length);

         for (int i = 0; i < PanelUtil.panelSlots.length; ++i) {
            if (PanelUtil.panelSlots[i] == null) {
               reader.writeBoolean(false);
            } else {
               reader.writeBoolean(true);
               reader.writeRawByte(PanelUtil.panelSlots[i].slotX);
               reader.writeRawByte(PanelUtil.panelSlots[i].slotY);
               reader.writeRawByte(PanelUtil.panelSlots[i].slotKind);
               reader.writeUTF(PanelUtil.panelSlots[i].slotName);
               reader.writeUTF(PanelUtil.panelSlots[i].slotText);
               reader.writeUTF(PanelUtil.panelSlots[i].slotIcon);
               reader.writeInt(PanelUtil.panelSlots[i].slotValueA);
               reader.writeInt(PanelUtil.panelSlots[i].slotValueB);
               reader.writeRawByte(PanelUtil.panelSlots[i].slotW);
               reader.writeRawByte(PanelUtil.panelSlots[i].slotH);
               reader.writeRawByte(PanelUtil.panelSlots[i].slotFlag);
               reader.writeRawByte(PanelUtil.panelSlots[i].slotTick);
               reader.writeInt(PanelUtil.panelSlots[i].slotCount);
               reader.writeInt(PanelUtil.panelSlots[i].slotExtra);
            }
         }

         // A false flag means no cell table follows. A true flag is followed by the count, six
         // strings per cell, then the count and flag.
         if (PanelUtil.panelCells == null) {
            reader.writeBoolean(false);
         } else {
            reader.writeBoolean(true);
            short cellTotal = (short) PanelUtil.panelCells.length;
            reader.writeShort(cellTotal);

            for (int i = 0; i < cellTotal; ++i) {
               reader.writeUTF(PanelUtil.panelCells[i][0]);
               reader.writeUTF(PanelUtil.panelCells[i][1]);
               reader.writeUTF(PanelUtil.panelCells[i][2]);
               reader.writeUTF(PanelUtil.panelCells[i][3]);
               reader.writeUTF(PanelUtil.panelCells[i][4]);
               reader.writeUTF(PanelUtil.panelCells[i][5]);
            }

            reader.writeInt(PanelUtil.panelCount);
            reader.writeBoolean(PanelUtil.panelFlag);
         }

         reader.writeBoolean(cheatsEnabled);
         reader.writeInt(Actor.totalGold);
         reader.writeInt(Actor.totalKills);
         reader.writeBoolean(PanelUtil.panelSaved);
      } catch (IOException e) {
         IOException ex = e;
         e.printStackTrace();
      }


      // The label is set only for mode 0. In any other mode StringBuffer appends the text "null".
      String label = null;
      if (mode == 0) {
         label = "法莫";
      }

      menuTexts[slot] = new StringBuffer().append(label).append("  ").append("等级 ").append(player.level).append("   ").append(heroTitle).toString();
      System.out.println(new StringBuffer().append("-----").append(heroTitle).toString());
      // The store is closed only after the slot's menu text has been built.
      reader.close();
      saveRecordNames();
      saveBuyRecord();


      GameScreen.nextDialogLine();
   }

   public final boolean loadRecord(int slot) {
      boolean opened;
      // Returns false, with no screen changes, when the slot's record cannot be opened.
      if (!(opened = (reader = new Message()).open(new StringBuffer().append("dxc_record").append(slot).toString(), 1))) {
         return false;
      }

      GameScreen.clearScreens();

      PanelUtil.panelReady = true;
      equipSlot = 2;



      restoreState(0);
      GameScreen.pushScreen(this);

      return true;
   }

   private static void writeGlobals(Message writer) {
      try {
         for (int i = 0; i < Settings.equipped.length; ++i) {
            if (Settings.equipped[i] == null) {
               writer.writeRawByte(0);
            } else {
               writer.writeRawByte(1);
               Settings.equipped[i].writeTo(writer);
            }
         }

         int length = Settings.storage.length;
         writer.writeShort(length);

         for (int i = 0; i < length; ++i) {
            if (Settings.storage[i] == null) {
               writer.writeRawByte(0);
            } else {
               writer.writeRawByte(1);
               Settings.storage[i].writeTo(writer);
               writer.writeShort(Settings.storage[i].quantity);
            }
         }

         writer.writeInt(Settings.gold);
         writer.writeInt(Settings.coinTotal);
         writer.writeRawByte(Settings.equipCount);
         writer.writeRawByte(Settings.propCount);
         writer.writeRawByte(Settings.consumeCount);
         writer.writeRawByte(Settings.taskCount);
      } catch (Exception e) {
         // Any exception ends this section silently, and the caller goes on writing after it, so
         // the rest of the record no longer lines up with readGlobals.
         return;
      }

   }

   /**
    * Reads exactly what writeGlobals wrote, in the same order. equipped is always rebuilt with 5
    * slots because no count was stored, so writeGlobals must also write exactly 5.
    */
   private static void readGlobals(Message in) {
      try {
         Settings.equipped = new Settings[5];

         for (int i = 0; i < Settings.equipped.length; ++i) {
            byte flag;
            // Only a flag of exactly 1 fills a slot; any other value leaves it null.
            if ((flag = in.readSignedByte()) == 1) {
               Settings.equipped[i] = new Settings();
               Settings.equipped[i].readFrom(in);
            }
         }

         short count;
         Settings.storage = new Settings[count = in.readShort()];

         for (int i = 0; i < count; ++i) {
            byte flag;
            if ((flag = in.readSignedByte()) == 1) {
               Settings.storage[i] = new Settings();
               Settings.storage[i].readFrom(in);
               Settings.storage[i].quantity = in.readShort();
            }
         }

         Settings.gold = in.readInt();
         Settings.coinTotal = in.readInt();
         // Counts come back as signed bytes, so each must stay within -128..127 to round-trip.
         Settings.equipCount = in.readSignedByte();
         Settings.propCount = in.readSignedByte();
         Settings.consumeCount = in.readSignedByte();
         Settings.taskCount = in.readSignedByte();
      } catch (Exception ex) {
         Exception e = ex;
         e.printStackTrace();
      }

   }

   /**
    * Writes one fixed sequence that the loader reads back field by field, so adding, removing or
    * reordering a write here changes the record format.
    */
   private static void writeState(Message out) {
      try {
         out.writeRawByte(mode);
         out.writeUTF(heroName);
         out.writeUTF(heroTitle);
         out.writeShort(mapLeft);
         out.writeShort(mapMinY);
         out.writeShort(cameraY);
         out.writeShort(cameraX);
         out.writeBoolean(paused2);
         out.writeShort(cursorX2);
         out.writeShort(cursorY);
         out.writeShort(areaY);
         out.writeShort(areaX);
         out.writeShort(player.x);
         out.writeShort(player.y);
         out.writeRawByte(player.facing);
         out.writeBoolean(player.isBlocked);
         // This player block must match readPlayerStats field for field and in type. A failure is
         // only logged, and writing goes on with the next block.
         Message playerOut = out;

         try {
            playerOut.writeUTF(player.actorName);
            playerOut.writeShort(player.level);
            playerOut.writeInt(player.exp);
            playerOut.writeInt(player.getMaxHp());
            playerOut.writeInt(player.hp);
            playerOut.writeInt(player.mp);
            playerOut.writeShort(player.attack);
            playerOut.writeShort(player.defense);
            playerOut.writeShort(player.agility);
            playerOut.writeShort(player.statusA);
            playerOut.writeShort(player.statusB);
            playerOut.writeShort(player.statusC);
            playerOut.writeShort(player.statusD);
            playerOut.writeShort(player.strength);
            playerOut.writeShort(player.vitality);
            playerOut.writeShort(player.intellect);
            playerOut.writeShort(player.luck);
            playerOut.writeInt(player.skillPoints);
            playerOut.writeInt(player.goldCarried);
            playerOut.writeShort(Actor.statusE);
            playerOut.writeShort(player.charm);
            playerOut.writeShort(Actor.statusF);
            playerOut.writeShort(Actor.statusG);
            playerOut.writeShort(Actor.statusH);
            playerOut.writeShort(Actor.statusI);
            playerOut.writeBoolean(player.flagged);
         } catch (Exception ee) {
            Exception ex = ee;
            ee.printStackTrace();
         }

         Message listOut = out;

         try {
            int length = BoxUtil.boxIds.length;
            listOut.writeShort(length);

            int j;
            for (j = 0; j < length; ++j) {
               listOut.writeShort(BoxUtil.boxIds[j]);
            }

            length = BoxUtil.boxFlags.length;
            listOut.writeShort(length);

            for (j = 0; j < length; ++j) {
               listOut.writeRawByte(BoxUtil.boxFlags[j]);
            }

            int size = missions.size();
            // The mission count and each missionNpcs length are stored in one byte, so these lists
            // must stay within byte range.
            listOut.writeRawByte(size);

            for (j = 0; j < size; ++j) {
               Bubble bubble = (Bubble) missions.elementAt(j);
               listOut.writeRawByte(bubble.countA);
               listOut.writeRawByte(bubble.countB);
               listOut.writeRawByte(bubble.typeId);
               listOut.writeRawByte(bubble.shape);
               listOut.writeUTF(bubble.titleText);
               listOut.writeUTF(bubble.bodyText);
               listOut.writeUTF(bubble.footText);
               listOut.writeUTF(bubble.iconText);
               listOut.writeUTF(bubble.soundText);
               listOut.writeBoolean(bubble.wrap);
               listOut.writeRawByte(bubble.posX);
               listOut.writeRawByte(bubble.posY);
               listOut.writeRawByte(bubble.sizeW);
               int k;
               // Only countA entries of the a-arrays and countB entries of the b-arrays are
               // written, so each array must hold at least that many elements.
               if (bubble.countA > 0) {
                  for (k = 0; k < bubble.countA; ++k) {
                     listOut.writeRawByte(bubble.ax[k]);
                     listOut.writeRawByte(bubble.ay[k]);
                     listOut.writeRawByte(bubble.aw2[k]);
                     listOut.writeUTF(bubble.aText[k]);
                  }
               }

               if (bubble.countB > 0) {
                  for (k = 0; k < bubble.countB; ++k) {
                     listOut.writeRawByte(bubble.bx[k]);
                     listOut.writeRawByte(bubble.by[k]);
                     listOut.writeRawByte(bubble.bw[k]);
                     listOut.writeUTF(bubble.bText[k]);
                  }
               }
            }

            if (missionNpcs == null) {
               listOut.writeRawByte(0);
            } else {
               listOut.writeRawByte(1);
               listOut.writeRawByte(missionNpcs.length);

               for (j = 0; j < missionNpcs.length; ++j) {
                  listOut.writeShort(missionNpcs[j][0]);
                  listOut.writeShort(missionNpcs[j][1]);
               }
            }
         } catch (Exception ee) {
            Exception ex = ee;
            ee.printStackTrace();
         }

         Message restOut = out;
         writeItems(out);
         writeMonsters(restOut);
         saveActors(restOut);
         writeDialogs(restOut);
         writeTimers(restOut);
         out.writeBoolean(demoMode);
         out.writeBoolean(enemyVisible);
         out.writeBoolean(running);
         out.writeBoolean(PanelUtil.panelReady);

         int i;
         // No length is written, so keyStates and keyPressed must have equal lengths, and the same
         // lengths again when the record is read back.
         for (i = 0; i < keyStates.length; ++i) {
            out.writeRawByte(keyStates[i]);
            out.writeRawByte(keyPressed[i]);
         }

         // Only column 1 of each path slot is saved.
         for (i = 0; i < pathSlots.length; ++i) {
            out.writeRawByte(pathSlots[i][1]);
         }

         out.writeInt(frameCount2);
         // A leading 1 or 0 byte tells the reader whether the view fields follow.
         if (GameScreen.mapScreen.battleView == null) {
            out.writeRawByte(0);
         } else {
            out.writeRawByte(1);
            CopyDateView battle = GameScreen.mapScreen.battleView;
            Message mapOut = out;
            CopyDateView view = battle;

            try {
               mapOut.writeInt(view.year);
               mapOut.writeInt(view.month);
               mapOut.writeInt(view.day);
               mapOut.writeRawByte(view.style);
               mapOut.writeInt(view.hour);
               mapOut.writeInt(view.minute);
               mapOut.writeInt(view.second);
               mapOut.writeInt(view.weekday);
               mapOut.writeRawByte(view.align);
               mapOut.writeRawByte(view.spacing);
               mapOut.writeRawByte(view.padding);
               mapOut.writeRawByte(view.rowHeight);
               mapOut.writeInt(view.dateTexts.length);

               for (i = 0; i < view.dateTexts.length; ++i) {
                  mapOut.writeUTF(view.dateTexts[i]);
               }

               mapOut.writeInt(view.timeTexts.length);

               for (i = 0; i < view.timeTexts.length; ++i) {
                  mapOut.writeUTF(view.timeTexts[i]);
               }
            } catch (IOException ee) {
               IOException ex = ee;
               ee.printStackTrace();
            }
         }
      } catch (Exception ee) {
         Exception e = ee;
         e.printStackTrace();
      }

   }

   /**
    * setMaxHp runs before hp is assigned, so the maximum is in place before the current value.
    */
   private static void readPlayerStats(Message in) {
      try {
         player.actorName = in.readUTF();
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
         Actor.statusE = in.readShort();
         player.charm = in.readShort();
         Actor.statusF = in.readShort();
         Actor.statusG = in.readShort();
         Actor.statusH = in.readShort();
         Actor.statusI = in.readShort();
         player.flagged = in.readBoolean();
      } catch (Exception e) {
         return;
      }
   }

   public final void createPlayer() {
      Actor hero;
      (hero = new Actor(this)).frameWidth = 16;
      hero.frameHeight = 32;
      hero.baseHp = 100;
      hero.baseMp = 100;
      if (mode == 0) {
         hero.sprite = DrawUtil.loadSprite("/actor1.sprite", "/actor1.png");
      }


      hero.applyMode(mode);
      // These are read after applyMode, so they hold the values that applyMode set.
      this.playerStartX = hero.mp;
      this.playerStartY = hero.defense;
      player = hero;
   }

   private static void writeTimers(Message out) {
      try {
         int count = effectSprites.size();
         out.writeShort(count);

         for (int i = 0; i < count; ++i) {
            Character effect = (Character) effectSprites.elementAt(i);
            out.writeShort(effect.x);
            out.writeShort(effect.y);
         }
      } catch (Exception ee) {
         Exception e = ee;
         e.printStackTrace();
      }

   }

   /**
    * Dead enemies write only their flag, so a reader must test that boolean before reading the
    * seven fields that follow for a live one.
    */
   private static void writeMonsters(Message out) {
      try {
         int count = enemies.size();
         out.writeShort(count);

         for (int i = 0; i < count; ++i) {
            Actor enemy = (Actor) enemies.elementAt(i);
            out.writeBoolean(enemy.dead);
            if (!enemy.dead) {
               out.writeShort(enemy.frame);
               out.writeRawByte(enemy.facing);
               out.writeShort(enemy.homeX);
               out.writeShort(enemy.homeY);
               out.writeRawByte(enemy.sprite.getAction());
               out.writeRawByte(enemy.typeId);
               out.writeRawByte(enemy.group);
            }
         }
      } catch (Exception e) {
         Exception e1 = e;
         e.printStackTrace();
      }

   }

   /**
    * bufferedList holds groups of four: String, Integer, Integer, String. Its size must be a
    * multiple of four, and the count written is the number of groups.
    */
   private static void writeDialogs(Message out) {
      try {
         out.writeUTF(lastHotspot);
         int size = bufferedList.size();
         // A count whose groups outnumber the short range would not round-trip.
         out.writeShort(size / 4);

         for (int i = 0; i < size; i += 4) {
            out.writeUTF((String) bufferedList.elementAt(i));
            out.writeShort((Integer) bufferedList.elementAt(i + 1));
            out.writeShort((Integer) bufferedList.elementAt(i + 2));
            out.writeUTF((String) bufferedList.elementAt(i + 3));
         }

      } catch (Exception e) {
         Exception e1 = e;
         e.printStackTrace();
      }

   }

   /**
    * Every element of actors must be an Npc, or the cast fails and the rest of this section is
    * skipped.
    */
   private static void writeItems(Message out) {
      try {
         int size = actors.size();
         out.writeShort(size);

         for (int i = 0; i < size; ++i) {
            Npc npc = (Npc) actors.elementAt(i);
            out.writeShort(npc.id);
            out.writeUTF(npc.text);
            out.writeUTF(npc.sprite.imagePath);
            out.writeUTF(npc.sprite.maskPath);
            out.writeRawByte(npc.sprite.getAction());
            // The followMover action follows only when the flag byte is 1.
            if (npc.followMover != null) {
               out.writeRawByte(1);
               out.writeRawByte(npc.followMover.getAction());
            } else {
               out.writeRawByte(0);
            }

            out.writeRawByte(npc.facing);
            // NPCs following a route save savedX and savedY rather than their current position.
            if (npc.routeEnabled) {
               out.writeShort(npc.savedX);
               out.writeShort(npc.savedY);
            } else {
               out.writeShort(npc.x);
               out.writeShort(npc.y);
            }

            out.writeRawByte(npc.moveSpeed);
            out.writeRawByte(npc.state);
            out.writeBoolean(npc.routeEnabled);
            if (npc.routeEnabled) {
               // routeData holds pairs: even index j*2 is the step's string and odd index j*2+1
               // its byte array. The pair count comes from routeDelays, so both must have the same
               // number of steps.
               int length = npc.routeDelays.length;
               out.writeRawByte(length);

               for (int j = 0; j < length; ++j) {
                  out.writeUTF((String) npc.routeData.elementAt(j << 1));
                  out.writeRawByte(npc.routeDelays[j]);
                  byte[] bs = (byte[]) ((byte[]) npc.routeData.elementAt((j << 1) + 1));
                  out.writeRawByte(bs.length);

                  for (int k = 0; k < bs.length; ++k) {
                     out.writeRawByte(bs[k]);
                  }
               }
            }

            out.writeBoolean(npc.active);
            out.writeShort(npc.timer);
         }

      } catch (Exception ee) {
         Exception e = ee;
         e.printStackTrace();
      }

   }
}
