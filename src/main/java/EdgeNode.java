/**
 * Holds an EdgeKey, prev and next links, and its SubdivMesh.
 */
class EdgeNode
{
  EdgeKey key;
  EdgeNode prev;
  EdgeNode next;
  private final SubdivMesh mesh;

  private EdgeNode(SubdivMesh mesh)
  {
    this.mesh = mesh;
  }

  EdgeNode(SubdivMesh mesh, Owner owner)
  {
    this(mesh);
  }
}
