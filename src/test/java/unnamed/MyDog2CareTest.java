/*
 * In the house, select steps left or right toward the cell of the given typeId, comparing the
 * current cell's offsetX with that of the first slot findSlot gives for the type, and stops after
 * eight presses. The test feeds through the fridge and bowl, then waters through the tap, waiting
 * for each charge to pass 8000.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unity.Phone;

public class MyDog2CareTest {
    static void select(int type) {
        for (int i = 0; i < 8 && GameScene.cellGrid[0][GameScene.cellIndex].typeId != type; i++) {
            Phone.press(GameScene.cellGrid[0][GameScene.cellIndex].offsetX
                    < GameScene.cellGrid[0][GameScene.findSlot(type, 0)].offsetX ? Phone.RIGHT : Phone.LEFT);
        }
    }

    // feeding: the fridge's food goes into the bowl, the hungry dog walks there and eats;
    // water: the tap fills the water bowl, the thirsty dog drinks
    @Test
    public void feedingAndWater() throws Exception {
        MyDog2Play.toHouse();
        Phone.waitFor("a thing selected", () -> GameScene.animStep == 1, 3000);
        // Starting both charges at 3000 leaves room for eating and drinking to show as a rise past
        // 8000.
        GameScreen.player.chargeX = 3000;
        GameScreen.player.chargeY = 3000;
        select(25);
        MyDog2Play.press(Phone.FIRE, "the fridge", () -> GameScene.subState == 2);
        assertEquals(1, GameScene.cellTypes[0]);
        MyDog2Play.press(Phone.FIRE, "food in the bowl", () -> GameScene.findItem(27, 0).isSelected());
        Phone.waitFor("the dog ate", () -> GameScreen.player.chargeX > 8000, 8000);
        Phone.waitFor("the bowl is empty", () -> !GameScene.findItem(27, 0).isSelected(), 3000);
        select(26);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the water bowl filled", () -> GameScene.findItem(28, 0).isSelected(), 6000);
        Phone.waitFor("the dog drank", () -> GameScreen.player.chargeY > 8000, 8000);
        assertTrue(GameScreen.player.chargeX > 8000);
    }
}
