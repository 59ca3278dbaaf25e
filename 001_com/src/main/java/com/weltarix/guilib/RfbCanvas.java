package com.weltarix.guilib;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;
import com.weltarix.guilib.util.InvisibleCursor;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The desktop of an RFB session (RFC 6143): decodes FramebufferUpdate rectangles into a memory
 * image (RGB) and paints it at the scaling factor, with the server's cursor drawn over it as a
 * soft cursor. Pixels arrive in the pixel format held by the RfbProto's fields.
 */
public class RfbCanvas extends Canvas {

	private static final long serialVersionUID = 1L;

	static final int EncodingRaw = 0, EncodingCopyRect = 1, EncodingRRE = 2,
			EncodingCoRRE = 4, EncodingHextile = 5, EncodingZlib = 6,
			EncodingTight = 7, EncodingZRLE = 16, EncodingXCursor = -240,
			EncodingRichCursor = -239, EncodingPointerPos = -232,
			EncodingLastRect = -224, EncodingNewFBSize = -223;

	// Hextile subencoding bits
	static final int HextileRaw = 1, HextileBackgroundSpecified = 2,
			HextileForegroundSpecified = 4, HextileAnySubrects = 8,
			HextileSubrectsColoured = 16;

	// Tight compression types (high four bits of the compression-control byte) and filters
	static final int TightFill = 8, TightJpeg = 9, TightExplicitFilter = 4;
	static final int TightFilterCopy = 0, TightFilterPalette = 1,
			TightFilterGradient = 2;
	static final int TightMinToCompress = 12;

	protected RfbProto rfb;

	/** Inflaters of the Zlib, ZRLE and the four Tight streams; null until first needed. */
	protected ZStream zlibInflater, zrleInflater;
	protected ZStream[] tightInflaters = new ZStream[4];

	private BufferedImage memImage;
	private Graphics memGraphics;
	private int[] pixels; // memImage's data
	private int stride; // memImage's width

	private int bytesPixel;
	private int scalingFactor = 100;
	private int scaledWidth, scaledHeight;
	private int scaleCursor;
	private boolean ignoreCursorUpdates, inputEnabled;
	private int deferScreenUpdates, deferCursorUpdates;

	/** The soft cursor as drawn (scaled when scaleCursor is not 0), its hotspot and size likewise. */
	protected Image softCursor;
	/** Pointer position in framebuffer coordinates; negative while not known. */
	protected int cursorX = -1, cursorY = -1;
	protected int hotX, hotY, cursorWidth, cursorHeight;
	// the cursor shape as the server sent it (ARGB, transparent where the mask is clear)
	private int[] cursorPixels;
	private int cursorW, cursorH, cursorHotX, cursorHotY;

	// the pixel format of the rectangle being decoded, taken from rfb
	private int fmtBytes, tpixBytes, cpixBytes;
	private boolean fmtBigEndian, cpixHigh;
	private int redMax, greenMax, blueMax, redShift, greenShift, blueShift;
	private int[] redTab, greenTab, blueTab;

	private byte[] buf = new byte[1024];
	private int[] rgbBuf = new int[1024];
	private byte[] inflated = new byte[4096];

	public RfbCanvas(RfbProto rfb, int width, int height) throws IOException {
		this.rfb = rfb;
		bytesPixel = rfb.bitsPerPixel / 8;
		scaledWidth = rfb.framebufferWidth;
		scaledHeight = rfb.framebufferHeight;
		setSize(width, height);
	}

	public RfbProto getRfb() {
		return rfb;
	}

	//
	// Pixel format and framebuffer size
	//

	/** Takes the proto's current pixel format and reallocates the framebuffer. */
	public void setPixelFormat() throws IOException {
		setBytesPixel(rfb.bitsPerPixel / 8);
		updateFramebufferSize();
	}

	public void setBytesPixel(int bytesPixel) {
		this.bytesPixel = bytesPixel;
	}

	public int getBytesPixel() {
		return bytesPixel;
	}

	/** Sizes the framebuffer and the component to the proto's framebufferWidth/Height. */
	public void updateFramebufferSize() {
		onUpdateFramebufferSize(rfb.framebufferWidth, rfb.framebufferHeight);
		setSize(scaledWidth, scaledHeight);
		updateSize();
		repaint();
	}

	/**
	 * (Re)allocates the memory image at w x h, keeping what it showed. The scaled size follows
	 * the proto's framebuffer size.
	 */
	protected void onUpdateFramebufferSize(int w, int h) {
		scaledWidth = rfb.framebufferWidth * scalingFactor / 100;
		scaledHeight = rfb.framebufferHeight * scalingFactor / 100;
		if (w <= 0 || h <= 0 || memImage != null && memImage.getWidth() == w
				&& memImage.getHeight() == h)
			return;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		if (memImage != null) {
			synchronized (memImage) {
				g.drawImage(memImage, 0, 0, null);
			}
			memGraphics.dispose();
		}
		memImage = img;
		memGraphics = g;
		pixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
		stride = w;
	}

	/** Hook after a size change: the viewers fit their frame or page to the new size. */
	protected void updateSize() {
	}

	public Image getMemImage() {
		return memImage;
	}

	public Graphics getMemGraphics() {
		return memGraphics;
	}

	//
	// Settings
	//

	public int getScalingFactor() {
		return scalingFactor;
	}

	/** Sets the scale in percent; the scaled size and the soft cursor follow. */
	public void setScalingFactor(int factor) {
		scalingFactor = factor;
		scaledWidth = rfb.framebufferWidth * factor / 100;
		scaledHeight = rfb.framebufferHeight * factor / 100;
		createSoftCursor();
	}

	public int getScaledWidth() {
		return scaledWidth;
	}

	public void setScaledWidth(int w) {
		scaledWidth = w;
	}

	public int getScaledHeight() {
		return scaledHeight;
	}

	public void setScaledHeight(int h) {
		scaledHeight = h;
	}

	public void setScaleCursor(int scaleCursor) {
		this.scaleCursor = scaleCursor;
		createSoftCursor();
	}

	/** When set, cursor shapes from the server are read and dropped. */
	public void setIgnoreCursorUpdates(boolean ignore) {
		ignoreCursorUpdates = ignore;
		if (ignore)
			softCursorFree();
	}

	/** Repaints of updated areas happen within this many ms. */
	public void setDeferScreenUpdates(int ms) {
		deferScreenUpdates = ms;
	}

	/** Repaints of soft-cursor moves happen within this many ms. */
	public void setDeferCursorUpdates(int ms) {
		deferCursorUpdates = ms;
	}

	public boolean isInputEnabled() {
		return inputEnabled;
	}

	public void setInputEnabled(boolean enabled) {
		inputEnabled = enabled;
	}

	//
	// Painting
	//

	@Override
	public void update(Graphics g) {
		paint(g);
	}

	@Override
	public void paint(Graphics g) {
		BufferedImage img = memImage;
		if (img == null)
			return;
		synchronized (img) {
			if (scalingFactor == 100)
				g.drawImage(img, 0, 0, null);
			else
				paintScaledFrameBuffer(g);
		}
		Image cursor = softCursor;
		if (cursor != null && cursorX >= 0 && cursorY >= 0)
			g.drawImage(cursor, cursorX * scalingFactor / 100 - hotX, cursorY
					* scalingFactor / 100 - hotY, null);
	}

	/** Draws the framebuffer at the scaling factor. */
	public void paintScaledFrameBuffer(Graphics g) {
		if (g instanceof Graphics2D)
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(memImage, 0, 0, scaledWidth, scaledHeight, 0, 0,
				rfb.framebufferWidth, rfb.framebufferHeight, null);
	}

	/** A copy of the whole of original scaled to width x height, smoothly. */
	public BufferedImage resize(BufferedImage original, int width, int height) {
		BufferedImage img = new BufferedImage(Math.max(width, 1), Math.max(height, 1),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(original, 0, 0, width, height, null);
		g.dispose();
		return img;
	}

	/** Repaints the framebuffer area x, y, w, h (framebuffer coordinates) on the canvas. */
	private void repaintArea(long tm, int x, int y, int w, int h) {
		int s = scalingFactor;
		int x0 = x * s / 100, y0 = y * s / 100;
		int x1 = ((x + w) * s + 99) / 100, y1 = ((y + h) * s + 99) / 100;
		repaint(tm, x0, y0, x1 - x0, y1 - y0);
	}

	//
	// Soft cursor
	//

	/**
	 * Builds the soft cursor image from the last cursor shape, scaled when scaleCursor is not 0, and
	 * hides the local cursor over the canvas while input is enabled and a soft cursor is shown.
	 */
	public synchronized void createSoftCursor() {
		repaintCursor();
		if (cursorPixels == null) {
			softCursor = null;
		} else {
			BufferedImage img = new BufferedImage(cursorW, cursorH,
					BufferedImage.TYPE_INT_ARGB);
			img.setRGB(0, 0, cursorW, cursorH, cursorPixels, 0, cursorW);
			int s = scaleCursor != 0 ? scalingFactor : 100;
			hotX = cursorHotX * s / 100;
			hotY = cursorHotY * s / 100;
			cursorWidth = Math.max(1, cursorW * s / 100);
			cursorHeight = Math.max(1, cursorH * s / 100);
			if (s != 100) {
				BufferedImage scaled = new BufferedImage(cursorWidth, cursorHeight,
						BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = scaled.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(img, 0, 0, cursorWidth, cursorHeight, null);
				g.dispose();
				img = scaled;
			}
			softCursor = img;
		}
		if (!GraphicsEnvironment.isHeadless())
			setCursor(inputEnabled && softCursor != null ? InvisibleCursor.getCursor()
					: null);
		repaintCursor();
	}

	/** Drops the soft cursor. */
	public synchronized void softCursorFree() {
		repaintCursor();
		softCursor = null;
		cursorPixels = null;
		if (!GraphicsEnvironment.isHeadless())
			setCursor(null);
	}

	/** Moves the soft cursor to x, y (framebuffer coordinates). */
	public synchronized void softCursorMove(int x, int y) {
		repaintCursor();
		cursorX = x;
		cursorY = y;
		repaintCursor();
	}

	private void repaintCursor() {
		if (softCursor != null && cursorX >= 0 && cursorY >= 0)
			repaint(deferCursorUpdates, cursorX * scalingFactor / 100 - hotX,
					cursorY * scalingFactor / 100 - hotY, cursorWidth, cursorHeight);
	}

	//
	// Protocol
	//

	/**
	 * Reads server messages until the stream fails: requests the whole screen once, then an
	 * incremental update after each update.
	 */
	public void processNormalProtocol() throws Exception {
		writeUpdateRequest(false);
		while (true) {
			int msgType = rfb.readServerMessageType();
			switch (msgType) {
			case 0: // FramebufferUpdate
				rfb.readFramebufferUpdate();
				handleFramebufferUpdate();
				writeUpdateRequest(true);
				break;
			case 1: // SetColourMapEntries: true colour is used, the entries are skipped
				DataInputStream in = rfb.getIs();
				in.readUnsignedByte();
				in.readUnsignedShort();
				in.readFully(new byte[in.readUnsignedShort() * 6]);
				break;
			case 2: // Bell
				Toolkit.getDefaultToolkit().beep();
				break;
			case 3: // ServerCutText
				rfb.readServerCutText();
				break;
			default:
				throw new IOException("Unknown RFB message type " + msgType);
			}
		}
	}

	private void writeUpdateRequest(boolean incremental) throws IOException {
		synchronized (rfb) {
			rfb.writeFramebufferUpdateRequest(0, 0, rfb.framebufferWidth,
					rfb.framebufferHeight, incremental);
			rfb.notify();
		}
	}

	/**
	 * Reads the rectangles of one FramebufferUpdate whose header rfb.readFramebufferUpdate()
	 * read, decodes them into the memory image and repaints what they changed.
	 * 
	 * @return true when the update moved the pointer or resized the framebuffer, things the next
	 *         update request should not be held back for
	 */
	public boolean handleFramebufferUpdate() throws IOException {
		DataInputStream in = rfb.getIs();
		boolean urgent = false;
		for (int i = 0; i < rfb.updateNRects; i++) {
			int x = in.readUnsignedShort();
			int y = in.readUnsignedShort();
			int w = in.readUnsignedShort();
			int h = in.readUnsignedShort();
			int encoding = in.readInt();

			if (encoding == EncodingLastRect)
				break;
			switch (encoding) {
			case EncodingNewFBSize:
				rfb.framebufferWidth = w;
				rfb.framebufferHeight = h;
				updateFramebufferSize();
				urgent = true;
				continue;
			case EncodingXCursor:
			case EncodingRichCursor:
				handleCursorShape(in, encoding, x, y, w, h);
				continue;
			case EncodingPointerPos:
				softCursorMove(x, y);
				urgent = true;
				continue;
			}

			takePixelFormat();
			switch (encoding) {
			case EncodingRaw:
				handleRawRect(in, x, y, w, h);
				break;
			case EncodingCopyRect:
				handleCopyRect(in, x, y, w, h);
				break;
			case EncodingRRE:
			case EncodingCoRRE:
				handleRRERect(in, x, y, w, h, encoding == EncodingCoRRE);
				break;
			case EncodingHextile:
				handleHextileRect(in, x, y, w, h);
				break;
			case EncodingZlib:
				handleZlibRect(in, x, y, w, h);
				break;
			case EncodingTight:
				handleTightRect(in, x, y, w, h);
				break;
			case EncodingZRLE:
				handleZRLERect(in, x, y, w, h);
				break;
			default:
				throw new IOException("Unknown RFB rectangle encoding " + encoding);
			}
			repaintArea(deferScreenUpdates, x, y, w, h);
		}
		return urgent;
	}

	//
	// Pixel conversion
	//

	/** Takes the pixel format from rfb and derives the Tight and ZRLE pixel sizes. */
	private void takePixelFormat() {
		RfbProto r = rfb;
		int bytes = Math.max(1, r.bitsPerPixel / 8);
		if (redTab == null || r.redMax != redMax || r.greenMax != greenMax
				|| r.blueMax != blueMax) {
			redTab = scaleTable(r.redMax);
			greenTab = scaleTable(r.greenMax);
			blueTab = scaleTable(r.blueMax);
		}
		fmtBytes = bytes;
		fmtBigEndian = r.bigEndian;
		redMax = r.redMax;
		greenMax = r.greenMax;
		blueMax = r.blueMax;
		redShift = r.redShift;
		greenShift = r.greenShift;
		blueShift = r.blueShift;

		// Tight: 32-bit pixels of depth 24 with 8-bit components come as 3 bytes R, G, B
		tpixBytes = bytes == 4 && r.depth == 24 && r.trueColour && redMax == 255
				&& greenMax == 255 && blueMax == 255 ? 3 : bytes;
		// ZRLE: 32-bit pixels whose colour bits sit in the low or high three bytes come as those
		// three bytes
		long mask = ((long) redMax << redShift) | ((long) greenMax << greenShift)
				| ((long) blueMax << blueShift);
		cpixBytes = bytes;
		cpixHigh = false;
		if (bytes == 4 && r.trueColour && r.depth <= 24) {
			if ((mask & 0xff000000L) == 0)
				cpixBytes = 3;
			else if ((mask & 0xffL) == 0) {
				cpixBytes = 3;
				cpixHigh = true;
			}
		}
	}

	private static int[] scaleTable(int max) {
		int[] t = new int[max + 1];
		for (int v = 0; v <= max; v++)
			t[v] = max == 0 ? 0 : (v * 255 + max / 2) / max;
		return t;
	}

	private int toRGB(int p) {
		return redTab[(p >>> redShift) & redMax] << 16
				| greenTab[(p >>> greenShift) & greenMax] << 8
				| blueTab[(p >>> blueShift) & blueMax];
	}

	/** Reads an n-byte pixel value (n is 1 to 4, or 3 for a CPIXEL) in the format's byte order. */
	private int pixelValue(byte[] b, int off, int n) {
		int p = 0;
		if (fmtBigEndian) {
			for (int i = 0; i < n; i++)
				p = p << 8 | (b[off + i] & 0xff);
		} else {
			for (int i = n - 1; i >= 0; i--)
				p = p << 8 | (b[off + i] & 0xff);
		}
		return p;
	}

	/** Converts count PIXELs of b into RGB values of dst. */
	private void convertPixels(byte[] b, int off, int count, int[] dst, int dstOff) {
		int n = fmtBytes;
		for (int i = 0; i < count; i++, off += n)
			dst[dstOff + i] = toRGB(pixelValue(b, off, n));
	}

	/** Converts count TPIXELs (Tight) of b into RGB values of dst. */
	private void convertTPixels(byte[] b, int off, int count, int[] dst, int dstOff) {
		if (tpixBytes != 3) {
			convertPixels(b, off, count, dst, dstOff);
			return;
		}
		for (int i = 0; i < count; i++, off += 3)
			dst[dstOff + i] = (b[off] & 0xff) << 16 | (b[off + 1] & 0xff) << 8
					| (b[off + 2] & 0xff);
	}

	/** Converts count CPIXELs (ZRLE) of b into RGB values of dst. */
	private void convertCPixels(byte[] b, int off, int count, int[] dst, int dstOff) {
		if (cpixBytes != 3) {
			convertPixels(b, off, count, dst, dstOff);
			return;
		}
		for (int i = 0; i < count; i++, off += 3) {
			int p = pixelValue(b, off, 3);
			dst[dstOff + i] = toRGB(cpixHigh ? p << 8 : p);
		}
	}

	private int readPixel(DataInputStream in) throws IOException {
		in.readFully(buf, 0, fmtBytes);
		return toRGB(pixelValue(buf, 0, fmtBytes));
	}

	private byte[] bytes(int n) {
		if (buf.length < n)
			buf = new byte[n];
		return buf;
	}

	private int[] rgb(int n) {
		if (rgbBuf.length < n)
			rgbBuf = new int[n];
		return rgbBuf;
	}

	//
	// Framebuffer writes (clipped to the framebuffer)
	//

	private void putRect(int x, int y, int w, int h, int[] src, int off, int scan) {
		int x1 = Math.min(x + w, rfb.framebufferWidth), y1 = Math.min(y + h,
				rfb.framebufferHeight);
		if (pixels == null || x1 <= x || y1 <= y)
			return;
		synchronized (memImage) {
			for (int row = y; row < y1; row++)
				System.arraycopy(src, off + (row - y) * scan, pixels, row * stride + x,
						x1 - x);
		}
	}

	private void fillRect(int x, int y, int w, int h, int rgb) {
		int x1 = Math.min(x + w, rfb.framebufferWidth), y1 = Math.min(y + h,
				rfb.framebufferHeight);
		if (pixels == null || x1 <= x || y1 <= y)
			return;
		synchronized (memImage) {
			for (int row = y; row < y1; row++)
				java.util.Arrays.fill(pixels, row * stride + x, row * stride + x1, rgb);
		}
	}

	//
	// Decoders
	//

	/** w*h pixels in the current pixel format (the RfbProto fields) into the framebuffer. */
	protected void handleRawRect(DataInputStream in, int x, int y, int w, int h)
			throws IOException {
		takePixelFormat();
		int rowBytes = w * fmtBytes;
		byte[] b = bytes(rowBytes);
		int[] row = rgb(w);
		for (int j = 0; j < h; j++) {
			in.readFully(b, 0, rowBytes);
			convertPixels(b, 0, w, row, 0);
			putRect(x, y + j, w, 1, row, 0, w);
		}
	}

	private void handleCopyRect(DataInputStream in, int x, int y, int w, int h)
			throws IOException {
		int sx = in.readUnsignedShort();
		int sy = in.readUnsignedShort();
		w = Math.min(w, Math.min(rfb.framebufferWidth - sx, rfb.framebufferWidth - x));
		h = Math.min(h, Math.min(rfb.framebufferHeight - sy, rfb.framebufferHeight - y));
		if (pixels == null || w <= 0 || h <= 0)
			return;
		int[] copy = rgb(w * h);
		synchronized (memImage) {
			for (int j = 0; j < h; j++)
				System.arraycopy(pixels, (sy + j) * stride + sx, copy, j * w, w);
		}
		putRect(x, y, w, h, copy, 0, w);
	}

	private void handleRRERect(DataInputStream in, int x, int y, int w, int h,
			boolean compact) throws IOException {
		int n = in.readInt();
		fillRect(x, y, w, h, readPixel(in));
		for (int i = 0; i < n; i++) {
			int rgb = readPixel(in);
			if (compact)
				fillRect(x + in.readUnsignedByte(), y + in.readUnsignedByte(),
						in.readUnsignedByte(), in.readUnsignedByte(), rgb);
			else
				fillRect(x + in.readUnsignedShort(), y + in.readUnsignedShort(),
						in.readUnsignedShort(), in.readUnsignedShort(), rgb);
		}
	}

	private void handleHextileRect(DataInputStream in, int x, int y, int w, int h)
			throws IOException {
		int bg = 0, fg = 0;
		int[] tile = new int[256];
		for (int ty = y; ty < y + h; ty += 16) {
			int th = Math.min(16, y + h - ty);
			for (int tx = x; tx < x + w; tx += 16) {
				int tw = Math.min(16, x + w - tx);
				int mask = in.readUnsignedByte();
				if ((mask & HextileRaw) != 0) {
					byte[] b = bytes(tw * th * fmtBytes);
					in.readFully(b, 0, tw * th * fmtBytes);
					convertPixels(b, 0, tw * th, tile, 0);
					putRect(tx, ty, tw, th, tile, 0, tw);
					continue;
				}
				if ((mask & HextileBackgroundSpecified) != 0)
					bg = readPixel(in);
				if ((mask & HextileForegroundSpecified) != 0)
					fg = readPixel(in);
				java.util.Arrays.fill(tile, 0, tw * th, bg);
				if ((mask & HextileAnySubrects) != 0) {
					int n = in.readUnsignedByte();
					for (int i = 0; i < n; i++) {
						int rgb = (mask & HextileSubrectsColoured) != 0 ? readPixel(in) : fg;
						int xy = in.readUnsignedByte(), wh = in.readUnsignedByte();
						int sx = xy >> 4, sy = xy & 15;
						int sw = Math.min((wh >> 4) + 1, tw - sx), sh = Math.min((wh & 15) + 1,
								th - sy);
						for (int r = sy; r < sy + sh; r++)
							for (int c = sx; c < sx + sw; c++)
								tile[r * tw + c] = rgb;
					}
				}
				putRect(tx, ty, tw, th, tile, 0, tw);
			}
		}
	}

	private void handleZlibRect(DataInputStream in, int x, int y, int w, int h)
			throws IOException {
		byte[] src = new byte[in.readInt()];
		in.readFully(src);
		if (zlibInflater == null)
			zlibInflater = newInflater();
		inflate(zlibInflater, src, src.length, w * h * fmtBytes);
		int[] rgb = rgb(w * h);
		convertPixels(inflated, 0, w * h, rgb, 0);
		putRect(x, y, w, h, rgb, 0, w);
	}

	private void handleTightRect(DataInputStream in, int x, int y, int w, int h)
			throws IOException {
		int ctl = in.readUnsignedByte();
		for (int i = 0; i < 4; i++) {
			if ((ctl & (1 << i)) != 0 && tightInflaters[i] != null) {
				tightInflaters[i].inflateEnd();
				tightInflaters[i] = null;
			}
		}
		int type = ctl >> 4;
		if (type == TightFill) {
			byte[] b = bytes(tpixBytes);
			in.readFully(b, 0, tpixBytes);
			int[] c = new int[1];
			convertTPixels(b, 0, 1, c, 0);
			fillRect(x, y, w, h, c[0]);
			return;
		}
		if (type == TightJpeg) {
			byte[] jpeg = new byte[readCompactLength(in)];
			in.readFully(jpeg);
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
			if (img == null)
				throw new IOException("Tight: unreadable JPEG data");
			int[] rgb = rgb(w * h);
			img.getRGB(0, 0, w, h, rgb, 0, w);
			putRect(x, y, w, h, rgb, 0, w);
			return;
		}
		if (type > TightJpeg)
			throw new IOException("Tight: bad compression type " + type);

		// basic compression: bits 4-5 the zlib stream, bit 6 an explicit filter
		int stream = type & 3;
		int filter = (type & TightExplicitFilter) != 0 ? in.readUnsignedByte()
				: TightFilterCopy;
		int[] palette = null;
		int dataSize;
		if (filter == TightFilterPalette) {
			int nColors = in.readUnsignedByte() + 1;
			byte[] b = bytes(nColors * tpixBytes);
			in.readFully(b, 0, nColors * tpixBytes);
			palette = new int[nColors];
			convertTPixels(b, 0, nColors, palette, 0);
			dataSize = nColors == 2 ? (w + 7) / 8 * h : w * h;
		} else if (filter == TightFilterCopy || filter == TightFilterGradient) {
			dataSize = w * h * tpixBytes;
		} else {
			throw new IOException("Tight: bad filter id " + filter);
		}

		byte[] data;
		if (dataSize < TightMinToCompress) {
			data = new byte[dataSize];
			in.readFully(data);
		} else {
			byte[] src = new byte[readCompactLength(in)];
			in.readFully(src);
			if (tightInflaters[stream] == null)
				tightInflaters[stream] = newInflater();
			inflate(tightInflaters[stream], src, src.length, dataSize);
			data = inflated;
		}

		int[] rgb = rgb(w * h);
		if (palette != null) {
			if (palette.length == 2) {
				int rowBytes = (w + 7) / 8;
				for (int j = 0; j < h; j++)
					for (int i = 0; i < w; i++)
						rgb[j * w + i] = palette[(data[j * rowBytes + i / 8] >> (7 - i % 8)) & 1];
			} else {
				for (int i = 0; i < w * h; i++)
					rgb[i] = palette[data[i] & 0xff];
			}
		} else if (filter == TightFilterGradient) {
			gradient(data, w, h, rgb);
		} else {
			convertTPixels(data, 0, w * h, rgb, 0);
		}
		putRect(x, y, w, h, rgb, 0, w);
	}

	/**
	 * Undoes Tight's gradient filter: each colour component was sent as its difference from
	 * left + above - above-left (clamped to the component's range; 0 outside the rectangle).
	 */
	private void gradient(byte[] data, int w, int h, int[] rgb) {
		boolean tight24 = tpixBytes == 3;
		int[] max = tight24 ? new int[] { 255, 255, 255 } : new int[] { redMax,
				greenMax, blueMax };
		int[] shift = tight24 ? new int[] { 16, 8, 0 } : new int[] { redShift,
				greenShift, blueShift };
		int[] prev = new int[(w + 1) * 3], cur = new int[(w + 1) * 3];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int off = (j * w + i) * tpixBytes;
				int p = tight24 ? (data[off] & 0xff) << 16 | (data[off + 1] & 0xff) << 8
						| (data[off + 2] & 0xff) : pixelValue(data, off, tpixBytes);
				int value = 0;
				for (int c = 0; c < 3; c++) {
					int pred = cur[i * 3 + c] + prev[(i + 1) * 3 + c] - prev[i * 3 + c];
					pred = Math.max(0, Math.min(max[c], pred));
					int v = (pred + ((p >>> shift[c]) & max[c])) & max[c];
					cur[(i + 1) * 3 + c] = v;
					value |= v << shift[c];
				}
				rgb[j * w + i] = tight24 ? value : toRGB(value);
			}
			int[] t = prev;
			prev = cur;
			cur = t;
		}
	}

	private static int readCompactLength(DataInputStream in) throws IOException {
		int b = in.readUnsignedByte();
		int len = b & 0x7f;
		if ((b & 0x80) != 0) {
			b = in.readUnsignedByte();
			len |= (b & 0x7f) << 7;
			if ((b & 0x80) != 0)
				len |= in.readUnsignedByte() << 14;
		}
		return len;
	}

	private void handleZRLERect(DataInputStream in, int x, int y, int w, int h)
			throws IOException {
		byte[] src = new byte[in.readInt()];
		in.readFully(src);
		if (zrleInflater == null)
			zrleInflater = newInflater();
		int len = inflate(zrleInflater, src, src.length, -1);
		DataInputStream z = new DataInputStream(new ByteArrayInputStream(inflated, 0, len));
		int cp = cpixBytes;
		int[] tile = new int[64 * 64];
		int[] palette = new int[128];
		byte[] b = new byte[64 * 64 * 4];
		for (int ty = y; ty < y + h; ty += 64) {
			int th = Math.min(64, y + h - ty);
			for (int tx = x; tx < x + w; tx += 64) {
				int tw = Math.min(64, x + w - tx);
				int n = tw * th;
				int sub = z.readUnsignedByte();
				int paletteSize = sub & 127;
				if (paletteSize > 0) {
					z.readFully(b, 0, paletteSize * cp);
					convertCPixels(b, 0, paletteSize, palette, 0);
				}
				if (sub == 0) { // raw
					z.readFully(b, 0, n * cp);
					convertCPixels(b, 0, n, tile, 0);
				} else if (sub == 1) { // solid
					fillRect(tx, ty, tw, th, palette[0]);
					continue;
				} else if (sub <= 16) { // packed palette
					int bits = sub == 2 ? 1 : sub <= 4 ? 2 : 4;
					for (int j = 0; j < th; j++) {
						int byteVal = 0, left = 0;
						for (int i = 0; i < tw; i++) {
							if (left == 0) {
								byteVal = z.readUnsignedByte();
								left = 8;
							}
							left -= bits;
							tile[j * tw + i] = palette[(byteVal >> left) & ((1 << bits) - 1)];
						}
					}
				} else if (sub == 128 || sub >= 130) { // plain or palette RLE
					int i = 0;
					while (i < n) {
						int rgb, run = 1;
						if (sub == 128) {
							z.readFully(b, 0, cp);
							int[] c = new int[1];
							convertCPixels(b, 0, 1, c, 0);
							rgb = c[0];
							run = readRunLength(z);
						} else {
							int index = z.readUnsignedByte();
							rgb = palette[index & 127];
							if ((index & 128) != 0)
								run = readRunLength(z);
						}
						if (i + run > n)
							throw new IOException("ZRLE: run past the tile");
						java.util.Arrays.fill(tile, i, i + run, rgb);
						i += run;
					}
				} else {
					throw new IOException("ZRLE: bad subencoding " + sub);
				}
				putRect(tx, ty, tw, th, tile, 0, tw);
			}
		}
	}

	private static int readRunLength(DataInputStream z) throws IOException {
		int run = 1, b;
		do {
			b = z.readUnsignedByte();
			run += b;
		} while (b == 255);
		return run;
	}

	//
	// zlib
	//

	private static ZStream newInflater() throws IOException {
		ZStream zs = new ZStream();
		if (zs.inflateInit() != JZlib.Z_OK)
			throw new IOException("zlib: " + zs.msg);
		return zs;
	}

	/**
	 * Inflates len bytes of src on zs into inflated: exactly expected bytes, or when expected is
	 * -1 all that the input gives. Returns the count.
	 */
	private int inflate(ZStream zs, byte[] src, int len, int expected) throws IOException {
		if (expected > inflated.length)
			inflated = new byte[expected];
		zs.next_in = src;
		zs.next_in_index = 0;
		zs.avail_in = len;
		int n = 0;
		while (expected < 0 || n < expected) {
			if (n == inflated.length)
				inflated = java.util.Arrays.copyOf(inflated, n * 2);
			zs.next_out = inflated;
			zs.next_out_index = n;
			zs.avail_out = (expected < 0 ? inflated.length : expected) - n;
			int r = zs.inflate(JZlib.Z_SYNC_FLUSH);
			if (r != JZlib.Z_OK && r != JZlib.Z_STREAM_END && r != JZlib.Z_BUF_ERROR)
				throw new IOException("zlib: " + zs.msg);
			boolean progress = zs.next_out_index > n;
			n = zs.next_out_index;
			if (zs.avail_out > 0 && (zs.avail_in == 0 || !progress))
				break;
		}
		if (expected >= 0 && n < expected)
			throw new IOException("zlib: data ends early");
		return n;
	}

	//
	// Cursor shapes
	//

	private void handleCursorShape(DataInputStream in, int encoding, int x, int y, int w,
			int h) throws IOException {
		int maskBytes = (w + 7) / 8 * h;
		int[] shape = new int[w * h];
		if (w * h > 0) {
			if (encoding == EncodingXCursor) {
				byte[] colours = new byte[6];
				in.readFully(colours);
				int fg = (colours[0] & 0xff) << 16 | (colours[1] & 0xff) << 8
						| (colours[2] & 0xff);
				int bg = (colours[3] & 0xff) << 16 | (colours[4] & 0xff) << 8
						| (colours[5] & 0xff);
				byte[] bitmap = new byte[maskBytes];
				in.readFully(bitmap);
				for (int i = 0; i < w * h; i++)
					shape[i] = bit(bitmap, w, i) ? fg : bg;
			} else {
				takePixelFormat();
				byte[] b = new byte[w * h * fmtBytes];
				in.readFully(b);
				convertPixels(b, 0, w * h, shape, 0);
			}
			byte[] mask = new byte[maskBytes];
			in.readFully(mask);
			for (int i = 0; i < w * h; i++)
				shape[i] = bit(mask, w, i) ? 0xff000000 | shape[i] : 0;
		}
		if (ignoreCursorUpdates)
			return;

		synchronized (this) {
			repaintCursor();
			cursorPixels = w * h > 0 ? shape : null;
			cursorW = w;
			cursorH = h;
			cursorHotX = x;
			cursorHotY = y;
			createSoftCursor();
		}
	}

	/** Bit of pixel i in a bitmap of rows of (w + 7) / 8 bytes, most significant bit first. */
	private static boolean bit(byte[] bitmap, int w, int i) {
		int row = i / w, col = i % w;
		return (bitmap[row * ((w + 7) / 8) + col / 8] & (0x80 >> (col % 8))) != 0;
	}
}
