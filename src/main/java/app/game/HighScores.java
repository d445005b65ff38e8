/*
 * Keeps a ten-entry score table and a set of player counters in static fields, and converts them
 * to and from one fixed byte record. `load` and `save` walk the same layout in the same order: a
 * count byte, then ten entries of a 10-byte name and a 4-byte big-endian score, then a 10-byte
 * player name, then five counters stored as interleaved little-endian ints. `reset` fills default
 * names and scores. `qualifies` tests a score against the table, and `insertEntry` files the
 * current `distance` under `playerName`. All state is static, so every instance shares it, and
 * constructing one resets it.
 */
package app.game;

public final class HighScores {
    /**
     * Number of table entries that `qualifies` and `insertEntry` look at; `load` takes it from the
     * first record byte and `reset` sets it to 10.
     */
    public static int size = 0;
    public static int reserved = 0;
    public static String[] names;
    public static int[] scores = new int[10];
    public static String playerName;
    public static boolean dirty;
    public static int playTime;
    public static boolean pendingSave;
    public static int distance;
    public static int laps;
    public static int wins;
    public static int losses;
    
    public HighScores() {
        HighScores.reset();
    }
    
    /**
     * Reads 171 bytes starting at offset `i`, so `data` must hold that many from there. Zero bytes
     * inside a name are skipped rather than ending it. A name slot made only of zeros leaves the
     * previous `names[n]` in place.
     */
    public static void load(final byte[] data, int i) {
        HighScores.size = data[i++];
        final StringBuffer nameBuffer;
        (nameBuffer = new StringBuffer()).setLength(0);
        for (int n = 0; n < 10; ++n) {
            nameBuffer.setLength(0);
            for (int j = 0; j < 10; ++j) {
                if (data[i] != 0) {
                    nameBuffer.append((char)data[i++]);
                }
                else {
                    ++i;
                }
            }
            if (nameBuffer.length() > 0) {
                HighScores.names[n] = nameBuffer.toString();
            }
            HighScores.scores[n] = (data[i++] & 0xFF) << 24 | (data[i++] & 0xFF) << 16 | (data[i++] & 0xFF) << 8 | (data[i++] & 0xFF);
        }
        nameBuffer.setLength(0);
        for (int k = 0; k < 10; ++k) {
            if (data[i] != 0) {
                nameBuffer.append((char)data[i++]);
            }
            else {
                ++i;
            }
        }
        if (nameBuffer.length() > 0) {
            HighScores.playerName = nameBuffer.toString();
        }
        // Round `j` reads byte `j` of all five counters, so the record holds the five low bytes
        // first, then the five next bytes, and so on. Each byte is ORed into the field, so the
        // result equals the stored value only if the field was zero before.
        for (int j = 0; j < 4; ++j) {
            HighScores.playTime |= (data[i++] & 0xFF) << j * 8;
            HighScores.distance |= (data[i++] & 0xFF) << j * 8;
            HighScores.laps |= (data[i++] & 0xFF) << j * 8;
            HighScores.wins |= (data[i++] & 0xFF) << j * 8;
            HighScores.losses |= (data[i++] & 0xFF) << j * 8;
        }
    }
    
    /**
     * Writes the layout that `load` reads. Names longer than 10 characters are cut to 10, shorter
     * ones are padded with zeros, and each character keeps only its low 8 bits.
     */
    public static void save(final byte[] data, int i) {
        data[i++] = (byte)HighScores.size;
        for (int n = 0; n < 10; ++n) {
            for (int j = 0; j < 10; ++j) {
                if (HighScores.names[n] != null) {
                    if (j < HighScores.names[n].length()) {
                        data[i++] = (byte)HighScores.names[n].charAt(j);
                    }
                    else {
                        data[i++] = 0;
                    }
                }
                else {
                    data[i++] = 0;
                }
            }
            data[i++] = (byte)(HighScores.scores[n] >> 24 & 0xFF);
            data[i++] = (byte)(HighScores.scores[n] >> 16 & 0xFF);
            data[i++] = (byte)(HighScores.scores[n] >> 8 & 0xFF);
            data[i++] = (byte)(HighScores.scores[n] & 0xFF);
        }
        for (int k = 0; k < 10; ++k) {
            if (HighScores.playerName != null) {
                if (k < HighScores.playerName.length()) {
                    data[i++] = (byte)HighScores.playerName.charAt(k);
                }
                else {
                    data[i++] = 0;
                }
            }
            else {
                data[i++] = 0;
            }
        }
        for (int j = 0; j < 4; ++j) {
            data[i++] = (byte)(HighScores.playTime >> j * 8 & 0xFF);
            data[i++] = (byte)(HighScores.distance >> j * 8 & 0xFF);
            data[i++] = (byte)(HighScores.laps >> j * 8 & 0xFF);
            data[i++] = (byte)(HighScores.wins >> j * 8 & 0xFF);
            data[i++] = (byte)(HighScores.losses >> j * 8 & 0xFF);
        }
    }
    
    /**
     * Returns true as soon as `score` is strictly greater than one of the first `size` entries. A
     * tie does not qualify, and with `size` 0 the result is false.
     */
    public static boolean qualifies(final int score) {
        for (int i = 0; i < HighScores.size; ++i) {
            if (score > HighScores.scores[i]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Inserts `distance` before the first entry it beats. Example with the reset table (1000 down
     * to 100) and `distance` 950: `i`=0 fails (1000), `i`=1 matches (900). Entries 1..8 move down
     * one place, the old last entry (100) is dropped, and slot 1 gets 950. `playerName` must be
     * non-null, or `toString` throws.
     */
    public static int insertEntry() {
        for (int i = 0; i <= HighScores.size; ++i) {
            if (i == 10) {
                break;
            }
            if (HighScores.distance > HighScores.scores[i]) {
                // Shifting runs from the end toward `i` so that no entry is overwritten before it
                // is copied. Index 10 is skipped because the arrays end at 9. Every name shifted
                // must be non-null.
                for (int j = HighScores.size; j > i; --j) {
                    if (j != 10) {
                        HighScores.scores[j] = HighScores.scores[j - 1];
                        HighScores.names[j] = HighScores.names[j - 1].toString();
                    }
                }
                HighScores.scores[i] = HighScores.distance;
                HighScores.distance = 0;
                HighScores.names[i] = HighScores.playerName.toString();
                HighScores.pendingSave = false;
                // `wins` receives the 1-based rank, here 2 in the example above. The method
                // returns 1 whether or not anything was inserted.
                HighScores.wins = i + 1;
                break;
            }
        }
        return 1;
    }
    
    /**
     * 171 is the byte count of the record that `save` writes: 1 + 10×(10+4) + 10 + 5×4.
     */
    public static int getFormatId() {
        return 171;
    }
    
    /**
     * Gives scores 1000, 900, … 100 and empty names. `playTime`, `dirty` and `reserved` are not
     * touched.
     */
    public static void reset() {
        HighScores.size = 10;
        HighScores.names = new String[10];
        HighScores.scores = new int[10];
        HighScores.pendingSave = false;
        HighScores.distance = 0;
        HighScores.laps = 0;
        HighScores.wins = 0;
        HighScores.losses = 0;
        HighScores.playerName = null;
        for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < 10; ++j) {
                HighScores.names[i] = new String("");
            }
            HighScores.scores[i] = (10 - i) * 100;
        }
    }
}
