/*
 * Checks two main-menu entries. The text-23 entry passes one catalog URL to platformRequest and
 * returns to the menu. The text-24 entry opens an exit question (sequence 2) that goes back to the
 * menu on the right soft key and ends the MIDlet on FIRE.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;

import org.junit.Test;

import unity.Phone;

public class MoreGamesAndExitTest {
    @Test
    public void moreGamesHandsTheCatalogToThePhoneAndExitAsksThenEnds() throws Exception {
        JewelPhone.toMainMenu();
        JewelPhone.choose(23);
        JewelPhone.waitFor("the main menu again", () -> JewelPhone.atSequence(0) && !Phone.platformRequests.isEmpty(), 3000);
        assertEquals(Collections.singletonList("http://localhost:8765/catalog/games"), Phone.platformRequests);
        JewelPhone.choose(24);
        JewelPhone.waitFor("the exit question", () -> JewelPhone.atSequence(2), 3000);
        JewelPhone.key(Phone.SOFT_RIGHT);
        JewelPhone.waitFor("the main menu again", () -> JewelPhone.atSequence(0), 3000);
        // The right soft key declines, so the MIDlet is still running.
        assertFalse(Phone.isDestroyed());
        JewelPhone.choose(24);
        JewelPhone.waitFor("the exit question", () -> JewelPhone.atSequence(2), 3000);
        JewelPhone.key(Phone.FIRE);
        JewelPhone.waitFor("the end", Phone::isDestroyed, 3000);
    }
}
