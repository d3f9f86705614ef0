/**
 * Holds a 3x3 rotation/scale block and a translation, and applies them to points as row vectors:
 * transformPoint multiplies the point by the block and then adds the translation. The setters,
 * translate, rotate, setRotationDegrees and the rotating constructor stamp the matrix dirty with
 * the current blaze3d.frameCount. markClean records a frame, and isDirty compares the two stamps.
 * multiply and invert build new matrices and leave this one unchanged. Direct field writes, as in
 * setElements, leave the stamps alone.
 */
class Matrix4 implements Drawable {
  ScriptObject script;
  float m00;
  float m01;
  float m02;
  float m10;
  float m11;
  float m12;
  float m20;
  float m21;
  float m22;
  float tx;
  float ty;
  float tz;
  private int dirtyStamp;
  int cleanStamp;
  
  public void setScript(ScriptObject script) {
    this.script = script;
  }
  
  public ScriptObject getScript() {
    return script;
  }
  
  public void attachContext(Lighting movie) {}
  
  void markDirty() {
    dirtyStamp = blaze3d.frameCount;
  }
  
  /**
   * The comparison is strict, so a change stamped in the same frame as the last markClean reads as
   * clean. For example, markClean at frame 7 and then setTx at frame 7 gives 7 > 7, which is
   * false.
   */
  boolean isDirty() {
    return dirtyStamp > cleanStamp;
  }
  
  void markClean() {
    cleanStamp = blaze3d.frameCount;
  }
  
  public Matrix4(float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22, float tx, float ty, float tz) {
    setElements(m00, m01, m02, m10, m11, m12, m20, m21, m22, tx, ty, tz);
  }
  
  /**
   * Identity block with zero translation, built through setElements, so both stamps stay at zero
   * and the new matrix is not dirty.
   */
  public Matrix4() {
    this(1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F);
  }
  
  public Matrix4(Matrix4 other) {
    // A null source returns before any assignment, which leaves all twelve elements at zero rather
    // than at identity.
    if (other == null)
      return;
    setElements(other.m00, other.m01, other.m02, other.m10, other.m11, other.m12, other.m20, other.m21, other.m22, other.tx, other.ty, other.tz);
  }
  
  /**
   * The two calls write disjoint fields, so their order does not change the result, and each call
   * stamps the matrix dirty.
   */
  public Matrix4(float x, float y, float z, float rotX, float rotY, float rotZ) {
    setTranslation(x, y, z);
    setRotationDegrees(rotX, rotY, rotZ);
  }
  
  /**
   * Writes all twelve fields without markDirty, so a plain copy or identity built by a constructor
   * is not reported as changed.
   */
  void setElements(float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22, float tx, float ty, float tz) {
    this.m00 = m00;
    this.m01 = m01;
    this.m02 = m02;
    this.m10 = m10;
    this.m11 = m11;
    this.m12 = m12;
    this.m20 = m20;
    this.m21 = m21;
    this.m22 = m22;
    this.tx = tx;
    this.ty = ty;
    this.tz = tz;
  }
  
  public void setTranslation(float x, float y, float z) {
    tx = x;
    ty = y;
    tz = z;
    markDirty();
  }
  
  public void setRotationDegrees(float rotX, float rotY, float rotZ) {
    float radX = rotX * 0.017453292F;
    float radY = rotY * 0.017453292F;
    float radZ = rotZ * 0.017453292F;
    float sinX = (float) Math.sin(radX);
    float sinY = (float) Math.sin(radY);
    float sinZ = (float) Math.sin(radZ);
    float cosX = (float) Math.cos(radX);
    float cosY = (float) Math.cos(radY);
    float cosZ = (float) Math.cos(radZ);
    // Rebuilds the whole block from the three angles, which discards any earlier rotation or
    // scale, and leaves translation untouched. Example: rotZ 90 with the other angles 0 gives m00
    // 0, m01 1, m10 -1, m11 0 and m22 1, so transformPoint maps (1,0,0) to (0,1,0) before
    // translation.
    m00 = cosY * cosZ;
    m01 = cosY * sinZ;
    m02 = -sinY;
    m10 = sinX * sinY * cosZ - cosX * sinZ;
    m11 = sinX * sinY * sinZ + cosX * cosZ;
    m12 = sinX * cosY;
    m20 = cosX * sinY * cosZ + sinX * sinZ;
    m21 = cosX * sinY * sinZ - sinX * cosZ;
    m22 = cosX * cosY;
    markDirty();
  }
  
  public void translate(float dx, float dy, float dz) {
    tx += dx;
    ty += dy;
    tz += dz;
    markDirty();
  }
  
  /**
   * Roll, pitch and yaw go to the rotating constructor as rotX, rotY and rotZ in degrees, with
   * zero translation.
   */
  public void rotate(float roll, float pitch, float yaw) {
    Matrix4 mat = new Matrix4(0.0F, 0.0F, 0.0F, roll, pitch, yaw);
    Matrix4 result = new Matrix4();
    // Computes mat times this, so a point is turned by the new angles first and by the existing
    // block second; the translation is kept as it was.
    result.m00 = mat.m00 * this.m00 + mat.m01 * this.m10 + mat.m02 * this.m20;
    result.m01 = mat.m00 * this.m01 + mat.m01 * this.m11 + mat.m02 * this.m21;
    result.m02 = mat.m00 * this.m02 + mat.m01 * this.m12 + mat.m02 * this.m22;
    result.m10 = mat.m10 * this.m00 + mat.m11 * this.m10 + mat.m12 * this.m20;
    result.m11 = mat.m10 * this.m01 + mat.m11 * this.m11 + mat.m12 * this.m21;
    result.m12 = mat.m10 * this.m02 + mat.m11 * this.m12 + mat.m12 * this.m22;
    result.m20 = mat.m20 * this.m00 + mat.m21 * this.m10 + mat.m22 * this.m20;
    result.m21 = mat.m20 * this.m01 + mat.m21 * this.m11 + mat.m22 * this.m21;
    result.m22 = mat.m20 * this.m02 + mat.m21 * this.m12 + mat.m22 * this.m22;
    // Products are built in a temporary first because each one reads the old elements, and writing
    // in place would mix old and new values.
    this.m00 = result.m00;
    this.m01 = result.m01;
    this.m02 = result.m02;
    this.m10 = result.m10;
    this.m11 = result.m11;
    this.m12 = result.m12;
    this.m20 = result.m20;
    this.m21 = result.m21;
    this.m22 = result.m22;
    markDirty();
  }
  
  public Vector3 transformPoint(Vector3 vec) {
    Vector3 result = new Vector3();
    // Each output axis is the dot product of the point with one column of the block, plus that
    // axis's translation.
    result.x = vec.x * this.m00 + vec.y * this.m10 + vec.z * this.m20 + this.tx;
    result.y = vec.x * this.m01 + vec.y * this.m11 + vec.z * this.m21 + this.ty;
    result.z = vec.x * this.m02 + vec.y * this.m12 + vec.z * this.m22 + this.tz;
    return result;
  }
  
  public Matrix4 invert() {
    Matrix4 result = new Matrix4();
    // Determinant of the block by cofactor expansion along the first row. Only an exact zero
    // returns null, so a nearly singular block yields very large elements.
    float det = this.m00 * (this.m11 * this.m22 - this.m12 * this.m21) - this.m01 * (this.m10 * this.m22 - this.m12 * this.m20) + this.m02 * (this.m10 * this.m21 - this.m11 * this.m20);
    if (det == 0.0F)
      return null;
    result.m00 = (this.m11 * this.m22 - this.m12 * this.m21) / det;
    result.m01 = (this.m02 * this.m21 - this.m01 * this.m22) / det;
    result.m02 = (this.m01 * this.m12 - this.m02 * this.m11) / det;
    result.m10 = (this.m12 * this.m20 - this.m10 * this.m22) / det;
    result.m11 = (this.m00 * this.m22 - this.m02 * this.m20) / det;
    result.m12 = (this.m02 * this.m10 - this.m00 * this.m12) / det;
    result.m20 = (this.m10 * this.m21 - this.m11 * this.m20) / det;
    result.m21 = (this.m01 * this.m20 - this.m00 * this.m21) / det;
    result.m22 = (this.m00 * this.m11 - this.m01 * this.m10) / det;
    // The inverse translation is minus the original translation times the inverse block. Example:
    // an identity block with translation (1,2,3) gives det 1 and translation (-1,-2,-3).
    result.tx = (this.tx * (this.m12 * this.m21 - this.m11 * this.m22) + this.ty * (this.m10 * this.m22 - this.m20 * this.m12) + this.tz * (this.m20 * this.m11 - this.m10 * this.m21)) / det;
    result.ty = (this.tx * (this.m01 * this.m22 - this.m02 * this.m21) + this.ty * (this.m02 * this.m20 - this.m00 * this.m22) + this.tz * (this.m00 * this.m21 - this.m20 * this.m01)) / det;
    result.tz = (this.tx * (this.m11 * this.m02 - this.m01 * this.m12) + this.ty * (this.m00 * this.m12 - this.m10 * this.m02) + this.tz * (this.m10 * this.m01 - this.m00 * this.m11)) / det;
    return result;
  }
  
  public Matrix4 multiply(Matrix4 other) {
    Matrix4 result = new Matrix4();
    // Computes this then other. Transforming a point by the result equals transforming it by this
    // and then by other, because the new translation is this.t times other's block plus other.t.
    result.m00 = this.m00 * other.m00 + this.m01 * other.m10 + this.m02 * other.m20;
    result.m01 = this.m00 * other.m01 + this.m01 * other.m11 + this.m02 * other.m21;
    result.m02 = this.m00 * other.m02 + this.m01 * other.m12 + this.m02 * other.m22;
    result.m10 = this.m10 * other.m00 + this.m11 * other.m10 + this.m12 * other.m20;
    result.m11 = this.m10 * other.m01 + this.m11 * other.m11 + this.m12 * other.m21;
    result.m12 = this.m10 * other.m02 + this.m11 * other.m12 + this.m12 * other.m22;
    result.m20 = this.m20 * other.m00 + this.m21 * other.m10 + this.m22 * other.m20;
    result.m21 = this.m20 * other.m01 + this.m21 * other.m11 + this.m22 * other.m21;
    result.m22 = this.m20 * other.m02 + this.m21 * other.m12 + this.m22 * other.m22;
    result.tx = this.tx * other.m00 + this.ty * other.m10 + this.tz * other.m20 + other.tx;
    result.ty = this.tx * other.m01 + this.ty * other.m11 + this.tz * other.m21 + other.ty;
    result.tz = this.tx * other.m02 + this.ty * other.m12 + this.tz * other.m22 + other.tz;
    return result;
  }
  
  public String toString() {
    // Lists the nine block elements row by row, then tx, ty and tz.
    return new StringBuffer().append("(").append(m00).append(", ").append(m01).append(", ").append(m02).append(", ").append(m10).append(", ").append(m11).append(", ").append(m12).append(", ").append(m20).append(", ").append(m21).append(", ").append(m22).append(", ").append(tx).append(", ").append(ty).append(", ").append(tz).append(")").toString();
  }
  
  /**
   * Each single-element setter stamps the matrix dirty so that isDirty sees outside edits; the
   * getters below only read.
   */
  public void setM00(float f) {
    m00 = f;
    markDirty();
  }
  
  public void setM01(float f) {
    m01 = f;
    markDirty();
  }
  
  public void setM02(float f) {
    m02 = f;
    markDirty();
  }
  
  public void setM10(float f) {
    m10 = f;
    markDirty();
  }
  
  public void setM11(float f) {
    m11 = f;
    markDirty();
  }
  
  public void setM12(float f) {
    m12 = f;
    markDirty();
  }
  
  public void setM20(float f) {
    m20 = f;
    markDirty();
  }
  
  public void setM21(float f) {
    m21 = f;
    markDirty();
  }
  
  public void setM22(float f) {
    m22 = f;
    markDirty();
  }
  
  public void setTx(float f) {
    tx = f;
    markDirty();
  }
  
  public void setTy(float f) {
    ty = f;
    markDirty();
  }
  
  public void setTz(float f) {
    tz = f;
    markDirty();
  }
  
  public float getM00() {
    return m00;
  }
  
  public float getM01() {
    return m01;
  }
  
  public float getM02() {
    return m02;
  }
  
  public float getM10() {
    return m10;
  }
  
  public float getM11() {
    return m11;
  }
  
  public float getM12() {
    return m12;
  }
  
  public float getM20() {
    return m20;
  }
  
  public float getM21() {
    return m21;
  }
  
  public float getM22() {
    return m22;
  }
  
  public float getTx() {
    return tx;
  }
  
  public float getTy() {
    return ty;
  }
  
  public float getTz() {
    return tz;
  }
}
