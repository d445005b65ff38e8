/*
 * Runs the game's main canvas. A single game thread calls tick and then repaints, once per frame.
 * While loading is unfinished, tick moves through numbered load stages; after that it swaps in any
 * pending scene and updates the current one. The class saves and restores progress and the player
 * name as record 1 of RMS record stores, pages text dialogs through a shared BitmapText, and
 * caches images by index with optional preloading. Nearly all state is static and is read and
 * written directly by scenes and by the platform callbacks, so the order of calls matters:
 * construction, then startGameThread, then ticks.
 */
package game.ui;

import com.ixtatec.jewelq2.JewelQuest2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import unity.Bundlet;

/**
 * Both the Runnable for the game thread and the receiver of the paint, showNotify, hideNotify and
 * sizeChanged callbacks.
 */
public final class GameEngine extends InputHandler implements Runnable {
    /**
     * Target milliseconds per frame; run sleeps for whatever is left of it after each tick and
     * paint.
     */
    public static int frameTime;
    public static Bundlet host;
    public static Thread gameThread;
    /**
     * When the matching forced flag is set, the screen size came from an application property and
     * sizeChanged leaves it alone.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static boolean widthForced;
    public static boolean heightForced;
    public static String appVersion;
    public static String catalogUrl;
    public static boolean bonusUnlocked;
    /**
     * needsRepaint lets the normal paint path redraw soft keys; fullRepaint makes the next normal
     * paint clear the screen to black and then turns itself off.
     */
    public static boolean needsRepaint;
    public static boolean fullRepaint;
    /**
     * Clears the screen like fullRepaint, but also keeps needsRepaint set for one more paint
     * before it resets itself.
     */
    public static boolean clearScreen = false;
    /**
     * suspended is set only when a hide happens while inGame; hidden stops run from calling tick
     * and repaint.
     */
    public static boolean suspended = false;
    public static boolean hidden = false;
    public static boolean inGame = false;
    /**
     * canShow and canHide take turns, so a repeated hideNotify or showNotify without its opposite
     * is ignored.
     */
    public static boolean canShow = true;
    public static boolean canHide = true;
    /**
     * Soft-key states saved by suspendGame for slots 0 and 1; -1 means nothing is saved, and
     * showNotify resets them to -1 after restoring.
     */
    public static int softKeyLeft = -1;
    public static int softKeyRight = -1;
    public static boolean saveEnabled = true;
    public static boolean pendingRestore;
    public static boolean errorShown = false;
    /**
     * Once a save error is dismissed, writeRecord no longer raises the error screen for later
     * failures.
     */
    public static boolean errorDismissed = false;
    public static SoundPlayer3 loader;
    public static Random random = new Random();
    public static boolean showMemory;
    public static boolean showFps = false;
    /**
     * While countingDown is set, each tick decrements countdown and the game exits once it drops
     * below zero; for example, 3 exits on the fourth tick.
     */
    public boolean countingDown;
    public int countdown;
    /**
     * A scene handed to setScene waits in nextScene until the start of the next tick. Until then
     * paint renders nextScene instead of currentScene.
     */
    public static Scene currentScene = null;
    public static Scene nextScene = null;
    public static boolean keepScene;
    public static BitmapText mainFont;
    public static BitmapText storyFont;
    public static BitmapText numberFont;
    public static boolean loaded = false;
    public static StringBuffer playerName = new StringBuffer();
    public static long hiddenSince = 0L;
    public static boolean wasHidden = false;
    public static boolean showingMessage = false;
    public static boolean showingSplash = false;
    public static int noticeRow = 0;
    public static String noticeText;
    public static boolean showingNotice = false;
    /**
     * Reads optional screen size and frame time overrides from application properties. It also
     * allocates the slot name buffers and picks the first scene.
     */
    public GameEngine(Bundlet mid) {
        host = mid;
        instance = this;
        try {
            // A missing property gives null, and Integer.parseInt(null) throws
            // NumberFormatException, so an absent or non-numeric value falls back to the canvas
            // size.
            screenWidth = Integer.parseInt(host.getAppProperty("FORCESCREENWIDTH"));
            widthForced = true;
        } catch (NumberFormatException e) {
            screenWidth = getWidth();
            widthForced = false;
        }
        try {
            screenHeight = Integer.parseInt(host.getAppProperty("FORCESCREENHEIGHT"));
            heightForced = true;
        } catch (NumberFormatException e) {
            heightForced = false;
            screenHeight = getHeight();
        }
        host.getAppProperty("MIDlet-Name");
        appVersion = host.getAppProperty("MIDlet-Version");
        host.getAppProperty("MIDlet-Vendor");
        String sound = host.getAppProperty("SOUNDPRESENT");
        if (sound != null) {
            sound.equals("N");
        }
        inputEnabled = false;
        try {
            frameTime = Integer.parseInt(host.getAppProperty("FRAMETIME"));
        } catch (NumberFormatException e) {
            // Default of 83 ms per frame, about 12 frames per second.
            frameTime = 83;
        }
        // The slot buffers must exist before loadProgress or resetNewGame run in load stage 1,
        // because both fill them in place.
        for (int i = 0; i < slotNames.length; i++)
            slotNames[i] = new StringBuffer();
        // The first scene depends on ServerTask.operatorMode. tick still shows only the loading
        // screen until every load stage has finished.
        if (ServerTask.operatorMode) {
            currentScene = new LoginScreen();
        } else {
            currentScene = new SequenceScreen();
        }
        // isEnabled always returns true, so the catalog URL property is always read; it stays null
        // if the property is absent.
        if (isEnabled()) {
            catalogUrl = host.getAppProperty("UNITYGAMECATALOGURL");
        } else
            catalogUrl = null;
    }
    private static boolean isEnabled() {
        return true;
    }

    /**
     * Set by showNotify, so that the next loop pass waits 100 ms and then forces a repaint.
     */
    public boolean pauseRepaint = false;
    /**
     * Synchronized with a null check, so repeated calls while a thread is running do not start a
     * second loop.
     */
    public final synchronized void startGameThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }
    /**
     * Clearing the field ends the run loop after its current pass; the thread itself is not
     * interrupted.
     */
    public static synchronized void stopGameThread() {
        gameThread = null;
    }

    /**
     * Each pass ticks and paints unless hidden, then sleeps to hold the frame rate. Any exception
     * that escapes the body ends the loop silently.
     */
    public final void run() {
        try {
            while (gameThread != null) {
                long startTime = System.currentTimeMillis();
                // After a show event the display may not be ready yet, so the loop waits briefly
                // and asks for a full redraw of the soft keys.
                if (pauseRepaint) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception exception) {
                    }
                    pauseRepaint = false;
                    needsRepaint = true;
                }
                // While hidden, neither game logic nor painting runs, but the loop keeps sleeping,
                // so the thread stays alive until stopGameThread.
                if (!hidden) {
                    tick();

                    try {
                        // serviceRepaints blocks until paint has run, so the elapsed time below
                        // includes drawing.
                        repaint();
                        serviceRepaints();
                    } catch (Exception exception) {
                    }
                }
                long endTime;
                long elapsed = (endTime = System.currentTimeMillis())
                        - startTime;

                int sleepTime;
                // The sleep is at least 5 ms. With frameTime 83 and 30 ms elapsed it sleeps 53;
                // with 100 ms elapsed it still sleeps 5.
                if ((sleepTime = Math.max(5, (int) (frameTime - elapsed))) > 0)
                    try {
                        Thread.sleep(sleepTime);
                    } catch (Exception exception) {
                    }
            }

        } catch (Exception exception) {
        }
    }

    /**
     * Set only by debug codes 2008 to 2011 and 2013 in handleCheatCode; other classes read them.
     */
    public static boolean cheatUnlockA = false;
    public static boolean cheatUnlockB = false;
    public static boolean cheatUnlockC = false;
    public static boolean cheatUnlockD = false;
    public static boolean cheatUnlockE = false;

    /**
     * Advances by one per tick during loading, and paint also uses it as the progress of an
     * 11-step bar.
     */
    public int loadStage = 0;
    /**
     * Runs once per hide, saves the time, pauses the game and drops held keys so nothing stays
     * pressed on return. It then allows the next showNotify.
     */
    public final void hideNotify() {
        if (!canHide)
            return;
        canHide = false;
        hiddenSince = System.currentTimeMillis();
        wasHidden = true;
        hidden = true;
        suspendGame();
        needsRepaint = true;
        fullRepaint = true;
        clearAllKeys();
        canShow = true;
    }

    /**
     * The soft-key states are saved before the suspended check, so a second call overwrites the
     * saved states even when the game is already suspended.
     */
    public static void suspendGame() {
        softKeyLeft = getSoftState(0);
        softKeyRight = getSoftState(1);
        if (suspended)
            return;
        // Only an active game is marked suspended and has its soft keys cleared; pendingRestore
        // records that this happened.
        if (inGame) {
            suspended = true;
            clearSoftStates();
            pendingRestore = true;
        }

        needsRepaint = true;
        if (loader != null)
            loader.stopPlayback();
    }

    /**
     * Restores the saved soft keys and drops held keys, so a key press used to resume is not
     * passed on to the game.
     */
    public static void resumeGame() {
        setSoftState(softKeyLeft, 0);
        setSoftState(softKeyRight, 1);
        suspended = false;
        needsRepaint = true;
        fullRepaint = true;
        clearAllKeys();
    }

    /**
     * Undoes hideNotify, but restores soft keys only if a game was active or suspended, then marks
     * them as no longer saved.
     */
    public final void showNotify() {
        if (!canShow)
            return;
        canShow = false;
        hidden = false;
        needsRepaint = true;
        fullRepaint = true;
        clearAllKeys();
        if (inGame || suspended) {
            setSoftState(softKeyLeft, 0);
            setSoftState(softKeyRight, 1);
            softKeyLeft = softKeyRight = -1;
        }
        // Makes run pause 100 ms before the next frame; canHide is re-enabled last so the next
        // hide is accepted.
        pauseRepaint = true;
        canHide = true;
    }

    /**
     * Exactly one branch draws each frame, in priority order: message, splash, notice, loading,
     * save error, and finally the normal scene path.
     */
    public final synchronized void paint(Graphics g) {
        if (showingMessage) {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);

            mainFont.wrapWidth = screenWidth;
            mainFont.maxLines = 10;
            // Centers text 14 horizontally and places it two lines plus 16 pixels above the bottom
            // edge.
            int width = mainFont.measureText(14);
            mainFont.drawTextIndexOffset(g, (screenWidth - width) / 2, screenHeight
                    - 15 - mainFont.lineHeight * 2 - 1, 14, 0);
        } else if (showingSplash) {
            SequenceScreen.paintBackground(g);

            InputHandler.drawSoftKeys(g);
            mainFont.drawTextIndex(g, 27, 65, 75, -1, 0);
        } else if (showingNotice) {
            g.setColor(0);
            g.fillRect(0, noticeRow * mainFont.lineHeight, screenWidth,
                    mainFont.lineHeight);

            mainFont.drawString(g, 0, noticeRow * mainFont.lineHeight,
                    screenWidth, noticeText, 0);
        } else if (!loaded) {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the shifts center the image on screen.
            if (images[42] != null)
                g.drawImage(images[42],
                        screenWidth - images[42].getWidth() >> 1,
                        screenHeight - images[42].getHeight() >> 1, 20);
            // When the preload list is missing or has at most 11 entries, progress is the load
            // stage out of 11; otherwise it is the preload index.
            if (preloadList == null || preloadList.length <= 11) {
                drawProgressBar(g, 11, loadStage);
            } else {
                drawLoadingScreen(g);
            }
        } else if (errorShown) {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            mainFont.wrapWidth = screenWidth;
            // The error screen shows soft-key state 3 in slot 0 and empties slot 1; tick dismisses
            // the screen on key 131088.
            setSoftState(3, 0);
            setSoftState(-1, 1);
            drawSoftKeys(g);
            mainFont.wrapWidth = screenWidth - (screenWidth >> 4);
            mainFont.maxLines = 10;
            mainFont.drawTextIndexOffset(g, screenWidth >> 4, 20, 86, 0);
        } else {
            // A full clear also sets needsRepaint, so the soft keys below are redrawn over the
            // black background.
            if (fullRepaint || clearScreen) {
                g.setColor(0);

                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                needsRepaint = true;
                fullRepaint = false;
            }
            // While a scene change is pending, only the incoming scene renders and soft keys are
            // left to the later needsRepaint check.
            if (currentScene != null)
                if (nextScene == null) {
                    currentScene.render(g);
                    if (!loadingActive) {
                        mainFont.wrapWidth = screenWidth;
                        drawSoftKeys(g);
                    }
                } else {
                    nextScene.render(g);
                }
            if (showFps)
                drawFps(g);
            if (showMemory) {
                drawMemory(g);
            }
            // Soft keys are skipped during preloading, because drawLoadingScreen clears them.
            if (needsRepaint && !loadingActive) {
                mainFont.wrapWidth = screenWidth;
                drawSoftKeys(g);
            }
            // A clearScreen frame keeps needsRepaint set, so the following frame redraws the soft
            // keys once more before it is cleared.
            if (clearScreen) {
                clearScreen = false;
            } else {
                needsRepaint = false;
            }
        }
    }
    /**
     * True while load stages run or a one-by-one preload is in progress; it switches preloadStep
     * into single-image mode and hides soft keys.
     */
    public static boolean loadingActive = false;
    private boolean cheatArmed;

    private int cheatCode;

    private StringBuffer memoryText = new StringBuffer();

    private long fpsWindowStart;

    private int frameCounter;

    private int fps;

    private int lastFps;

    private StringBuffer fpsText = new StringBuffer();

    /**
     * Counts frames in windows of just over a second; at each rollover the count becomes lastFps
     * and the rollover frame itself is not counted.
     */
    private void updateFps() {
        if (System.currentTimeMillis() - fpsWindowStart > 1000L) {
            fpsWindowStart = System.currentTimeMillis();
            lastFps = frameCounter;
            frameCounter = 0;
        } else {
            frameCounter++;
        }
    }

    /**
     * The text buffer is rebuilt only when the rate changes; a black box behind the number in the
     * top-left corner covers the previous value.
     */
    private void drawFps(Graphics g) {
        if (lastFps != fps) {
            fps = lastFps;
            fpsText.setLength(0);
            fpsText.append(lastFps);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int width = mainFont.measureBuffer(fpsText);
        g.setColor(0);
        g.fillRect(0, 0, width, mainFont.lineHeight);
        mainFont.drawWrapped(g, 0, 0, fpsText);
    }

    /**
     * Right-aligns the free heap size in the top-right corner, rebuilding the text each frame.
     */
    private void drawMemory(Graphics g) {
        memoryText.setLength(0);
        memoryText.append((int) Runtime.getRuntime().freeMemory());
        int width = mainFont.measureBuffer(memoryText);
        g.setColor(0);
        g.fillRect(screenWidth - width, 0, width, mainFont.lineHeight);
        mainFont.drawWrapped(g, screenWidth - width, 0, memoryText);
    }

    // Key 128 arms code entry; the following digit keys build a code that triggers a debug action.
    private void handleCheatCode() {
        if (isKeyHeld(128) != 0) {
            cheatArmed = true;
            cheatCode = 0;
            return;
        }
        int held;
        // Each digit key shifts the code one decimal place. Pressing 2, 0, 0, 5 gives 2, 20, 200
        // and then 2005, which toggles the frame-rate display.
        if (cheatArmed && (held = isKeyHeld(130880)) != 0) {
            cheatCode = cheatCode * 10 + getDigitKey();
            // Any code of four or more digits disarms entry, and a code that matches none of the
            // values below does nothing.
            if (cheatCode >= 1000) {
                cheatArmed = false;
                if (cheatCode == 2005)
                    showFps = !showFps;
                if (cheatCode == 2006)
                    showMemory = !showMemory;
                if (cheatCode == 2007)
                    System.gc();
                if (cheatCode == 2008)
                    cheatUnlockA = true;
                if (cheatCode == 2009)
                    cheatUnlockB = true;
                if (cheatCode == 2010)
                    cheatUnlockC = true;
                if (cheatCode == 2011)
                    cheatUnlockD = true;
                if (cheatCode == 2012)
                    LevelBoard.addScore(10000);
                if (cheatCode == 2013)
                    cheatUnlockE = true;
                // Code 2014 sets the best world and level and saves at once, so the change
                // persists.
                if (cheatCode == 2014) {
                    LevelBoard.bestWorld = 1;
                    LevelBoard.bestLevelInWorld = 24;
                    saveProgress();
                }

                if (cheatCode == 3000)
                    clearPlayerName();
                // Code 2015 switches to hard mode and moves play back to world 0, level 0.
                if (cheatCode == 2015) {
                    LevelBoard.hardMode = true;
                    LevelBoard.level = 0;
                    LevelBoard.world = 0;
                }
                if (cheatCode == 2016)
                    LevelBoard.enabled = !LevelBoard.enabled;
            }
        }
    }

    /**
     * Stops playback before handing exit to the host MIDlet; loader must already exist, which is
     * the case from load stage 4 onward.
     */
    public static void exitGame() {
        loader.stopPlayback();
        ((JewelQuest2) host).exitGame();
    }

    /**
     * Synchronized with paint, so the scene is never updated while it is being drawn. Before
     * loading ends, only the load stage runs and the method returns early.
     */
    private synchronized void tick() {
        if (!loaded) {
            loadingActive = true;
            // preloadStep runs every loading tick, so a list started in stage 2 loads one image
            // per tick during the stages that do nothing.
            preloadStep();
            switch (loadStage) {
                case 0:
                    ensureImage(42);
                    break;
                case 1:
                    // Order matters here: loadProgress sets saveFound and languageIndex, and
                    // resetNewGame needs the English text already loaded into mainFont.
                    loadProgress();
                    mainFont = new BitmapText(37, "/mainfont.font");

                    numberFont = new BitmapText(60, "/numbers.font");
                    storyFont = new BitmapText(38, "/storyFont.font");
                    boolean foundLang = false;
                    // With no save record, the game starts in English, seeds the default score
                    // table and writes a save at once.
                    if (!saveFound) {
                        mainFont.load("/en.dat");
                        numberFont.copyFrom(mainFont, 114);
                        storyFont.copyFrom(mainFont, 113);
                        foundLang = true;
                        resetNewGame();
                        saveProgress();
                    }
                    if (!foundLang)
                        switch (languageIndex) {
                            case 0:
                            case 1:
                                mainFont.load("/en.dat");
                                break;
                            case 2:
                                mainFont.load("/fr.dat");
                                break;
                            case 3:
                                mainFont.load("/it.dat");
                                break;
                            case 4:
                                mainFont.load("/de.dat");
                                break;
                            case 5:
                                mainFont.load("/es.dat");
                                break;
                        }
                    numberFont.copyFrom(mainFont, 114);
                    storyFont.copyFrom(mainFont, 113);
                    break;

                case 2:
                    // Both sequences are entries in one packed resource, and the menu sequence's
                    // image indexes are queued for preloading.
                    SequenceScreen.loadingSequence = readShortResource("/seq.bin", 31);
                    SequenceScreen.menuSequence = readShortResource("/seq.bin", 32);
                    startPreload(SequenceScreen.menuSequence);
                    break;
                case 4:
                    // Sound slots are sized to the name table and loaded in its order, so index i
                    // plays soundNames[i].
                    loader = new SoundPlayer3();
                    loader.resize(SoundPlayer3.soundNames.length);
                    for (int i = 0; i < SoundPlayer3.soundNames.length; i++)
                        loader.loadSound(i, SoundPlayer3.soundNames[i]);
                    break;
                // Stage 10 ends loading whether or not a preload list has finished.
                case 10:
                    loaded = true;
                    loadingActive = false;
                    break;
            }
            loadStage++;
            return;
        }
        // Takes the key state for this tick; every isKeyHeld check below reads this snapshot.
        snapshotKeys();
        if (countingDown) {
            countdown--;
            if (countdown < 0) {
                exitGame();
            }
            return;
        }
        // The save error screen blocks all scene updates until key 131088 dismisses it.
        if (errorShown) {
            if (isKeyHeld(131088) != 0) {
                errorShown = false;
                errorDismissed = true;
                clearSoftStates();
                needsRepaint = true;
            }
            return;
        }
        // The pending scene replaces the current one at the start of a tick, before any update, so
        // the new scene is never updated before it is installed.
        if (nextScene != null) {
            if (keepScene) {
                keepScene = false;
            } else {
                currentScene = null;
            }
            currentScene = nextScene;
            nextScene = null;
            needsRepaint = true;
        }
        handleCheatCode();

        // The nextScene check is needed because update may call setScene; the swap then happens at
        // the next tick.
        if (currentScene != null && nextScene == null)
            currentScene.update();

        updateFps();
        return;
    }
    /**
     * Only records the request; tick performs the swap. System.gc is called here to encourage the
     * old scene's memory to be freed.
     */
    public static void setScene(Scene scene, boolean keep) {
        keepScene = keep;
        nextScene = scene;
        System.gc();
    }
    /**
     * Five score-table entries: scores and names are kept in parallel arrays by index.
     */
    public static StringBuffer[] slotNames = new StringBuffer[5];

    public static int[] slotScores = new int[5];

    public static int reservedCounter;

    public static boolean reservedFlag = false;

    public static int highestLevel = 4;

    public static int languageIndex = 1;

    /**
     * Returns 0 without writing unless campaign mode is on, saving is enabled and demo mode is
     * off; otherwise it returns writeRecord's code.
     */
    public static int saveProgress() {
        int errorCode = 0;
        if (!LevelBoard.campaignMode)
            return 0;
        if (!saveEnabled)
            return 0;
        if (JewelQuest2.demoMode)
            return 0;
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            // The field order here must match loadProgress exactly. hardMode is written twice,
            // once as a boolean and once as an int, and both are read back in the same positions.
            dos.writeInt(bonusUnlocked ? 1 : 0);
            dos.writeInt(languageIndex);
            dos.writeInt(highestLevel);
            dos.writeInt(LevelBoard.level);
            dos.writeInt(LevelBoard.world);
            dos.writeBoolean(LevelBoard.hardMode);
            dos.writeInt(LevelBoard.bestLevelInWorld);
            dos.writeInt(LevelBoard.bestWorld);
            dos.writeInt(LevelBoard.score);
            dos.writeInt(LevelBoard.lives);
            dos.writeInt(LevelBoard.extraMoves);
            dos.writeInt(LevelBoard.hardMode ? 1 : 0);
            dos.writeInt(LevelBoard.tipMask);
            for (int j = 0; j < 5; ) {
                dos.writeInt(slotScores[j]);
                j++;
            }
            for (int i = 0; i < 5; ) {
                dos.writeUTF(slotNames[i].toString());
                i++;
            }
            dos.writeUTF(playerName.toString());
            // An IOException while serializing leaves errorCode at 0, so the caller sees success.
            errorCode = writeRecord("save.dat", bos);
        } catch (IOException e) {
        } finally {
            // Closes the byte stream and then the data stream, each in its own try, so a failure
            // closing one still closes the other.
            for (int i = 0; i < 2; ) {
                try {
                    switch (i) {
                        case 0:
                            if (bos != null) {
                                bos.close();
                                bos = null;
                            }
                            break;

                        case 1:
                            if (dos != null) {
                                dos.close();
                                dos = null;
                            }
                            break;
                    }
                } catch (IOException iOException) {
                }
                i++;
            }
        }
        return errorCode;
    }
    public static boolean saveFound;
    /**
     * Fills progress, the score table and the player name from save.dat. Demo mode and a missing
     * record both load fixed defaults, and only a missing record clears saveFound.
     */
    public static void loadProgress() {
        if (JewelQuest2.demoMode) {
            bonusUnlocked = false;
            languageIndex = 0;
            highestLevel = 4;
            LevelBoard.level = 0;
            LevelBoard.bestLevelInWorld = 0;
            LevelBoard.world = 0;
            LevelBoard.bestWorld = 0;
            LevelBoard.score = 0;
            LevelBoard.nextBonusAt = 50000;
            LevelBoard.lives = 5;
            LevelBoard.hardMode = false;
            LevelBoard.tipMask = 0;
            return;
        }
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;
        try {
            // readRecord returns null both when there is no record and when reading fails, so
            // either case counts as no save.
            bis = readRecord("save.dat");
            saveFound = (bis != null);
            // Reads in the exact order saveProgress writes. A later hardMode int overwrites the
            // boolean read earlier.
            if (saveFound) {
                dis = new DataInputStream(bis);
                bonusUnlocked = (dis.readInt() != 0);
                languageIndex = dis.readInt();
                highestLevel = dis.readInt();
                LevelBoard.level = dis.readInt();
                LevelBoard.world = dis.readInt();
                LevelBoard.hardMode = dis.readBoolean();
                LevelBoard.bestLevelInWorld = dis.readInt();
                LevelBoard.bestWorld = dis.readInt();

                LevelBoard.score = dis.readInt();
                // For example, a score of 120000 gives 150000 and a score of 100000 gives 100000.
                LevelBoard.lives = dis.readInt();

                // Next bonus threshold: the smallest multiple of 50000 not below the score.
                LevelBoard.nextBonusAt = LevelBoard.score % 50000 != 0 ? (LevelBoard.score / 50000 + 1) * 50000 : LevelBoard.score / 50000 * 50000;
                LevelBoard.extraMoves = dis.readInt();
                LevelBoard.hardMode = dis.readInt() != 0;
                LevelBoard.tipMask = dis.readInt();

                for (int j = 0; j < 5; ) {
                    slotScores[j] = dis.readInt();
                    j++;
                }
                for (int i = 0; i < 5; ) {
                    slotNames[i].setLength(0);
                    slotNames[i].append(dis.readUTF());
                    i++;
                }
                playerName.setLength(0);
                playerName.append(dis.readUTF());
            } else {
                bonusUnlocked = false;
                languageIndex = 0;
                highestLevel = 4;
                LevelBoard.level = 0;
                LevelBoard.bestLevelInWorld = 0;
                LevelBoard.world = 0;
                LevelBoard.bestWorld = 0;
                LevelBoard.score = 0;
                LevelBoard.nextBonusAt = 50000;
                LevelBoard.lives = 5;
                LevelBoard.hardMode = false;
                LevelBoard.tipMask = 0;
            }
        } catch (IOException iOException) {

        } finally {
            for (int i = 0; i < 2; i++) {
                try {
                    switch (i) {
                        case 0:
                            if (bis != null) {
                                bis.close();
                                bis = null;
                            }
                            break;

                        case 1:
                            if (dis != null) {
                                dis.close();
                                dis = null;
                            }
                            break;
                    }

                } catch (IOException iOException) {
                }
            }
        }
    }

    /**
     * Returns record 1 of the named store as a stream, or null if the store cannot be opened, the
     * record cannot be read, or closing fails.
     */
    public static ByteArrayInputStream readRecord(String recordName) {
        RecordStore rs = null;
        try {
            // Opening with createIfNecessary true creates an empty store, so a first run gets a
            // store with no record 1.
            rs = RecordStore.openRecordStore(recordName, true);
        } catch (RecordStoreException e) {
        }
        ByteArrayInputStream result = null;
        boolean termination = false;
        try {
            result = new ByteArrayInputStream(rs.getRecord(1));
            termination = true;
        } catch (RecordStoreException recordStoreException) {

        } catch (Exception exception) {
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception exception) {
                // A failure while closing also discards the data that was read.
                termination = false;
            }
        }
        if (termination)
            return result;
        return null;
    }

    /**
     * Writes the stream's bytes as record 1. The return value is 0 on success, -1 for a general
     * failure or a new record that did not get ID 1, -2 for a failure while adding, and -3 when
     * the store is full.
     */
    public static int writeRecord(String recordName,
            ByteArrayOutputStream outputStream) {
        RecordStore rs = null;

        int errorCode = 0;
        try {
            rs = RecordStore.openRecordStore(recordName, true);

            // setRecord only works on an existing record; on a new store it throws
            // InvalidRecordIDException and the catch below adds the record.
            rs.setRecord(1, outputStream.toByteArray(), 0, outputStream.size());
        } catch (InvalidRecordIDException invalidRecordIDException) {
            try {
                int recordId;
                // In a fresh RMS store the first added record gets ID 1, so any other ID means
                // later reads of record 1 would not find this data.
                if ((recordId = rs.addRecord(outputStream.toByteArray(), 0,
                        outputStream.size())) != 1) {
                    errorCode = -1;
                }

            } catch (RecordStoreFullException recordStoreFullException) {
                errorCode = -3;
            } catch (Exception exception) {
                errorCode = -2;
            }
        } catch (RecordStoreFullException e) {
            errorCode = -3;
        } catch (Exception e) {
            errorCode = -1;
        } finally {
            if (rs != null)
                try {
                    rs.closeRecordStore();
                } catch (Exception exception) {
                }
        }
        System.gc();
        // Any failure raises the error screen unless the player has already dismissed one; the
        // error code is returned either way.
        if (errorCode != 0 &&
                !errorDismissed) {
            setSoftState(3, 0);
            errorShown = true;
        }
        return errorCode;
    }

    /**
     * Loads a packed resource entry and reads it as little-endian 16-bit values; an odd trailing
     * byte is dropped.
     */
    public static short[] readShortResource(String path, int index) {
        byte[] data = readResource(path, index);
        short[] shorts = new short[data.length >> 1];
        for (int i = 0; i < shorts.length; i++) {
            // Bytes 0x34 then 0x12 become 0x1234, low byte first.
            shorts[i] = (short) ((short) data[i << 1] & 0xFF | ((short) data[(i << 1) + 1] & 0xFF) << 8);
        }
        return shorts;
    }

    // Skips to the entry's index slot, reads a skip distance, then reads a length-prefixed block.
    private static byte[] readResource(String path, int index) {
        byte[] buffer = new byte[4096];
        InputStream is = null;
        byte[] data = null;
        try {
            is = host.getClass().getResourceAsStream(path);
            int size;
            // Skips 4 + 4 × index bytes to reach the entry's table slot; index 31 skips 128 bytes.
            // The loop subtracts what each read returns, since read may return fewer bytes than
            // asked.
            for (size = 4 + (index << 2); size > 0; size -= is.read(buffer, 0, (size < buffer.length) ? size : buffer.length));
            // The table value and the length read below are both big-endian 32-bit integers.
            int offset = ((is.read() & 0xFF) << 24 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 8 | is.read() & 0xFF);

            // The skip is relative to the position right after the table slot.
            for (size = offset; size > 0; size -= is.read(buffer, 0, (size < buffer.length) ? size : buffer.length));
            size = ((is.read() & 0xFF) << 24 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 8 | is.read() & 0xFF);

            data = new byte[size];
            int offset1 = 0;
            // Reads until the array is full or the stream ends; a short stream leaves the rest of
            // the array zero.
            for (int count = 1; offset1 < data.length && count > 0; offset1 += count)
                count = is.read(data, offset1, data.length - offset1);
            System.gc();
        } catch (Exception exception) {
            data = null;
            System.gc();
        } finally {
            try {
                if (is != null) {
                    is.close();
                    System.gc();
                }
            } catch (IOException iOException) {
            }
        }
    return data;
    }

    /**
     * Returns the name stored in the pcsname record, or null when there is no record.
     */
    public static StringBuffer loadPlayerName() {
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;
        StringBuffer result = null;
        try {
            bis = readRecord("pcsname");
            if (bis != null) {
                dis = new DataInputStream(bis);
                result = new StringBuffer();
                // If the record holds no bytes, readUTF throws and the caught exception leaves
                // result as an empty buffer, not null.
                result.append(dis.readUTF());
            }
        } catch (IOException e) {
        } finally {
            for (int i = 0; i < 2; ) {
                try {
                    switch (i) {
                        case 0:
                            if (bis != null) {
                                bis.close();
                                bis = null;
                            }
                            break;

                        case 1:
                            if (dis != null) {
                                dis.close();
                                dis = null;
                            }
                            break;
                    }
                } catch (IOException iOException) {
                }
                i++;
            }
        }
        return result;
    }

    /**
     * Writes an encoded empty string, so a later loadPlayerName returns an empty buffer.
     */
    private static void clearPlayerName() {
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        try {
            bos = new ByteArrayOutputStream(30);
            dos = new DataOutputStream(bos);
            dos.writeUTF("");
            writeRecord("pcsname", bos);
        } catch (IOException e) {
        } finally {
            for (int i = 0; i < 2; ) {
                try {
                    switch (i) {
                        case 0:
                            if (bos != null) {
                                bos.close();
                                bos = null;
                            }
                            break;

                        case 1:
                            if (dos != null) {
                                dos.close();
                                dos = null;
                            }
                            break;
                    }
                } catch (IOException iOException) {
                }
                i++;
            }
        }
    }

    public static void savePlayerName(StringBuffer name) {
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        try {
            bos = new ByteArrayOutputStream(30);
            dos = new DataOutputStream(bos);
            // A null name writes a record with no bytes, which loadPlayerName also reads back as
            // an empty buffer.
            if (name != null)
                dos.writeUTF(name.toString());
            writeRecord("pcsname", bos);
        } catch (IOException e) {
        } finally {
            for (int i = 0; i < 2; ) {
                try {
                    switch (i) {
                        case 0:
                            if (bos != null) {
                                bos.close();
                                bos = null;
                            }
                            break;

                        case 1:
                            if (dos != null) {
                                dos.close();
                                dos = null;
                            }
                            break;
                    }
                } catch (IOException iOException) {
                }
                i++;
            }
        }
    }
    /**
     * Seeds a new game: three lives, zero score, a descending score table from 10000 down to 1000,
     * and default names from text entries 103 to 107 and 144.
     */
    private static void resetNewGame() {
        LevelBoard.lives = 3;
        LevelBoard.score = 0;
        LevelBoard.nextBonusAt = 50000;
        slotScores[0] = 10000;
        slotScores[1] = 8000;
        slotScores[2] = 5000;
        slotScores[3] = 2000;
        slotScores[4] = 1000;
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 15; j++) {
                slotNames[i].setLength(0);
            }
        }
        // Needs mainFont's text already loaded; tick calls this only after loading English.
        slotNames[0].append(mainFont.getText(103));
        slotNames[1].append(mainFont.getText(104));
        slotNames[2].append(mainFont.getText(105));
        slotNames[3].append(mainFont.getText(106));
        slotNames[4].append(mainFont.getText(107));
        playerName.setLength(0);
        playerName.append(mainFont.getText(144));
    }

    /**
     * Padding in pixels between the dialog box edge and its text.
     */
    public static int textMargin = 4;
    public static int textLeft;
    public static int textTop;
    public static int textRight;
    /**
     * The dialog's own copy of its text; stepDialog and drawDialog page through this buffer.
     */
    public static StringBuffer messageText = new StringBuffer();

    private static BitmapText textFont;

    private static int pageStart;

    public static int pageIndex;

    public static int textAlign = 4;

    /**
     * 0 means more pages follow, 1 means the last page is shown, and 2 means the player confirmed;
     * callers poll it after updateDialog.
     */
    public static int choiceState;

    /**
     * Image indexes for the next-page and previous-page markers drawn by drawDialog.
     */
    public static int nextArrowImage = 44;

    public static int prevArrowImage = 45;

    private static int rowsPerPage;

    public static boolean choiceMode = false;

    public static boolean showCursor = false;

    public static boolean showKeyHints = false;

    /**
     * Uses mainFont with text mode 4; the other two variants differ only in the font or the mode
     * passed on.
     */
    public static void showDialog(int x, int y, int width, int height, StringBuffer text, boolean hasChoices, boolean showArrow, boolean forceSoftKeys) {
        layoutDialog(mainFont, x, y, width, height, text, hasChoices, showArrow, forceSoftKeys, 4);
    }

    public static void showDialogWithFont(BitmapText font, int x, int y, int width, int height, StringBuffer text, boolean hasChoices, boolean showArrow, boolean forceSoftKeys) {
        layoutDialog(font, x, y, width, height, text, hasChoices, showArrow, forceSoftKeys, 4);
    }

    public static void showDialogWithMode(int x, int y, int width, int height, StringBuffer text, boolean hasChoices, boolean showArrow, boolean forceSoftKeys, int mode) {
        layoutDialog(mainFont, x, y, width, height, text, hasChoices, showArrow, forceSoftKeys, mode);
    }

    public static int boxX = -1;

    public static int boxY = -1;

    public static int boxWidth = -1;

    public static int boxHeight = -1;

    /**
     * Sets up a paged dialog in a box. It fits whole lines, decides whether more pages follow, and
     * sets soft keys to match. Call it before updateDialog and drawDialog.
     */
    private static void layoutDialog(BitmapText font, int x, int y, int width, int height, StringBuffer text, boolean hasChoices, boolean showArrow, boolean forceSoftKeys, int mode) {
        textFont = font;
        // Copying is skipped when the caller passes messageText itself, because clearing it first
        // would erase the source.
        if (text != messageText) {
            messageText.setLength(0);
            messageText.append(text.toString());
        }
        pageStart = 0;
        pageIndex = 0;
        textAlign = mode;
        showCursor = showArrow;
        showKeyHints = forceSoftKeys;
        choiceMode = hasChoices;
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
        // showCursor is already stored, so this override only stops the soft-key assignment at the
        // end.
        if (choiceMode)
            showArrow = false;
        textLeft = x + textMargin;
        textRight = x + width - textMargin;
        // wrapWidth is given as the right edge, not a width.
        textFont.wrapWidth = textRight;
        // For a height of 100, a margin of 4 and a line height of 12, the box fits 92 / 12 = 7
        // rows, and textTop is y + (100 − 84) / 2 = y + 8.
        rowsPerPage = (height - textMargin - textMargin) / textFont.lineHeight;

        textTop = y + (height - rowsPerPage * textFont.lineHeight >> 1);
        textFont.maxLines = rowsPerPage;
        // An offset of -1 for the next page means all the text fits, so the dialog opens on its
        // last page.
        if (textFont.measureOffset(textLeft, messageText, pageIndex + 1) == -1) {
            choiceState = 1;
        } else {
            choiceState = 0;
        }
        // Both soft keys are cleared before the dialog's own choices are set.
        setSoftState(-1, 1);
        setSoftState(-1, 0);
        if (choiceState == 0) {
            if (forceSoftKeys)
                setSoftState(47, 0);
            if (choiceMode)
                setSoftState(145, 1);
        } else {
            choiceMode = false;
            if (forceSoftKeys)
                setSoftState(3, 0);
        }
        if (showArrow)
            setSoftState(0, 1);
        needsRepaint = true;
    }

    public static void updateDialog() {
        stepDialog(true, true);
    }

    /**
     * Moves through pages or confirms based on this tick's keys. The flags decide whether the
     * forward keys can page and whether slot 0 shows next or done.
     */
    public static void stepDialog(boolean enableNextPage, boolean enablePrevPage) {
        // Placeholder 4 in the text is filled with the application version.
        textFont.setPlaceholder(4, appVersion);
        textFont.wrapWidth = textRight;
        textFont.maxLines = rowsPerPage;
        // Forward paging is checked first and is ignored on the last page; key 2 pages forward
        // whatever the flags say.
        if (((enableNextPage && isKeyHeld(131072) != 0) ||
                (enablePrevPage && isKeyHeld(16) != 0) ||
                isKeyHeld(2) != 0) && choiceState != 1) {
            needsRepaint = true;
            pageIndex++;
            pageStart = textFont.measureOffset(textLeft, messageText, pageIndex);
            if (textFont.measureOffset(textLeft, messageText, pageIndex + 1) == -1) {
                choiceState = 1;
                if (enableNextPage)
                    setSoftState(3, 0);
                if (choiceMode)
                    setSoftState(-1, 1);
            } else {
                choiceState = 0;
                if (enableNextPage)
                    setSoftState(47, 0);
                if (choiceMode)
                    setSoftState(145, 1);
            }
        } else if ((isKeyHeld(131088) != 0 && choiceState == 1) ||
                (choiceMode && choiceState != 1 && isKeyHeld(262144) != 0)) {
            // Confirmation comes from key 131088 on the last page, or in choice mode from key
            // 262144 on any earlier page.
            choiceState = 2;
        } else if (isKeyHeld(1) != 0 && pageIndex > 0) {
            // Going back is allowed only past the first page and always returns to a state where
            // more pages follow.
            needsRepaint = true;
            choiceState = 0;
            if (enableNextPage)
                setSoftState(47, 0);
            if (choiceMode)
                setSoftState(145, 1);
            pageIndex--;
            pageStart = textFont.measureOffset(textLeft, messageText, pageIndex);
        }
    }

    /**
     * Draws the current page and its arrows. The font's wrap width and flags are restored
     * afterward because the font is shared with other drawing.
     */
    public static void drawDialog(Graphics g) {
        int oldWrapWidth = textFont.wrapWidth;
        int oldFlags = textFont.flags;
        textFont.flags = textAlign;
        textFont.wrapWidth = textRight;

        textFont.maxLines = rowsPerPage;
        g.setClip(0, 0, screenWidth, screenHeight);
        int x = textLeft;
        // Flag bit 0x1 moves the start to the box center; with textLeft 14 and textRight 106, x
        // becomes 60.
        if ((textFont.flags & 0x1) != 0)
            x += textRight - textLeft >> 1;
        textFont.drawWrappedAt(g, x, textTop, messageText, pageStart);
        // The next-page marker sits just below the last row and is hidden on the last page.
        if (choiceState != 1 && images[nextArrowImage] != null) {
            int ax = textRight + textMargin - images[nextArrowImage].getWidth() - 2;
            int ay = textTop + textFont.lineHeight * rowsPerPage + 0;
            g.drawImage(images[nextArrowImage], ax, ay, 20);
        }
        // The previous-page marker sits above the text and appears only after the first page.
        if (pageIndex > 0 && images[prevArrowImage] != null) {
            int ax = textRight + textMargin - images[prevArrowImage].getWidth() - 2;
            int ay = textTop - textMargin - 0;
            g.drawImage(images[prevArrowImage], ax, ay, 20);
        }
        textFont.wrapWidth = oldWrapWidth;
        textFont.flags = oldFlags;
    }

    /**
     * Cached images by index; a null entry means not loaded. ensureImage and the preload checks
     * treat indexes of 83 and above as having no image.
     */
    public static Image[] images = new Image[84];

    /**
     * Loads an image only on first use; if loading fails the slot stays null and the next call
     * tries again.
     */
    public static void ensureImage(int index) {
        if (index < 83 && images[index] == null)
            images[index] = loadImage(index);
    }

    public static boolean preloading = false;

    public static int preloadIndex;

    public static boolean preloadDone = false;

    public static short[] preloadList = null;

    /**
     * Queues image indexes for preloadStep. It does not load anything by itself.
     */
    public static void startPreload(short[] indices) {
        preloadList = indices;
        preloadDone = false;
        preloadIndex = 0;
        preloading = true;
    }

    /**
     * Returns true when every index below 83 is cached; indexes of 83 and above count as present.
     */
    public static boolean isPreloaded(short[] indices) {
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] < 83 && images[indices[i]] == null)
                return false;
        }
        return true;
    }
    /**
     * While loadingActive is set, loads one image per call so the progress bar can advance;
     * otherwise loads the whole list at once. Any exception stops preloading with preloadDone
     * false.
     */
    public static void preloadStep() {
        if (preloadList == null)
            return;
        if (preloading)
            try {
                if (loadingActive) {
                    if (preloadList[preloadIndex] < 83 && images[preloadList[preloadIndex]] == null)
                        ensureImage(preloadList[preloadIndex]);
                    preloadIndex++;
                    // Finishing the list also ends loadingActive, which lets the normal paint path
                    // draw soft keys again.
                    if (preloadIndex >= preloadList.length) {
                        preloading = false;
                        preloadDone = true;
                        loadingActive = false;
                    }
                } else {
                    for (int i = 0; i < preloadList.length; i++) {
                        if (preloadList[i] < 83 && images[preloadList[i]] == null)
                            ensureImage(preloadList[i]);
                    }
                    preloading = false;
                    preloadDone = true;
                }
            } catch (Exception e) {
                preloading = false;
                preloadDone = false;
            }
    }

    public static int progressColor = 13408614;
    /**
     * Draws nothing unless loadingActive is set, and clears any soft keys so they do not appear
     * over the progress screen.
     */
    public static void drawLoadingScreen(Graphics g) {
        if (!loadingActive)
            return;
        if (getSoftState(0) != -1 || getSoftState(1) != -1)
            clearSoftStates();
        if (images[42] != null)
            g.drawImage(images[42], screenWidth - images[42].getWidth() >> 1,
                    screenHeight - images[42].getHeight() >> 1, 20);
        drawProgressBar(g, preloadList.length, preloadIndex);
    }

    /**
     * Draws a 100-pixel bar 15 pixels above the bottom edge, filled in proportion to progress,
     * with text 117 centered above it.
     */
    private static void drawProgressBar(Graphics g, int total, int current) {
        int y = screenHeight - 15;
        int x = screenWidth - 100 >> 1;
        // For example, 5 of 11 stages gives 100 × 5 / 11 = 45 filled pixels.
        int width = 100 * current / total;
        g.setColor(0);
        g.fillRect(x - 2, y, 103, 6);
        g.setColor(progressColor);
        g.drawRect(x - 2, y, 103, 6);
        if (mainFont != null)
            mainFont.drawTextRight(g, (screenWidth >> 1) - (mainFont.measureText(117) >> 1), y - mainFont.lineHeight - 1, 117);
        // Each column's color grows with its screen x and is capped at 255 per channel, giving a
        // left-to-right gradient.
        for (int i = x; i < x + width; ) {
            g.setColor(Math.min(100 + i, 255), Math.min(21 + i, 255), Math.min(15 + i, 255));
            g.drawLine(i, y + 2, i, y + 4);
            i++;
        }
    }

    /**
     * Tries the named image resource first, then the entry with the same index in the packed image
     * resource; returns null if both fail.
     */
    private static Image loadImage(int index) {
        try {
            return Image.createImage(ImageNames.names[index]);
        } catch (Exception e) {
            try {
                byte[] data;
                return Image.createImage(data = readResource("/img.bin", index), 0,
                        data.length);
            } catch (Exception exception1) {
                return null;
            }
        }
    }

    /**
     * Accepts new canvas sizes only for dimensions that were not forced by application properties.
     */
    public final void sizeChanged(int width, int height) {
        if (!widthForced)
            screenWidth = width;
        if (!heightForced)
            screenHeight = height;
    }
}
