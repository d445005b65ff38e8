/*
 * Launches the game and waits for the loader canvas at stage 0, the intro. It presses the right
 * soft key and waits until the display shows the game screen. It then checks that the launch was
 * counted as 1 in the record store and that demo mode is on. launches() and press() are shared
 * with DemoExpiredTest.
 */
package com.ixtatec.jewelq2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Collections;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unity.Phone;

/** The demo gate: the intro counts each start in UN_JewelQ2 before the game runs. */
public class DemoGateTest {
    /**
     * Create false makes the open throw if the intro never wrote the store. The count is the
     * big-endian int at the start of record 1.
     */
    static int launches() throws Exception {
        RecordStore store = RecordStore.openRecordStore("UN_JewelQ2", false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * The 150 ms hold lets the game see the key as down. The release is skipped when the press
     * ended the MIDlet, as there is then no display to send it to.
     */
    static void press(int key) {
        Phone.display().keyPressed(key);
        Phone.pause(150);
        if (!Phone.isDestroyed())
            Phone.display().keyReleased(key);
    }

    @Test
    public void theIntroCountsTheLaunchOnTheRightSoftKeyAndStartsTheGame() throws Exception {
        Phone.launch(2, Collections.emptyMap());
        Phone.waitFor("the demo intro", () -> Phone.current() instanceof JewelQuest2.LoaderCanvas
                && ((JewelQuest2.LoaderCanvas) Phone.current()).stage == 0, 5000);
        assertTrue(JewelQuest2.gameScreen == null);
        Phone.pause(300);
        press(Phone.SOFT_RIGHT);
        // Both conditions are needed: the display must show gameScreen, and gameScreen must
        // already be built, since null would otherwise equal an unset current.
        Phone.waitFor("the game", () -> Phone.current() == JewelQuest2.gameScreen && JewelQuest2.gameScreen != null, 5000);
        // One right soft key press at the intro gives a count of 1.
        assertEquals(1, launches());
        assertTrue(JewelQuest2.demoMode);
    }
}
