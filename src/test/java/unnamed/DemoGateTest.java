/*
 * Launching with a play count of zero and pressing the right soft key on the intro opens the game
 * at menu state 9 and stores a count of one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unity.Phone;

public class DemoGateTest {
    @Test
    public void aPlayIsCountedAndOpensTheGameOnTheLogo() throws Exception {
        BubbleTown.launch(0, null, 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the game", () -> Phone.current() instanceof game.ui.Game, 5000);
        BubbleTown.await(9);
        assertEquals(1, BubbleTown.read("UN_BubbleTown").readInt());
    }
}
