import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The map opened by a tap (the main menu's play entry) takes keys at once: the first arrow, which
// switches to key mode, reaches the map's node (its default focus), and fire then starts a level.
public class MapAfterTapKeysTest {
	@Test
	public void mapOpenedByATapTakesTheFirstKeys() throws Exception {
		GameDriver game = new GameDriver();
		game.openMap();
		// The map's back key returns to the main menu, so the map can be opened again by a tap.
		game.key(-7);
		assertTrue("the main menu", game.await("pageStackTop", 0, 10000));
		Thread.sleep(2000);
		game.tap(120, 39);
		assertTrue("the map again", game.await("page", 13, 10000));
		Thread.sleep(3000);
		// One press is enough here: it switches to key mode and lands on the default node.
		game.key(-1);
		Thread.sleep(1500);
		game.key(-5);
		assertTrue("fire starts a level", game.await("isInGame", Boolean.TRUE, 10000));
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
