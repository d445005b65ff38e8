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
        // All start-up runs on the loop's thread, in run.
        new Thread( this ).start();
    }

    /** Start-up, then the loop. */
    public void run() {
        int w = getWidth();
        int h = getHeight();
        TextLayout.init( this, w, h );
        controller = new ScreenController( w, h, this );
        // The save is loaded before its values are copied into Records, Career and variant.
        SaveManager.loadGame();
        Records.available = FlagCodec.extraFlag;
        Career.stage = GameState.level;
        Career.players[1] = GameState.lives;
        variant = GameState.mode;
        TextLayout.loadLanguage( new int[] { 0 } );
        ScreenController.setScreen( 16, w, h );
        controller.loadImages();

        long last = System.currentTimeMillis();
        while ( running ) {
            long now = System.currentTimeMillis();
            frameTime = (int) ( now - last );
            // Two frames within one millisecond give frameTime 0; tickStep stays at least 1.
            tickStep = frameTime > 0 ? frameTime : 1;
            last = now;

            // An online action starts only when no request runs. It is cleared after dispatch so
            // it starts once.
            if ( AbstractHost.currentAction != -1 && AbstractHost.activeRequest == null ) {
                AbstractHost.activeRequest = new NetworkWorker( BIGPoolMIDP1.instance,
                        LANGUAGES[BIGPoolMIDP1.languageIndex] );
                AbstractHost.dispatchAction();
                AbstractHost.currentAction = -1;
            }
            // Keys come from keyPressed on the event thread and are run here in the order pressed,
            // so play and menus change only on this thread.
            while ( keys.size() > 0 ) {
                int key = ( (Integer) keys.elementAt( 0 ) ).intValue();
                keys.removeElementAt( 0 );
                if ( BIGPoolMIDP1.trialExpired && Cursor.previousIndex == 20 && ( key == -6 || key == 8 || key == 53 ) ) {
                    // the ended demo's page: its one soft key leaves the game
                    ScreenController.nextScreen = 2;
                } else if ( playing ) {
                    playKey( key );
                } else {
                    ScreenController.handleInput( key );
                }
            }
            // send sets event from other threads; the language is reloaded here, between frames.
            if ( event == 6 ) {
                event = -1;
                TextLayout.loadLanguage( new int[] { 0 } );
            }

            if ( playing && BIGPoolMIDP1.trialExpired ) {
                // the demo's end ends play too
                leavePlay( 20 );
            }
            if ( playing ) {
                updatePlay();
            } else switch ( controller.updateScreen() ) {
                case 1:
                    startPlay();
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
            // The loop aims at 50 ms a frame but always sleeps at least 5: a 30 ms frame sleeps
            // 20, a 70 ms one sleeps 5.
            long rest = FRAME - ( System.currentTimeMillis() - now );
            try {
                Thread.sleep( rest > 5 ? rest : 5 );
            } catch ( InterruptedException e ) {
            }
        }
    }

    /** Ends the loop; play under way is kept for the save. */
    public final void stopLoop() {
        running = false;
        keepPlay();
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
            // Direction 4 and any other value point down.
            default:
                g.fillTriangle( x, y + size, x - size, y, x + size, y );
                break;
        }
    }

    public void paint( Graphics g ) {
        try {
            g.setColor( 0 );
            g.fillRect( 0, 0, getWidth(), getHeight() );
            if ( playing ) {
                paintPlay( g );
            } else {
                ScreenController.paint( g );
            }
            // progressMax 0 means no bar, which also keeps the division below from dividing by
            // zero.
            if ( progressMax > 0 && progressValue < progressMax ) {
                g.setColor( 0xFFFFFF );
                // drawRect covers width + 1 pixels, so w - 41 frames a bar whose full fill is w -
                // 40. E.g. 240 wide at 3 of 10 fills 60 pixels.
                g.drawRect( 20, getHeight() - 20, getWidth() - 41, 6 );
                g.fillRect( 20, getHeight() - 20, ( getWidth() - 40 ) * progressValue / progressMax, 6 );
            }
        } catch ( RuntimeException e ) {
            // the loop changed the screen under the paint: the next frame paints it whole
        }
    }

    protected void keyPressed( int keyCode ) {
        int key = normalizeKey( keyCode );
        // Digits, #, *, the soft keys and FIRE are queued as they come; any other key becomes its
        // game action.
        if ( !( key >= KEY_NUM0 && key <= KEY_NUM9 || key == KEY_POUND || key == KEY_STAR
                || key == -6 || key == -7 || key == FIRE ) ) {
            key = getGameAction( keyCode );
        }
        keys.addElement( new Integer( key ) );
    }

    protected void keyRepeated( int keyCode ) {
        // Held keys repeat only in play, for aim and power; the menus take one press each.
        if ( playing ) {
            keyPressed( keyCode );
        }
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

    // ------------------------------------------------------------------
    // Play: the table, the shot, the rules, the computer, the match
    // ------------------------------------------------------------------

    /** Ball radius; the cushions hold the ball centres within XMAX and YMAX; a pocket's mouth. */
    static final int R = 840, XMAX = 9800, YMAX = 20660, MOUTH = 1300;
    /** The pockets, as the trick shots number them: the left ones from the bottom up, then the right ones. */
    static final int[][] POCKETS = { { -10640, -21500 }, { -10640, 0 }, { -10640, 21500 }, { 10640, -21500 },
            { 10640, 0 }, { 10640, 21500 } };
    /** Table units a pixel, and the frames that win a match. */
    private static final int SCALE = 154, FRAMES = 2;

    boolean playing;
    final Body[] balls = new Body[16];
    final EventBuffer events = new EventBuffer();
    private PuzzleBoard puzzle;
    private TrackPlanner planner;
    /** 0 aiming, 1 rolling, 2 the computer aims, 3 the frame is over. */
    int phase;
    /** 0 the human, 1 the computer. */
    int player;
    /** The ball group of each player in 8-ball and blackball: 0 open, 1 solids (1-7), 2 stripes (9-15). */
    final int[] groups = new int[2];
    int angle, power = 512, spinX, spinY;
    int firstHit;
    boolean ballInHand;
    /** The visits the player at the table has (two after the other's foul in blackball). */
    int visits = 1;
    /** The frame's winner (0 or 1) once phase is 3, and the balls the human potted. */
    int winner;
    static int potted;
    private int[] opponents = new int[2];
    private int wait;
    private boolean pausedPlay;

    /** Starts a frame of the game the menus chose (gameType, variant, ScreenController.flags). */
    final void startPlay() {
        ScreenController.nextScreen = 0;
        if ( gameType == 0 && ScreenController.previousScreenId == 1 && !SaveManager.progress.locked ) {
            // the OK of the winner's page: the tournament is over; a qualifying score's name is asked now
            setScreen( HighScores.pendingSave ? 18 : 1 );
            return;
        }
        // Balls are made once and reused by every frame.
        for ( int i = 0; i < 16; i++ ) {
            if ( balls[i] == null ) {
                balls[i] = new Body();
            }
        }
        opponents[0] = ItemTable.getLevel( ScreenController.flags );
        if ( gameType == 1 ) {
            // a new career takes the player picked; one continued, its own
            if ( ScreenController.previousScreenId == 28 ) {
                opponents[0] = Career.players[1];
            } else {
                Career.players[1] = opponents[0];
                SaveManager.progress.active = true;
            }
        }
        // The offset 1 + careerStage % 7 runs from 1 to 7, so modulo 8 the computer's player is
        // never the human's; e.g. player 3 at stage 9 gives (3 + 1 + 2) % 8 = 6. In a tournament
        // the draw below replaces it.
        opponents[1] = ( opponents[0] + 1 + careerStage % 7 ) % 8;
        if ( gameType == 0 ) {
            // the human's match: in the last round that has the human's player
            for ( int page = Progress.counts.length - 1; page >= 0; page-- ) {
                for ( int i = 0; i < Progress.counts[page]; i++ ) {
                    Progress.Entry e = SaveManager.levels.getEntry( page, i );
                    if ( e.left[0] == opponents[0] || e.left[1] == opponents[0] ) {
                        Tournament.round = page;
                        Tournament.match = i;
                        opponents[1] = e.left[0] == opponents[0] ? e.left[1] : e.left[0];
                        // the frames the draw holds, the human's first
                        startScores[0] = Math.max( 0, e.right[e.left[0] == opponents[0] ? 0 : 1] );
                        startScores[1] = Math.max( 0, e.right[e.left[0] == opponents[0] ? 1 : 0] );
                        // Setting page to -1 along with the break leaves both loops, so the latest
                        // round that holds the human's player is the one played.
                        page = -1;
                        break;
                    }
                }
            }
        }
        // A flag B of 0 starts a new match; otherwise the match's score goes on.
        if ( ItemTable.getFlagB( ScreenController.flags ) == 0 ) {
            Match.reset();
        }
        if ( gameType == 0 ) {
            // a tournament under way is kept, to go on with from the menu
            Career.players[0] = opponents[0];
            SaveManager.progress.locked = true;
        }
        playing = true;
        pausedPlay = false;
        ScreenController.setPointer( -1, 21 );
        rack();
        // A saved frame is resumed only when it was saved under the same career setting; otherwise
        // the fresh rack stands. rack runs first because resume overwrites only positions, health,
        // groups and the turn.
        if ( gameType < 2 && ItemTable.getFlagB( ScreenController.flags ) != 0 && GameState.paused == careerMode ) {
            resume();
        }
    }

    /** The frame saved when the player left it: the balls where they were, its variant, the groups, the turn. */
    private void resume() {
        boolean any = false;
        for ( int i = 0; i < 16; i++ ) {
            balls[i].setTarget( GameState.coordsX[i], GameState.coordsY[i], -840 );
            balls[i].health = GameState.activeFlags[i] ? 2 : 0;
            // health 2 marks a ball off the table. A save with every ball off holds no frame, so a
            // new rack is set.
            any |= !GameState.activeFlags[i];
        }
        if ( !any ) {
            rack();
            return;
        }
        variant = GameState.mode;
        groups[0] = GameState.bonus & 3;
        groups[1] = GameState.bonus >> 2 & 3;
        player = GameState.pair[0];
        phase = player == 0 ? 0 : 2;
    }

    /** Keeps the frame under way (GameState, whose paused byte tells the career's), and the career, for the save. */
    private void keepFrame() {
        for ( int i = 0; i < 16; i++ ) {
            // a ball off the table is kept above it
            balls[i].position.coordZ = onTable( i ) ? -840 : 0;
        }
        GameState.loadFrom( balls, Career.players[0], careerMode, power, angle, careerStage, variant );
        // Two bits per player: solids for the human and stripes for the computer pack to 1 | 2 <<
        // 2 = 9, which resume splits back with & 3 and >> 2 & 3.
        GameState.bonus = groups[0] | groups[1] << 2;
        GameState.pair[0] = player;
        GameState.pair[1] = opponents[1];
    }

    /** Sets the balls for a new frame: the variant's rack, or the trick shot's or challenge's layout. */
    final void rack() {
        events.clear();
        groups[0] = groups[1] = 0;
        for ( int i = 0; i < 16; i++ ) {
            Body b = balls[i];
            b.setVelocity( 0, 0, 0 );
            b.setForce( 0, 0 );
            b.spin = 0;
            b.radius = R;
            b.health = 2;
            // Kinds: 0 the cue ball, 1 solids 1-7, 3 the 8, 2 stripes 9-15. The groups use the
            // same 1 and 2, so a group is matched against kind.
            b.kind = i == 0 ? 0 : i < 8 ? 1 : i == 8 ? 3 : 2;
            // drag holds the ball's colour for paintPlay.
            b.drag = i == 0 ? 0xFFFFFF : pieceColors[i - 1];
        }
        if ( gameType >= 2 ) {
            puzzle = new PuzzleBoard( gameType == 2 ? 1 : 3 );
            puzzle.setupLevel( balls, ItemTable.getSubIndex( ScreenController.flags ), gameType == 2 ? 1 : 3 );
            for ( int i = 0; i < 16; i++ ) {
                // Balls numbered below PuzzleBoard.getSpriteCount() are on the table, the rest
                // off.
                balls[i].health = i < PuzzleBoard.getSpriteCount() ? 0 : 2;
            }
        } else {
            // Variant 4 racks nine balls in a diamond, with 1 at the apex and 9 in the centre of
            // the middle row. The others rack a triangle of fifteen with the 8 in the middle of
            // the third row. Balls left out keep health 2 and stay off the table.
            int[] order = variant == 4 ? new int[] { 1, 2, 3, 4, 9, 5, 6, 7, 8 }
                    : new int[] { 1, 9, 2, 10, 8, 3, 11, 4, 12, 5, 13, 6, 14, 15, 7 };
            int[] rows = variant == 4 ? new int[] { 1, 2, 3, 2, 1 } : new int[] { 1, 2, 3, 4, 5 };
            int n = 0;
            for ( int row = 0; row < rows.length; row++ ) {
                for ( int k = 0; k < rows[row]; k++, n++ ) {
                    Body b = balls[order[n]];
                    // Balls in a row touch; a row of 3 sits at -1680, 0 and 1680. Rows are 1460
                    // apart, just over R times the square root of 3 (about 1455), so they nest
                    // without overlap. The apex spot 10750 mirrors the cue ball's -10750.
                    b.setTarget( ( 2 * k - rows[row] + 1 ) * R, 10750 + row * 1460, -840 );
                    b.health = 0;
                }
            }
            balls[0].setTarget( 0, -10750, -840 );
            balls[0].health = 0;
        }
        // A planner is made for each rack, with the pockets and the balls as they stand.
        planner = new TrackPlanner( 16, 6, pocketPoints(), pocketMouths(), balls, R );
        player = 0;
        phase = 0;
        visits = 1;
        angle = 0;
        ballInHand = false;
    }

    private static Vector3[] pocketPoints() {
        Vector3[] v = new Vector3[6];
        for ( int i = 0; i < 6; i++ ) {
            // Each pocket lies one radius past the cushion line: 9800 + 840 = 10640 and 20660 +
            // 840 = 21500.
            v[i] = new Vector3( POCKETS[i][0], POCKETS[i][1], -840 );
        }
        return v;
    }

    /** The pockets' mouths: the way from each into the table, 8.8. */
    private static Vector3[] pocketMouths() {
        Vector3[] v = new Vector3[6];
        for ( int i = 0; i < 6; i++ ) {
            // Corner pockets open diagonally into the table, the middle ones straight across; 256
            // stands for 1 before normalize.
            v[i] = new Vector3( POCKETS[i][0] < 0 ? 256 : -256, POCKETS[i][1] < 0 ? 256 : POCKETS[i][1] > 0 ? -256 : 0, 0 );
            v[i].normalize();
        }
        return v;
    }

    final boolean onTable( int i ) {
        // health with bit 2 set means the ball is off the table, potted or not racked.
        return ( balls[i].health & 2 ) == 0;
    }

    /** Strikes the cue ball: the direction (0 up the table, 4096 a turn), the power (up to 1024), the tip. */
    final void shoot( int direction, int strength, int tipX, int tipY ) {
        events.clear();
        firstHit = -1;
        // Taken before the ball moves, since pots during the shot change the groups and the
        // cleared state the rules must judge by.
        legalBefore = legalTargets( player );
        clearedBefore = groupCleared( player );
        balls[0].setFromTable( strength, FixedMath.sin( direction ), FixedMath.cos( direction ), tipX, tipY, 0 );
        phase = 1;
    }

    /** One step of the balls: moves, cushions, pockets, collisions, friction. True while any moves. */
    final boolean step() {
        boolean moving = false;
        for ( int i = 0; i < 16; i++ ) {
            Body b = balls[i];
            // A resting ball with no force is skipped; one with a force left still counts as
            // moving.
            if ( !onTable( i ) || !b.isMoving() && b.forceX == 0 && b.forceY == 0 ) {
                continue;
            }
            moving = true;
            // Half the velocity per step, with eight steps a frame in updatePlay.
            b.position.coordX += b.velocity.coordX >> 1;
            b.position.coordY += b.velocity.coordY >> 1;
            int x = b.position.coordX;
            int y = b.position.coordY;
            int ax = x < 0 ? -x : x;
            int ay = y < 0 ? -y : y;
            if ( ax > XMAX || ay > YMAX ) {
                int pocket = -1;
                // A corner pocket takes a ball beyond both cushions within MOUTH of the corner
                // (|x| > 8500 and |y| > 19360). A middle pocket takes one past a side cushion with
                // |y| < 1300. The index (x < 0 ? 0 : 3) + (y < 0 ? 0 : 2) matches POCKETS: 0 and 2
                // on the left, 3 and 5 on the right.
                if ( ax > XMAX - MOUTH && ay > YMAX - MOUTH ) {
                    pocket = ( x < 0 ? 0 : 3 ) + ( y < 0 ? 0 : 2 );
                } else if ( ax > XMAX && ay < MOUTH ) {
                    pocket = x < 0 ? 1 : 4;
                }
                if ( pocket >= 0 ) {
                    b.setTarget( POCKETS[pocket][0], POCKETS[pocket][1], 0 );
                    b.setVelocity( 0, 0, 0 );
                    b.setForce( 0, 0 );
                    b.health |= 2;
                    events.pushRecord( 3, i, pocket );
                    continue;
                }
                if ( ax > XMAX ) {
                    // The overshoot is folded back inside; e.g. x = 10000 becomes 2 * 9800 - 10000
                    // = 9600. Spin then bends the rebound along the cushion.
                    b.position.coordX = x < 0 ? -2 * XMAX - x : 2 * XMAX - x;
                    b.velocity.coordX = -b.velocity.coordX;
                    b.velocity.coordY += b.spin >> 2;
                    events.pushRecord( 2, i, x < 0 ? 0 : 1 );
                }
                if ( ay > YMAX ) {
                    b.position.coordY = y < 0 ? -2 * YMAX - y : 2 * YMAX - y;
                    b.velocity.coordY = -b.velocity.coordY;
                    b.velocity.coordX += b.spin >> 2;
                    events.pushRecord( 2, i, y < 0 ? 2 : 3 );
                }
                // Each cushion contact halves the spin.
                b.spin >>= 1;
                // where on the cushions the ball came: the zone the trick shots ask for
                events.pushPoint( i, b.position );
            }
        }
        for ( int i = 0; i < 16; i++ ) {
            // Each pair is tested once (j > i); the inner loop stops as soon as ball i is off the
            // table.
            for ( int j = i + 1; j < 16 && onTable( i ); j++ ) {
                if ( onTable( j ) && balls[i].resolveCollision( balls[j] ) ) {
                    events.pushRecord( 1, i, j );
                    // firstHit is reset only when a shot starts, so it keeps the cue ball's first
                    // contact across all the steps.
                    if ( i == 0 && firstHit < 0 ) {
                        firstHit = j;
                    }
                }
            }
        }
        for ( int i = 0; i < 16; i++ ) {
            if ( onTable( i ) ) {
                // Friction on the cue ball starts only once it has hit a ball.
                if ( i == 0 && firstHit >= 0 ) {
                    balls[0].applyFriction();
                }
                balls[i].integrate();
            }
        }
        return moving;
    }

    /** The lowest numbered ball on the table (9-ball's one to hit first). */
    final int lowest() {
        for ( int i = 1; i < 16; i++ ) {
            if ( onTable( i ) ) {
                return i;
            }
        }
        // 0 when no object ball is left.
        return 0;
    }

    private boolean groupCleared( int who ) {
        for ( int i = 1; i < 16; i++ ) {
            if ( onTable( i ) && balls[i].kind == groups[who] ) {
                return false;
            }
        }
        // An open table (group 0) never counts as cleared.
        return groups[who] != 0;
    }

    /** The balls the player may hit first, as a mask. */
    final int legalTargets( int who ) {
        int mask = 0;
        for ( int i = 1; i < 16; i++ ) {
            boolean legal;
            if ( variant == 4 ) {
                legal = i == lowest();
            } else if ( groups[who] == 0 ) {
                // On an open table any ball but the 8 is legal.
                legal = i != 8;
            } else {
                // With a group, its balls are legal until it is cleared, then only the 8. E.g.
                // solids with 3 and 5 left give 1 << 3 | 1 << 5 = 40.
                legal = groupCleared( who ) ? i == 8 : balls[i].kind == groups[who];
            }
            if ( legal && onTable( i ) ) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    /**
     * The rules, once the balls rest: fouls and ball in hand, the groups, the turn, the frame's end.
     * legal is the mask of the balls the player might hit first, taken before the shot.
     */
    final void endShot( int legal, boolean clearedBefore ) {
        if ( gameType >= 2 ) {
            int result = puzzle.evaluateMoves( EventBuffer.count, events.data );
            // Result 1 goes on while the cue ball stays on the table, and 2 wins. Anything else,
            // or a potted cue ball, loses.
            if ( result != 1 || !onTable( 0 ) ) {
                winner = result == 2 ? 0 : 1;
                phase = 3;
            } else {
                phase = 0;
            }
            return;
        }
        // A foul is a potted cue ball, no ball hit, or a first hit outside the mask taken before
        // the shot.
        boolean foul = !onTable( 0 ) || firstHit < 0 || ( legal & 1 << firstHit ) == 0;
        boolean own = false;
        boolean black = false;
        int firstPot = 0;
        for ( int n = 0; n < EventBuffer.count; n++ ) {
            // Each event is three ints: kind, ball, detail. Kind 3 is a ball potted; the cue ball
            // (0) is left to the foul test.
            if ( events.data[n * 3] == 3 && events.data[n * 3 + 1] != 0 ) {
                int ball = events.data[n * 3 + 1];
                if ( player == 0 ) {
                    potted++;
                }
                if ( ball == ( variant == 4 ? 9 : 8 ) ) {
                    black = true;
                } else {
                    if ( firstPot == 0 ) {
                        firstPot = ball;
                    }
                    own |= variant == 4 || groups[player] == 0 || balls[ball].kind == groups[player];
                }
            }
        }
        if ( black ) {
            // In the group variants the black wins only when the player's group was cleared before
            // the shot and the shot is clean. Any other black pot loses the frame.
            if ( variant != 4 && !( clearedBefore && !foul ) ) {
                winner = 1 - player;
                phase = 3;
                return;
            }
            // In variant 4 the 9 potted on a foul goes back on the apex spot and play goes on;
            // potted cleanly, it wins.
            if ( variant == 4 && foul ) {
                balls[9].health = 0;
                balls[9].setTarget( 0, 10750, -840 );
            } else {
                winner = player;
                phase = 3;
                return;
            }
        }
        // The first pot of a clean shot on an open table sets the groups. Kinds 1 and 2 add to 3,
        // so potting 11 (kind 2) gives the player stripes and the other player solids.
        if ( variant != 4 && groups[player] == 0 && !foul && firstPot != 0 ) {
            groups[player] = balls[firstPot].kind;
            groups[1 - player] = 3 - balls[firstPot].kind;
        }
        // blackball: a foul gives the other player two visits, and the cue ball in hand only when potted
        ballInHand = foul && ( variant != 5 || !onTable( 0 ) );
        // A clean shot with an own pot keeps the turn and leaves visits unchanged. A clean shot
        // that pots nothing of one's own spends a spare visit before the turn passes.
        if ( !foul && !own && visits > 1 ) {
            visits--;
        } else if ( foul || !own ) {
            player = 1 - player;
            // After a foul in variant 5 the other player gets two visits; otherwise one.
            visits = foul && variant == 5 ? 2 : 1;
        }
        if ( !onTable( 0 ) || ballInHand ) {
            placeCueBall();
        }
        phase = player == 0 ? 0 : 2;
        wait = 0;
    }

    /** Ball in hand: the cue ball on the first free spot of the baulk end. */
    private void placeCueBall() {
        Body cue = balls[0];
        cue.setVelocity( 0, 0, 0 );
        cue.setForce( 0, 0 );
        cue.health = 0;
        for ( int k = 0; k < 9; k++ ) {
            // Nine spots in three rows 3000 apart from y = -10750, with x at -5320, 0 and 5320
            // (the middle row in reverse order). The first spot with no overlap is kept; if all
            // overlap, the cue ball stays on the last.
            cue.setTarget( ( k % 3 - 1 ) * 5320 * ( k % 2 == 0 ? 1 : -1 ), -10750 - ( k / 3 ) * 3000, -840 );
            boolean free = true;
            for ( int i = 1; i < 16; i++ ) {
                free &= !onTable( i ) || cue.checkOverlap( balls[i] ) == 0;
            }
            if ( free ) {
                return;
            }
        }
    }

    /** The computer's shot: TrackPlanner picks the ball and the pocket, its aim as good as the stage. */
    final void computerShot() {
        legalBefore = legalTargets( 1 );
        clearedBefore = groupCleared( 1 );
        planner.planMove( legalBefore );
        events.clear();
        firstHit = -1;
        // Aim skill is the round plus 1 in a tournament and the career stage otherwise, at most 3.
        int skill = gameType == 0 ? Tournament.round + 1 : careerStage;
        planner.steer( skill > 3 ? 3 : skill );
        phase = 1;
    }

    private int legalBefore;
    private boolean clearedBefore;

    /** A frame of play: the computer's wait, the balls' run, the rules. */
    private void updatePlay() {
        if ( pausedPlay ) {
            return;
        }
        switch ( phase ) {
            case 0:
            case 2:
                // The computer shoots after 700 ms of waiting.
                if ( phase == 2 && ( wait += frameTime ) > 700 ) {
                    computerShot();
                }
                break;
            case 1:
                boolean moving = false;
                // Eight physics steps a frame; the rules run once no ball moves in any of them.
                for ( int s = 0; s < 8; s++ ) {
                    moving |= step();
                }
                if ( !moving ) {
                    endShot( legalBefore, clearedBefore );
                }
                break;
            case 3:
                // The finished frame stays on screen for 1500 ms.
                if ( ( wait += frameTime ) > 1500 ) {
                    endFrame();
                }
                break;
            default:
                break;
        }
    }

    /** The frame is over: the match's score, the next frame or the match's end. */
    private void endFrame() {
        if ( gameType >= 2 ) {
            int level = ItemTable.getSubIndex( ScreenController.flags );
            boolean[] open = gameType == 2 ? FlagCodec.group2Flags : FlagCodec.group3Flags;
            if ( winner == 0 && level + 1 < open.length ) {
                open[level + 1] = true;
                FlagCodec.extraFlag = true;
                Records.available = true;
            }
            leavePlay( gameType == 2 ? 2 : 14 );
            return;
        }
        startScores[winner]++;
        scoreTotal++;
        // A match is won at FRAMES (2) frames; until then the next frame is racked.
        if ( startScores[winner] < FRAMES ) {
            rack();
            return;
        }
        // E.g. two frames and 6 balls potted score 2 * 500 + 6 * 50 = 1300.
        int score = startScores[0] * 500 + potted * 50;
        if ( gameType == 0 ) {
            advanceTournament();
        } else if ( winner == 0 ) {
            careerStage++;
            Career.stage = careerStage;
            SaveManager.progress.active = true;
        }
        Match.reset();
        int next = gameType == 0 ? ( winner == 0 ? 4 : 1 ) : 28;
        // the player's best, which Submit score sends online
        HighScores.playTime = Math.max( HighScores.playTime, score );
        if ( HighScores.qualifies( score ) && BIGPoolMIDP1.onlineService == 0 ) {
            HighScores.distance = score;
            HighScores.pendingSave = true;
            // the champion's name is asked after the winner's page (startPlay)
            next = next == 4 && !SaveManager.progress.locked ? 4 : 18;
        }
        leavePlay( next );
    }

    /** The human's match decides the round; the others are played out; the winners go on. */
    private void advanceTournament() {
        int round = Tournament.round;
        for ( int i = 0; i < Progress.counts[round]; i++ ) {
            Progress.Entry e = SaveManager.levels.getEntry( round, i );
            if ( i == Tournament.match ) {
                storeMatch();
            } else {
                // Each other match gets a winner by the parity of the match, round and career
                // stage, with FRAMES frames to 0 or 1.
                int w = ( i + round + careerStage ) & 1;
                e.right[w] = FRAMES;
                e.right[1 - w] = Math.abs( i + scoreTotal ) % FRAMES;
            }
            int won = e.right[0] > e.right[1] ? e.left[0] : e.left[1];
            // The winner of match i goes to match i / 2 of the next round, on side i % 2, so
            // matches 2 and 3 feed match 1. The last round has no next entry.
            Progress.Entry next = SaveManager.levels.getEntry( round + 1, i / 2 );
            if ( next != null ) {
                next.left[i % 2] = won;
            }
        }
        // With four pages in the draw, wins in rounds 0 and 1 go on and a win in round 2 ends the
        // tournament.
        boolean goesOn = winner == 0 && round + 2 < Progress.counts.length;
        if ( goesOn ) {
            Tournament.round = round + 1;
            pageCount = Tournament.round;
            Tournament.match /= 2;
        } else {
            pageCount = winner == 0 ? round + 1 : round;
        }
        // locked stays true only while the tournament goes on; startPlay reads it.
        SaveManager.progress.locked = goesOn;
    }

    /** What the save keeps of play: a tournament's match and a frame under way, the career. */
    private void keepPlay() {
        if ( !playing ) {
            return;
        }
        // A finished frame (phase 3) is not kept; the save gets a reset GameState instead.
        if ( gameType == 0 && SaveManager.progress.locked && phase != 3 ) {
            storeMatch();
        }
        if ( gameType < 2 && phase != 3 ) {
            keepFrame();
        } else {
            GameState.reset();
        }
        GameState.level = Career.stage;
        GameState.lives = Career.players[1];
    }

    /** The human's frames into the draw, on the human's side of the match. */
    private void storeMatch() {
        Progress.Entry e = SaveManager.levels.getEntry( Tournament.round, Tournament.match );
        boolean humanLeft = e.left[0] == opponents[0];
        e.right[humanLeft ? 0 : 1] = startScores[0];
        e.right[humanLeft ? 1 : 0] = startScores[1];
    }

    /** Back to the menus, at the screen given; what is won, and a tournament's match under way, is saved. */
    private void leavePlay( int screenId ) {
        // keepPlay runs while playing is still true, since it keeps nothing once play is off.
        keepPlay();
        playing = false;
        SaveManager.saveGame();
        setScreen( screenId );
        // the screen of its kind, as ScreenController.handleInput makes it
        switch ( ItemTable.getKind( screenId ) ) {
            case 1:
                ScreenController.currentScreen = new ChoiceScreen( screenId, 8 );
                break;
            case 2:
            case 9:
                ScreenController.currentScreen = new ChoiceScreen( screenId, 7 );
                break;
            case 4:
                ScreenController.currentScreen = new SelectScreen( screenId, getHeight() );
                break;
            default:
                break;
        }
        if ( screenId == 4 ) {
            // back from the draw leads to the tournament's menu, not to play; its OK goes on as Continue does
            ScreenController.previousScreenId = 1;
            ScreenController.flags = ItemTable.shiftLeft( Career.players[selectedSlot], 15 ) | ItemTable.shiftLeft( 1, 25 );
        }
    }

    /** The keys of play: aim, power, spin, strike; the left soft key pauses, the right one leaves. */
    private void playKey( int key ) {
        if ( key == -6 ) {
            pausedPlay = !pausedPlay;
            return;
        }
        if ( key == -7 ) {
            // endFrame may itself leave play, so playing is tested before leaving again.
            if ( phase == 3 ) {
                // the frame is over: its end is scored before play is left
                endFrame();
            }
            if ( playing ) {
                leavePlay( gameType == 0 ? 4 : gameType == 1 ? 28 : gameType == 2 ? 2 : 14 );
            }
            return;
        }
        if ( phase != 0 || pausedPlay ) {
            return;
        }
        switch ( key ) {
            case LEFT:
                // 16 of the 4096 in a turn is 1/256 of a turn; shoot masks the angle back to
                // 0..4095.
                angle -= 16;
                break;
            case RIGHT:
                angle += 16;
                break;
            case UP:
                // Power runs from 64 to 1024 in steps of 64.
                power = Math.min( 1024, power + 64 );
                break;
            case DOWN:
                power = Math.max( 64, power - 64 );
                break;
            case KEY_NUM2:
            case KEY_NUM8:
            case KEY_NUM4:
            case KEY_NUM6:
                int dx = spinX + ( key == KEY_NUM4 ? -1 : key == KEY_NUM6 ? 1 : 0 );
                int dy = spinY + ( key == KEY_NUM2 ? -1 : key == KEY_NUM8 ? 1 : 0 );
                // The tip stays within a circle of radius 3: (2, 2) gives 8 and is taken, (3, 1)
                // gives 10 and is refused.
                if ( dx * dx + dy * dy <= 9 ) {
                    spinX = dx;
                    spinY = dy;
                }
                break;
            case KEY_NUM5:
                spinX = spinY = 0;
                break;
            case FIRE:
                shoot( angle & 4095, power, spinX, spinY );
                break;
            default:
                break;
        }
    }

    private static int px( int x ) {
        // The table's centre is at pixel (120, 172); py turns the table's y upward on the screen.
        return 120 + x / SCALE;
    }

    private static int py( int y ) {
        return 172 - y / SCALE;
    }

    /** The table, the balls, the aim, the HUD. */
    private void paintPlay( Graphics g ) {
        g.setColor( 0x5A3A1A );
        // The cloth is (9800 + 840) * 2 / 154 = 138 by 279 pixels, and the frame adds 8 on each
        // side.
        g.fillRect( px( -XMAX - R ) - 8, py( YMAX + R ) - 8, ( XMAX + R ) * 2 / SCALE + 16, ( YMAX + R ) * 2 / SCALE + 16 );
        g.setColor( 0x0A7A3A );
        g.fillRect( px( -XMAX - R ), py( YMAX + R ), ( XMAX + R ) * 2 / SCALE, ( YMAX + R ) * 2 / SCALE );
        g.setColor( 0 );
        for ( int i = 0; i < 6; i++ ) {
            g.fillArc( px( POCKETS[i][0] ) - 7, py( POCKETS[i][1] ) - 7, 14, 14, 0, 360 );
        }
        // 840 / 154 = 5, plus 1, so balls are drawn 12 pixels wide.
        int r = R / SCALE + 1;
        for ( int i = 0; i < 16; i++ ) {
            if ( onTable( i ) ) {
                Body b = balls[i];
                g.setColor( b.drag );
                g.fillArc( px( b.position.coordX ) - r, py( b.position.coordY ) - r, r * 2, r * 2, 0, 360 );
                if ( b.kind == 2 ) {
                    g.setColor( 0xFFFFFF );
                    g.fillRect( px( b.position.coordX ) - r + 1, py( b.position.coordY ) - 1, r * 2 - 2, 2 );
                }
            }
        }
        if ( phase == 0 && onTable( 0 ) ) {
            int x = px( balls[0].position.coordX );
            int y = py( balls[0].position.coordY );
            g.setColor( 0xFFFFFF );
            for ( int d = 12; d < 80; d += 8 ) {
                // sin and cos are read as 256 for 1. Screen y grows downward, so cos is
                // subtracted. Dots fall every 8 pixels from 12 to 76.
                g.fillRect( x + FixedMath.sin( angle ) * d / 256, y - FixedMath.cos( angle ) * d / 256, 2, 2 );
            }
        }
        // the HUD: names and frames, the turn, the power and the tip
        int h = getHeight();
        int w = getWidth();
        g.setColor( 0 );
        g.fillRect( 0, 0, w, TextLayout.lineHeight + 2 );
        g.fillRect( 0, h - TextLayout.lineHeight - 2, w, TextLayout.lineHeight + 2 );
        if ( gameType < 2 ) {
            TextLayout.setSelected( player == 0 );
            TextLayout.drawStringIdSimple( g, TextLayout.codesA[opponents[0] * 2 + 1], 2, 1 );
            TextLayout.setSelected( player == 1 );
            TextLayout.drawStringIdFlags( g, TextLayout.codesA[opponents[1] * 2 + 1], w - 2, 1, 0, Graphics.RIGHT );
            TextLayout.drawText( g, startScores[0] + "-" + startScores[1], w / 2, 1, Graphics.HCENTER );
        } else {
            TextLayout.drawStringIdFlags( g, gameType == 2 ? TextLayout.codesD[ItemTable.getSubIndex( ScreenController.flags )]
                    : TextLayout.codesC[ItemTable.getSubIndex( ScreenController.flags )], w / 2, 1, 0, Graphics.HCENTER );
            TextLayout.drawText( g, Integer.toString( PuzzleBoard.getMovesLeft() ), w - 2, 1, Graphics.RIGHT );
        }
        g.setColor( 0x404040 );
        g.fillRect( 40, h - 12, w - 80, 8 );
        g.setColor( 0xFF3300 );
        // E.g. a 240-pixel screen at power 512 fills 80 of 160 pixels.
        g.fillRect( 40, h - 12, ( w - 80 ) * power / 1024, 8 );
        g.setColor( 0xFFFFFF );
        g.fillArc( w - 30, h - 32, 16, 16, 0, 360 );
        g.setColor( 0xFF0000 );
        // The dot moves 2 pixels per tip step, up to 6 from the centre of the 16-pixel circle.
        g.fillRect( w - 23 + spinX * 2, h - 25 + spinY * 2, 3, 3 );
        if ( pausedPlay ) {
            TextLayout.drawText( g, "II", w / 2, h / 2, Graphics.HCENTER );
        }
        TextLayout.paint( g );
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
