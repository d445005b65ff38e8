/*
 * Walks a fresh launch of the game from the bundle menu to its main menu: loading screen, language
 * menu (sequence 4), sound prompt (sequence 3), splash and title, then sequence 0. Along the way
 * it checks screen pixels, menu entries and the cursor.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;

import org.junit.Test;

import unity.Phone;

public class MainMenuTest {
    @Test
    public void loadingBarThenLanguageSoundSplashTitleAndTheMainMenu() throws Exception {
        JewelPhone.launch(java.util.Collections.emptyMap());
        JewelPhone.key(Phone.SOFT_RIGHT);
        JewelPhone.waitFor("the loading screen", () -> GameEngine.mainFont != null && !GameEngine.loaded, 5000);
        BufferedImage loading = Phone.screenshot();
        // Masking with 0xFFFFFF drops the alpha byte so only RGB is compared; pixel (120, 305)
        // lies on the loading bar's frame.
        assertEquals("the loading bar's frame", 0xCC9966, loading.getRGB(120, 305) & 0xFFFFFF);
        JewelPhone.waitFor("the language menu", () -> JewelPhone.atSequence(4), 8000);
        assertEquals("5", JewelPhone.entries());
        JewelPhone.key(Phone.FIRE);
        JewelPhone.waitFor("the sound prompt", () -> JewelPhone.atSequence(3), 3000);
        assertEquals(1, GameEngine.languageIndex);
        JewelPhone.key(Phone.FIRE);
        JewelPhone.waitFor("the splash", () -> SequenceScreen.currentCommand == 1 && !SequenceScreen.transitioning, 3000);
        assertEquals("the splash's white", 0xFFFFFF, Phone.screenshot().getRGB(5, 5) & 0xFFFFFF);
        JewelPhone.waitFor("the title", () -> SequenceScreen.currentCommand == 3, 8000);
        JewelPhone.key(Phone.FIRE);
        JewelPhone.waitFor("the main menu", () -> JewelPhone.atSequence(0), 5000);
        // FIRE at the sound prompt's first entry leaves the loader disabled, whereas in
        // SoundAndVolumeTest DOWN then FIRE enables it.
        assertFalse(GameEngine.loader.enabled);
        assertEquals("new game, practice, options, help, high scores, more games, exit", "11 13 15 16 21 23 24", JewelPhone.entries());
        JewelPhone.key(Phone.DOWN);
        JewelPhone.key(Phone.DOWN);
        // Two DOWNs from the first entry land on index 2 and one UP goes back to 1, so the cursor
        // moves one entry per key with nothing skipped here.
        assertEquals(2, SequenceScreen.seqIndex);
        JewelPhone.key(Phone.UP);
        assertEquals(1, SequenceScreen.seqIndex);
    }
}
