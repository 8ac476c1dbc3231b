/*
 * Loads key=value lines from a classpath resource into a table and reads integers from it. load
 * opens the resource, hands the stream to parse and closes it afterwards. parse clears the table
 * first, so each load replaces the earlier contents instead of merging with them.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ConfigReader {
	private Hashtable entries;
	private byte format;

	public ConfigReader() {
		entries = new Hashtable();
		format = -1;
	}

	/**
	 * Returns true at end of stream, and false for a null stream or a read error. format is -1
	 * until the first byte is seen, then stays fixed for every later line.
	 */
	private boolean parse(InputStream in) {
		entries.clear();
		format = -1;
		if (in == null) {
			return false;
		}
		try {
			while (true) {
				StringBuffer sb = new StringBuffer();
				int b = in.read();
				int high = 0;
				String line;
				readLine: {
					if (b == -1) {
						line = null;
					} else {
						// the first byte 0xFF marks a UTF-16LE file
						if (format == -1) {
							if (b == 0xFF) {
								in.skip(1L);
								b = in.read();
								high = in.read();
								format = 1;
							} else {
								format = 0;
							}
						} else if (format == 1) {
							high = in.read();
						}
						switch (format) {
							case 0:
								while (b != -1) {
									// A carriage return ends the line and the byte after it is
									// skipped, so a CR LF pair leaves nothing behind.
									if (b == 13) {
										in.skip(1L);
										break;
									}
									sb.append((char) b);
									b = in.read();
								}
								break;
							case 1:
								while (b != -1 && high != -1) {
									if (b == 13 && high == 0) {
										in.skip(2L);
										break;
									}
									sb.append((char) ((b & 0xFF) | ((high & 0xFF) << 8)));
									b = in.read();
									high = in.read();
								}
								break;
							case 2:
								break;
							default:
								line = null;
								break readLine;
						}
						line = sb.toString();
					}
				}
				if (line == null) {
					return true;
				}
				int idx;
				// Empty lines, lines starting with ';' and lines without '=' are skipped. The
				// split is at the first '=', so "a = b=c" gives key "a" and value "b=c"; a
				// repeated key keeps its last value.
				if (!line.equals("") && line.charAt(0) != ';' && (idx = line.indexOf("=")) != -1) {
					String keyStr = line.substring(0, idx);
					String valStr = line.substring(idx + 1, line.length());
					String key = keyStr.trim();
					String value = valStr.trim();
					entries.put(key, value);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public final boolean load(String path) {
		InputStream in;
		if ((in = this.getClass().getResourceAsStream(path)) == null) {
			new StringBuffer().append("KConfig open() can not found !").append(path).toString();
			return false;
		}
		boolean result = parse(in);
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A missing key returns defaultValue; a value that is not a number throws
	 * NumberFormatException.
	 */
	public final int getInt(String key, int defaultValue) {
		String val;
		if ((val = (String) entries.get(key)) == null) {
			return defaultValue;
		}
		return Integer.parseInt(val);
	}
}
