package unnamed;

import javax.microedition.midlet.MIDlet;

/** An empty MIDlet for tests that need only the device (RMS, resources), not the game. */
public final class BlankMidlet extends MIDlet {
	/**
	 * Nothing starts here, so tests reach RMS and resources without the game.
	 */
	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
