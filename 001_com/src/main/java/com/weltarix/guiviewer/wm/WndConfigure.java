/*
 * Holds one window's new position and size from a configure report.
 */
package com.weltarix.guiviewer.wm;

public class WndConfigure {
	int wndId;
	short posX;
	short posY;
	short width;
	short height;
}
