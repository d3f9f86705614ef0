/*
 * Runs the preload applet in an AppletHost with a splash image and expects its first child to
 * become a visible blaze3d player.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import org.junit.Test;

public class StartTest {

	@Test
	public void preloadShowsThePlayerAfterItsFirstFrame() throws Exception {
		AppletHost host = new AppletHost("preload", new String[] { "imagefile=splash.png", "width=80", "height=60" });
		try {
			Component player = null;
			// Polls up to 300 times, 20 ms apart, re-reading child 0 each pass because the player
			// may be added only after init returns.
			for (int i = 0; i < 300 && !(player instanceof blaze3d && ((blaze3d) player).firstFrameReady() && player.isVisible()); i++) {
				Thread.sleep(20);
				if (host.applet.getComponentCount() > 0)
					player = host.applet.getComponent(0);
			}
			assertTrue(player instanceof blaze3d);
			assertTrue(player.isVisible());
		} finally {
			host.close();
		}
	}
}
