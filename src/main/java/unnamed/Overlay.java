package unnamed;

import javax.microedition.lcdui.Graphics;

// One playing animation of a sprite loaded by Draw.loadSprite (file layout there). An action is a
// list of frames; a frame is image parts, a size box and hit boxes around the position.
public final class Overlay {
    // The .sprite file and the image it was loaded with.
    public String spriteName;
    public String imagePath;
    // Draw image id the parts are cut from.
    public int imageId;
    public boolean visible = true;
    // Plays the actions from their last frame to their first.
    public boolean actionBack;
    public int layer;
    // Per frame: size box x, y, w, h.
    final short[][] boxes;
    // Per frame: 7 values a part: srcX, srcY, w, h, dx, dy, transform.
    final short[][] parts;
    // Per frame: hit boxes x, y, w, h (0 body, 1 attack).
    final short[][][] hits;
    // Per action: frame numbers.
    final byte[][] actions;
    /**
     * A new Overlay plays action 0 from frame 0, so setAction(0) does not restart it.
     */
    private int action;
    private int frame;
    private int x;
    private int y;

    Overlay(short[][] boxes, short[][] parts, short[][][] hits, byte[][] actions) {
        this.boxes = boxes;
        this.parts = parts;
        this.hits = hits;
        this.actions = actions;
    }

    // A new action starts at its first frame; setting the playing action again, or an action
    // the sprite does not have, changes nothing.
    public final void setAction(int action) {
        if (action != this.action && action >= 0 && action < actions.length) {
            this.action = action;
            // Backward play starts on the last frame because isFinished checks frame 0 in that
            // direction.
            frame = actionBack ? getFrameCount() - 1 : 0;
        }
    }

    public final int getAction() {
        return action;
    }

    public final int getActionCount() {
        return actions.length;
    }

    /**
     * No range check: the frame must lie in 0..getFrameCount()-1, because current() indexes the
     * action with it.
     */
    public final void setFrame(int frame) {
        this.frame = frame;
    }

    // Position in the playing action.
    public final int getFrame() {
        return frame;
    }

    public final int getFrameCount() {
        return actions[action].length;
    }

    // One step; after the last frame the action starts again.
    public final void nextFrame() {
        int n = getFrameCount();
        if (actionBack) {
            // Wraps at either end: with 4 frames, forward runs 0 1 2 3 0 and backward runs 3 2 1 0
            // 3.
            frame = frame > 0 ? frame - 1 : n - 1;
        } else {
            frame = frame < n - 1 ? frame + 1 : 0;
        }
    }

    // True on the action's last frame.
    public final boolean isFinished() {
        return frame == (actionBack ? 0 : getFrameCount() - 1);
    }

    private int current() {
        // & 0xFF reads the stored byte as unsigned, so frame numbers run from 0 to 255.
        return actions[action][frame] & 0xFF;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final short[] getSize() {
        return boxes[current()];
    }

    public final int getWidth() {
        return boxes[current()][2];
    }

    public final int getHeight() {
        return boxes[current()][3];
    }

    // Hit box i of the shown frame, null past the last.
    public final short[] getHitBox(int i) {
        short[][] h = hits[current()];
        // A frame may have fewer hit boxes than asked for, so callers must handle null.
        return i < h.length ? h[i] : null;
    }

    // This frame's attack box against the other's body box.
    public final boolean collidesWith(Overlay other) {
        return GameUtil.spritesOverlap(this, other, 1, 0);
    }

    // Moves to (x, y) and queues the shown frame on the layer.
    public final void draw(int x, int y, int layer) {
        setPosition(x, y);
        this.layer = layer;
        // Position and layer are recorded even while hidden, so getX and getY follow the object
        // when nothing is drawn.
        if (!visible) {
            return;
        }
        short[] p = parts[current()];
        // Steps of 7 values per part; dx and dy (p[i+4], p[i+5]) are offsets from the position.
        for (int i = 0; i < p.length; i += 7) {
            Draw.drawSprite(imageId, x + p[i + 4], y + p[i + 5], p[i], p[i + 1], p[i + 2], p[i + 3], 0, p[i + 6], layer);
        }
    }

    // Paints the shown frame at the position straight onto g.
    public final void render(Graphics g) {
        if (!visible) {
            return;
        }
        short[] p = parts[current()];
        for (int i = 0; i < p.length; i += 7) {
            Draw.drawRegion(g, imageId, x + p[i + 4], y + p[i + 5], p[i], p[i + 1], p[i + 2], p[i + 3], 0, p[i + 6]);
        }
    }
}
