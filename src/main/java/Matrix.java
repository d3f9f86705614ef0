import java.awt.Point;

/**
 * A 2D transform: x' = (a*x + c*y >> 16) + e, y' = (b*x + d*y >> 16) + f. a, b, c, d are 16.16
 * fixed point; e, f are in the units of the result.
 */
class Matrix {
    int a = 65536, b, c, d = 65536, e, f;
    /** The rotation in degrees, set by updateRotation. */
    float rotation;

    Matrix() {
    }

    Matrix(Matrix m) {
        a = m.a;
        b = m.b;
        c = m.c;
        d = m.d;
        e = m.e;
        f = m.f;
        rotation = m.rotation;
    }

    static int mul(int x, int y) {
        // Rounds to nearest: mul(98304, 98304), 1.5 times 1.5, gives 147456, which is 2.25.
        return (int) ((long) x * y + 32768 >> 16);
    }

    /** The transform that applies inner first, then outer. */
    static Matrix concat(Matrix inner, Matrix outer) {
        Matrix m = new Matrix();
        m.a = mul(outer.a, inner.a) + mul(outer.c, inner.b);
        m.b = mul(outer.b, inner.a) + mul(outer.d, inner.b);
        m.c = mul(outer.a, inner.c) + mul(outer.c, inner.d);
        m.d = mul(outer.b, inner.c) + mul(outer.d, inner.d);
        m.e = mul(outer.a, inner.e) + mul(outer.c, inner.f) + outer.e;
        m.f = mul(outer.b, inner.e) + mul(outer.d, inner.f) + outer.f;
        return m;
    }

    /** The inverse transform; a singular matrix gives one that maps everything to the origin. */
    Matrix invert() {
        Matrix m = new Matrix();
        double det = (double) a * d - (double) b * c;
        if (det == 0) {
            m.a = m.d = 0;
            return m;
        }
        // det carries a 2^32 scale, so dividing by it keeps 16.16: a = d = 131072, a scale of 2,
        // inverts to 32768, a half.
        double scale = 4294967296.0 / det;
        m.a = (int) Math.round(d * scale);
        m.b = (int) Math.round(-b * scale);
        m.c = (int) Math.round(-c * scale);
        m.d = (int) Math.round(a * scale);
        m.e = (int) Math.round(-((double) m.a * e + (double) m.c * f) / 65536);
        m.f = (int) Math.round(-((double) m.b * e + (double) m.d * f) / 65536);
        return m;
    }

    /** Sets rotation to the angle of the x axis in degrees. */
    void updateRotation() {
        rotation = (float) Math.toDegrees(Math.atan2(b, a));
    }

    /** A length, such as a stroke width, scaled by this transform. */
    int scaleLength(int length) {
        // The square root of |det| is the area scale in 16.16; a uniform scale of 2 doubles the
        // length.
        return (int) Math.round(length * Math.sqrt(Math.abs((double) a * d - (double) b * c)) / 65536);
    }

    void transformPoint(Point src, Point dst) {
        // x is saved first because src and dst may be the same Point, as in transform.
        int x = src.x;
        dst.x = (int) ((long) a * x + (long) c * src.y + 32768 >> 16) + e;
        dst.y = (int) ((long) b * x + (long) d * src.y + 32768 >> 16) + f;
    }

    void transform(Point p) {
        transformPoint(p, p);
    }

    /** The bounds of the transformed rectangle. */
    Rect transform(Rect r) {
        Rect result = new Rect();
        if (r.isEmpty())
            return result;
        Point p = new Point();
        for (int i = 0; i < 4; i++) {
            // All four corners are needed, since rotation or skew can make any of them extreme.
            p.setLocation(i < 2 ? r.xMin : r.xMax, (i & 1) == 0 ? r.yMin : r.yMax);
            transform(p);
            result.include(p);
        }
        return result;
    }

    static int hypotenuse(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }
}
