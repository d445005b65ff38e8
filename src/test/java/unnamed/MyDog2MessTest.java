package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unity.Phone;

public class MyDog2MessTest {
    // a dog that needs to go (cheat #2727) goes by itself: its mess is there and drawn (frame 26 of the gS sheet)
    @Test
    public void theDogGoesByItself() throws Exception {
        MyDog2Play.toHouse();
        Phone.waitFor("a thing selected", () -> GameScene.animStep == 1, 3000);
        for (char c : "#2727".toCharArray()) {
            Phone.press(c);
        }
        Phone.waitFor("the dog's mess", () -> GameScene.findItem(49, 0) != null, 20000);
        Phone.pause(200);
        assertEquals(26, GameScene.findItem(49, 0).overrideFrame);
    }
}
