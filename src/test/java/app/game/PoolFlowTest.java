/*
 * Walks the pool game's menus by key presses and checks where each branch leads: the entries a
 * menu lists, the screen reached, and the state a choice leaves in Game, SaveManager, ItemTable
 * and the other shared statics. Every test launches anew to the main menu and stops the game
 * after. Each key or entry is paired with the number of the screen the step should reach. Some
 * tests first set saved or unlocked state by hand, so that Continue or a new entry shows.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unity.Phone;

/** The menu flow's branches: the tournament's way to its draw, the picks and their locks, what shows when. */
public class PoolFlowTest {
    @Before
    public void start() throws Exception {
        // An empty map launches the plain deployment, without the operator settings the online
        // tests pass.
        Pool.launch(Collections.emptyMap());
        Pool.toMainMenu();
    }

    @After
    public void stop() {
        Pool.stop();
    }

    /** The choice a ChoiceScreen of count shows picked: its mark, the yellow one of the row. */
    private static int picked(int count) {
        // The wait gives the screen time to repaint after the last key before the shot is read.
        Phone.pause(200);
        BufferedImage shot = Phone.screenshot();
        for (int i = 0; i < count; i++) {
            // The marks sit 16 pixels apart in one row centred near x 120, and the mask drops the
            // alpha byte before the compare; for 7 choices the first mark is read at x 72 and the
            // last at x 168.
            if ((shot.getRGB(120 - count * 8 + i * 16 + 8, 320 - TextLayout.lineHeight * 3 + 8) & 0xFFFFFF) == 0xFFFF00) {
                return i;
            }
        }
        // A row with no yellow mark gives -1.
        return -1;
    }

    @Test
    public void aNewTournamentGoesGamePlayerDrawAndBackRetracesIt() {
        Pool.choose("Tournament", 1);
        assertEquals("Tournament\nNew game\n", Pool.visible());
        Pool.choose("New game", 23);
        Pool.choose("9-Ball", 3);
        assertEquals(4, Game.variant);
        // the first four players are open: RIGHT runs through them and round again
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.RIGHT);
        }
        // Four presses of RIGHT come back round to the first player, so LEFT from there lands on
        // the last open one, index 3.
        Phone.press(Phone.LEFT);
        Pool.press(Phone.FIRE, 4);
        assertEquals(3, ItemTable.getLevel(ScreenController.flags));
        assertArrayEquals(new int[] { 6, 7 }, SaveManager.levels.getEntry(0, 3).left);
        // SOFT_RIGHT steps back one screen at a time, through the draw, variant and new game
        // screens in reverse, to the main menu.
        Pool.press(Phone.SOFT_RIGHT, 3);
        Pool.press(Phone.SOFT_RIGHT, 23);
        Pool.press(Phone.SOFT_RIGHT, 1);
        Pool.press(Phone.SOFT_RIGHT, Pool.MAIN);
    }

    @Test
    public void aSavedTournamentContinuesWithItsMatch() {
        // A locked progress stands for a tournament under way; the first match's frames, 2 to 1,
        // are saved and the draw in memory then emptied, so Continue can only get them from the
        // save.
        SaveManager.progress.locked = true;
        SaveManager.levels.getEntry(0, 0).right[0] = 2;
        SaveManager.levels.getEntry(0, 0).right[1] = 1;
        SaveManager.saveGame();
        SaveManager.levels.reset();
        Pool.choose("Tournament", 1);
        assertEquals("Tournament\nContinue\nNew game\n", Pool.visible());
        Pool.choose("Continue", 4);
        assertArrayEquals(new int[] { 2, 1 }, Game.startScores);
        // The total is the two saved frame counts added: 2 plus 1.
        assertEquals(3, Game.scoreTotal);
        assertEquals(0, ItemTable.getSubIndex(ScreenController.flags));
        assertEquals(1, ItemTable.getSlot(ScreenController.flags));
        assertEquals(1, ItemTable.getFlagB(ScreenController.flags));
        Pool.press(Phone.SOFT_RIGHT, 1);
        // With a tournament saved, New game asks first; SOFT_LEFT accepts, opens the new
        // tournament's screen and clears the lock.
        Pool.choose("New game", Pool.CONFIRM);
        Pool.press(Phone.SOFT_LEFT, 23);
        assertFalse(SaveManager.progress.locked);
    }

    @Test
    public void aLockedTrickShotIsPassedOverAndTheChallengesShowOnceOpen() {
        Pool.choose("Extras", 19);
        assertEquals("Extras\nTrick shots\n", Pool.visible());
        Pool.choose("Trick shots", 2);
        // With every shot past the first locked, RIGHT finds none to move to and the mark stays on
        // the first.
        Phone.press(Phone.RIGHT);
        assertEquals(0, picked(7));
        // Opening the fourth shot lets RIGHT jump straight to it, past the two still locked.
        FlagCodec.group2Flags[3] = true;
        Phone.press(Phone.RIGHT);
        assertEquals(3, picked(7));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the trick shot", () -> Game.instance.playing, 3000);
        assertEquals(2, Game.gameType);
        assertEquals(3, ItemTable.getSubIndex(ScreenController.flags));
        Pool.press(Phone.SOFT_RIGHT, 2);
        // Set before the step back, so the Extras menu shown next lists Challenges.
        Records.available = true;
        Pool.press(Phone.SOFT_RIGHT, 19);
        assertEquals("Extras\nTrick shots\nChallenges\n", Pool.visible());
    }

    @Test
    public void aNewCareerOverASavedOneAsksFirst() {
        Pool.choose("Career", 28);
        assertEquals("Career\nNew game\n", Pool.visible());
        Pool.press(Phone.SOFT_RIGHT, Pool.MAIN);
        // An active save at a stage past the first makes Career offer Continue.
        SaveManager.progress.active = true;
        Career.stage = 2;
        Pool.choose("Career", 28);
        assertEquals("Career\nContinue\nNew game\n", Pool.visible());
        // Over an active career New game asks first; accepting clears the save, sets the stage
        // back to 0 and turns career mode on.
        Pool.choose("New game", Pool.CONFIRM);
        Pool.waitShown("Start again?");
        Pool.press(Phone.SOFT_LEFT, 22);
        assertFalse(SaveManager.progress.active);
        assertEquals(0, Career.stage);
        assertTrue(Game.careerMode);
    }
}
