class TextureSampler {
    Renderer sourceRef;

    int[] sourceTexels;
    int[] sourceTexelsAlt;
    int[] texelOffsets;
    int[] rowOffsets;
    int[] colOffsets;

    float[] lodThresholds;
    float[] texelWeights;
    float[] channelScales;
    float[] channelOffsets;

    int fetchX;
    int fetchY;
    int texWidth;
    int texHeight;
    int mipShift;
    int clampMinX;
    int clampMinY;
    int clampMaxX;
    int clampMaxY;
    int lodBias;
    int sampleStepX;
    int sampleStepY;
    int sampleBase;

    float alphaScale;
    int texelCount;
    int cachedKeyA;
    int cachedKeyB;
    int cachedKeyC;
    boolean filterEnabled;
    float alphaThreshold;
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
    int[] cachedIndices;

    int refCount;

    int cachedIndexA;
    int cachedIndexB;

    TextureSampler() {
        this.channelScales = null;
        this.channelOffsets = null;
        this.refCount = 0;
        this.cachedIndexA = -1;
        this.cachedIndexB = -1;
    }

    void fillSpan(int startX, int endX, int y, int offset, MultiChannelTriangleRasterizer rasterizer) {
    }

    boolean isFiltered() {
        return true;
    }

    void beginTriangle(SoftwareRasterizer rasterizer) {
        this.rowOffsets = rasterizer.yCoords;
        this.colOffsets = rasterizer.xCoords;
    }

    void setAlpha(int v) {
    }

    void release() {
        // The count is decremented, but unbind runs on every release call, not only when the count
        // reaches zero.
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

    void setupTriangle(MultiChannelTriangleRasterizer rasterizer) {
        this.fetchX = rasterizer.edgeNormalX0;
        this.fetchY = rasterizer.edgeNormalX1;
        this.texWidth = rasterizer.edgeNormalX2;
        this.texHeight = rasterizer.edgeNormalY0;
        this.mipShift = rasterizer.edgeNormalY1;
        this.clampMinX = rasterizer.edgeNormalY2;
        this.clampMinY = rasterizer.edgeOffset0;
        this.clampMaxX = rasterizer.edgeOffset1;
        this.clampMaxY = rasterizer.edgeOffset2;
        this.lodBias = rasterizer.lightDuDx;
        this.sampleStepX = rasterizer.texDuDx;
        this.sampleStepY = rasterizer.lightDvDx;
        this.sampleBase = rasterizer.texDvDx;
        this.alphaScale = ((SoftwareRasterizer) rasterizer).dzdx;
        this.channelScales = ((SoftwareRasterizer) rasterizer).screenX;
        this.channelOffsets = ((SoftwareRasterizer) rasterizer).screenY;
        this.filterEnabled = rasterizer.smallFootprint;
        this.alphaThreshold = rasterizer.lodScale;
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
        this.rowStride = ((SoftwareRasterizer) rasterizer).vertexStart;
        this.rowLimit = ((SoftwareRasterizer) rasterizer).vertexEnd;
        this.gridStride = ((SoftwareRasterizer) rasterizer).clipLeft;
        this.gridRows = ((SoftwareRasterizer) rasterizer).clipTop;
        this.gridShift = rasterizer.fixedShift0;
        this.gridHalf = rasterizer.halfTexel0;
        this.subShift0 = rasterizer.subShift0;
        this.cachedIndices = rasterizer.cachedIndices;
        this.cachedKeyA = -1;
        this.cachedKeyB = -1;
        this.cachedKeyC = -1;
    }

    /**
     * A null rasterizer clears every source reference.
     */
    void bindSource(SoftwareRasterizer rasterizer) {
        if(rasterizer == null) {
            this.lodThresholds = null;
            this.sourceTexels = null;
            this.sourceTexelsAlt = null;
            this.texelOffsets = null;
            this.texelWeights = null;
            this.sourceRef = null;
            if(ScriptObject.unsafeFlag == 0) {
                return;
            }
        }

        this.lodThresholds = rasterizer.positions;
        this.sourceTexels = rasterizer.colorIndices;
        this.sourceTexelsAlt = rasterizer.indices;
        this.texelOffsets = rasterizer.faces;
        this.texelWeights = rasterizer.colors;
        this.sourceRef = rasterizer.sampler;
    }

    void unbind() {
        this.bindSource(((SoftwareRasterizer)null));
        this.cachedIndices = null;
        this.colOffsets = null;
        this.rowOffsets = null;
    }

    final int sampleRgb3(int offsetR, int offsetG, int offsetB) {
        int result = 65535;
        // Each channel takes part only when its offset is below 34800. With no channel taking
        // part, the result stays at 65535. The channels that do take part are combined with a
        // bitwise AND.
        if(offsetR < 34800) {
            // A key of -1 means the table index has not been computed yet. copyState resets all
            // three keys to -1 so they are recomputed from new scales and offsets.
            if(this.cachedKeyA == -1) {
                this.cachedKeyA = MultiChannelTriangleRasterizer.tableIndex(this.channelScales[0], this.channelOffsets[0]) + MultiChannelTriangleRasterizer.tableCenter;
            }

            result = MultiChannelTriangleRasterizer.clipMaskTable[this.cachedKeyA + (offsetR + MultiChannelTriangleRasterizer.roundOffset >> MultiChannelTriangleRasterizer.shiftBits)];
        }

        if(offsetG < 34800) {
            if(this.cachedKeyB == -1) {
                this.cachedKeyB = MultiChannelTriangleRasterizer.tableIndex(this.channelScales[1], this.channelOffsets[1]) + MultiChannelTriangleRasterizer.tableCenter;
            }

            result &= MultiChannelTriangleRasterizer.clipMaskTable[this.cachedKeyB + (offsetG + MultiChannelTriangleRasterizer.roundOffset >> MultiChannelTriangleRasterizer.shiftBits)];
        }

        if(offsetB < 34800) {
            if(this.cachedKeyC == -1) {
                this.cachedKeyC = MultiChannelTriangleRasterizer.tableIndex(this.channelScales[2], this.channelOffsets[2]) + MultiChannelTriangleRasterizer.tableCenter;
            }

            result &= MultiChannelTriangleRasterizer.clipMaskTable[this.cachedKeyC + (offsetB + MultiChannelTriangleRasterizer.roundOffset >> MultiChannelTriangleRasterizer.shiftBits)];
        }

        return result;
    }

    final int sampleMipped(int[] texels, boolean checkLod, MultiChannelTriangleRasterizer rasterizer) {
        int flag = ScriptObject.unsafeFlag;
        if(checkLod) {
            int index = (rasterizer.texV >> this.texShift) * this.rowStride + (rasterizer.texU >> this.texShift);
            if(index < 0 || index >= this.texelCount) {
                return texels[0];
            }

            int texel = texels[index];
            // The level is read from bits 24 to 30 and rescaled by texShift-16. When texShift is
            // below 16, this shift count is negative, and Java masks shift counts to five bits.
            int level = (texel & 0x7f000000) >>> 24 << this.texShift - 16;
            // If the level at this texel exceeds the threshold, the texel is returned as-is and no
            // averaging is done.
            if(this.alphaThreshold < level) {
                return texel;
            }
        }

        if(this.filterEnabled) {
            return this.sampleBilinear(texels, rasterizer);
        }

        // average a 4x4 grid of texels across the pixel footprint
        int alphaGreenSum = 0;
        int redBlueSum = 0;
        int u = rasterizer.texU + this.sampleOffsetX;
        int v = rasterizer.texV + this.sampleOffsetY;
        // The row step undoes the four column steps taken along the row. Each row therefore starts
        // one stepYU/stepYV below the previous row's start.
        int rowStepU = this.stepYU - (this.stepU << 2);
        int rowStepV = this.stepYV - (this.stepV << 2);
        int rows = 4;
        boolean checkRows = flag == 0;
        while(true) {
            int value;
            if(checkRows) {
                if(rows > 0) {
                    checkRows = false;
                    continue;
                }

                // 16 samples are summed in total. Red and blue are divided by 16 with >>4. Alpha
                // and green were already pre-shifted by 4 per sample, so their sum needs no final
                // shift.
                value = redBlueSum >> 4 & 0xff00ff | alphaGreenSum & 0x7f00ff00;
                if(flag == 0) {
                    return value;
                }
            } else {
                value = 4;
            }

            int columns = value;
            boolean checkColumns = flag == 0;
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
                    if(flag == 0) {
                        v = index;
                        checkRows = true;
                        break;
                    }
                } else {
                    index = (v >>> this.texShift) * this.rowStride + (u >>> this.texShift);
                }

                int texel;
                // A coordinate outside the texture falls back to texel 0 instead of being read out
                // of bounds.
                if(index < 0 || index >= this.texelCount) {
                    texel = texels[0];
                    if(flag != 0) {
                        texel = texels[index];
                    }
                } else {
                    texel = texels[index];
                }

                // Pre-shifting by 4 keeps 16 summed alpha/green samples from overflowing past bit
                // 31.
                alphaGreenSum += (texel & 0x7f00ff00) >> 4;
                redBlueSum += texel & 0xff00ff;
                columns--;
                u += this.stepU;
                v += this.stepV;
                checkColumns = true;
            }
        }
    }

    protected final int sampleBilinear(int[] texels, MultiChannelTriangleRasterizer rasterizer) {
        int index = (rasterizer.texV >>> this.texShift) * this.rowStride + (rasterizer.texU >>> this.texShift);
        if(index < 0 || index >= this.texelCount) {
            index = 0;
        }

        int texel = texels[index];
        // the top bit marks texels that need filtering
        if((texel & 0x80000000) != 0) {
            int u = rasterizer.texU - this.halfTexel1;
            int v = rasterizer.texV - this.halfTexel1;
            int base = (v >> this.texShift) * this.rowStride + (u >> this.texShift);
            // The base is checked against the whole 2x2 neighbourhood, including base+rowStride+1,
            // so all four reads stay in range.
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
            // The four weights add up to 128. Each product is at most 65536, and >>9 scales it to
            // 128. The bottom-right weight is computed as whatever remains of 128, which absorbs
            // rounding so the total is exact.
            int weightTopLeft = invU * invV >> 9;
            int weightTopRight = fracU * invV >> 9;
            int weightBottomLeft = invU * fracV >> 9;
            int weightBottomRight = 128 - weightTopLeft - weightTopRight - weightBottomLeft;
            // Alpha and green are pre-shifted right by 7 so that multiplying by weights up to 128
            // fits in an int. Red and blue are divided by 128 after the sum.
            return (((topLeft & 0x7f00ff00) >>> 7) * weightTopLeft + ((topRight & 0x7f00ff00) >>> 7) * weightTopRight
                    + ((bottomLeft & 0x7f00ff00) >>> 7) * weightBottomLeft + ((bottomRight & 0x7f00ff00) >>> 7) * weightBottomRight & 0x7f00ff00)
                    | ((topLeft & 0xff00ff) * weightTopLeft + (topRight & 0xff00ff) * weightTopRight
                    + (bottomLeft & 0xff00ff) * weightBottomLeft + (bottomRight & 0xff00ff) * weightBottomRight >> 7 & 0xff00ff);
        }

        return texel;
    }

    final int sampleAveraged(int[] texels, boolean checkLod, int sampleMask, MultiChannelTriangleRasterizer rasterizer) {
        int flag = ScriptObject.unsafeFlag;
        if(checkLod) {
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
            // Unlike in sampleMipped, the level here is reduced by one before it is compared.
            int threshold = level << this.texShift - 16;
            if(this.alphaThreshold < threshold) {
                int sample;
                if((texel & 0x80000000) == 0) {
                    sample = texel;
                    if(flag != 0) {
                        sample = this.sampleBilinear(texels, rasterizer);
                    }
                } else {
                    sample = this.sampleBilinear(texels, rasterizer);
                }

                int redBlue = sample & 0xff00ff;
                int alphaGreen = (sample & 0x7f00ff00) >> 8;
                // The sample is scaled by the number of set mask bits out of 16. A full mask of 16
                // bits returns the sample unchanged, and 8 bits give about half.
                int count = MultiChannelTriangleRasterizer.countBits16(sampleMask);
                return redBlue * count >> 4 & 0xff00ff | alphaGreen * count << 4 & 0x7f00ff00;
            }
        }

        if(this.filterEnabled) {
            int sample = this.sampleBilinear(texels, rasterizer);
            return (sample & 0xff00ff) * MultiChannelTriangleRasterizer.countBits16(sampleMask) >> 4 & 0xff00ff | ((sample & 0x7f00ff00) >> 8) * MultiChannelTriangleRasterizer.countBits16(sampleMask) << 4 & 0x7f00ff00;
        }

        // sum the texels selected by the mask, four bits per row
        int alphaGreenSum = 0;
        int redBlueSum = 0;
        int rowU = rasterizer.texU + this.sampleOffsetX;
        int rowV = rasterizer.texV + this.sampleOffsetY;
        boolean checkRows = flag == 0;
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
                if(flag == 0) {
                    return value;
                }
            } else {
                value = rowU;
            }

            int u = value;
            int v = rowV;
            // The low four bits of the mask select columns in the current row. After each row the
            // mask is shifted by 4, and the loop ends once no bits remain.
            int rowBits = sampleMask & 0xf;
            boolean checkBits = flag == 0;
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
                    if(flag == 0) {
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
                        if(flag != 0) {
                            texel = texels[index];
                        }
                    } else {
                        texel = texels[index];
                    }

                    // Alpha and green are shifted down by 8 to leave room for summing up to 16
                    // samples. The final <<4 then completes the division by 16.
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

    final int sampleSmooth(int[] texels, MultiChannelTriangleRasterizer rasterizer) {
        int u = rasterizer.lightU;
        int v = rasterizer.lightV;
        // The coordinates are clamped to the range gridHalf..maxU/maxV, so the 2x2 fetch from
        // u-gridHalf stays inside the grid.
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
            // Each weighted sum is divided by 64 rather than 128, so channels come out doubled.
            // The unfiltered path matches this by returning cell<<1.
            return ((topLeft & 0xff00) * weightTopLeft + (topRight & 0xff00) * weightTopRight
                    + (bottomLeft & 0xff00) * weightBottomLeft + (bottomRight & 0xff00) * weightBottomRight >> 6 & 0x1fe00)
                    | ((topLeft & 0xff00ff) * weightTopLeft + (topRight & 0xff00ff) * weightTopRight
                    + (bottomLeft & 0xff00ff) * weightBottomLeft + (bottomRight & 0xff00ff) * weightBottomRight >> 6 & 0x1fe01fe);
        }

        return cell << 1;
    }
}
