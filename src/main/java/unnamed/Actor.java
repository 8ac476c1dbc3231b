package unnamed;

/**
 * An object of GameWorld.mapObjects: building, box, boss structure, shop NPC, pickup or target. Its
 * type is one of the KIND_* values or, for boxes, the index into spritePaths; STATE_MOVING actors
 * are moved toward (targetX, targetY) by the world.
 */
public class Actor extends Sprite {
    /**
     * These values start at 100 so they never clash with box types, which are small indexes into
     * spritePaths. All of them share the type field.
     */
    public static final short KIND_BUILDING = 100, KIND_TARGET = 101, STATE_MOVING = 102, KIND_BOSS = 103,
            KIND_NPC = 104, KIND_PICKUP = 105;
    // Box state whose first hit box does not block (an opened gate).
    public static int gateState = 1;
    // Box sprites and images by box type; pickup sprites (pickupSpritePaths) and images (pickupImagePaths) by frame.
    public static String[] spritePaths = {"/box0.sprite", "/box1.sprite", "/box2.sprite"};
    public static String[] boxImagePaths = {"/box0.png", "/box1.png", "/box2.png"};
    public static String[] pickupSpritePaths = {"/pickup0.sprite", "/pickup1.sprite", "/pickup2.sprite"};
    public static String[] pickupImagePaths = {"/pickup0.png", "/pickup1.png", "/pickup2.png"};

    public byte action, targetStep, targetCount;
    public short price, targetCol, targetRow;
    public int target;
    public String label, scriptName, spriteName;
    public byte[] dialogIds;
    public short[] itemIds;

    public Actor(GameWorld stage, int id) {
        super(stage);
        this.id = (short) id;
        kind = 2;
    }

    public void setSpeed(int speed) {
        // Both axes get the same speed, cut to a byte.
        speedX = speedY = (byte) speed;
    }

    // Restores the saved frame of the sprite.
    public void restoreFrame(short frame) {
        setFrame(frame);
    }

    // Shows action; a KIND_TARGET actor starts moving to the centre of tile (targetCol, targetRow)
    // at targetStep.
    public void updateState() {
        setAction(action);
        if (type == KIND_TARGET) {
            // Tiles are 16 px. x is the tile's centre and y is its bottom edge, because + binds
            // tighter than <<. For example, col 3, row 2 gives (56, 48).
            targetX = (short) ((targetCol << 4) + 8);
            targetY = (short) (targetRow + 1 << 4);
            setSpeed(targetStep);
            // The type change means this setup runs only once.
            type = STATE_MOVING;
        }
    }
}
