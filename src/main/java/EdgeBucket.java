public class EdgeBucket {
   EdgeBucket next;
   int parity;
   GradientPaint fill;
   int[] windingDeltas;

   EdgeBucket(GradientPaint fill) {
      this.fill = fill;
      this.parity = 0;
      // Only a non-zero winding fill gets the four-int windingDeltas array; otherwise windingDeltas is null.
      if (fill.nonZeroWinding) {
         this.windingDeltas = new int[4];
      }

   }
}
