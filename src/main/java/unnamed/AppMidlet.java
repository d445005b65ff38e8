/*
 * Runs a launch-limited start sequence before handing the display to the game canvas. The first
 * startApp call shows a splash canvas whose worker thread reads a launch count from a record
 * store; once the count reaches a limit it shows an expired screen instead of the intro.
 * Confirming the intro saves the incremented count, shows a wait screen and calls startApp again,
 * which switches to the game and calls its onStart. A second splash thread sleeps for a fixed
 * time, then pauses the game and brings back the expired screen. From the expired screen the right
 * key opens a URL taken from an application property and exits, and the left key exits.
 */
package unnamed;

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

public abstract class AppMidlet extends Bundlet 
{

   /**
    * Set by the constructor; getInstance returns null before any subclass has been constructed.
    */
   private static AppMidlet instance;
 	private static GameCanvas2 gameScreen;
 

   public static AppMidlet getInstance() {
      return AppMidlet.instance;
   }

   public static GameCanvas2 getGameScreen() {
      return AppMidlet.gameScreen;
   }

   /**
    * Publishes this object and the game canvas through the static getters and makes the game
    * canvas current right away; startApp later replaces it with the splash canvas until the intro
    * is confirmed.
    */
   public AppMidlet(GameCanvas2 gs) {
      AppMidlet.instance = this;
      AppMidlet.gameScreen = gs;
      getDisplay(AppMidlet.instance).setCurrent((Displayable)(AppMidlet.currentScreen = AppMidlet.gameScreen));
   }

   /**
    * Screen that startApp restores once the splash sequence is done; the constructor sets it to
    * the game canvas.
    */
   public static Displayable currentScreen = null;
   /**
    * 0 until the game has been started, 1 while startApp is inside onStart, 2 once onStart has
    * returned; destroyApp and pauseApp do nothing below 2, so the game gets no callbacks before
    * onStart.
    */
   int startState;
 	/**
 	 * Current splash canvas; handleRightKey and run replace it with new instances as the state
 	 * changes, and startApp reads its state.
 	 */
 	public SplashCanvas splashScreen;
   public void destroyApp(final boolean unconditional) {
      if (this.startState < 2) {
         return;
      }
      AppMidlet.gameScreen.onDestroy();
   }
   public void pauseApp() {
      if (this.startState < 2) {
         return;
      }
      AppMidlet.gameScreen.onPause();
   }

   /**
    * Called by the platform and also by the splash thread. The first call only creates the intro
    * splash and its thread. While the current splash has a state below 4, the call just reloads
    * that splash image, for example on resume. Only after run has installed a state-4 splash does
    * it show the saved screen and start the game.
    */
   public void startApp() 
   {
      if (this.splashScreen == null) 
      {
         this.splashScreen = new SplashCanvas(0);
         new Thread(this.splashScreen).start();
         return;
      }
      if (this.splashScreen.state < 4) {
         this.splashScreen.loadScreen();
         return;
      }
      // startState 1 means another call is inside onStart right now, so a re-entrant call returns
      // instead of starting the game twice.
      if (this.startState > 0 && this.startState < 2) {
         return;
      }
      this.startState = 1;
      if (AppMidlet.currentScreen != null) {
         getDisplay(this).setCurrent(AppMidlet.currentScreen);
      }
      AppMidlet.gameScreen.onStart();
      this.startState = 2;
   }
   
     
   /**
    * States used here: 0 intro, 1 splash image, 2 expired, 3 wait, 4 game running under the timer.
    * loadScreen picks the image for the state, run does the state's background work, and the keys
    * move between states by creating new canvases.
    */
   class SplashCanvas extends Canvas implements Runnable 
	{
		 
 		
		/**
		 * Number of confirmed launches, read from and written to record 1 of the record store.
		 */
		private int launches;
		/**
		 * True once a state-4 thread has begun timing the game; exitApp calls destroyApp only
		 * then, and handleRightKey copies it into the state-2 canvas.
		 */
		private boolean started;
		/**
		 * Set after run has loaded the launch count; the right key and the digit overlay wait for
		 * it.
		 */
		private boolean ready;
		int state;
		Displayable pendingScreen;
		private Image splashImage;
		private Image digitsImage;
		private final AppMidlet owner;
		
		  private int getLeftKeyCode() 
	      {
	         return -6;
	      }

	      private int getRightKeyCode() 
	      {
	         return -7;
	      }

	      /**
	       * Launch limit: run switches to the expired state once launches reaches this value, and
	       * paint shows this value minus launches.
	       */
	      private int getMaxPhase() 
	      {
	         return 3;
	      }

	      /**
	       * Time in milliseconds, three minutes, that a state-4 thread lets the game run before
	       * showing the expired screen.
	       */
	      private int getDelayMs() 
	      {
	         return 180000;
	      }

	      /**
	       * With a negative position, loadScreen does not load the digits image and paint draws no
	       * count.
	       */
	      private int getDigitsX() 
	      {
	         return -1;
	      }

	      private int getDigitsY() 
	      {
	         return -1;
	      }

		/**
		 * The constructor makes the canvas current immediately, so creating a canvas is what shows
		 * it.
		 */
		public SplashCanvas(int i) 
		{
		 
			    owner = AppMidlet.this;
				this.ready = false;
				this.state = i;
				this.setFullScreenMode(true);
				getDisplay(AppMidlet.this).setCurrent(this);
		}

		/**
		 * Synchronized because the key handler, showNotify and the worker thread all call it. The
		 * digits image is cleared first, so paint shows it only after a state-0 load.
		 */
		public synchronized void loadScreen() {
			 
			
			 this.digitsImage = null;
			 switch (this.state) 
			  {
			            case 0: {
			                this.loadMainImage("/MyDog2/intro.png");
			                if (this.getDigitsX() > -1 && this.getDigitsY() > -1) {
			                    this.loadDigitsImage("/unity/digits.png");
			                    break;
			                }
			                break;
			            }
			            case 1: {
			                if (this.loadMainImage("/unity/splash.png")) {
			                    break;
			                }
			                // The splash image could not be loaded, so state 1 becomes the expired
			                // state and execution falls into case 2 to load that image.
			                this.state = 2;
			            }
			            case 2: {
			                this.loadMainImage("/MyDog2/expired.png");
			                break;
			            }
			            case 3: {
			                this.loadMainImage("/unity/wait.png");
			                break;
			            }
			        }
			        this.repaint();
		 
		}

		/**
		 * Reloads the image each time the canvas becomes visible, because the state-3 and state-4
		 * threads set splashImage to null to free memory.
		 */
		protected void showNotify() 
		{
					 
				
			  this.loadScreen();		
		}

		     /**
		      * Runs the garbage collector before decoding to make room for the image; any error,
		      * including running out of memory, is swallowed and reported as false.
		      */
		     private boolean loadMainImage(String string) 
		  {
			 
			  boolean bl = false;
		        System.gc();
		        try {
		            this.splashImage = Image.createImage(string);
		            if (this.splashImage != null) {
		                bl = true;
		            }
		        }
		        catch (Throwable throwable) {}
		        return bl;
		    }

		    private boolean loadDigitsImage(String string) {
		        boolean bl = false;
		        try {
		            this.digitsImage = Image.createImage(string);
		            if (this.digitsImage != null) {
		                bl = true;
		            }
		        }
		        catch (Throwable throwable) {}
		        return bl;
		    }

		
		 /**
		  * Does the slow work for the state given at construction, on the thread that startApp or
		  * a key handler starts.
		  */
		 public void run()
		 {
	                 	     
	         switch (this.state)
	            {
	                   case 0: 
	                   {	                   
	                      this.pendingScreen = null;
	                      // If the store cannot be read, launches stays 0 and the intro is shown.
	                      this.loadCounter();
	                      // Example: with a limit of 3 and a stored count of 3, the state becomes
	                      // 2 and the expired image loads instead of the intro.
	                      if (this.launches >= this.getMaxPhase()) 
	                      {
	                         this.state = 2;
	                      }
	                      this.loadScreen();
	                      this.ready = true;
	      
	                      break;
	                   }
	                   case 2: 
	                   {	               
	                      try 
	                      {
	                         // If the request throws, state 1 shows the splash image, and there
	                         // the right key exits.
	                         if (!this.openUrl()) {
	                            return;
	                         }
	                      }
	                      catch (Throwable openError) {
	                         this.state = 1;
	                         this.loadScreen();
	                         return;
	                      }
	                      this.exitApp();
	                   }
	                   case 4: 
	                   {
	                   
	                      // Tells exitApp that the game has been started and must get destroyApp.
	                      this.started = true;
	  
	                      try 
	                      {
	                        
	                         // Sleeps for the whole delay; afterwards it records the current
	                         // screen, pauses the game, frees the old image and puts this canvas
	                         // back on the display before the expired image is loaded.
	                         Thread.sleep(this.getDelayMs());
	                         this.state = 2;
	                         this.pendingScreen = Bundlet.getDisplay((Bundlet)this.owner).getCurrent();
	                         this.owner.pauseApp();
	                         this.splashImage = null;
	                         System.gc();
	                         getDisplay((Bundlet)this.owner).setCurrent(this);
	                      }
	                      catch (Throwable sleepError) {}
	                      // Also reached when the sleep or the screen switch throws, so the
	                      // expired image is loaded in both cases.
	                      this.state = 2;
	                      this.loadScreen();
	                      break;
	                   }
	                   case 3: 
	                   {
	                                    	
	                      // The state-4 canvas is installed as owner.splashScreen before startApp
	                      // runs, so startApp sees state 4 and starts the game. Its constructor
	                      // makes it current, and startApp then puts the saved screen back.
	                      this.owner.splashScreen = this.owner.new SplashCanvas(4);	                     
	                      new Thread(this.owner.splashScreen).start();
	                      try 
	                      {	                 
	                         this.digitsImage = null;
	                         this.splashImage = null;
	                         System.gc();
	                         this.owner.startApp();
	                      }
	                      catch (Throwable startError) {}
	                   }
	            }

		 }

		 	private void loadCounter() {
				ByteArrayInputStream bas = null;
				DataInputStream dis = null;
				byte[] buff = (byte[])null;
				RecordStore recordStr = null;
				try {
					// false means the store is not created here, so on the first launch
					// openRecordStore throws and the count stays 0.
					recordStr = RecordStore.openRecordStore("UN_MyDog2", false);
					buff = recordStr.getRecord(1);
					bas = new ByteArrayInputStream(buff);
					dis = new DataInputStream(bas);
					this.launches = dis.readInt();
				} catch (Exception ex) {
				} finally {
					if (dis != null)
						try {
							dis.close();
						} catch (IOException ex) {
						}
					if (recordStr != null)
						try {
							recordStr.closeRecordStore();
						} catch (RecordStoreException ex) {
						}
				}
		}

		
		/**
		 * Stores launches as a four-byte int in record 1. A new store has no records, so addRecord
		 * creates the record, and RMS numbers the first record 1; later calls overwrite it with
		 * setRecord. Errors are swallowed, so a failed save leaves the stored count unchanged.
		 */
		private void saveCounter() {
			ByteArrayOutputStream bas = null;
			DataOutputStream dos = null;
			RecordStore recordStr = null;
			try {
				bas = new ByteArrayOutputStream();
				dos = new DataOutputStream(bas);
				dos.writeInt(this.launches);
				recordStr = RecordStore.openRecordStore("UN_MyDog2", true);
				byte[] buff = bas.toByteArray();
				if (recordStr.getNumRecords() > 0) {
					recordStr.setRecord(1, buff, 0, buff.length);
				} else {
					recordStr.addRecord(buff, 0, buff.length);
				}
			} catch (Exception ex) {
			} finally {
				if (bas != null)
					try {
						bas.close();
						dos.close();
					} catch (IOException ex) {
					}
				if (recordStr != null)
					try {
						recordStr.closeRecordStore();
					} catch (RecordStoreException ex) {
					}
			}
		}

		
		/**
		 * Calls destroyApp only when the game was started, then tells the platform the MIDlet is
		 * finished; errors are ignored.
		 */
		private void exitApp() 
	    {
		 
			 try 
		      {
		         if (this.started) {
		        	 owner.destroyApp(true);
		         }
		         this.owner.notifyDestroyed();
		      }
		      catch (Throwable throwable) {
		      }
		}

		  /**
		   * A missing property makes getAppProperty return null and trim throw, which run handles
		   * by showing state 1.
		   */
		  private boolean openUrl() throws Exception 
		  {
			    String string = AppMidlet.this.getAppProperty("UN_MyDog2_URL").trim();
				platformRequest(string);
				 
			    return true;
			 
		   }


	 /**
	  * Clears the screen to black and centres the image, clamping the offset at 0 so a larger
	  * image is drawn from the top left. Example: a 240 by 320 screen and a 200 by 300 image place
	  * it at 20, 10. Anchor 20 is TOP | LEFT.
	  */
	 protected void paint(final Graphics g) 
	 {
		        if (this.splashImage == null) {
		            return;
		        }
		        g.setColor(0);
		        g.fillRect(0, 0, this.getWidth(), this.getHeight());
		        int n2 = (this.getWidth() - this.splashImage.getWidth()) / 2;
		        int n3 = (this.getHeight() - this.splashImage.getHeight()) / 2;
		        int n4 = (n2 > 0) ? n2 : 0;
		        int n5 = (n3 > 0) ? n3 : 0;
		        g.drawImage(this.splashImage, n4, n5, 20);
		        if (this.digitsImage != null && this.ready) {
		            // the digits image holds 9 glyphs side by side; clip to one of them
		            final double n6 = this.digitsImage.getWidth() / 9;
		            final int height = this.digitsImage.getHeight();
		            g.setClip(n4 + this.getDigitsX(), n5 + this.getDigitsY(), (int)n6, height);
		            // Remaining launches. The image is shifted left by n7 - 1 glyph widths so that
		            // glyph n7 - 1 falls inside the clip. Example: limit 3 and 1 launch give n7 =
		            // 2 and show the second glyph. A value clamped to 0 places the image just
		            // right of the clip, so nothing shows.
		            int n7 = this.getMaxPhase() - this.launches;
		            if (n7 < 10) {
		                if (n7 < 0) {
		                    n7 = 0;
		                }
		                g.drawImage(this.digitsImage, n4 + this.getDigitsX() - (int)((n7 - 1) * n6), n5 + this.getDigitsY(), 20);
		            }
		        }
	 }

		/**
		 * Only the two codes from getLeftKeyCode and getRightKeyCode are handled; other keys are
		 * ignored.
		 */
		protected void keyPressed(int keyCode) 
		{
			 if (keyCode == this.getLeftKeyCode()) {
			        this.handleLeftKey();
			    }
			    if (keyCode == this.getRightKeyCode()) {
			        this.handleRightKey();
			    }
		  }
		


/**
 * In the ready intro it shows the wait canvas, whose thread starts the game, and counts and saves
 * this launch. In state 1 it exits. In the expired state it starts a state-2 thread that opens the
 * URL, passing on whether the game was started so exitApp can destroy it.
 */
private void handleRightKey() {
    if (this.state == 0 && this.ready) {

        this.owner.splashScreen = AppMidlet.this.new SplashCanvas(3);
        this.owner.splashScreen.loadScreen();
     
        new Thread(this.owner.splashScreen).start();
        // The count is increased on this intro canvas, which is the one that read it from the
        // store.
        ++this.launches;
        this.saveCounter();
        return;
    }
    if (this.state == 1) {
        this.exitApp();
        return;
    }
    if (this.state == 2) {
       
        this.owner.splashScreen = this.owner.new SplashCanvas(2);
        this.owner.splashScreen.started = this.started;
       
        new Thread(this.owner.splashScreen).start();
    }
}

/**
 * Exits from states 0 to 2; the wait and running states ignore the key.
 */
private void handleLeftKey() {
    if (this.state < 3) {
        this.exitApp();
    }
}
		
	}

}
