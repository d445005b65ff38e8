package app.game;

/**
 * 3D integer vector with fixed-point arithmetic (8 fractional bits).
 */
public final class Vector3 {

    /** Component X. */
    public int coordX;

    /** Component Y. */
    public int coordY;

    /** Component Z. */
    public int coordZ;

    /**
     * Fourth value, carried along by addTo() and subtractTo().
     */
    public int weight;

    /** Default constructor - all components initialized to 0. */
    public Vector3() {
    }

    /**
     * Full component constructor.
     *
     * @param x X component
     * @param y Y component
     * @param z Z component
     */
    public Vector3(int x, int y, int z) {
        coordX = x;
        coordY = y;
        coordZ = z;
        weight = 0;
    }

    /**
     * Copy another vector's components into this one.
     *
     * @param other vector to copy from
     */
    public final void copyFrom(Vector3 other) {
        // weight is not copied.
        coordX = other.coordX;
        coordY = other.coordY;
        coordZ = other.coordZ;
    }

    /**
     * Dot product in fixed-point.
     * Result is right-shifted 8 bits.
     *
     * @param other vector to dot with
     * @return dot product scaled down by 8 bits
     */
    public final int dot(Vector3 other) {
        // Each product carries 16 fractional bits, and >> 8 brings the result back to 8. Example:
        // (256,0,0)·(512,0,0) = 131072 >> 8 = 512, i.e. 1.0 × 2.0 = 2.0. The sum is formed before
        // the shift, so components above about 26000 overflow int.
        int product = (coordX * other.coordX
                     + coordY * other.coordY
                     + coordZ * other.coordZ) >> 8;
        return product;
    }

    /**
     * Add this vector's components to another and write result into destination.
     *
     * @param addend another vector
     * @param result destination vector for sum
     */
    public final void addTo(Vector3 addend, Vector3 result) {
        result.coordX = coordX + addend.coordX;
        result.coordY = coordY + addend.coordY;
        result.coordZ = coordZ + addend.coordZ;
        result.weight  = weight + addend.weight;
    }

    /**
     * Add another vector's components into this vector (in-place).
     *
     * @param addend another vector
     */
    public final void add(Vector3 addend) {
        // Unlike addTo(), the in-place add and subtract leave weight unchanged.
        coordX += addend.coordX;
        coordY += addend.coordY;
        coordZ += addend.coordZ;
    }

    /**
     * Subtract another vector's components from this vector (in-place).
     *
     * @param subtrahend another vector
     */
    public final void subtract(Vector3 subtrahend) {
        coordX -= subtrahend.coordX;
        coordY -= subtrahend.coordY;
        coordZ -= subtrahend.coordZ;
    }

    /**
     * Subtract another vector's components from this one and write result into destination.
     *
     * @param subtrahend another vector
     * @param result     destination vector for difference
     */
    public final void subtractTo(Vector3 subtrahend, Vector3 result) {
        result.coordX = coordX - subtrahend.coordX;
        result.coordY = coordY - subtrahend.coordY;
        result.coordZ = coordZ - subtrahend.coordZ;
        result.weight  = weight - subtrahend.weight;
    }

    /**
     * Scale this vector by a fixed-point value (in-place, right-shift 8 bits).
     *
     * @param factor scaling factor with 8 fractional bits
     */
    public final void scale(int factor) {
        // >> rounds toward negative infinity. -1 × 128 >> 8 gives -1, not 0.
        coordX = (coordX * factor) >> 8;
        coordY = (coordY * factor) >> 8;
        coordZ = (coordZ * factor) >> 8;
    }

    /**
     * Scale this vector by a fixed-point value and write result into destination.
     *
     * @param factor scaling factor with 8 fractional bits
     * @param result destination vector
     */
    public final void scaleTo(int factor, Vector3 result) {
        result.coordX = (coordX * factor) >> 8;
        result.coordY = (coordY * factor) >> 8;
        result.coordZ = (coordZ * factor) >> 8;
    }

    /**
     * Normalize this vector to unit length in fixed-point.
     * Pre-shifts down to prevent overflow before computing the length.
     * A non-positive length is replaced by 1 to avoid division by zero.
     */
    public final void normalize() {
        int normSquared;

        // Pre-shift components that exceed fixed-point comfort range
        if (coordX > 8192 || coordX < -8192
         || coordY > 8192 || coordY < -8192
         || coordZ > 8192 || coordZ < -8192) {
            coordX = coordX >> 4;
            coordY = coordY >> 4;
            coordZ = coordZ >> 4;
        }

        normSquared = (coordX * coordX + coordY * coordY + coordZ * coordZ) >> 8;

        int length = FixedMath.sqrt(normSquared);
        // An all-zero or very short vector gives length 0. Using 1 avoids ArithmeticException, and
        // a zero vector stays zero.
        if (!(length > 0)) {
            length = 1;
        }

        // Shifting left by 8 before dividing keeps 8 fractional bits in the quotient.
        coordX = (coordX << 8) / length;
        coordY = (coordY << 8) / length;
        coordZ = (coordZ << 8) / length;
    }

}
