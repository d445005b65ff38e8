package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract base class for cursor elements that provides navigation between items,
 * skipping those that carry flag 1 or 2 in the ItemTable.
 */
public abstract class Cursor
{
    public static int previousIndex;
    public static int nextIndex;
    
    public Cursor() {
        Cursor.previousIndex = 0;
        Cursor.nextIndex = 0;
    }

    /** Returns the previous index in the given category that carries neither flag 1 nor flag 2. */
    public final int findPrevValid(final int category, final int fromIndex) {
        if (ItemTable.getCount(category) <= 1) {
            return fromIndex;
        }
        int idx = 0;
        int result;
        boolean running;
        if ((result = fromIndex - 1) <= 0) {
            idx = fromIndex;
            running = false;
        }
        else {
            running = true;
        }
        while (true) {
            if (running) {
                if (result == fromIndex) {
                    return result;
                }
                if (!ItemTable.hasFlag(1, category, result) && !ItemTable.hasFlag(2, category, result)) {
                    return result;
                }
                if (--result < 0) {
                    idx = findNextValid(category, result);
                    running = false;
                    continue;
                }
                running = true;
                continue;
            }
            result = idx;
            running = true;
        }
    }
    
    /** Returns the next index in the given category that carries neither flag 1 nor flag 2. */
    public final int findNextValid(final int category, final int fromIndex) {
        if (ItemTable.getCount(category) <= 1) {
            return fromIndex;
        }
        int idx = 0;
        int result;
        boolean running;
        if ((result = fromIndex + 1) == ItemTable.getCount(category)) {
            idx = ItemTable.getCount(category) - 1;
            running = false;
        }
        else {
            running = true;
        }
        while (true) {
            if (running) {
                if (result == fromIndex) {
                    return result;
                }
                if (!ItemTable.hasFlag(1, category, result) && !ItemTable.hasFlag(2, category, result)) {
                    return result;
                }
                result++;
                if (result >= ItemTable.getCount(category)) {
                    idx = findPrevValid(category, fromIndex);
                    running = false;
                    continue;
                }
                running = true;
                continue;
            }
            result = idx;
            running = true;
        }
    }
    
    public boolean isActive() {
        return false;
    }
    
    public abstract int computeRank(final int index);
    
    public abstract void update();
    
    public abstract int paint(final Graphics g, final int x, final int y);
}
