/**
 * A Java object that scripts can reach: it keeps the script object that wraps it, and it is given
 * the movie that created it from script.
 */
interface Drawable {
    /**
     * The object set here is what getScript returns.
     */
    void setScript(ScriptObject script);

    ScriptObject getScript();

    void attachContext(Lighting movie);
}
