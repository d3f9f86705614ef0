/**
 * Packed triangle index data, nine ints per triangle.
 * [0..2]: vertex indices * 3
 * [3..8]: indices written from a MeshPartitioner, * 2
 */
public class TriangleIndexBuffer {
    /**
     * Rows are addressed by mesh triangle number; count tracks only rows appended by addTriangle.
     */
    int[] indices;
    int count;

    public TriangleIndexBuffer(int capacity) {
        this.indices = new int[capacity * 9];
        this.count = 0;
    }

    /** Append a triangle's three vertex indices (×3). */
    public void addTriangle(int a, int b, int c) {
        int offset = 9 * this.count;
        this.indices[offset] = a * 3;
        this.indices[offset + 1] = b * 3;
        this.indices[offset + 2] = c * 3;
        this.count++;
    }

    void writeCornerIndices(MeshPartitioner partitioner) {
        for (int i = 0; i < partitioner.groupCount; i++) {
            Triangle tri = partitioner.triangles[i];
            int cornerA = tri.firstCorner;
            int cornerB = AssetVisitor.wrapVertex(tri.firstCorner + 1);
            int cornerC = AssetVisitor.wrapVertex(tri.firstCorner + 2);
            int triIdx = partitioner.groupMembers[i];
            int offset = 9 * triIdx;
            // Corner slots are group-local: for group position i and corner c the value is
            // 2*(3*i+c), so i=2 and c=1 gives 14. The row itself comes from groupMembers, so the
            // capacity must cover the largest member index.
            this.indices[offset + 6] = 2 * (3 * i + cornerA);
            this.indices[offset + 7] = 2 * (3 * i + cornerB);
            this.indices[offset + 8] = 2 * (3 * i + cornerC);
        }
    }

    void writeIslandIndices(MeshPartitioner partitioner) {
        for (int i = 0; i < partitioner.groupCount; i++) {
            int triIdx = partitioner.groupMembers[i];
            Triangle tri = partitioner.triangles[i];
            int cornerA = tri.firstCorner;
            int cornerB = AssetVisitor.wrapVertex(tri.firstCorner + 1);
            int cornerC = AssetVisitor.wrapVertex(tri.firstCorner + 2);
            int offset = 9 * triIdx;
            // Needs buildIslands to have run first. The values are group-local island numbers
            // times two, without islandBase.
            this.indices[offset + 3] = 2 * tri.cornerIslands[cornerA];
            this.indices[offset + 4] = 2 * tri.cornerIslands[cornerB];
            this.indices[offset + 5] = 2 * tri.cornerIslands[cornerC];
        }
    }

    void clear() {
        this.indices = null;
    }
}
