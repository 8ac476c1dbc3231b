package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The world map and the music as a player meets them, on one game: the town's road opens the map,
 * the field is chosen with a difficulty and its script goes there with its music; the phone
 * hiding the game pauses it and its music and a key resumes both; the field's road and the map
 * lead back to the town. Scripts: gamess/gate, world, wild, town; music /music/map.mid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapJobsTest {

	/**
	 * Only the boot happens here. a1 starts the game, and the later tests go on from it in name
	 * order.
	 */
	@BeforeClass
	public static void boot() {
		Phone.bootToMenu();
	}

	static Object read(String field) {
		return MapJobsTest.read(field);
	}

	static int num(String field) {
		return MapJobsTest.num(field);
	}

	static boolean is(String field) {
		return MapJobsTest.is(field);
	}

	static Phone.Condition worldMap = new Phone.Condition() {
		public boolean holds() {
			return is(read("GameConfig.mapScreen"), "worldMapOpen");
		}
	};

	static boolean is(Object owner, String field) {
		return ((Boolean) Phone.read(owner, field)).booleanValue();
	}

	static int world(String field) {
		return MapJobsTest.num(read("GameConfig.mapScreen"), field);
	}

	// Start, the save slot (0-2, empty), and the town's newGame; the player has the town.
	static void newGame(int slot) {
		// Presses until menuState 3, the slot panel.
		MapJobsTest.menuPress(new Phone.Condition() {
			public boolean holds() {
				return num("MainMenuScreen.menuState") == 3;
			}
		});
		toSlot(slot);
		MapJobsTest.menuPress(new Phone.Condition() {
			public boolean holds() {
				return MapJobsTest.player() != null;
			}
		});
		MapJobsTest.waitFor("control", MapJobsTest.control);
	}

	// In the slot panel, once it has slid in.
	static void toSlot(int slot) {
		final Object menu = read("GameConfig.menuScreen");
		// The result is not checked here. The assert below fails if the panel never settled.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !is(menu, "sliding") && !is(menu, "isMoving");
			}
		}, 3000);
		// At most three presses, one for each slot 0 to 2.
		for (int i = 0; i < 3 && MapJobsTest.num(menu, "slot") != slot; i++) {
			Phone.press(MapJobsTest.num(menu, "slot") < slot ? Phone.DOWN : Phone.UP);
		}
		assertEquals(slot, MapJobsTest.num(menu, "slot"));
	}

	// From the start (5, 5): up to the north wall, left to the west wall, then down into the road
	// at tile (1, 12).
	static void townToWorldMap() {
		walk(Phone.UP, "y", 48);
		walk(Phone.LEFT, "x", 24);
		assertTrue("the road", Phone.hold(Phone.DOWN, worldMap, 8000));
	}

	static void walk(int key, final String axis, final int value) {
		// The key is held until the condition holds, for up to 8 seconds.
		assertTrue(axis + " " + value, Phone.hold(key, new Phone.Condition() {
			public boolean holds() {
				// The check uses "<=", so a step that ends past the value still counts as arrived.
				return MapJobsTest.num(MapJobsTest.player(), axis) <= value;
			}
		}, 8000));
	}

	// On the world map: the place (0 town, 1 field), OK, the difficulty (an entry of the menu), OK.
	static void choose(int place, int difficulty) {
		// At most five presses, then the assert below checks the place.
		for (int i = 0; i < 5 && world("worldSelect") != place; i++) {
			Phone.press(place > world("worldSelect") ? Phone.RIGHT : Phone.LEFT);
		}
		assertEquals(place, world("worldSelect"));
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return is("BoxDrawer.menuReady");
			}
		});
		// Only DOWN is pressed, so a wanted entry above the cursor is never reached and the assert
		// fails.
		for (int i = 0; i < 5 && num("BoxDrawer.selectedIndex") != difficulty; i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(difficulty, num("BoxDrawer.selectedIndex"));
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return !worldMap.holds();
			}
		});
		MapJobsTest.waitFor("control", MapJobsTest.control);
	}

	static Object musicPlayer() {
		return read("GameConfig.musicPlayer");
	}

	// The music plays: a started player with its volume control (the emulator's plays no sound).
	static void assertMusic(String path) {
		// The player and its volume control may come after the map loads, so the test waits up to
		// 3 seconds.
		assertTrue("a player", Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return musicPlayer() != null && read("GameConfig.volumeControl") != null;
			}
		}, 3000));
		assertEquals(path, read("GameConfig.musicPath"));
		assertEquals(Player.STARTED, ((Player) musicPlayer()).getState());
	}

	// The town's road opens the world map on the town, with the town and the field open; the music
	// stops while it shows.
	@Test
	public void a1TheRoadOpensTheWorldMap() {
		newGame(0);
		assertMusic("/music/map.mid");
		townToWorldMap();
		assertEquals(0, world("worldSelect"));
		byte[][] places = (byte[][]) read("worldPlaces");
		// The second byte of a place is 1 when it is open: the town and the field, but not place
		// 2.
		assertEquals(1, places[0][1]);
		assertEquals(1, places[1][1]);
		assertEquals(0, places[2][1]);
		assertNull(musicPlayer());
		// Two presses right stop at the field, because place 2 is closed.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals("place 2 is not open", 1, world("worldSelect"));
	}

	// OK on the field shows its text and the difficulties; back returns to the places; the third
	// difficulty runs the script's main, which loads the field with that difficulty and its music.
	@Test
	public void b1APlaceAndADifficultyTakeTheScriptThere() {
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return is("BoxDrawer.menuReady");
			}
		});
		assertEquals(1, world("worldMapStep"));
		assertEquals("野外：怪物出没的荒地。难度越高，怪物越强。", Phone.read(read("GameConfig.mapScreen"), "worldMapText"));
		// The menu has three difficulties and a back entry.
		assertEquals("three and back", 4, ((int[]) read("BoxDrawer.optionIds")).length);
		// Three presses down reach the back entry (index 3), and OK returns to the places (step
		// 0).
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return world("worldMapStep") == 0;
			}
		});
		assertTrue(worldMap.holds());
		// The field with the third difficulty, index 2.
		choose(1, 2);
		assertEquals(2, world("hardSelect"));
		assertEquals("/map/field.m", read("nextMapName"));
		assertEquals("野外（困难）", read("mapTitle"));
		// The field's start position.
		assertEquals(56, MapJobsTest.x());
		assertEquals(288, MapJobsTest.y());
		assertEquals("/gamess/wild.s", read("ScriptBridge.lastScript"));
		// An empty stack shows the world map's script ran to its end and left no script waiting.
		assertEquals("the world map's main went on", 0, ((Vector) read("ScriptBridge.scriptStack")).size());
		assertMusic("/music/map.mid");
	}

	// The phone hides the game (another screen shows): the pause line shows and the music stops;
	// the phone shows the game again and a key resumes it and the music.
	@Test
	public void c1PauseAndResume() {
		Displayable game = Phone.current();
		// A Form replaces the game as the current screen, as an incoming call would, and the
		// MIDlet pauses.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form("来电"));
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return ((Boolean) Phone.read("basic.BeginMidlet", "paused")).booleanValue();
			}
		}, 2000));
		assertEquals("暂停", ((Vector) read("GameConfig.dialogLines")).elementAt(0));
		assertNull(musicPlayer());
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(game);
		// Any key resumes the game. '0' is pressed until it does.
		MapJobsTest.pressUntil('0', new Phone.Condition() {
			public boolean holds() {
				return !((Boolean) Phone.read("basic.BeginMidlet", "paused")).booleanValue();
			}
		});
		assertFalse(is("GameConfig.dialogActive"));
		assertMusic("/music/map.mid");
		// Holding RIGHT for half a second after resuming has to move the player past the start's x
		// of 56.
		Phone.hold(Phone.RIGHT, MapJobsTest.never, 500);
		assertTrue(MapJobsTest.x() > 56);
	}

	// The field's road, left of the start, opens the map again; the town's entry takes the town's
	// script there, which loads the town with its music.
	@Test
	public void d1TheWorldMapLeadsBackToTheTown() {
		// Back to the start's x first, then left until the road opens the map.
		walk(Phone.LEFT, "x", 56);
		assertTrue("the road", Phone.hold(Phone.LEFT, worldMap, 8000));
		assertNull(musicPlayer());
		choose(0, 0);
		assertEquals("/map/town.m", read("nextMapName"));
		// The town's arrival position.
		assertEquals(88, MapJobsTest.x());
		assertEquals(96, MapJobsTest.y());
		assertEquals("/gamess/town.s", read("ScriptBridge.lastScript"));
		assertEquals(0, ((Vector) read("ScriptBridge.scriptStack")).size());
		assertMusic("/music/map.mid");
	}
}
