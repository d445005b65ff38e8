package app.game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MIDI music player with play/stop controls.
 */
public final class MusicPlayer {

    // Music file paths indexed by track ID
    private static final String[] trackPaths = {
            "/newtheme.mid",
            "/kisslow.mid",
    };

    /**
     * Stays null when creation fails.
     */
    private Player player;       // MIDI player
    public boolean stopRequested = false; // set by requestStop()
    /**
     * -1 means no track is current. stopPlayback() sets this.
     */
    private int currentTrack = -1;    // currently playing track index

    /** Set the stop request flag. */
    public final void requestStop() {
        stopRequested = true;
    }

    /**
     * Create a MIDI player for the given track ID.
     *
     * @param trackId index into {@link #trackPaths}
     * @return true if the player was created successfully
     */
    private boolean createPlayer(int trackId) {
        if (trackId < 0) return false;
        if (trackId > 3) return false;

        ByteArrayInputStream in = null;
        try {
            // Any failure is swallowed and leaves player as it was. After closePlayer() that is
            // null.
            player = Manager.createPlayer("".getClass().getResourceAsStream(trackPaths[trackId]), "audio/midi");
        } catch (Exception e) {
            // swallow
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return player != null;
    }

    /** Stop playback. */
    public final void halt() {
        stopPlayback();
    }

    /**
     * Switch to and start the specified track.
     * Stops and closes the current player, creates a new one for the given track, then starts it.
     *
     * @param trackId index into {@link #trackPaths}
     */
    public final void play(int trackId) {
        if (trackId < 0 || trackId > 3) return;
        if (isPlaying(trackId)) return;

        // Asking for the same track again reuses the existing player, so a stopped track resumes
        // through start() without being reloaded.
        if (currentTrack != trackId) {
            closePlayer();
            createPlayer(trackId);
        }

        // If creation failed, player is null and start() throws here. The catch absorbs it.
        try {
            player.start();
        } catch (Exception e) {
        }
        // Set even when start() failed, so a later isPlaying() for this track depends only on the
        // player state.
        currentTrack = trackId;
    }

    /** Start playback of the first track (index 0), if not already playing. */
    public final void playDefault() {
        if (!isPlaying(0)) {
            play(0);
        }
    }

    /** Silence the player. Stops playback. */
    public final void silence() {
        stopPlayback();
    }

    /**
     * Check whether a given track is currently playing.
     *
     * @param trackId index into {@link #trackPaths}
     * @return true if MIDI is started and trackId matches current track
     */
    public final boolean isPlaying(int trackId) {
        if (player == null) return false;

        int state = -1;
        try {
            state = player.getState();
        } catch (Exception e) {
        }

        // 400 is Player.STARTED. A player that is realized, prefetched or closed does not count as
        // playing.
        if (currentTrack != trackId || state != 400) {
            return false;
        }
        return true;
    }

    /** Stop playback. */
    public final void resetPlayer() {
        stopPlayback();
    }

    /** Internal helper: stop the player, swallow errors, reset track index to -1. */
    private void stopPlayback() {
        // Cleared before the null check, so isPlaying() returns false after any stop, even if
        // stop() itself throws.
        currentTrack = -1;
        if (player == null) return;

        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    /** Internal helper: full cleanup - stop, close, and null the player. */
    private void closePlayer() {
        stopPlayback();

        // player may be null here. The resulting exception is caught.
        try {
            player.close();
        } catch (Exception e) {
        }

        try {
            player = null;
        } catch (Exception e) {
        }
    }
}
