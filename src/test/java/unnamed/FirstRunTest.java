/*
 * Follows a first launch with no saved record: the logo (state 9), the language question whose
 * banner follows the highlighted item, sound, a state-10 screen with the dialog flag on, the main
 * menu in French and the story before the playfield.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

import unity.Phone;

public class FirstRunTest {
    @Test
    public void logoThenLanguageThenSoundThenTitleThenMenuThenStory() throws Exception {
        BubbleTown.play(null, null, 9);
        BubbleTown.await(12);
        assertEquals("LANGUAGE", BubbleTown.banner());
        assertEquals("ENGLISH,FRANCAIS", BubbleTown.items());
        Phone.press(Phone.DOWN);
        assertEquals("LANGUE", BubbleTown.banner());
        Phone.press(Phone.SOFT_LEFT);
        BubbleTown.await(13);
        assertEquals("SON", BubbleTown.banner());
        // Choosing the second language already writes the settings record, read in the order
        // BubbleTown.saved writes it: the version string, then language byte 1 for FRANCAIS.
        DataInputStream saved = BubbleTown.read("BubbleTown");
        assertEquals("1.0.0", saved.readUTF());
        assertEquals(1, saved.readByte());

        Phone.press(Phone.FIRE);
        BubbleTown.await(10);
        assertTrue(ObrBT.instance.gameCanvas.dialog.enabled);
        BubbleTown.await(11);
        assertEquals("MENU", BubbleTown.banner());
        assertEquals("NOUVEAU JEU,OPTIONS,AIDE,A PROPOS,AUTRES JEUX,QUITTER", BubbleTown.items());

        BubbleTown.choose("NOUVEAU JEU");
        BubbleTown.await(8);
        assertEquals("L'HISTOIRE", BubbleTown.banner());
        assertTrue(BubbleTown.layer().startsWith("LES BORBS"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the playfield", () -> BubbleTown.core() != null, 3000);
    }
}
