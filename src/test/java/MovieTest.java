import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;

public class MovieTest {

	AppletHost host;

	@After
	public void close() {
		if (host != null)
			host.close();
	}

	/** Plays the movie in the player until the root clip shows frame index frame; returns the player. */
	blaze3d play(MovieWriter movie, int frame) throws Exception {
		File file = new File("target/movie-" + System.nanoTime() + ".swf");
		Files.write(file.toPath(), movie.bytes());
		host = new AppletHost("blaze3d", new String[] { "movie=target/" + file.getName(), "width=100", "height=80" });
		blaze3d player = blaze3d.getInstance();
		for (int i = 0; i < 500 && (player.root == null || player.root.frame < frame || !player.frameReady); i++)
			Thread.sleep(10);
		player.stop();
		Thread.sleep(50);
		return player;
	}

	static int pixel(blaze3d player, int x, int y) {
		return player.frameBuffer.pixels[y * player.frameBuffer.width + x];
	}

	static MovieWriter.Shape rect(MovieWriter.Shape s, int x, int y, int w, int h) {
		return s.move(x * 20, y * 20).lineTo((x + w) * 20, y * 20).lineTo((x + w) * 20, (y + h) * 20).lineTo(x * 20, (y + h) * 20).lineTo(x * 20, y * 20);
	}

	@Test
	public void solidShape() throws Exception {
		MovieWriter m = new MovieWriter(6, 100, 80, 30);
		m.define(MovieWriter.shape(1, 1, rect(new MovieWriter.Shape().solid(0xffff0000).fill0(1), 10, 10, 40, 20)), MovieWriter.DEFINE_SHAPE);
		m.place(1, 1).showFrame();
		blaze3d p = play(m, 0);
		assertEquals(0xffff0000, pixel(p, 30, 20));
		assertEquals(0xffffffff, pixel(p, 5, 5));
		assertEquals(0xffffffff, pixel(p, 60, 20));
	}
}
