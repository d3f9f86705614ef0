/** Distances for radial gradients. */
class RadialField {
    /** The distance of (x, y) from the origin, in the units of x and y. */
    static int sampleRadial(int x, int y) {
        // The squares are taken in double, so large coordinates do not overflow int.
        return (int) Math.sqrt((double) x * x + (double) y * y);
    }
}
