package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unity.Phone;

public class MyDog2ShopTest {
    static int selected() {
        // The type of the thing selected in the player's current room.
        return GameScene.cellGrid[GameScreen.player.frameTarget][GameScene.cellIndex].typeId;
    }

    // moves the selection up or down the room to the thing of the type
    static void select(int type) {
        int room = GameScreen.player.frameTarget;
        // At most five presses: down if the target lies lower (a larger offsetY), else up. If the
        // target is never reached, nothing fails here and the caller's next wait reports it.
        for (int i = 0; i < 5 && selected() != type; i++) {
            Phone.press(GameScene.cellGrid[room][GameScene.cellIndex].offsetY
                    < GameScene.cellGrid[room][GameScene.findSlot(type, room)].offsetY ? Phone.DOWN : Phone.UP);
        }
    }

    // from the house by the way out (46) to the map, its third place, the shop, and past its greeting
    static void toShop() throws Exception {
        MyDog2Play.toHouse();
        Phone.waitFor("a thing selected", () -> GameScene.animStep == 1, 3000);
        select(46);
        MyDog2Play.press(Phone.FIRE, "the map", () -> GameScreen.screenState == 27);
        // Two rights from the map's first place reach the third, the shop.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        MyDog2Play.press(Phone.FIRE, "the shop's greeting", () -> GameScreen.screenState == 30 && MainScreen.messageShown);
        // Both conditions are awaited, so the next select starts from a selected thing.
        MyDog2Play.press(Phone.SOFT_LEFT, "the shop", () -> !MainScreen.messageShown && GameScene.animStep == 1);
    }

    // the counter (42 food, 43 toys, 44 things) shows its row of goods
    static void openCounter(int type, int row) {
        select(type);
        // bestScore equal to the row confirms this counter opened, not just any one.
        MyDog2Play.press(Phone.FIRE, "the counter", () -> GameScene.subState == 2 && GameScene.bestScore == row);
    }

    // the food counter's first food (12 coins) goes into the fridge's row for the coins
    @Test
    public void buyingFood() throws Exception {
        toShop();
        openCounter(42, 6);
        // A new game's 60 coins; 60 - 12 = 48 after the purchase.
        assertEquals(60, GameScreen.secondsElapsed);
        MyDog2Play.press(Phone.SOFT_LEFT, "the price asked", () -> GameScene.gameMode == 2);
        MyDog2Play.press(Phone.SOFT_LEFT, "bought", () -> GameScene.gameMode == 0);
        assertEquals(48, GameScreen.secondsElapsed);
        assertEquals(-1, GameScene.slotData[6][0]);
        // The bought food is the fridge's second thing.
        assertEquals(2, GameScene.countFilled(0));
        assertEquals(-1, GameScene.slotData[0][4 + 2]);
        Phone.waitFor("the counter closed", () -> GameScene.subState == 0, 2000);
    }
}
