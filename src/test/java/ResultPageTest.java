import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A won round's result page (17) runs its tally through its stages to the last (10): the
// moves left of the level's budget, the rank of the new best score, and the medals the round
// earned, as finishLevel saved them for node 0.
public class ResultPageTest {
	@Test
	public void wonRoundsResultPageTalliesScoreAndMedals() throws Exception {
		GameDriver game = new GameDriver();
		game.openMap();
		game.startNode();
		game.winLevel();
		assertTrue("the tally reaches its last stage", game.await("resultStage", 10, 20000));
		// A budget of 4 with 1 move used counts 3.
		assertEquals("moves left of the budget", game.intValue("moveBudget") - game.intValue("movesUsed"), game.intValue("tallyCount"));
		int score = game.intValue("progress.levels[0].score");
		assertTrue("node 0 won", score >= 6);
		// The rank is the score minus 6, the won threshold: a score of 6 shows rank 0.
		assertEquals("the new best's rank is shown", score - 6, game.intValue("displayedRating"));
		// Saved flags against shown ones, so this holds whether or not the round earned a medal.
		assertEquals("time medal as earned", game.value("progress.levels[0].timeMedal"), game.value("timeMedalShown"));
		assertEquals("perfect medal as earned", game.value("progress.levels[0].perfectMedal"), game.value("perfectMedalShown"));
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
