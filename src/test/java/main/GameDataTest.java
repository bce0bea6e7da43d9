/*
 * Plays levels through Play, which steps and paints a controller frame by frame into an offscreen
 * image. The tests cover campaign progress and its saved unlocks, cursor moves and blocked slides,
 * and running out of moves. They also check that each level's stored hint moves solve it within
 * its limit, and that training mode can pause and resume. Whether the board is drawn whole is
 * judged from pixel colours such as BORDER.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import common.Display;

import org.junit.Test;

public class GameDataTest
{
	/**
	 * Colour expected at pixel (1, 100) when the whole board is drawn, compared after Play.pixel
	 * masks off alpha.
	 */
	private static final int BORDER = 0x6b4a2b;

	@Test
	public void levelOneIsSolvedWithTheKeysAndTheCampaignGoesOnAfterARestart() throws Exception
	{
		Play play = new Play();
		play.game.setState(28);
		// These two actions start a new game at the slow speed, as Play.newGame does.
		play.game.handleMenuAction(Display.getText(7), new Integer(7));
		play.game.handleMenuAction(Display.getText(2), new Integer(2));
		play.until(10);
		play.frame();
		assertEquals("the level's message scrolls", 16, play.game.state);
		play.game.keyPressed(8, 0);
		play.frame();

		play.solve();
		// Playing the hints alone takes exactly hintCount moves.
		assertEquals(play.game.data.hintCount, play.game.data.moveCount);
		play.until(35);
		play.game.onPause();
		play.until(30);
		int score = play.game.data.score;
		// The score started at zero on level 1, so after the level it equals that level's total.
		assertEquals(play.game.data.levelTotal, score);
		play.until(10);
		play.frame();
		assertEquals(2, play.game.data.level);
		assertEquals("the next level's board is drawn whole", BORDER, play.pixel(1, 100));

		// A new Play loads the saved config, so it sees the unlock saved by the first run, and
		// action 25 resumes at level 2 with the earlier score.
		Play restarted = new Play();
		assertEquals(2, restarted.game.unlockedLevels);
		assertEquals(2, restarted.game.levelCount);
		restarted.game.setState(28);
		restarted.game.handleMenuAction(Display.getText(25), new Integer(25));
		restarted.start();
		assertEquals(2, restarted.game.data.level);
		assertEquals(score, restarted.game.data.score);
	}

	@Test
	public void theCursorMovesToTheNearestPieceAndABlockedSlideRaisesTheAlert() throws Exception
	{
		Play play = new Play();
		play.newGame();
		GameData data = play.game.data;
		// A hint row holds column, row and the key to press, the order Play.slide takes them in.
		int[] first = data.hintMoves[0];
		GameData.Piece piece = data.board.cells[first[0]][first[1]];
		data.selectedPiece = 0;
		// Key 5 moves the cursor off piece 0 to another piece whose column is not smaller.
		play.game.keyPressed(5, 0);
		assertNotSame(data.pieces[0], data.pieces[data.selectedPiece]);
		assertTrue(data.pieces[data.selectedPiece].col >= data.pieces[0].col);

		// After the first hint slide, holding the same piece and pressing the same key again is
		// blocked. This raises alert 0, leaves the piece at state 0 and keeps moveCount at 1.
		play.slide(first[0], first[1], first[2]);
		play.game.keyPressed(8, 0);
		play.game.keyPressed(first[2], 0);
		assertTrue(data.alerts[0]);
		assertEquals(0, piece.state);
		assertEquals(1, data.moveCount);
	}

	@Test
	public void runningOutOfMovesLeadsToTheRetryMenuAndTryAgainReloads() throws Exception
	{
		Play play = new Play();
		play.newGame();
		GameData data = play.game.data;
		int[] move = data.hintMoves[0];
		GameData.Piece piece = data.board.cells[move[0]][move[1]];
		// The moves alternate between the hint key and 7 minus it (key 2 pairs with 5), shuttling
		// one piece until moveLimits[1] slides are used up.
		int back = 7 - move[2];
		for (int i = 0; i < data.moveLimits[1]; i++)
		{
			play.slide(piece.col, piece.row, i % 2 == 0 ? move[2] : back);
		}
		play.frame();
		// Samples the board every 2 px and fails on the colour the message says frames a moving
		// piece.
		for (int y = 6; y < 174; y += 2)
		{
			for (int x = 4; x < 172; x += 2)
			{
				assertFalse("a moving piece is drawn with its own frame", 0x2a1a10 == play.pixel(x, y));
			}
		}
		// Each cell below the piece that has type 16 must show 0xb8b8b0 at its sample point. For
		// column 2, row 3 that point is (74, 90).
		for (int row = piece.row + piece.length; row < 6 && data.board.cells[piece.col][row].type == 16; row++)
		{
			assertEquals("nothing of the slide is left in the cells below", 0xb8b8b0, play.pixel(18 + piece.col * 28, 6 + row * 28));
		}
		play.until(34);
		play.game.onPause();
		play.until(33);
		play.until(12);
		// Action 26 reloads the level, so play resumes with moveCount 0 and the hinted piece back
		// in its starting row.
		play.game.handleMenuAction(Display.getText(26), new Integer(26));
		play.start();
		assertEquals(10, play.game.state);
		assertEquals(0, play.game.data.moveCount);
		assertEquals(move[1], play.game.data.board.cells[move[0]][move[1]].row);
	}

	@Test
	public void everyLevelIsSolvedByItsHintsWithinItsLimit() throws Exception
	{
		Play play = new Play();
		play.newGame();
		for (int level = 1; level <= 30; level++)
		{
			// Each level from 1 to 30 is loaded directly and played from state 10, and its move
			// count is checked against moveLimits indexed by level.
			play.game.data.loadLevel(level);
			play.game.setState(10);
			play.start();
			play.solve();
			assertTrue("level " + level, play.game.data.moveCount <= play.game.data.moveLimits[level]);
			play.until(35);
		}
	}

	@Test
	public void trainingPlaysALevelReachedAndThePauseMenuResumesTheWholeBoard() throws Exception
	{
		Play play = new Play();
		// With three levels and one unlocked, four value steps on item 1 and a confirm must still
		// start a level from 1 to 3.
		play.game.levelCount = 3;
		play.game.unlockedLevels = 1;
		play.game.setState(28);
		play.game.menu.select(1);
		for (int i = 0; i < 4; i++)
		{
			play.game.menu.handleKey(249);
		}
		play.game.menu.handleKey(253);
		play.start();
		assertTrue(Display.trainingMode);
		assertTrue(play.game.data.level >= 1 && play.game.data.level <= 3);

		// The key pair (-12, -7) pauses into state 9, where BORDER is missing at (1, 100). A
		// second press resumes into state 10 with the board drawn again.
		play.game.keyPressed(-12, -7);
		assertEquals(9, play.game.state);
		play.frame();
		assertFalse(BORDER == play.pixel(1, 100));
		play.game.keyPressed(-12, -7);
		play.frame();
		assertEquals(10, play.game.state);
		assertEquals(BORDER, play.pixel(1, 100));
		// trainingMode is static on Display, so it is reset here to keep later tests out of
		// training.
		Display.trainingMode = false;
	}
}
