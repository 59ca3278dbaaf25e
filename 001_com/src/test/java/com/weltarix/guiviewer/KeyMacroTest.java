package com.weltarix.guiviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The macro list's names and the macro dialogs' Import and Modify. */
public class KeyMacroTest {

	/** Runs job on the EDT and closes the modal dialogs it opens (file chooser, message) until it returns. */
	static void closingDialogs(Runnable job) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		EventQueue.invokeLater(() -> {
			try {
				job.run();
			} finally {
				done.countDown();
			}
		});
		for (int i = 0; i < 100 && !done.await(100, TimeUnit.MILLISECONDS); i++)
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing())
					EventQueue.invokeLater(() -> w.setVisible(false));
		assertTrue("job returned", done.getCount() == 0);
	}

	@Test
	public void mixedCaseNamesImportAndRenameOntoAnother() throws Exception {
		String home = System.getProperty("user.home");
		GuiViewer v = new GuiViewer();
		try {
			System.setProperty("user.home", Files.createTempDirectory("home").toString());
			KeyMacro.initialize();
			for (String name : new String[] { "c", "B", "a" })
				KeyMacro.addKey(name, new MacroKeyEvent(MacroKeyMap.keyMap.get("F1"), KeyEvent.KEY_PRESSED));
			assertEquals(Arrays.asList("a", "B", "c"), KeyMacro.sortMacroNameList);
			KeyMacro.macroMap.remove("a");
			KeyMacro.onRemoveMacroName("a");
			assertEquals(Arrays.asList("B", "c"), KeyMacro.sortMacroNameList);

			v.vncFrame = new Frame();
			KeyMacroDialog d = new KeyMacroDialog(v);
			// Modify "B", renamed to "c": refused, both macros stay as they were
			closingDialogs(() -> {
				d.macroList.select(0);
				d.onButtonIsEnabled();
				d.modifyDlg.operation = 1;
				d.modifyDlg.keyEventList.add("PRESSED Esc");
				d.modifyDlg.macroNameField.setText("c");
				d.modifyDlg.makeKeySequence();
			});
			assertEquals(Arrays.asList("B", "c"), KeyMacro.sortMacroNameList);
			assertEquals(1, KeyMacro.macroMap.get("c").size());
			// Import (cancelled) refills the list: no selection, so Run and Modify are off
			closingDialogs(() -> d.onImport());
			assertFalse(d.runMacroButton.isEnabled() || d.modifyButton.isEnabled());
			d.onClose();
		} finally {
			if (v.vncFrame != null)
				v.vncFrame.dispose();
			System.setProperty("user.home", home);
			KeyMacro.initialize();
		}
	}
}
