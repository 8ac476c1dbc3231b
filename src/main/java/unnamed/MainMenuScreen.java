/*
 * The main menu of a MIDP game, run by a script interpreter that calls back into onResult to set
 * state, text, links and resources. The constructor runs the script's "init". From then on, each
 * frame calls update, render and handleInput; menuState chooses the panel that is drawn and the
 * keys that count. changeState starts a sideways slide between the old and new panels, and input
 * is ignored until that slide ends. The static half draws the ranking, upload and QQ screens and
 * takes their keys; it shares netStatus, rankMode, uploadText and the rank scroll fields with the
 * MBoxClient response path.
 */
package unnamed;

import basic.BeginMidlet;

import com.tencent.mbox.MBoxClient;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu screen, driven by a script interpreter. menuState picks which panel render draws and
 * which keys handleInput handles. While a slide runs, prevState keeps the previous panel drawn so the
 * old and new panels can move together.
 */
public final class MainMenuScreen extends GameObject implements MessageListener {
    /**
     * Built on first use by callScript. releaseResources and reset drop it, so the next script
     * call reloads scriptResource.
     */
    private ScriptInterpreter script = null;
    public static String scriptResource = null;
    private Overlay mainSprite = null;
    private static boolean menuReady = false;
    /**
     * Panel codes used here: 1 title, 2 main menu, 3 save slots, 4 scrolling text, 5 exit
     * question, 6 link question, 7 exit link, 8 volume, 9 level select, 10 ranking, 12 download
     * page. It is static, so it persists across instances.
     */
    public static byte menuState;
    /**
     * Set by the script through setMenuNum. It is the wrap-around bound for selected in state 2.
     */
    private short menuCount = 0;
    /**
     * Index of the main-menu item. The script reads it through getSelect, and update uses it as
     * the sprite action once the move animation ends.
     */
    private byte selected = 0;
    /**
     * True while the main-menu sprite animates toward a new item. handleInput ignores every key
     * until update clears it.
     */
    private boolean isMoving = false;
    private boolean moveForward = false;
    /**
     * Panel that is still drawn while sliding out. It is reset to 0 when the slide finishes, so
     * only menuState is drawn after that.
     */
    private byte prevState = 0;
    private boolean sliding = false;
    /**
     * Horizontal slide offset. It rests at 0 on the main menu and at -screenWidth on a sub-panel,
     * because changeState does not reset it.
     */
    private short slideX = 0;
    /**
     * Per-frame step of the slide. changeState starts it at 10 and render adds 10 each frame, so
     * the slide speeds up.
     */
    private byte slideSpeed = 0;
    /**
     * True when sliding back toward the main menu (slideX rises to 0). False when a sub-panel
     * slides in (slideX falls to -screenWidth).
     */
    private boolean slideIn = false;
    private Overlay[] sprites = null;
    private short[] iconX = null;
    private short[] iconY = null;
    /**
     * Selected save slot (0 to 2) in state 3, or selected level row in state 9. Both panels share
     * it, and loadLevels resets it to 0.
     */
    private byte slot = 0;
    private String text = null;
    public static String helpText = null;
    /**
     * Counts update calls only while the save panel is current or sliding out.
     */
    private int tick = 0;
    private short panelWidth = 201;
    private short panelHeight = 230;
    /**
     * Title-screen counter. Render resets it from 0 to 1, then cycles it so the prompt blinks.
     * handleInput accepts the start key only once it exceeds 6.
     */
    private byte frame = 0;
    /**
     * Rows of /gamedb/level.db. Column 0 is parsed as an int, column 3 is a resource base name,
     * and columns 4 and 5 are drawn as the level's name and text.
     */
    private String[][] levelRows = null;
    private String url = null;
    private String exitUrl = null;
    private Image background = null;
    /**
     * Set by openMBox. render clears it at its start each frame.
     */
    public static boolean mboxOpen = false;
    /**
     * x of the first banner copy. It starts at -323 and moves 3 px per frame while introLeft is
     * true.
     */
    private int introX = -323;
    /**
     * x of the second banner copy. It follows the same -323 start and 3 px step as introX.
     */
    private int outroX = -323;
    private boolean introLeft = true;
    private boolean introRight = false;
    private Overlay qqSprite = null;
    private Overlay downloadSprite = null;
    /**
     * Which of the two download entries state 12 shows. It is kept at 0 or 1, so qqItems needs at
     * least two entries.
     */
    private byte tabIndex = 0;
    /**
     * Each entry is a Vector of sprite id (Integer), description and tips, added by initQQContent.
     */
    private Vector qqItems = null;
    /**
     * Download-page bar value from 0 to 99. It rises once per render, and at 100 it returns to 0
     * and the tab switches.
     */
    private int progress = 0;
    private static byte appId = 104;
    private static byte channel = 33;

    /**
     * Text shown by drawUploadScreen, and by drawQQScreen once netStatus is 1. It is rewrapped on
     * every draw.
     */
    public static String uploadText = "";

    /**
     * Runs the script function "init" straight away, so scriptResource must be set before this
     * screen is built.
     */
    public MainMenuScreen(int screenWidth, int screenHeight) {
        super(screenWidth, screenHeight);
        callScript("init");
    }

    /**
     * Drops sprites, tables and the interpreter, takes the menu off the screen stack (event 1101)
     * and sets menuState to 0. mainSprite and qqSprite are needed by render, so reset() must run
     * before the menu is drawn again.
     */
    private void releaseResources() {
        script = null;
        mainSprite = null;
        owner.handleEvent(eventId, 0, 0);
        menuState = 0;
        GameConfig.clearPixelCache();
        Draw.clearAll();
        iconX = null;
        iconY = null;
        sprites = null;
        levelRows = null;
        background = null;
    }

    /**
     * Re-enters the main menu (state 2) on its first item and reloads the menu sprite. The
     * interpreter is cleared, so the next callScript builds a fresh one.
     */
    public final void reset() {
        selected = 0;
        menuState = 2;
        script = null;
        slideX = 0;
        mainSprite = Draw.loadSprite("/mainmenu.sprite", "/mainmenu.png");
        frame = 0;
    }

    /**
     * Runs a named script function, building the interpreter first if reset or releaseResources
     * cleared it.
     */
    private void callScript(String function) {
        if (script == null) {
            script = Draw.createMenu(scriptResource, this);
        }
        script.callFunctionByName(function);
    }

    /**
     * Frame hook; it only forwards to update.
     */
    public final void onFrame() {
        update();
    }

    /**
     * In state 2 the sprite action is stepped back each tick while the selection animates. When the
     * animation finishes, the action snaps to the selected item.
     */
    public final void update() {
        // Only state 2 animates here. moveForward steps the action back by 1 and the reverse
        // direction by 2, until the sprite reports it has finished.
        switch (menuState) {
            case 2:
                if (isMoving) {
                    if (moveForward) {
                        mainSprite.setAction(mainSprite.getAction() - 1);
                    } else {
                        mainSprite.setAction(mainSprite.getAction() - 2);
                    }

                    if (mainSprite.isFinished()) {
                        mainSprite.setAction(selected);
                        isMoving = false;
                    }
                }
                break;
            default:
        }
        // Counting also continues while the save panel slides out (prevState 3).
        if (menuState == 3 || prevState == 3) {
            tick++;
        }
    }

    /**
     * Two copies of banner sprite 220 move right in turn. When one reaches half the screen width,
     * the other starts from -323. When one passes the right edge, it stops and waits at -323. For
     * example, with a 240 px screen, introX reaches 120 after 148 frames, from -323 plus 148 × 3 =
     * 121. The += sits inside the draw call, so a copy moves only while it is drawn.
     */
    private void updateBanner() {
        if (introLeft) {
            // The +3 step is applied in the argument, so the drawn x is the new position.
            Draw.drawSprite(220, introX += 3, GameConfig.screenHeight - 88, 0, 0, 500);
        }
        // Once introLeft is false, introX stays at -323, so this test cannot fire again until the
        // other copy sets introLeft.
        if (introX >= GameConfig.screenWidth / 2) {
            if (introX >= GameConfig.screenWidth) {
                introLeft = false;
                introX = -323;
            }
            introRight = true;
        }

        if (introRight) {
            Draw.drawSprite(220, outroX += 3, GameConfig.screenHeight - 88, 0, 0, 500);
        }
        if (outroX >= GameConfig.screenWidth / 2) {
            if (outroX >= GameConfig.screenWidth) {
                introRight = false;
                outroX = -323;
            }
            introLeft = true;
        }
    }


    /**
     * Draws the current panel. Panels that slide also draw prevState, each shifted by slideX, so
     * the old and new panels move together. The title (state 1) is drawn alone. Every other state
     * draws the background image, the banner and the main-menu sprite first, then its own panel.
     */
    public final void render(Graphics g) {
        mboxOpen = false;
        if (menuState == 1) {
            // The first title frame resets the pixel cache and any slide before the fade begins.
            if (frame == 0) {
                menuReady = false;
                GameConfig.clearPixelCache();
                sliding = false;
                frame = 1;
            }

            int titleWidth = Draw.getImageWidth(80);
            if (!GameConfig.drawFade(g, 80, GameConfig.screenWidth / 2 - titleWidth / 2,
                    0, 15, 0)) {
                // While drawFade returns false, frame climbs to 50, then drops back by 40, so it
                // cycles 10 to 50 after the first pass.
                if (frame < 50) {
                    ++frame;
                } else {
                    frame -= 40;
                }
            }
            // The prompt is hidden when frame % 10 is 0 or 1, which makes it blink twice in every
            // ten frames.
            if (frame > 2 && frame % 10 > 1) {
                String prompt = "\u6309\u786e\u5b9a\u952e\u8fdb\u5165\u6e38\u620f";
                Draw.drawString(prompt, GameConfig.screenWidth / 2, GameConfig.screenHeight - 35, 6, 16777215, 2000);
            }
            updateBanner();
        }
        else {
            Draw.drawSprite(80, 0, 0, 0, 0, -1);
            updateBanner();
            int posX;
            if (sliding) {
                // slideIn moves right toward 0, otherwise left toward -screenWidth. With a 240 px
                // screen, a forward slide goes 0, -10, -30, -60, -100, -150, -210, -280, then is
                // clamped to -240 after 7 frames.
                slideX += slideIn ? slideSpeed : -slideSpeed;
                slideSpeed += 10;
                // Reaching either end stops the slide and forgets prevState, so the old panel is
                // not drawn any more.
                if (slideIn) {
                    if (slideX >= 0) {
                        slideX = 0;
                        sliding = false;
                        prevState = 0;
                    }
                }
                else if (slideX < -GameConfig.screenWidth) {
                    slideX = (short) (-GameConfig.screenWidth);
                    sliding = false;
                    prevState = 0;
                }
            }
            else {
                // The qqSprite animation is drawn only on the main menu when no slide is running.
                // It needs initQQRes to have loaded qqSprite first.
                switch (menuState) {
                    case 2:
                        qqSprite.nextFrame();
                        qqSprite.draw(GameConfig.screenWidth, GameConfig.screenHeight, 2000);
                }
            }
            mainSprite.draw(GameConfig.screenWidth >> 1, GameConfig.screenHeight - 31, 2000);
            mainSprite.nextFrame();
            // The save panel (state 3) takes the else branch. The level panel (state 9) is drawn
            // here only when state 3 is not involved.
            if (menuState != 3 && prevState != 3) {
                if (menuState == 9 || prevState == 9) {
                    // While the note screen is shown, render returns here, so no later panel is
                    // drawn this frame.
                    if (GameConfig.hasScreen(GameConfig.noteScreen)) {
                        return;
                    }
                    // The level panel is centred and does not follow slideX.
                    posX = (GameConfig.screenWidth - panelWidth) / 2;
                    drawPanel(posX, 56, panelWidth, panelHeight, 2000);
                    Draw.drawSprite(141, posX + (panelWidth >> 1), 61, 0, 21, 62, 21, 2, 0, 2000);
                    BoxDrawer.drawBox(posX + 18, 92, panelWidth - 34, 92, 4868682, 0, (byte) 2, (byte) 1, true, 2000);
                    int centerX = posX + 18 + (panelWidth - 34 >> 1);
                    Draw.drawSprite(166, centerX, 93, 2, 0, 2000);
                    Draw.drawImage(background, centerX, 93, 2, 0, 2005);
                    // Icon positions from the database are relative to the panel's left edge and
                    // to y 56. The chosen icon alone is animated and drawn above the others at
                    // layer 2010.
                    for (int i = 0; i < iconX.length; i++) {
                        int layer;
                        if (i == slot) {
                            layer = 2010;
                            sprites[i].nextFrame();
                        }
                        else {
                            layer = 2000;
                        }
                        sprites[i].draw(iconX[i] + posX, iconY[i] + 56, layer);
                    }
                    Draw.drawSprite(153, centerX, 179, 6, 0, 2000);
                    Draw.drawString(levelRows[slot][4], centerX, 177, 6, 16768957, 2010);
                    BoxDrawer.drawBox(posX + 18, 188, panelWidth - 34, 85, 4736048, 4736048, (byte) 2, (byte) 1, true, 2000);
                    Draw.setClip(posX + 18 + 5, 193, panelWidth - 34 - 10, 80);
                    GameUtil.drawText(levelRows[slot][5], posX + 18 + 5, 193, panelWidth - 34 - 10, 75, 0, 16711637, 2000);
                    Draw.resetClip();
                }
            }
            else {
                // The panel is centred at rest. During a slide it is offset by slideX +
                // screenWidth, so it sits fully off-screen right at slideX 0 and centred at slideX
                // -screenWidth.
                posX = (GameConfig.screenWidth - panelWidth) / 2;
                if (sliding) {
                    posX = posX + slideX + GameConfig.screenWidth;
                }

                drawPanel(posX, 56, panelWidth, panelHeight, 2000);
                Draw.drawSprite(141, posX + (panelWidth >> 1), 61, 0, 0, 62, 21, 2, 0, 2000);
                int slotTopY = 92;
                // With a font height of 12, slots are 15 px tall and start 18 px apart, at y 92,
                // 110 and 128.
                int slotHeight = GameConfig.fontHeight + 3;
                int slotSpacing = GameConfig.fontHeight + 6;

                // The selected slot gets a brighter border and text. The fill colour is the same
                // for every slot.
                for (int i = 0; i < 3; ++i) {
                    int slotY = slotTopY + slotSpacing * i;
                    int color;
                    int borderColor;
                    int textColor;
                    if (slot == i) {
                        borderColor = 9209199;
                        textColor = 16777215;
                        color = 2509608;
                    }
                    else {
                        borderColor = 4736048;
                        textColor = 8417375;
                        color = 2509608;
                    }

                    BoxDrawer.drawBox(posX + 18, slotY, panelWidth - 34, slotHeight, borderColor, borderColor, (byte) 2, (byte) 1, true, 2000);
                    String slotLabel = "\u5b58\u6863 " + (i + 1);
                    BoxDrawer.drawText(slotLabel, posX + 18 + (panelWidth - 34 >> 1), slotY + 2, color, textColor, 2, 2000);
                }

                // preview box starts below the last of the three slots
                int previewY = slotTopY + 2 * slotSpacing + (GameConfig.fontHeight + 10);
                // The preview box fills the panel down to 29 px above its bottom. With a font
                // height of 12, previewY is 92 + 36 + 22 = 150 and previewHeight is 230 - 94 - 29
                // = 107.
                int previewHeight = panelHeight - (previewY - 56) - 29;
                BoxDrawer.drawBox(posX + 18, previewY, panelWidth - 34, previewHeight, 4868682, 1907485, (byte) 2, (byte) 1, true, 2000);
                // saveNames[slot] must not be null here. An empty name shows the placeholder text
                // instead of the save's description.
                if (GameWorld.saveNames[slot].equals("")) {
                    Draw.drawString("\u7a7a", posX + 18 + (panelWidth - 34 >> 1), previewY + (previewHeight >> 1) - 10, 2, 16777215, 2000);
                }
                else {
                    GameUtil.drawText(GameWorld.saveNames[slot], posX + 18 + 20, previewY + 8, panelWidth - 34 - 40, previewHeight - 16, 0, 16777215, 2000);
                }

                // For slot 0 with a font height of 12 this is 92 + 18 = 110, the top of the next
                // slot.
                int selectorY = slotTopY + (slot + 1) * slotSpacing;
                BoxDrawer.drawCursor(selectorY, 77, 2000);
                Draw.drawSprite(150, posX + 10, 56 + panelHeight - 8, 0, 0, 25, 13, 4, 0, 2000);
                Draw.drawSprite(150, posX + panelWidth - 10, 56 + panelHeight - 8, 0, 13, 25, 13, 5, 0, 2000);
            }

            // The text page (state 4) slides like the save panel, starting from x 20.
            if (menuState == 4 || prevState == 4) {
                posX = 20;
                if (sliding) {
                    posX = posX + slideX + GameConfig.screenWidth;
                }

                BoxDrawer.drawBox(167, posX - 10, 20, GameConfig.screenWidth - 20, GameConfig.screenHeight - 40, true, 0);
                Draw.setClip(posX, 30, GameConfig.screenWidth - 40, GameConfig.screenHeight - 50);
                GameUtil.drawText(text, posX, 30, GameConfig.screenWidth - 40, GameConfig.screenHeight - 60, 0, 16777215, 2000);
                Draw.resetClip();
                drawShadowText("\u8fd4\u56de", GameConfig.screenWidth - 3, GameConfig.screenHeight, 5, 16777215, 2000, 0);
            }

            // The link question (state 6) slides with posX starting at 0.
            if (menuState == 6 || prevState == 6) {
                posX = 0;
                if (sliding) {
                    posX = slideX + GameConfig.screenWidth;
                }

                BoxDrawer.drawBox(167, 10 + posX, 30, GameConfig.screenWidth - 20, GameConfig.screenHeight - 60, true, 0);
                GameUtil.drawText("\u662f\u5426\u8fde\u63a5\u7f51\u5740\uff1f", GameConfig.screenWidth / 2 + posX, GameConfig.screenHeight / 2, GameConfig.screenWidth, GameConfig.screenHeight, 6, 16777215, 2000);
                drawShadowText("\u786e\u5b9a", 5 + posX, GameConfig.screenHeight - 5, 4, 16777215, 2000, 0);
                drawShadowText("\u8fd4\u56de", GameConfig.screenWidth - 5 + posX, GameConfig.screenHeight - 5, 5, 16777215, 2000, 0);
            }

            if (menuState == 8 || prevState == 8) {
                posX = 20;
                if (sliding) {
                    posX = posX + slideX + GameConfig.screenWidth;
                }

                BoxDrawer.drawBox(167, posX - 10, 20, GameConfig.screenWidth - 20, GameConfig.screenHeight - 40, true, 0);
                // The bar shows GameConfig.musicVolume, which handleInput keeps between 0 and 100.
                BoxDrawer.drawBar(posX + GameConfig.screenWidth / 2 - 67 - 20, 135, 135, 10, GameConfig.musicVolume, 100);
                Draw.setClip(posX, 30, GameConfig.screenWidth - 40, GameConfig.screenHeight - 50);
                GameUtil.drawText("\u97f3\u91cf\u8c03\u8282", posX + GameConfig.screenWidth / 2 - 20, 120, GameConfig.screenWidth - 40, GameConfig.screenHeight - 60, 6, 16777215, 2000);
                Draw.resetClip();
                drawShadowText("\u8fd4\u56de", GameConfig.screenWidth - 3, GameConfig.screenHeight, 5, 16777215, 2000, 0);
            }

            // The exit question (state 5) is drawn full-screen with no slide offset.
            if (menuState == 5 || prevState == 5) {
                posX = 0;
                BoxDrawer.drawBox(167, posX, 0, GameConfig.screenWidth, GameConfig.screenHeight, true, 0);
                drawShadowText("\u786e\u5b9a\u9000\u51fa", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 6, 16777215, 2000, 0);
                drawShadowText("\u5426", 5, GameConfig.screenHeight - 5, 4, 16777215, 2000, 0);
                drawShadowText("\u662f", GameConfig.screenWidth - 5, GameConfig.screenHeight - 5, 5, 16777215, 2000, 0);
            }

            // Tested only against menuState, so this page is not drawn while it slides out.
            if (menuState == 7) {
                posX = 0;
                if (sliding) {
                    posX = slideX + GameConfig.screenWidth;
                }

                drawShadowText("\u66f4\u591a\u52b2\u7206\u514d\u8d39\u6e38\u620f", GameConfig.screenWidth / 2 + posX, GameConfig.screenHeight / 2 - GameConfig.fontHeight / 2, 6, 16777215, 2000, 0);
                drawShadowText("\u5e94\u7528\u8bf7\u786e\u8ba4\u8fdb\u5165", GameConfig.screenWidth / 2 + posX, GameConfig.screenHeight / 2 + GameConfig.fontHeight / 2 + 2, 6, 16777215, 2000, 0);
                drawShadowText("\u786e\u8ba4", 5 + posX, GameConfig.screenHeight - 5, 4, 16777215, 2000, 0);
                drawShadowText("\u9000\u51fa", GameConfig.screenWidth - 5 + posX, GameConfig.screenHeight - 5, 5, 16777215, 2000, 0);
            }

            // The download page covers the screen. It shows the icon and description of
            // qqItems[tabIndex], then a progress bar, bouncing arrows and two soft-key labels.
            if (menuState == 12) {
                Draw.fillRect((byte) 1, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, true, 0, 0, 2000);
                short top = (short) (GameConfig.fontHeight + 20);
                short iconId = ((Integer) ((Vector) qqItems.elementAt(tabIndex)).elementAt(0)).shortValue();
                Draw.drawSprite(iconId, GameConfig.screenWidth >> 1, top, 2, 0, 2000);
                String description = (String) ((Vector) qqItems.elementAt(tabIndex)).elementAt(1);
                g.setColor(16745728);
                GameUtil.drawText(description, GameConfig.screenWidth / 2 - 75, top + Draw.getImageHeight(iconId) + 10, GameConfig.screenWidth - (GameConfig.screenWidth / 2 - 75 << 1), 80, 0, 16745728, 2000);
                GameUtil.drawText("\u6e29\u99a8\u63d0\u793a\uff1a\u514d\u8d39\u4e0b\u8f7d(\u4e0d\u542b\u901a\u4fe1\u8d39),\u6e38\u620f\u8fc7\u7a0b\u4f1a\u6536\u53d6\u90e8\u5206\u529f\u80fd\u8d39,\u5177\u4f53\u8d44\u8d39\u6e38\u620f\u4e2d\u4f1a\u63d0\u793a", 5, 3, GameConfig.screenWidth - 10, 0, 12517376, 2000);
                short barY = (short) (GameConfig.screenHeight - GameConfig.fontHeight - 5);
                downloadSprite.setAction(tabIndex);
                downloadSprite.draw(GameConfig.screenWidth >> 1, barY, 2000);
                downloadSprite.nextFrame();
                Draw.fillRect((byte) 1, GameConfig.screenWidth - downloadSprite.getWidth() >> 1, barY + 4, downloadSprite.getWidth(), 4, false, 0, 12517376, 2000);
                // The fill width scales with progress. With a 100 px sprite, progress 50 fills
                // (100 - 2) × 50 / 100 = 49 px.
                Draw.fillRect((byte) 1, (GameConfig.screenWidth - downloadSprite.getWidth() >> 1) + 1, barY + 5, (downloadSprite.getWidth() - 2) * progress / 100, 3, true, 0, 16711680, 2000);
                byte[] offsets = new byte[]{3, 2, 1, 1, 2, 3};
                // The arrows step through the six offsets once every six frames, moving in and
                // back out.
                short bounce = offsets[progress % offsets.length];
                Draw.drawSprite(229, 20 - bounce, barY, 4, 0, 2000);
                Draw.drawSprite(230, GameConfig.screenWidth - 20 + bounce, barY, 5, 0, 2000);
                Draw.drawString("\u8fdb\u5165\u4e0b\u8f7d", 2, GameConfig.screenHeight - 2, 4, 65319, 2000);
                Draw.drawString("\u8fd4\u56de", GameConfig.screenWidth - 2, GameConfig.screenHeight - 2, 5, 65319, 2000);
                ++progress;
                if (progress == 100) {
                    progress = 0;
                    // When the bar wraps, the tab toggles. tabIndex 1 becomes 2, which the test
                    // turns into 0.
                    tabIndex = (byte) (++tabIndex > 1 ? 0 : tabIndex);
                }
            }
        }
    }

    /**
     * Callback for script built-ins. It compares func to each name and either pops arguments from
     * the interpreter or pushes a return value. Names it does not know are ignored.
     */
    public final void onResult(ScriptInterpreter interpreter, String func) {

        if (func.equals("setMore")) {
            // The boolean is popped before the string. false opens the link at once, and true
            // shows the state 6 question first.
            boolean confirm = interpreter.popBoolean();
            url = interpreter.popString();
            url = BeginMidlet.getInstance().getAppProperty("GameCenterUrl");
            if (!confirm) {
                BeginMidlet.openUrl(url);
            } else {
                changeState(6, false);
            }
        } else if (func.equals("getSelect")) {
            interpreter.setReturnInt(selected);
        } else if (func.equals("clearMenu")) {
            releaseResources();
        } else if (func.equals("setState")) {
            // setState slides forward to the requested panel. Entering state 9 also loads the
            // level table it draws.
            changeState(interpreter.popInt(), false);
            if (menuState == 9) {
                loadLevels();
            }
        } else if (func.equals("getState")) {
            interpreter.setReturnInt(menuState);
        } else if (func.equals("setMenuNum")) {
            menuCount = (short) interpreter.popInt();
        } else if (func.equals("setText")) {
            // The slide to the text page starts before the text is popped. Render reads the text
            // later, so it is set in time.
            changeState(4, false);
            text = interpreter.popString();
        } else if (func.equals("setHelp")) {
            helpText = interpreter.popString();
        } else if (func.equals("isChuMo")) {
            interpreter.setReturnBool(false);
        } else if (func.equals("setExitUrl")) {
            exitUrl = interpreter.popString();
        } else if (func.equals("enterQQForum")) {
            openMBox();
        } else if (func.equals("enterScoreRank")) {
            // The ranking screen is entered without a slide. netStatus 0 makes drawRankScreen show
            // its waiting line until a response changes it.
            menuState = 10;
            MBoxClient client = createMBoxClient();
            client.requestData(2002);
            netStatus = 0;
            rankMode = 9;
        } else if (func.equals("initQQContent")) {
            // Arguments are popped as tips, then description, then title. The title is stored
            // first as the parsed sprite id that state 12 draws.
            String tips = interpreter.popString();
            String desc = interpreter.popString();
            String title = interpreter.popString();
            if (qqItems == null) {
                qqItems = new Vector();
            }
            Vector entry = new Vector();
            entry.addElement(new Integer(Draw.parseInt(title)));
            entry.addElement(desc);
            entry.addElement(tips);
            qqItems.addElement(entry);
        } else if (func.equals("initQQRes")) {
            // Loads the sprites that state 2 and state 12 draw. Both need it before they render.
            qqSprite = Draw.loadSprite("/zd5.sprite", "/zd5.png");
            downloadSprite = Draw.loadSprite("/zd3.sprite", "/zd3.png");
        }
    }

    /**
     * Reads keys for the current panel. testAndClear consumes a key, so each press acts once.
     * Nothing is read while the main-menu sprite is moving or a slide runs.
     */
    public final void handleInput() {
        if (!isMoving && !sliding) {
            switch (menuState) {
                case 1:
                    if (frame > 6) {
                        if (KeyInput.testAndClear(131136)) {
                            menuState = 2;
                            // Clears every pending key bit, so nothing pressed together with the
                            // start key reaches the main menu on the next frame.
                            KeyInput.bits = 0;
                            return;
                        }
                    }
                    break;
                case 2:
                    if (KeyInput.testAndClear(65664)) {
                        // The selection wraps over menuCount items. For example, with 4 items, 3
                        // goes to 0 and 0 goes to 3.
                        if (selected < menuCount - 1) {
                            ++selected;
                        }
                        else {
                            selected = 0;
                        }

                        isMoving = true;
                        moveForward = true;
                        return;
                    }
                    if (KeyInput.testAndClear(32800)) {
                        if (selected > 0) {
                            --selected;
                        }
                        else {
                            selected = (byte) (menuCount - 1);
                        }

                        isMoving = true;
                        moveForward = false;
                        return;
                    }
                    // The script's "main" decides what the chosen item does, reading selected
                    // through getSelect.
                    if (KeyInput.testAndClear(393280)) {
                        callScript("main");
                        if (selected == 0) {
                            return;
                        }
                    } else {
                        if (KeyInput.testAndClear(524288)) {
                            // The download page is entered without a slide. progress restarts so
                            // the bar begins empty.
                            progress = 0;
                            menuState = 12;
                            return;
                        }
                    }
                    break;
                case 3:
                    // BoxDrawer.menuReady means the three-choice box is open. Its keys act first,
                    // and the slot keys are used only when it is closed.
                    if (BoxDrawer.menuReady) {
                        BoxDrawer.refresh();
                        if (KeyInput.testAndClear(393280)) {
                            if (BoxDrawer.selectedIndex == 0) {
                                // The chosen slot is loaded before releaseResources drops the menu
                                // and sets menuState to 0.
                                GameConfig.mapScreen.loadRecord(slot);
                                releaseResources();
                            }

                            if (BoxDrawer.selectedIndex == 1) {
                                callScript("newGame");
                            }

                            // The choice box is closed after every confirm, whichever option was
                            // picked.
                            BoxDrawer.setOptions(null, (short[]) null, (byte[]) null);
                        }
                        else if (KeyInput.testAndClear(524288)) {
                            BoxDrawer.setOptions(null, (short[]) null, (byte[]) null);
                        }
                    }
                    else {
                        if (KeyInput.testAndClear(16896)) {
                            // The slot cycles through the three fixed slots, 0 to 2.
                            if (slot < 2) {
                                ++slot;
                            }
                            else {
                                slot = 0;
                            }
                        }
                        else if (KeyInput.testAndClear(8200)) {
                            if (slot > 0) {
                                --slot;
                            }
                            else {
                                slot = 2;
                            }
                        }
                        else if (KeyInput.testAndClear(393280)) {
                            // levelType is set before either path runs, so a new game or the
                            // choice box sees the chosen slot.
                            GameWorld.levelType = slot;
                            // An empty slot starts a new game straight away. A used slot opens the
                            // three-choice box instead.
                            if (GameWorld.saveNames[slot].equals("")) {
                                callScript("newGame");
                                return;
                            }

                            int[] options = new int[]{4, 5, 2};
                            short[] textIds = new short[]{147, 147, 146};
                            byte[] textAligns = new byte[]{6, 6, 21};
                            BoxDrawer.setOptions(options, textIds, textAligns);
                        }
                        else if (KeyInput.testAndClear(524288)) {
                            changeState(2, true);
                        }
                    }
                    break;
                case 4:
                    if (KeyInput.testAndClear(524288)) {
                        changeState(2, true);
                    }
                    break;
                case 5:
                    if (KeyInput.testAndClear(262144)) {
                        changeState(2, true);
                    }
                    else if (KeyInput.testAndClear(524288)) {
                        BeginMidlet.exitGame();
                    }
                    break;
                case 6:
                    if (KeyInput.testAndClear(262144)) {
                        BeginMidlet.openUrl(url);
                    }
                    else if (KeyInput.testAndClear(524288)) {
                        BeginMidlet.linkRequested = false;
                        changeState(2, true);
                    }
                    break;
                case 7:
                    if (KeyInput.testAndClear(262144)) {
                        BeginMidlet.openUrl(exitUrl);
                    }
                    else if (KeyInput.testAndClear(524288)) {
                        BeginMidlet.exitGame();
                    }
                    break;
                case 8:
                    // isSet does not clear the key, so holding it changes the volume every frame.
                    // Going from 0 to 100 takes 20 frames at 5 per frame.
                    if (KeyInput.isSet(65664)) {
                        GameConfig.musicVolume += 5;
                        if (GameConfig.musicVolume > 100) {
                            GameConfig.musicVolume = 100;
                        }

                        GameConfig.setMusicVolume(GameConfig.musicVolume);
                    }
                    else if (KeyInput.isSet(32800)) {
                        GameConfig.musicVolume -= 5;
                        if (GameConfig.musicVolume < 0) {
                            GameConfig.musicVolume = 0;
                        }

                        GameConfig.setMusicVolume(GameConfig.musicVolume);
                    }
                    else if (KeyInput.testAndClear(524288)) {
                        changeState(2, true);
                    }
                    break;
                case 9:
                    if (KeyInput.testAndClear(65664)) {
                        // Levels wrap over the number of rows loaded into iconX.
                        if (slot < iconX.length - 1) {
                            ++slot;
                        }
                        else {
                            slot = 0;
                        }
                    }
                    else if (KeyInput.testAndClear(32800)) {
                        if (slot > 0) {
                            --slot;
                        }
                        else {
                            slot = (byte) (iconX.length - 1);
                        }
                    }
                    else if (KeyInput.testAndClear(131136)) {
                        // The first field of levelRows must be a decimal number, because
                        // Integer.parseInt throws otherwise.
                        GameWorld.deathFrames = (byte) Integer.parseInt(levelRows[slot][0]);
                        // When the parsed value is 1 and Item.dirtyFlag is false, note 14 is shown
                        // instead of starting the game.
                        if (GameWorld.deathFrames == 1 && !Item.dirtyFlag) {
                            GameConfig.noteScreen.showNote(14, -1, 0);
                            return;
                        }

                        callScript("newGame");
                    }
                    break;
                case 10:
                    if (KeyInput.testAndClear(262144)) {
                        openMBox();
                    }
                    else if (KeyInput.testAndClear(524288)) {
                        // Leaving the ranking resets its scroll and rankMode before sliding back
                        // to the main menu.
                        rankScroll = 0;
                        rankMode = 0;
                        changeState(2, true);
                    }
                    else if (KeyInput.testAndClear(16896)) {
                        // rankY and rankBottom come from the last drawRankScreen call. The list
                        // scrolls by one row height only while rows still run past the bottom of
                        // the clip.
                        if (netStatus == 1 && rankY > rankTop + rankBottom) {
                            rankScroll -= GameConfig.fontHeight + 5;
                        }
                    }
                    else if (KeyInput.testAndClear(8200) &&
                             netStatus == 1 && rankScroll < 0) {
                        rankScroll += GameConfig.fontHeight + 5;
                    }
                    break;
                case 12:
                    if (KeyInput.testAndClear(262144)) {
                        // Each tab opens the link read from its own application property.
                        String urlProperty = tabIndex == 0 ? "Tj1Url" : "Tj2Url";
                        BeginMidlet.openUrl(BeginMidlet.getInstance().getAppProperty(urlProperty));
                    }
                    else if (KeyInput.testAndClear(524288)) {
                        changeState(2, true);
                    }
                    else if (KeyInput.testAndClear(32800)) {
                        progress = 0;
                        // The two direction keys toggle the tab between 0 and 1 and restart the
                        // bar.
                        tabIndex = (byte) (--tabIndex < 0 ? 1 : tabIndex);
                    }
                    else if (KeyInput.testAndClear(65664)) {
                        progress = 0;
                        tabIndex = (byte) (++tabIndex > 1 ? 0 : tabIndex);
                    }
                    break;
            }
        }
    }

    /**
     * The level panel (state 9) from /gamedb/level.db, a row a level: the level, its icon's x and
     * y in the panel, the icon sprite, name and text. /level.png lies between the other icons and
     * the chosen one. The choice starts on the first level.
     */
    private void loadLevels() {
        // Columns 1 and 2 are cast to short[], so the database must give them as numeric columns.
        Database db = GameUtil.loadDatabase("/gamedb/level.db");
        levelRows = db.rows;
        iconX = (short[]) db.getColumn(1);
        iconY = (short[]) db.getColumn(2);
        sprites = new Overlay[levelRows.length];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = Draw.loadSprite(levelRows[i][3] + ".sprite", levelRows[i][3] + ".png");
        }
        background = Draw.loadImage("/level.png");
        slot = 0;
    }

    /**
     * Begins a slide from the current panel to value. It does not touch slideX, so the slide
     * starts from wherever the last one ended. push selects the return direction. From a panel
     * entered without a slide, slideX is 0, so a return slide ends on its first frame.
     */
    private void changeState(int value, boolean push) {
        prevState = menuState;
        menuState = (byte) value;
        slideIn = push;
        sliding = true;
        slideSpeed = 10;
    }

    /**
     * Draws a black copy 1 px to the right, then the text in color. The parameters layer and align
     * are not used.
     */
    private static void drawShadowText(String text, int x, int y, int anchor, int color, int layer, int align) {
        Draw.drawString(text, x + 1, y, anchor, 0, 2000);
        Draw.drawString(text, x, y, anchor, color, 2000);
    }

    /**
     * Draws the outer frame, then an inner area inset 4 px on the sides and 28 px from the top.
     * The inner height is reduced by 32, which leaves 4 px at the bottom.
     */
    private static void drawPanel(int x, int y, int width, int height, int layer) {
        BoxDrawer.drawBox(x, 56, width, height, 10663840, 6586209, (byte) 5, (byte) 1, true, 2000);
        BoxDrawer.drawBox(x + 4, 84, width - 8, height - 32, 1907485, 1907485, (byte) 3, (byte) 1, true, 2000);
    }

    /**
     * Connection status that the static screens draw: 0 waiting, 1 data ready, 2 timed out.
     */
    public static byte netStatus;

    /**
     * Which online screen is active. onResult sets 9 for ranking, handleUploadInput sets 10 after
     * an upload, and leaving sets 0.
     */
    public static byte rankMode = 0;
    /**
     * Rank rows filled by parseRankData. A null row is drawn as dashes.
     */
    private static String[][] rankRows = null;
    /**
     * Top y of the ranking header. rankY is recomputed from it on every draw.
     */
    private static int rankTop = 20;
    private static int rankY = 20;
    /**
     * Scroll offset of the rank rows, always 0 or less in the shown code.
     */
    private static int rankScroll = 0;
    private static int rankMarginX = 10;
    /**
     * Height of the rank-row clip, recomputed by drawRankScreen from the screen and font height.
     */
    private static int rankBottom = 0;

    /**
     * Line buffer shared by drawUploadScreen and drawQQScreen. Each of them empties and refills it
     * before drawing.
     */
    private static Vector uploadLines = new Vector();

    /**
     * Splits the response on '#' into rows. The last piece of the split is not turned into a row.
     * Nothing is changed when split returns null.
     */
    public static void parseRankData(String data) {
        String[] rows = GameUtil.split(data, '#');
        if (rows != null) {
            int rowCount = rows.length - 1;
            rankRows = new String[rowCount][];

            for (int i = 0; i < rowCount; ++i) {
                // Each row is "col0|col1". col0 is drawn in the right-hand column and col1 in the
                // centre column; a row with fewer fields stays null and is drawn as "---".
                String[] cols = GameUtil.split(rows[i], '|');
                if (cols.length > 1) {
                    rankRows[i] = new String[2];
                    rankRows[i][0] = cols[0];
                    rankRows[i][1] = cols[1];
                }
            }
        }
    }

    /**
     * Fills the whole screen with 22 px squares in two colours. A square's colour depends on its
     * row and column parity, and col restarts each row, so the first square of the first row gets
     * the first colour.
     */
    private static void drawCheckerboard(Graphics g) {
        int cellSize = 22;

        int col = 0;  // 列数
        int row = 0;  // 行数
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        for (int y = 0; y < GameConfig.screenHeight; y += cellSize) {
            row++;
            for (int x = 0; x < GameConfig.screenWidth; x += cellSize) {
                col++;
                if (row % 2 == 0) {
                    if (col % 2 == 0) {
                        g.setColor(1194348);
                    } else {
                        g.setColor(996456);
                    }
                } else {
                    if (col % 2 != 0) {
                        g.setColor(1194348);
                    } else {
                        g.setColor(996456);
                    }
                }
                // 绘制当前格子
                g.fillRect(x, y, cellSize, cellSize);
            }
            col = 0;
        }
    }

    /**
     * Draws the ranking in three columns under a header, using MIDP anchors 20 (top-left), 17
     * (top-centre) and 24 (top-right). Each label is drawn in black 1 px down and right, then in
     * colour on top. netStatus picks between the waiting text, the timeout text and the list.
     */
    public static void drawRankScreen(Graphics g) {
        drawCheckerboard(g);
        g.setColor(0);
        g.drawString("QQ\u8054\u7f51\u793e\u533a", 4, GameConfig.screenHeight - 2, 36);
        g.setColor(6946816);
        g.drawString("QQ\u8054\u7f51\u793e\u533a", 3, GameConfig.screenHeight - 3, 36);
        g.setColor(0);
        g.drawString("\u8fd4\u56de", GameConfig.screenWidth - 2, GameConfig.screenHeight - 2, 40);
        g.setColor(16777215);
        g.drawString("\u8fd4\u56de", GameConfig.screenWidth - 3, GameConfig.screenHeight - 3, 40);
        g.setColor(12706301);
        if (netStatus == 0) {
            g.drawString("\u8fde\u63a5\u4e2d...", GameConfig.screenWidth >> 1, (GameConfig.screenHeight >> 1) - 20, 17);
        } else if (netStatus == 2) {
            g.drawString("\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6\uff01", GameConfig.screenWidth >> 1, (GameConfig.screenHeight >> 1) - 20, 17);
        } else {
            rankY = rankTop;
            // With a 320 px screen and a font height of 12, rankBottom is 320 - 20 - 12 - 5 - 12 -
            // 3 = 268. The rows are then clipped to y 37 through 305.
            rankBottom = GameConfig.screenHeight - rankTop - GameConfig.fontHeight - 5 - GameConfig.fontHeight - 3;
            g.drawString("\u540d\u6b21", rankMarginX, rankY, 20);
            g.drawString("\u59d3\u540d", GameConfig.screenWidth >> 1, rankY, 17);
            g.drawString("\u79ef\u5206", GameConfig.screenWidth - rankMarginX, rankY, 24);
            // Rows shift up by the scroll amount. Each row then adds one line height, so row i
            // sits at rankTop + rankScroll + (i + 1) × (fontHeight + 5).
            rankY += rankScroll;
            g.setClip(0, rankTop + GameConfig.fontHeight + 5, GameConfig.screenWidth, rankBottom);

            for (int i = 0; rankRows != null && i < rankRows.length; ++i) {
                rankY += GameConfig.fontHeight + 5;
                g.drawString(i + 1 + "", rankMarginX, rankY, 20);
                if (rankRows[i] == null) {
                    g.drawString("---", GameConfig.screenWidth >> 1, rankY, 17);
                    g.drawString("---", GameConfig.screenWidth - rankMarginX, rankY, 24);
                } else {
                    g.drawString(rankRows[i][1], GameConfig.screenWidth >> 1, rankY, 17);
                    g.drawString(rankRows[i][0], GameConfig.screenWidth - rankMarginX, rankY, 24);
                }
            }

            rankY += GameConfig.fontHeight + 5;
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            // An up arrow appears once the list has scrolled. A down arrow appears while the end
            // of the last row is below rankTop + rankBottom.
            if (rankScroll < 0) {
                g.fillTriangle(GameConfig.screenWidth / 2, 5, GameConfig.screenWidth / 2 - 5, 10, GameConfig.screenWidth / 2 + 5, 10);
            }

            if (rankY > rankTop + rankBottom) {
                g.fillTriangle(GameConfig.screenWidth / 2, GameConfig.screenHeight - 5, GameConfig.screenWidth / 2 - 5, GameConfig.screenHeight - 10, GameConfig.screenWidth / 2 + 5, GameConfig.screenHeight - 10);
            }
        }
    }

    /**
     * Keys for the upload screen: one leaves and asks BoxDrawer to exit, the other sends the user
     * id with empty fields and waits on the response.
     */
    public static void handleUploadInput() {
        if (KeyInput.testAndClear(524288)) {
            rankMode = 0;
            BoxDrawer.exitRequested = true;
        }
        else if (KeyInput.testAndClear(262144)) {
            int uid = GameWorld.userData.getUserId();
            MBoxClient client = createMBoxClient();
            client.uploadUserData(uid, "", 0, 0, "", "", "");
            netStatus = 0;
            // The QQ screen shows the upload waiting, then its answer or the timeout.
            rankMode = 10;
        }

    }

    /**
     * Draws the upload screen. Anchor 36 is bottom-left and 40 is bottom-right, and the text lines
     * start at y 20, fontHeight + 1 apart.
     */
    public static void drawUploadScreen(Graphics g) {
        drawCheckerboard(g);
        g.setColor(0);
        g.drawString("\u4e0a\u4f20", 4, GameConfig.screenHeight - 2, 36);
        g.setColor(6946816);
        g.drawString("\u4e0a\u4f20", 3, GameConfig.screenHeight - 3, 36);
        g.setColor(0);
        g.drawString("\u8fd4\u56de", GameConfig.screenWidth - 2, GameConfig.screenHeight - 2, 40);
        g.setColor(16777215);
        g.drawString("\u8fd4\u56de", GameConfig.screenWidth - 3, GameConfig.screenHeight - 3, 40);
        uploadLines.removeAllElements();
        GameUtil.wrapText(uploadLines, uploadText, GameConfig.screenWidth - 40);

        for (int i = 0; i < uploadLines.size(); ++i) {
            String line = (String) uploadLines.elementAt(i);
            g.drawString(line, 20, 20 + (GameConfig.fontHeight + 1) * i, 20);
        }

    }

    /**
     * Keys for the ranking screen when it is driven from outside the menu: one opens the MBox
     * client, the other leaves.
     */
    public static void handleRankInput() {
        if (KeyInput.testAndClear(262144)) {
            openMBox();
        }
        else if (KeyInput.testAndClear(524288)) {
            rankMode = 0;
            BoxDrawer.exitRequested = true;
        }
    }

    /**
     * Shows the wrapped uploadText once netStatus is 1. Otherwise it shows the waiting line or the
     * timeout line. No text is drawn for other netStatus values.
     */
    public static void drawQQScreen(Graphics g) {
        drawCheckerboard(g);
        g.setColor(0);
        g.drawString("QQ\u8054\u7f51\u793e\u533a", 4, GameConfig.screenHeight - 2, 36);
        g.setColor(6946816);
        g.drawString("QQ\u8054\u7f51\u793e\u533a", 3, GameConfig.screenHeight - 3, 36);
        g.setColor(0);
        g.drawString("\u8fd4\u56de", GameConfig.screenWidth - 2, GameConfig.screenHeight - 2, 40);
        g.setColor(16777215);
        g.drawString("\u8fd4\u56de", GameConfig.screenWidth - 3, GameConfig.screenHeight - 3, 40);
        g.setColor(12706301);
        if (netStatus == 1) {
            uploadLines.removeAllElements();
            GameUtil.wrapText(uploadLines, uploadText, GameConfig.screenWidth - 40);

            for (int i = 0; i < uploadLines.size(); ++i) {
                String line = (String) uploadLines.elementAt(i);
                g.drawString(line, 20, 20 + (GameConfig.fontHeight + 1) * i, 20);
            }
        } else if (netStatus == 0) {
            g.drawString("\u4e0a\u4f20\u4e2d\u8bf7\u7a0d\u5019...", GameConfig.screenWidth >> 1, (GameConfig.screenHeight >> 1) - 20, 17);
        } else if (netStatus == 2) {
            g.drawString("\u8054\u7f51\u8d85\u65f6\uff01", GameConfig.screenWidth >> 1, (GameConfig.screenHeight >> 1) - 20, 17);
        }

    }

    /**
     * Every call builds a new client with a new ResponseHandler. The fixed appId and channel and
     * the screen size are passed to it.
     */
    private static MBoxClient createMBoxClient() {
        ResponseHandler listener = new ResponseHandler();
        // The last two entries of KeyInput.keyCodes are handed to the client as its soft key codes.
        MBoxClient client = new MBoxClient(BeginMidlet.getInstance(), Display.getDisplay(BeginMidlet.getInstance()), GameConfig.getInstance(), listener, GameConfig.screenWidth, GameConfig.screenHeight, KeyInput.keyCodes[KeyInput.keyCodes.length - 2], KeyInput.keyCodes[KeyInput.keyCodes.length - 1], appId, channel, "");
        return client;
    }

    static void openMBox() {
        MBoxClient client = createMBoxClient();
        // mboxOpen stays true until the next render call, which clears it at its start, or until
        // the canvas shows again (GameConfig.showNotify).
        client.startMBox(1, 10);
        mboxOpen = true;
    }
}
