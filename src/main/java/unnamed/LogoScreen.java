package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Start-up logo screen filled by the boot script (toLogo, addImageLogo, addSpriteLogo,
 * addMusicLogo, setLogoBgColor). Each step is shown until it ends and is then reported to the
 * owner as handleEvent(eventId), where the script's eventId 1001 resumes the script and 1002 also
 * removes the logo.
 */
public final class LogoScreen extends GameObject {
    public static Image imageLogo;
    public static Overlay overlaySprite;
    public static short logoX;
    public static short logoY;
    // Frames the image logo stays up (the second argument of addImageLogo).
    public static short imageFrames;
    // The sprite logo ends when this frame is reached.
    public static byte lastFrame;
    // 0 nothing could be loaded, 1 image, 2 sprite, 3 "music on?" question, -1 step reported.
    public static int mode = -1;
    public short bgRed;
    public short bgGreen;
    public short bgBlue;
    /**
     * Frames the image step has been shown; report() sets it back to 0 for the next step.
     */
    private int timer;

    public LogoScreen(int width, int height) {
        super(width, height);
    }

    public void update() {
    }

    public void onFrame() {
        switch (mode) {
            case 0:
                report();
                break;
            case 1:
                // Pre-increment: with imageFrames 3 the image is drawn on frames 1 to 3 and
                // reported on the 4th call.
                if (++timer > imageFrames) {
                    report();
                }
                break;
            case 2:
                overlaySprite.nextFrame();
                // lastFrame must not exceed the action's last frame, since nextFrame wraps to 0
                // and this step would then never report.
                if (overlaySprite.getFrame() >= lastFrame) {
                    report();
                }
                break;
        }
    }

    // In the music step left soft turns the music on and right soft leaves it off.
    public void handleInput() {
        if (mode == 3) {
            if (KeyInput.testAndClear(262144)) {
                // 60 turns the music on and 0 leaves it off; nothing else is set here.
                GameConfig.musicVolume = 60;
                report();
            } else if (KeyInput.testAndClear(524288)) {
                GameConfig.musicVolume = 0;
                report();
            }
        }
    }

    private void report() {
        // mode goes to -1 before the owner is told, so onFrame and handleInput do nothing more
        // until the owner sets up the next step.
        mode = -1;
        timer = 0;
        owner.handleEvent(eventId, 0, 0);
    }

    public void render(Graphics g) {
        int w = GameConfig.screenWidth;
        int h = GameConfig.screenHeight;
        // The background is filled in every mode, including -1 and 0, where nothing else is drawn.
        g.setColor(bgRed, bgGreen, bgBlue);
        g.fillRect(0, 0, w, h);
        if (mode == 1) {
            g.drawImage(imageLogo, logoX, logoY, Graphics.HCENTER | Graphics.VCENTER);
        } else if (mode == 2) {
            overlaySprite.draw(logoX, logoY, 2000);
        } else if (mode == 3) {
            // 0xFFFFFF, white text over the background colour.
            g.setColor(16777215);
            g.drawString("是否开启音乐？", w / 2, h / 2 - GameConfig.fontHeight, Graphics.HCENTER | Graphics.TOP);
            // "Yes" sits bottom left over the left soft key that turns music on; "No" sits bottom
            // right over the right soft key.
            g.drawString("是", 3, h - 3, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("否", w - 3, h - 3, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
}
