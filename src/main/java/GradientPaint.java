import java.util.Arrays;

/**
 * A paint the scan converter fills with: a solid colour here, gradients and bitmaps in the
 * subclasses. It also carries the rasterizer's per-strip state for the fill.
 */
class GradientPaint {
    int color;
    /** Filled by the non-zero winding rule (strokes) instead of even-odd parity. */
    boolean nonZeroWinding;
    boolean translucent;
    /** The paint order: a larger order is nearer the front. */
    int order;
    /** The mask this fill is clipped by, and the mask this fill feeds instead of drawing. */
    ListNode node, nodeRef;
    /** The next fill that feeds the same mask. */
    GradientPaint link;

    // Rasterizer state: the active list (child toward the front, parent toward the back), the
    // coverage of the current pixel and the translucent fills in front of this one.
    GradientPaint child, parent;
    int state, length, flags, index, mask, extent, childCount;
    boolean visible, opaque;
    int[] weights = new int[4];
    GradientPaint[] children;

    // Gradients: the device to gradient matrix and the colour ramp.
    Matrix matrix;
    int[] ramp;

    // Bitmaps: the image, the device to image matrix and its steps, smoothing and a colour
    // transform; and the fill type.
    Mipmap image;
    Matrix imageMatrix;
    int fillType, stepX, stepY;
    boolean smooth;
    ColorTransform transform;

    GradientPaint() {
    }

    GradientPaint(int argb) {
        color = argb;
        // Any alpha below 255 marks the paint translucent, so fillSpan blends instead of
        // overwriting.
        translucent = argb >>> 24 != 255;
    }

    /**
     * The result is always opaque. Alpha 0 stays 0 and 1..255 becomes 2..256, so alpha 255 weights
     * the colour by 256 and the background by 0, giving the colour exactly.
     */
    static int blend(int background, int color) {
        int alpha = color >>> 24;
        if (alpha > 0)
            alpha++;
        int inverse = 256 - alpha;
        // Green and the red/blue pair are blended in separate masked lanes. Bits that spill out of
        // a lane are masked off after the shift.
        return (color & 0xff00) * alpha + (background & 0xff00) * inverse >> 8 & 0xff00
            | (color & 0xff00ff) * alpha + (background & 0xff00ff) * inverse >> 8 & 0xff00ff | 0xff000000;
    }

    int colorAt(int x, int y) {
        return color;
    }

    void fillSpan(int[] dest, int offset, int length, int x, int y) {
        // An opaque paint covers the span outright.
        if (!translucent) {
            Arrays.fill(dest, offset, offset + length, color);
            return;
        }
        for (int i = 0; i < length; i++)
            dest[offset + i] = blend(dest[offset + i], color);
    }

    /**
     * Adds this fill's share of run pixels: for each visible sub-pixel its colour, with the
     * translucent fills in front laid over it, as sums of G<<16|B and of R.
     */
    int accumulate(int[] gb, int[] r, int run, int slot, int x, int y) {
        int[] front = new int[childCount];
        for (int i = 0; i < run; i++) {
            int base = colorAt(x + i, y);
            for (int j = 0; j < childCount; j++)
                front[j] = children[j].colorAt(x + i, y);
            for (int bit = 0; bit < 16; bit++) {
                if ((mask >> bit & 1) == 0)
                    continue;
                int c = base;
                // Translucent fills are laid over the base from the last child to the first. Each
                // one only touches the sub-pixels in its own mask.
                for (int j = childCount - 1; j >= 0; j--)
                    if ((children[j].mask >> bit & 1) != 0)
                        c = blend(c, front[j]);
                // At most 16 samples of 255 add up to 4080, which is below 65536. So blue never
                // carries into green's half of the word.
                gb[i] += (c & 0xff00) << 8 | c & 0xff;
                r[i] += c >> 16 & 0xff;
            }
        }
        // The slot comes back unchanged.
        return slot;
    }

    /**
     * Builds the 257-entry colour ramp from the stops (ratios 0 to 255) and the matrix from device
     * pixels (times 256) to the gradient square (-16384 to 16384, times 256), given the gradient's
     * matrix and the shape's matrix to device sub-pixels.
     */
    void buildRamp(int count, int[] colors, int[] ratios, Matrix gradient, Matrix shape) {
        ramp = new int[257];
        translucent = false;
        for (int i = 0; i <= 256; i++) {
            // Maps 0..256 onto the stop ratios 0..255: 128 gives 127, and 256 gives 255.
            int ratio = i * 255 / 256, k = 0;
            while (k < count - 1 && ratios[k + 1] <= ratio)
                k++;
            int c0 = colors[k], c1 = colors[Math.min(k + 1, count - 1)];
            // The span is 0 past the last stop or between stops with equal ratios. The weight is
            // then 0 and the colour is c0.
            int span = k + 1 < count ? ratios[k + 1] - ratios[k] : 0;
            // The weight is 8.8 fixed point, clamped to 0..256.
            int w = span <= 0 ? 0 : Math.max(0, Math.min(256, (ratio - ratios[k] << 8) / span));
            int c = 0;
            for (int shift = 0; shift < 32; shift += 8)
                c |= ((c0 >>> shift & 0xff) * (256 - w) + (c1 >>> shift & 0xff) * w >> 8) << shift;
            ramp[i] = c;
            // One non-opaque ramp entry makes the whole fill translucent.
            translucent |= c >>> 24 != 255;
        }
        // Gradient square to device pixels times 256 (sub-pixels times 64), then inverted.
        double sa = shape.a / 65536.0, sb = shape.b / 65536.0, sc = shape.c / 65536.0, sd = shape.d / 65536.0;
        double ga = gradient.a / 65536.0, gb = gradient.b / 65536.0, gc = gradient.c / 65536.0, gd = gradient.d / 65536.0;
        double a = 64 * (sa * ga + sc * gb), b = 64 * (sb * ga + sd * gb);
        double c = 64 * (sa * gc + sc * gd), d = 64 * (sb * gc + sd * gd);
        double e = 64 * (sa * gradient.e + sc * gradient.f + shape.e), f = 64 * (sb * gradient.e + sd * gradient.f + shape.f);
        double det = a * d - b * c;
        // A singular matrix is replaced by a tiny determinant so the division stays finite.
        if (det == 0)
            det = 1e-9;
        matrix = new Matrix();
        // The 2x2 part is the inverse times 256, in 16.16. The translation carries only the factor
        // 256.
        matrix.a = (int) Math.round(256 * d / det * 65536);
        matrix.b = (int) Math.round(-256 * b / det * 65536);
        matrix.c = (int) Math.round(-256 * c / det * 65536);
        matrix.d = (int) Math.round(256 * a / det * 65536);
        matrix.e = (int) Math.round(-256 * (d * e - c * f) / det);
        matrix.f = (int) Math.round(-256 * (a * f - b * e) / det);
    }
}
