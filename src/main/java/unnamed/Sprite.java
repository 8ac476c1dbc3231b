package unnamed;

/**
 * Base of every object on the map. (x, y) is the bottom centre; width and height are the collision
 * box around it. kind: 1 NPC, 2 actor, 3 player, 5 enemy, 6 map object, 7-9 player shots (enemy
 * shots use 1-7); type is the sub-kind inside it. direction: 0 up, 1 down, 2 left, 3 right.
 */
public class Sprite {
    public GameWorld stage;
    public short id, kind, type;
    /**
     * Stored as shorts: setPosition truncates anything outside -32768..32767.
     */
    public short x, y, width, height;
    public byte direction, state, speedX, speedY, phase, blockDir;
    // Second direction held while walking, -1 for none.
    public byte input = -1;
    public short targetX, targetY, delay;
    // Draw depth used instead of the screen y when customLayer is set.
    public short layer;
    public int offsetX, offsetY, reachX, reachY, centerOffset, lifetime, deathTimer;
    // Hit stats a unit or a shot carries into GameWorld.applyHit.
    public int attack, defense, critRate, hitRate;
    public boolean visible = true, active = true, alive = true;
    public boolean busy, canMove, centered, customLayer, collided, persistent, stationary, dying, dead, hasTarget;
    public Overlay sprite;

    public Sprite(GameWorld stage) {
        this.stage = stage;
    }

    public void setPosition(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    public void setState(int state) {
        this.state = (byte) state;
    }

    // Actions past the sprite's last are ignored.
    public void setAction(int action) {
        // Negative actions pass this check; Overlay.setAction ignores them.
        if (sprite != null && action < sprite.getActionCount()) {
            sprite.setAction(action);
        }
    }

    public void setFrame(int frame) {
        if (sprite != null) {
            sprite.setFrame(frame);
        }
    }

    // One tick: logic, then the animation.
    public void update() {
        updateState();
        // The base updatePosition only steps the animation; subclasses may use the position passed
        // in.
        updatePosition(x, y);
    }

    // Per-tick logic of the subclasses.
    public void updateState() {
    }

    public void updatePosition(int x, int y) {
        if (sprite != null) {
            sprite.nextFrame();
        }
    }

    // Screen position of (x, y); sorted by screen y unless customLayer.
    public void draw(int x, int y) {
        draw(x, y, customLayer ? layer : y);
    }

    public void draw(int x, int y, int layer) {
        if (visible && sprite != null) {
            // offsetX and offsetY move the image away from the point the sprite stands on.
            sprite.draw(x + offsetX, y + offsetY, layer);
        }
    }

    /**
     * The base class has no glow and draws the plain sprite.
     */
    public void drawGlow(int x, int y, int layer) {
        draw(x, y, layer);
    }
}
