package app.game;

import com.ixtatec.WCP2007.BIGPoolMIDP1;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import unnamed.AbstractHost;

/**
 * The pool game's canvas and loop: it starts the text, the screens and the saved data,
 * then each frame runs the queued online action, the keys and the current screen.
 */
public final class Game extends BaseCanvas implements Runnable {

    public static Game instance;
    /** The canvas as the menus reach it: connected while shown, send(6) to reload the language. */
    public static Game network;
    public static MusicPlayer music = new MusicPlayer();

    /** Milliseconds of the last frame, and the step of the menus' timers (> 0). */
    public static int frameTime;
    public static int tickStep = 1;
    public static boolean timerActive;
    public static boolean skipTick;
    public static boolean lowDetail;

    public static int progressValue;
    public static int progressMax;

    public static int gameType;
    public static int variant = 6;
    public static boolean careerMode;
    public static int careerStage;
    public static int selectedSlot;
    public static int scoreTotal;
    public static int[] startScores = new int[2];
    public static int pageCount;
    public static int[] range = new int[2];
    public static int arrowSize = 4;
    /** The colours of the balls 1 to 15. */
    public static final int[] pieceColors = {
            0xFFCC00, 0x0033CC, 0xFF0033, 0x660099, 0xFF6600, 0x006633, 0x990000, 0x000000,
            0xFFCC00, 0x0033CC, 0xFF0033, 0x660099, 0xFF6600, 0x006633, 0x990000
    };

    /** The language codes the server is told, by BIGPoolMIDP1.languageIndex. */
    private static final String[] LANGUAGES = { "EN", "FR", "IT", "DE", "ES" };
    private static final int FRAME = 50;

    public boolean connected;
    private ScreenController controller;
    private final Vector keys = new Vector();
    private int event = -1;
    private volatile boolean running = true;

    public Game() {
        instance = this;
        network = this;
        new Thread( this ).start();
    }

    /** Start-up, then the loop. */
    public void run() {
        int w = getWidth();
        int h = getHeight();
        TextLayout.init( this, w, h );
        controller = new ScreenController( w, h, this );
        SaveManager.loadGame();
        TextLayout.loadLanguage( new int[] { 0 } );
        ScreenController.setScreen( 16, w, h );
        controller.loadImages();

        long last = System.currentTimeMillis();
        while ( running ) {
            long now = System.currentTimeMillis();
            frameTime = (int) ( now - last );
            tickStep = frameTime > 0 ? frameTime : 1;
            last = now;

            if ( AbstractHost.currentAction != -1 && AbstractHost.activeRequest == null ) {
                AbstractHost.activeRequest = new NetworkWorker( BIGPoolMIDP1.instance,
                        LANGUAGES[BIGPoolMIDP1.languageIndex] );
                AbstractHost.dispatchAction();
                AbstractHost.currentAction = -1;
            }
            while ( keys.size() > 0 ) {
                int key = ( (Integer) keys.elementAt( 0 ) ).intValue();
                keys.removeElementAt( 0 );
                if ( BIGPoolMIDP1.trialExpired && Cursor.previousIndex == 20 && ( key == -6 || key == 8 || key == 53 ) ) {
                    // the ended demo's page: its one soft key leaves the game
                    ScreenController.nextScreen = 2;
                } else {
                    ScreenController.handleInput( key );
                }
            }
            if ( event == 6 ) {
                event = -1;
                TextLayout.loadLanguage( new int[] { 0 } );
            }

            switch ( controller.updateScreen() ) {
                case 1:
                    // play is not here yet: back to the main menu
                    setScreen( 0 );
                    break;
                case 2:
                    running = false;
                    BIGPoolMIDP1.instance.exitGame();
                    return;
                case 18:
                case 26:
                    ScreenController.nextScreen = 0;
                    BIGPoolMIDP1.instance.openPlatformUrl( AbstractHost.pendingUrl );
                    if ( !AbstractHost.autoLaunch ) {
                        running = false;
                        BIGPoolMIDP1.instance.exitGame();
                        return;
                    }
                    break;
                default:
                    break;
            }
            refresh();
            long rest = FRAME - ( System.currentTimeMillis() - now );
            try {
                Thread.sleep( rest > 5 ? rest : 5 );
            } catch ( InterruptedException e ) {
            }
        }
    }

    /** Ends the loop. */
    public final void stopLoop() {
        running = false;
    }

    /** Posts an event to the loop: 6 reloads the text in the chosen language. */
    public final void send( int what ) {
        event = what;
    }

    public final void advance( int steps ) {
        progressValue += steps;
        refresh();
    }

    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    public static void soundOn() {
        if ( SaveManager.progress.visible ) {
            music.playDefault();
        }
    }

    public static void soundOff() {
        music.silence();
    }

    /** A filled arrow head at (x, y) pointing 1 left, 2 up, 3 right or 4 down. */
    public static void drawArrow( Graphics g, int x, int y, int direction, int size, int color ) {
        g.setColor( color );
        switch ( direction ) {
            case 1:
                g.fillTriangle( x - size, y, x, y - size, x, y + size );
                break;
            case 2:
                g.fillTriangle( x, y - size, x - size, y, x + size, y );
                break;
            case 3:
                g.fillTriangle( x + size, y, x, y - size, x, y + size );
                break;
            default:
                g.fillTriangle( x, y + size, x - size, y, x + size, y );
                break;
        }
    }

    public void paint( Graphics g ) {
        try {
            g.setColor( 0 );
            g.fillRect( 0, 0, getWidth(), getHeight() );
            ScreenController.paint( g );
            if ( progressMax > 0 && progressValue < progressMax ) {
                g.setColor( 0xFFFFFF );
                g.drawRect( 20, getHeight() - 20, getWidth() - 41, 6 );
                g.fillRect( 20, getHeight() - 20, ( getWidth() - 40 ) * progressValue / progressMax, 6 );
            }
        } catch ( RuntimeException e ) {
            // the loop changed the screen under the paint: the next frame paints it whole
        }
    }

    protected void keyPressed( int keyCode ) {
        int key = normalizeKey( keyCode );
        if ( !( key >= KEY_NUM0 && key <= KEY_NUM9 || key == KEY_POUND || key == KEY_STAR
                || key == -6 || key == -7 || key == 8 ) ) {
            key = getGameAction( keyCode );
        }
        keys.addElement( new Integer( key ) );
    }

    protected void showNotify() {
        connected = true;
        timerActive = true;
        skipTick = true;
    }

    protected void hideNotify() {
        connected = false;
        timerActive = false;
    }

    public void setScreen( int screenId ) {
        ScreenController.setScreen( screenId, getWidth(), getHeight() );
    }

    public void sendText( int i, String s ) {
    }

    public void stop() {
    }

    public void setState( IndexTable s ) {
    }

    public void start() {
    }

    public void selectItem( int i ) {
    }

    public void hideMenu() {
    }

    public void setItems( Vector v ) {
    }

    public void showMenu() {
    }

    public void showDialog( String s, String s1 ) {
    }

    public void showStatus( String s, int i ) {
    }

    public void commandAction( Command c, Displayable d ) {
    }
}
