class Triangle
{
    int id;
    MeshPartitioner material;
    int[] coords;

    EdgeList vertexA;
    EdgeList vertexB;
    EdgeList vertexC;

    /**
     * A fresh triangle starts in state 0.
     */
    int state;

    EdgeSegment edgeAB;
    EdgeSegment edgeBC;
    EdgeSegment edgeCA;

    Triangle(EdgeList A, EdgeList B, EdgeList C)
    {
        vertexA = A;
        vertexB = B;
        vertexC = C;

        coords = new int[3];
        state = 0;
    }

    /**
     * Drops references to points and edges so the graph can be collected.
     */
    void release()
    {
        edgeAB = null;
        edgeBC = null;
        edgeCA = null;
        vertexA = null;
        vertexB = null;
        vertexC = null;
    }
}
