import java.util.Hashtable;

/**
 * A movie clip's script object: the clip's timeline instance, played into its layer on the stage.
 * Unknown variables set in the clip's scripts stay in it (type 7).
 */
class Bundle extends ScriptObject {
    /** Whether the hand cursor shows over a clip that takes mouse events. */
    static StringValue lookupKey = new StringValue("useHandCursor");

    blaze3d owner;
    /** The clip's layer, the display list its placements go to. */
    BucketLayer registry;
    Lighting lighting;
    IndexedLookupTable timeline;
    /** The frame shown, from 0; -1 before the first. */
    int frame = -1;
    boolean playing = true;
    /** Names are looked up ignoring case (movies before version 7). */
    boolean scope;
    /** What the clip shows in 3D, drawn by renderer; null for an ordinary clip. */
    Geometry drawing;
    Renderer renderer;
    /** The image of the clip when it is used as a texture. */
    Mipmap mipmap;

    Bundle() {
        type = 7;
    }

    /** A clip of the movie that plays timeline, in a new layer of parentLayer at depth. */
    Bundle(blaze3d owner, BucketLayer parentLayer, Lighting lighting, IndexedLookupTable timeline, Bitmap placement, int depth) {
        this();
        this.owner = owner;
        this.lighting = lighting;
        this.timeline = timeline;
        scope = lighting.version < 7;
        parent = blaze3d.MIDDLE_JS;
        registry = new BucketLayer(owner, parentLayer, this, depth, placement, depth);
    }

    /** Moves to the next frame when playing, back to the first after the last. */
    void advance() {
        if (frame < 0 || playing && timeline.maxGroups > 1)
            gotoFrame(frame + 1 < timeline.maxGroups ? frame + 1 : 0);
    }

    /**
     * Shows frame n: the instances whose placements cover n are placed, moved or kept, the others
     * removed; then the frame's actions run.
     */
    void gotoFrame(int n) {
        timeline.awaitCount(n);
        frame = n;
        Hashtable placed = new Hashtable();
        for (Bitmap b = timeline.pendingHead; b != null; b = b.previous)
            if (b.firstFrame <= n && n <= b.lastFrame)
                placed.put(new Integer(b.depth), b);
        for (int i = 0; i < registry.buckets.length; i++) {
            for (PlayerState node = registry.buckets[i], next; node != null; node = next) {
                next = node.next;
                Bitmap b = (Bitmap) placed.get(new Integer(node.depth));
                if (b == node.placement) {
                    placed.remove(new Integer(node.depth));
                } else if (b != null && node.placement != null && b.id == node.placement.id) {
                    // the same character moved or recoloured
                    node.placement = b;
                    node.matrix = b.matrix == null ? new Matrix() : new Matrix(b.matrix);
                    node.localColor = b.cxform;
                    node.changed = true;
                    placed.remove(new Integer(node.depth));
                } else {
                    registry.removeFromBucket(node, registry.clipRegions);
                }
            }
        }
        for (java.util.Enumeration e = placed.elements(); e.hasMoreElements();) {
            Bitmap b = (Bitmap) e.nextElement();
            Resource definition = lighting.lookup(b.id);
            if (definition != null)
                definition.applyState(this, b, b.depth);
        }
        for (FunctionValue f = timeline.primaryChains[n]; f != null; f = f.owner)
            f.invokeThis(this, null);
        timeline.releaseChain(this, n);
    }

    void applyRenderHints(int events, boolean inside) {
    }

    /** Drops the clip's cached texture image. */
    void clearCache() {
    }

    float sampleAlpha(int x, int y) {
        return 0;
    }

    /** Stops waiting for the texture image. */
    void dispose() {
        if (mipmap != null && mipmap.waiting != null)
            mipmap.waiting.removeElement(this);
        mipmap = null;
    }
}
