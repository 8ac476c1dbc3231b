package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/**
 * A screen that remembers the screen to go back to (set by UiStyles.showScreen).
 */
public abstract class ReturnableScreen extends Canvas {
	/**
	 * Null until it is set, so a screen shown another way has nothing to return to.
	 */
	public Displayable returnScreen;
}
