package unity;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class Bundlet 
{

    private static MIDlet midlet;
    private static String midletName;
    
    static void setMidlet(MIDlet newMidlet, String appName)
    {
        midlet = newMidlet;
        midletName = appName;
    }  //-------------------------------------------------------------
    

    //-------------------------------------------------------------
    // Public methods
    //-------------------------------------------------------------
    /**
     * Return the MIDlet that instantiated this bundlet
     * @return the MIDlet that instantiated this bundlet
     */
    public MIDlet getMidlet()
    {
        return midlet;
    } //-------------------------------------------------------------
    
    
    public static Display getDisplay(MIDlet midlet)
    {
        return Display.getDisplay(midlet);
    } //-------------------------------------------------------------
    
    /**
     * A replacement for the MIDlet method of the same name.  This static method
     * returns the Display object associated with this bundlet's MIDlet.
     * @return the display object
     */
    public static Display getDisplay(Bundlet bundle)
    {
        return getDisplay(bundle.getMidlet());
    }  //----------------------------------------------------------

    //-------------------------------------------------------------
    // Internal bundlet lifecycle callbacks
    //-------------------------------------------------------------
    /**
     * Replaces the MIDlet method startApp().  Start the bundlet and/or
     * restart it if it was paused.  This may be overridden to execute 
     * behavior on both the initial start and subsequent restarts from paused state
     */
    public void startBundlet() throws MIDletStateChangeException
    {
        startApp();
    } //-------------------------------------------------------------

    /**
     * Replaces the MIDlet method pauseApp().  Pause the bundlet.
     */
    public void pauseBundlet()
    {
        pauseApp();
    } //-------------------------------------------------------------

    /**
     * Replaces the MIDlet method destroyApp().  Destroy the bundlet.
     */
    public void destroyBundlet(boolean unconditional)
            throws MIDletStateChangeException
    {
        destroyApp(unconditional);
    } //-------------------------------------------------------------


    //-------------------------------------------------------------
    // Internal bundlet lifecycle management
    //-------------------------------------------------------------
    /**
     * Indicates that this Bundlet has entered the Destroyed state.
     */
    public final void notifyDestroyed()
    {
        midlet.notifyDestroyed();
    } //-------------------------------------------------------------
    
    /**
     * Indicates that this Bundlet wishes to voluntarily enter the Paused state.
     */
    public final void notifyPaused()
    {
        midlet.notifyPaused();
    } //-------------------------------------------------------------
    
    /**
     * Returns a String object representing the value of the named application 
     * property from the application descriptor, or null if the property does 
     * not exist.
     */
    public final String getAppProperty(String key)
    {
        if (key.equals("MIDlet-Name")) return midletName;
        return midlet.getAppProperty(key);
    } //-------------------------------------------------------------
    
    /**
     * Executed to signal that the bundlet should continue running 
     * because its services are still needed.
     */
    public final void resumeRequest()
    {
        midlet.resumeRequest();
    } //-------------------------------------------------------------
    
    /**
     * Requests the platform to handle a URL.
     */
    public final boolean platformRequest(String URL)
            throws IOException
    {
        return midlet.platformRequest(URL);
    } //-------------------------------------------------------------
    
    public final int checkPermission(String permission)
    {
        return midlet.checkPermission(permission);
    } //-------------------------------------------------------------

    //-------------------------------------------------------------
    // Abstract bundlet lifecycle methods
    // Subclasses must override these methods to implement behaviors
    //-------------------------------------------------------------
    protected abstract void startApp() throws MIDletStateChangeException;
    protected abstract void pauseApp();
    protected abstract void destroyApp(boolean unconditional)
            throws MIDletStateChangeException;
} //=================================================================
