/*
 * Starts GuiViewer through main against an RfbScript server and checks the wire protocol from the
 * server's side. The tests cover the authentication variants, pixel drawing, key and pointer
 * events under scaling, the clipboard in both directions, proxy login with the pause button, the
 * dual-review title and the scale dialog. Each test writes raw RFB server messages to r.out and
 * reads the client's replies with r.next, which skips other message types. GUI actions run on the
 * event thread via RfbScript.onEdt, and windows that appear asynchronously are found by polling
 * Window.getWindows.
 */
package com.weltarix.guiviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JDialog;

import org.junit.Test;

import com.jcraft.jzlib.ZStream;
import com.weltarix.guilib.util.Utility;

/** GuiViewer started by its main() against a scripted RFB server. */
public class GuiViewerTest {

	@Test
	public void connectsAndDrawsInFrameTitledWithDesktopName() throws Exception {
		try (RfbScript r = new RfbScript().start()) {
			r.handshake("desk one", 64, 48);
			r.next(3); // first update request
			// A FramebufferUpdate with one Raw rectangle at x 2, y 3, width 4, height 2 and
			// encoding 0, so eight pixels follow.
			r.out.write(new byte[] { 0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 2, 0, 0, 0, 0 });
			for (int i = 0; i < 8; i++)
				r.out.write(new byte[] { 0, (byte) 0xF8 }); // red, 5-6-5 little-endian
			r.out.flush();
			r.next(3);
			// Pixel (3, 4) lies inside the rectangle spanning x 2 to 5 and y 3 to 4; the mask
			// drops the low bits lost when five-bit red is widened. Pixel (1, 1) lies outside and
			// stays black.
			assertEquals(0xF80000, ((java.awt.image.BufferedImage) r.vc.getMemImage()).getRGB(3, 4) & 0xF8F8F8);
			assertEquals(0, ((java.awt.image.BufferedImage) r.vc.getMemImage()).getRGB(1, 1) & 0xFFFFFF);
			assertEquals("desk one", r.vc.viewer.vncFrame.getTitle());
		}
	}

	@Test
	public void vncAuthenticationWithPassword() throws Exception {
		try (RfbScript r = new RfbScript().start("PASSWORD", "secret")) {
			r.password = "secret";
			r.handshake("auth", 64, 48);
		}
	}

	@Test
	public void vncAuthenticationWithEncryptedPassword() throws Exception {
		// The password reaches the viewer in encoded form; the server still checks the DES
		// response against the plain password.
		try (RfbScript r = new RfbScript().start("ENCPASSWORD", "25460adacb55fbdc")) {
			r.password = "secret";
			r.handshake("auth", 64, 48);
		}
	}

	@Test
	public void withoutPasswordTheUserIsAskedForIt() throws Exception {
		// Plays the user: for up to about ten seconds it polls for a showing AuthPanel, then types
		// the password on the event thread and submits it. Any exception just ends the thread.
		Thread user = new Thread(() -> {
			try {
				for (int i = 0; i < 100; i++, Thread.sleep(100))
					for (Window w : Window.getWindows())
						for (Component c : w.getComponents())
							if (c instanceof AuthPanel && c.isShowing()) {
								AuthPanel a = (AuthPanel) c;
								RfbScript.onEdt(() -> {
									a.passwordField.setText("secret");
									a.actionPerformed(null);
								});
								return;
							}
			} catch (Exception e) {
			}
		});
		user.start();
		try (RfbScript r = new RfbScript().start()) {
			r.password = "secret";
			r.handshake("asked", 64, 48);
		}
	}

	/** In a JVM of its own, since the refused viewer exits. */
	@Test(timeout = 60000)
	public void wrongPasswordIsRefusedAndReported() throws Exception {
		try (RfbScript r = new RfbScript()) {
			// The viewer runs in its own JVM because a refused login exits the process; the class
			// path joins the code sources of the viewer and of jzlib.
			String cp = new File(GuiViewer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
					+ File.pathSeparator
					+ new File(ZStream.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			Process viewer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
					"-Duser.home=" + System.getProperty("user.home"),
					GuiViewer.class.getName(), "HOST", "localhost", "PORT", "" + r.ss.getLocalPort(), "SECURE", "0",
					"PASSWORD", "wrong").redirectErrorStream(true).start();
			r.accept().password = "secret";
			// The server rejects the DES response made from the wrong password and sends the
			// failure reason, which the viewer prints before exiting with status 1.
			assertFalse(r.authenticate());
			String said = new String(viewer.getInputStream().readAllBytes());
			assertEquals(1, viewer.waitFor());
			assertTrue(said, said.contains("Authentication failure"));
		}
	}

	@Test
	public void sendsKeysAndClicksAtScaleAndReleasesHeldKeysOnFocusLoss() throws Exception {
		try (RfbScript r = new RfbScript().start()) {
			r.handshake("keys", 400, 300);
			ViewerCanvas vc = r.vc;
			RfbScript.onEdt(() -> vc.keyPressed(new KeyEvent(vc, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a')));
			// A KeyEvent body is the down flag 1, two padding bytes, then keysym 0x61 for 'a';
			// focus loss sends the same key with down flag 0.
			assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 0, 0x61 }, r.next(4));
			RfbScript.onEdt(() -> vc.focusLost(null));
			assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0x61 }, r.next(4));
			KeyboardHook hook = new KeyboardHook(); // what the Windows hook calls, with a Win32 key code
			hook.viewer = vc.viewer;
			// Win32 code 0x70 goes out as the X keysym 0xFFBE.
			hook.processKey(0x70, 0, false, false, false); // VK_F1
			assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xBE }, r.next(4));

			RfbScript.onEdt(() -> vc.mousePressed(new MouseEvent(vc, MouseEvent.MOUSE_PRESSED, 0,
					InputEvent.BUTTON1_DOWN_MASK, 30, 40, 1, false, MouseEvent.BUTTON1)));
			// A PointerEvent body holds button mask 1, x 30 and y 40 at 100 percent scale.
			assertArrayEquals(new byte[] { 1, 0, 30, 0, 40 }, r.next(5));
			RfbScript.onEdt(() -> vc.viewer.scaleCanvas(50));
			RfbScript.onEdt(() -> vc.mouseReleased(new MouseEvent(vc, MouseEvent.MOUSE_RELEASED, 0, 0, 30, 40, 1,
					false, MouseEvent.BUTTON1)));
			// At 50 percent the same canvas point (30, 40) maps to desktop (60, 80), and the
			// release sends mask 0.
			assertArrayEquals(new byte[] { 0, 0, 60, 0, (byte) 80 }, r.next(5));
		}
	}

	@Test
	public void cutTextGoesBothWays() throws Exception {
		try (RfbScript r = new RfbScript().start("CLIPENCODE", "UTF-8")) {
			r.handshake("clip", 64, 48);
			byte[] text = "from server".getBytes();
			// ServerCutText is type 3, three padding bytes, then the length and the text.
			r.out.write(new byte[] { 3, 0, 0, 0 });
			r.out.writeInt(text.length);
			r.out.write(text);
			r.out.flush();
			String got = null;
			for (int i = 0; i < 50 && !"from server".equals(got); i++, Thread.sleep(100))
				if (Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor))
					got = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			assertEquals("from server", got);

			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("grüß"), null);
			RfbScript.onEdt(() -> r.vc.focusGained(null));
			// r.next(6) returns the ClientCutText text; with CLIPENCODE UTF-8 the four characters
			// take six bytes.
			assertEquals("grüß", new String(r.next(6), "UTF-8"));
		}
	}

	@Test
	public void slaveSendsContinueThenPauseFromItsButton() throws Exception {
		try (RfbScript r = new RfbScript().start("MODE", "dsd", "SID", "s1", "TOKEN", "t1")) {
			// The viewer logs in through the proxy's line protocol first; before makes the final
			// OK reach it in the same write as the RFB version.
			r.out.write("GUI-PROXY 1.0\n".getBytes());
			assertEquals("ID s1 TOKEN t1", Utility.readLine(r.in));
			r.out.write("OK\n".getBytes());
			assertEquals("GET_LOGIN_INFO", Utility.readLine(r.in));
			r.out.write("7:ab\n".getBytes());
			assertEquals("MONITOR", Utility.readLine(r.in));
			r.before = "OK\n";
			r.handshake("slave", 64, 48);
			// Message type 101 has a three-byte body whose last byte is 2 after the handshake and
			// 1 after the button press, which also relabels the button and marks the title as view
			// only.
			assertArrayEquals(new byte[] { 0, 0, 2 }, r.next(101));
			Button b = r.vc.viewer.buttonPanel.pauseContinueButton;
			RfbScript.onEdt(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, "")));
			assertArrayEquals(new byte[] { 0, 0, 1 }, r.next(101));
			assertEquals(" Continue ", b.getLabel());
			assertEquals("slave[view only]", r.vc.viewer.vncFrame.getTitle());
		}
	}

	@Test
	public void dualAuthMessageChangesTitle() throws Exception {
		try (RfbScript r = new RfbScript().start("SESSIONTITLE", "T")) {
			r.handshake("dual", 64, 48);
			// Message 102 with value 1 adds a suffix to the session title, and value 2 restores
			// the plain SESSIONTITLE.
			r.out.write(new byte[] { 102, 0, 0, 1 });
			r.out.flush();
			waitTitle(r, "T 等待复核");
			r.out.write(new byte[] { 102, 0, 0, 2 });
			r.out.flush();
			waitTitle(r, "T");
		}
	}

	@Test
	public void scaleDialogTakesTwoOrThreeDigitsAndClampsAt200() throws Exception {
		try (RfbScript r = new RfbScript().start()) {
			r.handshake("scale", 200, 100);
			ScaleDialog[] d = new ScaleDialog[1];
			RfbScript.onEdt(() -> d[0] = new ScaleDialog(r.vc.viewer));
			d[0].scaleValueField.setText("5");
			// onOK runs off the event thread here because the single-digit input raises a modal
			// message that would block. The loop finds that message and disposes it, and the
			// factor stays 100.
			Thread t = new Thread(() -> d[0].onOK()); // the format message is modal
			t.start();
			JDialog msg = null;
			for (int i = 0; i < 50 && msg == null; i++, Thread.sleep(100))
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
						msg = (JDialog) w;
			assertTrue("format message shown", msg != null);
			JDialog m = msg;
			RfbScript.onEdt(() -> m.dispose());
			t.join(5000);
			assertEquals(100, r.vc.getScalingFactor());
			RfbScript.onEdt(() -> {
				d[0].scaleValueField.setText("+25");
				d[0].onOK();
			});
			// A leading plus sign is accepted, giving 25 percent.
			assertEquals(25, r.vc.getScalingFactor());
			RfbScript.onEdt(() -> {
				d[0].scaleValueField.setText("350");
				d[0].onOK();
				d[0].dispose();
			});
			// 350 is over the limit and is clamped to 200.
			assertEquals(200, r.vc.getScalingFactor());
		}
	}

	private static void waitTitle(RfbScript r, String title) throws Exception {
		// Titles change asynchronously on the event thread, so this polls for up to five seconds
		// before asserting.
		for (int i = 0; i < 50 && !title.equals(r.vc.viewer.vncFrame.getTitle()); i++)
			Thread.sleep(100);
		assertEquals(title, r.vc.viewer.vncFrame.getTitle());
	}
}
