/*
 * Pushes game time across midnight and checks the new day's effects. Coins go from 60 to 100, the
 * emptied shop row refills, and the garden mess stays until the next room is entered. Cleaning it
 * then costs 30 coins.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

import unity.Phone;

public class MyDog2ShopDayTest {
    // a new day of game time restocks the shop and brings the day's 40 coins; on the next room the
    // dog's mess in the garden is cleaned up, which costs 30 coins
    @Test
    public void newDayRestocksAndCleans() throws Exception {
        MyDog2Play.toHouse();
        Phone.waitFor("a thing selected", () -> GameScene.animStep == 1, 3000);
        // Emptying row 6 first means a count of at least 14 later can only come from the restock.
        GameScene.clearAll(6);
        // Puts a mess (type 49) into area 3, which the test's comment calls the garden.
        GameScene.addEntry(3, 49, 100, 0, 100, 7, GameScreen.paused);
        Calendar night = Calendar.getInstance();
        // Each pass sets the clock to 23:59:59 of the current game day and waits for a tick to
        // cross midnight; it stops once the coins change from 60, after at most three tries.
        for (int i = 0; i < 3 && GameScreen.secondsElapsed == 60; i++) {
            night.setTime(new java.util.Date(GameScreen.gameTime));
            night.set(Calendar.HOUR_OF_DAY, 23);
            night.set(Calendar.MINUTE, 59);
            night.set(Calendar.SECOND, 59);
            GameScreen.gameTime = night.getTime().getTime();
            Phone.pause(500);
        }
        assertEquals(100, GameScreen.secondsElapsed);
        assertTrue(GameScene.countFilled(6) >= 14);
        // The mess is still there, because cleaning happens only on the next room change.
        assertEquals(1, GameScene.countMatching(49, 3));
        for (int i = 0; i < 6 && GameScene.cellGrid[0][GameScene.cellIndex].typeId != 48; i++) {
            Phone.press(Phone.RIGHT);
        }
        MyDog2Play.press(Phone.FIRE, "the next room", () -> GameScene.game.frameTarget == 1 && GameScreen.screenState == 9);
        Phone.waitFor("the cleaning's message", () -> MainScreen.messageShown, 3000);
        assertEquals(0, GameScene.countMatching(49, 3));
        // 100 coins minus the 30 for cleaning leaves 70.
        assertEquals(70, GameScreen.secondsElapsed);
    }
}
