/*
 * Runs a fixed-rate game loop on its own thread: each tick calls update() then paints
 * synchronously, sleeping out the rest of a 70 ms frame while holding the shared lock. Almost all
 * state is static and shared with PokerGame, Input, ResourceCache and KeyInput, with an integer
 * state machine (0 boot loading, 1 splash loading, 2 and 3 menus, 4 table) driving both update()
 * and paint(). State changes go through setState, either directly or mid-way through a two-phase
 * black-square transition started by startTransition. Settings, high scores and the player profile
 * are written to one record and the table to another, and loadData must read back the exact byte
 * order saveData writes.
 */
package game.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import com.ixtatec.winatholdem.PokerMidlet;
import unity.Bundlet;

public final class GameScreen extends KeyInput implements Runnable {

    /**
     * The MIDlet that owns this canvas; used for descriptor properties, resource loading and
     * exiting.
     */
    public static Bundlet app;

    /**
     * The loop in run() keeps going while this is non-null, so stop() ends it by clearing the
     * field.
     */
    public static Thread thread;

    public static int screenWidth; // System width
    public static int screenHeight; // System height

    public static boolean cleared; // Screen was cleared in this frame
    public static boolean needsRepaint; // Graphic content must be redrawn

    /**
     * Set when the canvas is hidden during play; wasSuspended records whether that hide is what
     * started the suspension.
     */
    public static boolean suspended = false;
    public static boolean wasSuspended = false;
    public static boolean hidden = false;

    public static boolean showMemory = false; // Show used/free memory
    /**
     * Reused on every frame so drawing the memory overlay does not allocate new buffers.
     */
    private static StringBuffer memText = new StringBuffer();

    public static boolean showFps = false; // Show frames per second
    private long lastFpsTime;
    private int frameCount;
    /**
     * Frames counted in the last full second, published by updateFps and rendered by drawFps.
     */
    private static int fps;
    private int lastFps;
    private static StringBuffer fpsText = new StringBuffer();

    public static BitmapFont font;
    public static BitmapFont smallFont;
    public static BitmapFont[] fonts;

    public static Random random = new Random();

    /**
     * Sound player holding the game's clips; it is created during boot loading, and exit() expects
     * it to exist.
     */
    public static SoundPlayer2 table;

    public static int menuIndex;

    public static boolean optionFlag = false;

    public static String catalogUrl;
    public static String appTag, appName, appVersion;
    public static boolean firstRun = true;
    public static String highScoreNames[] = new String[10];
    public static int highScores[] = new int[10];
    public static boolean demoMode = false;

    public static int state;
    public static int stateDuration;
    public static int stateFrame;

    /**
     * Option slots shared across the game; the code here uses index 0 for sound enable, 2 for
     * language plus one, 5 for the demo flag, 6 for whether a catalog URL exists and 9 for whether
     * a profile is saved.
     */
    public static int options[] = new int[19];

    public static int langIndex = 0;

    /**
     * Held by run() for the whole update/paint/sleep of each frame, so other code synchronizing on
     * it waits between frames.
     */
    public static Object lock = new Object();
    public static boolean cheatsEnabled = false;
    /**
     * True after the start key was held, while digit keys are still being collected into
     * cheatCode.
     */
    private boolean cheatPending;
    private int cheatCode;

    public static int animFrame;

    public static boolean gameActive;
    public static int selection;

    /**
     * The screen is fixed at 240x320, and sizeChanged does not alter it.
     */
    public GameScreen(Bundlet midlet) {
        app = midlet;
        screenWidth = 240;
        screenHeight = 320;

        // The demo-mode key is answered locally, every other key comes from the descriptor
        String descriptor = null;
        // Each property lookup compares its key with the demo-mode key first, and only a different
        // key is read from the application descriptor.
        if (!"MIDlet-Name".equals("UNITYDEMOMODE")) {
            appName = app.getAppProperty("MIDlet-Name");
        } else {
            appName = "Y";
        }

        if (!"MIDlet-Version".equals("UNITYDEMOMODE")) {
            appVersion = app.getAppProperty("MIDlet-Version");
        } else {
            appVersion = "Y";
        }

        if (!"MIDlet-Vendor".equals("UNITYDEMOMODE")) {
            descriptor = app.getAppProperty("MIDlet-Vendor");
        } else {
            descriptor = "Y";
        }

        String jad = null;
        Bundlet tagUrl = app;
        if (!"UNITYGAMECATALOGURL".equals("UNITYDEMOMODE")) {
            jad = tagUrl.getAppProperty("UNITYGAMECATALOGURL");
        } else {
            jad = "Y";
        }

        catalogUrl = jad;
        // options[6] is 1 when the descriptor supplies a catalog URL and 0 when the property is
        // absent.
        options[6] = catalogUrl != null ? 1 : 0;

        String demoMarker = null;
        String demoKey = "UNITYDEMOMODE";
        // Here the key is the demo-mode key itself, so the else branch runs, the marker is "Y" and
        // options[5] becomes 1.
        if (!demoKey.equals("UNITYDEMOMODE")) {
            demoMarker = app.getAppProperty(demoKey);
        } else {
            demoMarker = "Y";
        }

        options[5] = demoMarker != null && demoMarker.equals("Y") ? 1 : 0;
        options[8] = 0;
        // The network mode is copied only when not in demo mode; in demo mode it is forced to 1.
        if (options[5] == 0) {
            options[4] = NetworkTask.mode;
        } else if (demoMarker != null && demoMarker.equals("Y")) {
            options[4] = 1;
        }

        options[7] = 1;

        // Every key label buffer must exist before soft keys are drawn, so they are allocated up
        // front.
        for (int i = 0; i < ResourceCache.keyLabels.length; i++) {
            ResourceCache.keyLabels[i] = new StringBuffer();
        }
        Input.configure(700, 2500, 8600, 5000);
        // Enters boot loading, which sets stateDuration and resets stateFrame for the progress
        // bar.
        setState(0);
    }

    public final synchronized void start() {
        // A second start() while the thread runs does nothing, so there is never more than one
        // loop.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Only clears the reference; the loop sees null at its next check and returns after finishing
     * the current frame.
     */
    public static synchronized void stop() {
        thread = null;
        System.gc();
    }

    /**
     * Exceptions from update or paint are caught outside the loop, so any such throw ends the loop
     * for good.
     */
    public final void run() {
        try {
            int sleepTime = 0;
            long startTime, endTime;
            startTime = System.currentTimeMillis();

            while (thread != null) {
                synchronized (lock) {
                    startTime = System.currentTimeMillis();

                    update();
                    repaint();

                    serviceRepaints();
                    endTime = System.currentTimeMillis();

                    // Pads each frame to 70 ms; for example, 50 ms of work leaves a 20 ms sleep.
                    sleepTime = (int) (70 - (endTime - startTime));

                    // Work longer than the budget would give a negative sleep, for example 90 ms
                    // gives -20, so at least 2 ms is slept to yield the CPU.
                    sleepTime = Math.max(2, sleepTime);

                    if (sleepTime > 0) {
                        try {
                            Thread.sleep(sleepTime);
                        } catch (Throwable t) {
                        }
                    }

                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Ignored, so the fixed 240x320 size set in the constructor stays in use.
     */
    public final void sizeChanged(int w, int h) {
    }

    /**
     * Stops audio whenever the canvas is hidden; in play with nothing loading it also suspends the
     * game and forces a full redraw.
     */
    public final void hideNotify() {
        hidden = true;
        if (table != null) {
            table.stop();
        }
        if (state == 4 && ResourceCache.stackTop < 0) {
            // wasSuspended is set only when this hide is what begins the suspension, not when the
            // game was already suspended.
            if (!suspended) {
                wasSuspended = true;
            }
            suspended = true;
            needsRepaint = true;
        }
    }

    /**
     * Resetting both timestamps keeps time spent hidden from counting as idle or network time.
     */
    public final void showNotify() {
        Input.lastInputTime = System.currentTimeMillis();
        NetworkTask.startTime = System.currentTimeMillis();
        if (hidden) {
            hidden = false;
            needsRepaint = true;
            // Keys pressed before the hide are dropped so they do not trigger actions on return.
            KeyInput.clearAllKeys();
            if (state == 4 && ResourceCache.stackTop < 0) {
                suspended = true;
            }

            if (!suspended) {
                wasSuspended = false;
            }
            // In menu state 3 the looping menu sound restarts at menu index 0, except when the
            // first buffered key equals one of three listed values.
            if (table != null && Input.keyBuffer != null
                    && state == 3 && Input.keyBuffer[0] != 37
                    && Input.keyBuffer[0] != 13 && Input.keyBuffer[0] != 14) {
                menuIndex = 0;
                table.playLoop(0);
            }

        }
    }

    public final void paint(Graphics g) {
        // A full clear paints the background color over the whole screen and sets cleared, which
        // drawBackground needs before it tiles.
        if (needsRepaint) {
            g.setColor(0x06041E);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            needsRepaint = false;
            cleared = true;
        }

        // While the loading stack has entries only the progress display is drawn, and overlays are
        // skipped.
        if (ResourceCache.stackTop >= 0) {
            ResourceCache.drawLoadingProgress(g);
            return;
        }

        switch (state) {
            case 0:
            case 1:
                if (ResourceCache.images[0] != null) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Subtraction binds tighter than the shift, so this centres the splash image;
                    // a 200 px wide image on the 240 px screen gives (240-200)>>1 = 20.
                    int vOffset = screenWidth
                            - ResourceCache.images[0].getWidth() >> 1;
                    int hOffset = screenHeight
                            - ResourceCache.images[0].getHeight() >> 1;
                    g.drawImage(ResourceCache.images[0], vOffset, hOffset, 20);
                    ResourceCache.drawProgressBar(g, stateDuration, stateFrame);
                    break;
                }
                // Without the splash image nothing is drawn, and the transition, overlays and the
                // cleared reset are all skipped for this frame.
                return;

            case 3:
                // State 3 draws its background and then falls through to the state 2 drawing
                // below.
                GameScreen.drawBackground(g);

            case 2:
                GameScreen.drawBackground(g);
                Input.render(g);
                KeyInput.drawSoftKeys(g);
                break;

            case 4:
                PokerGame.paint(g);

                KeyInput.drawSoftKeys(g);
                break;
        }

        // Drawn after the state content so the squares cover it during a screen change.
        drawTransition(g);

        if (showFps) {
            drawFps(g);
        }
        if (showMemory) {
            drawMemory(g);
        }

        // cleared lasts one frame only, so drawBackground tiles only in frames that began with a
        // full clear.
        cleared = false;
        return;
    }

    /**
     * Counts frames until more than one second has passed, then publishes the count and starts
     * over; the frame that closes a window is not counted.
     */
    private void updateFps() {
        if (System.currentTimeMillis() - lastFpsTime > 1000) {
            lastFpsTime = System.currentTimeMillis();
            fps = frameCount;
            frameCount = 0;
        } else {
            frameCount++;
        }
    }

    private void drawFps(Graphics g) {
        // The text is rebuilt only when the value changes, avoiding work each frame.
        if (lastFps != fps) {
            lastFps = fps;
            fpsText.setLength(0);
            fpsText.append(fps);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        int w = GameScreen.font.measureText(fpsText);

        g.setColor(0);
        // A black box sized to the text sits behind it so it stays readable over any content.
        g.fillRect(0, 0, w, GameScreen.font.lineHeight);
        GameScreen.font.draw(g, 0, 0, fpsText);
    }

    /**
     * Shows used memory (total minus free) on the first line and free memory on the second, both
     * aligned to the right edge.
     */
    private static void drawMemory(Graphics g) {
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        memText.setLength(0);
        memText.append((int) (total - free));
        int w = GameScreen.font.measureText(memText);

        g.setColor(0);
        g.fillRect(screenWidth - w, 0, w, GameScreen.font.lineHeight);
        GameScreen.font.draw(g, screenWidth - w, 0, memText);

        memText.setLength(0);
        memText.append((int) free);
        w = GameScreen.font.measureText(memText);

        g.fillRect(screenWidth - w, GameScreen.font.lineHeight, w,
                GameScreen.font.lineHeight);
        GameScreen.font.draw(g, screenWidth - w, GameScreen.font.lineHeight,
                memText);
    }

    /**
     * Holding the start key begins a four-digit entry, and each held digit key shifts the code one
     * decimal place; digits 2,0,0,5 give 2, 20, 200, 2005, which toggles the FPS overlay.
     */
    private void handleCheatCode() {
        if (isKeyHeld(128) != 0) {

            cheatPending = true;
            cheatCode = 0;
            return;
        }

        if (cheatPending) {
            if (isKeyHeld(130880) != 0) {
                cheatCode *= 10;
                cheatCode += getDigitKey();

                // Entry ends once the code reaches four significant digits; leading zeros keep it
                // below 1000, so more digits are read.
                if (cheatCode >= 1000) {
                    cheatPending = false;

                    // This code toggles cheat mode, and the other codes act only while it is on.
                    if (cheatCode == 1938) {
                        cheatsEnabled = !cheatsEnabled;
                        return;
                    }

                    if (!cheatsEnabled) {
                        return;
                    }

                    switch (cheatCode) {
                        // Resets options, player stats and every high-score slot to its default
                        // entry, writes both records and exits the game.
                        case 9999:

                            options[3] = 0;
                            options[2] = 0;
                            options[16] = 1;
                            options[0] = 0;
                            options[9] = 0;

                            resetPlayerStats();
                            for (int i = 0; i < highScores.length; i++) {
                                highScoreNames[i] = "DANIEL NEGREANU";
                                highScores[i] = 100;
                            }
                            saveData(true);
                            saveData(false);

                            exit();
                            break;

                        case 3333:
                            break;

                        case 3002:

                            // Sets the human seat's chips to zero and sets its style to 2.
                            PokerGame.seats[PokerGame.humanSeat].chips = 0;
                            PokerGame.seats[PokerGame.humanSeat].style = 2;
                            needsRepaint = true;
                            break;

                        case 3001:

                            // Every other occupied seat (style not -1) gets zero chips, style 2
                            // and is removed from the current deal.
                            for (int i = 0; i < 6; i++) {
                                if (i != PokerGame.humanSeat && PokerGame.seats[i].style != -1) {
                                    PokerGame.seats[i].chips = 0;
                                    PokerGame.seats[i].style = 2;
                                    PokerGame.seats[i].dealtIn = false;
                                }
                            }
                            needsRepaint = true;
                            break;

                        case 3003:

                            if (PokerGame.seats != null) {
                                // Adding the chip count to itself doubles it, for example 500
                                // becomes 1000.
                                PokerGame.seats[PokerGame.humanSeat].chips += PokerGame.seats[PokerGame.humanSeat].chips;
                            }
                            needsRepaint = true;
                            break;

                        case 3004:

                            if (PokerGame.seats != null) {
                                // Shifting right halves the chips, rounding down, so 501 becomes
                                // 250.
                                PokerGame.seats[PokerGame.humanSeat].chips = PokerGame.seats[PokerGame.humanSeat].chips >> 1;
                            }
                            needsRepaint = true;
                            break;

                        case 2005:

                            showFps = !showFps;
                            break;

                        case 2006:

                            showMemory = !showMemory;
                            break;

                        case 2007:

                            System.gc();
                            break;

                        case 2008:

                            options[15] = options[15] == 1 ? 0 : 1;
                            needsRepaint = true;
                            break;

                        case 2009:

                            PokerGame.showHints = !PokerGame.showHints;
                            needsRepaint = true;
                            break;

                        case 7777:

                            // animFrame runs 0 to 26 and is added to the seat's action code; a sum
                            // above 132 is pulled back by 28 before starting the paged text
                            // display below the second panel.
                            animFrame = (animFrame + 1) % 27;
                            int img = PokerGame.seats[PokerGame.humanSeat].actionCode;
                            img += animFrame;
                            if (img > 132) {
                                img -= 28;
                            }
                            ResourceCache.startPaging(
                                    2,
                                    PokerGame.panels[1].y + PokerGame.panels[1].height
                                    + (GameScreen.font.lineHeight << 1),
                                    screenWidth - 16,
                                    GameScreen.font.lineHeight * 6,
                                    img,
                                    GameScreen.font);

                            needsRepaint = true;
                            break;

                        case 7773:

                            // Addition binds before the mask, so the flags count 0 to 15 and then
                            // wrap to 0.
                            PokerGame.traitFlags = PokerGame.traitFlags + 1 & 0xf;
                            needsRepaint = true;
                            break;

                        case 7779:

                            // Steps to the next spin frame and wraps to 0 past the last one.
                            PokerGame.scrollFrame++;
                            if (PokerGame.scrollFrame >= PokerGame.spinFrames.length) {
                                PokerGame.scrollFrame = 0;
                            }
                            needsRepaint = true;
                            break;

                        case 7771:

                            // Each computer seat steps its name id through its own inclusive range
                            // in seatRanges, wrapping from the upper bound to the lower, and then
                            // reloads the name string.
                            for (int i = 0; i < 6; i++) {
                                if (i != PokerGame.humanSeat) {
                                    PokerGame.seats[i].nameId++;
                                    if (PokerGame.seats[i].nameId
                                            > PokerGame.seatRanges[i][1]) {
                                        PokerGame.seats[i].nameId = PokerGame.seatRanges[i][0];
                                    }
                                    PokerGame.seats[i].name = GameScreen.font
                                            .getString(PokerGame.seats[i].nameId);
                                }
                            }
                            needsRepaint = true;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Releases the sound player before handing control to the MIDlet's exitGame; it requires the
     * player to exist because it is used without a check.
     */
    public static void exit() {
        table.stop();
        table.clearAll();
        table = null;
        System.gc();
        ((PokerMidlet) app).exitGame();
    }

    /**
     * Runs once per frame before painting; while hidden it only keeps audio stopped and skips all
     * game logic.
     */
    private void update() {

        if (hidden) {
            if (table != null) {
                table.stop();
            }
            return;
        }
        // Takes the key state for this frame before anything reads input.
        KeyInput.snapshotKeys();

        // Loading work is done one step per frame by popping the stack, and the rest of the update
        // waits until it is empty.
        if (ResourceCache.stackTop >= 0) {
            ResourceCache.popState();
            needsRepaint = true;
            return;
        }

        // Moves the tiled background one pixel per frame from minus the tile width up to 0, then
        // snaps back; a 40 px tile goes -40, -39 ... -1, 0, then -40.
        if (ResourceCache.images[0x2a] != null && introOffset <= 0) {
            introOffset++;
            needsRepaint = true;

            if (introOffset >= 0) {
                introOffset = -ResourceCache.images[0x2a].getWidth();
            }
        }

        // Cheat keys are read before the state logic so changes apply to this frame.
        handleCheatCode();

        // The transition advances at most once per frame, next to the current state's own update.
        if (transitionPhase == 1 || transitionPhase == 2) {
            updateTransition();
        }

        switch (state) {
            // Boot loading does one step per frame (splash and tile images, then sound clips, then
            // options, languages and fonts), and stateFrame counts the steps for the progress bar.
            case 0:
                if (ResourceCache.crcTable == null) {
                    ResourceCache.crcTable = ResourceCache.buildCrcTable();
                }

                if (ResourceCache.images[0] == null) {
                    ResourceCache.getImage(0);
                    ResourceCache.getImage(0x2a);
                    stateFrame++;
                    return;
                } else if (table == null) {
                    table = new SoundPlayer2();
                    table.setClipCount(6);
                    for (int i = 0; i < 6; i++) {
                        table.loadClip(i, i);
                    }
                    stateFrame++;
                    return;
                } else if (font == null) {
                    // The options record must be read first, since it sets langIndex, which
                    // loadFonts uses to choose the string file.
                    loadData(false);
                    loadLanguages();
                    loadFonts();
                    stateFrame++;
                    return;
                } else {

                    // Sound is switched on or off from the loaded options before the splash state
                    // begins.
                    table.setEnabled(options[0] == 1);
                    setState(1);

                }

                break;

            case 1:

                needsRepaint = true;

                // One frame passes first so the splash screen is drawn before the first image
                // batch loads.
                if (stateFrame < 1) {
                    stateFrame++;
                    needsRepaint = true;
                    return;
                }

                if (ResourceCache.images[0x03] == null) {
                    ResourceCache.getImage(0x03);
                    ResourceCache.getImage(0x04);
                    ResourceCache.getImage(0x05);
                    ResourceCache.getImage(0x0D);

                    ResourceCache.getImage(0x1E);

                    stateFrame++;
                    return;
                }

                // stateDuration still holds the 32 set for boot loading, so the second image batch
                // waits until frame 16 and the menu until frame 32.
                if (stateFrame < stateDuration >> 1) {
                    stateFrame++;
                    return;
                }

                if (ResourceCache.images[0x08] == null) {
                    ResourceCache.getImage(0x08);
                    ResourceCache.getImage(0x23);
                    ResourceCache.getImage(0x25);
                    ResourceCache.getImage(0x24);
                    ResourceCache.getImage(0x09);
                    ResourceCache.getImage(0x0A);
                    ResourceCache.getImage(0x21);
                    ResourceCache.getImage(0x22);

                    stateFrame++;
                    return;
                }

                if (stateFrame < stateDuration) {
                    stateFrame++;
                    return;
                }
                setState(2);

                break;

            case 2:
                Input.update();
                break;

            case 3:
                Input.update();
                break;

            case 4:
                PokerGame.update();
                break;

        }

        if (showFps) {
            updateFps();
        }

        return;
    }

    /**
     * Returns the record result, or 0 if the network task is busy or writing fails; true writes
     * the table state and false writes the options record.
     */
    public static int saveData(boolean state) {
        DataOutputStream out = null;
        ByteArrayOutputStream outBuff = null;
        int ok = 0;
        if (NetworkTask.busy) {
            return 0;
        }

        try {
            if (state) {
                outBuff = new ByteArrayOutputStream();
                out = new DataOutputStream(outBuff);

                PokerGame.save(out);

            } else {
                outBuff = new ByteArrayOutputStream();
                out = new DataOutputStream(outBuff);

                // Options are cut to single bytes, and loadData reads them back as signed bytes in
                // this same order.
                out.writeByte((byte) options[16]);
                out.writeByte((byte) options[3]);
                out.writeByte((byte) options[2]);
                out.writeByte((byte) options[9]);
                out.writeByte((byte) options[0]);

                for (int i = 0; i < 10; i++) {
                    out.writeInt(highScores[i]);
                }

                for (int i = 0; i < 10; i++) {
                    out.writeUTF(highScoreNames[i]);
                }

                // The player profile is written only when options[9] is 1, and loadData checks the
                // same flag before reading it.
                if (options[9] == 1) {
                    out.writeUTF(PokerGame.playerName);
                    out.writeInt(PokerGame.mode);
                    out.writeInt(PokerGame.totalProfit);
                    out.writeInt(PokerGame.handCount);
                    out.writeInt(PokerGame.wonCount);
                    out.writeInt(PokerGame.traitFlags);
                    out.writeInt(PokerGame.aggression);
                    out.writeInt(PokerGame.tightness);
                    out.writeInt(PokerGame.sessionWinnings);
                }
            }

            ok = ResourceCache.saveRecord(state ? "state.dat" : "options.dat",
                    outBuff);
        } catch (IOException e) {
            ok = 0;
        }

        // The byte buffer is closed before the data stream, and a failed close is ignored so the
        // other still runs.
        for (int type = 0; type < 2; type++) {
            try {
                switch (type) {
                    case 0:
                        if (outBuff != null) {
                            outBuff.close();
                            outBuff = null;
                        }
                        break;

                    case 1:
                        if (out != null) {
                            out.close();
                            out = null;
                        }
                        break;
                }
            } catch (IOException e) {
            }
        }

        return ok;
    }

    /**
     * Fills game state or options from the matching record; for options, a missing record puts in
     * the default high scores and settings.
     */
    public static void loadData(boolean state) {
        DataInputStream in = null;
        ByteArrayInputStream inBuff = null;

        try {
            inBuff = ResourceCache.openRecord(state ? "state.dat" : "options.dat");

            // loadedState tells callers whether a record was found.
            loadedState = inBuff != null;

            if (loadedState) {
                in = new DataInputStream(inBuff);

                if (state) {
                    // Unless skipReset is set, a fresh hand is started before saved table data is
                    // read over it.
                    if (!skipReset) {
                        PokerGame.startHand();
                    }
                    PokerGame.load(in);

                } else {

                    options[16] = in.readByte();
                    options[3] = in.readByte();
                    options[2] = in.readByte();
                    options[9] = in.readByte();
                    options[0] = in.readByte();

                    // Stored language is index plus one, so 0 keeps the current langIndex and 3
                    // selects index 2.
                    if (options[2] > 0) {
                        langIndex = options[2] - 1;
                    }

                    for (int i = 0; i < 10; i++) {
                        highScores[i] = in.readInt();
                    }

                    for (int i = 0; i < 10; i++) {
                        highScoreNames[i] = in.readUTF();
                    }

                    if (options[9] == 1) {
                        PokerGame.playerName = in.readUTF();
                        PokerGame.mode = in.readInt();
                        PokerGame.totalProfit = in.readInt();
                        PokerGame.handCount = in.readInt();
                        PokerGame.wonCount = in.readInt();
                        PokerGame.traitFlags = in.readInt();
                        PokerGame.aggression = in.readInt();
                        PokerGame.tightness = in.readInt();
                        PokerGame.sessionWinnings = in.readInt();
                    }
                }
            } else {
                if (!state) {

                    for (int i = 0; i < 10; i++) {
                        highScoreNames[i] = "DANIEL NEGREANU";
                        highScores[i] = 100;
                    }
                    options[3] = 0;
                    options[2] = 0;
                    options[16] = 1;
                    options[0] = 0;
                }
            }
        } catch (IOException e) {
        }

        for (int type = 0; type < 2; type++) {
            try {
                switch (type) {
                    case 0:
                        if (inBuff != null) {
                            inBuff.close();
                            inBuff = null;
                        }
                        break;

                    case 1:
                        if (in != null) {
                            in.close();
                            in = null;
                        }
                        break;
                }
            } catch (IOException e) {
            }
        }
        // Set whether or not a record was found or read without error.
        PokerGame.firstRunDone = true;
    }

    /**
     * The state change does not happen here; updateTransition calls setState once the screen is
     * fully covered.
     */
    public static void startTransition(int _state) {
        pendingState = _state;
        transitionPhase = 1;

    }

    public static void setState(int _state) {
        state = _state;
        switch (state) {
            case 0:
                // The boot progress bar length becomes 32 frames, which state 1 also uses for its
                // waits.
                stateDuration = 30;

                stateDuration++;
                stateDuration++;

                stateFrame = 0;
                break;

            case 1:
                break;

            case 2:
                // The splash image is freed once the menus take over.
                ResourceCache.images[0] = null;
                Input.setState(-1);
                break;

            case 3:
                ResourceCache.images[0] = null;

                System.gc();
                break;

            case 4:
                // A new hand is dealt only when input is not locked and no pending key is set, and
                // that pending flag is cleared afterwards.
                if (!Input.keysLocked && !Input.pendingKey) {
                    PokerGame.startHand();
                }
                Input.pendingKey = false;

                PokerGame.loadImages();
                PokerGame.openScreen(0);
                break;
        }
    }

    /**
     * Draws the left or right panel image on the bottom edge with a key's hint image centred in
     * it; ids outside 0x86 to 0x8c return after setting the clip and draw nothing.
     */
    public static void drawHint(Graphics g, boolean placeLeft, int key) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int image = -1;
        switch (key) {
            case 0x86:
                image = 8;
                break;

            case 0x87:
                image = 0x23;
                break;

            case 0x88:
                image = 0x25;
                break;

            case 0x89:
                image = 0x24;
                break;

            case 0x8a:
                image = 9;
                break;

            case 0x8b:
                image = 0xA;
                break;

            case 0x8c:
                image = 0xA;
                break;
            default:
                return;
        }

        int y = screenHeight - PokerGame.panelHeight;
        int x = placeLeft ? -1 : screenWidth - PokerGame.panelWidth;
        g.drawImage(ResourceCache.images[placeLeft ? 0x21 : 0x22], x, y, 20);
        // Subtraction binds first, so the hint image is centred in the panel; an 80 px panel and a
        // 40 px image add 20.
        x += PokerGame.panelWidth - ResourceCache.images[image].getWidth() >> 1;
        y = screenHeight - ResourceCache.images[image].getHeight();
        g.drawImage(ResourceCache.images[image], x, y, 20);
    }

    /**
     * Phase 1 grows the squares by 2 a frame, from 0 through 20, to 22 on the eleventh step, which
     * is clamped back to 20, then switches state; phase 2 shrinks them back to 0 the same way.
     */
    private static void updateTransition() {
        switch (transitionPhase) {
            case 1:
                transitionProgress += 2;
                if (transitionProgress > 20) {
                    transitionProgress = 20;
                    setState(pendingState);
                    transitionPhase = 2;
                } else {
                    // Until the screen is covered this frame returns early and does not request a
                    // full clear.
                    return;
                }
                break;

            case 2:
                transitionProgress -= 2;
                if (transitionProgress < 0) {
                    transitionProgress = 0;
                    transitionPhase = 0;
                    // Once uncovered, the soft keys are reset, with a key for 0x8a added while a
                    // bet is awaited outside game mode 0, and the table's first screen is
                    // reopened.
                    KeyInput.clearSoftStates();
                    if (PokerGame.awaitingBet && ResourceCache.stackTop < 0
                            && PokerGame.gameMode != 0) {
                        KeyInput.setSoftState(0x8a, 0);
                    }
                    KeyInput.setSoftState(0x89, 1);
                    PokerGame.openScreen(0);
                }
                break;

            default:
                return;
        }
        needsRepaint = true;
    }

    /**
     * Covers the screen with a grid of 20 px cells, each holding a black square of side
     * transitionProgress centred in it; at 10 each square starts 5 px in.
     */
    private static void drawTransition(Graphics g) {

        g.setClip(0, 0, screenWidth, screenHeight);
        if (transitionPhase == 0) {
            return;
        }
        g.setColor(0);

        for (int x = 0; x < screenWidth; x += 20) {
            for (int y = 0; y < screenHeight; y += 20) {
                g.fillRect(x + (20 - transitionProgress >> 1), y
                        + (20 - transitionProgress >> 1),
                        transitionProgress, transitionProgress);
            }
        }
    }

    /**
     * loadLanguages must already have run, since the string file name is built from langCodes at
     * langIndex in lower case.
     */
    public static void loadFonts() {
        fonts = new BitmapFont[2];
        BitmapFont.initBuffers();
        font = new BitmapFont(1, "/fontregular.font");
        font.loadStrings("/" + langCodes[langIndex].toLowerCase() + ".utf8", 3);
        fonts[0] = font;
        smallFont = new BitmapFont(2, "/fontlarge.font");
        // The second font takes its strings from the first instead of loading the file again.
        smallFont.setFrom(font, 3);
        fonts[1] = smallFont;
        // The server client starts only outside demo mode and only when networking is enabled.
        if (options[5] == 0 && NetworkTask.enabled) {
            ServerClient.init(app, langCodes[langIndex]);
        }
    }

    private static void loadLanguages() {
        DataInputStream in = null;
        InputStream res = null;

        try {
            res = app.getClass().getResourceAsStream("/bjw/langs.utf8");
            in = new DataInputStream(res);
            // The count is the number of strings, and each language uses two, so 10 gives five
            // languages and an odd last string is never read.
            short count = in.readShort();
            // Each language is stored as a name followed by its code
            langNames = new String[count / 2];
            langCodes = new String[count / 2];
            for (int i = 0; i < count / 2; i++) {
                langNames[i] = in.readUTF();
                langCodes[i] = in.readUTF();
            }

            String community = null;
            if (!"OPERATORCOMMUNITY".equals("UNITYDEMOMODE")) {
                community = app.getAppProperty("OPERATORCOMMUNITY");
            } else {
                community = "Y";
            }

            // Language choice is turned on when there is more than one language and the community
            // property is either missing or equal to "IPC".
            if (langNames.length > 1 && community == null) {
                options[1] = 1;
            } else if (langNames.length > 1 && community != null && community.equals("IPC")) {
                options[1] = 1;
            } else {
                options[1] = 0;
            }
        } catch (IOException e) {
        }

        // The data stream is closed before the underlying resource, and a failed close does not
        // stop the other.
        try {
            for (int type = 0; type < 2; type++) {
                try {
                    switch (type) {
                        case 0:
                            if (in != null) {
                                in.close();
                                in = null;
                            }
                            break;

                        case 1:
                            if (res != null) {
                                res.close();
                                res = null;
                            }
                            break;
                    }
                } catch (IOException e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finds the lowest slot whose score is beaten, shifts the lower entries down one and stores
     * the score; with [500, 300, 100 ...] a score of 350 lands at slot 1.
     */
    public static int insertHighScore(int score) {
        int pos = 10;
        for (int i = 9; i >= 0; i--) {
            // A tie does not beat an entry, so equal scores go below existing ones, and a score
            // beating none returns -1.
            if (score > highScores[i]) {
                pos = i;
            }
        }
        if (pos <= 9) {
            for (int i = 9; i > pos; i--) {
                highScores[i] = highScores[i - 1];
                highScoreNames[i] = highScoreNames[i - 1];
            }
            // The name at the returned slot still holds the shifted name, so the caller must set
            // the new one.
            highScores[pos] = score;
            return pos;
        }
        return -1;
    }

    /**
     * Tiles the background image only in frames that began with a full clear; starting at the
     * negative introOffset makes the pattern scroll diagonally.
     */
    public static void drawBackground(Graphics g) {

        if (!cleared) {
            return;
        }
        int startX = introOffset;
        int startY = introOffset;
        // Since startX equals introOffset this ends at the screen edge, so tiles cover it from the
        // offset onwards.
        int endX = startX + (screenWidth - introOffset);
        int endY = startY + (screenHeight - introOffset);

        for (int x = startX; x < endX; x += ResourceCache.images[0x2a].getWidth()) {
            for (int y = startY; y < endY; y += ResourceCache.images[0x2a].getHeight()) {
                g.drawImage(ResourceCache.images[0x2a], x, y, 20);
            }
        }
    }

    public static void resetPlayerStats() {
        PokerGame.totalProfit = 0;
        PokerGame.handCount = 0;
        PokerGame.wonCount = 0;

        PokerGame.sessionWinnings = 0;
        // Tightness and aggression restart at 50, not at zero like the counters.
        PokerGame.tightness = 50;
        PokerGame.aggression = 50;
        PokerGame.traitFlags = 0;
    }

    public static void checkDemoMode() {
        String marker = null;
        String demoKey = "UNITYDEMOMODE";
        if (!demoKey.equals("UNITYDEMOMODE")) {
            marker = app.getAppProperty(demoKey);
        } else {
            marker = "Y";
        }

        // demoMode is true only when the marker is exactly "Y".
        demoMode = marker != null && marker.equals("Y");
    }

    /**
     * Clears network state and gives a new player the default name from string 488 with zeroed
     * statistics.
     */
    public static void newGame() {
        NetworkTask.reset();
        PokerGame.playerName = font.getString(488);
        options[3] = 2;
        options[4] = 1;
        resetPlayerStats();
    }

    /**
     * Key repeats are ignored, so holding a key does not send repeated presses.
     */
    public final void keyRepeated(int code) {
    }

    public final void keyPressed(int code) {
        super.keyPressed(code);
    }

    /**
     * Rebuilds the soft keys from the table state each call; the first matching case wins, and the
     * key for 0x89 is shown in every phase except 8.
     */
    public static void updateTable() {
        KeyInput.clearSoftStates();
        if (PokerGame.phase != 8) {
            KeyInput.setSoftState(0x89, 1);
        }
        if (!PokerGame.tableReady) {
            if (PokerGame.screenState == 1) {
                KeyInput.setSoftState(0x88, 0);
                KeyInput.setSoftState(0x86, 1);
            } else if (PokerGame.screenState == 5) {
                KeyInput.setSoftState(0x8a, 0);
                KeyInput.setSoftState(0x8c, 1);
            } else if (PokerGame.inShowdown || PokerGame.popupShown || PokerGame.awaitingBet || PokerGame.screenState == 6) {
                KeyInput.setSoftState(0x8a, 0);
            } else {
                // While raising, the earlier keys are dropped and only the 0x8a and 0x86 keys are
                // shown.
                if (PokerGame.raising) {
                    KeyInput.clearSoftStates();
                    KeyInput.setSoftState(0x8a, 0);
                    KeyInput.setSoftState(0x86, 1);
                } else {
                    if (PokerGame.screenState != 2 && PokerGame.screenState != 4) {
                        if (PokerGame.screenState == 3) {
                            KeyInput.setSoftState(0x86, 1);
                        } else if (PokerGame.phase != 8 && PokerGame.currentSeat == PokerGame.humanSeat && PokerGame.phase >= 4) {
                            if (PokerGame.revealing || PokerGame.screenState == 2 || PokerGame.screenState == 4 || PokerGame.screenState == 3) {
                            } else {
                                KeyInput.setSoftState(0x87, 0);
                            }
                        }
                    } else {
                        KeyInput.setSoftState(0x86, 1);
                    }
                }
            }
        }
        // A full redraw is requested so the new soft keys appear.
        needsRepaint = true;
    }

    public static String[] langNames = null;
    public static String[] langCodes = null;
    public static boolean loadedState = false;
    public static boolean skipReset = false;

    public static int pendingState = -1;
    /**
     * Phase 1 covers the screen and then switches state, phase 2 uncovers it, and phase 0 means no
     * transition is running.
     */
    public static int transitionPhase = 0; // 0 = none, 1 = covering, 2 = uncovering
    /**
     * Holds values from minus the tile width up to 0 and is shared by update() and drawBackground.
     */
    public static int introOffset = 0;
    private static int transitionProgress = 0; // 0 to 20

    static {
        String[] hints = {
            "Switch to Portait",
            "Passe en mode portrait",
            "Passa a display verticale",
            "Ins Hochformat wechseln",
            "Cambiar a vertical"
        };
    }

}
