import java.util.Hashtable;

/**
 * The global script object, at the top of every scope chain. A class name that scripts use is
 * bound to its Java class on first use.
 */
class GlobalScope extends ScriptObject {
    Hashtable classProxies = new Hashtable();
    /** The Object constructor: new Object(x) gives x. */
    FunctionValue objectConstructor;

    GlobalScope() {
        type = 7;
    }

    boolean hasProperty(StringValue name, boolean ignoreCase) {
        // A name counts as present if it is set or a class proxy loads for it.
        return super.hasProperty(name, ignoreCase) || loadClassProxy(name.text) != NOT_FOUND;
    }
}
