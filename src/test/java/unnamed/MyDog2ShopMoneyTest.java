package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static unnamed.MyDog2Play.press;

import org.junit.Test;

import unity.Phone;

public class MyDog2ShopMoneyTest {
    // the shop's money: a price above the coins buys nothing and a message says so; selling a thing
    // that is owned adds its price and takes it away; the flowers (57) take their price and change the garden's
    @Test
    public void buyingAndSelling() throws Exception {
        MyDog2ShopTest.toShop();
        MainScreen.resetAll(); // the full stock (a new game starts with a day's random one)
        MyDog2ShopTest.openCounter(42, 6);
        // 11 coins is below the first food's price of 12, so the purchase is refused.
        GameScreen.secondsElapsed = 11;
        press(Phone.SOFT_LEFT, "the price asked", () -> GameScene.gameMode == 2);
        press(Phone.SOFT_LEFT, "too dear", () -> MainScreen.messageShown);
        // Nothing changed: the coins, the fridge row and the counter slot are as before.
        assertEquals(11, GameScreen.secondsElapsed);
        assertEquals(1, GameScene.countFilled(0));
        assertEquals(512, GameScene.slotData[6][0]);
        press(Phone.SOFT_LEFT, "the message read", () -> !MainScreen.messageShown);
        press(Phone.SOFT_RIGHT, "the counter left", () -> GameScene.subState != 2);

        // The coins are reset to 60 so the sums are exact: 60 + 2 = 62 after the sale, 62 - 10 =
        // 52 after the flowers.
        GameScreen.secondsElapsed = 60;
        MyDog2ShopTest.openCounter(44, 8);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(4, GameScene.cursorCol);
        Phone.waitFor("an owned thing", () -> GameScene.inSpecialCell, 2000);
        // The owned thing is found before the sale and gone after it.
        assertNotEquals(-1, GameScene.findTypeSlot(2, 4));
        press(Phone.SOFT_LEFT, "the price offered", () -> GameScene.gameMode == 3);
        press(Phone.SOFT_LEFT, "sold", () -> GameScene.gameMode == 0);
        assertEquals(62, GameScreen.secondsElapsed);
        assertEquals(-1, GameScene.findTypeSlot(2, 4));

        int flowers = GameScene.flowerStyle;
        Phone.waitFor("the counter left", () -> GameScene.subState == 0, 2000);
        MyDog2ShopTest.openCounter(44, 8);
        // Six rights, one down and one right reach cell 16 (row times cellsPerPage plus column),
        // as asserted below.
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        // Each cell takes four values in the row, so 16 * 4 + 2 reads cell 16's third value and 16
        // * 4 its first.
        assertEquals(57, GameScene.slotData[8][16 * 4 + 2]);
        assertEquals(16, GameScene.cursorRow * GameScene.cellsPerPage + GameScene.cursorCol);
        press(Phone.SOFT_LEFT, "the price asked", () -> GameScene.gameMode == 2);
        press(Phone.SOFT_LEFT, "bought", () -> MainScreen.messageShown);
        assertEquals(52, GameScreen.secondsElapsed);
        // The style cycles through five, so 4 wraps to 0.
        assertEquals((flowers + 1) % 5, GameScene.flowerStyle);
        assertEquals(-1, GameScene.slotData[8][16 * 4]);
    }
}
