/**
 * Asset base: load byte-aligns the reader, then reads name; attach and reset do nothing.
 */
abstract class AbstractAsset {
    String name;
    float[][] triangleUvs;

    void load(SwfBitReader reader) {
        reader.alignToByte();
        name = reader.readString();
    }

    void attach(AssetVisitor visitor) {
    }

    void reset() {
    }
}
