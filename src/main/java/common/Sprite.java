package common;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, drawn whole or, for a sprite sheet, by frames. Each frame of a sheet has its
 * rectangle in the image and its anchor, the point of the frame that lands on the position it is
 * drawn at.
 */
public final class Sprite
{
	public static final class Frame
	{
		public int x;
		public int y;
		public int width;
		public int height;
		public int anchorX;
		public int anchorY;
	}

	private final Image image;
	private Frame[] frames;

	/** Mode 0 is a picture or a sheet, 1 a screen background; both are drawn as they are */
	public Sprite(String file, int mode)
	{
		try
		{
			this.image = Image.createImage("/" + file);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Cannot load " + file);
		}
	}

	/** Reads the frame table: one frame a line, "x y width height anchorX anchorY"; # comments */
	final void loadFrames(String file)
	{
		String[] lines = Display.readLines(file);
		java.util.Vector frames = new java.util.Vector();
		for (int i = 0; i < lines.length; i++)
		{
			// Blank lines and lines starting with # are skipped. A line with fewer than six
			// numbers throws ArrayIndexOutOfBoundsException.
			if (lines[i].length() > 0 && !lines[i].startsWith("#"))
			{
				int[] numbers = Display.parseInts(lines[i]);
				Frame frame = new Frame();
				frame.x = numbers[0];
				frame.y = numbers[1];
				frame.width = numbers[2];
				frame.height = numbers[3];
				frame.anchorX = numbers[4];
				frame.anchorY = numbers[5];
				frames.addElement(frame);
			}
		}
		this.frames = new Frame[frames.size()];
		frames.copyInto(this.frames);
	}

	public final int getWidth()
	{
		return this.image.getWidth();
	}

	public final int getHeight()
	{
		return this.image.getHeight();
	}

	public final void draw(Graphics g, int x, int y)
	{
		g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws the image at the screen's origin, inside the clip already set */
	public final void drawInClip(Graphics g)
	{
		// Subtracting the translation puts the image at the screen's (0, 0) whatever the current
		// translation is.
		this.draw(g, -g.getTranslateX(), -g.getTranslateY());
	}

	public final Frame getFrame(int index)
	{
		return this.frames[index];
	}

	/** Draws a frame with its anchor at (x, y); setClip replaces the clip, otherwise it is narrowed */
	public final void drawFrame(Graphics g, int x, int y, int index, boolean setClip)
	{
		Frame frame = this.frames[index];
		int left = x - frame.anchorX;
		int top = y - frame.anchorY;
		// Either way the clip stays set to the frame after return, so callers restore it before
		// drawing anything else.
		if (setClip)
		{
			g.setClip(left, top, frame.width, frame.height);
		}
		else
		{
			g.clipRect(left, top, frame.width, frame.height);
		}
		// The image is shifted so the frame's rectangle lands at (left, top). Example: a frame at
		// (32, 0) with anchor (8, 16), drawn at (100, 50), has left 92 and top 34, and the image
		// is drawn at (60, 34).
		g.drawImage(this.image, left - frame.x, top - frame.y, Graphics.TOP | Graphics.LEFT);
	}
}
