package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Draw {

    public static ScriptInterpreter loadScript(String path, MessageListener owner) {
        return SceneManager.load(path, owner);
    }

    public static ScriptInterpreter createMenu(String path, MessageListener owner) {
        return SceneManager.load(path, owner);
    }

    /*
     * Images. Id n below 1000 is the resource /img/n.png. A named image (a path; "/" in front and
     * ".png" at the end are added when missing) gets the next id from 1000 the first time it is
     * named. Loaded images stay cached until released.
     */
    private static Hashtable images = new Hashtable();
    /**
     * Never cleared, so a named image keeps its id for the whole run even after clearImages.
     */
    private static Hashtable imageIds = new Hashtable();
    private static Vector imagePaths = new Vector();
    // Loaded sprites by .sprite path; loadSprite hands out copies.
    private static Hashtable sprites = new Hashtable();
    // Queued drawing in layer order: {int[] {layer, kind, ...}, text or image, int[] clip}.
    private static Vector queue = new Vector();
    // Clip of the drawing queued from now on, null for the whole screen.
    private static int[] clip;

    private static int imageId(String name) {
        if (!name.startsWith("/")) {
            name = "/" + name;
        }
        // A name with a dot anywhere, even in a folder, gets no ".png".
        if (name.indexOf('.') < 0) {
            name = name + ".png";
        }
        Integer id = (Integer) imageIds.get(name);
        if (id == null) {
            // Ids from 1000 follow naming order, so id - 1000 is the index into imagePaths.
            id = new Integer(1000 + imagePaths.size());
            imageIds.put(name, id);
            imagePaths.addElement(name);
        }
        return id.intValue();
    }

    // Null, after a message, if the resource is missing.
    public static Image loadImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            // An id of 1000 or more that was never named has no path and throws here.
            String path = id >= 1000 ? (String) imagePaths.elementAt(id - 1000) : "/img/" + id + ".png";
            try {
                image = Image.createImage(path);
            } catch (IOException e) {
                System.out.println(new StringBuffer().append("missing ").append(path).toString());
                return null;
            }
            images.put(key, image);
        }
        return image;
    }

    // The map HUD's status bar, preloaded with each map.
    public static int defaultImageId() {
        return 18;
    }

    public static Image loadImage(String name) {
        return loadImage(imageId(name));
    }

    // Image id with its alpha channel, for getRGB.
    public static Image createAlphaImage(int id) {
        // Throws if the image is missing, since loadImage then returns null.
        Image image = loadImage(id);
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return Image.createRGBImage(rgb, w, h, true);
    }

    // A w x h image filled with color and tiled with image id.
    public static Image createImage(int w, int h, int color, int id) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        Image tile = loadImage(id);
        // Tiles start at 0,0; the last row and column are cut off at the image edge.
        for (int x = 0; x < w; x += tile.getWidth()) {
            for (int y = 0; y < h; y += tile.getHeight()) {
                g.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        return image;
    }

    public static int getImageWidth(int id) {
        return loadImage(id).getWidth();
    }

    public static int getImageHeight(int id) {
        return loadImage(id).getHeight();
    }

    // Drops the cached image; the id stays valid and loads again when used.
    public static void releaseImage(int id) {
        images.remove(new Integer(id));
    }

    public static void releaseImage(String name) {
        releaseImage(imageId(name));
    }

    // The image of a tileset: its path with ".png" for the extension; -1 if missing.
    public static short loadSheetId(String path) {
        // "/map/town.tm" becomes "/map/town.png"; a path with no dot makes substring throw.
        int id = imageId(path.substring(0, path.lastIndexOf('.')) + ".png");
        return loadImage(id) == null ? -1 : (short) id;
    }

    public static void clearImages() {
        images.clear();
    }

    public static void clearCache() {
        sprites.clear();
    }

    public static void clearAll() {
        clearImages();
        clearCache();
    }

    /*
     * .sprite, big-endian i16 values: u8 frame count; per frame: size box x, y, w, h around the
     * position; u8 n, n parts {srcX, srcY, w, h, dx, dy, transform (Sprite.TRANS_*)}; u8 n, n hit
     * boxes {x, y, w, h}, box 0 the body and box 1 the attack. Then u8 action count; per action:
     * u8 n, n frame numbers (u8). Null if the file is missing.
     */
    public static Overlay loadSprite(String spritePath, String imageName) {
        Overlay sprite = (Overlay) sprites.get(spritePath);
        if (sprite == null) {
            InputStream stream = Draw.class.getResourceAsStream(spritePath);
            if (stream == null) {
                System.out.println(new StringBuffer().append("missing ").append(spritePath).toString());
                return null;
            }
            DataInputStream in = new DataInputStream(stream);
            try {
                int n = in.readUnsignedByte();
                short[][] boxes = new short[n][];
                short[][] parts = new short[n][];
                short[][][] hits = new short[n][][];
                for (int f = 0; f < n; f++) {
                    boxes[f] = readShorts(in, 4);
                    // The count byte is a part count, so 7 shorts are read per part.
                    parts[f] = readShorts(in, 7 * in.readUnsignedByte());
                    hits[f] = new short[in.readUnsignedByte()][];
                    for (int i = 0; i < hits[f].length; i++) {
                        hits[f][i] = readShorts(in, 4);
                    }
                }
                byte[][] actions = new byte[in.readUnsignedByte()][];
                for (int a = 0; a < actions.length; a++) {
                    actions[a] = new byte[in.readUnsignedByte()];
                    in.readFully(actions[a]);
                }
                sprite = new Overlay(boxes, parts, hits, actions);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            sprites.put(spritePath, sprite);
        }
        // The cached sprite is only a template keyed by path. Each caller gets its own copy, so
        // actions are not shared and the image can differ per caller.
        sprite = cloneSprite(sprite);
        sprite.spriteName = spritePath;
        sprite.imagePath = imageName;
        sprite.imageId = imageId(imageName);
        return sprite;
    }

    private static short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] values = new short[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    // A copy that plays on its own, on the same frames and image.
    public static Overlay cloneSprite(Overlay sprite) {
        Overlay copy = new Overlay(sprite.boxes, sprite.parts, sprite.hits, sprite.actions);
        copy.spriteName = sprite.spriteName;
        copy.imagePath = sprite.imagePath;
        copy.imageId = sprite.imageId;
        // The copy starts on the same action as the one it was made from.
        copy.setAction(sprite.getAction());
        return copy;
    }

    // A missing file gives an empty reader (ConfigReader.load).
    public static ConfigReader readConfig(String path) {
        ConfigReader reader = new ConfigReader();
        reader.load(path);
        return reader;
    }

    public static int parseInt(String s) {
        return Integer.parseInt(s);
    }

    public static void setClip(int x, int y, int w, int h) {
        // A new array each time, so drawing already queued keeps the clip it was queued with.
        clip = new int[]{x, y, w, h};
    }

    public static void resetClip() {
        clip = null;
    }

    // Anchor codes of the draw calls: bits 0-1 left 0, right 1, centre 2; bit 2 bottom, else top.
    static int alignX(int anchor, int x, int w) {
        int horizontal = anchor & 3;
        // Code 3 also centres. For x 100 and w 40, right gives 60 and centre gives 80.
        return horizontal == 1 ? x - w : horizontal >= 2 ? x - w / 2 : x;
    }

    static int alignY(int anchor, int y, int h) {
        return (anchor & 4) != 0 ? y - h : y;
    }

    private static int anchor(int code) {
        int horizontal = code & 3;
        // Must match alignX: code 3 maps to HCENTER as well.
        return (horizontal == 0 ? Graphics.LEFT : horizontal == 1 ? Graphics.RIGHT : Graphics.HCENTER)
                | ((code & 4) != 0 ? Graphics.BOTTOM : Graphics.TOP);
    }

    private static void add(int[] item, Object data, int[] itemClip) {
        int i = queue.size();
        // Moves back only past higher layers, so an item lands after those on its own layer and
        // equal layers paint in call order.
        while (i > 0 && ((int[]) ((Object[]) queue.elementAt(i - 1))[0])[0] > item[0]) {
            i--;
        }
        queue.insertElementAt(new Object[]{item, data, itemClip}, i);
    }

    // A w x h box placed by anchor: filled, or an outline style px thick.
    public static void fillRect(byte style, int x, int y, int w, int h, boolean filled, int anchor, int color, int layer) {
        // Graphics.fillRect has no anchor, so the box is turned to its top-left corner here; text
        // and images pass the anchor on instead.
        add(new int[]{layer, 0, alignX(anchor, x, w), alignY(anchor, y, h), w, h, filled ? 1 : 0, color, style}, null, clip);
    }

    public static void drawString(String text, int x, int y, int anchor, int color, int layer) {
        add(new int[]{layer, 1, x, y, anchor(anchor), color}, text, clip);
    }

    // drawString kept inside (clipX, clipY, clipW, clipH) as well as the current clip.
    public static void drawWrappedText(String text, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor, int color, int layer) {
        int[] textClip = {clipX, clipY, clipW, clipH};
        if (clip != null) {
            textClip[0] = Math.max(clipX, clip[0]);
            textClip[1] = Math.max(clipY, clip[1]);
            // The intersection of the two clips. Clip (0, 0, 100, 50) with text clip (80, 10, 40,
            // 60) gives (80, 10, 20, 40); without overlap the size is 0.
            textClip[2] = Math.max(0, Math.min(clipX + clipW, clip[0] + clip[2]) - textClip[0]);
            textClip[3] = Math.max(0, Math.min(clipY + clipH, clip[1] + clip[3]) - textClip[1]);
        }
        add(new int[]{layer, 1, x, y, anchor(anchor), color}, text, textClip);
    }

    // style: Graphics.SOLID or Graphics.DOTTED
    public static void drawLine(int x1, int y1, int x2, int y2, int style, int color, int layer) {
        add(new int[]{layer, 3, x1, y1, x2, y2, style, color}, null, clip);
    }

    // transform: Sprite.TRANS_*
    public static void drawImage(Image image, int x, int y, int anchor, int transform, int layer) {
        addImage(image, x, y, 0, 0, image.getWidth(), image.getHeight(), anchor, transform, layer);
    }

    public static void drawSprite(int id, int x, int y, int anchor, int transform, int layer) {
        drawImage(loadImage(id), x, y, anchor, transform, layer);
    }

    // On layer 2000, the layer its callers draw around it.
    public static void drawSprite(int id, int x, int y, int anchor) {
        drawSprite(id, x, y, anchor, 0, 2000);
    }

    // The region (srcX, srcY, w, h) of image id.
    public static void drawSprite(int id, int x, int y, int srcX, int srcY, int w, int h, int anchor, int transform, int layer) {
        addImage(loadImage(id), x, y, srcX, srcY, w, h, anchor, transform, layer);
    }

    private static void addImage(Image image, int x, int y, int srcX, int srcY, int w, int h, int anchor, int transform, int layer) {
        add(new int[]{layer, 2, x, y, srcX, srcY, w, h, transform, anchor(anchor)}, image, clip);
    }

    // The same region drawn at once on g.
    public static void drawRegion(Graphics g, int id, int x, int y, int srcX, int srcY, int w, int h, int anchor, int transform) {
        g.drawRegion(loadImage(id), srcX, srcY, w, h, transform, x, y, anchor(anchor));
    }

    // Paints the queue by layer, one layer in the order queued, and empties it.
    public static void flushLayer(Graphics g) {
        for (int i = 0; i < queue.size(); i++) {
            Object[] item = (Object[]) queue.elementAt(i);
            int[] args = (int[]) item[0];
            int[] itemClip = (int[]) item[2];
            if (itemClip == null) {
                // Every item sets its own clip, so no clip carries over from the item before.
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            } else {
                g.setClip(itemClip[0], itemClip[1], itemClip[2], itemClip[3]);
            }
            switch (args[1]) {
                case 0:
                    g.setColor(args[7]);
                    if (args[6] == 1) {
                        g.fillRect(args[2], args[3], args[4], args[5]);
                    } else {
                        for (int k = 0; k < args[8]; k++) {
                            // Ring k is inset k px. drawRect covers w + 1 pixels, hence the - 1.
                            // With w 10 and style 2, rects 9 wide at x and 7 wide at x + 1 give a
                            // 2 px border.
                            g.drawRect(args[2] + k, args[3] + k, args[4] - 1 - 2 * k, args[5] - 1 - 2 * k);
                        }
                    }
                    break;
                case 1:
                    g.setColor(args[5]);
                    g.drawString((String) item[1], args[2], args[3], args[4]);
                    break;
                case 2:
                    // an empty region (a bar at 0) draws nothing
                    if (args[6] > 0 && args[7] > 0) {
                        g.drawRegion((Image) item[1], args[4], args[5], args[6], args[7], args[8], args[2], args[3], args[9]);
                    }
                    break;
                default:
                    g.setColor(args[7]);
                    g.setStrokeStyle(args[6]);
                    g.drawLine(args[2], args[3], args[4], args[5]);
                    // The stroke style also applies to drawRect, so it must go back to solid
                    // before the next outline.
                    g.setStrokeStyle(Graphics.SOLID);
            }
        }
        queue.removeAllElements();
        // The whole screen is left as the clip for anything drawn on g after the flush.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }
}
