/*
 * Runs a table-driven puzzle. A level table fills per-cell requirement records and sprite start
 * positions. setupLevel copies those positions and per-sprite values onto an array of Body
 * objects, and evaluateMoves scores batches of moves against the records. Each move is a (type,
 * first, second) triple that claims the first free compatible cell and stamps it with a running
 * match number; ordering rules over those numbers then give 2, 1 or 0. The counters and colors are
 * static and shared by every instance, while cells and positions belong to each instance, and
 * restart replays the last setupLevel choice.
 */
package app.game;

public final class PuzzleBoard
{

    /**
     * Number of cell records the current layout uses, at most 16, the capacity of cells. The scans
     * in evaluateMoves stop here.
     */
    private static int pieceCount;
    /**
     * Start coordinates per sprite. A layout fills only the first spriteCount entries, and the
     * length of 15 caps spriteCount.
     */
    private Vector3 positions[];
    /**
     * Per-sprite values that setupLevel copies into Body.drag for sprites 1 and up. Entry 0 is set
     * but never copied.
     */
    private static int colors[];
    /**
     * Bit k set makes body k kind 1 instead of 2 in setupLevel. Layout entries only OR bits in, so
     * setupLevel clears it first.
     */
    private static int flags;
    private static int spriteCount;
    /**
     * Counts evaluateMoves calls that run to the end. getMovesLeft subtracts it from moveLimit.
     */
    private static int moveCount;
    /**
     * Number of evaluateMoves calls allowed. setupLevel forces 1 for level 1, and each alternate
     * layout sets its own.
     */
    private static int moveLimit;
    /**
     * Last index given to setupLevel, kept so restart can rebuild the same layout.
     */
    private static int selectedLevel;
    /**
     * Selects the table in setupLevel: 1 for initLevel, 3 for initAltLevel. Any other value makes
     * setupLevel return false.
     */
    private static int level;
    /**
     * Next match number to hand out. It keeps growing across evaluateMoves calls and is reset only
     * by restart and the constructors, so earlier batches always hold lower numbers than later
     * ones.
     */
    private static int matchCount;
    // six ints per cell: type, state, first, second, group, match order
    private int cells[];

    /**
     * Besides allocating this instance's arrays (96 ints = 16 records × 6), it resets the shared
     * static counters, so creating any board also changes what the static getters report.
     */
    public PuzzleBoard()
    {
        pieceCount = 0;
        moveLimit = 1;
        spriteCount = 0;
        moveCount = 0;
        selectedLevel = 0;
        level = 1;
        matchCount = 0;
        colors = new int[15];
        positions = new Vector3[15];
        cells = new int[96];
        flags = 0;
    }

    /**
     * Same as the no-argument constructor except that level comes from mode instead of being fixed
     * at 1.
     */
    public PuzzleBoard(int mode)
    {
        pieceCount = 0;
        moveLimit = 1;
        spriteCount = 0;
        moveCount = 0;
        selectedLevel = 0;
        level = mode;
        matchCount = 0;
        colors = new int[15];
        positions = new Vector3[15];
        cells = new int[96];
        flags = 0;
    }

    public static final int getSpriteCount()
    {
        return spriteCount;
    }

    /**
     * Not clamped: it goes below zero if evaluateMoves keeps being called after the limit is used
     * up.
     */
    public static final int getMovesLeft()
    {
        return moveLimit - moveCount;
    }

    /**
     * Builds layout index under table mode and positions the first spriteCount bodies, and bodies
     * must hold at least that many. For a mode other than 1 or 3 it returns false and leaves the
     * bodies untouched, though selectedLevel, level, moveCount and flags are already overwritten.
     * matchCount is not reset here.
     */
    public final boolean setupLevel(Body bodies[], int index, int mode)
    {
        selectedLevel = index;
        level = mode;
        moveCount = 0;
        flags = 0;
        switch(level)
        {
        default:
            return false;

        case 1: // '\001'
            initLevel(selectedLevel);
            // Set after initLevel, which never touches the limit, so every level-1 layout allows
            // exactly one evaluateMoves call.
            moveLimit = 1;
            break;

        case 3: // '\003'
            // initAltLevel sets moveLimit itself. Its default case changes nothing, so an unknown
            // index keeps the previous positions, cells and limit.
            initAltLevel(selectedLevel);
            break;
        }
        colors[0] = 8;
        for(int k = 0; k < spriteCount; k++)
        {
            // Each body starts at its table position with z at -840, at rest and under no force.
            bodies[k].setTarget(positions[k].coordX, positions[k].coordY, -840);
            bodies[k].setVelocity(0, 0, 0);
            bodies[k].setForce(0, 0);
            bodies[k].radius = 840;
            bodies[k].health = 0;
            // Body 0 gets only the common settings above; drag and kind apply from sprite 1 on.
            if(k == 0)
                continue;
            bodies[k].drag = colors[k];
            // Example: flags 2 has only bit 1 set, so body 1 becomes kind 1 and all the others
            // kind 2.
            if((flags & 1 << k) != 0)
                bodies[k].kind = 1;
            else
                bodies[k].kind = 2;
        }

        return true;
    }

    /**
     * Clears matchCount, which setupLevel leaves alone, then rebuilds the last layout. Through
     * setCell, that rebuild also resets the match order of every record the layout defines.
     */
    public final void restart(Body bodies[])
    {
        matchCount = 0;
        moveCount = 0;
        setupLevel(bodies, selectedLevel, level);
    }

    /**
     * moves holds count triples (type, first, second) and must be at least 3 × count long. The
     * early returns of 0 in the group-0 order check skip the moveCount increment; every other path
     * counts the call.
     */
    public final int evaluateMoves(int count, int moves[])
    {
        int result = 2;
        for(int move = 0; move < count; move++)
        {
            int type = moves[move * 3];
            int first = moves[move * 3 + 1];
            int second = moves[move * 3 + 2];
            for(int cell = 0; cell < pieceCount; cell++)
            {
                // Each move claims at most one cell, the lowest-index one assignCell accepts. A
                // move that fits no cell is dropped and uses up no match number.
                if(assignCell(cell, matchCount, type, first, second))
                {
                    matchCount++;
                    break;
                }
            }
        }

        // Among cells with group 0 and state 1, in index order, matched orders must rise and no
        // matched cell may follow an unmatched one; last is -2 before the first such cell.
        // Example: orders 0, 1, -1 pass; 1, 0 fails; -1, 0 fails at the second cell.
        int last = -2;
        for(int cell = 0; cell < pieceCount; cell++)
        {
            int base = cell * 6;
            if(cells[base + 4] == 0 && cells[base + 1] == 1)
            {
                int order = cells[base + 5];
                if(last != -2)
                    if(last == -1)
                    {
                        if(order > last)
                            return 0;
                        continue;
                    } else
                    if(order < last && order != -1)
                        return 0;
                last = order;
            }
        }

        // Any grouped cell still without a match order lowers the result from 2 to 1.
        for(int cell = 0; cell < pieceCount; cell++)
        {
            int base = cell * 6;
            int group = cells[base + 4];
            int order = cells[base + 5];
            if(group != -1 && order == -1)
            {
                result = 1;
                break;
            }
        }

        for(int cell = 0; cell < pieceCount; cell++)
        {
            int base = cell * 6;
            int state = cells[base + 1];
            int group = cells[base + 4];
            int order = cells[base + 5];
            // A state -1 cell fails the batch only when it has group -1 and has been matched.
            // State -1 cells that belong to a group get no further checks.
            if(state == -1)
            {
                if(group != -1 || order == -1)
                    continue;
                result = 0;
                continue;
            }
            // base + 11 is the next record's match order. When that record is matched, its order
            // must be higher than this cell's.
            if(order >= cells[base + 11] && cells[base + 11] != -1 && cell < pieceCount - 1)
            {
                result = 0;
                continue;
            }
            // The checks that follow apply only to matched cells with group -1.
            if(group != -1 || order == -1)
                continue;
            // before becomes the order of the nearest earlier matched state-1 grouped cell (-1 if
            // none), and after that of the nearest later one (0x7fffffff if none). An unmatched
            // neighbour is skipped, and each loop stops at the first match it finds.
            int before = -1;
            int after = 0x7fffffff;
            for(int other = cell - 1; other >= 0 && before == -1; other--)
            {
                int otherBase = other * 6;
                if(cells[otherBase + 1] == 1 && cells[otherBase + 4] != -1)
                    before = cells[otherBase + 5];
            }

            for(int other = cell + 1; other < pieceCount && after == 0x7fffffff; other++)
            {
                int otherBase = other * 6;
                if(cells[otherBase + 1] == 1 && cells[otherBase + 4] != -1 && cells[otherBase + 5] != -1)
                    after = cells[otherBase + 5];
            }
            // A group -1 match fails only when it falls strictly between those orders. Example:
            // with before 2 and after 5, order 3 gives 0, while 1 or 6 passes.
            if(order <= before || order >= after)
                continue;
            result = 0;
        }

        moveCount++;
        // An incomplete batch becomes a failure once no moves remain. Example: moveLimit 1, first
        // call incomplete: 1 - 1 = 0 < 1, so 0 is returned. A result of 2 is returned whatever the
        // count.
        if(result == 1)
        {
            if(moveLimit - moveCount < 1)
                return 0;
            else
                return 1;
        } else
        {
            return result;
        }
    }

    /**
     * Stamps cell index with order and returns true only when the cell is unmatched and the move
     * fits it. type must equal the cell type. For cell type 1 the two ends may come in either
     * order. For other types first must equal the cell's first and, when the cell's second is not
     * -1, second must equal it. Example: a type-1 cell with ends 0 and 1 accepts move (1, 1, 0).
     */
    private boolean assignCell(int index, int order, int type, int first, int second)
    {
        // cells holds 16 records of six ints, so a higher index is rejected instead of indexing
        // past the array.
        if(index >= 16)
            return false;
        int base = index * 6;
        int cellType = cells[base + 0];
        int cellFirst = cells[base + 2];
        int cellSecond = cells[base + 3];
        int assigned;
        if((assigned = cells[base + 5]) != -1)
            return false;
        if(type != cellType)
            return false;
        if(cellFirst == -1)
        {
            if(cellSecond != first && cellSecond != second)
                return false;
        } else
        if(cellSecond == -1 && cellFirst != first && cellFirst != second)
            return false;
        if(first != cellFirst)
        {
            if(cellType != 1)
                return false;
            if(first != cellSecond && cellSecond != -1)
                return false;
        }
        if(cellSecond != -1 && second != cellSecond)
        {
            if(type != 1)
                return false;
            if(second != cellFirst)
                return false;
        }
        cells[base + 5] = order;
        return true;
    }

    /**
     * Stores the record in the order type, state, first, second, group, and sets its match order
     * to -1, which frees it for assignCell again.
     */
    private void setCell(int index, int type, int group, int first, int second, int state)
    {
        if(index >= 16)
            return;
        int base = index * 6;
        cells[base + 0] = type;
        cells[base + 1] = state;
        cells[base + 2] = first;
        cells[base + 3] = second;
        cells[base + 4] = group;
        cells[base + 5] = -1;
    }

    /**
     * Loads one level-1 layout: counts, sprite positions, cell records and per-sprite values. It
     * leaves moveLimit alone, and records at or past pieceCount keep whatever an earlier layout
     * wrote.
     */
    private final void initLevel(int index)
    {
        switch(index)
        {
        default:
            // Any index without its own case, negative ones included, gets this two-record layout.
            pieceCount = 2;
            spriteCount = 2;
            positions[0] = new Vector3(0, 0, 0);
            positions[1] = new Vector3(-9800, 0, 0);
            setCell(0, 2, 0, 0, -1, 1);
            setCell(1, 1, 0, 0, 1, 1);
            colors[1] = 0;
            break;

        case 0: // '\0'
            pieceCount = 3;
            // spriteCount and pieceCount are independent: seven sprites are placed here while only
            // three cell records are used.
            spriteCount = 7;
            positions[0] = new Vector3(5320, 16125, 0);
            positions[1] = new Vector3(-8960, 10750, 0);
            positions[2] = new Vector3(-6440, 10750, 0);
            positions[3] = new Vector3(-3920, 10750, 0);
            positions[4] = new Vector3(0, 19820, 0);
            positions[5] = new Vector3(0, 17300, 0);
            positions[6] = new Vector3(0, 14780, 0);
            setCell(0, 4, 0, 0, 6, 1);
            // A record with group -1 and state -1, like this one, fails the batch in evaluateMoves
            // if a move claims it.
            setCell(1, 1, -1, 0, -1, -1);
            setCell(2, 3, -1, 0, -1, -1);
            colors[1] = 16711731;
            colors[2] = 16711731;
            colors[3] = 16711731;
            colors[4] = 16711731;
            colors[5] = 16711731;
            colors[6] = 16711731;
            break;

        case 2: // '\002'
            spriteCount = 5;
            pieceCount = 6;
            positions[0] = new Vector3(-5320, -10750, 0);
            positions[1] = new Vector3(-3640, 0, 0);
            positions[2] = new Vector3(-3920, 14780, 0);
            positions[3] = new Vector3(-7280, 18140, 0);
            positions[4] = new Vector3(-8960, 19820, 0);
            setCell(0, 1, 0, 0, 1, 1);
            setCell(1, 1, 0, 1, 2, 1);
            setCell(2, 1, 0, 2, 3, 1);
            setCell(3, 1, 0, 3, 4, 1);
            setCell(4, 3, 0, 4, 2, 1);
            setCell(5, 3, -1, 0, -1, -1);
            colors[1] = 16763904;
            colors[2] = 16711731;
            colors[3] = 16711731;
            colors[4] = 0;
            break;

        case 3: // '\003'
            spriteCount = 3;
            pieceCount = 4;
            positions[0] = new Vector3(0, 0, 0);
            positions[1] = new Vector3(8960, 0, 0);
            positions[2] = new Vector3(-8960, 0, 0);
            setCell(0, 1, 0, 0, 1, 1);
            setCell(1, 3, 0, 1, 4, 1);
            setCell(2, 1, 0, 0, 2, 1);
            setCell(3, 3, 0, 2, 1, 1);
            colors[1] = 16763904;
            colors[2] = 0;
            break;

        case 1: // '\001'
            spriteCount = 3;
            pieceCount = 5;
            positions[0] = new Vector3(8960, 0, 0);
            positions[1] = new Vector3(0, -10750, 0);
            positions[2] = new Vector3(-9800, 20660, 0);
            setCell(0, 1, 0, 0, 1, 1);
            setCell(1, 2, 0, 1, 0, 1);
            setCell(2, 1, 0, 1, 2, 1);
            setCell(3, 3, 0, 2, 2, 1);
            setCell(4, 3, -1, 0, -1, -1);
            colors[1] = 16763904;
            colors[2] = 16711731;
            break;

        case 4: // '\004'
            spriteCount = 5;
            pieceCount = 6;
            positions[0] = new Vector3(5600, 19820, 0);
            positions[1] = new Vector3(8960, 0, 0);
            positions[2] = new Vector3(7280, 0, 0);
            positions[3] = new Vector3(5600, 0, 0);
            positions[4] = new Vector3(5600, -19820, 0);
            setCell(0, 2, -1, 0, -1, 1);
            setCell(1, 1, -1, 0, 1, 1);
            setCell(2, 1, -1, 0, 2, 1);
            setCell(3, 1, -1, 0, 3, 1);
            setCell(4, 1, 0, 0, 4, 1);
            setCell(5, 3, -1, 0, -1, -1);
            colors[1] = 16711731;
            colors[2] = 16711731;
            colors[3] = 16711731;
            colors[4] = 0;
            break;

        case 5: // '\005'
            spriteCount = 8;
            pieceCount = 7;
            positions[0] = new Vector3(1960, 19820, 0);
            positions[1] = new Vector3(5600, 10750, 0);
            positions[2] = new Vector3(560, 10750, 0);
            positions[3] = new Vector3(5600, 0, 0);
            positions[4] = new Vector3(560, 0, 0);
            positions[5] = new Vector3(7280, -10750, 0);
            positions[6] = new Vector3(2240, -10750, 0);
            positions[7] = new Vector3(8120, -19820, 0);
            setCell(0, 1, -1, 0, 1, 1);
            setCell(1, 1, -1, 0, 2, 1);
            setCell(2, 1, -1, 0, 3, 1);
            setCell(3, 1, -1, 0, 4, 1);
            setCell(4, 1, -1, 0, 5, 1);
            setCell(5, 1, -1, 0, 6, 1);
            setCell(6, 3, 0, 7, 3, 1);
            colors[1] = 16737792;
            colors[2] = 16737792;
            colors[3] = 16737792;
            colors[4] = 16737792;
            colors[5] = 16737792;
            colors[6] = 16737792;
            colors[7] = 0;
            flags = 0;
            break;

        case 6: // '\006'
            spriteCount = 3;
            pieceCount = 3;
            positions[0] = new Vector3(5320, -10750, 0);
            positions[1] = new Vector3(5320, 10750, 0);
            positions[2] = new Vector3(-8960, 19820, 0);
            setCell(0, 3, 0, 1, -1, -1);
            setCell(1, 3, 0, 2, -1, -1);
            setCell(2, 3, -1, 0, -1, -1);
            colors[1] = 26163;
            colors[2] = 13158;
            // Bit 1 makes body 1 kind 1 in setupLevel.
            flags |= 2;
            break;
        }
    }

    /**
     * Loads one level-3 layout, and unlike initLevel it also sets the move limit. An index with no
     * case changes nothing.
     */
    private final void initAltLevel(int index)
    {
        switch(index)
        {
        case 6: // '\006'
            spriteCount = 4;
            pieceCount = 11;
            moveLimit = 3;
            positions[0] = new Vector3(-5320, -15790, 0);
            positions[1] = new Vector3(-5320, 7000, 0);
            positions[2] = new Vector3(0, 1680, 0);
            positions[3] = new Vector3(5320, 1680, 0);
            setCell(0, 3, -1, 0, -1, -1);
            setCell(1, 1, 0, 0, 1, 1);
            setCell(2, 1, 0, 0, 2, 1);
            setCell(3, 1, 0, 0, 3, 1);
            setCell(4, 4, -1, 0, 1, -1);
            setCell(5, 4, -1, 0, 2, -1);
            setCell(6, 4, -1, 0, 3, -1);
            setCell(7, 4, -1, 0, 4, -1);
            setCell(8, 4, -1, 0, 5, -1);
            setCell(9, 4, -1, 0, 6, -1);
            setCell(10, 4, -1, 0, 7, -1);
            colors[1] = 16763904;
            colors[2] = 13158;
            colors[3] = 16711731;
            break;

        case 5: // '\005'
            spriteCount = 10;
            pieceCount = 13;
            moveLimit = 4;
            positions[0] = new Vector3(-9800, 10750, 0);
            positions[1] = new Vector3(-9800, -20660, 0);
            positions[2] = new Vector3(9800, -20660, 0);
            positions[3] = new Vector3(9800, 20660, 0);
            positions[4] = new Vector3(-9800, 20660, 0);
            positions[5] = new Vector3(-8120, 10750, 0);
            positions[6] = new Vector3(-9800, 12430, 0);
            positions[7] = new Vector3(-2520, 0, 0);
            positions[8] = new Vector3(0, 0, 0);
            positions[9] = new Vector3(2520, 0, 0);
            setCell(0, 3, -1, 0, -1, -1);
            setCell(1, 3, 0, 1, 0, 1);
            setCell(2, 4, 0, 0, 0, 1);
            setCell(3, 3, 0, 2, 3, 1);
            setCell(4, 4, 0, 0, 1, 1);
            setCell(5, 3, 0, 3, 5, 1);
            setCell(6, 4, 0, 0, 7, 1);
            setCell(7, 3, 0, 4, 2, 1);
            setCell(8, 4, 0, 0, 6, 1);
            setCell(9, 4, -1, 0, 5, -1);
            setCell(10, 4, -1, 0, 4, -1);
            setCell(11, 4, -1, 0, 2, -1);
            setCell(12, 4, -1, 0, 3, -1);
            // Sprites 1 to 4 share one value and sprites 5 to 9 another.
            for(int j = 1; j < 5; j++)
                colors[j] = 26163;

            for(int k = 5; k < spriteCount; k++)
                colors[k] = 16711731;

            // Bits 7, 8 and 9 make bodies 7, 8 and 9 kind 1 in setupLevel.
            flags |= 0x80;
            flags |= 0x100;
            flags |= 0x200;
            break;

        case 4: // '\004'
            spriteCount = 9;
            pieceCount = 9;
            moveLimit = 5;
            positions[0] = new Vector3(0, -10750, 0);
            positions[1] = new Vector3(0, 10750, 0);
            positions[2] = new Vector3(-840, 12430, 0);
            positions[3] = new Vector3(840, 12430, 0);
            positions[4] = new Vector3(9800, 20660, 0);
            positions[5] = new Vector3(9800, 0, 0);
            positions[6] = new Vector3(9800, -20660, 0);
            positions[7] = new Vector3(-9800, -20660, 0);
            positions[8] = new Vector3(-9800, 0, 0);
            setCell(0, 3, -1, 0, -1, -1);
            setCell(1, 3, 0, 1, 2, -1);
            setCell(2, 3, 0, 2, 2, -1);
            setCell(3, 3, 0, 3, 2, -1);
            setCell(4, 1, -1, 4, -1, -1);
            setCell(5, 1, -1, 5, -1, -1);
            setCell(6, 1, -1, 6, -1, -1);
            setCell(7, 1, -1, 7, -1, -1);
            setCell(8, 1, -1, 8, -1, -1);
            for(int l = 1; l < 4; l++)
                colors[l] = 16711731;

            for(int m = 4; m < spriteCount; m++)
                colors[m] = 16763904;

            break;

        case 3: // '\003'
            spriteCount = 11;
            pieceCount = 11;
            moveLimit = 10;
            positions[0] = new Vector3(0, -10750, 0);
            positions[1] = new Vector3(0, 10750, 0);
            positions[2] = new Vector3(-840, 12430, 0);
            positions[3] = new Vector3(840, 12430, 0);
            positions[4] = new Vector3(-1680, 14110, 0);
            positions[5] = new Vector3(0, 14110, 0);
            positions[6] = new Vector3(1680, 14110, 0);
            positions[7] = new Vector3(-2520, 15790, 0);
            positions[8] = new Vector3(-840, 15790, 0);
            positions[9] = new Vector3(840, 15790, 0);
            positions[10] = new Vector3(2520, 15790, 0);
            setCell(0, 3, -1, 0, -1, -1);
            setCell(1, 3, 0, 1, -1, -1);
            setCell(2, 3, 0, 2, -1, -1);
            setCell(3, 3, 0, 3, -1, -1);
            setCell(4, 3, 0, 4, -1, -1);
            setCell(5, 3, 0, 5, -1, -1);
            setCell(6, 3, 0, 6, -1, -1);
            setCell(7, 3, 0, 7, -1, -1);
            setCell(8, 3, 0, 8, -1, -1);
            setCell(9, 3, 0, 9, -1, -1);
            setCell(10, 3, 0, 10, -1, -1);
            for(int n = 1; n < spriteCount; n++)
                colors[n] = 16711731;

            break;

        case 2: // '\002'
            spriteCount = 9;
            // This layout fills all 16 records, the most cells can hold.
            pieceCount = 16;
            moveLimit = 10;
            positions[0] = new Vector3(-4480, 0, 0);
            positions[1] = new Vector3(-4480, -9070, 0);
            positions[2] = new Vector3(0, -12430, 0);
            positions[3] = new Vector3(4480, -9070, 0);
            positions[4] = new Vector3(7000, 0, 0);
            positions[5] = new Vector3(4480, 9070, 0);
            positions[6] = new Vector3(0, 12430, 0);
            positions[7] = new Vector3(-4480, 9070, 0);
            positions[8] = new Vector3(-7000, 0, 0);
            setCell(0, 3, -1, 1, -1, 1);
            setCell(1, 1, 0, 1, 2, 1);
            setCell(2, 3, -1, 2, -1, 1);
            setCell(3, 1, 0, 2, 3, 1);
            setCell(4, 3, -1, 3, -1, 1);
            setCell(5, 1, 0, 3, 4, 1);
            setCell(6, 3, -1, 4, -1, 1);
            setCell(7, 1, 0, 4, 5, 1);
            setCell(8, 3, -1, 5, -1, 1);
            setCell(9, 1, 0, 5, 6, 1);
            setCell(10, 3, -1, 6, -1, 1);
            setCell(11, 1, 0, 6, 7, 1);
            setCell(12, 3, -1, 7, -1, 1);
            setCell(13, 3, -1, 8, -1, 1);
            setCell(14, 1, 0, 7, 8, 1);
            setCell(15, 3, -1, 0, -1, -1);
            // Sprites 1 to 8 take Game.pieceColors entries 0 to 7.
            for(int n = 1; n < spriteCount; n++)
                colors[n] = Game.pieceColors[n - 1];

            break;

        case 1: // '\001'
            spriteCount = 9;
            pieceCount = 9;
            moveLimit = 9;
            positions[0] = new Vector3(0, 0, 0);
            positions[1] = new Vector3(-5320, 0, 0);
            positions[2] = new Vector3(5320, 0, 0);
            positions[3] = new Vector3(0, -19820, 0);
            positions[4] = new Vector3(0, 19820, 0);
            positions[5] = new Vector3(8960, 5320, 0);
            positions[6] = new Vector3(8960, -5320, 0);
            positions[7] = new Vector3(-8960, 5320, 0);
            positions[8] = new Vector3(-8960, -5320, 0);
            setCell(0, 3, 0, 1, -1, -1);
            setCell(1, 3, 0, 2, -1, -1);
            setCell(2, 3, 0, 3, -1, -1);
            setCell(3, 3, 0, 4, -1, -1);
            setCell(4, 3, 0, 5, -1, -1);
            setCell(5, 3, 0, 6, -1, -1);
            setCell(6, 3, 0, 7, -1, -1);
            setCell(7, 3, 0, 8, -1, -1);
            setCell(8, 3, -1, 0, -1, -1);
            for(int n = 1; n < 4; n++)
                colors[n] = 16711731;

            for(int n = 4; n < spriteCount; n++)
                colors[n] = 16763904;

            break;

        case 0: // '\0'
            spriteCount = 7;
            pieceCount = 7;
            moveLimit = 6;
            positions[0] = new Vector3(0, 0, 0);
            positions[1] = new Vector3(-7280, -18140, 0);
            positions[2] = new Vector3(7280, 0, 0);
            positions[3] = new Vector3(-7280, 18140, 0);
            positions[4] = new Vector3(7280, -18140, 0);
            positions[5] = new Vector3(-7280, 0, 0);
            positions[6] = new Vector3(7280, 18140, 0);
            setCell(0, 3, 0, 1, -1, 1);
            setCell(1, 3, 0, 2, -1, 1);
            setCell(2, 3, 0, 3, -1, 1);
            setCell(3, 3, 0, 4, -1, 1);
            setCell(4, 3, 0, 5, -1, 1);
            setCell(5, 3, 0, 6, -1, 1);
            setCell(6, 3, -1, 0, -1, -1);
            // Sprites 1 to 6 take Game.pieceColors entries 0 to 5.
            for(int n = 1; n < spriteCount; n++)
                colors[n] = Game.pieceColors[n - 1];

            break;

        default:
            break;
        }
    }
}
