/*
 * Checks that ConfigReader loads a classpath resource into keys read with getInt and an int
 * default, and that load returns false for a resource that does not exist.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigReaderTest {

	@Test
	public void readsTrimmedKeyValueLinesSkippingCommentsWithTheLaterDuplicateWinning() {
		ConfigReader config = new ConfigReader();
		assertTrue(config.load("/test-config.ini"));
		assertEquals(3, config.getInt("speed", 5));
		assertEquals(7, config.getInt("level", 5));
		// The key "; level" is not found, so getInt returns the default of 5.
		assertEquals(5, config.getInt("; level", 5));
	}

	@Test
	public void aMissingFileIsNotLoaded() {
		assertFalse(new ConfigReader().load("/no-such.ini"));
	}
}
