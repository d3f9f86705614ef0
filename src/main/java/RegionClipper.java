/*
 * Keeps a Vector of Rect boxes and can collapse overlapping ones into their bounding boxes.
 * addRect stores a copy of its argument. addAll appends the other clipper's Rect objects
 * themselves, so both clippers share them, and coalesce's in-place unions change those boxes for
 * both.
 */
import java.util.Vector;

final class RegionClipper
{
  Vector rects;

  RegionClipper()
  {
    this.rects = new Vector();
  }

  RegionClipper(int x1, int y1, int x2, int y2) {
    this.rects = new Vector();

    addRect(new Rect(x1, y1, x2, y2));
  }

  final void clear() {
    this.rects.removeAllElements();
  }

  final boolean isEmpty() {
    return this.rects.size() == 0;
  }
  final void addRect(Rect rect) {
    this.rects.addElement(new Rect(rect));
  }

  final void addAll(RegionClipper cl)
  {
    int unsafe = ScriptObject.unsafeFlag;

    int i = 0;
    int checkBound = unsafe != 0 ? 0 : 1;
    while (true) {
      if (checkBound != 0) {
        if (i >= cl.rects.size())
          return;
        checkBound = 0;
        continue;
      }
      this.rects.addElement(cl.rects.elementAt(i));

      i++; checkBound = 1;
    }
  }

  /**
   * Each pass moves every non-empty box into a new list, unioning it into the first box there that
   * it intersects. Passes repeat until one merges nothing, because a grown box may now reach one
   * placed before it. With (0,0,2,2), (2,2,4,4) and (10,10,11,11), pass one yields (0,0,4,4) and
   * the far box, and pass two merges nothing and stops.
   */
  final void coalesce() {
    int unsafe = ScriptObject.unsafeFlag;
    if (this.rects.size() == 0) {
      return;
    }

    while (true)
    {
      int mergedAny = 0;

      Vector merged = new Vector();
      int j = 0;
      int checkRects = unsafe != 0 ? 0 : 1;
      while (true) {
        Object item;
        if (checkRects != 0) {
          if (j < this.rects.size()) {
            checkRects = 0;
            continue;
          }
          this.rects.removeAllElements();
          item = this;
          if (unsafe == 0) {
            ((RegionClipper)item).rects = merged;
            if (mergedAny == 0)
              return;
            break;
          }
        } else {
          item = this.rects.elementAt(j);
        }
        Rect rect = (Rect)item;
        if (!rect.isEmpty()) {
          int found = 0;
          int m = 0;
          int checkMerged = unsafe != 0 ? 0 : 1;
          while (true) {
            if (checkMerged == 0) {
              Rect other = (Rect)merged.elementAt(m);
              if (other.intersects(rect)) {
                other.union(rect);
                found = 1;
                mergedAny = 1;

                if (unsafe == 0) break;
              }

              m++; checkMerged = 1;
              continue;
            }
            if (m >= merged.size()) {
              break;
            }
            checkMerged = 0;
          }
          if (found == 0) {
            merged.addElement(rect);
          }
        }

        j++; checkRects = 1;
      }
    }
  }
}
