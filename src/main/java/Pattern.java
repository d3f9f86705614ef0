/**
 * A font (the layout of DefineFont2): glyph shapes in units of a 1024 em square, the glyph of
 * each character code, and with layout data the advances, ascent, descent and leading.
 */
class Pattern extends Resource {
    int unitsPerEm = 1024;
    int glyphCount;
    /** The glyph of each character code, -1 for none. */
    int[] glyphIndex = new int[0];
    int[] advance;
    int ascent, descent;
    /** The leading: the space between lines. */
    int leading;
    /** Where each glyph's shape starts in data, and the glyphs' records once read. */
    int[] offsets;
    int[][] glyphs;

    Pattern() {
        kind = 3;
    }

    int read(DataSource in) {
        size = in.readUI16();
        int flags = in.readUI8();
        // This byte is read past and not kept.
        in.readUI8();
        int nameLength = in.readUI8();
        in.position += nameLength;
        glyphCount = in.readUI16();
        // Keeps the whole buffer, because glyph shapes are read from it later at their offsets.
        data = in.data;
        offsets = new int[glyphCount];
        glyphs = new int[glyphCount][];
        int table = in.position;
        // Flag 8 makes each offset 32 bits, otherwise 16. Offsets count from the start of the
        // table.
        boolean wide = (flags & 8) != 0;
        for (int i = 0; i < glyphCount; i++)
            offsets[i] = table + (wide ? in.readS32() : in.readUI16());
        // One more offset after the glyph entries gives where the character codes start.
        in.position = table + (wide ? in.readS32() : in.readUI16());
        int[] codes = new int[glyphCount];
        int maxCode = 0;
        for (int i = 0; i < glyphCount; i++) {
            // Flag 4 makes each code 16 bits, otherwise 8.
            codes[i] = (flags & 4) != 0 ? in.readUI16() : in.readUI8();
            maxCode = Math.max(maxCode, codes[i]);
        }
        // The array covers codes up to the largest one only, and a repeated code maps to the later
        // glyph.
        glyphIndex = new int[maxCode + 1];
        java.util.Arrays.fill(glyphIndex, -1);
        for (int i = 0; i < glyphCount; i++)
            glyphIndex[codes[i]] = i;
        if ((flags & 0x80) != 0) {
            ascent = in.readSI16();
            descent = in.readSI16();
            leading = in.readSI16();
            advance = new int[glyphCount];
            for (int i = 0; i < glyphCount; i++)
                advance[i] = in.readSI16();
        }
        return size;
    }

    /** The shape records of a glyph, read with the rasterizer that draws it. */
    int[] glyphAt(int index, ShapeRasterizer r) {
        // Each glyph is parsed once, on first use. This replaces the rasterizer's bitReader and
        // records.
        if (glyphs[index] == null) {
            SwfBitReader in = new SwfBitReader();
            in.setData(data, offsets[index]);
            r.bitReader = in;
            r.records = null;
            r.readRecords();
            glyphs[index] = r.records;
        }
        return glyphs[index];
    }
}
