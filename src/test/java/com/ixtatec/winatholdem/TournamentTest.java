/*
 * Drives tournament mode twice. First, under GameScreen.lock, it calls startHand and setState
 * directly to count hands and watch the limit double after six hands. Then it goes through the
 * menus on Advanced and plays one hand. It empties seats 0 to 3 so that only seat 5 keeps chips
 * besides the player, and checks the next level's stack, limit and refilled seats.
 */
package com.ixtatec.winatholdem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import game.ui.GameScreen;
import game.ui.PokerGame;
import unity.Phone;

public class TournamentTest {
    @Test
    public void blindsRiseEverySixHandsAndATableOfTwoMovesUpALevel() throws Exception {
        Holdem.mainMenu();
        synchronized (GameScreen.lock) {
            PokerGame.gameMode = 1;
            PokerGame.difficulty = 0;
            PokerGame.startHand(); // deals the first hand
            // Each setState(0) call moves on one hand. handsLeft reads 5, 4, 3, 2, 1 as hand runs
            // from 2 to 6 while betLimit stays 4. After the sixth call the counter is back at 6,
            // stageIndex is 1 and the limit is 8.
            for (int hand = 2; hand <= 6; hand++) {
                assertEquals(4, PokerGame.betLimit);
                assertEquals(7 - hand, PokerGame.handsLeft);
                PokerGame.setState(0);
            }
            assertEquals(6, PokerGame.handsLeft);
            assertEquals(1, PokerGame.stageIndex);
            assertEquals("200 x 4%", 8, PokerGame.betLimit);
        }
        // A fixed seed for the game's random source makes the deal and the play after it repeat
        // from run to run.
        GameScreen.random = new Random(4);
        Holdem.menu(1);
        Holdem.until("the difficulties", () -> game.ui.Input.keyBuffer[0] == 2, 5000);
        Holdem.menu(1); // Advanced: two table levels
        Holdem.until("the table", () -> GameScreen.state == 4 && PokerGame.layoutReady && PokerGame.awaitingBet, 8000);
        synchronized (GameScreen.lock) {
            assertEquals(1, PokerGame.gameMode);
            assertEquals(1000, PokerGame.startingStack);
            assertEquals(20, PokerGame.betLimit);
            GameScreen.options[16] = 1;
        }
        Holdem.pressUntil('5', "the start", () -> !PokerGame.awaitingBet);
        Holdem.pressUntil(Phone.SOFT_LEFT, "the first hand", () -> !PokerGame.popupShown);
        Holdem.playerToAct();
        Holdem.choose(2);
        Holdem.until("the showdown list", () -> PokerGame.screenState == 7, 10000);
        synchronized (GameScreen.lock) {
            // Seats 0 to 3 lose all their chips. Seat 5 keeps at least one chip, so the game sees
            // a table of two, and the next '5' press moves up to level 2.
            for (int i = 0; i < 4; i++) {
                PokerGame.seats[i].chips = 0;
            }
            PokerGame.seats[5].chips = Math.max(1, PokerGame.seats[5].chips);
        }
        Holdem.pressUntil('5', "the next level", () -> PokerGame.level == 2);
        synchronized (GameScreen.lock) {
            assertEquals(3000, PokerGame.startingStack);
            assertEquals(60, PokerGame.betLimit);
            for (int i = 0; i < 4; i++) {
                int chips = PokerGame.seats[i].chips;
                // A refilled seat gets at least half of the new 3000 stack but less than all of
                // it, so 1500 to 2999.
                assertTrue("a new player sits down with " + chips, chips >= 1500 && chips < 3000);
            }
        }
    }
}
