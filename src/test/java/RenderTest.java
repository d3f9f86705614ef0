/*
 * Builds small movies whose frame script creates a model, a surface batch "s" and a geometry "g",
 * renders them, and checks chosen pixels for placement, colour, culling, clipping, live textures
 * and animation. play assembles the movie and returns a running player. step advances the root
 * clip and renders once, so each pixel check follows at least one step. close shuts the player
 * down after every test, and the shader loop also calls it between iterations so each shader
 * starts on a fresh player. The root clip's members "g" and "s" are read back to reach the
 * geometry and the surface from Java.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class RenderTest {

	/**
	 * Short names for the opcodes the scripts use most, so the long chains of pushes stay
	 * readable.
	 */
	static final int GV = ActionAssembler.GET_VARIABLE, SV = ActionAssembler.SET_VARIABLE, CALL = ActionAssembler.CALL_METHOD,
		POP = ActionAssembler.POP;

	@After
	public void close() {
		new MovieTest().close();
	}

	/**
	 * A movie with the quad model and an 8x8 image exported as "img"; its script makes the model,
	 * a surface with the image on every layer and the shader, and shows it 512 units away, 30
	 * pixels right of and below the stage's corner: the quad covers (30..50, 10..50) px.
	 */
	static blaze3d play(String shader) throws Exception {
		MovieWriter m = new MovieWriter(6, 100, 80, 1);
		m.define(ModelTest.quadTag(7, "quad"), 1000);
		// Image id 5 has three 8x8 planes, the first and last filled with 128 and the middle with
		// 255; the textured-shader check decodes this same encoding to get its expected colour.
		m.define(new MovieWriter.Body().u16(5).append(ImageTest.encode(3, 8, 8, ImageTest.fill(64, 128), ImageTest.fill(64, 255), ImageTest.fill(64, 128))).bytes(), 21);
		// Exports id 5 under the name "img", the texture name each layer is given below.
		m.define(new MovieWriter.Body().u16(1).u16(5).string("img").bytes(), 56);
		ActionAssembler script = ModelTest.script("RotatingTexturer");
		// setProperty receives (property, layer, key, value): arguments are pushed last first,
		// then the count 4 and the target "s", and the call's result is popped so the stack stays
		// balanced.
		for (int layer = 0; layer < 4; layer++)
			script.push("img", "name", layer, "texture", 4, "s").op(GV).push("setProperty").op(CALL).op(POP)
				.push("RotatingTexturer", "type", layer, "uvg", 4, "s").op(GV).push("setProperty").op(CALL).op(POP);
		// Red and alpha go into colour layer 1 and the shader type into layer 0 of "shd";
		// setPosition then receives (60, 60, 512), because the reversed push puts depth last.
		script.push(255, "r", 1, "colour", 4, "s").op(GV).push("setProperty").op(CALL).op(POP)
			.push(255, "a", 1, "colour", 4, "s").op(GV).push("setProperty").op(CALL).op(POP)
			.push(shader, "type", 0, "shd", 4, "s").op(GV).push("setProperty").op(CALL).op(POP)
			.push("g", "m").op(GV).push(1, "Geometry").op(ActionAssembler.NEW_OBJECT).op(SV)
			.push(512, 60, 60, 3, "g").op(GV).push("setPosition").op(CALL).op(POP)
			.push("this").op(GV).push("drawing", "g").op(GV).op(ActionAssembler.SET_MEMBER);
		return MovieTest.play(m.doAction(script.end().bytes()).showFrame());
	}

	/**
	 * Drops the alpha byte so results compare as 0xRRGGBB; every test here reads 0xffffff as
	 * nothing drawn.
	 */
	static int rgb(blaze3d p, int x, int y) {
		return MovieTest.pixel(p, x, y) & 0xffffff;
	}

	/**
	 * Advance comes before render, so the frame script and animation updates that advance performs
	 * show in the next pixel read.
	 */
	static void step(blaze3d p) {
		p.root.advance();
		p.renderFrame();
	}

	static Geometry geometry(blaze3d p) {
		// Unwraps the host object behind the script variable "g"; it is a Geometry only after a
		// step has run the frame script.
		return (Geometry) p.root.getMember("g", false).host;
	}

	@Test
	public void everyShaderDrawsTheModelWhereItIs() throws Exception {
		// Each shader gets its own player; (36, 36) lies inside the quad, while (70, 60) and (20,
		// 36) lie outside it and must stay white.
		String[] shaders = { "ArgbPainter", "TexturedSpanRenderer", "ShadedSpanRenderer", "BumpSpanRenderer", "EnvironmentSpanRenderer", "ColorTintTransform" };
		for (String shader : shaders) {
			blaze3d p = play(shader);
			step(p);
			int inside = rgb(p, 36, 36);
			// Masked to 24 bits, inside >> 16 is the red byte, so the check asks for a drawn pixel
			// that is mostly red.
			assertTrue(shader + " " + Integer.toHexString(inside), inside != 0xffffff && (inside >> 16) > 0xf0);
			if (shader.equals("ArgbPainter")) {
				assertEquals(0xff0000, inside);
				// the pixels the edges cross partly are resolved with their coverage as alpha
				int partly = 0;
				// Counts pixels with alpha from 1 to 0x7e, zero green and blue, and red above
				// 0xf0: the partly covered red pixels along the quad's edges.
				for (int px : p.root.renderer.image.pixels)
					if ((px >>> 24) > 0 && (px >>> 24) < 0x7f && (px & 0xffff) == 0 && (px >> 16 & 0xff) > 0xf0)
						partly++;
				assertTrue(partly > 20);
			}
			if (shader.equals("TexturedSpanRenderer"))
				assertEquals(ImageTest.decode(ImageTest.encode(3, 8, 8, ImageTest.fill(64, 128), ImageTest.fill(64, 255), ImageTest.fill(64, 128)), null).pixels[0] & 0xffffff, inside);
			assertEquals(0xffffff, rgb(p, 70, 60));
			assertEquals(0xffffff, rgb(p, 20, 36));
			close();
		}
	}

	@Test
	public void colorTintPropertiesChangeTheOutput() throws Exception {
		blaze3d p = play("ColorTintTransform");
		step(p);
		// The Java call below sets key "g" of shader layer 0 to 255; red and blue must stay as
		// they were while green rises.
		int before = rgb(p, 36, 36);
		((SpriteBatch) p.root.getMember("s", false).host).setProperty("shd", 0, "g", 255);
		step(p);
		int after = rgb(p, 36, 36);
		assertEquals(before & 0xff00ff, after & 0xff00ff);
		assertTrue(Integer.toHexString(before) + " " + Integer.toHexString(after), (after & 0xff00) > (before & 0xff00));
	}

	@Test
	public void aModelWithNoSurfaceBoundDrawsNothing() throws Exception {
		// Same model, geometry and placement as play, but no SpriteBatch is made or bound, so the
		// quad's area stays white.
		blaze3d p = ModelTest.playScript(new ActionAssembler()
			.push("m", "this").op(GV).push("quad", 2, "MeshModel").op(ActionAssembler.NEW_OBJECT).op(SV)
			.push("g", "m").op(GV).push(1, "Geometry").op(ActionAssembler.NEW_OBJECT).op(SV)
			.push(512, 60, 60, 3, "g").op(GV).push("setPosition").op(CALL).op(POP)
			.push("this").op(GV).push("drawing", "g").op(GV).op(ActionAssembler.SET_MEMBER));
		step(p);
		assertEquals(0xffffff, rgb(p, 36, 36));
	}

	@Test
	public void textureEdgesMarkBothPixelsOfAPair() {
		// black left half, white right half, and a white bottom row: the pairs across each edge
		int[] px = new int[16];
		// Columns 2 and 3 (i % 4 >= 2) and the last row (i >= 12) are white; both colours keep the
		// top bit clear, so a marked pixel reads as negative.
		for (int i = 0; i < 16; i++)
			px[i] = i % 4 >= 2 || i >= 12 ? 0x7fffffff : 0x7f000000;
		Mipmap texture = new Mipmap(px, 4, 4);
		texture.levels = new int[][] { px };
		SoftwareRasterizer.markEdges(texture, 12, 4, 2, 4, 1);
		// Pairs 1/2, 5/6 and 9/10 straddle the vertical edge, and 8/12 and 9/13 straddle the edge
		// above the white bottom row.
		for (int i : new int[] { 1, 2, 5, 6, 8, 9, 10, 12, 13 })
			assertTrue("pixel " + i, px[i] < 0);
		// Pixel 0 and pixel 3 have only same-coloured neighbours, so they must stay unmarked.
		assertTrue(px[0] > 0 && px[3] > 0);
	}

	@Test
	public void backFacesAreCulledUnlessDoubleSided() throws Exception {
		blaze3d p = play("ArgbPainter");
		// A half turn about the first axis shows the quad's back face, so (20, 32) stays white
		// until doubleSided is set.
		geometry(p).setRotation(180, 0, 0);
		step(p);
		assertEquals(0xffffff, rgb(p, 20, 32));
		((SpriteBatch) p.root.getMember("s", false).host).setProperty("shd", 0, "doubleSided", 1);
		// After doubleSided is set on shader layer 0, the same back face is drawn in red.
		step(p);
		assertEquals(0xff0000, rgb(p, 20, 32));
	}

	@Test
	public void modelsCrossingTheNearPlaneAreClipped() throws Exception {
		blaze3d p = play("ArgbPainter");
		Geometry g = geometry(p);
		// At depth 20 and turned 60 degrees, part of the quad lies behind the near plane; the
		// frame must be neither empty nor fully covered.
		g.setPosition(0, 0, 20);
		g.setRotation(0, 60, 0);
		step(p);
		int drawn = 0;
		for (int px : p.root.renderer.image.pixels)
			if (px != 0)
				drawn++;
		assertTrue(drawn > 0);
		assertTrue(drawn < 100 * 80);
	}

	@Test
	public void aClipIsALiveTextureThatFollowsItsFrames() throws Exception {
		MovieWriter m = new MovieWriter(6, 100, 80, 1);
		m.define(ModelTest.quadTag(7, "quad"), 1000);
		m.define(MovieWriter.shape(1, 3, MovieTest.rect(new MovieWriter.Shape().solid(0xff0000ff).fill0(1), 0, 0, 10, 10)), MovieWriter.DEFINE_SHAPE3);
		m.define(MovieWriter.shape(3, 3, MovieTest.rect(new MovieWriter.Shape().solid(0xff00ff00).fill0(1), 0, 0, 10, 10)), MovieWriter.DEFINE_SHAPE3);
		// Sprite 2 shows shape 1 in its first frame and shape 3 in its second; sprite 4 is an
		// empty one-frame clip that will hold the model.
		m.sprite(2, new MovieWriter().place(1, 1).showFrame().remove(1).place(1, 3).showFrame());
		m.sprite(4, new MovieWriter().showFrame());
		ActionAssembler script = ModelTest.script("RotatingTexturer");
		for (int layer = 0; layer < 4; layer++)
			script.push("tex").op(GV).push("name", layer, "texture", 4, "s").op(GV).push("setProperty").op(CALL).op(POP);
		script.push("TexturedSpanRenderer", "type", 0, "shd", 4, "s").op(GV).push("setProperty").op(CALL).op(POP)
			.push("g", "m").op(GV).push(1, "Geometry").op(ActionAssembler.NEW_OBJECT).op(SV)
			.push(512, 60, 60, 3, "g").op(GV).push("setPosition").op(CALL).op(POP)
			.push("view").op(GV).push("drawing", "g").op(GV).op(ActionAssembler.SET_MEMBER);
		// The clip "tex" is placed with ClipsTest.at(70) and is sampled directly at (75, 5); the
		// model goes into clip "view", whose drawing the script sets.
		m.place(1, 2, ClipsTest.at(70), null, "tex", 0).place(2, 4, null, null, "view", 0);
		blaze3d p = MovieTest.play(m.doAction(script.end().bytes()).showFrame());
		// the clip "tex" turns from blue to green and back; the model shows it in the same frame
		for (int i = 0, before = 0; i < 2; i++) {
			p.tick();
			int shown = rgb(p, 75, 5);
			// before starts at 0, so the first tick accepts either colour; each later tick must
			// change it, and the model at (36, 36) must match the clip in the same frame.
			assertTrue(shown != before && (shown == 0xff || shown == 0xff00));
			assertEquals(shown, rgb(p, 36, 36));
			before = shown;
		}
	}

	@Test
	public void partAnimationMovesTheModelBetweenFrames() throws Exception {
		blaze3d p = play("ArgbPainter");
		FloatTrack down = new FloatTrack();
		// Keys are (time, value, ...), as the FloatTrack test reads them: value 0 at time 0 and 40
		// at time 1.
		down.addKey(0, 0, 0, 0);
		down.addKey(1, 40, 0, 0);
		PartAnimation move = new PartAnimation();
		move.setNTrack(down);
		geometry(p).setAnimation(move);
		step(p);
		// With no target set yet, the quad has not moved and the area below it is still white.
		assertEquals(0xffffff, rgb(p, 36, 56));
		// x is the row axis: 40 units at 512 move the quad 20 pixels down over two frames
		move.setTarget(1, 2);
		step(p);
		// The animation follows the static frame counter, so each increment lets the next step
		// move the quad further.
		blaze3d.frameCount++;
		step(p);
		assertEquals(0xffffff, rgb(p, 36, 32));
		assertEquals(0xff0000, rgb(p, 36, 56));
		// the model stays where the animation ended
		blaze3d.frameCount++;
		step(p);
		assertEquals(0xffffff, rgb(p, 36, 32));
		assertEquals(0xff0000, rgb(p, 36, 56));
	}
}
