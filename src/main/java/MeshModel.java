import java.util.Vector;

// Runtime mesh model.
// Bound to a source Bundle by (bundle, name); the name is resolved lazily to an
// AssetVisitor resource (kind 13) whose shared geometry is then linked in.
//
// Geometry model:
//   - normals[]: one normal per triangle, computed by computeFaceNormals
//   - normalData[]: per-vertex normals, averaged by computeVertexNormals
//   - setRefs[]: SpriteBatch bound to each triangle set, looked up by set name
//   - groups: Material table shared from the owner

public class MeshModel implements Drawable {

    ScriptObject script;         // owning script object
    Lighting source;           // movie taken from the bound bundle
    String name;             // name of the resource this model is bound to
    AssetVisitor owner;            // resolved resource providing the shared geometry

    BoundedVertexList vertexBuffer;         // vertex positions, shared from owner
    TriangleIndexBuffer indexBuffer;        // triangle indices, shared from owner
    int vertexCount;

    Vector3[] normals;               // per-face normals (Vector3[faceCount])

    float[] normalData;              // per-vertex normals, three floats per vertex

    Vector names = new Vector();   // triangle set names registered via putSet
    Vector sets = new Vector();    // SpriteBatch registered for each name
    int setCount;
    MeshPartitioner[] triangleSets; // triangle sets of the owner
    SpriteBatch[] setRefs;      // SpriteBatch bound to each triangle set

    float[][][] texCoords; // texture coordinates of each layer, allocated per triangle set

    MeshPartitioner[] groups;    // Material tables

    int flags;

    int stamp = -1;           // latest stamp seen, from blaze3d or the bound SpriteBatches
    int refCount = 0;    // reference count

    public void setScript(ScriptObject script) {
        this.script = script;
    }

    public ScriptObject getScript() {
        return script;
    }

    public void attachContext(Lighting src) {
        if (source == null) source = src;
    }

    public MeshModel() {}

    public MeshModel(String s, Bundle src) {
        bind(src, s);
    }

    // Clear the bindings, release all registered SpriteBatches and detach from the script.
    void releaseSets() {
        clearSets();
        int setIndex = 0;
        while (setIndex < sets.size()) {
            ((SpriteBatch) sets.elementAt(setIndex)).release();
            setIndex++;
        }
        sets.removeAllElements();
        sets = null;
        source = null;
        // Assumes a script was set; releasing without one fails here.
        script.host = null;
    }

    // Bind this model to a source bundle and resource name.
    // No-op if already bound to the same pair.
    public void bind(Bundle src, String newName) {
        // The name is compared by reference, not equals, so an equal but distinct string still
        // clears and rebinds.
        if (src != null && source == src.movie && this.name == newName) {
            return;
        }
        // clearSets empties name, so the new name must be assigned after it, not before.
        clearSets();
        this.name = newName;
        if (src != null) {
            // With a null bundle the previous movie is kept, so the model can still resolve the
            // new name against it.
            source = src.movie;
        }
        refreshTimestamp();
    }

    // Clear all triangle set bindings and release resources.
    void clearSets() {
        // Registrations must be dropped while setRefs and triangleSets are still populated, since
        // detachAll reads both.
        detachAll();
        int setIndex = 0;
        while (setIndex < setCount) {
            setRefs[setIndex] = null;
            setIndex++;
        }
        setCount = 0;
        triangleSets = null;
        setRefs = null;
        name = "";
        if (owner != null) {
            // Leaving the owner's models list keeps the owner from referring to a model that no
            // longer uses its geometry.
            owner.models.removeElement(this);
            owner = null;
        }
        vertexBuffer = null;
        indexBuffer = null;
        groups = null;
        normals = null;
        refreshTimestamp();
    }

    // Take a fresh stamp from blaze3d.
    void refreshTimestamp() {
        blaze3d.nextStamp();
        stamp = blaze3d.stamp;
    }

    // Raise stamp to the largest value reported by the bound SpriteBatches.
    // Lazy-resolves the owner resource on first call.
    // Returns the computed stamp.
    int computeStamp() {
        // Without a movie the name cannot be resolved, so the stamp is returned unchanged.
        if (source == null) return stamp;
        else {
            if (name != null && owner == null) {
                Resource res = source.findResource(name);
                // Only a resource of kind 13 is treated as an AssetVisitor; any other kind leaves
                // the model unlinked and it is retried on the next call.
                if (res != null && res.kind == 13) {
                    owner = (AssetVisitor) res;
                    owner.models.addElement(this);
                    linkToParent();
                }
            }
            int setIndex = 0;
            while (setIndex < setCount) {
                // A triangle set with no SpriteBatch bound has no stamp of its own.
                int batchStamp = setRefs[setIndex] == null ? stamp : setRefs[setIndex].computeStamp();
                if (batchStamp > stamp) stamp = batchStamp;
                setIndex++;
            }
            return stamp;
        }
    }

    // Attach this model to the owner AssetVisitor (shared geometry).
    // Populates vertexBuffer, indexBuffer, groups and the per-set arrays from the owner,
    // binds registered SpriteBatches by set name and computes the normals.
    // Calls owner.build() first if the owner has not been built yet.
    void linkToParent() {
        // The owner must be built before its buffers, groups and triangle sets are copied, or they
        // would not be ready.
        if (!owner.built) owner.build();
        vertexBuffer = owner.vertexBuffer;
        indexBuffer = owner.indexBuffer;
        flags = owner.flags;
        groups = owner.groups;
        vertexCount = owner.vertexCount;
        setCount = owner.triangleSets.size();
        triangleSets = new MeshPartitioner[setCount];
        setRefs = new SpriteBatch[setCount];
        texCoords = new float[setCount][][];
        int setIndex = 0;
        while (setIndex < setCount) {
            int nameIndex;
            MeshPartitioner set = (MeshPartitioner) owner.triangleSets.elementAt(setIndex);
            triangleSets[setIndex] = set;

            // Bind the SpriteBatch registered under this set's name, if any.
            nameIndex = names.indexOf(set.name);
            if (nameIndex != -1) {
                setRefs[setIndex] = (SpriteBatch) sets.elementAt(nameIndex);
                setRefs[setIndex].addSet(this, setIndex);

                indexBuffer.writeIslandIndices(set);
                if (set.uvSet != null)
                    indexBuffer.writeCornerIndices(set);
            }
            setIndex++;
        }
        // Three floats per vertex, e.g. 100 vertices give 300 entries.
        normalData = new float[3 * vertexCount];
        // Sized by the owner's normal count, since face normals are indexed by triangle index
        // rather than per set.
        normals = new Vector3[owner.normalCount];
        computeNormals();
    }

    // Attach or detach all triangle set-to-SpriteBatch registrations.
    // When attach=true: registers each triangle set with its SpriteBatch (setRefs[setIndex].addSet).
    // When attach=false: unregisters all registrations (setRefs[setIndex].removeSet).
    void refresh(boolean attach) {
        if (attach) attachAll();
        else detachAll();
    }

    // Register each triangle set with its bound SpriteBatch (setRefs[setIndex].addSet).
    void attachAll() {
        int setIndex = 0;
        while (setIndex < setCount) {
            if (setRefs[setIndex] != null) setRefs[setIndex].addSet(this, setIndex);
            setIndex++;
        }
    }

    // Unregister each triangle set from its bound SpriteBatch, by set name.
    void detachAll() {
        int setIndex = 0;
        while (setIndex < setCount) {
            if (setRefs[setIndex] != null)
                setRefs[setIndex].removeSet(this, triangleSets[setIndex].name);
            setIndex++;
        }
    }

    // Compute normals for all triangle sets.
    // Phase 1: computeFaceNormals per set (face normals).
    // Phase 2: computeVertexNormals per set (vertex normals from face normals).
    void computeNormals() {
        // All face normals must exist before any vertex normal is averaged, because an island may
        // refer to faces from other sets.
        int setIndex = 0;
        while (setIndex < setCount) {
            computeFaceNormals(triangleSets[setIndex]);
            setIndex++;
        }
        setIndex = 0;
        while (setIndex < setCount) {
            computeVertexNormals(triangleSets[setIndex]);
            setIndex++;
        }
    }

    // Compute the face normal of every triangle in a triangle set.
    // Each triangle uses nine index entries; the first three give the offsets of its
    // corner positions in the vertex array.
    void computeFaceNormals(MeshPartitioner tSet) {
        float[] verts = vertexBuffer.vertices;
        int[] indices = indexBuffer.indices;
        int faceCount = tSet.groupCount;
        int faceIndex = 0;
        while (faceIndex < faceCount) {
            int faceId = tSet.triangles[faceIndex].id;
            // Each triangle occupies nine index entries, so triangle 4 starts at index 36.
            int base = faceId * 9;
            int d0 = indices[base];
            int d1 = indices[base + 1];
            int d2 = indices[base + 2];
            // Normal vectors are created once and reused when geometry is rebuilt.
            if (normals[faceId] == null) normals[faceId] = new Vector3();
            // Corners are passed in the order d0, d2, d1; swapping them would flip the normal's
            // direction.
            Vector3.computeNormal(verts[d0], verts[d0 + 1], verts[d0 + 2],
                    verts[d2], verts[d2 + 1], verts[d2 + 2], verts[d1],
                    verts[d1 + 1], verts[d1 + 2], normals[faceId]);
            faceIndex++;
        }
    }

    // Compute per-vertex normals by summing and normalizing the adjacent face normals.
    // Each entry of islandFaces holds its length at [0] followed by face indices.
    // Stores the results in normalData at islandBase + island * 3.
    void computeVertexNormals(MeshPartitioner tSet) {
        Vector3 normalAccum = new Vector3();
        int baseIndex = tSet.islandBase;
        int island = 0;
        while (island < tSet.islandCount) {
            normalAccum.x = 0.0F;
            normalAccum.y = 0.0F;
            normalAccum.z = 0.0F;
            int[] islandArr = tSet.islandFaces[island];
            // The entry at [0] is the loop bound, so faces are read from [1] up to count - 1.
            int count = islandArr[0];
            int k = 1;
            while (k < count) {
                normalAccum.add(normals[islandArr[k]]);
                k++;
            }
            // Summing then normalizing gives an unweighted average of the adjacent face
            // directions.
            normalAccum.normalize();
            // Island 2 with islandBase 30 writes to normalData[36..38].
            int normIdx = baseIndex + (island * 3);
            normalData[normIdx] = normalAccum.x;
            normalData[normIdx + 1] = normalAccum.y;
            normalData[normIdx + 2] = normalAccum.z;
            island++;
        }
    }

    // Bind a SpriteBatch to a triangle set by name.
    // When owner!=null, rebinds the matching triangle set to the new SpriteBatch.
    // In all cases the name is recorded in names[] + sets[] for later linking.
    public void putSet(String setName, SpriteBatch batch) {
        // A trailing "triangleSet" suffix (11 characters) is stripped, so "hulltriangleSet" and
        // "hull" register under the same name.
        if (setName.endsWith("triangleSet")) setName = setName.substring(0, setName.length() - 11);
        if (owner != null) {
            MeshPartitioner asset = null;
            SpriteBatch found;
            int setIndex = 0;
            while (setIndex < setCount) {
                asset = triangleSets[setIndex];
                if (asset.name.equals(setName)) break;
                setIndex++;
            }
            if (setIndex != setCount) {
                found = setRefs[setIndex];
                // Rebinding the same SpriteBatch is a no-op; without this return it would be
                // removed and added again.
                if (found == batch) return;
                if (found != null) {
                    found.removeSet(this, asset.name);
                }
                setRefs[setIndex] = batch;
                batch.addSet(this, setIndex);
                indexBuffer.writeIslandIndices(asset);
                if (asset.uvSet != null)
                    indexBuffer.writeCornerIndices(asset);
            }
        }
        // The names/sets tables are kept in step with the live binding, so a later linkToParent
        // after rebinding picks up the newest SpriteBatch.
        int index = names.indexOf(setName);
        if (index == -1) {
            names.addElement(setName);
            sets.addElement(batch);
            // Each SpriteBatch held in sets carries one retain; releaseSets and replacement here
            // balance it with release.
            batch.retain();
            return;
        }
        SpriteBatch existing = (SpriteBatch) sets.elementAt(index);
        if (existing != batch) {
            // The replaced SpriteBatch loses the retain taken when it was registered; retaining
            // the new one keeps the count balanced.
            existing.release();
            sets.setElementAt(batch, index);
            batch.retain();
        }

    }

    // Find a SpriteBatch by name in the sets table.
    // Returns null if name is null or not found.
    public SpriteBatch findSet(String setName) {
        if (setName != null) {
            int ind = names.indexOf(setName);
            if (ind != -1) return (SpriteBatch) sets.elementAt(ind);
            return null;
        } else
            return null;
    }

    // Increment reference count.
    void acquire() {
        refCount++;
    }

    // Decrement reference count.
    // When reference count reaches zero, release sets.
    void release() {
        refCount--;
        // Only the transition to exactly zero releases; further release calls drive the count
        // negative without releasing again.
        if (refCount == 0) releaseSets();
    }
}
