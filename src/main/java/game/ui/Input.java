/*
 * Runs the front-end screens as a small state machine. The current screen id lives in keyBuffer[0]
 * and setState builds that screen's entries and title. update reads keys each frame and changes
 * screen only through nextScreen, which it applies at the start of the next frame unless a network
 * request is pending. A chosen entry goes through select, which acts on the entry's action code
 * and parameter, often by starting a table and a transition or by queuing another screen. render
 * draws the current screen in a framed box sized from its entry count, and reset drives the pause
 * menu through the same selection code.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;

// The menus (GameScreen states 2 and 3) and the pause menu.
// The menu screens are in /load.bin page 0, one after the other: screen id, title text, item count, and per item
// its text, action, parameter and a script (ResourceCache.runScript) over options[] that tells whether it shows.
public final class Input {
   /**
    * While true, update does not apply nextScreen, so the waiting screen stays up until the
    * request finishes or times out.
    */
   public static boolean requestPending = false;
   /**
    * -1 means no change is queued; any other value is applied by update through setState, which
    * clears it again.
    */
   public static int nextScreen = -1;
   public static StringBuffer textBuffer = new StringBuffer();
   public static int scrollPos;
   public static int scrollMax;
   /**
    * Set when a tutorial starts and cleared by startTable and by quitting from the pause menu.
    */
   public static boolean frozen = false;
   public static boolean keysLocked = false;
   public static boolean pendingKey = false;
   public static int exitCode = -1;
   public static long lastInputTime;
   /**
    * Element 0 holds the id of the screen being shown; RESUME sets it to -2 so the next reset call
    * rebuilds the pause menu.
    */
   public static int[] keyBuffer = new int[1];

   // timings in ms: key repeat, message, idle, request timeout
   private static int[] timings = new int[4];

   // screens: -1 title, 0 main menu, 1 pause menu, 2 tournament, 3 options, 4 text pages, 5 high scores,
   // 6 profile, 7 tutorials, 8 name entry, 9 online, 37-55 online results, 56 waiting for the server
   private static final int TEXT = 4, HIGH_SCORES = 5, PROFILE = 6, NAME_ENTRY = 8, ONLINE = 9, WAITING = 56;

   // item actions
   private static final int CONTINUE = 1, CASH_GAME = 2, OPEN = 3, TOURNAMENT = 4, SOUND = 5, SWITCH = 6, LANGUAGE = 7;
   private static final int PAGES = 8, MORE_GAMES = 9, EXIT = 10, TUTORIAL = 11, REQUEST = 12, MAIN_MENU = 13, NAME = 14;
   private static final int RESUME = 15, QUIT = 16;

   private static final int SOUND_ON = 193, SOUND_OFF = 194, PAUSED = 200, PRESS_KEY = 201, ONLINE_TEXT = 207;
   private static final int RESULTS = 400, WAIT_TEXT = 456, NAME_TEXT = 457;

   /**
    * Three parallel arrays hold each entry's text id, action and parameter; only the first
    * itemCount slots are in use.
    */
   private static int[] items = new int[16];
   private static int[] actions = new int[16];
   private static int[] params = new int[16];
   private static int itemCount;
   private static int selected;
   private static int title;
   /**
    * The screen a text page returns to when it is closed.
    */
   private static int backScreen;

   /**
    * Stored in the order key repeat, message, idle, request timeout; only the timeout is read in
    * this class, by the waiting screen.
    */
   public static void configure(int repeat, int message, int idle, int timeout) {
      timings[0] = repeat;
      timings[1] = message;
      timings[2] = idle;
      timings[3] = timeout;
   }

   public static void setNext(int screen) {
      nextScreen = screen;
   }

   /**
    * The screen id is stored first, and the entries, selection and title are cleared before the
    * branches run, so every screen is built from scratch. Soft-key slot 0 gets 138 on every
    * screen; most screens other than the main menu also put 134 in slot 1.
    */
   public static void setState(int screen) {
      keyBuffer[0] = screen;
      nextScreen = -1;
      itemCount = 0;
      selected = 0;
      title = 0;
      KeyInput.clearSoftStates();
      KeyInput.setSoftState(138, 0);
      if(screen == -1) {
         GameScreen.checkDemoMode();
      } else if(screen >= 37 && screen <= 55) {
         // the online result: its text, then back to the online menu
         title = ONLINE_TEXT;
         // Each result screen pages its own text: screen 40, for example, pages text 440.
         startPages(RESULTS + screen);
         backScreen = ONLINE;
      } else if(screen == WAITING) {
         title = ONLINE_TEXT;
         KeyInput.clearSoftStates();
      } else if(screen == NAME_ENTRY) {
         title = NAME_TEXT;
         textBuffer.setLength(0);
         // The field starts from the current name with surrounding spaces removed.
         textBuffer.append(PokerGame.playerName.trim());
         KeyInput.setSoftState(134, 1);
      } else if(screen == PROFILE) {
         PokerGame.page = 0;
         // Chosen when the screen cannot fit a 24-pixel margin plus 16 lines: with a line height
         // of 12 that needs 216 pixels, so a 208-pixel screen gets the compact layout.
         PokerGame.compactLayout = GameScreen.screenHeight < 24 + GameScreen.font.lineHeight * 16;
         KeyInput.setSoftState(134, 1);
      } else if(screen == HIGH_SCORES) {
         title = 206;
         KeyInput.setSoftState(134, 1);
      } else if(screen == 1) {
         // the pause menu: its entries stay out of the read buffer, which a running tutorial holds
         title = PAUSED;
         addItem(197, RESUME, 0);
         addItem(SOUND_ON, SOUND, 0);
         addItem(198, QUIT, 0);
      } else if(screen != TEXT) {
         loadMenu(screen);
         // The main menu is the one loaded screen that gets no 134 in soft-key slot 1.
         if(screen != 0) {
            KeyInput.setSoftState(134, 1);
         }
      }

      GameScreen.needsRepaint = true;
   }

   // Reads the screen's entries from /load.bin page 0, leaving out those whose script gives 0.
   private static void loadMenu(int screen) {
      // The records carry no index, so every screen's record is read to the end of the data.
      // runScript is evaluated before the id test, so it runs for every entry of every screen, not
      // only for the entries that are kept.
      byte[] data = ResourceCache.loadBytes("/load.bin", 0);
      ResourceCache.setReadBuffer(data, 0);
      while(ResourceCache.getReadPos() < data.length) {
         int id = ResourceCache.readUnsignedByte();
         int text = ResourceCache.readUnsignedShort2();
         int count = ResourceCache.readUnsignedByte();
         // When no record matches the id, the title stays 0 and the screen has no entries.
         if(id == screen) {
            title = text;
         }

         for(int i = 0; i < count; ++i) {
            int item = ResourceCache.readUnsignedShort2();
            int action = ResourceCache.readUnsignedByte();
            int param = ResourceCache.readUnsignedShort2();
            if(ResourceCache.runScript() != 0 && id == screen) {
               addItem(item, action, param);
            }
         }
      }

   }

   private static void addItem(int text, int action, int param) {
      items[itemCount] = text;
      actions[itemCount] = action;
      params[itemCount++] = param;
   }

   /**
    * The page area starts 8 pixels in and below the title line and leaves room at the bottom. On a
    * 240-wide screen it is 224 pixels wide.
    */
   private static void startPages(int text) {
      ResourceCache.startPaging(8, 24 + GameScreen.smallFont.lineHeight, GameScreen.screenWidth - 16, GameScreen.screenHeight - 48 - GameScreen.smallFont.lineHeight, text, GameScreen.font);
      KeyInput.clearSoftStates();
      KeyInput.setSoftState(134, 1);
   }

   public static void update() {
      // The queued screen is applied before the switch so that this frame already handles the new
      // screen's keys.
      if(nextScreen != -1 && !requestPending) {
         setState(nextScreen);
      }

      // Any key held under this mask counts as activity and restarts the idle clock.
      if(KeyInput.isKeyHeld(0x3ffffff) != 0) {
         lastInputTime = System.currentTimeMillis();
      }

      switch(keyBuffer[0]) {
      case -1:
         // On the title screen any key opens the menus, switches to the main menu and starts the
         // loop sound when a table exists.
         if(KeyInput.isKeyHeld(0x3ffffff) != 0) {
            GameScreen.setState(3);
            setState(0);
            if(GameScreen.table != null) {
               GameScreen.table.playLoop(0);
            }
         }
         return;
      case WAITING:
         // the request ends by setting nextScreen; a request that never answers is given up
         if(requestPending && System.currentTimeMillis() - NetworkTask.startTime > timings[3] << 1) {
            requestPending = false;
            setNext(NetworkTask.nextState);
         }
         return;
      case TEXT:
         if(KeyInput.isKeyHeld(2) != 0) {
            ResourceCache.scrollPage(0);
         } else if(KeyInput.isKeyHeld(1) != 0) {
            ResourceCache.scrollPage(1);
         } else if(KeyInput.isKeyHeld(0x10040010) != 0) {
            setNext(backScreen);
         }
         return;
      case HIGH_SCORES:
         if(KeyInput.isKeyHeld(0x10060010) != 0) {
            setNext(0);
         }
         return;
      case PROFILE:
         // The profile panel updates every frame before its keys are checked.
         PokerGame.updateRaise();
         if(KeyInput.isKeyHeld(131088) != 0) {
            setNext(NAME_ENTRY);
         } else if(KeyInput.isKeyHeld(262144) != 0) {
            setNext(0);
         }
         return;
      case NAME_ENTRY:
         ResourceCache.handleKeyInput(textBuffer);
         // An empty name is not accepted. Saving a name sets options[9], which CONTINUE checks
         // before it puts in the default name.
         if(KeyInput.isKeyHeld(0x10020000) != 0 && textBuffer.length() > 0) {
            PokerGame.playerName = textBuffer.toString();
            GameScreen.options[9] = 1;
            GameScreen.saveData(false);
            setNext(PROFILE);
         } else if(KeyInput.isKeyHeld(262144) != 0) {
            setNext(PROFILE);
         }
         return;
      default:
         // A result screen falls to the text screen after the frame in which setState set up its
         // pages; later frames then scroll and close it like any text page.
         if(keyBuffer[0] >= 37 && keyBuffer[0] <= 55) {
            keyBuffer[0] = TEXT;
            return;
         }
      }

      // Entries can be moved and chosen only when no screen transition is running.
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
         item = 0;
      }

      select(item);
   }

   // Returns the chosen entry, or -1.
   private static int moveSelection() {
      if(itemCount == 0) {
         return -1;
      }

      if(KeyInput.isKeyHeld(1) != 0) {
         selected = (selected + itemCount - 1) % itemCount;
         GameScreen.needsRepaint = true;
      } else if(KeyInput.isKeyHeld(2) != 0) {
         selected = (selected + 1) % itemCount;
         GameScreen.needsRepaint = true;
      } else if(KeyInput.isKeyHeld(131088) != 0) {
         return selected;
      } else if(KeyInput.isKeyHeld(262144) != 0 && keyBuffer[0] > 1) {
         setNext(0);
      }

      return -1;
   }

   /**
    * A negative index means nothing was chosen this frame.
    */
   private static void select(int item) {
      if(item < 0) {
         return;
      }

      int param = params[item];
      switch(actions[item]) {
      case CONTINUE:
         startTable(0);
         if(GameScreen.options[9] == 0) {
            PokerGame.playerName = GameScreen.font.getString(488);
         }
         // The transition starts only when loadData reports a loaded game; otherwise the menu
         // stays where it is.
         GameScreen.loadData(true);
         if(GameScreen.loadedState) {
            pendingKey = true;
            GameScreen.startTransition(4);
         }
         break;
      case CASH_GAME:
         startTable(0);
         GameScreen.newGame();
         GameScreen.startTransition(4);
         break;
      case OPEN:
         setNext(param);
         break;
      case TOURNAMENT:
         startTable(1);
         PokerGame.difficulty = param;
         // The tier is the entry's own text id, so each tournament entry sets its own tier.
         PokerGame.tier = items[item];
         GameScreen.newGame();
         GameScreen.startTransition(4);
         break;
      case SOUND:
         if(GameScreen.table != null) {
            GameScreen.table.setEnabled(!GameScreen.table.enabled);
            // options[0] mirrors the sound state so it is saved, and the loop starts again only on
            // the menu state 3.
            GameScreen.options[0] = GameScreen.table.enabled?1:0;
            GameScreen.saveData(false);
            if(GameScreen.table.enabled && GameScreen.state == 3) {
               GameScreen.table.playLoop(0);
            }
         }
         GameScreen.needsRepaint = true;
         break;
      case SWITCH:
         // Flips options[param] between 0 and 1. render adds that value to the entry's text id, so
         // the label for 0 comes just before the one for 1.
         GameScreen.options[param] = GameScreen.options[param] == 0?1:0;
         GameScreen.saveData(false);
         GameScreen.needsRepaint = true;
         break;
      case LANGUAGE:
         // Cycles through the languages: with 3 names, index 2 goes back to 0. options[2] stores
         // the index one higher.
         GameScreen.langIndex = (GameScreen.langIndex + 1) % GameScreen.langNames.length;
         GameScreen.options[2] = GameScreen.langIndex + 1;
         GameScreen.loadFonts();
         GameScreen.saveData(false);
         // The same screen is queued again so its entries and title are rebuilt with the newly
         // loaded fonts.
         setNext(keyBuffer[0]);
         break;
      case PAGES:
         // The text screen is set directly so that the entry's text becomes the title, which
         // setState would clear.
         keyBuffer[0] = TEXT;
         title = items[item];
         backScreen = 0;
         startPages(param);
         break;
      case MORE_GAMES:
         // A result of 2 from opening the catalogue link exits the game.
         if(KeyInput.openUrl(GameScreen.catalogUrl) == 2) {
            GameScreen.exit();
         }
         break;
      case EXIT:
         GameScreen.exit();
         break;
      case TUTORIAL:
         startTable(0);
         frozen = true;
         PokerGame.loadTutorial(param);
         GameScreen.startTransition(4);
         break;
      case REQUEST:
         setNext(WAITING);
         textBuffer.setLength(0);
         // The waiting screen is queued before the request starts; the request ends by setting the
         // next screen.
         new NetworkTask(param, PokerGame.playerName, "", GameScreen.highScores[0]).start();
         break;
      case MAIN_MENU:
         setNext(0);
         break;
      case NAME:
         setNext(NAME_ENTRY);
         break;
      case RESUME:
         GameScreen.suspended = false;
         GameScreen.wasSuspended = false;
         // -2 matches no screen, so the next reset call builds the pause menu again.
         keyBuffer[0] = -2;
         GameScreen.updateTable();
         break;
      case QUIT:
         GameScreen.suspended = false;
         GameScreen.wasSuspended = false;
         // Both save kinds are written before the state switches back to the menus.
         GameScreen.saveData(true);
         GameScreen.saveData(false);
         frozen = false;
         setNext(0);
         GameScreen.setState(3);
      }

   }

   /**
    * Each way of starting play sets the game mode and clears frozen, so only a tutorial that
    * starts after this call sets frozen again.
    */
   private static void startTable(int mode) {
      PokerGame.gameMode = mode;
      PokerGame.tutorialActive = true;
      frozen = false;
   }

   public static void render(Graphics g) {
      // Nothing is drawn until the screen has been cleared at least once.
      if(!GameScreen.cleared) {
         return;
      }

      BitmapFont font = GameScreen.font;
      BitmapFont large = GameScreen.smallFont;
      int screen = keyBuffer[0];
      if(screen == PROFILE) {
         PokerGame.drawInfoPanel(g);
         return;
      }

      int lineHeight = font.lineHeight + 4;
      // The box holds an 8-pixel margin, the title line, a 4-pixel gap and one row per entry. With
      // a row of 16, a title line of 14 and 3 entries that is 8 + 14 + 4 + 48 = 74, and on a
      // 320-pixel screen the top is (320 - 74) >> 1 = 123.
      int boxHeight = 8 + large.lineHeight + 4 + lineHeight * itemCount;
      if(screen == -1 || screen == WAITING || screen == NAME_ENTRY) {
         boxHeight += lineHeight;
      } else if(screen == HIGH_SCORES) {
         boxHeight += font.lineHeight * 10;
      } else if(screen == TEXT) {
         boxHeight = GameScreen.screenHeight - 32;
      }

      // Subtraction binds tighter than the shift, so the spare height is halved and the box is
      // centred.
      int top = GameScreen.screenHeight - boxHeight >> 1;
      drawBox(g, 8, top, GameScreen.screenWidth - 16, boxHeight);
      drawBoxFrame(g, 8, top, GameScreen.screenWidth - 16, boxHeight);
      int y = top + 4;
      int width = large.measureString(title);
      large.draw(g, GameScreen.screenWidth - width >> 1, y, title);
      y += large.lineHeight + 4;
      switch(screen) {
      case -1:
      case WAITING:
         int text = screen == -1?PRESS_KEY:WAIT_TEXT;
         width = font.measureString(text);
         font.draw(g, GameScreen.screenWidth - width >> 1, y, text);
         return;
      case TEXT:
         ResourceCache.drawPaging(g);
         return;
      case NAME_ENTRY:
         g.setColor(0x80263a);
         g.fillRect(12, y, GameScreen.screenWidth - 24, lineHeight);
         font.draw(g, 16, y + 2, textBuffer);
         g.setColor(0xffffff);
         // A one-pixel cursor is drawn one pixel past the end of the typed text.
         g.fillRect(16 + font.measureText(textBuffer) + 1, y + 2, 1, font.lineHeight);
         return;
      case HIGH_SCORES:
         StringBuffer line = PokerGame.labelBuffer;
         for(int i = 0; i < 10; ++i) {
            line.setLength(0);
            line.append(i + 1);
            line.append('.');
            line.append(' ');
            PokerGame.appendShortName(line, GameScreen.highScoreNames[i]);
            font.draw(g, 16, y, line);
            line.setLength(0);
            ResourceCache.appendMoney(line, GameScreen.highScores[i]);
            font.draw(g, GameScreen.screenWidth - 16 - font.measureText(line), y, line);
            y += font.lineHeight;
         }
         return;
      default:
      }

      for(int i = 0; i < itemCount; ++i) {
         if(i == selected) {
            g.setColor(0x80263a);
            g.fillRect(12, y, GameScreen.screenWidth - 24, lineHeight);
         }

         int label = items[i];
         if(actions[i] == SOUND) {
            // The sound label follows the live state and shows the on text when no table exists.
            label = GameScreen.table != null && !GameScreen.table.enabled?SOUND_OFF:SOUND_ON;
         } else if(actions[i] == SWITCH) {
            label += GameScreen.options[params[i]];
         } else if(actions[i] == LANGUAGE) {
            // The language entry's text takes the current language name as its argument 1.
            BitmapFont.setArg(1, GameScreen.langNames[GameScreen.langIndex]);
         }

         width = font.measureString(label);
         font.draw(g, GameScreen.screenWidth - width >> 1, y + 2, label);
         y += lineHeight;
      }

   }

   public static void drawBox(Graphics g, int x, int y, int w, int h) {
      // The clip is reset to the whole screen because earlier drawing may have narrowed it.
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
      // Bit 1 of the timer makes the frame blink in steps of two: timers 2 and 3 draw it, 4 and 5
      // do not.
      if((timer & 2) != 0) {
         g.setColor(0xffff00);
         g.drawRect(x, y, w, h);
      }

   }
}
