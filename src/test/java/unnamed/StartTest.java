package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Name order runs the boot test first, and the stack test relies on the MIDlet it booted.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	// begin.s runs the logo, asks about music (left soft: on) and opens the menu script.
	@Test
	public void theMidletBootsThroughTheLogoToTheMainMenu() {
		Phone.bootToMenu();
		Object menu = Phone.read("unnamed.GameConfig", "menuScreen");
		// The first interpreter runs begin.s. Depth 0 means it has returned from every call.
		Object boot = ((Vector) Phone.read("unnamed.SceneManager", "interpreters")).elementAt(0);
		assertEquals(0, ((Number) Phone.read(boot, "depth")).intValue());
		assertEquals(60, ((Number) Phone.read("unnamed.GameConfig", "musicVolume")).intValue());
		assertEquals(2, ((Number) Phone.read("unnamed.MainMenuScreen", "menuState")).intValue());
		assertEquals(10, ((Number) Phone.read(menu, "menuCount")).intValue());
		assertEquals(0, ((Number) Phone.read(menu, "selected")).intValue());

		// The selection slides. It is read only once isMoving is false, within 2 seconds.
		Phone.press(Phone.RIGHT);
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				Object menu = Phone.read("unnamed.GameConfig", "menuScreen");
				return !((Boolean) Phone.read(menu, "isMoving")).booleanValue();
			}
		}, 2000));
		assertEquals(1, ((Number) Phone.read(menu, "selected")).intValue());
		assertEquals(1, ((Number) Phone.read(Phone.read(menu, "mainSprite"), "action")).intValue());
	}

	// The loop thread changes the screen stack as the canvas paints: screens come and go (the
	// logo ends) and the stack is replaced (the menu opens). Here the game is paused, as when the
	// phone hides it, and a second thread does those steps while the canvas paints.
	@Test
	public void theStackChangesWhileTheCanvasPaints() throws Throwable {
		// The game's classes come from the MIDlet's own loader, so each lookup names that loader
		// and not the test's.
		final ClassLoader loader = Phone.read("unnamed.GameConfig", "instance").getClass().getClassLoader();
		final Class config = Class.forName("unnamed.GameConfig", true, loader);
		config.getMethod("pauseGame").invoke(null);
		// (method handles: reflection would build an accessor the MIDlet's class loader refuses)
		Method paintMethod = config.getDeclaredMethod("paint", Graphics.class);
		// The paint method of GameConfig need not be public, so access is forced before it becomes
		// a handle.
		paintMethod.setAccessible(true);
		final MethodHandle paint = MethodHandles.lookup().unreflect(paintMethod);
		// pushScreen, removeScreen and clearScreens are looked up with getMethod, so a public
		// lookup is enough.
		final MethodHandles.Lookup lookup = MethodHandles.publicLookup();
		final Graphics g = Image.createImage(240, 320).getGraphics();
		final Object menu = Phone.read("unnamed.GameConfig", "menuScreen");
		final Class screen = Class.forName("unnamed.GameObject", true, loader);
		final Object a = Class.forName("unnamed.LogoScreen", true, loader).getConstructor(int.class, int.class).newInstance(240, 320);
		final Object b = a.getClass().getConstructor(int.class, int.class).newInstance(240, 320);
		// A one-element array, so both anonymous classes share one flag. It is set by the painting
		// runnable and read by the loop.
		final boolean[] stop = new boolean[1];
		Thread loop = new Thread() {
			public void run() {
				try {
					MethodHandle push = lookup.unreflect(config.getMethod("pushScreen", screen));
					MethodHandle remove = lookup.unreflect(config.getMethod("removeScreen", screen));
					MethodHandle clear = lookup.unreflect(config.getMethod("clearScreens"));
					while (!stop[0]) {
						push.invoke(a);
						push.invoke(b);
						remove.invoke(a);
						remove.invoke(b);
						clear.invoke();
						// Each round ends with the menu as the only screen, as the game was left.
						push.invoke(menu);
					}
				} catch (Throwable e) {
					throw new IllegalStateException(e);
				}
			}
		};
		loop.start();
		// The canvas paints on the phone's event thread, so no paint of the phone runs meanwhile.
		final Object canvas = Phone.read("unnamed.GameConfig", "instance");
		final Throwable[] failure = new Throwable[1];
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
			public void run() {
				try {
					// Paints for 2 seconds of wall time while the loop thread keeps changing the
					// stack.
					for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end;) {
						paint.invoke(canvas, g);
					}
				} catch (Throwable e) {
					failure[0] = e;
				}
				// The flag is set even after a paint failure, so the loop thread always ends.
				stop[0] = true;
			}
		});
		// The join waits up to 10 seconds. A true flag proves the runnable ran and finished on the
		// event thread.
		loop.join(10000);
		assertTrue(stop[0]);
		// A paint failure caught on the event thread is rethrown here so the test fails with it.
		if (failure[0] != null) {
			throw failure[0];
		}
	}
}
