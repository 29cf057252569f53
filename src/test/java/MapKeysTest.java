import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The world map by keys: with node 0 won (a saved score) nodes 0 and 1 are open; the first arrow
// selects node 0, up moves to node 1 and fire starts node 1's level.
public class MapKeysTest {
	@Test
	public void arrowsMoveBetweenNodesAndFireStartsOne() throws Exception {
		GameDriver game = new GameDriver();
		// 6 marks node 0 won and 4 node 1 open, so up has a node to move to.
		game.set("progress.levels[0].score", 6);
		game.set("progress.levels[1].score", 4);
		game.openMap();
		game.key(-1);
		Thread.sleep(1500);
		assertEquals("the first arrow selects node 0", 0, game.intValue("worldState.selectedIndex"));
		// Now in key mode, a second up press moves the selection.
		game.key(-1);
		Thread.sleep(1500);
		assertEquals("up moves to node 1", 1, game.intValue("worldState.selectedIndex"));
		game.key(-5);
		assertTrue("fire starts a level", game.await("isInGame", Boolean.TRUE, 10000));
		assertTrue("node 1's level", game.await("progress.level", 1, 10000));
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
