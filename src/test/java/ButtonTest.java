/*
 * Drives a player on a one-button movie through pointer moves, presses and releases, and checks
 * three things: the colour drawn at the button's centre, the cursor type, and whether the release
 * action set the variable clicked. Each test builds a fresh movie with play(). The @After hook
 * calls close on a throwaway MovieTest instance, which shuts the applet host that MovieTest.play
 * stored statically.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class ButtonTest {

	static final int RED = MovieTest.RED, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

	@After
	public void close() {
		new MovieTest().close();
	}

	/** A button at (10..30, 10..30) px: up red, over green, down blue; its release sets clicked. */
	static blaze3d play() throws Exception {
		MovieWriter m = new MovieWriter(6, 100, 80, 1);
		int[] colours = { RED, GREEN, BLUE };
		for (int i = 0; i < 3; i++)
			m.define(MovieWriter.shape(i + 1, 3, MovieTest.rect(new MovieWriter.Shape().solid(colours[i]).fill0(1), 10, 10, 20, 20)), MovieWriter.DEFINE_SHAPE3);
		byte[] release = new ActionAssembler().push("clicked", "yes").op(ActionAssembler.SET_VARIABLE).end().bytes();
		// Records are {state flags, character, depth}, so the red shape 1 serves as both the up
		// state (1) and the hit area (8). One condition block with mask 0x08 carries the release
		// code. Code 34 is DEFINE_BUTTON2.
		m.define(MovieWriter.button(4, new int[][] { { 1 | 8, 1, 1 }, { 2, 2, 1 }, { 4, 3, 1 } }, new int[] { 0x08 }, new byte[][] { release }), 34);
		return MovieTest.play(m.place(1, 4, null, null, "b", 0).showFrame());
	}

	/**
	 * Renders before sampling so the state just reached is drawn, and (20, 20) px lies inside the
	 * 10..30 square.
	 */
	static int at(blaze3d p) {
		p.renderFrame();
		return MovieTest.pixel(p, 20, 20);
	}

	@Test
	public void statesFollowThePointer() throws Exception {
		blaze3d p = play();
		assertEquals(RED, at(p));
		p.moved(20, 20);
		assertEquals(GREEN, at(p));
		assertEquals(java.awt.Cursor.HAND_CURSOR, p.getCursor().getType());
		p.pressed(20, 20);
		assertEquals(BLUE, at(p));
		p.released();
		assertEquals(GREEN, at(p));
		p.moved(60, 60);
		assertEquals(RED, at(p));
		assertEquals(java.awt.Cursor.DEFAULT_CURSOR, p.getCursor().getType());
	}

	@Test
	public void releaseOverTheButtonRunsItsAction() throws Exception {
		blaze3d p = play();
		p.pressed(20, 20);
		p.released();
		assertEquals("yes", p.GetVariable("clicked"));
	}

	@Test
	public void clicksOutsideOrReleasedOutsideDoNot() throws Exception {
		blaze3d p = play();
		// First a press outside, then a press inside that is dragged out before release. Neither
		// sets clicked, and the button ends in its up colour.
		p.pressed(60, 60);
		p.released();
		p.pressed(20, 20);
		p.moved(60, 60);
		p.released();
		assertNull(p.GetVariable("clicked"));
		assertEquals(RED, at(p));
	}
}
