package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The item jobs as a player plays them, one after the other on one new game in the town: the herb
 * chest (tile (9, 5)) spills gold and herbs and gives a mission, the shopkeeper (tile (7, 8)) sells,
 * strengthens and keeps the depot, and the left soft key opens the in-game menu. Scripts:
 * npc/chest, shop, finish; tables: physic, chest, createPropointdb, createProdb, archives.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemJobsTest {

	/**
	 * Each test goes on from the state the one before left, so the fixed name order matters; the
	 * game boots once for the whole class.
	 */
	@BeforeClass
	public static void boot() {
		Phone.bootToMenu();
	}

	/**
	 * A name without a dot reads a field of GameWorld, and "Class.field" reads a static of that
	 * class.
	 */
	static Object read(String field) {
		return MapJobsTest.read(field);
	}

	static int num(String field) {
		return MapJobsTest.num(field);
	}

	static int num(Object owner, String field) {
		return MapJobsTest.num(owner, field);
	}

	static Object player() {
		return read("player");
	}

	static int gold() {
		return num("Item.gold");
	}

	/**
	 * A cell of one of Item's arrays; a null cell is empty.
	 */
	static Object item(String array, int i) {
		return ((Object[]) read("Item." + array))[i];
	}

	static Object note() {
		return read("GameConfig.noteScreen");
	}

	/**
	 * Slot 2 is the bag grid, whose cursor the tests follow.
	 */
	static Object grid(int i) {
		return ((Object[]) Phone.read(note(), "panelSlots"))[i];
	}

	/**
	 * The menu is open exactly while the note screen is on the screen stack.
	 */
	static boolean noteOpen() {
		return ((Vector) read("GameConfig.screens")).contains(note());
	}

	static Phone.Condition dialog = new Phone.Condition() {
		public boolean holds() {
			return MapJobsTest.is("MessageBox.dialogOpen");
		}
	};

	static Phone.Condition menuOpen = new Phone.Condition() {
		public boolean holds() {
			return noteOpen();
		}
	};

	static Phone.Condition menuClosed = new Phone.Condition() {
		public boolean holds() {
			return !noteOpen();
		}
	};

	// OK until the message box is gone and the player has the map again.
	static void closeDialog() {
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return !MapJobsTest.is("MessageBox.dialogOpen");
			}
		});
		// Closing the box is not enough: the next job needs the map back as well.
		MapJobsTest.waitFor("control", MapJobsTest.control);
	}

	// Walks up a step and down into the shopkeeper, then takes choice n of his question.
	static void shop(int n) {
		// The UP step only moves the hero away, so its result is ignored; DOWN then walks into the
		// shopkeeper.
		Phone.hold(Phone.UP, MapJobsTest.never, 300);
		assertTrue("the shopkeeper asks", Phone.hold(Phone.DOWN, dialog, 8000));
		// OK until the question shows its choices, not only its text.
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return MapJobsTest.is("MessageBox.advanced");
			}
		});
		// The four choices in this order; shop(0) to shop(3) pick them by index.
		assertEquals("[买药水, 买装备, 强化, 仓库]", read("MessageBox.items").toString());
		// Each press of 8 moves the selection down one, and n = 0 presses nothing and takes the
		// first choice.
		for (int i = 1; i <= n; i++) {
			final int selected = i;
			MapJobsTest.pressUntil('8', new Phone.Condition() {
				public boolean holds() {
					return num(read("GameConfig.messageBox"), "selected") == selected;
				}
			});
		}
		// OK opens the note screen on that choice's page: 5, 7 and 6 in the tests below.
		MapJobsTest.pressUntil(Phone.FIRE, menuOpen);
	}

	// The message the note screen shows at its bottom line.
	static String hint() {
		return (String) Phone.read(note(), "hint");
	}

	@Test
	public void a1NewGame() {
		MapJobsTest.startNewGame();
		// Later tests count gold from this zero.
		assertEquals(0, gold());
		assertEquals(1, num(player(), "level"));
	}

	// The chest spills gold and two herbs and gives the mission to bring the herbs back. Walking
	// over the gold puts it in the purse; OK on the herbs puts them in the bag, one stack, and the
	// second completes the mission, which pays gold and experience (a level).
	@Test
	public void b1PickingUpTheHerbsCompletesTheMission() {
		assertTrue("the chest", Phone.hold(Phone.RIGHT, dialog, 8000));
		assertEquals("箱子翻倒了，里面的东西撒了一地。", MapJobsTest.shown());
		closeDialog();
		Vector missions = (Vector) read("missions");
		assertEquals(1, missions.size());
		Object m = missions.elementAt(0);
		assertEquals("捡草药", Phone.read(m, "name"));
		assertEquals(3, ((Vector) read("items")).size());
		// Item.bag is the depot and Item.storage the carried bag; the depot's cell 0 holds the
		// equipment box, which h1 moves out.
		assertEquals("装备箱", Phone.read(item("bag", 0), "name"));
		// Walking left to x 120 or less crosses the gold; the herbs need OK.
		assertTrue(Phone.hold(Phone.LEFT, new Phone.Condition() {
			public boolean holds() {
				return MapJobsTest.num(player(), "x") <= 120;
			}
		}, 8000));
		// 100 from the gold, plus the mission's 200, makes the 300 below.
		assertEquals("walking over the gold", 100, gold());
		assertTrue(((Vector) read("floatingTexts")).contains("获得:金钱"));
		assertEquals("the herbs stay until OK", 2, ((Vector) read("items")).size());
		MapJobsTest.pressUntil(Phone.FIRE, dialog);
		assertEquals("任务完成！获得金钱200，经验300。", MapJobsTest.shown());
		assertTrue(((Boolean) Phone.read(m, "done")).booleanValue());
		assertEquals(2, ((byte[]) Phone.read(m, "itemHave"))[0]);
		assertEquals(0, ((Vector) read("items")).size());
		assertEquals("草药", Phone.read(item("storage", 0), "name"));
		assertEquals("one stack", 2, num(item("storage", 0), "quantity"));
		assertEquals(300, gold());
		// The 300 experience takes level 1 to 2, which gives one skill point, spent in c1.
		assertEquals(2, num(player(), "level"));
		assertEquals(1, num("GameState.skillPoints"));
		closeDialog();
	}

	// Left soft opens the menu on the bag; a press of 6 moves its cursor one cell; left soft
	// moves to the tabs, whose cursor turns the pages: skills (# spends the skill point on the
	// first), missions (the mission, done); right soft backs out.
	@Test
	public void c1TheMenuPages() {
		MapJobsTest.pressUntil(Phone.LEFT_SOFT, menuOpen);
		assertEquals(0, num(note(), "page"));
		// The menu opens with focus 2, the bag grid, and its cursor on cell 0.
		assertEquals(2, num(note(), "focus"));
		assertEquals(0, num(grid(2), "cursor"));
		Phone.press('6');
		assertEquals("one cell a press", 1, num(grid(2), "cursor"));
		// Left soft steps focus 2, 0, 1, 2: bag, tabs, page.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(0, num(note(), "focus"));
		Phone.press('6');
		assertEquals(1, num(note(), "page"));
		// From the tabs, left soft goes into the skill page, where # raises the first skill.
		Phone.press(Phone.LEFT_SOFT);
		Object skill = ((Object[]) read("BoxDrawer.skills"))[0];
		int grade = num(skill, "grade");
		Phone.press('#');
		assertEquals("the level's skill point", grade + 1, num(skill, "grade"));
		assertEquals(0, num("GameState.skillPoints"));
		// From the page (1) the cycle passes the bag (2) before the tabs (0), so one press is not
		// enough.
		MapJobsTest.pressUntil(Phone.LEFT_SOFT, new Phone.Condition() {
			public boolean holds() {
				return num(note(), "focus") == 0;
			}
		});
		Phone.press('6');
		assertEquals(2, num(note(), "page"));
		Object shown = Phone.read(note(), "mainMission");
		assertEquals("捡草药", Phone.read(shown, "name"));
		assertTrue(((Boolean) Phone.read(shown, "done")).booleanValue());
		// Waiting for control keeps the next test from walking while the menu fades.
		MapJobsTest.pressUntil(Phone.RIGHT_SOFT, menuClosed);
		MapJobsTest.waitFor("control", MapJobsTest.control);
	}

	// The potion shop: OK buys a red potion for 20; the other potion costs more than the purse.
	@Test
	public void d1BuyingWithGold() {
		shop(0);
		// Choice 0 opens the potion shop on page 5, the red potion first.
		assertEquals(5, num(note(), "page"));
		// 300 - 20 = 280 once the purchase goes through.
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return gold() == 280;
			}
		});
		assertEquals("购买成功", hint());
		// Cell 0 holds the herbs, so the potion takes cell 1.
		assertEquals("红药水", Phone.read(item("storage", 1), "name"));
		// The next potion costs more than 280: no gold is taken and no item added.
		Phone.press('6');
		Phone.press(Phone.FIRE);
		assertEquals("金钱不足", hint());
		assertEquals(280, gold());
		assertNull(item("storage", 2));
		MapJobsTest.pressUntil(Phone.RIGHT_SOFT, menuClosed);
		MapJobsTest.waitFor("control", MapJobsTest.control);
	}

	/**
	 * Set in e1 and read in g1; the tests share them through the fixed order.
	 */
	static int attack, defense;

	// The equipment shop sells a sword; in the menu OK on it in the bag equips it, and its two
	// bonuses go onto the hero's attack and defense.
	@Test
	public void e1BuyingAndEquippingASword() {
		shop(1);
		// 280 - 20 = 260: the sword costs 20.
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return gold() == 260;
			}
		});
		// Cells 0 and 1 hold the herbs and the potion, so the sword lands in cell 2.
		Object sword = item("storage", 2);
		assertEquals("锋利的剑", Phone.read(sword, "name"));
		MapJobsTest.pressUntil(Phone.RIGHT_SOFT, menuClosed);
		MapJobsTest.waitFor("control", MapJobsTest.control);
		attack = num(player(), "attack");
		defense = num(player(), "defense");
		MapJobsTest.pressUntil(Phone.LEFT_SOFT, menuOpen);
		// Two presses of 6 take the cursor from cell 0 to the sword in cell 2.
		Phone.press('6');
		Phone.press('6');
		assertEquals(2, num(grid(2), "cursor"));
		Phone.press(Phone.FIRE);
		assertEquals(sword, item("equipped", 0));
		assertNull(item("storage", 2));
		assertEquals(attack + 10, num(player(), "attack"));
		assertEquals(defense + 5, num(player(), "defense"));
		MapJobsTest.pressUntil(Phone.RIGHT_SOFT, menuClosed);
		MapJobsTest.waitFor("control", MapJobsTest.control);
	}

	// Strengthening the worn sword costs its price and, the first time, always succeeds.
	@Test
	public void f1StrengtheningTheSword() {
		shop(2);
		// Choice 2 opens strengthening on page 7.
		assertEquals(7, num(note(), "page"));
		Object sword = item("equipped", 0);
		// 260 - 20 = 240: strengthening costs the sword's price of 20.
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return gold() == 240;
			}
		});
		assertEquals("强化成功", hint());
		// The hero's worn bonus rises by one with it: g1 starts from attack + 11.
		assertEquals(1, num(sword, "enhanceCount"));
		assertEquals(21, num(sword, "attack"));
		assertEquals("the achievement for it", "1", ((String[][]) read("BoxDrawer.proTable"))[0][5]);
		assertEquals(10, num("BoxDrawer.archivesPoint"));
		MapJobsTest.pressUntil(Phone.RIGHT_SOFT, menuClosed);
		MapJobsTest.waitFor("control", MapJobsTest.control);
	}

	// OK on the worn sword takes it off: the hero's attack and defense are as before, and the sword
	// is back in the bag.
	@Test
	public void g1Unequipping() {
		// The strengthened sword is still worn from f1: +11 over the attack saved in e1.
		assertEquals(attack + 11, num(player(), "attack"));
		MapJobsTest.pressUntil(Phone.LEFT_SOFT, menuOpen);
		// From the bag (2), two left softs reach focus 1, the worn equipment.
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(1, num(note(), "focus"));
		Phone.press(Phone.FIRE);
		assertNull(item("equipped", 0));
		// Cell 2, emptied when the sword was worn, takes it back.
		assertEquals("锋利的剑", Phone.read(item("storage", 2), "name"));
		// Both bonuses come off, the strengthening's point included.
		assertEquals(attack, num(player(), "attack"));
		assertEquals(defense, num(player(), "defense"));
		MapJobsTest.pressUntil(Phone.RIGHT_SOFT, menuClosed);
		MapJobsTest.waitFor("control", MapJobsTest.control);
	}

	// The depot: a herb goes from the bag to the depot, the equipment box from the depot to the bag.
	@Test
	public void h1TheDepot() {
		shop(3);
		// Choice 3 opens the depot on page 6 with the focus on the bag.
		assertEquals(6, num(note(), "page"));
		assertEquals(2, num(note(), "focus"));
		// OK moves one herb off the stack of two into depot cell 1; depot cell 0 holds the box.
		Phone.press(Phone.FIRE);
		assertEquals(1, num(item("storage", 0), "quantity"));
		assertEquals("草药", Phone.read(item("bag", 1), "name"));
		// Focus 1 is the depot here, so OK moves its box into the bag's first free cell, 3 (herb,
		// potion and sword fill 0 to 2).
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(1, num(note(), "focus"));
		Object box = item("bag", 0);
		Phone.press(Phone.FIRE);
		assertNull(item("bag", 0));
		assertEquals(box, item("storage", 3));
		MapJobsTest.pressUntil(Phone.RIGHT_SOFT, menuClosed);
		MapJobsTest.waitFor("control", MapJobsTest.control);
	}

	// In the menu OK on the box opens it into a piece of equipment; OK on the potion drinks it.
	@Test
	public void i1OpeningTheBoxAndDrinkingThePotion() {
		MapJobsTest.pressUntil(Phone.LEFT_SOFT, menuOpen);
		Object box = item("storage", 3);
		// Three presses take the cursor from cell 0 to the box in cell 3.
		for (int i = 0; i < 3; i++) {
			Phone.press('6');
		}
		Phone.press(Phone.FIRE);
		// The box turns into equipment in place: the same object, now kind 1.
		assertEquals(1, num(box, "kind"));
		assertEquals("锋利的剑", Phone.read(box, "name"));
		assertEquals("the sword and the opened box", 2, num("Item.equipCount"));
		// Two presses of 4 go back from cell 3 to the red potion in cell 1.
		Phone.press('4');
		Phone.press('4');
		assertEquals(1, num(grid(2), "cursor"));
		Phone.press(Phone.FIRE);
		assertNull(item("storage", 1));
		assertEquals(num(player(), "maxHp"), num(player(), "hp"));
		Phone.press(Phone.LEFT_SOFT);
		// From the tabs, three presses of 6 turn page 0 to page 3.
		for (int i = 0; i < 3; i++) {
			Phone.press('6');
		}
		assertEquals("the achievements", 3, num(note(), "page"));
		MapJobsTest.pressUntil(Phone.RIGHT_SOFT, menuClosed);
	}

	// Left soft until the menu's focus is on tabs (0), the page (1) or the bag (2).
	static void focus(final int focus) {
		MapJobsTest.pressUntil(Phone.LEFT_SOFT, new Phone.Condition() {
			public boolean holds() {
				return num(note(), "focus") == focus;
			}
		});
	}

	// With the bag full, OK on a piece of equipment swaps it with the worn sword, which takes its
	// cell; OK on the worn piece then leaves it worn, as the bag has no cell for it. The bag is
	// filled with the chest's equipment boxes (chest.db 2) through the game's own addToStorage.
	@Test
	public void j1WithTheBagFullNoWornPieceIsLost() throws Throwable {
		// The previous test closed the menu without waiting for control.
		MapJobsTest.waitFor("control", MapJobsTest.control);
		MapJobsTest.pressUntil(Phone.LEFT_SOFT, menuOpen);
		// The menu reopens on the page i1 left it at (3); three presses of 4 bring it back to page
		// 0.
		focus(0);
		for (int i = 0; i < 3; i++) {
			Phone.press('4');
		}
		assertEquals("the bag page", 0, num(note(), "page"));
		focus(2);
		// The sword is in cell 2 again (g1) and the opened box in cell 3 (i1).
		Object sword = item("storage", 2), piece = item("storage", 3);
		// Wearing the sword again gives a worn piece for the swap below.
		Phone.press('6');
		Phone.press(Phone.FIRE);
		assertEquals(sword, item("equipped", 0));
		MapJobsTest.pressUntil(Phone.RIGHT_SOFT, menuClosed);
		// (method handles: reflection would build an accessor the MIDlet's class loader refuses)
		Class type = sword.getClass();
		MethodHandles.Lookup lookup = MethodHandles.publicLookup();
		MethodHandle full = lookup.unreflect(type.getMethod("isStorageFull"));
		MethodHandle make = lookup.unreflectConstructor(type.getConstructor());
		MethodHandle chest = lookup.unreflect(type.getMethod("initChest", int.class));
		MethodHandle add = lookup.unreflect(type.getMethod("addToStorage", type));
		// Boxes from chest entry 2 are added one at a time until isStorageFull, so the bag is
		// exactly full.
		while (!((Boolean) full.invokeWithArguments()).booleanValue()) {
			Object box = make.invokeWithArguments();
			chest.invokeWithArguments(box, 2);
			add.invokeWithArguments(box);
		}
		MapJobsTest.pressUntil(Phone.LEFT_SOFT, menuOpen);
		// The cursor may reopen elsewhere; 6 is pressed until it reaches cell 3.
		MapJobsTest.pressUntil('6', new Phone.Condition() {
			public boolean holds() {
				return num(grid(2), "cursor") == 3;
			}
		});
		assertEquals(piece, item("storage", 3));
		// With no free cell the sword can only go to the cell the piece leaves.
		Phone.press(Phone.FIRE);
		assertEquals(piece, item("equipped", 0));
		assertEquals("the sword in the piece's cell", sword, item("storage", 3));
		int attack = num(player(), "attack");
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(1, num(note(), "focus"));
		// Taking the piece off would need a free cell; with none it stays worn and attack is
		// unchanged.
		Phone.press(Phone.FIRE);
		assertEquals("still worn", piece, item("equipped", 0));
		assertEquals(attack, num(player(), "attack"));
		MapJobsTest.pressUntil(Phone.RIGHT_SOFT, menuClosed);
	}
}
