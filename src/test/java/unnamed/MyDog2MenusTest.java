/*
 * Reads the open framework page's titles by reflection and checks the help (keyAction 11) and
 * about (keyAction 15) pages reached from the main menu (keyAction 3), the right soft key
 * returning each time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.MyDog2Play.game;
import static unnamed.MyDog2Play.press;
import static unnamed.MyDog2Play.start;
import static unnamed.MyDog2Play.toMainMenu;

import org.junit.Test;

import unity.Phone;

public class MyDog2MenusTest {
    // the text that the open framework page shows, a line each
    static String shown() throws Exception {
        // getDeclaredField looks only at GameCanvas2 itself, so the field must be declared there;
        // game is the instance it is read from.
        java.lang.reflect.Field f = GameCanvas2.class.getDeclaredField("menu");
        f.setAccessible(true);
        StringBuilder sb = new StringBuilder();
        // Each line is followed by '|', so lines A and B read "A|B|"; the help check turns the
        // bars into spaces and trims the last one.
        for (char[] line : ((IndexedTextBuffer) f.get(game)).getTitles()) {
            sb.append(line).append('|');
        }
        return sb.toString();
    }

    // help and about from the main menu, each back to the main menu
    @Test
    public void helpAndAboutShowTheirTextsAndGoBack() throws Exception {
        start();
        toMainMenu();
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        press(Phone.FIRE, "the help", () -> game.keyAction == 11);
        assertEquals("Look after your dog, Rex. Feed it, give it water, pet it and play with it. Earn coins with "
                + "tricks and games, and buy food and toys in the shop.", shown().replace('|', ' ').trim());
        press(Phone.SOFT_RIGHT, "back in the main menu", () -> game.keyAction == 3);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        press(Phone.FIRE, "the about page", () -> game.keyAction == 15);
        assertEquals("My Dog 2 Demo|1.0.0|Unity|", shown());
        press(Phone.SOFT_RIGHT, "back in the main menu", () -> game.keyAction == 3);
    }
}
