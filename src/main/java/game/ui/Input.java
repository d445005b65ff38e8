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
   public static int[] keyBuffer = new int[1];

   // timings in ms: key repeat, message, idle, request timeout
   private static int[] timings = new int[4];

   // screen -1: title, 0: main menu, 1: pause menu; entries are text ids
   private static final int CONTINUE = 190, CASH_GAME = 191, SOUND_ON = 193, SOUND_OFF = 194, EXIT = 196, RESUME = 197, QUIT = 198;
   private static final int MAIN_MENU = 199, PAUSED = 200, PRESS_KEY = 201;
   private static int[] items = new int[8];
   private static int itemCount;
   private static int selected;
   private static int title;

   public static void configure(int repeat, int message, int idle, int timeout) {
      timings[0] = repeat;
      timings[1] = message;
      timings[2] = idle;
      timings[3] = timeout;
   }

   public static void setNext(int screen) {
      nextScreen = screen;
   }

   public static void setState(int screen) {
      keyBuffer[0] = screen;
      nextScreen = -1;
      itemCount = 0;
      selected = 0;
      KeyInput.clearSoftStates();
      switch(screen) {
      case -1:
         GameScreen.checkDemoMode();
         title = 0;
         KeyInput.setSoftState(138, 0);
         break;
      case 0:
         title = MAIN_MENU;
         if(GameScreen.options[3] != 0) {
            items[itemCount++] = CONTINUE;
         }

         items[itemCount++] = CASH_GAME;
         items[itemCount++] = GameScreen.table != null && !GameScreen.table.enabled?SOUND_OFF:SOUND_ON;
         items[itemCount++] = EXIT;
         KeyInput.setSoftState(138, 0);
         break;
      case 1:
         title = PAUSED;
         items[itemCount++] = RESUME;
         items[itemCount++] = GameScreen.table != null && !GameScreen.table.enabled?SOUND_OFF:SOUND_ON;
         items[itemCount++] = QUIT;
         KeyInput.setSoftState(138, 0);
         KeyInput.setSoftState(134, 1);
      }

      GameScreen.needsRepaint = true;
   }

   public static void update() {
      if(nextScreen != -1 && !requestPending) {
         setState(nextScreen);
      }

      if(keyBuffer[0] == -1) {
         if(KeyInput.isKeyHeld(0x3ffffff) != 0) {
            lastInputTime = System.currentTimeMillis();
            GameScreen.setState(3);
            setState(0);
            if(GameScreen.table != null) {
               GameScreen.table.playLoop(0);
            }
         }
         return;
      }

      if(GameScreen.transitionPhase == 0) {
         select(moveSelection());
      }
   }

   // Runs the pause menu while the game is suspended.
   public static void reset() {
      if(keyBuffer[0] != 1) {
         setState(1);
      }

      int item = moveSelection();
      if(KeyInput.isKeyHeld(262144) != 0) {
         item = RESUME;
      }

      select(item);
   }

   private static int moveSelection() {
      if(KeyInput.isKeyHeld(0x3ffffff) != 0) {
         lastInputTime = System.currentTimeMillis();
      }

      if(KeyInput.isKeyHeld(1) != 0) {
         selected = (selected + itemCount - 1) % itemCount;
         GameScreen.needsRepaint = true;
      } else if(KeyInput.isKeyHeld(2) != 0) {
         selected = (selected + 1) % itemCount;
         GameScreen.needsRepaint = true;
      } else if(KeyInput.isKeyHeld(131088) != 0) {
         return items[selected];
      }

      return -1;
   }

   private static void select(int item) {
      switch(item) {
      case CONTINUE:
         PokerGame.gameMode = 0;
         PokerGame.tutorialActive = true;
         GameScreen.loadData(true);
         if(GameScreen.loadedState) {
            pendingKey = true;
            GameScreen.startTransition(4);
         }
         break;
      case CASH_GAME:
         PokerGame.gameMode = 0;
         PokerGame.tutorialActive = true;
         GameScreen.newGame();
         GameScreen.startTransition(4);
         break;
      case SOUND_ON:
      case SOUND_OFF:
         if(GameScreen.table != null) {
            GameScreen.table.setEnabled(item == SOUND_OFF);
            if(item == SOUND_OFF && keyBuffer[0] == 0) {
               GameScreen.table.playLoop(0);
            }
         }
         items[selected] = item == SOUND_ON?SOUND_OFF:SOUND_ON;
         GameScreen.needsRepaint = true;
         break;
      case EXIT:
         GameScreen.exit();
         break;
      case RESUME:
         GameScreen.suspended = false;
         GameScreen.wasSuspended = false;
         keyBuffer[0] = -2;
         GameScreen.updateTable();
         break;
      case QUIT:
         GameScreen.suspended = false;
         GameScreen.wasSuspended = false;
         GameScreen.saveData(true);
         GameScreen.saveData(false);
         setNext(0);
         GameScreen.setState(3);
      }

   }

   public static void render(Graphics g) {
      if(!GameScreen.cleared) {
         return;
      }

      BitmapFont font = GameScreen.font;
      int lineHeight = font.lineHeight + 4;
      int boxHeight = 8 + GameScreen.smallFont.lineHeight + 4 + lineHeight * itemCount;
      int top = GameScreen.screenHeight - boxHeight >> 1;
      drawBox(g, 8, top, GameScreen.screenWidth - 16, boxHeight);
      drawBoxFrame(g, 8, top, GameScreen.screenWidth - 16, boxHeight);
      int y = top + 4;
      int width = GameScreen.smallFont.measureString(title);
      GameScreen.smallFont.draw(g, GameScreen.screenWidth - width >> 1, y, title);
      y += GameScreen.smallFont.lineHeight + 4;
      if(keyBuffer[0] == -1) {
         width = font.measureString(PRESS_KEY);
         font.draw(g, GameScreen.screenWidth - width >> 1, y, PRESS_KEY);
         return;
      }

      for(int i = 0; i < itemCount; ++i) {
         if(i == selected) {
            g.setColor(0x80263a);
            g.fillRect(12, y, GameScreen.screenWidth - 24, lineHeight);
         }

         width = font.measureString(items[i]);
         font.draw(g, GameScreen.screenWidth - width >> 1, y + 2, items[i]);
         y += lineHeight;
      }

   }

   public static void drawBox(Graphics g, int x, int y, int w, int h) {
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.setColor(0x06041e);
      g.fillRect(x, y, w, h);
   }

   public static void drawBoxFrame(Graphics g, int x, int y, int w, int h) {
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.setColor(0xcc9966);
      g.drawRect(x, y, w - 1, h - 1);
   }

   public static void drawFlash(Graphics g, int x, int y, int w, int h, int timer) {
      if((timer & 2) != 0) {
         g.setColor(0xffff00);
         g.drawRect(x, y, w, h);
      }

   }
}
