/**
 * Mutable float 3D vector that also carries a ScriptObject reference; attachContext does nothing.
 * normalize scales in place by 1/length and leaves a zero vector at zero instead of producing NaN.
 * add changes this vector, while cross returns a new one; dot gives 0 and cross gives null for a
 * null argument. computeNormal takes edges b - a and c - a, writes their cross product into out
 * and normalizes it, so a = (0,0,0), b = (1,0,0), c = (0,1,0) yields (0,0,1); swapping b and c
 * flips it to (0,0,-1). toString prints (x, y, z).
 */
class Vector3 implements Drawable {
    float x;
    float y;
    float z;
    ScriptObject script;

    public void setScript(ScriptObject script) {
        this.script = script;
    }

    public ScriptObject getScript() {
        return script;
    }

    public void attachContext(Lighting lighting) {
    }

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(Vector3 other) {
        this(other.x, other.y, other.z);
    }

    public final void normalize() {
        float len = length();
        float inv = len == 0.0F ? 0.0F : 1.0F / len;
        x *= inv;
        y *= inv;
        z *= inv;
    }

    public void add(Vector3 other) {
        x += other.x;
        y += other.y;
        z += other.z;
    }

    public float dot(Vector3 other) {
        if (other == null) {
            return 0.0F;
        }

        return x * other.x + y * other.y + z * other.z;
    }

    public final Vector3 cross(Vector3 other) {
        if (other == null) {
            return null;
        }

        return new Vector3(
                y * other.z - other.y * z,
                z * other.x - other.z * x,
                x * other.y - other.x * y);
    }


    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    // Writes the unit normal of triangle (a, b, c) into out.
    static final void computeNormal(float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, Vector3 out) {
        float e1x = bx - ax;
        float e1y = by - ay;
        float e1z = bz - az;
        float e2x = cx - ax;
        float e2y = cy - ay;
        float e2z = cz - az;
        out.x = e1y * e2z - e2y * e1z;
        out.y = e1z * e2x - e2z * e1x;
        out.z = e1x * e2y - e2x * e1y;
        out.normalize();
    }


    public String toString() {
        return (new StringBuffer())
                .append("(")
                .append(x)
                .append(", ")
                .append(y)
                .append(", ")
                .append(z)
                .append(")").toString();
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }
}
