/*
 * startApp builds the canvas and controller once, stores the screen metrics in Display and starts
 * a thread. Each pass of run repaints synchronously, which also steps the game, then calls onStop.
 * destroyApp clears running, which ends that loop.
 */
package common;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import main.GameController;

/** The start: the host creates this MIDlet, which shows the canvas and runs the frame loop. */
public final class MainMIDlet extends MIDlet implements Runnable
{
	public MainCanvas canvas;
	public GameController controller;
	private volatile boolean running;

	protected final void startApp()
	{
		// A later startApp, such as a resume after pause, returns here, so no second canvas or
		// frame thread is made.
		if (this.canvas != null)
		{
			return;
		}
		this.canvas = new MainCanvas(this);
		Display.width = this.canvas.getWidth();
		Display.height = this.canvas.getHeight();
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// These metrics are set before the controller is built, so any code it runs that reads
		// them, such as GameCore's constructor, sees real values.
		Display.lineHeight = font.getHeight();
		Display.charWidth = font.charWidth('W');
		this.controller = new GameController(this);
		this.controller.setState(-1);
		this.controller.stateStartTime = System.currentTimeMillis();
		javax.microedition.lcdui.Display.getDisplay(this).setCurrent(this.canvas);
		this.running = true;
		new Thread(this).start();
	}

	protected final void pauseApp()
	{
	}

	protected final void destroyApp(boolean unconditional)
	{
		this.running = false;
	}

	public final void quit()
	{
		this.destroyApp(true);
		this.notifyDestroyed();
	}

	/** Each frame: paint (which steps the game), then the per-frame sound update */
	public final void run()
	{
		long last = System.currentTimeMillis();
		while (this.running)
		{
			long now = System.currentTimeMillis();
			this.canvas.frameDelta = (int) (now - last);
			last = now;
			this.canvas.repaintAll();
			// serviceRepaints waits for paint to finish, so the game step inside paint completes
			// before onStop runs.
			this.canvas.serviceRepaints();
			this.controller.onStop();
			try
			{
				// The loop rests 30 ms per pass; frameDelta records the real time between passes,
				// including the work done.
				Thread.sleep(30);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
