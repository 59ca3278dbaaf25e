/*
 * Plays back a recorded remote-desktop session, either inside a browser applet or, when started
 * from main, in its own frame. init reads the parameters, picks the top-level container and starts
 * rfbThread. run then connects (over TLS when SECURE is 1, with an optional proxy handshake),
 * reads the session header and server init, builds the canvas, scroll pane, optional subtitle
 * panel and control panel, and enters the controller's protocol loop. Unmodified key presses on
 * any registered component drive play, pause, seek and speed, and switch between embedded,
 * detached and fullscreen layouts; all of these rebuild the UI with the shared gridbag and gbc
 * fields. Disconnects and fatal errors either replace the UI with a message label in applet mode
 * or exit the process.
 */
package com.weltarix.guiplayer;

import com.weltarix.guilib.SessionInfo;
import com.weltarix.guilib.util.Utility;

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
import java.awt.event.WindowListener;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.Socket;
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
 * Implements Runnable so that run on rfbThread does the blocking network work while AWT threads
 * handle input. Of the WindowListener methods, only windowClosing has a body; it is also called
 * directly by the detached frame's closing listener.
 */
public class GuiPlayer extends Applet
                       implements Runnable, WindowListener {

    /**
     * Defaults to true; main sets it to false before init. readParameter uses it to choose between
     * applet parameters and command-line pairs, and the fatal paths use it to choose between
     * stopping a thread and exiting.
     */
    private boolean inAnApplet = true;
    /**
     * Besides main, readParameters can set this when the applet parameter "Open New Window" is
     * Yes; that happens inside init, before init uses this flag to choose the container.
     */
    private boolean inSeparateFrame = false;
    private boolean startedByLoader = false;
    /**
     * Flat array of alternating parameter names and values, read two entries at a time by
     * readParameter.
     */
    private String[] mainArgs;

    // Variables read from the applet HTML parameters

    int port;
    /**
     * Proxy credentials; connectAndAuthenticate runs the proxy handshake only when both are
     * non-null.
     */
    String sid;
    String token;
    /**
     * Absolute time in seconds; processNormalProtocol seeks to it when positive, converting it to
     * a millisecond offset from the session start.
     */
    long seek;
    /**
     * Used only when seek is not positive; it is passed unchanged to controller.doSeek2.
     */
    int thumb;
    /**
     * Set from EVENT: 0 for "disable" (no subtitle panel, E hot key ignored), 1 for "on" (panel
     * shown) and 2 otherwise (panel created but hidden until K is pressed).
     */
    int subtitle;
    /**
     * 0 play, 1 pause, 2 stop; applied once by setPlayAction after any start seek.
     */
    int startAction;
    /**
     * Absolute seconds like seek; setRewindPoint ignores values whose offset from the session
     * start is not positive, so the default 0 sets no rewind point.
     */
    long rewindTime;
    String host;
    String redirectFile;

    /**
     * readParameters overwrites this from SECURE with a default of 1; createSocket uses TLS only
     * for exactly 1.
     */
    int secure = 1;

    /**
     * Read from applet or command-line parameters, with defaults of 20, 10 and 50.
     */
    int deferScreenUpdates;
    int deferCursorUpdates;
    int deferUpdateRequests;

    /**
     * PEM text that createSocket parses as an X.509 certificate and installs as the only trust
     * anchor when secure is 1.
     */
    String certStr = "-----BEGIN CERTIFICATE-----\nMIIFijCCA3KgAwIBAgIJAI1odml+POnQMA0GCSqGSIb3DQEBBQUAMH0xCzAJBgNVBAYTAkNOMREwDwYDVQQIEwhaaGVqaWFuZzERMA8GA1UEBxMISGFuZ3pob3UxFDASBgNVBAoTC1RpcFNlYyBJbmMuMR4wHAYDVQQLExVDZXJ0aWZpY2F0ZSBBdXRob3JpdHkxEjAQBgNVBAMTCVRpcFNlYyBDQTAeFw0wODEyMDQwOTIzNDVaFw0xODEyMDQwOTIzNDVaMH4xCzAJBgNVBAYTAkNOMREwDwYDVQQIEwhaaGVqaWFuZzERMA8GA1UEBxMISGFuZ3pob3UxFDASBgNVBAoTC1RpcFNlYyBJbmMuMR4wHAYDVQQLExVDZXJ0aWZpY2F0ZSBBdXRob3JpdHkxEzARBgNVBAMTClByb2R1Y3QgQ0EwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCvHprMlLdBxtJM8gemmtny7znVqMO3hb8SB7MY5qBB1ThqVp4BEkUNJ34YHcYH9Af3CHoE9m7oovVnVffG5iZd08qmf2STbZ/VDaCpF5BN5XM8Z3W88M9Clce7XnqY7jssSFzC83d4hIbs+cXefVFph8PlyjRzsAb3u7IT9iKD8o2KYfjwbjSuIAn5R5ir4qn0ao/3x4TShTFlohIe/U81pnilKCu5U0+VfAtjDOvHBTSgXm/xjeyugmhdeVAXKUBaAoYYeILYd6+0bxXIdBBImzfpLbPeYRinZ7waUQJsP6yVJ4G9MXwldSG6TjGCjbT8zlJ92u3KN+zwz25ZXvcHAgMBAAGjggEKMIIBBjAdBgNVHQ4EFgQUsE/4JN1A3zevd7APbAtccVStzDcwgbAGA1UdIwSBqDCBpYAUTM82iP8Z+pqtnV0a20DwowcutcihgYGkfzB9MQswCQYDVQQGEwJDTjERMA8GA1UECBMIWmhlamlhbmcxETAPBgNVBAcTCEhhbmd6aG91MRQwEgYDVQQKEwtUaXBTZWMgSW5jLjEeMBwGA1UECxMVQ2VydGlmaWNhdGUgQXV0aG9yaXR5MRIwEAYDVQQDEwlUaXBTZWMgQ0GCCQDyEE92uVf6tTASBgNVHRMBAf8ECDAGAQH/AgEBMAsGA1UdDwQEAwIBhjARBglghkgBhvhCAQEEBAMCAFUwDQYJKoZIhvcNAQEFBQADggIBADBfcrj2jVjhH1nq4rN9zru56zFDkZRTTCbBOfo8ZFUC4A1c9+ECRyTNsrjZvbIjPDTjs3JS6XS/stNZKrSR43467k77mxzGCfyHrWprIQu+DSGApoiQhCePO6sjcjA6iSVJk4AGz+7Zq3ZViUcCPOm/23fGMkh/YAfcruE/kfi47hy+c8pkzWArWvBcydQU+COOxpqCEFCxIX++LFg0HqQQbL2OQjITVIAcc7KvnKmTEn6rEGFt7pwHp5nI0zd6KqZvv4pX5wmQ2LjFp+gJsBLW7rbskAasicjAGdyEBImWKefKQHa2nL5M+Q4Hn6PAbJBLDKUMXHGjYEKJBjUsjxLs686efNz1/mbCNLkIdXTImXMaMIiQP/3YjUBMyKb9+nFySiVat8rnb4DfT5PLOV0K5xsfgN6m9XoF2C4A9zKE5tOt+Nyix1cy82rYaWC+NmIBfhaI0O7JYDKroiUg1fIeeLIXg4kyXU2qkyGt1/VlSmYIys5sR8gcFKhz+9hdP7+dxYORIqFRcaB/84O2Z8zOon9HcuNSS9xdPHWrskkSMzFAK7mp6uXPkokDr9yI2ZMl896q37BosF8eVr7P+2tzuHlZtvYPtEFeO++j9WCKHZlMh+LIsrrvFEsPtjw6UbGeoweT0/JkEt8vqTPlTe4lBs0FvchFLOSlgM7z5Qql\n-----END CERTIFICATE-----";


    /**
     * Set to this in init; used as the fallback for screen insets, as the container when
     * reattaching, and as the target of the JavaScript call when the detached frame closes.
     */
    public Applet refApplet;
    SessionInfo sinfo;
    Options options;

    String sessionFileName;

    // Networking variables.
    PlayerProto rfb;
    Controller controller;
    boolean recordingActive;
    boolean recordingStatusChanged;

    String cursorUpdatesDef;
    String eightBitColorsDef;

    /**
     * Created in init before rfbThread starts.
     */
    Object recordingSync;

    /**
     * Starts true so that the first onPlay clears the echo list and subtitles; onStop sets it
     * again so that replaying starts clean.
     */
    boolean stopped = true;

    // The display.

    Frame vncFrame;
    /**
     * The container that currently holds the player components; detachFromBrowser points it at
     * vncFrame and attachToBrowser points it back at refApplet.
     */
    Container vncContainer;
    /**
     * Holds canvasPanel in windowed layouts; fullscreen can move canvasPanel straight into the
     * frame, and frameview puts it back in here.
     */
    ScrollPane desktopScrollPane;
    Panel canvasPanel;
    ControlPanel ctrlPanel;
    KeyMouseEventListCanvas echoTip;
    KeyMouseEventSubtitlePanel subtitlePanel;
    Frame inputEchoFrame;
    SessionInfoFrame sinfoFrame;
    SeekTimeFrame seekTimeFrame;
    /**
     * Shared by addPlayerComponents, fullscreen and frameview. Each of them sets gbc.weighty
     * before adding a component, because the value left by the previous caller would otherwise
     * apply.
     */
    GridBagLayout gridbag;
    GridBagConstraints gbc;
    /**
     * Created on the first non-null status message and reused after that.
     */
    Label connStatusLabel;

    PlayerCanvas vc;

    // to save width and height before fullscrean
    private int frameWidth = 0;
    /**
     * Last size of the frame in normal state; componentResized and detachFromBrowser update it,
     * and frameview restores it.
     */
    private int frameHeight = 0;

    /**
     * Last frame location accepted by setOldLocation; a coordinate that would leave the frame
     * unreachable is stored as 0.
     */
    private int frameX = 0;
    private int frameY = 0;
    /**
     * Created once on the first call to listenCtrlPanelRoll, then added to and removed from the
     * toolkit as fullscreen is entered and left.
     */
    AWTEventListener ctrlPanelRollListener = null;

    /**
     * disconnect sets this to null; processNormalProtocol then treats socket exceptions as part of
     * shutting down and does not rethrow them.
     */
    Thread rfbThread;

    // Last encoding list

    int[] encodingsSaved;
    /**
     * nEncodingsSaved below 1 means no list has been built yet, which makes setEncodings pick 7
     * for the first update.
     */
    int nEncodingsSaved;

    /**
     * setMainArgs must come before init because readParameter reads mainArgs. With inAnApplet
     * false, a missing required parameter exits the process.
     */
    public static void main(String args[]) {
        GuiPlayer gp = new GuiPlayer();
        gp.setMainArgs(args);
        gp.setInAnApplet(false);
        gp.setInSeparateFrame(true);
        gp.init();
        gp.start();
    }

    /**
     * Output is redirected first so that the parameter and connection messages go to REDIRECTFILE.
     * readParameters can turn on inSeparateFrame, so the container is chosen only after it.
     */
    public void init() {
        redirectSystemOutput();
        readParameters();
        // Sets the user.timezone system property to GMT+8 for the rest of the process.
        System.setProperty("user.timezone","GMT+8");

        refApplet = this;

        // Create the top-level container, and set its layout.
        if (isInSeparateFrame()) {
            createVncFrame();
            vncContainer = vncFrame;
        }
        else
            vncContainer = this;

        recordingSync = new Object();
        sessionFileName = null;
        recordingActive = false;
        recordingStatusChanged = false;

        cursorUpdatesDef = null;
        eightBitColorsDef = null;

        sinfo = new SessionInfo();
        options = new Options();
        controller = new Controller(this);
        // In applet mode, every resize of the applet re-centres the canvas inside its parent.
        if (isInAnApplet()) {
            this.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    setCanvasLoactionCenter();
                }
            });
        }
        // Started last, so run sees every field that init has set.
        rfbThread = new Thread(this);
        rfbThread.start();
    }

    /**
     * Empty override: a repaint request routed through update neither clears the applet background
     * nor calls paint.
     */
    public void update(Graphics g) {
    }


    /**
     * In frame mode the size is the frame minus its insets and the control panel height. For
     * example, a 1024x768 frame with insets of 30 top, 8 on the other sides and a 40 px panel
     * gives 1008x690. ctrlPanel must already exist in that mode.
     */
    public Dimension getClientSize() {
        Dimension clientSize;
        if (isInSeparateFrame()) {
            Insets insets = vncFrame.getInsets();
            clientSize = new Dimension(vncFrame.getWidth(), vncFrame.getHeight());
            clientSize.width -= insets.left + insets.right;
            clientSize.height -= insets.top + insets.bottom;
            clientSize.height -= ctrlPanel.getHeight();
        }
        else
            clientSize = this.getSize();
        return clientSize;
    }

    //
    // run() - executed by the rfbThread to deal with the RFB socket.
    //

    public void run() {
        // The layout objects are built here on rfbThread rather than in init; showConnectionStatus
        // and all later layout code depend on them.
        gridbag = new GridBagLayout();
        gbc = createGridBagConstraints();
        try {
            // Connecting shows the separate frame first, so it is visible while the socket opens;
            // the desktop name and size read by the next call are needed before the canvas is
            // built.
            connectAndAuthenticate();
            doProtocolInitialisation();
            createCanvas(0, 0);
            canvasPanel = new Panel();
            canvasPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            // These constraints stay registered for canvasPanel so that fullscreen can add it to
            // the frame later without passing gbc.
            gridbag.setConstraints(canvasPanel, gbc);
            canvasPanel.setBackground(Color.black);
            canvasPanel.add(vc);
            desktopScrollPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
            // The subtitle panel is created only when EVENT was not "disable"; code that uses it
            // checks for null.
            subtitlePanel = subtitle>0 ?new KeyMouseEventSubtitlePanel():null;
            ctrlPanel = new ControlPanel(this);
            if (null != subtitlePanel) {
                subtitlePanel.setBackground(SystemColor.control);
            }

            ctrlPanel.setBackground(SystemColor.control);
            desktopScrollPane.add(canvasPanel);
            controller.setControlPanel(ctrlPanel);

            // Components are added to whichever container init chose; in frame mode the frame is
            // then titled, sized to the desktop and centred.
            addPlayerComponents(vncContainer);
            if (isInSeparateFrame()) {
                vncFrame.setTitle(rfb.getDesktopName());
                vc.resizeDesktopFrame();
                setLocationScreenCenter(vncFrame);
            }

            // The canvas is handed to the protocol only after the layout exists.
            rfb.setCanvas(vc);
            // Listeners are attached only to components present now; components added later get
            // none, which is why detachFromBrowser registers the new frame separately.
            registerHotKeyListener(vncContainer);
            moveFocusToDesktop();
            // Blocks on this thread until playback ends or the stream fails.
            processNormalProtocol();
        } catch (EOFException e) {
            fatalError(e.getMessage(), e);
        } catch (Exception e) {
            fatalError("EOF #", e);
        }
    }
    /**
     * Each component takes a full row (REMAINDER), is anchored top-left and stretches both ways;
     * callers change only weighty afterwards.
     */
    GridBagConstraints createGridBagConstraints() {
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.gridx = GridBagConstraints.RELATIVE;
        c.gridy = GridBagConstraints.RELATIVE;
        return c;
    }

    /**
     * The scroll pane gets weighty 1 so it absorbs extra height, while the subtitle and control
     * panels get 0 and keep their preferred height. Adding them to ct takes them out of any
     * previous AWT parent. Subtitle visibility is reset from the EVENT setting on every call.
     */
    void addPlayerComponents(Container ct) {
        ct.setLayout(gridbag);
        gbc.weighty = 1.0;
        ct.add(desktopScrollPane, gbc);
        gbc.weighty = 0.0;
        if(null!=subtitlePanel){
            ct.add(subtitlePanel, gbc);
            subtitlePanel.setVisible(subtitle==1);
        }
        ct.add(ctrlPanel, gbc);
        ct.validate();
    }

    /**
     * Example: a 1920x1040 client area at offset (0,40) and a 1000x800 frame give x = 460 and y =
     * 40 + 120 = 160. When the frame is larger than the area, x or y is negative and the frame
     * goes to the area's top-left corner.
     */
    void setLocationScreenCenter(Frame f) {
        Dimension clientSize = getScreenClientSize();
        Point clientOffset = getScreenClientOffset();

        int x = clientOffset.x + (clientSize.width - f.getWidth()) / 2;
        int y = clientOffset.y + (clientSize.height - f.getHeight()) / 2;
        if (x >= 0 && y >= 0) {
            f.setLocation(x, y);
        }else {
            f.setLocation(clientOffset.x, clientOffset.y);
        }
    }

    /**
     * Walks the whole component tree so that a key press reaches dispatchHotKey whichever child
     * has focus.
     */
    protected void registerHotKeyListener(Component comp) {
        comp.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    dispatchHotKey(e);
            }
        });
        if (comp instanceof Container) {
            Container container = (Container)comp;
            for (int i=0; i < container.getComponentCount(); i++) {
                registerHotKeyListener(container.getComponent(i));
            }
        }
    }

    /**
     * Key presses with any modifier return at once and are not consumed. The first switch needs a
     * controller; the later ones handle window and speed keys. Every unmodified key, mapped or
     * not, is consumed at the end.
     */
    public void dispatchHotKey(KeyEvent keyEvent) {
        if (keyEvent.getModifiers() > 0)
            return;
        if (controller != null) {
            int status = controller.getStatus();
            switch (keyEvent.getKeyCode()) {
                // Space toggles between play and pause; in any other state it does nothing.
                case KeyEvent.VK_SPACE: {
                    if (status == Controller.ST_PLAY) {
                        controller.doPause();
                    }else if (status == Controller.ST_PAUSE) {
                        controller.doPlay();
                    }
                }
                break;
                // The arrow keys ask the controller to seek by -5000 or +5000 relative to the
                // current position.
                case KeyEvent.VK_LEFT:
                    controller.setDeltaSeekSchedule(-5000);
                    break;
                case KeyEvent.VK_RIGHT:
                    controller.setDeltaSeekSchedule(5000);
                    break;
                case KeyEvent.VK_P: {
                    if (status == Controller.ST_INITIAL || status == Controller.ST_PAUSE) {
                        controller.doPlay();
                    }
                }
                break;
                // S stops only from play or pause, so a second press while already stopped does
                // nothing.
                case KeyEvent.VK_S: {
                    if (status == Controller.ST_PLAY || status == Controller.ST_PAUSE) {
                        controller.doStop();
                    }
                }
                break;
            }
        }
        // These keys work even when controller is null; C then does nothing.
        switch (keyEvent.getKeyCode()) {

        case KeyEvent.VK_ESCAPE:
            if (isFullscreen() ) {
                frameview(false);
            }
            break;
        case KeyEvent.VK_A:
            if (detached()) {
                attachToBrowser();
            }
            break;
        case KeyEvent.VK_C:
            if (controller == null || controller.getStatus() == Controller.ST_INITIAL) break;
            try {
                controller.doCapture();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }catch (IOException e) {
                e.printStackTrace();
            }
            break;
        // D toggles the detached window; it has no effect outside applet mode or when already in a
        // separate frame, because detachFromBrowser returns early there.
        case KeyEvent.VK_D:
            if (detached()) {
                attachToBrowser();
            }else{
                detachFromBrowser(false);
            }
            break;
        case KeyEvent.VK_E:
            if (subtitle ==0) break;
            if (inputEchoFrame == null) {
                showInputEchoFrame(true);
            }else{
                showInputEchoFrame(!inputEchoFrame.isVisible());
            }
            break;
        case KeyEvent.VK_F:
            if (isFullscreen()) {
                frameview(false);
            }else{
                fullscreen();
            }
            break;
        case KeyEvent.VK_I:
            if (sinfoFrame == null) {
                showSessionInfoFrame(true);
            }else{
                showSessionInfoFrame(!sinfoFrame.isVisible());
            }
            break;
        // K toggles the subtitle panel, then revalidates the container so the canvas is resized to
        // the height freed or taken.
        case KeyEvent.VK_K:
            if (null !=subtitlePanel) {
                if (subtitlePanel.isVisible()) {
                    subtitlePanel.setVisible(false);
                }else {
                    subtitlePanel.setVisible(true);
                }
                vncContainer.validate();
                vc.updateSize();
            }
            break;
        // T needs a live protocol with a positive maxstamp.
        case KeyEvent.VK_T:
            if((rfb==null) || rfb.maxstamp()<=0) break;
            if (seekTimeFrame == null) {
                showSeekTimeFrame(true);
            }else{
                showSeekTimeFrame(!seekTimeFrame.isVisible());
            }
            break;
        }
        switch (keyEvent.getKeyCode()) {
        // Plus, equals and up double playspeed through setSpeed; minus and down halve it. The
        // control panel is then told to refresh its speed display.
        case KeyEvent.VK_ADD:
        case KeyEvent.VK_EQUALS:
        case KeyEvent.VK_UP:{
            if (controller == null) break;
            controller.setSpeed(controller.playspeed*2);
            ctrlPanel.updateSpeedControls(true);
        }
        break;
        case KeyEvent.VK_SUBTRACT:
        case KeyEvent.VK_MINUS:
        case KeyEvent.VK_DOWN:{
            if (controller == null) break;
            controller.setSpeed(controller.playspeed/2);
            ctrlPanel.updateSpeedControls(true);
        }
        break;
        }
        keyEvent.consume();
    }

    /**
     * The session info frame is built once and reused; its position is adjusted relative to this
     * applet on every show. Hiding does nothing if it was never created.
     */
    public void showSessionInfoFrame(boolean doShow) {
        if (doShow) {
            if (sinfoFrame == null) {
                sinfoFrame = new SessionInfoFrame("Session Information", this);
                addClosingListenerForHotKey(sinfoFrame);
            }
            sinfoFrame.adjustLocation(this);
            sinfoFrame.setVisible(true);
        }else{
            if ((sinfoFrame != null) && sinfoFrame.isVisible()) {
                sinfoFrame.setVisible(false);
            }
        }
    }

    /**
     * Focus goes to echoTip after showing, so its own key listener handles Escape and E while the
     * echo window is active.
     */
    public void showInputEchoFrame(boolean doShow) {
        if (doShow) {
            if (inputEchoFrame == null) {
                createInputEchoFrame();
                addClosingListenerForHotKey(inputEchoFrame);
            }
            inputEchoFrame.setVisible(true);
            echoTip.requestFocus();
        }else {
            if (inputEchoFrame != null) {
                inputEchoFrame.setVisible(false);
            }
        }
    }

    /**
     * The seek frame is packed once when created; each show re-positions it and puts focus in its
     * input.
     */
    public void showSeekTimeFrame(boolean doShow) {
        if (doShow) {
            if (seekTimeFrame == null) {
                seekTimeFrame = new SeekTimeFrame("Seek Time", this);
                seekTimeFrame.pack();
                addClosingListenerForHotKey(seekTimeFrame);
            }
            seekTimeFrame.adjustLocation();
            seekTimeFrame.setVisible(true);
            seekTimeFrame.requestFocusForInput();
        }else{
            if (seekTimeFrame != null){
                seekTimeFrame.setVisible(false);
            }
        }
    }

    /**
     * echoTip receives the session start time, so it depends on sinfo having been filled by
     * readSessionInfo. Closing the window only hides it, which keeps the frame for later shows.
     */
    private void createInputEchoFrame()
    {
        inputEchoFrame = new Frame("Key-Mouse Echo");
        ScrollPane scrollPanel = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
        echoTip = new KeyMouseEventListCanvas(sinfo.getStartTime(), inputEchoFrame);

        echoTip.setBackground(Color.black);

        scrollPanel.add(echoTip);
        scrollPanel.setSize(300,600);
        inputEchoFrame.add(scrollPanel);
        inputEchoFrame.pack();
        inputEchoFrame.setAlwaysOnTop(true);
        inputEchoFrame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                inputEchoFrame.setVisible(false);
            }
        });
        echoTip.addKeyListener(new KeyAdapter(){
            public void keyPressed(KeyEvent e) {
                // In the echo window, Escape or E hides it and moves focus back to where the main
                // hot keys are handled.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE || e.getKeyCode() == KeyEvent.VK_E) {
                    inputEchoFrame.setVisible(false);
                    moveFocusForHotKey();
                }
            }
        });
    }

    /**
     * When an auxiliary window closes, focus returns to the control panel or canvas, so the main
     * hot keys keep working.
     */
    private void addClosingListenerForHotKey(Window frame) {
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                moveFocusForHotKey();
            }
        });
    }

    /**
     * Values other than 0, 1 and 2 are ignored, as is every value when no controller exists.
     */
    public void setPlayAction(int action) {
        if (controller == null) return;
        switch (action) {
            case 0:
                controller.doPlay();
                break;
            case 1:
                controller.doPause();
                break;
            case 2:
                controller.doStop();
                break;
        }
    }

    /**
     * The offset is absolute seconds in milliseconds minus the session start. For example, a start
     * of 500000 ms and seconds = 560 give 60000; results of zero or less are ignored.
     */
    public void setRewindPoint(long seconds) {
        if (seconds*1000-sinfo.getStartTime()>0)
            controller.setRewindTime((int)(seconds*1000-sinfo.getStartTime()));
    }

    /**
     * Uses the same conversion as setRewindPoint; synchronized so it does not overlap seek_thumb
     * or disconnect on this object.
     */
    public synchronized void seek_time(long seconds) throws Exception{
        if (seconds*1000-sinfo.getStartTime()>0) controller.doSeek((int)(seconds*1000-sinfo.getStartTime()));
    }

    public synchronized void seek_thumb(int thumb) throws Exception{
        controller.doSeek2(thumb);
    }

    /**
     * The echo list and subtitles are cleared only when play follows a stop; resuming from pause
     * keeps them.
     */
    public void onPlay() {
        if (stopped && echoTip != null)
            echoTip.clear();
        if (stopped && subtitlePanel != null)
            subtitlePanel.clear();
        if (subtitlePanel != null)
            subtitlePanel.setPause(false);
        stopped = false;
    }
    public void onPause() {
        if (null !=subtitlePanel)
            subtitlePanel.setPause(true);
    }
    public void onStop() {
        stopped = true;
        if (null !=subtitlePanel)
            subtitlePanel.setPause(true);
    }
    /**
     * After a seek the recorded key and mouse history no longer matches the position, so both
     * displays are emptied.
     */
    public void onSeek() {
        if(echoTip != null )
            echoTip.clear();
        if (null !=subtitlePanel)
            subtitlePanel.clear();
    }
    /**
     * True only in applet mode while the separate frame exists and is showing.
     */
    public boolean detached() {
        return isInAnApplet() && vncFrame!=null && vncFrame.isVisible();
    }

    /**
     * keepInvisible lets fullscreen move the components into the frame without showing it, because
     * fullscreen shows the frame itself after restyling it. The frame and its listeners are
     * created once; later calls reuse them. The size and location at the end become the values
     * frameview restores.
     */
    public void detachFromBrowser(boolean keepInvisible) {
        if (!isInAnApplet() || isInSeparateFrame()) return;
        if (vncFrame == null) {
            createVncFrame();
            vncFrame.setTitle(rfb.getDesktopName());
            registerHotKeyListener(vncFrame);
            addClosingListenerForHotKey(vncFrame);
        }
        if (vncFrame.isVisible()) return;
        ctrlPanel.onDetach();
        vncContainer = vncFrame;
        addPlayerComponents(vncFrame);
        if (!keepInvisible) {
            vncFrame.setVisible(true);
            vncFrame.validate();
            vc.updateSize();
            setLocationScreenCenter(vncFrame);
        }
        moveFocusToDesktop();
        frameWidth = vncFrame.getWidth();
        frameHeight = vncFrame.getHeight();

        setOldLocation(vncFrame.getLocation().x, vncFrame.getLocation().y);

    }

    /**
     * A fullscreen frame is first returned to its windowed layout with keepInvisible, so
     * reattaching leaves the frame hidden but ready for the next detach.
     */
    public void attachToBrowser() {
        if (detached()) {
            vncFrame.setVisible(false);
            if (isFullscreen()) {
                frameview(true);
            }
            ctrlPanel.onAttach();
            vncContainer = refApplet;
            addPlayerComponents(refApplet);
            vc.updateSize();
        }
    }

    /**
     * x is kept while at least 24 px of the frame stays on screen horizontally. With an 800 px
     * frame, a 1920 px client width and a zero offset, x may range from -776 to 1896, so x = 1900
     * is stored as 0. y must be at least 0 and no lower than the client height minus the top
     * inset.
     */
    private void setOldLocation(int x, int y) {
        // Remember the location only while the frame stays reachable on screen, otherwise fall back to 0.
        Dimension clientSize = getScreenClientSize();
        Point clientOffset = getScreenClientOffset();
        // Part of the title bar that has to stay on screen
        final int TITLE_BAR_MARGIN = 24;
        Insets insets = vncFrame.getInsets();

        frameX =     (x >= - (vncFrame.getWidth() -TITLE_BAR_MARGIN)  && !(x + clientOffset.x > (clientSize.getWidth()- TITLE_BAR_MARGIN)))?
                    x : 0;
        frameY = (y >= 0 && !(y + clientOffset.y > (clientSize.getHeight()- insets.top)))?y:0;

    }

    /**
     * Both conditions are needed; fullscreen is the only code shown that makes the frame
     * undecorated, and a plain maximize is redirected to fullscreen.
     */
    public boolean isFullscreen() {
        return (vncFrame != null && vncFrame.isUndecorated()) && ((vncFrame.getExtendedState() & Frame.MAXIMIZED_BOTH) >0);
    }

    /**
     * In an applet, the player is first moved into the hidden frame. If the desktop fits on the
     * screen, the frame is rebuilt with canvasPanel directly (no scroll pane) plus the subtitle
     * panel; otherwise the scroll pane stays. Either way the control panel is removed and only
     * appears when the roll listener brings it in.
     */
    public void fullscreen() {
        if (isInAnApplet() && !detached())
            detachFromBrowser(true);

        ctrlPanel.onFullscreen();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (rfb.getFramebufferWidth() <=screenSize.width && rfb.getFramebufferHeight() <= screenSize.height) {
            vncFrame.removeAll();
            gbc.weighty = 1.0;
            gridbag.setConstraints(canvasPanel, gbc);
            vncFrame.add(canvasPanel);
            if (null !=subtitlePanel) {
                gbc.weighty = 0.0;
                gridbag.setConstraints(subtitlePanel, gbc);
                vncFrame.add(subtitlePanel);
            }
        }else{
            vncFrame.remove(ctrlPanel);
        }
        vncFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
        // The frame is disposed before setUndecorated because AWT refuses to change decoration on
        // a displayable frame; setVisible then recreates it.
        vncFrame.dispose();
        vncFrame.setUndecorated(true);
        vncFrame.doLayout();
        vncFrame.setVisible(true);
        setCanvasLoactionCenter();
        listenCtrlPanelRoll(true);
        vncFrame.toFront();
    }


    /**
     * Undoes fullscreen: the roll listener is removed, the frame is disposed so it can be
     * decorated again, and the scroll pane, subtitle and control panels are re-added in the order
     * addPlayerComponents uses. The saved size and location are applied, but when shown the frame
     * is then centred again.
     */
    public void frameview(boolean keepInvisible) {
        listenCtrlPanelRoll(false);
        ctrlPanel.onWindows();
        vncFrame.removeAll();
        vncFrame.setState(Frame.NORMAL);
        vncFrame.setExtendedState(Frame.NORMAL);
        vncFrame.dispose();
        vncFrame.setUndecorated(false);

        gbc.weighty = 1.0;
        gridbag.setConstraints(canvasPanel, gbc);
        desktopScrollPane.add(canvasPanel);
        vncFrame.setLayout(gridbag);
        gbc.weighty = 1.0;
        vncFrame.add(desktopScrollPane, gbc);
        gbc.weighty = 0.0;

        if (null !=subtitlePanel)
            vncFrame.add(subtitlePanel, gbc);
        vncFrame.add(ctrlPanel, gbc);
        vncFrame.validate();

        vncFrame.setSize(frameWidth,frameHeight);
        vncFrame.setLocation(frameX, frameY);
        if (!keepInvisible) {
            vncFrame.setVisible(true);
            vc.updateSize();
            setLocationScreenCenter(vncFrame);
            vncFrame.toFront();
        }
    }

    /**
     * The listener is registered with the toolkit for mouse motion, so it sees moves over every
     * component, not only over the frame.
     */
    private void listenCtrlPanelRoll(boolean add) {
//
//      Listen to mouse motion events of all components
//
        if (ctrlPanelRollListener == null) {
            class Listener implements AWTEventListener {
// 0: control panel rolled in (hidden)
// 1: control panel rolled out over the bottom of the screen
                byte rollState = 0;
                /**
                 * Compares the pointer's screen y with the frame height minus the panel height.
                 * For a 1080 px frame and a 40 px panel, y of 1040 or more rolls the panel out and
                 * anything above rolls it in. Events outside fullscreen are ignored.
                 */
                public void eventDispatched(AWTEvent event) {
                    if (!isFullscreen() ) return;

                    if (event instanceof MouseEvent && ((MouseEvent)event).getID() == MouseEvent.MOUSE_MOVED) {
                        if (getYOnScreen() >= vncFrame.getHeight() -ctrlPanel.getHeight()) {
                            rollOut();

                        }else if ( getYOnScreen() < vncFrame.getHeight() -ctrlPanel.getHeight()) {
                            rollIn();
                        }
                    }
                }

                private int getYOnScreen() {
                    return MouseInfo.getPointerInfo().getLocation().y;
                }

                /**
                 * Removing the panel and restoring the gridbag layout lets the canvas take the
                 * whole frame again; focus is moved off the panel so hot keys still reach a
                 * visible component.
                 */
                private void rollIn() {
                    if (rollState  == 0) return;
                    vncContainer.remove(ctrlPanel);
                    vncContainer.setLayout(gridbag);
                    if (ctrlPanel.isFocusOwner())
                        moveFocusToDesktop();
                    rollState = 0;
                }

                /**
                 * The null layout keeps the explicit bounds set just above, and adding at index 0
                 * puts the panel above the canvas in AWT's z-order, so it overlays the bottom
                 * edge.
                 */
                private void rollOut() {
                    if (rollState  == 1) return;
                    ctrlPanel.setLocation(0, vncFrame.getHeight() -ctrlPanel.getHeight());
                    ctrlPanel.setSize(vncFrame.getWidth(), ctrlPanel.getHeight());
                    vncContainer.setLayout(null);
                    vncContainer.add(ctrlPanel, 0);
                    ctrlPanel.setLayout(gridbag);
                    ctrlPanel.validate();
                    rollState = 1;
                }
            }
            ctrlPanelRollListener = new Listener();
        }
        if (add) {
            Toolkit.getDefaultToolkit().addAWTEventListener(ctrlPanelRollListener,
                                                            AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }else {
            Toolkit.getDefaultToolkit().removeAWTEventListener(ctrlPanelRollListener);
        }
    }

    /**
     * Example: a 1200x900 parent and a 1024x768 canvas give (88,66). When the canvas is wider or
     * taller than its parent, that axis stays at 0 so scrolling starts at the top-left. Focus is
     * also moved to the canvas.
     */
    public void setCanvasLoactionCenter(){
        if (vc == null || vc.getParent() == null)
            return;
        // if desktop container's width and height >the desktop canvas, move the desktop canvas to the container center
        int containerWidth = vc.getParent().getWidth();
        int containerHeight = vc.getParent().getHeight();
        int canvasWidth = vc.getWidth();
        int canvasHeight = vc.getHeight();

        int x = canvasWidth <containerWidth?(containerWidth - canvasWidth)/2:0;
        int y = canvasHeight <containerHeight?(containerHeight - canvasHeight)/2:0;
        vc.setLocation(x, y);
        moveFocusToDesktop();
    }

    /**
     * Subtracts the insets of vncFrame's screen, falling back to the applet's screen when that
     * fails, for example when vncFrame is null. If both fail, the unadjusted screen size is
     * returned.
     */
    public Dimension getScreenClientSize() {
        Dimension screenSize = getToolkit().getScreenSize();
        try {
            try {
                Insets screenInsets = vncFrame.getToolkit().getScreenInsets(vncFrame.getGraphicsConfiguration());
                screenSize.width -= screenInsets.left + screenInsets.right;
                screenSize.height -= screenInsets.top + screenInsets.bottom;
            }catch (Exception e) {
                // fall back to the applet's screen
                e.printStackTrace();
                Insets screenInsets = refApplet.getToolkit().getScreenInsets(refApplet.getGraphicsConfiguration());
                screenSize.width -= screenInsets.left + screenInsets.right;
                screenSize.height -= screenInsets.top + screenInsets.bottom;
            }
        }catch (Exception e ) {
            e.printStackTrace();
        }catch (Throwable e) {
        }

        return screenSize;
    }

    /**
     * Same fallback order as getScreenClientSize; (0,0) is returned when neither screen can be
     * queried.
     */
    public Point getScreenClientOffset() {
        try {
            Insets screenInsets = vncFrame.getToolkit().getScreenInsets(vncFrame.getGraphicsConfiguration());
            return new Point(screenInsets.left, screenInsets.top);
        }catch (Exception e) {
            // fall back to the applet's screen
            e.printStackTrace();
            try {
                Insets screenInsets = refApplet.getToolkit().getScreenInsets(refApplet.getGraphicsConfiguration());
                return new Point(screenInsets.left, screenInsets.top);
            }catch (Exception e2) {
                e2.printStackTrace();
                return new Point(0, 0);
            }
        }
    }

//
// scaleCanvas(int scalingFactor) - scale the desktop canvas to the given percentage.
//

    public void scaleCanvas(int scalingFactor) {
        // In fullscreen the factor is reduced so the desktop fits the screen. For example, a
        // 1920x1080 desktop at 150 on a 1920x1080 screen becomes min(100,100) = 100. An embedded
        // applet resizes through vc.resizeApplet; other cases set the canvas size directly.
        int fbWidth = rfb.getFramebufferWidth();
        int fbHeight = rfb.getFramebufferHeight();
        if (isFullscreen()) {
            Dimension clientSize = getToolkit().getScreenSize();
            if ( (fbWidth * scalingFactor / 100> clientSize.width
                || fbHeight * scalingFactor / 100> clientSize.height)) {
                scalingFactor = Math.min( clientSize.width * 100 / fbWidth,
                                                         clientSize.height * 100 / fbHeight);
            }
        }
        // The roll-out listener can leave the container on a null layout, so gridbag is restored
        // before validating.
        vncContainer.setLayout(gridbag);
        int newWidth = fbWidth * scalingFactor / 100;
        int newHeight =fbHeight * scalingFactor / 100;

        vc.setScalingFactor(scalingFactor);
        vc.setScaledWidth(newWidth);
        vc.setScaledHeight(newHeight);
        if ((null != desktopScrollPane) && !isInSeparateFrame() && !detached()) {
            vc.resizeApplet();
        }else{
            vc.setSize(newWidth, newHeight);
        }
        vc.repaint();
        vncContainer.validate();
        setCanvasLoactionCenter();
        // fix vnc frame location if viewer out of screen edge
        if ((null != vncFrame) && vncFrame.isVisible() && !isFullscreen()) {
            Point clientOffset = getScreenClientOffset();
            Point vncFrameScreenPoint = vncFrame.getLocationOnScreen();
            Dimension vncFrameSize = vncFrame.getSize();
            boolean changed  = false;
            // fix X
            if (vncFrameScreenPoint.x + vncFrameSize.width < clientOffset.x+2) {
                vncFrameScreenPoint.x = clientOffset.x;
                changed = true;
            }
            // fix Y
            if (vncFrameScreenPoint.y + vncFrameSize.height < clientOffset.y+2) {
                changed = true;
                vncFrameScreenPoint.y = clientOffset.y;
            }
            if (changed) {
                vncFrame.setLocation(vncFrameScreenPoint);
            }
        }
    }

    /**
     * Closing a detached applet window reattaches the player and calls the page's closePage
     * script; in every case windowClosing then destroys the player. Maximizing the frame is turned
     * into fullscreen by the state listener.
     */
    private void createVncFrame() {
        vncFrame = new Frame();
        vncFrame.setBackground(Color.black);

        vncFrame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    if (isInAnApplet() && detached()) {
                        attachToBrowser();
                        Utility.callJavaScript("closePage", null, refApplet);
                    }
                    ((GuiPlayer)refApplet).windowClosing(e);
                }
        });
        vncFrame.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                // Only resizes and moves in normal, non-fullscreen state are remembered, so
                // frameview restores the windowed geometry and not the maximized one.
                if ((!isFullscreen()) && (vncFrame.getExtendedState() == Frame.NORMAL)) {
                    frameWidth = vncFrame.getWidth();
                    frameHeight = vncFrame.getHeight();

                    setOldLocation(vncFrame.getLocation().x, vncFrame.getLocation().y);
                }

                setCanvasLoactionCenter();
                onVncFrameResized();
            }
            public void componentMoved(ComponentEvent e) {
                if ((!isFullscreen()) && (vncFrame.getExtendedState() == Frame.NORMAL)) {
                    setOldLocation(vncFrame.getLocation().x, vncFrame.getLocation().y);
                }
            }
        });
        vncFrame.addWindowStateListener(new WindowAdapter() {
            public void windowStateChanged(WindowEvent e) {
                if ((e.getNewState()  & Frame.MAXIMIZED_BOTH) >0) {
                    fullscreen();
                }
            }
        });
    }

    /**
     * Autofit runs only for the active, windowed frame with autofit on and a known desktop size.
     * Example: a 1040x800 frame, insets of 30 top and 8 elsewhere, a 40 px panel and a 1280x1024
     * desktop give 1024x722, so the scales are 80 and 70 and 70 is used. The result is never below
     * 10, and an unchanged factor only re-centres.
     */
    void onVncFrameResized() {
        if (!vncFrame.isActive() || ctrlPanel == null   || ! ctrlPanel.autofit) return;
        if (isFullscreen()) return;
        int fbWidth = rfb.getFramebufferWidth();
        int fbHeight = rfb.getFramebufferHeight();
        if (fbWidth == 0 || fbHeight == 0) return ;
        desktopScrollPane.getInsets();
        Insets frameInsets  = vncFrame.getInsets();
        Dimension frameSize = vncFrame.getSize();
        Dimension screenSize = getScreenClientSize();

        int clientWidth = Math.min(frameSize.width,screenSize.width) ;
        int clientHeight = Math.min(frameSize.height,screenSize.height);

        if (frameInsets != null) {
            clientWidth -= (frameInsets.left + frameInsets.right);
            clientHeight -= (frameInsets.top + frameInsets.bottom);
        }
        clientHeight -= ctrlPanel.getHeight();
        if (null !=subtitlePanel && subtitlePanel.isVisible())
            clientHeight -= subtitlePanel.getHeight();
        int widthScale =  clientWidth *100 / fbWidth;
        int heightScale = clientHeight *100 / fbHeight;
        int finalScale = Math.min(widthScale, heightScale);
        if (finalScale <  10) finalScale = 10;
        if (finalScale == vc.getScalingFactor() ) {
// just make cavas center
            setCanvasLoactionCenter();
        }else{
            scaleCanvas(finalScale);
        }
    }

    //
    // createCanvas() - create the PlayerCanvas.
    //

    void createCanvas(int width, int height)
                                            throws IOException
    {
        // When the Graphics2D class loads, the canvas class is looked up and built reflectively;
        // any failure prints the warning, and the direct constructor below is used with the same
        // arguments.
        vc = null;

        try {
            Class cl = Class.forName("java.awt.Graphics2D");
            if (cl != null) {
                cl = Class.forName("PlayerCanvas");
                Class paramClasses[] = new Class[3];
                paramClasses[0] = getClass();
                paramClasses[1] = Integer.TYPE;
                paramClasses[2] = Integer.TYPE;
                Constructor cstr = cl.getConstructor(paramClasses);

                Object argList[] = new Object[3];
                argList[0] = this;
                argList[1] = new Integer(width);
                argList[2] = new Integer(height);
                vc = (PlayerCanvas) cstr.newInstance(argList);
            }
        } catch (Exception e) {
            System.out.println("Warning: Java 2D API is not available");
        }

        if (vc == null)
            vc = new PlayerCanvas(this, width, height);
    }

    //
    // processNormalProtocol() - executed by the rfbThread to deal with the
    // RFB socket.
    //

    void processNormalProtocol() throws Exception {
        // A positive seek takes priority over thumb. The start action and rewind point are applied
        // before the controller's loop, which blocks until playback ends.
        try {
            if (seek > 0)
                seek_time(seek);
            else if (thumb > 0)
                seek_thumb(thumb);
            setPlayAction(startAction);
            setRewindPoint(rewindTime);
            controller.processNormalProtocol();

        } catch (Exception e) {
            // After disconnect has cleared rfbThread, a socket exception is expected and only
            // logged; otherwise it goes to run, which reports it through fatalError.
            if (rfbThread != null) {
                throw e;
            } else {
                System.out.println("Ignoring RFB socket exceptions because applet is stopping");
            }
        }
    }

    /**
     * With secure == 1 the keystore holds only certStr, so only servers chaining to it, with a
     * certificate for host, are accepted. Any other value gives an unencrypted socket.
     */
    private Socket createSocket(String host, int port) throws Exception {
        if (secure == 1) {
            // The keystore starts empty (load with null) and receives only the parsed certificate,
            // so the trust managers accept only chains ending in it.
            CertificateFactory cf =     CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bais = new ByteArrayInputStream(certStr.getBytes());
            Certificate cert =  cf.generateCertificate(bais);
            KeyStore kstore = KeyStore.getInstance("JKS");
            kstore.load(null,null);
            kstore.setCertificateEntry("vncproxy", cert);
            TrustManagerFactory tmf;
            // SunX509 is tried first and IbmX509 second, for runtimes that provide only one of
            // them.
            try {
                tmf = TrustManagerFactory.getInstance("SunX509");
            }catch(NoSuchAlgorithmException e){
                tmf = TrustManagerFactory.getInstance("IbmX509");
            }

            tmf.init(kstore);
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // Null key managers mean the client presents no certificate of its own.
            sslcontext.init(null,tmf.getTrustManagers(), null);
            SSLSocketFactory ssf = sslcontext.getSocketFactory();
            SSLSocket sock = (SSLSocket) ssf.createSocket(host, port);
            // The handshake, on the first read, also checks that the certificate names the host.
            SSLParameters params = sock.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            sock.setSSLParameters(params);
            // The stream is closed after the certificate has been parsed into cert.
            bais.close();
            return sock;
        }else{
            return new Socket(host, port);
        }
    }

    /**
     * Runs the handshake on the raw socket streams before the session stream wraps them, so no
     * handshake bytes reach the protocol reader.
     */
    void setupProxy(Socket sock, String sid, String token) throws Exception {
        setupProxy(sock.getInputStream(), sock.getOutputStream(),sid,token);
    }

    /**
     * Line-based exchange: expect "GUI-PROXY 1.0", send "ID <sid> TOKEN <token>", expect "OK",
     * send "PLAYER", expect "OK". A closed stream or any other reply throws, and a non-OK reply
     * becomes the exception text. The writer is not closed, which keeps the socket open.
     */
    void setupProxy(InputStream is, OutputStream os, String sid, String token) throws Exception
    {
        OutputStreamWriter osw = new OutputStreamWriter(os);
        String header = null;
        String responce = null;
        String action = null;

        header = Utility.readLine(is);
        if (header == null ) {
            throw new Exception("Proxy Failure: " + "Disconnected without hello message");
        }
        if (!header.equals("GUI-PROXY 1.0")) {
            throw new Exception("Proxy Failure: " + "Incorrect type/version");
        }
        osw.write(String.format("ID %s TOKEN %s\n", sid, token));
        osw.flush();
        responce = Utility.readLine(is);
        if (responce == null) {
            throw new Exception("Proxy Failure: " + "Disconnected after sending sid/token");
        }
        if (!responce.equals("OK")) {
            throw new Exception("Proxy Failure: " + responce);
        }
        osw.write("PLAYER\n");
        osw.flush();
        action = Utility.readLine(is);
        if (action == null) {
            throw new Exception("Proxy Failure: " + "Disconnected after sending action command");
        }
        if (!action.equals("OK")) {
            throw new Exception("Proxy Failure: " + action);
        }
    }

    //
    // connectAndAuthenticate() - make a connection to the RFB server and
    // read the session header.
    //

    void connectAndAuthenticate() throws Exception {
        // The frame is shown, or the applet validated, before the possibly slow connect.
        if (isInSeparateFrame()) {
            vncFrame.pack();
            vncFrame.setVisible(true);
        }else
            validate();

        Socket sock = createSocket(host, port);
        if (sid != null && token != null)
            setupProxy(sock,sid, token);
        rfb = new PlayerProto(new PlayerStream(sock));
        // The session header is read before the session info, and sinfo supplies the start time
        // that later seeks and the echo list rely on.
        rfb.readSRfbHeader();
        rfb.readSessionInfo(sinfo);

        // up to 3 attempts to read the version message
        for (int i = 0; i < 3; i++) {
            // Up to three attempts. Failures are printed, and the third ends the connection.
            try {
                rfb.readVersionMsg();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                if (i == 2) throw e;
            }
        }
    }


    //
    // showConnectionStatus() displays the given status message about
    // connection progress.
    //

    void showConnectionStatus(String msg) {
        // null removes the label if it is showing. Any other message is printed, placed in a label
        // that is created once, and added with 20/30 px insets unless already present.
        if (msg == null) {
            if (vncContainer.isAncestorOf(connStatusLabel))
                vncContainer.remove(connStatusLabel);
            return;
        }

        System.out.println(msg);

        if (connStatusLabel == null) {
            connStatusLabel = new Label("Status: " + msg);
            connStatusLabel.setFont(new Font("Helvetica", Font.PLAIN, 12));
        } else {
            connStatusLabel.setText("Status: " + msg);
        }

        if (!vncContainer.isAncestorOf(connStatusLabel)) {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.insets = new Insets(20, 30, 20, 30);
            gridbag.setConstraints(connStatusLabel, gbc);
            vncContainer.add(connStatusLabel);
        }

        if (isInSeparateFrame())
            vncFrame.pack();
        else
            validate();
    }

    //
    // doProtocolInitialisation().
    //
    void doProtocolInitialisation()  throws Exception {
        // Reads the server init, which supplies the desktop name and framebuffer size that run
        // uses for the canvas and frame title.
        rfb.readServerInit();
        System.out.println("Desktop name is " + rfb.getDesktopName());
        System.out.println("Desktop size is " + rfb.getFramebufferWidth() + " x " +
                           rfb.getFramebufferHeight());
    }

    //
    // setEncodings() - update the encoding list from the latest options as
    // specified by the user.
    //

    void setEncodings() {
        setEncodings(false);
    }

    //
    // autoSelectEncodings() - set the encoding list best suited to the current
    // bandwidth.
    //

    void autoSelectEncodings() {
        setEncodings(true);
    }

    //
    // setEncodings() - build the encoding list and remember it if it changed.
    //

    void setEncodings(boolean autoSelectOnly) {
        // Does nothing until the protocol reaches its normal phase. preferredEncoding -1 means
        // automatic: the first list uses 7; later, above 2000 kbit/s it switches to 5 and below
        // 1000 to 7 when not already in use. Otherwise the saved first entry is kept, and
        // autoSelectOnly calls return without change.
        if (rfb == null || !rfb.isInNormalProtocol()) return;

        int preferredEncoding = options.preferredEncoding;

        if (preferredEncoding == -1) {
            long kbitsPerSecond = rfb.kbitsPerSecond();
            if (nEncodingsSaved < 1) {
                // Choose Tight or ZRLE encoding for the very fist update.
                System.out.println("Using Tight/ZRLE encodings");
                preferredEncoding = 7;
            } else if (kbitsPerSecond > 2000 &&
                       encodingsSaved[0] != 5) {
                // If throughput > 2 Mbit/s, select Hextile.
                System.out.println("Throughput " + kbitsPerSecond +
                                   " kbit/s - changing to Hextile encoding");
                preferredEncoding = 5;
            } else if (kbitsPerSecond < 1000 &&
                       encodingsSaved[0] != 7) {
                // If throughput < 1 Mbit/s, select Tight/ZRLE.
                System.out.println("Throughput " + kbitsPerSecond +
                                   " kbit/s - changing to Tight/ZRLE encodings");
                preferredEncoding = 7;
            } else {
                if (autoSelectOnly)
                    return;
                preferredEncoding = encodingsSaved[0];
            }
        } else {
            if (autoSelectOnly)
                return;
        }

        // The preferred encoding comes first, then the optional 1, then the others in fixed order
        // without repeating it. For example, preferred 5 with copyRect gives 5, 1, 7, 16, 6, 4, 2.
        // At most 14 entries are written, so 20 slots are enough.
        int[] encodings = new int[20];
        int nEnc = 0;

        encodings[nEnc++] = preferredEncoding;

        if (options.useCopyRect) {
            encodings[nEnc++] = 1;
        }

        // Add remaining encodings in order of importance
        if (preferredEncoding != 7) {
            encodings[nEnc++] = 7;
        }
        if (preferredEncoding != 16) {
            encodings[nEnc++] = 16;
        }
        if (preferredEncoding != 5) {
            encodings[nEnc++] = 5;
        }
        if (preferredEncoding != 6) {
            encodings[nEnc++] = 6;
        }
        if (preferredEncoding != 4) {
            encodings[nEnc++] = 4;
        }
        if (preferredEncoding != 2)
            encodings[nEnc++] = 2;

        // Add compression level and JPEG quality encodings.

        if (options.compressLevel >= 0 && options.compressLevel <= 9) {
            encodings[nEnc++] = -256 + options.compressLevel;
        }
        if (options.jpegQuality >= 0 && options.jpegQuality <= 9) {
            encodings[nEnc++] = -32 + options.jpegQuality;
        }

        // Request cursor shape updates.
        if (options.requestCursorUpdates) {
            encodings[nEnc++] = -240;
            encodings[nEnc++] = -239;

            if (!options.ignoreCursorUpdates) {
                encodings[nEnc++] = -232;
            }
        }

        // Pseudo-encodings always requested.
        encodings[nEnc++] = -224;
        encodings[nEnc++] = -223;

        // Check if the re-processing of already processed encodings can be skipped
        boolean encodingsChanged = false;
        // Lists of different length count as changed; lists of equal length are compared entry by
        // entry.
        if (nEnc == nEncodingsSaved) {
            for (int i = 0; i < nEnc; i++) {
                if (encodings[i] != encodingsSaved[i]) {
                    encodingsChanged = true;
                    break;
                }
            }
        } else
            encodingsChanged = true;

        // When the list changes, the canvas's soft cursor is released and the new list with its
        // count replaces the saved one; a failure while releasing is only printed.
        if (encodingsChanged) {
            try {
                if (vc != null)
                    vc.softCursorFree();
            } catch (Exception e) {
                e.printStackTrace();
            }
            encodingsSaved = encodings;
            nEncodingsSaved = nEnc;
        }
    }

    //
    // readParameters() - read parameters from the html source or
    // from the command line. On the command line, the arguments are
    // just a sequence of param_name/param_value pairs where the names
    // and values correspond to those expected in the html applet tag
    // source.
    //

    void readParameters() {
        // An applet without HOST uses the host it was loaded from; a program must be given HOST.
        // An empty host is fatal.
        host = readParameter("HOST", !isInAnApplet());
        // An applet without HOST falls back to its code base host; a program must supply HOST
        // because the parameter is required there.
        if (host == null) {
            host = getCodeBase().getHost();
            if (host.equals("")) {
                fatalError("HOST parameter not specified");
            }
        }
        // PORT is always required.
        port = Integer.parseInt(readParameter("PORT", true));
        sid = readParameter("SID", false);
        token = readParameter("TOKEN", false);

        String str = null;
        // Unparseable SEEK, THUMB or REWIND values become 0, which disables that feature.
        if ((str = readParameter("SEEK", false)) != null) {
            try{
                seek = Long.parseLong(str);
            }catch (Exception e) {
                seek = 0;
            }
        }
        if ((str = readParameter("THUMB", false)) != null) {
            try{
                thumb = Integer.parseInt(str);
            }catch (Exception e) {
                thumb = 0;
            }
        }
        subtitle = 2;
        if ((str = readParameter("EVENT", false)) != null) {
            if (str.equals("disable"))
                subtitle = 0;
            else if (str.equals("on"))
                subtitle = 1;
        }
        startAction = 0;
        // ACTION is trimmed and matched without regard to case; unknown words keep the default
        // play.
        if ((str = readParameter("ACTION", false)) != null) {
            str = str.trim();
            if (str.equalsIgnoreCase("play"))
                startAction = 0;
            else if (str.equalsIgnoreCase("pause"))
                startAction = 1;
            else if (str.equalsIgnoreCase("stop"))
                startAction = 2;
        }
        rewindTime = 0;
        if ((str = readParameter("REWIND", false)) != null) {
            try{
                rewindTime = Long.parseLong(str);
            }catch (Exception e) {
                rewindTime = 0;
            }
        }

        secure = readIntParameter("SECURE", 1);
        // "Open New Window" is honoured only in applet mode; a program already runs in its own
        // frame.
        if (isInAnApplet()) {
            str = readParameter("Open New Window", false);
            if ((str != null) &&
                (str.equalsIgnoreCase("Yes")))
                setInSeparateFrame(true);
        }

        deferScreenUpdates = readIntParameter("Defer screen updates", 20);
        deferCursorUpdates = readIntParameter("Defer cursor updates", 10);
        deferUpdateRequests = readIntParameter("Defer update requests", 50);
    }

    //
    // readParameter() - read the specific parameter from the appropriate place
    // (Applet parameter or command line option depending on whether
    // the applet is running in a browser or not).
    //

    public String readParameter(String name, boolean required) {
        // In an applet, a missing required parameter calls fatalError, which stops the calling
        // thread, so null is returned only for optional ones. On the command line, names sit at
        // even indices and match without regard to case, and the first match wins. A trailing name
        // without a value, as with {"HOST","h","PORT"}, is treated as missing.
        if (isInAnApplet()) {
            String s = getParameter(name);
            if ((s == null) && required) {
                fatalError(name + " parameter not specified");
            }
            return s;
        }
        for(int i = 0; i < getMainArgs().length; i+=2) {
            if (getMainArgs()[i].equalsIgnoreCase(name)) {
                try {
                    return getMainArgs()[i+1];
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

    //
    // readIntParameter()
    //

    int readIntParameter(String name, int defaultValue) {
        // Missing or non-numeric values give defaultValue; "abc" for "Defer screen updates" yields
        // 20.
        String str = readParameter(name, false);
        int result = defaultValue;
        if (str != null) {
            try {
                result = Integer.parseInt(str);
            } catch (NumberFormatException e) { }
        }
        return result;
    }

    void moveFocusToDesktop() {
        if (vc != null)
            vc.requestFocus();
    }

    /**
     * Prefers the control panel when visible, because the canvas may be hidden behind it or out of
     * layout.
     */
    void moveFocusForHotKey() {
        if (ctrlPanel != null && ctrlPanel.isVisible()) {
            ctrlPanel.requestFocus();
        } else {
            moveFocusToDesktop();
        }
    }

    //
    // redirectSystemOutput() - read the appropriate parameter, and redirect
    // the `System.out` & `System.err` print streams.
    //

    void redirectSystemOutput() {
        // Runs before readParameters, but readParameter needs only mainArgs or the applet
        // parameters, which already exist. Both streams share one autoflushing file stream; if
        // opening the file fails, output stays where it was.
        redirectFile = readParameter("REDIRECTFILE", false);
        if (redirectFile == null) return;

        try {
            FileOutputStream fos = new FileOutputStream(redirectFile);
            PrintStream ps = new PrintStream(fos, true);

            System.setErr(ps);
            System.setOut(ps);

        } catch (Throwable e) { }
    }

//
// disconnect() - close connection to server.
//

    public synchronized void disconnect() {
        // rfbThread is cleared first so that processNormalProtocol swallows the socket exception
        // this shutdown causes. A program exits here with status 0, so the lines after the exit
        // call run only in an applet.
        rfbThread = null;
        System.out.println("Disconnect");
        if (controller != null) {
            controller.doClose();
            controller = null;
        }
        if (rfb != null && !rfb.closed()) {
            rfb.closeSession();
            rfb = null;
        }

        if (isInAnApplet()) {
            showMessage("Disconnected");
        } else {
            System.exit(0);
        }
        System.gc();
    }

//
// fatalError() - print out a fatal error message.
//

    public synchronized void fatalError(String str) {
        // In an applet this stops the calling thread, which is usually rfbThread or the init
        // thread; a program exits with status 1.
        System.out.println(str);
        if (isInAnApplet()) {
            Thread.currentThread().stop();
        } else {
            System.exit(1);
        }
    }

    public synchronized void fatalError(String str, Exception e) {
        // When the session is already closed, the exception is treated as the normal end of the
        // protocol thread and only logged; otherwise it is printed, the session is closed, and the
        // message replaces the UI or the process exits.
        if(rfb == null || !rfb.closed()){
            System.out.println(str);
            e.printStackTrace();
            if (rfb != null && !rfb.closed())
                rfb.closeSession();
            if (isInAnApplet()) {
                showMessage(str);
            } else {
                System.exit(1);
            }
        }else{
            System.out.println("RFB thread finished");
        }
    }

    void showMessage(String msg) {
        // Everything in the current container is replaced by a single centred label.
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

//
// stop()  called from browser when HTML page is no longer visible
// destroy()  called from browser when HTML page is being unloaded
//

    public void stop() {
        // Only logs; the connection and playback continue while the page is hidden.
        System.out.println("Stopping applet");
    }

    public void destroy() {
        System.out.println("Destroying applet");
        // disconnect runs first and exits a program, so the disposals below run only in applet
        // mode. Each auxiliary frame is disposed and its field set to null.
        disconnect();
        vncContainer.removeAll();
        if (vncFrame != null) {
            vncFrame.dispose();
            vncFrame = null;
        }
        if (inputEchoFrame != null) {
            inputEchoFrame.dispose();
            inputEchoFrame = null;
        }
        if (sinfoFrame != null) {
            sinfoFrame.dispose();
            sinfoFrame = null;
        }
        if (seekTimeFrame != null) {
            seekTimeFrame.dispose();
            seekTimeFrame = null;
        }
        if (subtitlePanel != null) {
            subtitlePanel.stop();
        }
    }

    /**
     * Reached from the frame's closing listener. In an applet, the "Disconnected" message from
     * destroy is replaced by "closed.".
     */
    public void windowClosing(WindowEvent evt) {
        System.out.println("Closing window");
        destroy();
        if (isInAnApplet()) {
            showMessage("closed.");
        } else {
            System.exit(0);
        }
    }

    public void windowActivated(WindowEvent evt) {}
    public void windowDeactivated(WindowEvent evt) {}
    public void windowOpened(WindowEvent evt) {}
    public void windowClosed(WindowEvent evt) {}
    public void windowIconified(WindowEvent evt) {}
    public void windowDeiconified(WindowEvent evt) {}

    public void setInAnApplet(boolean v) {
        inAnApplet = v;
    }

    public boolean isInAnApplet() {
        return inAnApplet;
    }

    public void setInSeparateFrame(boolean v) {
        inSeparateFrame = v;
    }

    public boolean isInSeparateFrame() {
        return inSeparateFrame;
    }
    public void setMainArgs(String[] v) {
        mainArgs = v;
    }

    public String[] getMainArgs() {
        return mainArgs;
    }

}
