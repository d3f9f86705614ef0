/**
 * Reads the tags of a movie: definitions go to the movie's dictionary, and the control tags of
 * a timeline become its placements, frame actions and labels.
 */
class DataSource extends SwfBitReader {
    /** The movie being read. */
    Lighting movie;
    /** Where the current tag ends. */
    int end;

    DataSource(Lighting movie, byte[] data, int position) {
        this.movie = movie;
        setData(data, position);
        swfVersion = movie.version;
    }

    /**
     * Reads tags up to End into timeline; live holds the placement in force at each depth.
     * flushedCount counts the frames read to their end.
     */
    void readEntries(IndexedLookupTable timeline, Bitmap[] live) {
        int frame = 0;
        // A tag header needs two bytes; fewer left ends reading as if End were read.
        while (position + 2 <= data.length) {
            int header = readUI16();
            // The low 6 bits hold the length and the upper bits the tag code; 0x3f means a 32-bit
            // length follows.
            int length = header & 0x3f;
            if (length == 0x3f)
                length = readS32();
            // Every tag is skipped to tagEnd after its handler, so a handler that reads too little
            // or too much still lands on the next tag.
            int tagEnd = position + length;
            end = tagEnd;
            switch (header >> 6) {
            case 0:
                // End returns here before the position is moved past it.
                timeline.syncCount();
                return;
            case 1: // show frame
                timeline.flushedCount = ++frame;
                break;
            case 26: // place object 2
                place(timeline, live, frame);
                break;
            case 28: { // remove object 2
                int depth = readUI16();
                if (live[depth] != null)
                    live[depth].lastFrame = frame - 1;
                live[depth] = null;
                break;
            }
            case 12: // do action
                // Actions on frames past maxGroups are dropped without being read.
                if (frame < timeline.maxGroups) {
                    ActionInterpreter code = new ActionInterpreter(data, movie);
                    movie.interpreters.addElement(code);
                    // The code runs from just after the tag header up to tagEnd.
                    timeline.appendPrimary(frame, new FunctionValue(code, position, tagEnd, null, 4, 0, null, null, 0));
                }
                break;
            case 43: // frame label
                timeline.registerName(frame, readString());
                break;
            case 9: // set background colour
                movie.background = readRgb(1);
                break;
            default:
                movie.define(header >> 6, this);
            }
            position = tagEnd;
        }
        timeline.syncCount();
    }

    /** A placement from frame on; moving a depth ends the placement there and starts a copy. */
    void place(IndexedLookupTable timeline, Bitmap[] live, int frame) {
        int flags = readUI8();
        int depth = readUI16();
        Bitmap old = live[depth];
        if (old != null)
            old.lastFrame = frame - 1;
        // Flag 1 with nothing at the depth is a move of nothing, so the tag is ignored; the old
        // placement has already been ended.
        if ((flags & 1) != 0 && old == null)
            return;
        // Flag 2, or an empty depth, reads a new character id; otherwise the id and attributes
        // carry over from the old placement. The id is read before the matrix, which is the order
        // in the stream.
        Bitmap b = (flags & 2) != 0 || old == null
            ? new Bitmap(frame, Integer.MAX_VALUE, readUI16(), depth, null, null, -1, "", -1, null)
            : new Bitmap(frame, Integer.MAX_VALUE, old.id, depth, old.matrix, old.cxform, old.ratio, old.name, old.clipDepth, null);
        if ((flags & 4) != 0)
            b.matrix = readMatrix();
        // A new transform is made, not the carried-over one changed, so the old placement keeps
        // its colours.
        if ((flags & 8) != 0)
            readColorTransform(b.cxform = new ColorTransform());
        if ((flags & 16) != 0)
            b.ratio = readUI16();
        if ((flags & 32) != 0)
            b.name = readString();
        if ((flags & 64) != 0)
            b.clipDepth = readUI16();
        // The new placement runs open-ended until a later remove or place at this depth ends it.
        live[depth] = b;
        timeline.enqueue(b);
    }
}
