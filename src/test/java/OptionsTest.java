import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The options page (4) as a player uses it: sound on, vibration off, volume down a step and the
// sound mode on two steps, by keys and taps; each is saved in ropt, and a restart with the same
// record store brings them back, the sound playing at once.
public class OptionsTest {
	@Test
	public void optionsComeBackAfterARestart() throws Exception {
		GameDriver game = new GameDriver();
		game.key(-5);
		assertTrue("main menu", game.await("menuCount", 0, 20000));
		Thread.sleep(3000);
		game.tap(120, 110);
		assertTrue("options", game.await("page", 4, 10000));
		Thread.sleep(1500);
		// the first arrow only switches to key mode; right switches the sound on (volume 64)
		int[] keys = { -4, -4, -2, -4, -2, -3, -2, -4 };
		for (int i = 0; i < keys.length; i++) {
			game.key(keys[i]);
			Thread.sleep(500);
		}
		assertEquals("sound on", 1, game.intValue("levelData[0]"));
		assertEquals("vibration off", 0, game.intValue("levelData[1]"));
		assertEquals("volume one step down", 56, game.intValue("levelData[2]"));
		assertEquals("sound mode 1", 1, game.intValue("levelData[5]"));
		Thread.sleep(5000);
		game.restart();
		Thread.sleep(3000);
		assertEquals("sound on", 1, game.intValue("levelData[0]"));
		assertEquals("vibration off", 0, game.intValue("levelData[1]"));
		assertEquals("volume", 56, game.intValue("levelData[2]"));
		assertEquals("sound mode", 1, game.intValue("levelData[5]"));
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
