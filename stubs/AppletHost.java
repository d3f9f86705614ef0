// Stand-in for the web browser that hosts the applet (its applet viewer and page): a Frame that
// creates the applet class named on the command line and acts as its AppletStub and AppletContext.
// Parameters come from name=value arguments; the code and document base is the current directory.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class AppletHost extends Frame implements AppletStub, AppletContext {

	Hashtable params = new Hashtable();
	Applet applet;
	URL base;

	public AppletHost(String className, String[] args) throws Exception {
		super(className);
		for (int i = 0; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq > 0)
				params.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
		}
		base = new File(".").getCanonicalFile().toURI().toURL();
		applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
		applet.setStub(this);
		add(applet);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		appletResize(size("width", 550), size("height", 400));
		setVisible(true);
		applet.init();
		applet.start();
		validate();
	}

	int size(String name, int otherwise) {
		String value = getParameter(name);
		return value == null ? otherwise : Integer.parseInt(value);
	}

	/** Stops and destroys the applet and closes the window. */
	public void close() {
		applet.stop();
		applet.destroy();
		dispose();
	}

	public static void main(String[] args) throws Exception {
		String[] rest = new String[args.length - 1];
		System.arraycopy(args, 1, rest, 0, rest.length);
		AppletHost host = new AppletHost(args[0], rest);
		host.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				System.exit(0);
			}
		});
	}

	// AppletStub
	public boolean isActive() { return isDisplayable(); }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	public String getParameter(String name) { return (String) params.get(name.toLowerCase()); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { applet.setPreferredSize(new Dimension(width, height)); pack(); }

	// AppletContext
	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	/**
	 * Gives null for every name, whereas a browser's context returns the applet of that name on
	 * the page.
	 */
	public Applet getApplet(String name) { return null; }
	public Enumeration getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
	public void showDocument(URL url) { showDocument(url, "_self"); }
	/**
	 * Only prints the URL and target; a browser would load the document there.
	 */
	public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }
	public void showStatus(String status) { System.out.println(status); }
	/**
	 * Drops the stream, and getStream always gives null, unlike a browser context, which keeps
	 * streams by key.
	 */
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator getStreamKeys() { return Collections.emptyIterator(); }
}
