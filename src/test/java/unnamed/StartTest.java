package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StartTest {

	static final int LEFT_SOFT = -6, RIGHT = -4;

	// begin.s runs the logo, asks about music (left soft: on) and opens the menu script.
	@Test
	public void theMidletBootsThroughTheLogoToTheMainMenu() {
		Phone.start("basic.BeginMidlet");
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				Object logo = Phone.read("unnamed.GameConfig", "logoScreen");
				return logo != null && ((Number) Phone.read(logo, "mode")).intValue() == 3;
			}
		}, 10000));
		Phone.press(LEFT_SOFT);
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				Vector screens = (Vector) Phone.read("unnamed.GameConfig", "screens");
				return screens.contains(Phone.read("unnamed.GameConfig", "menuScreen"));
			}
		}, 5000));
		Object menu = Phone.read("unnamed.GameConfig", "menuScreen");
		Object boot = ((Vector) Phone.read("unnamed.SceneManager", "interpreters")).elementAt(0);
		assertEquals(0, ((Number) Phone.read(boot, "depth")).intValue());
		assertEquals(60, ((Number) Phone.read("unnamed.GameConfig", "musicVolume")).intValue());
		assertEquals(2, ((Number) Phone.read("unnamed.MainMenuScreen", "menuState")).intValue());
		assertEquals(7, ((Number) Phone.read(menu, "menuCount")).intValue());
		assertEquals(0, ((Number) Phone.read(menu, "selected")).intValue());

		Phone.press(RIGHT);
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				Object menu = Phone.read("unnamed.GameConfig", "menuScreen");
				return !((Boolean) Phone.read(menu, "isMoving")).booleanValue();
			}
		}, 2000));
		assertEquals(1, ((Number) Phone.read(menu, "selected")).intValue());
		Object sprite = Phone.read(menu, "mainSprite");
		assertEquals(1, ((Number) Phone.read(sprite, "action")).intValue());
	}
}
