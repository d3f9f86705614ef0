/**
 * A colour transform: each channel becomes value * scale / 256 + offset. Mode bit 1 marks the
 * scales in use, bit 2 the offsets; mode 0 leaves colours as they are.
 */
class ColorTransform {
    int mode;
    /**
     * Scales are 8.8 fixed point: 256 is 1.0, so a new transform leaves each channel as it is.
     */
    int redScale = 256, greenScale = 256, blueScale = 256, alphaScale = 256;
    int redOffset, greenOffset, blueOffset, alphaOffset;

    ColorTransform() {
    }

    /**
     * Copies every field, so later changes to either transform leave the other alone.
     */
    ColorTransform(ColorTransform t) {
        mode = t.mode;
        redScale = t.redScale;
        greenScale = t.greenScale;
        blueScale = t.blueScale;
        alphaScale = t.alphaScale;
        redOffset = t.redOffset;
        greenOffset = t.greenOffset;
        blueOffset = t.blueOffset;
        alphaOffset = t.alphaOffset;
    }

    /**
     * Example: value 200, scale 384, offset -10 gives (76800 >> 8) - 10 = 290, clamped to 255.
     */
    static int channel(int value, int scale, int offset) {
        value = (value * scale >> 8) + offset;
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }

    int applyToColor(int argb) {
        // Any nonzero mode sends all four channels through scale and offset.
        if (mode == 0)
            return argb;
        return channel(argb >>> 24, alphaScale, alphaOffset) << 24 | channel(argb >> 16 & 0xff, redScale, redOffset) << 16
            | channel(argb >> 8 & 0xff, greenScale, greenOffset) << 8 | channel(argb & 0xff, blueScale, blueOffset);
    }

    /** Recolours a solid paint. */
    void recolorSolid(GradientPaint paint) {
        paint.color = applyToColor(paint.color);
        // Any alpha below 255 marks the paint translucent.
        paint.translucent = paint.color >>> 24 != 255;
    }

    /** Recolours a gradient paint's ramp. */
    void recolorRamp(GradientPaint paint) {
        // Starts false so the flag ends true only if some recoloured stop has alpha other than
        // 255.
        paint.translucent = false;
        for (int i = 0; i < paint.ramp.length; i++) {
            paint.ramp[i] = applyToColor(paint.ramp[i]);
            paint.translucent |= paint.ramp[i] >>> 24 != 255;
        }
    }

    /** This transform followed by outer. */
    ColorTransform combine(ColorTransform outer) {
        ColorTransform t = new ColorTransform();
        // The result uses a part if either transform does.
        t.mode = mode | outer.mode;
        // Scales multiply in 8.8, so 128 times 128 gives 64; inner offsets are scaled by outer's
        // scale before outer's offsets are added.
        t.redScale = redScale * outer.redScale >> 8;
        t.greenScale = greenScale * outer.greenScale >> 8;
        t.blueScale = blueScale * outer.blueScale >> 8;
        t.alphaScale = alphaScale * outer.alphaScale >> 8;
        t.redOffset = (redOffset * outer.redScale >> 8) + outer.redOffset;
        t.greenOffset = (greenOffset * outer.greenScale >> 8) + outer.greenOffset;
        t.blueOffset = (blueOffset * outer.blueScale >> 8) + outer.blueOffset;
        t.alphaOffset = (alphaOffset * outer.alphaScale >> 8) + outer.alphaOffset;
        return t;
    }
}
