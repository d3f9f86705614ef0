/*
 * Checks how the player handles movie clips: sprites nested in the root timeline, frame labels and
 * jumps, target paths, script-set properties, getURL, and the variable bridge of the preload page.
 * Each test builds a movie with MovieWriter and ActionAssembler and starts it with MovieTest.play,
 * which stops the player thread after the first frame. The test then advances the root by hand
 * through step(), so frame numbers are fixed by the test alone. Root frames are counted from 0,
 * while _currentframe read by script counts from 1.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Test;

public class ClipsTest {

	static final int RED = MovieTest.RED, WHITE = MovieTest.WHITE;

	@After
	public void close() {
		new MovieTest().close();
	}

	/** A movie at one frame a second, so the player shows only its first frame before the test steps it. */
	static MovieWriter movie() {
		MovieWriter m = new MovieWriter(6, 100, 80, 1);
		m.define(MovieWriter.shape(1, 3, MovieTest.rect(new MovieWriter.Shape().solid(RED).fill0(1), 0, 0, 10, 10)), MovieWriter.DEFINE_SHAPE3);
		return m;
	}

	/**
	 * Builds an identity 16.16 matrix shifted right by x pixels. Translation is in twips, 20 per
	 * pixel, so at(10) gives tx 200.
	 */
	static int[] at(int x) {
		return new int[] { 65536, 0, 0, 65536, x * 20, 0 };
	}

	static byte[] code(ActionAssembler a) {
		return a.end().bytes();
	}

	/**
	 * Advances the root timeline one frame and renders it, standing in for the stopped player
	 * thread.
	 */
	static void step(blaze3d p) {
		p.root.advance();
		p.renderFrame();
	}

	@Test
	public void spriteAnimatesInsideAMovingParent() throws Exception {
		MovieWriter m = movie();
		// Sprite 2 shows the red square at its own origin in its first frame, then moves it 10 px
		// right in its second.
		m.sprite(2, new MovieWriter().place(1, 1).showFrame().move(1, at(10), null).showFrame());
		// a clip above s in the same frame reads s in its first frame's action
		m.sprite(3, new MovieWriter().doAction(code(new ActionAssembler().push("_parent").op(ActionAssembler.GET_VARIABLE).push("seen", "_parent")
			.op(ActionAssembler.GET_VARIABLE).push("s").op(ActionAssembler.GET_MEMBER).push("_currentframe").op(ActionAssembler.GET_MEMBER)
			.op(ActionAssembler.SET_MEMBER))).showFrame());
		// The root places sprite 2 as s at x 0 with clip 3 above it, then moves s to 20 px. After
		// one step the square sits at 20 + 10 = 30 px, so pixel 35 is red while pixels 5 and 25
		// are white.
		m.place(1, 2, at(0), null, "s", 0).place(2, 3).showFrame().move(1, at(20), null).showFrame();
		blaze3d p = MovieTest.play(m);
		assertEquals("1", p.root.getMember("seen", false).toString());
		assertEquals(RED, MovieTest.pixel(p, 5, 5));
		step(p);
		assertEquals(WHITE, MovieTest.pixel(p, 5, 5));
		assertEquals(WHITE, MovieTest.pixel(p, 25, 5));
		assertEquals(RED, MovieTest.pixel(p, 35, 5));
		assertEquals("_level0.s", p.root.getMember("s", false).toString());
	}

	@Test
	public void frameActionsJumpToALabelAndStop() throws Exception {
		MovieWriter m = movie();
		// Frame 0 jumps to label lbl, which is declared with frame 2, so the root starts out on
		// frame 2. Frame 3 runs STOP, so two steps leave the root on frame 3 instead of 4.
		m.doAction(code(new ActionAssembler().push("lbl").gotoFrame2(true))).showFrame().showFrame();
		m.label("lbl").place(1, 1).showFrame();
		m.doAction(code(new ActionAssembler().op(ActionAssembler.STOP))).showFrame().showFrame();
		blaze3d p = MovieTest.play(m);
		assertEquals(2, p.root.frame);
		assertEquals(RED, MovieTest.pixel(p, 5, 5));
		step(p);
		step(p);
		assertEquals(3, p.root.frame);
	}

	@Test
	public void aTargetPathAndALabelJumpStopAClipAtTheLabel() throws Exception {
		MovieWriter m = movie();
		m.sprite(2, new MovieWriter().showFrame().label("two").showFrame().showFrame());
		m.place(1, 2, at(0), null, "s", 0);
		// SetTarget2 with s aims gotoLabel at the clip. An empty target then returns to the root,
		// so back is set on the root and not on s.
		m.doAction(code(new ActionAssembler().push("s").op(ActionAssembler.SET_TARGET2).gotoLabel("two")
			.push("").op(ActionAssembler.SET_TARGET2).push("back", 1).op(ActionAssembler.SET_VARIABLE))).showFrame();
		blaze3d p = MovieTest.play(m);
		step(p);
		step(p);
		// Label two is on the sprite's second frame, which script reads as _currentframe 2.
		assertEquals("2", p.root.getMember("s", false).getNamed("_currentframe").toString());
		assertEquals("1", p.root.getMember("back", false).toString());
	}

	@Test
	public void scriptPropertiesMoveAndFadeAClip() throws Exception {
		MovieWriter m = movie();
		m.sprite(2, new MovieWriter().place(1, 1).showFrame());
		m.place(1, 2, at(0), null, "s", 0);
		// Property 0 set to 50 moves s from x 0 to 50 px, as the white pixel at 5 and the faded
		// red at 55 show. Property 8 read from s gives the square's 10 px width. _currentframe
		// read as a plain variable gives the root's 1-based frame.
		m.doAction(code(new ActionAssembler().push("s", 0, 50).op(ActionAssembler.SET_PROPERTY)
			.push("s").op(ActionAssembler.GET_VARIABLE).push("_alpha", 50).op(ActionAssembler.SET_MEMBER)
			.push("w", "s", 8).op(ActionAssembler.GET_PROPERTY).op(ActionAssembler.SET_VARIABLE)
			.push("f", "_currentframe").op(ActionAssembler.GET_VARIABLE).op(ActionAssembler.SET_VARIABLE))).showFrame();
		blaze3d p = MovieTest.play(m);
		assertEquals(WHITE, MovieTest.pixel(p, 5, 5));
		// Red drawn at half alpha over the white background leaves green and blue at 0x7f.
		assertEquals(0xffff7f7f, MovieTest.pixel(p, 55, 5));
		assertEquals("10", p.root.getMember("w", false).toString());
		assertEquals("1", p.root.getMember("f", false).toString());
	}

	@Test
	public void getUrlReachesTheAppletContext() throws Exception {
		MovieWriter m = movie();
		m.showFrame().doAction(code(new ActionAssembler().getUrl("page.html", "_blank"))).showFrame();
		blaze3d p = MovieTest.play(m);
		// The host reports showDocument by printing, so System.out is captured during the step.
		// The finally block restores it even if the step throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			step(p);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("showDocument " + p.getDocumentBase() + "page.html _blank"));
	}

	@Test
	public void pageSetsAndReadsVariablesThroughPreload() throws Exception {
		MovieWriter m = movie();
		m.sprite(2, new MovieWriter().place(1, 1).showFrame());
		m.place(1, 2, at(0), null, "s", 0).doAction(code(new ActionAssembler().push("v", "set by script").op(ActionAssembler.SET_VARIABLE))).showFrame();
		// The preload page gets a splash image and the movie file. The loop then polls up to 300
		// times at 20 ms for the variable the frame script sets.
		MovieTest.host = new AppletHost("preload", new String[] { "imagefile=splash.png", "movie=" + MovieTest.file(m) });
		preload page = (preload) MovieTest.host.applet;
		for (int i = 0; i < 300 && page.GetVariable("v") == null; i++)
			Thread.sleep(20);
		assertEquals("set by script", page.GetVariable("v"));
		// Dotted names reach a clip's variables: s.x names clip s, while nowhere.x names no clip.
		// Its set is dropped and its get returns null, like the never-set y.
		page.SetVariable("s.x", "7");
		page.SetVariable("nowhere.x", "7");
		assertEquals("7", page.GetVariable("s.x"));
		assertNull(page.GetVariable("nowhere.x"));
		assertNull(page.GetVariable("y"));
	}

	@Test
	public void unknownLabelsAndTargetsChangeNothing() throws Exception {
		MovieWriter m = movie();
		// Each step names a missing label or clip. STOP under the target nobody must not stop the
		// root, so the root still moves from frame 0 to 1 on a step. GetProperty on nobody leaves
		// p with type 0.
		m.doAction(code(new ActionAssembler().gotoLabel("nope").setTarget("nobody").op(ActionAssembler.STOP).setTarget("")
			.push("p", "nobody", 0).op(ActionAssembler.GET_PROPERTY).op(ActionAssembler.SET_VARIABLE))).showFrame().showFrame();
		blaze3d p = MovieTest.play(m);
		assertEquals(0, p.root.frame);
		assertEquals(0, p.root.getMember("p", false).type);
		step(p);
		assertEquals(1, p.root.frame);
	}
}
