import java.util.Arrays;

/**
 * Renders a clip's 3D drawing into an image the size of the stage (image, 7-bit alpha), which
 * the clip's layer lays over the 2D frame. The camera is at the clip's origin looking along +z;
 * a point (x, y, z) shows 256 y / z pixels right of it and 256 x / z below it (times the clip's
 * scale): x is the row axis.
 */
class Renderer {
    blaze3d player;
    /** The stage area the image covers, in device sub-pixels. */
    Rect bounds = new Rect();
    /** The clip's transform to device sub-pixels (set by its layer). */
    Matrix matrix;
    Mipmap image;
    RenderState state = new RenderState();
    SpanSorter sorter = new SpanSorter();
    float[] screen;
    /** The sub-pixels of each partly covered pixel drawn so far. */
    int[] masks;

    Renderer(blaze3d player) {
        this.player = player;
    }

    /** Draws the frame of the drawing: transform, texture coordinates, depth sort, rasterizing. */
    void render(Geometry drawing, boolean changed) {
        int w = player.frameBuffer.width, h = player.frameBuffer.height;
        if (image == null || image.width != w || image.height != h) {
            image = new Mipmap(new int[w * h], w, h);
            state.colorBuffer = image.pixels;
            state.depthBuffer = new float[w * h];
            // normalData and edgeDepths share one array of two floats per pixel.
            state.normalData = state.edgeDepths = new float[2 * w * h];
            // The bitsets round up: a 100x100 image needs (10000 + 31) / 32 = 313 ints.
            state.writtenPixels = new int[(w * h + 31) / 32];
            state.edgePixels = new int[(w * h + 31) / 32];
            masks = new int[w * h];
            // x is the row axis, so maxX is the height and maxY the width. The row stride maxZ
            // equals the width.
            state.maxX = h;
            state.maxY = w;
            state.maxZ = w;
            // Bounds are in quarter-pixel units: a 100x50 stage gives (0, 0, 400, 200).
            bounds = new Rect(0, 0, w << 2, h << 2);
        }
        Arrays.fill(image.pixels, 0);
        Arrays.fill(state.depthBuffer, 0);
        Arrays.fill(state.writtenPixels, 0);
        Arrays.fill(state.edgePixels, 0);
        Arrays.fill(masks, 0);
        RenderState.stamp++;
        drawing.update();
        MeshModel model = drawing.model;
        if (model.vertexBuffer == null)
            return;
        float scale = 256f * Matrix.hypotenuse(matrix.a, matrix.b) / 13107;
        state.viewScaleX = state.viewScaleY = scale;
        // The matrix translation is in quarter pixels; the offsets are in pixels.
        state.viewOffsetX = matrix.e / 4f;
        state.viewOffsetY = matrix.f / 4f;
        float[] v = drawing.vertices;
        if (screen == null || screen.length != v.length)
            screen = new float[v.length];
        float near = Float.MAX_VALUE, far = 0;
        for (int i = 0; i < v.length; i += 3) {
            float z = v[i + 2];
            // A vertex's x goes to the row, so it takes the vertical offset from f. Its y takes
            // the horizontal offset from e.
            screen[i] = v[i] * scale / z + state.viewOffsetY;
            screen[i + 1] = v[i + 1] * scale / z + state.viewOffsetX;
            screen[i + 2] = z;
            near = Math.min(near, z);
            far = Math.max(far, z);
        }
        sorter.setRange(near, far);
        int[] indices = model.indexBuffer.indices;
        for (int s = 0; s < model.setCount; s++) {
            SpriteBatch surface = model.setRefs[s];
            if (surface == null || surface.shader == null)
                continue;
            MeshPartitioner set = model.triangleSets[s];
            surface.computeStamp();
            surface.computeTexCoords(drawing, set, model.texCoords[s]);
            int span = sorter.addSpan(drawing, screen, indices, model.texCoords[s], surface.shader, set);
            for (int i = 0; i < set.groupCount; i++) {
                // Each triangle takes 9 index slots. The first three hold float offsets of its
                // corners in the vertex array, so + 2 reads z.
                int base = 9 * set.groupMembers[i];
                // The sort key is the mean z of the three corners.
                float z = (v[indices[base] + 2] + v[indices[base + 1] + 2] + v[indices[base + 2] + 2]) / 3;
                sorter.addEntry(base, z, span, 0, false, i);
            }
            surface.shader.bindState(state);
        }
        sorter.flush(this);
    }

    /**
     * A partly covered pixel: its colour, scaled by its coverage (weight, 0 to 256), and the 4x4
     * mask of the sub-pixels it covers, which then show its colour (laid over by alpha/255). The
     * pixel's alpha is the part of it covered so far. Nothing is drawn behind a nearer pixel.
     */
    void emit(int pixel, float depth, int weight, int argb, int mask, MultiChannelTriangleRasterizer from) {
        emit(pixel, depth, weight, 255, argb >> 16 & 0xff, argb >> 8 & 0xff, argb & 0xff, mask, from);
    }

    void emit(int pixel, float depth, int weight, int alpha, int red, int green, int blue, int mask, MultiChannelTriangleRasterizer from) {
        if (depth < state.depthBuffer[pixel] || weight <= 0)
            return;
        int old = state.colorBuffer[pixel];
        // A pixel with no mask but a full alpha of 0x7f counts as all 16 sub-pixels covered, so
        // new coverage blends with it.
        int had = masks[pixel] != 0 || (old >>> 24 & 0x7f) != 0x7f ? masks[pixel] : 0xffff;
        int kept = Integer.bitCount(had & ~mask), added = Integer.bitCount(mask), all = Integer.bitCount(had | mask);
        masks[pixel] = had | mask;
        int color = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int was = old >> shift & 0xff;
            // The colour arrives scaled by weight, and dividing restores it. Example: red 64 at
            // weight 128 gives 128.
            int part = (shift == 16 ? red : shift == 8 ? green : blue) * 256 / weight;
            part = was + (Math.min(255, part) - was) * alpha / 255;
            // Old and new are averaged by sub-pixel count. Example: was 100 on 12 kept, part 200
            // on 4 added, all 16, gives 125.
            color |= (was * kept + part * added) / all << shift;
        }
        // Alpha is 7-bit coverage: 16 sub-pixels give 127 and 8 give 63.
        state.colorBuffer[pixel] = all * 127 / 16 << 24 | color;
    }

    /** dst with src laid over it; src has its alpha in bits 24 to 30. */
    static int blend(int dst, int src) {
        // Bits 24 to 30 become an even alpha of 2 to 256, so an alpha of 127 replaces dst
        // entirely.
        int alpha = (src >>> 23 & 0xfe) + 2;
        int inverse = 256 - alpha;
        return (src & 0xff00) * alpha + (dst & 0xff00) * inverse >> 8 & 0xff00
            | (src & 0xff00ff) * alpha + (dst & 0xff00ff) * inverse >> 8 & 0xff00ff;
    }
}
