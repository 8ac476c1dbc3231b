package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * The map jobs as a player plays them, one after the other on one game: a new game, talking to the
 * elder (a dialog and a choice), walking, the door to the field, the cutscene there and the door
 * back. Maps: /map/town.m, /map/field.m; scripts: gamess/town, field, scene, npc/elder.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {

	/**
	 * The tests go on from each other's state; NAME_ASCENDING keeps them in the order a1, b1 and
	 * on.
	 */
	@BeforeClass
	public static void boot() {
		Phone.bootToMenu();
	}

	/**
	 * "Class.field" reads a static of unnamed.Class; a name without a dot reads a field of
	 * unnamed.GameWorld.
	 */
	static Object read(String field) {
		return Phone.read(field.indexOf('.') < 0 ? "unnamed.GameWorld" : "unnamed." + field.substring(0, field.indexOf('.')),
				field.substring(field.indexOf('.') + 1));
	}

	/**
	 * Number covers byte, short and int fields alike.
	 */
	static int num(Object owner, String field) {
		return ((Number) Phone.read(owner, field)).intValue();
	}

	static int num(String field) {
		return ((Number) read(field)).intValue();
	}

	static boolean is(String field) {
		return ((Boolean) read(field)).booleanValue();
	}

	static Object player() {
		return read("player");
	}

	static int x() {
		return num(player(), "x");
	}

	static int y() {
		return num(player(), "y");
	}

	/**
	 * Actor 0 of the town is the elder.
	 */
	static Object elder() {
		return ((Vector) read("actors")).elementAt(0);
	}

	/**
	 * With Phone.hold, never keeps the key down for the whole time given.
	 */
	static Phone.Condition never = new Phone.Condition() {
		public boolean holds() {
			return false;
		}
	};

	// The player has the map: shown, no script running a scene, keys on.
	static Phone.Condition control = new Phone.Condition() {
		public boolean holds() {
			// chapter reads 0 while the elder talks (b1), so control holds only once it is 1
			// again.
			return num(read("GameConfig.mapScreen"), "state") == 1 && is("inputEnabled") && num("chapter") == 1
					&& !is("GameConfig.inputLocked") && !is("MessageBox.dialogOpen") && is("FadeEffect.finished");
		}
	};

	static void waitFor(String what, Phone.Condition condition) {
		assertTrue(what, Phone.waitFor(condition, 8000));
	}

	// Presses OK on the menu (again, should a press fall between two frames) until it is done.
	static void menuPress(final Phone.Condition done) {
		// At most ten tries, each after the menu stops sliding and moving, as a press during its
		// animation can be lost.
		for (int i = 0; i < 10 && !done.holds(); i++) {
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() {
					Object menu = read("GameConfig.menuScreen");
					return !((Boolean) Phone.read(menu, "sliding")).booleanValue() && !((Boolean) Phone.read(menu, "isMoving")).booleanValue();
				}
			}, 3000);
			Phone.press(Phone.FIRE);
			Phone.waitFor(done, 500);
		}
		assertTrue(done.holds());
	}

	// Start, then the first (empty) save slot: newGame runs and the player has control of the town.
	static void startNewGame() {
		menuPress(new Phone.Condition() {
			public boolean holds() {
				// Past Start, menuState 3, where the next OK takes the first save slot.
				return num("MainMenuScreen.menuState") == 3;
			}
		});
		menuPress(new Phone.Condition() {
			public boolean holds() {
				return player() != null;
			}
		});
		waitFor("control", control);
	}

	// Presses a key until done (a press can fall between two frames, or in a dialog's pause).
	static void pressUntil(int key, Phone.Condition done) {
		// Ten presses at most; a condition that already holds presses nothing.
		for (int i = 0; i < 10 && !done.holds(); i++) {
			Phone.press(key);
		}
		assertTrue(done.holds());
	}

	// Presses a key until the message box shows the text (its title cut off) or the choices.
	static void pressUntil(int key, final String text) {
		pressUntil(key, new Phone.Condition() {
			public boolean holds() {
				return text.equals(shown());
			}
		});
	}

	static String shown() {
		Object text = read("MessageBox.textChars");
		// With no text, the box is on its choices, shown as the list's toString.
		return text != null ? new String((char[]) text) : read("MessageBox.items").toString();
	}

	/** Lets the game find the tests' resources (target/test-classes) beside its own, as if in its jar. */
	static void addTestResources() {
		((MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader())
				.addURL(MapJobsTest.class.getProtectionDomain().getCodeSource().getLocation());
	}

	// Runs a function of /test/world.s (src/test/scripts) on the map, as the map's scripts run, and
	// tells whether it went on past its command to mark its global (a command that throws stops the
	// game's loop).
	static boolean runScript(String function, final int mark) throws Exception {
		// /test/world.s is a test resource, so the game's loader must see the test classes'
		// location first.
		addTestResources();
		// Phone.type loads the class in the game's class loader, so the script runs in the game
		// the tests drive.
		final Object script = Phone.type("unnamed.SceneManager").getMethod("load", new Class[] { String.class, Phone.type("unnamed.MessageListener") })
				.invoke(null, new Object[] { "/test/world.s", read("GameConfig.mapScreen") });
		script.getClass().getMethod("callFunctionByName", new Class[] { String.class }).invoke(script, new Object[] { function });
		return Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// Variable 0 of the script's module is the global the function marks; reaching
				// mark means it ran past the command under test, and false after 2 s means it
				// stopped.
				Object module = ((Object[]) read("SceneManager.scripts"))[num(script, "scriptIndex")];
				return num(((Object[]) Phone.read(module, "variables"))[0], "intValue") == mark;
			}
		}, 2000);
	}

	// Start, then an empty save slot: the menu's newGame makes the hero and the town's script loads
	// the map, puts him on it, shows it with a fade and gives the player control.
	@Test
	public void a1NewGameShowsTheTownWithTheHero() {
		startNewGame();
		Vector screens = (Vector) read("GameConfig.screens");
		assertEquals(1, screens.size());
		assertEquals(read("GameConfig.mapScreen"), screens.elementAt(0));
		assertEquals("/map/town.m", read("nextMapName"));
		assertEquals(88, x());
		assertEquals(96, y());
		assertEquals(player(), ((Object[]) read("sprites"))[0]);
		assertEquals("the menu's newGame went on after toScript/returnScript", 0, ((Vector) read("ScriptBridge.scriptStack")).size());
	}

	// Walking down (key 8) into the elder runs his touch: he faces the player and asks.
	@Test
	public void b1WalkingIntoTheElderTalksToHim() {
		assertTrue("the elder talks", Phone.hold('8', new Phone.Condition() {
			public boolean holds() {
				return is("MessageBox.dialogOpen");
			}
		}, 8000));
		assertEquals(150, y());
		assertEquals(elder(), read("activeDialog"));
		// chapter is 0 while the elder speaks; control waits for 1.
		assertEquals(0, num("chapter"));
		assertEquals(1, num(elder(), "direction"));
		assertEquals("长老", read("MessageBox.title"));
		assertEquals("年轻人，要我给你指路吗？", shown());
	}

	// OK shows the question whole, then its choices; the second (key 8, then OK) reaches the script:
	// the elder walks aside, answers in two pages that OK turns, walks back and gives control back.
	@Test
	public void c1TheDialogChoiceReachesTheScript() {
		pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return is("MessageBox.advanced");
			}
		});
		assertEquals("[不用, 好]", read("MessageBox.items").toString());
		// The selection goes from 0 to 1: the second choice.
		pressUntil('8', new Phone.Condition() {
			public boolean holds() {
				return num(read("GameConfig.messageBox"), "selected") == 1;
			}
		});
		final String answer = "从这里往北走到镇子的北墙，再沿着墙往东走，就能看到通往野外的门。野外有很多怪物，出门以前要准备好药水，遇到危险就回到镇上来。";
		pressUntil(Phone.FIRE, answer);
		assertEquals(1, num("GameConfig.selectedValue"));
		assertEquals("moveTo took him right, to within half his width", 112, num(elder(), "x"));
		assertTrue(num("MessageBox.lineCount") > 3);
		pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return num("MessageBox.pageStart") == 3;
			}
		});
		pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return !is("MessageBox.dialogOpen");
			}
		});
		waitFor("control", control);
		assertEquals("setRoute took him two tiles left", 80, num(elder(), "x"));
		assertNull(read("activeDialog"));
	}

	// The hero walks with the arrows, stops at blocked tiles and the map's edge, and the camera
	// follows him with a 48 px lead in his facing.
	@Test
	public void d1WalkingStopsAtBlockedTilesAndTheCameraFollows() {
		walk(Phone.LEFT, "x", 72);
		assertEquals("the wall tiles of column 3 (x 48-63)", 72, x());
		walk(Phone.UP, "y", 50);
		assertEquals("a 4 px step short of the map's top row, from y 150", 50, y());
		// Walking right for a second moves the camera.
		Phone.hold(Phone.RIGHT, never, 1000);
		assertTrue(x() > 100);
		final Object map = read("tileMap");
		waitFor("the camera", new Phone.Condition() {
			public boolean holds() {
				// scrollX = x - 120 + 48; at x 130 that is 58.
				return num(map, "scrollX") == x() - 120 + 48 && num(map, "scrollY") == 0;
			}
		});
	}

	// Holds the key until the hero's x or y is down to the value, then on for a while.
	static void walk(int key, final String axis, final int value) {
		// The hero stops at the first frame at or below value, as walking up or left lowers the
		// coordinate.
		assertTrue(Phone.hold(key, new Phone.Condition() {
			public boolean holds() {
				return num(player(), axis) <= value;
			}
		}, 8000));
		// Holding on shows the block keeps him there.
		Phone.hold(key, never, 500);
	}

	// Walking right into the door (two map events) runs /gamess/field.s, which loads the field.
	@Test
	public void e1TheDoorLoadsTheField() {
		assertTrue(Phone.hold(Phone.RIGHT, new Phone.Condition() {
			public boolean holds() {
				return "/map/field.m".equals(read("nextMapName"));
			}
		}, 10000));
		waitFor("control", control);
		// 320 px / 16 px tiles = 20 columns; column 3 is x 48 to 63.
		assertEquals(20, ((Number) Phone.read(read("tileMap"), "mapPixelWidth")).intValue() / 16);
		assertEquals(40, x());
		assertEquals(96, y());
	}

	// Walking into the scene's tile plays it: subtitles, story pages (key 0 skips both), fades,
	// black bars, a flash, a shake, the camera to a tile and back, a cue line (OK), and a prompt to
	// press 5; each step waits for the one before, and the player gets control at the end.
	@Test
	public void f1TheCutscenePlaysStepByStep() {
		assertTrue(Phone.hold(Phone.DOWN, new Phone.Condition() {
			public boolean holds() {
				return is("GameConfig.subtitleActive");
			}
		}, 10000));
		// The cutscene locks input until the prompt to press 5.
		assertTrue(is("GameConfig.inputLocked"));
		assertEquals(1, ((String[]) read("GameConfig.subtitleText")).length);
		// Key 0 skips the subtitle into the story pages, whose sprite then shows.
		pressUntil('0', new Phone.Condition() {
			public boolean holds() {
				return read("GameConfig.subtitleSprite") != null;
			}
		});
		assertEquals("战火烧毁了城市。", ((Vector) read("GameConfig.subtitleLines")).elementAt(0));
		// A second 0 skips the story into a fade-out.
		pressUntil('0', new Phone.Condition() {
			public boolean holds() {
				Object fade = read("GameConfig.transition");
				return fade != null && !((Boolean) Phone.read(fade, "fadeIn")).booleanValue();
			}
		});
		waitFor("the black bars", new Phone.Condition() {
			public boolean holds() {
				// blackScreenDelay 40 with no fade running: the bars are up.
				return num("blackScreenDelay") == 40 && read("GameConfig.transition") == null;
			}
		});
		final Object map = read("tileMap");
		waitFor("the camera at tile (10, 10)", new Phone.Condition() {
			public boolean holds() {
				return num(map, "scrollX") == 48;
			}
		});
		waitFor("the cue line", new Phone.Condition() {
			public boolean holds() {
				return is("GameConfig.dialogActive");
			}
		});
		// By the cue line the camera is back and the black fade is over, as each step waited for
		// the one before.
		assertEquals(0, num(map, "scrollX"));
		assertFalse(is("blackScreenFade"));
		pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return read("promptKeys") != null;
			}
		});
		assertFalse(is("GameConfig.inputLocked"));
		Phone.press('8'); // back onto the scene's tile, which is gone: the scene does not play again
		// Key 5 answers the prompt, which clears promptKeys.
		pressUntil('5', new Phone.Condition() {
			public boolean holds() {
				return read("promptKeys") == null;
			}
		});
		waitFor("control", control);
		assertFalse("the scene's tile is gone", ((Vector) read("hotspots")).contains("/gamess/scene.s"));
		assertEquals("the flash was white", 0xFFFFFF, num("flashColor"));
		assertFalse("and is over", is("flashing"));
		assertEquals("the shake was 4 px", 4, num("shakeAmplitude"));
		assertEquals("and is over", 0, num("shakeMode"));
	}

	// The field's west door (touch tiles) runs town.s back, which puts the hero by the town's door.
	@Test
	public void g1TheWestDoorLeadsBackToTheTown() {
		// Up to y 120 first, so walking left meets the door's touch tiles.
		walk(Phone.UP, "y", 120);
		assertTrue(Phone.hold(Phone.LEFT, new Phone.Condition() {
			public boolean holds() {
				return "/map/town.m".equals(read("nextMapName"));
			}
		}, 8000));
		waitFor("control", control);
		assertEquals(232, x());
		assertEquals(48, y());
	}

	// A trap among a map's objects (type 4) stands where the map puts it, x and y as given.
	@Test
	public void h1AMapTrapStandsWhereTheMapPutsIt() throws Exception {
		Object map = read("GameConfig.mapScreen");
		map.getClass().getMethod("spawnEntity", new Class[] { int.class, int.class, int.class, int.class, String.class, int.class })
				.invoke(map, new Object[] { new Integer(4), new Integer(0), new Integer(40), new Integer(96), "", new Integer(0) });
		// Traps go into the arrows list; the last one is this trap.
		Object trap = ((Vector) read("arrows")).lastElement();
		assertEquals(40, num(trap, "x"));
		assertEquals(96, num(trap, "y"));
	}

	// A script that gives a sprite to an NPC id not on the map changes nothing and goes on.
	@Test
	public void i1ASpriteForAnNpcNotOnTheMapIsNoCrash() throws Exception {
		assertTrue("the script went on", runScript("spriteOnNoNpc", 3));
		waitFor("control", control);
	}

	// A private static method of GameConfig, called in the game's class loader.
	static void callGame(String method, Class[] types, Object[] args) throws Exception {
		// Phone.type reaches the GameConfig of the running game, so the call changes what the
		// tests read.
		Method m = Phone.type("unnamed.GameConfig").getDeclaredMethod(method, types);
		m.setAccessible(true);
		m.invoke(null, args);
	}

	// A second fade-out after a finished one (closeEffect 1 twice) darkens step by step as the first.
	@Test
	public void j1AFadeAfterAFinishedOneAnimates() throws Exception {
		Class[] type = { int.class };
		callGame("showTransition", type, new Object[] { Integer.valueOf(1) });
		waitFor("the first fade-out", new Phone.Condition() {
			public boolean holds() {
				return is("FadeEffect.finished");
			}
		});
		// The second fade-out must start from light again: alpha below 252 shows it animates
		// rather than staying finished.
		callGame("showTransition", type, new Object[] { Integer.valueOf(1) });
		assertTrue("the second fade-out half dark", Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return num(read("GameConfig.transition"), "fadeOutAlpha") < 252;
			}
		}, 2000));
		// 0 brings the screen back, which control needs for the next test.
		callGame("showTransition", type, new Object[] { Integer.valueOf(0) });
		waitFor("control", control);
	}

	// A colour escape that ends a dialog's text colours nothing; the dialog opens and closes.
	@Test
	public void j2AColourEscapeAtTheTextEndIsDropped() throws Exception {
		// The text ends in the \3 escape with nothing after it; the title before the colon is cut
		// from the shown text.
		callGame("showSelect", new Class[] { String.class, int.class, int.class, boolean.class },
				new Object[] { "长老：好\\3", Integer.valueOf(-1), Integer.valueOf(0), Boolean.FALSE });
		assertTrue(is("MessageBox.dialogOpen"));
		assertEquals("好", shown());
		pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return !is("MessageBox.dialogOpen");
			}
		});
		waitFor("control", control);
	}

	// A map file whose first layer slot is empty and whose second holds a 1x1 layer: step 0 keeps it.
	@Test
	public void k1AMapWithOnlyItsSecondLayerKeepsIt() throws Exception {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// Little-endian ints: cols, rows, no tilesets; -1 for the slot flag bytes 0 and 1; the layer.
		int[] ints = { 1, 1, 0, -1, 16, 16, 1, 1, 0x1001 };
		for (int i = 0; i < ints.length; i++) {
			// -1 writes the two one-byte flags, not an int.
			if (ints[i] < 0) {
				file.write(0);
				file.write(1);
			} else {
				// Low byte first.
				file.write(new byte[] { (byte) ints[i], (byte) (ints[i] >> 8), (byte) (ints[i] >> 16), (byte) (ints[i] >> 24) });
			}
		}
		TileMap map = new TileMap();
		// loadStep reads a file that is already open, so the stream and the opened flag are set
		// directly.
		Field stream = TileMap.class.getDeclaredField("dataStream");
		stream.setAccessible(true);
		stream.set(map, new ByteArrayInputStream(file.toByteArray()));
		Field opened = TileMap.class.getDeclaredField("opened");
		opened.setAccessible(true);
		opened.set(map, Boolean.TRUE);
		assertTrue(map.loadStep(0));
		// The empty first slot adds no layer, so the second slot's layer is layer 0.
		assertEquals(1, map.getLayerCount());
		assertEquals(0x1001, map.getLayer(0).getTile(0, 0));
	}
}
