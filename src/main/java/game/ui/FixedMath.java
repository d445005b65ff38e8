/*
 * Integer math with 65536 standing for 1.0, widening to long so products and shifted dividends do
 * not overflow.
 */
package game.ui;

// 16.16 fixed-point arithmetic.
public final class FixedMath {
    /**
     * Example: 2.0 times 3.0 is 131072 * 196608 >> 16 = 393216, or 6.0.
     */
    public static int multiply(int x, int y) {
        return (int)((long)x * (long)y >> 16);
    }

    /**
     * A zero divisor throws ArithmeticException.
     */
    public static int divide(int x, int y) {
        return (int)(((long)x << 32) / y >> 16);
    }

    // Eight Newton iterations.
    public static int sqrt(long value) {
        // Starts at (value + 1.0) / 2 and iterates at 8 fractional bits so the shifted dividend
        // stays in range.
        long start = value + 65536L >> 1;
        long iterations = 8L;
        long scaled = value >> 8;
        long guess = start >> 8;
        do {
            guess = (int)(guess + ((scaled << 16) / guess >> 8) >> 1);
        } while (--iterations != 0L);
        return (int)(guess << 8);
    }

    // 411774 is 2*pi, 205887 is pi and 102943 is pi/2 in 16.16.
    public static int sin(int angle) {
        int result;
        int x = angle % 411774;
        boolean negative = x < 0;
        if (negative) {
            x = -x;
        }
        // Folds the angle into 0 to pi/2 and flips the sign in the last two quarters (308830 is pi
        // plus pi/2). An odd polynomial in x then gives the result.
        if (x >= 102943) {
            if (x < 205887) {
                x = 205887 - x;
            } else if (x < 308830) {
                x -= 205887;
                negative ^= true;
            } else {
                x = 411774 - x;
                negative ^= true;
            }
        }
        int square = (int)((long)x * (long)x >> 16);
        result = (int)(x * (65536L + (square * ((square * 498L >> 16) - 10881L) >> 16)) >> 16);
        if (negative) {
            return -result;
        }
        return result;
    }
}
