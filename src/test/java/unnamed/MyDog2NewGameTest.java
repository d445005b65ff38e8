package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static unnamed.MyDog2Play.game;
import static unnamed.MyDog2Play.press;
import static unnamed.MyDog2Play.start;
import static unnamed.MyDog2Play.toMainMenu;

import java.util.Arrays;

import org.junit.Test;

import unity.Phone;

public class MyDog2NewGameTest {
    // Play: the player's name, the breed and the dog's name, then the title menu and the house; save and resume;
    // the in-game Help and back; the way back in another room goes on in the kitchen; a relaunch resumes the saved game,
    // the dog's breed and the flowers bought, and its fridge opens
    @Test
    public void newGameToTitleAndHouseThenSaveAndResume() throws Exception {
        start();
        toMainMenu();
        press(Phone.FIRE, "the game's loading", () -> game.getCurrentState() == 9);
        press('5', "the new game", () -> GameScreen.screenState == 5);
        Phone.waitFor("the first question", () -> game.hasNextMessage, 3000);
        // the page's two dogs, posed by their animations' frames, don't stand still
        int[] dogs = Phone.screenshot().getRGB(0, 200, 240, 100, null, 0, 240);
        Phone.waitFor("the dogs moving", () -> !Arrays.equals(dogs, Phone.screenshot().getRGB(0, 200, 240, 100, null, 0, 240)), 5000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press('3');
        Phone.pause(1100);
        Phone.press('6');
        Phone.waitFor("the name typed", () -> game.inputText.length == 2, 2000);
        Phone.press(Phone.SOFT_LEFT);
        assertArrayEquals("DM".toCharArray(), GameScreen.playerName);
        for (int i = 0; i < 4 && game.inputText.length == 0; i++) {
            Phone.press(Phone.SOFT_LEFT);
            Phone.press('4');
            Phone.pause(200);
            // the breed page's dog, once a key has changed the breed: drawn in the sixth breed's colour
            int colour = GameScreen.paletteColors[5 * 8 + 1];
            Phone.waitFor("the dog in its breed's colour", () -> GameScreen.player.modeIndex != 5
                    || MyDog2Play.shows(colour), 2000);
        }
        Phone.press(Phone.SOFT_LEFT);
        assertArrayEquals("G".toCharArray(), GameScreen.dogName);
        for (int i = 0; i < 8 && GameScreen.screenState == 5; i++) {
            Phone.press(Phone.SOFT_LEFT);
            Phone.pause(300);
        }
        Phone.waitFor("the title menu", () -> GameScreen.screenState == 27, 5000);
        press(Phone.FIRE, "the house", () -> GameScreen.screenState == 9);
        assertNotEquals(null, GameScreen.world);
        // the in-game menu saves the game; going back into the game loads it again
        int money = GameScreen.secondsElapsed;
        press(Phone.SOFT_RIGHT, "the in-game menu", () -> game.getCurrentState() == 7 && game.keyAction == 49);
        assertEquals(true, GameCanvas2.isSaveAvailable());
        GameScreen.secondsElapsed = money + 500;
        GameScene.findItem(29, 1).stateFlags |= 2;
        press(Phone.FIRE, "back in the game", () -> game.getCurrentState() == 8);
        assertEquals(money, GameScreen.secondsElapsed);
        assertFalse("the living room's toy box closed again", GameScene.findItem(29, 1).isSelected());
        assertArrayEquals("G".toCharArray(), GameScreen.dogName);
        // the in-game menu's Help, a page with no items: Back goes on with the game
        press(Phone.SOFT_RIGHT, "the in-game menu", () -> game.getCurrentState() == 7);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        press(Phone.FIRE, "the help", () -> game.keyAction == 11);
        press(Phone.SOFT_RIGHT, "back in the game", () -> game.getCurrentState() == 8);
        // in another room, the in-game menu's way back goes on at home: the kitchen, loaded
        MyDog2Tricks.select(48, 0);
        press(Phone.FIRE, "the next room", () -> GameScreen.screenState == 9 && GameScreen.player.frameTarget != 0
                && GameScene.blocks[GameScreen.player.frameTarget] != null);
        press(Phone.SOFT_RIGHT, "the in-game menu", () -> game.getCurrentState() == 7);
        GameScene.nextEventTime = 1; // a while there: the window's next sight (item 53) is due at once
        press(Phone.FIRE, "back in the game: the kitchen", () -> game.getCurrentState() == 8
                && GameScreen.screenState == 9 && GameScene.blocks[0] != null);
        // the needs decay with game time, here sped up by its cheat code
        int need = GameScreen.player.chargeX;
        for (char c : "#8461".toCharArray()) {
            Phone.press(c);
        }
        Phone.waitFor("game time at its fast pace", () -> GameScreen.timeScale == 500, 2000);
        Phone.waitFor("a need decayed", () -> GameScreen.player.chargeX < need, 5000);
        // coins spent and flowers bought (the shop's special buy), the in-game menu saves; a relaunch (a new process's
        // statics) resumes the game
        GameScreen.secondsElapsed = 30;
        GameScene.flowerStyle = 2;
        press(Phone.SOFT_RIGHT, "the in-game menu", () -> game.getCurrentState() == 7);
        Phone.keepStores();
        GameScreen.world = null;
        GameScreen.worldLoaded = GameScreen.inWorld = false;
        GameScreen.playerName = "Player".toCharArray();
        GameScreen.dogName = "Rex".toCharArray();
        GameScreen.secondsElapsed = 60;
        start();
        toMainMenu();
        press(Phone.FIRE, "the game's loading", () -> game.getCurrentState() == 9);
        press('5', "the house", () -> game.getCurrentState() == 8 && GameScreen.screenState == 9);
        assertArrayEquals("DM".toCharArray(), GameScreen.playerName);
        assertArrayEquals("G".toCharArray(), GameScreen.dogName);
        assertEquals(30, GameScreen.secondsElapsed);
        // the dog keeps its breed (the breed page's key 4: left, from the first breed to the sixth), the study shows the
        // flowers bought
        assertEquals(5, GameScreen.player.modeIndex);
        Phone.waitFor("a thing selected", () -> GameScene.animStep == 1, 3000);
        // the resumed kitchen's fridge opens its board, and a food goes into the bowl
        MyDog2CareTest.select(25);
        press(Phone.FIRE, "the fridge's board", () -> GameScene.subState == 2);
        press(Phone.FIRE, "food in the bowl", () -> GameScene.findItem(27, 0).isSelected());
        MyDog2PlayItemTest.toRoom(2);
        assertEquals(GameScene.fontLarge.indexOfName("flower2"), GameScene.cellFlags2[33][13]);
    }
}
