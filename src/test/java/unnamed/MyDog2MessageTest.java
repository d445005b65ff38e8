package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MyDog2Play.game;
import static unnamed.MyDog2Play.press;

import org.junit.Test;

import unity.Phone;

public class MyDog2MessageTest {
    // the house shows queued messages one by one: "More" turns a long one's page, "OK" ends it,
    // then the next one comes, and after the last the soft keys are the house's again
    @Test
    public void queuedMessagesArePagedThenClosed() throws Exception {
        MyDog2Play.toHouse();
        Phone.waitFor("a thing selected", () -> GameScene.animStep == 1, 3000);
        // A long message with two name arguments and an image, so it needs pages; the second one
        // is short.
        MainScreen.enqueueMessage(126, new char[][]{GameScreen.playerName, GameScreen.dogName}, "/li.png");
        MainScreen.enqueueMessage(95, null, null);
        Phone.waitFor("the first message", () -> MainScreen.messageShown && game.hasNextMessage, 3000);
        // The first message shows 166, which marks "More" while pages remain; 12 is "OK" and 62
        // the house's own key.
        assertEquals(166, GameScreen.leftLabelId);
        // Turns at most five pages.
        for (int i = 0; i < 5 && GameScreen.leftLabelId == 166; i++) {
            Phone.press(Phone.SOFT_LEFT);
        }
        assertEquals(12, GameScreen.leftLabelId);
        Phone.press(Phone.SOFT_LEFT);
        // The next message is given a moment, then checked once without a wait.
        Phone.pause(200);
        assertTrue("the next message", MainScreen.messageShown && game.hasNextMessage);
        press(Phone.SOFT_LEFT, "no message", () -> !MainScreen.messageShown);
        assertEquals(62, GameScreen.leftLabelId);
    }
}
