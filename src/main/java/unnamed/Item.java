/*
 * Models game items and keeps the shared inventory state in static fields: a 140-cell storage, a
 * bag, five worn-equipment slots, gold and per-kind counts of occupied storage cells. Items are
 * filled from database tables. loadGoods builds consumables and task items, and initChest builds
 * chests, which turn into equipment by passing through rollAttribute and then applyProperty.
 * addItem and decrementSlot are the only paths that keep the per-kind counters in step with the
 * arrays. equip moves pieces between storage and the worn slots and adds or subtracts their
 * bonuses on a GameState. Because storage starts null, initBags must run before the storage
 * methods, and loadProNames and loadAttributePoints must run before any attribute roll.
 */
package unnamed;

import java.io.IOException;

public final class Item extends Sprite {
    /**
     * Action index handed to the sprite; writeTo and readFrom persist it so the icon can be
     * restored.
     */
    private byte frame;     // 图标帧
    public byte idleFrames;

    private static short bagCapacity = 21;          // bag 数组容量
    public static Item[] bag = new Item[21];
    public static Item[] storage = null;            // 物品栏，容量140
    public static byte bagSlotsUsed = 0;            // bag 中已用格子
    public static byte equipCount = 0, propCount = 0, consumeCount = 0, taskCount = 0; // storage 中各类物品数量
    public static byte KIND_NONE = 0, KIND_EQUIP = 1, KIND_PROP = 2, KIND_CONSUME = 3, KIND_TASK = 4; // 物品类别常量
    /**
     * Loaded once when the class initializes; each item clones it rather than sharing it, so every
     * item can show its own frame.
     */
    private static Overlay goodsSprite = Draw.loadSprite("/goods.sprite", "/goods.png"); // 物品图标精灵模板
    public static Overlay sharedSprite;

    public static Item[] equipped = null;           // 穿戴的装备槽，长度5
    public static byte scaleU = 1, scaleV = 1, scaleW = 1;
    public static boolean dirtyFlag = false;
    public static boolean loaded = false;
    public static int gold = 0;                     // 金币数量
    public static int coinTotal = 0;                // adjustCoins 的累计变化量
    public static int maxValue = 999999;
    private static int counter = 0;
    public static int pending = 0;
    private static Database physicDb;               // 数据库缓存：物品

    public byte kind;           // 类别：1装备 2道具 3消耗 4任务
    public short quantity = 1;  // 堆叠数量
    public int value;           // 数值（金额/效果量）
    private short category;     // 装备大类（从1开始）

    public int attack;          // 装备数值
    public byte subType;        // 子类型
    public byte itemQuality;        // 品质（决定名称颜色）
    public int basePrice;       // 基础售价
    public short maxDurability; // 最大耐久
    public String name;         // 显示名称
    public String description;  // 说明/效果描述

    // 装备属性
    public short[][] bonuses;   // [index][attrId, val] 已加载属性
    public short enhanceCount;  // 强化次数
    /**
     * Holds [attribute id, value before the gain, bonus index], captured by enhance just before a
     * successful enhancement adds to that bonus.
     */
    public short[] lastEnhance; // 上次强化属性记录

    // 宝箱属性
    private static Database chestDb; // 数据库缓存：宝箱
    public boolean opened;      // 是否已开启
    public short amount;        // 奖励值
    public short slot;          // 宝箱编号
    public byte chestType;      // 宝箱类型
    public byte attrType;       // 属性ID
    private byte attrLevel;     // 等级
    private byte rank;          // 品级等级
    public byte extra;
    public byte hopIndex;       // 跳动帧序号
    
    // 属性加载
    private static int[] attributeValues;           // 属性索引->值
    private static String[][] proNames;             // 名称后缀
    private static byte[][] proFrames;              // 图标帧
    private static String[][] proDescs;             // 属性描述
    
    private static Database propointDb;             // 装备属性点
    private static Database proDb;                  // 装备属性加载

    private String tip = "";                        // 单个属性提示

    /**
     * Sets fixed size, draw offsets and layer; the sprite stays null until initSprite, initChest
     * or readFrom clones one.
     */
    public Item() {
        super(null);
        width = 16;
        height = 8;
        offsetX = 2;
        offsetY = -3;
        layer = 4;
    }

    // 创建实例
    public static Item create(int id) {
        Item item = new Item();
        // Passes the id to loadGoods, so the item is built from the physic table and never from
        // the chest table.
        item.loadGoods(id);
        return item;
    }

    // 从physic表读取数据
    public static String[] readRecord(int id) {
        // The table is loaded lazily on first use and cached; resetPhysicDb drops it so the next
        // read loads it again.
        if (physicDb == null) {
            physicDb = GameUtil.loadDatabase("/gamedb/physic.db");
        }
        String[] data = GameUtil.getRecord(physicDb, "" + id);
        return data;
    }

    // 初始化金币
    public final void initGold(int amount) {
        // subType 4 is the value that useItem treats as gold, so using this item passes value to
        // addGold.
        kind = KIND_CONSUME;
        subType = 4;
        value = amount;
        name = "金钱 " + value;
        initSprite(26);
    }

    private void initSprite(int frame) {
        // The sprite is cloned only once per item, so later calls just change the frame.
        if (sprite == null) {
            sprite = Draw.cloneSprite(goodsSprite);
        }
        setFrame(frame);
    }

    public final void loadGoods(int goodsId) {
        kind = KIND_CONSUME; // 初始类型
        String[] record = readRecord(goodsId);
        // The id is narrowed to a byte, so goods ids above 127 wrap; addItem stacking and
        // countItems compare against this stored value.
        id = (byte) goodsId;
        name = record[1];
        subType = (byte) Integer.parseInt(record[2]);
        
        if (subType == 2) kind = KIND_TASK; // 任务物品
        
        value = Integer.parseInt(record[3]);
        basePrice = Integer.parseInt(record[4]);
        // Durability is derived as half the sale price, e.g. a base price of 30 gives 15.
        maxDurability = (short) (basePrice / 2);
        frame = (byte) Integer.parseInt(record[5]);
        description = record[6];
        initSprite(frame);
    }

    // 从chest表读取数据
    public final void initChest(int chestId) {
        if (chestDb == null) {
            chestDb = GameUtil.loadDatabase("/gamedb/chest.db");
        }
        String[] record = GameUtil.getRecord(chestDb, "" + chestId);
        // Columns used: 1 type, 2 attribute id range "min,max", 3 level, 4 cumulative rank
        // thresholds, 5 reward ids for type 6, 6 durability, 7 extra, 8 description, 9 frame, 10
        // name.
        chestType = (byte) Integer.parseInt(record[1]);
        maxDurability = (short) Integer.parseInt(record[6]);
        basePrice = maxDurability * 100;
        description = record[8];
        kind = KIND_PROP;
        name = record[10];
        // Cloned unconditionally here, unlike initSprite, which reuses an existing sprite.
        sprite = Draw.cloneSprite(goodsSprite);
        frame = (byte) Integer.parseInt(record[9]);
        
        // 类型6以外
        if (chestType != 6) {
            // Except for type 6, amount records the chest id itself, while attrType, attrLevel and
            // rank are kept so openChest can roll the equipment later.
            amount = (short) chestId;
            String[] attrInfo = GameUtil.split(record[2], ',');
            attrType = (byte) GameUtil.randomRange(Integer.parseInt(attrInfo[0]), Integer.parseInt(attrInfo[1]));
            attrLevel = (byte) Integer.parseInt(record[3]);
            byte[] levelMapping = null;
            // 根据等级随机映射
            if (attrLevel == 7) {
                levelMapping = new byte[] {1, 2};
            } else if (attrLevel == 8) {
                levelMapping = new byte[] {3, 4};
            } else if (attrLevel == 9) {
                levelMapping = new byte[] {5, 6};
            } else if (attrLevel == 10) {
                levelMapping = new byte[] {1, 2, 3, 4, 5, 6};
            }
            if (levelMapping != null) {
                int randIndex = GameUtil.random(levelMapping.length);
                attrLevel = levelMapping[randIndex];
            }
            // The roll is scaled to 0–99 and tested against thresholds in ascending order; with
            // thresholds "60|90|100", a roll of 75 gives rank 1. If no threshold exceeds the roll,
            // rank keeps its earlier value.
            int roll = GameUtil.random(1000) / 10;
            String[] rateStr = GameUtil.split(record[4], '|');
            // 获取品级
            for (int i = 0; i < rateStr.length; i++) {
                int rate = Integer.parseInt(rateStr[i]);
                if (roll < rate) {
                    rank = (byte) i;
                    break;
                }
            }
            // Type 5 chests open at once: the item becomes equipment immediately, and
            // applyProperty sets its frame, so the setFrame below is skipped.
            if (chestType == 5) {
                opened = true;
                applyProperty(rollAttribute(attrType, attrLevel, rank));
                return;
            }
            Integer.parseInt(record[5]);
            extra = (byte) Integer.parseInt(record[7]);
            setFrame(frame);
        } else {
            // Type 6 picks one reward with the same threshold scheme; if no threshold exceeds the
            // roll, index 0 is used. amount then holds the chosen reward id, and slot holds the
            // chest id.
            String[] rateStr = GameUtil.split(record[4], '|');
            int roll = GameUtil.random(1000) / 10;
            int rewardIndex = 0;
            for (int i = 0; i < rateStr.length; i++) {
                int rate = Integer.parseInt(rateStr[i]);
                if (roll < rate) {
                    rewardIndex = i;
                    break;
                }
            }
            String[] itemStr = GameUtil.split(record[5], '|');
            setFrame(frame);
            slot = (short) chestId;
            amount = (short) Integer.parseInt(itemStr[rewardIndex]);
        }
    }

    public final void openChest() {
        // Reuses the attribute, level and rank stored by initChest, so opening gives the result
        // already fixed at creation except for the random rolls inside.
        opened = true;
        applyProperty(rollAttribute(attrType, attrLevel, rank));
    }

    // 加载装备名称
    public static void loadProNames() {
        // The tables are allocated only once, but every call reloads the file and overwrites the
        // entries.
        if (proNames == null) {
            proNames = new String[6][6];
            proFrames = new byte[6][6];
            proDescs = new String[6][6];
        }
        Database db = GameUtil.loadDatabase("/gamedb/proName.db");
        int[] indices = (int[]) db.getColumn(0);
        String[] record = null;
        for (int i = 0; i < indices.length; i++) {
            record = GameUtil.getRecord(db, indices[i] + "");
            // Row is column 1 divided by 10 and column is column 2 minus 1; e.g. 20 and 3 land in
            // [2][2]. applyProperty reads them back as [category-1][subType-1].
            proNames[Integer.parseInt(record[1]) / 10][Integer.parseInt(record[2]) - 1] = record[3];
            proFrames[Integer.parseInt(record[1]) / 10][Integer.parseInt(record[2]) - 1] = (byte) Integer.parseInt(record[4]);
            proDescs[Integer.parseInt(record[1]) / 10][Integer.parseInt(record[2]) - 1] = record[5];
        }
    }

    public static void loadAttributePoints() {
        if (attributeValues == null) {
            attributeValues = new int[11];
        }
        Database db = GameUtil.loadDatabase("/gamedb/attributePoint.db");
        short[] indices = (short[]) db.getColumn(0);
        String[] record = null;
        for (int i = 0; i < indices.length; i++) {
            record = GameUtil.getRecord(db, indices[i] + "");
            // Attribute ids 1 to 11 map to cells 0 to 10. applyProperty and enhance divide by
            // these values, so a zero entry would make them throw.
            attributeValues[Integer.parseInt(record[0]) - 1] = Integer.parseInt(record[1]);
        }
    }

    // 根据属性ID、等级、品级roll属性
    // 返回rolled属性值或0表示失败
    private short rollAttribute(int attrId, int enhanceLevel, int rankLevel) {
        // The last digit of attrId is the level and the rest selects the category; e.g. 23 gives
        // level 3 and category 3, and with enhanceLevel 2 the row key is 32.
        short level = (short) (attrId % 10);
        this.category = (byte) (attrId / 10 + 1);
        this.subType = (byte) enhanceLevel;
        this.kind = KIND_EQUIP;
        this.itemQuality = (byte) rankLevel;
            
        if (propointDb == null) {
            propointDb = GameUtil.loadDatabase("/gamedb/createPropointdb.db");
        }
        // Besides the roll, this call turns the item into equipment by setting category, subType,
        // kind and quality as side effects.
        String[] record = GameUtil.getRecord(propointDb, String.valueOf(this.category * 10 + this.subType));
        System.out.println(new StringBuffer().append("db =").append(record).toString());
        String[] attrString = GameUtil.split(record[5], '|');
        // Attack is (base + step × (level − 1)) × rank percent / 100; e.g. base 100, step 20,
        // level 3 and 120% give 140 × 120 / 100 = 168.
        this.attack = (short) ((Integer.parseInt(record[3]) + Integer.parseInt(record[4]) * (level - 1)) * Integer.parseInt(attrString[rankLevel]) / 100);
        attrString = GameUtil.split(record[6], '|');
        String[] additionalString = GameUtil.split(record[7], '|');
        String[] propertyIds = GameUtil.split(attrString[rankLevel], ',');
        String[] chancesString = GameUtil.split(additionalString[rankLevel], ',');
        // Chances are cumulative thresholds tested in order; with "40,80" a draw of 55 returns the
        // second property id. A draw past every threshold returns 0.
        short random = (short) GameUtil.random(100);
        for (int j = 0; chancesString != null && j < chancesString.length; j++) {
            int chance = Integer.parseInt(chancesString[j]);
            if (random < chance) {
                return (short) Integer.parseInt(propertyIds[j]);
            }
        }

        return 0;
    }
    
    // 按属性编号生成名称、附加属性与图标
    private void applyProperty(int propertyId) {
        if (proDb == null) {
            proDb = GameUtil.loadDatabase("/gamedb/createProdb.db");
        }
        String[] record = GameUtil.getRecord(proDb, String.valueOf(propertyId));
        // Subtypes 1 and 2 share the same name, frame and tip column.
        if (subType == 1 || subType == 2) {
            subType = 1;
        }

        name = record[1] + proNames[category - 1][subType - 1];
        short count = Short.parseShort(record[2]);
        bonuses = new short[count][2];

        for (int i = 0; i < count; ++i) {
            // Each bonus reads a pair of columns: candidate attribute ids at 3+2i and their rate
            // percents at 4+2i.
            String[] ids = GameUtil.split(record[3 + (i << 1)], ',');
            String[] rates = GameUtil.split(record[4 + (i << 1)], ',');
            // Drawing from ids.length × 100 and dividing by 100 picks each candidate index with
            // equal chance.
            int pick = GameUtil.random(ids.length * 100);
            bonuses[i][0] = Short.parseShort(ids[pick / 100]);
            // Value is attack × rate / 100 / points-per-attribute; e.g. attack 168, rate 50 and 4
            // points give 84 / 4 = 21. Results at or below 0 are raised to 1.
            bonuses[i][1] = (short) (attack * Short.parseShort(rates[pick / 100]) / 100 / attributeValues[bonuses[i][0] - 1]);
            if (bonuses[i][1] <= 0) {
                bonuses[i][1] = 1;
            }
        }

        basePrice = attack;
        // Price equals attack, and durability is a tenth of it but at least 1; e.g. attack 168
        // gives 16.
        maxDurability = (short) Math.max(1, basePrice / 10);
        frame = proFrames[category - 1][subType - 1];
        tip = proDescs[category - 1][subType - 1];
        initSprite(frame);
    }

    private int getColor() {
        // Qualities 0 to 4 map to fixed colours and any other quality yields 0; drawGlow treats 0
        // as no highlight.
        int color = 0;
        if (itemQuality == 0) {
            color = 4342081;
        } else if (itemQuality == 1) {
            color = 54031;
        } else if (itemQuality == 2) {
            color = 26835;
        } else if (itemQuality == 3) {
            color = 12189951;
        } else if (itemQuality == 4) {
            color = 16727808;
        }

        return color;
    }

    public final void drawName(int x, int y, boolean selected, int align, int anchor) {
        int color = getColor();
        if (enhanceCount > 0) {
            // The enhancement count is appended after a plus sign only once the item has been
            // enhanced at least once.
            Draw.drawString("" + name + "+" + enhanceCount, x, y, align, color, anchor);
        } else {
            Draw.drawString(name, x, y, align, color, anchor);
        }
    }

    public final void drawGlow(int x, int y, int anchor) {
        int color;
        // The assignment inside the condition runs only for equipment that has a sprite; the
        // filled square is drawn under the base glow.
        if (kind == KIND_EQUIP && sprite != null && (color = getColor()) != 0) {
            Draw.fillRect((byte) 1, x, y, 16, 16, false, 0, color, anchor);
        }

        super.drawGlow(x, y, anchor);
    }

    public final int getDefense() {
        // Ten percent of attack, masked to 16 bits; e.g. attack 168 gives 16.
        return attack * 10 / 100 & '\uffff';
    }

    public final int getCritRate() {
        // Below 93 the formula would give 0, so a floor of 1 is returned; e.g. attack 1000 gives
        // 108000 / 10000 = 10.
        if (attack < 93) {
            return 1;
        } else {
            return attack * 108 / 10000 & '\uffff';
        }
    }

    public final int getDamage() {
        // Attack times a random 5–20 per mille; e.g. attack 1000 with 12 gives 12.
        int percent = GameUtil.randomRange(5, 20);
        return attack * percent / 1000;
    }

    public final int getEnhanceChance() {
        int chance;
        // Chance drops 10 per step for counts 0–4 (100 down to 60), 5 per step for 5–9 (55 down to
        // 35), and 5 per step from 10 on (25 at 10, 5 at 14).
        if (enhanceCount < 5) {
            chance = 100 - enhanceCount * 10;
        } else if (enhanceCount < 10) {
            chance = 55 - (enhanceCount - 5) * 5;
        } else {
            chance = 25 - (enhanceCount - 10) * 5;
        }

        return chance;
    }

    // 强化装备：按成功率判定，成功则提升数值和一项属性，最多15次
    public final boolean enhance() {
        if (enhanceCount < 15) {
            // A roll above the chance fails; e.g. at count 6 the chance is 50, so a roll of 51
            // fails and 50 succeeds.
            int roll = (1000 - GameUtil.random(1000)) / 10;
            if (roll > getEnhanceChance()) {
                return false;
            }
            enhanceCount++;
            // Gain is 8% of current attack, e.g. 250 gives 20. Odd counts after the increment
            // always improve bonus 0, and even counts improve a random bonus.
            int gain = (attack << 3) / 100;
            int index;
            if (enhanceCount % 2 == 0) {
                index = GameUtil.random(bonuses.length * 1000) / 1000;
            } else {
                index = 0;
            }
            // The attack gain is converted into attribute points with the same divisor
            // applyProperty uses, with a floor of 1.
            int bonusGain = gain / attributeValues[bonuses[index][0] - 1];
            if (lastEnhance == null) {
                lastEnhance = new short[3];
            }
            lastEnhance[0] = bonuses[index][0];
            lastEnhance[1] = bonuses[index][1];
            lastEnhance[2] = (short) index;
            if (bonusGain < 1) {
                bonusGain = 1;
            }
            bonuses[index][1] += bonusGain;
            attack += gain;
            // Event 5 is posted with the new count only on success; failures and the 15-cap return
            // false without an event.
            EventSystem.post(5, enhanceCount);
            return true;
        }
        return false;
    }

    public static void resetPhysicDb() {
        physicDb = null;
    }

    public static boolean addToBag(Item item) {
        return addItem(item, 1);
    }

    public static boolean addToStorage(Item item) {
        return addItem(item, 0);
    }

    // 返回 storage 中第一件装备的 subType，没有则返回 -1
    public static int findEquipId(int slot) {
        // Scans storage in index order and stops at the first equipment piece.
        for (int i = 0; i < storage.length; ++i) {
            if (storage[i] != null && storage[i].kind == KIND_EQUIP) {
                return storage[i].subType;
            }
        }

        return -1;
    }

    public static int[] findUniqueIndices(int kind, int type) {
        int[] indices = new int[0];

        for (int i = 0; i < storage.length; ++i) {
            // Collects the first storage index of each distinct value among subType 0 consumables;
            // later items with an already seen value are skipped.
            if (storage[i] != null && storage[i].kind == KIND_CONSUME && storage[i].subType == 0) {
                int unique = 1;

                for (int k = 0; k < indices.length; ++k) {
                    if (storage[i].value == storage[indices[k]].value) {
                        unique = 0;
                        break;
                    }
                }

                if (unique != 0) {
                    int[] old = indices;
                    indices = new int[indices.length + 1];
                    System.arraycopy(old, 0, indices, 0, old.length);
                    indices[old.length] = i;
                }
            }
        }

        return indices;
    }

    public static void adjustCoins(int amount) {
        // The coin count lives in stacks of subType 5 consumables capped at 999; coinTotal keeps
        // only the running sum of changes.
        coinTotal += amount;

        for (int i = 0; i < storage.length; ++i) {
            // Positive amounts fill stacks below 999 and negative amounts drain stacks of at most
            // 999; the remainder carries to the next stack.
            if (storage[i] != null && storage[i].kind == KIND_CONSUME && storage[i].subType == 5 && (amount > 0 && storage[i].quantity < 999 || amount < 0 && storage[i].quantity <= 999)) {
                storage[i].quantity += amount;
                if (amount > 0 && storage[i].quantity > 999) {
                    // Overflow carries on; e.g. 990 plus 20 gives 1010, the stack is set to 999,
                    // and 11 moves on.
                    amount = storage[i].quantity - 999;
                    storage[i].quantity = 999;
                } else {
                    if (amount >= 0 || storage[i].quantity >= 0) {
                        amount = 0;
                        break;
                    }

                    // A drained stack that goes negative is removed and its deficit carries on;
                    // e.g. 5 minus 8 leaves −3 to apply to the next stack.
                    amount = storage[i].quantity;
                    storage[i] = null;
                    --consumeCount;
                }
            }
        }

        if (amount != 0) {
            for (int i = 0; i < storage.length; ++i) {
                if (storage[i] == null) {
                    Item item = new Item();
                    item.loadGoods(25);
                    ++consumeCount;
                    storage[i] = item;
                    // New items start at quantity 1, so adding amount − 1 leaves exactly amount;
                    // anything above 999 spills into the next empty cell.
                    storage[i].quantity += amount - 1;
                    if (storage[i].quantity <= 999) {
                        return;
                    }

                    amount = storage[i].quantity - 999;
                    storage[i].quantity = 999;
                }
            }
        }
    }

    public static boolean addGold(int amount) {
        // A zero amount is reported as no change; any other value, including negative, is added.
        if (amount == 0) {
            return false;
        }
        gold += amount;
        return true;
    }

    // 通用添加物品方法：mode==0 放入 storage，否则放入 bag
    private static boolean addItem(Item item, int mode) {
        if (item == null) {
            return false;
        }
        Item[] items;
        if (mode == 0) {
            items = storage;
        } else {
            items = bag;
        }
        // Only consumables and task items stack, onto the first stack with the same kind and id
        // that holds fewer than 99.
        if (item.kind == KIND_CONSUME || item.kind == KIND_TASK) {
            for (int i = 0; i < items.length; ++i) {
                if (items[i] != null && items[i].kind == item.kind && items[i].id == item.id && items[i].quantity < 99) {
                    ++items[i].quantity;
                    return true;
                }
            }
        }

        for (int i = 0; i < items.length; ++i) {
            if (items[i] == null) {
                items[i] = item;
                // Per-kind counters track storage only, while bag uses a single slot counter;
                // decrementSlot undoes the same counters.
                if (mode == 0) {
                    if (item.kind == KIND_EQUIP) {
                        ++equipCount;
                    } else if (item.kind == KIND_PROP) {
                        ++propCount;
                    } else if (item.kind == KIND_CONSUME) {
                        ++consumeCount;
                    } else if (item.kind == KIND_TASK) {
                        ++taskCount;
                    }
                } else {
                    ++bagSlotsUsed;
                }

                return true;
            }
        }

        return false;
    }

    public static void useBagItem(int index) {
        decrementSlot(bag, index, 1);
    }

    public static void removeStorageItem(int index) {
        decrementSlot(storage, index, 0);
    }

    // mode==0 为 storage，否则为 bag
    private static void decrementSlot(Item[] items, int index, int mode) {
        if (items[index] != null) {
            // Removes one unit; the cell is cleared and its counter lowered only when the quantity
            // reaches 0 or below.
            items[index].quantity--;
            if (items[index].quantity <= 0) {
                if (mode == 0) {
                    if (items[index].kind == KIND_EQUIP) {
                        --equipCount;
                    } else if (items[index].kind == KIND_PROP) {
                        --propCount;
                    } else if (items[index].kind == KIND_CONSUME) {
                        --consumeCount;
                    } else if (items[index].kind == KIND_TASK) {
                        --taskCount;
                    }
                } else {
                    --bagSlotsUsed;
                }

                items[index] = null;
            }
        }

    }

    public static void removeItem(int kind, int goodsId) {
        for (int i = 0; i < storage.length; ++i) {
            if (storage[i] != null && storage[i].kind == kind && storage[i].id == goodsId) {
                // Removes a single unit from the first matching stack only, not the whole stack.
                removeStorageItem(i);
                return;
            }
        }

    }

    static void applyAttributes(GameState state, Item item, boolean add) {
        int sign;
        if (add) {
            sign = 1;
        } else {
            sign = -1;
        }

        // Attribute codes: 1 attack, 2 defense, 3 accuracy, 5 max HP, 6 critical, 7 strength and
        // accuracy, 9 intellect and magic defense, 10 vitality plus five max HP per point, 11
        // magic defense; codes 4 and 8 change nothing.
        for (int i = 0; i < item.bonuses.length; ++i) {
            if (item.bonuses[i][0] == 1) {
                state.attack += item.bonuses[i][1] * sign;
            } else if (item.bonuses[i][0] == 2) {
                state.defense += item.bonuses[i][1] * sign;
            } else if (item.bonuses[i][0] == 3) {
                state.accuracy += item.bonuses[i][1] * sign;
            } else if (item.bonuses[i][0] != 4) {
                if (item.bonuses[i][0] == 5) {
                    state.setMaxHp(state.getMaxHp() + item.bonuses[i][1] * sign);
                } else if (item.bonuses[i][0] == 6) {
                    state.critical += item.bonuses[i][1] * sign;
                } else if (item.bonuses[i][0] == 7) {
                    state.strength += item.bonuses[i][1] * sign;
                    state.accuracy += item.bonuses[i][1] * sign;
                    // Strength also raises attack only when GameWorld.deathFrames is 0, and
                    // intellect only when it is 1, so the same bonus counts differently in those
                    // two states.
                    if (GameWorld.deathFrames == 0) {
                        state.attack += GameState.attackPerPoint * item.bonuses[i][1] * sign;
                    }
                } else if (item.bonuses[i][0] != 8) {
                    if (item.bonuses[i][0] == 9) {
                        state.intellect += item.bonuses[i][1] * sign;
                        state.magicDefense += item.bonuses[i][1] * sign;
                        if (GameWorld.deathFrames == 1) {
                            state.attack += GameState.attackPerPoint * item.bonuses[i][1] * sign;
                        }
                    } else if (item.bonuses[i][0] == 10) {
                        state.vitality += item.bonuses[i][1] * sign;
                        state.setMaxHp(state.getMaxHp() + item.bonuses[i][1] * 5 * sign);
                    } else if (item.bonuses[i][0] == 11) {
                        state.magicDefense += item.bonuses[i][1] * sign;
                    }
                }
            }

            // Recalculation and refresh run after each bonus, inside the loop.
            state.recalculate();
            state.refresh();
        }

    }

    /**
     * The new item leaves storage first, so the old one always finds a cell there; then the old
     * item's bonuses are removed before the new one is placed. A null item empties the slot, or
     * with storage full returns false and leaves it worn.
     */
    public static boolean equip(GameState state, int slotIndex, Item item, int storageIndex) {
        // Only slots 0 to 4 are accepted; other indices return false without touching storage.
        if (slotIndex >= 0 && slotIndex <= 4) {
            if (item != null) {
                removeStorageItem(storageIndex);
            }

            if (equipped[slotIndex] != null) {
                if (!addItem(equipped[slotIndex], 0)) {
                    return false;
                }
                applyAttributes(state, equipped[slotIndex], false);
            }

            equipped[slotIndex] = item;
            if (item != null) {
                applyAttributes(state, equipped[slotIndex], true);
            }

            // Event 1 carries the player's power, posted after every successful change including
            // an unequip.
            EventSystem.post(1, GameWorld.player.getPower());
            return true;
        } else {
            return false;
        }
    }

    public static boolean useItem(GameState state, Item item) {
        // Any consumable returns true even when its subType has no effect; the item is not removed
        // here, so the caller must decrement its slot.
        if (item.kind == KIND_CONSUME) {
            if (item.subType == 1) {
                state.changeHp(item.value);
            } else if (item.subType == 3) {
                state.changeMp(item.value);
            } else if (item.subType == 4) {
                addGold(item.value);
            }

            return true;
        } else {
            return false;
        }
    }

    public static int countItems(int kind, int goodsId) {
        int total = 0;
        // Sums quantities over every matching stack, so items split across stacks are all counted.
        for (int i = 0; i < storage.length; ++i) {
            if (storage[i] != null && storage[i].kind == kind && storage[i].id == goodsId) {
                total += storage[i].quantity;
            }
        }
        return total;
    }

    // 初始化所有背包和装备槽
    public static void initBags() {
        // The bag is rebuilt only when null, so its contents survive; storage, worn slots, gold
        // and counters are reset on every call.
        if (bag == null) {
            bag = new Item[bagCapacity];
            bagSlotsUsed = 0;
        }
        storage = new Item[140];
        equipCount = 0;
        propCount = 0;
        consumeCount = 0;
        taskCount = 0;
        equipped = new Item[5];
        gold = 0;
        coinTotal = 0;
        counter = 0;
        pending = 0;
    }

    // 检查 storage 是否已满
    public static boolean isStorageFull() {
        for (int i = 0; i < storage.length; ++i) {
            if (storage[i] == null) {
                return false;
            }
        }
        return true;
    }

    // 返回满背包提示文本，id: 1装备 2道具 3消耗 4任务 5仓库
    public static String getFullMessage(int id) {
        if (id == KIND_EQUIP) {
            // Each storage kind counts as full at 35 items; id 5 checks the bag against 21. null
            // means there is room.
            if (equipCount >= 35) {
                return "装备背包已满";
            }
        } else if (id == KIND_PROP) {
            if (propCount >= 35) {
                return "道具背包已满";
            }
        } else if (id == KIND_CONSUME) {
            if (consumeCount >= 35) {
                return "消耗背包已满";
            }
        } else if (id == KIND_TASK) {
            if (taskCount >= 35) {
                return "任务背包已满";
            }
        } else if (id == 5) {
            if (bagSlotsUsed >= 21) {
                return "仓库已满";
            }
        }
        return null;
    }

    // 返回空槽数
    public static int countEmptySlots() {
        int count = 0;
        for (int i = 0; i < storage.length; ++i) {
            if (storage[i] == null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Field order here is the save format; readFrom must read the same fields in the same order
     * and width, or every later field shifts.
     */
    public final void writeTo(RecordStorage out) {
        try {
            out.writeRawByte(kind);
            out.writeInt(attack);
            out.writeShort(enhanceCount);
            out.writeShort(category);
            out.writeRawByte(subType);
            out.writeRawByte(itemQuality);
            out.writeInt(basePrice);
            out.writeShort(maxDurability);
            out.writeUTF(name);
            out.writeBoolean(opened);
            out.writeRawByte(attrType);
            out.writeRawByte(attrLevel);
            out.writeRawByte(rank);
            out.writeRawByte(extra);
            out.writeRawByte(chestType);
            out.writeUTF(description);
            out.writeInt(value);
            out.writeShort(id);
            out.writeUTF(tip);
            if (bonuses == null) {
                out.writeRawByte(0);
            } else {
                // The bonus count is written as one byte, followed by one short pair per bonus.
                byte count = (byte) bonuses.length;
                out.writeRawByte(count);

                for (int i = 0; i < count; ++i) {
                    out.writeShort(bonuses[i][0]);
                    out.writeShort(bonuses[i][1]);
                }
            }

            out.writeRawByte(frame);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public final void readFrom(RecordStorage in) {
        try {
            kind = in.readSignedByte();
            attack = in.readInt();
            enhanceCount = in.readShort();
            category = in.readShort();
            subType = in.readSignedByte();
            itemQuality = in.readSignedByte();
            basePrice = in.readInt();
            maxDurability = in.readShort();
            name = in.readUTF();
            opened = in.readBoolean();
            attrType = in.readSignedByte();
            attrLevel = in.readSignedByte();
            rank = in.readSignedByte();
            extra = in.readSignedByte();
            chestType = in.readSignedByte();
            description = in.readUTF();
            value = in.readInt();
            id = in.readShort();
            tip = in.readUTF();
            byte count = in.readSignedByte();
            // With a count of 0, bonuses is left as it was, so a reused object keeps its old
            // array.
            if (count != 0) {
                bonuses = new short[count][2];

                for (int i = 0; i < count; ++i) {
                    bonuses[i][0] = in.readShort();
                    bonuses[i][1] = in.readShort();
                }
            }

            frame = in.readSignedByte();
            // A loaded item gets a cloned sprite showing the saved frame, just like a newly
            // created one.
            if (sprite == null) {
                sprite = Draw.cloneSprite(goodsSprite);
            }

            sprite.setAction(frame);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
