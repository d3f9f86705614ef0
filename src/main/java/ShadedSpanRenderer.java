// Renders spans by adding a filtered sample of the channel-0 map to the base
// texture colour.
public final class ShadedSpanRenderer extends MultiChannelTriangleRasterizer {
    ShadedSpanRenderer() {
        super.requiredChannels = 3;
        super.dirty = true;
    }

    int getPassType() {
        return 2;
    }

    /**
     * Walks buffer pixels offset up to offset+len; x and y are the first pixel's position and seed
     * the three edge functions.
     */
    final void fillSpan(int offset, int len, int x, int y) {
        int unsafeFlag = ScriptObject.unsafeFlag;
        int limit = offset + len;
        // Each edge value grows by edgeNormalX per pixel; a pixel is inside when all three are
        // non-negative.
        int l0 = super.edgeNormalX0 * x + super.edgeNormalY0 * y + super.edgeOffset0;
        int l1 = super.edgeNormalX1 * x + super.edgeNormalY1 * y + super.edgeOffset1;
        int l2 = super.edgeNormalX2 * x + super.edgeNormalY2 * y + super.edgeOffset2;
        int i = offset;
        // With the flag at zero the first pass checks the limit before drawing, so len 0 draws
        // nothing.
        int checkLimit = unsafeFlag != 0 ? 0 : 1;
        do {
            if (checkLimit != 0) {
                if (i >= limit) {
                    return;
                }
                checkLimit = 0;
            }
            // A pixel is drawn only when depth is at least the stored value; ties pass.
            if (!(super.depth < super.depthBuffer[i])) {
                int mask = 1 << (i & 31);
                int word = i >> 5;
                boolean write = false;
                // Flagged pixels inside the stored depth range are antialiased by coverage;
                // the others only get an inside test.
                if ((super.edgePixels[word] & mask) != 0 && super.depth > super.edgeDepths[i << 1]
                        && super.depth < super.edgeDepths[(i << 1) + 1]) {
                    // Pixels more than 34800 outside any edge are skipped as having no coverage
                    // worth sampling.
                    if (l0 >= -34800 && l1 >= -34800 && l2 >= -34800) {
                        int coverage = computeCoverage(l0, l1, l2);
                        // 65535 means all 16 coverage bits are set, so the pixel takes the plain
                        // full write below.
                        if (coverage == 65535) {
                            write = true;
                        } else if (coverage != 0) {
                            int bits = countBits16(coverage);
                            int light = sampleFiltered(lightTexels);
                            int shaded = shadeWithLight(super.baseTexels, true, coverage);
                            // Channels of light sit one bit above the shaded ones with a bias at
                            // bit 24/16/8; subtracting it gives a signed offset scaled by bits/16.
                            int rr = (shaded & 16711680) + (((light & 33423360) - 16777216) * bits >> 4);
                            int gg = (shaded & 65280) + (((light & 130560) - 65536) * bits >> 4);
                            int bb = (shaded & 255) + (((light & 510) - 256) * bits >> 4);
                            // ceil is 16 per covered sample, e.g. 8 bits gives 128, the top of
                            // each clamped channel.
                            int ceil = bits << 4;
                            if (rr < 0) {
                                rr = 0;
                            }
                            if (rr >= ceil << 16) {
                                rr = (ceil << 16) - 65536;
                            }
                            if (gg < 0) {
                                gg = 0;
                            }
                            if (gg >= ceil << 8) {
                                gg = (ceil << 8) - 256;
                            }
                            if (bb < 0) {
                                bb = 0;
                            }
                            if (bb >= ceil) {
                                bb = ceil - 1;
                            }
                            super.renderer.emit(i, super.depth, ceil, -16777216 | (rr & 16711680) | (gg & 65280) | bb,
                                    coverage, this);
                            if (unsafeFlag != 0) {
                                write = l0 >= 0 && l1 >= 0 && l2 >= 0;
                            }
                        }
                    }
                } else {
                    write = l0 >= 0 && l1 >= 0 && l2 >= 0;
                }
                if (write) {
                    int light = sampleFiltered(lightTexels);
                    int tex = sampleWrapped(super.baseTexels, true);
                    // Each channel adds a biased sample to tex and is clamped to 0..255 in its
                    // lane.
                    int red = (tex & 16711680) + (light & 33423360) - 16777216;
                    int green = (tex & 65280) + (light & 130560) - 65536;
                    int blue = (tex & 255) + (light & 510) - 256;
                    if (blue < 0) {
                        blue = 0;
                    }
                    if (blue > 255) {
                        blue = 255;
                    }
                    if (green < 0) {
                        green = 0;
                    }
                    if (green > 65280) {
                        green = 65280;
                    }
                    if (red < 0) {
                        red = 0;
                    }
                    if (red > 16711680) {
                        red = 16711680;
                    }
                    // Alpha is fixed at 0x7F; the depth and the word's bit in writtenPixels mark the pixel
                    // as written.
                    super.colorBuffer[i] = red | green | blue | 2130706432;
                    super.depthBuffer[i] = super.depth;
                    super.writtenPixels[word] |= mask;
                }
            }
            // All interpolants advance once per pixel, including skipped ones, so they stay in
            // step with i.
            i++;
            x++;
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
