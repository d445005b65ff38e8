/*
 * Checks the rules of play on one shared Game, which launch reaches by taking the app to its main
 * menu and then stopping it, so each test drives play itself through shoot, step and endShot.
 * Before each test, frame sets the static settings and restarts play. Each test then lays out the
 * balls with table, plays a shot and checks the result. It checks the events recorded, the first
 * ball hit, whose turn it is, ball in hand, visits, groups, phase and winner.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of play, on a table set by hand: the game's loop stands still while they run. */
public class PoolPlayTest {
    /**
     * One instance for the whole class: each test restarts play on it rather than building a new
     * game.
     */
    private static Game game;

    @BeforeClass
    public static void launch() throws Exception {
        // The settings map is empty. Reaching the main menu is what makes Game.instance available
        // to read.
        Pool.launch(Collections.emptyMap());
        Pool.toMainMenu();
        game = Game.instance;
        Pool.stop();
    }

    @AfterClass
    public static void stop() {
        Pool.stop();
    }

    @Before
    public void frame() {
        // These statics are reset before every test because some tests change variant or gameType.
        // startPlay runs after them so that it reads the values set here.
        Game.gameType = 0;
        Game.variant = 6;
        Tournament.round = 2;
        ScreenController.flags = 0;
        game.startPlay();
    }

    /** Leaves only the balls given on the table, at the places given: ball, x, y, ... */
    private static void table(int... set) {
        // All sixteen balls, 0 to 15, get health 2 first. Every ball not named afterwards keeps
        // that value, and a named ball gets 0.
        for (int i = 0; i < 16; i++) {
            game.balls[i].health = 2;
        }
        for (int k = 0; k < set.length; k += 3) {
            Body b = game.balls[set[k]];
            b.setTarget(set[k + 1], set[k + 2], -840);
            // Zeroing the velocity keeps leftover motion from an earlier shot or test from moving
            // a ball just placed.
            b.setVelocity(0, 0, 0);
            b.health = 0;
        }
    }

    /** The cue ball struck at the point, with the power given; the balls run till they rest, the rules follow. */
    private static void shotAt(int x, int y, int power) {
        Body cue = game.balls[0];
        // The legal targets are taken before the shot, since the shot changes the table. endShot
        // gets them, and its flag is true only when ball 8 alone is legal.
        int legal = game.legalTargets(game.player);
        // atan2 measures from +x with 1024 along +y, and 1024 minus that, masked to 0..4095, gives
        // shoot's direction. For example, a target straight up +y gives atan2 1024, so the
        // direction is 0. A target along +x gives 0, so the direction is 1024.
        int direction = 1024 - FixedMath.atan2(x - cue.position.coordX, y - cue.position.coordY) & 4095;
        game.shoot(direction, power, 0, 0);
        rest();
        game.endShot(legal, legal == 1 << 8);
    }

    private static void rest() {
        // step is called until it returns false, with a cap of 20000 steps so a test cannot hang.
        for (int n = 0; n < 20000 && game.step(); n++) {
        }
    }

    private static boolean happened(int type, int a, int b) {
        for (int n = 0; n < EventBuffer.count; n++) {
            // Events are stored as triples of type, a and b in events.data, and the static
            // EventBuffer.count gives how many there are.
            if (game.events.data[n * 3] == type && game.events.data[n * 3 + 1] == a && game.events.data[n * 3 + 2] == b) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theCueBallHitsABallThatBouncesOffTheCushionAndAnotherDrops() {
        table(0, 0, -10000, 1, 0, 0, 2, 9000, 19800);
        // Direction 0 sends the cue ball straight along +y onto ball 1 at the origin. Ball 2 is
        // then given its own velocity toward the point where it should drop.
        game.shoot(0, 1024, 0, 0);
        game.balls[2].setVelocity(300, 300, 0);
        rest();
        assertTrue(happened(1, 0, 1));
        assertTrue(happened(2, 1, 3));
        assertEquals(1, game.firstHit);
        assertTrue(game.balls[1].position.coordY <= Game.YMAX);
        assertFalse(game.onTable(2));
        assertTrue(happened(3, 2, 5));
    }

    @Test
    public void theTipStruckOffCentreSidewaysPullsTheCueBallThatWayOnceItHits() {
        table(0, 0, -10000, 1, 0, 0);
        // This is the same straight shot at power 200, with 3 passed as the third argument.
        game.shoot(0, 200, 3, 0);
        rest();
        assertEquals(1, game.firstHit);
        assertTrue(game.balls[0].position.coordX > 1000);
    }

    @Test
    public void aScratchIsAFoulTheOtherPlayerHasTheBallInHand() {
        table(0, 0, 0, 1, 5000, 0, 9, -5000, 5000, 8, -5000, -5000);
        shotAt(9800, 20660, 1024);
        assertEquals(1, game.player);
        assertTrue(game.ballInHand);
        assertTrue(game.onTable(0));
        // After the scratch, the cue ball is back on the table at y = -10750.
        assertEquals(-10750, game.balls[0].position.coordY);
    }

    @Test
    public void aPotKeepsTheTurnAndGivesTheGroupAMissPassesIt() {
        // The cue ball and ball 3 share x = 9000, so shotAt aims straight along +y at ball 3.
        table(0, 9000, 0, 3, 9000, 17000, 12, -6000, 6000, 8, 6000, -6000);
        shotAt(9000, 17000, 900);
        assertFalse(game.onTable(3));
        // Potting ball 3 gives player 0 group 1 and the other player group 2.
        assertEquals(1, game.groups[0]);
        assertEquals(2, game.groups[1]);
        assertEquals(0, game.player);
        // a stripe first is the wrong group: a foul
        shotAt(-6000, 6000, 200);
        assertEquals(1, game.player);
        assertTrue(game.ballInHand);
    }

    @Test
    public void aBlackballFoulGivesTheOtherPlayerTwoVisits() {
        Game.variant = 5;
        // startPlay runs again so that variant 5 takes effect.
        game.startPlay();
        table(0, 0, 0, 3, 6000, 6000, 12, -6000, 6000, 8, 6000, -12000);
        game.groups[0] = 1;
        game.groups[1] = 2;
        shotAt(-6000, 6000, 150);
        assertEquals(1, game.player);
        assertEquals(2, game.visits);
        assertFalse(game.ballInHand);
        // the stripes' player misses twice: the first miss uses up the extra visit
        table(0, 0, 0, 3, 6000, 6000, 12, -6000, 6000, 8, 6000, -12000);
        shotAt(-6000, 6000, 150);
        assertEquals(1, game.player);
        assertEquals(1, game.visits);
        table(0, 0, 0, 3, 6000, 6000, 12, -6000, 6000, 8, 6000, -12000);
        shotAt(-6000, 6000, 150);
        assertEquals(0, game.player);
    }

    @Test
    public void theBlackWinsOnceTheGroupIsDownAndLosesBefore() {
        table(0, 9000, 12000, 8, 9000, 18000, 15, -7000, -8000);
        game.groups[0] = 1;
        game.groups[1] = 2;
        // The first case leaves ball 15 on the table and player 0 wins. The second case leaves
        // ball 2 and player 1 wins.
        shotAt(9000, 18000, 800);
        assertEquals(3, game.phase);
        assertEquals(0, game.winner);

        game.startPlay();
        table(0, 9000, 12000, 8, 9000, 18000, 2, -7000, -8000);
        game.groups[0] = 1;
        game.groups[1] = 2;
        shotAt(9000, 18000, 800);
        assertEquals(3, game.phase);
        assertEquals(1, game.winner);
    }

    @Test
    public void nineBallIsWonByTheNineAfterTheLowestAndBlackballByItsBlack() {
        Game.variant = 4;
        game.startPlay();
        table(0, 9000, 12000, 9, 9000, 18000, 5, -7000, -8000);
        // Variant 4: the cue ball hits the nine with ball 5 still on the table.
        shotAt(9000, 18000, 800);
        // the nine off a foul: back on the table, and the turn passes
        assertEquals(2, game.phase);
        assertEquals(1, game.player);
        assertTrue(game.onTable(9));

        game.startPlay();
        table(0, 9000, 0, 2, 9000, 6000, 9, 9000, 12500, 4, -7000, -8000);
        // The cue ball drives ball 2 straight along +y into the nine behind it.
        shotAt(9000, 6000, 1024);
        assertEquals(3, game.phase);
        assertEquals(0, game.winner);

        Game.variant = 5;
        game.startPlay();
        table(0, 9000, 12000, 8, 9000, 18000);
        game.groups[0] = 2;
        game.groups[1] = 1;
        shotAt(9000, 18000, 800);
        assertEquals(0, game.winner);
    }

    /** The cue ball sent to pot the ball into the pocket: at the ball's far side from the pocket. */
    private static void potInto(int ball, int pocket, int power) {
        // This is the direction from the ball to the pocket. The point aimed at lies behind the
        // ball on that line, dir * 2 * R / 256 away from its centre.
        Vector3 dir = new Vector3(Game.POCKETS[pocket][0] - game.balls[ball].position.coordX,
                Game.POCKETS[pocket][1] - game.balls[ball].position.coordY, 0);
        dir.normalize();
        shotAt(game.balls[ball].position.coordX - dir.coordX * 2 * Game.R / 256,
                game.balls[ball].position.coordY - dir.coordY * 2 * Game.R / 256, power);
    }

    @Test
    public void aChallengeGoesOnWhileItsBallsDropInOrderAndIsLostOutOfIt() {
        Game.gameType = 3;
        game.startPlay();
        // A challenge sets up its own table, so no table call is made here.
        assertEquals(7, PuzzleBoard.getSpriteCount());
        potInto(1, 0, 380);
        assertFalse(game.onTable(1));
        assertEquals(0, game.phase);
        assertEquals(5, PuzzleBoard.getMovesLeft());
        potInto(3, 2, 450);
        assertFalse(game.onTable(3));
        assertEquals(3, game.phase);
        assertEquals(1, game.winner);
    }

    @Test
    public void theComputerHitsOneOfItsOwnGroup() {
        // Player 1 holds group 2, and of the balls placed only ball 11 is legal, so the mask is 1
        // << 11 = 2048.
        table(0, 0, -10000, 3, -3000, 0, 11, 3000, 5000, 8, 0, 15000);
        game.groups[0] = 1;
        game.groups[1] = 2;
        game.player = 1;
        int legal = game.legalTargets(1);
        assertEquals(1 << 11, legal);
        // computerShot picks and plays the shot. endShot is not called, so only the first ball hit
        // is checked.
        game.computerShot();
        rest();
        assertEquals(11, game.firstHit);
    }
}
