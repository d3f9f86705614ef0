/** Renders a clip's 3D drawing into an image ([3d-render] fills it in). */
class Renderer {
    Rect bounds = new Rect();
    Matrix matrix;
    Mipmap image;

    void render(Geometry drawing, boolean changed) {
    }

    /** dst with src laid over it; src has its alpha in bits 24 to 30. */
    static int blend(int dst, int src) {
        int alpha = (src >>> 23 & 0xfe) + 2;
        int inverse = 256 - alpha;
        return (src & 0xff00) * alpha + (dst & 0xff00) * inverse >> 8 & 0xff00
            | (src & 0xff00ff) * alpha + (dst & 0xff00ff) * inverse >> 8 & 0xff00ff;
    }
}
