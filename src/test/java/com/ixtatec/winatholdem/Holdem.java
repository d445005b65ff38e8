package com.ixtatec.winatholdem;

import java.util.Collections;
import java.util.Random;
import java.util.function.BooleanSupplier;

import game.ui.GameScreen;
import game.ui.Input;
import game.ui.KeyInput;
import game.ui.PokerGame;
import unity.Phone;

/** Drives WinAtHoldEm from the bundle menu, as a user would. */
final class Holdem {
    /**
     * Holds only static steps that drive the game from a test, each waiting for its own result
     * before it returns.
     */
    private Holdem() {
    }

    /** Chooses WinAtHoldEm in the bundle menu, plays from the intro and waits for its title screen. */
    static void title() throws Exception {
        Phone.launch(0, Collections.emptyMap());
        // The soft key is pressed again on every poll, so the wait works however many intro
        // screens need a key before the game screen.
        Phone.waitFor("the game screen", () -> {
            Phone.press(Phone.SOFT_RIGHT);
            return Phone.current() instanceof GameScreen;
        }, 10000);
        GameScreen.hidden = false; // as in a new VM: a last launch in this one hid its screen as it ended
        // Waits up to 10 s, with the state and font read only between two frames.
        until("the title", () -> GameScreen.state == 2 && GameScreen.font != null, 10000);
    }

    /** From the title to the main menu. */
    static void mainMenu() throws Exception {
        title();
        press(Phone.FIRE);
        // The game state alone is not enough: Input.keyBuffer[0] names the menu shown, and 0 is
        // the main menu.
        until("the main menu", () -> GameScreen.state == 3 && Input.keyBuffer[0] == 0, 5000);
    }

    /** Moves the menu's choice down by the given steps and takes it. */
    static void menu(int steps) {
        // With 0 steps the entry already chosen is taken.
        for (int i = 0; i < steps; i++) {
            press(Phone.DOWN);
        }
        press(Phone.FIRE);
    }

    /** Starts a cash game from the main menu (its first entry when no table is saved). */
    static void cashGame() throws Exception {
        mainMenu();
        GameScreen.random = new Random(4); // the dealer is seat 1: the player is first to act
        // The seed must be in place before this press, which starts the deal.
        press(Phone.FIRE);
        until("the table", () -> GameScreen.state == 4 && PokerGame.layoutReady && GameScreen.transitionPhase == 0, 8000);
    }

    /** Waits until the player is to act at the table (the action soft key is up). */
    static void playerToAct() {
        // Every part is read between the same two frames, so the soft key, the panels and the
        // scroll all describe one frame.
        until("the player's turn", () -> PokerGame.screenState == 0 && KeyInput.getSoftState(0) == 135
                && !PokerGame.panels[3].isMoving() && PokerGame.panels[0].x == PokerGame.scrollRange, 30000);
    }

    /** Moves the action choice (0 raise or bet, 1 call or check, 2 fold) to the given one and takes it. */
    static void choose(int choice) {
        // The choice is read before each press, so no DOWN is pressed when it already holds; the
        // 10 s limit covers the whole run of presses.
        pressUntil(Phone.DOWN, "the choice", () -> PokerGame.raiseChoice == choice);
        press(Phone.FIRE);
    }

    /** Presses a key, again while the game lets it pass, until the condition holds. */
    static void pressUntil(int keyCode, String what, BooleanSupplier condition) {
        // The 10 s limit covers all the presses together, not each one.
        Phone.waitFor(what, () -> pressUnless(keyCode, condition), 10000);
    }

    /** Presses a key and waits for the game to act on it (see pressUnless). */
    static void press(int keyCode) {
        // A condition that never holds makes pressUnless always press, once.
        pressUnless(keyCode, () -> false);
    }

    /**
     * Between two frames, reads the condition and, unless it holds, presses and releases a key, which
     * the next frame takes in the state read (the game reads the keys pressed since its last frame);
     * then waits for that frame and one more, in which what it set for the next frame (Input.setNext)
     * is done, and no key is taken. Returns whether the condition held.
     */
    private static boolean pressUnless(int keyCode, BooleanSupplier condition) {
        if (between(() -> {
            if (condition.getAsBoolean()) {
                return true;
            }
            // The cast throws ClassCastException if the current screen is not the game screen.
            GameScreen screen = (GameScreen) Phone.current();
            // Press and release go in the same gap between frames, so the next frame finds the key
            // among those pressed since the last one.
            screen.keyPressed(keyCode);
            screen.keyReleased(keyCode);
            return false;
        })) {
            return true;
        }
        // Both counts at 0 means a frame has taken the key and a later frame has run with none.
        Phone.waitFor("the game to take the key", () -> keys("pressedKeys") == 0 && keys("frameKeys") == 0, 5000);
        return false;
    }

    /**
     * Runs the check between two frames: in the display's event thread, which hands the screen its
     * keys, once the game's thread waits there for the frame that it drew to be painted, so that no
     * frame runs until the check returns. (GameScreen.lock, which the game lets go of but for an
     * instant between frames, can be out of reach for many seconds on a loaded machine.)
     */
    private static boolean between(BooleanSupplier check) {
        // Index 1 records whether the end of a frame was reached, index 0 the check's answer; an
        // array because the lambda cannot assign locals.
        boolean[] result = new boolean[2];
        Phone.display().getDisplay().callSerially(() -> {
            long end = System.currentTimeMillis() + 10000;
            // Busy-waits for up to 10 s; the assignment keeps the last reading, so a timeout
            // leaves index 1 false.
            while (!(result[1] = drawn()) && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            // On a timeout the check is not run at all.
            result[0] = result[1] && check.getAsBoolean();
        });
        Phone.handed();
        // A timeout fails the test instead of reading as a condition that does not hold.
        if (!result[1]) {
            throw new AssertionError("timed out waiting for the end of a frame");
        }
        return result[0];
    }

    /** Whether the game's thread waits for the frame that it drew to be painted. */
    private static boolean drawn() {
        Thread game = GameScreen.thread;
        // Only WAITING counts, not BLOCKED or TIMED_WAITING; before the game's thread is set it is
        // null and this is false.
        return game != null && game.getState() == Thread.State.WAITING;
    }

    /** KeyInput's keys pressed since the last frame (pressedKeys) or taken in it (frameKeys). */
    private static int keys(String name) {
        try {
            // The fields are private and static, hence setAccessible and the null receiver.
            java.lang.reflect.Field f = KeyInput.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            // A wrong field name surfaces here, not as a wrong count.
            throw new IllegalStateException(e);
        }
    }

    /** Presses a key that ends the MIDlet: there is no display left to release it on. */
    static void pressToEnd(int keyCode) {
        // Only the press is sent: a later release would have no display to go to.
        Phone.display().keyPressed(keyCode);
    }

    /**
     * Waits up to millis for the condition, reading it between two frames each time and pressing
     * no key.
     */
    static void until(String what, BooleanSupplier condition, long millis) {
        Phone.waitFor(what, () -> between(condition), millis);
    }
}
