/*
 * Holds one key's AWT key code, location and display name.
 */
package com.weltarix.guiviewer;

class MacroKey {
	int keycode;
	int location;
	String keyname;
	
	public MacroKey(int keycode, int location, String keyname) {
		this.keycode = keycode;
		this.location = location;
		this.keyname = keyname;
	}
}
