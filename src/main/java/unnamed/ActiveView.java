package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Main view driven by RepaintThread: updated while active within the last 3 minutes, then
 * repainted over the DirtyRect its update marked.
 */
public abstract class ActiveView extends Canvas {
	/**
	 * Same clock as updateView's now; the 3-minute activity window is measured from this value.
	 */
	public long lastActive;

	public abstract void updateView(long now, DirtyRect dirty);
}
