package unnamed;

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
        // Allows up to 20 s for the dog to go; the mess is type 49 in room 0.
        Phone.waitFor("the dog's mess", () -> GameScene.findItem(49, 0) != null, 20000);
        // The mess's frame is set after it appears, hence a wait of its own.
        Phone.waitFor("the mess drawn as frame 26", () -> GameScene.findItem(49, 0).overrideFrame == 26, 3000);
    }
}
