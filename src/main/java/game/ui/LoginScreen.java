package game.ui;

import com.ixtatec.jewelq2.JewelQuest2;

import javax.microedition.lcdui.Graphics;

public final class LoginScreen extends SequenceScreen {

    public static LoginScreen instance;
    public static int pendingTarget;
    public static int pendingCode;
    private boolean editingFirst = true;
    private boolean cursorVisible = false;
    private int blinkCounter2 = 0;

    public LoginScreen() {
        instance = this;
    }

    public final void runCommand(int i) {
        super.runCommand(i);
        GameScreen2.showingSplash = false;
    }

    public final void dispatchEvent(int cmd, int param) {
        super.dispatchEvent(cmd, param);
        switch (cmd) {
            case 17: {
                GameScreen2.needsRepaint = true;
                screenState = param;
                InputHandler.resetInput();
                InputHandler.setSoftKey(0, 1);
                break;
            }

            case 19: {
                handleNameEntry();
                new ServerTask(cmd, null, null, 0).start();
                InputHandler.resetInput();
                break;
            }

            case 18: {
                handleNameEntry();
                new ServerTask(cmd, null, null, GameScreen2.reserved).start();
                break;
            }

            case 12: {
                handleNameEntry();
                new ServerTask(cmd, null, null, 0).start();
                break;
            }

            case 10: {
                StringBuffer sb;
                (sb = new StringBuffer()).append(JewelQuest2.instance.getAppProperty("PCS-Game-Lobby-URI"));
                sb.append(JewelQuest2.instance.getAppProperty("PCS-Game-Main"));
                InputHandler.openUrl(sb.toString());
                GameScreen2.exitApp();
                break;
            }

            case 15: {
                ServerTask.loginAsGuest();
                runCommand(1);
                break;
            }

            case 14: {
                handleNameEntry();
                new ServerTask(cmd, entryBuffer.toString(), scratchBuffer.toString(), 0).start();
                break;
            }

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

    public static void showResult(int code, int target, int retPops) {
        stackTop -= retPops;
        GameScreen2.fullRepaint = true;
        int sw = GameScreen2.screenWidth;
        int sh = GameScreen2.screenHeight;
        if (GameScreen2.images[62] != null) {
            sw = GameScreen2.images[62].getWidth();
            sh = GameScreen2.images[62].getHeight();
        }

        GameScreen2.showDialog(46, 107, sw - 50, sh - 50, messageBuffer, false, false, false);
        screenState = 81;
        pendingTarget = target;
        pendingCode = code;
        InputHandler.setSoftKey(3, 0);
        GameScreen2.needsRepaint = true;
        GameScreen2.clearScreen = true;
    }

    public final void handleNameEntry() {
        runCommand(45);
        messageBuffer.setLength(0);
        messageBuffer.append(GameScreen2.mainFont.getText(75));
        int sw = GameScreen2.screenWidth;
        int sh = GameScreen2.screenHeight;
        if (GameScreen2.images[62] != null) {
            sw = GameScreen2.images[62].getWidth();
            sh = GameScreen2.images[62].getHeight();
        }

        GameScreen2.showDialog(46, 107, sw - 50, sh - 50, messageBuffer, false, false, false);
        InputHandler.resetInput();
        GameScreen2.needsRepaint = true;
    }

    public final void update() {
        if (!initialized) {
            start2();
            initialized = true;
        }

        if (screenState == 81) {
            GameScreen2.stepDialog(false, false);
            if (InputHandler.keyPressed(131088) != 0) {
                if (pendingTarget == 31) {
                    GameScreen2.needsRepaint = true;
                    GameScreen2.clearScreen = true;
                    screenState = 83;
                    InputHandler.resetInput();
                    InputHandler.setSoftKey(0, 1);
                } else if (pendingTarget >= 0) {
                    screenState = 4;
                    loadSequence(pendingTarget);
                    GameScreen2.needsRepaint = true;
                    GameScreen2.clearScreen = true;
                } else {
                    runCommand(pendingCode);
                }

                return;
            }
        } else if (screenState == 83) {
            if (InputHandler.getSoftKey(0) != 3) {
                if (entryBuffer.length() > 0) {
                    InputHandler.setSoftKey(3, 0);
                    GameScreen2.needsRepaint = true;
                }
            } else if (entryBuffer.length() <= 0) {
                InputHandler.setSoftKey(-1, 0);
                GameScreen2.needsRepaint = true;
            }

            if (InputHandler.keyPressed(262144) != 0 && !paused && InputHandler.getSoftKey(1) == 0) {
                runCommand(4);
                loadSequence(23);
                return;
            }

            ++blinkCounter2;
            if (blinkCounter2 == 6) {
                blinkCounter2 = 0;
                cursorVisible = !cursorVisible;
            }

            if (keyRepeatTimer >= 0) {
                --keyRepeatTimer;
                if (keyRepeatTimer < 0) {
                    selectedChar = -1;
                }
            }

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

            if (InputHandler.keyPressed(268566528) != 0 && !paused && entryBuffer.length() > 0) {
                handleNameEntry();
                new ServerTask(14, entryBuffer.toString(), scratchBuffer.toString(), 0).start();
            }

            if (InputHandler.keyPressed(3145728) != 0 && !paused && ServerTask.operatorId != 3) {
                editingFirst = !editingFirst;
                cursorVisible = true;
                blinkCounter2 = 0;
                GameScreen2.needsRepaint = true;
                if (editingFirst) {
                    if (entryBuffer.length() > 0) {
                        if (InputHandler.getSoftKey(1) != 219) {
                            InputHandler.setSoftKey(219, 1);
                        }
                    } else if (InputHandler.getSoftKey(1) != 0) {
                        InputHandler.setSoftKey(0, 1);
                    }
                } else if (scratchBuffer.length() > 0) {
                    if (InputHandler.getSoftKey(1) != 219) {
                        InputHandler.setSoftKey(219, 1);
                    }
                } else if (InputHandler.getSoftKey(1) != 0) {
                    InputHandler.setSoftKey(0, 1);
                }

                return;
            }
        } else {
            if (screenState == 45) {
                super.update();
                return;
            }

            if (screenState == 46) {
                if (InputHandler.getSoftKey(0) != 3) {
                    InputHandler.setSoftKey(3, 0);
                    GameScreen2.needsRepaint = true;
                }

                if (InputHandler.keyPressed(268570624) != 0 && !paused) {
                    screenState = 4;
                    loadSequence(pendingTarget);
                    return;
                }
            } else {
                super.update();
                if (screenState == 4 && InputHandler.keyPressed(131072) != 0) {
                    if (InputHandler.getSoftKey(0) == 0 && stackTop >= 0) {
                        loadSequence(returnStack[stackTop]);
                        --stackTop;
                    }

                    if (InputHandler.getSoftKey(1) == 19) {
                        --stackTop;
                    }
                }
            }
        }

    }

    public final void render(Graphics g) {
        super.render(g);
        if (screenState == 81) {
            paintBackground(g);
            paintOverlay(g);
            GameScreen2.drawDialog(g);
        } else if (screenState == 43) {
            int w = GameScreen2.mainFont.measureText(79);
            GameScreen2.mainFont.drawText(g, GameScreen2.screenWidth - w >> 1, 30, 79);
            GameScreen2.mainFont.drawText(g, GameScreen2.screenWidth - w >> 1, 50, ServerTask.playerName);
        } else if (screenState == 83) {
            paintLoginForm(g);
        } else if (screenState == 46) {
            paintBackground(g);
            paintOverlay(g);
            paintHighScores(g);
        } else if (screenState == 45 && !transitioning && !GameScreen2.clearScreen) {
            paintBackground(g);
            paintOverlay(g);
            GameScreen2.drawDialog(g);
        }

    }

    public static void paintHighScores(Graphics g) {
        if (!paused) {
            if (ServerTask.localScores.count <= 0) {
                if (!(GameScreen2.currentScene instanceof LevelBoard)) {
                    GameScreen2.drawDialog(g);
                    return;
                }
            } else {
                GameScreen2.mainFont.wrapWidth = GameScreen2.screenWidth;
                g.setColor(0);
                g.fillRect(4, 80, 232, 165);
                g.setColor(6174210);

                int row;
                for (row = 1; row <= 3; ++row) {
                    g.fillRect(4, 88 + row * 2 * 15 + 2, 232, 15);
                }

                StringBuffer name = new StringBuffer();
                StringBuffer pos = new StringBuffer();
                StringBuffer score = new StringBuffer();

                for (row = 0; row < ServerTask.localScores.count; ++row) {
                    pos.setLength(0);
                    pos.append(row + 1);
                    name.setLength(0);
                    int s = ServerTask.localScores.scores[row];
                    name.append(ServerTask.localScores.names[row]);
                    score.setLength(0);
                    score.append(s);
                    int nameAvail = 232 - GameScreen2.mainFont.stringWidth(score);
                    int nx = 8;
                    nx += GameScreen2.mainFont.stringWidth(pos);
                    name = truncateToWidthStr(name, nameAvail - (nx += GameScreen2.mainFont.measureText("\u00a0")), "...");
                    GameScreen2.mainFont.drawText(g, 8, 88 + (row + 2) * 15 + 0, pos);
                    GameScreen2.mainFont.drawText(g, 8 + GameScreen2.mainFont.stringWidth(pos) + GameScreen2.mainFont.measureText("\u00a0"), 88 + (row + 2) * 15 + 0, name);
                    GameScreen2.mainFont.drawText(g, 232 - GameScreen2.mainFont.stringWidth(score), 88 + (row + 2) * 15 + 0, score);
                }

                if (ServerTask.remoteScores.count != 0 && ServerTask.remoteScores.ownIndex != -1) {
                    pos.setLength(0);
                    pos.append(ServerTask.remoteScores.rank);
                    name.setLength(0);
                    int s = ServerTask.remoteScores.scores[ServerTask.remoteScores.ownIndex];
                    name.append(ServerTask.remoteScores.names[ServerTask.remoteScores.ownIndex]);
                    score.setLength(0);
                    score.append(s);
                    if (GameScreen2.currentScene instanceof LevelBoard) {
                        pos.setLength(0);
                        pos.append(ServerTask.scoreResult);
                        score.setLength(0);
                        score.append(LevelBoard.score);
                    }

                    int nameAvail = 232 - GameScreen2.mainFont.stringWidth(score);
                    int nx = 8;
                    nx += GameScreen2.mainFont.stringWidth(pos);
                    StringBuffer nameStr = truncateToWidthStr(name, nameAvail - (nx += GameScreen2.mainFont.measureText("\u00a0")), "...");
                    GameScreen2.mainFont.drawText(g, GameScreen2.screenWidth - GameScreen2.mainFont.measureText(109) >> 1, 208, 109);
                    GameScreen2.mainFont.drawText(g, 8, 221, pos);
                    GameScreen2.mainFont.drawText(g, 8 + GameScreen2.mainFont.stringWidth(pos) + GameScreen2.mainFont.measureText("\u00a0"), 221, nameStr);
                    GameScreen2.mainFont.drawText(g, 232 - GameScreen2.mainFont.stringWidth(score), 221, score);
                }
            }

            g.setColor(10066329);
            g.drawRect(4, 80, 231, 164);
            GameScreen2.mainFont.drawText(g, GameScreen2.screenWidth - GameScreen2.mainFont.measureText(120) >> 1, 88, 120);
        }
    }

    private void paintLoginForm(Graphics g) {
        int nameLabelY = 104 + GameScreen2.mainFont.lineHeight + 6;
        int passLabelY = 126 + GameScreen2.mainFont.lineHeight + 6;
        byte spacing = 4;
        int fieldW = GameScreen2.screenWidth - 8;
        g.setColor(0);
        g.fillRect(4, nameLabelY + 0, fieldW, GameScreen2.mainFont.lineHeight);
        g.setColor(9043968);
        g.drawRect(4, nameLabelY + 0, fieldW, GameScreen2.mainFont.lineHeight);
        int w = GameScreen2.mainFont.measureText(108);
        GameScreen2.mainFont.drawText(g, GameScreen2.screenWidth - w >> 1, 88, 108);
        w = GameScreen2.mainFont.measureText(78);
        GameScreen2.mainFont.drawText(g, GameScreen2.screenWidth - w >> 1, 104, 78);
        StringBuffer name;
        int nameW;
        int start;
        nameW = GameScreen2.mainFont.stringWidth(entryBuffer);
        (name = new StringBuffer()).append(entryBuffer.toString());
        start = 1;
        // Drop leading characters behind "..." until the name fits the field
        while (nameW + spacing + 1 > fieldW - 1) {
            name.setLength(0);
            name.append("...");
            name.append(entryBuffer.toString().substring(start, entryBuffer.length()));
            nameW = GameScreen2.mainFont.stringWidth(name);
            start++;
        }

        GameScreen2.mainFont.drawText(g, GameScreen2.screenWidth - nameW >> 1, nameLabelY, name);
        if (ServerTask.operatorId != 3) {
            g.setColor(0);
            g.fillRect(4, passLabelY + 0, fieldW, GameScreen2.mainFont.lineHeight);
            g.setColor(9043968);
            g.drawRect(4, passLabelY + 0, fieldW, GameScreen2.mainFont.lineHeight);
            w = GameScreen2.mainFont.measureText(81);
            GameScreen2.mainFont.drawText(g, GameScreen2.screenWidth - w >> 1, 126, 81);
            int passW = GameScreen2.mainFont.stringWidth(scratchBuffer);
            GameScreen2.mainFont.drawText(g, GameScreen2.screenWidth - passW >> 1, passLabelY, scratchBuffer);
        }

        int activeW;
        int activeY;
        if (editingFirst) {
            activeW = GameScreen2.mainFont.stringWidth(name);
            activeY = nameLabelY;
        } else {
            activeW = GameScreen2.mainFont.stringWidth(scratchBuffer);
            activeY = passLabelY;
        }

        if (cursorVisible) {
            g.fillRect((GameScreen2.screenWidth >> 1) + (activeW >> 1), activeY, 5, GameScreen2.mainFont.lineHeight);
        }

    }
}
