// Test helper: writes movie bytes in the SWF tag layout (uncompressed "FWS") for the player's parsers.
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class MovieWriter {
    /**
     * Codes used by the helpers. Any other code can be passed straight to tag() or define().
     */
    public static final int END = 0, SHOW_FRAME = 1, DEFINE_SHAPE = 2, SET_BACKGROUND_COLOR = 9, DEFINE_TEXT = 11,
            DO_ACTION = 12, DEFINE_SHAPE2 = 22, PLACE_OBJECT2 = 26, REMOVE_OBJECT2 = 28, DEFINE_SHAPE3 = 32,
            DEFINE_BUTTON2 = 34, DEFINE_EDIT_TEXT = 37, DEFINE_SPRITE = 39, FRAME_LABEL = 43;

    private final Body out = new Body();
    private final int countPos; // offset of the UI16 frame count, -1 for a tags-only timeline
    /**
     * Counts showFrame calls. bytes() writes the count into the file header, and sprite() into the
     * DefineSprite tag.
     */
    private int frames;

    public MovieWriter(int version, int widthPx, int heightPx, float frameRate) {
        // The stage rectangle is in twips, 20 per pixel, and the frame rate is 8.8 fixed point, so
        // 1 fps is 256 and 30 fps is 7680.
        out.u8('F').u8('W').u8('S').u8(version).u32(0) // file length, patched in bytes()
                .rect(0, widthPx * 20, 0, heightPx * 20).u16(Math.round(frameRate * 256));
        // Writes the frame count as 0 for now, because frames are only known after the showFrame
        // calls; bytes() patches it at countPos.
        countPos = out.size();
        out.u16(0);
    }

    /** A tags-only timeline, for sprite(). */
    public MovieWriter() { countPos = -1; }

    public int frames() { return frames; }

    /**
     * The short header is code << 6 | length. Lengths of 63 and above use 0x3F plus a 32-bit
     * length, so a 100-byte body writes code << 6 | 63 and then 100.
     */
    public MovieWriter tag(int code, byte[] body) {
        if (body.length >= 0x3F) out.u16(code << 6 | 0x3F).u32(body.length);
        else out.u16(code << 6 | body.length);
        out.append(body);
        return this;
    }

    /**
     * tag() with the arguments swapped, so a prebuilt body comes first.
     */
    public MovieWriter define(byte[] tagBody, int code) { return tag(code, tagBody); }

    /**
     * Counts the frame, then writes an empty ShowFrame tag.
     */
    public MovieWriter showFrame() { frames++; return tag(SHOW_FRAME, new byte[0]); }

    public MovieWriter background(int rgb) { return tag(SET_BACKGROUND_COLOR, new Body().rgb(rgb).bytes()); }

    public MovieWriter place(int depth, int id) { return place(depth, id, null, null, null, 0); }

    /** PlaceObject2 with a character; matrix = {a,b,c,d,tx,ty}, cxform = {mult RGBA, add RGBA} (either may be null). */
    public MovieWriter place(int depth, int id, int[] matrix, int[][] cxform, String name, int clipDepth) {
        // Flags: 0x02 has character, 0x04 matrix, 0x08 colour transform, 0x20 name and 0x40 clip
        // depth. The optional fields follow depth and id in that order.
        int flags = 0x02 | (matrix != null ? 0x04 : 0) | (cxform != null ? 0x08 : 0)
                | (name != null ? 0x20 : 0) | (clipDepth != 0 ? 0x40 : 0);
        Body b = new Body().u8(flags).u16(depth).u16(id);
        placeFields(b, matrix, cxform);
        if (name != null) b.string(name);
        if (clipDepth != 0) b.u16(clipDepth);
        return tag(PLACE_OBJECT2, b.bytes());
    }

    /** PlaceObject2 with the move flag and no character. */
    public MovieWriter move(int depth, int[] matrix, int[][] cxform) {
        // 0x01 alters the character already at depth, so no id is written.
        int flags = 0x01 | (matrix != null ? 0x04 : 0) | (cxform != null ? 0x08 : 0);
        return tag(PLACE_OBJECT2, placeFields(new Body().u8(flags).u16(depth), matrix, cxform).bytes());
    }

    /**
     * The matrix comes before the colour transform, as the PlaceObject2 layout requires.
     */
    private static Body placeFields(Body b, int[] m, int[][] cx) {
        if (m != null) b.matrix(m[0], m[1], m[2], m[3], m[4], m[5]);
        if (cx != null) b.cxform(cx[0], cx[1]);
        return b;
    }

    public MovieWriter remove(int depth) { return tag(REMOVE_OBJECT2, new Body().u16(depth).bytes()); }

    /** The code is written as given (include the trailing ActionEnd 0 byte). */
    public MovieWriter doAction(byte[] code) { return tag(DO_ACTION, code); }

    public MovieWriter label(String name) { return tag(FRAME_LABEL, new Body().string(name).bytes()); }

    /**
     * The body is the nested timeline's frame count followed by its tags and End. The frames field
     * is read directly, since a tags-only writer has no header to patch.
     */
    public MovieWriter sprite(int id, MovieWriter timeline) {
        return tag(DEFINE_SPRITE, new Body().u16(id).u16(timeline.frames).append(timeline.bytes()).bytes());
    }

    /** The file (or, for a tags-only timeline, its tags) followed by End; may be called repeatedly. */
    public byte[] bytes() {
        // Builds on a copy, so repeated calls never append End to out itself.
        byte[] b = new Body().append(out.bytes()).u16(END).bytes();
        if (countPos >= 0) {
            // Patches the total length little-endian at offset 4, then the frame count at
            // countPos, low byte first.
            for (int i = 0; i < 4; i++) b[4 + i] = (byte) (b.length >>> 8 * i);
            b[countPos] = (byte) frames;
            b[countPos + 1] = (byte) (frames >>> 8);
        }
        return b;
    }

    /** Minimal signed bit count holding every value (0 when all are 0). */
    static int sbitsFor(int... values) {
        int n = 0;
        // Counts the magnitude bits plus a sign bit, using ~v for negatives. So 5 needs 4 bits, 1
        // needs 2, -1 needs 1 and -2 needs 2.
        for (int v : values) if (v != 0) n = Math.max(n, 33 - Integer.numberOfLeadingZeros(v < 0 ? ~v : v));
        return n;
    }

    /** Byte/bit body builder; bits are MSB first, byte-sized writes align first. */
    public static final class Body {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        /**
         * acc holds the bits not yet making a byte and accBits how many, 0..7.
         */
        private int acc, accBits;

        public Body bits(int value, int n) {
            for (int i = n - 1; i >= 0; i--) {
                // The unsigned shift takes the low n bits of the two's complement, so negative
                // values write correctly and sbits can share this method.
                acc = acc << 1 | (value >>> i & 1);
                if (++accBits == 8) { buf.write(acc); acc = accBits = 0; }
            }
            return this;
        }
        public Body sbits(int value, int n) { return bits(value, n); }
        /**
         * Pads with zero bits to the next byte boundary and does nothing when already aligned.
         */
        public Body align() { if (accBits > 0) bits(0, 8 - accBits); return this; }

        public Body u8(int v) { align(); buf.write(v); return this; }
        /**
         * Little-endian, so 0x1234 writes 0x34 then 0x12. buf.write keeps only the low 8 bits of
         * each byte.
         */
        public Body u16(int v) { return u8(v).u8(v >>> 8); }
        public Body s16(int v) { return u16(v); }
        public Body u32(int v) { return u16(v).u16(v >>> 16); }
        /**
         * 8.8 fixed point, rounded, so 1.5 becomes 384.
         */
        public Body fixed8(float v) { return s16(Math.round(v * 256)); }
        public Body fixed(float v) { return u32(Math.round(v * 65536)); }
        /**
         * Writes R, G and B from 0xRRGGBB or ARGB; any alpha byte is ignored here.
         */
        public Body rgb(int rgb) { return u8(rgb >>> 16).u8(rgb >>> 8).u8(rgb); }
        /**
         * Alpha goes last in RGBA, taken from the top byte of the ARGB int.
         */
        public Body rgba(int argb) { return rgb(argb).u8(argb >>> 24); }
        public Body string(String s) { return append(s.getBytes(StandardCharsets.UTF_8)).u8(0); }
        public Body append(byte[] b) { align(); buf.writeBytes(b); return this; }
        public int size() { return buf.size(); }
        public byte[] bytes() { align(); return buf.toByteArray(); }

        public Body rect(int xMin, int xMax, int yMin, int yMax) {
            // One bit count for all four fields, stored in 5 bits. A 100 x 80 stage is 0..2000 x
            // 0..1600 twips, and 2000 needs 12 signed bits.
            int n = sbitsFor(xMin, xMax, yMin, yMax);
            align();
            return bits(n, 5).sbits(xMin, n).sbits(xMax, n).sbits(yMin, n).sbits(yMax, n).align();
        }

        /** a,d scale and b,c rotate/skew in 16.16; tx,ty in twips. */
        public Body matrix(int a, int b, int c, int d, int tx, int ty) {
            align();
            // Scale is written only when not the identity 0x10000, and rotate/skew only when
            // nonzero. Translation is always written, with 0 bits when both values are 0.
            if (a != 0x10000 || d != 0x10000) { int n = sbitsFor(a, d); bits(1, 1).bits(n, 5).sbits(a, n).sbits(d, n); }
            else bits(0, 1);
            if (b != 0 || c != 0) { int n = sbitsFor(b, c); bits(1, 1).bits(n, 5).sbits(b, n).sbits(c, n); }
            else bits(0, 1);
            int n = sbitsFor(tx, ty);
            return bits(n, 5).sbits(tx, n).sbits(ty, n).align();
        }

        /** CXFORMWITHALPHA: mult (8.8, 256 = 1) and add, RGB or RGBA each, either may be null. */
        public Body cxform(int[] mult, int[] add) {
            // Three-entry arrays are completed with the identity alpha, 256 for multiply and 0 for
            // add.
            int[] m = mult == null ? null : rgba4(mult, 256), o = add == null ? null : rgba4(add, 0);
            // Both term sets share one bit count, the larger of the two, stored in 4 bits.
            int n = Math.max(m == null ? 0 : sbitsFor(m), o == null ? 0 : sbitsFor(o));
            align();
            bits(o != null ? 1 : 0, 1).bits(m != null ? 1 : 0, 1).bits(n, 4); // HasAddTerms, HasMultTerms
            if (m != null) for (int v : m) sbits(v, n);
            if (o != null) for (int v : o) sbits(v, n);
            return align();
        }

        private static int[] rgba4(int[] v, int alpha) {
            return v.length >= 4 ? v : new int[] {v[0], v[1], v[2], alpha};
        }

        /**
         * Versions 3 and above store RGBA, earlier ones RGB.
         */
        Body color(int argb, int version) { return version >= 3 ? rgba(argb) : rgb(argb); }
    }

    /** DefineShape (version 1), DefineShape2 (2) or DefineShape3 (3) body: id, bounds, SHAPEWITHSTYLE. */
    public static byte[] shape(int id, int version, Shape s) {
        Body b = new Body().u16(id);
        // By default the bounds are the path extent grown by half the widest line on every side.
        int[] r = s.bounds != null ? s.bounds
                : new int[] {s.xMin - s.pad, s.xMax + s.pad, s.yMin - s.pad, s.yMax + s.pad};
        // With no points xMin is still MAX_VALUE, above xMax, so an all-zero rectangle is written
        // instead.
        if (s.xMin > s.xMax && s.bounds == null) r = new int[4];
        b.rect(r[0], r[1], r[2], r[3]);
        styleCount(b, s.fills.size(), version);
        for (Style f : s.fills) f.write(b, version);
        styleCount(b, s.lines.size(), version);
        for (Style l : s.lines) l.write(b, version);
        // Index widths are the bit lengths of the style counts, so 1 fill takes 1 bit and 3 fills
        // take 2, and no styles take 0 bits.
        int fillBits = 32 - Integer.numberOfLeadingZeros(s.fills.size());
        int lineBits = 32 - Integer.numberOfLeadingZeros(s.lines.size());
        b.align();
        b.bits(fillBits, 4).bits(lineBits, 4);
        // Turns any pending style change into a record, such as a fill0 set after the last edge,
        // so it is written before the end record.
        s.flush();
        for (Rec rec : s.records) rec.write(b, fillBits, lineBits);
        return b.bits(0, 6).bytes(); // end record: type 0, no flags
    }

    /** DefineFont2 with layout: one glyph shape (fill style 1) and advance per character, 1024 em. */
    public static byte[] font(int id, String chars, Shape[] glyphs, int[] advances, int ascent, int descent, int leading) {
        // The offset table has one 16-bit entry per glyph plus the code-table offset, so the first
        // glyph starts 2n + 2 bytes from the table's start.
        int n = chars.length(), offset = 2 * n + 2;
        Body table = new Body(), shapes = new Body();
        for (Shape s : glyphs) {
            table.u16(offset + shapes.size());
            // Each glyph shape declares 1 fill bit and 0 line bits, and its records are written
            // with those widths.
            Body g = new Body().bits(1, 4).bits(0, 4);
            s.flush();
            for (Rec rec : s.records) rec.write(g, 1, 0);
            shapes.append(g.bits(0, 6).bytes());
        }
        // Flags 0x80 mark layout data, followed by language 0, the one-character name f, the glyph
        // count, the offset table, the code-table offset and the glyph shapes.
        Body b = new Body().u16(id).u8(0x80).u8(0).u8(1).u8('f').u16(n).append(table.bytes()).u16(offset + shapes.size()).append(shapes.bytes());
        // Each code is one byte, the low byte of the char.
        for (int i = 0; i < n; i++) b.u8(chars.charAt(i));
        b.s16(ascent).s16(descent).s16(leading);
        for (int a : advances) b.s16(a);
        // One empty bounds rectangle per glyph, then a kerning count of 0.
        for (int i = 0; i < n; i++) b.rect(0, 0, 0, 0);
        return b.u16(0).bytes();
    }

    /** DefineText (version 1, RGB) or DefineText2 (2, RGBA): one run of glyphs of a font at (x, y). */
    public static byte[] text(int id, int version, int fontId, int height, int argb, int x, int y, int[] glyphs, int[] advances) {
        // Fixed bounds of 0..4000 twips and an identity matrix, then glyph indexes in 8 bits and
        // advances in 16.
        Body b = new Body().u16(id).rect(0, 4000, 0, 4000).matrix(65536, 0, 0, 65536, 0, 0).u8(8).u8(16);
        // Style flags 0x8f say that font, colour and both offsets follow. Version 1 writes the
        // colour as RGB, later versions as RGBA.
        b.u8(0x8f).u16(fontId).color(argb, version == 1 ? 1 : 3).s16(x).s16(y).u16(height).u8(glyphs.length);
        // Each glyph entry is its index followed by its advance. After the run, alignment and a 0
        // byte end the text records.
        for (int i = 0; i < glyphs.length; i++) b.bits(glyphs[i], 8).sbits(advances[i], 16);
        return b.align().u8(0).bytes();
    }

    /** DefineEditText with a font and colour: flags as in the tag (0x40 word wrap, 0x10 password, 0x800 border...). */
    public static byte[] editText(int id, int xMin, int xMax, int yMin, int yMax, int flags, int fontId, int height, int argb, String variable, String text) {
        // 0x01 and 0x04 announce the font and colour fields that are always written below, and
        // 0x80 announces the initial text when one is given.
        flags |= 0x05 | (text != null ? 0x80 : 0);
        Body b = new Body().u16(id).rect(xMin, xMax, yMin, yMax).u16(flags).u16(fontId).u16(height).rgba(argb).string(variable);
        return (text != null ? b.string(text) : b).bytes();
    }

    /**
     * DefineButton2: records {state flags (1 up, 2 over, 4 down, 8 hit), character, depth} at the
     * identity, then one condition-action block per condition mask.
     */
    public static byte[] button(int id, int[][] records, int[] conditions, byte[][] actions) {
        Body recs = new Body();
        for (int[] r : records)
            recs.u8(r[0]).u16(r[1]).u16(r[2]).matrix(65536, 0, 0, 65536, 0, 0).cxform(null, null);
        // After flags 0, the action offset counts from its own field: its 2 bytes, the records and
        // their 0 end byte. It is 0 when there are no conditions.
        Body b = new Body().u16(id).u8(0).u16(conditions.length == 0 ? 0 : 2 + recs.size() + 1).append(recs.bytes()).u8(0);
        for (int i = 0; i < conditions.length; i++)
            b.u16(i == conditions.length - 1 ? 0 : 4 + actions[i].length).u16(conditions[i]).append(actions[i]);
        return b.bytes();
    }

    private static void styleCount(Body b, int n, int version) {
        // Counts below 255 take one byte, and 255 escapes to a 16-bit count, allowed from
        // DefineShape2 on.
        if (n < 0xFF) b.u8(n);
        else if (version >= 2) b.u8(0xFF).u16(n);
        else throw new IllegalArgumentException("DefineShape holds at most 254 styles");
    }

    private interface Style { void write(Body b, int version); }
    private interface Rec { void write(Body b, int fillBits, int lineBits); }

    /** Styles (1-based indexes in the order added) and path records with absolute twip coordinates. */
    public static final class Shape {
        /**
         * Styles and records are stored as lambdas and run only inside shape(), which passes the
         * version and index widths known at that point.
         */
        final List<Style> fills = new ArrayList<>(), lines = new ArrayList<>();
        final List<Rec> records = new ArrayList<>();
        int[] bounds;
        /**
         * The extent of every point seen, starting inverted so the first point sets it.
         */
        int xMin = Integer.MAX_VALUE, yMin = Integer.MAX_VALUE, xMax = Integer.MIN_VALUE, yMax = Integer.MIN_VALUE;
        /**
         * pad is half the widest line, rounded up. penX and penY track the pen because edges are
         * stored as deltas from it.
         */
        int pad, penX, penY;
        // pending style change: flags 0x01 move, 0x02 fill0, 0x04 fill1, 0x08 line style
        int changeFlags, moveX, moveY, fill0, fill1, lineStyle;

        /**
         * Solid fill type 0, with the colour written in the shape version's format.
         */
        public Shape solid(int argb) { fills.add((b, v) -> b.u8(0x00).color(argb, v)); return this; }

        public Shape linear(int[] ratios, int[] argbs, int a, int b, int c, int d, int tx, int ty) {
            return gradient(0x10, ratios, argbs, a, b, c, d, tx, ty);
        }

        public Shape radial(int[] ratios, int[] argbs, int a, int b, int c, int d, int tx, int ty) {
            return gradient(0x12, ratios, argbs, a, b, c, d, tx, ty);
        }

        private Shape gradient(int type, int[] ratios, int[] argbs, int a, int b, int c, int d, int tx, int ty) {
            fills.add((o, v) -> {
                o.u8(type).matrix(a, b, c, d, tx, ty).u8(ratios.length);
                for (int i = 0; i < ratios.length; i++) o.u8(ratios[i]).color(argbs[i], v);
            });
            return this;
        }

        /** type 0x40 repeating, 0x41 clipped, 0x42/0x43 the same without smoothing. */
        public Shape bitmap(int type, int bitmapId, int a, int b, int c, int d, int tx, int ty) {
            fills.add((o, v) -> o.u8(type).u16(bitmapId).matrix(a, b, c, d, tx, ty));
            return this;
        }

        public Shape line(int widthTwips, int argb) {
            lines.add((b, v) -> b.u16(widthTwips).color(argb, v));
            // A 60-twip line pads the bounds by 30 twips.
            pad = Math.max(pad, (widthTwips + 1) / 2);
            return this;
        }

        /** Overrides the computed bounds (path extent plus half the widest line). */
        public Shape bounds(int xMin, int xMax, int yMin, int yMax) { bounds = new int[] {xMin, xMax, yMin, yMax}; return this; }

        /**
         * Only records a pending change, which becomes a style-change record at the next edge or
         * flush.
         */
        public Shape move(int x, int y) { changeFlags |= 0x01; moveX = penX = x; moveY = penY = y; grow(x, y); return this; }
        public Shape fill0(int index) { changeFlags |= 0x02; fill0 = index; return this; }
        public Shape fill1(int index) { changeFlags |= 0x04; fill1 = index; return this; }
        public Shape lineStyle(int index) { changeFlags |= 0x08; lineStyle = index; return this; }

        public Shape lineTo(int x, int y) {
            flush();
            // Deltas are fixed when the edge is added, from the pen position at that moment.
            int dx = x - penX, dy = y - penY;
            records.add((b, fb, lb) -> {
                // At least 2 bits, since the field holds NumBits - 2 in 4 bits. A diagonal writes
                // both deltas, a straight line one delta after a vertical flag.
                int n = Math.max(2, sbitsFor(dx, dy));
                b.bits(1, 1).bits(1, 1).bits(n - 2, 4); // edge, straight, NumBits - 2
                if (dx != 0 && dy != 0) b.bits(1, 1).sbits(dx, n).sbits(dy, n);
                else if (dx == 0) b.bits(0, 1).bits(1, 1).sbits(dy, n); // vertical
                else b.bits(0, 1).bits(0, 1).sbits(dx, n); // horizontal
            });
            penX = x; penY = y; grow(x, y);
            return this;
        }

        public Shape curveTo(int cx, int cy, int x, int y) {
            flush();
            // Deltas go from the pen to the control point, then from the control point to the
            // anchor. Bounds include the control point, so they can reach past the curve.
            int cdx = cx - penX, cdy = cy - penY, adx = x - cx, ady = y - cy;
            records.add((b, fb, lb) -> {
                int n = Math.max(2, sbitsFor(cdx, cdy, adx, ady));
                b.bits(1, 1).bits(0, 1).bits(n - 2, 4).sbits(cdx, n).sbits(cdy, n).sbits(adx, n).sbits(ady, n);
            });
            penX = x; penY = y; grow(cx, cy); grow(x, y);
            return this;
        }

        void flush() {
            if (changeFlags == 0) return;
            // Copies the pending values into locals, so later calls that change them leave this
            // record as it is.
            int f = changeFlags, mx = moveX, my = moveY, f0 = fill0, f1 = fill1, ls = lineStyle;
            records.add((b, fb, lb) -> {
                b.bits(0, 1).bits(f, 5); // type 0, NewStyles LineStyle FillStyle1 FillStyle0 MoveTo
                // Move coordinates are absolute, unlike edge deltas.
                if ((f & 0x01) != 0) { int n = sbitsFor(mx, my); b.bits(n, 5).sbits(mx, n).sbits(my, n); }
                if ((f & 0x02) != 0) b.bits(f0, fb);
                if ((f & 0x04) != 0) b.bits(f1, fb);
                if ((f & 0x08) != 0) b.bits(ls, lb);
            });
            // Clears the pending change so the next flush does not write it again.
            changeFlags = 0;
        }

        private void grow(int x, int y) {
            xMin = Math.min(xMin, x); xMax = Math.max(xMax, x);
            yMin = Math.min(yMin, y); yMax = Math.max(yMax, y);
        }
    }
}
