import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The help page (1) as a player reads it: its text (label 20) is longer than the screen and
// scrolls by keys, by a tap on the arrow below it and by a drag, and stops at its ends
// (textScrollPosition is the scroll offset, in 1/1024 px).
public class HelpScrollTest {
	@Test
	public void helpTextScrolls() throws Exception {
		GameDriver game = new GameDriver();
		game.key(-5);
		assertTrue("main menu", game.await("pageStackTop", 0, 20000));
		Thread.sleep(3000);
		game.tap(120, 150);
		assertTrue("help", game.await("page", 1, 10000));
		Thread.sleep(2000);
		game.key(-1);
		Thread.sleep(800);
		// At offset 0 the up key must not move the text above its top.
		assertEquals("up at the top stays there", 0, game.intValue("textScrollPosition"));
		game.key(-2);
		Thread.sleep(800);
		int step = game.intValue("textScrollPosition");
		assertTrue("down scrolls", step > 0);
		for (int i = 0; i < 6; i++) {
			game.key(-2);
			Thread.sleep(800);
		}
		int end = game.intValue("textScrollPosition");
		// lineTops holds Shorts in pixels, and the shift turns them into 1/1024 px. A top of 300
		// px gives 307200.
		assertTrue("it stops at the end", end > step && end == ((Short) game.value("lineTops[" + (game.intValue("textScrollStopCount") - 1) + "]")).intValue() << 10);
		game.key(-1);
		Thread.sleep(800);
		assertTrue("up scrolls back", game.intValue("textScrollPosition") < end);
		// a drag down moves the text down to its top, a tap on the arrow below it to its end
		game.drag(120, 70, 120, 180);
		Thread.sleep(1500);
		assertEquals("dragged to the top", 0, game.intValue("textScrollPosition"));
		game.tap(120, 200);
		Thread.sleep(1500);
		// The arrow's tap must land on the same end offset the keys reached above.
		assertEquals("the arrow's tap", end, game.intValue("textScrollPosition"));
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
