/*
 * Drives an online login and server-request screen on top of SequenceScreen's command and sequence
 * machinery. dispatchEvent turns command codes into background ServerTask requests, each preceded
 * by handleNameEntry's waiting dialog, or into a lobby address launch or a guest login. A result
 * comes back through the static showResult, which pops the return stack, shows messageBuffer in a
 * dialog and stores pendingTarget and pendingCode. update then waits for a key in state 81 and
 * moves on to the login form, a sequence or a command. currentCommand selects what update and
 * render do, and the form state 83 edits entryBuffer and scratchBuffer with a blinking cursor.
 */
package game.ui;

import com.ixtatec.jewelq2.JewelQuest2;

import javax.microedition.lcdui.Graphics;

public final class LoginScreen extends SequenceScreen {

    /**
     * Set to the screen built most recently, so static code can reach the live instance.
     */
    public static LoginScreen instance;
    /**
     * Decides what update does once the result dialog is dismissed: 31 opens the login form, any
     * other non-negative value is a sequence to load, and a negative value runs pendingCode as a
     * command. State 46 also loads it as a sequence on a key press.
     */
    public static int pendingTarget;
    /**
     * Command run from state 81 when pendingTarget is negative.
     */
    public static int pendingCode;
    /**
     * True while the form edits entryBuffer, false while it edits scratchBuffer; render puts the
     * cursor on the matching field.
     */
    private boolean editingFirst = true;
    /**
     * Cursor blink phase, flipped by update every sixth frame in state 83 and forced on when the
     * active field changes.
     */
    private boolean cursorVisible = false;
    /**
     * Frames since the last blink flip, counted from 0 up to 6.
     */
    private int blinkCounter2 = 0;

    public LoginScreen() {
        instance = this;
    }

    /**
     * Superclass handling runs first, and the splash flag is then cleared after every command,
     * including the ones this class runs itself.
     */
    public final void runCommand(int i) {
        super.runCommand(i);
        GameEngine.showingSplash = false;
    }

    /**
     * Superclass handling always runs before the cases below; codes not listed get no extra work
     * here.
     */
    public final void dispatchEvent(int cmd, int param) {
        super.dispatchEvent(cmd, param);
        switch (cmd) {
            // Jumps straight to the state given by param instead of running it as a command, and
            // resets the soft keys so that slot 1 holds state 0.
            case 17: {
                GameEngine.needsRepaint = true;
                currentCommand = param;
                InputHandler.clearSoftStates();
                InputHandler.setSoftState(0, 1);
                break;
            }

            // Unlike codes 18 and 12, this path clears the soft keys once more after the request
            // thread is started.
            case 19: {
                handleNameEntry();
                new ServerTask(cmd, null, null, 0).start();
                InputHandler.clearSoftStates();
                break;
            }

            // Same request as code 12, but with GameEngine.reservedCounter as the numeric argument
            // in place of 0.
            case 18: {
                handleNameEntry();
                new ServerTask(cmd, null, null, GameEngine.reservedCounter).start();
                break;
            }

            case 12: {
                handleNameEntry();
                new ServerTask(cmd, null, null, 0).start();
                break;
            }

            // Builds the lobby address by joining two application properties, opens it and quits.
            // An absent property is null, which StringBuffer.append writes as the text "null".
            case 10: {
                StringBuffer sb;
                (sb = new StringBuffer()).append(JewelQuest2.instance.getAppProperty("PCS-Game-Lobby-URI"));
                sb.append(JewelQuest2.instance.getAppProperty("PCS-Game-Main"));
                InputHandler.openUrl(sb.toString());
                GameEngine.exitGame();
                break;
            }

            // Guest login runs on this thread with no waiting dialog, before command 1 runs.
            case 15: {
                ServerTask.loginAsGuest();
                runCommand(1);
                break;
            }

            // Sends the current contents of both form buffers, the same request update sends when
            // the form is submitted.
            case 14: {
                handleNameEntry();
                new ServerTask(cmd, entryBuffer.toString(), scratchBuffer.toString(), 0).start();
                break;
            }

            // Before the request, records this entry's choice from sequenceData (four values per
            // entry, starting at offset 7) and pushes sequenceData[0] as a return point. stackTop
            // indexes the top entry and -1 means empty, so from -1 the push writes returnStack[0];
            // showResult's retPops or the back key in state 4 later drop it.
            case 11: {
                lastSelection = sequenceData[7 + seqIndex * 4 + 0];
                stackTop++;
                returnStack[stackTop] = sequenceData[0];
                handleNameEntry();
                new ServerTask(cmd, null, null, param).start();
                break;
            }
        }
    }

    /**
     * messageBuffer must already hold the text, since it is shown unchanged. Entries are popped
     * only by lowering stackTop. The dialog is 50 pixels narrower and shorter than image 62 when
     * that is loaded, else the screen: a 240x320 image gives 190x270. State 81 keeps the dialog up
     * until a key press, which update handles with pendingTarget and pendingCode.
     */
    public static void showResult(int code, int target, int retPops) {
        stackTop -= retPops;
        GameEngine.fullRepaint = true;
        int sw = GameEngine.screenWidth;
        int sh = GameEngine.screenHeight;
        if (GameEngine.images[62] != null) {
            sw = GameEngine.images[62].getWidth();
            sh = GameEngine.images[62].getHeight();
        }

        GameEngine.showDialog(46, 107, sw - 50, sh - 50, messageBuffer, false, false, false);
        currentCommand = 81;
        pendingTarget = target;
        pendingCode = code;
        InputHandler.setSoftState(3, 0);
        GameEngine.needsRepaint = true;
        GameEngine.clearScreen = true;
    }

    /**
     * Shows the waiting dialog that comes before every server request here: runs command 45, whose
     * state update leaves to the superclass, replaces messageBuffer with text 75 and sizes the
     * dialog as showResult does.
     */
    public final void handleNameEntry() {
        runCommand(45);
        messageBuffer.setLength(0);
        messageBuffer.append(GameEngine.mainFont.getText(75));
        int sw = GameEngine.screenWidth;
        int sh = GameEngine.screenHeight;
        if (GameEngine.images[62] != null) {
            sw = GameEngine.images[62].getWidth();
            sh = GameEngine.images[62].getHeight();
        }

        GameEngine.showDialog(46, 107, sw - 50, sh - 50, messageBuffer, false, false, false);
        InputHandler.clearSoftStates();
        GameEngine.needsRepaint = true;
    }

    /**
     * One frame of the state machine keyed on currentCommand; the first call also runs start2
     * once.
     */
    public final void update() {
        if (!initialized) {
            start2();
            initialized = true;
        }

        // Result dialog: advances it each frame and, on the confirm key, acts on pendingTarget.
        if (currentCommand == 81) {
            GameEngine.stepDialog(false, false);
            if (InputHandler.isKeyHeld(131088) != 0) {
                // 31 is tested before the non-negative case, so it opens the form rather than
                // loading sequence 31.
                if (pendingTarget == 31) {
                    GameEngine.needsRepaint = true;
                    GameEngine.clearScreen = true;
                    currentCommand = 83;
                    InputHandler.clearSoftStates();
                    InputHandler.setSoftState(0, 1);
                } else if (pendingTarget >= 0) {
                    currentCommand = 4;
                    loadSequence(pendingTarget);
                    GameEngine.needsRepaint = true;
                    GameEngine.clearScreen = true;
                } else {
                    runCommand(pendingCode);
                }

                return;
            }
        } else if (currentCommand == 83) {
            if (InputHandler.getSoftState(0) != 3) {
                if (entryBuffer.length() > 0) {
                    InputHandler.setSoftState(3, 0);
                    GameEngine.needsRepaint = true;
                }
            } else if (entryBuffer.length() <= 0) {
                InputHandler.setSoftState(-1, 0);
                GameEngine.needsRepaint = true;
            }

            // Leaves the form for sequence 23, but only when not paused and soft slot 1 is in
            // state 0.
            if (InputHandler.isKeyHeld(262144) != 0 && !paused && InputHandler.getSoftState(1) == 0) {
                runCommand(4);
                loadSequence(23);
                return;
            }

            // Six frames on, six frames off.
            ++blinkCounter2;
            if (blinkCounter2 == 6) {
                blinkCounter2 = 0;
                cursorVisible = !cursorVisible;
            }

            // keyRepeatTimer only counts down from a non-negative value, so -1 is its idle value;
            // dropping below zero clears selectedChar.
            if (keyRepeatTimer >= 0) {
                --keyRepeatTimer;
                if (keyRepeatTimer < 0) {
                    selectedChar = -1;
                }
            }

            // The first field takes up to 15 characters, in key mode 2 for operators 1, 2 and 3
            // and mode 0 for the rest; the second takes up to 10 in mode 1.
            if (editingFirst) {
                maxEntryLength = 15;
                if (ServerTask.operatorId != 2 && ServerTask.operatorId != 1 && ServerTask.operatorId != 3) {
                    keyMode = 0;
                } else {
                    keyMode = 2;
                }

                handleTextInput(entryBuffer);
            } else {
                maxEntryLength = 10;
                keyMode = 1;
                handleTextInput(scratchBuffer);
            }

            // Submitting needs a non-empty entryBuffer, while scratchBuffer may be empty; the
            // request matches the one dispatchEvent sends for code 14.
            if (InputHandler.isKeyHeld(268566528) != 0 && !paused && entryBuffer.length() > 0) {
                handleNameEntry();
                new ServerTask(14, entryBuffer.toString(), scratchBuffer.toString(), 0).start();
            }

            // Field switching is off for operator 3, whose form shows only the first field. After
            // a toggle the cursor restarts visible, and soft slot 1 shows 219 if the newly active
            // buffer has text, else 0, each set only when it differs.
            if (InputHandler.isKeyHeld(3145728) != 0 && !paused && ServerTask.operatorId != 3) {
                editingFirst = !editingFirst;
                cursorVisible = true;
                blinkCounter2 = 0;
                GameEngine.needsRepaint = true;
                if (editingFirst) {
                    if (entryBuffer.length() > 0) {
                        if (InputHandler.getSoftState(1) != 219) {
                            InputHandler.setSoftState(219, 1);
                        }
                    } else if (InputHandler.getSoftState(1) != 0) {
                        InputHandler.setSoftState(0, 1);
                    }
                } else if (scratchBuffer.length() > 0) {
                    if (InputHandler.getSoftState(1) != 219) {
                        InputHandler.setSoftState(219, 1);
                    }
                } else if (InputHandler.getSoftState(1) != 0) {
                    InputHandler.setSoftState(0, 1);
                }

                return;
            }
        } else {
            // Waiting state set up by handleNameEntry: the superclass alone handles it.
            if (currentCommand == 45) {
                super.update();
                return;
            }

            // High-score view: keeps soft slot 0 at state 3 and, on the key, loads pendingTarget
            // as a sequence.
            if (currentCommand == 46) {
                if (InputHandler.getSoftState(0) != 3) {
                    InputHandler.setSoftState(3, 0);
                    GameEngine.needsRepaint = true;
                }

                if (InputHandler.isKeyHeld(268570624) != 0 && !paused) {
                    currentCommand = 4;
                    loadSequence(pendingTarget);
                    return;
                }
            } else {
                // Any other state runs the superclass update first. In state 4 the back key pops
                // and loads the top return point when soft slot 0 is 0 and the stack is not empty;
                // when soft slot 1 is 19, one more entry is dropped without loading it.
                super.update();
                if (currentCommand == 4 && InputHandler.isKeyHeld(131072) != 0) {
                    if (InputHandler.getSoftState(0) == 0 && stackTop >= 0) {
                        loadSequence(returnStack[stackTop]);
                        --stackTop;
                    }

                    if (InputHandler.getSoftState(1) == 19) {
                        --stackTop;
                    }
                }
            }
        }

    }

    /**
     * The superclass draws first; each state then draws over it.
     */
    public final void render(Graphics g) {
        super.render(g);
        if (currentCommand == 81) {
            paintBackground(g);
            paintOverlay(g);
            GameEngine.drawDialog(g);
        } else if (currentCommand == 43) {
            int w = GameEngine.mainFont.measureText(79);
            // Subtraction binds tighter than >>, so x is (screenWidth - w) / 2, e.g. 70 for a
            // 240-wide screen and a 100-wide label; the player name reuses the label's x.
            GameEngine.mainFont.drawTextRight(g, GameEngine.screenWidth - w >> 1, 30, 79);
            GameEngine.mainFont.drawWrapped(g, GameEngine.screenWidth - w >> 1, 50, ServerTask.playerName);
        } else if (currentCommand == 83) {
            paintLoginForm(g);
        } else if (currentCommand == 46) {
            paintBackground(g);
            paintOverlay(g);
            paintHighScores(g);
        } else if (currentCommand == 45 && !transitioning && !GameEngine.clearScreen) {
            paintBackground(g);
            paintOverlay(g);
            GameEngine.drawDialog(g);
        }

    }

    /**
     * Draws the score panel in a fixed 232x165 box at (4, 80), and nothing while paused. With no
     * local scores it draws only the dialog outside LevelBoard; inside LevelBoard it falls through
     * to just the border and title.
     */
    public static void paintHighScores(Graphics g) {
        if (!paused) {
            if (ServerTask.localScores.count <= 0) {
                if (!(GameEngine.currentScene instanceof LevelBoard)) {
                    GameEngine.drawDialog(g);
                    return;
                }
            } else {
                GameEngine.mainFont.wrapWidth = GameEngine.screenWidth;
                g.setColor(0);
                g.fillRect(4, 80, 232, 165);
                g.setColor(6174210);

                int row;
                // Stripes at y 120, 150 and 180 lie under every other row, the rows being 15
                // pixels apart from y 118.
                for (row = 1; row <= 3; ++row) {
                    g.fillRect(4, 88 + row * 2 * 15 + 2, 232, 15);
                }

                StringBuffer name = new StringBuffer();
                StringBuffer pos = new StringBuffer();
                StringBuffer score = new StringBuffer();

                // Each row shows its rank, the name, and the score right-aligned to x 232, with
                // the name cut to fit between. With a 40-wide score, 8-wide rank and 4-wide space,
                // nameAvail is 192, nx ends at 8 + 8 + 4 = 20 and the name gets 172 pixels; nx is
                // advanced inside the call's argument.
                for (row = 0; row < ServerTask.localScores.count; ++row) {
                    pos.setLength(0);
                    pos.append(row + 1);
                    name.setLength(0);
                    int s = ServerTask.localScores.scores[row];
                    name.append(ServerTask.localScores.names[row]);
                    score.setLength(0);
                    score.append(s);
                    int nameAvail = 232 - GameEngine.mainFont.measureBuffer(score);
                    int nx = 8;
                    nx += GameEngine.mainFont.measureBuffer(pos);
                    name = truncateToWidthStr(name, nameAvail - (nx += GameEngine.mainFont.measureString("\u00a0")), "...");
                    GameEngine.mainFont.drawWrapped(g, 8, 88 + (row + 2) * 15 + 0, pos);
                    GameEngine.mainFont.drawWrapped(g, 8 + GameEngine.mainFont.measureBuffer(pos) + GameEngine.mainFont.measureString("\u00a0"), 88 + (row + 2) * 15 + 0, name);
                    GameEngine.mainFont.drawWrapped(g, 232 - GameEngine.mainFont.measureBuffer(score), 88 + (row + 2) * 15 + 0, score);
                }

                // The player's own online entry goes on a separate line at y 221 under text 109,
                // only when the online list is non-empty and holds the player's index. Inside
                // LevelBoard, rank and score become ServerTask.scoreResult and the current
                // LevelBoard.score, while the name still comes from the online list.
                if (ServerTask.remoteScores.count != 0 && ServerTask.remoteScores.ownIndex != -1) {
                    pos.setLength(0);
                    pos.append(ServerTask.remoteScores.rank);
                    name.setLength(0);
                    int s = ServerTask.remoteScores.scores[ServerTask.remoteScores.ownIndex];
                    name.append(ServerTask.remoteScores.names[ServerTask.remoteScores.ownIndex]);
                    score.setLength(0);
                    score.append(s);
                    if (GameEngine.currentScene instanceof LevelBoard) {
                        pos.setLength(0);
                        pos.append(ServerTask.scoreResult);
                        score.setLength(0);
                        score.append(LevelBoard.score);
                    }

                    int nameAvail = 232 - GameEngine.mainFont.measureBuffer(score);
                    int nx = 8;
                    nx += GameEngine.mainFont.measureBuffer(pos);
                    StringBuffer nameStr = truncateToWidthStr(name, nameAvail - (nx += GameEngine.mainFont.measureString("\u00a0")), "...");
                    GameEngine.mainFont.drawTextRight(g, GameEngine.screenWidth - GameEngine.mainFont.measureText(109) >> 1, 208, 109);
                    GameEngine.mainFont.drawWrapped(g, 8, 221, pos);
                    GameEngine.mainFont.drawWrapped(g, 8 + GameEngine.mainFont.measureBuffer(pos) + GameEngine.mainFont.measureString("\u00a0"), 221, nameStr);
                    GameEngine.mainFont.drawWrapped(g, 232 - GameEngine.mainFont.measureBuffer(score), 221, score);
                }
            }

            // Border and title are drawn after the rows, so they sit on top of them.
            g.setColor(10066329);
            g.drawRect(4, 80, 231, 164);
            GameEngine.mainFont.drawTextRight(g, GameEngine.screenWidth - GameEngine.mainFont.measureText(120) >> 1, 88, 120);
        }
    }

    /**
     * Draws the form: labels at y 104 and 126, each with its field box one text line plus 6 pixels
     * lower, and both texts centred. The first field is always shown; the second only when the
     * operator is not 3, drawn as typed without shortening.
     */
    private void paintLoginForm(Graphics g) {
        int nameLabelY = 104 + GameEngine.mainFont.lineHeight + 6;
        int passLabelY = 126 + GameEngine.mainFont.lineHeight + 6;
        byte spacing = 4;
        int fieldW = GameEngine.screenWidth - 8;
        g.setColor(0);
        g.fillRect(4, nameLabelY + 0, fieldW, GameEngine.mainFont.lineHeight);
        g.setColor(9043968);
        g.drawRect(4, nameLabelY + 0, fieldW, GameEngine.mainFont.lineHeight);
        int w = GameEngine.mainFont.measureText(108);
        GameEngine.mainFont.drawTextRight(g, GameEngine.screenWidth - w >> 1, 88, 108);
        w = GameEngine.mainFont.measureText(78);
        GameEngine.mainFont.drawTextRight(g, GameEngine.screenWidth - w >> 1, 104, 78);
        StringBuffer name;
        int nameW;
        int start;
        nameW = GameEngine.mainFont.measureBuffer(entryBuffer);
        (name = new StringBuffer()).append(entryBuffer.toString());
        // The first check measures the full text; once it is too wide, each pass shows "..." plus
        // the text from start, and start begins at 1 so the first cut already drops one character.
        start = 1;
        // Drop leading characters behind "..." until the name fits the field
        while (nameW + spacing + 1 > fieldW - 1) {
            name.setLength(0);
            name.append("...");
            name.append(entryBuffer.toString().substring(start, entryBuffer.length()));
            nameW = GameEngine.mainFont.measureBuffer(name);
            start++;
        }

        GameEngine.mainFont.drawWrapped(g, GameEngine.screenWidth - nameW >> 1, nameLabelY, name);
        if (ServerTask.operatorId != 3) {
            g.setColor(0);
            g.fillRect(4, passLabelY + 0, fieldW, GameEngine.mainFont.lineHeight);
            g.setColor(9043968);
            g.drawRect(4, passLabelY + 0, fieldW, GameEngine.mainFont.lineHeight);
            w = GameEngine.mainFont.measureText(81);
            GameEngine.mainFont.drawTextRight(g, GameEngine.screenWidth - w >> 1, 126, 81);
            int passW = GameEngine.mainFont.measureBuffer(scratchBuffer);
            GameEngine.mainFont.drawWrapped(g, GameEngine.screenWidth - passW >> 1, passLabelY, scratchBuffer);
        }

        int activeW;
        int activeY;
        // The cursor sits just right of the active field's centred text, at half the screen plus
        // half the text width, using the shortened name when it was cut.
        if (editingFirst) {
            activeW = GameEngine.mainFont.measureBuffer(name);
            activeY = nameLabelY;
        } else {
            activeW = GameEngine.mainFont.measureBuffer(scratchBuffer);
            activeY = passLabelY;
        }

        if (cursorVisible) {
            g.fillRect((GameEngine.screenWidth >> 1) + (activeW >> 1), activeY, 5, GameEngine.mainFont.lineHeight);
        }

    }
}
