package com.weltarix.guilib;

import com.jcraft.jzlib.ZStream;

import java.awt.Color;
import java.awt.Graphics;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The canvas of a recording: decodes one recorded server message at a time, follows the recorded
 * input through two hooks, and loads contexts (the whole screen and the decoders' zlib streams at
 * a point of the recording).
 */
public class SRfbCanvas extends RfbCanvas {

	/** 0: normal; 1: fast-forward, decoding without painting. */
	private int workMode = 0;

	public SRfbCanvas(SRfbProto rfb, int width, int height) throws IOException {
		super(rfb, width, height);
		setPixelFormat();
	}

	@Override
	public SRfbProto getRfb() {
		return (SRfbProto) super.getRfb();
	}

	public void setWorkMode(int mode) {
		workMode = mode;
	}

	/**
	 * Every repaint() comes here; fast-forward paints nothing.
	 */
	@Override
	public void repaint(long tm, int x, int y, int width, int height) {
		if (workMode != 1)
			super.repaint(tm, x, y, width, height);
	}

	/**
	 * Processes the server message of the current packet (type 2).
	 */
	@Override
	public void processNormalProtocol() throws Exception {
		processNormalProtocol(getRfb().readServerMessageType());
	}

	protected void processNormalProtocol(int msgType) throws Exception {
		if (msgType == 0) { // FramebufferUpdate
			getRfb().readFramebufferUpdate();
			handleFramebufferUpdate();
		}
		// SetColourMapEntries, Bell and ServerCutText change nothing on a replayed screen: the
		// rest of their packet is read past.
		getRfb().in.skipPacket();
	}

	/**
	 * A recorded PointerEvent has been read into the proto's fields.
	 */
	protected void onReadPointerEvent(SRfbProto rfb) {
	}

	/**
	 * A recorded KeyEvent has been read into the proto's fields.
	 */
	protected void onReadKeyEvent(SRfbProto rfb) {
	}

	/**
	 * Loads the answer to a Seek or Seek2 command, read straight off the underlying stream after
	 * what is left of the current packet: a context packet (true) or the end-of-block marker of a
	 * disabled seeker (false, the packet stamp left at -2).
	 */
	public boolean loadContext() throws Exception {
		SRfbInputStream in = getRfb().in;
		in.skipPacket();
		DataInputStream d = new DataInputStream(in.getUnderlying());
		int type = d.readByte();
		int len = SRfbInputStream.readInt24(d);
		int stamp = d.readInt();
		if (type != 5) {
			in.setHeader(type, 0, stamp);
			return false;
		}
		in.setHeader(type, len, stamp);
		loadContext(getRfb().getIn());
		return true;
	}

	/**
	 * Loads a context body: pixel format, size, the pixels (as a Raw rectangle) and the saved
	 * zlib streams (id 0 Zlib, 1 to 4 Tight 0 to 3, 5 ZRLE); streams not saved start afresh.
	 */
	public void loadContext(InputStream is) throws Exception {
		DataInputStream d = (is instanceof DataInputStream) ? (DataInputStream) is : new DataInputStream(is);
		SRfbProto rfb = getRfb();
		String oldFormat = pixelFormat(rfb);
		rfb.readPixelFormat(d);
		int w = d.readUnsignedShort();
		int h = d.readUnsignedShort();
		if (getMemImage() == null || !oldFormat.equals(pixelFormat(rfb)) || w != rfb.framebufferWidth
				|| h != rfb.framebufferHeight) {
			rfb.framebufferWidth = w;
			rfb.framebufferHeight = h;
			setPixelFormat();
		}
		handleRawRect(d, 0, 0, w, h);

		endInflaters();
		int n = d.readUnsignedByte();
		for (int i = 0; i < n; i++) {
			int id = d.readUnsignedByte();
			byte[] state = new byte[d.readInt()];
			d.readFully(state);
			ZStream z = new ZStream();
			z.inflateInit();
			z.restoreState(new ByteArrayInputStream(state));
			if (id == 0)
				zlibInflater = z;
			else if (id >= 1 && id <= 4)
				tightInflaters[id - 1] = z;
			else if (id == 5)
				zrleInflater = z;
		}
	}

	private static String pixelFormat(RfbProto r) {
		return r.bitsPerPixel + "/" + r.depth + "/" + r.bigEndian + "/" + r.trueColour + "/" + r.redMax + "/"
				+ r.greenMax + "/" + r.blueMax + "/" + r.redShift + "/" + r.greenShift + "/" + r.blueShift;
	}

	private void endInflaters() {
		if (zlibInflater != null)
			zlibInflater.inflateEnd();
		if (zrleInflater != null)
			zrleInflater.inflateEnd();
		zlibInflater = null;
		zrleInflater = null;
		for (int i = 0; i < tightInflaters.length; i++) {
			if (tightInflaters[i] != null)
				tightInflaters[i].inflateEnd();
			tightInflaters[i] = null;
		}
	}

	/**
	 * Back to the start of the recording, after the session header packets were read again: the
	 * pixel format and size of ServerInit, a black screen, fresh decoders.
	 */
	public void reset() throws Exception {
		endInflaters();
		setPixelFormat();
		Graphics g = getMemGraphics();
		if (g != null) {
			synchronized (getMemImage()) {
				g.setColor(Color.black);
				g.fillRect(0, 0, getRfb().framebufferWidth, getRfb().framebufferHeight);
			}
		}
		repaint();
	}
}
