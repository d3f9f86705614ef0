// Walks along a polygon edge, stepping in Y and interpolating X.
// Handles both straight (linear) edges and Bézier curves via forward differencing.
final class EdgeWalker extends EdgeBase {
    EdgeWalker prevEdge;
    int sign = 1;
    EdgeWalker nextEdge;
    EdgeWalker spanEdge;
    GradientPaint leftFill;
    GradientPaint rightFill;
    // Curve steps at 2^24 scale; those of a wide, flat curve pass the int range.
    long slope;
    long yStep;
    long slopeDelta;
    long yStepDelta;
    int xStart;
    int xFixed;
    int yFixed;
    int stepsLeft;

    // Initializes the walker to start at scanline y — sets up the forward-difference
    // coefficients for the curve (or just the slope for straight edges).
    final void start(int y) {
        if (super.straight) {
            // 16.16 slope; y2 equal to y0 throws a divide by zero.
            slope = ((super.x2 - super.x0) << 16) / (super.y2 - super.y0);
            xFixed = (int) ((super.x0 << 16) + slope * (y - super.y0));
            // Adding 32768 before the shift rounds to the nearest pixel.
            xStart = xFixed + 32768 >> 16;
            return;
        }
        int ax = super.x0 - (super.x1 << 1) + super.x2;
        int bx = (super.x1 - super.x0) << 1;
        int ay = super.y0 - (super.y1 << 1) + super.y2;
        int by = (super.y1 - super.y0) << 1;
        // Curve uses twice the edge height as its step count; the inverse is 2^24/stepsLeft.
        stepsLeft = (super.y2 - super.y0) << 1;
        int inv = 16777216 / stepsLeft;
        // Squared inverse stays at 2^24 scale for the second-order terms.
        int inv2 = (int) ((long) inv * inv >> 24);
        slope = (long) bx * inv;
        slopeDelta = (long) (ax << 1) * inv2;
        yStep = (long) by * inv;
        yStepDelta = (long) (ay << 1) * inv2;
        xFixed = super.x0 << 16;
        yFixed = super.y0 << 16;
        xStart = super.x0;
        // Starting below y0 steps the curve forward to y.
        if (y > super.y0) {
            advanceTo(y);
        }
    }

    // Steps the fixed-point walker forward until the scanline reaches y.
    final void advanceTo(int y) {
        int unsafe = ScriptObject.unsafeFlag;
        if (super.straight) {
            xFixed += slope;
            if (unsafe == 0) {
                xStart = xFixed + 32768 >> 16;
                return;
            }
        }
        int target = y << 16;
        // Alternates between a check and a step, so each step is followed by a test of yFixed.
        for (boolean checkTarget = unsafe != 0 ? false : true; ; checkTarget = !checkTarget) {
            if (checkTarget) {
                if (yFixed >= target) {
                    break;
                }
                if (unsafe != 0) {
                    break;
                }
                // Stops once the step budget runs out, so yFixed never passes the curve's end.
                if (stepsLeft < 0) {
                    break;
                }
                // keep stepping
            } else {
                yFixed += yStep >> 8;
                yStep += yStepDelta;
                xFixed += slope >> 8;
                slope += slopeDelta;
                stepsLeft--;
                // loop continues
            }
        }
        xStart = xFixed + 32768 >> 16;
    }
}
