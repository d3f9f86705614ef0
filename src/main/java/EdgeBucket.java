public class EdgeBucket {
   EdgeBucket next;
   int count;
   GradientPaint edge;
   int[] scratch;

   EdgeBucket(GradientPaint edge) {
      this.edge = edge;
      this.count = 0;
      // Only a dirty edge gets the four-int scratch array; otherwise scratch is null.
      if (edge.dirty) {
         this.scratch = new int[4];
      }

   }
}
