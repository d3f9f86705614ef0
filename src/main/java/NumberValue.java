/*
 * Script number value with type code 3, held as a float. It shares one US-locale formatter without
 * grouping, which ArrayValue also uses for index keys.
 */
import java.text.NumberFormat;

public class NumberValue extends ScriptObject {
    static NumberFormat format = NumberFormat.getInstance(java.util.Locale.US);
    /**
     * Printed forms of the integers 0 to 499, filled lazily. 42.0 is formatted once and then
     * reused, while 42.5 is never cached.
     */
    static String[] cache = new String[500];
    float value;

    static {
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(340);
    }

    static NumberValue ZERO = new NumberValue(0.0f);

    ScriptObject getRootProto() {
        return ZERO;
    }

    public NumberValue() {
        super.type = 3;
        this.value = 0.0f;
    }

    public NumberValue(float v) {
        super.type = 3;
        this.value = v;
    }

    String typeName() {
        return "number";
    }

    ScriptObject toPrimitive(int typeHint) {
        return this;
    }

    float floatValue() {
        return value;
    }

    boolean booleanValue() {
        // NaN is unequal to zero, so it converts to true.
        return (value == 0.00f) ? false : true;
    }

    public String toString() {
        if (value < 500 && value >= 0) {
            int n = (int) value;

            if (n - value == 0) {
                if (cache[n] == null)
                    cache[n] = format.format(value);

                return cache[n];
            }
        }

        if (value == Float.POSITIVE_INFINITY)
            return "Infinity";

        if (Float.isNaN(value))
            return "NaN";

        // the float's own shortest digits, not those of the double it widens to
        return format.format(Double.parseDouble(Float.toString(value)));
    }
}
