import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Node 1's level is the tutorial (b3, script 0). Node 0 stands won as in a saved game; node 1
// shows its own title (labels 30, 237, 31) and, as its intro ends, its script's first message,
// which waits for the message button; acknowledged, the script goes on to its next message.
public class LevelScriptTest {
	@Test
	public void tutorialWaitsForTheMessageButtonThenGoesOn() throws Exception {
		GameDriver game = new GameDriver();
		// A score of 6 marks node 0 won, 4 marks node 1 open.
		game.set("progress.levels[0].score", 6);
		game.set("progress.levels[1].score", 4);
		game.openMap();
		// node 1 lies up and right of node 0, which the map centres; a tap selects it and centres it
		for (int i = 0; i < 3 && game.intValue("worldState.selectedIndex") != 1; i++) {
			game.tap(200, 73);
			Thread.sleep(1500);
		}
		game.startNode();
		// The label ids are joined, each after an L.
		assertTrue("its own title", game.await("shownMessageText", "L30L237L31", 5000));
		// fire (the first key after taps only switches to key mode): intro -> planning, which runs
		// the level's script from its top
		for (int i = 0; i < 3 && game.intValue("currentGameMode") == 2; i++) {
			Thread.sleep(1500);
			game.key(-5);
		}
		assertTrue("the tutorial's first message", game.await("shownMessageText", "L200", 5000));
		// Still the same text after 3 s: the script does not move on without the button.
		Thread.sleep(3000);
		assertEquals("it waits for the message button", "L200", game.value("shownMessageText"));
		// a tap on the message button (in the message box)
		game.tap(120, 173);
		assertTrue("acknowledged: the tutorial goes on to its next message", game.await("shownMessageText", "L201", 10000));
		assertTrue("exception in the log:\n" + game.log(), game.log().indexOf("Exception") < 0);
	}
}
