/*
 * Colours each pixel from ramp by a radius index. colorAt takes the index from
 * RadialField.sampleRadial of the transformed point, shifted by 14 and capped at 256. fillSpan
 * seeds the index the same way, then steps the transformed position by the matrix's a and b
 * entries shifted by 8. For each pixel it moves the index up or down until its square brackets the
 * squared position in units of 1 << 14, so later pixels reuse the previous index instead of
 * calling sampleRadial again. The translucent branch blends ramp colours over dest; the other
 * copies them.
 */
import java.awt.Point;

public class RadialLookupSpan extends GradientPaint {
   int colorAt(int x, int y) {
      Point point = new Point(x << 8, y << 8);
      this.matrix.transform(point);
      int distance = RadialField.sampleRadial(point.x, point.y);
      int radius = distance >> 14;
      if (radius > 256) {
         radius = 256;
      }

      return this.ramp[radius];
   }

   void fillSpan(int[] dest, int offset, int length, int x, int y) {
      int unsafeFlag = ScriptObject.unsafeFlag;
      Point point = new Point(x << 8, y << 8);
      this.matrix.transform(point);
      int posX = point.x;
      int posY = point.y;
      int stepX = this.matrix.a >> 8;
      int stepY = this.matrix.b >> 8;
      int distance = RadialField.sampleRadial(posX, posY);
      int radius = distance >> 14;
      if (radius > 256) {
         radius = 256;
      }

      if (this.translucent) {
         int count = 0;
         // with the flag set the first pixel is processed before the bound is checked
         boolean checkBound = unsafeFlag == 0;

         pixels:
         while (true) {
            int left;
            int right;
            // With the flag clear, control alternates between two branches: the bound branch
            // returns once count reaches length, and this branch draws one pixel and sets
            // checkBound to go back to it.
            if (!checkBound) {
               int cellX = posX >> 14;
               int cellY = posY >> 14;
               int distanceSq = cellX * cellX + cellY * cellY;
               boolean checkRadius = unsafeFlag == 0;

               // walk the ring index down, then up, until it matches the squared distance
               search:
               while (true) {
                  if (checkRadius) {
                     // radius is decremented while its square exceeds distanceSq, then incremented
                     // until distanceSq ≤ (radius + 1)² or it reaches 256. Starting from radius
                     // 10, a distanceSq of 90 settles on 9 and one of 130 settles on 11.
                     if (distanceSq >= radius * radius) {
                        for (; radius < 256; radius++) {
                           left = distanceSq;
                           right = (radius + 1) * (radius + 1);
                           if (unsafeFlag != 0) {
                              break search;
                           }

                           if (left <= right) {
                              break;
                           }
                        }

                        // The blend matches the linear lookup: alpha is raised into 1..256, red
                        // and blue are blended together, green separately, and the result is
                        // forced opaque.
                        int color = this.ramp[radius];
                        int alpha = color >>> 24;
                        if (alpha > 0) {
                           ++alpha;
                        }

                        int inverse = 256 - alpha;
                        int background = dest[offset];
                        dest[offset++] = (color & 65280) * alpha + (background & 65280) * inverse >> 8 & 65280
                              | (color & 16711935) * alpha + (background & 16711935) * inverse >> 8 & 16711935 | -16777216;
                        posX += stepX;
                        posY += stepY;
                        ++count;
                        checkBound = true;
                        continue pixels;
                     }

                     checkRadius = false;
                     continue;
                  }

                  --radius;
                  checkRadius = true;
               }
            } else {
               // count and length are passed through left and right to the shared test below,
               // which ends the span.
               left = count;
               right = length;
            }

            if (left >= right) {
               return;
            }

            checkBound = false;
         }
      } else {
         int count = 0;
         boolean checkBound = unsafeFlag == 0;

         pixels:
         while (true) {
            if (!checkBound) {
               int cellX = posX >> 14;
               int cellY = posY >> 14;
               int distanceSq = cellX * cellX + cellY * cellY;
               boolean checkRadius = unsafeFlag == 0;

               while (true) {
                  if (checkRadius) {
                     if (distanceSq >= radius * radius) {
                        int left;
                        int right;
                        while (true) {
                           if (radius < 256) {
                              left = distanceSq;
                              right = (radius + 1) * (radius + 1);
                              if (unsafeFlag != 0) {
                                 break;
                              }

                              if (left > right) {
                                 ++radius;
                                 continue;
                              }
                           }

                           dest[offset++] = this.ramp[radius];
                           posX += stepX;
                           // left and right are reused to carry posY and stepY out of the loop;
                           // the assignment after it advances posY by stepY.
                           left = posY;
                           right = stepY;
                           break;
                        }

                        posY = left + right;
                        ++count;
                        checkBound = true;
                        continue pixels;
                     }

                     checkRadius = false;
                     continue;
                  }

                  --radius;
                  checkRadius = true;
               }
            }

            // The span ends once count reaches length; each drawn pixel sets checkBound, so this
            // test runs after every pixel.
            if (count >= length) {
               break;
            }

            checkBound = false;
         }
      }

   }
}
