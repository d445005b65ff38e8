/*
 * Runs the game's top-level screen through two nested state machines: a stack of outer states,
 * and, in outer state 8, a scene number in screenState that loads, enters and leaves the dog's
 * world. Each push, replace or pop goes through setNextState, which queues loading events or
 * switches menu pages. tick then works through the event queue in slices of about 100 ms and runs
 * the current state's logic, and render draws the matching backdrop, loading bar or scene. Much
 * state is shared through static fields: timers, fonts, the player Actor, the MainScreen world and
 * the unpacked animation and map data. instance points at the last screen built by the no-argument
 * constructor, so static helpers can reach it. Dialog wrapping and paging, soft-key labels, a
 * base-22 code, cheat codes, and a save format that loadGame must read in the same order saveGame
 * writes it also live here.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas2 implements Runnable {
    // cheat toggles, indexed like stringIds
    public static final boolean[] pendingFlags = new boolean[38];
    /**
     * getDaysElapsed reuses these two calendars to compare the day of month of startDate and
     * endDate, so it creates no Calendar per call.
     */
    public static final Calendar startCal = Calendar.getInstance();
    public static final Calendar endCal = Calendar.getInstance();
    /**
     * The game-clock overlay in render reuses this calendar to split gameTime into date and time
     * fields.
     */
    public static final Calendar displayCal = Calendar.getInstance();
    // cheat codes, entered as "#" followed by the number
    public static final int[] stringIds = {8463, 8460, 8461, 8462, 2274, 7667, 8477, 2733, 2646, 6333, 3328, 3426, 3386,
            9274, 2273, 6330, 6331, 9999, 4743, 8742, 6666, 3000, 9376, 8888, 2727, 2433, 6736, 9333, 7462, 7862, 8398,
            8946, 3442, 6244, 3441, 3442, 3443, 3444};
    // pairs of resource path and content type, the first slot is empty
    private static String[] soundFiles = {"", "audio/midi", "/bark.wav", "audio/x-wav", "/whistle.wav", "audio/x-wav",
            "/hifi.mid", "audio/midi", "/negEvent.mid", "audio/midi", "/posEvent.mid", "audio/midi", "/drink.wav",
            "audio/x-wav", "/eat.wav", "audio/x-wav", "/squeak.wav", "audio/x-wav"};
    /**
     * Countdown for the loader in scene 18. Scene 3 sets it to 12 and each frame lowers it by one.
     * Work happens at 10, 8, 6, 4 and 2, odd values only run a garbage collection, and 0 marks the
     * end.
     */
    private static int scenePhase;
    /**
     * The 22 letters that buildSaveCode uses as base-22 digits; each digit is shifted by its
     * position in the code before the lookup.
     */
    private static char[] codeAlphabet = new char[]{'A', 'B', 'C', 'D', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P',
            'Q', 'R', 'S', 'T', 'V', 'W', 'X', 'Y', 'Z'};
    /**
     * Set to 320 by load event 11, together with screenWidth 240 and screenCenter 120.
     */
    public static int screenHeight;
    public static int screenCenter;
    /**
     * Set in loader phase 6. On a later pass through scene 18 the countdown then jumps from 12
     * straight to 4, so the MainScreen, the sine table and the player buffers are not built again.
     */
    public static boolean worldLoaded = false;
    /**
     * Created in loader phase 10. resetGame and the in-world scenes dereference it without a
     * check, saveGame throws when it is null, and loadGame then skips everything after
     * currentWorld.
     */
    public static MainScreen world = null;
    /**
     * Chooses what scene 18 does once loading ends: go to 28 when set, or enter a game when clear.
     * It is written to the save, and it gates loadGame's catch-up of game time.
     */
    public static boolean inWorld = false;
    /**
     * Returned by getLabelChars for id 61. Saved in ten char slots, so only its first ten
     * characters survive a save.
     */
    public static char[] dogName = new char[]{'R', 'e', 'x'};
    public static char[] playerName = new char[]{'P', 'l', 'a', 'y', 'e', 'r'};
    /**
     * Also the base of the day number that buildSaveCode encodes (lastTickTime / 86400000).
     * resetGame sets it back to 0.
     */
    public static long lastTickTime = 0L;
    /**
     * Scene 28 submits this with saveString when it beats highScore, then copies it into
     * highScore.
     */
    public static int lastScore = 0;
    public static int highScore = 0;
    /**
     * Starts at 60 and resetGame puts it back to 60. Cheat 4 adds 100 and cheat 5 zeroes it.
     */
    public static int secondsElapsed = 60;
    /**
     * markStartTime stamps this with the wall clock, and saveGame writes the wall clock in its
     * place. loadGame measures the time away from it and uses the one-hour window against it.
     */
    public static long saveTime = 0L;
    /**
     * Set by the no-argument constructor. Static helpers such as setSoftKeyLabels, getLabelChars
     * and drawHud go through it.
     */
    public static GameScreen instance;
    /**
     * Read by loadGame to choose between continuing the saved state and resetting the player. It
     * is always true after an in-world load.
     */
    public static boolean hasSave;
    /**
     * Scene inside outer state 8: tick's inner switch advances it and render's inner switch draws
     * it. Load event 11 sets it to 3, which starts the loader.
     */
    public static int screenState = 19;
    /**
     * A requested scene, applied with matching soft-key labels at the end of the state-8 tick. 19
     * means no request.
     */
    public static int nextScreenState = 19;
    /**
     * Created by load event 11. resetGame, the cheats and the save code all need it, so they
     * depend on that event having run.
     */
    public static Actor player = null;
    /**
     * Filled by load event 12 with ten rows per actor and one int per tile. Rows 0 to 2 are raw
     * bytes, rows 3 to 5 are zero, row 6 holds flags, row 7 a duration, and rows 8 and 9 hold
     * values taken from the animation table.
     */
    public static int[][] animFrames = null;
    /**
     * 16-bit values from load event 12, already turned from their stored byte order into normal
     * ints.
     */
    public static int[] frameIndexes = null;
    /**
     * paletteSize groups of eight colours, each packed as 0xRRGGBB, read by load event 12.
     */
    public static int[] paletteColors = null;
    /**
     * Filled only when the block length read by event 12 is non-zero; a zero length leaves the
     * previous contents.
     */
    public static byte[] extraBytes = null;
    /**
     * The chunks of every stage stored back to back; spriteOffsets gives the start of each stage's
     * chunk.
     */
    public static byte[] spriteData = null;
    public static int[] spriteOffsets = null;
    public static int screenWidth;
    /**
     * Slots 0 and 1 both hold the menu font and slot 2 holds a font of digits and a colon, all set
     * by load event 11. drawText and its helpers index into this array.
     */
    public static ScoreFont[] fonts = new ScoreFont[3];
    public static Date startDate = new Date();
    public static Date endDate = new Date();
    /**
     * tileCount entries, all set to zero by load event 12.
     */
    public static short[] frameDurations = null;
    /**
     * One count per stage, read from each stage's chunk header in load event 12.
     */
    public static int[] frameCounts = null;
    public static byte[] mapData = null;
    /**
     * The header counts of load event 12. paletteSize and spriteCount are read as signed bytes;
     * animCount, actorCount, stageCount and tileCount are masked to 0 to 255.
     */
    public static int paletteSize = 0;
    public static int spriteCount = 0;
    public static int tileCount = 0;
    public static int animCount = 0;
    public static int actorCount = 0;
    public static int stageCount = 0;
    public static int startStage = 0;
    /**
     * Game clock in milliseconds. updateTimers advances it by timeScale times real time, and
     * loadGame adds time spent away.
     */
    public static long gameTime;
    /**
     * gameTime as it was before the latest updateTimers call.
     */
    public static long lastGameTime;
    /**
     * Sum of the real milliseconds passed to updateTimers; it gains nothing while the paused
     * argument is true.
     */
    public static long paused;
    /**
     * Wall-clock time of the previous updateTimers call; the next call measures deltaTime against
     * it.
     */
    public static long frameDelta;
    public static long nowTime;
    public static long deltaTime;
    /**
     * Multiplier from real time to gameTime. Cheats 1, 2 and 3 set it to 3, 500 and 5000.
     */
    public static int timeScale = 3;
    /**
     * A seconds counter. updateClock adds the wall clock's whole seconds to it, and loadGame adds
     * the seconds of game time that passed while away.
     */
    public static int elapsed;
    public static boolean optionFlag;
    /**
     * Last ids passed to setSoftKeyLabels. Clearing a side records anyCode; keeping a side records
     * nothing.
     */
    public static int leftLabelId = 62;
    public static int rightLabelId = 30;
    public static Date clockDate = new Date();
    public static int noneCode = -2;
    public static int anyCode = -1;
    public static boolean repaintAll;

    /**
     * Ring buffer of loading event ids. It is created on the first enqueue after the buffer
     * empties and set back to null when tick drains it.
     */
    private int[] eventQueue;
    /**
     * Events still waiting; tick takes them from queueHead.
     */
    private int eventCount;
    /**
     * Events queued since the buffer was last empty. It stays non-zero until the tick after the
     * drain, which is how getTimerFraction tells a running batch from none.
     */
    private int pendingEvents;
    /**
     * Stack of outer states with room for ten entries. Slot 0 starts as state 0, the first loading
     * state.
     */
    private int[] stateStack = new int[10];
    private int stackTop = 0;
    /**
     * Milliseconds spent in outer state 2, added up by tick.
     */
    private int idleTicks;
    private long lastUpdateTime;
    /**
     * The soft-key labels held while the in-game menu (state 7) is shown over scene play; restored
     * on the way back to state 8.
     */
    private Object savedLeftLabel;
    private Object savedRightLabel;
    private int queueHead;
    /**
     * keyAction remembered when state 12 is pushed from state 5; setNextState goes back to that
     * page when 12 is popped.
     */
    private int lastSubState;
    /**
     * Height of the dialog frame, including 5 pixels of padding on each side, possibly cut to the
     * height passed to showDialog.
     */
    private int dialogHeight;
    /**
     * Where the first text line is drawn: right of the banner, and moved down when the banner is
     * taller than the text.
     */
    private int dialogX;
    private int dialogY;
    private int textAreaWidth;
    /**
     * Banner image drawn inside the dialog frame at overlayX and overlayY, placed by showDialog's
     * align argument.
     */
    private Image overlayImage;
    private int overlayX;
    private int overlayY;
    /**
     * Set only by the no-argument constructor and cleared in scene 28, so the first pass through
     * scene 28 after construction submits no score.
     */
    private boolean initialized;
    /**
     * Wrapped dialog lines; null means no dialog is open, so drawDialog draws nothing.
     */
    private char[][] textLines;
    /**
     * Index of the first line on the current page, moved by advanceTextPage in steps of
     * linesPerPage.
     */
    private int lineOffset;
    private int linesPerPage;
    /**
     * Outer frame of the dialog: 5 pixels beyond the text area on the left and top and 10 pixels
     * wider.
     */
    private int dialogLeft;
    private int dialogTop;
    private int dialogWidth;
    /**
     * Result of an in-world loadGame. 0 means a save continued within an hour, 1 a save that had
     * no hasSave set, and 2 a save older than an hour.
     */
    public byte bytePhase;
    public boolean hasNextMessage;
    /**
     * Loaded by event 0 and read through getString by id. Events 9 and 5 and most labels depend on
     * it.
     */
    public char[][] stringTable;
    public ScoreFont menuFont;
    /**
     * Loaded in outer state 0 and drawn by render in state 1. It is dropped on the move from state
     * 2 to 5 and in scene 3.
     */
    public Image introImage;
    /**
     * These fields hold string-table entries set by load event 9, despite their names; getString
     * returns char arrays.
     */
    public Object spriteIcon;
    public Object spriteCursor;
    public Object spriteHeart;
    public Object spriteStar;
    public Object spriteBone;
    public Object spriteFish;
    public Object spriteBall;
    public Object spriteTreat;
    public Object spriteBowl;
    /**
     * String-table entries 168 and 169, set by load event 9.
     */
    public char[] headerChars;
    public char[] footerChars;
    /**
     * The name sent with a new high score in scene 28. It is written first by saveGame and read
     * first by loadGame.
     */
    public char[] saveString;
    public Image splashImage;
    public Image backgroundImage;
    public boolean alertShown = false;
    /**
     * Stamped by replaceState. tick times state 1's two-second wait and state 9's ten-second wait
     * against it.
     */
    public long stateChangeTime;

    /**
     * Returns null on any failure. setBackgroundImage ignores null, so a missing image keeps the
     * previous background.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets lastGameTime, gameTime and lastTickTime all to the wall clock. It adds the clock's
     * whole seconds since the epoch to elapsed and returns the time it used.
     */
    public static final long updateClock() {
        long now = System.currentTimeMillis();
        GameScreen.lastGameTime = now;
        GameScreen.gameTime = now;
        GameScreen.elapsed = (int) (now / 1000 + GameScreen.elapsed);
        GameScreen.lastTickTime = now;
        return now;
    }

    /**
     * Copies a w by h part of img without a transform, anchored at its top-left (20 is
     * Graphics.TOP | Graphics.LEFT).
     */
    public final void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int destX, int destY) {
        g.drawRegion(img, srcX, srcY, w, h, 0, destX, destY, 20);
    }

    /**
     * Takes the width from drawText's return value, called with a null Graphics at 0,0.
     */
    public static int measureText(char[] chars, int fontIndex) {
        return drawText(null, chars, fontIndex, 0, 0);
    }

    /**
     * Takes the width of one character from drawChar's return value, called with a null Graphics.
     */
    public static int charWidth(char ch, int fontIndex) {
        return fonts[fontIndex].drawChar(null, ch, 0, 0);
    }

    /**
     * Draws the whole array in font slot fontIndex with anchor 0 and returns what drawChars
     * returns.
     */
    public static int drawText(Graphics g, char[] chars, int fontIndex, int x, int y) {
        return fonts[fontIndex].drawChars(g, chars, 0, chars.length, x, y, 0);
    }

    /**
     * Draws with glyphCount set to key and fixedWidth set to blend. Afterwards only fixedWidth
     * goes back to 0; glyphCount keeps key.
     */
    public static void drawTextKeyed(Graphics g, char[] chars, int fontIndex, int x, int y, int blend, char key) {
        fonts[fontIndex].glyphCount = key;
        fonts[fontIndex].fixedWidth = blend;
        drawText(g, chars, fontIndex, x, y);
        fonts[fontIndex].fixedWidth = 0;
    }

    /**
     * Empty base of the constructor chain; all setup happens in the no-argument constructor.
     */
    public GameScreen(boolean flag) {
    }

    /**
     * After this, drawDialog draws nothing, advanceTextPage returns true and isLastTextPage
     * returns false.
     */
    public final void clearDialog() {
        this.textLines = null;
        this.lineOffset = 0;
        this.linesPerPage = 0;
        this.overlayImage = null;
        this.hasNextMessage = false;
    }

    public final void markStartTime() {
        GameScreen.saveTime = System.currentTimeMillis();
    }

    /**
     * Takes effect at the end of the next tick that runs outer state 8.
     */
    public static void setNextScreen(int screen) {
        GameScreen.nextScreenState = screen;
    }

    public final ScoreFont getMenuFont() {
        return menuFont;
    }

    public final Image getBackgroundImage() {
        return backgroundImage;
    }

    public final Image getSplashImage() {
        return splashImage;
    }

    public final char[][] getStringTable() {
        return stringTable;
    }

    public final Object getSpriteBowl() {
        return spriteBowl;
    }

    public final Object getSpriteIcon() {
        return spriteIcon;
    }

    public final Object getSpriteStar() {
        return spriteStar;
    }

    public final Object getSpriteBall() {
        return spriteBall;
    }

    public final Object getSpriteBone() {
        return spriteBone;
    }

    public final Object getSpriteFish() {
        return spriteFish;
    }

    public final Object getSpriteCursor() {
        return spriteCursor;
    }

    public final Object getSpriteTreat() {
        return spriteTreat;
    }

    public final Object getSpriteHeart() {
        return spriteHeart;
    }

    public final char[] getHeaderChars() {
        return headerChars;
    }

    public final char[] getFooterChars() {
        return footerChars;
    }

    public static char[] getPlaceholderChars() {
        return null;
    }

    public final Image getPlaceholderImage() {
        return null;
    }

    public final int getZeroValue() {
        return 0;
    }

    public final int getDefaultLimit() {
        return 50;
    }

    /**
     * Milliseconds since the end of the last tick.
     */
    public final int getElapsedMillis() {
        return (int) (System.currentTimeMillis() - this.lastUpdateTime);
    }

    /**
     * Slot 0 starts as 0, so a fresh screen reports state 0 and tick runs the first loading step.
     */
    public final int getCurrentState() {
        return this.stateStack[this.stackTop];
    }

    /**
     * The arguments are evaluated left to right, so the first is the top state before the
     * decrement. With stack [0, 5, 12] and top 2, this calls setNextState(12, 5), leaves top at 1
     * and returns 5.
     */
    public final int popState() {
        this.setNextState(this.stateStack[this.stackTop], this.stateStack[--this.stackTop]);
        return this.stateStack[this.stackTop];
    }

    /**
     * Unlike pushState and popState, this stamps stateChangeTime, which the timed waits in states
     * 1 and 9 rely on.
     */
    public final void replaceState(int state) {
        int oldState = this.stateStack[this.stackTop];
        this.stateStack[this.stackTop] = state;
        this.stateChangeTime = System.currentTimeMillis();
        this.setNextState(oldState, state);
    }

    /**
     * Does not stamp stateChangeTime, so any timed wait in the pushed state counts from the last
     * replaceState.
     */
    public final void pushState(int state) {
        int oldState = this.stateStack[this.stackTop];
        this.stackTop++;
        this.stateStack[this.stackTop] = state;
        this.setNextState(oldState, state);
    }

    /**
     * The soft-key fields are cast to char[], as setSoftKeyLabels stores them.
     */
    public static void drawHud(Graphics g) {
        Object lsk = GameScreen.instance.softKeyLeft;
        Object rsk = GameScreen.instance.softKeyRight;
        GameScreen.instance.drawSoftKeyLabels(g, (char[]) lsk, (char[]) rsk);
    }

    public GameScreen(boolean flag, boolean secondFlag) {
        this(false);
    }

    public final void setSaveString(char[] str) {
        this.saveString = str;
    }

    /**
     * Writes the music flag and then the selected item; loadCore reads them in the same order.
     */
    public final void saveCore(DataOutputStream out) {
        try {
            out.writeBoolean(super.musicFlag);
            out.writeInt(super.selectedItem);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Applies the values through setMusicFlag and setSelected rather than assigning the fields
     * directly.
     */
    public final void loadCore(DataInputStream in) {
        try {
            this.setMusicFlag(in.readBoolean());
            this.setSelected(in.readInt());
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Wraps whatever getResourceAsStream returns; for a missing resource that is null, and the
     * error only shows up when the stream is read.
     */
    public static final DataInputStream openResourceStream(String name) {
        InputStream strm = GameScreen.class.getResourceAsStream(name);
        return new DataInputStream(strm);
    }

    /**
     * Returns false while another page remains and true once the text is done or no dialog is
     * open; finishing closes the dialog. With 5 lines and 2 per page, calls move the offset 0 to 2
     * (false), 2 to 4 (false), then 4 to 6 (cleared, true).
     */
    public final boolean advanceTextPage() {
        if (this.textLines != null) {
            this.lineOffset += this.linesPerPage;
            if (this.lineOffset < this.textLines.length) {
                return false;
            }
            this.clearDialog();
        }
        return true;
    }

    /**
     * True once the page starting at lineOffset reaches the last line. With 5 lines and 2 per page
     * that holds from offset 3, so it is true on the page starting at 4.
     */
    public final boolean isLastTextPage() {
        return this.textLines != null && this.lineOffset >= this.textLines.length - this.linesPerPage;
    }

    // loading progress as a 20.12 fixed point fraction, -4096 when nothing is queued
    public final int getTimerFraction() {
        // With 4 events queued and 1 left, the arguments are 12288 and 16384, a 3 to 4 ratio. Once
        // the queue drains, the ratio is 1 until the next tick resets pendingEvents.
        if (this.pendingEvents != 0) {
            return GameScene.divFixed(this.pendingEvents - this.eventCount << 12, this.pendingEvents << 12);
        }
        return -4096;
    }

    /**
     * Only the menu states 5 and 6 take key releases; other states ignore them here.
     */
    public final void routeKeyRelease(int keyCode) {
        int state = this.getCurrentState();
        if (state == 5 || state == 6) {
            this.onKeyUp(keyCode);
        }
    }

    public final void routeKeyPress(int keyCode) {
        int state = this.getCurrentState();
        if (state == 5 || state == 6) {
            this.onKeyDown(keyCode);
        }
    }

    /**
     * Id 61 is the dog's name rather than a table string, so labels can show the name the player
     * chose.
     */
    public static char[] getLabelChars(int id) {
        char[] str;
        if (id != 61) {
            str = GameScreen.instance.getString(id, GameScreen.instance.stringTable, 0);
        } else {
            str = GameScreen.dogName;
        }
        return str;
    }

    /**
     * Counts whole days of 86400000 ms between lastTickTime and gameTime, adding one when
     * startDate and endDate fall on different days of the month (Calendar field 5). For example,
     * 2.5 days gives 2, or 3 when the day numbers differ.
     */
    public static int getDaysElapsed() {
        int earlier = (int) ((GameScreen.gameTime - GameScreen.lastTickTime) / 86400000L);
        startCal.setTime(startDate);
        endCal.setTime(endDate);
        if (startCal.get(5) != endCal.get(5)) {
            return earlier + 1;
        }
        return earlier;
    }

    /**
     * Builds twelve letters: six base-22 digits of a packed word from the player and cursor, then
     * six of a day number. Digit i is looked up at (digit + i) mod 22, so a word of 5 with
     * everything else zero starts "GBCDFG".
     */
    public static char[] buildSaveCode() {
        int idx = 0;
        char[] code = new char[12];
        // Packs mode into bits 0 to 6, centerOffset into bits 8 to 15, comboCount into bits 16 to
        // 19 and cursorCol from bit 20 upward; a field wider than its slot is cut by the mask.
        int word0 = player.mode & 127 | player.centerOffset << 8 & '\uff00' | player.comboCount << 16 & 983040
                | GameScene.cursorCol << 20 & -1048576;
        // Whole days since the epoch at lastTickTime.
        int days = (int) (GameScreen.lastTickTime / 86400000L);
        int lo0 = idx + 1;
        int q0 = codeAlphabet.length;
        int rem0 = word0 % q0 + idx;
        word0 /= codeAlphabet.length;
        code[0] = codeAlphabet[rem0 % codeAlphabet.length];
        int lo1 = lo0 + 1;
        int q1 = codeAlphabet.length;
        int rem1 = word0 % q1 + lo0;
        word0 /= codeAlphabet.length;
        code[1] = codeAlphabet[rem1 % codeAlphabet.length];
        int lo2 = lo1 + 1;
        int q2 = codeAlphabet.length;
        int rem2 = word0 % q2 + lo1;
        int word1 = word0 / codeAlphabet.length;
        code[2] = codeAlphabet[rem2 % codeAlphabet.length];
        int lo3 = lo2 + 1;
        int q3 = codeAlphabet.length;
        int rem3 = word1 % q3 + lo2;
        int word2 = word1 / codeAlphabet.length;
        code[3] = codeAlphabet[rem3 % codeAlphabet.length];
        int lo4 = lo3 + 1;
        int q4 = codeAlphabet.length;
        int rem4 = word2 % q4 + lo3;
        int word3 = word2 / codeAlphabet.length;
        code[4] = codeAlphabet[rem4 % codeAlphabet.length];
        int lo5 = lo4 + 1;
        int q5 = codeAlphabet.length;
        int rem5 = word3 % q5 + lo4;
        // Nothing is divided after this digit, so only the low six base-22 digits are kept: the
        // word modulo 22^6 = 113379904.
        code[5] = codeAlphabet[rem5 % codeAlphabet.length];
        int lo6 = lo5 + 1;
        int q6 = codeAlphabet.length;
        int rem6 = days % q6 + lo5;
        days /= codeAlphabet.length;
        code[6] = codeAlphabet[rem6 % codeAlphabet.length];
        int lo7 = lo6 + 1;
        int q7 = codeAlphabet.length;
        int rem7 = days % q7 + lo6;
        days /= codeAlphabet.length;
        code[7] = codeAlphabet[rem7 % codeAlphabet.length];
        int lo8 = lo7 + 1;
        int q8 = codeAlphabet.length;
        int rem8 = days % q8 + lo7;
        days /= codeAlphabet.length;
        code[8] = codeAlphabet[rem8 % codeAlphabet.length];
        int lo9 = lo8 + 1;
        int q9 = codeAlphabet.length;
        int rem9 = days % q9 + lo8;
        days /= codeAlphabet.length;
        code[9] = codeAlphabet[rem9 % codeAlphabet.length];
        int lo10 = lo9 + 1;
        int q10 = codeAlphabet.length;
        int rem10 = days % q10 + lo9;
        days /= codeAlphabet.length;
        code[10] = codeAlphabet[rem10 % codeAlphabet.length];
        int q11 = codeAlphabet.length;
        int rem11 = days % q11 + lo10;
        // As with the word, only the day number modulo 22^6 is kept.
        code[11] = codeAlphabet[rem11 % codeAlphabet.length];
        return code;
    }

    // noneCode keeps a label as it is, anyCode clears it
    public static void setSoftKeyLabels(int leftId, int rightId) {
        // A side given as noneCode keeps both its label and its recorded id.
        if (leftId != GameScreen.noneCode) {
            if (leftId != GameScreen.anyCode) {
                GameScreen.instance.softKeyLeft = getLabelChars(leftId);
            } else {
                GameScreen.instance.softKeyLeft = null;
            }
            GameScreen.leftLabelId = leftId;
        }
        if (rightId != GameScreen.noneCode) {
            if (rightId != GameScreen.anyCode) {
                GameScreen.instance.softKeyRight = getLabelChars(rightId);
            } else {
                GameScreen.instance.softKeyRight = null;
            }
            GameScreen.rightLabelId = rightId;
        }
    }

    /**
     * Reads the MIDlet-Name application property, giving "??" when it is not set; the version and
     * vendor getters below work the same way with their own fallbacks.
     */
    public final String getAppName() {
        String s = AppMidlet.getInstance().getAppProperty("MIDlet-Name");
        return s != null ? s : "??";
    }

    public final String getAppVersion() {
        String s = AppMidlet.getInstance().getAppProperty("MIDlet-Version");
        return s != null ? s : "?.?.?";
    }

    public final String getAppVendor() {
        String s = AppMidlet.getInstance().getAppProperty("MIDlet-Vendor");
        return s != null ? s : "??";
    }

    /**
     * A null image leaves the previous background, so a failed loadImage does not blank it.
     */
    public final void setBackgroundImage(Image img) {
        if (img != null) {
            this.backgroundImage = img;
        }
    }

    /**
     * Places the labels for a 240 by 320 screen: the left label at x 1 and the right label ending
     * at x 239, both on the bottom text line in white.
     */
    public final void drawSoftKeyLabels(Graphics g, char[] left, char[] right) {
        int y = 320 - this.menuFont.lineHeight;
        g.setColor(16777215);
        if (left != null) {
            this.menuFont.drawChars(g, left, 0, left.length, 1, y, 20);
        }
        if (right != null) {
            int w = this.menuFont.measureChars(right, 0, right.length);
            this.menuFont.drawChars(g, right, 0, right.length, 240 - w - 1, y, 20);
        }
    }

    /**
     * Menu states 5 and 6 send key events to dispatchKey and the in-game menu (7) sends them to
     * dispatchCommand; other states drop them.
     */
    public final void handleKeyEvent(IndexedTextBuffer menu, int index, Object data) {
        final int state = this.getCurrentState();
        if (state == 5 || state == 6) {
            this.dispatchKey(menu, index, data);
        } else if (state == 7) {
            this.dispatchCommand(index, data);
        }
    }

    /**
     * In the pause state (12) any command pops back to the state below.
     */
    public final void handleCommand(IndexedTextBuffer menu, int index) {
        final int state = this.getCurrentState();
        if (state == 5 || state == 6) {
            this.dispatchSelect(menu, index);
        } else if (state == 7) {
            this.handleAction(menu, index);
        } else if (state == 12) {
            this.popState();
        }
    }

    /**
     * Maps the key codes 14 to 18 to actions 5, 2, 8, 4 and 6. It returns -1 while scene 5 runs,
     * unless the in-game menu (7) is on top, and also in menu state 5 while keyAction is 18, 26,
     * 28, 35 or 36.
     */
    public final int mapKeyToAction(int keyCode) {
        int state = this.getCurrentState();
        if (GameScreen.screenState != 5 || state == 7) {
            if (state == 5 && this.keyAction != 26 && this.keyAction != 28 && this.keyAction != 18
                    && this.keyAction != 36 && this.keyAction != 35 || state != 5) {
                switch (keyCode) {
                    case 14: {
                        return 5;
                    }
                    case 15: {
                        return 2;
                    }
                    case 16: {
                        return 8;
                    }
                    case 17: {
                        return 4;
                    }
                    case 18: {
                        return 6;
                    }
                    default: {
                        return -1;
                    }
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * States 9 and 8 open the in-game menu (7), except in scene 27. State 2, and menu state 5 on
     * pages 1, 3 or 4, push the pause state (12) after remembering the page so it can be restored.
     */
    public final void updateMenuTransition() {
        int state = this.getCurrentState();
        if (state == 9 || state == 8 && GameScreen.screenState != 27) {
            this.pushState(7);
        } else if (state == 2 || state == 5 && (this.keyAction == 4 || this.keyAction == 3 || this.keyAction == 1)) {
            this.lastSubState = this.keyAction;
            this.pushState(12);
        }
    }

    /**
     * Registers every cheat code as "#" plus its number; toggleDebugFlag later matches names in
     * the same form.
     */
    public GameScreen() {
        this(false, false);
        this.initialized = true;
        GameScreen.instance = this;
        int i = 0;
        while (i < GameScreen.stringIds.length) {
            this.addFlag("#" + GameScreen.stringIds[i]);
            i++;
        }
    }

    /**
     * Code 3000 also clears loadedText and calls changeScreen(-1) before its own flag is toggled.
     * The search stops at the first match, so a number listed twice toggles only its first index.
     */
    public final void toggleDebugFlag(String name) {
        if (name.equals("#" + 3000)) {
            this.loadedText = null;
            this.changeScreen(-1);
        }
        int i = 0;
        while (i < 38) {
            if (name.equals("#" + GameScreen.stringIds[i])) {
                GameScreen.pendingFlags[i] = !GameScreen.pendingFlags[i];
                break;
            }
            i++;
        }
    }

    /**
     * Clamps a negative step, such as after a clock change, to 0. With timeScale 3, a 40 ms frame
     * adds 40 to paused and 120 to gameTime.
     */
    public static void updateTimers(boolean paused) {
        GameScreen.nowTime = System.currentTimeMillis();
        if (!paused) {
            GameScreen.deltaTime = GameScreen.nowTime - GameScreen.frameDelta;
            if (GameScreen.deltaTime < 0L) {
                GameScreen.deltaTime = 0L;
            }
        } else {
            GameScreen.deltaTime = 0L;
        }
        GameScreen.frameDelta = GameScreen.nowTime;
        GameScreen.lastGameTime = GameScreen.gameTime;
        GameScreen.paused += GameScreen.deltaTime;
        GameScreen.gameTime += GameScreen.deltaTime * GameScreen.timeScale;
    }

    /**
     * Needs player and world to exist. It clears progress, the unlock flags, the notice flags and
     * all three score tables. A load leaves the player in mode 0 through setMode, while a new game
     * only marks it active.
     */
    public static final void resetGame(boolean loadOnly) {
        GameScreen.inWorld = false;
        GameScreen.lastTickTime = 0L;
        GameScreen.secondsElapsed = 60;
        GameScreen.saveTime = 0L;
        GameScene.activeCount = 0;
        int i = 0;
        for (i = 0; i < GameScene.unlockedFlags.length; ++i) {
            GameScene.unlockedFlags[i] = false;
        }
        GameScreen.player.frameTarget = 0;
        GameScreen.player.currentArea = 0;
        GameScreen.player.frameTarget = 0;
        GameScreen.player.stageProgress = 0;
        GameScreen.player.stageTimer = 0;
        GameScreen.player.selectedSlot = -1;
        GameScreen.player.targetSlot = -1;
        GameScreen.player.reset();
        GameScreen.hasSave = false;
        if (!loadOnly) {
            GameScreen.player.active = true;
        } else {
            GameScreen.player.setMode(0, true);
        }
        GameScene.flowerStyle = 0;
        GameScene.badgeOneAwarded = false;
        GameScene.badgeTwoAwarded = false;
        GameScene.badgeThreeAwarded = false;
        MainScreen.paused2 = false;
        MainScreen.dialogOpen2 = false;
        MainScreen.hintOpen = false;
        MainScreen.tipShownA = false;
        MainScreen.tipShownB = false;
        for (i = 0; i < GameScreen.world.roundScores.length; ++i) {
            GameScreen.world.roundScores[i] = 0;
        }
        for (i = 0; i < GameScreen.world.bestScores.length; ++i) {
            GameScreen.world.bestScores[i] = 0;
        }
        for (i = 0; i < GameScreen.world.rankScores.length; ++i) {
            GameScreen.world.rankScores[i] = 0;
        }
        MainScreen.introShown = false;
    }

    // adds a loading event to the ring buffer, growing it by 10 when full
    public final void enqueueEvent(int type) {
        // Starting from an empty queue begins a new batch, so pendingEvents and the loading bar
        // count only this batch.
        if (this.eventCount == 0) {
            this.eventQueue = new int[10];
            this.queueHead = 0;
            this.pendingEvents = 0;
        }
        int cap = this.eventQueue.length;
        // Growing unrolls the ring. With capacity 10, head 7 and 10 events, slots 7 to 9 go to 0
        // to 2 and slots 0 to 6 go to 3 to 9; head becomes 0 and the new event lands in slot 10 of
        // 20.
        if (this.eventCount == cap) {
            int[] bigger = new int[cap + 10];
            int tail = cap - this.queueHead;
            System.arraycopy(this.eventQueue, this.queueHead, bigger, 0, tail);
            System.arraycopy(this.eventQueue, 0, bigger, tail, this.queueHead);
            this.eventQueue = bigger;
            this.queueHead = 0;
            cap += 10;
        }
        int slot = (this.queueHead + this.eventCount) % cap;
        this.eventQueue[slot] = type;
        this.eventCount++;
        this.pendingEvents++;
    }

    /**
     * Any failure during reading closes the stream and returns null instead of partial data.
     */
    public static byte[] readResource(String name) {
        InputStream strm;
        try {
            strm = GameScreen.openResourceStream(name);
        } catch (Exception e) {
            return null;
        }
        byte[] result;
        try {
            Vector pages = new Vector();
            byte[] buf = new byte[1024];
            int len = 0;
            int n;
            // Fills each 1024-byte page before storing it, so only the last buffer can be partly
            // filled; len counts its bytes.
            while ((n = strm.read(buf, len, 1024 - len)) != -1) {
                len += n;
                if (len != 1024) continue;
                len = 0;
                pages.addElement(buf);
                buf = new byte[1024];
            }
            // For 2500 bytes: two full pages plus a last buffer holding 452, copied to offsets 0,
            // 1024 and 2048 of a 2500-byte array.
            result = new byte[pages.size() * 1024 + len];
            int p = 0;
            while (p < pages.size()) {
                System.arraycopy((byte[]) pages.elementAt(p), 0, result, p * 1024, 1024);
                ++p;
            }
            if (len > 0) {
                System.arraycopy(buf, 0, result, pages.size() * 1024, len);
            }
        } catch (Exception e) {
            try {
                strm.close();
            } catch (Exception ignored) {
            }
            return null;
        }
        try {
            strm.close();
        } catch (Exception ignored) {
        }
        return result;
    }

    // replaces "$n" with params[n], then breaks the text into lines no wider than width
    public static char[][] wrapText(ScoreFont font, char[] text, int width, char[][] params) {
        // A "$" stays pending until a digit below params.length consumes it together with the "$"
        // just before that digit. With params[0] = "Rex", "Hi $0!" becomes "Hi Rex!".
        int i;
        int w;
        if (params != null && params.length > 0) {
            boolean isTag = false;
            int last = 0;
            int len = text.length;
            StringBuffer sb = new StringBuffer();
            i = 0;
            while (i < len) {
                char c;
                switch (c = text[i]) {
                    case '$': {
                        isTag = true;
                        break;
                    }
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9': {
                        // A digit outside params, or one with no pending "$", stays in the text as
                        // written.
                        if (!isTag || c - 48 >= params.length) break;
                        // Copies from last up to the character before the digit, which drops the
                        // "$" when it directly precedes the digit.
                        sb.append(text, last, i - 1 - last);
                        last = i + 1;
                        char[] tmp = params[c - 48];
                        sb.append(tmp, 0, tmp.length);
                        isTag = false;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                ++i;
            }
            sb.append(text, last, len - last);
            text = new char[sb.length()];
            sb.getChars(0, sb.length(), text, 0);
        }
        int len = text.length;
        Vector lines = new Vector(10);
        // Empty text still yields one empty line, so callers always get at least one row.
        if (text.length == 0) {
            lines.addElement(text);
        } else {
            int lastSpace = -1;
            int lineStart = 0;
            StringBuffer sb = new StringBuffer();
            i = 0;
            while (i < len) {
                char c = text[i];
                // A newline forces a break and is not copied into the line.
                boolean wrapLine = c == '\n';
                if (!wrapLine) {
                    sb.append(c);
                }
                // Width is checked only at spaces, at newlines and at the last character,
                // measuring from lineStart through i, trailing space included.
                if (c == ' ' || i == len - 1 || c == '\n') {
                    int w2 = font.measureChars(text, lineStart, i + 1 - lineStart);
                    if (w2 > width) {
                        int k;
                        // No earlier space on this line: a lone trailing space is dropped,
                        // otherwise the word itself is cut.
                        if (lastSpace == -1) {
                            if (c != ' ') {
                                w = 0;
                                while (w < i - lineStart) {
                                    // a soft hyphen becomes a real one at the break
                                    if (sb.charAt(w) == '\u00ad') {
                                        // Cuts right after the soft hyphen and moves i back so the
                                        // rest of the word starts the next line.
                                        sb.setCharAt(w, '-');
                                        sb.delete(w + 1, i - lineStart + 1);
                                        i = lineStart + w;
                                    } else {
                                        // Without a soft hyphen, cuts before the first character
                                        // whose prefix width reaches the limit.
                                        k = font.measureChars(text, lineStart, w + 1);
                                        if (k >= width) {
                                            sb.delete(w, i - lineStart + 1);
                                            i = lineStart + w - 1;
                                        }
                                    }
                                    ++w;
                                }
                            } else {
                                sb.deleteCharAt(sb.length() - 1);
                            }
                        } else {
                            // Drops everything from the last fitting space and restarts after that
                            // space. At 10 px per character and width 50, "aa bb cc" becomes "aa"
                            // and "bb cc".
                            sb.delete(lastSpace - lineStart, i - lineStart + 1);
                            i = lastSpace;
                        }
                        wrapLine = true;
                    } else if (i == len - 1 || c == '\n') {
                        wrapLine = true;
                    } else {
                        lastSpace = i;
                    }
                }
                // lineStart moves past the break, and lastSpace resets, so the next measurement
                // covers only the new line.
                if (wrapLine) {
                    w = sb.length();
                    char[] lineChars = new char[w];
                    sb.getChars(0, w, lineChars, 0);
                    lineStart = i + 1;
                    sb = new StringBuffer();
                    lines.addElement(lineChars);
                    lastSpace = -1;
                }
                ++i;
            }
        }
        char[][] ret = new char[lines.size()][];
        i = 0;
        while (i < lines.size()) {
            ret[i] = (char[]) lines.elementAt(i);
            ++i;
        }
        return ret;
    }

    /**
     * Wraps text into the width left beside the banner, sizes a framed box with 5 pixels of
     * padding, and pages the text when the box would exceed height.
     */
    public final void showDialog(char[] text, char[][] params, int x, int y, int width, int height, Image banner,
            int align) {
        int bgWidth = 0;
        int bgHeight = 0;
        if (banner != null) {
            bgWidth = banner.getWidth();
            bgHeight = banner.getHeight();
        }
        int textWidth = width - bgWidth;
        // Wraps with GameCanvas2.layoutText in font 1 rather than with wrapText from this file.
        this.textLines = GameCanvas2.layoutText(fonts[1], text, textWidth, params);
        if (this.textLines != null) {
            this.lineOffset = 0;
            this.linesPerPage = this.textLines.length;
            this.dialogLeft = x - 5;
            this.dialogTop = y - 5;
            this.dialogWidth = width + 10;
            // Each line takes lineHeight plus 3, less the final gap, plus 10 for padding. Three
            // lines of height 12 give 3 * 15 - 3 + 10 = 52.
            this.dialogHeight = this.textLines.length * (fonts[1].lineHeight + 3) - 3 + 10;
            this.dialogX = x + bgWidth;
            this.dialogY = y;
            this.textAreaWidth = textWidth;
        }
        this.overlayImage = banner;
        this.overlayX = x;
        this.overlayY = y;
        if (this.overlayImage != null) {
            // A banner taller than the text makes the box grow, and the text moves down by half
            // the difference so it stays centred.
            int needed = bgHeight + 10;
            if (needed > this.dialogHeight) {
                this.dialogY += (needed - this.dialogHeight) / 2;
                this.dialogHeight = needed;
            }
        }
        // Fits as many lines per page as the height allows. With line height 12 and height 40, one
        // line needs 22 and two need 37, but three need 52, so two lines go on each page.
        if (this.dialogHeight > height) {
            this.dialogHeight = height;
            this.linesPerPage = 0;
            int i = 1;
            while (i <= this.textLines.length && i * (fonts[1].lineHeight + 3) - 3 + 10 <= height) {
                ++this.linesPerPage;
                ++i;
            }
        }
        // 16 and 32 are Graphics.TOP and Graphics.BOTTOM for the banner inside the padded box; any
        // other value centres it vertically.
        switch (align) {
            case 16: {
                this.overlayY = y;
                break;
            }
            case 32: {
                this.overlayY = y + (this.dialogHeight - 10) - bgHeight;
                break;
            }
            default: {
                this.overlayY = y + (this.dialogHeight - 10 >> 1) - (bgHeight >> 1);
                break;
            }
        }
        this.hasNextMessage = true;
    }

    /**
     * Draws only the lines of the current page, each centred in the text area with 3 pixels
     * between lines.
     */
    public final void drawDialog(Graphics g) {
        if (this.textLines == null) {
            return;
        }
        // A light outer rectangle with a darker fill inset by 2 pixels leaves a 2-pixel border.
        g.setColor(13226705);
        g.fillRect(this.dialogLeft, this.dialogTop, this.dialogWidth, this.dialogHeight);
        g.setColor(8165520);
        g.fillRect(this.dialogLeft + 2, this.dialogTop + 2, this.dialogWidth - 4, this.dialogHeight - 4);
        if (this.overlayImage != null) {
            g.drawImage(this.overlayImage, this.overlayX, this.overlayY, 20);
        }
        int start = this.lineOffset;
        int end = this.lineOffset + this.linesPerPage;
        if (end > this.textLines.length) {
            end = this.textLines.length;
        }
        int y = this.dialogY;
        int i = start;
        while (i < end) {
            int x = this.dialogX
                    + (this.textAreaWidth - fonts[1].measureChars(this.textLines[i], 0, this.textLines[i].length) >> 1);
            drawText(g, this.textLines[i], 1, x, y);
            y += fonts[1].lineHeight + 3;
            ++i;
        }
    }

    /**
     * Menu states build the page from menuId, the in-game menu and loading-alert states use
     * buildMenuFor, and the pause state builds a fixed two-entry menu. The resulting menu,
     * possibly null, always goes to applyMenu with the keyAction read on entry.
     */
    public final IndexedTextBuffer buildMenu(int menuId, int option) {
        final int state = getCurrentState();
        final int keyAction = this.keyAction;
        IndexedTextBuffer menu = null;
        if (state == 1 || state == 3 || state == 4 || state == 5 || state == 6) {
            menu = this.makeMenu(menuId, option);
        } else if (state == 7 || state == 9) {
            menu = this.buildMenuFor(menuId);
        } else if (state == 12) {
            // The pause menu: string 31 as a selectable item and string 2 as a label.
            this.addMenuItem(2, -3, this.getString(31, this.stringTable, 0), -3, -3, null, null);
            this.addMenuLabel(2, 0, this.getString(2, this.stringTable, 0), (char[][]) null, -1);
            menu = this.finishMenu();
        }
        this.applyMenu(menu, keyAction);
        return menu;
    }

    /**
     * Reacts to a move of the state stack from oldState to newState, queuing the loading events
     * that state needs or choosing the menu page to show.
     */
    public final void setNextState(int oldState, int newState) {
        switch (newState) {
            // Queues the start-up loads in order. The optional reset comes first, the defaults and
            // tables follow, load 11 creates fonts and the player, and load 12 reads the binary
            // data. The first three events (10, 8, 0) were queued by state 0 and must already have
            // run, since loads 9 and 11 use the string table and menu font.
            case 1: {
                if (this.isConnected()) {
                    this.enqueueEvent(6);
                }
                this.enqueueEvent(1);
                this.enqueueEvent(2);
                this.enqueueEvent(8);
                this.enqueueEvent(7);
                this.enqueueEvent(9);
                this.enqueueEvent(3);
                this.enqueueEvent(11);
                this.enqueueEvent(12);
                this.enqueueEvent(4);
                break;
            }
            // Clears both soft-key labels; state 2 shows no labels.
            case 2: {
                this.softKeyLeft = null;
                this.softKeyRight = null;
                break;
            }
            // Coming from the in-game states, the overlay is cleared and hidden first. The labels
            // are then cleared, load 4 is queued and the selection goes back to 0.
            case 3:
            case 4: {
                if (oldState == 7 || oldState == 8 || oldState == 9) {
                    this.clearOverlay();
                    this.hideOverlay();
                }
                this.softKeyLeft = null;
                this.softKeyRight = null;
                this.enqueueEvent(4);
                this.resetSelection(0);
                break;
            }
            // Chooses the menu page to show from the state left behind.
            case 5: {
                switch (oldState) {
                    case 2: {
                        this.introImage = null;
                        this.goTo(PAGE_MAIN);
                        break;
                    }
                    case 6: {
                        this.goTo(PAGE_GAME);
                        break;
                    }
                    case 3: {
                        this.goTo(this.prevState);
                        this.prevState = PAGE_GAME;
                        break;
                    }
                    // On the first start, a registered build with no selection, when not logged
                    // in, selects item 0. A connected build instead sets up the EN text when
                    // unregistered, or re-applies the saved selection. The registered first start
                    // then opens the language page, and every other path opens the sound page.
                    case 1: {
                        if (GameCanvas2.isRegistered() && this.selectedItem == -1 && !this.isLoggedIn()) {
                            this.setSelected(0);
                        } else if (this.isConnected()) {
                            if (!GameCanvas2.isRegistered()) {
                                ScoreFont.init(AppMidlet.getInstance(), "EN");
                            } else if (this.selectedItem != -1) {
                                this.setSelected(this.selectedItem);
                            }
                        }
                        if (GameCanvas2.isRegistered() && this.selectedItem == -1) {
                            this.goTo(PAGE_LANGUAGE);
                            break;
                        }
                        this.goTo(PAGE_SOUND);
                        break;
                    }
                    case 10: {
                        this.goTo(PAGE_OPTIONS);
                        break;
                    }
                    case 11: {
                        this.goTo(PAGE_SOUND);
                        break;
                    }
                    case 12: {
                        this.goTo(this.lastSubState);
                        break;
                    }
                }
                break;
            }
            // Offline shows a notice page; the "IPC" platform only waits; otherwise a request is
            // sent and the pending score applied.
            case 6: {
                if (!this.isConnected()) {
                    this.goTo(PAGE_OFFLINE);
                    break;
                }
                if (GameCanvas2.getPlatform().equals("IPC")) {
                    this.goTo(PAGE_WAIT);
                    break;
                }
                this.sendRequest(PAGE_WAIT, 5);
                this.applyScore(this.pendingScore);
                break;
            }
            // Opening the menu from the game (8) stores the soft keys and a snapshot so returning
            // to 8 can restore them; from 9 no snapshot is taken.
            case 7: {
                if (oldState == 8 || oldState == 9) {
                    if (oldState == 8) {
                        this.savedLeftLabel = this.softKeyLeft;
                        this.savedRightLabel = this.softKeyRight;
                        this.saveSnapshot();
                    }
                    this.setBackgroundImage(loadImage("/pawMotif.png"));
                    this.goTo(PAGE_INGAME);
                    break;
                }
                break;
            }
            case 8: {
                // the restored dog is at home (loadGame's setIdleState): from another room, its room is loaded
                // (screen 20) at once, before a frame moves the kitchen's things on the other room's stage
                if (GameScreen.screenState == 9 && GameScreen.player.frameTarget != 0) {
                    // Scene 20 starts the chain that reloads the stage for player.frameTarget.
                    GameScreen.screenState = 20;
                }
                // From the loading alert the snapshot is restored and labels are set to match the
                // scene: title labels in 27, play labels in 9.
                if (oldState == 9) {
                    this.restoreSnapshot();
                    if (GameScreen.screenState == 27) {
                        GameScreen.setSoftKeyLabels(171, -1);
                    } else if (GameScreen.screenState == 9) {
                        GameScreen.setSoftKeyLabels(62, 30);
                    }
                    break;
                }
                if (oldState == 7) {
                    this.restoreSnapshot();
                    this.softKeyLeft = this.savedLeftLabel;
                    this.softKeyRight = this.savedRightLabel;
                    break;
                }
                break;
            }
            // Unless coming back from the in-game menu, this stops music, clears the queue, resets
            // the timer when leaving menu state 5, and queues load 5.
            case 9: {
                if (oldState != 7) {
                    this.stopMusic();
                    this.clearQueue();
                    if (oldState == 5) {
                        this.resetTimer();
                    }
                    this.enqueueEvent(5);
                }
                this.softKeyLeft = null;
                this.softKeyRight = null;
                break;
            }
            // Reloads the string table (0), then runs load 4 and rebuilds the string-based fields
            // (9), so they pick up the new text.
            case 10:
            case 11: {
                this.enqueueEvent(0);
                this.enqueueEvent(4);
                this.enqueueEvent(9);
                break;
            }
            case 12: {
                this.goTo(PAGE_PAUSED);
                break;
            }
        }
    }

    /**
     * Runs queued loading events first and then the logic of the state on top of the stack.
     * deltaMs feeds only state 2's idle count and updateGame.
     */
    public final void tick(int deltaMs) {
        // Runs events until the queue drains or a frame's work passes 100 ms. Any event that
        // reports failure stops everything with an exception.
        if (this.eventCount > 0) {
            long t = System.currentTimeMillis();
            while (true) {
                int event = this.eventQueue[this.queueHead];
                boolean success = true;
                switch (event) {
                    case 0: {
                        // Load 0 is the string table, which events 9 and 5, labels and dialogs
                        // read.
                        this.stringTable = this.loadStringTable(0);
                        break;
                    }
                    // Puts the app settings back to their defaults: music off, no world, stage or
                    // selection, and empty leaderboard arrays of ten.
                    case 1: {
                        new Random(System.currentTimeMillis());
                        this.splashImage = loadImage("/splash.png");
                        this.initAudio();
                        this.saveString = new char[0];
                        this.setMusicFlag(false);
                        this.addFlag("#" + 3000);
                        this.currentWorld = -1;
                        this.currentStage = -1;
                        this.setSelected(-1);
                        this.resetSelected();
                        this.colorScheme = 8;
                        this.names = new char[10][];
                        this.scores = new int[10];
                        // Seeds ten default entries from 100000 down to 1000 only when
                        // getBackupCount reports none.
                        if (this.getBackupCount() == 0) {
                            this.addScore(new String("ACE").toCharArray(), 100000);
                            this.addScore(new String("PRO").toCharArray(), 90000);
                            this.addScore(new String("TOP").toCharArray(), 80000);
                            this.addScore(new String("FAN").toCharArray(), 70000);
                            this.addScore(new String("PUP").toCharArray(), 60000);
                            this.addScore(new String("VET").toCharArray(), 40000);
                            this.addScore(new String("CAT").toCharArray(), 20000);
                            this.addScore(new String("OWL").toCharArray(), 10000);
                            this.addScore(new String("FOX").toCharArray(), 5000);
                            this.addScore(new String("BEE").toCharArray(), 1000);
                        }
                        break;
                    }
                    case 2:
                    case 4: {
                        success = this.loadEvent(event);
                        break;
                    }
                    case 3: {
                        // soundFiles holds path and type pairs, so entry f goes to sound slot f /
                        // 2. Slots already loaded are skipped.
                        int len = GameScreen.soundFiles.length >> 1;
                        this.prepareAudio(len);
                        int f = 0;
                        while (f < GameScreen.soundFiles.length) {
                            // The "" check compares references, which matches the empty first
                            // entry because identical string literals in a class are the same
                            // object.
                            if (GameScreen.soundFiles[f] != "" && !this.isSoundLoaded(f >> 1)) {
                                this.loadSound(GameScreen.soundFiles[f], GameScreen.soundFiles[f + 1], f >> 1);
                            }
                            f += 2;
                        }
                        break;
                    }
                    case 5: {
                        this.loadStringTable(2);
                        success = true;
                        break;
                    }
                    case 7: {
                        this.initStage();
                        break;
                    }
                    case 8: {
                        this.loadStage();
                        break;
                    }
                    case 9: {
                        // Load 9 reads strings 12, 13, 171, 10, 11, 30, 170, 164, 165, 168 and 169
                        // into fields. String 9 is fetched but not stored.
                        this.spriteIcon = this.getString(12, this.stringTable, 0);
                        this.spriteCursor = this.getString(13, this.stringTable, 0);
                        this.spriteHeart = this.getString(171, this.stringTable, 0);
                        this.spriteStar = this.getString(10, this.stringTable, 0);
                        this.spriteBone = this.getString(11, this.stringTable, 0);
                        this.getString(9, this.stringTable, 0);
                        this.spriteFish = this.getString(30, this.stringTable, 0);
                        this.spriteBall = this.getString(170, this.stringTable, 0);
                        this.spriteTreat = this.getString(164, this.stringTable, 0);
                        this.spriteBowl = this.getString(165, this.stringTable, 0);
                        this.headerChars = this.getString(168, this.stringTable, 0);
                        this.footerChars = this.getString(169, this.stringTable, 0);
                        break;
                    }
                    case 10: {
                        // Releases the previous fonts before the menu font is built from its
                        // image, data file and character list. That font also becomes the base
                        // font reference.
                        this.releaseFonts();
                        this.menuFont = super.fontRef = new ScoreFont("/menufont.png", "/menufont.dat",
                                "0123456789'\",()/\\?\u00bf.:!\u00a1+-#%$@\u00a9\u00baABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00c2\u00ca\u00ce\u00d4\u00db\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c4\u00cb\u00cf\u00d6\u00dc\u00d1\u00c7\u00e7abcdefghijklmnopqrstuvwxyz\u00e2\u00ea\u00ee\u00f4\u00fb\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e4\u00eb\u00ef\u00f6\u00fc\u00f1_;\u00ab\u00bb\u201e\u00ae\u2019\u201d\u00a3&\u20ac\u201c\u2191\u2193",
                                1);
                        break;
                    }
                    case 11: {
                        // Fixes the layout at 240 by 320 and sets scene 3 with no pending change.
                        // It also shares the menu font across font slots 0 and 1 and creates the
                        // player.
                        GameScreen.screenWidth = GameScene.screenWidth = 240;
                        GameScreen.screenHeight = GameScene.screenHeight = 320;
                        GameScreen.screenCenter = 120;
                        GameScreen.screenState = 3;
                        GameScreen.nextScreenState = 19;
                        System.gc();
                        GameScreen.fonts[1] = this.getMenuFont();
                        GameScreen.fonts[0] = GameScreen.fonts[1];
                        GameScreen.fonts[2] = new ScoreFont("/nF.png", "/nF.dat", "0123456789:", 0);
                        GameScreen.player = new Actor();
                        break;
                    }
                    case 12: {
                        // Load 12 reads the packed game data into static arrays. It clears the old
                        // arrays and collects garbage first, so the previous data does not stay in
                        // memory alongside the new.
                        DataInputStream in = null;
                        try {
                            GameScreen.frameIndexes = null;
                            GameScreen.animFrames = (int[][]) null;
                            GameScreen.spriteData = null;
                            GameScreen.spriteOffsets = null;
                            GameScreen.frameDurations = null;
                            GameScreen.frameCounts = null;
                            System.gc();
                            in = GameScreen.openResourceStream("/mydog.bin");
                            // The header is eight bytes: start stage, sprite count, index count,
                            // palette size, then animation, actor, stage and tile counts masked to
                            // 0 to 255.
                            GameScreen.startStage = in.readByte();
                            GameScreen.spriteCount = in.readByte();
                            byte indexCount = in.readByte();
                            GameScreen.paletteSize = in.readByte();
                            GameScreen.animCount = (in.readByte() & 255);
                            GameScreen.actorCount = (in.readByte() & 255);
                            GameScreen.stageCount = (in.readByte() & 255);
                            GameScreen.tileCount = (in.readByte() & 255);
                            GameScreen.frameCounts = new int[GameScreen.stageCount];
                            GameScreen.frameIndexes = new int[indexCount];
                            for (int k = 0; k < indexCount; ++k) {
                                int d = in.readUnsignedShort();
                                // stored with the bytes swapped
                                d = (d >>> 8) + ((d & 255) << 8);
                                GameScreen.frameIndexes[k] = d;
                            }
                            // Four bytes per colour: red, green and blue packed as 0xRRGGBB, and a
                            // fourth byte skipped. Bytes 0x12 0x34 0x56 0x00 give 0x123456.
                            GameScreen.paletteColors = new int[GameScreen.paletteSize << 3];
                            for (int p = 0; p < GameScreen.paletteSize; ++p) {
                                for (int j = 0; j < 8; ++j) {
                                    int r = in.readByte() & 255;
                                    int g2 = in.readByte() & 255;
                                    int b = in.readByte() & 255;
                                    in.readByte();
                                    GameScreen.paletteColors[(p << 3) + j] = (r << 16) + (g2 << 8) + b;
                                }
                            }
                            int c = 0;
                            // Six bytes per animation. The first five are masked to 0 to 255 and
                            // the sixth stays signed, as it becomes a signed offset.
                            int[] colorTable = new int[GameScreen.animCount * 6];
                            for (int a = 0; a < GameScreen.animCount; ++a) {
                                colorTable[c + 0] = in.readByte() & 255;
                                colorTable[c + 1] = in.readByte() & 255;
                                colorTable[c + 2] = in.readByte() & 255;
                                colorTable[c + 3] = in.readByte() & 255;
                                colorTable[c + 4] = in.readByte() & 255;
                                colorTable[c + 5] = in.readByte();
                                c += 6;
                            }
                            // ten rows per actor, one column per tile
                            GameScreen.animFrames = new int[GameScreen.actorCount * 10][];
                            // Seven bytes per tile per actor, one of them skipped. Each actor owns
                            // ten rows starting at actor * 10.
                            for (int base = 0; base < GameScreen.actorCount * 10; base += 10) {
                                for (int j = 0; j < 10; ++j) {
                                    GameScreen.animFrames[base + j] = new int[GameScreen.tileCount];
                                }
                                for (int tile = 0; tile < GameScreen.tileCount; ++tile) {
                                    byte flags = in.readByte();
                                    byte frame = in.readByte();
                                    byte duration = in.readByte();
                                    in.readByte();
                                    byte animCol0 = in.readByte();
                                    byte animCol1 = in.readByte();
                                    byte animCol2 = in.readByte();
                                    GameScreen.animFrames[base + 0][tile] = animCol0;
                                    GameScreen.animFrames[base + 1][tile] = animCol1;
                                    GameScreen.animFrames[base + 2][tile] = animCol2;
                                    GameScreen.animFrames[base + 3][tile] = 0;
                                    GameScreen.animFrames[base + 4][tile] = 0;
                                    GameScreen.animFrames[base + 5][tile] = 0;
                                    GameScreen.animFrames[base + 6][tile] = flags;
                                    int vel;
                                    int voff;
                                    // A non-negative frame indexes the animation table: byte 1
                                    // gives the value in row 8, byte 5 the offset in row 9, and
                                    // byte 2 replaces a zero duration. A negative frame gives 1
                                    // and 0 and keeps the duration read.
                                    if (frame >= 0) {
                                        if (duration == 0) {
                                            duration = (byte) colorTable[frame * 6 + 2];
                                        }
                                        vel = colorTable[frame * 6 + 1];
                                        voff = colorTable[frame * 6 + 5];
                                    } else {
                                        voff = 0;
                                        vel = 1;
                                        GameScreen.animFrames[base + 7][tile] = duration;
                                    }
                                    GameScreen.animFrames[base + 8][tile] = vel & 65535;
                                    GameScreen.animFrames[base + 7][tile] = duration;
                                    GameScreen.animFrames[base + 9][tile] = voff;
                                }
                            }
                            System.gc();
                            GameScreen.frameDurations = new short[GameScreen.tileCount];
                            for (int k = 0; k < GameScreen.tileCount; ++k) {
                                GameScreen.frameDurations[k] = 0;
                            }
                            // An int length, then that many bytes; zero means no block.
                            int extraLen = in.readInt();
                            if (extraLen != 0) {
                                GameScreen.extraBytes = new byte[extraLen];
                                int k = 0;
                                while (k < extraLen) {
                                    GameScreen.extraBytes[k++] = in.readByte();
                                }
                            }
                            // An int total size, then per stage a short length, a skipped byte, a
                            // frame-count byte and the chunk bytes. Each chunk's start is recorded
                            // before it is copied.
                            GameScreen.spriteData = new byte[in.readInt()];
                            GameScreen.spriteOffsets = new int[GameScreen.stageCount];
                            int dataPos = 0;
                            for (int st = 0; st < GameScreen.stageCount; ++st) {
                                short chunkLen = in.readShort();
                                in.readByte();
                                GameScreen.frameCounts[st] = (in.readByte() & 255);
                                GameScreen.spriteOffsets[st] = dataPos;
                                int k = 0;
                                while (k < chunkLen) {
                                    k++;
                                    GameScreen.spriteData[dataPos] = in.readByte();
                                    dataPos++;
                                }
                            }
                            // A short length, a skipped short, then the map bytes.
                            short mapLen = in.readShort();
                            in.readShort();
                            GameScreen.mapData = new byte[mapLen];
                            for (int k = 0; k < mapLen; ++k) {
                                GameScreen.mapData[k] = in.readByte();
                            }
                            in.close();
                            in = null;
                            System.gc();
                            success = true;
                            break;
                        } catch (Exception e) {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (Exception ex) {
                                }
                            }
                            // Any read error closes the stream and marks failure, which the check
                            // below turns into an exception.
                            success = false;
                            break;
                        }
                    }
                    default: {
                        if (event == 6) {
                            this.resetAll();
                        }
                        break;
                    }
                }
                // Names the failing event, which is still at queueHead because the head moves only
                // after this check.
                if (!success) {
                    throw new IllegalArgumentException("Unable to load event id = " + this.eventQueue[this.queueHead]);
                }
                this.queueHead = (this.queueHead + 1) % this.eventQueue.length;
                if (--this.eventCount > 0) {
                    // keep each frame's loading work near 100 ms
                    if (System.currentTimeMillis() - t < 100L) continue;
                    break;
                }
                // Drained: the buffer is dropped. pendingEvents keeps its count for one more
                // frame, so the bar shows full until the next tick.
                this.eventCount = 0;
                this.eventQueue = null;
                break;
            }
        } else {
            // Nothing queued since the last tick, so getTimerFraction now reports -4096 and
            // waiting states may move on.
            this.pendingEvents = 0;
        }
        final int state = this.getCurrentState();
        switch (state) {
            // The first tick loads the intro image and queues the menu font, stage and string
            // table. Queuing before the check keeps the state until those loads finish.
            case 0: {
                if (this.introImage == null) {
                    this.introImage = loadImage("/iplay.png");
                    this.enqueueEvent(10);
                    this.enqueueEvent(8);
                    this.enqueueEvent(0);
                }
                if (this.getTimerFraction() == -4096) {
                    this.replaceState(1);
                }
                break;
            }
            // Each waits for its loads. State 1 also shows the splash for at least 2000 ms after
            // replaceState stamped its entry, then all three move to menu state 5.
            case 1:
            case 3:
            case 10: {
                if (this.getTimerFraction() == -4096
                        && (state != 1 || System.currentTimeMillis() - this.stateChangeTime > 2000L)) {
                    this.replaceState(5);
                }
                break;
            }
            // tickHeld is set on every tick here. The state moves to the menu after 2000 ms, or
            // earlier when key 14 is pressed, but only once loading is done.
            case 2: {
                this.idleTicks += deltaMs;
                this.tickHeld = true;
                if (this.getTimerFraction() == -4096 && (this.idleTicks > 2000 || this.isKeyPressed(14))) {
                    this.replaceState(5);
                }
                break;
            }
            // Waits for load 4, queued by setNextState, then moves to menu state 6.
            case 4: {
                if (this.getTimerFraction() == -4096) {
                    this.replaceState(6);
                }
                break;
            }
            // Menus, the in-game menu and pause all run through updateGame.
            case 5:
            case 6:
            case 7:
            case 12: {
                this.updateGame(deltaMs);
                break;
            }
            // Game play: applies one-shot cheats, runs the scene held in screenState and then
            // applies any requested scene change.
            case 8: {
                // cheat codes
                if (pendingFlags[1]) {
                    // Cheats 1, 2 and 3 set game time to 3, 500 or 5000 times real time.
                    pendingFlags[1] = false;
                    GameScreen.timeScale = 3;
                }
                if (pendingFlags[2]) {
                    pendingFlags[2] = false;
                    GameScreen.timeScale = 500;
                }
                if (pendingFlags[3]) {
                    pendingFlags[3] = false;
                    GameScreen.timeScale = 5000;
                }
                // Cycles the player's mode through 0 to 5 and re-applies it with the current
                // active flag.
                if (pendingFlags[7]) {
                    pendingFlags[7] = false;
                    player.mode++;
                    player.mode %= 6;
                    player.setMode(player.mode, player.active);
                }
                // Each use adds 6553, capped at 32767, and a use at 32767 goes back to 0. From 0:
                // 6553, 13106, 19659, 26212, 32765, 32767, then 0.
                if (pendingFlags[10]) {
                    pendingFlags[10] = false;
                    if (player.chargeX != 32767) {
                        player.chargeX += 6553;
                        player.chargeX = ScoreFont.min(player.chargeX, 32767);
                    } else {
                        player.chargeX = 0;
                    }
                }
                if (pendingFlags[11]) {
                    pendingFlags[11] = false;
                    if (player.chargeY != 32767) {
                        player.chargeY += 6553;
                        player.chargeY = ScoreFont.min(player.chargeY, 32767);
                    } else {
                        player.chargeY = 0;
                    }
                }
                if (pendingFlags[12]) {
                    pendingFlags[12] = false;
                    if (player.chargeZ != 32767) {
                        player.chargeZ += 6553;
                        player.chargeZ = ScoreFont.min(player.chargeZ, 32767);
                    } else {
                        player.chargeZ = 0;
                    }
                }
                if (pendingFlags[13]) {
                    pendingFlags[13] = false;
                    if (player.energyD != 32767) {
                        player.energyD += 6553;
                        player.energyD = ScoreFont.min(player.energyD, 32767);
                    } else {
                        player.energyD = 0;
                    }
                }
                if (pendingFlags[14]) {
                    pendingFlags[14] = false;
                    if (player.energyE != 32767) {
                        player.energyE += 6553;
                        player.energyE = ScoreFont.min(player.energyE, 32767);
                    } else {
                        player.energyE = 0;
                    }
                }
                // Zeroing (16) runs before maxing (15), so with both set the values end at 32767.
                if (pendingFlags[16]) {
                    pendingFlags[16] = false;
                    player.chargeX = 0;
                    player.chargeY = 0;
                    player.chargeZ = 0;
                    player.energyD = 0;
                    player.energyE = 0;
                }
                if (pendingFlags[15]) {
                    pendingFlags[15] = false;
                    player.chargeX = 32767;
                    player.chargeY = 32767;
                    player.chargeZ = 32767;
                    player.energyD = 32767;
                    player.energyE = 32767;
                }
                if (pendingFlags[17]) {
                    pendingFlags[17] = false;
                    player.cheatFlag = true;
                }
                // Cheats 24 and 27 zero a timer and raise its matching flag on the player.
                if (pendingFlags[24]) {
                    player.dialogTimer = 0L;
                    player.disabled = true;
                    pendingFlags[24] = false;
                }
                if (pendingFlags[27]) {
                    player.levelTimeB = 0L;
                    player.levelTimerExpired = true;
                    pendingFlags[27] = false;
                }
                if (pendingFlags[25]) {
                    player.active = !player.active;
                    player.setMode(player.mode, player.active);
                    pendingFlags[25] = false;
                }
                if (pendingFlags[29]) {
                    if (world != null) {
                        MainScreen.resetAll();
                    }
                    pendingFlags[29] = false;
                }
                // Switches lives between -1 and 6.
                if (pendingFlags[28]) {
                    if (player.lives != -1) {
                        player.lives = -1;
                    } else {
                        player.lives = 6;
                    }
                    pendingFlags[28] = false;
                }
                if (pendingFlags[19]) {
                    player.setMarker(257);
                    pendingFlags[19] = false;
                }
                if (pendingFlags[20]) {
                    player.setMarker(262);
                    pendingFlags[20] = false;
                }
                if (pendingFlags[21]) {
                    player.setMarker(518);
                    pendingFlags[21] = false;
                }
                if (pendingFlags[23]) {
                    player.setMarker(774);
                    pendingFlags[23] = false;
                }
                if (pendingFlags[22]) {
                    player.fillLevels();
                    pendingFlags[22] = false;
                }
                if (pendingFlags[4]) {
                    pendingFlags[4] = false;
                    GameScreen.secondsElapsed += 100;
                }
                if (pendingFlags[5]) {
                    pendingFlags[5] = false;
                    GameScreen.secondsElapsed = 0;
                }
                // This flag is not cleared here, so every unlock flag is set again each frame
                // until the code is entered again.
                if (pendingFlags[26]) {
                    for (int i = 0; i < GameScene.unlockedFlags.length; i++) {
                        GameScene.unlockedFlags[i] = true;
                    }
                    world.bonusCount = world.rowCount;
                }
                // Outside an active world it flips MainScreen.scriptMode; in an active world it
                // mutes and speeds it.
                if (pendingFlags[30]) {
                    if (world != null) {
                        if (!world.active) {
                            MainScreen.scriptMode = !MainScreen.scriptMode;
                        } else {
                            world.setMuted(true);
                            world.setFast(true);
                        }
                    }
                    pendingFlags[30] = false;
                }
                if (pendingFlags[31]) {
                    if (world != null) {
                        world.advancePage(true);
                    }
                    pendingFlags[31] = false;
                }
                if (pendingFlags[32]) {
                    pendingFlags[32] = false;
                    player.cheatToggle32 = !player.cheatToggle32;
                }
                if (pendingFlags[33]) {
                    pendingFlags[33] = false;
                    MainScreen.resetCounters();
                }
                if (pendingFlags[34]) {
                    pendingFlags[34] = false;
                    player.cheatToggle34 = !player.cheatToggle34;
                }
                if (pendingFlags[35]) {
                    pendingFlags[35] = false;
                    player.cheatToggle35 = !player.cheatToggle35;
                }
                if (pendingFlags[36]) {
                    pendingFlags[36] = false;
                    player.cheatToggle36 = !player.cheatToggle36;
                }
                if (pendingFlags[37]) {
                    pendingFlags[37] = false;
                    player.cheatToggle37 = !player.cheatToggle37;
                }
                // In scene 9, with no active world and scene sub-state not 2 or 3, key 22 opens
                // the in-game menu.
                if (GameScreen.screenState == 9 && (world == null || !world.active) && GameScene.subState != 3
                        && GameScene.subState != 2 && this.isKeyPressed(22)) {
                    this.pushState(7);
                }
                switch (GameScreen.screenState) {
                    // Starts the loader countdown at 12 and drops the splash and intro images; the
                    // change to scene 18 happens at the end of this tick.
                    case 3: {
                        if (GameScreen.scenePhase != 12) {
                            GameScreen.nextScreenState = 18;
                            GameScreen.scenePhase = 12;
                            this.splashImage = null;
                            this.introImage = null;
                        }
                        break;
                    }
                    // Scene 5 runs the world's own tick; render draws its backdrop, dialog and
                    // labels.
                    case 5: {
                        world.tick();
                        break;
                    }
                    // Passes the current selection to the world while a game is under way.
                    case 9: {
                        if (GameScreen.inWorld) {
                            world.selection = this.selectedItem;
                            world.canMatchFar();
                        }
                        break;
                    }
                    case 18: {
                        // one loading phase per frame, counting down
                        boolean phasesDone = false;
                        // After a first load, the countdown skips from 12 to 4 and only counts
                        // blocked cells and resets the game.
                        if (GameScreen.worldLoaded && GameScreen.scenePhase == 12) {
                            GameScreen.scenePhase = 4;
                        }
                        switch (GameScreen.scenePhase) {
                            // Runs after the countdown passes 1; completion is handled below,
                            // after the decrement.
                            case 0: {
                                phasesDone = true;
                                break;
                            }
                            // Resets the game for loading, re-creates the stage and puts the dog
                            // at rest. It then sets three more rows and counts every seventh
                            // unlock flag as a bonus.
                            case 2: {
                                GameScene.setPhase(0);
                                resetGame(true);
                                MainScreen.swapCursor();
                                MainScreen.resetAll();
                                this.initStage();
                                this.changeScreen(-1);
                                player.updateState();
                                player.setIdleState();
                                world.rowCount++;
                                world.rowCount++;
                                world.rowCount++;
                                world.bonusCount = 0;
                                for (int idx = 0; idx < GameScene.unlockedFlags.length; idx += 7) {
                                    if (GameScene.unlockedFlags[idx]) {
                                        world.bonusCount++;
                                    }
                                }
                                world.badgeTier = 256;
                                break;
                            }
                            case 4: {
                                MainScreen.countBlocked();
                                break;
                            }
                            case 6: {
                                player.allocBuffers();
                                GameScreen.worldLoaded = true;
                                break;
                            }
                            case 8: {
                                ScoreFont.initSineTable();
                                break;
                            }
                            case 10: {
                                GameScreen.world = new MainScreen(player);
                                break;
                            }
                            default: {
                                System.gc();
                                break;
                            }
                        }
                        GameScreen.scenePhase--;
                        // Not in a game: with a save, it restores it and goes to scene 20 to
                        // reload the dog's room; without one, it enters the world fresh in scene
                        // 5. In a game it moves on to scene 28.
                        if (phasesDone) {
                            if (!GameScreen.inWorld) {
                                if (GameCanvas2.isSaveAvailable()) {
                                    GameScene.cursorCol = 9;
                                    GameScene.paused = true;
                                    MainScreen.introShown = true;
                                    player.setMode(0, false);
                                    player.startLevel();
                                    this.restoreSnapshot();
                                    GameScreen.nextScreenState = 20;
                                    break;
                                }
                                world.enter(false);
                                GameScreen.nextScreenState = 5;
                                break;
                            }
                            GameScreen.nextScreenState = 28;
                        }
                        break;
                    }
                    // Scene 20 starts the room reload: 31 saves and releases, 32 resets the
                    // screen, 33 loads the stage for frameTarget, 21 cleans up and lands in scene
                    // 9.
                    case 20: {
                        GameScreen.nextScreenState = 31;
                        break;
                    }
                    // Removes the entry found for 51, if any, and stops the player's animation
                    // before play resumes in scene 9.
                    case 21: {
                        int dataSlot = GameScene.findAnySlot(51);
                        if (dataSlot != -1) {
                            GameScene.unlinkEntry(dataSlot, GameScene.lastSlot);
                        }
                        player.animating = false;
                        GameScreen.nextScreenState = 9;
                        break;
                    }
                    case 27: {
                        if (GameScreen.inWorld) {
                            world.updateTitleMenu();
                        }
                        break;
                    }
                    // Leaving a game: saves a snapshot, releases the world, closes the dialog,
                    // resets the menu, screen and round, and goes to the title scene 27.
                    case 28: {
                        this.saveSnapshot();
                        world.releaseResources();
                        world.release();
                        this.clearDialog();
                        MainScreen.canMatchNear();
                        this.setNextMenu(-1);
                        this.changeScreen(-1);
                        world.resetRound();
                        // Submits a beaten high score only when connected, not quitting and not on
                        // the first pass after construction. It then moves the stack to state 4.
                        if (!this.initialized && GameScreen.lastScore > GameScreen.highScore && this.isConnected()
                                && !this.quitRequested) {
                            GameScreen.highScore = GameScreen.lastScore;
                            this.saveScore(this.saveString, GameScreen.lastScore);
                            this.replaceState(4);
                        }
                        this.initialized = false;
                        try {
                            // The short sleep and yield give other threads time after the release,
                            // before the next step.
                            Thread.sleep(150L);
                            Thread.yield();
                        } catch (Exception e) {
                        }
                        GameScreen.nextScreenState = 27;
                        break;
                    }
                    // Releases the world, loads the stage for frameTarget, shows prompt 6 and
                    // saves a snapshot before moving to scene 30.
                    case 29: {
                        world.release();
                        this.changeScreen(-1);
                        world.loadStage(player.frameTarget);
                        GameScene.showPrompt(6);
                        this.saveSnapshot();
                        try {
                            Thread.sleep(150L);
                            Thread.yield();
                        } catch (Exception e) {
                        }
                        GameScreen.nextScreenState = 30;
                        break;
                    }
                    // Scene 30 stays until the world moves it on; render draws it like scene 9.
                    case 30: {
                        world.canMatchFar();
                        break;
                    }
                    case 31: {
                        this.saveSnapshot();
                        world.release();
                        GameScreen.nextScreenState = 32;
                        break;
                    }
                    case 32: {
                        this.changeScreen(-1);
                        GameScreen.nextScreenState = 33;
                        try {
                            Thread.sleep(150L);
                            Thread.yield();
                        } catch (Exception e) {
                        }
                        break;
                    }
                    case 33: {
                        world.loadStage(player.frameTarget);
                        try {
                            Thread.sleep(150L);
                            Thread.yield();
                        } catch (Exception e) {
                        }
                        GameScreen.nextScreenState = 21;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // 19 means no pending scene change
                if (GameScreen.nextScreenState != 19) {
                    // Applies the request along with its soft keys: menu (12) in 5, play labels in
                    // 9 and 21, none while loading (18), and string 171 on the title scene 27.
                    GameScreen.screenState = GameScreen.nextScreenState;
                    switch (GameScreen.screenState) {
                        case 5: {
                            GameScreen.setSoftKeyLabels(12, -1);
                            break;
                        }
                        case 9:
                        case 21: {
                            GameScreen.setSoftKeyLabels(62, 30);
                            break;
                        }
                        case 18: {
                            GameScreen.setSoftKeyLabels(-1, -1);
                            break;
                        }
                        case 27: {
                            GameScreen.setSoftKeyLabels(171, -1);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Back to 19 so a request is applied only once.
                    GameScreen.nextScreenState = 19;
                }
                break;
            }
            // After loading, a first visit waits up to 10 s or for key 5. Once alertShown is set,
            // later visits pass straight to state 8.
            case 9: {
                if (this.getTimerFraction() == -4096) {
                    boolean timedOut = System.currentTimeMillis() - this.stateChangeTime > 10000L;
                    boolean keyPressed = this.isKeyPressed(5);
                    if (!this.alertShown && !timedOut && !keyPressed) {
                        break;
                    }
                    this.replaceState(8);
                    this.alertShown = true;
                }
                break;
            }
            // Waits for its loads, then returns to menu state 5.
            case 11: {
                if (this.getTimerFraction() == -4096) {
                    this.replaceState(5);
                }
                break;
            }
            default: {
                break;
            }
        }
        // getElapsedMillis measures from here.
        this.lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Draws the screen for the state on top of the stack: a backdrop and loading bar for the
     * loading states, the game menus through renderGame, and the current scene for state 8.
     */
    public final void render(Graphics g) {
        final int s = this.getCurrentState();
        switch (s) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 9:
            case 10:
            case 11: {
                // States 3, 4, 10 and 11 get the tiled background; 9 gets the splash, 1 gets the
                // intro image on white, and 2 gets no backdrop.
                if (s != 2 && s != 1 && s != 9) {
                    final Image bg = this.backgroundImage;
                    if (bg != null) {
                        final int bgW = bg.getWidth();
                        final int bgH = bg.getHeight();
                        int i2 = -1;
                        // Starting one tile before the screen edge covers the gap left by the
                        // scroll offset.
                        while (i2 <= 240 / bgW) {
                            int j2 = -1;
                            while (j2 <= 320 / bgH) {
                                g.drawImage(bg, i2 * bgW + this.scrollX, j2 * bgH + this.scrollY, 20);
                                ++j2;
                            }
                            ++i2;
                        }
                    } else {
                        g.setColor(7967429);
                        g.fillRect(0, 0, 240, 320);
                    }
                } else if (s != 1) {
                    if (s == 9) {
                        if (this.splashImage != null) {
                            // A splash smaller than the screen gets a flat fill behind it so no
                            // old frame shows.
                            if (this.splashImage.getWidth() < 240 || this.splashImage.getHeight() < 320) {
                                g.setColor(10601627);
                                g.fillRect(0, 0, 240, 320);
                            }
                            g.drawImage(this.splashImage, 120 - this.splashImage.getWidth() / 2, 0, 20);
                        } else {
                            g.setColor(7967429);
                            g.fillRect(0, 0, 240, 320);
                        }
                    }
                } else {
                    g.setColor(16777215);
                    g.fillRect(0, 0, 240, 320);
                    if (this.introImage != null) {
                        g.drawImage(this.introImage, 120 - this.introImage.getWidth() / 2,
                                160 - this.introImage.getHeight() / 2, 20);
                    }
                }
                final int t = this.getTimerFraction();
                int nextY;
                if (s == 9) {
                    nextY = 32;
                } else {
                    nextY = 272;
                }
                // While loading, a message sits above a bar, except in state 9 with the intro
                // image still loaded. States 3 and 9 show the message at mid-screen without a bar,
                // and state 1 shows no message.
                if (t != -4096 && (s != 9 || this.introImage == null)) {
                    boolean renderProgress = true;
                    int scrollStart;
                    if (s != 9) {
                        if (s == 3) {
                            scrollStart = 160 + (this.menuFont.lineHeight >> 1);
                            renderProgress = false;
                        } else {
                            scrollStart = 272;
                        }
                    } else {
                        renderProgress = false;
                        scrollStart = 160 + (this.menuFont.lineHeight >> 1);
                    }
                    if (s != 1) {
                        final char[] loadMsg = this.getString(162, this.stringTable, 0);
                        g.setColor(0);
                        this.menuFont.drawChars(g, loadMsg, 0, loadMsg.length,
                                120 - this.menuFont.measureChars(loadMsg, 0, loadMsg.length) / 2,
                                scrollStart - this.menuFont.lineHeight, 20);
                    }
                    if (renderProgress) {
                        int barTop = scrollStart + 1;
                        g.setColor(0);
                        g.drawRect(36, barTop, 168, 12);
                        g.setColor(11206665);
                        // 675840 is 165 in 20.12 fixed point, so a fraction of 4096 (all done)
                        // fills 165 pixels inside the 168-pixel outline; half done fills about 82.
                        g.fillRect(38, barTop + 2, GameScene.mulFixed(675840, t) >> 12, 9);
                    }
                    break;
                }
                // Once state 9's loading ends, shows wrapped string 162 if useLongText is set,
                // otherwise string 2, then clears useLongText.
                if (s == 9) {
                    final ScoreFont font = this.menuFont;
                    final int strId = GameCanvas2.useLongText ? 162 : 2;
                    final char[][] lines = wrapText(font, this.getString(strId, this.stringTable, 0), 240,
                            (char[][]) null);
                    GameCanvas2.drawWrapped(g, this.menuFont, lines, 0, nextY + 0, 240, 0, 10, true);
                    GameCanvas2.useLongText = false;
                    return;
                }
                break;
            }
            case 5:
            case 6:
            case 7:
            case 12: {
                this.renderGame(g);
                return;
            }
            // State 8 draws the current scene: loading scenes get a scrolling background and a
            // centred message; play scenes draw the world.
            case 8: {
                switch (GameScreen.screenState) {
                    case 3:
                    case 18:
                    case 20:
                    case 21:
                    case 28:
                    case 29:
                    case 31:
                    case 32:
                    case 33: {
                        final Image bg = this.backgroundImage;
                        if (bg != null) {
                            final int bgW = bg.getWidth();
                            final int bgH = bg.getHeight();
                            int i2 = -1;
                            while (i2 <= 240 / bgW) {
                                int j2 = -1;
                                while (j2 <= 320 / bgH) {
                                    g.drawImage(bg, i2 * bgW + this.scrollX, j2 * bgH + this.scrollY, 20);
                                    ++j2;
                                }
                                ++i2;
                            }
                            // Scrolls the tiled background one pixel right and down each frame,
                            // wrapping at the tile size.
                            this.scrollX += 1;
                            if (this.scrollX >= bgW) {
                                this.scrollX = 0;
                            }
                            this.scrollY += 1;
                            if (this.scrollY >= bgH) {
                                this.scrollY = 0;
                            }
                        } else {
                            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                            g.setColor(7967429);
                            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        }
                        // The room-reload scenes show string 224; the other loading scenes show
                        // string 162.
                        if (GameScreen.screenState == 31 || GameScreen.screenState == 32
                                || GameScreen.screenState == 20) {
                            GameScreen.drawText(g, getLabelChars(224), 1,
                                    GameScreen.screenWidth - measureText(getLabelChars(224), 1) >> 1,
                                    (GameScreen.screenHeight >> 1) - (this.menuFont.lineHeight >> 1));
                            break;
                        }
                        GameScreen.drawText(g, getLabelChars(162), 1,
                                GameScreen.screenWidth - measureText(getLabelChars(162), 1) >> 1,
                                (GameScreen.screenHeight >> 1) - (this.menuFont.lineHeight >> 1));
                        break;
                    }
                    case 5: {
                        GameScreen.world.drawBackdrop(g);
                        this.drawDialog(g);
                        drawHud(g);
                        break;
                    }
                    case 9:
                    case 30: {
                        GameScreen.world.render(g);
                        break;
                    }
                    case 27: {
                        if (GameScreen.inWorld) {
                            GameScreen.world.drawStatusBar(g);
                            drawHud(g);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // on-screen game clock
                if (pendingFlags[0]) {
                    // Clears the clip so the overlay can draw anywhere, then prints the game clock
                    // in the top area.
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    g.setColor(0);
                    GameScreen.clockDate.setTime(GameScreen.gameTime);
                    GameScreen.displayCal.setTime(GameScreen.clockDate);
                    // Calendar fields 5, 2 and 1 are the day, the month counted from 0, and the
                    // year; 11, 12 and 13 are the hour of the day, the minute and the second.
                    final String dateStr = "date: " + GameScreen.displayCal.get(5) + "/"
                            + GameScreen.displayCal.get(2) + "/" + GameScreen.displayCal.get(1);
                    final String timeStr = "time: " + GameScreen.displayCal.get(11) + ":"
                            + GameScreen.displayCal.get(12) + ":" + GameScreen.displayCal.get(13);
                    g.drawString(dateStr, 60, 5, 0);
                    g.drawString(timeStr, 60, 20, 0);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Writes the save: name, leaderboard, saved text and world number, then, with a world present,
     * every game field. loadGame must read these in the same order.
     */
    public final void saveGame(DataOutputStream out) {
        try {
            int i;
            // Without a world it writes nothing and fails with an IOException, passed on through
            // rethrow.
            if (GameScreen.world == null) {
                throw new IOException();
            }
            out.writeUTF(new String(this.saveString));
            out.writeInt(this.scores != null ? this.scores.length : 0);
            i = 0;
            while (i < (this.scores != null ? this.scores.length : 0)) {
                out.writeUTF(new String(this.names[i]));
                out.writeInt(this.scores[i]);
                ++i;
            }
            out.writeUTF(new String(this.getSaveData(false)));
            out.writeInt(this.currentWorld);
            if (GameScreen.world != null) {
                out.writeBoolean(GameScreen.inWorld);
                // Names take ten chars each, padded with zeros. A longer name loses its extra
                // characters.
                for (i = 0; i < 10; ++i) {
                    if (i < GameScreen.dogName.length) {
                        out.writeChar(GameScreen.dogName[i]);
                        continue;
                    }
                    out.writeChar(0);
                }
                for (i = 0; i < 10; ++i) {
                    if (i < GameScreen.playerName.length) {
                        out.writeChar(GameScreen.playerName[i]);
                        continue;
                    }
                    out.writeChar(0);
                }
                out.writeInt(GameScreen.lastScore);
                out.writeInt(GameScreen.highScore);
                out.writeInt(GameScreen.secondsElapsed);
                for (i = 0; i < GameScene.unlockedFlags.length; ++i) {
                    out.writeBoolean(GameScene.unlockedFlags[i]);
                }
                // The wall-clock write time, which loadGame reads into saveTime to measure time
                // away.
                out.writeLong(System.currentTimeMillis());
                out.writeLong(GameScreen.gameTime);
                out.writeLong(GameScreen.player.lastDecayTime);
                out.writeInt(GameScreen.elapsed);
                out.writeBoolean(GameScreen.hasSave);
                out.writeLong(GameScreen.lastTickTime);
                out.writeInt(GameScreen.player.centerOffset);
                out.writeInt(GameScreen.player.mode);
                out.writeBoolean(GameScreen.player.active);
                out.writeInt(GameScreen.player.frameTarget);
                out.writeInt(GameScreen.player.currentArea);
                // Makes sure slot groups 0 to 6 are active before their data is written, when
                // slotsReady is not set.
                if (!this.slotsReady) {
                    i = 0;
                    while (i < 7) {
                        GameScene.activateFirst(i);
                        ++i;
                    }
                }
                // Nine slot groups with slotCounts[i] entries of four shorts each; loadGame reads
                // the same shape.
                for (i = 0; i < 9; ++i) {
                    for (int j = 0; j < GameScene.slotCounts[i]; ++j) {
                        for (int k = 0; k < 4; ++k) {
                            out.writeShort(GameScene.slotData[i][j * 4 + k]);
                        }
                    }
                }
                out.writeInt(GameScene.flowerStyle);
                out.writeBoolean(GameScene.badgeOneAwarded);
                out.writeBoolean(GameScene.badgeTwoAwarded);
                out.writeBoolean(GameScene.badgeThreeAwarded);
                out.writeBoolean(MainScreen.paused2);
                out.writeBoolean(MainScreen.dialogOpen2);
                out.writeBoolean(MainScreen.hintOpen);
                out.writeBoolean(MainScreen.tipShownA);
                out.writeBoolean(MainScreen.tipShownB);
                out.writeBoolean(MainScreen.introShown);
                out.writeInt(GameScreen.player.chargeX);
                out.writeInt(GameScreen.player.chargeY);
                out.writeInt(GameScreen.player.chargeZ);
                out.writeInt(GameScreen.player.energyD);
                out.writeInt(GameScreen.player.energyE);
                out.writeInt(GameScreen.player.comboCount);
                int i2 = 0;
                while (i2 < GameScreen.world.roundScores.length) {
                    out.writeInt(GameScreen.world.roundScores[i2]);
                    ++i2;
                }
                i2 = 0;
                while (i2 < GameScreen.world.bestScores.length) {
                    out.writeInt(GameScreen.world.bestScores[i2]);
                    ++i2;
                }
                i2 = 0;
                while (i2 < GameScreen.world.rankScores.length) {
                    out.writeInt(GameScreen.world.rankScores[i2]);
                    ++i2;
                }
                i2 = 0;
                while (i2 < GameScreen.player.history.length) {
                    out.writeInt(GameScreen.player.history[i2]);
                    ++i2;
                }
                out.writeInt(GameScreen.world.round);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads the save in saveGame's order. With both player and world present it also restores the
     * game, and for a game under way it advances the clock for time away and decides whether the
     * dog's state continues or resets.
     */
    public final void loadGame(DataInputStream in) {
        try {
            int l;
            String str;
            boolean f;
            this.saveString = in.readUTF().toCharArray();
            int n = in.readInt();
            this.names = new char[n][];
            this.scores = new int[n];
            int i = 0;
            while (i < n) {
                this.names[i] = in.readUTF().toCharArray();
                this.scores[i] = in.readInt();
                ++i;
            }
            // The stored text replaces loadedText only when the current saved data is empty.
            String newSave = in.readUTF();
            if (this.getSaveData(false).length <= 0) {
                this.loadedText = newSave.toCharArray();
            }
            this.currentWorld = in.readInt();
            // Without a player or world the remaining bytes are left unread.
            if (GameScreen.player != null && GameScreen.world != null) {
                char ch;
                String str2;
                GameScreen.inWorld = in.readBoolean();
                l = 0;
                f = true;
                str = "";
                // All ten chars are read, but the name stops at the first zero, so the padding is
                // dropped.
                while (l < 10) {
                    ch = in.readChar();
                    if (ch != 0 && f) {
                        str = str + ch;
                    } else {
                        f = false;
                    }
                    ++l;
                }
                l = 0;
                f = true;
                str2 = "";
                GameScreen.dogName = str.toCharArray();
                while (l < 10) {
                    ch = in.readChar();
                    if (ch != 0 && f) {
                        str2 = str2 + ch;
                    } else {
                        f = false;
                    }
                    ++l;
                }
                GameScreen.playerName = str2.toCharArray();
                // Non-empty saved data replaces the stored player name.
                char[] d = this.getSaveData(true);
                if (d.length > 0) {
                    GameScreen.playerName = d;
                }
                GameScreen.lastScore = in.readInt();
                GameScreen.highScore = in.readInt();
                GameScreen.secondsElapsed = in.readInt();
                for (l = 0; l < GameScene.unlockedFlags.length; ++l) {
                    GameScene.unlockedFlags[l] = in.readBoolean();
                }
                GameScreen.saveTime = in.readLong();
                long timestamp = in.readLong();
                GameScreen.player.lastDecayTime = in.readLong();
                GameScreen.elapsed = in.readInt();
                GameScreen.hasSave = in.readBoolean();
                GameScreen.lastTickTime = in.readLong();
                GameScreen.player.centerOffset = in.readInt();
                GameScreen.player.mode = in.readInt();
                GameScreen.player.active = in.readBoolean();
                GameScreen.player.frameTarget = in.readInt();
                GameScreen.player.currentArea = in.readInt();
                // Room numbers 7 and above fall back: the area to 0 and the target to the area.
                if (GameScreen.player.currentArea >= 7) {
                    GameScreen.player.currentArea = 0;
                }
                if (GameScreen.player.frameTarget >= 7) {
                    GameScreen.player.frameTarget = GameScreen.player.currentArea;
                }
                for (int i2 = 0; i2 < 9; ++i2) {
                    for (int j = 0; j < GameScene.slotCounts[i2]; ++j) {
                        for (int k = 0; k < 4; ++k) {
                            GameScene.slotData[i2][j * 4 + k] = in.readShort();
                        }
                    }
                }
                GameScene.flowerStyle = in.readInt();
                GameScene.badgeOneAwarded = in.readBoolean();
                GameScene.badgeTwoAwarded = in.readBoolean();
                GameScene.badgeThreeAwarded = in.readBoolean();
                MainScreen.paused2 = in.readBoolean();
                MainScreen.dialogOpen2 = in.readBoolean();
                MainScreen.hintOpen = in.readBoolean();
                MainScreen.tipShownA = in.readBoolean();
                MainScreen.tipShownB = in.readBoolean();
                MainScreen.introShown = in.readBoolean();
                GameScreen.player.chargeX = in.readInt();
                GameScreen.player.chargeY = in.readInt();
                GameScreen.player.chargeZ = in.readInt();
                GameScreen.player.energyD = in.readInt();
                GameScreen.player.energyE = in.readInt();
                GameScreen.player.comboCount = in.readInt();
                int i2 = 0;
                while (i2 < GameScreen.world.roundScores.length) {
                    GameScreen.world.roundScores[i2] = in.readInt();
                    ++i2;
                }
                i2 = 0;
                while (i2 < GameScreen.world.bestScores.length) {
                    GameScreen.world.bestScores[i2] = in.readInt();
                    ++i2;
                }
                i2 = 0;
                while (i2 < GameScreen.world.rankScores.length) {
                    GameScreen.world.rankScores[i2] = in.readInt();
                    ++i2;
                }
                i2 = 0;
                while (i2 < GameScreen.player.history.length) {
                    GameScreen.player.history[i2] = in.readInt();
                    ++i2;
                }
                GameScreen.world.round = in.readInt();
                if (GameScreen.inWorld) {
                    // game time keeps running at triple speed while the app was closed
                    GameScreen.lastGameTime = timestamp;
                    long span = System.currentTimeMillis() - GameScreen.saveTime;
                    GameScreen.gameTime = timestamp;
                    if (span > 0L) {
                        GameScreen.gameTime += span * 3;
                    }
                    GameScreen.elapsed = (int) (GameScreen.elapsed + (GameScreen.gameTime - timestamp) / 1000);
                    GameScene.paused = false;
                    GameScreen.world.updateCalendar(GameScreen.hasSave);
                    // An active player with cursorCol past 9 is restored inactive and paused.
                    if (GameScreen.player.active && GameScene.cursorCol > 9) {
                        GameScene.paused = true;
                        GameScreen.player.active = false;
                    }
                    GameScreen.player.setMode(GameScreen.player.mode, GameScreen.player.active);
                    // A save marked hasSave continues only within an hour (3600000 ms); an older
                    // one, or one without the mark, resets the player, and hasSave ends up true
                    // either way.
                    if (GameScreen.hasSave) {
                        if (System.currentTimeMillis() - GameScreen.saveTime <= 3600000L) {
                            this.bytePhase = 0;
                        } else {
                            this.bytePhase = 2;
                            GameScreen.hasSave = false;
                        }
                    } else {
                        this.bytePhase = 1;
                    }
                    if (!GameScreen.hasSave) {
                        GameScreen.player.reset();
                        GameScreen.hasSave = true;
                    } else {
                        GameScreen.player.updateState();
                    }
                    // The dog always restarts at rest at home, which the scene-8 transition in
                    // setNextState depends on.
                    GameScreen.player.setIdleState();
                    GameScene.activateStarters();
                    GameScene.activeCount = 0;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The type parameter is erased, so the cast does not check anything and any Throwable,
        // checked ones included, leaves unchanged. Callers write "throw rethrow(t)" so their catch
        // block ends in a throw.
        throw (T) thrown;
    }
}
