import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

// Node 2 is the flat level with one free agent on the cells' way. In play a cell goes for it and
// catches it: the agent is taken and carried by that cell, which is marked carrying; the cells
// walk home, and as the won round ends (state 8) the carrier drops the agent where it stands.
public class CreatureTest {
	@Test
	public void cellCatchesCarriesAndDropsTheAgent() throws Exception {
		GameDriver game = new GameDriver();
		// nodes 0 and 1 stand won and node 2 open, as in a saved game
		game.set("progress.levels[0].score", 6);
		game.set("progress.levels[1].score", 6);
		game.set("progress.levels[2].score", 4);
		game.openMap();
		// the first arrow selects node 0, up moves to node 1, right to node 2
		int[] keys = { -1, -1, -4 };
		for (int i = 0; i < keys.length; i++) {
			game.key(keys[i]);
			Thread.sleep(1500);
		}
		game.key(-5);
		assertTrue("node 2's level", game.await("progress.level", 2, 10000));
		// Exactly one agent, so agents[0] below is that agent.
		assertEquals("one free agent", 1, game.intValue("agentCount"));
		game.winLevel();
		assertTrue("the agent is taken", Boolean.TRUE.equals(game.value("agents[0].collected")));
		assertTrue("and carried", Boolean.TRUE.equals(game.value("agents[0].carried")));
		// Read only after carried is asserted, since carrier means nothing before that.
		int carrier = game.intValue("agents[0].carrier");
		assertTrue("its carrier is marked carrying", Boolean.TRUE.equals(game.value("creatures[" + carrier + "].released")));
		if (!game.await("creatures[" + carrier + "].mode", 8, 10000)) {
			fail("the carrier does not reach state 8");
		}
		// This holds only if the agent was moved. An agent dropped back at its start fails the
		// check.
		assertTrue("dropped away from its place", game.intValue("agents[0].x") != game.intValue("agents[0].startX"));
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
