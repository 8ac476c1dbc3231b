package unnamed;

// A .db table loaded by GameUtil.loadDatabase; rows are looked up with GameUtil.getRecord.
public final class Database {
    // Cells as text, column 0 the key.
    final String[][] rows;
    // One letter a column: b byte, s short, i int, t text.
    private final String types;

    Database(String types, String[][] rows) {
        this.types = types;
        this.rows = rows;
    }

    // The column as byte[], short[], int[] or String[], as its letter says.
    public final Object getColumn(int column) {
        int n = rows.length;
        // Any letter other than b, s or i gives text; a column past the type letters throws.
        switch (types.charAt(column)) {
            case 'b': {
                byte[] a = new byte[n];
                // Cells must be decimal integers, or parseInt throws; the cast keeps the low 8
                // bits, so "200" becomes -56.
                for (int i = 0; i < n; i++) a[i] = (byte) Integer.parseInt(rows[i][column]);
                return a;
            }
            case 's': {
                short[] a = new short[n];
                // The cast keeps the low 16 bits, so "40000" becomes -25536.
                for (int i = 0; i < n; i++) a[i] = (short) Integer.parseInt(rows[i][column]);
                return a;
            }
            case 'i': {
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = Integer.parseInt(rows[i][column]);
                return a;
            }
            default: {
                String[] a = new String[n];
                for (int i = 0; i < n; i++) a[i] = rows[i][column];
                return a;
            }
        }
    }
}
