/*
 * Builds a demonstration movie with MovieWriter and writes it to example/sample.swf. The movie has
 * solid, gradient, radial and bitmap fills, a curved outline shape, a square turning inside a
 * moving clip, text drawn from a system font's glyph outlines, an editable field, a button and a
 * textured cube turning in a clip. Each definition is added before the placements that use its id.
 * A script inside the clip "view" sets up the cube's surface and geometry. The final loop emits 48
 * frames; each moves the shape at depth 7 and the "carrier" clip, and runs a script that turns the
 * cube through view's variables.
 */
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.PathIterator;
import java.io.File;
import java.nio.file.Files;

/** Writes example/sample.swf, the movie the README's start command plays: java SampleMovie. */
public class SampleMovie {
	public static void main(String[] args) throws Exception {
		MovieWriter m = new MovieWriter(6, 400, 300, 24);
		m.background(0x336699);
		m.define(MovieWriter.shape(1, 3, MovieTest.rect(new MovieWriter.Shape().solid(0xffff3333).fill0(1), 20, 20, 100, 60)), MovieWriter.DEFINE_SHAPE3);
		m.define(MovieWriter.shape(2, 3, MovieTest.rect(new MovieWriter.Shape()
			.linear(new int[] { 0, 128, 255 }, new int[] { 0xff00cc00, 0xffffff00, 0xff0000ff }, 4000, 0, 0, 4000, 3400, 1000).fill0(1), 140, 20, 100, 60)), MovieWriter.DEFINE_SHAPE3);
		m.define(MovieWriter.shape(3, 3, MovieTest.rect(new MovieWriter.Shape()
			.radial(new int[] { 0, 255 }, new int[] { 0xffffffff, 0x00ffffff }, 2400, 0, 0, 2400, 6000, 1000).fill0(1), 260, 10, 80, 80)), MovieWriter.DEFINE_SHAPE3);
		// Two quadratic curves go from (0, 0) out to (1600, 0) and back, giving a lens that is
		// both outlined and filled.
		m.define(MovieWriter.shape(4, 3, new MovieWriter.Shape().line(80, 0xff000000).lineStyle(1).solid(0xc0ffcc00).fill0(1)
			.move(0, 0).curveTo(800, -800, 1600, 0).curveTo(800, 800, 0, 0)), MovieWriter.DEFINE_SHAPE3);
		m.define(MovieWriter.shape(5, 3, MovieTest.rect(new MovieWriter.Shape().solid(0xffffffff).fill0(1), 0, 120, 200, 160)), MovieWriter.DEFINE_SHAPE3);
		m.define(MovieWriter.shape(6, 3, MovieTest.rect(new MovieWriter.Shape().solid(0xff33cc33).fill0(1), 20, 200, 360, 40)), MovieWriter.DEFINE_SHAPE3);
		// a turning square inside a clip that moves across the stage
		m.define(MovieWriter.shape(7, 3, MovieTest.rect(new MovieWriter.Shape().solid(0xffff66cc).line(40, 0xff660033).lineStyle(1).fill0(1), -15, -15, 30, 30)), MovieWriter.DEFINE_SHAPE3);
		MovieWriter spinner = new MovieWriter();
		// Twelve frames turn the square by pi/12 each, ending at 165 degrees; the frame that
		// places it sets the first matrix, and later frames only move it.
		for (int i = 0; i < 12; i++) {
			double a = i * Math.PI / 12;
			// The matrix holds cos, sin, -sin and cos in 16.16 fixed point: at a = pi/12 the first
			// entry is (int) (65536 * 0.9659) = 63302.
			int[] turn = { (int) (65536 * Math.cos(a)), (int) (65536 * Math.sin(a)), (int) (-65536 * Math.sin(a)), (int) (65536 * Math.cos(a)), 0, 0 };
			if (i == 0)
				spinner.place(1, 7, turn, null, null, 0);
			else
				spinner.move(1, turn, null);
			spinner.showFrame();
		}
		m.sprite(10, spinner);
		// The spinner is named "spin" inside the carrier; the frame scripts at frames 30 and 47
		// reach it by that name.
		m.sprite(11, new MovieWriter().place(1, 10, null, null, "spin", 0).showFrame());
		// a font made from the outlines of a system font, a static text and an editable field
		String chars = " abcdefghijklmnopqrstuvwxyz0123456789.,:!?*ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// Outlines are taken at size 1024, the size the text advances are later divided by.
		Font font = new Font("SansSerif", Font.PLAIN, 1024);
		FontRenderContext frc = new FontRenderContext(null, false, false);
		MovieWriter.Shape[] glyphs = new MovieWriter.Shape[chars.length()];
		int[] advances = new int[chars.length()];
		for (int i = 0; i < chars.length(); i++) {
			GlyphVector g = font.createGlyphVector(frc, chars.substring(i, i + 1));
			advances[i] = Math.round(g.getGlyphMetrics(0).getAdvance());
			glyphs[i] = new MovieWriter.Shape();
			float[] p = new float[6];
			int x = 0, y = 0;
			// A flatness of 4 makes the iterator return only moves, lines and closes; the else
			// branch closes the contour back to its last move point.
			for (PathIterator it = g.getOutline().getPathIterator(null, 4); !it.isDone(); it.next()) {
				int type = it.currentSegment(p);
				// Each contour starts with a move and selects fill style 1 again.
				if (type == PathIterator.SEG_MOVETO)
					glyphs[i].move(x = Math.round(p[0]), y = Math.round(p[1])).fill0(1);
				else if (type == PathIterator.SEG_LINETO)
					glyphs[i].lineTo(Math.round(p[0]), Math.round(p[1]));
				else
					glyphs[i].lineTo(x, y);
			}
		}
		m.define(MovieWriter.font(20, chars, glyphs, advances, 950, 250, 100), 48);
		int[] title = new int[7], steps = new int[7];
		for (int i = 0; i < 7; i++) {
			// Looks up each letter of "blaze3d" and scales its advance by 600 / 1024: an advance
			// of 512 becomes 300.
			title[i] = chars.indexOf("blaze3d".charAt(i));
			steps[i] = advances[title[i]] * 600 / 1024;
		}
		m.define(MovieWriter.text(21, 1, 20, 600, 0xffffffff, 5000, 2500, title, steps), 11);
		// The field's variable is "message", the one the button's action writes to.
		m.define(MovieWriter.editText(22, 0, 3600, 0, 1300, 0x40 | 0x20 | 0x800, 20, 320, 0xff000000, "message", "Click here and type"), 37);
		m.place(1, 1).place(2, 2).place(3, 3).place(5, 5, null, null, null, 6).place(6, 6);
		// a button whose release writes to the field's variable
		int[] looks = { 0xff999999, 0xffcccccc, 0xff666666 };
		for (int i = 0; i < 3; i++)
			m.define(MovieWriter.shape(30 + i, 3, MovieTest.rect(new MovieWriter.Shape().solid(looks[i]).line(40, 0xff000000).lineStyle(1).fill0(1), 0, 0, 80, 30)), MovieWriter.DEFINE_SHAPE3);
		// The button's single action sets "message" to "Button clicked!", which the editable field
		// shows.
		m.define(MovieWriter.button(33, new int[][] { { 1 | 8, 30, 1 }, { 2, 31, 1 }, { 4, 32, 1 } }, new int[] { 0x08 },
			new byte[][] { new ActionAssembler().push("message", "Button clicked!").op(ActionAssembler.SET_VARIABLE).end().bytes() }), 34);
		// an image in the program's format with an alpha stream, drawn by a bitmap fill at twice its size
		int[] luma = new int[32 * 32], u = new int[32 * 32], v = new int[32 * 32], alpha = new int[32 * 32];
		// At row r and column c, luma rises along the diagonal (215 at the far corner), u forms an
		// 8-pixel checkerboard of 64 and 200, and v rises by 5 per column.
		for (int i = 0; i < 32 * 32; i++) {
			int r = i / 32, c = i % 32;
			luma[i] = 60 + 5 * (r + c) / 2;
			u[i] = (r / 8 + c / 8) % 2 == 0 ? 64 : 200;
			v[i] = 40 + 5 * c;
			// Alpha falls 16 per whole pixel of distance from the centre (15.5, 15.5) and is
			// clamped at 0: at a corner, 255 - 16 * 21 + 40 = -41, so 0.
			alpha[i] = Math.max(0, 255 - 16 * (int) Math.hypot(r - 15.5, c - 15.5) + 40);
		}
		byte[] colour = ImageTest.encode(3, 32, 32, luma, u, v);
		// The colour stream is prefixed with its byte length, and the alpha stream follows right
		// after it.
		m.define(new MovieWriter.Body().u16(40).u32(colour.length).append(colour).append(ImageTest.encode(1, 32, 32, alpha)).bytes(), 35);
		// 2621440 is 40 * 65536, a 16.16 fixed-point scale; the 64 by 64 rectangle is twice the 32
		// by 32 image.
		m.define(MovieWriter.shape(41, 3, MovieTest.rect(new MovieWriter.Shape().bitmap(0x41, 40, 2621440, 0, 0, 2621440, 600, 5000).fill0(1), 30, 250, 64, 64)), MovieWriter.DEFINE_SHAPE3);
		// a textured, shaded cube turning in a clip: twelve triangles with their own corners (so
		// each face is flat, and front faces wind as the rasterizer expects), a UV set, a radial
		// light image and the image above as its texture
		ModelTest.Bits cube = new ModelTest.Bits();
		// The counts 12 and 36 written here match the twelve triangles and thirty-six corners the
		// loop below produces.
		cube.bits(50, 8).bits(0, 8).string("cube").u8(1).string("faces").bits(12, 31);
		cube.u8(1).u8(1).string("uv").string("faces").u8(1).bits(36, 31).bits(0, 31);
		// Each quad lists four cube corner indices whose bits 0, 1 and 2 select x, y and z.
		int[][] quads = { { 0, 1, 3, 2 }, { 4, 5, 7, 6 }, { 0, 1, 5, 4 }, { 2, 3, 7, 6 }, { 0, 2, 6, 4 }, { 1, 3, 7, 5 } };
		int[][] corners = new int[36][];
		int[] uvs = { 0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1 };
		for (int f = 0; f < 6; f++) {
			int[] q = quads[f];
			for (int t = 0; t < 2; t++) {
				int[][] p = new int[3][];
				for (int k = 0; k < 3; k++) {
					// Triangle 0 takes quad corners 0, 1 and 2, and triangle 1 takes 0, 2 and 3,
					// so together they split the quad along one diagonal.
					int c = q[t == 0 ? k : k == 0 ? 0 : k + 1];
					// A set bit gives +40 and a clear bit -40: corner 5 (binary 101) becomes (40,
					// -40, 40).
					p[k] = new int[] { (c & 1) * 80 - 40, (c >> 1 & 1) * 80 - 40, (c >> 2) * 80 - 40 };
				}
				// cross(b - a, c - a) must point into the cube (against the outward face direction)
				int[] n = new int[3];
				// The sum of the three corners is three times the centroid; with the cube centred
				// at the origin, it points out through the face.
				for (int k = 0; k < 3; k++)
					n[k] = p[0][k] + p[1][k] + p[2][k];
				int[] e1 = new int[3], e2 = new int[3];
				for (int k = 0; k < 3; k++) {
					e1[k] = p[1][k] - p[0][k];
					e2[k] = p[2][k] - p[0][k];
				}
				// The edge cross product is dotted with that outward direction; a positive result
				// means the normal faces out, so swapping corners 1 and 2 reverses the winding.
				long dot = (long) (e1[1] * e2[2] - e1[2] * e2[1]) * n[0] + (long) (e1[2] * e2[0] - e1[0] * e2[2]) * n[1] + (long) (e1[0] * e2[1] - e1[1] * e2[0]) * n[2];
				if (dot > 0) {
					int[] swap = p[1];
					p[1] = p[2];
					p[2] = swap;
				}
				for (int k = 0; k < 3; k++) {
					corners[(f * 2 + t) * 3 + k] = p[k];
					// Triangle 0 gets UVs (0,0), (1,0) and (1,1), and triangle 1 gets (0,0), (1,1)
					// and (0,1), one bit per coordinate.
					cube.bits(uvs[t * 6 + k * 2], 1).bits(uvs[t * 6 + k * 2 + 1], 1);
				}
			}
		}
		cube.u8(0).bits(12, 31);
		cube.align().u8(0).u8(0);
		cube.u8(2).u8(1).u8(8).u8(1).bits(12, 31).bits(36, 31).bits(12, 31).bits(0, 31);
		for (int i = 0; i < 12; i++)
			cube.bits(0, 2);
		// Each coordinate of -40 or 40 is offset by 127 into an unsigned 8-bit field, giving 87 or
		// 167.
		for (int[] c : corners)
			for (int coordinate : c)
				cube.bits(coordinate + 127, 8);
		m.define(cube.bytes(), 1000);
		int[] light = new int[32 * 32];
		for (int i = 0; i < light.length; i++)
			light[i] = Math.max(40, 255 - (int) (12 * Math.hypot(i / 32 - 15.5, i % 32 - 15.5)));
		m.define(new MovieWriter.Body().u16(42).append(ImageTest.encode(1, 32, 32, light)).bytes(), 21);
		m.define(new MovieWriter.Body().u16(43).append(colour).bytes(), 21);
		// Exports ids 42 and 43 as "light" and "picture", the texture names the cube script uses.
		m.define(new MovieWriter.Body().u16(2).u16(42).string("light").u16(43).string("picture").bytes(), 56);
		int GV = ActionAssembler.GET_VARIABLE, CALL = ActionAssembler.CALL_METHOD;
		ActionAssembler build = new ActionAssembler()
			.push("m", "this").op(GV).push("cube", 2, "MeshModel").op(ActionAssembler.NEW_OBJECT).op(ActionAssembler.SET_VARIABLE)
			.push("s", "this").op(GV).push(1, "SpriteBatch").op(ActionAssembler.NEW_OBJECT).op(ActionAssembler.SET_VARIABLE);
		// Read in groups of four as value, key, layer and property: layer 0 gets the light image
		// with ReflectionTexturer UVs, layer 1 gets the picture with RotatingTexturer UVs, and
		// shader layer 0 is ShadedSpanRenderer.
		String[] calls = { "light", "name", "0", "texture", "ReflectionTexturer", "type", "0", "uvg", "picture", "name", "1", "texture",
			"RotatingTexturer", "type", "1", "uvg", "ShadedSpanRenderer", "type", "0", "shd" };
		for (int i = 0; i < calls.length; i += 4)
			build.push(calls[i], calls[i + 1], Integer.parseInt(calls[i + 2]), calls[i + 3], 4, "s").op(GV).push("setProperty").op(CALL).op(ActionAssembler.POP);
		// Calls m.putSet("faces", s) to bind the surface batch to the model's set, places "g" at
		// (0, 0, 400) and starts r at 0 for the frame scripts.
		build.push("s").op(GV).push("faces", 2, "m").op(GV).push("putSet").op(CALL).op(ActionAssembler.POP)
			.push("g", "m").op(GV).push(1, "Geometry").op(ActionAssembler.NEW_OBJECT).op(ActionAssembler.SET_VARIABLE)
			.push(400, 0, 0, 3, "g").op(GV).push("setPosition").op(CALL).op(ActionAssembler.POP)
			.push("this").op(GV).push("drawing", "g").op(GV).op(ActionAssembler.SET_MEMBER)
			.push("r", 0).op(ActionAssembler.SET_VARIABLE);
		MovieWriter view = new MovieWriter().doAction(build.end().bytes()).showFrame();
		m.sprite(51, view);
		// The first argument is the depth and the second the defined id; the last matrix entries
		// offset each placement.
		m.place(9, 21).place(10, 22, new int[] { 65536, 0, 0, 65536, 4400, 3400 }, null, null, 0);
		m.place(13, 51, new int[] { 65536, 0, 0, 65536, 6400, 2800 }, null, "view", 0);
		m.place(12, 41, new int[] { 65536, 0, 0, 65536, 0, -1000 }, null, null, 0);
		m.place(11, 33, new int[] { 65536, 0, 0, 65536, 6000, 5000 }, null, "button", 0);
		// Each frame's script sets view.r to view.r + 7.5 and then calls view.g.setRotation(25,
		// view.r, 20), so only the middle angle changes, reaching 360 after 48 frames.
		for (int i = 0; i < 48; i++) {
			// x goes out and back: frame 0 gives 20 * 40 = 800, frame 24 gives 20 * 184 = 3680,
			// and later frames return toward the start.
			int x = 20 * (40 + 6 * (i < 24 ? i : 48 - i)), y = 20 * 150;
			int[] matrix = { 65536, 0, 0, 65536, x, y };
			// The third entry of the second transform array rises by 8 a frame, peaks at 192 in
			// frame 24 and then falls back.
			if (i == 0)
				m.place(7, 4, matrix, new int[][] { null, { 0, 0, i * 8, 0 } }, null, 0);
			else
				m.move(7, matrix, new int[][] { null, { 0, 0, i < 24 ? i * 8 : (48 - i) * 8, 0 } });
			// Frame 40 removes the radial shape at depth 3.
			if (i == 40)
				m.remove(3);
			// The carrier is placed in frame 0 and then moves right by 40 units each frame from
			// 5000.
			if (i == 0)
				m.place(8, 11, new int[] { 65536, 0, 0, 65536, 5000, 2200 }, null, "carrier", 0);
			else
				m.move(8, new int[] { 65536, 0, 0, 65536, 5000 + 40 * i, 2200 }, null);
			// frame scripts: the carrier grows from frame 20 and its spinner stops turning at frame 30
			// the cube turns 7.5 degrees a frame
			m.doAction(new ActionAssembler().push("view").op(ActionAssembler.GET_VARIABLE).push("r", "view").op(ActionAssembler.GET_VARIABLE)
				.push("r").op(ActionAssembler.GET_MEMBER).push(7.5f).op(ActionAssembler.ADD2).op(ActionAssembler.SET_MEMBER)
				.push(20, "view").op(ActionAssembler.GET_VARIABLE).push("r").op(ActionAssembler.GET_MEMBER).push(25, 3, "view")
				.op(ActionAssembler.GET_VARIABLE).push("g").op(ActionAssembler.GET_MEMBER).push("setRotation").op(ActionAssembler.CALL_METHOD)
				.op(ActionAssembler.POP).end().bytes());
			if (i == 20)
				m.doAction(new ActionAssembler().push("carrier", 2, 150).op(ActionAssembler.SET_PROPERTY).end().bytes());
			// Calls carrier.spin.stop() with no arguments.
			if (i == 30)
				m.doAction(new ActionAssembler().push(0, "carrier").op(ActionAssembler.GET_VARIABLE).push("spin").op(ActionAssembler.GET_MEMBER)
					.push("stop").op(ActionAssembler.CALL_METHOD).op(ActionAssembler.POP).end().bytes());
			// Frame 47 sets the carrier property back to 100 and restarts the spinner with
			// gotoAndPlay(1).
			if (i == 47)
				m.doAction(new ActionAssembler().push("carrier", 2, 100).op(ActionAssembler.SET_PROPERTY)
					.push(1, 1, "carrier").op(ActionAssembler.GET_VARIABLE).push("spin").op(ActionAssembler.GET_MEMBER)
					.push("gotoAndPlay").op(ActionAssembler.CALL_METHOD).op(ActionAssembler.POP).end().bytes());
			m.showFrame();
		}
		// The path is relative and Files.write does not create directories, so the program must
		// run where example/ already exists.
		Files.write(new File("example/sample.swf").toPath(), m.bytes());
	}
}
