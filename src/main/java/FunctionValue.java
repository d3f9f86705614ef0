/*
 * Callable script values of two kinds. Script functions run a bytecode range through an
 * ActionInterpreter with a fresh scope and register array. Native functions wrap Java methods or
 * constructors through reflection. call is the construct path: it builds an instance from the
 * prototype, or from a Java constructor, and runs the body on it. invokeFunction is the plain call
 * path. For native code, an overload is picked by ranking the script argument types, the arguments
 * are converted to Java values, and the result is wrapped back. context.callDepth indexes a pool
 * of reusable argument arrays shared across calls.
 */
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class FunctionValue extends ScriptObject {

    /**
     * Used to recognise overloads that take the whole argument list as one ArrayValue.
     */
    static Class arrayClass = new ArrayValue().getClass();

    RuntimeContext context;
    FunctionValue owner;
    ScriptObject prototype;

    boolean isNative;

    Class nativeClass = null;

    Method[] methods;
    Constructor[] constructors;

    ActionInterpreter invoker;

    int codeStart;
    int codeEnd;

    /**
     * paramSlots gives each parameter's register, where 0 means it is bound by name in the scope;
     * paramFlags selects the implicit registers filled in invokeScript.
     */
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

    FunctionValue(ActionInterpreter invoker, int codeStart, int codeEnd,
            ScriptObject parent,
        int slotCount, int paramCount, int paramSlots[], String[] paramNames, int paramFlags) {

        this();

        this.isNative = false;

        this.invoker = invoker;
        this.codeStart = codeStart;
        this.codeEnd = codeEnd;
        super.parent = parent;

        this.slotCount = slotCount;
        this.paramCount = paramCount;
        this.paramSlots = paramSlots;
        this.paramNames = paramNames;
        this.paramFlags = paramFlags;

        owner = null;

        // A prototype object is created only when a parent scope is given.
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

    /**
     * Matches the name case-insensitively, so "Prototype" also counts. The new prototype gets a
     * "constructor" link back to this function, and the prototype field used by createInstance
     * stays in step.
     */
    public boolean onPut(String name, ScriptObject value) {
        if (name.toLowerCase().equals("prototype")) {
            prototype = value;
            prototype.setNamed("constructor", this);
        }

        return true;
    }

    void setPrototype(ScriptObject o) {
        setNamed("prototype", o);
    }

    /**
     * Instantiates the prototype's own Java class through its no-argument constructor, so
     * instances keep that subclass. When the prototype has a Drawable host, a new host of the same
     * class is made, and its script becomes the instance. If reflection fails, the error is
     * printed and whatever object was built so far is used, a plain ScriptObject in the worst
     * case.
     */
    ScriptObject createInstance() {
        ScriptObject s = new ScriptObject();

        try {
            s = (ScriptObject) prototype.getClass().newInstance();

            if (prototype.host != null) {
                Drawable instance = (Drawable) prototype.host.getClass().newInstance();

                if (instance.getScript() == null)
                    instance.setScript(s);

                s = instance.getScript();
                s.host = instance;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        s.setProto(prototype);
        s.setNamed("__constructor__", this);
        return s;
    }

    ScriptObject call(ArrayValue args, boolean isOldVersion) {

        Object o = null;

        // The Object constructor called with arguments returns the first one unchanged; Object(5)
        // gives 5.
        if (this == context.global.objectConstructor && (args != null && args.items.size() != 0))
            return args.getItem(0);

        if (constructors != null) {
            return constructInstance(args, isOldVersion);
        } else {
            // The instance is returned and the body's own return value is discarded.
            ScriptObject instance = createInstance();
            invokeFunction(instance, args, instance, isOldVersion);

            return instance;
        }
    }

    ScriptObject invokeFunction(ScriptObject target, ArrayValue args, ScriptObject superBase, boolean isOldVersion) {

        if (isNative) {
            if (methods != null) {

                return invokeJava(target, args, isOldVersion);

            } else {
                // A native function with neither methods nor a call path returns undefined: the
                // legacy form for old versions, the regular one otherwise.
                return isOldVersion ? Operators.legacyUndefinedValue : Operators.undefinedValue;
            }
        } else {
            ScriptObject scope = new ScriptObject();
            // The new scope chains to the parent captured at creation, not to the caller's scope.
            scope.parent = super.parent;
            ScriptObject superObj = null;

            if (superBase != null)
                superObj = ((FunctionValue) superBase.resolve(protoKey, false).resolve(protoKey, false).resolve(CONSTRUCTOR, false)).createInstance();

            scope.putProperty((ScriptObject) THIS, target);

            // Without arguments, an array from the pool slot for the current depth is cleared and
            // reused. Depth is raised before the body runs, so a nested call takes the next slot
            // instead of clearing this one.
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

            ScriptObject return_value = invokeScript(target, args, superObj, scope);

            context.callDepth--;

            return return_value;
        }
    }

    public ScriptObject callWithArgs(ScriptObject target, ArrayValue args) {
        return invokeFunction(target, args, null, false);
    }

    /**
     * Runs the body with the target itself as scope and with no super object.
     */
    ScriptObject invokeThis(ScriptObject target, ArrayValue args) {
        return invokeScript(target, args, null, target);
    }

    /**
     * Fills the register array and hands control to the interpreter. Parameters with a register go
     * there, and the rest become named scope variables; missing arguments read as undefined
     * through getItem.
     */
    ScriptObject invokeScript(ScriptObject self, ArrayValue args, ScriptObject superObj, ScriptObject scope) {
        ScriptObject arg, locals[] = null;
        int register, j, nextRegister = 1;

        if (slotCount > 0)
            locals = new ScriptObject[slotCount];

        for (j = 0; j < paramCount; j++) {
            register = paramSlots[j];
            String name = paramNames[j];
            arg = args.getItem(j);

            if (register != 0)  {
                locals[register] = arg;
            } else {
                scope.setNamed(name, arg);
            }
        }

        // dollar_this = 0x01
        // dollar_args = 0x04
        // dollar_super = 0x10
        // dollar_root = 0x40
        // dollar_parent = 0x80
        // dollar_global = 0x100

        if ((paramFlags&0x01) != 0) locals[nextRegister++] = self;
        // Implicit registers are filled from register 1 upward in fixed order: this, arguments,
        // super, _root, _parent, global. With paramFlags 0x05, register 1 is self and register 2
        // is args.
        if ((paramFlags&0x04) != 0) locals[nextRegister++] = args;
        if ((paramFlags&0x10) != 0) locals[nextRegister++] = superObj;
        if ((paramFlags&0x40) != 0) locals[nextRegister++] = scope.getMember("_root", false);
        if ((paramFlags&0x80) != 0) locals[nextRegister++] = scope.getMember("_parent", false);
        if ((paramFlags&0x100) != 0) locals[nextRegister++] = context.global;

        return invoker.execute(self, locals, superObj, scope, codeStart, codeEnd, 0);
    }

    private ScriptObject invokeJava(ScriptObject self, ArrayValue args, boolean isOldVersion) {
        Method chosen = methods[0];

        // A single method is used directly; several are ranked by selectMethod.
        if (methods.length > 1)
            chosen = selectMethod(args);

        if (chosen == null) {
            return isOldVersion ? Operators.legacyUndefinedValue : Operators.undefinedValue;
        }

        Object[] arguments = new Object[chosen.getParameterTypes().length];
        // The call goes to the Drawable host when there is one, otherwise to the script object;
        // static methods get no receiver.
        Object receiver = self.host;

        if (receiver == null)
            receiver = self;

        if (Modifier.isStatic(chosen.getModifiers())) {
            receiver = null;
        } else if (!nativeClass.isAssignableFrom(receiver.getClass())) {
            // When the receiver doesn't fit the native class, a host-backed object answers
            // toString with "object". Otherwise the script object itself is tried, and undefined
            // is returned if that doesn't fit either.
            if (self.host != null && chosen.getName().equals("toString"))
                return new StringValue("object");

            if (nativeClass.isAssignableFrom(self.getClass())) {
                receiver = self;
            } else {
                return isOldVersion ? Operators.legacyUndefinedValue : Operators.undefinedValue;
            }
        }

        arguments = convertArgs(chosen.getParameterTypes(), args, isOldVersion);

        Object result = null;

        try {
            result = chosen.invoke(receiver, arguments);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Covers void methods, null results and any exception printed above; all of them yield
        // undefined.
        if (result == null)
            return isOldVersion ? Operators.legacyUndefinedValue : Operators.undefinedValue;

        Class returnType = chosen.getReturnType();

        if (returnType == Integer.TYPE || returnType == Float.TYPE || returnType == Byte.TYPE || returnType == Double.TYPE || returnType == Short.TYPE || returnType == Long.TYPE)     {
            // Every numeric primitive goes through float, so a long of 16777217 comes back as
            // 16777216.
            return new NumberValue(((Number) result).floatValue());
        } else if (returnType == Character.TYPE) {
            return new StringValue(((Character) result).toString());
        } else if (returnType == Boolean.TYPE) {
            return new BooleanValue(((Boolean) result).booleanValue());
        } else if (returnType == Void.TYPE) {
            return isOldVersion ? Operators.legacyUndefinedValue : Operators.undefinedValue;
        } else if (returnType == String.class) {
            return new StringValue((String) result);
        } else {
            ScriptObject value = null;

            // A Drawable is returned as its script object, which is created and linked both ways
            // on first use. Any other object result must already be a ScriptObject, or the cast
            // throws.
            if (result instanceof Drawable) {
                Drawable instance = (Drawable) result;
                value = instance.getScript();

                if (value == null) {
                    value = new ScriptObject();

                    value.host = instance;
                    instance.setScript(value);
                }
            } else {
                value = (ScriptObject) result;
            }

            return value;
        }
    }

    /**
     * Builds a Java object for the construct path. A Drawable result gets a script object linked
     * to it, and that object's proto is set to this function's prototype. Other results are
     * returned as they are, with no prototype set.
     */
    private ScriptObject constructInstance(ArrayValue args, boolean isOldVersion) {
        Object created = null;

        Constructor chosen = constructors[0];

        if (constructors.length > 1)
            chosen = selectConstructor(constructors, args, isOldVersion);

        if (chosen == null) {
            return isOldVersion ? Operators.legacyUndefinedValue : Operators.undefinedValue;
        }

        Object[] cargs = convertArgs(chosen.getParameterTypes(), args, isOldVersion);

        try {
            created = chosen.newInstance(cargs);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        if (created == null)
            return isOldVersion ? Operators.legacyUndefinedValue : Operators.undefinedValue;

        ScriptObject value = null;

        if (created instanceof Drawable) {
            Drawable d = (Drawable) created;

            if (d.getScript() == null)
                d.setScript(new ScriptObject());

            value = d.getScript();
            value.host = d;

            value.proto = prototype;
        } else {
            value = (ScriptObject) created;
        }

        return value;
    }

    static Object[] convertArgs(Class[] paramTypes, ArrayValue args, boolean isOldVersion) {
        int length = paramTypes.length;
        Object[] converted = new Object[length];

        // An overload taking exactly one ArrayValue receives the whole argument list.
        if (length == 1 && paramTypes[0] == arrayClass) {
            converted[0] = args;

            return converted;
        }

        for (int i = 0; i < length; i++) {
            Class paramType = paramTypes[i];
            ScriptObject value = isOldVersion ? Operators.legacyUndefinedValue : Operators.undefinedValue;

            if (args != null)
                value = args.getItem(i);

            // Primitives are cut down from the float value with Java casts: 3.9 gives int 3, 65
            // gives char 'A', and 300 gives byte 44.
            if (paramType == Integer.TYPE) {
                converted[i] = new Integer((int) value.floatValue());
            } else if (paramType == Float.TYPE) {
                converted[i] = new Float(value.floatValue());
            } else if (paramType == Long.TYPE) {
                converted[i] = new Long((long) value.floatValue());
            } else if (paramType == Boolean.TYPE) {
                converted[i] = new Boolean(value.booleanValue());
            } else if (paramType == Double.TYPE) {
                converted[i] = new Double(value.floatValue());
            } else if (paramType == Character.TYPE) {
                converted[i] = new Character((char) value.floatValue());
            } else if (paramType == Short.TYPE) {
                converted[i] = new Short((short) value.floatValue());
            } else if (paramType == Byte.TYPE) {
                converted[i] = new Byte((byte) value.floatValue());
            } else if (paramType == Void.TYPE) {
                converted[i] = null;
            } else if (value.type == 0) {
                converted[i] = null;
            } else if (paramType == String.class) {
                converted[i] = value.toString();
            } else if (value.host != null && paramType.isAssignableFrom(value.host.getClass())) {
                converted[i] = value.host;
            } else if (paramType.isAssignableFrom(value.getClass())) {
                converted[i] = value;
            } else {
                converted[i] = null;
            }
        }

        return converted;
    }

    /**
     * Scores each overload and returns the highest; a tie keeps the earlier method. A parameter
     * scores 1 when a number or boolean meets a primitive type, a StringValue meets String, or the
     * value or its host fits an object type. An object parameter that fits nothing sets the rank
     * to -100, which keeps that overload far below the starting maximum of -1. For args (5, "a"),
     * f(int, String) scores 2 + 100 = 102, while f(int) scores 1.
     */
    private Method selectMethod(ArrayValue args) {
        Method chosen = null;
        Method arrayMethod = null;

        int length = 0;

        if (args != null)
            length = args.items.size();

        int maxRank = -1;

        for (int m = 0; m < methods.length; m++) {
            Method candidate = methods[m];
            Class[] paramTypes = candidate.getParameterTypes();
            int plen = paramTypes.length;

            // The ArrayValue overload is held back as a fallback rather than ranked.
            if (plen == 1 && paramTypes[0] == arrayClass) {
                arrayMethod = candidate;

                continue;
            }

            int rank = 0;

            for (int i = 0; i < plen; i++) {
                Class paramType = paramTypes[i];
                ScriptObject value = Operators.undefinedValue;

                if (args != null)
                    value = args.getItem(i);

                Drawable host = value.host;

                if (paramType.isPrimitive() &&
                    (value instanceof NumberValue || value instanceof BooleanValue)) {
                        rank += 1;
                    }

                if (paramType == String.class && (value instanceof StringValue)) {
                    rank += 1;
                } else if (!paramType.isPrimitive() && host == null && paramType.isAssignableFrom(value.getClass())) {
                    rank += 1;
                } else if (!paramType.isPrimitive() && host != null && paramType.isAssignableFrom(host.getClass())) {
                    rank += 1;
                } else if (!paramType.isPrimitive()) {
                    rank = -100;
                }
            }

            // The 100 bonus needs every parameter to score and the parameter count to equal the
            // argument count.
            if (rank == plen && plen == length)
                rank += 100;

            if (rank > maxRank) {
                chosen = candidate;
                maxRank = rank;
            }
        }

        if (chosen == null)
            return arrayMethod;

        // The ArrayValue overload wins when nothing was chosen, or when the chosen one takes fewer
        // parameters than were passed.
        if ((chosen.getParameterTypes().length < length) && (arrayMethod != null))
            return arrayMethod;

        return chosen;
    }

    /**
     * Ranks constructors like selectMethod, with three differences. A matching parameter count
     * earns a point up front. A mismatched object parameter is penalised only when the value is
     * neither type 0 nor the default value, and String parameters never are. Missing arguments
     * count as the legacy undefined in old versions.
     */
    static Constructor selectConstructor(Constructor[] constructors, ArrayValue args, boolean isOldVersion) {
        Constructor chosen = null;
        Constructor arrayConstructor = null;

        int length = 0;

        if (args != null)
            length = args.items.size();

        int maxRank = -1;

        for (int m = 0; m < constructors.length; m++) {
            Constructor candidate =  constructors[m];

            Class[] paramTypes = candidate.getParameterTypes();
            int plen = paramTypes.length;

            if (plen == 1 && paramTypes[0] == arrayClass) {
                arrayConstructor = candidate;

                continue;
            }

            int rank = 0;

            if (plen == length)
                rank += 1;

            for (int i = 0; i < plen; i++) {
                Class paramType = paramTypes[i];
                ScriptObject value = isOldVersion ? Operators.legacyUndefinedValue : Operators.undefinedValue;

                if (args != null)
                    value = args.getItem(i);

                Drawable host = value.host;

                if (paramType.isPrimitive() && (value instanceof NumberValue || value instanceof BooleanValue)) {
                    rank += 1;
                }

                if (paramType == String.class && (value instanceof StringValue)) {
                    rank += 1;
                } else if (!paramType.isPrimitive() && host == null && paramType.isAssignableFrom(value.getClass())) {
                    rank += 1;
                } else if (!paramType.isPrimitive() && host != null && paramType.isAssignableFrom(host.getClass())) {
                    rank += 1;
                } else if (!paramType.isPrimitive() && paramType != String.class &&
                            !(value.type == 0 || value == Operators.defaultValue)) {
                            rank = -100;
                        }
            }

            // plen + 1 means the count matched and every parameter scored.
            if (rank == plen + 1)
                rank += 100;

            if (rank > maxRank) {
                chosen = candidate;
                maxRank = rank;
            }
        }

        if (chosen == null)
            return arrayConstructor;

        if ((chosen.getParameterTypes().length < length) && (arrayConstructor != null))
            return arrayConstructor;

        return chosen;
    }

    String typeName() {
        return "function";
    }
}
