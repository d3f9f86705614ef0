/*
 * Rasterizes indexed triangle lists in software. Each triangle is clipped against the near plane,
 * culled by winding and given a span filler. It is then drawn either as one x-sorted triangle or
 * as a perspective-corrected grid of smaller triangles, through the subclass hooks drawTriangle,
 * drawLine and drawSpans, with the corners, pixel bounds and a 1/depth plane left in fields.
 * Before drawing, each texture layer is prepared once: edge marks, a distance field in chosen
 * bits, and for layer 2 a gradient map with min/max mip levels. Clipping writes into the caller's
 * screen and coordinate arrays and restores them afterwards, using static scratch arrays shared by
 * every instance.
 */
import java.util.Hashtable;

/**
 * A software triangle renderer with near-plane clipping and perspective subdivision.
 */
public abstract class SoftwareRasterizer {

    String label;
    protected SpriteBatch surface; // the surface whose texture layers are drawn

    /**
     * buildMipmaps truncates this to int and uses it as a factor over 256, so with 255 a red or
     * green step of 40 becomes 40 * 255 >> 8 = 39 before the log lookup.
     */
    float intensity = 255.0F; // scale for the edge contrast written into the alpha bits
    boolean hidden = false;
    boolean unlit = false; // if true, triangles are never subdivided
    boolean cullBackFace = true; // if true, skip back-facing triangles

    /**
     * Reset to -1 at the start of each renderTriangles call.
     */
    protected int renderMode;
    Geometry geometry;

    // texture layers; layer 2 is turned into a bump map
    protected Mipmap[] levels;

    /**
     * Both texel arrays are dropped by resetCache, which release also calls.
     */
    protected int[] lightTexels;
    protected int[] envTexels;

    protected int lightWidth = 0, lightHeight = 0;
    protected int clipRight = 0, maskHeight = 0;
    protected int maskWidth = 0;

    boolean dirty = false;

    // current triangle vertices
    protected float depthA, depthB, depthC;
    protected float xA, xB, xC;
    protected float yA, yB, yC;
    /**
     * Reciprocals of depthA to depthC: computed from the depths in the plain path, read from the
     * fourth float of a quadBuffer slot in the subdivision path.
     */
    protected float invDepthA, invDepthB, invDepthC;

    // rounded pixel coordinates of the current triangle
    protected int pixelXA, pixelXB, pixelXC;
    /**
     * pixelYA to pixelYC hold floor(y) of each corner; pixelXA to pixelXC hold floor(x) + 1,
     * clamped to 0..maxX as each path allows.
     */
    protected int pixelYA, pixelYB, pixelYC;

    int[] baseTexels;
    int[] maskTexels;
    int baseWidth = 0, baseHeight = 0;

    /**
     * renderTriangles reads this once per call to choose a span filler: 1 can switch to the tinted
     * filler, 2 can reach the lit filler, and 0 never uses a filler.
     */
    int getPassType() {
        return 0;
    }

    SoftwareRasterizer() {}

    /**
     * Set only by bindState; clipTriangle reads its view scale and offset to project near-plane
     * crossings onto the screen.
     */
    RenderState properties;

    /**
     * These references alias the arrays of the RenderState given to bindState; release drops
     * depthBuffer, writtenPixels and colorBuffer but leaves normals and the edge arrays.
     */
    protected float[] depthBuffer;
    protected float[] normals;

    protected int[] colorBuffer;
    protected int[] writtenPixels;

    int[] edgePixels;
    float[] edgeDepths;

    /**
     * Replaced by the argument of each renderTriangles call.
     */
    Renderer renderer;

    /**
     * Copied from RenderState in bindState; maxX and maxY bound the columns and rows the plain
     * path accepts, and pixelXB and pixelXC are clamped to maxX.
     */
    protected int maxX, maxY, maxZ;
    boolean enabled = false;

    float[] unitNormalsX, unitNormalsY, edgeOffsets;

    // per-vertex values of the current triangle
    float[] vertexY = new float[3];
    /**
     * Indexed by corner 0-2 in the triangle's own order; clipTriangle overwrites clipped corners
     * with crossing points, and the grid builder reads corner, nextCorner and prevCorner from
     * these arrays.
     */
    float[] vertexX = new float[3];
    float[] vertexDepth = new float[3];
    float[] vertexInvDepth = new float[3];

    // screen-space gradients of 1/depth over the current triangle
    protected float dudx, dudy, dvdx, dvdy, dzdx, dzdy, zBase;

    /**
     * Each triangle is a record of nine ints starting at triangles[n]: three vertex offsets into
     * screen and view (x, y, depth at +0, +1, +2), three offsets of the first coordinate pair and
     * three of the second pair into texCoords.
     */
    protected int[] indexMap;
    /**
     * Second-pair coordinate offsets of the drawn triangle's corners; during subdivision they hold
     * sideBuffers slot bases plus 2 instead.
     */
    protected int idxA, idxB, idxC;
    /**
     * First-pair coordinate offsets of the drawn triangle's corners, or sideBuffers slot bases
     * during subdivision.
     */
    protected int offA, offB, offC;
    int[] scratchSlots = new int[3];

    char[] faceFlagsA; // face flags looked up for layer 1
    char[] faceFlagsB; // face flags looked up for layer 2
    /**
     * Both masks are reset to 0xff at the start of each renderTriangles call, so only the low byte
     * of a face flag is read.
     */
    char maskA; // bitmask applied to faceFlagsA
    char maskB; // bitmask applied to faceFlagsB

    /**
     * Static, so it is shared by every instance; renderTriangles sets it for each triangle, to
     * null when no filler applies.
     */
    static TextureSampler activeSpanFiller; // currently active span filler
    /**
     * Both fillers are created and retained once, on the first renderTriangles call of any
     * instance.
     */
    static LitTextureSpan texturedFiller;
    static TintedTextureSpan flatFiller;

    static int gridSize = 8;
    /**
     * 82 vertices: the grid uses at most 1 + 8 * 9 = 73, since rows and columns are each capped at
     * 8.
     */
    static int gridVertices = (gridSize + 1) * (gridSize + 1) + 1;

    /**
     * computeDistanceField fills this on its first call; buildMipmaps reads it as well.
     */
    static int[] logTable = new int[256];
    static boolean logTablePending = true;

    /**
     * Grid vertex v occupies floats 4v to 4v + 3; vertex 0 is corner 0 of the triangle and rows of
     * columns + 1 vertices follow it.
     */
    static float[] quadBuffer = new float[gridVertices * 4]; // (y, x, depth, 1/depth) per grid vertex

    // interpolated texture coordinates of the subdivision grid, one buffer per coordinate set
    static float[] sideBufferA = new float[gridVertices * 6];
    /**
     * Indexed with the same stride of 4 as quadBuffer: floats 0-1 of a slot hold the first
     * coordinate pair, floats 2-3 the second pair.
     */
    static float[] sideBufferB = new float[gridVertices * 6];
    static float[] sideBufferC = new float[gridVertices * 6];

    /**
     * Filled with sideBufferA to sideBufferC on the first renderTriangles call and passed to
     * prepareTriangle before a subdivided triangle is drawn.
     */
    static float[][] sideBuffers = new float[3][];

    static boolean setupPending = true;

    static Hashtable pixelCache = new Hashtable(30000, 0.5F);

    /**
     * Bind this rasterizer to a texture surface.
     */
    void attach(SpriteBatch batch) {
        // levels is the same array as batch.mipmaps, so the ready flags set while preparing layers
        // land on the batch's own Mipmap objects.
        this.surface = batch;
        levels = batch.mipmaps;
    }

    /**
     * Rasterize a single triangle from screen-space vertex coordinates.
     */
    abstract void drawTriangle(float y0, float x0, float y1, float x1, float y2, float x2);

    /**
     * edge is the position 0-2 of the grid triangle's edge, not the number of the original edge;
     * the endpoints are the original corners, y before x.
     */
    abstract void drawLine(int edge, float y0, float x0, float y1, float x1);

    /**
     * Empty in this class; renderTriangles calls it for each drawn triangle, with the set 1
     * coordinates or the set 2 ones when set 1 is absent, after idxA to idxC have been set.
     */
    void computeBumpBasis(float[] coords, float y0, float x0, float y1, float x1, float y2, float x2) {}

    /**
     * Bit 1 gates edge marking on layer 0, bit 2 the edge marks and distance field of layer 1, and
     * bit 4 the bump processing of layer 2 in prepareLevels.
     */
    int getFlags() {
        return 7; // all features active
    }

    // prepares the texture layers once: edge marking, bump map and mip levels
    protected void prepareLevels(Mipmap[] layers) {
        // Layers 0, 1 and 3 are prepared first. The checks below use the ready flag that this
        // may leave false, so edge marking runs only on layers not already done.
        if (layers[0] != null && !layers[0].ready) {
            // Layers 0, 1 and 3 each get eight mip levels here; layer 2 gets its levels from
            // buildMipmaps below instead.
            layers[0].generateLevels(8);
        }
        if (layers[1] != null && !layers[1].ready) {
            layers[1].generateLevels(8);
        }
        if (layers[3] != null && !layers[3].ready) {
            layers[3].generateLevels(8);
        }

        int flags = getFlags();

        // ready is set before the work, so a layer is processed at most once even if a later
        // step fails.
        if (layers[0] != null && !layers[0].ready) {
            Mipmap layer = layers[0];
            layer.ready = true;
            if ((flags & 1) != 0) {
                // Threshold 12 gives a limit of 144 >> 3 = 18 on the weighted squared difference;
                // with red weight 2, a red step of 3 scores 36 and marks both pixels, while a step
                // of 2 scores 16 and does not.
                markEdges(layer, 12, 4, 2, 4, 1);
            }
        }

        if (layers[1] != null && !layers[1].ready) {
            layers[1].ready = true;
            if ((flags & 2) != 0) {
                // Threshold 200 with these weights gives a limit of 40000 >> 3 = 5000, so only
                // large colour steps mark layer 1; the distance field then fills bits 24-30, the
                // seven bits below the mark.
                markEdges(layers[1], 200, 4, 2, 4, 1);
                layers[1].clearAlpha();
                computeDistanceField(layers[1], 7, 24);
            }
        }

        // supportsPass(2) is false in this class, so layer 2 is turned into a bump map only by a
        // subclass that overrides it.
        if (supportsPass(2) && layers[2] != null && !layers[2].ready) {
            layers[2].ready = true;
            if ((flags & 4) != 0) {
                Mipmap layer = layers[2];
                // The base level is the pixel array itself, so buildNormalMap writes its gradients
                // straight into layer 2's pixels.
                layer.levels[0] = layers[2].pixels;
                buildNormalMap(layer, 1);
                buildMipmaps(layer, 8);
                // 0x8fffff00 keeps bit 31, bits 24-27 where buildMipmaps stored its log, and the
                // red and green gradients; it clears bits 28-30 and the blue byte that held the
                // height.
                applyMask(layer, 0x8fffff00);
                // Only red and green count here, with weight 1 and a limit of 225 >> 3 = 28: a
                // gradient step of 6 scores 36 and marks, a step of 5 scores 25 and does not.
                markEdges(layer, 15, 0, 1, 1, 0);
                layer.clearAlpha();
                // This time the distance field takes bits 0-6, in the blue byte that applyMask
                // cleared.
                computeDistanceField(layer, 7, 0);
            }
        }
    }

    /**
     * Returns false for every pass type in this class; prepareLevels asks it about pass 2 before
     * building the layer 2 bump map.
     */
    boolean supportsPass(int type) {
        return false;
    }


    /**
     * renderTriangles stops the whole call when this returns false; it is called with texCoords
     * before plain triangles and with sideBuffers before subdivided ones.
     */
    protected boolean prepareTriangle(float[][] uvs) {
        return true;
    }

    /**
     * Only the key doubleSided is handled: a value that truncates to 0 (0.5 included) turns
     * back-face culling on, any other value turns it off. Any other key returns false and changes
     * nothing.
     */
    synchronized boolean setProperty(String key, float value, String textValue, Object extra) {
        if (key.equals("doubleSided")) {
            if ((int) value == 0) {
                this.cullBackFace = true;
            } else {
                this.cullBackFace = false;
            }
            return true;
        } else {
            return false;
        }
    }

    // assign properties object to the shared states
    void bindState(RenderState properties) {
        // A null state leaves every previously bound buffer and limit in place.
        if (properties == null) {
            return;
        }
        this.properties = properties;
        // The arrays are shared, not copied, so what subclasses draw lands in the RenderState's
        // own buffers.
        depthBuffer = properties.depthBuffer;
        normals = properties.normalData;
        writtenPixels = properties.writtenPixels;
        colorBuffer = properties.colorBuffer;
        edgePixels = properties.edgePixels;
        edgeDepths = properties.edgeDepths;
        // The limits are copied as values, so a later change in the RenderState takes effect only
        // after another bindState call.
        maxX = properties.maxX;
        maxY = properties.maxY;
        maxZ = properties.maxZ;
    }

    // scratch state for near-plane clipping
    private static float[] savedX = new float[3];
    /**
     * All clip state is static, so one set serves every instance; the saved arrays must survive
     * until renderTriangles restores the triangle, which for a split is two iterations later.
     */
    private static float[] savedY = new float[3];
    private static float[] savedDepth = new float[3];
    private static float[][] savedUs = new float[3][3];
    private static float[][] workUs = new float[3][3];
    private static float[][] savedU2s = new float[3][3];
    private static float[][] savedVs = new float[3][3];
    private static float[][] workVs = new float[3][3];
    private static float[][] savedV2s = new float[3][3];
    private static float[][] workU2s = new float[3][3];
    private static float[][] clipUs = new float[3][3];
    private static float[][] clipU2s = new float[3][3];
    private static float[][] workV2s = new float[3][3];
    private static float[][] clipVs = new float[3][3];
    private static float[][] clipV2s = new float[3][3];
    private static float[] viewX = new float[3];
    private static float[] viewY = new float[3];
    /**
     * Slot e holds the point where edge e (corner e to corner e + 1, wrapping 2 to 0) crosses the
     * near plane, or a copy of corner e when that edge does not cross.
     */
    private static float[] crossingDepth = new float[3];
    private static float[] crossingY = new float[3];
    private static float[] crossingX = new float[3];
    private static int vertexA = 0;
    private static int vertexB = 0;
    private static int vertexC = 0;
    private static int texA = 0;
    private static int texB = 0;
    private static int texC = 0;
    private static int tex2A = 0;
    private static int tex2B = 0;
    private static int tex2C = 0;
    private static boolean splitDone = true; // false while the second half of a split triangle is pending
    /**
     * Set by renderTriangles just before clipTriangle: true for each corner whose view depth is
     * below RenderState.nearPlane.
     */
    private static boolean[] behindNear = new boolean[3];
    /**
     * For a one-corner clip, splitVertex is the clipped corner and splitPrev and splitNext are the
     * corners before and after it; for clipMask 2 they are 1, 0 and 2.
     */
    private static int splitVertex = 0;
    private static int splitNext = 0;
    private static int splitPrev = 0;
    /**
     * Loop increment of renderTriangles: set to 0 by a one-corner split so that the same index is
     * visited again for the other half, then back to 1.
     */
    private static int step = 1;
    int reservedA = 0;
    int reservedB = 0;
    static int renderCalls = 0;

    /**
     * Saves the triangle's vertices and texture coordinates, replaces the clipped corners with
     * near-plane crossing points in the vertex arrays, and leaves the work arrays ready for the
     * write-back in renderTriangles. The saved copies in savedX, savedY, savedDepth, savedUs,
     * savedVs, savedU2s and savedV2s are what the restore step puts back.
     */
    private void clipTriangle(int clippedCount, int clipMask, float[] screen, float[] view, float[][] texCoords) {
        // Saved from screen, so the restore step writes back exactly the values that were there
        // before clipping.
        savedX[0] = screen[vertexA];
        savedX[1] = screen[vertexB];
        savedX[2] = screen[vertexC];
        savedY[0] = screen[vertexA + 1];
        savedY[1] = screen[vertexB + 1];
        savedY[2] = screen[vertexC + 1];
        savedDepth[0] = screen[vertexA + 2];
        savedDepth[1] = screen[vertexB + 2];
        savedDepth[2] = screen[vertexC + 2];
        float[] baseCoords = texCoords[0];
        // Set 0 carries only the first coordinate pair; sets 1 and 2 also carry the second pair at
        // tex2A to tex2C.
        if (baseCoords != null) {
            float[] savedU = savedUs[0];
            float[] savedV = savedVs[0];
            float[] workU = workUs[0];
            float[] workV = workVs[0];
            workU[0] = savedU[0] = baseCoords[texA];
            workV[0] = savedV[0] = baseCoords[texA + 1];
            workU[1] = savedU[1] = baseCoords[texB];
            workV[1] = savedV[1] = baseCoords[texB + 1];
            workU[2] = savedU[2] = baseCoords[texC];
            workV[2] = savedV[2] = baseCoords[texC + 1];
        }

        for (int set = 1; set < 3; set++) {
            float[] coords = texCoords[set];
            if (coords != null) {
                float[] savedU = savedUs[set];
                float[] savedV = savedVs[set];
                float[] workU = workUs[set];
                float[] workV = workVs[set];
                workU[0] = savedU[0] = coords[texA];
                workV[0] = savedV[0] = coords[texA + 1];
                workU[1] = savedU[1] = coords[texB];
                workV[1] = savedV[1] = coords[texB + 1];
                workU[2] = savedU[2] = coords[texC];
                workV[2] = savedV[2] = coords[texC + 1];
                float[] savedU2 = savedU2s[set];
                float[] savedV2 = savedV2s[set];
                float[] workU2 = workU2s[set];
                float[] workV2 = workV2s[set];
                workU2[0] = savedU2[0] = coords[tex2A];
                workV2[0] = savedV2[0] = coords[tex2A + 1];
                workU2[1] = savedU2[1] = coords[tex2B];
                workV2[1] = savedV2[1] = coords[tex2B + 1];
                workU2[2] = savedU2[2] = coords[tex2C];
                workV2[2] = savedV2[2] = coords[tex2C + 1];
            }
        }

        // The crossing is interpolated in view space, where x, y and depth change linearly along
        // the edge, and it is projected afterwards.
        viewX[0] = view[vertexA];
        viewX[1] = view[vertexB];
        viewX[2] = view[vertexC];
        viewY[0] = view[vertexA + 1];
        viewY[1] = view[vertexB + 1];
        viewY[2] = view[vertexC + 1];

        for (int edge = 0; edge < 3; edge++) {
            int next = edge == 2 ? 0 : edge + 1;
            // True only when exactly one end of the edge is behind the plane.
            if (behindNear[edge] ^ behindNear[next]) {
                // the edge crosses the near plane: interpolate the crossing point
                float ratio = (RenderState.nearPlane - vertexDepth[edge]) / (vertexDepth[next] - vertexDepth[edge]);
                crossingY[edge] = viewY[edge] + ratio * (viewY[next] - viewY[edge]);
                crossingX[edge] = viewX[edge] + ratio * (viewX[next] - viewX[edge]);
                crossingDepth[edge] = RenderState.nearPlane;
                // Dividing by nearPlane is the perspective divide at the crossing's depth; the
                // scale and offset from properties then map it to screen units.
                crossingY[edge] = crossingY[edge] * properties.viewScaleX / RenderState.nearPlane + properties.viewOffsetX;
                crossingX[edge] = crossingX[edge] * properties.viewScaleY / RenderState.nearPlane + properties.viewOffsetY;
                if (texCoords[0] != null) {
                    float[] savedU = savedUs[0];
                    float[] savedV = savedVs[0];
                    float[] clipU = clipUs[0];
                    float[] clipV = clipVs[0];
                    // Texture coordinates use the same ratio, so they too are interpolated
                    // linearly in view space along the edge.
                    clipU[edge] = savedU[edge] + ratio * (savedU[next] - savedU[edge]);
                    clipV[edge] = savedV[edge] + ratio * (savedV[next] - savedV[edge]);
                }

                for (int set = 1; set < 3; set++) {
                    if (texCoords[set] != null) {
                        float[] savedU = savedUs[set];
                        float[] savedV = savedVs[set];
                        float[] clipU = clipUs[set];
                        float[] clipV = clipVs[set];
                        clipU[edge] = savedU[edge] + ratio * (savedU[next] - savedU[edge]);
                        clipV[edge] = savedV[edge] + ratio * (savedV[next] - savedV[edge]);
                        float[] savedU2 = savedU2s[set];
                        float[] savedV2 = savedV2s[set];
                        float[] clipU2 = clipU2s[set];
                        float[] clipV2 = clipV2s[set];
                        clipU2[edge] = savedU2[edge] + ratio * (savedU2[next] - savedU2[edge]);
                        clipV2[edge] = savedV2[edge] + ratio * (savedV2[next] - savedV2[edge]);
                    }
                }
            } else {
                // Non-crossing slots copy corner e so every slot is defined; the code below only
                // reads slots of edges that do cross.
                crossingY[edge] = vertexY[edge];
                crossingX[edge] = vertexX[edge];
                crossingDepth[edge] = vertexDepth[edge];
                if (texCoords[0] != null) {
                    clipUs[0][edge] = workUs[0][edge];
                    clipVs[0][edge] = workVs[0][edge];
                }

                for (int set = 1; set < 3; set++) {
                    if (texCoords[set] != null) {
                        clipUs[set][edge] = workUs[set][edge];
                        clipVs[set][edge] = workVs[set][edge];
                        clipU2s[set][edge] = workU2s[set][edge];
                        clipV2s[set][edge] = workV2s[set][edge];
                    }
                }
            }
        }

        // The clipped corner and its two crossings leave a quad with the two kept corners, drawn
        // as two triangles. This call prepares the first: splitVertex moves to the crossing of its
        // outgoing edge, splitPrev to the crossing of the edge into the clipped corner, and
        // splitNext stays.
        if (clippedCount == 1) {
            // one vertex behind the near plane: the triangle is split in two
            splitDone = false;
            // step 0 keeps renderTriangles on the same index, and splitDone false makes that next
            // pass build the second half and delay the restore.
            step = 0;
            switch (clipMask) {
                case 1:
                    splitVertex = 0;
                    break;
                case 2:
                    splitVertex = 1;
                    break;
                case 4:
                    splitVertex = 2;
                    break;
                default:
                    break;
            }

            // splitNext is the remaining index because the three indices sum to 3; for splitVertex
            // 0, splitPrev is 2 and splitNext is 1.
            splitPrev = splitVertex == 0 ? 2 : splitVertex - 1;
            splitNext = 3 - (splitVertex + splitPrev);
            vertexY[splitVertex] = crossingY[splitVertex];
            vertexX[splitVertex] = crossingX[splitVertex];
            vertexDepth[splitVertex] = RenderState.nearPlane;
            vertexY[splitPrev] = crossingY[splitPrev];
            vertexX[splitPrev] = crossingX[splitPrev];
            vertexDepth[splitPrev] = RenderState.nearPlane;
            workUs[0][splitVertex] = clipUs[0][splitVertex];
            workVs[0][splitVertex] = clipVs[0][splitVertex];
            workUs[0][splitPrev] = clipUs[0][splitPrev];
            workVs[0][splitPrev] = clipVs[0][splitPrev];

            for (int set = 1; set < 3; set++) {
                workUs[set][splitVertex] = clipUs[set][splitVertex];
                workVs[set][splitVertex] = clipVs[set][splitVertex];
                workUs[set][splitPrev] = clipUs[set][splitPrev];
                workVs[set][splitPrev] = clipVs[set][splitPrev];
                workU2s[set][splitVertex] = clipU2s[set][splitVertex];
                workV2s[set][splitVertex] = clipV2s[set][splitVertex];
                workU2s[set][splitPrev] = clipU2s[set][splitPrev];
                workV2s[set][splitPrev] = clipV2s[set][splitPrev];
            }
            return;
        }

        // clipMask 3, 5 or 6 names the two clipped corners; first is the clipped corner whose
        // successor is also clipped, so prev is the kept corner. For mask 5 (corners 0 and 2)
        // first is 2, second is 0 and prev is 1.
        int first = 0;
        switch (clipMask) {
            case 3:
                first = 0;
                break;
            case 5:
                first = 2;
                break;
            case 6:
                first = 1;
                break;
            default:
                break;
        }

        int second = first == 2 ? 0 : first + 1;
        int prev = first == 0 ? 2 : first - 1;
        // first takes the crossing on edge prev to first, and second the crossing on edge second
        // to prev, leaving one triangle between the kept corner and the two crossings.
        vertexY[first] = crossingY[prev];
        vertexX[first] = crossingX[prev];
        vertexDepth[first] = RenderState.nearPlane;
        vertexY[second] = crossingY[second];
        vertexX[second] = crossingX[second];
        vertexDepth[second] = RenderState.nearPlane;
        workUs[0][first] = clipUs[0][prev];
        workVs[0][first] = clipVs[0][prev];
        workUs[0][second] = clipUs[0][second];
        workVs[0][second] = clipVs[0][second];

        for (int set = 1; set < 3; set++) {
            workUs[set][first] = clipUs[set][prev];
            workVs[set][first] = clipVs[set][prev];
            workUs[set][second] = clipUs[set][second];
            workVs[set][second] = clipVs[set][second];
            workU2s[set][first] = clipU2s[set][prev];
            workV2s[set][first] = clipV2s[set][prev];
            workU2s[set][second] = clipU2s[set][second];
            workV2s[set][second] = clipV2s[set][second];
        }
    }

    /**
     * triangles holds count record starts into map and faceIds one face id per entry; screen and
     * view are indexed by vertex offsets and texCoords by coordinate offsets. The clipped corners
     * are written into screen and texCoords for drawing and put back once the clipped triangle has
     * been drawn.
     */
    void renderTriangles(int[] triangles, int count, float[] screen, float[] view,
                         int[] map, float[][] texCoords, Renderer renderer, int spanMode,
                         MeshPartitioner flagSource, int[] faceIds) {
        // counts calls of this method
        renderCalls++;
        // A filler is rebound only when its boundStamp differs from this value, so for each stamp
        // it is bound to the first rasterizer that uses it.
        int stamp = RenderState.stamp;
        // One-time static setup shared by every instance.
        if (setupPending) {
            setupPending = false;
            sideBuffers[0] = sideBufferA;
            sideBuffers[1] = sideBufferB;
            sideBuffers[2] = sideBufferC;
            flatFiller = new TintedTextureSpan();
            texturedFiller = new LitTextureSpan();
            flatFiller.retain();
            texturedFiller.retain();
        }

        this.renderer = renderer;
        boolean prepared = false;
        this.indexMap = map;
        this.renderMode = -1;
        this.prepareLevels(this.levels);
        // When a lookup gives null, the flags for that layer stay 0 below.
        this.faceFlagsA = flagSource.findName(this.levels[1]);
        this.faceFlagsB = flagSource.findName(this.levels[2]);
        this.maskA = '\u00ff';
        this.maskB = '\u00ff';
        int passType = this.getPassType();
        // Split state is reset at the start of each call.
        splitDone = true;
        step = 1;
        boolean restorePending = false;
        boolean writeBack = false;

        for (int n = 0; n < count; n += step) {
            // The restore runs at the top of the next iteration, after the clipped triangle has
            // been drawn, and waits while a split's second half is pending; triangles[n - 1] is
            // the clipped entry because a split keeps n unchanged until both halves are done.
            if (restorePending && splitDone) {
                // put back the vertex data that clipping overwrote
                restorePending = false;
                int previous = triangles[n - 1];
                vertexA = indexMap[previous];
                vertexB = indexMap[previous + 1];
                vertexC = indexMap[previous + 2];
                texA = indexMap[previous + 3];
                texB = indexMap[previous + 4];
                texC = indexMap[previous + 5];
                tex2A = indexMap[previous + 6];
                tex2B = indexMap[previous + 7];
                tex2C = indexMap[previous + 8];
                screen[vertexA] = savedX[0];
                screen[vertexB] = savedX[1];
                screen[vertexC] = savedX[2];
                screen[vertexA + 1] = savedY[0];
                screen[vertexB + 1] = savedY[1];
                screen[vertexC + 1] = savedY[2];
                screen[vertexA + 2] = savedDepth[0];
                screen[vertexB + 2] = savedDepth[1];
                screen[vertexC + 2] = savedDepth[2];
                float[] baseCoords = texCoords[0];
                if (baseCoords != null) {
                    float[] savedU = savedUs[0];
                    float[] savedV = savedVs[0];
                    baseCoords[texA] = savedU[0];
                    baseCoords[texA + 1] = savedV[0];
                    baseCoords[texB] = savedU[1];
                    baseCoords[texB + 1] = savedV[1];
                    baseCoords[texC] = savedU[2];
                    baseCoords[texC + 1] = savedV[2];
                }

                for (int set = 1; set < 3; set++) {
                    float[] coords = texCoords[set];
                    if (coords != null) {
                        float[] savedU = savedUs[set];
                        float[] savedV = savedVs[set];
                        coords[texA] = savedU[0];
                        coords[texA + 1] = savedV[0];
                        coords[texB] = savedU[1];
                        coords[texB + 1] = savedV[1];
                        coords[texC] = savedU[2];
                        coords[texC + 1] = savedV[2];
                        float[] savedU2 = savedU2s[set];
                        float[] savedV2 = savedV2s[set];
                        coords[tex2A] = savedU2[0];
                        coords[tex2A + 1] = savedV2[0];
                        coords[tex2B] = savedU2[1];
                        coords[tex2B + 1] = savedV2[1];
                        coords[tex2C] = savedU2[2];
                        coords[tex2C + 1] = savedV2[2];
                    }
                }
            }

            int faceId = faceIds[n];
            int tri = triangles[n];
            vertexA = indexMap[tri];
            vertexB = indexMap[tri + 1];
            vertexC = indexMap[tri + 2];
            texA = indexMap[tri + 3];
            texB = indexMap[tri + 4];
            texC = indexMap[tri + 5];
            tex2A = indexMap[tri + 6];
            tex2B = indexMap[tri + 7];
            tex2C = indexMap[tri + 8];
            // Second half of the split quad: splitVertex takes the crossing on the edge from
            // splitPrev, and splitPrev and splitNext go back to their saved positions. Set 0
            // coordinates are taken from its saved pair without a null check.
            if (!splitDone) {
                // second half of a triangle split at the near plane
                step = 1;
                splitDone = true;
                writeBack = true;
                // This equals splitPrev, so crossingY[prev] is the crossing on the edge into the
                // clipped corner.
                int prev = splitVertex == 0 ? 2 : splitVertex - 1;
                vertexY[splitVertex] = crossingY[prev];
                vertexX[splitVertex] = crossingX[prev];
                vertexDepth[splitVertex] = RenderState.nearPlane;
                vertexY[splitPrev] = savedY[splitPrev];
                vertexX[splitPrev] = savedX[splitPrev];
                vertexDepth[splitPrev] = savedDepth[splitPrev];
                vertexY[splitNext] = savedY[splitNext];
                vertexX[splitNext] = savedX[splitNext];
                vertexDepth[splitNext] = savedDepth[splitNext];
                float[] savedU = savedUs[0];
                float[] savedV = savedVs[0];
                float[] workU = workUs[0];
                float[] workV = workVs[0];
                workU[splitVertex] = clipUs[0][prev];
                workV[splitVertex] = clipVs[0][prev];
                workU[splitPrev] = savedU[splitPrev];
                workV[splitPrev] = savedV[splitPrev];
                workU[splitNext] = savedU[splitNext];
                workV[splitNext] = savedV[splitNext];

                for (int set = 1; set < 3; set++) {
                    float[] setSavedU = savedUs[set];
                    float[] setSavedV = savedVs[set];
                    float[] setWorkU = workUs[set];
                    float[] setWorkV = workVs[set];
                    setWorkU[splitVertex] = clipUs[set][prev];
                    setWorkV[splitVertex] = clipVs[set][prev];
                    setWorkU[splitPrev] = setSavedU[splitPrev];
                    setWorkV[splitPrev] = setSavedV[splitPrev];
                    setWorkU[splitNext] = setSavedU[splitNext];
                    setWorkV[splitNext] = setSavedV[splitNext];
                    float[] savedU2 = savedU2s[set];
                    float[] savedV2 = savedV2s[set];
                    float[] workU2 = workU2s[set];
                    float[] workV2 = workV2s[set];
                    workU2[splitVertex] = clipU2s[set][prev];
                    workV2[splitVertex] = clipV2s[set][prev];
                    workU2[splitPrev] = savedU2[splitPrev];
                    workV2[splitPrev] = savedV2[splitPrev];
                    workU2[splitNext] = savedU2[splitNext];
                    workV2[splitNext] = savedV2[splitNext];
                }
            } else {
                // x and y come from screen but depth from view; the near-plane tests below compare
                // these view depths.
                vertexX[0] = xA = screen[vertexA];
                vertexY[0] = yA = screen[vertexA + 1];
                vertexDepth[0] = depthA = view[vertexA + 2];
                vertexX[1] = xB = screen[vertexB];
                vertexY[1] = yB = screen[vertexB + 1];
                vertexDepth[1] = depthB = view[vertexB + 2];
                vertexX[2] = xC = screen[vertexC];
                vertexY[2] = yC = screen[vertexC + 1];
                vertexDepth[2] = depthC = view[vertexC + 2];
                // Bit i marks corner i as behind the near plane. With the near plane at 1, depths
                // 0.5, 2 and 3 give mask 1 and count 1, a split; depths 0.5, 0.5 and 3 give mask 3
                // and one smaller triangle.
                int clipMask = 0;
                int clippedCount = 0;
                if (depthA < RenderState.nearPlane) {
                    clipMask |= 1;
                    behindNear[0] = true;
                    clippedCount++;
                } else {
                    behindNear[0] = false;
                }

                if (depthB < RenderState.nearPlane) {
                    clipMask |= 2;
                    behindNear[1] = true;
                    clippedCount++;
                } else {
                    behindNear[1] = false;
                }

                if (depthC < RenderState.nearPlane) {
                    clipMask |= 4;
                    behindNear[2] = true;
                    clippedCount++;
                } else {
                    behindNear[2] = false;
                }

                if (clippedCount > 0) {
                    // A triangle wholly behind the plane is dropped without touching the shared
                    // arrays, so no restore is scheduled for it.
                    if (clippedCount == 3) {
                        continue;
                    }

                    // writeBack publishes the clipped corners for this iteration; restorePending
                    // undoes them once the triangle has been drawn.
                    restorePending = true;
                    writeBack = true;
                    this.clipTriangle(clippedCount, clipMask, screen, view, texCoords);
                }
            }

            // drawLine endpoints and the plain path read positions from screen through indexMap,
            // and drawSpans is handed texCoords, so the clipped triangle is written into those
            // shared arrays; depth goes into screen's third float.
            if (writeBack) {
                writeBack = false;
                screen[vertexA] = xA = vertexX[0];
                screen[vertexB] = xB = vertexX[1];
                screen[vertexC] = xC = vertexX[2];
                screen[vertexA + 1] = yA = vertexY[0];
                screen[vertexB + 1] = yB = vertexY[1];
                screen[vertexC + 1] = yC = vertexY[2];
                screen[vertexA + 2] = depthA = vertexDepth[0];
                screen[vertexB + 2] = depthB = vertexDepth[1];
                screen[vertexC + 2] = depthC = vertexDepth[2];
                float[] baseCoords = texCoords[0];
                if (baseCoords != null) {
                    float[] workU = workUs[0];
                    float[] workV = workVs[0];
                    baseCoords[texA] = workU[0];
                    baseCoords[texA + 1] = workV[0];
                    baseCoords[texB] = workU[1];
                    baseCoords[texB + 1] = workV[1];
                    baseCoords[texC] = workU[2];
                    baseCoords[texC + 1] = workV[2];
                }

                for (int set = 1; set < 3; set++) {
                    float[] coords = texCoords[set];
                    if (coords != null) {
                        float[] workU = workUs[set];
                        float[] workV = workVs[set];
                        coords[texA] = workU[0];
                        coords[texA + 1] = workV[0];
                        coords[texB] = workU[1];
                        coords[texB + 1] = workV[1];
                        coords[texC] = workU[2];
                        coords[texC + 1] = workV[2];
                        float[] workU2 = workU2s[set];
                        float[] workV2 = workV2s[set];
                        coords[tex2A] = workU2[0];
                        coords[tex2A + 1] = workV2[0];
                        coords[tex2B] = workU2[1];
                        coords[tex2B + 1] = workV2[1];
                        coords[tex2C] = workU2[2];
                        coords[tex2C + 1] = workV2[2];
                    }
                }
            }

            // Drawn when culling is off or (yC - yA)(xB - xA) is strictly greater than (yB -
            // yA)(xC - xA); with culling on, zero-area triangles are skipped too. A(0,0), B(y 0, x
            // 1), C(y 1, x 0) gives 1 > 0, so it is drawn.
            if (!this.cullBackFace || !((this.yC - this.yA) * (xB - xA) <= (yB - yA) * (xC - xA))) {
                int flagsA = 0;
                int flagsB = 0;
                if (this.faceFlagsA != null) {
                    // Flags are looked up by the entry's face id, not by its record offset.
                    flagsA = this.faceFlagsA[faceId] & this.maskA;
                }

                if (this.faceFlagsB != null) {
                    flagsB = this.faceFlagsB[faceId] & this.maskB;
                }

                // Pass type 1 with flag 0x10 on layer 2 selects the tinted filler; then, from mode
                // 2, flag 2 on layer 1 selects the lit filler. Pass type 2 can reach the lit
                // filler directly, and every other pass type draws with no filler.
                int mode = passType;
                activeSpanFiller = null;
                if (mode == 1 && (flagsB & 0x10) != 0) {
                    mode = 2;
                    activeSpanFiller = flatFiller;
                }

                if (mode == 2 && (flagsA & 2) != 0) {
                    activeSpanFiller = texturedFiller;
                    mode = 3;
                }

                if (activeSpanFiller != null && activeSpanFiller.boundStamp != stamp) {
                    activeSpanFiller.bindSource(this);
                    activeSpanFiller.boundStamp = stamp;
                }

                // vertexInvDepth mirrors these reciprocals in corner order for the distortion test
                // and the grid builder.
                this.invDepthA = 1.0F / depthA;
                this.invDepthB = 1.0F / depthB;
                this.invDepthC = 1.0F / depthC;
                vertexInvDepth[0] = this.invDepthA;
                vertexInvDepth[1] = this.invDepthB;
                vertexInvDepth[2] = this.invDepthC;
                if (activeSpanFiller != null && activeSpanFiller.isOpaque()) {
                    // An opaque filler gets one tint per triangle: layer 1 is sampled at the mean
                    // of the three set 1 coordinates, truncated and clamped to the layer's size.
                    // Coordinates summing to 30 give 30 * 0.33333 = 9.9999, which truncates to 9,
                    // not 10.
                    float[] maskCoords = texCoords[1];
                    if (maskCoords != null) {
                        float sumU;
                        float sumV;
                        // Bit 2 of persistentMask, the bit for set 1, selects the second
                        // coordinate pair; otherwise the first pair is used.
                        if ((this.surface.persistentMask & 2) == 0) {
                            offA = indexMap[tri + 3];
                            offB = indexMap[tri + 4];
                            offC = indexMap[tri + 5];
                            sumU = maskCoords[offA] + maskCoords[offB] + maskCoords[offC];
                            sumV = maskCoords[offA + 1] + maskCoords[offB + 1] + maskCoords[offC + 1];
                        } else {
                            idxA = indexMap[tri + 6];
                            idxB = indexMap[tri + 7];
                            idxC = indexMap[tri + 8];
                            sumU = maskCoords[idxA] + maskCoords[idxB] + maskCoords[idxC];
                            sumV = maskCoords[idxA + 1] + maskCoords[idxB + 1] + maskCoords[idxC + 1];
                        }

                        // sample the mask layer at the triangle centre
                        int u = (int) (sumU * 0.33333F);
                        int v = (int) (sumV * 0.33333F);
                        if (u < 0) {
                            u = 0;
                        }

                        if (v < 0) {
                            v = 0;
                        }

                        if (u >= this.levels[1].width) {
                            u = this.levels[1].width - 1;
                        }

                        if (v >= this.levels[1].height) {
                            v = this.levels[1].height - 1;
                        }

                        int tint = this.levels[1].pixels[u + v * this.levels[1].width];
                        activeSpanFiller.setTint(tint);
                    }
                }

                // Only lit triangles whose filler is null or filtered are tested for perspective
                // distortion; all others go straight to the plain path.
                if (!this.unlit && (activeSpanFiller == null || activeSpanFiller.isFiltered())) {
                    // measure how far the affine centre is from the perspective-correct centre
                    float centroidY = (this.yA + yB + this.yC) * 0.3333F;
                    float centroidX = (xA + xB + xC) * 0.3333F;
                    float meanDepth = (vertexDepth[0] + vertexDepth[1] + vertexDepth[2]) * 0.3333F;
                    // Each weight is 0.3333 * depth / meanDepth, so farther corners pull the
                    // weighted point toward them. Depths 1, 1 and 4 (mean 2) give 0.167, 0.167 and
                    // 0.667; with y values 0, 0 and 3 the centroid is 1 and the weighted point 2.
                    // Equal depths make both points the same.
                    float weightA = 0.3333F / (vertexInvDepth[0] * meanDepth);
                    float weightB = 0.3333F / (vertexInvDepth[1] * meanDepth);
                    float weightC = 0.3333F / (vertexInvDepth[2] * meanDepth);
                    float perspectiveY = weightA * vertexY[0] + weightB * vertexY[1] + weightC * vertexY[2];
                    float perspectiveX = weightA * vertexX[0] + weightB * vertexX[1] + weightC * vertexX[2];
                    float offsetY = centroidY - perspectiveY;
                    float offsetX = centroidX - perspectiveX;
                    // The squared offset is compared with 0.25, so a triangle is split when the
                    // two points lie more than half a pixel apart; the example above gives 1.
                    boolean distorted = offsetY * offsetY + offsetX * offsetX > 0.25F;
                    if (!RenderState.disableSubdivision && distorted) {
                        // For each edge, share = farther-end depth / sum of both depths, and error
                        // = |share - 0.5| * edge length in pixels. Depths 1 and 3 on a 100-pixel
                        // edge give share 0.75 and error 25.
                        float midDepthAB = (vertexDepth[0] + vertexDepth[1]) * 0.5F;
                        float shareAB = 0.5F * vertexDepth[1] / midDepthAB;
                        float dyAB = vertexY[1] - vertexY[0];
                        float dxAB = vertexX[1] - vertexX[0];
                        float errorAB = (shareAB - 0.5F) * (float) Math.sqrt(dyAB * dyAB + dxAB * dxAB);
                        if (errorAB < 0.0F) {
                            errorAB = -errorAB;
                        }
                        float midDepthBC = (vertexDepth[1] + vertexDepth[2]) * 0.5F;
                        float shareBC = 0.5F * vertexDepth[2] / midDepthBC;
                        float dyBC = vertexY[2] - vertexY[1];
                        float dxBC = vertexX[2] - vertexX[1];
                        float errorBC = (shareBC - 0.5F) * (float) Math.sqrt(dyBC * dyBC + dxBC * dxBC);
                        if (errorBC < 0.0F) {
                            errorBC = -errorBC;
                        }
                        float midDepthCA = (vertexDepth[2] + vertexDepth[0]) * 0.5F;
                        float shareCA = 0.5F * vertexDepth[0] / midDepthCA;
                        float dyCA = vertexY[0] - vertexY[2];
                        float dxCA = vertexX[0] - vertexX[2];
                        float errorCA = (shareCA - 0.5F) * (float) Math.sqrt(dyCA * dyCA + dxCA * dxCA);
                        if (errorCA < 0.0F) {
                            errorCA = -errorCA;
                        }
                        // Rows follow the larger error of the two edges leaving corner 0, and
                        // columns follow edge BC, which the rows cross. Counts are 1.5 *
                        // sqrt(error), clamped to 1..8 rows and 2..8 columns, then rounded up:
                        // error 25 gives 7.5, so 8, and error 4 gives 3.
                        float errorRows = errorAB > errorCA ? errorAB : errorCA;
                        float errorColumns = errorBC;
                        // Grid triangles read their coordinates from sideBuffers, so the subclass
                        // is prepared with those; prepared is cleared so the next plain triangle
                        // prepares again with texCoords.
                        prepareTriangle(sideBuffers);
                        prepared = false;
                        int corner = 0;
                        float columnsF = 1.5F * (float) Math.sqrt(errorColumns);
                        float rowsF = 1.5F * (float) Math.sqrt(errorRows);
                        if (columnsF < 2.0F) {
                            columnsF = 2.0F;
                        }
                        if (columnsF > 8.0F) {
                            columnsF = 8.0F;
                        }
                        int columns = (int) Math.ceil(columnsF);
                        if (rowsF < 1.0F) {
                            rowsF = 1.0F;
                        }
                        if (rowsF > 8.0F) {
                            rowsF = 8.0F;
                        }
                        int rows = (int) Math.ceil(rowsF);
                        int vertex = 0;
                        int nextCorner = corner + 1;
                        if (nextCorner == 3) {
                            nextCorner = 0;
                        }
                        int prevCorner = corner - 1;
                        if (prevCorner == -1) {
                            prevCorner = 2;
                        }
                        // Vertex 0 is the apex at corner 0, shared by every triangle of the first
                        // strip.
                        quadBuffer[vertex << 2] = vertexY[corner];
                        quadBuffer[(vertex << 2) + 1] = vertexX[corner];
                        quadBuffer[(vertex << 2) + 2] = vertexDepth[corner];
                        quadBuffer[(vertex << 2) + 3] = vertexInvDepth[corner];
                        for (int set = 0; set < 3; set++) {
                            if (texCoords[set] != null) {
                                int bit = 1 << set;
                                // A set flagged in persistentMask uses its second pair of
                                // coordinates, stored at offset 2 of each 4-float slot. Other sets
                                // use the first pair at offset 0.
                                int slot = (this.surface.persistentMask & bit) != 0 ? 2 : 0;
                                int source = (this.surface.persistentMask & bit) != 0 ? indexMap[tri + corner + 6] : indexMap[tri + corner + 3];
                                float[] side = sideBuffers[set];
                                side[vertex * 4 + slot] = texCoords[set][source];
                                side[vertex * 4 + slot + 1] = texCoords[set][source + 1];
                            }
                        }
                        vertex++;
                        // build the subdivision grid with perspective-correct interpolation
                        float rowStep = 1.0F / rowsF;
                        float columnStep = 1.0F / columnsF;
                        float rowPos = rowStep;
                        int row = 1;
                        while (row <= rows) {
                            float columnPos = 0.0F;
                            float rowWeight = rowPos;
                            if (row == rows) {
                                rowWeight = 1.0F;
                            }
                            int column = 0;
                            while (column <= columns) {
                                float columnWeight = columnPos;
                                if (column == columns) {
                                    columnWeight = 1.0F;
                                }
                                // With row weight r and column weight c the corner weights are 1 -
                                // r, r(1 - c) for nextCorner and rc for prevCorner; each row runs
                                // from edge corner-next (c = 0) to edge corner-prev (c = 1), at
                                // fraction r of the way to edge next-prev.
                                float weightPrev = rowWeight * columnWeight;
                                float weightNext = rowWeight - weightPrev;
                                float weightCorner = 1.0F - weightNext - weightPrev;
                                float gridY = vertexY[corner] * weightCorner + vertexY[nextCorner] * weightNext + vertexY[prevCorner] * weightPrev;
                                float gridX = vertexX[corner] * weightCorner + vertexX[nextCorner] * weightNext + vertexX[prevCorner] * weightPrev;
                                // Position and 1/depth are interpolated linearly in screen space;
                                // each weight times its corner's 1/depth, divided by the
                                // interpolated 1/depth, gives perspective-correct shares that sum
                                // to 1.
                                float gridInvDepth = vertexInvDepth[corner] * weightCorner + vertexInvDepth[nextCorner] * weightNext + vertexInvDepth[prevCorner] * weightPrev;
                                quadBuffer[vertex << 2] = gridY;
                                quadBuffer[(vertex << 2) + 1] = gridX;
                                quadBuffer[(vertex << 2) + 3] = gridInvDepth;
                                float gridDepth = 1.0F / gridInvDepth;
                                float shareCorner = weightCorner * vertexInvDepth[corner] * gridDepth;
                                float shareNext = weightNext * vertexInvDepth[nextCorner] * gridDepth;
                                float sharePrev = weightPrev * vertexInvDepth[prevCorner] * gridDepth;
                                // Because each depth times its reciprocal is 1, this sum equals 1
                                // / gridInvDepth up to rounding.
                                float depth = vertexDepth[corner] * shareCorner + vertexDepth[nextCorner] * shareNext + vertexDepth[prevCorner] * sharePrev;
                                quadBuffer[(vertex << 2) + 2] = depth;
                                // Texture coordinates use the perspective shares, so they stay
                                // correct across the grid even though positions are interpolated
                                // linearly.
                                for (int set = 0; set < 3; set++) {
                                    if (texCoords[set] != null) {
                                        boolean secondSet = (this.surface.persistentMask & 1 << set) != 0;
                                        int cornerIndex = secondSet ? indexMap[tri + corner + 6] : indexMap[tri + corner + 3];
                                        int nextIndex = secondSet ? indexMap[tri + nextCorner + 6] : indexMap[tri + nextCorner + 3];
                                        int prevIndex = secondSet ? indexMap[tri + prevCorner + 6] : indexMap[tri + prevCorner + 3];
                                        int slot = secondSet ? 2 : 0;
                                        float[] coords = texCoords[set];
                                        float[] side = sideBuffers[set];
                                        side[vertex * 4 + slot] = coords[cornerIndex] * shareCorner + coords[nextIndex] * shareNext + coords[prevIndex] * sharePrev;
                                        side[vertex * 4 + slot + 1] = coords[cornerIndex + 1] * shareCorner + coords[nextIndex + 1] * shareNext
                                                + coords[prevIndex + 1] * sharePrev;
                                    }
                                }
                                vertex++;
                                column++;
                                columnPos += columnStep;
                            }
                            row++;
                            rowPos += rowStep;
                        }
                        // Computed once for the whole original triangle, from its second-pair
                        // offsets and unsplit corners, before the grid triangles overwrite the
                        // corner fields.
                        float[] lookupCoords = texCoords[1] != null ? texCoords[1] : texCoords[2];
                        if (lookupCoords != null) {
                            idxA = indexMap[tri + 6];
                            idxB = indexMap[tri + 1 + 6];
                            idxC = indexMap[tri + 2 + 6];
                            computeBumpBasis(lookupCoords, this.yA, xA, yB, xB, this.yC, xC);
                        }
                        // Strip gridRow joins grid row gridRow, or the apex for the first strip,
                        // to row gridRow + 1, which starts at rowStart. Even k gives (lower,
                        // upper, lower + 1) and odd k gives (lower, upper, upper + 1), so each
                        // full strip yields 2 * columns triangles.
                        for (int gridRow = 0; gridRow < rows; gridRow++) {
                            int rowStart = 1 + gridRow * (columns + 1);
                            int prevRowStart = rowStart - (columns + 1);
                            for (int k = 0; k < columns * 2; k++) {
                                int lower = rowStart + (k + 1 >> 1);
                                int upper = prevRowStart + (k >> 1);
                                int third = 1 + ((k & 1) != 0 ? upper : lower);
                                // The first strip has only the apex above it, so upper becomes 0
                                // and the extra k++ skips odd k: with 2 columns it emits (1, 0, 2)
                                // and (2, 0, 3).
                                if (gridRow == 0) {
                                    upper = 0;
                                    k++;
                                }
                                int v0 = lower << 2;
                                int v1 = upper << 2;
                                int v2 = third << 2;
                                // one nibble per triangle edge: the original edge it lies on, or 15
                                int edges = 4095;
                                int edgeCorner = corner;
                                int edgePrev = prevCorner;
                                int edgeNext = nextCorner;
                                // Nibble 0 labels edge v0-v1, nibble 1 edge v1-v2 and nibble 2
                                // edge v2-v0; a label e from 0 to 2 is the original edge from
                                // corner e to corner e + 1. Only the first and last triangle of a
                                // strip, and triangles of the last strip, touch the original
                                // outline.
                                if (gridRow == 0) {
                                    if (k == 1) {
                                        edges = edges & 0xff0 | edgeCorner;
                                    }
                                    if (k == columns * 2 - 1) {
                                        edges = edges & 0xf0f | edgePrev << 4;
                                    }
                                    if (gridRow == rows - 1) {
                                        edges = edges & 0xff | edgeNext << 8;
                                    }
                                } else {
                                    if (k == 0) {
                                        edges = edges & 0xff0 | edgeCorner;
                                    }
                                    if (k == columns * 2 - 1) {
                                        edges = edges & 0xff | edgePrev << 8;
                                    }
                                    if (gridRow == rows - 1 && (k & 1) == 0) {
                                        edges = edges & 0xff | edgeNext << 8;
                                    }
                                }
                                int sortedA;
                                int sortedB;
                                int sortedC;
                                // The three grid vertices are ordered by x, and the nibbles are
                                // permuted with them so each label still names the edge between
                                // the same pair of vertices.
                                if (quadBuffer[v0 + 1] < quadBuffer[v1 + 1]) {
                                    if (quadBuffer[v2 + 1] < quadBuffer[v1 + 1]) {
                                        if (quadBuffer[v2 + 1] < quadBuffer[v0 + 1]) {
                                            sortedA = v2;
                                            sortedB = v0;
                                            sortedC = v1;
                                            edges = (edges & 0xff) << 4 | (edges & 0xf00) >> 8;
                                        } else {
                                            sortedA = v0;
                                            sortedB = v2;
                                            sortedC = v1;
                                            edges = (edges & 0xf) << 8 | edges & 0xf0 | (edges & 0xf00) >> 8;
                                        }
                                    } else {
                                        sortedA = v0;
                                        sortedB = v1;
                                        sortedC = v2;
                                    }
                                } else if (quadBuffer[v2 + 1] > quadBuffer[v1 + 1]) {
                                    if (quadBuffer[v2 + 1] < quadBuffer[v0 + 1]) {
                                        sortedA = v1;
                                        sortedB = v2;
                                        sortedC = v0;
                                        edges = (edges & 0xf) << 8 | (edges & 0xff0) >> 4;
                                    } else {
                                        sortedA = v1;
                                        sortedB = v0;
                                        sortedC = v2;
                                        edges = edges & 0xf | (edges & 0xf0) << 4 | (edges & 0xf00) >> 4;
                                    }
                                } else {
                                    sortedA = v2;
                                    sortedB = v1;
                                    sortedC = v0;
                                    edges = (edges & 0xf) << 4 | (edges & 0xf0) >> 4 | edges & 0xf00;
                                }
                                this.yA = quadBuffer[sortedA];
                                xA = quadBuffer[sortedA + 1];
                                depthA = quadBuffer[sortedA + 2];
                                this.invDepthA = quadBuffer[sortedA + 3];
                                yB = quadBuffer[sortedB];
                                xB = quadBuffer[sortedB + 1];
                                depthB = quadBuffer[sortedB + 2];
                                this.invDepthB = quadBuffer[sortedB + 3];
                                this.yC = quadBuffer[sortedC];
                                xC = quadBuffer[sortedC + 1];
                                depthC = quadBuffer[sortedC + 2];
                                this.invDepthC = quadBuffer[sortedC + 3];
                                // Grid vertex slots share one index in quadBuffer and sideBuffers,
                                // so the sorted slot base is the first-pair offset and the base
                                // plus 2 the second-pair offset.
                                offA = sortedA;
                                idxA = sortedA + 2;
                                offB = sortedB;
                                idxB = sortedB + 2;
                                offC = sortedC;
                                idxC = sortedC + 2;
                                // This gives floor(x) + 1: 3.0 and 3.2 both give 4, and -2.5
                                // floors to -3 and becomes -2 before the clamp to 0.
                                pixelXA = (int) xA;
                                if (xA < 0.0F && xA != pixelXA) {
                                    pixelXA--;
                                }
                                if (++pixelXA < 0) {
                                    pixelXA = 0;
                                }
                                pixelXB = (int) xB;
                                if (xB < 0.0F && xB != pixelXB) {
                                    pixelXB--;
                                }
                                if (++pixelXB < 0) {
                                    pixelXB = 0;
                                }
                                if (pixelXB > maxX) {
                                    pixelXB = maxX;
                                }
                                pixelXC = (int) xC;
                                if (xC < 0.0F && xC != pixelXC) {
                                    pixelXC--;
                                }
                                if (++pixelXC > maxX) {
                                    pixelXC = maxX;
                                }
                                // Adding 2048 before the truncating cast makes it round down for y
                                // above -2048: y = -0.5 gives 2047 - 2048 = -1.
                                this.pixelYA = (int) (this.yA + 2048.0F) - 2048;
                                pixelYB = (int) (yB + 2048.0F) - 2048;
                                pixelYC = (int) (this.yC + 2048.0F) - 2048;
                                float dyB = yB - this.yA;
                                float dxB = xB - xA;
                                float dyC = this.yC - this.yA;
                                float dxC = xC - xA;
                                // This is twice the signed area; within 0.001 of zero the triangle
                                // is treated as flat and 1/depth is held at corner A's value.
                                float area = dyB * dxC - dxB * dyC;
                                if (!(area > 0.001F) && !(area < -0.001F)) {
                                    dzdy = 0.0F;
                                    dzdx = 0.0F;
                                    zBase = this.invDepthA;
                                } else {
                                    float invA = this.invDepthA;
                                    float invB = this.invDepthB;
                                    float invC = this.invDepthC;
                                    // dudx and dudy are the rates of corner B's and C's
                                    // barycentric weights along y, dvdx and dvdy along x, so
                                    // 1/depth at (y, x) is zBase + y * dzdx + x * dzdy. With B 10
                                    // rows and C 10 columns from A, area is 100 and dudx = dvdy =
                                    // 0.1.
                                    float invArea = 1.0F / area;
                                    dudx = dxC * invArea;
                                    dudy = -dxB * invArea;
                                    dvdx = -dyC * invArea;
                                    dvdy = dyB * invArea;
                                    dzdx = (invB - invA) * dudx + (invC - invA) * dudy;
                                    dzdy = (invB - invA) * dvdx + (invC - invA) * dvdy;
                                    zBase = invA - (this.yA * dzdx + xA * dzdy);
                                }
                                // Each grid triangle is filled, then drawLine is called with the
                                // whole original edge once for every grid triangle lying on it.
                                this.drawTriangle(this.yA, xA, yB, xB, this.yC, xC);
                                int edge0 = edges & 0xf;
                                if (edge0 != 15) {
                                    int from = edge0;
                                    int to = edge0 + 1;
                                    if (to == 3) {
                                        to = 0;
                                    }
                                    // screen[p + 1] is y and screen[p] is x, matching drawLine's
                                    // y-first parameter order.
                                    this.drawLine(0, screen[indexMap[tri + from] + 1], screen[indexMap[tri + from]], screen[indexMap[tri + to] + 1],
                                            screen[indexMap[tri + to]]);
                                }
                                int edge1 = (edges & 0xf0) >> 4;
                                if (edge1 != 15) {
                                    int from = edge1;
                                    int to = edge1 + 1;
                                    if (to == 3) {
                                        to = 0;
                                    }
                                    this.drawLine(1, screen[indexMap[tri + from] + 1], screen[indexMap[tri + from]], screen[indexMap[tri + to] + 1],
                                            screen[indexMap[tri + to]]);
                                }
                                int edge2 = (edges & 0xf00) >> 8;
                                if (edge2 != 15) {
                                    int from = edge2;
                                    int to = edge2 + 1;
                                    if (to == 3) {
                                        to = 0;
                                    }
                                    this.drawLine(2, screen[indexMap[tri + from] + 1], screen[indexMap[tri + from]], screen[indexMap[tri + to] + 1],
                                            screen[indexMap[tri + to]]);
                                }
                                this.drawSpans(tri, indexMap, texCoords, spanMode);
                            }
                        }
                        // Grid triangles have all been drawn, so the plain path is skipped.
                        continue;
                    }
                }

                // prepareTriangle runs once per run of plain triangles; a false result ends the
                // whole call right here.
                if (!prepared) {
                    if (!prepareTriangle(texCoords)) {
                        return;
                    }
                    prepared = true;
                }

                // order the vertices by their x coordinate
                int first;
                int second;
                int third;
                if (xA < xB) {
                    if (xC < xB) {
                        if (xC < xA) {
                            first = tri + 2;
                            second = tri;
                            third = tri + 1;
                        } else {
                            first = tri;
                            second = tri + 2;
                            third = tri + 1;
                        }
                    } else {
                        first = tri;
                        second = tri + 1;
                        third = tri + 2;
                    }
                } else if (xC > xB) {
                    if (xC < xA) {
                        first = tri + 1;
                        second = tri + 2;
                        third = tri;
                    } else {
                        first = tri + 1;
                        second = tri;
                        third = tri + 2;
                    }
                } else {
                    first = tri + 2;
                    second = tri + 1;
                    third = tri;
                }

                // Positions are reloaded from screen in sorted order; the post-increments step
                // through x, y and then depth of each vertex.
                int posA = indexMap[first];
                vertexC = indexMap[third];
                xA = screen[posA++];
                xC = screen[vertexC++];
                // Rejected when the leftmost x is at or beyond maxX, or the rightmost x is left of
                // 0.
                if (!(xA >= maxX) && !(xC < 0.0F)) {
                    this.yA = screen[posA++];
                    this.yC = screen[vertexC++];
                    int posB = indexMap[second];
                    xB = screen[posB++];
                    yB = screen[posB++];
                    // lowY and highY are the smallest and largest of the three y values.
                    float lowY;
                    float highY;
                    if (yB < this.yA) {
                        if (this.yC < yB) {
                            lowY = this.yC;
                            highY = this.yA;
                        } else {
                            lowY = yB;
                            if (this.yC > this.yA) {
                                highY = this.yC;
                            } else {
                                highY = this.yA;
                            }
                        }
                    } else if (this.yC < this.yA) {
                        lowY = this.yC;
                        highY = yB;
                    } else {
                        lowY = this.yA;
                        if (this.yC > yB) {
                            highY = this.yC;
                        } else {
                            highY = yB;
                        }
                    }

                    // Also rejected when no row lies in range or the x extent is zero or less.
                    if (!(lowY >= maxY) && !(highY < 0.0F) && !(xC - xA <= 0.0F)) {
                        // Same rounding as in the subdivided path. The vertices here are already
                        // sorted by x, so pixelXA, pixelXB and pixelXC hold the first, middle and
                        // last columns.
                        pixelXA = (int) xA;
                        if (xA < 0.0F && xA != pixelXA) {
                            pixelXA--;
                        }
                        if (++pixelXA < 0) {
                            pixelXA = 0;
                        }
                        pixelXB = (int) xB;
                        if (xB < 0.0F && xB != pixelXB) {
                            pixelXB--;
                        }
                        if (++pixelXB < 0) {
                            pixelXB = 0;
                        }
                        if (pixelXB > maxX) {
                            pixelXB = maxX;
                        }
                        pixelXC = (int) xC;
                        if (xC < 0.0F && xC != pixelXC) {
                            pixelXC--;
                        }
                        if (++pixelXC > maxX) {
                            pixelXC = maxX;
                        }
                        // posA, posB and vertexC now point at each vertex's third float, its
                        // depth.
                        depthA = screen[posA];
                        depthB = screen[posB];
                        depthC = screen[vertexC];
                        this.pixelYA = (int) (this.yA + 2048.0F) - 2048;
                        pixelYB = (int) (yB + 2048.0F) - 2048;
                        pixelYC = (int) (this.yC + 2048.0F) - 2048;
                        this.invDepthA = 1.0F / depthA;
                        this.invDepthB = 1.0F / depthB;
                        this.invDepthC = 1.0F / depthC;
                        vertexInvDepth[0] = this.invDepthA;
                        vertexInvDepth[1] = this.invDepthB;
                        vertexInvDepth[2] = this.invDepthC;
                        // Coordinate offsets follow the x order, so offA and idxA belong to the
                        // leftmost corner.
                        offA = indexMap[first + 3];
                        offB = indexMap[second + 3];
                        offC = indexMap[third + 3];
                        idxA = indexMap[first + 6];
                        idxB = indexMap[second + 6];
                        idxC = indexMap[third + 6];
                        float dyB = yB - this.yA;
                        float dxB = xB - xA;
                        float dyC = this.yC - this.yA;
                        float dxC = xC - xA;
                        float area = dyB * dxC - dxB * dyC;
                        if (!(area > 0.001F) && !(area < -0.001F)) {
                            dzdy = 0.0F;
                            dzdx = 0.0F;
                            zBase = this.invDepthA;
                        } else {
                            float invA = this.invDepthA;
                            float invB = this.invDepthB;
                            float invC = this.invDepthC;
                            float invArea = 1.0F / area;
                            dudx = dxC * invArea;
                            dudy = -dxB * invArea;
                            dvdx = -dyC * invArea;
                            dvdy = dyB * invArea;
                            dzdx = (invB - invA) * dudx + (invC - invA) * dudy;
                            dzdy = (invB - invA) * dvdx + (invC - invA) * dvdy;
                            zBase = invA - (this.yA * dzdx + xA * dzdy);
                        }
                        this.drawTriangle(this.yA, xA, yB, xB, this.yC, xC);
                        // Here idxA to idxC hold the second-pair offsets in x order when
                        // computeBumpBasis reads them.
                        float[] lookupCoords = texCoords[1] != null ? texCoords[1] : texCoords[2];
                        if (lookupCoords != null) {
                            computeBumpBasis(lookupCoords, this.yA, xA, yB, xB, this.yC, xC);
                        }
                        this.drawSpans(tri, indexMap, texCoords, spanMode);
                    }
                }
            }
        }

        // A clip of the last entry has no following iteration to undo it, so the saved data is
        // written back here; a split finishes inside the loop because step 0 repeats the index.
        if (restorePending) {
            int last = triangles[count - 1];
            vertexA = indexMap[last];
            vertexB = indexMap[last + 1];
            vertexC = indexMap[last + 2];
            texA = indexMap[last + 3];
            texB = indexMap[last + 4];
            texC = indexMap[last + 5];
            tex2A = indexMap[last + 6];
            tex2B = indexMap[last + 7];
            tex2C = indexMap[last + 8];
            screen[vertexA] = savedX[0];
            screen[vertexB] = savedX[1];
            screen[vertexC] = savedX[2];
            screen[vertexA + 1] = savedY[0];
            screen[vertexB + 1] = savedY[1];
            screen[vertexC + 1] = savedY[2];
            screen[vertexA + 2] = savedDepth[0];
            screen[vertexB + 2] = savedDepth[1];
            screen[vertexC + 2] = savedDepth[2];
            float[] baseCoords = texCoords[0];
            if (baseCoords != null) {
                float[] savedU = savedUs[0];
                float[] savedV = savedVs[0];
                baseCoords[texA] = savedU[0];
                baseCoords[texA + 1] = savedV[0];
                baseCoords[texB] = savedU[1];
                baseCoords[texB + 1] = savedV[1];
                baseCoords[texC] = savedU[2];
                baseCoords[texC + 1] = savedV[2];
            }

            for (int set = 1; set < 3; set++) {
                float[] coords = texCoords[set];
                if (coords != null) {
                    float[] savedU = savedUs[set];
                    float[] savedV = savedVs[set];
                    coords[texA] = savedU[0];
                    coords[texA + 1] = savedV[0];
                    coords[texB] = savedU[1];
                    coords[texB + 1] = savedV[1];
                    coords[texC] = savedU[2];
                    coords[texC + 1] = savedV[2];
                    float[] savedU2 = savedU2s[set];
                    float[] savedV2 = savedV2s[set];
                    coords[tex2A] = savedU2[0];
                    coords[tex2A + 1] = savedV2[0];
                    coords[tex2B] = savedU2[1];
                    coords[tex2B + 1] = savedV2[1];
                    coords[tex2C] = savedU2[2];
                    coords[tex2C + 1] = savedV2[2];
                }
            }
        }
    }

    /**
     * Branch-free: difference >> 31 is -1 when first < second and 0 otherwise, so max(3, 7) = 3 -
     * (-4) = 7. It is right only while first - second does not overflow int; the channel values
     * passed here stay far below that.
     */
    static final int max(int first, int second) {
        int difference = first - second;
        return first - (difference & difference >> 31);
    }

    static final int max4(int first, int second, int third, int fourth) {
        return max(max(max(first, second), third), fourth);
    }

    /**
     * Same trick: min(3, 7) = 7 + (-4) = 3, with the same overflow limit as max.
     */
    static final int min(int first, int second) {
        int difference = first - second;
        return second + (difference & difference >> 31);
    }

    static final int min4(int first, int second, int third, int fourth) {
        return min(min(min(first, second), third), fourth);
    }

    /**
     * Runs spreadDistance on every mip level with a field of bits bits at shift; with bits 7,
     * maxValue is 127 and distances saturate there.
     */
    void computeDistanceField(Mipmap texture, int bits, int shift) {
        // logTable[v] holds floor(log2 v), built on first use
        if (logTablePending) {
            // limit doubles each time log rises, so 1 maps to 0, 2-3 to 1, 4-7 to 2 and 128-255 to
            // 7; entry 0 would be -1 and is set to 0.
            int limit = 1;
            int log = -1;

            for (int value = 0; value < 256; value++) {
                if (value >= limit) {
                    log++;
                    limit <<= 1;
                }

                logTable[value] = log;
            }

            logTable[0] = 0;
            logTablePending = false;
        }
        int maxValue = (1 << bits) - 1;
        // An empty texture is left unchanged.
        if (texture.width * texture.height < 1) {
            return;
        }

        // One scratch row, sized by the top level's width, is reused for every level.
        int[] rowScratch = new int[texture.width];
        for (int mipLevel = 0; mipLevel < texture.levelCount; mipLevel++) {
            final int levelW = texture.levelWidth(mipLevel);
            int levelH = texture.levelHeight(mipLevel);
            int[] levelPixels = texture.levels[mipLevel];
            spreadDistance(levelPixels, rowScratch, levelW, levelH, maxValue, shift);
        }
    }

    // spreads a distance value from marked pixels into the bit field at shift, columns first, then rows
    static final void spreadDistance(int[] pixels, int[] rowScratch, int width, int height, int maxValue, int shift) {
        // field is both the saturating maximum and the bit mask; keepMask preserves every other
        // bit, the edge mark in bit 31 included. With maxValue 127 and shift 24 the field is bits
        // 24-30.
        int field = maxValue << shift;
        int keepMask = -1 - field;
        int fieldMask = 0xffffffff ^ keepMask;

        // Column pass: going down, the count restarts at 0 on each marked pixel and grows by one
        // per row up to the maximum; going up, pixels already at 0 restart it and a smaller count
        // replaces the stored one. A single mark at row 2 of a 6-row column leaves 2, 1, 0, 1, 2,
        // 3.
        for (int column = 0; column < width; column++) {
            int stepValue = 1 << shift;
            int value = field;
            int index = column;
            int row = 0;
            while (row < height) {
                if (value < field) {
                    value += stepValue;
                }

                // Bit 31 is the mark set by markEdges; it lies outside the field for both shifts
                // used here.
                if ((pixels[index] & 0x80000000) != 0) {
                    value = 0;
                }

                pixels[index] = pixels[index] & keepMask | value;
                row++;
                index += width;
            }

            int backValue = field;
            int backIndex = column + width * (height - 1);
            int backRow = height - 1;
            while (backRow >= 0) {
                if (backValue < field) {
                    backValue += stepValue;
                }

                // A zero field here is a mark found by the downward pass.
                if ((pixels[backIndex] & fieldMask) == 0) {
                    backValue = 0;
                }

                if (backValue < (pixels[backIndex] & fieldMask)) {
                    pixels[backIndex] = pixels[backIndex] & keepMask | backValue;
                }
                backRow--;
                backIndex -= width;
            }
        }

        // Row pass: the distance through a reference pixel is max(columns away, its vertical
        // count). Going forward, a pixel that cannot beat the current reference records its run in
        // rowScratch and copies the reference's count; otherwise it becomes the new reference.
        for (int row = 0; row < height; row++) {
            int run = maxValue;
            int runValue = field;
            int index = row * width;
            int column = 0;
            while (column < width) {
                if (run < maxValue) {
                    run++;
                }

                int limit = max(run, runValue >> shift);
                if ((pixels[index] & fieldMask) >> shift > limit) {
                    rowScratch[column] = run;
                    pixels[index] = pixels[index] & keepMask | runValue;
                } else {
                    rowScratch[column] = 0;
                    run = 0;
                    runValue = pixels[index] & fieldMask;
                }

                column++;
                index++;
            }

            // Going backward, each pixel keeps the smaller of its forward estimate and the
            // estimate through the nearest reference on its right. Vertical counts 127, 0, 127,
            // 127 in one row end as 1, 0, 1, 2.
            int backRun = maxValue;
            int backValue = field;
            int backIndex = row * width + width - 1;
            int backColumn = width - 1;
            while (backColumn >= 0) {
                if (backRun < maxValue) {
                    backRun++;
                }

                int limit = max(backRun, backValue >> shift);
                int candidate = max(rowScratch[backColumn], (pixels[backIndex] & fieldMask) >> shift);
                int result;
                if (candidate > limit) {
                    result = limit;
                } else {
                    backRun = rowScratch[backColumn];
                    backValue = pixels[backIndex] & fieldMask;
                    result = candidate;
                }

                pixels[backIndex] = pixels[backIndex] & keepMask | result << shift;
                backColumn--;
                backIndex--;
            }
        }
    }

    // sets the top bit on both pixels of every neighbouring pair whose weighted colour distance exceeds the threshold
    static void markEdges(Mipmap mipmap, int threshold, int alphaWeight, int redWeight, int greenWeight, int blueWeight) {
        // limit is threshold squared over 8, and the weights are squared, so each channel counts
        // as (difference * weight) squared.
        int limit = threshold * threshold >> 3;
        int weightA = alphaWeight * alphaWeight;
        int weightR = redWeight * redWeight;
        int weightG = greenWeight * greenWeight;
        int weightB = blueWeight * blueWeight;

        for (int level = 0; level < mipmap.levelCount; level++) {
            int width = mipmap.levelWidth(level);
            int height = mipmap.levelHeight(level);
            // A level of 2 pixels or fewer on either side ends the loop, leaving it and every
            // later level unmarked.
            if (height <= 2 || width <= 2) {
                break;
            }

            int[] pixels = mipmap.levels[level];
            // The top bits are cleared before any test, so a mark set on a pixel below or to the
            // right stays when the loop reaches it. The alpha difference uses 0x7f000000, so the
            // mark itself never counts as colour.
            for (int i = 0; i < width * height; i++) {
                pixels[i] &= 0x7fffffff;
            }
            for (int y = 0; y < height; y++) {
                int index = y * width;
                // Directions 0 to 3 are down-left, down, down-right and right; start 1 skips
                // down-left for the first pixel of each row.
                int start = 1;
                int x = 0;
                while (x < width) {
                    int pixel = pixels[index];
                    int channelA = pixel & 0x7f000000;
                    int channelR = pixel & 0xff0000;
                    int channelG = pixel & 0xff00;
                    int channelB = pixel & 0xff;
                    int neighbour = index + width - 1 + start;
                    int direction = start;
                    while (direction < 4) {
                        // On the last row only the right neighbour is tested, and on the last
                        // column only down-left and down, so every adjacent pair, diagonals
                        // included, is compared once without leaving the array.
                        if ((y != height - 1 || direction >= 3) && (x != width - 1 || direction <= 1)) {
                            if (direction == 3) {
                                neighbour = index + 1;
                            }

                            int other = pixels[neighbour];
                            // The shift binds after the subtraction, so each difference is a
                            // signed channel step, alpha measured without the mark bit.
                            int diffA = (other & 0x7f000000) - channelA >> 24;
                            int diffR = (other & 0xff0000) - channelR >> 16;
                            int diffG = (other & 0xff00) - channelG >> 8;
                            int diffB = (other & 0xff) - channelB;
                            // Both pixels of a pair over the limit are marked, so a colour edge
                            // becomes two pixels wide.
                            if (diffA * diffA * weightA + diffR * diffR * weightR + diffG * diffG * weightG + diffB * diffB * weightB > limit) {
                                pixels[index] |= 0x80000000;
                                pixels[neighbour] |= 0x80000000;
                            }
                        }
                        direction++;
                        neighbour++;
                    }

                    start = 0;
                    x++;
                    index++;
                }
            }
        }
    }

    /**
     * ANDs every element of every level up to levelCount with mask.
     */
    static void applyMask(Mipmap mipmap, int mask) {
        for (int level = 0; level < mipmap.levelCount; ++level) {
            int[] levelData = mipmap.levels[level];
            int idx = levelData.length - 1;
            while (idx >= 0) {
                levelData[idx] &= mask;
                --idx;
            }
        }
    }

    // turns the blue channel into a height map gradient stored in the red and green channels
    static void buildNormalMap(Mipmap mipmap, int count) {
        // Scale 1/6: a full step across the 3 x 3 window, 3 * 255 = 765, becomes 127, and 127 +
        // 127 = 254; a flat area gives 127.
        float scale = 0.16666667F;

        for (int level = 0; level < count; level++) {
            int width = mipmap.levelWidth(level);
            int height = mipmap.levelHeight(level);
            int[] pixels = mipmap.levels[level];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Gradients compare the left and right columns and the upper and lower rows;
                    // only blue is read and only red and green are written, so working in place
                    // leaves the inputs intact.
                    if (x != 0 && y != 0 && x != width - 1 && y != height - 1) {
                        int gradientX = ((pixels[(y - 1) * width + x - 1] & 0xff) + (pixels[y * width + x - 1] & 0xff)
                                + (pixels[(y + 1) * width + x - 1] & 0xff));
                        int gradientY = ((pixels[(y - 1) * width + x - 1] & 0xff) + (pixels[(y - 1) * width + x] & 0xff)
                                + (pixels[(y - 1) * width + x + 1] & 0xff));
                        gradientX = gradientX - ((pixels[(y - 1) * width + x + 1] & 0xff) + (pixels[y * width + x + 1] & 0xff)
                                + (pixels[(y + 1) * width + x + 1] & 0xff));
                        gradientY = gradientY - ((pixels[(y + 1) * width + x - 1] & 0xff) + (pixels[(y + 1) * width + x] & 0xff)
                                + (pixels[(y + 1) * width + x + 1] & 0xff));
                        int bumpX = (int) (gradientX * scale);
                        int bumpY = (int) (gradientY * scale);
                        bumpX += 127;
                        bumpY += 127;
                        if (bumpX > 255) {
                            bumpX = 255;
                        } else if (bumpX < 0) {
                            bumpX = 0;
                        }

                        if (bumpY > 255) {
                            bumpY = 255;
                        } else if (bumpY < 0) {
                            bumpY = 0;
                        }

                        // Red holds the x gradient and green the y gradient, each centred on 127.
                        pixels[y * width + x] &= ~0xffff00;
                        pixels[y * width + x] |= (bumpX << 16) + (bumpY << 8);
                    } else {
                        // Border pixels get 127 in both, the value a flat area produces.
                        pixels[y * width + x] &= ~0xffff00;
                        pixels[y * width + x] |= 0x7f7f00;
                    }
                }
            }
        }
    }

    /**
     * Two passes: first each level above 0 stores min and max red and green of each 2 x 2 block
     * below it; then each level is rewritten with averaged red and green and a log of that spread.
     * The first pass must finish before the second overwrites the level it reads.
     */
    void buildMipmaps(Mipmap mipmap, int mipCount) {
        if (mipmap.levelCount < mipCount) {
            mipmap.allocateLevels(mipCount);
        }

        // store per-block minimum and maximum of red and green in the lower levels
        for (int level = 1; level < mipCount; ++level) {
            int[] source = mipmap.levels[level - 1];
            int sourceWidth = mipmap.levelWidth(level - 1);
            int sourceHeight = mipmap.levelHeight(level - 1);
            int[] target = mipmap.levels[level];
            int targetWidth = mipmap.levelWidth(level);
            int targetHeight = mipmap.levelHeight(level);

            for (int y = 0; y < targetHeight; y++) {
                int sourceIndex = y * 2 * sourceWidth;
                int targetIndex = y * targetWidth;
                int x = 0;
                while (x < targetWidth) {
                    // At an odd last column or row the step is 0, so the block repeats its edge
                    // pixel instead of reading past the level.
                    int stepX = x * 2 < sourceWidth - 1 ? 1 : 0;
                    int stepY = y * 2 < sourceHeight - 1 ? sourceWidth : 0;
                    int p00 = source[sourceIndex];
                    int p10 = source[sourceIndex + stepX];
                    int p01 = source[sourceIndex + stepY];
                    int p11 = source[sourceIndex + stepY + stepX];
                    int minR;
                    int maxR;
                    int minG;
                    int maxG;
                    // Level 1 reads red and green from the gradient map; deeper levels read a
                    // packed min/max pixel, so min red comes from its top byte and max green from
                    // its blue byte.
                    if (level == 1) {
                        minR = min4(p00 & 0xff0000, p10 & 0xff0000, p01 & 0xff0000, p11 & 0xff0000) << 8;
                        maxR = max4(p00 & 0xff0000, p10 & 0xff0000, p01 & 0xff0000, p11 & 0xff0000);
                        minG = min4(p00 & 0xff00, p10 & 0xff00, p01 & 0xff00, p11 & 0xff00);
                        maxG = max4(p00 & 0xff00, p10 & 0xff00, p01 & 0xff00, p11 & 0xff00) >> 8;
                    } else {
                        minR = min4(p00 >>> 8 & 0xff0000, p10 >>> 8 & 0xff0000, p01 >>> 8 & 0xff0000, p11 >>> 8 & 0xff0000)
                                << 8;
                        maxR = max4(p00 & 0xff0000, p10 & 0xff0000, p01 & 0xff0000, p11 & 0xff0000);
                        minG = min4(p00 & 0xff00, p10 & 0xff00, p01 & 0xff00, p11 & 0xff00);
                        maxG = max4(p00 & 0xff, p10 & 0xff, p01 & 0xff, p11 & 0xff);
                    }

                    // Packing: bits 24-31 min red, 16-23 max red, 8-15 min green, 0-7 max green.
                    target[targetIndex] = minR | maxR | minG | maxG;
                    x++;
                    sourceIndex += 2;
                    targetIndex++;
                }
            }
        }

        // The top level loses bits 24-30, so its contrast log starts at 0; the edge mark in bit 31
        // and the colour stay.
        int[] pixels = mipmap.pixels;
        for (int index = mipmap.width * mipmap.height - 1; index >= 0; index--) {
            pixels[index] &= 0x80ffffff;
        }

        for (int level = 0; level < mipCount; level++) {
            int[] target = mipmap.levels[level];
            int width = mipmap.levelWidth(level);
            int height = mipmap.levelHeight(level);
            if (level > 0) {
                int[] source = mipmap.levels[level - 1];
                int sourceWidth = mipmap.levelWidth(level - 1);
                int sourceHeight = mipmap.levelHeight(level - 1);

                for (int y = 0; y < height; y++) {
                    int sourceIndex = y * 2 * sourceWidth;
                    int targetIndex = y * width;
                    int x = 0;
                    while (x < width) {
                        int minR = (target[targetIndex] & ~0xffffff) >>> 24;
                        int maxR = (target[targetIndex] & 0xff0000) >> 16;
                        int minG = (target[targetIndex] & 0xff00) >> 8;
                        // Spread is the wider of the red and green ranges, scaled by intensity
                        // over 256: ranges 40 and 10 with intensity 255 give 40 * 255 >> 8 = 39,
                        // and log 5.
                        int spread = max(maxR - minR, (target[targetIndex] & 0xff) - minG) * (int) intensity >> 8;
                        if (spread > 255) {
                            spread = 255;
                        }

                        int log = logTable[spread];
                        int p00 = source[sourceIndex];
                        int p11;
                        int p01;
                        int p10;
                        // At x = sourceWidth >> 1 the block starts at column 2x, the last column
                        // of an odd-width source, so the missing right-hand pixels repeat existing
                        // ones; rows are handled the same way.
                        if (x == sourceWidth >> 1 && y == sourceHeight >> 1) {
                            p11 = p00;
                            p01 = p00;
                            p10 = p00;
                        } else if (x == sourceWidth >> 1) {
                            p01 = source[sourceIndex + sourceWidth];
                            p10 = p00;
                            p11 = p01;
                        } else if (y == sourceHeight >> 1) {
                            p10 = source[sourceIndex + 1];
                            p01 = p00;
                            p11 = p10;
                        } else {
                            p10 = source[sourceIndex + 1];
                            p01 = source[sourceIndex + sourceWidth];
                            p11 = source[sourceIndex + sourceWidth + 1];
                        }

                        // Red and green become the four-pixel averages, and the top byte holds
                        // only the spread's log, replacing the packed min red.
                        target[targetIndex] = (p00 & 0xff0000) + (p10 & 0xff0000) + (p01 & 0xff0000) + (p11 & 0xff0000) >> 2
                                & 0xff0000
                                | (p00 & 0xff00) + (p10 & 0xff00) + (p01 & 0xff00) + (p11 & 0xff00) >> 2 & 0xff00
                                | log << 24;
                        x++;
                        sourceIndex += 2;
                        targetIndex++;
                    }
                }
            }

            // raise the alpha bits to the largest red/green step towards any neighbour
            for (int y = 0; y < height; y++) {
                // Neighbours are read from this same level, only their red and green, so raising
                // the top byte in place does not change later comparisons.
                int index = y * width;
                int x = 0;
                while (x < width) {
                    int pixel = target[index];
                    int contrast = 0;
                    for (int dy = -1; dy <= 1; dy++) {
                        int ny = y + dy;
                        if (ny >= 0 && ny != height) {
                            int rowStart = ny * width;
                            for (int dx = -1; dx <= 1; dx++) {
                                if (dx != 0 || dy != 0) {
                                    int nx = x + dx;
                                    if (nx >= 0 && nx != width) {
                                        int neighbour = target[rowStart + nx];
                                        int diffR = (neighbour & 0xff0000) - (pixel & 0xff0000) >> 16;
                                        if (diffR < 0) {
                                            diffR = -diffR;
                                        }
                                        int diffG = (neighbour & 0xff00) - (pixel & 0xff00) >> 8;
                                        if (diffG < 0) {
                                            diffG = -diffG;
                                        }
                                        int diff = diffR > diffG ? diffR : diffG;
                                        contrast = contrast > diff ? contrast : diff;
                                    }
                                }
                            }
                        }
                    }

                    // A step of 20 with intensity 255 scales to 19, log 4; the nibble in bits
                    // 24-27 is only ever raised here.
                    int scaled = contrast * (int) intensity >> 8;
                    if (scaled > 255) {
                        scaled = 255;
                    }

                    int log = logTable[scaled];
                    if (log > (pixel & 0xf000000) >> 24) {
                        target[index] = pixel & 0xf0ffffff | log << 24;
                    }

                    x++;
                    index++;
                }
            }
        }
    }

    /**
     * Drops the bound buffers and the layer references; attach must run again before
     * renderTriangles, which reads the layers.
     */
    void release() {
        depthBuffer = null;
        writtenPixels = null;
        colorBuffer = null;
        levels = null;
        resetCache();
    }

    /**
     * Only the light and environment texel arrays are cleared.
     */
    void resetCache() {
        lightTexels = null;
        envTexels = null;
    }

    /**
     * Called after drawTriangle for each drawn triangle or grid triangle, with the corner, pixel,
     * offset and 1/depth plane fields describing it; triangle is the record start in indexMap.
     */
    abstract void drawSpans(int triangle, int[] indexMap, float[][] texCoords, int spanMode);
}
