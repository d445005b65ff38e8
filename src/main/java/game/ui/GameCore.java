/*
 * Runs one level on a fixed-point board: sprite and slot positions are in 16.16 pixels, while the
 * hit tests work in whole pixels. Game calls tick every frame and handleKey on input. fire
 * launches the cannon's borb and starts the loader carrying the queue's next borb to the cannon.
 * tick moves and bounces the shot until touches reports contact, then snap picks a free slot and
 * settle updates the grid and the score. Ending takes two steps: endLevel sets state and a 50-tick
 * timer, and finished changes only when tick runs that timer down, which is the field Game checks.
 */
package game.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.ObrBT;

// The play of one level: the cannon fires the loaded borb, which bounces off the side walls
// until it touches the grid or the top and takes the nearest free slot; three or more of one
// colour joined together pop, and the borbs no longer joined to the top fall. The level is
// won when the grid is empty and lost when a borb lies on the floor line.
public final class GameCore extends Playfield {
   public static final int LEVELS = 10;
   /**
    * Rows alternate between 13 slots (even rows) and 12 slots (odd rows), so the grid's 13 columns
    * fit the wider rows.
    */
   public static final int ROWS = 16;
   // the row of the floor line
   public static final int LOSE_ROW = 15;
   // 2 degrees in 16.16 radians
   private static final int AIM_STEP = 2287;
   private static final int SPEED = 8;
   // set and cleared by the menu's debug code: then '9' clears the level
   public static boolean cheatUnlocked = false;
   // the colour (1..8) in each slot, 0 none
   public final int[][] grid = new int[ROWS][13];
   public int level;
   /**
    * The number of colours in play: level 1 gets 3, and level 6 and above get all 8.
    */
   public int colours;
   public int score;
   // 0 playing, 1 won, 2 lost
   public int state = 0;
   // the state once its message has been shown
   public int finished = 0;
   /**
    * Counts the frames the won or lost message stays up before finished is set.
    */
   private int timer;
   /**
    * Holds -3 for left, -4 for right, or 0 when no aim key is down; tick turns the cannon by this
    * every frame while the level is in play.
    */
   private int heldKey;
   public NodeStack queue;
   public ScoreTracker cannon;
   /**
    * The borb in flight, or null when there is none; fire does nothing while it is set.
    */
   private PathSprite shot = null;
   /**
    * Animates the queue's next borb from (40, 278) to the cannon; onMoveDone then hands its code
    * to the cannon.
    */
   private PathSprite loader;
   /**
    * Holds the popping and falling borbs until their animation removes them.
    */
   private final Vector sprites = new Vector();

   public GameCore(int level) {
      this.level = level;
      this.colours = Math.min(2 + level, 8);
      // Rows filled at the start: level 1 fills 4 rows and level 7 and above fill 10, which leaves
      // rows 10 to 14 free above the floor row.
      int rows = Math.min(3 + level, 10);
      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < columns(row); ++col) {
            this.grid[row][col] = random(this.colours) + 1;
         }
      }

      this.queue = new NodeStack(this);
      this.queue.depth = 1;
      this.queue.reset();
      this.cannon = new ScoreTracker(this);
      // The starting aim, in the same 16.16 radian units as AIM_STEP: 308831 / 65536 is about
      // 4.712, roughly 3π/2.
      this.cannon.value = 308831;
      this.loader = new PathSprite(0, this);
      this.cannon.setPending(this.queue.pop());
      this.queue.push(null);
   }

   public static int columns(int row) {
      return (row & 1) == 0 ? 13 : 12;
   }

   // A plain borb of a colour still on the grid.
   public final int nextCode() {
      int count = 0;
      int[] present = new int[9];
      for(int row = 0; row < ROWS; ++row) {
         for(int col = 0; col < 13; ++col) {
            // The post-increment counts a colour only at its first occurrence, while present keeps
            // the full tally for each colour.
            if(this.grid[row][col] != 0 && present[this.grid[row][col]]++ == 0) {
               ++count;
            }
         }
      }

      if(count == 0) {
         // An empty grid falls back to any of the level's colours. The colour times 10 is the same
         // code that remove passes to encodeCode.
         return (random(this.colours) + 1) * 10;
      }

      // The pick is even across the colours present, not weighted by how many borbs each colour
      // has. With colours 2 and 5 present and a pick of 1, colour 2 lowers the pick to 0 and
      // colour 5 is returned as 50.
      int pick = random(count);
      for(int colour = 1; colour < 9; ++colour) {
         if(present[colour] > 0 && pick-- == 0) {
            return colour * 10;
         }
      }

      return 10;
   }

   public final void onAnimationDone(int kind, PathSprite sprite) {
      this.sprites.removeElement(sprite);
   }

   public final void release(PathSprite sprite) {
      this.sprites.removeElement(sprite);
   }

   public final void onMoveDone(PathSprite sprite, int pathIndex) {
      // The loader has arrived: the cannon takes its code as the loaded borb, and clearing
      // stateCode stops it from being drawn twice.
      this.cannon.setPending(sprite.getCode());
      sprite.stateCode = 0;
   }

   public final void handleKey(int key, int gameAction) {
      if(gameAction == 2 || gameAction == 5) {
         // The aim turns once on the press, and tick keeps turning it for as long as heldKey stays
         // set.
         this.heldKey = gameAction == 2 ? -3 : -4;
         this.cannon.adjust(AIM_STEP, this.heldKey);
      } else if(gameAction == 8 && this.state == 0) {
         this.fire();
      } else if(key == 57 && cheatUnlocked && this.state == 0) {
         for(int row = 0; row < ROWS; ++row) {
            for(int col = 0; col < 13; ++col) {
               this.grid[row][col] = 0;
            }
         }
         this.endLevel(1);
      }
   }

   public final void handleKeyRelease() {
      this.heldKey = 0;
   }

   private void fire() {
      if(this.shot != null || !this.cannon.hasPending()) {
         return;
      }

      this.shot = new PathSprite(0, this);
      this.shot.stateCode = this.cannon.takePending();
      this.shot.x = centerX;
      this.shot.y = centerY;
      int angle = this.cannon.value;
      // Adding 102943, a quarter turn (π/2 times 65536) in these units, turns the sine into the
      // cosine for the x velocity.
      this.shot.velX = FixedMath.sin(angle + 102943) * SPEED;
      this.shot.velY = FixedMath.sin(angle) * SPEED;
      this.loader.stateCode = this.queue.pop();
      this.queue.push(null);
      this.loader.setPosition(40 << 16, 278 << 16);
      // The loader's velocity is one ninth of its distance to the cannon, so it covers the gap in
      // nine steps.
      this.loader.velX = (centerX - this.loader.x) / 9;
      this.loader.velY = (centerY - this.loader.y) / 9;
      this.loader.moveTimer = 0;
      this.loader.pendingMove = true;
   }

   public final void tick() {
      if(this.state != 0) {
         // Once the level has ended, aiming stops and the 50-tick countdown runs, which is 2
         // seconds at Game's 40 ms frame. After that, finished takes the value of state.
         if(--this.timer <= 0) {
            this.finished = this.state;
         }
      } else if(this.heldKey != 0) {
         this.cannon.adjust(AIM_STEP, this.heldKey);
      }

      if(this.loader.pendingMove) {
         this.loader.move();
         this.loader.tick();
      }

      // The sprites are walked backwards because their tick can remove them from the vector, and
      // removing during a backward walk skips none.
      for(int i = this.sprites.size() - 1; i >= 0; --i) {
         PathSprite sprite = (PathSprite)this.sprites.elementAt(i);
         if(sprite.active) {
            sprite.move();
         }
         sprite.tick();
      }

      if(this.shot != null) {
         this.shot.move();
         // Shift binds more loosely than +, so this is 24 << 16: the wall at x 16 plus a borb
         // radius of 8. The right limit is 216.
         int left = 16 + 8 << 16;
         int right = 224 - 8 << 16;
         if(this.shot.x < left) {
            // An overshoot is mirrored back inside the wall: a shot at x 20 returns to 28, and its
            // x velocity flips.
            this.shot.x = 2 * left - this.shot.x;
            this.shot.velX = -this.shot.velX;
         } else if(this.shot.x > right) {
            this.shot.x = 2 * right - this.shot.x;
            this.shot.velX = -this.shot.velX;
         }

         if(this.touches(this.shot.x >> 16, this.shot.y >> 16)) {
            int slot = this.snap(this.shot.x >> 16, this.shot.y >> 16);
            // snap gives -1 when no slot is free; the shot is then dropped without being placed.
            if(slot >= 0) {
               this.settle(slot >> 4, slot & 15, PathSprite.extractField(this.shot.getCode(), 120));
            }
            this.shot = null;
         }
      }
   }

   // Whether a borb at x, y (pixels) touches the top or a borb of the grid.
   public final boolean touches(int x, int y) {
      // Reaching the top row's centre line counts as contact even where no borb hangs.
      if(y <= slotY(0) >> 16) {
         return true;
      }

      for(int row = 0; row < ROWS; ++row) {
         for(int col = 0; col < columns(row); ++col) {
            if(this.grid[row][col] != 0) {
               int dx = (slotX(col, row) >> 16) - x;
               int dy = (slotY(row) >> 16) - y;
               // 196 is 14 squared, so contact starts when a centre comes within 14 pixels of an
               // occupied slot's centre, just under the 16-pixel borb size.
               if(dx * dx + dy * dy < 196) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   // The free slot nearest to x, y (pixels), as row << 4 | col.
   public final int snap(int x, int y) {
      int best = -1;
      int bestDistance = Integer.MAX_VALUE;
      for(int row = 0; row < ROWS; ++row) {
         for(int col = 0; col < columns(row); ++col) {
            if(this.grid[row][col] == 0) {
               int dx = (slotX(col, row) >> 16) - x;
               int dy = (slotY(row) >> 16) - y;
               if(dx * dx + dy * dy < bestDistance) {
                  bestDistance = dx * dx + dy * dy;
                  // A column is below 13, so it fits in the low 4 bits: row 3, column 7 packs to
                  // 55.
                  best = row << 4 | col;
               }
            }
         }
      }

      return best;
   }

   // Puts a borb of the colour in the slot, pops its group of three or more and drops what no
   // longer hangs from the top; then the level may be won or lost.
   public final void settle(int row, int col, int colour) {
      this.grid[row][col] = colour;
      boolean[][] group = new boolean[ROWS][13];
      // The count includes the borb just placed, so it and two joined borbs of its colour pop. A
      // group of 4 scores 40.
      if(this.fill(group, row, col, colour) >= 3) {
         this.remove(group, 4, 10);
         boolean[][] held = new boolean[ROWS][13];
         // A flood with colour 0 from every occupied top-row slot marks every borb still hanging.
         // Each unmarked occupied slot is loose and falls for 20 points.
         for(int c = 0; c < 13; ++c) {
            if(this.grid[0][c] != 0) {
               this.fill(held, 0, c, 0);
            }
         }

         boolean[][] loose = new boolean[ROWS][13];
         for(int r = 0; r < ROWS; ++r) {
            for(int c = 0; c < 13; ++c) {
               loose[r][c] = this.grid[r][c] != 0 && !held[r][c];
            }
         }
         this.remove(loose, 0, 20);
      }

      boolean empty = true;
      for(int r = 0; r < ROWS; ++r) {
         for(int c = 0; c < 13; ++c) {
            if(this.grid[r][c] != 0) {
               empty = false;
               // Any borb on row 15 or below loses the level, and this check runs before the empty
               // test.
               if(r >= LOSE_ROW) {
                  this.endLevel(2);
                  return;
               }
            }
         }
      }

      if(empty) {
         this.endLevel(1);
      }
   }

   private void endLevel(int result) {
      this.state = result;
      // 50 ticks of the result message pass before tick sets finished.
      this.timer = 50;
   }

   // Marks the slots joined to this one that hold the colour (0: any borb) and counts them.
   private int fill(boolean[][] marks, int row, int col, int colour) {
      // A slot is skipped when it is off the grid, already marked, empty, or of another colour.
      // The marks keep the recursion from visiting a slot twice, so the depth is bounded by the
      // 208 slots.
      if(row < 0 || row >= ROWS || col < 0 || col >= columns(row) || marks[row][col] || this.grid[row][col] == 0
            || colour != 0 && this.grid[row][col] != colour) {
         return 0;
      }

      marks[row][col] = true;
      // The neighbours in the rows above and below sit at col - 1 + shift and col + shift: for
      // column 5 those are columns 4 and 5 on an even row and 5 and 6 on an odd one.
      int shift = row & 1;
      return 1 + this.fill(marks, row, col - 1, colour) + this.fill(marks, row, col + 1, colour)
            + this.fill(marks, row - 1, col - 1 + shift, colour) + this.fill(marks, row - 1, col + shift, colour)
            + this.fill(marks, row + 1, col - 1 + shift, colour) + this.fill(marks, row + 1, col + shift, colour);
   }

   // Takes the marked borbs off the grid, popping (mode 4) or falling (mode 0), and scores them.
   private void remove(boolean[][] marks, int mode, int points) {
      for(int row = 0; row < ROWS; ++row) {
         for(int col = 0; col < 13; ++col) {
            if(marks[row][col]) {
               PathSprite sprite = new PathSprite(0, col, row, this);
               sprite.encodeCode(this.grid[row][col] * 10);
               sprite.x = slotX(col, row);
               sprite.y = slotY(row);
               sprite.mode = mode;
               // Falling borbs are set moving with a random sideways speed, an upward start of one
               // pixel per step and a downward pull of half a pixel. Popping borbs stay still and
               // play popupSprite frames.
               if(mode == 0) {
                  sprite.active = true;
                  sprite.velX = random(65536) - 32768;
                  sprite.velY = -65536;
                  sprite.accel = 32768;
               }
               this.sprites.addElement(sprite);
               this.grid[row][col] = 0;
               this.score += points;
            }
         }
      }
   }

   public final void render(Graphics graphics, boolean paused) {
      BitmapFont2 font = ObrBT.instance.settings;
      graphics.setColor(2105408);
      graphics.fillRect(0, 0, 240, 320);
      Images.sidesSprite.drawRegion(graphics, 0, 0, 4, 0, 12, 320);
      Images.sidesSprite.drawRegion(graphics, 0, 0, 224, 0, 12, 320);
      Images.bottomSprite.drawRegion(graphics, 0, 0, 0, 262, 240, 48);
      graphics.setColor(13717776);
      // The floor line is dashed, 4 pixels on and 4 off, 8 pixels above the centre of row 15.
      int lineY = (slotY(LOSE_ROW) >> 16) - 8;
      for(int x = 16; x < 224; x += 8) {
         graphics.drawLine(x, lineY, x + 3, lineY);
      }

      for(int row = 0; row < ROWS; ++row) {
         for(int col = 0; col < 13; ++col) {
            if(this.grid[row][col] != 0) {
               drawBorb(graphics, this.grid[row][col] - 1, slotX(col, row), slotY(row));
            }
         }
      }

      for(int i = 0; i < this.sprites.size(); ++i) {
         PathSprite sprite = (PathSprite)this.sprites.elementAt(i);
         if(sprite.mode == 4) {
            Images.popupSprite.drawRegion(graphics, sprite.frame * 16, 0, (sprite.x >> 16) - 8, (sprite.y >> 16) - 8, 16, 16);
         } else {
            drawBorb(graphics, PathSprite.extractField(sprite.getCode(), 491520), sprite.x, sprite.y);
         }
      }

      graphics.setColor(16777215);
      int angle = this.cannon.value;
      // The aim line is 24 pixels long from (120, 276), built from the same cosine and sine as the
      // shot's velocity.
      graphics.drawLine(120, 276, 120 + (FixedMath.sin(angle + 102943) * 24 >> 16), 276 + (FixedMath.sin(angle) * 24 >> 16));
      if(this.cannon.hasPending()) {
         drawBorb(graphics, PathSprite.extractField(this.cannon.accumulator.getCode(), 491520), centerX, centerY);
      }
      if(this.loader.pendingMove) {
         drawBorb(graphics, PathSprite.extractField(this.loader.getCode(), 491520), this.loader.x, this.loader.y);
      }
      drawBorb(graphics, PathSprite.extractField(this.queue.peek(), 491520), 40 << 16, 278 << 16);
      if(this.shot != null) {
         drawBorb(graphics, PathSprite.extractField(this.shot.getCode(), 491520), this.shot.x, this.shot.y);
      }

      byte[] space = new byte[]{5};
      MenuScreen.drawButtons(graphics, font.concat(font.concat(font.getLineBytes(11), space), BitmapFont2.encodeText("" + this.level)),
            font.concat(font.concat(font.getLineBytes(10), space), BitmapFont2.encodeText("" + this.score)), font.getLineBytes(17));
      int message = paused ? 12 : this.state == 1 ? 13 : this.state == 2 ? 14 : -1;
      if(message >= 0) {
         font.setCurrent(0, 1);
         font.drawText(graphics, font.getLineBytes(message), 120, 150, 3);
         if(paused) {
            font.drawText(graphics, font.getLineBytes(16), 120, 170, 3);
         }
      }
   }

   private static void drawBorb(Graphics graphics, int frame, int x, int y) {
      // x and y are the borb's 16.16 centre, and frame picks a 16-pixel cell across the tile
      // strip; grid colours 1 to 8 use frames 0 to 7.
      Images.tilesSprite.drawRegion(graphics, frame * 16, 0, (x >> 16) - 8, (y >> 16) - 8, 16, 16);
   }
}
