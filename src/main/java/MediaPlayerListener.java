import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Listens to GameScreen's sound player. How long a sound plays is tracked by GameScreen's frame
// time, so only a player that fails is closed here; stopPlayback ignores the closed player.
public final class MediaPlayerListener implements PlayerListener {
	public void playerUpdate(Player player, String event, Object eventData) {
		// Every other event, including END_OF_MEDIA, leaves the player open.
		if (event == PlayerListener.ERROR) {
			player.close();
		}
	}
}
