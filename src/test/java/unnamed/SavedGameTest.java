/*
 * Starts the game from a record built by BubbleTown.saved and checks what the menus offer and what
 * the record holds afterwards. toMainMenu boots on the record and steps through to the main menu.
 * readProgress reopens the store and reads back the six ints after the header, so a test can see
 * whether a choice rewrote the record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

import unity.Phone;

public class SavedGameTest {
    private static void toMainMenu(byte[] saved) throws Exception {
        BubbleTown.play(null, saved, 9);
        BubbleTown.await(13);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        BubbleTown.await(11);
    }

    @Test
    public void savedLanguageIsNotAskedAgainAndNewGameOverProgressAsksFirst() throws Exception {
        toMainMenu(BubbleTown.saved("1.0.0", 0, 2, 0, 3));
        assertEquals("CONTINUE,NEW GAME,OPTIONS,HELP,ABOUT,MORE GAMES,EXIT", BubbleTown.items());
        BubbleTown.choose("NEW GAME");
        BubbleTown.await(31);
        assertEquals("START A NEW GAME? YOUR SAVED PROGRESS WILL BE LOST.", BubbleTown.layer());
        BubbleTown.choose("NO");
        BubbleTown.await(11);
        // After NO, the record's second int is still the 2 it was saved with; the YES below resets
        // it to 1.
        assertEquals(2, readProgress()[1]);
        BubbleTown.choose("NEW GAME");
        BubbleTown.await(31);
        BubbleTown.choose("YES");
        BubbleTown.await(8);
        int[] progress = readProgress();
        assertEquals(1, progress[1]);
        assertEquals(1, progress[4]);
    }

    @Test
    public void aRecordOfAnotherVersionIsNotRead() throws Exception {
        // Passes 12 where toMainMenu passes 9 for the same record saved under version 1.0.0.
        BubbleTown.play(null, BubbleTown.saved("0.9", 0, 2, 0, 3), 12);
    }

    @Test
    public void continueAfterTheLastLevelShowsTheEndThenPlayOn() throws Exception {
        toMainMenu(BubbleTown.saved("1.0.0", 0, 2, 1, 9));
        BubbleTown.choose("CONTINUE");
        BubbleTown.await(23);
        assertEquals("WELL DONE!", BubbleTown.banner());
        assertEquals(3, readProgress()[3]);
        Phone.press(Phone.SOFT_LEFT);
        BubbleTown.await(11);
        assertEquals("PLAY ON", BubbleTown.items().split(",")[0]);
    }

    @Test
    public void continueResumesTheSavedLevel() throws Exception {
        toMainMenu(BubbleTown.saved("1.0.0", 0, 2, 0, 3));
        BubbleTown.choose("CONTINUE");
        Phone.waitFor("the playfield", () -> BubbleTown.core() != null, 3000);
        assertEquals(3, BubbleTown.core().level);
    }

    /** mode, playerCount, turn, phase, stage, ready as saved. */
    private static int[] readProgress() throws Exception {
        DataInputStream in = BubbleTown.read("BubbleTown");
        // The leading UTF and byte are read and dropped so the six ints that follow line up with
        // the array.
        in.readUTF();
        in.readByte();
        int[] v = new int[6];
        for (int i = 0; i < 6; i++) {
            v[i] = in.readInt();
        }
        return v;
    }
}
