/*
 * Runs each player job the way its main runs it: start() sets the arguments, marks the player as
 * not an applet and in its own frame, then calls init and start. Some tests launch programs in
 * JVMs of their own through java(). Recordings come from RecordingWriter in a class-wide temporary
 * folder, and rgb reads canvas pixels through PlayerRulesTest.screen. The tests cover playing from
 * PlayerServer on a port, a local file with a seek point, controller seeks and speed limits,
 * PlayerServer over stdin/stdout, messages for missing or cut files, and a gateway login.
 */
package com.weltarix.guiplayer;

import static org.junit.Assert.*;

import com.jcraft.jzlib.ZStream;
import com.weltarix.guilib.SRfbCanvas;
import com.weltarix.guilib.SRfbProto;
import com.weltarix.guilib.SessionInfo;
import com.weltarix.guilib.util.Utility;

import java.awt.event.KeyEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The player's jobs, each through the program as its main() runs it.
 */
public class PlayerJobsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a recording of the given length in seconds under the given name and returns its path.
	 */
	static String recording(String name, int seconds) throws Exception {
		String f = new File(tmp.getRoot(), name).getPath();
		RecordingWriter.write(f, seconds, true);
		return f;
	}

	/**
	 * Polls every 20 ms and fails once ms has passed. done is always checked at least once, so a
	 * condition already true passes even with ms of 0.
	 */
	static void waitFor(String what, long ms, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting: " + what);
			Thread.sleep(20);
		}
	}

	/** What main() does with the player. */
	static <P extends GuiPlayer> P start(P player, String... args) {
		player.setMainArgs(args);
		player.setInAnApplet(false);
		player.setInSeparateFrame(true);
		player.init();
		player.start();
		return player;
	}

	/**
	 * Closes the controller, the session, the subtitle and echo windows if they exist, then the
	 * frame.
	 */
	static void close(GuiPlayer p) {
		p.controller.doClose();
		p.rfb.closeSession();
		if (p.subtitlePanel != null)
			p.subtitlePanel.stop();
		if (p.inputEchoFrame != null)
			p.inputEchoFrame.dispose();
		p.vncFrame.dispose();
	}

	/**
	 * Calls dispatchHotKey directly, with the canvas as the event source, bypassing AWT focus.
	 */
	static void key(GuiPlayer p, int code) {
		p.dispatchHotKey(new KeyEvent(p.vc, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code,
				KeyEvent.CHAR_UNDEFINED));
	}

	static int rgb(GuiPlayer p, int x, int y) {
		// Screen pixels are row-major with RecordingWriter.W per row. The alpha byte is masked
		// off, so yellow reads 0xFFFF00.
		return PlayerRulesTest.screen(p.vc)[y * RecordingWriter.W + x] & 0xFFFFFF;
	}

	@Test(timeout = 30000)
	public void guiPlayerPlaysWhatPlayerServerServesOnAPort() throws Exception {
		String f = recording("port", 4);
		int port;
		// Binding port 0 and closing the socket picks a free port number for PlayerServer.main to
		// listen on.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Thread server = new Thread(() -> {
			try {
				PlayerServer.main(new String[] { "" + port, f });
			} catch (Exception e) {
				// the player closing its end ends the server
			}
		});
		server.setDaemon(true);
		server.start();
		// The server is taken to be listening once its thread's stack shows a method whose name
		// starts with "accept".
		waitFor("the server listening", 5000,
				() -> Arrays.stream(server.getStackTrace()).anyMatch(e -> e.getMethodName().startsWith("accept")));

		GuiPlayer p = start(new GuiPlayer(), "HOST", "localhost", "PORT", "" + port, "SECURE", "0", "EVENT", "on",
				"ACTION", "pause");
		waitFor("paused at the start (ACTION pause)", 10000,
				() -> p.ctrlPanel != null && p.controller.getStatus() == Controller.ST_PAUSE);
		key(p, KeyEvent.VK_E); // the echo window
		key(p, KeyEvent.VK_SPACE); // play
		assertEquals(Controller.ST_PLAY, p.controller.getStatus());
		waitFor("the first square", 3000, () -> rgb(p, 0, 40) == 0xFFFF00);
		// By the time the first square shows, at least 500 ms of the recording have been played.
		assertTrue(p.controller.currentstamp >= 500);
		waitFor("the stop at the end, back to the start", 10000,
				() -> p.controller.getStatus() == Controller.ST_INITIAL && rgb(p, 0, 40) == 0);

		List<String> words = new ArrayList<>();
		for (String line : p.echoTip.echoBuf)
			words.add(line.substring(line.indexOf(":  ") + 3));
		// Each echo line's text after ":  " is the event name; they must come in this order.
		assertEquals(Arrays.asList("left-button-down", "key-down-Shift", "key-up-Shift", "left-button-up", "key-down-H",
				"key-up-H", "right-button-down", "key-down-e", "key-up-e", "right-button-up", "key-down-l"), words);
		assertTrue(p.subtitlePanel.isVisible() && p.subtitlePanel.memImage.getHeight(null) > 10);
		close(p);
	}

	@Test(timeout = 30000)
	public void localPlayerPlaysAFileFromTheSeekPoint() throws Exception {
		String f = recording("local", 4);
		// SEEK is in seconds of wall time: START/1000 + 2 points 2 s into the recording, so
		// playback starts at a stamp of at least 2000.
		LocalPlayer p = start(new LocalPlayer(), "FILE", f, "SEEK", "" + (RecordingWriter.START / 1000 + 2));
		waitFor("playing", 10000, () -> p.controller != null && p.controller.getStatus() == Controller.ST_PLAY);
		assertTrue("from the seek point", p.controller.currentstamp >= 2000);
		// Masking with 0xFF00FF keeps red and blue, which must read full red and no blue.
		assertEquals("the square of 1.5 s", 0xFF0000, rgb(p, 52, 68) & 0xFF00FF);
		waitFor("the stop at the end", 10000, () -> p.controller.getStatus() == Controller.ST_INITIAL);
		close(p);
	}

	@Test(timeout = 60000)
	public void controllerSeeksWithinRangeAcrossBlocksAndKeepsSpeedBounds() throws Exception {
		String f = recording("seeks", 14);
		LocalPlayer p = start(new LocalPlayer(), "FILE", f);
		waitFor("playing", 10000, () -> p.controller != null && p.controller.getStatus() == Controller.ST_PLAY);
		Controller c = p.controller;
		c.doPause();
		long at = c.currentstamp;
		// maxstamp itself and -1 both count as out of range, so neither seek moves the position.
		c.doSeek(p.rfb.maxstamp());
		c.doSeek(-1);
		assertEquals("out of range: ignored", at, c.currentstamp);
		// forward by reading on, back through a context (block 0, then block 2 with the ZRLE stream)
		for (int s : new int[] { 9000, 3000, 13000, 9000, 11500 }) {
			c.doSeek(s);
			assertEquals(s, c.currentstamp);
			assertEquals(Controller.ST_PAUSE, c.getStatus());
			// After each seek the canvas must match a straight replay of the file up to that
			// stamp.
			assertArrayEquals("screen at " + s, PlayerRulesTest.straight(f, s), PlayerRulesTest.screen(p.vc));
		}
		// Pairs of {requested, expected speed}: 128 is refused and 1 stays, 64 is taken, 0.125 is
		// refused and 64 stays, and 0.25 is taken.
		double[][] speeds = { { 128, 1 }, { 64, 64 }, { 0.125, 64 }, { 0.25, 0.25 } };
		for (double[] s : speeds) {
			c.setSpeed(s[0]);
			assertEquals(s[1], c.playspeed, 0);
		}
		close(p);
	}

	static String classpath() throws Exception {
		List<String> cp = new ArrayList<>();
		// The code-source locations of one class from each of guiplayer, guilib and jzlib form the
		// child's class path.
		for (Class<?> k : Arrays.asList(PlayerServer.class, SRfbProto.class, ZStream.class))
			cp.add(new File(k.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		return String.join(File.pathSeparator, cp);
	}

	/** A program in a JVM of its own; its stderr goes into its stdout, or away. */
	static Process java(boolean stderr, String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp", classpath(), main));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder b = new ProcessBuilder(cmd);
		// The stdio test discards stderr, because the child's stdout carries the protocol and must
		// hold nothing else.
		return (stderr ? b.redirectErrorStream(true) : b.redirectError(ProcessBuilder.Redirect.DISCARD)).start();
	}

	@Test(timeout = 30000)
	public void playerServerServesAFileOverStdinStdout() throws Exception {
		String f = recording("stdio", 4);
		Process server = java(false, "com.weltarix.guiplayer.PlayerServer", f);
		PlayerProto p = new PlayerProto(new PlayerStream(server.getInputStream(), server.getOutputStream()));
		p.readSRfbHeader();
		// A four-second recording spans stamps 0 to 4000.
		assertEquals(Arrays.asList(0, 4000), Arrays.asList(p.minstamp(), p.maxstamp()));
		SessionInfo si = new SessionInfo();
		p.readSessionInfo(si);
		assertEquals(RecordingWriter.START, si.getStartTime());
		p.readVersionMsg();
		p.readServerInit();
		assertEquals("Test desktop 320x240", p.getDesktopName() + " " + p.getFramebufferWidth() + "x" + p.getFramebufferHeight());
		int packets = 0;
		try {
			while (true) {
				p.readPacket();
				p.readFully(new byte[p.getPacketLength()]);
				packets++;
			}
		} catch (EOFException e) {
			// Reading header and body for each packet until end of stream must count 19 packets.
			assertEquals(19, packets);
		}
		// Commands go on the command channel: a seek to 4500, beyond maxstamp, loads the context
		// at stamp 4000.
		p.cmd_channel().writeByte(PlayerProto.Player_Cmd_Seek);
		p.cmd_channel().writeInt(4500);
		p.cmd_channel().flush();
		SRfbCanvas c = new SRfbCanvas(p, 0, 0);
		p.setCanvas(c);
		assertTrue(c.loadContext());
		assertEquals(4000, p.getPacketStamp());
		// After Reset the session info can be read again from the start.
		p.cmd_channel().writeByte(PlayerProto.Player_Cmd_Reset);
		p.readSessionInfo(si);
		assertEquals("alice", si.getUserName());
		p.cmd_channel().writeByte(PlayerProto.Player_Cmd_Close);
		p.cmd_channel().flush();
		// Close ends the server process with exit code 0.
		assertEquals(0, server.waitFor());
	}

	static String output(Process p) throws Exception {
		// Reads all output before waiting, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	@Test(timeout = 30000)
	public void aMissingOrTruncatedFileEndsWithThePlayersMessage() throws Exception {
		Process missing = java(true, "com.weltarix.guiplayer.LocalPlayer", "FILE", new File(tmp.getRoot(), "none").getPath());
		String out = output(missing);
		assertEquals(1, missing.exitValue());
		assertTrue(out, out.contains("Recording file not found") && out.contains("EOF #"));

		String f = recording("cut", 2);
		// 110 bytes end inside the ServerInit packet, so the player must report a recording that
		// stops mid-packet.
		byte[] head = new byte[110]; // into the ServerInit packet
		try (FileInputStream in = new FileInputStream(f); FileOutputStream cut = new FileOutputStream(f + ".cut")) {
			assertEquals(110, in.read(head));
			cut.write(head);
		}
		Process truncated = java(true, "com.weltarix.guiplayer.LocalPlayer", "FILE", f + ".cut");
		out = output(truncated);
		assertEquals(1, truncated.exitValue());
		assertTrue(out, out.contains("The recording ends inside a packet"));
	}

	/** A gateway for one login: the lines GuiPlayer.setupProxy reads and writes, then the recording. */
	static Thread gateway(ServerSocket ss, String answer, String f, List<String> heard) {
		// Sends the hello line, reads the ID line, and answers; only an "OK" answer leads on to
		// reading the mode line and serving the recording.
		Thread t = new Thread(() -> {
			try (Socket s = ss.accept()) {
				InputStream in = s.getInputStream();
				OutputStream out = s.getOutputStream();
				out.write("GUI-PROXY 1.0\n".getBytes(StandardCharsets.US_ASCII));
				heard.add(Utility.readLine(in));
				out.write((answer + "\n").getBytes(StandardCharsets.US_ASCII));
				if (!answer.equals("OK"))
					return;
				heard.add(Utility.readLine(in));
				BufferedOutputStream ok = new BufferedOutputStream(out); // "OK" in the stream header's write
				ok.write("OK\n".getBytes(StandardCharsets.US_ASCII));
				new PlayerServer(f, in, ok).run();
			} catch (Exception e) {
				// the player closing its end ends the gateway
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test(timeout = 30000)
	public void guiPlayerLogsInToAGatewayWithSidAndToken() throws Exception {
		String f = recording("gateway", 2);
		List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
		try (ServerSocket ss = new ServerSocket(0)) {
			gateway(ss, "OK", f, heard);
			GuiPlayer p = start(new GuiPlayer(), "HOST", "localhost", "PORT", "" + ss.getLocalPort(), "SID", "s1",
					"TOKEN", "t1", "SECURE", "0");
			waitFor("the first square", 10000, () -> p.ctrlPanel != null && rgb(p, 0, 40) == 0xFFFF00);
			// The player logs in with its SID and TOKEN, then asks for PLAYER mode.
			assertEquals(Arrays.asList("ID s1 TOKEN t1", "PLAYER"), heard);
			waitFor("the stop at the end, back to the start", 10000,
					() -> p.controller.getStatus() == Controller.ST_INITIAL && rgb(p, 0, 40) == 0);
			close(p);
		}
		try (ServerSocket ss = new ServerSocket(0)) {
			gateway(ss, "DENIED bad token", f, heard);
			Process refused = java(true, "com.weltarix.guiplayer.GuiPlayer", "HOST", "localhost", "PORT",
					"" + ss.getLocalPort(), "SID", "s2", "TOKEN", "t2", "SECURE", "0");
			String out = output(refused);
			assertEquals(1, refused.exitValue());
			assertTrue(out, out.contains("Proxy Failure: DENIED bad token") && out.contains("EOF #"));
			// Index 2, because the first login already added two lines to heard.
			assertEquals("ID s2 TOKEN t2", heard.get(2));
		}
	}
}
