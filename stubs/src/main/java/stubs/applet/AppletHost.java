/*
 * Stand-in for the browser and its Java plug-in that host GuiViewer and GuiPlayer as applets: it
 * does the browser's part and no more. It creates the applet class it is given, hands it an
 * AppletStub (the name/value arguments as the page's <param> tags, code and document base as file:
 * URLs on this machine) and a plain AppletContext, puts it in a Frame that stands for the page,
 * calls init() and start(), and stop() and destroy() when that frame is closed; run as a program,
 * it then ends what the applet left running, as a browser does on leaving the page. WIDTH and HEIGHT
 * (as on the <applet> tag; default 1024 x 768) size the applet. The page has no JavaScript, so
 * its functions (setSize, closePage) are not there to be called.
 *
 * usage: java stubs.applet.AppletHost CLASS [NAME VALUE]...
 */
package stubs.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings({ "deprecation", "removal" })
public class AppletHost implements AppletStub, AppletContext
{
	final Map<String, String> params = new HashMap<String, String>();
	Applet applet;
	Frame page;
	boolean active;
	/** set when run as a program: the page's close ends the JVM */
	static boolean endWithPage;

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("usage: java stubs.applet.AppletHost CLASS [NAME VALUE]...");
			System.exit(2);
		}
		endWithPage = true;
		open(args[0], java.util.Arrays.copyOfRange(args, 1, args.length));
	}

	/** Opens the page with the applet in it, runs init() and start(), and returns the applet. */
	public static Applet open(String className, String... nameValues) throws Exception
	{
		AppletHost host = new AppletHost();
		for (int i = 0; i + 1 < nameValues.length; i += 2)
			host.params.put(nameValues[i].toLowerCase(), nameValues[i + 1]);
		host.applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
		host.applet.setStub(host);
		host.page = new Frame("Page: " + className);
		host.page.add(host.applet);
		host.applet.setPreferredSize(new Dimension(host.intParam("width", 1024), host.intParam("height", 768)));
		host.page.pack();
		host.page.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				host.close();
			}
		});
		host.page.setVisible(true);
		host.applet.init();
		host.applet.validate();
		host.active = true;
		host.applet.start();
		return host.applet;
	}

	int intParam(String name, int def)
	{
		try
		{
			return Integer.parseInt(params.get(name));
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	/**
	 * Leaving the page: stop() and destroy() off the event thread, as a browser does, then the page
	 * goes, and with it (run as a program) the threads the applet left.
	 */
	void close()
	{
		new Thread("applet-close")
		{
			public void run()
			{
				active = false;
				applet.stop();
				applet.destroy();
				page.dispose();
				if (endWithPage)
					System.exit(0);
			}
		}.start();
	}

	static URL fileUrl(File f)
	{
		try
		{
			return f.getAbsoluteFile().toURI().toURL();
		}
		catch (MalformedURLException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// AppletStub

	public boolean isActive()
	{
		return active;
	}

	public URL getDocumentBase()
	{
		return fileUrl(new File(System.getProperty("user.dir"), "page.html"));
	}

	public URL getCodeBase()
	{
		URL u = applet.getClass().getProtectionDomain().getCodeSource().getLocation();
		return u != null ? u : fileUrl(new File(System.getProperty("user.dir")));
	}

	public String getParameter(String name)
	{
		return params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public void appletResize(int width, int height)
	{
		applet.setPreferredSize(new Dimension(width, height));
		page.pack();
	}

	// AppletContext: one applet on the page, no sound, no streams; documents and status are printed

	public AudioClip getAudioClip(URL url)
	{
		return null;
	}

	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name)
	{
		return null;
	}

	public Enumeration<Applet> getApplets()
	{
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url)
	{
		System.out.println("showDocument: " + url);
	}

	public void showDocument(URL url, String target)
	{
		System.out.println("showDocument: " + url + " in " + target);
	}

	public void showStatus(String status)
	{
		System.out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream)
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator<String> getStreamKeys()
	{
		return Collections.<String>emptyList().iterator();
	}
}
