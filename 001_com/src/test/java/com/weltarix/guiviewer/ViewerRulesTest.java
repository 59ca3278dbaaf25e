/*
 * Checks the viewer's protocol rules by running each job against a real loopback socket pair.
 * talk() gives a ViewerProto the client end while one worker thread plays the peer: it writes a
 * canned reply, closes its output and collects every byte the proto sends until the client end is
 * shut down. The tests compare those bytes with expected RFB key events, ClientInit layouts or
 * proxy lines, and check the GuiViewer fields the handshake fills in. The KeyMacro test points
 * user.home at a temporary directory, so the macro file is read and rewritten there, and it
 * restores the property afterwards.
 */
package com.weltarix.guiviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.awt.Canvas;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/** The rules the viewer's jobs rest on: ViewerProto's key tracking, ClientInit, proxy handshake; KeyMacro's file. */
public class ViewerRulesTest {

	/**
	 * The job run against the proto; it may throw, so a protocol failure reaches the test as an
	 * exception whose message can be checked.
	 */
	interface ProtoJob {
		void run(ViewerProto p) throws Exception;
	}

	/** Runs job on a ViewerProto whose peer sends serverText; returns what the proto wrote. */
	static byte[] talk(GuiViewer v, String serverText, ProtoJob job) throws Exception {
		// The peer runs on its own thread so it can read the proto's output while the job is still
		// writing, instead of only after the job ends.
		ExecutorService ex = Executors.newSingleThreadExecutor();
		// Port 0 picks a free port and a backlog of 1 is enough. The client connects before accept
		// is called, so accept returns at once with the queued connection.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket c = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
				Socket s = ss.accept()) {
			Future<byte[]> got = ex.submit((Callable<byte[]>) () -> {
				s.getOutputStream().write(serverText.getBytes());
				// After serverText the proto sees end of stream. A handshake that expects more
				// lines than were sent therefore ends with an error instead of waiting; in the
				// last proxy case "" is sent and a message containing "without hello" is expected.
				s.shutdownOutput();
				// readAllBytes returns only once the client end shuts down its output, which the
				// finally below does even when the job throws. That keeps got.get() from waiting
				// forever.
				return s.getInputStream().readAllBytes();
			});
			try {
				job.run(new ViewerProto(c, v));
			} finally {
				c.shutdownOutput();
			}
			return got.get();
		} finally {
			ex.shutdown();
		}
	}

	/**
	 * Builds a GuiViewer without starting it: only mode and an OptionsFrame are set, and each test
	 * sets any further fields it needs.
	 */
	static GuiViewer viewer(String mode) {
		GuiViewer v = new GuiViewer();
		v.mode = mode;
		v.options = new OptionsFrame(v);
		return v;
	}

	/**
	 * The 8-byte RFB KeyEvent message: type 4, the down flag, two padding bytes, then the keysym
	 * as a big-endian 32-bit value whose top two bytes are left 0. For example, key(1, 0xFFE3) is
	 * 4,1,0,0,0,0,0xFF,0xE3.
	 */
	static byte[] key(int down, int keysym) {
		return new byte[] { 4, (byte) down, 0, 0, 0, 0, (byte) (keysym >> 8), (byte) keysym };
	}

	/**
	 * Joins expected messages in the order the proto must send them.
	 */
	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts)
			b.writeBytes(p);
		return b.toByteArray();
	}

	@Test
	public void repeatsPassOnlyAfterIntervalAndOnlyHeldKeysAreReleased() throws Exception {
		byte[] sent = talk(viewer("client"), "", p -> {
			// With a 300 ms interval, a second press of a held key within it is dropped, and the
			// press after the 350 ms sleep goes out. The expected bytes hold only two 0x61
			// presses, so the Ctrl+0x41 press, sent as 0x61 while 0x61 is still held and within
			// 300 ms of its last press, is dropped as a repeat too.
			p.setRepeatInterval(300);
			p.pressKey(0x61);
			p.pressKey(0x61); // repeat within the interval: dropped
			Thread.sleep(350);
			p.pressKey(0x61);
			p.releaseKey(0x62); // never down: nothing
			p.pressKey(0xFFE3);
			p.pressKey(0x41); // with Ctrl held, upper case goes as lower case: 'a' again
			// The first call releases each key still down; the second sends nothing, because the
			// first emptied the held set.
			p.releaseAllKeys();
			p.releaseAllKeys();
		});
		byte[] a = key(1, 0x61);
		// releases go in the key map's order (0x61 before 0xFFE3)
		assertArrayEquals(cat(a, a, key(1, 0xFFE3), key(0, 0x61), key(0, 0xFFE3)), sent);
	}

	/** A release carries its press's keysym, whichever of Shift or Ctrl is let go first. */
	@Test
	public void everyKeyPressedIsReleasedWhicheverModifierGoesFirst() throws Exception {
		final Canvas c = new Canvas();
		byte[] sent = talk(viewer("client"), "", p -> {
			p.writeKeyEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SHIFT,
					KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT));
			p.writeKeyEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_H, 'H'));
			p.writeKeyEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_SHIFT,
					KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT));
			p.writeKeyEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_H, 'h'));
			p.writeKeyEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_CONTROL,
					KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT));
			p.writeKeyEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_A, (char) 1));
			p.writeKeyEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_CONTROL,
					KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT));
			p.writeKeyEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
		});
		// Shift goes as 0xFFE1 and Ctrl as 0xFFE3. The release of H after Shift is let go still
		// sends 'H', although that event's char is 'h'. Ctrl+A, whose char is 1, goes as 'a' and
		// is released as 'a'.
		assertArrayEquals(cat(key(1, 0xFFE1), key(1, 'H'), key(0, 0xFFE1), key(0, 'H'),
				key(1, 0xFFE3), key(1, 'a'), key(0, 0xFFE3), key(0, 'a')), sent);
	}

	@Test
	public void clientInitIsPlainOrExtendedWithCountedItems() throws Exception {
		// In client mode ClientInit is the single RFB shared-flag byte, 1 for true.
		assertArrayEquals(new byte[] { 1 }, talk(viewer("client"), "", p -> p.writeClientInit(true)));

		GuiViewer v = viewer("dsd");
		v.srfbfile = "f.srfb";
		v.sid = "s1";
		v.idleTimeout = 300;
		v.slaveLoginId = "7";
		v.slaveLoginName = "ab";
		byte[] got = talk(v, "", p -> p.writeClientInit(true));
		// Extended form: the first byte is 0x80 plus the shared bit, then an item count, 5 here.
		// Each item is a 16-bit tag, a 16-bit length and the value: tag 1 srfbfile, tag 3 sid, tag
		// 4 idleTimeout as 32 bits (300 is 0,0,1,44), tag 5 two bytes, and tag 6 the login id and
		// name, each with its own length.
		assertArrayEquals(cat(new byte[] { (byte) 0x81, 5 },
				new byte[] { 0, 1, 0, 6 }, "f.srfb".getBytes(),
				new byte[] { 0, 3, 0, 2 }, "s1".getBytes(),
				new byte[] { 0, 4, 0, 4, 0, 0, 1, 44 },
				new byte[] { 0, 5, 0, 2, 2, 1 },
				new byte[] { 0, 6, 0, 7, 0, 1, '7', 0, 2, 'a', 'b' }), got);

		// In dm mode, with shared false and shareDesktop false, the first byte is 0x80 and only
		// two items go: sid, and tag 5 with bytes 1,1 where the dsd case had 2,1.
		v = viewer("dm");
		v.sid = "s";
		v.options.shareDesktop = false;
		assertArrayEquals(new byte[] { (byte) 0x80, 2, 0, 3, 0, 1, 's', 0, 5, 0, 2, 1, 1 },
				talk(v, "", p -> p.writeClientInit(false)));
	}

	@Test
	public void proxyHandshakeRepliesPerMode() throws Exception {
		// The version line and the first OK reach the proxy before the viewer's ID line. Each case
		// appends the reply that follows that line.
		String hello = "GUI-PROXY 1.0\nOK\n";
		for (String mode : new String[] { "client", "dm" })
			assertEquals("ID s TOKEN t\nSTART\n",
					new String(talk(viewer(mode), hello + "OK\n", p -> p.setupProxy(mode, "s", "t"))));
		assertEquals("ID s TOKEN t\nMONITOR\n",
				new String(talk(viewer("monitor"), hello + "OK\n", p -> p.setupProxy("monitor", "s", "t"))));

		// In dsdm mode the viewer sends GET_LOGIN_INFO after the ID line. It reads "7 : ab" into
		// slaveLoginId and slaveLoginName, takes FILENAME from the OK line into srfbfile, and then
		// sends MONITOR.
		GuiViewer v = viewer("dsdm");
		assertEquals("ID s TOKEN t\nGET_LOGIN_INFO\nMONITOR\n", new String(talk(v,
				hello + "7 : ab\nOK FILENAME=rec.srfb\n", p -> p.setupProxy("dsdm", "s", "t"))));
		assertEquals("7", v.slaveLoginId);
		assertEquals("ab", v.slaveLoginName);
		assertEquals("rec.srfb", v.srfbfile);

		// Each row holds the mode, what the peer sends, and text that the exception message must
		// contain.
		String[][] failing = { { "client", "GUI-PROXY 2.0\n", "Incorrect type/version" },
				{ "client", "GUI-PROXY 1.0\nDENIED\n", "Proxy Failure: DENIED" },
				{ "client", hello + "NO\n", "Proxy failure: NO" },
				{ "dsd", hello + "a:b:c\n", "GET_LOGIN_INFO ret : a:b:c" },
				{ "other", hello, "Unknown mode: other" },
				{ "client", "", "without hello" } };
		for (String[] f : failing) {
			try {
				talk(viewer(f[0]), f[1], p -> p.setupProxy(f[0], "s", "t"));
				fail(f[2]);
			} catch (Exception e) {
				// Only a substring of the message is checked, so longer messages still pass.
				assertEquals(f[2], true, e.getMessage().contains(f[2]));
			}
		}
	}

	@Test
	public void keyMacroFileIsReadAndWrittenBack() throws Exception {
		String home = System.getProperty("user.home");
		// The temporary directory stands in as user.home, so KeyMacro reads and writes
		// keymacro.txt there.
		File dir = Files.createTempDirectory("home").toFile();
		File f = new File(dir, "keymacro.txt");
		// m1 keeps four events, so the later "m1: p-b" does not replace the first m1. "bad", which
		// has an unknown action and an unknown key, is left out entirely. The name list is ordered
		// without regard to case: adding a0 gives a0, B2, m1, although 'B' sorts before 'a' in
		// plain string order.
		Files.write(f.toPath(), Arrays.asList("KeyboardMacro, 1.0", "m1: p-Left Ctrl, p-a, r-a, r-Left Ctrl", "",
				"bad: x-a, p-NoSuchKey", "m1: p-b", "B2: p-F1, r-F1"));
		try {
			System.setProperty("user.home", dir.getPath());
			KeyMacro.initialize();
			assertEquals(Arrays.asList("B2", "m1"), KeyMacro.sortMacroNameList);
			assertEquals(4, KeyMacro.macroMap.get("m1").size());
			assertNull(KeyMacro.macroMap.get("bad"));
			KeyMacro.addKey("a0", new MacroKeyEvent(MacroKeyMap.keyMap.get("Esc"), java.awt.event.KeyEvent.KEY_PRESSED));
			assertEquals(Arrays.asList("a0", "B2", "m1"), KeyMacro.sortMacroNameList);
			KeyMacro.writeMacro();
			List<String> lines = Files.readAllLines(f.toPath());
			assertEquals("KeyboardMacro, 1.0", lines.get(0));
			// The written macro lines are sorted before comparing, so only which lines are written
			// is checked, not their order.
			assertEquals(Arrays.asList("B2: p-F1, r-F1", "a0: p-Esc", "m1: p-Left Ctrl, p-a, r-a, r-Left Ctrl"),
					lines.subList(1, lines.size()).stream().sorted().collect(java.util.stream.Collectors.toList()));
		} finally {
			// Re-initializing after restoring user.home reloads the macros from the real home
			// directory, so the temporary file's macros do not stay loaded.
			System.setProperty("user.home", home);
			KeyMacro.initialize();
		}
	}
}
