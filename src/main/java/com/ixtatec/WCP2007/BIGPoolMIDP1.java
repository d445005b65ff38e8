package com.ixtatec.WCP2007;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import app.game.Game;
import app.game.SaveManager;

import unity.Bundlet;
import unnamed.AbstractHost;

/**
 * Bundlet for the WCP2007 pool product. The demo runs three launches, counted in a
 * record store, of 180 seconds each; past them the game keeps the player on its
 * screen 20.
 */
public class BIGPoolMIDP1 extends AbstractHost implements Runnable
{
    public static BIGPoolMIDP1 instance;

    /** 0 offline, else the text id of the operator's service: 190 SPR, 211 CNG, 213 IPC. */
    public static int onlineService;
    /** The text of the main menu's online entry. */
    public static int dynamicTextId;
    public static boolean showAccountScreen;
    /** Whether the record stores work; the demo does not run without them. */
    public static boolean rmsEnabled;
    public static boolean storeFull;
    public static boolean trialExpired;
    public static int languageIndex;

    public static String aboutName;
    public static String aboutVersion;
    public static String aboutVendor;

    private static final String LAUNCH_STORE = "UN_WCP2007";
    private static final int MAX_LAUNCHES = 3;
    private static final int SESSION = 180 * 1000;

    public BIGPoolMIDP1()
    {
        instance = this;
        trialExpired = false;
        storeFull = false;
        languageIndex = 0;

        // the operator deployment, as ServerTask.init reads it
        onlineService = 0;
        String deployed = getAppProperty("UNITYDEPLOYED");
        String operator = getAppProperty("OPERATORCOMMUNITY");
        int unity = 0;
        if (deployed != null)
        {
            try
            {
                unity = Integer.parseInt(deployed.trim());
            }
            catch (NumberFormatException e)
            {
            }
        }
        if (unity > 0 && operator != null)
        {
            operator = operator.trim();
            if (operator.equals("SPR")) onlineService = 190;
            else if (operator.equals("CNG")) onlineService = 211;
            else if (operator.equals("IPC")) onlineService = 213;
        }
        dynamicTextId = onlineService != 0 ? onlineService : 213;
        showAccountScreen = onlineService != 0;
        pendingUrl = getAppProperty("UNITYGAMECATALOGURL");

        aboutName = getAppProperty("MIDlet-Name");
        aboutVersion = getAppProperty("MIDlet-Version");
        aboutVendor = getAppProperty("MIDlet-Vendor");
    }

    public void startApp()
    {
        if (navigator == null)
        {
            countLaunch();
            new Thread(this).start();
            navigator = new Game();
        }
        paused = false;
        Bundlet.getDisplay(this).setCurrent(navigator);
    }

    public void pauseApp()
    {
        paused = true;
    }

    public void destroyApp(boolean unconditional)
    {
        if (navigator != null)
        {
            navigator.stopLoop();
            SaveManager.saveGame();
        }
    }

    /** The player leaves: the game saves and the MIDlet ends. */
    public final void exitGame()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    /** The session: the demo ends 180 seconds after the launch. */
    public void run()
    {
        try
        {
            Thread.sleep(SESSION);
        }
        catch (InterruptedException e)
        {
        }
        trialExpired = true;
    }

    /** Counts this launch; past the third the demo has ended. */
    private void countLaunch()
    {
        RecordStore store = null;
        rmsEnabled = false;
        try
        {
            store = RecordStore.openRecordStore(LAUNCH_STORE, true);
            int launches = 0;
            if (store.getNumRecords() > 0)
            {
                launches = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
            }
            if (launches >= MAX_LAUNCHES)
            {
                trialExpired = true;
            }
            else
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new DataOutputStream(bytes).writeInt(launches + 1);
                byte[] buf = bytes.toByteArray();
                if (store.getNumRecords() > 0) store.setRecord(1, buf, 0, buf.length);
                else store.addRecord(buf, 0, buf.length);
            }
            rmsEnabled = true;
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (store != null) store.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
    }
}
