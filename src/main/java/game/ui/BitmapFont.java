package game.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
  private int       imageIndex;      // cache slot of the glyph-atlas image
  private short[]   glyphX;          // atlas x-offset of each glyph
  private short[]   glyphY;          // atlas y-offset of each glyph
  private byte[]    glyphWidths;     // pixel width of each glyph
  public  int       lineHeight = 0;  // line height of the glyph rows
  public  String[]  strings;         // string table loaded by loadStrings
  public  boolean[] markup;          // strings[] entry i has token markup
  private static StringBuffer[] argBuffers; // per-token substitution buffers
  private short     charSpacing;     // extra spacing between glyphs
  private int       glyphCount = 0;

  public static int maxRows = 1;
  public  int       selected  = -1;

  // glyph character set; the index of a char in it is its glyph index
  public String        text = null;
  public int           extraX = 0;
  public int           extraY = 0;
  public static StringBuffer sharedBuffer = new StringBuffer();

  public boolean ready = false;

  public int      alignFlags = 0x4;

  private static boolean keepSpaces = false;

  // scratches for measurement/layout functions, replacing allocations
  private static int[] lineScratch = new int[5];
  private static int[] pairScratch = new int[2];
  private static int[] measureScratch = new int[6];
  private static int[] wrapScratch = new int[125];
  private static int[] lineStarts = null;

  public static void initBuffers()
  {
    argBuffers = new StringBuffer[10];
    for(int i = 0; i < argBuffers.length; i++)
      argBuffers[i] = new StringBuffer();
    lineStarts = new int[250];
  }

  public BitmapFont(int imageIndex, String path)
  {
    InputStream stream = null;
    DataInputStream reader = null;

    try
    {
      this.imageIndex = imageIndex;
      ResourceCache.getImage(this.imageIndex);
      Image image = ResourceCache.images[this.imageIndex];
      int imageWidth = image.getWidth();

      if((stream = getClass().getResourceAsStream(path)) == null)
        throw new IOException();
      
      reader = new DataInputStream(stream);

      reader.readByte();               // first header byte is ignored
      glyphCount = reader.readByte() & 0xFF;
      lineHeight = reader.readByte() & 0xFF;
      extraX = reader.readByte();
      extraY = reader.readByte();
      charSpacing = (short) reader.readByte();
      glyphCount += 5;

      glyphX      = new short[glyphCount];
      glyphY      = new short[glyphCount];
      glyphWidths = new byte[glyphCount];

      int i = 0;
      for(i = 0; i < (glyphCount - 5); i++)
      {
        glyphWidths[i] = reader.readByte();
        glyphX[i] = reader.readShort();
        while(glyphX[i] >= imageWidth)
        {
          glyphX[i] -= imageWidth;
          glyphY[i] += lineHeight;
        }
      }

      for(int j = 0; j < 5; j++)
      {
        glyphWidths[i + j] = 0;
        glyphX[i + j] = -1;
        glyphY[i + j] = -1;
      }

      glyphWidths[i++] = (byte) extraX;
      glyphWidths[i]   = (byte) extraY;
    }
    catch (IOException e) {}

    for (int i = 0; i < 2; ++i)
      try
      {
        switch (i)
        {
          case 0:
            if (stream != null) { stream.close(); stream = null; }
            break;

          case 1:
            if (reader != null) { reader.close(); reader = null; }
            break;
        }
      }
      catch (IOException e) {}
  }

  public final void  loadStrings(String path, int index)
  {
    InputStream    stream = null;
    DataInputStream reader = null;

    strings = null;
    
    try
    {
      if ((stream = getClass().getResourceAsStream(path)) == null)
        throw new IOException();

      reader = new DataInputStream(stream);

      short count = reader.readShort();
      strings = new String[count];
      markup  = new boolean[count];

      for (int i = 0; i < count; ++i)
      {
        strings[i] = reader.readUTF();
        markup[i]  = processString(strings[i]);
      }
      
      selectString(index);
    }
    catch (IOException e) {}

    for (int i = 0; i < 2; ++i)
      try
      {
        switch (i)
        {
          case 0:
            if (stream != null) { stream.close(); stream = null; }
            break;

          case 1:
            if (reader != null) { reader.close(); reader = null; }
            break;
        }
      }
      catch (IOException e) {}

    
    System.gc();
    ready = true;
  }
  
  private void selectString(int index)
  {
    this.selected = index;
    sharedBuffer.setLength(0);
    sharedBuffer.append(strings[selected]);
    sharedBuffer.append(' ');
    sharedBuffer.append('\u00A0');
    sharedBuffer.append('\n');
    text  = sharedBuffer.toString();
  }

  private void copyFrom(BitmapFont source)
  {
    this.strings    = source.strings;
    this.markup     = source.markup;
    this.ready      = true;
  }

  public final void setFrom(BitmapFont source, int index)
  {
    copyFrom(source);
    selectString(index);
  }
  
  public final String getString(int index)
  {
    if (!this.ready)
      return null;

    return strings[index];
  }

  public static void setArg(int argIndex, String argString)
  {
    argBuffers[argIndex].setLength(0);
    argBuffers[argIndex].append(argString);
  }

  public static void setArg(int argIndex, int value)
  {
    argBuffers[argIndex].setLength(0);
    argBuffers[argIndex].append(value);
  }

  private boolean processString(String sourceStr)
  {
    sharedBuffer.setLength(0);
    sharedBuffer.append(sourceStr);

    return expandArgs(sharedBuffer);
  }

  private static boolean expandArgs(StringBuffer buffer)
  {
    boolean changed = false;

    char tokenChar, argChar;

    for(int i = 0; i < buffer.length(); i++)
    {
      tokenChar = buffer.charAt(i);
      
      if(tokenChar == '\u0002')
      {
        i++;
        i++;
      }
      
      if(tokenChar == '\u0001')
      {
        if((i + 1) >= buffer.length())
        {
          buffer.deleteCharAt(i);
          return changed;
        }

        argChar = buffer.charAt(i + 1);
        buffer.delete(i, i + 2);

        if(argChar < 10)
        {
          for(int j = argBuffers[argChar].length() - 1; j >= 0; j--)
            buffer.insert(i, argBuffers[argChar].charAt(j));

          i += argBuffers[argChar].length();
        }

        changed = true;
      }
    }

    return changed;
  }

  // lineScan: [0] stop position, [1] width, [2] width before the last glyph,
  // [3] stop type (0 space, 1 glyph, 2 break, 4 newline, 5 end of text), [4] line height
  private void scanLine(int[] lineScan, StringBuffer sourceStr, int lineWidth, int fromChar)
  {
    int wrapWidth = lineWidth > 0 ? lineWidth : Integer.MAX_VALUE;
    lineScan[4] = lineHeight;
    lineScan[3] = 0;

    char scanChar;
    int scanWidth = 0;
    int pos = fromChar;
    int charCount = 0;
    int glyphIdx;

    for(/**/; pos < sourceStr.length(); pos++)
    {
      lineScan[2] = scanWidth;

      if (charCount > 0)
        scanWidth += charSpacing;

      charCount++;

      if((scanChar = sourceStr.charAt(pos)) == '\u0002')
      {
        pos++;
        pos++;
      }
      else
      {
        if((glyphIdx = text.indexOf(scanChar)) >= 0)
        {
          scanWidth += glyphWidths[glyphIdx];

          if(scanChar == '\n')
          {
            lineScan[3] = 0x4;
            break;
          }

          if(" \u200B".indexOf(scanChar) >= 0)
          {
            if(keepSpaces) { lineScan[3] = 0x1; break; } else { lineScan[3] = 0x0; break; }
          }

          if("".indexOf(scanChar) >= 0) { lineScan[3] = 0x1; break; }
          if("".indexOf(scanChar) >= 0) { lineScan[3] = 0x2; break; }

          if(scanWidth <= wrapWidth)
          {
            lineScan[3] = 0x1;
            continue;
          }

          if(scanWidth > wrapWidth)
          {
            if(pos > fromChar)
            {
              // the glyph does not fit: step back before it
              pos--;

              scanWidth -= glyphWidths[glyphIdx];

              if (charCount > 0)
                scanWidth -= charSpacing;

              break;
            }

            lineScan[3] = 0x1;
            break;
          }
        }
      }
    }

    lineScan[0] = pos;
    lineScan[1] = scanWidth;

    if (pos == sourceStr.length())
    {
      lineScan[3] = 0x5;
      lineScan[2] = scanWidth;
    }
  }

  // layoutResult: [0] line start, [1] line end, [2] next line start,
  // [3] line width, [4] last stop type, [5] line height
  private void layoutLine(int[] layoutResult, int maxWidth, StringBuffer sourceStr, int fromChar)
  {
    int widthLimit = maxWidth > 0 ? maxWidth : Integer.MAX_VALUE;
    int iterCount = 0;
    int endType = -1;
    int prevGlyphWidth = 0;
    int trailingSpace = 0;
    int lineStart = fromChar;
    int scanPos = fromChar;
    int lineWidth = 0;

    layoutResult[5] = this.lineHeight;

    
    while((scanPos < sourceStr.length()) && (scanPos >= 0))
    {
      boolean lineCommitted = false;
      
      scanLine(lineScratch, sourceStr, widthLimit, scanPos);
      iterCount++;

      int breakChar = lineScratch[0];
      int scanEndType = lineScratch[3];

      // skip spaces at the start of the line
      if(!keepSpaces && (breakChar == lineStart) && (scanEndType == 0x0))
      {
        scanPos++;
        lineStart++;
        continue;
      }

      int totalWidth = lineScratch[1];
      int midGlyphWidth = lineScratch[2];
      int newWidth = lineWidth + totalWidth;
      int newWidth2 = lineWidth + midGlyphWidth;

      int charSpace = totalWidth - midGlyphWidth;
      
      if(lineWidth > 0)
      {
        newWidth += this.charSpacing;
        newWidth2 += this.charSpacing;
      }

      if(scanEndType == 0x4)
      {
        if (newWidth2 <= widthLimit)
        {
          if(lineScratch[4] > layoutResult[5])
            layoutResult[5] = lineScratch[4];

          scanPos = breakChar + 1;
          lineWidth = newWidth2;
        }

        trailingSpace = 0;
        break;
      }
      
      if(scanEndType == 0x0)
      {
        if(newWidth > widthLimit)
        {
          if((newWidth2 > widthLimit) && (iterCount != 1)) break;

          scanPos = breakChar + 1;
          lineWidth = newWidth2;
          trailingSpace = 0;
          break;
        }

        lineCommitted = true;

        if(endType == 0x0 && breakChar == scanPos)
          trailingSpace += charSpace;
        else
          trailingSpace = charSpace;

        scanPos = breakChar + 1;
        lineWidth = newWidth;
      }
      else if(scanEndType == 0x1)
      {
        if((newWidth > widthLimit) && (iterCount != 1))
          break;

        lineCommitted = true;
        scanPos = breakChar + 1;
        lineWidth = newWidth;
        trailingSpace = 0;
      }
      else if(scanEndType == 0x2)
      {
        if(newWidth > widthLimit)
        {
          if((newWidth2 > widthLimit) && (iterCount != 1)) break;

          scanPos = breakChar + 1;
          lineWidth = newWidth2;
          trailingSpace = 0;
          break;
        }

        lineCommitted = true;
        scanPos = breakChar + 1;
        lineWidth = newWidth;
        trailingSpace = 0;
      }
      else if(scanEndType == 0x5)
      {
        if((newWidth2 > widthLimit) && (iterCount != 1))
          break;

        scanPos = breakChar;
        lineWidth = newWidth2;
        trailingSpace = 0;
        break;
      }

      if(lineCommitted && lineScratch[4] > layoutResult[5])
        layoutResult[5] = lineScratch[4];

      endType = scanEndType;
      prevGlyphWidth = charSpace;
    }

    if(endType == 0x0)
      lineWidth -= trailingSpace;

    layoutResult[4] = endType;
    layoutResult[0] = lineStart;
    layoutResult[2] = scanPos;
    layoutResult[1] = scanPos;
    layoutResult[3] = lineWidth + 0;

    if(endType == 0x3)
      layoutResult[3] += prevGlyphWidth;
  }

  private int[] wrapLines(StringBuffer sourceStr, int wrapWidth, int maxCols, int maxLines, int startChar)
  {
    int widthLimit = wrapWidth > 0 ? wrapWidth : Integer.MAX_VALUE;

    int maxLineWidth = 0;
    int rowCount = (maxCols * maxLines);
    int lineCount = 0;

    char firstCharOfLine;

    int linePos = startChar;
    
    while(linePos < sourceStr.length())
    {
      if(((firstCharOfLine = sourceStr.charAt(linePos)) == '\n') && (maxCols > 1) && ((lineCount % maxCols) == 0))
        linePos++;

      if(lineCount >= rowCount)
      {
        pairScratch[0] = linePos;
        pairScratch[1] = maxLineWidth;

        return pairScratch;
      }

      layoutLine(measureScratch, widthLimit, sourceStr, linePos);
      
      if((lineCount < rowCount) || (maxCols == 1))
      {
        if(measureScratch[3] > maxLineWidth)
          maxLineWidth = measureScratch[3];

        linePos = measureScratch[2];
      }

      lineCount++;
    }

    pairScratch[0] = -1;
    pairScratch[1] = maxLineWidth;
    return pairScratch;
  }

  public final int[] wrapString(boolean forceAlloc, int sourceStrIndex, int wrapWidth, int cols, int startChar)
  {
    if (!this.ready)
      return null;

    sharedBuffer.setLength(0);
    sharedBuffer.append(strings[sourceStrIndex]);

    if (markup[sourceStrIndex])
      expandArgs(sharedBuffer);

    return wrapBuffer(forceAlloc, sharedBuffer, wrapWidth, cols, Integer.MAX_VALUE, startChar);
  }

  public final int[] wrapBuffer(boolean forceAlloc, StringBuffer sourceStr, int wrapWidth, int cols, int startChar)
  {
    return wrapBuffer(forceAlloc, sourceStr, wrapWidth, cols, Integer.MAX_VALUE, startChar);
  }

  private int[] wrapBuffer(boolean forceAlloc, StringBuffer sourceStr, int wrapWidth, int cols, int rows, int startChar)
  {
    int widthLimit = wrapWidth > 0 ? wrapWidth : Integer.MAX_VALUE;

    int lineCount = 0;
    int[] wrapResult = null;
    int rowsDone = 0;
    
    int linePos = startChar;
    lineCount++;
    BitmapFont.lineStarts[0] = linePos;

    while ((cols > 0) && (rowsDone < rows) && ((linePos = (wrapResult = wrapLines(sourceStr, widthLimit, cols, 0x1, linePos))[0]) >= 0))
    {
      BitmapFont.lineStarts[lineCount++] = wrapResult[1];
      BitmapFont.lineStarts[lineCount++] = linePos;
      rowsDone++;
    }

    BitmapFont.lineStarts[lineCount++] = wrapResult[1];
    int destSize = lineCount;

    int[] resultBuffer;

    if(forceAlloc)
      resultBuffer = new int[(destSize + 1)];
    else
      if(((destSize + 1)) > wrapScratch.length)
        resultBuffer = new int[(destSize + 1)];
      else
        resultBuffer = wrapScratch;

    resultBuffer[0] = destSize >> 1;

    for(int i = 0; i < destSize; i++)
      resultBuffer[((i + 1))] = BitmapFont.lineStarts[i];

    return resultBuffer;
  }

  public final void draw(Graphics graphics, int drawX, int drawY, int index)
  {
    drawIndexed(graphics, drawX, drawY, GameScreen.screenWidth - (((this.alignFlags & 0x1) != 0) ? 0 : drawX), index, 0);
  }

  public final void drawIndexed(Graphics graphics, int drawX, int drawY, int wrapWidth, int index, int startChar)
  {
    if (!this.ready)
      return;

    sharedBuffer.setLength(0);
    sharedBuffer.append(strings[index]);

    if (markup[index])
      expandArgs(sharedBuffer);

    drawWrapped(graphics, drawX, drawY, wrapWidth, sharedBuffer, startChar);
  }

  public final void draw(Graphics graphics, int drawX, int drawY, StringBuffer sourceStr)
  {
    drawWrapped(graphics, drawX, drawY, GameScreen.screenWidth - (((this.alignFlags & 0x1) != 0) ? 0 : drawX), sourceStr, 0);
  }

  public final void drawWrapped(Graphics graphics, int drawX, int drawY, int wrapWidth, StringBuffer sourceStr, int startChar)
  {
    int[] lineGeometry = wrapBuffer(false, sourceStr, wrapWidth, 1, Integer.MAX_VALUE, startChar);
    drawLines(graphics, drawX, drawY, wrapWidth, sourceStr, 0, lineGeometry);
  }

  private void drawLines(Graphics graphics, int drawX, int drawY, int wrapWidth, StringBuffer sourceStr, int row, int[] lineGeometry)
  {
    Image atlas = ResourceCache.images[this.imageIndex];

    int widthLimit = wrapWidth > 0 ? wrapWidth : Integer.MAX_VALUE;

    int linePos = row;

    int lineCount;
    
    if (lineGeometry == null)
    {
      lineCount = 0x7FFFFFFF;
      linePos = 0;
    }
    
    else lineCount = lineGeometry[0];

    int substrStart;
    int substrEnd;
    int glyphIdx;

    char drawChar;
    
    int textCursorY = drawY;

    int drawRowStr = row;
    
    while ((linePos - (lineGeometry == null ? 0 : row)) < lineCount)
    {
      if ((linePos - (lineGeometry == null ? 0 : row)) >= maxRows)
        return;

      if((lineGeometry == null) && (drawRowStr < sourceStr.length()))
      {
        if(((drawChar = sourceStr.charAt(drawRowStr)) == '\n') && (linePos == 0))
          drawRowStr++;
      }

      if(lineGeometry == null)
      {
        layoutLine(measureScratch, widthLimit, sourceStr, drawRowStr);
        drawRowStr = measureScratch[2];
        substrStart = measureScratch[0];
        substrEnd = measureScratch[1];
      }
      else
      {
        substrStart = lineGeometry[1 + (linePos * 2)];

        if(((linePos + 1) < lineCount))
          substrEnd = lineGeometry[((1 + ((linePos + 1) * 2)))];
        else
          substrEnd = sourceStr.length();
      }

      int textCursorX = drawX;

      if((lineGeometry == null) && ((this.alignFlags & 0x1) != 0))
      {
        textCursorX -= (measureScratch[3] >> 1);
      } else if((lineGeometry == null) && ((this.alignFlags & 8) != 0))
      {
        textCursorX -= measureScratch[3];
      }

      if((lineGeometry != null) && ((this.alignFlags & 0x1) != 0))
      {
        textCursorX -= (lineGeometry[1 + (linePos * 2) + 1] >> 1);
      } else if((lineGeometry != null) && ((this.alignFlags & 8) != 0))
      {
        textCursorX -= lineGeometry[1 + (linePos * 2) + 1];
      }

      for(int i = substrStart; i < substrEnd; i++)
      {
        if(((drawChar = sourceStr.charAt(i)) == '\u0002'))
        {
          i++;
          i++;
          continue;
        }

        if((glyphIdx = text.indexOf(drawChar)) >= 0)
        {
          if((glyphWidths[glyphIdx] <= 0) || ((glyphX[glyphIdx] < 0) && (glyphY[glyphIdx] < 0)))
          {
            textCursorX += (glyphWidths[glyphIdx] + charSpacing);
            continue;
          }

          // a soft hyphen is only drawn at the end of a line
          if((("\u00AD".indexOf(sourceStr.charAt(i))) >= 0) && (i != (substrEnd - 1)))
            continue;

          ResourceCache.drawClipped(graphics, atlas, textCursorX, textCursorY, glyphWidths[glyphIdx], lineHeight, glyphX[glyphIdx], glyphY[glyphIdx]);
          textCursorX += (glyphWidths[glyphIdx] + charSpacing);
        }
      }

      textCursorY += lineHeight;
      linePos++;
    }
  }

  public final int measureText(StringBuffer sourceStr)
  {
    layoutLine(measureScratch, 0, sourceStr, 0);
    return measureScratch[3];
  }

  public final int measureText(String sourceStr)
  {
    sharedBuffer.setLength(0);
    sharedBuffer.append(sourceStr);

    return measureText(sharedBuffer);
  }

  public final int measureString(int index)
  {
    if (!this.ready)
      return 0;

    sharedBuffer.setLength(0);
    sharedBuffer.append(strings[index]);

    if (markup[index])
      expandArgs(sharedBuffer);

    return measureText(sharedBuffer);
  }
}
