/*
 * Opens the high scores (text 21, sequence 8) from the main menu. It checks the first name and the
 * first and fifth scores, 10000 and 1000, then checks that SOFT_RIGHT returns to the main menu.
 */
package game.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unity.Phone;

public class HighScoresTest {
    @Test
    public void highScoresShowTheLocalTableWithItsFirstNames() throws Exception {
        JewelPhone.toMainMenu();
        JewelPhone.choose(21);
        JewelPhone.waitFor("the high scores", () -> JewelPhone.atSequence(8), 3000);
        assertEquals("Rupert", GameEngine.slotNames[0].toString());
        assertEquals(10000, GameEngine.slotScores[0]);
        assertEquals(1000, GameEngine.slotScores[4]);
        JewelPhone.key(Phone.SOFT_RIGHT);
        JewelPhone.waitFor("the main menu again", () -> JewelPhone.atSequence(0), 3000);
    }
}
