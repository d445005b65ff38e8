package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene {

    public static final byte[] emptyBytes = {};
    public static final short[][] actionTable;
    public static final short[] shortTable;
    private int[] barColors;
    private int[] altBuffer;
    private int[] buffer;
    public static ScoreFont backdrop;
    public static ScoreFont arrowSet;
    public static Sprite cursor;
    public static int menuCursor;
    public static Game game;
    public static GameScreen display;
    public static int subState;
    public static int animStep;
    public static int anchorId;
    public static int anchorX;
    public static int anchorY;
    public static ScoreFont[] blocks;
    public static Sprite[][] cellGrid;
    public static short[][] cellFlags2;
    private boolean active2;
    private int animTick;
    private int scrollOffset;
    private int lastIndex2;
    private char[][] textLines;
    private int count;
    private int fireCooldown;
    private int ammoCount;
    private int keyCount;
    private int[] cellAngles;
    public int[] slotX;
    public int[] slotY;
    public int[] slotZ;
    public long deadline;
    public int optionCount;
    public boolean busy;
    public Image bossImage;
    public ScoreFont bossSprite;
    public Sprite bossLayer;

    public static boolean isReady() {
        return true;
    }

    public static void setFocus(int anchorId, int anchorX, int anchorY) {
        GameScene.anchorId = anchorId;
        GameScene.anchorX = anchorX;
        GameScene.anchorY = anchorY;
    }

    // The char at start holds the count; chars above 127 stand for negative values.
    public static int[] decodeInts(int start, String source) {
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

    private static void drawBar(Graphics graphics, int index, boolean right) {
        int margin = GameScreen.screenWidth * 5 / 100;
        int mode = 4;
        int extent = backdrop.getHeight(1) + margin;
        if (!right) {
            margin = GameScreen.screenWidth - margin;
            mode = 12;
        }

        backdrop.drawFrame(graphics, index, margin, GameScreen.screenHeight - extent + 0, mode);
    }

    private static void drawCross(Graphics graphics, int x1, int y1, int x2, int y2, int colorA, int colorB, int dx, int dy) {
        graphics.setColor(colorA);
        graphics.drawLine(x1 - dx, y1 - dy, x2 - dx, y2 - dy);
        graphics.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
        graphics.setColor(colorB);
        graphics.drawLine(x1, y1, x2, y2);
    }

    private void drawThickLine(Graphics graphics, int x1, int x2, int y, int colorA, int colorB) {
        drawCross(graphics, x1, y, x2, y, colorA, colorB, 0, 1);
    }

    public GameScene(boolean flagA, boolean flagB, boolean flagC, boolean flagD) {
        this(false, false);

    }

    public GameScene(boolean flagA, boolean flagB, boolean flagC, boolean flagD, boolean flagE, boolean flagF, boolean flagG, boolean flagH, boolean flagI, boolean flagJ) {
        this(false, false, false);

    }

    public static void triggerEvent() {
        int[] values = {};
        int index = ScoreFont.random(values.length);
        GameScreen.player.applyValue(values[index]);
    }

    private void advanceSlot(int slot) {
        int index = (slot << 2) + 2;
        this.cellAngles[index]++;
        this.cellAngles[index] = this.cellAngles[index] % 4;
    }

    public static final void markSelected(int x, int y) {
        cellGrid[x][y].stateFlags |= 2;
        cellGrid[x][y].updateByTime(0L);
    }

    public static final void clearSelected(int x, int y) {
        cellGrid[x][y].stateFlags &= -3;
        cellGrid[x][y].updateByTime(0L);
    }

    public static void setLabelAt(String label, int block, int row) {
        short found = (short) blocks[block].indexOfName(label);
        cellFlags2[52][12] = found;
        cellFlags2[52][11] = (short) block;
        int slot = findSlot(52, row);
        cellGrid[row][slot].timeStamp = GameScreen.pausedTime;
    }

    public static final void setScale(int x, int y, int scale, int angle) {
        cellGrid[y][x].queuedAnim = scale * ScoreFont.cos(angle);
        cellGrid[y][x].anchorX = scale * ScoreFont.sin(angle);
    }

    public static void applyEffect(int x, int y, int amount) {
        switch (cellGrid[y][x].category) {
            case 38:
                activateSlot(x, y, 1, amount);
                return;
            case 56:
                activateSlot(x, y, 8, 64);
                return;
            case 31:
                activateSlot(x, y, 8, amount + (ScoreFont.random(64) - 32));
                return;
            case 29:
            case 55:
                activateSlot(x, y, 10, amount + (ScoreFont.random(64) - 32));
                return;
            case 41:
            case 42:
            case 43:
            case 44:
            case 49:
            case 57:
                setScale(x, y, ScoreFont.random(8) + 8, amount + (ScoreFont.random(64) - 32));
                break;
            case 50:
                activateSlot(x, y, 32, 163);
                return;
        }
    }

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
        int period = 256 << 12;
        int sum = first + scaleByWorld(second << 12);
        if (sum >= 0) {
            return sum <= period ? sum : sum - period;
        } else {
            return sum + period;
        }
    }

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

    public final int setCommand(int command) {
        if (command != -1) {
            if (command == -2) {
                cursor.setAnimation("");
            }

            this.optionCount = command;
            this.deadline = Clock.now() + 3000;
        }

        return 3000;
    }

    public GameScene(boolean flagA) {
        this(false, false, false, false, false, false, false, false, false, false, false);
        this.altBuffer = decodeInts(644,
                "");
        this.buffer = decodeInts(665,
                "");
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

    private void updateFrame() {
        game.groupIndex = 13;
        game.computeSlotPos(game.groupIndex);
        this.busy = true;
        setFocus(5, game.slotX, game.moveCount);
        this.spawnAt(61, anchorX + arrowSet.getWidth(5), anchorY + arrowSet.getHeight(5), 8);
        animStep = 2;
    }

    public final void beginPhase() {
        this.busy = true;
        GameScreen.setSoftKeyLabels(62, 30);
        this.fireCooldown = 3;
    }

    public final void releaseResources() {
        this.bossImage = null;
        this.bossLayer = null;
        this.bossSprite = null;
        System.gc();
    }

    public GameScene() {
        this(false);
    }

    private static int scaleByWorld(int value) {
        return divFixed(mulFixed(value, display.getElapsedMillis()), 1000);
    }

    private static int scaleFixed(int value, int scale) {
        return divFixed(mulFixed(value << 12, scale), 100);
    }

    // Fixed-point helpers with 12 fractional bits.
    public static int divFixed(int a, int b) {
        return (int) (((long) a << 24) / (long) b >> 12);
    }

    public static int mulFixed(int a, int b) {
        return (int) ((long) a * (long) b >> 12);
    }

    public static final short projectX(int a, int b) {
        return (short) ((-3000 + 58 * a + ((4000 - 38 * a) * b >> 8)) / 40 * 240 / 176 + menuCursor);
    }

    public static final short projectY(int a, int b, int c) {
        int d = c + '\u0080';
        if (d <= 0) {
            d = 1;
        }

        return (short) (((8300 + 0 * a - ((3400 + 0 * a) * c >> 8)) / 40 - b * 180 / d) * 320 / 208);
    }

    public static final int projectSize(int a, int b) {
        int c = b + 160;
        if (c <= 0) {
            c = 1;
        }

        return a * '\u00b4' / c * 320 / 208;
    }

    private boolean checkLine(int a, int b, int c, int d) {
        return (this.isSlotFree(a) && this.isSlotFree(b) && Math.abs((this.cellAngles[a * 4 + d] >> 12) - (this.cellAngles[b * 4 + d] >> 12)) < c * GameScreen.screenWidth / 100);
    }

    // True when the two angles (256 units per turn) differ by less than c, taking wrap-around into account.
    private boolean checkSpan(int a, int b, int c) {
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
}
