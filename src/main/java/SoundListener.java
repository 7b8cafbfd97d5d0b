import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The listener GameScreen adds to every sound player it starts. A sound that has played to its end
 * and stopped is closed, so its resources are freed; a looping one keeps playing.
 */
public final class SoundListener implements PlayerListener
{
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		if (PlayerListener.END_OF_MEDIA.equals(event) && player.getState() != Player.STARTED)
			player.close();
	}
}
