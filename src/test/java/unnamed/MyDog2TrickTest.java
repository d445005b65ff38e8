package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unity.Phone;

public class MyDog2TrickTest {
    // the jumping trick's first level: fire when the moving item is over its target; the round ends
    // with time left: the score (time left and hits), the dog's record, the trick learned; then the
    // dog's Tricks spot offers it and the dog does it,
    // keeping its focus
    @Test
    public void learnAndDoATrick() throws Exception {
        MyDog2Tricks.startTrick();
        // Polls every 10 ms for about 3 s until a match is possible; firing earlier would miss.
        for (int i = 0; i < 300 && !(Boolean) MyDog2Tricks.call("canMatchNear"); i++) {
            Phone.pause(10);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the trick done", () -> !GameScreen.world.isActive(), 2000);
        assertTrue(GameScreen.lastScore > 0);
        // With no earlier record, the first score becomes the record.
        assertEquals(GameScreen.lastScore, GameScreen.world.slotY[0]);
        assertTrue(GameScene.unlockedFlags[0]);
        Phone.waitFor("the record's message", () -> MainScreen.messageShown, 2000);
        MyDog2Tricks.dismissMessages();
        Phone.waitFor("a new trick learned", () -> !MainScreen.messageShown, 2000);
        // Keys are sent only once a thing is selected and the dog has no other target.
        Phone.waitFor("the dog back", () -> GameScene.animStep == 1 && !GameScene.game.hasDistinctTarget(), 5000);
        for (int i = 0; i < 6 && GameScene.animStep != 2; i++) {
            Phone.press(Phone.LEFT);
        }
        MyDog2Play.press(Phone.FIRE, "the dog's spots", () -> GameScene.animStep == -1);
        // At most five lefts; the assert below fails if the Tricks spot (4) was not reached.
        for (int i = 0; i < 5 && GameScene.game.groupIndex != 4; i++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(4, GameScene.game.groupIndex);
        // The trick is read before the command, so the wait matches it whether it is running or
        // queued next.
        int trick = GameScreen.world.frameSizes[0];
        MyDog2Play.press(Phone.FIRE, "the trick done on command",
                () -> GameScene.game.sequenceIndex == trick || GameScene.game.nextAction == trick);
        assertFalse(GameScreen.world.isActive());
        // the dog keeps its focus: the next key moves to its next spot
        MyDog2Play.press(Phone.LEFT, "the dog's next spot", () -> GameScene.game.groupIndex == 2);
        // cellIndex -1 means no room thing is selected: the focus stayed on the dog.
        assertEquals(-1, GameScene.cellIndex);
    }
}
