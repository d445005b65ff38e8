/*
 * Drives the launched game to its high scores screen. One test reads the default list. The other
 * leaves a pending 950, types a name by multi-tap and checks both the list on screen and the
 * reloaded record.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import unity.Phone;

/** The local high scores and the multi-tap entry of a new one's name. */
public class PoolScoresTest {
    @After
    public void stop() {
        Pool.stop();
    }

    @Test
    public void theHighScoresListTheirTen() throws Exception {
        Pool.launch(Collections.emptyMap());
        Pool.toMainMenu();
        Pool.choose("High scores", Pool.SCORES);
        Pool.waitShown("High scores 1\u00a0 1000 2\u00a0 900 3\u00a0 800");
        Pool.press(Phone.SOFT_RIGHT, Pool.MAIN);
    }

    @Test
    public void aNewHighScoreTakesItsNameByMultiTapAndIsSaved() throws Exception {
        Pool.launch(Collections.emptyMap());
        Pool.toMainMenu();
        // what the end of a match leaves for the high scores
        HighScores.distance = 950;
        HighScores.pendingSave = true;
        Pool.choose("High scores", Pool.SCORES);
        // The 1200 ms pauses let a multi-tap letter commit. One 2 gives A, then 2 2 gives B, and
        // the 3 commits the B and starts D. The name that follows reads ABD_.
        Phone.press('2');
        Phone.pause(1200);
        Phone.press('2');
        Phone.press('2');
        Phone.press('3');
        Phone.pause(1200);
        Phone.press('#');
        Phone.press(Phone.SOFT_LEFT);
        Pool.waitShown("High scores 1\u00a0 1000 2\u00a0ABD_ 950 3\u00a0 900");
        assertFalse(HighScores.pendingSave);
        // Reloading from the store shows that the new entry was written and not only shown, and
        // that the pending flag was cleared.
        SaveManager.loadGame();
        assertEquals("ABD_", HighScores.names[1]);
        assertEquals(950, HighScores.scores[1]);
    }
}
