/*
 * From the main menu, the exit question (state 6) is checked: NO returns to state 11 with the
 * MIDlet alive, and a second visit has YES preselected, which ends it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import unity.Phone;

public class ExitTest {
    @Test
    public void exitAsksFirstAndEndsOnYes() throws Exception {
        BubbleTown.mainMenu();
        Phone.press(Phone.SOFT_RIGHT);
        BubbleTown.await(6);
        assertEquals("DO YOU REALLY WANT TO EXIT?", BubbleTown.layer());
        BubbleTown.choose("NO");
        BubbleTown.await(11);
        assertFalse(Phone.isDestroyed());
        BubbleTown.choose("EXIT");
        BubbleTown.await(6);
        assertEquals("YES", BubbleTown.selectedItem());
        Phone.display().keyPressed(Phone.FIRE); // it ends before the key's release
        Phone.waitFor("the MIDlet to end", Phone::isDestroyed, 3000);
    }
}
