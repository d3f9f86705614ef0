/**
 * Decodes a text record into glyph outlines and draws them with the inherited shape rasterizer.
 * read takes the record size and bounds, then keeps the buffer and the offset where glyph data
 * starts, so read must come before buildEdges. buildEdges re-reads from that offset, walking style
 * records that can change font, colour, pen position and height. Each glyph is drawn by loading
 * its outline records and replaying them under the pen matrix combined with the text and global
 * matrices.
 */
public class FrameDecoder extends ShapeRasterizer {

    int textVersion;

    FrameDecoder(int textVersion) {
        super(textVersion == 1 ? 1 : 3);
        kind = 14;
        drawing = true;
        this.textVersion = textVersion;
        fillStyles = new GradientPaint[2];
    }

    int read(DataSource src) {
        size = src.readUI16();
        bounds = src.readRect();

        data = src.data;
        ((Resource) this).version = src.position;

        return size;
    }

    void buildEdges(PlayerState state) {
        SwfBitReader reader = new SwfBitReader();
        reader.setData(data, ((Resource) this).version);

        Matrix matrix = reader.readMatrix();
        matrix = Matrix.concat(matrix, state.globalMatrix);

        Matrix glyphMatrix = new Matrix();
        Pattern font = null;

        int glyphBits = reader.readUI8();
        int advanceBits = reader.readUI8();

        int flags;

        // A zero flag byte ends the records. Flag 8 selects a font, 4 a colour, and 1 and 2 the x
        // and y offsets. The fields are read in stream order, so reordering these blocks would
        // misread the data.
        while ((flags = reader.data[reader.position++]&0xff) != 0) {
            if ((flags&8) != 0)
                font = (Pattern) context.lookup(reader.readUI16());

            if ((flags&4) != 0) {
                GradientPaint paint = new GradientPaint(reader.readRgb(version));
                paint.nonZeroWinding = true;
                state.fills.addElement(paint);

                if (state.colorTransform != null)
                    state.colorTransform.recolorSolid(paint);

                fillStyles[1] = paint;
            }

            if ((flags&1) != 0) {
                glyphMatrix.e = reader.readSI16();
            }

            if ((flags&2) != 0) {
                glyphMatrix.f = reader.readSI16();
            }

            if ((flags&8) != 0) {
                // The scale is 65536 times the height over the font's units per em; for example,
                // height 512 in a 1024-unit font gives 32768.
                glyphMatrix.d = glyphMatrix.a = 65536*reader.readUI16()/font.unitsPerEm;
            }

            int i = 0;
            int glyphCount = reader.readUI8();
            reader.alignToByte();

            int checkGlyphs = (ScriptObject.unsafeFlag != 0) ? 0 : 1;

            while (true) {
                if (checkGlyphs != 0) {
                    if (i >= glyphCount) break;
                    checkGlyphs = 0;
                    continue;
                }

                int index = reader.readBits(glyphBits);

                if (font != null) {
                    records = font.glyphAt(index, this);
                    // draw the glyph at the pen position

                    resetState(state, Matrix.concat(glyphMatrix, matrix));

                    playRecords();
                }

                // The advance moves the pen even when no font is set, so positions keep
                // accumulating across glyphs.
                glyphMatrix.e += reader.readSignedBits(advanceBits);
                i++;
                checkGlyphs = 1;
            }
        }
    }
}
