/*
 * Reads a ranking list from a data stream into four parallel arrays of ids, names, scores and
 * tags. It skips a header string and two ints, keeps one int as the total, then reads an entry
 * count followed by that many entries, growing the arrays as it goes. It returns the count read or
 * -1 on failure and closes the stream in every case.
 */
package game.ui;

import java.io.DataInputStream;
import java.io.IOException;

// High scores ranking list
public final class RankingList
{
	// High scores IDs
	public int ids[];

	// High scores names
	public String names[];

	// High scores values
	public int scores[];

	// High scores extra text
	public String tags[];
	
	// Total high scores
	public int total;
	
	// Number loaded
	public int count;

	// Read ranking list
	public final int read(final DataInputStream input)
	{
		
		// Holds the entry count announced by the stream, replaced by -1 if any read or allocation
		// fails.
		int result = 0;

		try
		{
			input.readUTF();
			input.readInt();
			total = input.readInt();
			input.readInt();
			result = input.readInt();

			if (result < 0)
			{
				throw new IOException();
			}

			// Counts only fully read entries, so after a failure partway through, entries below
			// count are still valid.
			count = 0;
			
			for (int j = 0; j < result; j++)
			{
				if (ids == null || j >= ids.length)
				{
					// Capacity starts at 8 and then doubles, capped at result; with result 20, j=0
					// gives min(20,8)=8, j=8 gives 16 and j=16 gives 20.
					growTo(Math.min(result, j < 8 ? 8 : j * 2));
				}

				ids[j] = input.readInt();
				names[j] = input.readUTF();
				scores[j] = input.readInt();
				// Cleared first so that a failing readUTF leaves null here rather than a tag from
				// an earlier read.
				tags[j] = null;
				tags[j] = input.readUTF();
				count = j + 1;
			}
		}
		catch (final IOException e)
		{
			result = -1;
		}
		catch (final OutOfMemoryError e)
		{
			// A huge announced count can make growTo fail to allocate; this is reported like a
			// read error.
			result = -1;
		}
		finally
		{
			try
			{
				// The stream is always closed here, so callers must not read from it after read
				// returns.
				input.close();
			}
			catch (final IOException e)
			{
			}
		}
		
		return result;
	}

	// Enlarge ranking arrays, keeping loaded entries
	private void growTo(final int size)
	{
		// The caller guarantees size is larger than the current length, so every loaded entry fits
		// in the new arrays.
		final int length = ids == null ? 0 : ids.length;
		final int[] newIds = new int[size];
		final String[] newNames = new String[size];
		final int[] newScores = new int[size];
		final String[] newTags = new String[size];

		if (length > 0)
		{
			System.arraycopy(ids, 0, newIds, 0, length);
			System.arraycopy(names, 0, newNames, 0, length);
			System.arraycopy(scores, 0, newScores, 0, length);
			System.arraycopy(tags, 0, newTags, 0, length);
		}

		ids = newIds;
		names = newNames;
		scores = newScores;
		tags = newTags;
	}
}
