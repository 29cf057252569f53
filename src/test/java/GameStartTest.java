import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Main;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

// Starts the game as the README does (DeviceVibrator in MicroEmulator; run under xvfb-run) and
// checks that GameScreen's main loop runs, paint draws frames and nothing throws.
public class GameStartTest {
	private final List<String> errors = new ArrayList<String>();

	@Test
	public void mainLoopRunsAndPaints() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> record(thread.getName() + ": " + e));
		Logger.addAppender(new LoggerAppender() {
			public void append(LoggingEvent event) {
				if (event.getLevel() >= LoggingEvent.WARN || event.getThrowable() != null) {
					record(event.getMessage() + " " + event.getThrowable());
				}
			}
		});
		Main.main(new String[] { "--propertiesjad", "game.jad", "--resizableDevice", "240", "237", "DeviceVibrator" });
		long end = System.currentTimeMillis() + 30000;
		int frames = 0;
		int paints = 0;
		while (System.currentTimeMillis() < end && (frames < 20 || paints < 2)) {
			Thread.sleep(200);
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null) {
				Class<?> screen = midlet.getClass().getClassLoader().loadClass("GameScreen");
				frames = intField(screen, "clipX");
				paints = intField(screen, "paintCount");
			}
		}
		synchronized (errors) {
			assertTrue("errors: " + errors, errors.isEmpty());
		}
		assertTrue("main loop frames: " + frames, frames >= 20);
		assertTrue("painted frames: " + paints, paints >= 2);
	}

	private void record(String error) {
		synchronized (errors) {
			errors.add(error);
		}
	}

	private static int intField(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(null);
	}
}
