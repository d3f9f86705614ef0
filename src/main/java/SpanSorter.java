/**
 * Sorts triangles into depth buckets and draws them in bucket order, batching runs that share a
 * span. setRange empties the buckets and fixes the depth mapping for a pass. addSpan stores a
 * mesh's shared arrays and returns its index. addEntry puts one triangle into a bucket chosen from
 * its depth, the reverse flag and depthGroup. flush walks every bucket in ascending order and
 * hands batches to each span's SoftwareRasterizer. The buckets form three rows of bucketsPerRow,
 * one row per depthGroup, and each bucket is a singly linked list threaded through nextLinks. Span
 * and entry data live in parallel arrays that grow on demand.
 */
class SpanSorter {
    float[][] spanVerts;
    int[][] spanIndices;
    float[][] spanScreens;
    Geometry[] spanShapes;
    SoftwareRasterizer[] spanDevices;
    MeshPartitioner[] spanMaterials;
    float[][][] spanLayers;
    int spanCount;
    int spanLimit;
    /**
     * Per entry, the index of the next entry in the same bucket, or -1 at the end of the list.
     */
    int[] nextLinks;
    int[] entrySpans;
    int[] entryTriangles;
    int[] entryMeta;
    int entryCount;
    int entryCapacity;
    int bucketCount;
    /**
     * Per bucket, the most recently added entry, or -1 when the bucket is empty.
     */
    int[] bucketHeads;
    int bucketsPerRow;
    float rangeMin;
    float rangeScale;
    /**
     * Largest batch passed to renderTriangles, and also the length of groupTriangles and
     * groupMeta.
     */
    int maxSpansPerGroup;
    int[] groupTriangles;
    int[] groupMeta;

    SpanSorter() {
        this.spanCount = 0;
        this.spanLimit = 0;
        this.entryCount = 0;
        this.entryCapacity = 0;
        this.bucketsPerRow = 1024;
        this.bucketCount = (this.bucketsPerRow * 3);
        this.bucketHeads = new int[this.bucketCount];
        this.maxSpansPerGroup = 128;
        this.groupTriangles = new int[this.maxSpansPerGroup];
        this.groupMeta = new int[this.maxSpansPerGroup];
        this.entryCapacity = 0;
        this.entryCount = 0;
        this.spanLimit = 0;
        this.spanCount = 0;
    }

    /**
     * Grows the four entry arrays together by a quarter plus 100, so capacities go 0, 100, 225,
     * 381. Only the first entryCount slots are copied, and the new arrays replace the old ones
     * only after the copy.
     */
    void growEntries() {
        int unsafe = ScriptObject.unsafeFlag;
        int newCapacity = this.entryCapacity + (this.entryCapacity >> 2) + 100;
        int[] newNextLinks = new int[newCapacity];
        int[] newSpans = new int[newCapacity];
        int[] newTriangles = new int[newCapacity];
        int[] newMeta = new int[newCapacity];
        int index = 0;
        boolean checkBound = unsafe == 0;
        while (true) {
            if (checkBound) {
                if (index < this.entryCount) {
                    checkBound = false;
                    continue;
                }

                this.nextLinks = newNextLinks;
                this.entrySpans = newSpans;
                this.entryTriangles = newTriangles;
                this.entryMeta = newMeta;
                this.entryCapacity = newCapacity;
                if (unsafe == 0) {
                    return;
                }
            } else {
                newNextLinks[index] = this.nextLinks[index];
                newSpans[index] = this.entrySpans[index];
                newTriangles[index] = this.entryTriangles[index];
                newMeta[index] = this.entryMeta[index];
            }

            ++index;
            checkBound = true;
        }
    }

    /**
     * Grows the seven span arrays together to twice plus one, giving 1, 3, 7, 15 slots. Each span
     * keeps its index, so the span numbers already stored in entries stay valid.
     */
    void growSpans() {
        int unsafe = ScriptObject.unsafeFlag;
        int newLimit = (this.spanLimit << 1) + 1;
        float[][][] newLayers = new float[newLimit][][];
        Geometry[] newShapes = new Geometry[newLimit];
        SoftwareRasterizer[] newDevices = new SoftwareRasterizer[newLimit];
        float[][] newScreens = new float[newLimit][];
        float[][] newVerts = new float[newLimit][];
        int[][] newIndices = new int[newLimit][];
        MeshPartitioner[] newMaterials = new MeshPartitioner[newLimit];
        int index = 0;
        boolean checkBound = unsafe == 0;
        while (true) {
            if (checkBound) {
                if (index < this.spanCount) {
                    checkBound = false;
                    continue;
                }

                this.spanLayers = newLayers;
                this.spanDevices = newDevices;
                this.spanScreens = newScreens;
                this.spanVerts = newVerts;
                this.spanIndices = newIndices;
                this.spanMaterials = newMaterials;
                this.spanLimit = newLimit;
                this.spanShapes = newShapes;
                if (unsafe == 0) {
                    return;
                }
            } else {
                newLayers[index] = this.spanLayers[index];
                newDevices[index] = this.spanDevices[index];
                newScreens[index] = this.spanScreens[index];
                newVerts[index] = this.spanVerts[index];
                newIndices[index] = this.spanIndices[index];
                newMaterials[index] = this.spanMaterials[index];
                newShapes[index] = this.spanShapes[index];
            }

            ++index;
            checkBound = true;
        }
    }

    void reset() {
        if(this.spanDevices != null) {
            int index = 0;
            boolean checkBound = ScriptObject.unsafeFlag == 0;
            // The spanDevices references are cleared before the array itself is dropped.
            while((!checkBound) || (index < this.spanDevices.length)) {
                checkBound = false;
                this.spanDevices[index] = null;
                ++index;
                checkBound = true;
            }
        }

        this.spanDevices = null;
        this.spanShapes = null;
        this.spanLayers = null;
        this.spanScreens = null;
        this.spanVerts = null;
        this.spanIndices = null;
        this.spanMaterials = null;
        this.entryTriangles = null;
        this.entrySpans = null;
        this.nextLinks = null;
        this.bucketHeads = null;
        this.groupTriangles = null;
        this.groupMeta = null;
        this.entryCapacity = 0;
        this.entryCount = 0;
    }

    /**
     * Must run before addEntry in each pass. It empties every bucket and restarts both counters,
     * which drops earlier entries and spans. A negative near is raised to 0. When far is not
     * beyond near, a scale of 0 sends every depth to bucket 0 of its row.
     */
    void setRange(float near, float far) {
        int index = 0;
        int unsafe = ScriptObject.unsafeFlag;
        this.entryCount = 0;
        this.spanCount = 0;
        boolean checkBound = unsafe == 0;
        while((!checkBound) || (index < this.bucketCount)) {
            checkBound = false;
            this.bucketHeads[index] = -1;
            ++index;
            checkBound = true;
        }

        if(near < 0f) {
            near = 0f;
        }

        if(far <= near) {
            this.rangeScale = 0f;
            this.rangeMin = 0f;
            if(unsafe == 0) {
                return;
            }
        }

        // Example: near 10 and far 20 give a scale of 1023 / 10 = 102.3, so depth 15 lands in
        // bucket 511 and depth 20 in bucket 1023.
        this.rangeMin = near;
        // The scale maps the span from near to far onto bucket indices. It divides by
        // bucketsPerRow-1 so that depth far maps exactly to the last bucket.
        this.rangeScale = (this.bucketsPerRow - 1) / (far - near);
    }

    /**
     * Grows the arrays when they are full, then stores the span at spanCount and returns that
     * index, which callers pass to addEntry as spanIndex.
     */
    final int addSpan(Geometry shape, float[] screen, int[] indices, float[][] layers, SoftwareRasterizer device, MeshPartitioner material) {
        if(this.spanCount == this.spanLimit) {
            this.growSpans();
        }

        this.spanShapes[this.spanCount] = shape;
        this.spanLayers[this.spanCount] = layers;
        this.spanDevices[this.spanCount] = device;
        this.spanScreens[this.spanCount] = screen;
        this.spanVerts[this.spanCount] = shape.vertices;
        this.spanIndices[this.spanCount] = indices;
        this.spanMaterials[this.spanCount] = material;
        return this.spanCount++;
    }

    /**
     * Example with near 10 and far 20: depth 25 gives 1534, which is clamped to 1023. With reverse
     * it becomes 0, and with depthGroup 2 it moves to 2048. Only a positive depthGroup shifts
     * rows, so 0 and negative values both use row 0.
     */
    final void addEntry(int triangle, float depth, int spanIndex, int depthGroup, boolean reverse, int meta) {
        if(this.entryCount == this.entryCapacity) {
            this.growEntries();
        }

        // The cast truncates toward zero, so depths just below near still give 0 before the clamp.
        int bucket = ((int)((depth - this.rangeMin) * this.rangeScale));
        if(bucket < 0) {
            bucket = 0;
        }

        if(bucket >= this.bucketsPerRow) {
            bucket = this.bucketsPerRow - 1;
        }

        if(reverse) {
            bucket = this.bucketsPerRow - 1 - bucket;
        }

        if(depthGroup > 0) {
            bucket += depthGroup * this.bucketsPerRow;
        }

        // push the entry onto the bucket's linked list
        int previousHead = this.bucketHeads[bucket];
        this.entryTriangles[this.entryCount] = triangle;
        this.entrySpans[this.entryCount] = spanIndex;
        // The new entry becomes the head, so flush visits a bucket's entries newest first.
        this.bucketHeads[bucket] = this.entryCount;
        this.nextLinks[this.entryCount] = previousHead;
        this.entryMeta[this.entryCount] = meta;
        ++this.entryCount;
    }

    /**
     * Walks buckets from index 0 upward, and within a bucket from the newest entry, so row 0 is
     * drawn before rows 1 and 2. currentSpan carries over between buckets, so entries of the same
     * span in neighbouring buckets join one batch. currentSpan starts at -1, so the first entry
     * always loads its span's arrays.
     */
    final void flush(Renderer renderer) {
        int currentSpan = -1;
        int groupSize = 0;
        float[][] layers = null;
        SoftwareRasterizer device = null;
        Geometry shape = null;
        int[] indices = null;
        float[] screen = null;
        float[] verts = null;
        MeshPartitioner material = null;
        int bucket = 0;
        while (true) {
            int head;
            // Past the last bucket, head reuses groupSize only to test whether a final batch
            // remains, and that batch is drawn before returning.
            if (bucket >= this.bucketCount) {
                head = groupSize;
                if (ScriptObject.unsafeFlag == 0) {
                    if (head > 0) {
                        device.geometry = shape;
                        device.renderTriangles(this.groupTriangles, groupSize, screen, verts, indices, layers, renderer, shape.renderFlags, material, this.groupMeta);
                    }
                    return;
                }
            } else {
                head = this.bucketHeads[bucket];
            }

            // walk the bucket's entries, batching consecutive entries of the same span
            int entry = head;
            if (entry != -1) {
                do {
                    int span = this.entrySpans[entry];
                    // A batch is flushed either when the span changes or when groupTriangles and
                    // groupMeta are full. Both arrays hold maxSpansPerGroup items, so the size cap
                    // keeps the writes below in range.
                    if (span != currentSpan || groupSize == this.maxSpansPerGroup) {
                        if (groupSize > 0) {
                            device.geometry = shape;
                            device.renderTriangles(this.groupTriangles, groupSize, screen, verts, indices, layers, renderer, shape.renderFlags, material, this.groupMeta);
                        }

                        device = this.spanDevices[span];
                        shape = this.spanShapes[span];
                        screen = this.spanScreens[span];
                        verts = this.spanVerts[span];
                        indices = this.spanIndices[span];
                        material = this.spanMaterials[span];
                        layers = this.spanLayers[span];
                        currentSpan = span;
                        groupSize = 0;
                    }

                    this.groupMeta[groupSize] = this.entryMeta[entry];
                    this.groupTriangles[groupSize++] = this.entryTriangles[entry];
                    entry = this.nextLinks[entry];
                } while (entry != -1);
            }

            ++bucket;
        }
    }
}
