/**
 * Fills one span with a flat tint plus a signed light-map offset, using the same depth test, edge
 * coverage path and buffer updates as LitTextureSpan but with no base texture. Only depth, the
 * light coordinates and the edge values are stepped per pixel, and the rasterizer must hold the
 * first pixel's values on entry. setTint splits a packed colour into three channel fields that
 * take the place of the base texture sample. isFiltered and isOpaque return fixed answers.
 */
class TintedTextureSpan extends TextureSampler {
   /**
    * Until setTint is called the tint is pure red, with each channel kept at its own bit position:
    * 0xFF0000, 0 and 0.
    */
   int redTint = 16711680;
   int greenTint = 0;
   int blueTint = 0;

   /**
    * The channels are masked rather than shifted, so each can be added straight to the light
    * offset at its own bit position; any alpha byte in color is dropped.
    */
   void setTint(int color) {
      this.redTint = color & 16711680;
      this.greenTint = color & 65280;
      this.blueTint = color & 255;
   }

   boolean isFiltered() {
      return false;
   }

   boolean isOpaque() {
      return true;
   }

   final void fillSpan(int start, int length, int screenX, int screenY, MultiChannelTriangleRasterizer rasterizer) {
      int unsafeFlag = ScriptObject.unsafeFlag;
      int end = length + start;
      int edge0 = this.edgeNormalX0 * screenX + this.edgeNormalY0 * screenY + this.edgeOffset0;
      int edge1 = this.edgeNormalX1 * screenX + this.edgeNormalY1 * screenY + this.edgeOffset1;
      int edge2 = this.edgeNormalX2 * screenX + this.edgeNormalY2 * screenY + this.edgeOffset2;
      int pos = start;
      // with the flag set the first pixel is processed before the bound is checked
      boolean skipBoundCheck = unsafeFlag != 0;

      while (skipBoundCheck || pos < end) {
         skipBoundCheck = false;
         pixel: {
            // Equal or larger depth values pass; a rejected pixel still advances the interpolants
            // at the end of the loop.
            if (!(rasterizer.depth < depthBuffer[pos])) {
               int bit = 1 << (pos & 31);
               int word = pos >> 5;
               fullPixel: {
                  // Pixels flagged in edgePixels whose depth lies strictly between the two
                  // edgeDepths entries take the coverage path.
                  if ((edgePixels[word] & bit) != 0 && rasterizer.depth > edgeDepths[pos << 1] && rasterizer.depth < edgeDepths[(pos << 1) + 1]) {
                     // A pixel below -34800 on any edge is skipped before coverage is computed.
                     // Zero coverage is skipped, and full coverage (65535) goes straight to the
                     // full path without the non-negative edge test.
                     if (edge0 < -34800 || edge1 < -34800 || edge2 < -34800) {
                        break pixel;
                     }

                     int coverage = this.computeCoverage(edge0, edge1, edge2);
                     if (coverage == 0) {
                        break pixel;
                     }

                     if (coverage == 65535) {
                        break fullPixel;
                     }

                     // partially covered pixel: scale the tinted lighting by the covered fraction
                     int weight = MultiChannelTriangleRasterizer.countBits16(coverage);
                     int smooth = sampleSmooth(lightTexels, rasterizer);
                     // The tint and its light offset are scaled together by weight/16. With weight
                     // 8, a red tint of 0xFF0000 under a light field of 256 gives 0x7F8000, which
                     // is masked to 0x7F0000 on emit.
                     int red = (this.redTint + ((smooth & 33423360) - 16777216)) * weight >> 4;
                     int green = (this.greenTint + ((smooth & 130560) - 65536)) * weight >> 4;
                     int blue = (this.blueTint + ((smooth & 510) - 256)) * weight >> 4;
                     // limit = weight·16 caps each channel at limit − 1 in its byte, so weight 16
                     // allows 255 and weight 8 allows 127.
                     int limit = weight << 4;

                     clampRed: {
                        if (red < 0) {
                           red = 0;
                           if (unsafeFlag == 0) {
                              break clampRed;
                           }
                        }

                        if (red >= limit << 16) {
                           red = (limit << 16) - 65536;
                        }
                     }

                     clampGreen: {
                        if (green < 0) {
                           green = 0;
                           if (unsafeFlag == 0) {
                              break clampGreen;
                           }
                        }

                        if (green >= limit << 8) {
                           green = (limit << 8) - 256;
                        }
                     }

                     clampBlue: {
                        if (blue < 0) {
                           blue = 0;
                           if (unsafeFlag == 0) {
                              break clampBlue;
                           }
                        }

                        if (blue >= limit) {
                           blue = limit - 1;
                        }
                     }

                     renderer.emit(pos, rasterizer.depth, limit, -16777216 | red & 16711680 | green & 65280 | blue, coverage, rasterizer);
                     if (unsafeFlag == 0) {
                        break pixel;
                     }
                  }

                  // A pixel off the coverage path is drawn only when all three edge values are
                  // non-negative.
                  if (edge0 < 0 || edge1 < 0 || edge2 < 0) {
                     break pixel;
                  }
               }

               int smooth = sampleSmooth(lightTexels, rasterizer);
               // A light field of 320 raises a zero green tint by 64, and a field of 192 lowers
               // red 0xFF0000 to 0xBF0000. Each channel is then clamped to 0..0xFF.
               int red = this.redTint + (smooth & 33423360) - 16777216;
               int green = this.greenTint + (smooth & 130560) - 65536;
               int blue = this.blueTint + (smooth & 510) - 256;

               clampBlue: {
                  if (blue < 0) {
                     blue = 0;
                     if (unsafeFlag == 0) {
                        break clampBlue;
                     }
                  }

                  if (blue > 255) {
                     blue = 255;
                  }
               }

               clampGreen: {
                  if (green < 0) {
                     green = 0;
                     if (unsafeFlag == 0) {
                        break clampGreen;
                     }
                  }

                  if (green > 65280) {
                     green = 65280;
                  }
               }

               clampRed: {
                  if (red < 0) {
                     red = 0;
                     if (unsafeFlag == 0) {
                        break clampRed;
                     }
                  }

                  if (red > 16711680) {
                     red = 16711680;
                  }
               }

               // Alpha bits 24–30 are set and bit 31 is left clear, as in the textured span.
               this.colorBuffer[pos] = red | green | blue | 2130706432;
               // Records the depth and sets the pixel's bit in writtenPixels, at word pos / 32 and
               // bit pos % 32.
               depthBuffer[pos] = rasterizer.depth;
               writtenPixels[word] |= bit;
            }
         }

         ++pos;
         // No texture coordinates are stepped, because only the light map is sampled.
         rasterizer.depth += this.dzdx;
         rasterizer.lightU += this.lightDuDx;
         rasterizer.lightV += this.lightDvDx;
         edge0 += this.edgeNormalX0;
         edge1 += this.edgeNormalX1;
         edge2 += this.edgeNormalX2;
      }
   }
}
