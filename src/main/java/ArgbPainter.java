/**
 * Fills triangles with one flat colour, taken from the surface's second colour entry, into the
 * inherited colour, depth and written-pixel buffers through a depth test. prepareTriangle has to
 * run before fillSpan, because it unpacks the colour into the per-channel fields and the packed
 * argbColor that fillSpan reads. fillSpan walks one span pixel by pixel, stepping depth and three
 * edge functions. Flagged edge pixels get 16-sample coverage; other pixels are filled only when
 * all three edge functions are non-negative.
 */
public class ArgbPainter extends MultiChannelTriangleRasterizer {
    int argbColor; // packed fill color with alpha 0x7f

    ArgbPainter() {
        super();
        this.argbColor = 0;
        super.requiredChannels = false ? 1 : 0;
        super.unlit = true;
    }

    protected boolean prepareTriangle(float[][] v) {
        boolean ok = super.prepareTriangle(v);
        int argb = super.surface.colours[1];
        // Unpack the fill color into channels pre-shifted for coverage scaling
        this.colorRed = ((argb & 16711680) >> 4);
        colorGreen = ((argb & 65280) >> 4);
        // Blue is not pre-shifted; it is shifted right by four after being multiplied by the
        // coverage count.
        colorBlue = ((argb & 255));
        this.argbColor = 2130706432 | (argb & 16777215);
        return ok;
    }

    final void fillSpan(int offset, int width, int canvasX, int canvasY) {
        int x = offset;
        int maxX = offset + width;
        // Each edge function is evaluated once at the span's first pixel and then advanced by its
        // x step per pixel; a pixel is inside an edge when the value is non-negative.
        int f0 = edgeNormalX0 * canvasX + edgeNormalY0 * canvasY + edgeOffset0;
        int f1 = edgeNormalX1 * canvasX + edgeNormalY1 * canvasY + edgeOffset1;
        int f2 = edgeNormalX2 * canvasX + edgeNormalY2 * canvasY + edgeOffset2;

        while (x < maxX) {
            pixel:
            if (!(depth < depthBuffer[x])) {
                // Written pixels are tracked one bit per pixel in 32-bit words, so pixel 37 is bit
                // 5 of word 1.
                int bit = 1 << (x & 31);
                int word = x >> 5;
                // Coverage is computed only for pixels flagged in edgePixels whose depth lies
                // strictly between the two edge depths stored as a pair at 2x and 2x+1.
                if ((edgePixels[word] & bit) != 0 && depth > edgeDepths[x << 1] && depth < edgeDepths[(x << 1) + 1]) {
                    if (f0 < -34800 || f1 < -34800 || f2 < -34800) {
                        break pixel;
                    }
                    int mask = computeCoverage(f0, f1, f2);
                    if (mask == 0) {
                        break pixel;
                    }
                    if (mask == 65535) {
                        colorBuffer[x] = this.argbColor;
                        depthBuffer[x] = depth;
                        writtenPixels[word] |= bit;
                        break pixel;
                    }
                    // Partially covered pixel: scale the color by coverage
                    int count = MultiChannelTriangleRasterizer.countBits16(mask);
                    // Multiplying by count 0..16 and masking back to the channel's byte keeps
                    // count/16 of it: red 0xFF with count 8 gives 0xFF000 * 8 = 0x7F8000, masked
                    // to 0x7F0000.
                    int r = this.colorRed * count & 16711680;
                    int g = colorGreen * count & 65280;
                    int b = colorBlue * count >> 4 & 255;
                    // The scaled colour is passed with alpha forced to 0xFF, along with the
                    // coverage count times 16 and the raw mask. The colour buffer is not written
                    // directly here.
                    renderer.emit(x, depth, count << 4, -16777216 | r | g | b, mask, this);
                    if (ScriptObject.unsafeFlag == 0) {
                        break pixel;
                    }
                }
                // Pixel fully inside all three edges
                if (f0 >= 0 && f1 >= 0 && f2 >= 0) {
                    colorBuffer[x] = this.argbColor;
                    depthBuffer[x] = depth;
                    writtenPixels[word] |= bit;
                }
            }
            // Every stepped value advances even for skipped pixels, which keeps depth, light
            // coordinates and edge functions aligned with x.
            ++x;
            ++canvasX;
            depth += dzdx;
            lightU += lightDuDx;
            lightV += lightDvDx;
            f0 += edgeNormalX0;
            f1 += edgeNormalX1;
            f2 += edgeNormalX2;
        }
    }
}
