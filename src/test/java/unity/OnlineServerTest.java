/*
 * Runs the games' online clients against a local server that Phone.operator() starts on a free
 * port. online() relaunches the bundle from the operator attributes as a given user and
 * initialises ServerClient and ServerLink with a Bundlet whose lifecycle methods are empty.
 * HighScoreClient then registers names, and ScoreService stores scores and reads rankings back
 * into a RankingList. Reusing one operator map within a test keeps every user on the same server.
 */
package unity;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import app.game.HighScoreClient;
import app.game.ServerLink;
import game.ui.RankingList;
import game.ui.ScoreService;
import game.ui.ServerClient;

/** The games' own clients against the stand-in for their server, through the operator deployment. */
public class OnlineServerTest {
    /** Starts the bundle from the operator attributes as the given user and points the clients at it. */
    private static void online(Map<String, String> operator, String user) throws Exception {
        // The user id goes into the caller's map, so a later online() call on the same map
        // switches the user but keeps the same server port.
        operator.put("UNITYUSERID", user);
        Bundlet.setMidlet(Phone.start(operator), "Unity Games");
        Bundlet app = new Bundlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        };
        ServerClient.init(app, "en");
        ServerLink.init(app, "en");
    }

    private static RankingList ranking(int first, int count) {
        RankingList list = new RankingList();
        // As the last test shows, first -1 with count 1 gives a single row for the current user
        // rather than a window from the top.
        list.read(ScoreService.getHighScore(first, count, null));
        return list;
    }

    @Test
    public void aRegisteredPlayersScoreIsReadBackRanked() throws Exception {
        online(Phone.operator(), "ann");
        StringBuffer name = new StringBuffer();
        // Before registering, the nickname lookup returns -40; after registering it returns 1 and
        // fills the buffer with the name.
        assertEquals(-40, ScoreService.lookupUserProp("nickname", name));
        assertEquals(1, HighScoreClient.registerUser("Ann", "pw", new StringBuffer()));
        name.setLength(0);
        assertEquals(1, ScoreService.lookupUserProp("nickname", name));
        assertEquals("Ann", name.toString());
        assertEquals(1, ScoreService.addHighScore(500, null, null, new StringBuffer()));
        RankingList list = ranking(0, 5);
        assertEquals(1, list.count);
        assertEquals("Ann", list.names[0]);
        assertEquals(500, list.scores[0]);
    }

    @Test
    public void eachPlayersBestRanksHigherScoresAndEarlierTiesFirstAndANameStaysItsOwners() throws Exception {
        Map<String, String> operator = Phone.operator();
        online(operator, "ann");
        HighScoreClient.registerUser("Ann", "pw", new StringBuffer());
        assertEquals(1, ScoreService.addHighScore(500, null, null, null));
        online(operator, "bob");
        StringBuffer message = new StringBuffer();
        // Bob cannot take Ann's name with another password: registerUser returns -1000 and writes
        // the reason into the buffer.
        assertEquals(-1000, HighScoreClient.registerUser("Ann", "guess", message));
        assertEquals("The name Ann is taken", message.toString());
        HighScoreClient.registerUser("Bob", null, new StringBuffer());
        // Bob's scores 300, 700 and 100 return 2, 1 and 1. The 300 ranks below Ann's 500, the 700
        // goes to the top, and the 100 still returns 1 because only his best counts. Ann's 700
        // then ties Bob's and returns 2, since the earlier tie ranks first.
        assertEquals(2, ScoreService.addHighScore(300, null, null, null));
        assertEquals(1, ScoreService.addHighScore(700, null, null, null));
        assertEquals(1, ScoreService.addHighScore(100, null, null, null));
        online(operator, "ann");
        assertEquals(2, ScoreService.addHighScore(700, null, null, null));
        RankingList list = ranking(0, 10);
        // There is one row per player, and Bob's earlier 700 leads Ann's later 700.
        assertEquals(Arrays.asList("Bob", "Ann"), Arrays.asList(list.names).subList(0, list.count));
        assertEquals(700, list.scores[1]);
        list = ranking(-1, 1);
        assertEquals(1, list.count);
        assertEquals("Ann", list.names[0]);
        assertEquals(2, list.ids[0]);
    }
}
