/*
 * Checks the game's item and hero rules by calling its classes directly: stack and bag limits,
 * depot capacity, equipping, experience and missions. The device starts once with an empty MIDlet
 * and the item tables load once. Each test then starts from a fresh bag, because the item state is
 * static and would otherwise carry over.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules under the item jobs, on the item tables of the game (physic.db, chest.db).
public class ItemRulesTest {

	@BeforeClass
	public static void startDevice() {
		Phone.start(BlankMidlet.class.getName());
		Item.loadProNames();
		Item.loadAttributePoints();
	}

	@Before
	public void emptyBags() {
		Item.bag = new Item[21];
		Item.bagSlotsUsed = 0;
		Item.initBags();
	}

	@Test
	public void goodsStackTo99AndTheBagOfAKindHolds35Stacks() {
		// 100 goods of id 2 fill one stack to 99 and start a second stack of 1, yet countItems
		// still counts all 100.
		for (int i = 0; i < 100; i++) {
			assertTrue(Item.addToStorage(Item.create(2)));
		}
		assertEquals(99, Item.storage[0].quantity);
		assertEquals(1, Item.storage[1].quantity);
		assertEquals(100, Item.countItems(Item.KIND_TASK, 2));
		// taskCount counts stacks, so at 34 the kind still has room and at 35 getFullMessage
		// reports it full.
		while (Item.taskCount < 34) {
			Item.addToStorage(Item.create(2));
		}
		assertNull(Item.getFullMessage(Item.KIND_TASK));
		while (Item.taskCount < 35) {
			Item.addToStorage(Item.create(2));
		}
		assertEquals("任务背包已满", Item.getFullMessage(Item.KIND_TASK));
	}

	@Test
	public void theDepotHolds21Things() {
		for (int i = 0; i < 21; i++) {
			assertTrue(Item.addToBag(sword()));
		}
		assertEquals("仓库已满", Item.getFullMessage(5));
		assertFalse(Item.addToBag(sword()));
	}

	static Item sword() {
		Item item = new Item();
		item.initChest(1);
		return item;
	}

	@Test
	public void equippingAddsTheBonusesAndTakingOffRemovesThem() {
		GameState hero = new GameState(null);
		hero.applyMode((byte) 0);
		GameWorld.player = hero;
		int attack = hero.attack;
		int defense = hero.defense;
		Item first = sword();
		Item.addToStorage(first);
		Item.equip(hero, 0, first, 0);
		assertEquals(attack + 10, hero.attack);
		assertEquals(defense + 5, hero.defense);
		assertNull(Item.storage[0]);

		Item second = sword();
		// enhance raises the second sword's attack by one, so wearing it gives +11 instead of +10.
		second.enhance();
		Item.addToStorage(second);
		Item.equip(hero, 0, second, 0);
		assertSame("the first goes back to the bag, in the second's cell", first, Item.storage[0]);
		assertEquals(attack + 11, hero.attack);

		// Equipping null takes the worn sword off, and it goes to cell 1, the first free cell,
		// because cell 0 already holds the first sword.
		Item.equip(hero, 0, null, 0);
		assertEquals(attack, hero.attack);
		assertEquals(defense, hero.defense);
		assertSame(second, Item.storage[1]);
	}

	@Test
	public void experienceCarriesOverLevelsAndStrengthAddsAttack() {
		GameState hero = new GameState(null);
		hero.applyMode((byte) 0);
		int points = GameState.skillPoints;
		// 1000 experience: 300 reaches level 2, 600 more reaches level 3 and 100 is left over,
		// with one skill point for each level.
		hero.addExp(300 + 600 + 100);
		assertEquals(3, hero.level);
		assertEquals(100, hero.exp);
		assertEquals(points + 2, GameState.skillPoints);
		int attack = hero.attack;
		hero.addForce(3);
		assertEquals(attack + 3 * GameState.attackPerPoint, hero.attack);
	}

	@Test
	public void aMissionOfTwoGoodsIsDoneWhenBothAreIn() throws Exception {
		Stats m = new Stats();
		m.itemCount = 2;
		m.itemIds = new byte[] {2, 3};
		m.itemNeed = new byte[] {2, 1};
		m.itemHave = new byte[2];
		GameWorld.missions.addElement(m);
		// onItemCollected is private, so the test reaches it by reflection.
		Method collected = GameWorld.class.getDeclaredMethod("onItemCollected", new Class[] {Item.class, boolean.class});
		collected.setAccessible(true);
		collected.invoke(null, new Object[] {Item.create(2), Boolean.TRUE});
		collected.invoke(null, new Object[] {Item.create(2), Boolean.TRUE});
		assertFalse(m.done);
		collected.invoke(null, new Object[] {Item.create(3), Boolean.TRUE});
		assertTrue(m.done);
		GameWorld.missions.removeElement(m);
	}
}
