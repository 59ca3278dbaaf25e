package com.weltarix.guiviewer;

import java.awt.Frame;

/**
 * Holds the viewer's options as fields, with the player's defaults. The viewer reads them; it
 * never shows this frame, and disposes it on exit.
 */
class OptionsFrame extends Frame {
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

	OptionsFrame(GuiViewer v) {
		super("Options");
	}

	// ClientInit has carried the share flag; the frame is never shown, so there is nothing to disable
	void disableShareDesktop() {
	}
}
