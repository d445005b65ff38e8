/*
 * Holds one game session in static fields and packs it into a little-endian byte record. The
 * record has fifteen header bytes: mode, level, lives, bonus, the two pair values and paused, then
 * speed and timer as four bytes each. Sixteen nine-byte body entries follow, each holding X, Y and
 * an active byte. loadFrom fills the fields from live bodies and game values, writeState
 * serializes them and readState restores them from the same layout. recordSize only matches that
 * layout once reset() has run.
 */
package app.game;

/**
 * Serialization codec for the complete game session state.
 * Captures all gameplay variables needed to save/restore a session.
 */
public final class GameState {

    /**
     * Returned by getRecordSize(). reset() replaces the initial 12 with 159, the size of the full
     * layout.
     */
    public static  int recordSize = 12;

    /**
     * Bytes per body entry: four for X, four for Y and one active flag.
     */
    public static  int recordStride = 9;            

    public static int mode;
    public static int level;
    public static int lives;
    public static int bonus;
    public static  int[] pair = new int[2];
    public static int speed = 2;
    public static  boolean paused = false;
    public static int timer;
    public static int[] coordsX = new int[16];
    public static int[] coordsY = new int[16];
    public static boolean[] activeFlags = new boolean[16];

    /**
     * Single-byte fields are sign-extended, so a stored byte of 200 reads back as -56. Values only
     * survive a round trip within -128..127.
     */
    public static  void readState(byte src[], int pos) {
        int off = pos;
        mode = src[off++];
        level = src[off++];
        lives = src[off++];
        bonus = src[off++];
        pair[0] = src[off++];
        pair[1] = src[off++];
        paused = src[off++] != 0;
        
        
        // Masking with 0xFF stops sign extension before the bytes are combined lowest first. For
        // example, bytes 02 00 00 00 give speed 2.
        int b1 = src[off + 0] & 0xFF;
        int b2 = src[off + 1] & 0xFF;
        int b3 = src[off + 2] & 0xFF;
        int b4 = src[off + 3] & 0xFF;
        int v = b4 << 24 | b3 << 16 | b2 << 8 | b1;
        
        speed = v;
        off += 4;
        int b5 = src[off + 0] & 0xFF;
        
        
        int b6 = src[off + 1] & 0xFF;
        int b7 = src[off + 2] & 0xFF;
        int b8 = src[off + 3] & 0xFF;
        int v2 = b8 << 24 | b7 << 16 | b6 << 8 | b5;
        
        timer = v2;
        off += 4;

        // Entry i starts at pos + 15 + 9 * i, and any nonzero ninth byte marks it active.
        for(int i = 0; i < 16; i++) {
            int b9 = src[off + 0] & 0xFF;
            int b10 = src[off + 1] & 0xFF;
            int b11 = src[off + 2] & 0xFF;
            int b12 = src[off + 3] & 0xFF;
            int v3 = b12 << 24 | b11 << 16 | b10 << 8 | b9;	
            coordsX[i] = v3;
            int b13 = src[off + 4] & 0xFF;
            int b14 = src[off + 5] & 0xFF;
            int b15 = src[off + 6] & 0xFF;
            int b16 = src[off + 7] & 0xFF;
            int v4 = b16 << 24 | b15 << 16 | b14 << 8 | b13;
            coordsY[i] = v4;
            
            
            boolean nonZero = false;
            if(src[off + 8] != 0 ){
            	
            nonZero = true;
            }
            
            boolean active = nonZero;
            activeFlags[i] = active;
            off += recordStride;
        }
    }

    /**
     * Writes the same 159-byte layout that readState expects. Only the low eight bits of mode,
     * level, lives, bonus and both pair values are kept.
     */
    public static  void writeState(byte dst[], int pos) {
        dst[pos++] = (byte) mode;
        dst[pos++] = (byte) level;
        dst[pos++] = (byte) lives;
        dst[pos++] = (byte) bonus;
        dst[pos++] = (byte) pair[0];
        dst[pos++] = (byte) pair[1];
        dst[pos++] = (byte) (paused ? 1 : 0);
        dst[pos++] = (byte) (speed >> 0 & 0xFF);
        dst[pos++] = (byte) (speed >> 8 & 0xFF);
        dst[pos++] = (byte) (speed >> 16 & 0xFF);
        dst[pos++] = (byte) (speed >> 24 & 0xFF);
        // The value is written lowest byte first, so a timer of 300 (0x12C) becomes 2C 01 00 00.
        dst[pos++] = (byte) (timer >> 0 & 0xFF);
        dst[pos++] = (byte) (timer >> 8 & 0xFF);
        dst[pos++] = (byte) (timer >> 16 & 0xFF);
        dst[pos++] = (byte) (timer >> 24 & 0xFF);

        int off = pos;
        for(int i = 0; i < 16; i++) {
            dst[off + 0] = (byte) (coordsX[i] >> 0 & 0xFF);
            dst[off + 1] = (byte) (coordsX[i] >> 8 & 0xFF);
            dst[off + 2] = (byte) (coordsX[i] >> 16 & 0xFF);
            dst[off + 3] = (byte) (coordsX[i] >> 24 & 0xFF);
            dst[off + 4] = (byte) (coordsY[i] >> 0 & 0xFF);
            dst[off + 5] = (byte) (coordsY[i] >> 8 & 0xFF);
            dst[off + 6] = (byte) (coordsY[i] >> 16 & 0xFF);
            dst[off + 7] = (byte) (coordsY[i] >> 24 & 0xFF);
            // Active entries are written as 0xFF, and readState accepts any nonzero byte as
            // active.
            dst[off + 8] = (byte) (activeFlags[i] ? -1 : 0);
            off += recordStride;
        }
    }

    /**
     * bodies needs at least sixteen elements, each with a non-null position. bonus and pair are
     * not changed here.
     */
    public static  void loadFrom(Body bodies[], int lifeCount, boolean isPaused, int updateInterval, int frameTimer, int currentLevel, int gameMode) {
        boolean prevZeroZ = false;
        for(int i = 0; i < 16; i++) {
            // A body counts as active only when its Z coordinate is above -840. The flag is
            // cleared after each store, so it never carries over to the next body.
            if(bodies[i].position.coordZ > -840) 
            	prevZeroZ = true;
            coordsX[i] = bodies[i].position.coordX;
            coordsY[i] = bodies[i].position.coordY;
            activeFlags[i] = prevZeroZ;
            prevZeroZ = false;
        }

        mode = gameMode;
        level = currentLevel;
        lives = lifeCount;
        paused = isPaused;
        speed = updateInterval;
        timer = frameTimer;
    }

    public static  int getRecordSize() {
        return recordSize;
    }

    /**
     * Puts every body at (0, 0) and marks it active. It also sets mode to 6, paused to true and
     * speed to 2, and fixes recordSize to the full layout size.
     */
    public static  void reset() {
        Vector3 vTmp = new Vector3();
        vTmp.coordX = 0;
        vTmp.coordY = 0;
        vTmp.coordZ = -840;

        for(int i = 0; i < 16; i++) {
            coordsX[i] = 0;
            coordsY[i] = 0;
            activeFlags[i] = true;
        }

        mode = 6;
        level = 0;
        lives = 0;
        bonus = 0;
        pair[0] = 0;
        pair[1] = 0;
        paused = true;
        speed = 2;
        timer = 0;
        // 15 header bytes plus 16 entries of 9 bytes gives 15 + 144 = 159, which is exactly what
        // writeState emits.
        recordSize = recordStride * 16 + 15;
    }

    /** Create a new GameState with default values. */
    public GameState() {
        reset();
    }
}
