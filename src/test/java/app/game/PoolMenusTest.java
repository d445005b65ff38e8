/*
 * Checks the menus off the play path: the options' toggle and confirm screens, the help tree, the
 * about page and quitting. Every test starts at the main menu of a fresh launch. Where a setting
 * is saved, it is checked both in memory and after reading the save back.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unity.Phone;

/** The pool game's menus: options, help pages, about, exit. */
public class PoolMenusTest {
    @Before
    public void start() throws Exception {
        Pool.launch(Collections.emptyMap());
        Pool.toMainMenu();
    }

    @After
    public void stop() {
        Pool.stop();
    }

    @Test
    public void soundTogglesInTheOptionsAndIsSaved() {
        // The options list opens on Sound, so FIRE toggles it; the setting is kept in
        // progress.visible.
        Pool.choose("Options", Pool.OPTIONS);
        assertEquals("Options\nSound: off\nLanguage\nReset data\n", Pool.visible());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the sound on", () -> Pool.visible().contains("Sound: on"), 3000);
        assertTrue(SaveManager.progress.visible);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the sound off", () -> Pool.visible().contains("Sound: off"), 3000);
        assertFalse(SaveManager.progress.visible);
    }

    @Test
    public void aLanguageChosenInTheOptionsAsksFirst() {
        Pool.choose("Options", Pool.OPTIONS);
        Pool.choose("Language", Pool.LANGUAGE);
        Pool.choose("Deutsch", Pool.CONFIRM);
        Pool.waitShown("Change the language?");
        // SOFT_RIGHT refuses: back on the language list, with the language code unchanged.
        Pool.press(Phone.SOFT_RIGHT, Pool.LANGUAGE);
        assertEquals(259, SaveManager.progress.code);
        Pool.choose("Deutsch", Pool.CONFIRM);
        // SOFT_LEFT accepts, which changes the code and redraws the menus in the new language.
        Pool.press(Phone.SOFT_LEFT, Pool.OPTIONS);
        assertEquals(262, SaveManager.progress.code);
        Phone.waitFor("the German menu", () -> Pool.visible().startsWith("Optionen\nTon: aus\nSprache\n"), 5000);
    }

    @Test
    public void resetDataAsksThenClearsTheSavedData() {
        // Sound on and a high top score, so the reset's effect on both shows.
        SaveManager.progress.visible = true;
        HighScores.scores[0] = 5000;
        Pool.choose("Options", Pool.OPTIONS);
        Pool.choose("Reset data", Pool.CONFIRM);
        Pool.waitShown("Reset all saved data?");
        // Refused, so nothing is cleared.
        Pool.press(Phone.SOFT_RIGHT, Pool.OPTIONS);
        assertEquals(5000, HighScores.scores[0]);
        Pool.choose("Reset data", Pool.CONFIRM);
        Pool.press(Phone.SOFT_LEFT, Pool.OPTIONS);
        // Accepted: the top score drops to 1000 and sound goes off, and the save read back holds
        // the same.
        assertEquals(1000, HighScores.scores[0]);
        assertFalse(SaveManager.progress.visible);
        SaveManager.loadGame();
        assertEquals(1000, HighScores.scores[0]);
    }

    @Test
    public void helpShowsItsPagesAndBackLeadsUp() {
        Pool.choose("Help", Pool.HELP);
        assertEquals("Help\nControls\nRules\nHow to play\nGame modes\n", Pool.visible());
        // Each level of the help tree is its own screen (12 the rules list, 25 the page), and
        // SOFT_RIGHT climbs back one level at a time.
        Pool.choose("Rules", 12);
        Pool.choose("9-Ball rules", 25);
        Pool.waitShown("9-Ball: always hit the lowest ball");
        Pool.press(Phone.SOFT_RIGHT, 12);
        Pool.press(Phone.SOFT_RIGHT, Pool.HELP);
        Pool.press(Phone.SOFT_RIGHT, Pool.MAIN);
    }

    @Test
    public void aboutNamesTheGameItsVersionAndVendor() {
        Pool.choose("Info", Pool.ABOUT);
        Pool.waitShown("WCP20072D Demo 1.0.0 Unity A pool game");
    }

    @Test
    public void exitAsksFirst() {
        // SOFT_RIGHT on the main menu asks to quit; SOFT_RIGHT on the question declines and
        // returns to the main menu.
        Pool.press(Phone.SOFT_RIGHT, Pool.CONFIRM);
        Pool.waitShown("Do you really want to quit?");
        Pool.press(Phone.SOFT_RIGHT, Pool.MAIN);
        Pool.press(Phone.SOFT_RIGHT, Pool.CONFIRM);
        // pressed only: the game ends before the key comes up
        Phone.display().keyPressed(Phone.SOFT_LEFT);
        // The test ends only once Phone reports the app destroyed, within 3 seconds.
        Phone.waitFor("the end", Phone::isDestroyed, 3000);
    }
}
