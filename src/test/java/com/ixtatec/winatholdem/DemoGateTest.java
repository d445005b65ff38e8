/*
 * Seeds a launch count of 3 and opens the game from the launcher five times in a row. Each time it
 * waits for the expired stage of the loader canvas and compares a pixel of the screenshot with the
 * expired image. It then ends the MIDlet with the right soft key and checks the first platform
 * request made.
 */
package com.ixtatec.winatholdem;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unity.Phone;

public class DemoGateTest {
    @Test
    public void afterThreeLaunchesTheDemoHasExpiredAndSendsThePlayerToTheStore() throws Exception {
        // the expired screen's "has expired." line, where the intro has its "Play" line
        int expired = ImageIO.read(new File("src/main/resources/WinAtHoldEm/expired.png")).getRGB(120, 167) & 0xffffff;
        // Each run reseeds the count and checks the pixel, since in one run the intro's loading
        // could still paint over the expired screen.
        for (int i = 0; i < 5; i++) { // the intro's loading raced the expired screen's
            javax.microedition.lcdui.List menu = Phone.menu(Collections.emptyMap());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeInt(3);
            RecordStore store = RecordStore.openRecordStore("UN_WinAtHoldEm", true);
            // bytes.size() is 4 after one writeInt.
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
            Phone.choose(menu, 0, "Ok");
            Phone.waitFor("the expired screen", () -> Phone.current() instanceof PokerMidlet.LoaderCanvas
                    && ((PokerMidlet.LoaderCanvas) Phone.current()).stage == PokerMidlet.LoaderCanvas.ENTER_NAG_DATE_EXPIRE, 5000);
            Phone.pause(300);
            assertEquals("try " + i, expired, Phone.screenshot().getRGB(120, 167) & 0xffffff);
        }
        // The right soft key ends the MIDlet here, so it is pressed with no release.
        Holdem.pressToEnd(Phone.SOFT_RIGHT);
        Phone.waitFor("the store", () -> !Phone.platformRequests.isEmpty(), 5000);
        assertEquals("http://localhost:8765/buy/WinAtHoldEm", Phone.platformRequests.get(0));
    }
}
