/*
 * Shows one window that is mirrored through a window-manager protocol, turning local window
 * activity into requests written to wm.proto. A main window holds the canvas itself and listens to
 * its own events. Any other window puts the canvas in a Dialog owned by this frame, and the
 * geometry and visibility overrides redirect to that dialog. Move and resize events are coalesced
 * by a background thread that sends only the latest one once about ten 1 ms ticks pass with no new
 * event. Every write holds wm.proto's monitor, so requests from the AWT thread and the delay
 * thread never interleave.
 */
package com.weltarix.guiviewer.wm;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

public class WMFrame extends Frame implements WindowListener, ComponentListener
{
	/**
	 * Identifies this window in every request and in each wm lookup.
	 */
	protected int wndId;
		
	protected WMCanvas canvas;

	/**
	 * decoration dialog holding the canvas of a non-main window;
	 * null for the main window
	 */
	protected Dialog underlyingWnd;
	
	protected WndManager wm;
	
	/**
	 * The polling loop runs only while this field is non-null; dispose clears it.
	 */
	private volatile Thread delayEventThread;
	/**
	 * Only its ID is used, to choose between a move and a resize; the values sent come from the
	 * delayed* fields.
	 */
	private volatile ComponentEvent delayedComponentEvent;
	private int delayedX, delayedY;
	private int delayedWidth, delayedHeight;
	/**
	 * Counts poll ticks since the pending event was last set or replaced.
	 */
	private int delayedTime;

	WMFrame undlyingFrame = null;

	public WMFrame(int wndId, WndManager wm, WMCanvas canvas, boolean isMainWnd)
	{
		this.wndId = wndId;
		this.wm = wm;
		this.canvas = canvas;

		if (isMainWnd)
			createMainWindow(canvas);
		else
			createUnderlyingWnd(canvas);
		
		startDelayedComponentEventThread();
	}
	
	/**
	 * build the main window
	 */
	protected void createMainWindow(WMCanvas canvas) {
		add(canvas);
		
		addWindowListener(this);
		addComponentListener(this);
	}
	
	/**
	 * build the underlying decoration window for client side
	 */
	protected void createUnderlyingWnd(WMCanvas canvas) {
		// Captured by the anonymous listeners below.
		final WMCanvas finalCanvas = canvas;
		underlyingWnd = new Dialog(this);
		
		underlyingWnd.add(canvas);
		
		underlyingWnd.addWindowListener(new WindowAdapter() {
			
			@Override
			public void windowActivated(WindowEvent e) {
				// Focuses the canvas locally, then reports which window now has focus.
				finalCanvas.requestFocusInWindow();
				try {
					synchronized (wm.proto) {
						wm.proto.writeReq_WinFocus(wndId);
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			
			@Override
			public void windowClosing(WindowEvent e) {
				try {
					synchronized (wm.proto) {
						wm.proto.writeReq_WinDestroy(wndId);
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					// If the destroy request cannot be written, the window is destroyed locally
					// through wm instead.
					wm.destroyWindow(wndId);
				}
			}
		});
		
		underlyingWnd.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentMoved(ComponentEvent e) {
				onComponentMoved(e);
			}

			@Override
			public void componentResized(ComponentEvent e) {
				onComponentResized(e);
			}
		});

		underlyingWnd.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// When focus arrives while the dialog is inactive, focus is pushed to the owner
				// and then back to the canvas.
				if (underlyingWnd.isActive() == false)
				{
					underlyingWnd.getParent().requestFocus();
					finalCanvas.requestFocusInWindow();
				}
			}
		});
	}

	//Frame override------------------------------------------------
	@Override
	public void setTitle(String title) {
		// Title and decoration are set on both the frame and the dialog; the queries and geometry
		// calls below use only the dialog when one exists.
		super.setTitle(title);
		if (underlyingWnd != null)
			underlyingWnd.setTitle(title);
	}

	@Override
	public void setUndecorated(boolean undecorated) {
		super.setUndecorated(undecorated);
		if (underlyingWnd != null)
			underlyingWnd.setUndecorated(undecorated);
	}

	@Override
	public boolean isActive() {
		if (underlyingWnd == null)
			return super.isActive();
		return underlyingWnd.isActive();
	}

	@Override
	public boolean isUndecorated() {
		if (underlyingWnd == null)
			return super.isUndecorated();
		return underlyingWnd.isUndecorated();
	}

	@Override
	public void pack() {
		if (underlyingWnd == null)
			super.pack();
		else
			underlyingWnd.pack();
	}

	@Override
	public Insets getInsets() {
		// For non-main windows the insets and size come from the dialog, which is how
		// onComponentMoved and onComponentResized measure the client area.
		if (underlyingWnd == null)
			return super.getInsets();
		return underlyingWnd.getInsets();
	}

	@Override
	public int getWidth() {
		if (underlyingWnd == null)
			return super.getWidth();
		return underlyingWnd.getWidth();
	}

	@Override
	public int getHeight() {
		if (underlyingWnd == null)
			return super.getHeight();
		return underlyingWnd.getHeight();
	}

	@Override
	public void setSize(Dimension d) {
		if (underlyingWnd == null)
			super.setSize(d);
		else
			underlyingWnd.setSize(d);
	}

	@Override
	public void setSize(int width, int height) {
		if (underlyingWnd == null)
			super.setSize(width, height);
		else
			underlyingWnd.setSize(width, height);
	}

	@Override
	public Dimension getSize() {
		if (underlyingWnd == null)
			return super.getSize();
		return underlyingWnd.getSize();
	}

	@Override
	public Dimension getSize(Dimension dim) {
		if (underlyingWnd == null)
			return super.getSize(dim);
		return underlyingWnd.getSize(dim);
	}

	@Override
	public void setLocation(Point p) {
		if (underlyingWnd == null)
			super.setLocation(p);
		else
			underlyingWnd.setLocation(p);
	}

	@Override
	public void setLocation(int x, int y) {
		if (underlyingWnd == null)
			super.setLocation(x, y);
		else
			underlyingWnd.setLocation(x, y);
	}

	@Override
	public Point getLocation() {
		if (underlyingWnd == null)
			return super.getLocation();
		return underlyingWnd.getLocation();
	}

	@Override
	public Point getLocation(Point rv) {
		if (underlyingWnd == null)
			return super.getLocation(rv);
		return underlyingWnd.getLocation(rv);
	}

	@Override
	public Point getLocationOnScreen() {
		if (underlyingWnd == null)
			return super.getLocationOnScreen();
		return underlyingWnd.getLocationOnScreen();
	}

	@Override
	public void setVisible(boolean b) {
		if (underlyingWnd == null)
			super.setVisible(b);
		else {
			underlyingWnd.setVisible(b);
		}
	}

	@Override
	public boolean isVisible() {
		if (underlyingWnd == null)
			return super.isVisible();
		return underlyingWnd.isVisible();
	}

	@Override
	public void invalidate() {
		if (underlyingWnd == null)
			super.invalidate();
		else
			underlyingWnd.invalidate();
	}

	@Override
	public void doLayout() {
		if (underlyingWnd == null)
			super.doLayout();
		else
			underlyingWnd.doLayout();
	}

	@Override
	public void dispose() {
		// Disposes the dialog before the frame; clearing the thread field ends the loop on its
		// next check, and any pending event is dropped.
		if (underlyingWnd != null)
			underlyingWnd.dispose();
		super.dispose();
		
		delayEventThread = null;
	}
	//-------------------------------------------------------Frame override

	public WMCanvas getCanvas()
	{
		return canvas;
	}
	
	public boolean isMainWnd()
	{
		return underlyingWnd == null;
	}
	
	/**
	 * hide this window and ask the server to destroy it
	 */
	public void iconifyUnderlyingWindow()
	{
		// Hides the window locally, but asks the server to destroy it rather than hide it, and
		// falls back to a local destroy if that write fails.
		this.setVisible(false);
		try {
			synchronized (wm.proto) {
				wm.proto.writeReq_WinDestroy(wndId);
			}
		} catch (IOException e) {
			e.printStackTrace();
			wm.destroyWindow(wndId);
		}
	}
	
	public void deiconifyUnderlyingWindow()
	{
		
	}
	
	/**
	 * The client origin is the window location plus the left and top insets. For example, a window
	 * at (100,50) with insets left 4 and top 24 gives (104,74), and nothing is queued if wm's
	 * paint source area is already there.
	 */
	void onComponentMoved(ComponentEvent e) {
		Insets in = getInsets();
		int x = getLocation().x + in.left;
		int y = getLocation().y + in.top;

		Rectangle rect = wm.getPaintSourceArea(wndId);
		if(rect != null && x == rect.x && y == rect.y)
			return;
				
		delayedX = x;
		delayedY = y;
		delayComponentEvent(e);
	}

	/**
	 * For example, 808x624 with insets left 4, right 4, top 24 and bottom 4 gives 800x596. The
	 * canvas is resized at once, while the request waits for the delay.
	 */
	void onComponentResized(ComponentEvent e) {
		Insets in = getInsets();
		int width = getWidth() - in.left - in.right;
		int height = getHeight() - in.top - in.bottom;

		Rectangle rect = wm.getPaintSourceArea(wndId);
		if(rect != null && width == rect.width && height == rect.height)
			return;
		
		delayedWidth = width;
		delayedHeight = height;

		canvas.setSize(width, height);
		delayComponentEvent(e);
	}

	private void startDelayedComponentEventThread() {
		// Sleeps 1 ms per pass and counts ticks only while an event is pending. The event is sent
		// once delayedTime exceeds 10, which means at least 11 ms with no replacement.
		delayEventThread = new Thread() {
			@Override
			public void run() {
				while(delayEventThread != null) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if(delayedComponentEvent == null)
						continue;

					// Uses the same monitor as the synchronized delayComponentEvent, so a
					// replacement cannot race with the send and reset.
					synchronized(WMFrame.this) { // as delayComponentEvent, which may replace it meanwhile
						delayedTime = delayedTime + 1;
						if(delayedTime > 10) {
							if(delayedComponentEvent != null)
								writeDelayedComponentEventRequest(delayedComponentEvent);
							delayedTime = 0;
							delayedComponentEvent = null;
						}
					}
				}
			}
		};

		delayEventThread.start();
	}

	/**
	 * An event of the same kind replaces the pending one and restarts the count. An event of a
	 * different kind first sends the pending one, so a move followed by a resize sends the move
	 * immediately and the resize after the delay.
	 */
	private synchronized void delayComponentEvent(ComponentEvent e) {
		if(delayedComponentEvent == null) {
			delayedTime = 0;
			delayedComponentEvent = e;
		} else {
			synchronized(delayedComponentEvent) {
				if(delayedComponentEvent != null && delayedComponentEvent.getID() != e.getID()) {
					writeDelayedComponentEventRequest(delayedComponentEvent);
				}
				delayedTime = 0;
				delayedComponentEvent = e;
			}
		}
	}

	/**
	 * The delayed fields are read at send time, so the request carries the latest values. IDs
	 * other than moved and resized are ignored.
	 */
	private void writeDelayedComponentEventRequest(ComponentEvent e) {
		if(e == null) return;
		
		switch(e.getID()) {
		case ComponentEvent.COMPONENT_MOVED:
			try {
				synchronized (wm.proto) {
					wm.proto.writeReq_WinMove(wndId, delayedX, delayedY);
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			break;
		case ComponentEvent.COMPONENT_RESIZED:
			try {
				synchronized (wm.proto) {
					wm.proto.writeReq_WinResize(wndId, delayedWidth, delayedHeight);
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			break;
		}
	}

	//WindowListener methods-------------------------------------------
	public void windowActivated(WindowEvent e)
	{
		// This is the main-window counterpart of the dialog's windowActivated handler.
		canvas.requestFocusInWindow();
		try 
		{
			synchronized (wm.proto) 
			{
				wm.proto.writeReq_WinFocus(wndId);
			}
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
		}
	}

	public void windowClosed(WindowEvent e)
	{
	}

	public void windowClosing(WindowEvent e)
	{
		try 
		{
			synchronized (wm.proto) 
			{
				wm.proto.writeReq_WinDestroy(wndId);
			} 
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
			wm.destroyWindow(wndId);
		}
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
		// If the frame registered for this ID points back to this frame as its undlyingFrame,
		// deiconify handling is handed to that frame and stops here.
		WMFrame mainWnd = wm.getWindow(wndId); 
		if (mainWnd != null && mainWnd.undlyingFrame == this)
		{
			mainWnd.deiconifyUnderlyingWindow(); 
			mainWnd.windowDeiconified(e); 
			return; 
		}
		
		if (this.isMainWnd() && isUndecorated() == false)
		{
			Dimension dim = getSize();
			// Only when the frame size equals the canvas size is the frame moved so the canvas
			// keeps its screen position, and then repacked. Example: a canvas at (200,100) with
			// insets left 4 and top 24 moves the frame to (196,76).
			if(dim.width == canvas.getWidth() && dim.height == canvas.getHeight()) {
				Point p = canvas.getLocationOnScreen();
				Insets in = getInsets();
				setLocation(p.x - in.left, p.y - in.top);
				pack();
			}
		}
		
		try 
		{
			synchronized (wm.proto) 
			{
				wm.proto.writeReq_WinShow(wndId);
			} 
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
		}
	}

	public void windowIconified(WindowEvent e)
	{
		try 
		{
			synchronized(wm.proto)
			{
				// Iconifying is reported as a hide request, and deiconifying above as a show
				// request.
				wm.proto.writeReq_WinHide(wndId);
			}
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
	}

	public void windowOpened(WindowEvent e)
	{
	}
	//-------------------------------------------WindowListener methods

	public void componentHidden(ComponentEvent e)
	{
	}

	public void componentMoved(ComponentEvent e)
	{
		onComponentMoved(e);
	}

	public void componentResized(ComponentEvent e)
	{
		onComponentResized(e);
	}

	public void componentShown(ComponentEvent e)
	{
	}
}
