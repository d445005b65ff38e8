/*
 * Loads a bitmap font resource and draws text held as arrays of byte glyph codes. The constructor
 * reads per-language data entries and one or more font strips from one stream. Each strip is an
 * image split into rows, with an x-position table for its glyphs. loadLanguage separately fills a
 * table of 121 encoded text entries from a per-language resource. currentFont and scrollRow pick
 * the strip and row used by every measuring, wrapping and drawing call. The usual path is
 * encodeText or getLineBytes for the codes, wrapText to fit a width, then drawLines or drawText to
 * paint them.
 */
package game.ui;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unity.Bundlet;

// Text is kept as glyph codes: 5 is a space, 70 a line break.
public final class BitmapFont2 {
    /**
     * Entry key chars read from the resource, one per entry, in stored order.
     */
    private StringBuffer charset = new StringBuffer();
    /**
     * Ordered key list from the Default-Languages app property, or the trimmed charset when that
     * is absent or empty. Positions in it index glyphData and name the resources that loadLanguage
     * opens.
     */
    private String language = "";
    /**
     * Stays null until loadLanguage runs, so wrapGlyph and getLineBytes need that call first.
     */
    private byte[][] glyphs = null;
    private int charCount;
    private int variantCount;
    /**
     * Entry bytes indexed by position in the language list, then by variant.
     */
    private byte[][][] glyphData;
    private Image[] images;
    private byte[] imageRows;
    /**
     * Per-font row height: image height divided by its row count.
     */
    public byte[] lineHeights;
    public byte[] baselines;
    public byte[] cellOffsets;
    /**
     * Per-font gap added after every glyph when measuring, wrapping and drawing.
     */
    private byte[] letterSpacings;
    /**
     * Per-font x start of each glyph in its strip, indexed by code minus 5; the next entry is
     * where that glyph ends.
     */
    private short[][] glyphX;
    private Bundlet app = null;
    public int currentFont;
    /**
     * Strip row drawn: glyphs are taken from y offset scrollRow times the row height.
     */
    public int scrollRow;

    /**
     * Takes variant 5 of each entry, one per language position, so each entry needs at least six
     * variants.
     */
    public byte[][] getAllGlyphs() {
        byte[][] result = new byte[language.length()][];
        int i = 0;
        while (i < language.length()) {
            result[i] = this.getGlyph(i, 5);
            ++i;
        }
        return result;
    }

    /**
     * Reads, in order: entry count, key chars, variant count, size table, entry bytes, font count
     * and glyph count. Then, for each font, it reads image length and bytes, row count, baseline,
     * cell offset, spacing and glyphCount + 2 x positions. Any exception, such as a missing
     * resource or a zero row count, ends construction silently with only the fields read so far.
     */
    public BitmapFont2(String resourcePath, Bundlet app) {
        this.app = app;
        DataInputStream in = null;
        try {
            in = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
            this.charCount = in.readByte();
            this.language = this.app.getAppProperty("Default-Languages");
            int i = 0;
            while (i < this.charCount) {
                this.charset.append((char)in.readByte());
                ++i;
            }
            if (this.language == null || this.language.equals("")) {
                this.language = this.charset.toString().trim();
            }
            // Maps each stored entry to its place in the language list; unlisted ones fill from the end.
            int[] languageIndex = new int[this.charset.length()];
            int spareIndex = this.charset.length();
            i = 0;
            while (i < languageIndex.length) {
                // Example: keys "xy" with language "y" put y at 0 and x at 1, the last free slot.
                // A position at or past the entry count runs off the arrays and aborts loading.
                int index = this.language.indexOf(this.charset.charAt(i));
                if (index < 0) {
                    index = --spareIndex;
                }
                languageIndex[i] = index;
                ++i;
            }
            this.variantCount = in.readByte();
            this.glyphData = new byte[this.charCount][this.variantCount][];
            short[][] sizes = new short[this.charCount][this.variantCount];
            i = 0;
            while (i < sizes.length) {
                int j = 0;
                while (j < sizes[i].length) {
                    // Sizes and data are stored under the mapped position, so lookups go by
                    // language order, not file order.
                    sizes[languageIndex[i]][j] = in.readShort();
                    ++j;
                }
                ++i;
            }
            i = 0;
            while (i < sizes.length) {
                int j = 0;
                while (j < sizes[i].length) {
                    this.glyphData[languageIndex[i]][j] = new byte[sizes[languageIndex[i]][j]];
                    in.readFully(this.glyphData[languageIndex[i]][j]);
                    ++j;
                }
                ++i;
            }
            byte fontCount = in.readByte();
            byte glyphCount = in.readByte();
            this.images = new Image[fontCount];
            this.imageRows = new byte[fontCount];
            this.baselines = new byte[fontCount];
            this.lineHeights = new byte[fontCount];
            this.cellOffsets = new byte[fontCount];
            this.letterSpacings = new byte[fontCount];
            this.glyphX = new short[fontCount][];
            i = 0;
            while (i < fontCount) {
                byte[] imageData = new byte[in.readShort()];
                in.readFully(imageData);
                this.images[i] = Image.createImage(imageData, 0, imageData.length);
                this.imageRows[i] = in.readByte();
                // For example, a 60-pixel image with 4 rows gives a line height of 15.
                this.lineHeights[i] = (byte)(this.images[i].getHeight() / this.imageRows[i]);
                this.baselines[i] = in.readByte();
                this.cellOffsets[i] = in.readByte();
                this.letterSpacings[i] = in.readByte();
                // Two more entries than glyphs, so the last glyph has an end position.
                this.glyphX[i] = new short[glyphCount + 2];
                int j = 0;
                while (j < this.glyphX[i].length) {
                    this.glyphX[i][j] = in.readShort();
                    ++j;
                }
                ++i;
            }
            in.close();
            in = null;
            this.setCurrent(0, 1);
            return;
        }
        catch (Exception e) {
            return;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    public final void setCurrent(int font, int row) {
        this.scrollRow = row;
        this.currentFont = font;
    }

    /**
     * Opens "/" plus the key char at languageIndex, relative to the app class. The layout is a
     * 16-bit size, then 121 little-endian 16-bit offsets, then the entry bytes back to back.
     * Failures are swallowed and can leave glyphs partly filled.
     */
    public final void loadLanguage(int languageIndex) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(this.app.getClass().getResourceAsStream("/" + this.language.charAt(languageIndex)));
            short dataSize = in.readShort();
            this.glyphs = new byte[121][];
            // Little-endian offsets; the last entry ends at the size minus the 242-byte offset table.
            int[] offsets = new int[121];
            int i = 0;
            while (i < 121) {
                int low = in.read();
                offsets[i] = low | in.read() << 8;
                ++i;
            }
            i = 0;
            while (i < 121) {
                int start = offsets[i];
                int end;
                // Offsets must rise. Example: with size 300 the data after the table is 58 bytes,
                // so a last offset of 50 gives 8 bytes.
                if (i < 120) {
                    end = offsets[i + 1];
                } else {
                    end = dataSize - 242;
                }
                this.glyphs[i] = new byte[end - start];
                in.readFully(this.glyphs[i]);
                ++i;
            }
            in.close();
            in = null;
            i = 0;
            while (i < 121) {
                if (this.glyphs[i] == null) {
                    throw new Exception("exp " + i);
                }
                ++i;
            }
        }
        catch (Exception e) {
            return;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Adds 27 per code, undoing the minus-27 branch of encodeText: 38 gives 'A' and 5 gives a
     * space.
     */
    public static String decodeText(byte[] text) {
        StringBuffer stringBuffer = new StringBuffer();
        int i = 0;
        while (i < text.length) {
            stringBuffer.append((char)(text[i] + 27));
            ++i;
        }
        return stringBuffer.toString();
    }

    public final byte[] getGlyph(int languageIndex, int variant) {
        return this.glyphData[languageIndex][variant];
    }

    /**
     * Adds each width plus spacing, then drops the last spacing. Widths 6 and 4 with spacing 1
     * give 7 + 5 - 1 = 11. Empty text yields minus the spacing.
     */
    public final int measureWidth(byte[] text) {
        int width = 0;
        int i = 0;
        while (i < text.length) {
            width += this.getGlyphWidth(text[i]) + this.letterSpacings[this.currentFont];
            ++i;
        }
        return width - this.letterSpacings[this.currentFont];
    }

    /**
     * Code 5 (space) uses entries 0 and 1; codes below 5 have zero width.
     */
    public final int getGlyphWidth(int glyph) {
        if (glyph >= 5) {
            return this.glyphX[this.currentFont][glyph - 5 + 1] - this.glyphX[this.currentFont][glyph - 5];
        }
        return 0;
    }

    public final int getCharHeight() {
        return this.lineHeights[this.currentFont];
    }

    public final byte[][] wrapGlyph(int index, int maxWidth, int font) {
        return this.wrapText(this.glyphs[index], maxWidth, font);
    }

    /**
     * Sets the given font and keeps scrollRow. Widths include spacing after each glyph. A line
     * with no space can end past maxWidth by one glyph. Break codes and the spaces lines break at
     * are dropped.
     */
    public final byte[][] wrapText(byte[] text, int maxWidth, int font) {
        this.setCurrent(font, this.scrollRow);
        Vector lines = new Vector();
        int end = 0;
        int start = 0;
        while (start < text.length) {
            int lastSpace = -1;
            int width = 0;
            // Example: glyphs of width 4 with spacing 1 and maxWidth 10 fit two (width 10), so
            // "ABC" yields lines AB and C.
            while (width < maxWidth && end < text.length && text[end] != 70) {
                width += this.getGlyphWidth(text[end]) + this.letterSpacings[this.currentFont];
                if (text[end] == 5) {
                    lastSpace = end;
                }
                ++end;
            }
            // Nothing fit, as when the code at start is a break: emit an empty line and step over
            // that code.
            if (start == end) {
                lines.addElement(new byte[0]);
                ++end;
            } else {
                // Break at the last space when the line is full in the middle of a word.
                if ((width > maxWidth || width == maxWidth && end <= text.length - 1 && text[end] != 5 && text[end - 1] != 5) && lastSpace >= 0) {
                    // end now sits on the space, which the next step skips so the following line
                    // does not begin with it.
                    end = lastSpace;
                }
                byte[] line = new byte[end - start];
                System.arraycopy(text, start, line, 0, end - start);
                lines.addElement(line);
                if (end < text.length && (text[end] == 70 || text[end] == 5)) {
                    ++end;
                } else if (end < text.length - 1 && (text[end + 1] == 70 || text[end + 1] == 5)) {
                    lines.setElementAt(this.concat(line, new byte[]{text[end]}), lines.size() - 1);
                    end += 2;
                }
            }
            start = end;
        }
        byte[][] result = new byte[lines.size()][];
        int i = 0;
        while (i < result.length) {
            result[i] = (byte[])lines.elementAt(i);
            ++i;
        }
        return result;
    }

    public final byte[] concat(byte[] first, byte[] second) {
        byte[] result = new byte[first.length + second.length];
        int n = 0;
        int i = 0;
        while (i < first.length) {
            result[n] = first[i];
            ++i;
            ++n;
        }
        i = 0;
        while (i < second.length) {
            result[n] = second[i];
            ++i;
            ++n;
        }
        return result;
    }

    /**
     * Returns the same text array when the pattern is absent or empty, or when a partial match
     * runs off the end, which throws inside. Example: [1,2,3] with pattern [2] and replacement
     * [7,8] gives [1,7,8,3].
     */
    public final byte[] replaceFirst(byte[] text, byte[] pattern, byte[] replacement) {
        int found;
        try {
            int j;
            found = -1;
            int i = 0;
            while (i < text.length) {
                if (text[i] == pattern[0]) {
                    int matches = 1;
                    int k = 0;
                    while (k < pattern.length) {
                        if (pattern[k] != text[i + k]) {
                            matches = 0;
                            break;
                        }
                        ++k;
                    }
                    if (matches != 0) {
                        found = i;
                        break;
                    }
                }
                ++i;
            }
            if (found < 0) {
                return text;
            }
            byte[] result = new byte[text.length - pattern.length + replacement.length];
            j = 0;
            while (j < found) {
                result[j] = text[j];
                ++j;
            }
            j = 0;
            while (j < replacement.length) {
                result[j + found] = replacement[j];
                ++j;
            }
            j = 0;
            while (j < text.length - (found + pattern.length)) {
                result[j + found + replacement.length] = text[j + found + pattern.length];
                ++j;
            }
            return result;
        }
        catch (Exception e) {
            return text;
        }
    }

    public final byte[] appendBreak(byte[] text, byte code) {
        return this.concat(text, new byte[]{70});
    }

    /**
     * Lines are spaced by line height plus lineSpacing, and the returned y is just below the last
     * line. VCENTER (2) is cleared for each line and y lifted by half the block: height 10,
     * spacing 2 and 3 lines give 12 + 6 = 18.
     */
    public final int drawLines(Graphics graphics, byte[][] lines, int x, int y, int anchor, int lineSpacing) {
        if ((anchor & 2) == 2) {
            anchor &= ~2;
            y -= (this.lineHeights[this.currentFont] + lineSpacing) * (lines.length >> 1);
            if (lines.length % 2 != 0) {
                y -= this.lineHeights[this.currentFont] + lineSpacing >> 1;
            }
        }
        int i = 0;
        while (i < lines.length) {
            this.drawText(graphics, lines[i], x, y, anchor);
            y += this.lineHeights[this.currentFont] + lineSpacing;
            ++i;
        }
        return y;
    }

    /**
     * Anchor bits follow Graphics: RIGHT (8) or HCENTER (1) move x by the measured width, and
     * VCENTER (2) or BOTTOM (32) move y by the height. Each glyph is clipped to its cell, and the
     * whole strip is drawn offset to put that glyph and row there. Codes below 5 draw nothing and
     * take no space. The caller's clip is restored at the end.
     */
    public final void drawText(Graphics graphics, byte[] text, int x, int y, int anchor) {
        int clipHeight = graphics.getClipHeight();
        int clipWidth = graphics.getClipWidth();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int drawX = x;
        if ((anchor & 8) == 8) {
            drawX -= this.measureWidth(text);
        } else if ((anchor & 1) == 1) {
            drawX -= this.measureWidth(text) >> 1;
        }
        if ((anchor & 2) == 2) {
            y -= this.getCharHeight() >> 1;
        } else if ((anchor & 0x20) == 32) {
            y -= this.getCharHeight();
        }
        int i = 0;
        while (i < text.length) {
            if (text[i] >= 5) {
                int width = this.getGlyphWidth(text[i]);
                graphics.setClip(drawX, y, width, this.lineHeights[this.currentFont]);
                // 20 is TOP|LEFT, so the offset positions the strip's top-left corner.
                graphics.drawImage(this.images[this.currentFont], drawX - this.glyphX[this.currentFont][text[i] - 5], y - this.scrollRow * this.lineHeights[this.currentFont], 20);
                drawX += width + this.letterSpacings[this.currentFont];
            }
            ++i;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Trims and uppercases, then maps space to 5 and '|' or newline to 70. Other bytes below 97
     * drop by 27 ('A', 65, becomes 38) and the rest by 54 ('{', 123, becomes 69).
     */
    public static byte[] encodeText(String text) {
        byte[] bytes = text.trim().toUpperCase().getBytes();
        int i = 0;
        while (i < bytes.length) {
            if (bytes[i] == 32) {
                bytes[i] = 5;
            } else if (bytes[i] == 124 || bytes[i] == 10) {
                bytes[i] = 70;
            } else if (bytes[i] == 10 && i + 1 < bytes.length && bytes[i + 1] == 13) {
                bytes[i] = 5;
                bytes[i + 1] = 70;
            } else if (bytes[i] < 97) {
                bytes[i] -= 27;
            } else {
                bytes[i] -= 54;
            }
            ++i;
        }
        return bytes;
    }

    /**
     * -1 gives an empty code array; any other index needs loadLanguage first.
     */
    public final byte[] getLineBytes(int index) {
        if (index == -1) {
            return BitmapFont2.encodeText("");
        }
        return this.glyphs[index];
    }
}
