/*
 * Walks the dog from the house into the next room on its collar. The selection is moved onto the
 * dog, and take along is picked from its spots. Firing at the door then leads into area 1, where
 * let go ends the run; each step waits on shared GameScene state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.MyDog2Play.press;

import org.junit.Test;

import unity.Phone;

public class MyDog2TakeAlongTest {
    // the dog's collar: "take along", and the dog goes through the door with you; "let go" leaves it
    @Test
    public void theDogIsTakenAlongThenLetGo() throws Exception {
        MyDog2Play.toHouse();
        Phone.waitFor("a thing selected", () -> GameScene.animStep == 1, 3000);
        // Bounded at six presses, so a selection that never reaches the dog fails at the next wait
        // instead of looping forever.
        for (int i = 0; i < 6 && GameScene.animStep != 2; i++) {
            Phone.press(Phone.LEFT);
        }
        press(Phone.FIRE, "the spots of the dog", () -> GameScene.animStep == -1);
        press(Phone.LEFT, "take along", () -> GameScene.game.groupIndex == 1);
        press(Phone.FIRE, "the dog taken along", () -> GameScene.dragDelta == 4);
        press(Phone.RIGHT, "the door", () -> GameScene.cellGrid[0][GameScene.cellIndex].typeId == 48);
        press(Phone.FIRE, "the next room, with the dog", () -> GameScene.game.frameTarget == 1 && GameScreen.screenState == 9);
        assertEquals(1, GameScreen.player.currentArea);
        Phone.waitFor("the spots of the dog", () -> GameScene.animStep == -1, 3000);
        Phone.pause(1000);
        press(Phone.FIRE, "let go", () -> GameScene.dragDelta == 0);
    }
}
