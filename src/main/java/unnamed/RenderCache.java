package unnamed;

/**
 * Base of the border/background painters held by a PropertySet.
 */
public abstract class RenderCache {
	/**
	 * Only subclasses read or set this; it starts at 0.
	 */
	protected int borderWidth;
}
