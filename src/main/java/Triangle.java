class Triangle
{
    int id;
    MeshPartitioner triangleSet;
    int[] cornerIslands;

    EdgeList vertexA;
    EdgeList vertexB;
    EdgeList vertexC;

    /**
     * The corner its index entries start from; a fresh triangle starts at corner 0.
     */
    int firstCorner;

    EdgeSegment edgeAB;
    EdgeSegment edgeBC;
    EdgeSegment edgeCA;

    Triangle(EdgeList A, EdgeList B, EdgeList C)
    {
        vertexA = A;
        vertexB = B;
        vertexC = C;

        cornerIslands = new int[3];
        firstCorner = 0;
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
