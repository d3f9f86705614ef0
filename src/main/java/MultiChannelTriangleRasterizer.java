/**
 * Rasterizes one triangle at a time into the colour, depth and per-pixel bit buffers held by
 * SoftwareRasterizer, carrying up to three coordinate channels across it as 16.16 fixed-point
 * values that change linearly per column and per row. drawTriangle, or drawLine for a single edge,
 * sets the three edge normals and offsets first; prepareTriangle stores the per-vertex coordinate
 * arrays; drawSpans then derives each channel's gradients and mip level, binds the levels, and
 * walks the upper and lower halves of the triangle through drawScanlines. Each scanline marks edge
 * pixels, optionally writes an id buffer, and hands the span to the active span filler or to
 * fillSpan. The sampling methods read the span coordinates that drawScanlines leaves in fields, so
 * they only give meaningful results during a span. computeCoverage turns edge distances into a 4x4
 * sample mask through a table that the static initializer builds once.
 */
abstract class MultiChannelTriangleRasterizer extends SoftwareRasterizer {

    /**
     * Wrap period of channel 1 coordinates: the bound level's size shifted by fixedShift1, so texU
     * and texV are reduced into [0, fixedWidth) and [0, fixedHeight) before indexing.
     */
    int fixedWidth;
    int fixedHeight;
    /**
     * Wrap period of the channel 2 coordinates maskU and maskV, built from the bound mask level
     * the same way as fixedWidth.
     */
    int tileWidth;
    int tileHeight;
    /**
     * Offsets decoded from the last filtered normal texel, each byte minus 127, so they range from
     * -127 to 128.
     */
    int normalX;
    int normalY;
    int channelMask;
    int fillColor;
    int colorRed;
    int colorGreen;
    int colorBlue;
    /**
     * Per-vertex coordinate arrays for channels 0, 1 and 2; a vertex's u sits at its index and v
     * at the next one. A null array leaves the channel inactive in drawSpans.
     */
    float[] channel0Coords = null;
    float[] channel1Coords = null;
    float[] channel2Coords = null;
    /**
     * Depth of the pixel being processed; drawScanlines sets it at the span start and fillSpan
     * advances it by dzdx per pixel.
     */
    float depth;
    /**
     * Channel 0 coordinate in 16.16 at the first pixel of the current span, with its change per
     * column (DuDx, DvDx) and per row (DuDy, DvDy).
     */
    int lightU;
    int lightV;
    int lightDuDx;
    int lightDvDx;
    int lightDuDy;
    int lightDvDy;
    /**
     * Channel 1 coordinate at the span start and its per-column and per-row steps; the sampling
     * methods wrap texU and texV in place.
     */
    int texU;
    int texV;
    int texDuDx;
    int texDvDx;
    int texDuDy;
    int texDvDy;
    /**
     * Channel 2 coordinate at the span start and its steps; sampleWithDerivatives wraps maskU and
     * maskV in place.
     */
    int maskU;
    int maskV;
    int maskDuDx;
    int maskDvDx;
    int maskDuDy;
    int maskDvDy;
    /**
     * Value each channel would have at column 0, row 0, so that column * d/dx + row * d/dy +
     * offset gives the coordinate at any pixel.
     */
    int lightOffsetU;
    int lightOffsetV;
    int texOffsetU;
    int texOffsetV;
    int maskOffsetU;
    int maskOffsetV;
    /**
     * Channel 2 vertex coordinates multiplied by the matching vertex's inverse depth.
     */
    float maskUOverDepth0;
    float maskVOverDepth0;
    float maskUOverDepth1;
    float maskVOverDepth1;
    float maskUOverDepth2;
    float maskVOverDepth2;
    /**
     * The same products for channel 1.
     */
    float texUOverDepth0;
    float texVOverDepth0;
    float texUOverDepth1;
    float texVOverDepth1;
    float texUOverDepth2;
    float texVOverDepth2;
    /**
     * Bit 1, 2 or 4 for each channel the concrete rasterizer needs; drawSpans draws nothing unless
     * every required bit is also active.
     */
    int requiredChannels;
    /**
     * Channels usable for the current triangle, limited to the required ones; the span setup and
     * the sampling methods branch on its bits.
     */
    int activeChannels;
    int[] spanFlags = new int[2048];
    /**
     * Vertex coordinates of channel 0; after setup the U1, U2, V1 and V2 entries hold differences
     * from vertex A rather than absolute values.
     */
    float sample0U0;
    float sample0U1;
    float sample0U2;
    float sample0V0;
    float sample0V1;
    float sample0V2;
    /**
     * Vertex coordinates of channel 1, shifted by whole tiles when read through the index path,
     * then turned into differences from vertex A like channel 0.
     */
    float sample1U0;
    float sample1U1;
    float sample1U2;
    float sample1V0;
    float sample1V1;
    float sample1V2;
    float sample2U0;
    float sample2U1;
    float sample2U2;
    float sample2V0;
    float sample2V1;
    float sample2V2;
    /**
     * Per-channel level constants set when a level is bound: fixedShift = 16 + level turns a 16.16
     * coordinate into a texel index at that level, subShift = 8 + level leaves the 8-bit fraction
     * within that texel in the low byte, and halfTexel = 32768 << level is half a texel at that
     * level.
     */
    int subShift0;
    int fixedShift0;
    int halfTexel0;
    int subShift1;
    int fixedShift1;
    int halfTexel1;
    int subShift2;
    int fixedShift2;
    int halfTexel2;
    /**
     * Per-column gradients as floats in 16.16 scale, kept before truncation to int.
     */
    float grad0X;
    float grad0Y;
    float grad1X;
    float grad1Y;
    float grad2X;
    float grad2Y;
    /**
     * Texel count of each bound level, the upper bound used when checking computed indices.
     */
    int area0;
    int area1;
    int area2;
    /**
     * True when minorExtent is below 12288 << level1; sampleWrapped and shadeWithLight then take
     * one bilinear sample instead of a 4x4 grid.
     */
    boolean smallFootprint;
    /**
     * Step between neighbouring samples of the per-pixel grid in 16.16 texture units: the chosen
     * channel's derivatives mixed with weights 0.97 and 0.242 and divided by 4, along the grid's x
     * and y axes.
     */
    int stepXu;
    int stepYu;
    int stepYv;
    int stepXv;
    /**
     * Offset from the pixel's coordinate to the first grid sample, set by computeGradients.
     */
    int sampleOffsetX;
    int sampleOffsetY;
    /**
     * Edge normals mixed with the same 0.97 and 0.242 weights and quartered, one entry per edge.
     */
    float[] edgeStepX = new float[3];
    float[] edgeStepY = new float[3];
    /**
     * Number of set bits for each byte value, filled by the static initializer.
     */
    static final int[] bitCountTable = new int[256];
    /**
     * Integer part of half the largest channel derivative times 1.52e-5; a texel's detail field is
     * compared against it to decide whether one lookup is enough.
     */
    float lodScale;
    /**
     * Half of the smaller of the largest u and the largest v derivative, compared in drawSpans to
     * choose smallFootprint.
     */
    float minorExtent;
    /**
     * Columns of the left edge moved in by halfSpanX and the right edge moved in by halfSpanY on
     * the current row; pixels near them are marked as edge pixels.
     */
    int spanStartX;
    int spanEndX;
    int[] sampleTable = new int[] { 99, 101, 53, 53, 83, 83, 86, 54 };
    /**
     * Indexed by the number of samples taken in sampleWithSlope: 256 divided by that count (128
     * for two, 85 for three, 64 for four), with 256 also at index zero.
     */
    int[] coverageWeights = new int[] { 256, 256, 128, 85, 64 };
    /**
     * Widening applied to the left and right bound of the current half: half the edge's slope
     * magnitude, but at least 0.5 pixel.
     */
    float halfSpanX;
    float halfSpanY;
    /**
     * Coverage table layout: tableWidth rows of edge angles, each holding tableHeight distance
     * entries; shiftBits converts a 16.16 distance into entry steps.
     */
    static int tableWidth;
    static int tableHeight;
    static int shiftBits;
    /**
     * 16-bit sample masks indexed by angle row * tableHeight + distance entry.
     */
    static int[] clipMaskTable;
    /**
     * Entry index standing for distance zero, tableHeight / 2.
     */
    static int tableCenter;
    /**
     * Half of one entry step, added before shifting so distances round to the nearest entry.
     */
    static int roundOffset;
    /**
     * Per-edge row start plus tableCenter in clipMaskTable, computed on first use by
     * computeCoverage; -1 means not yet computed, and drawTriangle and drawLine reset it whenever
     * an edge changes.
     */
    int cachedIndex0 = -1;
    int cachedIndex1 = -1;
    int cachedIndex2 = -1;
    /**
     * Edge normals in 16.16, matching unitNormalsX and unitNormalsY.
     */
    int edgeNormalX0;
    int edgeNormalX1;
    int edgeNormalX2;
    int edgeNormalY0;
    int edgeNormalY1;
    int edgeNormalY2;
    /**
     * 16.16 edge offsets; normal dot (x, y) plus offset is non-negative on the inner side of the
     * edge.
     */
    int edgeOffset0;
    int edgeOffset1;
    int edgeOffset2;

    /**
     * Allocates the three-entry normal and offset arrays in the superclass that drawTriangle and
     * drawLine fill.
     */
    protected MultiChannelTriangleRasterizer() {
        this.channel2Coords = null;
        this.channel1Coords = null;
        this.channel0Coords = null;
        super.unitNormalsY = new float[3];
        super.unitNormalsX = new float[3];
        super.edgeOffsets = new float[3];
    }

    /**
     * Hook run by drawSpans after the span offsets are computed and before computeGradients; it
     * does nothing here.
     */
    void prepareSpan() {
    }

    /**
     * Stores the three coordinate arrays for drawSpans and always returns true; texCoords needs at
     * least three entries, and a null entry leaves that channel inactive.
     */
    protected boolean prepareTriangle(final float[][] texCoords) {
        // Colour written into the colour buffer for every pixel this rasterizer covers.
        this.fillColor = 0x7fff00ff;
        this.channel0Coords = texCoords[0];
        this.channel1Coords = texCoords[1];
        this.channel2Coords = texCoords[2];
        return true;
    }

    /**
     * Drops the bound channel 1 and channel 2 levels after the superclass reset, so they must be
     * bound again by drawSpans before sampling.
     */
    void resetCache() {
        super.resetCache();
        super.baseTexels = null;
        super.maskTexels = null;
    }

    /**
     * Drops all texel references before the superclass release.
     */
    void release() {
        super.baseTexels = null;
        super.maskTexels = null;
        super.envTexels = null;
        lightTexels = null;
        super.release();
    }

    /**
     * Starting at buffer index offset with column x, the loop advances depth by dzdx on every
     * pixel, written or not, and writes fillColor and depth where the depth is not below the
     * stored one and the integer position passes isInsideFixed. The written bit for index i is bit
     * i & 31 of word i >> 5, so index 70 sets bit 6 of word 2.
     */
    void fillSpan(final int offset, final int length, int x, final int y) {
        for (int i = offset; i < offset + length; ++i, ++x, this.depth += super.dzdx) {
            if (!(this.depth < super.depthBuffer[i]) && this.isInsideFixed(x, y)) {
                super.colorBuffer[i] = this.fillColor;
                super.depthBuffer[i] = this.depth;
                super.writtenPixels[i >> 5] |= 1 << (i & 0x1F);
            }
        }
    }

    /**
     * Averages the first and second u values and the first and second v values, reduces them to
     * 1/256 texel units, and takes the squared length times 2 divided by 64; each level quarters
     * that until it is at most 65536 or maxLevel is reached. With 0x100000 in u0 and v1 and zero
     * in the others, both averages are 0x80000, giving 2048 each, 8388608 * 2 >> 6 = 262144, and
     * level 1.
     */
    private static final int computeMipLevel(final int u0, final int v0, final int u1, final int v1, final int maxLevel, final int shift) {
        final int avgU = u0 + u1 >> 1;
        final int avgV = v0 + v1 >> 1;
        int size = ((avgU >> 8) * (avgU >> 8) + (avgV >> 8) * (avgV >> 8)) * 2 >> 6;
        int level;
        for (level = 0; level < maxLevel && size > 65536; ++level, size >>= 2) {}
        return level;
    }

    /**
     * Float absolute value; computeGradients applies it to int derivatives widened to float.
     */
    static final float abs(final float value) {
        return (value > 0.0f) ? value : (-value);
    }

    /**
     * Binds the given level of channel 0 as the light texels. With level 2, fixedShift0 is 18, so
     * coordinate 0x50000 (5.0 level-0 texels) maps to texel 1, and halfTexel0 is 0x20000, half of
     * a level-2 texel that covers four level-0 texels.
     */
    void setChannel0Level(final int level) {
        final Mipmap mipmap = super.levels[0];
        lightTexels = mipmap.levels[level];
        super.lightWidth = mipmap.levelWidth(level);
        super.lightHeight = mipmap.levelHeight(level);
        this.area0 = super.lightWidth * super.lightHeight;
        this.fixedShift0 = 16 + level;
        this.subShift0 = 8 + level;
        this.halfTexel0 = 32768 << level;
    }

    /**
     * Binds channel 1's level as the base texels and sets fixedWidth and fixedHeight to its size
     * in coordinate units; at level 1 a 64-texel-wide level gives 64 << 17, the same span as 128
     * level-0 texels. It returns true, and drawSpans stops if it returns false.
     */
    boolean setChannel1Level(final int level) {
        final Mipmap mipmap = super.levels[1];
        super.baseTexels = mipmap.levels[level];
        super.baseWidth = mipmap.levelWidth(level);
        super.baseHeight = mipmap.levelHeight(level);
        this.area1 = super.baseWidth * super.baseHeight;
        this.fixedShift1 = 16 + level;
        this.subShift1 = 8 + level;
        this.halfTexel1 = 32768 << level;
        this.fixedWidth = super.baseWidth << this.fixedShift1;
        this.fixedHeight = super.baseHeight << this.fixedShift1;
        return true;
    }

    /**
     * Binds channel 2's level as the mask texels and sets tileWidth and tileHeight, the wrap
     * period of maskU and maskV, the same way.
     */
    void setChannel2Level(final int level) {
        final Mipmap mipmap = super.levels[2];
        super.maskTexels = mipmap.levels[level];
        super.maskWidth = mipmap.levelWidth(level);
        super.maskHeight = mipmap.levelHeight(level);
        this.area2 = super.maskWidth * super.maskHeight;
        this.fixedShift2 = 16 + level;
        this.subShift2 = 8 + level;
        this.halfTexel2 = 32768 << level;
        this.tileWidth = super.maskWidth << this.fixedShift2;
        this.tileHeight = super.maskHeight << this.fixedShift2;
    }

    final void drawSpans(final int triangle, final int[] indexMap, final float[][] texCoords, final int faceId) {
        // enabled becomes true when dzdx or dzdy exceeds the gradient limit in magnitude; with a
        // limit of 0.5, dzdx = -0.7 sets it and dzdx = dzdy = 0.2 clears it.
        final float gradientLimit = super.properties.gradientLimit;
        if (!(super.dzdx > gradientLimit) && !(super.dzdx < -gradientLimit) && !(super.dzdy > gradientLimit) && !(super.dzdy < -gradientLimit)) {
            super.enabled = false;
        }
        else {
            super.enabled = true;
        }
        // Bit n is set when channel n has both a coordinate array and a mip chain.
        this.activeChannels = 0;
        if (this.channel0Coords != null && super.levels[0] != null) {
            this.activeChannels |= 0x1;
        }
        if (this.channel1Coords != null && super.levels[1] != null) {
            this.activeChannels |= 0x2;
        }
        if (this.channel2Coords != null && super.levels[2] != null) {
            this.activeChannels |= 0x4;
        }
        // With required 0x3 and only channel 0 usable, 0x1 != 0x3, so the triangle is skipped and
        // no buffer is touched.
        if ((this.requiredChannels & this.activeChannels) != this.requiredChannels) {
            return;
        }
        this.activeChannels &= this.requiredChannels;
        int level0 = 0;
        int level1 = 0;
        int level2 = 0;
        this.channelMask = 0;
        if ((this.activeChannels & 0x1) != 0x0) {
            // A channel whose bit is clear in surface.persistentMask reads through offA, offB and
            // offC; otherwise it reads through idxA, idxB and idxC.
            if ((super.surface.persistentMask & 0x1) == 0x0) {
                this.sample0U0 = this.channel0Coords[super.offA];
                this.sample0V0 = this.channel0Coords[super.offA + 1];
                this.sample0U1 = this.channel0Coords[super.offB];
                this.sample0V1 = this.channel0Coords[super.offB + 1];
                this.sample0U2 = this.channel0Coords[super.offC];
                this.sample0V2 = this.channel0Coords[super.offC + 1];
            }
            else {
                this.sample0U0 = this.channel0Coords[super.idxA];
                this.sample0V0 = this.channel0Coords[super.idxA + 1];
                this.sample0U1 = this.channel0Coords[super.idxB];
                this.sample0V1 = this.channel0Coords[super.idxB + 1];
                this.sample0U2 = this.channel0Coords[super.idxC];
                this.sample0V2 = this.channel0Coords[super.idxC + 1];
            }
            // From here sample0U1 and sample0U2 hold the coordinate changes from A to B and from A
            // to C.
            this.sample0U1 -= this.sample0U0;
            this.sample0U2 -= this.sample0U0;
            this.sample0V1 -= this.sample0V0;
            this.sample0V2 -= this.sample0V0;
            // super.dudx and super.dudy weight the two differences into the change per column,
            // super.dvdx and super.dvdy into the change per row; multiplying by 65536 gives 16.16.
            this.grad0X = (super.dudx * this.sample0U1 + super.dudy * this.sample0U2) * 65536.0f;
            this.grad0Y = (super.dudx * this.sample0V1 + super.dudy * this.sample0V2) * 65536.0f;
            this.lightDuDx = (int)this.grad0X;
            this.lightDvDx = (int)this.grad0Y;
            this.lightDuDy = (int)((super.dvdx * this.sample0U1 + super.dvdy * this.sample0U2) * 65536.0);
            this.lightDvDy = (int)((super.dvdx * this.sample0V1 + super.dvdy * this.sample0V2) * 65536.0);
            final float lightDuDyExact = super.dvdx * this.sample0U1 + super.dvdy * this.sample0U2;
            final float lightDvDyExact = super.dvdx * this.sample0V1 + super.dvdy * this.sample0V2;
            // Squared lengths of the per-column and per-row steps; >> 12 leaves units of 1/16
            // texel, so 256 stands for one texel squared. The loop quarters the larger value per
            // level: lightDuDx = 0x40000 alone gives 64 squared = 4096, then 1024, then 256, so
            // level 2, capped at levelCount - 1.
            final int lengthX = (this.lightDuDx >> 12) * (this.lightDuDx >> 12) + (this.lightDvDx >> 12) * (this.lightDvDx >> 12);
            final int lengthY = (this.lightDuDy >> 12) * (this.lightDuDy >> 12) + (this.lightDvDy >> 12) * (this.lightDvDy >> 12);
            int footprint = (lengthX > lengthY) ? lengthX : lengthY;
            for (level0 = 0; level0 < super.levels[0].levelCount - 1 && footprint > 256; ++level0, footprint >>= 2) {}
        }
        if ((this.activeChannels & 0x2) != 0x0) {
            if ((super.surface.persistentMask & 0x2) == 0x0) {
                this.sample1U0 = this.channel1Coords[super.offA];
                this.sample1V0 = this.channel1Coords[super.offA + 1];
                this.sample1U1 = this.channel1Coords[super.offB];
                this.sample1V1 = this.channel1Coords[super.offB + 1];
                this.sample1U2 = this.channel1Coords[super.offC];
                this.sample1V2 = this.channel1Coords[super.offC + 1];
            }
            else {
                this.sample1U0 = this.channel1Coords[super.idxA];
                this.sample1V0 = this.channel1Coords[super.idxA + 1];
                this.sample1U1 = this.channel1Coords[super.idxB];
                this.sample1V1 = this.channel1Coords[super.idxB + 1];
                this.sample1U2 = this.channel1Coords[super.idxC];
                this.sample1V2 = this.channel1Coords[super.idxC + 1];
                // shift the coordinates into the tile that holds their minimum
                final float minU01 = (this.sample1U0 < this.sample1U1) ? this.sample1U0 : this.sample1U1;
                final float minU = (minU01 < this.sample1U2) ? minU01 : this.sample1U2;
                final float minV01 = (this.sample1V0 < this.sample1V1) ? this.sample1V0 : this.sample1V1;
                final float minV = (minV01 < this.sample1V2) ? minV01 : this.sample1V2;
                final int width = super.levels[1].width;
                final int height = super.levels[1].height;
                // The tile index truncates toward zero, so a negative minimum subtracts one more
                // tile to bring every coordinate to zero or above. With width 64, minU = -10
                // shifts by -64 and the minimum becomes 54, minU = -70 shifts by -128 and becomes
                // 58, and minU = 130 shifts by 128 and becomes 2.
                final int tileU = (int)(minU / width);
                final int tileV = (int)(minV / height);
                final int shiftU = (minU < 0.0f) ? ((tileU - 1) * width) : (tileU * width);
                final int shiftV = (minV < 0.0f) ? ((tileV - 1) * height) : (tileV * height);
                this.sample1U0 -= shiftU;
                this.sample1V0 -= shiftV;
                this.sample1U1 -= shiftU;
                this.sample1V1 -= shiftV;
                this.sample1U2 -= shiftU;
                this.sample1V2 -= shiftV;
            }
            if (this.sample1U0 < 0.0f || this.sample1U1 < 0.0f || this.sample1U2 < 0.0f || this.sample1V0 < 0.0f || this.sample1V1 < 0.0f || this.sample1V2 < 0.0f) {
                final int negative = 1;
            }
            // These products use the coordinates after the tile shift and before they become
            // differences.
            this.texUOverDepth0 = this.sample1U0 * super.invDepthA;
            this.texUOverDepth1 = this.sample1U1 * super.invDepthB;
            this.texUOverDepth2 = this.sample1U2 * super.invDepthC;
            this.texVOverDepth0 = this.sample1V0 * super.invDepthA;
            this.texVOverDepth1 = this.sample1V1 * super.invDepthB;
            this.texVOverDepth2 = this.sample1V2 * super.invDepthC;
            // Same conversion to differences from vertex A and to 16.16 gradients as channel 0.
            this.sample1U1 -= this.sample1U0;
            this.sample1U2 -= this.sample1U0;
            this.sample1V1 -= this.sample1V0;
            this.sample1V2 -= this.sample1V0;
            this.grad1X = (super.dudx * this.sample1U1 + super.dudy * this.sample1U2) * 65536.0f;
            this.grad1Y = (super.dudx * this.sample1V1 + super.dudy * this.sample1V2) * 65536.0f;
            this.texDuDx = (int)this.grad1X;
            this.texDvDx = (int)this.grad1Y;
            this.texDuDy = (int)((super.dvdx * this.sample1U1 + super.dvdy * this.sample1U2) * 65536.0);
            this.texDvDy = (int)((super.dvdx * this.sample1V1 + super.dvdy * this.sample1V2) * 65536.0);
            // Channel 1's level comes from computeMipLevel, capped at levelCount - 1.
            level1 = computeMipLevel(this.texDuDx, this.texDvDx, this.texDuDy, this.texDvDy, super.levels[1].levelCount - 1, 2);
        }
        if ((this.activeChannels & 0x4) != 0x0) {
            if ((super.surface.persistentMask & 0x4) == 0x0) {
                this.sample2U0 = this.channel2Coords[super.offA];
                this.sample2V0 = this.channel2Coords[super.offA + 1];
                this.sample2U1 = this.channel2Coords[super.offB];
                this.sample2V1 = this.channel2Coords[super.offB + 1];
                this.sample2U2 = this.channel2Coords[super.offC];
                this.sample2V2 = this.channel2Coords[super.offC + 1];
            }
            else {
                this.sample2U0 = this.channel2Coords[super.idxA];
                this.sample2V0 = this.channel2Coords[super.idxA + 1];
                this.sample2U1 = this.channel2Coords[super.idxB];
                this.sample2V1 = this.channel2Coords[super.idxB + 1];
                this.sample2U2 = this.channel2Coords[super.idxC];
                this.sample2V2 = this.channel2Coords[super.idxC + 1];
                // shift the coordinates into the tile that holds their minimum
                final float minU01 = (this.sample2U0 < this.sample2U1) ? this.sample2U0 : this.sample2U1;
                final float minU = (minU01 < this.sample2U2) ? minU01 : this.sample2U2;
                final float minV01 = (this.sample2V0 < this.sample2V1) ? this.sample2V0 : this.sample2V1;
                final float minV = (minV01 < this.sample2V2) ? minV01 : this.sample2V2;
                final int width2 = super.levels[2].width;
                final int height2 = super.levels[2].height;
                // Same tile shift as channel 1, measured against channel 2's full-size level.
                final int tileU = (int)(minU / width2);
                final int tileV = (int)(minV / height2);
                final int shiftU = (minU < 0.0f) ? ((tileU - 1) * width2) : (tileU * width2);
                final int shiftV = (minV < 0.0f) ? ((tileV - 1) * height2) : (tileV * height2);
                this.sample2U0 -= shiftU;
                this.sample2V0 -= shiftV;
                this.sample2U1 -= shiftU;
                this.sample2V1 -= shiftV;
                this.sample2U2 -= shiftU;
                this.sample2V2 -= shiftV;
            }
            // Products with each vertex's inverse depth, as for channel 1.
            this.maskUOverDepth0 = this.sample2U0 * super.invDepthA;
            this.maskUOverDepth1 = this.sample2U1 * super.invDepthB;
            this.maskUOverDepth2 = this.sample2U2 * super.invDepthC;
            this.maskVOverDepth0 = this.sample2V0 * super.invDepthA;
            this.maskVOverDepth1 = this.sample2V1 * super.invDepthB;
            this.maskVOverDepth2 = this.sample2V2 * super.invDepthC;
            this.sample2U1 -= this.sample2U0;
            this.sample2U2 -= this.sample2U0;
            this.sample2V1 -= this.sample2V0;
            this.sample2V2 -= this.sample2V0;
            this.grad2X = (super.dudx * this.sample2U1 + super.dudy * this.sample2U2) * 65536.0f;
            this.grad2Y = (super.dudx * this.sample2V1 + super.dudy * this.sample2V2) * 65536.0f;
            this.maskDuDx = (int)this.grad2X;
            this.maskDvDx = (int)this.grad2Y;
            this.maskDuDy = (int)((super.dvdx * this.sample2U1 + super.dvdy * this.sample2U2) * 65536.0);
            this.maskDvDy = (int)((super.dvdx * this.sample2V1 + super.dvdy * this.sample2V2) * 65536.0);
            final float maskDuDyExact = super.dvdx * this.sample2U1 + super.dvdy * this.sample2U2;
            final float maskDvDyExact = super.dvdx * this.sample2V1 + super.dvdy * this.sample2V2;
            // Channel 2's level uses the float per-row products rescaled to 16.16 for its second
            // gradient pair.
            level2 = computeMipLevel(this.maskDuDx, this.maskDvDx, (int)(maskDuDyExact * 65536.0f), (int)(maskDvDyExact * 65536.0f), super.levels[2].levelCount - 1, 2);
        }
        // Rows are walked from pixelXA to pixelXC, so xA is vertex A's row and yA its column;
        // fracX and baseX belong to the column. Integer parts are removed in int arithmetic and
        // fractions in float. Example with zero row steps: column 10.25, lightDuDx = 0x10000 and
        // sample0U0 = 3.0 give 0x30000 - 0xA0000 - 0x4000 = -0x74000, i.e. -7.25, which steps back
        // to 3.0 at column 10.25.
        final float fracX = super.yA - (int)super.yA;
        final float fracY = super.xA - (int)super.xA;
        final int baseX = (int)super.yA;
        final int baseY = (int)super.xA;
        this.lightOffsetU = (int)(this.sample0U0 * 65536.0f) - (baseX * this.lightDuDx + baseY * this.lightDuDy);
        this.lightOffsetV = (int)(this.sample0V0 * 65536.0f) - (baseX * this.lightDvDx + baseY * this.lightDvDy);
        this.lightOffsetU = (int)(this.lightOffsetU - (fracX * this.lightDuDx + fracY * this.lightDuDy));
        this.lightOffsetV = (int)(this.lightOffsetV - (fracX * this.lightDvDx + fracY * this.lightDvDy));
        this.texOffsetU = (int)(this.sample1U0 * 65536.0f) - (baseX * this.texDuDx + baseY * this.texDuDy);
        this.texOffsetV = (int)(this.sample1V0 * 65536.0f) - (baseX * this.texDvDx + baseY * this.texDvDy);
        this.texOffsetU = (int)(this.texOffsetU - (fracX * this.texDuDx + fracY * this.texDuDy));
        this.texOffsetV = (int)(this.texOffsetV - (fracX * this.texDvDx + fracY * this.texDvDy));
        this.maskOffsetU = (int)(this.sample2U0 * 65536.0f) - (baseX * this.maskDuDx + baseY * this.maskDuDy);
        this.maskOffsetV = (int)(this.sample2V0 * 65536.0f) - (baseX * this.maskDvDx + baseY * this.maskDvDy);
        this.maskOffsetU = (int)(this.maskOffsetU - (fracX * this.maskDuDx + fracY * this.maskDuDy));
        this.maskOffsetV = (int)(this.maskOffsetV - (fracX * this.maskDvDx + fracY * this.maskDvDy));
        // computeGradients has to follow the gradient setup above, since it reads the tex and mask
        // derivatives and activeChannels.
        this.prepareSpan();
        this.computeGradients();
        // Levels are bound after the offsets, which are in level-0 units and do not depend on the
        // level; a false return from setChannel1Level skips the triangle.
        if ((this.activeChannels & 0x1) != 0x0) {
            this.setChannel0Level(level0);
        }
        if ((this.activeChannels & 0x2) != 0x0 && !this.setChannel1Level(level1)) {
            return;
        }
        if ((this.activeChannels & 0x4) != 0x0) {
            this.setChannel2Level(level2);
        }
        // minorExtent is in 16.16 units, so at level 0 the limit 12288 is 0.1875 texel, meaning
        // the smaller derivative is below 0.375 texel per pixel; each level doubles the limit.
        this.smallFootprint = false;
        if (this.minorExtent < 12288 << level1) {
            this.smallFootprint = true;
        }
        final boolean conservative = true;
        if (conservative) {
            // widen the covered rows so partly covered pixels are included
            if (super.xA - (int)super.xA < 0.5f) {
                // The row before pixelXA joins when A lies in the first half of its row, but never
                // a row above 0; likewise the row after pixelXC joins when C lies past the middle
                // of its row, up to maxX.
                super.pixelXA--;
                if (super.pixelXA < 0) {
                    super.pixelXA = 0;
                }
            }
            if (super.xC - (int)super.xC > 0.5f) {
                super.pixelXC++;
                if (super.pixelXC >= super.maxX) {
                    super.pixelXC = super.maxX;
                }
            }
        }
        // Column change per row along the long edge A to C, shared by both halves.
        final float longSlope = (super.yC - super.yA) / (super.xC - super.xA);
        // The span filler gets beginTriangle and then setupTriangle before any of this triangle's
        // spans.
        if (SoftwareRasterizer.activeSpanFiller != null) {
            SoftwareRasterizer.activeSpanFiller.beginTriangle(this);
            SoftwareRasterizer.activeSpanFiller.setupTriangle(this);
        }
        // Upper half: rows pixelXA up to pixelXB, bounded by edge A to B and the long edge, both
        // evaluated at the first row through rowOffset.
        if (super.pixelXB - super.pixelXA > 0) {
            final float invUpperHeight = 1.0f / (super.xB - super.xA);
            final float invLongHeight = 1.0f / (super.xC - super.xA);
            final float rowOffset = super.pixelXA - super.xA;
            final float shortSlope = (super.yB - super.yA) / (super.xB - super.xA);
            float shortX = super.yA + rowOffset * shortSlope;
            float longX = super.yA + rowOffset * longSlope;
            // Both edges leave vertex A, so the one with the larger slope lies to the right; here
            // the short edge is the left bound.
            if (longSlope > shortSlope) {
                if (conservative) {
                    // Each bound moves out by half its slope magnitude, at least 0.5, plus 0.25.
                    // With shortSlope = -2 and longSlope = 0.3, the left bound moves 1.25 left and
                    // the right bound 0.75 right.
                    this.halfSpanX = shortSlope * 0.5f;
                    this.halfSpanY = longSlope * 0.5f;
                    if (this.halfSpanX < 0.0f) {
                        this.halfSpanX = -this.halfSpanX;
                    }
                    if (this.halfSpanY < 0.0f) {
                        this.halfSpanY = -this.halfSpanY;
                    }
                    if (this.halfSpanX < 0.5f) {
                        this.halfSpanX = 0.5f;
                    }
                    if (this.halfSpanY < 0.5f) {
                        this.halfSpanY = 0.5f;
                    }
                    final float left = shortX - this.halfSpanX;
                    final float right = longX + this.halfSpanY;
                    shortX = left - 0.25f;
                    longX = right + 0.25f;
                }
                this.drawScanlines(shortX, shortSlope, longX, longSlope, super.pixelXA, super.pixelXB, conservative, faceId);
            }
            else {
                // Mirror case: the long edge is the left bound, widened the same way.
                if (conservative) {
                    this.halfSpanX = longSlope * 0.5f;
                    this.halfSpanY = shortSlope * 0.5f;
                    if (this.halfSpanX < 0.0f) {
                        this.halfSpanX = -this.halfSpanX;
                    }
                    if (this.halfSpanY < 0.0f) {
                        this.halfSpanY = -this.halfSpanY;
                    }
                    if (this.halfSpanX < 0.5f) {
                        this.halfSpanX = 0.5f;
                    }
                    if (this.halfSpanY < 0.5f) {
                        this.halfSpanY = 0.5f;
                    }
                    final float left = longX - this.halfSpanX;
                    final float right = shortX + this.halfSpanY;
                    longX = left - 0.25f;
                    shortX = right + 0.25f;
                }
                this.drawScanlines(longX, longSlope, shortX, shortSlope, super.pixelXA, super.pixelXB, conservative, faceId);
            }
        }
        // Lower half: rows pixelXB up to pixelXC, bounded by edge B to C starting from vertex B
        // and the long edge continued from A.
        if (super.pixelXC - super.pixelXB > 0) {
            final float invLongHeight = 1.0f / (super.xC - super.xA);
            final float invLowerHeight = 1.0f / (super.xC - super.xB);
            final float midOffset = super.pixelXB - super.xB;
            final float topOffset = super.pixelXB - super.xA;
            final float lowerSlope = (super.yC - super.yB) / (super.xC - super.xB);
            float lowerX = super.yB + midOffset * lowerSlope;
            float longX = super.yA + topOffset * longSlope;
            // Both edges end at C, so here the edge with the larger slope is the left bound; with
            // longSlope smaller, edge B to C is on the left.
            if (longSlope < lowerSlope) {
                if (conservative) {
                    this.halfSpanX = lowerSlope * 0.5f;
                    this.halfSpanY = longSlope * 0.5f;
                    if (this.halfSpanX < 0.0f) {
                        this.halfSpanX = -this.halfSpanX;
                    }
                    if (this.halfSpanY < 0.0f) {
                        this.halfSpanY = -this.halfSpanY;
                    }
                    if (this.halfSpanX < 0.5f) {
                        this.halfSpanX = 0.5f;
                    }
                    if (this.halfSpanY < 0.5f) {
                        this.halfSpanY = 0.5f;
                    }
                    final float left = lowerX - this.halfSpanX;
                    final float right = longX + this.halfSpanY;
                    lowerX = left - 0.25f;
                    longX = right + 0.25f;
                }
                this.drawScanlines(lowerX, lowerSlope, longX, longSlope, super.pixelXB, super.pixelXC, conservative, faceId);
            }
            else {
                // Mirror case: the long edge is the left bound.
                if (conservative) {
                    this.halfSpanX = longSlope * 0.5f;
                    this.halfSpanY = lowerSlope * 0.5f;
                    if (this.halfSpanX < 0.0f) {
                        this.halfSpanX = -this.halfSpanX;
                    }
                    if (this.halfSpanY < 0.0f) {
                        this.halfSpanY = -this.halfSpanY;
                    }
                    if (this.halfSpanX < 0.5f) {
                        this.halfSpanX = 0.5f;
                    }
                    if (this.halfSpanY < 0.5f) {
                        this.halfSpanY = 0.5f;
                    }
                    final float left = longX - this.halfSpanX;
                    final float right = lowerX + this.halfSpanY;
                    longX = left - 0.25f;
                    lowerX = right + 0.25f;
                }
                this.drawScanlines(longX, longSlope, lowerX, lowerSlope, super.pixelXB, super.pixelXC, conservative, faceId);
            }
        }
    }

    /**
     * Walks rows [firstRow, lastRow), stepping each edge by its slope per row. Each row's span
     * runs one pixel past the floor of each edge, clamped to [0, maxY]. maxZ acts as the
     * row stride of every per-pixel buffer.
     */
    private final void drawScanlines(float left, final float leftStep, float right, final float rightStep, final int firstRow, final int lastRow, final boolean conservative, final int faceId) {
        // rowStart is the buffer index of column 0 on the current row.
        int row = firstRow;
        int rowStart = firstRow * super.maxZ;
        final int rowEnd = lastRow * super.maxZ;
        while (rowStart < rowEnd) {
            // Floor for negative values, then plus one: left = 3.7 starts at column 4 and left =
            // -0.5 at column 0.
            int spanLeft = (int)left;
            if (left < 0.0f && left != spanLeft) {
                --spanLeft;
            }
            if (++spanLeft < 0) {
                spanLeft = 0;
            }
            // The same floor plus one gives an exclusive end, so right = 7.2 ends before column 8
            // and, with left = 3.7, the span covers columns 4 to 7.
            int spanRight = (int)right;
            if (right < 0.0f && right != spanRight) {
                --spanRight;
            }
            ++spanRight;
            if (spanRight > super.maxY) {
                spanRight = super.maxY;
            }
            // Plane depth at the span's first pixel.
            this.depth = spanLeft * super.dzdx + row * super.dzdy + super.zBase;
            // Edge positions with the conservative widening taken back off.
            this.spanStartX = (int)(left + this.halfSpanX);
            this.spanEndX = (int)(right - this.halfSpanY);
            final int offset = spanLeft + rowStart;
            final int length = spanRight + rowStart - offset;
            // A row clamped down to nothing writes nothing but still advances the edges below.
            if (length > 0) {
                final int spanBegin = offset;
                final int spanEnd = offset + length;
                float lastDepth;
                // Depth at the span's last pixel, which with this.depth bounds the depth range
                // stored for edge pixels.
                lastDepth = this.depth + super.dzdx * (length - 1);
                if (this.depth > lastDepth) {
                    final float firstDepth = this.depth;
                }
                else {
                    final float firstDepth = this.depth;
                }
                if (!super.hidden) {
                    // The pixels up to one past spanStartX and from one before spanEndX on hold the
                    // edges: they take the coverage path, for the depths of this span.
                    final float nearDepth = Math.min(this.depth, lastDepth) * 0.999f;
                    // The range is widened by 0.1% each way; depths 10 and 20 give 9.99 and 20.02.
                    final float farDepth = Math.max(this.depth, lastDepth) * 1.001f;
                    for (int p = spanBegin; p < spanEnd; p++) {
                        final int x = p - rowStart;
                        // With spanStartX = 4 and spanEndX = 12, columns 6 to 10 are skipped and
                        // every other column of the span is marked.
                        if (x > this.spanStartX + 1 && x < this.spanEndX - 1) {
                            continue;
                        }
                        super.edgePixels[p >> 5] |= 1 << (p & 31);
                        // The pair for pixel p sits at indices 2p and 2p + 1.
                        super.edgeDepths[p << 1] = nearDepth;
                        super.edgeDepths[(p << 1) + 1] = farDepth;
                    }
                }
                // Each active channel's coordinate at the span's first pixel; the sampling methods
                // read and step these fields.
                final int column = offset - rowStart;
                if ((this.activeChannels & 0x1) != 0x0) {
                    this.lightU = column * this.lightDuDx + row * this.lightDuDy + this.lightOffsetU;
                    this.lightV = column * this.lightDvDx + row * this.lightDvDy + this.lightOffsetV;
                }
                if ((this.activeChannels & 0x2) != 0x0) {
                    this.texU = column * this.texDuDx + row * this.texDuDy + this.texOffsetU;
                    this.texV = column * this.texDvDx + row * this.texDvDy + this.texOffsetV;
                }
                if ((this.activeChannels & 0x4) != 0x0) {
                    this.maskU = column * this.maskDuDx + row * this.maskDuDy + this.maskOffsetU;
                    this.maskV = column * this.maskDvDx + row * this.maskDvDy + this.maskOffsetV;
                }
                // The id buffer records faceId per pixel against its own depth array, not the main
                // depth buffer.
                if (super.properties.idBufferEnabled) {
                    final float[] depths = super.properties.idDepths;
                    final int[] ids = super.properties.ids;
                    float sampleDepth = this.depth;
                    final int x = offset - row * super.maxZ;
                    final int y = row;
                    final int end = offset + length;
                    // The fixed-point edge functions are stepped by their x normals. A pixel is
                    // recorded if all edge values are non-negative and its depth is not below the
                    // stored one.
                    int edge0 = this.edgeNormalX0 * x + this.edgeNormalY0 * y + this.edgeOffset0;
                    int edge1 = this.edgeNormalX1 * x + this.edgeNormalY1 * y + this.edgeOffset1;
                    int edge2 = this.edgeNormalX2 * x + this.edgeNormalY2 * y + this.edgeOffset2;
                    int pixel = offset;
                    while (pixel < end) {
                        if ((edge0 >= 0 && edge1 >= 0 && edge2 >= 0) && !(sampleDepth < depths[pixel])) {
                            ids[pixel] = faceId;
                            depths[pixel] = sampleDepth;
                        }
                        ++pixel;
                        sampleDepth += super.dzdx;
                        edge0 += this.edgeNormalX0;
                        edge1 += this.edgeNormalX1;
                        edge2 += this.edgeNormalX2;
                    }
                }
                // The filler receives the buffer offset, length, column and row together with this
                // rasterizer, whose span fields it can read.
                if (SoftwareRasterizer.activeSpanFiller != null) {
                    SoftwareRasterizer.activeSpanFiller.fillSpan(offset, length, offset - row * super.maxZ, row, this);
                }
                else {
                    this.fillSpan(offset, length, offset - row * super.maxZ, row);
                }
            }
            // Next row: one buffer stride and one slope step per edge.
            rowStart += super.maxZ;
            left += leftStep;
            right += rightStep;
            ++row;
        }
    }

    /**
     * Samples the bound channel 1 level at texU and texV; any index outside the level falls back
     * to texel 0.
     */
    protected final int sampleBilinear(final int[] array) {
        int index = (this.texV >>> this.fixedShift1) * super.baseWidth + (this.texU >>> this.fixedShift1);
        if (index < 0 || index >= this.area1) {
            index = 0;
        }
        final int texel = array[index];
        // the top bit marks texels that need filtering
        if ((texel & Integer.MIN_VALUE) != 0x0) {
            // Subtracting half a texel puts (u, v) on the corner of the 2x2 block whose centres
            // surround the sample point.
            final int u = this.texU - this.halfTexel1;
            final int v = this.texV - this.halfTexel1;
            int base = (v >> this.fixedShift1) * super.baseWidth + (u >> this.fixedShift1);
            // The block needs base + baseWidth + 1 inside the level; otherwise it starts at index
            // 0.
            if (base < 0 || base + super.baseWidth + 1 >= this.area1) {
                base = 0;
            }
            final int texel00 = array[base];
            final int texel10 = array[base + 1];
            final int texel01 = array[base + super.baseWidth];
            final int texel11 = array[base + super.baseWidth + 1];
            // The weights sum to 128; with fracU = 64 and fracV = 0, weight00 = 192 * 256 >> 9 =
            // 96, weight10 = 32, and the other two are 0.
            final int fracU = u >> this.subShift1 & 0xFF;
            final int invU = 256 - fracU;
            final int fracV = v >> this.subShift1 & 0xFF;
            final int invV = 256 - fracV;
            final int weight00 = invU * invV >> 9;
            final int weight10 = fracU * invV >> 9;
            final int weight01 = invU * fracV >> 9;
            // All rounding loss from the first three weights lands in weight11.
            final int weight11 = 128 - weight00 - weight10 - weight01;
            // Two byte groups are blended at once: the 0x7F00FF00 bytes are shifted down 7 before
            // multiplying so the weighted sum returns to their place without overflow, and the
            // 0x00FF00FF bytes are multiplied and then shifted down 7. As the weights sum to 128 =
            // 2^7, each byte becomes the weighted mean, and the top bit comes back clear.
            return ((texel00 & 0x7F00FF00) >>> 7) * weight00 + ((texel10 & 0x7F00FF00) >>> 7) * weight10 + ((texel01 & 0x7F00FF00) >>> 7) * weight01 + ((texel11 & 0x7F00FF00) >>> 7) * weight11 & 0x7F00FF00 | (texel00 & 0xFF00FF) * weight00 + (texel10 & 0xFF00FF) * weight10 + (texel01 & 0xFF00FF) * weight01 + (texel11 & 0xFF00FF) * weight11 >> 7 & 0xFF00FF;
        }
        return texel;
    }

    /**
     * Same lookup and filter as sampleBilinear for any level passed in, with width * height as the
     * bound.
     */
    protected static final int sampleBilinearAt(final int u, final int v, final int shift, final int subShift, final int halfTexel, final int[] array, final int width, final int height) {
        int index = (v >>> shift) * width + (u >>> shift);
        if (index < 0 || index >= width * height) {
            index = 0;
        }
        final int texel = array[index];
        if ((texel & Integer.MIN_VALUE) != 0x0) {
            final int baseU = u - halfTexel;
            final int baseV = v - halfTexel;
            int base = (baseV >> shift) * width + (baseU >> shift);
            if (base < 0 || base + width + 1 >= width * height) {
                base = 0;
            }
            final int texel00 = array[base];
            final int texel10 = array[base + 1];
            final int texel01 = array[base + width];
            final int texel11 = array[base + width + 1];
            final int fracU = baseU >> subShift & 0xFF;
            final int invU = 256 - fracU;
            final int fracV = baseV >> subShift & 0xFF;
            final int invV = 256 - fracV;
            final int weight00 = invU * invV >> 9;
            final int weight10 = fracU * invV >> 9;
            final int weight01 = invU * fracV >> 9;
            final int weight11 = 128 - weight00 - weight10 - weight01;
            // texel >> 7 & 0xFE01FE keeps the same bits as (texel & 0x7F00FF00) >>> 7, so the
            // packing matches sampleBilinear.
            return (texel00 >> 7 & 0xFE01FE) * weight00 + (texel10 >> 7 & 0xFE01FE) * weight10 + (texel01 >> 7 & 0xFE01FE) * weight01 + (texel11 >> 7 & 0xFE01FE) * weight11 & 0x7F00FF00 | (texel00 & 0xFF00FF) * weight00 + (texel10 & 0xFF00FF) * weight10 + (texel01 & 0xFF00FF) * weight01 + (texel11 & 0xFF00FF) * weight11 >> 7 & 0xFF00FF;
        }
        return texel;
    }

    /**
     * Samples one level of a mip chain, a level past the last being clamped to the last.
     * Coordinates are clamped into [halfTexel, extent - halfTexel - 1] so the 2x2 block after the
     * half-texel shift stays inside the level; filtering runs only for texels with the top bit set
     * in levels larger than 4x4.
     */
    protected static final int sampleMipped(int u, int v, int level, final Mipmap mipmap) {
        if (level >= mipmap.levelCount) {
            level = mipmap.levelCount - 1;
        }
        final int shift = 16 + level;
        final int subShift = 8 + level;
        final int halfTexel = 32768 << level;
        final int[] array = mipmap.levels[level];
        final int width = mipmap.levelWidth(level);
        final int height = mipmap.levelHeight(level);
        // At level 0 with width 8, maxU = 0x80000 - 0x8000 - 1 = 0x77FFF, just under 7.5 texels.
        final int maxU = (width << shift) - halfTexel - 1;
        final int maxV = (height << shift) - halfTexel - 1;
        if (u < halfTexel) {
            u = halfTexel;
        }
        if (v < halfTexel) {
            v = halfTexel;
        }
        if (u > maxU) {
            u = maxU;
        }
        if (v > maxV) {
            v = maxV;
        }
        final int texel = array[(v >> shift) * width + (u >> shift)];
        if ((texel & Integer.MIN_VALUE) != 0x0 && width > 4 && height > 4) {
            final int baseU = u - halfTexel;
            final int baseV = v - halfTexel;
            final int base = (baseU >> shift) + (baseV >> shift) * width;
            final int texel00 = array[base];
            final int texel10 = array[base + 1];
            final int texel01 = array[base + width];
            final int texel11 = array[base + width + 1];
            final int fracU = baseU >> subShift & 0xFF;
            final int invU = 256 - fracU;
            final int fracV = baseV >> subShift & 0xFF;
            final int invV = 256 - fracV;
            final int weight00 = invU * invV >> 9;
            final int weight10 = fracU * invV >> 9;
            final int weight01 = invU * fracV >> 9;
            final int weight11 = 128 - weight00 - weight10 - weight01;
            return (texel00 >> 7 & 0xFE01FE) * weight00 + (texel10 >> 7 & 0xFE01FE) * weight10 + (texel01 >> 7 & 0xFE01FE) * weight01 + (texel11 >> 7 & 0xFE01FE) * weight11 & 0x7F00FF00 | (texel00 & 0xFF00FF) * weight00 + (texel10 & 0xFF00FF) * weight10 + (texel01 & 0xFF00FF) * weight01 + (texel11 & 0xFF00FF) * weight11 >> 7 & 0xFF00FF;
        }
        return texel;
    }

    /**
     * Edge i runs from vertex i to the next vertex, and its normal is the edge direction rotated a
     * quarter turn and scaled to unit length.
     */
    final void drawTriangle(final float x0, final float y0, final float x1, final float y1, final float x2, final float y2) {
        super.unitNormalsX[0] = -(y1 - y0);
        super.unitNormalsY[0] = x1 - x0;
        super.unitNormalsX[1] = -(y2 - y1);
        super.unitNormalsY[1] = x2 - x1;
        super.unitNormalsX[2] = -(y0 - y2);
        super.unitNormalsY[2] = x0 - x2;
        final float scale0 = 1.0f / (float)Math.sqrt(super.unitNormalsX[0] * super.unitNormalsX[0] + super.unitNormalsY[0] * super.unitNormalsY[0]);
        super.unitNormalsX[0] *= scale0;
        super.unitNormalsY[0] *= scale0;
        final float scale1 = 1.0f / (float)Math.sqrt(super.unitNormalsX[1] * super.unitNormalsX[1] + super.unitNormalsY[1] * super.unitNormalsY[1]);
        super.unitNormalsX[1] *= scale1;
        super.unitNormalsY[1] *= scale1;
        final float scale2 = 1.0f / (float)Math.sqrt(super.unitNormalsX[2] * super.unitNormalsX[2] + super.unitNormalsY[2] * super.unitNormalsY[2]);
        super.unitNormalsX[2] *= scale2;
        super.unitNormalsY[2] *= scale2;
        // make the normals point inward for either winding
        if ((x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0) < 0.0f) {
            super.unitNormalsX[0] = -super.unitNormalsX[0];
            super.unitNormalsY[0] = -super.unitNormalsY[0];
            super.unitNormalsX[1] = -super.unitNormalsX[1];
            super.unitNormalsY[1] = -super.unitNormalsY[1];
            super.unitNormalsX[2] = -super.unitNormalsX[2];
            super.unitNormalsY[2] = -super.unitNormalsY[2];
        }
        // 16.16 copies used by the integer edge test in drawScanlines.
        this.edgeNormalX0 = (int)(super.unitNormalsX[0] * 65536.0f);
        this.edgeNormalX1 = (int)(super.unitNormalsX[1] * 65536.0f);
        this.edgeNormalX2 = (int)(super.unitNormalsX[2] * 65536.0f);
        this.edgeNormalY0 = (int)(super.unitNormalsY[0] * 65536.0f);
        this.edgeNormalY1 = (int)(super.unitNormalsY[1] * 65536.0f);
        this.edgeNormalY2 = (int)(super.unitNormalsY[2] * 65536.0f);
        // Each offset passes through the endpoint with the smaller y, or the second endpoint when
        // the y values are equal; both endpoints lie on the edge. The integer offset multiplies
        // coordinates by 16.16 normals, so it is in 16.16 too.
        if (y0 < y1) {
            super.edgeOffsets[0] = -(x0 * super.unitNormalsX[0] + y0 * super.unitNormalsY[0]);
            this.edgeOffset0 = (int)(-x0 * this.edgeNormalX0 - y0 * this.edgeNormalY0);
        }
        else {
            super.edgeOffsets[0] = -(x1 * super.unitNormalsX[0] + y1 * super.unitNormalsY[0]);
            this.edgeOffset0 = (int)(-x1 * this.edgeNormalX0 - y1 * this.edgeNormalY0);
        }
        if (y1 < y2) {
            super.edgeOffsets[1] = -(x1 * super.unitNormalsX[1] + y1 * super.unitNormalsY[1]);
            this.edgeOffset1 = (int)(-x1 * this.edgeNormalX1 - y1 * this.edgeNormalY1);
        }
        else {
            super.edgeOffsets[1] = -(x2 * super.unitNormalsX[1] + y2 * super.unitNormalsY[1]);
            this.edgeOffset1 = (int)(-x2 * this.edgeNormalX1 - y2 * this.edgeNormalY1);
        }
        if (y2 < y0) {
            super.edgeOffsets[2] = -(x2 * super.unitNormalsX[2] + y2 * super.unitNormalsY[2]);
            this.edgeOffset2 = (int)(-x2 * this.edgeNormalX2 - y2 * this.edgeNormalY2);
        }
        else {
            super.edgeOffsets[2] = -(x0 * super.unitNormalsX[2] + y0 * super.unitNormalsY[2]);
            this.edgeOffset2 = (int)(-x0 * this.edgeNormalX2 - y0 * this.edgeNormalY2);
        }
        // The normals may have changed, so computeCoverage must look up their table rows again.
        this.cachedIndex2 = -1;
        this.cachedIndex1 = -1;
        this.cachedIndex0 = -1;
    }

    /**
     * Replaces a single edge, with its 16.16 normal, its offset and its mask-table index.
     */
    final void drawLine(final int edge, final float x0, final float y0, final float x1, final float y1) {
        // The old normal is read only to keep its direction.
        final float previousX = super.unitNormalsX[edge];
        final float previousY = super.unitNormalsY[edge];
        super.unitNormalsX[edge] = -(y1 - y0);
        super.unitNormalsY[edge] = x1 - x0;
        final float scale = 1.0f / (float)Math.sqrt(super.unitNormalsX[edge] * super.unitNormalsX[edge] + super.unitNormalsY[edge] * super.unitNormalsY[edge]);
        super.unitNormalsX[edge] *= scale;
        super.unitNormalsY[edge] *= scale;
        // keep the orientation of the previous normal
        if (previousX * super.unitNormalsX[edge] + previousY * super.unitNormalsY[edge] < 0.0f) {
            super.unitNormalsX[edge] = -super.unitNormalsX[edge];
            super.unitNormalsY[edge] = -super.unitNormalsY[edge];
        }
        // Only the integer normal and cached table row of the replaced edge change.
        if (edge == 0) {
            this.edgeNormalX0 = (int)(super.unitNormalsX[0] * 65536.0f);
            this.edgeNormalY0 = (int)(super.unitNormalsY[0] * 65536.0f);
            this.cachedIndex0 = -1;
        }
        if (edge == 1) {
            this.edgeNormalX1 = (int)(super.unitNormalsX[1] * 65536.0f);
            this.edgeNormalY1 = (int)(super.unitNormalsY[1] * 65536.0f);
            this.cachedIndex1 = -1;
        }
        if (edge == 2) {
            this.edgeNormalX2 = (int)(super.unitNormalsX[2] * 65536.0f);
            this.edgeNormalY2 = (int)(super.unitNormalsY[2] * 65536.0f);
            this.cachedIndex2 = -1;
        }
        // As in drawTriangle, the offset passes through the endpoint with the smaller y.
        if (y0 < y1) {
            super.edgeOffsets[edge] = -(x0 * super.unitNormalsX[edge] + y0 * super.unitNormalsY[edge]);
            if (edge == 0) {
                this.edgeOffset0 = (int)(-x0 * this.edgeNormalX0 - y0 * this.edgeNormalY0);
            }
            if (edge == 1) {
                this.edgeOffset1 = (int)(-x0 * this.edgeNormalX1 - y0 * this.edgeNormalY1);
            }
            if (edge == 2) {
                this.edgeOffset2 = (int)(-x0 * this.edgeNormalX2 - y0 * this.edgeNormalY2);
            }
        }
        else {
            super.edgeOffsets[edge] = -(x1 * super.unitNormalsX[edge] + y1 * super.unitNormalsY[edge]);
            if (edge == 0) {
                this.edgeOffset0 = (int)(-x1 * this.edgeNormalX0 - y1 * this.edgeNormalY0);
            }
            if (edge == 1) {
                this.edgeOffset1 = (int)(-x1 * this.edgeNormalX1 - y1 * this.edgeNormalY1);
            }
            if (edge == 2) {
                this.edgeOffset2 = (int)(-x1 * this.edgeNormalX2 - y1 * this.edgeNormalY2);
            }
        }
    }

    /**
     * Derives the sample grid from the mask derivatives when channel 2 is active without channel
     * 1, and from the channel 1 derivatives otherwise. Each grid axis mixes the per-column and
     * per-row derivatives with weights 0.97 and 0.242 and divides by 4, so four steps cover about
     * one pixel along a rotated axis.
     */
    final void computeGradients() {
        if ((this.activeChannels & 0x2) == 0x0 && (this.activeChannels & 0x4) != 0x0) {
            this.stepXu = (int)(this.maskDuDx * 0.97f + this.maskDuDy * 0.242f) >> 2;
            this.stepXv = (int)(this.maskDvDx * 0.97f + this.maskDvDy * 0.242f) >> 2;
            this.stepYu = (int)(this.maskDuDy * 0.97f - this.maskDuDx * 0.242f) >> 2;
            this.stepYv = (int)(this.maskDvDy * 0.97f - this.maskDvDx * 0.242f) >> 2;
            final float maxU = Math.max(abs(this.maskDuDx), abs(this.maskDuDy));
            final float maxV = Math.max(abs(this.maskDvDx), abs(this.maskDvDy));
            final float majorExtent = Math.max(maxU, maxV) * 0.5f;
            this.minorExtent = Math.min(maxU, maxV) * 0.5f;
            // Example: texDuDx = 0x40000 and the others 0 give majorExtent 131072 and lodScale
            // (int) 1.99 = 1.
            this.lodScale = (int)(majorExtent * 1.52e-5);
        }
        else {
            this.stepXu = (int)(this.texDuDx * 0.97f + this.texDuDy * 0.242f) >> 2;
            this.stepXv = (int)(this.texDvDx * 0.97f + this.texDvDy * 0.242f) >> 2;
            this.stepYu = (int)(this.texDuDy * 0.97f - this.texDuDx * 0.242f) >> 2;
            this.stepYv = (int)(this.texDvDy * 0.97f - this.texDvDx * 0.242f) >> 2;
            final float maxU = Math.max(Math.abs(this.texDuDx), Math.abs(this.texDuDy));
            final float maxV = Math.max(Math.abs(this.texDvDx), Math.abs(this.texDvDy));
            final float majorExtent = Math.max(maxU, maxV) * 0.5f;
            this.minorExtent = Math.min(maxU, maxV) * 0.5f;
            this.lodScale = (int)(majorExtent * 1.52e-5);
        }
        // The first sample sits 1.5 steps back on both axes (s + s / 2, where s sums the two
        // steps), so the four samples per axis fall at -1.5, -0.5, 0.5 and 1.5 steps around the
        // pixel coordinate.
        this.sampleOffsetX = -(this.stepXu + this.stepYu + (this.stepXu + this.stepYu >> 1));
        this.sampleOffsetY = -(this.stepXv + this.stepYv + (this.stepXv + this.stepYv >> 1));
        // Same mixing and quartering for each edge normal.
        for (int i = 0; i < 3; ++i) {
            this.edgeStepX[i] = super.unitNormalsX[i] * 0.97f + super.unitNormalsY[i] * 0.242f;
            this.edgeStepY[i] = super.unitNormalsY[i] * 0.97f - super.unitNormalsX[i] * 0.242f;
            final float[] edgeStepX = this.edgeStepX;
            edgeStepX[i] = (float)(edgeStepX[i] * 0.25);
            final float[] edgeStepY = this.edgeStepY;
            edgeStepY[i] = (float)(edgeStepY[i] * 0.25);
        }
    }

    /**
     * A point counts as inside when every edge value is zero or more, evaluated in float with the
     * unit normals.
     */
    final boolean isInside(final float x, final float y) {
        for (int i = 0; i < 3; ++i) {
            if (x * super.unitNormalsX[i] + y * super.unitNormalsY[i] + super.edgeOffsets[i] < 0.0f) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same test taking integer pixel coordinates; fillSpan calls it for each pixel.
     */
    final boolean isInsideFixed(final int x, final int y) {
        for (int i = 0; i < 3; ++i) {
            if (x * super.unitNormalsX[i] + y * super.unitNormalsY[i] + super.edgeOffsets[i] < 0.0f) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a unit normal to the start of its angle row in clipMaskTable. The component comparisons
     * pick one side of the square with corners at (±0.707, ±0.707) that the static initializer
     * walks, and the position along it becomes a perimeter parameter; multiplying by 512 * 32 *
     * 0.17677 (about 2896) and masking with 511 * 32 gives j * 32. Normal (0, -1) gives 0.707,
     * then 2047, masked to 2016, row 63, whose table normal points close to (0, -1).
     */
    static int tableIndex(final float normalX, final float normalY) {
        float angle;
        if (normalX < normalY) {
            if (-normalX > normalY) {
                angle = 4.95f - normalY;
            }
            else {
                angle = 3.54f - normalX;
            }
        }
        else if (-normalX > normalY) {
            angle = normalX + 0.707f;
        }
        else {
            angle = normalY + 2.12f;
        }
        return (int)(angle * (MultiChannelTriangleRasterizer.tableWidth * MultiChannelTriangleRasterizer.tableHeight * 0.17677f)) & (MultiChannelTriangleRasterizer.tableWidth - 1) * MultiChannelTriangleRasterizer.tableHeight;
    }

    /**
     * Starts with all 16 samples covered and ANDs in the table mask of each edge nearer than
     * 34800, about 0.53 pixel in 16.16. The distance plus roundOffset, shifted by 12, counts
     * sixteenths of a pixel from tableCenter: distance 0 selects the zero-distance entry and 32768
     * (half a pixel) gives 34816 >> 12 = 8 entries further.
     */
    final int computeCoverage(final int distance0, final int distance1, final int distance2) {
        int mask = 65535;
        // only edges close to the pixel limit the 4x4 sample mask
        if (distance0 < 34800) {
            // Each edge's row is computed once and reused for every pixel until drawTriangle or
            // drawLine resets it.
            if (this.cachedIndex0 == -1) {
                this.cachedIndex0 = tableIndex(super.unitNormalsX[0], super.unitNormalsY[0]) + MultiChannelTriangleRasterizer.tableCenter;
            }
            final int index = this.cachedIndex0 + (distance0 + MultiChannelTriangleRasterizer.roundOffset >> MultiChannelTriangleRasterizer.shiftBits);
            mask = MultiChannelTriangleRasterizer.clipMaskTable[index];
        }
        if (distance1 < 34800) {
            if (this.cachedIndex1 == -1) {
                this.cachedIndex1 = tableIndex(super.unitNormalsX[1], super.unitNormalsY[1]) + MultiChannelTriangleRasterizer.tableCenter;
            }
            final int index = this.cachedIndex1 + (distance1 + MultiChannelTriangleRasterizer.roundOffset >> MultiChannelTriangleRasterizer.shiftBits);
            mask &= MultiChannelTriangleRasterizer.clipMaskTable[index];
        }
        if (distance2 < 34800) {
            if (this.cachedIndex2 == -1) {
                this.cachedIndex2 = tableIndex(super.unitNormalsX[2], super.unitNormalsY[2]) + MultiChannelTriangleRasterizer.tableCenter;
            }
            final int index = this.cachedIndex2 + (distance2 + MultiChannelTriangleRasterizer.roundOffset >> MultiChannelTriangleRasterizer.shiftBits);
            mask &= MultiChannelTriangleRasterizer.clipMaskTable[index];
        }
        return mask;
    }

    /**
     * Samples channel 1 at texU and texV with wrapping: the coordinates are reduced into the wrap
     * period by repeated subtraction or addition, and the outer loop adds fixedHeight until texV
     * is non-negative before sampling. The reduced coordinates stay in the fields for later steps
     * along the span.
     */
    final int sampleWrapped(final int[] array, final boolean useLod) {
        while (this.texU >= this.fixedWidth) {
            this.texU -= this.fixedWidth;
        }
        while (this.texU < 0) {
            this.texU += this.fixedWidth;
        }
        while (this.texV >= this.fixedHeight) {
            this.texV -= this.fixedHeight;
        }
        while (true) {
            if (this.texV >= 0) {
                if (useLod) {
                    final int index = (this.texV >> this.fixedShift1) * super.baseWidth + (this.texU >> this.fixedShift1);
                    if (index < 0 || index >= this.area1) {
                        return array[0];
                    }
                    final int texel = array[index];
                    // Bits 24-30 of the texel hold its detail value, shifted by the level
                    // (fixedShift1 - 16); detail 3 at level 1 becomes 6, and with lodScale 2 the
                    // texel is returned as it is.
                    final int detail = (texel & 0x7F000000) >>> 24 << this.fixedShift1 - 16;
                    if (this.lodScale < detail) {
                        return texel;
                    }
                }
                if (this.smallFootprint) {
                    return this.sampleBilinear(array);
                }
                int sumHigh = 0;
                int sumLow = 0;
                // After four column steps the next row starts one row step on and four column
                // steps back.
                final int rowStepU = this.stepYu - (this.stepXu << 2);
                final int rowStepV = this.stepYv - (this.stepXv << 2);
                int u = this.texU + this.sampleOffsetX;
                int v = this.texV + this.sampleOffsetY;
                // average a 4x4 grid of samples along the rotated axes
                for (int rows = 4; rows > 0; --rows, u += rowStepU, v += rowStepV) {
                    for (int cols = 4; cols > 0; --cols, u += this.stepXu, v += this.stepXv) {
                        // Each sample wraps on its own, as the grid can cross the texture's
                        // border.
                        while (u < 0) {
                            u += this.fixedWidth;
                        }
                        while (u >= this.fixedWidth) {
                            u -= this.fixedWidth;
                        }
                        while (v < 0) {
                            v += this.fixedHeight;
                        }
                        while (v >= this.fixedHeight) {
                            v -= this.fixedHeight;
                        }
                        final int index = (v >>> this.fixedShift1) * super.baseWidth + (u >>> this.fixedShift1);
                        int texel;
                        if (index >= 0 && index < this.area1) {
                            texel = array[index];
                        }
                        else {
                            texel = array[0];
                        }
                        // The 0x7F00FF00 bytes are shifted down 4 before summing so sixteen of
                        // them fit in place; the low bytes are summed as they are and shifted
                        // afterwards, so both end divided by 16.
                        sumHigh += (texel & 0x7F00FF00) >> 4;
                        sumLow += (texel & 0xFF00FF);
                    }
                }
                return sumLow >> 4 & 0xFF00FF | (sumHigh & 0x7F00FF00);
            }
            // texV is still negative: add one period and retry.
            this.texV += this.fixedHeight;
        }
    }

    /**
     * Like sampleWrapped, but the result is scaled by the share of covered samples: coverage is a
     * 16-bit mask of the 4x4 grid, four bits per row with bit 0 first. A mask with 8 bits set,
     * such as 0x0F0F, halves the colour.
     */
    final int shadeWithLight(final int[] array, final boolean useLod, int coverage) {
        while (this.texU >= this.fixedWidth) {
            this.texU -= this.fixedWidth;
        }
        while (this.texU < 0) {
            this.texU += this.fixedWidth;
        }
        while (this.texV >= this.fixedHeight) {
            this.texV -= this.fixedHeight;
        }
        while (true) {
            if (this.texV >= 0) {
                if (useLod) {
                    final int texel = array[(this.texV >> this.fixedShift1) * super.baseWidth + (this.texU >> this.fixedShift1)];
                    // Here the detail value less one, shifted by the level, decides whether one
                    // lookup is enough.
                    int detailLevel = (texel & 0x7F000000) >>> 24;
                    --detailLevel;
                    final int detail = detailLevel << this.fixedShift1 - 16;
                    if (this.lodScale < detail) {
                        int color;
                        if ((texel & Integer.MIN_VALUE) == 0x0) {
                            color = texel;
                        }
                        else {
                            color = this.sampleBilinear(array);
                        }
                        final int low = color & 0xFF00FF;
                        final int high = (color & 0x7F00FF00) >> 8;
                        final int weight = countBits16(coverage);
                        // The high bytes are moved down 8 so a multiply by up to 16 cannot
                        // overflow, then moved back with << 4, which divides by 16 in the same
                        // step.
                        return low * weight >> 4 & 0xFF00FF | high * weight << 4 & 0x7F00FF00;
                    }
                }
                if (this.smallFootprint) {
                    final int color = this.sampleBilinear(array);
                    return (color & 0xFF00FF) * countBits16(coverage) >> 4 & 0xFF00FF | ((color & 0x7F00FF00) >> 8) * countBits16(coverage) << 4 & 0x7F00FF00;
                }
                int sumHigh = 0;
                int sumLow = 0;
                int rowU = this.texU + this.sampleOffsetX;
                int rowV = this.texV + this.sampleOffsetY;
                // sum only the samples whose bit is set in the coverage mask
                while (coverage != 0) {
                    int u = rowU;
                    int v = rowV;
                    for (int bits = coverage & 0xF; bits != 0; bits >>= 1) {
                        while (u < 0) {
                            u += this.fixedWidth;
                        }
                        while (u >= this.fixedWidth) {
                            u -= this.fixedWidth;
                        }
                        while (v < 0) {
                            v += this.fixedHeight;
                        }
                        while (v >= this.fixedHeight) {
                            v -= this.fixedHeight;
                        }
                        if ((bits & 0x1) != 0x0) {
                            final int index = (v >>> this.fixedShift1) * super.baseWidth + (u >>> this.fixedShift1);
                            int texel;
                            if (index >= 0 && index < this.area1) {
                                texel = array[index];
                            }
                            else {
                                texel = array[0];
                            }
                            sumHigh += (texel & 0x7F00FF00) >> 8;
                            sumLow += (texel & 0xFF00FF);
                        }
                        u += this.stepXu;
                        v += this.stepXv;
                    }
                    coverage >>= 4;
                    rowU += this.stepYu;
                    rowV += this.stepYv;
                }
                // sumHigh holds the high bytes moved down 8, so << 4 restores them divided by 16,
                // matching sumLow >> 4.
                return sumLow >> 4 & 0xFF00FF | (sumHigh << 4 & 0x7F00FF00);
            }
            this.texV += this.fixedHeight;
        }
    }

    /**
     * Samples the bound channel 0 level at lightU and lightV with the same clamping as
     * sampleMipped and returns each byte doubled into 9 bits: filtered sums shift by 6 instead of
     * 7, and an unfiltered texel is shifted left by one, so 0x00808080 returns 0x01010100.
     */
    final int sampleFiltered(final int[] array) {
        int u = this.lightU;
        int v = this.lightV;
        final int maxU = (super.lightWidth << this.fixedShift0) - this.halfTexel0 - 1;
        final int maxV = (super.lightHeight << this.fixedShift0) - this.halfTexel0 - 1;
        if (u < this.halfTexel0) {
            u = this.halfTexel0;
        }
        if (v < this.halfTexel0) {
            v = this.halfTexel0;
        }
        if (u > maxU) {
            u = maxU;
        }
        if (v > maxV) {
            v = maxV;
        }
        final int column = u >> this.fixedShift0;
        final int texel = array[(v >> this.fixedShift0) * super.lightWidth + column];
        if ((texel & Integer.MIN_VALUE) != 0x0 && super.lightWidth > 4 && super.lightHeight > 4) {
            final int baseU = u - this.halfTexel0;
            final int baseV = v - this.halfTexel0;
            final int base = (baseV >> this.fixedShift0) * super.lightWidth + (baseU >> this.fixedShift0);
            final int texel00 = array[base];
            final int texel10 = array[base + 1];
            final int texel01 = array[base + super.lightWidth];
            final int texel11 = array[base + super.lightWidth + 1];
            final int fracU = baseU >> this.subShift0 & 0xFF;
            final int invU = 256 - fracU;
            final int fracV = baseV >> this.subShift0 & 0xFF;
            final int invV = 256 - fracV;
            final int weight00 = invU * invV >> 9;
            final int weight10 = fracU * invV >> 9;
            final int weight01 = invU * fracV >> 9;
            final int weight11 = 128 - weight00 - weight10 - weight01;
            return (texel00 & 0xFF00) * weight00 + (texel10 & 0xFF00) * weight10 + (texel01 & 0xFF00) * weight01 + (texel11 & 0xFF00) * weight11 >> 6 & 0x1FE00 | (texel00 & 0xFF00FF) * weight00 + (texel10 & 0xFF00FF) * weight10 + (texel01 & 0xFF00FF) * weight01 + (texel11 & 0xFF00FF) * weight11 >> 6 & 0x1FE01FE;
        }
        return texel << 1;
    }

    /**
     * Samples channel 0 through a perturbation map: the mask level when channel 2 is active
     * without channel 1, otherwise the channel 1 level, read at the span's wrapped coordinate.
     * Each perturbation texel holds two bytes that, minus 127, move lightU and lightV through the
     * four PerNormal factors; the light level is the texel's bits 24-27, but never finer than the
     * bound channel 0 level.
     */
    final int sampleWithDerivatives(final int[] array, final Mipmap mipmap, final int x, final int y, final int uPerNormalX, final int uPerNormalY, final int vPerNormalX, final int vPerNormalY) {
        int shift;
        int subShift;
        int halfTexel;
        int width;
        int height;
        int extentU;
        int extentV;
        int u;
        int v;
        if ((this.activeChannels & 0x2) == 0x0 && (this.activeChannels & 0x4) != 0x0) {
            shift = this.fixedShift2;
            subShift = this.subShift2;
            halfTexel = this.halfTexel2;
            width = super.maskWidth;
            height = super.maskHeight;
            extentU = this.tileWidth;
            extentV = this.tileHeight;
            while (this.maskU >= this.tileWidth) {
                this.maskU -= this.tileWidth;
            }
            while (this.maskU < 0) {
                this.maskU += this.tileWidth;
            }
            while (this.maskV >= this.tileHeight) {
                this.maskV -= this.tileHeight;
            }
            while (this.maskV < 0) {
                this.maskV += this.tileHeight;
            }
            u = this.maskU;
            v = this.maskV;
        }
        else {
            shift = this.fixedShift1;
            subShift = this.subShift1;
            halfTexel = this.halfTexel1;
            width = super.baseWidth;
            height = super.baseHeight;
            extentU = this.fixedWidth;
            extentV = this.fixedHeight;
            while (this.texU >= this.fixedWidth) {
                this.texU -= this.fixedWidth;
            }
            while (this.texU < 0) {
                this.texU += this.fixedWidth;
            }
            while (this.texV >= this.fixedHeight) {
                this.texV -= this.fixedHeight;
            }
            while (this.texV < 0) {
                this.texV += this.fixedHeight;
            }
            u = this.texU;
            v = this.texV;
        }
        final int column = u >> shift;
        final int row = v >> shift;
        // Outside the level, the light is sampled unperturbed at the bound channel 0 level.
        if (row >= 0 && column >= 0 && row < height && column < width) {
            int texel = array[row * width + column];
            int level = texel >> 24 & 0xF;
            if (level < this.fixedShift0 - 16) {
                level = this.fixedShift0 - 16;
            }
            // When lodScale + 2 is below the texel's low 7 bits shifted by the level, one
            // perturbed lookup is used; otherwise a 2x2 grid is averaged.
            if (this.lodScale + 2.0f < (texel & 0x7F) << shift - 16) {
                // a flat normal leaves the light coordinates unchanged
                if ((texel & 0x80FFFF00) == 0x7F7F00) {
                    return sampleMipped(this.lightU, this.lightV, level, mipmap);
                }
                if ((texel & Integer.MIN_VALUE) != 0x0) {
                    texel = sampleBilinearAt(u, v, shift, subShift, halfTexel, array, width, height);
                }
                final int offsetX = ((texel & 0xFF0000) >> 16) - 127;
                final int offsetY = ((texel & 0xFF00) >> 8) - 127;
                // Example: offsetX = 10, uPerNormalX = 3 and offsetY = 0 move lightU by 30 << 8 =
                // 7680, about 0.117 texel.
                return sampleMipped(this.lightU + (offsetX * uPerNormalX + offsetY * uPerNormalY << 8), this.lightV + (offsetX * vPerNormalX + offsetY * vPerNormalY << 8), level, mipmap);
            }
            int sumHigh = 0;
            int sumLow = 0;
            int count = 0;
            // The 2x2 grid uses twice the step, starting at two thirds of the 4x4 grid's offset.
            int startU = u + (int)(this.sampleOffsetX * 0.666f);
            int startV = v + (int)(this.sampleOffsetY * 0.666f);
            for (int outer = 0; outer < 2; ++outer, startU += this.stepYu << 1, startV += this.stepYv << 1) {
                int sampleU = startU;
                int sampleV = startV;
                for (int inner = 0; inner < 2; ++inner, sampleU += this.stepXu << 1, sampleV += this.stepXv << 1) {
                    while (sampleU < 0) {
                        sampleU += extentU;
                    }
                    while (sampleU >= extentU) {
                        sampleU -= extentU;
                    }
                    while (sampleV < 0) {
                        sampleV += extentV;
                    }
                    while (sampleV >= extentV) {
                        sampleV -= extentV;
                    }
                    final int sampleColumn = sampleU >> shift;
                    final int sampleRow = sampleV >> shift;
                    if (sampleColumn >= 0 && sampleRow >= 0 && sampleColumn < width && sampleRow < height) {
                        final int normal = sampleBilinearAt(sampleU, sampleV, shift, subShift, halfTexel, array, width, height);
                        // Samples that decode to a flat normal are left out and count as missing.
                        if ((normal & 0xFFFF00) != 0x7F7F00) {
                            this.normalX = ((normal & 0xFF0000) >> 16) - 127;
                            this.normalY = ((normal & 0xFF00) >> 8) - 127;
                            final int color = sampleMipped(this.lightU + (this.normalX * uPerNormalX + this.normalY * uPerNormalY << 8), this.lightV + (this.normalX * vPerNormalX + this.normalY * vPerNormalY << 8), level, mipmap);
                            sumHigh += (color & 0xFF00);
                            sumLow += (color & 0xFF00FF);
                            ++count;
                        }
                    }
                }
            }
            // With all four perturbed, their mean is returned; otherwise each missing sample takes
            // the unperturbed colour, so the result stays a mean over four, one missing sample
            // adding the base colour once before >> 2.
            if (count == 4) {
                return sumHigh >> 2 & 0xFF00 | sumLow >> 2 & 0xFF00FF;
            }
            final int missing = 4 - count;
            final int baseColor = sampleMipped(this.lightU, this.lightV, level, mipmap);
            return sumHigh + (baseColor & 0xFF00) * missing >> 2 & 0xFF00 | sumLow + (baseColor & 0xFF00FF) * missing >> 2 & 0xFF00FF;
        }
        return sampleMipped(this.lightU, this.lightV, this.fixedShift0 - 16, mipmap);
    }

    /**
     * Like sampleWithDerivatives but scaled by coverage: weight is the number of set bits in the
     * 16-bit mask (0 to 16), and each result is multiplied by weight / 16. pointX and pointY give
     * the pixel position used to test partly covered quadrants against the triangle; the
     * coordinates are read as they stand, without wrapping.
     */
    final int sampleWithSlope(final int[] array, final Mipmap mipmap, int coverage, final int x, final int y, final int uPerNormalX, final int uPerNormalY, final int vPerNormalX, final int vPerNormalY, final float pointX, final float pointY) {
        final int weight = MultiChannelTriangleRasterizer.bitCountTable[coverage & 0xFF] + MultiChannelTriangleRasterizer.bitCountTable[coverage >> 8 & 0xFF];
        int shift;
        int subShift;
        int halfTexel;
        int width;
        int height;
        int u;
        int v;
        if ((this.activeChannels & 0x2) == 0x0 && (this.activeChannels & 0x4) != 0x0) {
            shift = this.fixedShift2;
            subShift = this.subShift2;
            halfTexel = this.halfTexel2;
            width = super.maskWidth;
            height = super.maskHeight;
            u = this.maskU;
            v = this.maskV;
        }
        else {
            shift = this.fixedShift1;
            subShift = this.subShift1;
            halfTexel = this.halfTexel1;
            width = super.baseWidth;
            height = super.baseHeight;
            u = this.texU;
            v = this.texV;
        }
        final int column = u >> shift;
        final int row = v >> shift;
        if (row >= 0 && column >= 0 && row < height && column < width) {
            int texel = array[row * width + column];
            int level = texel >> 24 & 0xF;
            if (level < this.fixedShift0 - 16) {
                level = this.fixedShift0 - 16;
            }
            if (this.lodScale + 2.0f < (texel & 0x7F) << shift - 16) {
                int color;
                if ((texel & 0x80FFFF00) == 0x7F7F00) {
                    color = sampleMipped(this.lightU, this.lightV, level, mipmap);
                }
                else {
                    if ((texel & Integer.MIN_VALUE) != 0x0) {
                        texel = sampleBilinearAt(u, v, shift, subShift, halfTexel, array, width, height);
                    }
                    final int offsetX = ((texel & 0xFF0000) >> 16) - 127;
                    final int offsetY = ((texel & 0xFF00) >> 8) - 127;
                    color = sampleMipped(this.lightU + (offsetX * uPerNormalX + offsetY * uPerNormalY << 8), this.lightV + (offsetX * vPerNormalX + offsetY * vPerNormalY << 8), level, mipmap);
                }
                // color * weight >> 4 is color * weight / 16; with all 16 samples covered the
                // colour is unchanged.
                return (color & 0xFF00) * weight >> 4 & 0xFF00 | (color & 0xFF00FF) * weight >> 4 & 0xFF00FF;
            }
            final int limitU = super.lightWidth - 2 << this.fixedShift0;
            final int limitV = super.lightHeight - 2 << this.fixedShift0;
            int sumHigh = 0;
            int sumLow = 0;
            int filtered = 0;
            int flat = 0;
            int dy = -1;
            // each 2x2 quadrant of the coverage mask contributes one sample
            for (; coverage != 0; coverage >>= 4) {
                int dx = -1;
                while (dx < 2) {
                    // Each pass tests mask bits 0x33, one 2x2 block: dx = -1 sees the left block,
                    // the shift by 2 moves to the right block, and the outer shift of 4 after two
                    // passes moves to the next pair of rows. A block is sampled when fully
                    // covered, or when its point, moved along the grid's rotated axes, is inside
                    // the triangle.
                    if ((coverage & 0x33) != 0x0 && ((coverage & 0x33) == 0x33 || this.isInside(pointX + 0.2425f * dx - 0.0605f * dy, pointY + 0.2425f * dy + 0.0605f * dx))) {
                        final int sampleU = u + dx * this.stepXu + dy * this.stepYu;
                        final int sampleV = v + dx * this.stepXv + dy * this.stepYv;
                        final int index = (sampleV >> shift) * width + (sampleU >> shift);
                        // This checks against the level of the channel in use (area1 or area2).
                        if (index >= 0 && index < width * height) {
                            // Texels without the top bit are counted as flat and take the
                            // unperturbed colour below.
                            if ((array[index] & Integer.MIN_VALUE) == 0x0) {
                                ++flat;
                            }
                            else {
                                final int normal = sampleBilinearAt(sampleU, sampleV, shift, subShift, halfTexel, array, width, height);
                                this.normalX = ((normal & 0xFF0000) >> 16) - 127;
                                this.normalY = ((normal & 0xFF00) >> 8) - 127;
                                final int color = sampleMipped(this.lightU + (this.normalX * uPerNormalX + this.normalY * uPerNormalY << 8), this.lightV + (this.normalX * vPerNormalX + this.normalY * vPerNormalY << 8), level, mipmap);
                                sumHigh += (color & 0xFF00);
                                sumLow += (color & 0xFF00FF);
                                ++filtered;
                            }
                        }
                    }
                    dx += 2;
                    coverage >>= 2;
                }
                dy += 2;
            }
            // With four perturbed samples, sum * weight >> 6 is their mean times weight / 16.
            if (filtered == 4) {
                return sumHigh * weight >> 6 & 0xFF00 | sumLow * weight >> 6 & 0xFF00FF;
            }
            final int baseColor = sampleMipped(this.lightU, this.lightV, level, mipmap);
            // No sample taken at all: the unperturbed colour scaled by weight / 16.
            if (filtered == 0 && flat == 0) {
                return sumHigh + ((baseColor & 0xFF00) * weight >> 4) & 0xFF00 | sumLow + ((baseColor & 0xFF00FF) * weight >> 4) & 0xFF00FF;
            }
            final int high = sumHigh + (baseColor & 0xFF00) * flat;
            final int low = sumLow + (baseColor & 0xFF00FF) * flat;
            // Otherwise each flat sample adds the unperturbed colour once and coverageWeights
            // divides by the count. One flat and one perturbed sample with weight 16 give scale 16
            // * 16 * 128 >> 8 = 128, and * 128 >> 8 halves the sum, the mean of two.
            final int scale = 16 * weight * this.coverageWeights[flat + filtered] >> 8;
            return low * scale >> 8 & 0xFF00FF | high * scale >> 8 & 0xFF00;
        }
        // Outside the level, the unperturbed colour at the bound channel 0 level, scaled by weight
        // / 16.
        final int baseColor = sampleMipped(this.lightU, this.lightV, this.fixedShift0 - 16, mipmap);
        return (baseColor & 0xFF00) * weight >> 4 & 0xFF00 | (baseColor & 0xFF00FF) * weight >> 4 & 0xFF00FF;
    }

    /**
     * Counts set bits in the low 16 bits through two table lookups; 0xF0F0 gives 4 + 4 = 8.
     */
    static final int countBits16(final int value) {
        return MultiChannelTriangleRasterizer.bitCountTable[value & 0xFF] + MultiChannelTriangleRasterizer.bitCountTable[value >> 8 & 0xFF];
    }

    static {
        // number of set bits for every byte value
        for (int i = 0; i < 256; ++i) {
            MultiChannelTriangleRasterizer.bitCountTable[i] = 0;
            // Clearing the lowest set bit each pass counts the bits; 6 (binary 110) takes two
            // passes.
            for (int bits = i; bits != 0; bits &= bits - 1) {
                ++MultiChannelTriangleRasterizer.bitCountTable[i];
            }
        }
        // 512 angle rows of 32 distance entries; shiftBits 12 makes one entry per 4096 in 16.16, a
        // sixteenth of a pixel, with tableCenter 16 and roundOffset 2048.
        MultiChannelTriangleRasterizer.tableWidth = 512;
        MultiChannelTriangleRasterizer.tableHeight = 32;
        MultiChannelTriangleRasterizer.shiftBits = 12;
        MultiChannelTriangleRasterizer.clipMaskTable = null;
        MultiChannelTriangleRasterizer.tableCenter = MultiChannelTriangleRasterizer.tableHeight >> 1;
        MultiChannelTriangleRasterizer.roundOffset = 1 << MultiChannelTriangleRasterizer.shiftBits - 1;
        // 16-bit masks of the 4x4 rotated sample grid lying inside an edge, by edge angle and distance
        MultiChannelTriangleRasterizer.clipMaskTable = new int[MultiChannelTriangleRasterizer.tableWidth * MultiChannelTriangleRasterizer.tableHeight];
        // The angle parameter walks the perimeter 5.6569 = 8 * 0.7071 of the square with corners
        // at (±0.707, ±0.707) in 512 steps.
        final float angleStep = 5.6569f / MultiChannelTriangleRasterizer.tableWidth;
        // Two perpendicular grid axes of length about 0.25 (0.2425 squared plus 0.0605 squared is
        // about 0.0625); the origin 1.5 steps back on both centres the 4x4 grid on the pixel.
        final float axisUx = 0.2425f;
        final float axisUy = 0.0605f;
        final float axisVx = -0.0605f;
        final float axisVy = 0.2425f;
        final float originX = -axisUx * 1.5f - axisVx * 1.5f;
        final float originY = -axisUy * 1.5f - axisVy * 1.5f;
        for (int j = 0; j < MultiChannelTriangleRasterizer.tableWidth; ++j) {
            final float angle = j * angleStep;
            float normalY;
            float normalX;
            // Each quarter of the rows follows one side of the square in turn: y = -0.707, x =
            // 0.707, y = 0.707, then x = -0.707.
            if (j < MultiChannelTriangleRasterizer.tableWidth >> 1) {
                if (j < MultiChannelTriangleRasterizer.tableWidth >> 2) {
                    normalY = -0.707f;
                    normalX = angle - 0.707f;
                }
                else {
                    normalX = 0.707f;
                    normalY = angle - 2.12f;
                }
            }
            else if (j < (MultiChannelTriangleRasterizer.tableWidth >> 1) + (MultiChannelTriangleRasterizer.tableWidth >> 2)) {
                normalX = -angle + 3.54f;
                normalY = 0.707f;
            }
            else {
                normalX = -0.707f;
                normalY = -angle + 4.95f;
            }
            final float scale = 1.0f / (float)Math.sqrt(normalX * normalX + normalY * normalY);
            final float unitX = normalX * scale;
            final float unitY = normalY * scale;
            for (int k = 0; k < MultiChannelTriangleRasterizer.tableHeight; ++k) {
                // Entry k stands for signed distance (k - 16) / 16: k = 0 is -1, k = 16 is 0 and k
                // = 31 is 0.9375.
                final float distance = ((float)k - MultiChannelTriangleRasterizer.tableCenter) / MultiChannelTriangleRasterizer.tableCenter;
                int bit = 1;
                // value is the distance plus the first sample's projection on the normal; it
                // changes by columnStep per sample and by rowStep after each row, where rowStep
                // also takes back the four column steps.
                float value = distance + originX * unitX + originY * unitY;
                final float columnStep = axisUx * unitX + axisUy * unitY;
                final float rowStep = axisVx * unitX + axisVy * unitY - columnStep * 4.0f;
                int mask = 0;
                for (int rows = 4; rows > 0; --rows, value += rowStep) {
                    for (int cols = 4; cols > 0; --cols, value += columnStep) {
                        // Bits are assigned row by row from bit 0, the order in which
                        // shadeWithLight reads four bits per row.
                        if (value < 0.0f) {
                            mask |= bit;
                        }
                        bit <<= 1;
                    }
                }
                // The complement keeps the samples whose value is zero or more.
                MultiChannelTriangleRasterizer.clipMaskTable[j * MultiChannelTriangleRasterizer.tableHeight + k] = (mask ^ 0xFFFF);
            }
        }
    }
}
