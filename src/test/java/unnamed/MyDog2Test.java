package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static unnamed.MyDog2Play.game;
import static unnamed.MyDog2Play.press;
import static unnamed.MyDog2Play.start;
import static unnamed.MyDog2Play.toMainMenu;

import org.junit.Test;

import unity.Phone;

public class MyDog2Test {
    // the demo gate, the loading, then the framework menus: options and music, local high scores
    @Test
    public void gateThenLoadingThenFrameworkMenus() throws Exception {
        start();
        // At least 225 strings shows that the loading filled the table.
        assertEquals(true, game.getStringTable().length >= 225);
        toMainMenu();
        // options: the music switch
        Phone.press(Phone.DOWN);
        press(Phone.FIRE, "the options", () -> game.keyAction == 6);
        // The setting is read before the toggle, so the wait works whichever way it starts.
        boolean music = game.musicFlag;
        Phone.press(Phone.FIRE);
        Phone.waitFor("the music switched", () -> game.musicFlag != music, 2000);
        press(Phone.SOFT_RIGHT, "back in the main menu", () -> game.keyAction == 3);
        // local high scores: the table that the first start fills
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        press(Phone.FIRE, "the high scores", () -> game.keyAction == 55);
        // The ten entries the first start fills.
        assertEquals(10, game.getBackupCount());
        assertArrayEquals("ACE".toCharArray(), game.names[0]);
        assertEquals(100000, game.scores[0]);
    }

}
