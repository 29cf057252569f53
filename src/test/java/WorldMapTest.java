import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Plays the game as a player does, from a clean record store: main menu -> Play -> the world map's
// walkthrough -> node 0's level, paused (left for the menu) and started again, won -> its result
// page -> the map, with node 1 opened -> back to the main menu. Runs under xvfb-run, in its own JVM
// (surefire reuseForks false).
public class WorldMapTest {
	@Test
	public void levelIsWonFromTheMapAndBackLeavesForTheMenu() throws Exception {
		GameDriver game = new GameDriver();
		game.openMap();
		game.startNode();
		// the phone pauses the MIDlet and shows it again: the level is left for the main menu
		game.call("hideNotify", new Object[0]);
		Thread.sleep(1000);
		game.call("showNotify", new Object[0]);
		assertTrue("paused: back on the main menu", game.await("menuCount", 0, 10000) && game.await("soundOn", Boolean.FALSE, 1000));
		Thread.sleep(2000);
		// the first tap only switches to pointer mode; Play, then node 0 again
		game.tap(120, 38);
		Thread.sleep(500);
		game.tap(120, 38);
		assertTrue("the map opens again", game.await("page", 13, 10000));
		Thread.sleep(3000);
		game.startNode();
		game.winLevel();
		assertTrue("node 0 scored", game.intValue("viewport.levels[0].score") >= 6);
		assertTrue("node 1 opened", game.intValue("viewport.levels[1].score") > 0);
		game.key(-5);
		assertTrue("back on the map", game.await("page", 13, 10000));
		assertEquals("the finished level is no longer loaded", Boolean.FALSE, game.value("saveExists"));
		Thread.sleep(6000);
		game.key(-7);
		assertTrue("the map's back key leaves for the main menu", game.await("menuCount", 0, 10000));
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
