/*
 * Tests the ScoreList table's order, size cap and persistence in a named record store. Also plays
 * a finished campaign into name entry and checks that the new entry lands in both the controller's
 * table and the "apd_blockers" store.
 */
package main;

import static org.junit.Assert.assertEquals;

import common.Host;
import common.ScoreList;

import org.junit.Test;

public class ScoresTest
{
	@Test
	public void theTableKeepsTheBestFirstAtMostMaxAndReadsBackFromTheRecordStore() throws Exception
	{
		Host.start();
		ScoreList list = new ScoreList(new ScoreEntry(), 3, "test_scores");
		assertEquals(0, list.count);
		// With room for 3, the scores 50, 90, 10, 70, 90 keep 90 (P1), 90 (P4) and 70 (P3), and
		// drop 50 and 10.
		int[] scores = {50, 90, 10, 70, 90};
		for (int i = 0; i < scores.length; i++)
		{
			list.add(new ScoreEntry("P" + i, 1, scores[i]));
		}
		list.save("test_scores");
		ScoreList read = new ScoreList(new ScoreEntry(), 3, "test_scores");
		assertEquals(3, read.count);
		assertEquals("P1", read.entries[0].getName());
		assertEquals("an equal score goes after the one before it", "P4", read.entries[1].getName());
		assertEquals("P3", read.entries[2].getName());
	}

	@Test
	public void aFinishedCampaignThatBeatsTheTableEntersANameThatIsSaved() throws Exception
	{
		Play play = new Play();
		GameController game = play.game;
		game.setState(21);
		// Before the campaign the controller's table already holds five entries, with ACE first
		// and a score of 300 last.
		assertEquals(5, game.scoreCount);
		assertEquals("ACE", game.scores[0].getName());
		assertEquals(300, game.scores[4].getScore());

		// Level 30 in campaign mode with a score of 1000 sends state 30 on to name entry, state
		// 20.
		game.data.level = 30;
		game.data.campaignMode = true;
		game.data.score = 1000;
		game.data.levelTotal = 0;
		game.setState(30);
		play.until(20);
		// Keys 6, 5, 1, 1 edit the name and the frame shows it, and the trimmed result must be
		// "A8".
		game.keyPressed(6, 0);
		game.keyPressed(5, 0);
		game.keyPressed(1, 0);
		game.keyPressed(1, 0);
		play.frame();
		// The key pair (-11, -6) confirms the name and leads on to the table in state 21.
		game.keyPressed(-11, -6);
		play.until(21);
		assertEquals(5, game.scoreCount);
		assertEquals("A8", game.scores[2].getName().trim());
		// Reading the record store back gives 1000 and the same name at index 2. EDGE has been
		// pushed out, which leaves DUKE last.
		ScoreList stored = new ScoreList(new ScoreEntry(), 5, "apd_blockers");
		assertEquals(1000, stored.entries[2].getScore());
		assertEquals(game.scores[2].getName(), stored.entries[2].getName());
		assertEquals("EDGE is out", "DUKE", stored.entries[4].getName());
	}
}
