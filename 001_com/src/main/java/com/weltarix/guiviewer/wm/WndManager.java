/*
 * Mirrors remote windows as local frames. run sends a window-info request, then reads typed
 * messages from proto in a loop, applies each to wndTable, which maps a window id to the
 * remote-coordinate rectangle it paints from and its WMFrame, and forwards each message to
 * registered listeners as a report event. A helper thread started by run coalesces configure
 * reports, applying the last pending one after about ten 1 ms ticks without a replacement, and
 * raises an exit event once the table has stayed empty for 20 seconds after a destroy. A stream
 * IOException or that timeout sets wmStopped, which stops both loops at their next check.
 */
package com.weltarix.guiviewer.wm;

import com.weltarix.guilib.util.Pair;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

public class WndManager implements Runnable {

	/**
	 * Reads and writes the protocol messages on the stream pair and also carries the debug println
	 * output.
	 */
	protected WMProto proto;

	protected Image memImage;
	/**
	 * Cursor image plus its position, hotspot and size, all replaced together by setSoftCursor.
	 */
	protected Image softCursor;
	protected int cursorX;
	protected int cursorY;
	protected int hotX;
	protected int hotY;
	protected int cursorWidth;
	protected int cursorHeight;

	/**
	 * Window id to a pair of the paint source rectangle in remote coordinates and the local frame;
	 * walks over the values lock the table, while single calls rely on the per-call
	 * synchronization of Hashtable.
	 */
	protected Hashtable<Integer, Pair<Rectangle, WMFrame>> wndTable;

	/**
	 * Input listeners stored by the setters below.
	 */
	protected KeyListener keyRepeater;
	protected MouseListener mouseRepeater;
	protected MouseMotionListener mouseMotionRepeater;
	protected MouseWheelListener mouseWheelRepeater;
	protected FocusListener focusRepeater;

	/**
	 * Configure report waiting for the helper thread to apply it; delayedTime counts that thread's
	 * ticks since the report was stored or replaced, and both are changed under this object's
	 * monitor.
	 */
	private volatile WndConfigure delayedConfigureRep;
	private int delayedTime;
	
	/**
	 * A single listener or a chain built by WMEventMulticaster; null while none is registered.
	 */
	private WMEventListener wmEventListener;
	/**
	 * Set by either thread to end both loops; volatile so the other thread sees the change.
	 */
	private volatile boolean wmStopped;
	/**
	 * Seconds since the epoch at which the table became empty after a destroy; 0 means the idle
	 * timer is not armed.
	 */
	private int startTimeForExit;

	/**
	 * Only wraps the streams in a new proto; no I/O happens until run.
	 */
	public WndManager (InputStream input, OutputStream output) {
		proto = new WMProto(input, output);
		wndTable = new Hashtable<Integer, Pair<Rectangle, WMFrame>>(5);
        memImage = null;
        softCursor = null;
        wmStopped = false;
    }

	public void run () {
		try {
			// A failed initial request ends run before the helper thread is started.
			proto.writeReq_WinInf();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		startAidThread();
		while (!wmStopped) {
			try {
			// Each message starts with a type and a size; the size is only used below to skip
			// unknown messages.
			int mReplyType = proto.readRep_MessageType ();
			int mDataLength = proto.readRep_MessageSize ();
			Object mEventData = null;
			proto.println(String.format("\nwm > message: %d, size: %d", mReplyType, mDataLength));

			switch (mReplyType) {
				case WMProto.REP_WIN_CREATE:
					proto.println("receive REP_WIN_CREATE");
					// A create report carries a short count followed by that many window records,
					// all applied under the table lock.
					int mWndCount = proto.readRep_Short ();
					synchronized (wndTable) {
						for (int i = 0; i < mWndCount; i++) {
							WndInformation wndInf = proto.readRep_WinCreate ();
							createWindow (wndInf);
						}
					}
					// The event data hands listeners the live table itself.
					mEventData = new Object[]{mWndCount, wndTable};
					proto.println (String.format ("number %d", mWndCount));
					break;
				case WMProto.REP_WIN_CONFIGURE:
					proto.println("receive REP_WIN_CONFIGURE");
					WndConfigure wndCfg = proto.readRep_WinConfigure ();
					// Configure reports are not applied here but queued for the helper thread,
					// which coalesces bursts.
					onGotConfigureRep(wndCfg);
					mEventData = wndCfg;
					break;
				case WMProto.REP_WIN_DESTROY:
					proto.println("receive REP_WIN_DESTROY");
					int mWndId = proto.readRep_Int ();
					destroyWindow (mWndId);
					mEventData = mWndId;
					proto.println(String.format("id %d", mWndId));
					break;
				case WMProto.REP_WIN_SHOW:
					proto.println("receive REP_WIN_SHOW");
					mWndId = proto.readRep_Int ();
					showWindow (mWndId);
					mEventData = mWndId;
					proto.println(String.format("id %d", mWndId));
					break;
				case WMProto.REP_WIN_HIDE:
					proto.println("receive REP_WIN_HIDE");
					mWndId = proto.readRep_Int ();
					hideWindow (mWndId);
					mEventData = mWndId;
					proto.println(String.format("id %d", mWndId));
					break;
				case WMProto.REP_WIN_FOCUS:
					proto.println("receive REP_WIN_FOCUS");
					mWndId = proto.readRep_Int ();
					focusWindow (mWndId);
					mEventData = mWndId;
					proto.println(String.format("id %d", mWndId));
					break;
				case WMProto.REP_WIN_ICONIFY:
					proto.println("receive REP_WIN_ICONIFY");
					mWndId = proto.readRep_Int ();
					IconifyWindow (mWndId);
					mEventData = mWndId;
					proto.println(String.format("id %d", mWndId));
					break;
				case WMProto.REP_WIN_NAME:
					proto.println("receive REP_WIN_NAME");
					// A name report is an id, a short length, then a string read with that length.
					int mRenamedWndId = proto.readRep_Int ();
					int mNameLen = proto.readRep_Short ();
					String mWndName = proto.readRep_String (mNameLen);
					renameWindow (mRenamedWndId, mWndName);
					mEventData = new Object[]{mRenamedWndId, mWndName};
					proto.println(String.format("id %d", mRenamedWndId));
					proto.println(String.format("length %d", mNameLen));
					proto.println(String.format("name %s", mWndName));
					break;
				default:
					proto.println("receive Unknown");
					// Unknown messages are drained as size minus 4 bytes so the next read starts
					// on a type field.
					byte[] data = new byte[mDataLength-4];
					proto.readRepFully(data, 0, mDataLength-4);
					break;
			}

			// Listeners see every message, unknown ones included, as a report event whose code
			// comes from WMEvent.trans2EventCode.
			if (wmEventListener != null) {
				processWMEvent(new WMEvent(this, WMEvent.REPORT_EVENT, WMEvent.trans2EventCode(mReplyType), mEventData));
			}

			} catch (IOException e) {
				e.printStackTrace();
				if (!wmStopped) {
					wmStopped = true;
					proto.println("Window Manager : Exit Event Raised - WM Main Thread, IOException");
					if (wmEventListener != null) {
						processWMEvent(new WMEvent(this, WMEvent.EXIT_EVENT, 0, null));
					}
				}
				break;
			} 
		}
	}

	/**
	 * The helper runs until wmStopped, waking about every millisecond to check the idle timeout
	 * and the pending configure report.
	 */
	private void startAidThread() {
		new Thread() {
			@Override
			public void run() {
				// Reset so that the idle timer is armed only by a later destroyWindow.
				startTimeForExit = 0;
				while (!wmStopped) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (startTimeForExit > 0 && !wmStopped && wmEventListener != null) {
						// if no window is left for 20 seconds, exit
						if (wndTable.size() == 0) {
							// Example: with the timer armed at 1000 s, at 1019 s the difference is
							// 19 and nothing happens; at 1020 s the exit event is raised once and
							// wmStopped ends the loop.
							if ((int) (System.currentTimeMillis() / 1000) - startTimeForExit >= 20) {
								wmStopped = true;
								proto.println("Window Manager : Exit Event Raised - WM Aid Thread, No Window Created ( within 20 Seconds )");
								processWMEvent(new WMEvent(WndManager.this, WMEvent.EXIT_EVENT, 0, null));
							}
						}
					}
					if (delayedConfigureRep == null) continue;
					synchronized (WndManager.this) { // as onGotConfigureRep, which may replace it meanwhile
						// A pending report waits until this counter passes 10, so it is applied on
						// the 11th tick after it was last stored or replaced.
						delayedTime += 1;
						if (delayedTime <= 10) continue;
						if (delayedConfigureRep != null) {
							configureWindow(delayedConfigureRep);
						}
						// Clearing both after applying lets the next report start a fresh wait.
						delayedTime = 0;
						delayedConfigureRep = null;
					}
				}
			}
		}.start();
	}

	public void setPaintSource (Image mImage) {
		memImage = mImage;
	}

	public void setSoftCursor (Image mImage, int x_pos, int y_pos, int hot_x, int hot_y, int width, int height) {
		softCursor = mImage;
		cursorX = x_pos;
		cursorY = y_pos;
		hotX = hot_x;
		hotY = hot_y;
		cursorWidth = width;
		cursorHeight = height;
	}

	public void setKeyRepeater (KeyListener keyListener) {
		keyRepeater = keyListener;
	}

	public void setMouseRepeater (MouseListener mouseListener) {
		mouseRepeater = mouseListener;
	}

	public void setMouseMotionRepeater (MouseMotionListener mouseMotionListener) {
		mouseMotionRepeater = mouseMotionListener;
	}

	public void setMouseWheelRepeater (MouseWheelListener mouseWheelListener) {
		mouseWheelRepeater = mouseWheelListener;
	}

	public void setFocusRepeater (FocusListener focusListener) {
		focusRepeater = focusListener;
	}

	/**
	 * True when some frame is the active window and its canvas holds keyboard focus.
	 */
	public boolean isFocusOwner () {
		synchronized (wndTable) {
			for (Pair<Rectangle, WMFrame> mElement : wndTable.values ()) {
				if (mElement != null && mElement.getSecond () != null) {
					WMFrame mFrame = mElement.getSecond ();
					if (mFrame.isActive () && mFrame.canvas.isFocusOwner ()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Asks every window's canvas to repaint within tm milliseconds.
	 */
	public void scheduleRepaint (long tm) {
		synchronized (wndTable) {
			for (Pair<Rectangle, WMFrame> mElement : wndTable.values ()) {
				mElement.getSecond().getCanvas().repaint(tm);
			}
		}
	}

	public void scheduleRepaint (long tm, int x, int y, int w, int h) {
		// The area is in remote coordinates; it is clipped to each window's paint source rectangle
		// and shifted to canvas-local coordinates. Example: area (100,100,50,50) and window
		// (80,90,200,200) give the intersection (100,100,50,50) and a canvas repaint at
		// (20,10,50,50).
		Rectangle mRepaintArea = new Rectangle(x, y, w, h);
		synchronized (wndTable) {
			for (Pair<Rectangle, WMFrame> mElement : wndTable.values ()) {
				Rectangle window = mElement.getFirst ();
				Rectangle mRect = mRepaintArea.intersection (window);
				if (mRect != null) {
					// Rectangle.intersection gives a non-positive width or height when there is no
					// overlap, so those windows are skipped.
					if (mRect.width > 0 && mRect.height > 0) {
						mElement.getSecond().getCanvas().repaint(tm,
								mRect.x - window.x,
								mRect.y - window.y,
								mRect.width, mRect.height);
					}
				}
			}
		}
	}
	
	/**
	 * Adds the specified WM event listener to receive WM events
	 * from this window manager.
	 * @param      listener   the WM event listener.
	 * @see        WMEvent
	 * @see        WMEventListener
	 */
	public synchronized void addWMEventListener(WMEventListener listener) {
		if (listener == null) {
			return;
		}
		wmEventListener = WMEventMulticaster.add(wmEventListener, listener);
	}
	
	/**
	 * Removes the specified WM event listener so that it no longer
	 * receives WM events from this window manager.
	 * @param      listener   the WM event listener.
	 * @see        WMEvent
	 * @see        WMEventListener
	 */
	public synchronized void removeWMEventListener(WMEventListener listener) {
		if (listener == null) {
			return;
		}
		wmEventListener = WMEventMulticaster.remove(wmEventListener, listener);
	}
	
	/**
	 * Returns an array of all WM event listeners
	 * registered on this window manager.
	 * @return   all of this window manager's <code>WMEventListener</code>s
	 * @see        #addWMEventListener
	 * @see        #removeWMEventListener
	 * @see        WMEvent
	 * @see        WMEventListener
	 */
	public synchronized WMEventListener[] getWMEventListeners() {
		return WMEventMulticaster.getListeners(wmEventListener, WMEventListener.class);
	}
	
	/**
	 * Dispatches by event id to the matching listener method, and other ids are ignored; run and
	 * the helper thread call it only when wmEventListener is non-null.
	 */
	public void processWMEvent (WMEvent e) {
		switch (e.getID()) {
			case WMEvent.REQUEST_EVENT:
				wmEventListener.requestEventSentOut(e);
				break;
			case WMEvent.REPORT_EVENT:
				wmEventListener.reportEventReceived(e);
				break;
			case WMEvent.EXIT_EVENT:
				wmEventListener.exitEventRaised(e);
				break;
		}
	}

	/**
	 * Builds a frame for a new id; for a known id the record is turned into a configure that is
	 * applied at once.
	 */
	public void createWindow (WndInformation mWndInf) {
		if (mWndInf == null) {
			return;
		}
		if (getWindow (mWndInf.wndId) == null) {
			WMCanvas mCanvas = new WMCanvas (this, mWndInf.wndId);
			mCanvas.setSize (mWndInf.baseWidth, mWndInf.baseHeight);
			mCanvas.setMinimumSize (new Dimension (mWndInf.minWidth, mWndInf.minHeight));
			mCanvas.setMaximumSize (new Dimension (mWndInf.maxWidth, mWndInf.maxHeight));
			// decorateFlag bits: 0x01 gives a decorated frame, 0x02 starts it iconified but only
			// together with 0x04, and 0x04 marks a top-level frame.
			boolean mDeco = ((mWndInf.decorateFlag & 0x01) != 0);
			boolean mMinmized = ((mWndInf.decorateFlag & 0x02) != 0);
			boolean mTopLevel = ((mWndInf.decorateFlag & 0x04) != 0);
			WMFrame mFrame = new WMFrame(mWndInf.wndId, this, mCanvas, mTopLevel);
			mFrame.setUndecorated (!mDeco);
			mFrame.setTitle(mWndInf.titleName);
			mFrame.setIconImage(mWndInf.iconImage);
			if (mTopLevel && mMinmized) {
				mFrame.setState(Frame.ICONIFIED);
			}
			// pack comes before getInsets so the decoration sizes are known when the frame is
			// positioned.
			mFrame.pack ();
			boolean mAddTopFlag = false;
			Insets mMargin = mFrame.getInsets ();
			// keep the title bar of a decorated window on screen
			if (mDeco && (mWndInf.posY - mMargin.top < mMargin.top * -0.5)) {
				// The test reduces to posY < top/2; with a top inset of 30, posY 10 gives -20 <
				// -15 and moves the content to y 30 with the frame at 0, while posY 20 gives -10
				// and is left as is.
				mWndInf.posY = (short) mMargin.top;
				mAddTopFlag = true;
			}
			// The frame is offset by its insets so the canvas content lands at posX, posY.
			mFrame.setLocation (mWndInf.posX - mMargin.left, mWndInf.posY - mMargin.top);
			if (mAddTopFlag) {
				try {
					// The remote side is sent the shifted position so its coordinates match the
					// local frame.
					proto.writeReq_WinMove (mWndInf.wndId, mWndInf.posX, mMargin.top);
				} catch (IOException e) {
					e.printStackTrace ();
				}
			}
			mFrame.setVisible (true);
			// Stored after the frame is shown, using the possibly adjusted posY.
			Rectangle mPaintSource = new Rectangle (mWndInf.posX, mWndInf.posY, mWndInf.baseWidth, mWndInf.baseHeight);
			wndTable.put (mWndInf.wndId, new Pair<Rectangle, WMFrame>(mPaintSource, mFrame));
		} else {
			WndConfigure mWndCfg = new WndConfigure ();
			mWndCfg.wndId = mWndInf.wndId;
			mWndCfg.posX = mWndInf.posX;
			mWndCfg.posY = mWndInf.posY;
			mWndCfg.width = mWndInf.baseWidth;
			mWndCfg.height = mWndInf.baseHeight;
			configureWindow(mWndCfg);
		}
	}

	/**
	 * A report for another window applies the pending one at once so it is not lost; one for the
	 * same window only replaces it and restarts the wait.
	 */
	private synchronized void onGotConfigureRep(WndConfigure wndCfg) {
		if (delayedConfigureRep == null) {
			delayedTime = 0;
			delayedConfigureRep = wndCfg;
		} else {
			synchronized (delayedConfigureRep) {
				if (delayedConfigureRep != null) {
					if (delayedConfigureRep.wndId != wndCfg.wndId) {
						configureWindow(delayedConfigureRep);
					}
				}
				delayedTime = 0;
				delayedConfigureRep = wndCfg;
			}
		}
	}

	/**
	 * Updates the stored paint source rectangle, moves or resizes the frame only where it differs,
	 * and always repaints.
	 */
	public void configureWindow (WndConfigure wndCfg) {
		if (wndCfg == null) {
			return;
		}
		Pair<Rectangle, WMFrame> mElement = getWMEntry (wndCfg.wndId);
		if (mElement != null) {
			Rectangle mPainSource = mElement.getFirst ();
			WMFrame mFrame = mElement.getSecond ();
			if (mPainSource != null && mFrame != null) {
				mPainSource.setLocation (wndCfg.posX, wndCfg.posY);
				mPainSource.setSize (wndCfg.width, wndCfg.height);
				Insets mMargin = mFrame.getInsets ();
				// The frame's content origin is its location plus insets; comparing it with the
				// report skips moves that change nothing.
				int mAbsoluteX = mFrame.getLocation ().x + mMargin.left;
				int mAbsoluteY = mFrame.getLocation ().y + mMargin.top;
				if ((mAbsoluteX != wndCfg.posX) || (mAbsoluteY != wndCfg.posY)) {
					mFrame.setLocation (wndCfg.posX - mMargin.left, wndCfg.posY - mMargin.top);
				}
				WMCanvas mCanvas = mFrame.getCanvas ();
				if ((mCanvas.getWidth () != wndCfg.width) || (mCanvas.getHeight () != wndCfg.height)) {
					mCanvas.setSize (wndCfg.width, wndCfg.height);
					// Resizing the canvas and then packing makes the frame fit the new content
					// size.
					mFrame.pack ();
					mFrame.invalidate ();
				}
				mFrame.getCanvas().repaint();
			}
		}
	}

	public void destroyWindow (int mWndId) {
		WMFrame mFrame = getWindow (mWndId);
		if (mFrame != null) {
			mFrame.dispose ();
		}
		if (wndTable.containsKey (mWndId)) {
			wndTable.remove (mWndId);
		}
		if (!wmStopped && wmEventListener != null) {
			// no window left
			if (wndTable.size() == 0) {
				// Arms the helper thread's 20-second idle exit, only while a listener exists and
				// the manager is still running.
				startTimeForExit = (int) (System.currentTimeMillis() / 1000);
			}
		}
	}

	public void showWindow (int mWndId) {
		WMFrame mFrame = getWindow (mWndId);
		if (mFrame == null) {
			return;
		}
		// Main windows are restored from any non-normal state and raised; other windows go through
		// deiconifyUnderlyingWindow whatever their state.
		if (mFrame.isMainWnd () && mFrame.getState () != Frame.NORMAL) {
			mFrame.setState (Frame.NORMAL);
			mFrame.toFront ();
		} else if (!mFrame.isMainWnd ()) {
			mFrame.deiconifyUnderlyingWindow ();
		}
	}

	public void hideWindow (int mWndId) {
		WMFrame mFrame = getWindow (mWndId);
		if (mFrame == null) {
			return;
		}
		// Only main windows are iconified; others are left unchanged.
		if (mFrame.isMainWnd () && mFrame.getState () != Frame.ICONIFIED) {
			mFrame.setState (Frame.ICONIFIED);
		}
	}

	public void focusWindow (int mWndId) {
		WMFrame mFrame = getWindow (mWndId);
		// Focus is requested only if the canvas does not already hold it, and the frame is raised
		// along with it.
		if (mFrame != null && !mFrame.getCanvas().isFocusOwner()) {
			mFrame.getCanvas().requestFocus();
			mFrame.toFront ();
		}
	}

	public void IconifyWindow (int mWndId) {
		WMFrame mFrame = getWindow (mWndId);
		if (mFrame == null) {
			return;
		}
		// Main windows are iconified through hideWindow; others go through
		// iconifyUnderlyingWindow.
		if (mFrame.isMainWnd ()) {
			hideWindow (mWndId);
		} else {
			mFrame.iconifyUnderlyingWindow ();
		}
	}

	public void renameWindow (int mWndId, String mName) {
		WMFrame mFrame = getWindow (mWndId);
		if (mFrame == null) {
			return;
		}
		mFrame.setTitle (mName);
	}

	public WMFrame getWindow (int wndId) {
		Pair<Rectangle, WMFrame> mInfo = getWMEntry (wndId);
		return (mInfo == null) ? null : mInfo.getSecond ();
	}

	public Rectangle getPaintSourceArea (int wndId) {
		Pair<Rectangle, WMFrame> mInfo = getWMEntry (wndId);
		return (mInfo == null) ? null : mInfo.getFirst ();
	}

	/**
	 * Returns null for unknown ids.
	 */
	public Pair<Rectangle, WMFrame> getWMEntry (int wndId) {
		return (wndTable.containsKey (wndId)) ? wndTable.get (wndId) : null;
	}
	
	/**
	 * Expects host and port arguments, connects, and runs the manager on its own thread until run
	 * returns.
	 */
	public static void main(String[] args) throws Exception {
		if (args == null || args.length < 2) {
			System.err.println("error: host and port not specified");
			return;
		}
		Socket mSocket = new Socket(args[0], Integer.parseInt(args[1]));
		WndManager wm = new WndManager (mSocket.getInputStream (), mSocket.getOutputStream ());
		Thread wmThread = new Thread (wm);
		wmThread.start ();
		wmThread.join ();
	}
}
