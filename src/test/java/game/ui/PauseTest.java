/*
 * Opens the pause menu from a level with the right soft key and checks its four entries. FIRE
 * resumes the board in state 0; a second pause then quits to the main menu through the text-31
 * entry.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unity.Phone;

public class PauseTest {
    private static void pause() {
        JewelPhone.key(Phone.SOFT_RIGHT);
        // The pause menu counts as shown once the engine is suspended, the sequence data's first
        // value is 7 and a refresh is pending.
        JewelPhone.waitFor("the pause menu", () -> GameEngine.suspended && SequenceScreen.sequenceData[0] == 7 && SequenceScreen.pendingRefresh, 3000);
    }

    @Test
    public void thePauseMenuResumesTheLevelOrQuitsToTheMainMenu() throws Exception {
        JewelPhone.toBoard();
        pause();
        assertEquals("resume, sound, help, quit", "30 1 16 31", JewelPhone.entries());
        JewelPhone.key(Phone.FIRE);
        JewelPhone.waitFor("the board again", () -> !GameEngine.suspended, 3000);
        assertEquals(0, LevelBoard.state);
        assertTrue(GameEngine.currentScene instanceof LevelBoard);
        pause();
        JewelPhone.choose(31);
        JewelPhone.waitFor("the main menu", () -> JewelPhone.atSequence(0), 5000);
        assertFalse(GameEngine.suspended);
    }
}
