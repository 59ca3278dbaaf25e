/*
 * Runs a ProcessThread on the accepted end of a loopback socket for each test and speaks SFTP
 * version 3 to it from the client end. callWithId frames a request as a 4-byte length followed by
 * the type byte, request id and fields. It reads one answer, records its type in lastType and
 * checks the id. status, handle and attrs then check that type and decode the answer body. The
 * tests cover a full file and directory session, how long an open handle lives, error status
 * codes, and how the server ends a session.
 */
package com.weltarix.sftp.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives ProcessThread over a loopback socket as an SFTP v3 client would. */
public class SftpSessionTest {
	/**
	 * SFTP v3 status codes and open flags, written as plain numbers.
	 */
	static final int OK = 0, EOF = 1, NO_SUCH_FILE = 2, FAILURE = 4;
	static final int READ = 1, WRITE = 2, CREAT = 8, TRUNC = 0x10;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Socket client;
	private DataInputStream in;
	private DataOutputStream out;
	private int nextId = 100;

	@Before
	public void connect() throws IOException {
		// The listening socket is closed once the one connection is accepted; the accepted socket
		// stays open with the ProcessThread.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			client = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
			new ProcessThread(ss.accept()).start();
		}
		client.setSoTimeout(10000);
		in = new DataInputStream(client.getInputStream());
		out = new DataOutputStream(client.getOutputStream());
	}

	@After
	public void close() throws IOException {
		client.close();
	}

	/** Sends a packet (type, id, then ints, longs, strings and byte arrays); returns the answer body after its id. */
	private ByteBuffer callWithId(int type, int id, Object... fields) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(body);
		d.writeByte(type);
		d.writeInt(id);
		for (Object f : fields) {
			if (f instanceof Integer)
				d.writeInt((Integer) f);
			else if (f instanceof Long)
				d.writeLong((Long) f);
			else {
				// Strings go as UTF-8 and any other field must be a byte[]. Either way it is sent
				// as an SFTP string, its length first.
				byte[] b = f instanceof String ? ((String) f).getBytes(StandardCharsets.UTF_8) : (byte[]) f;
				d.writeInt(b.length);
				d.write(b);
			}
		}
		// The length prefix counts the type byte, the id and the fields, but not itself.
		out.writeInt(body.size());
		body.writeTo(out);
		out.flush();
		byte[] answer = new byte[in.readInt()];
		in.readFully(answer);
		ByteBuffer bb = ByteBuffer.wrap(answer);
		lastType = bb.get();
		// INIT (type 1) carries the version where other packets carry an id, and the VERSION reply
		// does the same. For type 1 the expected value is therefore 3, not the id passed in.
		assertEquals(type == 1 ? 3 : id, bb.getInt());
		return bb;
	}

	private int lastType;

	private ByteBuffer call(int type, Object... fields) throws IOException {
		return callWithId(type, nextId++, fields);
	}

	private int status(int type, Object... fields) throws IOException {
		ByteBuffer bb = call(type, fields);
		// 101 is SSH_FXP_STATUS; its body starts with the status code.
		assertEquals(101, lastType);
		return bb.getInt();
	}

	private byte[] handle(int type, Object... fields) throws IOException {
		ByteBuffer bb = call(type, fields);
		// 102 is SSH_FXP_HANDLE; the handle is an SFTP string.
		assertEquals(102, lastType);
		byte[] h = new byte[bb.getInt()];
		bb.get(h);
		return h;
	}

	/** Attributes answer (stat/fstat): returns {flags, size, permissions}. */
	private long[] attrs(int type, Object... fields) throws IOException {
		ByteBuffer bb = call(type, fields);
		// 105 is SSH_FXP_ATTRS. The int right after size is taken as permissions, so this relies
		// on the server sending size and permissions with no uid/gid in between.
		assertEquals(105, lastType);
		int flags = bb.getInt();
		long size = bb.getLong();
		return new long[] {flags, size, bb.getInt()};
	}

	private void init() throws IOException {
		// INIT with version 3 in the id slot; the reply must be VERSION (2) with no extension
		// pairs.
		ByteBuffer v = callWithId(1, 3);
		assertEquals(2, lastType);
		assertFalse("no extension data", v.hasRemaining());
	}

	@Test
	public void session() throws Exception {
		init();
		String dir = tmp.getRoot() + "/d", file = dir + "/a.txt", moved = dir + "/b.txt";
		// 14 is MKDIR, with an attrs flags word of 0.
		assertEquals(OK, status(14, dir, 0));
		byte[] data = "hello, sftp".getBytes(StandardCharsets.UTF_8);
		// 3 is OPEN, with pflags and empty attrs. 6 is WRITE at offset 0, 8 is FSTAT on the
		// handle, and 4 is CLOSE.
		byte[] h = handle(3, file, WRITE | CREAT | TRUNC, 0);
		assertEquals(OK, status(6, h, 0L, data));
		assertEquals(data.length, attrs(8, h)[1]);
		assertEquals(OK, status(4, h));

		// 11 is OPENDIR and 12 is READDIR. The first batch lists only a.txt, so "." and ".." are
		// not returned; the next READDIR gives EOF.
		byte[] dh = handle(11, dir);
		ByteBuffer names = call(12, dh);
		assertEquals(104, lastType);
		assertEquals(1, names.getInt());
		byte[] name = new byte[names.getInt()];
		names.get(name);
		assertEquals("a.txt", new String(name, StandardCharsets.UTF_8));
		assertEquals(EOF, status(12, dh));
		assertEquals(OK, status(4, dh));

		h = handle(3, file, READ, 0);
		// 5 is READ: 4096 bytes asked at offset 0 return all 11, and a read at offset 11 gives
		// EOF.
		ByteBuffer got = call(5, h, 0L, 4096);
		assertEquals(103, lastType);
		byte[] back = new byte[got.getInt()];
		got.get(back);
		assertArrayEquals(data, back);
		assertEquals(EOF, status(5, h, (long) data.length, 4096));
		assertEquals(OK, status(4, h));

		// 17 is STAT. Mode bits masked with 0170000 give the POSIX file type: 0100000 for a
		// regular file, 040000 for a directory.
		long[] a = attrs(17, file);
		assertEquals(data.length, a[1]);
		assertEquals(0100000, a[2] & 0170000);
		assertEquals(040000, attrs(17, dir)[2] & 0170000);
		// 9 is SETSTAT with flags 1 (size) and size 5, which truncates "hello, sftp" to "hello".
		assertEquals(OK, status(9, file, 1, 5L));
		assertEquals(5, new File(file).length());

		// 18 is RENAME, 13 is REMOVE and 15 is RMDIR.
		assertEquals(OK, status(18, file, moved));
		assertTrue(new File(moved).isFile() && !new File(file).exists());
		assertEquals("hello", new String(Files.readAllBytes(new File(moved).toPath()), StandardCharsets.UTF_8));
		assertEquals(OK, status(13, moved));
		assertEquals(OK, status(15, dir));
		assertFalse(new File(dir).exists());
	}

	/** Whether this JVM holds f open (Linux: /proc/self/fd). */
	public static boolean isOpen(File f) throws IOException {
		// toRealPath resolves links, so the path matches the targets of the fd links; it requires
		// the file to exist.
		String real = f.toPath().toRealPath().toString();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().equals(real);
				} catch (IOException gone) {
					return false;
				}
			});
		}
	}

	@Test
	public void openFileOutlivesFailedRenameAndClosesWithSession() throws Exception {
		init();
		File file = new File(tmp.getRoot(), "a.txt");
		byte[] h = handle(3, file.getPath(), READ | WRITE | CREAT, 0);
		// The rename into a missing directory fails, yet the handle still accepts a write and
		// reports the new size.
		assertEquals(FAILURE, status(18, file.getPath(), tmp.getRoot() + "/no/b.txt"));
		assertEquals(OK, status(6, h, 0L, new byte[] {1, 2}));
		assertEquals(2, attrs(8, h)[1]);
		// Closing the client ends the session; the server's copy of the file is polled for up to
		// about 5 s.
		close();
		for (int i = 0; i < 100 && isOpen(file); i++)
			Thread.sleep(50);
		assertFalse(isOpen(file));
	}

	@Test
	public void missingPathsAndBadHandles() throws Exception {
		init();
		String missing = tmp.getRoot() + "/missing";
		assertEquals(NO_SUCH_FILE, status(3, missing, READ, 0));
		assertEquals(NO_SUCH_FILE, status(17, missing));
		assertEquals(NO_SUCH_FILE, status(9, missing, 1, 0L));
		assertEquals(FAILURE, status(11, missing));
		assertEquals(FAILURE, status(13, missing));
		assertEquals(FAILURE, status(15, missing));
		assertEquals(FAILURE, status(18, missing, missing + "2"));
		// A 4-byte handle holding 77, which this session never issued.
		byte[] bad = ByteBuffer.allocate(4).putInt(77).array();
		// A bad handle gives NO_SUCH_FILE for READ, WRITE and CLOSE, but FAILURE for FSTAT and
		// READDIR.
		assertEquals(NO_SUCH_FILE, status(5, bad, 0L, 10));
		assertEquals(NO_SUCH_FILE, status(6, bad, 0L, new byte[3]));
		assertEquals(NO_SUCH_FILE, status(4, bad));
		assertEquals(FAILURE, status(8, bad));
		assertEquals(FAILURE, status(12, bad));
	}

	@Test
	public void unknownTypeOrOtherVersionEndsSession() throws Exception {
		init();
		// A 5-byte packet with type 99 and id 1. The server closes the connection, so read returns
		// -1 rather than an answer.
		out.writeInt(5);
		out.writeByte(99);
		out.writeInt(1);
		out.flush();
		assertEquals(-1, in.read());

		close();
		connect();
		// INIT asking for version 4 still gets a VERSION reply, after which the server closes.
		callWithId(1, 4);
		assertEquals(2, lastType);
		assertEquals(-1, in.read());
	}
}
