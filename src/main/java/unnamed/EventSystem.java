package unnamed;

/**
 * Script module "event": the state of the map's event boxes (chests) by id, kept in the save, and
 * the game's recorded values by type (1 fighting power, 4 dungeon score, 5 enhance count), whose
 * best values are kept across saves in the purchase record and which unlock the achievements of
 * BoxDrawer.proTable.
 */
public final class EventSystem implements MessageListener {
    // Box states by id: 0 closed, 1 open, 2 gone.
    public static short[] boxIds = new short[0];
    public static byte[] boxFlags = new byte[0];
    // Best value posted per type.
    public static short[] levels = new short[8];

    // No script command of this module is known.
    public void onResult(ScriptInterpreter script, String name) {
    }

    public static int getBoxState(int id) {
        for (int i = 0; i < boxIds.length; i++) {
            if (boxIds[i] == id) {
                // A box never set reads as 0, closed.
                return boxFlags[i];
            }
        }
        return 0;
    }

    public static void setBoxState(int id, int state) {
        int i = 0;
        while (i < boxIds.length && boxIds[i] != id) {
            i++;
        }
        // Unknown ids are appended; both arrays grow by one together and stay the same length.
        if (i == boxIds.length) {
            short[] ids = new short[i + 1];
            byte[] flags = new byte[i + 1];
            System.arraycopy(boxIds, 0, ids, 0, i);
            System.arraycopy(boxFlags, 0, flags, 0, i);
            // Ids are kept as shorts and states as bytes.
            ids[i] = (short) id;
            boxIds = ids;
            boxFlags = flags;
        }
        boxFlags[i] = (byte) state;
    }

    // Records a value and unlocks the achievements of its type that it reaches. Table columns:
    // 2 type, 3 value needed, 5 done.
    public static void post(int type, int value) {
        // type must be 0..7; the best value is stored as a short.
        if (value > levels[type]) {
            levels[type] = (short) value;
        }
        String[][] table = BoxDrawer.archives();
        for (int i = 0; i < table.length; i++) {
            // Unlocking compares the value just posted, not the best recorded, and an unlocked
            // entry is skipped.
            if (Integer.parseInt(table[i][2]) == type && value >= Integer.parseInt(table[i][3]) && !BoxDrawer.hasArchives(i)) {
                BoxDrawer.setArchives(i);
            }
        }
    }

    // A new game closes every box and starts the achievements afresh.
    public static void reset() {
        // The recorded best values in levels are not cleared here.
        boxIds = new short[0];
        boxFlags = new byte[0];
        BoxDrawer.proTable = null;
        BoxDrawer.archivesPoint = 0;
    }
}
