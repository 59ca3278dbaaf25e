package com.weltarix.guiviewer.wm;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The window-manager server's side of WMProto, scripted by the tests.
 */
class WMPeer implements Closeable {
	final ServerSocket server;
	Socket sock;
	DataInputStream in;
	DataOutputStream out;

	WMPeer() throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	int port() {
		return server.getLocalPort();
	}

	void accept() throws IOException {
		server.setSoTimeout(20000);
		sock = server.accept();
		sock.setSoTimeout(10000);
		in = new DataInputStream(sock.getInputStream());
		out = new DataOutputStream(sock.getOutputStream());
	}

	/** REP_WIN_CREATE for one window; icon: ints (width, height, ARGB...) or null */
	void create(int id, int x, int y, int w, int h, int flags, String title, int... icon) throws IOException {
		byte[] t = title.getBytes("UTF-8");
		out.writeShort(WMProto.REP_WIN_CREATE);
		out.writeShort(4 + 2 + 4 + 22 + t.length + icon.length * 4);
		out.writeShort(1);
		out.writeInt(id);
		for (int v : new int[] { x, y, w, h, 10, 10, 2000, 2000, flags, t.length, icon.length * 4 })
			out.writeShort(v);
		out.write(t);
		for (int v : icon)
			out.writeInt(Integer.reverseBytes(v));
		out.flush();
	}

	/** a report carrying the window id and the given shorts (REP_WIN_CONFIGURE: x, y, w, h) */
	void send(int type, int id, int... shorts) throws IOException {
		out.writeShort(type);
		out.writeShort(8 + shorts.length * 2);
		out.writeInt(id);
		for (int v : shorts)
			out.writeShort(v);
		out.flush();
	}

	/** the fields (id, shorts) of the next request of this type; others are skipped */
	int[] expect(int type) throws IOException {
		while (true) {
			int t = in.readShort(), size = in.readShort();
			int[] f = new int[size <= 4 ? 0 : (size - 4) / 2 - 1];
			if (f.length > 0)
				f[0] = in.readInt();
			for (int i = 1; i < f.length; i++)
				f[i] = in.readShort();
			if (t == type)
				return f;
		}
	}

	public void close() throws IOException {
		if (sock != null)
			sock.close();
		server.close();
	}
}
