/*
 * Starts the game and picks the sound prompt's second entry, which turns on bonusUnlocked and the
 * loader. In options it steps the cursor over the volume label and moves the counter down, then up
 * against its top. FIRE on the sound switch then clears both flags and changes the entry's text to
 * 1.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unity.Phone;

public class SoundAndVolumeTest {
    @Test
    public void yesToTheSoundPromptThenTheVolumeAndTheSoundSwitchInOptions() throws Exception {
        JewelPhone.start();
        JewelPhone.key(Phone.FIRE);
        JewelPhone.waitFor("the sound prompt", () -> JewelPhone.atSequence(3), 3000);
        JewelPhone.key(Phone.DOWN);
        JewelPhone.key(Phone.FIRE);
        JewelPhone.waitFor("the title", () -> SequenceScreen.currentCommand == 3, 8000);
        assertTrue(GameEngine.bonusUnlocked);
        assertTrue(GameEngine.loader.enabled);
        JewelPhone.key(Phone.FIRE);
        JewelPhone.waitFor("the main menu", () -> JewelPhone.atSequence(0), 5000);
        JewelPhone.choose(15);
        JewelPhone.waitFor("the options", () -> JewelPhone.atSequence(5), 3000);
        assertEquals("sound on, volume, its counter, language", "2 26 0 25", JewelPhone.entries());
        JewelPhone.key(Phone.DOWN);
        // DOWN from the sound switch at index 0 skips the label at 1 and lands on the counter at
        // 2.
        assertEquals("the volume label is passed over", 2, SequenceScreen.seqIndex);
        JewelPhone.key(Phone.LEFT);
        JewelPhone.key(Phone.LEFT);
        assertEquals(2, GameEngine.highestLevel);
        JewelPhone.key(Phone.RIGHT);
        JewelPhone.key(Phone.RIGHT);
        JewelPhone.key(Phone.RIGHT);
        // The counter, held in highestLevel, is 2 after two LEFTs. Three RIGHTs give 4, not 5, so
        // 4 is its top.
        assertEquals("the counter stops at its top", 4, GameEngine.highestLevel);
        JewelPhone.key(Phone.UP);
        assertEquals("back over the label to the sound switch", 0, SequenceScreen.seqIndex);
        JewelPhone.key(Phone.FIRE);
        assertFalse(GameEngine.loader.enabled);
        assertFalse(GameEngine.bonusUnlocked);
        assertEquals("the entry now says sound off", 1, SequenceScreen.sequenceData[7]);
        JewelPhone.key(Phone.SOFT_RIGHT);
        JewelPhone.waitFor("the main menu again", () -> JewelPhone.atSequence(0), 3000);
    }
}
