/*
 * Checks that sound switched on in the options is still on after an exit and relaunch. It opens
 * menu entry 3, toggles entry 0 until GameScreen.table.enabled holds, leaves through the main
 * menu's Exit, then relaunches and reads the flag again.
 */
package com.ixtatec.winatholdem;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.ui.GameScreen;
import game.ui.Input;
import unity.Phone;

public class SoundSettingTest {
    @Test
    public void theSoundSwitchedOnInTheOptionsIsOnAtTheNextLaunch() throws Exception {
        Holdem.mainMenu();
        Holdem.menu(3);
        Holdem.until("the options", () -> Input.keyBuffer[0] == 3, 5000);
        Holdem.menu(0);
        Holdem.until("the sound on", () -> GameScreen.table.enabled, 5000);
        Holdem.pressUntil(Phone.SOFT_RIGHT, "the main menu", () -> Input.keyBuffer[0] == 0);
        Holdem.press(Phone.UP);
        Holdem.pressToEnd(Phone.FIRE); // Exit
        Phone.waitFor("the end", Phone::isDestroyed, 5000);
        // Keeps the record stores across the shutdown, so the relaunch can read what the exit
        // saved.
        Phone.keepStores();
        GameScreen.options[0] = 0; // as in a new VM: the new launch reads the saved settings
        Holdem.mainMenu();
        assertTrue(GameScreen.table.enabled);
    }
}
