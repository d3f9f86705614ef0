class EdgeSegment
{
    EdgeList start;
    EdgeList end;
    int[] samples = new int[2];
    int sampleCount;
    boolean visited = false;

    EdgeSegment(EdgeList A, EdgeList B)
    {
        start = A;
        end = B;
        sampleCount = 0;
    }

    /**
     * Only the first two samples are stored, but sampleCount goes on counting every call, so it
     * can exceed 2.
     */
    void addSample(int pointIndex)
    {
        if (sampleCount < 2) {
            samples[sampleCount] = pointIndex;
        }

        sampleCount++;
    }

    void releaseSamples()
    {
        samples = null;
    }
}
