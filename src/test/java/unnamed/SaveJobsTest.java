package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Saving and loading as a player does it, on one game in the second save slot: the town's herb
 * chest (npc/chest) fills the purse, the bag and the missions and gives a level; the field's save
 * point saves (a pause during its line loses nothing) and loads a slot, refusing an empty one; the
 * main menu's slot panel loads the save; the game closed and started again on the same phone
 * shows the save and loads it as it was, and saving it again writes the same record. Scripts:
 * gamess/save, wild, gate, world.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveJobsTest {

	/**
	 * The slot label: the hero's name, level and map title.
	 */
	static final String LABEL = "法莫  等级 2   野外（普通）";

	// What the save holds besides the map: purse, bag, equipment, missions, hero.
	static String saved;

	@BeforeClass
	public static void boot() {
		Phone.bootToMenu();
	}

	static Object read(String field) {
		return MapJobsTest.read(field);
	}

	static boolean is(String field) {
		return MapJobsTest.is(field);
	}

	static String[] saveNames() {
		return (String[]) read("saveNames");
	}

	// Walks up into the save point and takes choice n: 0 save, 1-3 load slot 0-2.
	static void savePoint(final int n) {
		assertTrue("the save point asks", Phone.hold(Phone.UP, new Phone.Condition() {
			public boolean holds() {
				return is("MessageBox.dialogOpen");
			}
		}, 8000));
		// Fire until the line is fully shown; only then does the box take a choice.
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return is("MessageBox.advanced");
			}
		});
		assertEquals("[保存进度, 读取存档1, 读取存档2, 读取存档3]", read("MessageBox.items").toString());
		final Object box = read("GameConfig.messageBox");
		// '8' moves the choice on until the selected index is n.
		MapJobsTest.pressUntil('8', new Phone.Condition() {
			public boolean holds() {
				return MapJobsTest.num(box, "selected") == n;
			}
		});
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return !is("MessageBox.dialogOpen");
			}
		});
	}

	static void waitForCue(final String line) {
		MapJobsTest.waitFor(line, new Phone.Condition() {
			public boolean holds() {
				Vector lines = (Vector) read("GameConfig.dialogLines");
				return is("GameConfig.dialogActive") && lines.size() > 0 && line.equals(lines.elementAt(0));
			}
		});
	}

	static void closeCue() {
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return !is("GameConfig.dialogActive");
			}
		});
		MapJobsTest.waitFor("control", MapJobsTest.control);
	}

	static byte[] record(int slot) throws Exception {
		// One store per slot, named with the slot number: slot 1 opens "dxc_record10". Record 1
		// holds the save.
		RecordStore store = RecordStore.openRecordStore("dxc_record" + slot + "0", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	static String state() {
		StringBuffer b = new StringBuffer().append(read("Item.gold"));
		Object[] bag = (Object[]) read("Item.storage");
		Object[] equipped = (Object[]) read("Item.equipped");
		// Bag and equipment are numbered as one run. The same item therefore reads differently
		// worn and carried.
		for (int i = 0; i < bag.length + equipped.length; i++) {
			Object item = i < bag.length ? bag[i] : equipped[i - bag.length];
			if (item != null) {
				b.append(' ').append(i).append(Phone.read(item, "name")).append('x').append(Phone.read(item, "quantity"));
			}
		}
		Vector missions = (Vector) read("missions");
		for (int i = 0; i < missions.size(); i++) {
			Object m = missions.elementAt(i);
			b.append(' ').append(Phone.read(m, "name")).append(Phone.read(m, "done")).append(Arrays.toString((byte[]) Phone.read(m, "itemHave")));
		}
		Object hero = MapJobsTest.player();
		String[] stats = { "level", "exp", "hp", "maxHp", "mp", "maxMp", "attack", "defense", "strength", "skillPoints" };
		for (int i = 0; i < stats.length; i++) {
			b.append(' ').append(Phone.read(hero, stats[i]));
		}
		return b.toString();
	}

	// The field as the save left it: map, name, hero, its script, its two script tiles, the places
	// open on the world map, and its music.
	static void assertTheSavedField() {
		assertEquals("/map/field.m", read("nextMapName"));
		assertEquals("野外（普通）", read("mapTitle"));
		assertEquals(56, MapJobsTest.x());
		assertEquals(288, MapJobsTest.y());
		assertEquals("facing up", 0, MapJobsTest.num(MapJobsTest.player(), "direction"));
		assertEquals("/gamess/wild.s", read("ScriptBridge.lastScript"));
		assertEquals("[/gamess/save.s, 3, 15, main, /gamess/gate.s, 1, 17, main]", read("hotspots").toString());
		byte[][] places = (byte[][]) read("worldPlaces");
		// The second byte of each of the first three places, the ones the world map opens.
		assertEquals("[1, 1, 0]", Arrays.toString(new byte[] { places[0][1], places[1][1], places[2][1] }));
		assertEquals("the loaded slot is saved again", 1, MapJobsTest.num("levelType"));
		WorldMapJobsTest.assertMusic("/music/map.mid");
		assertEquals(saved, state());
	}

	// A new game in the second slot; the chest's herbs picked up; the world map to the field,
	// normal; the save point saves into that slot and its label shows what is saved. The phone
	// pausing the game during the save's line and a key resuming it lose nothing: the save point's
	// script goes on.
	@Test
	public void a1TheSavePointSavesIntoTheChosenSlot() throws Exception {
		WorldMapJobsTest.newGame(1);
		assertTrue("the chest", Phone.hold(Phone.RIGHT, ItemJobsTest.dialog, 8000));
		ItemJobsTest.closeDialog();
		WorldMapJobsTest.walk(Phone.LEFT, "x", 120);
		MapJobsTest.pressUntil(Phone.FIRE, ItemJobsTest.dialog);
		ItemJobsTest.closeDialog();
		WorldMapJobsTest.townToWorldMap();
		WorldMapJobsTest.choose(1, 1);
		savePoint(0);
		waitForCue("进度已保存。");
		saved = state();
		assertEquals("[, " + LABEL + ", , ]", Arrays.toString(saveNames()));
		// The save is known to be written once the record holds more than 100 bytes.
		assertTrue(record(1).length > 100);
		// The phone pauses and resumes the game during the save's line. A key then clears
		// BeginMidlet's pause, and control must come back.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		MapJobsTest.pressUntil('0', new Phone.Condition() {
			public boolean holds() {
				return !((Boolean) Phone.read("basic.BeginMidlet", "paused")).booleanValue();
			}
		});
		MapJobsTest.waitFor("control", MapJobsTest.control);
	}

	// The save point refuses to load an empty slot and says so; the saved slot loads the field again.
	@Test
	public void b1TheSavePointLoadsASlotAndRefusesAnEmptyOne() {
		Object map = read("tileMap");
		savePoint(1);
		waitForCue("这个存档是空的。");
		// A refused load keeps the same map object.
		assertSame(map, read("tileMap"));
		closeCue();
		savePoint(2);
		MapJobsTest.waitFor("control", MapJobsTest.control);
		// A load builds a new map object even for the same field.
		assertNotSame(map, read("tileMap"));
		assertTheSavedField();
	}

	// Away from the save point, the system menu goes back to the main menu; the slot panel shows the
	// save, and its first option loads it.
	@Test
	public void c1TheMainMenuLoadsTheSave() {
		// The hero walks off x 56, so the check after loading shows the position came from the
		// save.
		Phone.hold(Phone.RIGHT, MapJobsTest.never, 500);
		assertTrue(MapJobsTest.x() > 56);
		toMainMenu();
		load(1);
		assertTheSavedField();
	}

	static void toMainMenu() {
		MapJobsTest.pressUntil(Phone.RIGHT_SOFT, new Phone.Condition() {
			public boolean holds() {
				return SystemMenuJobsTest.showing(SystemMenuJobsTest.note());
			}
		});
		SystemMenuJobsTest.toCell(1);
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return SystemMenuJobsTest.showing(read("GameConfig.menuScreen"));
			}
		});
	}

	// Start, the slot, OK, then the option box's first entry (load).
	static void load(int slot) {
		MapJobsTest.menuPress(new Phone.Condition() {
			public boolean holds() {
				return MapJobsTest.num("MainMenuScreen.menuState") == 3;
			}
		});
		WorldMapJobsTest.toSlot(slot);
		MapJobsTest.menuPress(new Phone.Condition() {
			public boolean holds() {
				return is("BoxDrawer.menuReady");
			}
		});
		assertEquals(0, MapJobsTest.num("BoxDrawer.selectedIndex"));
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return SystemMenuJobsTest.showing(read("GameConfig.mapScreen"));
			}
		});
		MapJobsTest.waitFor("control", MapJobsTest.control);
	}

	// The game is left and started again on the same phone: the slot panel shows the save (read
	// back at the start), it loads as it was, and saving it again writes the record it was loaded
	// from, section by section.
	@Test
	public void d1AFreshStartLoadsTheSaveAsItWas() throws Exception {
		// This local hides the static saved. assertTheSavedField still compares with the state
		// taken in a1.
		byte[] saved = record(1);
		toMainMenu();
		MenuJobsTest.choose(9);
		MenuJobsTest.waitForState(5);
		// Pressed with no release, since this key ends the MIDlet and leaves no display to release
		// it on.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.RIGHT_SOFT);
		assertTrue("the game ended", Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("basic.BeginMidlet");
			}
		}, 3000));
		// The restarted game keeps the old device's record stores, so the save is still there.
		Phone.restart("basic.BeginMidlet");
		assertTrue("the music question", Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				Object logo = read("GameConfig.logoScreen");
				return logo != null && MapJobsTest.num(logo, "mode") == 3;
			}
		}, 10000));
		Phone.press(Phone.LEFT_SOFT);
		MenuJobsTest.waitForState(2);
		// The slot names were read back from RMS when the game started.
		assertEquals("[, " + LABEL + ", , ]", Arrays.toString(saveNames()));
		load(1);
		assertTheSavedField();
		savePoint(0);
		waitForCue("进度已保存。");
		// Saving the loaded game again must write the same bytes it was loaded from.
		assertArrayEquals(saved, record(1));
	}
}
