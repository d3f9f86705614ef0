import java.util.Vector;

/** A loaded movie: its version, its action interpreters and the root movie it plays in. */
class Lighting {
    int version;
    Vector interpreters = new Vector();
    /** The root movie; get time counts from its start. */
    Lighting movie = this;
    long startTime = System.currentTimeMillis();
}
