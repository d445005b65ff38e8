package unnamed;

import java.util.Collections;
import java.util.Map;
import java.util.stream.IntStream;

import unity.Phone;

final class MyDog2Play {
    /**
     * The game screen of the latest start().
     */
    static GameScreen game;

    // from the bundle menu through the demo gate to the game's first menu page
    static void start() throws Exception {
        start(Collections.<String, String>emptyMap());
    }

    static void start(Map<String, String> attributes) throws Exception {
        // Launches the bundle's item 4, the same item MyDog2DemoExpiredTest chooses.
        Phone.launch(4, attributes);
        Phone.waitFor("the demo gate", () -> Phone.current() instanceof AppMidlet.SplashCanvas, 5000);
        Phone.pause(1000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the game screen", () -> Phone.current() instanceof GameScreen, 5000);
        game = (GameScreen) Phone.current();
        Phone.waitFor("the sound question", () -> game.getCurrentState() == 5 && game.keyAction == 1, 8000);
    }

    // whether the screen shows the colour anywhere
    static boolean shows(int colour) {
        // The full 240x320 screen, with alpha masked off.
        return IntStream.of(Phone.screenshot().getRGB(0, 0, 240, 320, null, 0, 240)).anyMatch(c -> (c & 0xffffff) == colour);
    }

    /**
     * Waits up to 5 s after the press.
     */
    static void press(int key, String what, java.util.function.BooleanSupplier until) {
        Phone.press(key);
        Phone.waitFor(what, until, 5000);
    }

    // sound question, then the main menu: the intro leaves by itself after 2 s of ticks, and one
    // slow tick on a loaded machine can spend them all, so no key is pressed there
    static void toMainMenu() {
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> game.getCurrentState() == 5 && game.keyAction == 3, 15000);
    }

    // a new game with the names typed by one key each, the title menu, then the house
    static void toHouse() throws Exception {
        toHouse(Collections.<String, String>emptyMap());
    }

    static void toHouse(Map<String, String> attributes) throws Exception {
        toTitle(attributes);
        press(Phone.FIRE, "the house", () -> GameScreen.screenState == 9);
    }

    // a new game with the names typed by one key each, then the title menu
    static void toTitle(Map<String, String> attributes) throws Exception {
        start(attributes);
        toMainMenu();
        press(Phone.FIRE, "the game's loading", () -> game.getCurrentState() == 9);
        press('5', "the new game", () -> GameScreen.screenState == 5);
        Phone.waitFor("the first question", () -> game.hasNextMessage, 3000);
        // Soft left confirms each question and '4' answers it. The 1.1 s pause commits a typed
        // letter, so both names are one letter each.
        for (int i = 0; i < 12 && GameScreen.screenState == 5; i++) {
            Phone.press(Phone.SOFT_LEFT);
            Phone.press('4');
            Phone.pause(1100);
        }
        Phone.waitFor("the title menu", () -> GameScreen.screenState == 27, 5000);
    }
}
