/*
 * All tests share one launch brought to the main menu in @BeforeClass, and @After waits for state
 * 11 after each, so a test that opens a page backs out with the right soft key. Tests cover the
 * items, the options' sound switch and language round trip, help paging, about text, the catalog
 * request and the '#' toggle.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import game.ui.GameCore;
import unity.Phone;

public class MainMenuTest {
    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        BubbleTown.mainMenu();
    }

    @After
    public void backInTheMainMenu() {
        BubbleTown.await(11);
    }

    @Test
    public void withoutProgressThereIsNoContinue() {
        assertEquals("MAIN MENU", BubbleTown.banner());
        assertEquals("NEW GAME,OPTIONS,HELP,ABOUT,MORE GAMES,EXIT", BubbleTown.items());
    }

    @Test
    public void optionsSwitchTheSoundAndChangeTheLanguage() {
        BubbleTown.choose("OPTIONS");
        BubbleTown.await(2);
        assertEquals("SOUND,ENGLISH", BubbleTown.items());
        assertFalse(ObrBT.instance.gameCanvas.dialog.enabled);
        Phone.press(Phone.FIRE);
        assertTrue(ObrBT.instance.gameCanvas.dialog.enabled);
        // The SOUND item's byte at index 1 follows the switch: 2 while the dialog flag is on, 3
        // once it is off.
        assertEquals(2, ((byte[][]) BubbleTown.get(game.ui.PetScene.class, "items"))[0][1]);
        Phone.press(Phone.FIRE);
        assertFalse(ObrBT.instance.gameCanvas.dialog.enabled);
        assertEquals(3, ((byte[][]) BubbleTown.get(game.ui.PetScene.class, "items"))[0][1]);

        // Language goes through a list page (state 16) and back to options (state 2); ending on
        // ENGLISH keeps the English item texts that other tests assert.
        BubbleTown.choose("ENGLISH");
        BubbleTown.await(16);
        BubbleTown.choose("FRANCAIS");
        BubbleTown.await(2);
        assertEquals("SON,FRANCAIS", BubbleTown.items());
        BubbleTown.choose("FRANCAIS");
        BubbleTown.await(16);
        BubbleTown.choose("ENGLISH");
        BubbleTown.await(2);
        assertEquals("OPTIONS", BubbleTown.banner());
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void helpHasTwoPages() {
        BubbleTown.choose("HELP");
        BubbleTown.await(3);
        assertEquals(0, BubbleTown.selected());
        assertTrue(BubbleTown.selectedItem().startsWith("LEFT AND RIGHT AIM"));
        // Right steps through the two pages and wraps from the second back to index 0.
        Phone.press(Phone.RIGHT);
        assertTrue(BubbleTown.selectedItem().startsWith("CLEAR ALL THE BORBS"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, BubbleTown.selected());
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void aboutShowsTheVersion() {
        BubbleTown.choose("ABOUT");
        BubbleTown.await(4);
        assertEquals("BUBBLE TOWN DEMO VERSION 1.0.0  (C) OBERON MEDIA", BubbleTown.layer());
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void moreGamesHandsTheGameCatalogToThePhone() {
        BubbleTown.choose("MORE GAMES");
        Phone.waitFor("the catalog", () -> Phone.platformRequests.contains("http://localhost:8765/catalog/games"), 3000);
    }

    @Test
    public void hashSixTimesAfterHashTogglesTheDebugCode() {
        // Seven presses flip cheatUnlocked; a single further '#' leaves it as it is, so the toggle
        // needs the whole sequence.
        boolean before = GameCore.cheatUnlocked;
        for (int i = 0; i < 7; i++) {
            Phone.press('#');
        }
        assertEquals(!before, GameCore.cheatUnlocked);
        Phone.press('#');
        assertEquals(!before, GameCore.cheatUnlocked);
    }
}
