/*
 * Walks the hand-rankings tutorial from the tutorial list (list id 7). It checks the scripted hole
 * cards, the dealer seat and the first flop card while each SOFT_LEFT press moves the popup text
 * from 230 to 233. One more press ends the tutorial in the menu. The test then waits for the menu
 * to settle and opens the betting tutorial, which must start on text 234 with all five board slots
 * zero.
 */
package com.ixtatec.winatholdem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import game.ui.GameScreen;
import game.ui.Input;
import game.ui.PokerGame;
import unity.Phone;

public class TutorialTest {
    @Test
    public void theHandRankingsTutorialShowsItsCardsAndTextsAndEndsInTheMenuThenTheBettingTutorialStartsOnItsOwnBoard() throws Exception {
        Holdem.mainMenu();
        Holdem.menu(2);
        Holdem.until("the tutorial list", () -> Input.keyBuffer[0] == 7, 5000);
        Holdem.menu(0);
        Holdem.until("the first text", () -> GameScreen.state == 4 && PokerGame.popupShown && PokerGame.popupTextId == 230, 10000);
        synchronized (GameScreen.lock) {
            assertArrayEquals(new byte[] {0x1d, 0x1c}, PokerGame.seats[4].holeCards); // ace and king of spades
            assertEquals(1, PokerGame.dealerSeat);
        }
        Holdem.pressUntil(Phone.SOFT_LEFT, "the flop", () -> PokerGame.popupShown && PokerGame.popupTextId == 231);
        synchronized (GameScreen.lock) {
            assertEquals(0x3d, PokerGame.boardCards[0]); // ace of diamonds
        }
        // The turn and the river are checked only by their popup text ids, 232 and 233.
        Holdem.pressUntil(Phone.SOFT_LEFT, "the turn", () -> PokerGame.popupTextId == 232);
        Holdem.pressUntil(Phone.SOFT_LEFT, "the river", () -> PokerGame.popupTextId == 233);
        // no key once the menu is set: the frame that applies its main menu (Input.setNext) would take it there
        Holdem.pressUntil(Phone.SOFT_LEFT, "the end of the tutorial", () -> GameScreen.state == 3);
        // Both the main menu's id and a finished screen transition are awaited before the next
        // menu choice is sent.
        Holdem.until("the menu's keys", () -> Input.keyBuffer[0] == 0 && GameScreen.transitionPhase == 0, 5000);
        Holdem.menu(2);
        Holdem.until("the tutorial list", () -> Input.keyBuffer[0] == 7, 5000);
        Holdem.menu(1);
        Holdem.until("the betting tutorial", () -> GameScreen.state == 4 && PokerGame.popupShown && PokerGame.popupTextId == 234, 10000);
        synchronized (GameScreen.lock) {
            assertArrayEquals("its script deals no board", new byte[5], PokerGame.boardCards);
        }
    }
}
