package com.weltarix.guilib.util;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

/**
 * A cursor with no visible pixel, for components that draw their own.
 */
public class InvisibleCursor {

	private static Cursor cursor;

	public static synchronized Cursor getCursor() {
		if (cursor == null) {
			BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			cursor = Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(0, 0), "invisible");
		}
		return cursor;
	}
}
