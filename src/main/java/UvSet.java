import java.util.Hashtable;
import java.util.Vector;

public class UvSet extends AbstractAsset
{
  int mode;
  int groupCount;
  String meshName;
  int uvCount;
  int pairCount;
  float[][] uvs;
  float[][] offsets;
  int[][] indices;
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
    float scale = (float)Math.pow(2.0, bits) - 1.0F;
    float offX = 0.0F; float offY = 0.0F; 
    float stepX; float stepY;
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
    int j = unsafe != 0 ? 0 : 1;
    while (true) {
      if (j != 0) {
        if (i < this.uvCount) {
          j = 0;
          continue;
        }
        int p = 0;
        if (unsafe == 0) {
          int k = unsafe != 0 ? 0 : 1;
          while (true) {
            if (k != 0) {
              if (p >= this.pairCount) {
                return;
              }
              k = 0;
              continue;
            }
            this.indices[p][0] = swfBitReader.readBits(bits);
            this.indices[p][1] = swfBitReader.readBits(bits);
            this.offsets[p][0] = (swfBitReader.readBits(bits) * stepX - offX);
            this.offsets[p][1] = (swfBitReader.readBits(bits) * stepY - offY);

            p++; k = 1;
          }
        }
      } else {
        this.uvs[i][0] = (swfBitReader.readBits(bits) * stepX - offX);
        this.uvs[i][1] = (swfBitReader.readBits(bits) * stepY - offY);
      }
      i++; j = 1;
    }
  }

  void attach(AssetVisitor assetVisitor)
  {
    int unsafe = ScriptObject.unsafeFlag;
    int i = 0;
    int j = unsafe != 0 ? 0 : 1;
    while (true) {
      if (j == 0) {
        AbstractAsset asset;
        if ((asset = assetVisitor.assets[i]).name.equals(this.meshName)) {
          MeshPartitioner partitioner = (MeshPartitioner)asset;
          partitioner.parentNode = this;
          this.groupCount = partitioner.groupCount;
          int next = 0;
          this.matrix = new float[this.groupCount][6];
          int g = 0;
          int k = unsafe != 0 ? 0 : 1;
          while (true) {
            if (k != 0) {
              if (g >= this.groupCount)
              {
                break;
              }
              k = 0;
            } else {
              Triangle tri = partitioner.triangles[g];
              Integer integer = new Integer(tri.vertexA.index);
              Integer integer1;
              if ((integer1 = (Integer)this.lookup.get(integer)) == null) {
                this.matrix[g][0] = this.uvs[next][0];
                this.matrix[g][3] = this.uvs[next][1];

                Integer integer2 = new Integer(next);
                this.lookup.put(integer, integer2);
                next++;
                if (unsafe != 0) {
                  this.matrix[g][0] = this.uvs[integer1.intValue()][0];
                  this.matrix[g][3] = this.uvs[integer1.intValue()][1];
                }
              }
              else {
                this.matrix[g][0] = this.uvs[integer1.intValue()][0];
                this.matrix[g][3] = this.uvs[integer1.intValue()][1];
              }
              integer = new Integer(tri.vertexB.index);
              Integer integer3;
              if ((integer3 = (Integer)this.lookup.get(integer)) == null) {
                this.matrix[g][1] = this.uvs[next][0];
                this.matrix[g][4] = this.uvs[next][1];

                Integer integer4 = new Integer(next);
                this.lookup.put(integer, integer4);
                next++;
                if (unsafe != 0) {
                  this.matrix[g][1] = this.uvs[integer3.intValue()][0];
                  this.matrix[g][4] = this.uvs[integer3.intValue()][1];
                }
              }
              else {
                this.matrix[g][1] = this.uvs[integer3.intValue()][0];
                this.matrix[g][4] = this.uvs[integer3.intValue()][1];
              }
              integer = new Integer(tri.vertexC.index);
              Integer integer5;
              if ((integer5 = (Integer)this.lookup.get(integer)) == null) {
                this.matrix[g][2] = this.uvs[next][0];
                this.matrix[g][5] = this.uvs[next][1];

                Integer integer6 = new Integer(next);
                this.lookup.put(integer, integer6);
                next++;
                if (unsafe != 0) {
                  this.matrix[g][2] = this.uvs[integer5.intValue()][0];
                  this.matrix[g][5] = this.uvs[integer5.intValue()][1];
                }
              }
              else {
                this.matrix[g][2] = this.uvs[integer5.intValue()][0];
                this.matrix[g][5] = this.uvs[integer5.intValue()][1];
              }
              g++; k = 1;
            }
          }
          break;
        }
        i++; j = 1;
        continue;
      }
      if (i >= assetVisitor.assets.length) {
        break;
      }
      j = 0;
    }
    i = 0;
    j = unsafe != 0 ? 0 : 1;
    while (true) {
      if (j != 0) {
        if (i >= this.pairCount) {
          return;
        }
        j = 0;
        continue;
      }
      int row = this.indices[i][0];
      int col = this.indices[i][1];
      if ((row >= 0) && (row < this.matrix.length) && (col >= 0) && (col < 3)) {
        this.matrix[row][col] = this.offsets[i][0];
        this.matrix[row][(col + 3)] = this.offsets[i][1];
      }

      i++; j = 1;
    }
  }

  void reset()
  {
    super.reset();
    this.matrix = null;
    this.uvs = null;
    this.offsets = null;
    this.indices = null;
    this.lookup.clear();
    this.lookup = null;
  }
}
