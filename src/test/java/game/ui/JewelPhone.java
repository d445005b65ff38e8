package game.ui;

import java.util.Collections;
import java.util.Map;

import unity.Phone;

/** JewelQuest2 through the bundle menu: past the demo intro, keys held for a frame or two, cheat codes. */
final class JewelPhone {
    private JewelPhone() {
    }

    /** Chooses JewelQuest2 in the bundle menu and waits for its demo intro (the LoaderCanvas). */
    static void launch(Map<String, String> extra) throws Exception {
        Phone.launch(2, extra);
        // The class is matched by name suffix, whatever its package; a null current screen means
        // nothing is shown yet.
        Phone.waitFor("the demo intro", () -> Phone.current() != null && Phone.current().getClass().getName().endsWith("LoaderCanvas"), 5000);
        Phone.pause(300);
    }

    /** Launches, starts the demo with the right soft key and waits for the language menu. */
    static void start() throws Exception {
        launch(Collections.emptyMap());
        key(Phone.SOFT_RIGHT);
        // The wait spans the loading, so it needs GameEngine.loaded as well as the language menu's
        // id.
        waitFor("the language menu", () -> GameEngine.loaded && atSequence(4), 8000);
    }

    /** From the language menu to the main menu: English, no sound, the splash and the title. */
    static void toMainMenu() throws Exception {
        start();
        key(Phone.FIRE);
        waitFor("the sound prompt", () -> atSequence(3), 3000);
        key(Phone.FIRE);
        // Waits for the splash to stop transitioning before the presses that pass its pictures.
        waitFor("the splash", () -> SequenceScreen.currentCommand == 1 && !SequenceScreen.transitioning, 5000);
        key(Phone.FIRE); // a key passes each splash picture
        key(Phone.FIRE);
        // The splash may run on into the main menu by itself, so the title (command 3) is fired
        // only if it is still showing.
        waitFor("the title", () -> SequenceScreen.currentCommand == 3 || atSequence(0), 8000);
        if (SequenceScreen.currentCommand == 3)
            key(Phone.FIRE);
        waitFor("the main menu", () -> atSequence(0), 5000);
    }

    /**
     * A menu counts as shown only on the sequence screen at command 4, past its transition, with
     * the id in sequenceData[0] and a refresh pending.
     */
    static boolean atSequence(int id) {
        return GameEngine.currentScene == SequenceScreen.current && SequenceScreen.currentCommand == 4
                && !SequenceScreen.transitioning && SequenceScreen.sequenceData != null && SequenceScreen.sequenceData[0] == id
                && SequenceScreen.pendingRefresh;
    }

    /** The text ids of the entries the current menu shows. */
    static String entries() {
        StringBuilder b = new StringBuilder();
        // Entries are four shorts each from index 7, with their count at index 5; the first short
        // is the text id, so entry 2's text sits at 7 + 2*4 = 15.
        for (int i = 0; i < SequenceScreen.sequenceData[5]; i++)
            b.append(i == 0 ? "" : " ").append(SequenceScreen.sequenceData[7 + i * 4]);
        return b.toString();
    }

    /** Moves the menu selection to the entry showing the text and fires it. */
    static void choose(int text) {
        // At most 12 downs from the current selection; an entry not reached by then fails with the
        // shown entries listed.
        for (int n = 0; n < 12 && SequenceScreen.sequenceData[7 + SequenceScreen.seqIndex * 4] != text; n++)
            key(Phone.DOWN);
        if (SequenceScreen.sequenceData[7 + SequenceScreen.seqIndex * 4] != text)
            throw new AssertionError("no entry " + text + " in " + entries());
        key(Phone.FIRE);
    }

    /** Presses and holds a key for two frames, as a player does, then leaves the menus' three-frame key pause. */
    static void key(int keyCode) {
        Phone.display().keyPressed(keyCode);
        // 180 ms held and 270 ms after match the doc's two and three frames at 90 ms a frame.
        Phone.pause(180);
        // The release is skipped once the press has destroyed the app, as confirming exit does.
        if (!Phone.isDestroyed())
            Phone.display().keyReleased(keyCode);
        Phone.pause(270);
    }

    /** Types a debug code: '#' and four digits. */
    static void cheat(int code) {
        // Chars widen to their key codes, so cheat(2008) sends '#', '2', '0', '0', '8'.
        key('#');
        for (char c : String.valueOf(code).toCharArray())
            key(c);
    }

    /** From the main menu into the first level's board: New Game, past the story. */
    static void toBoard() throws Exception {
        toMainMenu();
        choose(11);
        waitFor("the story", () -> GameEngine.currentScene instanceof LevelBoard && LevelBoard.state == -1, 5000);
        key(Phone.SOFT_LEFT);
        waitFor("the board", () -> LevelBoard.state == 0 && !LevelBoard.messageShowing, 3000);
    }

    /** A private static field of LevelBoard. */
    static Object board(String name) {
        try {
            java.lang.reflect.Field f = LevelBoard.class.getDeclaredField(name);
            f.setAccessible(true);
            // Static fields only, hence the null receiver; a wrong name turns into an
            // IllegalStateException.
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes a private static field of LevelBoard; a value of the wrong type makes set throw an
     * unchecked exception that is not wrapped.
     */
    static void setBoard(String name, Object value) {
        try {
            java.lang.reflect.Field f = LevelBoard.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves the board's cursor with the arrow keys to a cell, along the full middle rows first. */
    static void cursorTo(int col, int row) {
        // The column moves only rightwards, at most 16 presses, then the row moves toward its
        // target either way; any cell not reached fails the last check.
        for (int n = 0; n < 16 && (Integer) board("cursorCol") != col; n++)
            key(Phone.RIGHT);
        for (int n = 0; n < 16 && (Integer) board("cursorRow") != row; n++)
            key((Integer) board("cursorRow") < row ? Phone.DOWN : Phone.UP);
        if ((Integer) board("cursorCol") != col || (Integer) board("cursorRow") != row)
            throw new AssertionError("the cursor did not reach " + col + "," + row);
    }

    static void waitFor(String what, java.util.function.BooleanSupplier condition, long millis) {
        Phone.waitFor(what, condition, millis);
    }
}
