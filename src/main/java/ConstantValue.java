/**
 * The undefined value, one instance per movie version rule: version 7 and later print it as
 * "undefined" and count it as NaN, earlier versions as "" and 0.
 */
public class ConstantValue extends ScriptObject {
    byte version;

    ConstantValue(byte version) {
        type = 0;
        this.version = version;
    }

    String typeName() {
        return "undefined";
    }

    /**
     * Already primitive, so every type hint returns this same object.
     */
    ScriptObject toPrimitive(int typeHint) {
        return this;
    }

    public String toString() {
        return version < 7 ? "" : "undefined";
    }

    float floatValue() {
        return version < 7 ? 0 : Float.NaN;
    }

    boolean booleanValue() {
        return false;
    }
}
