/*
 * Part of the stand-in for the viewer's gateway (see Gateway): writes a session as a recording,
 * NAME, NAME.idx and NAME.ctx (the project's SRFB format). It keeps the framebuffer from the Raw and
 * CopyRect rectangles relayed, the only ones the gateway lets through, so the contexts hold no
 * zlib streams.
 */
package stubs.gateway;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Recorder
{
	/** ms per index block */
	static final int INTERVAL = 5000;

	final DataOutputStream rfb;
	final RandomAccessFile idx, ctx;
	final long start;
	long rfbPos, ctxPos;
	boolean dirty = true, closed;
	int block, last;
	/** pixel format (as in SetPixelFormat), bytes a pixel, big endian; the screen's pixels */
	byte[] pf;
	int bpp, width, height;
	boolean be;
	int[] fb;

	Recorder(File f, String[] info, byte[] version, byte[] serverInit) throws IOException
	{
		start = System.currentTimeMillis();
		rfb = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
		rfb.writeBytes("SRFB 001.000");
		rfbPos = 12;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeLong(start);
		for (String s : info) {
			byte[] u = s.getBytes(StandardCharsets.UTF_8);
			d.writeShort(u.length);
			d.write(u);
		}
		write(1, b.toByteArray(), 0);
		write(1, version, 0);
		write(1, serverInit, 0);
		idx = open(f + ".idx", "SRFB.IDX");
		idx.writeInt(0);
		idx.writeInt(INTERVAL);
		ctx = open(f + ".ctx", "SRFB.CON");
		format(Arrays.copyOfRange(serverInit, 4, 20));
		resize(u16(serverInit, 0), u16(serverInit, 2));
	}

	static RandomAccessFile open(String name, String tag) throws IOException
	{
		RandomAccessFile r = new RandomAccessFile(name, "rw");
		r.setLength(0);
		r.writeBytes(tag);
		r.write(1);
		r.write(0);
		return r;
	}

	void write(int type, byte[] body, int stamp) throws IOException
	{
		rfb.writeInt(type << 24 | body.length & 0xFFFFFF);
		rfb.writeInt(stamp);
		rfb.write(body);
		rfbPos += 8 + body.length;
	}

	/** One message (type 2 from the server, 3 from the client), after the index entries it opens. */
	synchronized void packet(int type, byte[] b)
	{
		if (closed)
			return;
		try {
			int stamp = (int)(System.currentTimeMillis() - start);
			if (block * INTERVAL <= stamp) {
				for (; block * INTERVAL <= stamp; block++) {
					if (dirty) {
						ctxPos = ctx.getFilePointer();
						ctx.write(context(stamp));
						dirty = false;
					}
					idx.writeLong(rfbPos);
					idx.writeLong(ctxPos);
				}
				rfb.flush();
				maxStamp();
			}
			write(type, b, stamp);
			last = stamp;
			dirty = true;
			if (type == 3 && b[0] == 0)
				format(Arrays.copyOfRange(b, 4, 20));
			if (type == 2 && b[0] == 0)
				update(new DataInputStream(new ByteArrayInputStream(b, 1, b.length - 1)), null, bpp, this);
		} catch (IOException e) {
			Gateway.log("recording: " + e);
			close();
		}
	}

	void maxStamp() throws IOException
	{
		long end = idx.getFilePointer();
		idx.seek(10);
		idx.writeInt(last);
		idx.seek(end);
	}

	synchronized void close()
	{
		if (closed)
			return;
		closed = true;
		try {
			rfb.close();
			maxStamp();
			idx.close();
			ctx.close();
		} catch (IOException e) {
			Gateway.log("recording: " + e);
		}
	}

	/** A type-5 packet: pixel format, width, height, the pixels as in a Raw rectangle, no streams. */
	byte[] context(int stamp)
	{
		ByteBuffer c = ByteBuffer.allocate(8 + 20 + width * height * bpp + 1);
		c.putInt(5 << 24 | c.capacity() - 8).putInt(stamp).put(pf).putShort((short)width).putShort((short)height);
		for (int v : fb)
			for (int i = 0; i < bpp; i++)
				c.put((byte)(v >>> 8 * (be ? bpp - 1 - i : i)));
		return c.put((byte)0).array();
	}

	/** A new pixel format: the pixels kept are converted to it. */
	void format(byte[] p)
	{
		for (int i = 0; fb != null && i < fb.length; i++) {
			int n = 0;
			for (int c = 0; c < 3; c++) {
				int max = u16(pf, 4 + 2 * c), nmax = u16(p, 4 + 2 * c);
				int x = max == 0 ? 0 : (((fb[i] >>> (pf[10 + c] & 0xFF)) & max) * 255 + max / 2) / max;
				n |= (x * nmax + 127) / 255 << (p[10 + c] & 0xFF);
			}
			fb[i] = n;
		}
		pf = p;
		bpp = (p[0] & 0xFF) / 8;
		be = p[2] != 0;
	}

	void resize(int w, int h)
	{
		width = w;
		height = h;
		fb = new int[w * h];
	}

	void raw(int x, int y, int w, int h, byte[] b)
	{
		for (int j = 0, o = 0; j < h; j++)
			for (int i = 0; i < w; i++, o += bpp) {
				int v = 0;
				for (int k = 0; k < bpp; k++)
					v |= (b[o + k] & 0xFF) << 8 * (be ? bpp - 1 - k : k);
				if (x + i < width && y + j < height)
					fb[(y + j) * width + x + i] = v;
			}
	}

	void copyRect(int x, int y, int w, int h, int sx, int sy)
	{
		int[] t = new int[w * h];
		for (int j = 0; j < h; j++)
			System.arraycopy(fb, (sy + j) * width + sx, t, j * w, w);
		for (int j = 0; j < h; j++)
			System.arraycopy(t, j * w, fb, (y + j) * width + x, w);
	}

	/**
	 * The rest of a FramebufferUpdate from in, copied to out (or, out null, drawn into fb): Raw,
	 * CopyRect, RichCursor, XCursor, PointerPos, LastRect, NewFBSize.
	 */
	static void update(DataInputStream in, DataOutputStream out, int bpp, Recorder fb) throws IOException
	{
		if (out == null)
			out = new DataOutputStream(OutputStream.nullOutputStream());
		out.write(in.readUnsignedByte());
		int n = in.readUnsignedShort();
		out.writeShort(n);
		for (int i = 0; i < n; i++) {
			byte[] r = RfbSession.read(in, 12);
			out.write(r);
			int x = u16(r, 0), y = u16(r, 2), w = u16(r, 4), h = u16(r, 6), enc = ByteBuffer.wrap(r, 8, 4).getInt();
			int len;
			switch (enc) {
			case 0: len = w * h * bpp; break;
			case 1: len = 4; break;
			case -239: len = w * h * bpp + (w + 7) / 8 * h; break;
			case -240: len = w * h > 0 ? 6 + (w + 7) / 8 * h * 2 : 0; break;
			case -232: case -223: len = 0; break;
			case -224: return;
			default: throw new IOException("encoding " + enc + " in an update");
			}
			byte[] b = RfbSession.read(in, len);
			out.write(b);
			if (fb != null && enc == 0)
				fb.raw(x, y, w, h, b);
			else if (fb != null && enc == 1)
				fb.copyRect(x, y, w, h, u16(b, 0), u16(b, 2));
			else if (fb != null && enc == -223)
				fb.resize(w, h);
		}
	}

	static int u16(byte[] b, int o)
	{
		return (b[o] & 0xFF) << 8 | b[o + 1] & 0xFF;
	}
}
