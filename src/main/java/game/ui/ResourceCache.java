/*
 * Builds PNG images at run time from an indexed resource table, paletted pixel data and a fixed
 * header template, and keeps them in the images array; packed resource files are read through a
 * four-slot cache keyed by path. Image ids are queued with pushState and loaded a batch at a time
 * by popState, while drawLoadingProgress shows how far the queue has drained. The same class also
 * holds shared helpers: multi-tap text entry, clipped image drawing, single-record RMS load and
 * save, 16.16 fixed-point maths and number formatting, a small postfix expression evaluator over
 * the read buffer, and a paged text box drawn with a BitmapFont. All state is static, so the write
 * buffer, read buffer, cache slots and paging fields are shared by every caller.
 */
package game.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class ResourceCache {
    /**
     * Key code of the last digit pressed in multi-tap entry; -1 means the next press starts a new
     * character instead of cycling the last one.
     */
    public static int lastKey = -1;
    /**
     * Position within the current key's character string; applyKeyChar advances it on repeated
     * presses and wraps it to 0.
     */
    public static int cursorIndex = -1;
    /**
     * Length limit applyKeyChar enforces: 10 in input mode 1, otherwise 15, and it is set again on
     * every key press.
     */
    public static int maxLength;
    /**
     * Entry mode: 2 takes characters from font string 14 plus the key, any other value uses string
     * 4 plus the key, and mode 1 always takes the last character with no cycling.
     */
    public static int inputMode = 2;
    public static int lastCharIndex = -1;

    public static StringBuffer[] keyLabels;

    public static StringBuffer pathBuffer;

    /**
     * When set, saveRecord skips the KeyInput.setSoftState call after a failed save.
     */
    public static boolean recordFailed = false;

    /**
     * Lookup table read by crc32; it must be assigned, for instance from buildCrcTable, before
     * buildPng runs.
     */
    public static int[] crcTable;

    /**
     * Template copied to the start of each generated PNG; buildPng overwrites width at offset 16,
     * height at 20 and the checksum at 29.
     */
    private static byte[] pngHeader;

    /**
     * Fixed bytes appended after the pixel data chunk to close every generated PNG.
     */
    private static byte[] pngTrailer;

    /**
     * Target and cursor for writeByte and writeInt; buildPng points it at the PNG being assembled
     * and clears it when done.
     */
    private static byte[] writeBuf;
    private static int writePos;
    /**
     * Source and cursor for readUnsignedByte, readUnsignedShort2 and runScript; callers set it
     * with setReadBuffer.
     */
    private static byte[] readBuf;
    private static int readPos;

    public static int margin = 4;

    /**
     * Text box geometry set by the start methods: originX already includes the left margin, and
     * contentWidth leaves room for images[3] on the right.
     */
    public static int originX;
    public static int originY;
    public static int contentWidth;
    public static int contentHeight;

    private static int highlightColor;

    /**
     * Queue of image ids waiting to be loaded; stackTop is the index of the last pushed id and -1
     * when empty.
     */
    public static int[] stack;
    public static int stackTop;

    /**
     * Page layout from the font's wrap call: entry 0 is the page count and entry 1 + 2 * page is
     * the offset where that page starts.
     */
    private static int[] pageStarts;
    /**
     * 0 when the text box shows textBuffer, 1 when it shows the font's indexed string pageBytes.
     */
    private static int mode;

    /**
     * Font of the active text box; null turns scrollPage and drawPaging into no-ops.
     */
    public static BitmapFont renderer;

    /**
     * 1 while the text box is on its last page (or has only one), which stops forward scrolling
     * and hides images[3].
     */
    public static int singlePage;

    private static int scrollOffset;

    private static int pageIndex;

    /**
     * When true, backward scrolling and both page indicators are disabled; the public start
     * methods always pass false.
     */
    public static boolean circular;

    private static int pageBytes;
    private static StringBuffer textBuffer;

    /**
     * Number of text rows per page, not a pixel height; it is swapped into BitmapFont.maxRows
     * while scrolling or drawing.
     */
    private static int rowHeight;

    /**
     * Built images by id, filled lazily by loadImage; palettes is the page array of the
     * "/res.pal0" cache slot, held separately so it survives slot release.
     */
    public static Image[] images;
    public static byte[][] palettes;

    /**
     * Two ints per image from "/res.inf", read on first use: packed file, palette and format
     * fields, then width and height.
     */
    private static int[] imageIndex;
    /**
     * Queue length recorded at the last push; drawLoadingProgress uses it as the total, and it
     * drops to 0 when the queue empties.
     */
    public static int stackIndex;

    /**
     * Operand stack for runScript; its 20 entries bound expression depth.
     */
    public static int[] vmStack;

    /**
     * Queues an image id for popState; when stackTop already sits on the last array index the id
     * is dropped silently. Example: after ten pushes stackTop and stackIndex are both 9.
     */
    public static void pushState(int i) {
        if (ResourceCache.stackTop == ResourceCache.stack.length - 1)
            return;
        ResourceCache.stackTop++;
        ResourceCache.stackIndex = ResourceCache.stackTop;
        ResourceCache.stack[ResourceCache.stackTop] = i;
    }

    // Loads queued images, spending about 100 ms per call.
    public static void popState() {
        // Ids are taken from the top, so the last pushed loads first; the loop runs until 100 ms
        // have passed even when the queue is empty.
        long start = System.currentTimeMillis();
        do {
            if (ResourceCache.stackTop >= 0) {
                ResourceCache.getImage(ResourceCache.stack[ResourceCache.stackTop]);
                // Every cache slot is released after each image so packed image files do not stay
                // in memory; palettes keeps its own reference to its pages and is unaffected.
                ResourceCache.releaseAll();
                // Once the last id is taken stackIndex goes to 0, so drawProgressBar draws
                // nothing.
                if (--ResourceCache.stackTop < 0)
                    ResourceCache.stackIndex = 0;
            }
        } while (System.currentTimeMillis() - start < 100L);
    }

    /**
     * Total is stackIndex and done is how many ids have been popped since then; with stackIndex 9
     * and stackTop 5, four of nine are shown as done.
     */
    public static void drawLoadingProgress(Graphics graphics) {
        ResourceCache.drawProgressBar(graphics, ResourceCache.stackIndex, ResourceCache.stackIndex - ResourceCache.stackTop);
    }

    /**
     * Draws a bar 80% of the screen wide, centred and 15 pixels above the bottom, filled in
     * proportion to done/total; a non-positive total draws nothing. Example: width 240 gives
     * barWidth 192 and barX 24, and 3 of 4 fills 144 pixels.
     */
    public static void drawProgressBar(Graphics graphics, int total, int done) {
        if (total <= 0) {
            return;
        }
        int barWidth = GameScreen.screenWidth * 80 / 100;
        int barY = GameScreen.screenHeight - 15;
        int barX = GameScreen.screenWidth - barWidth >> 1;
        int fillWidth = barWidth * done / total;
        graphics.setColor(0);
        graphics.fillRect(barX - 2, barY, barWidth + 3, 6);
        graphics.setColor(ResourceCache.highlightColor);
        graphics.drawRect(barX - 2, barY, barWidth + 3, 6);
        // The label is font string 464, centred above the bar, and shown only when options[2] is
        // non-zero.
        if (GameScreen.font != null && GameScreen.options[2] != 0) {
            GameScreen.font.draw(graphics, (GameScreen.screenWidth >> 1) - (GameScreen.font.measureString(464) >> 1), barY - GameScreen.font.lineHeight - 1, 464);
        }
        for (int x = barX; x < barX + fillWidth; x++) {
            // Each column's colour brightens with its x coordinate, every component capped at 255,
            // giving a horizontal gradient.
            graphics.setColor(Math.min(100 + x, 255), Math.min(21 + x, 255), Math.min(15 + x, 255));
            graphics.drawLine(x, barY + 2, x, barY + 4);
        }
    }

    /**
     * Creates four empty slots and an eight-entry history of touched slots; the history starts as
     * all zeros, so slot 0 counts as heavily used until eight touches have happened.
     */
    private static void initCaches() {
        cacheKeys = new StringBuffer[4];
        cachePageCounts = new int[cacheKeys.length];
        cacheOffsets = new int[cacheKeys.length][];
        cachePages = new byte[cacheKeys.length][][];
        recentUse = new int[8];
        useCounts = new int[cacheKeys.length];
        for (int i = 0; i < cacheKeys.length; i++) {
            cacheKeys[i] = new StringBuffer();
        }

        for (int i = 0; i < recentUse.length; i++) {
            recentUse[i] = 0;
        }

    }

    /**
     * Returns the slot whose key equals the path exactly, or -1; released slots have an empty key
     * and match nothing but an empty path.
     */
    private static int findCache(String s) {
        for (int i = 0; i < cacheKeys.length; i++) {
            if (s.compareTo(cacheKeys[i].toString()) == 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Shifts the history right, dropping the oldest entry, and records slot i as the newest.
     */
    private static void touchCache(int i) {
        for (int j = 7; j > 0; j--) {
            recentUse[j] = recentUse[j - 1];
        }

        recentUse[0] = i;
    }

    /**
     * Returns the slot holding the path, loading the file when absent. Format read here: an int
     * page count, that many int offsets, then per page an int size followed by that many bytes. A
     * hit updates the history; a fresh load does not.
     */
    private static int loadCache(String s) {
        if (cacheKeys == null) {
            initCaches();
        }
        int i = -1;
        if ((i = findCache(s)) != -1) {
            touchCache(i);
            return i;
        }
        // A free slot is one with an empty key; the first one found is used.
        for (int j = 0; j < cacheKeys.length; j++) {
            if (cacheKeys[j].length() != 0) {
                continue;
            }
            i = j;
            break;
        }

        if (i == -1) {
            for (int j = 0; j < cacheKeys.length; j++) {
                useCounts[j] = 0;
            }

            // Counts how often each slot appears in the last eight touches.
            for (int j = 0; j < 8; j++) {
                useCounts[recentUse[j]]++;
            }

            // evict the least recently used slot
            for (int j = 8, k = 0; k < cacheKeys.length; k++) {
                // Equal counts also pass, so ties go to the highest index. Example: history
                // [2,2,1,0,0,0,0,0] gives counts [5,1,2,0], and slot 3 is reused.
                if (useCounts[k] > j) {
                    continue;
                }
                j = useCounts[k];
                i = k;
            }

        }
        releaseCache(i);
        InputStream inputstream = null;
        DataInputStream datainputstream = null;
        // The key is set before reading so findCache can locate the slot once loading finishes.
        cacheKeys[i].setLength(0);
        cacheKeys[i].append(s);
        try {
            inputstream = GameScreen.app.getClass().getResourceAsStream(s);
            datainputstream = new DataInputStream(inputstream);
            cachePageCounts[i] = datainputstream.readInt();
            cacheOffsets[i] = new int[cachePageCounts[i]];
            for (int j = 0; j < cachePageCounts[i]; j++) {
                // Each stored offset is reduced by the header bytes consumed before it: 4 for the
                // first, 8 for the second, and so on.
                cacheOffsets[i][j] = datainputstream.readInt() - (4 + (j << 2));
            }

            cachePages[i] = new byte[cachePageCounts[i]][];
            for (int j = 0; j < cachePageCounts[i]; j++) {
                int size;
                // Pages with a size of zero or less get a one-byte placeholder instead of null.
                if ((size = datainputstream.readInt()) > 0) {
                    cachePages[i][j] = new byte[size];
                    // read until the page is full or the stream ends
                    int offset = 0;
                    for (int count = 1; offset < cachePages[i][j].length && count > 0; count = inputstream.read(cachePages[i][j], offset, cachePages[i][j].length - offset), offset += count) {
                    }
                } else {
                    cachePages[i][j] = new byte[1];
                }
            }

        } catch (Exception exception) {
            // A read failure empties the slot, so its key no longer matches and a later call loads
            // the file again.
            releaseCache(i);
        }
        // Both streams are closed in separate attempts so a failure closing one does not skip the
        // other.
        for (int j = 0; j < 2; j++) {
            try {
                switch (j) {
                    case 0: // '\0'
                        if (inputstream != null) {
                            inputstream.close();
                            inputstream = null;
                        }
                        break;

                    case 1: // '\001'
                        if (datainputstream != null) {
                            datainputstream.close();
                            datainputstream = null;
                        }
                        break;
                }
            } catch (Exception exception) {
            }
        }

        return i;
    }

    /**
     * Ensures the file is cached, then finds the slot again by path and returns the cached page
     * array itself, not a copy, so changes to it affect the cache.
     */
    public static byte[] loadBytes(String s, int i) {
        ResourceCache.loadCache(s);
        int j = ResourceCache.findCache(s);
        if (cachePages[j][i] == null) {
            return null;
        } else {
            return cachePages[j][i];
        }
    }

    /**
     * Reads a big-endian short count and then that many shorts straight from the resource,
     * bypassing the cache. Any exception returns what was built so far: null if the count was not
     * read, else a partly filled array.
     */
    public static short[] readShortArray(String s) {
        InputStream inputstream = null;
        DataInputStream datainputstream = null;
        short values[] = null;
        try {
            inputstream = GameScreen.app.getClass().getResourceAsStream(s);
            datainputstream = new DataInputStream(inputstream);
            values = new short[datainputstream.readShort()];
            for (int j = 0; j < values.length; j++) {
                values[j] = datainputstream.readShort();
            }
        } catch (Exception exception) {
        }
        try {
            if (datainputstream != null) {
                datainputstream.close();
            }
        } catch (Exception exception) {
        }
        return values;
    }

    /**
     * Decodes cached page i as big-endian 16-bit values; an odd trailing byte is ignored. Example:
     * bytes 0x01 0x02 become 258.
     */
    public static short[] loadShortsFrom(String s, int i) {
        ResourceCache.loadCache(s);
        int j = ResourceCache.findCache(s);
        short values[] = new short[cachePages[j][i].length >> 1];
        for (int k = 0; k < values.length; k++) {
            values[k] = (short) ((short) (cachePages[j][i][k << 1] & 255) << 8 | (short) (cachePages[j][i][(k << 1) + 1] & 255));
        }

        return values;
    }

    /**
     * Clears the key and drops the page and offset arrays so they can be collected; the page count
     * entry keeps its old value.
     */
    private static void releaseCache(int i) {
        ResourceCache.cacheKeys[i].setLength(0);
        ResourceCache.cacheOffsets[i] = null;
        if (ResourceCache.cachePages[i] != null) {
            ResourceCache.cachePages[i] = (byte[][]) null;
        }
        System.gc();
    }

    private static void releaseAll() {
        for (int i = 0; i < 4; i++) {
            ResourceCache.releaseCache(i);
        }

    }

    /**
     * Four parallel arrays indexed by slot: path key, page count, adjusted offsets and page bytes.
     */
    public static StringBuffer[] cacheKeys;
    public static int[] cachePageCounts;
    public static int[][] cacheOffsets;
    public static byte[][][] cachePages;
    /**
     * Last eight slots touched, newest first; useCounts is scratch space for choosing a slot to
     * evict.
     */
    public static int[] recentUse;
    public static int[] useCounts;

    private static void setWriteBuffer(byte buffer[], int i) {
        writeBuf = buffer;
        writePos = i;
    }

    public static void setReadBuffer(byte buffer[], int i) {
        readBuf = buffer;
        readPos = i;
    }

    private static int getWritePos() {
        return writePos;
    }

    private static void writeByte(int i) {
        writeBuf[writePos++] = (byte) i;
    }

    public static int readUnsignedByte() {
        return readBuf[readPos++] & 0xff;
    }

    public static int readUnsignedShort2() {
        // Reads two bytes as a big-endian unsigned value from 0 to 65535.
        return (readBuf[readPos++] & 0xff) << 8 | readBuf[readPos++] & 0xff;
    }

    /**
     * Writes most significant byte first, the byte order PNG fields use.
     */
    private static void writeInt(int i) {
        writeBuf[writePos++] = (byte) (i >>> 24);
        writeBuf[writePos++] = (byte) (i >>> 16);
        writeBuf[writePos++] = (byte) (i >>> 8);
        writeBuf[writePos++] = (byte) i;
    }

    public static int getReadPos() {
        return readPos;
    }

    private static void resetWriteBuffer() {
        writeBuf = (byte[]) null;
        writePos = 0;
    }

    /**
     * Returns the cached image or builds it; any failure, including a missing index or an
     * undecodable PNG, returns null and leaves the slot empty so the next call tries again.
     */
    public static Image getImage(int i) {
        Image image = null;
        if (ResourceCache.images[i] != null) {
            return ResourceCache.images[i];
        }
        try {
            image = loadImage(i);
        } catch (Throwable throwable) {
        }
        return image;
    }

    private static Image loadImage(int i) throws Throwable {
        Image image = null;
        if (ResourceCache.images[i] != null) {
            return ResourceCache.images[i];
        }
        DataInputStream datainputstream = null;
        // The index is read once; an I/O error leaves it null or with zeros after the entries that
        // were read.
        if (ResourceCache.imageIndex == null) {
            try {
                InputStream inputstream = GameScreen.app.getClass().getResourceAsStream("/res.inf");
                // The file starts with an unsigned short entry count, followed by two ints per
                // entry.
                ResourceCache.imageIndex = new int[(datainputstream = new DataInputStream(inputstream)).readUnsignedShort() * 2];
                for (int j = 0; j < ResourceCache.imageIndex.length; j++) {
                    ResourceCache.imageIndex[j] = datainputstream.readInt();
                }

            } catch (IOException ioexception) {
                System.gc();
            }
            try {
                if (datainputstream != null) {
                    datainputstream.close();
                }
            } catch (IOException ioexception) {
            }
        }
        // The first int packs fields: bits 22-31 file index, 12-21 palette index, 8-11
        // packed-nibble flag, 4-7 raw-data flag.
        int info = ResourceCache.imageIndex[i << 1];
        int fileIndex = 0x3ff & info >> 22;
        int paletteIndex = 0x3ff & info >> 12;
        int packed = 0xf & info >> 8;
        int raw = 0xf & info >> 4;
        // The second int holds the width in its high 16 bits and the height in its low 16.
        int size = ResourceCache.imageIndex[(i << 1) + 1];
        int width = 0xffff & size >> 16;
        int height = 0xffff & size;
        byte palette[] = null;
        // All palettes are pages of one cached file, fetched once and kept in palettes.
        if (ResourceCache.palettes == null) {
            int paletteSlot = ResourceCache.loadCache(String.valueOf("/res.pal0"));
            ResourceCache.palettes = ResourceCache.cachePages[paletteSlot];
        }
        palette = ResourceCache.palettes[paletteIndex];
        ResourceCache.pathBuffer.setLength(0);
        ResourceCache.pathBuffer.append("/res.img");
        // Sixteen images share one file: fileIndex 37 reads page 5 of "/res.img2".
        ResourceCache.pathBuffer.append(fileIndex / 16);
        // A null PNG becomes an exception so images[i] stays empty.
        if ((image = ResourceCache.buildPng(width, height, ResourceCache.loadBytes(ResourceCache.pathBuffer.toString(), fileIndex % 16), palette, raw == 1, packed == 1)) == null) {
            throw new Exception();
        }
        ResourceCache.images[i] = image;
        return image;
    }

    /**
     * Builds the standard reflected CRC-32 table used for PNG chunk checksums, one entry per byte
     * value.
     */
    public static int[] buildCrcTable() {
        int table[] = new int[256];

        for (int j = 0; j < table.length; j++) {
            int i = j;
            for (int k = 8; --k >= 0;)
                if ((i & 1) != 0)
                    i = 0xedb88320 ^ i >>> 1;
                else
                    i >>>= 1;

            table[j] = i;
        }

        return table;
    }

    /**
     * CRC-32 of j bytes from offset i, starting from all ones and inverted at the end as PNG
     * requires.
     */
    private static int crc32(byte data[], int i, int j) {
        int k = -1;
        while (--j >= 0)
            k = ResourceCache.crcTable[(k ^ data[i++]) & 0xff] ^ k >>> 8;
        return k ^ 0xffffffff;
    }

    /**
     * Assembles a paletted PNG in memory and decodes it with Image.createImage. Non-raw data is
     * expanded to one byte per pixel with a filter byte per row and wrapped in an uncompressed
     * zlib stream; raw data is copied into the pixel chunk as given. Returns null when decoding
     * fails.
     */
    private static Image buildPng(int width, int height, byte data[], byte palette[], boolean rawData, boolean packedNibbles) {
        Image image = null;
        // Space for the palette, one filter byte plus width pixels per row, and 93 bytes of fixed
        // headers, chunk fields and trailer.
        byte png[] = new byte[palette.length + (width + 1) * height + 80 + 13];
        System.arraycopy(ResourceCache.pngHeader, 0, png, 0, ResourceCache.pngHeader.length);
        ResourceCache.setWriteBuffer(png, 16);
        ResourceCache.writeInt(width);
        ResourceCache.setWriteBuffer(png, 20);
        ResourceCache.writeInt(height);
        // The header checksum covers the 17 bytes from offset 12, so it can only be written after
        // width and height are patched in.
        ResourceCache.setWriteBuffer(png, 29);
        ResourceCache.writeInt(crc32(png, 12, 17));
        // Chunk CRCs cover type and data but not the length field, which is why k is taken after
        // this write.
        ResourceCache.writeInt(palette.length);
        int k = ResourceCache.getWritePos();
        // PLTE
        ResourceCache.writeInt(0x504c5445);
        for (int l = 0; l < palette.length; l++) {
            ResourceCache.writeByte(palette[l]);
        }

        ResourceCache.writeInt(crc32(png, k, ResourceCache.getWritePos() - k));
        // Length field of the one-byte transparency chunk.
        ResourceCache.writeInt(1);
        k = ResourceCache.getWritePos();
        // tRNS: palette entry 0 is transparent
        ResourceCache.writeInt(0x74524e53);
        ResourceCache.writeByte(0);
        ResourceCache.writeInt(crc32(png, k, ResourceCache.getWritePos() - k));
        int dataLength = (width + 1) * height;
        // In the stored case the chunk carries 2 zlib header bytes, 5 block header bytes and a
        // 4-byte checksum besides the pixels, the extra 11.
        ResourceCache.writeInt(rawData ? (dataLength = data.length) : dataLength + 11);
        k = ResourceCache.getWritePos();
        // IDAT
        ResourceCache.writeInt(0x49444154);
        if (!rawData) {
            // zlib header followed by a single stored deflate block
            ResourceCache.writeByte(120);
            ResourceCache.writeByte(218);
            // Block header byte 1 marks a final stored block; its LEN follows, low byte first.
            ResourceCache.writeByte(1);
            ResourceCache.writeByte((byte) (dataLength & 0xff));
            ResourceCache.writeByte((byte) (dataLength >>> 8 & 0xff));
            // Writes NLEN, the ones' complement of LEN: at each of these two writes the byte two
            // positions back is the matching LEN byte, low then high. Only 16 bits of length fit,
            // so (width+1)*height must stay at or below 65535.
            ResourceCache.writeByte((byte) ~png[ResourceCache.getWritePos() - 2]);
            ResourceCache.writeByte((byte) ~png[ResourceCache.getWritePos() - 2]);
        }
        int dataStart = ResourceCache.getWritePos();
        if (rawData) {
            for (int j2 = 0; j2 < data.length; j2++) {
                ResourceCache.writeByte(data[j2]);
            }

        } else {
            int src = 0;
            boolean highNibble = true;
            // highNibble is not reset per row, so packed rows follow each other without padding to
            // a byte boundary.
            for (int y = 0; y < height; y++) {
                // filter type: none
                ResourceCache.writeByte(0);
                for (int x = 0; x < width; x++) {
                    int pixel;
                    if (packedNibbles) {
                        // Two pixels per byte, high nibble first: byte 0x3A gives 3 then 10;
                        // masking with 0xf removes sign bits carried by the shift.
                        pixel = highNibble ? (int) data[src >> 1] >> 4 : data[src >> 1];
                        pixel &= 0xf;
                        highNibble = !highNibble;
                    } else {
                        pixel = data[src];
                    }
                    ++src;
                    ResourceCache.writeByte((byte) pixel);
                }

            }

            // Adler-32 checksum of the stored data
            int sumA = 1;
            int sumB = 0;
            for (int n = 0; n < dataLength; n++) {
                int nextA = sumA + (png[dataStart + n] & 0xff);
                int nextB = sumB + nextA;
                // Both sums are reduced modulo 65521 after every byte, so they never overflow.
                sumA = nextA % 65521;
                sumB = nextB % 65521;
            }

            // zlib stores the Adler-32 value big-endian with the second sum in the high half.
            ResourceCache.writeInt(sumB << 16 | sumA);
        }
        // This CRC covers the chunk type, zlib bytes, pixels and checksum written since k.
        ResourceCache.writeInt(crc32(png, k, ResourceCache.getWritePos() - k));
        for (int i2 = 0; i2 < ResourceCache.pngTrailer.length; i2++) {
            ResourceCache.writeByte(ResourceCache.pngTrailer[i2]);
        }

        // Clears the shared write buffer so it no longer keeps this PNG reachable.
        ResourceCache.resetWriteBuffer();
        try {
            image = Image.createImage(png, 0, png.length);
        } catch (Throwable throwable) {
        }
        System.gc();
        return image;
    }

    /**
     * Handles one frame of multi-tap entry: key mask 0x400000 deletes the last character, 0x800000
     * only ends the current character so the next press appends, and a digit key either cycles the
     * last character or appends a new one.
     */
    public static void handleKeyInput(StringBuffer stringbuffer) {
        if (KeyInput.isKeyHeld(0x400000) != 0) {
            if (stringbuffer.length() >= 1) {
                stringbuffer.setLength(stringbuffer.length() - 1);
            }
            ResourceCache.lastKey = -1;
            GameScreen.needsRepaint = true;
        }
        if (KeyInput.isKeyHeld(0x800000) != 0) {
            ResourceCache.lastKey = -1;
        }
        int i = 0;
        if ((i = KeyInput.getDigitKey()) != -1) {
            boolean flag = false;
            GameScreen.needsRepaint = true;
            if (ResourceCache.inputMode != 1) {
                // Pressing the same digit again means cycle; in input mode 1 lastKey is not
                // tracked, so every press appends.
                if (i == ResourceCache.lastKey) {
                    flag = true;
                }
                ResourceCache.lastCharIndex = 10;
                ResourceCache.lastKey = i;
            }
            ResourceCache.applyKeyChar(stringbuffer, i, flag);
        }
    }

    /**
     * Chooses the character for key i from a font string and writes it. Example: if that string
     * has four characters, a fourth repeat press moves cursorIndex from 3 back to 0. At maxLength
     * a new character is refused and lastKey cleared, so the next press of that key does not
     * overwrite the last character.
     */
    private static void applyKeyChar(StringBuffer stringbuffer, int i, boolean flag) {
        char c = '\0';
        String s = null;
        ResourceCache.maxLength = 15;
        s = ResourceCache.inputMode == 2 ? GameScreen.font.getString(14 + i) : GameScreen.font.getString(4 + i);
        if (ResourceCache.inputMode == 1) {
            // Mode 1 always uses the string's last character and allows only 10 characters.
            ResourceCache.cursorIndex = s.length() - 1;
            ResourceCache.maxLength = 10;
        } else if (flag) {
            ResourceCache.cursorIndex++;
            if (ResourceCache.cursorIndex >= s.length()) {
                ResourceCache.cursorIndex = 0;
            }
        } else {
            ResourceCache.cursorIndex = 0;
        }
        c = s.charAt(ResourceCache.cursorIndex);
        if (flag && stringbuffer.length() >= 1) {
            stringbuffer.setCharAt(stringbuffer.length() - 1, c);
        } else if (stringbuffer.length() < ResourceCache.maxLength) {
            stringbuffer.append(c);
        } else {
            ResourceCache.lastKey = -1;
        }
    }

    /**
     * Draws the part of img starting at source point (sx, sy) into the w-by-h rectangle at (x, y),
     * limited to the current clip, then restores the clip. Returns false without drawing when the
     * rectangle lies wholly outside the clip.
     */
    public static boolean drawClipped(Graphics g, Image img, int x, int y, int w, int h, int sx, int sy) {
        int clipX = g.getClipX(), clipY = g.getClipY(), clipX2 = clipX + g.getClipWidth(), clipY2 = clipY + g.getClipHeight();
        int dx = x, dy = y, dw = w, dh = h;
        if (dx + dw > clipX2) {
            dw = clipX2 - dx;
        }
        if (dy + dh > clipY2) {
            dh = clipY2 - dy;
        }
        int sx2 = sx, sy2 = sy;
        // The outside test uses the untrimmed w and h.
        if (dx + w < clipX || dx > clipX2 || dy + h < clipY || dy > clipY2) {
            return false;
        }
        // Trimming the left edge shifts the source start too. Example: clip from 0, x = -10, w =
        // 30, sx = 5 gives dx 0, dw 20, sx2 15, and the image is drawn at -15, so source column 15
        // lands at screen column 0.
        if (dx < clipX) {
            dw -= (clipX - dx);
            sx2 += (clipX - dx);
            dx = clipX;
        }
        if (dy < clipY) {
            dh -= (clipY - dy);
            sy2 += (clipY - dy);
            dy = clipY;
        }
        g.setClip(dx, dy, dw, dh);
        // The whole image is drawn, offset so the source point lands at (dx, dy); the narrowed
        // clip keeps only the wanted region.
        g.drawImage(img, dx - sx2, dy - sy2, Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipX2 - clipX, clipY2 - clipY);
        return true;
    }

    /**
     * Opens or creates the named record store and returns record 1 as a stream, or null when the
     * store is empty, cannot be opened or cannot be read. The store is closed before returning.
     */
    public static ByteArrayInputStream openRecord(String s) {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore(s, true);
        } catch (RecordStoreException recordstoreexception) {
        }
        int i = 0;
        ByteArrayInputStream bytearrayinputstream = null;
        try {
            if (recordstore.getNumRecords() > 0) {
                bytearrayinputstream = new ByteArrayInputStream(recordstore.getRecord(1));
            }
        } catch (RecordStoreException recordstoreexception) {
        } catch (Throwable throwable) {
        }
        try {
            if (recordstore != null) {
                recordstore.closeRecordStore();
            }
            if (bytearrayinputstream != null) {
                i = 1;
            }
        } catch (Throwable throwable) {
        }
        if (i == 1) {
            return bytearrayinputstream;
        } else {
            return null;
        }
    }

    /**
     * Writes the stream's bytes as record 1 of the named store. Returns 0 on success, -3 when the
     * store is full, -2 when adding the first record fails otherwise, and -1 when the added record
     * does not get id 1 or any other error occurs.
     */
    public static int saveRecord(String s, ByteArrayOutputStream bytearrayoutputstream) {
        RecordStore recordstore = null;
        int i = 0;
        try {
            recordstore = RecordStore.openRecordStore(s, true);
            recordstore.setRecord(1, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
        } catch (InvalidRecordIDException invalidrecordidexception) {
            try {
                int j = 0;
                if ((j = recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size())) != 1) {
                    i = -1;
                }
            } catch (RecordStoreFullException full) {
                i = -3;
            } catch (Throwable failure) {
                i = -2;
            }
        } catch (RecordStoreFullException recordstorefullexception) {
            i = -3;
        } catch (Throwable throwable) {
            i = -1;
        }
        if (recordstore != null) {
            try {
                recordstore.closeRecordStore();
            } catch (Throwable throwable) {
            }
        }
        System.gc();
        // Any failure calls KeyInput.setSoftState(1, 0) unless recordFailed is set.
        if (i != 0) {
            if (!ResourceCache.recordFailed) {
                KeyInput.setSoftState(1, 0);
            }
        }
        return i;
    }

    /**
     * 16.16 fixed-point product; the long multiply keeps the full result before shifting. Example:
     * 1.5 (0x18000) times 2 (0x20000) gives 0x30000, which is 3.
     */
    public static int fixedMul(long l, long l1) {
        return (int) (l * l1 >> 16);
    }

    /**
     * 16.16 fixed-point quotient; a zero divisor throws ArithmeticException.
     */
    public static int fixedDiv(long l, long l1) {
        return (int) ((l << 16) / l1);
    }

    /**
     * The arithmetic shift floors toward negative infinity: -1.5 gives -2.
     */
    private static int fixedToInt(int i) {
        return i >> 16;
    }

    public static int intToFixed(int i) {
        return i << 16;
    }

    public static void appendFixed(StringBuffer stringbuffer, int i) {
        ResourceCache.appendFixedDecimals(stringbuffer, i, 1);
    }

    /**
     * Appends the integer part, font string 470 as separator, and the fraction to j decimal
     * places, truncated, keeping leading zeros and dropping trailing ones. Examples: 1.25 with j =
     * 2 gives 1, separator, 25; 1.5 with j = 3 gives fraction 500, written as 5.
     */
    public static void appendFixedDecimals(StringBuffer stringbuffer, int i, int j) {
        stringbuffer.append(fixedToInt(i));
        stringbuffer.append(GameScreen.font.getString(470));
        int k = 10;
        for (int l = 1; l < j; l++) {
            k *= 10;
        }

        int fraction = k * (i & 0xffff) >> 16;
        // A zero fraction skips this block, since stripping zeros from 0 would never end; it is
        // written as a single 0.
        if (fraction > 0) {
            // Adds one zero for each place the fraction falls short of j digits: with j = 2 a
            // fraction of 4 is written as 04.
            for (int d = k / 10; d > fraction; d /= 10) {
                stringbuffer.append('0');
            }
            while (fraction % 10 == 0) {
                fraction /= 10;
            }
        }
        stringbuffer.append(fraction);
    }

    /**
     * Appends a signed dollar amount with three-digit groups separated by font string 471.
     * Example: 1234567 gives $1, separator, 234, separator, 567; -5 gives -$5.
     */
    public static void appendMoney(StringBuffer stringbuffer, int i) {
        boolean flag = true;
        if (i < 0) {
            stringbuffer.append('-');
            i *= -1;
        }
        stringbuffer.append('$');
        int j = 0;
        int k = i;
        // j counts the separators needed: 1234567 divides down by 1000 twice.
        for (; k >= 1000; j++) {
            k /= 1000;
        }

        int l = i;
        for (int group = 0; group < j; group++) {
            int divisor = 1;
            for (int n = 0; n < j - group; n++) {
                divisor *= 1000;
            }

            int part = l / divisor;
            // Every group after the first is zero-padded to three digits, so 1005000 is written as
            // 1, 005, 000.
            if (!flag) {
                if (part < 100) {
                    stringbuffer.append('0');
                }
                if (part < 10) {
                    stringbuffer.append('0');
                }
            }
            stringbuffer.append(part);
            flag = false;
            l -= part * divisor;
            stringbuffer.append(GameScreen.font.getString(471));
        }

        if (!flag) {
            if (l < 100) {
                stringbuffer.append('0');
            }
            if (l < 10) {
                stringbuffer.append('0');
            }
        }
        stringbuffer.append(l);
    }

    /**
     * Reads a UTF string from record 1 of store "pcsname"; returns null when there is no record,
     * and an empty buffer when the record cannot be decoded.
     */
    public static StringBuffer readPlayerName() {
        ByteArrayInputStream bytearrayinputstream = null;
        DataInputStream datainputstream = null;
        StringBuffer stringbuffer = null;
        try {
            if ((bytearrayinputstream = ResourceCache.openRecord(String.valueOf("pcsname"))) != null) {
                datainputstream = new DataInputStream(bytearrayinputstream);
                stringbuffer = new StringBuffer();
                stringbuffer.append(datainputstream.readUTF());
            }
        } catch (IOException ioexception) {
        }
        for (int j = 0; j < 2; j++) {
            try {
                switch (j) {
                    case 0: // '\0'
                        if (bytearrayinputstream != null) {
                            bytearrayinputstream.close();
                            bytearrayinputstream = null;
                        }
                        break;

                    case 1: // '\001'
                        if (datainputstream != null) {
                            datainputstream.close();
                            datainputstream = null;
                        }
                        break;
                }
            } catch (IOException ioexception) {
            }
        }

        return stringbuffer;
    }

    /**
     * Stores the name as one UTF string in record 1 of "pcsname"; a null name saves a record with
     * no bytes.
     */
    public static void saveName(StringBuffer stringbuffer) {
        ByteArrayOutputStream bytearrayoutputstream = null;
        DataOutputStream dataoutputstream = null;
        try {
            bytearrayoutputstream = new ByteArrayOutputStream(30);
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            if (stringbuffer != null) {
                dataoutputstream.writeUTF(stringbuffer.toString());
            }
            ResourceCache.saveRecord(String.valueOf("pcsname"), bytearrayoutputstream);
        } catch (IOException ioexception) {
        }
        for (int j = 0; j < 2; j++) {
            try {
                switch (j) {
                    case 0: // '\0'
                        if (bytearrayoutputstream != null) {
                            bytearrayoutputstream.close();
                            bytearrayoutputstream = null;
                        }
                        break;

                    case 1: // '\001'
                        if (dataoutputstream != null) {
                            dataoutputstream.close();
                            dataoutputstream = null;
                        }
                        break;
                }
            } catch (IOException ioexception) {
            }
        }

    }

    // Evaluates a postfix expression read from the read buffer.
    public static int runScript() {
        // Bytecode: a count byte, then that many big-endian 16-bit tokens whose top three bits
        // select the kind. The result is the bottom stack entry, so a well-formed expression
        // leaves one value. Example: tokens 0xC003, 0xC004, 0xE02B push 3 and 4 and add them,
        // returning 7.
        int i = 0;
        int count = ResourceCache.readUnsignedByte();
        for (int n = 0; n < count; n++) {
            int j = ResourceCache.readBuf[ResourceCache.readPos++] & 0xff;
            j = j << 8 | ResourceCache.readBuf[ResourceCache.readPos++] & 0xff;
            // Binary operator: pops the right operand, then the left; the low byte is the operator
            // character, and an unknown one pushes 0.
            if ((j & 57344) == 57344) {
                int k = ResourceCache.vmStack[--i];
                int l = ResourceCache.vmStack[--i];
                int result = 0;
                switch (j & 255) {
                    case 43: // '+'
                        result = l + k;
                        break;

                    case 45: // '-'
                        result = l - k;
                        break;

                    case 42: // '*'
                        result = l * k;
                        break;

                    case 47: // '/'
                        // Division and remainder by zero yield 0 instead of throwing.
                        result = k == 0 ? 0 : l / k;
                        break;

                    case 37: // '%'
                        result = k == 0 ? 0 : l % k;
                        break;
                }
                ResourceCache.vmStack[i++] = result;
                continue;
            }
            // Function call taking no operands; function 0 pushes a random value from 0 to 32767,
            // any other pushes 0.
            if ((j & 57344) == 32768) {
                int function = j & 255;
                switch (function) {
                    case 0: // '\0'
                        ResourceCache.vmStack[i++] = GameScreen.random.nextInt() & 32767;
                        break;

                    default:
                        ResourceCache.vmStack[i++] = 0;
                        break;
                }
                continue;
            }
            // Pushes the GameScreen.options entry at the index in the low 12 bits.
            if ((j & 57344) == 16384) {
                ResourceCache.vmStack[i++] = GameScreen.options[j & 4095];
                continue;
            }
            // Pushes the low 12 bits as an unsigned literal from 0 to 4095.
            if ((j & 57344) == 49152) {
                ResourceCache.vmStack[i++] = j & 4095;
                continue;
            }
            // Other tokens are literals taken whole; with bit 12 set every bit from 12 up is set,
            // so 0x1FFF pushes -1 and 0x1000 pushes -4096.
            if ((j & 4096) != 0) {
                j |= 0xfffff000;
            }
            ResourceCache.vmStack[i++] = j;
        }

        return ResourceCache.vmStack[0];
    }

    /**
     * Starts a text box paging through the font's indexed string m; i and j are the box's left and
     * top, k and l its width and height.
     */
    public static void startPaging(int i, int j, int k, int l, int m, BitmapFont font) {
        ResourceCache.startPagingList(false, i, j, k, l, m, font);
    }

    /**
     * Lays out the box and precomputes page breaks. Example: height 100, margin 4 and line height
     * 12 give contentHeight 92 and (92 - 8) / 12 = 7 rows per page. With a null font only renderer
     * is cleared, which turns paging off.
     */
    private static void startPagingList(boolean flag, int i, int j, int k, int l, int m, BitmapFont font) {
        ResourceCache.mode = 1;
        if (font != null) {
            ResourceCache.circular = flag;
            ResourceCache.pageBytes = m;
            ResourceCache.scrollOffset = 0;
            ResourceCache.pageIndex = 0;
            ResourceCache.renderer = font;
            ResourceCache.originX = i + ResourceCache.margin;
            // Room for images[3] is kept at the right edge, where drawPaging draws it.
            ResourceCache.contentWidth = (k - (ResourceCache.margin << 1) - ((ResourceCache.images[3] != null) ? ResourceCache.images[3].getWidth() : 0));
            ResourceCache.contentHeight = l - (ResourceCache.margin << 1);
            ResourceCache.rowHeight = (ResourceCache.contentHeight - (ResourceCache.margin << 1)) / ResourceCache.renderer.lineHeight;
            ResourceCache.originY = j;
            ResourceCache.pageStarts = ResourceCache.renderer.wrapString(true, ResourceCache.pageBytes, ResourceCache.contentWidth, ResourceCache.rowHeight, 0);
            // Zero or one page means the box starts on its last page.
            ResourceCache.singlePage = ResourceCache.pageStarts[0] <= 1 ? 1 : 0;
            GameScreen.needsRepaint = true;
        } else {
            ResourceCache.renderer = font;
        }
    }

    public static void startPagingText(int i, int j, int k, int l, StringBuffer stringbuffer, BitmapFont font) {
        ResourceCache.startPagingBuffer(false, i, j, k, l, stringbuffer, font);
    }

    /**
     * Same layout as startPagingList but pages through a StringBuffer, kept by reference, so
     * editing it after this call changes what is drawn without recomputing page breaks.
     */
    private static void startPagingBuffer(boolean flag, int i, int j, int k, int l, StringBuffer stringbuffer, BitmapFont font) {
        ResourceCache.mode = 0;
        if (font != null) {
            ResourceCache.circular = flag;
            ResourceCache.textBuffer = stringbuffer;
            ResourceCache.scrollOffset = 0;
            ResourceCache.pageIndex = 0;
            ResourceCache.renderer = font;
            ResourceCache.originX = i + ResourceCache.margin;
            ResourceCache.contentWidth = (k - (ResourceCache.margin << 1) - ((ResourceCache.images[3] != null) ? ResourceCache.images[3].getWidth() : 0));
            ResourceCache.contentHeight = l - (ResourceCache.margin << 1);
            ResourceCache.rowHeight = (ResourceCache.contentHeight - (ResourceCache.margin << 1)) / ResourceCache.renderer.lineHeight;
            ResourceCache.originY = j;
            ResourceCache.pageStarts = ResourceCache.renderer.wrapBuffer(true, ResourceCache.textBuffer, ResourceCache.contentWidth, ResourceCache.rowHeight, 0);
            ResourceCache.singlePage = ResourceCache.pageStarts[0] <= 1 ? 1 : 0;
            GameScreen.needsRepaint = true;
        } else {
            ResourceCache.renderer = font;
        }
    }

    /**
     * Direction 0 moves to the next page unless already on the last; direction 1 moves back unless
     * on the first page or circular. Example with three pages: going from page 0 to 1 leaves
     * singlePage 0 because 3 > 2, and going to page 2 sets it to 1.
     */
    public static void scrollPage(int i) {
        if (ResourceCache.renderer == null) {
            return;
        }
        int j = BitmapFont.maxRows;
        // BitmapFont.maxRows is set to this box's row count for the duration and restored
        // afterwards, so other text keeps its own limit.
        BitmapFont.maxRows = ResourceCache.rowHeight;
        if (i == 0 && ResourceCache.singlePage != 1) {
            GameScreen.needsRepaint = true;
            ResourceCache.scrollOffset = ResourceCache.pageStarts[1 + ((ResourceCache.pageIndex += 1) * 2)];
            if (ResourceCache.pageStarts[0] <= ResourceCache.pageIndex + 1) {
                ResourceCache.singlePage = 1;
            } else {
                ResourceCache.singlePage = 0;
            }
        } else if (i == 1 && ResourceCache.pageIndex > 0 && !ResourceCache.circular) {
            GameScreen.needsRepaint = true;
            ResourceCache.singlePage = 0;
            ResourceCache.scrollOffset = ResourceCache.pageStarts[1 + ((ResourceCache.pageIndex -= 1) * 2)];
        }
        BitmapFont.maxRows = j;
    }

    /**
     * Draws the current page from scrollOffset, then images[3] at the bottom right when later
     * pages exist and images[4] at the top right when earlier pages exist; neither is drawn in
     * circular mode.
     */
    public static void drawPaging(Graphics graphics) {
        if (ResourceCache.renderer == null) {
            return;
        }
        int i = BitmapFont.maxRows;
        BitmapFont.maxRows = ResourceCache.rowHeight;
        // The clip is reset to the whole screen, so any clip set by the caller is lost.
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (ResourceCache.mode == 0) {
            ResourceCache.renderer.drawWrapped(graphics, ResourceCache.originX, ResourceCache.originY + ResourceCache.margin, ResourceCache.contentWidth, ResourceCache.textBuffer, ResourceCache.scrollOffset);
        } else {
            ResourceCache.renderer.drawIndexed(graphics, ResourceCache.originX, ResourceCache.originY + ResourceCache.margin, ResourceCache.contentWidth, ResourceCache.pageBytes, ResourceCache.scrollOffset);
        }
        if (!ResourceCache.circular) {
            if (ResourceCache.singlePage != 1 && ResourceCache.images[3] != null) {
                graphics.drawImage(ResourceCache.images[3], ResourceCache.originX + ResourceCache.contentWidth, ResourceCache.originY + ResourceCache.renderer.lineHeight * ResourceCache.rowHeight, Graphics.LEFT | Graphics.TOP);
            }
            if (ResourceCache.pageIndex > 0 && ResourceCache.images[4] != null) {
                graphics.drawImage(ResourceCache.images[4], ResourceCache.originX + ResourceCache.contentWidth, ResourceCache.originY + ResourceCache.margin, Graphics.LEFT | Graphics.TOP);
            }
        }
        BitmapFont.maxRows = i;
    }

    static {
        new StringBuffer();
        // Fixed capacities: 163 image ids and 170 queued loads.
        images = new Image[163];
        ResourceCache.palettes = (byte[][]) null;
        stackTop = -1;
        stack = new int[170];
        ResourceCache.highlightColor = 13408614;
        pathBuffer = new StringBuffer();
        pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
        pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        keyLabels = new StringBuffer[4];
        // unused sine and cosine tables (64 = 1.0)
        int table[][] = {
            {
                0, 12, 24, 36, 45, 53, 59, 63, 64, 63,
                59, 53, 45, 36, 24, 12, 0, -12, -24, -36,
                -45, -53, -59, -63, -64, -63, -59, -53, -45, -36,
                -24, -12
            }, {
                64, 63, 59, 53, 45, 36, 24, 12, 0, -12,
                -24, -36, -45, -53, -59, -63, -64, -63, -59, -53,
                -45, -36, -24, -12, 0, 12, 24, 36, 45, 53,
                59, 63
            }
        };
        vmStack = new int[20];
    }
}
