/*
 * Empties the player's stack at the player's first turn and folds with auto-finish on. It then
 * checks that the bust screen's left soft key restores the starting stack and that the next hand
 * begins.
 */
package com.ixtatec.winatholdem;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import game.ui.GameScreen;
import game.ui.PokerGame;
import unity.Phone;

public class BustTest {
    @Test
    public void aPlayerWithNoChipsLeftAfterTheHandBuysInAgain() throws Exception {
        Holdem.cashGame();
        Holdem.playerToAct();
        // Both writes happen under GameScreen.lock, so no frame sees half of them. options[16] = 1
        // plays the hand out at once after the fold.
        synchronized (GameScreen.lock) {
            PokerGame.seats[4].chips = 0;
            GameScreen.options[16] = 1;
        }
        Holdem.choose(2);
        Holdem.pressUntil('5', "the bust screen", () -> PokerGame.screenState == 5);
        // The stack is read inside the same check that first sees screenState 0. Reading later
        // could catch it already lowered by the next hand's blinds.
        int[] chips = new int[1]; // read with the rebuy's screen: the next hand's blinds come on their own
        Holdem.pressUntil(Phone.SOFT_LEFT, "the rebuy", () -> {
            chips[0] = PokerGame.seats[4].chips;
            return PokerGame.screenState == 0;
        });
        assertEquals(PokerGame.startingStack, chips[0]);
        Holdem.until("the next hand", () -> PokerGame.phase == 0 || PokerGame.phase == 2, 5000);
    }
}
