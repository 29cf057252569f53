import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

// A new game over a saved one, as a player starts it: the main menu's new-game entry (item 1)
// asks in the yes/no popup; "no" keeps the progress, "yes" clears it (node 0 open, the others
// locked, and so saved in mainSave) and opens the world map.
public class NewGameTest {
	@Test
	public void newGameAsksAndClearsTheSavedProgress() throws Exception {
		GameDriver game = new GameDriver();
		// the saved game: node 0 won, node 1 open
		game.set("progress.levels[0].score", 6);
		game.set("progress.levels[1].score", 4);
		game.key(-5);
		// Screen 0 is the main menu; -9 below is the yes/no popup.
		assertTrue("main menu", game.awaitScreen(0, 20000));
		game.tap(120, 74);
		assertTrue("new game asks", game.awaitScreen(-9, 10000));
		// -7 answers no here; -5 below answers yes.
		game.key(-7);
		assertTrue("no: back on the main menu", game.awaitScreen(0, 10000));
		assertEquals("no keeps the progress", 6, game.intValue("progress.levels[0].score"));
		game.tap(120, 74);
		assertTrue("new game asks again", game.awaitScreen(-9, 10000));
		game.key(-5);
		assertTrue("yes opens the map", game.await("page", 13, 10000));
		assertEquals("node 0 open, not won", 4, game.intValue("progress.levels[0].score"));
		assertEquals("node 1 locked", 0, game.intValue("progress.levels[1].score"));
		// mainSave: 14 ints, then per level two booleans and its score
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("mainSave", false).getRecord(1)));
		// 14 ints are 56 bytes, plus level 0's two booleans make 58, so the next int is level 0's
		// score.
		saved.skipBytes(58);
		assertEquals("saved: node 0 open, not won", 4, saved.readInt());
		// Each level takes 6 bytes; skipping level 1's two booleans reaches its score.
		saved.skipBytes(2);
		assertEquals("saved: node 1 locked", 0, saved.readInt());
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
