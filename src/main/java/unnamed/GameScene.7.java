package unnamed;

public class GameScene {
    public static final int[] lookupTable;
    public int[] frameOffsets;
    public int[] frameSizes;
    public static final byte emptyBytes[] = {2, 0, 1, 3, 4, 5};
    public static final short actionTable[][];

    private int barColors[];
    private int buffer[];
    public static Sprite cursor;
    public static int gameMode;
    public static int coinCount;

    public static Game game;
    public static GameScreen display;
    public long dueTime;
    public static boolean actionHeld;
    public static int animStep;
    public static boolean unlockedFlags[];
    public static int slotCounts[];
    public static ScoreFont blocks[];
    public static Sprite cellGrid[][];
    public static byte firstIndex[];
    public static byte cellFlags[];
    public static byte nextIndex[][];
    public static short cellFlags2[][];
    public int bonusCount;
    public int rowCount;
    private int cursorX;
    public static int frameRate;
    public static int animationStep;
    public int badgeTier;
    public static long nextEventTime;
    public int levelIndex;
    private boolean active2;
    private int animTick;
    private int animPhase;
    private int overlayHeight;
    private int lastIndex2;
    private char textLines[][];
    private int count;
    public boolean active;
    public int focusIndex2;
    public int lastRowIndex;
    public int lastIndex;
    public boolean busy2;
    public int checkpointX;
    public int checkpointY;

    public final void handlePage(boolean runTimeScript) {
        if (checkpointX != checkpointY) {
            if (lastIndex >= 0) {
                textLines = null;
                System.gc();
                buildMessage();
            }
            checkpointY = checkpointX;
        }

        if (((GameCanvas2) display).isKeyHeld(22)) {
            active = false;
            GameScreen.setSoftKeyLabels(62, 30);
        }
        // page scrolling
        if (active2 == false && textLines != null) {
            if (((GameCanvas2) display).isKeyHeld(16)) {
                lastIndex2++;
                // rows that fit on screen
                int rowsVisible = GameCanvas2.measureWidth(GameScreen.fonts[0], overlayHeight);
                if (lastIndex2 > (textLines.length - rowsVisible)) {
                    lastIndex2 = (textLines.length - rowsVisible);
                }
            }
            if (((GameCanvas2) display).isKeyHeld(15)) {
                lastIndex2--;
                if (lastIndex2 < 0) {
                    lastIndex2 = 0;
                }
            }
        }
        if (runTimeScript || ((GameCanvas2) display).isKeyHeld(21)) {
            if (lastIndex >= 0) {
                if (textLines == null) {
                    buildMessage();
                }
                lastIndex2 = 0;
                // a key press toggles the page, a script call does not
                if (!runTimeScript) {
                    active2 = (active2 == false) ? true : false;
                }
                if (active2 == false) {
                    if (busy2 == false) {
                        busy2 = true;
                        dueTime = Clock.now() + 15L * 60L * 1000L;
                    }
                }
            }
        }
    }

    public final void updateCursorRow(boolean runTimeScript) {
        if (((GameCanvas2) display).isKeyHeld(14)
                || ((GameCanvas2) display).isKeyHeld(5)
                || runTimeScript) {
            // play the selected entry's sound
            int idx = (((badgeTier >> 8) - 1) * 7) + levelIndex;
            GameScreen.player.playSound(frameSizes[idx]);
            animStep = 1;
        }
        boolean redraw = runTimeScript == false;
        if (((GameCanvas2) display).isKeyHeld(17)) {
            levelIndex--;
            if (levelIndex < 0) {
                levelIndex = lastRowIndex;
            }
            redraw = true;
        }
        if (((GameCanvas2) display).isKeyHeld(18)) {
            levelIndex++;
            if (levelIndex > lastRowIndex) {
                levelIndex = 0;
            }
            redraw = true;
        }
        if (redraw) {
            int idx = (((badgeTier >> 8) - 1) * 7) + levelIndex;

            // center the label on screen
            int txt = frameOffsets[idx];
            int cstr[] = GameScreen.getLabelChars(txt);
            int tpos = GameScreen.measureText(cstr, 0);
            tpos = tpos >> 1; // half width
            drawSelection(txt, (GameScreen.screenWidth >> 1) - tpos, GameScreen.screenHeight >> 1, 8);
        }
    }

    public final void updateCursorColumn(boolean runTimeScript) {
        boolean redraw = false;

        // triggered by a key or by script
        if (((GameCanvas2) display).isKeyHeld(14)
                || ((GameCanvas2) display).isKeyHeld(5)
                || runTimeScript) {
            // find the last unlocked entry in this tab
            int lastRowIndex = -1;
            int idx = (((badgeTier >> 8) - 1) * 7);
            for (int i = idx; i < idx + 7; i++) {
                if (unlockedFlags[i]) {
                    lastRowIndex = (i % 7);
                } else {
                    break;
                }
            }
            if (lastRowIndex >= 0) {
                levelIndex = 0;          // top of list
                this.lastRowIndex = lastRowIndex;  // last selectable entry
                animStep = -8;
            }
        }
        if (focusIndex2 == 60 && !runTimeScript) {
            redraw = true;
        }

        // tab navigation, skipping locked tabs
        if (bonusCount > 1 && rowCount > 1) {
            if (((GameCanvas2) display).isKeyHeld(17)) {
                switch (badgeTier) 
                {
                case 0x100:
                    if (unlockedFlags[14] != true) {
                        badgeTier = 0x200;
                    } else {
                        badgeTier = 0x300;
                    }
                    break;
                case 0x200:
                    if (unlockedFlags[0]) {
                        badgeTier = 0x100;
                    } else {
                        badgeTier = 0x300;
                    }
                    break;
                case 0x300:
                    if (unlockedFlags[7]) {
                        badgeTier = 0x200;
                    } else {
                        badgeTier = 0x300;
                    }
                    break;
                }
                redraw = true;
            }
            if (((GameCanvas2) display).isKeyHeld(18)) {
                switch (badgeTier) {
                case 0x100:
                    if (unlockedFlags[7]) {
                        badgeTier = 0x200;
                    } else {
                        badgeTier = 0x300;
                    }
                    break;
                case 0x200:
                    if (unlockedFlags[14]) {
                        badgeTier = 0x300;
                    } else {
                        badgeTier = 0x100;
                    }
                    break;
                case 0x300:
                    if (unlockedFlags[0]) {
                        badgeTier = 0x100;
                    } else {
                        badgeTier = 0x200;
                    }
                    break;
                }
                redraw = true;
            }
        }

        if (redraw) {
            int txt = -1;

            switch (badgeTier) {
            case 256:
                txt = 66;
                break;
            case 512:
                txt = 76;
                break;
            case 768:
                txt = 84;
                break;
            }

            // center the label on screen
            int cstr[] = GameScreen.getLabelChars(txt);
            int tpos = GameScreen.measureText(cstr, 0);
            tpos = tpos >> 1; // half width
            drawSelection(txt, (GameScreen.screenWidth >> 1) - tpos, GameScreen.screenHeight >> 1, 8);

        }

    }

    final public void updateCursorTab(boolean runTimeScript) {
        boolean redraw = false;

        // triggered by a key or by script
        if (((GameCanvas2) display).isKeyHeld(14)
                || ((GameCanvas2) display).isKeyHeld(5)
                || runTimeScript) {
            int lastRowIndex = 0;
            loadMenuImages();
            int idx = (((badgeTier >> 8) - 1) * 7);
            levelIndex = idx;
            for (int i = idx; i < idx + 7 - 1; i++) {
                if (unlockedFlags[i]) {
                    lastRowIndex = (i % 7) + 1;
                    levelIndex = i + 1;
                } else {
                    break;
                }
            }
            game.applyMode(badgeTier | lastRowIndex);
            animStep = 1;
            int slot = findSlot(0x22, 3);
            if (slot != -1) {
                cellGrid[3][slot].stateFlags &= ~2;
            }
        }
        if (focusIndex2 == 67 && !runTimeScript) {
            redraw = true;
        }

        // tab navigation
        if (bonusCount > 1) {
            if (((GameCanvas2) display).isKeyHeld(17)) {
                switch (badgeTier) {
                case 256:
                    badgeTier = 0x300;
                    break;
                case 512:
                    badgeTier = 0x100;
                    break;
                case 768:
                    badgeTier = 0x200;
                    break;
                }
                redraw = true;
            }
            if (((GameCanvas2) display).isKeyHeld(18)) {
                switch (badgeTier) {
                case 256:
                    badgeTier = 0x200;
                    break;
                case 512:
                    badgeTier = 0x300;
                    break;
                case 768:
                    badgeTier = 0x100;
                    break;
                }
                redraw = true;
            }
        }

        if (redraw) {
            int txt = -1;

            switch (badgeTier) {
            case 256:
                txt = 66;
                break;
            case 512:
                txt = 76;
                break;
            case 768:
                txt = 84;
                break;
            }

            // center the label on screen
            int cstr[] = GameScreen.getLabelChars(txt);
            int tpos = GameScreen.measureText(cstr, 0);
            tpos = tpos >> 1; // half width
            drawSelection(txt, (GameScreen.screenWidth >> 1) - tpos, GameScreen.screenHeight >> 1, 8);
        }

    }

    public final static void alertNearbySprites(int cx, int cz, int type) {
        if (type < 7) {
            for (int i = firstIndex[type]; i != -1; i = nextIndex[type][i]) {
                boolean alertSprite = false;
                if (cellGrid[type][i].attributes <= 0) {
                    switch (cellGrid[type][i].category) {
                    case 29:
                    case 31:
                    case 38:
                    case 50:
                    case 55:
                    case 56:
                        if ((cellGrid[type][i].stateFlags & 0x40) == 0) {
                            int dx = cx - cellGrid[type][i].spawnX;
                            int dz = cz - cellGrid[type][i].spawnZ;
                            if (((dx * dx) + (dz * dz)) < ((20 * 20) + 400)) {
                                switch (cellGrid[type][i].category) {
                                case 29:
                                case 55:
                                case 56:
                                    launchProjectile(i, type, 10, ScoreFont.approxAngle(dx, dz));
                                    break;
                                case 31:
                                    launchProjectile(i, type, 8, ScoreFont.approxAngle(dx, dz));
                                    break;
                                case 50:
                                    if ((cellGrid[type][i].stateFlags & 0x80) == 0) {
                                        cellGrid[type][i].stateFlags |= 0x80;
                                    } else {
                                        cellGrid[type][i].stateFlags &= ~0x80;
                                    }
                                    launchProjectile(i, type, 32, 163);
                                    // falls through: the flag is toggled back
                                case 38:
                                    if ((cellGrid[type][i].stateFlags & 0x80) != 0) {
                                        cellGrid[type][i].stateFlags &= ~0x80;
                                    } else {
                                        cellGrid[type][i].stateFlags |= 0x80;
                                    }
                                    break;
                                default:
                                    if ((cellGrid[type][i].stateFlags & 0x80) != 0) {
                                        cellGrid[type][i].stateFlags &= ~0x80;
                                    } else {
                                        cellGrid[type][i].stateFlags |= 0x80;
                                    }
                                    launchProjectile(i, type, 1, 163);
                                    break;
                                }
                                alertSprite = true;
                            }
                        }
                        break;
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 49:
                    case 57:
                        {
                            int dx = cx - cellGrid[type][i].spawnX;
                            int dz = cz - cellGrid[type][i].spawnZ;
                            if (((dx * dx) + (dz * dz)) < ((20 * 20) + 400)) {
                                alertSprite = true;
                                setScale(i, type, 16, ScoreFont.approxAngle(dx, dz));
                            }
                        }
                        break;
                    }
                    if (alertSprite) {
                        // cool-down before the sprite reacts again
                        cellGrid[type][i].attributes = 10;
                    }
                } else {
                    cellGrid[type][i].attributes--;
                }
            }
        }
    }

    public static final void updateAllSprites() {
        int type = game.currentArea;
        for (int i = firstIndex[type]; i != -1; i = nextIndex[type][i]) {
            short techId = (short) cellGrid[type][i].typeId;
            long deltaTime = GameScreen.pausedTime - cellGrid[type][i].timeStamp;
            if (deltaTime < 0) {
                deltaTime = 0;
            }
            switch (techId) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 66:
            case 68:
                if ((cellGrid[type][i].stateFlags & 2) != 0
                        && (cellGrid[type][i].stateFlags & 0x40) == 0) {
                    if ((cellGrid[type][i].stateFlags & 0x80) == 0) {
                        if ((cellGrid[type][i].stateFlags & 0x400) == 0) {
                            cellGrid[type][i].spawnX += (((cellGrid[type][i].queuedAnim * ScoreFont.cos(frameRate)) >> 16));
                            cellGrid[type][i].spawnZ += (((cellGrid[type][i].queuedAnim * ScoreFont.sin(frameRate)) >> 16));
                        } else {
                            cellGrid[type][i].spawnX += (((cellGrid[type][i].queuedAnim * ScoreFont.cos(frameRate)) >> 16));
                            cellGrid[type][i].spawnZ -= (((cellGrid[type][i].queuedAnim * ScoreFont.sin(frameRate)) >> 16));
                        }
                    } else {
                        cellGrid[type][i].spawnX -= (((cellGrid[type][i].queuedAnim * ScoreFont.cos(frameRate)) >> 16));
                        cellGrid[type][i].spawnZ -= (((cellGrid[type][i].queuedAnim * ScoreFont.sin(frameRate)) >> 16));
                    }
                    boolean dirChanged = false;
                    if (cellGrid[type][i].spawnX < 48) {
                        cellGrid[type][i].spawnX = 48;
                        dirChanged = true;
                    }
                    if (cellGrid[type][i].spawnX > 192) {
                        cellGrid[type][i].spawnX = 192;
                        dirChanged = true;
                    }
                    if (cellGrid[type][i].spawnZ < 80) {
                        cellGrid[type][i].spawnZ = 80;
                        dirChanged = true;
                    }
                    if (cellGrid[type][i].spawnZ > 200) {
                        cellGrid[type][i].spawnZ = 200;
                        dirChanged = true;
                    }
                    switch (cellGrid[type][i].category) {
                    case 29:
                    case 31:
                    case 55:
                        if (dirChanged) {
                            frameRate += 32;
                            frameRate &= 0xff;
                        }
                        if (animationStep <= 0) {
                            int angle = (frameRate + ScoreFont.randomBelow(21) - 10) & 0xff;
                            switch (cellGrid[type][i].category) {
                            case 29:
                            case 55:
                            case 56:
                                launchProjectile(i, type, 10, angle);
                                break;
                            default:
                                launchProjectile(i, type, 8, angle);
                                break;
                            }
                        } else {
                            animationStep--;
                        }
                        break;
                    case 38:
                        if (dirChanged) {
                            if ((cellGrid[type][i].stateFlags & 0x80) == 0) {
                                cellGrid[type][i].stateFlags |= 0x80;
                            } else {
                                cellGrid[type][i].stateFlags &= ~0x80;
                            }
                        }
                        break;
                    case 50:
                        if (dirChanged) {
                            if ((cellGrid[type][i].stateFlags & 0x80) == 0) {
                                cellGrid[type][i].stateFlags |= 0x80;
                            } else {
                                cellGrid[type][i].stateFlags &= ~0x80;
                            }
                            launchProjectile(i, type, 32, 163);
                        }
                        if (cellGrid[type][i].queuedAnim < 32) {
                            cellGrid[type][i].anchorX += cellGrid[type][i].scale;
                            cellGrid[type][i].queuedAnim = cellGrid[type][i].anchorX >> 14;
                        }
                        break;
                    case 56:
                        if (dirChanged) {
                            frameRate -= 10;
                            frameRate &= 0xff;
                        }
                        break;
                    default:
                        if (dirChanged) {
                            if ((cellGrid[type][i].stateFlags & 0x80) != 0) {
                                cellGrid[type][i].stateFlags &= ~0x80;
                            } else {
                                cellGrid[type][i].stateFlags |= 0x80;
                            }
                            launchProjectile(i, type, 1, 163);
                        }
                        if (cellGrid[type][i].queuedAnim < 1) {
                            cellGrid[type][i].anchorX += cellGrid[type][i].scale;
                            cellGrid[type][i].queuedAnim = cellGrid[type][i].anchorX >> 14;
                        }
                        break;
                    }
                    // update screen position
                    cellGrid[type][i].offsetX = projectX(cellGrid[type][i].spawnX, cellGrid[type][i].spawnZ);
                    cellGrid[type][i].offsetY = projectY(cellGrid[type][i].spawnX, cellGrid[type][i].spawnY, cellGrid[type][i].spawnZ);
                }
                break;

            case 12:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // slide with decaying velocity, bouncing off the bounds
                if ((cellGrid[type][i].stateFlags & 2) != 0) {
                    short x = cellGrid[type][i].spawnX;
                    short z = cellGrid[type][i].spawnZ;
                    int xDelta = cellGrid[type][i].queuedAnim;
                    int zDelta = cellGrid[type][i].anchorX;
                    z += ((zDelta >> 16) >> 0);
                    x += ((xDelta >> 16) >> 0);
                    if (x < 48) {
                        x = 48;
                        xDelta = -xDelta;
                    }
                    if (x > 192) {
                        x = 192;
                        xDelta = -xDelta;
                    }
                    if (z < 80) {
                        z = 80;
                        zDelta = -zDelta;
                    }
                    if (z > 200) {
                        z = 200;
                        zDelta = -zDelta;
                    }
                    if (xDelta < 0) {
                        xDelta += cellGrid[type][i].scale;
                        if (xDelta > 0) {
                            xDelta = 0;
                        }
                    }
                    if (xDelta > 0) {
                        xDelta -= cellGrid[type][i].scale;
                        if (xDelta < 0) {
                            xDelta = 0;
                        }
                    }
                    if (zDelta < 0) {
                        zDelta += cellGrid[type][i].scale;
                        if (zDelta > 0) {
                            zDelta = 0;
                        }
                    }
                    if (zDelta > 0) {
                        zDelta -= cellGrid[type][i].scale;
                        if (zDelta < 0) {
                            zDelta = 0;
                        }
                    }
                    cellGrid[type][i].spawnX = (x);
                    cellGrid[type][i].spawnZ = (z);
                    cellGrid[type][i].queuedAnim = xDelta;
                    cellGrid[type][i].anchorX = zDelta;
                    // update screen position
                    cellGrid[type][i].offsetX = projectX(cellGrid[type][i].spawnX, cellGrid[type][i].spawnZ);
                    cellGrid[type][i].offsetY = projectY(cellGrid[type][i].spawnX, cellGrid[type][i].spawnY, cellGrid[type][i].spawnZ);
                }
                break;

            case 26:
                if ((cellGrid[type][i].stateFlags & 2) != 0) {
                    if ((GameScreen.pausedTime - cellGrid[type][i].timeStamp) > 4000) {
                        clearSelected(type, i);
                        int idx = findSlot(0x1c, 0);
                        if (idx != -1) {
                            markSelected(0, idx);
                            game.phase = 0x12;
                        }
                    }
                }
                break;

            case 51:
                // blinks every 500 ms for 4 seconds, then is removed
                long etime = GameScreen.pausedTime - cellGrid[type][i].timeStamp;
                if (etime > 4000) {
                    unlinkEntry(i, type);
                } else if ((etime / 500) % 2 != 0) {
                    clearSelected(type, i);
                } else {
                    markSelected(type, i);
                }
                break;

            case 53:
                final String musicLampFlameLabel[] = {"birdflock", "leaf", "bee", "ducks", "butterfly", "light", "balloon", "fish", "", "fishbowl"};
                // per area: the block index, then nine label indices (-1 for none)
                final int musicLampFlameFamily[] = {
                    0, 9, 9, 9, 9, 9, 9, 9, 9, 9,
                    1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                    2, 6, 6, 0, 7, 7, 0, 7, 6, 7,
                    3, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                    4, 3, 3, 3, 3, 4, 4, 4, 4, 4,
                    5, 2, 2, 2, 2, 2, 2, 2, 2, 2,
                    6, 5, 5, 5, 5, 5, 5, 5, 5, 5
                };

                Sprite tile = cellGrid[type][i];
                boolean targetChanged = false;
                if (nextEventTime != 0) {
                    if (nextEventTime < GameScreen.pausedTime) {
                        nextEventTime = 0;
                        int r = 1 + ScoreFont.randomBelow(9);
                        int idx = musicLampFlameFamily[(type * 10) + r];
                        if (idx != -1) {
                            String name = musicLampFlameLabel[idx];
                            int pidx = musicLampFlameFamily[(type * 10)];
                            int displayIndex = blocks[pidx].indexOfName(name);
                            cellFlags2[53][12] = (short) displayIndex;
                            cellFlags2[53][11] = (short) pidx;
                            cellGrid[type][i].timeStamp = GameScreen.pausedTime;
                            targetChanged = true;
                        }
                    }
                } else if (tile.overrideFrame == -1) {
                    nextEventTime = GameScreen.pausedTime + 2000 + ScoreFont.randomBelow(8000);
                }
                if (targetChanged) {
                    deltaTime = 0;
                }
                break;
            }
            cellGrid[type][i].updateByTime(deltaTime);
        }
    }

}
