/**
 * Wraps a Java boolean as a script value with type code 2. It prints as "true" or "false",
 * converts to 1 or 0 as a number and is its own primitive; the shared false instance is the root
 * prototype.
 */
public class BooleanValue extends ScriptObject {
    static BooleanValue FALSE = new BooleanValue(false);
    boolean value;

    ScriptObject getRootProto() {
        return FALSE;
    }

    public BooleanValue() {
        this(false);
    }

    public BooleanValue(boolean value) {
        super.type = 2;
        this.value = value;
    }

    String typeName() {
        return "boolean";
    }

    ScriptObject toPrimitive(int typeHint) {
        return this;
    }

    public String toString() {
        return value ? "true" : "false";
    }

    public float floatValue() {
        return value ? 1f : 0f;
    }

    boolean booleanValue() {
        return value;
    }
}
