package common;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** One sound effect, played through MMAPI; where no player can be made the game stays silent */
public final class Sound
{
	private Player player;

	/** Loads name.wav; left and right are kept for the callers, which pass 0 */
	public final void load(int left, int right, String name)
	{
		try
		{
			this.player = Manager.createPlayer(Sound.class.getResourceAsStream("/" + name + ".wav"), "audio/x-wav");
			// Realising and prefetching at load time lets play start without decoding delay.
			this.player.realize();
			this.player.prefetch();
		}
		catch (Throwable e)
		{
			this.player = null;
		}
	}

	/** Starts the sound, looping when loop is set; a and b are kept for the callers, which pass -1 */
	public final void play(int a, int b, boolean loop)
	{
		try
		{
			if (this.player != null)
			{
				// A loop count of -1 repeats until stop.
				this.player.setLoopCount(loop ? -1 : 1);
				this.player.start();
			}
		}
		catch (Throwable e)
		{
		}
	}

	public final void stop()
	{
		try
		{
			if (this.player != null)
			{
				this.player.stop();
			}
		}
		catch (Throwable e)
		{
		}
	}

	public final void release()
	{
		if (this.player != null)
		{
			// A closed player cannot start again; load must run before the next play.
			this.player.close();
			this.player = null;
		}
	}
}
