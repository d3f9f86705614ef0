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
     * Walks pixels x0 up to x0+len; xFp and zFp are the pixel's fixed-point position and seed the
     * three edge functions.
     */
    final void fillSpan(int x0, int len, int xFp, int zFp) {
        int debugSpan = ScriptObject.unsafeFlag;
        int limit = x0 + len;
        // Each edge value grows by edgeNormalX per pixel; a pixel is inside when all three are
        // non-negative.
        int l0 = super.edgeNormalX0 * xFp + super.edgeNormalY0 * zFp + super.edgeOffset0;
        int l1 = super.edgeNormalX1 * xFp + super.edgeNormalY1 * zFp + super.edgeOffset1;
        int l2 = super.edgeNormalX2 * xFp + super.edgeNormalY2 * zFp + super.edgeOffset2;
        int i = x0;
        // With the flag at zero the first pass checks the limit before drawing, so len 0 draws
        // nothing.
        int n = debugSpan != 0 ? 0 : 1;
        do {
            if (n != 0) {
                if (i >= limit) {
                    return;
                }
                n = 0;
            }
            // A pixel is drawn only when depth is at least the stored value; ties pass.
            if (!(super.depth < super.positions[i])) {
                int mask = 1 << (i & 31);
                int word = i >> 5;
                boolean write = false;
                // Flagged pixels inside the stored depth range are antialiased by coverage;
                // the others only get an inside test.
                if ((super.colorIndices[word] & mask) != 0 && super.depth > super.colors[i << 1]
                        && super.depth < super.colors[(i << 1) + 1]) {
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
                            int sc = sampleFiltered(cachedIndices);
                            int shaded = shadeWithLight(super.xCoords, true, coverage);
                            // Channels of sc sit one bit above the shaded ones with a bias at bit
                            // 24/16/8; subtracting it gives a signed offset scaled by bits/16.
                            int rr = (shaded & 16711680) + (((sc & 33423360) - 16777216) * bits >> 4);
                            int gg = (shaded & 65280) + (((sc & 130560) - 65536) * bits >> 4);
                            int bb = (shaded & 255) + (((sc & 510) - 256) * bits >> 4);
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
                            super.sampler.emit(i, super.depth, ceil, -16777216 | (rr & 16711680) | (gg & 65280) | bb,
                                    coverage, this);
                            if (debugSpan != 0) {
                                write = l0 >= 0 && l1 >= 0 && l2 >= 0;
                            }
                        }
                    }
                } else {
                    write = l0 >= 0 && l1 >= 0 && l2 >= 0;
                }
                if (write) {
                    int nmA = sampleFiltered(cachedIndices);
                    int tex = sampleWrapped(super.xCoords, true);
                    // Names do not match the channels: blueLo is bits 16-23, redLo bits 0-7. Each
                    // adds a biased sample to tex and is clamped to 0..255 in its lane.
                    int blueLo = (tex & 16711680) + (nmA & 33423360) - 16777216;
                    int greenLo = (tex & 65280) + (nmA & 130560) - 65536;
                    int redLo = (tex & 255) + (nmA & 510) - 256;
                    if (redLo < 0) {
                        redLo = 0;
                    }
                    if (redLo > 255) {
                        redLo = 255;
                    }
                    if (greenLo < 0) {
                        greenLo = 0;
                    }
                    if (greenLo > 65280) {
                        greenLo = 65280;
                    }
                    if (blueLo < 0) {
                        blueLo = 0;
                    }
                    if (blueLo > 16711680) {
                        blueLo = 16711680;
                    }
                    // Alpha is fixed at 0x7F; the depth and the word's bit in faces mark the pixel
                    // as written.
                    super.indices[i] = blueLo | greenLo | redLo | 2130706432;
                    super.positions[i] = super.depth;
                    super.faces[word] |= mask;
                }
            }
            // All interpolants advance once per pixel, including skipped ones, so they stay in
            // step with i.
            i++;
            xFp++;
            super.depth += super.dzdx;
            super.lightU += super.lightDuDx;
            super.lightV += super.lightDvDx;
            super.texU += super.texDuDx;
            super.texV += super.texDvDx;
            l0 += super.edgeNormalX0;
            l1 += super.edgeNormalX1;
            l2 += super.edgeNormalX2;
            n = 1;
        } while (true);
    }
}
