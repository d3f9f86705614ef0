/**
 * Pairs an integer index with the SubdivMesh passed at construction.
 */
class EdgeIndex
{
  int index;
  private final SubdivMesh mesh;

  EdgeIndex(SubdivMesh mesh, int index)
  {
    this.mesh = mesh;
    this.index = index;
  }
}
