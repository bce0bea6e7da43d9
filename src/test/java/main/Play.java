package main;

import common.Display;
import common.Host;

import javax.microedition.lcdui.Image;

/** A controller of the test's own, painted into an offscreen screen frame by frame. */
final class Play
{
	final GameController game;
	final Image screen;

	Play() throws InterruptedException
	{
		// Every Play is a new controller over the one shared MIDlet, so saved settings and scores
		// carry over between Plays and tests.
		this.game = new GameController(Host.start());
		this.screen = Image.createImage(Display.width, Display.height);
		this.game.loadConfig();
	}

	/** One frame, as the canvas runs it */
	void frame()
	{
		// Only state 10 advances the game data; every other state is just painted.
		if (this.game.state == 10)
		{
			this.game.data.step();
		}
		this.game.paint(this.screen.getGraphics());
	}

	/** Frames until the state is reached, at most 2000 */
	void until(int state)
	{
		for (int i = 0; this.game.state != state; i++)
		{
			if (i == 2000)
			{
				throw new AssertionError("state " + this.game.state + ", not " + state);
			}
			// Setting -1 before each frame lets timed states end at once instead of waiting for
			// the clock.
			this.game.stateStartTime = -1L;
			this.frame();
		}
	}

	/** New game from the main menu at the slow speed, up to play with the level's message gone */
	void newGame()
	{
		this.game.setState(28);
		this.game.handleMenuAction(Display.getText(7), new Integer(7));
		this.game.handleMenuAction(Display.getText(2), new Integer(2));
		this.start();
	}

	/** Runs the loading screen into play and dismisses a level message */
	void start()
	{
		this.until(10);
		this.frame();
		if (this.game.state == 16)
		{
			this.game.keyPressed(8, 0);
			this.frame();
		}
	}

	/** Holds the piece at (col, row), slides it with the key until it stops, and lets go */
	void slide(int col, int row, int key)
	{
		GameData data = this.game.data;
		// Key 8 picks up the selected piece and the direction key starts the slide.
		data.selectedPiece = data.indexOf(data.board.cells[col][row]);
		this.game.keyPressed(8, 0);
		this.game.keyPressed(key, 0);
		// Frames run until the piece's state is 0, at most 500, and then key 8 lets go.
		for (int i = 0; i < 500 && data.pieces[data.selectedPiece].state != 0; i++)
		{
			this.frame();
		}
		this.game.keyPressed(8, 0);
	}

	/** Plays the level's hint moves */
	void solve()
	{
		for (int i = 0; i < this.game.data.hintCount; i++)
		{
			int[] move = this.game.data.hintMoves[i];
			this.slide(move[0], move[1], move[2]);
		}
	}

	int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		this.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so pixels compare with 0xRRGGBB constants.
		return rgb[0] & 0xFFFFFF;
	}
}
