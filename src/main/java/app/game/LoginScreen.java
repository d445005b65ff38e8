/*
 * Drives the name-entry, score-table, account and message screens for local and online play, as a
 * keyed state machine held in the static field mode. enterMode rebuilds the TextLayout rows, the
 * modeKeys tags and the two labels given to ScreenController.setPointer for a mode. computeRank
 * turns each key into cursor moves, text edits or mode changes, and update runs the request
 * timeout plus the entry field's multi-tap and blink timers. Online requests go out through
 * sendAction, which raises the busy overlay and hands this object to AbstractHost.setAction; the
 * host answers through the ScreenListener callbacks, which mostly cancel the action and pick the
 * next mode. Most state is static, so it outlives one instance and is shared by all instances.
 */
package app.game;

import com.ixtatec.WCP2007.BIGPoolMIDP1;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.AbstractHost;

public final class LoginScreen extends MenuScreen implements ScreenListener {
    /**
     * True from sendAction until the next enterMode with a mode other than 4; while set,
     * computeRank swallows keys and update counts toward the 60000 ms timeout.
     */
    private static boolean busy;
    /**
     * Tags for the ten-entry slot menu built in mode 8; each value is both the string id shown and
     * the code kept in modeKeys.
     */
    private static final int[] menuIds = {201, 202, 203, 204, 205, 206, 207, 208, 209, 210};
    /**
     * Five-entry slot menu used instead when onlineService is 213.
     */
    private static final int[] altMenuIds = {252, 253, 254, 255, 256};
    /**
     * Whichever of menuIds or altMenuIds mode 8 last showed; setScreen indexes it to name the
     * chosen entry.
     */
    private static int[] menuCodes;
    /**
     * Slot chosen in mode 8, counted from the bottom as itemCount - cursor, and passed to the host
     * as actionValue with action 7.
     */
    private static int pendingSlot;
    /**
     * Last action given to sendAction; prompts, message screens and setState branch on it after
     * the host answers. It is -1 until the first request.
     */
    private static int lastAction = -1;
    /**
     * Milliseconds since the busy overlay was raised, summed from Game.frameTime; at 60000 update
     * raises the timeout prompt, and paint scales the progress bar by it.
     */
    private static int idleTime;

    /** Display string for prompt/message. */
    private static String prompt;
    /**
     * Chooses how mode 3 reacts to keys and which labels it shows; callbacks set it before calling
     * enterMode(3).
     */
    private static int promptKind = -1;
    /**
     * Current screen state that computeRank, update and paint all switch on; values in use are 0,
     * 1, 2, 3, 5, 6, 8 and 10, while 4 means busy and leaves this field unchanged.
     */
    private static int mode;
    /**
     * Tag per selectable row in modes 0, 8 and 10, indexed by cursor; ten slots fit the largest
     * menu.
     */
    private static int[] modeKeys = new int[10];
    /**
     * Selected row in the list modes, or the active field in mode 6 (0 for the name, 1 for the
     * second field).
     */
    private static int cursor;
    /**
     * Number of rows the last enterMode added; bounds the cursor.
     */
    private static int itemCount = 4;

    /** High score names (truncated display). */
    private static String[] names;
    /** Scores corresponding to each high score. */
    private static int[] values;
    /** Names for the second score page (truncated display). */
    private static String[] altNames;
    /** Scores for the second score page. */
    private static int[] altValues;
    /**
     * Character being cycled by multi-tap in the last position of inputBuffer.
     */
    private char currentChar = 32;
    /**
     * Presses per cycle for the key in cycleKey, taken from keyCycleLengths; the press whose step
     * equals this value shows the digit.
     */
    private int cycleLength = -1;
    /**
     * Press count within the current multi-tap cycle, starting at 1.
     */
    private int cycleStep = -1;
    /**
     * Case of the cycle in progress; each completed cycle flips it, starting with upper case.
     */
    private boolean upperCase = true;
    /**
     * Caret index; update resets it to the active field's length each frame, and paint highlights
     * the character just before it while a multi-tap is pending.
     */
    private int caretPos;
    /**
     * Index into keyChars and keyCycleLengths for the key being cycled, 2 to 9, or -1.
     */
    private int cycleKey = -1;
    /**
     * Key code whose next press keeps cycling the same character; -1 once that character is
     * committed by the timeout, by a direct key or by key 42.
     */
    private int pendingKey;
    /**
     * Time of the last multi-tap press, or -1 when none is pending; update clears it after 1000
     * ms, and paint shows the caret only while it is -1.
     */
    private long keyPressTime = -1L;
    /**
     * Limit that appendChar enforces on both entry buffers.
     */
    private static int maxLength = 10;
    /**
     * Name typed in mode 6; enterMode(6) pre-fills it from HighScores.playerName.
     */
    private static StringBuffer inputBuffer = new StringBuffer();
    /**
     * Second entry field, drawn and reachable only for online services other than 213; its text
     * goes to AbstractHost.actionText.
     */
    private static StringBuffer secondBuffer = new StringBuffer();
    private String userName;
    private String password;
    /**
     * First letter for each digit key, indexed by digit; 0 and 1 have no letters and are typed
     * directly.
     */
    private final char[] keyChars = {'0', '1', 'a', 'd', 'g', 'j', 'm', 'p', 't', 'w'};
    /** Cycle length per key, including the digit itself. */
    private final int[] keyCycleLengths = {1, 1, 4, 4, 4, 4, 4, 5, 4, 5, 0};
    /**
     * Added to a lowercase keyChars letter to get its capital, since ASCII capitals sit 32 below:
     * 'a' (97) plus -32 gives 'A' (65).
     */
    private int shiftOffset = -32;
    /**
     * Caret blink phase, toggled every 500 ms by update while in mode 6.
     */
    private static boolean cursorVisible = true;
    private static long blinkTime;

    // =================================================================
    // Constructors
    // =================================================================

    public LoginScreen() {
        // Only resets these fields and never calls enterMode, so no rows or labels are built here.
        Cursor.previousIndex = 0;
        maxLength = 10;
        mode = 0;
    }

    /** Sets up the layout margins and opens the first screen for the current service. */
    public LoginScreen(int id) {
        // contentHeight becomes three line heights; paint places the entry fields and the score
        // footer relative to it.
        ScreenController.topMargin = TextLayout.lineHeight;
        ScreenController.contentHeight = ScreenController.topMargin * 3;
        // Kept for mode 5, whose up and down keys pass it to findPrevValid and findNextValid.
        Cursor.previousIndex = id;
        maxLength = 10;
        mode = 10;
        // Offline (service 0) the local table is copied for display, then the name entry opens if
        // a score waits for a name, else the table. Online it opens the account screen or the main
        // menu.
        if (BIGPoolMIDP1.onlineService == 0) {
            if (HighScores.size > 0) {
                values = new int[HighScores.size];
                names = new String[HighScores.size];
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < HighScores.size; i++) {
                    // A name of 10 or more characters keeps 7 and gains "...": "ABCDEFGHIJKL"
                    // becomes "ABCDEFG...HIJKL" and is cut to "ABCDEFG...". A name of exactly 10
                    // is shortened here too, while setState only cuts names longer than 10.
                    if (HighScores.names[i].length() >= 10) {
                        sb.setLength(0);
                        sb.append(HighScores.names[i]);
                        sb.insert(7, "...");
                        sb.setLength(10);
                        names[i] = sb.toString();
                    } else {
                        names[i] = new String(HighScores.names[i]);
                    }
                    values[i] = HighScores.scores[i];
                }
            }
            // A score still waiting for a name goes straight to the entry screen.
            if (!HighScores.pendingSave) {
                enterMode(1);
            } else {
                enterMode(6);
            }
        } else if (BIGPoolMIDP1.showAccountScreen) {
            enterMode(10);
        } else {
            enterMode(0);
        }
    }

    /**
     * Records the action, shows the busy overlay and passes the action to the host.
     */
    private void sendAction(int action) {
        // lastAction has to be set before enterMode(4), which reads it to decide whether to
        // restart idleTime.
        lastAction = action;
        // Clearing prompt means a mode 3 or 5 built before a callback supplies new text shows no
        // old message.
        prompt = null;
        enterMode(4);
        switch (action) {
            case 4:
                if (BIGPoolMIDP1.onlineService == 213) {
                }
                break;
            case 7:
                // Action 7 carries the slot chosen in mode 8.
                AbstractHost.actionValue = pendingSlot;
                break;
        }
        // Passes this screen as the listener, so the host's answer arrives through one of the
        // callbacks below, which leave the busy state by calling enterMode.
        AbstractHost.setAction(action, this);
    }

    /**
     * Rebuilds names and values from the local HighScores table after an offline insert, with the
     * same truncation as the constructor; mode 1 reads these arrays.
     */
    private static final void loadNames() {
        values = new int[HighScores.size];
        names = new String[HighScores.size];
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < HighScores.size; i++) {
            if (HighScores.names[i].length() >= 10) {
                sb.setLength(0);
                sb.append(HighScores.names[i]);
                sb.insert(7, "...");
                sb.setLength(10);
                names[i] = sb.toString();
            } else {
                names[i] = new String(HighScores.names[i]);
            }
            values[i] = HighScores.scores[i];
        }
    }

    /**
     * Appends ch to sb if length is below limit.
     */
    private static final void appendChar(StringBuffer sb, char ch) {
        // Characters past maxLength are dropped without notice, e.g. an eleventh key press on a
        // 10-character name does nothing.
        if (sb.length() < maxLength) {
            sb.append(ch);
        }
    }

    /**
     * Key input handler. Dispatches on current mode.
     */
    public final int computeRank(int key) {
        // While a request is pending every key is swallowed; only the timeout in update or a host
        // callback ends the busy state.
        if (busy) {
            return 1;
        }
        // In the main menu key -7 exits to screen 0 only while ScreenController.pointerY is 21,
        // the value enterMode passes as the second setPointer argument by default.
        if (key == -7 && ScreenController.pointerY == 21 && mode == 0) {
            ScreenController.screenId = 0;
            return -2;
        }
        // Each case handles one mode. A return of 1 means the key was consumed and the screen
        // stays; -1 and -2 are returned after ScreenController.screenId is set to leave it.
        switch (mode) {
            // Main menu: TextLayout row 0 is the heading, so the layout row is cursor + 1 when
            // moving the highlight.
            case 0: {
                switch (key) {
                    case 1:
                    case 50:
                        cursor--;
                        if (cursor < 0) {
                            cursor = 0;
                        }
                        TextLayout.moveBack(cursor + 1);
                        break;
                    case 6:
                    case 56:
                        cursor++;
                        if (cursor >= itemCount) {
                            cursor = itemCount - 1;
                        }
                        TextLayout.moveSelection(cursor + 1);
                        break;
                    case -6:
                    case 8:
                    case 53: {
                        // modeKeys holds the tag enterMode stored for the row: 225 and 212 start
                        // host actions 2 and 1, -1 starts action 8, 195 opens the slot menu, and
                        // 190 returns 26 to the caller.
                        switch (modeKeys[cursor]) {
                            case -1:
                                sendAction(8);
                                break;
                            case 190:
                                return 26;
                            case 195:
                                enterMode(8);
                                break;
                            case 212:
                                sendAction(1);
                                break;
                            case 225:
                                sendAction(2);
                                break;
                        }
                        break;
                    }
                }
                break;
            }

            // Score table: the cursor runs from TextLayout.maxLines up to itemCount and is passed
            // to the layout without the heading offset.
            case 1: {
                switch (key) {
                    case 1:
                    case 50:
                        cursor--;
                        if (cursor < TextLayout.maxLines) {
                            cursor = TextLayout.maxLines;
                        }
                        TextLayout.moveBack(cursor);
                        break;
                    case 6:
                    case 56:
                        cursor++;
                        if (cursor > itemCount) {
                            cursor = itemCount;
                        }
                        TextLayout.moveSelection(cursor);
                        break;
                    // Offline the table is left for screen 0; online it goes back to the main
                    // menu.
                    case -7:
                        if (BIGPoolMIDP1.onlineService == 0) {
                            ScreenController.screenId = 0;
                            return -2;
                        } else {
                            enterMode(0);
                        }
                        break;
                    case -6:
                        // The second page opens only after setState has stored its rows, which
                        // sets HighScores.reserved above 0.
                        if (HighScores.reserved <= 0) {
                            break;
                        }
                        enterMode(2);
                        break;
                }
                break;
            }

            // Second score page: key -6 returns to the main menu and key -7 to the first page.
            case 2: {
                switch (key) {
                    case 1:
                    case 50:
                        cursor--;
                        if (cursor < TextLayout.maxLines) {
                            cursor = TextLayout.maxLines;
                        }
                        TextLayout.moveBack(cursor);
                        break;
                    case 6:
                    case 56:
                        cursor++;
                        if (cursor > itemCount) {
                            cursor = itemCount;
                        }
                        TextLayout.moveSelection(cursor);
                        break;
                    case -6:
                        enterMode(0);
                        break;
                    case -7:
                        enterMode(1);
                        break;
                }
                break;
            }

            // Prompt screen: each key's effect depends on promptKind, and for the timeout prompt
            // (kind 2) also on lastAction.
            case 3: {
                switch (key) {
                    case -6:
                        switch (promptKind) {
                            // Kind 2 comes from the 60000 ms timeout in update. Key -6 gives up:
                            // after a timed-out action 4 it shows the account screen, and after 5
                            // or 9 it leaves online play for screen 8.
                            case 2:
                                switch (lastAction) {
                                    case 4:
                                        enterMode(10);
                                        break;
                                    case 5:
                                    case 9:
                                        BIGPoolMIDP1.onlineService = 0;
                                        ScreenController.screenId = 8;
                                        return -2;
                                    default:
                                        enterMode(0);
                                        break;
                                }
                                break;
                            // Kinds 4 and 8 both leave online play by clearing onlineService and
                            // exiting to screen 8.
                            case 4:
                                BIGPoolMIDP1.onlineService = 0;
                                ScreenController.screenId = 8;
                                return -2;
                            case 8:
                                BIGPoolMIDP1.onlineService = 0;
                                ScreenController.screenId = 8;
                                return -2;
                        }
                        break;
                    case -7:
                        // Key -7 retries or backs out: kind 6 reopens name entry, kinds 8 and 4
                        // send actions 4 and 5, and kind 2 resends the timed-out action when it
                        // was 4, 5 or 9.
                        switch (promptKind) {
                            case 6:
                                enterMode(6);
                                break;
                            // Kind 0 is the empty-table prompt from mode 1; offline it leaves for
                            // screen 0 and returns -1 rather than -2.
                            case 0:
                                if (BIGPoolMIDP1.onlineService == 0) {
                                    ScreenController.screenId = 0;
                                    return -1;
                                } else {
                                    enterMode(0);
                                }
                                break;
                            case 1:
                                enterMode(0);
                                break;
                            case 8:
                                sendAction(4);
                                break;
                            case 4:
                                sendAction(5);
                                break;
                            case 2: {
                                switch (lastAction) {
                                    case 4:
                                    case 5:
                                    case 9:
                                        sendAction(lastAction);
                                        break;
                                    default:
                                        enterMode(0);
                                        break;
                                }
                                break;
                            }
                        }
                        break;
                }
                break;
            }

            // Message screen: up and down use findPrevValid and findNextValid with the index
            // stored by the constructor instead of plain clamping.
            case 5: {
                switch (key) {
                    case 1:
                    case 50:
                        cursor = findPrevValid(Cursor.previousIndex, cursor);
                        TextLayout.moveBack(cursor);
                        break;
                    case 6:
                    case 56:
                        cursor = findNextValid(Cursor.previousIndex, cursor);
                        TextLayout.moveSelection(cursor);
                        break;
                    case -6: {
                        // Key -6 goes back according to the action the message answered: score
                        // requests 2 and 3 return to the table, action 4 leaves for screen 8, and
                        // all others return to the main menu.
                        switch (lastAction) {
                            case 2:
                            case 3:
                                enterMode(1);
                                break;
                            case 4:
                                ScreenController.screenId = 8;
                                return -2;
                            case 5:
                                enterMode(0);
                                break;
                            default:
                                enterMode(0);
                                break;
                        }
                        break;
                    }
                    case -7:
                        // Only a slot-menu result (action 7) lets key -7 return to the slot menu.
                        switch (lastAction) {
                            case 7:
                                enterMode(8);
                                break;
                            default:
                                break;
                        }
                        break;
                }
                break;
            }

            // Name entry; keys 48 to 57 are the key codes of the digits '0' to '9'.
            case 6: {
                // On the second field each digit is appended as typed and any pending multi-tap is
                // dropped, so the multi-tap code below only ever edits inputBuffer.
                if (cursor == 1) {
                    switch (key) {
                        case 48:
                            appendChar(secondBuffer, '0');
                            keyPressTime = -1L;
                            pendingKey = -1;
                            return 1;
                        case 49:
                            appendChar(secondBuffer, '1');
                            keyPressTime = -1L;
                            pendingKey = -1;
                            return 1;
                        case 50:
                            appendChar(secondBuffer, '2');
                            keyPressTime = -1L;
                            pendingKey = -1;
                            return 1;
                        case 51:
                            appendChar(secondBuffer, '3');
                            keyPressTime = -1L;
                            pendingKey = -1;
                            return 1;
                        case 52:
                            appendChar(secondBuffer, '4');
                            keyPressTime = -1L;
                            pendingKey = -1;
                            return 1;
                        case 53:
                            appendChar(secondBuffer, '5');
                            keyPressTime = -1L;
                            pendingKey = -1;
                            return 1;
                        case 54:
                            appendChar(secondBuffer, '6');
                            keyPressTime = -1L;
                            pendingKey = -1;
                            return 1;
                        case 55:
                            appendChar(secondBuffer, '7');
                            keyPressTime = -1L;
                            pendingKey = -1;
                            return 1;
                        case 56:
                            appendChar(secondBuffer, '8');
                            keyPressTime = -1L;
                            pendingKey = -1;
                            return 1;
                        case 57:
                            appendChar(secondBuffer, '9');
                            keyPressTime = -1L;
                            pendingKey = -1;
                            return 1;
                        default:
                    }
                }

                // Keys '0', '1' and '#' type '0', '1' and '_' directly and commit any pending
                // multi-tap character.
                switch (key) {
                    case 48:
                        appendChar(inputBuffer, '0');
                        keyPressTime = -1L;
                        pendingKey = -1;
                        return 1;
                    case 49:
                        appendChar(inputBuffer, '1');
                        keyPressTime = -1L;
                        pendingKey = -1;
                        return 1;
                    case 35:
                        appendChar(inputBuffer, '_');
                        keyPressTime = -1L;
                        pendingKey = -1;
                        return 1;
                    // Key 1 returns to the name field; key 6 below moves to the second field only
                    // for the services paint draws it for.
                    case 1:
                        if (cursor == 1) {
                            cursor--;
                            pendingKey = -1;
                            caretPos = inputBuffer.length();
                        }
                        break;
                    // Keys 5 and 2 are consumed with no effect.
                    case 5:
                    case 2:
                        return 1;
                    case 6:
                        if (cursor == 0 && BIGPoolMIDP1.onlineService != 213 && BIGPoolMIDP1.onlineService != 0) {
                            cursor++;
                            pendingKey = -1;
                            caretPos = secondBuffer.length();
                        }
                        break;
                    // pointerY 22 matches the second value update passes to setPointer while the
                    // active field holds text, so here -7 deletes one character; otherwise, if a
                    // label is shown, it leaves name entry.
                    case -7:
                        if (ScreenController.pointerY == 22) {
                            if (cursor == 0) {
                                inputBuffer.setLength(inputBuffer.length() - 1);
                            } else if (secondBuffer.length() > 0) {
                                secondBuffer.setLength(secondBuffer.length() - 1);
                            }
                            // update overwrites caretPos with the field length on the next frame.
                            caretPos--;
                            keyPressTime = -1L;
                            pendingKey = -1;
                        } else if (ScreenController.pointerY != -1) {
                            if (BIGPoolMIDP1.onlineService != 0) {
                                enterMode(10);
                            } else {
                                ScreenController.screenId = 0;
                                return -1;
                            }
                        }
                        break;
                    case -6:
                    case 8:
                        // Submitting needs a left label, which update shows when the active field
                        // has text or when offline.
                        if (ScreenController.pointerX != -1) {
                            // An empty buffer submits an empty name.
                            userName = inputBuffer.length() > 0 ? inputBuffer.toString() : "";
                            HighScores.playerName = userName;
                            // Only services that show the second field send its text, through
                            // AbstractHost.actionText, before action 4.
                            if (BIGPoolMIDP1.onlineService != 213 && BIGPoolMIDP1.onlineService != 0) {
                                password = secondBuffer.toString();
                                AbstractHost.actionText = password;
                            }
                            // Online the name goes to the host with action 4; offline the score is
                            // inserted and saved, the display arrays rebuilt and the table shown.
                            if (BIGPoolMIDP1.onlineService != 0) {
                                sendAction(4);
                            } else {
                                HighScores.insertEntry();
                                SaveManager.saveGame();
                                loadNames();
                                enterMode(1);
                            }
                        }
                        return 1;
                    // Key '*' commits the pending character without typing anything, so pressing
                    // the same key again starts a new character.
                    case 42:
                        pendingKey = -1;
                        return 1;
                }

                // Multi-tap: a repeated key rewrites the last character. With key 2 (cycle length
                // 4) presses give 'A', 'B', 'C', '2'; the next press exceeds 4, resets the step to
                // 1 and flips the case, giving 'a', 'b', 'c', '2', 'A' and so on.
                if (key == pendingKey) {
                    keyPressTime = System.currentTimeMillis();
                    cycleStep++;
                    // The digit comes from cycleKey, e.g. 7 + '0' gives '7'.
                    if (cycleStep == cycleLength) {
                        currentChar = (char)(cycleKey + '0');
                        inputBuffer.setCharAt(inputBuffer.length() - 1, currentChar);
                    } else if (cycleStep > cycleLength) {
                        cycleStep = 1;
                        upperCase = !upperCase;
                        currentChar = keyChars[cycleKey];
                        if (upperCase) {
                            currentChar += (char) shiftOffset;
                        }
                        inputBuffer.setCharAt(inputBuffer.length() - 1, currentChar);
                    } else {
                        // Between the first press and the digit step the letter simply advances,
                        // since each key's letters are consecutive in ASCII.
                        currentChar++;
                        inputBuffer.setCharAt(inputBuffer.length() - 1, currentChar);
                    }
                } else {
                    // A different key starts a new character; only 2 to 9 have letters, and any
                    // other key is consumed here without typing.
                    switch (key) {
                        case 50:
                            cycleKey = 2;
                            break;
                        case 51:
                            cycleKey = 3;
                            break;
                        case 52:
                            cycleKey = 4;
                            break;
                        case 53:
                            cycleKey = 5;
                            break;
                        case 54:
                            cycleKey = 6;
                            break;
                        case 55:
                            cycleKey = 7;
                            break;
                        case 56:
                            cycleKey = 8;
                            break;
                        case 57:
                            cycleKey = 9;
                            break;
                        default:
                            cycleKey = -1;
                            break;
                    }
                    if (cycleKey == -1) {
                        return 1;
                    }
                    // The first press appends the capital letter, so each new character starts
                    // upper case; the cycle length is read for the key just pressed.
                    pendingKey = key;
                    cycleStep = 1;
                    keyPressTime = System.currentTimeMillis();
                    currentChar = keyChars[cycleKey];
                    currentChar += (char) shiftOffset;
                    upperCase = true;
                    appendChar(inputBuffer, currentChar);
                    cycleLength = keyCycleLengths[cycleKey];
                }
                break;
            }

            // Slot menu: rows follow a heading, hence the + 1 for the layout. Confirming stores
            // the slot counted from the bottom (cursor 0 of 10 rows gives 10, cursor 9 gives 1)
            // and sends action 7.
            case 8: {
                switch (key) {
                    case 1:
                    case 50:
                        cursor--;
                        if (cursor < 0) {
                            cursor = 0;
                        }
                        TextLayout.moveBack(cursor + 1);
                        break;
                    case 6:
                    case 56:
                        cursor++;
                        if (cursor >= itemCount) {
                            cursor = itemCount - 1;
                        }
                        TextLayout.moveSelection(cursor + 1);
                        break;
                    case -7:
                        enterMode(0);
                        break;
                    case -6:
                    case 8:
                    case 53:
                        pendingSlot = itemCount - cursor;
                        sendAction(7);
                        break;
                }
                break;
            }

            // Account screen: navigation returns at once, and confirming acts on the row tag set
            // in enterMode.
            case 10: {
                switch (key) {
                    case 1:
                    case 50:
                        cursor--;
                        if (cursor < 0) {
                            cursor = 0;
                        }
                        TextLayout.moveBack(cursor + 1);
                        return 1;
                    case 6:
                    case 56:
                        cursor++;
                        if (cursor >= itemCount) {
                            cursor = itemCount - 1;
                        }
                        TextLayout.moveSelection(cursor + 1);
                        return 1;
                    case -6:
                    case 8:
                    case 53: {
                        switch (modeKeys[cursor]) {
                            // 230 leaves online play for screen 8, 192 opens name entry, and 217
                            // clears showAccountScreen and leaves for screen 8 keeping the
                            // service.
                            case 230:
                                BIGPoolMIDP1.onlineService = 0;
                                ScreenController.screenId = 8;
                                return -2;
                            case 192:
                                enterMode(6);
                                return 1;
                            case 217:
                                BIGPoolMIDP1.showAccountScreen = false;
                                ScreenController.screenId = 8;
                                return -2;
                        }
                        break;
                    }
                }
                break;
            }
        }
        return 1;
    }

    /**
     * Transitions to a new mode. Mode 4 shows the busy overlay; the others rebuild the screen's items and soft keys.
     */
    private final void enterMode(int newMode) {
        // Mode 4 keeps mode and rows as they are, so paint still draws the previous screen under
        // the overlay; both labels are hidden.
        if (newMode == 4) {
            ScreenController.setPointer(-1, -1);
            busy = true;
            // Actions 3 and 9 are sent from callbacks as follow-up requests, so the timer keeps
            // running and the 60000 ms limit covers the whole chain.
            if (lastAction != 3 && lastAction != 9) {
                idleTime = 0;
            }
            return;
        }

        // Entering any mode other than 4 ends the busy state.
        if (busy) {
            busy = false;
        }
        mode = newMode;
        // Rows, cursor and layout restart for every mode, so each mode's content is rebuilt here.
        itemCount = 0;
        cursor = 0;
        TextLayout.reset(ScreenController.topMargin, TextLayout.lineHeight, 3);
        // bl and br go to ScreenController.setPointer at the end, with -1 hiding a label; cases
        // that return early skip that call.
        int bl = -1;
        // Right soft key unless a mode sets another
        int br = 21;
        switch (mode) {
            // Name entry is pre-filled with the last player name, and the caret sits at 0 until
            // update moves it to the field's end.
            case 6:
                maxLength = 10;
                if (HighScores.playerName != null) {
                    System.out.println("string length: " + inputBuffer.length());
                    inputBuffer = new StringBuffer(HighScores.playerName);
                }
                caretPos = 0;
                blinkTime = System.currentTimeMillis();
                break;
            // Main menu: a heading with the service name, rows tagged 225 and 195, and two more
            // for services 190 and 211; modeKeys[i] tags TextLayout row i + 1.
            case 0: {
                TextLayout.addItem(TextLayout.getString(BIGPoolMIDP1.onlineService), 64);
                modeKeys[itemCount++] = 225;
                TextLayout.addItem(TextLayout.getString(225), 0);
                modeKeys[itemCount++] = 195;
                TextLayout.addItem(TextLayout.getString(195), 0);

                switch (BIGPoolMIDP1.onlineService) {
                    case 190:
                        modeKeys[itemCount++] = -1;
                        TextLayout.addItem(TextLayout.getString(194), 0);
                        modeKeys[itemCount++] = 190;
                        TextLayout.addItem(TextLayout.getString(191), 0);
                        break;
                    case 211:
                        modeKeys[itemCount++] = -1;
                        TextLayout.addItem(TextLayout.getString(194), 0);
                        modeKeys[itemCount++] = 212;
                        TextLayout.addItem(TextLayout.getString(212), 0);
                        break;
                }
                bl = 23;
                break;
            }
            // Online, the visible rows shrink by the lines message 257 wraps to, leaving room for
            // the footer paint draws under the list.
            case 1: {
                TextLayout.setMode(1);
                if (BIGPoolMIDP1.onlineService != 0) {
                    int[] scoreVals = {HighScores.laps, HighScores.losses};
                    int msgLines = TextLayout.wrapText(null, TextLayout.formatArgs(257, scoreVals), TextLayout.wrapWidth);
                    TextLayout.setVisibleLines(TextLayout.maxLines - msgLines);
                }
                cursor = TextLayout.maxLines;

                // With no scores, a prompt is shown instead through a nested enterMode(3).
                if (HighScores.size == 0) {
                    prompt = TextLayout.getString(38);
                    promptKind = 0;
                    enterMode(3);
                } else {
                    TextLayout.addItem(TextLayout.getString(37), 64);
                    for (int i = 0; i < values.length; i++) {
                        // Each row reads rank, a non-breaking space, the cut name and the score,
                        // e.g. "1 ABCDEFG... 500".
                        TextLayout.addItem(Integer.toString(i + 1) + '\u00a0' + names[i] + " " + Integer.toString(values[i]), 0);
                        itemCount++;
                    }
                }

                bl = -1;
                // The label leading to the second page appears only online, once setState has
                // stored that page.
                if (BIGPoolMIDP1.onlineService != 0 && HighScores.reserved != 0) {
                    bl = 235;
                }
                break;
            }
            case 2: {
                TextLayout.setMode(1);
                if (BIGPoolMIDP1.onlineService != 0) {
                    int[] scoreVals = {HighScores.laps, HighScores.losses};
                    int msgLines = TextLayout.wrapText(null, TextLayout.formatArgs(257, scoreVals), TextLayout.wrapWidth);
                    TextLayout.setVisibleLines(TextLayout.maxLines - msgLines);
                }
                cursor = 0;
                TextLayout.setDirty(true);
                TextLayout.addItem(TextLayout.getString(235), 64);

                // Ranks start at HighScores.wins, which setState takes from the first id of the
                // second page; wins of 11 numbers the rows 11, 12, and so on.
                for (int i = 0; i < altValues.length; i++) {
                    TextLayout.addItem(Integer.toString(i + HighScores.wins) + '\u00a0' + altNames[i] + " " + Integer.toString(altValues[i]), 0);
                    itemCount++;
                }
                bl = TextLayout.margin;
                break;
            }
            case 8: {
                TextLayout.addItem(TextLayout.getString(215), 64);
                int firstSelectable;
                // Service 213 gets the five-entry list with the cursor on its first row; others
                // get the ten-entry list, and service 211 starts the cursor on its sixth entry.
                if (BIGPoolMIDP1.onlineService == 213) {
                    for (int i = 0; i < 5; i++) {
                        modeKeys[i] = altMenuIds[i];
                        TextLayout.addItem(TextLayout.getString(altMenuIds[i]), 0);
                        itemCount++;
                    }
                    // menuCodes remembers the list shown so setScreen can map the slot back to its
                    // entry.
                    menuCodes = altMenuIds;
                    firstSelectable = 0;
                } else {
                    for (int i = 0; i < 10; i++) {
                        modeKeys[i] = menuIds[i];
                        TextLayout.addItem(TextLayout.getString(menuIds[i]), 0);
                        itemCount++;
                    }
                    menuCodes = menuIds;
                    firstSelectable = BIGPoolMIDP1.onlineService == 211 ? 5 : 0;
                }
                cursor = firstSelectable;
                bl = 23;
                break;
            }
            // Prompt: the text becomes one heading row. Kinds 8 and 4, and a timeout of action 4,
            // 5 or 9, show both labels 34 and 125 for the choice computeRank handles.
            case 3: {
                TextLayout.setDirty(false);
                if (prompt != null) {
                    TextLayout.addItem(prompt, 64);
                }
                switch (promptKind) {
                    case 8:
                    case 4:
                        bl = 34;
                        br = 125;
                        break;
                    case 2:
                        // A timeout cancels the outstanding host action before offering a retry.
                        AbstractHost.cancelAction();
                        switch (lastAction) {
                            case 4:
                            case 5:
                            case 9:
                                bl = 34;
                                br = 125;
                                break;
                        }
                        break;
                }
                break;
            }
            // Message: the prompt is wrapped over up to maxLines lines. Most actions show only
            // label 34, while a slot-menu result keeps the default right label so key -7 can
            // return to the slot menu.
            case 5: {
                TextLayout.setDirty(false);
                if (prompt != null) {
                    TextLayout.layoutText(prompt, TextLayout.wrapWidth, TextLayout.maxLines);
                }
                switch (lastAction) {
                    case 1:
                    case 2:
                    case 5:
                        bl = 34;
                        br = -1;
                        break;
                    case 4:
                        bl = 34;
                        br = -1;
                        break;
                    case 7:
                        bl = TextLayout.margin;
                        break;
                    case 3:
                        bl = 34;
                        br = -1;
                        break;
                    default:
                        bl = 34;
                        br = -1;
                        break;
                }
                break;
            }
            // Account screen: with a stored name (HighScores.dirty) it offers that name and
            // leaving; otherwise it offers name entry and leaving, and with no name known yet it
            // asks the host at once with action 5.
            case 10: {
                if (HighScores.dirty) {
                    TextLayout.addItem(TextLayout.getString(229), 64);
                    userName = HighScores.playerName;
                    userName.trim();
                    if (userName.length() > 10) {
                        // Names over 10 characters are cut to 6 plus "...", 9 characters in all.
                        userName = userName.substring(0, 6) + "...";
                    }
                    modeKeys[itemCount++] = 217;
                    TextLayout.addItem(TextLayout.formatStrings(217, new String[]{userName}), 0);
                    modeKeys[itemCount++] = 230;
                    TextLayout.addItem(TextLayout.getString(230), 0);
                } else {
                    TextLayout.addItem(TextLayout.getString(228), 64);
                    modeKeys[itemCount++] = 192;
                    TextLayout.addItem(TextLayout.formatArgs(192, new int[]{BIGPoolMIDP1.onlineService}), 0);
                    modeKeys[itemCount++] = 230;
                    TextLayout.addItem(TextLayout.getString(230), 0);
                    if (userName == null) {
                        // The return skips setPointer, leaving the hidden labels enterMode(4) set.
                        sendAction(5);
                        return;
                    }
                }
                bl = 23;
                br = -1;
                break;
            }
            default:
                return;
        }
        ScreenController.setPointer(bl, br);
    }

    // =================================================================
    // Per-frame update
    // =================================================================

    public final void update() {
        // While busy, the limit is checked before this frame's time is added, so the prompt
        // appears on the first frame at or after 60000 ms; with 50 ms frames that is after 1200
        // frames.
        if (busy) {
            if (idleTime >= 60000) {
                prompt = TextLayout.formatArgs(187, new int[]{BIGPoolMIDP1.onlineService});
                promptKind = 2;
                enterMode(3);
            }
            idleTime += Game.frameTime;
            return;
        } else {
            idleTime += Game.frameTime;
            switch (mode) {
                case 6:
                    // A multi-tap character is committed once 1000 ms pass without a repeat, so
                    // the next press of the same key starts a new character.
                    if (keyPressTime != -1L) {
                        long elapsed = System.currentTimeMillis() - keyPressTime;
                        if (elapsed > 1000L) {
                            keyPressTime = -1L;
                            pendingKey = -1;
                        }
                    }

                    if (System.currentTimeMillis() - blinkTime >= 500L) {
                        cursorVisible = !cursorVisible;
                        blinkTime = System.currentTimeMillis();
                    }

                    // Labels follow the active field. With text they are 23 and 22, and 22 makes
                    // key -7 delete; an empty field shows only 21 online, to back out, or only 23
                    // offline.
                    int bottomLeft = -1;
                    int bottomRight = -1;
                    if (cursor == 0) {
                        if (inputBuffer.length() > 0) {
                            bottomLeft = 23;
                            bottomRight = 22;
                        } else if (BIGPoolMIDP1.onlineService != 0) {
                            bottomLeft = -1;
                            bottomRight = 21;
                        } else {
                            bottomLeft = 23;
                            bottomRight = -1;
                        }
                    } else if (secondBuffer.length() > 0) {
                        bottomLeft = 23;
                        bottomRight = 22;
                    } else if (BIGPoolMIDP1.onlineService != 0) {
                        bottomLeft = -1;
                        bottomRight = 21;
                    } else {
                        bottomLeft = 23;
                        bottomRight = -1;
                    }
                    ScreenController.setPointer(bottomLeft, bottomRight);
                    // The caret always sits at the active field's end, the only place where
                    // editing happens.
                    caretPos = (cursor == 0) ? inputBuffer.length() : secondBuffer.length();
                    break;
            }
        }
    }

    // =================================================================
    // Host callbacks
    // =================================================================

    public final void sendText(int laps, String text) {
        // Answer carrying a lap count and a message: the waiting local score is marked done, the
        // count saved, and the message shown in mode 5.
        HighScores.pendingSave = false;
        HighScores.laps = laps;
        SaveManager.saveGame();
        prompt = text;
        enterMode(5);
        AbstractHost.cancelAction();
    }

    /**
     * Shows message 199 as a prompt; promptKind stays as the previous request left it, and that
     * value decides the keys.
     */
    public final void stop() {
        prompt = TextLayout.getString(199);
        enterMode(3);
        AbstractHost.cancelAction();
    }

    /**
     * Handles a table from the host; lastAction tells which table it is.
     */
    public final void setState(IndexTable table) {
        AbstractHost.cancelAction();
        StringBuffer sb = new StringBuffer();
        // Action 2 brings the main score table, with names cut only when longer than 10
        // characters.
        if (lastAction == 2) {
            names = new String[table.count];
            values = new int[table.count];
            for (int i = 0; i < table.count; i++) {
                sb.setLength(0);
                if (table.names[i].length() > 10) {
                    sb.append(table.names[i]);
                    sb.insert(7, "...");
                    sb.setLength(10);
                    names[i] = sb.toString();
                } else {
                    names[i] = table.names[i];
                }
                values[i] = table.sizes[i];
            }
            HighScores.laps = table.major;
            HighScores.size = table.count;
            HighScores.losses = table.stamp;
            // A full table whose major exceeds the tenth id asks for a second page with action 3
            // and returns still busy; that reply comes back through the last branch. Otherwise no
            // second page is kept.
            if (table.count == 10) {
                if (table.major > table.ids[9]) {
                    sendAction(3);
                    return;
                } else {
                    HighScores.reserved = 0;
                }
            }
        } else if (lastAction != 3) {
            HighScores.laps = table.major;
            HighScores.playTime = table.major > 0 ? table.sizes[table.minor] : 0;
            HighScores.losses = table.stamp;
            SaveManager.saveGame();
            enterMode(10);
            return;
        } else {
            // Action 3 brings the second page, numbered from ids[0] through HighScores.wins;
            // reserved records its size and enables key -6 in the table.
            altNames = new String[table.count];
            altValues = new int[table.count];
            for (int i = 0; i < table.count; i++) {
                sb.setLength(0);
                if (table.names[i].length() > 10) {
                    sb.append(table.names[i]);
                    sb.insert(7, "...");
                    sb.setLength(10);
                    altNames[i] = sb.toString();
                } else {
                    altNames[i] = table.names[i];
                }
                altValues[i] = table.sizes[i];
            }
            HighScores.reserved = table.count;
            HighScores.losses = table.stamp;
            HighScores.wins = table.ids[0];
        }
        // Both table branches save and then show the first page.
        SaveManager.saveGame();
        enterMode(1);
    }

    /**
     * After action 9 it falls back to a guest with the kind 4 prompt, offering a retry with action
     * 5 or leaving online play; otherwise it shows message 226 with kind 1, which only key -7
     * closes, returning to the main menu.
     */
    public final void start() {
        if (lastAction == 9) {
            userName = "Guest";
            prompt = TextLayout.formatArgs(187, new int[]{BIGPoolMIDP1.onlineService});
            promptKind = 4;
            enterMode(3);
            AbstractHost.cancelAction();
        } else {
            promptKind = 1;
            prompt = TextLayout.getString(226);
            AbstractHost.cancelAction();
            enterMode(3);
        }
    }

    /**
     * Stores the account name, cut like the score names, and saves it; then it either requests
     * action 9 when playTime is 0 or shows the account screen. It does not call cancelAction,
     * unlike the other callbacks.
     */
    public final void setTitle(String name) {
        StringBuffer sb;
        if (name.length() > 10) {
            sb = new StringBuffer();
            sb.append(name);
            sb.insert(7, "...");
            sb.setLength(10);
            userName = sb.toString();
        } else {
            userName = name;
        }
        HighScores.playerName = userName;
        HighScores.dirty = true;
        SaveManager.saveGame();
        if (HighScores.playTime == 0) {
            sendAction(9);
        } else {
            enterMode(10);
        }
    }

    /**
     * Code -40 continues as guest on the account screen; any other code shows the kind 4 prompt.
     */
    public final void selectItem(int code) {
        AbstractHost.cancelAction();
        if (code == -40) {
            userName = "Guest";
            enterMode(10);
        } else {
            userName = "Guest";
            prompt = TextLayout.formatArgs(187, new int[]{BIGPoolMIDP1.onlineService});
            promptKind = 4;
            enterMode(3);
        }
    }

    /**
     * Shows a message for the chosen menu entry.
     */
    public final void setScreen(int menuIndex) {
        // menuCodes.length - menuIndex undoes the bottom-up slot numbering of mode 8: slot 7 in
        // the ten-entry list reads menuCodes[3], the entry at cursor 3. menuIndex must lie from 1
        // to the list length.
        prompt = TextLayout.formatArgs(198, new int[]{menuCodes[menuCodes.length - menuIndex]});
        AbstractHost.cancelAction();
        enterMode(5);
    }

    /**
     * Shows message 227 with kind 1; key -7 returns to the main menu.
     */
    public final void hideMenu() {
        promptKind = 1;
        prompt = TextLayout.getString(227);
        AbstractHost.cancelAction();
        enterMode(3);
    }

    /**
     * Builds the buddy list text and shows message 196.
     */
    public final void setItems(Vector items) {
        // Joins the strings with ", " after message 196, e.g. elements "a" and "b" give the text
        // of 196 followed by " a, b"; every element must be a String for the cast.
        StringBuffer sb = new StringBuffer();
        Enumeration enumeration;
        if ((enumeration = items.elements()).hasMoreElements()) {
            sb.append((String) enumeration.nextElement());
            while (enumeration.hasMoreElements()) {
                sb.append(", ").append((String) enumeration.nextElement());
            }
        } else {
            sb.append("Your buddy list is empty");
        }
        prompt = TextLayout.getString(196) + " " + sb.toString();
        AbstractHost.cancelAction();
        enterMode(5);
    }

    /**
     * Same as hideMenu but with message 197.
     */
    public final void showMenu() {
        promptKind = 1;
        prompt = TextLayout.getString(197);
        AbstractHost.cancelAction();
        enterMode(3);
    }

    /**
     * Stores the given user name and shows the message.
     */
    public final void showDialog(String text, String msg) {
        // Stores the name as the account, marks it with HighScores.dirty and clears
        // showAccountScreen, so the constructor opens the main menu instead of the account screen;
        // then it shows msg.
        userName = text;
        HighScores.dirty = true;
        SaveManager.saveGame();
        BIGPoolMIDP1.showAccountScreen = false;
        prompt = msg;
        AbstractHost.cancelAction();
        enterMode(5);
    }

    /**
     * A rank from -39 to 0 falls back to guest with message 188 and kind 8, offering a retry with
     * action 4 or leaving; anything else shows the text, or message 187 when it is null, with kind
     * 6, whose key -7 reopens name entry.
     */
    public final void showStatus(String text, int rank) {
        prompt = (text != null) ? text : TextLayout.formatArgs(187, new int[]{BIGPoolMIDP1.onlineService});

        if (rank <= 0 && rank > -40) {
            prompt = TextLayout.formatArgs(188, new int[]{BIGPoolMIDP1.onlineService});
            userName = "Guest";
            promptKind = 8;
        } else {
            promptKind = 6;
        }
        enterMode(3);
        AbstractHost.cancelAction();
    }

    /**
     * Renders the screen in the current mode. Dispatches to specific rendering based on mode.
     */
    public final int paint(Graphics g, int w, int h) {
        // The background image is centred; anchor 3 is HCENTER | VCENTER in MIDP Graphics.
        int cx = w >> 1;
        int cy = h >> 1;
        g.drawImage(ScreenController.images[16], cx, cy, 3);
        int cursorY = 0;
        int cursorX = 10;
        int bufferLineY = 0;

        switch (mode) {
            case 0: {
                // List modes pass cursor + 1 because row 0 is the heading.
                TextLayout.paintItems(g, cursor + 1);
                break;
            }

            case 10: {
                TextLayout.paintItems(g, cursor + 1);
                break;
            }

            // Online, the list is drawn from the given rank and a summary line sits under the last
            // visible row; with laps 0 message 232 is drawn there instead.
            case 1: {
                if (BIGPoolMIDP1.onlineService != 0) {
                    int rank = 0;
                    // In this case mode is 1, so the value passed is HighScores.laps.
                    TextLayout.paintItems(g, (mode == 1) ? HighScores.laps : (HighScores.laps - HighScores.wins + 1));

                    if (HighScores.laps > 0) {
                        TextLayout.drawText(g, TextLayout.formatArgs(257, new int[]{HighScores.laps, HighScores.losses}),
                                ScreenController.halfWidth, ScreenController.contentHeight + TextLayout.lineHeight * TextLayout.maxLines + rank,
                                1);
                    } else {
                        TextLayout.drawText(g, TextLayout.getString(232),
                                ScreenController.halfWidth, ScreenController.contentHeight + TextLayout.lineHeight * TextLayout.maxLines + rank,
                                1);
                    }
                } else {
                    // Offline the table is painted from HighScores.wins.
                    TextLayout.paintItems(g, HighScores.wins);
                }
                break;
            }

            case 2: {
                if (BIGPoolMIDP1.onlineService != 0) {
                    int rank = 0;
                    // Here mode is 2, so the value is laps - wins + 1; laps 15 and wins 11 give 5.
                    TextLayout.paintItems(g, (mode == 1) ? HighScores.laps : (HighScores.laps - HighScores.wins + 1));

                    if (HighScores.laps > 0) {
                        TextLayout.drawText(g, TextLayout.formatArgs(257, new int[]{HighScores.laps, HighScores.losses}),
                                ScreenController.halfWidth, ScreenController.contentHeight + TextLayout.lineHeight * TextLayout.maxLines + rank,
                                1);
                    } else {
                        TextLayout.drawText(g, TextLayout.getString(232),
                                ScreenController.halfWidth, ScreenController.contentHeight + TextLayout.lineHeight * TextLayout.maxLines + rank,
                                1);
                    }
                } else {
                    TextLayout.paintItems(g, HighScores.wins);
                }
                break;
            }

            // Messages paint the wrapped text laid out by enterMode(5).
            case 5: {
                TextLayout.paintAll(g, ScreenController.topMargin);
                break;
            }

            case 3: {
                TextLayout.paintItems(g, cursor + 1);
                break;
            }

            case 8: {
                TextLayout.paintItems(g, cursor + 1);
                break;
            }

            // Name entry: a title chosen by service, label 36, then a filled bar with the name
            // drawn one character at a time, so each advance comes from charWidth.
            case 6: {
                cursorY = 0;
                cursorX = 0;
                int topY = ScreenController.contentHeight;
                if (BIGPoolMIDP1.onlineService == 0) {
                    TextLayout.drawStringById(g, 111, cx, ScreenController.topMargin, 1);
                } else {
                    TextLayout.drawStringById(g, 218, cx, ScreenController.topMargin, 1);
                }

                TextLayout.drawStringIdSimple(g, 36, cursorX, topY);
                bufferLineY = topY + TextLayout.lineHeight;
                g.setColor(13158);
                g.fillRect(0, bufferLineY, w, TextLayout.lineHeight);
                cursorX = 10;

                for (int i = 0; i < inputBuffer.length(); i++) {
                    char[] ch;
                    // While a multi-tap is pending, the character just before the caret, the one
                    // being cycled, is highlighted.
                    if (i == caretPos - 1 && cursor == 0 && keyPressTime != -1L) {
                        TextLayout.setSelected(true);
                        ch = new char[]{inputBuffer.charAt(i)};
                        TextLayout.drawChars(g, ch, 1, cursorX, bufferLineY + cursorY, 17);
                        TextLayout.setSelected(false);
                    } else {
                        ch = new char[]{inputBuffer.charAt(i)};
                        TextLayout.drawChars(g, ch, 1, cursorX, bufferLineY + cursorY, 17);
                    }
                    cursorX += TextLayout.charWidth(ch[0]);
                }

                int caretY = bufferLineY;
                int caretX = cursorX;

                // The second field is drawn two lines lower, for the same services whose key 6 can
                // reach it.
                if (BIGPoolMIDP1.onlineService != 213 && BIGPoolMIDP1.onlineService != 0) {
                    bufferLineY += TextLayout.lineHeight * 2;
                    TextLayout.drawStringIdSimple(g, 219, 0, bufferLineY);

                    bufferLineY += TextLayout.lineHeight;
                    cursorX = 10;
                    g.setColor(13158);
                    g.fillRect(0, bufferLineY, w, TextLayout.lineHeight);

                    for (int i = 0; i < secondBuffer.length(); i++) {
                        char[] ch;
                        if (i == caretPos && cursor == 1) {
                            TextLayout.setSelected(true);
                            ch = new char[]{secondBuffer.charAt(i)};
                            TextLayout.drawChars(g, ch, 1, cursorX, bufferLineY + cursorY, 17);
                            TextLayout.setSelected(false);
                        } else {
                            ch = new char[]{secondBuffer.charAt(i)};
                            TextLayout.drawChars(g, ch, 1, cursorX, bufferLineY + cursorY, 17);
                        }
                        cursorX += TextLayout.charWidth(ch[0]);
                    }

                    // The caret follows the active field.
                    if (cursor == 1) {
                        caretY = bufferLineY;
                        caretX = cursorX;
                    }
                }
                // The caret bar appears only when no character is being cycled and the blink phase
                // is on.
                if (keyPressTime == -1L && cursorVisible) {
                    g.setColor(16777184);
                    g.fillRect(caretX, caretY, 2, TextLayout.lineHeight);
                }
            }
        }

        // The busy overlay is drawn on top: a framed box, message 121, and a bar along its bottom
        // that grows with idleTime; 30000 ms gives 140 * 30000 / 60000 = 70 pixels.
        if (busy) {
            g.setColor(16777184);
            g.fillRect(cx - 70, cy - 35, 140, 70);
            g.setColor(0);
            g.fillRect(cx - 67, cy - 32, 134, 64);
            g.setColor(16711731);
            g.fillRect(cx - 70, cy + 32, 140 * idleTime / 60000, 3);
            cursorY = cy - TextLayout.lineHeight * 2;
            TextLayout.setSelected(false);
            TextLayout.drawStringById(g, 121, cx, cursorY, 1);
        }

        return 1;
    }
}
