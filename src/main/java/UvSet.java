/*
 * Loads a named set of texture coordinates and attaches them to the triangles of the
 * MeshPartitioner asset with the same name. load reads a quantized coordinate list and a list of
 * per-corner overrides. attach then builds triangleUvs, one row per triangle, and applies the
 * overrides. reset drops these arrays and the lookup map, so load must run again before attach.
 */
import java.util.Hashtable;
import java.util.Vector;

public class UvSet extends AbstractAsset
{
  int mode;
  int groupCount;
  String meshName;
  int uvCount;
  int pairCount;
  /**
   * Decoded coordinate pairs, used by attach in the order vertices are first seen.
   */
  float[][] uvs;
  /**
   * Coordinate pair that the matching override writes.
   */
  float[][] offsets;
  /**
   * Triangle row and corner (0 to 2) that each override targets.
   */
  int[][] indices;
  /**
   * Maps a mesh vertex index to its slot in uvs, so a shared vertex reuses one pair.
   */
  Hashtable lookup = null;
  Vector order = null;

  UvSet(int mode) {
    this.mode = mode;
  }

  void load(SwfBitReader swfBitReader)
  {
    int unsafe = ScriptObject.unsafeFlag;
    super.load(swfBitReader);
    swfBitReader.alignToByte();
    this.meshName = swfBitReader.readString();
    int bits = swfBitReader.readUI8();
    // The largest code a field of the given width holds, such as 255 for 8 bits.
    float scale = (float)Math.pow(2.0, bits) - 1.0F;
    float offX = 0.0F; float offY = 0.0F; 
    float stepX; float stepY;
    // In mode 2, two 31-bit fields give the bit patterns of float offsets, and codes map onto
    // -off..+off. With 8 bits and an offset of 1, code 0 becomes -1 and code 255 becomes 1. Other
    // modes map codes onto 0..1.
    if (this.mode == 2) {
      int rawX = swfBitReader.readBits(31);
      int rawY = swfBitReader.readBits(31);
      offX = Float.intBitsToFloat(rawX);
      offY = Float.intBitsToFloat(rawY);
      stepX = 2.0F * offX / scale;
      stepY = 2.0F * offY / scale;
      if (unsafe != 0) {
        stepX = 1.0F / scale; stepY = 1.0F / scale; 
      }
    }
    else
    {
      stepX = 1.0F / scale; stepY = 1.0F / scale;
    }
    this.uvCount = swfBitReader.readBits(31);
    this.pairCount = swfBitReader.readBits(31);
    this.uvs = new float[this.uvCount][2];
    this.offsets = new float[this.pairCount][2];
    this.indices = new int[this.pairCount][2];
    this.lookup = new Hashtable(this.uvCount, 1.0F);
    this.order = new Vector();
    // quantized UV table, then per-triangle overrides (index pair and value)
    int i = 0;
    int testBound = unsafe != 0 ? 0 : 1;
    while (true) {
      if (testBound != 0) {
        if (i < this.uvCount) {
          testBound = 0;
          continue;
        }
        int p = 0;
        if (unsafe == 0) {
          int testPairBound = unsafe != 0 ? 0 : 1;
          while (true) {
            if (testPairBound != 0) {
              if (p >= this.pairCount) {
                return;
              }
              testPairBound = 0;
              continue;
            }
            // Override fields use the same width and scaling as the coordinate list.
            this.indices[p][0] = swfBitReader.readBits(bits);
            this.indices[p][1] = swfBitReader.readBits(bits);
            this.offsets[p][0] = (swfBitReader.readBits(bits) * stepX - offX);
            this.offsets[p][1] = (swfBitReader.readBits(bits) * stepY - offY);

            p++; testPairBound = 1;
          }
        }
      } else {
        this.uvs[i][0] = (swfBitReader.readBits(bits) * stepX - offX);
        this.uvs[i][1] = (swfBitReader.readBits(bits) * stepY - offY);
      }
      i++; testBound = 1;
    }
  }

  void attach(AssetVisitor assetVisitor)
  {
    int unsafe = ScriptObject.unsafeFlag;
    int i = 0;
    int testBound = unsafe != 0 ? 0 : 1;
    while (true) {
      if (testBound == 0) {
        AbstractAsset asset;
        // Only the first asset whose name matches meshName is attached, and the search stops
        // there.
        if ((asset = assetVisitor.assets[i]).name.equals(this.meshName)) {
          MeshPartitioner partitioner = (MeshPartitioner)asset;
          partitioner.uvSet = this;
          this.groupCount = partitioner.groupCount;
          int next = 0;
          // Row layout is uA, uB, uC, vA, vB, vC.
          this.triangleUvs = new float[this.groupCount][6];
          int g = 0;
          int testGroupBound = unsafe != 0 ? 0 : 1;
          while (true) {
            if (testGroupBound != 0) {
              if (g >= this.groupCount)
              {
                break;
              }
              testGroupBound = 0;
            } else {
              Triangle tri = partitioner.triangles[g];
              Integer vertexKey = new Integer(tri.vertexA.index);
              Integer slotA;
              // A vertex seen for the first time takes the next unused pair from uvs, so uvs must
              // hold at least one pair per distinct vertex. Triangles (0,1,2) and (2,1,3) take
              // pairs 0, 1, 2, then reuse 2 and 1 and take a new pair 3.
              if ((slotA = (Integer)this.lookup.get(vertexKey)) == null) {
                this.triangleUvs[g][0] = this.uvs[next][0];
                this.triangleUvs[g][3] = this.uvs[next][1];

                this.lookup.put(vertexKey, new Integer(next));
                next++;
                if (unsafe != 0) {
                  this.triangleUvs[g][0] = this.uvs[slotA.intValue()][0];
                  this.triangleUvs[g][3] = this.uvs[slotA.intValue()][1];
                }
              }
              else {
                this.triangleUvs[g][0] = this.uvs[slotA.intValue()][0];
                this.triangleUvs[g][3] = this.uvs[slotA.intValue()][1];
              }
              vertexKey = new Integer(tri.vertexB.index);
              Integer slotB;
              if ((slotB = (Integer)this.lookup.get(vertexKey)) == null) {
                this.triangleUvs[g][1] = this.uvs[next][0];
                this.triangleUvs[g][4] = this.uvs[next][1];

                this.lookup.put(vertexKey, new Integer(next));
                next++;
                if (unsafe != 0) {
                  this.triangleUvs[g][1] = this.uvs[slotB.intValue()][0];
                  this.triangleUvs[g][4] = this.uvs[slotB.intValue()][1];
                }
              }
              else {
                this.triangleUvs[g][1] = this.uvs[slotB.intValue()][0];
                this.triangleUvs[g][4] = this.uvs[slotB.intValue()][1];
              }
              vertexKey = new Integer(tri.vertexC.index);
              Integer slotC;
              if ((slotC = (Integer)this.lookup.get(vertexKey)) == null) {
                this.triangleUvs[g][2] = this.uvs[next][0];
                this.triangleUvs[g][5] = this.uvs[next][1];

                this.lookup.put(vertexKey, new Integer(next));
                next++;
                if (unsafe != 0) {
                  this.triangleUvs[g][2] = this.uvs[slotC.intValue()][0];
                  this.triangleUvs[g][5] = this.uvs[slotC.intValue()][1];
                }
              }
              else {
                this.triangleUvs[g][2] = this.uvs[slotC.intValue()][0];
                this.triangleUvs[g][5] = this.uvs[slotC.intValue()][1];
              }
              g++; testGroupBound = 1;
            }
          }
          break;
        }
        i++; testBound = 1;
        continue;
      }
      if (i >= assetVisitor.assets.length) {
        break;
      }
      testBound = 0;
    }
    i = 0;
    testBound = unsafe != 0 ? 0 : 1;
    while (true) {
      if (testBound != 0) {
        if (i >= this.pairCount) {
          return;
        }
        testBound = 0;
        continue;
      }
      int row = this.indices[i][0];
      int col = this.indices[i][1];
      // Overrides with a row outside triangleUvs or a corner outside 0 to 2 are skipped. A kept
      // override replaces u at col and v at col + 3; it runs after the shared-vertex pass, so it
      // wins.
      if ((row >= 0) && (row < this.triangleUvs.length) && (col >= 0) && (col < 3)) {
        this.triangleUvs[row][col] = this.offsets[i][0];
        this.triangleUvs[row][(col + 3)] = this.offsets[i][1];
      }

      i++; testBound = 1;
    }
  }

  void reset()
  {
    super.reset();
    this.triangleUvs = null;
    this.uvs = null;
    this.offsets = null;
    this.indices = null;
    this.lookup.clear();
    this.lookup = null;
  }
}
