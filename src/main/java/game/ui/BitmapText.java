package game.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapText {
	private Image fontImage;
	private short glyphX[];
	private short glyphY[];
	private byte glyphAdvance[];
	public short letterSpacing;
	public int lineHeight;
	public String[] texts;
	public boolean[] needsExpand;
	private int glyphCount;
	private StringBuffer[] placeholders;
	public int maxLines;
	public int textIndex;
	public String charset;
	public int trailAdvance;
	public int dashAdvance;
	public StringBuffer workBuffer;
	public Vector lineStarts;
	public int wrapWidth;
	public boolean loaded;
	public int flags;
	public static final int BITMAPTEXT_FLAG_CENTER = 1;
	public static final int BITMAPTEXT_FLAG_RIGHT = 4;

	public BitmapText(int imageIndex, String datFile)  {
		this.lineHeight = 0;
		this.glyphCount = 0;
		this.maxLines = 1;
		this.textIndex = -1;
		this.charset = null;
		this.trailAdvance = 0;
		this.dashAdvance = 0;
		this.workBuffer = new StringBuffer();
		this.lineStarts = new Vector();
		this.wrapWidth = 0;
		this.loaded = false;
		this.flags = BITMAPTEXT_FLAG_RIGHT;
		this.placeholders = new StringBuffer[10];
		for (int i = 0; i < 10; ++i) {
			this.placeholders[i] = new StringBuffer();
		}
		DataInputStream in = null;
		try {
			GameEngine.ensureImage(imageIndex);
			this.fontImage = GameEngine.images[imageIndex];
			int imageWidth = this.fontImage.getWidth();
			InputStream s = getClass().getResourceAsStream(datFile);
			if (s == null) {
				throw new IOException();
			}
			in = new DataInputStream(s);
			in.readByte();
			this.glyphCount = in.readByte() & 0xFF;
			this.lineHeight = (in.readByte() & 0xFF);
			this.trailAdvance = in.readByte();
			this.dashAdvance = in.readByte();
			this.letterSpacing = (short) in.readByte();
			// five extra slots for the characters appended to the charset in selectText
			this.glyphCount += 5;
			this.glyphX = new short[this.glyphCount];
			this.glyphY = new short[this.glyphCount];
			this.glyphAdvance = new byte[this.glyphCount];
			int idx = 0;
			while (idx < this.glyphCount - 5) {
				this.glyphAdvance[idx] = in.readByte();
				this.glyphX[idx] = in.readShort();
				// positions are stored as one long strip; fold them into rows of the image
				while (this.glyphX[idx] >= imageWidth) {
					this.glyphX[idx] -= imageWidth;
					this.glyphY[idx] += this.lineHeight;
				}
				++idx;
			}
			for (int j = 0; j < 5; ++j) {
				this.glyphAdvance[idx + j] = 0;
				this.glyphX[idx + j] = -1;
				this.glyphY[idx + j] = -1;
			}
			this.glyphAdvance[idx] = (byte)this.trailAdvance;
			idx += 2;
			this.glyphAdvance[idx] = (byte)this.dashAdvance;
		}
		catch (IOException s) {}
		finally {
			try {
				if (in != null) {
					in.close();
					System.gc();
				}
			}
			catch (IOException iOException) {}
		}
		this.wrapWidth = GameEngine.screenWidth;
	}

	public final void load(String datFile)
	{
		loadStrings(datFile, 113);
	}

	private void loadStrings(String datFile, int textIdx) {
		DataInputStream in = null;
		this.texts = null;
		try {
			InputStream s = getClass().getResourceAsStream(datFile);
			if (s == null) {
				throw new IOException();
			}
			in = new DataInputStream(s);
			short count = in.readShort();
			this.texts = new String[count];
			this.needsExpand = new boolean[count];
			for (int i = 0; i < count; ++i) {
				String line = in.readUTF();
				this.texts[i] = line;
				this.needsExpand[i] = this.expandPlaceholders(this.texts[i]);
			}
			this.selectText(textIdx);
		}
		catch (IOException iOException) {}
		finally {
			try {
				if (in != null) {
					in.close();
					System.gc();
				}
			}
			catch (IOException iOException) {}
		}
		this.loaded = true;
	}

	private void selectText(int idx) {
		this.textIndex = idx;
		this.workBuffer.setLength(0);
		this.workBuffer.append(this.texts[this.textIndex]);
		this.workBuffer.append(' ');
		this.workBuffer.append('\u200b');
		this.workBuffer.append('\u00a0');
		this.workBuffer.append('\n');
		this.workBuffer.append('\u00ad');
		this.charset = this.workBuffer.toString();
		int hi = this.charset.indexOf(173);
		int lo = this.charset.indexOf(45);
		if (hi < 0 || lo < 0) {
			return;
		}
		// the soft hyphen is drawn with the glyph of the plain hyphen
		this.glyphAdvance[hi] = this.glyphAdvance[lo];
		this.glyphX[hi] = this.glyphX[lo];
		this.glyphY[hi] = this.glyphY[lo];
	}

	private void copyTexts(BitmapText other) {
		this.texts = other.texts;
		this.needsExpand = other.needsExpand;
		this.loaded = true;
	}

	public final void copyFrom(BitmapText other, int textIdx) {
		this.copyTexts(other);
		this.selectText(textIdx);
	}

	public final String getText(int idx) {
		if (!this.loaded) {
			return null;
		}
		return this.texts[idx];
	}

	public final void setPlaceholder(int idx, String text) {
		this.placeholders[idx].setLength(0);
		this.placeholders[idx].append(text);
	}

	private boolean expandPlaceholders(String text) {
		this.workBuffer.setLength(0);
		this.workBuffer.append(text);
		return this.expandPlaceholdersIn(this.workBuffer);
	}

	// replaces each \u0001 followed by a slot number with that placeholder's text
	private boolean expandPlaceholdersIn(StringBuffer sb) {
		boolean found = false;
		int i = 0;
		while (i < sb.length()) {
			char c;
			if ((c = sb.charAt(i)) == '\u0001') {
				if (i + 1 >= sb.length()) {
					sb.deleteCharAt(i);
					break;
				}
				found = true;
				char idx = sb.charAt(i + 1);
				sb.delete(i, i + 2);
				if (idx < '\n') {
					sb.insert(i, this.placeholders[idx].toString());
					i += this.placeholders[idx].length();
				}
				continue;
			}
			++i;
		}
		return found;
	}

	// result: [0] end index, [1] width, [2] width before the last char, [3] break type
	private void measureLine(int[] result, StringBuffer text, int maxW, int charOffset) {
		int limit = maxW;
		if (maxW <= 0) {
			limit = Integer.MAX_VALUE;
		}
		result[3] = 0;
		int width = 0;
		int letterCount = 0;
		int i = charOffset;
		while (i < text.length()) {
			result[2] = width;
			if (letterCount > 0) {
				width += this.letterSpacing;
			}
			++letterCount;
			char c = text.charAt(i);
			int idx;
			if ((idx = this.charset.indexOf(c)) >= 0) {
				width += this.glyphAdvance[idx];
				if (c == 10) {
					result[3] = 4;
					break;
				}
				if (" \u200b".indexOf(c) >= 0) {
					result[3] = 0;
					break;
				}
				if ("".indexOf(c) >= 0) {
					result[3] = 1;
					break;
				}
				if ("".indexOf(c) >= 0) {
					result[3] = 2;
					break;
				}
				if ("\u00ad".indexOf(c) >= 0) {
					result[3] = 3;
					break;
				}
				if (width <= limit) {
					result[3] = 1;
				}
				else if (width > limit) {
					if (i > charOffset) {
						--i;
						width -= this.glyphAdvance[idx];
						if (letterCount > 0) {
							width -= this.letterSpacing;
						}
						break;
					}
					result[3] = 1;
					break;
				}
			}
			++i;
		}
		result[0] = i;
		result[1] = width;
		if (i == text.length()) {
			result[3] = 5;
			result[2] = width;
		}
	}

	// result: [0] line start, [1]/[2] next offset, [3] line width, [4] last break type
	private void layoutLine(int[] result, int maxW, StringBuffer text, int charOffset) {
		int limit = maxW;
		if (maxW <= 0) {
			limit = Integer.MAX_VALUE;
		}
		int[] scratch = new int[4];
		int lastTryWidth = 0;
		int prevType = -1;
		int prevW = 0;
		int pendingOverhang = 0;
		int startIdx = charOffset;
		int idx = charOffset;
		int accumWidth = 0;
		int extraWidth = 0;
		scan:
		while (idx < text.length() && idx >= 0) {
			this.measureLine(scratch, text, limit, idx);
			++lastTryWidth;
			int afterIdx = scratch[0];
			int breakType = scratch[3];
			if (afterIdx == startIdx && breakType == 0) {
				++idx;
				++startIdx;
				continue;
			}
			int segW = scratch[1];
			int segTrimmedW = scratch[2];
			int cumulW = accumWidth + segW + extraWidth;
			int cumulTrimmed = accumWidth + segTrimmedW + extraWidth;
			int segDiff = segW - segTrimmedW;
			if (accumWidth > 0) {
				cumulW += this.letterSpacing;
				cumulTrimmed += this.letterSpacing;
			}
			switch (breakType) {
				case 0: {
					if (cumulW > limit) {
						if (cumulTrimmed > limit && lastTryWidth != 1) {
							break scan;
						}
						idx = afterIdx + 1;
						accumWidth = cumulTrimmed;
						extraWidth = 0;
						pendingOverhang = 0;
						break scan;
					}
					if (prevType == 0 && afterIdx == idx) {
						pendingOverhang += segDiff;
					} else {
						pendingOverhang = segDiff;
					}
					idx = afterIdx + 1;
					accumWidth = cumulW;
					extraWidth = 0;
					break;
				}
				case 4: {
					if (cumulTrimmed <= limit) {
						idx = afterIdx + 1;
						accumWidth = cumulTrimmed;
					}
					extraWidth = 0;
					pendingOverhang = 0;
					break scan;
				}
				case 1: {
					if (cumulW > limit && lastTryWidth != 1) {
						break scan;
					}
					idx = afterIdx + 1;
					accumWidth = cumulW;
					extraWidth = 0;
					pendingOverhang = 0;
					break;
				}
				case 2: {
					if (cumulW > limit) {
						if (cumulTrimmed > limit && lastTryWidth != 1) {
							break scan;
						}
						idx = afterIdx + 1;
						accumWidth = cumulTrimmed;
						extraWidth = 0;
						pendingOverhang = 0;
						break scan;
					}
					idx = afterIdx + 1;
					accumWidth = cumulW;
					extraWidth = 0;
					pendingOverhang = 0;
					break;
				}
				case 3: {
					if (cumulW > limit && lastTryWidth != 1) {
						break scan;
					}
					idx = afterIdx + 1;
					accumWidth = cumulW;
					extraWidth -= segDiff;
					pendingOverhang = 0;
					break;
				}
				case 5: {
					if (cumulTrimmed > limit && lastTryWidth != 1) {
						break scan;
					}
					idx = afterIdx;
					accumWidth = cumulTrimmed;
					extraWidth = 0;
					pendingOverhang = 0;
					break scan;
				}
			}
			prevType = breakType;
			prevW = segDiff;
		}
		if (prevType == 0) {
			accumWidth -= pendingOverhang;
		}
		result[4] = prevType;
		result[0] = startIdx;
		result[2] = idx;
		switch (prevType) {
			case 0:
			case 4: {
				result[1] = idx;
				break;
			}
			default: {
				result[1] = idx;
			}
		}
		result[3] = accumWidth + extraWidth;
		if (prevType == 3) {
			result[3] += prevW;
		}
	}

	private int lineStart(StringBuffer text, int maxW, int nCols, int nRows, int charOffset) {
		int limit = maxW;
		if (maxW <= 0) {
			limit = Integer.MAX_VALUE;
		}
		int[] scratch = new int[5];
		int linesProduced = 0;
		int targetLines = nCols * nRows;
		int idx = charOffset;
		while (idx < text.length()) {
			char c;
			if ((c = text.charAt(idx)) == '\n' && nCols > 1 && linesProduced % nCols == 0) {
				++idx;
			}
			if (linesProduced == targetLines) {
				return idx;
			}
			this.layoutLine(scratch, limit, text, idx);
			idx = scratch[2];
			++linesProduced;
		}
		return -1;
	}

	public final int measureOffset(int xStart, StringBuffer text, int nLines) {
		this.workBuffer.setLength(0);
		this.workBuffer.append(text.toString());
		this.expandPlaceholdersIn(this.workBuffer);
		int widthToUse = this.wrapWidth - xStart;
		if ((this.flags & BITMAPTEXT_FLAG_CENTER) != 0) {
			widthToUse <<= 1;
		}
		return this.lineStart(this.workBuffer, widthToUse, this.maxLines, nLines, 0);
	}

	private int[] wrapLines(StringBuffer text, int maxW, int nCols, int charOffset) {
		return this.collectLineStarts(text, maxW, nCols, Integer.MAX_VALUE, charOffset);
	}

	// returns the line count followed by the start offset of each line
	private int[] collectLineStarts(StringBuffer text, int maxW, int nCols, int maxLines, int startOffset) {
		int limit = maxW;
		if (maxW <= 0) {
			limit = Integer.MAX_VALUE;
		}
		this.lineStarts.removeAllElements();
		int i = 0;
		int offset = startOffset;
		this.lineStarts.addElement(new Integer(offset));
		while (i < maxLines && (offset = this.lineStart(text, limit, nCols, 1, offset)) >= 0) {
			this.lineStarts.addElement(new Integer(offset));
			++i;
		}
		int[] result = new int[this.lineStarts.size() + 1];
		result[0] = this.lineStarts.size();
		for (int j = 0; j < this.lineStarts.size(); ++j) {
			result[j + 1] = (Integer)this.lineStarts.elementAt(j);
		}
		this.lineStarts.removeAllElements();
		return result;
	}

	public final void drawString(Graphics g, int x, int y, int maxW, String text, int charOffset) {
		this.workBuffer.setLength(0);
		this.workBuffer.append(text);
		this.drawBuffer(g, x, y, maxW, this.workBuffer, charOffset);
	}

	private void drawBuffer(Graphics g, int x, int y, int maxW, StringBuffer text, int charOffset) {
		if ((this.flags & BITMAPTEXT_FLAG_CENTER) != 0) {
			this.drawLines(g, x, y, maxW, text, charOffset, null);
		} else {
			int[] lineStarts = this.wrapLines(text, maxW, 1, charOffset);
			this.drawLines(g, x, y, maxW, text, 0, lineStarts);
		}
	}

	private void drawLines(Graphics g, int x, int y, int maxW, StringBuffer text, int charOffset, int[] lineStarts) {
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		int limit = maxW;
		if (maxW <= 0) {
			limit = Integer.MAX_VALUE;
		}
		int[] scratch = new int[5];
		int i = charOffset;
		int startIdx = 0;
		int maxLinesWas;
		if (lineStarts == null) {
			maxLinesWas = Integer.MAX_VALUE;
			i = 0;
		} else {
			maxLinesWas = lineStarts[0];
		}
		int drawY = y;
		int offset = charOffset;
		while (i - (lineStarts == null ? 0 : charOffset) < maxLinesWas && i - (lineStarts == null ? 0 : charOffset) < this.maxLines) {
			char first;
			if (lineStarts == null && offset < text.length() && (first = text.charAt(offset)) == '\n' && i == 0) {
				++offset;
			}
			int endIdx;
			if (lineStarts == null) {
				this.layoutLine(scratch, limit, text, offset);
				offset = scratch[2];
				startIdx = scratch[0];
				endIdx = scratch[1];
			} else {
				startIdx = lineStarts[1 + i];
				endIdx = i + 1 < maxLinesWas ? lineStarts[1 + i + 1] : text.length();
			}
			int drawX = x;
			if (lineStarts == null && (this.flags & 1) != 0) {
				drawX -= scratch[3] >> 1;
			}
			for (int k = startIdx; k < endIdx; ++k) {
				char c = text.charAt(k);
				int idx;
				if ((idx = this.charset.indexOf(c)) >= 0) {
					if (this.glyphAdvance[idx] <= 0 || this.glyphX[idx] < 0 && this.glyphY[idx] < 0) {
						drawX += this.glyphAdvance[idx] + this.letterSpacing;
					} else {
						// a soft hyphen is only drawn at the end of a line
						if ("\u00ad".indexOf(text.charAt(k)) >= 0 && k != endIdx - 1) continue;
						g.setClip(drawX, drawY, this.glyphAdvance[idx], this.lineHeight);
						g.drawImage(this.fontImage, drawX - this.glyphX[idx], drawY - this.glyphY[idx], 20);
						drawX += this.glyphAdvance[idx] + this.letterSpacing;
					}
				}
			}
			drawY += this.lineHeight;
			++i;
		}
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	public final void drawTextIndex(Graphics g, int x, int y, int maxW, int idx, int charOffset) {
		if (!this.loaded) {
			return;
		}
		this.workBuffer.setLength(0);
		this.workBuffer.append(this.texts[idx]);
		if (this.needsExpand[idx]) {
			this.expandPlaceholdersIn(this.workBuffer);
		}
		this.drawBuffer(g, x, y, maxW, this.workBuffer, charOffset);
	}

	public final void drawTextRight(Graphics g, int x, int y, int idx) {
		int maxW = this.wrapWidth - x;
		if ((this.flags & BITMAPTEXT_FLAG_CENTER) != 0) {
			maxW <<= 1;
		}
		this.drawTextIndex(g, x, y, maxW, idx, 0);
	}

	public final void drawTextIndexOffset(Graphics g, int x, int y, int idx, int charOffset) {
		if (!this.loaded) {
			return;
		}
		this.workBuffer.setLength(0);
		this.workBuffer.append(this.texts[idx]);
		if (this.needsExpand[idx]) {
			this.expandPlaceholdersIn(this.workBuffer);
		}
		int maxW = this.wrapWidth - x;
		if ((this.flags & BITMAPTEXT_FLAG_CENTER) != 0) {
			maxW <<= 1;
		}
		this.drawBuffer(g, x, y, maxW, this.workBuffer, charOffset);
	}

	public final void drawWrapped(Graphics g, int x, int y, StringBuffer text) {
		this.workBuffer.setLength(0);
		this.workBuffer.append(text.toString());
		this.expandPlaceholdersIn(this.workBuffer);
		int maxW = this.wrapWidth - x;
		if ((this.flags & BITMAPTEXT_FLAG_CENTER) != 0) {
			maxW <<= 1;
		}
		this.drawBuffer(g, x, y, maxW, this.workBuffer, 0);
	}

	public final void drawWrappedAt(Graphics g, int x, int y, StringBuffer text, int charOffset) {
		this.workBuffer.setLength(0);
		this.workBuffer.append(text.toString());
		this.expandPlaceholdersIn(this.workBuffer);
		int maxW = this.wrapWidth - x;
		if ((this.flags & BITMAPTEXT_FLAG_CENTER) != 0) {
			maxW <<= 1;
		}
		this.drawBuffer(g, x, y, maxW, this.workBuffer, charOffset);
	}

	public final int measureText(int idx) {
		if (!this.loaded) {
			return 0;
		}
		this.workBuffer.setLength(0);
		this.workBuffer.append(this.texts[idx]);
		if (this.needsExpand[idx]) {
			this.expandPlaceholdersIn(this.workBuffer);
		}
		return this.measureBuffer(this.workBuffer);
	}

	public final int measureString(String text) {
		this.workBuffer.setLength(0);
		this.workBuffer.append(text);
		return this.measureBuffer(this.workBuffer);
	}

	public final int measureBuffer(StringBuffer sb) {
		int[] scratch = new int[5];
		this.layoutLine(scratch, 0, sb, 0);
		return scratch[3];
	}
}
