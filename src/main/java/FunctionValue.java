import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class FunctionValue extends ScriptObject {

    static Class arrayClass = new ArrayValue().getClass();

    RuntimeContext context;
    FunctionValue owner;
    ScriptObject thisObj;

    boolean isNative;

    Class nativeClass = null;

    Method[] methods;
    Constructor[] constructors;

    ActionInterpreter invoker;

    int minArgs;
    int maxArgs;

    int paramCount, paramSlots[], paramFlags;
    String[] paramNames;

    int slotCount;

    final static StringValue THIS = new StringValue("this");
    final static StringValue ARGUMENTS = new StringValue("arguments");
    final static StringValue SUPER = new StringValue("super");
    final static StringValue CALLEE = new StringValue("callee");
    final static StringValue CONSTRUCTOR = new StringValue("constructor");

    static FunctionValue prototypeTemplate = new FunctionValue();

    ScriptObject getRootProto() {
        return prototypeTemplate;
    }

    public FunctionValue() {
        super.type = 6;
        context = RuntimeContext.getInstance();
    }

    FunctionValue(ActionInterpreter invoker, int minArgs, int maxArgs,
            ScriptObject parent,
        int slotCount, int paramCount, int paramSlots[], String[] paramNames, int paramFlags) {

        this();

        this.isNative = false;

        this.invoker = invoker;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
        super.parent = parent;

        this.slotCount = slotCount;
        this.paramCount = paramCount;
        this.paramSlots = paramSlots;
        this.paramNames = paramNames;
        this.paramFlags = paramFlags;

        owner = null;

        if (parent != null)
            setPrototype(new ScriptObject());
    }

    FunctionValue(Class cls, Method[] methods) {
        this();

        this.nativeClass = cls;
        this.methods = methods;

        isNative = true;

        paramFlags = 42;

        setPrototype(new ScriptObject());
    }

    FunctionValue(Class cls, Constructor[] constructors) {
        this();

        this.nativeClass = cls;
        this.constructors = constructors;

        isNative = true;

        paramFlags = 42;

        setPrototype(new ScriptObject());
    }

    public boolean onPut(String name, ScriptObject value) {
        if (name.toLowerCase().equals("prototype")) {
            thisObj = value;
            thisObj.setNamed("constructor", this);
        }

        return true;
    }

    void setPrototype(ScriptObject o) {
        setNamed("prototype", o);
    }

    ScriptObject createInstance() {
        ScriptObject s = new ScriptObject();

        try {
            s = (ScriptObject) thisObj.getClass().newInstance();

            if (thisObj.host != null) {
                Drawable instance = (Drawable) thisObj.host.getClass().newInstance();

                if (instance.getScript() == null)
                    instance.setScript(s);

                s = instance.getScript();
                s.host = instance;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        s.setProto(thisObj);
        s.setNamed("__constructor__", this);
        return s;
    }

    ScriptObject call(ArrayValue args, boolean secure) {

        Object o = null;

        if (this == context.global.thisObj && (args != null && args.items.size() != 0))
            return args.getItem(0);

        if (constructors != null) {
            return constructInstance(args, secure);
        } else {
            ScriptObject z = createInstance();
            invokeFunction(z, args, z, secure);

            return z;
        }
    }

    ScriptObject invokeFunction(ScriptObject target, ArrayValue args, ScriptObject type, boolean secure) {

        if (isNative) {
            if (methods != null) {

                return invokeJava(target, args, secure);

            } else {
                return secure ? Operators.nullValue : Operators.undefinedValue;
            }
        } else {
            ScriptObject scope = new ScriptObject();
            scope.parent = super.parent;
            ScriptObject superr = null;

            if (type != null)
                superr = ((FunctionValue) type.resolve((ScriptObject) protoKey, false).resolve((ScriptObject) protoKey, false).resolve((ScriptObject) CONSTRUCTOR, false)).createInstance();

            scope.putProperty((ScriptObject) THIS, target);

            if (args == null) {
                int i = context.callDepth;

                if (context.argPool[i] == null)
                    context.argPool[i] = new ArrayValue();
                    else
                    context.argPool[i].clear();

                args = context.argPool[i];
            }

            args.putProperty((ScriptObject) CALLEE, this);

            scope.putProperty((ScriptObject) ARGUMENTS, args);

            context.callDepth++;

            ScriptObject return_value = invokeNative(target, args, superr, scope);

            context.callDepth--;

            return return_value;
        }
    }

    public ScriptObject callWithArgs(ScriptObject target, ArrayValue args) {
        return invokeFunction(target, args, null, false);
    }

    ScriptObject invokeThis(ScriptObject target, ArrayValue args) {
        return invokeNative(target, args, null, target);
    }

    ScriptObject invokeNative(ScriptObject ths, ArrayValue args, ScriptObject superr, ScriptObject scope) {
        ScriptObject v, locals[] = null;
        int k, j, x = 1;

        if (slotCount > 0)
            locals = new ScriptObject[slotCount];

        for (j = 0; j < paramCount; j++) {
            k = paramSlots[j];
            String n = paramNames[j];
            v = args.getItem(j);

            if (k != 0)  {
                locals[k] = v;
            } else {
                scope.setNamed(n, v);
            }
        }

        // dollar_this = 0x01
        // dollar_args = 0x04
        // dollar_super = 0x10
        // dollar_root = 0x40
        // dollar_parent = 0x80
        // dollar_global = 0x100

        if ((paramFlags&0x01) != 0) locals[x++] = ths;
        if ((paramFlags&0x04) != 0) locals[x++] = args;
        if ((paramFlags&0x10) != 0) locals[x++] = superr;
        if ((paramFlags&0x40) != 0) locals[x++] = scope.getMember("_root", false);
        if ((paramFlags&0x80) != 0) locals[x++] = scope.getMember("_parent", false);
        if ((paramFlags&0x100) != 0) locals[x++] = context.global;

        return invoker.execute(ths, locals, superr, scope, minArgs, maxArgs, 0);
    }

    private ScriptObject invokeJava(ScriptObject ths, ArrayValue args, boolean secure) {
        Method chosen = methods[0];

        if (methods.length > 1)
            chosen = selectMethod(args);

        if (chosen == null) {
            return secure ? Operators.nullValue : Operators.undefinedValue;
        }

        Object[] arguments = new Object[chosen.getParameterTypes().length];
        Object ca = ths.host;

        if (ca == null)
            ca = ths;

        if (Modifier.isStatic(chosen.getModifiers())) {
            ca = null;
        } else if (!nativeClass.isAssignableFrom(ca.getClass())) {
            if (ths.host != null && chosen.getName().equals("toString"))
                return new StringValue("object");

            if (nativeClass.isAssignableFrom(ths.getClass())) {
                ca = ths;
            } else {
                return secure ? Operators.nullValue : Operators.undefinedValue;
            }
        }

        arguments = convertArgs(chosen.getParameterTypes(), args, secure);

        Object c = null;

        try {
            c = chosen.invoke(ca, arguments);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        if (c == null)
            return secure ? Operators.nullValue : Operators.undefinedValue;

        Class clz = chosen.getReturnType();

        if (clz == Integer.TYPE || clz == Float.TYPE || clz == Byte.TYPE || clz == Double.TYPE || clz == Short.TYPE || clz == Long.TYPE)     {
            Number x = (Number) c;
            return new NumberValue(x.floatValue());
        } else if (clz == Character.TYPE) {
            Character x = (Character) c;
            return new StringValue(x.toString());
        } else if (clz == Boolean.TYPE) {
            Boolean x = (Boolean) c;
            return new BooleanValue(x.booleanValue());
        } else if (clz == Void.TYPE) {
            return secure ? Operators.nullValue : Operators.undefinedValue;
        } else if (clz == String.class) {
            String x = (String) c;
            return new StringValue(x);
        } else {
            ScriptObject value = null;

            if (c instanceof Drawable) {
                Drawable instance = (Drawable) c;
                value = instance.getScript();

                if (value == null) {
                    value = new ScriptObject();

                    value.host = instance;
                    instance.setScript(value);
                }
            } else {
                value = (ScriptObject) c;
            }

            return value;
        }
    }

    private ScriptObject constructInstance(ArrayValue args, boolean secure) {
        Object c = null;

        Constructor chosen = constructors[0];

        if (constructors.length > 1)
            chosen = selectConstructor(constructors, args, secure);

        if (chosen == null) {
            return secure ? Operators.nullValue : Operators.undefinedValue;
        }

        Object[] cargs = convertArgs(chosen.getParameterTypes(), args, secure);

        try {
            c = chosen.newInstance(cargs);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        if (c == null)
            return secure ? Operators.nullValue : Operators.undefinedValue;

        ScriptObject value = null;

        if (c instanceof Drawable) {
            Drawable d = (Drawable) c;

            if (d.getScript() == null)
                d.setScript(new ScriptObject());

            value = d.getScript();
            value.host = d;

            value.proto = thisObj;
        } else {
            value = (ScriptObject) c;
        }

        return value;
    }

    static Object[] convertArgs(Class[] chosen, ArrayValue acs, boolean secure) {
        int length = chosen.length;
        Object[] converted = new Object[length];

        if (length == 1 && chosen[0] == arrayClass) {
            converted[0] = acs;

            return converted;
        }

        for (int i = 0; i < length; i++) {
            Class clz = chosen[i];
            ScriptObject value = secure ? Operators.nullValue : Operators.undefinedValue;

            if (acs != null)
                value = acs.getItem(i);

            if (clz == Integer.TYPE) {
                converted[i] = new Integer((int) value.floatValue());
            } else if (clz == Float.TYPE) {
                converted[i] = new Float(value.floatValue());
            } else if (clz == Long.TYPE) {
                converted[i] = new Long((long) value.floatValue());
            } else if (clz == Boolean.TYPE) {
                converted[i] = new Boolean(value.booleanValue());
            } else if (clz == Double.TYPE) {
                converted[i] = new Double(value.floatValue());
            } else if (clz == Character.TYPE) {
                converted[i] = new Character((char) value.floatValue());
            } else if (clz == Short.TYPE) {
                converted[i] = new Short((short) value.floatValue());
            } else if (clz == Byte.TYPE) {
                converted[i] = new Byte((byte) value.floatValue());
            } else if (clz == Void.TYPE) {
                converted[i] = null;
            } else if (value.type == 0) {
                converted[i] = null;
            } else if (clz == String.class) {
                converted[i] = value.toString();
            } else if (value.host != null && clz.isAssignableFrom(value.host.getClass())) {
                converted[i] = value.host;
            } else if (clz.isAssignableFrom(value.getClass())) {
                converted[i] = value;
            } else {
                converted[i] = null;
            }
        }

        return converted;
    }

    private Method selectMethod(ArrayValue args) {
        Method chosen = null;
        Method special = null;

        int length = 0;

        if (args != null)
            length = args.items.size();

        int maxRank = -1;

        for (int m = 0; m < methods.length; m++) {
            Method candidate = methods[m];
            Class[] mparams = candidate.getParameterTypes();
            int plen = mparams.length;

            if (plen == 1 && mparams[0] == arrayClass) {
                special = candidate;

                continue;
            }

            int rank = 0;

            for (int i = 0; i < plen; i++) {
                Class clz = mparams[i];
                ScriptObject value = Operators.undefinedValue;

                if (args != null)
                    value = args.getItem(i);

                Drawable target = (Drawable) value.host;

                if (clz.isPrimitive() &&
                    (value instanceof NumberValue || value instanceof BooleanValue)) {
                        rank += 1;
                    }

                if (clz == String.class && (value instanceof StringValue)) {
                    rank += 1;
                } else if (!clz.isPrimitive() && target == null && clz.isAssignableFrom(value.getClass())) {
                    rank += 1;
                } else if (!clz.isPrimitive() && target != null && clz.isAssignableFrom(target.getClass())) {
                    rank += 1;
                } else if (!clz.isPrimitive()) {
                    rank = -100;
                }
            }

            if (rank == plen && plen == length)
                rank += 100;

            if (rank > maxRank) {
                chosen = candidate;
                maxRank = rank;
            }
        }

        if (chosen == null)
            return special;

        if ((chosen.getParameterTypes().length < length) && (special != null))
            return special;

        return chosen;
    }

    static Constructor selectConstructor(Constructor[] constructors, ArrayValue args, boolean secure) {
        Constructor chosen = null;
        Constructor special = null;

        int length = 0;

        if (args != null)
            length = args.items.size();

        int maxRank = -1;

        for (int m = 0; m < constructors.length; m++) {
            Constructor candidate =  constructors[m];

            Class[] mparams = candidate.getParameterTypes();
            int plen = mparams.length;

            if (plen == 1 && mparams[0] == arrayClass) {
                special = candidate;

                continue;
            }

            int rank = 0;

            if (plen == length)
                rank += 1;

            for (int i = 0; i < plen; i++) {
                Class clz = mparams[i];
                ScriptObject value = secure ? Operators.nullValue : Operators.undefinedValue;

                if (args != null)
                    value = args.getItem(i);

                Drawable target = (Drawable) value.host;

                if (clz.isPrimitive() && (value instanceof NumberValue || value instanceof BooleanValue)) {
                    rank += 1;
                }

                if (clz == String.class && (value instanceof StringValue)) {
                    rank += 1;
                } else if (!clz.isPrimitive() && target == null && clz.isAssignableFrom(value.getClass())) {
                    rank += 1;
                } else if (!clz.isPrimitive() && target != null && clz.isAssignableFrom(target.getClass())) {
                    rank += 1;
                } else if (!clz.isPrimitive() && clz != String.class &&
                            !(value.type == 0 || value == Operators.defaultValue)) {
                            rank = -100;
                        }
            }

            if (rank == plen + 1)
                rank += 100;

            if (rank > maxRank) {
                chosen = candidate;
                maxRank = rank;
            }
        }

        if (chosen == null)
            return special;

        if ((chosen.getParameterTypes().length < length) && (special != null))
            return special;

        return chosen;
    }

    String typeName() {
        return "function";
    }
}
