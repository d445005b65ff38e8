/*
 * Plays one of a fixed set of MIDI tracks, whose bytes are all read into memory at construction.
 * Each play call stops and releases any current Player. It then builds a new one from the cached
 * bytes, realizes and prefetches it, applies the volume, sets the loop count and starts it. The
 * enabled flag gates both playing and preparing, and the playing flag records whether a started
 * player is held.
 */
package game.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
  public boolean    enabled;
  private boolean    playing           = false;
  /**
   * A track number passed to play is an index into this array and into trackData.
   */
  private static final String[] trackPaths  = { "/Music2_Scrubble_2.mid", "/lose.mid",
                                            "/level_complete.mid",
                                            "/BombExplode.mid",
                                            "/bt/Match.mid",
                                            "/crate.mid",
                                            "/drop.mid",
                                            "dangerbar.mid" };

  private int              volume            = 100;
  private byte[][]   trackData;
  private Player           player;
  private VolumeControl volumeControl;

  /**
   * An entry stays null when its resource cannot be read, and play then ignores that track.
   */
  public SoundPlayer()
  {
    this.enabled = true;
    this.trackData = new byte[trackPaths.length][];

    for (int i = 0; i < trackPaths.length; ++i)
      if (i < trackData.length)
        trackData[i] = readResource(trackPaths[i]);
  }

  public final void enable()
  {
    enabled = true;
  }

  public final void disable()
  {
    enabled = false;
  }

  /**
   * Also drops the volume control, so the next player fetches its own, and pauses 50 ms after
   * closing a player.
   */
  private void releasePlayer()
  {
    this.volumeControl = null;
    playing = false;

    if (player != null)
    {
      try
      {
        player.deallocate();
        player.close();
      }
      catch (IllegalStateException e) {}

      player = null;
      System.gc();

      try
      {
        Thread.sleep(50);
      }
      catch (Exception e) {}
    }
  }

  public final void play(int track, boolean loop)
  {
    System.out.println("play"+track);
    // Precondition: track must be below the number of track paths.
    if (!enabled || (track < 0) || (trackData[track] == null)) return;
    System.out.println("retrun");
    stop(false);
    System.out.println("stop");
    int level = volume;
    preparePlayer(track, level);
    System.out.println("prepared");
    try
    {
      // Player states: 400 is STARTED, 300 is PREFETCHED and 0 is CLOSED; a loop count of -1
      // repeats without end.
      if (player.getState() != 400 && player.getState() != 0)
      {
        if (loop) player.setLoopCount(-1);
        else player.setLoopCount(1);
      }
      
      // Start runs only when prefetching succeeded; any exception here releases the player.
      if (player.getState() == 300 && player.getState() != 0)
      {
        player.start();
        playing = true;
      }

    }
    catch (Exception e) { releasePlayer(); }
  }
  
  /**
   * Any failure while creating, realizing or prefetching releases the player and leaves it null.
   */
  private void preparePlayer(int track, int level)
  {
    if (!enabled || (trackData[track] == null)) return;

    releasePlayer();

    try
    {
      ByteArrayInputStream stream = new ByteArrayInputStream(trackData[track]);
      System.out.println("stream");
      this.player = Manager.createPlayer(stream, "audio/midi");
      System.out.println("create");
      this.player.realize();
      System.out.println("realized");
      this.player.prefetch();

      if (player != null)
      {
        if (volumeControl == null)
          volumeControl = (VolumeControl) ((Controllable) player)
              .getControl("VolumeControl");

        if (volumeControl != null)
          volumeControl.setLevel(level);
      }
      
      System.out.println("prefetched");
    }
    catch (IOException e) { releasePlayer(); }
    catch (MediaException e) { releasePlayer(); }
    catch (IllegalStateException e) { releasePlayer(); }
  }

  /**
   * When a started player is held, stop() is called until the player reports PREFETCHED. In every
   * case the player is then released, so every play creates a fresh one.
   */
  public final void stop(boolean immediate)
  {
    if (playing)
      try
      {
        if (player != null && player.getState() == 400)
        {
          if (player.getState() != 0)
            while (player.getState() != 300)
              player.stop();

          playing = false;
        }

      }
      catch (Exception e) { releasePlayer(); }

    releasePlayer();
  }

  /**
   * Copies the resource one byte at a time, and returns null when the resource is missing or
   * reading fails.
   */
  private byte[] readResource(String resPath)
  {
    ByteArrayOutputStream output = null;
    InputStream input = null;
    byte[] bytes = null;

    try
    {
      input = getClass().getResourceAsStream(resPath);
      output = new ByteArrayOutputStream();
      int read;

      while ((read = input.read()) >= 0)
        output.write(read);

      bytes = output.toByteArray();
    }
    catch (Exception e) {}
    finally
    {
      try
      {
        if (input != null)
          input.close();

        if (output != null)
          output.close();

        System.gc();
      }
      catch (IOException e) {}
    }

    return bytes;
  }
}
