/*
 * Starts a cash game and opens the pause menu, resumes, and records the hole cards, dealer and
 * stacks. It then opens the pause menu again and quits to the main menu. It wipes that state in
 * memory and chooses Continue. It checks that the saved table comes back with the same cards,
 * dealer and stacks, and with the seat name a new game gives.
 */
package com.ixtatec.winatholdem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import game.ui.GameScreen;
import game.ui.Input;
import game.ui.PokerGame;
import unity.Phone;

public class PauseMenuTest {
    @Test
    public void thePauseMenuResumesOrQuitsAndTheSavedTableContinues() throws Exception {
        Holdem.cashGame();
        Holdem.playerToAct();
        // The pause menu is up when the game is suspended and keyBuffer[0] reads 1.
        Holdem.pressUntil(Phone.SOFT_RIGHT, "the pause menu", () -> GameScreen.suspended && Input.keyBuffer[0] == 1);
        Holdem.press(Phone.FIRE); // Resume
        Holdem.playerToAct();
        byte[] cards;
        int[] chips = new int[6];
        int dealer;
        // The copy is taken under the lock after Resume, as the state that Quit must save.
        synchronized (GameScreen.lock) {
            cards = PokerGame.seats[4].holeCards.clone();
            dealer = PokerGame.dealerSeat;
            for (int i = 0; i < 6; i++) {
                chips[i] = PokerGame.seats[i].chips;
            }
        }
        Holdem.pressUntil(Phone.SOFT_RIGHT, "the pause menu", () -> GameScreen.suspended && Input.keyBuffer[0] == 1);
        Holdem.press(Phone.DOWN);
        Holdem.press(Phone.DOWN);
        Holdem.press(Phone.FIRE); // Quit to Menu
        Holdem.until("the main menu", () -> GameScreen.state == 3 && Input.keyBuffer[0] == 0 && !GameScreen.suspended, 5000);
        synchronized (GameScreen.lock) {
            // The in-memory table is wiped, so the asserts after Continue pass only if the table
            // was read back from the save.
            PokerGame.seats[4].holeCards[0] = 0;
            PokerGame.seats[4].chips = 0;
            // With a blank name, the seat's name after Continue must be font string 488, the name
            // a new game gives.
            PokerGame.playerName = " "; // as a new launch has it when no profile name is saved
        }
        // With a table saved, the main menu's first entry is Continue rather than a new cash game.
        Holdem.press(Phone.FIRE); // Continue
        Holdem.until("the saved table", () -> GameScreen.state == 4 && PokerGame.layoutReady && GameScreen.transitionPhase == 0, 8000);
        synchronized (GameScreen.lock) {
            assertArrayEquals(cards, PokerGame.seats[4].holeCards);
            assertEquals(dealer, PokerGame.dealerSeat);
            assertEquals("the name a new game gives", GameScreen.font.getString(488), PokerGame.seats[4].name);
            for (int i = 0; i < 6; i++) {
                assertEquals(chips[i], PokerGame.seats[i].chips);
            }
        }
        Holdem.playerToAct();
    }
}
