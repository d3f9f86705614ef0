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
        int argb = super.texture.colours[1];
        // Unpack the fill color into channels pre-shifted for coverage scaling
        this.pixelStride = ((argb & 16711680) >> 4);
        pixelCount = ((argb & 65280) >> 4);
        rowCount = ((argb & 255));
        this.argbColor = 2130706432 | (argb & 16777215);
        return ok;
    }

    final void fillSpan(int offset, int width, int canvasX, int canvasY) {
        int x = offset;
        int maxX = offset + width;
        int f0 = edgeNormalX0 * canvasX + edgeNormalY0 * canvasY + edgeOffset0;
        int f1 = edgeNormalX1 * canvasX + edgeNormalY1 * canvasY + edgeOffset1;
        int f2 = edgeNormalX2 * canvasX + edgeNormalY2 * canvasY + edgeOffset2;

        while (x < maxX) {
            pixel:
            if (!(depth < positions[x])) {
                int bit = 1 << (x & 31);
                int word = x >> 5;
                if ((colorIndices[word] & bit) != 0 && depth > colors[x << 1] && depth < colors[(x << 1) + 1]) {
                    if (f0 < -34800 || f1 < -34800 || f2 < -34800) {
                        break pixel;
                    }
                    int mask = computeCoverage(f0, f1, f2);
                    if (mask == 0) {
                        break pixel;
                    }
                    if (mask == 65535) {
                        indices[x] = this.argbColor;
                        positions[x] = depth;
                        faces[word] |= bit;
                        break pixel;
                    }
                    // Partially covered pixel: scale the color by coverage
                    int count = MultiChannelTriangleRasterizer.countBits16(mask);
                    int r = this.pixelStride * count & 16711680;
                    int g = pixelCount * count & 65280;
                    int b = rowCount * count >> 4 & 255;
                    sampler.emit(x, depth, count << 4, -16777216 | r | g | b, mask, this);
                    if (ScriptObject.unsafeFlag == 0) {
                        break pixel;
                    }
                }
                // Pixel fully inside all three edges
                if (f0 >= 0 && f1 >= 0 && f2 >= 0) {
                    indices[x] = this.argbColor;
                    positions[x] = depth;
                    faces[word] |= bit;
                }
            }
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
