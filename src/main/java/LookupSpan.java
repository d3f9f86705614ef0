/*
 * Picks, for each destination pixel, one of ramp's entries 0..256 from the transformed x alone, so
 * the colour varies along one axis. colorAt looks up a single point. fillSpan steps that x by
 * matrix.a >> 8 per pixel and either blends ramp colours over dest or copies them.
 */
import java.awt.Point;

public class LookupSpan extends GradientPaint {
   int colorAt(int x, int y) {
      Point point = new Point(x << 8, y << 8);
      this.matrix.transform(point);
      // Shifting by 15 and adding 128 maps transformed x from -0x400000..0x400000 onto 0..256; x =
      // 0 reads entry 128.
      int index = (point.x >> 15) + 128;
      if (index > 256) {
         index = 256;
         if (ScriptObject.unsafeFlag == 0) {
            return this.ramp[index];
         }
      }

      if (index < 0) {
         index = 0;
      }

      return this.ramp[index];
   }

   void fillSpan(int[] dest, int offset, int length, int x, int y) {
      int unsafeFlag = ScriptObject.unsafeFlag;
      Point point = new Point(x << 8, y << 8);
      this.matrix.transform(point);
      int step = this.matrix.a >> 8;
      int position = point.x;
      if (this.translucent) {
         int count = 0;
         // with the flag set the first pixel is written before the bound is checked
         boolean skipBoundCheck = unsafeFlag != 0;

         while (skipBoundCheck || count < length) {
            skipBoundCheck = false;
            int index = (position >> 15) + 128;
            clampIndex: {
               if (index > 256) {
                  index = 256;
                  if (unsafeFlag == 0) {
                     break clampIndex;
                  }
               }

               if (index < 0) {
                  index = 0;
               }
            }

            int color = this.ramp[index];
            int alpha = color >>> 24;
            if (alpha > 0) {
               // Raising a non-zero alpha into 1..256 gives alpha 255 an inverse of 0, so an
               // opaque ramp colour replaces dest exactly, while alpha 0 leaves dest unchanged.
               ++alpha;
            }

            int inverse = 256 - alpha;
            int background = dest[offset];
            // Red and blue share one multiply because they sit 16 bits apart; green is blended
            // separately because its product would overlap theirs. The result is forced opaque.
            dest[offset++] = (color & 65280) * alpha + (background & 65280) * inverse >> 8 & 65280
                  | (color & 16711935) * alpha + (background & 16711935) * inverse >> 8 & 16711935 | -16777216;
            position += step;
            ++count;
         }
      } else {
         int count = 0;
         boolean skipBoundCheck = unsafeFlag != 0;

         while (skipBoundCheck || count < length) {
            skipBoundCheck = false;
            int index = (position >> 15) + 128;
            clampIndex: {
               if (index > 256) {
                  index = 256;
                  if (unsafeFlag == 0) {
                     break clampIndex;
                  }
               }

               if (index < 0) {
                  index = 0;
               }
            }

            // The non-translucent branch copies ramp entries as they are, alpha included.
            dest[offset++] = this.ramp[index];
            position += step;
            ++count;
         }
      }

   }
}
