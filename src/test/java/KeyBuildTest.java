import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Node 5's pit bridged by keys: in planning the arrows move the key cursor over the pit and fire
// adds a unit there with its two links to the anchors (two of the level's four moves), where the
// play button no longer takes fire. Play (its button) starts the physics and the cells cross.
public class KeyBuildTest {
	@Test
	public void bridgeBuiltByKeysWinsThePitLevel() throws Exception {
		GameDriver game = new GameDriver();
		// nodes 0-4 stand won and node 5 open, as in a saved game
		for (int level = 0; level <= 4; level++) {
			game.set("progress.levels[" + level + "].score", 6);
		}
		game.set("progress.levels[5].score", 4);
		game.openMap();
		// As in startNode, the first tap after keys only switches to pointer mode.
		game.tap(200, 228);
		Thread.sleep(1000);
		game.tap(200, 228);
		Thread.sleep(2500);
		game.startNode();
		for (int i = 0; i < 8 && game.intValue("currentGameMode") != 0; i++) {
			game.key(-5);
			Thread.sleep(1500);
		}
		Thread.sleep(3000);
		// the first arrow turns the key cursor on at the view's centre; two presses bring it down
		// to the anchors' height over the pit
		game.key(-2);
		Thread.sleep(500);
		game.key(-2);
		Thread.sleep(1000);
		game.key(-5);
		Thread.sleep(1000);
		assertEquals("two moves spent", 2, game.intValue("movesUsed"));
		assertEquals("the two new links beside the anchors' own", 3, game.intValue("levelLinkCount"));
		for (int i = 0; i < 3 && game.intValue("currentGameMode") != 1; i++) {
			// Tapped rather than fired, because the play button no longer takes fire after the
			// build. Stops once mode 1 begins.
			game.tap(24, 173);
			Thread.sleep(1000);
		}
		assertTrue("won", game.await("page", 17, 30000));
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
