package main;

import common.Display;

import javax.microedition.lcdui.Canvas;

/**
 * The sliding-block puzzle. Pieces lie on a board along their axis (type bit 0 horizontal, bit 2
 * a target); the held piece slides one cell a step while the next cells are free, each slide one
 * move against the level's limit. The level is solved when every target stands at its exit.
 * Levels come from levels.txt, one block a level:
 * "L width height moveLimit", "E exitCol exitRow" for each target, "P col row type length",
 * "H col row key" for each move of its solution, and an optional "M message".
 */
public final class GameData
{
	/** A piece of the board; an empty cell holds a piece of type 16 */
	public static final class Piece
	{
		public short col;
		public short row;
		public int type;
		public int length;
		/** 0 resting, 2 moving down, 3 up, 4 left, 5 right */
		public int state;
		public int pixelX;
		public int pixelY;
		public int marker;
	}

	public static final class Board
	{
		public int width;
		public int height;
		public Piece[][] cells;

		public final boolean contains(int x, int y)
		{
			return x >= 0 && y >= 0 && x < this.width && y < this.height;
		}
	}

	/**
	 * Every free cell holds this one instance, and free cells are found by identity against it.
	 */
	private static final Piece EMPTY = new Piece();

	static
	{
		GameData.EMPTY.type = 16;
	}

	private final GameController controller;
	private final String[] levelLines;
	private final int[] levelStarts;

	public Board board;
	public Piece[] pieces;
	public int pieceCount;
	public Piece[] targets;
	public int targetCount;
	public int[] exitCols;
	public int[] exitRows;
	/** The piece under the cursor */
	public int selectedPiece;
	/** The piece held with select; the arrows slide it */
	public Piece activePiece;
	public boolean compactMarkers;
	public int moveCount;
	public int[] moveLimits;
	public boolean[] alerts = new boolean[1];
	public long alertTime;
	public int[][] hintMoves;
	public int hintCount;
	public int hintIndex;

	public int level = 1;
	public int levelTotal;
	public int remaining;
	public int points;
	public int elapsed;
	public int score;
	public boolean finished;
	public boolean gameCompleted;
	public boolean campaignMode;
	public byte mode;
	public int messageId;
	public int seedA;
	public int savedScore;
	public boolean flagC;
	public int width;

	/** 35 or 34, entered once the last slide has been drawn */
	private int endState;

	public GameData(GameController controller)
	{
		this.controller = controller;
		this.levelLines = Display.readLines("levels.txt");
		int count = 0;
		for (int i = 0; i < this.levelLines.length; i++)
		{
			if (this.levelLines[i].startsWith("L "))
			{
				count++;
			}
		}
		// Levels are numbered from 1, so entry 0 of both arrays is unused.
		this.levelStarts = new int[count + 1];
		this.moveLimits = new int[count + 1];
		count = 0;
		for (int i = 0; i < this.levelLines.length; i++)
		{
			if (this.levelLines[i].startsWith("L "))
			{
				this.levelStarts[++count] = i;
				// The third number of an "L" line is the level's move limit.
				this.moveLimits[count] = Display.parseInts(this.levelLines[i].substring(2))[2];
			}
		}
	}

	public final int indexOf(Piece piece)
	{
		for (int i = 0; i < this.pieceCount; i++)
		{
			if (this.pieces[i] == piece)
			{
				return i;
			}
		}
		return -1;
	}

	public final void loadLevel(int level)
	{
		this.level = level;
		// A level's block runs up to the next "L" line, or to the end of the file for the last
		// level.
		int end = level + 1 < this.levelStarts.length ? this.levelStarts[level + 1] : this.levelLines.length;
		int[] size = Display.parseInts(this.levelLines[this.levelStarts[level]].substring(2));
		this.board = new Board();
		this.board.width = size[0];
		this.board.height = size[1];
		// Cells are indexed [col][row].
		this.board.cells = new Piece[size[0]][size[1]];
		for (int col = 0; col < size[0]; col++)
		{
			for (int row = 0; row < size[1]; row++)
			{
				this.board.cells[col][row] = GameData.EMPTY;
			}
		}
		// Each line adds at most one piece, target, exit or hint, so arrays as long as the block
		// are large enough.
		int lines = end - this.levelStarts[level];
		this.pieces = new Piece[lines];
		this.targets = new Piece[lines];
		this.exitCols = new int[lines];
		this.exitRows = new int[lines];
		this.hintMoves = new int[lines][];
		this.pieceCount = this.targetCount = this.hintCount = 0;
		int exits = 0;
		for (int i = this.levelStarts[level] + 1; i < end; i++)
		{
			String line = this.levelLines[i];
			if (line.startsWith("M "))
			{
				this.controller.levelMessage = line.substring(2);
				this.controller.inputLocked = true;
			}
			else if (line.startsWith("H "))
			{
				this.hintMoves[this.hintCount++] = Display.parseInts(line.substring(2));
			}
			else if (line.startsWith("E "))
			{
				int[] exit = Display.parseInts(line.substring(2));
				this.exitCols[exits] = exit[0];
				// The i-th "E" line belongs to the i-th target piece in file order; checkEnd pairs
				// them by index.
				this.exitRows[exits++] = exit[1];
			}
			else if (line.startsWith("P "))
			{
				int[] values = Display.parseInts(line.substring(2));
				Piece piece = new Piece();
				piece.col = (short) values[0];
				piece.row = (short) values[1];
				piece.type = values[2];
				piece.length = values[3];
				this.pieces[this.pieceCount++] = piece;
				// A piece placed over an earlier one overwrites those cells.
				this.place(piece, piece);
				if ((piece.type & 4) != 0)
				{
					this.targets[this.targetCount++] = piece;
				}
			}
		}
		this.moveCount = 0;
		this.selectedPiece = 0;
		this.activePiece = null;
		this.compactMarkers = false;
		this.hintIndex = 0;
		this.endState = 0;
	}

	private final int cellsAcross(Piece piece)
	{
		// Bit 0 set means horizontal. The piece spans length cells along its axis and 1 across,
		// and a length above 3 is a 2x2 block. Examples: horizontal 3 is 3x1, vertical 2 is 1x2,
		// length 4 is 2x2.
		return (piece.type & 1) != 0 ? (piece.length > 3 ? 2 : piece.length) : (piece.length > 3 ? 2 : 1);
	}

	private final int cellsDown(Piece piece)
	{
		return (piece.type & 1) == 0 ? (piece.length > 3 ? 2 : piece.length) : (piece.length > 3 ? 2 : 1);
	}

	/** Fills the piece's cells with content: the piece itself, or the empty cell */
	private final void place(Piece piece, Piece content)
	{
		for (int col = piece.col; col < piece.col + this.cellsAcross(piece); col++)
		{
			for (int row = piece.row; row < piece.row + this.cellsDown(piece); row++)
			{
				this.board.cells[col][row] = content == null ? GameData.EMPTY : content;
			}
		}
	}

	/** Whether the cells next to the piece in the direction of the key (UP, DOWN, LEFT, RIGHT) are free */
	private final boolean canMove(Piece piece, int key)
	{
		int dx = key == Canvas.RIGHT ? 1 : key == Canvas.LEFT ? -1 : 0;
		int dy = key == Canvas.DOWN ? 1 : key == Canvas.UP ? -1 : 0;
		// The footprint is tested one cell over. The piece's own cells count as free, so only the
		// cells it would newly enter matter, and leaving the board is refused.
		for (int col = piece.col + dx; col < piece.col + dx + this.cellsAcross(piece); col++)
		{
			for (int row = piece.row + dy; row < piece.row + dy + this.cellsDown(piece); row++)
			{
				if (!this.board.contains(col, row) || this.board.cells[col][row] != GameData.EMPTY && this.board.cells[col][row] != piece)
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * In play: the right soft key pauses; select takes or lets go of the piece under the cursor;
	 * the arrows move the cursor, or slide the held piece along its axis.
	 */
	public final void keyPressed(int key, int keyCode)
	{
		// Pause is handled before the slide check, so it works while a piece is still sliding.
		if (key == -12)
		{
			this.controller.setState(9);
			return;
		}
		Piece piece = this.pieces[this.selectedPiece];
		// Other keys are ignored while the selected piece slides or while the end of the level
		// waits to be drawn.
		if (piece.state != 0 || this.endState != 0)
		{
			return;
		}
		if (key == Canvas.FIRE || key == -11)
		{
			this.activePiece = this.activePiece == null ? piece : null;
			this.compactMarkers = this.activePiece != null;
			this.controller.renderer.markDirty(piece.col, piece.row);
		}
		else if (this.activePiece == null)
		{
			this.moveCursor(key);
		}
		else if ((key == Canvas.LEFT || key == Canvas.RIGHT) == ((piece.type & 1) != 0) && (key == Canvas.UP || key == Canvas.LEFT || key == Canvas.RIGHT || key == Canvas.DOWN))
		{
			if (this.canMove(piece, key))
			{
				piece.state = key == Canvas.DOWN ? 2 : key == Canvas.UP ? 3 : key == Canvas.LEFT ? 4 : 5;
				this.setPixels(piece);
				// A slide counts as one move however many cells it goes, since step keeps it going
				// until blocked.
				this.moveCount++;
				this.controller.renderer.markDirty(piece.col, piece.row);
				SoundManager.loadSound(7, 0, 0);
				SoundManager.queueSound(7, false);
			}
			else
			{
				// A blocked slide costs no move; it raises the alert and its time instead.
				this.alerts[0] = true;
				this.alertTime = System.currentTimeMillis();
				SoundManager.loadSound(6, 0, 0);
				SoundManager.queueSound(6, false);
			}
		}
	}

	/** Selects the nearest piece in the direction of the key */
	private final void moveCursor(int key)
	{
		Piece current = this.pieces[this.selectedPiece];
		int best = -1;
		int bestDistance = 0;
		for (int i = 0; i < this.pieceCount; i++)
		{
			Piece piece = this.pieces[i];
			// Centres are doubled so half cells stay whole numbers. A 2-wide piece at column 2 has
			// centre 6, that is 3.0.
			int dx = 2 * piece.col + this.cellsAcross(piece) - 2 * current.col - this.cellsAcross(current);
			int dy = 2 * piece.row + this.cellsDown(piece) - 2 * current.row - this.cellsDown(current);
			int ahead = key == Canvas.RIGHT ? dx : key == Canvas.LEFT ? -dx : key == Canvas.DOWN ? dy : key == Canvas.UP ? -dy : 0;
			// Sideways offset weighs twice as much as distance ahead, which favours pieces in
			// line. Only pieces strictly ahead count, and on a tie the lower index wins.
			int distance = ahead + 2 * Math.abs(key == Canvas.RIGHT || key == Canvas.LEFT ? dy : dx);
			if (i != this.selectedPiece && ahead > 0 && (best < 0 || distance < bestDistance))
			{
				best = i;
				bestDistance = distance;
			}
		}
		if (best >= 0)
		{
			this.controller.renderer.markDirty(current.col, current.row);
			this.selectedPiece = best;
			this.controller.renderer.markDirty(this.pieces[best].col, this.pieces[best].row);
		}
	}

	private final void setPixels(Piece piece)
	{
		piece.pixelX = piece.col * this.controller.renderer.blockers.getFrame(16).width;
		// The row is offset by one cell. With 16x16 cells, column 3, row 2 sits at (48, 48).
		piece.pixelY = (piece.row + 1) * this.controller.renderer.blockers.getFrame(16).height;
	}

	/**
	 * The frame step: moves the sliding piece at the chosen speed; at each cell it takes the new
	 * cells and goes on while the next ones are free. Once the board is drawn after the last
	 * slide, a solved level enters 35 and a level out of moves 34.
	 */
	public final void step()
	{
		if (this.endState != 0)
		{
			// The state only changes once the renderer has no dirty cells left, so the final
			// position is on screen first.
			if (this.controller.renderer.dirtyCount == 0)
			{
				int state = this.endState;
				this.endState = 0;
				this.controller.setState(state);
			}
			return;
		}
		Piece piece = this.activePiece;
		if (piece == null || piece.state == 0)
		{
			return;
		}
		int key = piece.state == 2 ? Canvas.DOWN : piece.state == 3 ? Canvas.UP : piece.state == 4 ? Canvas.LEFT : Canvas.RIGHT;
		int dx = key == Canvas.RIGHT ? 1 : key == Canvas.LEFT ? -1 : 0;
		int dy = key == Canvas.DOWN ? 1 : key == Canvas.UP ? -1 : 0;
		// The speed doubles per level of the setting: 0, 1, 2 give 2, 4, 8 pixels a frame.
		int speed = 2 << (Display.freePlay ? Display.freePlaySpeed : Display.gameSpeed);
		piece.pixelX += dx * speed;
		piece.pixelY += dy * speed;
		int cellX = (piece.col + dx) * this.controller.renderer.blockers.getFrame(16).width;
		int cellY = (piece.row + dy + 1) * this.controller.renderer.blockers.getFrame(16).height;
		// The piece has not yet reached the next cell in its direction. An axis it does not move
		// along gives 0 and never holds it back.
		if (dx * (piece.pixelX - cellX) < 0 || dy * (piece.pixelY - cellY) < 0)
		{
			return;
		}
		// The old cells must be cleared before the piece takes its new ones; clearing afterwards
		// would blank the cells the two positions share.
		this.place(piece, null);
		piece.col += dx;
		piece.row += dy;
		this.place(piece, piece);
		// Snapping to the cell drops any overshoot, since the speed need not divide the cell size.
		this.setPixels(piece);
		this.controller.renderer.markDirty(piece.col, piece.row);
		// the cell left behind is painted again, clearing what the slide drew in it
		this.controller.renderer.markDirty(dx < 0 ? piece.col + this.cellsAcross(piece) : piece.col - dx,
				dy < 0 ? piece.row + this.cellsDown(piece) : piece.row - dy);
		if (!this.canMove(piece, key))
		{
			piece.state = 0;
			this.checkEnd();
		}
	}

	private final void checkEnd()
	{
		boolean solved = true;
		for (int i = 0; i < this.targetCount; i++)
		{
			Piece target = this.targets[i];
			// An exit column of -1 means the left edge, and a row of -1 the top edge. A column
			// equal to the width means the right edge, and anything else the bottom edge.
			if (this.exitCols[i] == -1)
			{
				solved &= target.col == 0 && target.row == this.exitRows[i];
			}
			else if (this.exitRows[i] == -1)
			{
				solved &= target.row == 0 && target.col == this.exitCols[i];
			}
			else if (this.exitCols[i] == this.board.width)
			{
				solved &= target.col + this.cellsAcross(target) == this.board.width && target.row == this.exitRows[i];
			}
			else
			{
				solved &= target.row + this.cellsDown(target) == this.board.height && target.col == this.exitCols[i];
			}
		}
		if (solved)
		{
			this.elapsed = this.moveCount;
			// Example: limit 20 and 14 moves give remaining 6 and 106 points. Solving on the last
			// allowed move still scores 100.
			this.remaining = this.moveLimits[this.level] - this.moveCount;
			this.levelTotal = 100 + this.remaining;
			this.points = this.levelTotal;
			this.endState = 35;
		}
		else if (this.moveCount >= this.moveLimits[this.level])
		{
			this.endState = 34;
		}
	}

	/** The next level; in the campaign it is unlocked and saved with the score so far */
	public final void nextLevel()
	{
		// In training the level is not advanced here; finishLevel has already chosen it.
		if (!Display.trainingMode)
		{
			this.level++;
		}
		if (this.campaignMode)
		{
			this.controller.unlockedLevels = (short) this.level;
			if (this.controller.levelCount < this.level)
			{
				this.controller.levelCount = (short) this.level;
			}
			this.savedScore = this.score;
			this.controller.saveConfig(false);
		}
		this.loadLevel(this.level);
	}

	/** Training: picks one of the levels reached at random */
	public final void finishLevel()
	{
		// nextInt gives 0 to levelCount - 1, so levels 1 to levelCount; a levelCount of 0 throws
		// IllegalArgumentException.
		this.level = 1 + Display.random.nextInt(this.controller.levelCount);
	}
}
