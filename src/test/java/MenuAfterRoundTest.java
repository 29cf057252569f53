import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

// After a won round, the result page left for the map and the map's right soft key, the main menu
// (page 0) is drawn on the menu gradient as before any round, not over the map's last frame: the
// level's theme table no longer stands in for drawGradient's colour stops.
public class MenuAfterRoundTest {
	@Test
	public void menuOverTheMapAfterARoundIsDrawnOnTheGradient() throws Exception {
		GameDriver game = new GameDriver();
		game.openMap();
		game.startNode();
		game.winLevel();
		// Waits out the result page's opening before keys are sent.
		Thread.sleep(6000);
		// an arrow, then fire leaves the result page for the map
		game.key(-2);
		Thread.sleep(500);
		game.key(-5);
		assertTrue("back on the map", game.await("page", 13, 10000));
		Thread.sleep(3000);
		game.key(-7);
		assertTrue("the main menu", game.await("pageStackTop", 0, 10000));
		Thread.sleep(2000);
		// the gradient's colour at row 120 (dark blue), as page 0 shows it before any round
		assertEquals("page 0 on the menu gradient", 0x001C31, pixel(4, 120));
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}

	// the colour the emulator's display shows at (x, y)
	private static int pixel(int x, int y) {
		int[] rgb = new int[1];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB gives ARGB; the mask drops alpha so only the 24-bit colour is compared.
		return rgb[0] & 0xFFFFFF;
	}
}
