/*
 * Lays out a list of string items as a grid of cells, draws each cell in one of many styles chosen
 * by a kind code, and moves a selection cursor over the cells from key input. drawItems walks the
 * cells from firstIndex, works out each position from the column and row steps, and draws the cell
 * according to cellKind. For the cursor cell it also draws the highlight frame, records
 * focusedObject and selectedId, and after a hover delay grows a tooltip beside the cell.
 * handleKeys moves cursor, firstIndex (the scrolled window) and viewStart (the offset into a
 * longer item list), and sets the moved and expanding flags that the next drawItems call reads and
 * clears. Both methods share state with BoxDrawer through its static cursorPos, tick, needsRedraw
 * and popupHidden fields.
 */
package unnamed;

import java.util.Vector;

final class SlotGrid {
    private short originX;
    private short originY;
    /**
     * Picks the drawing branch in drawItems and the border layout in drawFrame; handleKeys also
     * applies special cursor jumps for kinds 12 and 16.
     */
    private byte   cellKind;
    /**
     * Index of the selected cell in the range firstIndex to itemCount - 1; the item it shows is at
     * cursor + viewStart in items.
     */
    byte   cursor;
    /**
     * Cells per row; it is used as a divisor throughout drawItems and handleKeys, so it must not
     * be zero.
     */
    private byte   columns;
    private short rowGap;
    private short colGap;
    private short cellWidth;
    private short cellHeight;
    private short barX;
    private short barY;
    private short barWidth;
    private short barHeight;
    /**
     * Counts the draws of the focused cursor cell since handleKeys last reset it; the tooltip
     * starts once it passes 10.
     */
    int hoverTicks;
    /**
     * Tooltip growth stage from 0 to 3; the box is drawn at popupStep thirds of its full size, and
     * its text appears only at 3.
     */
    private int popupStep;
    /**
     * Number of rows shown at once; -1 turns off both the scrolled window and the scroll bar.
     */
    byte visibleRows;
    /**
     * First cell drawn; handleKeys moves it in whole rows of columns cells.
     */
    private byte firstIndex;
    private short spareLayout;
    /**
     * Set by a row move in handleKeys and cleared by drawItems once expandHeight reaches
     * expandedHeight.
     */
    boolean expanding;
    private short expandFrames;
    private short expandHeight;
    /**
     * Target height of the growing cursor cell for kinds 6, 19, 20 and 22; it is not set here, so
     * the caller must set it before drawing.
     */
    short expandedHeight;
    /**
     * Number of grid cells, raised by addItem; it is a byte, so it wraps to a negative value after
     * 127.
     */
    byte itemCount;
    /**
     * Raised only by addOffscreenItem; when it is nonzero, drawItems and handleKeys slide
     * viewStart so that viewStart + itemCount stays within it.
     */
    byte totalCount;
    /**
     * Offset added to each cell index when reading items, so the grid shows a sliding window of a
     * longer list.
     */
    private byte viewStart;
    /**
     * For kinds 12 to 14, holds the numeric suffix of the cursor cell's value, or -1 when that
     * cell is empty.
     */
    int selectedId;
    private int    blinkTick;
    /**
     * When false, handleKeys ignores all input and the cursor frame is not drawn.
     */
    boolean enabled;
    boolean focused;
    private boolean dirty;
    /**
     * Each entry is a string whose format depends on the kind: a plain number, or a prefix
     * followed by a slot number.
     */
    Vector items;
    /**
     * Set to 1 by every cursor move; drawFrame draws a 1-pixel pad once and then resets it to 0,
     * and kind 11 also clears it.
     */
    private byte moved;
    boolean visible;
    /**
     * The Item, SkillData or String behind the cursor cell; its runtime type decides which tooltip
     * layout is drawn.
     */
    Object focusedObject;
    /**
     * Supplies the panelX and panelY offsets, panelSlots, mission stats and selectState that
     * several kinds read.
     */
    private final BoxDrawer panel;

    /**
     * Numeric arguments are narrowed to short or byte without checks, so a columns value of 200 is
     * stored as -56.
     */
    public SlotGrid(BoxDrawer panel, byte cellKind, int columns, int originX, int originY, int cellWidth, int cellHeight, int colGap, int rowGap) {
        this.panel = panel;
        this.rowGap = 1;
        this.colGap = 1;
        // Starts with scrolling turned off; the caller enables it by setting visibleRows to a
        // positive row count.
        visibleRows = -1;
        firstIndex = 0;
        expanding = false;
        totalCount = 0;
        viewStart = 0;
        selectedId = -1;
        enabled = true;
        focused = true;
        dirty = false;
        items = null;
        moved = 0;
        visible = false;
        this.cellKind = cellKind;
        this.originX = (short)originX;
        this.originY = (short)originY;
        this.columns = (byte)columns;
        this.cellHeight = (short)cellHeight;
        this.cellWidth = (short)cellWidth;
        this.colGap = (short)colGap;
        this.rowGap = (short)rowGap;
        this.firstIndex = 0;
        this.viewStart = 0;
        this.cursor = 0;
        this.itemCount = 0;
        this.items = new Vector();
        this.spareLayout = 0;
        this.hoverTicks = 0;
        this.focusedObject = null;
        this.popupStep = 0;
    }

    /**
     * The bar is always 4 pixels wide and the third argument is not read; drawItems draws the bar
     * only when visibleRows is positive.
     */
    public final void setScrollBar(int x, int y, int unused, int h) {
        this.barX = (short)x;
        this.barY = (short)y;
        this.barWidth = 4;
        this.barHeight = (short)h;
    }

    /**
     * Appends a visible cell; add cells in display order, because cell i reads items at i +
     * viewStart.
     */
    public final void addItem(String s) {
        this.items.addElement(s);
        ++this.itemCount;
    }

    /**
     * Replaces an entry without changing any count; an index outside the vector makes Vector throw
     * ArrayIndexOutOfBoundsException.
     */
    public final void setItem(final String s, final int index) {
        this.items.setElementAt(s, index);
    }

    /**
     * Appends an entry that is reached only by sliding viewStart, because only totalCount grows
     * and itemCount does not.
     */
    public final void addOffscreenItem(final String s) {
        this.items.addElement(s);
        ++this.totalCount;
    }

    /**
     * Blanks every entry to the empty string but keeps the vector size and the counts; kinds 12 to
     * 14 then draw empty slots and set selectedId to -1.
     */
    public final void clearItems() {
        for (int i = 0; i < this.items.size(); ++i) {
            this.items.setElementAt("", i);
        }
    }

    /**
     * Draws the selection highlight around one cell, using width and height for plain kinds and
     * cellWidth with cellHeight + 12 for the number kinds, then places the shared cursor marker.
     */
    private void drawFrame(final int x, final int y, final int width, final int height) {
        int frameColor;
        if (this.focused) {
            // pulsing highlight colour
            frameColor = new int[] { 366847, 370943, 379135, 383231, 391423, 387583, 383231, 379135, 375039, 370943 }[BoxDrawer.tick % 10];
        }
        else {
            // An unfocused grid gets a fixed frame colour instead of the pulsing one.
            frameColor = 16777215;
        }
        // The pad is 2 pixels on a normal draw and 1 pixel on the draw right after a cursor move,
        // so the frame visibly tightens once for each move.
        int pad = 1;
        if (this.moved == 0) {
            pad = 2;
        }
        else {
            this.moved = 0;
        }
        // For the number kinds, first draws an outer panel border whose position and height depend
        // on the kind, and for kind 15 on whether cursor is 0 or 2 (height 148) or 1 (height 164).
        // Then it draws the cell border 12 pixels taller than cellHeight, matching the taller
        // cursor cell drawn in drawItems. Kind 15 with any other cursor gets no outer border.
        if (this.cellKind == 10 || this.cellKind == 15 || this.cellKind == 18 || this.cellKind == 23 || this.cellKind == 24) {
            if (this.cellKind == 10) {
                BoxDrawer.drawBorder(this.panel.panelX + 14, this.panel.panelY + 56, 174, 144, frameColor, frameColor, (byte)4, (byte)1, true);
            }
            else if (this.cellKind == 15) {
                if (this.cursor == 0 || this.cursor == 2) {
                    BoxDrawer.drawBorder(this.panel.panelX + 15, this.panel.panelY + 56, BoxDrawer.getScreenWidth() - 30, 148, frameColor, frameColor, (byte)4, (byte)1, true);
                }
                else if (this.cursor == 1) {
                    BoxDrawer.drawBorder(this.panel.panelX + 15, this.panel.panelY + 56, BoxDrawer.getScreenWidth() - 30, 164, frameColor, frameColor, (byte)4, (byte)1, true);
                }
            }
            else if (this.cellKind == 18) {
                BoxDrawer.drawBorder(this.panel.panelX + 15, this.panel.panelY + 55, BoxDrawer.getScreenWidth() - 30, 164, frameColor, frameColor, (byte)4, (byte)1, true);
            }
            else if (this.cellKind == 23) {
                BoxDrawer.drawBorder(this.panel.panelX + 15, this.panel.panelY + 134, BoxDrawer.getScreenWidth() - 27, 72, frameColor, frameColor, (byte)4, (byte)1, true);
            }
            else if (this.cellKind == 24) {
                BoxDrawer.drawBorder(this.panel.panelX + 15, this.panel.panelY + 156, BoxDrawer.getScreenWidth() - 27, 49, frameColor, frameColor, (byte)4, (byte)1, true);
            }
            BoxDrawer.drawBorder(x - pad, y - pad, this.cellWidth + pad + pad, this.cellHeight + 12, frameColor, frameColor, (byte)4, (byte)1, true);
        }
        else {
            // Grows the box by pad on every side, so a 30 by 20 cell with pad 2 gets a 34 by 24
            // box at x - 2, y - 2.
            BoxDrawer.drawBox(x - pad, y - pad, width + pad + pad, height + pad + pad, frameColor);
        }
        // The marker sits 5 pixels in from the cell's bottom-right corner; several cell kinds
        // overwrite it later in drawItems.
        if (this.focused) {
            BoxDrawer.cursorPos[0] = x + width - 5;
            BoxDrawer.cursorPos[1] = y + height - 5;
        }
    }

    /**
     * Draws every cell from firstIndex onward, and for the cursor cell the frame, its
     * kind-specific selected look and the tooltip. It stops early once it has drawn the last cell
     * of the scrolled window.
     */
    final void drawItems() {
        // Once it is set, the loop finishes the current cell and then returns, so no cells past
        // the window are drawn.
        boolean lastVisible = false;
        int originX = this.originX;
        if (this.expanding) {
            ++this.expandFrames;
            // The expanded cell height grows with the square of the frame count, never below
            // cellHeight and never above expandedHeight; with cellHeight 20 and expandedHeight 60,
            // frames 1 to 4 give 20, 20, 20, 20, frame 5 gives 25, frame 8 reaches 60 and stops
            // the animation.
            this.expandHeight = (short)Math.min(this.expandedHeight, Math.max(this.cellHeight, this.expandFrames * this.expandFrames));
            if (this.expandHeight >= this.expandedHeight) {
                this.expanding = false;
                this.expandFrames = 0;
            }
        }
        // iconShift moves kind 11 icons that come after the wider selected icon. extraY pushes
        // later cells down by the amount the cursor cell has grown.
        int iconShift = 0;
        int extraY = 0;

        for (int i = this.firstIndex; i < this.itemCount; ++i) {
            // With firstIndex 0, visibleRows 3 and columns 2 the limit is 5, so cell 5 is the last
            // one drawn.
            if (this.visibleRows > 0 && i >= this.firstIndex + this.visibleRows * this.columns - 1) {
                lastVisible = true;
            }
            // Keeps the window inside the list: with totalCount 20 and itemCount 8, a viewStart
            // above 12 is pulled back to 12.
            if (this.totalCount != 0 && this.viewStart + this.itemCount > this.totalCount) {
                this.viewStart = (byte)(this.totalCount - this.itemCount);
            }

            // The item for cell i is taken viewStart entries further on; an index past the
            // vector's end makes elementAt throw.
            final String value = this.items.elementAt(i + this.viewStart).toString();
            final int rowStep = this.rowGap + this.cellHeight;
            final int colStep = this.colGap + this.cellWidth;
            // Row and column come from i divided by and modulo columns. With columns 3, cellHeight
            // 20 and rowGap 2, cell 4 is row 1, column 1, so rowOffset is 22 and colOffset is one
            // colStep.
            int rowOffset = i / this.columns * rowStep;
            int colOffset = i % this.columns * colStep;
            // When scrolled, offsets are taken relative to firstIndex, so the first visible row is
            // drawn at originY.
            if (this.firstIndex != 0) {
                rowOffset = (i - this.firstIndex) / this.columns * rowStep;
                colOffset = (i - this.firstIndex) % this.columns * colStep;
            }

            // The scroll bar is drawn once per call, on the first visible cell.
            if (i == this.firstIndex && this.visibleRows > 0) {
                // scroll bar track and thumb
                Draw.fillRect((byte)1, this.barX, this.barY, this.barWidth, this.barHeight, true, 0, 6586209, 2000);
                // Thumb size is kept in thousandths of a pixel to avoid losing precision; with
                // barHeight 42 and 10 rows, it is 4000, that is 4 pixels per row. Zero rows
                // (itemCount below columns) would divide by zero.
                final int thumbSize = 1000 * (this.barHeight - 2) / (this.itemCount / this.columns);
                // Moves the thumb one row step for each cursor row; with thumbSize 4000 and cursor
                // 7 in 2 columns, the row is 3 and the offset is 12 pixels.
                final int thumbOffset = this.cursor / this.columns * thumbSize / 1000;
                Draw.fillRect((byte)1, this.barX + 1, this.barY + 1 + thumbOffset, this.barWidth - 2, thumbSize / 1000, true, 0, 16777215, 2000);
            }
            // Kinds 11, 19, 22 and 25 draw their own selected look, so they skip the shared frame.
            if (i == this.cursor && this.enabled && this.cellKind != 11 && this.cellKind != 19 && this.cellKind != 22 && this.cellKind != 25) {
                // Kinds 6 and 20 pass the animated height, so the frame grows together with the
                // cell.
                if (this.cellKind == 6 || this.cellKind == 20) {
                    this.drawFrame(originX + colOffset, this.originY + rowOffset, this.cellWidth, this.expandHeight);
                }
                else {
                    this.drawFrame(originX + colOffset, this.originY + rowOffset, this.cellWidth, this.cellHeight);
                }
            }

            final int cellX = originX + colOffset;
            int cellY = this.originY + rowOffset;
            switch (this.cellKind) {
                case 5:
                    // Plain bordered cell whose colour shows only whether the grid is enabled.
                    BoxDrawer.drawBorder(cellX, cellY, this.cellWidth, this.cellHeight,
                        this.enabled ? 4736048 : 3881000,
                        this.enabled ? 4736048 : 3881000,
                        (byte)2, (byte)1, true);
                    break;
                // Cells are placed from originY rather than by grid row. When enabled they are
                // stacked 14 pixels apart. When disabled, cells 0, 1 and 2 sit at offsets 0, 60
                // and 93 and show wrapped text clipped to 40, 16 and 20 pixels.
                case 19: {
                    cellY = this.originY;
                    final int headerHeight = Draw.getImageHeight(149) / 6;
                    // The stats shown come from the cursor of the fifth panel slot: 0 selects
                    // mainMission, any other value sideMission.
                    final Stats slotStats = this.panel.panelSlots[4].cursor == 0
                        ? this.panel.mainMission : this.panel.sideMission;
                    if (this.enabled) {
                        cellY += i * 14;
                    }
                    else {
                        // Cells past index 2 keep a clip height of 0, so no text shows for them.
                        int clipHeight = 0;
                        if (i == 0) {
                            clipHeight = 40;
                        }
                        else if (i == 1) {
                            cellY += 60;
                            clipHeight = 16;
                        }
                        else if (i == 2) {
                            cellY += 93;
                            clipHeight = 20;
                        }

                        if (slotStats != null) {
                            Draw.setClip(cellX + 2, cellY + headerHeight + 2 + 1, this.cellWidth - 4, clipHeight);
                            final Vector lines = new Vector();
                            GameUtil.wrapText(lines, (i == 0) ? slotStats.summary : ((i == 1) ? slotStats.description : slotStats.hint), this.cellWidth - 6);
                            int lineY = 0;

                            for (int j = 0; j < lines.size(); ++j) {
                                Draw.drawString((String)lines.elementAt(j), cellX + 2, cellY + headerHeight + 2 + lineY + 1, 0, 8275493, 2000);
                                // Stops once the text reaches the clip height. With fontHeight 12
                                // and clipHeight 40, lines are drawn at 0, 12, 24 and 36, and then
                                // lineY is 48 and the loop ends.
                                if ((lineY += GameConfig.fontHeight) >= clipHeight) {
                                    break;
                                }
                            }
                            Draw.resetClip();
                        }
                    }
                    // The value is parsed as the icon frame number; a value that is not numeric
                    // throws NumberFormatException.
                    BoxDrawer.drawSlotIcon(cellX + 3, cellY + extraY, 149, Integer.parseInt(value), 6, 0, (short)2010);
                    Draw.drawLine(cellX, cellY + extraY + headerHeight + 1, cellX + this.cellWidth - 1, cellY + extraY + headerHeight + 1, 0, 9209199, 2010);
                    // The selected cell grows to expandHeight + 11 and sets extraY, so the icons
                    // of the following cells move down by the same amount.
                    if (i == this.cursor && this.enabled) {
                        extraY = this.expandHeight;
                        BoxDrawer.drawBorder(cellX, cellY, this.cellWidth, extraY + 11, 4736048, 4736048, (byte)1, (byte)1, true);
                        if (slotStats != null) {
                            // Clips the text to the grown area below the header line, leaving a
                            // 2-pixel inset.
                            Draw.setClip(cellX + 2, cellY + headerHeight + 2, this.cellWidth - 4, extraY + 11 - headerHeight - 4);
                            GameUtil.drawText((i == 0) ? slotStats.summary : ((i == 1) ? slotStats.description : slotStats.hint), cellX + 2,
                                cellY + headerHeight + 2, this.cellWidth - 4, extraY - headerHeight, 0, 16768957, 2000);
                            Draw.resetClip();
                        }
                        BoxDrawer.cursorPos[0] = cellX + this.cellWidth - 5;
                        BoxDrawer.cursorPos[1] = cellY + extraY + 11 - 10;
                    }
                    break;
                }
                case 6:
                    // The limit counts cells, not rows times columns. With visibleRows -1, the
                    // first cell at once sets lastVisible and nothing is drawn.
                    if (i < this.firstIndex + this.visibleRows) {
                        // The value is a row index into BoxDrawer.proTable. Column 0 holds the
                        // title, column 1 the body text and column 4 the number after the label.
                        // Column 5 is parsed as an int, and the value 1 selects the alternate
                        // colour and the fixed label.
                        final int row = Integer.parseInt(value);
                        if (i == this.cursor && this.focused) {
                            BoxDrawer.drawBorder(cellX, cellY, this.cellWidth, this.expandHeight, 9209199, 9209199, (byte)2, (byte)1, true);
                            Draw.setClip(cellX, cellY, this.cellWidth, this.expandHeight);
                            GameUtil.drawText(BoxDrawer.proTable[row][1], cellX + 5, cellY + GameConfig.fontHeight + 5, this.cellWidth - 5, (GameConfig.fontHeight << 1) + 10, 0, 2509608, 2000);
                            if (Integer.parseInt(BoxDrawer.proTable[row][5]) == 1) {
                                BoxDrawer.drawText(BoxDrawer.proTable[row][0], cellX + (this.cellWidth >> 1), cellY + 2, 2509608, 16398336, 2, 2000);
                                Draw.drawString("\u5b8c\u6210", cellX + (this.cellWidth >> 1), cellY + GameConfig.fontHeight * 3 + 10, 2, 16398336, 2000);
                            }
                            else {
                                BoxDrawer.drawText(BoxDrawer.proTable[row][0], cellX + (this.cellWidth >> 1), cellY + 2, 2509608, 16777215, 2, 2000);
                                Draw.drawString("\u5956\u52b1\u6210\u5c31\u70b9:" + BoxDrawer.proTable[row][4], cellX + (this.cellWidth >> 1), cellY + GameConfig.fontHeight * 3 + 10, 2, 16777215, 2000);
                            }
                            Draw.resetClip();
                            // Later cells move down by the cursor cell's growth; with expandHeight
                            // 45 and cellHeight 20 they shift 25 pixels.
                            extraY = this.expandHeight - this.cellHeight;
                            break;
                        }
                        // The last argument is true only when the panel's mode is 0.
                        BoxDrawer.drawCell(cellX, cellY + extraY, this.cellWidth, this.cellHeight, BoxDrawer.panelMode(this.panel) == 0);
                        int titleColor = 8417375;
                        if (Integer.parseInt(BoxDrawer.proTable[row][5]) == 1) {
                            titleColor = 16398336;
                        }
                        BoxDrawer.drawText(BoxDrawer.proTable[row][0], cellX + (this.cellWidth >> 1), cellY + 2 + extraY, 2509608, titleColor, 2, 2000);
                        break;
                    }
                    // A cell past the window only marks the end of the loop.
                    lastVisible = true;
                    break;
                // The selected icon is cut from a different sprite at a fixed 33 by 23 size and
                // raised 5 pixels. The other icons are cut from sprite 161 at value * cellWidth.
                case 11:
                    if (i == this.cursor) {
                        if (this.moved != 0) {
                            this.moved = 0;
                        }
                        BoxDrawer.drawBorder(cellX, cellY - 5, 33, 23, 16777215, 16777215, (byte)2, (byte)1, true);
                        // The frame is chosen by value, with frames 17 pixels apart.
                        Draw.drawSprite(160, cellX + 1, cellY - 5 + 3, 0, Integer.parseInt(value) * 17, 31, 17, 0, 0, 2000);
                        // the selected icon is wider; later icons shift by the difference
                        iconShift = 33 - this.cellWidth;
                        if (this.focused) {
                            BoxDrawer.cursorPos[0] = cellX + 33 - 5;
                            BoxDrawer.cursorPos[1] = cellY - 5 + 23 - 5;
                        }
                        break;
                    }
                    // iconShift is still 0 for cells before the cursor, so only later icons move.
                    Draw.drawSprite(161, cellX + iconShift, cellY, Integer.parseInt(value) * this.cellWidth, 0, this.cellWidth, this.cellHeight, 0, 0, 2000);
                    break;
                case 12:
                case 13:
                case 14: {
                    // Kind 12 draws no background for cell 1, and cells after it use frame i - 1,
                    // so cell 2 takes frame 1 at source x cellWidth. handleKeys also steps over
                    // cursor 1 for this kind.
                    if (this.cellKind == 12) {
                        if (i != 1) {
                            Draw.drawSprite(138, cellX, cellY, (i < 1) ? (this.cellWidth * i) : (this.cellWidth * (i - 1)), 0, this.cellWidth, this.cellHeight, 0, 0, 2000);
                        }
                    }
                    else if (this.cellKind == 13 || this.cellKind == 14) {
                        BoxDrawer.drawBorder(cellX, cellY, this.cellWidth, this.cellHeight, 1907485, 1907485, (byte)1, (byte)1, true);
                    }
                    if (this.cursor == i && this.enabled) {
                        // The highlight is inset 2 pixels from each edge, and its colour depends
                        // on focus.
                        Draw.fillRect((byte)1, cellX + 2, cellY + 2, this.cellWidth - 4, this.cellHeight - 4, true, 0, this.focused ? 4715775 : 16777215, 2000);
                    }
                    int slotIndex = 0;
                    // Non-empty values are a prefix followed by a slot number; a suffix that is
                    // not numeric makes parseInt throw.
                    if (!"".equals(value)) {
                        // 0 equipped, 1 skill, 2 stored item, 3 shop item
                        int sourceKind = 0;
                        Object entry = null;
                        // The prefix is matched exactly as spelled; the 5 in substring is the
                        // prefix length.
                        if (value.startsWith("eqiup")) {
                            slotIndex = Integer.parseInt(value.substring(5, value.length()));
                            entry = Item.equipped[slotIndex];
                        }
                        else if (value.startsWith("prop")) {
                            sourceKind = 2;
                            slotIndex = Integer.parseInt(value.substring(4, value.length()));
                            entry = Item.storage[slotIndex];
                        }
                        else if (value.startsWith("Skill")) {
                            sourceKind = 1;
                            slotIndex = Integer.parseInt(value.substring(5, value.length()));
                            entry = BoxDrawer.skills[slotIndex];
                        }
                        else if (value.startsWith("buy")) {
                            sourceKind = 3;
                            slotIndex = Integer.parseInt(value.substring(3, value.length()));
                            // The shop list is fetched from BoxDrawer for this panel on every
                            // draw.
                            entry = BoxDrawer.shopItems(this.panel)[slotIndex];
                        }
                        else if (value.startsWith("depot")) {
                            sourceKind = 2;
                            slotIndex = Integer.parseInt(value.substring(5, value.length()));
                            entry = Item.bag[slotIndex];
                        }
                        // A value with an unknown prefix leaves sourceKind 0 and entry null, so
                        // nothing is drawn, yet selectedId below becomes 0.
                        if (sourceKind == 0 || sourceKind == 2 || sourceKind == 3) {
                            if (entry != null) {
                                // Kind 12 draws items 2 pixels in from the corner, matching its
                                // highlight inset.
                                if (this.cellKind == 12) {
                                    ((Item)entry).drawGlow(cellX + 2, cellY + 2, 2000);
                                }
                                else {
                                    // Only stored items of the consumable or task kinds that have
                                    // a sprite show a quantity, and only in kinds 13 and 14.
                                    if (sourceKind == 2 && (((Item)entry).kind == Item.KIND_CONSUME || ((Item)entry).kind == Item.KIND_TASK) && ((Item)entry).sprite != null) {
                                        GameUtil.drawNumber(78, new StringBuffer().append(((Item)entry).quantity).append("").toString(), cellX + 17, cellY + 9, 5, 7, 2001, 0, 1);
                                    }
                                    ((Item)entry).drawGlow(cellX, cellY, 2000);
                                }
                            }
                        }
                        else if (sourceKind == 1) {
                            BoxDrawer.drawSkillIcon(BoxDrawer.skills[slotIndex], cellX, cellY);
                        }
                        // The tooltip at the end of the loop reads this object.
                        if (this.cursor == i) {
                            this.focusedObject = entry;
                        }
                    }
                    // An empty cursor cell clears both the selection and the tooltip source.
                    if (this.cursor == i) {
                        if (!"".equals(value)) {
                            this.selectedId = slotIndex;
                        }
                        else {
                            this.selectedId = -1;
                            this.focusedObject = null;
                        }
                        if (this.focused) {
                            // arrows hinting at items beyond the visible window
                            if (this.viewStart != 0) {
                                // blinkTick advances on each arrow drawn, so the arrow jitters
                                // between 0 and 2 pixels outward.
                                Draw.drawSprite(133, originX - 2 - (this.blinkTick++) % 3, this.originY + (this.cellWidth - 9) / 2, 0, 0, 6, 9, 1, 0, 2020);
                            }
                            // Shown when entries remain past the window: totalCount 20, itemCount
                            // 8 and viewStart 10 leave 2, so the arrow is drawn at the fixed x of
                            // originX + 146.
                            if (this.totalCount - (this.itemCount + this.viewStart) > 0) {
                                Draw.drawSprite(133, originX + 144 + 2 + (this.blinkTick++) % 3, this.originY + (this.cellWidth - 9) / 2, 6, 0, 6, 9, 0, 0, 2020);
                            }
                        }
                    }
                    break;
                }
                // The value is an index into BoxDrawer.skills; grade 0 picks one fill colour and
                // any other grade another, and the grade is drawn as a number at the cell's
                // bottom-right.
                case 16: {
                    final int skillIndex = Integer.parseInt(value);
                    final int fillColor = (BoxDrawer.skills[skillIndex].grade == 0) ? 1973790 : 4861197;
                    BoxDrawer.drawBorder(cellX, cellY, this.cellWidth, this.cellHeight, fillColor, fillColor, (byte)1, (byte)1, true);
                    BoxDrawer.drawSkillIcon(BoxDrawer.skills[skillIndex], cellX, cellY);
                    GameUtil.drawNumber(78, new StringBuffer().append(BoxDrawer.skills[skillIndex].grade).append("").toString(), cellX + this.cellWidth, cellY + this.cellHeight, 5, 7, 2000, 1, 4);
                    if (i == this.cursor) {
                        // Makes the selected skill the tooltip source.
                        this.focusedObject = BoxDrawer.skills[skillIndex];
                    }
                    break;
                }
                case 17: {
                    // Only the first five cells get the fixed background and the number i + 1, cut
                    // from sprite 170 at x (i + 1) * 7.
                    if (i < 5) {
                        Draw.drawSprite(138, cellX, cellY, 110, 0, 22, 22, 0, 0, 2000);
                        Draw.drawSprite(170, cellX + 8, cellY, (i + 1) * 7, 0, 7, 7, 4, 0, 2000);
                    }
                    // Values without the prefix leave only the background.
                    if (value.startsWith("Skill")) {
                        final int skillIndex = Integer.parseInt(value.substring(5, value.length()));
                        BoxDrawer.drawSkillIcon(BoxDrawer.skills[skillIndex], cellX + 2, cellY + 2);
                    }
                    break;
                }
                case 10:
                case 15:
                case 18:
                case 23:
                case 24: {
                    final int idleColor = 3881000;
                    int spriteId;
                    int digitStep;
                    int numberWidth;
                    // Kind 18 draws digits from sprite 147 spaced 6 apart in a 49-pixel number;
                    // the others use sprite 146, spaced 21 apart, 25 pixels wide.
                    if (this.cellKind == 18) {
                        spriteId = 147;
                        digitStep = 6;
                        numberWidth = 49;
                    }
                    else {
                        spriteId = 146;
                        digitStep = 21;
                        numberWidth = 25;
                    }
                    // The cursor cell is drawn 12 pixels taller, matching drawFrame, and passes 0
                    // instead of 1 as the number style.
                    if (i == this.cursor && this.enabled) {
                        final int frameColor = this.focused ? (this.enabled ? 9209199 : 4736048) : 4736048;
                        BoxDrawer.drawBorder(cellX, cellY, this.cellWidth, this.cellHeight + 12, frameColor, frameColor, (byte)2, (byte)1, true);
                        // The number is centred horizontally: cellWidth 45 with numberWidth 25
                        // starts it 10 pixels in.
                        BoxDrawer.drawNumber(cellX + (this.cellWidth - numberWidth) / 2, cellY + 3, spriteId, 0, Integer.parseInt(value), digitStep, 0, 2000);
                        break;
                    }
                    BoxDrawer.drawBorder(cellX, cellY, this.cellWidth, this.cellHeight, idleColor, idleColor, (byte)2, (byte)1, true);
                    BoxDrawer.drawNumber(cellX + (this.cellWidth - numberWidth) / 2, cellY + 3, spriteId, 1, Integer.parseInt(value), digitStep, 0, 2000);
                    break;
                }
                // Draws nothing; the selected string itself becomes the tooltip source, so the
                // tooltip shows it as plain text.
                case 25: {
                    if (this.cursor == i && this.focused) {
                        BoxDrawer.cursorPos[0] = cellX;
                        BoxDrawer.cursorPos[1] = cellY;
                        this.focusedObject = value;
                    }
                    break;
                }
                case 20: {
                    // The value prefix picks option 1 to 4 and its title; a value with no known
                    // prefix leaves option 0 and title null.
                    int option = 0;
                    String title = null;
                    if (value.startsWith("Sound")) {
                        option = 1;
                        title = "\u97f3\u4e50";
                    }
                    else if (value.startsWith("MainMenu")) {
                        option = 2;
                        // The title and prompt depend on whether GameConfig.mapScreen exists and
                        // has a battle set.
                        if (GameConfig.mapScreen == null || GameConfig.mapScreen.battle == null) {
                            title = "\u56de\u4e3b\u83dc\u5355";
                        }
                        else {
                            title = "\u56de\u4e3b\u57ce";
                        }
                    }
                    else if (value.startsWith("QQForm")) {
                        option = 3;
                        title = "QQ\u793e\u533a";
                    }
                    else if (value.startsWith("QQScore")) {
                        option = 4;
                        title = "\u4e0a\u4f20\u79ef\u5206";
                    }
                    // The focused cell grows to expandHeight, and its prompt is clipped to that
                    // height, so it is revealed while the cell expands.
                    if (i == this.cursor && this.focused) {
                        BoxDrawer.drawBorder(cellX, cellY, this.cellWidth, this.expandHeight, 9209199, 9209199, (byte)2, (byte)1, true);
                        Draw.setClip(cellX, cellY, this.cellWidth, this.expandHeight);
                        BoxDrawer.drawText(title, cellX + (this.cellWidth >> 1), cellY + 2, 2509608, 16777215, 2, 2000);
                        if (option == 1) {
                            // Shows musicVolume as a bar out of 100.
                            BoxDrawer.drawBar(cellX + 41, cellY + 31, 78, 10, GameConfig.musicVolume, 100);
                        }
                        else if (option == 2) {
                            if (GameConfig.mapScreen == null || GameConfig.mapScreen.battle == null) {
                                Draw.drawString("\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355", cellX + (this.cellWidth >> 1), cellY + GameConfig.fontHeight + 5, 2, 2509608, 2000);
                            }
                            else {
                                Draw.drawString("\u786e\u5b9a\u8fd4\u56de\u4e3b\u57ce", cellX + (this.cellWidth >> 1), cellY + GameConfig.fontHeight + 5, 2, 2509608, 2000);
                            }
                            Draw.drawString("\u786e\u5b9a", cellX + 5, cellY + (GameConfig.fontHeight << 1) + 10, 0, 16777215, 2000);
                            Draw.drawString("\u53d6\u6d88", cellX + this.cellWidth - 5, cellY + (GameConfig.fontHeight << 1) + 10, 1, 16777215, 2000);
                        }
                        else if (option == 3) {
                            Draw.drawString("\u786e\u5b9a\u8fdb\u5165QQ\u793e\u533a", cellX + (this.cellWidth >> 1), cellY + GameConfig.fontHeight + 5, 2, 2509608, 2000);
                            Draw.drawString("\u786e\u5b9a", cellX + 5, cellY + (GameConfig.fontHeight << 1) + 10, 0, 16777215, 2000);
                            Draw.drawString("\u53d6\u6d88", cellX + this.cellWidth - 5, cellY + (GameConfig.fontHeight << 1) + 10, 1, 16777215, 2000);
                        }
                        else if (option == 4) {
                            Draw.drawString("\u786e\u5b9a\u4e0a\u4f20\u79ef\u5206", cellX + (this.cellWidth >> 1), cellY + GameConfig.fontHeight + 5, 2, 2509608, 2000);
                            Draw.drawString("\u786e\u5b9a", cellX + 5, cellY + (GameConfig.fontHeight << 1) + 10, 0, 16777215, 2000);
                            Draw.drawString("\u53d6\u6d88", cellX + this.cellWidth - 5, cellY + (GameConfig.fontHeight << 1) + 10, 1, 16777215, 2000);
                        }
                        Draw.resetClip();
                        // As in kind 6, later cells move down by the cursor cell's growth.
                        extraY = this.expandHeight - this.cellHeight;
                        break;
                    }
                    BoxDrawer.drawCell(cellX, cellY + extraY, this.cellWidth, this.cellHeight, BoxDrawer.panelMode(this.panel) == 0);
                    BoxDrawer.drawText(title, cellX + (this.cellWidth >> 1), cellY + 2 + extraY, 2509608, 8417375, 2, 2000);
                    break;
                }
                // Same row layout as kind 6 without growth; the value indexes
                // BoxDrawer.skillTexts, and column 0 is the title.
                case 21: {
                    // As in kind 6, this compares cell indices with visibleRows directly.
                    if (i < this.firstIndex + this.visibleRows) {
                        if (i == this.cursor && this.focused) {
                            BoxDrawer.drawBorder(cellX, cellY + extraY, this.cellWidth, this.cellHeight, 9209199, 9209199, (byte)2, (byte)1, true);
                            BoxDrawer.drawText(BoxDrawer.skillTexts[Integer.parseInt(value)][0], cellX + (this.cellWidth >> 1), cellY + 2 + extraY, 2509608, 16777215, 2, 2000);
                            break;
                        }
                        BoxDrawer.drawCell(cellX, cellY + extraY, this.cellWidth, this.cellHeight, BoxDrawer.panelMode(this.panel) == 0);
                        BoxDrawer.drawText(BoxDrawer.skillTexts[Integer.parseInt(value)][0], cellX + (this.cellWidth >> 1), cellY + 2 + extraY, 2509608, 8417375, 2, 2000);
                        break;
                    }
                    else {
                        lastVisible = true;
                        break;
                    }
                }
                // One box showing column 1 of skillTexts for the cursor of the panel slot picked
                // by selectState.cursor. The text is laid out for expandedHeight but clipped to
                // expandHeight, so it is uncovered as the box grows.
                case 22: {
                    BoxDrawer.drawBorder(cellX, cellY, this.cellWidth, this.expandHeight, 9209199, 9209199, (byte)2, (byte)1, true);
                    Draw.setClip(cellX, cellY, this.cellWidth, this.expandHeight);
                    GameUtil.drawText(BoxDrawer.skillTexts[this.panel.panelSlots[this.panel.selectState.cursor].cursor][1], cellX + 5, cellY + 5, this.cellWidth - 10, this.expandedHeight - 10, 0, 16777215, 2000);
                    Draw.resetClip();
                    BoxDrawer.cursorPos[0] = cellX + this.cellWidth - 5;
                    BoxDrawer.cursorPos[1] = cellY + this.expandHeight - 15;
                    break;
                }
                default:
                    break;
            }
            // The tooltip follows the focused cursor cell.
            if (this.cursor == i && this.focused) {
                if (BoxDrawer.popupHidden) {
                    // This continue also skips the lastVisible check at the end of the loop, so
                    // drawing goes on to the next cell.
                    continue;
                }
                // Counts draws of the hovered cell; handleKeys resets it together with popupStep.
                ++this.hoverTicks;
                // after hovering a while, grow a tooltip next to the focused cell
                if (this.hoverTicks > 10 && this.focusedObject != null) {
                    // The box grows in thirds: a width of 100 draws 33, then 66, then 100 pixels.
                    if (this.popupStep < 3) {
                        ++this.popupStep;
                    }
                    int popupWidth = 100;
                    int popupHeight = 80;
                    int popupType;
                    // An Item whose opened flag is set gets the stats layout, and an unopened one
                    // the description layout. A SkillData gets the skill layout, and anything else
                    // is cast to String.
                    if (this.focusedObject instanceof Item) {
                        if (((Item)this.focusedObject).opened) {
                            popupType = 1;
                            switch (((Item)this.focusedObject).kind) {
                                case 1: {
                                    if (((Item)this.focusedObject).enhanceCount > 0) {
                                        popupWidth = 120;
                                    }
                                    // One line for each bonus plus two: 3 bonuses with fontHeight
                                    // 12 give a height of 68.
                                    popupHeight = (((Item)this.focusedObject).bonuses.length + 2) * GameConfig.fontHeight + 8;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        else {
                            popupType = 3;
                            popupWidth = 105;
                            popupHeight = 122;
                        }
                    }
                    else if (this.focusedObject instanceof SkillData) {
                        popupType = 2;
                        popupWidth = 105;
                        popupHeight = 122;
                    }
                    else {
                        popupType = 4;
                        popupWidth = 80;
                        popupHeight = 65;
                    }
                    int popupX = 0;
                    int popupY = 0;
                    // Centre of the screen, shifted by the panel's position.
                    final int centerX = this.panel.panelX + (BoxDrawer.getScreenWidth() >> 1);
                    final int centerY = this.panel.panelY + (BoxDrawer.getScreenHeight() >> 1);
                    // A cell right of centre gets the popup on its left. A cell that straddles the
                    // centre gets it aligned to its right edge. Otherwise the popup starts at its
                    // right edge. With centerX 120, cellX 90 and cellWidth 40, the cell straddles,
                    // so popupX is 130 - 100 = 30.
                    if (cellX > centerX) {
                        popupX = cellX - popupWidth;
                    }
                    else if (cellX + this.cellWidth >= centerX) {
                        popupX = cellX + this.cellWidth - popupWidth;
                    }
                    else if (cellX <= centerX) {
                        popupX = cellX + this.cellWidth;
                    }
                    // The vertical placement follows the same three cases, using cellY and
                    // cellHeight.
                    if (cellY > centerY) {
                        popupY = cellY - popupHeight;
                    }
                    else if (cellY + this.cellHeight >= centerY) {
                        popupY = cellY + this.cellHeight - popupHeight;
                    }
                    else if (cellY <= centerY) {
                        popupY = cellY + this.cellHeight;
                    }
                    BoxDrawer.drawBox(popupX, popupY, popupWidth * this.popupStep / 3, popupHeight * this.popupStep / 3, 12103246, 15788455, (byte)3, (byte)1, true, 2010);
                    if (this.popupStep < 3) {
                        // This continue skips the lastVisible check, so the loop goes on to the
                        // next cell.
                        continue;
                    }
                    // Text starts 5 pixels below the top of the box.
                    popupY += 5;
                    if (popupType == 1) {
                        ((Item)this.focusedObject).drawName(popupX + popupWidth / 2, popupY, false, 2, 2010);
                        String label = null;
                        // One line per bonus: column 0 picks the label and column 1 is the value.
                        // The label is not reset between bonuses, so an unlisted code reuses the
                        // previous label, or null for the first bonus.
                        for (int k = 0; k < ((Item)this.focusedObject).bonuses.length; ++k) {
                            popupY += GameConfig.fontHeight;
                            switch (((Item)this.focusedObject).bonuses[k][0]) {
                                case 1: {
                                    label = "\u6740\u4f24";
                                    break;
                                }
                                case 2: {
                                    label = "\u9b54\u653b";
                                    break;
                                }
                                case 3: {
                                    label = "\u9632\u62a4";
                                    break;
                                }
                                case 5: {
                                    label = "\u751f\u547d";
                                    break;
                                }
                                case 6: {
                                    label = "\u7cbe\u529b";
                                    break;
                                }
                                case 7: {
                                    label = "\u52c7\u6562";
                                    break;
                                }
                                case 9: {
                                    label = "\u673a\u654f";
                                    break;
                                }
                                case 10: {
                                    label = "\u4f53\u8d28";
                                    break;
                                }
                                case 11: {
                                    label = "\u81f4\u547d";
                                    break;
                                }
                                default:
                                    break;
                            }
                            Draw.drawString(label, popupX + 10, popupY, 0, 0, 2010);
                            // The value is placed two character widths plus 5 pixels right of the
                            // label's x.
                            GameUtil.drawNumber(75, new StringBuffer().append(((Item)this.focusedObject).bonuses[k][1]).append("").toString(), popupX + 10 + (GameConfig.charWidth << 1) + 5, popupY + 8, 7, 7, 2010, 1, 0);
                        }
                        // The rating line sits one line plus 2 pixels below the last bonus and
                        // shows the item's attack.
                        final int ratingY = popupY + (GameConfig.fontHeight + 2);
                        Draw.drawString("\u8bc4\u5206", popupX + 3, ratingY, 0, 16580608, 2010);
                        GameUtil.drawNumber(75, new StringBuffer().append(((Item)this.focusedObject).attack).append("").toString(), popupX + 3 + (GameConfig.charWidth << 1) + 3, ratingY + 8, 7, 7, 2010, 1, 0);
                    }
                    else if (popupType == 2) {
                        BoxDrawer.drawText(((SkillData)this.focusedObject).name, popupX + popupWidth / 2, popupY, 0, 2424320, 2, 2010);
                        final int textY = popupY + GameConfig.fontHeight;
                        // The clip leaves room for the name line; the text area is 10 pixels
                        // shorter than the clip.
                        Draw.setClip(popupX + 2, textY, popupWidth - 2, popupHeight - GameConfig.fontHeight - 7);
                        GameUtil.drawText(((SkillData)this.focusedObject).effectText, popupX + 2, textY, popupWidth - 2, popupHeight - GameConfig.fontHeight - 17, 0, 0, 2010);
                        Draw.resetClip();
                    }
                    else if (popupType == 3) {
                        Draw.setClip(popupX + 2, popupY, popupWidth - 2, popupHeight - 2);
                        GameUtil.drawText(((Item)this.focusedObject).description, popupX + 2, popupY, popupWidth - 2, popupHeight - 12, 0, 0, 2010);
                        Draw.resetClip();
                    }
                    else if (popupType == 4) {
                        // The plain-text layout is shifted 2 pixels up and inset 4 pixels on each
                        // side.
                        Draw.setClip(popupX + 4, popupY - 2, popupWidth - 8, popupHeight - 6);
                        GameUtil.drawText((String)this.focusedObject, popupX + 4, popupY - 2, popupWidth - 8, popupHeight - 16, 0, 0, 2010);
                        Draw.resetClip();
                    }
                }
            }
            if (lastVisible) {
                return;
            }
        }
    }

    /**
     * Handles one key action per call. The two single-step keys return at once and set
     * needsRedraw. The row keys do not set needsRedraw but start the expand animation.
     */
    final void handleKeys() {
        if (!this.enabled) {
            return;
        }
        // The tooltip restarts from nothing whenever KeyInput reports this state.
        if (KeyInput.isReleaseBitClear()) {
            this.popupStep = (this.hoverTicks = 0);
        }
        // Step back one cell, only in grids with more than one column. At cell 0, a sliding list
        // moves viewStart back instead, and a plain grid wraps to the last cell.
        if (KeyInput.testAndClear(32800)) {
            if (this.columns > 1) {
                if (this.cursor > 0) {
                    // Stepping back from the first visible cell scrolls the window up a row, and
                    // the decrement then lands on the last column of that row.
                    if (this.visibleRows != -1 && this.cursor == this.firstIndex && this.firstIndex > 0) {
                        this.firstIndex -= this.columns;
                    }
                    --this.cursor;
                }
                else if (this.totalCount != 0) {
                    if (this.viewStart > 0) {
                        --this.viewStart;
                    }
                }
                else {
                    this.cursor = (byte)(this.itemCount - 1);
                    if (this.visibleRows != -1) {
                        // Scrolls so the last rows are visible: with itemCount 12, columns 2 and
                        // visibleRows 3, firstIndex becomes (6 - 3) * 2 = 6, showing cells 6 to
                        // 11.
                        this.firstIndex = (byte)((this.cursor + 1) / this.columns - this.visibleRows);
                        this.firstIndex *= this.columns;
                    }
                }
                this.moved = 1;
                // Kind 12 steps over cell 1 when moving back, landing on 0; kind 16 jumps from
                // cell 15 to 12.
                if (this.cellKind == 12 && this.cursor == 1) {
                    this.cursor = 0;
                }
                if (this.cellKind == 16 && this.cursor == 15) {
                    this.cursor = 12;
                }
            }
            BoxDrawer.needsRedraw = true;
            return;
        }
        // Step forward one cell. At the last cell, a sliding list moves viewStart on, and a plain
        // grid wraps to cell 0.
        if (KeyInput.testAndClear(65664)) {
            if (this.columns > 1) {
                if (this.cursor < this.itemCount - 1) {
                    ++this.cursor;
                    // Scrolls down a row when the cursor enters the first cell of the row just
                    // below the window. With columns 2, firstIndex 0 and visibleRows 3, cursor 6
                    // is row 3, column 0, so firstIndex becomes 2.
                    if (this.visibleRows != -1 && this.cursor / this.columns == this.firstIndex / this.columns + this.visibleRows && this.cursor % this.columns == this.firstIndex % this.columns) {
                        this.firstIndex += this.columns;
                    }
                }
                else if (this.totalCount != 0) {
                    // viewStart stops at totalCount - itemCount, so the last window ends at the
                    // last entry.
                    if (this.viewStart < this.totalCount - this.itemCount) {
                        ++this.viewStart;
                    }
                }
                else {
                    this.cursor = 0;
                    if (this.visibleRows != -1) {
                        this.firstIndex = 0;
                    }
                }
                this.moved = 1;
                // Kind 12 steps over cell 1 when moving forward, landing on 2; kind 16 wraps from
                // cell 13 to 0.
                if (this.cellKind == 12 && this.cursor == 1) {
                    this.cursor = 2;
                }
                if (this.cellKind == 16 && this.cursor == 13) {
                    this.cursor = 0;
                }
            }
            BoxDrawer.needsRedraw = true;
            return;
        }
        // Move up a row, only when a row exists above. This restarts the grow animation from frame
        // 0.
        if (KeyInput.testAndClear(8200)) {
            if (this.cursor - this.columns >= 0) {
                this.expanding = true;
                this.expandFrames = 0;
                // Scrolls the window up when the cursor is in its first row.
                if (this.visibleRows != -1 && this.cursor / this.columns == this.firstIndex / this.columns && this.firstIndex > 0) {
                    this.firstIndex -= this.columns;
                }
                this.cursor -= this.columns;
                this.moved = 1;
                if (this.cellKind == 12 && this.cursor == 1) {
                    this.cursor = 0;
                }
            }
        }
        else if (KeyInput.testAndClear(16896)) {
            if (this.cursor + this.columns < this.itemCount) {
                this.expanding = true;
                this.expandFrames = 0;
                // Scrolls the window down when the cursor is in its last visible row.
                if (this.visibleRows != -1 && this.cursor / this.columns == this.firstIndex / this.columns + this.visibleRows - 1 && this.firstIndex < this.itemCount) {
                    this.firstIndex += this.columns;
                }
                this.cursor += this.columns;
                this.moved = 1;
            }
            // For kind 16 this runs even when no move happened: cursor 14 becomes 10.
            if (this.cellKind == 16 && (this.cursor == 13 || this.cursor == 14 || this.cursor == 15)) {
                this.cursor -= 4;
            }
        }
    }
}
