/*
 * Stores a paged text view in a slot array. Slot 0 is an int header, slot 1 the segments (each an
 * array of lines), slot 2 one offset per segment, slot 3 one index per segment, slots 4 and 5 the
 * next and previous objects, slot 6 titles and slot 7 an owner. init must run before any segment
 * access. Header positions 2 and 8 hold the current segment and the number of lines before it.
 * When header position 1 is -3, advance and retreat move a line cursor in position 8 instead of
 * changing segments.
 */
package unnamed;

public final class IndexedTextBuffer
{
   public Object[] slots;

   public IndexedTextBuffer()
   {
      this(8);
      // Only this constructor creates the header; with the other one, slot 0 must be set before
      // any header getter or setter.
      setSlot(0, new int[11]);
   }

   public IndexedTextBuffer(int numSlots)
   {
      slots = new Object[numSlots];
   }

   public final int count()
   {
      return this.countBefore(this.getSegments().length);
   }

   public final Object get(int slot)
   {
      return slots[slot];
   }

   public final void setSlot(int slot, Object value)
   {
      slots[slot] = value;
   }

   public final void setTitles(char titles[][])
   {
      setSlot(6, titles);
   }

   public final void setOwner(Object owner)
   {
      setSlot(7, owner);
   }

   public final char[][] getTitles()
   {
      return (char[][]) get(6);
   }

   public final char[][][] getSegments()
   {
      return (char[][][]) get(1);
   }

   public final void setSegment(int i, char[][] segment, int textOffset)
   {
      ((char[][][])get(1))[i] = segment;
      ((int[])get(2))[i] = textOffset;
   }

   public final void reset()
   {
      ((int[])get(0))[2] = 0;
      ((int[])get(0))[8] = 0;
   }

   public final void setPrevious(Object value, int position)
   {
      ((int[])get(0))[4] =  position;
      setSlot(5, value);
   }

   public final void setNext(Object value, int position)
   {
      ((int[])get(0))[3] =  position;
      setSlot(4, value);
   }

   public final void setIndexAt(int i, int index)
   {
      ((int[])get(3))[i] =  index;
   }

   public final void setTotal(int total)
   {
      ((int[])get(0))[1] = total;
   }

   public final void setMarkA(int value)
   {
      ((int[])get(0))[5] = value;
   }

   public final void setMarkB(int value)
   {
      ((int[])get(0))[6] = value;
   }

   public final void setMarkC(int value)
   {
      ((int[])get(0))[7] = value;
   }

   public final int currentValue()
   {
      // Returns the offset stored in slot 2 for the current segment.
      return ((int[])get(2))[getIndex()];
   }

   public final int getLimit()
   {
      return ((int[])get(0))[8];
   }

   public final int getTotal()
   {
      return ((int[])get(0))[1];
   }

   public final int getIndex()
   {
      return ((int[])get(0))[2];
   }

   public final int findIndexOf(Object owner)
   {
      int[] data = (int[])get(0);
      Object next = get(4);
      Object prev = get(5);

      // Comparison is by identity; if the same object is both next and previous, the next position
      // wins.
      if (next == owner) {
         return data[3];
      } else if(prev == owner) {
         return data[4];
      }

      return -1;
   }

   private int countBefore(int i)
   {
      int count = 0;
      char[][][] segments = getSegments();

      // Sums the line counts of the segments before i; with segments of 2, 3 and 1 lines,
      // countBefore(2) is 5 and count() is 6.
      for(int j = 0; j < i; j++)
      {
         count = count + segments[j].length;
      }

      return count;
   }

   public final void init(int count)
   {
      setSlot(1, new char[count][0][0]);
      setSlot(2, new int[count]);

      int[] values = new int[count];
      // A -1 in each slot-3 entry marks a segment whose index has not been set yet.
      for(int i = 0; i < count; i++)
         values[i] = -1;

      setSlot(3, values);
   }

   public final void setIndex(int index)
   {
      int[] data = (int[])get(0);

      data[2] = index;
      if(data[1] != -3)
         data[8] = countBefore(data[2]);
   }

   public final void advance()
   {
      char[][][] segments = getSegments();
      int[] data = (int[])get(0);
      int index = data[2];

      if(data[1] != -3) {
         if(index+1 < segments.length)
            index++;
         else
            index = 0;

         data[2] = index;
         data[8] = countBefore(data[2]);
      } else {
         // Line mode clamps at the last line: with 6 lines, a limit of 5 stays 5.
         data[8] = Math.min(count()-1, data[8]+1);
      }
   }

   public final void retreat()
   {
      char[][][] segments = getSegments();
      int[] data = (int[])get(0);
      int index = data[2];

      if(data[1] != -3) {
         // Stepping back from segment 0 wraps to the last segment and its line count before it.
         if(index-1 < 0)
            index = segments.length-1;
         else
            index--;

         data[2] = index;
         data[8] = countBefore(data[2]);
      } else {
         data[8] = Math.max(0, data[8]-1);
      }
   }
}
