package unnamed;

import java.io.IOException;
import java.io.InputStream;

// A map event, read with the map (TileMap step 2): the script run when the player steps on it.
public final class SpriteReader {
    // Tile column and row.
    public int x;
    public int y;
    public String scriptName;

    // i32 count (mode 1, as the map's other counts), then per event: u8 x, u8 y, string script
    // (GameUtil.readString mode 0). Null if the stream ends early.
    public static SpriteReader[] read(InputStream in) {
        try {
            // The count is mode 1, like the map's other counts; the fields of each event use their
            // own readers.
            SpriteReader[] events = new SpriteReader[GameUtil.readInt(in, 1)];
            for (int i = 0; i < events.length; i++) {
                SpriteReader e = events[i] = new SpriteReader();
                e.x = GameUtil.readByte(in);
                e.y = GameUtil.readByte(in);
                e.scriptName = GameUtil.readString(in, 0);
            }
            return events;
        } catch (IOException e) {
            // A partly read list is thrown away: the caller gets null, not a shorter array.
            e.printStackTrace();
            return null;
        }
    }
}
