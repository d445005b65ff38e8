package game.ui;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

import com.ixtatec.jewelq2.JewelQuest2;

/** The menu engine's visibility flags: an entry with a flag stays while its condition holds. */
public class MenuRulesTest {
    /** The indexes of the entries that stay; the first entry shows the given text, the others 101, 102... */
    private static String visible(int firstText, int... flags) throws Exception {
        // Only the count at index 5 and each entry's text (offset 0) and flag (offset 3) are set;
        // three flags make 7 + 3*4 = 19 shorts.
        short[] seq = new short[7 + flags.length * 4];
        seq[5] = (short) flags.length;
        for (int i = 0; i < flags.length; i++) {
            seq[7 + i * 4] = (short) (i == 0 ? firstText : 100 + i);
            seq[7 + i * 4 + 3] = (short) flags[i];
        }
        Method m = SequenceScreen.class.getDeclaredMethod("filterSequence", short[].class);
        m.setAccessible(true);
        short[] out = (short[]) m.invoke(null, (Object) seq);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < out[5]; i++)
            b.append(i == 0 ? "" : " ").append(out[7 + i * 4] == firstText ? 0 : out[7 + i * 4] - 100);
        // The filtered array is trimmed to exactly its kept entries.
        assertEquals(7 + out[5] * 4, out.length);
        return b.toString();
    }

    @Test
    public void entriesFollowTheGameInProgressTheCatalogTheDemoAndThePlayMode() throws Exception {
        // filterSequence reads these statics, so each is set before the calls that depend on it.
        JewelQuest2.demoMode = true;
        LevelBoard.level = 0;
        LevelBoard.world = 0;
        LevelBoard.hardMode = false;
        LevelBoard.campaignMode = true;
        GameEngine.catalogUrl = null;
        // flags: 0 always, 1 game in progress, 2 none, 8 catalog, 14 full version only, 17 campaign, 18 practice
        assertEquals("0 2 5", visible(100, 0, 1, 2, 8, 14, 17, 18));
        // Level 3, a catalog URL and practice mode: the flag 1, 8 and 18 entries now stay and flag
        // 17 goes.
        LevelBoard.level = 3;
        GameEngine.catalogUrl = "http://localhost/catalog";
        LevelBoard.campaignMode = false;
        assertEquals("0 1 3 6", visible(100, 0, 1, 2, 8, 14, 17, 18));
        LevelBoard.level = 0;
        LevelBoard.hardMode = true;
        assertEquals("hard mode at its start", "0 1 2", visible(100, 0, 1, 16));
        // At level 0 in hard mode a flag-1 entry stays with text 101 but goes with text 20.
        assertEquals("hard mode at its start: the flag-1 entry with text 20 goes", "1 2", visible(20, 1, 0, 16));
    }
}
