import java.awt.Point;
import java.util.Vector;

/**
 * A node of the display list: one placed instance of a definition. It keeps the instance's
 * transforms, the edges and paints its definition produces, and its bounds on the stage in
 * device sub-pixels.
 */
class PlayerState {
    blaze3d player;
    BucketLayer owner;
    ShapeRasterizer shape;
    int id;
    Bitmap placement;
    int depth;
    /** The neighbours in the owner's depth bucket. */
    PlayerState next, prev;
    int mode;
    int scale;
    boolean changed = true;
    boolean visible = true;
    Rect bounds = new Rect();
    /** The placement's matrix, and the transform from the definition to device sub-pixels. */
    Matrix matrix, globalMatrix = new Matrix();
    /** The placement's colour transform, and the one in effect with the owners'. */
    ColorTransform localColor, colorTransform;
    ListNode clipNode;
    int clipDepth;
    EdgeWalker edgeList;
    Vector fills = new Vector();
    /** The bitmaps the paints use. */
    Vector bitmaps;
    int changeStamp;
    /** For an edit-text field, the field with its typed text. */
    HostBinder textState;

    PlayerState(blaze3d player, BucketLayer owner, ShapeRasterizer shape, int id, Bitmap placement, int depth) {
        this.player = player;
        this.owner = owner;
        this.shape = shape;
        this.id = id;
        this.placement = placement;
        this.depth = depth;
        matrix = placement == null || placement.matrix == null ? new Matrix() : new Matrix(placement.matrix);
        if (placement != null) {
            localColor = placement.cxform;
            // A positive clip depth makes this instance a mask with its own list node.
            if (placement.clipDepth > 0) {
                clipNode = new ListNode();
                clipDepth = placement.clipDepth;
            }
        }
    }

    void updateTransform() {
        globalMatrix = Matrix.concat(matrix, owner.globalMatrix);
    }

    ColorTransform combineColorTransform(boolean inherited) {
        return inherited ? localColor.combine(owner.colorTransform) : localColor;
    }

    /** On a change: marks the old and the new bounds dirty and builds the edges and paints again. */
    void updateLayer(boolean force, ColorTransform cxform) {
        if (!(force | changed))
            return;
        // Old bounds are marked dirty before they are rebuilt and the new ones after, so both the
        // area left and the area entered get redrawn.
        owner.clipRegions.addRect(bounds);
        updateTransform();
        // Without a local transform the given one is used as is. Otherwise the local one is
        // combined with the owner's, and only when a transform was passed in.
        colorTransform = localColor == null ? cxform : combineColorTransform(cxform != null);
        changed = false;
        changeStamp = blaze3d.stamp;
        edgeList = null;
        fills.removeAllElements();
        // An invisible instance keeps empty bounds and no edges, so it neither draws nor passes a
        // hit test.
        bounds.setEmpty();
        if (!visible)
            return;
        build();
        // All three points of each edge widen the bounds.
        for (EdgeWalker w = edgeList; w != null; w = w.prevEdge) {
            bounds.include(w.x0, w.y0);
            bounds.include(w.x1, w.y1);
            bounds.include(w.x2, w.y2);
        }
        owner.clipRegions.addRect(bounds);
    }

    /** Makes the edges and paints of the definition. */
    void build() {
        shape.buildEdges(this);
    }

    /** Gives each paint its place in the paint order, the mask it is clipped by and the one it feeds. */
    int composeSpans(int order, ListNode clip, ListNode target) {
        // Paints get consecutive numbers from order, and the next free number is returned: order 5
        // with three paints gives 5, 6, 7 and returns 8.
        for (int i = 0; i < fills.size(); i++) {
            GradientPaint paint = (GradientPaint) fills.elementAt(i);
            paint.order = order++;
            paint.node = clip;
            paint.nodeRef = target;
            if (target != null) {
                // Each paint is pushed onto the head of the target's list, so that list runs in
                // reverse order.
                paint.link = target.paint;
                target.paint = paint;
            }
        }
        return order;
    }

    void scanEdges(EdgeWalker[] lines, Rect clip) {
        owner.bucketEdges(lines, edgeList);
    }

    int getChangeStamp() {
        return changeStamp;
    }

    /** The bounds in the definition's own units. */
    Rect getBoundsUnion() {
        return shape.bounds;
    }

    Rect getVisibleRegion() {
        return bounds;
    }

    /** Whether pos (device sub-pixels) is in the bounds or, with exact, inside a filled area. */
    boolean containsPoint(Point pos, boolean exact) {
        if (!bounds.contains(pos))
            return false;
        if (!exact)
            return true;
        Vector odd = new Vector();
        for (EdgeWalker w = edgeList; w != null; w = w.prevEdge) {
            // The half-open row range counts a vertex shared by two edges once.
            if (pos.y < w.y0 || pos.y >= w.y2)
                continue;
            w.start(pos.y);
            if (w.xStart > pos.x)
                continue;
            // Every edge crossing the row left of pos toggles the paints on both of its sides. A
            // paint left with an odd count encloses the point.
            for (int k = 0; k < 2; k++) {
                GradientPaint p = k == 0 ? w.leftFill : w.rightFill;
                if (p != null && !odd.removeElement(p))
                    odd.addElement(p);
            }
        }
        return !odd.isEmpty();
    }

    void invalidate() {
        changed = true;
    }

    /** Marks the area the instance covered as dirty when it leaves the display list. */
    void clearChildren(RegionClipper dirty) {
        dirty.addRect(bounds);
    }

    void release() {
        // Safe to call twice, since the list is dropped after its bitmaps are released.
        if (bitmaps != null)
            for (int i = 0; i < bitmaps.size(); i++)
                ((Mipmap) bitmaps.elementAt(i)).release();
        bitmaps = null;
    }
}
