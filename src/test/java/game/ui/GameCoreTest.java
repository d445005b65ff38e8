/*
 * Tests GameCore's playfield rules on grids built by hand. empty() gives a cleared grid, indexed
 * [row][col]. x and y turn Playfield slot centres into pixels for touches and snap. The cases
 * cover snapping to a free slot, chains of three popping, cut-off borbs falling, the win and lose
 * states, the cannon's aim range and the next colour.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The playfield's rules, on a grid laid out by hand. */
public class GameCoreTest {
    /**
     * Clears every cell of a new GameCore(1), so each test starts with only the borbs it places
     * itself.
     */
    private static GameCore empty() {
        GameCore core = new GameCore(1);
        for (int[] row : core.grid) {
            java.util.Arrays.fill(row, 0);
        }
        return core;
    }

    /**
     * Slot positions come with 16 fraction bits. Shifting right by 16 keeps the whole pixels.
     */
    private static int x(int col, int row) {
        return Playfield.slotX(col, row) >> 16;
    }

    private static int y(int row) {
        return Playfield.slotY(row) >> 16;
    }

    @Test
    public void aBorbTakesTheNearestFreeSlot() {
        GameCore core = empty();
        core.grid[0][5] = 1;
        // just under and right of (0, 5): the odd row below holds (1, 5) there
        assertTrue(core.touches(x(5, 0) + 5, y(0) + 10));
        // snap packs a slot as row << 4 | col. 1 << 4 | 5 is row 1, column 5, which is 21. Moving
        // 10 pixels left gives column 4 instead.
        assertEquals(1 << 4 | 5, core.snap(x(5, 0) + 5, y(0) + 10));
        assertEquals(1 << 4 | 4, core.snap(x(5, 0) - 5, y(0) + 10));
        // on its left: (0, 4), not the taken (0, 5)
        assertEquals(4, core.snap(x(5, 0) - 9, y(0)));
        // nothing near: only the top stops it
        assertFalse(core.touches(x(10, 4), y(4)));
        // A point 2 pixels above row 0's centre touches because of the top bound alone.
        assertTrue(core.touches(x(10, 0), y(0) - 2));
    }

    @Test
    public void threeJoinedThroughTheRowsPopAndTwoStay() {
        GameCore core = empty();
        core.grid[0][0] = 2;
        core.grid[0][1] = 3;
        core.grid[1][0] = 2;
        core.grid[0][6] = 3;
        // A 3 settled at (0,7) meets only the 3 at (0,6). Two of a colour stay, and the score is
        // still 0.
        core.settle(0, 7, 3);
        assertEquals(3, core.grid[0][7]);
        assertEquals(0, core.score);
        // (2, 0) joins (1, 0) which joins (0, 0): a chain of three
        core.settle(2, 0, 2);
        assertEquals(0, core.grid[0][0]);
        assertEquals(0, core.grid[1][0]);
        assertEquals(0, core.grid[2][0]);
        // Three popped at 10 each make 30. State 0 means play goes on, since (0,1), (0,6) and
        // (0,7) remain.
        assertEquals(30, core.score);
        assertEquals(0, core.state);
    }

    @Test
    public void whatNoLongerHangsFromTheTopFallsAndScoresMore() {
        GameCore core = empty();
        core.grid[0][3] = 1;
        core.grid[0][4] = 1;
        core.grid[1][3] = 2;
        core.grid[2][3] = 3;
        core.grid[0][9] = 4;
        core.settle(0, 2, 1);
        assertEquals(0, core.grid[1][3]);
        assertEquals(0, core.grid[2][3]);
        assertEquals(4, core.grid[0][9]);
        // The 1 settled at (0,2) joins (0,3) and (0,4), and these three pop for 10 each. (1,3) and
        // (2,3) then hang from nothing and fall for 20 each. (0,9) sits in the top row, so it
        // stays.
        assertEquals(3 * 10 + 2 * 20, core.score);
    }

    @Test
    public void anEmptyGridWinsAndABorbOnTheFloorLineLoses() {
        GameCore won = empty();
        won.grid[0][0] = 5;
        won.grid[0][1] = 5;
        won.settle(0, 2, 5);
        assertEquals(1, won.state);

        GameCore lost = empty();
        // Column 0 is filled down to LOSE_ROW - 1 with alternating 1 and 2 so that nothing pops. A
        // borb settled on LOSE_ROW then gives state 2. In the won case, the only three 5s pop, the
        // grid is empty and the state is 1.
        for (int row = 0; row < GameCore.LOSE_ROW; row++) {
            lost.grid[row][0] = row % 2 + 1;
        }
        lost.settle(GameCore.LOSE_ROW, 0, 1);
        assertEquals(2, lost.state);
    }

    @Test
    public void theAimStaysBetween200And340Degrees() {
        ScoreTracker cannon = empty().cannon;
        for (int i = 0; i < 100; i++) {
            // A hundred calls with one second argument drive value to 228763, and a hundred with
            // the other drive it to 388898. The value stays there however many more steps are
            // taken.
            cannon.adjust(2287, -3);
        }
        assertEquals(228763, cannon.value);
        for (int i = 0; i < 100; i++) {
            cannon.adjust(2287, -4);
        }
        assertEquals(388898, cannon.value);
    }

    @Test
    public void theNextBorbIsOfAColourStillOnTheGrid() {
        GameCore core = empty();
        core.grid[3][3] = 7;
        for (int i = 0; i < 20; i++) {
            // With a single 7 on the grid, twenty draws in a row all return 70, so nextCode keeps
            // picking the colour still present.
            assertEquals(70, core.nextCode());
        }
    }
}
