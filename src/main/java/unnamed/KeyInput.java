/*
 * Keeps input state as static bit flags in bits, which callers test and clear by mask.
 */
package unnamed;

public final class KeyInput {
	public static int[] keyCodes;
	public static int bits = 0;

	public static boolean isSet(int mask) {
		if ((bits & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean testAndClear(int mask) {
		boolean wasSet = (bits & mask) != 0;
		bits &= ~mask;
		return wasSet;
	}

	public static boolean isReleaseBitClear() {
		if ((bits & 0x01) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Clears bits unless it is 0 or exactly 1; for example 3 becomes 0 and the method returns
	 * true.
	 */
	public static boolean resetIfKeyDown() {
		if (bits != 1 && bits != 0) {
			bits = 0;
			return true;
		}
		return false;
	}
}
