package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStorage {
	private String storeName;
	private RecordStore store;
	private int mode;
	private byte[] buffer;
	private int position;
	private int size;
	private static Hashtable openStores;

	static {
		openStores = new Hashtable();
	}

	public final boolean open(String name, int mode) {
		close();
		String fullName = new StringBuffer().append(name).append(0).toString();
		storeName = fullName;
		this.mode = mode;
		try {
			if ((mode & 4) != 0) {
				store = RecordStore.openRecordStore(fullName, true);
				if (store.getNumRecords() > 0) {
					buffer = store.getRecord(1);
					size = buffer.length;
				} else {
					buffer = new byte[1024];
					store.addRecord(buffer, 0, 1);
				}
			} else {
				store = RecordStore.openRecordStore(fullName, false);
				buffer = store.getRecord(1);
				size = buffer.length;
			}
			return true;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	public final void close() {
		if (store != null) {
			if (store != null) {
				try {
					store.setRecord(1, buffer, 0, size);
				} catch (InvalidRecordIDException e) {
					e.printStackTrace();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
			try {
				store.closeRecordStore();
				store = null;
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
		storeName = null;
		mode = 0;
		buffer = null;
		position = 0;
		size = 0;
	}

	public static boolean delete(String name) {
		try {
			RecordStore.deleteRecordStore(new StringBuffer().append(name).append(0).toString());
			return true;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	private int readByte() throws IOException {
		if (store == null || (mode & 1) == 0) {
			throw new IOException();
		}
		if (position >= size) {
			return -1;
		}
		return buffer[position++] & 0xff;
	}

	public final boolean readBoolean() throws IOException {
		int v;
		if ((v = readByte()) < 0) {
			throw new EOFException();
		}
		if (v != 0) {
			return true;
		}
		return false;
	}

	public final byte readSignedByte() throws IOException {
		int v;
		if ((v = readByte()) < 0) {
			throw new EOFException();
		}
		return (byte) v;
	}

	public final short readShort() throws IOException {
		return (short) readUnsignedShort();
	}

	private int readUnsignedShort() throws IOException {
		int high, low;
		if (((high = readByte()) | (low = readByte())) < 0) {
			throw new EOFException();
		}
		return (high << 8) + low;
	}

	public final int readInt() throws IOException {
		int first, second, third, fourth;
		if (((first = readByte()) | (second = readByte()) | (third = readByte()) | (fourth = readByte())) < 0) {
			throw new EOFException();
		}
		return (first << 24) + (second << 16) + (third << 8) + fourth;
	}

	public final String readUTF() throws IOException {
		int utfLen = readUnsignedShort();
		char[] buf = new char[utfLen];
		byte[] data = new byte[utfLen];
		int i = 0;
		int j = 0;
		int dataLen = utfLen;
		int offset = 0;
		byte[] dest = data;
		if (store == null || (mode & 1) == 0) {
			throw new IOException();
		}
		if (offset < 0 || dataLen < 0 || offset + dataLen > dest.length || offset + dataLen < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (dataLen != 0) {
			int avail;
			if ((avail = size - position) < dataLen) {
				throw new EOFException();
			} else {
				System.arraycopy(buffer, position, dest, offset, dataLen);
				position = position + dataLen;
			}
		}
		while (i < utfLen) {
			int b = ((data[i]) & 0xFF);
			switch (b >> 4) {
				default:
					throw new UTFDataFormatException();
				case 0x00:case 0x01:case 0x02:case 0x03:case 0x04:case 0x05:case 0x06:case 0x07:
					i++;
					buf[j++] = (char) b;
					break;
				case 0x0C:case 0x0D:
					i += 2;
					if (i > utfLen) {
						throw new UTFDataFormatException();
					}
					byte second;
					if (((second = data[i - 1]) & 0xC0) != 0x80) {
						throw new UTFDataFormatException();
					}
					buf[j++] = ((char) (((b & 0x1F) << 6) | (second & 0x3F)));
					break;
				case 0x0E:
					i += 3;
					if (i > utfLen) {
						throw new UTFDataFormatException();
					}
					byte middle, last;
					if ((((middle = data[i - 2]) & 0xC0) != 0x80) || (((last = data[i - 1]) & 0xC0) != 0x80)) {
						throw new UTFDataFormatException();
					}
					buf[j++] = ((char) (((b & 0x0F) << 12) | ((middle & 0x3F) << 6) | ((last & 0x3F))));
					break;
			}
		}
		return new String(buf, 0, j);
	}

	public final void writeByte(int data) throws IOException {
		if (store == null || (mode & 2) == 0) {
			throw new IOException();
		}
		if (position >= buffer.length) {
			byte[] grown = new byte[position + 1024];
			System.arraycopy(buffer, 0, grown, 0, size);
			buffer = grown;
		}
		buffer[position++] = (byte) data;
		if (position > size) {
			size = position;
		}
	}

	public final void writeBoolean(boolean value) throws IOException {
		writeByte(value ? 1 : 0);
	}

	public final void writeRawByte(int value) throws IOException {
		writeByte(value);
	}

	public final void writeShort(int value) throws IOException {
		writeByte(value >>> 8 & 0xff);
		writeByte(value & 0xff);
	}

	public final void writeInt(int value) throws IOException {
		writeByte(value >>> 24);
		writeByte(value >>> 16 & 0xff);
		writeByte(value >>> 8 & 0xff);
		writeByte(value & 0xff);
	}

	public final void writeUTF(String text) throws IOException {
		int strLen = text.length();
		int utfLen = 0;
		int j = 0;
		char[] buf = new char[strLen];
		text.getChars(0, strLen, buf, 0);
		int i = 0;
		while (i < strLen) {
			char c;
			if ((c = buf[i]) >= '\u0001' && c <= '\u007f') {
				utfLen++;
			} else if (c > '\u07ff') {
				utfLen += 3;
			} else {
				utfLen += 2;
			}
			i++;
		}
		if (utfLen > 65535) {
			throw new UTFDataFormatException();
		}
		byte[] data;
		byte[] bytearr = data = new byte[utfLen + 2];
		bytearr[j++] = ((byte) (utfLen >>> 8));
		bytearr[j++] = ((byte) utfLen);
		i = 0;
		while (i < strLen) {
			char c;
			if ((c = buf[i]) >= '\u0001' && c <= '\u007f') {
				bytearr[j++] = ((byte) c);
			} else {
				if (c > '\u07ff') {
					bytearr[j++] = ((byte) (0xE0 | ((c >> 12) & 0x0F)));
					bytearr[j++] = ((byte) (0x80 | ((c >> 6) & 0x3F)));
					bytearr[j++] = ((byte) (0x80 | ((c) & 0x3F)));
				} else {
					bytearr[j++] = ((byte) (0xC0 | ((c >> 6) & 0x1F)));
					bytearr[j++] = ((byte) (0x80 | ((c) & 0x3F)));
				}
			}
			i++;
		}
		byte[] b = data;
		int off = 0;
		int len = b.length;
		if (store == null || (mode & 2) == 0) {
			throw new IOException();
		}
		if (b == null) {
			throw new NullPointerException();
		}
		if (off < 0 || len < 0 || off + len > b.length || off + len < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (len != 0) {
			if (position + len >= buffer.length) {
				byte[] grown = new byte[position + (1024 > len ? 1024 : len)];
				System.arraycopy(buffer, 0, grown, 0, size);
				buffer = grown;
			}
			System.arraycopy(b, off, buffer, position, len);
			position += len;
			if (position > size) {
				size = position;
			}
		}
	}
}
