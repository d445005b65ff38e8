/*
 * Seeds the launch count in a record store before choosing the game from the launcher, and reads
 * it back after start. A stored count of 2 lets the launch run to the publisher screen with the
 * count at 3. A stored 3 leads to the expired screen, where only the left soft key ends the
 * MIDlet. The second test sets trialExpired mid-session and checks the next key leads to the
 * expired screen and stays there.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.Collections;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.ixtatec.WCP2007.BIGPoolMIDP1;

import unity.Phone;

/** The demo's trial: three launches counted in a record store, a session that ends, screen 20. */
public class PoolTrialTest {
    @After
    public void stop() {
        Pool.stop();
    }

    /**
     * Returns 0 when the store holds no record, otherwise the big-endian int at the start of
     * record 1. Create true makes the store if it is absent, and the finally block closes it even
     * when the read throws.
     */
    private static int launches() throws Exception {
        RecordStore store = RecordStore.openRecordStore("UN_WCP2007", true);
        try {
            return store.getNumRecords() == 0 ? 0 : new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void eachLaunchCountsAndPastTheThirdTheGameKeepsThePlayerOnScreen20UntilHeLeaves() throws Exception {
        // Pool.menu shows the launcher list without starting the game, so the count can be seeded
        // before the choice.
        List menu = Pool.menu(Collections.emptyMap());
        assertEquals(0, launches());
        RecordStore store = RecordStore.openRecordStore("UN_WCP2007", true);
        // ByteBuffer writes big-endian, matching the DataInputStream read in launches(). A count
        // of 2 becomes 3 with this launch, which still runs the game.
        store.addRecord(ByteBuffer.allocate(4).putInt(2).array(), 0, 4);
        store.closeRecordStore();
        Pool.choose(menu);
        Pool.waitScreen(Pool.PUBLISHER);
        assertEquals(3, launches());
        assertFalse(BIGPoolMIDP1.trialExpired);

        Pool.stop();
        menu = Pool.menu(Collections.emptyMap());
        store = RecordStore.openRecordStore("UN_WCP2007", true);
        // With 3 stored, the launch goes to the expired screen and the count stays at 3.
        store.addRecord(ByteBuffer.allocate(4).putInt(3).array(), 0, 4);
        store.closeRecordStore();
        Pool.choose(menu);
        Pool.waitScreen(Pool.EXPIRED);
        assertEquals(3, launches());
        assertTrue(BIGPoolMIDP1.trialExpired);
        Pool.waitShown("This demo has ended.");
        // DOWN, '1' and the right soft key must all leave the expired screen up and the MIDlet
        // alive. Only the left soft key, sent straight to the display, ends it.
        Phone.press(Phone.DOWN);
        Phone.press('1');
        Phone.press(Phone.SOFT_RIGHT);
        Phone.pause(300);
        assertEquals(Pool.EXPIRED, Pool.screen());
        assertFalse(Phone.isDestroyed());
        Phone.display().keyPressed(Phone.SOFT_LEFT);
        Phone.waitFor("the end", Phone::isDestroyed, 3000);
    }

    @Test
    public void whenTheSessionEndsTheNextKeyLeadsToScreen20() throws Exception {
        Pool.launch(Collections.emptyMap());
        Pool.toMainMenu();
        Pool.choose("Options", Pool.OPTIONS);
        // Setting the flag mid-session stands for the session running out. The next key must lead
        // to the expired screen, and the right soft key must not leave it.
        BIGPoolMIDP1.trialExpired = true;
        Pool.press(Phone.FIRE, Pool.EXPIRED);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.pause(300);
        assertEquals(Pool.EXPIRED, Pool.screen());
    }
}
