/** The clip property names by the index that the get property and set property actions use. */
class PropertyNames {
    static final String[] NAMES = { "_x", "_y", "_xscale", "_yscale", "_currentframe", "_totalframes",
        "_alpha", "_visible", "_width", "_height", "_rotation", "_target", "_framesloaded", "_name",
        "_droptarget", "_url", "_highquality", "_focusrect", "_soundbuftime", "_quality", "_xmouse",
        "_ymouse" };

    /**
     * An index outside the table yields the empty string rather than an exception.
     */
    static String nameOf(int index) {
        return index >= 0 && index < NAMES.length ? NAMES[index] : "";
    }
}
