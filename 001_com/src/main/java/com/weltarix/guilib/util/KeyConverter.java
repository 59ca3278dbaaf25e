package com.weltarix.guilib.util;

import java.awt.event.KeyEvent;
import java.util.HashMap;

/**
 * Key conversions: AWT key events to X keysyms (as RFB key events carry them) and Win32 virtual
 * keys to AWT key codes.
 */
public class KeyConverter {

	/** what getKeySym returns for a key with no keysym */
	private static final int NO_KEYSYM = 0xFFFFFF;

	/** key code to the character keysym its press gave, until its release */
	private static final HashMap<Integer, Integer> pressedChars = new HashMap<Integer, Integer>();

	/**
	 * The X keysym of the key of ev. Function, editing, modifier and keypad keys map by key
	 * code (left/right and keypad by the key location); other keys give their character
	 * (Latin-1 as it is, other Unicode as 0x01000000 + code point). Without a printable
	 * character (CHAR_UNDEFINED, or a control character while Ctrl is held), letters give the
	 * upper-case keysym of their key code, digits and the main punctuation keys theirs.
	 * The release of a key whose press gave a character gives that press's keysym, whichever
	 * modifier was let go in between. 0xFFFFFF where nothing fits.
	 */
	public static int getKeySym(KeyEvent ev) {
		int code = ev.getKeyCode();
		boolean right = ev.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT;
		boolean numpad = ev.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD;

		switch (code) {
		case KeyEvent.VK_BACK_SPACE: return 0xFF08;
		case KeyEvent.VK_TAB: return 0xFF09;
		case KeyEvent.VK_CLEAR: return 0xFF0B;
		case KeyEvent.VK_ENTER: return numpad ? 0xFF8D : 0xFF0D;
		case KeyEvent.VK_PAUSE: return 0xFF13;
		case KeyEvent.VK_SCROLL_LOCK: return 0xFF14;
		case KeyEvent.VK_ESCAPE: return 0xFF1B;
		case KeyEvent.VK_DELETE: return 0xFFFF;
		case KeyEvent.VK_HOME: return 0xFF50;
		case KeyEvent.VK_LEFT: return 0xFF51;
		case KeyEvent.VK_UP: return 0xFF52;
		case KeyEvent.VK_RIGHT: return 0xFF53;
		case KeyEvent.VK_DOWN: return 0xFF54;
		case KeyEvent.VK_PAGE_UP: return 0xFF55;
		case KeyEvent.VK_PAGE_DOWN: return 0xFF56;
		case KeyEvent.VK_END: return 0xFF57;
		case KeyEvent.VK_PRINTSCREEN: return 0xFF61;
		case KeyEvent.VK_INSERT: return 0xFF63;
		case KeyEvent.VK_CONTEXT_MENU: return 0xFF67;
		case KeyEvent.VK_NUM_LOCK: return 0xFF7F;
		case KeyEvent.VK_KP_LEFT: return 0xFF96;
		case KeyEvent.VK_KP_UP: return 0xFF97;
		case KeyEvent.VK_KP_RIGHT: return 0xFF98;
		case KeyEvent.VK_KP_DOWN: return 0xFF99;
		case KeyEvent.VK_MULTIPLY: return 0xFFAA;
		case KeyEvent.VK_ADD: return 0xFFAB;
		case KeyEvent.VK_SEPARATOR: return 0xFFAC;
		case KeyEvent.VK_SUBTRACT: return 0xFFAD;
		case KeyEvent.VK_DECIMAL: return 0xFFAE;
		case KeyEvent.VK_DIVIDE: return 0xFFAF;
		case KeyEvent.VK_SHIFT: return right ? 0xFFE2 : 0xFFE1;
		case KeyEvent.VK_CONTROL: return right ? 0xFFE4 : 0xFFE3;
		case KeyEvent.VK_CAPS_LOCK: return 0xFFE5;
		case KeyEvent.VK_META: return right ? 0xFFE8 : 0xFFE7;
		case KeyEvent.VK_ALT: return right ? 0xFFEA : 0xFFE9;
		case KeyEvent.VK_WINDOWS: return right ? 0xFFEC : 0xFFEB;
		case KeyEvent.VK_ALT_GRAPH: return 0xFE03;
		default:
			break;
		}
		if (code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9)
			return 0xFFB0 + (code - KeyEvent.VK_NUMPAD0);
		if (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12)
			return 0xFFBE + (code - KeyEvent.VK_F1);
		if (code >= KeyEvent.VK_F13 && code <= KeyEvent.VK_F24)
			return 0xFFCA + (code - KeyEvent.VK_F13);

		if (ev.getID() == KeyEvent.KEY_RELEASED && pressedChars.containsKey(code))
			return pressedChars.remove(code);
		char c = ev.getKeyChar();
		if (c != KeyEvent.CHAR_UNDEFINED && c >= 0x20 && c != 0x7F) {
			int keysym = c < 0x100 ? c : 0x01000000 | c;
			if (ev.getID() == KeyEvent.KEY_PRESSED)
				pressedChars.put(code, keysym);
			return keysym;
		}

		if ((code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z)
				|| (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9))
			return code;
		switch (code) {
		case KeyEvent.VK_SPACE: return ' ';
		case KeyEvent.VK_COMMA: return ',';
		case KeyEvent.VK_MINUS: return '-';
		case KeyEvent.VK_PERIOD: return '.';
		case KeyEvent.VK_SLASH: return '/';
		case KeyEvent.VK_SEMICOLON: return ';';
		case KeyEvent.VK_EQUALS: return '=';
		case KeyEvent.VK_OPEN_BRACKET: return '[';
		case KeyEvent.VK_BACK_SLASH: return '\\';
		case KeyEvent.VK_CLOSE_BRACKET: return ']';
		case KeyEvent.VK_BACK_QUOTE: return '`';
		case KeyEvent.VK_QUOTE: return '\'';
		default:
			return NO_KEYSYM;
		}
	}

	/**
	 * The AWT key code of a Win32 virtual key (VK_UNDEFINED if it has none). Left and right
	 * Shift, Ctrl, Alt and Windows keys give the plain key code; the location comes apart.
	 */
	public static int getKeyCodeFromWin32VKey(int vk) {
		if ((vk >= 0x30 && vk <= 0x39) || (vk >= 0x41 && vk <= 0x5A))
			return vk; // digits and letters
		if (vk >= 0x60 && vk <= 0x6F)
			return vk; // keypad digits and operators: the same codes
		if (vk >= 0x70 && vk <= 0x7B)
			return KeyEvent.VK_F1 + (vk - 0x70);
		if (vk >= 0x7C && vk <= 0x87)
			return KeyEvent.VK_F13 + (vk - 0x7C);
		switch (vk) {
		case 0x08: return KeyEvent.VK_BACK_SPACE;
		case 0x09: return KeyEvent.VK_TAB;
		case 0x0C: return KeyEvent.VK_CLEAR;
		case 0x0D: return KeyEvent.VK_ENTER;
		case 0x10: case 0xA0: case 0xA1: return KeyEvent.VK_SHIFT;
		case 0x11: case 0xA2: case 0xA3: return KeyEvent.VK_CONTROL;
		case 0x12: case 0xA4: case 0xA5: return KeyEvent.VK_ALT;
		case 0x13: return KeyEvent.VK_PAUSE;
		case 0x14: return KeyEvent.VK_CAPS_LOCK;
		case 0x1B: return KeyEvent.VK_ESCAPE;
		case 0x20: return KeyEvent.VK_SPACE;
		case 0x21: return KeyEvent.VK_PAGE_UP;
		case 0x22: return KeyEvent.VK_PAGE_DOWN;
		case 0x23: return KeyEvent.VK_END;
		case 0x24: return KeyEvent.VK_HOME;
		case 0x25: return KeyEvent.VK_LEFT;
		case 0x26: return KeyEvent.VK_UP;
		case 0x27: return KeyEvent.VK_RIGHT;
		case 0x28: return KeyEvent.VK_DOWN;
		case 0x2C: return KeyEvent.VK_PRINTSCREEN;
		case 0x2D: return KeyEvent.VK_INSERT;
		case 0x2E: return KeyEvent.VK_DELETE;
		case 0x5B: case 0x5C: return KeyEvent.VK_WINDOWS;
		case 0x5D: return KeyEvent.VK_CONTEXT_MENU;
		case 0x90: return KeyEvent.VK_NUM_LOCK;
		case 0x91: return KeyEvent.VK_SCROLL_LOCK;
		case 0xBA: return KeyEvent.VK_SEMICOLON;
		case 0xBB: return KeyEvent.VK_EQUALS;
		case 0xBC: return KeyEvent.VK_COMMA;
		case 0xBD: return KeyEvent.VK_MINUS;
		case 0xBE: return KeyEvent.VK_PERIOD;
		case 0xBF: return KeyEvent.VK_SLASH;
		case 0xC0: return KeyEvent.VK_BACK_QUOTE;
		case 0xDB: return KeyEvent.VK_OPEN_BRACKET;
		case 0xDC: return KeyEvent.VK_BACK_SLASH;
		case 0xDD: return KeyEvent.VK_CLOSE_BRACKET;
		case 0xDE: return KeyEvent.VK_QUOTE;
		default:
			return KeyEvent.VK_UNDEFINED;
		}
	}
}
