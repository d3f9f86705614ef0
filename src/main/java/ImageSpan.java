/*
 * Samples an image through imageMatrix to paint pixels. colorAt maps one destination point into
 * 16.16 fixed-point image coordinates, clamps it to the image and widens the stored 7-bit alpha to
 * 8 bits. fillSpan starts from the same mapped position, adds the matrix's a and b entries per
 * pixel, and writes or blends each texel into dest.
 */
import java.awt.Point;

public class ImageSpan extends GradientPaint {
   ImageSpan() {
      // fillSpan writes only when translucent is set, so without this a span would be left
      // untouched.
      this.translucent = true;
   }

   int colorAt(int x, int y) {
      int unsafeFlag = ScriptObject.unsafeFlag;
      Point point = new Point(x << 16, y << 16);
      this.imageMatrix.transform(point);
      // Adding 16384 before the shift moves the rounding point: 2.5 (0x28000) gives column 2,
      // while 2.75 (0x2C000) reaches 0x30000 and gives 3.
      int column = point.x + 16384 >> 16;
      int row = point.y + 16384 >> 16;

      clampColumn: {
         if (column < 0) {
            column = 0;
            if (unsafeFlag == 0) {
               break clampColumn;
            }
         }

         if (column >= this.image.width) {
            column = this.image.width - 1;
         }
      }

      clampRow: {
         if (row < 0) {
            row = 0;
            if (unsafeFlag == 0) {
               break clampRow;
            }
         }

         if (row >= this.image.height) {
            row = this.image.height - 1;
         }
      }

      int index = column + row * this.image.width;
      int pixel = this.image.pixels[index];
      int alphaBits = pixel & 2130706432;
      // Only alpha bits 24–30 are examined: none set gives a fully transparent 0, and all set
      // forces alpha to 0xFF.
      if (alphaBits == 0) {
         return 0;
      } else if (alphaBits == 2130706432) {
         return pixel | -16777216;
      } else {
         // The 7-bit alpha is doubled and its top bit added, so 0x40 becomes 128 + 1 = 129 and
         // 0x3F becomes 126, spreading 1..126 over 2..253.
         int alphaHigh = alphaBits >>> 23;
         int alphaLow = (pixel & 1073741824) >> 30;
         int alpha = alphaHigh + alphaLow;
         int rgb = pixel & 16777215;
         return rgb | alpha << 24;
      }
   }

   void fillSpan(int[] dest, int offset, int length, int x, int y) {
      int unsafeFlag = ScriptObject.unsafeFlag;
      Point point = new Point(x << 16, y << 16);
      this.imageMatrix.transform(point);
      int sourceX = point.x + 16384;
      int sourceY = point.y + 16384;
      int stepX = this.imageMatrix.a;
      int stepY = this.imageMatrix.b;
      int width = this.image.width;
      int height = this.image.height;
      // The first texel; each pixel then reads the texel under its own source position, clamped
      // to the image as in colorAt.
      int index = (sourceX >> 16) + (sourceY >> 16) * width;
      if (this.translucent) {
         int count = 0;
         // with the flag set the first pixel is written before the bound is checked
         boolean skipBoundCheck = unsafeFlag != 0;

         while (skipBoundCheck || count < length) {
            skipBoundCheck = false;
            index = Math.min(Math.max(sourceX >> 16, 0), width - 1) + Math.min(Math.max(sourceY >> 16, 0), height - 1) * width;
            int pixel = this.image.pixels[index];
            store: {
               // A texel with all seven alpha bits set replaces dest outright. Any other nonzero
               // texel is blended through Renderer.blend and forced opaque, and a texel equal to 0
               // leaves dest unchanged.
               if ((pixel & 2130706432) == 2130706432) {
                  dest[offset] = pixel;
                  if (unsafeFlag == 0) {
                     break store;
                  }
               }

               if (pixel != 0) {
                  dest[offset] = Renderer.blend(dest[offset], pixel) | -16777216;
               }
            }

            ++index;
            ++offset;
            sourceX += stepX;
            sourceY += stepY;
            ++count;
         }
      }

   }
}
