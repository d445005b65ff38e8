package game.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ObrBT;

// The game canvas: runs the menus, and the play once the menu asks for it (nextState 4).
public final class Game extends Canvas implements Runnable {
   public static Image backBuffer = null;
   // game action of the key held down, 0 once it is released
   public static int keyMode = 0;
   // 4: start the play
   public static int nextState = 0;
   public SoundPlayer dialog = null;
   private MenuScreen menu = null;
   private GameCore core = null;
   private boolean running = false;
   private boolean paused = false;
   private final Object lock = new Object();

   public Game() {
      this.setFullScreenMode(true);
   }

   public final void init() {
      backBuffer = Image.createImage(240, 320);
      ObrBT.instance.settings = new BitmapFont2("/fonts.pak", ObrBT.instance);
      this.dialog = new SoundPlayer();
      Images.loadImages(1);
      this.menu = new MenuScreen(this, 0);
      this.running = true;
      new Thread(this).start();
   }

   public final void release() {
      this.running = false;
      this.dialog.stop(false);
      this.menu.release();
   }

   public final void hideNotify() {
      this.paused = true;
      this.dialog.stop(false);
   }

   protected final void showNotify() {
      if(this.core == null) {
         this.paused = false;
      }
   }

   public final void run() {
      while(this.running) {
         long now = System.currentTimeMillis();
         synchronized(this.lock) {
            if(this.core == null) {
               this.menu.tick(now);
               if(nextState == 4) {
                  nextState = 0;
                  this.startLevel();
               }
            } else if(!this.paused) {
               this.core.tick();
               if(this.core.finished != 0) {
                  this.endLevel(this.core.finished == 1);
               }
            }
         }

         this.repaint();
         this.serviceRepaints();
         long rest = 40L - (System.currentTimeMillis() - now);
         try {
            Thread.sleep(rest < 10L ? 10L : rest);
         } catch (InterruptedException e) {
         }
      }
   }

   private void startLevel() {
      this.core = new GameCore(Hud.stage);
      this.core.score = Hud.turn;
   }

   // A level won goes on to the next one, saved; the last one, or a level lost, ends in the menu.
   private void endLevel(boolean won) {
      if(won) {
         Hud.turn = this.core.score;
         Hud.playerCount = 2;
         if(Hud.stage < GameCore.LEVELS) {
            ++Hud.stage;
            ObrBT.instance.resourceLoader.reset();
            this.startLevel();
            return;
         }

         if(Hud.phase == 0) {
            Hud.phase = 1;
         }
         ObrBT.instance.resourceLoader.reset();
      }

      this.core = null;
      this.menu.enter(11);
   }

   protected final void paint(Graphics graphics) {
      synchronized(this.lock) {
         if(this.core != null) {
            this.core.render(graphics, this.paused);
         } else {
            this.menu.render(graphics);
         }
      }
   }

   protected final void keyPressed(int key) {
      synchronized(this.lock) {
         try {
            keyMode = this.getGameAction(key);
         } catch (Exception e) {
            keyMode = 0;
         }

         if(this.core == null) {
            this.menu.handleKey(key);
         } else if(this.paused) {
            this.paused = false;
         } else if(key == -7) {
            this.endLevel(false);
         } else {
            this.core.handleKey(key, keyMode);
         }
      }
   }

   protected final void keyReleased(int key) {
      synchronized(this.lock) {
         keyMode = 0;
         if(this.core == null) {
            this.menu.handleKeyRelease(key);
         } else {
            this.core.handleKeyRelease();
         }
      }
   }

   // Draws the part (srcX, srcY, frameWidth x frameHeight) of the atlas at x, y, cut to width x height
   // and to maxWidth from the left.
   public static void drawSprite(Graphics graphics, SpriteImage sprite, int srcX, int srcY, int x, int y, int maxWidth, int height, int width, int frameHeight, int frameWidth) {
      if(sprite != null) {
         sprite.drawRegion(graphics, srcX, srcY, x, y, Math.min(Math.min(width, frameWidth), maxWidth - x), Math.min(height, frameHeight));
      }
   }

   // Draws a banner of the atlas (width wide, as high as the atlas) at x, y with the text in its middle.
   public static void drawSpriteFrame(Graphics graphics, SpriteImage sprite, int x, int y, int width, int srcX, int srcY, byte[] text) {
      if(sprite == null) {
         return;
      }

      int height = sprite.image.getHeight() - srcY;
      sprite.drawRegion(graphics, srcX, srcY, x, y, width, height);
      if(text != null) {
         BitmapFont2 font = ObrBT.instance.settings;
         font.setCurrent(0, 1);
         font.drawText(graphics, text, x + (width >> 1), y + (height >> 1), 3);
      }
   }
}
