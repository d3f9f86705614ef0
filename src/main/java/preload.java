/*
 * Shows a splash image while a second applet is created and started behind it, then swaps that
 * applet into view. start launches a worker thread that waits until paint has drawn the image
 * named by the "imagefile" parameter. The worker then instantiates blaze3d by name, makes this
 * object its stub, adds it to a one-cell grid and keeps it hidden until its firstFrameReady method
 * reports true. The m_bPainted flag orders these steps: paint sets it on the AWT thread and the
 * worker polls it. SetVariable and GetVariable forward to the inner applet by reflection and do
 * nothing until it exists.
 */
import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.InputStream;
import java.lang.reflect.Method;

public class preload extends Applet implements Runnable, AppletStub {

		Thread m_appletThread;
		String m_imageName;
		Image m_image = null;
		/**
		 * Volatile because paint writes it on the event thread while run polls it on the worker
		 * thread, so the loop sees the change.
		 */
		volatile boolean m_bPainted = false;
		Class m_appletClass;

		Applet m_realApplet;


		public void init() {}

		public void start() {

			m_appletThread = new Thread(this);
			m_appletThread.start();
		}

		public void stop() {

			if (m_realApplet != null) {
				m_realApplet.stop();
			}
			m_appletThread.stop();
			m_appletThread = null;
		}


		public void destroy() {

			if (m_realApplet != null) {
				m_realApplet.destroy();
			}
		}

		public void run() {

			// In order to get the image drawn on the screen, we must
			// call 'validate' here.
			validate();

			while (!m_bPainted) {

				try {
					Thread.sleep(50);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				// The class is kept so the reflective lookups in SetVariable, GetVariable and
				// firstFrameReady can find methods on it.
				m_appletClass = Class.forName("blaze3d");

				m_realApplet = (Applet) m_appletClass.newInstance();
				m_realApplet.setStub(this);

				setLayout(new GridLayout(1, 0));
				add(m_realApplet);

				m_realApplet.init();
				m_realApplet.start();

				// Hide the real applet until it renders at least one frame.
				m_realApplet.setVisible(false);
				validate();

				// Polls every 10 ms. firstFrameReady returns false when the method is missing or
				// its call throws, and polling then continues.
				do {
					Thread.sleep(10);
				} while (!firstFrameReady());
				m_realApplet.setVisible(true);
			}
			catch(Exception e) {

				e.printStackTrace();
			}
		}

		public void paint(Graphics g) {

			loadimage();
			g.drawImage(m_image, 0, 0, this);

			// After drawing the preload image, allow the
			// real applet to be created.
			m_bPainted = true;
		}


		public void SetVariable(String varname, String value) {

			if (m_realApplet != null) {

				Class[] oFuncParamClasses = new Class[2];
				Object[] oFuncParamVals = new Object[2];
				oFuncParamClasses[0] = String.class;
				oFuncParamClasses[1] = String.class;
				oFuncParamVals[0] = varname;
				oFuncParamVals[1] = value;

				try {
					Method method = m_appletClass.getMethod("SetVariable", oFuncParamClasses);
					method.invoke(m_realApplet, oFuncParamVals);
				}
				catch (Exception e) {
				}
			}
		}

		/**
		 * Returns null when the inner applet is not yet created or the reflective call fails.
		 */
		public String GetVariable(String varname) {

			String sRet = null;

			if (m_realApplet != null) {

				Class[] oFuncParamClasses = new Class[1];
				Object[] oFuncParamVals = new Object[1];
				oFuncParamClasses[0] = String.class;
				oFuncParamVals[0] = varname;

				try {
					Method method = m_appletClass.getMethod("GetVariable", oFuncParamClasses);
					sRet = (String) method.invoke(m_realApplet, oFuncParamVals);
				}
				catch (Exception e) {
				}
			}

			return sRet;
		}



		private boolean firstFrameReady() {

			boolean bRet = false;

			if (m_realApplet != null) {

				try {
					Method method = m_appletClass.getMethod("firstFrameReady", null);
					bRet = ((Boolean) method.invoke(m_realApplet, null)).booleanValue();
				}
				catch (Exception e) {
				}
			}

			return bRet;
		}


		void loadimage() {

			// The image is read once, and later paints reuse the cached m_image.
			if (m_image == null) {

				String imagefile = getParameter("imagefile");

				// The stream is closed however the load ends.
				try (InputStream in = getClass().getResourceAsStream(imagefile)) {

					if (in == null) {

						// Error loading image
						System.out.println("Can't find preload image " + imagefile);
						return;
					}

					int chunksize = 40000;
					byte[] buffer = new byte[chunksize];
					int usedsize = 0;

					for (;;) {

						// Doubles the buffer when fewer than chunksize bytes remain free. The
						// buffer starts at 40000, so after a first read of 100 bytes, 100+40000
						// exceeds 40000 and it grows to 80000.
						if (usedsize + chunksize > buffer.length) {

							byte[] newbuffer = new byte[buffer.length * 2];
							System.arraycopy(buffer, 0, newbuffer, 0, buffer.length);
							buffer = newbuffer;
						}

						int len = in.read(buffer, usedsize, chunksize);

						if (len == -1)
							break;

						usedsize += len;
					}

					// Only the first usedsize bytes are decoded, and waitForAll blocks until the
					// image is fully loaded, so paint draws it whole.
					m_image = Toolkit.getDefaultToolkit().createImage(buffer, 0, usedsize);

					MediaTracker mt = new MediaTracker(this);
					mt.addImage(m_image, 0);
					mt.waitForAll();
				}
				catch (Exception e) {

					// Error loading image
					System.out.println("Error opening preload image " + imagefile);
				}
			}
		}


		// Called by the real applet through its stub to resize itself;
		// resizes this container, which holds it.
		public void appletResize(int width, int height) {
			resize(width, height);
		}


} // preload
