/*
 * Plays the game through the phone harness's key presses, waiting on the game's statics after each
 * one. toRoom walks forward one room at a time until frameTarget reaches the room asked for. The
 * test opens the bedroom's toy box and follows the dog to the toy and back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.MyDog2Play.press;

import org.junit.Test;

import unity.Phone;

public class MyDog2PlayItemTest {
    static void toRoom(int room) {
        // Each pass advances exactly one room, from frameTarget to frameTarget + 1.
        while (GameScene.game.frameTarget != room) {
            int next = GameScene.game.frameTarget + 1;
            // Row next - 1 is the current room. RIGHT is pressed at most ten times, until the
            // selected cell's type is 48.
            for (int i = 0; i < 10 && GameScene.cellGrid[next - 1][GameScene.cellIndex].typeId != 48; i++) {
                Phone.press(Phone.RIGHT);
            }
            press(Phone.FIRE, "the next room", () -> GameScene.game.frameTarget == next && GameScreen.screenState == 9);
            Phone.waitFor("a thing selected", () -> GameScene.animStep == 1, 3000);
        }
    }

    // the bedroom's toy box: the toy taken out goes into the room, the bored dog comes to it, plays with it
    // (its fun and its other need rise) and puts it back into the box
    @Test
    public void theDogPlaysWithAToyFromTheBox() throws Exception {
        MyDog2Play.toHouse();
        Phone.waitFor("a thing selected", () -> GameScene.animStep == 1, 3000);
        toRoom(2);
        // This is the same cell search in row 2, this time for type 31.
        for (int i = 0; i < 10 && GameScene.cellGrid[2][GameScene.cellIndex].typeId != 31; i++) {
            Phone.press(Phone.RIGHT);
        }
        press(Phone.FIRE, "the toy box", () -> GameScene.subState == 2);
        assertEquals(4, GameScene.cellRefs[0]);
        // chargeZ is set to 3000 so that a value above 5000 at the end shows play. chargeX is
        // saved to compare after play.
        GameScreen.player.chargeZ = 3000;
        int other = GameScreen.player.chargeX;
        press(Phone.FIRE, "the toy in the room", () -> GameScene.findItem(4, 2) != null);
        Sprite toy = GameScene.findItem(4, 2);
        assertEquals(true, toy.isSelected());
        Actor dog = GameScreen.player;
        // posX is shifted right by 8 so it can be compared with the toy's hitX.
        Phone.waitFor("the dog near the toy, heading for it", () -> dog.actionId == 13 && dog.currentArea == 2
                && Math.abs((dog.posX >> 8) - toy.hitX) < 60 && dog.pendingX == toy.hitX && dog.pendingY == toy.hitY, 6000);
        Phone.waitFor("the dog plays with it", () -> GameScreen.player.actionId == 20 && GameScreen.player.currentArea == 2, 6000);
        Phone.waitFor("the toy back in the box", () -> GameScene.slotData[2][2] == 4 && GameScene.findItem(4, 2) == null, 8000);
        assertEquals(515, GameScene.slotData[2][0]);
        assertEquals(true, GameScreen.player.chargeZ > 5000);
        assertEquals(true, GameScreen.player.chargeX > other);
    }
}
