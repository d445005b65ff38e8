/*
 * Tests LevelBoard's private rules on the live first level, which is reached once for the whole
 * class. Each board test holds the JewelQuest2.gameScreen monitor while it rewrites the tile
 * arrays by reflection and calls private methods through call. The methods run in name order, so
 * the time-up test, which ends the board and costs a life, runs after the three board tests.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ixtatec.jewelq2.JewelQuest2;

/** The board's rules on the running first level, with the game thread held while a board is laid out. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardRulesTest {
    /**
     * The board's gems, indexed [x][y]. The tests read the low five bits as the gem kind and bit
     * 0x20 as the matched mark.
     */
    private static byte[][] tiles;

    @BeforeClass
    public static void toTheBoard() throws Exception {
        JewelPhone.toBoard();
    }

    /**
     * Looks up a LevelBoard method by name with one int parameter per argument, so it only reaches
     * methods that take ints only. A null target calls a static method.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++)
            types[i] = int.class;
        Method m = LevelBoard.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /** Every square a plain cell, the gems in a pattern where no swap makes a line: kind (x + 2y) % 3 + 1. */
    private static void layOutBoardWithoutMoves() {
        tiles = (byte[][]) JewelPhone.board("tiles");
        byte[][] cells = (byte[][]) JewelPhone.board("tileFlags");
        int[] top = (int[]) JewelPhone.board("colTop");
        int[] bottom = (int[]) JewelPhone.board("colBottom");
        for (int x = 0; x < 8; x++) {
            top[x] = 0;
            bottom[x] = 7;
            for (int y = 0; y < 8; y++) {
                cells[x][y] = 1;
                // Kind (x + 2y) % 3 + 1 gives row 0 the values 1 2 3 1 2 3 1 2 and row 1 the
                // values 3 1 2 3 1 2 3 1. Column 0 reads 1 3 2 1 and so on. No two neighbours
                // along a row or a column are the same kind.
                tiles[x][y] = (byte) ((x + 2 * y) % 3 + 1);
            }
        }
        // With no extra moves left, findMove has only the gems to go on.
        LevelBoard.extraMoves = 0;
    }

    @Test
    public void cascadeDropsTheGemsAboveAnEmptySquareAndFillsTheColumnTop() throws Exception {
        synchronized (JewelQuest2.gameScreen) {
            layOutBoardWithoutMoves();
            // Emptying (3,5) should move rows 0 to 4 of the column down one step into rows 1 to 5.
            // Row 6 stays as it was and row 0 gets a new gem. The 0x1f mask strips any flag the
            // cascade sets.
            byte[] column = tiles[3].clone();
            tiles[3][5] = 0;
            call(GameEngine.currentScene, "cascade");
            for (int y = 1; y <= 5; y++)
                assertEquals("row " + y, column[y - 1], tiles[3][y] & 0x1f);
            assertEquals(column[6], tiles[3][6]);
            assertTrue("a new gem at the top", (tiles[3][0] & 0x1f) != 0);
        }
    }

    @Test
    public void matchDetectionFindsRunsOfThreeAcrossAndDownAndMarksThem() throws Exception {
        synchronized (JewelQuest2.gameScreen) {
            layOutBoardWithoutMoves();
            assertFalse((Boolean) call(null, "hasMatch", 3, 3));
            // Three cells across row 3 set to kind 2 form a run of three, so hasMatch is true and
            // the middle cell gets the 0x20 mark.
            tiles[2][3] = tiles[3][3] = tiles[4][3] = 2;
            assertTrue((Boolean) call(null, "hasMatch", 3, 3));
            assertTrue("marked as matched", (tiles[3][3] & 0x20) != 0);
            // (6,3) becomes 3. (5,3) is already 3 and (6,4) is already 3, but (7,3) is 2 and (6,2)
            // is 2. That leaves only pairs both ways. Setting (6,5) to 3 then makes (6,3), (6,4)
            // and (6,5) a run down the column.
            tiles[6][3] = 3;
            assertFalse("two are no match", (Boolean) call(null, "hasMatch", 6, 3));
            tiles[6][5] = 3;
            assertTrue((Boolean) call(null, "hasMatch", 6, 5));
            // Kind 0 stands for an empty square, and no run is found through it.
            tiles[0][0] = 0;
            assertFalse("an empty square matches nothing", (Boolean) call(null, "hasMatch", 0, 0));
        }
    }

    @Test
    public void noMovesIsFoundUnlessASwapMakesALineOrAnExtraMoveIsLeft() throws Exception {
        synchronized (JewelQuest2.gameScreen) {
            layOutBoardWithoutMoves();
            // On the pattern above with no extra moves, findMove returns false.
            assertFalse((Boolean) call(null, "findMove"));
            LevelBoard.extraMoves = 1;
            assertTrue("an extra move is a move", (Boolean) call(null, "findMove"));
            assertTrue(LevelBoard.extraHint);
            LevelBoard.extraMoves = 0;
            // (0,0) is already 1 and (1,0) becomes 1. (2,1) changes from 2 to 1. Swapping it with
            // the 3 at (2,0) gives 1 1 1 across row 0. extraHint is false because this move comes
            // from gems, not from an extra move.
            tiles[0][0] = tiles[1][0] = tiles[2][1] = 1;
            assertTrue("swapping (2,0) down makes 1 1 1", (Boolean) call(null, "findMove"));
            assertFalse(LevelBoard.extraHint);
        }
    }

    @Test
    public void timeUpRunsOnlyAfterTheFirstSwapAndCostsALife() throws Exception {
        // Before any swap the clock must not change over half a second. The test then sets 6 left
        // and starts the timer itself. It expects the time-up state -4, lives at 2 and fail text
        // 127.
        int left = (Integer) JewelPhone.board("timeRemaining");
        unity.Phone.pause(500);
        assertEquals("the clock waits for the first swap", left, ((Integer) JewelPhone.board("timeRemaining")).intValue());
        synchronized (JewelQuest2.gameScreen) {
            JewelPhone.setBoard("timeRemaining", 6);
            JewelPhone.setBoard("timerStarted", true);
        }
        JewelPhone.waitFor("time up", () -> LevelBoard.state == -4, 3000);
        assertEquals(2, LevelBoard.lives);
        assertEquals("the time-up text", 127, ((Integer) JewelPhone.board("failTextId")).intValue());
    }
}
