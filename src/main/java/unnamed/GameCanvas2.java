/*
 * Drives the game from a thread that calls tick about every 50 ms, then repaints and waits for the
 * paint to finish. Key events set bits in keyStates under the same lock as the tick, and each tick
 * clears the one-shot bits afterwards. Menu pages are built by collecting items and a label in the
 * pending vectors and packing them with finishMenu; the result is shown and navigated by
 * updateGame and renderGame. Settings, the saved game and the high score table live in records 1,
 * 2 and 3 of one record store. The online callbacks end each request by setting resultText and
 * dropping the menu, so the next frame rebuilds the page with the outcome.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// The game's full-screen canvas: the main loop, keys, the framework menus, strings and text layout,
// sound, the saved game and the online scores. GameScreen writes the hooks.
public abstract class GameCanvas2 extends Canvas implements Runnable {
    // key codes: 0-9 digits, 10 star, 11 pound, 14 fire, 15 up, 16 down, 17 left, 18 right, 21/22 soft keys
    private static final int KEYS = 23;
    // framework pages
    public static final int PAGE_LANGUAGE = 0;
    public static final int PAGE_SOUND = 1;
    public static final int PAGE_PAUSED = 2;
    public static final int PAGE_MAIN = 3;
    public static final int PAGE_GAME = 5;
    public static final int PAGE_OPTIONS = 6;
    public static final int PAGE_MORE = 8;
    public static final int PAGE_OFFLINE = 10;
    public static final int PAGE_HELP = 11;
    public static final int PAGE_ABOUT = 15;
    public static final int PAGE_SCORES = 55;
    public static final int PAGE_ONLINE = 45;
    public static final int PAGE_INGAME = 49;
    public static final int PAGE_WAIT = 52;
    // menu commands (item values below zero; values from zero up open that page)
    private static final int CMD_BACK = -1;
    /**
     * Commands are negative so they never collide with page ids, which dispatchCommand opens
     * whenever a value is zero or more.
     */
    private static final int CMD_PLAY = -2;
    private static final int CMD_CONTINUE = -3;
    private static final int CMD_EXIT = -4;
    private static final int CMD_MUSIC = -5;
    private static final int CMD_SOUND_ON = -6;
    private static final int CMD_SOUND_OFF = -7;
    private static final int CMD_MORE = -8;
    private static final int CMD_SUBMIT = -9;
    private static final int CMD_REGISTER = -10;
    private static final int CMD_ONLINE_SCORES = -11;
    private static final int CMD_LANGUAGE = -12;
    // string ids of the framework's own texts
    private static final int STR_PLAY = 225;
    private static final int STR_OPTIONS = 226;
    private static final int STR_SCORES = 227;
    private static final int STR_HELP = 228;
    private static final int STR_ABOUT = 229;
    private static final int STR_ONLINE = 230;
    private static final int STR_MORE = 231;
    private static final int STR_EXIT = 232;
    private static final int STR_SOUND_Q = 233;
    private static final int STR_YES = 234;
    private static final int STR_NO = 235;
    private static final int STR_MUSIC_ON = 236;
    private static final int STR_MUSIC_OFF = 237;
    private static final int STR_BACK = 238;
    private static final int STR_HELP_TEXT = 239;
    private static final int STR_SELECT = 240;
    private static final int STR_OFFLINE = 241;
    private static final int STR_WAIT = 242;
    private static final int STR_SENT = 243;
    private static final int STR_FAILED = 244;
    private static final int STR_REGISTER = 245;
    private static final int STR_SUBMIT = 246;
    private static final int STR_LANGUAGE = 247;
    private static final int STR_ENGLISH = 248;
    private static final int STR_REGISTERED = 249;
    /**
     * Holds a single language, so only index 0 passes setSelected's range test.
     */
    private static final String[] LANGUAGES = {"EN"};
    /**
     * Record 1 holds the settings, record 2 the saved game and record 3 the high score table.
     */
    private static final String STORE = "MyDog2";

    public static boolean useLongText;

    /**
     * Both labels are char arrays set by applyMenu, or null for no label; renderGame casts them
     * back.
     */
    public Object softKeyLeft;
    public Object softKeyRight;
    public int selectedItem;
    /**
     * The page being shown; goTo and applyMenu set it, and updateGame rebuilds it whenever menu is
     * null.
     */
    public int keyAction = -1;
    /**
     * Set to PAGE_GAME when play starts; back returns to the game while it holds that value.
     */
    public int prevState = PAGE_MAIN;
    /**
     * Ten slots ordered by score from high to low, with null names after the last entry; initStage
     * creates them from record 3.
     */
    public char[][] names;
    public int[] scores;
    public int pendingScore;
    public int scrollX;
    public int scrollY;
    public boolean musicFlag;
    /**
     * The online nickname, or null; an empty value counts as not logged in.
     */
    public char[] loadedText;
    /**
     * The multi-tap text being typed, at most 10 characters, replaced by a new array on every
     * change.
     */
    public char[] inputText = new char[0];
    public boolean tickHeld;
    public boolean quitRequested;
    public boolean slotsReady;
    public int colorScheme;
    public int currentStage;
    public int currentWorld;
    public ScoreFont fontRef;

    /**
     * Bit 0 marks a press not yet seen by a tick, bit 1 a key still held. A press sets 3, the next
     * tick leaves 2, and a release leaves 0.
     */
    private final int[] keyStates = new int[KEYS];
    /**
     * Both keep the last key code until the tick ends or updateGame consumes it; -1 means none.
     */
    private int lastKey = -1;
    private int menuKey = -1;
    /**
     * The page on screen; null makes updateGame rebuild the page for keyAction.
     */
    private IndexedTextBuffer menu;
    /**
     * The item to highlight when the next page is built; goTo uses it and then resets it to 0.
     */
    private int menuSelection;
    /**
     * The first title line shown on a page; renderGame keeps it within range.
     */
    private int textScroll;
    /**
     * Items and their command values gathered for the next finishMenu, in the same order in both
     * vectors.
     */
    private Vector pendingItems = new Vector();
    private Vector pendingValues = new Vector();
    private char[][] pendingLabel;
    private Vector flags = new Vector();
    private StringBuffer typed = new StringBuffer();
    /**
     * tapKey is the digit last tapped, tapCount its place in that digit's letters and tapTime the
     * milliseconds since the tap.
     */
    private int tapKey = -1;
    private int tapCount;
    private int tapTime;
    private Player[] sounds;
    private ScoreFont net;
    /**
     * -1 while no request outcome is waiting to be shown; otherwise the string id the wait page
     * shows.
     */
    private volatile int resultText = -1;
    private char[][] resultParams;
    private long timerStart;
    private Thread thread;
    private volatile boolean running;
    private volatile boolean paused;

    public GameCanvas2() {
        setFullScreenMode(true);
    }

    // ---- hooks written by GameScreen ----
    public abstract void tick(int deltaMs);

    public abstract void render(Graphics g);

    public abstract void setNextState(int oldState, int newState);

    public abstract IndexedTextBuffer buildMenu(int menuId, int option);

    public abstract void handleKeyEvent(IndexedTextBuffer menu, int index, Object data);

    public abstract void handleCommand(IndexedTextBuffer menu, int index);

    public abstract int mapKeyToAction(int keyCode);

    public abstract void updateMenuTransition();

    public abstract void routeKeyPress(int keyCode);

    public abstract void routeKeyRelease(int keyCode);

    public abstract void saveGame(DataOutputStream out);

    public abstract void loadGame(DataInputStream in);

    public abstract void saveCore(DataOutputStream out);

    public abstract void loadCore(DataInputStream in);

    public abstract void drawSoftKeyLabels(Graphics g, char[] left, char[] right);

    public abstract ScoreFont getMenuFont();

    public abstract Image getBackgroundImage();

    public abstract Image getSplashImage();

    public abstract char[][] getStringTable();

    public abstract char[] getHeaderChars();

    public abstract char[] getFooterChars();

    public abstract String getAppName();

    public abstract String getAppVersion();

    public abstract String getAppVendor();

    public abstract int getDefaultLimit();

    public abstract void toggleDebugFlag(String name);

    public abstract int getCurrentState();

    public abstract void replaceState(int state);

    public abstract int popState();

    // ---- life cycle and main loop ----
    public final void onStart() {
        this.paused = false;
        // Only the first call creates the thread; later calls just let a paused loop tick again.
        if (this.thread == null) {
            this.running = true;
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public final void onPause() {
        this.paused = true;
        this.stopMusic();
    }

    public final void onDestroy() {
        // The loop ends at its next check of running, after the current sleep.
        this.running = false;
        this.stopMusic();
        if (this.net != null) {
            this.net.stop();
        }
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (this.running) {
            long now = System.currentTimeMillis();
            if (!this.paused) {
                // keyPressed is synchronized on the same object, so a key cannot change keyStates
                // halfway through a tick. Clearing bit 0 afterwards means each press is seen by
                // exactly one tick.
                synchronized (this) { // a key pressed during the tick waits for the next one
                    this.tick((int) (now - last));
                    for (int i = 0; i < KEYS; i++) {
                        this.keyStates[i] &= ~1;
                    }
                    this.lastKey = -1;
                    this.menuKey = -1;
                }
                // serviceRepaints waits until paint has run, so rendering never overlaps the next
                // tick.
                this.repaint();
                this.serviceRepaints();
            }
            // last moves on even while paused, so the first tick after a pause gets a short delta
            // rather than the whole pause.
            last = now;
            long spent = System.currentTimeMillis() - now;
            try {
                // Sleeps what is left of 50 ms, at least 1 ms: a frame that took 12 ms sleeps 38.
                Thread.sleep(spent < 50L ? 50L - spent : 1L);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        this.render(g);
    }

    protected final void hideNotify() {
        this.updateMenuTransition();
    }

    // ---- keys ----
    private int toCode(int keyCode) {
        // The digit keys map by subtraction: KEY_NUM5 gives 5.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 10;
            case KEY_POUND:
                return 11;
            // These raw codes are mapped before the game actions are tried.
            case -6:
                return 21;
            case -7:
                return 22;
            case -5:
                return 14;
        }
        int action = 0;
        // getGameAction throws on a code the device does not know; action then stays 0 and the key
        // is dropped as -1.
        try {
            action = this.getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case UP:
                return 15;
            case DOWN:
                return 16;
            case LEFT:
                return 17;
            case RIGHT:
                return 18;
            case FIRE:
                return 14;
        }
        return -1;
    }

    protected final synchronized void keyPressed(int keyCode) {
        int code = this.toCode(keyCode);
        if (code < 0) {
            return;
        }
        // Sets both the one-shot bit and the held bit, and records the code for the menus and the
        // cheat codes before the game hook sees it.
        this.keyStates[code] |= 3;
        this.lastKey = code;
        this.typeFlag(code);
        this.routeKeyPress(code);
    }

    protected final void keyReleased(int keyCode) {
        int code = this.toCode(keyCode);
        if (code < 0) {
            return;
        }
        // Only the held bit is cleared, so a press released before the next tick still counts
        // once.
        this.keyStates[code] &= ~2;
        this.routeKeyRelease(code);
    }

    public final boolean isKeyPressed(int code) {
        return (this.keyStates[code] & 1) != 0;
    }

    public final boolean isKeyDown(int code) {
        return (this.keyStates[code] & 2) != 0;
    }

    public final void setKeyState(int code, int state) {
        this.keyStates[code] = state;
    }

    /**
     * menuKey is the key that updateGame reads on states 5 and 6 instead of lastKey.
     */
    public final void onKeyDown(int code) {
        this.menuKey = code;
    }

    public final void onKeyUp(int code) {
    }

    // cheat codes: "#" and digits, matched against the names given to addFlag
    public final void addFlag(String name) {
        if (!this.flags.contains(name)) {
            this.flags.addElement(name);
        }
    }

    /**
     * A pound starts a new code, each digit is added to a started code, and any other key clears
     * it. A match toggles that flag and clears the buffer; more than 8 characters without a match
     * clears it. For example pound, 1 and 2 build "#12". A digit with no pound before it is
     * ignored.
     */
    private void typeFlag(int code) {
        if (code == 11) {
            this.typed.setLength(0);
            this.typed.append('#');
        } else if (code <= 9 && this.typed.length() > 0) {
            this.typed.append((char) ('0' + code));
            String s = this.typed.toString();
            if (this.flags.contains(s)) {
                this.typed.setLength(0);
                this.toggleDebugFlag(s);
            } else if (this.typed.length() > 8) {
                this.typed.setLength(0);
            }
        } else {
            this.typed.setLength(0);
        }
    }

    // ---- text entry (multi-tap on the digit keys, up to 10 characters) ----
    private static final String[] TAPS = {" 0", ".,?!1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8",
            "WXYZ9"};

    /**
     * Must run during a tick, since it reads the pressed bits the tick clears afterwards. Tapping
     * 2 twice within 1000 ms gives 'A' and then 'B'; the fifth tap of 2 wraps back to 'A'. A
     * different digit or a later tap appends a new character, as long as fewer than 10 are typed.
     */
    public final void setFrameRate(int elapsedMs) {
        this.tapTime += elapsedMs;
        for (int d = 0; d <= 9; d++) {
            if (!this.isKeyPressed(d)) {
                continue;
            }
            String set = TAPS[d];
            int len = this.inputText.length;
            if (d == this.tapKey && this.tapTime < 1000 && len > 0) {
                this.tapCount = (this.tapCount + 1) % set.length();
                this.inputText[len - 1] = set.charAt(this.tapCount);
            } else if (len < 10) {
                char[] t = new char[len + 1];
                System.arraycopy(this.inputText, 0, t, 0, len);
                this.tapCount = 0;
                t[len] = set.charAt(0);
                this.inputText = t;
            }
            this.tapKey = d;
            this.tapTime = 0;
        }
    }

    // the back key deletes a character while there is one
    public final boolean isInputLocked() {
        // Deletes the last character and returns true, or returns false when the text is empty.
        // Clearing tapKey makes the next digit start a new character instead of changing the one
        // before.
        int len = this.inputText.length;
        if (len == 0) {
            return false;
        }
        char[] t = new char[len - 1];
        System.arraycopy(this.inputText, 0, t, 0, len - 1);
        this.inputText = t;
        this.tapKey = -1;
        return true;
    }

    public final char[] getInputText(boolean trim) {
        // Untrimmed, the live array is returned; trimmed, a new array without surrounding spaces.
        if (!trim) {
            return this.inputText;
        }
        return new String(this.inputText).trim().toCharArray();
    }

    // ---- strings and text layout ----
    public final char[][] loadStringTable(int id) {
        DataInputStream in = null;
        try {
            in = GameScreen.openResourceStream(id == 0 ? "/strings.dat" : "/strings" + id + ".dat");
            int n = in.readShort();
            char[][] table = new char[n][];
            for (int i = 0; i < n; i++) {
                table[i] = in.readUTF().toCharArray();
            }
            return table;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public final char[] getString(int id, char[][] table, int offset) {
        id += offset;
        // An id out of range, a missing table or a missing entry gives an empty array instead of
        // throwing.
        if (table == null || id < 0 || id >= table.length || table[id] == null) {
            return new char[0];
        }
        return table[id];
    }

    private char[] text(int id) {
        return this.getString(id, this.getStringTable(), 0);
    }

    public static char[][] layoutText(ScoreFont font, char[] text, int width, char[][] params) {
        return GameScreen.wrapText(font, text, width, params);
    }

    public static int countLines(ScoreFont font, int height) {
        int h = font.lineHeight + 3;
        // Each line takes its height plus a 3-pixel gap, and the +3 lets the last line fit without
        // a gap after it. With a line height of 13, a height of 77 gives (77 + 3) / 16 = 5 lines.
        return h > 0 ? (height + 3) / h : 0;
    }

    public static void drawWrapped(Graphics g, ScoreFont font, char[][] lines, int x, int y, int width, int first,
            int max, boolean center) {
        // Draws at most max lines starting at first. Centring shifts a line by half the spare
        // width: a 100-pixel line in 220 moves 60 to the right.
        for (int i = first; i < lines.length && i < first + max; i++) {
            int lx = x;
            if (center) {
                lx += width - font.measureChars(lines[i], 0, lines[i].length) >> 1;
            }
            font.drawChars(g, lines[i], 0, lines[i].length, lx, y, 20);
            y += font.lineHeight + 3;
        }
    }

    // ---- sound ----
    public final void initAudio() {
        this.stopMusic();
        this.sounds = null;
    }

    public final void prepareAudio(int count) {
        // The array only grows; replacing it drops every player loaded into the old one.
        if (this.sounds == null || this.sounds.length < count) {
            this.sounds = new Player[count];
        }
    }

    public final boolean isSoundLoaded(int id) {
        return this.sounds != null && id < this.sounds.length && this.sounds[id] != null;
    }

    /**
     * prepareAudio must have made room for id first. Any failure, including an id out of range, is
     * swallowed and the slot stays empty.
     */
    public final void loadSound(String path, String mime, int id) {
        try {
            InputStream in = GameScreen.openResourceStream(path);
            Player p = Manager.createPlayer(in, mime);
            p.realize();
            p.prefetch();
            this.sounds[id] = p;
        } catch (Throwable t) {
        }
    }

    public final void setMusicFlag(boolean on) {
        this.musicFlag = on;
        if (!on) {
            this.stopMusic();
        }
    }

    public final void stopMusic() {
        // Stops every player that is running; players that are not running are left as they are.
        for (int i = 0; this.sounds != null && i < this.sounds.length; i++) {
            this.clearFeedback(i);
        }
    }

    public final void clearFeedback(int id) {
        try {
            if (this.isSoundLoaded(id) && this.sounds[id].getState() == Player.STARTED) {
                this.sounds[id].stop();
            }
        } catch (Throwable t) {
        }
    }

    // plays sound id, count times (-1 loops)
    public final void playEffect(int id, int count) {
        // The music flag gates every sound, not only music.
        if (!this.musicFlag || !this.isSoundLoaded(id)) {
            return;
        }
        try {
            // Every other sound is stopped first so only one plays at a time, and the player is
            // rewound so it always starts from the beginning.
            this.stopMusic();
            Player p = this.sounds[id];
            p.setLoopCount(count);
            p.setMediaTime(0L);
            p.start();
        } catch (Throwable t) {
        }
    }

    // ---- loading and the saved game ----
    public final boolean loadEvent(int event) {
        // Event 2 also reloads the settings. Every event drops the page so the next frame rebuilds
        // it.
        if (event == 2) {
            this.loadStage();
        }
        this.menu = null;
        return true;
    }

    // the local high score table
    public final void initStage() {
        // Record 3 holds a count followed by that many name and score pairs; at most 10 are read,
        // and the arrays are created only when the record exists.
        byte[] data = readRecord(3);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int n = in.readInt();
            this.names = new char[10][];
            this.scores = new int[10];
            for (int i = 0; i < n && i < 10; i++) {
                this.names[i] = in.readUTF().toCharArray();
                this.scores[i] = in.readInt();
            }
        } catch (Exception e) {
        }
    }

    // the settings (music, language)
    public final void loadStage() {
        byte[] data = readRecord(1);
        if (data != null) {
            this.loadCore(new DataInputStream(new ByteArrayInputStream(data)));
        }
    }

    public final void releaseFonts() {
        this.fontRef = null;
        System.gc();
    }

    public final void resetAll() {
        // Any earlier online object is stopped before a new one is made with the first language.
        if (this.net != null) {
            this.net.stop();
        }
        ScoreFont.init(AppMidlet.getInstance(), LANGUAGES[0]);
        this.net = new ScoreFont(true);
    }

    /**
     * Forgets all key state, for example so a key held across a screen change does not act on the
     * new screen.
     */
    public final void clearQueue() {
        for (int i = 0; i < KEYS; i++) {
            this.keyStates[i] = 0;
        }
        this.menuKey = -1;
    }

    public final void resetTimer() {
        this.timerStart = System.currentTimeMillis();
    }

    private static byte[] readRecord(int id) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, false);
            // Record ids start at 1; an id past the last record, or a store that does not exist,
            // gives null.
            return id <= rs.getNumRecords() ? rs.getRecord(id) : null;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    private static void writeRecord(int id, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            // Missing records are added empty until the id exists, so a first write of record 3
            // also creates empty records 1 and 2. That is why an empty record 2 counts as no saved
            // game.
            while (rs.getNumRecords() < id) {
                rs.addRecord(new byte[0], 0, 0);
            }
            rs.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    private void savePrefs() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        this.saveCore(new DataOutputStream(bytes));
        writeRecord(1, bytes.toByteArray());
    }

    /**
     * A failed game save still lets the settings be written.
     */
    public final void saveSnapshot() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            this.saveGame(new DataOutputStream(bytes));
            writeRecord(2, bytes.toByteArray());
        } catch (Throwable t) {
        }
        this.savePrefs();
    }

    public final void restoreSnapshot() {
        byte[] data = readRecord(2);
        if (data == null || data.length == 0) {
            return;
        }
        try {
            this.loadGame(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (Throwable t) {
        }
    }

    public static boolean isSaveAvailable() {
        byte[] data = readRecord(2);
        return data != null && data.length > 0;
    }

    public final char[] getSaveData(boolean asName) {
        return this.loadedText != null ? this.loadedText : new char[0];
    }

    // ---- scores and online ----
    public final int getBackupCount() {
        // Counts the names up to the first empty slot; it returns 0 while the table has not been
        // created.
        int n = 0;
        while (this.names != null && n < this.names.length && this.names[n] != null) {
            n++;
        }
        return n;
    }

    /**
     * Inserts the score into the table from high to low and rewrites all of record 3. With 500,
     * 300 and 100 stored, a new 400 starts at slot 3 and moves the lower two down one each,
     * landing in slot 1. A full table drops any score no higher than its last one. A tie goes
     * after the entries already stored.
     */
    public final void addScore(char[] name, int score) {
        int n = this.getBackupCount();
        int i = n < this.names.length ? n : this.names.length - 1;
        if (n == this.names.length && score <= this.scores[i]) {
            return;
        }
        for (; i > 0 && this.scores[i - 1] < score; i--) {
            this.names[i] = this.names[i - 1];
            this.scores[i] = this.scores[i - 1];
        }
        this.names[i] = name;
        this.scores[i] = score;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            n = this.getBackupCount();
            out.writeInt(n);
            for (i = 0; i < n; i++) {
                out.writeUTF(new String(this.names[i]));
                out.writeInt(this.scores[i]);
            }
        } catch (Exception e) {
        }
        writeRecord(3, bytes.toByteArray());
    }

    public final void saveScore(char[] name, int score) {
        this.pendingScore = score;
        // An empty name falls back to the player's name.
        this.addScore(name.length > 0 ? name : GameScreen.playerName, score);
    }

    private static String property(String name) {
        // Reads the application property trimmed, or gives null when it is missing or no MIDlet
        // instance exists.
        String s = AppMidlet.getInstance() != null ? AppMidlet.getInstance().getAppProperty(name) : null;
        return s != null ? s.trim() : null;
    }

    // "IPC", "SPR", "CNG", ... when an operator deployment is online, else ""
    public static String getPlatform() {
        // UNITYDEPLOYED must parse as a positive number; anything else, including a missing value,
        // gives the empty result.
        String deployed = property("UNITYDEPLOYED");
        String community = property("OPERATORCOMMUNITY");
        int unity = 0;
        try {
            unity = Integer.parseInt(deployed);
        } catch (Exception e) {
        }
        return unity > 0 && community != null ? community : "";
    }

    public final boolean isConnected() {
        return getPlatform().length() > 0 && property("UNITYENTRYPOINT") != null;
    }

    public static boolean isRegistered() {
        return ScoreFont.app != null;
    }

    public final boolean isLoggedIn() {
        return this.loadedText != null && this.loadedText.length > 0;
    }

    public static boolean hasExtraContent() {
        return property("UNITYGAMECATALOGURL") != null;
    }

    public final void sendRequest(int page, int kind) {
        // The wait page shows STR_WAIT until a callback replaces it with the outcome.
        this.resultText = STR_WAIT;
        this.goTo(page);
    }

    public final void applyScore(int score) {
        if (this.net == null) {
            this.resetAll();
        }
        // The score goes under the online nickname when there is one, otherwise under the player's
        // name.
        char[] name = this.isLoggedIn() ? this.loadedText : GameScreen.playerName;
        this.net.queueAddHighScoreWithName(score, new String(name), null, this);
    }

    private void showResult(int id, String param) {
        // Dropping the page makes the next frame rebuild it, so the new text shows on the page
        // being displayed.
        this.resultParams = param != null ? new char[][]{param.toCharArray()} : null;
        this.resultText = id;
        this.menu = null;
    }

    public void onNickname(String name) {
        this.loadedText = name.toCharArray();
    }

    public void onNicknameFailed(int code) {
    }

    public void onRegistered(String name) {
        this.loadedText = name.toCharArray();
        this.showResult(STR_REGISTERED, name);
    }

    public void onRegisterFailed(String message, int code) {
        this.showResult(STR_FAILED, null);
    }

    public void onScoreAdded() {
        this.showResult(STR_SENT, null);
    }

    public void onScoreAddedWithName(String message) {
        this.showResult(STR_SENT, message);
    }

    public void onScoreFailed() {
        this.showResult(STR_FAILED, null);
    }

    public void onRated() {
        this.showResult(STR_SENT, null);
    }

    public void onRateFailed() {
        this.showResult(STR_FAILED, null);
    }

    public void onRecommended(Vector games) {
        this.showResult(STR_SENT, null);
    }

    public void onRecommendFailed() {
        this.showResult(STR_FAILED, null);
    }

    public void onHighScores(ScoreFont table) {
        StringBuffer sb = new StringBuffer();
        // Builds one "name value" line per entry of the returned table.
        for (int i = 0; table.names != null && i < table.names.length; i++) {
            sb.append(table.names[i]).append(' ').append(table.offsets[i]).append('\n');
        }
        this.showResult(STR_SENT, sb.toString());
    }

    public void onHighScoresFailed() {
        this.showResult(STR_FAILED, null);
    }

    // ---- menus ----
    public final void setSelected(int item) {
        this.selectedItem = item;
        // Only a registered session takes the chosen language as its user id.
        if (item >= 0 && item < LANGUAGES.length && isRegistered()) {
            ScoreFont.userId = LANGUAGES[item];
        }
    }

    public final void resetSelected() {
        this.menuSelection = 0;
    }

    public final void resetSelection(int index) {
        this.menuSelection = index;
    }

    public final void setNextMenu(int page) {
        this.prevState = page;
    }

    /**
     * Only clears the page, so it is rebuilt on the next frame with menuSelection still waiting;
     * goTo builds it at once and uses up the selection.
     */
    public final void changeScreen(int page) {
        this.keyAction = page;
        this.menu = null;
        this.textScroll = 0;
    }

    public final void goTo(int page) {
        this.changeScreen(page);
        this.menu = this.buildMenu(page, this.menuSelection);
        this.menuSelection = 0;
    }

    public final void clearOverlay() {
        this.menu = null;
    }

    public final void hideOverlay() {
        this.resultText = -1;
        this.textScroll = 0;
    }

    /**
     * Only the label and the command value are kept; the other arguments are ignored here.
     */
    public final void addMenuItem(int type, int value, char[] label, int left, int right, Object data, Object extra) {
        this.pendingItems.addElement(label);
        this.pendingValues.addElement(new Integer(value));
    }

    public final void addMenuLabel(int type, int value, char[] label, char[][] params, int extra) {
        ScoreFont font = this.getMenuFont();
        // A page has one label, wrapped to 220 pixels, and a later call replaces an earlier one.
        this.pendingLabel = font != null ? layoutText(font, label, 220, params) : new char[][]{label};
    }

    /**
     * Packs each item as a one-line segment with its command value, then empties the pending lists
     * so the next page starts fresh.
     */
    public final IndexedTextBuffer finishMenu() {
        int n = this.pendingItems.size();
        IndexedTextBuffer m = new IndexedTextBuffer();
        m.init(n);
        for (int i = 0; i < n; i++) {
            m.setSegment(i, new char[][]{(char[]) this.pendingItems.elementAt(i)},
                    ((Integer) this.pendingValues.elementAt(i)).intValue());
        }
        m.setTitles(this.pendingLabel != null ? this.pendingLabel : new char[0][]);
        m.setTotal(n);
        this.pendingItems.removeAllElements();
        this.pendingValues.removeAllElements();
        this.pendingLabel = null;
        return m;
    }

    public final void applyMenu(IndexedTextBuffer m, int page) {
        this.menu = m;
        this.keyAction = page;
        if (m != null) {
            int n = m.getSegments().length;
            if (n > 0) {
                // The stored selection is used only when it is within range, otherwise the first
                // item.
                m.setIndex(this.menuSelection < n ? this.menuSelection : 0);
            }
            // Select shows only when there are items, and Back on every page except main,
            // language, sound and pause.
            this.softKeyLeft = n > 0 ? this.text(STR_SELECT) : null;
            this.softKeyRight = page != PAGE_MAIN && page != PAGE_LANGUAGE && page != PAGE_SOUND
                    && page != PAGE_PAUSED ? this.text(STR_BACK) : null;
        }
    }

    private void item(int label, int value) {
        this.addMenuItem(0, value, this.text(label), 0, 0, null, null);
    }

    private void label(int id, char[][] params) {
        this.addMenuLabel(0, 0, this.text(id), params, -1);
    }

    // the framework pages
    public final IndexedTextBuffer makeMenu(int page, int option) {
        switch (page) {
            case PAGE_LANGUAGE:
                this.label(STR_LANGUAGE, null);
                this.item(STR_ENGLISH, CMD_LANGUAGE);
                break;
            case PAGE_SOUND:
                this.label(STR_SOUND_Q, null);
                this.item(STR_YES, CMD_SOUND_ON);
                this.item(STR_NO, CMD_SOUND_OFF);
                break;
            case PAGE_MAIN:
                this.item(STR_PLAY, CMD_PLAY);
                this.item(STR_OPTIONS, PAGE_OPTIONS);
                this.item(STR_SCORES, PAGE_SCORES);
                this.item(STR_HELP, PAGE_HELP);
                this.item(STR_ABOUT, PAGE_ABOUT);
                // The online item appears only with a connected deployment, and the more-games
                // item only when a catalogue link is set.
                if (this.isConnected()) {
                    this.item(STR_ONLINE, PAGE_ONLINE);
                }
                if (hasExtraContent()) {
                    this.item(STR_MORE, CMD_MORE);
                }
                this.item(STR_EXIT, CMD_EXIT);
                break;
            case PAGE_ONLINE:
                this.item(STR_SUBMIT, CMD_SUBMIT);
                this.item(STR_SCORES, CMD_ONLINE_SCORES);
                this.item(STR_REGISTER, CMD_REGISTER);
                break;
            case PAGE_MORE:
                this.item(STR_MORE, CMD_MORE);
                break;
            case PAGE_OFFLINE:
                this.label(STR_OFFLINE, null);
                break;
            case PAGE_WAIT:
                this.label(this.resultText >= 0 ? this.resultText : STR_WAIT, this.resultParams);
                break;
            default:
                return this.buildMenuFor(page);
        }
        return this.finishMenu();
    }

    // the pages that the game also shows from its own menu
    public final IndexedTextBuffer buildMenuFor(int page) {
        switch (page) {
            case PAGE_INGAME:
                this.item(31, CMD_CONTINUE);
                this.item(this.musicFlag ? STR_MUSIC_ON : STR_MUSIC_OFF, CMD_MUSIC);
                this.item(STR_HELP, PAGE_HELP);
                break;
            case PAGE_OPTIONS:
                this.item(this.musicFlag ? STR_MUSIC_ON : STR_MUSIC_OFF, CMD_MUSIC);
                if (isRegistered()) {
                    this.item(STR_LANGUAGE, PAGE_LANGUAGE);
                }
                break;
            case PAGE_HELP:
                // The help text takes the player's name and the dog's name as its two arguments.
                this.label(STR_HELP_TEXT, new char[][]{GameScreen.playerName, GameScreen.dogName});
                break;
            case PAGE_ABOUT: {
                String about = this.getAppName() + "\n" + this.getAppVersion() + "\n" + this.getAppVendor();
                this.addMenuLabel(0, 0, about.toCharArray(), null, -1);
                break;
            }
            case PAGE_SCORES: {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < this.getBackupCount(); i++) {
                    sb.append(i + 1).append(". ").append(this.names[i]).append(' ').append(this.scores[i])
                            .append('\n');
                }
                this.addMenuLabel(0, 0, sb.toString().toCharArray(), null, -1);
                break;
            }
            default:
                // Any other page id shows the wait text or the outcome of the last request.
                this.label(this.resultText >= 0 ? this.resultText : STR_WAIT, this.resultParams);
                break;
        }
        return this.finishMenu();
    }

    // back from a page: to the game when the page was opened from it, else to the main menu
    private void back() {
        // Pages opened from the game return to state 9; all others go to the main menu.
        if (this.prevState == PAGE_GAME) {
            this.replaceState(9);
        } else {
            this.goTo(PAGE_MAIN);
        }
    }

    public final void dispatchKey(IndexedTextBuffer m, int index, Object data) {
        // An index below 0 means the back key; it does nothing on the main and sound pages.
        if (index < 0 && this.keyAction != PAGE_MAIN && this.keyAction != PAGE_SOUND) {
            this.back();
        }
    }

    public final void dispatchSelect(IndexedTextBuffer m, int index) {
        // m.get(2) holds the command values in item order, so the index picks the command of the
        // chosen item.
        int cmd = ((int[]) m.get(2))[index];
        switch (cmd) {
            case CMD_PLAY:
                this.prevState = PAGE_GAME;
                this.replaceState(9);
                break;
            case CMD_EXIT:
                this.onDestroy();
                AppMidlet.getInstance().notifyDestroyed();
                break;
            case CMD_LANGUAGE:
                // The language is saved first and the sound question follows.
                this.setSelected(index);
                this.savePrefs();
                this.goTo(PAGE_SOUND);
                break;
            case CMD_SOUND_ON:
            case CMD_SOUND_OFF:
                this.setMusicFlag(cmd == CMD_SOUND_ON);
                this.savePrefs();
                // Either answer is saved and then leads on to state 2.
                this.replaceState(2);
                break;
            case CMD_MORE:
                try {
                    AppMidlet.getInstance().getMidlet().platformRequest(property("UNITYGAMECATALOGURL"));
                } catch (Exception e) {
                }
                break;
            case CMD_SUBMIT:
                this.replaceState(4);
                break;
            case CMD_REGISTER:
                if (this.net == null) {
                    this.resetAll();
                }
                this.net.requestRegisterUser(new String(GameScreen.playerName), null, this);
                // The wait page shows until onRegistered or onRegisterFailed reports the outcome.
                this.sendRequest(PAGE_WAIT, 6);
                break;
            case CMD_ONLINE_SCORES:
                if (this.net == null) {
                    this.resetAll();
                }
                this.net.requestHighScores(ScoreFont.userId, 0, this);
                this.sendRequest(PAGE_WAIT, 1);
                break;
            default:
                this.dispatchCommand(cmd, m);
                break;
        }
    }

    // the commands that serve both the framework and the in-game menus
    public final void dispatchCommand(int cmd, Object data) {
        // On state 7 these pop back to the previous state; elsewhere they go back as the back key
        // does.
        if (cmd == CMD_CONTINUE || cmd == CMD_BACK) {
            if (this.getCurrentState() == 7) {
                this.popState();
            } else {
                this.back();
            }
        } else if (cmd == CMD_MUSIC) {
            this.setMusicFlag(!this.musicFlag);
            this.savePrefs();
            // The highlighted item is kept so the rebuilt page, with its new music label, still
            // shows the same row.
            this.menuSelection = this.menu != null ? this.menu.getIndex() : 0;
            this.goTo(this.keyAction);
        } else if (cmd >= 0) {
            this.goTo(cmd);
        }
    }

    public final void handleAction(IndexedTextBuffer m, int index) {
        this.dispatchCommand(((int[]) m.get(2))[index], m);
    }

    // the framework menus' frame: keys, then the result of an online request
    public final void updateGame(int deltaMs) {
        int state = this.getCurrentState();
        // State 8 skips the menus entirely.
        if (state == 8) {
            return;
        }
        if (this.menu == null) {
            this.goTo(this.keyAction);
        }
        // States 5 and 6 act on keys passed through onKeyDown, others on the last key pressed;
        // both are cleared so each key acts only once.
        int code = state == 5 || state == 6 ? this.menuKey : this.lastKey;
        this.menuKey = -1;
        this.lastKey = -1;
        IndexedTextBuffer m = this.menu;
        if (code < 0 || m == null) {
            return;
        }
        int items = m.getSegments().length;
        int action = this.mapKeyToAction(code);
        // Up and down move the highlight when the page has items; otherwise they scroll the label,
        // with only the top kept in range here and renderGame clamping the bottom.
        if (action == 2 || code == 15) {
            if (items > 0) {
                m.retreat();
            } else if (this.textScroll > 0) {
                this.textScroll--;
            }
        } else if (action == 8 || code == 16) {
            if (items > 0) {
                m.advance();
            } else {
                this.textScroll++;
            }
        } else if (action == 5 || code == 14 || code == 21) {
            if (items > 0) {
                this.handleCommand(m, m.getIndex());
            }
        } else if (code == 22) {
            // Code 22 runs the first item on state 7 with items or on state 12; otherwise it is
            // passed on as back with index -1.
            if (state == 7 && items > 0 || state == 12) {
                this.handleCommand(m, 0);
            } else {
                this.handleKeyEvent(m, -1, null);
            }
        }
    }

    public final void renderGame(Graphics g) {
        Image bg = this.getBackgroundImage();
        if (bg != null) {
            // The background image is tiled over the whole 240 by 320 screen.
            for (int x = 0; x < 240; x += bg.getWidth()) {
                for (int y = 0; y < 320; y += bg.getHeight()) {
                    g.drawImage(bg, x, y, 20);
                }
            }
        } else {
            g.setColor(7967429);
            g.fillRect(0, 0, 240, 320);
        }
        ScoreFont font = this.getMenuFont();
        IndexedTextBuffer m = this.menu;
        if (font == null || m == null) {
            return;
        }
        int h = font.lineHeight + 3;
        char[][] title = m.getTitles();
        char[][][] items = m.getSegments();
        // The label gets the rows the items leave in 300 pixels: with rows of 16 and 4 items, (300
        // - 64) / 16 = 14 lines.
        int max = (300 - items.length * h) / h;
        if (this.textScroll > title.length - max) {
            this.textScroll = title.length - max > 0 ? title.length - max : 0;
        }
        int y = 10;
        drawWrapped(g, font, title, 10, y, 220, this.textScroll, max, true);
        // Moves past the label lines shown plus one blank row before the items.
        y += (title.length < max ? title.length : max) * h + h;
        for (int i = 0; i < items.length; i++) {
            char[] s = items[i][0];
            int w = font.measureChars(s, 0, s.length);
            if (i == m.getIndex()) {
                g.setColor(8165520);
                // Items are centred on x 120, and the highlighted one gets a bar 4 pixels wider on
                // each side.
                g.fillRect(120 - w / 2 - 4, y - 2, w + 8, h);
            }
            font.drawChars(g, s, 0, s.length, 120 - w / 2, y, 20);
            y += h;
        }
        this.drawSoftKeyLabels(g, (char[]) this.softKeyLeft, (char[]) this.softKeyRight);
    }
}
