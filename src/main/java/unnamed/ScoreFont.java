/*
 * Combines two jobs in one class: a background worker that sends score-service requests over HTTP
 * and hands each result to a GameCanvas2 callback, and bitmap-font and frame-sheet drawing with
 * fixed-point math helpers. A synchronized request method appends one entry to each of four
 * parallel vectors and wakes the worker thread started by the boolean constructor. run() then
 * removes the head entry of each vector, does the network exchange outside the lock, and calls a
 * callback unless stop() has set stopped. Each exchange goes through openConnection, openRequest
 * for the common header, a command string, and openResponse, which buffers the reply and skips its
 * header. A text font wraps an inner frame sheet and finds each character's frame by its position
 * in charset, while init must set app before any request runs and initSineTable must run before
 * sin or cos.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unity.Bundlet;

public final class ScoreFont implements Runnable {

    /**
     * Nickname request operation code.
     */
    private static final Integer OP_NICKNAME = new Integer(-2);

    /**
     * Registration operation code.
     */
    private static final Integer OP_REGISTER = new Integer(-6);

    /**
     * Add score operation code (alternate format).
     */
    private static final Integer OP_ADD_SCORE_ALT = new Integer(-8);

    /**
     * run() matches these codes with intValue(), so only their numeric values matter and each code
     * must be distinct.
     */
    private static final Integer OP_RATE_GAME = new Integer(-4);

    private static final Integer OP_ADD_SCORE = new Integer(-7);

    private static final Integer OP_HIGH_SCORES = new Integer(-1);

    private static final Integer OP_RECOMMEND = new Integer(-5);

    /**
     * Extra pixels added after each glyph's width in drawChar; drawChars subtracts one spacing at
     * the end, so there is no trailing gap.
     */
    private int spacing;

    /**
     * Inner frame sheet built by the four-argument constructor; it holds the glyph image and
     * metrics, and its frame index for a character is that character's position in charset.
     */
    private ScoreFont font;

    /**
     * Holds 256 entries once initSineTable has run; it stays null until then, so sin and cos must
     * not be called earlier.
     */
    private static int[] sineTable;

    /**
     * Monotonically increasing request counter.
     */
    private static int requestCount;

    /**
     * Source of every application property read by openConnection and openRequest; it is set by
     * init and dereferenced on each request.
     */
    public static Bundlet app;

    /**
     * Sent as a UTF string in the header of every request that openRequest writes.
     */
    public static String userId = "";

    /**
     * Queue of operation codes.
     */
    private Vector opQueue;

    /**
     * Queue of result handlers.
     */
    private Vector handlerQueue;

    /**
     * Queue of request payloads.
     */
    private Vector dataQueue;

    /**
     * Queue of request sequence numbers.
     */
    private Vector seqQueue;

    /**
     * Named entries filled by loadEntries, looked up by indexOfName and getSubImage; null until
     * loadEntries has succeeded.
     */
    private ScoreFont[] subImages;

    /**
     * On an entry these are unsigned byte values from loadEntries; on a high-score result they
     * hold the first int of each row.
     */
    public int[] ids;

    public GameScreen renderer;

    public String[] labels;

    /**
     * In loadMetrics this is the unsigned header byte; a text font sets it to glyph 0's height, or
     * to 0 on a failed load; a high-score result stores its row count here.
     */
    public int lineHeight;

    /**
     * For a text font this maps each character to a frame index by position; for an entry from
     * loadEntries it holds the entry's name, which indexOfName compares.
     */
    public String charset;

    public String[] names;

    public Image image;

    /**
     * Number of frames after loadMetrics; a text font sets it to -1 and drawChars compares it with
     * each char code.
     */
    public int glyphCount;

    /**
     * On a high-score result these hold the third field of each row.
     */
    public int[] offsets;

    /**
     * Per-frame draw offsets: xs is applied only while stopped is true, whereas ys is always added
     * by yAt; translate shifts both arrays.
     */
    public short[] xs;

    /**
     * When positive, drawChars advances by this many pixels per character instead of the glyph's
     * width.
     */
    public int fixedWidth;

    public short[] ys;

    public short[] widths;

    public short[] heights;

    /**
     * srcXs and srcYs give the top-left corner of each frame's rectangle inside image.
     */
    public short[] srcXs;

    public short[] srcYs;

    /**
     * Shared by every caller of randomBelow and randomRange.
     */
    private static final Random random = new Random();

    /**
     * Stops the request worker; on a frame sheet it also switches on the
     * per-frame offsets used by adjustX().
     */
    public volatile boolean stopped;

    /**
     * Each request method runs under the instance lock and appends to all four vectors in the same
     * order, so index 0 of each always belongs to one request; notify() wakes the worker if it is
     * waiting.
     */
    public synchronized void requestNickname(GameCanvas2 handler) {
        opQueue.addElement(OP_NICKNAME);
        handlerQueue.addElement(handler);
        dataQueue.addElement(null);
        // requestCount is static, so sequence numbers are counted across every instance;
        // pre-increment makes the first request number 1.
        seqQueue.addElement(new Integer(++requestCount));
        notify();
    }

    public synchronized void requestRecommendedGames(GameCanvas2 handler) {
        opQueue.addElement(OP_RECOMMEND);
        handlerQueue.addElement(handler);
        dataQueue.addElement(null);
        seqQueue.addElement(new Integer(++requestCount));
        notify();
    }

    /**
     * Only the game id is queued; the worker still accepts an optional text after a '|' for this
     * code.
     */
    public synchronized void requestRateGame(int gameId, String userName, GameCanvas2 handler) {
        opQueue.addElement(OP_RATE_GAME);
        handlerQueue.addElement(handler);
        String data = Integer.toString(gameId);
        dataQueue.addElement(data);
        seqQueue.addElement(new Integer(++requestCount));
        notify();
    }

    /**
     * Returns the sequence number just assigned, read while the lock is still held.
     */
    public synchronized int queueAddHighScore(int i, String s, GameCanvas2 listener) {
        opQueue.addElement(OP_ADD_SCORE_ALT);
        handlerQueue.addElement(listener);
        // Packs the payload as "score|text"; for example 120 and "bob" become "120|bob". If the
        // text contains a '|', the worker treats everything after it as a separate extra value.
        String combined = String.valueOf(i) + "|" + s;
        dataQueue.addElement(combined);
        seqQueue.addElement(new Integer(++requestCount));
        notify();
        return requestCount;
    }

    /**
     * A null extra leaves a two-part payload such as "120|bob"; a non-null one gives "120|bob|x".
     * Concatenating a null nickname yields the text "null".
     */
    public synchronized int queueAddHighScoreWithName(int score, String nickname, String extra, GameCanvas2 handler) {
        opQueue.addElement(OP_ADD_SCORE);
        handlerQueue.addElement(handler);
        String data = String.valueOf(score) + "|" + nickname;
        if (extra != null) {
            data = data + "|" + extra;
        }
        dataQueue.addElement(data);
        seqQueue.addElement(new Integer(++requestCount));
        notify();
        return requestCount;
    }

    /**
     * With s1 present the payload is "s|s1"; the worker splits at the last '|', so s may contain
     * '|' but s1 may not, and an s containing '|' is split even when s1 is null.
     */
    public synchronized void requestRegisterUser(String s, String s1, GameCanvas2 handler) {
        opQueue.addElement(OP_REGISTER);
        handlerQueue.addElement(handler);
        if (s1 != null) {
            s = (new StringBuffer()).append(s).append("|").append(s1).toString();
        }
        dataQueue.addElement(s);
        seqQueue.addElement(new Integer(++requestCount));
        notify();
    }

    /**
     * Payload is "s|i"; the worker splits at the first '|' and parses the rest as the list
     * parameter.
     */
    public synchronized void requestHighScores(String s, int i, GameCanvas2 handler) {
        opQueue.addElement(OP_HIGH_SCORES);
        handlerQueue.addElement(handler);
        dataQueue.addElement((new StringBuffer()).append(s).append("|").append(String.valueOf(i)).toString());
        seqQueue.addElement(new Integer(++requestCount));
        notify();
    }

    /**
     * Worker loop: it takes one request at a time, performs its HTTP exchange, and reports through
     * the queued handler. It ends when stop() is called, either at the top of the loop or while
     * waiting.
     */
    public void run() {
        int code;
        String s;
        GameCanvas2 gamecanvas2;
        do {
            // Checking here lets a stop that arrives during a network exchange end the loop before
            // the next request is taken.
            if (stopped) {
                break;
            }
            // The lock is held only while taking the request out of the queue, so callers can keep
            // enqueueing during the slow network work below.
            synchronized (this) {
                // The loop re-checks the queue after every wake, since notify() also comes from
                // stop() and an interrupt ends wait() without a request.
                for (; opQueue.size() == 0; ) {
                    try {
                        wait();
                    } catch (InterruptedException interruptedexception) {
                    }
                    if (stopped) {
                        return;
                    }
                }

                // Each of the four vectors gives up its head element together, which keeps them
                // aligned for the next request.
                code = ((Integer) opQueue.elementAt(0)).intValue();
                gamecanvas2 = (GameCanvas2) handlerQueue.elementAt(0);
                s = (String) dataQueue.elementAt(0);
                ((Integer) seqQueue.elementAt(0)).intValue();
                opQueue.removeElementAt(0);
                handlerQueue.removeElementAt(0);
                dataQueue.removeElementAt(0);
                seqQueue.removeElementAt(0);
            }
            // Nickname lookup: status int then a UTF string. If openResponse returns null for a
            // non-200 reply, or an I/O error occurs, the catch leaves the status at 0, so
            // onNicknameFailed(0) is called.
            if (code == OP_NICKNAME.intValue()) {
                DataInputStream datainputstream1 = null;
                DataOutputStream dataoutputstream = null;
                int byte0 = 0;
                javax.microedition.io.HttpConnection httpconnection1 = null;
                StringBuffer stringbuffer = new StringBuffer();
                try {
                    javax.microedition.io.HttpConnection httpconnection = openConnection();
                    httpconnection1 = httpconnection;
                    // The 1 passed to openRequest is written as the last header int; every request
                    // in this class passes 1.
                    DataOutputStream dataoutputstream1 = openRequest(httpconnection, 1);
                    dataoutputstream = dataoutputstream1;
                    dataoutputstream1.writeUTF("LookupUserProp");
                    dataoutputstream1.writeUTF("nickname");
                    DataInputStream datainputstream2 = openResponse(httpconnection);
                    datainputstream1 = datainputstream2;
                    byte0 = datainputstream2.readInt();
                    stringbuffer.append(datainputstream2.readUTF());
                } catch (Exception exception) {
                } finally {
                    closeQuietly(datainputstream1, dataoutputstream, httpconnection1);
                }
                if (!stopped) {
                    // Only a positive status counts as success; zero or negative is passed to the
                    // failure callback unchanged.
                    if (byte0 > 0) {
                        gamecanvas2.onNickname(stringbuffer.toString());
                    } else {
                        gamecanvas2.onNicknameFailed(byte0);
                    }
                }
                continue;
            }
            // Splits at the last '|' to recover the optional second value; without a '|' only the
            // single value is written after the command.
            if (code == OP_REGISTER.intValue()) {
                String s6 = null;
                // For example "alice|pw" gives s = "alice" and s6 = "pw".
                int i = s.lastIndexOf('|');
                if (i >= 0) {
                    s6 = s.substring(i + 1);
                    s = s.substring(0, i);
                }
                int k = 0;
                javax.microedition.io.HttpConnection httpconnection2 = null;
                DataOutputStream dataoutputstream2 = null;
                StringBuffer stringbuffer1 = new StringBuffer();
                DataInputStream datainputstream3 = null;
                try {
                    javax.microedition.io.HttpConnection httpconnection3 = openConnection();
                    httpconnection2 = httpconnection3;
                    DataOutputStream dataoutputstream3 = openRequest(httpconnection3, 1);
                    dataoutputstream2 = dataoutputstream3;
                    dataoutputstream3.writeUTF("REGISTERUSER");
                    dataoutputstream3.writeUTF(s);
                    if (s6 != null) {
                        dataoutputstream3.writeUTF(s6);
                    }
                    DataInputStream datainputstream4 = openResponse(httpconnection3);
                    datainputstream3 = datainputstream4;
                    k = datainputstream4.readInt();
                    stringbuffer1.append(datainputstream4.readUTF());
                } catch (Exception exception1) {
                } finally {
                    closeQuietly(datainputstream3, dataoutputstream2, httpconnection2);
                }
                if (!stopped) {
                    String s9 = stringbuffer1.toString();
                    if (k > 0) {
                        gamecanvas2.onRegistered(s9);
                    } else {
                        gamecanvas2.onRegisterFailed(s9, k);
                    }
                }
                continue;
            }
            // Both score codes parse "score|nick[|extra]" the same way and send it through
            // addHighScore; this one passes the server's message to its success callback.
            if (code == OP_ADD_SCORE.intValue()) {
                final StringBuffer msgBuffer = new StringBuffer();
                // idx2 searches from just past the first '|', so "120|bob|x" gives idx1 = 3, idx2
                // = 7, nick "bob" and extra "x".
                final int idx1 = s.indexOf("|");
                final int idx2 = s.indexOf("|", idx1 + 1);
                final int score = Integer.parseInt(s.substring(0, idx1));
                String nick = "";
                String extra = null;
                if (idx2 != -1) {
                    nick = s.substring(idx1 + 1, idx2);
                    extra = s.substring(idx2 + 1);
                } else {
                    nick = s.substring(idx1 + 1);
                }
                // addHighScore returns -1 on any network failure, so a negative value here selects
                // onScoreFailed.
                int result = addHighScore(score, nick, extra, msgBuffer);

                if (!stopped) {
                    if (result >= 0) {
                        gamecanvas2.onScoreAddedWithName(msgBuffer.toString());
                    } else {
                        gamecanvas2.onScoreFailed();
                    }
                }
                continue;
            }
            // Same parsing and request as the code above; here the handler is called only on a
            // non-negative result, and no callback is made otherwise.
            if (code == OP_ADD_SCORE_ALT.intValue()) {
                final StringBuffer msgBuffer = new StringBuffer();

                final int firstSep = s.indexOf("|");
                final int secondSep = s.indexOf("|", firstSep + 1);

                final int score = Integer.parseInt(s.substring(0, firstSep));
                String extra = null;
                String nickname = "";
                if (secondSep != -1) {
                    nickname = s.substring(firstSep + 1, secondSep);
                    extra = s.substring(secondSep + 1);
                } else {
                    nickname = s.substring(firstSep + 1);
                }

                int result = addHighScore(score, nickname, extra, msgBuffer);
                // A stop that arrives during the request also suppresses the callback.
                if (!stopped && result >= 0) {
                    gamecanvas2.onScoreAdded();
                }
                continue;
            }
            // The game id is written as an int; text after a '|' is sent as an extra UTF string
            // only when present.
            if (code == OP_RATE_GAME.intValue()) {
                String s4 = null;
                int byte1;
                // For example "7" gives id 7 with no text, and "7|great" gives id 7 and "great".
                if (s.indexOf("|") != -1) {
                    byte1 = Integer.parseInt(s.substring(0, s.indexOf("|")));
                    s4 = s.substring(s.indexOf("|") + 1);
                } else {
                    byte1 = Integer.parseInt(s);
                }
                int byte2 = 0;
                DataOutputStream dataoutputstream4 = null;
                javax.microedition.io.HttpConnection httpconnection4 = null;
                DataInputStream datainputstream5 = null;
                try {
                    javax.microedition.io.HttpConnection httpconnection5 = openConnection();
                    httpconnection4 = httpconnection5;
                    DataOutputStream dataoutputstream5 = openRequest(httpconnection5, 1);
                    dataoutputstream4 = dataoutputstream5;
                    dataoutputstream5.writeUTF("RATEGAME");
                    dataoutputstream5.writeInt(byte1);
                    if (s4 != null) {
                        dataoutputstream5.writeUTF(s4);
                    }
                    DataInputStream datainputstream6 = openResponse(httpconnection5);
                    datainputstream5 = datainputstream6;
                    byte2 = datainputstream6.readInt();
                } catch (Exception exception2) {
                } finally {
                    closeQuietly(datainputstream5, dataoutputstream4, httpconnection4);
                }
                if (!stopped) {
                    if (byte2 > 0) {
                        gamecanvas2.onRated();
                    } else {
                        gamecanvas2.onRateFailed();
                    }
                }
                continue;
            }
            // This branch closes its streams inline rather than through closeQuietly; the order is
            // output, input, then connection.
            if (code == OP_RECOMMEND.intValue()) {
                Vector games = null;
                javax.microedition.io.HttpConnection httpconnection6 = null;
                DataOutputStream dataoutputstream6 = null;
                DataInputStream datainputstream7 = null;
                try {
                    javax.microedition.io.HttpConnection httpconnection7 = openConnection();
                    httpconnection6 = httpconnection7;
                    DataOutputStream dataoutputstream7 = openRequest(httpconnection7, 1);
                    dataoutputstream6 = dataoutputstream7;
                    dataoutputstream7.writeUTF("M7RecommendGame");
                    DataInputStream datainputstream8 = openResponse(httpconnection7);
                    datainputstream7 = datainputstream8;
                    // A positive status is followed by a count and that many UTF strings; a status
                    // of 0 or less leaves games null, and so does any exception, which leads to
                    // onRecommendFailed.
                    int l = datainputstream8.readInt();
                    if (l > 0) {
                        int i2 = datainputstream8.readInt();
                        games = new Vector(i2);
                        int i1 = 0;
                        for (; i1 < i2; i1++) {
                            games.addElement(datainputstream8.readUTF());
                        }

                    }
                } catch (Exception exception3) {
                    games = null;
                } finally {
                    if (dataoutputstream6 != null) {
                        try {
                            dataoutputstream6.close();
                        } catch (IOException ioexception) {
                        }
                    }
                    if (datainputstream7 != null) {
                        try {
                            datainputstream7.close();
                        } catch (IOException ioexception1) {
                        }
                    }
                    if (httpconnection6 != null) {
                        try {
                            httpconnection6.close();
                        } catch (IOException localioexception1) {
                        }
                    }
                }
                if (!stopped) {
                    if (games != null) {
                        gamecanvas2.onRecommended(games);
                    } else {
                        gamecanvas2.onRecommendFailed();
                    }
                }
                continue;
            }
            // Requests a score list: after the command come the list parameter, the fixed row
            // limit 10 and the nickname.
            if (code == OP_HIGH_SCORES.intValue()) {
                final int idx = s.indexOf("|");
                String nick = s.substring(0, idx);
                final int listParam = Integer.parseInt(s.substring(idx + 1));
                DataOutputStream dos = null;
                HttpConnection httpConn = null;
                DataInputStream dis = null;
                DataInputStream response = null;
                try {
                    final HttpConnection open = openConnection();
                    httpConn = open;
                    final DataOutputStream open2 = openRequest(open, 1);
                    dos = open2;
                    open2.writeUTF("getHighScore");
                    open2.writeInt(listParam);
                    open2.writeInt(10);
                    if (nick == null) {
                        nick = "";
                    }
                    open2.writeUTF(nick);
                    final DataInputStream openResponse = openResponse(open);
                    dis = openResponse;
                    response = openResponse;
                    // A negative status closes the buffered reply and reports failure; the reply
                    // body is kept only on a status of 0 or more.
                    if (openResponse.readInt() < 0) {
                        openResponse.close();
                        response = null;
                    }
                } catch (final Exception ex) {
                    // On failure everything is closed here, and dos and httpConn are nulled so the
                    // finally block does not close them a second time.
                    response = null;
                    closeQuietly(dis, dos, httpConn);
                    dos = null;
                    httpConn = null;
                } finally {
                    // the response stream stays open; it is read below
                    closeQuietly(null, dos, httpConn);
                }

                // The reply is already held in memory by openResponse, so it can be parsed after
                // the connection has been closed.
                if (response != null) {
                    final ScoreFont iefont = new ScoreFont();
                    int scores;
                    try {
                        // Body layout: UTF, int, int (kept in glyphCount), int, then the row count
                        // and each row as int, UTF, int, UTF.
                        response.readUTF();
                        response.readInt();
                        iefont.glyphCount = response.readInt();
                        response.readInt();
                        scores = response.readInt();
                        // A fresh ScoreFont has lineHeight 0, so arrays are allocated only for a
                        // positive count; a count of 0 leaves them null, and the loop below does
                        // not run.
                        if (scores > iefont.lineHeight) {
                            iefont.ids = new int[scores];
                            iefont.names = new String[scores];
                            iefont.offsets = new int[scores];
                            iefont.labels = new String[scores];
                        }
                        // A negative count makes the loop skip, but scores stays below 0, so the
                        // failure callback runs.
                        iefont.lineHeight = scores;
                        for (int j = 0; j < iefont.lineHeight; ++j) {
                            iefont.ids[j] = response.readInt();
                            iefont.names[j] = response.readUTF();
                            iefont.offsets[j] = response.readInt();
                            iefont.labels[j] = null;
                            iefont.labels[j] = response.readUTF();
                        }

                    } catch (IOException e) {
                        scores = -1;
                    } finally {
                        try {
                            response.close();
                        } catch (final IOException ex2) {
                        }
                    }
                    // Success needs a count of 0 or more and no read error; the continue skips the
                    // failure callback below.
                    if (scores > -1 && !stopped) {
                        gamecanvas2.onHighScores(iefont);
                        continue;
                    }
                }
                // Reached when the reply was missing or rejected, or when its parsing failed.
                if (!stopped) {
                    gamecanvas2.onHighScoresFailed();
                }
            }
        } while (true);
    }

    /**
     * Frame metrics layout: short frame count, one skipped short, unsigned byte lineHeight,
     * unsigned byte fixedWidth, then 10 bytes per frame. Returns false on any Throwable, including
     * a missing resource; fields read before the failure keep their new values.
     */
    public boolean loadMetrics(String s) {
        boolean flag = false;
        try {
            DataInputStream datainputstream = GameScreen.openResourceStream(s);
            try {
                // A count of 3, for example, means 30 bytes of frame records follow the 6-byte
                // header.
                glyphCount = datainputstream.readShort();
                datainputstream.readShort();
                lineHeight = datainputstream.readByte() & 255;
                fixedWidth = datainputstream.readByte() & 255;
                // All six arrays have glyphCount entries, which translate and the frame accessors
                // rely on.
                xs = new short[glyphCount];
                ys = new short[glyphCount];
                widths = new short[glyphCount];
                heights = new short[glyphCount];
                srcXs = new short[glyphCount];
                srcYs = new short[glyphCount];
                for (int i = 0; i < glyphCount; i++) {
                    xs[i] = datainputstream.readShort();
                    ys[i] = datainputstream.readShort();
                    widths[i] = (short) (datainputstream.readByte() & 255);
                    heights[i] = (short) (datainputstream.readByte() & 255);
                    srcXs[i] = datainputstream.readShort();
                    srcYs[i] = datainputstream.readShort();
                }

                flag = true;
            } finally {
                datainputstream.close();
            }
        } catch (Throwable throwable1) {
        }
        return flag;
    }

    /**
     * Entry layout: a signed count byte, then for each entry a UTF name, short glyphCount, short
     * fixedWidth, an unsigned id count, the ids as unsigned bytes, an unsigned label count and
     * (index byte, UTF) pairs. Any Throwable gives false.
     */
    private boolean loadEntries(String s) {
        try {
            DataInputStream datainputstream = GameScreen.openResourceStream(s);
            try {
                // This count is not made unsigned, so a byte above 127 is negative and the array
                // allocation throws, which returns false.
                int i = datainputstream.readByte();
                subImages = new ScoreFont[i];
                for (int j = 0; j < i; j++) {
                    String name = datainputstream.readUTF();
                    ScoreFont entry = new ScoreFont(name);
                    entry.glyphCount = datainputstream.readShort();
                    entry.fixedWidth = datainputstream.readShort();
                    // Adding 256 maps a signed byte back to 0..255; for example a byte of -1
                    // becomes 255.
                    int idCount = datainputstream.readByte();
                    if (idCount < 0) {
                        idCount += 256;
                    }
                    entry.ids = new int[idCount];
                    for (int l = 0; l < idCount; l++) {
                        int id = datainputstream.readByte();
                        if (id < 0) {
                            id += 256;
                        }
                        entry.ids[l] = id;
                    }

                    int labelCount = datainputstream.readByte();
                    if (labelCount < 0) {
                        labelCount += 256;
                    }
                    // Labels are stored by their own index, so entries without a label stay null;
                    // an index of idCount or more throws and fails the whole load.
                    if (labelCount > 0) {
                        entry.labels = new String[idCount];
                        for (int k1 = 0; k1 < labelCount; k1++) {
                            int labelIndex = datainputstream.readByte();
                            if (labelIndex < 0) {
                                labelIndex += 256;
                            }
                            String label = datainputstream.readUTF();
                            entry.labels[labelIndex] = label;
                        }

                    }
                    subImages[j] = entry;
                }

                return true;
            } finally {
                datainputstream.close();
            }
        } catch (Throwable throwable1) {
        }
        return false;
    }

    /**
     * Builds the 256-entry sine table from the quarter wave in /sin.bin,
     * mirrored for the second quarter and negated for the second half.
     */
    public static void initSineTable() {
        // If any read fails, the exception is swallowed; the table is left allocated, and entries
        // not yet filled stay 0.
        try {
            sineTable = new int[256];
            DataInputStream datainputstream = null;
            byte abyte0[] = new byte[128];
            try {
                datainputstream = GameScreen.openResourceStream("/sin.bin");
                // The resource must supply at least 128 bytes, which hold 64 values of two bytes
                // each.
                for (int i = 0; i < 128; i++) {
                    abyte0[i] = datainputstream.readByte();
                }
                int j = 0;
                int k = 256;
                // Pass 0 fills entries 0..127 and pass 1 fills 128..255 with the same values
                // negated.
                for (int l = 0; l < 2; l++) {
                    int i1 = 2;
                    int pos = 0;
                    for (int j1 = 0; j1 < 128; j1++) {
                        int k1;
                        // At entry 64 the step turns to -2; entry 64 holds 256 << 8 = 65536, and
                        // entries 65..127 reread values 63..1 in reverse.
                        if (j1 == 64) {
                            k1 = k << 8;
                            i1 = -i1;
                        } else {
                            k1 = (abyte0[pos] & 255) | ((abyte0[pos + 1] & 255) << 8);
                        }
                        // Each value is built low byte first, so bytes 0x10 and 0x02 give 0x0210 =
                        // 528.
                        if (l == 1) {
                            k1 = -k1;
                        }
                        pos += i1;
                        sineTable[j++] = k1;
                    }

                }

                return;
            } finally {
                // If the stream never opened, datainputstream is still null here, and the
                // resulting exception is taken by the outer catch.
                datainputstream.close();
                System.gc();
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Loads a PNG and overwrites the data and CRC of its PLTE chunk with the
     * palette read from a second resource.
     */
    public static Image loadAtlasImage(String s, String s1) {
        // Returns null on any Throwable, including a missing resource or a search that runs past
        // the end of the image bytes.
        byte abyte0[] = null;
        DataInputStream datainputstream = null;
        try {
            abyte0 = GameScreen.readResource(s);
            int i = 0;
            int j;
            byte abyte1[];
            try {
                DataInputStream datainputstream1 = GameScreen.openResourceStream(s1);
                datainputstream = datainputstream1;
                // j is the number of replacement data bytes; j + 4 bytes are read so that the 4
                // CRC bytes come last.
                j = datainputstream1.readInt();
                datainputstream1.readInt();
                abyte1 = new byte[j + 4];
                for (int k = 0; k < j + 4; k++) {
                    abyte1[k] = datainputstream1.readByte();
                }
            } catch (Throwable throwable) {
                datainputstream.close();
                throw throwable;
            }

            datainputstream.close();
            // Finds the first occurrence of the four chunk-type bytes; i then points at the first
            // of them.
            for (i = 0; abyte0[i] != 80 || abyte0[i + 1] != 76 || abyte0[i + 2] != 84 || abyte0[i + 3] != 69; i++) {
            }
            // Writing starts right after the chunk type, so the chunk's data and CRC are
            // overwritten in place; the array length never changes, and the chunk must already be
            // j bytes long.
            int l = i + 4;
            for (int i1 = 0; i1 < j; i1++) {
                abyte0[l++] = abyte1[i1];
            }

            // These four bytes replace the CRC that follows the j data bytes.
            abyte0[l++] = abyte1[j];
            abyte0[l++] = abyte1[j + 1];
            abyte0[l++] = abyte1[j + 2];
            abyte0[l++] = abyte1[j + 3];
            System.gc();
            return Image.createImage(abyte0, 0, abyte0.length);
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Sets up a POST and writes the header shared by every request; the caller then writes the
     * command and its arguments. The header is: int 90001, user value, device id int, game id int,
     * userId, int 0, then mode.
     */
    public static DataOutputStream openRequest(
            javax.microedition.io.HttpConnection conn, int mode
    ) throws IOException {
        conn.setRequestMethod("POST");
        String type = app.getAppProperty("UNITYCONTENTTYPE");
        if (type != null) {
            type = type.trim();
            if ("NONE".equals(type)) {
                type = null;
            }
        } else {
            type = "*/*";
        }
        if (type != null) {
            conn.setRequestProperty("content-type", type);
        }
        conn.setRequestProperty("accept", "*/*");
        DataOutputStream os = new DataOutputStream(
                conn.openOutputStream()
        );
        String userKey;
        // UNITYUSERTAG, when present, names the property whose value is sent; otherwise
        // UNITYUSERID is read.
        if (app.getAppProperty("UNITYUSERTAG") != null) {
            userKey = app.getAppProperty("UNITYUSERTAG").trim();
        } else {
            userKey = "UNITYUSERID";
        }
        // A missing or non-numeric UNITYDEVICEID throws at the write after next; run's catch
        // blocks then take their failure path.
        os.writeInt(90001);
        os.writeUTF(app.getAppProperty(userKey).trim());
        os.writeInt(Integer.parseInt(
                app.getAppProperty("UNITYDEVICEID").trim()
        ));
        // Unlike the device id, a missing or unparseable UNITYGAMEID falls back to -1 instead of
        // failing the request.
        int gameId = -1;
        try {
            String gameProp = app.getAppProperty("UNITYGAMEID");
            if (gameProp != null) {
                gameId = Integer.parseInt(gameProp.trim());
            }
        } catch (Exception e) {
            gameId = -1;
        }
        os.writeInt(gameId);
        os.writeUTF(userId);
        os.writeInt(0);
        os.writeInt(mode);
        return os;
    }

    /**
     * Null arguments are skipped and each close error is swallowed, so one failure does not stop
     * the other closes; the order is output, input, then connection.
     */
    public static void closeQuietly(
            DataInputStream is,
            DataOutputStream os,
            HttpConnection conn
    ) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
            }
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Draws chars start..start+length-1 left to right and returns the x just past the text minus
     * one spacing. With a null Graphics it only measures, which the anchor handling and
     * measureChars both use.
     */
    public int drawChars(
            Graphics g,
            char text[],
            int start,
            int length,
            int x,
            int y,
            int anchor
    ) {
        int i = start;
        if (g != null) {
            // Masking keeps bits 1, 4 and 8; value 1 centres the text and 8 right-aligns it, while
            // other combinations draw from x unchanged. The width is measured with x = 0 and
            // anchor 4, so the measuring call does not recurse.
            switch (anchor & 0xd) {
                case 1: {
                    x -= drawChars(null, text, start, length, 0, y, 4) / 2;
                    break;
                }
                case 8: {
                    x -= drawChars(null, text, start, length, 0, y, 4);
                    break;
                }
            }
        }

        // For example, glyph widths 5 and 6 with spacing 1 advance x by 6 and then 7, giving 13;
        // the method returns 12.
        for (; i < start + length; ) {
            char c = text[i];
            int j = drawChar(g, c, x, y);
            // A text font sets glyphCount to -1, which no char equals, so there any positive
            // fixedWidth replaces every advance, spaces included.
            if (fixedWidth > 0 && c != glyphCount) {
                j = fixedWidth;
            }
            x += j;
            i++;
        }

        return x - spacing;
    }

    /**
     * Builds a text font: the inner frame sheet gets the image and metrics, and its offsets are
     * shifted so frame 0 sits at the origin. On a missing image or failed metrics, lineHeight
     * becomes 0 and the inner sheet keeps no image.
     */
    public ScoreFont(String imagePath, String metricsPath, String characters, int spacing) {
        charset = characters;
        this.spacing = spacing;
        final Image image = GameScreen.loadImage(imagePath);
        font = new ScoreFont((GameScreen) AppMidlet.getGameScreen());
        if (image == null || !font.loadMetrics(metricsPath)) {
            lineHeight = 0;
        } else {
            font.image = image;
            // The inner sheet starts with stopped true, so adjustX returns xs[0] here; translate
            // then makes frame 0's offsets zero.
            final int adjustX = font.adjustX(0, 0, false);
            final int yAt = font.yAt(0, 0);
            font.translate(adjustX, yAt);
            // Once stopped is false, adjustX no longer adds x offsets for this sheet, so glyphs
            // are placed by their y offsets alone.
            font.stopped = false;
            // With a null Graphics, drawChar only computes widths, so this pass draws nothing.
            for (int i = 0; i < characters.length(); ++i) {
                drawChar(null, characters.charAt(i), 0, 0);
            }

            // The font's line height is taken from frame 0, the first character of charset.
            lineHeight = font.getHeight(0);
        }
        // Set last, so the glyphCount test in drawChars applies to every char.
        this.glyphCount = -1;
    }

    /**
     * Returns the advance for one character and draws it when graphics is non-null.
     */
    public int drawChar(final Graphics graphics, final char c, final int n, final int n2) {
        // Space and no-break space are never drawn; they advance by frame 0's width with no
        // spacing added.
        if (c == ' ' || c == '\u00a0') {
            return font.getWidth(0);
        }
        // A character missing from charset draws nothing and advances 0.
        final int index = charset.indexOf(c);
        if (index == -1) {
            return 0;
        }
        // The spacing is counted in the advance whether or not anything is drawn.
        final int n3 = font.getWidth(index) + spacing;
        if (graphics != null) {
            font.drawFrameMirrored(graphics, index, n, n2, false);
        }
        return n3;
    }

    /**
     * Sends one score with a nickname and an extra string, appends the server message to
     * stringbuffer, and returns the status int. It returns -1 when the request fails before a
     * status is read.
     */
    public static int addHighScore(int i, String s, String s1, StringBuffer stringbuffer) {
        int j = -1;
        DataOutputStream dataoutputstream = null;
        javax.microedition.io.HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        try {
            javax.microedition.io.HttpConnection httpconnection1 = openConnection();
            httpconnection = httpconnection1;
            DataOutputStream dataoutputstream1 = openRequest(httpconnection1, 1);
            dataoutputstream = dataoutputstream1;
            dataoutputstream1.writeUTF("addHighScore");
            dataoutputstream1.writeInt(i);
            // Null nickname and extra are sent as empty strings, so the request always has both
            // fields.
            if (s == null) {
                s = "";
            }
            dataoutputstream1.writeUTF(s);
            if (s1 == null) {
                s1 = "";
            }
            dataoutputstream1.writeUTF(s1);
            DataInputStream datainputstream1 = openResponse(httpconnection1);
            datainputstream = datainputstream1;
            // If openResponse returned null, this read throws, so j stays -1.
            j = datainputstream1.readInt();
            stringbuffer.append(datainputstream1.readUTF());
        } catch (Exception exception) {
        } finally {
            closeQuietly(datainputstream, dataoutputstream, httpconnection);
        }
        return j;
    }

    /**
     * Draws frame i without its stored offsets; a negative index draws nothing. Anchor bits add
     * up: 2 centres on both axes, 4 moves up by the height, 8 moves left by the width, and 0x10
     * centres horizontally.
     */
    public void drawFrame(Graphics g, int i, int x, int y, int anchor) {
        if (i >= 0) {
            short s = srcXs[i];
            short s1 = srcYs[i];
            short s2 = widths[i];
            short s3 = heights[i];
            // For example, width 10 and height 6 with anchor 2|4 move the frame by (-5, -9).
            if ((anchor & 2) != 0) {
                x -= s2 >> 1;
                y -= s3 >> 1;
            }
            if ((anchor & 4) != 0) {
                y -= s3;
            }
            if ((anchor & 8) != 0) {
                x -= s2;
            }
            if ((anchor & 0x10) != 0) {
                x -= s2 >> 1;
            }
            this.renderer.drawImageRegion(g, this.image, s, s1, s2, s3, x, y);

        }
    }

    /**
     * Draws frame n with its stored offsets applied through adjustX and yAt; a negative index
     * draws nothing.
     */
    public void drawFrameMirrored(final Graphics graphics, final int n, final int n2, final int n3, final boolean b) {
        if (n >= 0) {
            final short n4 = srcXs[n];
            final short n5 = srcYs[n];
            final short n6 = widths[n];
            final short n7 = heights[n];
            // With offset 3, width 10 and x 100, the frame is placed at 103, or at 100 - 3 - 10 =
            // 87 when b is true.
            final int adjustX = adjustX(n2, n, b);
            final int yAt = yAt(n3, n);
            renderer.drawImageRegion(graphics, image, n4, n5, n6, n7, adjustX, yAt);
        }
    }

    /**
     * Applies the x offset only while stopped is true; when b is true the offset is mirrored about
     * x by also subtracting the frame width.
     */
    public int adjustX(int n, int n2, boolean b) {
        if (stopped) {
            if (!b) {
                n += xs[n2];
            } else {
                n = n - xs[n2] - widths[n2];
            }
        }
        return n;
    }

    /**
     * Shifts every frame's offsets by (i, j); compound assignment truncates the results to short.
     */
    public void translate(int i, int j) {
        for (int k = 0; k < xs.length; k++) {
            xs[k] -= i;
            ys[k] -= j;
        }

    }

    /**
     * Linear search by entry name; loadEntries must have succeeded first, since subImages is read
     * without a null check.
     */
    public int indexOfName(String s) {
        int i = subImages.length;
        for (int j = 0; j < i; j++) {
            if (subImages[j].charset.equals(s)) {
                return j;
            }
        }

        return -1;
    }

    /**
     * Loads metrics, then the image, then the entries, and reports the entries result; the boolean
     * that loadMetrics returns is not used.
     */
    public boolean loadFrom(String s, String s1, String s2) {
        try {
            loadMetrics(s2);
            image = GameScreen.loadImage(s1);
        } catch (Throwable throwable) {
            return false;
        }
        return loadEntries(s);
    }

    /**
     * Same sequence as loadFrom, but the image comes from loadAtlasImage, which returns null on
     * failure instead of throwing.
     */
    public boolean loadFromAtlas(String s, String s1, String s2, String s3) {
        try {
            loadMetrics(s3);
            image = loadAtlasImage(s1, s2);
        } catch (Throwable throwable) {
            return false;
        }
        return loadEntries(s);
    }

    /**
     * Returns true unless a Throwable escapes; the loadMetrics result and a null image do not
     * change the return value.
     */
    public boolean loadFromResources(String imagePath, String metricsPath) {
        try {
            loadMetrics(metricsPath);
            image = GameScreen.loadImage(imagePath);
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * The flag is set before the notify so that a worker woken from wait() sees it and returns
     * without taking another request.
     */
    public void stop() {
        stopped = true;
        synchronized (this) {
            notify();
        }
    }

    /**
     * Returns null before loadEntries has run or for a negative index; an index past the end
     * throws.
     */
    public ScoreFont getSubImage(int i) {
        if (subImages != null && i >= 0) {
            return subImages[i];
        }
        return null;
    }

    /**
     * Returns an angle on the same 256-step circle as the sine table, for x = i and y = j. Traced
     * values: (1, 1) gives 32, (0, 1) gives 64, (-1, 1) gives 96 and (100, 0) gives 0; a negative
     * j returns 256 minus the result.
     */
    public static int approxAngle(int i, int j) {
        int k = (j < 0) ? (-j) : j;
        if (k == 0) {
            k = 1;
        }
        int l;
        if (i >= 0) {
            // Multiplication binds before the shift, so the term equals 32 times the ratio; for
            // (0, 1) the ratio is -256, giving 8192 + 8192 = 16384.
            l = 8192 - (8192 * (((i - k) << 8) / (i + k)) >> 8);
        } else {
            l = 0x6000 - (8192 * (((i + k) << 8) / (k - i)) >> 8);
        }
        // The >> 8 turns 16384 into 64, putting the result on the 256-step scale.
        l >>= 8;
        // A y of 0 is treated as 1 above, so it takes the non-negative branch.
        if (j < 0) {
            l = 256 - l;
        }
        return l;
    }

    /**
     * The lower bound is applied first, so when j > k the result is k; for example clamp(5, 10, 3)
     * returns 3.
     */
    public static int clamp(int i, int j, int k) {
        if (i < j) {
            i = j;
        }
        if (i > k) {
            i = k;
        }
        return i;
    }

    /**
     * Returns a value from 0 to |i| - 1 and never a negative one; an argument of 0 returns 0
     * without drawing a number.
     */
    public static int randomBelow(int i) {
        if (i != 0) {
            // nextInt() % i keeps the sign of the random value, so the absolute value is taken
            // below.
            int j = random.nextInt() % i;
            if (j > 0) {
                return j;
            } else {
                return -j;
            }
        } else {
            return 0;
        }
    }

    public static int abs(int i) {
        return i >= 0 ? i : -i;
    }

    public static int min(int i, int j) {
        return i <= j ? i : j;
    }

    /**
     * For j > i the result lies in i..j-1, for example 3..6 for (3, 7); equal bounds return i.
     */
    public static int randomRange(int i, int j) {
        return randomBelow(j - i) + i;
    }

    /**
     * Adds frame n2's y offset; unlike adjustX, this offset is always applied.
     */
    public int yAt(int n, final int n2) {
        return n + ys[n2];
    }

    public int getWidth(int i) {
        return widths[i];
    }

    public int getHeight(int i) {
        return heights[i];
    }

    /**
     * Addition binds before &, so the index is (i + 64) & 255; this reads the table a quarter turn
     * ahead of cos, and any int angle wraps into range.
     */
    public static int sin(int i) {
        return sineTable[i + 64 & 0xff];
    }

    /**
     * Negative angles wrap as well, so cos(-1) reads entry 255.
     */
    public static int cos(int i) {
        return sineTable[i & 0xff];
    }

    public int getLineHeight() {
        return lineHeight;
    }

    /**
     * Creates a bare record with no queues or thread; run() uses it to carry a parsed high-score
     * list.
     */
    public ScoreFont() {
    }

    /**
     * Sets up the four request queues and starts the worker thread at once; requests may be queued
     * as soon as this returns.
     */
    public ScoreFont(boolean isMain) {
        opQueue = new Vector();
        handlerQueue = new Vector();
        dataQueue = new Vector();
        seqQueue = new Vector();
        stopped = false;
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * A frame sheet for drawing: stopped is true, so adjustX applies the per-frame x offsets; no
     * worker thread is started.
     */
    public ScoreFont(final GameScreen renderer) {
        stopped = true;
        this.renderer = renderer;
    }

    /**
     * Entry used by loadEntries; the glyphCount of 100 is overwritten right after construction.
     */
    public ScoreFont(final String charset) {
        this.charset = charset;
        glyphCount = 100;
    }

    /**
     * Behaves exactly like the single-argument form.
     */
    public ScoreFont(final GameScreen renderer, final boolean flag) {
        this(renderer);
    }

    /**
     * Must run before any queued request reaches openConnection or openRequest, since both read
     * app.
     */
    public static void init(Bundlet cib, String s) {
        app = cib;
        userId = s;
    }

    /**
     * Returns the reply body positioned after its header, or null for any status other than 200 or
     * a failed status read. Callers then hit a null stream inside their try blocks and take their
     * failure paths.
     */
    public static DataInputStream openResponse(javax.microedition.io.HttpConnection conn) throws IOException {
        int code = 0;
        try {
            code = conn.getResponseCode();
        } catch (IOException exception) {
            code = 0;
        }
        // A status read that throws was turned into 0 above, so it also lands in the null branch.
        if (code == 200) {
            // read whole: the high-score list is read after its connection is closed, which MIDP
            // allows and MicroEmulator's connection does not (it closes the stream with it)
            DataInputStream body = conn.openDataInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n = body.read(buffer); n > 0; n = body.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            body.close();
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            // Skips the reply header: a long, an int, a UTF string and an int, so the caller
            // starts at its own status int.
            is.readLong();
            is.readInt();
            is.readUTF();
            is.readInt();
            return is;
        } else {
            return null;
        }
    }

    /**
     * Measures the width of the chars without drawing: x starts at 0 and anchor 0 skips the
     * alignment pass.
     */
    public int measureChars(char[] text, int i, int j) {
        return drawChars(null, text, i, j, 0, 0, 0);
    }

    /**
     * The URL comes from UNITYENTRYPOINT and is trimmed; a missing property throws before any
     * connection is made.
     */
    public static javax.microedition.io.HttpConnection openConnection() throws IOException {
        return (javax.microedition.io.HttpConnection) Connector.open(app.getAppProperty("UNITYENTRYPOINT").trim());
    }

    static {
        // code -3 is allocated but never queued
        new Integer(-3);
        requestCount = 0;
    }
}
