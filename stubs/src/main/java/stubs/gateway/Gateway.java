/*
 * Stand-in for the gateway ("GUI-PROXY 1.0") that GuiViewer and GuiPlayer log in to with SID and
 * TOKEN (ViewerProto.setupProxy, GuiViewer.setupProxy, GuiPlayer.setupProxy). Plain TCP on this
 * machine, one line in and one line out:
 *   -> GUI-PROXY 1.0   <- ID sid TOKEN token  -> OK, or a refusal line and the end
 *   <- GET_LOGIN_INFO  -> id:name (slave modes; from -login)
 *   <- START|MONITOR   -> OK, or OK FILENAME=name with -rec; then RFB relayed (RfbSession)
 *   <- SLWM            -> OK; then relayed to the window-manager server (-wm)
 *   <- RDPEFS          -> OK; then relayed to the next SFTP client connecting to port -sftp
 *   <- PLAYER          -> OK; then PlayerServer over stdin/stdout for the recording the SID names
 * A recording's name is SID-n; its own SID logs in with the token of SID.
 *
 * usage: java stubs.gateway.Gateway -port N -vnc HOST:PORT -pair SID:TOKEN [-pair ...]
 *        [-login ID:NAME] [-rec DIR] [-wm HOST:PORT] [-sftp PORT] [-cp PLAYER_CLASSPATH]
 */
package stubs.gateway;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Gateway
{
	final Map<String, String> pairs = new HashMap<String, String>();
	String vnc, wm, login = "0:user", classpath = System.getProperty("java.class.path");
	File recDir;
	ServerSocket sftpListener;
	/** Dual authorisation: the master session of a SID, and whether its input is held. */
	final Map<String, RfbSession> masters = new HashMap<String, RfbSession>();
	final Map<String, Boolean> held = new HashMap<String, Boolean>();
	final Set<String> names = new HashSet<String>();

	public static void main(String[] args) throws IOException
	{
		Gateway gw = new Gateway();
		int port = 0;
		for (int i = 0; i + 1 < args.length; i += 2) {
			String v = args[i + 1];
			switch (args[i]) {
			case "-port": port = Integer.parseInt(v); break;
			case "-vnc": gw.vnc = v; break;
			case "-pair": gw.pairs.put(v.substring(0, v.indexOf(':')), v.substring(v.indexOf(':') + 1)); break;
			case "-login": gw.login = v; break;
			case "-rec": gw.recDir = new File(v); gw.recDir.mkdirs(); break;
			case "-wm": gw.wm = v; break;
			case "-sftp": gw.sftpListener = new ServerSocket(Integer.parseInt(v), 5, InetAddress.getLoopbackAddress()); break;
			case "-cp": gw.classpath = v; break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		ServerSocket ss = new ServerSocket(port, 20, InetAddress.getLoopbackAddress());
		log("listening on port " + ss.getLocalPort() + ", VNC server " + gw.vnc
				+ (gw.recDir != null ? ", recording to " + gw.recDir : ""));
		while (true) {
			final Socket s = ss.accept();
			new Thread()
			{
				public void run()
				{
					gw.serve(s);
				}
			}.start();
		}
	}

	static synchronized void log(String msg)
	{
		System.out.println(String.format("%tT gateway: %s", System.currentTimeMillis(), msg));
	}

	void serve(Socket s)
	{
		String who = s.getRemoteSocketAddress().toString();
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			say(out, "GUI-PROXY 1.0");
			String line = readLine(in);
			String[] id = String.valueOf(line).split(" ");
			if (id.length != 4 || !id[0].equals("ID") || !id[2].equals("TOKEN") || !id[3].equals(tokenOf(id[1]))) {
				log(who + ": refused \"" + line + "\"");
				say(out, "ACCESS DENIED: bad SID or TOKEN");
				return;
			}
			String sid = id[1];
			say(out, "OK");
			String cmd = readLine(in);
			if ("GET_LOGIN_INFO".equals(cmd)) {
				say(out, login);
				cmd = readLine(in);
			}
			log(who + ": SID " + sid + " " + cmd);
			if ("START".equals(cmd) || "MONITOR".equals(cmd)) {
				Socket v = connect(vnc);
				String name = recDir == null ? null : newName(sid);
				say(out, name == null ? "OK" : "OK FILENAME=" + name);
				new RfbSession(this, sid, cmd.equals("MONITOR"), s, in, v).run();
			} else if ("SLWM".equals(cmd) && wm != null) {
				Socket far = connect(wm);
				say(out, "OK");
				relay(in, out, s, far.getInputStream(), far.getOutputStream(), far);
			} else if ("RDPEFS".equals(cmd) && sftpListener != null) {
				say(out, "OK");
				Socket far = sftpListener.accept();
				log(who + ": SFTP client " + far.getRemoteSocketAddress() + " joined");
				relay(in, out, s, far.getInputStream(), far.getOutputStream(), far);
			} else if ("PLAYER".equals(cmd) && recDir != null && new File(recDir, sid).isFile()) {
				final Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath,
						"com.weltarix.guiplayer.PlayerServer", new File(recDir, sid).getPath())
						.redirectError(ProcessBuilder.Redirect.INHERIT).start();
				say(out, "OK");
				relay(in, out, s, p.getInputStream(), p.getOutputStream(), new Closeable()
				{
					public void close()
					{
						p.destroy();
					}
				});
				p.waitFor();
			} else {
				say(out, "ERROR cannot serve " + cmd + " here");
			}
		} catch (Exception e) {
			log(who + ": " + e);
		} finally {
			close(s);
			log(who + ": closed");
		}
	}

	String tokenOf(String sid)
	{
		int dash = sid.lastIndexOf('-');
		if (!pairs.containsKey(sid) && dash > 0 && recDir != null && new File(recDir, sid).isFile())
			return pairs.get(sid.substring(0, dash));
		return pairs.get(sid);
	}

	synchronized String newName(String sid)
	{
		for (int n = 1;; n++) {
			String name = sid.replaceAll("[^A-Za-z0-9_.]", "_") + "-" + n;
			if (!new File(recDir, name).exists() && names.add(name))
				return name;
		}
	}

	/** A slave's message 101: 1 holds the master's input, 2 lets it through; the master gets 102. */
	synchronized void slaveCmd(String sid, int cmd) throws IOException
	{
		held.put(sid, cmd == 1);
		RfbSession m = masters.get(sid);
		log("SID " + sid + ": slave " + (cmd == 1 ? "pauses" : "continues") + (m == null ? ", no master" : ""));
		if (m != null) {
			m.held = cmd == 1;
			m.toClient(new byte[] { 102, 0, 0, (byte)cmd });
		}
	}

	synchronized void joinMaster(RfbSession m) throws IOException
	{
		masters.put(m.sid, m);
		m.held = held.getOrDefault(m.sid, true);
		if (!m.held)
			m.toClient(new byte[] { 102, 0, 0, 2 });
	}

	synchronized void leave(RfbSession m)
	{
		masters.remove(m.sid, m);
	}

	static Socket connect(String hostPort) throws IOException
	{
		int c = hostPort.lastIndexOf(':');
		return new Socket(hostPort.substring(0, c), Integer.parseInt(hostPort.substring(c + 1)));
	}

	static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0)
				return b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
			if (c != '\r')
				b.write(c);
		}
		return b.toString(StandardCharsets.UTF_8);
	}

	static void say(OutputStream out, String line) throws IOException
	{
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** Copies both ways until either side ends, then closes both. */
	static void relay(InputStream ai, OutputStream ao, Closeable a, InputStream bi, OutputStream bo, Closeable b)
			throws InterruptedException
	{
		Thread t = pump(bi, ao, a);
		pump(ai, bo, b).join();
		t.join();
	}

	static Thread pump(final InputStream in, final OutputStream out, final Closeable end)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				byte[] buf = new byte[16384];
				try {
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
						out.flush();
					}
				} catch (IOException e) {
				} finally {
					close(end);
				}
			}
		};
		t.start();
		return t;
	}

	static void close(Closeable c)
	{
		try {
			c.close();
		} catch (IOException e) {
		}
	}
}
