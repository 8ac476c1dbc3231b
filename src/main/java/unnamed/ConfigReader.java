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

	private boolean parse(InputStream in) {
		ConfigReader self = this;
		entries.clear();
		self.format = -1;
		if (in == null) {
			return false;
		}
		try {
			while (true) {
				InputStream iStream = in;
				ConfigReader self2 = this;
				StringBuffer sb = new StringBuffer();
				int b = iStream.read();
				int b2 = 0;
				String line;
				readLine: {
					if (b == -1) {
						line = null;
					} else {
						// the first byte 0xFF marks a UTF-16LE file
						if (self2.format == -1) {
							if (b == 0xFF) {
								iStream.skip(1L);
								b = iStream.read();
								b2 = iStream.read();
								self2.format = 1;
							} else {
								self2.format = 0;
							}
						} else if (self2.format == 1) {
							b2 = iStream.read();
						}
						switch (self2.format) {
							case 0:
								while (b != -1) {
									// A carriage return ends the line and the following byte,
									// expected to be a line feed, is skipped; a lone line feed is
									// not treated as a break.
									if (b == 13) {
										iStream.skip(1L);
										break;
									}
									sb.append((char) b);
									b = iStream.read();
								}
								break;
							case 1:
								while (b != -1 && b2 != -1) {
									if (b == 13 && b2 == 0) {
										iStream.skip(2L);
										break;
									}
									sb.append((char) ((b & 0xFF) | ((b2 & 0xFF) << 8)));
									b = iStream.read();
									b2 = iStream.read();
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
				// Empty lines, lines starting with ';' and lines with no '=' are skipped; a later
				// duplicate key replaces the earlier value.
				if (!line.equals("") && line.charAt(0) != ';' && (idx = line.indexOf("=")) != -1) {
					String keyStr = line.substring(0, idx);
					String valStr = line.substring(idx + 1, line.length());
					String key = keyStr.trim();
					String value = valStr.trim();
					self.entries.put(key, value);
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
