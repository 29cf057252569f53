import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Node 0 replayed with its time medal held (a saved medal) and every result hint already seen:
// the result page (17) shows the medal held and no hint banner. The hint banner (hintBannerPending) is not
// the medal flag finishLevel leaves for the page (firing).
public class ResultBannerTest {
	@Test
	public void heldTimeMedalShowsNoStrayBanner() throws Exception {
		GameDriver game = new GameDriver();
		game.setFlag("progress.levels[0].timeMedal", true);
		// Marks every result hint as seen, so none can queue a banner.
		game.set("progress.hintFlags", 0x01f00000);
		game.openMap();
		game.startNode();
		game.winLevel();
		Thread.sleep(1500);
		// A messageTimeLeft above zero means a banner is showing.
		assertTrue("no banner as the page opens", game.intValue("messageTimeLeft") <= 0);
		assertTrue("the tally reaches its last stage", game.await("resultStage", 10, 20000));
		assertEquals("the time medal held", Boolean.TRUE, game.value("timeMedalShown"));
		// Checked again after the tally, once the medal is shown.
		assertTrue("no banner during the tally", game.intValue("messageTimeLeft") <= 0);
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
