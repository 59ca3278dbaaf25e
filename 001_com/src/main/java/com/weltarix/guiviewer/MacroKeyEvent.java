/*
 * Pairs a key with a press or release event id; each instance builds its own MacroKey copy.
 */
package com.weltarix.guiviewer;

class MacroKeyEvent {
	MacroKey key;
	int event;
	
	public MacroKeyEvent(int keycode, int location, String keyname, int event) {
		key = new MacroKey(keycode, location, keyname);
		this.event = event;
	}
	public MacroKeyEvent(MacroKey key, int event) {
		this(key.keycode, key.location, key.keyname, event);
	}
}
