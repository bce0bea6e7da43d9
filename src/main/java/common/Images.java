package common;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/** Small images shared by the screens */
public final class Images
{
	/** The menu's selection icon */
	public static final Image cursor;

	static
	{
		try
		{
			// The image loads on first use of the class; a missing image fails the class
			// initialisation.
			cursor = Image.createImage("/cursor.png");
		}
		catch (IOException e)
		{
			throw new RuntimeException("Cannot load cursor.png");
		}
	}
}
