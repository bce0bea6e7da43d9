/*
 * Checks menu behaviour on controllers built by Play: the selection wraps, values stay in limits,
 * and actions reach their item's state. Also checked are that the sound item toggles the saved
 * Display.soundEnabled, which a new Play reloads, the intro's background colour after the sound
 * question, and what the back key does in the pause menu's quit dialog and in the help.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import common.Display;


import org.junit.Test;

public class MenuAndTextTest
{
	@Test
	public void theMenuWrapsItsSelectionKeepsValuesInLimitsAndHandsOnTheItemsId() throws Exception
	{
		Play play = new Play();
		GameController game = play.game;
		game.levelCount = 3;
		game.unlockedLevels = 1;
		game.setState(28);
		game.menu.handleKey(255);
		game.menu.handleKey(253);
		assertEquals("up from the first item selects the last, Help", 66, game.state);

		game.setState(28);
		game.menu.select(1);
		// With three levels and one unlocked, five steps up stop the value at 4 and five steps
		// down stop it at 1.
		for (int i = 0; i < 5; i++)
		{
			game.menu.handleKey(249);
		}
		assertEquals(4, game.menu.getValue());
		for (int i = 0; i < 5; i++)
		{
			game.menu.handleKey(250);
		}
		assertEquals(1, game.menu.getValue());
		// Key 254 then 253 moves one item down and confirms it, reaching state 21.
		game.menu.handleKey(254);
		game.menu.handleKey(253);
		assertEquals("High scores", 21, game.state);
	}

	@Test
	public void theSoundItemSwitchesTheSavedSettingBothWays() throws Exception
	{
		Play play = new Play();
		Display.soundEnabled = true;
		play.game.setState(3);
		play.game.menu.handleKey(253);
		assertFalse(Display.soundEnabled);
		Display.soundEnabled = true;
		// Building a new Play runs loadConfig, which overwrites the static flag. Setting it to
		// true first shows that the false value came from the record.
		new Play();
		assertFalse("read back from the settings record", Display.soundEnabled);
		// The same item, confirmed again, turns the sound back on and saves that too.
		play.game.menu.handleKey(253);
		assertTrue("the item became Sound off", Display.soundEnabled);
		Display.soundEnabled = false;
		new Play();
		assertTrue(Display.soundEnabled);
	}

	@Test
	public void theIntroAfterTheSoundQuestionShowsTheLightBackground() throws Exception
	{
		Play play = new Play();
		play.game.setState(131);
		play.frame();
		// The corner is read in state 131 and later compared with its colour in state 26.
		int dark = play.pixel(2, 2);
		play.game.menu.handleKey(254);
		play.game.menu.handleKey(253);
		assertEquals(26, play.game.state);
		play.frame();
		assertEquals(0x2a4d8f, play.pixel(2, 2));
		assertEquals(0x121a33, dark);
	}

	@Test
	public void backInTheQuitDialogOfThePauseMenuReturnsToThePauseMenu() throws Exception
	{
		Play play = new Play();
		play.newGame();
		play.game.keyPressed(-12, -7);
		play.game.handleMenuAction(Display.getText(36), new Integer(36));
		// assertSame requires the very String from getText(46), not just equal text.
		assertSame(Display.getText(46), play.game.menu.title);
		play.game.keyPressed(-12, -7);
		assertEquals(9, play.game.state);
		// The pause menu's title may carry more text after the getText(34) prefix.
		assertTrue(play.game.menu.title.startsWith(Display.getText(34)));
	}

	@Test
	public void backSkipsTheHelpToItsEndAndLeavesToTheMainMenu() throws Exception
	{
		Play play = new Play();
		play.game.setState(28);
		play.game.handleMenuAction(Display.getText(22), new Integer(22));
		// Back in state 64 jumps to the help's end, and one more frame reaches the main menu.
		play.until(64);
		play.game.keyPressed(-12, -7);
		play.frame();
		assertEquals("back skips to the end of the help", 28, play.game.state);
	}
}
