package com.weltarix.guilib;

/**
 * Turns recorded RFB input into words: button-mask changes into button and wheel events, keysyms
 * into key names. Mask bits: 1 left, 2 middle, 4 right, 8 wheel up, 16 wheel down.
 */
public class KeyMouseEventParser {

	private static final String[] BUTTON_NAMES = { "left", "middle", "right" };

	private int lastMask;
	/** Bits that changed with the last pushed mask. */
	private int changed;
	private int keysym;

	public KeyMouseEventParser() {
		reset();
	}

	public void reset() {
		lastMask = 0;
		changed = 0;
		keysym = 0;
	}

	public void pushMouseMask(int mask) {
		changed = mask ^ lastMask;
		lastMask = mask;
	}

	/**
	 * The button changes of the last mask, e.g. "left-button-down" or "left-button-up,
	 * right-button-down"; null when no button changed.
	 */
	public String getButtonEventString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			if ((changed & (1 << i)) == 0)
				continue;
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(BUTTON_NAMES[i]).append("-button-")
					.append((lastMask & (1 << i)) != 0 ? "down" : "up");
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * "wheel-up" or "wheel-down" when the last mask pressed a wheel button; null otherwise.
	 */
	public String getWheelEventString() {
		int pressed = changed & lastMask;
		if ((pressed & 8) != 0)
			return "wheel-up";
		if ((pressed & 16) != 0)
			return "wheel-down";
		return null;
	}

	public boolean hasButtonEvent() {
		return (changed & 7) != 0;
	}

	public boolean hasLeftButtonDownEvent() {
		return isDown(1);
	}

	public boolean hasLeftButtonUpEvent() {
		return isUp(1);
	}

	public boolean hasMiddleButtonDownEvent() {
		return isDown(2);
	}

	public boolean hasMiddleButtonUpEvent() {
		return isUp(2);
	}

	public boolean hasRightButtonDownEvent() {
		return isDown(4);
	}

	public boolean hasRightButtonUpEvent() {
		return isUp(4);
	}

	private boolean isDown(int bit) {
		return (changed & lastMask & bit) != 0;
	}

	private boolean isUp(int bit) {
		return (changed & ~lastMask & bit) != 0;
	}

	public void pushKey(int keysym) {
		this.keysym = keysym;
	}

	/**
	 * Shift, Control, Meta, Alt, Super and Hyper keys (keysyms 0xFFE1 to 0xFFEE).
	 */
	public boolean isModifyKey() {
		return keysym >= 0xFFE1 && keysym <= 0xFFEE;
	}

	/**
	 * The name of the last key: the character for printable Latin-1 keysyms, X names for the
	 * others (Return, BackSpace, F5, Ctrl ...), the keysym in hex when it has no name.
	 */
	public String getKeyString() {
		int k = keysym;
		if (k == 0x20)
			return "Space";
		if ((k > 0x20 && k <= 0x7E) || (k >= 0xA1 && k <= 0xFF))
			return String.valueOf((char) k);
		if ((k & 0xFF000000) == 0x01000000)
			return new String(Character.toChars(k & 0xFFFFFF));
		if (k >= 0xFFBE && k <= 0xFFE0)
			return "F" + (k - 0xFFBE + 1);
		if (k >= 0xFFB0 && k <= 0xFFB9)
			return "KP_" + (k - 0xFFB0);
		switch (k) {
		case 0xFF08: return "BackSpace";
		case 0xFF09: return "Tab";
		case 0xFF0D: return "Return";
		case 0xFF13: return "Pause";
		case 0xFF14: return "Scroll_Lock";
		case 0xFF15: return "Sys_Req";
		case 0xFF1B: return "Escape";
		case 0xFF50: return "Home";
		case 0xFF51: return "Left";
		case 0xFF52: return "Up";
		case 0xFF53: return "Right";
		case 0xFF54: return "Down";
		case 0xFF55: return "Page_Up";
		case 0xFF56: return "Page_Down";
		case 0xFF57: return "End";
		case 0xFF61: return "Print";
		case 0xFF63: return "Insert";
		case 0xFF67: return "Menu";
		case 0xFF7F: return "Num_Lock";
		case 0xFF8D: return "KP_Enter";
		case 0xFFAA: return "KP_Multiply";
		case 0xFFAB: return "KP_Add";
		case 0xFFAD: return "KP_Subtract";
		case 0xFFAE: return "KP_Decimal";
		case 0xFFAF: return "KP_Divide";
		case 0xFFE1:
		case 0xFFE2: return "Shift";
		case 0xFFE3:
		case 0xFFE4: return "Ctrl";
		case 0xFFE5: return "Caps_Lock";
		case 0xFFE6: return "Shift_Lock";
		case 0xFFE7:
		case 0xFFE8: return "Meta";
		case 0xFFE9:
		case 0xFFEA: return "Alt";
		case 0xFFEB:
		case 0xFFEC: return "Super";
		case 0xFFED:
		case 0xFFEE: return "Hyper";
		case 0xFFFF: return "Delete";
		}
		return String.format("0x%04X", k);
	}
}
