/*
 * Holds layout numbers for an element plus a small lookup of tagged values, stored as parallel
 * keys and values arrays that are searched linearly. A BorderStyle value is calculated on its
 * first integer lookup and cached on the style. getValue falls back to a fixed default when no
 * style is given.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class PropertySet {
	public static final Boolean FALSE_FLAG = Boolean.FALSE;

	public BaseRecord listener;
	public int index;
	public int total;
	public int offset;
	public int kind;
	public int width;
	public int height;
	public int columns;
	public int rows;
	public int count;
	public int limit;
	public int mode;
	public Font font;
	public RenderCache cache;
	private int defaultValue;
	private BorderStyle delegate;
	private short[] keys;
	private Object[] values;

	/**
	 * The defaults are 1 for kind, size, grid and count, a limit of 20 and no style, so getValue
	 * returns 0.
	 */
	public PropertySet() {
		this(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 20, 0, null, null, null, null, null, null);
	}

	public PropertySet(int index, int total, int offset, int mode, int kind, int width, int height, int columns, int rows, int count, int limit, int defaultValue, BorderStyle delegate, Font font, BaseRecord listener, RenderCache cache, short[] keys, Object[] values) {
		this.offset = 0;
		this.index = 0;
		this.mode = 0;
		this.total = 0;

		this.kind = kind;
		this.width = width;
		this.height = height;
		this.columns = columns;
		this.rows = rows;
		this.count = count;
		this.limit = limit;
		this.defaultValue = defaultValue;
		this.delegate = delegate;
		this.font = font;
		this.listener = listener;
		this.cache = cache;
		this.keys = keys;
		this.values = values;
	}

	/**
	 * Returns the text of the first value tagged 5, or null when there are no keys, no such tag,
	 * or a null value in that slot.
	 */
	public final String getStringProperty(int key) {
		if (keys == null) {
			return null;
		}
		int i = 0;
		while (i < keys.length) {
			if (keys[i] == 5) {
				Object value;
				if ((value = values[i]) != null) {
					return value.toString();
				}
				return null;
			}
			i++;
		}
		return null;
	}

	public final Object getObjectProperty(int key) {
		if (keys == null) {
			return null;
		}
		int i = 0;
		while (i < keys.length) {
			if (keys[i] == 1) {
				return values[i];
			}
			i++;
		}
		return null;
	}

	/**
	 * values[i] pairs with keys[i], so values must be at least as long as keys. A BorderStyle's
	 * result is calculated once and then reused from cachedValue; any other value is cast to
	 * Integer.
	 */
	public final Integer getIntegerProperty(int key) {
		if (keys == null) {
			return null;
		}
		int i = 0;
		while (i < keys.length) {
			if (keys[i] == key) {
				Object value;
				if ((value = values[i]) instanceof BorderStyle) {
					BorderStyle style;
					if ((style = (BorderStyle) value).cachedValue == null) {
						style.cachedValue = new Integer(style.calculate());
					}
					return style.cachedValue;
				}
				return (Integer) value;
			}
			i++;
		}
		return null;
	}

	public final int getValue() {
		if (delegate != null) {
			return delegate.calculate();
		}
		return defaultValue;
	}
}
