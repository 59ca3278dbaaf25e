package com.weltarix.guilib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Feeds FramebufferUpdates built here, one per encoding, into an RfbCanvas and compares its
 * memory image with the screen they describe.
 */
public class RfbCanvasTest {

	static final int W = 140, H = 70;

	/** The server's bytes; the test puts each message in before the canvas reads it. */
	static class Script extends InputStream {
		InputStream cur = new ByteArrayInputStream(new byte[0]);

		public int read() throws IOException {
			return cur.read();
		}

		public int read(byte[] b, int off, int len) throws IOException {
			return cur.read(b, off, len);
		}
	}

	final Script script = new Script();
	final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	final RfbProto rfb = new RfbProto();
	final int[] screen = new int[W * H]; // what the canvas should show
	final Random random = new Random(1);
	RfbCanvas canvas;
	int resized; // onUpdateFramebufferSize calls

	// pixel format of what the test sends
	int bpp = 4, rMax = 255, gMax = 255, bMax = 255, rSh = 16, gSh = 8, bSh = 0;
	boolean be;

	void format(int bits, int depth, boolean bigEndian, int rm, int gm, int bm, int rs,
			int gs, int bs) throws IOException {
		rfb.bitsPerPixel = bits;
		rfb.depth = depth;
		rfb.bigEndian = be = bigEndian;
		rfb.trueColour = true;
		rfb.redMax = rMax = rm;
		rfb.greenMax = gMax = gm;
		rfb.blueMax = bMax = bm;
		rfb.redShift = rSh = rs;
		rfb.greenShift = gSh = gs;
		rfb.blueShift = bSh = bs;
		bpp = bits / 8;
		if (canvas == null) {
			rfb.Initialize(new DataInputStream(script), sent);
			rfb.framebufferWidth = W;
			rfb.framebufferHeight = H;
			canvas = new RfbCanvas(rfb, 0, 0) {
				protected void onUpdateFramebufferSize(int w, int h) {
					resized++;
					super.onUpdateFramebufferSize(w, h);
				}
			};
		}
		canvas.setPixelFormat();
	}

	void format32() throws IOException {
		format(32, 24, false, 255, 255, 255, 16, 8, 0);
	}

	// --- writing pixels in the format ---

	int value(int rgb) {
		return ((rgb >> 16 & 255) * rMax / 255) << rSh | ((rgb >> 8 & 255) * gMax / 255) << gSh
				| ((rgb & 255) * bMax / 255) << bSh;
	}

	static void bytes(DataOutputStream o, int v, int n, boolean bigEndian) throws IOException {
		for (int i = 0; i < n; i++)
			o.write(v >>> (8 * (bigEndian ? n - 1 - i : i)));
	}

	void px(DataOutputStream o, int rgb) throws IOException {
		bytes(o, value(rgb), bpp, be);
	}

	/** ZRLE's CPIXEL: three bytes for 32-bit pixels of depth 24. */
	void cpx(DataOutputStream o, int rgb) throws IOException {
		int v = value(rgb);
		if (bpp == 4)
			bytes(o, rSh >= 8 && gSh >= 8 && bSh >= 8 ? v >>> 8 : v, 3, be);
		else
			px(o, rgb);
	}

	/** Tight's TPIXEL: R, G, B for 32-bit depth-24 pixels. */
	void tpx(DataOutputStream o, int rgb) throws IOException {
		if (bpp == 4)
			bytes(o, rgb, 3, true);
		else
			px(o, rgb);
	}

	// --- building and feeding updates ---

	ByteArrayOutputStream msg;
	DataOutputStream out;

	DataOutputStream update(int nRects) throws IOException {
		msg = new ByteArrayOutputStream();
		out = new DataOutputStream(msg);
		out.write(new byte[] { 0, 0 });
		out.writeShort(nRects);
		return out;
	}

	void rect(int x, int y, int w, int h, int enc) throws IOException {
		out.writeShort(x);
		out.writeShort(y);
		out.writeShort(w);
		out.writeShort(h);
		out.writeInt(enc);
	}

	void feed() throws IOException {
		script.cur = new ByteArrayInputStream(msg.toByteArray());
		assertEquals(0, rfb.readServerMessageType());
		rfb.readFramebufferUpdate();
		canvas.handleFramebufferUpdate();
		assertEquals("update read to its end", 0, script.cur.available());
	}

	void check(String what) {
		int[] got = ((BufferedImage) canvas.getMemImage()).getRGB(0, 0, W, H, null, 0, W);
		for (int i = 0; i < got.length; i++)
			got[i] &= 0xffffff;
		assertArrayEquals(what, screen, got);
	}

	void set(int x, int y, int rgb) {
		screen[y * W + x] = rgb;
	}

	void fill(int x, int y, int w, int h, int rgb) {
		for (int j = y; j < y + h; j++)
			Arrays.fill(screen, j * W + x, j * W + x + w, rgb);
	}

	int randomColour() {
		return random.nextInt(0x1000000);
	}

	void rawPixels(DataOutputStream o, int x, int y, int w, int h, boolean compact)
			throws IOException {
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++)
				if (compact)
					cpx(o, screen[j * W + i]);
				else
					px(o, screen[j * W + i]);
	}

	static byte[] deflate(Deflater d, byte[] data) {
		d.setInput(data);
		byte[] buf = new byte[data.length * 2 + 64];
		int n = d.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
		return Arrays.copyOf(buf, n);
	}

	static void compactLength(DataOutputStream o, int len) throws IOException {
		o.write(len & 0x7f | (len > 0x7f ? 0x80 : 0));
		if (len > 0x7f) {
			o.write(len >> 7 & 0x7f | (len > 0x3fff ? 0x80 : 0));
			if (len > 0x3fff)
				o.write(len >> 14);
		}
	}

	// --- the tests ---

	@Test
	public void decodesEveryEncoding() throws Exception {
		format32();
		// Raw, through the base reading loop: it asks for the whole screen, decodes the update
		// and asks for an incremental one, until the stream ends
		for (int i = 0; i < screen.length; i++)
			screen[i] = randomColour();
		update(1);
		rect(0, 0, W, H, 0);
		rawPixels(out, 0, 0, W, H, false);
		script.cur = new ByteArrayInputStream(msg.toByteArray());
		try {
			canvas.processNormalProtocol();
		} catch (EOFException expected) {
		}
		check("Raw");
		byte[] req = sent.toByteArray();
		assertEquals(20, req.length);
		assertEquals(3, req[0]);
		assertEquals(0, req[1]); // full
		assertEquals(1, req[11]); // incremental

		// CopyRect (overlapping source and destination), RRE, CoRRE in one update
		update(3);
		rect(10, 12, 30, 20, 1);
		out.writeShort(4);
		out.writeShort(8);
		int[] copy = new int[30 * 20];
		for (int j = 0; j < 20; j++)
			System.arraycopy(screen, (8 + j) * W + 4, copy, j * 30, 30);
		for (int j = 0; j < 20; j++)
			System.arraycopy(copy, j * 30, screen, (12 + j) * W + 10, 30);
		for (int corre = 0; corre < 2; corre++) {
			int x = 50 + corre * 40, y = 5;
			rect(x, y, 30, 20, corre == 0 ? 2 : 4);
			out.writeInt(2);
			int bg = randomColour();
			px(out, bg);
			fill(x, y, 30, 20, bg);
			int[][] subs = { { 1, 2, 10, 5 }, { 8, 4, 20, 16 } };
			for (int[] s : subs) {
				int c = randomColour();
				px(out, c);
				for (int v : s)
					if (corre == 1)
						out.write(v);
					else
						out.writeShort(v);
				fill(x + s[0], y + s[1], s[2], s[3], c);
			}
		}
		feed();
		check("CopyRect, RRE, CoRRE");

		// Hextile, 20x18: a tile with background, foreground and plain subrects, a raw tile, a
		// tile with coloured subrects, and one that keeps the background
		update(1);
		rect(100, 40, 20, 18, 5);
		int bg = randomColour(), fg = randomColour(), bg2 = randomColour();
		out.write(2 | 4 | 8);
		px(out, bg);
		px(out, fg);
		out.write(2);
		out.write(0x12); // x 1, y 2
		out.write(0x30); // w 4, h 1
		out.write(0xff);
		out.write(0x00); // 1 x 1 at 15, 15
		fill(100, 40, 16, 16, bg);
		fill(101, 42, 4, 1, fg);
		set(115, 55, fg);
		out.write(1);
		for (int j = 40; j < 56; j++)
			for (int i = 116; i < 120; i++) {
				set(i, j, randomColour());
				px(out, screen[j * W + i]);
			}
		out.write(2 | 8 | 16);
		px(out, bg2);
		out.write(1);
		int c = randomColour();
		px(out, c);
		out.write(0x51); // x 5, y 1
		out.write(0x20); // w 3, h 1
		fill(100, 56, 16, 2, bg2);
		fill(105, 57, 3, 1, c);
		out.write(0);
		fill(116, 56, 4, 2, bg2);
		feed();
		check("Hextile");

		// Zlib: two rectangles on the one stream
		Deflater zlib = new Deflater();
		update(2);
		for (int k = 0; k < 2; k++) {
			int x = 5 + 30 * k, y = 40;
			for (int j = y; j < y + 10; j++)
				for (int i = x; i < x + 20; i++)
					set(i, j, k == 0 ? randomColour() : screen[j * W + i - 30]);
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			rawPixels(new DataOutputStream(raw), x, y, 20, 10, false);
			byte[] z = deflate(zlib, raw.toByteArray());
			rect(x, y, 20, 10, 6);
			out.writeInt(z.length);
			out.write(z);
		}
		feed();
		check("Zlib");

		// Tight: fill; a two-colour palette too short to compress; a four-colour palette on
		// stream 1; the copy filter on stream 0 (two-byte compact length); gradient on stream 2;
		// stream 1 reset and used again; JPEG
		Deflater[] tight = { new Deflater(), new Deflater(), new Deflater() };
		update(7);
		rect(0, 0, 12, 6, 7);
		out.write(0x80);
		c = randomColour();
		tpx(out, c);
		fill(0, 0, 12, 6, c);

		int[] pal = { randomColour(), randomColour(), randomColour(), randomColour() };
		rect(12, 0, 10, 3, 7);
		out.write(0x40);
		out.write(1);
		out.write(1);
		tpx(out, pal[0]);
		tpx(out, pal[1]);
		for (int j = 0; j < 3; j++) {
			int bits = 0;
			for (int i = 0; i < 10; i++) {
				int idx = (i + j) % 3 == 0 ? 1 : 0;
				bits |= idx << (15 - i);
				set(12 + i, j, pal[idx]);
			}
			out.writeShort(bits);
		}

		for (int pass = 0; pass < 2; pass++) { // the second pass resets stream 1 first
			int x = 30 + pass * 20;
			rect(x, 0, 16, 8, 7);
			out.write(pass == 0 ? 0x50 : 0x52);
			out.write(1);
			out.write(3);
			for (int p : pal)
				tpx(out, p);
			byte[] idx = new byte[16 * 8];
			for (int i = 0; i < idx.length; i++) {
				idx[i] = (byte) ((i * 7 + pass) % 4);
				set(x + i % 16, i / 16, pal[idx[i]]);
			}
			if (pass == 1)
				tight[1] = new Deflater();
			byte[] z = deflate(tight[1], idx);
			compactLength(out, z.length);
			out.write(z);
		}

		rect(70, 0, 20, 10, 7);
		out.write(0x00);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int j = 0; j < 10; j++)
			for (int i = 70; i < 90; i++) {
				set(i, j, randomColour());
				tpx(new DataOutputStream(data), screen[j * W + i]);
			}
		byte[] z = deflate(tight[0], data.toByteArray());
		assertTrue(z.length > 127);
		compactLength(out, z.length);
		out.write(z);

		rect(90, 0, 24, 10, 7);
		out.write(0x60);
		out.write(2);
		for (int j = 0; j < 10; j++)
			for (int i = 90; i < 114; i++)
				set(i, j, (i * 9 + j * 5 & 255) << 16 | j * 20 << 8 | (i ^ j) * 2 & 255);
		z = deflate(tight[2], gradient(90, 0, 24, 10));
		compactLength(out, z.length);
		out.write(z);

		rect(114, 0, 16, 16, 7);
		out.write(0x90);
		BufferedImage jpeg = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		Graphics g = jpeg.getGraphics();
		g.setColor(new java.awt.Color(0x3366cc));
		g.fillRect(0, 0, 16, 16);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(jpeg, "jpeg", jpg);
		compactLength(out, jpg.size());
		jpg.writeTo(out);
		feed();
		int[] got = ((BufferedImage) canvas.getMemImage()).getRGB(114, 0, 16, 16, null, 0, 16);
		for (int p : got)
			for (int s = 0; s < 24; s += 8)
				assertEquals("JPEG", 0x3366cc >> s & 255, p >> s & 255, 8);
		for (int i = 0; i < got.length; i++)
			set(114 + i % 16, i / 16, got[i] & 0xffffff);
		check("Tight");

		// ZRLE 140x66: six tiles, raw, plain RLE, palette RLE, 2-bit packed palette, solid,
		// 1-bit packed palette (12 wide: rows padded)
		zrle(0, 66);
		check("ZRLE");

		// NewFBSize, then LastRect ending an update that announced 0xffff rectangles
		int before = resized;
		update(0xffff);
		rect(0, 0, 160, 80, -223);
		rect(0, 0, 0, 0, -224);
		feed();
		assertEquals(before + 1, resized);
		assertEquals(160, canvas.getMemImage().getWidth(null));
		assertEquals(80, canvas.getScaledHeight());
		check("kept after resizing");
	}

	/** Tight's gradient filter over screen's rectangle, in the current format. */
	byte[] gradient(int x, int y, int w, int h) throws IOException {
		boolean t24 = bpp == 4;
		int[] max = t24 ? new int[] { 255, 255, 255 } : new int[] { rMax, gMax, bMax };
		int[] sh = t24 ? new int[] { 16, 8, 0 } : new int[] { rSh, gSh, bSh };
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(data);
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++) {
				int diff = 0;
				for (int c = 0; c < 3; c++) {
					int v = comp(x + i, y + j, c, max, sh, w, h, x, y);
					int pred = comp(x + i - 1, y + j, c, max, sh, w, h, x, y)
							+ comp(x + i, y + j - 1, c, max, sh, w, h, x, y)
							- comp(x + i - 1, y + j - 1, c, max, sh, w, h, x, y);
					pred = Math.max(0, Math.min(max[c], pred));
					diff |= ((v - pred) & max[c]) << sh[c];
				}
				if (t24)
					bytes(d, diff, 3, true);
				else
					bytes(d, diff, bpp, be);
			}
		return data.toByteArray();
	}

	int comp(int i, int j, int c, int[] max, int[] sh, int w, int h, int x, int y) {
		if (i < x || j < y)
			return 0;
		int v = bpp == 4 ? screen[j * W + i] : value(screen[j * W + i]);
		return v >> sh[c] & max[c];
	}

	final Deflater zrleStream = new Deflater();

	void zrle(int y, int h) throws IOException {
		ByteArrayOutputStream tiles = new ByteArrayOutputStream();
		DataOutputStream t = new DataOutputStream(tiles);
		int[] pal = { randomColour() & 0xffffff, randomColour(), randomColour() };
		if (bpp < 4)
			pal = new int[] { 0xff0000, 0x00ff00, 0x0000ff };
		for (int ty = y; ty < y + h; ty += 64)
			for (int tx = 0; tx < W; tx += 64) {
				int tw = Math.min(64, W - tx), th = Math.min(64, y + h - ty);
				int kind = (ty == y ? 0 : 3) + tx / 64;
				if (kind == 0) {
					t.write(0);
					for (int j = ty; j < ty + th; j++)
						for (int i = tx; i < tx + tw; i++)
							set(i, j, bpp < 4 ? pal[random.nextInt(3)] : randomColour());
					rawPixels(t, tx, ty, tw, th, true);
				} else if (kind == 3 || kind == 5) { // packed palette, 3 or 2 colours
					int n = kind == 3 ? 3 : 2, bits = kind == 3 ? 2 : 1;
					t.write(n);
					for (int k = 0; k < n; k++)
						cpx(t, pal[k]);
					for (int j = 0; j < th; j++) {
						int acc = 0, used = 0;
						for (int i = 0; i < tw; i++) {
							int idx = (i * 5 + j) % n;
							set(tx + i, ty + j, pal[idx]);
							acc = acc << bits | idx;
							used += bits;
							if (used == 8) {
								t.write(acc);
								acc = used = 0;
							}
						}
						if (used > 0)
							t.write(acc << (8 - used));
					}
				} else if (kind == 4) {
					t.write(1);
					cpx(t, pal[1]);
					fill(tx, ty, tw, th, pal[1]);
				} else if (kind == 1) { // plain RLE: runs of 300, 1 and the rest
					t.write(128);
					int[] runs = { 300, 1, tw * th - 301 };
					int pos = 0;
					for (int r = 0; r < 3; r++) {
						cpx(t, pal[r]);
						runLength(t, runs[r]);
						for (int k = 0; k < runs[r]; k++, pos++)
							set(tx + pos % tw, ty + pos / tw, pal[r]);
					}
				} else { // palette RLE: a run of 100, single pixels, a run of the rest
					t.write(128 + 3);
					for (int k = 0; k < 3; k++)
						cpx(t, pal[k]);
					t.write(128 | 2);
					runLength(t, 100);
					t.write(0);
					t.write(1);
					t.write(128 | 0);
					runLength(t, tw * th - 102);
					int pos = 0;
					for (int k = 0; k < tw * th; k++, pos++)
						set(tx + pos % tw, ty + pos / tw, pal[k < 100 ? 2 : k == 100 ? 0
								: k == 101 ? 1 : 0]);
				}
			}
		byte[] z = deflate(zrleStream, tiles.toByteArray());
		update(1);
		rect(0, y, W, h, 16);
		out.writeInt(z.length);
		out.write(z);
		feed();
	}

	static void runLength(DataOutputStream t, int run) throws IOException {
		for (int left = run - 1;; left -= 255) {
			t.write(Math.min(left, 255));
			if (left < 255)
				break;
		}
	}

	@Test
	public void decodesTheViewersPixelFormats() throws Exception {
		int[] colours = { 0, 0xff0000, 0x00ff00, 0x0000ff, 0xffffff, 0xffff00, 0xff00ff };
		int[][] formats = { { 16, 16, 0, 31, 63, 31, 11, 5, 0 }, // 5-6-5 as the viewer sets it
				{ 8, 8, 0, 7, 7, 3, 0, 3, 6 }, // 3-3-2 as the viewer sets it
				{ 32, 24, 1, 255, 255, 255, 24, 16, 8 } }; // big-endian, colour in the high bytes
		for (int[] f : formats) {
			format(f[0], f[1], f[2] == 1, f[3], f[4], f[5], f[6], f[7], f[8]);
			String name = f[0] + "-bit";
			for (int i = 0; i < screen.length; i++)
				screen[i] = colours[random.nextInt(colours.length)];
			update(1);
			rect(0, 0, W, H, 0);
			rawPixels(out, 0, 0, W, H, false);
			feed();
			check(name + " Raw");

			zrle(4, 66); // ZRLE's one stream goes on across the formats
			check(name + " ZRLE");

			if (bpp < 4) { // Tight's gradient on the components of a 1- or 2-byte pixel
				for (int j = 0; j < 10; j++)
					for (int i = 0; i < 24; i++)
						set(i, j, colours[(i / 3 + j) % colours.length]);
				update(1);
				rect(0, 0, 24, 10, 7);
				out.write(0x41); // stream 0 reset: a new deflater for each format
				out.write(2);
				byte[] z = deflate(new Deflater(), gradient(0, 0, 24, 10));
				compactLength(out, z.length);
				out.write(z);
				feed();
				check(name + " Tight gradient");
			}
		}
	}

	@Test
	public void softCursorFromRichCursorAndXCursor() throws Exception {
		format32();
		Arrays.fill(screen, 0x102030);
		update(1);
		rect(0, 0, W, H, 0);
		rawPixels(out, 0, 0, W, H, false);
		feed();

		// RichCursor 10x3, hotspot (2, 1): mask set for columns 0-8 of rows 0 and 2 (9 wide:
		// two mask bytes a row), clear elsewhere
		update(2);
		rect(2, 1, 10, 3, -239);
		int[] shape = new int[30];
		for (int i = 0; i < 30; i++) {
			shape[i] = randomColour();
			px(out, shape[i]);
		}
		out.write(new byte[] { (byte) 0xff, (byte) 0x80, 0, 0, (byte) 0xff, (byte) 0x80 });
		rect(50, 20, 0, 0, -232); // PointerPos
		feed();
		BufferedImage cursor = (BufferedImage) canvas.softCursor;
		for (int i = 0; i < 30; i++) {
			boolean shown = i / 10 != 1 && i % 10 < 9;
			assertEquals("cursor pixel " + i, shown ? 0xff000000 | shape[i] : 0,
					cursor.getRGB(i % 10, i / 10));
		}
		assertEquals(2, canvas.hotX);
		assertEquals(1, canvas.hotY);
		assertEquals(50, canvas.cursorX);

		// drawn over the desktop with its hotspot at the pointer
		BufferedImage shot = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		canvas.paint(shot.getGraphics());
		assertEquals(shape[0], shot.getRGB(48, 19) & 0xffffff);
		assertEquals(0x102030, shot.getRGB(48, 20) & 0xffffff); // masked out
		assertEquals(0x102030, shot.getRGB(57, 19) & 0xffffff); // masked out

		// scaled with the desktop when scaleCursor is set
		canvas.setScaleCursor(1);
		canvas.setScalingFactor(200);
		assertEquals(20, canvas.cursorWidth);
		assertEquals(4, canvas.hotX);
		canvas.setScalingFactor(100);

		// XCursor 8x2: bitmap picks the primary or secondary colour, mask as above
		update(1);
		rect(0, 0, 8, 2, -240);
		out.write(new byte[] { (byte) 0xff, 0, 0, 0, 0, (byte) 0xff });
		out.write(new byte[] { (byte) 0xf0, 0x0f });
		out.write(new byte[] { (byte) 0xff, 0x3c });
		feed();
		cursor = (BufferedImage) canvas.softCursor;
		assertEquals(0xffff0000, cursor.getRGB(0, 0));
		assertEquals(0xff0000ff, cursor.getRGB(7, 0));
		assertEquals(0, cursor.getRGB(0, 1));
		assertEquals(0xff0000ff, cursor.getRGB(2, 1));
		assertEquals(0xffff0000, cursor.getRGB(5, 1));
	}
}
