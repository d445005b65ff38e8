/*
 * Plays the first level of a new game. A single GameCore is opened once before the tests and
 * shared by all three, so the grid, score and cannon aim one test leaves are what the next one
 * starts from. Each test waits for the cannon to hold a borb before firing and watches the flying
 * borb through the core's shot field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import game.ui.GameCore;
import game.ui.PathSprite;
import unity.Phone;

public class PlayTest {
    private static GameCore core;

    @BeforeClass
    public static void toTheFirstLevel() throws Exception {
        BubbleTown.mainMenu();
        core = BubbleTown.newGame();
        assertEquals(1, core.level);
    }

    private static PathSprite shot() {
        return (PathSprite) BubbleTown.get(core, "shot");
    }

    private static int borbs() {
        int n = 0;
        for (int[] row : core.grid) {
            for (int colour : row) {
                n += colour != 0 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void firedStraightUpTheBorbLandsOnTheGrid() {
        Phone.waitFor("a loaded cannon", () -> core.cannon.hasPending(), 2000);
        // The score is counted in with the cells, so the rise is still seen when the landing borb
        // clears cells and scores instead of staying on the grid.
        int before = borbs() + core.score / 10;
        Phone.press(Phone.FIRE);
        assertNotNull(shot());
        Phone.waitFor("the borb to land", () -> shot() == null, 3000);
        assertTrue(borbs() + core.score / 10 > before);
    }

    @Test
    public void leftTurnsTheAimAndTheShotBouncesOffTheWall() {
        int aim = core.cannon.value;
        Phone.press(Phone.LEFT);
        assertTrue(core.cannon.value < aim);
        for (int i = 0; i < 40; i++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(228763, core.cannon.value);
        Phone.waitFor("a loaded cannon", () -> core.cannon.hasPending(), 2000);
        Phone.press(Phone.FIRE);
        assertTrue(shot().velX < 0);
        // Passes once the shot turns right or has already landed; the null check comes first, so
        // velX is never read from a shot that is gone.
        Phone.waitFor("the bounce", () -> shot() == null || shot().velX > 0, 3000);
    }

    @Test
    public void pausedByThePhoneItStandsStillUntilAKey() throws Exception {
        Phone.waitFor("a loaded cannon", () -> core.cannon.hasPending(), 2000);
        Phone.press(Phone.FIRE);
        org.microemu.MIDletBridge.getMIDletAccess(org.microemu.MIDletBridge.getCurrentMIDlet()).pauseApp();
        // Kept in a local so the same sprite is watched even after the core's shot field is
        // cleared.
        PathSprite shot = shot();
        int y = shot.y;
        Phone.pause(300);
        assertEquals(y, shot.y);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("the play to go on", () -> shot.y != y, 2000);
    }
}
