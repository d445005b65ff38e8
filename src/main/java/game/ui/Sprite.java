package game.ui;

// A sprite's place and where it started from, in 16.16 fixed point.
public class Sprite {
   public int x;
   public int y;
   public int originX;
   public int originY;
}
