/*
 * Holds one high-score record (name, level, score) and writes it to or reads it from a data stream
 * in the order name, level, score.
 */
package main;

import common.Display;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ScoreEntry
{
	private String name;
	private int level;
	private int score;

	public final String getName()
	{
		return this.name;
	}

	public final int getLevel()
	{
		return this.level;
	}

	public final int getScore()
	{
		return this.score;
	}

	/**
	 * Level is not set here, so it stays at Java's default of 0.
	 */
	public ScoreEntry()
	{
		this.name = "";
		this.score = 0;
	}

	public ScoreEntry(String name, int level, int score)
	{
		this.name = name;
		this.level = level;
		this.score = score;
	}

	public final ScoreEntry createEmpty()
	{
		return new ScoreEntry();
	}

	public final boolean isHigherThan(ScoreEntry other)
	{
		// The comparison is strict, so an equal score is not higher, and level plays no part.
		if (this.score > other.score)
		{
			return true;
		}
		return false;
	}

	public final void writeTo(DataOutputStream stream) throws IOException
	{
		Display.writeString(stream, this.name);
		stream.writeInt(this.level);
		stream.writeInt(this.score);
	}

	/**
	 * Fields must be read in the same order writeTo wrote them.
	 */
	public final void readFrom(DataInputStream stream) throws IOException
	{
		this.name = Display.readString(stream);
		this.level = stream.readInt();
		this.score = stream.readInt();
	}
}
