package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MyDog2Play.press;

import org.junit.Test;

import unity.Phone;

public class MyDog2EmailTest {
    // the new game's world reset sets the first email a minute later; the left soft key opens it,
    // and the next one comes a quarter of an hour after reading
    @Test
    public void readingAnEmail() throws Exception {
        MyDog2PcTest.toComputer();
        assertEquals(-1, GameScreen.world.lastIndex);
        // The reset sets the email one minute ahead; the 30 s lower bound allows for the time
        // spent walking to the computer.
        long first = GameScreen.world.dueTime - System.currentTimeMillis();
        assertTrue(first > 30000L && first <= 60000L);
        press(Phone.SOFT_RIGHT, "back in the bedroom", () -> !GameScreen.world.active);
        // A due time of 1 is long past, so the email comes on the next check.
        GameScreen.world.dueTime = 1;
        Phone.waitFor("the first email", () -> GameScreen.world.lastIndex == 0, 2000);
        press(Phone.FIRE, "the computer", () -> GameScreen.world.active);
        press(Phone.SOFT_LEFT, "the email read", () -> GameScreen.world.busy2);
        long due = GameScreen.world.dueTime - System.currentTimeMillis();
        // Between 14 and 15 minutes allows for the delay between reading and this check.
        assertTrue(due > 14 * 60000L && due <= 15 * 60000L);
        press(Phone.SOFT_RIGHT, "back in the bedroom", () -> !GameScreen.world.active);
        GameScreen.world.dueTime = 1;
        Phone.waitFor("the next email", () -> GameScreen.world.lastIndex == 1 && !GameScreen.world.busy2, 2000);
    }
}
