import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 The movie player applet. It loads the movie named by the parameter movie from the code base on a
 worker thread; a player thread ticks at the movie's frame rate: it runs the queued tasks, moves
 the root clip to its next frame, renders the stage into the frame buffer and repaints what changed.
 */
public class blaze3d extends Applet implements Runnable {

	static blaze3d instance, scriptUtil;
	/** Frames shown since the start. */
	static int frameCount;
	/** A stamp that advances with each frame and whenever a fresh one is taken. */
	static int stamp;

	// Script class names and their Java classes, and the script names of Java methods that differ
	// from the plain rule of scriptMethodName.
	static final String[] CLASSES = { "Array", "ArrayValue", "Boolean", "BooleanValue", "Number", "NumberValue",
		"String", "StringValue", "XML", "XmlLoader", "XMLNode", "XmlNode", "Vector3", "Vector3", "Matrix4", "Matrix4",
		"FloatTrack", "FloatTrack", "MovieClip", "Bundle", "MeshModel", "MeshModel", "SpriteBatch", "SpriteBatch",
		"Geometry", "Geometry", "PartAnimation", "PartAnimation", "RotatingTexturer", "RotatingTexturer", "ReflectionTexturer",
		"ReflectionTexturer", "ArgbPainter", "ArgbPainter", "TexturedSpanRenderer", "TexturedSpanRenderer", "ShadedSpanRenderer",
		"ShadedSpanRenderer", "BumpSpanRenderer", "BumpSpanRenderer", "EnvironmentSpanRenderer", "EnvironmentSpanRenderer",
		"ColorTintTransform", "ColorTintTransform" };
	/**
	 * These pairs of Class.method and script name are checked before the plain rule.
	 */
	static final String[] METHODS = { "XmlNode.getText", "_g_nodeValue", "XmlNode.setText", "_s_nodeValue",
		"XmlNode.getName", "_g_nodeName", "XmlNode.setName", "_s_nodeName", "XmlNode.getNext", "_g_nextSibling",
		"XmlNode.getChildContexts", "_g_childNodes", "XmlNode.hasChildren", "hasChildNodes",
		"XmlLoader.loadFromString", "onData", "XmlLoader.getIgnoreWhitespace", "_g_ignoreWhite",
		"XmlLoader.setIgnoreWhitespace", "_s_ignoreWhite", "XmlLoader.getContentLength", "getBytesTotal",
		"XmlLoader.getLoadedLength", "getBytesLoaded" };
	static Hashtable javaNames = new Hashtable(), scriptNames = new Hashtable(), methodNames = new Hashtable();

	static {
		// Even entries are script names and odd ones Java names; both directions are kept.
		for (int i = 0; i < CLASSES.length; i += 2) {
			javaNames.put(CLASSES[i], CLASSES[i + 1]);
			scriptNames.put(CLASSES[i + 1], CLASSES[i]);
		}
		for (int i = 0; i < METHODS.length; i += 2)
			methodNames.put(METHODS[i], METHODS[i + 1]);
	}

	/** The global script object. */
	static GlobalScope global = RuntimeContext.getInstance().global;

	URL codeBase;
	String movie;
	/** The root movie. */
	Lighting rootMovie;
	/** The stage, the layer the frame is rendered from, and the root clip playing in it. */
	BucketLayer stage;
	Bundle root;
	KeyFocus focus = new KeyFocus();
	/** The button under the pointer, and the one held down. */
	Bundle over, down;
	/** Bit 8: the frame buffer changed. */
	int dirtyFlags;
	Thread player;
	Vector threads = new Vector();
	Vector tasks = new Vector();
	float frameRate = 12;

	Mipmap frameBuffer;
	MemoryImageSource frameSource;
	Image frameImage;
	volatile boolean frameReady;

	public blaze3d() {
		instance = scriptUtil = this;
	}

	public static blaze3d getInstance() {
		return instance;
	}

	public void init() {
		codeBase = getCodeBase();
		stage = new BucketLayer(this, null, new Bundle(), 0, null, 0);
		// twips to device sub-pixels
		stage.globalMatrix.a = stage.globalMatrix.d = 13107;
		movie = getParameter("movie");
		if (movie != null)
			load(movie, null);
		addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				typed(e.getKeyChar());
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				pressed(e.getX(), e.getY());
			}

			public void mouseReleased(MouseEvent e) {
				released();
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				moved(e.getX(), e.getY());
			}

			public void mouseDragged(MouseEvent e) {
				moved(e.getX(), e.getY());
			}
		});
	}

	/** The pointer at (x, y) in pixels: the buttons it leaves and enters are told. */
	synchronized void moved(int x, int y) {
		// Pixels become device sub-pixels by shifting left 2, e.g. x 10 gives 40.
		PlayerState at = instanceAt(stage, new Point(x << 2, y << 2));
		Bundle button = at instanceof BucketLayer ? ((BucketLayer) at).context : null;
		if (button != over) {
			if (over != null)
				over.layer.buttonEvent(1, false);
			if (button != null)
				button.layer.buttonEvent(1, true);
			over = button;
			setCursor(Cursor.getPredefinedCursor(over == null ? Cursor.DEFAULT_CURSOR : over.layer.getCursorType()));
		}
	}

	/** A key goes to the edit field that has the focus. */
	synchronized void typed(char c) {
		if (focus.target instanceof HostBinder)
			((HostBinder) focus.target).type(c);
	}

	/**
	 * A press at (x, y) in pixels gives the focus to the edit field there, or takes it away; a
	 * button there goes down.
	 */
	synchronized void pressed(int x, int y) {
		requestFocus();
		// moved runs first so over is current for this point before it becomes down.
		moved(x, y);
		PlayerState at = instanceAt(stage, new Point(x << 2, y << 2));
		focus.setTarget(at instanceof HostBinder ? at : null);
		down = over;
		if (down != null)
			down.layer.buttonEvent(2, true);
	}

	/** The release of the button held down, over it or outside it. */
	synchronized void released() {
		if (down != null)
			down.layer.buttonEvent(4, down == over);
		down = null;
	}

	/**
	 * The front-most edit field or button (its layer) at pos (device sub-pixels) in a layer, or
	 * null; a button is hit where its hit area's shapes are.
	 */
	PlayerState instanceAt(BucketLayer layer, Point pos) {
		PlayerState found = null;
		int depth = Integer.MIN_VALUE;
		for (int i = 0; i < layer.buckets.length; i++) {
			for (PlayerState node = layer.buckets[i]; node != null; node = node.next) {
				PlayerState hit = node instanceof HostBinder && node.containsPoint(pos, false) ? node : null;
				if (node instanceof BucketLayer) {
					Bundle clip = ((BucketLayer) node).context;
					// A clip without a hit area is searched inside. A clip with one counts as a
					// whole wherever that area's shapes are, and its own layer is returned.
					if (clip.hit == null) {
						hit = instanceAt((BucketLayer) node, pos);
					} else {
						clip.hit.layer.updateLayer(true, null);
						hit = clip.hit.layer.containsPoint(pos, true) ? node : null;
					}
				}
				// Strict > keeps the first node found at equal depth. A hit inside a nested clip
				// competes with the depth of that clip's own node, not the depth of the hit.
				if (hit != null && node.depth > depth) {
					found = hit;
					depth = node.depth;
				}
			}
		}
		return found;
	}

	/**
	 * Reads a movie file on a worker thread, as the root movie or into a clip; its frames can
	 * play as they are read.
	 */
	void load(final String name, final Bundle clip) {
		Thread loader = new Thread() {
			public void run() {
				try {
					InputStream in = new URL(codeBase, name).openStream();
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0;)
						data.write(buffer, 0, n);
					in.close();
					Lighting movie = new Lighting();
					// rootMovie is set before reading, so tick can start playing frames while the
					// rest is still being read.
					if (clip == null)
						rootMovie = movie;
					else
						clip.loaded = movie;
					// For the root movie this is the movie itself.
					movie.movie = rootMovie;
					movie.read(data.toByteArray());
				} catch (Exception e) {
					System.out.println("Cannot load " + name + ": " + e);
					// the frames read so far can play
					if (clip == null && rootMovie != null && rootMovie.timeline != null)
						rootMovie.timeline.syncCount();
				}
			}
		};
		addThread(loader);
		loader.start();
	}

	/** Takes a fresh stamp. */
	static void nextStamp() {
		stamp++;
	}

	public void start() {
		player = new Thread(this);
		player.start();
	}

	public void stop() {
		Thread t = player;
		// player is cleared before the interrupt, so run ends at its next loop test even if the
		// interrupt arrives while it is not sleeping.
		player = null;
		if (t != null)
			t.interrupt();
		for (int i = 0; i < threads.size(); i++)
			((Thread) threads.elementAt(i)).interrupt();
		threads.removeAllElements();
	}

	public void destroy() {
		stop();
	}

	/** Registers a worker thread, ended with the player. */
	void addThread(Thread t) {
		threads.addElement(t);
	}

	/** Queues a task that the player thread runs; one with no interval runs once. */
	void addTask(RefreshTask task) {
		tasks.addElement(task);
	}

	/** The Java class name of a script class name, or null. */
	static String javaClassName(String scriptName) {
		return (String) javaNames.get(scriptName);
	}

	/** The script class name of a Java class, or null for classes scripts do not see. */
	static String scriptClassName(String javaName) {
		return (String) scriptNames.get(javaName);
	}

	/**
	 * The script name of a Java method: getX() and setX(v) become the accessors _g_x and _s_x of
	 * the property x, other methods keep their names unless the table gives another.
	 */
	static String scriptMethodName(String javaClass, String method, String[] argTypes) {
		String name = (String) methodNames.get(javaClass + "." + method);
		if (name != null)
			return name;
		// Only a name whose fourth character is upper case qualifies. getWidth() gives _g_width
		// and setWidth(v) gives _s_width, while getwidth, get and getWidth(v) keep their names.
		if (method.length() > 3 && Character.isUpperCase(method.charAt(3))) {
			String property = Character.toLowerCase(method.charAt(3)) + method.substring(4);
			if (method.startsWith("get") && argTypes.length == 0)
				return "_g_" + property;
			if (method.startsWith("set") && argTypes.length == 1)
				return "_s_" + property;
		}
		return method;
	}

	public void run() {
		Thread self = Thread.currentThread();
		while (player == self) {
			// This is one frame period, e.g. 12 fps gives 1000/12 = 83 ms. The sleep is at least 1
			// ms even when a frame overran.
			long next = System.currentTimeMillis() + (long) (1000 / frameRate);
			tick();
			try {
				Thread.sleep(Math.max(1, next - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** One frame: runs the due tasks, renders the stage into the frame buffer and repaints. */
	synchronized void tick() {
		long now = System.currentTimeMillis();
		for (int i = 0; i < tasks.size(); i++) {
			RefreshTask task = (RefreshTask) tasks.elementAt(i);
			// A task that reports done and has no interval is removed; i-- keeps the index on the
			// task that moves into its place.
			if (task.update(now) && task.interval == 0)
				tasks.removeElementAt(i--);
		}
		// The root clip is made on the first tick after the movie's timeline exists, since the
		// movie is read on another thread. A frame rate of 0 or less keeps the current one.
		if (root == null && rootMovie != null && rootMovie.timeline != null) {
			frameRate = rootMovie.frameRate > 0 ? rootMovie.frameRate : frameRate;
			root = new Bundle(this, stage, rootMovie, rootMovie.timeline, null, 0);
			stage.insertIntoBucket(root.layer);
		}
		if (root != null)
			root.advance();
		nextStamp();
		frameCount++;
		renderFrame();
		// Without a movie parameter the first frame counts as ready at once; otherwise only once
		// the root clip exists.
		if (movie == null || root != null)
			frameReady = true;
	}

	/** Renders the parts of the stage that changed into the frame buffer. */
	void renderFrame() {
		// The size is at least 1 by 1 so the buffer is never empty; all covers it in sub-pixels,
		// four per pixel.
		int w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
		Rect all = new Rect(0, 0, w << 2, h << 2);
		// A new size replaces the buffer and image and marks the whole stage for redrawing.
		if (frameBuffer == null || w != frameBuffer.width || h != frameBuffer.height) {
			frameBuffer = new Mipmap(new int[w * h], w, h);
			frameSource = new MemoryImageSource(w, h, new DirectColorModel(24, 0xff0000, 0xff00, 0xff), frameBuffer.pixels, 0, w);
			frameSource.setAnimated(true);
			frameImage = createImage(frameSource);
			stage.clipRegions.addRect(all);
		}
		// A background of 0 counts as unset and gives opaque white.
		int background = rootMovie == null || rootMovie.background == 0 ? 0xffffffff : rootMovie.background;
		if (stage.backgroundColor != background) {
			stage.setBackgroundColor(background);
			stage.clipRegions.addRect(all);
		}
		if (root != null)
			root.layer.updateLayer(false, null);
		stage.renderTo(frameBuffer);
		dirtyFlags &= ~8;
	}

	/** Shows a rectangle of the frame buffer (in pixels) on the screen. */
	void repaintRegion(int x, int y, int w, int h) {
		frameSource.newPixels(x, y, w, h);
		repaint(x, y, w, h);
	}

	/**
	 * This skips the default clearing of the area, so each repaint draws the frame straight over
	 * the last one.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		if (frameImage != null)
			g.drawImage(frameImage, 0, 0, this);
	}

	/**
	 * Sets a variable of the root clip, or of a clip in it with a path such as clip.name; an
	 * unknown clip changes nothing.
	 */
	public synchronized void SetVariable(String name, String value) {
		if (root == null)
			return;
		int dot = name.lastIndexOf('.');
		// The part before the last dot names the clip, e.g. a.b.x sets x on the clip at a.b.
		ScriptObject target = dot < 0 ? root : root.getMember(name.substring(0, dot), root.caseInsensitive);
		if (target.type != 0)
			target.setNamed(name.substring(dot + 1), new StringValue(value));
	}

	/** A variable of the root clip (a path is allowed) as text, or null if there is none. */
	public synchronized String GetVariable(String name) {
		ScriptObject value = root == null ? null : root.getMember(name, root.caseInsensitive);
		return value == null || value.type == 0 ? null : value.toString();
	}

	/** True once the player has rendered a frame; preload shows this applet then. */
	public boolean firstFrameReady() {
		return frameReady;
	}
}
