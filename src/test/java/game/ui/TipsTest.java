/*
 * Grants an extra move with cheat code 2013 on a level and checks that its tip (text 207) shows
 * only the first time. The count goes from 1 to 2 on the second code, and the left soft key spends
 * one, taking it back to 1.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unity.Phone;

public class TipsTest {
    @Test
    public void anExtraMoveShowsItsTipOnceThenTheLeftSoftKeySpendsIt() throws Exception {
        JewelPhone.toBoard();
        JewelPhone.cheat(2013);
        JewelPhone.waitFor("the tip", () -> LevelBoard.messageShowing, 3000);
        JewelPhone.waitFor("text 207", () -> GameEngine.mainFont.getText(207).equals(GameEngine.messageText.toString()), 2000);
        assertEquals(1, LevelBoard.extraMoves);
        JewelPhone.key(Phone.FIRE);
        JewelPhone.waitFor("the board", () -> !LevelBoard.messageShowing && LevelBoard.state == 0, 3000);
        JewelPhone.cheat(2013);
        // The 300 ms wait gives a second tip time to appear, so its absence after the wait means
        // something.
        Phone.pause(300);
        assertTrue("the tip is shown once", !LevelBoard.messageShowing);
        assertEquals(2, LevelBoard.extraMoves);
        JewelPhone.key(Phone.SOFT_LEFT);
        JewelPhone.waitFor("the move spent", () -> LevelBoard.extraMoves == 1, 3000);
    }
}
