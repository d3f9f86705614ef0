import java.net.URL;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A movie clip's script object: the clip's timeline instance, played into its layer on the stage.
 * Unknown variables set in the clip's scripts stay in it (type 7); its public methods are the
 * clip methods scripts call, and the clip properties (_x, _alpha, ...) are read and written
 * through findHostMember and onPut.
 */
class Bundle extends ScriptObject {
    /** Whether the hand cursor shows over a clip that takes mouse events. */
    static StringValue useHandCursorKey = new StringValue("useHandCursor");

    /**
     * Used here for the page's applet context, for loading movies and for the root clip.
     */
    blaze3d owner;
    /** The clip's layer, the display list its placements go to. */
    BucketLayer layer;
    Lighting movie;
    IndexedLookupTable timeline;
    /** The frame shown, from 0; -1 before the first. */
    int frame = -1;
    /**
     * Cleared by stop, gotoAndStop, nextFrame, prevFrame and for buttons. advance steps frames
     * only while it is set.
     */
    boolean playing = true;
    /** Names are looked up ignoring case (movies before version 7). */
    boolean caseInsensitive;
    /** Placements whose instances a script removed. */
    Vector removed = new Vector();
    /** A movie loaded into the clip, shown from the next frame. */
    Lighting loaded;
    /** For a button: its hit area, whether the pointer is over it and whether it is held down. */
    Bundle hit;
    boolean hover, held;
    /** What the clip shows in 3D, drawn by renderer; null for an ordinary clip. */
    Geometry drawing;
    /**
     * Made by the first setDrawing and kept after the drawing is taken away.
     */
    Renderer renderer;
    /**
     * As a texture layer of a surface: the image, and either the clip (layer) it is drawn
     * from, with the clip's bounds in twips, or the name of an image of the movie (generated).
     */
    Mipmap mipmap;
    Rect bounds;
    boolean generated;
    String textureName;

    /**
     * A bare clip with no layer. findHostMember and onPut then leave every name, even "this", to
     * the ordinary properties.
     */
    Bundle() {
        type = 7;
    }

    /** A clip of the movie that plays timeline, in a new layer of parentLayer at depth. */
    Bundle(blaze3d owner, BucketLayer parentLayer, Lighting movie, IndexedLookupTable timeline, Bitmap placement, int depth) {
        this();
        this.owner = owner;
        this.movie = movie;
        this.timeline = timeline;
        caseInsensitive = movie.version < 7;
        parent = blaze3d.global;
        layer = new BucketLayer(owner, parentLayer, this, depth, placement, depth);
    }

    /** Clips share the prototype that holds the clip methods. */
    ScriptObject getRootProto() {
        // Falls back to loading the proxy when there is no MovieClip entry yet.
        ScriptObject proto = (ScriptObject) blaze3d.global.classProxies.get("MovieClip");
        return proto != null ? proto : blaze3d.global.loadClassProxy("MovieClip");
    }

    /** The clips placed in this clip's layer. */
    Vector clips() {
        Vector clips = new Vector();
        for (int i = 0; i < layer.buckets.length; i++)
            for (PlayerState node = layer.buckets[i]; node != null; node = node.next)
                if (node instanceof BucketLayer && ((BucketLayer) node).context.timeline != null)
                    clips.addElement(((BucketLayer) node).context);
        return clips;
    }

    /**
     * One tick: shows a loaded movie or moves to the next frame when playing (back to the first
     * after the last), then does the same for the clips that were inside; a new clip shows its
     * first frame as it is placed.
     */
    void advance() {
        // A loaded movie replaces the timeline before the frame step. Frame -1 makes the step
        // below show its first frame even if the clip had been stopped.
        if (loaded != null && loaded.timeline != null) {
            layer.clearChildren(layer.clipRegions);
            movie = loaded;
            timeline = loaded.timeline;
            caseInsensitive = movie.version < 7;
            loaded = null;
            // Removals belong to the old timeline's placements, so they are forgotten with it.
            removed.removeAllElements();
            frame = -1;
            playing = true;
        }
        if (drawing != null) {
            // the drawing is rendered again each frame
            layer.changed = true;
            layer.clipRegions.addRect(renderer.bounds);
        }
        // Collected before the frame step, so clips the step creates are not advanced twice; they
        // showed their first frame when placed. Later placements or removals do not change this
        // list.
        Vector clips = clips();
        // A one-frame timeline is shown once and not entered again, so its actions run only once.
        // After the last frame, playing goes back to 0.
        if (frame < 0 || playing && timeline.maxGroups > 1)
            gotoFrame(frame + 1 < timeline.maxGroups ? frame + 1 : 0);
        for (int i = 0; i < clips.size(); i++) {
            Bundle clip = (Bundle) clips.elementAt(i);
            if (clip.layer.context == clip)
                clip.advance();
        }
    }

    /**
     * Shows frame n: the instances whose placements cover n are placed, moved or kept, the others
     * removed; then the frame's actions run.
     */
    void gotoFrame(int n) {
        // Waits until frame n is available before reading its placements.
        timeline.awaitCount(n);
        frame = n;
        TreeMap placed = new TreeMap();
        // Keyed by depth: when two placements cover n at one depth, the one met last in this walk
        // wins. A placement in removed stays off on every frame it covers until a new movie is
        // loaded.
        for (Bitmap b = timeline.oldestPlacement; b != null; b = b.previous)
            if (b.firstFrame <= n && n <= b.lastFrame && !removed.contains(b))
                placed.put(new Integer(b.depth), b);
        for (int i = 0; i < layer.buckets.length; i++) {
            // next is read first because remove unlinks the node.
            for (PlayerState node = layer.buckets[i], next; node != null; node = next) {
                next = node.next;
                // A node with no placement and nothing placed at its depth compares equal (both
                // null) and is kept.
                Bitmap b = (Bitmap) placed.get(new Integer(node.depth));
                if (b == node.placement) {
                    placed.remove(new Integer(node.depth));
                } else if (b != null && node.placement != null && b.id == node.placement.id) {
                    // the same character moved or recoloured
                    node.placement = b;
                    // Copied because onPut changes layer matrices in place and must not change the
                    // placement's.
                    node.matrix = b.matrix == null ? new Matrix() : new Matrix(b.matrix);
                    node.localColor = b.cxform;
                    node.changed = true;
                    placed.remove(new Integer(node.depth));
                } else {
                    remove(node);
                }
            }
        }
        // created in depth order, lowest first, as the placements stack
        for (Iterator e = placed.values().iterator(); e.hasNext();) {
            Bitmap b = (Bitmap) e.next();
            Resource definition = movie.lookup(b.id);
            // Kind 4 is a button (ButtonSkin) and kind 6 is read as a timeline. Both get a clip of
            // their own, while other definitions place themselves.
            if (definition != null && (definition.kind == 6 || definition.kind == 4)) {
                Bundle clip = new Bundle(owner, layer, movie, (IndexedLookupTable) definition, b, b.depth);
                layer.insertIntoBucket(clip.layer);
                // An empty instance name sets no variable.
                if (b.name.length() > 0)
                    setNamed(b.name, clip);
                if (definition.kind == 4) {
                    // a button: its states are frames it goes to; its hit area is a layer not drawn
                    clip.playing = false;
                    clip.layer.mode = 1;
                    clip.setNamed("useHandCursor", TRUE);
                    clip.hit = new Bundle(owner, clip.layer, movie, ((ButtonSkin) definition).overlay, null, 0);
                    clip.hit.advance();
                }
                // frame is -1, so this shows the first frame and runs its actions now, before this
                // frame's own actions below.
                clip.advance();
            } else if (definition != null) {
                definition.place(this, b, b.depth);
            }
        }
        // Actions run after every placement is done, so they can reach this frame's new clips by
        // name.
        for (FunctionValue f = timeline.primaryChains[n]; f != null; f = f.owner)
            f.invokeThis(this, null);
        timeline.releaseChain(this, n);
    }

    /** Takes an instance off the display list, and a clip's name off this clip. */
    void remove(PlayerState node) {
        // Only clips got a name variable when placed, so only their names are deleted, under the
        // clip's own case rule.
        if (node instanceof BucketLayer && node.placement != null && node.placement.name.length() > 0)
            deleteProperty(new StringValue(node.placement.name), caseInsensitive);
        layer.removeFromBucket(node, layer.clipRegions);
    }

    /** The clip this one is placed in, or null for the root. */
    Bundle parentClip() {
        // A layer whose context has no timeline, such as the page updateTexture draws into, counts
        // as no parent.
        Bundle clip = layer.owner == null ? null : layer.owner.context;
        return clip == null || clip.timeline == null ? null : clip;
    }

    /** The frame index of a frame number (from 1) or label, or -1; labels wait for the whole timeline. */
    int frameOf(ScriptObject f) {
        if (f != null && f.type == 4)
            timeline.awaitCount(timeline.maxGroups - 1);
        int index = f == null ? -1 : f.type == 4 ? timeline.indexOfName(f.toString()) : -1;
        // A value that is not a known label falls back to its number, counted from 1: 3 gives
        // index 2.
        if (index < 0 && f != null && !Float.isNaN(f.floatValue()))
            index = (int) f.floatValue() - 1;
        // Indexes past the last frame give -1 too.
        return index < timeline.maxGroups ? index : -1;
    }

    public void play() {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void nextFrame() {
        playing = false;
        // Stays on the last frame; there is no wrap as in advance.
        if (frame + 1 < timeline.maxGroups)
            gotoFrame(frame + 1);
    }

    public void prevFrame() {
        playing = false;
        // Stays on the first frame.
        if (frame > 0)
            gotoFrame(frame - 1);
    }

    /** Goes to a frame number or label and plays; an unknown frame changes nothing. */
    public void gotoAndPlay(ScriptObject f) {
        int index = frameOf(f);
        if (index >= 0) {
            playing = true;
            gotoFrame(index);
        }
    }

    public void gotoAndStop(ScriptObject f) {
        int index = frameOf(f);
        if (index >= 0) {
            playing = false;
            gotoFrame(index);
        }
    }

    /** Asks the page to show the address, relative to the page, in the window named target. */
    public void getURL(String url, String target) {
        // Any failure, including a malformed address, is printed and not passed on.
        try {
            owner.getAppletContext().showDocument(new URL(owner.getDocumentBase(), url), target == null ? "_self" : target);
        } catch (Exception e) {
            System.out.println("Cannot show " + url + ": " + e);
        }
    }

    /** Takes the clip off its parent's display list while its placement lasts. */
    public void removeMovieClip() {
        Bundle parentClip = parentClip();
        // The root clip, or a clip with no placement, is not removed this way.
        if (parentClip != null && layer.placement != null) {
            // Recorded in the parent's removed list so its later frame steps do not place it
            // again.
            parentClip.removed.addElement(layer.placement);
            parentClip.remove(layer);
        }
    }

    /** Reads a movie, relative to the code base, in the background; it replaces the clip's timeline. */
    public void loadMovie(String url) {
        owner.load(url, this);
    }

    /** The player plays no sounds, so there are none to stop. */
    public void stopAllSounds() {
    }

    /** The clip's path: _level0, then the instance names. */
    public String toString() {
        Bundle parentClip = parentClip();
        // For example _level0.a.b for clip b inside clip a.
        return parentClip == null ? "_level0" : parentClip + "." + layer.placement.name;
    }

    boolean hasProperty(StringValue name, boolean ignoreCase) {
        // Clip properties count as present though they are not stored.
        return super.hasProperty(name, ignoreCase) || findHostMember(name.text) != null;
    }

    /** The clip properties, and the clip itself as this in its frame actions. */
    ScriptObject findHostMember(String name) {
        if (layer != null && name.equals("this"))
            return this;
        if (layer == null || !name.startsWith("_"))
            return null;
        // Older movies match _X, _Alpha and so on as well.
        if (caseInsensitive)
            name = name.toLowerCase();
        // Translations are in twips, 20 to the pixel: m.e 200 gives _x 10.
        Matrix m = layer.matrix;
        Rect r = name.equals("_width") || name.equals("_height") ? m.transform(layer.getBoundsUnion()) : null;
        if (name.equals("_x"))
            return new NumberValue(m.e / 20f);
        if (name.equals("_y"))
            return new NumberValue(m.f / 20f);
        // scales to the hundredth: a turned 16.16 matrix holds them to about a thousandth
        if (name.equals("_xscale"))
            return new NumberValue(Math.round(Math.hypot(m.a, m.b) * 10000 / 65536) / 100f);
        // A scale of 65536 is 100 percent: d = 32768 with c = 0 gives _yscale 50.
        if (name.equals("_yscale"))
            return new NumberValue(Math.round(Math.hypot(m.c, m.d) * 10000 / 65536) / 100f);
        if (name.equals("_rotation"))
            return new NumberValue((float) Math.toDegrees(Math.atan2(m.b, m.a)));
        // alphaScale 256 is fully opaque, so 128 reads as 50. No colour transform reads as 100.
        if (name.equals("_alpha"))
            return new NumberValue(layer.localColor == null ? 100 : layer.localColor.alphaScale * 100f / 256);
        if (name.equals("_visible"))
            return new BooleanValue(layer.visible);
        // r is the content bounds mapped through the clip's matrix, so rotation widens it. Empty
        // content reads as 0.
        if (name.equals("_width"))
            return new NumberValue(r.isEmpty() ? 0 : (r.xMax - r.xMin) / 20f);
        if (name.equals("_height"))
            return new NumberValue(r.isEmpty() ? 0 : (r.yMax - r.yMin) / 20f);
        if (name.equals("_currentframe"))
            return new NumberValue(frame + 1);
        if (name.equals("_totalframes"))
            return new NumberValue(timeline.maxGroups);
        // Until the whole timeline is in, the last flushed frame is not counted: 5 of 10 flushed
        // reads 4, never below 0.
        if (name.equals("_framesloaded"))
            return new NumberValue(timeline.flushedCount == timeline.maxGroups ? timeline.maxGroups : Math.max(0, timeline.flushedCount - 1));
        if (name.equals("_name"))
            return new StringValue(layer.placement == null ? "" : layer.placement.name);
        if (name.equals("_target")) {
            String path = toString();
            // Drops the 7 characters of _level0: _level0.a.b becomes /a/b.
            return new StringValue(path.equals("_level0") ? "/" : path.substring(7).replace('.', '/'));
        }
        if (name.equals("_root") || name.equals("_level0"))
            return owner.root;
        if (name.equals("_parent"))
            return parentClip();
        return null;
    }

    /** Writes to the clip properties move, scale, turn, fade or hide the clip. */
    boolean onPut(String name, ScriptObject value) {
        // true leaves the value to be stored as an ordinary variable; false means a clip property
        // took it.
        if (layer == null || !name.startsWith("_"))
            return true;
        if (caseInsensitive)
            name = name.toLowerCase();
        Matrix m = layer.matrix;
        float v = value.floatValue();
        // The current scales and turn are read first, so a write to one keeps the other two.
        double sx = Math.hypot(m.a, m.b), sy = Math.hypot(m.c, m.d), turn = Math.atan2(m.b, m.a);
        Rect r = name.equals("_width") || name.equals("_height") ? m.transform(layer.getBoundsUnion()) : null;
        // Pixels become twips, truncated (10.57 gives 211). Percents become 16.16 scales through
        // 655.36 = 65536 / 100.
        if (name.equals("_x"))
            m.e = (int) (v * 20);
        else if (name.equals("_y"))
            m.f = (int) (v * 20);
        else if (name.equals("_xscale"))
            sx = v * 655.36;
        else if (name.equals("_yscale"))
            sy = v * 655.36;
        else if (name.equals("_rotation"))
            turn = Math.toRadians(v);
        else if (name.equals("_width")) {
            // Scales in proportion to the current bounding width: 50 on a clip 100 pixels wide
            // halves sx. Empty or zero-width content keeps the scale.
            if (!r.isEmpty() && r.xMax > r.xMin)
                sx = sx * v * 20 / (r.xMax - r.xMin);
        } else if (name.equals("_height")) {
            if (!r.isEmpty() && r.yMax > r.yMin)
                sy = sy * v * 20 / (r.yMax - r.yMin);
        } else if (name.equals("_alpha")) {
            if (layer.localColor == null)
                layer.localColor = new ColorTransform();
            // Percent to the 256 scale: 50 gives 128.
            layer.localColor.alphaScale = (int) (v * 256 / 100);
            layer.localColor.mode |= 1;
        } else if (name.equals("_visible"))
            layer.visible = value.booleanValue();
        else
            return true;
        // Other underscore names were left as variables above. The matrix is rebuilt from the two
        // scales and the turn alone, so any skew in it is lost. _x, _y, _alpha and _visible leave
        // a to d as they are.
        if (name.endsWith("scale") || name.equals("_rotation") || name.equals("_width") || name.equals("_height")) {
            m.a = (int) Math.round(sx * Math.cos(turn));
            m.b = (int) Math.round(sx * Math.sin(turn));
            m.c = (int) Math.round(-sy * Math.sin(turn));
            m.d = (int) Math.round(sy * Math.cos(turn));
        }
        // Set after every handled write, even a _width that changed nothing.
        layer.changed = true;
        return false;
    }

    /** Places an edit-text field, bound to its variable in this clip. */
    void placeTextField(TextField field, Bitmap placement, int depth) {
        layer.insertIntoBucket(new HostBinder(this, field, placement, depth));
    }

    /**
     * A mouse event on a button: 1 the pointer came in or went out, 2 a press, 4 a release,
     * inside or outside the button. It shows the state the event leads to and runs the actions of
     * its condition (slots 10 press, 11 release, 12 release outside, 13 roll over, 14 roll out,
     * 15 drag over, 16 drag out) with the button's clip as target.
     */
    void buttonEvent(int events, boolean inside) {
        int slot;
        if (events == 2) {
            held = true;
            slot = 10;
        } else if (events == 4) {
            held = false;
            slot = inside ? 11 : 12;
        } else {
            hover = inside;
            // Pointer moves while held count as drag over (15) or drag out (16).
            slot = inside ? held ? 15 : 13 : held ? 16 : 14;
        }
        // Frames 0, 1 and 2 are up, over and down. Held with the pointer outside shows up.
        gotoFrame(hover ? held ? 2 : 1 : 0);
        FunctionValue action = ((ButtonSkin) timeline).eventActions[slot];
        // Actions run with the clip holding the button as this, not the button itself.
        if (action != null)
            action.invokeThis(parentClip(), null);
    }

    /** Drops the clip's cached texture image, so it is drawn again. */
    void clearCache() {
        // Named images are never redrawn. -1 makes the next updateTexture draw again.
        if (mipmap != null && !generated)
            mipmap.loadStamp = -1;
    }

    /**
     * Brings the texture image up to date and returns the stamp of its last change: a named image
     * is found and loaded; a clip is drawn again, in its own coordinates from the top left of its
     * bounds, whenever it changed.
     */
    int updateTexture() {
        // A named image is looked up on each call until the movie has it; until then the stamp is
        // -1.
        if (generated && mipmap == null && movie != null) {
            Resource image = movie.findResource(textureName);
            if (image instanceof Mipmap)
                mipmap = (Mipmap) image;
        }
        if (generated || mipmap == null)
            return mipmap == null ? -1 : mipmap.touch();
        int stamp = layer.getChangeStamp();
        // A negative change stamp always redraws.
        if (stamp != mipmap.loadStamp || stamp < 0) {
            BucketLayer parentLayer = layer.owner;
            // A temporary parent, so the clip's place on the stage is not applied while it draws.
            BucketLayer page = new BucketLayer(owner, null, new Bundle(), 0, null, 0);
            Matrix twipsToTexture = new Matrix();
            // 13107 / 65536 is one fifth: 5 twips to a texel, 4 texels to a pixel. A clip 100
            // pixels wide fills 400 texels.
            twipsToTexture.a = twipsToTexture.d = 13107;
            // Moves the top left of bounds to texel 0,0: xMin 1000 twips gives e = -200.
            twipsToTexture.e = -bounds.xMin / 5;
            twipsToTexture.f = -bounds.yMin / 5;
            // The inverse cancels the clip's own placement matrix, so only its content is mapped.
            page.globalMatrix = Matrix.concat(layer.matrix.invert(), twipsToTexture);
            layer.owner = page;
            layer.updateLayer(true, null);
            // Cleared to 0 first, so texels the clip does not cover stay 0.
            java.util.Arrays.fill(mipmap.pixels, 0);
            layer.renderRegions(mipmap, false);
            // The parent is put back and the layer updated again so its stage matrices are
            // restored.
            layer.owner = parentLayer;
            layer.updateLayer(true, null);
            mipmap.loadStamp = stamp;
        }
        return stamp;
    }

    /** Forgets the image of a named texture slot. */
    void reset() {
        mipmap = null;
        textureName = null;
    }

    /** Gives the clip a 3D drawing, shown instead of its display list; null takes it away. */
    public void setDrawing(Geometry drawing) {
        this.drawing = drawing;
        // Made once and kept even when drawing is set to null.
        if (renderer == null)
            renderer = new Renderer(owner);
        layer.changed = true;
    }

    /** The opacity (0 to 1) of the clip's 3D image at a pixel. */
    float sampleAlpha(int x, int y) {
        Mipmap image = renderer.image;
        // Needs a renderer, so only after setDrawing. Opacity is bits 24 to 30, with 127 reading
        // as 1. Pixels outside the image read 0.
        return x < 0 || y < 0 || x >= image.width || y >= image.height ? 0 : (image.pixels[y * image.width + x] >>> 24 & 0x7f) / 127f;
    }

    /** Stops waiting for the texture image. */
    void dispose() {
        // Takes this clip off the image's waiting list before letting go of it.
        if (mipmap != null && mipmap.waiting != null)
            mipmap.waiting.removeElement(this);
        mipmap = null;
    }
}
