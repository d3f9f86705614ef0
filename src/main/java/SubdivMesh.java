/*
 * Decodes a compressed triangle mesh from an SwfBitReader into vertex records and index triples.
 * decode drives the process. First, readMesh reads the header, per-command tags, quantized
 * position values, vertex merge pairs and an optional scale. The commands are then replayed: each
 * either starts an isolated triangle or attaches one to the head of the open-edge list in edges.
 * addEdge and edgeIndexMap decide whether an edge stays open, and oppositeVertices remembers each
 * edge's third vertex so that new vertex positions can be predicted from neighbouring faces.
 * Finally, merge pairs rewrite and compact vertex indices in faces and hard edges, and the output
 * vertices are built.
 */
import java.util.Hashtable;

/**
 * After decode, vertices holds outVertexCount records and faces holds the index triples. faces has
 * one row per header face, and commands fill the first outFaceCount rows.
 */
public class SubdivMesh {
    int[] tags;
    float[] positions;
    int commandCount;  // number of encoded commands
    int pointCount;    // number of stored positions
    int faceCount;     // triangle count
    int mergeCount;    // number of vertex merge pairs
    float scaleX = 1.0f;   // scale x
    float scaleY = 1.0f;   // scale y
    float scaleZ = 1.0f;   // scale z
    EdgeList2 edges;   // open edges of the mesh being built
    EdgeKey[] edgeKeys;     // edge keys by index
    int edgeKeyCount;     // number of entries in edgeKeys
    float floatScale;  // 2^(coordBits-3) - 1
    int[] mergePairs = null; // vertex merge pairs (from, to)
    int[] currentFace = null; // face being processed
    Vector3 cacheQ = new Vector3();
    Vector3 cacheR = new Vector3();
    Vector3 cacheS = new Vector3();
    Vector3 cacheT = new Vector3();
    Hashtable oppositeVertices = null; // opposite vertex map
    Hashtable edgeIndexMap = null; // edge key -> index map
    public int outFaceCount;     // number of output faces
    public int outVertexCount;   // number of output vertices
    public EdgeList[] vertices;    // output vertex array
    public int[][] faces;       // output face array

    /**
     * decode allocates faces again through readMesh and rebuilds vertices, so clearing only drops
     * the previous result arrays.
     */
    void clearOutput() {
        this.vertices = null;
        this.faces = null;
    }

    /**
     * The reader must be positioned at the mesh data; stop bounds the optional trailing scale
     * block.
     */
    void readMesh(SwfBitReader reader, int stop) {
        reader.alignToByte();

        // The header starts with four 8-bit field widths: tag bits, extra bits for tag 2,
        // coordinate bits and merge index bits.
        int tagBits = reader.readUI8();
        int extraBits = reader.readUI8();
        int coordBits = reader.readUI8();
        int indexBits = reader.readUI8();

        this.commandCount = reader.readBits(31);
        this.pointCount = reader.readBits(31);
        this.faceCount = reader.readBits(31);
        // The stored count is of indices, two per pair, so 6 gives 3 pairs and an odd count drops
        // the last index.
        this.mergeCount = reader.readBits(31) / 2;

        // Each command takes two ints: the tag, and for tag 2 only, the index of an existing
        // vertex that closes the triangle; other tags store 0.
        this.tags = new int[(this.commandCount * 2)];
        this.positions = new float[this.pointCount * 3];
        this.faces = new int[this.faceCount][3];

        // Read command tag and extra data
        for (int v = 0; v < this.commandCount; ++v) {
            this.tags[v * 2] = reader.readBits(tagBits);
            if (this.tags[v * 2] == 2) {
                this.tags[v * 2 + 1] = reader.readBits(extraBits);
            } else {
                this.tags[v * 2 + 1] = 0;
            }
        }
        // With coordBits 10, floatScale is 2^7 - 1 = 127 and offset is 2^9 - 1 = 511, so unsigned
        // values 0..1023 become -511..512.
        this.floatScale = (float) Math.pow(2, (coordBits - 3)) - 1;
        int offset = (int) (Math.pow(2, (coordBits - 1)) - 1);
        // Read x, y, z for each vertex, centered about zero
        for (int v = 0; v < this.pointCount; ++v) {
            // For vertices created by tag 1, these values are later added to a predicted position,
            // so they act as corrections.
            this.positions[v * 3] = reader.readBits(coordBits);
            this.positions[v * 3] -= offset;
            this.positions[v * 3 + 1] = reader.readBits(coordBits);
            this.positions[v * 3 + 1] -= offset;
            this.positions[v * 3 + 2] = reader.readBits(coordBits);
            this.positions[v * 3 + 2] -= offset;
        }
        // Read vertex merge pairs
        this.mergePairs = new int[mergeCount * 2];
        for (int e = 0; e < mergeCount; ++e) {
            this.mergePairs[e * 2] = reader.readBits(indexBits); // from vertex index
            this.mergePairs[e * 2 + 1] = reader.readBits(indexBits); // to vertex index
        }
        // Optional scale override
        if (reader.position < stop) {
            int sx = reader.readBits(31);
            int sy = reader.readBits(31);
            int sz = reader.readBits(31);
            this.scaleX = Float.intBitsToFloat(sx) / this.floatScale;
            this.scaleY = Float.intBitsToFloat(sy) / this.floatScale;
            this.scaleZ = Float.intBitsToFloat(sz) / this.floatScale;
        }
    }

    /**
     * The first time a key is seen, it takes the next edgeKeys slot, is indexed and is appended to
     * the open list. Seeing it a second time removes the stored instance from the open list. Later
     * sightings find the key indexed but no longer listed, and remove then does nothing. edgeKeys
     * has faceCount * 3 slots, and each face adds at most three keys.
     */
    void addEdge(int from, int to) {
        EdgeKey ek = new EdgeKey(this, from, to);
        EdgeIndex ei = (EdgeIndex) this.edgeIndexMap.get(ek);
        if (ei == null) {
            // Add new edge to list and map
            this.edgeKeys[this.edgeKeyCount] = ek;
            this.edgeIndexMap.put(ek, new EdgeIndex(this, this.edgeKeyCount));
            ++this.edgeKeyCount;
            this.edges.append(ek);
        } else {
            // Edge already exists, remove from list (creates internal edge)
            this.edges.remove(this.edgeKeys[ei.index]);
        }
    }

    /**
     * Returns the third vertex recorded for this edge key by an earlier face, or -1 when none was
     * recorded.
     */
    int findOppositeVertex(int from, int to) {
        EdgeKey ek = new EdgeKey(this, from, to);
        EdgeIndex ix = (EdgeIndex) this.oppositeVertices.get(ek);
        int result;
        if (ix == null) {
            result = -1;
        } else {
            result = ix.index;
        }
        return result;
    }

    /**
     * Each hardEdges row holds a vertex index pair in its first two entries. The first
     * hardEdgeCount rows are remapped in place, and the same array is returned.
     */
    int[][] decode(SwfBitReader reader, int[][] hardEdges, int hardEdgeCount, int stop) {
        // The open-edge list is created before readMesh, and the tables below are sized from the
        // face count that readMesh reads.
        this.edges = new EdgeList2(this);
        this.readMesh(reader, stop);
        this.edgeKeys = new EdgeKey[this.faceCount * 3];
        this.edgeKeyCount = 0;
        this.oppositeVertices = new Hashtable(this.faceCount * 3, 0.9f);
        this.edgeIndexMap = new Hashtable(this.faceCount * 3, 0.9f);
        int outFaces = 0;
        int outVerts = 0;
        // Commands run in stream order, and a tag outside 0..3 does nothing. Tags 1 to 3 read the
        // head of the open-edge list, so that list must not be empty.
        for (int v = 0; v < this.commandCount; ++v) {
            switch (this.tags[v * 2]) {
                case 0: {
                    // Isolated triangle made of three new vertices
                    currentFace = this.faces[outFaces];
                    currentFace[0] = outVerts;
                    ++outVerts;
                    currentFace[1] = outVerts;
                    ++outVerts;
                    currentFace[2] = outVerts;
                    ++outVerts;
                    // Unlike in addEdge, these keys are indexed without a lookup in edgeIndexMap;
                    // append still ignores a key that is already listed.
                    EdgeKey ek = new EdgeKey(this);
                    ek.from = currentFace[0];
                    ek.to = currentFace[1];
                    this.edges.append(ek);
                    this.edgeKeys[this.edgeKeyCount] = ek;
                    this.edgeIndexMap.put(ek, new EdgeIndex(this, this.edgeKeyCount));
                    ++this.edgeKeyCount;
                    ek = new EdgeKey(this);
                    ek.from = currentFace[1];
                    ek.to = currentFace[2];
                    this.edges.append(ek);
                    this.edgeKeys[this.edgeKeyCount] = ek;
                    this.edgeIndexMap.put(ek, new EdgeIndex(this, this.edgeKeyCount));
                    ++this.edgeKeyCount;
                    ek = new EdgeKey(this);
                    ek.from = currentFace[2];
                    ek.to = currentFace[0];
                    this.edges.append(ek);
                    this.edgeKeys[this.edgeKeyCount] = ek;
                    this.edgeIndexMap.put(ek, new EdgeIndex(this, this.edgeKeyCount));
                    ++this.edgeKeyCount;
                    // Each edge of the face maps to the face's remaining vertex, which tag 1 later
                    // reads through findOppositeVertex.
                    this.oppositeVertices.put(new EdgeKey(this, currentFace[0], currentFace[1]), new EdgeIndex(this, currentFace[2]));
                    this.oppositeVertices.put(new EdgeKey(this, currentFace[2], currentFace[0]), new EdgeIndex(this, currentFace[1]));
                    this.oppositeVertices.put(new EdgeKey(this, currentFace[1], currentFace[2]), new EdgeIndex(this, currentFace[0]));
                    ++outFaces;
                    break;
                }
                case 1: {
                    // New vertex predicted from the triangle across the head edge
                    EdgeKey edge = this.edges.head.key;
                    // The new face reverses the head edge, running through to, then from, then the
                    // new vertex.
                    currentFace = this.faces[outFaces];
                    currentFace[2] = outVerts;
                    currentFace[0] = edge.to;
                    currentFace[1] = edge.from;
                    int vi = edge.from;
                    int vj = edge.to;
                    // The head edge must already have a recorded opposite vertex; a result of -1
                    // would make vC negative and the position read would throw.
                    int ci = this.findOppositeVertex(vi, vj);
                    int vAi = vi * 3;
                    int vAj = vj * 3;
                    int vC = ci * 3;
                    // The prediction A + B - C is added to the stored correction. For example, A
                    // (0,0,0), B (2,0,0) and C (1,2,0) predict (1,-2,0), and a stored (0,1,0)
                    // gives (1,-1,0).
                    this.positions[outVerts * 3] += this.positions[vAi] + this.positions[vAj] - this.positions[vC];
                    this.positions[outVerts * 3 + 1] += this.positions[vAi + 1] + this.positions[vAj + 1] - this.positions[vC + 1];
                    this.positions[outVerts * 3 + 2] += this.positions[vAi + 2] + this.positions[vAj + 2] - this.positions[vC + 2];
                    // Edges that are already open are retired by addEdge, and the others become
                    // open.
                    this.addEdge(currentFace[0], currentFace[1]);
                    this.addEdge(currentFace[1], currentFace[2]);
                    this.addEdge(currentFace[2], currentFace[0]);
                    // These puts overwrite any opposite vertex stored earlier under an equal key.
                    this.oppositeVertices.put(new EdgeKey(this, currentFace[0], currentFace[1]), new EdgeIndex(this, currentFace[2]));
                    this.oppositeVertices.put(new EdgeKey(this, currentFace[2], currentFace[0]), new EdgeIndex(this, currentFace[1]));
                    this.oppositeVertices.put(new EdgeKey(this, currentFace[1], currentFace[2]), new EdgeIndex(this, currentFace[0]));
                    ++outVerts;
                    ++outFaces;
                    break;
                }
                case 2: {
                    // Triangle on the head edge closed by an existing vertex
                    EdgeKey edge = this.edges.head.key;
                    currentFace = this.faces[outFaces];
                    // The third vertex is the extra value read with the tag; it is used as an
                    // index directly, and no position is written.
                    currentFace[2] = this.tags[v * 2 + 1];
                    currentFace[0] = edge.to;
                    currentFace[1] = edge.from;
                    this.addEdge(currentFace[0], currentFace[1]);
                    this.addEdge(currentFace[1], currentFace[2]);
                    this.addEdge(currentFace[2], currentFace[0]);
                    this.oppositeVertices.put(new EdgeKey(this, currentFace[0], currentFace[1]), new EdgeIndex(this, currentFace[2]));
                    this.oppositeVertices.put(new EdgeKey(this, currentFace[2], currentFace[0]), new EdgeIndex(this, currentFace[1]));
                    this.oppositeVertices.put(new EdgeKey(this, currentFace[1], currentFace[2]), new EdgeIndex(this, currentFace[0]));
                    ++outFaces;
                    break;
                }
                case 3:
                    // Drop the head edge from the open edge list
                    this.edges.remove(this.edges.head.key);
                    break;
            }
        }
        // Replace the first vertex of each merge pair with the second
        for (int e = 0; e < mergeCount; ++e) {
            int vi = this.mergePairs[e * 2];
            int vj = this.mergePairs[e * 2 + 1];
            for (int tri = 0; tri < outFaces; ++tri) {
                currentFace = faces[tri];
                currentFace[0] = currentFace[0] == vi ? vj : currentFace[0];
                currentFace[1] = currentFace[1] == vi ? vj : currentFace[1];
                currentFace[2] = currentFace[2] == vi ? vj : currentFace[2];
            }
            // Hard edges are pairs, so only their first two entries are rewritten.
            for (int tri = 0; tri < hardEdgeCount; ++tri) {
                currentFace = hardEdges[tri];
                currentFace[0] = currentFace[0] == vi ? vj : currentFace[0];
                currentFace[1] = currentFace[1] == vi ? vj : currentFace[1];
            }
        }
        // Remove the replaced vertices
        for (int e = 0; e < mergeCount * 2; e += 2) {
            int vi = this.mergePairs[e];
            // Shift trailing vertices down
            int end = outVerts * 3 - 3;
            for (int p = vi * 3; p < end; p += 3) {
                this.positions[p] = this.positions[p + 3];
                this.positions[p + 1] = this.positions[p + 4];
                this.positions[p + 2] = this.positions[p + 5];
            }
            // Decrement face indices >= vi
            for (int tri = 0; tri < outFaces; ++tri) {
                currentFace = faces[tri];
                currentFace[0] -= currentFace[0] >= vi ? 1 : 0;
                currentFace[1] -= currentFace[1] >= vi ? 1 : 0;
                currentFace[2] -= currentFace[2] >= vi ? 1 : 0;
            }
            // Decrement hard edge indices >= vi
            for (int tri = 0; tri < hardEdgeCount; ++tri) {
                currentFace = hardEdges[tri];
                currentFace[0] -= currentFace[0] >= vi ? 1 : 0;
                currentFace[1] -= currentFace[1] >= vi ? 1 : 0;
            }
            // Each merge pair removes exactly one vertex from the count.
            --outVerts;
        }
        // Finalize output
        outFaceCount = outFaces;
        outVertexCount = outVerts;
        // EdgeList objects serve as the vertex records, each carrying scaled x, y, z and its own
        // index.
        vertices = new EdgeList[outVertexCount];
        for (int i = 0; i < outVerts; ++i) {
            vertices[i] = new EdgeList();
            vertices[i].x = this.positions[i * 3] * scaleX;
            vertices[i].y = this.positions[i * 3 + 1] * scaleY;
            vertices[i].z = this.positions[i * 3 + 2] * scaleZ;
            vertices[i].index = i;
        }
        // Release working data
        this.tags = null;
        this.positions = null;
        this.edgeKeys = null;
        this.mergePairs = null;
        this.currentFace = null;
        this.oppositeVertices = null;
        this.edgeIndexMap = null;
        this.cacheQ = null;
        this.cacheR = null;
        this.cacheS = null;
        this.cacheT = null;
        return hardEdges;
    }
}
