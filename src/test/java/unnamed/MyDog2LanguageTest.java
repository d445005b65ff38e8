package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.MyDog2Play.game;
import static unnamed.MyDog2Play.press;
import static unnamed.MyDog2Play.start;
import static unnamed.MyDog2Play.toMainMenu;

import org.junit.Test;

import unity.Phone;

public class MyDog2LanguageTest {
    // online (the operator deployment): the language, then the language page from the options
    @Test
    public void onlineTheLanguageIsSetAndItsPageOpensFromTheOptions() throws Exception {
        // online and with no nickname yet, the only language is taken without asking: the sound question comes
        start(Phone.operator());
        // The operator launch has one language, so it is taken as item 0.
        assertEquals(0, game.selectedItem);
        assertEquals("EN", ScoreFont.userId);
        toMainMenu();
        Phone.press(Phone.DOWN);
        press(Phone.FIRE, "the options", () -> game.keyAction == 6);
        Phone.press(Phone.DOWN);
        press(Phone.FIRE, "the language page", () -> game.keyAction == 0);
        // The language page shows only its title line.
        assertEquals("Language|", MyDog2MenusTest.shown());
        // Fire on the language page returns to the sound question, as at start.
        press(Phone.FIRE, "the sound question", () -> game.keyAction == 1);
    }
}
