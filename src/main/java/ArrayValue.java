/*
 * Script array value with type code 8. Indexed elements live in a Vector, and every other named
 * property goes to the inherited property table. A key counts as an element only when it is the
 * plain decimal form of an integer, as the shared number formatter prints it. Length is the Vector
 * size, which setLength grows with undefined padding. nextKey enumerates element indices first and
 * then named properties, keeping its place in iterIndex between calls.
 */
import java.text.NumberFormat;
import java.util.Vector;

public class ArrayValue extends ScriptObject {
    /**
     * Shared with NumberValue, so index keys are formatted exactly the way numbers print.
     */
    static NumberFormat format = NumberValue.format;
    Vector items = new Vector();
    private int iterIndex = -1;
    static StringValue LENGTH_KEY = new StringValue("length");

    /**
     * The empty array that getRootProto hands out as the root prototype for arrays.
     */
    static ArrayValue EMPTY = new ArrayValue();

    ScriptObject getRootProto() {
        return EMPTY;
    }

    public ArrayValue() {
        initCapacity(0);
    }

    public ArrayValue(ArrayValue a) {
        copyFrom(a);
    }

    void initCapacity(int n) {
        super.type = 8;
        items = new Vector(n);
        setLength(n);
    }

    /**
     * Follows the array-constructor rules. A single number argument gives that many undefined
     * slots, so a list holding just 3 yields length 3. Any other argument list is copied into the
     * new Vector element by element, in order.
     */
    void copyFrom(ArrayValue a) {
        super.type = 8;

        if (a == null || a.items.size() == 0)
            return;

        if (a.items.size() == 1 && a.getItem(0).type == 3) {
            initCapacity((int) a.getItem(0).floatValue());
        } else {
            int count = a.items.size();
            items = new Vector(count);
            items.setSize(count);
            int i = 0, testEnd = 1;

            if (unsafeFlag != 0) testEnd = 0;

            while (true) {
                if (testEnd != 0) {
                    if (i >= count) break;
                    testEnd = 0;
                } else {
                   items.setElementAt(a.items.elementAt(i), i++);
                   testEnd = 1;
                }
            }
        }
    }

    void putProperty(StringValue name, ScriptObject value) {
        if (name.text.equals(""))
            return;

        if (!initialized)
            initProperties();

        if (name.text.equals("__proto__"))
            proto = value;

        // Length writes truncate or pad the elements. The value is cut to an int and its sign
        // dropped, so -3.7 becomes length 3.
        if (name.text.equals("length")) {
            setLength(Math.abs((int) value.floatValue()));
            return;
        }

        char ch = name.text.charAt(0);

        // Only a name whose first character is a digit can be an index; anything else goes
        // straight to the table.
        if (ch <= '/' || ch >= ':') {
            properties.put(name, value);
            return;
        }

        int i = Operators.toAbsInt(name.text);
        String s = format.format(i);

        // A formatted integer never has leading zeros or a fraction. So "007" and "1.5" stay named
        // properties, while "7" becomes element 7.
        if (!name.text.equals(s)) {
            properties.put(name, value);
        } else {
            // Writing past the end pads with undefined. With length 2, setting "5" gives length 6,
            // and slots 2 to 4 are undefined.
            if (i + 1 > items.size()) setLength(i + 1);
            items.setElementAt(value, i);
        }
    }

    ScriptObject resolve(ScriptObject name, boolean isOldVersion) {
        if (name.type == 3) {
            NumberValue nv = (NumberValue) name;

            int i = (int) nv.value;

            // Integral numbers index the Vector directly without a string round trip; 2.5 falls
            // through to the named lookup.
            if (i == nv.value)
                return getItem(i);
        }

        return super.resolve(name, isOldVersion);
    }

    ScriptObject getOwnProperty(StringValue name, boolean isOldVersion) {
        if (name.text.equals("length"))
            return new NumberValue(items.size());

        // An empty name maps to char 0, which is below '0', so it takes the named-property path.
        char ch = name.text.equals("") ? 0 : name.text.charAt(0);

        if (ch <= '/' || ch >= ':') {
            return super.getOwnProperty(name, isOldVersion);
        }

        int i = Operators.toAbsInt(name.text);
        String s = format.format(i);

        if (!name.text.equals(s))
            return super.getOwnProperty(name, isOldVersion);
            else
            return getItem(i);
    }

    /**
     * Negative or out-of-range indices read as undefined rather than throwing.
     */
    ScriptObject getItem(int n) {
        return (n < 0 || n >= items.size()) ? Operators.undefinedValue : (ScriptObject) items.elementAt(n);
    }

    void clear() {
        items.removeAllElements();
        properties.clear();
    }

    /**
     * Returns the next enumeration key, or null when done, and then resets iterIndex to -1 so the
     * next pass starts over. Element slots whose type is 0 are skipped; the others are named by
     * their formatted index.
     */
    StringValue nextKey() {
        while (++iterIndex < items.size()) {
            ScriptObject item = (ScriptObject) items.elementAt(iterIndex);

            while(item.type != 0) {
                item = new StringValue(NumberValue.format.format(iterIndex));

                int skip = 0;

                if (unsafeFlag != 0) skip = 1;

                if (skip == 0) return (StringValue) item;
            }
        }

        if (properties != null) {
            String key = properties.nextKey();

            if (key != null)
                return new StringValue(key);
        }

        iterIndex = -1;

        return null;
    }

    /**
     * Returns the new length, as script push does.
     */
    public int push(ScriptObject obj) {
        items.addElement(obj);

        return items.size();
    }

    ScriptObject toPrimitive(int typeHint) {
        return new StringValue(toString());
    }

    /**
     * Joins elements with commas and no trailing separator, each element in its own string form.
     * Items 1, 2, 3 give "1,2,3", and an empty array gives an empty string.
     */
    public String toString() {
        int guard = unsafeFlag;
        int testLast = 1;

        if (guard != 0) testLast = 0;

        String s = "";

        if (!items.isEmpty()) {
            int l = items.size(), i = 0;

            while (true) {
                if (testLast != 0) {
                    if (i < l - 1) {
                        testLast = 0;
                        continue;
                    }

                    String last = "" + s + "" + items.elementAt(l - 1);

                    if (guard == 0) return last;

                    s = last;
                } else {
                    s = "" + s + "" + items.elementAt(i) + ",";
                }

                i++;
                testLast = 1;
            }
        }

        return s;
    }

    /**
     * Vector.clone is shallow, so the copy shares element objects; named properties are not
     * carried over.
     */
    protected Object clone() {
        ArrayValue a = new ArrayValue();
        a.items = (Vector) items.clone();

        return a;
    }

    /**
     * Shrinking drops elements at index n and above. Growing replaces the nulls that setSize adds
     * with undefined, so getItem never returns a Java null for an in-range slot.
     */
    private void setLength(int n) {
        int curLength = items.size();

        if (curLength != n) {
            items.setSize(n);

            for (int i = curLength; i < n; i++)
                items.setElementAt(Operators.undefinedValue, i);
        }
    }
}
