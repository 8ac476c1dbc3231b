package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test harness: MicroEmulator's headless 240x320 device with RMS in memory. It starts one MIDlet
 * per test JVM (surefire forks a JVM per test class) in the emulator's MIDlet class loader, as a
 * phone runs it; read(...) reaches the statics of the game's classes in that loader.
 */
final class Phone {

	static MIDlet start(String midletClass) {
		// Headless.main does not wait for the MIDlet, hence the poll below of up to 10 s.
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

	/**
	 * Starts the MIDlet again on a new device that keeps the record stores of this one, as a phone
	 * keeps them when the game is closed and started again.
	 */
	static MIDlet restart(String midletClass) {
		// The old MIDlet is kept so the wait can tell when a different one has taken its place.
		final MIDlet old = MIDletBridge.getCurrentMIDlet();
		RecordStoreManager rms = MIDletBridge.getRecordStoreManager();
		try {
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			Common device = (Common) f.get(new Headless());
			device.initParams(new ArrayList(Arrays.asList(new String[] { "--resizableDevice", "240", "320",
					"--propertiesjad", "game.jad", midletClass })), new DeviceEntry("Default device", null,
					"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			// This is set before initMIDlet, so the new MIDlet starts on the old device's record
			// stores.
			device.setRecordStoreManager(rms);
			device.initMIDlet(true);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (!waitFor(new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != old;
			}
		}, 10000)) {
			throw new IllegalStateException("MIDlet did not start again: " + midletClass);
		}
		return MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * Arrow, fire and soft key codes. Number keys are sent as their characters, such as '0' and
	 * '8'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts the game and answers the boot's music question with left soft (on); the main menu shows. */
	static void bootToMenu() {
		start("basic.BeginMidlet");
		if (!waitFor(new Condition() {
			public boolean holds() {
				Object logo = read("unnamed.GameConfig", "logoScreen");
				// Mode 3 of the logo screen is the music question.
				return logo != null && ((Number) read(logo, "mode")).intValue() == 3;
			}
		}, 10000)) {
			throw new IllegalStateException("no music question");
		}
		press(LEFT_SOFT);
		if (!waitFor(new Condition() {
			public boolean holds() {
				return ((Vector) read("unnamed.GameConfig", "screens")).contains(read("unnamed.GameConfig", "menuScreen"));
			}
		}, 5000)) {
			throw new IllegalStateException("no main menu");
		}
		// The menu's first frame builds the MIDI player and may be slow: a key released before
		// the next frame is read would be lost.
		sleep(500);
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Presses and releases one key, holding it for a few frames (a key that quits the MIDlet has no release). */
	static void press(int keyCode) {
		display().keyPressed(keyCode);
		// The key stays down for 150 ms so at least one frame sees it pressed.
		sleep(150);
		// After a key that quits, the MIDlet has no access left, so the release is skipped.
		DisplayAccess display = MIDletBridge.getMIDletAccess() != null ? display() : null;
		if (display != null) {
			display.keyReleased(keyCode);
		}
		sleep(150);
	}

	/** Holds one key down, as a player walking does, until the condition holds or millis pass. */
	static boolean hold(int keyCode, Condition until, long millis) {
		display().keyPressed(keyCode);
		boolean held = waitFor(until, millis);
		display().keyReleased(keyCode);
		sleep(150);
		return held;
	}

	/** A class of the game, in the MIDlet's class loader. */
	static Class type(String name) throws ClassNotFoundException {
		return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	/** A field of a game object, or a static field when owner is a class name. */
	static Object read(Object owner, String field) {
		try {
			// A class name as owner reads a static field, with no receiver.
			return field(owner, field).get(owner instanceof String ? null : owner);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sets a field of a game object, for a state that no shipped map or script gives. */
	static void write(Object owner, String field, Object value) throws Exception {
		field(owner, field).set(owner, value);
	}

	private static Field field(Object owner, String name) throws Exception {
		// Superclasses are searched too, so inherited private fields are found. It throws only
		// when no class up to the root declares the field.
		Class type = owner instanceof String ? type((String) owner) : owner.getClass();
		while (true) {
			try {
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if ((type = type.getSuperclass()) == null) {
					throw e;
				}
			}
		}
	}

	interface Condition {
		boolean holds();
	}

	static boolean waitFor(Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition is tested at least once even with millis 0. It gets false only after the
		// deadline has passed, and is polled every 20 ms.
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
