/*
 * Runs a remote desktop viewer for the RFB protocol, either as an applet embedded in a page or,
 * through main, as a standalone program in its own frame. init reads the parameters, picks the
 * container and starts a thread whose run() connects and authenticates, sends the protocol set-up,
 * creates the ViewerCanvas, optionally opens a window-manager link and a file-transfer connection,
 * and then hands control to the canvas's protocol loop until the session ends. The shared
 * GridBagLayout and constraints, the frame and the current container are reused as the viewer
 * moves between the page, a detached frame and fullscreen. Errors go through fatalError, which
 * shows a status message before destroying or exiting; exit disposes the windows and disconnects
 * every socket.
 */
package com.weltarix.guiviewer;

import com.weltarix.guilib.util.DesCipher;
import com.weltarix.guilib.util.SplashScreen;
import com.weltarix.guilib.util.Utility;
import com.weltarix.guiviewer.wm.WMEvent;
import com.weltarix.guiviewer.wm.WMEventAdapter;
import com.weltarix.guiviewer.wm.WndManager;
import com.weltarix.sftp.server.ProcessThread;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MouseInfo;
import java.awt.Panel;
import java.awt.Point;
import java.awt.ScrollPane;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The Runnable body is run() below, executed by the rfbThread that init creates with this object.
 */
public class GuiViewer extends Applet implements Runnable {
	/**
	 * True by default so a browser-created instance behaves as an applet; main switches it off
	 * before init.
	 */
	private boolean inAnApplet = true;
	private boolean inSeparateFrame = false;
	private boolean startedByLoader = false;

	/**
	 * Command-line arguments kept for readParameter, which reads them as name/value pairs.
	 */
	private String[] mainArgs;

	/**
	 * sock carries the RFB session, wmsock the window-manager link and sftpSock the file-transfer
	 * connection; disconnect closes all three.
	 */
	Socket sock;
	Socket wmsock;
	Socket sftpSock;

	ViewerProto rfb;
	/**
	 * disconnect sets this to null, and processNormalProtocol uses that null to tell shutdown from
	 * a real socket error.
	 */
	Thread rfbThread;
	Thread wmThread;
	KeyboardHook kbdhook;
	WndManager wm;
	Frame vncFrame;
	Container vncContainer;
	Panel canvasPanel;
	ScrollPane desktopScrollPane;
	GridBagLayout gridbag;
	GridBagConstraints gbc;
	ButtonPanel buttonPanel;
	Label connStatusLabel;
	ViewerCanvas vc;
	SplashScreen splashScreen;
	/**
	 * Set at the start of every fatalError call, so a splash-screen cancel that arrives during its
	 * status wait does not start a second fatal error.
	 */
	boolean isProcessingFatalError;

	/**
	 * Switched by start/stop, frame activation and the browser focus callbacks.
	 */
	boolean isViewerActive;

	OptionsFrame options;
	String cursorUpdatesDef;
	String eightBitColorsDef;

	/**
	 * Replaced by the MODE parameter in readParameters, with "client" when absent; "monitor" and
	 * the slave modes make the session view only, and the value is passed to the proxy handshake.
	 */
	String mode = "client";
	/**
	 * Filled from the SRFBFILE parameter or from an "OK FILENAME=" reply during the proxy
	 * handshake.
	 */
	String srfbfile = null;

	// Parameters, and their default values if any
	String host;
	int port;
	/**
	 * Zero, the default, turns the window-manager path off in createWndManager.
	 */
	int wmport;
	String sid;
	String token;
	/**
	 * Filled by readPasswordParameters from PASSWORD, or from the decrypted ENCPASSWORD when that
	 * is given; when null, the user is asked during VNC authentication.
	 */
	String passwordParam; // plain-text password
	
	int eventSleep; // be nice to input events
	int keyInterval;
	int idleTimeout;
	
	boolean acceptCutText = true;
	boolean sendCutText = true;
	String clipEncode; // clipboard text encoding
	/**
	 * Read in kilobytes and stored in bytes, so the default of 1024 becomes 1048576.
	 */
	int clientTextLimit; // in bytes
	
	/**
	 * With 1, the default, createSocket opens TLS connections that trust only certStr; any other
	 * value gives plain sockets.
	 */
	int secure = 1;
	/**
	 * When true, run() calls startSFTPServer to open an extra connection.
	 */
	boolean rdpefs = false;
	
	/**
	 * When true and the session is not view only, init starts the keyboard hook thread.
	 */
	boolean hook = true;
	/**
	 * When true, the RFB connection uses a plain Socket to the raw host value and the
	 * window-manager socket skips the proxy handshake.
	 */
	boolean debug = false;
	String sessionTitle = null;

	String redirectFile;

	//
	// Values which can be specified as applet parameters, and their defaults
	//
	boolean showControls;
	/**
	 * When true, a remote close leaves the window open with a disconnected title instead of ending
	 * through fatalError.
	 */
	boolean showOfflineDesktop;
	int deferScreenUpdates;
	int deferCursorUpdates;
	int deferUpdateRequests;

	/**
	 * Mode strings compared with mode: the master mode adds a suffix to the title, and both slave
	 * modes disable input.
	 */
	static final String modeDualMaster = "dm";
	static final String modeDualSlaveDisable = "dsd";
	static final String modeDualSlaveDisableManual = "dsdm";
	String slaveLoginId;
	String slaveLoginName;

    /**
     * PEM certificate that createSocket loads, once, as the only entry of the trust store used for
     * secure connections.
     */
    String certStr = "-----BEGIN CERTIFICATE-----\nMIIFijCCA3KgAwIBAgIJAI1odml+POnQMA0GCSqGSIb3DQEBBQUAMH0xCzAJBgNVBAYTAkNOMREwDwYDVQQIEwhaaGVqaWFuZzERMA8GA1UEBxMISGFuZ3pob3UxFDASBgNVBAoTC1RpcFNlYyBJbmMuMR4wHAYDVQQLExVDZXJ0aWZpY2F0ZSBBdXRob3JpdHkxEjAQBgNVBAMTCVRpcFNlYyBDQTAeFw0wODEyMDQwOTIzNDVaFw0xODEyMDQwOTIzNDVaMH4xCzAJBgNVBAYTAkNOMREwDwYDVQQIEwhaaGVqaWFuZzERMA8GA1UEBxMISGFuZ3pob3UxFDASBgNVBAoTC1RpcFNlYyBJbmMuMR4wHAYDVQQLExVDZXJ0aWZpY2F0ZSBBdXRob3JpdHkxEzARBgNVBAMTClByb2R1Y3QgQ0EwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCvHprMlLdBxtJM8gemmtny7znVqMO3hb8SB7MY5qBB1ThqVp4BEkUNJ34YHcYH9Af3CHoE9m7oovVnVffG5iZd08qmf2STbZ/VDaCpF5BN5XM8Z3W88M9Clce7XnqY7jssSFzC83d4hIbs+cXefVFph8PlyjRzsAb3u7IT9iKD8o2KYfjwbjSuIAn5R5ir4qn0ao/3x4TShTFlohIe/U81pnilKCu5U0+VfAtjDOvHBTSgXm/xjeyugmhdeVAXKUBaAoYYeILYd6+0bxXIdBBImzfpLbPeYRinZ7waUQJsP6yVJ4G9MXwldSG6TjGCjbT8zlJ92u3KN+zwz25ZXvcHAgMBAAGjggEKMIIBBjAdBgNVHQ4EFgQUsE/4JN1A3zevd7APbAtccVStzDcwgbAGA1UdIwSBqDCBpYAUTM82iP8Z+pqtnV0a20DwowcutcihgYGkfzB9MQswCQYDVQQGEwJDTjERMA8GA1UECBMIWmhlamlhbmcxETAPBgNVBAcTCEhhbmd6aG91MRQwEgYDVQQKEwtUaXBTZWMgSW5jLjEeMBwGA1UECxMVQ2VydGlmaWNhdGUgQXV0aG9yaXR5MRIwEAYDVQQDEwlUaXBTZWMgQ0GCCQDyEE92uVf6tTASBgNVHRMBAf8ECDAGAQH/AgEBMAsGA1UdDwQEAwIBhjARBglghkgBhvhCAQEEBAMCAFUwDQYJKoZIhvcNAQEFBQADggIBADBfcrj2jVjhH1nq4rN9zru56zFDkZRTTCbBOfo8ZFUC4A1c9+ECRyTNsrjZvbIjPDTjs3JS6XS/stNZKrSR43467k77mxzGCfyHrWprIQu+DSGApoiQhCePO6sjcjA6iSVJk4AGz+7Zq3ZViUcCPOm/23fGMkh/YAfcruE/kfi47hy+c8pkzWArWvBcydQU+COOxpqCEFCxIX++LFg0HqQQbL2OQjITVIAcc7KvnKmTEn6rEGFt7pwHp5nI0zd6KqZvv4pX5wmQ2LjFp+gJsBLW7rbskAasicjAGdyEBImWKefKQHa2nL5M+Q4Hn6PAbJBLDKUMXHGjYEKJBjUsjxLs686efNz1/mbCNLkIdXTImXMaMIiQP/3YjUBMyKb9+nFySiVat8rnb4DfT5PLOV0K5xsfgN6m9XoF2C4A9zKE5tOt+Nyix1cy82rYaWC+NmIBfhaI0O7JYDKroiUg1fIeeLIXg4kyXU2qkyGt1/VlSmYIys5sR8gcFKhz+9hdP7+dxYORIqFRcaB/84O2Z8zOon9HcuNSS9xdPHWrskkSMzFAK7mp6uXPkokDr9yI2ZMl896q37BosF8eVr7P+2tzuHlZtvYPtEFeO++j9WCKHZlMh+LIsrrvFEsPtjw6UbGeoweT0/JkEt8vqTPlTe4lBs0FvchFLOSlgM7z5Qql\n-----END CERTIFICATE-----";

	//
	// main() is called when run as a java program from the command line.
	// The Viewer runs its normal rfbThread in this case.
	//

	public static void main(String[] args) {
		// Standalone start: arguments are stored before init because readParameter scans them, and
		// the flags make the viewer build its own frame.
		GuiViewer viewer = new GuiViewer();
		viewer.setMainArgs(args);
		viewer.setInAnApplet(false);
		viewer.setInSeparateFrame(true);
		viewer.init();
		viewer.start();
	}

	static boolean isSlave(String mode)
	{
		// Throws on a null mode; readParameters replaces a missing MODE with "client", so mode is
		// non-null after init.
		return mode.equals(modeDualSlaveDisable) || mode.equals(modeDualSlaveDisableManual);
	}
	
	static boolean isSlaveInputEnabled(String mode)
	{
		// Because this returns false, init makes every slave mode view only.
		return false;
	}
	
	static boolean isSlaveManual(String mode)
	{
		// Only the manual slave mode skips the automatic pause/continue click in run().
		return mode.equals(modeDualSlaveDisableManual);
	}
	
	//
	// init()
	//

	public void init() {
		// Done first so the messages that readParameters prints already go to the redirect file.
		redirectSystemOutput();
		readParameters();
		System.out.println("mode:" + mode);
		// refApplet lets the hook thread, attachToBrowser, the close handler and the screen-size
		// fallbacks reach this instance.
		refApplet = this;

		// Standalone and "Open New Window" runs draw into a new Frame; otherwise the applet panel
		// itself is the container.
		if (isInSeparateFrame()) {
			createVncFrame();
			vncContainer = vncFrame;
		} else {
			vncContainer = this;
		}

		//
		// Create the "Options" window.
		//

		options = new OptionsFrame(this);
		// Monitor and slave modes send no input; init then skips the keyboard hook for them.
		if (mode.equals("monitor") || (isSlave(mode) && !isSlaveInputEnabled(mode)))
			options.viewOnly = true;

		cursorUpdatesDef = null;
		eightBitColorsDef = null;

		if (isInAnApplet()) {
			// An embedded applet recenters the canvas whenever the page resizes it.
			addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					setCanvasLoactionCenter();
				}
			});
		}

		//
		// Create a thread to do rfb socket communications.
		//

		rfbThread = new Thread(this);
		// The connection runs on its own thread, so init returns to the caller while connecting is
		// still in progress.
		rfbThread.start();

		// The hook is installed on a separate thread so that init is not held up while it starts.
		if (hook && !options.viewOnly) {
			Thread hookthread = new Thread() {
				public void run() {
					kbdhook = new KeyboardHook();
					kbdhook.startKbdHook((GuiViewer)refApplet);
				}
			};

			hookthread.start();
		}
	}

	//
	// run() - executed by the rfbThread to deal with the RFB socket.
	//

	public void run() {
		// Layout objects are made here, on the RFB thread, because addViewerComponents,
		// scaleCanvas and the status label all reuse these same instances later.
		gbc = createGridBagConstraints();
		gridbag = new GridBagLayout();
		vncContainer.setLayout(gridbag);

		// The button panel is created before connecting so that it exists when the viewer
		// components are added.
		if (showControls) {
			buttonPanel = new ButtonPanel(this);
			if (isSlave(mode))
				buttonPanel.setDualSlaveMode(true);
			buttonPanel.setBackground(SystemColor.control);
		}

		try {
			// Order matters: the splash must exist before the status calls, authentication needs
			// the open socket, and the canvas needs the framebuffer size from ServerInit.
			runSplashScreen();
			connectAndAuthenticate();
			doProtocolInitialisation();

			// create canvas with zero width and height
			createCanvas(0, 0);
			vc.updateFramebufferSize();

			// Opens the file-transfer connection, if enabled, before the window manager so that it
			// uses the host chosen by tryCreateSocket.
			startSFTPServer();

			// A working window manager replaces the scroll pane and frame; when it fails, the
			// normal viewer components are built instead.
			if (createWndManager()) {
				// the window manager shows the desktop, so hide the viewer frame
				if (vncFrame != null)
					vncFrame.setVisible(false);
				runWndManager();
			} else {
				createViewerComponents();
				registerHotKeyListener(vncContainer);

				if (isInSeparateFrame()) {
					// An empty or missing SESSIONTITLE falls back to the desktop name from
					// ServerInit.
					if (sessionTitle == null || sessionTitle.length() == 0)
						sessionTitle = rfb.getDesktopName();
					if (options.viewOnly)
						sessionTitle = sessionTitle + "[view only]";
					vncFrame.setTitle(sessionTitle);
					vncFrame.setVisible(true);

					vc.resizeDesktopFrame();
					setLocationScreenCenter(vncFrame);
				}

				// hide splash screen after desktop shown
				if (splashScreen != null) {
					// The splash stays up until the desktop is visible, so status messages up to
					// this point go to it.
					splashScreen.dispose();
					splashScreen = null;
				}
			}

			// Automatic slave mode clicks pause/continue once at start; the manual slave mode
			// leaves it to the user.
			if (showControls && isSlave(mode) && !isSlaveManual(mode))
				buttonPanel.onPauseContinueClicked(null);

			// Master mode adds a fixed suffix to the title, which restoreTitle can later remove.
			if (mode.equals(modeDualMaster))
				appendTitle(" 等待复核");

			moveFocusToDesktop();
			// Blocks on this thread until the protocol loop ends or throws.
			processNormalProtocol();

		} catch (NoRouteToHostException e) {
			fatalError("Network error: no route to server: " + host, e);
		} catch (UnknownHostException e) {
			fatalError("Network error: server name unknown: " + host, e);
		} catch (ConnectException e) {
			fatalError("Network error: could not connect to server: " + host
					+ ":" + port, e);
		} catch (EOFException e) {
			// With Show Offline Desktop, a remote close disables input, marks the title and greys
			// the buttons but leaves the window up.
			if (showOfflineDesktop) {
				e.printStackTrace();
				System.out.println("Session over: remote side closed connection");

				if (vc != null)
					vc.enableInput(false);
				if (isInSeparateFrame())
					vncFrame.setTitle(rfb.getDesktopName() + " [disconnected]");
				// The RFB socket is closed only if it is still connected.
				if (sock != null && sock.isConnected())
					disconnect();

				if (showControls && buttonPanel != null) {
					buttonPanel.disableButtonsOnDisconnect();
					if (isInSeparateFrame())
						vncFrame.pack();
					else
						validate();
				}
			} else {
				fatalError("Session over: remote side closed connection", e);
			}
		} catch (Exception e) {
			// Any other exception ends the session through fatalError, including authentication
			// failures thrown by connectAndAuthenticate.
			fatalError("Session over", e);
		}
	}

	void runSplashScreen()
	{
		// Applets get no splash screen, so their status goes to the label in the container.
		if (isInAnApplet())
			return;

		splashScreen = new SplashScreen();
		try
		{
			// The callback is found by name through reflection, so renaming onSplashScreenCanceled
			// only prints a NoSuchMethodException and the cancel button then does nothing.
			splashScreen.registerCancleEventCallback(this.getClass().getMethod("onSplashScreenCanceled"), this.refApplet);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		splashScreen.splash();
	}

	// when Canceled event raised, exit viewer
	public void onSplashScreenCanceled()
	{
		// let some one waiting for this event to stop waiting
		synchronized (splashScreen)
		{
			// Wakes any thread waiting in showConnectionStatus so that its delay ends at once.
			splashScreen.notifyAll();
		}

		// Skipped while a fatal error is already underway, since that error will close the viewer
		// anyway.
		if (!isProcessingFatalError)
			fatalError("Session over: canceled by user on starting", new EOFException("canceled by user on starting"), 1);
	}
	
	//
	// new Window Manager
	//
	protected boolean createWndManager() {
		// A zero WMPORT means no window manager is configured.
		if (wmport == 0)
			return false;

		// Requires a connected RFB socket, so run() calls this only after authentication.
		if (sock != null && sock.isConnected()) {
			try {
				showConnectionStatus("Starting window manager...");

				// Uses the host picked by tryCreateSocket and the same TLS setting; the "SLWM"
				// mode tells the proxy which service follows.
				wmsock = createSocket(host, wmport);
				if (!debug)
					setupProxy("SLWM\n", wmsock, sid, token);

				wm = new WndManager(wmsock.getInputStream(), wmsock.getOutputStream());
				wm.addWMEventListener(new WMEventAdapter()
				{
					public void reportEventReceived(WMEvent e)
					{
						// start process
						if (e.getCode() == WMEvent.REP_WIN_CREATE)
						{
							// The event data is an Object array whose first element is the window
							// count; the splash closes once at least one window exists.
							int windowCount = (Integer)((Object[])e.getData())[0];
							if (splashScreen != null && windowCount > 0)
							{
								splashScreen.dispose();
								splashScreen = null;
							}
						}
					}

					public void exitEventRaised(WMEvent e)
					{
						// The error is reported first, then exit releases the windows and sockets.
						fatalError("Session over: Window Manager Exited.", new IOException("Window Manager Socket Closed"));
						exit();
					}
				});

				return true;
			}
			catch (Exception e) {
				// Failure is not fatal: the half-open socket is closed and both fields are cleared
				// so that disconnect and onVncFrameResized treat the window manager as absent.
				showConnectionStatus("Window manager: Failed!", 1000);

				if (wmsock != null) {
					try {
						wmsock.close();
					} catch (IOException e1) {}
				}

				wmsock = null;
				wm = null;
				e.printStackTrace();
			}
			// end try-catch
		} //end if

		return false;
	}

	protected void runWndManager() {
		// Does nothing when createWndManager failed or was not reached.
		if (wm == null)
			return; // do nothing if wm not defined

		// set MemImage of vc as paint source
		wm.setPaintSource(vc.getMemImage());
		// set vc as repeater of Mouse and Key
		wm.setKeyRepeater(vc);
		wm.setMouseRepeater(vc);
		wm.setMouseMotionRepeater(vc);
		wm.setMouseWheelRepeater(vc);
		wm.setFocusRepeater(vc);

		// start wmThread
		wmThread = new Thread(wm);
		// The window manager loop runs on its own thread because the RFB thread goes on into
		// processNormalProtocol.
		wmThread.start();

		showConnectionStatus("Window manager is running");
		// A one-millisecond delay keeps the message on the splash without holding up start-up.
		showConnectionStatus("Waiting for application...", 1);
	}

	private void createViewerComponents() throws IOException {
		// The canvas sits inside a black panel, which in turn sits inside a scroll pane, so that a
		// desktop smaller than the window is framed in black and a larger one scrolls.
		canvasPanel = new Panel();

		canvasPanel.setLayout(gridbag);
		gridbag.setConstraints(canvasPanel, gbc);
		canvasPanel.setBackground(Color.black);
		canvasPanel.add(vc);

		desktopScrollPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
		desktopScrollPane.setBackground(Color.black);
		desktopScrollPane.add(canvasPanel);

		addViewerComponents(vncContainer);
	}

	GridBagConstraints createGridBagConstraints() {
		GridBagConstraints gbc = new GridBagConstraints();
		// Each component takes a whole row and stretches both ways; -1 for gridx and gridy is
		// GridBagConstraints.RELATIVE.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = -1;
		gbc.gridy = -1;
		return gbc;
	}

	void addViewerComponents(Container container) {
		// Shared by run(), detach, attach and frameview, so the same components can move between
		// the applet and the frame.
		container.setLayout(gridbag);

		if (showControls) {
			// Zero vertical weight keeps the button row at its preferred height; the scroll pane
			// below gets weight 1.0 and all the spare space, which also leaves gbc at 1.0 for
			// later callers.
			gbc.weighty = 0.0;
			container.add(buttonPanel, gbc);
			buttonPanel.enableButtons();
		}

		gbc.weighty = 1.0;
		container.add(desktopScrollPane, gbc);

		container.validate();
	}

	void setLocationScreenCenter(Frame frame) {

		// Centres the frame inside the screen area left by the screen insets; for example, a
		// 1920x1040 area at offset (0,0) and a 1024x768 frame give (448,136).
		Dimension screenSize = getScreenClientSize();
		Point clientOffset = getScreenClientOffset();

		int posX = clientOffset.x + (screenSize.width - frame.getWidth()) / 2;
		int posY = clientOffset.y
				+ (screenSize.height - frame.getHeight()) / 2;

		// if x or y <0, set the position at top left corner of the desktop
		if (posX >= 0 && posY >= 0)
			frame.setLocation(posX, posY);
		else
			frame.setLocation(clientOffset.x, clientOffset.y);
	}

	// In all components capture key event and to test it is hot-key
	protected void registerHotKeyListener(Component com) {
		// Adds the listener to the component and, recursively, to each child present now;
		// components added later do not get it.
		com.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				dispatchHotKey(evt);
			}
		});

		if (com instanceof Container) {
			Container ctn = (Container) com;
			for (int i = 0; i < ctn.getComponentCount(); i++)
				registerHotKeyListener(ctn.getComponent(i));
		}
	}

	private void addClosingListenerForHotKey(Window window) {
		window.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				// When the frame closes, focus goes to the button panel if it is visible,
				// otherwise to the canvas.
				moveFocusForHotKey();
			}
		});
	}

	public void dispatchHotKey(KeyEvent evt) {

		// Esc is the only key handled here.
		switch (evt.getKeyCode()) {
		case KeyEvent.VK_ESCAPE: {

			int modifier = 0;
			// Uses the modifier state tracked by the keyboard hook while it is loaded and running,
			// otherwise the event's own extended modifiers.
			if (kbdhook != null && kbdhook.isLoaded() && !kbdhook.isStopped())
				modifier = kbdhook.getModifier();
			else
				modifier = evt.getModifiersEx();

			// Ctrl+Alt+Esc leaves full screen
			int hotKeyModifierEx = KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK;
			// Both Ctrl and Alt must be down, and any other modifiers may be down too; the window
			// then goes back to the normal framed view.
			if (isFullscreen() && (modifier & hotKeyModifierEx) == hotKeyModifierEx)
				frameview(false);

			break;
		}
		}
	}

	public boolean detached() {
		// True only for an embedded applet whose own frame is currently shown.
		return isInAnApplet() && vncFrame != null && vncFrame.isVisible();
	}

	public void detachFromBrowser() {
		detachFromBrowser(false);
	}

	public void detachFromBrowser(boolean fromFloat) {
		// only if inAnApplet, then has session "detach from browser" concept if
		// not inSeparateFrame mode
		if (!isInAnApplet() || isInSeparateFrame())
			return;

		// The frame is created only once and kept when it is hidden, so later detaches reuse it
		// along with its listeners.
		if (vncFrame == null) {
			createVncFrame();
			vncFrame.setTitle(rfb.getDesktopName()+(options.viewOnly?"[view only]":""));
			registerHotKeyListener(vncFrame);
			addClosingListenerForHotKey(vncFrame);
		}

		if (!vncFrame.isVisible()) {
			// fromFloat is true when fullscreen() calls this; that caller shows the frame itself,
			// so here the frame is neither shown nor centred.
			buttonPanel.onDetach();

			vncContainer = vncFrame;
			addViewerComponents(vncFrame);

			if (!fromFloat) {
				vncFrame.setVisible(true);
				vncFrame.validate();
				vc.updateSize();

				setLocationScreenCenter(vncFrame);
			}

			moveFocusToDesktop();

			// set default frame size
			frameWidth = vncFrame.getWidth();
			frameHeight = vncFrame.getHeight();
			setOldLocation(vncFrame.getLocation().x, vncFrame.getLocation().y);
		}
	}

	public void attachToBrowser() {
		// Does nothing unless the applet is currently detached.
		if (detached()) {
			// hide frame on the top of browser
			vncFrame.setVisible(false);

			// Fullscreen is left first so that the canvas panel goes back into the scroll pane
			// before the components move into the applet.
			if (isFullscreen())
				frameview(true);

			buttonPanel.onAttach();

			// The applet becomes the container again, so scaleCanvas and the status label use it.
			vncContainer = refApplet;
			addViewerComponents(refApplet);

			vc.updateSize();
			moveFocusToDesktop();
		}
	}

	private void setOldLocation(int x, int y) {
		// Clamps the remembered position to the screen: x becomes 0 if less than 24 pixels of the
		// frame would remain visible, and y becomes 0 if it is negative or lower than the screen
		// height minus the title-bar inset; for example, an 800-wide frame at x=-900 gives 0,
		// since -900 < -776.
		Dimension dim = getScreenClientSize();
		Point clientOffset = getScreenClientOffset();

		Insets insets = vncFrame.getInsets();

		// check x in [-(width - 24), screen size.width-24]
		frameX = (x < -(vncFrame.getWidth() - 24) || (x + clientOffset.x) > (dim
				.getWidth() - 24)) ? 0 : x;

		// check y in [0, screen size.height-insets.top]
		frameY = (y < 0 || (y + clientOffset.y) > (dim.getHeight() - insets.top)) ? 0
				: y;

	}

	public boolean isFullscreen() {
		// Fullscreen means the frame has no decorations and at least one of the maximized bits is
		// set.
		return (vncFrame != null && vncFrame.isUndecorated())
				&& (vncFrame.getExtendedState() & Frame.MAXIMIZED_BOTH) > 0;
	}

	public void fullscreen() {

		if (isInAnApplet() && !detached()) {
			// An embedded viewer must first move into its own frame, since only a frame can go
			// fullscreen.
			detachFromBrowser(true);
		}

		// Only the canvas panel is kept, so the button row and scroll bars leave the screen; the
		// floating button frame takes over as the controls.
		vncFrame.removeAll();
		vncFrame.add(canvasPanel);

		// AWT lets decorations change only while the frame is not displayable, so the frame is
		// disposed before setUndecorated and shown again afterwards.
		vncFrame.dispose();
		vncFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
		vncFrame.setUndecorated(true);

		vncFrame.setVisible(true);

		if (floatButtonFrame == null)
			createFloatButtonFrame();

		// Recentred on every entry into fullscreen because the frame width may have changed.
		RelocateFloatButtonFrame();
	}

	public void frameview(boolean fromFloat) {
		if (floatButtonFrame != null && floatButtonFrame.isVisible())
			floatButtonFrame.setVisible(false);
		// The button row may still be hidden from the fullscreen layout, so it is shown again
		// before being re-added.
		buttonPanel.setVisible(true);

		vncFrame.removeAll();
		vncFrame.setLayout(gridbag);
		vncFrame.setState(Frame.NORMAL);
		vncFrame.setExtendedState(Frame.NORMAL);
		// Disposed again so that the title bar and borders can be turned back on.
		vncFrame.dispose();
		vncFrame.setUndecorated(false);

		// Restores the size and position saved by setOldLocation; when fromFloat is false, the
		// call to setLocationScreenCenter below then replaces the position.
		vncFrame.setSize(frameWidth, frameHeight);
		vncFrame.setLocation(frameX, frameY);

		gbc.weighty = 1.0;
		gridbag.setConstraints(canvasPanel, gbc);
		// Fullscreen took the canvas panel out of the scroll pane, so it is put back before the
		// normal components are added.
		desktopScrollPane.add(canvasPanel);
		addViewerComponents(vncFrame);

		if (!fromFloat) {
			vncFrame.setVisible(true);
			vc.updateSize();

			setLocationScreenCenter(vncFrame);
		}
	}

	/**
	 * Floating controls used only in fullscreen, created on first use and then kept.
	 */
	private Frame floatButtonFrame = null;
	/**
	 * The last normal-state size and clamped position, updated by the resize and move listeners
	 * and by detaching.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int frameX = 0;
	private int frameY = 0;

	private void createFloatButtonFrame() {
		final ButtonPanel panel = new ButtonPanel(this) {
			public void onAttach() {
				// The floating panel's attach action goes to the main button panel, so both stay
				// in the same state.
				buttonPanel.onAttach();
			}
		};

		floatButtonFrame = new Frame() {
			// Tracks visibility so that rollIn and rollOut call setVisible only when the state
			// actually changes.
			byte rollState; // 0:invisible, 1:visible

			{
				// A toolkit-wide listener sees mouse motion over every window, since in fullscreen
				// the pointer moves over the canvas and not over the hidden frame.
				Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
					public void eventDispatched(AWTEvent event) {
						if (isFullscreen() && event instanceof MouseEvent
								&& ((MouseEvent) event).getID() == MouseEvent.MOUSE_MOVED) {
							Point framePos = floatButtonFrame.getLocation();
							int framePosX = (int) framePos.getX();
							int framePosXByWidth = framePosX
									+ floatButtonFrame.getWidth();

							int xOnScreen = getXOnScreen();
							int yOnScreen = getYOnScreen();

							// Pointer within 3 pixels of the top and within the frame's horizontal
							// span shows the controls; moving below the main button panel's height
							// or outside the span hides them again.
							if (yOnScreen <= 3
									&& (xOnScreen >= framePosX && xOnScreen <= framePosXByWidth))
								rollOut();
							else if (yOnScreen > buttonPanel.getHeight()
									|| xOnScreen < framePosX
									|| xOnScreen > framePosXByWidth)
								rollIn();
						}
					}

					private int getXOnScreen() {
						// Screen coordinates come from MouseInfo because a MouseEvent's own x and
						// y are relative to its source component.
						return (int) MouseInfo.getPointerInfo().getLocation().getX();
					}

					private int getYOnScreen() {
						return (int) MouseInfo.getPointerInfo().getLocation().getY();
					}
				}, AWTEvent.MOUSE_MOTION_EVENT_MASK);

				rollState = 0;
			}

			public void rollIn() {
				if (rollState != 0) {
					setVisible(false);
				}
				rollState = 0;
			}

			public void rollOut() {
				if (rollState != 1) {
					setVisible(true);
				}
				rollState = 1;
			}
		};

		// Configures the floating panel for the detached fullscreen state, with its buttons and
		// remote-access controls enabled.
		panel.onDetach();
		panel.onFullScreen();
		panel.enableButtons();
		panel.enableRemoteAccessControls(true);

		floatButtonFrame.setUndecorated(true);
		floatButtonFrame.add(panel);
		floatButtonFrame.pack();
	}

	private void RelocateFloatButtonFrame() {
		if (vncFrame == null || floatButtonFrame == null)
			return;

		// Centres the floating bar at the top edge; for example, a 1920-wide frame and a 600-wide
		// bar give x=660.
		int x = (vncFrame.getWidth() - floatButtonFrame.getWidth()) / 2;
		floatButtonFrame.setLocation(x, 0);
	}

	public void setCanvasLoactionCenter() {
		// Does nothing before the canvas exists or while it has no parent.
		if (vc == null || vc.getParent() == null)
			return;

		int parent_w = vc.getParent().getWidth();
		int parent_h = vc.getParent().getHeight();
		int canvas_w = vc.getWidth();
		int canvas_h = vc.getHeight();

		// Centres the canvas only along axes where it is smaller than its parent, otherwise keeps
		// it at 0; for example, an 800x600 canvas in a 1000x800 parent goes to (100,100).
		vc.setLocation(
				(canvas_w < parent_w) ? (parent_w - canvas_w) / 2 : 0,
						(canvas_h < parent_h) ? (parent_h - canvas_h) / 2 : 0);

		moveFocusToDesktop();
	}

	public Dimension getScreenClientSize() {
		// Starts from the full screen size and subtracts the screen insets, such as a taskbar;
		// when vncFrame is null, the applet's graphics configuration is used instead, and if both
		// fail, the full screen size is returned.
		Dimension clientSize = getToolkit().getScreenSize();

		try {
			Insets defInsets = vncFrame.getToolkit().getScreenInsets(
					vncFrame.getGraphicsConfiguration());
			clientSize.width -= defInsets.left + defInsets.right;
			clientSize.height -= defInsets.top + defInsets.bottom;
		} catch (Exception e) {
			e.printStackTrace();

			try {
				Insets defInsets = refApplet.getToolkit().getScreenInsets(
						refApplet.getGraphicsConfiguration());
				clientSize.width -= defInsets.left + defInsets.right;
				clientSize.height -= defInsets.top + defInsets.bottom;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} finally {
			return clientSize;
		}
	}

	public Point getScreenClientOffset() {
		// Top-left corner of the usable screen area, using the same frame-then-applet fallback and
		// (0,0) when both fail.
		Point defPoint;
		try {
			Insets defInsets = vncFrame.getToolkit().getScreenInsets(
					vncFrame.getGraphicsConfiguration());
			defPoint = new Point(defInsets.left, defInsets.top);
		} catch (Exception e) {
			e.printStackTrace();

			try {
				Insets defInsets = refApplet.getToolkit().getScreenInsets(
						refApplet.getGraphicsConfiguration());
				defPoint = new Point(defInsets.left, defInsets.top);
			} catch (Exception ex) {
				ex.printStackTrace();

				defPoint = new Point(0, 0);
			}
		} finally {
		}
		return defPoint;
	}

	public void releaseAllHookedKeys() {
		// Nothing to release before the protocol is set up or after the socket closes.
		if (rfb == null || sock == null || sock.isClosed())
			return;

		// Locks rfb so that the key-release messages are serialised with any other code that also
		// locks rfb.
		synchronized (rfb) {
			try {
				rfb.releaseAllKeys();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Clears the hook's modifier state so that a Ctrl or Alt released while the focus was
		// elsewhere is not still seen as held by dispatchHotKey.
		if (kbdhook != null)
			kbdhook.setModifier(0);
	}

	public void onBrowserWindowBlur() {
		// Only embedded, attached applets react to browser focus; a detached frame uses its own
		// activation events.
		if (!inAnApplet || detached())
			return;

		// The viewer stays active if the canvas itself still holds focus, but held keys are
		// released in every case.
		if (vc == null || !vc.isFocusOwner()) {
			isViewerActive = false;
		}

		releaseAllHookedKeys();
	}

	public void onBrowserWindowFocus() {
		if (!inAnApplet || detached())
			return;

		isViewerActive = true;
	}

	// Create VNC Frame
	private void createVncFrame() {
		// Creates the frame for standalone, new-window or detached use, together with listeners
		// for closing, activation, maximizing, resizing and moving.
		vncFrame = new Frame();
		vncFrame.setBackground(Color.black);
		WindowAdapter frameListener = new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				releaseAllHookedKeys();
				// A detached applet is first put back into the page, and the page's JavaScript
				// closePage function is called before exit.
				if (isInAnApplet() && detached()) {
					attachToBrowser();
					Utility.callJavaScript("closePage",
							null, refApplet);
				}
				System.out.println("Closing window");
				exit();
			}

			public void windowActivated(WindowEvent e) {
				isViewerActive = true;
			}

			public void windowDeactivated(WindowEvent e) {
				// An attached applet's hidden frame is ignored here; browser blur handles that
				// case instead.
				if (!isInAnApplet() || detached()) {
					isViewerActive = false;
					releaseAllHookedKeys();
				}
			}

			public void windowStateChanged(WindowEvent evt) {
				// Maximizing the frame by any means switches to the borderless fullscreen mode.
				if ((evt.getNewState() & Frame.MAXIMIZED_BOTH) > 0)
					fullscreen();
			}
		};
		vncFrame.addWindowListener(frameListener);
		// addWindowListener alone does not deliver windowStateChanged, so the same adapter is
		// registered a second time.
		vncFrame.addWindowStateListener(frameListener); // windowStateChanged comes only this way

		vncFrame.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent evt) {
				// Events from a hidden frame are ignored, which keeps the sizes reset by dispose
				// and setVisible from being recorded.
				if (!evt.getComponent().isShowing())
					return;
				// remember size and location only in normal window state
				if (!isFullscreen()
						&& (vncFrame.getExtendedState() == Frame.NORMAL)) {
					frameWidth = vncFrame.getWidth();
					frameHeight = vncFrame.getHeight();
					setOldLocation(vncFrame.getLocation().x,
							vncFrame.getLocation().y);
				}

				setCanvasLoactionCenter();

				onVncFrameResized();
			}

			public void componentMoved(ComponentEvent evt) {
				if (!evt.getComponent().isShowing())
					return;
				// remember location only in normal window state
				if (!isFullscreen()
						&& (vncFrame.getExtendedState() == Frame.NORMAL))
					setOldLocation(vncFrame.getLocation().x,
							vncFrame.getLocation().y);
			}
		});
	}

	// auto fit to 'vncFrame'
	void onVncFrameResized() {
		// Autofit is skipped while the window manager is doing the drawing.
		if (wm != null)
			return;

		// Applies only when the frame is active and the button panel's autofit option is on.
		if (vncFrame.isActive() && buttonPanel != null && buttonPanel.autofit) {
			if (isFullscreen())
				return;

			int framebufferWidth = rfb.getFramebufferWidth();
			int framebufferHeight = rfb.getFramebufferHeight();

			// A zero framebuffer size means ServerInit has not yet been read, and dividing by it
			// would fail.
			if (framebufferWidth == 0 || framebufferHeight == 0)
				return; // not inited

			Insets scrollinsets = desktopScrollPane.getInsets();
			Insets frameinsets = vncFrame.getInsets();
			// Available space is the frame size capped at the screen client size, minus the frame
			// insets and the button row; for example, 1008x689 remaining over a 1280x1024 desktop
			// gives min(78,67) = 67 percent.
			Dimension availableSize = vncFrame.getSize();
			Dimension clientSize = getScreenClientSize();
			availableSize.width = Math.min(availableSize.width, clientSize.width);
			availableSize.height = Math.min(availableSize.height, clientSize.height);

			if (frameinsets != null) {
				availableSize.width -= frameinsets.left + frameinsets.right;
				availableSize.height -= frameinsets.top + frameinsets.bottom;
			}

			availableSize.height -= buttonPanel.getHeight();
			int factor = Math.min(availableSize.width * 100 / framebufferWidth,
					availableSize.height * 100 / framebufferHeight);

			// The scale never falls below 10 percent, however small the frame.
			if (factor < 10)
				factor = 10;

			// Rescaling is skipped when the factor is unchanged, so repeated resize events with
			// the same outcome do no work.
			if (factor == vc.getScalingFactor())
				return;
			
		    // Use the current scaling factor to resize viewer
	        scaleCanvas(factor);
		}
	}

	public void scaleCanvas(int scale) {
		// check if new scaling will excess the screen size if fullscreen
		int framebufferWidth = rfb.getFramebufferWidth();
		int framebufferHeight = rfb.getFramebufferHeight();

		// In fullscreen the scale is capped so that the desktop fits the screen; for example,
		// 1920x1080 on a 1366x768 screen at 100 percent becomes min(71,71) = 71.
		if (isFullscreen() && ((framebufferWidth * scale) / 100 > getToolkit().getScreenSize().width
				|| (framebufferHeight * scale) / 100 > getToolkit().getScreenSize().height))
			scale = Math.min(getToolkit().getScreenSize().width * 100 / framebufferWidth,
					getToolkit().getScreenSize().height * 100 / framebufferHeight);
		
		// Scale the canvas size
	    vncContainer.setLayout(gridbag);
	    // Integer percentage arithmetic: a 1280-wide framebuffer at 67 percent gives 857 pixels.
	    int canvaswidth = (framebufferWidth * scale) / 100;
	    int canvasheight = (framebufferHeight * scale) / 100; 

		// Set Scaling Factor first, then set Scaled Width and Height 
	    vc.setScalingFactor(scale);
		vc.setScaledWidth(canvaswidth);
		vc.setScaledHeight(canvasheight);

		// An attached applet resizes through the canvas's applet path; a frame or detached view
		// sets the canvas size directly.
		if (desktopScrollPane != null && !isInSeparateFrame() && !detached()) {
			vc.resizeApplet();
		} else {
			vc.setSize(canvaswidth, canvasheight);
		}
		vc.repaint();
		vncContainer.validate();

        // Centralize canvas in the frame already after validation
	    setCanvasLoactionCenter();

	    if (vncFrame != null && vncFrame.isVisible() && !isFullscreen()) {
			// move the frame back onto the screen if it ended up outside
			Point defPoint = getScreenClientOffset();

			Point pos = vncFrame.getLocationOnScreen();
			boolean needset = false;
			Dimension size = vncFrame.getSize();

			// If the frame has moved fully left of or above the usable area, with fewer than 2
			// pixels left on screen, it is moved back to that edge.
			if ((pos.x + size.width) < defPoint.x + 2) {
				pos.x = defPoint.x;
				needset = true;
			}

			if ((pos.y + size.height) < defPoint.y + 2) {
				needset = true;
				pos.y = defPoint.y;
			}

			if (needset)
				vncFrame.setLocation(pos);
		}
	}

	void createCanvas(int w, int h) throws IOException {
		// Replaces any previous canvas; callers must call updateFramebufferSize afterwards to get
		// a real size.
		vc = new ViewerCanvas(this, w, h);
	}

	//
	// processNormalProtocol() - executed by the rfbThread to deal with the RFB
	// socket.
	//

	void processNormalProtocol() throws Exception {
		try {
			// Runs the canvas message loop on the RFB thread until it ends or throws.
			vc.processNormalProtocol();
		} catch (Exception e) {
			// disconnect sets rfbThread to null, so an exception seen afterwards comes from the
			// socket being closed and is only logged.
			if (rfbThread == null) {
				System.out.println("Ignoring RFB socket exceptions because applet is stopping");
			} else {
				throw e;
			}
		}
	}


	void connectAndAuthenticate() throws Exception {
		showConnectionStatus("Initializing...");

		showConnectionStatus("Connecting to " + host + ", port " + port);
		// Debug mode connects with a plain Socket to the whole host value, without TLS and without
		// trying a list of hosts.
		if (debug)
			sock = new Socket(host, port);
		else
			sock = tryCreateSocket(host, port);

		// The key repeat interval and clipboard charset come from KEYINTERVAL and CLIPENCODE.
		rfb = new ViewerProto(sock, this);
		rfb.setRepeatInterval(keyInterval);
		rfb.setClipEncode(clipEncode);

		showConnectionStatus("Connected to server", 0);
		
		// The proxy handshake runs only when both SID and TOKEN are given; otherwise the socket
		// talks RFB straight away.
		if (sid != null && token != null)
			rfb.setupProxy(mode, sid, token);

		// The RFB handshake order is fixed: read the server version, send ours, negotiate
		// security, then authenticate.
		rfb.readVersionMsg();

		showConnectionStatus("RFB server supports protocol version "
				+ rfb.getServerMajor() + "." + rfb.getServerMinor(), 0);

		rfb.writeVersionMsg();

		showConnectionStatus("Using RFB protocol version "
				+ rfb.getClientMajor() + "." + rfb.getClientMinor());

		int secType = rfb.negotiateSecurity();
		int authType;
		// Security type 16 brings in the Tight capability and tunneling exchange, after which the
		// authentication type is negotiated separately; any other type is used directly as the
		// authentication type.
		if (secType == 16) { // Tight security type
			showConnectionStatus("Enabling TightVNC protocol extensions", 0);
			rfb.initCapabilities();
			rfb.setupTunneling();
			authType = rfb.negotiateAuthenticationTight();
		} else {
			authType = secType;
		}

		// Only "none" (1) and VNC password (2) are accepted; anything else ends the session
		// through the catch in run().
		switch (authType) {
		case 1: // no authentication
			showConnectionStatus("No authentication needed", 0);
			rfb.authenticateNone();
			break;
		case 2: // VNC authentication
			showConnectionStatus("Performing standard VNC authentication", 0);
			if (passwordParam != null) {
				rfb.authenticateVNC(passwordParam);
			} else {
				// With no password parameter, the user is prompted in the viewer container.
				rfb.authenticateVNC(askPassword());
			}
			break;
		default:
			throw new Exception("Unknown authentication scheme " + authType);
		} // end switch

		// A null status clears the status label; on the splash it shows nothing.
		showConnectionStatus(null);
	}
	private Socket tryCreateSocket(String host, int port) throws Exception {
		if (host == null || host.length() == 0)
			throw new Exception("the value of 'host' is empty, check your parameter please!");

        // HOST may list several names separated by spaces; they are tried in order, and empty
        // pieces from repeated spaces are skipped.
        String[] hosts = host.split(" ");
        assert hosts != null && hosts.length > 0;

        Socket sock = null;
        for (String tryHost : hosts) {
            try {
                if (tryHost == null)
                    continue;

                tryHost = tryHost.trim();
                if (tryHost.length() == 0)
                    continue;

                sock = createSocket(tryHost, port);
                // The successful name replaces host, so the window-manager and file-transfer
                // sockets, and later messages, use the same server.
                this.host = tryHost; // reset value as creation success, so we can use it later
                break;
            }
            catch (Exception e) {
                // Each failure is shown, with the default 500 ms status delay, before the next
                // name is tried.
                showConnectionStatus(String.format("%s : %d Failed!", tryHost, port));
            }
        }

        if (sock != null)
            return sock;

        // Reached when every name fails or the list contains only blanks.
        throw new Exception("Failed to connect to server(s)!");
    }

	private SSLSocketFactory factory = null;
    /**
     * Opens a TLS or plain socket depending on secure; run() uses it for the window manager and
     * startSFTPServer for file transfer.
     */
    private Socket createSocket(String host, int port) throws Exception {
	    Socket sock;

        // use a TLS connection trusting only certificates for host under the built-in one when SECURE is 1
	    if (secure == 1) {
            // The trust store and socket factory are built on first use and reused for all later
            // connections.
            if (factory == null) {
    	        CertificateFactory cf = CertificateFactory.getInstance("X.509");
    	        ByteArrayInputStream bais = new ByteArrayInputStream(certStr.getBytes());
    	        Certificate ca = cf.generateCertificate(bais);
    	        KeyStore keyStore = KeyStore.getInstance("JKS");
    	        // load(null, null) creates an empty in-memory keystore, so the built-in
    	        // certificate is its only trusted entry.
    	        keyStore.load(null, null);
    	        keyStore.setCertificateEntry("vncproxy", ca);

    	        TrustManagerFactory tmf;
    	        try {
    	            // Falls back to the IBM trust manager name on JVMs that do not provide
    	            // SunX509.
    	            tmf = TrustManagerFactory.getInstance("SunX509");
    	        } catch (NoSuchAlgorithmException e) {
    	            tmf = TrustManagerFactory.getInstance("IbmX509");
    	        }

    	        tmf.init(keyStore);
    	        SSLContext ctx = SSLContext.getInstance("TLS");
    	        ctx.init(null, tmf.getTrustManagers(), null);

    	        factory = ctx.getSocketFactory();
    	        bais.close();
            }

	        // The factory connects the socket; the TLS handshake, and with it the certificate and
	        // host-name checks, runs on first use of its streams.
	        SSLSocket ssl = (SSLSocket) factory.createSocket(host, port);
	        SSLParameters params = ssl.getSSLParameters();
	        // With HTTPS endpoint identification, the server certificate must name the host that
	        // was dialled, so passing an IP address instead of the certified name makes the
	        // handshake fail.
	        params.setEndpointIdentificationAlgorithm("HTTPS"); // the certificate must name the host
	        ssl.setSSLParameters(params);
	        sock = ssl;
	    }
	    else
	        sock = new Socket(host, port);

	    return sock;
	}

	private void setupProxy(String mode, Socket sock, String sid, String token) throws Exception {
        // Line-based handshake: expect the proxy banner, send the session id and token, expect OK,
        // send the mode, then expect OK or an OK FILENAME reply.
        InputStream in = sock.getInputStream();
        // The writer is not closed here because closing it would close the socket that the caller
        // goes on using.
        OutputStreamWriter osw = new OutputStreamWriter(sock.getOutputStream());

        String header = Utility.readLine(in);
        if (!header.equals("GUI-PROXY 1.0"))
            throw new Exception("Incorrect proxy type/version");

        osw.write(String.format("ID %s TOKEN %s\n", sid, token));
        osw.flush();

        String response = Utility.readLine(in);
        if (!response.equals("OK"))
            throw new Exception("Proxy failure: " + response);

        // notify the server what kind of connection will be following
        osw.write(mode);
        osw.flush();

        response = Utility.readLine(in);

        // The prefix is matched without regard to case, and the file name is everything after the
        // first '='; for example, "OK FILENAME=abc" sets srfbfile to "abc".
        if (response.toUpperCase().startsWith("OK FILENAME")) {
            int idx = response.indexOf('=');
            if (idx > 0)
                srfbfile = response.substring(idx + 1);
        }
        else if (!response.equals("OK"))
            throw new Exception("Proxy failure: " + response);
	}

	private void startSFTPServer() {
		// Opens a second connection to the RFB port and hands it to ProcessThread; failure only
		// logs and clears sftpSock.
		if (rdpefs) {
			try {
				sftpSock = createSocket(host, port);
				if (sid != null && token != null)
					setupProxy("RDPEFS\n", sftpSock, sid, token);
				new ProcessThread(sftpSock).start();

			} catch (Exception e) {
				e.printStackTrace();
				if (sftpSock != null && sftpSock.isConnected()) {
					try {
						sftpSock.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}

				sftpSock = null;
			}
		}
	}

	void showConnectionStatus(String str) {
		// should wait in the startup process
		showConnectionStatus(str, 500);
	}

	void showConnectionStatus(String str, long ms) {
        // show status messages on console or splash screen
	    if (splashScreen != null) {
	        // With a splash, a null message or a zero delay shows nothing and does not wait.
	        if (str == null || ms == 0)
	            return; // do not show null or mute if ms is 0

	        splashScreen.showStatus(str);

	        // and wait for execution
	        synchronized (splashScreen) {
    	        try {
    	            splashScreen.wait(ms);
    	        } catch (Exception e) {
    	            e.printStackTrace();
    	        }
	        }
	    }
		// no splash screen
		else {
		    // Without a splash, null removes the status label if it is present.
		    if (str == null) {
		        if (vncContainer.isAncestorOf(connStatusLabel))
		            vncContainer.remove(connStatusLabel);
		        return;
		    }

		    // show status in console
			System.err.println(str);
			if (vncContainer == null)
				return; // parameters are read before there is a container

			// One label is reused for all messages; it is added to the container once and
			// afterwards only its text changes.
			if (connStatusLabel == null) {
				connStatusLabel = new Label("Status: " + str);
				connStatusLabel.setFont(new Font("Helvetica", Font.PLAIN, 12));
			}
			else
				connStatusLabel.setText("Status: " + str);

			if (!vncContainer.isAncestorOf(connStatusLabel)) {
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.gridwidth = GridBagConstraints.REMAINDER;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.anchor = GridBagConstraints.NORTHWEST;
				gbc.weightx = 1.0;gbc.weighty = 1.0;
				gbc.insets = new Insets(20, 30, 20, 30);
				gridbag.setConstraints(connStatusLabel, gbc);
				vncContainer.add(connStatusLabel);
			}

			// A frame is packed to fit the label; an applet is only revalidated.
			if (isInSeparateFrame())
				vncFrame.pack();
			else
				validate();
		} // end else
	}

	String askPassword() throws Exception {
		// A zero delay on the splash skips the wait; without a splash, the null message removes
		// the status label before the password panel is added.
		showConnectionStatus(null, 0);

		final AuthPanel authPanel = new AuthPanel(this);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1.0;gbc.weighty = 1.0;
		gbc.ipadx = 100;gbc.ipady = 50;
		gridbag.setConstraints(authPanel, gbc);
		vncContainer.add(authPanel);
		if (isInSeparateFrame()) {
			vncFrame.pack();
			vncFrame.setVisible(true);
		} else
			validate();

		authPanel.moveFocusToDefaultField();
		String pw = authPanel.getPassword();
		// The panel is removed after getPassword returns, so the container is free for the
		// desktop.
		vncContainer.remove(authPanel);

		return pw;
	}

	void doProtocolInitialisation() throws IOException {
		// ClientInit is sent once per connection, so the share-desktop choice is locked
		// afterwards.
		rfb.writeClientInit(options.shareDesktop);
		options.disableShareDesktop();

		rfb.readServerInit();

		System.out.println("Desktop name is " + rfb.getDesktopName());

		System.out.println("Desktop size is " + rfb.getFramebufferWidth()
				+ " x " + rfb.getFramebufferHeight());

		// The pixel format and encodings are sent only after ServerInit has been read.
		setPixelFormat();

		setEncodings();
	}

	void setPixelFormat() throws IOException {
		// Asks for 8 or 16 bits per pixel and tells the canvas 1 or 2 bytes per pixel to match.
		if (options.eightBitColors) {
			rfb.writeSetPixelFormat(8, 8, false, true, 7, 7, 3, 0, 3, 6);
			if (vc != null)
				vc.setBytesPixel(1);
		} else {
			rfb.writeSetPixelFormat(16, 16, false, true, 31, 63, 31, 11, 5, 0);
			if (vc != null)
				vc.setBytesPixel(2);
		}
	}

	void setEncodings() {
		setEncodings(false);
	}

	void autoSelectEncodings() {
		setEncodings(true);
	}

	int[] encodingsSaved;
	int nEncodingsSaved;

	void setEncodings(boolean autoSelectOnly) {
		// Nothing is sent before the protocol reaches its normal phase or once it leaves it.
		if (options == null || rfb == null || !rfb.isInNormalProtocol())
			return;

		int preferredEncoding = 16; // ZRLE

		if (preferredEncoding == -1) {
			long kbitsPerSecond = rfb.kbitsPerSecond();
			if (nEncodingsSaved < 1) {
				preferredEncoding = 7;
				System.out.println("Using Tight/ZRLE encodings");
			}
			else if (kbitsPerSecond > 2000 && encodingsSaved[0] != 5) {
				// If throughput is more than 2Mbps - select Hextile encoding
				preferredEncoding = 5;
				System.out.println("Throughput " + kbitsPerSecond + " kbit/s" +
						" - changing to Hextile encoding");
			}
			else if (kbitsPerSecond < 1000 && encodingsSaved[0] != 7) {
				// If throughput is less than 1Mbps - use Tight/ZRLE encodings
				preferredEncoding = 7;
				System.out.println("Throughput " + kbitsPerSecond + " kbit/s" +
						" - changing to Tight/ZRLE encodings");
			}
			else {
				// Don't change encodings as throughput is in range 1-2Mbps
				if (autoSelectOnly) {
					return;
				}
				preferredEncoding = encodingsSaved[0];
			}
		} else {
			// Auto select is not required, encoding is set by user
			if (autoSelectOnly) {
				return;
			}
		}

		// Preferred encoding first, then CopyRect if enabled, then the other encodings without
		// repeating the preferred one, then pseudo-encodings as negative numbers; at most 15
		// entries, well within the array of 20.
		int[] encodings = new int[20];
		int nEncodings = 0;

		encodings[nEncodings++] = preferredEncoding;
		if (options.useCopyRect)
			encodings[nEncodings++] = 1; // CopyRect
		if (preferredEncoding != 7)
			encodings[nEncodings++] = 7; // Tight
		if (preferredEncoding != 16)
			encodings[nEncodings++] = 16; // ZRLE
		if (preferredEncoding != 5)
			encodings[nEncodings++] = 5; // Hextile
		if (preferredEncoding != 6)
			encodings[nEncodings++] = 6; // Zlib
		if (preferredEncoding != 4)
			encodings[nEncodings++] = 4; // CoRRE
		if (preferredEncoding != 2)
			encodings[nEncodings++] = 2; // RRE
		// Levels 0 to 9 are offset into pseudo-encodings; for example, compression level 6 gives
		// -250 and JPEG quality 5 gives -27, while values out of range are left out.
		if (options.compressLevel >= 0 && options.compressLevel <= 9)
			encodings[nEncodings++] = -256 + options.compressLevel; // compression level
		if (options.jpegQuality >= 0 && options.jpegQuality <= 9)
			encodings[nEncodings++] = -32 + options.jpegQuality; // JPEG quality level
		encodings[nEncodings++] = -240; // XCursor
		encodings[nEncodings++] = -239; // RichCursor
		if (!options.ignoreCursorUpdates)
			encodings[nEncodings++] = -232; // PointerPos
		encodings[nEncodings++] = -224; // LastRect
		encodings[nEncodings++] = -223; // NewFBSize

		// The list is sent only if it differs from the last one saved, in length or in any entry.
		boolean encodingsChanged = false;
		if (nEncodings == nEncodingsSaved) {
			for (int i = 0; i < nEncodings; i++) {
				if (encodings[i] != encodingsSaved[i]) {
					encodingsChanged = true;
					break;
				}
			}
		} else {
			encodingsChanged = true;
		}

		if (encodingsChanged) {
			try {
				rfb.writeSetEncodings(encodings, nEncodings);

				// The soft cursor is freed because the cursor encodings may have changed.
				if (vc != null)
					vc.softCursorFree();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The new list is saved even if writing it failed.
			encodingsSaved = encodings;
			nEncodingsSaved = nEncodings;
		}
	}

	void setCutText(String text) {
		try {
			// Clipboard text is sent only while the protocol is in its normal phase; errors are
			// logged and dropped.
			if (rfb != null && rfb.isInNormalProtocol()) {
				rfb.writeClientCutText(text);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//
	// Prevent java from clearing the canvas in an expose
	//

	public void update(Graphics g) {
	}

	//
	// Return the size of the client area.
	//

	public Dimension getClientSize() {
		Dimension sz;
		// In a frame, the client area is the frame minus its insets and the button row; an applet
		// reports its whole size.
		if (isInSeparateFrame()) {
			Insets insets = vncFrame.getInsets();
			sz = new Dimension(vncFrame.getWidth(), vncFrame.getHeight());
			sz.width -= insets.left + insets.right;
			sz.height -= insets.top + insets.bottom;
			if (showControls && buttonPanel != null)
				sz.height -= buttonPanel.getHeight();
		} else {
			sz = getSize();
		}
		return sz;
	}

	//
	// Read parameters.
	//

	void readParameters() {

		//
		// Read a session parameters according to the RFB spec.
		//
		host = readParameter("HOST", !inAnApplet);
		// A missing HOST in an applet falls back to the host the applet was loaded from;
		// standalone runs have already failed on it, because it is required there.
		if (host == null) {
			host = getCodeBase().getHost();
			if (host.equals("")) {
				fatalError("HOST parameter not specified");
			}
		}

		String str = readParameter("PORT", true);
		// PORT is required; a value that is not a number throws NumberFormatException out of init.
		port = Integer.parseInt(str);

		wmport = readIntParameter("WMPORT", 0);
		sid = readParameter("SID", false);
		token = readParameter("TOKEN", false);
		// A missing MODE is replaced with "client" just below, so that isSlave and equals never
		// see null.
		mode = readParameter("MODE", false);

		if (mode == null) {
			mode = "client";
		}

		readPasswordParameters();

		str = readParameter("RDPEFS", false);
		if (str != null) {
			rdpefs = Boolean.parseBoolean(str);
		}

		//
		// Misc. parameters (these are not in the RFB spec)
		//
		keyInterval = readIntParameter("KEYINTERVAL", 0);
		eventSleep = readIntParameter("EVENTSLEEP", 0);
		idleTimeout = readIntParameter("IDLETIMEOUT", 0);
		
		str = readParameter("AcceptCutText", false);
		if (str != null) {
			acceptCutText = Boolean.parseBoolean(str);
		}

		str = readParameter("SendCutText", false);
		if (str != null) {
			sendCutText = Boolean.parseBoolean(str);
		}

		str = readParameter("CLIPENCODE", false);
		
		// Known names are mapped to Java charset names without regard to case, any other value is
		// used as given, and the default is ISO-8859-1.
		if (str != null && (str.equalsIgnoreCase("utf8") || str.equalsIgnoreCase("utf-8"))){
			clipEncode = "UTF-8";
			System.err.println("clipencode: utf-8");
		}
		else if (str != null && (str.equalsIgnoreCase("utf16") || str.equalsIgnoreCase("utf-16"))){
			clipEncode = "UTF-16";
			System.err.println("clipencode: utf-16");
		}
		else if (str != null && (str.equalsIgnoreCase("utf16be") || str.equalsIgnoreCase("utf-16be"))){
			clipEncode = "UTF-16BE";
			System.err.println("clipencode: utf-16be");
		}
		else if (str != null && (str.equalsIgnoreCase("utf16le") || str.equalsIgnoreCase("utf-16le"))){
			clipEncode = "UTF-16LE";
			System.err.println("clipencode: utf-16le");
		}		
		else if (str != null && str.equalsIgnoreCase("gbk")){
			clipEncode = "GBK";
			System.err.println("clipencode: gbk");
		}
		else if (str != null && str.equalsIgnoreCase("gb18030")){
			clipEncode = "GB18030";
			System.err.println("clipencode: gb2312");
		}		
		else if (str != null){
			clipEncode = str;
			System.err.printf("clipencode: %s\n",str);
		}
		else {
			clipEncode = "ISO-8859-1";
			System.err.println("clipencode: default");
		}

		// For example, CLIENTTEXTLIMIT 64 gives 65536 bytes.
		clientTextLimit = readIntParameter("CLIENTTEXTLIMIT", 1024)*1024;
		
		secure = readIntParameter("SECURE", 1);
		str = readParameter("SRFBFILE", false);
		if (str != null && str.trim().length() > 0)
			srfbfile = str.trim();

		str = readParameter("HOOK", false);
		if (str != null)
			hook = Boolean.parseBoolean(str);

		sessionTitle = readParameter("SESSIONTITLE", false);

		str = readParameter("DEBUG", false);
		if (str != null)
			debug = Boolean.parseBoolean(str);

		if (isInAnApplet()) {
			// Only an applet can be asked to open in its own frame; standalone runs always use
			// one.
			str = readParameter("Open New Window", false);
			if (str != null && str.equalsIgnoreCase("Yes"))
				setInSeparateFrame(true);
		}

		// Controls are shown unless the parameter is exactly "No", ignoring case.
		showControls = true;
		str = readParameter("Show Controls", false);
		if (str != null && str.equalsIgnoreCase("No"))
			showControls = false;

		showOfflineDesktop = false;
		str = readParameter("Show Offline Desktop", false);
		if (str != null && str.equalsIgnoreCase("Yes"))
			showOfflineDesktop = true;

		// Defaults of 20, 10 and 50 apply when these are absent or not numeric.
		deferScreenUpdates = readIntParameter("Defer screen updates", 20);
		deferCursorUpdates = readIntParameter("Defer cursor updates", 10);
		deferUpdateRequests = readIntParameter("Defer update requests", 50);
	}

	private void readPasswordParameters() {
		//
		// Read password param.
		//
		String str = readParameter("ENCPASSWORD", false);

		if (str == null) {
			passwordParam = readParameter("PASSWORD", false);
		} else {
			// Convert string to byte array.
			byte[] bPasswd = { 0, 0, 0, 0, 0, 0, 0, 0 };
			// Each two hex digits give one byte, up to 8 bytes, with the rest left zero; for
			// example, "0a1b" gives 0x0a, 0x1b and six zero bytes, an odd final digit is ignored,
			// and a non-hex pair throws NumberFormatException.
			int len = str.length() / 2;
			if (len > 8) {
				len = 8;
			}
			int i;
			for (i = 0; i < len; i++) {
				String hex = str.substring(2 * i, 2 * i + 2);
				int n = Integer.parseInt(hex, 16);
				bPasswd[i] = new Integer(n).byteValue();
			}

			// DES Key
			byte[] bKey = { 0, 0, 0, 0, 0, 0, 0, 0 };

			// Decrypt.
			DesCipher des = new DesCipher(bKey);
			// Decrypts the 8-byte block in place, so bPasswd holds the plain text afterwards.
			des.decrypt(bPasswd, 0, bPasswd, 0);

			// Convert byte array to string.
			passwordParam = new String(bPasswd);
		}
	}

	public String readParameter(String name, boolean required) {
		if (isInAnApplet()) {
			// An applet reads its page parameters; a missing required one goes to fatalError.
			String s = getParameter(name);
			if ((s == null) && required) {
				fatalError(name + " parameter not specified");
			}
			return s;
		} else {
			// Arguments are read as name/value pairs with names matched without regard to case;
			// for example, {"HOST","h","PORT","5900"} gives "5900" for "port".
			for (int i = 0; i < getMainArgs().length; i += 2) {
				if (getMainArgs()[i].equalsIgnoreCase(name)) {
					try {
						// A name given as the last argument has no value, so the index error is
						// caught and treated as missing.
						return getMainArgs()[i + 1];
					} catch (Exception e) {
						if (required) {
							fatalError(name + " parameter not specified");
						}
						return null;
					}
				}
			}
			if (required) {
				fatalError(name + " parameter not specified");
			}
			return null;
		}
	}

	int readIntParameter(String name, int defaultValue) {
		String str = readParameter(name, false);
		int retValue = defaultValue;
		if (str != null) {
			try {
				// A value that is not a number silently falls back to the default.
				retValue = Integer.parseInt(str);
			} catch (NumberFormatException e) {
			}
		}

		return retValue;
	}

	//
	// moveFocusToDesktop() - move input focus to the desktop window.
	//

	void moveFocusToDesktop() {
		if (vc != null)
			vc.requestFocus();
	}

	void moveFocusForHotKey() {
		// Focus goes to the button panel if it is visible, so that the hot-key listener on it
		// still receives keys.
		if (buttonPanel != null && buttonPanel.isVisible())
			buttonPanel.requestFocus();
		else
			moveFocusToDesktop();
	}

	//
	// redirectSystemOutput(). Redirect Java's debug output to a
	// user-specified file.
	//

	void redirectSystemOutput() {
		// Runs before readParameters, so in an applet this parameter still comes from the page and
		// standalone runs need mainArgs already set.
		redirectFile = readParameter("REDIRECTFILE", false);
		if (redirectFile != null) {
			try {
				FileOutputStream file_out = new FileOutputStream(redirectFile);
				// Both streams go to one autoflushing file, so output survives a sudden exit; if
				// the file cannot be opened, output stays on the console.
				PrintStream ps = new PrintStream(file_out, true); // autoflush
				System.setErr(ps);
				System.setOut(ps);
			} catch (Throwable t) {
			}
		}
	}

	//
	// Close application properly on exception
	//

	protected void disposeFrames() {
		if (vc != null) {
			vc.softCursorFree();
			// Disabling input also releases whatever the canvas holds for the session.
			vc.enableInput(false); // use enableInput to blur canvas
		}

		// Assumes init has set vncContainer.
		vncContainer.removeAll();

		if (splashScreen != null) {
			splashScreen.dispose();
			splashScreen = null;
		}

		if (options != null) {
			options.setVisible(false);
			options.dispose();
			options = null;
		}

		if (vncFrame != null) {
			vncFrame.setVisible(false);
			vncFrame.dispose();
			vncFrame = null;
		}
	}

	public void exit(int rc) {
		// The key macro is written before the windows and sockets go away.
		KeyMacro.writeMacro();
		disposeFrames();
		disconnect();

		// An applet stays loaded and shows a message; a standalone run ends the JVM with rc.
		if (isInAnApplet()) {
			showMessage("Disconnected");
			System.gc();
		} else {
			System.exit(rc);
		}
	}

	public void exit() {
		exit(0);
	}


	public boolean isDisconnected() {
		// True before the first connection and after disconnect sets sock to null.
		return (sock == null || !sock.isConnected());
	}

	public synchronized void disconnect() {
		// Cleared first so that the exceptions caused by closing the sockets are treated as
		// shutdown by processNormalProtocol.
		rfbThread = null;
		wmThread = null;

		System.out.println("Disconnect");
		// The hook is stopped before the sockets so that no more key events are sent.
		if (kbdhook != null)
			kbdhook.stopKbdHook();

		// File-transfer, window-manager and RFB sockets are closed in that order, and each field
		// is set to null even if closing it failed.
		if (sftpSock != null && sftpSock.isConnected()) {
			try {
				sftpSock.close();
				System.out.println("SFTP socket closed");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sftpSock = null;

		if (wmsock != null && wmsock.isConnected()) {
			try {
				wmsock.close();
				System.out.println("Window Manager socket closed");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		wm = null;
		wmsock = null;

		if (sock != null && sock.isConnected()) {
			try {
				sock.close();
				System.out.println("RFB socket closed");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sock = null;
	}

	//
	// Close application properly on fatal error
	//

	public synchronized void fatalError(String str) {
		// Gives the user 5 seconds to read the message before the viewer closes.
		fatalError(str, 5000); // wait for 5 seconds on finish
	}

	public synchronized void fatalError(String str, long ms) {
		// Set before the status wait so that a splash cancel during the wait does not trigger
		// another fatal error.
		isProcessingFatalError = true;
		showConnectionStatus(str, ms);
		System.err.println(str);

		if (isInAnApplet()) {
			// An applet destroys itself, which runs exit, and then ends the calling thread; a
			// standalone run exits with status 1.
			destroy();
			Thread.currentThread().stop();
		} else {
			exit(1);
		}
	}

	public synchronized void fatalError(String str, Exception e) {
		// Waits 3 seconds with the exception message added to the status.
		fatalError(str, e, 3000); // end wait-for after 3 seconds
	}

	public synchronized void fatalError(String str, Exception e, long ms) {
		isProcessingFatalError = true;
		// The exception message is shown after the given text, and the stack trace goes to the
		// error stream.
		showConnectionStatus(str + ": " + e.getMessage(), ms);
		System.err.println(str);
		e.printStackTrace();

		if (isInAnApplet()) {
			destroy();
			Thread.currentThread().stop();
		} else {
			exit(1);
		}
	}

	//
	// Replace the viewer contents with a message
	//

	void showMessage(String msg) {
		// Clears the container and shows a centred label under a flow layout, replacing the grid
		// layout.
		vncContainer.removeAll();
		Label errLabel = new Label(msg, Label.CENTER);
		errLabel.setFont(new Font("Helvetica", Font.PLAIN, 12));

		vncContainer.setLayout(new FlowLayout(FlowLayout.LEFT, 30, 30));
		vncContainer.add(errLabel);
		if (isInSeparateFrame() && vncFrame != null)
			vncFrame.pack();
		else
			validate();
	}

	public void start() {
	    // Called after init by main and by the applet lifecycle; the canvas may not exist yet, in
	    // which case moveFocusToDesktop does nothing.
	    isViewerActive = true;
		moveFocusToDesktop();
		System.err.println("Starting applet");
	}

	public void stop() {
		isViewerActive = false;
		// Keys held when the applet stops are released on the server.
		releaseAllHookedKeys();
		System.err.println("Stopping applet");
	}

	public void destroy() {
		System.err.println("Destroying applet");
		// exit() uses status 0; in an applet it shows "Disconnected" instead of ending the JVM.
		exit();
	}

	public void enableInput(boolean ok){
		// Requires the canvas, which run() creates after connecting.
		vc.enableInput(ok);
	}


	public void setMainArgs(String[] mainArgs) {
		this.mainArgs = mainArgs;
	}

	public String[] getMainArgs() {
		return mainArgs;
	}

	public void setInAnApplet(boolean inAnApplet) {
		this.inAnApplet = inAnApplet;
	}

	public boolean isInAnApplet() {
		return inAnApplet;
	}

	public void setInSeparateFrame(boolean inSeparateFrame) {
		this.inSeparateFrame = inSeparateFrame;
	}

	public boolean isInSeparateFrame() {
		return inSeparateFrame;
	}

	public void setStartedByLoader(boolean startedByLoader) {
		this.startedByLoader = startedByLoader;
	}

	public boolean isStartedByLoader() {
		return startedByLoader;
	}

	/**
	 * Set to this in init; used as the container when reattaching and as the page context for
	 * JavaScript calls.
	 */
	public Applet refApplet;

	public void appendTitle(String msg) {
		// The title is rebuilt from sessionTitle each time, so a second call replaces the earlier
		// suffix rather than adding to it.
		if (vncFrame != null) // none in the page
			vncFrame.setTitle(sessionTitle + msg);
	}

	public void restoreTitle() {
		// Restores the plain session title, removing any suffix added by appendTitle.
		if (vncFrame != null)
			vncFrame.setTitle(sessionTitle);
	}
}
