public class FrameDecoder extends ShapeRasterizer {

    int mode;

    FrameDecoder(int m) {
        super(m == 1 ? 1 : 3);
        kind = 14;
        drawing = true;
        mode = m;
        fillStyles = new GradientPaint[2];
    }

    int priority(DataSource src) {
        size = src.readUI16();
        bounds = src.readRect();

        data = ((SwfBitReader) src).data;
        ((Resource) this).version = src.position;

        return size;
    }

    void startFrame(PlayerState state) {
        SwfBitReader f = new SwfBitReader();
        f.setData(data, ((Resource) this).version);

        Matrix matrix = f.readMatrix();
        matrix = Matrix.concat(matrix, state.globalMatrix);

        Matrix b = new Matrix();
        Pattern tile = null;

        int patternLength = f.readUI8();
        int length = f.readUI8();

        int flags;

        while ((flags = f.data[f.position++]&0xff) != 0) {
            if ((flags&8) != 0)
                tile = (Pattern) context.lookup(f.readUI16());

            if ((flags&4) != 0) {
                GradientPaint paint = new GradientPaint(f.readRgb(version));
                paint.dirty = true;
                state.fills.addElement(paint);

                if (state.colorTransform != null)
                    state.colorTransform.recolorSolid(paint);

                fillStyles[1] = paint;
            }

            if ((flags&1) != 0) {
                b.e = f.readSI16();
            }

            if ((flags&2) != 0) {
                b.f = f.readSI16();
            }

            if ((flags&8) != 0) {
                b.d = b.a = 65536*f.readUI16()/tile.unitsPerEm;
            }

            int i = 0;
            int r = f.readUI8();
            f.alignToByte();

            int j = (ScriptObject.unsafeFlag != 0) ? 0 : 1;

            while (true) {
                if (j != 0) {
                    if (i >= r) break;
                    j = 0;
                    continue;
                }

                int index = f.readBits(patternLength);

                if (tile != null) {
                    records = tile.glyphAt(index, this);
                    // switch fill to custom paint and tile with translated coordinates

                    resetState(state, Matrix.concat(b, matrix));

                    playRecords();
                }

                b.e += f.readSignedBits(length);
                i++;
                j = 1;
            }
        }
    }
}
