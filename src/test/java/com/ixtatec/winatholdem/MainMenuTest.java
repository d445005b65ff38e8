/*
 * Loads the game to its main menu, reads the title string from the font table and looks for the
 * highlight colour of the chosen entry. It then moves up one entry and presses FIRE there, which
 * must destroy the MIDlet.
 */
package com.ixtatec.winatholdem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.ui.GameScreen;
import unity.Phone;

public class MainMenuTest {
    @Test
    public void theGameLoadsToItsMainMenuAndExitEndsIt() throws Exception {
        Holdem.mainMenu();
        assertEquals("Main Menu", GameScreen.font.getString(199));
        java.awt.image.BufferedImage shot = Phone.screenshot();
        boolean highlight = false;
        // Scans the column x = 120 over 320 rows, and one pixel of 0x80263a is enough.
        for (int y = 0; y < 320; y++) {
            highlight |= (shot.getRGB(120, y) & 0xffffff) == 0x80263a;
        }
        assertTrue("the chosen entry is drawn", highlight);
        Holdem.press(Phone.UP);
        // FIRE on this entry ends the MIDlet, so it is sent with no release.
        Holdem.pressToEnd(Phone.FIRE);
        Phone.waitFor("the end", Phone::isDestroyed, 5000);
    }
}
