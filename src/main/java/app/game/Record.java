/*
 * Holds one record's flags and code and converts it to and from seven bytes: active, locked, a
 * big-endian code, then visible.
 */
package app.game;

public final class Record {
    /**
     * Matches the byte count that readFrom and writeTo use.
     */
    public static int getSize() {
        return 7;
    }

    public boolean      locked;
    public boolean      visible;
    public int          code;
    public boolean      dirty;
    public boolean      active;

    public Record() {
        active = false;
        dirty = false;
        locked = false;
        visible = false;
        code = 259;
    }

    /**
     * Needs seven bytes from offset and leaves dirty unchanged.
     */
    public final void readFrom(byte[] b, int offset) {
        active = false;
        locked = false;
        visible = false;

        if (b[offset++] != 0) {
            active = true;
        }
        if (b[offset++] != 0) {
            locked = true;
        }
        // Masking with 255 stops sign extension, so bytes 0, 0, 1, 3 give 259.
        code = ((b[offset++] & 255) << 24) | ((b[offset++] & 255) << 16) |
                ((b[offset++] & 255) << 8) | (b[offset++] & 255);
        if (b[offset++] != 0) {
            visible = true;
        }
    }

    public final void writeTo(byte[] b, int offset) {
        b[offset++] = (byte) (active ? 1 : 0);
        b[offset++] = (byte) (locked ? 1 : 0);
        // The most significant byte goes first, as readFrom expects.
        b[offset++] = (byte) (code >> 24 & 0xFF);
        b[offset++] = (byte) (code >> 16 & 0xFF);
        b[offset++] = (byte) (code >> 8 & 0xFF);
        b[offset++] = (byte) (code & 0xFF);
        b[offset++] = (byte) (visible ? 1 : 0);
    }

    public final void reset() {
        active = false;
        visible = false;
        locked = false;
        code = 0;
    }
}
