package app.game;

/**
 * The tournament bracket of eight players: four matches, then two, then the final,
 * each page one round, and the winner's page (SelectScreen's last). It is saved with the settings,
 * and with it the human's player.
 */
public final class Progress {

    /** The matches of each round; the last page holds the winner. */
    public static int[] counts = { 4, 2, 1, 1 };

    /** One match: the two players (-1 while not known) and the frames each won (-1 while not played). */
    public static final class Entry {
        public int[] left = new int[2];
        public int[] right = new int[2];
    }

    private Entry[][] entries;

    public Progress() {
        entries = new Entry[counts.length][];
        for (int page = 0; page < counts.length; page++) {
            entries[page] = new Entry[counts[page]];
            for (int i = 0; i < counts[page]; i++) {
                entries[page][i] = new Entry();
            }
        }
        reset();
    }

    /** A new bracket: the eight players in pairs in the first round. */
    public final void reset() {
        for (int page = 0; page < counts.length; page++) {
            for (int i = 0; i < counts[page]; i++) {
                Entry e = entries[page][i];
                for (int k = 0; k < 2; k++) {
                    e.left[k] = page == 0 ? i * 2 + k : -1;
                    e.right[k] = -1;
                }
            }
        }
    }

    public final int getSize() {
        return 8 * 4 + 1;
    }

    public final void writeTo(byte[] b, int offset) {
        for (int page = 0; page < counts.length; page++) {
            for (int i = 0; i < counts[page]; i++) {
                Entry e = entries[page][i];
                for (int k = 0; k < 2; k++) {
                    b[offset++] = (byte) e.left[k];
                    b[offset++] = (byte) e.right[k];
                }
            }
        }
        b[offset] = (byte) Career.players[0];
    }

    public final void readFrom(byte[] b, int offset) {
        for (int page = 0; page < counts.length; page++) {
            for (int i = 0; i < counts[page]; i++) {
                Entry e = entries[page][i];
                for (int k = 0; k < 2; k++) {
                    e.left[k] = b[offset++];
                    e.right[k] = b[offset++];
                }
            }
        }
        Career.players[0] = b[offset];
    }

    /** The match i of a round, or null past the round's matches. */
    public final Entry getEntry(int page, int i) {
        if (page < 0 || page >= counts.length || i < 0 || i >= counts[page]) {
            return null;
        }
        return entries[page][i];
    }

    /**
     * Loads the saved game (part as SaveManager.loadPart reads it) and gives the match
     * of the slot's player (Career.players) in the last round that has its players.
     */
    public final Entry loadPart(int slot, int part) {
        SaveManager.loadPart(part);
        int page = counts.length - 1;
        while (page > 0 && entries[page][0].left[0] < 0) {
            page--;
        }
        for (int i = 0; i < counts[page]; i++) {
            if (entries[page][i].left[0] == Career.players[slot] || entries[page][i].left[1] == Career.players[slot]) {
                return entries[page][i];
            }
        }
        return entries[page][0];
    }
}
