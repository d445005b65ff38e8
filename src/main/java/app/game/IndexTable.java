/*
 * Reads a binary table into four parallel arrays indexed by entry position. load reads the header,
 * then each entry's id, name, size and value, with grow enlarging the arrays. The arrays and count
 * carry over between calls.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class IndexTable {

    public int[] ids;
    public String[] names;
    public int[] sizes;
    public String[] values;
    public int count;
    public int major;
    public int minor;
    public int stamp;

    /**
     * Reads the table from the stream and closes it.
     *
     * @return the number of entries, or -1 on a read error
     */
    public final int load(DataInputStream is) {
        int count = 0;
        try {
            is.readUTF();
            stamp = is.readInt();
            major = is.readInt();
            minor = is.readInt();
            count = is.readInt();
            if (count < 0) {
                throw new IOException("Invalid entry count: " + count);
            }
            // A count no larger than the previous one reuses the existing arrays in place. A
            // larger count restarts them empty and lets grow rebuild them.
            if (count > this.count) {
                ids = new int[0];
                names = new String[0];
                sizes = new int[0];
                values = new String[0];
            }
            this.count = count;
            for (int i = 0; i < count; i++) {
                if (i >= ids.length) {
                    // Capacity doubles from 1 and is capped at count, so count 5 gives lengths 1,
                    // 2, 4, 5.
                    grow(Math.min(count, Math.max(1, ids.length * 2)));
                }
                ids[i] = is.readInt();
                names[i] = is.readUTF();
                sizes[i] = is.readInt();
                values[i] = null;
                values[i] = is.readUTF();
            }
        } catch (IOException ex) {
            // Fields read before the failure keep their new values.
            count = -1;
        } finally {
            try {
                is.close();
            } catch (IOException ex2) {
            }
        }
        return count;
    }

    private void grow(int capacity) {
        ids = Arrays.copyOf(ids, capacity);
        names = Arrays.copyOf(names, capacity);
        sizes = Arrays.copyOf(sizes, capacity);
        values = Arrays.copyOf(values, capacity);
    }
}
