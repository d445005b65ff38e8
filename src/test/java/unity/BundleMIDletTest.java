/*
 * Drives the bundle MIDlet itself on the emulated phone. A splash gives way to a six-entry list of
 * the bundled games plus a catalog entry. A game whose class cannot be loaded leads back to a
 * fresh menu, the catalog entry passes its URL to platformRequest and ends the MIDlet, and the
 * Exit command ends it with no platform request.
 */
package unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class BundleMIDletTest {
    @Test
    public void splashGivesWayToTheMenuOfFiveGamesAndMoreGames() throws Exception {
        Phone.start(Collections.emptyMap());
        Phone.waitFor("the splash", () -> Phone.current() instanceof BundleMIDlet.SplashImpl, 5000);
        Phone.waitFor("the menu", () -> Phone.current() instanceof List, 8000);
        List menu = (List) Phone.current();
        assertEquals(6, menu.size());
        assertEquals("WinAtHoldEm Demo", menu.getString(0));
        assertEquals("Bubble Town Demo", menu.getString(1));
        assertEquals("JewelQuest2 Demo", menu.getString(2));
        assertEquals("WCP20072D Demo", menu.getString(3));
        assertEquals("My Dog 2 Demo", menu.getString(4));
        assertEquals("More Games", menu.getString(5));
    }

    @Test
    public void aBundletThatCannotBeCreatedShowsTheMenuAgain() throws Exception {
        List menu = Phone.menu(Collections.emptyMap());
        // The class name set below does not exist, and run is called directly. The test expects a
        // new List object as the menu and activeMidlet left null.
        BundleMIDlet midlet = (BundleMIDlet) javax.microedition.midlet.MIDlet.class.cast(org.microemu.MIDletBridge.getCurrentMIDlet());
        midlet.activeMidletName = "None";
        midlet.activeMidletClass = "unity.NoSuchBundlet";
        midlet.run();
        Phone.waitFor("the menu again", () -> Phone.current() instanceof List && Phone.current() != menu, 5000);
        assertEquals(6, ((List) Phone.current()).size());
        assertTrue(midlet.activeMidlet == null);
    }

    @Test
    public void moreGamesHandsTheCatalogToThePlatformAndEnds() throws Exception {
        // Index 5 is the last entry, More Games, chosen through the list's Ok command.
        Phone.choose(Phone.menu(Collections.emptyMap()), 5, "Ok");
        Phone.waitFor("the MIDlet to end", Phone::isDestroyed, 5000);
        assertEquals(Collections.singletonList("http://localhost:8765/catalog/bundle"), Phone.platformRequests);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.menu(Collections.emptyMap());
        assertFalse(Phone.isDestroyed());
        Phone.command("Exit");
        Phone.waitFor("the MIDlet to end", Phone::isDestroyed, 5000);
        // assertSame on 0 compares boxed Integers, which holds because Integer.valueOf caches
        // small values.
        assertSame(0, Phone.platformRequests.size());
    }
}
