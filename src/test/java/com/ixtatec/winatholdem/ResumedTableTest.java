package com.ixtatec.winatholdem;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import game.ui.GameScreen;
import game.ui.Input;
import game.ui.KeyInput;
import game.ui.PokerGame;
import unity.Phone;

public class ResumedTableTest {
    @Test
    public void aCashTableQuitOnThePlayersTurnPlaysOnAfterARelaunchAndKeepsWhoIsInThePot() throws Exception {
        Holdem.cashGame();
        Holdem.playerToAct(); // the first to act, facing the big blind
        quitExitAndContinue();
        Holdem.playerToAct(); // the view at the player's choices: the keys act at once
        Holdem.choose(1);
        // The wait makes sure the call was taken before waiting for the next turn.
        Holdem.until("the turn passed on", () -> PokerGame.currentSeat != 4, 5000);
        Holdem.playerToAct();
        while (PokerGame.phase == 4) { // the player calls to the flop
            Holdem.choose(1);
            // Waiting for the soft key to change first keeps playerToAct from passing on the turn
            // just played.
            Holdem.until("the call taken", () -> KeyInput.getSoftState(0) != 135, 5000);
            Holdem.playerToAct();
        }
        // A copy is needed: if the same array came back, comparing it with itself would always
        // pass.
        boolean[] pot = PokerGame.seatActed[0].clone(); // the seats the pot is paid among
        quitExitAndContinue();
        assertArrayEquals(pot, PokerGame.seatActed[0]);
    }

    /**
     * Pauses, quits to the main menu, exits the MIDlet and relaunches it, keeping the stores, then
     * continues the saved table.
     */
    private static void quitExitAndContinue() throws Exception {
        Holdem.pressUntil(Phone.SOFT_RIGHT, "the pause menu", () -> GameScreen.suspended && Input.keyBuffer[0] == 1);
        // Here one step up from Resume reaches Quit to Menu.
        Holdem.press(Phone.UP);
        Holdem.press(Phone.FIRE); // Quit to Menu
        Holdem.until("the main menu", () -> GameScreen.state == 3 && Input.keyBuffer[0] == 0 && !GameScreen.suspended, 5000);
        // UP from the first entry reaches Exit.
        Holdem.press(Phone.UP);
        Holdem.pressToEnd(Phone.FIRE); // Exit
        Phone.waitFor("the end", Phone::isDestroyed, 5000);
        Phone.keepStores();
        Holdem.mainMenu();
        Holdem.press(Phone.FIRE); // Continue
        Holdem.until("the saved table", () -> GameScreen.state == 4 && PokerGame.layoutReady && GameScreen.transitionPhase == 0, 8000);
    }
}
