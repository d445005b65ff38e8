/*
 * Plays under the operator deployment's attributes, which are read once before the tests. The test
 * goes into the house, sets the score to 150 and leaves by the way out, so the game sends the
 * score; it then polls the server itself until the ranking's first entry ends in that score. Last,
 * it checks that the main menu's Online page lists the same entry. ask talks to the server
 * directly by writing and reading binary fields in a fixed order, so both layouts must match the
 * server's field by field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.MyDog2Play.game;
import static unnamed.MyDog2Play.press;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import unity.Phone;

/** Online under the operator deployment, against the stand-in for the games' server. */
public class MyDog2OnlineTest {
    /**
     * Filled by server() and shared with MyDog2RegisterTest, which calls server() for itself.
     */
    static Map<String, String> operator;

    @BeforeClass
    public static void server() throws Exception {
        operator = Phone.operator();
    }

    // asks the stand-in as the operator's player: the nickname, or the ranking's first score
    static String ask(String command) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(operator.get("UNITYENTRYPOINT")).openConnection();
        c.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        out.writeInt(90001);
        out.writeUTF(operator.get("UNITYUSERID"));
        out.writeInt(1);
        out.writeInt(Integer.parseInt(operator.get("UNITYGAMEID")));
        out.writeUTF("");
        out.writeInt(0);
        out.writeInt(1);
        // The command follows the fixed header; LookupUserProp then takes a property name, and any
        // other command takes two ints.
        out.writeUTF(command);
        if (command.equals("LookupUserProp")) {
            out.writeUTF("nickname");
        } else {
            out.writeInt(0);
            out.writeInt(1);
        }
        // Closing the stream ends the request body; getInputStream below sends it and waits for
        // the reply.
        out.close();
        DataInputStream in = new DataInputStream(c.getInputStream());
        // The reply header's fields are read only to reach the result.
        in.readLong();
        in.readInt();
        in.readUTF();
        in.readInt();
        if (command.equals("LookupUserProp")) {
            in.readInt();
            return in.readUTF();
        }
        in.readInt();
        in.readUTF();
        in.readInt();
        in.readInt();
        in.readInt();
        // A count of 0 means the ranking is empty; the empty string keeps waitFor polling.
        if (in.readInt() == 0) {
            return "";
        }
        in.readInt();
        // Gives "name score", for example "DM 150", which is why the poll checks endsWith(" 150").
        return in.readUTF() + " " + in.readInt();
    }

    /**
     * Turns any failure into an empty string, so the lambda passed to waitFor never throws.
     */
    static String shown() {
        try {
            return MyDog2MenusTest.shown();
        } catch (Exception e) {
            return "";
        }
    }

    // leaving the house with a score above the best sends it to the server; the online list shows it
    @Test
    public void leavingTheHouseWithANewBestSendsTheScore() throws Exception {
        MyDog2Play.toHouse(operator);
        Phone.waitFor("a thing selected", () -> GameScene.animStep == 1, 3000);
        // At most twelve presses: six right, then down, until the kitchen's way out (type 46) is
        // selected.
        for (int i = 0; i < 12 && GameScene.cellGrid[0][GameScene.cellIndex].typeId != 46; i++) {
            Phone.press(i < 6 ? Phone.RIGHT : Phone.DOWN);
        }
        GameScreen.lastScore = 150;
        press(Phone.FIRE, "the score sent", () -> game.getCurrentState() == 6);
        // A failed request counts as not yet, so polling goes on until the 5 s run out.
        Phone.waitFor("the score on the server", () -> {
            try {
                return ask("getHighScore").endsWith(" 150");
            } catch (Exception e) {
                return false;
            }
        }, 5000);
        assertEquals(150, GameScreen.highScore);
        // the main menu's Online page: High scores lists it from the first rank
        press(Phone.SOFT_RIGHT, "the main menu", () -> game.keyAction == 3);
        // Five steps down reach the Online entry; one more step down on its page reaches High
        // scores.
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        press(Phone.FIRE, "the online page", () -> game.keyAction == 45);
        Phone.press(Phone.DOWN);
        press(Phone.FIRE, "the list", () -> shown().contains("150"));
        assertEquals("Done.|" + ask("getHighScore") + "|", shown());
    }
}
