package unnamed;

public class GameScene {
    public static final int[] colorTable;
    public static final byte[] emptyBytes = new byte[]{2, 0, 1, 3, 4, 5};
    public static final short[][] actionTable;
    private int[] barColors;
    private int checkpointY;
    private boolean active2;
    private int animTick;
    private int animPhase;
    private int cursorX;
    private int lastIndex2;
    private int count;
    private char[][] textLines;
    private int scrollOffset;
    private int[] cellAngles;
    private int mode;
    private int difficulty2;
    private int currentIndex;
    private int cellRow;
    public int overlayWidth;
    public static short[][] slotData;
    public static ScoreFont backdrop;
    public static ScoreFont arrowSet;
    public static ScoreFont backdropB;
    public static ScoreFont fontLarge;
    public static boolean badgeThreeAwarded;
    public static boolean badgeTwoAwarded;
    public static Actor game;
    public static String castleName;
    public static int flowerStyle;
    public static int[] slotCounts;
    public static ScoreFont[] blocks;
    public static ScoreFont[] cacheArray;
    public static Sprite[][] cellGrid;
    public static byte[] firstIndex;
    public static byte[] cellFlags;
    public static byte[][] nextIndex;
    public static byte[][] packedPaletteData;
    public static short[][] cellFlags2;
    public static int cellIndex;

    private boolean isBlocked() {
        switch (mode) {
            case 256:
                return checkLine(currentIndex + 2, currentIndex, 6, 0);
            case 512:
                return checkSpan(cellRow, currentIndex, 14);
            case 768:
                int rowSlot = cellRow * 4 + 2;
                int currentSlot = currentIndex * 4 + 2;
                if (cellAngles[currentSlot] == cellAngles[rowSlot]) {
                    return checkLine(currentIndex, cellRow, 7, 1) && checkLine(currentIndex, cellRow, 7, 0);
                } else {
                    return false;
                }
            default:
                return false;
        }
    }

    private int spriteIndex() {
        switch (mode) {
            case 256:
                switch (animTick) {
                    case 0:
                        return 122;
                    case 1:
                        return 112;
                    case 2:
                        return difficulty2 == 257 ? 86 : 113;
                    case 3:
                        return 114;
                    case 4:
                    case 5:
                    case 6:
                        return 125;
                    case 7:
                        return 126;
                    case 8:
                        return 127;
                    default:
                        return 128;
                }
            case 512:
                return 142;
            default:
                return 154;
        }
    }

    public final void updateSprite() {
        int spriteId = 17;
        switch (mode) {
            case 256:
                int tick = animTick;
                if (difficulty2 > 257) {
                    switch (tick) {
                        case 0:
                            break;
                        case 1:
                            spriteId = 109;
                            break;
                        case 2:
                            spriteId = 110;
                            break;
                        case 3:
                            spriteId = 111;
                            break;
                        case 4:
                            spriteId = 115;
                            break;
                        case 5:
                            spriteId = 115;
                            break;
                        case 6:
                            spriteId = 115;
                            break;
                        case 7:
                            spriteId = 124;
                            break;
                        case 8:
                            spriteId = 115;
                            break;
                        default:
                            spriteId = 123;
                            break;
                    }
                } else {
                    switch (tick) {
                        case 0:
                            break;
                        default:
                            spriteId = 109;
                            break;
                    }
                }
                break;
            case 512:
                spriteId = 99;
                break;
            case 768:
                spriteId = 153;
                break;
        }
        game.queueNext(spriteId);
    }

    public static void bindItemAnimations(int ownerType, int ownerIndex) {
        // Triples of (item, animation name index, idle animation name index); -1 means none
        short[] itemLinks = new short[]{
                26, 0, -1, 27, 1, -1, 28, 2, -1,
                1, 3, -1, 21, 4, -1, 5, 5, -1,
                11, 6, -1, 10, 7, -1, 20, 8, -1,
                4, 9, -1, 69, 10, -1, 45, 12, 11, 30, 13, -1,
                33, 14, -1, 34, 15, -1, 38, 16, -1, 36, -1, 17, 40, 18, -1, 41, 20, 19, 0, 21, -1,
                2, 22, -1, 3, 23, -1, 6, 24, -1, 7, 25, -1,
                12, 26, -1, 12, 27, -1, 22, 28, -1, 23, 29, -1, 24, 30, -1,
                54, 31, -1, 55, 32, -1, 56, 33, -1, 57, 34, -1, 8, 35, -1, 9, 36, -1};
        String[] animNames = new String[]{
                "tap", "foodBowl", "waterBowl", "bone", "dogcomb", "car", "rope", "tugtoy",
                "dogbrush", "chicken", "paper", "cameraOff", "cameraOn", "music", "flowerdefault",
                "firehydrant", "icecream1", "treat", "fountain", "dust", "", "teddy", "wellie",
                "rabbit", "fairy", "heli", "bumbleBall", "bubble", "powder", "shampoo", "tablets",
                "lamp", "loto", "pixidust", "flowers", "robotdef", "dogdefault"};
        ScoreFont bank;
        if (ownerType == 256) {
            bank = blocks[ownerIndex];
        } else if (ownerType == 512) {
            bank = cacheArray[ownerIndex];
        } else if (ownerType == 1024) {
            bank = fontLarge;
        } else {
            return;
        }
        for (int item = 0; item < 71; item++) {
            if (cellFlags2[item][10] == ownerType && cellFlags2[item][11] == ownerIndex) {
                int pos = -1;
                for (int k = 0; k < itemLinks.length; k += 3) {
                    if (itemLinks[k] == item) {
                        pos = k;
                        break;
                    }
                }
                if (pos != -1) {
                    if (itemLinks[pos + 2] != -1) {
                        int anim = bank.findAnimation(animNames[itemLinks[pos + 2]]);
                        cellFlags2[item][12] = (short) anim;
                        ScoreFont sub = bank.getAnimation(anim);
                        if (sub != null && cellFlags2[item][2] == -1) {
                            cellFlags2[item][2] = (short) sub.frames[0];
                        }
                    }
                    if (itemLinks[pos + 1] != -1) {
                        int anim;
                        if (itemLinks[pos] != 41) {
                            if (itemLinks[pos] == 33 && flowerStyle != 0) {
                                anim = bank.findAnimation(new StringBuffer().append("flower").append(flowerStyle).toString());
                            } else if (itemLinks[pos] == 9 && badgeThreeAwarded) {
                                anim = bank.findAnimation("doganimation");
                            } else if (itemLinks[pos] == 8 && badgeTwoAwarded) {
                                anim = bank.findAnimation("robotani");
                            } else {
                                anim = bank.findAnimation(animNames[itemLinks[pos + 1]]);
                            }
                        } else {
                            anim = bank.findAnimation(castleName);
                        }
                        cellFlags2[item][13] = (short) anim;
                        ScoreFont sub = bank.getAnimation(anim);
                        if (sub != null) {
                            if (cellFlags2[item][2] == -1) {
                                cellFlags2[item][2] = (short) sub.frames[0];
                            }
                            switch (item) {
                                case 5:
                                case 7:
                                    sub.playMode = 3;
                                    break;
                                case 30:
                                    sub.frameDelay = 250;
                                    break;
                                case 45:
                                    sub.frameDelay = 500;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    // Entries of a grid form a linked list ordered by descending spawnZ
    public static void addEntry(int grid, int type, int x, int y, int value, int flags, long time) {
        byte next = firstIndex[grid];
        byte slot;
        byte prev;
        if (next != -1) {
            if (cellFlags[grid] == 0) {
                return;
            }
            for (slot = 0; cellGrid[grid][slot].typeId != -1; slot++) {
            }
            if (value <= cellGrid[grid][next].spawnZ) {
                byte ahead = nextIndex[grid][next];
                byte last;
                while (true) {
                    last = next;
                    next = ahead;
                    if (next == -1) {
                        break;
                    }
                    ahead = nextIndex[grid][next];
                    if (value > cellGrid[grid][next].spawnZ) {
                        ahead = -1;
                    }
                }
                prev = packedPaletteData[grid][last];
                if (value > cellGrid[grid][last].spawnZ) {
                    next = last;
                } else {
                    next = -1;
                    prev = last;
                }
            } else {
                prev = -1;
            }
        } else {
            prev = -1;
            cellFlags[grid] = 20;
            next = -1;
            slot = 0;
        }
        cellGrid[grid][slot] = new Sprite(type, x, y, value, flags, time);
        packedPaletteData[grid][slot] = prev;
        nextIndex[grid][slot] = next;
        if (next != -1) {
            packedPaletteData[grid][next] = slot;
        }

        if (prev != -1) {
            nextIndex[grid][prev] = slot;
        } else {
            firstIndex[grid] = slot;
        }

        --cellFlags[grid];
        switch (type) {
            case 5:
            case 6:
            case 7:
            case 66:
            case 68:
                applyEffect(slot, grid, 32);
                break;
            case 8:
                applyEffect(slot, grid, 64);
                break;
            default:
                return;
        }

    }

    public static final void activateFirst(int grid) {
        byte entry = firstIndex[grid];

        while (entry != -1) {
            byte category = cellGrid[grid][entry].category;
            if (category >= 27 && category < 70 && category != 59 && category != 63) {
                break;
            }

            entry = nextIndex[grid][entry];
        }

        if (entry != -1) {
            dropEntry(entry, grid);
        }

    }

    public static final int findFlagged(int grid) {
        byte entry = firstIndex[grid];

        do {
            if (entry == -1) {
                if (game.readyTime >= GameScreen.startStage) {
                    return -1;
                }

                for (entry = firstIndex[grid]; entry != -1; entry = nextIndex[grid][entry]) {
                    if (cellGrid[grid][entry].category == 65 && (cellGrid[grid][entry].stateFlags & 2) == 0) {
                        return entry;
                    }
                }

                return -1;
            }

            byte category = cellGrid[grid][entry].category;
            if ((category >= 27 && category < 70 || category == 61 || category == 59 || category == 63 || category == 65) && (cellGrid[grid][entry].stateFlags & 2) != 0) {
                return entry;
            }

            entry = nextIndex[grid][entry];
        } while (true);
    }

    public static final int dropEntry(int entry, int grid) {
        int nextCellIdx;
        if (entry != -1) {
            byte itemTypeId = cellGrid[grid][entry].typeId;
            cellGrid[grid][entry].nextTickTime = 0L;
            switch (itemTypeId) {
                case 22:
                case 23:
                case 24:
                    if (!game.burning) {
                        addSlotEntry(grid, cellFlags2[itemTypeId][10] | cellFlags2[itemTypeId][11], 7, itemTypeId, 0);
                        nextCellIdx = unlinkEntry(entry, grid);
                    } else {
                        nextCellIdx = unlinkEntry(entry, grid);
                        game.burning = false;
                    }
                    break;
                case 30:
                case 34:
                case 40:
                    nextCellIdx = entry;
                    cellGrid[grid][entry].timeStamp = GameScreen.startStage;
                    clearSelected(grid, entry);
                    break;
                case 38: {
                    nextCellIdx = unlinkEntry(entry, grid);
                    int slotIdx = findSlot(37, 4);
                    cellGrid[game.frameTarget][slotIdx].stateFlags |= 1;
                    cellGrid[grid][entry].stateFlags |= 1;
                    cellGrid[grid][entry].timeStamp = GameScreen.startStage;
                    clearSelected(grid, entry);
                    break;
                }
                case 41:
                    nextCellIdx = entry;
                    cellGrid[grid][entry].stateFlags |= 1;
                    cellGrid[grid][entry].timeStamp = GameScreen.startStage;
                    clearSelected(grid, entry);
                    break;
                default:
                    addSlotEntry(grid, cellFlags2[itemTypeId][10] | cellFlags2[itemTypeId][11], 7, itemTypeId, 0);
                    nextCellIdx = unlinkEntry(entry, grid);
            }

            if (game.slotIndex == entry && game.slotType == grid) {
                game.slotIndex = -1;
                game.slotType = -1;
            }

            return nextCellIdx;
        } else {
            return entry;
        }

    }

    public static final int unlinkEntry(int entry, int grid) {
        ++cellFlags[grid];
        cellGrid[grid][entry].typeId = -1;
        byte prevIndex = packedPaletteData[grid][entry];
        byte nextIdx = nextIndex[grid][entry];

        if (prevIndex != -1) {
            nextIndex[grid][prevIndex] = nextIdx;
        } else {
            firstIndex[grid] = nextIdx;
        }

        byte idx;
        if (nextIdx != -1) {
            packedPaletteData[grid][nextIdx] = prevIndex;
            idx = nextIdx;
        } else {
            idx = firstIndex[grid];
        }

        byte result;
        if ((cellGrid[grid][idx].stateFlags & 1) != 0) {
            result = idx;
        } else {
            result = (byte) nextReady(grid, idx);
        }

        if (cellIndex == entry && game.frameTarget == grid) {
            cellIndex = result;
        }

        return result;
    }

    public static int nextInRing(int value) {
        if (value >= 0 && value < 7) {
            boolean secondGroup = value >= 3;

            int cycleLength, baseOffset;
            if (secondGroup) {
                cycleLength = helpLabelIndices[1];
                baseOffset = helpLabelIndices[0];
            } else {
                cycleLength = helpLabelIndices[0];
                baseOffset = 0;
            }

            for (int i = 0; i < cycleLength; ++i) {
                if (emptyBytes[baseOffset + i] == value) {
                    int j;
                    if (i >= cycleLength - 1) {
                        j = 0;
                    } else {
                        j = i + 1;
                    }

                    return emptyBytes[baseOffset + j];
                }
            }
        }

        return -1;
    }

    public static int prevInRing(int value) {
        if (value < 0 || value >= 7) return -1;

        boolean secondGroup = value >= 3;

        int cycleLength, baseOffset;
        if (secondGroup) {
            cycleLength = helpLabelIndices[1];
            baseOffset = helpLabelIndices[0];
        } else {
            cycleLength = helpLabelIndices[0];
            baseOffset = 0;
        }

        for (int i = 0; i < cycleLength; i++) {
            if (emptyBytes[baseOffset + i] == value) {
                int j = i <= 0 ? cycleLength - 1 : i - 1;
                return emptyBytes[baseOffset + j];
            }
        }

        return -1;
    }

    public static void initGrids() {
        for (int i = 0; i < 9; i++) {
            slotData[i] = null;
        }
        for (int i = 0; i < 9; i++) {
            slotData[i] = new short[slotCounts[i] * 4];
            for (int j = 0; j < slotCounts[i] * 4; j += 4) {
                slotData[i][j] = -1;
                slotData[i][j + 1] = 0;
                slotData[i][j + 2] = -1;
                slotData[i][j + 3] = 0;
            }
        }
        addSlotEntry(0, 512, 1, -4, 7);
        addSlotEntry(1, 513, 7, 20, 15);
        addSlotEntry(2, 515, 7, 4, 2);
        addSlotEntry(4, 1280, 7, 16, 10);
    }

    public static void initItemTables() {
        int item;
        int col;
        for (item = 0; item < 71; ++item) {
            cellFlags2[item] = null;
        }

        for (item = 0; item < 7; ++item) {
            cellGrid[item] = null;
            nextIndex[item] = null;
            packedPaletteData[item] = null;
        }

        for (item = 0; item < 71; ++item) {
            cellFlags2[item] = new short[14];
        }

        for (item = 0; item < 71; ++item) {
            if (item != 49 && item != 50) {
                cellFlags2[item][1] = 54;
            } else {
                cellFlags2[item][1] = 55;
            }

            cellFlags2[item][3] = 0;
            cellFlags2[item][4] = 0;
            cellFlags2[item][5] = 0;
            cellFlags2[item][6] = 0;
            cellFlags2[item][7] = 0;
            cellFlags2[item][8] = 0;
            cellFlags2[item][2] = -1;
            cellFlags2[item][9] = -1;
            cellFlags2[item][10] = -1;
            cellFlags2[item][11] = 0;
            cellFlags2[item][12] = -1;
            cellFlags2[item][13] = -1;
        }

        // Each row: target item, then (column, value) pairs
        for (item = 0; item < actionTable.length; ++item) {
            short target = actionTable[item][0];

            for (col = 1; col < actionTable[item].length; ++col) {
                short column = actionTable[item][col];
                ++col;
                short value = actionTable[item][col];
                cellFlags2[target][column] = value;
            }
        }

        for (item = 0; item < 7; ++item) {
            cellGrid[item] = new Sprite[20];

            for (int slot = 0; slot < 20; ++slot) {
                cellGrid[item][slot] = new Sprite();
            }

            nextIndex[item] = new byte[20];
            packedPaletteData[item] = new byte[20];

            for (col = 0; col < 20; ++col) {
                cellGrid[item][col].typeId = -1;
                nextIndex[item][col] = -1;
                packedPaletteData[item][col] = -1;
            }

            cellFlags[item] = 20;
            firstIndex[item] = -1;
        }

        game.bonusId = 3;
        game.bonusId = 18;
        long startStage = GameScreen.startStage;
        addEntry(0, 52, 0, 0, 500, 4, startStage);
        addEntry(0, 53, 0, 0, 500, 4, startStage);
        addEntry(0, 28, 40, 0, 155, 260, startStage);
        addEntry(0, 27, 40, 0, 108, 260, startStage);
        addEntry(0, 25, 80, 112, 255, 257, startStage);
        addEntry(0, 26, 280, 64, 256, 261, startStage);
        addEntry(0, 69, 140, 0, 210, 262, startStage);
        addEntry(0, 45, 10, 10, 0, 521, startStage);
        addEntry(0, 46, 50, 95, 0, 521, startStage);
        addEntry(0, 47, 5, 50, 0, 521, startStage);
        addEntry(0, 48, 95, 50, 0, 521, startStage);
        addEntry(1, 52, 0, 0, 500, 4, startStage);
        addEntry(1, 53, 0, 0, 500, 4, startStage);
        addEntry(1, 29, 176, 16, 256, 257, startStage);
        addEntry(1, 30, 232, 72, 256, 257, startStage);
        addEntry(1, 45, 10, 10, 0, 521, startStage);
        addEntry(1, 46, 50, 95, 0, 521, startStage);
        addEntry(1, 47, 5, 50, 0, 521, startStage);
        addEntry(1, 48, 95, 50, 0, 521, startStage);
        addEntry(2, 52, 0, 0, 500, 4, startStage);
        addEntry(2, 53, 0, 0, 500, 4, startStage);
        addEntry(2, 31, 208, 16, 224, 257, startStage);
        addEntry(2, 33, 160, 128, 128, 258, startStage);
        addEntry(2, 32, 56, 104, 256, 257, startStage);
        addEntry(2, 45, 10, 10, 0, 521, startStage);
        addEntry(2, 46, 50, 95, 0, 521, startStage);
        addEntry(2, 47, 5, 50, 0, 521, startStage);
        addEntry(2, 48, 95, 50, 0, 521, startStage);
        addEntry(3, 52, 0, 0, 500, 4, startStage);
        addEntry(3, 53, 0, 0, 500, 4, startStage);
        addEntry(3, 34, 16, 0, 208, 257, startStage);
        addEntry(3, 35, 224, 0, 256, 257, startStage);
        addEntry(3, 36, 160, 0, 80, 261, startStage);
        addEntry(3, 45, 10, 10, 0, 521, startStage);
        addEntry(3, 46, 50, 95, 0, 521, startStage);
        addEntry(3, 47, 5, 50, 0, 521, startStage);
        addEntry(3, 48, 95, 50, 0, 521, startStage);
        addEntry(4, 52, 0, 0, 500, 4, startStage);
        addEntry(4, 53, 0, 0, 500, 4, startStage);
        addEntry(4, 37, 224, 32, 256, 257, startStage);
        addEntry(4, 39, 0, 0, 224, 257, startStage);
        addEntry(4, 45, 10, 10, 0, 521, startStage);
        addEntry(4, 46, 50, 95, 0, 521, startStage);
        addEntry(4, 47, 5, 50, 0, 521, startStage);
        addEntry(4, 48, 95, 50, 0, 521, startStage);
        addEntry(5, 52, 0, 0, 500, 4, startStage);
        addEntry(5, 53, 0, 0, 500, 4, startStage);
        addEntry(5, 41, -48, 0, 280, 261, startStage);
        addEntry(5, 40, 264, 80, 256, 261, startStage);
        addEntry(5, 45, 10, 10, 0, 521, startStage);
        addEntry(5, 46, 50, 95, 0, 521, startStage);
        addEntry(5, 47, 5, 50, 0, 521, startStage);
        addEntry(5, 48, 95, 50, 0, 521, startStage);
        addEntry(6, 52, 0, 0, 500, 4, startStage);
        addEntry(6, 53, 0, 0, 500, 4, startStage);
        addEntry(6, 43, 50, 30, 0, 513, startStage);
        addEntry(6, 42, 50, 50, 0, 513, startStage);
        addEntry(6, 44, 50, 70, 0, 513, startStage);
        addEntry(6, 46, 50, 95, 0, 521, startStage);
        refreshSelection();
    }
}
