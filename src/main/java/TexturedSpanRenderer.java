// Simplest span renderer: writes the base texture colour only.
public final class TexturedSpanRenderer extends MultiChannelTriangleRasterizer {
    /**
     * Needs two channels; unlike the other span renderers shown, it does not set dirty.
     */
    TexturedSpanRenderer() {
        super.requiredChannels = 2;
    }

    final void fillSpan(int offset, int len, int x, int y) {
        int unsafeFlag = ScriptObject.unsafeFlag;
        int limit = offset + len;
        // Edge functions are seeded at (x, y) and stepped by their X coefficients.
        int l0 = super.edgeNormalX0 * x + super.edgeNormalY0 * y + super.edgeOffset0;
        int l1 = super.edgeNormalX1 * x + super.edgeNormalY1 * y + super.edgeOffset1;
        int l2 = super.edgeNormalX2 * x + super.edgeNormalY2 * y + super.edgeOffset2;
        int i = offset;
        int checkLimit = unsafeFlag != 0 ? 0 : 1;
        do {
            if (checkLimit != 0) {
                if (i >= limit) {
                    return;
                }
                checkLimit = 0;
            }
            // Depth ties pass; the flag bit for pixel i sits in word i >> 5.
            if (!(super.depth < super.depthBuffer[i])) {
                boolean write = false;
                // Flagged pixels inside the stored depth range are antialiased by coverage;
                // the others only get an inside test.
                if ((super.edgePixels[i >> 5] & 1 << (i & 31)) != 0 && super.depth > super.edgeDepths[i << 1]
                        && super.depth < super.edgeDepths[(i << 1) + 1]) {
                    // Coverage is computed only when no edge function is below -34800.
                    if (l0 >= -34800 && l1 >= -34800 && l2 >= -34800) {
                        int coverage = computeCoverage(l0, l1, l2);
                        if (coverage == 65535) {
                            write = true;
                        } else if (coverage != 0) {
                            int bits = countBits16(coverage);
                            int shaded = shadeWithLight(super.baseTexels, true, coverage);
                            // Partial coverage emits the shaded colour split into byte channels,
                            // together with bits << 4, and leaves the buffers to the renderer.
                            super.renderer.emit(i, super.depth, bits << 4, 255, (shaded & 16711680) >> 16,
                                    (shaded & 65280) >> 8, shaded & 255, coverage, this);
                            // With unsafeFlag nonzero, an inside pixel is still written in full.
                            if (unsafeFlag != 0) {
                                write = l0 >= 0 && l1 >= 0 && l2 >= 0;
                            }
                        }
                    }
                } else {
                    write = l0 >= 0 && l1 >= 0 && l2 >= 0;
                }
                if (write) {
                    // A full write copies the wrapped texel and ORs in the 0x7F alpha bits; no
                    // light term is added.
                    int tex = sampleWrapped(super.baseTexels, true);
                    super.colorBuffer[i] = tex | 2130706432;
                    super.depthBuffer[i] = super.depth;
                    super.writtenPixels[i >> 5] |= 1 << (i & 31);
                }
            }
            i++;
            x++;
            // Light coordinates step here too, even though this renderer samples only baseTexels.
            super.depth += super.dzdx;
            super.lightU += super.lightDuDx;
            super.lightV += super.lightDvDx;
            super.texU += super.texDuDx;
            super.texV += super.texDvDx;
            l0 += super.edgeNormalX0;
            l1 += super.edgeNormalX1;
            l2 += super.edgeNormalX2;
            checkLimit = 1;
        } while (true);
    }
}
