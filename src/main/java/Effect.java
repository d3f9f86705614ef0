/**
 * Makes the texture coordinates of one layer of a surface (SpriteBatch). A persistent effect
 * makes per-corner coordinates once for each change; the others make per-island ones each frame.
 */
abstract class Effect {
    SpriteBatch host;
    boolean persistent;
    /** The (model, triangle set) pairs still to compute. */
    int pending;

    void attach(SpriteBatch host) {
        // Each attach is paired with a release that drops the host.
        this.host = host;
    }

    void release() {
        host = null;
    }

    /** Sets a property of the effect; false for one it does not have. */
    boolean setProperty(String name, float value, String text, Object data) {
        // The base class has no properties, so every name gives false.
        return false;
    }

    /** Fills out with the coordinates (in texels of mipmap) of the set's corners or islands. */
    abstract void computeTexCoords(Geometry geometry, MeshPartitioner partitioner, float[] out, Mipmap mipmap);
}
