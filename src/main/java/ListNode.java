/**
 * A clip mask while a frame is rasterized: the fills of the mask shape feed its coverage in the
 * current pixel, and the fills it clips are ANDed with it and with the masks it lies in.
 */
class ListNode {
    /** The enclosing mask. */
    ListNode previous;
    /** The first fill that feeds this mask; the others follow through GradientPaint.link. */
    GradientPaint paint;
    /** The 16 sub-pixels the mask covers in the current pixel. */
    int coverMask;
    /** The strip in which the mask was last touched, and the chain of masks touched in it. */
    int index;
    ListNode next;

    /**
     * coverMask becomes the OR of every feeding fill's flags: fills with 0x00FF and 0xFF00 give
     * 0xFFFF, all 16 sub-pixels.
     */
    void accumulateFlags() {
        coverMask = 0;
        for (GradientPaint p = paint; p != null; p = p.link)
            coverMask |= p.flags;
    }

    /** Ends a strip: the feeding fills start the next strip with no coverage. */
    void reset() {
        coverMask = 0;
        for (GradientPaint p = paint; p != null; p = p.link)
            p.flags = 0;
    }
}
