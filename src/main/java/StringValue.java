/**
 * Script string value with type code 4. The lowercase text and its hash are computed once at
 * construction for PropertyTable. The string converts to a number with Java float syntax or a "0x"
 * hex prefix, and counts as true even when empty.
 */
public class StringValue extends ScriptObject {
    String text;

    String lowerText;
    int hash;
    static StringValue EMPTY = new StringValue();

    ScriptObject getRootProto() {
        return EMPTY;
    }

    public StringValue() {
        this("");
    }

    public StringValue(String text) {
        super.type = 4;
        this.text = text;

        lowerText = text.toLowerCase();
        hash = lowerText.hashCode();
    }

    /**
     * "0x1A" gives 26. Text that is neither a Java float nor valid hex after "0x", including the
     * empty string, gives NaN.
     */
    public float floatValue() {
        try {
            return Float.valueOf(text).floatValue();
        } catch (NumberFormatException e) {
            try {
                if (text.startsWith("0x"))
                    return Integer.valueOf(text.substring(2, text.length()), 16).floatValue();
            } catch (NumberFormatException ee) {}

            return Float.NaN;
        }
    }

    boolean booleanValue() {
        return true;
    }

    String typeName() {
        return "string";
    }

    public String toString() {
        return text;
    }

    ScriptObject toPrimitive(int typeHint) {
        return this;
    }

    /**
     * Only "length" is answered, from the character count; any other name returns null.
     */
    public ScriptObject findHostMember(String name) {
        if (name.equals("length"))
            return new NumberValue(text.length());

        return null;
    }
}
