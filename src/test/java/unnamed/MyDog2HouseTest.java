package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MyDog2Play.game;
import static unnamed.MyDog2Play.press;

import org.junit.Test;

import unity.Phone;

public class MyDog2HouseTest {
    // the house: the selection goes over the room's things, a door leads to the next room and back;
    // the dog is selected, and holding fire on a spot of it pets it, which raises its love
    @Test
    public void roomsAndPetting() throws Exception {
        MyDog2Play.toHouse();
        Phone.waitFor("a thing selected", () -> GameScene.animStep == 1, 3000);
        // the newspaper, a thing at rest, stays drawn: its animation holds its last frame
        Phone.pause(700);
        assertNotEquals(-1, GameScene.findItem(69, 0).overrideFrame);
        // Type 48 is the door to the next room; at most 6 presses right.
        for (int i = 0; i < 6 && GameScene.cellGrid[0][GameScene.cellIndex].typeId != 48; i++) {
            Phone.press(Phone.RIGHT);
        }
        press(Phone.FIRE, "the next room", () -> GameScene.game.frameTarget == 1 && GameScreen.screenState == 9);
        Phone.waitFor("a thing selected", () -> GameScene.animStep == 1, 3000);
        // the dog stayed in the kitchen: the living room shows none of its breed's colour
        int colour = GameScreen.paletteColors[GameScreen.player.defaultState * 8 + 1];
        assertFalse("the dog's colour in the living room", MyDog2Play.shows(colour));
        // the living room's toy box, the radio and the camera their names (not string 0)
        String names = "";
        // The trailing 0 records the last cell without pressing, so five cells are read for four
        // presses.
        for (int key : new int[] {Phone.RIGHT, Phone.UP, Phone.DOWN, Phone.RIGHT, 0}) {
            int type = GameScene.cellGrid[1][GameScene.cellIndex].typeId;
            int label = GameScreen.world.focusIndex2;
            names += type + "=" + label + " " + new String(GameScreen.getLabelChars(label)) + ";";
            if (key != 0) {
                Phone.press(key);
            }
        }
        // Goes left to type 47, the door back, so the next fire returns to the kitchen.
        for (int i = 0; i < 6 && GameScene.cellGrid[1][GameScene.cellIndex].typeId != 47; i++) {
            Phone.press(Phone.LEFT);
        }
        assertTrue(names, names.contains("29=21 Toy box;") && names.contains("30=48 Radio;") && names.contains("45=50 Camera;"));
        press(Phone.FIRE, "back in the kitchen", () -> GameScene.game.frameTarget == 0 && GameScreen.screenState == 9);
        Phone.waitFor("a thing selected", () -> GameScene.animStep == 1, 3000);
        // animStep 2 means the dog is selected.
        for (int i = 0; i < 6 && GameScene.animStep != 2; i++) {
            Phone.press(Phone.LEFT);
        }
        press(Phone.FIRE, "the spots of the dog", () -> GameScene.animStep == -1);
        assertEquals(2, GameScene.game.groupIndex);
        // Love starts at a known 10000, so any rise shows.
        GameScreen.player.energyE = 10000;
        // Petting needs fire held, so press and release are sent apart, a second between.
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor("petting", () -> GameScene.game.phase == 11, 2000);
        Phone.pause(1000);
        Phone.display().keyReleased(Phone.FIRE);
        Phone.waitFor("the dog loved it", () -> GameScreen.player.energyE > 10000, 3000);
        // The scene's game and the screen's player are the same object.
        assertTrue(GameScene.game == GameScreen.player);
    }
}
