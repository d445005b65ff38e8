/*
 * Starts a cash game and, at the player's turn, checks the dealt hole cards and the posted blinds.
 * It records each seat's starting total and folds with auto-finish on. At the showdown list it
 * checks the fold, that chips are conserved and that some seat gained. It then presses on to the
 * next hand.
 */
package com.ixtatec.winatholdem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.ui.GameScreen;
import game.ui.PokerGame;
import unity.Phone;

public class CashGameTest {
    @Test
    public void aHandIsDealtTheBlindsPostedTheOthersPlayItOutAndThePotIsPaid() throws Exception {
        Holdem.cashGame();
        Holdem.playerToAct();
        // Each seat's total is its stack plus its current bet, so blinds already posted count
        // toward it. A seat ends above this total only if it won chips.
        int[] start = new int[6];
        synchronized (GameScreen.lock) {
            assertEquals(4, PokerGame.humanSeat);
            assertTrue(PokerGame.seats[4].holeCards[0] != 0 && PokerGame.seats[4].holeCards[1] != 0);
            // The posted blinds add up to 3 chips.
            assertEquals("the blinds", 3, PokerGame.totalBets());
            for (int i = 0; i < 6; i++) {
                start[i] = PokerGame.seats[i].chips + PokerGame.seats[i].currentBet;
            }
            GameScreen.options[16] = 1; // a folded player sees the hand played out at once
        }
        Holdem.choose(2);
        Holdem.until("the showdown list", () -> PokerGame.screenState == 7, 10000);
        synchronized (GameScreen.lock) {
            assertEquals(1, PokerGame.handCount);
            // Fold is choice 2, and the seat's style then reads 1.
            assertEquals("folded", 1, PokerGame.seats[4].style);
            int chips = 0;
            int winners = 0;
            for (int i = 0; i < 6; i++) {
                chips += PokerGame.seats[i].chips;
                winners += PokerGame.seats[i].chips > start[i] ? 1 : 0;
            }
            // The six stacks must sum to 1200 after the payout, so no chips are lost or left in
            // the pot.
            assertEquals("the pot is paid out", 1200, chips);
            assertTrue(winners >= 1);
        }
        Holdem.pressUntil('5', "the next hand", () -> PokerGame.screenState == 0 && PokerGame.phase == 0);
    }
}
