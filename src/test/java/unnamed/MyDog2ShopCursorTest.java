package unnamed;

import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;

import org.junit.Test;

import unity.Phone;

public class MyDog2ShopCursorTest {
    // the board's cell of the column as drawBoard lays it out
    static boolean sameCell(BufferedImage a, BufferedImage b, int col) {
        // For example, gridX 10, spacing 2, width 20 and column 1 give 10 + 2 + 1 * 22 = 34.
        int left = GameScene.gridX + GameScene.cellSpacing + col * (GameScene.cellWidth + GameScene.cellSpacing);
        int top = GameScene.hintIndex + GameScene.bestLevel;
        // Only the cell's inside is compared, stopping two pixels short of its right and bottom
        // edges.
        for (int y = top; y < top + GameScene.cellHeight - 2; y++) {
            for (int x = left; x < left + GameScene.cellWidth - 2; x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    // the cursor is drawn over the board's selected cell and goes with it to the next
    @Test
    public void cursorOnTheSelectedCell() throws Exception {
        MyDog2ShopTest.toShop();
        MyDog2ShopTest.openCounter(42, 6);
        // The pause gives the screen time to be drawn before it is captured.
        Phone.pause(300);
        BufferedImage first = Phone.screenshot();
        MyDog2Play.press(Phone.RIGHT, "the next cell", () -> GameScene.cursorCol == 1);
        Phone.pause(300);
        BufferedImage second = Phone.screenshot();
        // Both cells must differ: one check alone would pass if only one cell were redrawn.
        assertFalse("the cursor left the first cell", sameCell(first, second, 0));
        assertFalse("the cursor is on the second cell", sameCell(first, second, 1));
    }
}
