package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: MicroEmulator's headless 240x320 device with RMS in memory. It starts one MIDlet
 * per test JVM (surefire forks a JVM per test class) in the emulator's MIDlet class loader, as a
 * phone runs it; read(...) reaches the statics of the game's classes in that loader.
 */
final class Phone {

	static MIDlet start(String midletClass) {
		Headless.main(new String[] { "--resizableDevice", "240", "320",
				"--propertiesjad", "game.jad", midletClass });
		if (!waitFor(new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != null;
			}
		}, 10000)) {
			throw new IllegalStateException("MIDlet did not start: " + midletClass);
		}
		return MIDletBridge.getCurrentMIDlet();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Presses and releases one key, holding it for a few frames. */
	static void press(int keyCode) {
		display().keyPressed(keyCode);
		sleep(150);
		display().keyReleased(keyCode);
		sleep(150);
	}

	interface Condition {
		boolean holds();
	}

	static boolean waitFor(Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(20);
		}
		return true;
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
