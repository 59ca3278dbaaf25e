/*
 * A checkbox menu item that also carries a scale value and one of the three type codes TYPE_INPUT,
 * TYPE_SELECT or TYPE_AUTO.
 */
package com.weltarix.guiviewer;

import java.awt.CheckboxMenuItem;

@SuppressWarnings("all")
class ScaleMenuItem extends CheckboxMenuItem {
	static final int TYPE_INPUT = 0;
	static final int TYPE_SELECT = 1;
	static final int TYPE_AUTO = 2;
			
	int scale;
	int type;
	public ScaleMenuItem(String label,int scale,int type) {
		super(label);
		this.scale=scale;
		this.type=type;
	}
}
