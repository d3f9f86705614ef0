/*
 * Holds one group of a mesh's triangles and merges triangle corners that meet at a shared vertex
 * into islands, joined across edges that do not block smoothing. The calls run in this order: load
 * reads the name and member count, collectIndices selects the group's triangle indices, attach
 * copies those triangles from the mesh, and claimTriangles marks them as owned. buildIslands then
 * flood-fills around each unassigned corner and records a vertex offset pair and a triangle id
 * list per island. A side table pairs up to sixteen Mipmap objects with names.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MeshPartitioner extends AbstractAsset {
  AssetVisitor mesh;
  int groupCount;
  int[] groupMembers;
  Hashtable indexMap = new Hashtable(100, 0.5F);
  Triangle[] triangles;
  AbstractAsset uvSet;
  int islandCount;
  int islandBase;
  int[] islandIndices;
  int[][] islandFaces;
  int cursor;
  final int maxEntries = 16;
  char[][] names = new char[maxEntries][];
  Mipmap[] entries = new Mipmap[maxEntries];
  int entryCount = 0;
  Vector[] adjacency;
  Triangle currentTriangle;
  int visitCounter;

  void addEntry(char[] chars, Mipmap entry) {
    // Entries past the sixteenth are dropped without notice.
    if (entryCount < maxEntries) {
      names[entryCount] = chars;
      entries[entryCount] = entry;
      ++entryCount;
    }
  }

  /**
   * Matches by reference, and returns null for a Mipmap that was never added.
   */
  char[] findName(Mipmap mipmap) {
    for (int i = 0; i < entryCount; i++) {
      if (entries[i] == mipmap)
        return names[i];
    }
    return null;
  }

  MeshPartitioner() {}
  
  void load(SwfBitReader reader) {
    reader.alignToByte();
    super.name = reader.readString();
    // The 31-bit count sizes both member arrays, so collectIndices must find no more matches than
    // this.
    groupCount = reader.readBits(31);
    groupMembers = new int[groupCount];
    triangles = new Triangle[groupCount];
  }
  
  int lookupIndex(int i) {
    Integer member = (Integer) indexMap.get(new Integer(i));
    if (member == null)
      return -1;
    return member.intValue();
  }
  
  void collectIndices(int groupId, int[] assignments, int total) {
    int member = 0;
    for (int index = 0; index < total; index++) {
      if (assignments[index] == groupId) {
        // Members are kept in ascending mesh order. Example: assignments {2,0,2} with groupId 2
        // gives groupMembers {0,2}, and the map sends 0 to 0 and 2 to 1.
        groupMembers[member] = index;
        indexMap.put(new Integer(index), new Integer(member));
        member++;
      }
    }
  }
  
  void attach(AssetVisitor mesh) {
    this.mesh = mesh;
    for (int i = 0; i < groupCount; i++)
      triangles[i] = mesh.triangles[groupMembers[i]];
  }
  
  void claimTriangles() {
    for (int i = 0; i < groupCount; i++)
      triangles[i].triangleSet = this;
  }
  
  // Groups triangle corners that share a vertex into islands; returns the island count.
  int buildIslands(int vertexCursor) {
    islandBase = vertexCursor * 3;
    adjacency = new Vector[3 * groupCount];
    // Two ints per possible island; each corner starts at most one island, so there are at most
    // 3*groupCount.
    islandIndices = new int[3 * groupCount * 2];
    for (int i = 0; i < groupCount; i++) {
      for (int corner = 0; corner < 3; corner++)
        triangles[i].cornerIslands[corner] = -1;
    }
    islandCount = 0;
    for (int i = 0; i < groupCount; i++) {
      currentTriangle = triangles[i];
      EdgeList[] vertices = {currentTriangle.vertexA, currentTriangle.vertexB, currentTriangle.vertexC};
      EdgeSegment[] edges = {currentTriangle.edgeAB, currentTriangle.edgeBC, currentTriangle.edgeCA};
      for (int corner = 0; corner < 3; corner++) {
        // A corner already claimed by an earlier flood fill stays in that island and does not
        // start a new one.
        if (currentTriangle.cornerIslands[corner] == -1) {
          int slot = islandCount * 2;
          adjacency[islandCount] = new Vector();
          EdgeList vertex = vertices[corner];
          EdgeSegment edge = edges[(corner + 1) % 3];
          EdgeSegment otherEdge = edges[(corner + 2) % 3];
          adjacency[islandCount].addElement(currentTriangle);
          currentTriangle.cornerIslands[corner] = islandCount;
          visitCounter = 0;
          if (!edge.blocksSmoothing)
            floodFill(edge, vertex, currentTriangle);
          // The second walk runs only if the first made fewer than vertex.count steps; a first
          // walk that already covered that many skips it.
          if (visitCounter != vertex.count && !otherEdge.blocksSmoothing)
            floodFill(otherEdge, vertex, currentTriangle);
          // Pairs the source vertex offset with a new vertex offset from vertexCursor, which
          // advances once per island.
          islandIndices[slot] = vertex.index * 3;
          islandIndices[slot + 1] = vertexCursor * 3;
          vertexCursor++;
          islandCount++;
        }
      }
    }
    islandFaces = new int[islandCount][];
    for (int i = 0; i < islandCount; i++) {
      Vector island = adjacency[i];
      // Each row starts with its own length, the triangle count plus one, followed by the triangle
      // ids.
      islandFaces[i] = new int[island.size() + 1];
      int[] members = islandFaces[i];
      members[0] = island.size() + 1;
      int pos = 1;
      for (Enumeration enumeration = island.elements(); enumeration.hasMoreElements();)
        members[pos++] = ((Triangle) enumeration.nextElement()).id;
      island.removeAllElements();
      adjacency[i] = null;
    }
    adjacency = null;
    int[] trimmed = new int[islandCount * 2];
    for (int i = 0; i < islandCount * 2; i++)
      trimmed[i] = islandIndices[i];
    islandIndices = null;
    islandIndices = trimmed;
    return islandCount;
  }
  
  // Walks to the next triangle around the shared vertex across the given edge.
  private void floodFill(EdgeSegment edge, EdgeList vertex, Triangle triangle) {
    visitCounter++;
    Triangle neighbor = null;
    EdgeSegment nextEdge = null;
    for (int i = 0; i < edge.faceCount; i++) {
      neighbor = mesh.triangles[edge.faces[i]];
      if (neighbor != triangle)
        break;
    }
    if (neighbor != currentTriangle && neighbor != null) {
      EdgeList[] vertices = {neighbor.vertexA, neighbor.vertexB, neighbor.vertexC};
      EdgeSegment[] edges = {neighbor.edgeAB, neighbor.edgeBC, neighbor.edgeCA};
      for (int corner = 0; corner < 3; corner++) {
        if (vertices[corner] == vertex) {
          if (edges[(corner + 1) % 3] == edge)
            nextEdge = edges[(corner + 2) % 3];
          else
            nextEdge = edges[(corner + 1) % 3];
          // A triangle from another group is still listed in the island, but its corner assignment
          // is left as it was.
          if (neighbor.triangleSet == currentTriangle.triangleSet)
            neighbor.cornerIslands[corner] = islandCount;
          break;
        }
      }
      if (!nextEdge.blocksSmoothing)
        floodFill(nextEdge, vertex, neighbor);
      // Appended after the recursive call returns, so triangles farther along the walk come before
      // nearer ones.
      adjacency[islandCount].addElement(neighbor);
    }
  }
  
  void reset() {
    super.reset();
    mesh = null;
    for (int i = 0; i < groupCount; i++)
      triangles[i] = null;
    groupMembers = null;
    uvSet = null;
    islandIndices = null;
    // Uses islandCount from the last buildIslands to clear the face rows.
    for (int i = 0; i < islandCount; i++)
      islandFaces[i] = null;
    islandFaces = null;
    adjacency = null;
    currentTriangle = null;
  }
}
