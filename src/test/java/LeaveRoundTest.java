import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A round left from the level's menu (page 2: its last entry, exit) gives its pages up, and the
// remembered selections (selectionHistory, one per stacked page) go with them: the map and then the main
// menu stand at the depths they had before the round, so the main menu's first entry opens again.
public class LeaveRoundTest {
	@Test
	public void mainMenuOpensItsPagesAfterARoundIsLeft() throws Exception {
		GameDriver game = new GameDriver();
		game.openMap();
		game.startNode();
		for (int i = 0; i < 4 && !game.await("currentGameMode", Integer.valueOf(0), 3000); i++) {
			game.key(-5);
		}
		Thread.sleep(1500);
		game.key(-7);
		assertTrue("the level's menu", game.await("page", 2, 10000) && game.await("isInGame", Boolean.FALSE, 1000));
		Thread.sleep(1500);
		// Page 2's last entry, exit.
		game.tap(120, 155);
		assertTrue("left for the map", game.await("page", 13, 10000) && game.await("isGameLoaded", Boolean.FALSE, 1000));
		Thread.sleep(3000);
		game.key(-7);
		assertTrue("the main menu", game.await("pageStackTop", 0, 10000));
		Thread.sleep(2000);
		// This opens the map only if the main menu stands at its own depth again.
		game.tap(120, 40);
		assertTrue("its first entry opens the map", game.await("page", 13, 10000));
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
