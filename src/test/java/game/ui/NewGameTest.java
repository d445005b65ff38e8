/*
 * Starts a new game, dismisses the story text, then searches the dealt board for a swap that makes
 * a line of three. It plays that swap with cursor and keys and checks that the score rises and
 * that at least three squares gain the gold bit. Trial swaps run on copies of the rows, so the
 * search never changes the game's own tiles.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unity.Phone;

public class NewGameTest {
    private static int kind(byte[][] t, int x, int y) {
        // Off-board cells give -1, so a run stops at the edge; the low five bits hold the kind,
        // e.g. 0x23 & 0x1f gives 3.
        return x < 0 || y < 0 || x >= 8 || y >= 8 ? -1 : t[x][y] & 0x1f;
    }

    private static boolean runOfThree(byte[][] t, int x, int y) {
        int k = kind(t, x, y), h = 1, v = 1;
        for (int i = x - 1; kind(t, i, y) == k; i--) h++;
        for (int i = x + 1; kind(t, i, y) == k; i++) h++;
        for (int j = y - 1; kind(t, x, j) == k; j--) v++;
        for (int j = y + 1; kind(t, x, j) == k; j++) v++;
        // Counts the run through (x, y) both ways along each axis, counting the cell itself once.
        // Because of k > 0, kind 0 never forms a run.
        return k > 0 && (h >= 3 || v >= 3);
    }

    @Test
    public void newGameTellsTheStoryThenASwapMakesAMatchThatScoresAndTurnsSquaresToGold() throws Exception {
        JewelPhone.toMainMenu();
        JewelPhone.choose(11);
        JewelPhone.waitFor("the story", () -> GameEngine.currentScene instanceof LevelBoard && LevelBoard.state == -1, 5000);
        JewelPhone.waitFor("text 152", () -> GameEngine.storyFont.getText(152).equals(GameEngine.messageText.toString()), 2000);
        JewelPhone.key(Phone.SOFT_LEFT);
        JewelPhone.waitFor("the board", () -> LevelBoard.state == 0, 3000);
        assertEquals(0, LevelBoard.score);
        byte[][] tiles = (byte[][]) JewelPhone.board("tiles");
        byte[][] cells = (byte[][]) JewelPhone.board("tileFlags");
        int[] move = null;
        for (int y = 0; y < 8 && move == null; y++)
            for (int x = 0; x < 8 && move == null; x++)
                for (int d = 0; d < 2 && move == null; d++) {
                    // With d 0 a cell is paired with its right neighbour and with d 1 with the one
                    // below, so each adjacent pair is tried once. Only pairs whose low three flag
                    // bits both equal 1 are swapped.
                    int x2 = x + 1 - d, y2 = y + d;
                    if (x2 > 7 || y2 > 7 || (cells[x][y] & 7) != 1 || (cells[x2][y2] & 7) != 1)
                        continue;
                    byte[][] t = new byte[8][];
                    for (int i = 0; i < 8; i++)
                        t[i] = tiles[i].clone();
                    byte b = t[x][y]; t[x][y] = t[x2][y2]; t[x2][y2] = b;
                    if (runOfThree(t, x, y) || runOfThree(t, x2, y2))
                        move = new int[] {x, y, d};
                }
        assertTrue("the board deals a move", move != null);
        JewelPhone.cursorTo(move[0], move[1]);
        JewelPhone.key(Phone.FIRE);
        JewelPhone.key(move[2] == 0 ? Phone.RIGHT : Phone.DOWN);
        JewelPhone.waitFor("the match to score", () -> LevelBoard.score > 0, 3000);
        int gold = 0;
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
                if ((cells[x][y] & 0x80) != 0)
                    gold++;
        assertTrue("at least three squares turned to gold", gold >= 3);
    }
}
