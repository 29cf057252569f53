import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A level left with links comes back: node 5's bridge (built by keys) is kept in the level's
// record when the level is left for its menu (page 2), and exit and a new start of the node bring
// it back with its two moves spent; the cells cross it and the round is won.
public class LevelCacheTest {
	@Test
	public void levelLeftWithABridgeComesBackWithIt() throws Exception {
		GameDriver game = new GameDriver();
		// nodes 0-4 stand won and node 5 open, as in a saved game
		for (int level = 0; level <= 4; level++) {
			game.set("progress.levels[" + level + "].score", 6);
		}
		game.set("progress.levels[5].score", 4);
		game.openMap();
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
		// the key cursor down over the pit, fire builds
		int[] keys = { -2, -2, -5 };
		for (int i = 0; i < keys.length; i++) {
			game.key(keys[i]);
			Thread.sleep(1000);
		}
		assertEquals("the bridge built", 3, game.intValue("levelLinkCount"));
		// the right soft key leaves for page 2; its third entry (exit) gives the round up
		game.key(-7);
		assertTrue("the level's menu", game.await("page", 2, 10000));
		Thread.sleep(1500);
		for (int i = 0; i < 4; i++) {
			game.key(-2);
			Thread.sleep(400);
		}
		game.key(-5);
		assertTrue("the round given up", game.await("currentGameMode", 6, 5000));
		Thread.sleep(3000);
		// No build happens between leaving and starting again, so the three links can come only
		// from the kept record.
		game.startNode();
		Thread.sleep(1000);
		assertEquals("the bridge is back", 3, game.intValue("levelLinkCount"));
		assertEquals("its moves spent", 2, game.intValue("movesUsed"));
		// winLevel's fire presses start play on the kept bridge without a new build.
		game.winLevel();
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
