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
        assertTrue("the menu box is drawn", Phone.screenshot().getRGB(120, 160) != Phone.screenshot().getRGB(2, 2));
        Phone.press(Phone.UP);
        Holdem.pressToEnd(Phone.FIRE);
        Phone.waitFor("the end", Phone::isDestroyed, 5000);
    }
}
