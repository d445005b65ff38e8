package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.MyDog2Play.game;
import static unnamed.MyDog2Play.press;

import org.junit.BeforeClass;
import org.junit.Test;

import unity.Phone;

/** Register under the operator deployment, in a launch of its own (a JVM's second launch of the game may not start). */
public class MyDog2RegisterTest {
    @BeforeClass
    public static void server() throws Exception {
        // Uses the same operator attributes as MyDog2OnlineTest.
        MyDog2OnlineTest.server();
    }

    // the main menu's Online page: Register sends the player's name, the game keeps it as its login
    @Test
    public void aPlayerRegistersFromTheOnlineMenu() throws Exception {
        MyDog2Play.start(MyDog2OnlineTest.operator);
        MyDog2Play.toMainMenu();
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        press(Phone.FIRE, "the online page", () -> game.keyAction == 45);
        // Register is two items down on the Online page.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        press(Phone.FIRE, "registered", () -> game.isLoggedIn());
        // The login kept is the player's name; the server's nickname matches it.
        assertEquals(new String(GameScreen.playerName), new String(game.loadedText));
        assertEquals(new String(GameScreen.playerName), MyDog2OnlineTest.ask("LookupUserProp"));
    }
}
