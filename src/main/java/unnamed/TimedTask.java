package unnamed;

/**
 * A task RepaintThread runs on each update; it marks what it changed in the DirtyRect.
 */
public interface TimedTask {
	/**
	 * The interface comment has each task record its changes in dirty; it does not repaint itself.
	 */
	void process(long now, DirtyRect dirty);
}
