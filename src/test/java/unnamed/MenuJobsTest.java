/*
 * Drives the running game's main menu through the Phone harness, one menu item per test. boot
 * registers a listener that records each http address MicroEmulator reports, then brings up the
 * menu. Each test picks an item with choose, waits for the menu state it expects with
 * waitForState, and reads the game's fields with Phone.read. All tests share one running MIDlet,
 * so each test that leaves state 2 returns to it before it ends, except the last. MenuExitTest and
 * SaveJobsTest reuse these helpers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// The main menu's items, run as a player does; the tests go in name order and the last one leaves
// the menu for a new game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

	// Addresses the game handed to the phone (MicroEmulator logs them and opens nothing).
	static final Vector urls = new Vector();

	/**
	 * Runs once for this class, and MenuExitTest calls it directly; the listener is added before
	 * bootToMenu so addresses reported during the boot are caught as well.
	 */
	@BeforeClass
	public static void boot() {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				if (text.indexOf("http://") >= 0) {
					urls.addElement(text.substring(text.indexOf("http://")));
				}
			}
		});
		Phone.bootToMenu();
	}

	/**
	 * Read afresh from GameConfig's static on each call, so callers always get whichever menu
	 * screen is current.
	 */
	static Object menu() {
		return Phone.read("unnamed.GameConfig", "menuScreen");
	}

	/**
	 * owner is either an object or a class name for a static; any Number (byte, short, int) is
	 * narrowed to int so the asserts compare it alike.
	 */
	static int number(Object owner, String field) {
		return ((Number) Phone.read(owner, field)).intValue();
	}

	/**
	 * Polls every 20 ms for up to 3 s until MainMenuScreen's static menuState equals state and the
	 * menu is not sliding. Both must hold at once: a state reached while the menu still slides
	 * does not count. On timeout the test fails with "menu state N".
	 */
	static void waitForState(final int state) {
		assertTrue("menu state " + state, Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return number("unnamed.MainMenuScreen", "menuState") == state
						&& !((Boolean) Phone.read(menu(), "sliding")).booleanValue();
			}
		}, 3000));
	}

	// Moves right to the item and confirms it.
	static void choose(int item) {
		// Waits first for the main menu at rest (state 2), so choose can follow a step that is
		// still returning to the menu.
		waitForState(2);
		// The loop has no bound and stops only once selected equals item; each RIGHT press takes
		// about 300 ms.
		while (number(menu(), "selected") != item) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
	}

	/**
	 * Unlike Phone.press, the key stays down for millis, so the game sees it held over many
	 * frames; the 150 ms after the release matches Phone.press.
	 */
	static void hold(int keyCode, long millis) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		Thread.sleep(millis);
		display.keyReleased(keyCode);
		Thread.sleep(150);
	}

	/**
	 * Waits up to 2 s for this exact address to be logged, then also requires BeginMidlet's static
	 * linkRequested to be true.
	 */
	static void waitForUrl(final String url) {
		assertTrue(url, Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return urls.contains(url);
			}
		}, 2000));
		assertTrue(((Boolean) Phone.read("basic.BeginMidlet", "linkRequested")).booleanValue());
	}

	// The game centre's community stands in as a note over the game, which hands the screen back.
	static void waitForCommunity() {
		// First waits up to 2 s for an Alert to become current, then up to 4 s for the display to
		// return to the GameConfig instance.
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.current() instanceof Alert;
			}
		}, 2000));
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.current() == Phone.read("unnamed.GameConfig", "instance");
			}
		}, 4000));
	}

	@Test
	public void aHelpShowsItsTextAndBackReturns() {
		choose(2);
		waitForState(4);
		assertTrue(((String) Phone.read(menu(), "text")).startsWith("游戏帮助"));
		Phone.press(Phone.RIGHT_SOFT);
		waitForState(2);
	}

	@Test
	public void bSoundMovesTheVolumeInStepsOfFiveBetweenZeroAndAHundred() throws Exception {
		choose(1);
		waitForState(8);
		hold(Phone.RIGHT, 1500);
		assertEquals(100, number("unnamed.GameConfig", "musicVolume"));
		hold(Phone.LEFT, 2500);
		assertEquals(0, number("unnamed.GameConfig", "musicVolume"));
		assertNull(Phone.read("unnamed.GameConfig", "musicPlayer"));
		Phone.press(Phone.RIGHT);
		assertEquals(5, number("unnamed.GameConfig", "musicVolume"));
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.read("unnamed.GameConfig", "musicPlayer") != null;
			}
		}, 2000));
		Phone.press(Phone.RIGHT_SOFT);
		waitForState(2);
	}

	@Test
	public void cMoreGamesOpensTheGameCentreAfterTheConfirmPanel() {
		choose(4);
		waitForState(6);
		Phone.press(Phone.LEFT_SOFT);
		// After the confirm panel's left soft, the address must be logged. linkRequested must be
		// false again once right soft has closed the panel.
		waitForUrl("http://localhost:8080/gamecenter");
		Phone.press(Phone.RIGHT_SOFT);
		waitForState(2);
		assertFalse(((Boolean) Phone.read("basic.BeginMidlet", "linkRequested")).booleanValue());
	}

	@Test
	public void dThePromotionOpensTheAddressOfTheChosenTab() {
		waitForState(2);
		// The promotion is opened with right soft from the menu at rest rather than through
		// choose. One RIGHT press moves tabIndex from 0 to 1, so left soft opens the second tab's
		// "/tj2".
		Phone.press(Phone.RIGHT_SOFT);
		waitForState(12);
		assertEquals(2, ((Vector) Phone.read(menu(), "qqItems")).size());
		Phone.press(Phone.RIGHT);
		assertEquals(1, number(menu(), "tabIndex"));
		Phone.press(Phone.LEFT_SOFT);
		waitForUrl("http://localhost:8080/tj2");
		Phone.press(Phone.RIGHT_SOFT);
		waitForState(2);
	}

	@Test
	public void eTheRankingShowsTheGameCentresRowsScrollsAndOpensTheCommunity() throws Throwable {
		// Twenty players have sent scores to the game centre stand-in.
		ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// Loaded in the MIDlet's class loader rather than the test's, as Phone.type does; the
		// proxy listener answers every call with null.
		Class client = Class.forName("com.tencent.mbox.MBoxClient", true, loader);
		Object quiet = Proxy.newProxyInstance(loader,
				new Class[] { Class.forName("com.tencent.mbox.cp.InfoListener", true, loader) },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return null;
					}
				});
		// Takes whichever public constructor comes first, which has to accept these eleven
		// arguments.
		Object centre = client.getConstructors()[0].newInstance(null, null, null, quiet, 0, 0, 0, 0, (byte) 0,
				(byte) 0, "");
		// (a method handle: reflection would build an accessor the MIDlet's class loader refuses)
		MethodHandle upload = MethodHandles.publicLookup().unreflect(client.getMethod("uploadUserData", int.class,
				String.class, int.class, int.class, String.class, String.class, String.class));
		// Player i scores 1000 - i, so player 1 leads with 999 and player 20 has 980; the checks
		// below expect "玩家1" in row 0's column 1 and "999" in its column 0.
		for (int i = 1; i <= 20; i++) {
			upload.invokeWithArguments(centre, i, "玩家" + i, 1000 - i, 0, "", "", "");
		}

		choose(5);
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return number("unnamed.MainMenuScreen", "netStatus") == 1;
			}
		}, 3000));
		assertEquals(10, number("unnamed.MainMenuScreen", "menuState"));
		assertEquals(9, number("unnamed.MainMenuScreen", "rankMode"));
		String[][] rows = (String[][]) Phone.read("unnamed.MainMenuScreen", "rankRows");
		assertEquals(20, rows.length);
		assertEquals("玩家1", rows[0][1]);
		assertEquals("999", rows[0][0]);

		// once the rows are drawn, with more below the screen
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// rankY above 320, the device height, shows the rows reach below the screen. DOWN
				// must then make rankScroll negative, and UP bring it back to 0.
				return number("unnamed.MainMenuScreen", "rankY") > 320;
			}
		}, 2000));
		Phone.press(Phone.DOWN);
		assertTrue(number("unnamed.MainMenuScreen", "rankScroll") < 0);
		Phone.press(Phone.UP);
		assertEquals(0, number("unnamed.MainMenuScreen", "rankScroll"));
		Phone.press(Phone.LEFT_SOFT);
		waitForCommunity();
		Phone.press(Phone.RIGHT_SOFT);
		waitForState(2);
		// Coming back to the menu from the community must reset rankMode from 9 to 0.
		assertEquals(0, number("unnamed.MainMenuScreen", "rankMode"));
	}

	@Test
	public void fTheCommunityItemOpensTheGameCentresCommunity() {
		choose(6);
		waitForCommunity();
		waitForState(2);
	}

	// A rank text with a short row: the row stays empty (drawn as "---") and the rest is read.
	@Test
	public void gARankRowWithOneFieldIsLeftEmpty() throws Exception {
		// Calls MainMenuScreen in the test's own class loader, not the MIDlet's, so rankRows is
		// read from that class by reflection rather than by Phone.read. The text has three
		// '#'-ended rows; the middle one, "null", has no '|', so its row stays null while "999|甲"
		// and "5|乙" are read.
		MainMenuScreen.parseRankData("999|甲#null#5|乙#");
		Field f = MainMenuScreen.class.getDeclaredField("rankRows");
		f.setAccessible(true);
		String[][] rows = (String[][]) f.get(null);
		assertEquals(3, rows.length);
		assertEquals("甲", rows[0][1]);
		assertNull(rows[1]);
		assertEquals("5", rows[2][0]);
	}

	@Test
	public void zLevelSelectShowsTheLockedNoteThenStartsTheFirstLevel() {
		// Level select (state 9) must list two level rows. FIRE on slot 1 must leave deathFrames
		// at 1 and put noteScreen among the screens, and right soft must remove it. LEFT then FIRE
		// on slot 0 must set deathFrames to 0 and create a player within 3 s.
		choose(7);
		waitForState(9);
		Object menu = menu();
		assertEquals(2, ((String[][]) Phone.read(menu, "levelRows")).length);
		Phone.press(Phone.RIGHT);
		assertEquals(1, number(menu, "slot"));
		Phone.press(Phone.FIRE);
		assertEquals(1, number("unnamed.GameWorld", "deathFrames"));
		final Object note = Phone.read("unnamed.GameConfig", "noteScreen");
		final Vector screens = (Vector) Phone.read("unnamed.GameConfig", "screens");
		assertTrue(screens.contains(note));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !screens.contains(note);
			}
		}, 2000));
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertEquals(0, number("unnamed.GameWorld", "deathFrames"));
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.read("unnamed.GameWorld", "player") != null;
			}
		}, 3000));
	}
}
