import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

// The main menu's pages as a player uses them: back opens and closes the quit prompt; a tap opens
// the options, whose sound switch is saved in the record store ropt; back returns to the main
// menu, and the quit prompt's left soft key ends the MIDlet. The page's list keeps no more tile
// values than it sets.
public class MenuTest {
	@Test
	public void optionsAreSavedAndQuitEndsTheGame() throws Exception {
		GameDriver game = new GameDriver();
		// Fire brings up the main menu.
		game.key(-5);
		Thread.sleep(3000);
		// back on the main menu opens the quit prompt (page 5), and back there closes it again
		game.key(-7);
		assertTrue("quit prompt", game.await("page", 5, 10000));
		Thread.sleep(2000);
		game.key(-7);
		assertTrue("quit prompt closed", game.await("pageStackTop", 0, 10000));
		// the menu's list holds its frame in tile values 1 to 5, each set twice as the page is laid
		// out: six values with the node's kind (0), not one more run for each call; the main menu
		// (page kind 0) is in one of the two page buffers
		int list = game.intValue("dialogs[" + (game.intValue("dialogs[0].kind") == 0 ? 0 : 1) + "].slots[1]");
		// Node id to layer index, then that layer's tile-value count: exactly 6, so a repeated run
		// for a call would raise it.
		assertEquals("tile values on the list", 6, game.intValue("layers[" + game.value("nodeSlotsById[" + list + "]") + "].valueCount"));
		Thread.sleep(3000);
		game.tap(120, 110);
		assertTrue("a tap on the options entry opens page 4", game.await("page", 4, 10000));
		Thread.sleep(3000);
		// a tap on the sound switch (the first entry, once the page is in) switches the sound on
		game.tap(140, 38);
		Thread.sleep(1000);
		// With false the store must already exist or openRecordStore throws; record 1 is the first
		// record.
		byte[] saved = RecordStore.openRecordStore("ropt", false).getRecord(1);
		assertEquals("sound switch saved", 1, saved[0]);
		game.key(-7);
		assertTrue("back to the main menu", game.await("pageStackTop", 0, 10000));
		Thread.sleep(3000);
		game.key(-7);
		assertTrue("quit prompt", game.await("page", 5, 10000));
		Thread.sleep(2000);
		game.key(-6);
		// Polls up to 10 s (100 x 100 ms) for the game thread to clear.
		for (int i = 0; i < 100 && game.value("thread") != null; i++) {
			Thread.sleep(100);
		}
		assertEquals("the MIDlet ends: its game thread is gone", null, game.value("thread"));
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
