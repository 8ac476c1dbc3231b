/*
 * Shows a framed dialog that types its text out one character per frame, a list of choices, or
 * both, and then reports the result to its owner. Callers set up the text with setBounds and
 * setText, set up the list with setPosition, setSize and setItems, and set the static dialogMode:
 * 1 for text, 2 for a list, 3 for text then a list. render draws each frame and handleInput reads
 * keys; closing switches the mode to 4, which render turns into one owner.handleEvent call. Nearly
 * all state is static and shared by every instance, but colorIndex is per instance, so setText and
 * render must run on the same object.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox extends GameObject {

    private short left;
    private short top;
    private short width;
    private short height;
    /**
     * Lines shown per page; setBounds sets it to 3, and handleAdvance pages forward by this many
     * lines.
     */
    private static byte maxReveal;
    /**
     * How many lines of the current page are visible, from 1 up to maxReveal; paintText raises it
     * each time a line fills.
     */
    private static byte revealStep;
    /**
     * Index of the first text line on the current page.
     */
    private static byte pageStart;
    /**
     * Characters already revealed on each line, indexed by line number; paintText grows the newest
     * one by one each frame.
     */
    private static byte[] revealCounts;
    private static char[] textChars = new char[0];
    private static String title;
    private static byte charsPerLine = 8;
    private static byte lineCount;
    private byte padding = 8;
    /**
     * While this is above zero, handleInput counts it down and throws away the pressed keys
     * instead of acting on them.
     */
    public static byte waitFrames;
    /**
     * Text colours picked by the digit after a backslash in setText; entry 0 is the default colour
     * for body text and the title.
     */
    private static int[] colorPalette = {0xfffccc, 0xffff00, 0xffff, 0xff00, 0xff00ff, 0xc0c0c0, 0xffff, 0xffffff, 0x0};
    /**
     * Palette index for each visible character, or -1 before the first colour escape; built by
     * setText.
     */
    private byte[] colorIndex;
    /**
     * dialogMode at the moment of closing, passed to the owner so it can tell whether text or a
     * list ended.
     */
    private static byte savedState;
    public static byte dialogMode;

    public static Overlay overlay;
    private static Image frameImage;
    /**
     * Horizontal step per character: the configured glyph width plus one pixel of spacing.
     */
    private static byte charWidth = (byte) (GameConfig.charWidth + 1);
    public static final byte lineHeight = (byte) (GameConfig.fontHeight + 2);
    public static boolean visible2;

    public static boolean dialogOpen;
    /**
     * Set by render on the first frame in mode 3 whose text is complete; until then handleInput
     * ignores list keys.
     */
    private static boolean advanced;
    /**
     * True once the owner has been notified; render and input then do nothing until setText or
     * setItems clears it.
     */
    private static boolean finished;

    private static Vector items = new Vector();
    private short boxX;
    private short boxY;
    public short boxWidth;
    public short itemHeight;
    private byte selected;
    /**
     * True once the last character has been drawn, or when there is nothing to draw.
     */
    private static boolean textDone;

    /**
     * Sizes the text box. left is always 4 whatever the arguments, and the page size is reset to 3
     * lines. Must run before setText, which derives charsPerLine from width.
     */
    public final void setBounds(int id, int topY, int boxW, int boxH, int extra) {
        this.left = 4;
        this.top = (short) topY;
        this.width = (short) boxW;
        this.height = (short) boxH;
        MessageBox.maxReveal = 3;
    }

    public final void setText(String text) {
        MessageBox.finished = false;
        MessageBox.dialogOpen = true;
        MessageBox.textDone = false;
        // Example: width 176 with padding 8 leaves 160 pixels, and a character step of 10 gives 16
        // characters per line.
        MessageBox.charsPerLine = (byte) ((this.width - (this.padding << 1)) / charWidth);
        int colon;
        // Text before the first full-width colon becomes the title drawn above the box; the rest
        // becomes the body.
        if ((colon = text.indexOf('：')) != -1) {
            MessageBox.title = text.substring(0, colon);
            text = text.substring(colon + 1, text.length());
        } else {
            MessageBox.title = null;
        }
        StringBuffer buffer;
        int length;
        // marks is indexed by position in the original text: -1 means no colour change, -2 marks a
        // removed escape character, and any other value is a palette index for the character it
        // sits on.
        int[] marks = new int[length = (buffer = new StringBuffer(text)).length()];
        // Scanning backwards keeps the positions of characters not yet visited valid while
        // characters are deleted. For the text a, backslash, 2, b, c the marks become
        // [-1,-2,-2,2,-1] and the buffer becomes abc.
        for (int pos = length - 1; pos >= 0; pos--) {
            marks[pos] = -1;
            if (buffer.charAt(pos) == '\\') {
                buffer.deleteCharAt(pos);
                marks[pos] = -2;
                if (pos + 1 < length) {
                    marks[pos + 1] = -2;
                    // A backslash-digit pair at the very end of the text colours nothing.
                    if (pos + 2 < length) {
                        // The backslash is already deleted, so charAt(pos) is the digit; its value
                        // has to index the nine-entry colorPalette.
                        marks[pos + 2] = buffer.charAt(pos) - 48;
                    }
                    buffer.deleteCharAt(pos);
                }
            }
        }
        // Dropping the -2 entries leaves one mark for each character still in the buffer, in
        // order.
        Vector kept = new Vector();
        for (int index = 0; index < length; index++) {
            if (marks[index] != -2) {
                kept.addElement(new Integer(marks[index]));
            }
        }
        this.colorIndex = new byte[kept.size()];
        byte last = -1;
        // Each -1 takes the last colour seen, so a colour lasts until the next escape, while
        // characters before any escape stay -1 and use the default colour. The example above
        // becomes [-1,2,2].
        for (int index = 0; index < this.colorIndex.length; index++) {
            this.colorIndex[index] = ((Integer) kept.elementAt(index)).byteValue();
            if (this.colorIndex[index] != -1) {
                last = this.colorIndex[index];
            } else {
                this.colorIndex[index] = last;
            }
        }
        // lineCount rounds up: 35 characters at 16 per line give 2 full lines plus 1 partial line,
        // so 3.
        MessageBox.lineCount = (byte) ((MessageBox.textChars = buffer.toString().toCharArray()).length / MessageBox.charsPerLine);
        if (MessageBox.textChars.length % MessageBox.charsPerLine != 0) {
            MessageBox.lineCount++;
        }
        MessageBox.revealStep = 1;
        MessageBox.pageStart = 0;
        MessageBox.revealCounts = new byte[MessageBox.lineCount];
    }

    public MessageBox(int x, int y) {
        super(x, y);
    }

    /**
     * Dispatches keys by mode while no wait is pending. In mode 3, keys advance the text until it
     * is complete. After that they go to the list only once render has set advanced, which also
     * starts an 8-frame wait so the key that finished the text cannot choose an item.
     */
    public final void handleInput() {
        if (MessageBox.waitFrames <= 0 && !MessageBox.finished) {
            switch (MessageBox.dialogMode) {
                case 1:
                    MessageBox.handleAdvance();
                    return;
                case 2:
                    this.handleSelection();
                    return;
                case 3:
                    if (!MessageBox.textDone) {
                        MessageBox.handleAdvance();
                        return;
                    }
                    if (MessageBox.advanced) {
                        this.handleSelection();
                    }
                    break;
            }
            return;
        }
        // Reached both while a wait is pending and after the dialog has finished, so keys pressed
        // now are discarded.
        --MessageBox.waitFrames;
        KeyInput.bits = 0;
    }

    /**
     * Any of five key masks advances the text. When the text is complete, mode 1 closes by
     * switching to mode 4, while mode 3 only starts an 8-frame wait before the list takes keys.
     * Exceptions are swallowed.
     */
    private static void handleAdvance() {
        if (KeyInput.testAndClear(131136) || KeyInput.testAndClear(16896) || KeyInput.testAndClear(8200) || KeyInput.testAndClear(32800) || KeyInput.testAndClear(65664)) {
            if (MessageBox.textDone) {
                if (MessageBox.dialogMode == 3) {
                    MessageBox.waitFrames = 8;
                    return;
                }
                MessageBox.savedState = MessageBox.dialogMode;
                MessageBox.dialogMode = 4;
                return;
            }
            try {
                int pos;
                // pos is the last line currently visible on this page.
                if ((pos = MessageBox.pageStart + MessageBox.revealStep - 1) >= 0 && pos < MessageBox.lineCount) {
                    if (MessageBox.revealStep == MessageBox.maxReveal && MessageBox.revealCounts[pos] >= MessageBox.charsPerLine) {
                        if (MessageBox.pageStart + MessageBox.maxReveal < MessageBox.lineCount) {
                            MessageBox.pageStart += MessageBox.maxReveal;
                            MessageBox.revealStep = 1;
                            return;
                        }
                    } else {
                        // The page is still typing, so all its lines are shown at once by marking
                        // them full; paintText stops at the real last character, so a short last
                        // line draws nothing past the text.
                        MessageBox.revealStep = MessageBox.maxReveal;
                        int min = Math.min(MessageBox.pageStart + MessageBox.revealStep, MessageBox.lineCount);
                        for (int index = MessageBox.pageStart; index < min; index++) {
                            MessageBox.revealCounts[index] = MessageBox.charsPerLine;
                        }
                    }
                }
                return;
            } catch (Exception ex) {
                ex.toString();
            }
        }
    }

    /**
     * The first mask moves the selection down and the second moves it up, each wrapping around the
     * list. The third closes the list and keeps the selected index for render to report.
     */
    private void handleSelection() {
        if (KeyInput.testAndClear(16896)) {
            ++this.selected;
            if (this.selected >= MessageBox.items.size()) {
                this.selected = 0;
                return;
            }
        } else if (KeyInput.testAndClear(8200)) {
            --this.selected;
            if (this.selected < 0) {
                this.selected = (byte) (MessageBox.items.size() - 1);
                return;
            }
        } else if (KeyInput.testAndClear(131136)) {
            MessageBox.savedState = MessageBox.dialogMode;
            MessageBox.dialogMode = 4;
        }
    }

    /**
     * Clears the shared dialog state between uses. textChars becomes null, so mode 1 draws no text
     * until setText runs again; colorIndex, selected and the box sizes keep their values.
     */
    public static void reset() {
        MessageBox.textChars = null;
        MessageBox.items.removeAllElements();
        MessageBox.dialogOpen = false;
        MessageBox.charsPerLine = 0;
        MessageBox.title = null;
        MessageBox.lineCount = 0;
        MessageBox.revealCounts = new byte[0];
        MessageBox.revealStep = 0;
        MessageBox.pageStart = 0;
        MessageBox.advanced = false;
        MessageBox.dialogMode = 0;
    }

    public final void onFrame() {
    }

    public final void update() {
        this.state = 1;
    }

    public final void render(final Graphics graphics) {
        if (MessageBox.finished) {
            return;
        }
        switch (MessageBox.dialogMode) {
            case 1:
                if (MessageBox.textChars != null) {
                    this.paintText(graphics);
                    break;
                }
                break;
            case 3:
                this.paintText(graphics);
                if (MessageBox.textDone) {
                    if (!MessageBox.advanced) {
                        // On the first frame in mode 3 with complete text, starts an 8-frame input
                        // wait and lets handleInput pass keys to the list.
                        MessageBox.waitFrames = 8;
                        MessageBox.advanced = true;
                    }
                    this.paintItems();
                    break;
                }
                break;
            case 2:
                this.paintItems();
                break;
        }
        // Checked after drawing, so a close requested by input is reported exactly once; finished
        // then blocks further drawing and input, and textDone is cleared for the next text.
        if (MessageBox.dialogMode == 4) {
            MessageBox.finished = true;
            this.owner.handleEvent(this.eventId, MessageBox.savedState, this.selected);
            MessageBox.textDone = false;
        }
    }

    private void paintItems() {
        int size = MessageBox.items.size();
        short x = this.boxX;
        short y = this.boxY;
        final short w = this.boxWidth;
        // The panel fits all rows with a 4-pixel margin above and below: 3 items of 20 pixels give
        // 68.
        final int panelH = size * this.itemHeight + 8;
        BoxDrawer.drawBox(x, y, w, panelH, 4012860, 10852749, (byte) 2, (byte) 1, true, 2100);
        Draw.fillRect((byte) 1, x + 2, y + 2, w - 4, panelH - 4, true, 0, 4402439, 2100);
        Draw.fillRect((byte) 1, x + 3, y + 3, w - 6, panelH - 6, true, 0, 0, 2100);
        for (int index = 0; index < size; ++index) {
            final String item = (String) MessageBox.items.elementAt(index);
            int color;
            if (index == this.selected) {
                int regionWidth = Draw.getImageWidth(177);
                int regionHeight = Draw.getImageHeight(177);
                // The highlight is built from sprite 177: a left cap, repeated middle strips taken
                // from x 2 with width regionWidth-4, and a right cap from the sprite's right end.
                // start is half the inner width; when it is below regionWidth-1, the two caps
                // alone meet in the middle. Example: boxWidth 40 with a 40-wide sprite gives two
                // 17-wide halves, while boxWidth 120 caps start at 38 and needs 2 middle strips.
                int start = (this.boxWidth - 8) / 2 + 1;
                int mid = 0;
                int step = 0;
                if (start >= regionWidth - 1) {
                    mid = start = regionWidth - 2;
                    step = (this.boxWidth - 8 - (start << 1)) / (regionWidth - 4) + 1;
                }
                Draw.drawSprite(177, this.boxX + 4, this.boxY + 4 + this.itemHeight * index, 0, 0, start, regionHeight, 0, 0, 2100);
                for (int k = 0; k < step; ++k) {
                    Draw.drawSprite(177, this.boxX + 4 + mid, this.boxY + 4 + this.itemHeight * index, 2, 0, regionWidth - 4, regionHeight, 0, 0, 2100);
                    mid += regionWidth - 4;
                }
                Draw.drawSprite(177, this.boxX + this.boxWidth - start - 4, this.boxY + 4 + this.itemHeight * index, regionWidth - start, 0, start, regionHeight, 0, 0, 2100);
                color = 0x400000;
            } else {
                // Unselected rows get a one-pixel drop shadow in colour 0 drawn first; the
                // selected row is drawn in a dark colour over the highlight with no shadow.
                color = 0xf1f1b3;
                Draw.drawString(item, this.boxX + this.boxWidth / 2 + 1, this.boxY + index * this.itemHeight + 5, 2, 0, 2100);
            }
            Draw.drawString(item, this.boxX + this.boxWidth / 2, this.boxY + index * this.itemHeight + 4, 2, color, 2100);
        }
    }

    private void paintText(final Graphics g) {
        final short halfW = (short) (this.width - 2 >> 1);
        final short halfH = (short) (this.height - 2 >> 1);
        // The background tile is built once, at half the inner size of the first box painted, and
        // reused afterwards, also for the title; drawn four times it covers the interior.
        if (MessageBox.frameImage == null) {
            MessageBox.frameImage = Draw.createImage(halfW, halfH, 0, 187);
        }
        for (int corner = 0; corner < 4; ++corner) {
            g.drawImage(MessageBox.frameImage, this.left + 1 + corner / 2 * halfW, this.top + 1 + corner % 2 * halfH, 0);
        }
        BoxDrawer.drawBox(g, Draw.loadImage(167), this.left, this.top, this.width, this.height, true, -1);
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // min is one past the last visible line of the page.
        final int min = Math.min(MessageBox.pageStart + MessageBox.revealStep, MessageBox.lineCount);
        drawing:
        {
            if (MessageBox.pageStart < min && MessageBox.textChars != null) {
                int color = MessageBox.colorPalette[0];
                int line = MessageBox.pageStart;
                int row = 0;
                while (line < min) {
                    for (int col = 0; col < MessageBox.revealCounts[line]; ++col) {
                        // A palette index on a character switches the colour from there on, and -1
                        // keeps the current colour. Rows count from the page start, so each page
                        // draws from the top of the box.
                        if (line * MessageBox.charsPerLine + col < this.colorIndex.length && this.colorIndex[line * MessageBox.charsPerLine + col] != -1) {
                            color = MessageBox.colorPalette[this.colorIndex[line * MessageBox.charsPerLine + col]];
                        }
                        g.setColor(color);
                        g.drawString(new StringBuffer().append("").append(MessageBox.textChars[line * MessageBox.charsPerLine + col]).toString(), this.left + this.padding + col * MessageBox.charWidth, this.top + this.padding + row * MessageBox.lineHeight, 0);
                        // Reaching the last character of the whole text ends the typing and skips
                        // the reveal step below.
                        if (line * MessageBox.charsPerLine + col >= MessageBox.textChars.length - 1) {
                            MessageBox.textDone = true;
                            break drawing;
                        }
                    }
                    ++line;
                    ++row;
                }
                // One more character appears on the newest line each frame. A full line is clamped
                // and opens the next line, up to maxReveal lines; at 16 per line, the first line
                // takes 16 frames before the second starts.
                MessageBox.revealCounts[min - 1]++;
                if (MessageBox.revealCounts[min - 1] >= MessageBox.charsPerLine) {
                    MessageBox.revealCounts[min - 1] = MessageBox.charsPerLine;
                    MessageBox.revealStep = (byte) Math.min(MessageBox.revealStep + 1, MessageBox.maxReveal);
                }
            } else {
                // Empty text gives no lines, so it counts as done at once.
                MessageBox.textDone = true;
            }
        }
        if (MessageBox.overlay != null) {
            MessageBox.overlay.nextFrame();
            MessageBox.overlay.render(g);
        }
        if (MessageBox.title != null) {
            // The title sits in its own box above the text box, as wide as the title plus four
            // paddings and one line plus padding tall; the clip keeps the background tile inside
            // it.
            final int titleX = this.left + 8;
            final int titleY = this.top - GameConfig.fontHeight - 2;
            final int titleWidth = GameConfig.font.stringWidth(MessageBox.title) + (this.padding << 2);
            final int titleHeight = MessageBox.lineHeight + this.padding;
            g.setClip(titleX + 1, titleY + 1, titleWidth - 2, titleHeight - 2);
            g.drawImage(MessageBox.frameImage, titleX, titleY, 0);
            BoxDrawer.drawBox(g, Draw.loadImage(167), titleX, titleY, titleWidth, titleHeight, true, -1);
            g.setColor(MessageBox.colorPalette[0]);
            g.drawString(MessageBox.title, titleX + (this.padding << 1), this.top - GameConfig.fontHeight + this.padding / 2, 0);
        }
    }

    /**
     * Top-left corner of the choice list panel.
     */
    public final void setPosition(int x, int y) {
        this.boxX = (short) x;
        this.boxY = (short) y;
    }

    /**
     * Width of the list panel and the height of each row.
     */
    public final void setSize(int width, int height) {
        this.boxWidth = (short) width;
        this.itemHeight = (short) height;
    }

    /**
     * Opens the list with the first item selected; a null array keeps the previous items.
     */
    public final void setItems(String[] items) {
        MessageBox.finished = false;
        MessageBox.dialogOpen = true;
        this.selected = 0;
        if (items == null) {
            return;
        }
        if (MessageBox.items != null) {
            MessageBox.items.removeAllElements();
        } else {
            MessageBox.items = new Vector();
        }
        for (int count = items.length, i = 0; i < count; ++i) {
            MessageBox.items.addElement(items[i]);
        }
    }
}
