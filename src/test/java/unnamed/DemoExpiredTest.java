/*
 * Checks the demo gate when the play count already stands at three: each launch shows the expired
 * splash, and its right soft key hands one buy link to the platform and ends the MIDlet with no
 * game canvas built.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Test;

import unity.Phone;

public class DemoExpiredTest {
    @Test
    public void afterThreePlaysTheExpiredScreenSendsToTheBuyLinkAndEnds() throws Exception {
        // The reference is the image's pixel at (120, 160) with alpha masked off, so only its RGB
        // is compared with the screenshot's.
        int expired = ImageIO.read(new File("src/main/resources/BubbleTown/expired.png")).getRGB(120, 160) & 0xffffff;
        for (int i = 0; i < 5; i++) { // the intro's loading raced the expired screen's
            BubbleTown.launch(3, null, 2);
            Phone.pause(300);
            assertEquals("try " + i, expired, Phone.screenshot().getRGB(120, 160) & 0xffffff);
        }
        Phone.display().keyPressed(Phone.SOFT_RIGHT); // it ends before the key's release
        Phone.waitFor("the MIDlet to end", Phone::isDestroyed, 5000);
        assertEquals(Collections.singletonList("http://localhost:8765/buy/BubbleTown"), Phone.platformRequests);
        assertTrue(ObrBT.instance.gameCanvas == null);
    }
}
