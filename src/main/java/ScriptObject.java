/*
 * Implements a script-language object whose named properties live in a lazily created
 * PropertyTable, with two chains: proto for inherited lookups and parent for scope lookups. The
 * first access to properties runs initProperties, which picks a prototype: either a script proxy
 * bound to the host Drawable's Java class or a root prototype. Java classes are exposed by
 * reflection: loadClassProxy instantiates a class by its script name, and bindHostClass turns its
 * public methods, _g_/_s_ accessor pairs, constructors and static methods into FunctionValue
 * properties. Failed lookups return the NOT_FOUND or LEGACY_NOT_FOUND sentinel, chosen by
 * isOldVersion, and accessor slots route reads and writes through getter and setter functions.
 */
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ScriptObject extends Operators
{
    /**
     * Returns the shared static root prototype; findBaseRootProto calls this on a fresh superclass
     * instance.
     */
    ScriptObject getRootProto()
    {
        return root_proto;
    }

    /**
     * A non-null result overrides the property table: getOwnProperty returns it, and findOwner
     * reports this object as the owner.
     */
    ScriptObject findHostMember(String property)
    {
        return null;
    }

    /**
     * putProperty stores a value only when this returns true; here every write is accepted.
     */
    boolean onPut(String propertyName, ScriptObject value)
    {
        return true;
    }

    void onArguments(ArrayValue argumentArray)
    {
    }

    public ScriptObject()
    {
        // Type codes are checked before casts elsewhere: 4 before casting to StringValue, 6 before
        // casting to FunctionValue.
        type = 5;
    }

    void initProperties()
    {
        // Set before setProto runs, because setProto writes through putProperty, which would
        // otherwise call initProperties again.
        initialized = true;
        properties = new PropertyTable();

        ScriptObject protoObj = null;

        if (host != null)
        {
            Class hostClass = host.getClass();

            // Climbs the host's class hierarchy until a class with a script name yields a
            // prototype other than this object; once getSuperclass runs out, root_proto is used.
            while (protoObj == null || protoObj == this)
            {
                String className = blaze3d.scriptUtil.scriptClassName(hostClass.getName());

                if (className != null)
                {
                    // A registered proxy is reused; otherwise the class is loaded and the
                    // prototype property of the bound result is taken.
                    protoObj = (ScriptObject) blaze3d.getInstance().global.classProxies.get(className);

                    if (protoObj == null)
                    {
                        protoObj = blaze3d.getInstance().global.loadClassProxy(className).getNamed("prototype");
                    }
                }

                hostClass = hostClass.getSuperclass();
                if (hostClass == null)
                {
                    protoObj = root_proto;
                }
            }
        }
        else
        {
            // Without a host, the static root prototype is used unless it is unset or is this
            // object itself, in which case the superclass's root prototype is tried.
            protoObj = getRootProto();

            if (protoObj == null || protoObj == this)
            {
                protoObj = findBaseRootProto();
            }
        }

        // Stored under __proto__, which also assigns the proto field inside putProperty.
        setProto(protoObj);
    }

    ScriptObject findBaseRootProto()
    {
        // Needs a superclass with an accessible no-argument constructor; the new instance is used
        // only for its getRootProto.
        Class baseClass = getClass().getSuperclass();

        Operators scriptObj = null;
        try
        {
            scriptObj = (Operators) baseClass.newInstance();
        }
        catch (Exception e)
        {
        }
        return scriptObj.getRootProto();
    }

    ScriptObject loadClassProxy(String className)
    {
        // Names that failed before are kept in missingNames and return NOT_FOUND without another
        // attempt.
        if (missingNames.indexOf(className) == -1)
        {
            String classPath = blaze3d.scriptUtil.javaClassName(className);

            if (classPath != null)
            {
                try
                {
                    ScriptObject scriptObj = new ScriptObject();
                    // Registered before the class is instantiated, so a lookup of the same name
                    // while loading finds this entry instead of starting a second load.
                    blaze3d.getInstance().global.classProxies.put(className, scriptObj);

                    // UI elements are wrapped as the host of a new script object
                    //
                    Class dynamicClass = Class.forName(classPath);

                    // Requires an accessible no-argument constructor; any Throwable from loading
                    // or binding removes the entry and marks the name missing.
                    Object classInstance = dynamicClass.newInstance();

                    if (classInstance instanceof Drawable)
                    {
                        Drawable uiElement = (Drawable) classInstance;

                        // The Drawable becomes the host of the proxy, so bindHostClass reads
                        // methods from the Drawable's class.
                        uiElement.setScript(null);

                        scriptObj.host = uiElement;

                        return scriptObj.bindHostClass(className, this);
                    }

                    // Otherwise the class is itself a script object; where its values share a
                    // root prototype of that class, the methods are bound there for them to find.
                    scriptObj = (ScriptObject) classInstance;
                    if (scriptObj.getRootProto().getClass() == dynamicClass) scriptObj = scriptObj.getRootProto();
                    // Replaces the placeholder proxy with the instance or its root prototype.
                    blaze3d.getInstance().global.classProxies.put(className, scriptObj);

                    return scriptObj.bindHostClass(className, this);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                    blaze3d.getInstance().global.classProxies.remove(className);
                }
            }

            // Reached when javaClassName gives null or when loading threw.
            missingNames.addElement(className);

        }
        return Operators.NOT_FOUND;
    }

    void setProto(ScriptObject protoObj)
    {
        putProperty((ScriptObject) protoKey, protoObj);
    }

    /**
     * Groups the public methods of the host's class (or of this object's class when there is no
     * host) by their script names and binds them; the result is this object, or a constructor
     * FunctionValue when the class declares public constructors.
     */
    ScriptObject bindHostClass(String className, ScriptObject parentScope)
    {
        Class hostClass;

        if (host != null)
        {
            hostClass = host.getClass();
        }
        else
        {
            hostClass = getClass();
        }

        // getDeclaredMethods lists only the methods of that exact class, so inherited public
        // methods are not bound here.
        Method[] methods = hostClass.getDeclaredMethods();

        Hashtable publicMethods = new Hashtable();
        Hashtable staticMethods = new Hashtable();
        Hashtable accessorMethods = new Hashtable();

        // Group public methods into instance, static and accessor (_g_/_s_) tables

        for (int i = 0; i < methods.length; i++)
        {
            Method method = methods[i];

            if (Modifier.isPublic(method.getModifiers()))
            {
                String name = method.getName();

                Class argTypes[] = method.getParameterTypes();
                String[] argNames = new String[argTypes.length];

                for (int j = 0; j < argTypes.length; j++)
                {
                    argNames[j] = argTypes[j].getName();
                }

                // The script name can differ from the Java name and depends on the parameter
                // types; equal script names gather their overloads into one Vector.
                String methodName = blaze3d.scriptUtil.scriptMethodName(hostClass.getName(), name, argNames);

                if (methodName.startsWith("_g_") || methodName.startsWith("_s_"))
                {
                    // The accessor key is the script name minus its three-character prefix, so
                    // _g_x and _s_x share the key x.
                    name = methodName.substring(3, methodName.length());

                    if (accessorMethods.containsKey(name) == false)
                    {
                        Vector accessors = new Vector();
                        accessors.addElement(method);

                        accessorMethods.put(name, accessors);
                    }
                    else
                    {
                        ((Vector) accessorMethods.get(name)).addElement(method);
                    }

                    continue;
                }

                if (Modifier.isStatic(method.getModifiers()))
                {
                    if (staticMethods.containsKey(methodName) == false)
                    {
                        Vector overloads = new Vector();
                        overloads.addElement(method);

                        staticMethods.put(methodName, overloads);
                    }
                    else
                    {
                        ((Vector) staticMethods.get(methodName)).addElement(method);
                    }
                }
                else
                {
                    if (publicMethods.containsKey(methodName) == false)
                    {
                        Vector overloads = new Vector();
                        overloads.addElement(method);

                        publicMethods.put(methodName, overloads);
                    }
                    else
                    {
                        ((Vector) publicMethods.get(methodName)).addElement(method);
                    }
                }
            }
        }

        // Bind instance methods

        Enumeration methodNames = publicMethods.keys();
        while (methodNames.hasMoreElements())
        {
            String methodName = (String) methodNames.nextElement();
            Vector overloads = (Vector) publicMethods.get(methodName);

            Method[] overloadArray = new Method[overloads.size()];
            for (int i = 0; i < overloadArray.length; i++)
            {
                overloadArray[i] = (Method) overloads.elementAt(i);
            }

            // All overloads of a name become one FunctionValue, which receives the whole Method
            // array.
            putProperty((ScriptObject) new StringValue(methodName), new FunctionValue(hostClass, overloadArray));
        }

        // Split accessor methods into getters and setters

        Vector getters = new Vector();
        // Both vectors are reused for each accessor name and emptied once that name's arrays are
        // built.
        Vector setters = new Vector();

        methodNames = accessorMethods.keys();
        while (methodNames.hasMoreElements())
        {
            String methodName = (String) methodNames.nextElement();
            Vector overloads = (Vector) accessorMethods.get(methodName);

            for (int i = 0; i < overloads.size(); i++)
            {
                Method method = (Method) overloads.elementAt(i);

                Class argTypes[] = method.getParameterTypes();
                String[] argNames = new String[argTypes.length];

                for (int j = 0; j < argTypes.length; j++)
                {
                    argNames[j] = argTypes[j].getName();
                }

                String name = blaze3d.scriptUtil.scriptMethodName(hostClass.getName(),
                        method.getName(), argNames);

                Method[] wrapper =
                        new Method[1];
                wrapper[0] = method;

                // The prefix is recomputed for each method to decide whether it is a getter or a
                // setter.
                if (name.startsWith("_g_"))
                {
                    getters.addElement(method);
                }
                else
                {
                    setters.addElement(method);
                }
            }

            int getterCount = getters.size();
            int setterCount = setters.size();

            // A side with no methods passes a null array to its FunctionValue.
            Method[] getterArray = null;
            Method[] setterArray = null;

            if (getterCount != 0)
            {
                getterArray = new Method[getterCount];
                for (int i = 0; i < getterCount; i++)
                {
                    getterArray[i] = (Method) getters.elementAt(i);
                }
            }

            if (setterCount != 0)
            {
                setterArray = new Method[setterCount];
                for (int i = 0; i < setterCount; i++)
                {
                    setterArray[i] = (Method) setters.elementAt(i);
                }
            }

            getters.removeAllElements();
            setters.removeAllElements();

            // Each name becomes an accessor slot through setPropertyAccessors.
            setPropertyAccessors(methodName, new FunctionValue(hostClass, getterArray),
                    new FunctionValue(hostClass, setterArray));
        }

        // Collect public constructors declared by the host class itself

        Constructor[] constructors = hostClass.getConstructors();
        Vector constructorVector = new Vector();

        for (int i = 0; i < constructors.length; i++)
        {
            Constructor constructor = constructors[i];

            if (Modifier.isPublic(constructor.getModifiers()))
            {
                // Only constructors whose declaring class is hostClass itself are kept.
                if (constructor.getDeclaringClass() == hostClass)
                {
                    constructorVector.addElement(constructor);
                }
            }
        }

        // With no constructors of its own, this object is published under className in the parent
        // scope, and static methods are not bound.
        if (constructorVector.isEmpty())
        {
            if (parentScope != null)
            {
                parentScope.putProperty((ScriptObject) new StringValue(className), this);
            }

            return this;
        }

        // From here on, parentScope must be non-null, because getNamed and putProperty are called
        // on it directly.
        Constructor[] constructorArray = new Constructor[constructorVector.size()];
        for (int i = 0; i < constructorArray.length; i++)
        {
            constructorArray[i] = (Constructor) constructorVector.elementAt(i);
        }

        // Reuse a function already bound under this name in the parent scope,
        // otherwise register a new constructor function there.

        ScriptObject existing = parentScope.getNamed(className);
        FunctionValue constructorFunc;

        // An existing function under className keeps its identity and only swaps its constructors,
        // so anything already holding it sees the new ones.
        if (existing.type == 6)
        {
            constructorFunc = (FunctionValue) existing;
            constructorFunc.constructors = constructorArray;
        }
        else
        {
            parentScope.putProperty((ScriptObject) new StringValue(className),
                    (constructorFunc = new FunctionValue(hostClass, constructorArray)));
        }

        // The bound object is handed to the constructor function as its prototype.
        constructorFunc.setPrototype(this);

        // Apply any static methods discovered to current constructor

        methodNames = staticMethods.keys();
        while (methodNames.hasMoreElements())
        {
            String methodName = (String) methodNames.nextElement();
            Vector overloads = (Vector) staticMethods.get(methodName);

            Method[] overloadArray = new Method[overloads.size()];
            for (int i = 0; i < overloadArray.length; i++)
            {
                overloadArray[i] = (Method) overloads.elementAt(i);
            }

            // Static methods become properties of the constructor function, not of the prototype.
            constructorFunc.putProperty((ScriptObject) new StringValue(methodName), new FunctionValue(hostClass, overloadArray));
        }

        // A host implementing HostBinder is given the finished constructor function.
        if (host instanceof HostBinder)
        {
            ((HostBinder) host).attach(constructorFunc);
        }

        return constructorFunc;
    }

    /**
     * Checks the own table, then the proto chain until UNDEFINED; findHostMember is not consulted
     * here.
     */
    boolean hasProperty(StringValue propertyName, boolean isOldVersion)
    {
        if (!initialized)
        {
            initProperties();
        }

        if (properties.lookup(propertyName, isOldVersion) != null)
        {
            return true;
        }

        if (proto == UNDEFINED)
        {
            return false;
        }

        return proto.hasProperty(propertyName, isOldVersion);
    }

    /**
     * Despite the name, a miss in the own table continues up the proto chain, and host members
     * take precedence over table entries.
     */
    ScriptObject getOwnProperty(StringValue propertyName, boolean isOldVersion)
    {
        if (!initialized)
        {
            initProperties();
        }

        ScriptObject hostProto = findHostMember(propertyName.text);

        if (hostProto != null)
        {
            return hostProto;
        }

        ScriptObject propertySlot = properties.lookup(propertyName, isOldVersion);

        // proto is still null during initProperties' own setProto call, so the null check stops
        // the climb there.
        if (propertySlot == null && proto != UNDEFINED && proto != null)
        {
            return proto.getOwnProperty(propertyName, isOldVersion);
        }

        return propertySlot;
    }

    /**
     * Lowest-level store: empty names are dropped, __proto__ also sets the proto field, and
     * registered hooks may replace the value before it is stored.
     */
    void putProperty(StringValue propertyName, ScriptObject value)
    {
        if (propertyName.text.equals(""))
        {
            return;
        }

        if (!initialized)
        {
            initProperties();
        }

        if (propertyName.text.equals("__proto__"))
        {
            // This happens before onPut, so proto changes even when onPut refuses the store.
            proto = value;
        }

        if (onPut(propertyName.text, value) == false)
        {
            return;
        }

        if (hooks != null)
        {
            // Each hook whose name matches is called with (name, current value, new value,
            // hook.value), and its return becomes the value; several matches chain, each seeing
            // the previous result.
            PropertyHook hook = hooks;

            while (hook != null)
            {
                if (hook.name.equals(propertyName.text))
                {
                    ArrayValue hookArgs = new ArrayValue();
                    hookArgs.push(propertyName);
                    hookArgs.push(getOwnProperty(propertyName, false));
                    hookArgs.push(value);
                    hookArgs.push(hook.value);

                    value = hook.handler.callWithArgs(this, hookArgs);
                }

                hook = hook.next;
            }
        }

        properties.put(propertyName, value);
    }

    /**
     * Removes only from this object's own table, and always returns true, even when the name was
     * absent or only inherited.
     */
    boolean deleteProperty(StringValue propertyName, boolean isOldVersion)
    {
        if (!initialized)
        {
            initProperties();
        }

        if (properties.lookup(propertyName, isOldVersion) == null)
        {
            return true;
        }

        properties.remove(propertyName);

        return true;
    }

    void assignProperty(String propertyName, ScriptObject value, boolean isOldVersion)
    {
        assignProperty(new StringValue(propertyName), value, isOldVersion);
    }

    void assignProperty(ScriptObject propertyName, ScriptObject value, boolean isOldVersion)
    {
        assignProperty(new StringValue(propertyName.toString()), value, isOldVersion);
    }

    /**
     * A name found on this object's proto chain is written here, through its setter if the slot
     * has one; otherwise the write passes up parent until an object of type 7, or one without a
     * parent, stores it.
     */
    void assignProperty(StringValue propertyName, ScriptObject value, boolean isOldVersion)
    {

        if (!initialized)
        {
            initProperties();
        }

        ScriptObject propertySlot = getOwnProperty(propertyName, isOldVersion);

        if (propertySlot == null && type != 7 && parent != null)
        {
            parent.assignProperty(propertyName, value, isOldVersion);
        }
        else
        {
            if (propertySlot != null && propertySlot.setter != null)
            {
                ArrayValue argv = new ArrayValue();
                argv.push(value);

                propertySlot.setter.invokeFunction(this, argv, null, false);
            }
            else
            {
                // An inherited plain value is shadowed by a new own entry rather than changed in
                // the prototype.
                putProperty(propertyName, value);
            }
        }
    }

    void setNamed(String name, ScriptObject value)
    {
        putProperty((ScriptObject) new StringValue(name), value);
    }

    /**
     * Like putProperty(StringValue), but it first checks for an accessor slot: if one is found on
     * the proto chain, its setter receives the value and the slot is not replaced.
     */
    void putProperty(ScriptObject propertyName, ScriptObject value)
    {
        // UNDEFINED or type-0 names are ignored silently.
        if (propertyName == UNDEFINED || propertyName.type == 0)
        {
            return;
        }

        StringValue stringObj;

        if (propertyName.type == 4)
        {
            stringObj = (StringValue) propertyName;
        }
        else
        {
            stringObj = new StringValue(propertyName.toString());
        }

        ScriptObject field = getOwnProperty(stringObj, false);

        if (field != null && field.setter != null)
        {
            ArrayValue argv = new ArrayValue();
            argv.push(value);

            field.setter.invokeFunction(this, argv, null, false);
        }
        else
        {
            putProperty(stringObj, value);
        }
    }

    ScriptObject deleteVariable(ScriptObject propertyName, boolean isOldVersion)
    {
        return deleteFromScope(new StringValue(propertyName.toString()), isOldVersion);
    }

    /**
     * Climbs parent to the first object owning the name; an object of type 7, or the top of the
     * chain, deletes locally and returns TRUE even if nothing was there.
     */
    ScriptObject deleteFromScope(StringValue propertyName, boolean isOldVersion)
    {
        if (!initialized)
        {
            initProperties();
        }

        if (properties.lookup(propertyName, isOldVersion) != null || type == 7 || parent == null)
        {
            return deleteProperty(propertyName, isOldVersion) ? TRUE : FALSE;
        }
        else
        {
            return parent.deleteFromScope(propertyName, isOldVersion);
        }
    }

    ScriptObject deleteNamed(String textName)
    {
        return deleteNamed(textName, false);
    }

    ScriptObject deleteNamed(String textName, boolean isOldVersion)
    {
        return deleteLocal(new StringValue(textName), isOldVersion);
    }

    ScriptObject deleteMember(ScriptObject name, boolean isOldVersion)
    {
        // UNDEFINED or type-0 names give FALSE without touching the table.
        if (name == UNDEFINED || name.type == 0)
        {
            return FALSE;
        }

        return deleteLocal(new StringValue(name.toString()), isOldVersion);
    }

    ScriptObject deleteLocal(StringValue propertyName, boolean isOldVersion)
    {
        return deleteProperty(propertyName, isOldVersion) ? TRUE : FALSE;
    }

    ScriptObject getMember(String nameStr, boolean isOldVersion)
    {
        return resolveChain(new StringValue(nameStr), isOldVersion);
    }

    ScriptObject resolveMember(ScriptObject name, boolean isOldVersion)
    {
        return resolveChain(new StringValue(name.toString()), isOldVersion);
    }

    ScriptObject resolveChain(StringValue propertyName, boolean isOldVersion)
    {
        // Name not found: the search climbs the parent chain. At the top, isOldVersion picks
        // LEGACY_NOT_FOUND over NOT_FOUND as the result.
        if (hasProperty(propertyName, isOldVersion) == false)
        {
            if (parent == null)
            {
                if (isOldVersion)
                {
                    return LEGACY_NOT_FOUND;
                }

                return NOT_FOUND;
            }

            ScriptObject result = parent.resolveChain(propertyName, isOldVersion);

            // When the scope chain's result has type 0 and the name contains a dot, the name is
            // split and resolved again starting from this object.
            if (result.type == 0 && propertyName.text.indexOf(".") != -1)
            {
                return resolveDotted(propertyName, isOldVersion);
            }

            return result;
        }

        // Found here or on the proto chain; resolve applies getters and __resolve.
        return resolve(propertyName, isOldVersion);
    }

    /**
     * For "a.b.c", a is looked up through the scope chain with getMember, then b and c are
     * resolved as properties of each result in turn. StringTokenizer skips empty parts, so "a..b"
     * acts like "a.b", and a name made only of dots returns the sentinel.
     */
    ScriptObject resolveDotted(StringValue propertyName, boolean isOldVersion)
    {
        String nextName = propertyName.text;

        StringTokenizer name = new StringTokenizer(nextName, ".");

        boolean firstPass = true;
        ScriptObject item = isOldVersion ? LEGACY_NOT_FOUND : NOT_FOUND;

        while (name.hasMoreTokens())
        {
            nextName = name.nextToken();

            if (firstPass)
            {
                item = getMember(nextName, isOldVersion);
                firstPass = false;
            }
            else
            {
                item = item.lookupNamed(nextName, isOldVersion);
            }
        }

        return item;
    }

    ScriptObject getNamed(String name)
    {
        return lookupNamed(name, false);
    }

    ScriptObject lookupNamed(String name, boolean isOldVersion)
    {
        return resolve(new StringValue(name), isOldVersion);
    }

    ScriptObject resolve(ScriptObject propertyName, boolean isOldVersion)
    {
        StringValue stringObj;

        if (propertyName.type == 4)
        {
            stringObj = (StringValue) propertyName;
        }
        else
        {
            stringObj = new StringValue(propertyName.toString());
        }

        ScriptObject propertySlot = getOwnProperty(stringObj, isOldVersion);
        if (propertySlot == null)
        {
            // A missing name goes to a __resolve function, if one is found, which is called with
            // the name; the name __resolve itself is excluded so this lookup cannot recurse.
            if (!stringObj.toString().equals("__resolve"))
            {
                ScriptObject resolveMethod = lookupNamed("__resolve", isOldVersion);
                if (resolveMethod != null && resolveMethod.type == 6)
                {
                    ArrayValue argv = new ArrayValue();
                    argv.push(stringObj);

                    return ((FunctionValue) resolveMethod).invokeFunction(this, argv, null, isOldVersion);
                }
            }
            return isOldVersion ? LEGACY_NOT_FOUND : NOT_FOUND;
        }
        else if (propertySlot.getter == null)
        {
            // A slot without a getter is the value itself.
            return propertySlot;
        }

        ScriptObject superBase = null;

        // Unless bit 0x20 of the getter's paramFlags is set, a fresh instance from the owning
        // object's constructor is passed as superBase.
        if ((propertySlot.getter.paramFlags & 0x20) == 0)
        {
            superBase = ((FunctionValue) findOwner(stringObj, isOldVersion).getNamed("constructor")).createInstance();
        }

        // The getter runs with this object as receiver and no arguments.
        return propertySlot.getter.invokeFunction(this, null, superBase, isOldVersion);
    }

    ScriptObject invokeOn(ScriptObject propertyName, ArrayValue argv, boolean isOldVersion)
    {
        return invokeProperty(new StringValue(propertyName.toString()), argv, isOldVersion);
    }

    /**
     * Looks the function up through the scope chain and calls it with call, which takes no
     * receiver; any result that is not type 6 gives the sentinel.
     */
    ScriptObject invokeProperty(StringValue propertyName, ArrayValue argv, boolean isOldVersion)
    {
        ScriptObject fieldSlot = resolveChain(propertyName, isOldVersion);

        if (fieldSlot.type != 6)
        {
            return isOldVersion ? LEGACY_NOT_FOUND : NOT_FOUND;
        }

        return ((FunctionValue) fieldSlot).call(argv, isOldVersion);
    }

    ScriptObject invokeNamed(String name, ArrayValue arguments, boolean isOldVersion)
    {
        return invokeChain(new StringValue(name), arguments, isOldVersion);
    }

    /**
     * Climbs parent to the first object that has the name, then runs invokeMethod there, so that
     * object becomes the receiver.
     */
    ScriptObject invokeChain(ScriptObject methodName, ArrayValue arguments, boolean isOldVersion)
    {
        StringValue stringObj;

        if (methodName.type == 4)
        {
            stringObj = (StringValue) methodName;
        }
        else
        {
            stringObj = new StringValue(methodName.toString());
        }

        if (hasProperty(stringObj, isOldVersion))
        {
            return invokeMethod(stringObj, arguments, isOldVersion);
        }

        if (parent == null)
        {
            return isOldVersion ? LEGACY_NOT_FOUND : NOT_FOUND;
        }

        return parent.invokeChain(stringObj, arguments, isOldVersion);
    }

    /**
     * Unlike the three-argument overload, this does not climb the scope chain: it calls the method
     * on this object only.
     */
    ScriptObject invokeNamed(String name, ArrayValue arguments)
    {
        return callMethod(name, arguments, false);
    }

    ScriptObject callMethod(String name, ArrayValue arguments, boolean isOldVersion)
    {
        return invokeMethod(new StringValue(name), arguments, isOldVersion);
    }

    ScriptObject invokeMethod(ScriptObject propertyName, ArrayValue argv, boolean isOldVersion)
    {
        StringValue stringObj;

        if (propertyName.type == 4)
        {
            stringObj = (StringValue) propertyName;
        }
        else
        {
            stringObj = new StringValue(propertyName.toString());
        }

        ScriptObject field = resolve(stringObj, isOldVersion);
        if (field.type != 6)
        {
            return isOldVersion ? LEGACY_NOT_FOUND : NOT_FOUND;
        }

        ScriptObject superBase = null;
        FunctionValue function = (FunctionValue) field;

        // Same superBase rule as for getters in resolve.
        if ((function.paramFlags & 0x20) == 0)
        {
            superBase = ((FunctionValue) findOwner(stringObj, isOldVersion).getNamed("constructor")).createInstance();
        }

        return function.invokeFunction(this, argv, superBase, isOldVersion);
    }

    /**
     * Returns the object on the prototype chain that actually holds the name, or
     * LEGACY_NOT_FOUND/NOT_FOUND if none does.
     */
    ScriptObject findOwner(StringValue propertyName, boolean isOldVersion)
    {
        // Host members count as owned by this object before the table is checked.
        if (findHostMember(propertyName.text) != null)
        {
            return this;
        }

        if (properties.lookup(propertyName, isOldVersion) != null)
        {
            return this;
        }

        if (proto == UNDEFINED)
        {
            return isOldVersion ? LEGACY_NOT_FOUND : NOT_FOUND;
        }

        return proto.findOwner(propertyName, isOldVersion);
    }

    /**
     * Calls a given function value with this object as receiver and a superBase chosen by the
     * caller.
     */
    ScriptObject invokeWith(ScriptObject method, ArrayValue argv, ScriptObject superBase, boolean isOldVersion)
    {
        if (method.type != 6)
        {
            return isOldVersion ? LEGACY_NOT_FOUND : NOT_FOUND;
        }

        return ((FunctionValue) method).invokeFunction(this, argv, superBase, isOldVersion);
    }

    /**
     * True when some prototype on the chain has a constructor property identical to object; an
     * object that is not a function gives FALSE.
     */
    BooleanValue instanceOf(ScriptObject object)
    {
        if (object.type != 6)
        {
            return FALSE;
        }

        if (!initialized)
        {
            initProperties();
        }

        if (proto == UNDEFINED)
        {
            return FALSE;
        }

        if (proto.lookupNamed("constructor", false) == object)
        {
            return TRUE;
        }

        return proto.instanceOf(object);
    }

    /**
     * Steps the PropertyTable's own key cursor. Returns null when there is no table yet, because
     * this does not run initProperties, or when the keys are exhausted.
     */
    StringValue nextKey()
    {
        if (properties == null)
        {
            return null;
        }

        String property = properties.nextKey();
        if (property == null)
        {
            return null;
        }

        return new StringValue(property);
    }

    String typeName()
    {
        return "object";
    }

    /**
     * Hint 3 gives NaN; any other hint gives the host's string, or "object".
     */
    ScriptObject toPrimitive(int typeHint)
    {
        if (typeHint == 3)
        {
            return new NumberValue(Float.NaN);
        }

        if (host != null)
        {
            return new StringValue(host.toString());
        }

        return new StringValue(toString());
    }

    public String toString()
    {
        if (host != null)
        {
            return host.toString();
        }

        return "object";
    }

    float floatValue()
    {
        return Float.NaN;
    }

    boolean booleanValue()
    {
        return true;
    }

    /**
     * The slot is a bare ScriptObject carrying the getter and setter, and resolve and
     * assignProperty recognise it by those fields. It is stored through the StringValue overload,
     * so an existing accessor slot is replaced rather than called.
     */
    public boolean setPropertyAccessors(String property, FunctionValue getter, FunctionValue setter)
    {
        ScriptObject propertySlot = new ScriptObject();

        propertySlot.getter = getter;
        propertySlot.setter = setter;

        putProperty(new StringValue(property), propertySlot);

        return true;
    }

    /**
     * Kind code checked before casts: 4 for StringValue, 6 for FunctionValue; type 7 stops
     * assignments and deletes from climbing parent.
     */
    int type;

    /**
     * Prototype chain link, ended by UNDEFINED and set by writes to __proto__.
     */
    ScriptObject proto = null;
    /**
     * Scope chain link used by resolveChain, assignProperty, deleteFromScope and invokeChain; null
     * at the top.
     */
    ScriptObject parent = null;

    /**
     * False until the first property access runs initProperties.
     */
    boolean initialized;

    Drawable host;
    /**
     * Created by initProperties, and null before it runs.
     */
    PropertyTable properties;

    /**
     * Set only on the accessor slot objects built by setPropertyAccessors.
     */
    FunctionValue getter;
    FunctionValue setter;

    /**
     * Head of the hook list walked by putProperty(StringValue).
     */
    PropertyHook hooks;

    /**
     * Static, so a name that failed once stays missing for all objects.
     */
    private static Vector missingNames = new Vector();

    final static StringValue protoKey = new StringValue("__proto__");
    static ScriptObject root_proto;

    public static int unsafeFlag;
}
