package common;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: it paints the controller's current state, steps the game while it is
 * shown, and hands keys on as the controller's codes (game actions 1, 6, 2, 5, 8; soft keys -11
 * and -12) with the raw key code.
 */
public final class MainCanvas extends Canvas
{
	private final MainMIDlet midlet;
	/** Milliseconds since the last frame */
	public int frameDelta;

	MainCanvas(MainMIDlet midlet)
	{
		this.midlet = midlet;
		this.setFullScreenMode(true);
	}

	public final void repaintAll()
	{
		this.repaint();
	}

	protected final void paint(Graphics g)
	{
		// In state 10 the game steps inside paint, so each frame moves and draws on the same
		// thread.
		if (this.midlet.controller.state == 10)
		{
			this.midlet.controller.data.step();
		}
		this.midlet.controller.paint(g);
	}

	private final int keyOf(int keyCode)
	{
		// Raw codes -6 and -7 become the soft-key codes -11 and -12 before any game action
		// mapping.
		if (keyCode == -6)
		{
			return -11;
		}
		if (keyCode == -7)
		{
			return -12;
		}
		try
		{
			return this.getGameAction(keyCode);
		}
		catch (IllegalArgumentException e)
		{
			// getGameAction rejects invalid key codes with IllegalArgumentException; such keys
			// arrive as 0.
			return 0;
		}
	}

	protected final void keyPressed(int keyCode)
	{
		this.midlet.controller.keyPressed(this.keyOf(keyCode), keyCode);
	}

	protected final void keyReleased(int keyCode)
	{
		this.midlet.controller.keyReleased(this.keyOf(keyCode), keyCode);
	}

	protected final void hideNotify()
	{
		this.midlet.controller.onPause();
	}

	protected final void showNotify()
	{
		this.midlet.controller.onResume();
	}
}
