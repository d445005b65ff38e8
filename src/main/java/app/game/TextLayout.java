/*
 * Renders text with a bitmap font and lays out scrollable text pages and menu lists. init loads
 * two font images and a glyph table once. loadLanguage then picks a per-language resource, and
 * loadData packs only the requested string ranges into one byte store that getString and the
 * format helpers decode. The layout calls (layoutText, appendText, addItem, setGroup) run wrapText
 * twice, once to count and once to fill, into the shared static lines array. paintAll and
 * paintItems read that array using the scroll state changed by the navigation methods, and
 * drawWrapped and drawChars draw each glyph by clipping the font image. Every field is static and
 * shared, and init must run before any loading because loadData reads owner and the widths it
 * caches need glyph metrics.
 */
package app.game;

import com.ixtatec.WCP2007.BIGPoolMIDP1;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AbstractHost;

/**
 * All layout, paging and font state lives in static fields, so only one text layout or list is
 * active at a time, and each layout call replaces the previous one.
 */
public final class TextLayout extends Placeholder {

    public static int margin = 25;
    public static int rightIcon = -1;
    public static int leftIcon = -1;

    private static int top;
    private static int lineGap;
    /**
     * Paging mode: 0 pages by whole screens of lines, 1 scrolls line or item wise, and 3 is the
     * item-list mode that setGroup forces; the initial -1 matches no mode branch.
     */
    private static int mode = -1;
    /**
     * Scroll position; -1 means the content fits and nothing scrolls, and paint code then treats
     * it as offset 0.
     */
    private static int scroll;
    private static int visibleCount;
    /**
     * Upper scroll bound: the last page index in line mode, or a count of overflowing items in
     * list modes; -1 disables scrolling.
     */
    private static int lastIndex;
    private static int linesPerPage;
    private static int itemCount;
    /**
     * Line count of each list item, parallel to itemFlags; item i's lines start at the sum of
     * itemLines before i in lines.
     */
    private static int[] itemLines;
    /**
     * Per-item bits: 64 marks a header drawn at the top outside the scroll budget, and 128 marks a
     * row that is skipped when painting.
     */
    private static int[] itemFlags;
    private static int groupId;

    public static int language = -1;
    private static boolean dirty;
    /**
     * Index of the last item drawn by paintItems, read later by getScrollMarker and moveSelection,
     * so those reflect the previous paint.
     */
    private static int lastDrawn;

    public static int width;
    public static int height;
    public static int wrapWidth;
    public static int listHeight;
    public static int maxLines;
    public static int lineHeight;
    public static int spaceWidth;

    public static final int[] codesA = {131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146};
    public static final int[] codesB = {87, 88, 89, 90, 91, 92, 93};
    public static final int[] codesC = {99, 100, 101, 102, 102 + 1, 104, 105};
    public static final int[] codesD = {236, 237, 238, 239, 240, 241, 242};
    public static final int[] codesE = {243, 244, 245, 246, 247, 248, 249};

    public static boolean loaded = false;
    /**
     * Despite the name, this holds the pixel width of each string measured at load time, and 0 for
     * strings that were not kept.
     */
    private static int[] stringIds;
    public static short stringCount;
    private static short[] stringOffsets;
    /**
     * Pairs of [start, end) string indexes, one pair per section of the language file.
     */
    private static int[] rangeTable;
    private static short[] stringLengths;
    private static byte[] stringData;
    public static String[] lineParts;
    public static String[] lines;
    public static int lineCount;

    private static Image fontImage = null;
    private static Image selectedFontImage = null;
    private static boolean useSelected = false;

    /**
     * Maps a character code 0-255 to its glyph record, or -1 if there is none; slots 0, 1 and 2
     * are taken over by the characters 8220, 8222 and 8364, which do not fit in the table.
     */
    private static short[] charIndex;
    /**
     * glyphX, glyphY and glyphWidth are parallel arrays with one entry per glyph record: the glyph
     * cell's position in the font image and its advance width.
     */
    private static int[] glyphX;
    private static int[] glyphY;
    private static short[] glyphWidth;
    private static Game owner;

    /* Load glyph data and prepare text layout metrics. */
    public static final void init(Game host, int w, int h) {
        // owner must be set first because loadGlyphs and loadData fetch resources through its
        // class.
        owner = host;
        try {
            if (!loaded) {
                System.gc();
                fontImage = Image.createImage("/fonts.png");
                System.gc();
                selectedFontImage = Image.createImage("/selectedfont.png");
                System.gc();
                // Each text line is one seventh of the font image height, and the painting and
                // layout code use this value for every row.
                lineHeight = fontImage.getHeight() / 7;
                loadGlyphs();
            }
        } catch (IOException | NullPointerException ex) {
            ex.printStackTrace();
        }
        // Screen metrics are set only on the first call, so later calls just pass the new size to
        // ScreenController; setSize changes width and height but leaves wrapWidth as it is.
        if (!loaded) {
            Game.instance.advance(6);
            width = w;
            // The wrap width is 70% of the screen width, for example 240 gives 168.
            wrapWidth = width * 70 / 100;
            height = h;
            updateLayout();
        }
        // This flag is set even if the image or glyph loading above threw an exception, so a later
        // call will not retry the load.
        loaded = true;
        ScreenController.setScreenSize(w, h);
    }

    public static final void setSize(int w, int h) {
        width = w;
        height = h;
    }

    /* Load the string table for the selected language, keeping only the requested sections. */
    public static final boolean loadLanguage(int[] activeTiles) {
        int langFlag;
        String fileName;
        // Codes 260 to 263 select FR, IT, DE and ES with language indexes 1 to 4; 259 and any
        // other code fall back to EN with index 0.
        if (SaveManager.progress.code != 259) {
            if (SaveManager.progress.code == 260) {
                BIGPoolMIDP1.languageIndex = 1;
                langFlag = 260;
                fileName = "/FR.bin";
            } else if (SaveManager.progress.code == 261) {
                BIGPoolMIDP1.languageIndex = 2;
                langFlag = 261;
                fileName = "/IT.bin";
            } else if (SaveManager.progress.code == 262) {
                BIGPoolMIDP1.languageIndex = 3;
                langFlag = 262;
                fileName = "/DE.bin";
            } else if (SaveManager.progress.code == 263) {
                BIGPoolMIDP1.languageIndex = 4;
                langFlag = 263;
                fileName = "/ES.bin";
            } else {
                BIGPoolMIDP1.languageIndex = 0;
                langFlag = 259;
                fileName = "/EN.bin";
            }
        } else {
            BIGPoolMIDP1.languageIndex = 0;
            langFlag = 259;
            fileName = "/EN.bin";
        }
        language = langFlag;
        // The resulting table replaces the previous language's strings, and activeTiles chooses
        // which section ranges are kept.
        boolean ok = loadData(fileName, activeTiles);
        ScreenController.refreshLayout();
        AbstractHost.cancelAction();
        return ok;
    }

    /* Load a string table from a resource, keeping only entries that fall into the requested ranges. */
    private static boolean loadData(String resourcePath, int[] toc) {
        DataInputStream stream = null;
        byte[] tmpData = null;
        short dataLen = 0;
        short[] offsets = new short[1];
        short[] lengths = new short[1];
        int[] widths = new int[1];
        int gcCounter = 0;
        Class cls = owner.getClass();
        try {
            InputStream in = cls.getResourceAsStream(resourcePath);
            stream = new DataInputStream(in);
            // Resource layout: a short with the range count, then that many start/end int pairs,
            // then a short with the string count, then each string as a short length followed by
            // its UTF-8 bytes.
            int count = stream.readShort();
            rangeTable = new int[count * 2];
            for (int i = 0; i < rangeTable.length; i++) {
                rangeTable[i] = stream.readInt();
            }
            tmpData = new byte[4096];
            stringCount = stream.readShort();
            ScreenController.resetProgress(stringCount);
            offsets = new short[stringCount];
            lengths = new short[stringCount];
            widths = new int[stringCount];
            for (int i = 0; i < stringCount; i++) {
                if (gcCounter % 1 == 0) {
                    ScreenController.advanceProgress(1);
                }
                int strLen = stream.readShort();
                // The scratch buffer grows in 2048-byte steps when the next string would reach its
                // end.
                if (dataLen + strLen >= tmpData.length) {
                    byte[] bigger = new byte[tmpData.length + 2048];
                    System.arraycopy(tmpData, 0, bigger, 0, dataLen);
                    tmpData = bigger;
                }
                // Every string gets an offset, even one that is skipped, so an excluded string
                // points at the current end of the kept data with length 0.
                offsets[i] = dataLen;
                boolean include = false;
                // A string is kept if its index lies in [start, end) of any section listed in toc;
                // toc entries past the range table are ignored. For example, ranges {0,50, 50,120}
                // with toc {1} keep strings 50 to 119.
                for (int j = 0; j < toc.length; j++) {
                    int rangeIndex = toc[j];
                    if (rangeIndex >= rangeTable.length / 2) {
                        continue;
                    }
                    int start = rangeTable[rangeIndex * 2];
                    int end = rangeTable[rangeIndex * 2 + 1];
                    if (i >= start && i < end) {
                        include = true;
                        break;
                    }
                }
                lengths[i] = (short) strLen;
                // Bytes are always read so the stream stays aligned on the next length prefix, but
                // they are stored only for kept strings.
                for (int j = 0; j < strLen; j++) {
                    byte b = stream.readByte();
                    if (include) {
                        tmpData[dataLen++] = b;
                    }
                }
                if (!include) {
                    lengths[i] = 0;
                }
                gcCounter++;
                byte[] tmp = new byte[lengths[i]];
                System.arraycopy(tmpData, offsets[i], tmp, 0, lengths[i]);
                try {
                    // The pixel width is cached per string so getStringId can answer without
                    // decoding, and a decode failure leaves the width at 0.
                    widths[i] = textWidth(new String(tmp, "UTF-8"));
                } catch (Exception uex) {
                }
            }
        } catch (IOException ioe) {
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException ioe2) {
            }
        }
        // The data is trimmed to the exact used length before the tables are published.
        stringData = new byte[dataLen];
        System.arraycopy(tmpData, 0, stringData, 0,dataLen);
        stringLengths = lengths;
        stringOffsets = offsets;
        stringIds = widths;
        System.gc();
        return true;
    }

    /* Wrap the given string into lines. When lines is null, only returns the line count. */
    public static int wrapText(String[] lines, String text, int maxWidth) {
        // Despite its name, isWhitespace is the pixel width since the last break point (space or
        // soft hyphen), while y is the pixel width of the whole current line.
        int isWhitespace = 0;
        int y = 0;
        int index = 0;
        StringBuffer current = new StringBuffer();
        StringBuffer pending = new StringBuffer();
        if (maxWidth <= 0) {
            maxWidth = wrapWidth;
        }
        // Example with maxWidth 20, each letter 4 wide and spaceWidth 2, for "ab cdef": "ab "
        // reaches 10, e brings y to 22 with isWhitespace 12, so "cde" moves to pending, the line
        // "ab" is emitted, and the last character closes the line "cdef", returning 2.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int cp = glyphIndex(ch);
            // Characters that the font cannot draw are dropped completely: they add no width and
            // are not copied into the output line.
            if (cp == -1) {
                continue;
            }
            /* Line break / whitespace handling. */
            if (cp == 32 || cp == -2) {
                y += spaceWidth;
                isWhitespace = 0;
            } else if (cp == 160) {
                y += spaceWidth;
            } else if (cp == 173) {
                isWhitespace = 0;
            } else if (cp != 130 && cp != 8203) {
                // An explicit newline ends the line at once and starts a new one with zero width.
                if (cp == 10 || ch == '\r') {
                    if (lines != null) {
                        lines[index] = current.toString();
                    }
                    current.setLength(0);
                    y = 0;
                    isWhitespace = 0;
                    index++;
                } else if (cp >= 0) {
                    int w = charWidth(ch);
                    y += w;
                    isWhitespace += w;
                }
            }
            if (cp != 10 && ch != '\r' && ch != 8203) {
                current.append(ch);
            }
            // The last character always closes the final line, which is why a non-empty text gives
            // at least one line and an empty text gives 0.
            if (i == text.length() - 1) {
                index++;
                if (lines != null) {
                    lines[index - 1] = current.toString();
                }
                current.setLength(0);
                current.insert(0, pending);
                pending.setLength(0);
                continue;
            }
            if (y < maxWidth) {
                continue;
            }
            // If a break point exists in the line, the trailing characters after it are moved into
            // pending so the whole word starts the next line.
            if (isWhitespace < y) {
                char tmp = current.charAt(current.length() - 1);
                while (tmp != ' ' && tmp != 173 && current.length() != 0) {
                    tmp = current.charAt(current.length() - 1);
                    if (tmp != ' ' && tmp != 173) {
                        pending.insert(0, tmp);
                        current.deleteCharAt(current.length() - 1);
                    }
                }
                if (current.length() > 0 && current.charAt(current.length() - 1) == 173) {
                    current.setCharAt(current.length() - 1, '-');
                }
                // A trailing space, or char 130, is dropped from the emitted line.
                if (current.length() > 0 && (current.charAt(current.length() - 1) == ' ' || current.charAt(current.length() - 1) == 130)) {
                    current.setLength(current.length() - 1);
                }
                // Any soft hyphens left inside the line are removed because they only show when a
                // line breaks on them.
                int n = 0;
                while (n < current.length()) {
                    if (current.charAt(n) == 173) {
                        current.deleteCharAt(n);
                        n--;
                    }
                    n++;
                }
                if (lines != null) {
                    lines[index] = current.toString();
                }
                current.setLength(0);
                current.insert(0, pending);
                pending.setLength(0);
                // The carried word's width becomes the new line width and also the break-point
                // width, since it contains no break point yet.
                y = textWidth(current.toString());
                isWhitespace = y;
            } else if (y >= width) {
                while (y > wrapWidth) {
                    char c = current.charAt(current.length() - 1);
                    pending.insert(0, c);
                    current.deleteCharAt(current.length() - 1);
                    y -= charWidth(c);
                }
                if (lines != null) {
                    lines[index] = current.toString();
                }
                current.setLength(0);
                current.insert(0, pending);
                pending.setLength(0);
                y = textWidth(current.toString());
                isWhitespace = y;
            } else {
                continue;
            }
            index++;
        }
        return index;
    }

    /* Load fonts.fif glyph metadata (indices, positions, widths). */
    private static final void loadGlyphs() {
        // The file starts with two ints that are skipped, followed by 137 records, each a short
        // char code and then three ints for x, y and width.
        int glyphCount = 256;
        DataInputStream stream = null;
        try {
            Class cls = owner.getClass();
            InputStream in = cls.getResourceAsStream("/fonts.fif");
            stream = new DataInputStream(in);
            stream.readInt();
            stream.readInt();
            charIndex = new short[glyphCount];
            glyphX = new int[137];
            glyphY = new int[137];
            glyphWidth = new short[137];
            try {
                for (int i = 0; i < glyphCount; i++) {
                    charIndex[i] = -1;
                }
            } catch (ArrayIndexOutOfBoundsException oob1) {
            }
            try {
                for (int j = 0; j < 137; j++) {
                    short upperChar = stream.readShort();
                    // Codes below 256 index the table directly, and the three larger codes listed
                    // below go to slots 0 to 2; any other code leaves the record unreachable.
                    if (upperChar < glyphCount) {
                        charIndex[upperChar] = (short) j;
                    } else if (upperChar == 8220) {
                        charIndex[0] = (short) j;
                    } else if (upperChar == 8222) {
                        charIndex[1] = (short) j;
                    } else if (upperChar == 8364) {
                        charIndex[2] = (short) j;
                    }
                    glyphX[j] = stream.readInt();
                    glyphY[j] = stream.readInt();
                    glyphWidth[j] = (short) stream.readInt();
                }
            } catch (NullPointerException npe) {
            }
        } catch (IOException ioe) {
        } finally {
            try {
                stream.close();
            } catch (Exception ex) {
            }
        }
        // The space width is half the advance of the 'A' glyph (code 65).
        spaceWidth = glyphWidth[charIndex[65]] / 2;
        System.gc();
    }

    /* Set how many visible lines the current layout allows. */
    public static void setVisibleLines(int lines) {
        // listHeight is recomputed from the screen here, but maxLines ends up equal to the
        // argument.
        listHeight = height - ScreenController.contentHeight - lineHeight;
        maxLines = listHeight / lineHeight;
        maxLines = lines;
    }

    /* Recalculate layout metrics after size changes. */
    private static void updateLayout() {
        // One line height is reserved besides the content area; for example, height 320,
        // contentHeight 40 and lineHeight 16 give listHeight 264 and maxLines 16.
        listHeight = height - ScreenController.contentHeight - lineHeight;
        maxLines = listHeight / lineHeight;
    }

    /* Layout a string by ID using a wrap width and max lines. */
    public static int layoutId(int id, int width, int maxLines) {
        return layoutText(getString(id), width, maxLines);
    }

    /* Layout the given text and store the resulting lines for later painting. */
    public static int layoutText(String text, int wrapWidth, int maxLines) {
        // Switches to whole-page mode, and paintAll then shows linesPerPage lines per page.
        mode = 0;
        lineCount = wrapText(null, text, wrapWidth);
        linesPerPage = lineCount;
        if (lineCount > maxLines) {
            linesPerPage = maxLines;
            scroll = 0;
            lastIndex = (lineCount - 1) / maxLines;
        } else {
            scroll = -1;
            lastIndex = -1;
        }
        lines = new String[lineCount];
        wrapText(lines, text, wrapWidth);
        return lineCount;
    }

    /* Append wrapped text to the existing layout and update paging state. */
    public static int appendText(String text, int wrapWidth, int maxLines) {
        // maxLines is clamped to at least 1, so the page division below never divides by zero.
        if (maxLines <= 0) {
            maxLines = 1;
        }
        int addCount = wrapText(null, text, wrapWidth);
        String[] newLines = new String[lineCount + addCount];
        // Earlier lines are kept in order, and the new text's lines are placed after them; reset
        // and setGroup empty the array by setting lineCount to 0.
        if (lineCount != 0) {
            System.arraycopy(lines, 0, newLines, 0, lineCount);
        }
        lines = newLines;
        String[] chunk = new String[addCount];
        wrapText(chunk, text, wrapWidth);
        System.arraycopy(chunk, 0, lines, lineCount, addCount);
        lineCount += addCount;
        linesPerPage = lineCount;
        if (lineCount > maxLines) {
            linesPerPage = maxLines;
            scroll = 0;
            lastIndex = (lineCount - 1) / maxLines;
        } else {
            scroll = -1;
            lastIndex = -1;
        }
        // Returns only the number of lines added, which addItem and setGroup store as that item's
        // line count.
        return addCount;
    }

    /* Reset the paging state for a new list. */
    public static void reset(int top, int gap, int mode) {
        TextLayout.top = top;
        lineGap = gap;
        lineCount = 0;
        itemCount = 0;
        // The item arrays start with one slot and addItem grows them one slot at a time.
        itemLines = new int[1];
        itemFlags = new int[1];
        dirty = true;
        lastIndex = 0;
        updateLayout();
        visibleCount = 0;
        TextLayout.mode = mode;
    }

    /* Add a new item to the current list and update scroll/paging state. */
    public static int addItem(String text, int flags) {
        // When the arrays are full they grow to exactly itemCount+1, so the loops below that run
        // to itemLines.length cover every item, the new one included.
        if (itemLines.length <= itemCount) {
            int[] lines = new int[itemCount + 1];
            System.arraycopy(itemLines, 0, lines, 0, itemCount);
            itemLines = lines;
            lines = new int[itemCount + 1];
            System.arraycopy(itemFlags, 0, lines, 0, itemCount);
            itemFlags = lines;
        }
        itemLines[itemCount] = appendText(text, wrapWidth, maxLines);
        itemFlags[itemCount] = flags;
        if ((flags & 64) != 0) {
            // A header's extra lines come out of the scroll budget: a 3-line header lowers
            // maxLines by 2.
            maxLines -= itemLines[itemCount] - 1;
        }
        lastIndex = 0;
        visibleCount = 0;
        int acc = 0;
        if (mode == 3 || mode == 1) {
            // visibleCount counts the items with no flags, and lastIndex counts how many of those
            // items in turn find the running line total already above maxLines (x -= -1 adds one).
            for (int i = 0; i < itemLines.length; i++) {
                if (itemFlags[i] == 0) {
                    visibleCount -= -1;
                    acc += itemLines[i];
                }
                if (acc > maxLines) {
                    lastIndex -= -1;
                }
            }
        }
        // If nothing overflows, the list fits and scrolling is turned off.
        if (lastIndex == 0) {
            lastIndex = -1;
            scroll = -1;
        }
        return ++itemCount;
    }

    /* Populate a list group and precompute visible scroll state. */
    public static void setGroup(int group, int top, int gap) {
        groupId = group;
        TextLayout.top = top;
        lineGap = gap;
        updateLayout();
        // Rebuilds the list from the group's item table, and the old lines are discarded because
        // lineCount is reset before the appends.
        itemLines = new int[ItemTable.getCount(group)];
        itemFlags = new int[itemLines.length];
        itemCount = ItemTable.getCount(group);
        dirty = true;
        int acc = 0;
        lineCount = 0;
        mode = 3;
        for (int idx = 0; idx < itemCount; idx++) {
            itemFlags[idx] = 0;
            if (ItemTable.hasFlag(1, groupId, idx)) {
                itemFlags[idx] |= 128;
            }
            // Item string ids come from the table's entries after its first two; ids 30/31 and
            // 113/114 are picked from saved progress flags, and 213 is replaced by a runtime text
            // id.
            int id = ItemTable.getIndex(ItemTable.TABLE[group][idx + 2]);
            if (id == 30 || id == 31) {
                if (SaveManager.progress.visible) {
                    id = 30;
                } else {
                    id = 31;
                }
            } else if (id == 113 || id == 114) {
                if (SaveManager.progress.dirty) {
                    id = 113;
                } else {
                    id = 114;
                }
            } else if (id == 213) {
                id = BIGPoolMIDP1.dynamicTextId;
            }
            itemLines[idx] = appendText(getString(id), wrapWidth, maxLines);
            if (ItemTable.hasFlag(2, groupId, idx)) {
                itemFlags[idx] |= 64;
                maxLines -= itemLines[idx] - 1;
            }
        }
        lastIndex = 0;
        visibleCount = 0;
        scroll = 0;
        // mode is always 3 at this point, so the overflow count always runs here.
        if (mode == 3) {
            for (int idx = 0; idx < itemLines.length; idx++) {
                if (itemFlags[idx] == 0) {
                    visibleCount -= -1;
                    acc += itemLines[idx];
                }
                if (acc > maxLines) {
                    lastIndex -= -1;
                }
            }
        }
        if (lastIndex == 0) {
            lastIndex = -1;
            scroll = -1;
        }
    }

    /* Paint menu items and scroll markers. */
    public static void paintItems(Graphics g, int selected) {
        // Items from scrollOffset+1 onward are drawn (item-1 >= scrollOffset), and header items
        // are drawn whatever the scroll position.
        int scrollOffset = 0;
        if (scroll != -1) {
            scrollOffset = scroll;
        }
        int wLocal = 0;
        int line = top;
        int lineNo = 0;
        int scrollMode = getScrollMarker();
        // k is the index in lines of the current item's first line, and it advances for every
        // item, drawn or not.
        int k = 0;
        for (int item = 0; item < itemCount; item++) {
            if ((itemFlags[item] & 64) != 0) {
                int l = 0;
                while (l < itemLines[item]) {
                    // Header lines are centred at the top row, independent of the running line
                    // position.
                    drawText(g, lines[item + l], ScreenController.screenWidth >> 1, top + l * lineHeight, 1);
                    l++;
                }
                line += l * lineHeight + lineGap;
            } else if (item - 1 >= scrollOffset) {
                if ((itemFlags[item] & 128) == 0) {
                    // Drawing stops at the first item that would go past the maxLines budget, so a
                    // partly visible item is never shown.
                    if (lineNo + itemLines[item] > maxLines) {
                        break;
                    }
                    // Only the selected item, and only while dirty is set, uses the selected-font
                    // image, which is switched off again after its lines.
                    if (item == selected && dirty) {
                        setSelected(true);
                    }
                    for (int m = 0; m < itemLines[item]; m++) {
                        wLocal = textWidth(lines[k + m]);
                        drawChars(g, lines[k + m].toCharArray(), wLocal, ScreenController.screenWidth >> 1, line, 1);
                        line += lineHeight;
                        lineNo++;
                    }
                    setSelected(false);
                }
                // lastDrawn also moves past hidden (128) items that fall in the visible range.
                lastDrawn = item;
            }
            k += itemLines[item];
        }
        int centerX = width >> 1;
        // The up arrow is drawn above the content area when the marker is 1 or 2, and the down
        // arrow is drawn just below the last line drawn when it is 0 or 1.
        if ((scrollMode == 1 || scrollMode == 2) & true) {
            Game.drawArrow(g, centerX, ScreenController.contentHeight - Game.arrowSize - 1, 2, Game.arrowSize, 16777184);
        }
        if (scrollMode == 0 || scrollMode == 1) {
            Game.drawArrow(g, centerX, line + Game.arrowSize + 1, 4, Game.arrowSize, 16777184);
        }
    }

    /* Change the paging mode used by the list. */
    public static void setMode(int mode) {
        TextLayout.mode = mode;
    }

    public static void setDirty(boolean dirty) {
        TextLayout.dirty = dirty;
    }

    /* Scroll up within the current list. */
    public static void selectPrevious() {
        // Does nothing unless scrolling is active with a bound above zero, and clamps at 0.
        if (lastIndex <= 0) {
            return;
        }
        scroll -= 1;
        if (scroll < 0) {
            scroll = lastIndex == -1 ? -1 : 0;
        }
    }

    /* Scroll down within the current list. */
    public static void selectNext() {
        if (lastIndex <= 0) {
            return;
        }
        // Moves one step and clamps at lastIndex.
        scroll++;
        if (scroll > lastIndex) {
            scroll = lastIndex;
        }
    }

    /* Move focus back to a previous item, skipping hidden rows when required. */
    public static void moveBack(int target) {
        if (lastIndex == -1) {
            return;
        }
        // In list mode 3 the scroll moves back only when the target is at or above the first shown
        // item, and it keeps stepping back past hidden (128) rows so the first shown item is a
        // visible one.
        if (mode == 3) {
            if (target <= scroll) {
                do {
                    scroll -= 1;
                } while ((itemFlags[scroll + 1] & 128) != 0);
            }
        } else {
            scroll -= 1;
        }
        if (scroll < 0) {
            scroll = 0;
        }
    }

    /* Move the selection forward to a target index in the current list. */
    public static void moveSelection(int target) {
        if (lastIndex == -1) {
            return;
        }
        // In mode 1 the target is always the item just after the last one painted.
        if (mode == 1) {
            target = lastDrawn + 1;
        }
        if (mode == 3 || mode == 1) {
            int stopAt = -1;
            int acc = 0;
            int roomLeft = 0;
            // Starting at the first shown item (scroll+1), the lines of plain items are summed
            // while they fit; items with any flag are skipped, and the first item that does not
            // fit records its line count and the room left.
            int idx = scroll + 1;
            while (idx < itemLines.length) {
                if (itemFlags[idx] != 0) {
                    idx++;
                } else if (acc + itemLines[idx] <= maxLines) {
                    acc += itemLines[idx];
                    idx++;
                } else {
                    stopAt = itemLines[idx];
                    roomLeft = maxLines - acc;
                    break;
                }
            }
            // If the target is that first non-fitting item, the view scrolls forward, freeing each
            // plain item's lines, until the room covers it. For example, maxLines 4 and shown
            // items of 2, 2 and 3 lines: room goes 0, then 2, then 4, so scroll advances by 2.
            if (target == idx) {
                while (roomLeft < stopAt) {
                    if (itemFlags[scroll + 1] == 0) {
                        roomLeft += itemLines[scroll + 1];
                    }
                    scroll += 1;
                }
                // Reaching the last counted item pins lastIndex to the current scroll; otherwise a
                // scroll that has caught up with lastIndex pushes the bound forward by one.
                if (target == visibleCount) {
                    lastIndex = scroll;
                } else if (lastIndex == scroll) {
                    lastIndex = lastIndex + 1;
                }
            }
        } else {
            scroll += 1;
            if (scroll > lastIndex) {
                scroll = lastIndex;
            }
        }
        if (scroll < 0) {
            scroll = 0;
        }
    }

    /* Determine which scroll markers should be displayed. */
    public static int getScrollMarker() {
        // Marker values: -1 means no arrows, 0 is the top with only a down arrow, 1 is the middle
        // with both arrows, and 2 is the end with only an up arrow. List modes decide the end from
        // the last painted item, and page modes decide it from scroll against lastIndex.
        if (mode == 1 || mode == 3) {
            if (scroll == -1) {
                return -1;
            }
            if (scroll == 0) {
                return 0;
            }
            if (scroll > 0 && lastDrawn < itemCount - 1) {
                return 1;
            }
            if (lastDrawn == itemCount - 1) {
                return 2;
            }
            return -1;
        }
        if (scroll == -1) {
            return -1;
        }
        if (scroll == 0) {
            return 0;
        }
        if (scroll > 0 && scroll < lastIndex) {
            return 1;
        }
        if (scroll == lastIndex) {
            return 2;
        }
        return -1;
    }

    /* Paint all lines for the current layout using the scroll mode rules. */
    public static void paintAll(Graphics g, int top) {
        int scrollOffset = 0;
        int x = 0;
        if (scroll != -1) {
            if (mode == 0) {
                scrollOffset = scroll * linesPerPage;
            } else if (mode == 1) {
                scrollOffset = scroll;
            }
        }
        int marker = getScrollMarker();
        int centerX;
        int baseTop;
        if (marker == 2 || marker == 1) {
            centerX = width >> 1;
            baseTop = top - x - Game.arrowSize - 1;
            Game.drawArrow(g, centerX, baseTop, 2, Game.arrowSize, 16777184);
        }
        int idx2 = scrollOffset;
        // At most one page is drawn, stopping early at the end of the lines; each line is centred
        // on the screen and moves down one lineHeight.
        for (int i = 0; i < linesPerPage && idx2 < lineCount; i++) {
            char[] ch = lines[idx2].toCharArray();
            centerX = ch.length;
            drawWrapped(g, lines[idx2], ScreenController.screenWidth >> 1, top, width, 1);
            top += lineHeight;
            idx2++;
        }
        if (marker == 0 || marker == 1) {
            centerX = width >> 1;
            baseTop = top + x + Game.arrowSize + 1;
            Game.drawArrow(g, centerX, baseTop, 4, Game.arrowSize, 16777184);
        }
    }

    /* Set the bottom-left and bottom-right icon labels. */
    public static void setIcons(int left, int right) {
        // The height is refreshed only when the labels actually change.
        if (left == leftIcon && right == rightIcon) {
            return;
        }
        height = ScreenController.screenHeight;
        leftIcon = left;
        rightIcon = right;
    }

    /* Decode and return a string entry by index. */
    public static final String getString(int index) {
        try {
            // Each entry is a slice of the packed store, decoded as UTF-8; any failure, such as a
            // bad index or an empty table, gives the empty string.
            byte[] tmp = new byte[stringLengths[index]];
            System.arraycopy(stringData, stringOffsets[index], tmp, 0, stringLengths[index]);
            return new String(tmp, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    /* Format a message template with numeric and string arguments. */
    public static final String formatArgs(int templateId, int[] args) {
        try {
            String id = getString(templateId);
            StringBuffer buffer = new StringBuffer(0);
            int pos = 0;
            int cursor = 0;
            int idx = 0;
            if (args.length > 0) {
                // Placeholders start with '$' (code 36) and use one digit: "$n" inserts args[n] as
                // a decimal number, and "$Sn" inserts the string whose id is args[n].
                while ((cursor = id.indexOf(36, cursor)) != -1) {
                    if (cursor > 0) {
                        buffer.append(id.substring(idx, cursor));
                    }
                    // For example, "Score $0 of $1" with args {5, 10} copies "Score ", inserts 5,
                    // copies " of " and inserts 10, giving "Score 5 of 10".
                    if (id.charAt(cursor + 1) == 'S') {
                        int charsIndex = Integer.parseInt(id.substring(cursor + 2, cursor + 3));
                        buffer.append(getString(args[charsIndex]));
                        idx = pos = cursor + 3;
                        cursor += 3;
                    } else {
                        buffer.append(Integer.toString(args[Integer.parseInt(id.substring(cursor + 1, cursor + 2))]));
                        idx = pos = cursor + 2;
                        cursor += 2;
                    }
                }
                // The text after the last placeholder is copied at the end. With an empty args
                // array nothing is appended, so the result is the empty string.
                if (pos < id.length()) {
                    buffer.append(id.substring(pos));
                }
            }
            return buffer.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Only "$Sn" placeholders are replaced, by params[n]; any other '$' becomes the start of the
     * next copied segment, so "a$b" comes out unchanged.
     */
    public static final String formatStrings(int templateId, String[] params) {
        try {
            String id = getString(templateId);
            StringBuffer buffer = new StringBuffer(0);
            int pos = 0;
            int cursor = 0;
            int idx = 0;
            if (params.length > 0) {
                while ((cursor = id.indexOf(36, cursor)) != -1) {
                    if (cursor > 0) {
                        buffer.append(id.substring(idx, cursor));
                    }
                    if (id.charAt(cursor + 1) == 'S') {
                        int paramIdx = Integer.parseInt(id.substring(cursor + 2, cursor + 3));
                        buffer.append(params[paramIdx]);
                        idx = pos = cursor + 3;
                        cursor += 3;
                    } else {
                        idx = pos = cursor;
                        cursor += 1;
                    }
                }
                if (pos < id.length()) {
                    buffer.append(id.substring(pos));
                }
            }
            return buffer.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /* Map a character to its font lookup code, or -1 if the font has no glyph for it. */
    private static int glyphIndex(char ch) {
        // Space, and the special characters below, pass through for the width and break rules;
        // other characters are kept only if they are at most 255 and have a glyph record.
        if (ch == ' ' || ch == -2) {
            return 32;
        }
        if (ch == 160 || ch == 10 || ch == 130 || ch == 8203 || ch == 8220 || ch == 8222 || ch == 8364 || ch == 173) {
            return ch;
        }
        if (ch > 255) {
            return -1;
        }
        if (charIndex[ch] == -1) {
            return -1;
        }
        return ch;
    }

    /* Return the width of a single character. */
    public static int charWidth(char ch) {
        // Space and no-break space use the space width, and zero-width characters, newline, 130
        // and the soft hyphen take no width.
        if (ch == -2 || ch == ' ' || ch == 160) {
            return spaceWidth;
        }
        if (ch == 8203 || ch == 10 || ch == 130 || ch == 173) {
            return 0;
        }
        int idx = 0;
        if (ch == 8220) {
            idx = 0;
        } else if (ch == 8222) {
            idx = 1;
        } else if (ch == 8364) {
            idx = 2;
        } else {
            idx = ch;
        }
        // A character with no glyph, or a code above 255 not listed above, fails the table lookup
        // here and measures 0.
        try {
            return glyphWidth[charIndex[idx]];
        } catch (Exception ex) {
        }
        return 0;
    }

    /* Sum the widths of an array of characters. */
    public static int textWidth(char[] chars, int len) {
        int w = 0;
        for (int i = 0; i < len; i++) {
            w += charWidth(chars[i]);
        }
        return w;
    }

    /* Compute the pixel width of a string. */
    public static int textWidth(String text) {
        if (text == null) {
            return 0;
        }
        return textWidth(text.toCharArray(), text.length());
    }

    /* Return the cached pixel width of a string entry. */
    public static int getStringId(int index) {
        // Returns the width cached by loadData for string index, not an id.
        return stringIds[index];
    }

    /* Wrap text into a cached line array. */
    private static int splitText(String text, int wrapWidth) {
        int count = wrapText(null, text, wrapWidth);
        // lineParts is a shared buffer that each call replaces, so it must be read before the next
        // split.
        lineParts = new String[count];
        return wrapText(lineParts, text, wrapWidth);
    }

    /* Count lines for a string given a wrap width. */
    public static int countLines(int stringId, int wrapWidth) {
        // Only counts lines; nothing is stored.
        return wrapText(null, getString(stringId), wrapWidth);
    }

    /* Toggle the selected-font image for drawing. */
    public static void setSelected(boolean selected) {
        useSelected = selected;
    }

    /* Paint status icons and clear selection state. */
    public static void paint(Graphics g) {
        if (!loaded) {
            return;
        }
        // Left label 1 is special: it is drawn bottom-centred (flags 33 = 32|1), and the right
        // label is not drawn.
        if (leftIcon == 1) {
            drawStringById(g, leftIcon, width >> 1, height, 33);
            setSelected(false);
            return;
        }
        g.getClipX();
        g.getClipY();
        g.getClipWidth();
        g.getClipHeight();
        if (leftIcon != -1) {
            // Flags 36 align the left label to the bottom, and bit 4 has no horizontal effect, so
            // it stays left-anchored; flags 40 align the right label to the bottom and right.
            drawStringById(g, leftIcon, 1, height - 1, 36);
        }
        if (rightIcon != -1) {
            drawStringById(g, rightIcon, width - 1, height - 1, 40);
        }
    }

    /* Draw a character buffer with clipping and alignment flags. */
    public static int drawChars(Graphics g, char[] chars, int textWidth, int x, int y, int flags) {
        int prevClipY = g.getClipY();
        int prevClipW = g.getClipWidth();
        int prevClipH = g.getClipHeight();
        int textWidthToUse = textWidth;
        // Bit 1 centres on x and bit 8 right-aligns, both using the width passed in; bit 2 centres
        // vertically on y and bit 32 puts the line's bottom at y.
        if ((flags & 1) != 0) {
            x -= textWidthToUse / 2;
        } else if ((flags & 8) != 0) {
            x -= textWidthToUse;
        }
        y += 0;
        if ((flags & 2) != 0) {
            y -= lineHeight / 2;
        } else if ((flags & 32) != 0) {
            y -= lineHeight;
        }
        // A text made only of a line break draws nothing and moves the graphics origin by one
        // space width.
        if (chars.length == 1 && (chars[0] == '\r' || chars[0] == '\n')) {
            g.translate(spaceWidth, 0);
            return 1;
        }
        // The vertical clip is the line's row, clamped to the caller's clip; for example, clip y 0
        // height 100, a line at 90 and lineHeight 16 give clip height 10.
        int clipH = lineHeight;
        int clipY = y;
        if (y + clipH > prevClipY + prevClipH) {
            clipH = prevClipY + prevClipH - y;
        } else if (y < prevClipY) {
            clipY = prevClipY;
            clipH = y + clipH - prevClipY;
        }
        if (clipH < 0) {
            clipH = 0;
        }
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (ch == -2 || ch == ' ' || ch == 160) {
                x += spaceWidth;
            } else {
                if (ch == 8203 || ch == 10) {
                    continue;
                }
                int draw;
                if (ch == 8220) {
                    draw = 0;
                } else if (ch == 8222) {
                    draw = 1;
                } else if (ch == 8364) {
                    draw = 2;
                } else {
                    draw = ch;
                }
                // Each glyph is drawn by clipping to its cell and drawing the whole font image
                // offset so the glyph lands at x; anchor 20 is TOP|LEFT in MIDP.
                if (draw < 255 && charIndex[draw] != -1) {
                    int gx = glyphX[charIndex[draw]];
                    int gy = glyphY[charIndex[draw]];
                    g.setClip(x, clipY, glyphWidth[charIndex[draw]], clipH);
                    if (useSelected) {
                        g.drawImage(selectedFontImage, x - gx, y - gy, 20);
                    } else {
                        g.drawImage(fontImage, x - gx, y - gy, 20);
                    }
                    x += glyphWidth[charIndex[draw]];
                }
            }
        }
        // The clip is reset afterwards, keeping the saved width and height.
        g.setClip(0, 0, prevClipW, prevClipH);
        return 1;
    }

    /* Draw a string by id with layout flags. */
    public static int drawStringById(Graphics g, int id, int x, int y, int flags) {
        return drawStringIdFlags(g, id, x, y, 0, flags);
    }

    /* Draw a string by id with default flags. */
    public static int drawStringIdSimple(Graphics g, int id, int x, int y) {
        return drawStringIdFlags(g, id, x, y, 0, 0);
    }

    /* Format and draw a string by id with requested flags. */
    private static int drawFormattedIdFlags(Graphics g, int id, int x, int y, int wrapWidth, int flags, int[] args) {
        String text = getString(id);
        StringBuffer out = new StringBuffer(0);
        int pos = 0;
        int texti = 0;

        // Uses the same '$' placeholder rules as formatArgs, then draws the result; with no args
        // the raw string is drawn through drawStringIdFlags.
        if (args.length > 0) {
            while ((texti = text.indexOf(36, texti)) != -1) {
                if (texti > 0) {
                    out.append(text.substring(pos, texti));
                }
                if (text.charAt(texti + 1) == 'S') {
                    int sIndex = Integer.parseInt(text.substring(texti + 2, texti + 3));
                    pos = texti + 3;
                    out.append(getString(args[sIndex]));
                    texti += 3;
                } else {
                    int nIndex = Integer.parseInt(text.substring(texti + 1, texti + 2));
                    pos = texti + 2;
                    out.append(Integer.toString(args[nIndex]));
                    texti += 2;
                }
            }
            if (pos < text.length()) {
                out.append(text.substring(pos));
            }
            return drawWrapped(g, out.toString(), x, y, wrapWidth, flags);
        }
        return drawStringIdFlags(g, id, x, y, wrapWidth, flags);
    }

    public static int drawFormattedArgs(Graphics g, int id, int x, int y, int flags, int[] args) {
        return drawFormattedIdFlags(g, id, x, y, 0, flags, args);
    }

    public static int drawStringIdFlags(Graphics g, int id, int x, int y, int wrapWidth, int flags) {
        // Ids above stringCount throw, while other invalid ids draw the empty string that
        // getString returns.
        if (id > stringCount) {
            throw new ArrayIndexOutOfBoundsException(id);
        }
        return drawWrapped(g, getString(id), x, y, wrapWidth, flags);
    }

    /* Draw text directly, using the default wrap width. */
    public static int drawText(Graphics g, String text, int x, int y, int flags) {
        return drawWrapped(g, text, x, y, -1, flags);
    }

    /* Render text to the graphics context, wrapping as needed. */
    private static int drawWrapped(Graphics g, String text, int x, int y, int wrapWidth, int flags) {
        int lineIndex = 0;
        if (wrapWidth <= 0) {
            wrapWidth = TextLayout.wrapWidth;
        }
        int textWidthToUse = textWidth(text);
        // Text wider than the wrap width is split with wrapText's default width, because -1 is
        // passed here whatever wrapWidth the caller gave.
        if (textWidthToUse > wrapWidth) {
            int lines = splitText(text, -1);
            // Flag 2 moves the block up by half its height, and flag 32 moves it so the last line
            // sits at y; each line then also gets drawChars' own alignment from the same flags.
            if ((flags & 2) != 0) {
                y -= lines * lineHeight >> 1;
            } else if ((flags & 32) != 0) {
                y -= (lines - 1) * lineHeight;
            }
            for (lineIndex = 0; lineIndex < lines; lineIndex++) {
                int w = textWidth(lineParts[lineIndex]);
                drawChars(g, lineParts[lineIndex].toCharArray(), w, x, y + lineIndex * lineHeight, flags);
            }
            // The selected font applies to one draw call only, so callers must set it again before
            // each selected item.
            useSelected = false;
            return lines;
        }
        int w = textWidth(text);
        drawChars(g, text.toCharArray(), w, x, y, flags);
        useSelected = false;
        return 1;
    }
}
