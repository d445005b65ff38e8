/*
 * Limits how often and how long a game can be played. A splash canvas shows an intro, starts the
 * game through startApp, and after a fixed delay pauses it and shows an expired screen. A key on
 * that screen opens a URL from an application property and exits. Each step stores a new
 * SplashCanvas at the next stage in owner.splashScreen and runs it on its own thread; startApp
 * reads that stage to decide between reloading the splash and building the game. A play count is
 * kept in one record of a record store, and reaching maxAttempts skips straight to the expired
 * stage.
 */
package unnamed;

import game.ui.BitmapFont2;
import game.ui.Game;
import game.ui.Hud;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unity.Bundlet;

// Application entry point: shows the splash screen first, then the game canvas.
public final class ObrBT extends Bundlet {
  public Game gameCanvas = null;

  public static ObrBT instance = null;

  public BitmapFont2 settings = null;

  public Hud resourceLoader = null;

  // Screen that is shown again when the application is resumed.
  public static Displayable currentScreen = null;

  // 0: not started, 1: starting, 2: running
  public int state;

  public SplashCanvas splashScreen;

  public ObrBT() {
    instance = this;
  }

  public final void startApp() {
    // The splash screen runs first; the game is set up once it has finished.
    if (splashScreen == null) {
      splashScreen = new SplashCanvas(0);
      Thread t = new Thread(splashScreen);
      t.start();
      return;
    }

    // Stages below 4 mean the game has not been started yet, so a resume only reloads the current
    // splash image.
    if (splashScreen.stage < 4) {
      splashScreen.loadStage();
      return;
    }

    // State 1 means another call is still building the game; returning here keeps it from being
    // set up twice.
    if (this.state > 0 && this.state < 2) {
      return;
    }

    this.state = 1;

    if (currentScreen != null) {
      Bundlet.getDisplay(this).setCurrent(currentScreen);
    }
    
    // The game and resource loader are built once; later resumes only show the existing canvas
    // again.
    if (gameCanvas == null) {
      resourceLoader = new Hud(this.getAppProperty("MIDlet-Version"));
      resourceLoader.init();
      gameCanvas = new Game();
      gameCanvas.init();
    }
    Bundlet.getDisplay(this).setCurrent(currentScreen = gameCanvas);

    this.state = 2;
  } // end startApp()

  public final void pauseApp() {
    // Before state 2 the game canvas may not exist yet, so there is nothing to pause.
    if (this.state < 2) {
      return;
    }
    gameCanvas.hideNotify();
  }

  /**
   * Releases the game canvas and the resource loader once the game is running.
   */
  public final void destroyApp(boolean paramBoolean) {
    if (this.state < 2) {
      return;
    }
    try {
      gameCanvas.release();
      this.resourceLoader.release();
      System.gc();
    } catch (Exception e) {
    }
  }

  /**
   * Calls destroyApp(false) and then signals the AMS that the MIDlet has
   * been destroyed.
   */
  public final void quit() {
    destroyApp(false);
    instance.notifyDestroyed();
  }

  class SplashCanvas extends Canvas implements Runnable {
    private boolean exitRequested;

    private int failCount;

    private boolean ready = false;

    private final ObrBT owner = ObrBT.this; // bundlet 

    public Displayable previousScreen;

    // 0: intro, 1: splash, 2: expired, 3: wait, 4: timer
    public int stage;

    private Image mainImage;

    private Image digitImage;

    public SplashCanvas(int stage) {
      this.stage = stage;
      setFullScreenMode(true);
      Bundlet.getDisplay(owner).setCurrent(this);
    }

    private int splashDelay() {
      // 180000 ms, so the game runs three minutes before the expired screen appears.
      return 180000;
    }

    private int maxAttempts() {
      return 3;
    }

    private int digitOffsetX() {
      return -1;
    }

    private int digitOffsetY() {
      return -1;
    }

    public synchronized void loadStage() {
      digitImage = null;
      // Stage 1 falls through to stage 2 when its image cannot be loaded, switching to the expired
      // image; stage 4 loads no image.
      switch (stage) {
         case 3:
            loadMainImage("/unity/wait.png");
            break;

         case 0:
            loadMainImage("/BubbleTown/intro.png");

            // Digits load only when both offsets are non-negative.
            if (digitOffsetX() > -1 && digitOffsetY() > -1) {
               loadDigitImage("/unity/digits.png");
            }
            break;

         case 1:
            if (!loadMainImage("/unity/splash.png")) {
               stage = 2;
            } else {
               break;
            }

         case 2:
            if (!loadMainImage("/BubbleTown/expired.png")) {
               break;
            }
      }
      ((Canvas) this).repaint();
      return;
    }

    public void showNotify() {
      loadStage();
    }

    private boolean loadMainImage(String paramString) {
      boolean bool = false;

      System.gc();
      try {
        mainImage = Image.createImage(paramString);
        if (mainImage != null) {
          bool = true;
        }
      } catch (Throwable e) {
      }
      return bool;
    }

    private boolean loadDigitImage(String paramString) {
      boolean bool = false;

      try {
        digitImage = Image.createImage(paramString);
        if (digitImage != null) {
          bool = true;
        }
      } catch (Throwable e) {
      }
      return bool;
    }

    public void run() {
      switch (this.stage) {
         case 3:
            // The stage-4 canvas must be stored in owner.splashScreen before startApp runs,
            // because startApp builds the game only once that stage is 4 or more.
            owner.splashScreen = owner.new SplashCanvas(4);
            Thread t = new Thread(owner.splashScreen);
            t.start();
            try {
               digitImage = null;
               mainImage = null;
               System.gc();
               owner.startApp();
            } catch (Throwable e) {
            }
            return;

         case 2:
            try {
               if (!openUrl()) {
                  return;
               }
            } catch (Throwable e) {
               // A thrown exception, for example trim on a missing URL property, shows the stage-1
               // splash instead of exiting.
               stage = 1;
               loadStage();
               return;
            }

            exitApp();

         case 4:
            // Set before the delay so that a later exitApp from this canvas also releases the
            // running game through destroyApp.
            exitRequested = true;
            try {
               Thread.sleep(splashDelay());
               stage = 2;
               // Remembers the game screen, pauses the game and brings this canvas back to show
               // the expired image.
               this.previousScreen = Bundlet.getDisplay(owner).getCurrent();
               owner.pauseApp();
               mainImage = null;
               System.gc();
               Bundlet.getDisplay(owner).setCurrent(this);
            } catch (Throwable e) {
            }
            stage = 2;
            loadStage();
            return;

         case 0:
            this.previousScreen = null;
            loadFromStore();
            // Once the stored count reaches maxAttempts, the intro is skipped; a count of 3 gives
            // stage 2 (expired).
            if (failCount >= maxAttempts()) {
               stage = 2;
            }

            loadStage();
            // The fire key and digit drawing wait for this flag, so they act only after the count
            // has been read.
            ready = true;
            return;
      }

      return;
    }

    private void loadFromStore() {
      RecordStore recordStore = null;
      DataInputStream dataInputStream = null;
      try {
        // Opens without creating, so on a first run the exception is swallowed and failCount stays
        // 0.
        recordStore = RecordStore.openRecordStore("UN_BubbleTown", false);
        byte[] arrayOfByte = recordStore.getRecord(1);
        dataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
        failCount = dataInputStream.readInt();
      } catch (Exception e) {
      } finally {
        if (dataInputStream != null)
          try {
            dataInputStream.close();
          } catch (IOException e) {
          }
        if (recordStore != null)
          try {
            recordStore.closeRecordStore();
          } catch (RecordStoreException e) {
          }
      }
    }

    private void saveToStore() {
      RecordStore recordStore = null;
      DataOutputStream dataOutputStream = null;
      ByteArrayOutputStream byteArrayOutputStream = null;
      try {
        byteArrayOutputStream = new ByteArrayOutputStream();
        dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.writeInt(failCount);
        recordStore = RecordStore.openRecordStore("UN_BubbleTown", true);
        byte[] arrayOfByte = byteArrayOutputStream.toByteArray();
        // The first addRecord in a new store gets record ID 1, the ID that loadFromStore reads and
        // later saves overwrite.
        if (recordStore.getNumRecords() > 0)
          recordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
        else {
          recordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
        }
      } catch (Exception e) {
      } finally {
        if (byteArrayOutputStream != null)
          try {
            byteArrayOutputStream.close();
            dataOutputStream.close();
          } catch (IOException e) {
          }
        if (recordStore != null)
          try {
            recordStore.closeRecordStore();
          } catch (RecordStoreException e) {
          }
      }
    }

    private void exitApp() {
      try {
        if (this.exitRequested) {
          owner.destroyApp(true);
        }
        owner.notifyDestroyed();
      } catch (Throwable e) {
      }
    }

    private boolean openUrl() throws Exception {
      String url = owner.getAppProperty("UN_BubbleTown_URL").trim();
      owner.platformRequest(url);
      return true;
    }

    public void paint(Graphics g) {
      if (mainImage != null) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        int dx = getWidth() - mainImage.getWidth();
        int dy = getHeight() - mainImage.getHeight();
        dx = dx / 2;
        dy = dy / 2;

        // Images larger than the screen are drawn from the top-left corner instead of being
        // centred off-screen.
        if (dx <= 0)
          dx = 0;

        if (dy <= 0)
          dy = 0;

        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(mainImage, dx, dy, 20);

        // draw digits
        if (digitImage != null && ready) {
          // The digit image is a strip of nine frames; the clip shows one frame and the image is
          // shifted left by (i - 1) frames, so with failCount 1, i is 2 and the second frame
          // shows.
          double gapX = digitImage.getWidth() / 9;
          int gapY = digitImage.getHeight();
          g.setClip(dx + digitOffsetX(), dy + digitOffsetY(), (int) gapX, gapY);
          int i = maxAttempts() - failCount;
          if (i < 10) {
            if (i < 0) {
              i = 0;
            }
            g.drawImage(digitImage, dx + digitOffsetX() - (int) ((i - 1) * gapX), dy + digitOffsetY(), 20);
          }
        }
      }
    }

    public void keyPressed(int keyCode) {
      if (keyCode == leftKeyCode()) {
        onLeftKey();
      }
      if (keyCode == rightKeyCode()) {
        onFireKey();
      }
    }

    private int rightKeyCode() {
      return -7;
    }

    private int leftKeyCode() {
      return -6;
    }

    private void onFireKey() {
      // Starting play builds the wait canvas, counts this play and saves the count before the game
      // starts.
      if (stage == 0 && ready) {
        owner.splashScreen = owner.new SplashCanvas(3);
        owner.splashScreen.loadStage();
        Thread t = new Thread(owner.splashScreen);
        t.start();
        failCount++;
        saveToStore();
      } else if (stage == 1) {
        exitApp();
      } else if (stage == 2) {
        owner.splashScreen = owner.new SplashCanvas(2);
        // Copies the flag so that an exit from the new canvas still releases the game if it was
        // started.
        owner.splashScreen.exitRequested = exitRequested;
        Thread t = new Thread(owner.splashScreen);
        t.start();
      }
    }

    private void onLeftKey() {
      // The left key exits only at the intro, splash and expired stages, not while waiting or
      // playing.
      if (stage < 3) {
        exitApp();
      }
    }
  } // end class
} // end class bubble town
