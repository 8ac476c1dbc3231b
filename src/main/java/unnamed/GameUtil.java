package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class GameUtil {
    // Feature switches, read from config.ini by GameConfig: NPC speech, damage to the player,
    // MP cost of skills, extras.
    public static boolean sayEnabled;
    public static boolean deadEnabled;
    public static boolean minusEnabled;
    public static boolean extraEnabled;

    private static final Random generator = new Random();
    // Wrapped lines of drawn texts, by width and text.
    private static Hashtable texts = new Hashtable();

    // 0 .. n-1
    public static int random(int n) {
        // n must be positive, or nextInt throws.
        return generator.nextInt(n);
    }

    // min .. max, both included
    public static int randomRange(int min, int max) {
        // max must be at least min, or nextInt throws.
        return min + generator.nextInt(max - min + 1);
    }

    public static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int i;
        // Empty parts are kept: "a||b" gives three parts and "" gives one empty part.
        while ((i = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Strict comparisons, so boxes that only touch do not intersect.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // Hit box boxA of a against hit box boxB of b, at their positions.
    public static boolean spritesOverlap(Overlay a, Overlay b, int boxA, int boxB) {
        short[] hitA = a.getHitBox(boxA);
        short[] hitB = b.getHitBox(boxB);
        return hitA != null && hitB != null
                && intersects(a.getX() + hitA[0], a.getY() + hitA[1], hitA[2], hitA[3], b.getX() + hitB[0], b.getY() + hitB[1], hitB[2], hitB[3]);
    }

    // Angle in thousandths of a turn; result times 1000.
    public static int sin(int angle) {
        // 250 is a quarter turn, giving 1000; the result is truncated toward zero.
        return (int) (Math.sin(angle * Math.PI / 500) * 1000);
    }

    public static int cos(int angle) {
        return (int) (Math.cos(angle * Math.PI / 500) * 1000);
    }

    // Appends the lines of text that fit width in the game font; '\n' also breaks a line.
    public static void wrapText(Vector lines, String text, int width) {
        Font font = GameConfig.font;
        int start = 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                w = 0;
                continue;
            }
            int cw = font.charWidth(c);
            // i > start keeps at least one character a line, even one wider than width.
            if (w + cw > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                w = 0;
            }
            w += cw;
        }
        // The last line is always added, empty when text ends in '\n'.
        lines.addElement(text.substring(start));
    }

    public static int maxItemWidth(String[] items) {
        int max = 0;
        for (int i = 0; i < items.length; i++) {
            max = Math.max(max, GameConfig.font.stringWidth(items[i]));
        }
        return max;
    }

    // Queues text wrapped to width, one line every fontHeight + 1 px, the lines that start
    // within height; anchor as in Draw.drawString.
    public static void drawText(String text, int x, int y, int width, int height, int anchor, int color, int layer) {
        // Keyed by width and text; entries stay until resetTexts, so each distinct text adds one.
        String key = width + ":" + text;
        String[] lines = (String[]) texts.get(key);
        if (lines == null) {
            Vector v = new Vector();
            wrapText(v, text, width);
            lines = new String[v.size()];
            v.copyInto(lines);
            texts.put(key, lines);
        }
        int pitch = GameConfig.fontHeight + 1;
        // Only lines that start within height are drawn; the last may run past it.
        for (int i = 0; i < lines.length && i * pitch < height; i++) {
            Draw.drawString(lines[i], x, y + i * pitch, anchor, color, layer);
        }
    }

    public static void drawText(String text, int x, int y, int width, int anchor, int color, int layer) {
        drawText(text, x, y, width, Integer.MAX_VALUE, anchor, color, layer);
    }

    // With a shadow one pixel right and down.
    public static void drawText(String text, int x, int y, int width, int height, int anchor, int shadowColor, int color, int layer) {
        drawText(text, x + 1, y + 1, width, height, anchor, shadowColor, layer);
        drawText(text, x, y, width, height, anchor, color, layer);
    }

    // Digits cut from image imageId, a strip of 0-9 each w x h, spacing px apart; anchor as in
    // Draw.drawString, for the whole number.
    public static void drawNumber(int imageId, String digits, int x, int y, int w, int h, int layer, int spacing, int anchor) {
        int n = digits.length();
        // Three digits 8 px wide with spacing 1 take 3 * 9 - 1 = 26 px.
        x = Draw.alignX(anchor, x, n * (w + spacing) - spacing);
        y = Draw.alignY(anchor, y, h);
        for (int i = 0; i < n; i++) {
            // Only '0'..'9' map into the strip.
            Draw.drawSprite(imageId, x + i * (w + spacing), y, (digits.charAt(i) - '0') * w, 0, w, h, 0, 0, layer);
        }
    }

    // Forgets the wrapped texts.
    public static void resetTexts() {
        texts.clear();
    }

    public static void freeMemory() {
        resetTexts();
        System.gc();
    }

    /*
     * .db: UTF-8 text, a row a line, cells separated by TAB, column 0 the key; lines starting with
     * '#' are skipped. The first line gives a letter per column for Database.getColumn: b byte,
     * s short, i int, t text. Null if the file is missing.
     */
    public static Database loadDatabase(String path) {
        InputStream in = GameUtil.class.getResourceAsStream(path);
        if (in == null) {
            System.out.println(new StringBuffer().append("missing ").append(path).toString());
            return null;
        }
        String text;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            text = new String(out.toByteArray(), "UTF-8");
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
        String types = null;
        Vector rows = new Vector();
        String[] lines = split(text, '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // CRLF files are read like LF files.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // Blank and '#' lines are skipped before the type line too.
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            if (types == null) {
                types = line;
            } else {
                rows.addElement(split(line, '\t'));
            }
        }
        String[][] table = new String[rows.size()][];
        rows.copyInto(table);
        return new Database(types, table);
    }

    // The row whose key is key, null if none.
    public static String[] getRecord(Database db, String key) {
        for (int i = 0; i < db.rows.length; i++) {
            // The first row with the key wins.
            if (db.rows[i][0].equals(key)) {
                return db.rows[i];
            }
        }
        return null;
    }

    // Map readers: mode 0 big-endian, 1 little-endian.
    public static int readInt(InputStream in, int mode) throws IOException {
        int a = readByte(in);
        int b = readByte(in);
        int c = readByte(in);
        int d = readByte(in);
        // Bytes 01 02 03 04 give 0x01020304 in mode 0 and 0x04030201 in mode 1.
        return mode == 0 ? a << 24 | b << 16 | c << 8 | d : d << 24 | c << 16 | b << 8 | a;
    }

    public static int readShortValue(InputStream in, int mode) throws IOException {
        int a = readByte(in);
        int b = readByte(in);
        // The value is sign-extended to a short; readString masks it back to 0..65535.
        return (short) (mode == 0 ? a << 8 | b : b << 8 | a);
    }

    // 0 .. 255
    public static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            // End of stream throws instead of returning -1, so a cut-off file fails the read.
            throw new EOFException();
        }
        return b;
    }

    // u16 length (in the mode's byte order), then that many bytes of UTF-8. Null if the stream
    // fails.
    public static String readString(InputStream in, int mode) {
        try {
            byte[] bytes = new byte[readShortValue(in, mode) & 0xFFFF];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) readByte(in);
            }
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Stops the interpreter and takes it out of the scripts that run each frame.
    public static void clearScript(ScriptInterpreter script) {
        script.running = false;
        SceneManager.remove(script);
    }
}
