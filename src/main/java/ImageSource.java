/**
 * Where a Mipmap's pixels come from: an image in the program's compressed format (data from
 * offset), with an optional alpha stream (altData from altOffset), decoded on first use.
 */
abstract class ImageSource {
    byte[] data, altData;
    int offset, altOffset;

    abstract void decodeImage(Mipmap mipmap);

    /**
     * Decodes the pixels as 8-bit ARGB: a grey image becomes opaque grey, an alpha stream's 7 bits
     * are widened to 8, and the image is marked translucent (loaded) when it has one. An image
     * that cannot be decoded is a transparent pixel.
     */
    void request(Mipmap mipmap) {
        decodeImage(mipmap);
        // Only an image with an alpha stream is marked loaded here; the fallback below always
        // marks it.
        mipmap.loaded = altData != null;
        if (mipmap.pixels == null) {
            mipmap.width = mipmap.height = 1;
            mipmap.load();
            mipmap.loaded = true;
            return;
        }
        int[] pixels = mipmap.pixels;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // With an alpha stream, the 7-bit alpha in bits 24-30 gains bit 30 as its low bit, so
            // 0x7F becomes 0xFF. Without one, a zero top byte means grey: 0x80 becomes 0xFF808080.
            pixels[i] = altData != null ? p & 0xffffff | (p >>> 23 & 0xfe | p >>> 30 & 1) << 24
                : (p & 0xff000000) == 0 ? 0xff000000 | (p & 0xff) * 0x010101 : p;
        }
    }

    void dispose() {
        data = altData = null;
    }
}
