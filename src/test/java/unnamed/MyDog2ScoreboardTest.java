package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MyDog2Play.game;
import static unnamed.MyDog2Play.press;

import org.junit.Test;

import unity.Phone;

public class MyDog2ScoreboardTest {
    // the garden's scoreboard (item 35) shows its name and opens the high scores (page 55); Back goes on with the
    // game restored from its save, the dog at home (the kitchen, loaded), which takes keys
    @Test
    public void theGardensScoreboardShowsTheHighScores() throws Exception {
        MyDog2Tricks.toGarden(35);
        // The focused item's label is checked before Fire, so a wrong selection fails here rather
        // than at the page wait.
        assertEquals("High scores", new String(GameScreen.getLabelChars(GameScreen.world.focusIndex2)));
        press(Phone.FIRE, "the high scores", () -> game.keyAction == 55);
        assertTrue(MyDog2MenusTest.shown().startsWith("1. ACE 100000|2. PRO 90000|"));
        // All three conditions must hold together: the state, the game screen and room 0, the
        // kitchen.
        press(Phone.SOFT_RIGHT, "back in the game: the kitchen", () -> game.getCurrentState() == 8
                && GameScreen.screenState == 9 && GameScene.game.frameTarget == 0);
        Phone.waitFor("a thing selected", () -> GameScene.animStep == 1, 3000);
        // The cell is taken before the key, so the wait passes on any move rather than on one
        // particular cell.
        int at = GameScene.cellIndex;
        press(Phone.RIGHT, "the next thing", () -> GameScene.cellIndex != at);
    }
}
