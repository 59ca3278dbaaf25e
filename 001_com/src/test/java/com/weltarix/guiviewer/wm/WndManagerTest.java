/*
 * Tests WndManager over a loopback socket to a WMPeer that scripts the window-manager side.
 * start() connects, wraps configureWindow to log each call as "id:x,y,wxh", runs the manager on
 * its own thread, and waits for its REQ_WIN_INF request before the test sends windows. tearDown
 * destroys any windows left and closes the peer.
 */
package com.weltarix.guiviewer.wm;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * WndManager's rules against a scripted window-manager peer (needs a display: Xvfb).
 */
public class WndManagerTest {
	WMPeer peer;
	WndManager wm;
	/**
	 * A synchronized list, because configureWindow runs on the manager's thread while the test
	 * thread reads the list.
	 */
	final List<String> configured = Collections.synchronizedList(new ArrayList<String>());
	CountDownLatch exited;

	/** a manager connected to a fresh peer, its configureWindow calls recorded */
	void start(boolean listen) throws IOException {
		peer = new WMPeer();
		exited = new CountDownLatch(1);
		Socket s = new Socket(InetAddress.getLoopbackAddress(), peer.port());
		// The socket connects before peer.accept is called; the server's backlog holds the
		// connection until then.
		wm = new WndManager(s.getInputStream(), s.getOutputStream()) {
			public void configureWindow(WndConfigure c) {
				configured.add(c.wndId + ":" + c.posX + "," + c.posY + "," + c.width + "x" + c.height);
				super.configureWindow(c);
			}
		};
		if (listen)
			wm.addWMEventListener(new WMEventAdapter() {
				public void exitEventRaised(WMEvent e) {
					exited.countDown();
				}
			});
		new Thread(wm).start();
		peer.accept();
		// Waiting for the first request confirms the manager is running before any window is
		// created.
		peer.expect(WMProto.REQ_WIN_INF);
	}

	void waitFor(int id, boolean present) throws InterruptedException {
		// Polls every 10 ms for up to about 5 s, then asserts, so a timeout fails with the real
		// state.
		for (int i = 0; i < 500 && (wm.getWindow(id) == null) == present; i++)
			Thread.sleep(10);
		assertEquals(present, wm.getWindow(id) != null);
	}

	@After
	public void tearDown() throws Exception {
		if (wm != null)
			for (Integer id : new ArrayList<Integer>(wm.wndTable.keySet()))
				wm.destroyWindow(id);
		if (peer != null)
			peer.close();
	}

	@Test
	public void configureRepliesCoalescePerWindow() throws Exception {
		start(false);
		peer.create(1, 20, 40, 200, 100, 5, "one");
		peer.create(2, 300, 40, 200, 100, 5, "two");
		waitFor(2, true);
		// two for window 1 in a row: only the last is applied; one for window 2 applies it at once
		peer.send(WMProto.REP_WIN_CONFIGURE, 1, 50, 60, 210, 110);
		peer.send(WMProto.REP_WIN_CONFIGURE, 1, 70, 80, 220, 120);
		peer.send(WMProto.REP_WIN_CONFIGURE, 2, 400, 90, 150, 130);
		// Gives the manager time to read all three reports before the log is checked.
		Thread.sleep(300);
		assertEquals("[1:70,80,220x120, 2:400,90,150x130]", configured.toString());
		assertEquals(new java.awt.Rectangle(70, 80, 220, 120), wm.getPaintSourceArea(1));
		assertEquals(new java.awt.Dimension(150, 130), wm.getWindow(2).getCanvas().getSize());
	}

	@Test
	public void decoratedWindowAboveScreenIsMovedBelowTitleBarAndMinimizedOneIconified() throws Exception {
		start(false);
		peer.create(1, 30, -10, 200, 100, 5, "decorated");
		// Read before waitFor, because the manager sends this move request while it is creating
		// the window.
		int[] move = peer.expect(WMProto.REQ_WIN_MOVE);
		waitFor(1, true);
		// moved to the height of the title bar (0 without a window manager), and the peer told
		assertArrayEquals(new int[] { 1, 30, wm.getPaintSourceArea(1).y }, move);
		assertTrue(move[2] >= 0);
		peer.create(2, 300, -10, 200, 100, 6, "undecorated, minimized");
		waitFor(2, true);
		// With flags 6 the window keeps its y of -10 and no move is asked, and the window is
		// iconified, unlike window 1 with flags 5.
		assertEquals(-10, wm.getPaintSourceArea(2).y);
		assertEquals(java.awt.Frame.NORMAL, wm.getWindow(1).getState());
		assertEquals(java.awt.Frame.ICONIFIED, wm.getWindow(2).getState());
	}

	@Test
	public void exitsWhenPeerClosesOrNoWindowIsLeftFor20s() throws Exception {
		start(true);
		peer.close();
		assertTrue(exited.await(2, TimeUnit.SECONDS));
		// Resets the manager and peer, because this test starts twice.
		tearDown();

		start(true);
		peer.create(1, 20, 40, 200, 100, 5, "last");
		waitFor(1, true);
		long t0 = System.currentTimeMillis();
		peer.send(WMProto.REP_WIN_DESTROY, 1);
		waitFor(1, false);
		assertTrue(exited.await(25, TimeUnit.SECONDS));
		long took = System.currentTimeMillis() - t0;
		// The exit is timed from the destroy report; 19 to 22 s allows scheduling slack around the
		// 20 s idle limit.
		assertTrue("exit after " + took + " ms", took >= 19000 && took <= 22000);
	}
}
