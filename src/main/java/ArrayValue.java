import java.text.NumberFormat;
import java.util.Vector;

public class ArrayValue extends ScriptObject {
    static NumberFormat format = NumberValue.format;
    Vector items = new Vector();
    private int iterIndex = -1;
    static StringValue LENGTH_KEY = new StringValue("length");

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

    void copyFrom(ArrayValue a) {
        super.type = 8;

        if (a == null || a.items.size() == 0)
            return;

        if (a.items.size() == 1 && a.getItem(0).type == 3) {
            initCapacity((int) a.getItem(0).floatValue());
        } else {
            int x = a.items.size();
            items = new Vector(x);
            items.setSize(x);
            int i = 0, j = 1;

            if (unsafeFlag != 0) j = 0;

            while (true) {
                if (j != 0) {
                    if (i >= x) break;
                    j = 0;
                } else {
                   items.setElementAt(a.items.elementAt(i), i++);
                   j = 1;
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

        if (name.text.equals("length")) {
            setLength(Math.abs((int) value.floatValue()));
            return;
        }

        char ch = name.text.charAt(0);

        if (ch <= '/' || ch >= ':') {
            properties.put(name, value);
            return;
        }

        int i = Operators.toAbsInt(name.text);
        String s = format.format(i);

        if (!name.text.equals(s)) {
            properties.put(name, value);
        } else {
            if (i + 1 > items.size()) setLength(i + 1);
            items.setElementAt(value, i);
        }
    }

    ScriptObject resolve(ScriptObject name, boolean isCall) {
        if (name.type == 3) {
            NumberValue nv = (NumberValue) name;

            int i = (int) nv.value;

            if (i == nv.value)
                return getItem(i);
        }

        return super.resolve(name, isCall);
    }

    ScriptObject getOwnProperty(StringValue name, boolean isChain) {
        if (name.text.equals("length"))
            return new NumberValue(items.size());

        char ch = name.text.equals("") ? 0 : name.text.charAt(0);

        if (ch <= '/' || ch >= ':') {
            return super.getOwnProperty(name, isChain);
        }

        int i = Operators.toAbsInt(name.text);
        String s = format.format(i);

        if (!name.text.equals(s))
            return super.getOwnProperty(name, isChain);
            else
            return getItem(i);
    }

    ScriptObject getItem(int n) {
        return (n < 0 || n >= items.size()) ? Operators.undefinedValue : (ScriptObject) items.elementAt(n);
    }

    void clear() {
        items.removeAllElements();
        properties.clear();
    }

    StringValue nextKey() {
        while (++iterIndex < items.size()) {
            ScriptObject obj = (ScriptObject) items.elementAt(iterIndex);

            while(obj.type != 0) {
                obj = new StringValue(NumberValue.format.format(iterIndex));

                int j = 0;

                if (unsafeFlag != 0) j = 1;

                if (j == 0) return (StringValue) obj;
            }
        }

        if (properties != null) {
            String nf = properties.nextKey();

            if (nf != null)
                return new StringValue(nf);
        }

        iterIndex = -1;

        return null;
    }

    public int push(ScriptObject obj) {
        items.addElement(obj);

        return items.size();
    }

    ScriptObject toPrimitive(int typeHint) {
        return new StringValue(toString());
    }

    public String toString() {
        int flag = unsafeFlag;
        int j = 1;

        if (flag != 0) j = 0;

        String s = "";

        if (!items.isEmpty()) {
            int l = items.size(), i = 0;

            while (true) {
                if (j != 0) {
                    if (i < l - 1) {
                        j = 0;
                        continue;
                    }

                    String last = "" + s + "" + items.elementAt(l - 1);

                    if (flag == 0) return last;

                    s = last;
                } else {
                    s = "" + s + "" + items.elementAt(i) + ",";
                }

                i++;
                j = 1;
            }
        }

        return s;
    }

    protected Object clone() {
        ArrayValue a = new ArrayValue();
        a.items = (Vector) items.clone();

        return a;
    }

    private void setLength(int n) {
        int curLength = items.size();

        if (curLength != n) {
            items.setSize(n);

            for (int i = curLength; i < n; i++)
                items.setElementAt(Operators.undefinedValue, i);
        }
    }
}
