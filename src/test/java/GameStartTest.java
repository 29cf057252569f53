import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Starts the game as the README does (DeviceVibrator in MicroEmulator; run under xvfb-run) and
// checks that GameScreen's main loop runs, paint finishes its frames and nothing throws.
public class GameStartTest {
	@Test
	public void mainLoopRunsAndPaints() throws Exception {
		GameDriver game = new GameDriver();
		int frames = 0;
		boolean painted = false;
		long start = System.currentTimeMillis();
		// at least 5 s of running and 100 frames, at most 30 s
		while (System.currentTimeMillis() < start + 30000 && (frames < 100 || System.currentTimeMillis() < start + 5000)) {
			Thread.sleep(200);
			frames = game.intValue("frameNumber");
			// requestRepaint clears isPaintFinished and paint sets it again at its end
			painted |= frames > 0 && Boolean.TRUE.equals(game.value("isPaintFinished"));
		}
		String output = game.log();
		// Unlike the other tests, this also fails on "Error" in the output.
		assertTrue("exception in the log:\n" + output, output.indexOf("Exception") < 0 && output.indexOf("Error") < 0);
		assertTrue("main loop frames: " + frames, frames >= 100);
		assertTrue("paint did not finish a frame", painted);
	}
}
