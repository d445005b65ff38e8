/*
 * Runs the main play screen: canMatchFar is the per-frame update and render the per-frame draw,
 * and both branch on dragStartX and the active flag, with only 0 and 2 doing scene work. Game
 * events become messages pushed onto a five-slot ring queue. The update shows them one at a time
 * as dialogs, saving the soft-key labels before the first and restoring them once the queue
 * drains, and it runs no game logic while a message is open. updateCalendar compares the current
 * and previous game times to spot a new calendar day, which rebuilds the entry lists through
 * resetCounters and sets the flashing flag that the next pending action consumes. Nothing is drawn
 * until countBlocked has set pointerDown.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends GameScene {

    // --- Timer / session tracking ---

    public final Calendar startCalendar = Calendar.getInstance();

    public final Calendar endCalendar = Calendar.getInstance();

    /**
     * Holders that carry the raw millisecond times into the calendars; setTime refills the same
     * objects on each call.
     */
    public Date startDate = new Date();

    public Date endDate = new Date();

    /**
     * Keeps the actor as game, which render and canMatchFar read for the level index, position and
     * aggro level, then loads the shared sprites.
     */
    public MainScreen(Actor place) {
        game = place;
        loadCoreSprites();
    }

    /**
     * Draws label 207 with secondsElapsed passed as its only parameter, keeping just the first
     * wrapped line, centred at the top over a bordered box. For textWidth 40 on a 176-wide screen,
     * bgX is (176 - 40 - 1) / 2 = 67, the border spans x 66 to 107 and the fill x 67 to 106, and
     * the fill starts one pixel below the border so the text row sits inside it.
     */
    private static void drawBanner(Graphics cv) {
        String strval = Integer.toString(GameScreen.secondsElapsed);
        char[] digits = strval.toCharArray();
        char[][] array = new char[1][digits.length];
        array[0] = digits;
        char[] label = GameScreen.getLabelChars(207);
        char[][] wrapped = GameCanvas2.layoutText(GameScreen.fonts[1], label, screenWidth, array);
        char[] line = wrapped[0];
        int textWidth = GameScreen.measureText(line, 1);
        int textHeight = GameScreen.fonts[1].lineHeight;
        int bgX = (screenWidth - textWidth - 1) / 2;
        int bgY = 0;
        int bgW = textWidth + 2;
        int bgH = textHeight + 2;
        // Border
        cv.setColor(13226705);
        cv.fillRect(bgX - 1, bgY + 0, bgW, bgH);
        // Background
        cv.setColor(8165520);
        cv.fillRect(bgX, bgY + 1, bgW - 2, bgH - 2);
        GameScreen.drawText(cv, line, 1, bgX, bgY + 1);
    }

    /**
     * Wall-clock time in milliseconds; no frame state is read or changed.
     */
    public static long updateFrame() {
        return System.currentTimeMillis();
    }

    /**
     * Rebuilds grids and item tables before binding animations; isTimerExpired calls it ahead of
     * resetCounters.
     */
    public static void swapCursor() {
        initGrids();
        initItemTables();
        bindItemAnimations(1024, 0);
    }

    /**
     * Sets pointerDown, which render checks first, so within the shown code no frame is drawn
     * until this has run.
     */
    public static void countBlocked() {
        resetHud();
        resetSelection();
        pointerDown = true;
    }

    /**
     * Restarts a session: clears the phase, resets the game, rebuilds tables and entry lists, and
     * sets dueTime 60000 ms, one minute, after now.
     */
    public final void isTimerExpired() {
        display.bytePhase = 0;
        GameScreen.resetGame(false);
        swapCursor();
        resetCounters();
        dueTime = System.currentTimeMillis() + 60000;
        lastIndex = -1;
        busy2 = false;
    }

    /**
     * Empties every queue slot and leaves head equal to tail, the state canMatchFar reads as an
     * empty queue, with no dialog marked open.
     */
    public static void canMatchNear() {
        for (int i = 0; i < 5; i++) {
            queueCodes[i] = -1;
            queueParams[i] = null;
            queueTexts[i] = null;
        }
        queueTail = 0;
        queueHead = 0;
        soundOn = false;
        messageShown = false;
    }

    /**
     * Nulls the head slot's code data, then advances head with a wrap from 4 back to 0: head 4
     * becomes 0, head 2 becomes 3.
     */
    private static void dequeueMessage() {
        queueCodes[queueHead] = -1;
        queueParams[queueHead] = null;
        queueTexts[queueHead] = null;
        if (queueHead == 4) {
            queueHead = 0;
        } else {
            queueHead++;
        }
    }

    /**
     * Writes at queueTail and advances it with the same wrap as dequeueMessage; params are the
     * dialog text parameters and image the icon path later handed to showMessage.
     */
    public static void enqueueMessage(int code, char[][] params, String image) {
        queueCodes[queueTail] = code;
        queueParams[queueTail] = params;
        queueTexts[queueTail] = image;
        if (queueTail == 4) {
            queueTail = 0;
        } else {
            queueTail++;
        }
    }

    /**
     * The dialog sits at x and y 5 and is 10 pixels narrower than the screen; its height is half
     * the screen unless the icon loads, then icon height plus 10, so a 40-pixel icon gives 50.
     * Setting messageShown makes canMatchFar route input to text paging.
     */
    private static void showMessage(int code, char[][] params, String image) {
        int dlgW = screenWidth - 10;
        int dlgH = screenHeight >> 1;
        char[] label = GameScreen.getLabelChars(code);
        Image icon = GameScreen.loadImage(image);
        if (icon != null) {
            dlgH = icon.getHeight() + 10;
        }
        display.showDialog(label, params, 5, 5, dlgW, dlgH, icon, 16);
        messageShown = true;
    }

    public final void updateCalendar(boolean v) {
        startDate.setTime(GameScreen.gameTime);
        endDate.setTime(GameScreen.lastGameTime);
        startCalendar.setTime(startDate);
        endCalendar.setTime(endDate);
        // Fields 5, 2 and 1 are Calendar.DAY_OF_MONTH, MONTH and YEAR, so this runs when the two
        // times fall on different dates; it rebuilds the entry lists, sets flashing, and adds 40
        // to secondsElapsed only when v is true.
        if (startCalendar.get(5) != endCalendar.get(5)
                || startCalendar.get(2) != endCalendar.get(2)
                || startCalendar.get(1) != endCalendar.get(1)) {
            resetCounters();
            flashing = true;
            if (v) {
                GameScreen.secondsElapsed += 40;
            }
        }
        frameCounter = GameScreen.getDaysElapsed();
        // MONTH is zero-based, so 3 to 8 is April to September, and field 11 is HOUR_OF_DAY.
        // castleIndex becomes 0 for hours 6 to 21 in those months and 7 to 17 otherwise, staying 1
        // outside them: June at 21:00 gives 0, June at 22:00 gives 1, November at 18:00 gives 1.
        int month = startCalendar.get(2);
        selectedIndex = startCalendar.get(11);
        castleIndex = 1;
        if (month >= 3 && month <= 8) {
            if (selectedIndex <= 5 || selectedIndex >= 22) {
                return;
            }
            castleIndex = 0;
            return;
        }
        if (selectedIndex <= 6 || selectedIndex >= 18) {
            return;
        }
        castleIndex = 0;
    }

    /**
     * Draws nothing until pointerDown is set, and draws only drawOverlay while active is set.
     */
    public final void render(Graphics cv) {
        if (!pointerDown) {
            return;
        }
        if (!active) {
            // Only dragStartX values 0 and 2 draw a scene; other values leave the canvas
            // untouched.
            if (dragStartX == 0 || dragStartX == 2) {
                // When the view, menuScroll wide and focusIndex high at offset menuCursor, is
                // smaller than the screen, the side and bottom margins are filled in a colour
                // chosen by the level's tier; a tier other than 0, 1 or 2 returns before anything
                // is drawn.
                if (menuScroll < screenWidth || focusIndex < screenHeight) {
                    switch (tierOfLevel(game.frameTarget)) {
                        case 0:
                            cv.setColor(16039564);
                            break;
                        case 1:
                            cv.setColor(8179340);
                            break;
                        case 2:
                            cv.setColor(9725463);
                            break;
                        default:
                            return;
                    }
                    // The clip is widened to the full screen so the margin fills reach past the
                    // view.
                    cv.setClip(0, 0, screenWidth, screenHeight);
                    if (menuScroll < screenWidth) {
                        cv.fillRect(0, 0, menuCursor, focusIndex);
                        cv.fillRect(screenWidth - menuCursor, 0, menuCursor, focusIndex);
                    }
                    if (focusIndex < screenHeight) {
                        cv.fillRect(0, focusIndex, screenWidth, screenHeight - focusIndex);
                    }
                }
                // Anchor 20 is TOP | LEFT, so the back image's top-left corner sits at the view
                // origin, and later drawing stays inside the view until the clip is reset.
                cv.setClip(menuCursor, 0, menuScroll, focusIndex);
                cv.drawImage(backImage, menuCursor, 0, 20);
                // This layout draws every cell in list order with no depth split, then the boss
                // sprite, banner, board and icons by gameMode, and returns before the actor is
                // drawn.
                if (dragStartX == 2) {
                    int level = game.frameTarget;
                    // A level's cells form a linked list: firstIndex gives the head slot and
                    // nextIndex the following one, with -1 ending it.
                    for (byte i = firstIndex[level]; i != -1; i = nextIndex[level][i]) {
                        cellGrid[level][i].drawObject(cv);
                    }
                    bossSprite.drawFrameMirrored(cv, 0, 0, 0, false);
                    drawBanner(cv);
                    if (gameMode == 1) {
                        drawBoard(cv);
                    }
                    if ((gameMode == 0 || gameMode == 1) && !display.hasNextMessage) {
                        drawIcons(cv);
                    }
                    display.drawDialog(cv);
                    GameScreen.drawHud(cv);
                    return;
                }
                // Cells behind the actor are drawn first, the rest after it
                int level = game.frameTarget;
                for (byte i = firstIndex[level]; i != -1; i = nextIndex[level][i]) {
                    // posY >> 8 drops eight fractional bits to compare with spawnZ: with posY
                    // 0x1400, row 20, a cell at spawnZ 25 draws before the actor and one at 20
                    // after it. Flag 4 forces a cell before and flag 8 after; a cell with neither
                    // or one flag draws exactly once, and one with both flags is skipped by both
                    // loops.
                    if ((cellGrid[level][i].spawnZ > (game.posY >> 8) || (cellGrid[level][i].stateFlags & 4) != 0)
                            && (cellGrid[level][i].stateFlags & 8) == 0) {
                        cellGrid[level][i].drawObject(cv);
                    }
                }
                game.drawActor(cv);
                int frontLevel = game.frameTarget;
                for (byte i = firstIndex[frontLevel]; i != -1; i = nextIndex[frontLevel][i]) {
                    if ((cellGrid[frontLevel][i].spawnZ <= (game.posY >> 8) || (cellGrid[frontLevel][i].stateFlags & 8) != 0)
                            && (cellGrid[frontLevel][i].stateFlags & 4) == 0) {
                        cellGrid[frontLevel][i].drawObject(cv);
                    }
                }
                drawSelector(cv);
                // The level bars cover the whole screen, so the clip is reset first.
                if (GameScreen.pendingFlags[9]) {
                    cv.setClip(0, 0, screenWidth, screenHeight);
                    game.drawLevelBars(cv);
                }

                // Tier 1 with isActive shows only the timer; otherwise the bubble, the board in
                // subState 2, the icons when no message follows, and on level 4 the banner.
                if (tierOfLevel(game.frameTarget) == 1 && isActive()) {
                    drawTimer(cv);
                } else {
                    drawBubble(cv);
                    if (subState == 2) {
                        drawBoard(cv);
                    }
                    if (!display.hasNextMessage) {
                        drawIcons(cv);
                    }
                    if (game.frameTarget == 4) {
                        drawBanner(cv);
                    }
                }
                drawRewardBadge(cv);
                display.drawDialog(cv);
                GameScreen.drawHud(cv);
                if (GameScreen.pendingFlags[8]) {
                    // Draws game.sequenceIndex centred on the bottom text line; the shift by 1
                    // halves the free width.
                    char[] indexText = (new StringBuffer()).append("").append(game.sequenceIndex).toString().toCharArray();
                    int bgX = (screenWidth - GameScreen.measureText(indexText, 1)) >> 1;
                    GameScreen.drawText(cv, indexText, 1, bgX, screenHeight - GameScreen.fonts[1].lineHeight);
                    return;
                }
            }
        } else {
            drawOverlay(cv);
        }
    }

    /**
     * Soft-key label ids saved when the first queued message opens and put back by canMatchFar
     * once the queue is drained.
     */
    private static int savedPosX;

    private static int savedPosY;

    /**
     * Five-slot message ring: code, text parameters and icon path share an index, queueHead is the
     * next to show, queueTail the next free slot, and head equal to tail means empty.
     */
    private static int[] queueCodes = new int[5];

    private static char[][][] queueParams = new char[5][][];

    private static String[] queueTexts = new String[5];

    private static int queueHead;

    private static int queueTail;

    /**
     * True while a queued message is on screen; canMatchFar then only pages text.
     */
    public static boolean messageShown;

    /**
     * Read by canMatchFar, which turns aggro level, phase and flashing into messages and then
     * clears it.
     */
    public static boolean actionPending;

    public static boolean paused2;

    public static boolean dialogOpen2;

    public static boolean hintOpen;

    /**
     * tipShownA records that message 128 has been queued once; tipShownB must be set for the
     * random message 129.
     */
    public static boolean tipShownA;

    public static boolean tipShownB;

    /**
     * Keeps message 135 to a single showing.
     */
    public static boolean introShown;

    /**
     * When set, the dragStartX 0 update queues the next code from a fixed list each frame instead
     * of updating the game; scriptIndex is the position in that list.
     */
    public static boolean scriptMode;

    public static int scriptIndex;

    /**
     * Rebuilds categories 7, 6 and 8. When randomBelow(3) returns 0, one of six extra codes is
     * rolled: -15, -16 or -17 go to category 6 and 54, 56 or 57 to category 8, so each call adds
     * at most one extra. Entries 21 to 24 in category 7 are each added only when findTypeSlot(1,
     * id) returns -1.
     */
    public static void resetCounters() {
        int unlockRoll = -1;
        int[] locations = new int[]{-15, -16, -17, 54, 56, 57};
        if (ScoreFont.randomBelow(3) == 0) {
            unlockRoll = ScoreFont.randomBelow(locations.length);
        }
        clearAll(7);
        if (findTypeSlot(1, 21) == -1) {
            addEntry(7, 513, 7, 21, 10);
        }
        if (findTypeSlot(1, 22) == -1) {
            addEntry(7, 513, 7, 22, 20);
        }
        if (findTypeSlot(1, 23) == -1) {
            addEntry(7, 513, 7, 23, 15);
        }
        if (findTypeSlot(1, 24) == -1) {
            addEntry(7, 513, 7, 24, 12);
        }
        clearAll(6);
        addEntry(6, 512, 1, -1, 12);
        addEntry(6, 512, 1, -2, 15);
        addEntry(6, 512, 1, -3, 20);
        addEntry(6, 512, 1, -4, 7);
        addEntry(6, 512, 1, -5, 5);
        addEntry(6, 512, 1, -6, 10);
        addEntry(6, 512, 1, -7, 9);
        addEntry(6, 512, 1, -8, 9);
        addEntry(6, 512, 1, -9, 5);
        addEntry(6, 512, 1, -10, 15);
        addEntry(6, 512, 1, -11, 8);
        addEntry(6, 512, 2, -12, 8);
        addEntry(6, 512, 2, -13, 10);
        addEntry(6, 512, 2, -14, 9);

        // unlockRoll indexes locations, so a roll of 0 to 2 picks a category 6 code and 3 to 5 a
        // category 8 code handled below.
        if (unlockRoll != -1) {

            switch (locations[unlockRoll]) {
                case -15:
                    addEntry(6, 512, 1, -15, 6);
                    break;
                case -16:
                    addEntry(6, 512, 1, -16, 5);
                    break;
                case -17:
                    addEntry(6, 512, 1, -17, 5);
                    break;
            }
        }
        clearAll(8);
        addEntry(8, 515, 7, 0, 15);
        addEntry(8, 515, 7, 1, 20);
        addEntry(8, 515, 7, 2, 8);
        addEntry(8, 515, 7, 3, 12);
        addEntry(8, 515, 7, 4, 2);
        addEntry(8, 515, 7, 5, 45);
        addEntry(8, 515, 7, 7, 70);
        addEntry(8, 515, 7, 8, 60);
        addEntry(8, 515, 7, 9, 20);
        addEntry(8, 1280, 7, 16, 10);
        addEntry(8, 516, 7, 10, 15);
        addEntry(8, 516, 7, 11, 5);
        addEntry(8, 516, 7, 12, 20);
        addEntry(8, 515, 7, 55, 1);
        // A rolled 54 or 56 is added only when findTypeSlot(2, id) returns -1, so a roll can add
        // nothing; 57 is added without that check.
        if (unlockRoll != -1) {
            if (locations[unlockRoll] == 54) {
                if (findTypeSlot(2, 54) == -1) {
                    addEntry(8, 515, 7, 54, 25);
                    return;
                }
                return;
            } else if (locations[unlockRoll] == 56) {
                if (findTypeSlot(2, 56) == -1) {
                    addEntry(8, 515, 7, 56, 35);
                    return;
                }
                return;
            } else if (locations[unlockRoll] == 57) {
                addEntry(8, 515, 7, 57, 10);
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Fills the same three categories but with every optional extra instead of a rolled one: -15
     * to -17 all go into 6, and 54, 56 and 57 into 8, with 54 and 56 still skipped when
     * findTypeSlot(2, id) finds them. The fixed entries match resetCounters call for call.
     */
    public static final void resetAll() {
        clearAll(7);
        if (findTypeSlot(1, 21) == -1) {
            addEntry(7, 513, 7, 21, 10);
        }
        if (findTypeSlot(1, 22) == -1) {
            addEntry(7, 513, 7, 22, 20);
        }
        if (findTypeSlot(1, 23) == -1) {
            addEntry(7, 513, 7, 23, 15);
        }
        if (findTypeSlot(1, 24) == -1) {
            addEntry(7, 513, 7, 24, 12);
        }
        clearAll(6);
        addEntry(6, 512, 1, -1, 12);
        addEntry(6, 512, 1, -2, 15);
        addEntry(6, 512, 1, -3, 20);
        addEntry(6, 512, 1, -4, 7);
        addEntry(6, 512, 1, -5, 5);
        addEntry(6, 512, 1, -6, 10);
        addEntry(6, 512, 1, -7, 9);
        addEntry(6, 512, 1, -8, 9);
        addEntry(6, 512, 1, -9, 5);
        addEntry(6, 512, 1, -10, 15);
        addEntry(6, 512, 1, -11, 8);
        addEntry(6, 512, 2, -12, 8);
        addEntry(6, 512, 2, -13, 10);
        addEntry(6, 512, 2, -14, 9);
        addEntry(6, 512, 1, -15, 6);
        addEntry(6, 512, 1, -16, 5);
        addEntry(6, 512, 1, -17, 5);

        clearAll(8);
        addEntry(8, 515, 7, 0, 15);
        addEntry(8, 515, 7, 1, 20);
        addEntry(8, 515, 7, 2, 8);
        addEntry(8, 515, 7, 3, 12);
        addEntry(8, 515, 7, 4, 2);
        addEntry(8, 515, 7, 5, 45);
        addEntry(8, 515, 7, 7, 70);
        addEntry(8, 515, 7, 8, 60);
        addEntry(8, 515, 7, 9, 20);
        addEntry(8, 1280, 7, 16, 10);
        addEntry(8, 516, 7, 10, 15);
        addEntry(8, 516, 7, 11, 5);
        addEntry(8, 516, 7, 12, 20);
        addEntry(8, 515, 7, 55, 1);
        if (findTypeSlot(2, 54) == -1) {
            addEntry(8, 515, 7, 54, 25);
        }
        if (findTypeSlot(2, 56) == -1) {
            addEntry(8, 515, 7, 56, 35);
        }
        addEntry(8, 515, 7, 57, 10);
    }

    /**
     * Per-frame update. With no message open it first shows the queue head, if any, and returns
     * for that frame; otherwise it turns a pending action into messages, checks the date and runs
     * the step for dragStartX. With a message open it only pages text on key 21.
     */
    public final void canMatchFar() {
        GameScreen.updateTimers(soundOn);
        if (!messageShown) {
            if (queueHead != queueTail) {
                soundOn = true;
                savedPosX = GameScreen.leftLabelId;
                savedPosY = GameScreen.rightLabelId;
                showMessage(queueCodes[queueHead], queueParams[queueHead], queueTexts[queueHead]);
                dequeueMessage();
                // Soft key 166 while more pages follow, 12 when the first page is already the
                // last.
                if (!display.isLastTextPage()) {
                    GameScreen.setSoftKeyLabels(166, GameScreen.noneCode);
                    return;
                } else {
                    GameScreen.setSoftKeyLabels(12, GameScreen.noneCode);
                    return;
                }
            }
            if (actionPending) {
                if (!introShown && paused) {
                    enqueueMessage(135, new char[][]{GameScreen.dogName}, "/li.png");
                    display.playEffect(5, 1);
                    introShown = true;
                }
                // Aggro level 0: bytePhase 1 and 2 each queue one message and reset to 0;
                // otherwise flashing strips entry 49 and charges a penalty.
                if (game.aggroLevel == 0) {
                    if (display.bytePhase == 1) {
                        display.bytePhase = 0;
                        enqueueMessage(121, new char[][]{GameScreen.playerName, GameScreen.dogName}, "/ni.png");
                    } else if (display.bytePhase == 2) {
                        display.bytePhase = 0;
                        enqueueMessage(122, new char[][]{GameScreen.dogName}, "/ni.png");
                    } else if (flashing) {
                        boolean removed = false;
                        for (int i = 3; i <= 5; i += 1) {
                            // findSlot is asked again after each unlinkEntry until it returns -1,
                            // so every 49 in categories 3 to 5 is removed.
                            for (int j = findSlot(49, i); j != -1; j = findSlot(49, i)) {
                                removed = true;
                                unlinkEntry(j, i);
                            }
                        }
                        if (removed) {
                            enqueueMessage(130, null, "/pi.png");
                            display.playEffect(4, 1);
                            // With no seconds left, the first filled slot of category 2, or of
                            // category 4 when 2 is empty, is cleared instead; with both empty only
                            // message 133 is queued.
                            if (GameScreen.secondsElapsed <= 0) {
                                int firstCount = countFilled(2);
                                int secondCount = countFilled(4);
                                if (firstCount != 0 || secondCount != 0) {
                                    int category = firstCount != 0 ? 2 : 4;
                                    for (int i = 0; i < slotCounts[category]; i += 1) {
                                        if (slotData[category][i * 4 + 0] != -1) {
                                            clearEntry(category, i);
                                            break;
                                        }
                                    }
                                    enqueueMessage(132, null, "/pi.png");
                                } else {
                                    enqueueMessage(133, null, "/pi.png");
                                }
                            } else {
                                // The penalty is at most 30: 12 seconds lose 12 and reach 0, while
                                // 75 lose 30 and keep 45.
                                int penalty = GameScreen.secondsElapsed < 30 ? GameScreen.secondsElapsed : 30;
                                GameScreen.secondsElapsed -= penalty;
                                enqueueMessage(131, new char[][]{Integer.toString(penalty).toCharArray()}, "/pi.png");
                            }
                        }
                    }
                } else if (game.aggroLevel == 1) {
                    // Message 128 is queued when tipShownA is false, or when flashing and
                    // randomBelow(10) returns 0; otherwise 129 needs tipShownB, flashing and
                    // randomBelow(8) returning 0.
                    if (tipShownA && (!flashing || ScoreFont.randomBelow(10) != 0)) {
                        if (tipShownB && flashing && ScoreFont.randomBelow(8) == 0) {
                            enqueueMessage(129, null, "/pi.png");
                        }
                    } else {
                        enqueueMessage(128, new char[][]{GameScreen.playerName, GameScreen.dogName}, "/pi.png");
                        tipShownA = true;
                    }
                }
                // Both flags are cleared whichever branch ran, so one day change is acted on once.
                flashing = false;
                actionPending = false;
            }
            // Reached on each frame with no message open and an empty queue; a new date sets
            // flashing for the next pending action, and true adds the 40-second bonus.
            updateCalendar(true);
            // dragStartX 0 runs the game, 2 runs the current gameMode step, and 1 or any other
            // value does nothing more.
            switch (dragStartX) {
                case 0:
                    // Outside script mode the actor updates first; active selects handlePage,
                    // otherwise isActive chooses between the level update and the map update,
                    // which pages on tier 0.
                    if (!scriptMode) {
                        game.update();
                        if (!active) {
                            if (!isActive()) {
                                updateMapState();
                                if (tierOfLevel(game.frameTarget) == 0) {
                                    advancePage(false);
                                    return;
                                }
                                return;
                            }
                            updateLevel();
                            return;
                        }
                        handlePage(false);
                        return;
                    }
                    // Cycles through the message codes one per update
                    final int[] inquArr = new int[]{135,
                        121, 122, 130, 131, 132, 133, 128, 129,
                        117, 118, 120, 119, 99, 100, 96, 97, 192, 95, 192, 178, 95, 112, 113,
                        108, 92, 93, 94, 129, 182, 136, 98, 203, 204, 205, 206};
                    final char[][] charArr = new char[][]{GameScreen.playerName, GameScreen.dogName};
                    enqueueMessage(inquArr[scriptIndex], charArr, "/pi.png");
                    // After the last code scriptIndex goes back to 0; execution then falls into
                    // case 1 and leaves the switch.
                    scriptIndex = ((scriptIndex + 1) >= inquArr.length) ? 0 : scriptIndex + 1;
                case 1:
                    break;
                case 2:
                    switch (gameMode) {
                        case 0:
                            updateMapState();
                            break;
                        case 1:
                            updateMapState();
                            break;
                        case 6:
                            showPrompt(0);
                            break;
                        // Key 21 pages the text and, on the last page, calls tryBuyFood, closing
                        // the dialog for prompt 0 only when it returns true. Key 22 closes it,
                        // shows prompt 1 and sets phase 2.
                        case 3:
                            if (display.isKeyPressed(21)) {
                                if (!display.isLastTextPage()) {
                                    if (display.isKeyPressed(21)) {
                                        display.advanceTextPage();
                                        if (display.isLastTextPage()) {
                                            GameScreen.setSoftKeyLabels(106, 13);
                                        } else {
                                            GameScreen.setSoftKeyLabels(166, GameScreen.noneCode);
                                        }
                                    }
                                } else if (tryBuyFood()) {
                                    display.clearDialog();
                                    showPrompt(0);
                                }
                            }
                            if (display.isKeyPressed(22)) {
                                display.clearDialog();
                                showPrompt(1);
                                setPhase(2);
                            }
                            break;
                        case 2:
                            if (display.isKeyPressed(21)) {
                                if (display.isLastTextPage()) {
                                    // Results 1 and 2 open prompts 4 and 5; any other result opens
                                    // prompt 0 and then reacts to fadeStep.
                                    switch (tryLevelSkill()) {
                                        case 1:
                                            display.clearDialog();
                                            showPrompt(4);
                                            break;
                                        case 2:
                                            display.clearDialog();
                                            showPrompt(5);
                                            break;
                                        default:
                                            display.clearDialog();
                                            showPrompt(0);
                                            if (fadeStep == 55) {
                                                // When randomBelow(15) returns 0, 100 seconds are
                                                // added with message 117; any other roll gives
                                                // message 118.
                                                if (ScoreFont.randomBelow(15) == 0) {
                                                    GameScreen.secondsElapsed += 100;
                                                    enqueueMessage(117, new char[][]{GameScreen.playerName, Integer.toString(100).toCharArray()}, null);
                                                    display.playEffect(5, 1);
                                                } else {
                                                    enqueueMessage(118, new char[][]{GameScreen.playerName}, null);
                                                    display.playEffect(4, 1);
                                                }
                                            } else if (fadeStep == 57) {
                                                // flowerStyle cycles through 0 to 4, so 4 becomes 0.
                                                flowerStyle = (flowerStyle + 1) % 5;
                                                enqueueMessage(120, null, null);
                                            } else if (fadeStep == 54 || fadeStep == 56 || fadeStep == -15 || fadeStep == -16 || fadeStep == -17) {
                                                enqueueMessage(119, null, null);
                                            }
                                    }
                                } else if (display.isKeyPressed(21)) {
                                    display.advanceTextPage();
                                    if (display.isLastTextPage()) {
                                        GameScreen.setSoftKeyLabels(105, 13);
                                    } else {
                                        GameScreen.setSoftKeyLabels(166, GameScreen.noneCode);
                                    }
                                }
                            }
                            if (display.isKeyPressed(22)) {
                                display.clearDialog();
                                showPrompt(1);
                                setPhase(2);
                            }
                            break;
                        default:
                            break;
                    }
                    // Runs for every gameMode under dragStartX 2, then falls into default and
                    // returns.
                    updateAllSprites();
                default:
                    return;
            }
        } else if (display.isKeyPressed(21)) {
            if (display.advanceTextPage()) {
                if (queueHead != queueTail) {
                    showMessage(queueCodes[queueHead], queueParams[queueHead], queueTexts[queueHead]);
                    dequeueMessage();
                    if (!display.isLastTextPage()) {
                        GameScreen.setSoftKeyLabels(166, GameScreen.noneCode);
                        return;
                    } else {
                        GameScreen.setSoftKeyLabels(12, GameScreen.noneCode);
                        return;
                    }
                }
                soundOn = false;
                messageShown = false;
                GameScreen.setSoftKeyLabels(savedPosX, savedPosY);
                return;
            }
            // Still paging: soft key 12 appears once the last page is reached.
            if (display.isLastTextPage()) {
                GameScreen.setSoftKeyLabels(12, GameScreen.noneCode);
            }
        }
    }

    public static boolean itemsHintShown;
    public static boolean skillsHintShown;
    public static boolean statusHintShown;
    /**
     * Set by countBlocked; render draws nothing while it is false.
     */
    public static boolean pointerDown;
}
