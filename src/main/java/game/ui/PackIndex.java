/*
 * Reads a ranking record from a stream: a leading string and int are skipped, then rank, own index
 * and a counted list of entries with id, name, score and url are read into parallel arrays.
 */
package game.ui;

import java.io.DataInputStream;
import java.io.IOException;

public final class PackIndex {
    public int rank;
    public int ownIndex;
    public int count;
    public String[] names;
    public int[] scores;
    public int[] ids;
    public String[] urls;

    /**
     * Returns the entry count, or -1 on IOException. The finally block closes the stream in both
     * cases.
     */
    public final int read(DataInputStream stream) {
        int i = 0;
        int entryCount = 0;

        try {
            stream.readUTF();
            stream.readInt();
            rank = stream.readInt();
            ownIndex = stream.readInt();
            // The arrays are reallocated only when the new count exceeds the previous one. A
            // smaller read reuses them, and entries past count keep old values.
            if ((entryCount = stream.readInt()) > count) {
                ids = new int[entryCount];
                names = new String[entryCount];
                scores = new int[entryCount];
                urls = new String[entryCount];
            }

            for (count = entryCount; i < count; ++i) {
                ids[i] = stream.readInt();
                names[i] = stream.readUTF();
                scores[i] = stream.readInt();
                urls[i] = null;
                urls[i] = stream.readUTF();
            }
        } catch (IOException e) {
            entryCount = -1;

            return entryCount;
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }

        }

        return entryCount;
    }
}
