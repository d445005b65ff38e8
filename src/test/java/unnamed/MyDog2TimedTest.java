package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unity.Phone;

public class MyDog2TimedTest {
    // a trick's round runs on a clock: when the time is up the round ends with "Time is up.", no
    // score and no trick learned; a round won scores its time left in hundredths times the level's
    // factor (2 << level) plus the hits less the level, and the dog's record per level only rises
    @Test
    public void timeUpAndScoring() throws Exception {
        MyDog2Tricks.startTrick();
        long left = (Long) MyDog2Tricks.get("timerMillis");
        assertTrue(left > 10000 && left <= 12000);
        Phone.pause(500);
        assertTrue((Long) MyDog2Tricks.get("timerMillis") < left - 300);
        // the moving item turns back at its margin on the right and stays on the table
        int[] items = (int[]) MyDog2Tricks.get("cellAngles");
        int at = (Integer) MyDog2Tricks.get("currentIndex") * 4;
        items[at + 2] = 100 << 12;
        Phone.waitFor("the item turned", () -> items[at + 2] < 0, 4000);
        Phone.pause(200);
        assertTrue(items[at + 2] < 0 && items[at] > 0);
        MyDog2Tricks.set("timerMillis", 300L);
        Phone.waitFor("the time up", () -> !GameScreen.world.isActive(), 2000);
        Phone.waitFor("the message", () -> MainScreen.messageShown, 2000);
        java.lang.reflect.Field lines = GameScreen.class.getDeclaredField("textLines");
        lines.setAccessible(true);
        assertEquals("Time is up.", new String(((char[][]) lines.get(MyDog2Play.game))[0]));
        assertFalse(GameScene.unlockedFlags[0]);
        assertEquals(0, GameScreen.lastScore);
        assertEquals(0, GameScreen.world.slotY[0]);

        MyDog2Tricks.set("mode", 256);
        MyDog2Tricks.set("difficulty2", 258);
        MyDog2Tricks.set("elapsedMillis", 5000L);
        MyDog2Tricks.set("cursorX", 2);
        MyDog2Tricks.set("attackCombo", 3);
        assertEquals(500 * (8 + 3 - 2), MyDog2Tricks.call("checkHighScore"));
        assertEquals(4500, GameScreen.world.slotY[2]);
        MyDog2Tricks.set("elapsedMillis", 1000L);
        MyDog2Tricks.set("attackCombo", 3);
        assertEquals(900, MyDog2Tricks.call("checkHighScore"));
        assertEquals(4500, GameScreen.world.slotY[2]);
    }
}
