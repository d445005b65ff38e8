package game.ui;

import java.io.DataInputStream;
import java.io.IOException;

public final class PackIndex {
    public int majorVersion;
    public int minorVersion;
    public int count;
    public String[] names;
    public int[] sizes;
    public int[] ids;
    public String[] urls;

    public final int read(DataInputStream stream) {
        int i = 0;
        int entryCount = 0;

        try {
            stream.readUTF();
            stream.readInt();
            majorVersion = stream.readInt();
            minorVersion = stream.readInt();
            if ((entryCount = stream.readInt()) > count) {
                ids = new int[entryCount];
                names = new String[entryCount];
                sizes = new int[entryCount];
                urls = new String[entryCount];
            }

            for (count = entryCount; i < count; ++i) {
                ids[i] = stream.readInt();
                names[i] = stream.readUTF();
                sizes[i] = stream.readInt();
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
