import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.microemu.MIDletBridge;
import org.microemu.app.Main;

// Starts the game in MicroEmulator as the README does (in memory record stores, so each test
// begins with no saved game) and plays it as a player does: keys and taps on GameScreen, whose
// fields the tests then read. What the emulator prints is kept for log().
final class GameDriver {
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private final Class<?> screen;
	private final Object canvas;

	GameDriver() throws Exception {
		System.setOut(new PrintStream(new Tee(System.out, log), true));
		System.setErr(new PrintStream(new Tee(System.err, log), true));
		Main.main(new String[] { "--propertiesjad", "game.jad", "--resizableDevice", "240", "237", "--rms", "memory", "DeviceVibrator" });
		// up to 30 s for the MIDlet, its canvas and its first 20 frames; a game that stops before
		// them fails the tests' checks
		long end = System.currentTimeMillis() + 30000;
		while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		screen = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameScreen");
		while ((value("instance") == null || intValue("clipX") < 20) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		canvas = value("instance");
	}

	// true once the field (or "page", the top page of the menu stack) holds expected
	boolean await(String name, Object expected, long millis) throws Exception {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100)) {
			Object now = name.equals("page") ? value("menuItems[" + value("menuCount") + "]") : value(name);
			if (expected.equals(now)) {
				return true;
			}
		}
		return false;
	}

	int intValue(String path) throws Exception {
		return ((Integer) value(path)).intValue();
	}

	// a static field of GameScreen, or a member or element of one: "viewport.levels[0].score"
	Object value(String path) throws Exception {
		Object object = null;
		Class<?> type = screen;
		String[] names = path.split("\\.");
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			int index = name.indexOf('[');
			Field field = type.getDeclaredField(index < 0 ? name : name.substring(0, index));
			field.setAccessible(true);
			object = field.get(object);
			if (index >= 0) {
				object = Array.get(object, Integer.parseInt(name.substring(index + 1, name.length() - 1)));
			}
			if (object == null) {
				return null;
			}
			type = object.getClass();
		}
		return object;
	}

	void key(int code) throws Exception {
		call("keyPressed", new Object[] { Integer.valueOf(code) });
		Thread.sleep(150);
		call("keyReleased", new Object[] { Integer.valueOf(code) });
	}

	void tap(int x, int y) throws Exception {
		call("pointerPressed", new Object[] { Integer.valueOf(x), Integer.valueOf(y) });
		Thread.sleep(150);
		call("pointerReleased", new Object[] { Integer.valueOf(x), Integer.valueOf(y) });
	}

	void call(String name, Object[] args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = int.class;
		}
		Method method = screen.getDeclaredMethod(name, types);
		method.setAccessible(true);
		method.invoke(canvas, args);
	}

	String log() {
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
			first.write(b);
			synchronized (second) {
				second.write(b);
			}
		}
	}
}
