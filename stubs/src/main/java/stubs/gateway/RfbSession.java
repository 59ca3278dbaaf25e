/*
 * Part of the stand-in for the viewer's gateway (see Gateway): one START or MONITOR session relayed
 * to the real VNC server (RFC 6143). Both directions are parsed to find message boundaries: the
 * security types are cut to None and VNC authentication, the client's SetEncodings to what is
 * parsed here (Raw, CopyRect, cursor pseudo-encodings, LastRect, NewFBSize), an extended ClientInit
 * (ViewerProto.writeClientInit) is logged item by item and passed on as a plain one. MONITOR
 * input is not passed on; a slave's message 101 goes to Gateway.slaveCmd; a held master's input is
 * dropped.
 */
package stubs.gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RfbSession
{
	/**
	 * The encodings a client may keep in SetEncodings: Raw, CopyRect, the cursor and
	 * pointer-position pseudo-encodings, LastRect and NewFBSize. These are the ones
	 * Recorder.update can size. An update using any other encoding makes serverLoop throw, because
	 * it could not find where the rectangle ends.
	 */
	static final List<Integer> ENCODINGS = Arrays.asList(0, 1, -239, -240, -232, -224, -223);

	final Gateway gw;
	final String sid;
	final boolean monitor;
	final Socket cs, vs;
	final DataInputStream cin, vin;
	final OutputStream cout, vout;
	/**
	 * The DUALAUTH_ROLE byte from extended ClientInit item 5. It stays 0 unless that item is sent,
	 * and a value of 1 registers this session as the master of its SID.
	 */
	int role;
	/**
	 * Gateway.slaveCmd and joinMaster write this from other threads, and clientLoop reads it.
	 * While it is true, key, pointer and cut-text messages from this client are dropped.
	 */
	volatile boolean held;
	/**
	 * The number of bytes per pixel, used by the server thread to size Raw rectangles. The client
	 * thread changes it on SetPixelFormat, which is why it is volatile. ServerInit sets it before
	 * serverLoop starts.
	 */
	volatile int bpp = 4;
	Recorder rec;

	RfbSession(Gateway gw, String sid, boolean monitor, Socket cs, DataInputStream cin, Socket vs) throws IOException
	{
		this.gw = gw;
		this.sid = sid;
		this.monitor = monitor;
		this.cs = cs;
		this.cin = cin;
		this.cout = cs.getOutputStream();
		this.vs = vs;
		this.vin = new DataInputStream(vs.getInputStream());
		this.vout = vs.getOutputStream();
	}

	/**
	 * The handshake runs on the caller's thread. After that, the server side is pumped on a new
	 * thread and the client side here. Whichever loop fails first closes both sockets, which makes
	 * the other loop's next read fail too.
	 */
	void run() throws IOException
	{
		try {
			handshake();
			new Thread()
			{
				public void run()
				{
					serverLoop();
				}
			}.start();
			clientLoop();
		} finally {
			Gateway.close(vs);
			Gateway.close(cs);
			gw.leave(this);
			if (rec != null)
				rec.close();
		}
	}

	void handshake() throws IOException
	{
		byte[] version = read(vin, 12);
		cout.write(version);
		byte[] cversion = read(cin, 12);
		vout.write(cversion);
		// The minor version is read from bytes 8 to 10 of the version string, so "RFB 003.008\n"
		// gives 8. Below 7, the server picks the security type as a 4-byte int. From 7 on, the
		// server offers a list and the client chooses from it.
		int minor = Integer.parseInt(new String(cversion, 8, 3, StandardCharsets.US_ASCII));
		int sec;
		if (minor < 7) {
			sec = vin.readInt();
			cout.write(ByteBuffer.allocate(4).putInt(sec).array());
			if (sec != 1 && sec != 2)
				throw new IOException("security type " + sec + " from the server");
		} else {
			byte[] types = read(vin, vin.readUnsignedByte());
			ByteArrayOutputStream keep = new ByteArrayOutputStream();
			for (byte t : types)
				if (t == 1 || t == 2)
					keep.write(t);
			// When no type is left, the client gets a count of 0, then a reason length and text.
			// This is how RFC 6143 reports that the connection failed.
			if (keep.size() == 0) {
				cout.write(message(new byte[] { 0 }, "No security type the gateway can follow".getBytes()));
				throw new IOException("security types " + Arrays.toString(types) + " from the server");
			}
			cout.write(keep.size());
			keep.writeTo(cout);
			sec = cin.readUnsignedByte();
			vout.write(sec);
		}
		// With VNC authentication, the 16-byte challenge and the 16-byte response are copied
		// through unchanged.
		if (sec == 2) {
			cout.write(read(vin, 16));
			vout.write(read(cin, 16));
		}
		// A SecurityResult follows VNC authentication in every version, but follows None only from
		// 3.8 on. Only 3.8 adds a reason string when it reports failure.
		if (sec == 2 || minor >= 8) {
			int result = vin.readInt();
			cout.write(ByteBuffer.allocate(4).putInt(result).array());
			if (result != 0) {
				if (minor >= 8)
					cout.write(message(new byte[0], read(vin, vin.readInt())));
				throw new IOException("authentication failed");
			}
		}

		// Bit 0 of this byte is the shared flag. Bit 7 marks the extended form: a count byte, then
		// items each made of an id (u16), a length (u16) and a body. Only bit 0 is passed on, so
		// the server always sees a plain ClientInit.
		int flag = cin.readUnsignedByte();
		String file = null;
		if ((flag & 0x80) != 0) {
			for (int i = 0, n = cin.readUnsignedByte(); i < n; i++) {
				int id = cin.readUnsignedShort();
				ByteBuffer b = ByteBuffer.wrap(read(cin, cin.readUnsignedShort()));
				String item;
				switch (id) {
				case 1: item = "FILENAME " + (file = string(b, b.remaining())); break;
				case 3: item = "SID " + string(b, b.remaining()); break;
				case 4: item = "IDLETIMEOUT " + b.getInt(); break;
				case 5: item = "DUALAUTH_ROLE " + (role = b.get()) + " flag " + b.get(); break;
				case 6: item = "DUALAUTH_LOGIN " + string(b, b.getShort()) + ":" + string(b, b.getShort()); break;
				default: item = "item " + id + ", " + b.remaining() + " bytes";
				}
				Gateway.log("SID " + sid + ": ClientInit " + item);
			}
		}
		vout.write(flag & 1);
		byte[] head = read(vin, 20);
		// The 20-byte head holds width, height and pixel format. message adds back the name length
		// read here, so the client gets the ServerInit unchanged. From byte 24 on it holds the
		// desktop name given to the Recorder.
		byte[] serverInit = message(head, read(vin, vin.readInt()));
		cout.write(serverInit);
		cout.flush();
		// Byte 4 is bits-per-pixel, so a value of 32 gives a bpp of 4.
		bpp = head[4] / 8;
		if (file != null && gw.recDir != null) {
			File f = new File(gw.recDir, new File(file).getName());
			Gateway.log("SID " + sid + ": recording to " + f);
			// This is the part of the login after the colon, so "0:user" gives "user".
			String name = gw.login.substring(gw.login.indexOf(':') + 1);
			rec = new Recorder(f, new String[] { name, sid, "VNC", cs.getInetAddress().getHostAddress(),
					new String(serverInit, 24, serverInit.length - 24, StandardCharsets.UTF_8), gw.vnc }, version, serverInit);
		}
		// joinMaster is called only after ServerInit has been sent. That way, any 102 message it
		// sends reaches the client after the handshake.
		if (role == 1)
			gw.joinMaster(this);
	}

	void clientLoop() throws IOException
	{
		while (true) {
			int type = cin.readUnsignedByte();
			ByteArrayOutputStream m = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(m);
			d.write(type);
			boolean input = type == 4 || type == 5 || type == 6;
			switch (type) {
			// Byte 4 of SetPixelFormat is bits-per-pixel. bpp changes here, before the message is
			// passed to the server.
			case 0: d.write(read(cin, 19)); bpp = m.toByteArray()[4] / 8; break;
			// The padding byte is read and written back as 0. Encodings not in ENCODINGS are
			// removed, and Raw is added if it is missing. For example, a request for [16, 1] goes
			// out as [1, 0].
			case 2:
				cin.readUnsignedByte();
				List<Integer> keep = new ArrayList<Integer>();
				for (int i = 0, n = cin.readUnsignedShort(); i < n; i++) {
					int e = cin.readInt();
					if (ENCODINGS.contains(e))
						keep.add(e);
				}
				if (!keep.contains(0))
					keep.add(0);
				d.write(0);
				d.writeShort(keep.size());
				for (int e : keep)
					d.writeInt(e);
				break;
			case 3: d.write(read(cin, 9)); break;
			case 4: d.write(read(cin, 7)); break;
			case 5: d.write(read(cin, 5)); break;
			case 6: d.write(read(cin, 3)); int len = cin.readInt(); d.writeInt(len); d.write(read(cin, len)); break;
			case 101: d.write(read(cin, 3)); break;
			default: throw new IOException("client message type " + type + " not known");
			}
			byte[] b = m.toByteArray();
			// A message of type 101 never reaches the server. Input is dropped on MONITOR sessions
			// and on a held master. A message is recorded if it passes or if it is a 101.
			boolean pass = type != 101 && !(input && (monitor || held));
			if (rec != null && (pass || type == 101))
				rec.packet(3, b);
			if (type == 101)
				gw.slaveCmd(sid, b[3]);
			if (pass) {
				vout.write(b);
				vout.flush();
			}
		}
	}

	void serverLoop()
	{
		try {
			while (true) {
				int type = vin.readUnsignedByte();
				ByteArrayOutputStream m = new ByteArrayOutputStream();
				DataOutputStream d = new DataOutputStream(m);
				d.write(type);
				switch (type) {
				// The update is copied into d as it is parsed, and the current bpp sizes its Raw
				// rectangles.
				case 0: Recorder.update(vin, d, bpp, null); break;
				// After 3 bytes (padding and first colour) come the count and 6 bytes per colour.
				case 1: d.write(read(vin, 3)); int n = vin.readUnsignedShort(); d.writeShort(n); d.write(read(vin, 6 * n)); break;
				case 2: break;
				case 3: d.write(read(vin, 3)); int len = vin.readInt(); d.writeInt(len); d.write(read(vin, len)); break;
				default: throw new IOException("server message type " + type + " not known");
				}
				byte[] b = m.toByteArray();
				if (rec != null)
					rec.packet(2, b);
				toClient(b);
			}
		} catch (IOException e) {
			Gateway.log("SID " + sid + ": server side " + e);
		} finally {
			// Closing both sockets here makes clientLoop's pending read fail, so run ends as well.
			Gateway.close(cs);
			Gateway.close(vs);
		}
	}

	/** Whole messages only, so that a 102 from Gateway.slaveCmd falls between two of them. */
	synchronized void toClient(byte[] b) throws IOException
	{
		cout.write(b);
		cout.flush();
	}

	static byte[] read(DataInputStream in, int n) throws IOException
	{
		byte[] b = new byte[n];
		// readFully throws EOFException if the stream ends before n bytes have arrived.
		in.readFully(b);
		return b;
	}

	/** head, then the length of body (int), then body. */
	static byte[] message(byte[] head, byte[] body)
	{
		// For example, a head of {0} and a 5-byte body give 0, then 00 00 00 05, then the body: 10
		// bytes in all.
		return ByteBuffer.allocate(head.length + 4 + body.length).put(head).putInt(body.length).put(body).array();
	}

	static String string(ByteBuffer b, int len)
	{
		byte[] s = new byte[len];
		// This reads len bytes from the buffer's current position and advances it, which is how
		// item 6 reads its two strings one after the other.
		b.get(s);
		return new String(s, StandardCharsets.UTF_8);
	}
}
