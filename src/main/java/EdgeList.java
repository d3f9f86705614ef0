/*
 * Keeps a vertex's position, index and the indices of its edges in a shared Vector; findSegment
 * scans those indices for the first EdgeSegment whose start or end is the given vertex, returning
 * null if none does.
 */
import java.util.Vector;

class EdgeList
{
    float x;
    float y;
    float z;
    int index;
    int[] items = new int[5];
    int count = 0;

    void append(int edgeIndex)
    {
        // Five slots are preallocated; past that, each append copies the items into an array just
        // one slot longer.
        if (count >= 5) {
            int[] old = items;
            items = new int[count + 1];
            for (int i = 0; i < count; i++)
            {
                items[i] = old[i];
            }
        }

        items[count] = edgeIndex;
        count++;
    }

    EdgeSegment findSegment(EdgeList baseVertex, Vector edges)
    {
        for (int i = 0; i < count; i++)
        {
            EdgeSegment line = (EdgeSegment) edges.elementAt(items[i]);
            if (line.start == baseVertex || line.end == baseVertex)
            {
                return line;
            }
        }

        return null;
    }

    void clear()
    {
        items = null;
    }
}
