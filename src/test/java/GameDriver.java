import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Main;

// Starts the game in MicroEmulator as the README does (in memory record stores, so each test
// begins with no saved game) and plays it as a player does: keys and taps on GameScreen, whose
// fields the tests then read. What the emulator prints is kept for log().
final class GameDriver {
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private Class<?> screen;
	private Object canvas;

	GameDriver() throws Exception {
		// Both streams go to the console and into log, so a test can search the output for
		// "Exception".
		System.setOut(new PrintStream(new Tee(System.out, log), true));
		System.setErr(new PrintStream(new Tee(System.err, log), true));
		// The 240x237 screen fixes the tap coordinates the tests use. Memory record stores start
		// every driver with no saved game.
		Main.main(new String[] { "--propertiesjad", "game.jad", "--resizableDevice", "240", "237", "--rms", "memory", "DeviceVibrator" });
		// up to 30 s for the MIDlet, its canvas and its first 20 frames; a game that stops before
		// them fails the tests' checks
		long end = System.currentTimeMillis() + 30000;
		// Stays null until the MIDlet starts. After the deadline the next line throws
		// NullPointerException.
		while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// Loaded through the MIDlet's own class loader, so reflection reaches the class the
		// running game uses.
		screen = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameScreen");
		// Waits for 20 frames so the first screen is up before any key. On timeout canvas can stay
		// null and every call fails.
		while ((value("instance") == null || intValue("frameNumber") < 20) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		canvas = value("instance");
	}

	// true once the field (or "page", the top page of the menu stack) holds expected
	boolean await(String name, Object expected, long millis) throws Exception {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100)) {
			Object now = name.equals("page") ? value("pageStack[" + value("pageStackTop") + "]") : value(name);
			// expected must be boxed like the field: an Integer never equals a Short field such as
			// lineTops.
			if (expected.equals(now)) {
				return true;
			}
		}
		return false;
	}

	// title -> main menu -> Play -> the world map; fire confirms each walkthrough text, whose last
	// effect marks it seen (saved flag bit 1)
	void openMap() throws Exception {
		// the first arrow only switches to key mode; up three times to Play
		int[] keys = { -5, -2, -2, -1, -1, -1, -5 };
		for (int i = 0; i < keys.length; i++) {
			key(keys[i]);
			// The first press leaves the title, so it gets a longer wait than the menu steps.
			Thread.sleep(i == 0 ? 1500 : 300);
		}
		assertTrue("the world map opens", await("page", 13, 10000));
		// If the walkthrough is already marked seen, no fire press is made at all.
		for (int i = 0; i < 10 && (intValue("progress.flags") & 2) == 0; i++) {
			Thread.sleep(1500);
			key(-5);
		}
		assertTrue("walkthrough seen", (intValue("progress.flags") & 2) != 0);
		Thread.sleep(2000);
	}

	// taps the node at the map's centre (the first tap after keys only switches to pointer mode;
	// one selects it, the next plays it) until its level starts
	void startNode() throws Exception {
		// Stops as soon as isInGame is true, so no further tap lands in the level.
		for (int i = 0; i < 3 && !Boolean.TRUE.equals(value("isInGame")); i++) {
			tap(120, 153);
			Thread.sleep(1500);
		}
		assertTrue("the node's level starts", await("isInGame", Boolean.TRUE, 10000));
	}

	// fire: intro (currentGameMode 2) -> planning (0) -> play (1); the cells walk home on the flat
	// level, and the won round's result page (17) opens
	void winLevel() throws Exception {
		Thread.sleep(2000);
		// Stops once play (mode 1) begins, so fire is not pressed during play.
		for (int i = 0; i < 8 && intValue("currentGameMode") != 1; i++) {
			key(-5);
			Thread.sleep(2000);
		}
		if (!await("page", 17, 30000)) {
			fail("not won: round state " + value("currentGameMode") + ", page " + value("pageStack[" + value("pageStackTop") + "]"));
		}
	}

	// true once the shown screen is kind (-9: the yes/no popup) and takes keys (state 2)
	boolean awaitScreen(int kind, long millis) throws Exception {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100)) {
			String top = "dialogs[" + value("topDialogIndex") + "].";
			if (intValue(top + "kind") == kind && intValue(top + "state") == 2) {
				return true;
			}
		}
		return false;
	}

	// sets a static int field of GameScreen
	void setStatic(String name, int number) throws Exception {
		Field field = screen.getDeclaredField(name);
		field.setAccessible(true);
		// A null object works only for a static field. An instance field throws
		// NullPointerException.
		field.setInt(null, number);
	}

	// starts the MIDlet anew once it has ended, in the same emulator, so with the same record stores
	void restart() throws Exception {
		MIDlet old = MIDletBridge.getCurrentMIDlet();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// Waits up to 30 s for a different MIDlet object to replace the ended one.
		for (int i = 0; i < 300 && MIDletBridge.getCurrentMIDlet() == old; i++) {
			Thread.sleep(100);
		}
		// Looked up again through the new MIDlet, so statics are read from the running game.
		screen = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameScreen");
		for (int i = 0; i < 300 && (value("instance") == null || intValue("frameNumber") < 20); i++) {
			Thread.sleep(100);
		}
		canvas = value("instance");
	}

	// sets a boolean member as set does an int one: "progress.levels[0].timeMedal"
	void setFlag(String path, boolean on) throws Exception {
		int dot = path.lastIndexOf('.');
		Object object = value(path.substring(0, dot));
		Field field = object.getClass().getDeclaredField(path.substring(dot + 1));
		field.setAccessible(true);
		field.setBoolean(object, on);
	}

	int intValue(String path) throws Exception {
		// Throws ClassCastException for a Short or Boolean field, and NullPointerException when
		// value returns null.
		return ((Integer) value(path)).intValue();
	}

	// a static field of GameScreen, or a member or element of one: "progress.levels[0].score"
	Object value(String path) throws Exception {
		Object object = null;
		Class<?> type = screen;
		// The first name is a static of GameScreen, read with a null object. Each later name is a
		// field of the previous object.
		String[] names = path.split("\\.");
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			int index = name.indexOf('[');
			// getDeclaredField finds only fields declared in that exact class, not inherited ones.
			Field field = type.getDeclaredField(index < 0 ? name : name.substring(0, index));
			field.setAccessible(true);
			object = field.get(object);
			if (index >= 0) {
				// Takes one index per name: "a[1][2]" parses "1][2" and throws
				// NumberFormatException.
				object = Array.get(object, Integer.parseInt(name.substring(index + 1, name.length() - 1)));
			}
			// A null anywhere on the path ends the walk with null instead of an exception.
			if (object == null) {
				return null;
			}
			type = object.getClass();
		}
		return object;
	}

	// sets an int member of an object that value(path) finds: "progress.levels[1].score"
	void set(String path, int number) throws Exception {
		int dot = path.lastIndexOf('.');
		// A null parent object throws NullPointerException on the next line.
		Object object = value(path.substring(0, dot));
		Field field = object.getClass().getDeclaredField(path.substring(dot + 1));
		field.setAccessible(true);
		field.setInt(object, number);
	}

	void key(int code) throws Exception {
		// The key press is invoked directly on the canvas from the test thread, not through the
		// emulator's key events.
		call("keyPressed", new Object[] { Integer.valueOf(code) });
		Thread.sleep(150);
		call("keyReleased", new Object[] { Integer.valueOf(code) });
	}

	void tap(int x, int y) throws Exception {
		call("pointerPressed", new Object[] { Integer.valueOf(x), Integer.valueOf(y) });
		Thread.sleep(150);
		call("pointerReleased", new Object[] { Integer.valueOf(x), Integer.valueOf(y) });
	}

	// presses at (x0, y0), moves in ten steps to (x1, y1) and lets go there
	void drag(int x0, int y0, int x1, int y1) throws Exception {
		call("pointerPressed", new Object[] { Integer.valueOf(x0), Integer.valueOf(y0) });
		for (int i = 1; i <= 10; i++) {
			Thread.sleep(40);
			// Integer math puts step i at i tenths of the way. From (200,120) to (40,120), step 1
			// is x = 200 - 160/10 = 184.
			call("pointerDragged", new Object[] { Integer.valueOf(x0 + (x1 - x0) * i / 10), Integer.valueOf(y0 + (y1 - y0) * i / 10) });
		}
		call("pointerReleased", new Object[] { Integer.valueOf(x1), Integer.valueOf(y1) });
	}

	void call(String name, Object[] args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			// Every parameter is typed int, so only methods taking ints can be called this way.
			types[i] = int.class;
		}
		// Finds only methods GameScreen itself declares. setAccessible reaches protected ones such
		// as keyPressed.
		Method method = screen.getDeclaredMethod(name, types);
		method.setAccessible(true);
		method.invoke(canvas, args);
	}

	String log() {
		// Uses the same lock as Tee's writes, so the buffer is not read mid-write.
		synchronized (log) {
			return log.toString();
		}
	}

	// copies what the emulator prints into the log
	private static final class Tee extends OutputStream {
		private final OutputStream first;
		private final OutputStream second;

		Tee(OutputStream first, OutputStream second) {
			this.first = first;
			this.second = second;
		}

		public void write(int b) throws java.io.IOException {
			// Only the shared log buffer is written under the lock. The console write stays
			// outside it.
			first.write(b);
			synchronized (second) {
				second.write(b);
			}
		}
	}
}
