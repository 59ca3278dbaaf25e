package com.weltarix.guiviewer.wm;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.weltarix.guiviewer.RfbScript;

/**
 * GuiViewer started by its main() with WMPORT, against a scripted RFB server (a 300x200 desktop,
 * left half red, right half blue) and a scripted window-manager peer. (Canvases are painted
 * into images: without a window manager AWT now and then takes a new frame to be at 0,0.)
 */
public class WMModeTest {
	static WMFrame frame(String title) throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof WMFrame && w.isShowing() && title.equals(((WMFrame) w).getTitle()))
					return (WMFrame) w;
		throw new AssertionError("no frame " + title);
	}

	/** waits until the canvas paints the colour at (x, y) */
	static void assertShows(WMCanvas c, int x, int y, Color colour) throws Exception {
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 50 && img.getRGB(x, y) != colour.getRGB(); i++, Thread.sleep(100)) {
			Graphics g = img.getGraphics();
			g.setClip(0, 0, img.getWidth(), img.getHeight());
			c.paint(g);
		}
		assertEquals(colour, new Color(img.getRGB(x, y)));
	}

	@Test
	public void windowsShowTheirPartOfTheDesktopAndFollowTheManager() throws Exception {
		List<Window> before = Arrays.asList(Window.getWindows());
		WMPeer peer = new WMPeer();
		RfbScript r = new RfbScript().start("WMPORT", "" + peer.port(), "DEBUG", "true");
		DataOutputStream out = r.out;
		r.serverInit("d", 300, 200);
		r.next(3);
		out.write(new byte[] { 0, 0, 0, 1, 0, 0, 0, 0, 1, 44, 0, (byte) 200, 0, 0, 0, 0 });
		for (int i = 0; i < 300 * 200; i++) // 5-6-5 little-endian, as the viewer asks
			out.writeShort(i % 300 < 150 ? 0x00F8 : 0x1F00);
		out.flush();

		peer.accept();
		peer.expect(WMProto.REQ_WIN_INF);
		peer.create(1, 10, 100, 60, 40, 5, "left", 1, 1, 0xFF00FF00);
		peer.create(2, 200, 100, 60, 40, 5, "right");
		WMFrame left = frame("left"), right = frame("right");
		assertEquals(0xFF00FF00, ((BufferedImage) left.getIconImages().get(0)).getRGB(0, 0));
		assertShows(left.getCanvas(), 30, 20, Color.RED);
		assertShows(right.getCanvas(), 30, 20, Color.BLUE);

		MouseEvent click = new MouseEvent(left.getCanvas(), MouseEvent.MOUSE_PRESSED, 0,
				InputEvent.BUTTON1_DOWN_MASK, 5, 6, 1, false, MouseEvent.BUTTON1);
		left.getCanvas().dispatchEvent(click);
		assertArrayEquals(new byte[] { 1, 0, 15, 0, 106 }, r.next(5));

		// the manager moves "left" over the blue half; the user moves it back
		peer.send(WMProto.REP_WIN_CONFIGURE, 1, 220, 150, 60, 40);
		assertShows(left.getCanvas(), 30, 20, Color.BLUE);
		assertEquals(new Point(220, 150), left.getCanvas().getLocationOnScreen());
		left.setLocation(300, 200);
		int[] move;
		do // (AWT and window managers may report other placements first)
			move = peer.expect(WMProto.REQ_WIN_MOVE);
		while (move[0] != 1 || !left.getCanvas().getLocationOnScreen().equals(new Point(move[1], move[2])));

		// closing asks the manager; its answer ends the frame
		left.dispatchEvent(new WindowEvent(left, WindowEvent.WINDOW_CLOSING));
		assertEquals(1, peer.expect(WMProto.REQ_WIN_DESTROY)[0]);
		peer.send(WMProto.REP_WIN_DESTROY, 1);
		for (int i = 0; i < 50 && left.isDisplayable(); i++)
			Thread.sleep(100);
		assertFalse(left.isDisplayable());
		assertTrue(right.isShowing());

		// ends without the manager's exit (which ends the JVM)
		for (WMEventListener l : right.wm.getWMEventListeners())
			right.wm.removeWMEventListener(l);
		peer.close();
		r.close();
		Thread.sleep(500);
		for (Window w : Window.getWindows())
			if (!before.contains(w))
				w.dispose();
	}
}
