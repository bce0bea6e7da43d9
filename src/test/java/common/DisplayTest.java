/*
 * Tests three pieces of the common display helpers: wrapping text to a pixel width, telling when
 * scrolling text has moved past its box, and writing a ScoreEntry to a data stream and reading it
 * back. The first two start the headless emulator through Host.start so that fonts and graphics
 * can be created.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.ScoreEntry;

import org.junit.Test;

public class DisplayTest
{
	@Test
	public void wrappedLinesFitTheWidthAndKeepTheLineBreaks() throws Exception
	{
		Host.start();
		Font font = Font.getDefaultFont();
		// The explicit newline must force a break of its own, so whatever the word wrapping does,
		// the last line is exactly "next".
		Vector lines = Display.wrap("one two three four five six seven eight nine ten\nnext", font, 60);
		assertTrue(lines.size() > 2);
		for (int i = 0; i < lines.size(); i++)
		{
			// Each line is measured with the same font that was passed to wrap, so the 60 pixel
			// limit holds line by line.
			assertTrue(font.stringWidth((String) lines.elementAt(i)) <= 60);
		}
		assertEquals("next", lines.lastElement());
	}

	@Test
	public void aScrollReportsItsEndOnceTheTextHasScrolledPast() throws Exception
	{
		Host.start();
		Graphics g = Host.screen();
		// The text has two lines of one font height each, so the end is reported only once the
		// offset passes 2 * step, here at 2 * step + 1 and not at 2 * step.
		int step = g.getFont().getHeight();
		String text = "first line\nsecond line";
		assertFalse(Display.drawScrollingText(g, text, 10, 10, 100, 100, 0, 1));
		assertFalse(Display.drawScrollingText(g, text, 10, 10, 100, 100, 2 * step, 1));
		assertTrue(Display.drawScrollingText(g, text, 10, 10, 100, 100, 2 * step + 1, 1));
		Display.endScroll();
	}

	@Test
	public void aNameWrittenByScoreEntryReadsBack() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A name with a space and a digit, a level and a score are written, then read into a
		// default-built entry, and all three must come back unchanged.
		new ScoreEntry("ZED 9", 4, 321).writeTo(new DataOutputStream(bytes));
		ScoreEntry entry = new ScoreEntry();
		entry.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals("ZED 9", entry.getName());
		assertEquals(4, entry.getLevel());
		assertEquals(321, entry.getScore());
	}
}
