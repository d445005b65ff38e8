package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class MyDog2SoundTest {
    // each sound the game opens is there: the effects are WAV files, the tunes MIDI files
    // (whether they play depends on the machine's sound device)
    @Test
    public void theSoundsThatTheGameOpensAreThere() throws Exception {
        for (String effect : new String[]{"/bark.wav", "/whistle.wav", "/drink.wav", "/eat.wav", "/squeak.wav"}) {
            // A positive frame length means AudioSystem read the WAV header and found samples.
            assertTrue(effect, AudioSystem.getAudioInputStream(new BufferedInputStream(
                    GameScreen.class.getResourceAsStream(effect))).getFrameLength() > 0);
        }
        for (String tune : new String[]{"/hifi.mid", "/negEvent.mid", "/posEvent.mid"}) {
            // At least one track means the MIDI file was parsed.
            assertTrue(tune, MidiSystem.getSequence(GameScreen.class.getResourceAsStream(tune)).getTracks().length > 0);
        }
    }
}
