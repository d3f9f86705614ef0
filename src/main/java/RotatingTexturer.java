/**
 * Produces per-corner texture coordinates from a triangle UV set. Each coordinate can optionally
 * have U mirrored, have the set's bounding box stretched to 0..1 and be rotated about the centre
 * (0.5, 0.5), and is then scaled by the mipmap size. setProperty stores the three options that
 * computeTexCoords reads, and attach marks the effect persistent after the base attach. Each group
 * writes three corners, two floats each, into out.
 */
public class RotatingTexturer extends Effect {
    private float rotationAngle; // rotation in radians
    private boolean reverse = false;
    private boolean stretchToFit = false;

    synchronized void attach(SpriteBatch host) {
        super.attach(host);
        super.persistent = true;
    }

    synchronized boolean setProperty(String name, float value, String text, Object data) {
        if (name.equals("rotationAngle")) {
            // The input is in degrees and the stored value is in radians, so 90 becomes π/2.
            this.rotationAngle = value * (float) Math.PI / 1.8E2f;
            return true;
        }
        if (name.equals("reverse")) {
            // The value is truncated first, so 0.5 clears reverse and any nonzero integer part
            // sets it.
            this.reverse = (int) value != 0;
            return true;
        }
        if (name.equals("stretchToFit")) {
            // Only an integer part of exactly 1 enables stretching; 2 disables it.
            this.stretchToFit = (int) value == 1;
            return true;
        }
        // Unknown names go to the base class, and its result is returned.
        return super.setProperty(name, value, text, data);
    }

    void computeTexCoords(Geometry geometry, MeshPartitioner partitioner, float[] out, Mipmap mipmap) {
        AbstractAsset uvSet = partitioner.uvSet;
        // Without a UV set, nothing is written and out keeps its previous contents.
        if (uvSet == null) {
            return;
        }
        // Pre-compute sin, cos for rotation
        float sinA = (float) Math.sin(this.rotationAngle);
        float cosA = (float) Math.cos(this.rotationAngle);
        float rangeU = 1.0f;
        float rangeV = 1.0f;
        // Min and max start at ±999999 so that the first corner replaces them; when stretching is
        // off, these values are never read.
        float minU = 9.99999E5f;
        float minV = 9.99999E5f;
        if (this.stretchToFit) {
            // First pass: compute bounding box of raw UVs
            float maxU = -9.99999E5f;
            float maxV = -9.99999E5f;
            for (int p = 0; p < partitioner.groupCount; ++p) {
                // Each group's array holds the three U values at 0..2 and the three V values at
                // 3..5.
                float[] uvs = uvSet.triangleUvs[p];
                for (int corner = 0; corner < 3; ++corner) {
                    float cu;
                    if (this.reverse) {
                        cu = 1.0f - uvs[corner];
                        if (ScriptObject.unsafeFlag != 0) {
                            cu = uvs[corner];
                        }
                    } else {
                        cu = uvs[corner];
                    }
                    float cv = uvs[corner + 3];
                    if (cu < minU) {
                        minU = cu;
                    }
                    if (cu > maxU) {
                        maxU = cu;
                    }
                    if (cv < minV) {
                        minV = cv;
                    }
                    if (cv > maxV) {
                        maxV = cv;
                    }
                }
            }
            // Convert to width / height ranges
            rangeU = maxU - minU;
            rangeV = maxV - minV;
            // A set whose U (or V) is all one value is not stretched on that axis.
            if (rangeU == 0.0f) rangeU = 1.0f;
            if (rangeV == 0.0f) rangeV = 1.0f;
        }
        // Apply rotation, stretch, and scale
        int texW = mipmap.width;
        int texH = mipmap.height;
        for (int g = 0; g < partitioner.groupCount; ++g) {
            float[] uvs = uvSet.triangleUvs[g];
            // Each group takes six output floats: u and v for three corners.
            int outBase = g * 3 * 2; // * 2 comps
            for (int corner = 0; corner < 3; ++corner) {
                float u;
                if (this.reverse) {
                    u = 1.0f - uvs[corner];
                    if (ScriptObject.unsafeFlag != 0) {
                        u = uvs[corner];
                    }
                } else {
                    u = uvs[corner];
                }
                float v = uvs[corner + 3];
                if (this.stretchToFit) {
                    // Stretch to [0,1] range
                    u = (u - minU) / rangeU;
                    v = (v - minV) / rangeV;
                }
                if (this.rotationAngle != 0.0f) {
                    float rotatedU = u * cosA - v * sinA;
                    float rotatedV = u * sinA + v * cosA;
                    // Rotate about the center (0.5, 0.5)
                    u = rotatedU + (0.5f - (0.5f * cosA - 0.5f * sinA));
                    v = rotatedV + (0.5f - (0.5f * sinA + 0.5f * cosA));
                }
                // Scaling uses the full mipmap size, so the range 0..1 spans the whole texture
                // width and height.
                out[outBase] = u * texW;
                out[outBase + 1] = v * texH;
                outBase += 2;
            }
        }
    }
}
