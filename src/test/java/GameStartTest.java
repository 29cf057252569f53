import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Main;

// Starts the game as the README does (DeviceVibrator in MicroEmulator; run under xvfb-run) and
// checks that GameScreen's main loop runs, paint finishes its frames and nothing throws.
public class GameStartTest {
	@Test
	public void mainLoopRunsAndPaints() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new Tee(System.out, log), true));
		System.setErr(new PrintStream(new Tee(System.err, log), true));
		Main.main(new String[] { "--propertiesjad", "game.jad", "--resizableDevice", "240", "237", "DeviceVibrator" });
		int frames = 0;
		boolean painted = false;
		long start = System.currentTimeMillis();
		// at least 5 s of running and 100 frames, at most 30 s
		while (System.currentTimeMillis() < start + 30000 && (frames < 100 || System.currentTimeMillis() < start + 5000)) {
			Thread.sleep(200);
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null) {
				Class<?> screen = midlet.getClass().getClassLoader().loadClass("GameScreen");
				frames = field(screen, "clipX").getInt(null);
				// requestRepaint clears saveDirty and paint sets it again at its end
				painted |= frames > 0 && field(screen, "saveDirty").getBoolean(null);
			}
		}
		String output = log.toString();
		assertTrue("exception in the log:\n" + output, output.indexOf("Exception") < 0 && output.indexOf("Error") < 0);
		assertTrue("main loop frames: " + frames, frames >= 100);
		assertTrue("paint did not finish a frame", painted);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	// copies what the emulator prints into the log the test reads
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
