import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Node 4's level holds a bonus agent (tile type 13) on the cells' way. With node 4 won and node 5
// closed behind gate 0 (level 2), a cell catches the bonus in play: the bonus is saved, the round
// ends (state 7) and completes gate 0, which opens node 5 (score 3) in the saved progress; the
// round is left for the map, which plays the gate's steps.
public class BonusGateTest {
	@Test
	public void caughtBonusCompletesGateZero() throws Exception {
		GameDriver game = new GameDriver();
		// nodes 0-4 stand won and node 5 closed behind its gate, as in a saved game
		for (int level = 0; level <= 4; level++) {
			game.set("progress.levels[" + level + "].score", 6);
		}
		// Score 2 keeps node 5 closed. Completing the gate turns it into 3.
		game.set("progress.levels[5].score", 2);
		game.openMap();
		// the first arrow selects node 0, then up, right, up and up to node 4
		int[] keys = { -1, -1, -4, -1, -1 };
		for (int i = 0; i < keys.length; i++) {
			game.key(keys[i]);
			Thread.sleep(1500);
		}
		game.key(-5);
		assertTrue("node 4's level", game.await("progress.level", 4, 10000));
		assertTrue("its bonus agent", Boolean.TRUE.equals(game.value("agents[0].special")));
		// fire: intro (2) -> planning (0) -> play, where the cells go for the bonus
		for (int i = 0; i < 8 && (game.intValue("currentGameMode") == 2 || game.intValue("currentGameMode") == 0); i++) {
			game.key(-5);
			Thread.sleep(1500);
		}
		assertTrue("the round ends with the gate", game.await("currentGameMode", 6, 20000));
		// Bit 0 records this level's bonus.
		assertEquals("the bonus is saved", 1, game.intValue("progress.bonusFound") & 1);
		assertEquals("node 5 open in the saved progress", 3, game.intValue("progress.levels[5].score"));
		// the round is left for its map, which shows gate 0's text (180); fire confirms it and the
		// map marks the gate completed
		assertTrue("back on the map", game.await("page", 13, 20000));
		// Fire is pressed only until the gate bit appears, at most ten times. The number of texts
		// to confirm is not fixed here.
		for (int i = 0; i < 10 && (game.intValue("progress.completedFlags") & 1) == 0; i++) {
			Thread.sleep(1500);
			game.key(-5);
		}
		assertEquals("gate 0 completed", 1, game.intValue("progress.completedFlags") & 1);
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
