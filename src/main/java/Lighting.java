import java.util.Hashtable;
import java.util.Vector;

/**
 * A loaded movie: its header, the dictionary of its definitions by character id and its root
 * timeline, read from the bytes of a movie file in the SWF tag layout.
 */
class Lighting {
    int version;
    Vector interpreters = new Vector();
    /** The root movie; get time counts from its start. */
    Lighting movie = this;
    long startTime = System.currentTimeMillis();
    /** The frame rectangle in twips, frames per second and the frame count. */
    Rect frameRect;
    float frameRate;
    int frameCount;
    /** The background colour, or 0 while none is set. */
    int background;
    volatile IndexedLookupTable timeline;
    Hashtable dictionary = new Hashtable();

    /**
     * Reads the header, then the tags; timeline is set before the tags are read, so frames can be
     * played while later ones are still read.
     */
    void read(byte[] data) {
        // Only this uncompressed signature is accepted; bytes 4 to 7, the file length, are skipped
        // by starting at offset 8.
        if (data.length < 8 || data[0] != 'F' || data[1] != 'W' || data[2] != 'S')
            throw new IllegalArgumentException("not a movie");
        version = data[3];
        DataSource in = new DataSource(this, data, 8);
        frameRect = in.readRect();
        // The rate is 8.8 fixed point: 6144 gives 24 frames per second.
        frameRate = in.readUI16() / 256f;
        frameCount = in.readUI16();
        IndexedLookupTable root = new IndexedLookupTable();
        // At least one group, so a movie declaring zero frames still gets chain arrays.
        root.allocate(Math.max(1, frameCount));
        timeline = root;
        in.readEntries(root, new Bitmap[65536]);
    }

    /**
     * Reads a definition tag into the dictionary; other tags are skipped. Images (codes 21 and
     * 35, the layouts of DefineBitsJPEG2 and 3) hold the program's own compressed format.
     */
    void define(int code, DataSource in) {
        Resource r;
        switch (code) {
        case 21:
        case 35: {
            int id = in.readUI16();
            ImageDecoder image = new ImageDecoder();
            // Code 35 carries a 32-bit offset from the image bytes to the alpha bytes; both point
            // into the movie's own byte array.
            int alpha = code == 35 ? in.readS32() : 0;
            image.data = in.data;
            image.offset = in.position;
            if (code == 35) {
                image.altData = in.data;
                image.altOffset = in.position + alpha;
            }
            r = new Mipmap(image);
            r.context = this;
            dictionary.put(new Integer(id), r);
            return;
        }
        case 2:
            r = new ShapeRasterizer(1);
            break;
        case 22:
            r = new ShapeRasterizer(2);
            break;
        case 32:
            r = new ShapeRasterizer(3);
            break;
        case 39:
            r = new IndexedLookupTable();
            break;
        case 11:
        case 33:
            r = new FrameDecoder(code == 11 ? 1 : 2);
            break;
        case 34:
            r = new ButtonSkin();
            break;
        case 37:
            r = new TextField();
            break;
        case 48:
            r = new Pattern();
            break;
        case 1000:
            r = new AssetVisitor();
            break;
        case 56: // export assets: names of definitions
            // Each entry is an id and a name; an id not yet in the dictionary loses its name, so a
            // name sticks only after its definition.
            for (int n = in.readUI16(); n > 0; n--) {
                Resource named = lookup(in.readUI16());
                String name = in.readString();
                if (named != null)
                    named.name = name;
            }
            return;
        default:
            return;
        }
        r.context = this;
        // Keyed by the value read returns; a repeated id replaces the earlier entry.
        dictionary.put(new Integer(r.read(in)), r);
    }

    Resource lookup(int id) {
        return (Resource) dictionary.get(new Integer(id));
    }

    /** The definition of this name (given by the model tag or an export tag), or null. */
    Resource findResource(String name) {
        // Linear scan; with duplicate names, which one is found depends on Hashtable order. name
        // must not be null.
        for (java.util.Enumeration e = dictionary.elements(); e.hasMoreElements();) {
            Resource r = (Resource) e.nextElement();
            if (name.equals(r.name))
                return r;
        }
        return null;
    }
}
