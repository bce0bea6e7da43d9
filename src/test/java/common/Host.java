package common;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator without a window, once for each test JVM. */
public final class Host
{
	private static MainMIDlet midlet;

	public static synchronized MainMIDlet start() throws InterruptedException
	{
		// Only the first call starts the emulator, so every test in the JVM shares this MIDlet and
		// its record stores.
		if (Host.midlet == null)
		{
			Headless.main(new String[] {"--usesystemclassloader", "common.MainMIDlet"});
			Host.midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
			// Polls every 20 ms until the MIDlet has set its controller, so callers never get a
			// controller of null.
			while (Host.midlet.controller == null)
			{
				Thread.sleep(20);
			}
		}
		return Host.midlet;
	}

	/** A screen to paint a controller of the test's own into */
	public static Graphics screen()
	{
		return Image.createImage(Display.width, Display.height).getGraphics();
	}

	/** Waits until the running game has entered the state, at most 20 s */
	public static void await(int state) throws InterruptedException
	{
		// Polls every 20 ms and fails with both states once 20000 ms have passed.
		for (long end = System.currentTimeMillis() + 20000; Host.midlet.controller.state != state;)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("state " + Host.midlet.controller.state + ", not " + state);
			}
			Thread.sleep(20);
		}
		Thread.sleep(100);
	}
}
