import java.util.Vector;

/**
 * A 3D model resource (kind 13), read from the model tag: its triangle sets and UV sets, the
 * set of each triangle, hard edges and the compressed mesh stream, which build() decodes on first
 * use into the vertex and index buffers, triangles, edges and smoothing islands its models share.
 */
class AssetVisitor extends Resource {
    /** The triangle sets, then the UV sets. */
    AbstractAsset[] assets;
    int[] assignments;
    int[][] hardEdges;
    int meshStart, meshEnd;

    Vector models = new Vector();
    boolean built;
    BoundedVertexList vertexBuffer;
    TriangleIndexBuffer indexBuffer;
    int flags;
    MeshPartitioner[] groups;
    Vector triangleSets = new Vector();
    Triangle[] triangles;
    /** The number of normal slots (islands) and of triangles. */
    int vertexCount, normalCount;

    AssetVisitor() {
        kind = 13;
    }

    /**
     * The tag: UI16 id, name, UI8 triangle set count and the sets, UI8 UV set count and for each
     * its UI8 mode and the set; then, from a byte boundary, UI8 bits and the set of each triangle
     * (31-bit count first), UI16 hard edge count and their 31-bit vertex pairs; the mesh stream
     * fills the rest of the tag.
     */
    int read(DataSource in) {
        size = in.readUI16();
        name = in.readString();
        int sets = in.readUI8();
        Vector all = new Vector();
        for (int i = 0; i < sets; i++) {
            MeshPartitioner p = new MeshPartitioner();
            p.load(in);
            all.addElement(p);
            triangleSets.addElement(p);
        }
        in.alignToByte();
        for (int i = in.readUI8(); i > 0; i--) {
            UvSet uv = new UvSet(in.readUI8());
            uv.load(in);
            all.addElement(uv);
        }
        assets = new AbstractAsset[all.size()];
        all.copyInto(assets);
        in.alignToByte();
        int bits = in.readUI8();
        // A 31-bit count, then one triangle-set index per triangle, each bits wide.
        assignments = new int[in.readBits(31)];
        for (int i = 0; i < assignments.length; i++)
            assignments[i] = in.readBits(bits);
        in.alignToByte();
        hardEdges = new int[in.readUI16()][2];
        for (int i = 0; i < hardEdges.length; i++) {
            hardEdges[i][0] = in.readBits(31);
            hardEdges[i][1] = in.readBits(31);
        }
        // The mesh stream is not decoded here; its range is kept for build.
        data = in.data;
        meshStart = in.position;
        meshEnd = in.end;
        return size;
    }

    /**
     * Gives the corner within a triangle: 4 gives 1. Negative input stays negative.
     */
    static int wrapVertex(int i) {
        return i % 3;
    }

    /** Decodes the mesh and builds what the models share. */
    void build() {
        SwfBitReader in = new SwfBitReader();
        in.setData(data, meshStart);
        SubdivMesh mesh = new SubdivMesh();
        mesh.decode(in, hardEdges, hardEdges.length, meshEnd);
        int faceCount = mesh.outFaceCount;
        vertexBuffer = new BoundedVertexList(mesh.outVertexCount);
        for (int i = 0; i < mesh.outVertexCount; i++)
            vertexBuffer.addVertex(mesh.vertices[i].x, mesh.vertices[i].y, mesh.vertices[i].z);
        indexBuffer = new TriangleIndexBuffer(faceCount);
        triangles = new Triangle[faceCount];
        Vector edges = new Vector();
        for (int f = 0; f < faceCount; f++) {
            int[] face = mesh.faces[f];
            indexBuffer.addTriangle(face[0], face[1], face[2]);
            EdgeList a = mesh.vertices[face[0]], b = mesh.vertices[face[1]], c = mesh.vertices[face[2]];
            Triangle t = new Triangle(a, b, c);
            t.id = f;
            // edge slot k is the edge opposite corner k
            t.edgeAB = edge(b, c, edges, f);
            t.edgeBC = edge(c, a, edges, f);
            t.edgeCA = edge(a, b, edges, f);
            triangles[f] = t;
        }
        // islands of smoothing do not cross open or hard edges
        for (int i = 0; i < edges.size(); i++) {
            EdgeSegment e = (EdgeSegment) edges.elementAt(i);
            // Edges with fewer than two faces are open.
            e.blocksSmoothing = e.faceCount < 2;
        }
        for (int i = 0; i < hardEdges.length; i++) {
            EdgeSegment e = mesh.vertices[hardEdges[i][0]].findSegment(mesh.vertices[hardEdges[i][1]], edges);
            // Hard edges whose vertices share no edge in the decoded mesh are ignored.
            if (e != null)
                e.blocksSmoothing = true;
        }
        groups = new MeshPartitioner[triangleSets.size()];
        triangleSets.copyInto(groups);
        for (int g = 0; g < groups.length; g++) {
            // Each group picks its triangles by its own index g in assignments.
            groups[g].collectIndices(g, assignments, faceCount);
            groups[g].attach(this);
            groups[g].claimTriangles();
        }
        // The assets array holds the triangle sets first, so the UV sets start at groups.length.
        for (int i = groups.length; i < assets.length; i++)
            assets[i].attach(this);
        int cursor = 0;
        // Island slots are numbered across all groups in turn. Groups with 3 and 5 islands take
        // 0..2 and 3..7, giving vertexCount 8.
        for (int g = 0; g < groups.length; g++)
            cursor += groups[g].buildIslands(cursor);
        vertexCount = cursor;
        normalCount = faceCount;
        // Decoder output is released only after vertices, faces and edges have been copied out.
        mesh.clearOutput();
        built = true;
    }

    /** The edge from p to q, shared with the triangles already on it. */
    static EdgeSegment edge(EdgeList p, EdgeList q, Vector edges, int triangle) {
        // The new edge's index is recorded on both endpoints so that a lookup from either end
        // finds it.
        EdgeSegment e = p.findSegment(q, edges);
        if (e == null) {
            e = new EdgeSegment(p, q);
            p.append(edges.size());
            q.append(edges.size());
            edges.addElement(e);
        }
        e.addFace(triangle);
        return e;
    }
}
