/**
 * Computes reflection-mapped texture coordinates for each of partitioner.islandCount entries. Each
 * entry reads a position and a normal through an index pair. The position, with x negated, is
 * reflected about the normal minus one in z, and the result's y and x components, normalised,
 * become u and v. Two floats per entry go to out, so out needs 2 * islandCount slots;
 * positionOffset and normalOffset keep the last offsets read.
 */
public class ReflectionTexturer extends Effect {
    // Position and normal offsets of the last corner processed
    int positionOffset;
    int normalOffset;

    void computeTexCoords(Geometry geometry, MeshPartitioner partitioner, float[] out, Mipmap mipmap) {
        float[] positions = geometry.positions;
        float[] normals = geometry.normals;
        int[] islandIndices = partitioner.islandIndices; // pairs of [vertexIdx, normalIdx]
        int texW = mipmap.width;
        int texH = mipmap.height;
        // Half sizes are used because each direction component lies in -1..1: dirY + 1 spans 0..2,
        // so u spans 0..width. For example, dirY 0 on a 256-wide mipmap gives u 128.
        texW >>= 1;
        texH >>= 1;
        for (int i = 0; i < partitioner.islandCount; i++) {
            // Fetch vertex position and its normal
            int baseVert = i * 2;
            int off = i * 2;
            positionOffset = islandIndices[baseVert];
            float vx = positions[positionOffset];
            float vy = positions[positionOffset + 1];
            float vz = positions[positionOffset + 2];
            float negX = -vx;
            normalOffset = islandIndices[baseVert + 1];
            float rx = normals[normalOffset];
            float ry = normals[normalOffset + 1];
            float rz = normals[normalOffset + 2] - 1.0f;
            // Reflect the position about the shifted normal
            float dot = (ry * vy + rx * negX + rz * vz) * 2.0f;
            float lenSq = ry * ry + rx * rx + rz * rz;
            float scale = dot / lenSq;
            float rfx = negX - scale * rx;
            float rfy = vy - scale * ry;
            float rfz = vz - scale * rz;
            // Map to texture coordinates
            float len = (float) Math.sqrt(rfy * rfy + rfx * rfx + rfz * rfz);
            // Adding 0.1 to the length keeps each component strictly inside -1..1, so coordinates
            // stay short of the texture edges.
            len += 0.1f;
            float dirX = rfx / len;
            float dirY = rfy / len;
            out[off++] = texW * (dirY + 1.0f);
            out[off++] = texH * (dirX + 1.0f);
        }
    }
}
