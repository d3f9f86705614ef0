class EdgeNode
{
  EdgeKey key;
  EdgeNode left;
  EdgeNode right;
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
