import java.awt.Cursor;
import java.awt.Point;

/**
 * Composite layer that keeps its children in buckets hashed by depth and
 * rasterizes them into a {@link Mipmap}.
 */
class BucketLayer extends PlayerState
{
    // Top level context.
    Bundle context;

    // forces the layer to be updated even when it would otherwise be skipped
    boolean forceRedraw = false;

    // overlay node, if any
    ListNode overlay;

    // Children hashed by the low six bits of their depth.
    PlayerState[] buckets;

    PlayerState previous = null;

    // Dirty regions to be rendered.
    RegionClipper clipRegions;
    Rect currentRect;
    Rect targetRect;

    // colour (ARGB) of the background fill, 0 for none
    int backgroundColor = 0;

    // background fill covering the target rectangle
    GradientPaint backgroundFill;

    // Rasterizer scratch state.
    private EdgeWalker[] edgeTable;
    private EdgeWalker edgeHead;
    private EdgeBucket[] spanBuckets;
    private int[] greenBlueSums;
    private int[] redSums;
    GradientPaint[] slotPool;
    int slotCount;

    // Pass counter: incremented once per strip of four sub-lines and used
    // to tell fills and nodes touched in the current strip from stale ones.
    int passCounter = 0;

    // Lookup tables for sub-pixel coverage.
    static int[] MASK_WEIGHT_A = {
        0, 4, 3, 1, 2, 2, 1, 3, 1, 3, 2, 2, 1, 3, 2, 2
    };

    static int[] NIBBLE_PERMUTE = {
        0x0, 0xF, 0xE, 0x1, 0xC, 0x3, 0x2, 0xD,
        0x8, 0x7, 0x6, 0x9, 0x4, 0xB, 0xA, 0x5
    };

    static int[] PARITY_BITS = {
        0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 1, 1, 0
    };

    static int[] POPCOUNT_NIBBLE = {
        0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4
    };

    static int[] POPCOUNT_16BIT = new int[0x10000];

    static int[] BYTE_MASKS;

    static
    {
        for (int i = 0; i < 0x10000; i++)
        {
            // Each 16-bit index is split into four nibbles and their bit counts are summed, so
            // 0x00F3 gives 0 + 0 + 4 + 2 = 6 set bits.
            int n = i, sum = 0;
            for (int k = 0; k < 4; k++)
            {
                sum += POPCOUNT_NIBBLE[n & 0xF];
                n >>= 4;
            }
            POPCOUNT_16BIT[i] = sum;
        }
        // Entry k has a 1 in every byte from position k upward, so adding it counts one crossing
        // in all sub-pixel columns at or right of sub-pixel k.
        BYTE_MASKS = new int[] { 0x01010101, 0x01010100, 0x01010000, 0x01000000 };
    }

    /**
     * Initialise a compositor for {@link PlayerState} objects.
     * @param player the player.
     * @param owner the owning layer.
     * @param clip the clip that plays in this layer.
     * @param id passed on to the superclass.
     * @param placement passed on to the superclass.
     * @param depth passed on to the superclass.
     */
    BucketLayer(blaze3d player, BucketLayer owner, Bundle clip, int id, Bitmap placement, int depth)
    {
        // The superclass receives a fresh ShapeRasterizer, so each layer owns its own rasterizer.
        super(player, owner, new ShapeRasterizer(3), id, placement, depth);
        context = clip;
        clipRegions = new RegionClipper();
        // There are 64 buckets, one for each value of the low six depth bits; insertIntoBucket and
        // removeFromBucket index with the same mask.
        buckets = new PlayerState[0x40];
    }

    void release()
    {
        super.release();

        context = null;

        // Each successor is read before release is called, so the walk never depends on a released
        // node's link.
        for (int i = 0; i < 0x40; i++)
        {
            for (PlayerState node = buckets[i]; node != null;)
            {
                PlayerState next = node.next;
                node.release();
                node = next;
            }
        }
    }

    void buttonEvent(int events, boolean inside)
    {
        if ((events & 2) != 0)
            super.player.focus.setTarget(null);
        context.buttonEvent(events, inside);
    }

    int getCursorType()
    {
        // The hand cursor only when the mode is non-zero and the clip's useHandCursor is true;
        // every other case gives the default cursor.
        if (super.mode != 0)
            if (context.resolve(Bundle.useHandCursorKey, context.caseInsensitive).booleanValue())
                return Cursor.HAND_CURSOR;
        return Cursor.DEFAULT_CURSOR;
    }

    ScriptObject getContext()
    {
        return context;
    }

    void insertIntoBucket(PlayerState node)
    {
        // New nodes go to the head of their bucket, so a bucket's order is most recent first, not
        // depth order.
        node.next = buckets[node.depth & 0x3F];
        if (node.next != null)
            node.next.prev = node;
        buckets[node.depth & 0x3F] = node;
    }

    void removeFromBucket(PlayerState element, RegionClipper dirty)
    {
        element.clearChildren(dirty);

        if (element.next != null)
            element.next.prev = element.prev;

        if (element.prev != null)
            element.prev.next = element.next;
        else
            buckets[element.depth & 0x3F] = element.next;
        element.release();
    }

    void clearChildren(RegionClipper dirty)
    {
        if (context.drawing == null)
        {
            for (int i = 0; i < 0x40; i++)
                for (PlayerState node = buckets[i]; node != null; node = node.next)
                    removeFromBucket(node, dirty);
        }
        else
        {
            // A context with its own drawing has no children to drop, so only the area of its
            // rendered drawing is marked dirty.
            dirty.addRect(context.renderer.bounds);
        }
        context.clearCache();
    }

    void updateLayer(boolean force, ColorTransform cxform)
    {
        ColorTransform local;

        // Merge in any pending change of this layer.
        force |= super.changed;
        if (force)
        {
            // mark the old bounds as dirty
            if (!super.visible)
                clipRegions.addRect(super.bounds);
            // Dropping the edge list makes ensureSurface build a new one when the context has a
            // drawing.
            this.edgeList = null;
            updateTransform();

            // If there are no color updates then just inherit color xform.
            if (super.localColor == null)
                super.colorTransform = cxform;
            else
                super.colorTransform = combineColorTransform(cxform != null);
            super.changed = false;
        }

        local = super.colorTransform;

        // Reset the bounding box
        super.bounds.setEmpty();

        // A visible layer, a forced redraw or a mask is processed.
        if (super.visible || forceRedraw || super.clipNode != null)
        {
            // Update the children unless the context has a drawing of its own
            if (context.drawing == null)
            {
                for (int i = 0; i < 0x40; i++)
                {
                    for (PlayerState node = buckets[i]; node != null; node = node.next)
                    {
                        node.updateLayer(force, local);
                        super.bounds.union(node.bounds);
                    }
                }
                fills.removeAllElements();
            }
            else
            {
                // render the context's drawing
                context.renderer.matrix = super.globalMatrix;
                context.renderer.render(context.drawing, force);
                super.bounds.union(context.renderer.bounds);

                // build an edge list if there is none yet
                if (this.edgeList == null)
                {
                    ensureSurface();
                    // The stamp records the frame in which the surface was rebuilt; getChangeStamp
                    // reports the highest stamp found under this layer.
                    super.changeStamp = blaze3d.stamp;
                }
            }
        }

        // pass the dirty regions up to the owner; a layer without one keeps them for its rendering
        if (owner != null)
        {
            owner.clipRegions.addAll(clipRegions);
            clipRegions.clear();
        }
    }

    int composeSpans(int order, ListNode node, ListNode last)
    {
        int lastDepth = -1;
        int base = 64;
        int clipDepth = -1;
        boolean moreBlocks;

        // prepare any overlay
        if (overlay != null)
        {
            // The overlay is chained in front of the node it covers and takes that node's place
            // for the rest of the composition.
            overlay.previous = node;
            node = overlay;
        }

        // compose this object
        order = super.composeSpans(order, node, last);

        ListNode clip = node;

        // compose the children in ascending depth, one block of 64 depths per pass
        do
        {
            int next = Integer.MAX_VALUE;
            moreBlocks = false;

            for (int i = 0; i < 64; i++)
            {
                for (PlayerState child = buckets[i]; child != null; child = child.next)
                {
                    // Composition order uses the low 16 bits of the depth, while the bucket index
                    // uses only the low six.
                    int depth = child.depth & 0xFFFF;

                    // already composed
                    if (depth <= lastDepth)
                        continue;

                    // Only depths below base are composed in this pass. Inside one block of 64
                    // depths the low six bits rise with the depth, so walking buckets 0 to 63
                    // visits the children in ascending depth.
                    if (depth >= base)
                    {
                        // belongs to a later block
                        if (depth < next)
                            next = depth;
                        moreBlocks = true;
                        continue;
                    }

                    if (child.clipNode != null)
                    {
                        // A clipping child composes against its own clip node, whose paint is
                        // cleared first.
                        last = child.clipNode;
                        last.paint = null;
                    }

                    // leaving the range of the current clip
                    if (clipDepth != -1 && depth > clipDepth)
                    {
                        // Past the clip depth, the following children return to the layer's own
                        // node.
                        clip = node;
                        clipDepth = -1;
                    }

                    // Compose the child data
                    order = child.composeSpans(order, clip, last);
                    lastDepth = depth;

                    // If the child is a clip then it clips the following children
                    if (child.clipNode != null)
                    {
                        last = null;
                        clipDepth = child.clipDepth;
                        // A clip depth of zero leaves the clip node unchained from the enclosing
                        // clip.
                        if (clipDepth != 0)
                            child.clipNode.previous = clip;
                        clip = child.clipNode;
                    }
                }
            }

            // Keep doing this until everything done
            base = next + 64 & ~0x3f;
        } while (moreBlocks);

        return order;
    }

    /**
     * Builds a rectangular edge list over the bounds, filled from the context's renderer,
     * when the layer has no edge list yet.
     */
    void ensureSurface()
    {
        if (edgeList != null)
            return;

        fills.removeAllElements();

        GradientPaint fill = new ImageSpan();
        fills.addElement(fill);

        // The fill reads from the renderer's image, with an identity matrix and a fixed offset of
        // 30.
        fill.fillType = 30;
        fill.image = context.renderer.image;
        fill.imageMatrix = new Matrix();
        fill.stepX = fill.imageMatrix.a;
        fill.stepY = fill.imageMatrix.b;

        int xMin = super.bounds.xMin;
        int yMin = super.bounds.yMin;
        int xMax = super.bounds.xMax;
        int yMax = super.bounds.yMax;

        // avoid an empty rectangle
        if (xMax == xMin)
            xMax = xMin + 1;
        if (yMax == yMin)
            yMax = yMin + 1;

        edgeList = ShapeRasterizer.makeBox(xMin, yMin, xMax, yMax, fill);
    }

    /**
     * Return the latest change stamp of this layer and its children.
     *
     * @return the change stamp.
     */
    int getChangeStamp()
    {
        for (int i = 0; i < 64; i++)
            for (PlayerState node = buckets[i]; node != null; node = node.next)
            {
                int stamp = node.getChangeStamp();
                if (stamp > super.changeStamp)
                    super.changeStamp = stamp;
            }
        return super.changeStamp;
    }

    /**
     * Get the union of the transformed bounds of all children.
     *
     * @return Rect containing the bounds.
     */
    Rect getBoundsUnion()
    {
        Rect result = new Rect();

        for (int i = 0; i < 64; i++)
        {
            for (PlayerState node = buckets[i]; node != null; node = node.next)
                result.union(node.matrix.transform(node.getBoundsUnion()));
        }

        return result;
    }

    /**
     * Get the visible bounding box of the children, or of the context's drawing if it has one.
     *
     * @return Rect containing bounds.
     */
    Rect getVisibleRegion()
    {
        Rect result = new Rect();

        if (context.drawing == null)
        {
            for (int i = 0; i < 64; i++)
                for (PlayerState node = buckets[i]; node != null; node = node.next)
                    result.union(node.getVisibleRegion());
        }
        else
        {
            Rect drawingBounds = context.renderer.bounds;
            if (drawingBounds != null)
                result.union(drawingBounds);
        }

        return result;
    }

    boolean containsPoint(Point pos, boolean exact)
    {
        if (getVisibleRegion().contains(pos))
        {
            if (!exact)
                return true;

            if (context.drawing != null)
                return context.sampleAlpha(pos.x >> 2, pos.y >> 2) != 0.0f;
            else
            {
                for (int i = 0; i < 64; i++)
                    for (PlayerState node = buckets[i]; node != null; node = node.next)
                        if (node.containsPoint(pos, exact))
                            return true;
            }
        }

        return false;
    }

    /**
     * Set the background fill of this layer.
     *
     * @param argb the colour of the fill, 0 for none.
     */
    void setBackgroundColor(int argb)
    {
        // Setting the same colour again does nothing, so no needless invalidation happens.
        if (backgroundColor == argb)
            return;

        invalidate();

        backgroundColor = argb;

        fills.removeAllElements();

        // Any earlier fills are replaced by the single background fill.
        backgroundFill = new GradientPaint(backgroundColor);
        fills.addElement(backgroundFill);
    }

    /**
     * Collect the edges of this layer and of its visible children into the line buckets.
     *
     * @param lines  the line buckets.
     * @param border the clip region for this item.
     */
    void scanEdges(EdgeWalker[] lines, Rect border)
    {
        // update the region to be clipped
        targetRect = border;

        for (int i = 0; i < 0x40; i++)
            for (PlayerState node = buckets[i]; node != null; node = node.next)
                if (node.bounds.intersects(border) && (node.visible || node.clipNode != null))
                    node.scanEdges(lines, border);

        if (owner != null)
            owner.bucketEdges(lines, edgeList);

        // A background colour of 0 means there is no background fill.
        if (backgroundColor == 0)
            return;

        // Add the background rectangle.
        bucketEdges(lines,
            ShapeRasterizer.makeBox(targetRect.xMin, targetRect.yMin,
                targetRect.xMax, targetRect.yMax, backgroundFill));
    }

    /**
     * Internal function to store edges in the bucket of their first visible line.
     *
     * @param lines the line buckets.
     * @param edge  the list of edges.
     */
    final void bucketEdges(EdgeWalker[] lines, EdgeWalker edge)
    {
        while (edge != null)
        {
            // Only edges that overlap the target rows vertically are bucketed.
            if (edge.y0 <= targetRect.yMax && edge.y2 > targetRect.yMin)
            {
                int row = edge.y0;
                // An edge that starts above the region goes into the first visible line, and a row
                // past the table goes into the last bucket, so the index always stays inside the
                // array.
                if (row < targetRect.yMin)
                    row = targetRect.yMin;
                if (row > lines.length - 1)
                    row = lines.length - 1;
                edge.nextEdge = lines[row];
                lines[row] = edge;
            }
            // The source list is walked through prevEdge, while the bucket chains are linked
            // through nextEdge.
            edge = edge.prevEdge;
        }
    }

    /**
     * Render the dirty regions of this layer into the mipmap.
     */
    void renderTo(Mipmap surface)
    {
        // Select the rectangles that need to be updated.
        clipRegions.coalesce();
        if (clipRegions.isEmpty())
            return;

        // Bit 8 of the player's dirty flags is set only when there are regions left to draw after
        // coalescing.
        super.player.dirtyFlags |= 8;
        renderRegions(surface, true);
    }

    /**
     * Render this layer clipped to the dirty regions, or to the whole mipmap.
     *
     * @param surface the mipmap to render to.
     * @param dirtyOnly true to render the dirty regions, false to render the whole mipmap.
     */
    void renderRegions(Mipmap surface, boolean dirtyOnly)
    {
        // bring the spans up to date first
        composeSpans(1, null, null);

        // With dirtyOnly false the loop runs exactly once over the whole mipmap, ending at the
        // break below.
        while (clipRegions.rects.size() != 0 || !dirtyOnly)
        {
            if (!dirtyOnly)
                currentRect = new Rect(0, 0, surface.width, surface.height);
            else
            {
                currentRect = new Rect((Rect)clipRegions.rects.elementAt(0));

                // convert to pixels with a margin of two pixels, clamped to the mipmap
                currentRect.xMin = Math.max((currentRect.xMin >> 2) - 2, 0);
                currentRect.xMax = Math.min((currentRect.xMax >> 2) + 2, surface.width);
                currentRect.yMin = Math.max((currentRect.yMin >> 2) - 2, 0);
                currentRect.yMax = Math.min((currentRect.yMax >> 2) + 2, surface.height);

                // discard regions that end up empty
                if (currentRect.xMin >= currentRect.xMax || currentRect.yMin >= currentRect.yMax)
                    currentRect.setEmpty();
            }

            if (!currentRect.isEmpty())
            {
                // The same rectangle in sub-pixel units.
                targetRect = new Rect(currentRect);
                // The rectangle is shifted back to sub-pixel units, so a pixel range of 8..20
                // becomes 32..80.
                targetRect.xMin <<= 2;
                targetRect.xMax <<= 2;

                targetRect.yMin <<= 2;
                targetRect.yMax <<= 2;

                // set up all the entry point buckets for all possible lines.
                edgeTable = new EdgeWalker[4 * surface.height];
                spanBuckets = new EdgeBucket[surface.width];
                greenBlueSums = new int[surface.width];
                redSums = new int[surface.width];
                // The slot pool holds at most 100 translucent fills for one column.
                slotPool = new GradientPaint[100];

                // Collect the edges into the line buckets
                scanEdges(edgeTable, targetRect);

                // Rasterize the region
                rasterizeStrips(surface);

                // repaint the region
                super.player.repaintRegion(currentRect.xMin, currentRect.yMin,
                    currentRect.xMax - currentRect.xMin, currentRect.yMax - currentRect.yMin);
            }

            surface.loadStamp = blaze3d.stamp;

            // Remove each entry from the list and repeat until there are no more.
            if (!dirtyOnly)
                break;
            clipRegions.rects.removeElementAt(0);
        }
    }

    /**
     * Rasterize the target region in strips of four sub-pixel lines. Every pixel holds a
     * 4x4 sub-pixel mask per fill; the fills are kept in an active list ordered by depth.
     *
     * @param surface the mipmap to fill.
     */
    private void rasterizeStrips(Mipmap surface)
    {
        // clear everything
        edgeHead = null;

        // The strips start at targetRect.yMin, which is a pixel row shifted left by 2, so each
        // strip covers exactly one pixel row.
        int line = targetRect.yMin;
        while (line < targetRect.yMax)
        {
            int stripEnd = line + 4;
            int strip = line >> 2;

            for (int i = 0; i < surface.width; i++)
                spanBuckets[i] = null;

            // bit offset of the current sub-line within a pixel's 16 bit mask
            int subLineBit = 0;
            for (; line < stripEnd; line++)
            {
                int nextLine = line + 1;

                // activate the edges that start on this line
                for (EdgeWalker edge = edgeTable[line]; edge != null; edge = edge.nextEdge)
                {
                    edge.start(line);
                    edge.spanEdge = edgeHead;
                    edgeHead = edge;
                }

                // read through the edges and add them into the pixel buckets
                EdgeWalker span = edgeHead;
                EdgeWalker previous = null;
                EdgeWalker following;
                for (; span != null; span = following)
                {
                    int start = span.xStart;
                    // Edges that start to the left of the region are clamped to its left column.
                    if (start < targetRect.xMin)
                        start = targetRect.xMin;

                    int targetCol = start >> 2;
                    if (targetCol < currentRect.xMax)
                    {
                        int subPixel = start & 3;
                        EdgeBucket bucket;
                        EdgeBucket bucketPrev = bucket = spanBuckets[targetCol];
                        GradientPaint fill = span.leftFill;

                        while (bucket != null && bucket.fill != fill)
                            bucket = bucket.next;

                        // Create edge handle
                        if (bucket == null)
                        {
                            bucket = new EdgeBucket(fill);
                            bucket.next = bucketPrev;
                            spanBuckets[targetCol] = bucket;
                        }

                        // Add to coverage computation
                        if (fill.nonZeroWinding)
                            bucket.windingDeltas[subLineBit >> 2] += BYTE_MASKS[subPixel] * -span.sign;
                        else
                            bucket.parity ^= 1 << subLineBit + subPixel;

                        // Add right edge if applicable
                        if (span.rightFill != null)
                        {
                            bucketPrev = bucket = spanBuckets[targetCol];
                            fill = span.rightFill;

                            while (bucket != null && bucket.fill != fill)
                                bucket = bucket.next;

                            if (bucket == null)
                            {
                                bucket = new EdgeBucket(fill);
                                bucket.next = bucketPrev;
                                spanBuckets[targetCol] = bucket;
                            }

                            bucket.parity ^= 1 << subLineBit + subPixel;
                        }
                    }

                    // advance the edges that go on, unlink those that end here
                    following = span.spanEdge;
                    // An edge that reaches the next line is advanced there. Otherwise it is
                    // unlinked without moving previous, so the list stays linked correctly.
                    if (span.y2 > nextLine)
                    {
                        span.advanceTo(nextLine);
                        previous = span;
                    }
                    else if (previous == null)
                        edgeHead = following;
                    else
                        previous.spanEdge = following;
                }
                subLineBit += 4;
            }

            // The counter changes once per strip, so fills and nodes stamped with an older value
            // count as not yet seen in this strip.
            passCounter++;

            GradientPaint active = null;
            int column = currentRect.xMin;
            int endColumn = currentRect.xMax;
            // This is the index of the pixel row's first pixel in surface.pixels.
            int lineBase = (stripEnd - 1 >> 2) * surface.width;
            ListNode chain = null;
            int run;

            for (; column < endColumn; column += run)
            {
                // Add in any edge changes for this column
                for (EdgeBucket bucket = spanBuckets[column]; bucket != null; bucket = bucket.next)
                {
                    GradientPaint fill = bucket.fill;
                    if (active == null)
                    {
                        active = fill;
                        fill.child = null;
                        fill.parent = null;
                        fill.state = 0;
                        fill.visible = true;
                        fill.length = passCounter;

                        if (fill.nonZeroWinding)
                        {
                            // Each byte of a non-zero winding fill's counters starts at 0x80, so the signed
                            // crossing counts above can rise or fall from a midpoint.
                            fill.weights[3] = fill.weights[2] = fill.weights[1] = fill.weights[0] = 0x80808080;
                        }
                    }
                    else
                    {
                        int order = fill.order;
                        GradientPaint behind = active;
                        GradientPaint inFront = null;

                        // insert the fill into the active list by order unless it is already there
                        if (fill.length != passCounter || !fill.visible)
                        {
                            while (behind != null && order < behind.order)
                            {
                                inFront = behind;
                                behind = behind.parent;
                            }

                            if (behind == null || order > behind.order)
                            {
                                if (inFront != null)
                                    inFront.parent = fill;
                                else
                                    active = fill;

                                if (behind != null)
                                    behind.child = fill;
                                fill.child = inFront;
                                fill.parent = behind;
                                fill.state = 0;
                                fill.visible = true;
                                fill.length = passCounter;

                                if (fill.nonZeroWinding)
                                {
                                    fill.weights[3] = fill.weights[2] = fill.weights[1] = fill.weights[0] = 0x80808080;
                                }
                            }
                        }
                    }

                    int shift = 0;
                    int flags = 0;
                    int solid = 0;

                    // Amend coverage within the byte-weighted count array.
                    if (fill.nonZeroWinding)
                    {
                        for (int i = 0; i < 4; i++)
                        {
                            int delta = bucket.windingDeltas[i] + fill.weights[i];
                            // Each byte's low seven bits are ORed down into that byte's bit 0, so
                            // bit 0 is set whenever the byte is non-zero below bit 7.
                            int bits = (delta & 0x40404040) >>> 6 | (delta & 0x20202020) >>> 5 | (delta & 0x10101010) >>> 4
                                    | (delta & 0x8080808) >>> 3 | (delta & 0x4040404) >>> 2 | (delta & 0x2020202) >>> 1
                                    | delta & 0x1010101;

                            // Bit 0 of each of the four bytes is gathered into one nibble, one bit
                            // per sub-pixel column.
                            int winding = (bits & 1) + ((bits & 0x100) >>> 7) + ((bits & 0x10000) >>> 14)
                                    + ((bits & 0x1000000) >>> 21);
                            flags |= winding << shift;
                            solid |= (winding >> 3) * 15 << shift;

                            // carry the state over to the next pixel
                            int carry = delta & ~0xffffff;
                            // The top byte holds the rightmost column's count, and it is copied
                            // into all four bytes. For example, 0x82xxxxxx becomes 0x82828282, so
                            // the next pixel starts from that count.
                            fill.weights[i] = carry + (carry >>> 8) + (carry >>> 16) + (carry >>> 24);
                            shift += 4;
                        }
                    }

                    // Amend edge parity in the nibbled count list.
                    else
                    {
                        int prevState = fill.state;
                        int parityBits = bucket.parity;
                        int nibbleMask = 15;
                        for (int i = 0; i < 4; i++)
                        {
                            int parity = NIBBLE_PERMUTE[parityBits & 0xf];

                            // A non-zero state nibble from the earlier pixel inverts this
                            // sub-line's parity, carrying coverage across pixels.
                            if ((prevState & nibbleMask) != 0)
                                parity ^= 0xf;
                            flags |= parity << shift;
                            solid |= (parity >> 3) * 15 << shift;
                            nibbleMask <<= 4;

                            shift += 4;
                            parityBits >>= 4;
                        }
                    }

                    fill.flags = flags;
                    fill.state = solid;
                    // An index of 2 marks the fill as changed in this column. The walk below
                    // lowers it to 1 for the next column, when the carried solid state is copied
                    // into its flags, and then to 0.
                    fill.index = 2;

                    // register the fill's node once per pass so it is reset at the end of the strip
                    ListNode nodeRef = fill.nodeRef;
                    if (nodeRef != null)
                    {
                        nodeRef.accumulateFlags();
                        if (nodeRef.index != passCounter)
                        {
                            nodeRef.next = chain;
                            nodeRef.index = passCounter;
                            chain = nodeRef;
                        }
                    }
                }

                // Walk the active list: count changed fills, settle the previous ones
                // and drop the fills that no longer cover anything.
                run = 0;
                for (GradientPaint fill = active; fill != null; fill = fill.parent)
                {
                    if (fill.index == 2)
                        run = 1;

                    if (fill.index == 1)
                    {
                        fill.flags = fill.state;
                        if (fill.nodeRef != null)
                            fill.nodeRef.accumulateFlags();
                    }

                    if (fill.index > 0)
                        fill.index--;

                    // An even-odd fill with no coverage left is unlinked from the active list.
                    // Non-zero winding fills always stay.
                    if (fill.flags == 0 && !fill.nonZeroWinding)
                    {
                        if (fill.child == null)
                            active = fill.parent;
                        else
                            fill.child.parent = fill.parent;

                        if (fill.parent != null)
                            fill.parent.child = fill.child;

                        // No longer visible
                        fill.visible = false;
                    }
                }

                // Without changes the following columns up to the next edge look the same
                if (run == 0)
                {
                    int i = column;
                    // With no changes, run counts the following columns that have no edge bucket,
                    // and that many pixels are drawn the same way.
                    while (i < endColumn && spanBuckets[i++] == null)
                        run++;
                }

                // Select the fills to render from front to back until fully covered
                GradientPaint fill = active;
                GradientPaint backmost = null;
                int covered = 0;
                int single = 1;
                slotCount = 0;

                // The selection stops once all 16 sub-pixels are covered by opaque fills, so fills
                // hidden behind them are never drawn.
                for (; fill != null && covered != 0xFFFF; fill = fill.parent)
                {
                    fill.children = slotPool;
                    fill.childCount = slotCount;

                    if (fill.nodeRef == null)
                    {
                        int cover = fill.flags;

                        // AND in every node in the chain
                        for (ListNode clip = fill.node; clip != null; clip = clip.previous)
                            cover &= clip.coverMask;

                        // The fill's flags are ANDed with every node in its chain, so clips narrow
                        // its coverage.
                        if (cover == 0)
                        {
                            fill.opaque = false;
                        }
                        else
                        {
                            fill.opaque = true;
                            // Any partial mask switches the column to the blended path below.
                            if (cover != 0xFFFF)
                                single = 0;
                            int visibleMask = cover & (covered ^ 0xFFFF);
                            if (!fill.translucent)
                                covered |= visibleMask;
                            else
                            {
                                slotPool[slotCount] = fill;
                                slotCount++;
                            }

                            fill.mask = visibleMask;
                            // The extent is the number of visible sub-pixels, for example 8 for a
                            // mask of 0x00FF.
                            fill.extent = POPCOUNT_16BIT[visibleMask];
                        }

                        // fills are selected front to back but filled back to front
                        backmost = fill;
                    }
                }

                GradientPaint back = backmost;
                int pixelIndex = lineBase + column;

                // Every selected fill covers whole pixels: fill them directly
                if (single == 1)
                {
                    // The list is walked back to front through child, so front fills are drawn
                    // last.
                    for (; back != null; back = back.child)
                    {
                        if (back.nodeRef == null && back.opaque)
                            back.fillSpan(surface.pixels, pixelIndex, run, column, strip);
                    }
                }
                else
                {
                    for (int i = 0; i < run; i++)
                    {
                        redSums[i] = 0;
                        greenBlueSums[i] = 0;
                    }

                    int slot = 0;
                    for (; back != null; back = back.child)
                    {
                        if (back.nodeRef == null && back.opaque && !back.translucent)
                            slot = back.accumulate(greenBlueSums, redSums, run, slot, column, strip);
                    }

                    for (int i = 0; i < run; i++)
                    {
                        int c = greenBlueSums[i];
                        // The result is opaque, and each channel is taken from the accumulated
                        // green-blue and red sums.
                        surface.pixels[pixelIndex++] = 0xff000000 | c >> 4 & 0xff | c >> 20 << 8 | redSums[i] << 12 & 0xff0000;
                    }
                }
            }

            // Reset the nodes touched during this strip.
            for (ListNode node = chain; node != null; node = node.next)
                node.reset();
        }
    }
}
