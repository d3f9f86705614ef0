/** The script runtime: the global object, the call depth and the argument arrays per depth. */
class RuntimeContext {
    static RuntimeContext instance;

    GlobalScope global = new GlobalScope();
    int callDepth;
    /**
     * Room for 256 call depths.
     */
    ArrayValue[] argPool = new ArrayValue[256];

    /**
     * Created on first use. The Object class is bound only together with that creation.
     */
    static RuntimeContext getInstance() {
        if (instance == null) {
            instance = new RuntimeContext();
            // The root prototype is Object's prototype, so every chain ends at Object's members.
            instance.global.objectConstructor = (FunctionValue) ScriptObject.root_proto.bindHostClass("Object", instance.global);
        }
        return instance;
    }
}
