public class ReflectionTexturer extends Effect {
    // Position and normal offsets of the last corner processed
    int indexA;
    int indexB;

    void computeTexCoords(Geometry geometry, MeshPartitioner partitioner, float[] out, Mipmap mipmap) {
        float[] positions = geometry.positions;
        float[] normals = geometry.normals;
        int[] islandIndices = partitioner.islandIndices; // pairs of [vertexIdx, normalIdx]
        int texW = mipmap.width;
        int texH = mipmap.height;
        texW >>= 1;
        texH >>= 1;
        for (int i = 0; i < partitioner.islandCount; i++) {
            // Fetch vertex position and its normal
            int baseVert = i * 2;
            int off = i * 2;
            indexA = islandIndices[baseVert];
            float vx = positions[indexA];
            float vy = positions[indexA + 1];
            float vz = positions[indexA + 2];
            float nx = -vx;
            indexB = islandIndices[baseVert + 1];
            float rx = normals[indexB];
            float ry = normals[indexB + 1];
            float rz = normals[indexB + 2] - 1.0f;
            // Reflect the position about the shifted normal
            float dot = (ry * vy + rx * nx + rz * vz) * 2.0f;
            float lenF = ry * ry + rx * rx + rz * rz;
            float invLen = dot / lenF;
            float rfx = nx - invLen * rx;
            float rfy = vy - invLen * ry;
            float rfz = vz - invLen * rz;
            // Map to texture coordinates
            float len = (float) Math.sqrt(rfy * rfy + rfx * rfx + rfz * rfz);
            len += 0.1f;
            float dirX = rfx / len;
            float dirY = rfy / len;
            out[off++] = (float) texW * (dirY + 1.0f);
            out[off++] = (float) texH * (dirX + 1.0f);
        }
    }
}
