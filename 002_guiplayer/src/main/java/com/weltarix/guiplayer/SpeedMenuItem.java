/*
 * Checkbox menu item whose constructors record, in one static field shared by all instances, the
 * most recent item created with isSelected true.
 */
package com.weltarix.guiplayer;

import java.awt.CheckboxMenuItem;
import java.awt.HeadlessException;

class SpeedMenuItem extends CheckboxMenuItem 
{	
	static SpeedMenuItem selectedItem = null;
	public SpeedMenuItem(boolean isSelected) throws HeadlessException 
	{
		// The flag only updates selectedItem; it does not set the checkbox state.
		if (isSelected == true) {
			selectedItem = this;
		}
		
	}

	public SpeedMenuItem(String label, boolean isSelected) throws HeadlessException 
	{
		super(label);
		if (isSelected == true) {
			selectedItem = this;
		}				
	}

}
