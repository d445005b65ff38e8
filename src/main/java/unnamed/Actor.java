package unnamed;

public final class Actor {

    public static final byte[] emptyBytes = new byte[0];
    public static final byte[] emptyByteBuffer = new byte[0];
    public static final int[][] SCRIPTS;
    public static final int[] directionTableA;
    public static final int[] TIMING_TABLE;
    public int[] angles;
    public int[] chaseAnims;
    public int[] attackAnims;
    public int[] heights;
    public int[] colorValues;
    public static GameScreen host;
    public static short[][] spriteData = {
        decodeShortArray(27,
                ""),
        decodeShortArray(15,
                ""),
        decodeShortArray(9,
                ""),
        decodeShortArray(21,
                ""),
        decodeShortArray(18,
                ""),
        decodeShortArray(0,
                ""),
        decodeShortArray(3,
                ""),
        decodeShortArray(24,
                ""),
        decodeShortArray(6,
                ""),
        decodeShortArray(12,
                "")
    };

}
