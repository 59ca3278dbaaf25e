/*
 * Plays a four-second recording, served by a PlayerServer thread, in a GuiPlayer that AppletHost
 * opens as an applet inside a page frame. The test then moves the player's desktop between the
 * page and a detached frame by button and by keys. Each AWT action goes through
 * EventQueue.invokeAndWait, so the checks after it see its result.
 */
package com.weltarix.guiplayer;

import static com.weltarix.guiplayer.PlayerJobsTest.key;
import static com.weltarix.guiplayer.PlayerJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.applet.AppletHost;

/** GuiPlayer as an applet in the page of stubs.applet.AppletHost, playing what PlayerServer serves. */
public class AppletDetachTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void detachButtonAndDAKeysMoveThePlayerOutOfThePageAndBackAndClosingTheFrameEndsIt()
			throws Exception {
		String f = new File(tmp.getRoot(), "page").getPath();
		RecordingWriter.write(f, 4, true);
		// Any free port; the server thread serves exactly one connection.
		ServerSocket ss = new ServerSocket(0);
		Thread server = new Thread(() -> {
			try (Socket s = ss.accept()) {
				new PlayerServer(f, s).run();
			} catch (Exception e) {
				// the player closing its end ends the server
			}
		});
		// A daemon thread, so a server still blocked cannot keep the JVM running.
		server.setDaemon(true);
		server.start();

		GuiPlayer p = (GuiPlayer) AppletHost.open(GuiPlayer.class.getName(), "HOST", "localhost", "PORT",
				"" + ss.getLocalPort(), "SECURE", "0", "ACTION", "pause", "WIDTH", "500", "HEIGHT", "400");
		// ACTION pause leaves the player paused at the start once its control panel shows.
		waitFor("paused in the page", 10000, () -> p.ctrlPanel != null && p.ctrlPanel.isShowing()
				&& p.controller.getStatus() == Controller.ST_PAUSE);
		Frame page = (Frame) p.getParent();
		assertSame(p, p.desktopScrollPane.getParent());

		ImageButton b = p.ctrlPanel.detachButton;
		EventQueue.invokeAndWait(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, "")));
		assertTrue(p.detached());
		assertSame(p.vncFrame, p.desktopScrollPane.getParent());
		assertEquals("Test desktop", p.vncFrame.getTitle());
		// Once detached, the applet has no child components left and the desktop sits in vncFrame.
		assertEquals(0, p.getComponentCount());

		// A puts the player back into the page, and D detaches it again.
		EventQueue.invokeAndWait(() -> key(p, KeyEvent.VK_A));
		assertFalse(p.detached());
		assertSame(p, p.ctrlPanel.getParent());
		EventQueue.invokeAndWait(() -> key(p, KeyEvent.VK_D));
		assertTrue(p.detached());

		// closing the detached frame puts the player back into the page, which closePage would close
		EventQueue.invokeAndWait(() -> p.vncFrame.dispatchEvent(new WindowEvent(p.vncFrame, WindowEvent.WINDOW_CLOSING)));
		// The session is ended: rfb and controller are cleared and the page shows a "closed."
		// label.
		assertTrue(p.rfb == null && p.controller == null);
		assertEquals("closed.", ((Label) p.getComponent(0)).getText());

		EventQueue.invokeAndWait(() -> page.dispatchEvent(new WindowEvent(page, WindowEvent.WINDOW_CLOSING)));
		waitFor("the page gone", 10000, () -> !page.isDisplayable());
		// Closing the listening socket ends the server thread if it is still waiting.
		ss.close();
	}
}
