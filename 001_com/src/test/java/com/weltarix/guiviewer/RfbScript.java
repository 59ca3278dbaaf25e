package com.weltarix.guiviewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** A scripted RFB server on localhost, and the viewer started by GuiViewer.main against it. */
public class RfbScript implements AutoCloseable {
	ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	public Socket s;
	public DataInputStream in;
	public DataOutputStream out;
	ViewerCanvas vc;
	/** set: serverInit asks for VNC authentication with this password */
	String password;
	/** sent in one write with the server's version: the proxy's last reply line */
	String before = "";

	public RfbScript() throws Exception {
		ss.setSoTimeout(20000);
	}

	/** Starts the viewer (offline desktop kept, so the end of the session exits nothing) and accepts it. */
	public RfbScript start(String... params) throws Exception {
		String[] base = { "HOST", "localhost", "PORT", "" + ss.getLocalPort(), "SECURE", "0",
				"Show Offline Desktop", "Yes" };
		String[] args = new String[base.length + params.length];
		System.arraycopy(base, 0, args, 0, base.length);
		System.arraycopy(params, 0, args, base.length, params.length);
		GuiViewer.main(args);
		return accept();
	}

	RfbScript accept() throws Exception {
		s = ss.accept();
		s.setSoTimeout(20000);
		in = new DataInputStream(s.getInputStream());
		out = new DataOutputStream(s.getOutputStream());
		return this;
	}

	/** RFB 3.8, security None, a 32-bit true-colour ServerInit; waits for the viewer's canvas. */
	void handshake(String name, int w, int h) throws Exception {
		serverInit(name, w, h);
		for (long end = System.currentTimeMillis() + 20000; vc == null; Thread.sleep(100)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no viewer canvas");
			for (Window win : Window.getWindows())
				if (vc == null)
					vc = find(win);
		}
	}

	/** RFB 3.8, security, ClientInit (plain or extended) read past, a 32-bit true-colour ServerInit. */
	public void serverInit(String name, int w, int h) throws Exception {
		if (!authenticate())
			throw new AssertionError("the DES response does not match the password");
		int flag = in.readUnsignedByte();
		if ((flag & 0x80) != 0) { // extended ClientInit: count, then id, len, payload
			for (int n = in.readUnsignedByte(); n > 0; n--) {
				in.readUnsignedShort();
				in.readFully(new byte[in.readUnsignedShort()]);
			}
		}
		out.writeShort(w);
		out.writeShort(h);
		out.write(new byte[] { 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0 });
		out.writeInt(name.length());
		out.write(name.getBytes());
		out.flush();
	}

	/**
	 * RFB 3.8 and security None, or VNC authentication when password is set: a random challenge,
	 * the response checked against DES (javax.crypto) keyed with the password's bytes, each bit
	 * reversed. Sends the SecurityResult (with "Authentication failure" on a wrong response).
	 */
	boolean authenticate() throws Exception {
		out.write((before + "RFB 003.008\n").getBytes());
		in.readFully(new byte[12]);
		out.write(new byte[] { 1, (byte) (password == null ? 1 : 2) });
		in.readUnsignedByte();
		boolean ok = true;
		if (password != null) {
			byte[] challenge = new byte[16];
			new Random().nextBytes(challenge);
			out.write(challenge);
			out.flush();
			byte[] response = new byte[16];
			in.readFully(response);
			byte[] key = Arrays.copyOf(password.getBytes(StandardCharsets.ISO_8859_1), 8);
			for (int i = 0; i < 8; i++)
				key[i] = (byte) (Integer.reverse(key[i]) >>> 24);
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			ok = Arrays.equals(des.doFinal(challenge), response);
		}
		out.writeInt(ok ? 0 : 1);
		if (!ok) {
			byte[] reason = "Authentication failure".getBytes();
			out.writeInt(reason.length);
			out.write(reason);
		}
		out.flush();
		return ok;
	}

	private ViewerCanvas find(Component c) {
		if (c instanceof ViewerCanvas && ((ViewerCanvas) c).viewer.port == ss.getLocalPort()
				&& c.isShowing())
			return (ViewerCanvas) c;
		if (c instanceof Container)
			for (Component ch : ((Container) c).getComponents()) {
				ViewerCanvas f = find(ch);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Reads client messages until one of the given type; returns its body. */
	public byte[] next(int type) throws Exception {
		while (true) {
			int t = in.readUnsignedByte();
			byte[] body;
			switch (t) {
			case 0: body = new byte[19]; break;
			case 2: in.readByte(); body = new byte[4 * in.readUnsignedShort()]; break;
			case 3: body = new byte[9]; break;
			case 4: body = new byte[7]; break;
			case 5: body = new byte[5]; break;
			case 6: in.readFully(new byte[3]); body = new byte[in.readInt()]; break;
			case 101: body = new byte[3]; break;
			default: throw new AssertionError("client message " + t);
			}
			in.readFully(body);
			if (t == type)
				return body;
		}
	}

	static void onEdt(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
	}

	/** Ends the session as a server that goes away; the viewer stays with its offline desktop. */
	public void close() throws Exception {
		if (s != null) {
			s.shutdownOutput();
			try {
				while (in.read() >= 0)
					;
			} catch (Exception e) {
			}
			s.close();
		}
		ss.close();
		if (vc != null) {
			final GuiViewer v = vc.viewer;
			for (long end = System.currentTimeMillis() + 5000; !v.isDisconnected()
					&& System.currentTimeMillis() < end;)
				Thread.sleep(50);
			onEdt(() -> v.disposeFrames());
		}
	}
}
