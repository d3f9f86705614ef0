/**
 * Stores vertices as consecutive x, y, z floats in an array sized at three floats per vertex of
 * the given capacity, and widens an axis-aligned bounding box with each vertex added.
 */
public class BoundedVertexList {
  float[] vertices;
  int count;
  float minX;
  float minY;
  float minZ;
  float maxX;
  float maxY;
  float maxZ;
  
  public BoundedVertexList(int capacity) {
    vertices = new float[capacity * 3];
    count = 0;
    // Bounds start at opposite extremes, so the first vertex added sets both min and max on every
    // axis.
    minX = 2.14748365E9F;
    minY = 2.14748365E9F;
    minZ = 2.14748365E9F;
    maxX = -2.14748365E9F;
    maxY = -2.14748365E9F;
    maxZ = -2.14748365E9F;
  }
  
  public void addVertex(float x, float y, float z) {
    int i = count * 3;
    vertices[i] = x;
    vertices[i + 1] = y;
    vertices[i + 2] = z;
    count++;
    if (x < minX)
      minX = x;
    if (x > maxX)
      maxX = x;
    if (y < minY)
      minY = y;
    if (y > maxY)
      maxY = y;
    if (z < minZ)
      minZ = z;
    if (z > maxZ)
      maxZ = z;
  }
}
