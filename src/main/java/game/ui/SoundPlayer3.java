/*
 * Plays sounds held in memory through one media Player at a time. resize sets the slot count, and
 * loadSound fills a slot with the first format it finds. Each play closes the previous Player and
 * builds a new one from the slot bytes at the stored volume. enabled gates preparing, playing and
 * stopping, and disabling closes the Player. playing records a successful start until the next
 * stop or close.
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
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer3
implements PlayerListener {
    private Player player;
    /**
     * Looked up from the current player on first use; cleared whenever the player closes.
     */
    private VolumeControl volumeControl;
    /**
     * Level 0 to 100; setVolume moves it in steps of 25.
     */
    private int volume = 100;
    private byte[][] sounds;
    // 2 = AMR, 1 = WAV, 0 = MIDI
    private byte[] soundTypes;
    private int soundCount;
    public boolean enabled;
    public boolean playing;
    /**
     * Paths without extension; loadSound appends .amr, .wav or .mid.
     */
    public static final String[] soundNames = {"/gamewin", "/gemclick", "/hint", "/match", "/mismatch", "/theme"};

    public SoundPlayer3() {
        this.volumeControl = null;
        this.player = null;
        this.playing = false;
        this.enabled = true;
        this.soundTypes = null;
        this.sounds = null;
        this.soundCount = 0;
    }

    /**
     * Keeps existing slots, clears added ones and sets the count. Call it before loadSound, which
     * rejects indexes at or past the count.
     */
    public final void resize(int count) {
        byte[][] oldSounds = this.sounds;
        byte[] oldTypes = this.soundTypes;
        this.sounds = new byte[count][];
        this.soundTypes = new byte[count];
        if (oldSounds != null) {
            int i = 0;
            while (i < this.soundCount) {
                this.sounds[i] = oldSounds[i];
                this.soundTypes[i] = oldTypes[i];
                ++i;
            }
        }
        int j = this.soundCount;
        while (j < count) {
            this.sounds[j] = null;
            this.soundTypes[j] = 0;
            ++j;
        }
        this.soundCount = count;
    }

    public final void setEnabled(boolean enabled) {
        if (!enabled) {
            this.closePlayer();
        }
        this.enabled = enabled;
    }

    /**
     * Resets the control and playing flag, and ignores a close refused in an illegal state.
     */
    private void closePlayer() {
        this.volumeControl = null;
        this.playing = false;
        if (this.player != null) {
            try {
                this.player.close();
            }
            catch (IllegalStateException e) {
                // empty catch block
            }
            this.player = null;
        }
    }

    // Tries the AMR file first, then WAV, then MIDI.
    public final boolean loadSound(int index, String name) {
        if (index >= this.soundCount) {
            return false;
        }
        // A null from readResource is thrown to fall through to the next format. An empty file
        // still loads, and false means all three formats failed.
        try {
            byte[] data;
            data = this.readResource(name + ".amr");
            if (data == null) {
                throw new Exception();
            }
            this.sounds[index] = data;
            this.soundTypes[index] = 2;
            return true;
        }
        catch (Exception e) {
        }
        try {
            byte[] data;
            data = this.readResource(name + ".wav");
            if (data == null) {
                throw new Exception();
            }
            this.sounds[index] = data;
            this.soundTypes[index] = 1;
            return true;
        }
        catch (Exception e) {
        }
        try {
            byte[] data;
            data = this.readResource(name + ".mid");
            if (data == null) {
                throw new Exception();
            }
            this.sounds[index] = data;
            this.soundTypes[index] = 0;
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Realizes and prefetches a fresh player from the slot bytes, so start has less to do, then
     * applies the level. Any failure closes it and leaves player null.
     */
    private void prepare(int index, int level) {
        if (!this.enabled) {
            return;
        }
        if (this.sounds[index] == null) {
            return;
        }
        String contentType = "audio/amr";
        if (this.soundTypes[index] == 0) {
            contentType = "audio/midi";
        }
        if (this.soundTypes[index] == 1) {
            contentType = "audio/x-wav";
        }
        this.closePlayer();
        try {
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.sounds[index]), contentType);
            this.player.realize();
            this.player.prefetch();
            this.applyVolume(level);
        }
        catch (Exception e) {
            this.closePlayer();
            return;
        }
    }

    /**
     * When prepare leaves no player, the null dereference below is caught and playing stays false.
     * A loop count of -1 repeats without end.
     */
    private void startPlayback(int index, int level, boolean loop) {
        if (!this.enabled) {
            return;
        }
        if (index < 0) {
            return;
        }
        if (this.sounds[index] == null) {
            return;
        }
        this.prepare(index, level);
        try {
            if (loop) {
                this.player.setLoopCount(-1);
            }
            this.player.start();
            this.playing = true;
        }
        catch (Exception e) {
            this.closePlayer();
            return;
        }
    }

    /**
     * Steps 0 to 4 give 0 to 100, applied to the current player now and to later ones through
     * prepare.
     */
    public final void setVolume(int step) {
        this.volume = step * 25;
        this.applyVolume(this.volume);
    }

    private void applyVolume(int level) {
        if (this.player == null) {
            return;
        }
        if (this.volumeControl == null) {
            this.volumeControl = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
        }
        if (this.volumeControl != null) {
            this.volumeControl.setLevel(level);
        }
    }

    public final void playSound(int index) {
        this.startPlayback(index, this.volume, false);
    }

    public final void playClip(int index) {
        this.startPlayback(index, this.volume, false);
    }

    /**
     * Acts only when the player is STARTED (400), then calls stop until it reports PREFETCHED
     * (300). Errors close the player.
     */
    public final void stopPlayback() {
        if (!this.enabled) {
            return;
        }
        if (!this.playing) {
            return;
        }
        try {
            if (this.player == null) return;
            if (this.player.getState() != 400) return;
            if (this.player.getState() != 0) {
                while (this.player.getState() != 300) {
                    this.player.stop();
                }
            }
            this.playing = false;
            return;
        }
        catch (IllegalStateException e) {
            this.closePlayer();
            return;
        }
        catch (MediaException e) {
            this.closePlayer();
            return;
        }
    }

    /**
     * Closes the player on the error event.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == "error") {
            this.closePlayer();
        }
    }

    /**
     * Copies byte by byte. Returns null when the resource is absent or a read fails, since data is
     * then never set.
     */
    private byte[] readResource(String path) {
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        byte[] data = null;
        try {
            int value;
            inputStream = this.getClass().getResourceAsStream(path);
            outputStream = new ByteArrayOutputStream();
            value = inputStream.read();
            while (value >= 0) {
                outputStream.write(value);
                value = inputStream.read();
            }
            data = outputStream.toByteArray();
        }
        catch (Exception e) {
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            catch (IOException e) {}
        }
        return data;
    }
}
