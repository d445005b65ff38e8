/*
 * Lists the MIDI resource paths that SoundPlayer2 loads by index.
 */
package game.ui;

// Sound file names
public final class SoundFiles
{
	public static final String[] midiPaths =
		{ "/win/theme.mid", "/shuffling.mid", "/dealing.mid", "/ding.mid", "/splash.mid", "/win.mid" };
}
