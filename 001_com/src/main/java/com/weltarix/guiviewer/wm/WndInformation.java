/*
 * Carries one window's id, position, base, minimum and maximum sizes, decoration bits, title and
 * icon for window creation.
 */
package com.weltarix.guiviewer.wm;

import java.awt.Image;

public class WndInformation {
    public int wndId;
    public short posX;
    public short posY;
    public short baseWidth;
    public short baseHeight;
    public short minWidth;
    public short minHeight;
    public short maxWidth;
    public short maxHeight;
    public short decorateFlag;
    public String titleName;
    public Image iconImage;
}
