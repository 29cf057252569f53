import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Main;

// Plays the game as a player does, from a clean record store: main menu -> Play -> the world map's
// walkthrough -> node 0's level, won -> its result page -> the map, with node 1 opened -> back to
// the main menu. Runs under xvfb-run, in its own JVM (surefire reuseForks false).
public class WorldMapTest {
	private static Class<?> screen;
	private static Object canvas;

	@Test
	public void levelIsWonFromTheMapAndBackLeavesForTheMenu() throws Exception {
		Main.main(new String[] { "--propertiesjad", "game.jad", "--resizableDevice", "240", "237", "--rms", "memory", "DeviceVibrator" });
		while (MIDletBridge.getCurrentMIDlet() == null) {
			Thread.sleep(100);
		}
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		screen = midlet.getClass().getClassLoader().loadClass("GameScreen");
		while ((canvas = value("instance")) == null || ((Integer) value("clipX")).intValue() < 20) {
			Thread.sleep(100);
		}
		// title -> main menu; the first arrow only switches to key mode; up three times to Play
		int[] keys = { -5, -2, -2, -1, -1, -1, -5 };
		for (int i = 0; i < keys.length; i++) {
			key(keys[i]);
			Thread.sleep(i == 0 ? 1500 : 300);
		}
		assertTrue("the world map opens", await("page", 13, 10000));
		// fire confirms each walkthrough text; its last effect marks it seen (saved flag bit 1)
		for (int i = 0; i < 10 && (((Integer) value("viewport.flags")).intValue() & 2) == 0; i++) {
			Thread.sleep(1500);
			key(-5);
		}
		assertTrue("walkthrough seen", (((Integer) value("viewport.flags")).intValue() & 2) != 0);
		Thread.sleep(2000);
		tap(120, 153);
		Thread.sleep(1500);
		tap(120, 153);
		assertTrue("node 0 starts its level", await("soundOn", Boolean.TRUE, 10000));
		// intro -> planning -> play: the cells walk home on the flat level
		for (int i = 0; i < 3; i++) {
			Thread.sleep(2000);
			key(-5);
		}
		assertTrue("won: result page 17", await("page", 17, 30000));
		assertTrue("node 0 scored", ((Integer) value("viewport.levels[0].score")).intValue() >= 6);
		assertTrue("node 1 opened", ((Integer) value("viewport.levels[1].score")).intValue() > 0);
		key(-5);
		assertTrue("back on the map", await("page", 13, 10000));
		assertEquals("the finished level is no longer loaded", Boolean.FALSE, value("saveExists"));
		Thread.sleep(6000);
		key(-7);
		assertTrue("the map's back key leaves for the main menu", await("menuCount", 0, 10000));
	}

	private static boolean await(String name, Object expected, long millis) throws Exception {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100)) {
			Object now = name.equals("page") ? value("menuItems[" + value("menuCount") + "]") : value(name);
			if (expected.equals(now)) {
				return true;
			}
		}
		return false;
	}

	// a static field of GameScreen, or a member or element of one: "viewport.levels[0].score"
	private static Object value(String path) throws Exception {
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

	private static void key(int code) throws Exception {
		call("keyPressed", new Object[] { Integer.valueOf(code) });
		Thread.sleep(150);
		call("keyReleased", new Object[] { Integer.valueOf(code) });
	}

	private static void tap(int x, int y) throws Exception {
		call("pointerPressed", new Object[] { Integer.valueOf(x), Integer.valueOf(y) });
		Thread.sleep(150);
		call("pointerReleased", new Object[] { Integer.valueOf(x), Integer.valueOf(y) });
	}

	private static void call(String name, Object[] args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = int.class;
		}
		Method method = screen.getDeclaredMethod(name, types);
		method.setAccessible(true);
		method.invoke(canvas, args);
	}
}
