package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The in-game system menu (right soft) as a player uses it, on one game in the town: the music's
 * volume, the QQ community, the score upload through the game-centre stand-in (waiting, success,
 * failure) and back to the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuJobsTest {

	/**
	 * The tests run in name order on this one game, each starting where the previous left off.
	 */
	@BeforeClass
	public static void boot() {
		Phone.bootToMenu();
		WorldMapJobsTest.newGame(0);
	}

	static Object read(String field) {
		return MapJobsTest.read(field);
	}

	static int num(String field) {
		return MapJobsTest.num(field);
	}

	static Object note() {
		return read("GameConfig.noteScreen");
	}

	static boolean showing(Object screen) {
		return ((Vector) read("GameConfig.screens")).contains(screen);
	}

	// The system page's cells: 0 sound, 1 main menu, 2 QQ community, 3 upload score.
	static int cell() {
		return MapJobsTest.num(((Object[]) Phone.read(note(), "panelSlots"))[1], "cursor");
	}

	static void toCell(int cell) {
		// At most five presses. The assert then fails if the cell was not reached.
		for (int i = 0; i < 5 && cell() != cell; i++) {
			Phone.press(cell > cell() ? Phone.DOWN : Phone.UP);
		}
		assertEquals(cell, cell());
	}

	/**
	 * Holds only when both the page mode and the network status match.
	 */
	static Phone.Condition rankMode(final int mode, final int status) {
		return new Phone.Condition() {
			public boolean holds() {
				return num("MainMenuScreen.rankMode") == mode && num("MainMenuScreen.netStatus") == status;
			}
		};
	}

	// Right soft shows the system page over the town; 4 and 6 on the sound cell set the volume of
	// the music that plays.
	@Test
	public void a1SoundSetsTheVolume() {
		MapJobsTest.pressUntil(Phone.RIGHT_SOFT, new Phone.Condition() {
			public boolean holds() {
				return showing(note());
			}
		});
		// Page 4 is the system page.
		assertEquals(4, MapJobsTest.num(note(), "page"));
		assertEquals(0, cell());
		assertEquals(60, num("GameConfig.musicVolume"));
		// One step left goes below 60, and two steps right go back past it, above 60.
		Phone.press(Phone.LEFT);
		assertTrue(num("GameConfig.musicVolume") < 60);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertTrue(num("GameConfig.musicVolume") > 60);
		WorldMapJobsTest.assertMusic("/music/map.mid");
	}

	// The community cell opens the game centre's community at once (the stand-in's note), which
	// hands the screen back to the game; the phone can pause the game again afterwards.
	@Test
	public void b1TheCommunityOpensAndGivesTheScreenBack() {
		toCell(2);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.current() instanceof Alert;
			}
		}, 2000));
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.current() == read("GameConfig.instance");
			}
		}, 4000));
		assertTrue(showing(note()));
		// With the screen back, the game no longer counts the community as open.
		assertFalse(MapJobsTest.is("MainMenuScreen.mboxOpen"));
	}

	// The upload cell shows the upload page; left soft uploads and the QQ page shows the waiting,
	// then the stand-in's answer; right soft goes back to the system page.
	@Test
	public void c1TheUploadShowsWaitingThenTheAnswer() {
		toCell(3);
		Phone.press(Phone.FIRE);
		// Mode 11 is the upload page.
		assertEquals(11, num("MainMenuScreen.rankMode"));
		// The key is held down so the waiting status (0) can be seen. MBoxClient answers only
		// after 300 ms.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.LEFT_SOFT);
		assertTrue("waiting", Phone.waitFor(rankMode(10, 0), 2000));
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.LEFT_SOFT);
		assertTrue("the answer", Phone.waitFor(rankMode(10, 1), 2000));
		// Rank 1: no score had been uploaded before in this run of the program.
		assertEquals("上传成功，当前排名第1名", read("MainMenuScreen.uploadText"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, num("MainMenuScreen.rankMode"));
		assertTrue(showing(note()));
	}

	// A failed answer to an upload (a code not 0, as the network gives) turns the QQ page to the
	// timeout line.
	@Test
	public void c2AFailedUploadShowsTheTimeout() throws Exception {
		// The cursor is still on the upload cell, where c1 left it.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		// MBoxClient's own success answer comes first. The failure below is then given on top of
		// it.
		assertTrue("the answer", Phone.waitFor(rankMode(10, 1), 2000));
		// Code 3 is an upload's answer. A result of 1 is not success.
		answer(3, 1, "timeout");
		assertTrue(rankMode(10, 2).holds());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, num("MainMenuScreen.rankMode"));
	}

	// The game centre's answer to the game's listener, as the network would give it.
	static void answer(int code, int result, String text) throws Exception {
		ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// ResponseInfo must come from the MIDlet's loader, or the argument would not match
		// notify's parameter type.
		Class info = Class.forName("com.tencent.mbox.cp.ResponseInfo", true, loader);
		Constructor handler = Class.forName("unnamed.ResponseHandler", true, loader).getDeclaredConstructor();
		handler.setAccessible(true);
		Method notify = handler.getDeclaringClass().getDeclaredMethod("notify", int.class, info);
		notify.setAccessible(true);
		notify.invoke(handler.newInstance(), code, info.getConstructor(int.class, String.class).newInstance(result, text));
	}

	// The main menu cell, outside a dungeon run, goes back to the main menu and saves nothing.
	@Test
	public void d1BackToTheMainMenu() {
		toCell(1);
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return showing(read("GameConfig.menuScreen"));
			}
		});
		// Only the main menu is left on the screen stack.
		assertEquals(1, ((Vector) read("GameConfig.screens")).size());
		// All four save names are empty, so nothing was saved.
		assertEquals("[, , , ]", Arrays.toString((String[]) read("saveNames")));
	}
}
