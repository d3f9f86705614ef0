/** Renders a clip's 3D drawing into an image ([3d-render] fills it in). */
class Renderer {
    Rect bounds = new Rect();
    Matrix matrix;
    Mipmap image;

    void render(Geometry drawing, boolean changed) {
    }

    /** A partly covered pixel: its colour (7-bit alpha), weight and 16-bit coverage mask. */
    void emit(int pixel, float depth, int weight, int argb, int mask, MultiChannelTriangleRasterizer from) {
    }

    void emit(int pixel, float depth, int weight, int alpha, int red, int green, int blue, int mask, MultiChannelTriangleRasterizer from) {
    }

    /** dst with src laid over it; src has its alpha in bits 24 to 30. */
    static int blend(int dst, int src) {
        int alpha = (src >>> 23 & 0xfe) + 2;
        int inverse = 256 - alpha;
        return (src & 0xff00) * alpha + (dst & 0xff00) * inverse >> 8 & 0xff00
            | (src & 0xff00ff) * alpha + (dst & 0xff00ff) * inverse >> 8 & 0xff00ff;
    }
}
