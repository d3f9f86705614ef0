// Blends the channel-0 map with an environment map (level 3), weighted by the
// texture's alpha channel, and adds the result to the texture colour.
public final class EnvironmentSpanRenderer extends MultiChannelTriangleRasterizer {
    /**
     * Requires three channels and marks itself dirty.
     */
    EnvironmentSpanRenderer() {
        super.requiredChannels = 3;
        super.dirty = true;
    }

    /**
     * Null levels are skipped. Each of levels 3 and 1 is edge-marked only once, because ready is
     * set first and later calls skip it. Always returns 1.
     */
    int getFlags() {
        if (super.levels[3] != null && !super.levels[3].ready) {
            Mipmap env = super.levels[3];
            env.ready = true;
            markEdges(env, 12, 4, 2, 4, 1);
        }
        if (super.levels[1] != null && !super.levels[1].ready) {
            super.levels[1].ready = true;
            markEdges(super.levels[1], 200, 4, 2, 4, 1);
            // Level 1 also has the top bit of its border pixels cleared after edge marking.
            super.levels[1].clearAlpha();
        }
        return 1;
    }

    /**
     * After the superclass sets up channel 0, envTexels takes the level-3 image at the same level.
     * A width mismatch only prints a warning, on every call, and setup continues.
     */
    void setChannel0Level(int level) {
        super.setChannel0Level(level);
        super.envTexels = super.levels[3].levels[level];
        if (super.levels[3].width != super.levels[0].width) {
            System.out.println("Warning: shdtxppl env maps differ in size");
        }
    }

    // Per-pixel: uses the texture alpha to interpolate between the channel-0 sample
    // and the environment sample, adds the texture colour, and on antialiased edge
    // pixels scales the result by coverage.
    final void fillSpan(int offset, int len, int x, int y) {
        int unsafeFlag = ScriptObject.unsafeFlag;
        int limit = offset + len;
        // Edge functions at the first pixel, stepped by the X coefficients after each pixel.
        int l0 = super.edgeNormalX0 * x + super.edgeNormalY0 * y + super.edgeOffset0;
        int l1 = super.edgeNormalX1 * x + super.edgeNormalY1 * y + super.edgeOffset1;
        int l2 = super.edgeNormalX2 * x + super.edgeNormalY2 * y + super.edgeOffset2;
        int i = offset;
        // The bound is tested before each pixel; with unsafeFlag nonzero, the first test is
        // skipped.
        int checkLimit = unsafeFlag != 0 ? 0 : 1;
        do {
            if (checkLimit != 0) {
                if (i >= limit) {
                    return;
                }
                checkLimit = 0;
            }
            // Pixels with depth below the stored value are skipped; ties pass.
            if (!(super.depth < super.depthBuffer[i])) {
                int mask = 1 << (i & 31);
                int word = i >> 5;
                boolean write = false;
                // Flagged pixels inside the stored depth range are antialiased by coverage;
                // the others only get an inside test.
                if ((super.edgePixels[word] & mask) != 0 && super.depth > super.edgeDepths[i << 1]
                        && super.depth < super.edgeDepths[(i << 1) + 1]) {
                    // Coverage is computed only when every edge function is at least -34800.
                    if (l0 >= -34800 && l1 >= -34800 && l2 >= -34800) {
                        int coverage = computeCoverage(l0, l1, l2);
                        // All 16 coverage bits are set, so the pixel is treated as a full write
                        // below.
                        if (coverage == 65535) {
                            write = true;
                        } else if (coverage != 0) {
                            int cov = countBits16(coverage);
                            int tex = sampleWrapped(super.baseTexels, false);
                            // Alpha comes from bits 24-30, giving 0..127. invAlpha makes the two
                            // weights sum to 128, which the >> 7 removes; e.g. alpha 96 with light
                            // blue lane 200 and env lane 40 gives (19200 + 1280) >> 7 = 160.
                            int alpha = (tex & 2130706432) >>> 24;
                            int invAlpha = 128 - alpha;
                            int lightFilt = sampleFiltered(lightTexels);
                            int envFilt = sampleFiltered(envTexels);
                            int mixR = ((lightFilt & 33423360) * alpha + (envFilt & 33423360) * invAlpha) >> 7;
                            int mixG = ((lightFilt & 130560) * alpha + (envFilt & 130560) * invAlpha) >> 7;
                            int mixB = ((lightFilt & 510) * alpha + (envFilt & 510) * invAlpha) >> 7;
                            // The mix is re-masked and added to tex with a one-unit lane bias, so
                            // a mixed lane of 256 leaves the texture channel unchanged.
                            int red = (mixR & 33423360) + (tex & 16711680) - 16777216;
                            int green = (mixG & 130560) + (tex & 65280) - 65536;
                            int blue = (mixB & 510) + (tex & 255) - 256;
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
                            // Channels are scaled by cov/16 before emitting: red lane 200 << 16
                            // with cov 8 gives 100. The buffers are not written here.
                            super.renderer.emit(i, super.depth, cov << 4, 255, (red * cov) >> 20, (green * cov) >> 12,
                                    (blue * cov) >> 4, coverage, this);
                            // With unsafeFlag nonzero, a fully inside pixel is also written
                            // directly.
                            if (unsafeFlag != 0) {
                                write = l0 >= 0 && l1 >= 0 && l2 >= 0;
                            }
                        }
                    }
                } else {
                    // Unflagged pixels, or ones outside the stored depth range, need all three
                    // edge functions to be non-negative.
                    write = l0 >= 0 && l1 >= 0 && l2 >= 0;
                }
                if (write) {
                    // Same blend as the partial path, written straight to the buffers.
                    int tex = sampleWrapped(super.baseTexels, false);
                    int alpha = (tex & 2130706432) >>> 24;
                    int invAlpha = 128 - alpha;
                    int lightFilt = sampleFiltered(lightTexels);
                    int envFilt = sampleFiltered(envTexels);
                    int mixR = ((lightFilt & 33423360) * alpha + (envFilt & 33423360) * invAlpha) >> 7;
                    int mixG = ((lightFilt & 130560) * alpha + (envFilt & 130560) * invAlpha) >> 7;
                    int mixB = ((lightFilt & 510) * alpha + (envFilt & 510) * invAlpha) >> 7;
                    int red = (mixR & 33423360) + (tex & 16711680) - 16777216;
                    int green = (mixG & 130560) + (tex & 65280) - 65536;
                    int blue = (mixB & 510) + (tex & 255) - 256;
                    // Clamps each lane to 0..255 in its own position.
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
                    // Alpha bits are set to 0x7F; the depth and the writtenPixels bit record the
                    // write.
                    super.colorBuffer[i] = red | green | blue | 2130706432;
                    super.depthBuffer[i] = super.depth;
                    super.writtenPixels[word] |= mask;
                }
            }
            // Every interpolant advances per pixel, drawn or not.
            i++;
            x++;
            super.lightU += super.lightDuDx;
            super.lightV += super.lightDvDx;
            super.texU += super.texDuDx;
            super.texV += super.texDvDx;
            super.depth += super.dzdx;
            l0 += super.edgeNormalX0;
            l1 += super.edgeNormalX1;
            l2 += super.edgeNormalX2;
            // Re-arms the bound test.
            checkLimit = 1;
        } while (true);
    }
}
