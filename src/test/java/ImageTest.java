/*
 * Builds images in the program's delta-coded stream format and checks the ARGB pixels that
 * ImageDecoder produces through Mipmap. It covers grey, three-plane colour and a separate alpha
 * stream, confirms that a malformed header collapses to one transparent pixel, and draws a decoded
 * image through a bitmap fill. encode() writes a header, then for each plane a code-length table,
 * the list of distinct deltas and one fixed-length index per sample, all packed most significant
 * bit first.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;

public class ImageTest {

	@After
	public void close() {
		new MovieTest().close();
	}

	/**
	 * An image stream of the program's format with no finer levels (block shift 0): each plane is
	 * coded from its left (or upper) neighbour with a fixed-length code table.
	 */
	static byte[] encode(int mode, int rows, int cols, int[]... planes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header holds the mode, then rows and columns as little-endian 16-bit values. Bytes 5
		// and 6 follow, a zero shift and 255, which badHeadersGiveATransparentPixel overwrites.
		out.write(mode);
		out.write(rows);
		out.write(rows >> 8);
		out.write(cols);
		out.write(cols >> 8);
		out.write(0);
		out.write(255);
		// Rows are padded to an even width, so 3 columns become 4. A padding sample repeats its
		// predictor, so its delta is 0.
		int paddedCols = cols + 1 & ~1;
		List<Integer> bits = new ArrayList<>();
		for (int[] plane : planes) {
			int[] deltas = new int[rows * paddedCols];
			int[] value = new int[rows * paddedCols];
			List<Integer> symbols = new ArrayList<>();
			for (int r = 0; r < rows; r++)
				for (int c = 0; c < paddedCols; c++) {
					// The predictor is the left neighbour; at column 0 it is the sample above, and
					// for the very first sample it is 0. Deltas are taken mod 256, so 0 after 50
					// gives 206.
					int i = r * paddedCols + c, left = c > 0 ? value[i - 1] : r > 0 ? value[i - paddedCols] : 0;
					value[i] = c < cols ? plane[r * cols + c] : left;
					deltas[i] = value[i] - left & 255;
					if (!symbols.contains(deltas[i]))
						symbols.add(deltas[i]);
				}
			// The code length is the number of bits needed to index the distinct deltas. One
			// symbol needs 0 bits, 3 or 4 symbols need 2, and 5 need 3.
			int length = symbols.size() == 1 ? 0 : 32 - Integer.numberOfLeadingZeros(symbols.size() - 1);
			put(bits, length, 4);
			// For each length 1..length the table gives how many codes have it. Every code takes
			// the longest length, so all earlier counts are 0.
			for (int l = 1; l <= length; l++)
				put(bits, l == length ? symbols.size() : 0, 8);
			for (int s : symbols)
				put(bits, s, 8);
			for (int d : deltas)
				put(bits, symbols.indexOf(d), length);
		}
		// Packs the bit list into bytes MSB first, zero-padding the last byte.
		for (int i = 0; i < bits.size(); i += 8) {
			int b = 0;
			for (int k = 0; k < 8; k++)
				b = b << 1 | (i + k < bits.size() ? bits.get(i + k) : 0);
			out.write(b);
		}
		out.write(0);
		out.write(0);
		return out.toByteArray();
	}

	static void put(List<Integer> bits, int value, int n) {
		for (int k = n - 1; k >= 0; k--)
			bits.add(value >> k & 1);
	}

	static int[] fill(int n, int v) {
		int[] a = new int[n];
		java.util.Arrays.fill(a, v);
		return a;
	}

	static Mipmap decode(byte[] image, byte[] alpha) {
		ImageDecoder d = new ImageDecoder();
		d.data = image;
		d.altData = alpha;
		Mipmap m = new Mipmap(d);
		m.touch();
		return m;
	}

	@Test
	public void colourGreyAndAlphaImagesDecode() {
		int[] grey = { 0, 50, 100, 150, 200, 250 };
		Mipmap g = decode(encode(1, 2, 3, grey), null);
		assertEquals(3, g.width);
		assertEquals(2, g.height);
		for (int i = 0; i < 6; i++)
			assertEquals(0xff000000 | grey[i] * 0x010101, g.pixels[i]);
		assertFalse(g.loaded);
		// odd sizes: the 2x2 chroma blocks are cut at the edges
		Mipmap c = decode(encode(3, 3, 3, fill(9, 128), fill(9, 255), fill(9, 128)), null);
		for (int p : c.pixels) {
			assertTrue(Integer.toHexString(p), (p >> 16 & 0xff) > 200 && (p >> 8 & 0xff) < 80);
			assertEquals(0xff000000, p & 0xff000000);
		}
		// The alpha stream's 0 and 255 come back exact, but 128 comes back as 0x81.
		Mipmap a = decode(encode(3, 2, 2, fill(4, 128), fill(4, 128), fill(4, 128)), encode(1, 2, 2, new int[] { 0, 255, 128, 64 }));
		assertEquals(0x00, a.pixels[0] >>> 24);
		assertEquals(0xff, a.pixels[1] >>> 24);
		assertEquals(0x81, a.pixels[2] >>> 24);
		assertTrue(a.loaded);
	}

	@Test
	public void badHeadersGiveATransparentPixel() {
		// Each stream is valid apart from one header change: either byte 5 set to 40, or byte 5
		// set to 1 with byte 6 set to 0.
		byte[] shift = encode(1, 2, 2, fill(4, 9));
		shift[5] = 40;
		byte[] step = encode(1, 2, 2, fill(4, 9));
		step[5] = 1;
		step[6] = 0;
		for (byte[] image : new byte[][] { shift, step }) {
			Mipmap m = decode(image, null);
			assertEquals(1, m.pixels.length);
			assertEquals(0, m.pixels[0]);
		}
	}

	@Test
	public void bitmapFilledShapeShowsTheImage() throws Exception {
		MovieWriter m = new MovieWriter(6, 100, 80, 1);
		int[] grey = new int[16];
		for (int i = 0; i < 16; i++)
			grey[i] = i * 16;
		// Tag code 21 carries id 5 and the 4x4 grey ramp 0, 16, ..., 240, which the bitmap fill
		// below names by id.
		m.define(new MovieWriter.Body().u16(5).append(encode(1, 4, 4, grey)).bytes(), 21);
		// the 4x4 image at 20 twips a pixel, from (10, 10) px
		m.define(MovieWriter.shape(1, 3, MovieTest.rect(new MovieWriter.Shape().bitmap(0x43, 5, 1310720, 0, 0, 1310720, 200, 200).fill0(1), 10, 10, 4, 4)), MovieWriter.DEFINE_SHAPE3);
		blaze3d p = MovieTest.play(m.place(1, 1).showFrame());
		// Screen pixel (10 + i, 10 + i) shows image sample 5i, grey 80i, so 0, 0x50 and 0xf0 for i
		// = 0, 1, 3. Pixel 15 lies past the 4 px image.
		assertEquals(0xff000000, MovieTest.pixel(p, 10, 10));
		assertEquals(0xff505050, MovieTest.pixel(p, 11, 11));
		assertEquals(0xfff0f0f0, MovieTest.pixel(p, 13, 13));
		assertEquals(MovieTest.WHITE, MovieTest.pixel(p, 15, 15));
	}
}
