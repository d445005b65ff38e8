/*
 * Wraps a poker game in a loader that counts launches, then allows a limited play time. The first
 * startApp starts a NAG LoaderCanvas thread, which reads the saved count and shows the intro or
 * expired screen. The right soft key saves the new count and hands off to a WAIT loader. That
 * loader installs an ALLOW_GAME loader and re-enters startApp, which creates, loads and shows the
 * GameScreen. The ALLOW_GAME loader's thread then waits, pauses the game and brings back the
 * expired screen. owner.loader is swapped at each step, and startApp reads its stage to choose
 * between redrawing the loader and running the game.
 */
package com.ixtatec.winatholdem;

import game.ui.NetworkTask;
import game.ui.GameScreen;
import game.ui.PokerGame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unity.Bundlet;

/**
 * Bundlet for the WinAtHoldEm product.
 */
public class PokerMidlet extends Bundlet 
{
    /**
     * Static; created in startApp and cleared by destroyApp after its data is saved.
     */
    public static GameScreen game = null;
    /**
     * The game screen first made current; later startApp calls show it before anything else.
     */
    public static Displayable savedDisplayable = null;
    /**
     * 0 before the game starts, 1 while startApp builds it, 2 once it is running; lifecycle calls
     * are ignored below 2.
     */
    public int state;
    /**
     * The active loader canvas; startApp checks its stage against ALLOW_GAME.
     */
    public LoaderCanvas loader;
    
    /**
     * Set the first time the game is shown. Once it is non-null, later startApp calls stop calling
     * setCurrent on the game themselves.
     */
    private Display display;

    public PokerMidlet()
    {
        // Calls NetworkTask.loadConfig with this midlet while it is being constructed.
        NetworkTask.loadConfig(this);
    }
    
    /**
     * The first call only launches the NAG loader, and calls made while the loader's stage is
     * below ALLOW_GAME only redraw it. Only later calls create or resume the game.
     */
    public void startApp()
    {
        if (loader == null)
        {
            // The new canvas becomes the current display in its constructor.
            loader = new LoaderCanvas(LoaderCanvas.NAG);
            
            // The NAG branch of run reads the stored launch count on this thread.
            new Thread(loader).start();
            return;
        }
        else if (loader.stage < LoaderCanvas.ALLOW_GAME)
        {
            // refresh unity screen
            loader.refresh();
            return;
        }
        
        // disallow re-entry while starting
        if ((state > 0) && (state < 2)) return;
        // Blocks re-entry until state reaches 2.
        state = 1;
        
        // show real canvas for brief flash during resume
        if (savedDisplayable != null) Bundlet.getDisplay(this).setCurrent(savedDisplayable);
        
        long startTime = System.currentTimeMillis();
 
        // On the first start the screen is created, started and given its saved data through
        // loadData(false); afterwards only showNotify is called.
        if (game == null)
        {
            // run and show game
            game = new GameScreen(this);
            game.start();
            
            GameScreen.loadData(false);
        }
        else
        {
            game.showNotify();
        }
        
        // The game is made current here only on the first start, and resumes rely on the
        // savedDisplayable flash above.
        if (display == null)
        {
            // acquire display and show the game once
            display = Bundlet.getDisplay(this);
            savedDisplayable = game;
            display.setCurrent(game);
        }
        
        // Enables pauseApp and destroyApp handling.
        state = 2;
    }
    
    public void pauseApp()
    {
        if (state < 2) return;
        
        // State 2 is set only after game exists, so game is non-null here.
        game.hideNotify();
    }
    
    public void destroyApp(boolean destroy)
    {
        // A destroy request made before the game runs is ignored entirely, including
        // notifyDestroyed.
        if (state < 2) return;
        
        if (game != null)
        {
            // Outside demo mode with gameMode 1, data is saved with true. Otherwise, when
            // GameScreen.state is 4 and gameMode is 0, options[3] is reset to 0 before the save
            // below. saveData(false) then always runs.
            if (!GameScreen.demoMode && (PokerGame.gameMode == 1)) GameScreen.saveData(true);
            else if ((GameScreen.state == 4) && (PokerGame.gameMode == 0)) GameScreen.options[3] = 0;
            GameScreen.saveData(false);
            
            // The screen is stopped and game cleared, so a later startApp would build a new one.
            GameScreen.stop();
            game = null;
        }
        
        notifyDestroyed();
    }
    
    /**
     * Delegates to destroyApp, so it has no effect before the game is running.
     */
    public final void exitGame()
    {
        destroyApp(true);
    }
    
    /** INNER CLASSES ***/
    
    class LoaderCanvas extends Canvas implements Runnable
    {
    	/**
    	 * The enclosing midlet, used for its display, its lifecycle calls and its loader field.
    	 */
    	private final PokerMidlet owner;
        /**
         * Set at the end of the NAG run; it gates the right-key start and the digit drawing.
         */
        private boolean  introReady = false;
        /**
         * True once the timed game phase starts; exitApp then destroys the game first, and the
         * expired-screen loader inherits it.
         */
        private boolean  waiting;
        /**
         * Read from and written to the record store; incremented on each start from the intro.
         */
        private int      launchCount;
        /**
         * The only full-screen image that paint draws.
         */
        private Image    splashImage;
        /**
         * Treated by paint as nine equal cells side by side; loaded only when both digit
         * coordinates are non-negative.
         */
        private Image    digitsImage; // digits for activation info
        
        /**
         * Set to the screen that was current just before the timer hands the display back to the
         * loader.
         */
        public Displayable previousDisplayable;
        /**
         * One of the stage constants; it selects refresh's image and run's branch.
         */
        public int stage;
        
        /**
         * Becomes the current display as soon as it is constructed.
         */
        public LoaderCanvas(int loaderStage)
        {  
            owner = PokerMidlet.this;
            stage = loaderStage;
            
            setFullScreenMode(true);
            Bundlet.getDisplay(PokerMidlet.this).setCurrent(this);
        }
        
        /**
         * Synchronized because the loader thread (run) and the UI callbacks (showNotify, key
         * handling) both call it. When a splash image is missing at ENTER_NAG_WAIT, stage changes
         * to ENTER_NAG_DATE_EXPIRE and the code falls into loading the expired image.
         */
        public synchronized void refresh()
        {
            digitsImage = null; // clear old digits
            
            switch (stage)
            {
                case NAG: // 0
                    
                    // load promo screen
                    loadImage("/WinAtHoldEm/intro.png");
                    
                    // load digits for activation
                    if (getDigitsX() > -1 && getDigitsY() > -1) 
                    {
                        loadDigits("/unity/digits.png");
                    }
                    break;
                    
                case ENTER_NAG_WAIT: // 1
                    
                    // load spash screen
                    if (loadImage("/unity/splash.png")) break;
                    
                    // if splash screen not found, show notice
                    stage = ENTER_NAG_DATE_EXPIRE;
                    
                // Also reached by falling through from ENTER_NAG_WAIT.
                case ENTER_NAG_DATE_EXPIRE: // 2
                    
                    // load expired screen
                    loadImage("/WinAtHoldEm/expired.png");
                    
                    break;
                
                case WAIT: // 3
                    
                    // load unity wait screen
                    loadImage("/unity/wait.png");
                    break;
                    
                // ALLOW_GAME loads nothing, so that loader paints nothing.
                default:
                    break;
            }
            repaint();
        }
        
        /**
         * Reloads the stage image each time the canvas is shown, including after run has nulled
         * splashImage.
         */
        public void showNotify()
        {
            refresh();
        }

        /**
         * Runs gc before decoding. Any Throwable returns false and leaves splashImage at its old
         * value.
         */
        private boolean loadImage(String file)
        {
            boolean loaded = false;
         
            System.gc(); 

            try 
            {
                splashImage = Image.createImage(file);
                if (splashImage != null) loaded = true;     
            }
            catch (Throwable th)
            {}
            
            return loaded;
        }

        /**
         * Like loadImage, but fills digitsImage and skips the gc call.
         */
        private boolean loadDigits(String file)
        {
            boolean loaded = false;
            try 
            {
                digitsImage = Image.createImage(file);
                if (digitsImage != null) loaded = true;     
            }
            catch (Throwable th)
            {}
            
            return loaded;
        }

        /**
         * Dispatches on stage in its own thread; ENTER_NAG_WAIT matches no case and returns.
         */
        public void run()
        {
            switch (stage)
            {
                case NAG:
                    
                    previousDisplayable = null;
                    
                    // check launch count
                    readLaunchCount();
                    
                    // go to date expired if NAG launches passed
                    if (launchCount >= getMaxLaunches())
                    {
                        // With a limit of 3, stored counts 0, 1 and 2 show the intro; 3 and above
                        // go straight to expired.
                        stage = ENTER_NAG_DATE_EXPIRE;
                    }

                    // The image is loaded before introReady allows the right key to act.
                    refresh();
                    
                    introReady = true;
                    break;
                
                case ENTER_NAG_DATE_EXPIRE:
                    
                    // Runs on a loader created for the expired stage by the right soft key.
                    boolean isOpened = false;
                    
                    // try to open the app's URL
                    try
                    {
                        isOpened = openUrl();
                        
                        if (!isOpened) return;
                    }
                    catch (Throwable tb)
                    {
                        // show notice if the URL can't be opened
                        stage = ENTER_NAG_WAIT;
                        // Shows the splash notice, or the expired image if the splash image is
                        // missing.
                        refresh();
                        return;
                    }
                    
                    // The app exits after the URL request, destroying the game first when waiting
                    // is true.
                    exitApp();
                    
                    // falls through to the timed wait
                    
                case ALLOW_GAME:
                    
                    // Flags the timed phase for exitApp and for the next loader.
                    waiting = true;

                    try
                    {
                        // let the game run for a limited time
                        Thread.sleep(getSleepMillis());

                        // Reached after SLEEP, which is 3000 * 60 = 180000 ms, or three minutes.
                        stage = ENTER_NAG_DATE_EXPIRE;
                        
                        // Captured while the game screen is still current.
                        previousDisplayable = Bundlet.getDisplay(owner).getCurrent();
                        // pauseApp hides the game only when the midlet's state is 2.
                        owner.pauseApp();
                        
                        // Frees memory before setCurrent, whose showNotify reloads the expired
                        // image.
                        splashImage = null;
                        System.gc();

                        // show self
                        Bundlet.getDisplay(owner).setCurrent(this);
                    }
                    catch (Throwable t)
                    {}
                    
                    // Runs whether or not the sleep was interrupted, so the loader ends on the
                    // expired screen.
                    stage = ENTER_NAG_DATE_EXPIRE;
                    refresh();
                    break;
                    
                case WAIT:
                    
                    // Installed before startApp runs so that startApp sees stage ALLOW_GAME and
                    // starts the game; the new thread runs the timer.
                    owner.loader = owner.new LoaderCanvas(ALLOW_GAME);
                    new Thread(owner.loader).start();
                    
                    try
                    {
                        // clear graphics buffers
                        digitsImage = null;
                        splashImage = null;
                        System.gc();
                        
                        // Creates or resumes the game; failures are swallowed.
                        owner.startApp();
                    }
                    catch (Throwable th)
                    {}
            
                    break;
            }
        }
        
        private int getMaxLaunches()
        {
            return MAX_LAUNCHES;
        }
        
        private int getSleepMillis()
        {
            return SLEEP;
        }
        
        private int getDigitsX()
        {
            return DIGITSX;
        }
        
        private int getDigitsY()
        {
            return DIGITSY;
        }
        
        /**
         * Opens an existing store only. If it or record 1 is missing, the exception is ignored and
         * launchCount stays at its current value, 0 for a new loader.
         */
        private void readLaunchCount()
        {
            RecordStore    recordStore   = null;
            DataInputStream dataInStream = null;
            
            try
            {
                recordStore = RecordStore.openRecordStore("UN_WinAtHoldEm", false);
                
                byte[] buf = recordStore.getRecord(1);
                
                dataInStream = new DataInputStream(new ByteArrayInputStream(buf));
                // reset launch count
                launchCount = dataInStream.readInt();
                
            }
            catch (Exception ex)
            {
            }
            finally
            {
                try
                {
                    // Separate try blocks ensure the store is still closed if closing the stream
                    // fails.
                    if (dataInStream != null) dataInStream.close();
                }
                catch (IOException ioe) {}
                try
                {
                    if (recordStore != null) recordStore.closeRecordStore();
                }
                catch (RecordStoreException rse) {}
            }
        }

        /**
         * Serialises launchCount as one big-endian int. It adds a record when the store is empty
         * and otherwise overwrites record 1; failures are silently dropped.
         */
        private void saveLaunchCount()
        {
            RecordStore    recordStore    = null;
            DataOutputStream  dataOutStream  = null;
            ByteArrayOutputStream byteOutStream = null;
            
            try
            {
                byteOutStream = new ByteArrayOutputStream();
                dataOutStream = new DataOutputStream(byteOutStream);
                
                dataOutStream.writeInt(launchCount);
            
                // Passing true creates the store on the first save.
                recordStore = RecordStore.openRecordStore("UN_WinAtHoldEm", true);
                
                byte[] buf = byteOutStream.toByteArray();
                if (recordStore.getNumRecords() > 0)
                {
                    // replace
                    recordStore.setRecord(1, buf, 0, buf.length);
                }
                else
                {
                    // add record
                    recordStore.addRecord(buf, 0, buf.length);
                }
            }
            catch (Exception ex)
            {
            }
            finally
            {
                try
                {
                    // Both streams are closed inside one try, and the store is closed in a
                    // separate try afterwards.
                    if (byteOutStream != null)
                    {
                        byteOutStream.close();
                        dataOutStream.close();
                    }
                }
                catch (IOException ioe) {}
                try
                {
                    if (recordStore != null) recordStore.closeRecordStore();
                }
                catch (RecordStoreException rse) {}
            }
        }
        
        /**
         * destroyApp runs first only when the game phase has begun; notifyDestroyed follows in
         * every case, and any Throwable is ignored.
         */
        private void exitApp()
        {
            try
            {
                if (waiting) owner.destroyApp(true);
                owner.notifyDestroyed();
            }
            catch (Throwable t)
            {}
        }

        /**
         * A missing property makes trim throw a NullPointerException, which run handles by showing
         * the notice; otherwise it returns true once platformRequest returns.
         */
        private boolean openUrl() throws Exception
        {
            String platformRequest = owner.getAppProperty("UN_WinAtHoldEm_URL").trim();
            
            owner.platformRequest(platformRequest);
            
            return true;
        }
        
        public void paint(Graphics g)
        {
            // Paints nothing while no image is loaded.
            if (splashImage == null) return;
            
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            
            // center splash screen
            int xOff = getWidth() - splashImage.getWidth();
            int yOff = getHeight() - splashImage.getHeight();
            xOff /= 2;
            yOff /= 2;
            
            // Clamps negative offsets so an oversized image stays anchored at its top-left corner;
            // for example, (176 - 240) / 2 = -32 becomes 0.
            if (xOff <= 0)
                xOff = 0;
            
            if (yOff <= 0)
                yOff = 0;
            
            g.drawImage(splashImage, xOff, yOff, Graphics.LEFT | Graphics.TOP);

            // Drawn only on the intro, after the count has been read.
            if (digitsImage != null && introReady)
            {
                // Integer division happens before widening: a 95-pixel strip gives 10-pixel cells.
                double w = digitsImage.getWidth() / 9;
                int  h = digitsImage.getHeight();
                
                // Restricts drawing to one cell at the digit position.
                g.setClip(xOff + getDigitsX(), yOff + getDigitsY(), (int)w, h);
                
                // Shifting the strip left by (remaining - 1) cells puts that cell under the clip;
                // with 1 remaining, cell 0 shows, and at 0 no cell falls inside.
                int remainingLaunches = getMaxLaunches() - launchCount;
                if (remainingLaunches < 10)
                {
                    if (remainingLaunches < 0) remainingLaunches = 0;
                    // draw launch count digits
                    g.drawImage(digitsImage, 
                            xOff + getDigitsX() - (int)((remainingLaunches - 1) * w), 
                            yOff + getDigitsY(), 
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        
        /**
         * Respond to keypresses on the Loader Canvas.
         */
        public void keyPressed(int keyCode)
        {
            // The two codes differ, so at most one handler runs per key press.
            if (keyCode == getLeftKeyCode()) onLeftSoftKey();
            if (keyCode == getRightKeyCode()) onRightSoftKey();
        }
        
        private int getLeftKeyCode()
        {
            return KEY_SOFTLEFT;
        }
        
        private int getRightKeyCode()
        {
            return KEY_SOFTRIGHT;
        }
        
        /**
         * Covers stages 0 to 2: the intro, the splash notice and the expired screen.
         */
        private void onLeftSoftKey()
        {
            // exit only allowed before the game starts
            if (stage < 3) exitApp();
        }
        
        /**
         * The right soft key starts the game on the intro, exits on the notice, and retries the
         * URL on the expired screen.
         */
        private void onRightSoftKey()
        {
            // start the game from the intro screen and count the launch
            if ((stage == NAG) && introReady)
            {
                // Because the loader constructor loads nothing, refresh is called explicitly
                // before the thread starts.
                owner.loader = owner.new LoaderCanvas(WAIT);
                owner.loader.refresh();
                new Thread(owner.loader).start();
                
                // The count is saved as soon as it is raised; a stored 2 becomes 3, and the next
                // NAG run goes to the expired screen.
                launchCount++;
                saveLaunchCount();
            }
            else if (stage == ENTER_NAG_WAIT)
            {
                exitApp();
            }
            else if (stage == ENTER_NAG_DATE_EXPIRE)
            {
                // redirect to store
                owner.loader = owner.new LoaderCanvas(ENTER_NAG_DATE_EXPIRE);
                // Passes waiting along so a running game is destroyed on exit.
                owner.loader.waiting = waiting;
                new Thread(owner.loader).start();
            }
        }

        // custom for app
        private static final int MAX_LAUNCHES = 3;
        /**
         * 180000 ms of play before the expired screen.
         */
        private static final int SLEEP        = 3000 * 60;
        /**
         * Negative values disable the digits in refresh.
         */
        private static final int DIGITSX      = -1;
        private static final int DIGITSY      = -1;   
        /**
         * Matched against raw key codes in keyPressed.
         */
        private static final int KEY_SOFTLEFT  = -6;
        private static final int KEY_SOFTRIGHT = -7;

        // loader stages
        public static final int NAG                   = 0;
        /**
         * Order matters: startApp compares against ALLOW_GAME, and onLeftSoftKey against 3.
         */
        public static final int ENTER_NAG_WAIT        = 1;
        public static final int ENTER_NAG_DATE_EXPIRE = 2;
        public static final int WAIT                  = 3; // left soft key exit blocked from here on
        public static final int ALLOW_GAME            = 4;
    }

}
