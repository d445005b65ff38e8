package game.ui;

import javax.microedition.lcdui.Graphics;

// The menus (GameScreen states 2 and 3) and the pause menu.
public final class Input {
   public static boolean requestPending = false;
   public static int nextScreen = -1;
   public static StringBuffer textBuffer = new StringBuffer();
   public static int scrollPos;
   public static int scrollMax;
   public static boolean frozen = false;
   public static boolean keysLocked = false;
   public static boolean pendingKey = false;
   public static int exitCode = -1;
   public static long lastInputTime;
   public static int[] keyBuffer = new int[8];
   private static int[] timings = new int[4];

   public static void configure(int a, int b, int c, int d) {
      timings[0] = a;
      timings[1] = b;
      timings[2] = c;
      timings[3] = d;
   }

   public static void setNext(int screen) {
      nextScreen = screen;
   }

   public static void setState(int screen) {
      keyBuffer[0] = screen;
   }

   public static void update() {
   }

   public static void reset() {
   }

   public static void render(Graphics g) {
   }

   public static void drawBox(Graphics g, int x, int y, int w, int h) {
      g.setColor(0);
      g.fillRect(x, y, w, h);
   }

   public static void drawBoxFrame(Graphics g, int x, int y, int w, int h) {
      g.setColor(0xffffff);
      g.drawRect(x, y, w - 1, h - 1);
   }

   public static void drawFlash(Graphics g, int x, int y, int w, int h, int timer) {
   }
}
