package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene
{
    public static final int[] colorTable;
    public static final byte[] emptyBytes = {2, 0, 1, 3, 4, 5};
    public static final short[][] actionTable;
    public static final short[] shortTable;
    private int[] barColors;
    private int[] buffer;
    public static ScoreFont backdrop;
    public static ScoreFont backdropB;
    public static ScoreFont arrowSet;
    public static ScoreFont fontLarge;
    public static Sprite cursor;
    public static Sprite cursor2;
    public static int castleIndex;
    public static int frameCounter;
    public static int selectedIndex;
    public static boolean paused;
    public static short[][] slotData;
    public static int lives;
    public static int cursorRow;
    public static int cameraY;
    public static int coinCount;
    public static boolean badgeTwoAwarded;
    public static int menuCursor;
    public static int menuScroll;
    public static int focusIndex;
    public static Actor game;
    public static GameScreen display;
    public static int coinCount2;
    public static int dragStartX;
    public static int subState;
    public static int dragDelta;
    public static boolean actionHeld;
    public static Image splashImage;
    public static int flowerStyle;
    public static int animStep;
    public static boolean[] unlockedFlags;
    public static int hintIndex;
    public static int bestScore;
    public static int fadeStep;
    public static int anchorId;
    public static int anchorX;
    public static int anchorY;
    public static int[] slotCounts;
    public static ScoreFont backdropCache;
    public static ScoreFont[] blocks;
    public static ScoreFont[] cacheArray;
    public static Sprite[][] cellGrid;
    public static byte[] cellFlags;
    public static byte[][] packedPaletteData;
    public static short[][] cellFlags2;
    public static int cellIndex;
    public static long nextEventTime;
    private int cursorX;
    private boolean active2;
    private int animTick;
    private int animPhase;
    private int lastKeyState;
    private int overlayHeight;
    private int scrollOffset;
    private int overlayWidth;
    private int lastIndex2;
    private char[][] textLines;
    private int count;
    private int savedPosX;
    private int savedPosY;
    private Image backBuffer;
    private long elapsedMillis;
    private boolean dialogOpen;
    private int fireCooldown;
    private int hitPoints;
    private int maxHitPoints;
    private int ammoCount;
    private int keyCount;
    private long invincibleUntil;
    private int attackTimer;
    private int attackCombo;
    private int[] cellAngles;
    private int mode;
    private int difficulty2;
    private int itemCount;
    private int currentIndex;
    private int goalIndex;
    public int[] slotX;
    public int[] slotY;
    public int[] slotZ;
    public long deadline;
    public int optionCount;
    public boolean optionsEnabled;
    public int focusIndex2;
    public int difficulty;
    public int retryCount;
    public boolean busy;
    public int bonusCount;
    public int lastRowIndex;
    public long lastSaveTime;
    public int lastIndex;
    public boolean busy2;
    public Image backImage;
    public Actor currentStage;
    public int flashTimer;
    public Image bossImage;
    public ScoreFont bossLayer;
    public Sprite bossSprite;

    public static boolean tryBuyFood()
    {
        short cost = slotData[bestScore][lives * 4 + 3];
        short itemId = slotData[8][lives * 4 + 2];
        int category;

        if (itemId > 9)
        {
            category = 4;
        }
        else
        {
            category = 2;
        }

        int typeSlot = findTypeSlot(category, itemId);

        if (typeSlot == -1)
        {
            int slot = findSlot(itemId, category);

            if (slot != -1)
            {
                advanceSlot(slot, category);
                GameScreen.timerLimit += cost;
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            clearEntry(category, typeSlot);
            GameScreen.timerLimit += cost;
            return true;
        }
    }

    // returns 0 on success, 1 when the price can't be paid, 2 when no free row is left
    public static int tryLevelSkill()
    {
        short cost = slotData[bestScore][lives * 4 + 3];

        if (GameScreen.timerLimit < cost)
        {
            return 1;
        }
        else
        {
            int removeEntry = 1;
            int targetRow = -1;
            fadeStep = slotData[bestScore][lives * 4 + 2];

            switch (bestScore)
            {
                case 6:
                    targetRow = 0;
                    break;

                case 7:
                    targetRow = 1;
                    break;

                case 8:
                    short itemId = slotData[bestScore][lives * 4 + 2];

                    if (itemId > 9)
                    {
                        if (itemId > 19)
                        {
                            switch (itemId)
                            {
                                case 54:
                                case 56:
                                    targetRow = 2;
                                    break;

                                case 55:
                                    removeEntry = 0;
                                    break;

                                case 57:
                                    removeEntry = 1;
                            }
                        }
                        else
                        {
                            targetRow = 4;
                            removeEntry = 0;
                        }
                    }
                    else
                    {
                        targetRow = 2;
                        removeEntry = 0;
                    }
            }

            if (targetRow != -1)
            {
                int freeSlot;

                for (freeSlot = 0; freeSlot < slotCounts[targetRow]; ++freeSlot)
                {
                    if (slotData[targetRow][freeSlot * 4 + 0] == -1)
                    {
                        break;
                    }
                }

                if (freeSlot >= slotCounts[targetRow])
                {
                    subState = 1;
                    return 2;
                }

                // copy the bought entry into the first free slot of the target row
                int sourceRow = bestScore;
                int sourceOffset = lives * 4;
                int targetOffset = freeSlot * 4;

                for (int k = 0; k < 4; ++k)
                {
                    slotData[targetRow][targetOffset + k] = slotData[sourceRow][sourceOffset + k];
                }
            }

            if (removeEntry != 0)
            {
                clearEntry(bestScore, lives);
            }

            GameScreen.timerLimit -= cost;
            subState = 1;
            return 0;
        }
    }

    private void placeCursorIcon()
    {
        if (cellIndex != -1)
        {
            busy = true;
            byte cellType = cellGrid[game.roomIndex][cellIndex].type;
            int frame;
            int label;

            if (cellType != 47)
            {
                if (cellType != 48)
                {
                    if (cellType != 46)
                    {
                        int variant = 0;
                        frame = 5;

                        if ((cellGrid[game.roomIndex][cellIndex].flags & 2) != 0)
                        {
                            variant = 1;
                        }

                        label = cellFlags2[cellGrid[game.roomIndex][cellIndex].type][variant];
                    }
                    else
                    {
                        frame = 3;

                        if (dragStartX != 2)
                        {
                            if (tierOfLevel(game.roomIndex) != 0)
                            {
                                label = 44;
                            }
                            else
                            {
                                label = 43;
                            }
                        }
                        else
                        {
                            label = 104;
                        }
                    }
                }
                else
                {
                    label = roomLabels[nextInRing(game.roomIndex)];
                    frame = 1;
                }
            }
            else
            {
                frame = 0;
                label = roomLabels[prevInRing(game.roomIndex)];
            }

            setPosition(frame, cellIndex, game.roomIndex);

            if (cellType != 42 && cellType != 43 && cellType != 44)
            {
                if (cellType != 46)
                {
                    setIconPosition(label, anchorX + (arrowSet.frameWidth(frame) >> 1), anchorY + arrowSet.frameHeight(frame), 8);
                }
                else
                {
                    setIconPosition(label, anchorX + (arrowSet.frameWidth(frame) >> 1), anchorY + arrowSet.frameHeight(frame), 1);
                }
            }
            else
            {
                setIconPosition(label, anchorX + (arrowSet.frameWidth(frame) >> 1), anchorY + arrowSet.frameHeight(frame), 4);
            }

            animStep = 1;
        }
    }

    public final void drawRewardBadge(Graphics graphics)
    {
        if (lastIndex >= 0 && !busy2 && tierOfLevel(game.roomIndex) == 0)
        {
            boolean visible = true;
            short x = (short) (GameScreen.screenWidth * 90 / 100);
            short y = (short) (GameScreen.screenHeight * 10 / 100);

            // blink for the first five seconds
            if (MainScreen.currentTime() - lastSaveTime < 5000)
            {
                visible = isBlinkOn(500);
            }

            if (visible)
            {
                arrowSet.drawAnchored(graphics, 28, x, y, 2);
            }
        }
    }

    public final void drawBubble(Graphics graphics)
    {
        if (deadline > MainScreen.currentTime())
        {
            int bubbleX = GameScreen.screenWidth * 19 / 20;
            int bubbleY = GameScreen.screenHeight * 1 / 8 + 0;
            arrowSet.drawAnchored(graphics, 32, bubbleX, bubbleY, 8);
            int iconX = bubbleX - arrowSet.frameWidth(32) / 2;
            int iconY;

            if (optionCount == -2)
            {
                iconY = bubbleY + fontLarge.height / 2 + fontLarge.frameAnchorY(0, cursor.currentFrame());
                cursor.setPosition(iconX, iconY);
                cursor.drawAt(graphics, 16);
            }
            else if (optionCount != -1)
            {
                iconY = bubbleY + arrowSet.height / 2 + arrowSet.frameAnchorY(0, optionCount);
                arrowSet.drawAnchored(graphics, optionCount, iconX, iconY, 16);
            }
        }
    }

    public final void drawIcons(Graphics graphics)
    {
        if (animStep == -1)
        {
            int handX = cursor2.x;
            int handY = cursor2.y;
            cursor2.draw(graphics);

            if (dragDelta == 0)
            {
                arrowSet.drawFrame(graphics, 0, handX - GameScreen.screenWidth / 6, handY, false);
                arrowSet.drawFrame(graphics, 1, handX + GameScreen.screenWidth / 6, handY, false);
            }
        }

        if (animStep == -6 && bonusCount > 1 || animStep == -7 && bonusCount > 1 || animStep == -8 && lastRowIndex > 0)
        {
            int textWidth = GameScreen.measureText(GameScreen.getLabelChars(focusIndex2), 0);
            int margin = GameScreen.screenWidth - textWidth >> 2;
            int halfLine = GameScreen.fonts[0].lineHeight >> 1;
            arrowSet.drawFrame(graphics, 0, margin, retryCount + halfLine, false);
            arrowSet.drawFrame(graphics, 1, GameScreen.screenWidth - margin, retryCount + halfLine, false);
        }

        if (busy)
        {
            arrowSet.drawFrame(graphics, anchorId, anchorX, anchorY, false);
        }

        if (focusIndex2 != -1)
        {
            GameScreen.drawText(graphics, GameScreen.getLabelChars(focusIndex2), 0, difficulty, retryCount);
        }
    }

    public final void setIconPosition(int labelId, int x, int y, int anchor)
    {
        if (labelId != -1)
        {
            int boxWidth = GameScreen.measureText(GameScreen.getLabelChars(labelId), 0) + 3 + 3;
            int boxHeight = GameScreen.fonts[0].lineHeight + 3 + 3;

            switch (anchor)
            {
                case 1:
                    x -= boxWidth / 2;
                    break;

                case 4:
                    x -= boxWidth;
            }

            if (x + boxWidth > GameScreen.screenWidth)
            {
                x = GameScreen.screenWidth - boxWidth;
            }

            if (x < 0)
            {
                x = 0;
            }

            if (y < 0)
            {
                y = 0;
            }

            int bottom = GameScreen.screenHeight - (GameScreen.fonts[1].lineHeight << 1);

            if (y + boxHeight > bottom)
            {
                y = bottom - boxHeight;
            }
        }

        focusIndex2 = labelId;
        difficulty = x;
        retryCount = y;
    }

    private void bounceEdges(int index)
    {
        if (index < itemCount)
        {
            int leftMargin = GameScreen.screenWidth * 5 / 100 << 12;
            int rightMargin = GameScreen.screenWidth * 20 / 100 << 12;

            // even items use the margins the other way round
            if ((index & 1) == 0)
            {
                leftMargin ^= rightMargin;
                rightMargin ^= leftMargin;
                leftMargin ^= rightMargin;
            }

            int base = index * 4;
            boolean moving = (cellAngles[base + 3] & 2) != 0;

            if (moving && index != currentIndex || index == currentIndex && !dialogOpen && fireCooldown == 1)
            {
                int newX = stepDelta(cellAngles[base + 2]) + cellAngles[base + 0];

                if (newX < leftMargin)
                {
                    newX = -(newX - leftMargin) + leftMargin;
                    cellAngles[base + 2] = -cellAngles[base + 2];
                }
                else if (newX > (GameScreen.canvasWidth << 12) - rightMargin)
                {
                    newX = (GameScreen.screenWidth << 12) - rightMargin * 2 - newX;
                    cellAngles[base + 2] = -cellAngles[base + 2];
                }

                cellAngles[base + 0] = newX;
            }
        }
    }

    public final void updateRing()
    {
        hitPoints = addWrapped(hitPoints, ammoCount);
        maxHitPoints = addWrapped(maxHitPoints, keyCount);
        int shortSide = GameScreen.screenWidth < GameScreen.screenHeight ? GameScreen.screenWidth : GameScreen.screenHeight;
        int radius = shortSide / 2 - shortSide / 15 * 2;
        int centerX = GameScreen.screenWidth / 2;
        int divisions = itemCount - 1;
        int centerY = shortSide / 2;

        for (int i = 0; i < itemCount; ++i)
        {
            int rotation;

            if (i == currentIndex)
            {
                rotation = maxHitPoints;
            }
            else
            {
                rotation = hitPoints;
            }

            // angles run from 0 to 256 for a full turn
            int angle = 256 * i / divisions + (rotation >> 12);

            if (angle <= 256)
            {
                if (angle < 0)
                {
                    angle += 256;
                }
            }
            else
            {
                angle -= 256;
            }

            cellAngles[i * 4 + 2] = angle;
            int itemX = centerX + (radius * ScoreFont.cos(angle) >> 16) << 12;
            int itemY = centerY + (radius * ScoreFont.sin(angle) >> 16) << 12;
            cellAngles[i * 4 + 0] = itemX;
            cellAngles[i * 4 + 1] = itemY;
        }

        if (animTick == 6)
        {
            if (invincibleUntil == -1L)
            {
                invincibleUntil = MainScreen.currentTime() + 5000L;
            }
            else if (invincibleUntil < MainScreen.currentTime())
            {
                ammoCount = -ammoCount;
                invincibleUntil = MainScreen.currentTime() + 5000L;
            }
        }
    }

    public final void updateCameras()
    {
        Actor player = GameScreen.player;
        player.screenX = projectX(player.posX >> 8, player.posZ >> 8);
        player.screenY = projectY(player.posX >> 8, player.posY, player.posZ >> 8);
        player.scale = projectSize(player.size, player.posZ >> 8);
        player.scale = player.scale * 320 >> 8;

        if (GameScreen.player.animationEvent() == 1)
        {
            triggerEvent();
        }

        GameScreen.player.updateSprite(player.screenX, player.screenY, player.posZ, 14, player.flip, player.scale);

        if (currentStage != null)
        {
            currentStage.screenX = projectX(currentStage.posX >> 8, currentStage.posZ >> 8);
            currentStage.screenY = projectY(currentStage.posX >> 8, currentStage.posY, currentStage.posZ >> 8);
            currentStage.scale = projectSize(currentStage.size, currentStage.posZ >> 8);
            currentStage.scale = currentStage.scale * 384 >> 8;

            if (currentStage.animationEvent() == 1)
            {
                int[] actions = new int[]{17, 48, 100, 106, 90, 133};
                int pick = ScoreFont.randomBelow(actions.length);
                currentStage.startAction(actions[pick]);
            }

            currentStage.updateSprite(currentStage.screenX, currentStage.screenY, currentStage.posZ, 227, currentStage.flip, currentStage.scale);
        }
    }

    public final int checkHighScore()
    {
        boolean newRecord = false;
        attackCombo -= cursorX;
        int score = (int)(elapsedMillis / 10L) * ((2 << cursorX) + attackCombo);
        int level = difficulty2 & ~0x700;
        boolean rewarded = false;

        if (mode == 256)
        {
            if (slotY[level] < score)
            {
                newRecord = true;
                slotY[level] = score;
            }

            if (optionsEnabled && level >= 3)
            {
                rewarded = true;
            }
        }

        if (mode == 768)
        {
            if (slotX[level] < score)
            {
                newRecord = true;
                slotX[level] = score;
            }

            if (optionsEnabled && level >= 3)
            {
                rewarded = true;
            }
        }

        if (mode == 512)
        {
            if (slotZ[level] < score)
            {
                slotZ[level] = score;
                newRecord = true;
            }

            if (optionsEnabled && level >= 3)
            {
                rewarded = true;
            }
        }

        if (newRecord)
        {
            MainScreen.enqueueMessage(96, new char[][]{GameScreen.dogName}, "/li.png");
        }

        if (rewarded)
        {
            MainScreen.enqueueMessage(97, new char[][]{GameScreen.dogName}, "/li.png");
            ((GameCanvas2) display).addProgress(5, 1);

            if (countFilled(0) >= slotCounts[0])
            {
                MainScreen.enqueueMessage(192, new char[][]{GameScreen.dogName, GameScreen.getLabelChars(200)}, "/li.png");
                flowerStyle = (flowerStyle + 1) % 5;
            }
            else
            {
                char[][] words = new char[2][];
                words[0] = GameScreen.dogName;
                int[] prizeLabels = new int[]{186, 187, 188};
                int pick = ScoreFont.randomBelow(prizeLabels.length);
                words[1] = GameScreen.getLabelChars(prizeLabels[pick]);
                MainScreen.enqueueMessage(192, words, "/li.png");
                int[] firstValues = new int[]{-5, -3, -2};
                int[] secondValues = new int[]{5, 20, 15};
                addEntry(0, 512, 1, firstValues[pick], secondValues[pick]);
            }
        }

        return score;
    }

    private void showDialogFor(int step)
    {
        int width = GameScreen.screenWidth - 10;
        int[] messages = new int[]{123, 196, 124, 197, 198, 125, 199, 126, 127, 218, 219, 221};
        attackTimer += step;

        if (((GameCanvas2) display).getInputText(true).length > 0 && attackTimer == 1)
        {
            attackTimer += step;
            GameScreen.playerName = ((GameCanvas2) display).getInputText(true);
        }

        if (messages[attackTimer] != -1)
        {
            char[][] names = new char[][]{GameScreen.playerName, GameScreen.dogName};
            display.showDialog(GameScreen.getLabelChars(messages[attackTimer]), names, 5, 5, width, GameScreen.screenHeight / 2 + 0, backBuffer, 16);
        }
        else
        {
            display.hideDialog();
        }

        ((GameCanvas2) display).inputBuffer = new char[0];
        updateDialog();
    }

    public static void loadCoreSprites()
    {
        backdropB = null;
        arrowSet = null;
        fontLarge = null;
        cursor = null;
        cursor2 = null;
        System.gc();
        arrowSet = new ScoreFont(display);
        arrowSet.image = GameScreen.loadImage("/gS.png");
        arrowSet.loadData("/gS.dat");
        arrowSet.setPivot(arrowSet.width / 2, arrowSet.height / 2);
        fontLarge = new ScoreFont(display, false);
        fontLarge.loadAnimation("/gA.ani", "/gA.png", "/gA.dat");
        fontLarge.setPivot(fontLarge.width / 2, fontLarge.height / 2);
        cursor = new Sprite(fontLarge, display);
        ScoreFont handSheet = new ScoreFont(display, false);
        handSheet.loadAnimation("/pettingHand.ani", "/pettingHand.png", "/pettingHand.dat");
        ScoreFont hand = handSheet;
        hand.setPivot(hand.width / 2, hand.height / 2);
        cursor2 = new Sprite(hand, display);
    }

    public static void loadStageSprite(int room)
    {
        if (room == 0)
        {
            cacheArray[0] = new ScoreFont(display, false);
            cacheArray[0].loadFrames("/fO.png", "/fO.dat");
            cacheArray[0].setPivot(cacheArray[0].width / 2, cacheArray[0].height / 2);
        }

        if (room == 1)
        {
            cacheArray[1] = new ScoreFont(display, false);
            cacheArray[1].loadAnimation("/hO.ani", "/hO.png", "/hO.dat");
            linkSprites(512, 1);
            cacheArray[1].setPivot(cacheArray[1].width / 2, cacheArray[1].height / 2);
        }

        if (room == 3)
        {
            cacheArray[3] = new ScoreFont(display, false);
            cacheArray[3].loadAnimation("/iTO.ani", "/iTO.png", "/iTO.dat");
            linkSprites(512, 3);
            cacheArray[3].setPivot(cacheArray[3].width / 2, cacheArray[3].height / 2);
        }

        if (room == 4)
        {
            cacheArray[4] = new ScoreFont(display, false);
            cacheArray[4].loadAnimation("/oTO.ani", "/oTO.png", "/oTO.dat");
            linkSprites(512, 4);
            cacheArray[4].setPivot(cacheArray[4].width / 2, cacheArray[4].height / 2);
        }
    }

    public final void loadStage(int room)
    {
        release();

        if (room == 0)
        {
            backImage = GameScreen.loadImage("/kiB.png");
            blocks[0] = new ScoreFont(display, false);
            blocks[0].loadAnimation("/kiO.ani", "/kiO.png", "/kiO.dat");
            linkSprites(256, 0);
            loadStageSprite(0);
            int slot = findSlot(69, 0);

            if (slot != -1)
            {
                if (game.statValue >= 5)
                {
                    game.statLow = false;
                    clearSelected(0, slot);
                }
                else
                {
                    game.statLow = true;
                    setSelected(0, slot);
                }
            }

            setLabelAt("fridgeClock", 0, 0);
        }

        if (room == 1)
        {
            backImage = GameScreen.loadImage("/loB.png");
            blocks[1] = new ScoreFont(display, false);
            blocks[1].loadAnimation("/loO.ani", "/loO.png", "/loO.dat");
            linkSprites(256, 1);

            if (room == 2)
            {
                loadStageSprite(3);
            }
            else
            {
                loadStageSprite(1);
            }

            setLabelAt("lavalamp", 1, 1);
        }

        if (room == 2)
        {
            if (castleIndex != 1)
            {
                backImage = GameScreen.loadImage("/stB.png");
            }
            else
            {
                backImage = ScoreFont.loadAtlasImage("/stB.png", "/stB_night.pal");
            }

            blocks[2] = new ScoreFont(display, false);

            if (castleIndex == 1)
            {
                blocks[2].loadAnimationWithPalette("/stO.ani", "/stO.png", "/stO_night.pal", "/stO.dat");
            }
            else
            {
                blocks[2].loadAnimation("/stO.ani", "/stO.png", "/stO.dat");
            }

            linkSprites(256, 2);

            if (room == 2)
            {
                loadStageSprite(3);
            }

            backdrop = null;
            backdrop = new ScoreFont(display);
            backdrop.image = GameScreen.loadImage("/pc.png");
            backdrop.loadData("/pc.dat");

            // lay out the screensaver panel of the main screen
            MainScreen screen = GameScreen.mainScreen;
            Date screenDate = screen.date;
            int gap = GameScreen.screenHeight / 20;
            int padding = GameScreen.screenHeight * 5 / 100;
            int footer = backdrop.frameHeight(1) + padding;
            ((GameScene) screen).count = GameScreen.screenWidth * 90 / 100;
            ((GameScene) screen).animPhase = (GameScreen.screenWidth - ((GameScene) screen).count) / 2;
            ((GameScene) screen).lastKeyState = backdrop.frameHeight(0) + gap;
            ((GameScene) screen).scrollOffset = GameScreen.screenHeight * 30 / 100;

            if (backdrop.frameHeight(0) > ((GameScene) screen).scrollOffset)
            {
                ((GameScene) screen).scrollOffset = backdrop.frameHeight(0);
            }

            ((GameScene) screen).savedPosX = backdrop.frameHeight(0) + gap;
            ((GameScene) screen).overlayHeight = GameScreen.screenHeight - ((GameScene) screen).savedPosX * 2 - footer;
            ((GameScene) screen).scrollOffset++;
            ((GameScene) screen).lastKeyState -= 0;
            ((GameScene) screen).overlayWidth = GameScreen.screenHeight - ((GameScene) screen).scrollOffset - footer - padding - backdrop.frameHeight(1);
            setLabelAt("screensaver", 2, 2);
        }

        if (room == 3)
        {
            splashImage = GameScreen.loadImage("/wP.png");

            if (castleIndex == 1)
            {
                backImage = ScoreFont.loadAtlasImage("/grB.png", "/grB_night.pal");
            }
            else
            {
                backImage = GameScreen.loadImage("/grB.png");
            }

            blocks[3] = new ScoreFont(display, false);

            if (castleIndex == 1)
            {
                blocks[3].loadAnimationWithPalette("/grO.ani", "/grO.png", "/grO_night.pal", "/grO.dat");
            }
            else
            {
                blocks[3].loadAnimation("/grO.ani", "/grO.png", "/grO.dat");
            }

            linkSprites(256, 3);
            backdropB = new ScoreFont(display);
            backdropB.image = GameScreen.loadImage("/tS.png");
            backdropB.loadData("/tS.dat");
            backdropB.setPivot(backdropB.width / 2, backdropB.height / 2);
        }

        if (room == 4)
        {
            if (castleIndex != 1)
            {
                backImage = GameScreen.loadImage("/laB.png");
            }
            else
            {
                backImage = ScoreFont.loadAtlasImage("/laB.png", "/laB_night.pal");
            }

            blocks[4] = new ScoreFont(display, false);

            if (castleIndex == 1)
            {
                blocks[4].loadAnimationWithPalette("/laO.ani", "/laO.png", "/laO_night.pal", "/laO.dat");
            }
            else
            {
                blocks[4].loadAnimation("/laO.ani", "/laO.png", "/laO.dat");
            }

            linkSprites(256, 4);
            loadStageSprite(4);
            setLabelAt("ripples", 4, 4);
        }

        if (room == 5)
        {
            if (castleIndex != 1)
            {
                backImage = GameScreen.loadImage("/plB.png");
            }
            else
            {
                backImage = ScoreFont.loadAtlasImage("/plB.png", "/plB_night.pal");
            }

            blocks[5] = new ScoreFont(display, false);

            if (castleIndex == 1)
            {
                blocks[5].loadAnimationWithPalette("/plO.ani", "/plO.png", "/plO_night.pal", "/plO.dat");
            }
            else
            {
                blocks[5].loadAnimation("/plO.ani", "/plO.png", "/plO.dat");
            }

            linkSprites(256, 5);
        }

        if (room == 6)
        {
            backImage = GameScreen.loadImage("/shB.png");
            blocks[6] = new ScoreFont(display, false);
            blocks[6].loadAnimation("/shO.ani", "/shO.png", "/shO.dat");
            backdropCache = new ScoreFont(display);
            backdropCache.image = GameScreen.loadImage("/sk.png");
            backdropCache.loadData("/sk.dat");
            setLabelAt("movingthing", 6, 6);
        }

        if (backImage != null)
        {
            menuScroll = backImage.getWidth();
            focusIndex = backImage.getHeight();
            menuCursor = (GameScreen.screenWidth - menuScroll) / 2;
        }

        nextEventTime = 0L;
        game.roomIndex = room;
        game.roomTier = tierOfLevel(room);
        refreshSelection();
        MainScreen.actionPending = true;
    }

    public final void resetRound()
    {
        animStep = 0;
        dragDelta = 0;
        subState = 0;
        game.timer = 0;
        game.reset();
        setPalette(game.paletteMain, game.paletteAlt);

        for (int room = 0; room < 7; ++room)
        {
            int slot = findSlot(45, room);

            if (slot != -1)
            {
                clearSelected(room, slot);
            }
        }

        optionCount = -1;
        deadline = 0L;
        game.lastActionTime = 0L;
        game.posX = 32768;
        game.posZ = 20480;
        game.baseSpeed = 32;
        game.speed = game.baseSpeed;
        game.setFlag(5, false);
        game.setFlag(6, false);
        game.direction = 1;
        game.bounceCount = 0;
        game.setAction(3);
        game.setAnimation(2, 1);
        flashTimer = 0;

        if (castleIndex != 1)
        {
            bossImage = GameScreen.loadImage("/mmb.png");
        }
        else
        {
            bossImage = ScoreFont.loadAtlasImage("/mmb.png", "/mmb_night.pal");
        }

        if (bossImage.getHeight() > GameScreen.screenHeight)
        {
            savedPosY = GameScreen.screenHeight - bossImage.getHeight();
        }

        bossLayer = new ScoreFont(display, false);
        bossLayer.loadAnimation("/mmo.ani", "/mmo.png", "/mmo.dat");
        bossSprite = new Sprite(bossLayer, display);
        bossSprite.setPosition(0, savedPosY);
        nextEventTime = 0L;
    }
}
