/*
 * Maps device pixels back into a source image through imageMatrix and reads their colours, either
 * as the nearest pixel or as a bilinear blend of the four pixels around the sample point.
 * Coordinates are carried in 16.16 fixed point. colorAt maps one point and returns a single ARGB
 * value. fillSpan maps the span's first point once, then steps the source coordinates by
 * imageMatrix.a and imageMatrix.b for each output pixel. Both methods read the inherited smooth,
 * translucent and transform state, and fillSpan writes into the caller's array from offset on.
 */
import java.awt.Point;

// BitmapSampler samples a source bitmap, either nearest-pixel or with bilinear interpolation
public class BitmapSampler extends GradientPaint {

  int colorAt(int x, int y) {
    // Shifting by 16 turns integer device coordinates into 16.16 fixed point before mapping, so
    // the fractional part survives for interpolation.
    Point p = new Point(x << 16, y << 16);
    imageMatrix.transform(p);
    // Addition binds before the shift, so this is (p.x+16384)>>16, a quarter-pixel offset followed
    // by truncation; p.x of 0x18000 (1.5) becomes 0x1C000 and xx is 1.
    int xx = p.x+(1<<14)>>16;
    int yy = p.y+(1<<14)>>16;
    int rightStep = 1;
    int downStep = image.width;
    int[] data = image.pixels;
    int v;
    if (xx < 0)
      xx = 0;
    // On the last column rightStep drops to zero, so the right-hand samples reuse the same column
    // instead of reading the next row's first pixel; downStep does the same on the last row, which
    // keeps every index inside the array.
    if (xx >= image.width-1) {
      xx = image.width-1;
      rightStep = 0;
    }
    if (yy < 0)
      yy = 0;
    if (yy >= image.height-1) {
      yy = image.height-1;
      downStep = 0;
    }
    // When smooth is false, the nearest pixel is read with no blending.
    if (smooth) {
      int lt = data[yy*image.width+xx];
      int rt = data[yy*image.width+xx+rightStep];
      int lb = data[yy*image.width+xx+downStep];
      int rb = data[yy*image.width+xx+downStep+rightStep];
      // Bits 8 to 15 of the offset coordinate are its fraction scaled to 0..255, so a half-pixel
      // fraction gives 128.
      int bdx = (p.y+(1<<14)>>8)&0xff;
      int adx = (p.x+(1<<14)>>8)&0xff;
      // Each weight is the product of the opposite fractions divided by 256, so the four sum to
      // just under 256: with adx and bdx both 0 only lt_f is non-zero, at 254, and with both at
      // 128 the weights are 63, 63, 63 and 64, totalling 253.
      int lt_f = (255-adx)*(255-bdx)>>8;
      int rt_f = adx*(255-bdx)>>8;
      int lb_f = (255-adx)*bdx>>8;
      int rb_f = adx*bdx>>8;
      // must multiply by individual alpha values for interpolation to work right
      int opacity = 256*((((lt>>24)&0xff)*lt_f+((rt>>24)&0xff)*rt_f+((lb>>24)&0xff)*lb_f+((rb>>24)&0xff)*rb_f)&0xff00);
      // Opacity is taken before this step, so a transparent neighbour still lowers the result's
      // alpha; zeroing its weight here keeps its colour bits out of the blend.
      if (((lt >> 24) & 0xff) == 0)
        lt_f = 0;
      if (((rt >> 24) & 0xff) == 0)
        rt_f = 0;
      if (((lb >> 24) & 0xff) == 0)
        lb_f = 0;
      if (((rb >> 24) & 0xff) == 0)
        rb_f = 0;
      v = lt_f + rt_f + lb_f + rb_f;
      // When all four neighbours are transparent no weight is left, and the result is 0.
      if (v == 0)
        v = 0;
      else
      if (v > 256-3) {
        // When the kept weights total 254 or more they are used as they stand: each channel's
        // weighted sum keeps its top byte through 0xff00 and is shifted into blue, green or red
        // position, while opacity<<8 supplies the alpha byte.
        v = (((lt&0xff)*lt_f+(rt&0xff)*rt_f+(lb&0xff)*lb_f+(rb&0xff)*rb_f)&0xff00)>>8;
        v += ((((lt>>8)&0xff)*lt_f+((rt>>8)&0xff)*rt_f+((lb>>8)&0xff)*lb_f+((rb>>8)&0xff)*rb_f)&0xff00);
        v += (((((lt>>16)&0xff)*lt_f+((rt>>16)&0xff)*rt_f+((lb>>16)&0xff)*lb_f+((rb>>16)&0xff)*rb_f)&0xff00)<<8);
        v += (opacity<<8);
      }
      else {
        // Otherwise the kept weights are rescaled to 256 by multiplying by 65536/v; with two
        // neighbours of weight 63, v is 126 and vv is 520, so a channel of 200 gives 200*126*520 =
        // 0xC7F3C0, and the 0xff0000 mask yields 199.
        int vv = 65536/v;
        v = ((((lt&0xff)*lt_f+(rt&0xff)*rt_f+(lb&0xff)*lb_f+(rb&0xff)*rb_f)*vv&0xff0000)>>16);
        v += ((((lt>>8)&0xff)*lt_f+((rt>>8)&0xff)*rt_f+((lb>>8)&0xff)*lb_f+((rb>>8)&0xff)*rb_f)*vv&0xff0000)>>8;
        v += (((((lt>>16)&0xff)*lt_f+((rt>>16)&0xff)*rt_f+((lb>>16)&0xff)*lb_f+((rb>>16)&0xff)*rb_f)*vv)&0xff0000);
        v += (opacity<<8);
      }
    }
    else {
      v = data[xx+yy*image.width];
    }
    // When a transform is set, the colour passes through its applyToColor before it is returned.
    if (transform != null)
      return transform.applyToColor(v);
    else
      return v;
  }

  void fillSpan(int[] data, int offset, int count, int x, int y) {
    Point pp = new Point(x << 16, y << 16);
    imageMatrix.transform(pp);
    // The quarter-pixel offset is added once here and carried forward, so each pixel's integer
    // position is found by a plain shift.
    int pxx = pp.x+(1<<14);
    int pyy = pp.y+(1<<14);
    int stepX = imageMatrix.a;
    int stepY = imageMatrix.b;
    int w = image.width;
    int h = image.height;
    int v;
    int[] bufferData = image.pixels;
    int op;
    // Four copies of the loop cover translucent or opaque output with smooth or nearest sampling,
    // so the choice is made once per span; the sampling arithmetic in both smooth copies matches
    // colorAt and has to stay in step with it.
    if (translucent) {
      if (smooth) {
        for (;;) {
          // A count of zero or less writes nothing; offset advances by one for each pixel written.
          if (count-- <= 0)
            break;
          int px = pxx >> 16;
          int py = pyy >> 16;
          int rightStep = 1;
          int downStep = w;
          if (px < 0)
            px = 0;
          if (px >= w-1) {
            px = w-1;
            rightStep = 0;
          }
          if (py < 0)
            py = 0;
          if (py >= h-1) {
            py = h-1;
            downStep = 0;
          }
          int lt = bufferData[py*w+px];
          int rt = bufferData[py*w+px+rightStep];
          int lb = bufferData[py*w+px+downStep];
          int rb = bufferData[py*w+px+downStep+rightStep];
          int bdx = (pyy >> 8)&0xff;
          int adx = (pxx >> 8)&0xff;
          int lt_f = (255-adx)*(255-bdx)>>8;
          int rt_f = adx*(255-bdx)>>8;
          int lb_f = (255-adx)*bdx>>8;
          int rb_f = adx*bdx>>8;
          // must multiply by individual alpha values for interpolation to work right
          int opacity = 256*((((lt>>24)&0xff)*lt_f+((rt>>24)&0xff)*rt_f+((lb>>24)&0xff)*lb_f+((rb>>24)&0xff)*rb_f)&0xff00);
          if (((lt >> 24) & 0xff) == 0)
            lt_f = 0;
          if (((rt >> 24) & 0xff) == 0)
            rt_f = 0;
          if (((lb >> 24) & 0xff) == 0)
            lb_f = 0;
          if (((rb >> 24) & 0xff) == 0)
            rb_f = 0;
          int vv = lt_f + rt_f + lb_f + rb_f;
          if (vv == 0)
            v = 0;
          else
          if (vv > 256-3) {
            v = (((lt&0xff)*lt_f+(rt&0xff)*rt_f+(lb&0xff)*lb_f+(rb&0xff)*rb_f)&0xff00)>>8;
            v += ((((lt>>8)&0xff)*lt_f+((rt>>8)&0xff)*rt_f+((lb>>8)&0xff)*lb_f+((rb>>8)&0xff)*rb_f)&0xff00);
            v += (((((lt>>16)&0xff)*lt_f+((rt>>16)&0xff)*rt_f+((lb>>16)&0xff)*lb_f+((rb>>16)&0xff)*rb_f)&0xff00)<<8);
            v += (opacity<<8);
          }
          else {
            vv = 65536/vv;
            v = ((((lt&0xff)*lt_f+(rt&0xff)*rt_f+(lb&0xff)*lb_f+(rb&0xff)*rb_f)*vv&0xff0000)>>16);
            v += ((((lt>>8)&0xff)*lt_f+((rt>>8)&0xff)*rt_f+((lb>>8)&0xff)*lb_f+((rb>>8)&0xff)*rb_f)*vv&0xff0000)>>8;
            v += (((((lt>>16)&0xff)*lt_f+((rt>>16)&0xff)*rt_f+((lb>>16)&0xff)*lb_f+((rb>>16)&0xff)*rb_f)*vv)&0xff0000);
            v += (opacity<<8);
          }
          if (transform != null)
            v = transform.applyToColor(v);
          // An alpha of 0 leaves op at 256, so the destination keeps its full weight and is
          // unchanged.
          op = (v >>> 24);
          if (op > 0)
            op++;
          op = 256-op;
          int c = data[offset];
          // Green is blended on its own and red with blue together: with weights of at most 256,
          // each 8-bit field grows to at most 16 bits, so red and blue cannot overlap before the
          // shift, and the written pixel is always given alpha 0xff.
          data[offset++] = (((v&0xff00)*(256-op)+(c&0xff00)*op)>>8)&0xff00|
            (((v&0xff00ff)*(256-op)+(c&0xff00ff)*op)>>8)&0xff00ff|0xff000000;
          // Source coordinates advance by the two matrix terms for each output pixel, with no
          // further matrix mapping.
          pxx += stepX;
          pyy += stepY;
        }
      }
      else {
        for (;;) {
          if (count-- <= 0)
            break;
          int px = pxx >> 16;
          int py = pyy >> 16;
          // Nearest sampling clamps at w and h rather than w-1 and h-1, because no right or lower
          // neighbour is read.
          if (px < 0)
            px = 0;
          else if (px >= w)
            px = w-1;
          if (py < 0)
            py = 0;
          else if (py >= h)
            py = h-1;
          v = bufferData[px+py*w];
          if (transform != null)
            v = transform.applyToColor(v);
          op = (v >>> 24);
          // alpha 1..255 becomes 2..256, so fully opaque pixels replace the destination
          if (op > 0)
            op++;
          op = 256-op;
          int c = data[offset];
          data[offset++] = (((v&0xff00)*(256-op)+(c&0xff00)*op)>>8)&0xff00|
            (((v&0xff00ff)*(256-op)+(c&0xff00ff)*op)>>8)&0xff00ff|0xff000000;
          pxx += stepX;
          pyy += stepY;
        }
      }
    }
    else {
      if (smooth) {
        for (;;) {
          if (count-- <= 0)
            break;
          int px = pxx >> 16;
          int py = pyy >> 16;
          int rightStep = 1;
          int downStep = w;
          if (px < 0)
            px = 0;
          if (px >= w-1) {
            px = w-1;
            rightStep = 0;
          }
          if (py < 0)
            py = 0;
          if (py >= h-1) {
            py = h-1;
            downStep = 0;
          }
          int lt = bufferData[py*w+px];
          int rt = bufferData[py*w+px+rightStep];
          int lb = bufferData[py*w+px+downStep];
          int rb = bufferData[py*w+px+downStep+rightStep];
          int bdx = (pyy >> 8)&0xff;
          int adx = (pxx >> 8)&0xff;
          int lt_f = (255-adx)*(255-bdx)>>8;
          int rt_f = adx*(255-bdx)>>8;
          int lb_f = (255-adx)*bdx>>8;
          int rb_f = adx*bdx>>8;
          // must multiply by individual alpha values for interpolation to work right
          int opacity = 256*((((lt>>24)&0xff)*lt_f+((rt>>24)&0xff)*rt_f+((lb>>24)&0xff)*lb_f+((rb>>24)&0xff)*rb_f)&0xff00);
          if (((lt >> 24) & 0xff) == 0)
            lt_f = 0;
          if (((rt >> 24) & 0xff) == 0)
            rt_f = 0;
          if (((lb >> 24) & 0xff) == 0)
            lb_f = 0;
          if (((rb >> 24) & 0xff) == 0)
            rb_f = 0;
          int vv = lt_f + rt_f + lb_f + rb_f;
          if (vv == 0)
            v = 0;
          else
          if (vv > 256-3) {
            v = (((lt&0xff)*lt_f+(rt&0xff)*rt_f+(lb&0xff)*lb_f+(rb&0xff)*rb_f)&0xff00)>>8;
            v += ((((lt>>8)&0xff)*lt_f+((rt>>8)&0xff)*rt_f+((lb>>8)&0xff)*lb_f+((rb>>8)&0xff)*rb_f)&0xff00);
            v += (((((lt>>16)&0xff)*lt_f+((rt>>16)&0xff)*rt_f+((lb>>16)&0xff)*lb_f+((rb>>16)&0xff)*rb_f)&0xff00)<<8);
            v += (opacity<<8);
          }
          else {
            vv = 65536/vv;
            v = ((((lt&0xff)*lt_f+(rt&0xff)*rt_f+(lb&0xff)*lb_f+(rb&0xff)*rb_f)*vv&0xff0000)>>16);
            v += ((((lt>>8)&0xff)*lt_f+((rt>>8)&0xff)*rt_f+((lb>>8)&0xff)*lb_f+((rb>>8)&0xff)*rb_f)*vv&0xff0000)>>8;
            v += (((((lt>>16)&0xff)*lt_f+((rt>>16)&0xff)*rt_f+((lb>>16)&0xff)*lb_f+((rb>>16)&0xff)*rb_f)*vv)&0xff0000);
            v += (opacity<<8);
          }
          if (transform != null)
            v = transform.applyToColor(v);
          // Opaque mode stores the sampled colour, alpha included, without reading the
          // destination.
          data[offset++] = v;
          pxx += stepX;
          pyy += stepY;
        }
      }
      else {
        for (;;) {
          if (count-- <= 0)
            break;
          int px = pxx >> 16;
          int py = pyy >> 16;
          if (px < 0)
            px = 0;
          else if (px >= w)
            px = w-1;
          if (py < 0)
            py = 0;
          else if (py >= h)
            py = h-1;
          v = bufferData[px+py*w];
          if (transform != null)
            v = transform.applyToColor(v);
          data[offset++] = v;
          pxx += stepX;
          pyy += stepY;
        }
      }
    }
  }

}
