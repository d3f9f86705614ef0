/**
 * Rasterizer that blends a packed tint color, taken from the texture's second
 * value, over the texels of the spans it fills. Pixels on triangle edges are
 * weighted by their sub-pixel coverage.
 */
final class ColorTintTransform extends MultiChannelTriangleRasterizer
{
    /**
     * Tint opacity from bits 24–30 of the packed colour, 0..127; the scaled channels are
     * multiplied by it and divided by 128, and emit receives it doubled (0..254).
     */
    int alpha;
    /**
     * 127 minus alpha, so the two always sum to 127.
     */
    int invAlpha;
    /**
     * alpha moved back to the top byte, e.g. 64 becomes 0x40000000.
     */
    int alphaShifted;
    /**
     * The tint channels weighted by alpha/128 and kept at their packed bit positions (red at 16,
     * green at 8, blue at 0), so they can be added straight to the texel terms.
     */
    int redScaled;
    int greenScaled;
    int blueScaled;
    /**
     * Each scaled channel less 256 at its packed position (1<<24, 1<<16, 1<<8).
     */
    int redOffset;
    int greenOffset;
    int blueOffset;
    /**
     * While a bit is set, prepareTriangle keeps the property-set channel instead of reading it
     * from the surface colour.
     */
    int tintOverride; // channels set by the "r" (4), "g" (2) and "b" (1) properties

    ColorTintTransform() {
        this.hidden = true;
        this.requiredChannels = 1;
        this.unlit = true;
    }

    protected boolean prepareTriangle(final float[][] triangleCoords) {
        // Without a first texture level, this returns false before touching any state.
        if (this.levels[0] == null) {
            return false;
        }
        this.channel0Coords = triangleCoords[0];
        // Packed tint: alpha in bits 24–30, red in 16–23, green in 8–15, blue in 0–7.
        final int colorPack = this.surface.colours[1];
        this.alpha = (colorPack & 0x7F000000) >> 24;   // 0..127
        this.invAlpha = 127 - this.alpha;

        // tint color channels
        if ((this.tintOverride & 4) == 0) this.colorRed = (colorPack & 0xFF0000) >> 16;
        // The tint's red, green and blue are kept in the inherited colour fields, each 0..255.
        if ((this.tintOverride & 2) == 0) this.colorGreen = (colorPack & 0xFF00) >> 8;
        if ((this.tintOverride & 1) == 0) this.colorBlue = colorPack & 0xFF;

        // precalculated alpha-weighted RGB values, each in its packed position
        this.redScaled = (this.alpha * this.colorRed << 9) & 0xFF0000;
        // Shifting left by 9 and masking equals (alpha*channel>>7) placed at bit 16; green uses
        // <<1 to land at bit 8, and blue >>7 to land at bit 0. With alpha 64 and red 200: 12800<<9
        // = 0x640000, i.e. 100 in the red byte.
        this.greenScaled = (this.alpha * this.colorGreen << 1) & 0xFF00;
        this.blueScaled = (this.alpha * this.colorBlue >> 7);

        // biased channel values
        this.redOffset = this.redScaled - 16777216;
        this.greenOffset = this.greenScaled - 65536;
        this.blueOffset = this.blueScaled - 256;

        this.alphaShifted = this.alpha << 24;
        return true;
    }

    /**
     * Clamps r, g and b to 0..255 and marks them as overridden, lets the superclass handle the
     * key, then recomputes the scaled values with the current alpha, which is set by the last
     * prepareTriangle and is 0 before one runs.
     */
    public synchronized boolean setProperty(String key, float value, String textValue, Object extra)
    {
        // The (int) cast truncates toward zero, so 255.9 becomes 255 and -0.5 becomes 0 before
        // clamping.
        int intValue = (int) value;
        if (key.equals("r")) {
            this.colorRed = intValue;
            this.tintOverride |= 4;
            if (this.colorRed > 255) {
                this.colorRed = 255;
            }
            if (this.colorRed < 0) {
                this.colorRed = 0;
            }
        }

        if (key.equals("g")) {
            this.colorGreen = intValue;
            this.tintOverride |= 2;
            if (this.colorGreen > 255) {
                this.colorGreen = 255;
            }
            if (this.colorGreen < 0) {
                this.colorGreen = 0;
            }
        }

        if (key.equals("b")) {
            this.colorBlue = intValue;
            this.tintOverride |= 1;
            if (this.colorBlue > 255) {
                this.colorBlue = 255;
            }
            if (this.colorBlue < 0) {
                this.colorBlue = 0;
            }
        }

        // The superclass sees every key, including r, g and b.
        boolean result = super.setProperty(key, value, textValue, extra);

        // precalculated alpha-weighted RGB values, each in its packed position
        this.redScaled = (this.alpha * this.colorRed << 9) & 0xFF0000;
        this.greenScaled = (this.alpha * this.colorGreen << 1) & 0xFF00;
        this.blueScaled = (this.alpha * this.colorBlue >> 7) & 0xFF;

        // biased channel values
        this.redOffset = this.redScaled - 16777216;
        this.greenOffset = this.greenScaled - 65536;
        this.blueOffset = this.blueScaled - 256;

        this.alphaShifted = this.alpha << 24;

        // True if the superclass handled the key or the key was one of the three tint channels.
        return result || key.equals("r") || key.equals("g") || key.equals("b");
    }

    /**
     * Walks spanLength pixels starting at buffer index pixel and screen position (x, y). Whichever
     * path a pixel takes, every interpolant advances by its x-step, so depth, light, texture and
     * edge values stay in step with pixel.
     */
    final void fillSpan(int pixel, final int spanLength, int x, int y)
    {
        int texel;
        int coverage;
        int maxChannel;

        int end = pixel + spanLength;
        // Edge function values at the span's first pixel; all three at or above 0 place a non-edge
        // pixel inside the triangle.
        int l0 = this.edgeNormalX0 * x + this.edgeNormalY0 * y + this.edgeOffset0;
        int l1 = this.edgeNormalX1 * x + this.edgeNormalY1 * y + this.edgeOffset1;
        int l2 = this.edgeNormalX2 * x + this.edgeNormalY2 * y + this.edgeOffset2;

        while (pixel < end) {

            // skip pixels that fail the depth test
            if (this.depth < this.depthBuffer[pixel]) {
                // Equal depth passes; only a strictly smaller depth is rejected.
                pixel++;
                x++;
                this.depth += this.dzdx;
                this.lightU += this.lightDuDx;
                this.lightV += this.lightDvDx;
                this.texU += this.texDuDx;
                this.texV += this.texDvDx;
                l0 += this.edgeNormalX0;
                l1 += this.edgeNormalX1;
                l2 += this.edgeNormalX2;
                continue;
            }

            // pixel on a triangle edge: compute its sub-pixel coverage
            if ((this.edgePixels[pixel >> 5] & 1 << (pixel & 31)) != 0
                    && this.depth > this.edgeDepths[pixel << 1]
                    && this.depth < this.edgeDepths[(pixel << 1) + 1]) {

                // Edge pixels are those flagged in the edgePixels bitset (word pixel>>5, bit
                // pixel&31) whose depth lies strictly between edgeDepths[2*pixel] and
                // edgeDepths[2*pixel+1]. Any edge value below -34800 skips the pixel without
                // computing coverage.
                if (l0 < -34800 || l1 < -34800 || l2 < -34800) {
                    pixel++;
                    x++;
                    this.depth += this.dzdx;
                    this.lightU += this.lightDuDx;
                    this.lightV += this.lightDvDx;
                    this.texU += this.texDuDx;
                    this.texV += this.texDvDx;
                    l0 += this.edgeNormalX0;
                    l1 += this.edgeNormalX1;
                    l2 += this.edgeNormalX2;
                    continue;
                }

                // Coverage is used as a 16-bit sample mask: 0 skips the pixel, and 65535 counts as
                // fully covered.
                coverage = computeCoverage(l0, l1, l2);
                if (coverage == 0) {
                    pixel++;
                    x++;
                    this.depth += this.dzdx;
                    this.lightU += this.lightDuDx;
                    this.lightV += this.lightDvDx;
                    this.texU += this.texDuDx;
                    this.texV += this.texDvDx;
                    l0 += this.edgeNormalX0;
                    l1 += this.edgeNormalX1;
                    l2 += this.edgeNormalX2;
                    continue;
                }

                // Full coverage falls out of this if/else into the shared full-pixel code below,
                // the same as an interior pixel.
                if (coverage == 65535) {
                    // full coverage: skip pre-shading, go straight to flat-color path
                } else {

                    // count the covered sub-pixels in the coverage mask
                    int count = MultiChannelTriangleRasterizer.countBits16(coverage);

                    // scale the texel color and the tint by the covered fraction
                    texel = this.sampleFiltered(this.lightTexels);
                    // Each mask keeps one texel byte v shifted one bit above its packed slot;
                    // subtracting 128 at that position leaves 2v-256 at the slot, so v=128 adds
                    // nothing, v=255 adds 254 and v=0 subtracts 256.
                    int scaledRed = (texel & 0x1FE0000) - 16777216;
                    int scaledGreen = (texel & 0x1FE00) - 65536;
                    int scaledBlue = (texel & 0x1FE) - 256;

                    // Scales the texel term by count/16 with an arithmetic shift, which rounds
                    // negatives down: count 8 turns -256 into -128.
                    scaledRed = scaledRed * count >> 4;
                    scaledGreen = scaledGreen * count >> 4;
                    scaledBlue = scaledBlue * count >> 4;

                    int finalRed = (this.redScaled * count >> 4) + scaledRed;
                    int finalGreen = (this.greenScaled * count >> 4) + scaledGreen;
                    int finalBlue = (this.blueScaled * count >> 4) + scaledBlue;

                    // The channel ceiling shrinks with coverage: count 8 gives 255*8>>4 = 127, so
                    // a half-covered pixel carries at most half intensity.
                    maxChannel = 255 * count >> 4;

                    if (finalBlue < 0) {
                        finalBlue = 0;
                    } else if (finalBlue > maxChannel) {
                        finalBlue = maxChannel;
                    }

                    if (finalGreen < 0) {
                        finalGreen = 0;
                    } else if (finalGreen > maxChannel << 8) {
                        finalGreen = maxChannel << 8;
                    }

                    // After clamping, the >>16 and >>8 shifts pass plain 0..maxChannel values to
                    // emit, along with weight count<<4 (16 per sample, 256 when all 16 are
                    // covered) and alpha doubled to 0..254.
                    if (finalRed < 0) {
                        finalRed = 0;
                    } else if (finalRed > maxChannel << 16) {
                        finalRed = maxChannel << 16;
                    }

                    // write the partially covered pixel
                    this.renderer.emit(pixel, this.depth, count << 4, this.alpha << 1, finalRed >> 16, finalGreen >> 8, finalBlue, coverage, this);

                    // Partial pixels advance and continue here, so they never reach the full-pixel
                    // code.
                    pixel++;
                    x++;
                    this.depth += this.dzdx;
                    this.lightU += this.lightDuDx;
                    this.lightV += this.lightDvDx;
                    this.texU += this.texDuDx;
                    this.texV += this.texDvDx;
                    l0 += this.edgeNormalX0;
                    l1 += this.edgeNormalX1;
                    l2 += this.edgeNormalX2;
                    continue;
                }

            } else {

                // interior pixel: skip it if it lies outside any edge
                if ((l0 < 0) || (l1 < 0) || (l2 < 0)) {
                    pixel++;
                    x++;
                    this.depth += this.dzdx;
                    this.lightU += this.lightDuDx;
                    this.lightV += this.lightDvDx;
                    this.texU += this.texDuDx;
                    this.texV += this.texDvDx;
                    l0 += this.edgeNormalX0;
                    l1 += this.edgeNormalX1;
                    l2 += this.edgeNormalX2;
                    continue;
                }

            }

            // add the tint to the texel color and clamp each channel
            texel = this.sampleFiltered(this.lightTexels);
            // The unscaled form of the partial path: tint plus 2v-256 per channel, e.g. scaled red
            // 100 with texel red 200 gives 100+144 = 244.
            int finalRed = this.redScaled + (texel & 0x1FE0000) - 16777216;
            int finalGreen = this.greenScaled + (texel & 0x1FE00) - 65536;
            int finalBlue = this.blueScaled + (texel & 0x1FE) - 256;

            // The upper bounds are 255, 0xFF00 and 0xFF0000 at each packed slot, so the shifts
            // passed to emit below yield 0..255.
            if (finalBlue < 0) {
                finalBlue = 0;
            } else if (finalBlue > 255) {
                finalBlue = 255;
            }

            if (finalGreen < 0) {
                finalGreen = 0;
            } else if (finalGreen > 65280) {
                finalGreen = 65280;
            }

            if (finalRed < 0) {
                finalRed = 0;
            } else if (finalRed > 16711680) {
                finalRed = 16711680;
            }

            // write the fully covered pixel
            this.renderer.emit(pixel, this.depth, 1 << 8, this.alpha << 1, finalRed >> 16, finalGreen >> 8, finalBlue, 65535, this);

            // Advances all interpolants for the next pixel; each skip path above repeats this same
            // block.
            pixel++;
            x++;
            this.depth += this.dzdx;
            this.lightU += this.lightDuDx;
            this.lightV += this.lightDvDx;
            this.texU += this.texDuDx;
            this.texV += this.texDvDx;
            l0 += this.edgeNormalX0;
            l1 += this.edgeNormalX1;
            l2 += this.edgeNormalX2;
        }
    }
}
