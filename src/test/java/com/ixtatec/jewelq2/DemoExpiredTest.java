/*
 * Seeds a launch count of 3 in the record store and chooses the game from the launcher. It waits
 * for the loader canvas at stage 2, then presses the right soft key. It checks that a single
 * platform request was made, that no game screen was built and that the count stayed at 3.
 */
package com.ixtatec.jewelq2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Collections;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unity.Phone;

/** The demo gate after three launches: the expired screen, whose right soft key opens the buy link and ends. */
public class DemoExpiredTest {
    @Test
    public void afterThreeLaunchesTheExpiredScreenSendsToTheStore() throws Exception {
        javax.microedition.lcdui.List menu = Phone.menu(Collections.emptyMap());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeInt gives four big-endian bytes, so the count 3 fills exactly the 4 bytes passed to
        // addRecord.
        new DataOutputStream(bytes).writeInt(3);
        RecordStore store = RecordStore.openRecordStore("UN_JewelQ2", true);
        store.addRecord(bytes.toByteArray(), 0, 4);
        store.closeRecordStore();
        Phone.choose(menu, 2, "Ok");
        // Stage 2 of the loader canvas is the expired screen here, while DemoGateTest waits for
        // stage 0 as the intro.
        Phone.waitFor("the expired screen", () -> Phone.current() instanceof JewelQuest2.LoaderCanvas
                && ((JewelQuest2.LoaderCanvas) Phone.current()).stage == 2, 5000);
        Phone.pause(300);
        // DemoGateTest.press skips the key release once the press has destroyed the MIDlet.
        DemoGateTest.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the end", Phone::isDestroyed, 5000);
        assertEquals(Collections.singletonList("http://localhost:8765/buy/JewelQ2"), Phone.platformRequests);
        // A null game screen shows the expired path ended without building the game.
        assertNull(JewelQuest2.gameScreen);
        assertEquals(3, DemoGateTest.launches());
    }
}
