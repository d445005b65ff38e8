/*
 * Sets a value in each part of the saved game through the static fields of SaveManager, FlagCodec,
 * HighScores and GameState, then saves. It then resets every part and loads again. It checks that
 * each value comes back from the record, that untouched neighbours keep their reset values, and
 * that record 1 has the expected byte length. The @After hook stops the game so the next test
 * starts from a fresh launch.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The saved game, WSC2007.rms: what the game saves it loads back, each part in its place. */
public class PoolSaveTest {
    /**
     * JUnit runs this after each test, whether it passes or fails, so a launched game is always
     * stopped before the next test.
     */
    @After
    public void stop() {
        Pool.stop();
    }

    @Test
    public void whatIsSavedLoadsBack() throws Exception {
        Pool.launch(Collections.emptyMap());
        Pool.toMainMenu();
        SaveManager.progress.code = 262;
        SaveManager.progress.visible = true;
        SaveManager.progress.locked = true;
        SaveManager.progress.active = true;
        SaveManager.progress.dirty = true;
        // Only slot 0 of entry (1, 1) is set. After the load, slot 1 is expected to read -1 and
        // entry (0, 0) to read {0, 1}, so the untouched slots are checked as well.
        SaveManager.levels.getEntry(1, 1).left[0] = 5;
        SaveManager.levels.getEntry(1, 1).right[0] = 3;
        FlagCodec.group1Flags[6] = true;
        FlagCodec.group3Flags[2] = true;
        FlagCodec.extraFlag = true;
        HighScores.names[0] = "ANN";
        HighScores.scores[0] = 1234;
        HighScores.playerName = "BOB";
        HighScores.playTime = 700;
        HighScores.laps = 4;
        GameState.coordsX[15] = -9800;
        GameState.coordsY[15] = 20660;
        GameState.activeFlags[15] = false;
        GameState.mode = 4;
        GameState.timer = 123456;
        assertTrue(SaveManager.saveGame());

        // Every part is reset before the load, so an assertion can pass only if its value came
        // from the record and not from memory. playTime is zeroed on its own line so that the 700
        // checked later must also come from the record.
        SaveManager.progress.reset();
        SaveManager.levels.reset();
        FlagCodec.reset();
        HighScores.reset();
        HighScores.playTime = 0;
        GameState.reset();
        SaveManager.loadGame();

        assertEquals(262, SaveManager.progress.code);
        assertTrue(SaveManager.progress.visible && SaveManager.progress.locked && SaveManager.progress.active
                && SaveManager.progress.dirty);
        assertArrayEquals(new int[] { 5, -1 }, SaveManager.levels.getEntry(1, 1).left);
        assertArrayEquals(new int[] { 3, -1 }, SaveManager.levels.getEntry(1, 1).right);
        assertArrayEquals(new int[] { 0, 1 }, SaveManager.levels.getEntry(0, 0).left);
        assertTrue(FlagCodec.group1Flags[6] && FlagCodec.group3Flags[2] && FlagCodec.extraFlag);
        // An unset flag next to a set one must load as false, so the check cannot pass if every
        // flag loads as true.
        assertFalse(FlagCodec.group1Flags[7]);
        assertEquals("ANN", HighScores.names[0]);
        assertEquals(1234, HighScores.scores[0]);
        assertEquals("BOB", HighScores.playerName);
        assertEquals(700, HighScores.playTime);
        assertEquals(4, HighScores.laps);
        assertEquals(-9800, GameState.coordsX[15]);
        assertEquals(20660, GameState.coordsY[15]);
        assertFalse(GameState.activeFlags[15]);
        assertEquals(4, GameState.mode);
        assertEquals(123456, GameState.timer);

        // The store is opened with create false, so it must already exist from saveGame.
        RecordStore store = RecordStore.openRecordStore("WSC2007.rms", false);
        // The record's size is the sum of five section lengths, 7 + 33 + 26 + 171 + 159 = 396
        // bytes; a change to any section's layout changes this total.
        assertEquals(7 + 33 + 26 + 171 + 159, store.getRecordSize(1));
        store.closeRecordStore();
    }
}
