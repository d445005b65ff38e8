/*
 * Loads sound resources into byte arrays held in numbered slots and plays one slot at a time
 * through a single MMAPI Player, created again for each play. setClipCount must size the slots
 * before loadClip fills them. loadClip maps the file extension to a type code, which createPlayer
 * turns into a MIME type. Disabling the player, clearing a clip or receiving an error event
 * releases the Player.
 */
package game.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Sound player
public final class SoundPlayer2 implements PlayerListener
{
	// Sound player
	private Player player;

	/**
	 * Parallel arrays indexed by slot; clipCount is their current length.
	 */
	private byte[][] clipData;
	private byte[] clipTypes;
	private int clipCount;

	// Default loop limit
	private int defaultLoop = 60;
	
	// Player active?
	public boolean enabled;
	
	// Sound playing
	public boolean playing;

	// Sound file paths
	public static final String[] soundPaths = SoundFiles.midiPaths;

	public SoundPlayer2()
	{
		this.player = null;
		this.playing = false;
		this.enabled = false;
		this.clipTypes = null;
		this.clipData = null;
		this.clipCount = 0;
	}

	// Set clip storage
	public final void setClipCount(int count)
	{
		// count must be at least the current clipCount, or the copy loop indexes past the new
		// arrays; existing slots keep their data and new slots start empty with type 0.
		final byte[][] oldData = this.clipData;
		final byte[] oldTypes = this.clipTypes;
		
		this.clipData = new byte[count][];
		this.clipTypes = new byte[count];
		
		if (oldData != null)
		{
			for (int i = 0; i < this.clipCount; ++i)
			{
				this.clipData[i] = oldData[i];
				this.clipTypes[i] = oldTypes[i];
			}
		}
		
		for (int j = this.clipCount; j < count; ++j)
		{
			this.clipData[j] = null;
			this.clipTypes[j] = 0;
		}
		
		this.clipCount = count;
	}

	// Toggle player status
	public final void setEnabled(boolean enabled)
	{
		if (!enabled)
		{
			releasePlayer();
		}
		
		this.enabled = enabled;
	}

	// Unload sound clip
	private void clearClip(final int index)
	{
		// The player is released first, since it may be playing from this clip's data.
		releasePlayer();
		clipData[index] = null;
	}

	// Unload all sounds
	public final void clearAll()
	{
		for (int i = 0; i < clipCount; ++i)
		{
			clearClip(i);
		}
	}

	// Release player
	private void releasePlayer()
	{
		// stop only acts while enabled and playing, so playing is cleared here as well.
		stop();
		playing = false;
		
		if (player != null)
		{
			try
			{
				player.deallocate();
				player.close();
			}
			
			catch (final IllegalStateException exception)
			{
			}
			
			player = null;
		}
	}

	// Load sound clip
	public final boolean loadClip(final int slot, final int fileIndex)
	{
		if (slot >= clipCount)
		{
			return false;
		}

		String path;
		// The extension is taken after the first dot: "/win/theme.mid" gives "mid" and type 0; a
		// path without a dot returns false.
		final int dot = (path = soundPaths[fileIndex]).indexOf('.');
		final String extension = path.substring(dot + 1);

		if (dot != -1)
		{
			byte[] data;
			if ((data = readResource(path)) == null)
			{
				return false;
			}
			
			// The data is stored before the extension check, so an unknown extension leaves the
			// bytes in the slot while returning false.
			clipData[slot] = data;
			
			byte[] storage = null;
			byte type = -1;

			if (extension.compareTo("amr") == 0)
			{
				storage = clipTypes;
				type = 2;
			}
			else if (extension.compareTo("wav") == 0)
			{
				storage = clipTypes;
				type = 1;
			}
			else if (extension.compareTo("mid") == 0)
			{
				storage = clipTypes;
				type = 0;
			}
			else
			{
				return false;
			}

			storage[slot] = type;
			return true;
		}
		
		return false;
	}

	// Initialize clip player
	private void createPlayer(final int slot)
	{
		// An unknown type code leaves mimeType null, and the null is passed on to
		// Manager.createPlayer.
		if (!enabled || clipData[slot] == null)
		{
			return;
		}

		String mimeType = null;

		final byte clipType = clipTypes[slot];

		switch (clipType)
		{
			case 0:
				mimeType = "audio/midi";
				break;
			case 1:
				mimeType = "audio/x-wav";
				break;
			case 2:
				mimeType = "audio/amr";
				break;
			default:
				break;
		}

		releasePlayer();

		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(clipData[slot]), mimeType);
			// realize and prefetch move the Player to PREFETCHED; any failure releases it and
			// leaves player null.
			player.realize();
			player.prefetch();
		}
		catch (final IOException e)
		{
			releasePlayer();
			return;
		}
		catch (final MediaException e)
		{
			releasePlayer();
			return;
		}
		catch (final IllegalStateException e)
		{
			releasePlayer();
			return;
		}
	}

	// Play sound clip
	private void playClip(final int slot, final int loopLimit, final boolean loopInfinitely)
	{
		if (!enabled || slot < 0 || clipData[slot] == null)
		{
			return;
		}

		releasePlayer();
		createPlayer(slot);

		try
		{
			// In MMAPI, 400 is STARTED, 300 PREFETCHED and 0 CLOSED. If createPlayer failed,
			// player is null here and the NullPointerException is caught below.
			if (player.getState() != 400 && player.getState() != 0)
			{
				if (loopInfinitely)
				{
					// A loop count of -1 repeats without end; 1 plays once.
					player.setLoopCount(-1);
				}
				else
				{
					player.setLoopCount(1);
				}
			}

			// Playback starts only from PREFETCHED, and only then is playing set.
			if (player.getState() == 300 && player.getState() != 0)
			{
				player.start();
				playing = true;
			}
		}
		catch (final Exception exception)
		{
			releasePlayer();
			return;
		}
	}

	// Play sound clip
	public final void playOnce(final int slot)
	{
		playClip(slot, defaultLoop, false);
	}
	
	// Play looping sound clip
	public final void playLoop(final int slot)
	{
		playClip(slot, defaultLoop, true);
	}

	// Stop currently playing sound
	public final void stop()
	{
		if (!enabled)
		{
			return;
		}
		
		if (playing)
		{
			try
			{
				if (player != null)
				{
					player.stop();
				}
				// A successful stop keeps the Player for reuse; only a failure falls through to
				// releasePlayer.
				return;
			}
			catch (final IllegalStateException e)
			{
			}
			catch (final MediaException e)
			{
			}

			releasePlayer();
		}
	}

	// Triggered on player event
	public final void playerUpdate(final Player player, final String status, final Object event)
	{
		// MMAPI passes its event name constants, so a reference comparison matches ERROR.
		if (status == PlayerListener.ERROR)
		{
			releasePlayer();
		}
	}
	
	// Read file into memory
	private byte[] readResource(final String path)
	{
		ByteArrayOutputStream output = null;
		InputStream input = null;
		byte[] data = null;
		
		try
		{
			// A missing resource yields null, and the NullPointerException from read makes this
			// method return null.
			input = getClass().getResourceAsStream(path);
			output = new ByteArrayOutputStream();
			
			int read;
			
			// Copies one byte at a time until read returns -1 at the end of the stream.
			while ((read = input.read()) >= 0)
			{
				output.write(read);
			}
			
			data =  output.toByteArray();
		}
		catch (final Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				if (input != null)
				{
					input.close();
					input = null;
				}
				
				if (output != null)
				{
					output.close();
					output = null;
				}
				
				System.gc();
			}
			
			catch (final IOException e)
			{
			}
		}
		return data;
	}
}
