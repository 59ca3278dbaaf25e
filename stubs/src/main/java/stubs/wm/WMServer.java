/*
 * Stand-in for the remote window-manager server that GuiViewer's window-manager mode (WMPORT,
 * com.weltarix.guiviewer.wm.WndManager) talks to. It speaks the messages of WMProto: requests
 * (REQ_WIN_*) in, reports (REP_WIN_*) out, each a short type, a short size (header included) and
 * a big-endian body. It knows nothing of the remote desktop; the windows are those given on the
 * command line and on standard input.
 *
 * usage: java stubs.wm.WMServer PORT [id,x,y,w,h,flags,title ...]
 *   flags: 1 decorated, 2 minimized (a main window with it starts iconified), 4 main window
 * standard input, one command a line:
 *   create id,x,y,w,h,flags,title | show id | hide id | focus id | iconify id | destroy id
 *   name id new title | close (drops the connection) | quit
 */
package stubs.wm;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class WMServer
{
	static final int REQ_WIN_INF = 1, REQ_WIN_MOVE = 2, REQ_WIN_RESIZE = 3, REQ_WIN_DESTROY = 4,
			REQ_WIN_SHOW = 5, REQ_WIN_HIDE = 6, REQ_WIN_FOCUS = 7;
	static final int REP_WIN_CREATE = 61, REP_WIN_CONFIGURE = 62, REP_WIN_DESTROY = 63, REP_WIN_SHOW = 64,
			REP_WIN_HIDE = 65, REP_WIN_FOCUS = 66, REP_WIN_ICONIFY = 67, REP_WIN_NAME = 68;

	static class Wnd
	{
		int id, x, y, w, h, flags;
		String title;
	}

	final Map<Integer, Wnd> windows = new LinkedHashMap<Integer, Wnd>();
	DataOutputStream out;
	Socket client;

	public static void main(String[] args) throws IOException
	{
		if (args.length < 1) {
			System.err.println("usage: WMServer PORT [id,x,y,w,h,flags,title ...]");
			return;
		}
		final WMServer server = new WMServer();
		for (int i = 1; i < args.length; i++)
			server.add(args[i]);
		ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
		System.out.println("WMServer listening on port " + ss.getLocalPort());
		Thread console = new Thread()
		{
			public void run()
			{
				server.readCommands();
			}
		};
		console.setDaemon(true);
		console.start();
		while (true) {
			Socket s = ss.accept();
			System.out.println("client connected");
			try {
				server.serve(s);
			} catch (IOException e) {
				System.out.println("connection ended: " + e);
			}
			synchronized (server) {
				server.out = null;
			}
			s.close();
		}
	}

	Wnd add(String spec)
	{
		String[] f = spec.split(",", 7);
		Wnd w = new Wnd();
		w.id = Integer.parseInt(f[0].trim());
		w.x = Integer.parseInt(f[1].trim());
		w.y = Integer.parseInt(f[2].trim());
		w.w = Integer.parseInt(f[3].trim());
		w.h = Integer.parseInt(f[4].trim());
		w.flags = f.length > 5 ? Integer.parseInt(f[5].trim()) : 5;
		w.title = f.length > 6 ? f[6] : "window " + w.id;
		synchronized (this) {
			windows.put(w.id, w);
		}
		return w;
	}

	void serve(Socket s) throws IOException
	{
		DataInputStream in = new DataInputStream(s.getInputStream());
		synchronized (this) {
			client = s;
			out = new DataOutputStream(s.getOutputStream());
		}
		while (true) {
			int type = in.readShort(), size = in.readShort();
			byte[] body = new byte[Math.max(0, size - 4)];
			in.readFully(body);
			DataInputStream b = new DataInputStream(new java.io.ByteArrayInputStream(body));
			int id = body.length >= 4 ? b.readInt() : 0;
			synchronized (this) {
				Wnd w = windows.get(id);
				switch (type) {
				case REQ_WIN_INF:
					System.out.println("< REQ_WIN_INF");
					sendCreate(windows.values().toArray(new Wnd[0]));
					break;
				case REQ_WIN_MOVE:
				case REQ_WIN_RESIZE:
					int xOrWidth = b.readShort(), yOrHeight = b.readShort();
					System.out.println("< " + (type == REQ_WIN_MOVE ? "REQ_WIN_MOVE" : "REQ_WIN_RESIZE")
							+ " id " + id + " " + xOrWidth + " " + yOrHeight);
					if (w == null)
						break;
					if (type == REQ_WIN_MOVE) {
						w.x = xOrWidth;
						w.y = yOrHeight;
					} else {
						w.w = xOrWidth;
						w.h = yOrHeight;
					}
					send(REP_WIN_CONFIGURE, id, w.x, w.y, w.w, w.h);
					break;
				case REQ_WIN_DESTROY:
					System.out.println("< REQ_WIN_DESTROY id " + id);
					windows.remove(id);
					send(REP_WIN_DESTROY, id);
					break;
				case REQ_WIN_SHOW:
				case REQ_WIN_HIDE:
				case REQ_WIN_FOCUS:
					System.out.println("< " + new String[] { "REQ_WIN_SHOW", "REQ_WIN_HIDE", "REQ_WIN_FOCUS" }[type - REQ_WIN_SHOW] + " id " + id);
					send(REP_WIN_SHOW + type - REQ_WIN_SHOW, id);
					break;
				default:
					System.out.println("< unknown message " + type + ", size " + size);
				}
			}
		}
	}

	void readCommands()
	{
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
		String line;
		try {
			while ((line = r.readLine()) != null) {
				String[] f = line.trim().split("\\s+", 3);
				if (f[0].length() == 0)
					continue;
				try {
					synchronized (this) {
						if (f[0].equals("quit"))
							System.exit(0);
						if (out == null) {
							System.out.println("no client connected");
							continue;
						}
						switch (f[0]) {
						case "close": client.close(); break;
						case "create": sendCreate(add(line.trim().substring(6).trim())); break;
						case "show": send(REP_WIN_SHOW, Integer.parseInt(f[1])); break;
						case "hide": send(REP_WIN_HIDE, Integer.parseInt(f[1])); break;
						case "focus": send(REP_WIN_FOCUS, Integer.parseInt(f[1])); break;
						case "iconify": send(REP_WIN_ICONIFY, Integer.parseInt(f[1])); break;
						case "destroy":
							windows.remove(Integer.parseInt(f[1]));
							send(REP_WIN_DESTROY, Integer.parseInt(f[1]));
							break;
						case "name":
							int id = Integer.parseInt(f[1]);
							String title = f.length > 2 ? f[2] : "";
							if (windows.containsKey(id))
								windows.get(id).title = title;
							byte[] t = title.getBytes(StandardCharsets.UTF_8);
							System.out.println("> REP_WIN_NAME id " + id + " " + title);
							out.writeShort(REP_WIN_NAME);
							out.writeShort(10 + t.length);
							out.writeInt(id);
							out.writeShort(t.length);
							out.write(t);
							out.flush();
							break;
						default:
							System.out.println("unknown command: " + line);
						}
					}
				} catch (RuntimeException | IOException e) {
					System.out.println("bad command: " + line + " (" + e + ")");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** REP_WIN_CONFIGURE (id, x, y, w, h) or one of the reports carrying only the id */
	void send(int type, int id, int... shorts) throws IOException
	{
		String[] names = { "CREATE", "CONFIGURE", "DESTROY", "SHOW", "HIDE", "FOCUS", "ICONIFY" };
		System.out.println("> REP_WIN_" + names[type - REP_WIN_CREATE] + " id " + id + (shorts.length > 0 ? " " + java.util.Arrays.toString(shorts) : ""));
		out.writeShort(type);
		out.writeShort(8 + 2 * shorts.length);
		out.writeInt(id);
		for (int v : shorts)
			out.writeShort(v);
		out.flush();
	}

	void sendCreate(Wnd... list) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(buf);
		d.writeShort(list.length);
		for (Wnd w : list) {
			System.out.println("> REP_WIN_CREATE id " + w.id + " " + w.x + "," + w.y + " " + w.w + "x" + w.h
					+ " flags " + w.flags + " " + w.title);
			byte[] t = w.title.getBytes(StandardCharsets.UTF_8);
			byte[] icon = icon(w.id);
			d.writeInt(w.id);
			for (int v : new int[] { w.x, w.y, w.w, w.h, 32, 32, 4096, 4096, w.flags, t.length, icon.length })
				d.writeShort(v);
			d.write(t);
			d.write(icon);
		}
		out.writeShort(REP_WIN_CREATE);
		out.writeShort(4 + buf.size());
		buf.writeTo(out);
		out.flush();
	}

	/**
	 * A 16x16 icon made on the spot: width, height, then ARGB pixels, each a 32-bit value sent
	 * low byte first (WMProto turns every 4 bytes round before WndIcon reads them).
	 */
	static byte[] icon(int id)
	{
		int[] colours = { 0xFFD03030, 0xFF30A030, 0xFF3050D0, 0xFFD0A020 };
		int n = 16;
		int[] v = new int[2 + n * n];
		v[0] = n;
		v[1] = n;
		for (int y = 0; y < n; y++)
			for (int x = 0; x < n; x++)
				v[2 + y * n + x] = (x < 2 || y < 2 || x >= n - 2 || y >= n - 2) ? 0xFF000000
						: (x + y) % 6 < 3 ? colours[id & 3] : 0xFFFFFFFF;
		byte[] b = new byte[v.length * 4];
		for (int i = 0; i < v.length; i++)
			for (int k = 0; k < 4; k++)
				b[i * 4 + k] = (byte) (v[i] >>> (8 * k));
		return b;
	}
}
