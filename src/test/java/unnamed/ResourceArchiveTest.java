package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The "RC" resource archive (nothing in the game opens one yet), read in the MIDlet's class loader
 * from a stream that, as phones' resource streams often do, hands out a few bytes per read and
 * skip.
 */
public class ResourceArchiveTest {

	static final String[] NAMES = { "a.txt", "b.txt", "c.txt" };

	// Header (RC, version 1, type 1, big-endian, entry count 3), the hashes in their probe slots,
	// then offset, size and extra of each slot, then the entries' bytes.
	static void writeArchive(File file) throws IOException {
		int[] slotOf = new int[NAMES.length];
		boolean[] used = new boolean[NAMES.length];
		for (int i = 0; i < NAMES.length; i++) {
			// The slot is the upper-cased name's hash with its sign bit masked, modulo the entry
			// count, so it is never negative. A taken slot moves to the next one, wrapping round.
			int slot = (NAMES[i].toUpperCase().hashCode() & 0x7fffffff) % NAMES.length;
			while (used[slot]) {
				slot = (slot + 1) % NAMES.length;
			}
			used[slot] = true;
			slotOf[i] = slot;
		}
		int[] hashes = new int[NAMES.length];
		int[][] index = new int[NAMES.length][];
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int i = 0; i < NAMES.length; i++) {
			byte[] entry = content(i);
			// The full hash is stored, not the masked one used to pick the slot.
			hashes[slotOf[i]] = NAMES[i].toUpperCase().hashCode();
			// The offset counts from the start of the entries' bytes. Each entry is 20 bytes and
			// its extra is 0.
			index[slotOf[i]] = new int[] { data.size(), entry.length, 0 };
			data.write(entry);
		}
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.write(new byte[] { 'R', 'C', 1, 1 });
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(NAMES.length);
		for (int i = 0; i < NAMES.length; i++) {
			out.writeInt(hashes[i]);
		}
		for (int i = 0; i < NAMES.length; i++) {
			for (int j = 0; j < 3; j++) {
				out.writeInt(index[i][j]);
			}
		}
		data.writeTo(out);
		out.close();
	}

	static byte[] content(int i) {
		byte[] entry = new byte[20];
		for (int j = 0; j < entry.length; j++) {
			// Entry i holds bytes i*20 to i*20+19, so c.txt holds 40..59. Reading from a wrong
			// offset gives other bytes.
			entry[j] = (byte) (i * 20 + j);
		}
		return entry;
	}

	static final class FewBytesAtATime extends InputStream {
		private final InputStream in;

		FewBytesAtATime(InputStream in) {
			this.in = in;
		}

		public int read() throws IOException {
			return in.read();
		}

		public int read(byte[] b, int off, int len) throws IOException {
			// At most 3 bytes per read and per skip, so the archive must loop until it has what it
			// asked for.
			return in.read(b, off, Math.min(len, 3));
		}

		public long skip(long n) throws IOException {
			return in.skip(Math.min(n, 3));
		}
	}

	@Test
	public void entriesComeWholeAndFromTheirOffsetsThroughShortReadsAndSkips() throws Exception {
		Phone.start(BlankMidlet.class.getName());
		// The archive is written next to test-config.ini, so it is found on the classpath root as
		// "/test.rc".
		File dir = new File(ResourceArchiveTest.class.getResource("/test-config.ini").toURI()).getParentFile();
		writeArchive(new File(dir, "test.rc"));
		Class type = Phone.type("unnamed.ResourceArchive");
		Object archive = type.getMethod("open", String.class).invoke(null, "/test.rc");
		Field stream = type.getDeclaredField("stream");
		stream.setAccessible(true);
		// The stream is wrapped after open, so the header comes through whole and only the entries
		// meet the short reads and skips.
		stream.set(archive, new FewBytesAtATime((InputStream) stream.get(archive)));
		Method entry = type.getMethod("getEntry", String.class);

		assertArrayEquals(content(0), (byte[]) entry.invoke(archive, "a.txt"));
		// c.txt lies past b.txt, which is skipped.
		assertArrayEquals(content(2), (byte[]) entry.invoke(archive, "c.txt"));
	}
}
