/*
 * Plays a level through three lost lives, each one forced by a cheat code, checked by the lives
 * left and dismissed with FIRE. After the last loss the game-over text leads back to the main
 * menu.
 */
package game.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unity.Phone;

public class LifeLostTest {
    private static void loseALife(int code, int livesLeft) {
        JewelPhone.cheat(code);
        JewelPhone.waitFor("a life lost", () -> LevelBoard.state == -4, 3000);
        assertEquals(livesLeft, LevelBoard.lives);
        Phone.pause(300);
        JewelPhone.key(Phone.FIRE);
    }

    @Test
    public void timeUpAndNoMovesCostALifeAndTheLastOneEndsTheGame() throws Exception {
        JewelPhone.toBoard();
        // Lives go 2, 1, 0: the first loss uses code 2011 and the later ones 2009. Each loss
        // returns to state 0 except the last, which goes to state -1.
        loseALife(2011, 2);
        JewelPhone.waitFor("the level again", () -> LevelBoard.state == 0, 3000);
        loseALife(2009, 1);
        JewelPhone.waitFor("the level again", () -> LevelBoard.state == 0, 3000);
        loseALife(2009, 0);
        JewelPhone.waitFor("game over", () -> LevelBoard.state == -1, 3000);
        JewelPhone.waitFor("text 125", () -> GameEngine.storyFont.getText(125).equals(GameEngine.messageText.toString()), 2000);
        JewelPhone.key(Phone.SOFT_LEFT);
        JewelPhone.waitFor("the main menu", () -> JewelPhone.atSequence(0), 5000);
    }
}
