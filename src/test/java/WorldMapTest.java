import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Plays the game as a player does, from a clean record store: main menu -> Play -> the world map's
// walkthrough -> node 0's level, left for its menu (page 2) and resumed, won -> its result
// page -> the map, with node 1 opened -> back to the main menu. Runs under xvfb-run, in its own JVM
// (surefire reuseForks false).
public class WorldMapTest {
	@Test
	public void levelIsWonFromTheMapAndBackLeavesForTheMenu() throws Exception {
		GameDriver game = new GameDriver();
		game.openMap();
		game.startNode();
		// fire: intro -> planning; the right soft key leaves the level for its menu, page 2
		for (int i = 0; i < 4 && !game.await("currentGameMode", Integer.valueOf(0), 3000); i++) {
			game.key(-5);
		}
		assertTrue("planning", game.intValue("currentGameMode") == 0);
		// Kept to compare by identity: the same object after resume means the round was not
		// rebuilt.
		Object cell = game.value("units[0]");
		Thread.sleep(1500);
		game.key(-7);
		assertTrue("left: the level's menu", game.await("page", 2, 10000) && game.await("isInGame", Boolean.FALSE, 1000));
		// a tap on resume (item 9, the first entry) goes on with the same cells, still planning
		Thread.sleep(1500);
		game.tap(120, 81);
		assertTrue("hideNotifyPending", game.await("isInGame", Boolean.TRUE, 10000));
		assertTrue("the same round", cell == game.value("units[0]") && game.intValue("currentGameMode") == 0);
		// the phone pauses the MIDlet and shows it again: page 2 again, back goes on with the round
		game.call("hideNotify", new Object[0]);
		Thread.sleep(1000);
		game.call("showNotify", new Object[0]);
		assertTrue("hidden: the level's menu", game.await("page", 2, 10000) && game.await("isInGame", Boolean.FALSE, 1000));
		Thread.sleep(1500);
		game.key(-7);
		// Back on this page resumes the round as the resume entry did.
		assertTrue("back: the same round", game.await("isInGame", Boolean.TRUE, 10000) && cell == game.value("units[0]"));
		game.winLevel();
		assertTrue("node 0 scored", game.intValue("progress.levels[0].score") >= 6);
		assertTrue("node 1 opened", game.intValue("progress.levels[1].score") > 0);
		// Fire leaves the result page for the map.
		game.key(-5);
		assertTrue("back on the map", game.await("page", 13, 10000));
		// Leaving for the map unloads the level.
		assertEquals("the finished level is no longer loaded", Boolean.FALSE, game.value("isGameLoaded"));
		// Waits for the map to settle before its back key.
		Thread.sleep(6000);
		game.key(-7);
		assertTrue("the map's back key leaves for the main menu", game.await("pageStackTop", 0, 10000));
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
