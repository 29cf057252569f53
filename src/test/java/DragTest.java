import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A drag on a page whose nodes carry no drag flags (the main menu) ends without a hang: the game
// goes on drawing frames and back still opens the quit prompt afterwards.
public class DragTest {
	@Test
	public void dragOnMainMenuLeavesTheGameRunning() throws Exception {
		GameDriver game = new GameDriver();
		game.key(-5);
		Thread.sleep(3000);
		game.drag(60, 120, 200, 160);
		Thread.sleep(500);
		// Counted after the drag: more than five new frames in 2 s shows the loop kept running.
		int frame = game.intValue("frameNumber");
		Thread.sleep(2000);
		assertTrue("frames go on after the drag", game.intValue("frameNumber") > frame + 5);
		game.key(-7);
		assertTrue("back still opens the quit prompt", game.await("page", 5, 10000));
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
