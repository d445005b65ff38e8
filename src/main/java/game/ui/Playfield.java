package game.ui;

import java.util.Random;

// Where the borbs lie and move, in 16.16 fixed point: a grid of slots in rows, each odd row
// set half a borb to the right, between the walls; the cannon at the centre; the floor that
// falling borbs roll along to the right before they drop off.
public abstract class Playfield {
   public static final int centerX = 120 << 16;
   public static final int centerY = 276 << 16;
   public static final int floorY = 290 << 16;
   public static final int rightX = 224 << 16;
   private static final Random randomizer = new Random();

   public static int random(int n) {
      return n > 0 ? randomizer.nextInt(n) : 0;
   }

   // The centre of a slot: 13 in an even row, 12 in an odd one, 16 pixels apart, rows 14 apart.
   public static int slotX(int col, int row) {
      return 24 + col * 16 + (row & 1) * 8 << 16;
   }

   public static int slotY(int row) {
      return 38 + row * 14 << 16;
   }

   // A pop (mode 4 to 7) has played to its end.
   public abstract void onAnimationDone(int kind, PathSprite sprite);

   // A falling borb has left the screen.
   public abstract void release(PathSprite sprite);

   // A borb sent on a short move (pendingMove) has arrived.
   public abstract void onMoveDone(PathSprite sprite, int pathIndex);
}
