/*
 * Drives the front-end menus as a table-driven state machine. loadSequence reads a block of shorts
 * from a resource and filterSequence drops entries whose conditions fail. tick then turns key
 * input into selection moves, counter steps and dispatchEvent calls, taking the action and
 * argument from the selected entry. update and render both switch on currentCommand, which
 * runCommand sets, to show a splash, a timed wait screen, the menu, a high-score name entry or a
 * message. Nearly all state is static and reaches instance methods through current; returnStack
 * records sequence ids to go back to, and a started preload holds update and render on the loading
 * screen until it ends.
 */
package game.ui;

import com.ixtatec.jewelq2.JewelQuest2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SequenceScreen implements Scene {
    /**
     * Milliseconds that sequence 3 and command 3 wait before moving on by themselves, measured as
     * System.currentTimeMillis() minus timerStart.
     */
    private static final int WAIT_TIMEOUT = 10000;

    /**
     * Row height in pixels of the high-score table; with ROW_STEP, the shaded bands in
     * paintNameList start every 30 pixels.
     */
    private static final int ROW_HEIGHT = 15;
    private static final int ROW_STEP = 2;
    /** Pairs of splash image index and background colour. */
    public static final int[] loadingColors = {
        12, 0xFFFFFF,
        20, 0xFFFFFF
    };

    /**
     * Index in counters of the level counter's maximum; tick rewrites it whenever the world
     * counter changes on a type-5 sequence.
     */
    private final int LEVEL_MAX = 2;
    /**
     * Index in counters of the world counter's value, which is also the start of the second value,
     * minimum, maximum triple.
     */
    private final int SET_COUNTERS = 3;

    /**
     * Depth of returnStack; dispatchEvent event 0 pushes ids, and the back key, type-1 dialogs,
     * command 71 and event 21 pop them.
     */
    private static final int RETURN_STACK_SIZE = 5;
    /**
     * Caps the player name shown on sequence 22 before "..." is added, and is the starting limit
     * for typedText; tick raises maxEntryLength to 10 on name-entry sequences.
     */
    private static final int MAX_MSG_LENGTH = 5;
    /**
     * Indexed by languageIndex minus one, so languageIndex 1 to 5 pick these codes in order when
     * ServerClient is set up.
     */
    public static final String[] languageCodes = { "EN", "FR", "IT", "DE", "ES" };
    /**
     * fadeActive holds while paintWipe is animating, and tick and paintSequence return early
     * during it; fadeOut makes paintSequence call paintWipe.
     */
    public static boolean fadeActive = false;
    public static boolean fadeOut = false;
    /**
     * Side of each wipe square in pixels, from 0 to 44; wipeInFlag tells whether it is growing.
     */
    public static int wipeWidth = 0;
    public static int wipeColor = 0;
    public static boolean wipeInFlag = true;

    /**
     * Name being typed into the high-score slot during command 73; paintNameList shows it in place
     * of that slot's stored name.
     */
    public static StringBuffer names = new StringBuffer(5);
    /**
     * Header plus entries of the current sequence after filtering; every entry field is read at 7
     * + entry * 4 + field.
     */
    public static short[] sequenceData;
    public static StringBuffer entryBuffer = new StringBuffer(10);
    public int spinnerIndex;
    public static int messageId;
    /**
     * Index of the top of returnStack, -1 when empty; command 4 and resume reset it to -1.
     */
    public static int stackTop = -1;
    public static int currentCommand;
    public static int textId;
    public static int[] returnStack = new int[RETURN_STACK_SIZE];
    /**
     * seqIndex is the selected entry and scrollOffset the first entry drawn; moveSelection keeps
     * the selection within nrRowsPerPage rows of scrollOffset.
     */
    public static int seqIndex;
    public static int scrollOffset;
    /**
     * animFrameIndex steps through arrowFrames once per tick; pointerOffset and highlightOffset
     * shift where arrows are drawn and where background is restored under them.
     */
    public static int animFrameIndex;
    public static int pointerOffset;
    public static int highlightOffset;
    /**
     * Set by the constructor so the static methods can call instance methods such as runCommand
     * and moveSelection.
     */
    public static SequenceScreen current;
    /**
     * Ticks to wait before a held key may move the selection or step a counter again; each
     * accepted move or step sets it to 3.
     */
    public static int cooldownCounter;
    /**
     * While true, update only steps the preload and render only draws the loading screen.
     */
    public static boolean transitioning = true;
    public static boolean messageShown = false;
    /**
     * Start time for the splash, wait-screen and sequence-3 timers; tick pushes it forward by the
     * time the game spent hidden.
     */
    private static long timerStart = 0L;
    /**
     * Cleared by loadSequence and by the end of a wipe-in so the next tick sets the softkeys once
     * for the current sequence.
     */
    public static boolean pendingRefresh = false;
    /**
     * Counts calls; every sixth flips cursorBlinking, which both the name-entry cursor and the
     * high-score cursor follow.
     */
    private static int cursorBlinkCounter = 0;
    private static boolean cursorBlinking = false;
    /**
     * Holds the player name drawn on the first row under title 79, and is reused as scratch for
     * counter values while rows are drawn.
     */
    private static final StringBuffer valueText = new StringBuffer();

    /**
     * Digit key of the last multi-tap press, or -1 when the next press starts a new character;
     * charIndex is the position within that key's characters.
     */
    public static int selectedChar = -1;
    public static int charIndex = -1;
    /**
     * Ticks left in the multi-tap window, -1 when closed; tick or handleNameEntry counts it down
     * and clears selectedChar when it drops below 0.
     */
    public static int keyRepeatTimer = -1;
    public static StringBuffer typedText = new StringBuffer(MAX_MSG_LENGTH);
    public static int maxEntryLength = MAX_MSG_LENGTH;
    /**
     * Set when sequence 14 rejects a submitted word; text 148 is shown and input ignored until
     * rejectTimer has counted down from 15 ticks.
     */
    public static boolean entryRejected = false;
    public static int rejectTimer = 15;

    /**
     * 0 and 1 use keyMapLarge and 2 uses keyMapSmall; 1 also turns off multi-tap so each press
     * types the key's last character, its digit.
     */
    public static int keyMode = 0;
    /**
     * One row per digit key 0 to 9; a repeated press steps to the next character and wraps, and
     * the digit is last in each row so keyMode 1 can type it.
     */
    private static final char[][] keyMapLarge = { { '_', '0' }, { '1' },
            { 'A', 'B', 'C', 'a', 'b', 'c', 192, 193, 194, 196, 199, 224, 225, 226, 228, 231, '2' },
            { 'D', 'E', 'F', 'd', 'e', 'f', 200, 201, 202, 203, 232, 233, 234, 235, '3' },
            { 'G', 'H', 'I', 'g', 'h', 'i', 204, 205, 206, 207, 236, 237, 238, 239, '4' }, { 'J', 'K', 'L', 'j', 'k', 'l', '5' },
            { 'M', 'N', 'O', 'm', 'n', 'o', 209, 210, 211, 212, 214, 241, 242, 243, 244, 246, '6' },
            { 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', 223, '7' }, { 'T', 'U', 'V', 't', 'u', 'v', 217, 218, 219, 220, 249, 250, 251, 252, '8' },
            { 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9' } };

    /**
     * Same layout as keyMapLarge but holding only the plain letters, the underscore and the
     * digits.
     */
    private static final char[][] keyMapSmall = { { '_', '0' }, { '1' }, { 'A', 'B', 'C', 'a', 'b', 'c', '2' }, { 'D', 'E', 'F', 'd', 'e', 'f', '3' },
            { 'G', 'H', 'I', 'g', 'h', 'i', '4' }, { 'J', 'K', 'L', 'j', 'k', 'l', '5' }, { 'M', 'N', 'O', 'm', 'n', 'o', '6' },
            { 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7' }, { 'T', 'U', 'V', 't', 'u', 'v', '8' }, { 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9' } };

    /**
     * Resource lists given to GameEngine.isPreloaded and startPreload by command 1 and by
     * resetToMenu.
     */
    public static short[] loadingSequence;
    public static short[] menuSequence;

    /**
     * Set by event 6 while its message owns the screen; tick and paintSequence then deal with the
     * dialog alone until it is dismissed.
     */
    public static boolean showingMessage = false;
    /**
     * Set when a type-2 sequence opens its dialog and cleared before it dispatches one of its
     * entries.
     */
    public static boolean stickyMessage = false;
    /**
     * When set, tick ignores the back, move, counter and confirm keys and handleTextInput ignores
     * backspace.
     */
    public static boolean paused = false;
    public static final StringBuffer temp = new StringBuffer();
    public static final StringBuffer messageBuffer = new StringBuffer();
    public static final StringBuffer scratchBuffer = new StringBuffer(10);
    /** The sequence to return to after a network result; 0 is the main menu. */
    public static int highlightId;
    public static int lastSelection;
    public static int pendingMsgId;
    public static boolean firstRun = true;
    /**
     * Four triples of value, minimum and maximum; a counter entry (action 9) picks a triple by its
     * argument, so argument 1 uses counters[3] to counters[5]. Triple 0 is the level, 1 the world
     * and 2 the one tied to loader volume.
     */
    public static int[] counters = new int[12];
    /**
     * Consumed once by update, which returns to the menu and then opens sequence 24 for operators
     * 2 and 3.
     */
    public static boolean pendingExit = false;
    /**
     * Row of the high-score table named during command 73; -1 after the name is stored.
     */
    public static int selectedSlot;
    /**
     * When false, paintSequence skips the title line and paintNameEntry skips its dialog.
     */
    public static boolean showTitle = true;
    public static boolean gameSaved;
    /**
     * Lets update run start2 exactly once, on the first frame.
     */
    public boolean initialized = false;

    /**
     * Registers the instance in current, which every static method that calls runCommand or
     * moveSelection relies on, so an instance must exist before those run.
     */
    public SequenceScreen() {
        String[] waitTexts = {"Please Wait", "Patientez", "Attendere Prego", "Bitte warten", "Espera por favor"};
        current = this;
    }

    public final void start2() {
        // Command 4 loads sequence 0 first, so sequenceData is valid before any other step reads
        // it.
        runCommand(4);
        // The first run seeds the volume triple with value 4, minimum 0 and maximum 4, then opens
        // the sequence pickStartState returns; later runs go to the menu with its preload.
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
        // The fourth short of each entry is a condition, and 0 leaves the entry untouched. For a
        // nonzero condition the tests below compute hide: when hide is set the condition is
        // cleared to 0 and the entry stays, otherwise newCount drops and the entry is left out of
        // the copy. Condition values with no test, such as 9 or 13, leave hide false and so drop
        // the entry. The input array is changed in place.
        short count = seq[5];
        int newCount = count;
        int entryIndex = 7;
        for (int i = 0; i < count; i++) {
            short flag = seq[entryIndex + 3];
            // Reads the same short as seq[entryIndex], the entry's text id.
            short keyId = seq[7 + (i * 4) + 0];

            if (flag != 0) {
                boolean hide = false;
                if (flag == 1) {
                    // Condition 1 sets hide away from world 0 level 0 or in hard mode, yet text 20
                    // gets hide false again in hard mode at world 0 level 0.
                    if (LevelBoard.level != 0 || LevelBoard.world != 0 || LevelBoard.hardMode) {
                        hide = true;
                        if (keyId == 20 && LevelBoard.hardMode && LevelBoard.level == 0 && LevelBoard.world == 0) {
                            hide = false;
                        }
                    }
                } else if (flag == 10) {
                    // Condition 10 sets hide outside operator mode, for operator 3 and in demo
                    // mode.
                    if (!ServerTask.operatorMode) {
                        hide = true;
                    } else if (ServerTask.operatorMode && ServerTask.operatorId == 3) {
                        hide = true;
                    }
                    if (JewelQuest2.demoMode) {
                        hide = true;
                    }
                } else if (flag == 2) {
                    if (LevelBoard.level == 0 && LevelBoard.world == 0 && !LevelBoard.hardMode) {
                        hide = true;
                    }
                } else if (flag == 3) {
                    if (ServerTask.operatorMode && ServerTask.guest) {
                        hide = true;
                        if (JewelQuest2.demoMode) {
                            hide = false;
                        }
                    }
                } else if (flag == 15) {
                    if (!ServerTask.operatorMode || !ServerTask.guest) {
                        hide = true;
                    }
                    if (JewelQuest2.demoMode) {
                        hide = true;
                    }
                } else if (flag == 4) {
                    // Conditions 4, 5, 6 and 7 also write messageId when their operator matches,
                    // even when demo mode then resets hide.
                    if (ServerTask.operatorMode && ServerTask.guest && ServerTask.operatorId == 1) {
                        messageId = 18;
                        hide = true;
                        if (JewelQuest2.demoMode) {
                            hide = false;
                        }
                    }
                } else if (flag == 7) {
                    if (ServerTask.operatorMode && ServerTask.guest && ServerTask.operatorId == 4) {
                        messageId = 17;
                        hide = true;
                        if (JewelQuest2.demoMode) {
                            hide = false;
                        }
                    }
                } else if (flag == 5) {
                    if (ServerTask.operatorMode && ServerTask.guest && ServerTask.operatorId == 2) {
                        messageId = 25;
                        hide = true;
                        if (JewelQuest2.demoMode) {
                            hide = false;
                        }
                    }
                } else if (flag == 6) {
                    if (ServerTask.operatorMode && ServerTask.guest && ServerTask.operatorId == 3) {
                        messageId = 26;
                        hide = true;
                        if (JewelQuest2.demoMode) {
                            hide = false;
                        }
                    }
                } else if (flag == 8) {
                    // Condition 8 depends only on whether GameEngine.catalogUrl is set; 11 on
                    // whether any progress past world 0 level 0 is recorded.
                    if (GameEngine.catalogUrl != null) {
                        hide = true;
                    }
                } else if (flag == 11) {
                    if (LevelBoard.bestLevelInWorld > 0 || LevelBoard.bestWorld > 0) {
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
                    if (LevelBoard.hardMode && LevelBoard.level == 0 && LevelBoard.world == 0) {
                        hide = true;
                    }
                } else if (flag == 17) {
                    if (LevelBoard.campaignMode) {
                        hide = true;
                    }
                } else if (flag == 18) {
                    if (!LevelBoard.campaignMode) {
                        hide = true;
                    }
                }
                // Example: three entries with conditions 0, 18 and 17 while campaignMode is true.
                // Entry 0 is untouched; entry 1 gets hide false so newCount becomes 2; entry 2
                // gets hide true and its condition is cleared. The copy is then 7 + 2 * 4 = 15
                // shorts holding entries 0 and 2.
                if (hide) {
                    seq[entryIndex + 3] = 0;
                } else {
                    newCount--;
                }
            }
            entryIndex += 4;
        }
        short[] filtered;
        // When nothing is dropped the same array comes back, so later writes to sequenceData also
        // land in seq.
        if (newCount != count) {
            filtered = new short[7 + (newCount * 4)];
            System.arraycopy(seq, 0, filtered, 0, 7);
            // Only the count changes in the copied header; the other six header shorts are kept as
            // read.
            filtered[5] = (short) newCount;
            int src = 7;
            int dst = 7;
            for (int i = 0; i < count; i++) {
                // Cleared conditions now mark kept entries, so one test of field 3 copies both
                // plain entries and those whose test set hide.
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

    /**
     * Builds the screen for sequence seqId: reads its block from /seq.bin, filters it, patches ids
     * for some operators, resets selection and scroll, opens the dialog the sequence type needs
     * and clears the softkeys. A negative id only requests a repaint and clears fadeOut.
     */
    public static void loadSequence(int seqId) {
        GameEngine.needsRepaint = true;
        fadeOut = false;
        if (seqId < 0) {
            return;
        }
        // Sequence 3 starts the timeout clock and shows text 140 in a box the size of image 62
        // less 50 pixels; by is 107 plus three eighths of the box height, so a height of 150 gives
        // 37 + 18 + 107 = 162.
        if (seqId == 3) {
            timerStart = System.currentTimeMillis();
            GameEngine.wasHidden = false;
            temp.setLength(0);
            temp.append(GameEngine.mainFont.getText(140));
            int bh = GameEngine.images[62].getHeight() - 50;
            int bw = GameEngine.images[62].getWidth() - 50;
            int bx = 46;
            int by = (((bh >> 2) + (bh >> 3)) + 0) + 107;
            GameEngine.showDialogWithMode(bx, by, bw, bh, temp, false, false, false, 1);
        }
        // In demo mode or for an operator guest, sequence 16 is replaced by command 33, which
        // starts a game, and sequenceData keeps its old contents.
        if (seqId == 16) {
            if (JewelQuest2.demoMode) {
                current.runCommand(33);
                return;
            }
            if (ServerTask.operatorMode && ServerTask.guest && seqId == 16) {
                current.runCommand(33);
                return;
            }
        }
        // Arrow animation, arrow offset and key cooldown restart with every sequence.
        animFrameIndex = 0;
        pointerOffset = 0;
        cooldownCounter = 0;
        short[] seq = GameEngine.readShortResource("/seq.bin", seqId);
        sequenceData = filterSequence(seq);
        // A name longer than MAX_MSG_LENGTH is cut to five characters and "..." is added, so a
        // nine-letter name shows its first five letters then the dots.
        if (seqId == 22) {
            valueText.setLength(0);
            valueText.append(ServerTask.playerName.toString());
            if (valueText.length() > MAX_MSG_LENGTH) {
                valueText.setLength(MAX_MSG_LENGTH);
                valueText.append("...");
            }
        }
        // Operator-2 guests start sequence 19 on entry 5, and operators 2 and 3 get another title
        // text on sequence 29.
        if (ServerTask.operatorMode && ServerTask.guest) {
            if (seqId == 19 && ServerTask.operatorId == 2) {
                sequenceData[6] = 5;
            }
            if (seqId == 29) {
                GameEngine.loadingActive = false;
                switch (ServerTask.operatorId) {
                    case 2:
                        sequenceData[2] = 101;
                        break;
                    case 3:
                        sequenceData[2] = 102;
                        break;
                }
            }
        }
        // Entries with text id 2 serve as a toggle label: they become 2 when the loader is enabled
        // and 1 when it is not, the same values dispatchEvent event 2 writes.
        short s = sequenceData[5];
        for (int i = 0; i < s; i++) {
            if (sequenceData[7 + (i * 4) + 0] == 2) {
                sequenceData[7 + (i * 4) + 0] = (short) (GameEngine.loader.enabled ? 2 : 1);
            }
        }
        // counters[6] is the value of the volume triple: 0 with the loader off, the stored
        // highestLevel otherwise.
        if (!GameEngine.loader.enabled) {
            counters[6] = 0;
        } else {
            counters[6] = GameEngine.highestLevel;
        }
        // Starts on the header's chosen entry and moves down past entries with action 8, so the
        // selection never starts on one of them.
        seqIndex = sequenceData[6];
        while (seqIndex < sequenceData[5] && hasFlag(seqIndex, 8)) {
            seqIndex++;
        }
        scrollOffset = 0;
        // Scrolls until the preset selection is on the first page: with lineHeight 22 a row is 30
        // pixels, 150 / 30 = 5 rows fit, and seqIndex 5 needs scrollOffset 1.
        if (ServerTask.operatorMode && ServerTask.guest) {
            if (seqId == 19 && ServerTask.operatorId == 2) {
                int nrRowsPerPage = 150 / (GameEngine.mainFont.lineHeight + 8);
                while (seqIndex - scrollOffset >= nrRowsPerPage) {
                    scrollOffset++;
                }
            }
        }
        // Sequence 3 preselects entry 1 when bonusUnlocked is set, else entry 0, replacing any
        // header choice.
        if (seqId == 3) {
            if (GameEngine.bonusUnlocked) {
                seqIndex = 1;
            } else {
                seqIndex = 0;
            }
        } else if (seqId == 9) {
            counters[0] = 1;
            counters[1] = 1;
            counters[2] = (LevelBoard.bestWorld > 0) ? 25 : LevelBoard.bestLevelInWorld + 1;
            counters[3] = 1;
            counters[4] = 1;
            counters[5] = LevelBoard.bestWorld + 1;
        }
        textId = sequenceData[2];
        pendingRefresh = false;
        GameEngine.fullRepaint = true;
        GameEngine.needsRepaint = true;
        short seqType = sequenceData[1];
        if (seqType == 4) {
        }
        // Type 1 shows the first entry's text, sequenceData[7], in a box three quarters of the
        // screen high; tick pops the return stack once it is confirmed.
        if (seqType == 1) {
            pendingRefresh = true;
            temp.setLength(0);
            temp.append(GameEngine.mainFont.getText(sequenceData[7]));
            int nBoxHeight = (GameEngine.screenHeight >> 2) * 3;
            int nBoxWidth = GameEngine.screenWidth - 16;
            int nBoxX = 8;
            int nBoxY = 25;
            GameEngine.showDialog(nBoxX, nBoxY, nBoxWidth, nBoxHeight, temp, false, true, true);
        } else if (seqType == 2) {
            stickyMessage = true;
            temp.setLength(0);
            temp.append(GameEngine.mainFont.getText(textId));
            if (GameEngine.currentScene != current) {
                int nBoxX = 4 - GameEngine.textMargin;
                int nBoxY = 75;
                int nBoxWidth = GameEngine.screenWidth - 8 + (GameEngine.textMargin << 1);
                int nBoxHeight = GameEngine.screenHeight - 75;
                GameEngine.showDialogWithMode(nBoxX, nBoxY, nBoxWidth, nBoxHeight, temp, false, false, false, 1);
            } else {
                GameEngine.showDialogWithMode(46, 107, GameEngine.images[62].getWidth() - 50,
                        GameEngine.images[62].getHeight() - 50, temp, false, false, false, 1);
            }
        } else if (seqType == 6) {
            temp.setLength(0);
            temp.append(GameEngine.mainFont.getText(textId));
            int nBoxX = 21;
            int nBoxY = 82;
            int nBoxWidth = GameEngine.images[62].getWidth();
            int nBoxHeight = GameEngine.images[62].getHeight();
            GameEngine.showDialogWithMode(nBoxX, nBoxY, nBoxWidth, nBoxHeight, temp, false, false, false, 1);
        }
        // A starting counter entry whose minimum equals its maximum has nothing to change, so the
        // selection moves on downward.
        if (hasFlag(seqIndex, 9)) {
            int idx = sequenceData[7 + (seqIndex * 4) + 2] * 3;
            if (counters[idx + 1] == counters[idx + 2]) {
                current.moveSelection(2);
            }
        }
        InputHandler.clearSoftStates();
    }

    /**
     * Sets currentCommand, which update and render switch on, and runs that command's one-off
     * setup. Each command handled here clears loadingActive; any other value leaves it set and
     * only clears the softkeys.
     */
    public void runCommand(int cmd) {
        currentCommand = cmd;
        GameEngine.loadingActive = true;
        InputHandler.clearSoftStates();
        switch (cmd) {
            // Command 1 shows the splash images listed in loadingColors and starts a preload of
            // loadingSequence when it is not already loaded; update then advances spinnerIndex.
            case 1:
                spinnerIndex = 0;
                timerStart = System.currentTimeMillis();
                GameEngine.loadingActive = false;
                if (!GameEngine.isPreloaded(loadingSequence)) {
                    GameEngine.startPreload(loadingSequence);
                    transitioning = true;
                }
                break;
            // Command 3 is the wait screen, which update leaves after WAIT_TIMEOUT or on a key.
            case 3:
                timerStart = System.currentTimeMillis();
                GameEngine.loadingActive = false;
                GameEngine.loader.playSound(5);
                break;
            // Command 4 is the menu state in which update calls tick; it empties the return stack
            // and loads sequence 0.
            case 4:
                GameEngine.loadingActive = false;
                stackTop = -1;
                loadSequence(0);
                break;
            case 6:
                GameEngine.loadingActive = false;
                GameEngine.exitGame();
                break;
            // Command 33 starts a new campaign at world 0 level 0 with score 0, three lives, first
            // bonus at 50000 and every tip bit set, saving before it switches to a new LevelBoard
            // and starts sound 0.
            case 33:
                GameEngine.loadingActive = false;
                LevelBoard.world = 0;
                LevelBoard.level = 0;
                LevelBoard.score = 0;
                LevelBoard.nextBonusAt = 50000;
                LevelBoard.lives = 3;
                LevelBoard.hardMode = false;
                LevelBoard.extraMoves = 0;
                LevelBoard.tipMask = 0xFF;
                LevelBoard.campaignMode = true;
                GameEngine.reservedFlag = true;
                LevelBoard.restarting = false;
                GameEngine.saveProgress();
                GameEngine.fullRepaint = true;
                GameEngine.setScene(new LevelBoard(), true);
                GameEngine.loader.stopPlayback();
                GameEngine.loader.playSound(0);
                break;
            // Command 52 loads saved progress, gives three lives back when none remain, and sets
            // LevelBoard.restarting before switching to a new LevelBoard.
            case 52:
                GameEngine.loadProgress();
                GameEngine.loadingActive = false;
                GameEngine.fullRepaint = true;
                GameEngine.reservedFlag = true;
                if (LevelBoard.lives <= 0) {
                    LevelBoard.lives = 3;
                }
                LevelBoard.restarting = true;
                LevelBoard.campaignMode = true;
                GameEngine.setScene(new LevelBoard(), true);
                GameEngine.loader.stopPlayback();
                GameEngine.loader.playSound(0);
                break;
            // Command 70 applies the sound choice: a selected entry with text id 18 turns the
            // loader on, any other turns it off, and the result is saved. Operator builds outside
            // demo then either hand over to the anonymous login path or open sequence 22; other
            // builds show the splash through command 1. tick repeats these steps when sequence 3
            // times out.
            case 70: {
                GameEngine.loadingActive = false;
                int entry = 7 + seqIndex * 4;
                short choice = sequenceData[entry + 0];
                GameEngine.loader.setVolume(GameEngine.highestLevel);
                GameEngine.loader.setEnabled(choice == 18);
                GameEngine.bonusUnlocked = choice == 18;
                GameEngine.saveProgress();
                if (choice == 18) {
                    GameEngine.loader.playSound(1);
                }
                if (!JewelQuest2.demoMode && ServerTask.operatorMode) {
                    if (ServerTask.isAnonymous()) {
                        ((LoginScreen) this).handleNameEntry();
                        new ServerTask(13, null, null, 0).start();
                    } else {
                        runCommand(4);
                        loadSequence(22);
                    }
                } else {
                    runCommand(1);
                }
                GameEngine.needsRepaint = true;
                break;
            }
            // Command 71 loads the strings for the selected entry's text id 5 to 9 and sets
            // languageIndex 1 to 5 to match; any other id leaves both unchanged but still saves.
            // The number and story fonts are then rebuilt from the main font.
            case 71: {
                GameEngine.loadingActive = false;
                int entry = 7 + seqIndex * 4 + 0;
                switch (sequenceData[entry]) {
                    case 5:
                        GameEngine.mainFont.load("/en.dat");
                        GameEngine.languageIndex = 1;
                        break;
                    case 6:
                        GameEngine.mainFont.load("/fr.dat");
                        GameEngine.languageIndex = 2;
                        break;
                    case 7:
                        GameEngine.mainFont.load("/it.dat");
                        GameEngine.languageIndex = 3;
                        break;
                    case 8:
                        GameEngine.mainFont.load("/de.dat");
                        GameEngine.languageIndex = 4;
                        break;
                    case 9:
                        GameEngine.mainFont.load("/es.dat");
                        GameEngine.languageIndex = 5;
                        break;
                }
                if (ServerTask.operatorMode && ServerTask.operatorId == 3) {
                    ServerClient.init(GameEngine.host, languageCodes[GameEngine.languageIndex - 1]);
                }
                GameEngine.numberFont.copyFrom(GameEngine.mainFont, 114);
                GameEngine.storyFont.copyFrom(GameEngine.mainFont, 113);
                // currentCommand is set straight to 4 so update keeps ticking the menu after the
                // sequence below loads.
                currentCommand = 4;
                GameEngine.saveProgress();
                // Returns to the sequence that opened the language list, or to sequence 3 when the
                // stack is empty.
                if (stackTop >= 0) {
                    loadSequence(returnStack[stackTop]);
                    stackTop--;
                } else {
                    loadSequence(3);
                }
                GameEngine.needsRepaint = true;
                break;
            }
            // Command 73 starts naming a high-score row: names is emptied and gameSaved cleared so
            // handleNameEntry accepts input for selectedSlot.
            case 73:
                GameEngine.loadingActive = false;
                InputHandler.clearSoftStates();
                InputHandler.setSoftState(3, 0);
                names.setLength(0);
                gameSaved = false;
                break;
            // Command 74 shows text 14 in a box inside the image-62 panel, or sized to the screen
            // when that image is not loaded; render sets messageShown after the first draw.
            case 74: {
                InputHandler.clearSoftStates();
                GameEngine.needsRepaint = true;
                GameEngine.loadingActive = false;
                messageShown = false;
                temp.setLength(0);
                temp.append(GameEngine.mainFont.getText(14));
                int msgWidth = GameEngine.screenWidth;
                int msgHeight = GameEngine.screenHeight;
                if (GameEngine.images[62] != null) {
                    msgWidth = GameEngine.images[62].getWidth();
                    msgHeight = GameEngine.images[62].getHeight();
                }
                GameEngine.showDialog(46, 107, msgWidth - 50, msgHeight - 50, temp, false, false, false);
                break;
            }
        }
    }

    /**
     * Called once per frame; the first call runs start2. While transitioning it only steps the
     * preload. A finished preload clears transitioning and restarts the timer for commands 1 and
     * 3, so splash and wait time count from the end of loading; a preload that stops without being
     * done ends the game.
     */
    public void update() {
        if (!initialized) {
            start2();
            initialized = true;
        }
        GameEngine.fullRepaint = true;
        if (transitioning) {
            GameEngine.preloadStep();
            if (!GameEngine.preloading) {
                if (GameEngine.preloadDone) {
                    transitioning = false;
                    // Commands 12 and 45 keep their softkeys; for any other command the next tick
                    // sets them again.
                    if (currentCommand != 12 && currentCommand != 45) {
                        pendingRefresh = false;
                    }
                    if (currentCommand == 1 || currentCommand == 3) {
                        timerStart = System.currentTimeMillis();
                    }
                    GameEngine.needsRepaint = true;
                    return;
                }
                GameEngine.exitGame();
            }
            return;
        }
        if (pendingExit) {
            pendingExit = false;
            current.runCommand(4);
            // Operators 2 and 3 go on to sequence 24; the others pass event 18 to dispatchEvent.
            switch (ServerTask.operatorId) {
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
                // Each splash stays 2000 ms or until a key is held. With two pairs in
                // loadingColors, spinnerIndex goes 0, then 1, and reaching 2 starts command 3.
                if (InputHandler.isKeyHeld(-1) != 0 || (System.currentTimeMillis() - timerStart) >= 2000L) {
                    spinnerIndex++;
                    if (spinnerIndex < loadingColors.length >> 1) {
                        timerStart = System.currentTimeMillis();
                        break;
                    }
                    runCommand(3);
                }
                break;
            case 3:
                // The wait screen returns to the menu after WAIT_TIMEOUT, or at once when a key is
                // held.
                if ((System.currentTimeMillis() - timerStart) >= WAIT_TIMEOUT) {
                    resetToMenu();
                }
                if (InputHandler.isKeyHeld(-1) != 0) {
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
            // Once render has drawn the message, event 16 is passed on, and dispatchEvent takes no
            // action for it.
            case 74:
                if (messageShown) {
                    dispatchEvent(16, -1);
                }
                break;
        }
    }

    /**
     * Runs an entry's action with its argument; tick passes fields 1 and 2 of the chosen entry.
     * Event 0 opens sequence param, 1 runs command param, 2 toggles sound, 4 and 5 leave a pause,
     * 6 shows text param, 20 opens the catalog link, 21 goes back and 22 ends a level. Any other
     * value does nothing.
     */
    public void dispatchEvent(int evt, int param) {
        switch (evt) {
            case 0:
                // Sequence 1 is never pushed, so going back from a sequence it opened skips over
                // it.
                if (sequenceData[0] != 1) {
                    returnStack[++stackTop] = sequenceData[0];
                }
                loadSequence(param);
                break;
            case 1:
                runCommand(param);
                break;
            // The selected entry's text id flips between 2 and 1 so its label follows the new
            // state, as loadSequence sets it; bonusUnlocked mirrors the loader and is saved.
            case 2:
                if (GameEngine.loader != null) {
                    int lengthOfOptionCounter = 7 + seqIndex * 4 + 0;
                    if (GameEngine.loader.enabled) {
                        GameEngine.loader.stopPlayback();
                        GameEngine.loader.setEnabled(false);
                        sequenceData[lengthOfOptionCounter] = 1;
                    } else {
                        GameEngine.loader.setEnabled(true);
                        GameEngine.loader.stopPlayback();
                        GameEngine.loader.playSound(1);
                        sequenceData[lengthOfOptionCounter] = 2;
                    }
                    GameEngine.bonusUnlocked = GameEngine.loader.enabled;
                    GameEngine.saveProgress();
                    GameEngine.needsRepaint = true;
                }
                break;
            case 4:
                GameEngine.resumeGame();
                GameEngine.loadingActive = true;
                break;
            case 5:
                // Progress is saved, then read back from the store when campaignMode is off,
                // before returning to the menu scene.
                GameEngine.resumeGame();
                GameEngine.saveProgress();
                if (!LevelBoard.campaignMode) {
                    GameEngine.loadProgress();
                }

                current.resetToMenu();
                GameEngine.setScene(current, false);
                break;
            // Event 6 shows text param in a box 220 pixels high. Without a pointer a wipe runs
            // first, and paintWipe reopens the dialog once the squares cover the screen.
            case 6:
                showingMessage = true;
                temp.setLength(0);
                temp.append(GameEngine.mainFont.getText(param));
                int msgBoxX = 8;
                int msgBoxY = 25;
                int msgBoxWidth = GameEngine.screenWidth - 16;
                int msgBoxHeight = 220;
                GameEngine.showDialog(msgBoxX, msgBoxY, msgBoxWidth, msgBoxHeight, temp, false, true, true);
                if (!GameEngine.pointerActive) {
                    startFadeOut(0);
                }
                break;
            case 16:
                break;
            case 20:
                // A result of 2 from openUrl ends the game; any other result goes back to the
                // menu.
                if (InputHandler.openUrl(GameEngine.catalogUrl) == 2) {
                    GameEngine.loadingActive = false;
                    GameEngine.exitGame();
                } else {
                    runCommand(4);
                }
                break;
            case 21:
                // Pops param levels, with 0 meaning one. Example: stack 0, 9, 12 with stackTop 2
                // and param 2 loads 9 and leaves stackTop at 0. A stack too shallow for the pop
                // returns to the menu.
                int popCount = param == 0 ? 1 : param;
                if (stackTop >= popCount - 1) {
                    loadSequence(returnStack[stackTop - (popCount - 1)]);
                    stackTop -= popCount;
                } else {
                    resetToMenu();
                }
                break;
            case 22:
                // Param 1 marks the level finished; a score that submitScore accepts then moves
                // LevelBoard to state -8, and every other case goes to nextState.
                LevelBoard.finished = param == 1;
                if (LevelBoard.finished) {
                    if (LevelBoard.submitScore(LevelBoard.score)) {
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

    /**
     * True when entry seqIndex exists and its action field equals flag; action 8 marks entries the
     * selection skips and 9 marks counter entries. An index at or past the count gives false
     * rather than a read past the entries.
     */
    public static boolean hasFlag(int seqIndex, int flag) {
        return seqIndex < sequenceData[5] && sequenceData[7 + (seqIndex * 4) + 1] == flag;
    }

    /**
     * The same test on the argument field; tick uses argument 2 to tie a counter to loader volume.
     */
    private static boolean hasTypeFlag(int seqIndex, int flag) {
        return seqIndex < sequenceData[5] && sequenceData[7 + (seqIndex * 4) + 2] == flag;
    }

    /**
     * One menu step per frame. It sets the softkeys once per load, lets an open message or type-1
     * dialog take all input, then handles back, text entry, counter steps and up or down moves
     * under a shared cooldown, and ends with confirming the selection or timing out sequence 3.
     */
    public final void tick() {
        if (!pendingRefresh) {
            pendingRefresh = true;
            InputHandler.clearSoftStates();
            // On sequences 2 and 7 softkey 0 is cleared to -1 while a counter entry is selected,
            // as moveSelection also does.
            if ((sequenceData[0] == 2 || sequenceData[0] == 7) && hasFlag(seqIndex, 9)) {
                InputHandler.setSoftState(-1, 0);
            } else {
                InputHandler.setSoftState(sequenceData[3], 0);
            }
            InputHandler.setSoftState(sequenceData[4], 1);
        }
        GameEngine.fullRepaint = false;
        // While a message is open only the dialog updates. Confirmation (choiceState 2) or key
        // mask 0x40000 resets the selection and scroll to the header's start entry and restores
        // the softkeys, then a wipe-in runs when there is no pointer.
        if (showingMessage) {
            if (fadeActive) {
                return;
            }
            GameEngine.updateDialog();
            if (GameEngine.choiceState == 2 || InputHandler.isKeyHeld(0x40000) != 0) {
                if (GameEngine.pointerActive) {
                    showingMessage = false;
                }

                seqIndex = sequenceData[6];
                scrollOffset = seqIndex;
                InputHandler.clearSoftStates();
                InputHandler.setSoftState(sequenceData[3], 0);
                InputHandler.setSoftState(sequenceData[4], 1);
                GameEngine.needsRepaint = true;
                if (!GameEngine.pointerActive) {
                    startFadeIn(0);
                }
            }
            return;
        }

        // arrowFrames has six frames, so animFrameIndex runs 0 to 5 and wraps.
        animFrameIndex++;
        if (animFrameIndex >= arrowFrames.length) {
            animFrameIndex = 0;
        }
        short seqType = sequenceData[1];
        // Key mask 0x40000 acts by softkey 1's state: 0 goes back one sequence, or to the menu on
        // type 5 with an empty stack; 19 on a type-2 sequence runs entry 0's action, stored at
        // sequenceData[8] and [9].
        if (InputHandler.isKeyHeld(0x40000) != 0 && !paused) {
            switch (InputHandler.getSoftState(1)) {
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

        // A confirmed type-1 dialog loads returnStack[stackTop], so stackTop must be 0 or more
        // here.
        if (seqType == 1) {
            GameEngine.updateDialog();
            if (GameEngine.choiceState == 2) {
                loadSequence(returnStack[stackTop]);
                stackTop--;
            }
            return;
        }
        if (seqType == 6) {
            // Softkey 0 shows state 3 only while text has been typed, and -1 while the buffer is
            // empty.
            if (InputHandler.getSoftState(0) != 3) {
                if (typedText.length() > 0) {
                    InputHandler.setSoftState(3, 0);
                    GameEngine.needsRepaint = true;
                }
            } else if (typedText.length() <= 0) {
                InputHandler.setSoftState(-1, 0);
                GameEngine.needsRepaint = true;
            }
            if (++cursorBlinkCounter == 6) {
                cursorBlinkCounter = 0;
                cursorBlinking = !cursorBlinking;
            }
            // The multi-tap window closes once keyRepeatTimer passes below 0, so the next press
            // starts a new character.
            if (keyRepeatTimer >= 0 && --keyRepeatTimer < 0) {
                selectedChar = -1;
            }
            maxEntryLength = 10;
            // Operators 1, 2 and 3 type from keyMapSmall; all others from keyMapLarge.
            if (ServerTask.operatorId != 2 && ServerTask.operatorId != 1 && ServerTask.operatorId != 3) {
                keyMode = 0;
            } else {
                keyMode = 2;
            }
            // After a rejection input is ignored for 15 ticks, then the message is cleared and the
            // timer refilled.
            if (entryRejected) {
                if (--rejectTimer <= 0) {
                    GameEngine.needsRepaint = true;
                    entryRejected = false;
                    rejectTimer = 15;
                }
                return;
            }
            handleTextInput(typedText);
        } else if (seqType == 2) {
            GameEngine.stepDialog(false, false);
        }

        // A counter step needs key mask 12 held on a counter entry of a type 0 or 5 sequence with
        // no cooldown. Key 4 lowers the value and any other raises it; the value is clamped to the
        // triple's minimum and maximum, and incr becomes 0 when it was already at a limit.
        if (InputHandler.isHeld(12) != 0 && cooldownCounter == 0 && (seqType == 5 || seqType == 0) && hasFlag(seqIndex, 9)) {
            cooldownCounter = 3;
            int idx = sequenceData[7 + (seqIndex * 4) + 2] * 3;
            int incr = 1;
            if (InputHandler.isHeld(4) != 0) {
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
            // On a type-5 level select, changing the world (idx 3) resets the level maximum.
            // Example with bestWorld 1 and bestLevelInWorld 4: world 2 gives a maximum of 5, world
            // 1 gives 25, and a level value above the new maximum is pulled down to it.
            if (sequenceData[1] == 5) {
                if (idx == SET_COUNTERS) {
                    if (counters[idx] == LevelBoard.bestWorld + 1) {
                        counters[LEVEL_MAX] = LevelBoard.bestLevelInWorld + 1;
                        if (counters[0] > counters[LEVEL_MAX]) {
                            counters[0] = counters[LEVEL_MAX];
                        }
                    } else {
                        counters[LEVEL_MAX] = counters[idx] < (LevelBoard.bestWorld + 1) ? 25 : LevelBoard.bestLevelInWorld + 1;
                        if (counters[0] > counters[LEVEL_MAX]) {
                            counters[0] = counters[LEVEL_MAX];
                        }
                    }
                }
                GameEngine.needsRepaint = true;
            }
            // For the volume triple a positive value enables the loader at that volume and stores
            // it as highestLevel, while 0 disables it. Every step is saved, and the test sound
            // plays only when the value actually changed.
            if (hasTypeFlag(seqIndex, 2) && GameEngine.loader != null) {
                int currentValue = counters[idx];
                if (currentValue > 0) {
                    GameEngine.loader.setEnabled(true);
                    GameEngine.loader.setVolume(currentValue);
                    GameEngine.highestLevel = currentValue;
                    GameEngine.bonusUnlocked = true;
                    GameEngine.bonusUnlocked = true;
                } else {
                    GameEngine.loader.setEnabled(false);
                    GameEngine.bonusUnlocked = false;
                    GameEngine.bonusUnlocked = false;
                }
                GameEngine.saveProgress();
                if (incr != 0) {
                    GameEngine.loader.stopPlayback();
                    GameEngine.loader.playSound(1);
                }
            }
            GameEngine.needsRepaint = true;
        }
        // Decremented after the counter test: a held key steps a counter or moves the selection
        // again only on every third tick.
        if (cooldownCounter > 0) {
            cooldownCounter--;
        }
        // Up (1) and down (2) move only on type 0 and 5 sequences, though the cooldown is set on
        // any type.
        if (InputHandler.isHeld(1) != 0 && !paused && cooldownCounter == 0) {
            if (seqType == 0 || seqType == 5) {
                moveSelection(1);
            }
            cooldownCounter = 3;
        }
        if (InputHandler.isHeld(2) != 0 && !paused && cooldownCounter == 0) {
            if (seqType == 0 || seqType == 5) {
                moveSelection(2);
            }
            cooldownCounter = 3;
        }
        // Key mask 0x10020010: softkey 0 in state 116 returns to the menu; a type-2 sequence runs
        // entry 1's action at sequenceData[12] and [13], since entry 1 starts at 7 + 4 = 11; a
        // type-6 sequence submits when 0x20000 is among the keys.
        if (InputHandler.isKeyHeld(0x10020010) != 0 && !paused) {
            if (InputHandler.getSoftState(0) == 116) {
                resetToMenu();
            } else {
                if (seqType == 2) {
                    stickyMessage = false;
                    dispatchEvent(sequenceData[12], sequenceData[13]);
                    return;
                }
                if (seqType == 6 && InputHandler.isKeyHeld(0x20000) != 0) {
                    submitName();
                }
            }
        }
        if (GameEngine.wasHidden && sequenceData[0] == 3) {
            // leave the time spent paused out of the timeout
            long now = System.currentTimeMillis();
            timerStart += now - GameEngine.hiddenSince;
            GameEngine.wasHidden = false;
        }
        // Confirmation comes from key 16, from sequence 3 timing out, or from key 0x20000 while
        // softkey 0 is in state 3.
        if ((InputHandler.isKeyHeld(16) != 0 && !paused)
                || (sequenceData[0] == 3 && System.currentTimeMillis() - timerStart >= WAIT_TIMEOUT)
                || (InputHandler.isKeyHeld(0x20000) != 0 && !paused && InputHandler.getSoftState(0) == 3)) {
            // A timeout on sequence 3 applies the current sound settings through the same steps as
            // command 70, taking bonusUnlocked in place of a selected entry.
            if (sequenceData[0] == 3 && System.currentTimeMillis() - timerStart >= WAIT_TIMEOUT) {
                GameEngine.loader.setVolume(GameEngine.highestLevel);
                GameEngine.loader.setEnabled(GameEngine.bonusUnlocked);
                GameEngine.saveProgress();
                if (GameEngine.bonusUnlocked) {
                    GameEngine.loader.playSound(1);
                }
                if (!JewelQuest2.demoMode && ServerTask.operatorMode) {
                    if (ServerTask.isAnonymous()) {
                        ((LoginScreen) this).handleNameEntry();
                        new ServerTask(13, null, null, 0).start();
                    } else {
                        runCommand(4);
                        loadSequence(22);
                    }
                } else {
                    runCommand(1);
                }
                GameEngine.needsRepaint = true;
                return;
            }
            if (InputHandler.getSoftState(0) == 116) {
                resetToMenu();
                return;
            }
            // A type-5 level select starts a game at world counters[3] - 1 and level counters[0] -
            // 1 with score 0, three lives and tips off. The selected index goes into
            // LevelBoard.soundMode, and campaignMode and reservedFlag are cleared after setScene.
            if (sequenceData[1] == 5) {
                int level = counters[0];
                LevelBoard.world = counters[SET_COUNTERS] - 1;
                LevelBoard.level = level - 1;
                LevelBoard.extraMoves = 0;
                LevelBoard.score = 0;
                LevelBoard.lives = 3;
                LevelBoard.nextBonusAt = 50000;
                LevelBoard.hardMode = false;
                LevelBoard.soundMode = seqIndex;
                GameEngine.fullRepaint = true;
                LevelBoard.tipMask = 0;
                GameEngine.setScene(new LevelBoard(), true);
                LevelBoard.campaignMode = false;
                GameEngine.reservedFlag = false;
                return;
            }
            // On a type-6 sequence the text is submitted unless key 0x1000 is held, in which case
            // nothing more happens.
            if (seqType == 6) {
                if (InputHandler.isKeyHeld(0x1000) == 0) {
                    submitName();
                    return;
                }
            } else {
                if (seqType == 2) {
                    stickyMessage = false;
                }
                // Any other sequence runs the selected entry's action with its argument.
                int i = 7 + seqIndex * 4;
                dispatchEvent(sequenceData[i + 1], sequenceData[i + 2]);
            }
        }
    }

    /**
     * Places score into slotScores when the table is sorted highest first: scanning from the end
     * keeps the smallest index whose score is lower. Example: scores 500, 300, 100 and a new 350
     * give index 1; 300 and its name move to slot 2, 100 drops off, and slot 1 gets 350 with an
     * empty name for command 73 to fill. A score beating no slot, a tie with the last included,
     * returns -1 and changes nothing.
     */
    public static int insertHighScore(int score) {
        int insertPos = GameEngine.slotScores.length;
        for (int i2 = GameEngine.slotScores.length - 1; i2 >= 0; i2--) {
            if (score > GameEngine.slotScores[i2]) {
                insertPos = i2;
            }
        }
        if (insertPos <= GameEngine.slotScores.length - 1) {
            for (int i = GameEngine.slotScores.length - 1; i > insertPos; i--) {
                GameEngine.slotScores[i] = GameEngine.slotScores[i - 1];
                GameEngine.slotNames[i].setLength(0);
                GameEngine.slotNames[i].append(GameEngine.slotNames[i - 1].toString());
            }
            GameEngine.slotScores[insertPos] = score;
            GameEngine.slotNames[insertPos].setLength(0);
            GameEngine.saveProgress();
            return insertPos;
        }
        return -1;
    }

    /**
     * Draws the state chosen by currentCommand; during a preload only the loading screen is drawn.
     */
    public void render(Graphics g) {
        if (transitioning) {
            GameEngine.drawLoadingScreen(g);
            return;
        }
        if (GameEngine.needsRepaint) {
            paintBackground(g);
        }
        switch (currentCommand) {
            case 1: {
                // Each splash pairs an image index with a colour: spinnerIndex 1 draws image
                // loadingColors[2] = 20 centred on colour loadingColors[3] = 0xFFFFFF, with text
                // 28 centred near the bottom.
                g.setColor(loadingColors[(spinnerIndex << 1) + 1]);
                g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                Image spinnerImg = GameEngine.images[loadingColors[(spinnerIndex << 1)]];
                int x = (GameEngine.screenWidth - spinnerImg.getWidth()) >> 1;
                int y = (GameEngine.screenHeight - spinnerImg.getHeight()) >> 1;
                g.drawImage(spinnerImg, x, y, Graphics.LEFT | Graphics.TOP);
                int textW = GameEngine.mainFont.measureText(28);
                GameEngine.mainFont.drawTextRight(g, (GameEngine.screenWidth - textW) >> 1, GameEngine.screenHeight - GameEngine.mainFont.lineHeight - 2, 28);
                return;
            }
            case 3: {
                // The wait screen draws the background, then texts 28 and 119 centred on the last
                // two lines, the upper one over a black strip one line high.
                g.setColor(0);
                g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                GameEngine.images[42].getWidth();
                int w = 0;
                GameEngine.images[42].getHeight();
                int h = 0;
                g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                paintBackground(g);
                g.setColor(0);
                g.fillRect(0, GameEngine.screenHeight - (GameEngine.mainFont.lineHeight << 1), GameEngine.screenWidth, GameEngine.mainFont.lineHeight);
                int textW = GameEngine.mainFont.measureText(28);
                GameEngine.mainFont.drawTextRight(g, (GameEngine.screenWidth - textW) >> 1, GameEngine.screenHeight - (GameEngine.mainFont.lineHeight << 1), 28);
                int textW2 = GameEngine.mainFont.measureText(119);
                GameEngine.mainFont.drawTextRight(g, (GameEngine.screenWidth - textW2) >> 1, GameEngine.screenHeight - GameEngine.mainFont.lineHeight, 119);
                return;
            }
            case 4:
                paintSequence(g);
                InputHandler.drawSoftKeys(g);
                return;
            case 73:
                paintNameList(g);
                return;
            case 74:
                // Sets messageShown after the message has been drawn once; update then reacts to
                // it.
                paintBackground(g);
                paintOverlay(g);
                GameEngine.drawDialog(g);
                messageShown = true;
                break;
        }
    }

    /**
     * Draws image 6 when it is loaded, adding the image-62 panel while the menu command runs;
     * otherwise fills the screen with a plain colour. Called under clip rectangles to restore
     * small regions such as those behind arrows.
     */
    public static void paintBackground(Graphics g) {
        if (GameEngine.images[6] != null) {
            g.drawImage(GameEngine.images[6], 0, 0, Graphics.LEFT | Graphics.TOP);
            if (currentCommand == 4) {
                paintOverlay(g);
            }
        } else {
            g.setColor(0xC8682E);
            g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        }
    }

    /**
     * Draws the panel image at (21, 82), the same place type-6 dialogs are sized to.
     */
    public static void paintOverlay(Graphics g) {
        if (GameEngine.images[62] != null) {
            g.drawImage(GameEngine.images[62], 21, 82, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Shortens sb in place until it fits maxWidth: each round drops one more original character
     * and adds suffix again, so "ABCDEF" with "..." becomes "ABCDE...", then "ABCD...", and so on.
     * result is sb itself, so the caller's buffer changes; text already narrow enough comes back
     * untouched and without suffix.
     */
    public static StringBuffer truncateToWidth(StringBuffer sb, int maxWidth, StringBuffer suffix) {
        int len = sb.length();
        StringBuffer result = sb;
        while (GameEngine.mainFont.measureBuffer(result) > maxWidth) {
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

    /**
     * Draws the high-score table in a fixed 232 by 165 panel: rank at the left, name after it,
     * score right-aligned to x 226, and the name cut with "..." to fit between them. During
     * command 73 the row selectedSlot shows the name being typed, with a blinking frame and
     * cursor.
     */
    public static void paintNameList(Graphics g) {
        g.setColor(0);
        g.fillRect(4, 80, 232, 165);
        g.setColor(0x5E3602);
        for (int i = 1; i < GameEngine.slotScores.length - 1; i++) {
            // Band i starts at y 90 + 30 * i, two pixels below row 2i - 2, so every other row from
            // row 0 is shaded.
            g.fillRect(4, 88 + (i * ROW_STEP * ROW_HEIGHT) + 2, 232, ROW_HEIGHT);
        }
        StringBuffer numberStr = new StringBuffer();
        StringBuffer displayName = new StringBuffer();
        StringBuffer scoreStr = new StringBuffer();

        // Shares the blink counter with tick, so the cursor blinks once per six calls of either.
        cursorBlinkCounter++;
        if (cursorBlinkCounter == 6) {
            cursorBlinkCounter = 0;
            cursorBlinking = !cursorBlinking;
        }
        for (int i = 0; i < GameEngine.slotScores.length; i++) {
            // Rows sit 15 pixels apart from y 118: row 0 at 118, row 1 at 133.
            int y = 88 + (i + 2) * ROW_HEIGHT;
            displayName.setLength(0);
            if (currentCommand == 73 && i == selectedSlot && cursorBlinking) {
                g.setColor(0x8A0000);
                g.drawRect(14, y, 222, 15);
            }
            if (currentCommand == 73 && i == selectedSlot) {
                displayName.append(names.toString());
            } else {
                displayName.append(GameEngine.slotNames[i].toString());
            }
            scoreStr.setLength(0);
            scoreStr.append(GameEngine.slotScores[i]);
            numberStr.setLength(0);
            numberStr.append(i + 1);
            // The gap between rank and name is the width of one no-break space.
            int NUMBER_SPACING = GameEngine.mainFont.measureString("\u00a0");
            int nameX = 14 + GameEngine.mainFont.measureBuffer(numberStr) + NUMBER_SPACING;
            int scoreX = 226 - GameEngine.mainFont.measureBuffer(scoreStr);
            // truncateToWidthStr changes displayName in place and returns it.
            displayName = truncateToWidthStr(displayName, scoreX - nameX, "...");
            GameEngine.mainFont.drawWrapped(g, 14, y + 0, numberStr);
            if (currentCommand == 73 && i == selectedSlot && cursorBlinking) {
                g.setColor(0x8A0000);
                g.fillRect(226 - GameEngine.mainFont.measureBuffer(scoreStr) - 10, y, 5, 15);
            }
            GameEngine.mainFont.drawWrapped(g, 14 + GameEngine.mainFont.measureBuffer(numberStr) + NUMBER_SPACING, y + 0, displayName);
            GameEngine.mainFont.drawWrapped(g, 226 - GameEngine.mainFont.measureBuffer(scoreStr), y + 0, scoreStr);
        }
        g.setColor(0x999999);
        g.drawRect(4, 80, 231, 164);
        GameEngine.mainFont.drawTextRight(g, (GameEngine.screenWidth - GameEngine.mainFont.measureText(22)) >> 1, 88, 22);
    }

    /**
     * Frame indices for the label arrows; paintSequence plays them forward on the left and
     * backward on the right.
     */
    public static final int[] arrowFrames = { 0, 1, 2, 3, 4, 5 };

    /**
     * Draws the current sequence. Dialog types, the high-score table and text entry are handed
     * off; any other type draws the visible entries with arrows around the selection and a
     * scrollbar when not all rows fit. Arrows are drawn on every call, the list only when
     * needsRepaint is set.
     */
    public static void paintSequence(Graphics g) {
        // During a wipe the squares are drawn before anything else.
        if (fadeOut) {
            paintWipe(g);
        }
        short seqType = sequenceData[1];
        switch (seqType) {
            case 1:
                if (fadeActive) {
                    return;
                }
                GameEngine.drawDialog(g);
                return;
            case 2:
                GameEngine.drawDialog(g);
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
            GameEngine.drawDialog(g);
            return;
        }
        // Arrows need image 14 and are never drawn on type-4 sequences.
        if (GameEngine.images[14] != null && sequenceData[1] != 4) {
            // Around a counter entry the left arrow clips to the right half of image 21 ending at
            // x 67, and the right arrow to its left half from x 167. Each shows only while the
            // value can still move that way, after the area is restored from the background when
            // this screen is current.
            if (hasFlag(seqIndex, 9)) {
                int idx = sequenceData[7 + seqIndex * 4 + 2] * 3;
                int wid = GameEngine.images[21].getWidth() / 2;
                int hei = GameEngine.images[21].getHeight() / 2;
                // Centres the arrow on the row: with lineHeight 12 rows are 20 pixels, so the
                // third visible row and an arrow 10 high give 120 + 40 + 10 - 5 = 165.
                int y = 120 + (seqIndex - scrollOffset) * (GameEngine.mainFont.lineHeight + 8) + ((GameEngine.mainFont.lineHeight + 8) >> 1) - (hei >> 1);
                if ((sequenceData[0] == 7) || ((sequenceData[0] == 8) && GameEngine.pointerActive)) {
                    y -= 30;
                }

                if (GameEngine.currentScene == current) {
                    g.setClip(67 - highlightOffset, y, wid, hei);
                    paintBackground(g);
                }
                if (counters[idx] > counters[idx + 1]) {
                    g.setClip(67 - pointerOffset, y, wid, hei);
                    g.drawImage(GameEngine.images[21], 67 - wid - pointerOffset, y, Graphics.LEFT | Graphics.TOP);
                }
                if (GameEngine.currentScene == current) {
                    g.setClip(167 + highlightOffset, y, wid, hei);
                    paintBackground(g);
                }
                if (counters[idx] < counters[idx + 2]) {
                    g.setClip(167 + pointerOffset, y, wid, hei);
                    g.drawImage(GameEngine.images[21], 167 + pointerOffset, y, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                //arrows
                int labelWidth = GameEngine.mainFont.measureText(sequenceData[7 + seqIndex * 4 + 0]);
                // Image 14 is a strip of square frames arrowSize wide; the clip plus the offset ax
                // - frame * arrowSize shows a single frame.
                int arrowSize = GameEngine.images[14].getHeight();
                int ax;
                int ay;

                // On the first row under title 79 the arrows surround label 115 and the name
                // together, as that row is drawn; otherwise they sit 4 pixels outside the label
                // centred on x 117, the middle of the 200-pixel column from x 17.
                if (textId == 79 && seqIndex == scrollOffset) {
                    int entireTextWidth = GameEngine.mainFont.measureBuffer(valueText) + GameEngine.mainFont.measureText(115) + GameEngine.mainFont.letterSpacing;
                    ax = 117 - (entireTextWidth >> 1) - arrowSize - 4;
                } else {
                    ax = 117 - (labelWidth >> 1) - arrowSize - 4;
                }

                ay = 120 + (seqIndex - scrollOffset) * (GameEngine.mainFont.lineHeight + 8) + ((GameEngine.mainFont.lineHeight + 8) >> 1) - (arrowSize >> 1);
                if ((sequenceData[0] == 7) || ((sequenceData[0] == 8) && GameEngine.pointerActive)) {
                    ay -= 30;
                }

                //left
                if (GameEngine.currentScene == current) {
                    g.setClip(ax, ay + highlightOffset, arrowSize, arrowSize);
                    paintBackground(g);
                }
                g.setClip(ax, ay + pointerOffset, arrowSize, arrowSize);
                g.drawImage(GameEngine.images[14], ax - arrowFrames[animFrameIndex] * arrowSize, ay + pointerOffset, Graphics.LEFT | Graphics.TOP);

                if (textId == 79 && seqIndex == scrollOffset) {
                    int entireTextWidth = GameEngine.mainFont.measureBuffer(valueText) + GameEngine.mainFont.measureText(115) + GameEngine.mainFont.letterSpacing;
                    ax = 117 + (entireTextWidth >> 1) + 4;
                } else {
                    ax = 117 + (labelWidth >> 1) + 4;
                }

                //right
                if (GameEngine.currentScene == current) {
                    g.setClip(ax, ay + highlightOffset, arrowSize, arrowSize);
                    paintBackground(g);
                }
                g.setClip(ax, ay + pointerOffset, arrowSize, arrowSize);
                // The right arrow plays the frames backward: frame f maps to 5f mod 6, so 0, 1, 2,
                // 3, 4, 5 show 0, 5, 4, 3, 2, 1.
                g.drawImage(GameEngine.images[14], ax - arrowFrames[animFrameIndex * (arrowFrames.length - 1) % arrowFrames.length] * arrowSize, ay + pointerOffset, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (GameEngine.needsRepaint) {
            g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            GameEngine.mainFont.wrapWidth = GameEngine.screenWidth;
            if (textId != -1 && showTitle) {
                int titleX = (GameEngine.screenWidth - GameEngine.mainFont.measureText(textId)) >> 1;
                GameEngine.mainFont.drawTextRight(g, titleX + 0, 88, textId);
            }
            // With lineHeight 12 each row is 20 pixels, 7 rows fit, and the list clip is 140
            // pixels high once there are 7 or more entries.
            int nrRowsPerPage = 150 / (GameEngine.mainFont.lineHeight + 8);
            short numEntries = sequenceData[5];
            int y = 120;
            // Sequence 7, and sequence 8 while a pointer is active, draw the list 30 pixels
            // higher, matching the arrow offsets above.
            if ((sequenceData[0] == 7) || ((sequenceData[0] == 8) && GameEngine.pointerActive)) {
                y -= 30;
            }
            int clipHei = numEntries < nrRowsPerPage ? numEntries * (GameEngine.mainFont.lineHeight + 8) : nrRowsPerPage * (GameEngine.mainFont.lineHeight + 8);
            int clipWid = 200;

            g.setClip(17, y, clipWid, clipHei);
            for (int i = scrollOffset; i < numEntries && i < (scrollOffset + nrRowsPerPage); i++) {
                int idx2 = 7 + i * 4 + 0;
                if (idx2 >= 0) {
                    int entryWidth = 0;
                    // The first visible row under title 79 shows label 115 followed by valueText.
                    if (textId == 79 && i == scrollOffset) {
                        entryWidth = GameEngine.mainFont.measureBuffer(valueText) + GameEngine.mainFont.measureText(115) + GameEngine.mainFont.letterSpacing;
                    } else if (sequenceData[idx2] > 0) {
                        entryWidth = GameEngine.mainFont.measureText(sequenceData[idx2]);
                    }

                    if (textId == 79 && i == scrollOffset) {
                        int nameLabelWidth = GameEngine.mainFont.measureText(115);
                        int nameTextX = 17 + (clipWid - entryWidth >> 1);
                        int nameTextY = y + 4;

                        GameEngine.mainFont.drawTextRight(g, nameTextX, nameTextY, 115);
                        GameEngine.mainFont.drawWrapped(g, nameTextX + nameLabelWidth + GameEngine.mainFont.letterSpacing, nameTextY, valueText);
                    } else if (hasFlag(i, 9)) {
                        valueText.setLength(0);
                        int idx = sequenceData[7 + i * 4 + 2] * 3;
                        valueText.append(counters[idx]);
                        int valW = GameEngine.mainFont.measureBuffer(valueText);
                        GameEngine.mainFont.drawWrapped(g, 17 + (clipWid - valW >> 1), y + 4, valueText);
                    } else if (sequenceData[idx2] > 0) {
                        int textW = GameEngine.mainFont.measureText(sequenceData[idx2]);
                        GameEngine.mainFont.drawTextRight(g, 17 + (clipWid - textW >> 1), y + 4, sequenceData[idx2]);
                    }
                }
                y += GameEngine.mainFont.lineHeight + 8;
            }
            if (sequenceData[0] == 3) {
                g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                GameEngine.drawDialog(g);
            }
            // The scrollbar thumb gives each entry (clipHei - 4) / numEntries pixels: with clipHei
            // 140 and 10 entries that is 13, remainder 6, so the thumb starts at 122 + 13 *
            // scrollOffset and is 13 * 7 + 6 = 97 high. With a pointer the bar starts at y 90.
            if (scrollOffset > 0 || numEntries > (scrollOffset + nrRowsPerPage)) {
                if (!GameEngine.pointerActive) {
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

    /**
     * Moves the selection up (1) or down (2), wrapping at both ends and keeping it within
     * nrRowsPerPage rows of scrollOffset. It then calls itself in the same direction while the
     * entry has action 8, or is a counter whose minimum equals its maximum, so at least one entry
     * must be selectable for it to stop. Softkey 0 is refreshed afterwards.
     */
    public final void moveSelection(int selectionDirection) {
        int nrRowsPerPage = 150 / (GameEngine.mainFont.lineHeight + 8);
        short rows = sequenceData[5];
        if (selectionDirection == 1) {
            seqIndex--;
            if (seqIndex < 0) {
                // Wrapping from the top: with 10 rows and 7 per page the selection becomes 9 and
                // scrollOffset 3.
                seqIndex = rows - 1;
                if (seqIndex >= nrRowsPerPage) {
                    scrollOffset = seqIndex - (nrRowsPerPage - 1);
                }
            } else {
                if (seqIndex < scrollOffset) {
                    scrollOffset--;
                }
            }
            // After moving up, action-8 entries just above the window are scrolled into view:
            // seqIndex 3 with scrollOffset 3 and entry 2 having action 8 gives scrollOffset 2, and
            // this continues while the next entry up also has action 8.
            for (int i = seqIndex - 1; i < scrollOffset && i >= 0 && hasFlag(i, 8); i--) {
                scrollOffset--;
            }
        } else if (selectionDirection == 2) {
            seqIndex++;
            if (seqIndex >= rows) {
                // Wrapping from the bottom returns both selection and scroll to the top.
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
            InputHandler.setSoftState(-1, 0);
        } else {
            InputHandler.setSoftState(sequenceData[3], 0);
        }
        GameEngine.needsRepaint = true;
    }

    /**
     * Returns to the menu, with command 4, sequence 0 and an empty stack, then starts a preload of
     * menuSequence when it is not loaded; transitioning then holds update and render on the
     * loading screen.
     */
    public final void resetToMenu() {
        GameEngine.needsRepaint = true;
        runCommand(4);
        if (!GameEngine.isPreloaded(menuSequence)) {
            GameEngine.startPreload(menuSequence);
            transitioning = true;
        }
    }

    /**
     * Applies one tick of keypad input to buffer. Mask 0x440000 deletes the last character and
     * sets softkey 1 to state 0 once the buffer is empty; mask 0x800000 ends the multi-tap run; a
     * digit key types through typeChar. Outside keyMode 1, pressing the digit still in
     * selectedChar counts as a repeat, and each press opens a 10-tick window that the callers
     * count down.
     */
    public static void handleTextInput(StringBuffer buffer) {
        if (InputHandler.isKeyHeld(0x440000) != 0 && !paused) {
            if (buffer.length() >= 1) {
                buffer.setLength(buffer.length() - 1);
                if (buffer.length() == 0) {
                    InputHandler.setSoftState(0, 1);
                    GameEngine.needsRepaint = true;
                }
            }
            selectedChar = -1;
        }
        if (InputHandler.isKeyHeld(0x800000) != 0) {
            selectedChar = -1;
        }
        int key = InputHandler.getDigitKey();
        if (key != -1) {
            boolean repeat = false;
            if (keyMode != 1) {
                if (key == selectedChar) {
                    repeat = true;
                }
                keyRepeatTimer = 10;
                selectedChar = key;
            }
            typeChar(buffer, key, repeat);
        }
        // Any typed text sets softkey 1 to state 219.
        if (buffer.length() > 0) {
            InputHandler.setSoftState(219, 1);
            GameEngine.needsRepaint = true;
        }
    }

    /**
     * Example in keyMode 2 with key 2 pressed within the window each time: 'A' is appended, then
     * replaced by 'B' and 'C'; the seventh press gives '2' and the eighth wraps to 'A'. keyMode 1
     * always takes the row's last character.
     */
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
        // A repeat on an empty buffer falls through and appends instead.
        if (repeat && buffer.length() >= 1) {
            buffer.setCharAt(buffer.length() - 1, ch);
            return;
        }
        // A new character at full length is dropped, and selectedChar is reset so the next press
        // of that key is not treated as a repeat.
        if (buffer.length() < maxEntryLength) {
            buffer.append(ch);
            return;
        }
        selectedChar = -1;
    }

    /**
     * Returns 4 only when the language counts as known (no operator mode, operator 3, or demo
     * mode) and languageIndex is still 0; every other case returns 3. In operator mode it also
     * sets up ServerClient: operator 3 with a chosen language passes its code, while other
     * operators pass an empty code.
     */
    public static int pickStartState() {
        boolean languageKnown = false;
        if (ServerTask.operatorMode) {
            if (ServerTask.operatorId == 3) {
                if (GameEngine.languageIndex != 0) {
                    ServerClient.init(GameEngine.host, languageCodes[GameEngine.languageIndex - 1]);
                }
                languageKnown = true;
            } else {
                ServerClient.init(GameEngine.host, "");
            }
        } else {
            languageKnown = true;
        }
        if (JewelQuest2.demoMode) {
            languageKnown = true;
        }
        if (languageKnown) {
            if (GameEngine.languageIndex == 0) {
                return 4;
            }
            return 3;
        }
        return 3;
    }

    /**
     * On sequence 14 a fixed word starts hard mode in the campaign at world 2 level 0; any other
     * non-empty text is cleared and marked rejected. On sequence 16 non-empty text becomes
     * playerName and command 33 starts the game. Empty text does nothing.
     */
    public final void submitName() {
        switch (sequenceData[0]) {
            case 14:
                if (typedText.toString().compareTo("EMMA") == 0) {
                    LevelBoard.hardMode = true;
                    LevelBoard.level = 0;
                    LevelBoard.world = 2;
                    GameEngine.fullRepaint = true;
                    GameEngine.reservedFlag = true;
                    LevelBoard.restarting = false;
                    LevelBoard.campaignMode = true;
                    GameEngine.loader.stopPlayback();
                    GameEngine.setScene(new LevelBoard(), true);
                    typedText.setLength(0);
                    GameEngine.saveProgress();
                    return;
                }
                if (typedText.length() > 0) {
                    typedText.setLength(0);
                    entryRejected = true;
                    InputHandler.setSoftState(0, 1);
                    GameEngine.needsRepaint = true;
                    return;
                }
                break;
            case 16:
                if (typedText.length() > 0) {
                    GameEngine.playerName.setLength(0);
                    GameEngine.playerName.append(typedText);
                    typedText.setLength(0);
                    runCommand(33);
                }
                break;
        }
    }

    /**
     * Draws the typed text centred in a one-line box at mid-screen, with the cursor just after the
     * text at the centre plus half the text width: on a 240-pixel screen, text 40 wide starts at
     * 100 and the cursor sits at 140. Text 148 appears under the box after a rejection.
     */
    public static void paintNameEntry(Graphics g) {
        if (textId != -1 && showTitle) {
            GameEngine.drawDialog(g);
        }
        int boxY = (GameEngine.screenHeight >> 1) + 0;
        if (entryRejected) {
            int rejectW = GameEngine.mainFont.measureText(148);
            int rejectY = boxY + GameEngine.mainFont.lineHeight + 6;
            GameEngine.mainFont.drawTextRight(g, (GameEngine.screenWidth - rejectW) >> 1, rejectY, 148);
        }
        int boxHeight = GameEngine.mainFont.lineHeight + 0;
        g.setColor(0);
        g.fillRect(4, boxY, GameEngine.screenWidth - 8, boxHeight);
        g.setColor(0x8A0000);
        g.drawRect(3, boxY - 1, GameEngine.screenWidth - 8 + 1, boxHeight + 1);
        int textW = GameEngine.mainFont.measureBuffer(typedText);
        GameEngine.mainFont.drawWrapped(g, (GameEngine.screenWidth - textW) >> 1, boxY + 0, typedText);
        int cursorX = GameEngine.mainFont.measureBuffer(typedText);
        int cursorY = boxY + 0;
        if (cursorBlinking) {
            g.fillRect((GameEngine.screenWidth >> 1) + (cursorX >> 1), cursorY, 5, GameEngine.mainFont.lineHeight);
        }
    }

    /**
     * Draws nothing while GameEngine.pendingRestore is set; otherwise an open message alone, or
     * the current sequence.
     */
    public static void paintMenu(Graphics g) {
        if (GameEngine.pendingRestore) {
            return;
        }
        g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        if (showingMessage) {
            GameEngine.drawDialog(g);
            return;
        }
        paintSequence(g);
    }

    /**
     * With pendingRestore set, the stack is emptied and sequence 7 loaded once before the flag is
     * cleared; otherwise this runs one menu tick.
     */
    public static void resume() {
        if (GameEngine.pendingRestore) {
            InputHandler.clearSoftStates();
            stackTop = -1;
            loadSequence(7);
            GameEngine.pendingRestore = false;
            GameEngine.needsRepaint = true;
            return;
        }
        current.tick();
    }

    /**
     * Runs on each update during command 73. Key 0x20000 with nothing typed stores text 144 as the
     * slot's name; mask 0x10020000 with a name stores it trimmed. Either way the table is saved,
     * selectedSlot becomes -1 and the menu returns. Until then input goes into names, and the
     * multi-tap window is counted down here.
     */
    private void handleNameEntry() {
        GameEngine.fullRepaint = true;
        GameEngine.needsRepaint = true;
        if (names.length() <= 0 && InputHandler.isKeyHeld(0x20000) != 0 && names.length() == 0) {
            gameSaved = true;
            GameEngine.slotNames[selectedSlot].setLength(0);
            GameEngine.slotNames[selectedSlot].append(GameEngine.mainFont.getText(144));
            GameEngine.saveProgress();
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
                // With text typed both softkeys show (0 in state 3, 1 in state 0); with none only
                // softkey 0 does.
                InputHandler.setSoftState(3, 0);
                InputHandler.setSoftState(0, 1);
            } else {
                InputHandler.clearSoftStates();
                InputHandler.setSoftState(3, 0);
            }
            if (InputHandler.isKeyHeld(0x10020000) != 0 && names.length() != 0) {
                gameSaved = true;
                GameEngine.slotNames[selectedSlot].setLength(0);
                GameEngine.slotNames[selectedSlot].append(names.toString().trim());
                GameEngine.saveProgress();
                selectedSlot = -1;
                resetToMenu();
            }
        }
    }

    /**
     * Starts a wipe that covers the screen: squares of color grow from 0 to 44 pixels, and when
     * they are full paintWipe leaves fadeOut set and reopens the pending dialog.
     */
    public static void startFadeOut(int color) {
        wipeInFlag = true;
        fadeActive = true;
        fadeOut = true;
        wipeWidth = 0;
        wipeColor = color;
        InputHandler.clearSoftStates();
    }

    /**
     * Starts a wipe that uncovers the screen: squares shrink from 44 to 0 over the background, and
     * at the end paintWipe clears fadeOut, showingMessage and pendingRefresh so tick restores the
     * softkeys.
     */
    public static void startFadeIn(int color) {
        wipeInFlag = false;
        fadeActive = true;
        fadeOut = true;
        wipeWidth = 44;
        wipeColor = color;
        InputHandler.clearSoftStates();
    }

    /**
     * Each call moves the square size by 4 pixels, so a whole wipe takes 11 frames. start = (44 -
     * wipeWidth) >> 1 centres each square in its cell: size 8 gives start 18, so squares cover
     * pixels 18 to 25 of every 44-pixel cell. A shrinking wipe repaints the background first.
     */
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
        for (; y < GameEngine.screenHeight; y += 44) {
            for (int x = start + 0; x < GameEngine.screenWidth; x += 44) {
                g.fillRect(x, y, wipeWidth, size);
            }
        }
        // At either limit the size snaps to 44 or 0. A finished covering wipe reopens the dialog
        // from the box, text and mode values GameEngine still holds, so it appears over the
        // covered screen.
        if (wipeWidth >= 44 || wipeWidth <= 0) {
            wipeWidth = wipeInFlag ? 44 : 0;
            fadeOut = wipeInFlag;
            showingMessage = wipeInFlag;
            GameEngine.needsRepaint = true;
            if (showingMessage && fadeActive) {
                GameEngine.showDialogWithMode(GameEngine.boxX, GameEngine.boxY, GameEngine.boxWidth, GameEngine.boxHeight,
                        GameEngine.messageText, GameEngine.choiceMode, GameEngine.showCursor, GameEngine.showKeyHints,
                        GameEngine.textAlign);
            } else if (fadeActive) {
                pendingRefresh = false;
            }
            fadeActive = false;
        }
    }
}
