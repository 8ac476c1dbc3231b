/*
 * Runs the in-game menu screen and supplies drawing helpers used by other screens. openPage
 * records the page, and build fills panelSlots with up to five SlotGrids plus tabPages for the tab
 * row. Each frame, onFrame takes pending page requests and sets activeGrid, handleInput moves the
 * focus or acts through confirm, and render draws the grids and an info line. confirm changes the
 * shared Item, GameWorld and GameState data, and refill then rebuilds the affected cells from it.
 * Other screens set static flags that are read here on the next frame; the skill and achievement
 * tables are static and loaded once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game menu ("note") screen, script module "note", and the box drawing helpers of the UI.
 * A page is a set of SlotGrids in panelSlots: 0 the tab row of the main pages, then the page's
 * grids. Left soft moves the focus between the grids, 5/FIRE acts on the focused cell, right soft
 * goes back and closes the screen, reporting handleEvent(eventId, result): 8 after the shop, 0x50
 * after the depot, 1 for "back to the main menu". The static options box (setOptions) serves the
 * title menu and the world map.
 */
public final class BoxDrawer extends GameObject implements MessageListener {
    /**
     * Page numbers index NAMES and TITLES and select the case in build, confirm and render. LOCKED
     * lies past MAP, so it has neither a name nor a title, and render draws the class's name in
     * its place.
     */
    static final int PROP = 0, SKILL = 1, MISSION = 2, ARCHIVES = 3, SYSTEM = 4, SHOP = 5, DEPOT = 6,
            STRENGTHEN = 7, MAP = 8;
    // The level panel's note on a class that is locked until bought (MainMenuScreen, state 9).
    static final int LOCKED = 14;
    // Page names for show(String).
    private static final String[] NAMES = {"prop", "skill", "mission", "archives", "init", "buy", "depot", "strengthen", "map"};
    /**
     * Indexed by page number up to MAP; render draws no title for higher pages.
     */
    private static final String[] TITLES = {"物品", "技能", "任务", "成就", "系统", "商店", "仓库", "强化", "地图"};
    // Skill icons, 18 px squares side by side, picked by SkillData.tier.
    private static final int ICONS = 139;

    // Options box: piece ids, images and piece counts (see drawNumber), and the chosen row.
    public static boolean menuReady;
    /**
     * Row chosen in the options box, kept within 0..optionIds.length-1 by the wrap-around in
     * refresh.
     */
    public static int selectedIndex;
    /**
     * optionIds, optionImages and optionCounts are parallel arrays, one entry per box row.
     */
    private static int[] optionIds;
    private static short[] optionImages;
    private static byte[] optionCounts;

    // Achievements: rows of name, content, type, value needed, points, done ("1").
    public static String[][] proTable;
    /**
     * Sum of the points added by every setArchives call.
     */
    public static int archivesPoint;
    public static String archivesName;
    public static String archivesContent;
    public static boolean archivesOpen;
    public static boolean drawMap;
    public static boolean isSave;
    // A mission may be dropped from the mission page (setDelMission).
    public static boolean missionFlag;

    /**
     * Starts empty, so the skill loops do nothing before resetSkills has read skill.db.
     */
    public static SkillData[] skills = new SkillData[0];
    /**
     * The hero the passive skill bonuses were last applied to; # on the skill page applies them to
     * it again.
     */
    public static GameState skillTarget;
    public static String[][] skillTexts;

    /**
     * Pointer tip: index 0 is x and index 1 is y, as drawPointer passes them.
     */
    public static int[] cursorPos = new int[2];
    public static boolean cursorVisible;
    // The pointer shows while this is active.
    public static Sprite flashSprite = new Sprite((GameWorld) null);
    public static short[] worldMapPos = new short[2];
    public static BoxDrawer worldMapView;
    /**
     * Counts frames in onFrame; drawCursor takes its blinking from it.
     */
    public static int tick;
    // Frames the info line has been scrolling.
    public static int scrollOffset;
    public static boolean needsRedraw;
    public static boolean popupHidden;
    public static boolean drawBehind;
    public static boolean drawEnabled = true;
    // Open on the item page (propPageRequested) or the depot (depotReady) on the next frame.
    public static boolean propPageRequested;
    public static boolean depotReady;
    // The equipment page is up, so the hero keeps animating.
    public static boolean propPageShown;
    // A map or save was loaded: the pages start again from their first cells.
    public static boolean resetCursors;
    public static boolean exitRequested;
    public static boolean restoreMapFlag;
    // The grid taking keys while the screen is open.
    public static SlotGrid activeGrid;

    public int panelX;
    public int panelY;
    public SlotGrid[] panelSlots = new SlotGrid[5];
    public Stats mainMission;
    public Stats sideMission;
    public SlotGrid selectState;
    public boolean redraw;
    /**
     * focus is the panelSlots index of the grid taking keys; 0 is the tab row.
     */
    private int page;
    private int focus;
    /**
     * Maps each tab-row cell to its page number, because some tabs can be hidden.
     */
    private int[] tabPages;
    /**
     * shopType and shopFirst let a purchase build a new item with the same id as the listed one.
     */
    private Item[] shop;
    private int shopType;
    private int shopFirst;
    /**
     * Equipment slot picked last on the equipment grid; equipment used from storage goes into this
     * slot.
     */
    private int equipSlot;
    /**
     * Skill index waiting to be put on a quick slot, or -1 when none is waiting.
     */
    private int bindSkill = -1;
    // The locked class's row of /gamedb/level.db: level, icon x and y, sprite, name, text.
    private String[] lockedClass;
    private String hint;
    /**
     * Frames left for the hint, which replaces the info line while this is above zero.
     */
    private int hintTime;

    static {
        // Active from the start, so drawPointer draws the pointer whenever cursorVisible is set.
        flashSprite.active = true;
    }

    public BoxDrawer(int width, int height, GameConfig owner) {
        super(width, height);
        this.owner = owner;
    }

    /**
     * Loads the skill table from skill.db.
     */
    public void init() {
        resetSkills();
    }

    // No script command of this module is known.
    public void onResult(ScriptInterpreter script, String name) {
    }

    /**
     * A name that matches none of NAMES leaves the last page in place, but the screen is still
     * pushed; "init" opens SYSTEM.
     */
    public static void show(String name) {
        BoxDrawer note = GameConfig.noteScreen;
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                note.openPage(i);
            }
        }
        GameConfig.pauseMapHud();
        GameConfig.pushScreen(note);
    }

    // Opens on the page last shown.
    public void prepareNote() {
        // Pages opened only for a purpose (SYSTEM, SHOP, DEPOT, STRENGTHEN, and LOCKED past MAP)
        // are not reopened; the item page takes their place.
        if (page > MAP || page == SYSTEM || page == SHOP || page == DEPOT || page == STRENGTHEN) {
            page = PROP;
        }
        openPage(page);
    }

    public void showNoteMenu() {
        openPage(PROP);
        focus = 0;
    }

    public void openPage(int newPage) {
        // After build, focus starts at 4 and walks down to the highest enabled grid. It stops at 0
        // even when there is no tab row, as on SHOP, where it ends on grid 1. On MISSION it lands
        // on grid 4, the main/side tabs, because grid 1 there is disabled.
        page = newPage;
        build();
        focus = 4;
        while (focus > 0 && (panelSlots[focus] == null || !panelSlots[focus].enabled)) {
            focus--;
        }
    }

    public void showNote(int newPage, int grid, int cell) {
        openPage(newPage);
        // A negative grid keeps the focus that openPage chose.
        if (grid >= 0 && panelSlots[grid] != null) {
            focus = grid;
            panelSlots[grid].cursor = (byte) cell;
        }
        GameConfig.pushScreen(this);
    }

    // Shop of goods ids first .. first + count - 1; type 1 sells equipment, else goods.
    public void updateItem(int first, int count, int type) {
        // Items are created in order, so first 10 and count 3 list ids 10, 11 and 12, and cell
        // "buy1" later buys id 11. A count of 0 gives an empty shop.
        shop = new Item[count];
        shopType = type;
        shopFirst = first;
        for (int i = 0; i < count; i++) {
            shop[i] = newItem(type, first + i);
        }
        openPage(SHOP);
    }

    // The depot, with no script waiting for it.
    public void closeNote() {
        openPage(DEPOT);
    }

    // The main menu has closed on a new game or a save (which may not be loaded yet): the pages
    // start again from their first cells when the screen next opens.
    public void refreshNote() {
        resetCursors = true;
    }

    public void onResume() {
        // Clears the per-page state that build sets: no map view, no equipment page, drawing
        // switched back on.
        activeGrid = null;
        worldMapView = null;
        drawBehind = false;
        propPageShown = false;
        drawEnabled = true;
    }

    public void release() {
        // Drops the grids and the shop list, so the next build finds no cursors to keep.
        panelSlots = new SlotGrid[5];
        shop = null;
        onResume();
    }

    public static int panelMode(BoxDrawer panel) {
        // 1 while the tab row has the focus, else 0.
        return panel.focus == 0 ? 1 : 0;
    }

    public static Item[] shopItems(BoxDrawer panel) {
        return panel.shop;
    }

    private static Item newItem(int type, int id) {
        Item item;
        // Type 1 items start as chests through initChest; all other types come from Item.create.
        if (type == 1) {
            item = new Item();
            item.initChest(id);
        } else {
            item = Item.create(id);
        }
        return item;
    }

    private SlotGrid grid(int i, int kind, int columns, int x, int y, int w, int h, int colGap, int rowGap) {
        // Replaces whatever grid slot i held before.
        SlotGrid g = new SlotGrid(this, (byte) kind, columns, x, y, w, h, colGap, rowGap);
        panelSlots[i] = g;
        return g;
    }

    // Storage indexes in use, padded with empty cells to whole rows of 7 and at least rows rows.
    private void fillStorage(SlotGrid g, int rows) {
        // Each filled storage index becomes a cell "prop<index>", so confirm can read the index
        // back from the text. Padding example: 9 items with rows 4 pad to 28 cells; 30 items pad
        // to 35, the next whole row.
        for (int i = 0; i < Item.storage.length; i++) {
            if (Item.storage[i] != null) {
                g.addItem("prop" + i);
            }
        }
        while (g.itemCount < rows * 7 || g.itemCount % 7 != 0) {
            g.addItem("");
        }
    }

    private static String quickSlot(int i) {
        // Empty for slots that hold no skill, or while GameWorld.slotKinds is not set.
        return GameWorld.slotKinds != null && GameWorld.slotKinds[i] == 2 ? "Skill" + GameWorld.slotIds[i] : "";
    }

    // After an action: the storage and quick-slot cells again, the cursors kept.
    private void refill() {
        // Grid 2 is the storage grid on PROP and DEPOT and the quick-slot grid on SKILL. Pages not
        // listed here keep their cells as they are.
        SlotGrid g = panelSlots[2];
        if (page == PROP || page == DEPOT) {
            g.items.removeAllElements();
            g.itemCount = 0;
            fillStorage(g, page == PROP ? 4 : 3);
            // Storage can shrink by a row after a use, for example from 35 to 28 cells, so a
            // cursor past the end moves to the last cell.
            if (g.cursor >= g.itemCount) {
                g.cursor = (byte) (g.itemCount - 1);
            }
        } else if (page == SKILL) {
            for (int i = 0; i < 5; i++) {
                g.setItem(quickSlot(i), i);
            }
        } else if (page == MISSION) {
            // A mission may have been dropped, so the main and side missions are found again.
            build();
        }
    }

    private void equipGrid() {
        SlotGrid g = grid(1, 12, 3, 30, 44, 22, 22, 60, 8);
        for (int i = 0; i < 6; i++) {
            // Cell 0 is "eqiup0", cell 1 is empty, and cells 2..5 are "eqiup1".."eqiup4". From
            // cell 2 on, cell c therefore stands for slot c - 1, matching how confirm computes
            // equipSlot.
            g.addItem(i == 1 ? "" : "eqiup" + (i == 0 ? 0 : i - 1));
        }
    }

    // Builds the grids of the current page, keeping the cursors where the page stays the same.
    private void build() {
        byte[] cursors = new byte[5];
        // Cursors are saved before the grids are replaced and restored at the end only where they
        // still fit; resetCursors discards them once.
        for (int i = 0; i < 5; i++) {
            if (panelSlots[i] != null && !resetCursors) {
                cursors[i] = panelSlots[i].cursor;
            }
        }
        resetCursors = false;
        panelSlots = new SlotGrid[5];
        worldMapView = null;
        propPageShown = page == PROP;
        drawBehind = page == SYSTEM;
        popupHidden = page == SYSTEM;
        int fh = GameConfig.fontHeight;
        SlotGrid g;
        // Only the main pages get a tab row: ARCHIVES needs archivesOpen and MAP needs drawMap.
        // With archivesOpen false and drawMap true, tabPages is {0, 1, 2, 8}, and on MAP the row's
        // cursor is 3.
        if (page <= ARCHIVES || page == MAP) {
            Vector v = new Vector();
            for (int i = 0; i <= MAP; i++) {
                if (i < ARCHIVES || i == ARCHIVES && archivesOpen || i == MAP && drawMap) {
                    v.addElement(new Integer(i));
                }
            }
            tabPages = new int[v.size()];
            g = grid(0, 11, tabPages.length, 12, 10, 24, 17, 6, 0);
            for (int i = 0; i < tabPages.length; i++) {
                tabPages[i] = ((Integer) v.elementAt(i)).intValue();
                g.addItem("" + tabPages[i]);
                // The tab row's cursor always follows the current page, whatever cursor was saved.
                if (tabPages[i] == page) {
                    cursors[0] = (byte) i;
                }
            }
        }
        switch (page) {
            case PROP:
                equipGrid();
                g = grid(2, 13, 7, 17, 110, 22, 22, 8, 6);
                fillStorage(g, 4);
                g.visibleRows = 4;
                g.setScrollBar(224, 110, 4, 108);
                break;
            case SKILL:
                g = grid(1, 16, 4, 30, 50, 22, 22, 30, 12);
                for (int i = 0; i < skills.length && i < 13; i++) {
                    g.addItem("" + i);
                }
                g = grid(2, 17, 5, 22, 200, 22, 22, 20, 0);
                for (int i = 0; i < 5; i++) {
                    g.addItem(quickSlot(i));
                }
                break;
            case MISSION:
                mainMission = null;
                sideMission = null;
                // Walking from the end lets the earliest entries win. Among several missions with
                // id 0, the first in the list becomes mainMission; among the others, the first
                // becomes sideMission.
                for (int i = GameWorld.missions.size() - 1; i >= 0; i--) {
                    Stats m = (Stats) GameWorld.missions.elementAt(i);
                    if (m.id == 0) {
                        mainMission = m;
                    } else {
                        sideMission = m;
                    }
                }
                // Grid 4 holds the main and side tabs. Grid 1 shows the missions but is disabled,
                // so the focus never lands on it.
                g = grid(4, 5, 2, 40, 44, 70, fh + 4, 20, 0);
                g.addItem("");
                g.addItem("");
                g = grid(1, 19, 1, 20, 72, 200, 150, 0, 0);
                g.addItem("0");
                g.addItem("1");
                g.addItem("2");
                g.enabled = false;
                break;
            case ARCHIVES:
                g = grid(1, 6, 1, 20, 44, 196, fh + 4, 0, 2);
                for (int i = 0; i < archives().length; i++) {
                    g.addItem("" + i);
                }
                g.visibleRows = 8;
                g.expandedHeight = (short) (fh * 4 + 14);
                g.expanding = true;
                g.setScrollBar(222, 44, 4, 8 * (fh + 6));
                break;
            case SYSTEM:
                // Cell order matters: cursor 0 is the volume row, 1 returns to the main menu, and
                // 2 and 3 are the cells confirm handles by index.
                g = grid(1, 20, 1, 40, 90, 160, fh + 4, 0, 2);
                g.addItem("Sound");
                g.addItem("MainMenu");
                g.addItem("QQForm");
                g.addItem("QQScore");
                g.expandedHeight = (short) (fh * 3 + 20);
                g.expanding = true;
                break;
            case SHOP:
                g = grid(1, 14, 6, 17, 50, 22, 22, 12, 8);
                // shop must have been set by updateItem before this page is built.
                for (int i = 0; i < shop.length; i++) {
                    g.addItem("buy" + i);
                }
                break;
            case DEPOT:
                // Grid 1 lists the bag and grid 2 the storage; confirm moves items between them.
                g = grid(1, 13, 7, 17, 44, 22, 22, 8, 6);
                for (int i = 0; i < Item.bag.length; i++) {
                    g.addItem("depot" + i);
                }
                g = grid(2, 13, 7, 17, 140, 22, 22, 8, 6);
                fillStorage(g, 3);
                g.visibleRows = 3;
                g.setScrollBar(224, 140, 4, 80);
                break;
            case STRENGTHEN:
                equipGrid();
                break;
            case MAP:
                worldMapView = this;
                redraw = true;
                break;
            case LOCKED:
                // The row is looked up by GameWorld.deathFrames, turned into text.
                lockedClass = GameUtil.getRecord(GameUtil.loadDatabase("/gamedb/level.db"), "" + GameWorld.deathFrames);
                break;
        }
        for (int i = 0; i < 5; i++) {
            // A saved cursor past the new grid's cells is dropped, and the grid's own cursor is
            // kept.
            if (panelSlots[i] != null && cursors[i] < panelSlots[i].itemCount) {
                panelSlots[i].cursor = cursors[i];
            }
        }
    }

    public void update() {
    }

    public void onFrame() {
        tick++;
        scrollOffset++;
        // needsRedraw makes the info line's scroll start again from the left.
        if (needsRedraw) {
            needsRedraw = false;
            scrollOffset = 0;
        }
        // Handled before propPageRequested, so when both are set the item page ends up shown.
        if (depotReady) {
            depotReady = false;
            openPage(DEPOT);
        }
        if (propPageRequested) {
            propPageRequested = false;
            openPage(PROP);
        }
        if (hintTime > 0) {
            hintTime--;
        }
        activeGrid = panelSlots[focus];
    }

    public void handleInput() {
        // exitRequested is only cleared here; nothing else in this screen acts on it.
        if (exitRequested) {
            exitRequested = false;
        }
        // The back test: from a grid other than the tab row, the focus returns to the row first.
        // From the row, or on a page without one, the screen closes with 8 after SHOP, 0x50 after
        // DEPOT and 0 otherwise.
        if (KeyInput.testAndClear(524288)) {
            if (focus != 0 && panelSlots[0] != null) {
                focus = 0;
            } else {
                close(page == SHOP ? 8 : page == DEPOT ? 0x50 : 0);
            }
            return;
        }
        SlotGrid g = panelSlots[focus];
        if (g == null) {
            return;
        }
        // Cycles to the next grid that is present and enabled, wrapping round; on PROP, with grids
        // 0, 1 and 2, the focus goes 0, 1, 2, 0.
        if (KeyInput.testAndClear(262144)) {
            do {
                focus = (focus + 1) % 5;
            } while (panelSlots[focus] == null || !panelSlots[focus].enabled);
            return;
        }
        if (page == SYSTEM && g.cursor == 0 && (KeyInput.isSet(65664) || KeyInput.isSet(32800))) {
            // Volume moves in steps of 5, clamped to 0..100: 97 plus 5 gives 100, and 3 minus 5
            // gives 0.
            int volume = GameConfig.musicVolume + (KeyInput.isSet(65664) ? 5 : -5);
            GameConfig.musicVolume = (byte) (volume < 0 ? 0 : volume > 100 ? 100 : volume);
            GameConfig.setMusicVolume(GameConfig.musicVolume);
            return;
        }
        if (KeyInput.testAndClear(131136)) {
            confirm(g);
            return;
        }
        // # spends a skill point on the chosen skill.
        if (page == SKILL && focus == 1 && GameState.skillPoints > 0 && KeyInput.testAndClear(4096)) {
            GameState.skillPoints--;
            // The skill grid's cells are 0..12 in skill order, so the cursor indexes skills
            // directly. applySkill then puts the passive bonuses on skillTarget again.
            skills[g.cursor].grade++;
            applySkill(skillTarget);
            return;
        }
        g.handleKeys();
        // Moving along the tab row switches the page at once, with the focus staying on the row.
        if (focus == 0 && tabPages[g.cursor] != page) {
            page = tabPages[g.cursor];
            build();
        }
    }

    private void close(int result) {
        owner.handleEvent(eventId, result, 0);
    }

    private void say(String text) {
        hint = text;
        // The hint stays for 25 frames, counted down in onFrame.
        hintTime = 25;
    }

    private void confirm(SlotGrid g) {
        if (g == panelSlots[0]) {
            // Confirming on the tab row rebuilds the page and moves the focus off the row to the
            // page's highest enabled grid.
            openPage(page);
            return;
        }
        GameState hero = GameWorld.player;
        int c = g.cursor;
        // The number after the cell's prefix (eqiup, prop, buy, depot), -1 for an empty cell.
        String value = (String) g.items.elementAt(c);
        // "prop12" gives 12, "eqiup3" gives 3, "buy0" gives 0, and an empty padding cell gives -1.
        int k = 0;
        while (k < value.length() && (value.charAt(k) < '0' || value.charAt(k) > '9')) {
            k++;
        }
        int n = k < value.length() ? Integer.parseInt(value.substring(k)) : -1;
        switch (page) {
            case PROP:
                if (g == panelSlots[1]) {
                    // Cell 0 is slot 0, and from cell 2 on, cell c is slot c - 1, as equipGrid
                    // lays them out; an item worn in that slot comes off at once.
                    equipSlot = c == 0 ? 0 : c - 1;
                    if (n >= 0 && Item.equipped[n] != null) {
                        Item.equip(hero, n, null, 0);
                    }
                } else if (n >= 0) {
                    Item item = Item.storage[n];
                    // Kind 1 is worn in the last chosen slot and kind 2 is a chest. Anything else
                    // is used, and it is removed from storage only when useItem reports it was
                    // used.
                    if (item.kind == 1) {
                        Item.equip(hero, equipSlot, item, n);
                    } else if (item.kind == 2) {
                        // A chest opens into equipment, in the same bag cell.
                        Item.propCount--;
                        item.openChest();
                        Item.equipCount++;
                    } else if (Item.useItem(hero, item)) {
                        Item.removeStorageItem(n);
                    }
                }
                break;
            case SKILL:
                if (g == panelSlots[1]) {
                    // Only learnt skills (grade above 0) can be bound. The focus jumps to the
                    // quick slots, and the next confirm there puts the skill in slot c as kind 2.
                    if (skills[c].grade > 0) {
                        bindSkill = c;
                        focus = 2;
                    }
                } else if (bindSkill >= 0) {
                    GameWorld.assignSlot(c, 2, bindSkill);
                    bindSkill = -1;
                }
                break;
            case MISSION:
                // The mission tab under the cursor picks main or side; a mission is removed only
                // while missionFlag is set.
                Stats m = panelSlots[4].cursor == 0 ? mainMission : sideMission;
                if (missionFlag && m != null) {
                    GameWorld.missions.removeElement(m);
                }
                break;
            case SYSTEM:
                if (c == 1) {
                    // restoreMapFlag records whether a battle was on; returning at once means no
                    // refill follows.
                    restoreMapFlag = GameConfig.mapScreen.battle != null;
                    close(1);
                    return;
                }
                // The community opens at once, as the cell asks; the upload screen draws over
                // everything and its right soft sets exitRequested.
                if (c == 2) {
                    MainMenuScreen.openMBox();
                } else if (c == 3) {
                    MainMenuScreen.rankMode = 11;
                }
                break;
            case SHOP:
                // n comes from "buyN". Money is checked before space, and what goes into storage
                // is a new item of id shopFirst + n, not the shown one.
                Item goods = shop[n];
                if (Item.gold < goods.basePrice) {
                    say("金钱不足");
                } else if (Item.isStorageFull()) {
                    say("背包已满");
                } else {
                    Item.addGold(-goods.basePrice);
                    Item.addToStorage(newItem(shopType, shopFirst + n));
                    say("购买成功");
                }
                break;
            case DEPOT: {
                // Confirming on grid 1 moves a bag item to storage, and on grid 2 a storage item
                // to the bag. The fullness check uses the item's kind for storage and 5 for the
                // bag.
                boolean toStorage = g == panelSlots[1];
                Item item = n < 0 ? null : toStorage ? Item.bag[n] : Item.storage[n];
                if (item != null) {
                    String full = Item.getFullMessage(toStorage ? item.kind : 5);
                    if (full != null) {
                        say(full);
                        break;
                    }
                    // Equipment and chests move whole; stacked goods one at a time.
                    Item moved = item.kind < 3 ? item : Item.create(item.id);
                    if (toStorage) {
                        Item.useBagItem(n);
                    } else {
                        Item.removeStorageItem(n);
                    }
                    // Equipment and chests keep their object. Each move carries one unit, which
                    // the source loses through useBagItem or removeStorageItem.
                    moved.quantity = 1;
                    if (toStorage) {
                        Item.addToStorage(moved);
                    } else {
                        Item.addToBag(moved);
                    }
                }
                break;
            }
            case STRENGTHEN:
                // The empty cell 1 gives -1 and is skipped; the price paid is the item's
                // basePrice.
                if (n >= 0 && Item.equipped[n] != null) {
                    Item item = Item.equipped[n];
                    if (Item.gold < item.basePrice) {
                        say("金钱不足");
                    } else {
                        Item.addGold(-item.basePrice);
                        // The worn item's bonuses come off the hero and go on again as changed.
                        Item.applyAttributes(hero, item, false);
                        say(item.enhance() ? "强化成功" : "强化失败");
                        Item.applyAttributes(hero, item, true);
                    }
                }
                break;
        }
        // Runs after every action except returning to the main menu.
        refill();
    }

    public void render(Graphics g) {
        // With drawEnabled false, nothing of the screen is drawn.
        if (!drawEnabled) {
            return;
        }
        int w = GameConfig.screenWidth;
        int h = GameConfig.screenHeight;
        int fh = GameConfig.fontHeight;
        // SYSTEM draws a smaller box, with its title placed lower so it sits inside it.
        if (page == SYSTEM) {
            drawBox(30, 60, w - 60, 170, 10663840, 6586209, (byte) 4, (byte) 1, true, 2000);
        } else {
            drawBox(0, 0, w, h, 10663840, 6586209, (byte) 4, (byte) 1, true, 2000);
            drawBox(8, 36, w - 16, h - 100, 1907485, 1907485, (byte) 2, (byte) 1, true, 2000);
        }
        if (page <= MAP) {
            drawText(TITLES[page], w - 10, page == SYSTEM ? 66 : 12, 2509608, 16777215, 1, 2000);
        }
        for (int i = 0; i < 5; i++) {
            if (panelSlots[i] != null) {
                // The focused flag is set just before each grid draws.
                panelSlots[i].focused = i == focus;
                panelSlots[i].drawItems();
            }
        }
        String info = null;
        if (page == MISSION) {
            drawText("主线", 75, 46, 2509608, 16777215, 2, 2001);
            drawText("支线", 165, 46, 2509608, 16777215, 2, 2001);
        } else if (page == SKILL) {
            info = "技能点 " + GameState.skillPoints + " (#键升级)";
            if (panelSlots[focus] != null && panelSlots[focus].focusedObject instanceof SkillData) {
                info = ((SkillData) panelSlots[focus].focusedObject).name + "  " + info;
            }
        } else if (page == ARCHIVES) {
            info = "成就点 " + archivesPoint;
        } else if (page == MAP) {
            // worldMapPos is scaled from screen size to the map area: with w 240, x 120 goes to 8
            // + 120 * 224 / 240 = 120. redraw is cleared once the map has been drawn.
            drawCursor(40 + worldMapPos[1] * (h - 110) / h, 8 + worldMapPos[0] * (w - 16) / w, 2002);
            redraw = false;
        } else if (page == LOCKED) {
            drawText(lockedClass[4], w - 10, 12, 2509608, 16777215, 1, 2000);
            GameUtil.drawText(lockedClass[5], 16, 44, w - 32, 0, 16777215, 2001);
        } else if (page != SYSTEM) {
            info = "金钱 " + Item.gold;
            if (panelSlots[focus] != null && panelSlots[focus].focusedObject instanceof Item) {
                Item item = (Item) panelSlots[focus].focusedObject;
                // The price is shown only on SHOP and STRENGTHEN, where the item costs money.
                info = item.name + (page == SHOP || page == STRENGTHEN ? "  价格 " + item.basePrice : "") + "  " + info;
            }
        }
        // A pending hint replaces the info line, even on pages that have none.
        if (hintTime > 0) {
            info = hint;
        }
        if (info != null) {
            // Text wider than the box scrolls to the left.
            int over = GameConfig.font.stringWidth(info) - (w - 24);
            Draw.setClip(12, h - 60, w - 24, fh + 4);
            Draw.drawString(info, 12 - (over > 0 ? scrollOffset % (over + 20) : 0), h - 58, 0, 16777215, 2002);
            Draw.resetClip();
        }
        drawText("切换", 3, h - 3 - fh, 2509608, 16777215, 0, 2002);
        drawText("返回", w - 3, h - 3 - fh, 2509608, 16777215, 1, 2002);
        // Each frame, cursorVisible is set here, and drawPointer draws the pointer and clears the
        // flag.
        cursorVisible = true;
        drawPointer();
    }

    // --- skills ---

    // The skill list of skill.db; columns 1-14 hold the fields in the order of the save.
    public static void resetSkills() {
        Vector v = new Vector();
        String[] r;
        // Records are read from id 1 upward until loadRecord gives null, so the ids must run
        // without gaps.
        while ((r = SkillEffect.loadRecord(0, v.size() + 1)) != null) {
            SkillData s = new SkillData();
            s.kind = (byte) Integer.parseInt(r[1]);
            s.tier = (byte) Integer.parseInt(r[2]);
            s.grade = (byte) Integer.parseInt(r[3]);
            s.name = r[4];
            s.note = r[5];
            s.effectText = r[6];
            s.cost = Integer.parseInt(r[7]);
            s.duration = Integer.parseInt(r[8]);
            s.stackLimit = (byte) Integer.parseInt(r[9]);
            s.stackSize = (byte) Integer.parseInt(r[10]);
            s.slot = (byte) Integer.parseInt(r[11]);
            s.quality = (byte) Integer.parseInt(r[12]);
            s.value = Integer.parseInt(r[13]);
            s.maxValue = Integer.parseInt(r[14]);
            v.addElement(s);
        }
        skills = new SkillData[v.size()];
        v.copyInto(skills);
    }

    // Puts the bonuses of the learnt passive skills (stackLimit 3) on the hero.
    public static void applySkill(GameState target) {
        skillTarget = target;
        // target is stored even when null, and a null target gets no bonuses.
        for (int i = 0; target != null && i < skills.length; i++) {
            if (skills[i].stackLimit == 3 && skills[i].grade > 0) {
                new SkillEffect(null, target).applyBonus(skills[i]);
            }
        }
    }

    // Cooldowns start over and the pages are built afresh.
    public static void refreshSkills() {
        for (int i = 0; i < skills.length; i++) {
            // Zeroes each skill's value, and the next build keeps no cursors.
            skills[i].value = 0;
        }
        resetCursors = true;
    }

    // --- achievements ---

    // The table, read from archives.db (id, name, content, type, value needed, points; none when
    // the file is missing) when not loaded from a save.
    static String[][] archives() {
        // Read only while proTable is null, so a table set beforehand is kept. Record columns 1..5
        // move to 0..4, and column 5 starts as "0", meaning not done.
        if (proTable == null) {
            Vector v = new Vector();
            Database db = GameUtil.loadDatabase("/gamedb/archives.db");
            String[] r;
            while (db != null && (r = GameUtil.getRecord(db, "" + (v.size() + 1))) != null) {
                v.addElement(new String[] {r[1], r[2], r[3], r[4], r[5], "0"});
            }
            proTable = new String[v.size()][];
            v.copyInto(proTable);
        }
        return proTable;
    }

    public static boolean hasArchives(int i) {
        return archives()[i][5].equals("1");
    }

    public static void setArchives(int i) {
        String[] row = archives()[i];
        // Marks the row done and keeps its name and content for display; its points are added on
        // every call.
        row[5] = "1";
        archivesName = row[0];
        archivesContent = row[1];
        archivesPoint += Integer.parseInt(row[4]);
    }

    // --- options box ---

    public static void setOptions(int[] ids, short[] images, byte[] counts) {
        optionIds = ids;
        optionImages = images;
        optionCounts = counts;
        selectedIndex = 0;
        // Null ids hide the box: refresh does nothing until options are set again.
        menuReady = ids != null;
    }

    // Moves the choice with 2/8 and draws the box; the caller reads the confirm key.
    public static void refresh() {
        if (!menuReady) {
            return;
        }
        int n = optionIds.length;
        // Wraps both ways: with three rows, going up from 0 gives (0 + 2) % 3 = 2.
        if (KeyInput.testAndClear(8200)) {
            selectedIndex = (selectedIndex + n - 1) % n;
        } else if (KeyInput.testAndClear(16896)) {
            selectedIndex = (selectedIndex + 1) % n;
        }
        // Each image holds two columns of pieces, so a piece is half the image wide and image
        // height / count high. Two images of 100 x 40 with count 2 give 50 x 20 pieces, a box 66
        // wide and 8 + 24 + 24 = 56 high, centred on the screen.
        int boxW = 0;
        int boxH = 8;
        for (int i = 0; i < n; i++) {
            boxW = Math.max(boxW, Draw.getImageWidth(optionImages[i]) / 2 + 16);
            boxH += Draw.getImageHeight(optionImages[i]) / optionCounts[i] + 4;
        }
        int x = (GameConfig.screenWidth - boxW) / 2;
        int y = (GameConfig.screenHeight - boxH) / 2;
        drawBox(x, y, boxW, boxH, 12103246, 15788455, (byte) 2, (byte) 1, true, 2100);
        y += 4;
        for (int i = 0; i < n; i++) {
            int pw = Draw.getImageWidth(optionImages[i]) / 2;
            int ph = Draw.getImageHeight(optionImages[i]) / optionCounts[i];
            if (i == selectedIndex) {
                drawBox(x + 4, y, boxW - 8, ph + 4, 9209199, 2509608, (byte) 1, (byte) 1, true, 2100);
                drawCursor(y + ph, x + boxW - 12, 2102);
            }
            // Row i draws piece optionIds[i], from column 0 when chosen and column 1 when not.
            drawNumber(x + (boxW - pw) / 2, y + 2, optionImages[i], i == selectedIndex ? 0 : 1, optionIds[i], optionCounts[i], 0, 2101);
            y += ph + 4;
        }
    }

    // --- drawing ---

    public static int getScreenWidth() {
        return GameConfig.screenWidth;
    }

    public static int getScreenHeight() {
        return GameConfig.screenHeight;
    }

    // A box of thick border lines in borderColor, filled with fillColor when filled is set.
    public static void drawBox(int x, int y, int w, int h, int borderColor, int fillColor, byte thick, byte style, boolean filled, int layer) {
        // The fill goes first, then thick rectangle outlines, each one pixel further in on every
        // side.
        if (filled) {
            Draw.fillRect(style, x, y, w, h, true, 0, fillColor, layer);
        }
        for (int i = 0; i < thick; i++) {
            Draw.fillRect(style, x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i, false, 0, borderColor, layer);
        }
    }

    public static void drawBorder(int x, int y, int w, int h, int borderColor, int fillColor, byte thick, byte style, boolean filled) {
        drawBox(x, y, w, h, borderColor, fillColor, thick, style, filled, 2000);
    }

    public static void drawBox(int x, int y, int w, int h, int color) {
        // Outline only, one pixel thick, at layer 2000.
        Draw.fillRect((byte) 1, x, y, w - 1, h - 1, false, 0, color, 2000);
    }

    // A frame cut from image id, a 3 x 3 grid of square pieces: corners, repeated edges, and a
    // fill in color when filled and color is not -1. Unfilled frames lie over dialog panels.
    public static void drawBox(int id, int x, int y, int w, int h, boolean filled, int color) {
        if (filled && color != -1) {
            Draw.fillRect((byte) 1, x, y, w, h, true, 0, color, 2000);
        }
        // The layer follows the fill test above: 2000 with a fill, 2052 without.
        frame(null, null, id, x, y, w, h, filled && color != -1 ? 2000 : 2052);
    }

    public static void drawBox(Graphics g, Image image, int x, int y, int w, int h, boolean filled, int color) {
        if (filled && color != -1) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        }
        // Draws straight onto g from image; the id 0 passed here is not used on this path.
        frame(g, image, 0, x, y, w, h, 0);
    }

    private static void frame(Graphics g, Image image, int id, int x, int y, int w, int h, int layer) {
        // The piece size c is a third of the image width, and an image narrower than 3 px draws
        // nothing. Edges are tiled in steps of c with the last tile cut to fit: w 50 and c 8 give
        // top tiles at 8, 16, 24, 32 and 40, the last one 2 px wide. Corners are drawn last, over
        // the edges.
        int c = (g == null ? Draw.getImageWidth(id) : image.getWidth()) / 3;
        if (c == 0) {
            return;
        }
        for (int i = c; i < w - c; i += c) {
            int s = Math.min(c, w - c - i);
            piece(g, image, id, c, 0, s, c, x + i, y, layer);
            piece(g, image, id, c, 2 * c, s, c, x + i, y + h - c, layer);
        }
        for (int i = c; i < h - c; i += c) {
            int s = Math.min(c, h - c - i);
            piece(g, image, id, 0, c, c, s, x, y + i, layer);
            piece(g, image, id, 2 * c, c, c, s, x + w - c, y + i, layer);
        }
        piece(g, image, id, 0, 0, c, c, x, y, layer);
        piece(g, image, id, 2 * c, 0, c, c, x + w - c, y, layer);
        piece(g, image, id, 0, 2 * c, c, c, x, y + h - c, layer);
        piece(g, image, id, 2 * c, 2 * c, c, c, x + w - c, y + h - c, layer);
    }

    private static void piece(Graphics g, Image image, int id, int sx, int sy, int sw, int sh, int x, int y, int layer) {
        if (g == null) {
            Draw.drawSprite(id, x, y, sx, sy, sw, sh, 0, 0, layer);
        } else {
            // drawRegion with transform 0 copies the piece unrotated.
            g.drawRegion(image, sx, sy, sw, sh, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Text with a one-pixel outline.
    public static void drawText(String text, int x, int y, int outline, int color, int anchor, int layer) {
        // Four copies one pixel off in the outline colour, then the text on top.
        Draw.drawString(text, x - 1, y, anchor, outline, layer);
        Draw.drawString(text, x + 1, y, anchor, outline, layer);
        Draw.drawString(text, x, y - 1, anchor, outline, layer);
        Draw.drawString(text, x, y + 1, anchor, outline, layer);
        Draw.drawString(text, x, y, anchor, color, layer);
    }

    // An unchosen list cell, lit while its list has the keys.
    public static void drawCell(int x, int y, int w, int h, boolean lit) {
        drawBox(x, y, w, h, lit ? 4736048 : 3881000, 1907485, (byte) 1, (byte) 1, true, 2000);
    }

    // A gauge of value out of max.
    public static void drawBar(int x, int y, int w, int h, byte value, int max) {
        Draw.fillRect((byte) 1, x, y, w - 1, h - 1, false, 0, 16777215, 2001);
        // The inner fill is (w - 2) * value / max wide: w 52, value 25 and max 100 give 12 px.
        Draw.fillRect((byte) 1, x + 1, y + 1, (w - 2) * value / max, h - 2, true, 0, 16318498, 2001);
    }

    // A running skill: its icon and the time left of total.
    public static void drawSkill(int tier, int x, int y, int total, int remaining) {
        Draw.drawSprite(ICONS, x, y, tier * 18, 0, 18, 18, 0, 0, 2000);
        Draw.fillRect((byte) 1, x + 20, y + 6, 31, 6, false, 0, 16777215, 2000);
        // The bar shrinks with remaining: 30 px at the full time, 15 at half.
        Draw.fillRect((byte) 1, x + 21, y + 7, 30 * remaining / total, 5, true, 0, 16318498, 2000);
    }

    public static void drawSkillIcon(SkillData skill, int x, int y) {
        Draw.drawSprite(ICONS, x + 2, y + 2, skill.tier * 18, 0, 18, 18, 0, 0, 2001);
    }

    // Piece index of image id, which holds count rows of pieces in two columns (0 chosen,
    // 1 not).
    public static void drawNumber(int x, int y, int id, int column, int index, int count, int anchor, int layer) {
        // A piece is half the image wide and the image height over count high; the piece at
        // (column, index) is cut out.
        int pw = Draw.getImageWidth(id) / 2;
        int ph = Draw.getImageHeight(id) / count;
        Draw.drawSprite(id, x, y, column * pw, index * ph, pw, ph, anchor, 0, layer);
    }

    public static void drawSlotIcon(int x, int y, int id, int index, int count, int column, short layer) {
        // Draws the same piece as drawNumber, with the arguments in another order and anchor 0.
        drawNumber(x, y, id, column, index, count, 0, layer);
    }

    public static void drawPointer() {
        // Draws only when render has set cursorVisible this frame; the flag is cleared either way.
        if (cursorVisible && flashSprite.active) {
            drawCursor(cursorPos[1], cursorPos[0], 2200);
        }
        cursorVisible = false;
    }

    // A blinking arrow whose tip is at (x, y).
    public static void drawCursor(int y, int x, int layer) {
        // The arrow shifts one pixel down and right during three of every six frames. It is built
        // from three bars of 7, 5 and 3 px plus a 5 x 5 square.
        int o = tick % 6 < 3 ? 0 : 1;
        for (int i = 0; i < 3; i++) {
            Draw.fillRect((byte) 1, x + o, y + o + 2 * i, 7 - 2 * i, 2, true, 0, 16776960, layer);
        }
        Draw.fillRect((byte) 1, x + o + 2, y + o + 2, 5, 5, true, 0, 16776960, layer);
    }
}
