/*
 * Gives one shared text handler for the system clipboard, created on first request.
 */
package com.weltarix.guiviewer;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

/**
 * The GuiClipboardHandler on the system clipboard.
 */
class GlobalClipboard implements GuiClipboardHandler {
	/**
	 * Created by the first getClipboardHandler call; the synchronized getter makes concurrent
	 * first calls share one instance.
	 */
	private static GlobalClipboard handler;

	static synchronized GuiClipboardHandler getClipboardHandler() {
		if (handler == null)
			handler = new GlobalClipboard();
		return handler;
	}

	/**
	 * Fetched on each call rather than cached.
	 */
	private Clipboard clipboard() {
		return Toolkit.getDefaultToolkit().getSystemClipboard();
	}

	public void setSelection(String selection) {
		StringSelection s = new StringSelection(selection);
		// The selection is passed as its own owner.
		clipboard().setContents(s, s);
	}

	// null when the clipboard holds no text
	public String getSelection() {
		try {
			Clipboard cb = clipboard();
			if (cb.isDataFlavorAvailable(DataFlavor.stringFlavor))
				return (String) cb.getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			// Any failure, such as an unavailable clipboard, is printed and yields null.
			e.printStackTrace();
		}
		return null;
	}

	public void clearSelection() {
		// Clearing writes an empty string rather than removing the contents.
		setSelection("");
	}
}
