/*
 * Runs one background thread that takes queued server requests one at a time and performs them
 * through HighScoreClient or through direct HTTP posts via ServerLink. Each outcome is reported to
 * the ScreenListener given with the request. Callers enqueue a job through a synchronized method
 * that appends kind, callback, payload and id to four parallel Vectors and wakes the thread. run()
 * removes the head of all four under the same lock and then does the network work outside it.
 * Payloads are pipe-separated strings that run() splits again for each kind. After stop(), only
 * registration still calls back.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

import unity.Bundlet;

/**
 * Background thread that processes network requests asynchronously.
 * Jobs are enqueued by callers and results are delivered via
 * a {@link ScreenListener} callback.
 */
public final class NetworkWorker implements Runnable {

    /** Load a high-score list by game name and placement. */
    private static final Integer TYPE_FETCH_BY_ID = new Integer(-1);
    /** Load the current user's stored nickname. */
    private static final Integer TYPE_NICKNAME = new Integer(-2);
    /** Persist a nickname to user properties. */
    private static final Integer TYPE_SET_NICKNAME = new Integer(-3);
    /** Submit a game rating and optional comment. */
    private static final Integer TYPE_REPORT = new Integer(-4);
    /** Fetch a list of recommended games. */
    private static final Integer TYPE_RECOMMEND = new Integer(-5);
    /** Register a new user with a display name and optional password. */
    private static final Integer TYPE_REGISTER = new Integer(-6);
    /** Fetch user stats. */
    private static final Integer TYPE_USER_STATS = new Integer(-7);
    /** Submit a high score. Payload format: "score|name|passwd" */
    private static final Integer TYPE_SUBMIT = new Integer(-8);

    // Parallel queues
    private Vector kindQueue     = new Vector();
    /**
     * The four queues must stay equal in length and in step, since element i of each describes the
     * same job. Every enqueue method adds exactly one element to each queue, and run() removes
     * index 0 from all four together.
     */
    private Vector callbackQueue = new Vector();
    private Vector payloadQueue  = new Vector();
    private Vector idQueue       = new Vector();

    /**
     * Declared volatile so the worker sees a stop() made from another thread even when it checks
     * outside the lock, between jobs.
     */
    private volatile boolean stopped = false;
    /**
     * Static, so ids keep rising across all workers. It is pre-incremented, so the first id handed
     * out is 1.
     */
    private static int requestCounter = 0;

    /**
     * The thread starts inside the constructor, after ServerLink.init, so jobs can be taken as
     * soon as they are enqueued.
     */
    public NetworkWorker(Bundlet bundlet, String serverUrl) {
        ServerLink.init(bundlet, serverUrl);
        Thread t = new Thread(this);
        t.start();
    }

    // ------------------------------------------------------------------
    // Job enqueue methods
    // ------------------------------------------------------------------

    /**
     * Enqueue a score submission.
     * Payload: "score|gameName|passwd" (passwd only if not null)
     */
    public final synchronized int enqueueSubmit(int score, String gameName, String passwd,
                                          ScreenListener cb) {
        kindQueue.addElement(TYPE_SUBMIT);
        callbackQueue.addElement(cb);
        String name = (gameName != null) ? gameName : "";
        // A score of 1200, name "ann" and passwd "pw" give "1200|ann|pw". A null passwd gives
        // "1200|ann", and a null name becomes empty, giving "1200|".
        String payload = String.valueOf(score) + '|' + name;
        if (passwd != null) {
            payload = payload + '|' + passwd;
        }
        payloadQueue.addElement(payload);
        idQueue.addElement(new Integer(++requestCounter));
        // Wakes the worker if it is waiting in run(). The call is made while holding this object's
        // lock, as wait and notify require.
        notify();
        // Read while still holding the lock, so this is the id just stored even if another thread
        // enqueues right afterwards.
        return requestCounter;
    }

    /**
     * Enqueue a fetch of a high-score list.
     * Payload: "gameName|startIndex"
     */
    public final synchronized int enqueueFetch(String gameName, int startIndex,
                                         ScreenListener cb) {
        kindQueue.addElement(TYPE_FETCH_BY_ID);
        callbackQueue.addElement(cb);
        String name = (gameName != null) ? gameName : "";
        // A game name of "level1" at index 20 gives "level1|20", and run() splits it at the first
        // pipe.
        payloadQueue.addElement(name + '|' + String.valueOf(startIndex));
        idQueue.addElement(new Integer(++requestCounter));
        notify();
        return requestCounter;
    }

    /**
     * Enqueue a nickname lookup.
     */
    public final synchronized int enqueueNickname(ScreenListener cb) {
        kindQueue.addElement(TYPE_NICKNAME);
        callbackQueue.addElement(cb);
        // The payload is null because the nickname branch of run() never reads it.
        payloadQueue.addElement(null);
        idQueue.addElement(new Integer(++requestCounter));
        notify();
        return requestCounter;
    }

    /**
     * Enqueue a user registration.
     * Payload: "displayName|passwd" (passwd only if not null)
     */
    public final synchronized int enqueueRegister(String displayName, String passwd,
                                            ScreenListener cb) {
        kindQueue.addElement(TYPE_REGISTER);
        callbackQueue.addElement(cb);
        // A null passwd leaves the display name alone as the payload, such as "bob". Otherwise the
        // payload becomes "bob|secret".
        String payload = displayName;
        if (passwd != null) {
            payload = payload + '|' + passwd;
        }
        payloadQueue.addElement(payload);
        idQueue.addElement(new Integer(++requestCounter));
        notify();
        return requestCounter;
    }

    /**
     * Enqueue a game rating submission.
     * Payload: "rating" or "rating|comment"
     */
    public final synchronized void enqueueReport(int rating, String comment,
                                           ScreenListener cb) {
        kindQueue.addElement(TYPE_REPORT);
        callbackQueue.addElement(cb);
        // A rating of 4 with the comment "fun" gives "4|fun".
        String payload = Integer.toString(rating);
        if (comment != null) {
            payload = payload + '|' + comment;
        }
        payloadQueue.addElement(payload);
        // An id is still used up and queued, although this method does not return it.
        idQueue.addElement(new Integer(++requestCounter));
        notify();
    }

    /**
     * Enqueue a request to fetch recommended games.
     */
    public final synchronized void enqueueRecommend(ScreenListener cb) {
        kindQueue.addElement(TYPE_RECOMMEND);
        callbackQueue.addElement(cb);
        // The payload is null because the recommendation branch takes no input.
        payloadQueue.addElement(null);
        idQueue.addElement(new Integer(++requestCounter));
        notify();
    }

    /**
     * Signal the worker to shut down.
     */
    public final void stop() {
        // The flag is set before notifying, so a worker woken from wait() sees it at once and
        // returns. Jobs still in the queues are then never processed.
        stopped = true;
        synchronized (this) {
           notify();
        }
    }

    // ------------------------------------------------------------------
    // Worker loop
    // ------------------------------------------------------------------

    public final void run() {
        for (;;) {
            // Checked between jobs, so no queued job starts after stop().
            if (stopped) return;
            // An exception in a job, such as a NumberFormatException from a malformed payload,
            // skips that job's callback, and the loop moves on to the next job.
            try {
                // Wait for a job
                Integer type;
                ScreenListener callback;
                String payload;
                int requestId;
                synchronized (this) {
                    // A loop rather than a single check, so a wake-up with nothing queued goes
                    // back to waiting unless the worker has been stopped.
                    while (kindQueue.size() == 0) {
                        try { this.wait(); } catch (InterruptedException ie) {}
                        if (stopped) return;
                    }
                    // Dequeue from head
                    type     = (Integer) kindQueue.elementAt(0);
                    callback = (ScreenListener) callbackQueue.elementAt(0);
                    payload  = (String) payloadQueue.elementAt(0);
                    requestId = ((Integer) idQueue.elementAt(0)).intValue();
                    // The removal happens under the same lock as the reads, so no enqueue can slip
                    // in between and the four queues stay aligned.
                    kindQueue.removeElementAt(0);
                    callbackQueue.removeElementAt(0);
                    payloadQueue.removeElementAt(0);
                    idQueue.removeElementAt(0);
                }

                // Kinds are compared by reference. This works because the enqueue methods store
                // these same Integer constants and never create new ones.
                if (type == TYPE_FETCH_BY_ID) {
                    // Parse payload: "gameName|startIndex"
                    int sep = payload.indexOf("|");
                    String gameName = payload.substring(0, sep);
                    int startIndex = Integer.parseInt(payload.substring(sep + 1));
                    // Requests 10 entries, starting at startIndex, for the named game.
                    DataInputStream dis =
                            HighScoreClient.getHighScore(startIndex, 10, gameName);
                    if (dis != null) {
                        IndexTable table = new IndexTable();
                        // A load result above -1 counts as success, and the table is delivered.
                        // The continue skips the fallback. Any other outcome, including a null
                        // stream, ends in callback.start().
                        if (table.load(dis) > -1 && !stopped) {
                            callback.setState(table);
                            continue;
                        }
                    }
                    if (!stopped) {
                        callback.start();
                    }

                } else if (type == TYPE_NICKNAME) {
                    StringBuffer nameOut = new StringBuffer();
                    int result = HighScoreClient.lookupUserProp("nickname", nameOut);
                    if (!stopped) {
                        // A positive result means a nickname was found, and its text is passed on.
                        // Otherwise the result code itself goes to selectItem.
                        if (result > 0) {
                            callback.setTitle(nameOut.toString());
                        } else {
                            callback.selectItem(result);
                        }
                    }

                } else if (type == TYPE_SET_NICKNAME) {
                    // No callback runs for this kind, and the return value of setUserProp is
                    // ignored.
                    HighScoreClient.setUserProp("nickname", payload);
                    continue;

                } else if (type == TYPE_RECOMMEND) {
                    Vector games = fetchRecommendations();
                    if (!stopped) {
                        // A successful but empty response still calls setItems with an empty
                        // Vector. Only a failed request, which returns null, calls showMenu.
                        if (games != null) {
                            callback.setItems(games);
                        } else {
                            callback.showMenu();
                        }
                    }

                } else if (type == TYPE_USER_STATS) {
                    Hashtable props = fetchUserStats(payload);
                    if (!stopped && props != null && props.size() != 0) {
                        // The fetched stats are not used further
                        if (!payload.equals("") && payload != null) {
                            payload.equals("GLOBAL_VIEW");
                        }
                    }
                    continue;

                } else if (type == TYPE_SUBMIT) {
                    StringBuffer realNameOut = new StringBuffer();
                    // Parse payload: "score|name|passwd"
                    int sepA = payload.indexOf("|");
                    // The search for the second pipe starts just after the first. For
                    // "1200|ann|pw", sepA is 4 and sepB is 8, giving score 1200, name "ann" and
                    // passwd "pw". For "1200|ann", sepB is -1 and there is no password.
                    int sepB = payload.indexOf("|", sepA + 1);
                    int score = Integer.parseInt(payload.substring(0, sepA));
                    String name;
                    String passwd = null;
                    if (sepB != -1) {
                        name = payload.substring(sepA + 1, sepB);
                        passwd = payload.substring(sepB + 1);
                    } else {
                        name = payload.substring(sepA + 1);
                    }
                    int rank = HighScoreClient.addHighScore(score, name, passwd,
                                                            realNameOut);
                    if (!stopped) {
                        // Any rank of zero or more counts as success and is sent with the name the
                        // client filled in. A negative rank calls stop() on the listener instead.
                        if (rank >= 0) {
                            callback.sendText(rank, realNameOut.toString());
                        } else {
                            callback.stop();
                        }
                    }

                } else if (type == TYPE_REGISTER) {
                    // Parse payload: "displayName" or "displayName|passwd"
                    int pipeIdx = payload.lastIndexOf('|');
                    String displayName = payload;
                    String passwd = null;
                    // For "bob|pw", lastIndexOf gives 3, so the display name is "bob" and the
                    // password is "pw". Without a pipe the whole payload is the name. A pipe at
                    // index 0 is not treated as a separator.
                    if (pipeIdx > 0) {
                        displayName = payload.substring(0, pipeIdx);
                        passwd = payload.substring(pipeIdx + 1);
                    }
                    StringBuffer realNameOut = new StringBuffer();
                    int result = HighScoreClient.registerUser(displayName, passwd,
                                                              realNameOut);
                    if (!stopped) {
                        String realName = realNameOut.toString();
                        // A positive result shows a dialog with both the requested name and the
                        // name filled in by the client. Otherwise that filled-in text and the
                        // result code go to showStatus.
                        if (result > 0) {
                            callback.showDialog(displayName, realName);
                        } else {
                            callback.showStatus(realName, result);
                        }
                    } else {
                        // Unlike the other kinds, registration still reports to the listener after
                        // stop(), using a fixed message and the client's result code.
                        callback.showStatus("General network error. "
                            + "Please try to register again later.", result);
                    }

                } else if (type == TYPE_REPORT) {
                    // Parse payload: "rating" or "rating|comment"
                    int rroot = payload.indexOf("|");
                    int rating;
                    String comment = null;
                    // "4|fun" gives rating 4 and comment "fun", while "4" gives rating 4 and a
                    // null comment.
                    if (rroot != -1) {
                        rating = Integer.parseInt(payload.substring(0, rroot));
                        comment = payload.substring(rroot + 1);
                    } else {
                        rating = Integer.parseInt(payload);
                    }
                    int result = HighScoreClient.rateGame(rating, comment);
                    if (!stopped) {
                        // On success the rating is passed back to setScreen; otherwise hideMenu is
                        // called.
                        if (result > 0) {
                            callback.setScreen(rating);
                        } else {
                            callback.hideMenu();
                        }
                    }
                }

            } catch (Throwable t) {
                // Swallow all errors to keep the worker alive
            }
        }
    }

    // ------------------------------------------------------------------
    // User stats fetch
    // ------------------------------------------------------------------

    private static Hashtable fetchUserStats(String location) {
        // Posts the request name and location as UTF strings, then reads an int status. A positive
        // status is followed by a count and that many key/value UTF pairs. A status of zero or
        // less, or any exception, gives null.
        HttpConnection httpConn = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        Hashtable props = null;
        try {
            httpConn = ServerLink.openConnection();
            dos = ServerLink.openPostStream(httpConn, 1);
            dos.writeUTF("M7GetUserStats");
            dos.writeUTF(location);
            dis = ServerLink.readResponse(httpConn);
            int status = dis.readInt();
            if (status > 0) {
                int count = dis.readInt();
                // A negative count makes the Hashtable constructor throw IllegalArgumentException,
                // which the catch below turns into null.
                props = new Hashtable(count);
                for (int i = 0; i < count; i++) {
                    String key = dis.readUTF();
                    String val = dis.readUTF();
                    props.put(key, val);
                }
            }
        } catch (Exception e) {
            // A partly filled table is discarded, so callers get either the complete map or null.
            props = null;
        } finally {
            // Streams are closed before the connection. Each close failure is ignored so that the
            // remaining closes still run.
            if (dos != null) {
                try { dos.close(); } catch (IOException e) {}
            }
            if (dis != null) {
                try { dis.close(); } catch (IOException e) {}
            }
            if (httpConn != null) {
                try { ((Connection) httpConn).close(); } catch (IOException e) {}
            }
        }
        return props;
    }

    // ------------------------------------------------------------------
    // Recommended games fetch
    // ------------------------------------------------------------------

    /**
     * Fetch recommended games from the server.
     *
     * @return Vector of strings read from the response,
     *         or null if the request failed.
     */
    private static Vector fetchRecommendations() {
        HttpConnection httpConn = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        Vector pairs = null;
        try {
            httpConn = ServerLink.openConnection();
            dos = ServerLink.openPostStream(httpConn, 1);
            dos.writeUTF("M7RecommendGame");
            dis = ServerLink.readResponse(httpConn);
            // Only a positive status produces a Vector, and any other status returns null. A count
            // of 0 gives an empty Vector, which run() treats as success.
            int status = dis.readInt();
            if (status > 0) {
                int count = dis.readInt();
                pairs = new Vector(count);
                for (int i = 0; i < count; i++) {
                    String id = dis.readUTF();
                    pairs.addElement(id);
                }
            }
        } catch (Exception e) {
            // Partial results are discarded, so callers get either the full list or null.
            pairs = null;
        } finally {
            if (dos != null) {
                try { dos.close(); } catch (IOException e) {}
            }
            if (dis != null) {
                try { dis.close(); } catch (IOException e) {}
            }
            if (httpConn != null) {
                try { ((Connection) httpConn).close(); } catch (IOException e) {}
            }
        }
        return pairs;
    }
}
