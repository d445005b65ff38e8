package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import unity.Phone;

public class DemoExpiredTest {
    @Test
    public void afterThreePlaysTheExpiredScreenSendsToTheBuyLinkAndEnds() throws Exception {
        BubbleTown.launch(3, null, 2);
        Phone.display().keyPressed(Phone.SOFT_RIGHT); // it ends before the key's release
        Phone.waitFor("the MIDlet to end", Phone::isDestroyed, 5000);
        assertEquals(Collections.singletonList("http://localhost:8765/buy/BubbleTown"), Phone.platformRequests);
        assertTrue(ObrBT.instance.gameCanvas == null);
    }
}
