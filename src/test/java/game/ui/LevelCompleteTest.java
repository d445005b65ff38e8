/*
 * Ends the first level with cheat 2008. It checks the complete state -3, a score of 10000, and
 * from a screenshot that five score digits are drawn. FIRE then leads to the demo's end text 218,
 * and SOFT_LEFT returns to the main menu with level and score both reset to 0.
 */
package game.ui;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

import unity.Phone;

public class LevelCompleteTest {
    @Test
    public void levelCompleteAddsTheTimeBonusThenTheDemoEndsWithItsTextAndTheMainMenu() throws Exception {
        JewelPhone.toBoard();
        JewelPhone.cheat(2008);
        JewelPhone.waitFor("level complete", () -> LevelBoard.state == -3, 3000);
        assertEquals("the full time bonus", 10000, LevelBoard.score);
        assertEquals(1, LevelBoard.level);
        // Leaves time for a frame with the new score before the screenshot is taken.
        Phone.pause(300);
        assertEquals("the score's five digits on the board", 5, digitsShown(Phone.screenshot()));
        JewelPhone.key(Phone.FIRE);
        JewelPhone.waitFor("the demo's end", () -> LevelBoard.state == -1, 3000);
        JewelPhone.waitFor("text 218", () -> GameEngine.storyFont.getText(218).equals(GameEngine.messageText.toString()), 2000);
        JewelPhone.key(Phone.SOFT_LEFT);
        JewelPhone.waitFor("the main menu", () -> JewelPhone.atSequence(0), 5000);
        assertEquals(0, LevelBoard.level);
        assertEquals(0, LevelBoard.score);
    }

    /** The glyphs of the score at the right of its row: runs of columns holding the number font's colour. */
    private static int digitsShown(BufferedImage screen) {
        int runs = 0;
        boolean inRun = false;
        // Scans columns 120 to 239 over rows 288 to 305. A column is lit if any pixel there has
        // colour 0xFFD040 once alpha is masked off. Each new run of lit columns counts one glyph,
        // so 10000 gives 5 as long as no two digits touch.
        for (int x = 120; x < 240; x++) {
            boolean lit = false;
            for (int y = 288; y < 306; y++)
                lit |= (screen.getRGB(x, y) & 0xFFFFFF) == 0xFFD040;
            if (lit && !inRun)
                runs++;
            inRun = lit;
        }
        return runs;
    }
}
