/*
 * Turns the RFB connection into an on-screen remote desktop: it reads server messages in a loop,
 * paints framebuffer updates, and forwards local keyboard, mouse and clipboard input to the
 * server. processNormalProtocol runs the read loop and starts a helper thread that sends
 * framebuffer update requests, while AWT listener methods write input events. Every write happens
 * inside a block synchronized on the RFB object and ends with notify(), which wakes the read loop
 * if it is holding back its next update request. When the viewer has a window manager (viewer.wm),
 * repainting is handed to it together with the soft cursor state, and window resizing is skipped.
 */
package com.weltarix.guiviewer;

import com.weltarix.guilib.RfbCanvas;
import com.weltarix.guilib.util.Utility;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

/**
 * This is an RfbCanvas with additional functionality required by the VNC
 * Viewer. In particular - it handles reading of RFB protocol messages and
 * input events.
 * 
 */

class ViewerCanvas extends RfbCanvas implements KeyListener, MouseListener,
		MouseMotionListener, MouseWheelListener,FocusListener {

	GuiViewer viewer;

	/**
	 * Stays null in view-only mode, so incoming server cut text is not copied locally and
	 * focusGained sends no clipboard text.
	 */
	GuiClipboardHandler sysClipboard;

	/**
	 * Last clipboard text received from or sent to the server; focusGained compares against it so
	 * the same text is not sent back.
	 */
	String sentClientCutText;
	boolean zrleRecWarningShown = false;

	public ViewerCanvas(GuiViewer v, int mode, int compression)
			throws IOException {
		
		super(v.rfb,mode,compression);

		viewer = v;

		setScalingFactor(viewer.options.scalingFactor);
		setScaleCursor(viewer.options.scaleCursor);
		setIgnoreCursorUpdates(viewer.options.ignoreCursorUpdates);
		setDeferScreenUpdates(viewer.deferScreenUpdates);
		setDeferCursorUpdates(viewer.deferCursorUpdates);

		// Input listeners and the clipboard are only attached when not view-only; enableInput can
		// still switch input on later.
		if (!viewer.options.viewOnly) {
			enableInput(true);
			setClipboard(GlobalClipboard.getClipboardHandler());
		}
		
		addKeyListener(this);
		// Disabling focus traversal keys lets Tab and Shift+Tab reach keyPressed and go to the
		// server instead of moving AWT focus.
		setFocusTraversalKeysEnabled(false);
		addFocusListener(this);
	}

	public ViewerCanvas(GuiViewer v) throws IOException {
		this(v,0,0);
	}

	@Override
	protected void onUpdateFramebufferSize(int w, int h) {
		super.onUpdateFramebufferSize(w, h);
		
		// The window manager paints from the memory image, so it must be given the new image each
		// time the framebuffer is resized.
		if (viewer.wm != null) {
			viewer.wm.setPaintSource(getMemImage());
		}
	}

	@Override
	public void repaint() {

		if (viewer.wm == null) {
			super.repaint();
		} else {
			// Passes the current soft cursor shape and position first, so the scheduled repaint
			// draws the cursor where it is now.
			viewer.wm.setSoftCursor(softCursor, cursorX, cursorY, hotX, hotY,
					cursorWidth, cursorHeight);
			viewer.wm.scheduleRepaint(0L);
		}
	}

	@Override
	public void repaint(long tm) {

		if (viewer.wm == null) {
			super.repaint(tm);
		} else {
			viewer.wm.setSoftCursor(softCursor, cursorX, cursorY, hotX, hotY,
					cursorWidth, cursorHeight);
			viewer.wm.scheduleRepaint(tm);
		}
	}

	@Override
	public void repaint(int x, int y, int w, int h) {

		if (viewer.wm == null) {
			super.repaint(x, y, w, h);

		} else {
			viewer.wm.setSoftCursor(softCursor, cursorX, cursorY, hotX, hotY,
					cursorWidth, cursorHeight);
			viewer.wm.scheduleRepaint(0L, x, y, w, h);
		}
	}

	@Override
	public void repaint(long tm, int x, int y, int w, int h) {

		if (viewer.wm == null) {
			super.repaint(tm, x, y, w, h);
		} else {
			viewer.wm.setSoftCursor(softCursor, cursorX, cursorY, hotX, hotY,
					cursorWidth, cursorHeight);
			viewer.wm.scheduleRepaint(tm, x, y, w, h);
		}
	}

	@Override
	public void paint(Graphics g) {

		// With a window manager present, it does all drawing from the memory image, so this
		// component paints nothing itself.
		if (viewer.wm == null) {
			super.paint(g);
		}
	}

	public synchronized void enableInput(boolean onoff) {

		// Acts only when the state actually changes, so repeated calls with the same value add no
		// duplicate listeners.
		if (onoff && !isInputEnabled()) {
			setInputEnabled(true);
			addMouseListener(this);
			addMouseMotionListener(this);
			addMouseWheelListener(this);
			
			if (viewer.showControls)
				viewer.buttonPanel.enableRemoteAccessControls(true);

			// The soft cursor is rebuilt on both transitions.
			createSoftCursor();
		} else if (!onoff && isInputEnabled()) {
			setInputEnabled(false);
			removeMouseListener(this);
			removeMouseMotionListener(this);
			removeMouseWheelListener(this);
			if (viewer.showControls)
				viewer.buttonPanel.enableRemoteAccessControls(false);

			createSoftCursor();
		}
	}

	@Override
	public void setPixelFormat() throws IOException {
		
		synchronized (getRfb()) {
			// Requests 8 bits per pixel when eight-bit colours are on, otherwise 16, and sets
			// bytes per pixel to match, which processNormalProtocol later compares with the option
			// to detect a change.
			if (viewer.options.eightBitColors) {
				getRfb().writeSetPixelFormat(8, 8, false, true, 7, 7, 3, 0, 3,
						6);
				super.setBytesPixel(1);
			} else {
				getRfb()
						.writeSetPixelFormat(16, 16, false, true, 31, 63, 31,
								11, 5, 0);
				super.setBytesPixel(2);
			}
			
			getRfb().notify();
		}

		// Runs outside the lock, after the new bytes-per-pixel value is set.
		super.updateFramebufferSize();
	}

	@Override
	protected void updateSize() {

		if (viewer != null && viewer.wm == null) {

			// Resizing needs the scroll pane; without one only the desktop focus is moved.
			if (viewer.desktopScrollPane != null) {
				if (viewer.isInSeparateFrame())
					resizeDesktopFrame();
				else
					resizeApplet();
			}
			
			viewer.moveFocusToDesktop();
		}
	}

	void resizeApplet() {
		if (viewer.detached() && !viewer.isFullscreen()) {
			resizeDesktopFrame(viewer.vncFrame);
		} else {
			setSize(getScaledWidth(), getScaledHeight());

			Insets insets = viewer.desktopScrollPane.getInsets();

			// Adds one inset on each side using the smaller of the pair, e.g. an 800 pixel wide
			// scaled image with insets of 2 and 3 gives 800 + 2*2 = 804.
			Integer width = getScaledWidth()
					+ 2 * Math.min(insets.left, insets.right);
			Integer height = getScaledHeight()
					+ 2 * Math.min(insets.top, insets.bottom);

			if (viewer.showControls && viewer.buttonPanel != null) {
				height = height + viewer.buttonPanel.getHeight();
			}

			// The new size is passed to the page's setSize script function, with the button panel
			// height added when controls are shown.
			Utility.callJavaScript("setSize", new Object[] { width, height },
					viewer);
			System.err.println("calling resizeApplet");
		}
	}

	void resizeDesktopFrame() {
		resizeDesktopFrame(viewer.vncFrame);
	}

	void resizeDesktopFrame(Frame f) {
		setSize(getScaledWidth(), getScaledHeight());

		// In fullscreen only the canvas is resized; the frame and scroll pane keep their size.
		if (viewer.isFullscreen())
			return;

		Insets insets = viewer.desktopScrollPane.getInsets();
		viewer.desktopScrollPane.setSize(getScaledWidth() + 2
				* Math.min(insets.left, insets.right), getScaledHeight() + 2
				* Math.min(insets.top, insets.bottom));

		f.pack();
		Dimension d = f.getToolkit().getScreenSize();
		// s and ns refer to the same Dimension, so clamping ns also changes s.
		Dimension s, ns = s = f.getSize();
		Insets screenInsets = f.getToolkit().getScreenInsets(
				f.getGraphicsConfiguration());
		if (screenInsets != null) {
			// Clamps the packed frame to the usable screen area, e.g. a 1920x1080 screen with a 40
			// pixel bottom inset allows 1920x1040, so a 1300x1100 frame becomes 1300x1040; without
			// screen insets 30 pixels are taken off each dimension.
			d.height -= screenInsets.top + screenInsets.bottom;
			d.width -= screenInsets.left + screenInsets.right;
		} else {
			d.height -= 30;
			d.width -= 30;
		}

		boolean resize = false;
		if (s.height > d.height) {
			ns.height = d.height;
			resize = true;
		}
		if (s.width > d.width) {
			ns.width = d.width;
			resize = true;
		}
		if (resize)
			f.setSize(ns);
		f.doLayout();
		viewer.desktopScrollPane.doLayout();
		viewer.setCanvasLoactionCenter();
	}

	@Override
	public void processNormalProtocol() throws Exception {

		class FBUpdateReqThread extends Thread {

			/**
			 * Time of the first FramebufferUpdate; while it is 0 the elapsed seconds are huge, so
			 * the 30 second retry interval applies.
			 */
			volatile long epoch = 0;
			// -1: request pending, 0: incremental request needed, 1: full request needed
			volatile int fullUpdateNeeded = 1;

			@Override
			public void run() {

				long latestUpdateReqTime = System.currentTimeMillis();
				long now;

				while (true) {
					// A pending request is re-armed as incremental if no update arrived in time:
					// after 1 second during the first 60 seconds since the first update, after 30
					// seconds later on.
					if (fullUpdateNeeded == -1) {
						now = System.currentTimeMillis();
						long seconds = (now - epoch) / 1000;
						if (seconds < 60) {
							if (now - latestUpdateReqTime >= 1000l)
								fullUpdateNeeded = 0;
						} else {
							if (now - latestUpdateReqTime >= 30000l)
								fullUpdateNeeded = 0;
						}
					}
					if (fullUpdateNeeded != -1) {
						synchronized (getRfb()) {
							try {
								getRfb().writeFramebufferUpdateRequest(0, 0,
										getRfb().getFramebufferWidth(),
										getRfb().getFramebufferHeight(),
										fullUpdateNeeded == 0);
								// Marks the request pending until the read loop sees a
								// FramebufferUpdate and resets the flag.
								fullUpdateNeeded = -1;
								latestUpdateReqTime = System
										.currentTimeMillis();
							} catch (IOException e) {
								e.printStackTrace();
								// A write failure ends the request thread; the read loop keeps
								// running.
								return;
							}
							getRfb().notify();
							continue;
						}
					}
					
					try {
						// Polls every 10 ms when nothing needs sending.
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		FBUpdateReqThread fbur = new FBUpdateReqThread();
		fbur.start();
		while (true) {

			int msgType = getRfb().readServerMessageType();

			switch (msgType) {

			case 0: // FramebufferUpdate

				getRfb().readFramebufferUpdate();

				boolean urgent = handleFramebufferUpdate();

				/*
				 * If no further server data is waiting, hold back briefly
				 * before the next update request; sending an input event
				 * wakes this wait early.
				 */

				if (viewer.deferUpdateRequests > 0
						&& getRfb().getIs().available() == 0 && !urgent) {

					synchronized (getRfb()) {
						try {
							getRfb().wait(viewer.deferUpdateRequests);
						} catch (InterruptedException e) {
						}
					}
				}

				boolean formatChanged = false;
				// Compares the eight-bit option with the current bytes per pixel, e.g. the option
				// on while 2 bytes are in use means the format is resent and a full
				// (non-incremental) update is requested.
				if (viewer.options.eightBitColors != (getBytesPixel() == 1)) {
					setPixelFormat();
					formatChanged = true;
				}

				synchronized (getRfb()) {
					// Set under the RFB lock that the request thread also uses for its writes.
					fbur.fullUpdateNeeded = formatChanged ? 1 : 0;
					if (fbur.epoch == 0)
						fbur.epoch = System.currentTimeMillis();
				}

				// Before requesting framebuffer update, test whether we should
				// change the encoding.
				//
				viewer.autoSelectEncodings();

				break;

			case 1: // SetColourMapEntries

				// Only true-colour pixel formats are requested, so a colour map message ends the
				// protocol loop with an exception.
				throw new Exception("Can't handle SetColourMapEntries message");

			case 2: // Bell

				Toolkit.getDefaultToolkit().beep();
				break;

			case 3: // ServerCutText

				// Stored even when it is not put on the local clipboard, so focusGained will not
				// send this text back.
				sentClientCutText = getRfb().readServerCutText();

				// Only pass the server text to the local clipboard when
				// accepting cut text is enabled.
				//
				if (sysClipboard != null && viewer.acceptCutText) {
					sysClipboard.setSelection(sentClientCutText);
				}

				break;

			// Type 102 is not an RFB standard message; its extra bytes are read by
			// onDualAuthServerCmd so the stream stays aligned.
			case 102:
				onDualAuthServerCmd();
				break;

			default:

				throw new Exception("Unknown RFB message type " + msgType);
			}
		}
	}

	/**
	 * Handle keyboard and mouse events. If the view-only mode is on, these
	 * events are not sent to the server, except for some of the keyboard events
	 * which are considered local.
	 */

	public void setClipboard(GuiClipboardHandler cb) {
		this.sysClipboard = cb;
	}

	/**
	 * Custom message 102: reads three more bytes; the last one is a flag
	 * (2: restore the title, 1: append a pending review note to the title).
	 */
	public void onDualAuthServerCmd() throws Exception
	{
		byte[] buf = new byte[3];
		// All three bytes must be read even though only the last is used; other flag values leave
		// the title unchanged.
		this.getRfb().getIs().readFully(buf);

		byte isBlock = buf[2];
		if (isBlock == 2) 
		{
			this.viewer.restoreTitle();
		} 
		else if (isBlock == 1) 
		{
			this.viewer.appendTitle(" 等待复核");
		}
	}
	public void keyPressed(KeyEvent evt) {
		processLocalKeyEvent(evt);
	}

	public void keyReleased(KeyEvent evt) {
		processLocalKeyEvent(evt);
	}

	public void keyTyped(KeyEvent evt) {
		// Typed events carry no separate key to send; the pressed and released events already went
		// to the server.
		evt.consume();
	}

	public void mousePressed(MouseEvent evt) {
		processLocalMouseEvent(evt, false);
	}

	public void mouseReleased(MouseEvent evt) {
		processLocalMouseEvent(evt, false);
	}

	public void mouseMoved(MouseEvent evt) {
		processLocalMouseEvent(evt, true);
	}

	public void mouseDragged(MouseEvent evt) {
		processLocalMouseEvent(evt, true);
	}

	public void mouseClicked(MouseEvent evt) {
	}

	public void mouseEntered(MouseEvent evt) {
	}

	public void mouseExited(MouseEvent evt) {
	}

	public void mouseWheelMoved(MouseWheelEvent evt) {
		// Sends the wheel rotation, then a second pointer event with rotation 0.
		processLocalMouseEvent(evt, false, evt.getWheelRotation());
		processLocalMouseEvent(evt, false, 0); 
}

	/**
	 * Actual event-processing methods
	 */

	public void processLocalKeyEvent(KeyEvent evt) {

		// Events before the normal protocol phase, or without an RFB connection, are ignored but
		// still consumed.
		if (viewer.rfb != null && getRfb().isInNormalProtocol()) {
			
			if (isInputEnabled()) {
				
				synchronized (getRfb()) {
					try {
						getRfb().writeKeyEvent(evt);
					} catch (SocketException e) {
						e.printStackTrace();
						// A socket error means the connection is gone, so the viewer is destroyed
						// instead of continuing to send.
						viewer.destroy();
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					getRfb().notify();
				}
			} else if ((evt.getKeyChar() == 'r' || evt.getKeyChar() == 'R')
					&& evt.getID() == KeyEvent.KEY_PRESSED) {
				synchronized (getRfb()) {
					try {
						getRfb().writeFramebufferUpdateRequest(0, 0,
								getRfb().getFramebufferWidth(),
								getRfb().getFramebufferHeight(),
								false);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					getRfb().notify();
				}
			}
		}

		evt.consume();
	}

	public void processLocalMouseEvent(MouseEvent evt, boolean moved) {
		processLocalMouseEvent(evt, moved, 0);
	}

	public void processLocalMouseEvent(MouseEvent evt, boolean moved,
			int rotation) {

		if (viewer.rfb != null && getRfb().isInNormalProtocol()) {
			if (this.getScalingFactor() != 100) {
				// Maps component coordinates back to framebuffer coordinates, e.g. at scaling
				// factor 50 a click at x=120 becomes 240 and translatePoint shifts the event by
				// 120.
				int x = evt.getX() * 100 / this.getScalingFactor();
				int y = evt.getY() * 100 / this.getScalingFactor();
				evt.translatePoint(x - evt.getX(), y - evt.getY());
			}
			if (moved)
				softCursorMove(evt.getX(), evt.getY());

			synchronized (getRfb()) {
				try {
					getRfb().writePointerEvent(evt, rotation, viewer.options.reverseMouseButtons2And3);
				} catch (SocketException e) {
					e.printStackTrace();
					viewer.destroy();
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
				getRfb().notify();
			}
		}
	}

	public void focusGained(FocusEvent evt) {
		
		viewer.isViewerActive = true;
		
		// Only runs when sending cut text is enabled and a clipboard handler is attached.
		if (!viewer.sendCutText || sysClipboard == null)
			return;

		String cutTotext = sysClipboard.getSelection();
		// 如果剪切板中没有文本则什么也不做
		
		if (cutTotext != null && cutTotext.length() > 0) {

			byte[] toSend = null;

			int length = viewer.clientTextLimit;

			if (viewer.clipEncode.equalsIgnoreCase("UTF-8")) {
				try {
					toSend = cutTotext.getBytes(viewer.clipEncode);

					// The UTF-8 path limits the byte count to clientTextLimit and keeps the text
					// consistent with the bytes that will be sent.
					length = Utility.truncateUTF8raw(toSend, viewer.clientTextLimit);

					if (toSend.length > length) {

						// Should not truncate UTF-8 byte sequence at the middle
						// of a multi-byte unicode character.

						cutTotext = new String(toSend, 0, length, "UTF-8");

						toSend[length] = 0;

					} else
						cutTotext = new String(toSend, "UTF-8");

				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();

					toSend = null;
				}
			} else if (viewer.clipEncode.equalsIgnoreCase("ISO-8859-1")) {
			} else {

				try {
					toSend = cutTotext.getBytes(viewer.clipEncode);

					// Other charsets cut the text to the first length encoded bytes and encode it
					// again, so length matches the bytes sent.
					if (toSend.length > length) {
						cutTotext = new String(toSend, 0, length,
								viewer.clipEncode);
						toSend = cutTotext.getBytes(viewer.clipEncode);

					} else
						cutTotext = new String(toSend);

					length = toSend.length;

					cutTotext = new String(cutTotext.getBytes(), "UTF-8");

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					toSend = null;
				}
			}

			// Reached for ISO-8859-1 or after an encoding failure; length is capped at the limit,
			// e.g. a limit of 1024 with 2000 bytes sends 1024.
			if (toSend == null) {

				try {
					toSend = cutTotext.getBytes("ISO-8859-1");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					toSend = cutTotext.getBytes();
				}

				length = Math.min(viewer.clientTextLimit, toSend.length);

				byte[] raw = cutTotext.getBytes();
				try {
					cutTotext = new String(raw, 0, Math.min(length, raw.length),
							"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					cutTotext = cutTotext.substring(0,
							Math.min(length, cutTotext.length()));
				}
			}

			// Text equal to what was last received or sent is not sent again, which stops the
			// clipboard echoing between the two sides.
			if (!cutTotext.equals(sentClientCutText)) {
				synchronized (getRfb()) {
					try {
						getRfb().writeClientCutText(toSend, length);

					} catch (IOException e) {
						e.printStackTrace();
					}
					getRfb().notify();
				}
			}
		}

		// Updated even when the clipboard was empty or nothing was sent.
		sentClientCutText = cutTotext;
		
	}

	public void focusLost(FocusEvent evt) {
		viewer.isViewerActive = false;
		// Marks the viewer inactive and asks it to release any held keys.
		viewer.releaseAllHookedKeys();
	}

	
}
