/*
 * Checks that leaving a running game through the pause menu adds a Continue entry to the main
 * menu. It also checks that Continue reopens the level through its intro (-5), story (-1) and
 * board (0) states. It enters the board, types cheat 2015, opens the pause menu with SOFT_RIGHT
 * and chooses entry text 31, then compares the menu's text ids.
 */
package game.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unity.Phone;

public class ContinueTest {
    @Test
    public void aGameInProgressOffersContinueWhichOpensWithTheLevelIntro() throws Exception {
        JewelPhone.toBoard();
        JewelPhone.cheat(2015);
        JewelPhone.key(Phone.SOFT_RIGHT);
        JewelPhone.waitFor("the pause menu", () -> GameEngine.suspended && SequenceScreen.sequenceData[0] == 7 && SequenceScreen.pendingRefresh, 3000);
        JewelPhone.choose(31);
        JewelPhone.waitFor("the main menu", () -> JewelPhone.atSequence(0), 5000);
        // Entry text 12 is the one the test then chooses to continue the game.
        assertEquals("continue joins the menu", "11 12 13 15 16 21 23 24", JewelPhone.entries());
        JewelPhone.choose(12);
        JewelPhone.waitFor("the level intro", () -> GameEngine.currentScene instanceof LevelBoard && LevelBoard.state == -5, 5000);
        Phone.pause(300);
        JewelPhone.key(Phone.FIRE);
        JewelPhone.waitFor("the story", () -> LevelBoard.state == -1, 3000);
        JewelPhone.key(Phone.SOFT_LEFT);
        JewelPhone.waitFor("the board", () -> LevelBoard.state == 0, 3000);
    }
}
