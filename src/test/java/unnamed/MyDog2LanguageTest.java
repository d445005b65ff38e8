package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.MyDog2Play.game;
import static unnamed.MyDog2Play.press;
import static unnamed.MyDog2Play.toMainMenu;

import org.junit.Test;

import unity.Phone;

public class MyDog2LanguageTest {
    // online (the operator deployment): the language, then the language page from the options
    @Test
    public void onlineTheLanguageIsSetAndItsPageOpensFromTheOptions() throws Exception {
        Phone.launch(4, Phone.operator());
        Phone.waitFor("the demo gate", () -> Phone.current() instanceof AppMidlet.SplashCanvas, 5000);
        Phone.pause(1000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the game screen", () -> Phone.current() instanceof GameScreen, 5000);
        game = (GameScreen) Phone.current();
        // online and with no nickname yet, the only language is taken without asking
        Phone.waitFor("the sound question", () -> game.getCurrentState() == 5 && game.keyAction == 1, 8000);
        assertEquals(0, game.selectedItem);
        assertEquals("EN", ScoreFont.userId);
        toMainMenu();
        Phone.press(Phone.DOWN);
        press(Phone.FIRE, "the options", () -> game.keyAction == 6);
        Phone.press(Phone.DOWN);
        press(Phone.FIRE, "the language page", () -> game.keyAction == 0);
        assertEquals("Language|", MyDog2MenusTest.shown());
        press(Phone.FIRE, "the sound question", () -> game.keyAction == 1);
    }
}
