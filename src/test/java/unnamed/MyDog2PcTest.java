package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MyDog2Play.press;

import org.junit.Test;

import unity.Phone;

public class MyDog2PcTest {
    // from the kitchen through the living room to the bedroom, and fire on its computer
    static void toComputer() throws Exception {
        MyDog2Play.toHouse();
        for (int room = 0; room < 3; room++) {
            // r is copied so the lambdas can use it.
            int r = room, type = room < 2 ? 48 : 32;
            Phone.waitFor("a thing selected", () -> GameScene.animStep == 1 && GameScene.game.frameTarget == r, 3000);
            // Moves toward the target's offsetX, at most 8 presses.
            for (int i = 0; i < 8 && GameScene.cellGrid[r][GameScene.cellIndex].typeId != type; i++) {
                Phone.press(GameScene.cellGrid[r][GameScene.cellIndex].offsetX
                        < GameScene.cellGrid[r][GameScene.findSlot(type, r)].offsetX ? Phone.RIGHT : Phone.LEFT);
            }
            if (room < 2) {
                press(Phone.FIRE, "the next room", () -> GameScene.game.frameTarget == r + 1 && GameScreen.screenState == 9);
            }
        }
        assertEquals("Computer", new String(GameScreen.getLabelChars(GameScreen.world.focusIndex2)));
        press(Phone.FIRE, "the computer", () -> GameScreen.world.active);
    }

    // the computer shows the needs' graph; every 30 s the history of each need moves on by one
    // sample and takes the need's value now, in percent
    @Test
    public void statsGraph() throws Exception {
        toComputer();
        int[] history = GameScreen.player.history;
        // Each need keeps 40 samples, newest last: chargeX in 0 to 39, chargeY in 40 to 79.
        int before = history[39];
        GameScreen.player.chargeX = 0;
        // A history time of 0 makes a sample due at once.
        GameScreen.player.historyTime = 0;
        Phone.waitFor("a new sample", () -> history[39] == 0, 2000);
        assertEquals(before, history[38]);
        // Percent of 32767, e.g. 16384 gives 50.
        assertEquals(GameScreen.player.chargeY * 100 / 32767, history[79]);
        // The next sample is set about 30 s ahead.
        assertTrue(GameScreen.player.historyTime > System.currentTimeMillis() + 25000);
        // No further sample comes within 300 ms.
        Phone.pause(300);
        assertTrue(history[39] == 0 && history[38] == before);
        press(Phone.SOFT_RIGHT, "back in the bedroom", () -> !GameScreen.world.active);
        assertEquals(9, GameScreen.screenState);
    }
}
