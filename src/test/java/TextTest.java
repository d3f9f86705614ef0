/*
 * Builds small movies with MovieWriter around one three-glyph font, plays each through
 * MovieTest.play and checks rendered pixels or the variable for static text, a word-wrapped edit
 * field, typing into a focused field and password masking.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class TextTest {

	static final int WHITE = MovieTest.WHITE, BLUE = 0xff0000ff;

	@After
	public void close() {
		new MovieTest().close();
	}

	/** A font: 'a' a 600 unit square, '*' a small square, ' ' nothing; ascent 800, descent 200. */
	static MovieWriter movie() {
		MovieWriter m = new MovieWriter(6, 100, 80, 1);
		MovieWriter.Shape a = new MovieWriter.Shape().fill0(1).move(0, -600).lineTo(600, -600).lineTo(600, 0).lineTo(0, 0).lineTo(0, -600);
		MovieWriter.Shape star = new MovieWriter.Shape().fill0(1).move(200, -400).lineTo(400, -400).lineTo(400, -200).lineTo(200, -200).lineTo(200, -400);
		m.define(MovieWriter.font(1, "a* ", new MovieWriter.Shape[] { a, star, new MovieWriter.Shape() }, new int[] { 640, 640, 320 }, 800, 200, 0), 48);
		return m;
	}

	static int pixel(blaze3d p, int x, int y) {
		return MovieTest.pixel(p, x, y);
	}

	@Test
	public void staticTextDrawsItsGlyphs() throws Exception {
		MovieWriter m = movie();
		// height 512 twips: 'a' is 300 twips (15 px) square; at x 10 px, baseline 40 px
		m.define(MovieWriter.text(2, 2, 1, 512, BLUE, 200, 800, new int[] { 0, 0 }, new int[] { 400, 400 }), 33);
		blaze3d p = MovieTest.play(m.place(1, 2).showFrame());
		// The text's 400-twip advances put the first 'a' at x 10..25 px and the second at 30..45
		// px, both spanning y 25..40, so x 27 lies in the gap and y 20 above both glyphs.
		assertEquals(BLUE, pixel(p, 17, 32));
		assertEquals(BLUE, pixel(p, 37, 32));
		assertEquals(WHITE, pixel(p, 27, 32));
		assertEquals(WHITE, pixel(p, 17, 20));
	}

	static HostBinder field(blaze3d p) {
		// Returns the first HostBinder met walking each bucket chain in order, or null if the root
		// layer holds none.
		for (int i = 0; i < 64; i++)
			for (PlayerState n = p.root.layer.buckets[i]; n != null; n = n.next)
				if (n instanceof HostBinder)
					return (HostBinder) n;
		return null;
	}

	@Test
	public void editFieldShowsItsVariableWrapped() throws Exception {
		MovieWriter m = movie();
		// 60 px wide, word wrap, border; 'a' at 400 twips is about 12 px
		m.define(MovieWriter.editText(2, 0, 1200, 0, 1400, 0x40 | 0x800, 1, 400, BLUE, "v", null), 37);
		m.doAction(new ActionAssembler().push("v", "aaa aaa").op(ActionAssembler.SET_VARIABLE).end().bytes());
		blaze3d p = MovieTest.play(m.place(1, 2).showFrame());
		p.renderFrame();
		HostBinder f = field(p);
		// Each 'a' advances 640*400/1024 = 250 twips (12.5 px), so 'aaa ' reaches about 44 px and
		// the second 'aaa' would end near 81 px, past the 60 px width, which forces two lines.
		assertEquals(2, f.lineStarts.size());
		assertEquals(0xff000000, pixel(p, 0, 50));
		assertEquals(WHITE, pixel(p, 30, 55));
		assertEquals(BLUE, pixel(p, 5, 12));
		assertEquals(BLUE, pixel(p, 5, 30));
		assertEquals(WHITE, pixel(p, 50, 12));
	}

	@Test
	public void typedKeysChangeTheVariable() throws Exception {
		MovieWriter m = movie();
		m.define(MovieWriter.editText(2, 0, 1200, 0, 400, 0x20, 1, 400, BLUE, "v", "a"), 37);
		blaze3d p = MovieTest.play(m.place(1, 2).showFrame());
		// This click lies outside the 60x20 px field, so no field gains focus and the following
		// 'a' is dropped.
		p.pressed(100, 60);
		p.typed('a');
		assertNull(p.focus.target);
		p.pressed(5, 5);
		p.typed('a');
		p.typed(' ');
		p.typed('a');
		p.typed('\b');
		p.typed('\r');
		p.typed('a');
		// From the initial 'a', typing 'a', ' ' and 'a' gives 'aa a', backspace removes the last
		// 'a', and then '\r' and 'a' are appended.
		assertEquals("aa \ra", p.GetVariable("v"));
		HostBinder f = field(p);
		assertEquals(1, f.firstLine);
		p.renderFrame();
		assertEquals(BLUE, pixel(p, 5, 12));
	}

	@Test
	public void passwordFieldDrawsMasks() throws Exception {
		MovieWriter m = movie();
		m.define(MovieWriter.editText(2, 0, 1200, 0, 600, 0x10, 1, 400, BLUE, "v", "a"), 37);
		blaze3d p = MovieTest.play(m.place(1, 2).showFrame());
		p.renderFrame();
		assertEquals(WHITE, pixel(p, 3, 10));
		// Where an 'a' would fill x 3, the field shows only the small '*' square, units 200..400
		// or about 3.9..7.8 px at this size, so x 3 stays blank and x 6 is filled.
		assertEquals(BLUE, pixel(p, 6, 12));
	}
}
