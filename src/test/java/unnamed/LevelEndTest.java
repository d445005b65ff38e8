/*
 * Covers the two ways a level ends: with seven '#' presses at the main menu flipping
 * GameCore.cheatUnlocked, '9' in a new game wins, a new GameCore starts level 2 and the record is
 * saved; a grid filled down to LOSE_ROW loses after one shot.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

import game.ui.GameCore;
import unity.Phone;

public class LevelEndTest {
    @Test
    public void aLevelWonGoesOnToTheNextAndIsSaved() throws Exception {
        BubbleTown.mainMenu();
        for (int i = 0; i < 7; i++) {
            Phone.press('#');
        }
        GameCore first = BubbleTown.newGame();
        Phone.press('9');
        assertEquals(1, first.state);
        Phone.waitFor("the next level", () -> BubbleTown.core() != first, 4000);
        assertEquals(2, BubbleTown.core().level);
        // BubbleTown.saved lays the record out as version, language, then six ints; the second and
        // fifth, playerCount and stage in that layout, both read 2 here.
        DataInputStream saved = BubbleTown.read("BubbleTown");
        saved.readUTF();
        saved.readByte();
        saved.readInt();
        assertEquals(2, saved.readInt());
        saved.readInt();
        saved.readInt();
        assertEquals(2, saved.readInt());
    }

    @Test
    public void aBorbOnTheFloorLineLosesTheLevel() throws Exception {
        BubbleTown.mainMenu();
        GameCore core = BubbleTown.newGame();
        // rows down to the floor line, coloured so that no two neighbours match
        for (int row = 0; row < GameCore.LOSE_ROW; row++) {
            for (int col = 0; col < GameCore.columns(row); col++) {
                // Gives colours 1 to 3; the +3 then %3 keeps Java's negative remainders in range:
                // row 0 gives 1, 2, 3 along its columns, and row 1, column 0 gives (-1 % 3 + 3) %
                // 3 + 1 = 3.
                core.grid[row][col] = ((col - (row - (row & 1)) / 2 - row) % 3 + 3) % 3 + 1;
            }
        }
        Phone.waitFor("a loaded cannon", () -> core.cannon.hasPending(), 2000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level lost", () -> core.state == 2, 3000);
        BubbleTown.await(11);
    }
}
