import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Node 5's pit is wider than the cells can cross. In planning the player holds a touch over it:
// a unit is added there, linked to the two anchors at the pit's edge (two of the level's four
// moves). Play starts the physics, the cells cross what was built and the round is won.
public class PlanningBridgeTest {
	@Test
	public void bridgeBuiltInPlanningWinsThePitLevel() throws Exception {
		GameDriver game = new GameDriver();
		// nodes 0-4 stand won and node 5 open, as in a saved game
		for (int level = 0; level <= 4; level++) {
			game.set("progress.levels[" + level + "].score", 6);
		}
		game.set("progress.levels[5].score", 4);
		game.openMap();
		// node 5 is at the map's bottom edge: the first tap switches to pointer mode, the next
		// selects it and brings it to the centre, where startNode plays it
		game.tap(200, 228);
		Thread.sleep(1000);
		game.tap(200, 228);
		Thread.sleep(2500);
		game.startNode();
		assertEquals("the pit level", 5, game.intValue("currentLevelIndex"));
		// Fire until planning (mode 0), at most eight times.
		for (int i = 0; i < 8 && game.intValue("currentGameMode") != 0; i++) {
			game.key(-5);
			Thread.sleep(1500);
		}
		assertEquals("four moves", 4, game.intValue("moveBudget"));
		Thread.sleep(3000);
		// after keys the first tap only switches to pointer mode; then a held touch over the pit
		// (the level's centre column, at the anchors' height)
		game.tap(120, 60);
		Thread.sleep(1000);
		// Same start and end: a held touch at one point, not a swipe.
		game.drag(120, 162, 120, 162);
		Thread.sleep(1000);
		// Each new link costs one move: two links spend two of the four.
		assertEquals("two moves spent", 2, game.intValue("movesUsed"));
		assertEquals("the two new links beside the anchors' own", 3, game.intValue("levelLinkCount"));
		// Plays the round to a win with the new links in place.
		game.winLevel();
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
