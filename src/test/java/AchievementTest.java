import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Achievement 5 is earned by five levels won (scores of 6 and more): four stand won as in a saved
// game, node 0 is won in play. Its bit is set, and the main menu's achievements icon
// opens the card page (14) that shows each achievement as won or not; a drag moves its cards.
// The saved progress keeps it after a restart.
public class AchievementTest {
	@Test
	public void fifthWonLevelEarnsAchievementFiveShownOnTheCardPage() throws Exception {
		GameDriver game = new GameDriver();
		// Levels 1-4 are marked won directly. Node 0 is left for play, so its win is the fifth.
		for (int level = 1; level <= 4; level++) {
			game.set("progress.levels[" + level + "].score", 6);
		}
		game.openMap();
		game.startNode();
		game.winLevel();
		assertTrue("achievement 5 earned", (game.intValue("progress.achievementsSeen") & 1 << 5) != 0);
		game.key(-5);
		assertTrue("back on the map", game.await("page", 13, 10000));
		// Gives the map time to settle before the right soft key goes back.
		Thread.sleep(6000);
		game.key(-7);
		assertTrue("back on the main menu", game.await("pageStackTop", 0, 10000));
		Thread.sleep(3000);
		// the first tap only switches to pointer mode; the icon below the list opens the cards
		game.tap(120, 235);
		Thread.sleep(500);
		game.tap(120, 235);
		assertTrue("the achievements page opens", game.await("page", 14, 10000));
		Thread.sleep(2000);
		// a drag to the left moves the strip on to the second card
		game.drag(200, 120, 40, 120);
		assertTrue("second card", game.await("dialogs[" + game.value("topDialogIndex") + "].level", 1, 5000));
		// back to the main menu, its quit prompt ends the game; started again, the achievement stays
		int[] quit = { -7, -7, -6 };
		for (int i = 0; i < quit.length; i++) {
			game.key(quit[i]);
			Thread.sleep(3000);
		}
		// A null thread shows the game loop has ended before restart starts it again.
		assertTrue("the game ends", game.value("thread") == null);
		game.restart();
		Thread.sleep(3000);
		assertTrue("achievement 5 kept", (game.intValue("progress.achievementsSeen") & 1 << 5) != 0);
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
