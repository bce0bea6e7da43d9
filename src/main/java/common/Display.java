package common;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen metrics, the saved settings, the text table and the text drawing the game shares. The
 * anchors of drawText are the game's own: bits 0-1 pick left (0), centre (1) or right (2), bit 3
 * the bottom edge instead of the top.
 */
public final class Display
{
	public static int width;
	public static int height;
	public static int lineHeight;
	public static int charWidth;
	public static final String version = "1.0.0";

	public static boolean soundEnabled;
	public static boolean trainingMode;
	public static boolean freePlay;
	public static int freePlaySpeed;
	public static int gameSpeed;
	public static int difficulty;
	public static int defaultDifficulty;
	public static boolean alternateLayout;
	public static int alternateCounterMode;
	/** Mode 2 shows the moves left under the level's limit */
	public static int counterMode = 2;

	public static final Random random = new Random();

	private static String[] texts;
	private static final Hashtable sheets = new Hashtable();
	private static Vector layout = new Vector();
	private static int layoutGap;
	private static String scrollText;
	private static Vector scrollLines;

	/** Text entry id of text.txt, where "\n" stands for a line break */
	public static final String getText(int id)
	{
		// The table is read and unescaped once, on the first call, and then kept for every later
		// id.
		if (Display.texts == null)
		{
			String[] lines = Display.readLines("text.txt");
			for (int i = 0; i < lines.length; i++)
			{
				StringBuffer text = new StringBuffer();
				for (int c = 0; c < lines[i].length(); c++)
				{
					if (lines[i].startsWith("\\n", c))
					{
						text.append('\n');
						// This skips the 'n' of the two-character escape, so "a\nb" in the file
						// becomes two lines of text.
						c++;
					}
					else
					{
						text.append(lines[i].charAt(c));
					}
				}
				lines[i] = text.toString();
			}
			Display.texts = lines;
		}
		// The id is the zero-based line of text.txt. An id past the last line throws
		// ArrayIndexOutOfBoundsException.
		return Display.texts[id];
	}

	/** The lines of a text resource at the jar's root */
	public static final String[] readLines(String name)
	{
		try
		{
			InputStream in = Display.class.getResourceAsStream("/" + name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b = in.read(); b != -1; b = in.read())
			{
				bytes.write(b);
			}
			in.close();
			String text = new String(bytes.toByteArray(), "UTF-8");
			Vector lines = new Vector();
			int start = 0;
			// The loop stops once start passes the end, so a final newline adds no empty line.
			// Empty lines in the middle are kept: "a\n\nb\n" gives "a", "", "b".
			for (int end = text.indexOf('\n'); start < text.length(); end = text.indexOf('\n', start))
			{
				if (end < 0)
				{
					end = text.length();
				}
				String line = text.substring(start, end);
				// A trailing carriage return is dropped so CRLF files read the same as LF files.
				lines.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
				start = end + 1;
			}
			String[] result = new String[lines.size()];
			lines.copyInto(result);
			return result;
		}
		catch (IOException e)
		{
			throw new RuntimeException("Cannot read " + name);
		}
	}

	/** The numbers of a line, separated by spaces */
	public static final int[] parseInts(String line)
	{
		Vector numbers = new Vector();
		int start = 0;
		while (start < line.length())
		{
			int end = line.indexOf(' ', start);
			if (end < 0)
			{
				end = line.length();
			}
			// Runs of spaces give no empty entries: "3  4 " gives {3, 4}. Any other token throws
			// NumberFormatException.
			if (end > start)
			{
				numbers.addElement(line.substring(start, end));
			}
			start = end + 1;
		}
		int[] result = new int[numbers.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = Integer.parseInt((String) numbers.elementAt(i));
		}
		return result;
	}

	public static final void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y, Display.anchorOf(anchor));
	}

	private static final int anchorOf(int anchor)
	{
		// Bits 0-1 equal to 3 also count as right.
		int horizontal = (anchor & 3) == 0 ? Graphics.LEFT : (anchor & 3) == 1 ? Graphics.HCENTER : Graphics.RIGHT;
		return horizontal | ((anchor & 8) != 0 ? Graphics.BOTTOM : Graphics.TOP);
	}

	/** Breaks text into lines no wider than width, at spaces and at its line breaks */
	static final Vector wrap(String text, Font font, int width)
	{
		Vector lines = new Vector();
		int start = 0;
		// Using <= keeps a last line after a final break, so "a\n" gives "a" and "", and "" gives
		// one empty line.
		while (start <= text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
			{
				end = text.length();
			}
			String line = "";
			int wordStart = start;
			while (wordStart <= end)
			{
				int wordEnd = text.indexOf(' ', wordStart);
				if (wordEnd < 0 || wordEnd > end)
				{
					wordEnd = end;
				}
				String word = text.substring(wordStart, wordEnd);
				String joined = line.length() == 0 ? word : line + " " + word;
				// A word wider than the box is never split; it gets a line of its own and
				// overflows.
				if (line.length() > 0 && font.stringWidth(joined) > width)
				{
					lines.addElement(line);
					joined = word;
				}
				line = joined;
				wordStart = wordEnd + 1;
			}
			lines.addElement(line);
			start = end + 1;
		}
		return lines;
	}

	/** Lays text out in lines for drawOutlinedText, as many as fit the given height */
	public static final void layoutText(String text, int width, int height, Font font, int gap)
	{
		Display.layout = Display.wrap(text, font, width);
		// Every line is counted as the font height plus the gap, the last one included. Lines that
		// do not fit are cut from the end.
		while (Display.layout.size() * (font.getHeight() + gap) > height)
		{
			Display.layout.removeElementAt(Display.layout.size() - 1);
		}
		Display.layoutGap = gap;
	}

	public static final void clearLayout()
	{
		Display.layout.removeAllElements();
	}

	/** Draws the laid out lines from line first on, each one outlined */
	public static final void drawOutlinedText(Graphics g, int first, int x, int y, int color, int outlineColor, int anchor)
	{
		int anchorPoint = Display.anchorOf(anchor);
		for (int i = first; i < Display.layout.size(); i++)
		{
			String line = (String) Display.layout.elementAt(i);
			// Four copies shifted one pixel each way form the outline, and the text is drawn over
			// them last.
			g.setColor(outlineColor);
			g.drawString(line, x - 1, y, anchorPoint);
			g.drawString(line, x + 1, y, anchorPoint);
			g.drawString(line, x, y - 1, anchorPoint);
			g.drawString(line, x, y + 1, anchorPoint);
			g.setColor(color);
			g.drawString(line, x, y, anchorPoint);
			// Lines advance by the Graphics' current font, so it must be the font given to
			// layoutText.
			y += g.getFont().getHeight() + Display.layoutGap;
		}
	}

	/**
	 * Draws text wrapped to the box, scrolled up by offset pixels, and returns true once the text
	 * has scrolled past its end.
	 */
	public static final boolean drawScrollingText(Graphics g, String text, int x, int y, int width, int height, int offset, int anchor)
	{
		// The wrapped lines are cached per String object, compared with !=. The same object with
		// another width or font keeps the old lines until endScroll.
		if (Display.scrollText != text)
		{
			Display.scrollText = text;
			Display.scrollLines = Display.wrap(text, g.getFont(), width);
		}
		int step = g.getFont().getHeight();
		// This replaces the caller's clip and leaves it set after returning.
		g.setClip(x, y, width, height);
		for (int i = 0; i < Display.scrollLines.size(); i++)
		{
			// Anchor bits 0-1 place x at the box's left, centre or right: with width 100 that is x
			// + 0, 50 or 100.
			Display.drawText(g, (String) Display.scrollLines.elementAt(i), x + width * (anchor & 3) / 2, y - offset + i * step, anchor);
		}
		return offset > Display.scrollLines.size() * step;
	}

	public static final void endScroll()
	{
		Display.scrollText = null;
		Display.scrollLines = null;
	}

	public static final void writeString(DataOutputStream stream, String text) throws IOException
	{
		// writeUTF stores a two-byte length, so a text over 65535 encoded bytes throws
		// UTFDataFormatException.
		stream.writeUTF(text);
	}

	public static final String readString(DataInputStream stream) throws IOException
	{
		return stream.readUTF();
	}

	public static final void setRandomSeed(int seed)
	{
		Display.random.setSeed(seed);
	}

	/** The sheet name.png with the frame table name.txt, kept until freeResource(name) */
	public static final Sprite loadSpriteSheet(String name)
	{
		// A second call with the same name returns the same Sprite without reading the files
		// again.
		Sprite sheet = (Sprite) Display.sheets.get(name);
		if (sheet == null)
		{
			sheet = new Sprite(name + ".png", 0);
			sheet.loadFrames(name + ".txt");
			Display.sheets.put(name, sheet);
		}
		return sheet;
	}

	public static final void freeResource(String name)
	{
		// This only drops the cache entry; a later loadSpriteSheet reads the files again.
		Display.sheets.remove(name);
	}
}
