/**
 * Samples texture and light-grid texels for one triangle at a time on behalf of a rasterizer.
 * bindSource shares the rasterizer's frame buffers, beginTriangle takes its mask and base texels,
 * and setupTriangle copies the triangle's edge normals, texture steps and grid sizes and clears
 * the coverage cache. The sampling methods then read texU, texV, lightU and lightV from the
 * MultiChannelTriangleRasterizer passed to each call. Texels are packed four-lane ints whose top
 * bit marks texels to filter. Coordinates are fixed point, shifted right by texShift or gridShift
 * to give a column or row. retain and release keep a count, and release and unbind drop the shared
 * arrays.
 */
class TextureSampler {
    Renderer renderer;

    int[] edgePixels;
    int[] colorBuffer;
    int[] writtenPixels;
    int[] maskTexels;
    int[] baseTexels;

    float[] depthBuffer;
    float[] edgeDepths;
    float[] unitNormalsX;
    float[] unitNormalsY;

    int edgeNormalX0;
    int edgeNormalX1;
    int edgeNormalX2;
    int edgeNormalY0;
    int edgeNormalY1;
    int edgeNormalY2;
    int edgeOffset0;
    int edgeOffset1;
    int edgeOffset2;
    int lightDuDx;
    int texDuDx;
    int lightDvDx;
    int texDvDx;

    float dzdx;
    /**
     * Upper bound for texel indices in the base-texture samplers, copied from rasterizer.area1.
     */
    int texelCount;
    /**
     * Cached clipMaskTable offsets for the three edges, where -1 means not yet computed for the
     * current triangle.
     */
    int cachedKeyA;
    int cachedKeyB;
    int cachedKeyC;
    boolean smallFootprint;
    float lodScale;
    int halfTexel1;

    int subShift1;
    int stepU;
    int stepV;
    int sampleOffsetX;
    int sampleOffsetY;
    int stepYU;
    int stepYV;
    int texShift;

    int rowStride;
    int rowLimit;
    int gridStride;
    int gridRows;
    int gridShift;
    int gridHalf;
    int subShift0;
    int[] lightTexels;

    /**
     * Adjusted by retain and release.
     */
    int refCount;

    int cachedIndexA;
    int boundStamp;

    TextureSampler() {
        this.unitNormalsX = null;
        this.unitNormalsY = null;
        this.refCount = 0;
        this.cachedIndexA = -1;
        this.boundStamp = -1;
    }

    void fillSpan(int start, int length, int screenX, int screenY, MultiChannelTriangleRasterizer rasterizer) {
    }

    boolean isFiltered() {
        return true;
    }

    /**
     * Shares the rasterizer's mask and base texel arrays rather than copying them.
     */
    void beginTriangle(SoftwareRasterizer rasterizer) {
        this.maskTexels = rasterizer.maskTexels;
        this.baseTexels = rasterizer.baseTexels;
    }

    void setTint(int color) {
    }

    /**
     * The count drops by one, and unbind runs on every call whatever count remains.
     */
    void release() {
        --this.refCount;
        if(this.refCount == 0) {
        }

        this.unbind();
    }

    void retain() {
        ++this.refCount;
    }

    boolean isOpaque() {
        return false;
    }

    /**
     * Copies the triangle's state into fields. texelCount bounds the base-texture index, rowStride
     * and rowLimit are the base-texture width and height, and gridStride and gridRows are the
     * light-grid width and height used by sampleSmooth.
     */
    void setupTriangle(MultiChannelTriangleRasterizer rasterizer) {
        this.edgeNormalX0 = rasterizer.edgeNormalX0;
        this.edgeNormalX1 = rasterizer.edgeNormalX1;
        this.edgeNormalX2 = rasterizer.edgeNormalX2;
        this.edgeNormalY0 = rasterizer.edgeNormalY0;
        this.edgeNormalY1 = rasterizer.edgeNormalY1;
        this.edgeNormalY2 = rasterizer.edgeNormalY2;
        this.edgeOffset0 = rasterizer.edgeOffset0;
        this.edgeOffset1 = rasterizer.edgeOffset1;
        this.edgeOffset2 = rasterizer.edgeOffset2;
        this.lightDuDx = rasterizer.lightDuDx;
        this.texDuDx = rasterizer.texDuDx;
        this.lightDvDx = rasterizer.lightDvDx;
        this.texDvDx = rasterizer.texDvDx;
        this.dzdx = rasterizer.dzdx;
        this.unitNormalsX = rasterizer.unitNormalsX;
        this.unitNormalsY = rasterizer.unitNormalsY;
        this.smallFootprint = rasterizer.smallFootprint;
        this.lodScale = rasterizer.lodScale;
        this.texelCount = rasterizer.area1;
        this.halfTexel1 = rasterizer.halfTexel1;
        this.subShift1 = rasterizer.subShift1;
        this.stepU = rasterizer.stepXu;
        this.stepV = rasterizer.stepXv;
        this.sampleOffsetX = rasterizer.sampleOffsetX;
        this.sampleOffsetY = rasterizer.sampleOffsetY;
        this.stepYU = rasterizer.stepYu;
        this.stepYV = rasterizer.stepYv;
        this.texShift = rasterizer.fixedShift1;
        this.rowStride = rasterizer.baseWidth;
        this.rowLimit = rasterizer.baseHeight;
        this.gridStride = rasterizer.lightWidth;
        this.gridRows = rasterizer.lightHeight;
        this.gridShift = rasterizer.fixedShift0;
        this.gridHalf = rasterizer.halfTexel0;
        this.subShift0 = rasterizer.subShift0;
        this.lightTexels = rasterizer.lightTexels;
        this.cachedKeyA = -1;
        this.cachedKeyB = -1;
        this.cachedKeyC = -1;
    }

    /**
     * The arrays are shared with the rasterizer, so writes through them change the rasterizer's
     * own buffers. A null rasterizer clears all six references.
     */
    void bindSource(SoftwareRasterizer rasterizer) {
        if(rasterizer == null) {
            this.depthBuffer = null;
            this.edgePixels = null;
            this.colorBuffer = null;
            this.writtenPixels = null;
            this.edgeDepths = null;
            this.renderer = null;
            if(ScriptObject.unsafeFlag == 0) {
                return;
            }
        }

        this.depthBuffer = rasterizer.depthBuffer;
        this.edgePixels = rasterizer.edgePixels;
        this.colorBuffer = rasterizer.colorBuffer;
        this.writtenPixels = rasterizer.writtenPixels;
        this.edgeDepths = rasterizer.edgeDepths;
        this.renderer = rasterizer.renderer;
    }

    /**
     * Clears the frame-buffer links and all three texel arrays. lightTexels comes from
     * setupTriangle and the other two from beginTriangle.
     */
    void unbind() {
        this.bindSource(null);
        this.lightTexels = null;
        this.baseTexels = null;
        this.maskTexels = null;
    }

    /**
     * Returns a 16-bit mask, where 65535 has all 16 bits set. Each per-edge lookup adds the cached
     * table offset to the distance, first offset by roundOffset and then shifted down by
     * shiftBits.
     */
    final int computeCoverage(int distance0, int distance1, int distance2) {
        int result = 65535;
        // Each edge takes part only when its distance is below 34800. With no edge taking part,
        // the result stays at 65535. The masks of the edges that do take part are combined with
        // a bitwise AND.
        if(distance0 < 34800) {
            // A key of -1 means the table index has not been computed yet. setupTriangle resets
            // all three keys to -1 so they are recomputed from the new edge normals.
            if(this.cachedKeyA == -1) {
                this.cachedKeyA = MultiChannelTriangleRasterizer.tableIndex(this.unitNormalsX[0], this.unitNormalsY[0]) + MultiChannelTriangleRasterizer.tableCenter;
            }

            result = MultiChannelTriangleRasterizer.clipMaskTable[this.cachedKeyA + (distance0 + MultiChannelTriangleRasterizer.roundOffset >> MultiChannelTriangleRasterizer.shiftBits)];
        }

        if(distance1 < 34800) {
            if(this.cachedKeyB == -1) {
                this.cachedKeyB = MultiChannelTriangleRasterizer.tableIndex(this.unitNormalsX[1], this.unitNormalsY[1]) + MultiChannelTriangleRasterizer.tableCenter;
            }

            result &= MultiChannelTriangleRasterizer.clipMaskTable[this.cachedKeyB + (distance1 + MultiChannelTriangleRasterizer.roundOffset >> MultiChannelTriangleRasterizer.shiftBits)];
        }

        if(distance2 < 34800) {
            if(this.cachedKeyC == -1) {
                this.cachedKeyC = MultiChannelTriangleRasterizer.tableIndex(this.unitNormalsX[2], this.unitNormalsY[2]) + MultiChannelTriangleRasterizer.tableCenter;
            }

            result &= MultiChannelTriangleRasterizer.clipMaskTable[this.cachedKeyC + (distance2 + MultiChannelTriangleRasterizer.roundOffset >> MultiChannelTriangleRasterizer.shiftBits)];
        }

        return result;
    }

    /**
     * With checkLod, the texel under the sample point decides the path. Its seven level bits,
     * shifted by texShift - 16, form a threshold, and if lodScale is below it the raw texel is
     * returned. Example: texShift 16 and level 5 give threshold 5, so lodScale 3 returns the texel
     * unchanged. An index outside 0 to texelCount - 1 returns texels[0].
     */
    final int sampleMipped(int[] texels, boolean checkLod, MultiChannelTriangleRasterizer rasterizer) {
        int unsafeFlag = ScriptObject.unsafeFlag;
        if(checkLod) {
            int index = (rasterizer.texV >> this.texShift) * this.rowStride + (rasterizer.texU >> this.texShift);
            if(index < 0 || index >= this.texelCount) {
                return texels[0];
            }

            int texel = texels[index];
            int level = (texel & 0x7f000000) >>> 24 << this.texShift - 16;
            if(this.lodScale < level) {
                return texel;
            }
        }

        // Otherwise small footprints go to sampleBilinear and large ones to the 4x4 box below.
        if(this.smallFootprint) {
            return this.sampleBilinear(texels, rasterizer);
        }

        // average a 4x4 grid of texels across the pixel footprint
        int alphaGreenSum = 0;
        int redBlueSum = 0;
        int u = rasterizer.texU + this.sampleOffsetX;
        int v = rasterizer.texV + this.sampleOffsetY;
        // After a row of four columns, u and v have moved by four column steps, so subtracting
        // those from the row step lands on the start of the next row.
        int rowStepU = this.stepYU - (this.stepU << 2);
        int rowStepV = this.stepYV - (this.stepV << 2);
        int rows = 4;
        boolean checkRows = unsafeFlag == 0;
        while(true) {
            int value;
            if(checkRows) {
                if(rows > 0) {
                    checkRows = false;
                    continue;
                }

                // Masking puts the averaged lanes back in place. The 0x7f00ff00 sum needs no
                // further shift because each term was divided by 16 before summing.
                value = redBlueSum >> 4 & 0xff00ff | alphaGreenSum & 0x7f00ff00;
                if(unsafeFlag == 0) {
                    return value;
                }
            } else {
                value = 4;
            }

            int columns = value;
            boolean checkColumns = unsafeFlag == 0;
            while(true) {
                int index;
                if(checkColumns) {
                    if(columns > 0) {
                        checkColumns = false;
                        continue;
                    }

                    rows--;
                    u += rowStepU;
                    index = v + rowStepV;
                    if(unsafeFlag == 0) {
                        v = index;
                        checkRows = true;
                        break;
                    }
                } else {
                    index = (v >>> this.texShift) * this.rowStride + (u >>> this.texShift);
                }

                int texel;
                // Sample points outside the texture read texels[0].
                if(index < 0 || index >= this.texelCount) {
                    texel = texels[0];
                    if(unsafeFlag != 0) {
                        texel = texels[index];
                    }
                } else {
                    texel = texels[index];
                }

                // The top lane is masked to seven bits and pre-shifted by 4, so sixteen sums stay
                // below 2^31: 16 × 127 at bit 20 is 2032 × 2^20. The 0xff00ff lanes are 16 bits
                // apart, so 16 × 255 = 4080 in each never spills into the next.
                alphaGreenSum += (texel & 0x7f00ff00) >> 4;
                redBlueSum += texel & 0xff00ff;
                columns--;
                u += this.stepU;
                v += this.stepV;
                checkColumns = true;
            }
        }
    }

    /**
     * Starts from the nearest texel. Only texels with the top bit set are blended, and the rest
     * are returned as stored, top bit included.
     */
    protected final int sampleBilinear(int[] texels, MultiChannelTriangleRasterizer rasterizer) {
        int index = (rasterizer.texV >>> this.texShift) * this.rowStride + (rasterizer.texU >>> this.texShift);
        if(index < 0 || index >= this.texelCount) {
            index = 0;
        }

        int texel = texels[index];
        // the top bit marks texels that need filtering
        if((texel & 0x80000000) != 0) {
            // Moving back half a texel makes the 2x2 block straddle the sample point. If the block
            // would run past the array, texel 0 is used as its top-left.
            int u = rasterizer.texU - this.halfTexel1;
            int v = rasterizer.texV - this.halfTexel1;
            int base = (v >> this.texShift) * this.rowStride + (u >> this.texShift);
            if(base < 0 || base + this.rowStride + 1 >= this.texelCount) {
                base = 0;
            }

            int topLeft = texels[base];
            int topRight = texels[base + 1];
            int bottomLeft = texels[base + this.rowStride];
            int bottomRight = texels[base + this.rowStride + 1];
            int fracU = u >> this.subShift1 & 0xff;
            int invU = 256 - fracU;
            int fracV = v >> this.subShift1 & 0xff;
            int invV = 256 - fracV;
            // Weights are in 128ths: each product of 8-bit fractions is at most 65536, and >> 9
            // brings it to at most 128. Bottom-right takes the remainder, so the four always total
            // 128. Example: fracU 64 and fracV 128 give 48, 16, 48 and 16.
            int weightTopLeft = invU * invV >> 9;
            int weightTopRight = fracU * invV >> 9;
            int weightBottomLeft = invU * fracV >> 9;
            int weightBottomRight = 128 - weightTopLeft - weightTopRight - weightBottomLeft;
            // The 0x7f00ff00 lanes are shifted down 7 before weighting and the 0xff00ff lanes
            // shifted down 7 after, so the total of 128 restores each lane's scale. The 0x7f mask
            // clears the filter bit in the result.
            return (((topLeft & 0x7f00ff00) >>> 7) * weightTopLeft + ((topRight & 0x7f00ff00) >>> 7) * weightTopRight
                    + ((bottomLeft & 0x7f00ff00) >>> 7) * weightBottomLeft + ((bottomRight & 0x7f00ff00) >>> 7) * weightBottomRight & 0x7f00ff00)
                    | ((topLeft & 0xff00ff) * weightTopLeft + (topRight & 0xff00ff) * weightTopRight
                    + (bottomLeft & 0xff00ff) * weightBottomLeft + (bottomRight & 0xff00ff) * weightBottomRight >> 7 & 0xff00ff);
        }

        return texel;
    }

    /**
     * Returns the color weighted by the share of samples selected by sampleMask, in sixteenths.
     * Sixteen selected samples of one color give that color, and eight give half of it.
     */
    final int sampleAveraged(int[] texels, boolean checkLod, int sampleMask, MultiChannelTriangleRasterizer rasterizer) {
        int unsafeFlag = ScriptObject.unsafeFlag;
        if(checkLod) {
            // Unlike sampleMipped, this clamps the column and row into the texture instead of
            // falling back to texels[0], and the threshold uses the level minus one.
            int column = rasterizer.texU >> this.texShift;
            if(column < 0) {
                column = 0;
            }

            if(column >= this.rowStride) {
                column = this.rowStride - 1;
            }

            int row = rasterizer.texV >> this.texShift;
            if(row < 0) {
                row = 0;
            }

            if(row >= this.rowLimit) {
                row = this.rowLimit - 1;
            }

            int texel = texels[row * this.rowStride + column];
            int level = (texel & 0x7f000000) >>> 24;
            level--;
            int threshold = level << this.texShift - 16;
            if(this.lodScale < threshold) {
                int sample;
                if((texel & 0x80000000) == 0) {
                    sample = texel;
                    if(unsafeFlag != 0) {
                        sample = this.sampleBilinear(texels, rasterizer);
                    }
                } else {
                    sample = this.sampleBilinear(texels, rasterizer);
                }

                // Example: if countBits16 returns 8, a red value of 200 becomes 200 × 8 >> 4 =
                // 100. The 0x7f00ff00 lanes are shifted down 8, scaled, then shifted up 4, so the
                // same × count / 16 lands back in place.
                int redBlue = sample & 0xff00ff;
                int alphaGreen = (sample & 0x7f00ff00) >> 8;
                int count = MultiChannelTriangleRasterizer.countBits16(sampleMask);
                return redBlue * count >> 4 & 0xff00ff | alphaGreen * count << 4 & 0x7f00ff00;
            }
        }

        // Same coverage scaling as above, applied to a single bilinear sample.
        if(this.smallFootprint) {
            int sample = this.sampleBilinear(texels, rasterizer);
            return (sample & 0xff00ff) * MultiChannelTriangleRasterizer.countBits16(sampleMask) >> 4 & 0xff00ff | ((sample & 0x7f00ff00) >> 8) * MultiChannelTriangleRasterizer.countBits16(sampleMask) << 4 & 0x7f00ff00;
        }

        // sum the texels selected by the mask, four bits per row
        int alphaGreenSum = 0;
        int redBlueSum = 0;
        int rowU = rasterizer.texU + this.sampleOffsetX;
        int rowV = rasterizer.texV + this.sampleOffsetY;
        boolean checkRows = unsafeFlag == 0;
        while(true) {
            int value;
            if(checkRows) {
                if(sampleMask != 0) {
                    checkRows = false;
                    continue;
                }

                redBlueSum = redBlueSum >> 4 & 0xff00ff;
                alphaGreenSum = alphaGreenSum << 4 & 0x7f00ff00;
                value = redBlueSum | alphaGreenSum;
                if(unsafeFlag == 0) {
                    return value;
                }
            } else {
                value = rowU;
            }

            // Each row restarts from rowU and rowV, so skipping unset bits never shifts the later
            // rows.
            int u = value;
            int v = rowV;
            // sampleMask is read four bits per row, with the lowest bit as the first column. Rows
            // continue only while bits remain, so once the higher bits are clear the remaining
            // rows are skipped.
            int rowBits = sampleMask & 0xf;
            boolean checkBits = unsafeFlag == 0;
            while(true) {
                int bit;
                if(checkBits) {
                    if(rowBits != 0) {
                        checkBits = false;
                        continue;
                    }

                    sampleMask >>= 4;
                    rowU += this.stepYU;
                    bit = rowV + this.stepYV;
                    if(unsafeFlag == 0) {
                        rowV = bit;
                        checkRows = true;
                        break;
                    }
                } else {
                    bit = rowBits & 1;
                }

                if(bit != 0) {
                    int index = (v >>> this.texShift) * this.rowStride + (u >>> this.texShift);
                    int texel;
                    if(index < 0 || index >= this.texelCount) {
                        texel = texels[0];
                        if(unsafeFlag != 0) {
                            texel = texels[index];
                        }
                    } else {
                        texel = texels[index];
                    }

                    // The 0x7f00ff00 lanes are shifted down 8 before summing so that sixteen
                    // values fit. The final << 4 and >> 4 then divide both sums by 16.
                    alphaGreenSum += (texel & 0x7f00ff00) >> 8;
                    redBlueSum += texel & 0xff00ff;
                }

                u += this.stepU;
                v += this.stepV;
                rowBits >>= 1;
                checkBits = true;
            }
        }
    }

    /**
     * Samples the light grid at lightU and lightV using the grid's own shift, half cell and
     * stride. The clamp keeps the point at least half a cell from each border, so the 2x2 block
     * read below never leaves the grid. Example: gridShift 8, gridHalf 128 and gridStride 4 give
     * maxU 895, so u 900 clamps to 895 and baseU 767 picks columns 2 and 3.
     */
    final int sampleSmooth(int[] texels, MultiChannelTriangleRasterizer rasterizer) {
        int u = rasterizer.lightU;
        int v = rasterizer.lightV;
        int maxU = (this.gridStride << this.gridShift) - this.gridHalf - 1;
        int maxV = (this.gridRows << this.gridShift) - this.gridHalf - 1;
        if(u < this.gridHalf) {
            u = this.gridHalf;
        }

        if(v < this.gridHalf) {
            v = this.gridHalf;
        }

        if(u > maxU) {
            u = maxU;
        }

        if(v > maxV) {
            v = maxV;
        }

        int column = u >> this.gridShift;
        int cell = texels[(v >> this.gridShift) * this.gridStride + column];
        // the top bit marks cells that need filtering
        if((cell & 0x80000000) != 0) {
            int baseU = u - this.gridHalf;
            int baseV = v - this.gridHalf;
            int base = (baseV >> this.gridShift) * this.gridStride + (baseU >> this.gridShift);
            int topLeft = texels[base];
            int topRight = texels[base + 1];
            int bottomLeft = texels[base + this.gridStride];
            int bottomRight = texels[base + this.gridStride + 1];
            int fracU = baseU >> this.subShift0 & 0xff;
            int invU = 256 - fracU;
            int fracV = baseV >> this.subShift0 & 0xff;
            int invV = 256 - fracV;
            int weightTopLeft = invU * invV >> 9;
            int weightTopRight = fracU * invV >> 9;
            int weightBottomLeft = invU * fracV >> 9;
            int weightBottomRight = 128 - weightTopLeft - weightTopRight - weightBottomLeft;
            // The weights total 128 and the sums shift down only 6, so each blended lane comes out
            // doubled in a 9-bit field, the same scale as cell << 1 in the unfiltered path. The
            // top byte is not carried.
            return ((topLeft & 0xff00) * weightTopLeft + (topRight & 0xff00) * weightTopRight
                    + (bottomLeft & 0xff00) * weightBottomLeft + (bottomRight & 0xff00) * weightBottomRight >> 6 & 0x1fe00)
                    | ((topLeft & 0xff00ff) * weightTopLeft + (topRight & 0xff00ff) * weightTopRight
                    + (bottomLeft & 0xff00ff) * weightBottomLeft + (bottomRight & 0xff00ff) * weightBottomRight >> 6 & 0x1fe01fe);
        }

        return cell << 1;
    }
}
