package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameScene {

   public static final int[] valueTable;
   public static final short[][] actionTable;
   private int[] barColors;
   public static ScoreFont arrowSet;
   public static ScoreFont timerFont;
   public static ScoreFont fontLarge;
   public static Cell currentCell;
   public static int cameraY;
   public static int menuIndex;
   public static Game game;
   public static long idleTicks;
   public static ScoreFont foodSprites;
   public static Cell[][] cellGrid;
   public static byte[] levelBytes;
   public static int selectedCell;
   private boolean active;
   private int tIndex;
   private int count;
   private int score;
   private char[][] textLines;
   private int combo;
   private long timerMillis;
   private boolean dialogOpen;
   private int fireCooldown;
   private boolean finished;
   private boolean pauseHeld;
   private int doorCount;
   private long freezeUntil;
   // four ints per item: x, y, frame offset, flags
   private int[] cellAngles;
   private int mode;
   private int itemCount;
   private int currentIndex;
   private int cellRow;
   private int offset;
   public int brightness;
   public int rightCount;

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
            if (this.mode == 768 && (this.doorCount & 2) != 0 && this.freezeUntil - 2000 < Clock.now()) {
                cancel = index == this.currentIndex;
            }
            if (this.mode == 768 && ((index & 1) == 0 ? this.brightness : this.rightCount) == 0) {
                return;
            }
            if ((this.fireCooldown == 1 && !this.dialogOpen) && cancel && !isTimerExpired() && isBlinkOn(250)) {
                return;
            }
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



    public final void drawTimer(Graphics graphics) {
        if (game.state == 103 && this.fireCooldown == 1 && !this.finished) {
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
                    game.setHighlight(33);
                    drawSelector(graphics);
                } else {
                    game.setHighlight(-2);
                    drawSelector(graphics);
                }
            }
        }
        if (this.fireCooldown >= 1) {
            String text = "";
            timerFont.drawFrame(graphics, 34, GameScreen.screenWidth, 0, 8);
            int textX = ((GameScreen.screenWidth - timerFont.getWidth(34)) + 8);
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
        int page = game.activePage;
        int bestDistance = 0;
        int best = -1;
        for (int i = 0; i < cellGrid[page].length; ++i) {
            if (cellGrid[page][i].typeId != -1 && (cellGrid[page][i].stateFlags & 0x1) != 0x0 && ((up && cellGrid[page][i].offsetY < y) || (!up && cellGrid[page][i].offsetY > y))) {
                int distance = seekStates(x, y, cellGrid[page][i].offsetX, cellGrid[page][i].offsetY);
                if (best == -1 || distance < bestDistance) {
                    bestDistance = distance;
                    best = i;
                }
            }
        }
        if (best != -1) {
            if (game.activePage == game.cursorPage && ((up && game.cursorY < y) || (!up && game.cursorY > y)) && seekStates(x, y, game.cursorX, game.cursorY) < seekStates(x, y, cellGrid[game.activePage][best].offsetX, cellGrid[game.activePage][best].offsetY)) {
                focusCursor();
            } else {
                selectedCell = best;
                focusCell();
            }
        } else if (game.activePage == game.cursorPage && ((up && game.cursorY < y) || (!up && game.cursorY > y))) {
            focusCursor();
        }
        idleTicks = 0L;
    }

    // Moves the selection to the nearest active cell left (left) or right (!left) of the given point.
    private void seekHorizontal(int x, int y, boolean left) {
        int best = -1;
        int page = game.activePage;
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
            if (game.activePage == game.cursorPage && ((left && game.cursorX < x) || (!left && game.cursorX > x)) && angleDistance(x, y, game.cursorX, game.cursorY) < angleDistance(x, y, cellGrid[game.activePage][best].offsetX, cellGrid[game.activePage][best].offsetY)) {
                focusCursor();
            } else {
                selectedCell = best;
                focusCell();
            }
        } else if (game.activePage == game.cursorPage && ((left && game.cursorX < x) || (!left && game.cursorX > x))) {
            focusCursor();
        }
        idleTicks = 0L;
    }
}
