package com.ixtatec.winatholdem;

import org.junit.Test;

import game.ui.GameScreen;
import unity.Phone;

public class DemoEndContinueTest {
    @Test
    public void aCashTableLeftUnsavedByTheDemosEndIsNotOfferedToContinue() throws Exception {
        Holdem.cashGame();
        Holdem.playerToAct();
        synchronized (GameScreen.lock) {
            ((PokerMidlet) GameScreen.app).destroyApp(true); // the demo's end, past its expired screen
        }
        Phone.waitFor("the end", Phone::isDestroyed, 5000);
        // The stores are kept, so the relaunch reads what the ended run left.
        Phone.keepStores();
        GameScreen.options[3] = 0; // as in a new VM: the new launch reads the saved settings
        Holdem.cashGame(); // the main menu's first entry starts a cash game: no Continue before it
    }
}
