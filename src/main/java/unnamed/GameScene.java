package unnamed;
import java.util.Date;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene {
    public static final int[] frameTable = {};
    // Tables decoded at class load
    public static final int[] offsetsX = decodeInts(0,
            "\0");
    public static final int[] offsetsY = decodeInts(0,
            "\0");
    public static final byte[] cellData = {};
    public static final short[][] shortTables = {};
    /**
     * drawBoard reads entry |ref| - 1 as the frame of a board cell whose ref is negative, so ref
     * -1 reads entry 0 and ref -4 reads entry 3.
     */
    public static final short[] shortTable = new short[64];
    private int[] workBuffer;
    private int[] tempBuffer;
    private int[] scratchBuffer;
    public int[] rowValues;
    public int[] columnValues;
    public static Actor player;
    public static Actor partner;
    public static Actor enemy;
    public static Actor boss;
    public static int screenWidth;
    public static int screenHeight;
    public static int gameState;
    public static boolean paused;
    public static short[][] mapData;
    public static int mapWidth;
    public static int mapHeight;
    public static int cameraX;
    public static int cameraY;
    public static int level;
    public static int score;
    public static int lives;
    public static int timeLeft;
    public static int stage;
    public static int menuIndex;
    public static int subState;
    public static int frameCount;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean gameOver;
    public static int coins;
    public static int bonus;
    public static int combo;
    public static Sprite cursorSprite;
    public static int dialogIndex;
    public static int dialogLine;
    public static boolean dialogShown;
    public static int messageX;
    public static int messageY;
    public static int messageTimer;
    public static boolean messageVisible;
    public static long lastTime;
    public static Image loadingImage;
    public static String message;
    public static int textScroll;
    public static int textLength;
    public static String[] lines;
    public static boolean[] flags;
    public static int selectIndex;
    public static int selectCount;
    public static int selectTop;
    public static boolean selectActive;
    public static int shakeX;
    public static int shakeY;
    public static short[] enemyX;
    public static short[] enemyY;
    public static short[] enemyType;
    public static short[] enemyState;
    public static boolean bossMode;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int[] itemCounts;
    public static Actor target;
    public static Actor[] actors;
    public static Actor[] effects;
    public static byte[] tileTypes;
    public static byte[] tileFlags;
    public static byte[][] collisionMap;
    public static byte[][] eventMap;
    public static short[][] spawnData;
    public static int spawnIndex;
    public static int spawnCount;
    public static int spawnTimer;
    public static int spawnDelay;
    public static long startTime;
    private int animFrame;
    private boolean running;
    private int loadStep;
    private int loadTotal;
    private int helpPage;
    private int helpPages;
    private int titleFrame;
    private int titleTimer;
    public int selection;
    private char[][] textLines;
    private int textLineCount;
    private int textX;
    private int textY;
    private Image pauseImage;
    private long pauseTime;
    private int blinkCount;
    private boolean blinkOn;
    private int runCount;
    private boolean movingLeft;
    private boolean movingRight;
    private boolean jumping;
    private int jumpCount;
    private long blinkTime;
    private long controlTime;
    private long jumpTime;
    private long attackTime;
    private long hurtTime;
    private long dashTime;
    private long comboTime;
    private int jumpHeight;
    private int jumpOffset;
    private int fallSpeed;
    private int moveSpeed;
    private int attackPower;
    private long frameTime;
    private long updateTime;
    private long drawTime;
    private int flashCount;
    private int flashColor;
    public boolean flashing;
    private int tipIndex;
    private int tipTime;
    private boolean tipShown;
    private boolean confirmShown;
    private int[] shakeOffsetsX;
    private int[] shakeOffsetsY;
    private int scrollX;
    private int scrollY;
    private boolean scrolling;
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;
    private int moveStep;
    public int round;
    public int[] roundScores = new int[10];
    public int[] bestScores = new int[10];
    public int[] rankScores = new int[10];
    public long playTime;
    public int hitCount;
    public boolean perfect;
    public int missCount;
    public int bonusScore;
    public boolean newRecord;
    public int resultIndex;
    public int resultTimer;
    public int resultStep;
    public boolean resultShown;
    public int gaugeValue;
    public int gaugeMax;
    public int feverCount;
    public int feverLevel;
    public int feverTimer;
    public long feverStart;
    public long feverEnd;
    public int power;
    public boolean powerFull;
    public int powerX;
    public int powerY;
    public Image img_backGround;
    public Image img_gmOver;
    public Sprite sprite_food;
    public boolean foodVisible;
    public int foodCount;
    public Image img_food;
    public Actor pet;

    /**
     * Two rings of room numbers read by nextInRing and prevInRing: the first helpLabelIndices[0]
     * entries form one ring and the next helpLabelIndices[1] entries the other, and a room's
     * successor is the entry after it, wrapping, so the first ring runs 2, 0, 1, 2.
     */
    public static final byte[] emptyBytes = new byte[]{2, 0, 1, 3, 4, 5};
    // each item: where its pictures come from (columns 10 and 11: the gA bank, the gS sheet for the dog's mess, or the toy banks hO, iTO, oTO
    // of the boxes that hold it), and (column 9) what the dog plays with: the toys, and the things it is sent to; (column 0) its label, (column 1) when marked: the boxes (29, 31, 39) read 21
    public static final short[][] actionTable = {
        {0, 10, 512, 11, 3, 9, 27}, {1, 10, 512, 11, 3, 9, 27}, {2, 10, 512, 11, 3, 9, 27}, {3, 10, 512, 11, 3, 9, 27}, {4, 10, 512, 11, 3, 9, 27}, {5, 10, 512, 11, 3, 9, 27},
        {6, 10, 512, 11, 3, 9, 27}, {7, 10, 512, 11, 3, 9, 27}, {8, 10, 512, 11, 3, 9, 27}, {9, 10, 512, 11, 3, 9, 27}, {10, 10, 512, 11, 4, 9, 27}, {11, 10, 512, 11, 4, 9, 27},
        {12, 10, 512, 11, 4, 9, 27}, {13, 10, 1024, 11, 0}, {14, 10, 1024, 11, 0}, {15, 10, 1024, 11, 0}, {16, 10, 1024, 11, 256, 9, 27}, {17, 10, 1024, 11, 0},
        {18, 10, 1024, 11, 0}, {19, 10, 1024, 11, 0}, {20, 10, 512, 11, 1, 9, 27}, {21, 10, 512, 11, 1, 9, 27}, {22, 10, 512, 11, 1, 9, 27}, {23, 10, 512, 11, 1, 9, 27},
        {24, 10, 512, 11, 1, 9, 27}, {25, 10, 1024, 11, 0, 0, 56, 1, 56}, {26, 10, 1024, 11, 0, 0, 45}, {27, 10, 1024, 11, 0, 0, 46}, {28, 10, 1024, 11, 0, 0, 47}, {29, 10, 1024, 11, 0, 0, 21, 1, 21},
        {30, 10, 1024, 11, 0, 9, 30, 0, 48}, {31, 10, 1024, 11, 0, 0, 21, 1, 21}, {32, 10, 1024, 11, 0, 0, 42}, {33, 10, 1024, 11, 0, 0, 22}, {34, 10, 1024, 11, 0, 9, 34, 0, 49}, {35, 10, 1024, 11, 0, 0, 227},
        {36, 10, 1024, 11, 0, 0, 67}, {37, 10, 1024, 11, 0, 0, 51}, {38, 10, 1024, 11, 0, 9, 38}, {39, 10, 1024, 11, 0, 0, 21, 1, 21}, {40, 10, 1024, 11, 0, 9, 40, 0, 52}, {41, 10, 1024, 11, 0, 9, 41, 0, 53},
        {42, 10, 1024, 11, 0, 0, 101}, {43, 10, 1024, 11, 0, 0, 102}, {44, 10, 1024, 11, 0, 0, 103}, {45, 10, 1024, 11, 0, 0, 50}, {46, 10, 1024, 11, 0}, {47, 10, 1024, 11, 0},
        {48, 10, 1024, 11, 0}, {49, 10, 768, 11, 0}, {50, 10, 768, 11, 0}, {51, 10, 768, 11, 0}, {52, 10, 1024, 11, 0}, {53, 10, 1024, 11, 0},
        {54, 10, 1024, 11, 0}, {55, 10, 1024, 11, 0}, {56, 10, 1024, 11, 0}, {57, 10, 1024, 11, 0}, {58, 10, 1024, 11, 0}, {59, 10, 1024, 11, 0},
        {60, 10, 1024, 11, 0}, {61, 10, 1024, 11, 0}, {62, 10, 1024, 11, 0}, {63, 10, 1024, 11, 0}, {64, 10, 1024, 11, 0}, {65, 10, 1024, 11, 0},
        {66, 10, 1024, 11, 0}, {67, 10, 1024, 11, 0}, {68, 10, 1024, 11, 0}, {69, 10, 1024, 11, 0, 0, 23}, {70, 10, 1024, 11, 0}
    };
    private int[] barColors;
    private int[] altBuffer;
    private int[] buffer;
    public static ScoreFont backdrop;
    public static ScoreFont arrowSet;
    public static Sprite cursor;
    /**
     * Left edge of the room background in screen pixels, set by loadStage to half the difference
     * between screen and image width; projectX adds it to every item's x and setPosition keeps
     * icons from going left of it.
     */
    public static int menuCursor;
    /**
     * The actor most room logic reads and writes: frameTarget is the room on screen and
     * currentArea the room whose dog anchor the seek methods may focus.
     */
    public static Actor game;
    public static GameScreen display;
    /**
     * Selection mode read by updateMapState's switch: 0 and 1 select room items, 2 the dog, -1 the
     * dog's action menu, -2 waits for any key, -3 to -5 follow a room change, and -6 to -8 are the
     * list menus run by updateCursorTab, updateCursorColumn and updateCursorRow.
     */
    public static int animStep;
    /**
     * Frame and position of the selection icon, set by setFocus and setPosition and drawn by
     * drawIcons while busy is true.
     */
    public static int anchorId;
    public static int anchorX;
    public static int anchorY;
    /**
     * Per-room image banks indexed by room number, filled by loadStage and emptied by release;
     * bindItemAnimations reads them for owner type 256.
     */
    public static ScoreFont[] blocks = new ScoreFont[8];
    /**
     * Room grids, indexed [room][slot]: seven rooms of twenty Sprite slots once initItemTables has
     * run. A slot whose typeId is -1 is free, and addEntry takes the first such slot.
     */
    public static Sprite[][] cellGrid = new Sprite[7][];
    /**
     * Item property table, 71 rows of 14 shorts indexed by item type. Columns read here: 0 and 1
     * the icon label for the unselected and selected state, 2 the first frame, 5 and 6 the icon
     * offset, 10 and 11 the owner type and index of the image bank, 12 and 13 the idle and main
     * animation.
     */
    public static short[][] cellFlags2 = new short[71][];
    private boolean active2;
    private int animTick;
    private int scrollOffset;
    private int lastIndex2;
    private int count;
    private int fireCooldown;
    private int ammoCount;
    private int keyCount;
    /**
     * Trick items, four ints each: x and y in fixed point with 12 fraction bits, then speed (mode
     * 256), ring angle 0..256 (mode 512) or an added frame number (mode 768), then flag bits where
     * 1 is taken, 2 moving, and 4 and 8 choose the drawn frame.
     */
    private int[] cellAngles;
    /**
     * Best scores per trick level, seven entries each: checkHighScore writes slotY for mode 256,
     * slotX for mode 768 and slotZ for mode 512.
     */
    public int[] slotX;
    public int[] slotY;
    public int[] slotZ;
    /**
     * End time on the MainScreen.updateFrame clock until which drawBubble shows the optionCount
     * bubble; setCommand sets it three seconds ahead and acceptQueued clears it to 0.
     */
    public long deadline;
    /**
     * Bubble content: -1 shows nothing, -2 the animated cursor sprite, and any other value that
     * arrowSet frame.
     */
    public int optionCount;
    public boolean busy;
    public Image bossImage;
    public ScoreFont bossSprite;
    public Sprite bossLayer;

    public static boolean isReady() {
        return true;
    }

    /**
     * Sets the selection icon's frame and position in one call; drawIcons draws it while busy is
     * set.
     */
    public static void setFocus(int anchorId, int anchorX, int anchorY) {
        GameScene.anchorId = anchorId;
        GameScene.anchorX = anchorX;
        GameScene.anchorY = anchorY;
    }

    // The char at start holds the count; chars above 127 stand for negative values.
    public static int[] decodeInts(int start, String source) {
        // Each char after the count becomes one value in order; a source holding chars 2, 5 and
        // 130 yields {5, -3}, since 127 - 130 is -3. start lets several arrays share one string.
        int pos = start + 1;
        char length = source.charAt(start);
        int[] values = new int[length];

        for (int idx = 0; idx < length; idx++) {
            int next = pos + 1;
            int ch = source.charAt(pos);
            if (ch > 127) {
                ch = 127 - ch;
            }

            values[idx] = ch;
            pos = next;
        }

        return values;
    }

    // The char at start holds the count; chars above 32767 stand for negative values.
    public static short[] decodeShorts(int start, String source) {
        // Same layout as decodeInts with a 16-bit cut-off: a char 0x8001 becomes 0x7fff - 0x8001,
        // which is -2.
        char length = source.charAt(start);
        int idx = 0;
        short[] values = new short[length];

        int pos = start + 1;
        while (true) {
            int next = pos;
            if (idx >= length) {
                return values;
            }

            pos = next + 1;
            int ch = source.charAt(next);
            if (ch > '\u7fff') {
                ch = '\u7fff' - ch;
            }

            values[idx] = (short) ch;
            ++idx;
        }
    }

    /**
     * The margin is 5% of the screen width and also serves as the gap above the bottom edge,
     * measured with the height of frame 1 whatever frame is drawn: on 240x320 with a 20-pixel
     * frame 1 the frame goes at y 320 - (20 + 12) = 288.
     */
    private static void drawBar(Graphics graphics, int index, boolean right) {
        int margin = GameScreen.screenWidth * 5 / 100;
        int mode = 4;
        int extent = backdrop.getHeight(1) + margin;
        // With right true the frame is placed at the left margin with anchor value 4; otherwise at
        // the width minus the margin with anchor value 12.
        if (!right) {
            margin = GameScreen.screenWidth - margin;
            mode = 12;
        }

        backdrop.drawFrame(graphics, index, margin, GameScreen.screenHeight - extent + 0, mode);
    }

    /**
     * Draws a line three strokes wide: two copies offset by -(dx, dy) and +(dx, dy) in colorA,
     * then the centre line in colorB over them, so colorB looks outlined in colorA.
     */
    private static void drawCross(Graphics graphics, int x1, int y1, int x2, int y2, int colorA, int colorB, int dx, int dy) {
        graphics.setColor(colorA);
        graphics.drawLine(x1 - dx, y1 - dy, x2 - dx, y2 - dy);
        graphics.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
        graphics.setColor(colorB);
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * dx 0 and dy 1 give a horizontal line with colorA one pixel above and one pixel below it.
     */
    private void drawThickLine(Graphics graphics, int x1, int x2, int y, int colorA, int colorB) {
        drawCross(graphics, x1, y, x2, y, colorA, colorB, 0, 1);
    }

    public GameScene(boolean flagA, boolean flagB, boolean flagC, boolean flagD) {
        this(false, false);

    }

    public GameScene(boolean flagA, boolean flagB, boolean flagC, boolean flagD, boolean flagE, boolean flagF, boolean flagG, boolean flagH, boolean flagI, boolean flagJ) {
        this(false, false, false);

    }

    /**
     * Queues one of six action ids at random on the player actor; tick calls it after each mode
     * change and updateCameras when the player's stepEnvelope returns 1.
     */
    public static void triggerEvent() {
        int[] values = {17, 48, 100, 106, 90, 133};
        int index = ScoreFont.randomBelow(values.length);
        GameScreen.player.queueNext(values[index]);
    }

    /**
     * Steps column 2 of the slot through 0, 1, 2, 3 and back to 0; slot 3 touches index 14.
     */
    private void advanceSlot(int slot) {
        int index = (slot << 2) + 2;
        this.cellAngles[index]++;
        this.cellAngles[index] = this.cellAngles[index] % 4;
    }

    /**
     * Sets bit 2, the selected bit that handleCell toggles, on cellGrid[x][y]; callers pass the
     * room first and the slot second. updateByTime(0) refreshes the sprite at once so the change
     * shows on the next draw.
     */
    public static final void markSelected(int x, int y) {
        cellGrid[x][y].stateFlags |= 2;
        cellGrid[x][y].updateByTime(0L);
    }

    public static final void clearSelected(int x, int y) {
        // -3 is ~2, so only the selected bit is cleared.
        cellGrid[x][y].stateFlags &= -3;
        cellGrid[x][y].updateByTime(0L);
    }

    /**
     * Points item 52's idle animation (column 12) at the named animation of bank blocks[block] and
     * its owner index (column 11) at block, then restamps the item 52 sprite in room row with the
     * GameScreen.paused clock. initItemTables adds item 52 to each of the seven rooms, so findSlot
     * finds it once that has run.
     */
    public static void setLabelAt(String label, int block, int row) {
        short found = (short) blocks[block].indexOfName(label);
        cellFlags2[52][12] = found;
        cellFlags2[52][11] = (short) block;
        int slot = findSlot(52, row);
        cellGrid[row][slot].timeStamp = GameScreen.paused;
    }

    /**
     * Stores a velocity of length scale in direction angle, 256 units a turn: queuedAnim takes the
     * x part and anchorX the z part, which updateAllSprites shifts right by 16 before adding them
     * to spawnX and spawnZ each update.
     */
    public static final void setScale(int x, int y, int scale, int angle) {
        cellGrid[y][x].queuedAnim = scale * ScoreFont.cos(angle);
        cellGrid[y][x].anchorX = scale * ScoreFont.sin(angle);
    }

    /**
     * Gives an item its first motion by category: most call activateSlot with a speed and a
     * heading jittered by randomBelow(64) - 32 around amount, category 56 always heads 64,
     * category 50 uses speed 32 at heading 163, and the 41-44, 49 and 57 group get a sliding push
     * of randomBelow(8) + 8 from setScale. Other categories stay still.
     */
    public static void applyEffect(int x, int y, int amount) {
        switch (cellGrid[y][x].category) {
            case 38:
                activateSlot(x, y, 1, amount);
                return;
            case 56:
                activateSlot(x, y, 8, 64);
                return;
            case 31:
                activateSlot(x, y, 8, amount + (ScoreFont.randomBelow(64) - 32));
                return;
            case 29:
            case 55:
                activateSlot(x, y, 10, amount + (ScoreFont.randomBelow(64) - 32));
                return;
            case 41:
            case 42:
            case 43:
            case 44:
            case 49:
            case 57:
                setScale(x, y, ScoreFont.randomBelow(8) + 8, amount + (ScoreFont.randomBelow(64) - 32));
                break;
            case 50:
                activateSlot(x, y, 32, 163);
                return;
        }
    }

    /**
     * Anchors the icon on a room item: item-table columns 5 and 6 are added to the sprite's
     * projected offsetX and offsetY, and x is kept no further left than menuCursor, the
     * background's left edge.
     */
    public static void setPosition(int id, int x, int y) {
        byte typeId = cellGrid[y][x].typeId;
        int px = cellFlags2[typeId][5] + cellGrid[y][x].offsetX;
        int py = cellFlags2[typeId][6] + cellGrid[y][x].offsetY;
        if (px < menuCursor) {
            px = menuCursor;
        }

        anchorId = id;
        anchorX = px;
        anchorY = py;
        if (cellGrid[y][x].typeId == 4) {
            anchorX += 0;
        }

        if (cellGrid[y][x].typeId == 0) {
            anchorX += 0;
        }

        if (cellGrid[y][x].typeId == 3) {
            anchorX += 0;
        }

    }

    // Adds a time-scaled step and wraps the result into one 256-unit turn (fixed point).
    private int addWrapped(int first, int second) {
        // period is one full turn, 256 in fixed point. Worked: first 250<<12 plus a step of 28
        // over one second gives 278<<12, returned as 22<<12; a sum of -5<<12 becomes 251<<12. A
        // sum of exactly one turn is returned unchanged.
        int period = 256 << 12;
        int sum = first + scaleByWorld(second << 12);
        if (sum >= 0) {
            return sum <= period ? sum : sum - period;
        } else {
            return sum + period;
        }
    }

    /**
     * Sets the ring speeds updateRing feeds to addWrapped, in turn units per second: ammoCount
     * turns the other items and keyCount the current one. loadLayout passes pathIndex - 1, so
     * pathIndex 0, and any value above 6, falls to the default pair -42 and 49.
     */
    private void setDirection(int dir) {
        switch (dir) {
            case 0:
                this.ammoCount = 0;
                this.keyCount = 28;
                break;
            case 1:
                this.ammoCount = 0;
                this.keyCount = -35;
                break;
            case 2:
                this.ammoCount = -21;
                this.keyCount = 21;
                break;
            case 3:
                this.ammoCount = 28;
                this.keyCount = -28;
                break;
            case 4:
                this.ammoCount = -28;
                this.keyCount = 35;
                break;
            case 5:
                this.ammoCount = 35;
                this.keyCount = -35;
                break;
            default:
                this.ammoCount = -42;
                this.keyCount = 49;
        }

    }

    /**
     * -1 leaves the bubble as it is; any other command shows for three seconds from now, and -2
     * also clears the cursor sprite's animation name before drawBubble draws it. The return value
     * is that three-second duration whatever the input.
     */
    public final int setCommand(int command) {
        if (command != -1) {
            if (command == -2) {
                cursor.setAnimation("");
            }

            this.optionCount = command;
            this.deadline = MainScreen.updateFrame() + 3000;
        }

        return 3000;
    }

    /**
     * Runs the whole constructor chain, then decodes the two layout tables applyKeyCode passes to
     * loadLayout, four ints a row. fireCooldown 4 marks no trick running, which isActive reports
     * as false, and optionCount -1 hides the bubble.
     */
    public GameScene(boolean flagA) {
        this(false, false, false, false, false, false, false, false, false, false, false);
        this.altBuffer = decodeInts(0,
                "\24\24\50\2\0\74\50\2\0\144\50\2\0\214\50\2\0\264\50\2\0");
        this.buffer = decodeInts(0,
                "\14\50\74\3\0\170\74\3\0\310\74\3\0");
        this.slotX = new int[7];
        this.slotY = new int[7];
        this.slotZ = new int[7];
        this.fireCooldown = 4;
        this.optionCount = -1;
    }

    public GameScene(boolean flagA, boolean flagB) {
        this(false, false, false, false, false, false, false, false, false, false);
    }

    public GameScene(boolean flagA, boolean flagB, boolean flagC, boolean flagD, boolean flagE, boolean flagF, boolean flagG) {
        this(false, false, false, false, false, false, false, false);
    }

    public GameScene(boolean flagA, boolean flagB, boolean flagC, boolean flagD, boolean flagE, boolean flagF) {
        this(false, false, false, false, false, false, false);
    }

    public GameScene(boolean flagA, boolean flagB, boolean flagC, boolean flagD, boolean flagE) {
        this(false, false, false, false, false, false);
    }

    public GameScene(boolean flagA, boolean flagB, boolean flagC) {
        this(false, false, false, false, false);
        // This is the first body in the chain that does any work, so every body that runs after it
        // may use display.
        display = (GameScreen) AppMidlet.getGameScreen();
    }

    public GameScene(boolean flagA, boolean flagB, boolean flagC, boolean flagD, boolean flagE, boolean flagF, boolean flagG, boolean flagH) {

    }

    public static final void setPhase(int phase) {
        subState = phase;
    }

    public static void resetHud() {
        game.anchorX = 0;
        game.anchorY = 0;
        game.hudLeft = 38;
        game.hudTop = 55;
        game.hudMode = 2;
        subState = 0;
    }

    /**
     * Selects the dog's action group 13, anchors the icon at the point computeAnchorY leaves in
     * game.slotX and game.moveCount, hangs label 61 below and right of frame 5, and switches to
     * animStep 2, the dog-selected mode.
     */
    private void updateFrame() {
        game.groupIndex = 13;
        game.computeAnchorY(game.groupIndex);
        this.busy = true;
        setFocus(5, game.slotX, game.moveCount);
        this.setIconPosition(61, anchorX + arrowSet.getWidth(5), anchorY + arrowSet.getHeight(5), 8);
        animStep = 2;
    }

    /**
     * fireCooldown 3 lets updateLevel start a trick that loadLayout left waiting at 2; the soft
     * keys switch to the pair used during play.
     */
    public final void beginPhase() {
        this.busy = true;
        GameScreen.setSoftKeyLabels(62, 30);
        this.fireCooldown = 3;
    }

    /**
     * Drops the title background, its sprite bank and layer that resetRound loaded, then asks for
     * garbage collection so the memory is free before the next load.
     */
    public final void releaseResources() {
        this.bossImage = null;
        this.bossLayer = null;
        this.bossSprite = null;
        System.gc();
    }

    /**
     * The boolean constructors form one chain, each ignoring its arguments and calling the next:
     * this one goes through the 1-, 11-, 9-, 4-, 2-, 10-, 3-, 5-, 6-, 7- and finally the empty
     * 8-argument one. Bodies run innermost first, so display is set before the 9-, 11- and
     * 1-argument bodies fill their arrays; building from an inner constructor skips the outer
     * parts.
     */
    public GameScene() {
        this(false);
    }

    /**
     * Turns a per-second fixed-point rate into this frame's step, value * elapsedMillis / 1000.
     * Worked: 40<<12 over 50 ms gives mulFixed 2000, and divFixed(2000, 1000) gives 8192, which is
     * 2<<12.
     */
    private static int scaleByWorld(int value) {
        return divFixed(mulFixed(value, display.getElapsedMillis()), 1000);
    }

    /**
     * Returns value * scale / 100 as a fixed-point number; value 50 and scale 20 give 40960, which
     * is 10<<12.
     */
    private static int scaleFixed(int value, int scale) {
        return divFixed(mulFixed(value << 12, scale), 100);
    }

    // Fixed-point helpers with 12 fractional bits.
    public static int divFixed(int a, int b) {
        // Shifting a up 24 and the quotient down 12 leaves a * 4096 / b, done in a long so the
        // shift cannot overflow an int; a divisor of 0 throws ArithmeticException.
        return (int) (((long) a << 24) / (long) b >> 12);
    }

    /**
     * Multiplies in a long and drops 12 fraction bits, so 3<<12 times 2<<12 gives 6<<12.
     */
    public static int mulFixed(int a, int b) {
        return (int) ((long) a * (long) b >> 12);
    }

    /**
     * Maps floor coordinates a (across) and b (depth, weighted by b/256) to a screen x, with the
     * spread per unit of a shrinking as depth grows. Worked: a 128 and b 128 give -3000 + 7424 -
     * 432 = 3992, /40 = 99, *240/176 = 135, plus menuCursor.
     */
    public static final short projectX(int a, int b) {
        return (short) ((-3000 + 58 * a + ((4000 - 38 * a) * b >> 8)) / 40 * 240 / 176 + menuCursor);
    }

    /**
     * d is the depth plus 128, floored at 1 so the height term never divides by zero or a
     * negative. Worked with height b 0 and depth c 128: 3400*128>>8 is 1700, (8300 - 1700)/40 is
     * 165, and 165*320/208 gives 253; a height b lifts the point by b*180/d before the last
     * scaling.
     */
    public static final short projectY(int a, int b, int c) {
        int d = c + '\u0080';
        if (d <= 0) {
            d = 1;
        }

        return (short) (((8300 + 0 * a - ((3400 + 0 * a) * c >> 8)) / 40 - b * 180 / d) * 320 / 208);
    }

    /**
     * Scales a size by 180/(depth + 160), the divisor floored at 1, then by 320/208: size 100 at
     * depth 96 gives 18000/256 = 70, then 107.
     */
    public static final int projectSize(int a, int b) {
        int c = b + 160;
        if (c <= 0) {
            c = 1;
        }

        return a * '\u00b4' / c * 320 / 208;
    }

    /**
     * True when both items are still free (bit 1 clear) and their coordinate d, 0 for x and 1 for
     * y, differs in whole pixels after the >>12 by less than c percent of the screen width; c 2 on
     * a 240-wide screen allows under 4 pixels.
     */
    private boolean checkLine(int a, int b, int c, int d) {
        return (this.isSlotFree(a) && this.isSlotFree(b) && Math.abs((this.cellAngles[a * 4 + d] >> 12) - (this.cellAngles[b * 4 + d] >> 12)) < c * GameScreen.screenWidth / 100);
    }

    // True when the two angles (256 units per turn) differ by less than c, taking wrap-around into account.
    private boolean checkSpan(int a, int b, int c) {
        // Worked: angles 250 and 5 differ by 245, over half a turn, so 5 becomes 261 and the
        // distance is 11.
        int angleA = this.cellAngles[a * 4 + 2];
        int angleB = this.cellAngles[b * 4 + 2];
        int diff = Math.abs(angleA - angleB);
        int dist;
        if (diff > 128) {
            if (angleA < angleB) {
                angleA += 256;
            } else {
                angleB += 256;
            }

            dist = Math.abs(angleA - angleB);
            if (dist >= diff) {
                dist = diff;
            }
        } else {
            dist = diff;
        }

        return dist < c;
    }

    /**
     * Folds the direction from the first point to the second into 0..64 about the axis through
     * angles 0 and 128, then divides the squared length, scaled up by 24 bits, by the sine of that
     * folded angle, so a neighbour's cost depends on its direction as well as its distance; a zero
     * sine counts as 1. seekHorizontal ranks candidates by it.
     */
    private static int angleDistance(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int angle = ScoreFont.approxAngle(dx, dy);
        if (angle > 64) {
            if (angle > 128) {
                if (angle <= 192) {
                    angle -= 128;
                } else {
                    angle = 256 - angle;
                }
            } else {
                angle = 128 - angle;
            }
        }

        int sine = ScoreFont.sin(angle) >> 8;
        long sq = (long) (dx * dx + dy * dy << 8) << 16;
        if (sine == 0) {
            sine = 1;
        }

        return (int) (sq / (long) sine >> 8);
    }

	public static final int[] colorTable = {16777215};
	public int[] frameOffsets;
	public int[] frameSizes;
	public static ScoreFont backdropB;
	public static int castleIndex;
	public static short[][] slotData = new short[9][];
	public static boolean badgeThreeAwarded;
	public static int dragDelta;
	public static Image splashImage;
	public static int[] slotCounts = {10, 10, 10, 10, 10, 10, 20, 10, 20};
	public static ScoreFont backdropCache;
	public static ScoreFont[] cacheArray = new ScoreFont[5];
	public static byte[] firstIndex = new byte[7];
	public static byte[] cellFlags = new byte[7];
	public static byte[][] nextIndex = new byte[7][];
	public static int selectedSlot;
	public static int lastSlot;
	public static int frameRate;
	public static int animationStep;

	private int stepIndex;
	private boolean stepDone;
	private int offsetX;
	private int offsetY;
	private int limit;
	private int textWidth;
	private int comboCount;
	private long shieldUntil;
	private long boostUntil;
	private long slowUntil;
	private long delayUntil;
	private long pauseUntil;
	private long blinkUntil;
	private int cursorA;
	private int cursorX;
	private int mode;
	private int difficulty2;
	private int itemCount;
	private int currentIndex;
	private int cellRow;
	private int cellSpan;
	public int focusIndex2;
	public int badgeTier;
	public long lastSaveTime;
	public long dueTime;
	public int lastIndex;
	public boolean busy2;
	public int checkpointX;
	public int checkpointY;
	public Image backImage;

	/**
	 * Same cost as angleDistance except that the angle is folded about the axis through 64 and 192
	 * instead; seekVertical ranks candidates by it.
	 */
	private static int weightedDistance(int x1, int y1, int x2, int y2)
	{
		int offset;
		int dy = y2 - y1;
		int dx = x2 - x1;
		int angle = ScoreFont.approxAngle(dx, dy);
		if (angle > 64)
		{
			if (angle > 128)
			{
				if (angle <= 192)
				{
					offset = 192 - angle;
				}
				else
				{
					offset = angle - 192;
				}
			}
			else
			{
				offset = angle - 64;
			}
		}
		else
		{
			offset = 64 - angle;
		}
		long l = ((long)(dx * dx + dy * dy << 8)) << 16;
		int sine = ScoreFont.sin(offset) >> 8;
		if (sine == 0)
		{
			sine = 1;
		}
		return (int)(l / sine >> 8);
	}

	// Draws values (0..100) as a polyline scaled into the given box.
	private static void drawGraph(int[] values, int start, int length, Graphics graphics, int left, int top, int width, int height)
	{
		// Each point is width / (length - 2) pixels right of the last, so length must be above 2;
		// a value v sits height * v / 100 above the box bottom, so with height 100 a value of 25
		// lands 75 below top.
		int index = start + 1;
		int prevY = top + height - ((values[start] - 0) * height) / 100;
		int nextX = 0;
		while (index < start + length)
		{
			int prevX = nextX;
			nextX = prevX + width / (length - 2);
			int nextY = top + height - ((values[index] - 0) * height) / 100;
			++index;
			graphics.drawLine(left + prevX, prevY, left + nextX, nextY);
			prevY = nextY;
		}
	}

	/**
	 * Draws only when the actor's elapsedTime is past the paused clock or its target is 26, and
	 * dirty2 is set; frame 10 is offset from the home anchor by the actor's scale against 46 by
	 * 49, and targetId, when not negative, is drawn over it at the same centre.
	 */
	public static final void drawSelector(Graphics graphics)
	{
		if ((game.elapsedTime > GameScreen.paused || game.targetId == 26) && game.dirty2)
		{
			game.computeHome();
			int scaledW = game.scaleX * arrowSet.getWidth(10) / 46;
			int scaledH = game.scaleY * arrowSet.getHeight(10) / 49;
			int left = game.anchorX - scaledW;
			int top = game.anchorY - scaledH;
			int centerX = left + (arrowSet.lineHeight >> 1);
			int centerY = top + (arrowSet.fixedWidth >> 1);
			arrowSet.drawFrameMirrored(graphics, 10, centerX, centerY, false);
			int target = game.targetId;
			if (target > -1)
			{
				arrowSet.drawFrameMirrored(graphics, target, centerX, centerY, false);
			}
		}
	}

	/**
	 * Starts the selection at the head of the room on screen and, when that entry lacks the ready
	 * bit 1, moves on with nextReady; an empty room leaves cellIndex at -1.
	 */
	public static final void refreshSelection()
	{
		cellIndex = firstIndex[game.frameTarget];
		if (cellIndex != -1 && (cellGrid[game.frameTarget][cellIndex].stateFlags & 1) == 0)
		{
			cellIndex = nextReady(game.frameTarget, cellIndex);
		}
	}

	/**
	 * Stops an item by zeroing both velocity parts setScale writes; slot -1 and levels of 7 or
	 * more are ignored.
	 */
	public static void clearSlot(int slot, int level)
	{
		if (slot != -1 && level < 7)
		{
			GameScene.cellGrid[level][slot].queuedAnim = 0;
			GameScene.cellGrid[level][slot].anchorX = 0;
		}
	}

	/**
	 * Clears bit 0x40, which updateAllSprites and alertNearbySprites treat as halted, and stores
	 * rate as frameRate, the single heading every moving item of the room follows.
	 */
	public static final void activateSlot(int slot, int level, int anim, int rate)
	{
		if (slot != -1)
		{
			GameScene.cellGrid[level][slot].stateFlags &= ~0x40;
			GameScene.frameRate = rate;
			switch (GameScene.cellGrid[level][slot].category)
			{
			// These categories take anim as their speed and a countdown of randomBelow(6) + 1
			// updates in animationStep before updateAllSprites picks a new heading.
			case 29:
			case 31:
			case 55:
				GameScene.cellGrid[level][slot].queuedAnim = anim;
				GameScene.animationStep = (byte)(1 + ScoreFont.randomBelow(6));
				return;
			case 38:
				// Category 38 starts moving only once badgeThreeAwarded is set; otherwise only the
				// flag and the shared heading change.
				if (GameScene.badgeThreeAwarded)
				{
					GameScene.cellGrid[level][slot].queuedAnim = anim;
					return;
				}
				break;
			case 56:
				GameScene.cellGrid[level][slot].queuedAnim = anim;
				return;
			// Other categories start a ramp: anchorX 32768 >> 14 is speed 2, and updateAllSprites
			// adds scale 2048 to anchorX while the speed is under its category's cap, so category
			// 50 reaches 32 after (524288 - 32768) / 2048 = 240 updates.
			default:
				GameScene.cellGrid[level][slot].scale = 2048;
				GameScene.cellGrid[level][slot].queuedAnim = 0;
				GameScene.cellGrid[level][slot].anchorX = 32768;
				break;
			}
		}
	}

	/**
	 * Clears the selected bit on items 25, 29, 31 and 39 in rooms 0, 1, 2 and 4, the items
	 * handleCell uses to open those rooms' item boards.
	 */
	public static void activateStarters()
	{
		int slot = GameScene.findSlot(25, 0);
		if (slot != -1)
		{
			clearSelected(0, slot);
		}
		slot = findSlot(29, 1);
		if (slot != -1)
		{
			clearSelected(1, slot);
		}
		slot = GameScene.findSlot(31, 2);
		if (slot != -1)
		{
			clearSelected(2, slot);
		}
		slot = GameScene.findSlot(39, 4);
		if (slot != -1)
		{
			clearSelected(4, slot);
		}
	}

	/**
	 * level -1 first finds the lowest room holding the type; null comes back when no room has it.
	 */
	public static Sprite findItem(int type, int level)
	{
		if (level == -1)
		{
			level = GameScene.findSlotLevel(type);
		}
		int slot = GameScene.findSlot(type, level);
		if (slot != -1 && level != -1)
		{
			return GameScene.cellGrid[level][slot];
		}
		return null;
	}

	// Follows the slot chain (wrapping to the head) until a slot flagged ready is found.
	public static final int nextReady(int level, int slot)
	{
		// cellFlags holds a room's free slot count, so under 20 means the chain is not empty. The
		// walk starts at the successor of slot, wraps to the head at the end, and stops at the
		// first entry with the ready bit 1; an empty room returns slot unchanged.
		if (GameScene.cellFlags[level] < 20)
		{
			do
			{
				slot = GameScene.nextIndex[level][slot];
				if (slot == -1)
				{
					slot = GameScene.firstIndex[level];
				}
			}
			while ((GameScene.cellGrid[level][slot].stateFlags & 1) == 0);
		}
		return slot;
	}

	public static final int countMatching(int type, int level)
	{
		int count = 0;
		int slot = GameScene.firstIndex[level];
		if (slot == -1)
		{
			return 0;
		}
		while (slot != -1)
		{
			if (GameScene.cellGrid[level][slot].typeId == type)
			{
				++count;
			}
			slot = GameScene.nextIndex[level][slot];
		}
		return count;
	}

	/**
	 * Only the first entry of the type in chain order decides the result, even when later ones are
	 * selected.
	 */
	public static final boolean isMatchReady(int level, int type)
	{
		int slot = GameScene.firstIndex[level];
		while (slot != -1)
		{
			if (GameScene.cellGrid[level][slot].typeId == type)
			{
				return GameScene.cellGrid[level][slot].isSelected();
			}
			slot = GameScene.nextIndex[level][slot];
		}
		return false;
	}

	/**
	 * Records level in lastSlot before searching, so after findAnySlot lastSlot names the room
	 * where the type was found, or 6 when it was not found; updateMapState relies on this to
	 * unlink item 51 from its room.
	 */
	public static int findSlot(int type, int level)
	{
		lastSlot = level;
		// A room with all 20 slots free is empty and is skipped.
		if (cellFlags[level] != 20)
		{
			int slot = firstIndex[level];
			while (slot != -1)
			{
				if (cellGrid[level][slot].typeId == type)
				{
					return slot;
				}
				slot = nextIndex[level][slot];
			}
		}
		return -1;
	}

	/**
	 * Finds the first entry of slotData row whose type column is 7 and whose ref column equals
	 * value; type 7 is what dropEntry writes for an item taken back from a room.
	 */
	public static final int findTypeSlot(int row, int value)
	{
		for (int i = 0; i < GameScene.slotCounts[row]; ++i)
		{
			int base = i * 4;
			if (GameScene.slotData[row][base + 1] != 7 || GameScene.slotData[row][base + 2] != value)
				continue;
			return i;
		}
		return -1;
	}

	/**
	 * Writes the four shorts into the first entry of the row whose kind column is -1; a full row
	 * drops the entry without notice. The seven-argument addEntry below is a different method that
	 * places a sprite in a room.
	 */
	public static final void addEntry(int row, int v0, int v1, int v2, int v3)
	{
		int index = 0;
		while (index < GameScene.slotCounts[row])
		{
			if (GameScene.slotData[row][index * 4 + 0] == -1)
			{
				break;
			}
			++index;
		}
		if (index < GameScene.slotCounts[row])
		{
			int base = index * 4;
			GameScene.slotData[row][base + 0] = (short)v0;
			GameScene.slotData[row][base + 1] = (short)v1;
			GameScene.slotData[row][base + 2] = (short)v2;
			GameScene.slotData[row][base + 3] = (short)v3;
		}
	}

	/**
	 * Toggles the current item's x between cursorA and cursorX.
	 */
	private void swapCursor()
	{
		if (this.cellAngles[this.currentIndex * 4 + 0] != this.cursorA)
		{
			this.cellAngles[this.currentIndex * 4 + 0] = this.cursorA;
		}
		else
		{
			this.cellAngles[this.currentIndex * 4 + 0] = this.cursorX;
		}
	}

	public static void clearImageCache()
	{
		if (cacheArray != null)
		{
			for (int i = 0; i < cacheArray.length; ++i)
			{
				GameScene.cacheArray[i] = null;
			}
		}
		System.gc();
	}

	/**
	 * Drops all room banks and images before loadStage loads another room, and sets the animation
	 * and owner of items 52 and 53 to -1 so neither points into a dropped bank until setLabelAt or
	 * updateAllSprites sets them again.
	 */
	public final void release()
	{
		backImage = null;
		if (blocks != null)
		{
			for (int i = 0; i < blocks.length; ++i)
			{
				GameScene.blocks[i] = null;
			}
		}

		cellFlags2[52][12] = -1;
		cellFlags2[52][11] = -1;
		cellFlags2[53][12] = -1;
		cellFlags2[53][11] = -1;

		GameScene.backdrop = null;
		GameScene.backdropB = null;
		GameScene.splashImage = null;
		GameScene.backdropCache = null;
		GameScene.clearImageCache();
		System.gc();
	}

	public static void clearAll(int row)
	{
		for (int i = 0; i < GameScene.slotCounts[row]; ++i)
		{
			GameScene.clearEntry(row, i);
		}
	}

	/**
	 * Returns only the slot; the room where it was found is left in lastSlot by findSlot.
	 */
	public static int findAnySlot(int type)
	{
		int level = 0;
		while (level < 7)
		{
			int slot = GameScene.findSlot(type, level);
			if (slot != -1)
			{
				return slot;
			}
			++level;
		}
		return -1;
	}

	public static int findSlotLevel(int type)
	{
		int level = 0;
		while (level < 7)
		{
			if (findSlot(type, level) != -1)
			{
				return level;
			}
			++level;
		}
		return -1;
	}

	/**
	 * Rooms 0-2 give 0, rooms 3-5 give 1, and anything else, room 6 or a negative, gives 2;
	 * drawBoard and placeCursorIcon pick colours and labels by it.
	 */
	public static int tierOfLevel(int level)
	{
		if (level >= 0 && level <= 2)
		{
			return 0;
		}
		if (level >= 3 && level <= 5)
		{
			return 1;
		}
		return 2;
	}

	/**
	 * Gives 87 unless a mode-256 trick has reached animTick 3, in which case spriteIndex picks by
	 * tick.
	 */
	public final int resolveKey()
	{
		return (this.mode == 256) && animTick >= 3 ? spriteIndex() : 87;
	}

	// True during the first half of each period.
	public static boolean isBlinkOn(int period)
	{
		// With period 500 this is true for the first 250 ms of every half second of the system
		// clock.
		if (System.currentTimeMillis() % period >= period / 2)
		{
			return false;
		}
		return true;
	}

	/**
	 * Bit 1 of an item's flag column marks it as taken; updateLevel sets it on a hit outside mode
	 * 256.
	 */
	private boolean isSlotFree(int slot)
	{
		if ((this.cellAngles[slot * 4 + 3] & 1) == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns itemCount when no later item is free, which updateLevel treats as every target
	 * taken.
	 */
	private int nextFreeSlot(int slot)
	{
		int next = slot + 1;
		while (next < this.itemCount)
		{
			if ((this.cellAngles[next * 4 + 3] & 1) == 0)
			{
				return next;
			}
			next = next + 1;
		}
		return next;
	}

	/**
	 * Scans currentIndex items starting at start, wrapping by modulo, for the first whose bits 4
	 * and 8 are both clear; currentIndex 0 returns -1 without running the modulo.
	 */
	private int findBlockedSlot(int start)
	{
		int index = start;
		while (index < start + this.currentIndex)
		{
			if ((this.cellAngles[(index % this.currentIndex) * 4 + 3] & 12) == 0)
			{
				return index % this.currentIndex;
			}
			index = index + 1;
		}
		return -1;
	}

	/**
	 * Counts items below currentIndex that have bit 4 or 8 set, the bits that also choose their
	 * drawn frame.
	 */
	private int countBlocked()
	{
		int count = 0;
		int index = 0;
		while (index < this.currentIndex)
		{
			if ((this.cellAngles[index * 4 + 3] & 12) != 0)
			{
				count = count + 1;
			}
			index = index + 1;
		}
		return count;
	}

	/**
	 * Occupied entries are those whose kind is not -1; handleCell uses a zero count to refuse
	 * opening shop rows 6 and 7.
	 */
	public static final int countFilled(int row)
	{
		int count = 0;
		int index = 0;
		while (index < GameScene.slotCounts[row])
		{
			if (GameScene.slotData[row][index * 4 + 0] != -1)
			{
				++count;
			}
			++index;
		}
		return count;
	}

	/**
	 * Always resets type, ref and price, but reports true only when the entry had been occupied.
	 */
	public static final boolean clearEntry(int row, int index)
	{
		int base = index * 4;
		GameScene.slotData[row][base + 1] = 0;
		GameScene.slotData[row][base + 3] = 0;
		GameScene.slotData[row][base + 2] = -1;
		if (GameScene.slotData[row][base + 0] != -1)
		{
			GameScene.slotData[row][index * 4 + 0] = -1;
			return true;
		}
		return false;
	}

	/**
	 * fireCooldown is 4 from construction and again after a trick ends.
	 */
	public final boolean isActive()
	{
		return this.fireCooldown != 4;
	}

	/**
	 * True while any timer is still running: each field is an end time on the
	 * MainScreen.updateFrame clock, -1 meaning unset. Outside mode 256 the boost and slow timers
	 * and a comboCount of 3 count too. drawItem blinks a flagged target only while this is false.
	 */
	private boolean isTimerExpired()
	{
		long now = 0;
		return ((this.mode != 256) && (this.boostUntil != -1 && this.boostUntil > MainScreen.updateFrame()
				|| this.slowUntil != -1 && this.slowUntil > MainScreen.updateFrame()
				|| this.comboCount == 3))
				|| this.pauseUntil != -1 && this.pauseUntil > MainScreen.updateFrame()
				|| this.blinkUntil != -1 && this.blinkUntil > MainScreen.updateFrame()
				|| this.shieldUntil != -1 && this.shieldUntil > MainScreen.updateFrame()
				|| this.delayUntil != -1 && this.delayUntil > MainScreen.updateFrame();
	}

	/**
	 * Chooses the soft-key labels for intro step attackTimer: at the text-entry steps 1, 6 and 10
	 * they depend on whether any text has been typed, steps 0, 8 and 9 show label 12 with no right
	 * key, and the rest show 12 and 13.
	 */
	public final void showHint()
	{
		int hint = this.attackTimer;
		boolean bl = hint == 1 || hint == 6 || hint == 10;
		boolean bl2 = hint != 0 && hint != 8 && hint != 9;
		if (bl)
		{
			if (display.inputText.length == 0)
			{
				GameScreen.setSoftKeyLabels(GameScreen.anyCode, 13);
			}
			else
			{
				GameScreen.setSoftKeyLabels(12, 170);
			}
		}
		else if (!bl2)
		{
			GameScreen.setSoftKeyLabels(12, -1);
		}
		else
		{
			GameScreen.setSoftKeyLabels(12, 13);
		}
	}

	/**
	 * Shows each tab's one-time hint: the MainScreen flag for the tab in badgeTier decides whether
	 * it is still due and is set when the message is queued. The 256 and 512 hints get the dog's
	 * name as argument; the 768 hint leaves params[0] null.
	 */
	public final void loadMenuImages()
	{
		boolean load = false;
		switch (this.badgeTier)
		{
		case 256:
			load = !MainScreen.itemsHintShown;
			break;
		case 512:
			load = !MainScreen.skillsHintShown;
			break;
		case 768:
			load = !MainScreen.statusHintShown;
			break;
		default:
			break;
		}
		if (load)
		{
			char[][] params = new char[1][];
			int langInd;
			if (this.badgeTier != 256)
			{
				if (this.badgeTier == 512)
				{
					params[0] = GameScreen.dogName;
					MainScreen.skillsHintShown = true;
					langInd = 93;
				}
				else
				{
					langInd = 94;
					MainScreen.statusHintShown = true;
				}
			}
			else
			{
				params[0] = GameScreen.dogName;
				MainScreen.itemsHintShown = true;
				langInd = 92;
			}
			MainScreen.enqueueMessage(langInd, params, "/li.png");
		}
	}

	/**
	 * barColors holds pairs, the series colour first and its outline second, as drawOverlay reads
	 * them for both graph and legend.
	 */
	public GameScene(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9)
	{
		this(false, false, false, false);
		this.barColors = new int[] {16711680, 7047014, 255, 7047014, 16776960, 7047014, 16711935, 7047014, 65280, 7047014, 16573781, 7047014};
	}

	/**
	 * frameOffsets holds a label per trick and frameSizes, 21 entries, the action queued on the
	 * player for it, both indexed by tab * 7 + row. lastIndex -1 means no info page yet, and the
	 * checkpoints start equal so handlePage rebuilds nothing.
	 */
	public GameScene(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9,
			boolean flag10, boolean flag11)
	{
		this(false, false, false, false, false, false, false, false, false);
		this.focusIndex2 = -1;
		this.frameOffsets = decodeInts(0,
				"\25\104\105\106\107\110\111\112\115\116\117\120\121\122\123\125\126\127\130\131\132\133");
		this.frameSizes = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4, 5};
		this.lastIndex = -1;
		this.checkpointX = -1;
		this.checkpointY = -1;
	}

	/**
	 * Joins label 143, a blank line and the message for page lastIndex, one of fourteen ids, then
	 * wraps it to width count with the dog's and player's names as arguments; lastIndex must
	 * already be within 0..13.
	 */
	public final void buildMessage()
	{
		int[] messageIds = new int[] { 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157 };
		String prefix = new String(GameScreen.getLabelChars(143));
		String msg = prefix + "\n\n" + new String(GameScreen.getLabelChars(messageIds[this.lastIndex]));
		char[][] names = { GameScreen.dogName, GameScreen.playerName };
		this.textLines = GameScreen.wrapText(GameScreen.fonts[0], msg.toCharArray(), this.count, names);
	}

	/**
	 * Starts the intro: loads its backdrop, builds a second actor unless skipPreview, clears typed
	 * text, sets soft keys, loads the face image shown with the dialog, and shows step 0's
	 * message. System.gc runs after currentStage is dropped and before a new one is built, so the
	 * old one can be freed first.
	 */
	public final void enter(boolean skipPreview)
	{
		background = GameScreen.loadImage("/sS.png");
		currentStage = null;
		System.gc();
		if (!skipPreview)
		{
			currentStage = new Actor();
			currentStage.allocBuffers();
			currentStage.startAnim(0, true);
		}
		GameScreen.player.startAnim(0, false);
		resetLayout();
		initMenu();
		backBuffer = GameScreen.loadImage("/li.png");
		attackTimer = 0;
		showDialogFor(0);
	}

	/**
	 * With bl false, pages open on a timer: once dueTime passes, lastSaveTime records it for the
	 * badge blink, and lastIndex moves on to at most 13 with the text dropped so buildMessage
	 * rebuilds it. With bl true the page steps at once and wraps from 13 to 0.
	 */
	public final void advancePage(boolean bl)
	{
		if (!bl)
		{
			if (this.dueTime != -1 && this.dueTime < MainScreen.updateFrame())
			{
				this.lastSaveTime = this.dueTime;
				this.dueTime = -1;
				if (this.lastIndex < 13)
				{
					++this.lastIndex;
					this.textLines = null;
					this.busy2 = false;
					display.playEffect(5, 1);
					return;
				}
			}
		}
		else
		{
			++this.lastIndex;
			if (this.lastIndex >= 14)
			{
				this.lastIndex = 0;
			}
			this.textLines = null;
			this.busy2 = false;
		}
	}

	// The bits 0x700 of the code select the mode, the low bits the variant.
	public final void applyKeyCode(int code)
	{
		// Worked: code 258 gives mode 256 and layout 2, then 4 items from buffer; 515 gives mode
		// 512, pathIndex 4 and 8 items; 770 gives mode 768, pathIndex 4 and 9 items. Codes 256 and
		// 257 read altBuffer, all others buffer; a mode-256 code outside 256..262, or any other
		// mode, loads nothing.
		int pathIndex = 0;
		this.difficulty2 = code;
		this.mode = code & 0x700;
		int[] array = this.buffer;
		int layoutId = 0;
		if (this.mode == 256)
		{
			if (code == 256)
			{
				layoutId = 1;
				array = this.altBuffer;
			}
			if (code == 257)
			{
				array = this.altBuffer;
				layoutId = 3;
			}
			if (code == 258)
			{
				layoutId = 2;
			}
			if (code == 259)
			{
				layoutId = 4;
			}
			if (code == 260)
			{
				layoutId = 6;
			}
			if (code == 261)
			{
				layoutId = 8;
			}
			if (code == 262)
			{
				layoutId = 10;
			}
		}
		else if (this.mode == 512)
		{
			pathIndex = (code & ~0x700) + 1;
			layoutId = 7;
		}
		else if (this.mode == 768)
		{
			layoutId = 8;
			if (code == 768)
			{
				pathIndex = 1;
			}
			else if (code == 769)
			{
				pathIndex = 2;
			}
			else if (code == 770)
			{
				pathIndex = 4;
			}
			else if (code == 771)
			{
				pathIndex = 4;
			}
			else if (code == 772)
			{
				pathIndex = 6;
			}
			else if (code == 773)
			{
				pathIndex = 6;
			}
			else if (code == 774)
			{
				pathIndex = 6;
			}
		}
		if (layoutId != 0)
		{
			// Mode-256 layouts get two extra items, since that level ends when currentIndex + 2
			// reaches itemCount; other modes get one.
			layoutId = this.mode != 256 ? layoutId + 1 : layoutId + 2;
			loadLayout(array, layoutId, pathIndex, false);
		}
	}

	/**
	 * The tight test that earns two points: in mode 256 the current item's x within 2% of the
	 * screen width of item currentIndex + 2, in mode 512 the two ring angles within 7 units, and
	 * in mode 768 both items sharing column 2 and within 2% in x and in y.
	 */
	private boolean canMatchNear()
	{
		if (this.mode == 256)
		{
			return this.checkLine(this.currentIndex + 2, this.currentIndex, 2, 0);
		}
		if (this.mode == 512)
		{
			return this.checkSpan(this.cellRow, this.currentIndex, 7);
		}
		if (this.mode == 768)
		{
			int current = this.currentIndex;
			int row = this.cellRow;
			if (this.cellAngles[current * 4 + 2] == this.cellAngles[row * 4 + 2])
			{
				return this.checkLine(current, row, 2, 1) & this.checkLine(current, row, 2, 0);
			}
		}
		return false;
	}

	/**
	 * The same tests with the loosest limits, 12% and 21 units; updateLevel counts any fire press
	 * that passes this one as a hit.
	 */
	private boolean canMatchFar()
	{
		if (this.mode == 256)
		{
			return this.checkLine(this.currentIndex + 2, this.currentIndex, 12, 0);
		}
		if (this.mode == 512)
		{
			return this.checkSpan(this.cellRow, this.currentIndex, 21);
		}
		if (this.mode == 768)
		{
			int n = this.currentIndex * 4 + 2;
			int n2 = this.cellRow * 4 + 2;
			if (this.cellAngles[n] == this.cellAngles[n2] && this.checkLine(this.currentIndex, this.cellRow, 12, 1) && this.checkLine(this.currentIndex, this.cellRow, 12, 0))
			{
				return true;
			}
		}
		return false;
	}

    private int animPhase;
    public int overlayWidth;
    public static ScoreFont fontLarge;
    public static boolean badgeTwoAwarded;
    public static String castleName;
    public static int flowerStyle;
    public static byte[][] packedPaletteData = new byte[7][];
    public static int cellIndex;

    /**
     * The middle limits, 6% and 14 units; drawItem blinks the target and drawTimer blinks the
     * selector frame while this holds.
     */
    private boolean isBlocked() {
        switch (mode) {
            case 256:
                return checkLine(currentIndex + 2, currentIndex, 6, 0);
            case 512:
                return checkSpan(cellRow, currentIndex, 14);
            case 768:
                int rowSlot = cellRow * 4 + 2;
                int currentSlot = currentIndex * 4 + 2;
                if (cellAngles[currentSlot] == cellAngles[rowSlot]) {
                    return checkLine(currentIndex, cellRow, 7, 1) && checkLine(currentIndex, cellRow, 7, 0);
                } else {
                    return false;
                }
            default:
                return false;
        }
    }

    /**
     * Animation id for the trick by mode and, in mode 256, by animTick; tick 2 differs when the
     * code was 257, and ticks 4 to 6 share one id.
     */
    private int spriteIndex() {
        switch (mode) {
            case 256:
                switch (animTick) {
                    case 0:
                        return 122;
                    case 1:
                        return 112;
                    case 2:
                        return difficulty2 == 257 ? 86 : 113;
                    case 3:
                        return 114;
                    case 4:
                    case 5:
                    case 6:
                        return 125;
                    case 7:
                        return 126;
                    case 8:
                        return 127;
                    default:
                        return 128;
                }
            case 512:
                return 142;
            default:
                return 154;
        }
    }

    /**
     * Queues the dog's animation for the trick: 17 by default, ids by tick only for mode-256 codes
     * above 257, one id for every later tick of the other mode-256 codes, and one fixed id each
     * for modes 512 and 768.
     */
    public final void updateSprite() {
        int spriteId = 17;
        switch (mode) {
            case 256:
                int tick = animTick;
                if (difficulty2 > 257) {
                    switch (tick) {
                        case 0:
                            break;
                        case 1:
                            spriteId = 109;
                            break;
                        case 2:
                            spriteId = 110;
                            break;
                        case 3:
                            spriteId = 111;
                            break;
                        case 4:
                            spriteId = 115;
                            break;
                        case 5:
                            spriteId = 115;
                            break;
                        case 6:
                            spriteId = 115;
                            break;
                        case 7:
                            spriteId = 124;
                            break;
                        case 8:
                            spriteId = 115;
                            break;
                        default:
                            spriteId = 123;
                            break;
                    }
                } else {
                    switch (tick) {
                        case 0:
                            break;
                        default:
                            spriteId = 109;
                            break;
                    }
                }
                break;
            case 512:
                spriteId = 99;
                break;
            case 768:
                spriteId = 153;
                break;
        }
        game.queueNext(spriteId);
    }

    /**
     * For each item whose owner columns 10 and 11 match the bank just loaded, finds the item's
     * triple in itemLinks and stores the bank's animation indices: idle into column 12 and main
     * into column 13, each also filling column 2 with that animation's first frame when it is
     * still -1. Only the first triple for an item is used. Owner type 256 reads blocks, 512
     * cacheArray, 1024 fontLarge; any other returns at once.
     */
    public static void bindItemAnimations(int ownerType, int ownerIndex) {
        // Triples of (item, animation name index, idle animation name index); -1 means none
        short[] itemLinks = new short[]{
                26, 0, -1, 27, 1, -1, 28, 2, -1,
                1, 3, -1, 21, 4, -1, 5, 5, -1,
                11, 6, -1, 10, 7, -1, 20, 8, -1,
                4, 9, -1, 69, 10, -1, 45, 12, 11, 30, 13, -1,
                33, 14, -1, 34, 15, -1, 38, 16, -1, 36, -1, 17, 40, 18, -1, 41, 20, 19, 0, 21, -1,
                2, 22, -1, 3, 23, -1, 6, 24, -1, 7, 25, -1,
                12, 26, -1, 12, 27, -1, 22, 28, -1, 23, 29, -1, 24, 30, -1,
                54, 31, -1, 55, 32, -1, 56, 33, -1, 57, 34, -1, 8, 35, -1, 9, 36, -1};
        String[] animNames = new String[]{
                "tap", "foodBowl", "waterBowl", "bone", "dogcomb", "car", "rope", "tugtoy",
                "dogbrush", "chicken", "paper", "cameraOff", "cameraOn", "music", "flowerdefault",
                "firehydrant", "icecream1", "treat", "fountain", "dust", "", "teddy", "wellie",
                "rabbit", "fairy", "heli", "bumbleBall", "bubble", "powder", "shampoo", "tablets",
                "lamp", "loto", "pixidust", "flowers", "robotdef", "dogdefault"};
        ScoreFont bank;
        if (ownerType == 256) {
            bank = blocks[ownerIndex];
        } else if (ownerType == 512) {
            bank = cacheArray[ownerIndex];
        } else if (ownerType == 1024) {
            bank = fontLarge;
        } else {
            return;
        }
        for (int item = 0; item < 71; item++) {
            if (cellFlags2[item][10] == ownerType && cellFlags2[item][11] == ownerIndex) {
                int pos = -1;
                for (int k = 0; k < itemLinks.length; k += 3) {
                    if (itemLinks[k] == item) {
                        pos = k;
                        break;
                    }
                }
                if (pos != -1) {
                    if (itemLinks[pos + 2] != -1) {
                        int anim = bank.indexOfName(animNames[itemLinks[pos + 2]]);
                        cellFlags2[item][12] = (short) anim;
                        ScoreFont sub = bank.getSubImage(anim);
                        if (sub != null && cellFlags2[item][2] == -1) {
                            cellFlags2[item][2] = (short) sub.ids[0];
                        }
                    }
                    if (itemLinks[pos + 1] != -1) {
                        int anim;
                        // Some main animations are chosen at run time: item 41 uses castleName,
                        // item 33 the flower of flowerStyle when that is not 0, and items 9 and 8
                        // switch names once badgeThreeAwarded or badgeTwoAwarded is set.
                        if (itemLinks[pos] != 41) {
                            if (itemLinks[pos] == 33 && flowerStyle != 0) {
                                anim = bank.indexOfName(new StringBuffer().append("flower").append(flowerStyle).toString());
                            } else if (itemLinks[pos] == 9 && badgeThreeAwarded) {
                                anim = bank.indexOfName("doganimation");
                            } else if (itemLinks[pos] == 8 && badgeTwoAwarded) {
                                anim = bank.indexOfName("robotani");
                            } else {
                                anim = bank.indexOfName(animNames[itemLinks[pos + 1]]);
                            }
                        } else {
                            anim = bank.indexOfName(castleName);
                        }
                        cellFlags2[item][13] = (short) anim;
                        ScoreFont sub = bank.getSubImage(anim);
                        if (sub != null) {
                            if (cellFlags2[item][2] == -1) {
                                cellFlags2[item][2] = (short) sub.ids[0];
                            }
                            switch (item) {
                                case 5:
                                case 7:
                                    sub.fixedWidth = 3;
                                    break;
                                case 30:
                                    sub.glyphCount = 250;
                                    break;
                                case 45:
                                    sub.glyphCount = 500;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    // Entries of a grid form a linked list ordered by descending spawnZ
    public static void addEntry(int grid, int type, int x, int y, int value, int flags, long time) {
        // Places a new Sprite in the room's first free slot (typeId -1) and links it into the
        // chain, where packedPaletteData holds each slot's predecessor and nextIndex its
        // successor. A full room, with a free count of 0, ignores the call.
        byte next = firstIndex[grid];
        byte slot;
        byte prev;
        if (next != -1) {
            if (cellFlags[grid] == 0) {
                return;
            }
            for (slot = 0; cellGrid[grid][slot].typeId != -1; slot++) {
            }
            // Worked: with z values 500, 500, 155, inserting 300 walks past both 500s, stops at
            // 155 and links the new entry before it; inserting 108 finds no smaller z and goes
            // after 155. An entry equal to an existing z goes after it, and one above the head's
            // becomes the new head.
            if (value <= cellGrid[grid][next].spawnZ) {
                byte ahead = nextIndex[grid][next];
                byte last;
                while (true) {
                    last = next;
                    next = ahead;
                    if (next == -1) {
                        break;
                    }
                    ahead = nextIndex[grid][next];
                    if (value > cellGrid[grid][next].spawnZ) {
                        ahead = -1;
                    }
                }
                prev = packedPaletteData[grid][last];
                if (value > cellGrid[grid][last].spawnZ) {
                    next = last;
                } else {
                    next = -1;
                    prev = last;
                }
            } else {
                prev = -1;
            }
        } else {
            prev = -1;
            // An empty room restarts its free count at 20 before the decrement below.
            cellFlags[grid] = 20;
            next = -1;
            slot = 0;
        }
        cellGrid[grid][slot] = new Sprite(type, x, y, value, flags, time);
        packedPaletteData[grid][slot] = prev;
        nextIndex[grid][slot] = next;
        if (next != -1) {
            packedPaletteData[grid][next] = slot;
        }

        if (prev != -1) {
            nextIndex[grid][prev] = slot;
        } else {
            firstIndex[grid] = slot;
        }

        // cellFlags counts free slots, so it drops by one per entry and unlinkEntry raises it
        // again.
        --cellFlags[grid];
        // Moving items start in motion at once; the amount 32 or 64 is the heading applyEffect
        // jitters around.
        switch (type) {
            case 5:
            case 6:
            case 7:
            case 66:
            case 68:
                applyEffect(slot, grid, 32);
                break;
            case 8:
                applyEffect(slot, grid, 64);
                break;
            default:
                return;
        }

    }

    /**
     * Removes, through dropEntry, the first entry in chain order with category 27 to 69 other than
     * 59 and 63; updateMapState calls this before placing a new item, so the new one takes the
     * place of an earlier one.
     */
    public static final void activateFirst(int grid) {
        byte entry = firstIndex[grid];

        while (entry != -1) {
            byte category = cellGrid[grid][entry].category;
            if (category >= 27 && category < 70 && category != 59 && category != 63) {
                break;
            }

            entry = nextIndex[grid][entry];
        }

        if (entry != -1) {
            dropEntry(entry, grid);
        }

    }

    /**
     * Returns the first selected entry with category 27 to 69 or 59, 61, 63 or 65; when none is
     * selected and game.readyTime is still before GameScreen.startStage, it falls back to the
     * first unselected category-65 entry, otherwise -1.
     */
    public static final int findFlagged(int grid) {
        byte entry = firstIndex[grid];

        do {
            if (entry == -1) {
                if (game.readyTime >= GameScreen.startStage) {
                    return -1;
                }

                for (entry = firstIndex[grid]; entry != -1; entry = nextIndex[grid][entry]) {
                    if (cellGrid[grid][entry].category == 65 && (cellGrid[grid][entry].stateFlags & 2) == 0) {
                        return entry;
                    }
                }

                return -1;
            }

            byte category = cellGrid[grid][entry].category;
            if ((category >= 27 && category < 70 || category == 61 || category == 59 || category == 63 || category == 65) && (cellGrid[grid][entry].stateFlags & 2) != 0) {
                return entry;
            }

            entry = nextIndex[grid][entry];
        } while (true);
    }

    /**
     * Removes or resets a placed item by its type and returns the slot the selection should move
     * to; entry -1 comes back unchanged.
     */
    public static final int dropEntry(int entry, int grid) {
        int nextCellIdx;
        if (entry != -1) {
            byte itemTypeId = cellGrid[grid][entry].typeId;
            cellGrid[grid][entry].nextTickTime = 0L;
            switch (itemTypeId) {
                // Types 22 to 24 go back to slotData row grid as kind (columns 10|11), type 7 and
                // ref the item, unless game.burning is set, in which case the item is removed
                // without being returned and the flag is cleared.
                case 22:
                case 23:
                case 24:
                    if (!game.burning) {
                        addEntry(grid, cellFlags2[itemTypeId][10] | cellFlags2[itemTypeId][11], 7, itemTypeId, 0);
                        nextCellIdx = unlinkEntry(entry, grid);
                    } else {
                        nextCellIdx = unlinkEntry(entry, grid);
                        game.burning = false;
                    }
                    break;
                // Types 30, 34 and 40 stay in place; only their time stamp restarts and the
                // selected bit clears, so the same slot comes back.
                case 30:
                case 34:
                case 40:
                    nextCellIdx = entry;
                    cellGrid[grid][entry].timeStamp = GameScreen.startStage;
                    clearSelected(grid, entry);
                    break;
                // Type 38 is removed, and the ready bit is set on the slot findSlot reports for
                // item 37 in room 4, applied in the grid of the room on screen.
                case 38: {
                    nextCellIdx = unlinkEntry(entry, grid);
                    int slotIdx = findSlot(37, 4);
                    cellGrid[game.frameTarget][slotIdx].stateFlags |= 1;
                    cellGrid[grid][entry].stateFlags |= 1;
                    cellGrid[grid][entry].timeStamp = GameScreen.startStage;
                    clearSelected(grid, entry);
                    break;
                }
                case 41:
                    nextCellIdx = entry;
                    cellGrid[grid][entry].stateFlags |= 1;
                    cellGrid[grid][entry].timeStamp = GameScreen.startStage;
                    clearSelected(grid, entry);
                    break;
                default:
                    addEntry(grid, cellFlags2[itemTypeId][10] | cellFlags2[itemTypeId][11], 7, itemTypeId, 0);
                    nextCellIdx = unlinkEntry(entry, grid);
            }

            // The actor's own reference to this slot is cleared so it does not keep pointing at a
            // freed or reset slot.
            if (game.slotIndex == entry && game.slotType == grid) {
                game.slotIndex = -1;
                game.slotType = -1;
            }

            return nextCellIdx;
        } else {
            return entry;
        }

    }

    /**
     * Marks the slot free (typeId -1, free count up by one), joins its neighbours, and returns the
     * next ready entry after it, wrapping to the head; if the global selection was on this slot of
     * the room on screen, it moves there too.
     */
    public static final int unlinkEntry(int entry, int grid) {
        ++cellFlags[grid];
        cellGrid[grid][entry].typeId = -1;
        byte prevIndex = packedPaletteData[grid][entry];
        byte nextIdx = nextIndex[grid][entry];

        if (prevIndex != -1) {
            nextIndex[grid][prevIndex] = nextIdx;
        } else {
            firstIndex[grid] = nextIdx;
        }

        byte idx;
        if (nextIdx != -1) {
            packedPaletteData[grid][nextIdx] = prevIndex;
            idx = nextIdx;
        } else {
            idx = firstIndex[grid];
        }

        byte result;
        if ((cellGrid[grid][idx].stateFlags & 1) != 0) {
            result = idx;
        } else {
            result = (byte) nextReady(grid, idx);
        }

        if (cellIndex == entry && game.frameTarget == grid) {
            cellIndex = result;
        }

        return result;
    }

    /**
     * Worked with emptyBytes {2, 0, 1, 3, 4, 5} and rings of 3: room 0 sits at index 1, so the
     * next is index 2, room 1; room 1 at the last index wraps to index 0, room 2; room 5 gives 3.
     * Room 6 is in neither ring and gives -1.
     */
    public static int nextInRing(int value) {
        if (value >= 0 && value < 7) {
            boolean secondGroup = value >= 3;

            int cycleLength, baseOffset;
            if (secondGroup) {
                cycleLength = helpLabelIndices[1];
                baseOffset = helpLabelIndices[0];
            } else {
                cycleLength = helpLabelIndices[0];
                baseOffset = 0;
            }

            for (int i = 0; i < cycleLength; ++i) {
                if (emptyBytes[baseOffset + i] == value) {
                    int j;
                    if (i >= cycleLength - 1) {
                        j = 0;
                    } else {
                        j = i + 1;
                    }

                    return emptyBytes[baseOffset + j];
                }
            }
        }

        return -1;
    }

    /**
     * Mirror of nextInRing: room 0 gives 2 and room 2 gives 1; values outside 0..6 give -1.
     */
    public static int prevInRing(int value) {
        if (value < 0 || value >= 7) return -1;

        boolean secondGroup = value >= 3;

        int cycleLength, baseOffset;
        if (secondGroup) {
            cycleLength = helpLabelIndices[1];
            baseOffset = helpLabelIndices[0];
        } else {
            cycleLength = helpLabelIndices[0];
            baseOffset = 0;
        }

        for (int i = 0; i < cycleLength; i++) {
            if (emptyBytes[baseOffset + i] == value) {
                int j = i <= 0 ? cycleLength - 1 : i - 1;
                return emptyBytes[baseOffset + j];
            }
        }

        return -1;
    }

    /**
     * Rebuilds all nine slotData rows empty, four shorts per entry with kind and ref -1, then
     * gives rows 0, 1, 2 and 4 their starting entries.
     */
    public static void initGrids() {
        for (int i = 0; i < 9; i++) {
            slotData[i] = null;
        }
        for (int i = 0; i < 9; i++) {
            slotData[i] = new short[slotCounts[i] * 4];
            for (int j = 0; j < slotCounts[i] * 4; j += 4) {
                slotData[i][j] = -1;
                slotData[i][j + 1] = 0;
                slotData[i][j + 2] = -1;
                slotData[i][j + 3] = 0;
            }
        }
        addEntry(0, 512, 1, -4, 7);
        addEntry(1, 513, 7, 20, 15);
        addEntry(2, 515, 7, 4, 2);
        addEntry(4, 1280, 7, 16, 10);
    }

    /**
     * Allocates the item table and all seven room grids, which start as null rows, so it must run
     * before any room code. Every item first gets label 54 (55 for items 49 and 50), zero offsets,
     * and -1 for the frame, owner and animation columns, with owner index 0.
     */
    public static void initItemTables() {
        int item;
        int col;
        for (item = 0; item < 71; ++item) {
            cellFlags2[item] = null;
        }

        for (item = 0; item < 7; ++item) {
            cellGrid[item] = null;
            nextIndex[item] = null;
            packedPaletteData[item] = null;
        }

        for (item = 0; item < 71; ++item) {
            cellFlags2[item] = new short[14];
        }

        for (item = 0; item < 71; ++item) {
            if (item != 49 && item != 50) {
                cellFlags2[item][1] = 54;
            } else {
                cellFlags2[item][1] = 55;
            }

            cellFlags2[item][3] = 0;
            cellFlags2[item][4] = 0;
            cellFlags2[item][5] = 0;
            cellFlags2[item][6] = 0;
            cellFlags2[item][7] = 0;
            cellFlags2[item][8] = 0;
            cellFlags2[item][2] = -1;
            cellFlags2[item][9] = -1;
            cellFlags2[item][10] = -1;
            cellFlags2[item][11] = 0;
            cellFlags2[item][12] = -1;
            cellFlags2[item][13] = -1;
        }

        // Each row: target item, then (column, value) pairs
        for (item = 0; item < actionTable.length; ++item) {
            short target = actionTable[item][0];

            // Worked: row {25, 10, 1024, 11, 0, 0, 56, 1, 56} sets item 25's column 10 to 1024,
            // column 11 to 0, and both label columns 0 and 1 to 56.
            for (col = 1; col < actionTable[item].length; ++col) {
                short column = actionTable[item][col];
                ++col;
                short value = actionTable[item][col];
                cellFlags2[target][column] = value;
            }
        }

        // Each room gets 20 slots marked free with no links, a free count of 20 and no head.
        for (item = 0; item < 7; ++item) {
            cellGrid[item] = new Sprite[20];

            for (int slot = 0; slot < 20; ++slot) {
                cellGrid[item][slot] = new Sprite();
            }

            nextIndex[item] = new byte[20];
            packedPaletteData[item] = new byte[20];

            for (col = 0; col < 20; ++col) {
                cellGrid[item][col].typeId = -1;
                nextIndex[item][col] = -1;
                packedPaletteData[item][col] = -1;
            }

            cellFlags[item] = 20;
            firstIndex[item] = -1;
        }

        game.bonusId = 3;
        game.bonusId = 18;
        // Every room starts with items 52 and 53 plus its own fixtures, all stamped with
        // GameScreen.startStage; the fifth argument is the depth that orders the chain.
        long startStage = GameScreen.startStage;
        addEntry(0, 52, 0, 0, 500, 4, startStage);
        addEntry(0, 53, 0, 0, 500, 4, startStage);
        addEntry(0, 28, 40, 0, 155, 260, startStage);
        addEntry(0, 27, 40, 0, 108, 260, startStage);
        addEntry(0, 25, 80, 112, 255, 257, startStage);
        addEntry(0, 26, 280, 64, 256, 261, startStage);
        addEntry(0, 69, 140, 0, 210, 262, startStage);
        addEntry(0, 45, 10, 10, 0, 521, startStage);
        addEntry(0, 46, 50, 95, 0, 521, startStage);
        addEntry(0, 47, 5, 50, 0, 521, startStage);
        addEntry(0, 48, 95, 50, 0, 521, startStage);
        addEntry(1, 52, 0, 0, 500, 4, startStage);
        addEntry(1, 53, 0, 0, 500, 4, startStage);
        addEntry(1, 29, 176, 16, 256, 257, startStage);
        addEntry(1, 30, 232, 72, 256, 257, startStage);
        addEntry(1, 45, 10, 10, 0, 521, startStage);
        addEntry(1, 46, 50, 95, 0, 521, startStage);
        addEntry(1, 47, 5, 50, 0, 521, startStage);
        addEntry(1, 48, 95, 50, 0, 521, startStage);
        addEntry(2, 52, 0, 0, 500, 4, startStage);
        addEntry(2, 53, 0, 0, 500, 4, startStage);
        addEntry(2, 31, 208, 16, 224, 257, startStage);
        addEntry(2, 33, 160, 128, 128, 258, startStage);
        addEntry(2, 32, 56, 104, 256, 257, startStage);
        addEntry(2, 45, 10, 10, 0, 521, startStage);
        addEntry(2, 46, 50, 95, 0, 521, startStage);
        addEntry(2, 47, 5, 50, 0, 521, startStage);
        addEntry(2, 48, 95, 50, 0, 521, startStage);
        addEntry(3, 52, 0, 0, 500, 4, startStage);
        addEntry(3, 53, 0, 0, 500, 4, startStage);
        addEntry(3, 34, 16, 0, 208, 257, startStage);
        addEntry(3, 35, 224, 0, 256, 257, startStage);
        addEntry(3, 36, 160, 0, 80, 261, startStage);
        addEntry(3, 45, 10, 10, 0, 521, startStage);
        addEntry(3, 46, 50, 95, 0, 521, startStage);
        addEntry(3, 47, 5, 50, 0, 521, startStage);
        addEntry(3, 48, 95, 50, 0, 521, startStage);
        addEntry(4, 52, 0, 0, 500, 4, startStage);
        addEntry(4, 53, 0, 0, 500, 4, startStage);
        addEntry(4, 37, 224, 32, 256, 257, startStage);
        addEntry(4, 39, 0, 0, 224, 257, startStage);
        addEntry(4, 45, 10, 10, 0, 521, startStage);
        addEntry(4, 46, 50, 95, 0, 521, startStage);
        addEntry(4, 47, 5, 50, 0, 521, startStage);
        addEntry(4, 48, 95, 50, 0, 521, startStage);
        addEntry(5, 52, 0, 0, 500, 4, startStage);
        addEntry(5, 53, 0, 0, 500, 4, startStage);
        addEntry(5, 41, -48, 0, 280, 261, startStage);
        addEntry(5, 40, 264, 80, 256, 261, startStage);
        addEntry(5, 45, 10, 10, 0, 521, startStage);
        addEntry(5, 46, 50, 95, 0, 521, startStage);
        addEntry(5, 47, 5, 50, 0, 521, startStage);
        addEntry(5, 48, 95, 50, 0, 521, startStage);
        addEntry(6, 52, 0, 0, 500, 4, startStage);
        addEntry(6, 53, 0, 0, 500, 4, startStage);
        addEntry(6, 43, 50, 30, 0, 513, startStage);
        addEntry(6, 42, 50, 50, 0, 513, startStage);
        addEntry(6, 44, 50, 70, 0, 513, startStage);
        addEntry(6, 46, 50, 95, 0, 521, startStage);
        // Puts the selection on the first ready item of the room on screen.
        refreshSelection();
    }

    public static Sprite cursor2;
    public static int frameCounter;
    public static int selectedIndex;
    public static int cursorRow;
    public static int coinCount;
    public static int menuScroll;
    public static int focusIndex;
    public static int coinCount2;
    public static int dragStartX;
    public static boolean actionHeld;
    /**
     * One flag per trick, seven per tab for tabs 256, 512 and 768: index (tier / 256 - 1) * 7 +
     * level.
     */
    public static boolean[] unlockedFlags = new boolean[21];
    public static int hintIndex;
    public static int bestScore;
    public static int fadeStep;
    public static long nextEventTime;
    private int lastKeyState;
    private int overlayHeight;
    private int savedPosX;
    private int savedPosY;
    private Image backBuffer;
    private long elapsedMillis;
    private boolean dialogOpen;
    private int hitPoints;
    private int maxHitPoints;
    private long invincibleUntil;
    private int attackTimer;
    private int attackCombo;
    public int goalIndex;
    public boolean optionsEnabled;
    public int difficulty;
    public int retryCount;
    public int bonusCount;
    public int lastRowIndex;
    public Actor currentStage;
    public int flashTimer;

    /**
     * Takes back the shop entry at selectedCell: its home is row and room 4 when its id is above
     * 9, else 2. An unplaced copy (type 7 with that ref) is cleared from the row; failing that, a
     * placed one is unlinked from the room. Either way the price is added to
     * GameScreen.secondsElapsed, the balance the buying code spends; with neither, false comes
     * back and nothing changes.
     */
    public static boolean tryBuyFood()
    {
        short cost = slotData[bestScore][selectedCell * 4 + 3];
        short itemId = slotData[8][selectedCell * 4 + 2];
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
                unlinkEntry(slot, category);
                GameScreen.secondsElapsed += cost;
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
            GameScreen.secondsElapsed += cost;
            return true;
        }
    }

    // returns 0 on success, 1 when the price can't be paid, 2 when no free row is left
    public static int tryLevelSkill()
    {
        // Copies shop row bestScore's entry at selectedCell into the first free entry of a target
        // row, then charges its price. Row 6 stocks row 0 and row 7 row 1; from row 8, ids up to 9
        // go to row 2 and 10 to 19 to row 4 with the shop entry kept, 54 and 56 go to row 2 and
        // are removed, 55 stays with no target, and other ids above 19 are removed with no target.
        // A full target row returns 2 before any charge.
        short cost = slotData[bestScore][selectedCell * 4 + 3];

        if (GameScreen.secondsElapsed < cost)
        {
            return 1;
        }
        else
        {
            int removeEntry = 1;
            int targetRow = -1;
            fadeStep = slotData[bestScore][selectedCell * 4 + 2];

            switch (bestScore)
            {
                case 6:
                    targetRow = 0;
                    break;

                case 7:
                    targetRow = 1;
                    break;

                case 8:
                    short itemId = slotData[bestScore][selectedCell * 4 + 2];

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
                int sourceOffset = selectedCell * 4;
                int targetOffset = freeSlot * 4;

                for (int k = 0; k < 4; ++k)
                {
                    slotData[targetRow][targetOffset + k] = slotData[sourceRow][sourceOffset + k];
                }
            }

            if (removeEntry != 0)
            {
                clearEntry(bestScore, selectedCell);
            }

            GameScreen.secondsElapsed -= cost;
            subState = 1;
            return 0;
        }
    }

    /**
     * Builds the icon for the item at cellIndex: type 47 uses frame 0 and the previous room's
     * name, 48 frame 1 and the next room's, 46 frame 3 with label 104 when dragStartX is 2 or a
     * tier label otherwise, and every other type frame 5 with the item table's label for its
     * selected state. The label then hangs off the icon right-aligned for 42 to 44, centred for
     * 46, left-aligned otherwise.
     */
    private void placeCursorIcon()
    {
        if (cellIndex != -1)
        {
            busy = true;
            byte cellType = cellGrid[game.frameTarget][cellIndex].typeId;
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

                        if ((cellGrid[game.frameTarget][cellIndex].stateFlags & 2) != 0)
                        {
                            variant = 1;
                        }

                        label = cellFlags2[cellGrid[game.frameTarget][cellIndex].typeId][variant];
                    }
                    else
                    {
                        frame = 3;

                        if (dragStartX != 2)
                        {
                            if (tierOfLevel(game.frameTarget) != 0)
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
                    label = roomLabels[nextInRing(game.frameTarget)];
                    frame = 1;
                }
            }
            else
            {
                frame = 0;
                label = roomLabels[prevInRing(game.frameTarget)];
            }

            setPosition(frame, cellIndex, game.frameTarget);

            if (cellType != 42 && cellType != 43 && cellType != 44)
            {
                if (cellType != 46)
                {
                    setIconPosition(label, anchorX + (arrowSet.getWidth(frame) >> 1), anchorY + arrowSet.getHeight(frame), 8);
                }
                else
                {
                    setIconPosition(label, anchorX + (arrowSet.getWidth(frame) >> 1), anchorY + arrowSet.getHeight(frame), 1);
                }
            }
            else
            {
                setIconPosition(label, anchorX + (arrowSet.getWidth(frame) >> 1), anchorY + arrowSet.getHeight(frame), 4);
            }

            animStep = 1;
        }
    }

    /**
     * Shows the new-page badge only in rooms 0 to 2 while an info page exists that has not been
     * read (busy2 false); for five seconds after the page opened it blinks on the 500 ms cycle.
     */
    public final void drawRewardBadge(Graphics graphics)
    {
        if (lastIndex >= 0 && !busy2 && tierOfLevel(game.frameTarget) == 0)
        {
            boolean visible = true;
            short x = (short) (GameScreen.screenWidth * 90 / 100);
            short y = (short) (GameScreen.screenHeight * 10 / 100);

            // blink for the first five seconds
            if (MainScreen.updateFrame() - lastSaveTime < 5000)
            {
                visible = isBlinkOn(500);
            }

            if (visible)
            {
                arrowSet.drawFrame(graphics, 28, x, y, 2);
            }
        }
    }

    /**
     * The bubble sits at 95% of the width, right-anchored, with the icon centred horizontally
     * inside it; the icon's y adds half the bank's fixedWidth plus that frame's own offset.
     */
    public final void drawBubble(Graphics graphics)
    {
        if (deadline > MainScreen.updateFrame())
        {
            int bubbleX = GameScreen.screenWidth * 19 / 20;
            int bubbleY = GameScreen.screenHeight * 1 / 8 + 0;
            arrowSet.drawFrame(graphics, 32, bubbleX, bubbleY, 8);
            int iconX = bubbleX - arrowSet.getWidth(32) / 2;
            int iconY;

            if (optionCount == -2)
            {
                iconY = bubbleY + fontLarge.fixedWidth / 2 + fontLarge.yAt(0, cursor.getCurrentFrame());
                cursor.setAnchor(iconX, iconY);
                cursor.paintAt(graphics, 16);
            }
            else if (optionCount != -1)
            {
                iconY = bubbleY + arrowSet.fixedWidth / 2 + arrowSet.yAt(0, optionCount);
                arrowSet.drawFrame(graphics, optionCount, iconX, iconY, 16);
            }
        }
    }

    public final void drawIcons(Graphics graphics)
    {
        // In the dog's action menu the hand sprite is drawn, with left and right arrows a sixth of
        // the screen to each side while no action is held.
        if (animStep == -1)
        {
            int handX = cursor2.anchorX;
            int handY = cursor2.anchorY;
            cursor2.paint(graphics);

            if (dragDelta == 0)
            {
                arrowSet.drawFrameMirrored(graphics, 0, handX - GameScreen.screenWidth / 6, handY, false);
                arrowSet.drawFrameMirrored(graphics, 1, handX + GameScreen.screenWidth / 6, handY, false);
            }
        }

        // The list menus draw their arrows only when there is more than one choice, beside the
        // label line at retryCount.
        if (animStep == -6 && bonusCount > 1 || animStep == -7 && bonusCount > 1 || animStep == -8 && lastRowIndex > 0)
        {
            int textWidth = GameScreen.measureText(GameScreen.getLabelChars(focusIndex2), 0);
            int margin = GameScreen.screenWidth - textWidth >> 2;
            int halfLine = GameScreen.fonts[0].lineHeight >> 1;
            arrowSet.drawFrameMirrored(graphics, 0, margin, retryCount + halfLine, false);
            arrowSet.drawFrameMirrored(graphics, 1, GameScreen.screenWidth - margin, retryCount + halfLine, false);
        }

        if (busy)
        {
            arrowSet.drawFrameMirrored(graphics, anchorId, anchorX, anchorY, false);
        }

        // focusIndex2, difficulty and retryCount hold the label id and its x and y as
        // setIconPosition stored them.
        if (focusIndex2 != -1)
        {
            GameScreen.drawText(graphics, GameScreen.getLabelChars(focusIndex2), 0, difficulty, retryCount);
        }
    }

    /**
     * Places a label box with 3 pixels of padding each side: anchor 1 centres it on x, 4 puts its
     * right edge at x, any other value its left edge. The box is then kept on screen and above two
     * lines of font 1 at the bottom. Worked: a 50-pixel label is 56 wide, so anchor 1 at x 100
     * starts at 72. Label -1 hides the label and stores x and y as given.
     */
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

    /**
     * Moves item index by its speed, column 2 scaled to this frame, and reflects it off margins of
     * 5% and 20% of the width in fixed point: odd items keep 5% on the left and 20% on the right,
     * even items the reverse. The current item moves only while a trick runs with no dialog open,
     * the others only with bit 2 set.
     */
    private void bounceEdges(int index)
    {
        if (index < itemCount)
        {
            int leftMargin = GameScreen.screenWidth * 5 / 100 << 12;
            int rightMargin = GameScreen.screenWidth * 20 / 100 << 12;

            // even items use the margins the other way round
            if ((index & 1) == 0)
            {
                // The three XORs swap the two margins without a temporary.
                leftMargin ^= rightMargin;
                rightMargin ^= leftMargin;
                leftMargin ^= rightMargin;
            }

            int base = index * 4;
            boolean moving = (cellAngles[base + 3] & 2) != 0;

            if (moving && index != currentIndex || index == currentIndex && !dialogOpen && fireCooldown == 1)
            {
                int newX = scaleByWorld(cellAngles[base + 2]) + cellAngles[base + 0];

                // A crossing reflects the overshoot and reverses the speed. Worked with a 12-pixel
                // left margin: a new x of 10 pixels becomes 14.
                if (newX < leftMargin)
                {
                    newX = -(newX - leftMargin) + leftMargin;
                    cellAngles[base + 2] = -cellAngles[base + 2];
                }
                else if (newX > (GameScreen.screenWidth << 12) - rightMargin)
                {
                    newX = ((GameScreen.screenWidth << 12) - rightMargin) * 2 - newX;
                    cellAngles[base + 2] = -cellAngles[base + 2];
                }

                cellAngles[base + 0] = newX;
            }
        }
    }

    /**
     * Turns the two ring offsets, hitPoints for the other items and maxHitPoints for the current
     * one, by the speeds setDirection chose, then places each item on a circle. Worked on 240x320:
     * the shorter side is 240, the radius 120 - 16 * 2 = 88 and the centre (120, 120).
     */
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

        // At animTick 6 the ring turns the other way every five seconds, timed from the first
        // update that finds invincibleUntil at -1.
        if (animTick == 6)
        {
            if (invincibleUntil == -1L)
            {
                invincibleUntil = MainScreen.updateFrame() + 5000L;
            }
            else if (invincibleUntil < MainScreen.updateFrame())
            {
                ammoCount = -ammoCount;
                invincibleUntil = MainScreen.updateFrame() + 5000L;
            }
        }
    }

    /**
     * Projects the player's floor position, posX and posY shifted down 8 bits, to screen x, y and
     * size, with the size raised by 320/256 (384/256 for the second actor), and hands the result
     * to applyPose; whenever stepEnvelope returns 1 a random action is queued.
     */
    public final void updateCameras()
    {
        Actor player = GameScreen.player;
        player.screenX = projectX(player.posX >> 8, player.posY >> 8);
        player.screenY = projectY(player.posX >> 8, player.pathLength, player.posY >> 8);
        player.cameraHeight = projectSize(player.scaleFactor, player.posY >> 8);
        player.cameraHeight = player.cameraHeight * 320 >> 8;

        if (GameScreen.player.stepEnvelope() == 1)
        {
            triggerEvent();
        }

        GameScreen.player.applyPose(player.screenX, player.screenY, player.posY, 14, player.combo, player.cameraHeight);

        if (currentStage != null)
        {
            currentStage.screenX = projectX(currentStage.posX >> 8, currentStage.posY >> 8);
            currentStage.screenY = projectY(currentStage.posX >> 8, currentStage.pathLength, currentStage.posY >> 8);
            currentStage.cameraHeight = projectSize(currentStage.scaleFactor, currentStage.posY >> 8);
            currentStage.cameraHeight = currentStage.cameraHeight * 384 >> 8;

            if (currentStage.stepEnvelope() == 1)
            {
                int[] actions = new int[]{17, 48, 100, 106, 90, 133};
                int pick = ScoreFont.randomBelow(actions.length);
                currentStage.updateAction(actions[pick]);
            }

            currentStage.applyPose(currentStage.screenX, currentStage.screenY, currentStage.posY, 227, currentStage.combo, currentStage.cameraHeight);
        }
    }

    /**
     * Score is the time left in hundredths times (2 << level) plus the hit points earned (2 near,
     * 1 far) minus the level. Worked: 12.34 s left, level 1 and 5 points give 1234 * (4 + 4) =
     * 9872. Each mode keeps its own per-level best. Levels 3 and up with optionsEnabled also give
     * a prize: when row 0 is full flowerStyle advances through 0 to 4, otherwise a random prize
     * entry is added to row 0.
     */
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
            display.playEffect(5, 1);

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
                // One pick chooses the label and the entry values together: pick 1 shows label 187
                // and adds (512, 1, -3, 20).
                addEntry(0, 512, 1, firstValues[pick], secondValues[pick]);
            }
        }

        return score;
    }

    /**
     * Moves the intro step attackTimer by step and shows that step's message with the player's and
     * dog's names; if the step lands on 1 while text is already typed, that text becomes the
     * player's name and the step moves once more. Typed text is cleared and the soft keys reset
     * afterwards.
     */
    private void showDialogFor(int step)
    {
        int width = GameScreen.screenWidth - 10;
        int[] messages = new int[]{123, 196, 124, 197, 198, 125, 199, 126, 127, 218, 219, 221};
        attackTimer += step;

        if (display.getInputText(true).length > 0 && attackTimer == 1)
        {
            attackTimer += step;
            GameScreen.playerName = display.getInputText(true);
        }

        if (messages[attackTimer] != -1)
        {
            char[][] names = new char[][]{GameScreen.playerName, GameScreen.dogName};
            display.showDialog(GameScreen.getLabelChars(messages[attackTimer]), names, 5, 5, width, GameScreen.screenHeight / 2 + 0, backBuffer, 16);
        }
        else
        {
            display.clearDialog();
        }

        display.inputText = new char[0];
        showHint();
    }

    /**
     * Drops the shared sheets first and collects garbage so the old images are freed before new
     * ones load; each bank is then translated by half its lineHeight and fixedWidth, which
     * drawSelector allows for when centring frames.
     */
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
        arrowSet.loadMetrics("/gS.dat");
        arrowSet.translate(arrowSet.lineHeight / 2, arrowSet.fixedWidth / 2);
        fontLarge = new ScoreFont(display, false);
        fontLarge.loadFrom("/gA.ani", "/gA.png", "/gA.dat");
        fontLarge.translate(fontLarge.lineHeight / 2, fontLarge.fixedWidth / 2);
        cursor = new Sprite(fontLarge, display);
        ScoreFont handSheet = new ScoreFont(display, false);
        handSheet.loadFrom("/pettingHand.ani", "/pettingHand.png", "/pettingHand.dat");
        ScoreFont hand = handSheet;
        hand.translate(hand.lineHeight / 2, hand.fixedWidth / 2);
        cursor2 = new Sprite(hand, display);
    }

    /**
     * Fills the owner-512 bank of one room, 0, 1, 3 or 4 (other values load nothing), and binds
     * the items drawn from it; room 0's bank loads from an image and metrics file only and binds
     * nothing.
     */
    public static void loadStageSprite(int room)
    {
        if (room == 0)
        {
            cacheArray[0] = new ScoreFont(display, false);
            cacheArray[0].loadFromResources("/fO.png", "/fO.dat");
            cacheArray[0].translate(cacheArray[0].lineHeight / 2, cacheArray[0].fixedWidth / 2);
        }

        if (room == 1)
        {
            cacheArray[1] = new ScoreFont(display, false);
            cacheArray[1].loadFrom("/hO.ani", "/hO.png", "/hO.dat");
            bindItemAnimations(512, 1);
            cacheArray[1].translate(cacheArray[1].lineHeight / 2, cacheArray[1].fixedWidth / 2);
        }

        if (room == 3)
        {
            cacheArray[3] = new ScoreFont(display, false);
            cacheArray[3].loadFrom("/iTO.ani", "/iTO.png", "/iTO.dat");
            bindItemAnimations(512, 3);
            cacheArray[3].translate(cacheArray[3].lineHeight / 2, cacheArray[3].fixedWidth / 2);
        }

        if (room == 4)
        {
            cacheArray[4] = new ScoreFont(display, false);
            cacheArray[4].loadFrom("/oTO.ani", "/oTO.png", "/oTO.dat");
            bindItemAnimations(512, 4);
            cacheArray[4].translate(cacheArray[4].lineHeight / 2, cacheArray[4].fixedWidth / 2);
        }
    }

    /**
     * Frees the previous room, then loads the background, the room's item bank and, for some
     * rooms, an extra bank; rooms 2 to 5 use the night palette when castleIndex is 1. The
     * background's size sets menuCursor, used by projectX and setPosition, and the room becomes
     * game.frameTarget with its tier as aggroLevel.
     */
    public final void loadStage(int room)
    {
        release();

        if (room == 0)
        {
            backImage = GameScreen.loadImage("/kiB.png");
            blocks[0] = new ScoreFont(display, false);
            blocks[0].loadFrom("/kiO.ani", "/kiO.png", "/kiO.dat");
            bindItemAnimations(256, 0);
            loadStageSprite(0);
            int slot = findSlot(69, 0);

            // Item 69 is shown selected while game.statValue is below 5.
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
                    markSelected(0, slot);
                }
            }

            setLabelAt("fridgeClock", 0, 0);
        }

        if (room == 1)
        {
            backImage = GameScreen.loadImage("/loB.png");
            blocks[1] = new ScoreFont(display, false);
            blocks[1].loadFrom("/loO.ani", "/loO.png", "/loO.dat");
            bindItemAnimations(256, 1);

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
                blocks[2].loadFromAtlas("/stO.ani", "/stO.png", "/stO_night.pal", "/stO.dat");
            }
            else
            {
                blocks[2].loadFrom("/stO.ani", "/stO.png", "/stO.dat");
            }

            bindItemAnimations(256, 2);
            bindItemAnimations(1024, 0);

            if (room == 2)
            {
                loadStageSprite(3);
            }

            backdrop = null;
            backdrop = new ScoreFont(display);
            backdrop.image = GameScreen.loadImage("/pc.png");
            backdrop.loadMetrics("/pc.dat");

            // lay out the screensaver panel of the main screen
            MainScreen screen = GameScreen.world;
            Date screenDate = screen.startDate;
            // Lays out the info panel drawOverlay and handlePage read: count is 90% of the width,
            // the text and graph width, animPhase the left margin that centres it, lastKeyState
            // the legend top, hudY the text top, overlayHeight the text height, and scrollOffset
            // and overlayWidth the graph's top and height.
            int gap = GameScreen.screenHeight / 20;
            int padding = GameScreen.screenHeight * 5 / 100;
            int footer = backdrop.getHeight(1) + padding;
            ((GameScene) screen).count = GameScreen.screenWidth * 90 / 100;
            ((GameScene) screen).animPhase = (GameScreen.screenWidth - ((GameScene) screen).count) / 2;
            ((GameScene) screen).lastKeyState = backdrop.getHeight(0) + gap;
            ((GameScene) screen).scrollOffset = GameScreen.screenHeight * 30 / 100;

            if (backdrop.getHeight(0) > ((GameScene) screen).scrollOffset)
            {
                ((GameScene) screen).scrollOffset = backdrop.getHeight(0);
            }

            ((GameScene) screen).hudY = backdrop.getHeight(0) + gap;
            ((GameScene) screen).overlayHeight = GameScreen.screenHeight - ((GameScene) screen).hudY * 2 - footer;
            ((GameScene) screen).scrollOffset++;
            ((GameScene) screen).lastKeyState -= 0;
            ((GameScene) screen).overlayWidth = GameScreen.screenHeight - ((GameScene) screen).scrollOffset - footer - padding - backdrop.getHeight(1);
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
                blocks[3].loadFromAtlas("/grO.ani", "/grO.png", "/grO_night.pal", "/grO.dat");
            }
            else
            {
                blocks[3].loadFrom("/grO.ani", "/grO.png", "/grO.dat");
            }

            bindItemAnimations(256, 3);
            backdropB = new ScoreFont(display);
            backdropB.image = GameScreen.loadImage("/tS.png");
            backdropB.loadMetrics("/tS.dat");
            backdropB.translate(backdropB.lineHeight / 2, backdropB.fixedWidth / 2);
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
                blocks[4].loadFromAtlas("/laO.ani", "/laO.png", "/laO_night.pal", "/laO.dat");
            }
            else
            {
                blocks[4].loadFrom("/laO.ani", "/laO.png", "/laO.dat");
            }

            bindItemAnimations(256, 4);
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
                blocks[5].loadFromAtlas("/plO.ani", "/plO.png", "/plO_night.pal", "/plO.dat");
            }
            else
            {
                blocks[5].loadFrom("/plO.ani", "/plO.png", "/plO.dat");
            }

            bindItemAnimations(256, 5);
        }

        if (room == 6)
        {
            backImage = GameScreen.loadImage("/shB.png");
            blocks[6] = new ScoreFont(display, false);
            blocks[6].loadFrom("/shO.ani", "/shO.png", "/shO.dat");
            backdropCache = new ScoreFont(display);
            backdropCache.image = GameScreen.loadImage("/sk.png");
            backdropCache.loadMetrics("/sk.dat");
            setLabelAt("movingthing", 6, 6);
        }

        if (backImage != null)
        {
            menuScroll = backImage.getWidth();
            focusIndex = backImage.getHeight();
            // Worked: a 256-wide background on a 240-wide screen gives menuCursor -8.
            menuCursor = (GameScreen.screenWidth - menuScroll) / 2;
        }

        nextEventTime = 0L;
        game.frameTarget = room;
        game.aggroLevel = tierOfLevel(room);
        refreshSelection();
        MainScreen.actionPending = true;
    }

    /**
     * Prepares the title screen: resets the dog actor and its start position, deselects item 45 in
     * every room, clears the command bubble, and loads the title background with its sprite bank
     * and layer.
     */
    public final void resetRound()
    {
        animStep = 0;
        dragDelta = 0;
        subState = 0;
        game.elapsed = 0;
        game.reset();
        setPalette(game.defaultState, game.lives);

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
        game.posY = 20480;
        game.baseFrame = 32;
        game.animationId = game.baseFrame;
        game.setHighlight(5, false);
        game.setHighlight(6, false);
        game.direction = 1;
        game.bounceCount = 0;
        game.setPhase(3);
        game.setViewSize(2, 1);
        menuIndex = 0;

        if (castleIndex != 1)
        {
            bossImage = GameScreen.loadImage("/mmb.png");
        }
        else
        {
            bossImage = ScoreFont.loadAtlasImage("/mmb.png", "/mmb_night.pal");
        }

        // When the background is taller than the screen, savedPosY shifts it up by the excess, 400
        // on 320 giving -80, and the layer is anchored there.
        if (bossImage.getHeight() > GameScreen.screenHeight)
        {
            savedPosY = GameScreen.screenHeight - bossImage.getHeight();
        }

        bossSprite = new ScoreFont(display, false);
        bossSprite.loadFrom("/mmo.ani", "/mmo.png", "/mmo.dat");
        bossLayer = new Sprite(bossSprite, display);
        bossLayer.setAnchor(0, savedPosY);
        nextEventTime = 0L;
    }

	private int hudY;

	private int backdropY;
	public static int gameMode;
	public static int cursorCol;
	public static int cellCount;
	public static int playerX;
	public static int cellsPerPage;
	public static int gridRows;
	public static int speedY;
	public static int levelBase;
	public static int panelHeight;
	public static int gridHeight;
	public static int cellSpacing;
	public static int gridX;
	public static int cellWidth;
	public static int cellHeight;
	public static boolean hasExtra;
	public static int bestLevel;
	public static short[] cellKinds;
	public static short[] cellTypes;
	public static short[] cellRefs;
	public static short[] cellAux;
	public static byte[] flagBytes;

	public boolean active;

	public Image background;

	/**
	 * Acts on a fire press on slot i of room j. flag means the selected bit is toggled afterwards
	 * and refresh that the icon is rebuilt; the return value is the slot the selection should stay
	 * on, which changes when the item is removed.
	 */
	public final int handleCell(int i, int j) {
		boolean flag = true;
		boolean refresh = true;
		byte type = cellGrid[j][i].typeId;
		// select is true while the item is not yet selected, so most cases act on the first press
		// and undo on the second.
		boolean select = (cellGrid[j][i].stateFlags & 2) == 0;
		switch (type) {
			// Items 25, 29, 31 and 39 open the item boards for rooms 0, 1, 2 and 4, of 6, 5, 10
			// and 10 entries, with title 56 and no price column.
			case 25:
				if (select) {
					setupBoard(0, 3, 6, 56, false);
				}
				flag = false;
				break;

			// Items 42, 43 and 44 open shop rows 6, 7 and 8 with prices, loading the owner-512
			// banks their pictures come from when missing; 42 and 43 show a message instead when
			// their row is empty.
			case 42:
				if (select) {
					if (countFilled(6) != 0) {
						showPrompt(1);
						setupBoard(6, 10, 17, 101, true);
						if (cacheArray[0] == null) {
							clearImageCache();
							loadStageSprite(0);
						}
					} else {
						MainScreen.enqueueMessage(112, new char[][] { GameScreen.playerName }, null);
					}

					flag = false;
				}
				break;

			case 39:
				if (select) {
					setupBoard(4, 9, 10, 56, false);
				}
				flag = false;
				break;

			case 31:
				if (select) {
					setupBoard(2, 5, 10, 56, false);
				}
				flag = false;
				break;

			case 44:
				if (select) {
					showPrompt(1);
					setupBoard(8, 10, 20, 103, true);
					if (cacheArray[3] == null) {
						clearImageCache();
						loadStageSprite(3);
						loadStageSprite(4);
					}
					flag = false;
				}
				break;

			case 43:
				if (select) {
					if (countFilled(7) != 0) {
						showPrompt(1);
						setupBoard(7, 10, 5, 102, true);
						if (cacheArray[1] == null) {
							clearImageCache();
							loadStageSprite(1);
						}
					} else {
						MainScreen.enqueueMessage(113, (char[][]) null, null);
					}

					flag = false;
				}
				break;

			// Item 37 offers item 38 when the room has none: the dialog shows price 6 and subState
			// 3 hands the answer to updateMapState.
			case 37:
				if (findSlot(38, game.frameTarget) == -1) {
					char[] label = GameScreen.getLabelChars(134);
					char[][] args = new char[1][];
					args[0] = Integer.toString(6).toCharArray();
					int i2 = GameScreen.screenHeight >> 1;
					int j2 = GameScreen.screenWidth - 10;
					int k2 = (GameScreen.screenHeight >> 1) + 0;
					display.showDialog(label, args, 5, i2, j2, k2, null, 16);
					GameScreen.setSoftKeyLabels(105, 165);
					subState = 3;
				}
				flag = false;
				break;

			case 35:
				display.replaceState(3);
				flag = false;
				display.prevState = GameCanvas2.PAGE_SCORES;
				break;

			case 34:
			case 40:
				cellGrid[j][i].timeStamp = GameScreen.paused;
				break;

			case 36:
				flag = false;
				animStep = -6;
				refresh = false;
				break;

			case 32:
				if (display.getCurrentState() != 7) {
					flag = false;
					active = true;
					active2 = true;
					GameScreen.setSoftKeyLabels(-1, -1);
				}
				break;

			case 30:
				cellGrid[j][i].timeStamp = GameScreen.paused;
				if (select) {
					display.replaceState(3);
				} else {
					display.replaceState(3);
				}
				break;

			// Item 46 leaves the rooms for screen 28 and puts the dog back at its start position
			// and phase.
			case 46:
				flag = false;
				refresh = false;
				dragStartX = 3;
				GameScreen.setNextScreen(28);

				game.clearCurrent();
				game.posX = 32768;
				game.posY = 20480;
				game.baseFrame = 32;
				game.animId = game.baseFrame;
				game.setPhase(3);
				game.setViewSize(2, 1);
				busy = false;
				goalIndex = -1;
				break;

			case 49:
			case 50:
				i = unlinkEntry(i, j);
				flag = false;
				break;

			// The arrow items change room along the rings, 48 to the next and 47 to the previous,
			// with animStep -5 or -4 for updateMapState; while dragDelta is 4 the dog's room moves
			// too.
			case 47:
			case 48:
				if (type != 47) {
					game.frameTarget = nextInRing(game.frameTarget);
					animStep = -5;
				} else {
					game.frameTarget = prevInRing(game.frameTarget);
					animStep = -4;
				}
				GameScreen.setNextScreen(20);
				if (dragDelta == 4) {
					game.currentArea = game.frameTarget;
				}
				refresh = false;
				flag = false;
				break;

			case 45:
				if (select) {
					busy = false;
					refresh = false;
					setIconPosition(-1, 0, 0, 8);
				}
				animStep = -2;
				break;

			case 27:
			case 28:
				break;

			case 26:
				if (select) {
					cellGrid[j][i].timeStamp = GameScreen.paused;
				} else {
					flag = true;
				}
				break;

			// Item 41 picks one of three castle animations at random and stores its index in item
			// 41's main animation column.
			case 41:
				if (select) {
					castleName = new StringBuffer().append("castle").append(ScoreFont.randomBelow(3) + 1).toString();
					cellFlags2[41][13] = (short) blocks[5].indexOfName(castleName);
					cellGrid[j][i].stateFlags &= ~1;

					animStep = 0;
					refresh = false;
				}
				cellGrid[j][i].timeStamp = GameScreen.paused;
				break;

			case 29:
				if (select) {
					setupBoard(1, 4, 5, 56, false);
				}
				flag = false;
				break;

			// Other items of category 27 or more are placed on the first press at floor position
			// (128, 80) and taken back through dropEntry on the second.
			default:
				if (type != -1 && cellGrid[j][i].category >= 27) {
					flag = false;
					if (select) {
						markSelected(j, i);
						cellGrid[j][i].spawnX = 128;
						cellGrid[j][i].spawnZ = 80;
					} else {
						clearSelected(j, i);
						i = dropEntry(i, j);
					}
				}
				break;
		}

		if (flag) {
			if (select) {
				markSelected(j, i);
			} else {
				clearSelected(j, i);
			}
		}
		if (refresh) {
			placeCursorIcon();
		}

		return i;
	}

	/**
	 * Sets the board prompt, kept in gameMode: 0 clears the soft keys, 1 sets the board keys, 2
	 * and 3 show a price dialog for the cell at selectedCell with a next-page key until its last
	 * page, 4 and 5 queue a message and fall back to 0, and 6 queues a message chosen by
	 * castleIndex.
	 */
	public static void showPrompt(int mode) {
		gameMode = mode;
		int x = GameScreen.screenHeight >> 1;
		int y = GameScreen.screenWidth - 10;
		int w = (GameScreen.screenHeight >> 1) - GameScreen.fonts[1].lineHeight;
		char[][] args = new char[4][];
		char[] localC = null;
		switch (mode) {
		case 0:
			GameScreen.setSoftKeyLabels(-1, -1);
			return;
		case 1:
			GameScreen.setSoftKeyLabels(105, 13);
			return;
		case 2:
			if (cellRefs[selectedCell] == 55)
				localC = GameScreen.getLabelChars(220);
			else
				localC = GameScreen.getLabelChars(107);
			args[0] = Integer.toString(slotData[bestScore][selectedCell * 4 + 3]).toCharArray();
			display.showDialog(localC, args, 5, x, y, w, null, 16);
			if (!display.isLastTextPage())
				GameScreen.setSoftKeyLabels(166, GameScreen.noneCode);
			else
				GameScreen.setSoftKeyLabels(105, 13);
			break;
		case 3:
			localC = GameScreen.getLabelChars(110);
			args[0] = Integer.toString(slotData[bestScore][selectedCell * 4 + 3]).toCharArray();
			display.showDialog(localC, args, 5, x, y, w, null, 16);
			if (!display.isLastTextPage())
				GameScreen.setSoftKeyLabels(166, GameScreen.noneCode);
			else {
				GameScreen.setSoftKeyLabels(106, 13);
				return;
			}
			break;

		case 4:
			args[0] = GameScreen.playerName;
			MainScreen.enqueueMessage(108, args, null);
			showPrompt(0);
			break;

		case 5:
			MainScreen.enqueueMessage(109, (char[][]) null, null);
			showPrompt(0);
			break;

		case 6:
			args[0] = GameScreen.playerName;
			if (castleIndex == 0)
				MainScreen.enqueueMessage(99, args, null);
			else
				MainScreen.enqueueMessage(100, args, null);
			break;
		}
	}

	/**
	 * Copies count entries of slotData row level into the board arrays, the price column only when
	 * unlock is set, and lays out a 3 by 2 grid per page (cameraY columns, playerX rows). Worked:
	 * 17 entries at 6 a page give 3 pages in gridRows. The panel is as wide as three cells or the
	 * title, whichever is larger, with the spare width spread over four gaps, and is centred.
	 */
	public final static void setupBoard(int level, int levelbase, int key, int stringid, boolean unlock) {
		GameScreen.repaintAll = true;
		subState = 2;
		cursorCol = 0;
		cursorRow = 0;
		levelBase = levelbase;
		cellCount = key;
		cameraY = 3;
		playerX = 2;
		cellsPerPage = cameraY * playerX;
		gridRows = cellCount / cellsPerPage;
		if (cellCount % cellsPerPage != 0) {
			gridRows++;
		}

		hasExtra = unlock;
		bestScore = level;
		speedY = stringid;

		cellKinds = null;
		cellTypes = null;
		cellRefs = null;
		cellAux = null;

		cellKinds = new short[cellCount];
		cellTypes = new short[cellCount];
		cellRefs = new short[cellCount];
		if (unlock) {
			cellAux = new short[cellCount];
		}
		for (int i = 0; i < cellCount; i++) {
			cellKinds[i] = slotData[bestScore][i * 4 + 0];
			cellTypes[i] = slotData[bestScore][i * 4 + 1];
			cellRefs[i] = slotData[bestScore][i * 4 + 2];
			if (hasExtra) {
				cellAux[i] = slotData[bestScore][i * 4 + 3];
			}
		}
		// bestLevel is one line of font 1 plus 2, kept above and below the cells; hintIndex
		// centres the panel in the height above one line of font 1.
		bestLevel = GameScreen.fonts[1].lineHeight + 2;
		cellWidth = arrowSet.getWidth(9) + 2;
		cellHeight = arrowSet.getHeight(9) + 2;

		panelHeight = playerX * cellHeight + bestLevel * 2;
		int j = cameraY * cellWidth;
		int k = GameScreen.measureText(GameScreen.getLabelChars(speedY), 1);
		cellSpacing = (k - j) / (cameraY + 1);
		if (cellSpacing < 0) {
			cellSpacing = 0;
		}
		gridHeight = k <= j ? j : k;
		gridX = GameScreen.screenWidth - gridHeight >> 1;
		hintIndex = GameScreen.screenHeight - GameScreen.fonts[1].lineHeight - panelHeight >> 1;
	}

	/**
	 * Paints the board setupBoard laid out: a band in the room tier's colour edged by a tiled
	 * frame above and below, the title centred on top, the price of the cell under the cursor when
	 * dragStartX is 2, page arrows when there is more than one page, and the six cells of page
	 * cursorRow.
	 */
	public static void drawBoard(Graphics g) {
		int cartridge = 6;
		int x1 = gridX;
		int y1 = hintIndex;
		int x11 = x1 + cellSpacing;
		int i1 = cellWidth + cellSpacing;
		int i3 = cellHeight;
		int theme = 10727841;
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

		switch (tierOfLevel(game.frameTarget)) {
		case 0:
			theme = 10727841;
			cartridge = 7;
			break;

		case 1:
			theme = 12497816;
			cartridge = 8;
			break;

		case 2:
			theme = 8546157;
			cartridge = 6;
			break;

		default:
			break;
		}
		g.setColor(theme);
		g.fillRect(0, y1, GameScreen.screenWidth, panelHeight);
		int j = arrowSet.getWidth(cartridge);
		int k = arrowSet.getHeight(cartridge);
		int j1 = y1 - k / 2;
		int i = y1;
		i += panelHeight;
		i += k / 2;
		i--;
		int k1 = GameScreen.screenWidth / j + 1;
		for (int l1 = 0; l1 <= k1; l1++) {
			arrowSet.drawFrameMirrored(g, cartridge, l1 * j, j1, false);
			arrowSet.drawFrameMirrored(g, cartridge, l1 * j, i, false);
		}
		int l = GameScreen.measureText(GameScreen.getLabelChars(speedY), 1);
		GameScreen.drawText(g, GameScreen.getLabelChars(speedY), 1, x1 + (gridHeight - l >> 1), y1);
		if (dragStartX == 2) {
			int worldIndex = cursorRow * cellsPerPage + cursorCol;
			if (worldIndex < cellCount && cellTypes[worldIndex] != 0) {
				short price = slotData[bestScore][worldIndex * 4 + 3];
				char[][] args = { Integer.toString(price).toCharArray() };

				char[][] subArr = GameCanvas2.layoutText(GameScreen.fonts[1], GameScreen.getLabelChars(207), GameScreen.screenWidth, args);
				char[] chars = subArr[0];
				l = GameScreen.measureText(chars, 1);

				GameScreen.drawText(g, chars, 1, x1 + (gridHeight - l >> 1), y1 + panelHeight - GameScreen.fonts[0].lineHeight);
			}
		}
		if (gridRows > 1) {
			j = arrowSet.getWidth(0);
			arrowSet.drawFrameMirrored(g, 0, j, y1 + panelHeight / 2, false);
			arrowSet.drawFrameMirrored(g, 1, GameScreen.screenWidth - j, y1 + panelHeight / 2, false);
		}
		int iIdx = 0;
		int idx = cursorRow * cellsPerPage;
		int idxEnd = idx + cellsPerPage;
		int idx1 = x11;

		int coord1 = y1 + bestLevel;
		for (int idx4 = idx; idx4 < idxEnd; idx4++) {
			j = arrowSet.getWidth(9);
			k = arrowSet.getHeight(9);
			arrowSet.drawFrameMirrored(g, 9, idx1 + j / 2, coord1 + k / 2, false);
			if (idx4 < cellCount) {
				// The high byte of kind picks how a cell is drawn and the low byte which owner-512
				// bank, so kind 515 draws from cacheArray[3]; a negative ref takes its frame from
				// shortTable, a positive one from the item table's first-frame column.
				int kind = cellKinds[idx4] & 65280;
				int type2 = cellKinds[idx4] & 255;
				switch (kind) {
				case 512:
					int frame;
					if (cellRefs[idx4] < 0) {
						frame = shortTable[Math.abs(cellRefs[idx4]) - 1];
					} else {
						frame = cellFlags2[cellRefs[idx4]][2];
					}
					if (frame >= 0) {
						cacheArray[type2].drawFrameMirrored(g, frame, idx1 + j / 2, coord1 + k / 2, false);
					}
					break;

				case 1280:
					g.setColor(colorTable[0]);
					g.fillArc(idx1 + j / 2 - 7, coord1 + k / 2 - 7, 14, 14, 0, 360);
					g.setColor(16777215);
					g.drawArc(idx1 + j / 2 - 4, coord1 + k / 2 - 4, 8, 8, 20, 80);
					break;

				default:
					break;
				}
				iIdx++;
				idx1 += i1;
				// After three cells the next row starts one cell height down at the left again.
				if (iIdx == cameraY) {
					coord1 += i3;
					idx1 = x11;
					iIdx = 0;
					continue;
				}
			} else {
				iIdx++;
				idx1 += i1;
				if (iIdx == cameraY) {
					iIdx = 0;
					coord1 += i3;
					idx1 = x11;
					continue;
				}
			}
		}

	}

	/**
	 * Draws the info panel: with active2 a graph of five 40-value series from game.history over 10
	 * ticks, each drawn in its outline colour one pixel above and below and in its own colour in
	 * the middle, with a legend of three entries on the left and two at mid-screen; otherwise the
	 * wrapped page text from line lastIndex2 with arrows when it does not fit.
	 */
	public final void drawOverlay(Graphics g) {
		g.setColor(6065601);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		for (int j = 0; j < GameScreen.screenWidth; j += backdrop.getWidth(0)) {
			backdrop.drawFrameMirrored(g, 0, j, 0, false);
			backdrop.drawFrame(g, 1, j, GameScreen.screenHeight, 4);
		}
		if (active2) {
			int k = animPhase;
			int l = scrollOffset;
			int i1 = count;
			int j1 = overlayWidth;
			drawThickLine(g, k, k + i1 - 1, l + j1 / 2, 0, 5592405);
			drawCross(g, k, l, k, l + j1 - 1, 0, 5592405, 1, 0);
			for (int i = 1; i <= 10; i++) {
				int tick = j1 / 10;
				g.setColor(5592405);
				g.drawLine(k + (i1 * i) / 10, (l + j1 / 2) - tick, k + (i1 * i) / 10, (l + j1 / 2) + tick);
			}

			// each of the five series takes 40 entries of the history
			for (int j3 = 0; j3 < 5; j3++) {
				int[] history = game.history;
				int k3 = barColors[j3 * 2 + 1];
				int l3 = barColors[j3 * 2];
				g.setColor(k3);
				int k2 = j3 * 40;
				drawGraph(history, k2, 40, g, k, l - 1, i1, j1);
				drawGraph(history, k2, 40, g, k, l + 1, i1, j1);
				int j2 = k2;
				g.setColor(l3);
				drawGraph(history, j2, 40, g, k, l, i1, j1);
			}

			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			int k1 = 0;
			int l1 = animPhase;
			int i2 = lastKeyState;
			int k2 = GameScreen.screenWidth / 10;
			int j2 = GameScreen.fonts[1].lineHeight;
			do {
				if (k1 >= 5) {
					break;
				}
				int l2 = i2 + j2 * k1;
				int j3 = 141;
				switch (k1) {
				case 1:
					j3 = 142;
					break;

				case 2:
					j3 = 139;
					break;

				case 3:
					j3 = 138;
					break;

				case 4:
					j3 = 140;
					break;

				default:
					break;
				}
				int i3 = l1;
				if (k1 >= 3) {
					l2 = i2 + j2 * (k1 - 3);
					i3 = l1 + GameScreen.screenWidth / 2;
				}
				drawThickLine(g, i3, i3 + k2, l2 + j2 / 2, barColors[k1 * 2 + 1], barColors[k1 * 2]);
				GameScreen.drawText(g, GameScreen.getLabelChars(j3), 0, i3 + k2, l2);

				k1++;
			} while (true);
			if (lastIndex >= 0) {
				drawBar(g, 2, true);
			}
		} else {
			int i4 = GameCanvas2.countLines(GameScreen.fonts[0], overlayHeight);
			int k4 = 0;
			if (i4 < textLines.length) {
				int j4 = GameScreen.screenHeight / 10;
				if ((k4 = lastIndex2) > 0) {
					arrowSet.drawFrame(g, 2, GameScreen.screenWidth, hudY + j4, 8);
				}
				if (k4 < textLines.length - i4) {
					arrowSet.drawFrame(g, 3, GameScreen.screenWidth, hudY + overlayHeight - j4, 8);
				}
			}
			GameCanvas2.drawWrapped(g, GameScreen.fonts[0], textLines, animPhase, hudY, count, k4, i4, false);
			drawBar(g, 4, true);
		}
		drawBar(g, 3, false);
	}

	/**
	 * Draws the title screen: the background with the uncovered right and bottom areas filled, the
	 * menuIndex frame of the sprite bank and the layer, then a band with menuIndex's label between
	 * two arrows. Entry 3's label depends on the connection and on the platform string GameCanvas2
	 * reports.
	 */
	public final void drawStatusBar(Graphics g) {
		if (bossImage != null) {
			int x = bossImage.getWidth();
			int y = bossImage.getHeight();
			g.setColor(7763574);
			if (x < GameScreen.screenWidth)
				g.fillRect(x, 0, GameScreen.screenWidth - x, GameScreen.screenHeight);
			if (y < GameScreen.screenHeight)
				g.fillRect(0, y, GameScreen.screenWidth, GameScreen.screenHeight - y);
			g.drawImage(bossImage, 0, backdropY, 0);
		}
		if (bossSprite != null)
			bossSprite.drawFrameMirrored(g, menuIndex, 0, backdropY, false);

		if (bossLayer != null)
			bossLayer.paint(g);

		int[] labels = { 3, 4, 5, 160, 7, 6, 8, 9 };
		if (display.isConnected()) {
			if (GameCanvas2.getPlatform().equals("IPC"))
				labels[3] = 160;
			else if (GameCanvas2.getPlatform().equals("SPR") || GameCanvas2.getPlatform().equals("NXT"))
				labels[3] = 159;
			else
				labels[3] = 158;
		}
		char[] chars = GameScreen.getLabelChars(labels[menuIndex]);
		int w = 0;
		int h = GameScreen.fonts[1].lineHeight + 2;
		int y = GameScreen.screenHeight - GameScreen.fonts[1].lineHeight * 3 / 2 - h;
		g.setColor(7047014);
		g.fillRect(0, y, GameScreen.screenWidth, h);
		g.setColor(16573781);
		g.drawLine(0, y, GameScreen.screenWidth, y);
		g.drawLine(0, y + h, GameScreen.screenWidth, y + h);
		w = GameScreen.measureText(chars, 1);
		GameScreen.drawText(g, chars, 1, (GameScreen.screenWidth - w) / 2, y + 1);
		w = arrowSet.getWidth(0);
		arrowSet.drawFrameMirrored(g, 0, w, y + (h >> 1), false);
		arrowSet.drawFrameMirrored(g, 1, GameScreen.screenWidth - w, y + (h >> 1), false);
	}

	/**
	 * Draws the intro scene and its actors; step 4 adds left and right arrows for choosing, and
	 * text-entry steps 1, 6 and 10 show the typed text.
	 */
	public final void drawBackdrop(Graphics g) {
		g.drawImage(background, 0, 0, 20);
		if (currentStage != null)
			currentStage.drawActor(g);
		GameScreen.player.drawActor(g);
		if (attackTimer == 4) {
			int i = arrowSet.getWidth(0);
			arrowSet.drawFrame(g, 0, i, GameScreen.screenHeight * 3 / 4, 1);
			arrowSet.drawFrame(g, 1, GameScreen.screenWidth, GameScreen.screenHeight * 3 / 4, 8);
		}
		if (attackTimer == 1 || attackTimer == 6 || attackTimer == 10) {
			String s = new String(display.inputText);
			String sShown = new StringBuffer().append(s).append("_").toString();
			char[] shownChars = sShown.toCharArray();
			char[] chars;
			// the cursor underscore blinks; the text stays centred on its width with the cursor
			if (!isBlinkOn(500))
				chars = display.inputText;
			else
				chars = shownChars;
			int l = GameScreen.measureText(shownChars, 1);
			int y = GameScreen.screenHeight / 2;
			GameScreen.drawText(g, chars, 1, (GameScreen.screenWidth - l) / 2, y);
		}
	}

	/**
	 * One intro frame: OK pages the dialog, ends the intro at steps 8 and 11, accepts typed text
	 * at the entry steps (the name goes to the player at 1 and to the dog at 6 and 10), or steps
	 * forward; back steps back except at 0, 8 and 9. At step 4 left and right cycle the actor's
	 * mode through 0 to 5.
	 */
	public final void tick() {
		boolean commit = true;
		boolean textEntry = attackTimer == 1 || attackTimer == 6 || attackTimer == 10;
		boolean okPressed = display.isKeyPressed(21);
		boolean backPressed = display.isKeyPressed(22);
		if (okPressed) {
			if (display.hasNextMessage && !display.isLastTextPage()) {
				display.advanceTextPage();
				showHint();
			} else
			if (attackTimer == 8 || attackTimer == 11) {
				GameScene.clearImageCache();
				display.clearDialog();
				backBuffer = null;
				background = null;
				currentStage = null;
				GameScreen.world.isTimerExpired();
				GameScreen.player.startLevel();
				System.gc();
				display.inputText = new char[0];
				GameScreen.setNextScreen(28);
				commit = false;
			} else
			if (textEntry) {
				boolean accepted = display.inputText.length != 0;
				if (accepted) {
					if (attackTimer == 1) {
						GameScreen.playerName = display.inputText;
					}

					if (attackTimer == 6 || attackTimer == 10) {
						GameScreen.dogName = display.inputText;
					}
				}
				if (accepted) {
					showDialogFor(1);
				}
			} else {
				showDialogFor(1);
			}
		}
		else if (backPressed) {
			boolean enter = attackTimer != 0 && attackTimer != 8 && attackTimer != 9;
			if (textEntry) {
				enter = !display.isInputLocked();
				showHint();
			}
			if (enter) {
				showDialogFor(-1);
			}
		}

		Actor actor = GameScreen.player;
		GameScreen.updateTimers(false);

		if (attackTimer == 1 || attackTimer == 6 || attackTimer == 10) {
			display.setFrameRate(display.getElapsedMillis());
		}

		if (attackTimer == 4) {
			if (display.isKeyPressed(0x11) || display.isKeyPressed(4)) {
				actor.modeIndex--;
				// Worked: mode 0 with left gives -1, which wraps to 5.
				if (actor.modeIndex < 0) {
					actor.modeIndex += 6;
				}

				if (currentStage != null)
					currentStage.setMode(actor.modeIndex, false);

				actor.setMode(actor.modeIndex, actor.active);
				triggerEvent();

			}
			if (display.isKeyPressed(0x12) || display.isKeyPressed(6)) {
				actor.modeIndex++;
				if (actor.modeIndex >= 6) {
					actor.modeIndex -= 6;
				}

				if (currentStage != null)
					currentStage.setMode(actor.modeIndex, false);

				actor.setMode(actor.modeIndex, actor.active);
				triggerEvent();

			}
		}
		// commit is false only on the frame the intro ends, after its actors were dropped, so the
		// cameras are not updated then.
		if (commit) {
			updateCameras();
		}
	}

    public static final int[] lookupTable = {};
    public int rowCount;
    public int levelIndex;

    /**
     * When checkpointX has moved away from checkpointY the page text is rebuilt once. Back closes
     * the panel, up and down scroll between 0 and the lines beyond what fits, and OK toggles
     * between text and graph. Whenever the text view shows a page not yet marked read, it is
     * marked and the next page's timer starts 15 * 60 * 1000 = 900000 ms ahead for advancePage.
     */
    public final void handlePage(boolean runTimeScript) {
        if (checkpointX != checkpointY) {
            if (lastIndex >= 0) {
                textLines = null;
                System.gc();
                buildMessage();
            }
            checkpointY = checkpointX;
        }

        if (display.isKeyPressed(22)) {
            active = false;
            GameScreen.setSoftKeyLabels(62, 30);
        }
        // page scrolling
        if (active2 == false && textLines != null) {
            if (display.isKeyPressed(16)) {
                lastIndex2++;
                // rows that fit on screen
                int rowsVisible = GameCanvas2.countLines(GameScreen.fonts[0], overlayHeight);
                if (lastIndex2 > (textLines.length - rowsVisible)) {
                    lastIndex2 = (textLines.length - rowsVisible);
                }
            }
            if (display.isKeyPressed(15)) {
                lastIndex2--;
                if (lastIndex2 < 0) {
                    lastIndex2 = 0;
                }
            }
        }
        if (runTimeScript || display.isKeyPressed(21)) {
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
                        dueTime = MainScreen.updateFrame() + 15L * 60L * 1000L;
                    }
                }
            }
        }
    }

    /**
     * Level list of a tab: fire queues the trick action frameSizes[tab * 7 + row] on the player
     * and returns to the action menu, left and right wrap levelIndex through 0..lastRowIndex, and
     * the chosen trick's label is centred on screen. Tier 512 at row 2 gives index 9.
     */
    public final void updateCursorRow(boolean runTimeScript) {
        if (display.isKeyPressed(14)
                || display.isKeyPressed(5)
                || runTimeScript) {
            // the dog does the chosen trick: its sequence
            int idx = (((badgeTier >> 8) - 1) * 7) + levelIndex;
            GameScreen.player.queueNext(frameSizes[idx]);
            animStep = -1;
        }
        boolean redraw = runTimeScript == false;
        if (display.isKeyPressed(17)) {
            levelIndex--;
            if (levelIndex < 0) {
                levelIndex = lastRowIndex;
            }
            redraw = true;
        }
        if (display.isKeyPressed(18)) {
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
            char cstr[] = GameScreen.getLabelChars(txt);
            int tpos = GameScreen.measureText(cstr, 0);
            tpos = tpos >> 1; // half width
            setIconPosition(txt, (GameScreen.screenWidth >> 1) - tpos, GameScreen.screenHeight >> 1, 8);
        }
    }

    /**
     * Tab chooser: fire counts the tricks of the tab unlocked in a row from its first and, with at
     * least one, opens the level list at its top (animStep -8). Left and right move among tabs
     * 256, 512 and 768, choosing by whether each tab's first trick, flag 0, 7 or 14, is unlocked;
     * the tab's title is then centred.
     */
    public final void updateCursorColumn(boolean runTimeScript) {
        boolean redraw = false;

        // triggered by a key or by script
        if (display.isKeyPressed(14)
                || display.isKeyPressed(5)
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
            if (display.isKeyPressed(17)) {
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
            if (display.isKeyPressed(18)) {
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
            char cstr[] = GameScreen.getLabelChars(txt);
            int tpos = GameScreen.measureText(cstr, 0);
            tpos = tpos >> 1; // half width
            setIconPosition(txt, (GameScreen.screenWidth >> 1) - tpos, GameScreen.screenHeight >> 1, 8);

        }

    }

    /**
     * Tab chooser for starting a trick: fire shows the tab's hint, counts the tricks unlocked in a
     * row from the tab's first, at most six, and hands badgeTier | count to game.setMarker, the
     * mode-bits-plus-low-bits form applyKeyCode decodes; item 34 in room 3 is deselected. Worked:
     * tab 512 with flags 7 and 8 unlocked and 9 locked gives 514. Left and right cycle the three
     * tabs freely.
     */
    final public void updateCursorTab(boolean runTimeScript) {
        boolean redraw = false;

        // triggered by a key or by script
        if (display.isKeyPressed(14)
                || display.isKeyPressed(5)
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
            game.setMarker(badgeTier | lastRowIndex);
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
            if (display.isKeyPressed(17)) {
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
            if (display.isKeyPressed(18)) {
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
            char cstr[] = GameScreen.getLabelChars(txt);
            int tpos = GameScreen.measureText(cstr, 0);
            tpos = tpos >> 1; // half width
            setIconPosition(txt, (GameScreen.screenWidth >> 1) - tpos, GameScreen.screenHeight >> 1, 8);
        }

    }

    /**
     * Lets items in room type react to a floor point (cx, cz): an item within dx² + dz² under 800,
     * about 28 units, starts moving with heading approxAngle(dx, dz), flips its direction bit
     * 0x80, or gets a push of 16 from setScale, by category. After reacting it ignores alerts for
     * 10 calls, its attributes counting down by one each call.
     */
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
                                    activateSlot(i, type, 10, ScoreFont.approxAngle(dx, dz));
                                    break;
                                case 31:
                                    activateSlot(i, type, 8, ScoreFont.approxAngle(dx, dz));
                                    break;
                                case 50:
                                    if ((cellGrid[type][i].stateFlags & 0x80) == 0) {
                                        cellGrid[type][i].stateFlags |= 0x80;
                                    } else {
                                        cellGrid[type][i].stateFlags &= ~0x80;
                                    }
                                    activateSlot(i, type, 32, 163);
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
                                    activateSlot(i, type, 1, 163);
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

    /**
     * Advances every item of the room on screen once: moves and bounces the moving kinds, runs the
     * timed kinds, and finally calls updateByTime with the time since each item's stamp, never
     * negative.
     */
    public static final void updateAllSprites() {
        int type = game.frameTarget;
        for (int i = firstIndex[type]; i != -1; i = nextIndex[type][i]) {
            short techId = (short) cellGrid[type][i].typeId;
            long deltaTime = GameScreen.paused - cellGrid[type][i].timeStamp;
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
                // Selected, unhalted items move along the shared heading frameRate at speed
                // queuedAnim: bit 0x80 reverses the motion and bit 0x400 mirrors only the z part.
                // They are kept inside x 48..192 and z 80..200, and touching a bound sets
                // dirChanged for the category rules below.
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
                            // Worked: heading 240 plus 32 is 272, masked to 16.
                            frameRate += 32;
                            frameRate &= 0xff;
                        }
                        // When the countdown activateSlot set runs out, a new heading of frameRate
                        // + randomBelow(21) - 10 is chosen.
                        if (animationStep <= 0) {
                            int angle = (frameRate + ScoreFont.randomBelow(21) - 10) & 0xff;
                            switch (cellGrid[type][i].category) {
                            case 29:
                            case 55:
                            case 56:
                                activateSlot(i, type, 10, angle);
                                break;
                            default:
                                activateSlot(i, type, 8, angle);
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
                            activateSlot(i, type, 32, 163);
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
                            activateSlot(i, type, 1, 163);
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
                    // Each velocity part moves toward zero by scale per update and stops at zero
                    // instead of crossing it.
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
                    // Four seconds after item 26 was stamped selected it is deselected, and item
                    // 28 in room 0 is selected instead.
                    if ((GameScreen.paused - cellGrid[type][i].timeStamp) > 4000) {
                        clearSelected(type, i);
                        int idx = findSlot(0x1c, 0);
                        if (idx != -1) {
                            markSelected(0, idx);
                            game.actionSubState = 0x12;
                        }
                    }
                }
                break;

            case 51:
                // blinks every 500 ms for 4 seconds, then is removed
                long etime = GameScreen.paused - cellGrid[type][i].timeStamp;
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
                // An ambient animation runs on a timer: when none is due and the item has no
                // override frame, the next is set 2000 + randomBelow(8000) ms ahead; when it comes
                // due, one of nine entries of the room's row is drawn at random, and a label other
                // than -1 becomes item 53's idle animation from that room's block.
                if (nextEventTime != 0) {
                    if (nextEventTime < GameScreen.paused) {
                        nextEventTime = 0;
                        int r = 1 + ScoreFont.randomBelow(9);
                        int idx = musicLampFlameFamily[(type * 10) + r];
                        if (idx != -1) {
                            String name = musicLampFlameLabel[idx];
                            int pidx = musicLampFlameFamily[(type * 10)];
                            int displayIndex = blocks[pidx].indexOfName(name);
                            cellFlags2[53][12] = (short) displayIndex;
                            cellFlags2[53][11] = (short) pidx;
                            cellGrid[type][i].timeStamp = GameScreen.paused;
                            targetChanged = true;
                        }
                    }
                } else if (tile.overrideFrame == -1) {
                    nextEventTime = GameScreen.paused + 2000 + ScoreFont.randomBelow(8000);
                }
                if (targetChanged) {
                    deltaTime = 0;
                }
                break;
            }
            cellGrid[type][i].updateByTime(deltaTime);
        }
    }

	public static final byte[] layerOrder = {2, 0, 1, 3, 4, 5};
	public static final short[][] shapeTable = {};
	public static final short[] shapeLookup = {};
	public static ScoreFont fontSmall;
	public static int selectedCell;
	public static int cursorKind;
	public static long idleTicks;
	public static String statusText;
	public static int areaCount;
	public static String[] actionLabels = {"pet", "feed", "drink", "play", "wash"};
	public static int gridY;
	public static boolean inSpecialCell;
	public static int[] levelScores;
	public static ScoreFont fontScore;
	public static ScoreFont[] fontSet;
	public static byte[] tileData;
	public static byte[][] tileLayers;
	public static long nextIdleAnimTime;
	private int stepCount;
	private int waveIndex;
	public boolean selectionActive;
	public int scanOffset;
	public int selectedItem;
	public int selectedPet;
	public boolean levelStarted;

	/**
	 * Title menu frame: plays idle animations on the sprite layer and moves and activates
	 * menuIndex over entries 0 to 7, wrapping at both ends; entry 3 is skipped when no save is
	 * available and entry 5 when there is no extra content.
	 */
	public final void updateTitleMenu()
	{
		String[] idleAnimations = new String[3];
		idleAnimations[0] = "flashingshopsign";
		idleAnimations[1] = "notes";
		idleAnimations[2] = "menuballoon";
		//weighted pick of the idle animation
		int[] animationPicks = new int[9];
		// Nine picks weight the three animations 4, 3 and 2 out of 9.
		animationPicks[0] = 0;
		animationPicks[1] = 0;
		animationPicks[2] = 1;
		animationPicks[3] = 0;
		animationPicks[4] = 1;
		animationPicks[5] = 2;
		animationPicks[6] = 0;
		animationPicks[7] = 2;
		animationPicks[8] = 1;
		boolean animating = bossLayer.advanceFrame();
		// A new idle animation is due 2000 + randomBelow(2000) ms after the layer stops; when it
		// comes due one is chosen from the picks.
		if (nextIdleAnimTime != 0L)
		{
			if (nextIdleAnimTime < System.currentTimeMillis())
			{
				nextIdleAnimTime = 0L;
				int pick = animationPicks[ScoreFont.randomBelow(9)];
				if (pick != -1)
				{
					bossLayer.switchAnimation(idleAnimations[pick]);
				}
			}
		}
		else if (!animating)
		{
			nextIdleAnimTime = System.currentTimeMillis() + 2000 + ScoreFont.randomBelow(2000);
		}
		if (display.isKeyPressed(17))
		{
			menuIndex--;
			if (!display.isSaveAvailable() && menuIndex == 3)
			{
				menuIndex--;
			}
			if (!GameCanvas2.hasExtraContent() && menuIndex == 5)
			{
				menuIndex--;
			}
			if (menuIndex < 0)
			{
				menuIndex = 7;
			}
		}
		if (display.isKeyPressed(18))
		{
			menuIndex++;
			if (!display.isSaveAvailable() && menuIndex == 3)
			{
				menuIndex++;
			}
			if (!GameCanvas2.hasExtraContent() && menuIndex == 5)
			{
				menuIndex++;
			}
			if (menuIndex > 7)
			{
				menuIndex = 0;
			}
		}
		if (display.isKeyPressed(21) || display.isKeyPressed(5) || display.isKeyPressed(14))
		{
			// Entries 0 and 1 start play in rooms 0 and 3 with game types 0 and 1; entry 1 also
			// sets a level timer 60 s ahead and sets items 35 and 36 selected or ready by
			// game.flipActive. Entry 2 opens room 6 with dragStartX 2, and entries 3 to 7 open
			// pages of another state.
			switch (menuIndex)
			{
			case 0:
				dragStartX = 0;
				game.frameTarget = 0;
				GameScreen.setNextScreen(20);
				game.currentArea = 0;
				game.prevDir = 0;
				game.destDir = 0;
				game.gameType = 0;
				animStep = -3;
				game.setCurrent(62);
				game.startLevel();
				levelStarted = true;
				break;
			case 1:
				{
					game.startLevel();
					dragStartX = 0;
					game.frameTarget = 3;
					GameScreen.setNextScreen(20);
					game.currentArea = 3;
					game.prevDir = 3;
					game.destDir = 3;
					game.gameType = 1;
					animStep = -3;
					game.setCurrent(62);
					game.levelTimeB = GameScreen.paused + 60000L;
					int firstSwitch = findAnySlot(36);
					if (firstSwitch != -1)
					{
						if (!game.flipActive)
						{
							cellGrid[3][firstSwitch].stateFlags &= ~2;
							cellGrid[3][firstSwitch].stateFlags |= 1;
						}
						else
						{
							cellGrid[3][firstSwitch].stateFlags |= 2;
							cellGrid[3][firstSwitch].stateFlags &= ~1;
						}
					}
					int secondSwitch = findAnySlot(35);
					if (secondSwitch != -1)
					{
						if (!game.flipActive)
						{
							cellGrid[3][secondSwitch].stateFlags &= ~2;
							cellGrid[3][secondSwitch].stateFlags |= 1;
						}
						else
						{
							cellGrid[3][secondSwitch].stateFlags |= 2;
							cellGrid[3][secondSwitch].stateFlags &= ~1;
						}
					}
					levelStarted = true;
					return;
				}
			case 2:
				dragStartX = 2;
				game.frameTarget = 6;
				GameScreen.setNextScreen(29);
				return;
			case 3:
				display.replaceState(3);
				display.prevState = GameCanvas2.PAGE_ONLINE;
				return;
			case 4:
				display.replaceState(3);
				display.prevState = GameCanvas2.PAGE_OPTIONS;
				return;
			case 5:
				display.replaceState(3);
				display.prevState = GameCanvas2.PAGE_MORE;
				return;
			case 6:
				display.replaceState(3);
				display.prevState = GameCanvas2.PAGE_HELP;
				return;
			case 7:
				display.replaceState(3);
				display.prevState = GameCanvas2.PAGE_ABOUT;
				return;
			default:
				break;
			}
		}
	}

	//key codes: 15 up, 16 down, 17 left, 18 right, 14 and 5 fire, 21 and 22 soft keys
	public final void updateMapState()
	{
		// Room-screen input for one frame, split by subState: 2 runs the item board, 3 the buy
		// prompt for item 38, and anything else is reset to 0 and handled by animStep. idleTicks
		// counts time since the last fire press or selection move.
		idleTicks += GameScreen.deltaTime;
		if (display.isKeyPressed(14) || display.isKeyPressed(5))
		{
			idleTicks = 0L;
		}
		if (subState != 2)
		{
			if (subState != 3)
			{
				subState = 0;
				// The left soft key moves marker item 51: it is removed from another room if
				// there, or added here when absent; updateAllSprites blinks it and removes it
				// after four seconds.
				if (subState != 2 && dragStartX != 2 && !display.hasNextMessage && display.isKeyPressed(21))
				{
					int slot = findAnySlot(51);
					if (slot != -1 && lastSlot != game.frameTarget)
					{
						unlinkEntry(slot, lastSlot);
					}
					if (slot == -1)
					{
						addEntry(game.frameTarget, 51, 50, 50, 0, 522, GameScreen.paused);
						game.markDone();
					}
					idleTicks = 0L;
					display.setKeyState(2, 1);
				}
				switch (animStep)
				{
				case -8:
					if (!game.hasDistinctTarget() && game.dirty2)
					{
						if (lastRowIndex > 0)
						{
							updateCursorRow(false);
							if (display.isKeyPressed(15))
							{
								seekVertical(game.screenX, game.screenY, true);
							}
							if (display.isKeyPressed(16))
							{
								seekVertical(game.screenX, game.screenY, false);
								return;
							}
							break;
						}
						updateCursorRow(true);
						return;
					}
					animStep = 0;
					return;
				case -7:
					if (!game.hasDistinctTarget() && game.dirty2)
					{
						if (rowCount > 1 && bonusCount > 1)
						{
							updateCursorColumn(false);
							if (display.isKeyPressed(15))
							{
								seekVertical(game.screenX, game.screenY, true);
							}
							if (display.isKeyPressed(16))
							{
								seekVertical(game.screenX, game.screenY, false);
								return;
							}
							break;
						}
						updateCursorColumn(true);
						return;
					}
					animStep = 0;
					return;
				case -6:
					if (rowCount > 1)
					{
						updateCursorTab(false);
						if (!display.hasNextMessage)
						{
							if (display.isKeyPressed(15))
							{
								seekVertical(cellGrid[game.frameTarget][cellIndex].offsetX, cellGrid[game.frameTarget][cellIndex].offsetY, true);
							}
							if (display.isKeyPressed(16))
							{
								seekVertical(cellGrid[game.frameTarget][cellIndex].offsetX, cellGrid[game.frameTarget][cellIndex].offsetY, false);
								return;
							}
						}
						break;
					}
					updateCursorTab(true);
					return;
				case -5:
				case -4:
				case -3:
					// After a room change the selection restarts on the new room's first ready
					// item, unless the dog went along (dragDelta 4), which returns to the dog's
					// action menu.
					if (dragDelta != 4)
					{
						refreshSelection();
						placeCursorIcon();
						return;
					}
					selectionActive = false;
					animStep = -1;
					return;
				case -2:
					// Any key ends the wait by pressing item 45 in the room; if the room on screen
					// is not the dog's, the view returns to the dog's room and item 45 is pressed
					// there.
					if (display.isKeyPressed(14) || display.isKeyPressed(5) || display.isKeyPressed(15) || display.isKeyPressed(16) || display.isKeyPressed(17)
							|| display.isKeyPressed(18) || display.isKeyPressed(0) || display.isKeyPressed(1) || display.isKeyPressed(2) || display.isKeyPressed(3)
							|| display.isKeyPressed(4) || display.isKeyPressed(5) || display.isKeyPressed(6) || display.isKeyPressed(7) || display.isKeyPressed(8)
							|| display.isKeyPressed(9) || display.isKeyPressed(10) || display.isKeyPressed(11))
					{
						int index = findSlot(45, game.frameTarget);
						if (index != -1)
						{
							cellIndex = index;
							handleCell(cellIndex, game.frameTarget);
						}
					}
					if (game.frameTarget != game.currentArea)
					{
						GameScreen.setNextScreen(20);
						game.frameTarget = game.currentArea;
						int index = findSlot(45, game.frameTarget);
						if (index != -1)
						{
							cellIndex = index;
							handleCell(cellIndex, game.frameTarget);
						}
						int targetIndex = findSlot(45, game.frameTarget);
						if (targetIndex != -1)
						{
							cellIndex = targetIndex;
							handleCell(cellIndex, game.frameTarget);
						}
					}
					break;
				case -1:
					// Dog action menu: holding fire starts the action of the current group
					// (dragDelta 4, 1, 2 or 3) or opens the tab chooser for group 4, and if
					// handleKeyPress refuses, dragDelta returns to 0; releasing fire ends the
					// action except for 4. Left and right move among groups 1, 2, 4, 13 and 24,
					// reaching 4 only when a tab's first trick is unlocked; the hand sprite and
					// label follow the dog.
					if (!game.hasDistinctTarget() && game.dirty2)
					{
						selection:
						{
							if (game.actionId != 25)
							{
								int previousDelta = dragDelta;
								if (!display.isKeyDown(14) && !display.isKeyDown(5))
								{
									if (dragDelta != 4)
									{
										dragDelta = 0;
									}
									actionHeld = false;
								}
								else if (!actionHeld)
								{
									actionHeld = true;
									switch (game.groupIndex)
									{
									case 1:
										dragDelta = 4;
										break;
									case 2:
										dragDelta = 1;
										break;
									case 4:
										animStep = -7;
										break selection;
									case 13:
										dragDelta = 2;
										break;
									case 24:
										dragDelta = 3;
										break;
									default:
										break;
									}
									if (!game.handleKeyPress(dragDelta))
									{
										dragDelta = 0;
									}
								}
								if (display.isKeyPressed(17))
								{
									actionHeld = false;
									if (dragDelta == 0)
									{
										switch (game.groupIndex)
										{
										case 1:
											game.groupIndex = 24;
											break;
										case 2:
											game.groupIndex = 1;
											break;
										case 4:
											game.groupIndex = 2;
											break;
										case 13:
											{
												boolean shopping = false;
												scanOffset = 0;
												for (int flag = 0; flag < unlockedFlags.length; flag += 7)
												{
													scanOffset += 256;
													if (unlockedFlags[flag])
													{
														shopping = true;
														break;
													}
												}
												if (!shopping)
												{
													game.groupIndex = 2;
													break;
												}
												game.groupIndex = 4;
												break;
											}
										case 24:
											game.groupIndex = 13;
											break;
										default:
											break;
										}
									}
								}
								if (display.isKeyPressed(18))
								{
									actionHeld = false;
									if (dragDelta == 0)
									{
										switch (game.groupIndex)
										{
										case 1:
											{
												scanOffset = 0;
												boolean shopping = false;
												for (int flag = 0; flag < unlockedFlags.length; flag += 7)
												{
													scanOffset += 256;
													if (unlockedFlags[flag])
													{
														shopping = true;
														break;
													}
												}
												if (shopping)
												{
													game.groupIndex = 4;
													break;
												}
												game.groupIndex = 2;
												break;
											}
										case 2:
											game.groupIndex = 13;
											break;
										case 4:
											game.groupIndex = 2;
											break;
										case 13:
											game.groupIndex = 24;
											break;
										case 24:
											game.groupIndex = 1;
											break;
										default:
											break;
										}
									}
								}
								if (game.frameTarget == game.currentArea)
								{
									int labelId = -1;
									switch (game.groupIndex)
									{
									case 1:
										if (game.actionId != 25)
										{
											labelId = 63;
											if (dragDelta == 4)
											{
												labelId = 64;
											}
											break;
										}
										labelId = -1;
										break;
									case 2:
										labelId = 57;
										break;
									case 4:
										labelId = 60;
										break;
									case 13:
										labelId = 58;
										break;
									case 24:
										labelId = 59;
										break;
									default:
										break;
									}
									game.computeAnchorY(game.groupIndex);
									int fx = game.slotX;
									int fy = game.moveCount;
									if (previousDelta != dragDelta)
									{
										cursor2.reset();
										cursor2.setAnimation(actionLabels[dragDelta]);
									}
									cursor2.setAnchor(fx, fy);
									cursor2.advanceFrame();
									setIconPosition(labelId, fx, fy - GameScreen.fonts[0].fixedWidth - 12, 8);
								}
							}
							else
							{
								game.computeAnchorY(game.groupIndex);
								cursor2.setAnchor(game.slotX, game.moveCount);
								cursor2.advanceFrame();
							}
						}
						// While the dog goes along (dragDelta 4), left and right select the room's
						// arrow items 47 and 48 instead of moving the selection.
						if (dragDelta == 4)
						{
							if (display.isKeyPressed(17))
							{
								int index = findSlot(47, game.frameTarget);
								if (index != -1)
								{
									cellIndex = index;
									placeCursorIcon();
								}
							}
							if (display.isKeyPressed(18))
							{
								int index = findSlot(48, game.frameTarget);
								if (index != -1)
								{
									cellIndex = index;
									placeCursorIcon();
									return;
								}
							}
							break;
						}
						if (display.isKeyPressed(15) && !actionHeld)
						{
							seekVertical(game.screenX, game.screenY, true);
						}
						if (display.isKeyPressed(16) && !actionHeld)
						{
							seekVertical(game.screenX, game.screenY, false);
							return;
						}
						break;
					}
					animStep = 0;
					return;
				case 0:
					refreshSelection();
					placeCursorIcon();
					return;
				// Item selected: arrows move to the nearest ready item that way, or to the dog
				// when it is nearer, and fire acts on the item through handleCell, keeping the
				// slot it returns. While the dog goes along, pressing back from an arrow item
				// returns to the action menu.
				case 1:
					placeCursorIcon();
					if (dragDelta != 4)
					{
						if (display.isKeyPressed(17))
						{
							seekHorizontal(cellGrid[game.frameTarget][cellIndex].offsetX, cellGrid[game.frameTarget][cellIndex].offsetY, true);
						}
						if (display.isKeyPressed(18))
						{
							seekHorizontal(cellGrid[game.frameTarget][cellIndex].offsetX, cellGrid[game.frameTarget][cellIndex].offsetY, false);
						}
						if (display.isKeyPressed(15))
						{
							seekVertical(cellGrid[game.frameTarget][cellIndex].offsetX, cellGrid[game.frameTarget][cellIndex].offsetY, true);
						}
						if (display.isKeyPressed(16))
						{
							seekVertical(cellGrid[game.frameTarget][cellIndex].offsetX, cellGrid[game.frameTarget][cellIndex].offsetY, false);
						}
					}
					else
					{
						if (display.isKeyPressed(17) && findSlot(48, game.frameTarget) == cellIndex)
						{
							selectionActive = false;
							animStep = -1;
						}
						if (display.isKeyPressed(18) && findSlot(47, game.frameTarget) == cellIndex)
						{
							selectionActive = false;
							animStep = -1;
						}
					}
					if (!display.isKeyPressed(14) && !display.isKeyPressed(5))
					{
						break;
					}
					cellIndex = handleCell(cellIndex, game.frameTarget);
					return;
				// Dog selected: arrows move from the dog's position to items, and fire opens the
				// action menu.
				case 2:
					if (!game.hasDistinctTarget() && game.dirty2)
					{
						game.computeHome();
						if (display.isKeyPressed(17))
						{
							seekHorizontal(game.screenX, game.screenY, true);
						}
						if (display.isKeyPressed(18))
						{
							seekHorizontal(game.screenX, game.screenY, false);
						}
						if (display.isKeyPressed(15))
						{
							seekVertical(game.screenX, game.screenY, true);
						}
						if (display.isKeyPressed(16))
						{
							seekVertical(game.screenX, game.screenY, false);
						}
						if (!display.isKeyPressed(14) && !display.isKeyPressed(5))
						{
							break;
						}
						selectionActive = false;
						animStep = -1;
						return;
					}
					animStep = 0;
					return;
				default:
					break;
				}
			}
			else
			{
				//buy for 6 coins
				if (display.isKeyPressed(21))
				{
					// Paying adds item 38 at x 192, z 192 and clears item 37's ready bit so it
					// cannot be pressed again; too small a balance shows message 108 with the
					// balance. Either way the dialog closes and subState returns to 0.
					if (GameScreen.secondsElapsed >= 6)
					{
						GameScreen.secondsElapsed -= 6;
						addEntry(game.frameTarget, 38, 192, 0, 192, 6, System.currentTimeMillis());
						int index = findSlot(37, game.frameTarget);
						cellGrid[game.frameTarget][index].stateFlags &= ~1;
						animStep = 0;
					}
					else
					{
						MainScreen.enqueueMessage(108, new char[][]{Integer.toString(GameScreen.secondsElapsed).toCharArray()}, null);
					}
					display.clearDialog();
					GameScreen.setSoftKeyLabels(62, 30);
					subState = 0;
				}
				if (display.isKeyPressed(22))
				{
					display.clearDialog();
					GameScreen.setSoftKeyLabels(62, 30);
					subState = 0;
					return;
				}
			}
		}
		else
		{
			// Item board: fire acts on the cell under the cursor, back closes, and the arrows move
			// the cursor; the soft keys are then set for the cell under the cursor.
			setIconPosition(-1, 0, 0, 8);
			if (dragStartX != 2) {}
			// start is the first column of the cursor's row within the page, 0 or 3.
			int start = cursorCol / cameraY * cameraY;
			if (display.isKeyPressed(14) || display.isKeyPressed(5) || display.isKeyPressed(21))
			{
				int cell = cursorRow * cellsPerPage + cursorCol;
				int index;
				short ref;
				if (cursorCol != -1)
				{
					if (cell < cellCount)
					{
						index = cellTypes[cell];
						ref = cellRefs[cell];
					}
					else
					{
						ref = 0;
						index = 0;
					}
				}
				else
				{
					index = levelBase;
					ref = 0;
				}
				switch (index)
				{
				// Types 1 and 2 outside the shop give room 0's items 27 and 28 their new content
				// from the cell: the entry is emptied and the item selected. In the shop they open
				// the price prompt instead.
				case 1:
					GameScene.soundOn = false;
					if (dragStartX == 2)
					{
						selectedCell = cell;
						subState = 1;
						showPrompt(2);
						break;
					}
					slotData[0][cursorCol * 4 + 0] = -1;
					slotData[0][cursorCol * 4 + 1] = 0;
					slotData[0][cursorCol * 4 + 3] = 0;
					markSelected(0, findSlot(27, 0));
					game.bonusId = ref;
					subState = 1;
					GameScreen.setSoftKeyLabels(62, 30);
					return;
				case 2:
					GameScene.soundOn = false;
					if (dragStartX == 2)
					{
						selectedCell = cell;
						subState = 1;
						showPrompt(2);
						break;
					}
					slotData[0][cursorCol * 4 + 0] = -1;
					slotData[0][cursorCol * 4 + 1] = 0;
					slotData[0][cursorCol * 4 + 3] = 0;
					markSelected(0, findSlot(28, 0));
					game.baseAction = ref;
					subState = 1;
					GameScreen.setSoftKeyLabels(62, 30);
					return;
				// Type 7 in a room board places the item: one placed item is first taken back by
				// activateFirst, then the item is added at x 100 (items 6, 7 and 56 at height
				// 196), item 54 fills the dog's levels instead, and the entry is emptied. In the
				// shop it opens prompt 3 for an item already owned, else prompt 2.
				case 7:
					{
						GameScene.soundOn = false;
						selectedCell = cell;
						if (dragStartX == 2)
						{
							if (bestScore == 8 && inSpecialCell)
							{
								showPrompt(3);
							}
							else
							{
								showPrompt(2);
							}
							subState = 1;
							break;
						}
						activateFirst(game.frameTarget);
						short itemType = slotData[game.frameTarget][cell * 4 + 2];
						if (itemType == 6)
						{
							addEntry(game.frameTarget, itemType, 100, 196, 110, 7, GameScreen.paused);
						}
						else if (itemType == 7)
						{
							addEntry(game.frameTarget, itemType, 100, 196, 110, 1031, GameScreen.paused);
						}
						else if (itemType == 54)
						{
							game.setFullLevels();
							display.setKeyState(5, 1);
						}
						else if (itemType == 56)
						{
							addEntry(game.frameTarget, 6, 100, 196, 110, 7, GameScreen.paused);
							display.setKeyState(5, 1);
						}
						else
						{
							addEntry(game.frameTarget, itemType, 100, 0, 110, 7, GameScreen.paused);
						}
						slotData[game.frameTarget][cell * 4 + 0] = -1;
						slotData[game.frameTarget][cell * 4 + 1] = 0;
						slotData[game.frameTarget][cell * 4 + 3] = 0;
						subState = 1;
						GameScreen.setSoftKeyLabels(62, 30);
						return;
					}
				default:
					break;
				}
			}
			// Back leaves a room board at once and a shop board (levelBase 10) through prompt 0.
			if (display.isKeyPressed(22))
			{
				GameScene.soundOn = false;
				switch (levelBase)
				{
				case 3:
				case 4:
				case 5:
				case 9:
					GameScreen.setSoftKeyLabels(62, 30);
					subState = 1;
					return;
				case 10:
					subState = 1;
					showPrompt(0);
					return;
				default:
					break;
				}
			}
			// Worked with 3 columns: left from column 3 (start 3) turns to the previous page and
			// wraps to column 5; from column 0 it turns to the previous page, wrapping from the
			// first to the last, and lands on column 2.
			if (display.isKeyPressed(17))
			{
				if (cursorCol % cameraY == 0)
				{
					cursorRow--;
					if (cursorRow < 0)
					{
						cursorRow = gridRows - 1;
					}
				}
				cursorCol--;
				if (cursorCol < start)
				{
					cursorCol += cameraY;
					if (cursorCol >= cellsPerPage)
					{
						cursorCol = cellsPerPage - 1;
					}
				}
			}
			// Right mirrors this: from column 2 the next page starts and the cursor wraps to
			// column 0.
			if (display.isKeyPressed(18))
			{
				if (cursorCol % cameraY == cameraY - 1)
				{
					cursorRow++;
					if (cursorRow >= gridRows)
					{
						cursorRow = 0;
					}
				}
				cursorCol++;
				if (cursorCol >= cellsPerPage)
				{
					cursorCol = start;
				}
				if (cursorCol >= start + cameraY)
				{
					cursorCol -= cameraY;
				}
			}
			if (display.isKeyPressed(15))
			{
				// Up and down swap between the page's two rows, so column 1 becomes 4 and back.
				cursorCol = (cursorCol - cameraY + cellsPerPage) % cellsPerPage;
			}
			if (display.isKeyPressed(16))
			{
				cursorCol = (cursorCol + cameraY) % cellsPerPage;
			}
			int row = cursorCol / cameraY;
			int gridX2 = row * cameraY;
			int px = (cursorCol - gridX2) * (cellWidth + cellSpacing) + cellSpacing + gridX;
			int py = row * cellHeight + hintIndex + bestLevel;
			setFocus(5, px + (cellWidth >> 1), py + (cellHeight >> 1));
			// The soft keys offer an action only on a filled cell; in the shop they also show
			// whether the item is owned and set inSpecialCell for the prompt.
			if (dragStartX == 0 || dragStartX == 0 || dragStartX == 2 && gameMode == 1)
			{
				int index = cursorRow * cellsPerPage + cursorCol;
				if (index < cellCount)
				{
					if (cellTypes[index] != 0)
					{
						if (bestScore == 8)
						{
							short type = slotData[8][index * 4 + 2];
							int category;
							if (type <= 9)
							{
								category = 2;
							}
							else
							{
								category = 4;
							}
							boolean in;
							if (findTypeSlot(category, type) == -1 && findSlot(type, category) == -1)
							{
								in = false;
							}
							else
							{
								in = true;
							}
							if (!in)
							{
								inSpecialCell = false;
								GameScreen.setSoftKeyLabels(105, GameScreen.noneCode);
								return;
							}
							inSpecialCell = true;
							GameScreen.setSoftKeyLabels(106, GameScreen.noneCode);
							return;
						}
						if (bestScore != 7 && bestScore != 6)
						{
							GameScreen.setSoftKeyLabels(171, 13);
							return;
						}
						GameScreen.setSoftKeyLabels(105, GameScreen.noneCode);
						return;
					}
					if (dragStartX == 2)
					{
						GameScreen.setSoftKeyLabels(GameScreen.anyCode, GameScreen.noneCode);
						return;
					}
					GameScreen.setSoftKeyLabels(GameScreen.anyCode, 13);
					return;
				}
				if (dragStartX == 2)
				{
					GameScreen.setSoftKeyLabels(GameScreen.anyCode, GameScreen.noneCode);
					return;
				}
				GameScreen.setSoftKeyLabels(GameScreen.anyCode, 13);
				return;
			}
		}
	}

   public static final int[] valueTable = {};
   public static ScoreFont timerFont;
   public static Sprite currentCell;
   public static ScoreFont foodSprites;
   public static byte[] levelBytes;
   private int tIndex;
   private long timerMillis;
   private boolean finished;
   private boolean pauseHeld;
   private int doorCount;
   private long freezeUntil;
   // four ints per item: x, y, frame offset, flags
   private int offset;
   public int brightness;
   public int rightCount;

    /**
     * Draws trick item index unless it is taken (bit 1). In mode 256 odd items shift right by
     * screenCenter and all shift left by 20% of the width less half the frame; in mode 768 a zero
     * brightness hides even items and a zero rightCount odd ones. Flag bits pick frame 8, 4 or 0,
     * plus column 2 in mode 768, and y counts up from the screen bottom.
     */
    private void drawItem(Graphics graphics, int index) {
        if (index < this.itemCount && (this.cellAngles[(index * 4) + 3] & 1) == 0) {
            boolean cancel = false;
            int x = this.cellAngles[(index * 4) + 0] >> 12;
            int yOffset = this.cellAngles[(index * 4) + 1];
            if (this.mode == 256 && (index & 1) != 0) {
                x += GameScreen.screenCenter;
            }
            if (this.mode == 256) {
                cancel = isBlocked() && index == this.currentIndex + 2;
            }
            if (this.mode == 512) {
                cancel = index == this.cellRow;
            }
            if (this.mode == 768 && (this.doorCount & 2) != 0 && this.freezeUntil - 2000 < MainScreen.updateFrame()) {
                cancel = index == this.currentIndex;
            }
            if (this.mode == 768 && ((index & 1) == 0 ? this.brightness : this.rightCount) == 0) {
                return;
            }
            // A flagged target is hidden in the off half of a 250 ms blink while the trick runs
            // without a dialog and no timer of isTimerExpired is running.
            if ((this.fireCooldown == 1 && !this.dialogOpen) && cancel && !isTimerExpired() && isBlinkOn(250)) {
                return;
            }
            // While a dialog is open the current item is lifted by offset.
            if (index == this.currentIndex && this.fireCooldown == 1 && this.dialogOpen) {
                yOffset += this.offset;
            }
            int frame = (this.cellAngles[(index * 4) + 3] & 8) != 0 ? 8 : (this.cellAngles[(index * 4) + 3] & 4) != 0 ? 4 : 0;
            if (this.mode == 768) {
                frame += this.cellAngles[(index * 4) + 2];
            }
            int height = yOffset >> 12;
            int shift = 0;
            if (this.mode == 256) {
                shift = ((GameScreen.screenWidth * 20) / 100) - (arrowSet.getWidth(frame) / 2);
            }
            int y = GameScreen.screenHeight - height;
            arrowSet.drawFrame(graphics, frame, x - shift, y, 2);
        }
    }

    /**
     * During a running trick in phase 103 draws the items below currentIndex modulo itemCount,
     * then the next two and the current item on top; with pauseHeld it also shows selector frame
     * 33 when a match is possible, blinking while it would be close. The clock is drawn in the
     * corner as minutes, seconds and hundredths.
     */
    public final void drawTimer(Graphics graphics) {
        if (game.phase == 103 && this.fireCooldown == 1 && !this.finished) {
            int visible = this.currentIndex % this.itemCount;
            for (int i = 0; i < visible; ++i) {
                drawItem(graphics, i);
            }
            drawItem(graphics, this.currentIndex + 1);
            drawItem(graphics, this.currentIndex + 2);
            drawItem(graphics, this.currentIndex);
            if (this.pauseHeld) {
                boolean canMatchFar = false;
                boolean blocked = false;
                if (this.mode == 768) {
                    for (int i = 0; i < this.itemCount - 1; ++i) {
                        this.cellRow = i;
                        if (canMatchFar()) {
                            canMatchFar = true;
                        }
                        if (isBlocked()) {
                            blocked = true;
                        }
                    }
                } else {
                    canMatchFar = canMatchFar();
                    blocked = isBlocked();
                }
                if (isBlinkOn(500) && blocked || canMatchFar && !blocked) {
                    game.targetId = 33;
                    drawSelector(graphics);
                } else {
                    game.targetId = -2;
                    drawSelector(graphics);
                }
            }
        }
        if (this.fireCooldown >= 1) {
            String text = "";
            arrowSet.drawFrame(graphics, 34, GameScreen.screenWidth, 0, 8);
            int textX = ((GameScreen.screenWidth - arrowSet.getWidth(34)) + 8);
            // Worked: 65432 ms left gives 1 minute, 5 seconds and 43 hundredths, shown as 1:05:43.
            int millis = (int) this.timerMillis;
            int hundredths = millis * 100 / 1000 % 100;
            int totalSeconds = millis / 1000;
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            boolean showFull = true;
            if (showFull) {
                text = text + minutes + ":";
            }
            if (seconds < 10) {
                text += "0";
            }
            String timeText = text + seconds;
            if (showFull) {
                timeText += ":";
                if (hundredths < 10) {
                    timeText += "0";
                }
                timeText += hundredths;
            }
            if (timeText != null) {
                GameScreen.drawTextKeyed(graphics, timeText.toCharArray(), 2, textX, 20, GameScreen.charWidth('0', 2) + 1, ':');
            }
        }
    }

    // Moves the selection to the nearest active cell above (up) or below (!up) the given point.
    private void seekVertical(int x, int y, boolean up) {
        // Among ready items above or below y, the smallest weightedDistance wins; the dog's anchor
        // wins instead when the dog is in this room, on the same side and nearer. With no item on
        // that side the dog is taken if it qualifies, otherwise the selection stays.
        int page = game.frameTarget;
        int bestDistance = 0;
        int best = -1;
        for (int i = 0; i < cellGrid[page].length; ++i) {
            if (cellGrid[page][i].typeId != -1 && (cellGrid[page][i].stateFlags & 0x1) != 0x0 && ((up && cellGrid[page][i].offsetY < y) || (!up && cellGrid[page][i].offsetY > y))) {
                int distance = weightedDistance(x, y, cellGrid[page][i].offsetX, cellGrid[page][i].offsetY);
                if (best == -1 || distance < bestDistance) {
                    bestDistance = distance;
                    best = i;
                }
            }
        }
        if (best != -1) {
            if (game.frameTarget == game.currentArea && ((up && game.anchorY < y) || (!up && game.anchorY > y)) && weightedDistance(x, y, game.anchorX, game.anchorY) < weightedDistance(x, y, cellGrid[game.frameTarget][best].offsetX, cellGrid[game.frameTarget][best].offsetY)) {
                focusCursor();
            } else {
                selectedCell = best;
                focusCell();
            }
        } else if (game.frameTarget == game.currentArea && ((up && game.anchorY < y) || (!up && game.anchorY > y))) {
            focusCursor();
        }
        idleTicks = 0L;
    }

    // Moves the selection to the nearest active cell left (left) or right (!left) of the given point.
    private void seekHorizontal(int x, int y, boolean left) {
        // Same search by angleDistance among ready items left or right of x, with the same
        // fall-back to the dog.
        int best = -1;
        int page = game.frameTarget;
        int bestDistance = 0;
        for (int i = 0; i < cellGrid[page].length; ++i) {
            if (cellGrid[page][i].typeId != -1 && (cellGrid[page][i].stateFlags & 0x1) != 0x0 && ((left && cellGrid[page][i].offsetX < x) || (!left && cellGrid[page][i].offsetX > x))) {
                int distance = angleDistance(x, y, cellGrid[page][i].offsetX, cellGrid[page][i].offsetY);
                if (best == -1 || distance < bestDistance) {
                    best = i;
                    bestDistance = distance;
                }
            }
        }
        if (best != -1) {
            if (game.frameTarget == game.currentArea && ((left && game.anchorX < x) || (!left && game.anchorX > x)) && angleDistance(x, y, game.anchorX, game.anchorY) < angleDistance(x, y, cellGrid[game.frameTarget][best].offsetX, cellGrid[game.frameTarget][best].offsetY)) {
                focusCursor();
            } else {
                selectedCell = best;
                focusCell();
            }
        } else if (game.frameTarget == game.currentArea && ((left && game.anchorX < x) || (!left && game.anchorX > x))) {
            focusCursor();
        }
        idleTicks = 0L;
    }

    public static int activeCount;
    public static boolean altMode;
    public static boolean badgeOneAwarded;
    public static int touchY;
    // the string ids of the rooms' names, by room
    public static int[] roomLabels = {14, 15, 16, 17, 18, 19, 20};
    // the two rings of rooms in emptyBytes: the first ring's length, then the second's
    public static int[] helpLabelIndices = {3, 3};

    public final void setMuted(boolean muted) {
        display.setMusicFlag(!muted);
    }

    public final void setFast(boolean fast) {
        GameScreen.timeScale = fast ? 500 : 3;
    }

    // the queued command is taken: its bubble goes
    public final void acceptQueued() {
        this.deadline = 0L;
    }

    // the selection goes to the dog
    private void focusCursor() {
        cellIndex = -1;
        animStep = 2;
    }

    // the selection goes to selectedCell
    private void focusCell() {
        cellIndex = selectedCell;
        placeCursorIcon();
    }

    private void resetLayout() {
        display.inputText = new char[0];
    }

    private void initMenu() {
        GameScreen.setSoftKeyLabels(12, 13);
    }

    // a trick's items from a layout table: four ints per row (x, y in pixels of 240x320, speed, flags),
    // the rows repeated for count items; the ring turns as the level sets; four seconds an item
    private void loadLayout(int[] table, int count, int pathIndex, boolean keep) {
        this.itemCount = count;
        this.cellAngles = new int[count * 4];
        for (int i = 0; i < count; i++) {
            // Rows repeat when count exceeds the table, so with 3 rows item 4 uses row 1.
            // Positions scale from a 240x320 design, so x 60 on a 176-wide screen becomes 44,
            // before the shift into fixed point; speed is the table value times 40.
            int row = i % (table.length / 4) * 4;
            this.cellAngles[i * 4 + 0] = table[row] * GameScreen.screenWidth / 240 << 12;
            this.cellAngles[i * 4 + 1] = table[row + 1] * GameScreen.screenHeight / 320 << 12;
            this.cellAngles[i * 4 + 2] = this.mode == 768 ? 0 : table[row + 2] * 40 << 12;
            this.cellAngles[i * 4 + 3] = table[row + 3];
        }
        // pathIndex 0 makes setDirection take its default speeds.
        setDirection(pathIndex - 1);
        this.currentIndex = 0;
        this.cellRow = 1;
        this.cursorX = this.difficulty2 & 0xff;
        this.attackCombo = 0;
        this.offsetX = GameScreen.screenWidth / 6 << 12;
        this.timerMillis = count * 4000L;
        this.brightness = this.rightCount = 1;
        this.finished = false;
        // fireCooldown 2 keeps updateLevel idle until another value is set, such as beginPhase's
        // 3.
        this.fireCooldown = 2;
    }

    // one frame of a trick: once the dog stands ready (3) the time runs; the ring turns or the
    // current item moves; fire on its target takes it (near: 2, far: 1; a miss only loses time);
    // it ends when every target is taken (the score, a record, a trick learned) or the time is up
    public final void updateLevel() {
        // A hit in mode 256 adds 2 when canMatchNear also holds, else 1, sets bit 8 on item
        // currentIndex + 2 and moves currentIndex on; in the other modes it sets bit 1 on item
        // cellRow, and cellRow moves to the next free item.
        if (this.fireCooldown == 2) {
            return;
        }
        this.fireCooldown = 1;
        this.timerMillis -= display.getElapsedMillis();
        if (this.mode == 512) {
            updateRing();
        } else if (this.mode == 256) {
            bounceEdges(this.currentIndex);
        } else {
            int x = this.cellAngles[this.currentIndex * 4] + scaleByWorld(this.offsetX);
            if (x < 0 || x > GameScreen.screenWidth << 12) {
                this.offsetX = -this.offsetX;
            }
            this.cellAngles[this.currentIndex * 4] = x;
        }
        if (display.isKeyPressed(14) || display.isKeyPressed(5)) {
            // Mode 768 tries cellRow as it stands, then 1, 2 and on up to itemCount - 1, stopping
            // at the first that matches.
            for (int i = 0; this.mode == 768 && i < this.itemCount - 1 && !canMatchFar(); i++) {
                this.cellRow = i + 1;
            }
            if (canMatchFar()) {
                this.attackCombo += canMatchNear() ? 2 : 1;
                this.cellAngles[(this.mode == 256 ? this.currentIndex + 2 : this.cellRow) * 4 + 3] |= this.mode == 256 ? 8 : 1;
                this.currentIndex += this.mode == 256 ? 1 : 0;
                this.cellRow = nextFreeSlot(0);
            }
        }
        boolean won = this.mode == 256 ? this.currentIndex + 2 >= this.itemCount : this.cellRow >= this.itemCount;
        if (won || this.timerMillis <= 0) {
            this.finished = true;
            this.fireCooldown = 4;
            game.setPhase(0);
            if (!won) {
                MainScreen.enqueueMessage(98, null, "/pi.png");
                return;
            }
            this.elapsedMillis = this.timerMillis;
            GameScreen.lastScore = checkHighScore();
            // The trick learned is flag tab * 7 + level, so mode 512 level 2 sets flag 9.
            int learned = ((this.mode >> 8) - 1) * 7 + this.cursorX;
            if (!unlockedFlags[learned]) {
                unlockedFlags[learned] = true;
                MainScreen.enqueueMessage(136, new char[][]{GameScreen.dogName}, "/li.png");
            }
        }
    }

    // the dog's colours: its own palette, and the one that replaces it while alt is not -1
    private static void setPalette(int main, int alt) {
        game.defaultState = main;
        game.lives = alt;
    }

    // nothing is selected
    public static void resetSelection() {
        selectedSlot = -1;
        cellIndex = -1;
    }
}
