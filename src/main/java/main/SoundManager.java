package main;

import common.Display;
import common.Sound;

/**
 * Sound effects share one loaded Sound in slot 0; sound IDs 0 to 8 only gate play and stop, they
 * do not pick a slot.
 */
public final class SoundManager
{
	private static Sound[] channels = new Sound[9];
	public static int currentSound = -1;
	private static int queuedSound = -1;
	private static int pendingStop = -1;
	private static boolean queuedLoop = false;
	/**
	 * Number of update calls to wait before a queued sound starts; it counts down only while a
	 * sound is queued.
	 */
	public static int queueDelay;

	/** Stop the given sound and queue it to start on a later update */
	public static final void queueSound(int soundId, boolean loop)
	{
		// The queued start happens on a later update, so a sound queued with queueDelay 2 starts
		// on the third update call.
		stopSound(soundId);
		queuedSound = soundId;
		queuedLoop = loop;
	}

	/** Start playing the loaded sound immediately */
	public static final boolean startSound(int soundId, boolean loop)
	{
		// Out-of-range IDs, an empty slot or disabled sound skip playback but still set
		// currentSound and return true, so a queued sound is never retried.
		if (soundId >= 0 && soundId < 9 && channels[0] != null
				&& Display.soundEnabled)
		{
			channels[0].play(-1, -1, loop);
		}
		currentSound = soundId;
		return true;
	}

	/** Stop a sound by ID */
	public static final void stopSound(int i)
	{
		if (i >= 0 && i < 9 && channels[0] != null)
		{
			channels[0].stop();
		}
		if (i == currentSound)
		{
			currentSound = -1;
		}
	}

	/** Called each frame to process queued sounds */
	public static final void update()
	{
		// pendingStop indexes channels directly, so it must stay below 9.
		if (pendingStop >= 0)
		{
			if (channels[pendingStop] != null)
			{
				channels[pendingStop].stop();
			}
			pendingStop = -1;
		}
		if (queuedSound >= 0)
		{
			if (queueDelay > 0)
			{
				queueDelay--;
				return;
			}
			if (startSound(queuedSound, queuedLoop))
			{
				queuedSound = -1;
			}
		}
	}

	/** Load an effect by ID into the sound channel, cancelling any queued sound */
	public static final int loadSound(int effect, int left, int right)
	{
		if (!Display.soundEnabled)
		{
			return 1;
		}
		String soundName;
		switch (effect)
		{
			case 1:
				soundName = "opening_1";
				break;
			case 0:
				soundName = "CompanyLogo";
				break;
			case 2:
				soundName = "win_game";
				break;
			case 3:
				soundName = "lose_game";
				break;
			case 4:
				soundName = "drop";
				break;
			case 5:
				soundName = "explode";
				break;
			case 6:
				soundName = "failure";
				break;
			case 7:
				soundName = "sliding";
				break;
			case 8:
				soundName = "select";
				break;
			default:
				return 1;
		}
		// Loading replaces whatever is in slot 0, so a queued start would otherwise play the new
		// effect.
		queuedSound = -1;
		queuedLoop = false;
		if (channels[0] == null)
		{
			channels[0] = new Sound();
		}
		else
		{
			// Reuses the existing Sound after releasing its old data instead of allocating a new
			// one.
			channels[0].release();
		}
		channels[0].load(left, right, soundName);
		return 0;
	}

	/** Release all sound resources */
	public static final int release()
	{
		if (channels[0] != null)
		{
			channels[0].release();
			channels[0] = null;
		}
		currentSound = -1;
		return 0;
	}
}
