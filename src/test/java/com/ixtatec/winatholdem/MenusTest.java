/*
 * Walks the main menu's entries by index from the main menu. It switches two options, opens help,
 * scores and the profile, and types a name by multi-tap. It opens the online menu, whose request
 * fails in the demo, and the catalog entry, which makes a platform request. It ends with the debug
 * key codes. back() returns to the main menu between sections.
 */
package com.ixtatec.winatholdem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.ui.GameScreen;
import game.ui.Input;
import game.ui.PokerGame;
import unity.Phone;

public class MenusTest {
    /**
     * Presses the right soft key repeatedly until keyBuffer[0] reads 0, whatever the depth of the
     * open menu.
     */
    private static void back() {
        Holdem.pressUntil(Phone.SOFT_RIGHT, "the main menu", () -> Input.keyBuffer[0] == 0);
    }

    @Test
    public void optionsHelpScoresProfileOnlineMoreGamesAndDebugCodes() throws Exception {
        Holdem.mainMenu();
        // options: auto-finish after a fold, sound
        Holdem.menu(3);
        // keyBuffer[0] holds the open screen's id, read from the waits in this test: 3 options, 4
        // help, 5 scores, 6 profile, 8 name entry, 9 online, 0 main menu.
        Holdem.until("the options", () -> Input.keyBuffer[0] == 3, 5000);
        // The starting values are read rather than assumed, so each switch is checked as a change
        // in either direction.
        int autoFinish = GameScreen.options[16];
        boolean sound = GameScreen.table.enabled;
        Holdem.menu(1);
        Holdem.until("auto-finish switched", () -> GameScreen.options[16] != autoFinish, 5000);
        // UP moves from auto-finish to the sound entry, and FIRE switches it.
        Holdem.press(Phone.UP);
        Holdem.press(Phone.FIRE);
        Holdem.until("sound switched", () -> GameScreen.table.enabled != sound, 5000);
        back();
        // help pages
        Holdem.menu(7);
        Holdem.until("the help", () -> Input.keyBuffer[0] == 4, 5000);
        back();
        // high scores
        Holdem.menu(5);
        Holdem.until("the high scores", () -> Input.keyBuffer[0] == 5, 5000);
        back();
        // profile and multi-tap name entry: 5 5 5 is L, 2 2 2 4 then clear is none, 4 4 is H
        Holdem.menu(4);
        Holdem.until("the profile", () -> Input.keyBuffer[0] == 6, 5000);
        Holdem.pressUntil(Phone.SOFT_LEFT, "the name entry", () -> Input.keyBuffer[0] == 8);
        // The sequence yields LH: 5 5 5 gives L and RIGHT commits it, LEFT clears the letter
        // started by 2, and 4 4 gives H.
        for (int key : new int[] {'5', '5', '5', Phone.RIGHT, '2', Phone.LEFT, '4', '4'}) {
            Holdem.press(key);
        }
        Holdem.press(Phone.SOFT_LEFT);
        Holdem.until("the named profile", () -> Input.keyBuffer[0] == 6, 5000);
        assertEquals("LH", PokerGame.playerName);
        assertEquals(1, GameScreen.options[9]);
        back();
        // online in the demo: the request fails and its own screen says so
        Holdem.menu(6);
        Holdem.until("the online menu", () -> Input.keyBuffer[0] == 9, 5000);
        Holdem.menu(0);
        // The failure screen also reads 4, so the wait also needs requestPending clear to know the
        // request is over.
        Holdem.until("the rating's failure", () -> Input.keyBuffer[0] == 4 && !Input.requestPending, 8000);
        Holdem.pressUntil(Phone.FIRE, "the online menu", () -> Input.keyBuffer[0] == 9);
        back();
        // more games
        Holdem.menu(9);
        // The catalog entry opens no menu screen and makes a platform request instead.
        Phone.waitFor("the catalog", () -> !Phone.platformRequests.isEmpty(), 5000);
        assertEquals("http://localhost:8765/catalog/games", Phone.platformRequests.get(0));
        // debug codes: # 1938 enables them, # 2005 shows the frame rate
        for (int key : new int[] {'#', '1', '9', '3', '8', '#', '2', '0', '0', '5'}) {
            Holdem.press(key);
        }
        Holdem.until("the frame rate", () -> GameScreen.showFps, 5000);
        assertTrue(GameScreen.cheatsEnabled);
    }
}
