// Bump-mapped span renderer: offsets the channel-2 lookup by a per-triangle
// tangent/bitangent basis and adds the result to the base texture colour.
public final class BumpSpanRenderer extends MultiChannelTriangleRasterizer {
    int dispX;
    int dispY;
    int dispZ;
    int dispW;
    float scale;
    float tangentU;
    float tangentV;
    float bitangentU;
    float bitangentV;
    boolean warned = false;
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
     * Negative strength is clamped to 0; with the flag at zero it returns without passing to the
     * parent.
     */
    synchronized boolean setProperty(String key, float value, String span, Object pixels) {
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
        return super.setProperty(key, value, span, pixels);
    }

    protected boolean prepareTriangle(float[][] vertices) {
        if (!super.prepareTriangle(vertices)) {
            return false;
        }
        // Always true once the parent accepts the triangle.
        return true;
    }

    // Computes the tangent/bitangent vectors (tangentU/V, bitangentU/V) from the
    // triangle's texture gradients, scaled by the bump strength.
    void drawSpan(float[] pos, float x, float y, float dx1, float dy1, float dx2, float dy2) {
        // Screen positions of the three vertices, read through the idxA/idxB/idxC offsets.
        float x1 = pos[super.idxA];
        float y1 = pos[super.idxA + 1];
        float x2 = pos[super.idxB];
        float y2 = pos[super.idxB + 1];
        float x3 = pos[super.idxC];
        float y3 = pos[super.idxC + 1];
        float dx21 = x2 - x1;
        float dy21 = y2 - y1;
        float dx31 = x3 - x1;
        float dy31 = y3 - y1;
        // Zeroed first so an early return leaves a flat basis and no displacement.
        bitangentV = 0.0F;
        tangentV = 0.0F;
        bitangentU = 0.0F;
        tangentU = 0.0F;
        float cross1 = dx21 * dx21 + dy21 * dy21;
        float cross2 = dx31 * dx31 + dy31 * dy31;
        float degen = cross1 * cross2;
        // Returns when an edge is near zero length, e.g. both squared lengths below 0.01 each.
        if (degen < 1.0E-4F) {
            return;
        }
        // Twice the signed triangle area; a near-zero value means the vertices are collinear.
        float signedArea = dx21 * dy31 - dy21 * dx31;
        float eps = degen * 0.000522F * 0.000522F;
        if (signedArea * signedArea < eps) {
            return;
        }
        tangentU = (dx1 - x) * dy31 - (dx2 - x) * dy21;
        tangentV = (dy1 - y) * dy31 - (dy2 - y) * dy21;
        bitangentU = (dx2 - x) * dx21 - (dx1 - x) * dx31;
        bitangentV = (dy2 - y) * dx21 - (dy1 - y) * dx31;
        // Each vector is scaled to length intensity; a zero-length vector divides by zero and
        // gives NaN or infinity.
        float invTLen = super.intensity / (float) Math.sqrt(tangentU * tangentU + tangentV * tangentV);
        float invBLen = super.intensity / (float) Math.sqrt(bitangentU * bitangentU + bitangentV * bitangentV);
        // On a reversed winding both vectors flip so the bump direction stays consistent.
        if (dx21 * dy31 < dx31 * dy21) {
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

    boolean setChannel1Level(int level) {
        super.setChannel1Level(level);
        // The channel-2 map at this level is read along with xCoords; both must hold the same
        // texel count.
        super.yCoords = super.levels[2].levels[level];
        super.clipDepth = super.levels[2].levelWidth(level);
        super.clipBottom = super.levels[2].levelHeight(level);
        scale = 1.0F;
        // scale is always 1, so these just truncate the float basis to int.
        dispX = (int) (tangentU * scale);
        dispY = (int) (tangentV * scale);
        dispZ = (int) (bitangentU * scale);
        dispW = (int) (bitangentV * scale);
        if (super.yCoords.length != super.xCoords.length) {
            // The warning prints only once per renderer; each mismatched level still returns
            // false.
            if (!warned) {
                System.out.println("Warning: texture size != normal size, aborting nmqk");
                warned = true;
            }
            return false;
        }
        return true;
    }

    void setChannel0Level(int level) {
        baseLayer = super.levels[0];
        cachedIndices = baseLayer.levels[level];
        super.clipLeft = baseLayer.levelWidth(level);
        super.clipTop = baseLayer.levelHeight(level);
        // Shifts and half texel grow with level, e.g. level 2 gives shift 18 and half texel
        // 131072.
        area0 = super.clipLeft * super.clipTop;
        fixedShift0 = 16 + level;
        subShift0 = 8 + level;
        halfTexel0 = 32768 << level;
    }

    int getPassType() {
        return 1;
    }

    // Per-pixel: adds the bump-mapped sample to the base texture colour; flagged
    // edge pixels are antialiased by coverage.
    final void fillSpan(int x0, int len, int xFp, int zFp) {
        int debugSpan = ScriptObject.unsafeFlag;
        int l0 = super.edgeNormalX0 * xFp + super.edgeNormalY0 * zFp + super.edgeOffset0;
        int l1 = super.edgeNormalX1 * xFp + super.edgeNormalY1 * zFp + super.edgeOffset1;
        int l2 = super.edgeNormalX2 * xFp + super.edgeNormalY2 * zFp + super.edgeOffset2;
        int limit = x0 + len;
        int i = x0;
        int n = debugSpan != 0 ? 0 : 1;
        do {
            if (n != 0) {
                if (i >= limit) {
                    return;
                }
                n = 0;
            }
            if (!(super.depth < super.positions[i])) {
                int mask = 1 << (i & 31);
                int word = i >> 5;
                boolean write = false;
                // Flagged pixels inside the stored depth range are antialiased by coverage;
                // the others only get an inside test.
                if ((super.colorIndices[word] & mask) != 0 && super.depth > super.colors[i << 1]
                        && super.depth < super.colors[(i << 1) + 1]) {
                    if (l0 >= -34800 && l1 >= -34800 && l2 >= -34800) {
                        int coverage = computeCoverage(l0, l1, l2);
                        if (coverage == 65535) {
                            write = true;
                        } else if (coverage != 0) {
                            // The displaced sample is doubled to line up with the biased channel
                            // layout at bits 24/16/8.
                            int nm = sampleWithSlope(super.yCoords, baseLayer, coverage, super.vertexStart,
                                    super.vertexEnd, dispX, dispZ, dispY, dispW, xFp, zFp) << 1;
                            int shaded = shadeWithLight(super.xCoords, true, coverage);
                            int bits = countBits16(coverage);
                            // Each bias is 16 per covered sample in its lane, e.g. 4 bits gives 64
                            // in the low lane.
                            int ceilR = bits << 20;
                            int ceilG = bits << 12;
                            int ceilB = bits << 4;
                            int rr = (nm & 33423360) + (shaded & 16711680) - ceilR;
                            int gg = (nm & 130560) + (shaded & 65280) - ceilG;
                            int bb = (nm & 510) + (shaded & 255) - ceilB;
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
                            // Channels go out unpacked, each shifted down to the low byte.
                            super.sampler.emit(i, super.depth, ceilB, 255, rr >> 16, gg >> 8, bb, coverage, this);
                            if (debugSpan != 0) {
                                write = l0 >= 0 && l1 >= 0 && l2 >= 0;
                            }
                        }
                    }
                } else {
                    write = l0 >= 0 && l1 >= 0 && l2 >= 0;
                }
                if (write) {
                    int nmA = sampleWithDerivatives(super.yCoords, baseLayer, super.vertexStart, super.vertexEnd,
                            dispX, dispZ, dispY, dispW) << 1;
                    int tex = sampleWrapped(super.xCoords, true);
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
                    super.indices[i] = blueLo | greenLo | redLo | 2130706432;
                    super.positions[i] = super.depth;
                    super.faces[word] |= mask;
                }
            }
            i++;
            xFp++;
            // Order of the steps does not matter; each field moves by its own delta.
            super.lightU += super.lightDuDx;
            super.lightV += super.lightDvDx;
            super.texU += super.texDuDx;
            super.texV += super.texDvDx;
            super.depth += super.dzdx;
            l0 += super.edgeNormalX0;
            l1 += super.edgeNormalX1;
            l2 += super.edgeNormalX2;
            n = 1;
        } while (true);
    }
}
