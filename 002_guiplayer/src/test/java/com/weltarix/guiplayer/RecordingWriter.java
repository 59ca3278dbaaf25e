/*
 * Generates SRFB recordings for the tests from a simulated 320x240 screen held in fb. record
 * writes the session header and a Raw background, then 250 ms steps of ZRLE updates, pointer
 * events and key events. Every packet goes through packet, which first writes an index entry and a
 * context at each INTERVAL boundary. ZRLE data shares one zlib stream, and a tracking inflater
 * consumes the same bytes so each context can save the inflater state the player would hold at
 * that point.
 */
package com.weltarix.guiplayer;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

/**
 * Writes a small recording in the SRFB format: NAME, and unless told not to NAME.idx and NAME.ctx.
 * A 320x240 desktop: a Raw background, then every second a ZRLE update (a patterned square that
 * moves, a progress bar), with pointer and key events 250 ms apart in between; blocks of 4 s.
 * <p>
 * Usage: {@code java RecordingWriter OUT [SECONDS]} (20 s by default).
 */
public class RecordingWriter {

	static final long START = 1767225600000L; // 2026-01-01 00:00:00 UTC
	static final int W = 320, H = 240, INTERVAL = 4000;
	static final int[] MASKS = { 1, 0, 4, 0, 2, 0, 8, 0, 16, 0 };
	/**
	 * Each keysym is sent twice, pressed then released, since its index advances at half speed.
	 */
	static final int[] KEYS = { 0xFFE1, 'H', 'e', 'l', 'l', 'o', 0xFF0D, 0xFFE3, 'c' };

	public static void main(String[] args) throws IOException {
		int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 20;
		write(args[0], seconds, true);
		System.out.println("Wrote " + args[0] + " (" + seconds + " s, with .idx and .ctx)");
	}

	private final DataOutputStream rfb, ctx;
	private final DataOutputStream idx;
	private final ByteArrayOutputStream idxEntries = new ByteArrayOutputStream();
	private final short[] fb = new short[W * H]; // the screen, RGB565
	private boolean format16; // false until SetPixelFormat: ServerInit's 32 bpp
	private final Deflater deflater = new Deflater(6);
	/**
	 * Only its state matters; the inflated bytes are discarded.
	 */
	private final ZStream inflater = new ZStream(); // the player's ZRLE stream, for the contexts
	private boolean zrleStarted;
	private int blocks = -1; // -1: session header; then the count of index entries written
	private int lastStamp;

	private RecordingWriter(String name, boolean index) throws IOException {
		rfb = new DataOutputStream(new FileOutputStream(name));
		idx = index ? new DataOutputStream(new FileOutputStream(name + ".idx")) : null;
		ctx = index ? new DataOutputStream(new FileOutputStream(name + ".ctx")) : null;
		inflater.inflateInit();
	}

	/** Writes a recording of the given length; with index also NAME.idx and NAME.ctx. */
	public static void write(String name, int seconds, boolean index) throws IOException {
		new RecordingWriter(name, index).record(seconds * 1000);
	}

	/**
	 * end is in ms. blocks turns 0 after the three session packets, so block 0 starts at the first
	 * client message and its index offset points just past the header.
	 */
	private void record(int end) throws IOException {
		rfb.writeBytes("SRFB 001.000");
		packet(1, 0, sessionInfo());
		packet(1, 0, "RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
		packet(1, 0, serverInit());
		blocks = 0;
		packet(3, 0, new byte[] { 0, 0, 0, 0, 16, 16, 0, 1, 0, 31, 0, 63, 0, 31, 11, 5, 0, 0, 0, 0 });
		// Block 0's context went out in the call above, still with 32 bpp and an all-zero screen;
		// later contexts carry the 16 bpp pixels.
		format16 = true;
		packet(3, 0, new byte[] { 2, 0, 0, 2, 0, 0, 0, 16, 0, 0, 0, 0 });
		packet(3, 10, new byte[] { 3, 0, 0, 0, 0, 0, 1, 64, 0, (byte) 240 });
		for (int i = 0; i < W * H; i++)
			fb[i] = rgb565(40 + 100 * (i % W) / W, 40, 60 + 100 * (i / W) / H);
		packet(2, 100, update(0, 0, W, H, 0, raw(0, 0, W, H)));
		int key = 0;
		// k%4 picks an update on 0, a pointer event on 1, a key press on 2 and its release on 3. t
		// runs to end inclusive, so 10 s gives 39 steps.
		for (int k = 0, t = 500; t <= end; k++, t += 250) {
			switch (k % 4) {
			case 0: {
				// The square's top stays between 40 and 179, so it ends above the bar rows that
				// start at H-16.
				int x = (k * 13) % (W - 40), y = 40 + (k * 7) % (H - 100);
				for (int j = 0; j < 40; j++)
					for (int i = 0; i < 40; i++)
						fb[(y + j) * W + x + i] = ((i + j) / 5 % 2 == 0) ? rgb565(255, 255 - k * 4 % 256, 0)
								: rgb565(0, k * 9 % 256, 255);
				// For end 10000 and t 500 the bar is 320*500/10000 = 16 pixels.
				int bar = W * t / end;
				for (int j = H - 16; j < H - 4; j++)
					for (int i = 0; i < bar; i++)
						fb[j * W + i] = rgb565(255, 255, 255);
				packet(2, t, update(x, y, 40, 40, 16, zrle(x, y, 40, 40), 0, H - 16, bar, 12, 16,
						zrle(0, H - 16, bar, 12)));
				break;
			}
			case 1: {
				int x = (k * 29) % W, y = (k * 17) % H;
				packet(3, t, new byte[] { 5, (byte) MASKS[k / 4 % MASKS.length], (byte) (x >> 8), (byte) x,
						(byte) (y >> 8), (byte) y });
				break;
			}
			default: {
				int sym = KEYS[key / 2 % KEYS.length];
				packet(3, t, new byte[] { 4, (byte) (k % 4 == 2 ? 1 : 0), 0, 0, (byte) (sym >> 24),
						(byte) (sym >> 16), (byte) (sym >> 8), (byte) sym });
				key++;
			}
			}
		}
		rfb.close();
		// The header needs lastStamp, so the index is written after the last packet, with the
		// entries buffered meanwhile.
		if (idx != null) {
			idx.writeBytes("SRFB.IDX");
			idx.write(new byte[] { 1, 0 });
			idx.writeInt(lastStamp);
			idx.writeInt(INTERVAL);
			idxEntries.writeTo(idx);
			idx.close();
			ctx.close();
		}
	}

	/**
	 * Keeps the top 5, 6 and 5 bits, so white gives 0xFFFF.
	 */
	private static short rgb565(int r, int g, int b) {
		return (short) ((r >> 3) << 11 | (g >> 2) << 5 | (b >> 3));
	}

	/** A packet; before the first packet of each block its index entry and context. */
	private void packet(int type, int stamp, byte[] body) throws IOException {
		// Writes one index entry per boundary crossed, so a stamp that jumps several blocks gives
		// several entries for the same packet. The offsets are the byte counts before writing, so
		// they point at this packet and its context. The context is stamped with this packet's
		// stamp rather than the block start.
		while (idx != null && blocks >= 0 && stamp >= blocks * INTERVAL) {
			if (blocks == 0)
				ctx.write(new byte[] { 'S', 'R', 'F', 'B', '.', 'C', 'O', 'N', 1, 0 });
			DataOutputStream e = new DataOutputStream(idxEntries);
			e.writeLong(rfb.size());
			e.writeLong(ctx.size());
			byte[] c = context();
			header(ctx, 5, c.length, stamp);
			ctx.write(c);
			blocks++;
		}
		header(rfb, type, body.length, stamp);
		rfb.write(body);
		lastStamp = stamp;
	}

	private static void header(DataOutputStream out, int type, int len, int stamp) throws IOException {
		out.write(type);
		out.write(new byte[] { (byte) (len >> 16), (byte) (len >> 8), (byte) len });
		out.writeInt(stamp);
	}

	/**
	 * Pixel format, size and pixels come first, then a flag for whether ZRLE has begun; if it has,
	 * a byte 5, the state's length and the saved inflater state follow.
	 */
	private byte[] context() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.write(format16 ? new byte[] { 16, 16, 0, 1, 0, 31, 0, 63, 0, 31, 11, 5, 0, 0, 0, 0 }
				: new byte[] { 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0 });
		d.writeShort(W);
		d.writeShort(H);
		d.write(format16 ? raw(0, 0, W, H) : new byte[W * H * 4]);
		d.write(zrleStarted ? 1 : 0);
		if (zrleStarted) {
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			inflater.saveState(s);
			d.write(5);
			d.writeInt(s.size());
			s.writeTo(d);
		}
		return b.toByteArray();
	}

	private byte[] sessionInfo() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeLong(START);
		for (String s : new String[] { "alice", "root", "VNC", "localhost", "testhost", "localhost" }) {
			byte[] u = s.getBytes(StandardCharsets.UTF_8);
			d.writeShort(u.length);
			d.write(u);
		}
		return b.toByteArray();
	}

	private static byte[] serverInit() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(W);
		d.writeShort(H);
		d.write(new byte[] { 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0 });
		byte[] name = "Test desktop".getBytes(StandardCharsets.US_ASCII);
		d.writeInt(name.length);
		d.write(name);
		return b.toByteArray();
	}

	/** A FramebufferUpdate of rectangles given as x, y, w, h, encoding, data. */
	private static byte[] update(Object... rects) throws IOException {
		// Arguments come in sixes (x, y, w, h, encoding and data), so the count is rects.length /
		// 6.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.write(new byte[] { 0, 0 });
		d.writeShort(rects.length / 6);
		for (int i = 0; i < rects.length; i += 6) {
			for (int j = 0; j < 4; j++)
				d.writeShort((Integer) rects[i + j]);
			d.writeInt((Integer) rects[i + 4]);
			d.write((byte[]) rects[i + 5]);
		}
		return b.toByteArray();
	}

	/** The pixels of a rectangle, 16 bpp little-endian. */
	private byte[] raw(int x, int y, int w, int h) {
		// Low byte first: 0xF800 gives 0x00, 0xF8.
		byte[] b = new byte[w * h * 2];
		for (int j = 0, n = 0; j < h; j++)
			for (int i = 0; i < w; i++, n += 2) {
				short p = fb[(y + j) * W + x + i];
				b[n] = (byte) p;
				b[n + 1] = (byte) (p >> 8);
			}
		return b;
	}

	/**
	 * A ZRLE rectangle: 64x64 tiles, solid (1) or raw (0), on the one zlib stream of the session,
	 * sync-flushed; the tracking inflater takes the same bytes.
	 */
	private byte[] zrle(int x, int y, int w, int h) throws IOException {
		ByteArrayOutputStream tiles = new ByteArrayOutputStream();
		for (int ty = y; ty < y + h; ty += 64)
			for (int tx = x; tx < x + w; tx += 64) {
				// Tiles are clipped at the edges, so the 320x12 bar gives five 64x12 tiles.
				int tw = Math.min(64, x + w - tx), th = Math.min(64, y + h - ty);
				byte[] px = raw(tx, ty, tw, th);
				boolean solid = true;
				// A tile whose pixels all equal the first is written as type 1 with one pixel;
				// otherwise it is type 0 with all of them.
				for (int i = 2; i < px.length && solid; i += 2)
					solid = px[i] == px[0] && px[i + 1] == px[1];
				tiles.write(solid ? 1 : 0);
				tiles.write(px, 0, solid ? 2 : px.length);
			}
		deflater.setInput(tiles.toByteArray());
		ByteArrayOutputStream comp = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// A full buffer may leave output pending, so deflate runs again until it returns less than
		// a buffer.
		do {
			n = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
			comp.write(buf, 0, n);
		} while (n == buf.length);
		byte[] c = comp.toByteArray();
		// The tracking inflater takes the same bytes until the input is used up and the output no
		// longer fills the buffer; any result but Z_OK throws.
		inflater.next_in = c;
		inflater.next_in_index = 0;
		inflater.avail_in = c.length;
		do {
			inflater.next_out = buf;
			inflater.next_out_index = 0;
			inflater.avail_out = buf.length;
			if (inflater.inflate(JZlib.Z_SYNC_FLUSH) != JZlib.Z_OK)
				throw new IOException("zlib: " + inflater.msg);
		} while (inflater.avail_in > 0 || inflater.avail_out == 0);
		zrleStarted = true;
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		// A 4-byte length prefixes the compressed data.
		new DataOutputStream(r).writeInt(c.length);
		r.write(c);
		return r.toByteArray();
	}
}
