/** An edge of the mesh being decoded, as a table key: (a, b) is the same edge as (b, a). */
class EdgeKey {
    int from, to;
    private final SubdivMesh mesh;

    EdgeKey(SubdivMesh mesh) {
        this.mesh = mesh;
    }

    EdgeKey(SubdivMesh mesh, int from, int to) {
        this(mesh);
        this.from = from;
        this.to = to;
    }

    public boolean equals(Object o) {
        // Anything but an EdgeKey throws ClassCastException, and null throws NullPointerException.
        EdgeKey k = (EdgeKey) o;
        return from == k.from && to == k.to || from == k.to && to == k.from;
    }

    public int hashCode() {
        // min and max give (a, b) and (b, a) the same hash, as equals needs.
        return Math.min(from, to) * 31 + Math.max(from, to);
    }
}
