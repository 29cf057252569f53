import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The level's menu (page 2: resume, options, exit) by keys. Its entries are one ring
// (resolveNodeOverride on a kind-2 page): the first arrow only switches to key mode, the next one
// focuses the first entry, up from there goes to the last one and down from the last to the first.
public class LevelMenuKeysTest {
	@Test
	public void arrowsWrapAroundTheLevelMenu() throws Exception {
		GameDriver game = new GameDriver();
		game.openMap();
		game.startNode();
		// Fire until planning, at most four times, waiting up to 3 s each.
		for (int i = 0; i < 4 && !game.await("currentGameMode", Integer.valueOf(0), 3000); i++) {
			game.key(-5);
		}
		Thread.sleep(1500);
		game.key(-7);
		assertTrue("the level's menu", game.await("page", 2, 10000) && game.await("isInGame", Boolean.FALSE, 1000));
		Thread.sleep(1500);
		// Read once: the menu's dialog stays the top one while the keys run.
		String page = "dialogs[" + game.value("topDialogIndex") + "].";
		int[] keys = { -1, -1, -1, -2 };
		// The entry after each key: none (mode switch), the first, the last (chain[2] of three),
		// the first again.
		String[] focused = { null, "chain[0]", "chain[2]", "chain[0]" };
		for (int i = 0; i < keys.length; i++) {
			game.key(keys[i]);
			Thread.sleep(800);
			if (focused[i] != null) {
				assertEquals("key " + i + ": " + focused[i], game.value(page + focused[i]), game.value("focusedNode"));
			}
		}
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
