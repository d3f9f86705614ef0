public class ImageDecoder extends ImageSource {
    int mode;
    int height;
    int width;
    int startLevel;
    int blockShift;
    char colorMode;
    char subMode;
    int[] table = new int[65];
    byte[] input;
    int inputPos;
    boolean useOverlay;
    int[] pixels;
    int stride;
    int bufferLength;
    long bitBuffer;
    int bitCount;
    int bufferPos;
    byte[] rawBuffer = new byte[2048];
    char[] charBuffer = new char[2048];
    int paddedHeight;
    int paddedWidth;
    SymbolDecoder[] decoders;
    char[][] planeData;
    char[] clampTable = new char[768];
    int tableOffset;
    int[] scaleTable = new int[513];
    int scaleBase;
    int scaleLimit;
    int[] divTable = new int[256];
    int[] scaleTable2 = new int[513];
    int scaleBase2;
    int scaleLimit2;
    int[] divTable2 = new int[256];
    static int[] crToRed = new int[256];
    static int[] cbToBlue = new int[256];
    static int[] crToGreen = new int[256];
    static int[] cbToGreen = new int[256];
    static boolean tablesReady = false;

    final int toUnsigned(byte value) {
        int unsigned = value;
        if(unsigned < 0) {
            unsigned += 256;
        }

        return unsigned;
    }

    final char toUnsignedChar(byte value) {
        int unsigned = value;
        if(unsigned < 0) {
            unsigned += 256;
        }

        return (char)unsigned;
    }

    int fillBuffer() throws Exception {
        bufferPos = 0;
        bufferLength = input.length - inputPos;
        if(bufferLength > 2048) {
            bufferLength = 2048;
        }

        for(int index = 0; index < bufferLength; index++) {
            charBuffer[index] = toUnsignedChar(input[inputPos++]);
        }

        return bufferLength;
    }

    void refillBits() throws Exception {
        bitBuffer = (bitBuffer << 8 & 4294967295L)
            + (bufferLength-- != 0 ? charBuffer[bufferPos++] : (fillBuffer() != 0 && bufferLength-- != 0 ? charBuffer[bufferPos++] : 0L));
    }

    int readBits(int bits, int mask) throws Exception {
        if(bitCount < bits) {
            refillBits();
            bitCount += 8;
        }

        if(bitCount < bits) {
            refillBits();
            bitCount += 8;
        }

        return (int)(bitBuffer >> bitCount - bits & mask);
    }

    void skipBits(int bits) {
        bitCount -= bits;
    }

    int decodeSymbol(char[] lengths, char[] values, int bits, int mask) throws Exception {
        int bitCount = this.bitCount;
        if(bitCount < bits) {
            refillBits();
            bitCount += 8;
            if(bitCount < bits) {
                refillBits();
                bitCount += 8;
            }
        }

        int index = (int)(bitBuffer >> bitCount - bits & mask);
        this.bitCount = bitCount - lengths[index];
        return values[index];
    }

    int readBit() throws Exception {
        if(bitCount == 0) {
            bitBuffer = bufferLength-- != 0 ? charBuffer[bufferPos++] : (fillBuffer() != 0 && bufferLength-- != 0 ? charBuffer[bufferPos++] : 0L);
            bitCount = 8;
        }

        return (int)(bitBuffer >> --bitCount & 1L);
    }

    private void readHeader() throws Exception {
        mode = toUnsigned(input[inputPos++]);
        if(mode == 3) {
            colorMode = 'Y';
            subMode = 'B';
        } else {
            colorMode = 'G';
            subMode = '0';
        }

        height = toUnsigned(input[inputPos++]) + (toUnsigned(input[inputPos++]) << 8);
        width = toUnsigned(input[inputPos++]) + (toUnsigned(input[inputPos++]) << 8);
        blockShift = toUnsigned(input[inputPos++]);
        if((blockShift << 1) >= table.length || blockShift + 1 >= 31) {
            throw new Exception("Invalid block shift");
        }

        for(int index = 1; index <= blockShift << 1; index++) {
            table[index] = toUnsigned(input[inputPos++]);
            if(table[index] == 0) {
                throw new Exception("Invalid quantiser step");
            }
        }

        startLevel = toUnsigned(input[inputPos++]);
    }

    void decodeImage(Mipmap mipmap) {
        try {
            useOverlay = false;
            input = super.data;
            inputPos = super.offset;
            readHeader();
            mipmap.width = width;
            mipmap.height = height;
            mipmap.load();
            decodeImageData(mipmap.pixels);
            if(super.altData != null) {
                useOverlay = true;
                input = super.altData;
                inputPos = super.altOffset;
                readHeader();
                if(mipmap.width == width && mipmap.height == height) {
                    decodeImageData(mipmap.pixels);
                }
            }
        } catch(Exception ex) {
        }
    }

    private void decodeImageData(int[] pixelData) {
        int start = inputPos;
        while(true) {
            try {
                if(pixelData == null) {
                    return;
                }

                inputPos = start;
                this.pixels = pixelData;
                stride = width;
                bitBuffer = 0L;
                bufferLength = 0;
                bitCount = 0;
                paddedHeight = this.height + (1 << this.blockShift) - 1 >> this.blockShift << this.blockShift;
                paddedWidth = width + (1 << this.blockShift + 1) - 1 >> this.blockShift + 1 << this.blockShift + 1;
                decoders = new SymbolDecoder[4];

                for(int k = 0; k < 4; k++) {
                    decoders[k] = new SymbolDecoder(this);
                }

                planeData = new char[paddedHeight][paddedWidth];

                for(int row = 0; row < paddedHeight; row++) {
                    for(int col = 0; col < paddedWidth; col++) {
                        planeData[row][col] = '\u0000';
                    }
                }

                int shiftBits = 0;
                int mask = 255;

                for(int plane = 0; plane < mode; plane++) {
                    int stopShift = plane != 0 && subMode != '0' ? 1 : 0;
                    int clampLimit = stopShift != 0 ? 255 : startLevel;
                    decodeLevel(planeData, paddedWidth, paddedHeight, blockShift, stopShift, table, decoders, clampLimit);
                    int notMask = 0xffffffff ^ mask;
                    int outIdx = 0;
                    if(colorMode == 'Y') {
                        int rowY;
                        int colY;
                        for(rowY = 0; rowY < this.height; rowY++) {
                            for(colY = 0; colY < width; colY++) {
                                if(outIdx < this.pixels.length) {
                                    this.pixels[outIdx] = this.pixels[outIdx] & notMask | planeData[rowY][colY] << shiftBits;
                                    outIdx++;
                                }

                                outIdx += stride - width;
                                planeData[rowY][colY] = '\u0000';
                            }

                            for(int pad = colY; pad < paddedWidth; pad++) {
                                planeData[rowY][pad] = '\u0000';
                            }
                        }

                        for(int row = rowY; row < paddedHeight; row++) {
                            for(int pad = 0; pad < paddedWidth; pad++) {
                                planeData[row][pad] = '\u0000';
                            }
                        }
                    }

                    shiftBits += 8;
                    mask <<= 8;
                }

                if(colorMode == 'Y') {
                    int clampBase = initClampTable(startLevel);
                    yuvToRgb(this.height, width, clampBase, subMode);
                } else {
                    copyToPixels(planeData, this.height, width);
                }

                releaseBuffers();
                return;
            } catch(Throwable error) {
                // Out of memory or similar: retry while cached mipmaps can still be evicted
                if(!Mipmap.evictOne()) {
                    return;
                }
            }
        }
    }

    void releaseBuffers() {
        planeData = null;

        for(int k = 0; k < 4; k++) {
            decoders[k].release();
            decoders[k] = null;
        }

        decoders = null;
        pixels = null;
        this.input = null;
    }

    // Fills in the samples between the grid points of one level: each value is predicted
    // from its neighbours and corrected by decoded, dequantised differences.
    private void decodeSubband(char[][] plane, int width, int height, int shift, int scaleA, int scaleB, SymbolDecoder[] decs) throws Exception {
        for(int k = 0; k < 4; k++) {
            decs[k].reset();
        }

        int candA = 0;
        int candB = 0;
        initScaleTables(scaleA, scaleB);
        int thresholdA = 2 * scaleA + 7;
        int thresholdB = 2 * scaleB + 7;
        int stepX = 1 << shift;
        int stepY = 1 << shift;
        int halfX = stepX >> 1;
        int halfY = stepY >> 1;
        int quarterX = halfX >> 1;
        int quarterY = halfY >> 1;
        int maxRunA = scaleLimit - 8;
        int maxRunB = scaleLimit2 - 8;

        for(int row = halfY; row < height; row += stepY) {
            char[] cur = plane[row];
            int rowBelow = row + halfY;
            int rowBelowQ = row + quarterY;
            int rowAboveQ = row - quarterY;
            int rowAbove = row - halfY;
            int rowAbove2 = row - stepY;
            if(rowAbove2 < 0) {
                rowAbove2 = 0;
            }

            int rowAbove3 = rowAbove2 - halfY;
            if(rowAbove3 < 0) {
                rowAbove3 = 0;
            }

            char[] downRow;
            if(rowBelow == height) {
                downRow = plane[rowAbove];
            } else {
                downRow = plane[rowBelow];
            }

            char[] downQRow = plane[rowBelowQ];
            char[] upQRow = plane[rowAboveQ];
            char[] upRow = plane[rowAbove];
            char[] upFarRow = plane[rowAbove2];
            char[] upFarthestRow = plane[rowAbove3];
            int pending = -1;
            int colNext = stepX;
            int colPrev = 0;
            int carryRun = 0;
            char up;
            int curVal = up = upRow[0];
            char down = downRow[0];

            for(int col = halfX; col < width; col += stepX) {
                int pred;
                char upPrev = up;
                char downPrev = down;
                int prevCurVal = curVal;
                if(colNext != width) {
                    up = upRow[colNext];
                    down = downRow[colNext];
                }

                int flags = 3;
                int diffUp;
                int diffEdge;
                int diffDown;
                int diffAlt;
                if((diffUp = up - upPrev) < 0) {
                    if((diffDown = down - up) <= 0) {
                        if((diffAlt = downPrev - down) > 0) {
                            if((diffEdge = upPrev - downPrev) > 0) {
                                pred = up + downPrev >> 1;
                            } else if(diffDown + diffEdge == 0) {
                                if(row == halfY || colNext == width || upPrev != upFarthestRow[colPrev] || up != upFarthestRow[colNext]) {
                                    if(upPrev - up > 15 && row != halfY && colNext != width && (upFarRow[col] == upPrev || upFarRow[col] == up)) {
                                        candA = up;
                                        candB = upPrev;
                                        pred = -1;
                                        flags = 2;
                                    } else {
                                        pred = upPrev + up >> 1;
                                    }
                                } else {
                                    pred = upFarRow[col];
                                    flags = 2;
                                }
                            } else {
                                pred = upPrev + up >> 1;
                            }
                        } else if(diffAlt == 0) {
                            pred = up + downPrev >> 1;
                        } else {
                            pred = up + down >> 1;
                        }
                    } else if((diffAlt = downPrev - down) > 0) {
                        if(upPrev - downPrev <= 0) {
                            pred = upPrev + down >> 1;
                        } else {
                            pred = down + downPrev >> 1;
                        }
                    } else if(upPrev - downPrev <= 0) {
                        pred = upPrev + downPrev >> 1;
                    } else if(diffAlt != 0) {
                        if((candB = upPrev + down) - (candA = up + downPrev) <= thresholdA) {
                            pred = candB + candA + 1 >> 2;
                        } else {
                            candA >>= 1;
                            candB >>= 1;
                            pred = -1;
                        }
                    } else {
                        pred = down;
                    }
                } else if(diffUp != 0) {
                    if((diffDown = down - up) >= 0) {
                        if((diffAlt = downPrev - down) < 0) {
                            if((diffEdge = upPrev - downPrev) < 0) {
                                pred = up + downPrev >> 1;
                            } else if(diffDown + diffEdge == 0) {
                                if(row == halfY || colNext == width || upPrev != upFarthestRow[colPrev] || up != upFarthestRow[colNext]) {
                                    if(up - upPrev > 15 && row != halfY && colNext != width && (upFarRow[col] == upPrev || upFarRow[col] == up)) {
                                        candA = upPrev;
                                        candB = up;
                                        pred = -1;
                                        flags = 2;
                                    } else {
                                        pred = upPrev + up >> 1;
                                    }
                                } else {
                                    pred = upFarRow[col];
                                    flags = 2;
                                }
                            } else {
                                pred = upPrev + up >> 1;
                            }
                        } else if(diffAlt == 0) {
                            pred = up + downPrev >> 1;
                        } else {
                            pred = up + down >> 1;
                        }
                    } else if((diffAlt = downPrev - down) < 0) {
                        if(upPrev - downPrev >= 0) {
                            pred = upPrev + down >> 1;
                        } else {
                            pred = down + downPrev >> 1;
                        }
                    } else if(upPrev - downPrev >= 0) {
                        pred = upPrev + downPrev >> 1;
                    } else if(diffAlt != 0) {
                        if((candB = up + downPrev) - (candA = upPrev + down) <= thresholdA) {
                            pred = candB + candA + 1 >> 2;
                        } else {
                            candB >>= 1;
                            candA >>= 1;
                            pred = -1;
                        }
                    } else {
                        pred = down;
                    }
                } else if((diffDown = down - up) < 0) {
                    if((diffAlt = downPrev - down) < 0) {
                        pred = upPrev + down >> 1;
                    } else if(diffAlt != 0) {
                        if(upPrev - downPrev < 0) {
                            pred = upPrev;
                        } else {
                            pred = upPrev + downPrev >> 1;
                        }
                    } else if(col != halfX && rowBelow != height && upPrev == upRow[colPrev - stepX] && downPrev == downRow[colPrev - stepX]) {
                        pred = cur[col - stepX];
                        flags = 1;
                    } else if(upPrev - down > 15 && col != halfX && rowBelow != height && (cur[col - stepX] == upPrev || cur[col - stepX] == down)) {
                        candA = down;
                        candB = upPrev;
                        pred = -1;
                        flags = 1;
                    } else {
                        pred = upPrev + down >> 1;
                    }
                } else if(diffDown != 0) {
                    if((diffAlt = downPrev - down) > 0) {
                        pred = upPrev + down >> 1;
                    } else if(diffAlt != 0) {
                        if(upPrev - downPrev > 0) {
                            pred = upPrev;
                        } else {
                            pred = upPrev + downPrev >> 1;
                        }
                    } else if(col != halfX && rowBelow != height && upPrev == upRow[colPrev - stepX] && downPrev == downRow[colPrev - stepX]) {
                        pred = cur[col - stepX];
                        flags = 1;
                    } else if(down - upPrev > 15 && col != halfX && rowBelow != height && (cur[col - stepX] == upPrev || cur[col - stepX] == down)) {
                        candA = upPrev;
                        candB = down;
                        pred = -1;
                        flags = 1;
                    } else {
                        pred = upPrev + down >> 1;
                    }
                } else if(downPrev == down) {
                    if(col != halfX && rowBelow != height && upPrev == upRow[colPrev - stepX] && downPrev == downRow[colPrev - stepX]) {
                        pred = cur[col - stepX];
                    } else if(row == halfY || colNext == width || upPrev != upFarthestRow[colPrev] || up != upFarthestRow[colNext]) {
                        pred = upPrev;
                    } else {
                        pred = upFarRow[col];
                    }
                } else {
                    pred = upPrev;
                }

                int existing;
                int runCode;
                if(pending < 0) {
                    pending = existing = cur[col];
                    if(existing == 0) {
                        char flagsByte = (char)decs[0].readSymbol();
                        if((flagsByte & 128) != 0) {
                            existing = 1;
                        }

                        if((flagsByte & 8) != 0) {
                            pending = 1;
                        }

                        char hiNibble = (char)(flagsByte >> 4 & 7);
                        if(hiNibble == 4) {
                            runCode = decs[1].readSymbol();
                        } else if(hiNibble > 4) {
                            runCode = hiNibble + maxRunA;
                        } else {
                            runCode = hiNibble;
                        }

                        char loNibble = (char)(flagsByte & 7);
                        if(loNibble == 4) {
                            carryRun = decs[1].readSymbol();
                        } else if(loNibble > 4) {
                            carryRun = loNibble + maxRunA;
                        } else {
                            carryRun = loNibble;
                        }
                    } else {
                        runCode = 0;
                        carryRun = 0;
                    }
                } else {
                    existing = pending;
                    pending = -1;
                    runCode = carryRun;
                }

                if(pred < 0) {
                    flags = 0;
                    if(decs[0].readFlag() != 0) {
                        pred = candB;
                    } else {
                        pred = candA;
                    }
                }

                skipPixel: {
                    if(runCode == 0) {
                        curVal = pred;
                        if(existing != 0 && flags == 3) {
                            cur[col] = (char)curVal;
                            upRow[col] = (char)(upPrev + up >> 1);
                            cur[colPrev] = (char)(upPrev + downPrev >> 1);
                            if(shift > 1) {
                                upQRow[col - quarterX] = 1;
                                downQRow[col - quarterX] = 1;
                            }
                            break skipPixel;
                        }
                    } else {
                        flags = 0;
                        curVal = runCode > divTable[pred] ?
                            clampTable[tableOffset + scaleTable[scaleBase + runCode - scaleLimit] + pred] :
                            clampTable[tableOffset + scaleTable[scaleBase + runCode] + pred];
                    }

                    cur[col] = (char)curVal;
                    char upFar;
                    if(rowAbove == 0) {
                        upFar = upPrev;
                    } else {
                        upFar = upFarRow[col];
                    }

                    int predA;
                    if((flags & 1) != 0) {
                        predA = upPrev + up >> 1;
                    } else {
                        int diffE;
                        int diffA;
                        int diffB;
                        int diffC;
                        if((diffE = upFar - upPrev) < 0) {
                            if((diffA = up - upFar) <= 0) {
                                if((diffB = curVal - up) > 0) {
                                    if((diffC = upPrev - curVal) > 0) {
                                        predA = upFar + curVal >> 1;
                                    } else if(diffA + diffC == 0) {
                                        if(colPrev == 0 || rowAbove == 0 || upPrev != upFarRow[col - stepX] || up != upFarthestRow[colPrev]) {
                                            if(upPrev - upFar > 15 && colPrev != 0 && rowAbove != 0 && (upFarRow[colPrev] == upPrev || upFarRow[colPrev] == upFar)) {
                                                candA = upFar;
                                                candB = upPrev;
                                                predA = -1;
                                                flags = 2;
                                            } else {
                                                predA = upFar + upPrev >> 1;
                                            }
                                        } else {
                                            predA = upFarRow[colPrev];
                                            flags = 2;
                                        }
                                    } else {
                                        predA = upFar + upPrev >> 1;
                                    }
                                } else if(diffB == 0) {
                                    predA = upFar + curVal >> 1;
                                } else {
                                    predA = upFar + up >> 1;
                                }
                            } else if((diffB = curVal - up) > 0) {
                                if(upPrev - curVal <= 0) {
                                    predA = upPrev + up >> 1;
                                } else {
                                    predA = up + curVal >> 1;
                                }
                            } else if(upPrev - curVal <= 0) {
                                predA = upPrev + curVal >> 1;
                            } else if(diffB != 0) {
                                if((candB = upPrev + up) - (candA = upFar + curVal) <= thresholdB) {
                                    predA = candB + candA + 1 >> 2;
                                } else {
                                    candA >>= 1;
                                    candB >>= 1;
                                    predA = -1;
                                }
                            } else {
                                predA = up;
                            }
                        } else if(diffE != 0) {
                            if((diffA = up - upFar) >= 0) {
                                if((diffB = curVal - up) < 0) {
                                    if((diffC = upPrev - curVal) < 0) {
                                        predA = upFar + curVal >> 1;
                                    } else if(diffA + diffC == 0) {
                                        if(colPrev == 0 || rowAbove == 0 || upPrev != upFarRow[col - stepX] || up != upFarthestRow[colPrev]) {
                                            if(upFar - upPrev > 15 && colPrev != 0 && rowAbove != 0 && (upFarRow[colPrev] == upPrev || upFarRow[colPrev] == upFar)) {
                                                candA = upPrev;
                                                candB = upFar;
                                                predA = -1;
                                                flags = 2;
                                            } else {
                                                predA = upPrev + upFar >> 1;
                                            }
                                        } else {
                                            predA = upFarRow[colPrev];
                                            flags = 2;
                                        }
                                    } else {
                                        predA = upPrev + upFar >> 1;
                                    }
                                } else if(diffB == 0) {
                                    predA = upFar + curVal >> 1;
                                } else {
                                    predA = upFar + up >> 1;
                                }
                            } else if((diffB = curVal - up) < 0) {
                                if(upPrev - curVal >= 0) {
                                    predA = upPrev + up >> 1;
                                } else {
                                    predA = up + curVal >> 1;
                                }
                            } else if(upPrev - curVal >= 0) {
                                predA = upPrev + curVal >> 1;
                            } else if(diffB != 0) {
                                if((candB = upFar + curVal) - (candA = upPrev + up) <= thresholdB) {
                                    predA = candB + candA + 1 >> 2;
                                } else {
                                    candB >>= 1;
                                    candA >>= 1;
                                    predA = -1;
                                }
                            } else {
                                predA = up;
                            }
                        } else if((diffA = up - upFar) < 0) {
                            if((diffB = curVal - up) < 0) {
                                predA = upPrev + up >> 1;
                            } else if(diffB != 0) {
                                if(upPrev - curVal < 0) {
                                    predA = upPrev;
                                } else {
                                    predA = upPrev + curVal >> 1;
                                }
                            } else if(colNext != width && rowAbove != 0 && upPrev == upFarthestRow[colNext] && curVal == upFarRow[col + stepX]) {
                                predA = upFarRow[colNext];
                                flags = 1;
                            } else if(upPrev - up > 15 && colNext != width && rowAbove != 0 && (upFarRow[colNext] == upPrev || upFarRow[colNext] == up)) {
                                candA = up;
                                candB = upPrev;
                                predA = -1;
                                flags = 1;
                            } else {
                                predA = upPrev + up >> 1;
                            }
                        } else if(diffA != 0) {
                            if((diffB = curVal - up) > 0) {
                                predA = upPrev + up >> 1;
                            } else if(diffB != 0) {
                                if(upPrev - curVal > 0) {
                                    predA = upPrev;
                                } else {
                                    predA = upPrev + curVal >> 1;
                                }
                            } else if(colNext != width && rowAbove != 0 && upPrev == upFarthestRow[colNext] && curVal == upFarRow[col + stepX]) {
                                predA = upFarRow[colNext];
                                flags = 1;
                            } else if(up - upPrev > 15 && colNext != width && rowAbove != 0 && (upFarRow[colNext] == upPrev || upFarRow[colNext] == up)) {
                                candA = upPrev;
                                candB = up;
                                predA = -1;
                                flags = 1;
                            } else {
                                predA = upPrev + up >> 1;
                            }
                        } else if(curVal == up) {
                            if(colNext != width && rowAbove != 0 && upPrev == upFarthestRow[colNext] && curVal == upFarRow[col + stepX]) {
                                predA = upFarRow[colNext];
                            } else if(colPrev == 0 || rowAbove == 0 || upPrev != upFarRow[col - stepX] || up != upFarthestRow[colPrev]) {
                                predA = upPrev;
                            } else {
                                predA = upFarRow[colPrev];
                            }
                        } else {
                            predA = upPrev;
                        }
                    }

                    int runCodeUp;
                    int runCodeDown;
                    if(existing == 0) {
                        char codeBits = (char)decs[2].readSymbol();
                        if((codeBits & 128) != 0) {
                            upQRow[col - quarterX] = 1;
                        }

                        if((codeBits & 8) != 0) {
                            downQRow[col - quarterX] = 1;
                        }

                        char codeHi = (char)(codeBits >> 4 & 7);
                        if(codeHi == 4) {
                            runCodeUp = decs[3].readSymbol();
                        } else if(codeHi > 4) {
                            runCodeUp = codeHi + maxRunB;
                        } else {
                            runCodeUp = codeHi;
                        }

                        char codeLo = (char)(codeBits & 7);
                        if(codeLo == 4) {
                            runCodeDown = decs[3].readSymbol();
                        } else if(codeLo > 4) {
                            runCodeDown = codeLo + maxRunB;
                        } else {
                            runCodeDown = codeLo;
                        }
                    } else {
                        runCodeUp = 0;
                        runCodeDown = 0;
                        if(shift > 1) {
                            upQRow[col - quarterX] = 1;
                            downQRow[col - quarterX] = 1;
                        }
                    }

                    if(predA < 0) {
                        flags = 0;
                        if(decs[0].readFlag() != 0) {
                            predA = candB;
                        } else {
                            predA = candA;
                        }
                    }

                    if(runCodeUp == 0) {
                        upRow[col] = (char)predA;
                    } else {
                        upRow[col] = runCodeUp > divTable2[predA] ?
                            clampTable[tableOffset + scaleTable2[scaleBase2 + runCodeUp - scaleLimit2] + predA] :
                            clampTable[tableOffset + scaleTable2[scaleBase2 + runCodeUp] + predA];
                    }

                    int predB;
                    if((flags & 2) != 0) {
                        predB = upPrev + downPrev >> 1;
                    } else {
                        int diffA;
                        int diffB;
                        int diffC;
                        int diffD;
                        if((diffA = upPrev - prevCurVal) < 0) {
                            if((diffB = curVal - upPrev) <= 0) {
                                if((diffC = downPrev - curVal) > 0) {
                                    if((diffD = prevCurVal - downPrev) > 0) {
                                        predB = upPrev + downPrev >> 1;
                                    } else if(diffB + diffD == 0) {
                                        if(colPrev == 0 || rowAbove == 0 || prevCurVal != upRow[colPrev - stepX] || upPrev != upFarRow[col - stepX]) {
                                            if(prevCurVal - upPrev > 15 && colPrev != 0 && rowAbove != 0 && (upRow[col - stepX] == prevCurVal || upRow[col - stepX] == upPrev)) {
                                                candA = upPrev;
                                                candB = prevCurVal;
                                                predB = -1;
                                            } else {
                                                predB = prevCurVal + upPrev >> 1;
                                            }
                                        } else {
                                            predB = upRow[col - stepX];
                                        }
                                    } else {
                                        predB = prevCurVal + upPrev >> 1;
                                    }
                                } else if(diffC == 0) {
                                    predB = upPrev + downPrev >> 1;
                                } else {
                                    predB = upPrev + curVal >> 1;
                                }
                            } else if((diffC = downPrev - curVal) > 0) {
                                if(prevCurVal - downPrev <= 0) {
                                    predB = prevCurVal + curVal >> 1;
                                } else {
                                    predB = curVal + downPrev >> 1;
                                }
                            } else if(prevCurVal - downPrev <= 0) {
                                predB = prevCurVal + downPrev >> 1;
                            } else if(diffC != 0) {
                                if((candB = prevCurVal + curVal) - (candA = upPrev + downPrev) <= thresholdB) {
                                    predB = candB + candA + 1 >> 2;
                                } else {
                                    candB >>= 1;
                                    candA >>= 1;
                                    predB = -1;
                                }
                            } else {
                                predB = curVal;
                            }
                        } else if(diffA != 0) {
                            if((diffB = curVal - upPrev) >= 0) {
                                if((diffC = downPrev - curVal) < 0) {
                                    if((diffD = prevCurVal - downPrev) < 0) {
                                        predB = upPrev + downPrev >> 1;
                                    } else if(diffB + diffD == 0) {
                                        if(colPrev == 0 || rowAbove == 0 || prevCurVal != upRow[colPrev - stepX] || upPrev != upFarRow[col - stepX]) {
                                            if(upPrev - prevCurVal > 15 && colPrev != 0 && rowAbove != 0 && (upRow[col - stepX] == prevCurVal || upRow[col - stepX] == upPrev)) {
                                                candA = prevCurVal;
                                                candB = upPrev;
                                                predB = -1;
                                            } else {
                                                predB = prevCurVal + upPrev >> 1;
                                            }
                                        } else {
                                            predB = upRow[col - stepX];
                                        }
                                    } else {
                                        predB = prevCurVal + upPrev >> 1;
                                    }
                                } else if(diffC == 0) {
                                    predB = upPrev + downPrev >> 1;
                                } else {
                                    predB = upPrev + curVal >> 1;
                                }
                            } else if((diffC = downPrev - curVal) < 0) {
                                if(prevCurVal - downPrev >= 0) {
                                    predB = prevCurVal + curVal >> 1;
                                } else {
                                    predB = curVal + downPrev >> 1;
                                }
                            } else if(prevCurVal - downPrev >= 0) {
                                predB = prevCurVal + downPrev >> 1;
                            } else if(diffC != 0) {
                                if((candB = upPrev + downPrev) - (candA = prevCurVal + curVal) <= thresholdB) {
                                    predB = candB + candA + 1 >> 2;
                                } else {
                                    candB >>= 1;
                                    candA >>= 1;
                                    predB = -1;
                                }
                            } else {
                                predB = curVal;
                            }
                        } else if((diffB = curVal - upPrev) < 0) {
                            if((diffC = downPrev - curVal) < 0) {
                                predB = prevCurVal + curVal >> 1;
                            } else if(diffC != 0) {
                                if(prevCurVal - downPrev < 0) {
                                    predB = prevCurVal;
                                } else {
                                    predB = prevCurVal + downPrev >> 1;
                                }
                            } else if(colNext != width && rowAbove != 0 && prevCurVal == upFar && downPrev == up) {
                                predB = upRow[col];
                            } else if(prevCurVal - curVal > 15 && colNext != width && rowAbove != 0 && (upRow[col] == prevCurVal || upRow[col] == curVal)) {
                                candA = curVal;
                                candB = prevCurVal;
                                predB = -1;
                            } else {
                                predB = prevCurVal + curVal >> 1;
                            }
                        } else if(diffB != 0) {
                            if((diffC = downPrev - curVal) > 0) {
                                predB = prevCurVal + curVal >> 1;
                            } else if(diffC != 0) {
                                if(prevCurVal - downPrev > 0) {
                                    predB = prevCurVal;
                                } else {
                                    predB = prevCurVal + downPrev >> 1;
                                }
                            } else if(colNext != width && rowAbove != 0 && prevCurVal == upFar && downPrev == up) {
                                predB = upRow[col];
                            } else if(curVal - prevCurVal > 15 && colNext != width && rowAbove != 0 && (upRow[col] == prevCurVal || upRow[col] == curVal)) {
                                candA = prevCurVal;
                                candB = curVal;
                                predB = -1;
                            } else {
                                predB = prevCurVal + curVal >> 1;
                            }
                        } else if(downPrev == curVal) {
                            if(colNext != width && rowAbove != 0 && prevCurVal == upFar && downPrev == up) {
                                predB = upRow[col];
                            } else if(colPrev == 0 || rowAbove == 0 || prevCurVal != upRow[colPrev - stepX] || upPrev != upFarRow[col - stepX]) {
                                predB = prevCurVal;
                            } else {
                                predB = upRow[col - stepX];
                            }
                        } else {
                            predB = prevCurVal;
                        }
                    }

                    if(predB < 0) {
                        if(decs[0].readFlag() != 0) {
                            predB = candB;
                        } else {
                            predB = candA;
                        }
                    }

                    if(runCodeDown == 0) {
                        cur[colPrev] = (char)predB;
                    } else {
                        cur[colPrev] = runCodeDown > divTable2[predB] ?
                            clampTable[tableOffset + scaleTable2[scaleBase2 + runCodeDown - scaleLimit2] + predB] :
                            clampTable[tableOffset + scaleTable2[scaleBase2 + runCodeDown] + predB];
                    }
                }

                colNext += stepX;
                colPrev += stepX;
            }
        }
    }

    // Lookup table that clamps an offset value into [0, limit]
    int initClampTable(int limit) {
        tableOffset = 256;

        int index;
        for(index = -256; index < 0; index++) {
            clampTable[tableOffset + index] = 0;
        }

        for(index = 0; index < limit; index++) {
            clampTable[tableOffset + index] = (char)index;
        }

        for(; index < 512; index++) {
            clampTable[tableOffset + index] = (char)limit;
        }

        return tableOffset;
    }

    // Dequantisation tables for the two quantiser steps; rebuilt only when a step changes
    int initScaleTables(int scaleA, int scaleB) {
        scaleBase = 256;
        int scaled = scaleA + (scaleA - 1 >> 1);
        if(scaled != scaleTable[scaleBase + 1]) {
            scaleLimit = 255 / scaleA + 1;
            scaleTable[scaleBase + 0] = 0;

            int idx;
            for(idx = 1; idx <= scaleLimit; scaled += scaleA) {
                scaleTable[scaleBase + idx] = scaled;
                scaleTable[scaleBase - idx] = -scaled;
                idx++;
            }

            for(int k = 0; k < 256; k++) {
                divTable[k] = (255 - k) / scaleA;
            }
        }

        scaleBase2 = 256;
        int scaledB = scaleB + (scaleB - 1 >> 1);
        if(scaledB == scaleTable2[scaleBase2 + 1]) {
            return 0;
        } else {
            scaleLimit2 = 255 / scaleB + 1;
            scaleTable2[scaleBase2 + 0] = 0;

            int idxB;
            for(idxB = 1; idxB <= scaleLimit2; scaledB += scaleB) {
                scaleTable2[scaleBase2 + idxB] = scaledB;
                scaleTable2[scaleBase2 - idxB] = -scaledB;
                idxB++;
            }

            for(int w = 0; w < 256; w++) {
                divTable2[w] = (255 - w) / scaleB;
            }

            return 0;
        }
    }

    private void decodeLevel(char[][] planes, int width, int height, int startShift, int stopShift, int[] bandParams, SymbolDecoder[] decs, int clampLimit) throws Exception {
        int stepSize = 1 << startShift;
        decs[0].reset();

        for(int row = 0; row < height; row += stepSize) {
            for(int col = 0; col < width; col += stepSize) {
                char neighbor;
                if(col != 0) {
                    neighbor = planes[row][col - stepSize];
                } else if(row != 0) {
                    neighbor = planes[row - stepSize][col];
                } else {
                    neighbor = 0;
                }

                int value = decs[0].readSymbol() + neighbor;
                if(value < 0) {
                    value += 256;
                }

                if(value > 255) {
                    value -= 256;
                }

                planes[row][col] = (char)value;
            }
        }

        initClampTable(clampLimit);
        int band = 1;

        int shift = startShift;
        while(shift > stopShift) {
            decodeSubband(planes, width, height, shift, bandParams[band], bandParams[band + 1], decs);
            shift--;
            band += 2;
        }
    }

    static final int shiftRight(int value, int shift) {
        return value >> shift;
    }

    static final int toFixed(double value) {
        return (int)(value * 65536.0D + 0.5D);
    }

    static void initColorTables() {
        if(tablesReady) {
            return;
        }

        for(int v = 0; v <= 255; v++) {
            int diff = 2 * v - 255;
            crToRed[v] = shiftRight(toFixed(0.701D) * diff + 32768, 16);
            cbToBlue[v] = shiftRight(toFixed(0.886D) * diff + 32768, 16);
            crToGreen[v] = -toFixed(0.35707D) * diff;
            cbToGreen[v] = -toFixed(0.17207D) * diff + 32768;
        }

        tablesReady = true;
    }

    void yuvToRgb(int rows, int cols, int clampBase, char subModeChar) {
        initColorTables();
        int chroma = 0;
        int pairRow;
        if(subModeChar != '0') {
            // Chroma is subsampled: copy each 2x2 block's chroma from its top-left pixel
            for(pairRow = 0; pairRow < rows; pairRow += 2) {
                int idx = pairRow * cols;

                for(int pairCol = 0; pairCol < cols; pairCol += 2) {
                    chroma = pixels[idx] & 16776960;
                    boolean below = pairRow + 1 < rows;
                    if(below) {
                        pixels[idx + cols] = pixels[idx + cols] & ~0xffff00 | chroma;
                    }
                    idx++;
                    if(pairCol + 1 < cols) {
                        pixels[idx] = pixels[idx] & ~0xffff00 | chroma;
                        if(below) {
                            pixels[idx + cols] = pixels[idx + cols] & ~0xffff00 | chroma;
                        }
                    }
                    idx++;
                }
            }
        }

        int pixelIndex = 0;

        for(int row = 0; row < rows; row++) {
            for(int col = 0; col < cols; col++) {
                int pixel = pixels[pixelIndex];
                int luma = pixel & 255;
                int crIdx = (pixel & '\uff00') >> 8;
                int cbIdx = (pixel & 16711680) >> 16;
                char rOut = clampTable[clampBase + luma + crToRed[crIdx]];
                char gOut = clampTable[clampBase + luma + shiftRight(cbToGreen[cbIdx] + crToGreen[crIdx], 16)];
                char bOut = clampTable[clampBase + luma + cbToBlue[cbIdx]];
                if(rOut - gOut <= 2 && rOut - gOut >= 0 && bOut - gOut <= 3 && bOut - gOut >= 0) {
                    bOut = gOut;
                    rOut = gOut;
                }

                if(pixelIndex < pixels.length) {
                    pixels[pixelIndex++] = -16777216 + (rOut << 16) + (gOut << 8) + bOut;
                }
            }

            pixelIndex += stride - cols;
        }
    }

    // Grey data; in the overlay pass the plane masks the alpha channel instead
    private void copyToPixels(char[][] planes, int outerCount, int innerCount) {
        int pixIdx = 0;
        if(useOverlay) {
            for(int row = 0; row < outerCount; row++) {
                char[] rowData = planes[row];

                for(int col = 0; col < innerCount; col++) {
                    pixels[pixIdx] &= (rowData[col] & 254) << 23 | 16777215;
                    pixIdx++;
                }
            }
        } else {
            for(int row = 0; row < outerCount; row++) {
                char[] rowData = planes[row];

                for(int col = 0; col < innerCount; col++) {
                    pixels[pixIdx] = rowData[col] & 255;
                    pixIdx++;
                }
            }
        }
    }
}
