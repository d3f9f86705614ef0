/**
 * What a clip shows in 3D: a model placed at a position and rotation (degrees), optionally moved
 * by a PartAnimation each frame, with the frame's view-space vertices and normals.
 */
public class Geometry implements Drawable {
    MeshModel model;
    float posX, posY, posZ, rotX, rotY, rotZ;
    Matrix4 transform = new Matrix4();
    PartAnimation animation;
    /** View-space positions (x, y, z a vertex; positions is the same array) and normals (a normal slot each). */
    float[] vertices, positions, normals;
    int renderFlags;
    ScriptObject script;

    /** The script bridge makes one of each class first. */
    public Geometry() {
    }

    public Geometry(MeshModel model) {
        this.model = model;
        // Every Geometry built with a model acquires it.
        model.acquire();
    }

    public void setPosition(float x, float y, float z) {
        posX = x;
        posY = y;
        posZ = z;
        transform.setTranslation(x, y, z);
    }

    public void setRotation(float x, float y, float z) {
        rotX = x;
        rotY = y;
        rotZ = z;
        transform.setRotationDegrees(x, y, z);
    }

    public void setAnimation(PartAnimation animation) {
        this.animation = animation;
    }

    public void setScript(ScriptObject script) {
        this.script = script;
    }

    public ScriptObject getScript() {
        return script;
    }

    public void attachContext(Lighting movie) {
    }

    /**
     * One frame: an animation that plays moves the transform, which keeps the pose it reached
     * when it ends (the setters place it otherwise); then the view-space data.
     */
    void update() {
        if (animation != null)
            animation.apply(this);
        model.computeStamp();
        // Without a vertex buffer the previous frame's arrays stay as they were.
        if (model.vertexBuffer == null)
            return;
        float[] source = model.vertexBuffer.vertices;
        int count = model.vertexBuffer.count * 3;
        // Arrays are replaced only when the size changes, so callers holding them see each frame's
        // data in place.
        if (vertices == null || vertices.length != count)
            positions = vertices = new float[count];
        Matrix4 m = transform;
        for (int i = 0; i < count; i += 3) {
            float x = source[i], y = source[i + 1], z = source[i + 2];
            // Row-vector transform: with no rotation and translation (0, 0, 5), vertex (1, 0, 0)
            // becomes (1, 0, 5).
            vertices[i] = x * m.m00 + y * m.m10 + z * m.m20 + m.tx;
            vertices[i + 1] = x * m.m01 + y * m.m11 + z * m.m21 + m.ty;
            vertices[i + 2] = x * m.m02 + y * m.m12 + z * m.m22 + m.tz;
        }
        float[] n = model.normalData;
        if (normals == null || normals.length != n.length)
            normals = new float[n.length];
        // Normals use only the rotation part; a direction takes no translation. normalData must
        // hold three floats per normal.
        for (int i = 0; i < n.length; i += 3) {
            normals[i] = n[i] * m.m00 + n[i + 1] * m.m10 + n[i + 2] * m.m20;
            normals[i + 1] = n[i] * m.m01 + n[i + 1] * m.m11 + n[i + 2] * m.m21;
            normals[i + 2] = n[i] * m.m02 + n[i + 1] * m.m12 + n[i + 2] * m.m22;
        }
    }
}
