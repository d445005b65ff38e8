/*
 * Opens practice from the main menu with only level 1 of world 1 open, so the cursor starts on the
 * start entry. FIRE then plays level 0 of world 0 outside the campaign and goes straight to board
 * state 0.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import unity.Phone;

public class PracticeTest {
    @Test
    public void practiceSelectsAnUnlockedLevelAndPlaysItWithoutTheStory() throws Exception {
        JewelPhone.toMainMenu();
        JewelPhone.choose(13);
        JewelPhone.waitFor("the level select", () -> JewelPhone.atSequence(9), 3000);
        assertEquals("level, its counter, world, its counter, start", "124 0 38 0 37", JewelPhone.entries());
        assertEquals("only level 1 of world 1 is open: the selection waits on start", 4, SequenceScreen.seqIndex);
        JewelPhone.key(Phone.FIRE);
        JewelPhone.waitFor("the board", () -> GameEngine.currentScene instanceof LevelBoard && LevelBoard.state == 0, 5000);
        assertFalse(LevelBoard.campaignMode);
        assertEquals(0, LevelBoard.level);
        assertEquals(0, LevelBoard.world);
    }
}
