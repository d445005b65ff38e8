package com.ixtatec.winatholdem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.ui.GameScreen;
import game.ui.PokerGame;
import game.ui.PokerPlayer;
import unity.Phone;

public class TableScreensTest {
    /** Gives the player the cards and opens the advice, which says the action that the game pairs with its text. */
    private static void adviceFor(int card0, int card1) {
        synchronized (GameScreen.lock) {
            PokerGame.seats[4].holeCards[0] = (byte) card0;
            PokerGame.seats[4].holeCards[1] = (byte) card1;
            // Marks the analysis stale so the advice is worked out again for the cards just set.
            PokerGame.analysisDirty = true;
        }
        Holdem.pressUntil(Phone.SOFT_LEFT, "the advice", () -> PokerGame.screenState == 1 && PokerGame.popupShown);
        synchronized (GameScreen.lock) {
            PokerPlayer p = PokerGame.seats[4];
            assertEquals(p.actionCode, PokerGame.popupTextId);
            // When there is a bet to call, type 95 means a fold; otherwise a check.
            boolean toCall = PokerGame.currentBet > p.currentBet;
            // 87 bets or raises, 88 calls or checks, 90 folds, 95 folds a bet or checks
            String verb = p.actionType == 87 ? "raise|bet|all in" : p.actionType == 88 ? "call|check"
                    : p.actionType == 95 && !toCall ? "check" : "fold";
            String text = GameScreen.font.getString(p.actionCode);
            // "Advice:" puts its colon at index 6, so the search from 8 finds the colon that ends
            // the action; a text without one makes substring throw.
            String action = text.substring(0, text.indexOf(':', 8)).toLowerCase(); // "Advice: " and the action
            // \b keeps a verb from matching inside a longer word.
            assertTrue(p.actionCode + " with type " + p.actionType + ": " + text, action.matches(".*\\b(" + verb + ")\\b.*"));
        }
    }

    @Test
    public void theAdviceOddsAndInfoScreensOpenFromTheTableAndGoBack() throws Exception {
        Holdem.cashGame();
        Holdem.playerToAct();
        adviceFor(0x16, 0x31); // seven and two, facing the big blind: fold
        synchronized (GameScreen.lock) {
            // The fold advice for this hand is text 118.
            assertEquals(118, PokerGame.popupTextId);
        }
        Holdem.pressUntil(Phone.SOFT_LEFT, "the odds and outs", () -> PokerGame.screenState == 2);
        // each label as drawStats pairs it: 145 beside totalBets(), 142 beside the amount to call
        assertEquals("Pot:", GameScreen.font.getString(145));
        assertEquals("To call:", GameScreen.font.getString(142));
        // RIGHT steps through the table screens 2, 3 and 4 in order.
        Holdem.pressUntil(Phone.RIGHT, "the bet info", () -> PokerGame.screenState == 3);
        Holdem.pressUntil(Phone.RIGHT, "the profile", () -> PokerGame.screenState == 4);
        // Back at the table, the turn must still be the player's, seat 4, for the second advice.
        Holdem.pressUntil(Phone.SOFT_RIGHT, "the table again", () -> PokerGame.screenState == 0 && PokerGame.currentSeat == 4);
        adviceFor(0x1d, 0x3d); // a pair of aces: raise, or call to slow-play
    }
}
