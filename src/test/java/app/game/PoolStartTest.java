/*
 * Launches the game and walks its start-up screens by waits and key presses. One test records the
 * order of screens reached and the main menu text. The others check that the first run's language
 * choice is stored in the progress code and survives a reload. The last checks that the sound
 * prompt's left soft key sets the flag read from progress.visible.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import unity.Phone;

/** The pool game's start: its splash sequence, the first run's language and sound prompt, the main menu. */
public class PoolStartTest {
    @After
    public void stop() {
        Pool.stop();
    }

    @Test
    public void theSplashesRunPublisherLanguageSoundLogoTitleThenTheMainMenu() throws Exception {
        Pool.launch(Collections.emptyMap());
        List<Integer> seen = new ArrayList<>();
        // Each screen id is recorded right after the wait or key press that must reach it, so the
        // list holds the order the screens were reached in.
        seen.add(Pool.screen());
        Pool.waitScreen(Pool.LANGUAGE);
        seen.add(Pool.screen());
        Pool.press(Phone.FIRE, Pool.SOUND);
        seen.add(Pool.screen());
        Pool.press(Phone.SOFT_RIGHT, Pool.SPLASH_LOGO);
        seen.add(Pool.screen());
        // the logo gives way by itself, the title to 5
        Pool.waitScreen(Pool.SPLASH_TITLE);
        seen.add(Pool.screen());
        Pool.press('5', Pool.MAIN);
        seen.add(Pool.screen());
        // Traced from the adds above: 16 at launch, 27 language, 15 sound, 8 logo, 9 title and 0
        // main menu.
        assertEquals(Arrays.asList(16, 27, 15, 8, 9, 0), seen);
        assertEquals("Main menu\nCareer\nTournament\nExtras\nOptions\nHigh scores\nHelp\nInfo\n", Pool.visible());
    }

    @Test
    public void theFirstRunsLanguageIsTheGamesAndIsSaved() throws Exception {
        Pool.launch(Collections.emptyMap());
        Pool.press('5', Pool.LANGUAGE);
        // One DOWN moves the language choice a step from the first entry; the text check below
        // shows that step is French.
        Phone.press(Phone.DOWN);
        Pool.press(Phone.FIRE, Pool.SOUND);
        Phone.waitFor("the French text", () -> TextLayout.getString(8).equals("Menu principal"), 5000);
        // The progress code reads 260 after this choice, and reloading shows the same value was
        // written to the record.
        assertEquals(260, SaveManager.progress.code);
        SaveManager.loadGame();
        assertEquals(260, SaveManager.progress.code);
    }

    @Test
    public void theSoundPromptsYesTurnsTheSoundOn() throws Exception {
        Pool.launch(Collections.emptyMap());
        Pool.press('5', Pool.LANGUAGE);
        Pool.press(Phone.FIRE, Pool.SOUND);
        // At the prompt the flag is still false; only the left soft key (yes) sets it.
        assertFalse(SaveManager.progress.visible);
        Pool.press(Phone.SOFT_LEFT, Pool.SPLASH_LOGO);
        assertTrue(SaveManager.progress.visible);
    }
}
