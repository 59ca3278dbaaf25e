/*
 * Checks the viewer's gateway login for its main RFB connection and for a file-sharing channel
 * opened when RDPEFS is true. login plays the gateway's side of each connection. The main
 * connection then completes the RFB handshake while a background task accepts the channel on the
 * same server socket. The test then speaks SFTP to the viewer's file server and lists a temporary
 * folder holding one file.
 */
package com.weltarix.guiviewer;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import com.weltarix.guilib.util.Utility;

/** GuiViewer's channel login (GuiViewer.setupProxy) through a scripted gateway. */
public class ProxyLoginTest {

	/** The gateway's side of a login up to its last reply; the mode line the viewer sends is returned. */
	static String login(DataInputStream in, DataOutputStream out) throws Exception {
		out.write("GUI-PROXY 1.0\n".getBytes());
		// The SID and TOKEN passed to start come back on one line.
		assertEquals("ID s TOKEN t", Utility.readLine(in));
		out.write("OK\n".getBytes());
		return Utility.readLine(in); // the last reply, "OK\n", goes in one write with what follows it
	}

	@Test
	public void fileServerChannelLogsInAndServesTheFolder() throws Exception {
		File dir = Files.createTempDirectory("rdpefs").toFile();
		new File(dir, "shared.txt").createNewFile();
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try (RfbScript r = new RfbScript().start("SID", "s", "TOKEN", "t", "RDPEFS", "true")) {
			// The main connection announces START, and the channel announces RDPEFS.
			assertEquals("START", login(r.in, r.out));
			r.before = "OK\n";
			// Accepting on another thread lets handshake proceed, since the channel connects while
			// the main session is being set up.
			Future<Socket> channel = ex.submit(() -> {
				Socket c = r.ss.accept();
				assertEquals("RDPEFS", login(new DataInputStream(c.getInputStream()),
						new DataOutputStream(c.getOutputStream())));
				// OK completes the channel login and is followed at once by an SFTP INIT packet
				// with length 5, type 1 and version 3.
				c.getOutputStream().write(new byte[] { 'O', 'K', '\n', 0, 0, 0, 5, 1, 0, 0, 0, 3 }); // SSH_FXP_INIT, version 3
				return c;
			});
			r.handshake("files", 64, 48);
			try (Socket c = channel.get()) {
				DataInputStream in = new DataInputStream(c.getInputStream());
				DataOutputStream out = new DataOutputStream(c.getOutputStream());
				assertEquals(5, in.readInt());
				assertEquals(2, in.readByte()); // SSH_FXP_VERSION
				assertEquals(3, in.readInt());
				byte[] path = dir.getPath().getBytes("UTF-8");
				// The packet length counts the type (1 byte), the request id (4) and the string
				// length (4), hence 9 plus the path bytes.
				out.writeInt(9 + path.length);
				out.write(11); // SSH_FXP_OPENDIR
				out.writeInt(1);
				out.writeInt(path.length);
				out.write(path);
				in.readInt();
				assertEquals(102, in.readByte()); // SSH_FXP_HANDLE
				assertEquals(1, in.readInt());
				byte[] handle = new byte[in.readInt()];
				in.readFully(handle);
				out.writeInt(9 + handle.length);
				out.write(12); // SSH_FXP_READDIR
				out.writeInt(2);
				out.writeInt(handle.length);
				out.write(handle);
				in.readInt();
				assertEquals(104, in.readByte()); // SSH_FXP_NAME
				assertEquals(2, in.readInt());
				// One entry is expected, since the folder holds only shared.txt.
				assertEquals(1, in.readInt());
				byte[] name = new byte[in.readInt()];
				in.readFully(name);
				assertEquals("shared.txt", new String(name, "UTF-8"));
			}
		} finally {
			// The executor is shut down even when the test fails.
			ex.shutdown();
		}
	}
}
