import java.awt.Point;

/**
 * A straight or quadratic edge in device sub-pixels (four to a pixel), from (x0, y0) through the
 * control point (x1, y1) to (x2, y2). straight is true for a straight line, whose control point
 * is its middle.
 */
class EdgeBase {
    int x0, y0, x1, y1, x2, y2;
    boolean straight;

    EdgeBase() {
    }

    EdgeBase(EdgeBase e) {
        x0 = e.x0;
        y0 = e.y0;
        x1 = e.x1;
        y1 = e.y1;
        x2 = e.x2;
        y2 = e.y2;
        straight = e.straight;
    }

    /** The edge moved to run from a to b, its control point moved by the mean of the two shifts. */
    EdgeBase(EdgeBase e, Point a, Point b) {
        this(e);
        // Integer division truncates; shifts of 4 and 2 move the control point by 3.
        x1 += (a.x - x0 + b.x - x2) / 2;
        y1 += (a.y - y0 + b.y - y2) / 2;
        x0 = a.x;
        y0 = a.y;
        x2 = b.x;
        y2 = b.y;
    }

    /** The same edge run backwards. */
    EdgeBase reversed() {
        // The control point stays, since it serves both directions.
        EdgeBase r = new EdgeBase(this);
        r.x0 = x2;
        r.y0 = y2;
        r.x2 = x0;
        r.y2 = y0;
        return r;
    }

    /** Cuts the edge at t (16.16): this keeps the part before t, the part after is returned. */
    EdgeBase split(int t) {
        EdgeBase second = new EdgeBase(this);
        // De Casteljau at t, where 65536 is 1.0; the long keeps the product from overflowing. t =
        // 32768 cuts at the middle.
        int ax = x0 + (int) ((long) (x1 - x0) * t >> 16), ay = y0 + (int) ((long) (y1 - y0) * t >> 16);
        int bx = x1 + (int) ((long) (x2 - x1) * t >> 16), by = y1 + (int) ((long) (y2 - y1) * t >> 16);
        int mx = ax + (int) ((long) (bx - ax) * t >> 16), my = ay + (int) ((long) (by - ay) * t >> 16);
        x1 = ax;
        y1 = ay;
        // Both halves share the cut point, so they join exactly.
        x2 = second.x0 = mx;
        y2 = second.y0 = my;
        second.x1 = bx;
        second.y1 = by;
        return second;
    }

    /** The length of the control polygon. */
    int approxLength() {
        // Never less than the length of the curve, which lies inside its control polygon.
        return Matrix.hypotenuse(x1 - x0, y1 - y0) + Matrix.hypotenuse(x2 - x1, y2 - y1);
    }

    void setLine(Point a, Point b) {
        // The shift rounds the midpoint down, also for negative sums.
        setCurve(a, new Point(a.x + b.x >> 1, a.y + b.y >> 1), b);
        straight = true;
    }

    void setCurve(Point a, Point control, Point b) {
        x0 = a.x;
        y0 = a.y;
        x1 = control.x;
        y1 = control.y;
        x2 = b.x;
        y2 = b.y;
        straight = false;
    }
}
