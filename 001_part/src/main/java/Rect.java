import java.awt.Point;

final class Rect
{
  int minX = -2147483648;
  int minY = -2147483648;
  int maxX = -2147483648;
  int maxY = -2147483648;

  Rect() {
  }

  Rect(Rect rect) { this.minX = rect.minX;
    this.minY = rect.minY;
    this.maxX = rect.maxX;
    this.maxY = rect.maxY;
  }

  Rect(int x1, int y1, int x2, int y2) {
    int unsafe = ScriptObject.unsafeFlag;
    if (x1 < x2) {
      this.minX = x1;
      this.maxX = x2;
      if (unsafe != 0) {
        this.minX = x2;
        this.maxX = x1;
      }
    }
    else {
      this.minX = x2;
      this.maxX = x1;
    }

    if (y1 < y2) {
      this.minY = y1;
      this.maxY = y2;
      if (unsafe == 0) return;
    }
    this.minY = y2;
    this.maxY = y1;
  }

  final void clear() {
    this.minX = -2147483648;
    this.minY = -2147483648;
    this.maxX = -2147483648;
    this.maxY = -2147483648;
  }

  final boolean isEmpty() {
    return this.minX == -2147483648;
  }

  final void union(Rect rect) {
    if (rect.minX != -2147483648)
      if (this.minX == -2147483648) {
        this.minX = rect.minX;
        this.maxX = rect.maxX;
        this.minY = rect.minY;
        this.maxY = rect.maxY;
      } else {
        this.minX = Math.min(this.minX, rect.minX);
        this.maxX = Math.max(this.maxX, rect.maxX);
        this.minY = Math.min(this.minY, rect.minY);
        this.maxY = Math.max(this.maxY, rect.maxY);
      }
  }

  final void include(Point pt) {
    include(pt.x, pt.y);
  }

  final void include(int x, int y) {
    int unsafe = ScriptObject.unsafeFlag;
    if (this.minX == -2147483648) {
      this.maxX = x;
      this.minX = x;
      this.maxY = y;
      this.minY = y;
      return;
    }
    checkX: {
      if (x < this.minX) {
        this.minX = x;
        if (unsafe == 0) break checkX;
      }
      if (x > this.maxX)
        this.maxX = x;
    }
    if (y < this.minY) {
      this.minY = y;
      if (unsafe == 0) return;
    }
    if (y > this.maxY)
      this.maxY = y;
  }

  final boolean intersects(Rect rect) {
    return (this.minX <= rect.maxX) && (rect.minX <= this.maxX) && (this.minY <= rect.maxY) && (rect.minY <= this.maxY);
  }

  final boolean contains(Point pt)
  {
    return (this.minX <= pt.x) && (pt.x <= this.maxX) && (this.minY <= pt.y) && (pt.y <= this.maxY);
  }
}
