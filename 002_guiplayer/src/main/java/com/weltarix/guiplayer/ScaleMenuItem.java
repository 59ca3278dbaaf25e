/*
 * Checkbox menu item that carries a scale value and one of three type codes: input, select or
 * auto.
 */
package com.weltarix.guiplayer;

import java.awt.CheckboxMenuItem;

class ScaleMenuItem extends CheckboxMenuItem
{	
	final static int TYPE_INPUT = 0;
	final static int TYPE_SELECT = 1;
	final static int TYPE_AUTO = 2;
	
	int						scale;
	int						type;
	
	public ScaleMenuItem(String label, int scale, int type) 
	{
		super(label);
		this.scale = scale;
		this.type = type;
	}
}
