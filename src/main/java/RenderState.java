/**
 * The buffers and projection of a 3D viewport: 1/z (positionData), colour (indexData, rows of
 * maxZ), the written-pixel and edge-pixel bitsets, the depth range of each edge pixel, the view
 * scale and offset of the projection, and an optional ID buffer.
 */
class RenderState {
    /**
     * Larger values are nearer, and a cleared 0 lets any depth through.
     */
    float[] depthBuffer;
    float[] normalData;
    /**
     * One bit per pixel, packed 32 to an int.
     */
    int[] writtenPixels;
    int[] colorBuffer;
    /** Depth intervals (pairs) and the bitset of the pixels on triangle edges. */
    float[] edgeDepths;
    int[] edgePixels;
    /** Rows, columns and the row stride. */
    int maxX, maxY, maxZ;
    float viewScaleX, viewScaleY, viewOffsetX, viewOffsetY;
    float gradientLimit;
    boolean idBufferEnabled;
    float[] idDepths;
    int[] ids;

    /** The distance of the near clipping plane. */
    static float nearPlane = 1;
    /** Changes whenever the buffers change, so the span fillers bind them again. */
    static int stamp;
    static boolean disableSubdivision;
}
