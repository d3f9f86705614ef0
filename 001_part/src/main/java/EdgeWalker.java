// Walks along a polygon edge, stepping in Y and interpolating X.
// Handles both straight (linear) edges and Bézier curves via forward differencing.
final class EdgeWalker extends EdgeBase {
    EdgeWalker prevEdge;
    int sign = 1;
    EdgeWalker nextEdge;
    EdgeWalker spanEdge;
    GradientPaint leftEdge;
    GradientPaint rightEdge;
    int slope;
    int slopeStep;
    int curveStep;
    int curveDelta;
    int xStart;
    int xFixed;
    int yFixed;
    int height;

    // Initializes the walker to start at scanline y — sets up the forward-difference
    // coefficients for the curve (or just the slope for straight edges).
    final void start(int y) {
        if (super.linear) {
            // 16.16 slope; endY equal to startY throws a divide by zero.
            slope = ((super.endX - super.startX) << 16) / (super.endY - super.startY);
            xFixed = (super.startX << 16) + slope * (y - super.startY);
            // Adding 32768 before the shift rounds to the nearest pixel.
            xStart = xFixed + 32768 >> 16;
            return;
        }
        int ax = super.startX - (super.ctrlX << 1) + super.endX;
        int bx = (super.ctrlX - super.startX) << 1;
        int ay = super.startY - (super.ctrlY << 1) + super.endY;
        int by = (super.ctrlY - super.startY) << 1;
        // Curve uses twice the edge height as its step count; the inverse is 2^24/height.
        height = (super.endY - super.startY) << 1;
        int inv = 16777216 / height;
        // Squared inverse stays at 2^24 scale for the second-order terms.
        int inv2 = (int) ((long) inv * inv >> 24);
        slope = bx * inv;
        curveStep = (ax << 1) * inv2;
        slopeStep = by * inv;
        curveDelta = (ay << 1) * inv2;
        xFixed = super.startX << 16;
        yFixed = super.startY << 16;
        xStart = super.startX;
        // Starting below startY steps the curve forward to y.
        if (y > super.startY) {
            advanceTo(y);
        }
    }

    // Steps the fixed-point walker forward until the scanline reaches y.
    final void advanceTo(int y) {
        int unsafe = ScriptObject.unsafeFlag;
        if (super.linear) {
            xFixed += slope;
            if (unsafe == 0) {
                xStart = xFixed + 32768 >> 16;
                return;
            }
        }
        int target = y << 16;
        // Alternates between a check and a step, so each step is followed by a test of yFixed.
        for (boolean loop = unsafe != 0 ? false : true; ; loop = !loop) {
            if (loop) {
                if (yFixed >= target) {
                    break;
                }
                if (unsafe != 0) {
                    break;
                }
                // Stops once the step budget runs out, so yFixed never passes the curve's end.
                if (height < 0) {
                    break;
                }
                // keep stepping
            } else {
                yFixed += slopeStep >> 8;
                slopeStep += curveDelta;
                xFixed += slope >> 8;
                slope += curveStep;
                height--;
                // loop continues
            }
        }
        xStart = xFixed + 32768 >> 16;
    }
}
