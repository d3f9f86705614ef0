/*
 * Shared player harness plus rendering tests. play() writes a movie from MovieWriter to a file
 * under target/, starts the blaze3d applet on it through AppletHost, waits for the first frame and
 * stops the player thread. Tests then show frames by hand and read pixels from the frame buffer.
 * The static host survives from play until the @After close, which the other test classes reach
 * through a fresh instance. rect and pixel take pixels, while the writer works in twips, 20 per
 * pixel.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;

public class MovieTest {

	static final int WHITE = 0xffffffff, RED = 0xffff0000;

	static AppletHost host;

	@After
	public void close() {
		if (host != null)
			host.close();
		host = null;
	}

	/** Writes the movie into target/ and returns its name there. */
	static String file(MovieWriter movie) throws Exception {
		// nanoTime gives each written movie its own name, since many tests write files in one run.
		File file = new File("target/movie-" + System.nanoTime() + ".swf");
		Files.write(file.toPath(), movie.bytes());
		return "target/" + file.getName();
	}

	/** Starts the player on the movie, waits for its first frame and stops the player thread. */
	static blaze3d play(MovieWriter movie) throws Exception {
		host = new AppletHost("blaze3d", new String[] { "movie=" + file(movie), "width=100", "height=80" });
		blaze3d player = blaze3d.getInstance();
		// Polls up to 500 times at 10 ms for the first frame. After stop, the 50 ms pause gives
		// the thread time before the test changes frames itself with show() or step().
		for (int i = 0; i < 500 && !player.firstFrameReady(); i++)
			Thread.sleep(10);
		player.stop();
		Thread.sleep(50);
		return player;
	}

	/** Shows frame n of the root clip and renders it. */
	static void show(blaze3d player, int n) {
		player.root.gotoFrame(n);
		player.renderFrame();
	}

	static int pixel(blaze3d player, int x, int y) {
		// The frame buffer is row-major with width pixels per row, so (x, y) is at y * width + x.
		return player.frameBuffer.pixels[y * player.frameBuffer.width + x];
	}

	static int channel(int argb, int shift) {
		// Shifts 16, 8 and 0 pick the red, green and blue bytes out of ARGB.
		return argb >> shift & 0xff;
	}

	/** A rectangle path in pixels. */
	static MovieWriter.Shape rect(MovieWriter.Shape s, double x, double y, double w, double h) {
		// Pixels times 20 give twips, truncated toward zero, so 10.5 px becomes 210. The path
		// returns to its start to close the fill.
		int x0 = (int) (x * 20), y0 = (int) (y * 20), x1 = (int) ((x + w) * 20), y1 = (int) ((y + h) * 20);
		return s.move(x0, y0).lineTo(x1, y0).lineTo(x1, y1).lineTo(x0, y1).lineTo(x0, y0);
	}

	static MovieWriter movie(MovieWriter.Shape... shapes) {
		// Runs at 30 frames a second. Each shape gets id i + 1 and is drawn as DefineShape3.
		MovieWriter m = new MovieWriter(6, 100, 80, 30);
		for (int i = 0; i < shapes.length; i++)
			m.define(MovieWriter.shape(i + 1, 3, shapes[i]), MovieWriter.DEFINE_SHAPE3);
		return m;
	}

	@Test
	public void solidFillIsAntiAliasedAndAFillOfAMissingImageDrawsNothing() throws Exception {
		// One shape, two fill styles. Fill 1 is a red rectangle from x 10.5 px, and fill 2 a
		// bitmap fill naming id 99, which no tag in this movie defines, on a second rectangle at
		// (60, 50).
		MovieWriter m = movie(rect(rect(new MovieWriter.Shape().solid(RED).bitmap(0x43, 99, 65536, 0, 0, 65536, 0, 0).fill0(1), 10.5, 10, 40, 20)
			.fill0(2), 60, 50, 20, 20));
		blaze3d p = play(m.place(1, 1).showFrame());
		assertTrue(p.firstFrameReady());
		show(p, 0);
		assertEquals(WHITE, pixel(p, 70, 60));
		assertEquals(RED, pixel(p, 30, 20));
		assertEquals(WHITE, pixel(p, 5, 5));
		assertEquals(WHITE, pixel(p, 60, 20));
		// The left edge at 10.5 px half-covers column 10, so its red stays 255 while green lands
		// between 100 and 160.
		int edge = pixel(p, 10, 20);
		assertEquals(255, channel(edge, 16));
		assertTrue(channel(edge, 8) > 100 && channel(edge, 8) < 160);
	}

	@Test
	public void linearAndRadialGradients() throws Exception {
		// the gradient square (32768 twips) scaled to 40 pixels
		MovieWriter m = movie(
			rect(new MovieWriter.Shape().linear(new int[] { 0, 255 }, new int[] { 0xff000000, 0xff0000ff }, 1600, 0, 0, 1600, 400, 400).fill0(1), 0, 0, 40, 40),
			rect(new MovieWriter.Shape().radial(new int[] { 0, 255 }, new int[] { 0xffffffff, 0xff000000 }, 1600, 0, 0, 1600, 1400, 400).fill0(1), 50, 0, 40, 40));
		blaze3d p = play(m.place(1, 1).place(2, 2).showFrame());
		show(p, 0);
		// The linear square's blue rises from near 0 at the left to above 235 at the right, about
		// 128 at the middle. The radial fill is centred at 1400 twips = 70 px, so green falls from
		// above 235 at the centre to about 128 at 80 and below 40 at 88.
		assertTrue(channel(pixel(p, 1, 20), 0) < 20);
		assertEquals(128, channel(pixel(p, 20, 20), 0), 12);
		assertTrue(channel(pixel(p, 38, 20), 0) > 235);
		assertTrue(channel(pixel(p, 70, 20), 8) > 235);
		assertEquals(128, channel(pixel(p, 80, 20), 8), 16);
		assertTrue(channel(pixel(p, 88, 20), 8) < 40);
	}

	@Test
	public void aWideFlatCurveBoundsItsFill() throws Exception {
		// the top edge curves from (0, 30) to (800, 34): right of x 0 it lies between rows 30 and 31
		MovieWriter m = movie(new MovieWriter.Shape().solid(RED).fill0(1).move(0, 600).curveTo(16000, 600, 16000, 680)
			.lineTo(16000, 1400).lineTo(0, 1400).lineTo(0, 600));
		blaze3d p = play(m.place(1, 1).showFrame());
		show(p, 0);
		assertEquals(WHITE, pixel(p, 50, 29));
		assertEquals(RED, pixel(p, 10, 31));
		assertEquals(RED, pixel(p, 90, 31));
	}

	@Test
	public void strokeFollowsItsPath() throws Exception {
		// A 60-twip (3 px) black line runs along y 10 px from x 10 to 90, then down x 90 to y 70.
		// Row 14 and the point (50, 40) lie off the line.
		MovieWriter m = movie(new MovieWriter.Shape().line(60, 0xff000000).lineStyle(1).move(200, 200).lineTo(1800, 200).lineTo(1800, 1400));
		blaze3d p = play(m.place(1, 1).showFrame());
		show(p, 0);
		assertEquals(0xff000000, pixel(p, 50, 10));
		assertEquals(0xff000000, pixel(p, 90, 40));
		assertEquals(WHITE, pixel(p, 50, 14));
		assertEquals(WHITE, pixel(p, 50, 40));
	}

	@Test
	public void colourTransformOfAPlacement() throws Exception {
		MovieWriter m = movie(rect(new MovieWriter.Shape().solid(RED).fill0(1), 0, 0, 40, 40));
		// Multipliers are 8.8 fixed point, 256 = 1, so red times 128 gives 255 * 0.5 = 0x7f. The
		// add term 255 turns blue full on.
		blaze3d p = play(m.place(1, 1, null, new int[][] { { 128, 256, 256, 256 }, { 0, 0, 255, 0 } }, null, 0).showFrame());
		show(p, 0);
		assertEquals(0xff7f00ff, pixel(p, 20, 20));
	}

	@Test
	public void maskClipsTheDepthsAboveIt() throws Exception {
		MovieWriter m = movie(rect(new MovieWriter.Shape().solid(0xff00ff00).fill0(1), 0, 0, 30, 80),
			rect(new MovieWriter.Shape().solid(RED).fill0(1), 0, 0, 100, 80));
		// Depth 1 is a green 30 px-wide mask clipping up to depth 2, so the red at depth 2 shows
		// only at x below 30. Depth 3 is unmasked and shifted 1000 twips (50 px) down, so it
		// covers the lower part everywhere.
		blaze3d p = play(m.place(1, 1, null, null, null, 2).place(2, 2).place(3, 2, new int[] { 65536, 0, 0, 65536, 0, 1000 }, null, null, 0).showFrame());
		show(p, 0);
		assertEquals(RED, pixel(p, 10, 20));
		assertEquals(WHITE, pixel(p, 60, 20));
		assertEquals(RED, pixel(p, 60, 60));
	}

	@Test
	public void shapesArePlacedMovedAndRemovedFrameByFrame() throws Exception {
		MovieWriter m = movie(rect(new MovieWriter.Shape().solid(RED).fill0(1), 0, 0, 20, 20));
		// The second frame moves depth 1 by 1000 twips (50 px) and the third removes it. Going
		// back to frame 0 shows the square at its first position again.
		m.place(1, 1).showFrame().move(1, new int[] { 65536, 0, 0, 65536, 1000, 0 }, null).showFrame().remove(1).showFrame();
		blaze3d p = play(m);
		show(p, 0);
		assertEquals(RED, pixel(p, 10, 10));
		show(p, 1);
		assertEquals(WHITE, pixel(p, 10, 10));
		assertEquals(RED, pixel(p, 60, 10));
		show(p, 2);
		assertEquals(WHITE, pixel(p, 60, 10));
		show(p, 0);
		assertEquals(RED, pixel(p, 10, 10));
	}
}
