/*
 * Each test runs a scripted server lambda on its own thread, behind a free loopback port, and
 * drives RfbProto from the test thread against it. The script asserts the exact bytes the client
 * sends and writes the server's side. Failures on the server thread are stored and rethrown by
 * finishServer. finishServer runs after each test and also at the start of each connect, so a
 * second connection within one test first checks the previous script. The pointer test needs no
 * socket and reads the client's bytes from a buffer.
 */
package com.weltarix.guilib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Canvas;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;

/**
 * RfbProto against a scripted RFB server on a localhost socket.
 */
public class RfbProtoTest {

	/**
	 * Receives the server's ends of the accepted socket.
	 */
	interface Script {
		void run(DataInputStream in, DataOutputStream out) throws Exception;
	}

	private ServerSocket ss;
	private Socket sock;
	private Thread server;
	/**
	 * Volatile so the test thread sees an error set on the server thread.
	 */
	private volatile Throwable serverError;

	/** Starts the server script on a thread and returns a client connected to it. */
	private RfbProto connect(Script script) throws Throwable {
		finishServer();
		// Port 0 picks any free port; the backlog of 1 and the loopback address keep the server to
		// this one local client.
		ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server = new Thread(() -> {
			try (Socket s = ss.accept()) {
				// Try-with-resources closes the server's socket when the script returns, which
				// ends the client's input stream.
				script.run(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
			} catch (Throwable e) {
				serverError = e;
			}
		});
		server.start();
		sock = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
		// A client read that waits for bytes the script never sends fails after 5 seconds instead
		// of hanging the test.
		sock.setSoTimeout(5000);
		RfbProto rfb = new RfbProto();
		rfb.Initialize(new DataInputStream(sock.getInputStream()), sock.getOutputStream());
		return rfb;
	}

	@After
	public void finishServer() throws Throwable {
		// Waits at most 5 seconds for the script before closing both sockets.
		if (server != null)
			server.join(5000);
		if (sock != null)
			sock.close();
		if (ss != null)
			ss.close();
		server = null;
		if (serverError != null)
			throw serverError;
	}

	static void expect(DataInputStream in, String text) throws IOException {
		// ISO-8859-1 maps each character to one byte, which fits the ASCII protocol strings.
		expect(in, text.getBytes(StandardCharsets.ISO_8859_1));
	}

	static void expect(DataInputStream in, byte[] bytes) throws IOException {
		byte[] got = new byte[bytes.length];
		in.readFully(got);
		assertArrayEquals(bytes, got);
	}

	/**
	 * Truncates each int to a byte, so unsigned values like 0xFF can be written directly.
	 */
	static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	/** ServerInit: 32-bit little-endian true colour, red at 16. */
	static void serverInit(DataOutputStream out, int w, int h, String name) throws IOException {
		out.writeShort(w);
		out.writeShort(h);
		// Pixel format: 32 bits per pixel, depth 24, little-endian, true colour, red/green/blue
		// max 255 as two-byte values, shifts 16, 8, 0, and three padding bytes; the name's length
		// and UTF-8 bytes follow.
		out.write(bytes(32, 24, 0, 1, 0, 255, 0, 255, 0, 255, 16, 8, 0, 0, 0, 0));
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		out.writeInt(n.length);
		out.write(n);
		out.flush();
	}

	/**
	 * A Tight capability is a four-byte code, a four-character vendor and an eight-character
	 * signature.
	 */
	static void capability(DataOutputStream out, int code, String vendor, String signature) throws IOException {
		out.writeInt(code);
		out.write((vendor + signature).getBytes(StandardCharsets.ISO_8859_1));
	}

	/** 3.3, no authentication, then the normal protocol's messages both ways. */
	@Test
	public void handshake33NoAuthAndNormalProtocol() throws Throwable {
		RfbProto rfb = connect((in, out) -> {
			out.write("RFB 003.003\n".getBytes());
			expect(in, "RFB 003.003\n");
			// In 3.3 the server sends the security type as a four-byte int instead of a list.
			out.writeInt(1); // the server decides: None, no SecurityResult in 3.3
			assertEquals(1, in.read()); // shared
			serverInit(out, 640, 480, "桌面 desk");

			// SetPixelFormat: type 0, three padding bytes, then 16 bits, depth 16, little-endian,
			// true colour, maxes 31, 63, 31 as shorts, shifts 11, 5, 0, and three padding bytes.
			expect(in, bytes(0, 0, 0, 0, 16, 16, 0, 1, 0, 31, 0, 63, 0, 31, 11, 5, 0, 0, 0, 0));
			// SetEncodings: type 2, a padding byte, count 2, then 16 and -239, the latter as
			// 0xFFFFFF11; the 7 in the array is not sent.
			expect(in, bytes(2, 0, 0, 2, 0, 0, 0, 16, 0xFF, 0xFF, 0xFF, 0x11));
			// FramebufferUpdateRequest: type 3, incremental 1, x 0, y 0, width 0x0280 = 640,
			// height 0x01E0 = 480.
			expect(in, bytes(3, 1, 0, 0, 0, 0, 2, 0x80, 1, 0xE0));
			byte[] cut = "中文".getBytes(StandardCharsets.UTF_8);
			// ClientCutText: type 6, three padding bytes and a four-byte length, with the text in
			// UTF-8 as set by setClipEncode; the two characters give 6 bytes.
			expect(in, bytes(6, 0, 0, 0, 0, 0, 0, cut.length));
			expect(in, cut);

			// 0x012C = 300; no rectangles follow, since the test reads only the header's count.
			out.write(bytes(0, 0, 1, 0x2C)); // FramebufferUpdate of 300 rectangles (header only)
			byte[] text = "剪贴".getBytes(StandardCharsets.UTF_8);
			// ServerCutText: type 3, three padding bytes, a four-byte length and the text.
			out.write(bytes(3, 0, 0, 0, 0, 0, 0, text.length));
			out.write(text);
			out.flush();
		});
		rfb.readVersionMsg();
		rfb.writeVersionMsg();
		assertEquals(3, rfb.getClientMinor());
		assertEquals(1, rfb.negotiateSecurity());
		rfb.authenticateNone();
		assertTrue(!rfb.isInNormalProtocol());
		rfb.writeClientInit(true);
		rfb.readServerInit();
		assertTrue(rfb.isInNormalProtocol());
		assertEquals("桌面 desk", rfb.getDesktopName());
		assertEquals(640, rfb.getFramebufferWidth());
		assertEquals(480, rfb.getFramebufferHeight());
		assertEquals(32, rfb.bitsPerPixel);
		assertEquals(16, rfb.redShift);

		rfb.writeSetPixelFormat(16, 16, false, true, 31, 63, 31, 11, 5, 0);
		// what the server sends is now read in the format asked for
		assertEquals(16, rfb.bitsPerPixel);
		assertEquals(63, rfb.greenMax);
		assertEquals(11, rfb.redShift);
		// The count of 2 sends only the first two encodings, as the server's check shows.
		rfb.writeSetEncodings(new int[] { 16, -239, 7 }, 2);
		rfb.writeFramebufferUpdateRequest(0, 0, 640, 480, true);
		rfb.setClipEncode("UTF-8");
		rfb.writeClientCutText("中文");

		assertEquals(0, rfb.readServerMessageType());
		rfb.readFramebufferUpdate();
		assertEquals(300, rfb.updateNRects);
		assertEquals(3, rfb.readServerMessageType());
		assertEquals("剪贴", rfb.readServerCutText());
	}

	/** 3.8, VNC authentication chosen from the server's list; the response checked with JCE DES. */
	@Test
	public void handshake38VncAuth() throws Throwable {
		byte[] challenge = new byte[16];
		// A fixed challenge keeps the expected response reproducible.
		for (int i = 0; i < 16; i++)
			challenge[i] = (byte) (i * 37 + 5);
		// the key is the password's first 8 bytes, each byte's bits reversed
		byte[] key = "verysecr".getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < 8; i++)
			key[i] = (byte) (Integer.reverse(key[i]) >>> 24);
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		// The expected answer is the 16-byte challenge encrypted as two DES blocks in ECB mode.
		byte[] response = des.doFinal(challenge);

		RfbProto rfb = connect((in, out) -> {
			out.write("RFB 003.008\n".getBytes());
			expect(in, "RFB 003.008\n");
			// A 3.8 list: count 3, then types 5, 2 and 1; the client answers 2, passing over the
			// unknown 5.
			out.write(bytes(3, 5, 2, 1)); // RA2 (unknown), VNC authentication, None
			out.flush();
			assertEquals(2, in.read());
			out.write(challenge);
			out.flush();
			expect(in, response);
			// SecurityResult 0 means success.
			out.writeInt(0);
			assertEquals(0, in.read()); // not shared
			serverInit(out, 800, 600, "x");
		});
		rfb.readVersionMsg();
		assertEquals(8, rfb.getServerMinor());
		rfb.writeVersionMsg();
		assertEquals(2, rfb.negotiateSecurity());
		// The password is longer than 8 bytes, yet the response matches a key made from its first
		// 8 only.
		rfb.authenticateVNC("verysecretpw");
		rfb.writeClientInit(false);
		rfb.readServerInit();
		assertEquals(800, rfb.getFramebufferWidth());
	}

	/**
	 * The Tight security type: "no tunnelling" asked for, None picked from the authentication
	 * list, and the interaction capabilities after ServerInit read past.
	 */
	@Test
	public void handshakeTightSecurity() throws Throwable {
		RfbProto rfb = connect((in, out) -> {
			out.write("RFB 003.007\n".getBytes());
			expect(in, "RFB 003.007\n");
			// Count 2, then types 2 and 16; the client answers 16.
			out.write(bytes(2, 2, 16)); // Tight is chosen when offered
			out.flush();
			assertEquals(16, in.read());
			// One tunnel type is offered, and the client replies 0 to ask for none.
			out.writeInt(1);
			capability(out, 0, "TGHT", "NOTUNNEL");
			out.flush();
			assertEquals(0, in.readInt());
			// Two authentication capabilities; the client answers code 1, the None entry, and
			// passes over 130.
			out.writeInt(2);
			capability(out, 130, "TGHT", "XTRNAUTH");
			capability(out, 1, "STDV", "NOAUTH__");
			out.flush();
			assertEquals(1, in.readInt());
			// 3.7: no SecurityResult after None
			assertEquals(1, in.read());
			serverInit(out, 320, 200, "tight");
			// Counts of the interaction capabilities: 1 server message, 1 client message and 2
			// encodings, then two padding bytes, so the four capabilities below follow.
			out.write(bytes(0, 1, 0, 1, 0, 2, 0, 0));
			capability(out, 150, "TGHT", "CUS_EOCU");
			capability(out, 150, "TGHT", "CUS_ENCU");
			capability(out, 7, "TGHT", "TIGHT___");
			capability(out, -223, "TGHT", "NEWFBSIZ");
			// A Bell after the capabilities shows the client read exactly past all four.
			out.write(bytes(2)); // Bell
			out.flush();
		});
		rfb.readVersionMsg();
		rfb.writeVersionMsg();
		assertEquals(16, rfb.negotiateSecurity());
		rfb.initCapabilities();
		rfb.setupTunneling();
		assertEquals(1, rfb.negotiateAuthenticationTight());
		rfb.authenticateNone();
		rfb.writeClientInit(true);
		rfb.readServerInit();
		assertEquals("tight", rfb.getDesktopName());
		assertEquals(2, rfb.readServerMessageType());
	}

	/** A server's refusal, before and after authentication: its reason is the message. */
	@Test
	public void refusalReasonBecomesMessage() throws Throwable {
		RfbProto rfb = connect((in, out) -> {
			out.write("RFB 003.008\n".getBytes());
			expect(in, "RFB 003.008\n");
			// An empty security list in 3.8 means refusal, followed by a reason string with a
			// four-byte length.
			out.write(0);
			byte[] reason = "Too many security failures".getBytes();
			out.writeInt(reason.length);
			out.write(reason);
			out.flush();
		});
		rfb.readVersionMsg();
		rfb.writeVersionMsg();
		try {
			rfb.negotiateSecurity();
			fail();
		} catch (IOException e) {
			assertEquals("Too many security failures", e.getMessage());
		}

		// connect first finishes the previous script, so its failures surface here.
		rfb = connect((in, out) -> {
			out.write("RFB 003.008\n".getBytes());
			expect(in, "RFB 003.008\n");
			// One type, None; in 3.8 a SecurityResult follows even for None, and 1 means failure,
			// with a reason after it.
			out.write(bytes(1, 1));
			out.flush();
			assertEquals(1, in.read());
			out.writeInt(1);
			byte[] reason = "Access denied".getBytes();
			out.writeInt(reason.length);
			out.write(reason);
			out.flush();
		});
		rfb.readVersionMsg();
		rfb.writeVersionMsg();
		rfb.negotiateSecurity();
		try {
			rfb.authenticateNone();
			fail();
		} catch (IOException e) {
			assertEquals("Access denied", e.getMessage());
		}
	}

	/**
	 * Wheel steps as press and release of button 4 (up) or 5 (down) with the held buttons, the
	 * right button as button 2 when 2 and 3 are swapped.
	 */
	@Test
	public void pointerEventBytes() throws Throwable {
		RfbProto rfb = new RfbProto();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// Nothing is read here; only the written bytes are checked.
		rfb.Initialize(new DataInputStream(new java.io.ByteArrayInputStream(new byte[0])), sent);
		rfb.framebufferWidth = 100;
		rfb.framebufferHeight = 100;
		Canvas c = new Canvas();

		// BUTTON3_DOWN_MASK held at x 10, y 300, wheel rotation 2.
		rfb.writePointerEvent(new MouseWheelEvent(c, MouseWheelEvent.MOUSE_WHEEL, 0, InputEvent.BUTTON3_DOWN_MASK,
				10, 300, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 2), 2, true);
		// PointerEvent type 5, per message: mask, x, y. The y of 300 is clamped to 99, the last
		// row of the 100-high framebuffer. Each of the 2 wheel steps gives a press with 18 = 16
		// (button 5) + 2 (the right button as button 2), then a release with 2.
		assertArrayEquals(bytes(5, 18, 0, 10, 0, 99, 5, 2, 0, 10, 0, 99, 5, 18, 0, 10, 0, 99, 5, 2, 0, 10, 0, 99),
				sent.toByteArray());
		sent.reset();
		rfb.writePointerEvent(new MouseWheelEvent(c, MouseWheelEvent.MOUSE_WHEEL, 0, InputEvent.BUTTON3_DOWN_MASK,
				10, 20, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1), -1, false);
		// Rotation -1 gives one step: a press with 12 = 8 (button 4) + 4 (the right button as
		// button 3, unswapped), then a release with 4, which stays the held mask.
		assertArrayEquals(bytes(5, 12, 0, 10, 0, 20, 5, 4, 0, 10, 0, 20), sent.toByteArray());
		assertEquals(4, rfb.getPointerMask());
	}
}
