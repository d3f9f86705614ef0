/** The null value. */
public class BoolHolder extends ScriptObject {
    BoolHolder() {
        type = 1;
    }

    String typeName() {
        return "null";
    }

    /**
     * Null is already a primitive, so every type hint gets this same object back.
     */
    ScriptObject toPrimitive(int typeHint) {
        return this;
    }

    public String toString() {
        return "null";
    }

    /**
     * In arithmetic null counts as zero.
     */
    float floatValue() {
        return 0;
    }

    boolean booleanValue() {
        return false;
    }
}
