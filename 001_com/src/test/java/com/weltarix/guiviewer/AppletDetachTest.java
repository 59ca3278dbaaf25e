/*
 * Runs GuiViewer as an applet that AppletHost places in a page frame, against an RfbScript server
 * that accepts the connection and completes the handshake. The tests press the detach button and
 * close windows by dispatching events on the event thread through click and RfbScript.onEdt. After
 * each step they check where the desktop scroll pane sits, the button label and the session state.
 * waitFor polls for conditions that change asynchronously, and the try-with-resources RfbScript
 * ends the server side of each session.
 */
package com.weltarix.guiviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import stubs.applet.AppletHost;

/** GuiViewer as an applet in the page of stubs.applet.AppletHost, against a scripted RFB server. */
public class AppletDetachTest {

	@Test(timeout = 60000)
	public void detachButtonMovesTheDesktopOutOfThePageAndBackAndClosingTheFrameEndsTheSession()
			throws Exception {
		try (RfbScript r = new RfbScript()) {
			// The port comes from the scripted server's socket; AppletHost takes name-value pairs,
			// here WIDTH and HEIGHT of 400 by 300 while the desktop is 200 by 100.
			GuiViewer v = (GuiViewer) AppletHost.open(GuiViewer.class.getName(), "HOST", "localhost", "PORT",
					"" + r.ss.getLocalPort(), "SECURE", "0", "WIDTH", "400", "HEIGHT", "300");
			r.accept();
			r.handshake("page desk", 200, 100);
			Frame page = (Frame) v.getParent();
			// The canvas reaches the 200 by 100 desktop size only after ServerInit is handled, so
			// this polls instead of asserting at once.
			waitFor("the desktop in the page", () -> r.vc.getSize().equals(new Dimension(200, 100)));
			assertSame(v, v.desktopScrollPane.getParent());

			Button b = v.buttonPanel.detachButton;
			click(b);
			// Detaching moves the scroll pane into vncFrame, which takes the desktop name as its
			// title and leaves the applet with no components; a second click moves it back.
			assertTrue(v.detached());
			assertSame(v.vncFrame, v.desktopScrollPane.getParent());
			assertEquals("page desk", v.vncFrame.getTitle());
			assertEquals(0, v.getComponentCount());
			assertEquals(" & ", b.getLabel());

			click(b);
			assertFalse(v.detached());
			assertSame(v, v.desktopScrollPane.getParent());
			assertEquals(" ^ ", b.getLabel());

			// closing the detached frame puts the viewer back into the page, which closePage would close
			click(b);
			// With the viewer detached, closing vncFrame ends the session, and the applet then
			// shows a Disconnected label as its first component.
			RfbScript.onEdt(() -> v.vncFrame.dispatchEvent(new WindowEvent(v.vncFrame, WindowEvent.WINDOW_CLOSING)));
			assertTrue(v.isDisconnected());
			assertEquals("Disconnected", ((Label) v.getComponent(0)).getText());

			RfbScript.onEdt(() -> page.dispatchEvent(new WindowEvent(page, WindowEvent.WINDOW_CLOSING)));
			// The test ends only once the page frame is no longer displayable.
			waitFor("the page gone", () -> !page.isDisplayable());
		}
	}

	@Test(timeout = 60000)
	public void dualMasterInThePageKeepsItsSession() throws Exception {
		try (RfbScript r = new RfbScript()) {
			GuiViewer v = (GuiViewer) AppletHost.open(GuiViewer.class.getName(), "HOST", "localhost", "PORT",
					"" + r.ss.getLocalPort(), "SECURE", "0", "MODE", "dm");
			r.accept();
			r.handshake("dual", 64, 48);
			r.next(3);
			// Message type 102 with value 1 is followed by a FramebufferUpdate with zero
			// rectangles; the second update request read below shows the viewer carried on after
			// the message.
			r.out.write(new byte[] { 102, 0, 0, 1, 0, 0, 0, 0 }); // review pending, an empty update
			r.out.flush();
			r.next(3);
			assertFalse(v.isDisconnected());
			Frame page = (Frame) v.getParent();
			RfbScript.onEdt(() -> page.dispatchEvent(new WindowEvent(page, WindowEvent.WINDOW_CLOSING)));
		}
	}

	private static void click(Button b) throws Exception {
		// invokeAndWait returns only after the button's listeners have run, so the assertions
		// after click see their effect.
		RfbScript.onEdt(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, "")));
	}

	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Polls every 50 ms and fails after about 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
	}
}
