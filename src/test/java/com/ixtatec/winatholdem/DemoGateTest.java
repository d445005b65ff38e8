package com.ixtatec.winatholdem;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Collections;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unity.Phone;

public class DemoGateTest {
    @Test
    public void afterThreeLaunchesTheDemoHasExpiredAndSendsThePlayerToTheStore() throws Exception {
        javax.microedition.lcdui.List menu = Phone.menu(Collections.emptyMap());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(3);
        RecordStore store = RecordStore.openRecordStore("UN_WinAtHoldEm", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        Phone.choose(menu, 0, "Ok");
        Phone.waitFor("the expired screen", () -> Phone.current() instanceof PokerMidlet.LoaderCanvas
                && ((PokerMidlet.LoaderCanvas) Phone.current()).stage == PokerMidlet.LoaderCanvas.ENTER_NAG_DATE_EXPIRE, 5000);
        Phone.pause(300);
        Holdem.pressToEnd(Phone.SOFT_RIGHT);
        Phone.waitFor("the store", () -> !Phone.platformRequests.isEmpty(), 5000);
        assertEquals("http://localhost:8765/buy/WinAtHoldEm", Phone.platformRequests.get(0));
    }
}
