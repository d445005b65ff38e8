/*
 * Plays matches from the menus and checks what each leaves behind: the draw in SaveManager.levels,
 * the frame scores in Game.startScores, the career stage, unlocked shots and high scores. Each
 * test launches to the main menu; the helpers start a tournament or a career as a chosen player
 * and wait until the Game instance is playing, and Pool.frameTo gives a frame to the side
 * numbered. Several tests leave for the menus mid-frame, change memory by hand and go back in
 * through Continue, so whatever returns has to come from the save.
 */
package app.game;

import static app.game.Pool.frameTo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ixtatec.WCP2007.BIGPoolMIDP1;

import unity.Phone;

/** Play from the menus: a shot, the frames of a match, what the match leaves: bracket, career, unlocks, scores. */
public class PoolMatchTest {
    /**
     * Game's single instance, taken once the launch has reached the main menu; tests read its
     * balls, phase and player while its loop runs.
     */
    private Game game;

    @Before
    public void start() throws Exception {
        Pool.launch(Collections.emptyMap());
        Pool.toMainMenu();
        game = Game.instance;
    }

    @After
    public void stop() {
        Pool.stop();
    }

    private void tournament(String variant) {
        tournament(variant, 1);
    }

    /** A new tournament as the player given (0 Ace Adams, 1 Billy Break, 2 Carla Cue, 3 ...), to its first frame. */
    private void tournament(String variant, int human) {
        Pool.choose("Tournament", 1);
        Pool.choose("New game", 23);
        Pool.choose(variant, 3);
        // The player chooser starts on the first player and each RIGHT moves one on, so the
        // default of 1 picks player 1.
        for (int i = 0; i < human; i++) {
            Phone.press(Phone.RIGHT);
        }
        // FIRE takes the choice to the draw, screen 4, and the next FIRE starts the match.
        Pool.press(Phone.FIRE, 4);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> game.playing, 3000);
    }

    /** A new career as the player given, to its first frame. */
    private void career(int human) {
        // With no career saved, New game needs no confirming and goes straight to the player
        // chooser.
        Pool.choose("Career", 28);
        Pool.choose("New game", 22);
        for (int i = 0; i < human; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> game.playing, 3000);
    }

    /** The players of the match under way: the human's, the computer's. */
    private int[] players() throws Exception {
        // The pairing is private, so it is read by reflection and cloned, which keeps the asserted
        // copy apart from later play.
        java.lang.reflect.Field f = Game.class.getDeclaredField("opponents");
        f.setAccessible(true);
        return ((int[]) f.get(game)).clone();
    }

    /** From the menus, play again through the menu entry given; waits for play. */
    private void goOn(int menu, String title) {
        Pool.choose(title, menu);
        // A tournament's Continue leads to its draw, screen 4, where FIRE starts play; a career's
        // Continue starts play from the career menu, screen 28.
        Pool.choose("Continue", menu == 1 ? 4 : 28);
        if (menu == 1) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("play", () -> game.playing, 3000);
    }

    private int onTable() {
        int n = 0;
        // Sixteen slots cover the cue ball and fifteen object balls, so a full 8-Ball rack counts
        // 16 and a 9-Ball rack 10.
        for (int i = 0; i < 16; i++) {
            n += game.onTable(i) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aTournamentMatchIsPlayedAndItsWinGoesOnInTheDrawAndTheHighScores() {
        tournament("8-Ball");
        assertEquals(16, onTable());
        assertEquals(0, game.player);
        // FIRE shoots; phase 1 lasts while the balls run, so the two waits see the shot start and
        // end before the frames are settled.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the balls to run", () -> game.phase == 1, 2000);
        Phone.waitFor("the balls to rest", () -> game.phase != 1, 15000);
        frameTo(0);
        // While the match is played, the human's frames count in slot 0.
        assertEquals(1, Game.startScores[0]);
        frameTo(0);
        // The second frame won ends the match, and a win that makes the table opens the scores
        // screen with its save pending.
        Pool.waitScreen(Pool.SCORES);
        assertTrue(HighScores.pendingSave);
        assertEquals(1, Tournament.round);
        Progress.Entry first = SaveManager.levels.getEntry(0, 0);
        // Round 0's first match paired players 0 and 1, the human as player 1 winning 2 frames to
        // none; round 1's first match takes the winner and has no frames yet (-1).
        assertArrayEquals(new int[] { 0, 1 }, first.left);
        assertArrayEquals(new int[] { 0, 2 }, first.right);
        assertEquals(1, SaveManager.levels.getEntry(1, 0).left[0]);
        assertArrayEquals(new int[] { -1, -1 }, SaveManager.levels.getEntry(1, 0).right);
        // Still locked, because the tournament goes on.
        assertTrue(SaveManager.progress.locked);
    }

    @Test
    public void nineBallRacksNineAndALostMatchEndsTheTournament() {
        tournament("9-Ball");
        assertEquals(10, onTable());
        // Two frames to the computer lose the match, which leads back to the tournament menu and
        // clears the lock, ending the tournament.
        frameTo(1);
        frameTo(1);
        Pool.waitScreen(1);
        assertFalse(SaveManager.progress.locked);
    }

    @Test
    public void aCareerWinIsItsNextStageAndSaved() {
        Pool.choose("Career", 28);
        Pool.choose("New game", 22);
        // With no RIGHT press, the career's first player is taken.
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> game.playing, 3000);
        frameTo(0);
        frameTo(0);
        Phone.waitFor("the menus", () -> !game.playing, 3000);
        assertEquals(1, Career.stage);
        // Reading the save back shows that the stage's win was written as an active career.
        SaveManager.loadGame();
        assertTrue(SaveManager.progress.active);
    }

    @Test
    public void aTrickShotDoneOpensTheNextAndTheChallenges() {
        Pool.choose("Extras", 19);
        Pool.choose("Trick shots", 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> game.playing, 3000);
        // A trick shot lays out only its own balls, as many as PuzzleBoard counts.
        assertEquals(PuzzleBoard.getSpriteCount(), onTable());
        frameTo(0);
        // Once done, the shot leads back to its chooser, and both the next shot (index 1) and the
        // challenges open.
        Pool.waitScreen(2);
        assertTrue(ScreenController.currentScreen instanceof ChoiceScreen);
        assertTrue(FlagCodec.group2Flags[1]);
        assertTrue(Records.available);
    }

    @Test
    public void pauseHoldsPlayAndTheDemosEndEndsIt() {
        tournament("Blackball");
        // SOFT_LEFT pauses; a FIRE during the pause shoots nothing, so phase stays 0 until
        // SOFT_LEFT resumes.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.FIRE);
        Phone.pause(300);
        assertEquals(0, game.phase);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the shot", () -> game.phase != 0, 2000);
        // Ending the demo mid-shot stops play and shows the expired screen.
        BIGPoolMIDP1.trialExpired = true;
        Pool.waitScreen(Pool.EXPIRED);
        assertFalse(game.playing);
    }

    @Test
    public void aTournamentLeftMidMatchGoesOnFromTheMenu() {
        tournament("8-Ball");
        frameTo(0);
        // SOFT_RIGHT leaves the match for the draw, then the tournament menu, which now offers
        // Continue.
        Pool.press(Phone.SOFT_RIGHT, 4);
        assertTrue(ScreenController.currentScreen instanceof SelectScreen);
        Pool.press(Phone.SOFT_RIGHT, 1);
        assertEquals("Tournament\nContinue\nNew game\n", Pool.visible());
        Pool.choose("Continue", 4);
        // the draw's order: Billy Break, the human's player, is the match's second
        assertArrayEquals(new int[] { 0, 1 }, Game.startScores);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> game.playing, 3000);
        // Once play starts, the human's frame is back in slot 0.
        assertEquals(1, Game.startScores[0]);
    }

    @Test
    public void aFrameLeftIsSavedAndResumedWhereItWas() {
        tournament("8-Ball");
        Phone.waitFor("the human's turn", () -> game.phase == 0, 3000);
        // A ball moved aside, a ball taken off (health 2) and both groups set make a frame that a
        // fresh rack cannot match.
        game.balls[5].setTarget(-3000, -3000, -840);
        game.balls[6].health = 2;
        game.groups[0] = 1;
        game.groups[1] = 2;
        Pool.press(Phone.SOFT_RIGHT, 4);
        // After leaving has saved the frame, memory is changed on purpose, so only a resume from
        // the save gives back the asserted values.
        SaveManager.loadGame();
        game.balls[5].setTarget(0, 0, -840);
        game.balls[6].health = 0;
        game.groups[0] = 0;
        Pool.press(Phone.SOFT_RIGHT, 1);
        Pool.choose("Continue", 4);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> game.playing, 3000);
        assertEquals(-3000, game.balls[5].position.coordX);
        assertFalse(game.onTable(6));
        assertEquals(1, game.groups[0]);
        assertEquals(2, game.groups[1]);
    }

    @Test
    public void aTournamentOfTheThirdPlayerGoesOnFromContinueWithItsPlayerAndFramesAsSaved() throws Exception {
        // Player 2 wins one frame, then the menus are left back to screen 0.
        tournament("9-Ball", 2);
        frameTo(0);
        Pool.press(Phone.SOFT_RIGHT, 4);
        Pool.press(Phone.SOFT_RIGHT, 1);
        Pool.press(Phone.SOFT_RIGHT, 0);
        // what a relaunch has not: the player and the draw come from the save
        Career.players[0] = 0;
        SaveManager.levels.reset();
        goOn(1, "Tournament");
        // The pairing and the 1-0 lead come back from the save: opponent 3, and the human's frame
        // in slot 0.
        assertArrayEquals(new int[] { 2, 3 }, players());
        assertArrayEquals(new int[] { 1, 0 }, Game.startScores);
    }

    @Test
    public void theDrawsOkGoesOnWithTheHumansPlayerAndFrame() throws Exception {
        tournament("8-Ball", 2);
        frameTo(0);
        Phone.waitFor("the human's turn", () -> game.phase == 0, 3000);
        game.balls[5].setTarget(-3000, -3000, -840);
        Pool.press(Phone.SOFT_RIGHT, 4);
        // FIRE on a draw reached mid-frame goes straight back to the frame left, keeping the
        // pairing, the score and the balls.
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> game.playing, 3000);
        assertArrayEquals(new int[] { 2, 3 }, players());
        assertArrayEquals(new int[] { 1, 0 }, Game.startScores);
        assertEquals(-3000, game.balls[5].position.coordX);
    }

    @Test
    public void theMatchsScoreCountsThePotsOfEveryShot() {
        tournament("8-Ball");
        Phone.waitFor("the human's turn", () -> game.phase == 0, 3000);
        // SOFT_LEFT pauses the loop, so the two shots can be set up and judged by hand.
        Phone.press(Phone.SOFT_LEFT);
        Phone.pause(300);
        for (int ball = 1; ball <= 2; ball++) {
            // a shot that pots the ball: the cue strikes it, it drops in a pocket
            int legal = game.legalTargets(0);
            // A light strike, then the cue ball stopped, the first contact set, the ball marked
            // down and a pot event (type 3) pushed, so endShot sees a pot of that ball.
            game.shoot(0, 64, 0, 0);
            game.balls[0].setVelocity(0, 0, 0);
            game.firstHit = ball;
            game.balls[ball].health |= 2;
            game.events.pushRecord(3, ball, 0);
            game.endShot(legal, false);
            // A pot keeps the turn with the human.
            assertEquals(0, game.player);
        }
        Phone.press(Phone.SOFT_LEFT);
        frameTo(0);
        frameTo(0);
        Pool.waitScreen(Pool.SCORES);
        // The expected 1100 holds a share for the two pots made by hand as well as for the two
        // frames.
        assertEquals(2 * 500 + 2 * 50, HighScores.distance);
    }

    @Test
    public void aCareerContinuedAfterATournamentKeepsItsPlayerNotTheTournamentsFrame() throws Exception {
        career(3);
        // Out to the career menu and screen 0; then a tournament is started and left mid-frame
        // with ball 5 moved.
        Pool.press(Phone.SOFT_RIGHT, 28);
        Pool.press(Phone.SOFT_RIGHT, 0);
        tournament("8-Ball");
        Phone.waitFor("the human's turn", () -> game.phase == 0, 3000);
        game.balls[5].setTarget(-3000, -3000, -840);
        Pool.press(Phone.SOFT_RIGHT, 4);
        Pool.press(Phone.SOFT_RIGHT, 1);
        Pool.press(Phone.SOFT_RIGHT, 0);
        goOn(28, "Career");
        // The career comes back with its own player, 3.
        assertEquals(3, players()[0]);
        // the frame the tournament left is not the career's
        assertEquals(16, onTable());
        assertFalse(game.balls[5].position.coordX == -3000);
    }

    @Test
    public void aCareerMatchLeftMidWayIsResumed() {
        career(0);
        // One frame is won, then ball 5 is moved and the career left mid-frame; Continue gives
        // back both the 1-0 score and the ball.
        frameTo(0);
        Phone.waitFor("the human's turn", () -> game.phase == 0, 3000);
        game.balls[5].setTarget(-3000, -3000, -840);
        Pool.press(Phone.SOFT_RIGHT, 28);
        Pool.press(Phone.SOFT_RIGHT, 0);
        goOn(28, "Career");
        assertArrayEquals(new int[] { 1, 0 }, Game.startScores);
        assertEquals(-3000, game.balls[5].position.coordX);
    }

    @Test
    public void theRightSoftKeyJustAfterTheDecidingPotStillCountsTheFrame() throws Exception {
        career(0);
        Phone.waitFor("the human's turn", () -> game.phase == 0, 3000);
        // the deciding pot, as endShot leaves it: the frame's end waits
        java.lang.reflect.Field wait = Game.class.getDeclaredField("wait");
        wait.setAccessible(true);
        wait.setInt(game, 0);
        game.winner = 0;
        game.phase = 3;
        // Leaving at that moment still credits the frame, so the human is one frame up.
        Pool.press(Phone.SOFT_RIGHT, 28);
        assertArrayEquals(new int[] { 1, 0 }, Game.startScores);
    }

    @Test
    public void theFinalWonShowsTheWinnersPageThenTheNameEntry() {
        // scores that a match's win does not beat, but the final's: each match's end leads to the draw
        int[] kept = HighScores.scores.clone();
        java.util.Arrays.fill(HighScores.scores, 99999);
        try {
            tournament("8-Ball");
            for (int round = 0; round < 3; round++) {
                // After the first match, the draw waits for FIRE to start the next.
                if (round > 0) {
                    Phone.press(Phone.FIRE);
                    Phone.waitFor("play", () -> game.playing, 3000);
                }
                // The lowest score, index 9, drops to 0 for the last round only, so only the
                // final's total makes the table.
                HighScores.scores[9] = round < 2 ? 99999 : 0;
                frameTo(0);
                frameTo(0);
                Phone.waitFor("the draw", () -> !game.playing && Pool.screen() == 4, 3000);
            }
            assertEquals(3, Game.pageCount);
            // The winner, player 1, sits in the slot after the final, and the tournament is no
            // longer locked as under way.
            assertEquals(1, SaveManager.levels.getEntry(3, 0).left[0]);
            assertFalse(SaveManager.progress.locked);
            // FIRE on the draw opens the scores screen with the name entry pending.
            Pool.press(Phone.FIRE, Pool.SCORES);
            assertTrue(HighScores.pendingSave);
            Phone.press(Phone.SOFT_LEFT);
            Pool.waitShown("High scores");
            Pool.press(Phone.SOFT_RIGHT, Pool.MAIN);
            Pool.choose("Tournament", 1);
            assertEquals("Tournament\nNew game\n", Pool.visible());
        } finally {
            // The scores kept are put back and saved, so the 99999 values do not reach later
            // launches.
            HighScores.scores = kept;
            SaveManager.saveGame();
        }
    }

    @Test
    public void theCareersOpponentAtStageSevenIsAnother() throws Exception {
        career(0);
        Pool.press(Phone.SOFT_RIGHT, 28);
        // With the stage at 7 when play resumes, the computer's player is 1 against the human's 0.
        Career.stage = 7;
        Pool.press(Phone.SOFT_RIGHT, 0);
        goOn(28, "Career");
        assertArrayEquals(new int[] { 0, 1 }, players());
    }

    @Test
    public void aShotIsJudgedByTheBallsWhenItIsStruck() {
        tournament("9-Ball");
        Phone.waitFor("the human's turn", () -> game.phase == 0, 3000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.pause(300);
        // the 1 gone before the strike: the 2, straight up the table from the cue ball, is the ball to hit
        game.balls[1].health |= 2;
        game.balls[2].setTarget(0, -6000, -840);
        game.shoot(0, 512, 0, 0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the balls to rest", () -> game.phase != 1, 15000);
        // The lowest ball on the table at the strike was hit first, so the shot is no foul and
        // there is no ball in hand.
        assertFalse(game.ballInHand);
    }
}
