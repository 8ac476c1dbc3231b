/*
 * Writes one value of each kind into the RMS store "save" through RecordStorage, on a blank
 * MIDlet's emulated device, and reads them back in the same order. It also checks that a store
 * never written does not open for reading.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordStorageTest {

	@BeforeClass
	public static void startDevice() {
		Phone.start(BlankMidlet.class.getName());
	}

	@Test
	public void eachWriteIsReadBackFromRms() throws Exception {
		RecordStorage out = new RecordStorage();
		assertTrue(out.open("save", 6));
		out.writeBoolean(true);
		out.writeByte(-7);
		out.writeRawByte(200);
		out.writeShort(-1234);
		out.writeInt(-123456789);
		out.writeUTF("勇者 Lv.9");
		out.close();

		RecordStorage in = new RecordStorage();
		assertTrue(in.open("save", 1));
		assertTrue(in.readBoolean());
		assertEquals(-7, in.readSignedByte());
		// The raw byte 200 comes back through readSignedByte as the Java byte (byte) 200, which is
		// -56.
		assertEquals((byte) 200, in.readSignedByte());
		assertEquals(-1234, in.readShort());
		assertEquals(-123456789, in.readInt());
		assertEquals("勇者 Lv.9", in.readUTF());
		in.close();
	}

	@Test
	public void aStoreThatWasNeverWrittenDoesNotOpenForReading() {
		assertFalse(new RecordStorage().open("never", 1));
	}
}
