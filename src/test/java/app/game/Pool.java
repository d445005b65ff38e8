package app.game;

import java.util.Map;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.ixtatec.WCP2007.BIGPoolMIDP1;

import unity.Phone;

/** Test helper: the pool game (bundle menu entry 3) as a user drives it, and what it shows. */
final class Pool {
    /**
     * Screen ids as the game's cursor holds them; screen() reads them and waitScreen() compares
     * against them.
     */
    static final int MAIN = 0, OPTIONS = 5, HELP = 6, SPLASH_LOGO = 8, SPLASH_TITLE = 9, ABOUT = 13,
            SOUND = 15, PUBLISHER = 16, CONFIRM = 17, SCORES = 18, EXPIRED = 20, LANGUAGE = 27;

    private Pool() {
    }

    /**
     * The bundle menu the previous start returned, kept across tests because the statics outlive
     * each launch.
     */
    private static Displayable lastMenu;

    /** Starts the bundle and gives its menu: a new one, not the one a previous start left current. */
    static List menu(Map<String, String> extra) throws Exception {
        Phone.start(extra);
        // Just after a restart the previous test's List can still be current, so a list only
        // counts once it differs from the one the last start returned.
        Phone.waitFor("the bundle menu", () -> Phone.current() instanceof List && Phone.current() != lastMenu, 10000);
        lastMenu = Phone.current();
        return (List) lastMenu;
    }

    /** Chooses the pool game in the bundle menu and waits for its canvas. */
    static void choose(List menu) {
        // The game instance from before the choice. Without it, the previous launch's game, still
        // current, would pass the wait at once.
        Game old = Game.instance;
        // a phone loads the game's classes afresh each launch; here they stay: its start-up count too
        ScreenController.selectedItem = 0;
        Phone.choose(menu, 3, "Ok");
        Phone.waitFor("the pool game", () -> Game.instance != old && Phone.current() == Game.instance, 5000);
    }

    /** Launches the pool game from the bundle menu and waits for its first screen. */
    static void launch(Map<String, String> extra) throws Exception {
        choose(menu(extra));
        waitScreen(PUBLISHER);
    }

    /**
     * Ends the loop of the game a test left running, and lets the bundle's end save nothing:
     * the next start shares the game's statics.
     */
    static void stop() {
        if (BIGPoolMIDP1.instance != null && BIGPoolMIDP1.instance.navigator != null) {
            BIGPoolMIDP1.instance.navigator.stopLoop();
            BIGPoolMIDP1.instance.navigator = null;
            // Gives the stopped loop time to finish its last pass before the next start reuses the
            // same statics.
            Phone.pause(100);
        }
    }

    static int screen() {
        return Cursor.previousIndex;
    }

    static void waitScreen(int id) {
        Phone.waitFor("screen " + id, () -> screen() == id, 15000);
    }

    /** Presses a key and waits for the screen to become id. */
    static void press(int key, int id) {
        Phone.press(key);
        waitScreen(id);
    }

    /** First run, offline: English, no sound, past the logos to the main menu. */
    static void toMainMenu() {
        press('5', LANGUAGE);
        press(Phone.FIRE, SOUND);
        press(Phone.SOFT_RIGHT, SPLASH_LOGO);
        press('5', SPLASH_TITLE);
        press('5', MAIN);
    }

    /** Moves down to the menu entry showing the text and selects it, waiting for the screen id. */
    static void choose(String text, int id) {
        // At most 12 presses down. If the text never shows, FIRE selects whatever entry is there,
        // and waitScreen fails after 15 s.
        for (int i = 0; i < 12 && !TextLayout.lines[Cursor.nextIndex].equals(text); i++) {
            Phone.press(Phone.DOWN);
        }
        press(Phone.FIRE, id);
    }

    /** Ends the frame under way with the winner given, as its last pot would. */
    static void frameTo(int who) {
        Game game = Game.instance;
        // Waits out phase 1, when the balls run, and phase 3, a frame end not yet taken, so one
        // win is never set over another.
        Phone.waitFor("a frame to play", () -> game.playing && game.phase != 1 && game.phase != 3, 5000);
        game.winner = who;
        game.phase = 3;
        // The win is counted once the game leaves phase 3, or stops playing when it ends the
        // match.
        Phone.waitFor("the frame's end", () -> game.phase != 3 || !game.playing, 5000);
    }

    /** The entries of the current menu that it shows, its title first. */
    static String visible() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ItemTable.getCount(screen()); i++) {
            // Entries with flag 1 are not shown; entry 0, the title, comes first.
            if (!ItemTable.hasFlag(1, screen(), i)) {
                s.append(TextLayout.lines[i]).append('\n');
            }
        }
        return s.toString();
    }

    /** Waits for the current page or menu to hold the text (its lines joined by spaces) at its start. */
    static void waitShown(String start) {
        try {
            // A text wrapped over several lines still matches once the newlines become spaces.
            Phone.waitFor("the text " + start, () -> shown().replace('\n', ' ').startsWith(start), 3000);
        } catch (AssertionError e) {
            // The failure message also gives the lines that were shown.
            throw new AssertionError(e.getMessage() + "; shown: " + shown());
        }
    }

    /** The lines the current page or menu holds. */
    static String shown() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < TextLayout.lineCount; i++) {
            s.append(TextLayout.lines[i]).append('\n');
        }
        return s.toString();
    }
}
