/**
 * Fills one run of pixels, from start for length positions, by adding a signed light-map offset to
 * a base texture sample. Three edge values are evaluated at (screenX, screenY) and advanced by
 * their x normals, while the rasterizer's depth, light and texture coordinates are stepped per
 * pixel, so the rasterizer must hold the first pixel's values on entry. A pixel that passes the
 * depth test either takes a coverage path that hands a weighted colour to renderer.emit, or is
 * written directly to colorBuffer, depthBuffer and writtenPixels.
 */
class LitTextureSpan extends TextureSampler {
   final void fillSpan(int start, int length, int screenX, int screenY, MultiChannelTriangleRasterizer rasterizer) {
      int unsafeFlag = ScriptObject.unsafeFlag;
      int end = length + start;
      // Each edge value is normalX·x + normalY·y + offset at the starting pixel; the loop then
      // only adds normalX per step.
      int edge0 = this.edgeNormalX0 * screenX + this.edgeNormalY0 * screenY + this.edgeOffset0;
      int edge1 = this.edgeNormalX1 * screenX + this.edgeNormalY1 * screenY + this.edgeOffset1;
      int edge2 = this.edgeNormalX2 * screenX + this.edgeNormalY2 * screenY + this.edgeOffset2;
      int pos = start;
      // with the flag set the first pixel is processed before the bound is checked
      boolean skipBoundCheck = unsafeFlag != 0;

      while (skipBoundCheck || pos < end) {
         skipBoundCheck = false;
         pixel: {
            // A pixel is drawn only when the incoming depth is at least the stored one, so larger
            // depth values win.
            if (!(rasterizer.depth < depthBuffer[pos])) {
               int bit = 1 << (pos & 31);
               int word = pos >> 5;
               fullPixel: {
                  // Pixels flagged in edgePixels whose depth lies strictly between the two
                  // edgeDepths entries for that position take the coverage path.
                  if ((edgePixels[word] & bit) != 0 && rasterizer.depth > edgeDepths[pos << 1] && rasterizer.depth < edgeDepths[(pos << 1) + 1]) {
                     // A pixel below -34800 on any edge is skipped before coverage is computed. A
                     // coverage of 0 is skipped too, and 65535 leaves the block, so the pixel
                     // takes the full path without the inside test.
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

                     // partially covered pixel: scale the lighting by the covered fraction
                     int weight = MultiChannelTriangleRasterizer.countBits16(coverage);
                     int smooth = sampleSmooth(lightTexels, rasterizer);
                     int base = sampleAveraged(baseTexels, true, coverage, rasterizer);
                     // Each light channel is a 9-bit field from which 256 is subtracted; that
                     // signed offset is scaled by weight/16 and added to the base channel.
                     int red = (base & 16711680) + (((smooth & 33423360) - 16777216) * weight >> 4);
                     int green = (base & 65280) + (((smooth & 130560) - 65536) * weight >> 4);
                     int blue = (base & 255) + (((smooth & 510) - 256) * weight >> 4);
                     // limit is weight·16, so with weight 8 each channel is capped at 127 in its
                     // byte before emit receives the colour.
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

                  // A pixel off the coverage path is drawn only if all three edge values are
                  // non-negative; fully covered edge pixels skip this check.
                  if (edge0 < 0 || edge1 < 0 || edge2 < 0) {
                     break pixel;
                  }
               }

               int smooth = sampleSmooth(lightTexels, rasterizer);
               int base = sampleMipped(baseTexels, true, rasterizer);
               // A red light field of 0x140 (320) adds 64, so a base red of 0x80 becomes 0xC0; a
               // field of 0x100 leaves it unchanged. Each channel is then clamped to 0..0xFF.
               int red = (base & 16711680) + (smooth & 33423360) - 16777216;
               int green = (base & 65280) + (smooth & 130560) - 65536;
               int blue = (base & 255) + (smooth & 510) - 256;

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

               // Alpha bits 24–30 are all set and bit 31 is left clear.
               this.colorBuffer[pos] = red | green | blue | 2130706432;
               // Stores the new depth and marks the pixel as written in the writtenPixels bitset.
               // Word is pos / 32 and bit is pos % 32.
               depthBuffer[pos] = rasterizer.depth;
               writtenPixels[word] |= bit;
            }
         }

         ++pos;
         ++screenX;
         // Every interpolant steps by its x derivative even for rejected pixels, so the next pixel
         // stays aligned.
         rasterizer.depth += this.dzdx;
         rasterizer.lightU += this.lightDuDx;
         rasterizer.lightV += this.lightDvDx;
         rasterizer.texU += this.texDuDx;
         rasterizer.texV += this.texDvDx;
         edge0 += this.edgeNormalX0;
         edge1 += this.edgeNormalX1;
         edge2 += this.edgeNormalX2;
      }
   }
}
