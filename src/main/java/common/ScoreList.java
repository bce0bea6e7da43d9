package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import main.ScoreEntry;

/**
 * The high-score table, best first, at most max entries, kept in a record store as one record:
 * the entry count, then each entry as ScoreEntry writes it.
 */
public final class ScoreList
{
	public int count;
	public ScoreEntry[] entries;
	private final int max;

	/** Reads the table from the record store; an unreadable table keeps what was read */
	public ScoreList(ScoreEntry template, int max, String recordName)
	{
		this.max = max;
		this.entries = new ScoreEntry[max];
		try
		{
			RecordStore store = RecordStore.openRecordStore(recordName, true);
			try
			{
				if (store.getNumRecords() > 0)
				{
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
					// The stored count is capped at max, so a longer stored table is cut to its
					// best max entries.
					for (int n = in.readInt(); this.count < n && this.count < max; this.count++)
					{
						this.entries[this.count] = template.createEmpty();
						this.entries[this.count].readFrom(in);
					}
				}
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}
	}

	/** Puts the entry after every entry it is not higher than; the last one drops out when full */
	public final void add(ScoreEntry entry)
	{
		int place = this.count;
		// Only a strictly higher entry moves up, so an equal score goes after the ones already
		// there.
		while (place > 0 && entry.isHigherThan(this.entries[place - 1]))
		{
			place--;
		}
		// place equals max only when the table is full and the entry is not higher than the last;
		// then nothing changes.
		if (place >= this.max)
		{
			return;
		}
		if (this.count < this.max)
		{
			this.count++;
		}
		// When the table is full, the shift overwrites the last entry, which drops out.
		for (int i = this.count - 1; i > place; i--)
		{
			this.entries[i] = this.entries[i - 1];
		}
		this.entries[place] = entry;
	}

	public final void save(String recordName)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(this.count);
			for (int i = 0; i < this.count; i++)
			{
				this.entries[i].writeTo(out);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(recordName, true);
			try
			{
				// The table always lives in record 1, the first id a record store hands out.
				if (store.getNumRecords() == 0)
				{
					store.addRecord(data, 0, data.length);
				}
				else
				{
					store.setRecord(1, data, 0, data.length);
				}
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}
	}
}
