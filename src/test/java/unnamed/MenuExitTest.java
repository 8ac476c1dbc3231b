package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Leaving the game from the main menu ends the MIDlet, so it has a MIDlet of its own.
public class MenuExitTest {

	// Exit asks (state 5), "no" returns; the more free games page (state 7) opens the script's exit
	// address on confirm, and its exit ends the program through BeginMidlet.
	@Test
	public void exitAsksAndTheMoreFreeGamesPageOpensItsAddressThenQuits() {
		// This class has no @BeforeClass of its own, so it boots the game to the main menu here.
		MenuJobsTest.boot();
		MenuJobsTest.choose(9);
		MenuJobsTest.waitForState(5);
		Phone.press(Phone.LEFT_SOFT);
		MenuJobsTest.choose(8);
		MenuJobsTest.waitForState(7);
		Phone.press(Phone.LEFT_SOFT);
		MenuJobsTest.waitForUrl("http://localhost:8080/more");
		// Right soft on this page quits the game, and Phone.press skips the key release once the
		// MIDlet is gone.
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// The game has ended once BeginMidlet is no longer the current MIDlet.
				return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("basic.BeginMidlet");
			}
		}, 3000));
	}
}
