/*
 * Runs the online menus under the deployment settings Phone.operator supplies: registering a
 * nickname, the rankings, rating and recommending, the message when the server can't be reached,
 * and the host's action loop answering a listener. Each test launches on its own and goes through
 * the sound prompt to the account screen first.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.ixtatec.WCP2007.BIGPoolMIDP1;

import unity.Phone;
import unnamed.AbstractHost;

/** The online menus under the operator deployment, against the stand-in for the games' server. */
public class PoolOnlineTest {
    @After
    public void stop() {
        Pool.stop();
    }

    /** Launches under the operator deployment, past the sound prompt to the account screen. */
    private static void launch(Map<String, String> operator) throws Exception {
        Pool.launch(operator);
        Pool.press('5', Pool.SOUND);
        Pool.press(Phone.SOFT_RIGHT, Pool.SCORES);
    }

    @Test
    public void aPlayerRegistersThenSeesTheRankingsRatesAndRecommends() throws Exception {
        launch(Phone.operator());
        // With the server reached, the online service number is set; going offline leaves it at 0.
        assertEquals(190, BIGPoolMIDP1.onlineService);
        Pool.waitShown("You are not registered yet. Register on Online (SPR) Play offline");
        // FIRE picks Register; on the phone keypad 5 once gives J and 6 three times gives O, and
        // SOFT_LEFT sends the name.
        Phone.press(Phone.FIRE);
        Phone.press('5');
        Phone.pause(1200);
        Phone.press('6');
        Phone.press('6');
        Phone.press('6');
        Phone.press(Phone.SOFT_LEFT);
        Pool.waitShown("JO");
        StringBuffer name = new StringBuffer();
        // Once the nickname is stored for the user, the lookup returns 1 and fills the buffer.
        assertEquals(1, HighScoreClient.lookupUserProp("nickname", name));
        assertEquals("JO", name.toString());

        // From the account screen through the two splash screens to the main menu, which now lists
        // the online entry.
        Pool.press(Phone.SOFT_LEFT, Pool.SPLASH_LOGO);
        Pool.press('5', Pool.SPLASH_TITLE);
        Pool.press('5', Pool.MAIN);
        assertEquals("Main menu\nCareer\nTournament\nExtras\nOptions\nOnline (SPR)\nHelp\nInfo\n", Pool.visible());
        // A score of 500 is sent first, so the rankings have a row for JO.
        HighScoreClient.addHighScore(500, null, null, null);
        Pool.choose("Online (SPR)", Pool.SCORES);
        Pool.waitShown("Online (SPR) Rankings Rate this game Recommend to a friend Community");
        Phone.press(Phone.FIRE);
        // A no-break space joins the rank and the name in the rankings text.
        Pool.waitShown("High scores 1\u00a0JO 500");
        Phone.press(Phone.SOFT_RIGHT);
        Pool.waitShown("Online (SPR) Rankings");
        // DOWN moves to the next entry: Rate this game here, 9 below 10 in the rating list, and
        // Recommend two entries down.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Pool.waitShown("Rate this game 10 - Superb 9 8");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Pool.waitShown("Thank you! You rated this game: 9");
        Phone.press(Phone.SOFT_LEFT);
        Pool.waitShown("Online (SPR) Rankings");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Pool.waitShown("Your recommendation has been sent. Your buddy list is empty");
    }

    @Test
    public void anUnreachableServerIsToldAndThePlayerGoesOnOffline() throws Exception {
        Map<String, String> operator = Phone.operator();
        // Port 1 on the local host has no server, so the entry point fails.
        operator.put("UNITYENTRYPOINT", "http://localhost:1/unity");
        launch(operator);
        Pool.waitShown("Online (SPR) could not be reached.");
        Pool.press(Phone.SOFT_LEFT, Pool.SPLASH_LOGO);
        assertEquals(0, BIGPoolMIDP1.onlineService);
    }

    /** A listener that hands on which of its calls came, with what. */
    private static final class Recorder implements ScreenListener {
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            // Waits up to 5 seconds for a line and fails with "no answer" if none comes.
            String call = calls.poll(5, TimeUnit.SECONDS);
            assertTrue("no answer", call != null);
            return call;
        }

        public void sendText(int i, String s) { calls.add("sendText " + i + " " + s); }
        public void stop() { calls.add("stop"); }
        /**
         * An empty table records just its count, 0; otherwise the first name and size follow.
         */
        public void setState(IndexTable s) { calls.add("setState " + s.count + " " + (s.count > 0 ? s.names[0] + " " + s.sizes[0] : "")); }
        public void start() { calls.add("start"); }
        public void setTitle(String s) { calls.add("setTitle " + s); }
        public void selectItem(int i) { calls.add("selectItem " + i); }
        public void setScreen(int i) { calls.add("setScreen " + i); }
        public void hideMenu() { calls.add("hideMenu"); }
        public void setItems(Vector v) { calls.add("setItems " + v); }
        public void showMenu() { calls.add("showMenu"); }
        public void showDialog(String s, String s1) { calls.add("showDialog " + s + " " + s1); }
        public void showStatus(String s, int i) { calls.add("showStatus " + s + " " + i); }
    }

    @Test
    public void theLoopSendsEachQueuedActionOnceAndItsAnswerComesBack() throws Exception {
        launch(Phone.operator());
        Pool.waitShown("You are not registered yet.");
        Recorder recorder = new Recorder();
        HighScores.playerName = "ANN";
        AbstractHost.actionText = "secret";
        // setAction hands an action number and the listener to the host's loop, and the answer
        // comes back as one recorded call.
        AbstractHost.setAction(4, recorder);
        // Action 4 answers with a dialog naming the player twice, and 5 with the player as the
        // title.
        assertEquals("showDialog ANN ANN", recorder.next());
        AbstractHost.setAction(5, recorder);
        assertEquals("setTitle ANN", recorder.next());
        HighScores.playTime = 800;
        AbstractHost.setAction(1, recorder);
        // Action 1 sends the rank text, and action 2 the score table: one row, ANN with the play
        // time 800 as its size.
        assertEquals("sendText 1 Rank 1 of 1", recorder.next());
        AbstractHost.setAction(2, recorder);
        assertEquals("setState 1 ANN 800", recorder.next());
        // actionValue carries the screen number that action 7 hands on.
        AbstractHost.actionValue = 4;
        AbstractHost.setAction(7, recorder);
        assertEquals("setScreen 4", recorder.next());
        AbstractHost.setAction(8, recorder);
        assertEquals("setItems []", recorder.next());
        // After a pause no further call is queued, so each action was answered once, and
        // currentAction -1 shows none pending.
        Phone.pause(300);
        assertTrue(recorder.calls.isEmpty());
        assertEquals(-1, AbstractHost.currentAction);
    }
}
