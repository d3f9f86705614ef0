/*
 * An integer bounding box in which an xMin of Integer.MIN_VALUE marks it empty; the no-argument
 * constructor and setEmpty leave it in that state. include and union grow the box to cover points
 * and other boxes. intersects and contains use inclusive edges, so boxes that share only an edge
 * or corner count as intersecting.
 */
import java.awt.Point;

final class Rect
{
  int xMin = Integer.MIN_VALUE;
  int yMin = Integer.MIN_VALUE;
  int xMax = Integer.MIN_VALUE;
  int yMax = Integer.MIN_VALUE;

  Rect() {
  }

  Rect(Rect rect) { this.xMin = rect.xMin;
    this.yMin = rect.yMin;
    this.xMax = rect.xMax;
    this.yMax = rect.yMax;
  }

  /**
   * When ScriptObject.unsafeFlag is zero, each coordinate pair is sorted: (5, 1, 2, 9) gives x
   * 2..5 and y 1..9.
   */
  Rect(int x1, int y1, int x2, int y2) {
    int unsafe = ScriptObject.unsafeFlag;
    if (x1 < x2) {
      this.xMin = x1;
      this.xMax = x2;
      if (unsafe != 0) {
        this.xMin = x2;
        this.xMax = x1;
      }
    }
    else {
      this.xMin = x2;
      this.xMax = x1;
    }

    if (y1 < y2) {
      this.yMin = y1;
      this.yMax = y2;
      if (unsafe == 0) return;
    }
    this.yMin = y2;
    this.yMax = y1;
  }

  final void setEmpty() {
    this.xMin = Integer.MIN_VALUE;
    this.yMin = Integer.MIN_VALUE;
    this.xMax = Integer.MIN_VALUE;
    this.yMax = Integer.MIN_VALUE;
  }

  final boolean isEmpty() {
    return this.xMin == Integer.MIN_VALUE;
  }

  final void union(Rect rect) {
    // An empty argument changes nothing, and an empty receiver takes the argument's bounds as they
    // are.
    if (rect.xMin != Integer.MIN_VALUE)
      if (this.xMin == Integer.MIN_VALUE) {
        this.xMin = rect.xMin;
        this.xMax = rect.xMax;
        this.yMin = rect.yMin;
        this.yMax = rect.yMax;
      } else {
        this.xMin = Math.min(this.xMin, rect.xMin);
        this.xMax = Math.max(this.xMax, rect.xMax);
        this.yMin = Math.min(this.yMin, rect.yMin);
        this.yMax = Math.max(this.yMax, rect.yMax);
      }
  }

  final void include(Point pt) {
    include(pt.x, pt.y);
  }

  final void include(int x, int y) {
    int unsafe = ScriptObject.unsafeFlag;
    // The first point collapses the box onto itself. For example, include(3,4) then include(1,6)
    // gives x 1..3 and y 4..6.
    if (this.xMin == Integer.MIN_VALUE) {
      this.xMax = x;
      this.xMin = x;
      this.yMax = y;
      this.yMin = y;
      return;
    }
    checkX: {
      if (x < this.xMin) {
        this.xMin = x;
        if (unsafe == 0) break checkX;
      }
      if (x > this.xMax)
        this.xMax = x;
    }
    if (y < this.yMin) {
      this.yMin = y;
      if (unsafe == 0) return;
    }
    if (y > this.yMax)
      this.yMax = y;
  }

  final boolean intersects(Rect rect) {
    return (this.xMin <= rect.xMax) && (rect.xMin <= this.xMax) && (this.yMin <= rect.yMax) && (rect.yMin <= this.yMax);
  }

  final boolean contains(Point pt)
  {
    return (this.xMin <= pt.x) && (pt.x <= this.xMax) && (this.yMin <= pt.y) && (pt.y <= this.yMax);
  }
}
