package game.ui;

import com.ixtatec.jewelq2.JewelQuest2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SequenceScreen implements Screen {
    private static final int WAIT_TIMEOUT = 10000;

    private static final int ROW_HEIGHT = 15;
    private static final int ROW_STEP = 2;
    /** Pairs of splash image index and background colour. */
    public static final int[] loadingColors = {
        12, 0xFFFFFF,
        20, 0xFFFFFF
    };

    private final int LEVEL_MAX = 2;
    private final int SET_COUNTERS = 3;

    private static final int RETURN_STACK_SIZE = 5;
    private static final int MAX_MSG_LENGTH = 5;
    public static final String[] languageCodes = { "EN", "FR", "IT", "DE", "ES" };
    public static boolean fadeActive = false;
    public static boolean fadeOut = false;
    public static int wipeWidth = 0;
    public static int wipeColor = 0;
    public static boolean wipeInFlag = true;

    public static StringBuffer names = new StringBuffer(5);
    public static short[] sequenceData;
    public static StringBuffer entryBuffer = new StringBuffer(10);
    public int spinnerIndex;
    public static int messageId;
    public static int stackTop = -1;
    public static int currentCommand;
    public static int textId;
    public static int[] returnStack = new int[RETURN_STACK_SIZE];
    public static int seqIndex;
    public static int scrollOffset;
    public static int animFrameIndex;
    public static int pointerOffset;
    public static int highlightOffset;
    public static SequenceScreen current;
    public static int cooldownCounter;
    public static boolean transitioning = true;
    public static boolean messageShown = false;
    private static long timerStart = 0L;
    public static boolean pendingRefresh = false;
    private static int cursorBlinkCounter = 0;
    private static boolean cursorBlinking = false;
    private static final StringBuffer valueText = new StringBuffer();

    public static int selectedChar = -1;
    public static int charIndex = -1;
    public static int keyRepeatTimer = -1;
    public static StringBuffer typedText = new StringBuffer(MAX_MSG_LENGTH);
    public static int maxEntryLength = MAX_MSG_LENGTH;
    public static boolean entryRejected = false;
    public static int rejectTimer = 15;

    public static int keyMode = 0;
    private static final char[][] keyMapLarge = { { '_', '0' }, { '1' },
            { 'A', 'B', 'C', 'a', 'b', 'c', 192, 193, 194, 196, 199, 224, 225, 226, 228, 231, '2' },
            { 'D', 'E', 'F', 'd', 'e', 'f', 200, 201, 202, 203, 232, 233, 234, 235, '3' },
            { 'G', 'H', 'I', 'g', 'h', 'i', 204, 205, 206, 207, 236, 237, 238, 239, '4' }, { 'J', 'K', 'L', 'j', 'k', 'l', '5' },
            { 'M', 'N', 'O', 'm', 'n', 'o', 209, 210, 211, 212, 214, 241, 242, 243, 244, 246, '6' },
            { 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', 223, '7' }, { 'T', 'U', 'V', 't', 'u', 'v', 217, 218, 219, 220, 249, 250, 251, 252, '8' },
            { 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9' } };

    private static final char[][] keyMapSmall = { { '_', '0' }, { '1' }, { 'A', 'B', 'C', 'a', 'b', 'c', '2' }, { 'D', 'E', 'F', 'd', 'e', 'f', '3' },
            { 'G', 'H', 'I', 'g', 'h', 'i', '4' }, { 'J', 'K', 'L', 'j', 'k', 'l', '5' }, { 'M', 'N', 'O', 'm', 'n', 'o', '6' },
            { 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7' }, { 'T', 'U', 'V', 't', 'u', 'v', '8' }, { 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9' } };

    public static short[] loadingSequence;
    public static short[] menuSequence;

    public static boolean showingMessage = false;
    public static boolean stickyMessage = false;
    public static boolean paused = false;
    public static final StringBuffer temp = new StringBuffer();
    public static int pendingMsgId;
    public static boolean firstRun = true;
    public static int[] counters = new int[12];
    public static boolean pendingExit = false;
    public static int selectedSlot;
    public static boolean showTitle = true;
    public static boolean gameSaved;
    public boolean initialized = false;

    public SequenceScreen() {
        String[] waitTexts = {"Please Wait", "Patientez", "Attendere Prego", "Bitte warten", "Espera por favor"};
        current = this;
    }

    public final void start2() {
        runCommand(4);
        if (firstRun) {
            counters[6] = 4;
            counters[7] = 0;
            counters[8] = 4;
            firstRun = false;
            loadSequence(pickStartState());
        } else {
            resetToMenu();
        }
    }

    /*
     * Sequence data: seven header shorts (id, type, title text, two softkeys,
     * entry count, first selected entry), then four shorts per entry
     * (text, action, argument, condition).
     */
    private static short[] filterSequence(short[] seq) {
        short count = seq[5];
        int newCount = count;
        int entryIndex = 7;
        for (int i = 0; i < count; i++) {
            short flag = seq[entryIndex + 3];
            short keyId = seq[7 + (i * 4) + 0];

            if (flag != 0) {
                boolean hide = false;
                if (flag == 1) {
                    if (LevelBoard.level != 0 || LevelBoard.world != 0 || LevelBoard.cheatMode) {
                        hide = true;
                        if (keyId == 20 && LevelBoard.cheatMode && LevelBoard.level == 0 && LevelBoard.world == 0) {
                            hide = false;
                        }
                    }
                } else if (flag == 10) {
                    if (!ServerTask.enabled) {
                        hide = true;
                    } else if (ServerTask.enabled && ServerTask.status == 3) {
                        hide = true;
                    }
                    if (JewelQuest2.demoMode) {
                        hide = true;
                    }
                } else if (flag == 2) {
                    if (LevelBoard.level == 0 && LevelBoard.world == 0 && !LevelBoard.cheatMode) {
                        hide = true;
                    }
                } else if (flag == 3) {
                    if (ServerTask.enabled && !ServerTask.authorized) {
                        hide = true;
                        if (JewelQuest2.demoMode) {
                            hide = false;
                        }
                    }
                } else if (flag == 15) {
                    if (!ServerTask.enabled || ServerTask.authorized) {
                        hide = true;
                    }
                    if (JewelQuest2.demoMode) {
                        hide = true;
                    }
                } else if (flag == 4) {
                    if (ServerTask.enabled && !ServerTask.authorized && ServerTask.status == 1) {
                        messageId = 18;
                        hide = true;
                        if (JewelQuest2.demoMode) {
                            hide = false;
                        }
                    }
                } else if (flag == 7) {
                    if (ServerTask.enabled && !ServerTask.authorized && ServerTask.status == 4) {
                        messageId = 17;
                        hide = true;
                        if (JewelQuest2.demoMode) {
                            hide = false;
                        }
                    }
                } else if (flag == 5) {
                    if (ServerTask.enabled && !ServerTask.authorized && ServerTask.status == 2) {
                        messageId = 25;
                        hide = true;
                        if (JewelQuest2.demoMode) {
                            hide = false;
                        }
                    }
                } else if (flag == 6) {
                    if (ServerTask.enabled && !ServerTask.authorized && ServerTask.status == 3) {
                        messageId = 26;
                        hide = true;
                        if (JewelQuest2.demoMode) {
                            hide = false;
                        }
                    }
                } else if (flag == 8) {
                    if (GameScreen2.linkUrl != null) {
                        hide = true;
                    }
                } else if (flag == 11) {
                    if (LevelBoard.maxLevel > 0 || LevelBoard.maxWorld > 0) {
                        hide = true;
                    }
                } else if (flag == 12) {
                    hide = true;
                } else if (flag == 14) {
                    hide = true;
                    if (JewelQuest2.demoMode) {
                        hide = false;
                    }
                } else if (flag == 16) {
                    if (LevelBoard.cheatMode && LevelBoard.level == 0 && LevelBoard.world == 0) {
                        hide = true;
                    }
                } else if (flag == 17) {
                    if (LevelBoard.storyMode) {
                        hide = true;
                    }
                } else if (flag == 18) {
                    if (!LevelBoard.storyMode) {
                        hide = true;
                    }
                }
                if (hide) {
                    seq[entryIndex + 3] = 0;
                } else {
                    newCount--;
                }
            }
            entryIndex += 4;
        }
        short[] filtered;
        if (newCount != count) {
            filtered = new short[7 + (newCount * 4)];
            System.arraycopy(seq, 0, filtered, 0, 7);
            filtered[5] = (short) newCount;
            int src = 7;
            int dst = 7;
            for (int i = 0; i < count; i++) {
                if (seq[src + 3] == 0) {
                    System.arraycopy(seq, src, filtered, dst, 4);
                    dst += 4;
                }
                src += 4;
            }
        } else {
            filtered = seq;
        }
        return filtered;
    }

    public static void loadSequence(int seqId) {
        GameScreen2.needsRepaint = true;
        fadeOut = false;
        if (seqId < 0) {
            return;
        }
        if (seqId == 3) {
            timerStart = System.currentTimeMillis();
            GameScreen2.resumedFromPause = false;
            temp.setLength(0);
            temp.append(GameScreen2.font.getText(140));
            int bh = GameScreen2.images[62].getHeight() - 50;
            int bw = GameScreen2.images[62].getWidth() - 50;
            int bx = 46;
            int by = (((bh >> 2) + (bh >> 3)) + 0) + 107;
            GameScreen2.layoutMessage(bx, by, bw, bh, temp, false, false, false, 1);
        }
        if (seqId == 16) {
            if (JewelQuest2.demoMode) {
                current.runCommand(33);
                return;
            }
            if (ServerTask.enabled && !ServerTask.authorized && seqId == 16) {
                current.runCommand(33);
                return;
            }
        }
        animFrameIndex = 0;
        pointerOffset = 0;
        cooldownCounter = 0;
        short[] seq = GameScreen2.loadShorts("/seq.bin", seqId);
        sequenceData = filterSequence(seq);
        if (seqId == 22) {
            valueText.setLength(0);
            valueText.append(ServerTask.userName.toString());
            if (valueText.length() > MAX_MSG_LENGTH) {
                valueText.setLength(MAX_MSG_LENGTH);
                valueText.append("...");
            }
        }
        if (ServerTask.enabled && !ServerTask.authorized) {
            if (seqId == 19 && ServerTask.status == 2) {
                sequenceData[6] = 5;
            }
            if (seqId == 29) {
                GameScreen2.busy = false;
                switch (ServerTask.status) {
                    case 2:
                        sequenceData[2] = 101;
                        break;
                    case 3:
                        sequenceData[2] = 102;
                        break;
                }
            }
        }
        short s = sequenceData[5];
        for (int i = 0; i < s; i++) {
            if (sequenceData[7 + (i * 4) + 0] == 2) {
                sequenceData[7 + (i * 4) + 0] = (short) (GameScreen2.sound.enabled ? 2 : 1);
            }
        }
        if (!GameScreen2.sound.enabled) {
            counters[6] = 0;
        } else {
            counters[6] = GameScreen2.volume;
        }
        seqIndex = sequenceData[6];
        while (seqIndex < sequenceData[5] && hasFlag(seqIndex, 8)) {
            seqIndex++;
        }
        scrollOffset = 0;
        if (ServerTask.enabled && !ServerTask.authorized) {
            if (seqId == 19 && ServerTask.status == 2) {
                int nrRowsPerPage = 150 / (GameScreen2.font.height + 8);
                while (seqIndex - scrollOffset >= nrRowsPerPage) {
                    scrollOffset++;
                }
            }
        }
        if (seqId == 3) {
            if (GameScreen2.soundOn) {
                seqIndex = 1;
            } else {
                seqIndex = 0;
            }
        } else if (seqId == 9) {
            counters[0] = 1;
            counters[1] = 1;
            counters[2] = (LevelBoard.maxWorld > 0) ? 25 : LevelBoard.maxLevel + 1;
            counters[3] = 1;
            counters[4] = 1;
            counters[5] = LevelBoard.maxWorld + 1;
        }
        textId = sequenceData[2];
        pendingRefresh = false;
        GameScreen2.fullRedraw = true;
        GameScreen2.needsRepaint = true;
        short seqType = sequenceData[1];
        if (seqType == 4) {
            GameScreen2.font.colorIndex = 6;
        }
        if (seqType == 1) {
            pendingRefresh = true;
            temp.setLength(0);
            temp.append(GameScreen2.font.getText(sequenceData[7]));
            int nBoxHeight = (GameScreen2.screenHeight >> 2) * 3;
            int nBoxWidth = GameScreen2.screenWidth - 16;
            int nBoxX = 8;
            int nBoxY = 25;
            GameScreen2.layoutTextBox(nBoxX, nBoxY, nBoxWidth, nBoxHeight, temp, false, true, true);
        } else if (seqType == 2) {
            stickyMessage = true;
            temp.setLength(0);
            temp.append(GameScreen2.font.getText(textId));
            if (GameScreen2.currentScreen != current) {
                int nBoxX = 4 - GameScreen2.marginX;
                int nBoxY = 75;
                int nBoxWidth = GameScreen2.screenWidth - 8 + (GameScreen2.marginX << 1);
                int nBoxHeight = GameScreen2.screenHeight - 75;
                GameScreen2.layoutMessage(nBoxX, nBoxY, nBoxWidth, nBoxHeight, temp, false, false, false, 1);
            } else {
                GameScreen2.layoutMessage(46, 107, GameScreen2.images[62].getWidth() - 50,
                        GameScreen2.images[62].getHeight() - 50, temp, false, false, false, 1);
            }
        } else if (seqType == 6) {
            temp.setLength(0);
            temp.append(GameScreen2.font.getText(textId));
            int nBoxX = 21;
            int nBoxY = 82;
            int nBoxWidth = GameScreen2.images[62].getWidth();
            int nBoxHeight = GameScreen2.images[62].getHeight();
            GameScreen2.layoutMessage(nBoxX, nBoxY, nBoxWidth, nBoxHeight, temp, false, false, false, 1);
        }
        if (hasFlag(seqIndex, 9)) {
            int idx = sequenceData[7 + (seqIndex * 4) + 2] * 3;
            if (counters[idx + 1] == counters[idx + 2]) {
                current.moveSelection(2);
            }
        }
        Input2.reset();
    }

    public void runCommand(int cmd) {
        currentCommand = cmd;
        GameScreen2.busy = true;
        Input2.reset();
        switch (cmd) {
            case 1:
                spinnerIndex = 0;
                timerStart = System.currentTimeMillis();
                GameScreen2.busy = false;
                if (!GameScreen2.isTransitionActive(loadingSequence)) {
                    GameScreen2.startTransition(loadingSequence);
                    transitioning = true;
                }
                break;
            case 3:
                timerStart = System.currentTimeMillis();
                GameScreen2.busy = false;
                GameScreen2.sound.play(5);
                break;
            case 4:
                GameScreen2.busy = false;
                stackTop = -1;
                loadSequence(0);
                break;
            case 6:
                GameScreen2.busy = false;
                GameScreen2.exitApp();
                break;
            case 33:
                GameScreen2.busy = false;
                LevelBoard.world = 0;
                LevelBoard.level = 0;
                LevelBoard.score = 0;
                LevelBoard.timeBonus = 50000;
                LevelBoard.lives = 3;
                LevelBoard.cheatMode = false;
                LevelBoard.progress = 0;
                LevelBoard.fadeAlpha = 0xFF;
                LevelBoard.storyMode = true;
                GameScreen2.freshStart = true;
                LevelBoard.resumed = false;
                GameScreen2.saveSettings();
                GameScreen2.fullRedraw = true;
                GameScreen2.setScreen(new LevelBoard(), true);
                GameScreen2.sound.stop();
                GameScreen2.sound.play(0);
                break;
            case 52:
                GameScreen2.resetGameState();
                GameScreen2.busy = false;
                GameScreen2.fullRedraw = true;
                GameScreen2.freshStart = true;
                if (LevelBoard.lives <= 0) {
                    LevelBoard.lives = 3;
                }
                LevelBoard.resumed = true;
                LevelBoard.storyMode = true;
                GameScreen2.setScreen(new LevelBoard(), true);
                GameScreen2.sound.stop();
                GameScreen2.sound.play(0);
                break;
            case 70: {
                GameScreen2.busy = false;
                int entry = 7 + seqIndex * 4;
                short choice = sequenceData[entry + 0];
                GameScreen2.sound.setVolume(GameScreen2.volume);
                GameScreen2.sound.setEnabled(choice == 18);
                GameScreen2.soundOn = choice == 18;
                GameScreen2.saveSettings();
                if (choice == 18) {
                    GameScreen2.sound.play(1);
                }
                if (!JewelQuest2.demoMode && ServerTask.enabled) {
                    if (ServerTask.hasAccount()) {
                        ((RequestHost) this).prepareRequest();
                        new ServerTask(13, null, null, 0).start();
                    } else {
                        runCommand(4);
                        loadSequence(22);
                    }
                } else {
                    runCommand(1);
                }
                GameScreen2.needsRepaint = true;
                break;
            }
            case 71: {
                GameScreen2.busy = false;
                int entry = 7 + seqIndex * 4 + 0;
                switch (sequenceData[entry]) {
                    case 5:
                        GameScreen2.font.load("/en.dat");
                        GameScreen2.language = 1;
                        break;
                    case 6:
                        GameScreen2.font.load("/fr.dat");
                        GameScreen2.language = 2;
                        break;
                    case 7:
                        GameScreen2.font.load("/it.dat");
                        GameScreen2.language = 3;
                        break;
                    case 8:
                        GameScreen2.font.load("/de.dat");
                        GameScreen2.language = 4;
                        break;
                    case 9:
                        GameScreen2.font.load("/es.dat");
                        GameScreen2.language = 5;
                        break;
                }
                if (ServerTask.enabled && ServerTask.status == 3) {
                    Network.setLanguage(GameScreen2.midlet, languageCodes[GameScreen2.language - 1]);
                }
                GameScreen2.footerCaption.setText(GameScreen2.font, 114);
                GameScreen2.headerCaption.setText(GameScreen2.font, 113);
                currentCommand = 4;
                GameScreen2.saveSettings();
                if (stackTop >= 0) {
                    loadSequence(returnStack[stackTop]);
                    stackTop--;
                } else {
                    loadSequence(3);
                }
                GameScreen2.needsRepaint = true;
                break;
            }
            case 73:
                GameScreen2.busy = false;
                Input2.reset();
                Input2.setSoftkey(3, 0);
                names.setLength(0);
                gameSaved = false;
                break;
            case 74: {
                Input2.reset();
                GameScreen2.needsRepaint = true;
                GameScreen2.busy = false;
                messageShown = false;
                temp.setLength(0);
                temp.append(GameScreen2.font.getText(14));
                int msgWidth = GameScreen2.screenWidth;
                int msgHeight = GameScreen2.screenHeight;
                if (GameScreen2.images[62] != null) {
                    msgWidth = GameScreen2.images[62].getWidth();
                    msgHeight = GameScreen2.images[62].getHeight();
                }
                GameScreen2.layoutTextBox(46, 107, msgWidth - 50, msgHeight - 50, temp, false, false, false);
                break;
            }
        }
    }

    public void update() {
        if (!initialized) {
            start2();
            initialized = true;
        }
        GameScreen2.fullRedraw = true;
        if (transitioning) {
            GameScreen2.updateTransition();
            if (!GameScreen2.transitionRunning) {
                if (GameScreen2.transitionFinished) {
                    transitioning = false;
                    if (currentCommand != 12 && currentCommand != 45) {
                        pendingRefresh = false;
                    }
                    if (currentCommand == 1 || currentCommand == 3) {
                        timerStart = System.currentTimeMillis();
                    }
                    GameScreen2.needsRepaint = true;
                    return;
                }
                GameScreen2.exitApp();
            }
            return;
        }
        if (pendingExit) {
            pendingExit = false;
            current.runCommand(4);
            switch (ServerTask.status) {
                case 2:
                case 3:
                    loadSequence(24);
                    break;
                default:
                    current.dispatchEvent(18, -1);
                    break;
            }
        }
        switch (currentCommand) {
            case 1:
                if (Input2.pressed(-1) != 0 || (System.currentTimeMillis() - timerStart) >= 2000L) {
                    spinnerIndex++;
                    if (spinnerIndex < loadingColors.length >> 1) {
                        timerStart = System.currentTimeMillis();
                        break;
                    }
                    runCommand(3);
                }
                break;
            case 3:
                if ((System.currentTimeMillis() - timerStart) >= WAIT_TIMEOUT) {
                    resetToMenu();
                }
                if (Input2.pressed(-1) != 0) {
                    resetToMenu();
                    runCommand(4);
                }
                break;
            case 4:
                tick();
                break;
            case 73:
                handleNameEntry();
                break;
            case 74:
                if (messageShown) {
                    dispatchEvent(16, -1);
                }
                break;
        }
    }

    public void dispatchEvent(int evt, int param) {
        switch (evt) {
            case 0:
                if (sequenceData[0] != 1) {
                    returnStack[++stackTop] = sequenceData[0];
                }
                loadSequence(param);
                break;
            case 1:
                runCommand(param);
                break;
            case 2:
                if (GameScreen2.sound != null) {
                    int lengthOfOptionCounter = 7 + seqIndex * 4 + 0;
                    if (GameScreen2.sound.enabled) {
                        GameScreen2.sound.stop();
                        GameScreen2.sound.setEnabled(false);
                        sequenceData[lengthOfOptionCounter] = 1;
                    } else {
                        GameScreen2.sound.setEnabled(true);
                        GameScreen2.sound.stop();
                        GameScreen2.sound.play(1);
                        sequenceData[lengthOfOptionCounter] = 2;
                    }
                    GameScreen2.soundSetting = GameScreen2.sound.enabled;
                    GameScreen2.soundOn = GameScreen2.soundSetting;
                    GameScreen2.saveSettings();
                    GameScreen2.needsRepaint = true;
                }
                break;
            case 4:
                GameScreen2.releaseGame();
                GameScreen2.busy = true;
                break;
            case 5:
                GameScreen2.releaseGame();
                GameScreen2.saveSettings();
                if (!LevelBoard.storyMode) {
                    GameScreen2.resetGameState();
                }

                current.resetToMenu();
                GameScreen2.setScreen(current, false);
                break;
            case 6:
                showingMessage = true;
                temp.setLength(0);
                temp.append(GameScreen2.font.getText(param));
                GameScreen2.font.setColors(4, GameScreen2.messageColor);
                int msgBoxX = 8;
                int msgBoxY = 25;
                int msgBoxWidth = GameScreen2.screenWidth - 16;
                int msgBoxHeight = 220;
                GameScreen2.layoutTextBox(msgBoxX, msgBoxY, msgBoxWidth, msgBoxHeight, temp, false, true, true);
                if (!GameScreen2.touchMode) {
                    startFadeOut(0);
                }
                break;
            case 16:
                break;
            case 20:
                if (Input2.openLink(GameScreen2.linkUrl) == 2) {
                    GameScreen2.busy = false;
                    GameScreen2.exitApp();
                } else {
                    runCommand(4);
                }
                break;
            case 21:
                int popCount = param == 0 ? 1 : param;
                if (stackTop >= popCount - 1) {
                    loadSequence(returnStack[stackTop - (popCount - 1)]);
                    stackTop -= popCount;
                } else {
                    resetToMenu();
                }
                break;
            case 22:
                LevelBoard.continueChosen = param == 1;
                if (LevelBoard.continueChosen) {
                    if (LevelBoard.isHighScore(LevelBoard.score)) {
                        LevelBoard.setState(-8);
                    } else {
                        LevelBoard.setState(LevelBoard.nextState);
                    }
                } else {
                    LevelBoard.setState(LevelBoard.nextState);
                }
                break;
        }
    }

    public static boolean hasFlag(int seqIndex, int flag) {
        return seqIndex < sequenceData[5] && sequenceData[7 + (seqIndex * 4) + 1] == flag;
    }

    private static boolean hasTypeFlag(int seqIndex, int flag) {
        return seqIndex < sequenceData[5] && sequenceData[7 + (seqIndex * 4) + 2] == flag;
    }

    public final void tick() {
        if (!pendingRefresh) {
            pendingRefresh = true;
            Input2.reset();
            if ((sequenceData[0] == 2 || sequenceData[0] == 7) && hasFlag(seqIndex, 9)) {
                Input2.setSoftkey(-1, 0);
            } else {
                Input2.setSoftkey(sequenceData[3], 0);
            }
            Input2.setSoftkey(sequenceData[4], 1);
        }
        GameScreen2.fullRedraw = false;
        if (showingMessage) {
            if (fadeActive) {
                return;
            }
            GameScreen2.updateMessage();
            if (GameScreen2.messageResult == 2 || Input2.pressed(0x40000) != 0) {
                if (GameScreen2.touchMode) {
                    showingMessage = false;
                }

                seqIndex = sequenceData[6];
                scrollOffset = seqIndex;
                Input2.reset();
                Input2.setSoftkey(sequenceData[3], 0);
                Input2.setSoftkey(sequenceData[4], 1);
                GameScreen2.needsRepaint = true;
                if (!GameScreen2.touchMode) {
                    startFadeIn(0);
                }
            }
            return;
        }

        animFrameIndex++;
        if (animFrameIndex >= arrowFrames.length) {
            animFrameIndex = 0;
        }
        short seqType = sequenceData[1];
        if (Input2.pressed(0x40000) != 0 && !paused) {
            switch (Input2.softkey(1)) {
                case 0:
                    if (14 == sequenceData[0]) {
                        entryRejected = false;
                    }
                    if (stackTop >= 0) {
                        loadSequence(returnStack[stackTop]);
                        stackTop--;
                    } else if (seqType == 5) {
                        resetToMenu();
                    }
                    return;
                case 19:
                    if (seqType == 2) {
                        stickyMessage = false;
                        dispatchEvent(sequenceData[8], sequenceData[9]);
                    }
                    return;
            }
        }

        if (seqType == 1) {
            GameScreen2.updateMessage();
            if (GameScreen2.messageResult == 2) {
                loadSequence(returnStack[stackTop]);
                stackTop--;
            }
            return;
        }
        if (seqType == 6) {
            if (Input2.softkey(0) != 3) {
                if (typedText.length() > 0) {
                    Input2.setSoftkey(3, 0);
                    GameScreen2.needsRepaint = true;
                }
            } else if (typedText.length() <= 0) {
                Input2.setSoftkey(-1, 0);
                GameScreen2.needsRepaint = true;
            }
            if (++cursorBlinkCounter == 6) {
                cursorBlinkCounter = 0;
                cursorBlinking = !cursorBlinking;
            }
            if (keyRepeatTimer >= 0 && --keyRepeatTimer < 0) {
                selectedChar = -1;
            }
            maxEntryLength = 10;
            if (ServerTask.status != 2 && ServerTask.status != 1 && ServerTask.status != 3) {
                keyMode = 0;
            } else {
                keyMode = 2;
            }
            if (entryRejected) {
                if (--rejectTimer <= 0) {
                    GameScreen2.needsRepaint = true;
                    entryRejected = false;
                    rejectTimer = 15;
                }
                return;
            }
            handleTextInput(typedText);
        } else if (seqType == 2) {
            GameScreen2.updateTextBox(false, false);
        }

        if (Input2.held(12) != 0 && cooldownCounter == 0 && (seqType == 5 || seqType == 0) && hasFlag(seqIndex, 9)) {
            cooldownCounter = 3;
            int idx = sequenceData[7 + (seqIndex * 4) + 2] * 3;
            int incr = 1;
            if (Input2.held(4) != 0) {
                counters[idx]--;
                if (counters[idx] < counters[idx + 1]) {
                    counters[idx] = counters[idx + 1];
                    incr = 0;
                }
            } else {
                counters[idx]++;
                if (counters[idx] > counters[idx + 2]) {
                    counters[idx] = counters[idx + 2];
                    incr = 0;
                }
            }
            if (sequenceData[1] == 5) {
                if (idx == SET_COUNTERS) {
                    if (counters[idx] == LevelBoard.maxWorld + 1) {
                        counters[LEVEL_MAX] = LevelBoard.maxLevel + 1;
                        if (counters[0] > counters[LEVEL_MAX]) {
                            counters[0] = counters[LEVEL_MAX];
                        }
                    } else {
                        counters[LEVEL_MAX] = counters[idx] < (LevelBoard.maxWorld + 1) ? 25 : LevelBoard.maxLevel + 1;
                        if (counters[0] > counters[LEVEL_MAX]) {
                            counters[0] = counters[LEVEL_MAX];
                        }
                    }
                }
                GameScreen2.needsRepaint = true;
            }
            if (hasTypeFlag(seqIndex, 2) && GameScreen2.sound != null) {
                int currentValue = counters[idx];
                if (currentValue > 0) {
                    GameScreen2.sound.setEnabled(true);
                    GameScreen2.sound.setVolume(currentValue);
                    GameScreen2.volume = currentValue;
                    GameScreen2.soundSetting = true;
                    GameScreen2.soundOn = true;
                } else {
                    GameScreen2.sound.setEnabled(false);
                    GameScreen2.soundSetting = false;
                    GameScreen2.soundOn = false;
                }
                GameScreen2.saveSettings();
                if (incr != 0) {
                    GameScreen2.sound.stop();
                    GameScreen2.sound.play(1);
                }
            }
            GameScreen2.needsRepaint = true;
        }
        if (cooldownCounter > 0) {
            cooldownCounter--;
        }
        if (Input2.held(1) != 0 && !paused && cooldownCounter == 0) {
            if (seqType == 0 || seqType == 5) {
                moveSelection(1);
            }
            cooldownCounter = 3;
        }
        if (Input2.held(2) != 0 && !paused && cooldownCounter == 0) {
            if (seqType == 0 || seqType == 5) {
                moveSelection(2);
            }
            cooldownCounter = 3;
        }
        if (Input2.pressed(0x10020010) != 0 && !paused) {
            if (Input2.softkey(0) == 116) {
                resetToMenu();
            } else {
                if (seqType == 2) {
                    stickyMessage = false;
                    dispatchEvent(sequenceData[12], sequenceData[13]);
                    return;
                }
                if (seqType == 6 && Input2.pressed(0x20000) != 0) {
                    submitName();
                }
            }
        }
        if (GameScreen2.resumedFromPause && sequenceData[0] == 3) {
            // leave the time spent paused out of the timeout
            long now = System.currentTimeMillis();
            timerStart += now - GameScreen2.pauseStartTime;
            GameScreen2.resumedFromPause = false;
        }
        if ((Input2.pressed(16) != 0 && !paused)
                || (sequenceData[0] == 3 && System.currentTimeMillis() - timerStart >= WAIT_TIMEOUT)
                || (Input2.pressed(0x20000) != 0 && !paused && Input2.softkey(0) == 3)) {
            if (sequenceData[0] == 3 && System.currentTimeMillis() - timerStart >= WAIT_TIMEOUT) {
                GameScreen2.sound.setVolume(GameScreen2.volume);
                GameScreen2.sound.setEnabled(GameScreen2.soundOn);
                GameScreen2.saveSettings();
                if (GameScreen2.soundOn) {
                    GameScreen2.sound.play(1);
                }
                if (!JewelQuest2.demoMode && ServerTask.enabled) {
                    if (ServerTask.hasAccount()) {
                        ((RequestHost) this).prepareRequest();
                        new ServerTask(13, null, null, 0).start();
                    } else {
                        runCommand(4);
                        loadSequence(22);
                    }
                } else {
                    runCommand(1);
                }
                GameScreen2.needsRepaint = true;
                return;
            }
            if (Input2.softkey(0) == 116) {
                resetToMenu();
                return;
            }
            if (sequenceData[1] == 5) {
                int level = counters[0];
                LevelBoard.world = counters[SET_COUNTERS] - 1;
                LevelBoard.level = level - 1;
                LevelBoard.progress = 0;
                LevelBoard.score = 0;
                LevelBoard.lives = 3;
                LevelBoard.timeBonus = 50000;
                LevelBoard.cheatMode = false;
                LevelBoard.selectedRow = seqIndex;
                GameScreen2.fullRedraw = true;
                LevelBoard.fadeAlpha = 0;
                GameScreen2.setScreen(new LevelBoard(), true);
                LevelBoard.storyMode = false;
                GameScreen2.freshStart = false;
                return;
            }
            if (seqType == 6) {
                if (Input2.pressed(0x1000) == 0) {
                    submitName();
                    return;
                }
            } else {
                if (seqType == 2) {
                    stickyMessage = false;
                }
                int i = 7 + seqIndex * 4;
                dispatchEvent(sequenceData[i + 1], sequenceData[i + 2]);
            }
        }
    }

    public static int insertHighScore(int score) {
        int insertPos = GameScreen2.highScores.length;
        for (int i2 = GameScreen2.highScores.length - 1; i2 >= 0; i2--) {
            if (score > GameScreen2.highScores[i2]) {
                insertPos = i2;
            }
        }
        if (insertPos <= GameScreen2.highScores.length - 1) {
            for (int i = GameScreen2.highScores.length - 1; i > insertPos; i--) {
                GameScreen2.highScores[i] = GameScreen2.highScores[i - 1];
                GameScreen2.highScoreNames[i].setLength(0);
                GameScreen2.highScoreNames[i].append(GameScreen2.highScoreNames[i - 1].toString());
            }
            GameScreen2.highScores[insertPos] = score;
            GameScreen2.highScoreNames[insertPos].setLength(0);
            GameScreen2.saveSettings();
            return insertPos;
        }
        return -1;
    }

    public void render(Graphics g) {
        if (transitioning) {
            GameScreen2.paintTransition(g);
            return;
        }
        if (GameScreen2.needsRepaint) {
            paintBackground(g);
        }
        switch (currentCommand) {
            case 1: {
                g.setColor(loadingColors[(spinnerIndex << 1) + 1]);
                g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                Image spinnerImg = GameScreen2.images[loadingColors[(spinnerIndex << 1)]];
                int x = (GameScreen2.screenWidth - spinnerImg.getWidth()) >> 1;
                int y = (GameScreen2.screenHeight - spinnerImg.getHeight()) >> 1;
                g.drawImage(spinnerImg, x, y, Graphics.LEFT | Graphics.TOP);
                int textW = GameScreen2.font.textWidth(28);
                GameScreen2.font.drawText(g, (GameScreen2.screenWidth - textW) >> 1, GameScreen2.screenHeight - GameScreen2.font.height - 2, 28);
                return;
            }
            case 3: {
                g.setColor(0);
                g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                GameScreen2.images[42].getWidth();
                int w = 0;
                GameScreen2.images[42].getHeight();
                int h = 0;
                g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                paintBackground(g);
                g.setColor(0);
                g.fillRect(0, GameScreen2.screenHeight - (GameScreen2.font.height << 1), GameScreen2.screenWidth, GameScreen2.font.height);
                GameScreen2.font.colorIndex = 2;
                int textW = GameScreen2.font.textWidth(28);
                GameScreen2.font.drawText(g, (GameScreen2.screenWidth - textW) >> 1, GameScreen2.screenHeight - (GameScreen2.font.height << 1), 28);
                int textW2 = GameScreen2.font.textWidth(119);
                GameScreen2.font.drawText(g, (GameScreen2.screenWidth - textW2) >> 1, GameScreen2.screenHeight - GameScreen2.font.height, 119);
                return;
            }
            case 4:
                paintSequence(g);
                Input2.paint(g);
                return;
            case 73:
                paintNameList(g);
                return;
            case 74:
                paintBackground(g);
                paintOverlay(g);
                GameScreen2.paintMessage(g);
                messageShown = true;
                break;
        }
    }

    public static void paintBackground(Graphics g) {
        if (GameScreen2.images[6] != null) {
            g.drawImage(GameScreen2.images[6], 0, 0, Graphics.LEFT | Graphics.TOP);
            if (currentCommand == 4) {
                paintOverlay(g);
            }
        } else {
            g.setColor(0xC8682E);
            g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        }
    }

    public static void paintOverlay(Graphics g) {
        if (GameScreen2.images[62] != null) {
            g.drawImage(GameScreen2.images[62], 21, 82, Graphics.LEFT | Graphics.TOP);
        }
    }

    public static StringBuffer truncateToWidth(StringBuffer sb, int maxWidth, StringBuffer suffix) {
        int len = sb.length();
        StringBuffer result = sb;
        while (GameScreen2.font.bufferWidth(result) > maxWidth) {
            result = sb;
            len--;
            sb.setLength(len);
            result.append(suffix);
        }
        return result;
    }

    public static StringBuffer truncateToWidthStr(StringBuffer sb, int maxWidth, String suffix) {
        return truncateToWidth(sb, maxWidth, new StringBuffer(suffix));
    }

    public static void paintNameList(Graphics g) {
        g.setColor(0);
        g.fillRect(4, 80, 232, 165);
        g.setColor(0x5E3602);
        for (int i = 1; i < GameScreen2.highScores.length - 1; i++) {
            g.fillRect(4, 88 + (i * ROW_STEP * ROW_HEIGHT) + 2, 232, ROW_HEIGHT);
        }
        StringBuffer numberStr = new StringBuffer();
        StringBuffer displayName = new StringBuffer();
        StringBuffer scoreStr = new StringBuffer();

        cursorBlinkCounter++;
        if (cursorBlinkCounter == 6) {
            cursorBlinkCounter = 0;
            cursorBlinking = !cursorBlinking;
        }
        for (int i = 0; i < GameScreen2.highScores.length; i++) {
            int y = 88 + (i + 2) * ROW_HEIGHT;
            displayName.setLength(0);
            if (currentCommand == 73 && i == selectedSlot && cursorBlinking) {
                g.setColor(0x8A0000);
                g.drawRect(14, y, 222, 15);
            }
            if (currentCommand == 73 && i == selectedSlot) {
                displayName.append(names.toString());
            } else {
                displayName.append(GameScreen2.highScoreNames[i].toString());
            }
            scoreStr.setLength(0);
            scoreStr.append(GameScreen2.highScores[i]);
            numberStr.setLength(0);
            numberStr.append(i + 1);
            int NUMBER_SPACING = GameScreen2.font.stringWidth("\u00a0");
            int nameX = 14 + GameScreen2.font.bufferWidth(numberStr) + NUMBER_SPACING;
            int scoreX = 226 - GameScreen2.font.bufferWidth(scoreStr);
            displayName = truncateToWidthStr(displayName, scoreX - nameX, "...");
            GameScreen2.font.drawBuffer(g, 14, y + 0, numberStr);
            if (currentCommand == 73 && i == selectedSlot && cursorBlinking) {
                g.setColor(0x8A0000);
                g.fillRect(226 - GameScreen2.font.bufferWidth(scoreStr) - 10, y, 5, 15);
            }
            GameScreen2.font.drawBuffer(g, 14 + GameScreen2.font.bufferWidth(numberStr) + NUMBER_SPACING, y + 0, displayName);
            GameScreen2.font.drawBuffer(g, 226 - GameScreen2.font.bufferWidth(scoreStr), y + 0, scoreStr);
        }
        g.setColor(0x999999);
        g.drawRect(4, 80, 231, 164);
        GameScreen2.font.drawText(g, (GameScreen2.screenWidth - GameScreen2.font.textWidth(22)) >> 1, 88, 22);
    }

    public static final int[] arrowFrames = { 0, 1, 2, 3, 4, 5 };

    public static void paintSequence(Graphics g) {
        if (fadeOut) {
            paintWipe(g);
        }
        short seqType = sequenceData[1];
        switch (seqType) {
            case 1:
                if (fadeActive) {
                    return;
                }
                GameScreen2.paintMessage(g);
                return;
            case 2:
                GameScreen2.paintMessage(g);
                return;
            case 3:
                paintNameList(g);
                return;
            case 6:
                paintNameEntry(g);
                return;
        }

        if (showingMessage) {
            if (fadeActive) {
                return;
            }
            GameScreen2.font.setColors(4, GameScreen2.messageColor);
            GameScreen2.paintMessage(g);
            return;
        }
        if (GameScreen2.images[14] != null && sequenceData[1] != 4) {
            if (hasFlag(seqIndex, 9)) {
                int idx = sequenceData[7 + seqIndex * 4 + 2] * 3;
                int wid = GameScreen2.images[21].getWidth() / 2;
                int hei = GameScreen2.images[21].getHeight() / 2;
                int y = 120 + (seqIndex - scrollOffset) * (GameScreen2.font.height + 8) + ((GameScreen2.font.height + 8) >> 1) - (hei >> 1);
                if ((sequenceData[0] == 7) || ((sequenceData[0] == 8) && GameScreen2.touchMode)) {
                    y -= 30;
                }

                if (GameScreen2.currentScreen == current) {
                    g.setClip(67 - highlightOffset, y, wid, hei);
                    paintBackground(g);
                }
                if (counters[idx] > counters[idx + 1]) {
                    g.setClip(67 - pointerOffset, y, wid, hei);
                    g.drawImage(GameScreen2.images[21], 67 - wid - pointerOffset, y, Graphics.LEFT | Graphics.TOP);
                }
                if (GameScreen2.currentScreen == current) {
                    g.setClip(167 + highlightOffset, y, wid, hei);
                    paintBackground(g);
                }
                if (counters[idx] < counters[idx + 2]) {
                    g.setClip(167 + pointerOffset, y, wid, hei);
                    g.drawImage(GameScreen2.images[21], 167 + pointerOffset, y, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                //arrows
                int labelWidth = GameScreen2.font.textWidth(sequenceData[7 + seqIndex * 4 + 0]);
                int arrowSize = GameScreen2.images[14].getHeight();
                int ax;
                int ay;

                if (textId == 79 && seqIndex == scrollOffset) {
                    int entireTextWidth = GameScreen2.font.bufferWidth(valueText) + GameScreen2.font.textWidth(115) + GameScreen2.font.spacing;
                    ax = 117 - (entireTextWidth >> 1) - arrowSize - 4;
                } else {
                    ax = 117 - (labelWidth >> 1) - arrowSize - 4;
                }

                ay = 120 + (seqIndex - scrollOffset) * (GameScreen2.font.height + 8) + ((GameScreen2.font.height + 8) >> 1) - (arrowSize >> 1);
                if ((sequenceData[0] == 7) || ((sequenceData[0] == 8) && GameScreen2.touchMode)) {
                    ay -= 30;
                }

                //left
                if (GameScreen2.currentScreen == current) {
                    g.setClip(ax, ay + highlightOffset, arrowSize, arrowSize);
                    paintBackground(g);
                }
                g.setClip(ax, ay + pointerOffset, arrowSize, arrowSize);
                g.drawImage(GameScreen2.images[14], ax - arrowFrames[animFrameIndex] * arrowSize, ay + pointerOffset, Graphics.LEFT | Graphics.TOP);

                if (textId == 79 && seqIndex == scrollOffset) {
                    int entireTextWidth = GameScreen2.font.bufferWidth(valueText) + GameScreen2.font.textWidth(115) + GameScreen2.font.spacing;
                    ax = 117 + (entireTextWidth >> 1) + 4;
                } else {
                    ax = 117 + (labelWidth >> 1) + 4;
                }

                //right
                if (GameScreen2.currentScreen == current) {
                    g.setClip(ax, ay + highlightOffset, arrowSize, arrowSize);
                    paintBackground(g);
                }
                g.setClip(ax, ay + pointerOffset, arrowSize, arrowSize);
                g.drawImage(GameScreen2.images[14], ax - arrowFrames[animFrameIndex * (arrowFrames.length - 1) % arrowFrames.length] * arrowSize, ay + pointerOffset, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (GameScreen2.needsRepaint) {
            g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            GameScreen2.font.wrapWidth = GameScreen2.screenWidth;
            if (textId != -1 && showTitle) {
                int titleX = (GameScreen2.screenWidth - GameScreen2.font.textWidth(textId)) >> 1;
                GameScreen2.font.drawText(g, titleX + 0, 88, textId);
            }
            int nrRowsPerPage = 150 / (GameScreen2.font.height + 8);
            short numEntries = sequenceData[5];
            int y = 120;
            if ((sequenceData[0] == 7) || ((sequenceData[0] == 8) && GameScreen2.touchMode)) {
                y -= 30;
            }
            int clipHei = numEntries < nrRowsPerPage ? numEntries * (GameScreen2.font.height + 8) : nrRowsPerPage * (GameScreen2.font.height + 8);
            int clipWid = 200;

            g.setClip(17, 120, clipWid, clipHei);
            for (int i = scrollOffset; i < numEntries && i < (scrollOffset + nrRowsPerPage); i++) {
                int idx2 = 7 + i * 4 + 0;
                if (idx2 >= 0) {
                    int entryWidth = 0;
                    if (textId == 79 && i == scrollOffset) {
                        entryWidth = GameScreen2.font.bufferWidth(valueText) + GameScreen2.font.textWidth(115) + GameScreen2.font.spacing;
                    } else if (sequenceData[idx2] > 0) {
                        entryWidth = GameScreen2.font.textWidth(sequenceData[idx2]);
                    }

                    if (textId == 79 && i == scrollOffset) {
                        int nameLabelWidth = GameScreen2.font.textWidth(115);
                        int nameTextX = 17 + (clipWid - entryWidth >> 1);
                        int nameTextY = y + 4;

                        GameScreen2.font.drawText(g, nameTextX, nameTextY, 115);
                        GameScreen2.font.drawBuffer(g, nameTextX + nameLabelWidth + GameScreen2.font.spacing, nameTextY, valueText);
                    } else if (hasFlag(i, 9)) {
                        valueText.setLength(0);
                        int idx = sequenceData[7 + i * 4 + 2] * 3;
                        valueText.append(counters[idx]);
                        int valW = GameScreen2.font.bufferWidth(valueText);
                        GameScreen2.font.drawBuffer(g, 17 + (clipWid - valW >> 1), y + 4, valueText);
                    } else if (sequenceData[idx2] > 0) {
                        int textW = GameScreen2.font.textWidth(sequenceData[idx2]);
                        GameScreen2.font.drawText(g, 17 + (clipWid - textW >> 1), y + 4, sequenceData[idx2]);
                    }
                }
                y += GameScreen2.font.height + 8;
            }
            if (sequenceData[0] == 3) {
                g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                GameScreen2.paintMessage(g);
            }
            if (scrollOffset > 0 || numEntries > (scrollOffset + nrRowsPerPage)) {
                if (!GameScreen2.touchMode) {
                    g.setClip(221, 120, 8, clipHei);
                    g.setColor(0);
                    g.fillRect(221, 120, 7, clipHei - 1);
                    g.setColor(0x996633);
                    g.drawRect(221, 120, 7, clipHei - 1);
                    int yIncrPerRow = (clipHei - 4) / numEntries;
                    int remainingHeight = (clipHei - 4) % numEntries;
                    g.fillRect(223, 120 + 2 + scrollOffset * yIncrPerRow, 4, (yIncrPerRow * nrRowsPerPage) + remainingHeight);
                } else {
                    int clipY = 90;
                    g.setClip(221, clipY, 8, clipHei);
                    g.setColor(0);
                    g.fillRect(221, clipY, 7, clipHei - 1);
                    g.setColor(0x996633);
                    g.drawRect(221, clipY, 7, clipHei - 1);
                    int yIncrPerRow = (clipHei - 4) / numEntries;
                    int remainingHeight = (clipHei - 4) % numEntries;
                    g.fillRect(223, clipY + 2 + scrollOffset * yIncrPerRow, 4, (yIncrPerRow * nrRowsPerPage) + remainingHeight);
                }
            }
        }
    }

    public final void moveSelection(int selectionDirection) {
        int nrRowsPerPage = 150 / (GameScreen2.font.height + 8);
        short rows = sequenceData[5];
        if (selectionDirection == 1) {
            seqIndex--;
            if (seqIndex < 0) {
                seqIndex = rows - 1;
                if (seqIndex >= nrRowsPerPage) {
                    scrollOffset = seqIndex - (nrRowsPerPage - 1);
                }
            } else {
                if (seqIndex < scrollOffset) {
                    scrollOffset--;
                }
            }
            for (int i = seqIndex - 1; i < scrollOffset && i >= 0 && hasFlag(i, 8); i--) {
                scrollOffset--;
            }
        } else if (selectionDirection == 2) {
            seqIndex++;
            if (seqIndex >= rows) {
                seqIndex = 0;
                scrollOffset = seqIndex;
            }
            if (seqIndex >= scrollOffset + nrRowsPerPage) {
                scrollOffset++;
            }
        }
        if (hasFlag(seqIndex, 8)) {
            moveSelection(selectionDirection);
        }
        if (hasFlag(seqIndex, 9)) {
            int idx = sequenceData[7 + (seqIndex * 4) + 2] * 3;
            if (counters[idx + 1] == counters[idx + 2]) {
                moveSelection(selectionDirection);
            }
        }
        if ((sequenceData[0] == 2 || sequenceData[0] == 7) && hasFlag(seqIndex, 9)) {
            Input2.setSoftkey(-1, 0);
        } else {
            Input2.setSoftkey(sequenceData[3], 0);
        }
        GameScreen2.needsRepaint = true;
    }

    public final void resetToMenu() {
        GameScreen2.needsRepaint = true;
        runCommand(4);
        if (!GameScreen2.isTransitionActive(menuSequence)) {
            GameScreen2.startTransition(menuSequence);
            GameScreen2.menuReturn = true;
            transitioning = true;
        }
    }

    public static void handleTextInput(StringBuffer buffer) {
        if (Input2.pressed(0x440000) != 0 && !paused) {
            if (buffer.length() >= 1) {
                buffer.setLength(buffer.length() - 1);
                if (buffer.length() == 0) {
                    Input2.setSoftkey(0, 1);
                    GameScreen2.needsRepaint = true;
                }
            }
            selectedChar = -1;
        }
        if (Input2.pressed(0x800000) != 0) {
            selectedChar = -1;
        }
        int key = Input2.numberKey();
        if (key != -1) {
            boolean repeat = false;
            if (keyMode != 1) {
                if (key == selectedChar) {
                    repeat = true;
                }
                keyRepeatTimer = 10;
                System.currentTimeMillis();
                selectedChar = key;
            }
            typeChar(buffer, key, repeat);
        }
        if (buffer.length() > 0) {
            Input2.setSoftkey(219, 1);
            GameScreen2.needsRepaint = true;
        }
    }

    public static void typeChar(StringBuffer buffer, int key, boolean repeat) {
        char[] keyChars;
        if (keyMode == 2) {
            keyChars = keyMapSmall[key];
        } else {
            keyChars = keyMapLarge[key];
        }
        if (keyMode == 1) {
            charIndex = keyChars.length - 1;
        } else if (repeat) {
            charIndex++;
            if (charIndex >= keyChars.length) {
                charIndex = 0;
            }
        } else {
            charIndex = 0;
        }
        char ch = keyChars[charIndex];
        if (repeat && buffer.length() >= 1) {
            buffer.setCharAt(buffer.length() - 1, ch);
            return;
        }
        if (buffer.length() < maxEntryLength) {
            buffer.append(ch);
            return;
        }
        selectedChar = -1;
    }

    public static int pickStartState() {
        boolean languageKnown = false;
        if (ServerTask.enabled) {
            if (ServerTask.status == 3) {
                if (GameScreen2.language != 0) {
                    Network.setLanguage(GameScreen2.midlet, languageCodes[GameScreen2.language - 1]);
                }
                languageKnown = true;
            } else {
                Network.setup(GameScreen2.midlet);
            }
        } else {
            languageKnown = true;
        }
        if (JewelQuest2.demoMode) {
            languageKnown = true;
        }
        if (languageKnown) {
            if (GameScreen2.language == 0) {
                return 4;
            }
            return 3;
        }
        return 3;
    }

    public final void submitName() {
        switch (sequenceData[0]) {
            case 14:
                if (typedText.toString().compareTo("EMMA") == 0) {
                    LevelBoard.cheatMode = true;
                    LevelBoard.level = 0;
                    LevelBoard.world = 2;
                    GameScreen2.fullRedraw = true;
                    GameScreen2.freshStart = true;
                    LevelBoard.resumed = false;
                    LevelBoard.storyMode = true;
                    GameScreen2.sound.stop();
                    GameScreen2.setScreen(new LevelBoard(), true);
                    typedText.setLength(0);
                    GameScreen2.saveSettings();
                    return;
                }
                if (typedText.length() > 0) {
                    typedText.setLength(0);
                    entryRejected = true;
                    Input2.setSoftkey(0, 1);
                    GameScreen2.needsRepaint = true;
                    return;
                }
                break;
            case 16:
                if (typedText.length() > 0) {
                    GameScreen2.playerName.setLength(0);
                    GameScreen2.playerName.append(typedText);
                    typedText.setLength(0);
                    runCommand(33);
                }
                break;
        }
    }

    public static void paintNameEntry(Graphics g) {
        if (textId != -1 && showTitle) {
            GameScreen2.messageOffsetY += 0;
            GameScreen2.paintMessage(g);
            GameScreen2.messageOffsetY -= 0;
        }
        int boxY = (GameScreen2.screenHeight >> 1) + 0;
        if (entryRejected) {
            int rejectW = GameScreen2.font.textWidth(148);
            int rejectY = boxY + GameScreen2.font.height + 6;
            GameScreen2.font.drawText(g, (GameScreen2.screenWidth - rejectW) >> 1, rejectY, 148);
        }
        int boxHeight = GameScreen2.font.height + 0;
        g.setColor(0);
        g.fillRect(4, boxY, GameScreen2.screenWidth - 8, boxHeight);
        g.setColor(0x8A0000);
        g.drawRect(3, boxY - 1, GameScreen2.screenWidth - 8 + 1, boxHeight + 1);
        int textW = GameScreen2.font.bufferWidth(typedText);
        GameScreen2.font.drawBuffer(g, (GameScreen2.screenWidth - textW) >> 1, boxY + 0, typedText);
        int cursorX = GameScreen2.font.bufferWidth(typedText);
        int cursorY = boxY + 0;
        if (cursorBlinking) {
            g.fillRect((GameScreen2.screenWidth >> 1) + (cursorX >> 1), cursorY, 5, GameScreen2.font.height);
        }
    }

    public static void paintMenu(Graphics g) {
        if (GameScreen2.resumePending) {
            return;
        }
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        if (showingMessage) {
            GameScreen2.paintMessage(g);
            return;
        }
        paintSequence(g);
    }

    public static void resume() {
        if (GameScreen2.resumePending) {
            Input2.reset();
            stackTop = -1;
            loadSequence(7);
            GameScreen2.resumePending = false;
            GameScreen2.needsRepaint = true;
            return;
        }
        current.tick();
    }

    private void handleNameEntry() {
        GameScreen2.fullRedraw = true;
        GameScreen2.needsRepaint = true;
        if (names.length() <= 0 && Input2.pressed(0x20000) != 0 && names.length() == 0) {
            gameSaved = true;
            GameScreen2.highScoreNames[selectedSlot].setLength(0);
            GameScreen2.highScoreNames[selectedSlot].append(GameScreen2.font.getText(144));
            GameScreen2.saveSettings();
            selectedSlot = -1;
            resetToMenu();
        }
        if (!gameSaved && selectedSlot != -1) {
            if (keyRepeatTimer >= 0) {
                keyRepeatTimer--;
                if (keyRepeatTimer < 0) {
                    selectedChar = -1;
                }
            }
            handleTextInput(names);
            if (names.length() > 0) {
                Input2.setSoftkey(3, 0);
                Input2.setSoftkey(0, 1);
            } else {
                Input2.reset();
                Input2.setSoftkey(3, 0);
            }
            if (Input2.pressed(0x10020000) != 0 && names.length() != 0) {
                gameSaved = true;
                GameScreen2.highScoreNames[selectedSlot].setLength(0);
                GameScreen2.highScoreNames[selectedSlot].append(names.toString().trim());
                GameScreen2.saveSettings();
                selectedSlot = -1;
                resetToMenu();
            }
        }
    }

    public static void startFadeOut(int color) {
        wipeInFlag = true;
        fadeActive = true;
        fadeOut = true;
        wipeWidth = 0;
        wipeColor = color;
        Input2.reset();
    }

    public static void startFadeIn(int color) {
        wipeInFlag = false;
        fadeActive = true;
        fadeOut = true;
        wipeWidth = 44;
        wipeColor = color;
        Input2.reset();
    }

    public static void paintWipe(Graphics g) {
        if (fadeActive) {
            wipeWidth += wipeInFlag ? 4 : -4;
        }
        int start = 44 - wipeWidth >> 1;
        int y = start;
        if (!wipeInFlag) {
            paintBackground(g);
        }
        g.setColor(wipeColor);
        int size = wipeWidth;
        // grid of growing or shrinking squares, one per 44 pixel cell
        for (; y < GameScreen2.screenHeight; y += 44) {
            for (int x = start + 0; x < GameScreen2.screenWidth; x += 44) {
                g.fillRect(x, y, wipeWidth, size);
            }
        }
        if (wipeWidth >= 44 || wipeWidth <= 0) {
            wipeWidth = wipeInFlag ? 44 : 0;
            fadeOut = wipeInFlag;
            showingMessage = wipeInFlag;
            GameScreen2.needsRepaint = true;
            if (showingMessage && fadeActive) {
                GameScreen2.layoutMessage(GameScreen2.boxX, GameScreen2.boxY, GameScreen2.boxWidth, GameScreen2.boxHeight,
                        GameScreen2.boxText, GameScreen2.boxFramed, GameScreen2.boxCentered, GameScreen2.boxScrollable,
                        GameScreen2.boxAlign);
            } else if (fadeActive) {
                pendingRefresh = false;
            }
            fadeActive = false;
        }
    }
}
