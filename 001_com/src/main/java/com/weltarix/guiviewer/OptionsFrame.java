package com.weltarix.guiviewer;

import java.awt.Frame;

/**
 * Holds the viewer's options as fields, with the player's defaults. The viewer reads them; it
 * never shows this frame, and disposes it on exit.
 */
class OptionsFrame extends Frame {
	GuiViewer viewer;

	boolean viewOnly = false;
	boolean shareDesktop = true;
	boolean eightBitColors = false;
	int compressLevel = 1;
	int jpegQuality = 0;
	boolean useCopyRect = false;
	boolean ignoreCursorUpdates = false;
	int scaleCursor = 0;
	int scalingFactor = 100;
	boolean reverseMouseButtons2And3 = false;

	boolean shareDesktopEnabled = true;

	OptionsFrame(GuiViewer v) {
		super("Options");
		viewer = v;
	}

	// ClientInit has carried the share flag; later changes would have no effect
	void disableShareDesktop() {
		shareDesktopEnabled = false;
	}
}
