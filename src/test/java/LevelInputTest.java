import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// In node 0's level the taps, the buttons and the keys reach the level (no longer the map page's
// widgets): the message button ends the intro, the arrows move the key cursor in planning, a tap
// on the player bounces it and starts play, a tap sets the target there and the arrows scroll, the
// stop button goes back to planning, and the pause key (left soft key) works the pause button.
public class LevelInputTest {
	@Test
	public void tapsButtonsAndKeysReachTheLevel() throws Exception {
		GameDriver game = new GameDriver();
		game.openMap();
		game.startNode();
		Thread.sleep(2000);
		// the message button (slot 6) stands above the message box
		assertEquals(173, game.intValue("spriteSlots[" + (6 * 14 + 5) + "]"));
		game.tap(120, 173);
		assertTrue("the message button ends the intro", game.await("currentGameMode", 0, 5000));
		// the first key only switches to key mode
		game.key(-4);
		Thread.sleep(300);
		int cursorX = game.intValue("keyCursorX");
		game.key(-4);
		assertTrue("right moves the key cursor right", game.intValue("keyCursorX") > cursorX && Boolean.TRUE.equals(game.value("keyCursorActive")));
		// the view may still scroll: wait until it rests before aiming at the player
		for (int i = 0, was = -1; i < 20 && was != game.intValue("scrollOffsetX") + 1000 * game.intValue("scrollOffsetY"); i++) {
			was = game.intValue("scrollOffsetX") + 1000 * game.intValue("scrollOffsetY");
			Thread.sleep(300);
		}
		int unit = game.intValue("playerUnitIndex");
		int scale = game.intValue("cellSize");
		// World to screen: 18 pixels a cell, origin at (120, 118), y upwards with 24 added; e.g. x
		// plus scroll 40 at cellSize 36 gives 40 * 18 / 36 + 120 = 140.
		int x = (game.intValue("units[" + unit + "].x") + game.intValue("scrollOffsetX")) * 18 / scale + 120;
		int y = 118 - (game.intValue("units[" + unit + "].y") + game.intValue("scrollOffsetY") + 24) * 18 / scale;
		game.tap(x, y);
		// play starts only on a release over a player that the press bounced (pressStartedOnPlayer); the
		// bounce itself (playerBouncePhase) lasts some 300 ms, too short to poll for
		assertTrue("a tap on the player bounces it and starts play", game.await("currentGameMode", 1, 5000));
		game.tap(60, 60);
		assertTrue("a tap elsewhere sets the target", game.await("cameraLockedByTouch", Boolean.TRUE, 2000));
		// the first key only switches to key mode; a held arrow scrolls, which frees the view
		game.key(-3);
		Thread.sleep(300);
		game.key(-3);
		assertTrue("an arrow scrolls", game.await("cameraLockedByTouch", Boolean.FALSE, 2000));
		Thread.sleep(1000);
		game.tap(24, 173);
		assertTrue("stop goes back to planning", game.await("currentGameMode", 0, 5000));
		// a built link (one move made) shows the pause button at the left soft key
		game.setStatic("movesUsed", 1);
		Thread.sleep(1000);
		// After taps the first key only switches to key mode; the second press works the pause
		// button.
		game.key(-6);
		Thread.sleep(300);
		game.key(-6);
		assertTrue("the pause key pauses", game.await("gamePaused", Boolean.TRUE, 3000));
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
