package basic;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameConfig;

/**
 * The MIDlet the phone starts. It shows the GameConfig canvas and starts its loop; the loop
 * (GameConfig.run) reads the flags below and ends the program through quitApp.
 */
public final class BeginMidlet extends MIDlet {
	// The game is paused behind the pause banner; a key press in GameConfig.run resumes it.
	public static boolean paused;
	// The phone has paused the MIDlet; the loop polls checkResume until the canvas shows again.
	public static boolean suspended;
	// The program is to end; the loop stops the music and calls quitApp.
	public static boolean closing;
	// A link has been handed to the phone (openUrl); the menu clears it when the user backs out.
	public static boolean linkRequested;
	/**
	 * Set by the constructor. The static methods below need the MIDlet to have been created first.
	 */
	private static BeginMidlet instance;
	private GameConfig canvas;

	public BeginMidlet() {
		instance = this;
	}

	public static BeginMidlet getInstance() {
		return instance;
	}

	/**
	 * After a pause, startApp runs again; it only shows the canvas again and does not start a
	 * second loop thread.
	 */
	protected void startApp() {
		if (canvas == null) {
			canvas = new GameConfig();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startThread();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
		suspended = true;
		GameConfig.pauseGame();
	}

	protected void destroyApp(boolean unconditional) {
		// Only raises the flag; the loop does the shutdown.
		closing = true;
	}

	public void checkResume() {
		if (canvas.isShown()) {
			suspended = false;
		}
	}

	// Asks the loop to end the program once it has stopped the music.
	public static void exitGame() {
		closing = true;
	}

	public static void quitApp() {
		closing = false;
		// MIDP does not call destroyApp after notifyDestroyed, so this is the last step of the
		// exit.
		instance.notifyDestroyed();
	}

	// When the phone can open the link only after the MIDlet ends, the program is ended.
	public static void openUrl(String url) {
		linkRequested = true;
		try {
			if (instance.platformRequest(url)) {
				closing = true;
			}
		} catch (ConnectionNotFoundException e) {
			// The phone has no handler for this link, so it counts as not handed over.
			linkRequested = false;
		}
	}
}
