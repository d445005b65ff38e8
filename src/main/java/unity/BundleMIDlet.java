/*
 * Builds a launcher MIDlet that shows a splash screen, then a menu of bundled games, and starts
 * the chosen game in the same MIDlet through a Bundlet subclass. The game names, class names and
 * icon paths are parallel comma-separated lists. A "More Games" entry is appended to each list
 * only when the catalog URL property is set, so a menu index picks matching entries from all
 * three. The splash runs on its own thread; when it finishes it sets its mode to -1 and calls
 * startApp again. That second call finds the splash inactive and resumes the active bundlet or
 * shows the menu. Picking a menu entry starts a worker thread, which either loads the game class
 * by reflection or hands the catalog URL to the platform and exits.
 */
package unity;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Acts as the suite MIDlet and forwards its lifecycle calls to at most one active Bundlet, which
 * is held in activeMidlet.
 */
public class BundleMIDlet extends MIDlet implements Runnable, CommandListener
{
    
    private  static final String OK_CMD           = "Ok";
    private  static final String EXIT_CMD         = "Exit";
    private  static final String BUNDLET_NAMES    = "BUNDLET-NAMES";

    private static final String MORE_GAMES_MENU_ITEM = "More Games";
    private static final String MORE_GAMES_MENU_ICON = "/unity/mgicon.png";

    private static final String MORE_GAMES_PROPERTY = "UNITYBUNDLECATALOGURL";

    /**
     * Built lazily by displaySuiteMenu and set back to null by runMidlet, so a failed launch
     * rebuilds it with a fresh command listener.
     */
    private List    midletSuiteMenu;

    /**
     * Set by commandAction from the selected index; it holds either a class name or
     * MORE_GAMES_MENU_ICON, and run tells the two apart.
     */
    String  activeMidletClass;
    String  activeMidletName;
    Bundlet   activeMidlet;

    private static final String MIDLET_NAMES = "Test1, Test2";
    private static final String MIDLET_CLASSES = "unity.Bundlet.TestMidlet1, unity.Bundlet.TestMidlet2";
    private static final String MIDLET_ICONS = "/icon1.png, /icon2.png";

    
    /**
     * Holds the menu once it has been shown; on a later startApp it is put back on the display
     * before the bundlet restarts or the menu reappears.
     */
    public static Displayable _wv_gameCanvas = null;


    /**
     * Created on the first startApp; onLSK may replace it with a new instance in purchase mode.
     */
    public SplashImpl splash;

    
    /**
     * The three hardcoded lists must stay in the same order and have the same length, because one
     * menu index selects from each.
     */
    public String getBundletNames() {
        return("WinAtHoldEm Demo, Bubble Town Demo, JewelQuest2 Demo, WCP20072D Demo, My Dog 2 Demo");
    }
    
    public String getBundletClassNames() {
        return("com.ixtatec.winatholdem.PokerMidlet, unnamed.ObrBT, com.ixtatec.jewelq2.JewelQuest2, com.ixtatec.WCP2007.BIGPoolMIDP1, com.ixtatec.mydog2.MyDog2");
    }
    
    public String getBundletIcons() {
        return("/win/icon.png, /icon.png, /icon15.png, /icon24.png, /i.png");
    }

    /**
     * Start the Bundlet loader application
     */
    public void startApp() throws MIDletStateChangeException {
        // The first call only starts the splash thread, and the menu is not built yet. The splash
        // thread calls startApp again once it has set its mode to -1.
        if (splash == null) {
            splash = new SplashImpl(this);
            new Thread(splash).start();
        } else if(!splash.displaySplash()) {
            if(_wv_gameCanvas != null) {
                Display currentDisplay = Display.getDisplay(this);
                currentDisplay.setCurrent(_wv_gameCanvas);
            }
            if (activeMidlet != null)
            {
                // Resuming after a pause restarts the game that was already loaded instead of
                // showing the menu.
                activeMidlet.startBundlet();
            }
            else
            {
                displaySuiteMenu();
            }
        }
    }

    /**
     * Pause the active bundlet when the loader MIDlet pauses 
     */
    public void pauseApp() {
        if (activeMidlet != null) activeMidlet.pauseBundlet();
    }

    /**
     * Destroy the active bundlet when the loader MIDlet is destroyed
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (activeMidlet != null) activeMidlet.destroyBundlet(unconditional);
    }

   
    /*-------------------------------------------------------------*/
    // Private helper methods
    /*-------------------------------------------------------------*/

    
    /**
     * Return the list of midlets
     */
    private  String[] getMidletNames() {
        // A BUNDLET-NAMES descriptor property overrides the hardcoded names, but the class and
        // icon lists are always the hardcoded ones. The n-th name must therefore still match the
        // n-th class.
        String midletNamesString = getAppProperty(BUNDLET_NAMES);

        if (midletNamesString == null)
        {
            midletNamesString = getBundletNames();
        }

        // With no catalog URL the appended item is empty and split drops it. For example, "A, B,"
        // gives ["A","B"]; with a URL it gives ["A","B","More Games"].
        midletNamesString += "," + getMoreGamesItem(true);
        Vector names = split(midletNamesString, ',');

        String[] result = new String[names.size()];
        int i = 0;
        for (Enumeration e = names.elements(); e.hasMoreElements();) {
            result[i++] = (String)e.nextElement();
        }
        return result;
    } //-------------------------------------------------------------
    
    /**
     * Return the icons for the list of midlets, or null if there are
     * no icons
     */
    private  Image[] getMidletIcons() {
        String midletIconsString = getBundletIcons();
        // Returning null makes the List show text only.
        if (midletIconsString.length() == 0) return null;
        
        
        midletIconsString = midletIconsString + "," + getMoreGamesItem(false);
        Vector iconNames = split(midletIconsString, ',');
        Image[] icons = new Image[iconNames.size()];
        int i = 0;
        for (Enumeration e = iconNames.elements(); e.hasMoreElements();) {
            try {
                // Only IOException is caught, and it leaves that slot null so the remaining icons
                // still line up with their names.
                icons[i] = Image.createImage((String)e.nextElement());
            } catch (IOException ex){
                icons[i] = null;

            }
            i++;
        }
        return icons;
    } //-------------------------------------------------------------

    /** 
     * Return the class name of the specified midlet
     */
    private  String getMidletClass(int index) {
        
        // The icon path doubles as the class name of the "More Games" entry, which is how run
        // recognises that entry.
        String midletClassesString = getBundletClassNames() + "," + getMoreGamesItem(false);
        Vector classNames =  split(midletClassesString, ',');
        return (String) classNames.elementAt(index);
    } //-------------------------------------------------------------

    
    
    /**
     * Rebuilds the whole name array on each call, so it reads the same source that built the menu.
     */
    private  String getMidletName(int index) {
        String names[] = getMidletNames();
        return names[index];

    } //-------------------------------------------------------------
      
     /**
      * With title true this returns the menu text; otherwise it returns the icon path used in both
      * the icon list and the class list. It returns an empty string when the property is missing
      * or empty, which removes the entry.
      */
     private  String getMoreGamesItem(boolean title) {
        String moreGamesURL = getAppProperty(MORE_GAMES_PROPERTY);
        
        // If there is a "More Games" item in the manifest, and if the item
        // has a value assigned to it (an URL), then display the More Games
        // option in the suite menu.
        if ((moreGamesURL != null) && (moreGamesURL.length() > 0)) {
            
            if (title)
            {
                return MORE_GAMES_MENU_ITEM;
            }
            else
            {
                return MORE_GAMES_MENU_ICON;
            }
        } else {
            return "";
        }
    } //-------------------------------------------------------------
      
    /**
     Split the string into a set of sub-strings 
     @param splitChar the delimiter char used for splitting
    */
    private  Vector split(String string, char splitChar) {
        Vector result = new Vector();
        int currIndex = 0;
        int i = string.indexOf(splitChar);
        while (i != -1) {
            String subString = string.substring(currIndex, i).trim();
            if (subString.length() > 0) result.addElement(subString);
            currIndex = i + 1;
            i = string.indexOf(splitChar, currIndex);
        }
        // Picks up the text after the last delimiter, or the whole string when there is none.
        String subString = string.substring(currIndex).trim();
        if (subString.length() > 0) result.addElement(subString);
        return result;
    } //-------------------------------------------------------------

    
    private  void displaySuiteMenu() {
        if (midletSuiteMenu == null) {
            // The menu title is the suite's own MIDlet-Name property, and the names and icons
            // arrays line up by index.
            midletSuiteMenu = new List(getAppProperty("MIDlet-Name"),
                                       List.IMPLICIT,
                                       getMidletNames(),
                                       getMidletIcons());
            midletSuiteMenu.addCommand(new Command(OK_CMD,   Command.OK,   1));
            midletSuiteMenu.addCommand(new Command(EXIT_CMD, Command.EXIT, 2));
            midletSuiteMenu.setCommandListener(this);
        }
        Display currentDisplay = Display.getDisplay(this);
        currentDisplay.setCurrent(midletSuiteMenu);
        // Recorded so that startApp can restore the menu after a pause.
        _wv_gameCanvas = midletSuiteMenu;
    } //-------------------------------------------------------------

    
    
    public void commandAction(Command c, Displayable d) {
        // If the Exit command was selected, then notify that this midlet
        // is to be destroyed
        midletSuiteMenu.setCommandListener(null);
        if (c.getCommandType() == Command.EXIT) {
            
            notifyDestroyed();
        } else {
            // launch the selected midlet
            int index = midletSuiteMenu.getSelectedIndex();
            activeMidletClass = getMidletClass(index);                

            activeMidletName = getMidletName(index);

            // The launch runs off the event thread, so the class loading and the game's startup do
            // not block command dispatch.
            Thread t = new Thread(this);
            t.start();
        }
        
    } //-------------------------------------------------------------


    public void run()
    {
        // The catalog entry exists only when the URL property is non-empty, so doShellOut receives
        // a non-null URL here.
        if (activeMidletClass.equals(MORE_GAMES_MENU_ICON))
        {
                try
                {
                    if (!doShellOut())
                    {
                        return;
                    }
                }
                catch (Throwable e)
                {
                }
                // Reached after a successful request or after any throwable from doShellOut, so
                // the launcher exits in both cases.
                notifyDestroyed();
        }
        else
        {
            runMidlet(activeMidletClass);
        }


    } //-------------------------------------------------------------

    private void runMidlet(String className)
    {
        try {
            // Dropping the menu and collecting garbage frees its icons and strings before the game
            // class is loaded.
            midletSuiteMenu = null;

            System.gc();

            // Get the class object
            Class midletClass = Class.forName(className);

            // Create an instance of the class
            Bundlet.setMidlet(this, activeMidletName);
            // A class that is missing, lacks a public no-argument constructor or is not a Bundlet
            // throws an Exception caught below. Errors such as NoClassDefFoundError are not
            // Exceptions and are not caught.
            activeMidlet = (Bundlet)midletClass.newInstance();
            
            // start the midlet
            activeMidlet.startBundlet();

        } catch (Exception e) {
            // Can't create the class object or instance
            activeMidlet = null;
            activeMidletClass = null;
            
            // Redisplay the menu
            displaySuiteMenu();
        }
    } //-------------------------------------------------------------    
    /**
     * Pauses the active bundlet in the same way pauseApp does.
     */
    public void pausApp()
    {
        if (activeMidlet != null) {
            activeMidlet.pauseBundlet();;
        }
    }
    
    private boolean doShellOut() throws Exception
    {
            
        
            
            String url = getAppProperty(MORE_GAMES_PROPERTY);
            
            // platformRequest's return value is ignored and true is always returned, so run always
            // destroys the MIDlet after a request that does not throw.
            url = url.trim();
            
            platformRequest(url);
            
            return true;
    } //-------------------------------------------------------------

    private boolean doShellOutExitOnDevice() throws Exception
    {

        String url = getAppProperty(MORE_GAMES_PROPERTY);
            
        url = url.trim();
        // Return result from response
        boolean result = platformRequest(url);
        return result;
     
    } //-------------------------------------------------------------

    private boolean doShellOutExitNever() throws Exception
    {

        String url = getAppProperty(MORE_GAMES_PROPERTY);
            
        url = url.trim();
        platformRequest(url);
        // Returning false tells the caller not to exit after the request.
        return false;

    } //-------------------------------------------------------------

    private boolean doSprintShellOut() throws Exception
    {

        String url = getAppProperty(MORE_GAMES_PROPERTY);
            
        url = url.trim();
        // Stores the URL to be opened when the application exits instead of opening it now, and
        // reports that the caller should exit.
        com.sprintpcs.util.System.setExitURI(url);
        return true;

    } //-------------------------------------------------------------

// SPLASH SCREEN CODE

    static class SplashImpl extends Canvas implements Runnable{
        
        /**
         * Name of splash screen image
         */
        private static final String SPLASH_IMAGE = "/unity/splash.png";
        
        /**
         * Descriptor key for the purchase URL used by the splash screen's shell-out helpers.
         */
        private static final String BUY_URL = "UNITYPURCHASEURL";
        
        /**
         * Splash screen duration in millis
         */
        private int getSplashDuration()
        {
            // The splash thread sleeps this long in mode 1 before handing control back to
            // startApp.
            return 3000;
        }
        
        /**
         * MIDlet instance
         */
        private final BundleMIDlet midlet;
        
        /**
         * Mode, 0 = splash is not displayed, 1 = splash is displayed,
         * 2 = purchase shell-out, -1 = splash finished
         */
        transient int mode;
        
        
        
        /**
         * The current screen image
         */
        private Image currentScreenImage;
        
        /**
         * CTOR
         * @param midlet
         */
        public SplashImpl(BundleMIDlet midlet) {
            // Mode 0 makes run load and show the splash image.
            this.midlet = midlet;
            mode = 0;
            setFullScreenMode(true);
            
        }
         
        
        /**
         * CTOR
         * @param midlet
         */
        public SplashImpl(BundleMIDlet midlet, int mode) {
            this.midlet = midlet;
            // Passing 2 makes run skip the splash entirely and go straight to the purchase
            // shell-out.
            this.mode = mode;
            setFullScreenMode(true);
        }
        
        /**
         * Repaints the splash screen while it is still active.
         * @return true if the splash screen is still active
         */
        public boolean displaySplash()
        {
            
            // Modes 0, 1 and 2 count as active; only -1 lets startApp move on to the game or the
            // menu.
            if (mode >= 0)
            {
                repaint();
                serviceRepaints();
                return true;
            }
            else
            {
                return false;
            }
            
        }
        
        public void run() {
            // Show the splash screen
            if (mode == 0) {
                // The canvas is shown before the image loads, so the screen is black until paint
                // has an image.
                Display.getDisplay(midlet).setCurrent(this);
                System.gc();
                
                // Load and draw the splash screen
                try {
                    
                    currentScreenImage = Image.createImage(SPLASH_IMAGE);
                    // Set only after the image loads, so paint and the timed wait below run only
                    // with a valid image.
                    mode = 1;
                    displaySplash();
                } catch (Exception e) {
                    // With no splash image the thread skips the wait and goes straight to the menu
                    // through startApp.
                    mode = -1;
                    try {
                        midlet.startApp();
                    } catch (Throwable t) {
                    }
                }
            }

            // Sleep the allotted time
            if (mode == 1) {
                try {
                    // A throwable thrown during the sleep is ignored, so the splash may end early
                    // but the flow continues.
                    Thread.sleep(getSplashDuration());
                } catch (Throwable t) {
                }
                // Checked again after the sleep because onLSK may have switched this instance to
                // mode 2. In that case the new purchase-mode instance takes over and this thread
                // does not start the menu.
                if (mode == 1) {
                    mode = -1;
                    try {
                        midlet.startApp();
                    } catch (Throwable t) {
                    }
                    
                    // Free splash screen image
                    currentScreenImage = null;
                    
                    System.gc();
                } 
            } else if (mode == 2) {
                // Set before the shell-out so that any startApp call reached from here sees the
                // splash as finished.
                mode = -1;

                try {
                    // When the request goes through, the MIDlet is destroyed; if it throws, for
                    // example because the purchase property is missing, the flow falls through to
                    // the normal start.
                    if (doShellOut())
                    {
                        stopApp();
                        return;
                    }
                } catch (Throwable t) {
                }
                
                try {
                    
                    midlet.startApp();
                } catch (Throwable t) {
                }
                currentScreenImage = null;
                System.gc();
            }
            
        }
        
        protected void showNotify() {
            repaint();
        }
        
        private void stopApp() throws MIDletStateChangeException {
            // destroyApp is called first so the active bundlet, if any, is destroyed before the
            // platform is told.
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
       
        private boolean doShellOutExitNever() throws Exception
        {

            String url = midlet.getAppProperty(BUY_URL);
            url = url.trim();
            
            midlet.platformRequest(url);
            
            return false;
        } //-------------------------------------------------------------

        private boolean doShellOutExitOnDevice() throws Exception
        {

            String url = midlet.getAppProperty(BUY_URL);
            url = url.trim();
            
            boolean result = midlet.platformRequest(url);
            
            return result;
        } //-------------------------------------------------------------

        private boolean doSprintShellOut() throws Exception
        {

            String url = midlet.getAppProperty(BUY_URL);
            url = url.trim();
            
            com.sprintpcs.util.System.setExitURI(url);

            return true;
        } //-------------------------------------------------------------

        private boolean doShellOut() throws Exception
        {
            String url = midlet.getAppProperty(BUY_URL);
            url = url.trim();
            
            midlet.platformRequest(url);
            
            return true;
        } //-------------------------------------------------------------
        
        protected void paint(Graphics g) {
            if (currentScreenImage != null) {
                g.setColor(0);
                g.fillRect(0,0,getWidth(),getHeight());
                
                
                // For a 240x320 screen and a 200x400 image, xDiff is 40 and yDiff is -80, giving x
                // = 20 and y = -40. The clamp sets y to 0, so the top of the image shows and the
                // rest is cut off.
                int xDiff = getWidth() - currentScreenImage.getWidth();
                int yDiff = getHeight() - currentScreenImage.getHeight();
                
                int x = xDiff / 2;
                int y = yDiff / 2;
                
                x = (x > 0) ? x : 0;
                y = (y > 0) ? y : 0;
                
                g.drawImage(currentScreenImage, x, y, Graphics.LEFT | Graphics.TOP);
            }
            
        }

        public void keyPressed(int keyCode) {
            // Acts only while the splash is showing in mode 1 and isShellOut returns true.
            if(isShellOut() && mode == 1) {
                if(keyCode == getLSK())
                {
                    onLSK();
                }
            }
        }
        
        private void onLSK() {
             // Switching this instance away from 1 makes its sleeping thread skip the timed start
             // after it wakes.
             mode = 2;

             // The new instance becomes the one startApp checks, and its own thread performs the
             // purchase shell-out.
             midlet.splash = new SplashImpl(midlet, 2);
             
             new Thread(midlet.splash).start();
            
        }

        private int getLSK() {
            // Left soft key code
            return -6;
        }
        
        private boolean isShellOut() {
            return false;
        }
        


    }
}
