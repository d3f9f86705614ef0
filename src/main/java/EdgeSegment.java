class EdgeSegment
{
    EdgeList start;
    EdgeList end;
    int[] faces = new int[2];
    int faceCount;
    boolean blocksSmoothing = false;

    EdgeSegment(EdgeList A, EdgeList B)
    {
        start = A;
        end = B;
        faceCount = 0;
    }

    /**
     * Only the first two faces are stored, but faceCount goes on counting every call, so it
     * can exceed 2.
     */
    void addFace(int face)
    {
        if (faceCount < 2) {
            faces[faceCount] = face;
        }

        faceCount++;
    }

    void releaseFaces()
    {
        faces = null;
    }
}
