import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

// The options page (4) as a player uses it: sound on, vibration off, the volume and the sound mode
// stepped by keys; each is saved in ropt, and a restart with the same record store brings them
// back, the sound mode handed on and the menu's sound playing at once.
public class OptionsTest {
	@Test
	public void optionsComeBackAfterARestart() throws Exception {
		GameDriver game = new GameDriver();
		game.key(-5);
		assertTrue("main menu", game.await("pageStackTop", 0, 20000));
		Thread.sleep(3000);
		game.tap(120, 110);
		assertTrue("options", game.await("page", 4, 10000));
		Thread.sleep(1500);
		// the first arrow only switches to key mode, the second focuses the sound switch; right:
		// sound on (volume 64); down, right: vibration off; down, right twice: volume 64 -> 0 -> 8;
		// down, right twice: sound mode 0 -> 2
		int[] keys = { -4, -4, -4, -2, -4, -2, -4, -4, -2, -4, -4 };
		for (int i = 0; i < keys.length; i++) {
			game.key(keys[i]);
			Thread.sleep(500);
		}
		// Byte 0 sound, 1 vibration, 2 volume, 5 sound mode; bytes 3 and 4 stay 0 here.
		byte[] options = { 1, 0, 8, 0, 0, 2 };
		assertArrayEquals("options set", options, (byte[]) game.value("optionBytes"));
		// The saved record must equal the in-memory bytes byte for byte.
		assertArrayEquals("options saved", options, RecordStore.openRecordStore("ropt", false).getRecord(1));
		// back to the main menu, its quit prompt, and the left soft key ends the MIDlet
		int[] quit = { -7, -7, -6 };
		for (int i = 0; i < quit.length; i++) {
			game.key(quit[i]);
			// 3 s each, so every page change finishes before the next key.
			Thread.sleep(3000);
		}
		assertEquals("the game ends", null, game.value("thread"));
		// Same record store, so the restart reads ropt back.
		game.restart();
		Thread.sleep(3000);
		assertArrayEquals("options restored", options, (byte[]) game.value("optionBytes"));
		assertEquals("sound mode handed on", 2, game.intValue("soundMode"));
		assertTrue("the menu's sound plays at once", game.value("mediaPlayer") != null);
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
