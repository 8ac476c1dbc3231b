package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The combat jobs as a player plays them, one after the other on one game: the town's door to the
 * arena starts a dungeon run (gamess/arena); the archer's arrows fell the hero, who revives; his
 * sword kills the archer, which drops gold; the second wave, then the boss (gamess/arenaboss), who
 * takes the hero's skill and falls; the run's grade and rewards (gamess/arenawin).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatJobsTest {

	@BeforeClass
	public static void boot() {
		// Booted once for the whole class; every test shares this one game.
		Phone.bootToMenu();
	}

	static Object read(String field) {
		return MapJobsTest.read(field);
	}

	static int num(Object owner, String field) {
		return MapJobsTest.num(owner, field);
	}

	static int num(String field) {
		return MapJobsTest.num(field);
	}

	static Object player() {
		return read("player");
	}

	static Vector enemies() {
		return (Vector) read("enemies");
	}

	static Object enemy() {
		return enemies().elementAt(0);
	}

	static Object battle() {
		return Phone.read(read("GameConfig.mapScreen"), "battle");
	}

	static void waitFor(String what, Phone.Condition condition) {
		assertTrue(what, Phone.waitFor(condition, 10000));
	}

	// Holds FIRE, the hero facing up the arena's middle column, until the enemy there has fallen.
	static void killTheEnemy() {
		final Object enemy = enemy();
		// The enemy object itself is watched, not slot 0, because a new wave may fill that slot.
		assertTrue(Phone.hold(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return !enemies().contains(enemy);
			}
		}, 10000));
	}

	// Start, an empty slot, then from the town's start up a tile and left into the arena's door in
	// the west wall (tile (3, 3)).
	@Test
	public void a1TheArenaDoorStartsADungeonRun() {
		MapJobsTest.startNewGame();
		assertTrue(Phone.hold(Phone.UP, new Phone.Condition() {
			public boolean holds() {
				return num(player(), "y") <= 80;
			}
		}, 2000));
		assertTrue(Phone.hold(Phone.LEFT, new Phone.Condition() {
			public boolean holds() {
				return "/map/arena.m".equals(read("nextMapName"));
			}
		}, 8000));
		waitFor("control", MapJobsTest.control);
		// The arena places the hero at (120, 240) facing the single archer; the fight has not
		// started yet.
		assertEquals(120, num(player(), "x"));
		assertEquals(240, num(player(), "y"));
		assertEquals(1, enemies().size());
		assertEquals("弓手", Phone.read(enemy(), "name"));
		assertNotNull(battle());
		assertFalse(((Boolean) Phone.read(battle(), "started")).booleanValue());
	}

	// The archer shoots down the column: each arrow takes 25 (attack 30 against armour 5). At 0 HP
	// the script's judge asks; "revive" gives the hero his HP back and control.
	@Test
	public void b1ArrowsFellTheHeroAndHeRevives() {
		waitFor("an arrow", new Phone.Condition() {
			public boolean holds() {
				return num(player(), "hp") < 100;
			}
		});
		// 100 - 25 = 75: one arrow, attack 30 against armour 5.
		assertEquals(75, num(player(), "hp"));
		assertTrue("fallen", Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// Vector.toString of the judge's two choices; the first one, revive, is what FIRE
				// picks below.
				return "[复活, 回城]".equals(read("MessageBox.items").toString());
			}
		}, 15000));
		assertEquals(0, num(player(), "hp"));
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return num(player(), "hp") == 100;
			}
		});
		waitFor("control", MapJobsTest.control);
		assertEquals(0, num(player(), "state"));
		assertEquals("revived on the spot", "/map/arena.m", read("nextMapName"));
		assertEquals("watched again", 0, num("heroFloor"));
	}

	// A script that changes the look of an enemy id not in the fight leaves the archer's look (one
	// given here: no shipped script gives one) alone.
	@Test
	public void b2TheLookOfAnAbsentEnemyLeavesTheArchersAlone() throws Exception {
		Object archer = enemy();
		Object look = Phone.read(archer, "sprite");
		Phone.write(archer, "lookSprite", look);
		assertTrue("the script went on", MapJobsTest.runScript("lookOfNoEnemy", 1));
		assertSame(look, Phone.read(archer, "lookSprite"));
		Phone.write(archer, "lookSprite", null);
	}

	// The sword: each press of FIRE swings once and sends a shot up the column; a hit takes 19 to
	// 21 (power 20). Every third swing in a row ends the combo, and the hero keeps control. The
	// archer falls at 0 HP, counts for the run and drops its 5 gold, which the hero picks up.
	@Test
	public void c1TheSwordKillsTheArcherWhichDropsGold() {
		final Object archer = enemy();
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return num(archer, "hp") < 40;
			}
		});
		int hp = num(archer, "hp");
		// The archer starts at 40 HP. One hit leaves 19 to 21; two hits before the check (38 to 42
		// damage) leave 2 or less.
		assertTrue("damage " + (40 - hp), hp >= 19 && hp <= 21 || hp <= 2);
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return !enemies().contains(archer);
			}
		});
		assertEquals(0, num(archer, "hp"));
		// Here killScore counts kills; g1 expects 150 points for the three kills at 50 each.
		assertEquals(1, num(battle(), "killScore"));
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return num(player(), "state") == 8;
			}
		});
		waitFor("the combo's end, the hero keeping control", new Phone.Condition() {
			public boolean holds() {
				return num(player(), "comboHits") == 0 && MapJobsTest.control.holds();
			}
		});
		final Vector items = (Vector) read("items");
		assertEquals(1, items.size());
		assertEquals(5, num(items.elementAt(0), "value"));
		// Walking up the column onto the dropped gold picks it up.
		assertTrue(Phone.hold(Phone.UP, new Phone.Condition() {
			public boolean holds() {
				return items.size() == 0;
			}
		}, 5000));
		// A new game starts with no gold, so the archer's 5 is all there is.
		assertEquals(5, num("Item.gold"));
		assertEquals(1, num(battle(), "itemScore"));
	}

	// setRepetition(1, 100%, arenaboss.s): the cleared field brings one more wave at the site, an
	// archer with 80 HP; clearing that one ends the waves and the script brings the boss. A passive
	// skill that heals a flat 10 HP on a hit (trigger.db, which the game does not ship: one made
	// here, sure to trigger, then cooling down) heals the hero, kept from the arrows, by 10.
	@Test
	public void d1TheNextWaveThenTheBoss() throws Exception {
		waitFor("the second wave", new Phone.Condition() {
			public boolean holds() {
				return enemies().size() == 1 && num(enemy(), "state") == 0;
			}
		});
		assertEquals(1, num("repetitionRound"));
		assertEquals(80, num(enemy(), "maxHp"));
		assertEquals(144, num(enemy(), "y"));
		Object skill = Phone.type("unnamed.SkillData").newInstance();
		// A cooldown of 1000 keeps the skill from triggering a second time during this test.
		Phone.write(skill, "maxValue", new Integer(1000));
		Object heal = Phone.type("unnamed.SkillEffect").getConstructor(new Class[] { Phone.type("unnamed.GameWorld"),
				Phone.type("unnamed.RouteActor") }).newInstance(new Object[] { null, player() });
		Phone.write(heal, "triggerChance", new Integer(100));
		Phone.write(heal, "statEffects", new short[][] { { 2, 0, 10 } }); // HP, flat, 10
		Phone.type("unnamed.GameWorld").getField("skillBuffOn").set(null, new boolean[1]);
		Phone.type("unnamed.GameWorld").getField("skillBuffs").set(null, new Object[][] { { skill, heal } });
		// Invincible, so arrows cannot change HP while 60 -> 70 is checked.
		Phone.write(player(), "invincible", Boolean.TRUE);
		Phone.write(player(), "hp", new Integer(60));
		killTheEnemy();
		// 60 + 10 = 70; scaling by max HP would give 60 + 10 x 100.
		assertEquals("10 healed, not 10 x max HP", 70, num(player(), "hp"));
		// A value above 0 means the skill is cooling down after triggering once.
		assertTrue("once", num(skill, "value") > 0);
		// The buff, invincibility and full HP are put back so later tests start clean.
		Phone.type("unnamed.GameWorld").getField("skillBuffs").set(null, null);
		Phone.write(player(), "invincible", Boolean.FALSE);
		Phone.write(player(), "hp", new Integer(100));
		waitFor("the boss", new Phone.Condition() {
			public boolean holds() {
				return enemies().size() == 1 && num(enemy(), "id") == 9;
			}
		});
		// The boss arrives as the second repetition.
		assertEquals(2, num("repetitionRound"));
		assertTrue("the waves are won", ((Boolean) read("wavesWon")).booleanValue());
		assertEquals("山大王", Phone.read(enemy(), "name"));
	}

	// Key 3 casts slot 0's skill: 20 MP, the cast, then a shot that hits every enemy on screen
	// (150%) and a flash; the skill cools down for 24 frames and cannot be cast meanwhile.
	@Test
	public void e1Key3CastsTheSkillWhichCoolsDown() {
		final Object boss = enemy();
		Phone.press('3');
		final Object skill = ((Object[]) read("BoxDrawer.skills"))[0];
		assertEquals(24, num(skill, "maxValue"));
		assertTrue(num(skill, "value") > 0);
		// 100 - 20 = 80 MP after one cast.
		assertEquals(80, num(player(), "mp"));
		waitFor("the skill's hit", new Phone.Condition() {
			public boolean holds() {
				return num(boss, "hp") < 120;
			}
		});
		Phone.press('3');
		// While the skill cools down the press does nothing, so MP stays at 80.
		assertEquals("cooling down", 80, num(player(), "mp"));
		Phone.Condition cooled = new Phone.Condition() {
			public boolean holds() {
				return num(skill, "value") == 0 && read("playerSkill") == null;
			}
		};
		waitFor("cooled down", cooled);
		assertFalse(((Boolean) Phone.read(player(), "locked")).booleanValue());
		assertTrue(MapJobsTest.control.holds());
		// Cast facing left from the west edge, the shot lands off screen: control comes back too.
		assertTrue(Phone.hold(Phone.LEFT, new Phone.Condition() {
			public boolean holds() {
				return num(player(), "x") <= 24;
			}
		}, 5000));
		Phone.press('3');
		// 80 - 20 = 60 after the second cast.
		assertEquals(60, num(player(), "mp"));
		waitFor("cooled down", cooled);
		assertFalse(((Boolean) Phone.read(player(), "locked")).booleanValue());
		// Back to x 120, the column f1 expects the hero in.
		assertTrue(Phone.hold(Phone.RIGHT, new Phone.Condition() {
			public boolean holds() {
				return num(player(), "x") >= 120;
			}
		}, 5000));
	}

	// The boss walks at the hero and casts its skill (active.db 13) when he keeps away (beyond its
	// guard range); it falls to the sword, and its judge runs arenawin.s, which shows the grade.
	@Test
	public void f1TheBossCastsAndFalls() {
		final Object boss = enemy();
		final int y = num(boss, "y");
		waitFor("the boss walks", new Phone.Condition() {
			public boolean holds() {
				return num(boss, "y") > y;
			}
		});
		assertTrue("the boss casts", Phone.hold(Phone.DOWN, new Phone.Condition() {
			public boolean holds() {
				return read("activeEffect") != null;
			}
		}, 8000));
		assertEquals(17, num(read("activeEffect"), "skillType"));
		assertEquals(3, num(boss, "state"));
		// Turns the hero back up after walking down, so the sword's shots head for the boss.
		Phone.press(Phone.UP);
		killTheEnemy();
		assertEquals(0, num(boss, "hp"));
		assertTrue(((Boolean) read("bossBeaten")).booleanValue());
		waitFor("the run's grade", new Phone.Condition() {
			public boolean holds() {
				return ((Boolean) Phone.read(battle(), "started")).booleanValue();
			}
		});
	}

	// The grade: time / 10 + 50 a kill + 100 an item - 10 a hit taken, the best of 0/100/200/400
	// it reaches. OK pays the chest's sword, the experience and the gold; OK again closes the view
	// and the script goes on: the north gate leads back to the town.
	@Test
	public void g1TheRunsGradeAndRewardThenTheScriptGoesOn() {
		Object run = battle();
		assertEquals(150, num(run, "killScore"));
		// Example: timeScore 30, itemScore 100, hurtScore 40 gives 30 + 150 + 100 - 40 = 240,
		// which is grade 2.
		int total = num(run, "timeScore") + 150 + num(run, "itemScore") - num(run, "hurtScore");
		// A negative total is shown as 0. The grade uses the raw total, and anything under 100 is
		// grade 0 either way.
		assertEquals(Math.max(0, total), num(run, "totalScore"));
		int grade = total >= 400 ? 3 : total >= 200 ? 2 : total >= 100 ? 1 : 0;
		assertEquals(grade, num(run, "grade"));
		int exp = num(player(), "exp");
		int gold = num("Item.gold");
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return num(battle(), "state") == 1;
			}
		});
		// The reward is 100 experience and 2 gold on top of what the hero had before OK.
		assertEquals("reward 100 at factor 10", exp + 100, num(player(), "exp"));
		assertEquals(gold + 2, num("Item.gold"));
		assertTrue("the chest's item", Arrays.asList((Object[]) read("Item.storage")).contains(Phone.read(run, "rewardItem")));
		MapJobsTest.pressUntil(Phone.FIRE, new Phone.Condition() {
			public boolean holds() {
				return !((Boolean) Phone.read(battle(), "started")).booleanValue();
			}
		});
		waitFor("the script goes on", new Phone.Condition() {
			public boolean holds() {
				return ((Vector) read("hotspots")).contains("back");
			}
		});
		waitFor("control", MapJobsTest.control);
	}

	// A script asks for the HP of the fallen boss (id 9), gone from the enemies: 0 percent, and
	// the game goes on.
	@Test
	public void h1TheHpOfAFallenEnemyIsNone() throws Exception {
		assertTrue("0 percent, and the script went on", MapJobsTest.runScript("hpOfNoEnemy", 4));
		waitFor("control", MapJobsTest.control);
	}

	// A script that sets the boss state of an enemy id not on the map changes nothing and goes on.
	@Test
	public void h2TheBossStateOfAnAbsentEnemyIsNoCrash() throws Exception {
		assertTrue("the script went on", MapJobsTest.runScript("bossStateOfNoEnemy", 2));
		waitFor("control", MapJobsTest.control);
	}
}
