import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows GameScreen and starts its thread; its Display also vibrates for the game.
public final class DeviceVibrator extends MIDlet {
	// the MIDlet's Display, used by GameScreen to vibrate
	public static Display vibrator;
	private GameScreen screen;

	protected void startApp() {
		// startApp runs again after a pause: the game is made only once.
		if (screen == null) {
			vibrator = Display.getDisplay(this);
			screen = new GameScreen(this);
			// This line runs only once per GameScreen, because starting the same thread twice
			// throws IllegalThreadStateException.
			GameScreen.thread.start();
		}
		// This runs on every startApp, so the screen is shown again after a pause.
		vibrator.setCurrent(screen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// GameScreen shuts down before the MIDlet reports itself destroyed.
		GameScreen.shutdown();
		notifyDestroyed();
	}
}
