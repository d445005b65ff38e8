/*
 * Runs one match-3 level as a Scene: update advances a state machine once per tick, and render
 * paints what that state needs, mostly by repainting only cells flagged in dirty. Negative states
 * are the screens around a level (story, intro, level complete, life lost, score submission);
 * states from zero up are play. loadLevel reads a level into two 8x8 byte grids, tiles for gems
 * and tileFlags for cells, then fillBoard regenerates gems until findMove sees a move. A swap, or
 * a spent extra move, leads through animation states to removeMatches, which scores and
 * double-buffers the grid through nextTiles, and to cascade, which drops gems one row per tick
 * until state 3 finds no match and checks for a cleared board or a dead end. Within this class
 * state changes only through setState, which also sets sounds, soft keys and repaint flags, so
 * transitions should go through it.
 */
package game.ui;

import com.ixtatec.jewelq2.JewelQuest2;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Match-3 board screen together with the screens around a level: the story
 * dialog, the level intro, the level-complete and the life-lost screens.
 *
 *   - states below zero are the screens around a level
 *   - states from zero up belong to the running board
 */
public final class LevelBoard implements Scene
{
    /**
     * Render-frame counter that the result screens keep in 0..19; the continue prompt is drawn
     * only while it is above 10, so it is visible for 9 of every 20 frames and the delay check on
     * swapCooldown is added on top.
     */
    private int promptBlink = 0;
    /** Move patterns searched by findMove: 8 entries of 10 values (bounds, then four cell offsets). */
    private static byte[] searchPattern = {3, 0, 0, 0, 1, 0, 2, 0, 3, 0, 3, 0, 3, 0, 2, 0, 1, 0, 0, 0, 2, 1, 2, 1, 2, 0, 0, 0, 1,
            0, 2, 1, 1, 1, 1, 0, 0, 0, 2, 0, 2, 1, 0, 1, 0, 0, 1, 0, 2, 0, 2, 1, 0, 0, 0, 1, 1, 1, 2, 1, 2, 1, 1, 0, 1,
            1, 0, 1, 2, 1, 2, 1, 2, 0, 2, 1, 0, 1, 1, 1};
    /**
     * Number of plain gem kinds, the first byte of the level data; randomTile returns kinds 1 to
     * tileKinds through a modulo, so every level needs at least one kind.
     */
    private static int tileKinds;
    /** Current grid geometry. */
    private static int tileSize;
    /**
     * Half of tileSize; the cursor sprite is placed at the centre of its cell, so it overlaps the
     * cell to the right and the one below, which is why clearCursorArea and checkDirty look at
     * those neighbours.
     */
    private static int tileHalf;
    /** Animation frame of the cursor sprite. */
    private static int slideOffset;
    /**
     * Cell under the cursor; moveCursor only stops on present cells (tileFlags not zero), and
     * loadLevel places it on one at the start.
     */
    private static int cursorCol;
    private static int cursorRow;
    /**
     * Cursor cell before the last selectTile call; clearCursorArea repaints around it to erase the
     * old cursor sprite, and drawSwapAnimation resets it to the current cell.
     */
    private static int prevCol;
    private static int prevRow;
    /**
     * Asks the next render to erase the old cursor through clearCursorArea; set by selectTile and
     * by the cursor animation.
     */
    private static boolean boardDirty;
    /**
     * Grid size in cells; loadLevel always sets both to 8, matching the fixed 8x8 arrays that
     * setupLevel allocates.
     */
    private static int cols;
    private static int rows;
    /** Y of the strip below the grid. */
    public static int boardBottom;
    /**
     * Third byte of the level data; its low four bits are the bomb chance in 128ths used by
     * randomTile, so 0 means no bombs.
     */
    private static int levelFlags;
    /**
     * Selects the second block of 25 level files (file index + 25) and ends a world after 5 levels
     * instead of 25; nextLevel turns it on when the world counter wraps past the last world.
     */
    public static boolean hardMode;
    /**
     * When false a finished level leads back to the menu instead of the next level, game over
     * returns to the menu directly, and recordBest keeps no progress.
     */
    public static boolean campaignMode = true;
    /**
     * Makes setupLevel open the intro screen directly and keeps the intro progress bar lit instead
     * of blinking; entering either result screen clears it.
     */
    public static boolean restarting = false;
    /**
     * Set on entering state 2 so cascade keeps stepping on later ticks until it reports that
     * nothing is left to drop.
     */
    private static boolean movedFlag = false;
    /**
     * True after fire picks a gem; the next direction key tries a swap with the neighbour in that
     * direction, and a second fire cancels the pick.
     */
    private static boolean selected = false;
    /**
     * Time does not count down until the first swap attempt of a level, so the player can look at
     * a fresh board for free.
     */
    private static boolean timerStarted = false;
    /**
     * Current phase: -69 back to menu, -9 sequence screen, -8 score submission, -5 intro, -4 life
     * lost, -3 level complete, -1 story dialog, 0 waiting for input, 2 dropping gems, 3 checking
     * matches, 5 clear animation, 6 swap, 7 and 8 failed swap out and back.
     */
    public static int state;
    /** State to enter after a dialog closes. */
    public static int nextState;
    /**
     * While true, update only steps the open dialog and render draws only the dialog over the
     * dimmed board; showTip sets it and update clears it when the dialog reports choiceState 2.
     */
    public static boolean messageShowing;
    /**
     * Two cells of the move found by findMove; drawHint animates one frame strip over each and
     * flags both cells dirty so the frames are erased afterwards.
     */
    private static int hintCol1;
    private static int hintRow1;
    private static int hintCol2;
    private static int hintRow2;
    /**
     * Render frames until the hint appears: reset to 120, counted down once per render in play
     * states, a sound plays when it reaches 0, the hint animates while it is below 0, and drawHint
     * restarts the cycle at -10.
     */
    private static int hintTimer;
    /**
     * Upper-left cell of the pair being swapped; the other cell is to its right when
     * swapHorizontal is set, otherwise below it.
     */
    private static int lastCol = 0;
    private static int lastRow = 0;
    private static boolean swapHorizontal;
    /**
     * Gem values drawn by drawSwapAnimation, taken after the exchange: A slides into the
     * upper-left cell and B into the other one; state 7 exchanges them so the bounce in state 8
     * draws the reverse slide.
     */
    private static int pendingTileB;
    private static int pendingTileA;
    /**
     * Frame 0 to 3 of the swap and clear animations; each animation state advances it once per
     * tick and moves on when it reaches 3, and drawColumn uses it to pick image frames.
     */
    private static int animStep;
    /**
     * Counts ticks in the drop phase; the cascade steps when it reaches 1 and it is reset, so gems
     * fall one row per tick. drawColumn also shifts gems drawn from nextTiles down by tileSize
     * times this value.
     */
    private static int slideStep;
    /** Screen-space origin of the grid. */
    private static int originX;
    private static int originY;
    /** Tile kind to image id (index 0 = empty). */
    private static int[] tileImageIds = {0, 15, 16, 17, 18, 19, 0, 0, 0, 0, 13, 0, 14};
    /**
     * Banner image and text of the life-lost screen, chosen by onLifeLost from the reason the life
     * was lost.
     */
    private static int failImageId;
    private static int failTextId;
    /** Gems: low 5 bits are the kind, 0x20 marks a match, 0x40 and 0x80 are chain overlays. */
    private static byte[][] tiles;
    /**
     * Second gem grid: removeMatches writes the post-match board into it and then exchanges it
     * with tiles, so during state 5 it holds the board before removal and drawColumn animates the
     * removed gems from it.
     */
    private static byte[][] nextTiles;
    /** Cells: low 3 bits are the layer count (1 = plain cell), 0x80 = cleared, 0x40 = layer breaking. */
    private static byte[][] tileFlags;
    /**
     * First and last present row of each column, -1 for a column without cells; new gems enter at
     * colTop, and a star or bomb standing on colBottom is removed by removeMatches.
     */
    private static int[] colTop;
    private static int[] colBottom;
    /**
     * Number of non-zero cell bytes read by loadLevel.
     */
    private static int tileCount;
    /**
     * Cells marked cleared in this level, raised by markTile and lowered by some bomb matches;
     * randomTile only spawns bombs once it is above 25.
     */
    public static int specialCount;
    /**
     * Cells to repaint on the next partial render; drawColumn clears each flag it paints and sets
     * it again for cells that are still animating, so they keep being redrawn.
     */
    private static boolean[][] dirty;
    /**
     * Asks render to draw the green double frame around the cursor cell, which marks a selected
     * gem.
     */
    private static boolean redrawAll;
    /**
     * Score last turned into scoreBuf; -1 forces a rebuild, which every full repaint requests.
     */
    private static int cachedScore = -1;
    /**
     * Width of the previously drawn score, so the clip of the next draw also covers the old
     * digits.
     */
    private static int cachedScoreWidth = -1;
    /**
     * Combo level: each removing pass adds the removed count minus 2, a pass that removes nothing
     * resets it to 0, and it is capped at 10.
     */
    private static int comboCount = 0;
    private StringBuffer scoreBuf = new StringBuffer();
    /**
     * Time bonus of the finished level and the value counted up towards it on the level-complete
     * screen.
     */
    private static int timeMax = 0;
    private static int timeLeft = 0;
    private StringBuffer numBuf = new StringBuffer();
    /** Per-cell score numbers shown briefly above fresh matches. */
    private static byte[][] tileScore;
    /**
     * Frames left for the score popups, 5 after each removing pass; also their vertical offset, so
     * the numbers rise one pixel per frame until it reaches 0.
     */
    private static int scoreFlash;
    private StringBuffer popupBuf = new StringBuffer();
    /**
     * Last popup value turned into popupBuf and half its measured width, so the text is rebuilt
     * only when the value changes from one cell to the next.
     */
    private static int lastPopupValue = -1;
    private static int popupHalfWidth = -1;
    private StringBuffer levelBuf = new StringBuffer();
    private StringBuffer titleBuf = new StringBuffer();
    /**
     * Ticks left and ticks at the start; timeTotal is the second level byte times 720, plus 1440
     * after the first world, and both drive the time bar and the time bonus.
     */
    private static int timeRemaining;
    private static int timeTotal;
    /**
     * Tick delay on repeated cursor moves and on the result-screen keys; update counts it down
     * once per tick and most key checks require it to be 0.
     */
    private static int swapCooldown;
    /** Blinking of the level bar on the intro screen. */
    public static int pulseTick = 0;
    /**
     * Ticks between blinks of the intro progress bar; it shrinks by one after every four blinks,
     * and -1 leaves the bar lit without blinking.
     */
    public static int pulseLimit = 4;
    public static int pulseStep = 0;
    public static boolean pulseOn = false;
    /** Score threshold for the next free life. */
    public static int nextBonusAt = 0;
    /**
     * While set, the life-lost and level-complete screens ignore the continue key, and the
     * life-lost screen omits its second text line.
     */
    public static boolean paused;
    /**
     * True when tiles are at least 22 pixels: the time bar goes below the board and the score to a
     * lower corner; otherwise the bar is vertical at the right edge and the score is centred.
     */
    private static boolean wideLayout;
    /**
     * While true the level time does not count down.
     */
    public static boolean boostActive = false;
    /** Forces the next level-complete check to succeed. */
    public static boolean winRequest = false;
    /** Forces the next move search to fail. */
    public static boolean loseRequest = false;
    /**
     * Frames left for the extra-life text started by addScore; drawBonusLife counts it down and
     * uses it as the text's vertical offset.
     */
    private static int flashFrames = 0;
    /**
     * Text id of the story dialog, -1 to go straight from the intro into play; titleTextId is the
     * heading drawn above it, -1 for none.
     */
    private static int titleImageId = 152;
    private static int titleTextId = 149;
    /**
     * True until the preload started by the constructor finishes; meanwhile update only polls the
     * preload and render only draws the loading screen.
     */
    private static boolean loading = true;
    /**
     * Flags of the score-submission screen: confirmDialog asks update to put the prepared dialog
     * up again, confirmShown tells that a dialog is up and waiting for a key.
     */
    public static boolean confirmDialog;
    public static boolean confirmShown = false;
    /** Background tile image; -1 draws the gradient instead. */
    public static int backgroundImage = 0;
    /**
     * Progress image of the intro screen and the overlay drawn over it in quarter steps by
     * drawLevelSelect; storyImageId is the picture above the story dialog.
     */
    public static int titleBgId = 25;
    public static int titleBgTile = 26;
    public static int storyImageId = 48;
    /**
     * Extra moves in stock: spending one clears the cell under the cursor, and findMove counts any
     * left as a way out of a board without moves.
     */
    public static int extraMoves;
    public StringBuffer movesText = new StringBuffer();
    /**
     * Set when a star gem is matched; the next entry into state 2 turns it into one extra move.
     */
    public static boolean bonusReady = false;
    /**
     * Set when a gem is swapped into an empty cell, so state 3 still runs the clear and drop
     * states even though nothing matched.
     */
    public static boolean bonusPrompt = false;
    /** Set when the only hint left is to spend an extra move. */
    public static boolean extraHint = false;
    /**
     * Level within the current world, counted from 0; world counts from 0 as well and both index
     * the story and background tables.
     */
    public static int level = 0;
    /**
     * tierStart: a world was just finished and the new world's first story follows the closing
     * one; tierComplete: the last world was finished and loadLevel returns to the menu.
     */
    public static boolean tierStart = false;
    public static boolean tierComplete = false;
    public static boolean finished = false;
    /**
     * Furthest world and level reached, kept by recordBest and turned into the highest unlocked
     * level by returnToMenu.
     */
    public static int bestLevelInWorld = 0;
    public static int world = 0;
    public static int bestWorld = 0;
    /**
     * Lives and score; addScore grants a life each time the score reaches nextBonusAt, and with no
     * lives left the life-lost screen ends the game.
     */
    public static int lives = 3;
    public static int score = 0;
    /** Gradient endpoints (RGB). */
    public static final int[] startColor = {178, 0, 29};
    public static final int[] endColor = {251, 181, 7};
    /**
     * Per-band colour change of the gradient in 16.16 fixed point and the band height in pixels,
     * set by initGradient and used by fillGradient.
     */
    public static int stepR;
    public static int stepG;
    public static int stepB;
    public static int stepLen;
    /**
     * Which of the five language image sets is in use; it indexes the gemIds arrays.
     */
    public static int languageIndex = 1;
    /**
     * Copied into SequenceScreen.seqIndex when returning to the menu.
     */
    public static int soundMode = 0;
    /**
     * Makes the next entry into state 5 skip its sound; set when a swap into an empty cell matched
     * nothing.
     */
    private static boolean skipBonus = false;
    public int tickCount = 0;
    /**
     * Per-language banner images: A on the level-complete screen, B on the pause screen, C when no
     * move is left, D when time runs out.
     */
    public static final int[] gemIdsA = {5, 65, 73, 69, 77};
    public static final int[] gemIdsB = {24, 68, 76, 72, 80};
    public static final int[] gemIdsC = {22, 66, 74, 70, 78};
    public static final int[] gemIdsD = {41, 67, 75, 71, 79};
    /**
     * Background tile per story chapter, indexed by world*5 + level/5; loadLevel releases all
     * others.
     */
    public static final int[] bgTileIds = {0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 4};
    /**
     * Intro progress images and their overlays, one per block of five levels.
     */
    public static final int[] levelBgIds;
    public static final int[] levelBgTiles;
    /**
     * Story images per chapter, indexed by world*5 + level/5.
     */
    public static final int[] titleIds;
    /**
     * Story text and heading per level, both indexed by world*25 + level; a heading of -1 draws
     * none.
     */
    public static final int[] levelTitleIds;
    public static final int[] titleTextIds;
    /**
     * Story text shown after a world ends, indexed by the world just finished.
     */
    public static final int[] bonusTitleIds;
    /** One bit per tip that has not been shown yet. */
    public static int tipMask;
    /**
     * Text for each tip number passed to showTip; tip n uses bit n of tipMask.
     */
    public static final int[] tipTextIds;
    /**
     * Gate for the score, extra-move and popup drawing.
     */
    public static boolean enabled;
    /**
     * Particle pool: 16 burst slots of 32 particles each, particle i of slot s stored at index
     * s*32 + i in every array.
     */
    public boolean[] particleActive = new boolean[16];
    public int[] particleX = new int[512];
    public int[] particleY = new int[512];
    public int[] particleVx = new int[512];
    public int[] particleVy = new int[512];
    public int[] particleLife = new int[512];
    /**
     * Counts 0 to 2; particles age only when it wraps to 0, so once every third tick.
     */
    public int particleFrame = 0;

    static
    {
        (new int[1])[0] = -1;
        levelBgIds = new int[]{25, 27, 29, 31, 33};
        levelBgTiles = new int[]{26, 28, 30, 32, 34};
        titleIds = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 55, 56};
        levelTitleIds = new int[]{152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170,
                171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191,
                192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206};
        titleTextIds = new int[]{149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149,
                149, 149, 149, 149, 149, 149, -1, 150, 150, 150, 150, 150, 150, 150, 150, 150, 151, 151, 151, 151, 151,
                150, 150, 149, 149, 149, 151, 149, 149, 151, 149, -1, -1, -1, -1, -1};
        bonusTitleIds = new int[]{214, 216, -1};
        tipMask = 255;
        tipTextIds = new int[]{207, 208, 209, 210, 211, 212, 213, 215};
        enabled = true;
    }

    /**
     * Reads a 33-entry id list from /seq.bin and starts loading those resources unless they are
     * already loaded; the scene stays on the loading screen until update sees the preload end.
     */
    public LevelBoard()
    {
        campaignMode = true;
        short[] sequence;
        if (!GameEngine.isPreloaded(sequence = GameEngine.readShortResource("/seq.bin", 33)))
        {
            GameEngine.loadingActive = true;
            GameEngine.startPreload(sequence);
        }
        loading = true;
    }

    /** Allocates the grid and enters the first screen of a level. */
    private static void setupLevel()
    {
        // Tile size comes from the image of gem kind 1, so all gem images are expected to share
        // its height.
        tileSize = GameEngine.images[tileImageIds[1]].getHeight();
        tileHalf = tileSize >> 1;
        slideOffset = 0;
        swapCooldown = 0;
        // Every grid is allocated 8x8 whatever the level holds, and loadLevel fixes cols and rows
        // to 8 to match.
        nextTiles = new byte[8][];
        tiles = new byte[8][];
        tileFlags = new byte[8][];
        dirty = new boolean[8][];
        tileScore = new byte[8][];
        colTop = new int[8];
        colBottom = new int[8];
        for (int i = 0; i < 8; i++)
        {
            nextTiles[i] = new byte[8];
            tiles[i] = new byte[8];
            tileFlags[i] = new byte[8];
            dirty[i] = new boolean[8];
            tileScore[i] = new byte[8];
        }
        messageShowing = false;
        timerStarted = false;
        tierStart = false;
        tierComplete = false;
        finished = false;
        // 22-pixel tiles and up select the wide layout; e.g. 24-pixel tiles give a 192-pixel board
        // with the time bar below it.
        if (tileSize < 22)
        {
            wideLayout = false;
        }
        else
        {
            wideLayout = true;
        }
        // Story text of this level; e.g. world 1, level 3 reads index 28 of both tables.
        titleImageId = levelTitleIds[world * 25 + level];
        titleTextId = titleTextIds[world * 25 + level];
        // In demo mode every level past the first shows one fixed story text with no heading.
        if (level >= 1 && JewelQuest2.demoMode)
        {
            titleImageId = 218;
            titleTextId = -1;
        }
        // In the campaign the level is loaded later, from the story or intro screen, so setup
        // returns here without loading it.
        if (campaignMode)
        {
            if (restarting)
            {
                setState(-5);
                return;
            }
            setState(-1);
            return;
        }
        paused = false;
        loadLevel(level);
        specialCount = 0;
    }

    /**
     * Enters a state and runs its entry actions (sounds, soft keys, dialogs, timers); update and
     * render then branch on the new value.
     */
    public static void setState(int newState)
    {
        GameEngine.inGame = true;
        state = newState;
        // The screens and the input state start from a full repaint.
        if (state <= 0)
            GameEngine.needsRepaint = true;

        switch (state)
        {
            // Back to the menu sequence; this scene is left without loading anything.
            case -69:
                SequenceScreen.current.resetToMenu();
                GameEngine.setScene(SequenceScreen.current, false);
                return;
            // Hands drawing to sequence 29 run by SequenceScreen; update ticks it and render
            // paints it over the dimmed board.
            case -9:
                InputHandler.setSoftState(-1, 1);
                GameEngine.inGame = false;
                GameEngine.needsRepaint = true;
                SequenceScreen.current.runCommand(4);
                SequenceScreen.loadSequence(29);
                return;
            case -8:
                InputHandler.setSoftState(-1, 1);
                GameEngine.inGame = false;
                GameEngine.needsRepaint = true;
                // Operator mode with a signed-in player: show message 75 and flag the dialog for
                // update; otherwise both flags are cleared and render paints SequenceScreen's name
                // list.
                if (ServerTask.operatorMode && !ServerTask.guest)
                {
                    confirmDialog = true;
                    confirmShown = false;
                    SequenceScreen.messageBuffer.setLength(0);
                    SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(75));
                    GameEngine.showDialog(4, 80, 232, 165, SequenceScreen.messageBuffer, false, false, false);
                    if (SequenceScreen.paused)
                        InputHandler.setSoftState(-1, 0);
                    break;
                }
                confirmDialog = false;
                confirmShown = false;
                break;
            case -5:
                pulseTick = 0;
                pulseStep = 0;
                // A restart keeps the progress bar steadily lit; otherwise it blinks with gaps
                // shrinking from 4 ticks.
                pulseLimit = restarting ? -1 : 4;
                pulseOn = restarting;
                if (!restarting)
                    GameEngine.loader.playSound(-1);
                InputHandler.setSoftState(3, 0);
                break;
            case -4:
                // Result screens drop any leftover key delay and clear the restart flag.
                swapCooldown = 0;
                restarting = false;
                GameEngine.loader.playSound(-1);
                InputHandler.setSoftState(3, 0);
                break;
            case -3:
                swapCooldown = 0;
                restarting = false;
                GameEngine.loader.playSound(0);
                InputHandler.setSoftState(3, 0);
                break;
            case -1:
            {
                GameEngine.inGame = false;
                // One story image per five levels; every other story image is dropped to free
                // memory before this one is loaded.
                storyImageId = titleIds[world * 5 + level / 5];
                for (int i = 0; i < titleIds.length; i++)
                {
                    if (titleIds[i] != storyImageId)
                        GameEngine.images[titleIds[i]] = null;
                }
                GameEngine.ensureImage(storyImageId);
                // Dialog starts 5 pixels below the image and keeps a margin of screenWidth/16 on
                // each side and one text line at the bottom; e.g. a 240-pixel screen gives x 15
                // and width 210.
                int top = GameEngine.images[storyImageId].getHeight() + 5;
                SequenceScreen.messageBuffer.setLength(0);
                SequenceScreen.messageBuffer.append(GameEngine.storyFont.getText(titleImageId));
                GameEngine.showDialogWithFont(GameEngine.storyFont, GameEngine.screenWidth >> 4, top,
                        GameEngine.screenWidth - (GameEngine.screenWidth >> 4 << 1), GameEngine.screenHeight - top - GameEngine.mainFont.lineHeight,
                        SequenceScreen.messageBuffer, true, false, true);
                break;
            }
            case 0:
                // The hint appears after 120 frames without a move.
                hintTimer = 120;
                break;
            case 1:
                GameEngine.loader.playSound(1);
                redrawAll = true;
                break;
            case 2:
                // A matched star is paid out when the drop starts: one extra move, with the
                // extra-move tip the first time.
                if (bonusReady)
                {
                    showTip(0);
                    extraMoves++;
                    bonusReady = false;
                }
                slideStep = 0;
                movedFlag = true;
                hintTimer = 120;
                GameEngine.needsRepaint = true;
                break;
            // Clear animation; the sound is skipped when the step only fills an empty cell, then
            // it falls through to reset the frame like the swap states.
            case 5:
                if (!skipBonus)
                    GameEngine.loader.playSound(3);
                skipBonus = false;
                // fall through
            case 6:
            case 7:
                animStep = 0;
                break;
            case 8:
                GameEngine.loader.playSound(4);
                animStep = 0;
                break;
            default:
                break;
        }

        // Most states want soft-key set 4 in slot 1; the story and submission screens manage their
        // own keys.
        if (state != -1 && !messageShowing && state != -8 && InputHandler.getSoftState(1) != 4)
        {
            InputHandler.setSoftState(4, 1);
            GameEngine.needsRepaint = true;
        }
    }

    /** D-pad moves the cursor over present cells; fire selects the gem under it. */
    private static void moveCursor()
    {
        // Works on copies so the cursor only moves through selectTile, which records the old cell
        // for erasing.
        int x = cursorCol, y = cursorRow;
        // With no key held the repeat delay is dropped, so each new press moves at once.
        if (InputHandler.isHeld(65535) == 0)
            swapCooldown = 0;
        // Each pass steps one cell in the held direction, wrapping at the edges; landing on an
        // absent cell leaves the delay at 0 so the loop steps again and skips the gap. The loop
        // ends only on a present cell, so it relies on the cursor already standing on one when no
        // direction is held.
        do
        {
            if (InputHandler.isHeld(1) != 0 && swapCooldown == 0)
            {
                if (--y < 0)
                    y = rows - 1;
                swapCooldown = tileFlags[x][y] == 0 ? 0 : 3;
            }
            else if (InputHandler.isHeld(2) != 0 && swapCooldown == 0)
            {
                y++;
                if (y >= rows)
                    y = 0;
                swapCooldown = tileFlags[x][y] == 0 ? 0 : 3;
            }
            else if (InputHandler.isHeld(4) != 0 && swapCooldown == 0)
            {
                if (--x < 0)
                    x = cols - 1;
                swapCooldown = tileFlags[x][y] == 0 ? 0 : 3;
            }
            else if (InputHandler.isHeld(8) != 0 && swapCooldown == 0)
            {
                x++;
                if (x >= cols)
                    x = 0;
                swapCooldown = tileFlags[x][y] == 0 ? 0 : 3;
            }
        }
        while (tileFlags[x][y] == 0);
        if (x != cursorCol || y != cursorRow)
            selectTile(x, y);
        // Fire picks the gem only on a single-layer cell without chain overlays or a match mark;
        // an empty cell repaints but stays unselected, and all keys are cleared so the press is
        // not seen again.
        if (InputHandler.isKeyHeld(16) != 0 && (tileFlags[cursorCol][cursorRow] & 7) == 1 && (tiles[cursorCol][cursorRow] & 0x40) == 0
                && (tiles[cursorCol][cursorRow] & 0x80) == 0 && (tiles[cursorCol][cursorRow] & 0x20) == 0)
        {
            if (slideOffset == 0 && tiles[cursorCol][cursorRow] != 0)
                selected = true;
            GameEngine.needsRepaint = true;
            InputHandler.clearAllKeys();
        }
    }

    /**
     * One tick: loading, dialogs and suspension take precedence, then time, particles, spent extra
     * moves, drops and swaps are handled, and the switch at the end runs the current state.
     */
    public final void update()
    {
        tickCount++;

        if (loading)
        {
            // Engine languages 0 and 1 both map to set 0 and the others to one lower; e.g. engine
            // language 3 selects set 2.
            languageIndex = GameEngine.languageIndex - (GameEngine.languageIndex == 0 ? 0 : 1);
            // Drops the images of the other languages before loading this one's four banners, so
            // only one set stays in memory.
            for (int i = 0; i < gemIdsA.length; i++)
            {
                if (languageIndex != i)
                {
                    GameEngine.images[gemIdsA[i]] = null;
                    GameEngine.images[gemIdsB[i]] = null;
                    GameEngine.images[gemIdsC[i]] = null;
                    GameEngine.images[gemIdsD[i]] = null;
                }
            }
            GameEngine.ensureImage(gemIdsA[languageIndex]);
            GameEngine.ensureImage(gemIdsB[languageIndex]);
            GameEngine.ensureImage(gemIdsC[languageIndex]);
            GameEngine.ensureImage(gemIdsD[languageIndex]);
            GameEngine.preloadStep();
            // Progress image for the intro, one per block of five; e.g. level 7 uses index 1, and
            // level 0 uses the first.
            if (level > 0)
            {
                titleBgId = levelBgIds[(level - 1) / 5];
                titleBgTile = levelBgTiles[(level - 1) / 5];
            }
            else
            {
                titleBgId = levelBgIds[0];
                titleBgTile = levelBgTiles[0];
            }

            for (int i = 0; i < levelBgIds.length; i++)
                if (levelBgIds[i] != titleBgId)
                    GameEngine.images[levelBgIds[i]] = null;
            GameEngine.ensureImage(titleBgId);

            for (int i = 0; i < levelBgTiles.length; i++)
                if (levelBgTiles[i] != titleBgTile)
                    GameEngine.images[levelBgTiles[i]] = null;
            GameEngine.ensureImage(titleBgTile);

            // Once preloading stops, success sets up the level and a failed preload ends the game;
            // while it runs the method returns every tick.
            if (!GameEngine.preloading)
            {
                if (GameEngine.preloadDone)
                {
                    GameEngine.fullRepaint = true;
                    loading = false;
                    setupLevel();
                    return;
                }
                GameEngine.exitGame();
            }
            return;
        }

        // A tip or message dialog freezes play; when it reports choiceState 2 play resumes with
        // the right soft keys.
        if (messageShowing)
        {
            GameEngine.updateDialog();
            if (GameEngine.choiceState == 2)
            {
                messageShowing = false;
                GameEngine.needsRepaint = true;
                if (InputHandler.getSoftState(1) != 4)
                {
                    InputHandler.setSoftState(4, 1);
                    GameEngine.needsRepaint = true;
                }
                GameEngine.inGame = true;
            }
            return;
        }

        // While suspended the menu overlay takes each tick.
        if (GameEngine.suspended)
        {
            GameEngine.needsRepaint = true;
            SequenceScreen.resume();
            return;
        }

        if (state != -1 && !messageShowing && state != -8 && state != -9 && InputHandler.getSoftState(1) != 4)
        {
            InputHandler.setSoftState(4, 1);
            GameEngine.needsRepaint = true;
        }

        switch (state)
        {
            case -5:
            case -4:
            case -3:
                if (InputHandler.getSoftState(0) != 3)
                    InputHandler.setSoftState(3, 0);
                break;
            default:
                break;
        }

        // This key suspends play, except on the story and submission screens, which handle keys
        // themselves.
        if (InputHandler.isKeyHeld(262144) != 0 && state != -1 && state != -8 && state != -9)
        {
            GameEngine.suspendGame();
            return;
        }

        if (swapCooldown > 0)
            swapCooldown--;

        // One tick of time per update once the first swap is made, unless boostActive is set.
        if (state >= 0 && !boostActive && timerStarted)
            timeRemaining--;

        // Running out of time costs a life in any play state, not only while waiting for input.
        if (state >= 0 && timeRemaining < 0)
            onLifeLost(0);

        updateParticles();

        // A non-zero cursor frame advances each tick until it reaches 3, repainting around the
        // cursor.
        if (slideOffset != 0 && slideOffset != 3)
        {
            slideOffset++;
            boardDirty = true;
            GameEngine.needsRepaint = true;
        }

        // Spending an extra move clears the cell under the cursor.
        if (InputHandler.isKeyHeld(131072) != 0 && state == 0 && !selected && extraMoves > 0 && (tileFlags[cursorCol][cursorRow] & 7) == 1
                && (tiles[cursorCol][cursorRow] & 0x40) == 0 && (tiles[cursorCol][cursorRow] & 0x80) == 0
                && (tileFlags[cursorCol][cursorRow] & 0x80) == 0)
        {
            // The cell must be single-layer, unchained and not yet cleared; it is marked cleared
            // like a match, emptied and handed to state 5, whose drop refills it.
            boardDirty = true;
            spawnBurst(cursorCol * tileSize, cursorRow * tileSize, 32);
            markTile(cursorCol, cursorRow);
            tiles[cursorCol][cursorRow] = 0;
            dirty[cursorCol][cursorRow] = true;
            extraMoves--;
            GameEngine.loader.playSound(-1);
            GameEngine.needsRepaint = true;
            setState(5);
            return;
        }

        // While gems drop the cursor still moves; each cascade step runs when slideStep reaches 1,
        // and once a step reports no more falling, state 3 looks for new matches.
        if (state == 2 || state >= 0 && movedFlag)
        {
            if (!selected)
                moveCursor();
            slideStep++;
            if (slideStep >= 1)
            {
                if (!cascade())
                {
                    movedFlag = false;
                    setState(3);
                }
                slideStep = 0;
            }
        }

        // With a gem selected, a direction swaps it with the neighbour that way when that
        // neighbour is on the board; fire deselects and repaints its cell.
        if (state >= 0 && selected)
        {
            if (InputHandler.isKeyHeld(1) != 0)
            {
                if (cursorRow > 0)
                    trySwap(cursorCol, cursorRow, cursorCol, cursorRow - 1);
            }
            else if (InputHandler.isKeyHeld(2) != 0)
            {
                if (cursorRow < rows - 1)
                    trySwap(cursorCol, cursorRow, cursorCol, cursorRow + 1);
            }
            else if (InputHandler.isKeyHeld(4) != 0)
            {
                if (cursorCol > 0)
                    trySwap(cursorCol, cursorRow, cursorCol - 1, cursorRow);
            }
            else if (InputHandler.isKeyHeld(8) != 0)
            {
                if (cursorCol < cols - 1)
                    trySwap(cursorCol, cursorRow, cursorCol + 1, cursorRow);
            }
            else if (InputHandler.isKeyHeld(16) != 0)
            {
                selected = false;
                setState(2);
                dirty[cursorCol][cursorRow] = true;
            }
        }

        switch (state)
        {
            case -9:
                if (GameEngine.inGame)
                    GameEngine.inGame = false;
                SequenceScreen.current.tick();
                break;
            // Score submission: while no dialog is up, a pending confirmDialog or a failed
            // ServerTask puts messageBuffer up, and a successful one waits for a key to go to
            // nextState. Once a dialog is up, a key starts ServerTask 19 with message 75 on
            // success, or goes to nextState otherwise.
            case -8:
                if (GameEngine.inGame)
                    GameEngine.inGame = false;
                if (!SequenceScreen.paused && !confirmShown)
                {
                    if (confirmDialog)
                    {
                        confirmDialog = false;
                        GameEngine.showDialog(4, 80, 232, 165, SequenceScreen.messageBuffer, false, false, false);
                        confirmShown = true;
                        return;
                    }
                    if (!ServerTask.success)
                    {
                        GameEngine.showDialog(4, 80, 232, 165, SequenceScreen.messageBuffer, false, false, false);
                        confirmShown = true;
                        return;
                    }
                    if (InputHandler.getSoftState(0) != 3)
                    {
                        InputHandler.setSoftState(3, 0);
                        GameEngine.needsRepaint = true;
                    }
                    if (InputHandler.isKeyHeld(131088) != 0)
                    {
                        setState(nextState);
                        return;
                    }
                    break;
                }
                if (!SequenceScreen.paused)
                {
                    GameEngine.stepDialog(false, false);
                    if (InputHandler.getSoftState(0) != 3)
                    {
                        InputHandler.setSoftState(3, 0);
                        GameEngine.needsRepaint = true;
                    }
                }
                else if (InputHandler.getSoftState(0) >= 0)
                {
                    InputHandler.setSoftState(-1, 0);
                    GameEngine.needsRepaint = true;
                }
                if (confirmShown && InputHandler.isKeyHeld(131088) != 0)
                {
                    if (ServerTask.success)
                    {
                        new ServerTask(19, null, null, 0).start();
                        SequenceScreen.messageBuffer.setLength(0);
                        SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(75));
                        GameEngine.showDialog(4, 80, 232, 165, SequenceScreen.messageBuffer, false, false, false);
                        InputHandler.setSoftState(-1, 0);
                        confirmShown = false;
                        return;
                    }
                    setState(nextState);
                }
                return;
            // Blink schedule: with pulseLimit 4 the bar toggles every 4 ticks, after four toggles
            // every 3, and so on down to every tick; once the limit drops below 0 it stays lit.
            case -5:
                if (pulseLimit >= 0)
                {
                    pulseTick++;
                    if (pulseTick >= pulseLimit)
                    {
                        pulseTick = 0;
                        pulseStep++;
                        if (pulseStep >= 4)
                        {
                            pulseStep = 0;
                            pulseLimit--;
                        }
                        pulseOn = !pulseOn;
                    }
                }
                else
                {
                    pulseOn = true;
                }
                // Continue opens the level's story, or loads the level directly when it has none.
                if (InputHandler.isKeyHeld(131088) != 0)
                {
                    if (titleImageId != -1)
                    {
                        setState(-1);
                        return;
                    }
                    loadLevel(level);
                    return;
                }
                break;
            case -4:
                // Any key once the delay is over: with lives left the same level is reloaded; with
                // none the game ends, through the game-over story in the campaign.
                if (InputHandler.isKeyHeld(-1) != 0 && swapCooldown == 0)
                {
                    if (paused)
                        return;
                    if (lives <= 0)
                    {
                        if (!campaignMode)
                        {
                            if (!GameEngine.isPreloaded(SequenceScreen.menuSequence))
                            {
                                GameEngine.startPreload(SequenceScreen.menuSequence);
                                GameEngine.loadingActive = true;
                                SequenceScreen.transitioning = true;
                            }
                            if (!GameEngine.loader.playing)
                                GameEngine.loader.playClip(-1);
                            returnToMenu();
                            return;
                        }
                        // Game-over story text; when its dialog closes, state -1 sees no lives
                        // left and offers the score to the table.
                        titleImageId = 125;
                        titleTextId = -1;
                        setState(-1);
                        return;
                    }
                    loadLevel(level);
                    return;
                }
                break;
            case -3:
                // Counts the time bonus up while draining the remaining time.
                if (timeLeft + 4500000 / timeTotal < timeMax)
                {
                    // Time and bonus drain at the same rate: 400 ticks are worth 4000000/timeTotal
                    // points, as a full bar is worth 10000. E.g. timeTotal 7200 adds 555 per tick,
                    // and the count snaps to timeMax once 625 or less remains.
                    if (timeRemaining - 400 > 0)
                        timeRemaining -= 400;
                    else
                        timeRemaining = 0;
                    timeLeft += 4000000 / timeTotal;
                }
                else
                {
                    timeRemaining = 0;
                    timeLeft = timeMax;
                }
                // The first key while counting only completes the count; a second key leaves the
                // screen.
                if (InputHandler.isKeyHeld(-1) != 0 && swapCooldown == 0)
                {
                    if (paused)
                        return;
                    if (!campaignMode)
                    {
                        if (!GameEngine.isPreloaded(SequenceScreen.menuSequence))
                        {
                            GameEngine.startPreload(SequenceScreen.menuSequence);
                            GameEngine.loadingActive = true;
                            SequenceScreen.transitioning = true;
                        }
                        if (!GameEngine.loader.playing)
                            GameEngine.loader.playClip(-1);
                        returnToMenu();
                        return;
                    }
                    if (timeLeft >= timeMax)
                    {
                        if (JewelQuest2.demoMode && level >= 1)
                        {
                            titleImageId = 218;
                            titleTextId = -1;
                            setState(-1);
                            return;
                        }
                        // level has already advanced, so this is every fifth level finished, the
                        // last of a world included: the score is offered to the table before the
                        // intro.
                        if (level % 5 == 0)
                        {
                            // Operators 2 and 3 go through sequence 29 instead of the local table.
                            if (ServerTask.operatorMode && !ServerTask.guest && (ServerTask.operatorId == 3 || ServerTask.operatorId == 2))
                            {
                                nextState = -5;
                                setState(-9);
                                return;
                            }
                            if (submitScore(score))
                            {
                                nextState = -5;
                                setState(-8);
                                return;
                            }
                        }
                        setState(-5);
                        return;
                    }
                    timeLeft = timeMax;
                    return;
                }
                break;
            // Story dialog closed: game over when no lives are left, else the new world's first
            // story when one is queued, else the level loads.
            case -1:
                GameEngine.updateDialog();
                if (GameEngine.choiceState == 2)
                {
                    if (lives <= 0)
                    {
                        if (!campaignMode)
                        {
                            if (!GameEngine.isPreloaded(SequenceScreen.menuSequence))
                            {
                                GameEngine.startPreload(SequenceScreen.menuSequence);
                                GameEngine.loadingActive = true;
                                SequenceScreen.transitioning = true;
                            }
                            if (!GameEngine.loader.playing)
                                GameEngine.loader.playClip(-1);
                            GameEngine.loadProgress();
                            GameEngine.setScene(SequenceScreen.current, false);
                            SequenceScreen.pendingRefresh = false;
                            return;
                        }
                        if (!JewelQuest2.demoMode && ServerTask.operatorMode && !ServerTask.guest
                                && (ServerTask.operatorId == 3 || ServerTask.operatorId == 2))
                        {
                            nextState = -69;
                            setState(-9);
                            return;
                        }
                        if (!JewelQuest2.demoMode && submitScore(score))
                        {
                            nextState = -69;
                            setState(-8);
                            return;
                        }
                        SequenceScreen.current.resetToMenu();
                        GameEngine.setScene(SequenceScreen.current, false);
                        return;
                    }
                    // tierStart means the end-of-world story just closed; this shows the first
                    // story of the new world.
                    if (tierStart)
                    {
                        tierStart = false;
                        titleImageId = levelTitleIds[world * 25 + level];
                        titleTextId = titleTextIds[world * 25 + level];
                        setState(-1);
                        return;
                    }
                    paused = false;
                    loadLevel(level);
                    specialCount = 0;
                    return;
                }
                break;
            case 0:
                if (InputHandler.getSoftState(0) != 133)
                {
                    InputHandler.setSoftState(133, 0);
                    GameEngine.needsRepaint = true;
                }
                if (timeRemaining < 0)
                    onLifeLost(0);
                if (!selected)
                    moveCursor();
                // Engine flags, each acted on once: A wins the level, C toggles the stopped timer,
                // B forces a board without moves, D runs the time out, E grants an extra move.
                if (GameEngine.cheatUnlockA)
                {
                    GameEngine.cheatUnlockA = false;
                    winRequest = true;
                    setState(3);
                    return;
                }
                if (GameEngine.cheatUnlockC)
                {
                    GameEngine.cheatUnlockC = false;
                    boostActive = !boostActive;
                }
                if (GameEngine.cheatUnlockB)
                {
                    GameEngine.cheatUnlockB = false;
                    loseRequest = true;
                    setState(3);
                }
                if (GameEngine.cheatUnlockD)
                {
                    GameEngine.cheatUnlockD = false;
                    timeRemaining = -1;
                }
                if (GameEngine.cheatUnlockE)
                {
                    showTip(0);
                    GameEngine.cheatUnlockE = false;
                    extraMoves++;
                    GameEngine.needsRepaint = true;
                    return;
                }
                break;
            // Settling: found matches clear and drop again; otherwise a cleared board ends the
            // level, a board without moves costs a life, else input resumes.
            case 3:
                if (!selected)
                    moveCursor();
                if (removeMatches())
                {
                    if (bonusPrompt)
                        bonusPrompt = false;
                    setState(5);
                    return;
                }
                if (bonusPrompt)
                {
                    skipBonus = true;
                    bonusPrompt = false;
                    setState(5);
                    return;
                }
                if (isBoardCleared())
                {
                    nextLevel();
                    return;
                }
                if (!findMove())
                {
                    onLifeLost(1);
                    return;
                }
                setState(0);
                return;
            case 5:
                if (!selected)
                    moveCursor();
                animStep++;
                if (animStep >= 3)
                {
                    // Clears the breaking-layer and bomb bits (0x40 and 0x10) on every cell once
                    // the clear animation is over, so drawColumn stops animating them.
                    for (int y = 0; y < rows; y++)
                        for (int x = 0; x < cols; x++)
                            tileFlags[x][y] = (byte) (tileFlags[x][y] & ~0x50);
                    setState(2);
                    return;
                }
                break;
            // Swap slide over: the cursor follows its gem and state 3 checks the result.
            case 6:
                animStep++;
                if (animStep >= 3)
                {
                    advanceCursor();
                    setState(3);
                    return;
                }
                break;
            // Failed swap: after the slide out the two drawn gems trade roles so state 8 slides
            // them back.
            case 7:
                animStep++;
                if (animStep >= 3)
                {
                    advanceCursor();
                    int swap = pendingTileB;
                    pendingTileB = pendingTileA;
                    pendingTileA = swap;
                    setState(8);
                    return;
                }
                break;
            case 8:
                animStep++;
                if (animStep >= 3)
                {
                    advanceCursor();
                    setState(2);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /** Returns to the level map. */
    private static void returnToMenu()
    {
        GameEngine.setScene(SequenceScreen.current, false);
        SequenceScreen.current.runCommand(4);
        SequenceScreen.current.dispatchEvent(0, 9);
        // Menu counters are 1-based: current level, current world and the highest playable level
        // in it, which is bestLevelInWorld+1 in the furthest world, 25 in an earlier one, and
        // bestLevelInWorld+1 otherwise.
        SequenceScreen.counters[0] = level + 1;
        SequenceScreen.counters[3] = world + 1;
        if (SequenceScreen.counters[3] == bestWorld + 1)
            SequenceScreen.counters[2] = bestLevelInWorld + 1;
        else
            SequenceScreen.counters[2] = (SequenceScreen.counters[3] < bestWorld + 1) ? 25 : (bestLevelInWorld + 1);
        SequenceScreen.seqIndex = soundMode;
        SequenceScreen.pendingRefresh = false;
        GameEngine.loadProgress();
    }

    public final void render(Graphics g)
    {
        if (loading)
        {
            GameEngine.drawLoadingScreen(g);
            return;
        }
        // The story, intro, submission and sequence screens draw alone and return before the board
        // is painted.
        if (!GameEngine.suspended && !messageShowing)
        {
            if (state == -1)
            {
                if (GameEngine.needsRepaint)
                {
                    g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                    g.drawImage(GameEngine.images[storyImageId], 0, 0, 20);
                    g.drawImage(GameEngine.images[23], 0, GameEngine.images[storyImageId].getHeight(), 20);
                    GameEngine.drawDialog(g);
                    // On the first dialog page the heading is drawn one line above the text,
                    // followed by a colon.
                    if (titleTextId >= 0 && GameEngine.pageIndex == 0)
                    {
                        StringBuffer buffer = new StringBuffer(GameEngine.storyFont.getText(titleTextId));
                        buffer.append(":");
                        GameEngine.storyFont.drawWrapped(g, GameEngine.textLeft, GameEngine.textTop - GameEngine.storyFont.lineHeight, buffer);
                    }
                }
                return;
            }
            if (state == -5)
            {
                drawLevelSelect(g);
                return;
            }
            if (state == -8)
            {
                if (GameEngine.needsRepaint)
                {
                    drawBackground(g, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                    drawTiles(g);
                    drawTimeBar(g);
                    drawScore(g);
                }
                drawPanelFrame(g);

                if (!SequenceScreen.paused && !confirmShown)
                {
                    if (confirmDialog)
                    {
                        GameEngine.needsRepaint = true;
                        GameEngine.drawDialog(g);
                        return;
                    }
                    if (ServerTask.operatorMode && !ServerTask.guest)
                    {
                        if (ServerTask.success)
                        {
                            LoginScreen.paintHighScores(g);
                            return;
                        }
                        if (!confirmShown)
                        {
                            confirmShown = true;
                            GameEngine.showDialog(4, 80, 232, 165, SequenceScreen.messageBuffer, false, false, false);
                        }
                        GameEngine.drawDialog(g);
                        return;
                    }
                    SequenceScreen.paintNameList(g);
                    return;
                }
                GameEngine.drawDialog(g);
                return;
            }
            if (state == -9)
            {
                if (GameEngine.needsRepaint)
                {
                    drawBackground(g, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                    drawTiles(g);
                    drawTimeBar(g);
                    drawScore(g);
                    fillCheckers(g, 0, 0, GameEngine.screenWidth, boardBottom);
                }
                SequenceScreen.paintSequence(g);
                return;
            }
        }
        else if (state == -1 || state == -5)
        {
            // A suspension or dialog over the story or intro: black screen with the menu and the
            // lives and level lines.
            if (GameEngine.needsRepaint)
            {
                g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                SequenceScreen.showTitle = false;
                SequenceScreen.paintMenu(g);
                SequenceScreen.showTitle = true;
                drawLevelInfo(g);
            }
            return;
        }

        // The hint countdown runs per rendered frame, not per update tick.
        if (state >= 0 && !messageShowing)
        {
            hintTimer--;
            if (hintTimer == 0 && state == 0 && !GameEngine.suspended)
                GameEngine.loader.playSound(2);
        }

        boolean cursorDirty = false;
        if (checkDirty())
            cursorDirty = true;

        // A full repaint redraws the background and soft keys and invalidates the cached score so
        // it is drawn again.
        if (GameEngine.needsRepaint)
        {
            g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            drawBackground(g, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            boardDirty = true;
            cachedScore = -1;
            if (state >= 0 && selected)
                redrawAll = true;
            InputHandler.drawSoftKeys(g);
        }

        // During the swap states the board is painted only on a full repaint; the moving gems
        // overdraw their two cells each frame.
        if (!GameEngine.suspended && !messageShowing && (state == 6 || state == 7 || state == 8))
        {
            if (GameEngine.needsRepaint)
            {
                drawTiles(g);
                GameEngine.needsRepaint = false;
            }
            drawParticles(g);
            drawSwapAnimation(g);
            drawScore(g);
            drawExtraMoves(g);
            drawTimeBar(g);
            return;
        }

        drawTiles(g);
        if (!GameEngine.suspended && !messageShowing)
        {
            drawTimeBar(g);

            // The level-complete screen repaints the whole board every frame under the banner, the
            // counting bonus and the blinking prompt.
            if (state == -3)
            {
                GameEngine.needsRepaint = true;
                drawBackground(g, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                drawTiles(g);
                drawTimeBar(g);
                g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                int textY;
                // Banner ids below 83 are drawn with a bar beneath; any other id falls back to
                // text 129.
                if (gemIdsA[languageIndex] < 83)
                {
                    int x = GameEngine.screenWidth - GameEngine.images[gemIdsA[languageIndex]].getWidth() >> 1;
                    int y = GameEngine.screenHeight - GameEngine.images[gemIdsA[languageIndex]].getHeight() >> 1;
                    g.drawImage(GameEngine.images[gemIdsA[languageIndex]], x, y - 3, 20);
                    textY = y + GameEngine.images[gemIdsA[languageIndex]].getHeight();
                    drawBar(g, 0, textY, GameEngine.screenWidth, GameEngine.mainFont.lineHeight << 1);
                }
                else
                {
                    int x = GameEngine.screenWidth >> 1;
                    int y = GameEngine.screenHeight - GameEngine.mainFont.lineHeight >> 1;
                    int width = GameEngine.mainFont.measureText(129);
                    GameEngine.mainFont.drawTextRight(g, x - (width >> 1), y, 129);
                    textY = y + GameEngine.mainFont.lineHeight;
                }
                GameEngine.mainFont.measureText(121);
                numBuf.setLength(0);
                numBuf.append(GameEngine.mainFont.getText(121));
                numBuf.append('\u00a0');
                numBuf.append(timeLeft);
                int x = GameEngine.screenWidth - GameEngine.mainFont.measureString(numBuf.toString()) >> 1;
                GameEngine.mainFont.drawWrapped(g, x, textY, numBuf);
                if (promptBlink > 10 && swapCooldown <= 0)
                    GameEngine.mainFont.drawTextRight(g, GameEngine.screenWidth - GameEngine.mainFont.measureText(28) >> 1, textY + GameEngine.mainFont.lineHeight, 28);
                promptBlink++;
                promptBlink %= 20;
                drawBonusLife(g);
            }
            // Life-lost screen: board, banner or text, the second line unless paused, then the
            // blinking prompt.
            if (state == -4)
            {
                GameEngine.needsRepaint = true;
                drawBackground(g, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                drawTiles(g);
                drawTimeBar(g);
                g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                int textY = GameEngine.screenHeight >> 1;
                if (failImageId < 83)
                {
                    int x = GameEngine.screenWidth - GameEngine.images[failImageId].getWidth() >> 1;
                    int y = GameEngine.screenHeight - GameEngine.images[failImageId].getHeight() >> 1;
                    g.drawImage(GameEngine.images[failImageId], x, y - 3, 20);
                    textY = y + GameEngine.images[failImageId].getHeight();
                    drawBar(g, 0, textY, GameEngine.screenWidth, GameEngine.mainFont.lineHeight << 1);
                }
                else
                {
                    GameEngine.mainFont.drawTextRight(g, GameEngine.screenWidth - GameEngine.mainFont.measureText(failTextId) >> 1,
                            textY - (GameEngine.mainFont.lineHeight << 1), failTextId);
                }
                if (!paused)
                {
                    int width = GameEngine.mainFont.measureText(122);
                    GameEngine.mainFont.drawTextRight(g, (GameEngine.screenWidth >> 1) - (width >> 1), textY, 122);
                }
                if (promptBlink > 10 && swapCooldown <= 0)
                    GameEngine.mainFont.drawTextRight(g, GameEngine.screenWidth - GameEngine.mainFont.measureText(28) >> 1, textY + GameEngine.mainFont.lineHeight, 28);
                promptBlink++;
                promptBlink %= 20;
                drawScore(g);
                drawExtraMoves(g);
            }

            // The hint is normally drawn before the cursor frame, but after the extra-move counter
            // when it points at that counter.
            if (!extraHint && state == 0 && hintTimer <= 0)
                drawHint(g);

            // Erases the old cursor first; a selected gem also gets its frame redrawn.
            if (state >= 0 && (boardDirty || cursorDirty))
            {
                if (boardDirty)
                {
                    boardDirty = false;
                    clearCursorArea(g);
                }
                if (selected)
                    redrawAll = true;
            }

            if (redrawAll)
            {
                redrawAll = false;
                g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                g.setColor(65280);
                g.drawRect(cursorCol * tileSize + originX, cursorRow * tileSize + originY, tileSize - 1, tileSize - 1);
                g.drawRect(cursorCol * tileSize + 1 + originX, cursorRow * tileSize + 1 + originY, tileSize - 3, tileSize - 3);
            }

            drawParticles(g);
            drawScorePopups(g);
            drawScore(g);
            drawExtraMoves(g);

            if (extraHint && state == 0 && hintTimer <= 0)
                drawHint(g);

            // Cursor sprite: frames sit side by side in image 8, slideOffset picks one and the
            // clip shows only that frame, anchored at the cell centre.
            if (state >= 0)
            {
                int cursorX = cursorCol * tileSize + originX + tileHalf;
                int cursorY = cursorRow * tileSize + originY + tileHalf;
                g.setClip(cursorX, cursorY, GameEngine.images[8].getWidth(), GameEngine.images[8].getHeight());
                g.drawImage(GameEngine.images[8], cursorX - slideOffset * GameEngine.images[8].getWidth(), cursorY, 20);
            }

            drawBonusLife(g);
            return;
        }

        // A suspension or dialog over play: board dimmed by fillCheckers, then the dialog or the
        // menu on top.
        if (GameEngine.needsRepaint)
        {
            drawTimeBar(g);
            drawScore(g);
            fillCheckers(g, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            if (messageShowing)
            {
                GameEngine.drawDialog(g);
                return;
            }
            if (GameEngine.suspended)
            {
                drawLevelInfo(g);
                SequenceScreen.showTitle = false;
                SequenceScreen.paintMenu(g);
                SequenceScreen.showTitle = true;
            }
        }
    }

    /** Lives and level lines drawn over the pause screen. */
    private void drawLevelInfo(Graphics g)
    {
        // Nothing is drawn while the menu shows a message.
        if (SequenceScreen.showingMessage || SequenceScreen.stickyMessage)
            return;

        g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        int x = GameEngine.screenWidth - GameEngine.images[gemIdsB[languageIndex]].getWidth() >> 1;
        g.drawImage(GameEngine.images[gemIdsB[languageIndex]], x, 20, 20);
        int y = 20 + GameEngine.images[gemIdsB[languageIndex]].getHeight();

        levelBuf.setLength(0);
        levelBuf.append(GameEngine.mainFont.getText(123));
        levelBuf.append('\u00a0');
        levelBuf.append(lives);
        x = GameEngine.screenWidth - GameEngine.mainFont.measureBuffer(levelBuf) >> 1;
        GameEngine.mainFont.drawWrapped(g, x, y, levelBuf);
        y += GameEngine.mainFont.lineHeight;

        // A world ends after 25 levels, 5 in hard mode; the level line is skipped when the first
        // world's last level is done or tierComplete is set.
        boolean worldDone = !hardMode && level >= 25 || hardMode && level >= 5;
        levelBuf.setLength(0);
        levelBuf.append(GameEngine.mainFont.getText(124));
        levelBuf.append('\u00a0');
        if (worldDone && world < 1)
            levelBuf.append(world + 2);
        else
            levelBuf.append(world + 1);
        levelBuf.append('-');
        // On the level-complete screen level has already advanced, so it is shown as is; elsewhere
        // the 0-based level gets +1.
        int shownLevel = state == -3 ? level : level + 1;
        if (worldDone && world < 1)
            shownLevel = 1;
        levelBuf.append(shownLevel);
        x = GameEngine.screenWidth - GameEngine.mainFont.measureBuffer(levelBuf) >> 1;
        if ((!worldDone || world >= 1) && !tierComplete)
            GameEngine.mainFont.drawWrapped(g, x, y, levelBuf);
    }

    /** Darkens a rect with the overlay image, or with scanlines when it is missing. */
    private static void fillCheckers(Graphics g, int startX, int startY, int clipWidth, int clipHeight)
    {
        g.setClip(startX, startY, clipWidth, clipHeight);
        g.setColor(0);
        int endX = startX + clipWidth;
        int endY = startY + clipHeight;
        // Without image 82 every second pixel row is blacked out instead.
        if (GameEngine.images[82] == null)
        {
            for (int y = 0; y < endY; y += 2)
                g.fillRect(0, y, GameEngine.screenWidth, 1);
            return;
        }
        int x = startX;
        int tileWidth = GameEngine.images[82].getWidth();
        int tileHeight = GameEngine.images[82].getHeight();
        // Tiles image 82 from the rect's corner; the inclusive bounds may draw one tile past the
        // edge, which the clip cuts.
        for (int y = startY; y <= endY; y += tileHeight)
        {
            for (; x <= endX; x += tileWidth)
                g.drawImage(GameEngine.images[82], x, y, 20);
            x = startX;
        }
    }

    /** Draws the bordered bar behind the result texts. */
    private static void drawBar(Graphics g, int x, int y, int width, int height)
    {
        // Black fill, then two-pixel borders at the top and bottom, orange outside and light
        // yellow inside.
        g.setColor(0);
        g.fillRect(x, y, width, height);
        g.setColor(245, 90, 0);
        g.drawLine(x, y, width, y);
        g.drawLine(x, y + height, width, y + height);
        g.setColor(250, 220, 120);
        g.drawLine(x, y + 1, width, y + 1);
        g.drawLine(x, y + height - 1, width, y + height - 1);
    }

    /** Level intro screen: progress image, lives and level number. */
    private void drawLevelSelect(Graphics g)
    {
        g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        int y = GameEngine.screenHeight >> 1;
        if (titleBgId < 83 && titleBgTile < 83 && GameEngine.images[titleBgId] != null)
        {
            int x = GameEngine.screenWidth - GameEngine.images[titleBgId].getWidth() >> 1;
            int top = (GameEngine.screenHeight - GameEngine.images[titleBgId].getHeight() >> 1) - GameEngine.mainFont.lineHeight;
            g.drawImage(GameEngine.images[titleBgId], x, top, 20);
            // Bar fill: finished levels of the current five stay lit and the current one blinks
            // with pulseOn; e.g. level 3 gives reached 2 and done 1, a quarter lit and half while
            // blinking on. Starting or finishing a world shows three quarters plus the blinking
            // last quarter.
            int reached = (level - 1) % 5;
            if (tierComplete || tierStart)
                reached = 4;
            int done = reached - 1;
            if (done > 0)
            {
                int height = GameEngine.images[titleBgTile].getHeight() * done / 4;
                g.setClip(0, top, GameEngine.screenWidth, height);
                g.drawImage(GameEngine.images[titleBgTile], x, top, 20);
            }
            if (pulseOn)
            {
                int height = GameEngine.images[titleBgTile].getHeight() * reached / 4;
                g.setClip(0, top, GameEngine.screenWidth, height);
                g.drawImage(GameEngine.images[titleBgTile], x, top, 20);
            }
            g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            y = top + GameEngine.images[titleBgId].getHeight();
        }

        titleBuf.setLength(0);
        titleBuf.append(GameEngine.mainFont.getText(123));
        titleBuf.append('\u00a0');
        titleBuf.append(lives);
        int x = (GameEngine.screenWidth >> 1) - (GameEngine.mainFont.measureString(titleBuf.toString()) >> 1);
        GameEngine.mainFont.drawWrapped(g, x, y, titleBuf);

        // Same rule as the pause screen: the level line is skipped after the first world's last
        // level or with tierComplete.
        boolean worldDone = !hardMode && level >= 25 || hardMode && level >= 5;
        int levelY = y + GameEngine.mainFont.lineHeight;
        levelBuf.setLength(0);
        levelBuf.append(GameEngine.mainFont.getText(124));
        levelBuf.append('\u00a0');
        if (worldDone && world < 1)
            levelBuf.append(world + 2);
        else
            levelBuf.append(world + 1);
        levelBuf.append("-");
        if (worldDone && world < 1)
            levelBuf.append(1);
        else
            levelBuf.append(level + 1);
        int levelX = (GameEngine.screenWidth >> 1) - (GameEngine.mainFont.measureString(levelBuf.toString()) >> 1);
        if ((!worldDone || world >= 1) && !tierComplete)
            GameEngine.mainFont.drawWrapped(g, levelX, levelY, levelBuf);
    }

    /** Tiles the background image over a rect; -1 fills the area above the board bottom with the gradient first. */
    private static void drawBackground(Graphics g, int startX, int startY, int clipWidth, int clipHeight)
    {
        if (backgroundImage < 83)
        {
            if (backgroundImage == -1)
            {
                // The gradient is limited to the part of the rect above boardBottom.
                int height = clipHeight;
                if (startY < boardBottom)
                {
                    if (startY + clipHeight >= boardBottom)
                        height = boardBottom - startY;
                    fillGradient(g, startX, startY, clipWidth, height);
                }
            }
            int endX = startX + clipWidth;
            int endY = startY + clipHeight;
            // Tiles sit on a 64-pixel grid: the start is rounded down and the end up, e.g. x from
            // 70 to 90 covers the one tile at 64.
            int fromX = startX & ~0x3f;
            int fromY = startY & ~0x3f;
            int toX = endX + 64 - 1 & ~0x3f;
            int toY = endY + 64 - 1 & ~0x3f;
            for (int x = fromX; x < toX; x += 64)
            {
                for (int y = fromY; y < toY; y += 64)
                {
                    // Below boardBottom image 61 is drawn at boardBottom instead of tiles, and the
                    // tile row crossing boardBottom gets the same strip.
                    if (y >= boardBottom)
                    {
                        g.drawImage(GameEngine.images[61], x, boardBottom, 20);
                    }
                    else
                    {
                        if (backgroundImage >= 0)
                            g.drawImage(GameEngine.images[backgroundImage], x, y, 20);
                        if (y + 64 >= boardBottom)
                            g.drawImage(GameEngine.images[61], x, boardBottom, 20);
                    }
                }
            }
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    }

    /** Draws the extra move counter. */
    private void drawExtraMoves(Graphics g)
    {
        if (!enabled)
            return;

        movesText.setLength(0);
        movesText.append(extraMoves);
        int width = GameEngine.mainFont.measureBuffer(movesText);
        // Right corner when a pointer is active, left corner otherwise, and no higher than 2
        // pixels under the board.
        int x = GameEngine.screenWidth - 4 - width;
        if (!InputHandler.pointerActive)
            x = 4;
        int y;
        if ((y = GameEngine.screenHeight - 30) < boardBottom + 2)
            y = boardBottom + 2;
        g.setClip(x, y, width, GameEngine.mainFont.lineHeight);
        GameEngine.numberFont.drawWrapped(g, x, y, movesText);
    }

    /** Draws the score, clearing the area of the previous, possibly wider, value. */
    private void drawScore(Graphics g)
    {
        if (!enabled)
            return;

        if (cachedScore != score)
        {
            cachedScore = score;
            scoreBuf.setLength(0);
            scoreBuf.append(score);
        }
        int clipX = 4;
        int textX = 4;
        int width = GameEngine.mainFont.measureBuffer(scoreBuf);
        // The clip spans the wider of the new and previous text, so digits of a longer old score
        // are erased.
        int clipWidth = width > cachedScoreWidth ? width : cachedScoreWidth;
        if (!InputHandler.pointerActive)
        {
            clipX = GameEngine.screenWidth - 4 - clipWidth;
            textX = GameEngine.screenWidth - 4 - width;
        }
        int y = GameEngine.screenHeight - GameEngine.numberFont.lineHeight;
        // Narrow layout: centred at the screen bottom; wide layout: 30 pixels from the bottom, but
        // not above the board.
        if (!wideLayout)
        {
            textX = clipX = GameEngine.screenWidth - width >> 1;
        }
        else if ((y = GameEngine.screenHeight - 30) < boardBottom + 2)
        {
            y = boardBottom + 2;
        }
        int height = GameEngine.mainFont.lineHeight;
        g.setClip(clipX, y, clipWidth, height);
        drawBackground(g, clipX, y, clipWidth, height);
        cachedScoreWidth = width;
        GameEngine.numberFont.drawWrapped(g, textX, y, scoreBuf);
    }

    /** Floats the extra life text and marks the cells under it for redraw. */
    private static void drawBonusLife(Graphics g)
    {
        if (flashFrames > 0)
        {
            flashFrames--;
            int x = GameEngine.screenWidth - GameEngine.mainFont.measureText(126) >> 1;
            // The text starts 18 pixels below the centre line and rises one pixel per frame.
            int y = (GameEngine.screenHeight - GameEngine.mainFont.lineHeight >> 1) + flashFrames;
            int height = GameEngine.mainFont.lineHeight;
            int width = GameEngine.mainFont.measureText(126);
            g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            GameEngine.mainFont.drawTextRight(g, x, y, 126);
            // Cells under the text, in grid coordinates, are flagged so the partial repaint erases
            // it next frame.
            int fromCol = (x - originX) / tileSize;
            int topRow = (y - originY) / tileSize;
            int toCol = fromCol + width / tileSize + 1;
            int bottomRow = topRow + height / tileSize + 1;
            for (int col = fromCol; col <= toCol; col++)
            {
                dirty[col][topRow] = true;
                dirty[col][bottomRow] = true;
            }
        }
    }

    /** Draws the rising score numbers over freshly cleared cells. */
    private void drawScorePopups(Graphics g)
    {
        if (!enabled)
            return;

        if (scoreFlash > 0)
        {
            scoreFlash--;
            g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            for (int x = 0; x < cols; x++)
            {
                int centerX = originX + x * tileSize + (tileSize >> 1);
                int y = originY;
                for (int row = 0; row < rows; row++)
                {
                    byte value;
                    if ((value = tileScore[x][row]) != -1)
                    {
                        if (value != lastPopupValue)
                        {
                            lastPopupValue = value;
                            popupBuf.setLength(0);
                            popupBuf.append(value);
                            popupHalfWidth = GameEngine.mainFont.measureBuffer(popupBuf) >> 1;
                        }
                        // Each number is centred on its cell and drawn scoreFlash pixels low, and
                        // the cell is flagged so the old position is erased.
                        GameEngine.mainFont.drawWrapped(g, centerX - popupHalfWidth, y + scoreFlash, popupBuf);
                        dirty[x][row] = true;
                    }
                    y += tileSize;
                    // After the last frame the values go back to -1 so the popups stop.
                    if (scoreFlash == 0)
                        tileScore[x][row] = -1;
                }
            }
        }
    }

    /** Redraws the checkered board background of one cell. */
    private void drawCellBackground(Graphics g, int col, int row)
    {
        g.setClip(originX + col * tileSize, originY + row * tileSize, tileSize, tileSize);
        // The checker image covers a 2x2 block, so it is placed at the even-aligned corner and
        // clipped to this cell; e.g. cell 5 draws from cell 4.
        int x = originX + evenFloor(col) * tileSize;
        int y = originY + evenFloor(row) * tileSize;
        g.drawImage(GameEngine.images[36], x, y, 20);
    }

    /** Draws the two gems of a swap sliding past each other. */
    private void drawSwapAnimation(Graphics g)
    {
        // Erases the old cursor and records the current cell so the next erase starts here.
        clearCursorArea(g);
        prevCol = cursorCol;
        prevRow = cursorRow;
        int x = lastCol * tileSize + originX;
        int y = lastRow * tileSize + originY;

        // Backgrounds and cleared marks of both cells are redrawn before the gems slide over them.
        drawCellBackground(g, lastCol, lastRow);
        if ((tileFlags[lastCol][lastRow] & 0x80) != 0)
            g.drawImage(GameEngine.images[10], x, y, 20);
        else if ((tileFlags[lastCol][lastRow] & 0x20) != 0)
            g.drawImage(GameEngine.images[35], x, y, 20);

        if (swapHorizontal)
        {
            drawCellBackground(g, lastCol + 1, lastRow);
            if ((tileFlags[lastCol + 1][lastRow] & 0x80) != 0)
                g.drawImage(GameEngine.images[10], x + tileSize, y, 20);
            else if ((tileFlags[lastCol + 1][lastRow] & 0x20) != 0)
                g.drawImage(GameEngine.images[35], x + tileSize, y, 20);
        }
        else
        {
            drawCellBackground(g, lastCol, lastRow + 1);
            if ((tileFlags[lastCol][lastRow + 1] & 0x80) != 0)
                g.drawImage(GameEngine.images[10], x, y + tileSize, 20);
            else if ((tileFlags[lastCol][lastRow + 1] & 0x20) != 0)
                g.drawImage(GameEngine.images[35], x, y + tileSize, 20);
        }

        // Slide distance; e.g. 24-pixel tiles give 8, 16 and 24 pixels at steps 1 to 3. A moves
        // from the second cell towards the upper-left one, B the other way.
        int shift = tileSize * animStep / 3;
        int tileBX;
        int tileAX;
        int tileAY;
        int tileBY;
        if (swapHorizontal)
        {
            tileBX = x + shift;
            tileAX = x + tileSize - shift;
            tileAY = y;
            tileBY = y;
            // Both cells stay dirty so the partial repaint tidies them once the animation ends.
            dirty[lastCol + 1][lastRow] = true;
        }
        else
        {
            tileAX = x;
            tileBX = x;
            tileBY = y + shift;
            tileAY = y + tileSize - shift;
            dirty[lastCol][lastRow + 1] = true;
        }
        dirty[lastCol][lastRow] = true;

        if (pendingTileA != 0)
        {
            g.setClip(tileAX, tileAY, tileSize, tileSize);
            g.drawImage(GameEngine.images[tileImageIds[pendingTileA & 0x1f]], tileAX, tileAY, 20);
            if ((pendingTileA & 0x40) != 0)
                g.drawImage(GameEngine.images[58], tileAX, tileAY, 20);
            else if ((pendingTileA & 0x80) != 0)
                g.drawImage(GameEngine.images[57], tileAX, tileAY, 20);
        }

        if (pendingTileB != 0)
        {
            g.setClip(tileBX, tileBY, tileSize, tileSize);
            g.drawImage(GameEngine.images[tileImageIds[pendingTileB & 0x1f]], tileBX, tileBY, 20);
            if ((pendingTileB & 0x40) != 0)
                g.drawImage(GameEngine.images[58], tileBX, tileBY, 20);
            else if ((pendingTileB & 0x80) != 0)
                g.drawImage(GameEngine.images[57], tileBX, tileBY, 20);
        }

        int cursorX;
        int cursorY;
        // The cursor rides on the gem that started in its cell.
        if (cursorCol == lastCol && cursorRow == lastRow)
        {
            cursorX = tileBX + tileHalf;
            cursorY = tileBY + tileHalf;
        }
        else
        {
            cursorX = tileAX + tileHalf;
            cursorY = tileAY + tileHalf;
        }
        g.setClip(cursorX, cursorY, GameEngine.images[8].getWidth(), GameEngine.images[8].getHeight());
        g.drawImage(GameEngine.images[8], cursorX - slideOffset * GameEngine.images[8].getWidth(), cursorY, 20);
    }

    /** Remaining time bar: horizontal below the board on wide layouts, vertical at the right edge otherwise. */
    private void drawTimeBar(Graphics g)
    {
        boolean flash = false;
        // Below 120 ticks in play the bar toggles every 2 ticks, below 360 every 8; e.g. 300 ticks
        // left flashes, as 300 mod 16 lies in 8 to 15.
        if (timeRemaining < 120 && state >= 0)
        {
            if ((timeRemaining >> 1 & 1) != 0)
                flash = true;
        }
        else if (timeRemaining < 360 && (timeRemaining >> 3 & 1) != 0)
        {
            flash = true;
        }

        if (wideLayout)
        {
            int top = boardBottom + 20;
            // Wide bar: five segments and an end piece are shifted left by the empty length, so
            // they stop where the remaining time does; e.g. half the time left hides half the bar
            // behind the cap.
            int barWidth = GameEngine.images[59].getWidth() * 4 + GameEngine.images[39].getWidth();
            int filled = barWidth * timeRemaining / timeTotal;
            int empty = barWidth - filled;
            int left;
            if ((left = GameEngine.screenWidth - (barWidth + GameEngine.images[40].getHeight()) >> 1) < 0)
                left = 0;
            int segmentId = 59;
            int endId = 39;
            int capId = 40;
            if (flash && state != -3)
            {
                segmentId = 63;
                endId = 64;
                capId = 81;
            }
            int barX = left + GameEngine.images[capId].getWidth() - GameEngine.images[segmentId].getWidth();
            g.setClip(barX, top + 17, GameEngine.images[59].getWidth() * 5 + GameEngine.images[39].getWidth(), GameEngine.images[capId].getHeight());
            drawBackground(g, left + GameEngine.images[capId].getWidth(), top + 17, barWidth, GameEngine.images[capId].getHeight());
            for (int i = 0; i < 5; i++)
                g.drawImage(GameEngine.images[segmentId], barX + i * GameEngine.images[segmentId].getWidth() - empty, top + 17, 20);
            g.drawImage(GameEngine.images[endId], barX + 5 * GameEngine.images[segmentId].getWidth() - empty, top + 17, 20);
            g.setClip(left, top, GameEngine.images[capId].getWidth(), GameEngine.images[capId].getHeight());
            g.drawImage(GameEngine.images[capId], left, top, 20);
            // While the bonus counts up, sparks fly from the end of the filled part.
            if (state == -3 && timeLeft < timeMax)
                spawnBurst(left + (GameEngine.images[capId].getWidth() >> 1) + filled, top + 17 - 2, 32);
            drawParticles(g);
            return;
        }

        // Narrow layout: a vertical bar at the right edge whose filled part sits at the bottom,
        // filled in proportion to the time left.
        int barX = GameEngine.screenWidth - 2 - (GameEngine.images[40].getWidth() >> 1);
        int barHeight = GameEngine.screenHeight - 15 - GameEngine.images[40].getHeight();
        int filled = barHeight * timeRemaining / timeTotal;
        int empty = barHeight - filled;
        g.setClip(GameEngine.screenWidth - GameEngine.images[40].getWidth(), 0, GameEngine.screenWidth, GameEngine.screenHeight);
        drawBackground(g, GameEngine.screenWidth - GameEngine.images[40].getWidth(), 0, GameEngine.screenWidth, GameEngine.screenHeight);
        if (flash)
            g.setColor(16711680);
        else
            g.setColor(7433324);
        g.fillRect(barX + 1, GameEngine.images[39].getHeight(), 2, barHeight);
        if (flash)
            g.setColor(16711680);
        else
            g.setColor(8420476);
        g.fillRect(barX + 1, GameEngine.images[39].getHeight() + 2, 1, barHeight);
        g.setColor(15845187);
        g.fillRect(barX + 1, GameEngine.images[39].getHeight() + empty, 1, filled);
        g.setColor(11556879);
        g.fillRect(barX + 1 + 1, GameEngine.images[39].getHeight() + empty, 1, filled);
        g.setColor(0);
        g.fillRect(barX + 1 + 2, GameEngine.images[39].getHeight() + empty, 1, filled);
        g.drawImage(GameEngine.images[39], GameEngine.screenWidth - (GameEngine.images[39].getWidth() >> 1), GameEngine.images[39].getHeight() + empty, 3);
        g.drawImage(GameEngine.images[40], GameEngine.screenWidth - (GameEngine.images[39].getWidth() >> 1), GameEngine.screenHeight - 15 + 2, 33);
    }

    /** Animates the hint over the two cells of a possible move, or over the extra move counter. */
    private void drawHint(Graphics g)
    {
        // At -10 the hint cycle restarts from 120 with a full repaint.
        if (hintTimer <= -10)
        {
            hintTimer = 120;
            GameEngine.needsRepaint = true;
            return;
        }
        // Frame offsets into the strip image 11: the first cell shows frame -hintTimer and the
        // second runs three frames behind, staying off-cell for the first three.
        int frameA = -hintTimer * tileSize;
        int frameB = (-hintTimer - 3) * tileSize;

        // When the only way out is an extra move, the hint plays over the counter, which is
        // redrawn beneath it.
        if (extraHint)
        {
            int width = GameEngine.mainFont.measureBuffer(movesText);
            int x = GameEngine.screenWidth - 4 - width;
            if (!InputHandler.pointerActive)
                x = 4;
            int y;
            if ((y = GameEngine.screenHeight - 30) < boardBottom + 2)
                y = boardBottom + 2;
            g.setClip(x, y, tileSize, tileSize);
            drawBackground(g, x, y, tileSize, tileSize);
            drawExtraMoves(g);
            g.setClip(x, y, tileSize, tileSize);
            g.drawImage(GameEngine.images[11], x - frameA, y, 20);
            return;
        }

        int x = originX + hintCol1 * tileSize;
        int y = originY + hintRow1 * tileSize;
        g.setClip(x, y, tileSize, tileSize);
        g.drawImage(GameEngine.images[11], x - frameA, y, 20);
        dirty[hintCol1][hintRow1] = true;

        x = originX + hintCol2 * tileSize;
        y = originY + hintRow2 * tileSize;
        g.setClip(x, y, tileSize, tileSize);
        g.drawImage(GameEngine.images[11], x - frameB, y, 20);
        dirty[hintCol2][hintRow2] = true;
    }

    /** Repaints the cells under the previous cursor position. */
    private void clearCursorArea(Graphics g)
    {
        // The cursor sprite starts at the cell centre and reaches into the cell to the right and
        // the one below; at the last row or column that overhang lies outside the grid and gets
        // background instead.
        if (prevRow == rows - 1)
        {
            int clipX = originX + prevCol * tileSize;
            int clipY = originY + (prevRow + 1) * tileSize;
            g.setClip(clipX, clipY, tileSize * 2, tileHalf);
            drawBackground(g, clipX, clipY, tileSize * 2, tileHalf);
        }

        if (prevCol == cols - 1)
        {
            int clipX = originX + (prevCol + 1) * tileSize;
            int clipY = originY + prevRow * tileSize;
            g.setClip(clipX, clipY, tileSize, tileSize * 2);
            drawBackground(g, clipX, clipY, tileSize, tileSize * 2);
        }
        else
        {
            // Otherwise the neighbouring column is repainted over the same two rows.
            drawColumn(g, prevCol + 1, prevRow, nextIndex(prevRow, rows));
        }

        // nextIndex keeps the span inside the grid on the last row.
        drawColumn(g, prevCol, prevRow, nextIndex(prevRow, rows));
    }

    /** Paints the whole board on a full repaint, otherwise only the dirty span of each column. */
    private void drawTiles(Graphics g)
    {
        if (GameEngine.needsRepaint)
        {
            for (int x = 0; x < cols; x++)
                drawColumn(g, x, 0, rows - 1);
            return;
        }
        // Repaints from the first to the last dirty row of each column, clean rows between
        // included.
        for (int i = 0; i < cols; i++)
        {
            boolean found = false;
            int startY = 0;
            for (int y = 0; y < rows; y++)
            {
                if (dirty[i][y])
                {
                    found = true;
                    startY = y;
                    break;
                }
            }
            if (found)
            {
                int endY = startY;
                for (int y = startY + 1; y < rows; y++)
                {
                    if (dirty[i][y])
                        endY = y;
                }
                drawColumn(g, i, startY, endY);
            }
        }
    }

    /** Paints a span of one column: cell background, cleared marks, gems and lock overlays. */
    private void drawColumn(Graphics g, int column, int startY, int endY)
    {
        int x = originX + column * tileSize;
        int y = originY + startY * tileSize;
        // Gems drawn from nextTiles are shifted down by slideStep tiles.
        int fallOffset = tileSize * slideStep;
        int clipX = x;
        int clipY = y;
        int clipWidth = tileSize;
        int clipHeight = (endY - startY + 1) * tileSize;
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        // The checker image covers two cells each way; odd columns start one tile left, and rows
        // start from the even row at or above startY.
        int checkerX = x;
        if ((column & 1) != 0)
            checkerX -= tileSize;
        int firstRow = evenFloor(startY);
        int checkerY = originY + firstRow * tileSize;
        for (int i = firstRow; i <= endY; i += 2)
        {
            g.drawImage(GameEngine.images[36], checkerX, checkerY, 20);
            checkerY += tileSize << 1;
        }

        // Gem and lock images hold animation frames side by side; drawing at x minus (animStep+1)
        // tiles with the clip on this column shows frame animStep+1.
        int slideX = x - (animStep + 1) * tileSize;
        for (int j = startY; j <= endY; j++)
        {
            dirty[column][j] = false;

            if ((tileFlags[column][j] & 0x80) != 0)
                g.drawImage(GameEngine.images[10], x, y, 20);
            else if ((tileFlags[column][j] & 0x20) != 0)
                g.drawImage(GameEngine.images[35], x, y, 20);

            // Absent cell: plain background, then the column clip is restored.
            if (tileFlags[column][j] == 0)
            {
                g.setClip(x, y, tileSize, tileSize);
                drawBackground(g, x, y, tileSize, tileSize);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            else if (tiles[column][j] == 0 && !GameEngine.suspended && !messageShowing)
            {
                // Emptied cell during the clear animation: a removed bomb plays image 7, any other
                // removed gem plays its frames from nextTiles, and the cell stays dirty to keep
                // animating.
                if (state == 5 && nextTiles[column][j] != 0)
                {
                    if ((tileFlags[column][j] & 0x10) != 0)
                    {
                        g.drawImage(GameEngine.images[7], slideX + tileSize, y, 20);
                        dirty[column][j] = true;
                    }
                    else
                    {
                        g.drawImage(GameEngine.images[tileImageIds[nextTiles[column][j] & 0x1f]], slideX, y + fallOffset, 20);
                        dirty[column][j] = true;
                        if ((nextTiles[column][j] & 0x40) != 0)
                            g.drawImage(GameEngine.images[58], slideX, y + fallOffset, 20);
                        else if ((nextTiles[column][j] & 0x80) != 0)
                            g.drawImage(GameEngine.images[57], slideX, y + fallOffset, 20);
                    }
                }
            }
            else if (!GameEngine.suspended && !messageShowing)
            {
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.drawImage(GameEngine.images[tileImageIds[tiles[column][j] & 0x1f]], x, y, 20);
                if ((tiles[column][j] & 0x40) != 0)
                    g.drawImage(GameEngine.images[58], x, y, 20);
                else if ((tiles[column][j] & 0x80) != 0)
                    g.drawImage(GameEngine.images[57], x, y, 20);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }

            // Lock overlays: a layer breaking this clear (0x40) animates through its frames,
            // ending on frame 0 while layers remain; bit 8 picks image 46 over 9; a layer count
            // above 1 otherwise shows it still.
            if ((tileFlags[column][j] & 0x40) != 0 && (tileFlags[column][j] & 7) > 1)
            {
                int lockX;
                if (animStep == 2)
                    lockX = x - tileSize;
                else if (animStep == 3)
                    lockX = x;
                else
                    lockX = slideX;
                g.drawImage(GameEngine.images[(tileFlags[column][j] & 8) != 0 ? 46 : 9], lockX, y, 20);
                dirty[column][j] = true;
            }
            else if ((tileFlags[column][j] & 0x40) != 0)
            {
                g.drawImage(GameEngine.images[(tileFlags[column][j] & 8) != 0 ? 46 : 9], slideX, y, 20);
                dirty[column][j] = true;
            }
            else if ((tileFlags[column][j] & 7) > 1)
            {
                g.drawImage(GameEngine.images[(tileFlags[column][j] & 8) != 0 ? 46 : 9], x, y, 20);
            }

            y += tileSize;
        }
    }

    /** Reads a level file, generates the gems and starts play. */
    private static void loadLevel(int newLevel)
    {
        slideOffset = 0;
        // In demo mode any level past the first goes back to the menu instead.
        if (newLevel >= 1 && JewelQuest2.demoMode)
        {
            GameEngine.loadProgress();
            SequenceScreen.current.resetToMenu();
            GameEngine.setScene(SequenceScreen.current, false);
            return;
        }
        // After the last world, loading a level returns to the menu.
        if (tierComplete)
        {
            SequenceScreen.current.resetToMenu();
            GameEngine.setScene(SequenceScreen.current, false);
            return;
        }

        GameEngine.needsRepaint = true;

        // Background tile per chapter; the other tiles are released first, and -1 leaves the
        // gradient.
        backgroundImage = bgTileIds[world * 5 + level / 5];
        for (int i = 0; i < bgTileIds.length; i++)
            if (bgTileIds[i] != backgroundImage && bgTileIds[i] >= 0)
                GameEngine.images[bgTileIds[i]] = null;
        if (backgroundImage >= 0)
            GameEngine.ensureImage(backgroundImage);

        titleBgId = levelBgIds[level / 5];
        for (int i = 0; i < levelBgIds.length; i++)
            if (levelBgIds[i] != titleBgId)
                GameEngine.images[levelBgIds[i]] = null;
        GameEngine.ensureImage(titleBgId);

        titleBgTile = levelBgTiles[level / 5];
        for (int i = 0; i < levelBgTiles.length; i++)
            if (levelBgTiles[i] != titleBgTile)
                GameEngine.images[levelBgTiles[i]] = null;
        GameEngine.ensureImage(titleBgTile);

        tileCount = 0;

        // Level files count from 1 and hard levels follow the 25 normal ones; e.g. level 3 in hard
        // mode reads /L29.dat.
        int fileIndex = newLevel + (hardMode ? 25 : 0);
        String fileName = new StringBuffer().append("/L").append(fileIndex + 1).append(".dat").toString();
        InputStream is;
        if ((is = GameEngine.host.getClass().getResourceAsStream(fileName)) == null)
        {
            // Levels packed into one file: an offset table followed by the level data.
            try
            {
                byte[] payload = new byte[1024];
                is = GameEngine.host.getClass().getResourceAsStream("/levels.bin");
                // Skips the first 4 bytes and 4 bytes per earlier level to reach this level's
                // table entry.
                for (int skip = 4 + (fileIndex << 2); skip > 0; skip -= is.read(payload, 0, skip < payload.length ? skip : payload.length))
                {
                }
                // Big-endian 32-bit offset, counted from just after this entry; the data then
                // start 4 bytes past that point.
                int offset = (is.read() & 0xff) << 24 | (is.read() & 0xff) << 16 | (is.read() & 0xff) << 8 | is.read() & 0xff;
                for (int skip = offset; skip > 0; skip -= is.read(payload, 0, skip < payload.length ? skip : payload.length))
                {
                }
                is.read();
                is.read();
                is.read();
                is.read();
            }
            catch (IOException ioe)
            {
            }
        }

        try
        {
            cols = 8;
            rows = 8;
            // boardBottom is the board height, pushed down so image 61 just fits at the screen
            // bottom when the board is shorter.
            boardBottom = rows * tileSize;
            if (boardBottom < GameEngine.screenHeight - GameEngine.images[61].getHeight())
                boardBottom = GameEngine.screenHeight - GameEngine.images[61].getHeight();
            // The gradient spans the area from the top of the screen down to boardBottom.
            initGradient(0, boardBottom);
            // Level header: gem kinds, time units of 720 ticks, and levelFlags.
            tileKinds = is.read();
            timeTotal = is.read() * 720;
            if (world > 0)
                timeTotal += 1440;
            levelFlags = is.read();
            // Centres the board; the narrow layout leaves 8 pixels at the right for the vertical
            // time bar, e.g. a 176-pixel screen with 20-pixel tiles gives originX 4.
            int halfWidth = cols * tileSize >> 1;
            if (wideLayout)
            {
                originX = (GameEngine.screenWidth >> 1) - halfWidth;
                originY = 0;
                if (originX < 0)
                    originX = 0;
                if (originY < 0)
                    originY = 0;
            }
            else
            {
                originX = (GameEngine.screenWidth - 8 >> 1) - halfWidth;
                originY = 0;
            }
            // 64 cell bytes follow, row by row: the high nibble seeds tiles, whose 0x40 and 0x80
            // bits are chain overlays, and the low nibble goes to tileFlags, with tips for the
            // first locks and chains.
            for (int j = 0; j < rows; j++)
            {
                for (int i = 0; i < cols; i++)
                {
                    byte cell;
                    if (((cell = (byte) is.read()) & 7) > 1)
                    {
                        if ((cell & 8) != 0)
                            showTip(5);
                        else
                            showTip(3);
                    }
                    if ((cell & 0xf0) > 0)
                    {
                        if ((cell & 0x80) != 0)
                            showTip(5);
                        else
                            showTip(4);
                    }
                    tiles[i][j] = (byte) (cell & 0xf0);
                    tileFlags[i][j] = (byte) (cell & ~0xf0);
                    if (cell != 0)
                        tileCount++;
                }
            }
            level = newLevel;
        }
        catch (IOException ioe)
        {
        }
        finally
        {
            try
            {
                if (is != null)
                    is.close();
            }
            catch (Exception e)
            {
            }
        }

        int i = cols / 2;
        int j = rows / 2;
        // The cursor starts at the centre cell and moves right past absent cells.
        while (tileFlags[i][j] == 0)
            i++;
        // Called twice so prevCol and prevRow equal the new cell and no stale cursor from the last
        // level is erased.
        selectTile(i, j);
        selectTile(i, j);

        // Regenerates the gems up to three more times when a fill leaves no move; if all four
        // fills fail a RuntimeException ends the load.
        int attempts = 0;
        specialCount = 0;
        findColumnBounds();
        fillBoard();
        boolean hasMove;
        for (hasMove = findMove(); !hasMove && attempts < 3; hasMove = findMove())
        {
            attempts++;
            fillBoard();
        }
        if (!hasMove)
            throw new RuntimeException("Couldn't generate a non-losing level.");

        // Later worlds show tip 7 at their first level.
        if (level == 0 && world >= 1)
            showTip(7);

        // Play starts with full time, the timer stopped until the first swap, no popups, and
        // progress saved.
        setState(0);
        clearMarks();
        scoreFlash = 0;
        flashFrames = 0;
        timerStarted = false;
        GameEngine.needsRepaint = true;
        timeRemaining = timeTotal;
        GameEngine.saveProgress();
    }

    /** Finds the first and last present cell of every column. */
    private static void findColumnBounds()
    {
        // Columns with no present cell keep -1 in both arrays.
        for (int x = 0; x < cols; x++)
        {
            colTop[x] = -1;
            colBottom[x] = -1;

            for (int y = 0; y < rows; y++)
            {
                if (tileFlags[x][y] != 0)
                {
                    colTop[x] = y;
                    break;
                }
            }

            for (int y = rows - 1; y >= 0; y--)
            {
                if (tileFlags[x][y] != 0)
                {
                    colBottom[x] = y;
                    break;
                }
            }
        }
    }

    /**
     * Moves the cursor, keeping the old cell for clearCursorArea and asking the next render to
     * erase it.
     */
    private static void selectTile(int newCol, int newRow)
    {
        boardDirty = true;
        prevRow = cursorRow;
        prevCol = cursorCol;
        cursorRow = newRow;
        cursorCol = newCol;
    }

    /**
     * Writes a raw gem value, overlay bits included, and flags the cell for repaint.
     */
    private static void setTile(int col, int row, int value)
    {
        dirty[col][row] = true;
        tiles[col][row] = (byte) value;
    }

    /** True when every present cell has been cleared. */
    private static boolean isBoardCleared()
    {
        // winRequest is consumed once, so it ends only the current check.
        if (winRequest)
        {
            winRequest = false;
            return true;
        }

        // The board counts as cleared when every present cell carries the cleared bit 0x80; absent
        // cells (0) are ignored.
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++)
                if ((tileFlags[x][y] & 0x80) == 0 && tileFlags[x][y] != 0)
                    return false;

        return true;
    }

    /** One gravity step: gems drop one row and new gems enter at the column tops. */
    private boolean cascade()
    {
        boolean emptyMoved = false;
        boolean gemMoved = false;
        // Scanning bottom up moves a whole run of gems down one row in one pass, since each cell
        // pulled down leaves a gap that the row above fills next.
        for (int i = rows - 1; i >= 1; i--)
        {
            for (int j = cols - 1; j >= 0; j--)
            {
                if (tiles[j][i] == 0 && (tileFlags[j][i] & 7) == 1)
                {
                    if ((tileFlags[j][i - 1] & 7) == 1)
                    {
                        byte value;
                        if ((value = tiles[j][i - 1]) == 0)
                        {
                            emptyMoved = true;
                        }
                        else
                        {
                            gemMoved = true;
                            // A moved gem keeps the 0x20 bit only when the cell below is empty or
                            // has that bit; other gems lose it.
                            if (i != rows - 1 && tileFlags[j][i + 1] != 0 && (tiles[j][i + 1] == 0 || (tiles[j][i + 1] & 0x20) != 0))
                                value = (byte) (value & ~0x20 | 0x20);
                            else
                                value &= ~0x20;
                        }
                        // A selected gem that is moved loses its selection.
                        if (j == cursorCol && i == cursorRow && selected)
                            selected = false;
                        setTile(j, i, value);
                        setTile(j, i - 1, 0);
                    }
                }
                else if ((tileFlags[j][i] & 7) != 0)
                {
                    tiles[j][i] &= ~0x20;
                }
            }
        }

        // Each column with an empty top cell gets a random gem there.
        for (int i = cols - 1; i >= 0; i--)
        {
            if (colTop[i] != -1 && (tileFlags[i][colTop[i]] & 7) == 1 && tiles[i][colTop[i]] == 0)
            {
                setTile(i, colTop[i], randomTile());
                gemMoved = true;
            }
        }

        // True only when a gap moved and some gem moved or spawned, so more steps may follow; e.g.
        // two stacked gaps under a column of gems take two calls, the second returning false.
        return emptyMoved && gemMoved;
    }

    /** Returns a random gem: a bomb (10), a star (12) or a plain kind from 1 up. */
    private static byte randomTile()
    {
        // Bombs: once more than 25 cells are cleared, a 7-bit random value below the low nibble of
        // levelFlags, that many chances in 128.
        if ((levelFlags & 0xf) != 0 && specialCount > 25 && GameEngine.random.nextInt() >>> 25 < (levelFlags & 0xf))
        {
            showTip(6);
            return 10;
        }
        int roll;
        // Stars come 6 times in 128 except in the first level of the first world; the same roll
        // picks the plain kind, e.g. 6 kinds give 1 to 6.
        if ((roll = GameEngine.random.nextInt()) >>> 25 < 6 && (level >= 1 || world > 0))
        {
            showTip(1);
            return 12;
        }
        return (byte) ((roll >>> 16) % tileKinds + 1);
    }

    private void trySwap(int col1, int row1, int col2, int row2)
    {
        boolean intoEmpty = false;
        timerStarted = true;
        // A present but empty target still allows the swap and makes state 3 run the drop even
        // without a match.
        if (tiles[col2][row2] == 0 && tileFlags[col2][row2] != 0)
        {
            intoEmpty = true;
            bonusPrompt = true;
        }

        // Both cells must be single-layer and unchained; otherwise nothing moves, only the first
        // cell is repainted and play goes to state 2.
        if ((tileFlags[col1][row1] & 7) == 1 && (tiles[col1][row1] & 0x40) == 0 && (tiles[col1][row1] & 0x80) == 0
                && (tileFlags[col2][row2] & 7) == 1 && (tiles[col2][row2] & 0x40) == 0 && (tiles[col2][row2] & 0x80) == 0)
        {
            byte temp = tiles[col1][row1];
            setTile(col1, row1, tiles[col2][row2]);
            setTile(col2, row2, temp);
            // Swap animation data are taken after the exchange, with lastCol and lastRow the
            // upper-left cell of the pair.
            lastCol = (col1 < col2) ? col1 : col2;
            lastRow = (row1 < row2) ? row1 : row2;
            pendingTileA = tiles[lastCol][lastRow];
            if (row1 == row2)
            {
                pendingTileB = tiles[lastCol + 1][lastRow];
                swapHorizontal = true;
            }
            else
            {
                pendingTileB = tiles[lastCol][lastRow + 1];
                swapHorizontal = false;
            }

            selected = false;

            // hasMatch also sets the 0x20 mark on each matching cell, which removeMatches later
            // finds again.
            if (!hasMatch(col1, row1) && !hasMatch(col2, row2) && !intoEmpty)
            {
                // No match: swap back and play the bounce.
                temp = tiles[col1][row1];
                setTile(col1, row1, tiles[col2][row2]);
                setTile(col2, row2, temp);
                setState(7);
                return;
            }
            setState(6);
            return;
        }

        dirty[col1][row1] = true;
        setState(2);
    }

    /** Moves the cursor along with the swapped gem. */
    private static void advanceCursor()
    {
        // The cursor moves to the other cell of the pair, which is where its gem went.
        if (swapHorizontal)
        {
            if (cursorCol == lastCol)
            {
                selectTile(cursorCol + 1, cursorRow);
                return;
            }
            selectTile(cursorCol - 1, cursorRow);
            return;
        }
        if (cursorRow == lastRow)
        {
            selectTile(cursorCol, cursorRow + 1);
            return;
        }
        selectTile(cursorCol, cursorRow - 1);
    }

    /** Marks a cell as cleared and spawns its particle burst. */
    private void markTile(int col, int row)
    {
        // Only the first mark counts: it sets cleared (0x80) and 0x20 and raises specialCount; the
        // burst plays either way.
        if ((tileFlags[col][row] & 0x80) == 0)
        {
            specialCount++;
            tileFlags[col][row] |= 0xa0;
        }
        spawnBurst(col * tileSize, row * tileSize, 32);
    }

    /** Removes all matched gems and scores them. Returns false when nothing was removed. */
    private boolean removeMatches()
    {
        int removedCount = 0;
        int scoredCount = 0;
        int points = 0;
        boolean emptyLeft = false;

        // Each cell lands in nextTiles kept, changed or emptied; tiles is only read, apart from
        // hasMatch marks, until the exchange below.
        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x < cols; x++)
            {
                boolean bomb = false;
                int kind = tiles[x][y] & 0x1f;
                // A star or bomb that reached the bottom present cell of its column is removed
                // without scoring.
                if (y == colBottom[x] && (kind == 10 || kind == 12))
                {
                    nextTiles[x][y] = 0;
                    dirty[x][y] = true;
                    removedCount++;
                }
                else if (kind != 0 && hasMatch(x, y))
                {
                    // Single-layer cell: a chain overlay is peeled instead of removing the gem
                    // (0x80 becomes 0x40, 0x40 goes away); otherwise the gem is removed.
                    if ((tileFlags[x][y] & 7) == 1)
                    {
                        boolean chained = false;
                        if ((tiles[x][y] & 0x40) != 0)
                        {
                            nextTiles[x][y] = (byte) (tiles[x][y] & ~0x40);
                            chained = true;
                        }
                        else if ((tiles[x][y] & 0x80) != 0)
                        {
                            nextTiles[x][y] = (byte) (tiles[x][y] & ~0x80);
                            nextTiles[x][y] = (byte) (nextTiles[x][y] | 0x40);
                            chained = true;
                        }
                        else
                        {
                            nextTiles[x][y] = 0;
                        }

                        tileScore[x][y] = 0;
                        if (chained)
                        {
                            spawnBurst(x * tileSize, y * tileSize, 32);
                            dirty[x][y] = true;
                            removedCount++;
                        }
                        else if (kind == 12)
                        {
                            // Star: an extra move on the next drop, and the cell counts as
                            // cleared.
                            bonusReady = true;
                            markTile(x, y);
                        }
                        else if (kind == 10 && comboCount == 0)
                        {
                            // A bomb matched at the start of a chain costs 75 points, takes the
                            // cell's cleared mark away and sets 0x10 for its animation; in later
                            // worlds an already cleared cell also lowers specialCount.
                            tileScore[x][y] = -75;
                            points -= 75;
                            bomb = true;
                            spawnBurst(x * tileSize, y * tileSize, 32);
                            if ((tileFlags[x][y] & 0x80) != 0 && world >= 1)
                                specialCount--;
                            else
                                tileFlags[x][y] &= ~0x20;
                            tileFlags[x][y] &= ~0x80;
                            tileFlags[x][y] |= 0x10;
                        }
                        else if ((tileFlags[x][y] & 0x80) == 0)
                        {
                            // Later worlds need two hits per cell: the first sets 0x20 for 25
                            // points, the second marks it cleared for 50; in the first world one
                            // hit clears it for 50.
                            if (world >= 1 && (tileFlags[x][y] & 0x20) == 0)
                            {
                                spawnBurst(x * tileSize, y * tileSize, 32);
                                tileFlags[x][y] |= 0x20;
                                points += 25;
                                tileScore[x][y] += 25;
                            }
                            else
                            {
                                markTile(x, y);
                                points += 50;
                                tileScore[x][y] += 50;
                            }
                        }
                        else
                        {
                            spawnBurst(x * tileSize, y * tileSize, 32);
                        }
                        // Bombs count as removed but get no combo bonus.
                        removedCount++;
                        if (!bomb)
                            scoredCount++;
                        dirty[x][y] = true;
                    }
                    else
                    {
                        // A locked cell loses one layer instead of its gem.
                        nextTiles[x][y] = tiles[x][y];
                        // Lowers the layer count by one, marks the layer as breaking (0x40) for
                        // the animation and clears bit 8.
                        tileFlags[x][y]--;
                        tileFlags[x][y] |= 0x40;
                        tileFlags[x][y] &= ~8;
                        dirty[x][y] = true;
                        removedCount++;
                    }
                }
                else
                {
                    nextTiles[x][y] = tiles[x][y];
                    // A present cell left empty after a pass without matches brings up tip 2,
                    // unless the empty cell came from a swap into it.
                    if (kind == 0 && tileFlags[x][y] != 0 && !bonusPrompt)
                        emptyLeft = true;
                }
            }
        }

        // The exchange makes the new board current and keeps the old one for the clear animation.
        byte[][] tempArr = nextTiles;
        nextTiles = tiles;
        tiles = tempArr;

        if (removedCount == 0)
        {
            comboCount = 0;
            if (emptyLeft)
                showTip(2);
            return false;
        }

        // E.g. a first pass removing 3 gives combo 1, and removing 5 more in the next cascade
        // gives 4.
        comboCount += removedCount - 3 + 1;
        if (comboCount > 10)
            comboCount = 10;

        scoreFlash = 5;

        for (int x = 0; x < cols; x++)
            for (int y = 0; y < rows; y++)
                if (tileScore[x][y] >= 0)
                    tileScore[x][y] += comboCount;

        // E.g. three plain cells in the first world at combo 1: 150 points plus 3 times 1, with
        // popups of 51 each.
        addScore(points + scoredCount * comboCount);
        return true;
    }

    public static void addScore(int points)
    {
        score += points;
        // One life per call at most; each life moves the threshold up by 50000.
        if (score >= nextBonusAt)
        {
            lives++;
            flashFrames = 18;
            GameEngine.needsRepaint = true;
            nextBonusAt += 50000;
        }
        // Clamped at zero after the life check, so a bomb cannot take the score below zero.
        if (score < 0)
            score = 0;
    }

    private static void clearMarks()
    {
        // Sets every popup value to -1, which the popup drawing skips.
        for (int x = 0; x < rows; x++)
            for (int y = 0; y < cols; y++)
                tileScore[y][x] = -1;
    }

    /** True when the gem at the cell is part of a horizontal or vertical run of three; marks it. */
    private static boolean hasMatch(int col, int row)
    {
        int tileValue;
        if ((tileValue = tiles[col][row] & 0x1f) == 0)
            return false;

        int matchCount = 0;
        // Counts the run through the cell: leftwards including the cell itself, then rightwards;
        // e.g. one equal gem on each side makes 3. Only the kind bits (0x1f) are compared, so
        // overlays do not break a run.
        for (int x = col; x >= 0 && (tiles[x][row] & 0x1f) == tileValue; x--)
            matchCount++;
        for (int x = col + 1; x < cols && (tiles[x][row] & 0x1f) == tileValue; x++)
            matchCount++;

        if (matchCount >= 3)
        {
            tiles[col][row] |= 0x20;
            return true;
        }

        // The vertical run is checked only when the horizontal one is shorter than 3.
        matchCount = 0;
        for (int y = row; y >= 0 && (tiles[col][y] & 0x1f) == tileValue; y--)
            matchCount++;
        for (int y = row + 1; y < rows && (tiles[col][y] & 0x1f) == tileValue; y++)
            matchCount++;

        if (matchCount >= 3)
        {
            tiles[col][row] |= 0x20;
            return true;
        }

        return false;
    }

    private static final int nextIndex(int index, int len)
    {
        // Next index clamped to the last one; e.g. index 7 of 8 stays 7.
        if (index >= len - 1)
            return len - 1;
        return index + 1;
    }

    /** Shows a tip dialog the first time its trigger fires. */
    private static void showTip(int type)
    {
        // Each tip shows at most once; its bit in tipMask is cleared before the dialog opens.
        int localMask = 1 << type;
        if ((tipMask & localMask) == 0)
            return;

        tipMask &= ~localMask;

        SequenceScreen.messageBuffer.setLength(0);
        SequenceScreen.messageBuffer.append(GameEngine.mainFont.getText(tipTextIds[type]));
        // The dialog covers the board plus 50 pixels, clamped to the screen and centred
        // horizontally.
        int boardWidth = cols * tileSize;
        int boardHeight = rows * tileSize + 50;
        int clipWidth = boardWidth > GameEngine.screenWidth ? GameEngine.screenWidth : boardWidth;
        int clipHeight = boardHeight > GameEngine.screenHeight ? GameEngine.screenHeight : boardHeight;
        GameEngine.showDialog(GameEngine.screenWidth - clipWidth >> 1, 0, clipWidth, clipHeight, SequenceScreen.messageBuffer, false, false, true);

        messageShowing = true;
        GameEngine.needsRepaint = true;
        GameEngine.inGame = false;
    }

    /** Fills the present cells with random gems without creating runs of three. */
    private static void fillBoard()
    {
        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x < cols; x++)
            {
                dirty[x][y] = true;
                // Present cells get gems and absent ones 0; overlay bits already in tiles from the
                // level data are kept.
                if (tileFlags[x][y] != 0)
                {
                    byte newTile;
                    byte tileValue;
                    while (true)
                    {
                        tileValue = (byte) ((newTile = randomTile()) & 0x1f);

                        // Stars and bombs are rerolled on the bottom cell of a column, where
                        // removeMatches would take them away at once.
                        if (y == colBottom[x] && (tileValue == 12 || tileValue == 10))
                            continue;

                        // Rerolls a kind that would make three with the two cells to the left or
                        // the two above; cells to the right and below are not filled yet.
                        if (x >= 2)
                        {
                            int matchCount = 0;
                            for (int i = x - 1; i >= 0 && (tiles[i][y] & 0x1f) == tileValue; i--)
                                matchCount++;

                            if (matchCount == 2)
                                continue;
                        }
                        if (y >= 2)
                        {
                            int matchCount = 0;
                            for (int i = y - 1; i >= 0 && (tiles[x][i] & 0x1f) == tileValue; i--)
                                matchCount++;

                            if (matchCount == 2)
                                continue;
                        }
                        break;
                    }
                    tiles[x][y] = (byte) (tiles[x][y] & ~0x1f | newTile);
                }
                else
                {
                    tiles[x][y] = 0;
                }
            }
        }
    }

    /** Searches for a possible move and stores it as the hint. */
    private static boolean findMove()
    {
        boolean partialHint = false;
        // extraHint is reset on each search and set again only as the last resort.
        extraHint = false;

        if (loseRequest)
        {
            loseRequest = false;
            return false;
        }

        // Cells are scanned from the bottom row up, each with the eight patterns in both
        // orientations; the first full match returns at once.
        for (int y = rows - 1; y >= 0; y--)
        {
            for (int x = 0; x < cols; x++)
            {
                for (int p = 0; p < 8; p++)
                {
                    int i = p * 10;

                    // A full match: both swap cells are single-layer and unchained, at least one
                    // holds a gem, and the two other cells hold the first cell's kind.
                    if (x + searchPattern[i] < cols && y + searchPattern[i + 1] < rows)
                    {
                        int col1 = x + searchPattern[i + 2];
                        int row1 = y + searchPattern[i + 3];
                        int col2 = x + searchPattern[i + 4];
                        int row2 = y + searchPattern[i + 5];
                        int col3 = x + searchPattern[i + 6];
                        int row3 = y + searchPattern[i + 7];
                        int col4 = x + searchPattern[i + 8];
                        int row4 = y + searchPattern[i + 9];

                        int tileValue = tiles[col1][row1] & 0x1f;

                        if ((tileFlags[col1][row1] & 7) == 1 && (tiles[col1][row1] != 0 || tiles[col2][row2] != 0)
                                && (tileFlags[col2][row2] & 7) == 1 && (tiles[col1][row1] & 0x40) == 0 && (tiles[col1][row1] & 0x80) == 0
                                && (tiles[col2][row2] & 0x40) == 0 && (tiles[col2][row2] & 0x80) == 0
                                && tileValue == (tiles[col3][row3] & 0x1f) && tileValue == (tiles[col4][row4] & 0x1f) && tileValue != 0)
                        {
                            hintCol1 = col1;
                            hintRow1 = row1;
                            hintCol2 = col2;
                            hintRow2 = row2;
                            return true;
                        }

                        // Otherwise a same-row pair with exactly one gem is kept as a move into an
                        // empty cell; the last one found is used only when no full match exists.
                        if ((tiles[col1][row1] != 0 ^ tiles[col2][row2] != 0) && (tileFlags[col1][row1] & 7) == 1
                                && (tiles[col1][row1] & 0x40) == 0 && (tiles[col1][row1] & 0x80) == 0 && (tileFlags[col2][row2] & 7) == 1
                                && (tiles[col2][row2] & 0x40) == 0 && (tiles[col2][row2] & 0x80) == 0 && row1 == row2)
                        {
                            partialHint = true;
                            hintCol1 = col1;
                            hintRow1 = row1;
                            hintCol2 = col2;
                            hintRow2 = row2;
                        }
                    }

                    // Same pattern turned: bounds and each coordinate pair are read the other way
                    // round.
                    if (x + searchPattern[i + 1] < cols && y + searchPattern[i] < rows)
                    {
                        int col1 = x + searchPattern[i + 3];
                        int row1 = y + searchPattern[i + 2];
                        int col2 = x + searchPattern[i + 5];
                        int row2 = y + searchPattern[i + 4];
                        int col3 = x + searchPattern[i + 7];
                        int row3 = y + searchPattern[i + 6];
                        int col4 = x + searchPattern[i + 9];
                        int row4 = y + searchPattern[i + 8];

                        int tileValue = tiles[col1][row1] & 0x1f;

                        if ((tileFlags[col1][row1] & 7) == 1 && (tileFlags[col2][row2] & 7) == 1 && (tiles[col1][row1] & 0x40) == 0
                                && (tiles[col1][row1] & 0x80) == 0 && (tiles[col2][row2] & 0x40) == 0 && (tiles[col2][row2] & 0x80) == 0
                                && (tiles[col1][row1] != 0 || tiles[col2][row2] != 0) && tileValue == (tiles[col3][row3] & 0x1f)
                                && tileValue == (tiles[col4][row4] & 0x1f) && tileValue != 0)
                        {
                            hintCol1 = col1;
                            hintRow1 = row1;
                            hintCol2 = col2;
                            hintRow2 = row2;
                            return true;
                        }

                        if ((tiles[col1][row1] != 0 ^ tiles[col2][row2] != 0) && (tileFlags[col1][row1] & 7) == 1
                                && (tiles[col1][row1] & 0x40) == 0 && (tiles[col1][row1] & 0x80) == 0 && (tileFlags[col2][row2] & 7) == 1
                                && (tiles[col2][row2] & 0x40) == 0 && (tiles[col2][row2] & 0x80) == 0 && row1 == row2)
                        {
                            partialHint = true;
                            hintCol1 = col1;
                            hintRow1 = row1;
                            hintCol2 = col2;
                            hintRow2 = row2;
                        }
                    }
                }
            }
        }

        if (partialHint)
            return true;

        // With extra moves left the board still counts as playable and the hint points at the
        // counter.
        if (extraMoves > 0)
        {
            extraHint = true;
            return true;
        }

        return false;
    }

    /** True when a cell under the cursor frame needs a redraw. */
    private static boolean checkDirty()
    {
        // The cursor sprite covers its cell and the ones to the right, below and diagonally, so
        // any dirty one among them means the cursor needs redrawing.
        if (dirty[cursorCol][cursorRow])
            return true;
        if (cursorCol < cols - 1 && dirty[cursorCol + 1][cursorRow])
            return true;
        if (cursorRow < rows - 1 && dirty[cursorCol][cursorRow + 1])
            return true;
        if (cursorCol < cols - 1 && cursorRow < rows - 1 && dirty[cursorCol + 1][cursorRow + 1])
            return true;

        return false;
    }

    /** Takes a life; type 0 is time out, type 1 is no moves left. */
    private static void onLifeLost(int type)
    {
        // The life is taken and saved before the screen appears; the type picks the banner and
        // text.
        lives--;
        GameEngine.saveProgress();
        switch (type)
        {
            case 0:
                failImageId = gemIdsD[languageIndex];
                failTextId = 127;
                GameEngine.loader.playSound(-1);
                break;
            case 1:
                failImageId = gemIdsC[languageIndex];
                failTextId = 128;
                break;
            default:
                break;
        }
        setState(-4);
    }

    private static void recordBest(int w, int l)
    {
        // Only campaign play in the first two worlds is recorded.
        if (!campaignMode)
            return;
        if (w >= 2)
            return;
        // In the current or a later world both values are overwritten; in an earlier world only a
        // higher level replaces bestLevelInWorld.
        if (w >= bestWorld)
        {
            bestWorld = w;
            bestLevelInWorld = l;
            return;
        }
        if (l > bestLevelInWorld)
            bestLevelInWorld = l;
    }

    private void nextLevel()
    {
        recordBest(world, level);
        if (campaignMode)
            level++;
        // Time bonus up to 10000 points for a full bar, added at once; e.g. 1800 of 7200 ticks
        // left gives 2500.
        timeMax = 10000 * timeRemaining / timeTotal;
        if (timeMax < 0)
            timeMax = 0;
        timeLeft = 0;
        addScore(timeMax);
        // After the last level of a world: its closing story, then either the next world
        // (tierStart) or the end (tierComplete); passing world 1 switches to hard mode in world 0.
        if (hardMode && level >= 5 || !hardMode && level >= 25)
        {
            titleImageId = bonusTitleIds[world];
            titleTextId = -1;
            if (world < 1)
            {
                tierStart = true;
                tierComplete = false;
            }
            else
            {
                tierComplete = true;
            }
            level = 0;
            world++;
            if (world >= 2)
            {
                hardMode = world == 2;
                world = 0;
            }
        }
        else
        {
            titleImageId = levelTitleIds[world * 25 + level];
            titleTextId = titleTextIds[world * 25 + level];
        }
        GameEngine.saveProgress();
        setState(-3);
    }

    private static int evenFloor(int cell)
    {
        // Rounds down to even, e.g. 5 to 4, the corner of the 2x2 checker block.
        return cell & ~1;
    }

    /** Starts a burst of particles in a free slot, if any. */
    private void spawnBurst(int x, int y, int count)
    {
        int freeSlot = -1;
        // Takes the highest free slot; with all 16 busy the burst is dropped.
        for (int i = 0; i < 16; i++)
        {
            if (!particleActive[i])
                freeSlot = i;
        }

        if (freeSlot < 0)
            return;

        particleActive[freeSlot] = true;
        int base = freeSlot * 32;
        // Particles start on an 8-wide grid from the given point, with random speeds from -4 to 4
        // and lives 0 to 4; count must not exceed 32, the slot size.
        for (int i = 0; i < count; i++)
        {
            int p = base + i;
            particleX[p] = x + (i & 7);
            particleY[p] = y + (i >> 3);
            particleVx[p] = GameEngine.random.nextInt() % 5;
            particleVy[p] = GameEngine.random.nextInt() % 5;
            particleLife[p] = Math.abs(GameEngine.random.nextInt() % 5);
        }
    }

    /** Advances particles and deactivates bursts whose particles have all expired. */
    private void updateParticles()
    {
        particleFrame++;
        if (particleFrame >= 3)
            particleFrame = 0;

        for (int s = 0; s < 16; s++)
        {
            if (particleActive[s])
            {
                int base = s * 32;
                // A slot stays active while any of its particles has life below 5; gravity adds 1
                // to the vertical speed each tick.
                particleActive[s] = false;
                for (int i = 0; i < 32; i++)
                {
                    int p = base + i;
                    particleX[p] += particleVx[p];
                    particleY[p] += particleVy[p];
                    particleVy[p]++;
                    if (particleFrame == 0)
                        particleLife[p]++;
                    if (particleLife[p] < 5)
                    {
                        particleActive[s] = true;
                        GameEngine.needsRepaint = true;
                    }
                }
            }
        }
    }

    private void drawParticles(Graphics g)
    {
        if (GameEngine.suspended || messageShowing)
            return;

        int width = GameEngine.images[47].getWidth();
        for (int s = 0; s < 16; s++)
        {
            if (particleActive[s])
            {
                int base = s * 32;
                for (int i = 0; i < 32; i++)
                {
                    int p = base + i;
                    int x = particleX[p];
                    int y = particleY[p];
                    int life;
                    if ((life = particleLife[p]) < 5 && particleX[p] + width > 0 && particleX[p] < GameEngine.screenWidth
                            && particleY[p] + width > 0 && particleY[p] < GameEngine.screenHeight)
                    {
                        g.setClip(x, y, width, width);
                        // Image 47 is a vertical strip of square frames; the particle's life picks
                        // the frame and the clip shows only that one.
                        g.drawImage(GameEngine.images[47], x, y - life * width, 20);
                    }
                }
            }
        }
    }

    /** Enters a score into the high-score table; in operator mode also starts a LoginScreen request. */
    public static boolean submitScore(int scoreValue)
    {
        if (JewelQuest2.demoMode)
            return false;

        boolean usedName = false;
        String name;
        // Operator mode uses the server player name and starts ServerTask 18; otherwise the local
        // name, or text 144 when it is empty.
        if (ServerTask.operatorMode && !ServerTask.guest)
        {
            name = ServerTask.playerName.toString().trim();
            new ServerTask(18, null, null, scoreValue).start();
            usedName = true;
        }
        else if (GameEngine.playerName.length() > 0)
        {
            name = GameEngine.playerName.toString();
        }
        else
        {
            name = GameEngine.mainFont.getText(144);
        }

        // insertHighScore returns the slot or -1 when the score does not qualify; in operator mode
        // true is returned even then, as the server request was made.
        SequenceScreen.selectedSlot = SequenceScreen.insertHighScore(scoreValue);
        if (SequenceScreen.selectedSlot != -1)
        {
            GameEngine.slotNames[SequenceScreen.selectedSlot].setLength(0);
            GameEngine.slotNames[SequenceScreen.selectedSlot].append(name);
            GameEngine.saveProgress();
            return true;
        }
        return usedName;
    }

    private static void drawPanelFrame(Graphics g)
    {
        // Same rectangle as the submission dialogs opened with showDialog.
        g.setClip(4, 80, 232, 165);
        g.setColor(0);
        g.fillRect(4, 80, 232, 165);
        g.setColor(0x999999);
        g.drawRect(4, 80, 231, 164);
    }

    /** Sets up the gradient steps between the two colours over the given height, in 16.16 fixed point. */
    private static void initGradient(int start, int end)
    {
        // 25 bands: each channel moves by a 25th of its range per band in 16.16 fixed point, and
        // bands are height/25 pixels; e.g. a 200-pixel area gives 8-pixel bands and red steps of
        // 73/25, about 2.92.
        stepR = fixedDiv(endColor[0] - startColor[0] << 16, 25 * 65536);
        stepG = fixedDiv(endColor[1] - startColor[1] << 16, 25 * 65536);
        stepB = fixedDiv(endColor[2] - startColor[2] << 16, 25 * 65536);
        stepLen = fixedDiv(end - start << 16, 25 * 65536);
        stepLen >>= 16;
    }

    /** Paints the gradient as horizontal bands over a rect. */
    private static void fillGradient(Graphics g, int x, int y, int width, int hght)
    {
        int r = startColor[0] << 16;
        int gr = startColor[1] << 16;
        int b = startColor[2] << 16;

        // Starts at the band containing y with the colour that band has; e.g. 8-pixel bands and y
        // 20 start at band 2, at y 16.
        int index = y / stepLen;
        r += mulFixed(stepR, index << 16);
        gr += mulFixed(stepG, index << 16);
        b += mulFixed(stepB, index << 16);

        for (int bandY = index * stepLen; bandY <= y + hght; bandY += stepLen)
        {
            g.setColor(r >> 16, gr >> 16, b >> 16);
            r += stepR;
            gr += stepG;
            b += stepB;
            g.fillRect(x, bandY, x + width, stepLen);
        }
    }

    private static int mulFixed(int a, int b)
    {
        // 16.16 product through a long; e.g. stepR times (index<<16) gives stepR*index.
        return (int) ((long) a * b >> 16);
    }

    private static int fixedDiv(int a, int b)
    {
        // 16.16 quotient: shifting up by 32 and back by 16 keeps the fraction; e.g. 73<<16 over
        // 25<<16 gives 191365, about 2.92.
        return (int) (((long) a << 32) / b >> 16);
    }
}
