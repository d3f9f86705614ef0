// Bump-mapped span renderer: offsets the channel-2 lookup by a per-triangle
// tangent/bitangent basis and adds the result to the base texture colour.
public final class BumpSpanRenderer extends MultiChannelTriangleRasterizer {
    /**
     * Truncated int copies of the float basis, refreshed by setChannel1Level and passed to both
     * samplers in fillSpan.
     */
    int intTangentU;
    int intTangentV;
    int intBitangentU;
    int intBitangentV;
    /**
     * Multiplier applied before truncation; setChannel1Level always sets it to 1, so 1.6 becomes 1
     * and -0.7 becomes 0.
     */
    float scale;
    float tangentU;
    float tangentV;
    float bitangentU;
    float bitangentV;
    /**
     * Makes the size-mismatch warning in setChannel1Level print at most once per instance.
     */
    boolean warned = false;
    /**
     * Mipmap of channel 0, set by setChannel0Level and handed to the samplers in fillSpan together
     * with maskTexels.
     */
    Mipmap baseLayer;

    BumpSpanRenderer() {
        super.requiredChannels = 3;
        super.dirty = true;
    }

    /**
     * Only pass index 2 is accepted.
     */
    boolean supportsPass(int index) {
        return index == 2;
    }

    /**
     * strength is stored as intensity, which sets the basis lengths in computeBumpBasis. A
     * non-negative value returns true. A negative one is clamped to 0 and returns true, unless
     * unsafeFlag is nonzero, in which case the key also reaches the superclass. Every other key
     * goes straight to the superclass.
     */
    synchronized boolean setProperty(String key, float value, String textValue, Object extra) {
        if (key.equals("strength")) {
            super.intensity = value;
            if (!(super.intensity < 0.0F)) {
                return true;
            }
            super.intensity = 0.0F;
            if (ScriptObject.unsafeFlag == 0) {
                return true;
            }
        }
        return super.setProperty(key, value, textValue, extra);
    }

    /**
     * Returns the superclass result unchanged; the bump basis is not computed here.
     */
    protected boolean prepareTriangle(float[][] vertices) {
        if (!super.prepareTriangle(vertices)) {
            return false;
        }
        return true;
    }

    // Computes the tangent/bitangent vectors (tangentU/V, bitangentU/V) from the
    // triangle's texture gradients, scaled by the bump strength.
    void computeBumpBasis(float[] texCoords, float x0, float y0, float x1, float y1, float x2, float y2) {
        // Texture coordinates of the three vertices, read through the idxA/idxB/idxC offsets.
        float u0 = texCoords[super.idxA];
        float v0 = texCoords[super.idxA + 1];
        float u1 = texCoords[super.idxB];
        float v1 = texCoords[super.idxB + 1];
        float u2 = texCoords[super.idxC];
        float v2 = texCoords[super.idxC + 1];
        // Edge vectors of the triangle in texture space, from vertex 0 to vertices 1 and 2.
        float du10 = u1 - u0;
        float dv10 = v1 - v0;
        float du20 = u2 - u0;
        float dv20 = v2 - v0;
        // Zeroed first, so every early return below leaves a zero basis.
        bitangentV = 0.0F;
        tangentV = 0.0F;
        bitangentU = 0.0F;
        tangentU = 0.0F;
        float lenSq10 = du10 * du10 + dv10 * dv10;
        float lenSq20 = du20 * du20 + dv20 * dv20;
        // Product of the squared texture edge lengths; below 1e-4 one edge is too short to solve
        // for, e.g. lengths 0.005 and 1 give 2.5e-5.
        float degen = lenSq10 * lenSq20;
        if (degen < 1.0E-4F) {
            return;
        }
        // signedArea squared equals degen times the squared sine of the angle between the texture
        // edges, so this rejects edges whose sine magnitude is below 0.000522, i.e. nearly
        // collinear texture coordinates.
        float signedArea = du10 * dv20 - dv10 * du20;
        float eps = degen * 0.000522F * 0.000522F;
        if (signedArea * signedArea < eps) {
            return;
        }
        // Each pair equals signedArea times the screen-space derivative of x and y with respect to
        // u (tangent) or v (bitangent), found by inverting the 2x2 texture-edge matrix without the
        // division.
        tangentU = (x1 - x0) * dv20 - (x2 - x0) * dv10;
        tangentV = (y1 - y0) * dv20 - (y2 - y0) * dv10;
        bitangentU = (x2 - x0) * du10 - (x1 - x0) * du20;
        bitangentV = (y2 - y0) * du10 - (y1 - y0) * du20;
        // Scale factors that give each vector length intensity; e.g. intensity 2 and tangent (3,
        // 4) give factor 0.4 and tangent (1.2, 1.6).
        float invTLen = super.intensity / (float) Math.sqrt(tangentU * tangentU + tangentV * tangentV);
        float invBLen = super.intensity / (float) Math.sqrt(bitangentU * bitangentU + bitangentV * bitangentV);
        // This test is signedArea < 0; negating the factors cancels the sign that signedArea put
        // into both vectors, so they point along the true derivatives.
        if (du10 * dv20 < du20 * dv10) {
            invTLen = -invTLen;
            invBLen = -invBLen;
        }
        tangentU *= invTLen;
        tangentV *= invTLen;
        bitangentU *= invBLen;
        bitangentV *= invBLen;
    }

    void prepareSpan() {
    }

    /**
     * Runs the superclass step and ignores its result, then loads the level-2 map at the same
     * level as maskTexels. Returns false, printing the warning once, when its texel count differs
     * from that of baseTexels.
     */
    boolean setChannel1Level(int level) {
        super.setChannel1Level(level);
        // The channel-2 map at this level is read along with baseTexels; both must hold the same
        // texel count.
        super.maskTexels = super.levels[2].levels[level];
        super.maskWidth = super.levels[2].levelWidth(level);
        super.maskHeight = super.levels[2].levelHeight(level);
        scale = 1.0F;
        intTangentU = (int) (tangentU * scale);
        intTangentV = (int) (tangentV * scale);
        intBitangentU = (int) (bitangentU * scale);
        intBitangentV = (int) (bitangentV * scale);
        if (super.maskTexels.length != super.baseTexels.length) {
            if (!warned) {
                System.out.println("Warning: texture size != normal size, aborting nmqk");
                warned = true;
            }
            return false;
        }
        return true;
    }

    /**
     * Replaces the superclass version without calling it. The fixed-point constants follow the
     * level: level 2 gives fixedShift0 18, subShift0 10 and halfTexel0 131072, which is half of 1
     * << 18.
     */
    void setChannel0Level(int level) {
        baseLayer = super.levels[0];
        lightTexels = baseLayer.levels[level];
        super.lightWidth = baseLayer.levelWidth(level);
        super.lightHeight = baseLayer.levelHeight(level);
        area0 = super.lightWidth * super.lightHeight;
        fixedShift0 = 16 + level;
        subShift0 = 8 + level;
        halfTexel0 = 32768 << level;
    }

    int getPassType() {
        return 1;
    }

    // Per-pixel: adds the bump-mapped sample to the base texture colour; flagged
    // edge pixels are antialiased by coverage.
    final void fillSpan(int offset, int len, int x, int y) {
        int unsafeFlag = ScriptObject.unsafeFlag;
        // Edge functions at the first pixel; each later pixel adds the X coefficient, so each step
        // costs three additions.
        int l0 = super.edgeNormalX0 * x + super.edgeNormalY0 * y + super.edgeOffset0;
        int l1 = super.edgeNormalX1 * x + super.edgeNormalY1 * y + super.edgeOffset1;
        int l2 = super.edgeNormalX2 * x + super.edgeNormalY2 * y + super.edgeOffset2;
        int limit = offset + len;
        int i = offset;
        // The bound is tested before each pixel; when unsafeFlag is nonzero, the test is skipped
        // for the first pixel only.
        int checkLimit = unsafeFlag != 0 ? 0 : 1;
        do {
            if (checkLimit != 0) {
                if (i >= limit) {
                    return;
                }
                checkLimit = 0;
            }
            // Depth test: the pixel is processed when depth is not less than the stored value, so
            // ties pass.
            if (!(super.depth < super.depthBuffer[i])) {
                // Bit i of the packed flag arrays: i = 70 selects word 2, bit 6.
                int mask = 1 << (i & 31);
                int word = i >> 5;
                boolean write = false;
                // Flagged pixels inside the stored depth range are antialiased by coverage;
                // the others only get an inside test.
                if ((super.edgePixels[word] & mask) != 0 && super.depth > super.edgeDepths[i << 1]
                        && super.depth < super.edgeDepths[(i << 1) + 1]) {
                    // Coverage is computed only when no edge function is below -34800; otherwise
                    // the pixel is left untouched.
                    if (l0 >= -34800 && l1 >= -34800 && l2 >= -34800) {
                        int coverage = computeCoverage(l0, l1, l2);
                        // 65535 sets all 16 coverage bits, so the pixel takes the normal write
                        // below.
                        if (coverage == 65535) {
                            write = true;
                        } else if (coverage != 0) {
                            // The partial path biases each lane by bits << 20, << 12 and << 4
                            // instead of a full lane unit, so the bias shrinks with coverage; at
                            // bits 16 it matches the full write.
                            int bump = sampleWithSlope(super.maskTexels, baseLayer, coverage, super.baseWidth,
                                    super.baseHeight, intTangentU, intBitangentU, intTangentV, intBitangentV, x, y) << 1;
                            int shaded = shadeWithLight(super.baseTexels, true, coverage);
                            int bits = countBits16(coverage);
                            int ceilR = bits << 20;
                            int ceilG = bits << 12;
                            int ceilB = bits << 4;
                            int rr = (bump & 33423360) + (shaded & 16711680) - ceilR;
                            int gg = (bump & 130560) + (shaded & 65280) - ceilG;
                            int bb = (bump & 510) + (shaded & 255) - ceilB;
                            // Each lane is clamped to 0 and to one unit below bits times 16; with
                            // bits 8, blue stops at 127.
                            int maxR = ceilR - 65536;
                            int maxG = ceilG - 256;
                            int maxB = ceilB - 1;
                            if (rr < 0) {
                                rr = 0;
                            }
                            if (rr > maxR) {
                                rr = maxR;
                            }
                            if (gg < 0) {
                                gg = 0;
                            }
                            if (gg > maxG) {
                                gg = maxG;
                            }
                            if (bb < 0) {
                                bb = 0;
                            }
                            if (bb > maxB) {
                                bb = maxB;
                            }
                            // Hands the clamped channels, shifted down to single-byte values, and
                            // the coverage mask to the renderer; the buffers are not written here.
                            super.renderer.emit(i, super.depth, ceilB, 255, rr >> 16, gg >> 8, bb, coverage, this);
                            // With unsafeFlag nonzero, a partially covered pixel whose edge
                            // functions are all non-negative is also written in full.
                            if (unsafeFlag != 0) {
                                write = l0 >= 0 && l1 >= 0 && l2 >= 0;
                            }
                        }
                    }
                } else {
                    // Unflagged pixels, or ones outside the stored depth range, are written only
                    // when all three edge functions are non-negative.
                    write = l0 >= 0 && l1 >= 0 && l2 >= 0;
                }
                if (write) {
                    // Shifting left by 1 moves each bump channel into the lane of the matching tex
                    // channel at twice its value. After the one-unit bias, a raw 128 adds nothing;
                    // e.g. tex blue 100 with raw 200 gives 100 + 400 - 256 = 244.
                    int bump = sampleWithDerivatives(super.maskTexels, baseLayer, super.baseWidth, super.baseHeight,
                            intTangentU, intBitangentU, intTangentV, intBitangentV) << 1;
                    int tex = sampleWrapped(super.baseTexels, true);
                    int red = (tex & 16711680) + (bump & 33423360) - 16777216;
                    int green = (tex & 65280) + (bump & 130560) - 65536;
                    int blue = (tex & 255) + (bump & 510) - 256;
                    // Each lane is clamped to 0..255 in its own position before the channels are
                    // ORed together.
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
            // All interpolants advance one pixel whether or not it was drawn, so later pixels stay
            // in step.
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
            // Re-arms the bound test for the next pixel.
            checkLimit = 1;
        } while (true);
    }
}
