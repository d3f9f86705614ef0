/*
 * Writes a model tag for a textured quad by hand and parses it through Lighting. It then checks
 * the decoded vertices, index slots, shared edges, island count and UV set. Later tests play the
 * same tag in a movie whose action script creates a MeshModel and a SpriteBatch, gives the surface
 * a texturing effect and binds the two. They then check the bound references and normals, and the
 * texture coordinates that RotatingTexturer and ReflectionTexturer compute.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import org.junit.After;
import org.junit.Test;

public class ModelTest {

	@After
	public void close() {
		new MovieTest().close();
	}

	/** Bits, most significant first, and bytes after a boundary, as SwfBitReader reads them. */
	static class Bits {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		/**
		 * acc holds the bits not yet forming a byte and count says how many. A full byte is
		 * written out as soon as it completes.
		 */
		int acc, count;

		Bits bits(int value, int n) {
			for (int k = n - 1; k >= 0; k--) {
				acc = acc << 1 | value >> k & 1;
				if (++count == 8)
					align();
			}
			return this;
		}

		Bits align() {
			if (count > 0) {
				// Shifts the partial byte so its bits sit at the top, zero-filling the low end, so
				// three pending bits 101 become 0xa0.
				out.write(acc << 8 - count);
				acc = count = 0;
			}
			return this;
		}

		Bits u8(int v) {
			align();
			out.write(v);
			return this;
		}

		Bits string(String s) {
			align();
			out.writeBytes(s.getBytes());
			out.write(0);
			return this;
		}

		byte[] bytes() {
			return align().out.toByteArray();
		}
	}

	/**
	 * The model tag of a quad (two triangles, one set "front" with a UV set): the mesh stream makes
	 * triangle (0, 1, 2) and then vertex 3 across edge (0, 1), predicted as p0 + p1 - p2.
	 */
	static byte[] quadTag(int id, String name) {
		Bits b = new Bits();
		// The id is written low byte first as two 8-bit fields, then the name as a zero-ended
		// string.
		b.bits(id & 0xff, 8).bits(id >> 8, 8).string(name).u8(1);
		b.string("front").bits(2, 31);
		b.u8(1).u8(1).string("uv").string("front").u8(8).bits(4, 31).bits(0, 31);
		int[][] uv = { { 0, 0 }, { 255, 0 }, { 0, 255 }, { 255, 255 } };
		for (int[] p : uv)
			b.bits(p[0], 8).bits(p[1], 8);
		b.u8(1).bits(2, 31).bits(0, 1).bits(0, 1);
		b.align().u8(0).u8(0);
		// mesh stream: 2-bit tags, 4 extra bits, 8-bit coordinates, 4-bit indices
		b.u8(2).u8(4).u8(8).u8(4).bits(2, 31).bits(4, 31).bits(2, 31).bits(0, 31);
		b.bits(0, 2).bits(1, 2);
		// Coordinates are stored plus 127, so 0 becomes 127 and 40 becomes 167. The fourth entry
		// is a zero correction, so vertex 3 is the prediction (0,0,0) + (40,0,0) - (0,40,0) = (40,
		// -40, 0).
		int[][] points = { { 0, 0, 0 }, { 40, 0, 0 }, { 0, 40, 0 }, { 0, 0, 0 } };
		for (int[] p : points)
			for (int c : p)
				b.bits(c + 127, 8);
		return b.bytes();
	}

	/**
	 * Wraps the tag, under code 1000, in a one-frame movie and reads it with Lighting, whose
	 * findResource then looks the asset up by name.
	 */
	static Lighting movieWith(byte[] tag) {
		MovieWriter m = new MovieWriter(6, 100, 80, 1);
		m.define(tag, 1000);
		Lighting l = new Lighting();
		l.read(m.showFrame().bytes());
		return l;
	}

	@Test
	public void meshAssetDecodesVerticesAndFaces() {
		AssetVisitor a = (AssetVisitor) movieWith(quadTag(7, "quad")).findResource("quad");
		a.build();
		// Vertices hold 3 floats each, so v[3] is x of vertex 1, and v[9], v[10] are x and y of
		// vertex 3. Index slots store vertex number times 3, so the second triangle (1, 0, 3)
		// reads 3, 0, 9.
		assertEquals(4, a.vertexBuffer.count);
		float[] v = a.vertexBuffer.vertices;
		assertEquals(40, v[3], 0);
		assertEquals(40, v[9], 0);
		assertEquals(-40, v[10], 0);
		assertArrayEquals(new int[] { 0, 3, 6, 3, 0, 9 }, new int[] { a.indexBuffer.indices[0], a.indexBuffer.indices[1], a.indexBuffer.indices[2],
			a.indexBuffer.indices[9], a.indexBuffer.indices[10], a.indexBuffer.indices[11] });
		// edge slot k is opposite corner k; only the shared edge (0, 1) is crossed by islands
		Triangle t = a.triangles[0];
		assertSame(t.edgeCA, a.triangles[1].edgeCA);
		assertFalse(t.edgeCA.blocksSmoothing);
		assertTrue(t.edgeAB.blocksSmoothing && t.edgeBC.blocksSmoothing);
		MeshPartitioner front = a.groups[0];
		assertEquals(4, front.islandCount);
		assertEquals(4, a.vertexCount);
		assertEquals(front, t.triangleSet);
		UvSet uv = (UvSet) a.assets[1];
		assertSame(uv, front.uvSet);
		assertEquals(1f, uv.triangleUvs[1][2], 1e-6);
		assertEquals(1f, uv.triangleUvs[1][5], 1e-6);
	}

	static final int GV = ActionAssembler.GET_VARIABLE, SV = ActionAssembler.SET_VARIABLE;

	/** A script that builds a model of the quad, a surface with an effect on layer 1, and binds them. */
	static ActionAssembler script(String effect) {
		// Arguments are pushed last first, then their count, the target object and the method or
		// class name. The third call thus passes four arguments to setProperty on s, and the last
		// passes "front" and s to putSet on m.
		return new ActionAssembler()
			.push("m", "this").op(GV).push("quad", 2, "MeshModel").op(ActionAssembler.NEW_OBJECT).op(SV)
			.push("s", "this").op(GV).push(1, "SpriteBatch").op(ActionAssembler.NEW_OBJECT).op(SV)
			.push(effect, "type", 1, "uvg", 4, "s").op(GV).push("setProperty").op(ActionAssembler.CALL_METHOD).op(ActionAssembler.POP)
			.push("s").op(GV).push("front", 2, "m").op(GV).push("putSet").op(ActionAssembler.CALL_METHOD).op(ActionAssembler.POP);
	}

	static blaze3d playScript(ActionAssembler script) throws Exception {
		MovieWriter m = new MovieWriter(6, 100, 80, 1);
		m.define(quadTag(7, "quad"), 1000);
		return MovieTest.play(m.doAction(script.end().bytes()).showFrame());
	}

	@Test
	public void scriptBuildsAModelWithASurfaceBound() throws Exception {
		// a shader property before the shader type is refused
		blaze3d p = playScript(script("RotatingTexturer").push("early", 255, "g", 0, "shd", 4, "s").op(GV).push("setProperty")
			.op(ActionAssembler.CALL_METHOD).op(SV));
		// setProperty returned false for the shader property sent before the type, and SV stored
		// that result in early.
		assertEquals("false", p.root.getMember("early", false).toString());
		MeshModel model = (MeshModel) p.root.getMember("m", false).host;
		SpriteBatch surface = (SpriteBatch) p.root.getMember("s", false).host;
		assertTrue(surface.modifiers[1] instanceof RotatingTexturer);
		model.computeStamp();
		assertSame(surface, model.setRefs[0]);
		int[] slots = model.indexBuffer.indices;
		assertArrayEquals(new int[] { 0, 2, 4, 0, 2, 4 }, new int[] { slots[6], slots[7], slots[8], slots[3], slots[4], slots[5] });
		// All four quad points have z 0, so the face normal is plus or minus z and its squared z
		// is 1.
		assertEquals(1, model.normals[0].z * model.normals[0].z, 1e-6);
		assertEquals(1, Math.abs(model.normalData[2]), 1e-6);
	}

	@Test
	public void effectsMakeTextureCoordinates() throws Exception {
		blaze3d p = playScript(script("RotatingTexturer"));
		MeshModel model = (MeshModel) p.root.getMember("m", false).host;
		model.computeStamp();
		// The texture is 16 x 32 texels, so a UV of 1 scales to 16 across and 32 down. After a
		// 90-degree rotation the same corner lands at (16, 0).
		Mipmap texture = new Mipmap(new int[16 * 32], 16, 32);
		MeshPartitioner front = model.triangleSets[0];
		float[] out = new float[12];
		RotatingTexturer turning = new RotatingTexturer();
		turning.computeTexCoords(null, front, out, texture);
		assertEquals(16, out[2], 1e-4);
		assertEquals(32, out[5], 1e-4);
		turning.setProperty("rotationAngle", 90, null, null);
		turning.computeTexCoords(null, front, out, texture);
		assertEquals(16, out[0], 1e-3);
		assertEquals(0, out[1], 1e-3);
		Geometry g = new Geometry(model);
		g.setPosition(0, 0, 100);
		g.update();
		ReflectionTexturer mirror = new ReflectionTexturer();
		// The reflection effect writes one (u, v) pair per island of the front set. Each value
		// lies within 0..32, and the first two islands differ in v.
		float[] islands = new float[2 * front.islandCount];
		mirror.computeTexCoords(g, front, islands, texture);
		for (float c : islands)
			assertTrue(c >= 0 && c <= 32);
		assertNotEquals(islands[1], islands[3], 1e-3);
	}
}
