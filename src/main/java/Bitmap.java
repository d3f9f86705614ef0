/**
 * A placement on a timeline: character id at a depth from firstFrame to lastFrame, with its
 * matrix, colour transform, ratio, instance name, clip depth and clip actions.
 */
class Bitmap {
    int firstFrame, lastFrame, id, depth;
    Matrix matrix;
    ColorTransform cxform;
    int ratio;
    String name;
    int clipDepth;
    Object actions;
    /** The newer and the older neighbour in the timeline's list. */
    Bitmap previous, next;

    /**
     * Every field but previous and next is set from the arguments with no checks, and matrix and
     * cxform are the caller's own objects, not copies.
     */
    Bitmap(int firstFrame, int lastFrame, int id, int depth, Matrix matrix, ColorTransform cxform, int ratio, String name,
        int clipDepth, Object actions) {
        this.firstFrame = firstFrame;
        this.lastFrame = lastFrame;
        this.id = id;
        this.depth = depth;
        this.matrix = matrix;
        this.cxform = cxform;
        this.ratio = ratio;
        this.name = name;
        this.clipDepth = clipDepth;
        this.actions = actions;
    }
}
