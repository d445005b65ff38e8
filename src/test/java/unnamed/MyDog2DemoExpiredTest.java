/*
 * Seeds the UN_MyDog2 store with a play count of three, chooses bundle menu item 4, compares the
 * splash at state 2 with the bundled image, and checks a single buy request and that the count is
 * still three afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unity.Phone;

/** The demo gate after three launches: the expired screen, whose right soft key hands the buy link over and ends. */
public class MyDog2DemoExpiredTest {
    @Test
    public void afterThreeLaunchesTheExpiredScreenSendsToTheBuyLink() throws Exception {
        javax.microedition.lcdui.List menu = Phone.menu(Collections.<String, String>emptyMap());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeInt writes four big-endian bytes, the layout BubbleTown.launch builds with
        // ByteBuffer and the one readInt reads back at the end.
        new DataOutputStream(bytes).writeInt(3);
        // An empty store gives its first added record id 1, the id read back at the end.
        RecordStore store = RecordStore.openRecordStore("UN_MyDog2", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        Phone.choose(menu, 4, "Ok");
        Phone.waitFor("the expired screen", () -> Phone.current() instanceof AppMidlet.SplashCanvas
                && ((AppMidlet.SplashCanvas) Phone.current()).state == 2, 5000);
        // The pause lets the splash paint before the pixel at (120, 160), alpha masked off, is
        // compared.
        Phone.pause(500);
        int expired = ImageIO.read(new File("src/main/resources/MyDog2/expired.png")).getRGB(120, 160) & 0xffffff;
        assertEquals(expired, Phone.screenshot().getRGB(120, 160) & 0xffffff);
        Phone.display().keyPressed(Phone.SOFT_RIGHT); // it ends before the key's release
        Phone.waitFor("the end", Phone::isDestroyed, 5000);
        assertEquals(Collections.singletonList("http://localhost:8765/buy/MyDog2"), Phone.platformRequests);
        store = RecordStore.openRecordStore("UN_MyDog2", false);
        assertEquals(3, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
    }
}
