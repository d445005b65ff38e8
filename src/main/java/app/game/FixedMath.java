package app.game;

/**
 * Fixed-point maths of the pool table: 8.8 results, angles in 4096 steps a circle
 * (0 along +x, 1024 along +y).
 */
public final class FixedMath {

    /** Sine of the first quarter circle, 8.8. */
    private static final short[] SINES = new short[1025];

    /**
     * The cue-spin table: for the cue tip at (dx, dy) on the ball, each -3..3 (dy down),
     * four values at ((dx + 3) + (dy + 3) * 7 + dz * 49) * 4: the sideways and the lengthwise
     * pull of the spin, the side spin, and 1 where the tip misses the ball.
     */
    public static final short[] table = new short[7 * 7 * 4];

    static {
        for (int i = 0; i <= 1024; i++) {
            SINES[i] = (short) (Math.sin(i * Math.PI / 2048) * 256 + 0.5);
        }
        for (int dy = -3; dy <= 3; dy++) {
            for (int dx = -3; dx <= 3; dx++) {
                int i = ((dx + 3) + (dy + 3) * 7) * 4;
                table[i] = (short) (-dx * 128);
                table[i + 1] = (short) (dy * 128);
                table[i + 2] = (short) (dx * 128);
                table[i + 3] = (short) (dx * dx + dy * dy > 9 ? 1 : 0);
            }
        }
    }

    /** Sine of the angle, 8.8. */
    public static int sin(int angle) {
        angle &= 4095;
        if (angle < 1024) {
            return SINES[angle];
        }
        if (angle < 2048) {
            return SINES[2048 - angle];
        }
        if (angle < 3072) {
            return -SINES[angle - 2048];
        }
        return -SINES[4096 - angle];
    }

    /** Cosine of the angle, 8.8. */
    public static int cos(int angle) {
        return sin(angle + 1024);
    }

    /** Square root of an 8.8 value, 8.8. */
    public static int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        long n = (long) value << 8;
        long r = n;
        long next = (r + 1) / 2;
        while (next < r) {
            r = next;
            next = (r + n / r) / 2;
        }
        return (int) r;
    }

    /** The angle of the vector (x, y), 0..4095. */
    public static int atan2(int x, int y) {
        long ax = x < 0 ? -(long) x : x;
        long ay = y < 0 ? -(long) y : y;
        if (ax == 0 && ay == 0) {
            return 0;
        }
        long small = Math.min(ax, ay);
        long big = Math.max(ax, ay);
        // the largest angle of the first octant whose tangent is at most small / big
        int lo = 0;
        int hi = 512;
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (SINES[mid] * big <= SINES[1024 - mid] * small) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        int angle = ay > ax ? 1024 - lo : lo;
        if (x < 0) {
            angle = 2048 - angle;
        }
        if (y < 0) {
            angle = 4096 - angle;
        }
        return angle & 4095;
    }
}
