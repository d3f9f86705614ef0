/** A colour transform: per channel, value * scale / 256 + offset; mode bit 1 scales, bit 2 offsets. */
class ColorTransform {
    int mode;
    int redScale, greenScale, blueScale, alphaScale;
    int redOffset, greenOffset, blueOffset, alphaOffset;
}
