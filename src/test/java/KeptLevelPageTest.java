import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

// A level left by the right soft key stays loaded: its menu (page 2) and the options that page
// opens are drawn over it on the flat fill (14041152), not over the level's last frames.
public class KeptLevelPageTest {
	@Test
	public void pagesOverAKeptLevelAreDrawnOnTheFlatFill() throws Exception {
		GameDriver game = new GameDriver();
		game.openMap();
		game.startNode();
		// Integer.valueOf matches the boxed field. Each fire press gets up to 3 s to reach
		// planning.
		for (int i = 0; i < 4 && !game.await("currentGameMode", Integer.valueOf(0), 3000); i++) {
			game.key(-5);
		}
		Thread.sleep(1500);
		game.key(-7);
		// isInGame false shows the level is kept but no longer in play.
		assertTrue("the level's menu", game.await("page", 2, 10000) && game.await("isInGame", Boolean.FALSE, 1000));
		Thread.sleep(1500);
		assertEquals("page 2 on the flat fill", 14041152, pixel(4, 120));
		// a tap on its second entry (options, item 3)
		game.tap(120, 118);
		assertTrue("the options over the level", game.await("page", 4, 10000));
		Thread.sleep(1500);
		assertEquals("the options on the flat fill", 14041152, pixel(4, 120));
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}

	// the colour the emulator's display shows at (x, y)
	private static int pixel(int x, int y) {
		int[] rgb = new int[1];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off so the value compares with a 24-bit RGB colour.
		return rgb[0] & 0xFFFFFF;
	}
}
