package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StartTest {

	// begin.s runs the logo, asks about music (left soft: on) and opens the menu script.
	@Test
	public void theMidletBootsThroughTheLogoToTheMainMenu() {
		Phone.bootToMenu();
		Object menu = Phone.read("unnamed.GameConfig", "menuScreen");
		Object boot = ((Vector) Phone.read("unnamed.SceneManager", "interpreters")).elementAt(0);
		assertEquals(0, ((Number) Phone.read(boot, "depth")).intValue());
		assertEquals(60, ((Number) Phone.read("unnamed.GameConfig", "musicVolume")).intValue());
		assertEquals(2, ((Number) Phone.read("unnamed.MainMenuScreen", "menuState")).intValue());
		assertEquals(10, ((Number) Phone.read(menu, "menuCount")).intValue());
		assertEquals(0, ((Number) Phone.read(menu, "selected")).intValue());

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
}
