package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.MyDog2Play.start;

import org.junit.Test;

import unity.Phone;

public class MyDog2CheatTest {
    // the cheat codes: "#" and the code's digits switch its flag, here the on-screen game clock
    @Test
    public void cheatCodeSwitchesItsFlag() throws Exception {
        start();
        assertEquals(false, GameScreen.pendingFlags[0]);
        // Entering the same code a second time switches the flag back, so a code toggles its flag
        // rather than setting it.
        for (char c : "#8463".toCharArray()) {
            Phone.press(c);
        }
        Phone.waitFor("the clock flag", () -> GameScreen.pendingFlags[0], 2000);
        for (char c : "#8463".toCharArray()) {
            Phone.press(c);
        }
        Phone.waitFor("the clock flag off", () -> !GameScreen.pendingFlags[0], 2000);
    }
}
