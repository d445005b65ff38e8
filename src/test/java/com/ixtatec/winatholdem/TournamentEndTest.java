package com.ixtatec.winatholdem;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

import game.ui.GameScreen;
import game.ui.Input;
import game.ui.PokerGame;
import unity.Phone;

public class TournamentEndTest {
    @Test
    public void theLastPlayerAtTheFinalTableWinsTheBonusAndAHighScore() throws Exception {
        Holdem.mainMenu();
        GameScreen.random = new Random(4);
        Holdem.menu(1);
        Holdem.until("the difficulties", () -> Input.keyBuffer[0] == 2, 5000);
        Holdem.menu(0); // Beginner: one table
        Holdem.until("the table", () -> GameScreen.state == 4 && PokerGame.layoutReady && PokerGame.awaitingBet, 8000);
        GameScreen.options[16] = 1;
        Holdem.pressUntil('5', "the start", () -> !PokerGame.awaitingBet);
        Holdem.pressUntil(Phone.SOFT_LEFT, "the first hand", () -> !PokerGame.popupShown);
        Holdem.playerToAct();
        Holdem.choose(2);
        Holdem.until("the showdown list", () -> PokerGame.screenState == 7, 10000);
        int winnings;
        synchronized (GameScreen.lock) {
            for (int i = 0; i < 6; i++) {
                if (i != 4) {
                    PokerGame.seats[i].chips = 0;
                }
            }
            winnings = PokerGame.sessionWinnings;
        }
        Holdem.pressUntil('5', "the final score", () -> PokerGame.screenState == 6);
        synchronized (GameScreen.lock) {
            assertEquals("first place: half of 6 x 200", winnings + 600, PokerGame.sessionWinnings);
            assertEquals(PokerGame.sessionWinnings, GameScreen.highScores[0]);
            assertEquals(PokerGame.playerName, GameScreen.highScoreNames[0]);
            // the final screen's labels, with the values drawFinalScore gives them: the place, the field, the prize
            String place = GameScreen.font.getString(189).replace("\u0001\u0001", "" + PokerGame.cycleTotal)
                    .replace("\u0001\u0002", "" + PokerGame.cycle);
            assertEquals("Place: 1 of 6", place);
            assertEquals("Prize:", GameScreen.font.getString(474));
        }
        Holdem.pressUntil(Phone.FIRE, "the menu", () -> GameScreen.state == 3);
        Holdem.until("the main menu", () -> Input.keyBuffer[0] == 0, 5000);
    }
}
