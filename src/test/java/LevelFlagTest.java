import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A won round marks its level's flag in the saved progress (two bits a level: the cells reached
// the first home or the alternate one), which the level's set-up reads to choose the home.
public class LevelFlagTest {
	@Test
	public void wonRoundMarksItsLevelsFlag() throws Exception {
		GameDriver game = new GameDriver();
		game.openMap();
		game.startNode();
		assertEquals("node 0", 0, game.intValue("currentLevelIndex"));
		// Two bits a level, level 0's the lowest; 0 means neither home was reached yet.
		assertEquals("no flag before the win", 0, game.intValue("progress.levelBits[0]") & 3);
		game.winLevel();
		// After the win those bits read 1, the first home.
		assertEquals("level 0 won at its first home", 1, game.intValue("progress.levelBits[0]") & 3);
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
