import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

/**
 The movie player applet. A player thread ticks at the frame rate: it runs the queued tasks,
 renders the current frame into the frame buffer and repaints it.
 */
public class blaze3d extends Applet implements Runnable {

	static blaze3d instance;

	URL codeBase;
	Thread player;
	Vector threads = new Vector();
	float frameRate = 12;
	int background = 0xffffffff;

	int width, height;
	int[] frameBuffer;
	MemoryImageSource frameSource;
	Image frameImage;
	volatile boolean frameReady;

	public blaze3d() {
		instance = this;
	}

	public static blaze3d getInstance() {
		return instance;
	}

	public void init() {
		codeBase = getCodeBase();
	}

	public void start() {
		player = new Thread(this);
		player.start();
	}

	public void stop() {
		Thread t = player;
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

	public void run() {
		Thread self = Thread.currentThread();
		while (player == self) {
			long next = System.currentTimeMillis() + (long) (1000 / frameRate);
			tick();
			try {
				Thread.sleep(Math.max(1, next - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** One frame: renders the stage into the frame buffer and repaints. */
	synchronized void tick() {
		renderFrame();
		frameReady = true;
		repaint();
	}

	void renderFrame() {
		int w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
		if (frameBuffer == null || w != width || h != height) {
			width = w;
			height = h;
			frameBuffer = new int[w * h];
			frameSource = new MemoryImageSource(w, h, ColorModel.getRGBdefault(), frameBuffer, 0, w);
			frameSource.setAnimated(true);
			frameImage = createImage(frameSource);
		}
		Arrays.fill(frameBuffer, background);
		frameSource.newPixels();
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		if (frameImage != null)
			g.drawImage(frameImage, 0, 0, this);
	}

	/** True once the player has rendered a frame; preload shows this applet then. */
	public boolean firstFrameReady() {
		return frameReady;
	}
}
