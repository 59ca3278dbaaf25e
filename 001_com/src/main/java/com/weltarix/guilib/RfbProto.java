package com.weltarix.guilib;

import com.weltarix.guilib.util.DesCipher;
import com.weltarix.guilib.util.KeyConverter;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The client side of the RFB protocol (RFC 6143), versions 3.3, 3.7 and 3.8, with the Tight
 * security type (16) of the TightVNC protocol extensions. Framebuffer update rectangles are read
 * off getIs() by the canvas; this class reads the update header only.
 */
public class RfbProto {

	// security types and Tight capability codes
	static final int SecTypeInvalid = 0, SecTypeNone = 1, SecTypeVncAuth = 2, SecTypeTight = 16;
	static final int NoTunneling = 0;
	static final int AuthNone = 1, AuthVNC = 2;

	// client-to-server message types
	static final int SetPixelFormat = 0, SetEncodings = 2, FramebufferUpdateRequest = 3,
			KeyboardEvent = 4, PointerEvent = 5, ClientCutText = 6;

	protected DataInputStream is;
	protected OutputStream os;

	private CountingInputStream counter;

	int serverMajor, serverMinor;
	int clientMajor, clientMinor;

	/** the Tight security type was chosen: ServerInit carries the interaction capabilities */
	boolean protocolTightVNC;
	/** Tight capabilities this client knows: code, vendor, signature */
	String[][] tunnelCaps, authCaps;

	boolean inNormalProtocol = false;

	// the pixel format of what the server sends (ServerInit's, then the last SetPixelFormat's)
	public int bitsPerPixel, depth;
	public boolean bigEndian, trueColour;
	public int redMax, greenMax, blueMax, redShift, greenShift, blueShift;

	public int framebufferWidth, framebufferHeight;
	public String desktopName;

	/** the rectangle count of the FramebufferUpdate whose header was read last */
	public int updateNRects;

	/** key and pointer events gathered before they are sent in one write */
	protected byte[] eventBuf = new byte[72];
	protected int eventBufLen = 0;

	/** the button mask of the last pointer event put in eventBuf */
	int pointerMask = 0;

	/** character encoding of the cut text in both directions */
	String clipEncode = "ISO-8859-1";

	public RfbProto() {
	}

	/**
	 * Sets the streams of the connection. Reads go through a counter that measures the
	 * framebuffer update traffic (kbitsPerSecond).
	 */
	public void Initialize(DataInputStream is, OutputStream os) {
		counter = new CountingInputStream(is);
		this.is = new DataInputStream(counter);
		this.os = os;
	}

	public DataInputStream getIs() {
		return is;
	}

	public OutputStream getOs() {
		return os;
	}

	//
	// Version exchange
	//

	/**
	 * Reads the server's ProtocolVersion ("RFB xxx.yyy\n") and picks the client's version: 3.8
	 * for 3.8 and above, 3.7 for 3.7, 3.3 for anything else from 3.3 on.
	 */
	public void readVersionMsg() throws IOException {
		byte[] b = new byte[12];
		is.readFully(b);
		String s = new String(b, StandardCharsets.ISO_8859_1);
		if (!s.matches("RFB \\d{3}\\.\\d{3}\n"))
			throw new IOException("Host is not an RFB server");
		serverMajor = Integer.parseInt(s.substring(4, 7));
		serverMinor = Integer.parseInt(s.substring(8, 11));
		if (serverMajor < 3 || (serverMajor == 3 && serverMinor < 3))
			throw new IOException("RFB server does not support protocol version 3.3 or later");
		clientMajor = 3;
		if (serverMajor > 3 || serverMinor >= 8)
			clientMinor = 8;
		else if (serverMinor == 7)
			clientMinor = 7;
		else
			clientMinor = 3;
		protocolTightVNC = false;
	}

	public void writeVersionMsg() throws IOException {
		os.write(String.format("RFB %03d.%03d\n", clientMajor, clientMinor)
				.getBytes(StandardCharsets.ISO_8859_1));
		os.flush();
	}

	public int getServerMajor() {
		return serverMajor;
	}

	public int getServerMinor() {
		return serverMinor;
	}

	public int getClientMajor() {
		return clientMajor;
	}

	public int getClientMinor() {
		return clientMinor;
	}

	//
	// Security
	//

	/**
	 * Reads the server's security types and chooses one: Tight (16) when listed, else the first
	 * of the server's list that is None (1) or VNC authentication (2); in 3.3 the server
	 * decides. A refusal throws an IOException with the server's reason as its message.
	 */
	public int negotiateSecurity() throws IOException {
		int secType;
		if (clientMinor >= 7) {
			int n = is.readUnsignedByte();
			if (n == 0)
				throw new IOException(readReason());
			byte[] types = new byte[n];
			is.readFully(types);
			secType = SecTypeInvalid;
			for (byte t : types) {
				if (t == SecTypeTight) {
					secType = t;
					break;
				}
				if (secType == SecTypeInvalid && (t == SecTypeNone || t == SecTypeVncAuth))
					secType = t;
			}
			if (secType == SecTypeInvalid)
				throw new IOException("No supported security type offered by the server");
			os.write(secType);
			os.flush();
		} else {
			secType = is.readInt();
			if (secType == SecTypeInvalid)
				throw new IOException(readReason());
			if (secType != SecTypeNone && secType != SecTypeVncAuth)
				throw new IOException("Unknown security type " + secType);
		}
		protocolTightVNC = secType == SecTypeTight;
		return secType;
	}

	/** Sets up the Tight capabilities this client knows (tunnelling and authentication). */
	public void initCapabilities() {
		tunnelCaps = new String[][] { { "" + NoTunneling, "TGHT", "NOTUNNEL" } };
		authCaps = new String[][] { { "" + AuthNone, "STDV", "NOAUTH__" },
				{ "" + AuthVNC, "STDV", "VNCAUTH_" } };
	}

	/**
	 * Tight security: reads the server's tunnelling capabilities and, when it lists any,
	 * answers with "no tunnelling".
	 */
	public void setupTunneling() throws IOException {
		int n = is.readInt();
		if (n != 0) {
			if (findCapability(readCapabilities(n), tunnelCaps) < 0)
				System.err.println("The server does not list \"no tunnelling\"; asking for it anyway");
			writeInt(NoTunneling);
		}
	}

	/**
	 * Tight security: reads the server's authentication capabilities and chooses the first it
	 * lists of None (1) and VNC authentication (2); with an empty list, None. Returns the
	 * choice.
	 */
	public int negotiateAuthenticationTight() throws IOException {
		int n = is.readInt();
		if (n == 0)
			return AuthNone;
		int code = findCapability(readCapabilities(n), authCaps);
		if (code < 0)
			throw new IOException("No suitable authentication scheme on the server");
		writeInt(code);
		return code;
	}

	/** After security type None (or Tight's None): the SecurityResult, sent from 3.8 on. */
	public void authenticateNone() throws IOException {
		if (clientMinor >= 8)
			readSecurityResult("No authentication");
	}

	/**
	 * VNC authentication: the 16-byte challenge encrypted with DES, the key being the first 8
	 * bytes of the password (zero padded) with the bits of each byte reversed.
	 */
	public void authenticateVNC(String pw) throws IOException {
		byte[] challenge = new byte[16];
		is.readFully(challenge);
		byte[] key = new byte[8];
		byte[] p = (pw == null ? "" : pw).getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(p, 0, key, 0, Math.min(p.length, 8));
		for (int i = 0; i < 8; i++)
			key[i] = (byte) (Integer.reverse(key[i] & 0xFF) >>> 24);
		DesCipher des = new DesCipher(key);
		des.encrypt(challenge, 0, challenge, 0);
		des.encrypt(challenge, 8, challenge, 8);
		os.write(challenge);
		os.flush();
		readSecurityResult("VNC authentication");
	}

	void readSecurityResult(String authType) throws IOException {
		int result = is.readInt();
		if (result == 0) {
			System.out.println(authType + ": success");
			return;
		}
		if (clientMinor >= 8)
			throw new IOException(readReason());
		throw new IOException(result == 2 ? authType + ": too many tries"
				: authType + ": failed");
	}

	/** A reason string: its length (U32), then its bytes. */
	String readReason() throws IOException {
		int len = is.readInt();
		byte[] b = new byte[len];
		is.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	private byte[][] readCapabilities(int n) throws IOException {
		byte[][] caps = new byte[n][16];
		for (int i = 0; i < n; i++)
			is.readFully(caps[i]);
		return caps;
	}

	/** The code of the first of the server's capabilities that matches a known one, or -1. */
	private static int findCapability(byte[][] caps, String[][] known) {
		for (byte[] c : caps) {
			int code = ((c[0] & 0xFF) << 24) | ((c[1] & 0xFF) << 16) | ((c[2] & 0xFF) << 8)
					| (c[3] & 0xFF);
			String vendor = new String(c, 4, 4, StandardCharsets.ISO_8859_1);
			String sig = new String(c, 8, 8, StandardCharsets.ISO_8859_1);
			for (String[] k : known)
				if (Integer.parseInt(k[0]) == code && k[1].equals(vendor) && k[2].equals(sig))
					return code;
		}
		return -1;
	}

	//
	// Initialisation
	//

	public void writeClientInit(boolean sharedFlag) throws IOException {
		os.write(sharedFlag ? 1 : 0);
		os.flush();
	}

	/**
	 * Reads ServerInit: the framebuffer size, the pixel format and the desktop name (and, after
	 * the Tight security type, its interaction capabilities). The normal protocol starts here.
	 */
	public void readServerInit() throws IOException {
		framebufferWidth = is.readUnsignedShort();
		framebufferHeight = is.readUnsignedShort();
		readPixelFormat(is);
		int nameLength = is.readInt();
		byte[] name = new byte[nameLength];
		is.readFully(name);
		desktopName = new String(name, StandardCharsets.UTF_8);

		if (protocolTightVNC) {
			int nServerMessages = is.readUnsignedShort();
			int nClientMessages = is.readUnsignedShort();
			int nEncodings = is.readUnsignedShort();
			is.readUnsignedShort(); // padding
			readCapabilities(nServerMessages + nClientMessages + nEncodings);
		}
		inNormalProtocol = true;
	}

	/**
	 * The 16-byte pixel format of ServerInit, of SetPixelFormat (recorded) and of a context into
	 * the fields.
	 */
	void readPixelFormat(DataInputStream d) throws IOException {
		bitsPerPixel = d.readUnsignedByte();
		depth = d.readUnsignedByte();
		bigEndian = d.readUnsignedByte() != 0;
		trueColour = d.readUnsignedByte() != 0;
		redMax = d.readUnsignedShort();
		greenMax = d.readUnsignedShort();
		blueMax = d.readUnsignedShort();
		redShift = d.readUnsignedByte();
		greenShift = d.readUnsignedByte();
		blueShift = d.readUnsignedByte();
		d.readFully(new byte[3]);
	}

	public String getDesktopName() {
		return desktopName;
	}

	public int getFramebufferWidth() {
		return framebufferWidth;
	}

	public int getFramebufferHeight() {
		return framebufferHeight;
	}

	public boolean isInNormalProtocol() {
		return inNormalProtocol;
	}

	//
	// Client-to-server messages
	//

	/** SetPixelFormat; what the server sends from now on is read in this format. */
	public void writeSetPixelFormat(int bitsPerPixel, int depth, boolean bigEndian,
			boolean trueColour, int redMax, int greenMax, int blueMax, int redShift,
			int greenShift, int blueShift) throws IOException {
		byte[] b = new byte[20];
		b[0] = (byte) SetPixelFormat;
		b[4] = (byte) bitsPerPixel;
		b[5] = (byte) depth;
		b[6] = (byte) (bigEndian ? 1 : 0);
		b[7] = (byte) (trueColour ? 1 : 0);
		putShort(b, 8, redMax);
		putShort(b, 10, greenMax);
		putShort(b, 12, blueMax);
		b[14] = (byte) redShift;
		b[15] = (byte) greenShift;
		b[16] = (byte) blueShift;
		os.write(b);
		os.flush();

		this.bitsPerPixel = bitsPerPixel;
		this.depth = depth;
		this.bigEndian = bigEndian;
		this.trueColour = trueColour;
		this.redMax = redMax;
		this.greenMax = greenMax;
		this.blueMax = blueMax;
		this.redShift = redShift;
		this.greenShift = greenShift;
		this.blueShift = blueShift;
	}

	/** SetEncodings with the first len entries of encs. */
	public void writeSetEncodings(int[] encs, int len) throws IOException {
		byte[] b = new byte[4 + 4 * len];
		b[0] = (byte) SetEncodings;
		putShort(b, 2, len);
		for (int i = 0; i < len; i++)
			putInt(b, 4 + 4 * i, encs[i]);
		os.write(b);
		os.flush();
	}

	public void writeFramebufferUpdateRequest(int x, int y, int w, int h, boolean incremental)
			throws IOException {
		byte[] b = new byte[10];
		b[0] = (byte) FramebufferUpdateRequest;
		b[1] = (byte) (incremental ? 1 : 0);
		putShort(b, 2, x);
		putShort(b, 4, y);
		putShort(b, 6, w);
		putShort(b, 8, h);
		os.write(b);
		os.flush();
	}

	/** Puts a KeyEvent message in eventBuf (sends nothing). */
	protected void writeKeyEvent(int keysym, boolean down) {
		ensureEventBuf(8);
		byte[] b = eventBuf;
		int i = eventBufLen;
		b[i] = (byte) KeyboardEvent;
		b[i + 1] = (byte) (down ? 1 : 0);
		b[i + 2] = 0;
		b[i + 3] = 0;
		putInt(b, i + 4, keysym);
		eventBufLen += 8;
	}

	/** Puts a PointerEvent message with the current button mask in eventBuf (sends nothing). */
	protected void writePointerEvent(int x, int y) {
		ensureEventBuf(6);
		byte[] b = eventBuf;
		int i = eventBufLen;
		b[i] = (byte) PointerEvent;
		b[i + 1] = (byte) pointerMask;
		putShort(b, i + 2, x);
		putShort(b, i + 4, y);
		eventBufLen += 6;
	}

	/**
	 * Sends the key of a pressed or released key event (its X keysym; keys without one are
	 * dropped).
	 */
	public void writeKeyEvent(KeyEvent ev) throws IOException {
		int id = ev.getID();
		if (id != KeyEvent.KEY_PRESSED && id != KeyEvent.KEY_RELEASED)
			return;
		int keysym = KeyConverter.getKeySym(ev);
		if (keysym == 0xFFFFFF)
			return;
		eventBufLen = 0;
		writeKeyEvent(keysym, id == KeyEvent.KEY_PRESSED);
		flushEventBuf();
	}

	/**
	 * Sends a pointer event for a mouse event: buttons 1 to 3 are left, middle and right (middle
	 * and right swapped when reverseButtons2And3 is set). A wheel rotation is sent as a press and
	 * a release of button 4 (up, rotation &lt; 0) or 5 (down) per step.
	 */
	public void writePointerEvent(MouseEvent evt, int wheelRotation, boolean reverseButtons2And3)
			throws IOException {
		int modifiers = evt.getModifiersEx();
		int mask2 = reverseButtons2And3 ? 4 : 2;
		int mask3 = reverseButtons2And3 ? 2 : 4;
		int buttons = 0;
		if ((modifiers & InputEvent.BUTTON1_DOWN_MASK) != 0)
			buttons |= 1;
		if ((modifiers & InputEvent.BUTTON2_DOWN_MASK) != 0)
			buttons |= mask2;
		if ((modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0)
			buttons |= mask3;

		int x = Math.max(0, Math.min(evt.getX(), framebufferWidth - 1));
		int y = Math.max(0, Math.min(evt.getY(), framebufferHeight - 1));

		eventBufLen = 0;
		if (wheelRotation != 0) {
			int wheelMask = wheelRotation < 0 ? 8 : 16;
			for (int i = Math.abs(wheelRotation); i > 0; i--) {
				pointerMask = buttons | wheelMask;
				writePointerEvent(x, y);
				pointerMask = buttons;
				writePointerEvent(x, y);
			}
		} else {
			pointerMask = buttons;
			writePointerEvent(x, y);
		}
		flushEventBuf();
	}

	/** The button mask of the last pointer event. */
	public int getPointerMask() {
		return pointerMask;
	}

	private void flushEventBuf() throws IOException {
		if (eventBufLen > 0) {
			os.write(eventBuf, 0, eventBufLen);
			os.flush();
		}
		eventBufLen = 0;
	}

	private void ensureEventBuf(int n) {
		if (eventBufLen + n > eventBuf.length)
			eventBuf = Arrays.copyOf(eventBuf, Math.max(eventBuf.length * 2, eventBufLen + n));
	}

	/** The encoding (a charset name) of the cut text in both directions; null keeps it. */
	public void setClipEncode(String encode) {
		if (encode != null)
			clipEncode = encode;
	}

	/** ClientCutText with text in the cut text encoding. */
	public void writeClientCutText(String text) throws IOException {
		byte[] b = text.getBytes(clipEncode);
		writeClientCutText(b, b.length);
	}

	/** ClientCutText with the first len bytes of text. */
	public void writeClientCutText(byte[] text, int len) throws IOException {
		byte[] b = new byte[8 + len];
		b[0] = (byte) ClientCutText;
		putInt(b, 4, len);
		System.arraycopy(text, 0, b, 8, len);
		os.write(b);
		os.flush();
	}

	//
	// Server-to-client messages
	//

	/** The type of the next server message. */
	public int readServerMessageType() throws IOException {
		counter.counting = false; // the update read before has been handled
		return is.readUnsignedByte();
	}

	/**
	 * The rest of a FramebufferUpdate header: padding and the rectangle count (updateNRects).
	 * Reading the update's rectangles counts towards kbitsPerSecond.
	 */
	public void readFramebufferUpdate() throws IOException {
		is.readByte();
		updateNRects = is.readUnsignedShort();
		counter.counting = true;
	}

	/** The rest of a ServerCutText message: its text, read in the cut text encoding. */
	public String readServerCutText() throws IOException {
		is.readFully(new byte[3]);
		int len = is.readInt();
		byte[] text = new byte[len];
		is.readFully(text);
		return new String(text, clipEncode);
	}

	/**
	 * The throughput of the framebuffer updates so far in kbit/s: their bytes over the time
	 * spent reading them (0 before any).
	 */
	public long kbitsPerSecond() {
		if (counter == null || counter.nanos == 0)
			return 0;
		return (long) (counter.bytes * 8 * 1e6 / counter.nanos);
	}

	//
	// helpers
	//

	private void writeInt(int v) throws IOException {
		byte[] b = new byte[4];
		putInt(b, 0, v);
		os.write(b);
		os.flush();
	}

	private static void putShort(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	/** Counts the bytes read, and the time spent reading them, while counting is on. */
	private static class CountingInputStream extends FilterInputStream {
		volatile boolean counting;
		long bytes, nanos;

		CountingInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			if (!counting)
				return in.read();
			long t = System.nanoTime();
			int c = in.read();
			nanos += System.nanoTime() - t;
			if (c >= 0)
				bytes++;
			return c;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (!counting)
				return in.read(b, off, len);
			long t = System.nanoTime();
			int n = in.read(b, off, len);
			nanos += System.nanoTime() - t;
			if (n > 0)
				bytes += n;
			return n;
		}
	}
}
