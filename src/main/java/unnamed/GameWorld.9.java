package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends GameObject implements MessageListener {
    public static byte mode = 0;
    public static byte stage;
    public Engine battle;
    public static TileMap camera;
    private static byte cameraSpeed = 8;
    private static short scrollX;
    private static Sprite focusSprite;
    private static MenuForm pendingScript;
    private static Sprite[] sprites;
    public static GameState player;
    public static Vector actors = new Vector();
    private static Vector actors2 = new Vector();
    private static Vector enemies = new Vector();
    private static Vector bullets = new Vector();
    private static Vector effectSprites = new Vector();
    private static Vector items = new Vector();
    private static MenuForm activeNpc;
    private static MenuForm dialogScreen;
    public static MenuForm activeScript;
    private static String lastMessage;
    public static boolean paused;
    private static Vector bufferedList;
    private static short[] collisionBox;
    private static short mapMinY;
    private static boolean paused2;
    private static short cursorY;
    private static short areaX;
    private static Vector doors;
    public static RouteActor activeDialog;
    private static boolean enemyVisible;
    private static boolean needsRedraw;
    private short longRectX;
    private short longRectY;
    private short dragDist;
    private byte longRectState = -1;
    private static boolean autoPlay;
    private static int flashBase;
    public static boolean bossActive;
    private static boolean inputLocked;
    private static boolean confirmed;
    private Vector chatLines = new Vector();
    private byte[] bossPhysicFlags;
    private boolean active3 = true;
    private static Vector[] effectLists;
    public static boolean autoSave;
    private static boolean aborted;
    private static String[] buttonLabels;
    private boolean confirmPending;
    private boolean hasUnits;
    public static byte[] keyStates;
    public static byte[] keyPressed;
    private static Item[] itemSlots;
    private int mapTime;
    private static GameState bossTarget;
    private static byte rankLevel;
    private static int frameCount2;
    private static short[][] buttonRects;
    private short hintX;
    private short hintY;
    private short hintTimer;
    private boolean cueFlag;
    private Overlay statusPanel;
    private static Overlay backPanel;
    public static boolean cheatsEnabled;
    private Overlay chatPanel;
    private int playerStartX;
    private int playerStartY;
    private int endX;
    private int endY;
    private int pressTicks;
    private static boolean blackScreenAlpha;
    private static boolean blackScreenFade;
    private static short blackScreenDelay;
    private static byte blackScreenLevel;
    private static short blackScreenTime;
    private static boolean canSpawn;
    public static boolean buttonPressed;
    private static boolean exitRequested;
    private static int flashStart;
    private static int flashColor;
    private static boolean effectPlaying;
    private static Overlay bottomPanel;
    private static int effectFrame;
    private static int effectSpeed;
    private static int effectX;
    private static int effectY;
    private static String heroTitle;
    private static short killCount;
    private static short deathCount;
    private static byte dialogState;
    private static boolean messageShown;
    private static short[][] gridCells;
    private static byte[] frameIndex;
    private static short[] dropRates;
    private static byte facing;
    private boolean disposed;
    private short[] lookupTableA = { 156, 134, 137, 62, 76, 90, 39, 36, 66, 73, 97, 111, 178,
            128, 171, 182, 158, 167
    };
    private short[] lookupTableB = { 253, 245, 202, 235, 249, 224, 167, 202, 153, 95, 126, 83,
            44, 46, 69, 162, 160, 124
    };
    private static byte[][] pathSlots;
    private String[] labelTexts;
    private short damageValue;
    private short speedValue;
    private byte fieldScale = 1;
    private String nameText;
    private short levelValue;
    private Image iconImage;
    private int screenWidth2 = 320;

    /**
     * When disposed, only the full-screen overlay is drawn before returning. Otherwise the world
     * layers are drawn in order, each later one over the earlier ones.
     */
    public final void render(Graphics graphics) {
        if (disposed) {
            int outerIdx = 0;
            int fallback = 0;
            GameWorld self = this;
            cheatsEnabled = false;
            // cheatsEnabled stays false while this overlay shows. Only the end of an opening fade
            // sets it back.
            Draw.fillRect((byte) 1, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, true, 0, 0, 2100);
            Draw.drawTile(179, 0, 0, 0, 0, 2100);
            int hudX = 0;
            int hudY = 0;
            int i = 0;
            // This walks the 18 coordinate pairs, so pathSlots needs at least 18 rows of two.
            // Column 1 equal to 1 shows the slot, and column 0 picks the 12 px or 9 px marker. The
            // selected slot, damageValue, uses the second frame, and hudX/hudY land near its
            // centre.
            for (; i < self.lookupTableA.length; i++) {
                if (pathSlots[i][1] == 1) {
                    if (pathSlots[i][0] == 0) {
                        if (i == self.damageValue) {
                            Draw.drawTileRegion(69, self.lookupTableA[i], self.lookupTableB[i], 12, 0, 12, 12, 0, 0, 2100);
                            hudX = self.lookupTableA[i] + 6;
                            hudY = self.lookupTableB[i] + 7;
                        } else {
                            Draw.drawTileRegion(69, self.lookupTableA[i], self.lookupTableB[i], 0, 0, 12, 12, 0, 0, 2100);
                        }
                    } else if (pathSlots[i][0] == 1) {
                        if (i == self.damageValue) {
                            Draw.drawTileRegion(70, self.lookupTableA[i], self.lookupTableB[i], 9, 0, 9, 9, 0, 0, 2100);
                            hudX = self.lookupTableA[i] + 5;
                            hudY = self.lookupTableB[i] + 5;
                        } else {
                            Draw.drawTileRegion(70, self.lookupTableA[i], self.lookupTableB[i], 0, 0, 9, 9, 0, 0, 2100);
                        }
                    }

                    // The cursor follows the selected slot only while levelValue is 0.
                    if (i == self.damageValue && self.levelValue == 0) {
                        PanelUtil.cursorPos[0] = hudX;
                        PanelUtil.cursorPos[1] = hudY;

                        // speedValue delays the label by counting up one per frame, and the label
                        // starts once it passes 5.
                        if (self.speedValue > 5) {
                            int promptX;
                            int boxH = GameConfig.fontHeight + 6;
                            int boxW = GameConfig.font.stringWidth(self.labelTexts[i]) + 10;
                            promptX = hudX - 10;
                            int promptY = hudY + 22;
                            // This keeps the box on screen. A 90 px box at 170 on a 240 px screen
                            // moves to 150.
                            if (promptX + boxW > GameConfig.screenWidth) {
                                promptX = GameConfig.screenWidth - boxW;
                            }
                            // the label box grows to full size before its text is drawn
                            PanelUtil.drawPanel(promptX, promptY, boxW * self.fieldScale / 2, boxH * self.fieldScale / 2, 12103246, 15788455, (byte) 2, (byte) 1, true, 2110);
                            if (self.fieldScale >= 2) {
                                Draw.drawString(self.labelTexts[i], promptX + 5, promptY + 4, 0, 4006668, 2110);
                            } else {
                                self.fieldScale++;
                            }
                        } else {
                            self.speedValue++;
                        }
                    }
                }
            }

            if (self.levelValue == 1) {
                if (self.iconImage == null) {
                    self.iconImage = Draw.createImage(120, 160, 0, 102);
                }

                // Four 120×160 copies at (0,0), (0,160), (120,0) and (120,160) cover a 240×320
                // area. The image is made once and kept.
                for (i = 0; i < 4; i++) {
                    Draw.drawImage(self.iconImage, 0 + 120 * (i / 2), 0 + 160 * (i % 2), 0, 0, 2100);
                }

                if (self.nameText != null) {
                    PanelUtil.drawPanel(20, 81, GameConfig.screenWidth - 40, 75, 4868682, 0, (byte) 2, (byte) 1, true, 2100);
                    Draw.setClip(20, 81, GameConfig.screenWidth - 40, 75);
                    GameUtil.drawWrappedText(self.nameText, 25, 84, GameConfig.screenWidth - 40 - 10, 67, 0, 6586209, 16768957, 2100);
                    Draw.resetClip();
                    PanelUtil.drawMarker(160, 76, 2100);
                }
            }
            PanelUtil.cursorVisible = true;
            PanelUtil.drawPointer();
            Draw.setClip(0, 30, 240, 290);
            // The strip moves up 10 px per frame from 320 to 0 inside the clip, then starts again
            // at 320.
            if (0 + self.screenWidth2 > 0) {
                self.screenWidth2 -= 10;
            } else {
                self.screenWidth2 = 320;
            }
            Draw.drawTileRegion(203, 0, self.screenWidth2, 0, 0, 240, 42, 0, 0, 2200);
            Draw.resetClip();
            return;
        }
        int drawX;
        int drawY;
        if (camera == null) {

        } else {
            // When the note screen draws and nothing is meant to show behind it, the whole world
            // pass is skipped.
            if (GameConfig.drawScreen(GameConfig.noteScreen) && !PanelUtil.drawBehind) {
                return;
            }
            camera.paint(graphics);
            // This blacks out everything above cursorY and below areaX, converted from world rows
            // by the scroll, and edges both borders with 32 px tiles. screenWidth/32 + 1 tiles
            // cover a partial last tile, for example 8 tiles for a width of 240.
            if (paused2) {
                Draw.fillRect((byte) 1, 0, 0, GameConfig.screenWidth, cursorY - camera.getScrollY(), true, 0, 0, 2000);
                Draw.fillRect((byte) 1, 0, areaX - camera.getScrollY(), viewWidth, GameConfig.screenHeight - (areaX - camera.getScrollY()), true, 0, 0, 2000);

                drawX = GameConfig.screenWidth / 32 + 1;
                for (int i = 0; i < drawX; i++) {

                    Draw.drawTileCentered(6, i << 5, cursorY - camera.getScrollY(), 0);
                    Draw.drawTile(6, i << 5, areaX - camera.getScrollY(), 4, 1, 2000);

                }
            }
            int hx = GameConfig.screenWidth / 2;
            int hy = 80;
            drawX = hx;
            drawY = hy;
            // The banner width is set to screenWidth + 8 every frame, and its height grows by a
            // quarter of fontHeight + 2 per frame, which is 4 for a font height of 16. The title
            // appears only when both are done, and the banner closes once dialogState passes 20.
            if (messageShown && FadeEffect.finished) {

                boolean ready = true;
                if (killCount < 172) {
                    killCount += 28;
                    ready = false;
                }

                killCount = (short) (GameConfig.screenWidth + 8);
                if (deathCount < GameConfig.fontHeight + 2) {
                    deathCount += (GameConfig.fontHeight + 2) / 4;
                    ready = false;
                }
                GameConfig.drawFrame(drawX - (killCount >> 1), hy - (deathCount >> 1), killCount, deathCount, 2000);
                if (ready) {
                    if (++dialogState > 20) {
                        messageShown = false;
                    }
                    Draw.drawString(heroTitle, drawX, hy - GameConfig.fontHeight / 2, 2, 16777215, 2000);
                }
            }

        }
        int i;
        if (sprites != null) {
            int j = sprites.length;
            for (i = 0; i < j; i++) {
                if (sprites[i] != null && sprites[i].visible) {
                    sprites[i].paint(sprites[i].x - camera.getScrollX(), sprites[i].y - camera.getScrollY());
                }
            }
        }
        for (i = effectSprites.size() - 1; i >= 0; i--) {
            Sprite sprite;
            (sprite = (Sprite) effectSprites.elementAt(i)).update();
            sprite.paint(sprite.x - camera.getScrollX(), sprite.y - camera.getScrollY());
        }

        // An item's flags counts 50 idle frames, then the item plays the shared animation and
        // returns to 0 on its last frame. All items share one sprite, so each item drawn in a
        // frame advances that sprite one more frame.
        for (i = items.size() - 1; i >= 0; i--) {
            Item item;
            if ((item = (Item) items.elementAt(i)).flags < 50) {
                item.flags += 1;
            } else {
                if (Item.sharedSprite == null) {
                    Item.sharedSprite = Draw.loadSprite("/ui/wqjf.sprite", "/ui/wqjf.png");
                }
                Item.sharedSprite.nextFrame();
                Item.sharedSprite.draw(item.x - camera.getScrollX(), item.y - camera.getScrollY(), item.y - camera.getScrollY());
                if (Item.sharedSprite.isLastFrame()) {
                    item.flags = 0;
                }
            }
        }

        Graphics g = graphics;
        // The count is read once, so a render() call must not shrink bullets while this loop runs.
        int bulletCount = bullets.size();
        for (i = 0; i < bulletCount; i++) {
            SkillEffect s;
            s = (SkillEffect) bullets.elementAt(i);
            s.render();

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
                        layers[0].draw(ox - camera.getScrollX(), oy - camera.getScrollY(), 2000);
                        layers[0].setPosition(ox, oy);
                        if (layers[1] != null) {
                            layers[1].nextFrame();
                            layers[1].draw(ox - camera.getScrollX(), oy - camera.getScrollY(), 2000);
                            layers[1].setPosition(ox, oy);
                        }
                    }
                }
            }
        }
        // effectFrame counts full loops of the animation. After effectSpeed loops the effect is
        // dropped and any waiting script resumes.
        if (effectPlaying) {
            bottomPanel.paint(null, effectX - camera.getScrollX(), effectY - camera.getScrollY(), 2000);
            bottomPanel.nextFrame();
            if (bottomPanel.isLastFrame()) {
                effectFrame += 1;
            }
            if (effectFrame >= effectSpeed) {
                effectPlaying = false;
                bottomPanel = null;
                if (activeScript != null) {
                    MenuForm script = activeScript;
                    script.running = true;
                    activeScript = null;
                }
            }
        }
        // rain: streaks while a drop falls, then a short splash ring where it lands
        if (hasUnits) {
            Graphics gfx = graphics;
            // The 150 particle arrays are built on the first rain frame and reused after that.
            if (gridCells == null) {
                gridCells = new short[150][2];
                frameIndex = new byte[150];
                dropRates = new short[150];

                int j = 0;
                for (; j < 150; j++) {
                    resetParticle(j);
                }
            }

            // dropRates is the distance fallen while it is zero or more, and a splash countdown
            // while it is negative.
            for (i = 0; i < 150; i++) {
                if (dropRates[i] >= 0) {
                    // Falling drops are in screen coordinates, so the scroll is added for this
                    // test. Splashes are already in world coordinates and are tested as they
                    // stand.
                    if (!isClearOfPlayer(gridCells[i][0] + camera.getScrollX(), gridCells[i][1] + camera.getScrollY(), 10, 10)) {
                        for (int j = 0; j < 3; j++) {
                            // Three joined segments, each 2 px down and facing px sideways, make
                            // one streak.
                            gfx.setColor(13421772 - j * 2236962);
                            gfx.drawLine(gridCells[i][0] + j * facing, gridCells[i][1] + j * 2, gridCells[i][0] + (j + 1) * facing, gridCells[i][1] + 2 * (j + 1));
                        }

                    }

                } else if (!isClearOfPlayer(gridCells[i][0], gridCells[i][1], 10, 10)) {
                    byte b;
                    gfx.setColor(8947848);
                    gfx.drawArc(gridCells[i][0] + (b = (byte) dropRates[i]) - camera.getScrollX(), gridCells[i][1] + 5 + b - camera.getScrollY(), -b << 1, -b, 0, 360);
                }
            }

            for (i = 0; i < 150; i++) {
                if (dropRates[i] >= 0) {
                    // frameIndex is the drop's speed, and sideways drift is half of it times
                    // facing. For example, speed 6 with facing 1 moves the drop 3 px right per
                    // frame.
                    gridCells[i][1] += frameIndex[i];

                    if (facing != 0) {
                        gridCells[i][0] += facing * frameIndex[i] / 2;
                    }

                    dropRates[i] = (short) (dropRates[i] + frameIndex[i]);

                    // A drop lands once its fallen distance passes viewHeight. It is kept in
                    // screen coordinates while falling, and adding the scroll here turns it into
                    // world coordinates, so the splash stays on the ground while the camera moves.
                    if (dropRates[i] > viewHeight) {
                        dropRates[i] = -1;
                        gridCells[i][1] += camera.getScrollY();
                        gridCells[i][0] += camera.getScrollX();

                    }
                } else if (--dropRates[i] < -2) {
                    resetParticle(i);
                }
            }
        }
        if (canSpawn && !MessageBox.showing) {
            drawX = GameConfig.screenWidth >> 1;
            drawY = GameConfig.screenHeight;
            GameWorld self = this;
            if (chatPanel == null) {
                self.chatPanel = Draw.loadSprite("/face_bg.sprite", "/face_bg.png");
            }
            self.chatPanel.paint(null, drawX, drawY, 2000);

            // playerStartX trails hp on the back bar. It drops 2 per frame toward a lower hp and
            // snaps straight to a higher one.
            if (self.playerStartX > player.hp) {
                self.playerStartX -= 2;
            } else {
                self.playerStartX = player.hp;
            }

            if (self.playerStartY > player.mp) {
                self.playerStartY -= 2;
            } else {
                self.playerStartY = player.mp;
            }

            // hp*10/3 <= max holds at or below about 30%. With a max of 100, hp 30 blinks and hp
            // 31 does not. endY cycles 0 to 3 and the bars are hidden on 2 and 3, so they blink
            // every two frames.
            if (player.hp * 10 / 3 <= player.getMaxHp()) {
                self.endY = ++self.endY % 4;
            } else {
                self.endY = 0;
            }

            if (player.mp * 10 / 3 <= player.maxMp) {
                self.pressTicks = ++self.pressTicks % 4;
            } else {
                self.pressTicks = 0;
            }

            // A full bar is 41 px wide, so hp 30 of 120 gives 10 px. getMaxHp() and maxMp must be
            // above zero here.
            Draw.drawTileRegion(18, drawX - 107, drawY - 21, 0, 0, self.endY < 2 ? self.playerStartX * 41 / player.getMaxHp() : 0, 4, 4, 0, 2000);
            Draw.drawTileRegion(17, drawX - 107, drawY - 21, 0, 0, self.endY < 2 ? player.hp * 41 / player.getMaxHp() : 0, 4, 4, 0, 2000);
            Draw.drawTileRegion(73, drawX + 107, drawY - 21, 0, 0, self.pressTicks < 2 ? self.playerStartY * 41 / player.maxMp : 0, 4, 5, 0, 2000);
            Draw.drawTileRegion(72, drawX + 107, drawY - 21, 0, 0, self.pressTicks < 2 ? player.mp * 41 / player.maxMp : 0, 4, 5, 0, 2000);

            // A full experience bar is 135 px wide, and expForLevel(level) must be above zero.
            Draw.fillRect((byte) 1, drawX - 88, drawY - 7, player.exp * 135 / player.expForLevel(player.level), 3, true, 0, 15714888, 2000);
            GameUtil.drawNumber(78, new StringBuffer().append("").append(player.level).toString(), drawX + 70, drawY - 9, 5, 7, 2000, 1, 0);

            // While the gauge is active, endX rises by gaugeMax / gaugeSteps each frame, then
            // resets and switches the gauge off. gaugeMax 100 with 20 steps takes 21 frames.
            // gaugeSteps must not exceed gaugeMax, or the step is zero and the gauge never ends.
            if (player.gaugeActive) {
                Draw.drawTileRegion(200, drawX + 66, drawY - 41, 0, 0, self.endX * 36 / player.gaugeMax, 7, 0, 0, 2000);
                GameUtil.drawNumber(76, new StringBuffer().append("").append(self.endX).toString(), drawX + 104, drawY - 41, 7, 7, 2000, 1, 0);
                if (self.endX >= player.gaugeMax) {
                    self.endX = 0;
                    player.gaugeActive = false;
                } else {
                    self.endX += player.gaugeMax / player.gaugeSteps;
                }

            } else {
                // Otherwise the 36 px bar and the number show what remains, gaugeMax minus
                // gaugeValue.
                Draw.drawTileRegion(200, drawX + 66, drawY - 41, 0, 0, (player.gaugeMax - player.gaugeValue) * 36 / player.gaugeMax, 7, 0, 0, 2000);
                GameUtil.drawNumber(76, new StringBuffer().append("").append(player.gaugeMax - player.gaugeValue).toString(), drawX + 104, drawY - 41, 7, 7, 2000, 1, 0);
            }

            if (flashBase % 10 <= 3 && GameState.alertCount > 0) {
                Draw.drawTile(88, 34, GameConfig.screenHeight - 33, 4, 0, 2000);
            }

            drawButtons();
        }

        if (bossTarget != null) {
            int i2;
            // The bar is the wider of 75 px and the name width plus 16, and it sits against the
            // right edge.
            drawX = Math.max(75, GameConfig.font.stringWidth(bossTarget.name) + 16);
            drawY = GameConfig.screenWidth - drawX;
            String str = bossTarget.name;
            i = bossTarget.hp;
            i2 = bossTarget.getMaxHp();
            drawX = drawX;
            i2 = i2;
            i = i;
            str = str;
            int j = 0;
            drawY = drawY;
            PanelUtil.drawTitleBar(174, drawY, 0, drawX, GameConfig.fontHeight + 15, true, 7541504);
            Draw.drawString(str, drawY + drawX / 2, 3, 2, 16777215, 2000);
            Draw.fillRect((byte) 1, drawY + 8, 0 + GameConfig.fontHeight + 4, drawX - 16, 7, true, 0, 10354710, 2000);
            // The fill is (width - 18) * hp / maxHp. At the 75 px minimum that is 57 px when full
            // and 28 px at half.
            Draw.fillRect((byte) 1, drawY + 9, 0 + GameConfig.fontHeight + 5, (drawX - 18) * i / i2, 5, true, 0, 16318498, 2000);
            // rankLevel counts the frames shown. Past 25, or when hp reaches zero, the bar is
            // cleared.
            if (++rankLevel > 25 || bossTarget.hp <= 0) {
                rankLevel = 0;
                bossTarget = null;
            }
        }

        // A value of -1 is off, and 0 waits one frame before the rectangle is drawn.
        if (longRectState >= 0) {
            if (longRectState < 1) {
                longRectState++;
            } else {
                Draw.fillRect((byte) 1, longRectX - 15 - camera.getScrollX(), longRectY - 17 - camera.getScrollY(), 42, 180, true, 0, 16317688, dragDist);
            }
        }

        GameWorld self = this;

        // an off-screen hint target gets a blinking arrow at the screen edge on its side
        if (cueFlag) {
            // Once the target point is on screen, the cue is cleared.
            if (GameUtil.intersects(self.hintX - camera.getScrollX(), self.hintY - camera.getScrollY(), 1, 1, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight)) {
                self.cueFlag = false;
            } else {
                if (self.statusPanel == null) {
                    System.out.println("1111111111111111111");
                    self.statusPanel = Draw.loadSprite("/arrow.sprite", "/arrow.png");
                }

                // The arrow shows while hintTimer is above zero. It then stays hidden until the
                // timer passes -100 and restarts at 18, giving 17 frames on and 102 off.
                --self.hintTimer;
                if (self.hintTimer <= 0) {
                    if (self.hintTimer < -100) {
                        self.hintTimer = 18;
                    }
                } else {

                    int i3 = 0;
                    int j = player.x - self.hintX;
                    int hy1 = player.y - self.hintY;
                    // The larger axis distance picks the arrow, and ties go to the horizontal one.
                    // A player right of the target gives 2 (left edge) and left of it gives 3
                    // (right edge). Below the target gives 0 (top) and above it gives 1 (bottom).
                    drawY = Math.abs(player.x - self.hintX) >= Math.abs(player.y - self.hintY) ? j > 0 ? 2 : 3 : hy1 > 0 ? 0 : 1;

                    self.statusPanel.setAction(drawY);
                    self.statusPanel.nextFrame();
                    switch (drawY) {
                    case 0:
                        self.statusPanel.draw(GameConfig.screenWidth / 2, 52, 2000);
                        break;
                    case 1:
                        self.statusPanel.draw(GameConfig.screenWidth / 2, GameConfig.screenHeight - 2, 2000);
                        break;
                    case 3:
                        self.statusPanel.draw(GameConfig.screenWidth - 25 - 2, GameConfig.screenHeight / 2 + 21, 2000);
                        break;
                    default:
                        self.statusPanel.draw(27, GameConfig.screenHeight / 2 + 21, 2000);
                        break;
                    }

                }
            }
        }

        drawFloatingTexts(GameConfig.screenWidth - 1, GameConfig.screenHeight * 3 / 4);
        drawAnnouncements(player.x - camera.getScrollX(), player.y - camera.getScrollY());
        drawSlots(0, GameConfig.screenHeight >> 1);

        GameConfig.drawScreen(GameConfig.noteScreen);
        // While a flash runs, the screen fills on every even flashBase tick. startFlash puts the
        // end 6 ticks ahead, which gives three filled frames.
        if (buttonPressed) {
            if (++flashBase % 2 == 0) {
                Draw.fillRect((byte) 1, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, true, 0, flashColor, 2000);
            }
            if (flashStart != 0 && flashBase > flashStart) {
                buttonPressed = false;
                flashStart = 0;
                exitRequested = false;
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
                    MenuForm script = activeScript;
                    script.running = true;
                    activeScript = null;
                }
            } else {
                if (blackScreenTime > 1) {
                    blackScreenTime -= blackScreenLevel;
                    blackScreenDelay -= blackScreenLevel;
                } else if (activeScript != null) {
                    blackScreenFade = false;
                    cheatsEnabled = true;
                    MenuForm script = activeScript;
                    script.running = true;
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

        flushChat();
    }

    /**
     * At most one queued entry leaves enemies per frame. needsRedraw alone rebuilds the list
     * without removing anything.
     */
    private synchronized void flushChat() {
        int i = chatLines.size();
        if (needsRedraw || i > 0) {

            if (0 < i) {
                enemies.removeElement(chatLines.elementAt(0));
                chatLines.removeElementAt(0);
            }
            rebuildSpriteList(enemyVisible);
            needsRedraw = false;
        }
    }

    private static void drawAnnouncements(int x, int y) {
        if (doors != null) {

            for (int i = doors.size() - 1; i >= 0; i--) {
                // Only codes 2 and 131136 draw, as actions 1 and 0 of the one shared sprite, 20 px
                // below the given point. Other codes are ignored.
                switch (((Integer) doors.elementAt(i)).intValue()) {
                case 2:
                    if (backPanel == null) {

                        backPanel = Draw.loadSprite("/ann.sprite", "/ann.png");
                    }

                    backPanel.setAction(1);
                    backPanel.nextFrame();
                    backPanel.draw(x, y + 20, 2000);
                    break;
                case 131136:
                    if (backPanel == null) {

                        backPanel = Draw.loadSprite("/ann.sprite", "/ann.png");
                    }

                    backPanel.setAction(0);
                    backPanel.nextFrame();
                    backPanel.draw(x, y + 20, 2000);
                    break;
                }
            }
        }
    }

    private static void startFlash(int color, int count) {
        buttonPressed = true;
        flashStart = flashBase + 6;
        flashColor = color;
    }

    /**
     * keyStates picks what each of the 5 buttons shows: 1 is an item slot, and 2 is the skill
     * indexed by keyPressed. Any other value shows only the frame. buttonRects, keyStates and
     * keyPressed need at least 5 entries.
     */
    private void drawButtons() {
        for (int i = 0; i < 5; i++) {
            Draw.drawTileCentered(121, buttonRects[i][0], buttonRects[i][1], 0);
            short ix = buttonRects[i][0];
            short iy = buttonRects[i][1];
            short x1 = ix;
            int n2 = i;
            GameWorld self = this;
            switch (keyStates[n2]) {
            case 1:
                if (itemSlots[n2] != null) {
                    itemSlots[n2].draw(x1, iy - 2, 2000);
                }
                break;
            case 2:

                PanelUtil.drawIcon(PanelUtil.skills[keyPressed[n2]].icon, x1 + 3, iy + 3, PanelUtil.skills[keyPressed[n2]].frameX, PanelUtil.skills[keyPressed[n2]].frameY);
                // The button whose index equals mapTime gets a 16 px outline.
                if (n2 == self.mapTime) {

                    Draw.fillRect((byte) 1, x1 + 3, iy + 3, 16, 16, false, 0, 16318498, 2000);
                }
                break;
            }

            // The number tag steps 7 px into the tile per button, so button i shows tag i + 1.
            Draw.drawTileRegion(170, buttonRects[i][0] + 22, buttonRects[i][1] + 22, (i + 1) * 7, 0, 7, 7, 5, 0, 2000);
        }
    }
}
