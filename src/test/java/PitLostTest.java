import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

// Node 5's pit is wider than the cells can cross. Played without building, the cells stop at its
// edge; once none moves on, the round ends and is lost: the lost round's page (16) opens, tells why
// and shows its banner.
public class PitLostTest {
	@Test
	public void pitLevelPlayedWithoutBridgeIsLost() throws Exception {
		GameDriver game = new GameDriver();
		// nodes 0-4 stand won and node 5 open, as in a saved game
		for (int level = 0; level <= 4; level++) {
			game.set("progress.levels[" + level + "].score", 6);
		}
		game.set("progress.levels[5].score", 4);
		game.openMap();
		// node 5 is at the map's bottom edge: switch to pointer mode, select it, play it
		game.tap(200, 228);
		Thread.sleep(1000);
		game.tap(200, 228);
		Thread.sleep(2500);
		game.startNode();
		assertEquals("the pit level", 5, game.intValue("currentLevelIndex"));
		// fire through the intro and planning into play, building nothing
		for (int i = 0; i < 10 && game.intValue("currentGameMode") != 1; i++) {
			game.key(-5);
			Thread.sleep(1500);
		}
		assertEquals("nothing built", 0, game.intValue("movesUsed"));
		// The loss comes only once no cell moves on; 30 s bounds the wait.
		if (!game.await("page", 16, 30000)) {
			fail("not lost: round state " + game.value("currentGameMode") + ", page " + game.value("pageStack[" + game.value("pageStackTop") + "]"));
		}
		// the page tells why the round was lost (roundLossReason, 0 to 4): its heading is text 207 + 2 * why
		String heading = "L" + (207 + 2 * game.intValue("roundLossReason"));
		boolean shown = false;
		for (int i = 0; i < 250; i++) {
			// Free layers are skipped so a stale name left in one cannot pass.
			shown |= !Boolean.TRUE.equals(game.value("layers[" + i + "].free")) && heading.equals(game.value("layers[" + i + "].name"));
		}
		assertTrue("the page's heading is " + heading, shown);
		// under the text its banner's icon drops, then now and then lets fall a piece (effect 28,
		// bursting as 29 on the banner's base)
		boolean falls = false;
		// Polls for 5 s (50 x 100 ms), since a piece falls only now and then.
		for (int t = 0; t < 50 && !falls; t++, Thread.sleep(100)) {
			for (int i = 0; i < game.intValue("effectPools[0].capacity"); i++) {
				falls |= ((Number) game.value("effectPools[0].types[" + i + "]")).intValue() == 28;
			}
		}
		assertTrue("the banner lets a piece fall", falls);
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
