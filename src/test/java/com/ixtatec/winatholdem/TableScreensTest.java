package com.ixtatec.winatholdem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.ui.GameScreen;
import game.ui.PokerGame;
import unity.Phone;

public class TableScreensTest {
    @Test
    public void theAdviceOddsAndInfoScreensOpenFromTheTableAndGoBack() throws Exception {
        Holdem.cashGame();
        Holdem.playerToAct();
        Holdem.pressUntil(Phone.SOFT_LEFT, "the advice", () -> PokerGame.screenState == 1 && PokerGame.popupShown);
        synchronized (GameScreen.lock) {
            int advice = PokerGame.seats[4].actionCode;
            assertTrue("advice text " + advice, advice >= 105 && advice <= 132);
            assertEquals(advice, PokerGame.popupTextId);
        }
        Holdem.pressUntil(Phone.SOFT_LEFT, "the odds and outs", () -> PokerGame.screenState == 2);
        Holdem.pressUntil(Phone.RIGHT, "the bet info", () -> PokerGame.screenState == 3);
        Holdem.pressUntil(Phone.RIGHT, "the profile", () -> PokerGame.screenState == 4);
        Holdem.pressUntil(Phone.SOFT_RIGHT, "the table again", () -> PokerGame.screenState == 0 && PokerGame.currentSeat == 4);
    }
}
