package unnamed;

/**
 * A style colour; PropertySet caches the calculated value in cachedValue.
 */
public final class BorderStyle {
	public Integer cachedValue;
	private int color;

	public BorderStyle(int color, boolean flag) {
		this.color = color;
	}

	/**
	 * The value is the colour given to the constructor; nothing is derived.
	 */
	public final int calculate() {
		return color;
	}
}
