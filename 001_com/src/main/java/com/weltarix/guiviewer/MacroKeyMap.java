/*
 * Builds, on first use of the class, the static lookup tables of a macro keyboard. keyMap turns a
 * key name into a MacroKey built from an AWT virtual key code, a key location and the name itself.
 * charMap turns a one-character name into that character. Four name arrays group the names into
 * function, sign, control and numpad lists, and every name in those arrays is also a key of
 * keyMap. The static initializer fills keyMap first, then the arrays, then charMap. Because all of
 * them are public static fields, every caller shares the same instances, and a change made by one
 * caller is seen by all.
 */
package com.weltarix.guiviewer;

import java.awt.event.KeyEvent;
import java.util.HashMap;

/**
 * Has no instance members; everything is reached through the static fields, which are filled by
 * the static initializer before any of them can be read.
 */
@SuppressWarnings("all")
class MacroKeyMap {
	/**
	 * Maps a display name such as "Left Shift", "F5" or "num0" to its key. After initialKeyMap it
	 * holds 148 distinct names: 13 function, 31 sign, 10 digit, 52 letter, 27 control and
	 * navigation, and 15 numpad. Five numpad puts reuse sign names that are already present, so
	 * they replace entries instead of adding new ones.
	 */
	public static HashMap<String, MacroKey> keyMap;
	/**
	 * Maps each single-character name to the same character: the ten digits, the 52 letters and
	 * the 31 signs of keyName_Sign, 93 entries in all. Longer names such as "Space", "Enter" or
	 * "num0" have no entry, so get returns null for them.
	 */
	public static HashMap<String, Character> charMap;
	/**
	 * Esc followed by F1 through F12, in the order of the top keyboard row.
	 */
	public static String[] keyName_Function;
	/**
	 * The 31 sign characters, the same set that charMap holds. "-", "+", "*", "." and "/" also
	 * appear in keyName_NumPad, and in both lists they look up the same keyMap entry, the numpad
	 * one.
	 */
	public static String[] keyName_Sign;
	/**
	 * Modifier, editing, navigation and arrow names. HashMap gives keyMap no iteration order, so
	 * this array and the other three are the only fixed ordering of the names.
	 */
	public static String[] keyName_Control;
	/**
	 * Num Lock, the five numpad operator signs, num0 to num9 and the four KP_ arrow names. None of
	 * the digit or letter names belong to any of the four arrays.
	 */
	public static String[] keyName_NumPad;

	//static initialize
	static {
		System.err.println("static initialize for MacroKeyMap...");
		// keyMap is built first, but neither of the later steps reads it, so the order affects
		// only the sequence of the progress messages written to standard error.
		initialKeyMap();
		System.err.println("  initilaKeyMap done!");
		initialKeyNames();
		System.err.println("  initilaKeyNames done!");
		initialCharMap();
		System.err.println("  initilaCharMap done!");
		System.err.println("static initialize MacroKeyMap done!");
	}
	/**
	 * Unlike the other two builders it has no null guard, so each call replaces all four arrays
	 * with new ones, and callers holding the old arrays keep the old contents.
	 */
	static void initialKeyNames() {
		keyName_Function = new String[]{"Esc","F1","F2","F3","F4","F5","F6","F7","F8","F9","F10","F11","F12"};
		keyName_Sign = new String[] {"`","!","@","#","$","%","^","&","*","(",")","-","_","+","=",
        "{","[","}","]","\\","|",":",";","'","\"","<",",",">",".","/","?"};
		keyName_Control = new String[] {"Tab","Caps Lock","Left Shift","Left Ctrl","Left Window","Left Alt",
				"Space","Right Alt","Enter","Right Window","Context Menu","Right Ctrl","Right Shift","Backspace",
				"Print Screen","Scroll Lock","Pause Break","Insert","Home","PgUp","PgDn","Delete","End",
				"Left","Right","Up","Down"};
		keyName_NumPad = new String[]{"Num Lock","/", "*", "-", "+", ".", "num0", "num1", "num2", "num3", "num4", "num5", "num6", "num7", "num8", "num9","KP_UP", "KP_DOWN", "KP_LEFT", "KP_RIGHT"};
	}
	static void initialCharMap() {
		// The null check makes every call after the first a no-op, so the map filled on class load
		// is kept.
		if (charMap == null) {
			// HashMap rounds the capacity of 100 up to a 128-slot table with a resize threshold of
			// 96 (128 × 0.75). The 93 entries stay under that threshold, so filling the map never
			// resizes it.
			charMap = new HashMap<String, Character>(100);
			charMap.put("0", '0');
			charMap.put("1", '1');
			charMap.put("2", '2');
			charMap.put("3", '3');
			charMap.put("4", '4');
			charMap.put("5", '5');
			charMap.put("6", '6');
			charMap.put("7", '7');
			charMap.put("8", '8');
			charMap.put("9", '9');
			charMap.put("a", 'a');
			charMap.put("b", 'b');
			charMap.put("c", 'c');
			charMap.put("d", 'd');
			charMap.put("e", 'e');
			charMap.put("f", 'f');
			charMap.put("g", 'g');
			charMap.put("h", 'h');
			charMap.put("i", 'i');
			charMap.put("j", 'j');
			charMap.put("k", 'k');
			charMap.put("l", 'l');
			charMap.put("m", 'm');
			charMap.put("n", 'n');
			charMap.put("o", 'o');
			charMap.put("p", 'p');
			charMap.put("q", 'q');
			charMap.put("r", 'r');
			charMap.put("s", 's');
			charMap.put("t", 't');
			charMap.put("u", 'u');
			charMap.put("v", 'v');
			charMap.put("w", 'w');
			charMap.put("x", 'x');
			charMap.put("y", 'y');
			charMap.put("z", 'z');
			charMap.put("A", 'A');
			charMap.put("B", 'B');
			charMap.put("C", 'C');
			charMap.put("D", 'D');
			charMap.put("E", 'E');
			charMap.put("F", 'F');
			charMap.put("G", 'G');
			charMap.put("H", 'H');
			charMap.put("I", 'I');
			charMap.put("J", 'J');
			charMap.put("K", 'K');
			charMap.put("L", 'L');
			charMap.put("M", 'M');
			charMap.put("N", 'N');
			charMap.put("O", 'O');
			charMap.put("P", 'P');
			charMap.put("Q", 'Q');
			charMap.put("R", 'R');
			charMap.put("S", 'S');
			charMap.put("T", 'T');
			charMap.put("U", 'U');
			charMap.put("V", 'V');
			charMap.put("W", 'W');
			charMap.put("X", 'X');
			charMap.put("Y", 'Y');
			charMap.put("Z", 'Z');
			// Signs go in as single-character keys whose value is the same character; quote and
			// backslash need escaping only in the Java literal, and the stored key is still one
			// character.
			charMap.put("`", '`');
			charMap.put("!", '!');
			charMap.put("@", '@');
			charMap.put("#", '#');
			charMap.put("$", '$');
			charMap.put("^", '^');
			charMap.put("&", '&');
			charMap.put("%", '%');
			charMap.put("*", '*');
			charMap.put("(", '(');
			charMap.put(")", ')');
			charMap.put("-", '-');
			charMap.put("_", '_');
			charMap.put("+", '+');
			charMap.put("=", '=');
			charMap.put("{", '{');
			charMap.put("[", '[');
			charMap.put("}", '}');
			charMap.put("]", ']');
			charMap.put("\\", '\\');
			charMap.put("|", '|');
			charMap.put(":", ':');
			charMap.put(";", ';');
			charMap.put("'", '\'');
			charMap.put("\"", '"');
			charMap.put("<", '<');
			charMap.put(",", ',');
			charMap.put(">", '>');
			charMap.put(".", '.');
			charMap.put("/", '/');
			charMap.put("?", '?');
		}
	}
	static void initialKeyMap() {
		// Guarded the same way as initialCharMap, so a repeated call keeps the map from the first
		// call instead of rebuilding it.
		if (keyMap == null) {
			// A capacity of 300 becomes a 512-slot table with a threshold of 384, well above the
			// 148 distinct names, so filling the map never resizes it.
			keyMap = new HashMap<String, MacroKey>(300);
			// Each value repeats its key as its name argument. If the two strings were ever made
			// to differ, a lookup by one name would return a key that reports another.
			keyMap.put("Esc", new MacroKey(KeyEvent.VK_ESCAPE,KeyEvent.KEY_LOCATION_STANDARD,"Esc"));
			keyMap.put("F1", new MacroKey(KeyEvent.VK_F1,KeyEvent.KEY_LOCATION_STANDARD,"F1"));
			keyMap.put("F2", new MacroKey(KeyEvent.VK_F2,KeyEvent.KEY_LOCATION_STANDARD,"F2"));
			keyMap.put("F3", new MacroKey(KeyEvent.VK_F3,KeyEvent.KEY_LOCATION_STANDARD,"F3"));
			keyMap.put("F4", new MacroKey(KeyEvent.VK_F4,KeyEvent.KEY_LOCATION_STANDARD,"F4"));
			keyMap.put("F5", new MacroKey(KeyEvent.VK_F5,KeyEvent.KEY_LOCATION_STANDARD,"F5"));
			keyMap.put("F6", new MacroKey(KeyEvent.VK_F6,KeyEvent.KEY_LOCATION_STANDARD,"F6"));
			keyMap.put("F7", new MacroKey(KeyEvent.VK_F7,KeyEvent.KEY_LOCATION_STANDARD,"F7"));
			keyMap.put("F8", new MacroKey(KeyEvent.VK_F8,KeyEvent.KEY_LOCATION_STANDARD,"F8"));
			keyMap.put("F9", new MacroKey(KeyEvent.VK_F9,KeyEvent.KEY_LOCATION_STANDARD,"F9"));
			keyMap.put("F10", new MacroKey(KeyEvent.VK_F10,KeyEvent.KEY_LOCATION_STANDARD,"F10"));
			keyMap.put("F11", new MacroKey(KeyEvent.VK_F11,KeyEvent.KEY_LOCATION_STANDARD,"F11"));
			keyMap.put("F12", new MacroKey(KeyEvent.VK_F12,KeyEvent.KEY_LOCATION_STANDARD,"F12"));
			
			// Shifted signs that have their own AWT constant use it, such as VK_EXCLAMATION_MARK
			// or VK_AT. "%", "|" and "?" instead reuse the code of the unshifted key: VK_5,
			// VK_BACK_SLASH and VK_SLASH.
			keyMap.put("`", new MacroKey(KeyEvent.VK_BACK_QUOTE,KeyEvent.KEY_LOCATION_STANDARD,"`"));
			keyMap.put("!", new MacroKey(KeyEvent.VK_EXCLAMATION_MARK,KeyEvent.KEY_LOCATION_STANDARD,"!"));
			keyMap.put("@", new MacroKey(KeyEvent.VK_AT,KeyEvent.KEY_LOCATION_STANDARD,"@"));
			keyMap.put("#", new MacroKey(KeyEvent.VK_NUMBER_SIGN,KeyEvent.KEY_LOCATION_STANDARD,"#"));
			keyMap.put("$", new MacroKey(KeyEvent.VK_DOLLAR,KeyEvent.KEY_LOCATION_STANDARD,"$"));
			// Same code and location as the "5" entry below, so the "%" and "5" keys differ only
			// in their name.
			keyMap.put("%", new MacroKey(KeyEvent.VK_5,KeyEvent.KEY_LOCATION_STANDARD,"%"));
			keyMap.put("^", new MacroKey(KeyEvent.VK_CIRCUMFLEX,KeyEvent.KEY_LOCATION_STANDARD,"^"));
			keyMap.put("&", new MacroKey(KeyEvent.VK_AMPERSAND,KeyEvent.KEY_LOCATION_STANDARD,"&"));
			// The later numpad put overwrites this key, so keyMap.get("*") returns a VK_MULTIPLY
			// key at KEY_LOCATION_NUMPAD. The same happens to "-", "+", "." and "/", whose
			// VK_MINUS, VK_PLUS, VK_PERIOD and VK_SLASH entries do not survive.
			keyMap.put("*", new MacroKey(KeyEvent.VK_ASTERISK,KeyEvent.KEY_LOCATION_STANDARD,"*"));
			keyMap.put("(", new MacroKey(KeyEvent.VK_LEFT_PARENTHESIS,KeyEvent.KEY_LOCATION_STANDARD,"("));
			keyMap.put(")", new MacroKey(KeyEvent.VK_RIGHT_PARENTHESIS,KeyEvent.KEY_LOCATION_STANDARD,")"));
			keyMap.put("-", new MacroKey(KeyEvent.VK_MINUS,KeyEvent.KEY_LOCATION_STANDARD,"-"));
			keyMap.put("_", new MacroKey(KeyEvent.VK_UNDERSCORE,KeyEvent.KEY_LOCATION_STANDARD,"_"));
			keyMap.put("+", new MacroKey(KeyEvent.VK_PLUS,KeyEvent.KEY_LOCATION_STANDARD,"+"));
			keyMap.put("=", new MacroKey(KeyEvent.VK_EQUALS,KeyEvent.KEY_LOCATION_STANDARD,"="));
			keyMap.put("{", new MacroKey(KeyEvent.VK_BRACELEFT,KeyEvent.KEY_LOCATION_STANDARD,"{"));
			keyMap.put("[", new MacroKey(KeyEvent.VK_OPEN_BRACKET,KeyEvent.KEY_LOCATION_STANDARD,"["));
			keyMap.put("}", new MacroKey(KeyEvent.VK_BRACERIGHT,KeyEvent.KEY_LOCATION_STANDARD,"}"));
			keyMap.put("]", new MacroKey(KeyEvent.VK_CLOSE_BRACKET,KeyEvent.KEY_LOCATION_STANDARD,"]"));
			keyMap.put("\\", new MacroKey(KeyEvent.VK_BACK_SLASH,KeyEvent.KEY_LOCATION_STANDARD,"\\"));
			// Shares VK_BACK_SLASH and the standard location with the "\\" entry; unlike "/",
			// neither of these two is overwritten later.
			keyMap.put("|", new MacroKey(KeyEvent.VK_BACK_SLASH,KeyEvent.KEY_LOCATION_STANDARD,"|"));
			keyMap.put(":", new MacroKey(KeyEvent.VK_COLON,KeyEvent.KEY_LOCATION_STANDARD,":"));
			keyMap.put(";", new MacroKey(KeyEvent.VK_SEMICOLON,KeyEvent.KEY_LOCATION_STANDARD,";"));
			keyMap.put("'", new MacroKey(KeyEvent.VK_QUOTE,KeyEvent.KEY_LOCATION_STANDARD,"'"));
			keyMap.put("\"", new MacroKey(KeyEvent.VK_QUOTEDBL,KeyEvent.KEY_LOCATION_STANDARD,"\""));
			keyMap.put("<", new MacroKey(KeyEvent.VK_LESS,KeyEvent.KEY_LOCATION_STANDARD,"<"));
			keyMap.put(",", new MacroKey(KeyEvent.VK_COMMA,KeyEvent.KEY_LOCATION_STANDARD,","));
			keyMap.put(">", new MacroKey(KeyEvent.VK_GREATER,KeyEvent.KEY_LOCATION_STANDARD,">"));
			keyMap.put(".", new MacroKey(KeyEvent.VK_PERIOD,KeyEvent.KEY_LOCATION_STANDARD,"."));
			keyMap.put("/", new MacroKey(KeyEvent.VK_SLASH,KeyEvent.KEY_LOCATION_STANDARD,"/"));
			// Still holds VK_SLASH after initialization, so it is the only remaining keyMap entry
			// with that code once "/" is replaced by the numpad divide key.
			keyMap.put("?", new MacroKey(KeyEvent.VK_SLASH,KeyEvent.KEY_LOCATION_STANDARD,"?"));

			// Digits use the top-row codes VK_0 to VK_9 at the standard location; the numpad
			// digits are the separate num0 to num9 entries.
			keyMap.put("0", new MacroKey(KeyEvent.VK_0,KeyEvent.KEY_LOCATION_STANDARD,"0"));
			keyMap.put("1", new MacroKey(KeyEvent.VK_1,KeyEvent.KEY_LOCATION_STANDARD,"1"));
			keyMap.put("2", new MacroKey(KeyEvent.VK_2,KeyEvent.KEY_LOCATION_STANDARD,"2"));
			keyMap.put("3", new MacroKey(KeyEvent.VK_3,KeyEvent.KEY_LOCATION_STANDARD,"3"));
			keyMap.put("4", new MacroKey(KeyEvent.VK_4,KeyEvent.KEY_LOCATION_STANDARD,"4"));
			keyMap.put("5", new MacroKey(KeyEvent.VK_5,KeyEvent.KEY_LOCATION_STANDARD,"5"));
			keyMap.put("6", new MacroKey(KeyEvent.VK_6,KeyEvent.KEY_LOCATION_STANDARD,"6"));
			keyMap.put("7", new MacroKey(KeyEvent.VK_7,KeyEvent.KEY_LOCATION_STANDARD,"7"));
			keyMap.put("8", new MacroKey(KeyEvent.VK_8,KeyEvent.KEY_LOCATION_STANDARD,"8"));
			keyMap.put("9", new MacroKey(KeyEvent.VK_9,KeyEvent.KEY_LOCATION_STANDARD,"9"));

			//Lower case letters share the VK code of their upper case key
			keyMap.put("A", new MacroKey(KeyEvent.VK_A,KeyEvent.KEY_LOCATION_STANDARD,"A"));
			keyMap.put("B", new MacroKey(KeyEvent.VK_B,KeyEvent.KEY_LOCATION_STANDARD,"B"));
			keyMap.put("C", new MacroKey(KeyEvent.VK_C,KeyEvent.KEY_LOCATION_STANDARD,"C"));
			keyMap.put("D", new MacroKey(KeyEvent.VK_D,KeyEvent.KEY_LOCATION_STANDARD,"D"));
			keyMap.put("E", new MacroKey(KeyEvent.VK_E,KeyEvent.KEY_LOCATION_STANDARD,"E"));
			keyMap.put("F", new MacroKey(KeyEvent.VK_F,KeyEvent.KEY_LOCATION_STANDARD,"F"));
			keyMap.put("G", new MacroKey(KeyEvent.VK_G,KeyEvent.KEY_LOCATION_STANDARD,"G"));
			keyMap.put("H", new MacroKey(KeyEvent.VK_H,KeyEvent.KEY_LOCATION_STANDARD,"H"));
			keyMap.put("I", new MacroKey(KeyEvent.VK_I,KeyEvent.KEY_LOCATION_STANDARD,"I"));
			keyMap.put("J", new MacroKey(KeyEvent.VK_J,KeyEvent.KEY_LOCATION_STANDARD,"J"));
			keyMap.put("K", new MacroKey(KeyEvent.VK_K,KeyEvent.KEY_LOCATION_STANDARD,"K"));
			keyMap.put("L", new MacroKey(KeyEvent.VK_L,KeyEvent.KEY_LOCATION_STANDARD,"L"));
			keyMap.put("M", new MacroKey(KeyEvent.VK_M,KeyEvent.KEY_LOCATION_STANDARD,"M"));
			keyMap.put("N", new MacroKey(KeyEvent.VK_N,KeyEvent.KEY_LOCATION_STANDARD,"N"));
			keyMap.put("O", new MacroKey(KeyEvent.VK_O,KeyEvent.KEY_LOCATION_STANDARD,"O"));
			keyMap.put("P", new MacroKey(KeyEvent.VK_P,KeyEvent.KEY_LOCATION_STANDARD,"P"));
			keyMap.put("Q", new MacroKey(KeyEvent.VK_Q,KeyEvent.KEY_LOCATION_STANDARD,"Q"));
			keyMap.put("R", new MacroKey(KeyEvent.VK_R,KeyEvent.KEY_LOCATION_STANDARD,"R"));
			keyMap.put("S", new MacroKey(KeyEvent.VK_S,KeyEvent.KEY_LOCATION_STANDARD,"S"));
			keyMap.put("T", new MacroKey(KeyEvent.VK_T,KeyEvent.KEY_LOCATION_STANDARD,"T"));
			keyMap.put("U", new MacroKey(KeyEvent.VK_U,KeyEvent.KEY_LOCATION_STANDARD,"U"));
			keyMap.put("V", new MacroKey(KeyEvent.VK_V,KeyEvent.KEY_LOCATION_STANDARD,"V"));
			keyMap.put("W", new MacroKey(KeyEvent.VK_W,KeyEvent.KEY_LOCATION_STANDARD,"W"));
			keyMap.put("X", new MacroKey(KeyEvent.VK_X,KeyEvent.KEY_LOCATION_STANDARD,"X"));
			keyMap.put("Y", new MacroKey(KeyEvent.VK_Y,KeyEvent.KEY_LOCATION_STANDARD,"Y"));
			keyMap.put("Z", new MacroKey(KeyEvent.VK_Z,KeyEvent.KEY_LOCATION_STANDARD,"Z"));
			keyMap.put("a", new MacroKey(KeyEvent.VK_A,KeyEvent.KEY_LOCATION_STANDARD,"a"));
			keyMap.put("b", new MacroKey(KeyEvent.VK_B,KeyEvent.KEY_LOCATION_STANDARD,"b"));
			keyMap.put("c", new MacroKey(KeyEvent.VK_C,KeyEvent.KEY_LOCATION_STANDARD,"c"));
			keyMap.put("d", new MacroKey(KeyEvent.VK_D,KeyEvent.KEY_LOCATION_STANDARD,"d"));
			keyMap.put("e", new MacroKey(KeyEvent.VK_E,KeyEvent.KEY_LOCATION_STANDARD,"e"));
			keyMap.put("f", new MacroKey(KeyEvent.VK_F,KeyEvent.KEY_LOCATION_STANDARD,"f"));
			keyMap.put("g", new MacroKey(KeyEvent.VK_G,KeyEvent.KEY_LOCATION_STANDARD,"g"));
			keyMap.put("h", new MacroKey(KeyEvent.VK_H,KeyEvent.KEY_LOCATION_STANDARD,"h"));
			keyMap.put("i", new MacroKey(KeyEvent.VK_I,KeyEvent.KEY_LOCATION_STANDARD,"i"));
			keyMap.put("j", new MacroKey(KeyEvent.VK_J,KeyEvent.KEY_LOCATION_STANDARD,"j"));
			keyMap.put("k", new MacroKey(KeyEvent.VK_K,KeyEvent.KEY_LOCATION_STANDARD,"k"));
			keyMap.put("l", new MacroKey(KeyEvent.VK_L,KeyEvent.KEY_LOCATION_STANDARD,"l"));
			keyMap.put("m", new MacroKey(KeyEvent.VK_M,KeyEvent.KEY_LOCATION_STANDARD,"m"));
			keyMap.put("n", new MacroKey(KeyEvent.VK_N,KeyEvent.KEY_LOCATION_STANDARD,"n"));
			keyMap.put("o", new MacroKey(KeyEvent.VK_O,KeyEvent.KEY_LOCATION_STANDARD,"o"));
			keyMap.put("p", new MacroKey(KeyEvent.VK_P,KeyEvent.KEY_LOCATION_STANDARD,"p"));
			keyMap.put("q", new MacroKey(KeyEvent.VK_Q,KeyEvent.KEY_LOCATION_STANDARD,"q"));
			keyMap.put("r", new MacroKey(KeyEvent.VK_R,KeyEvent.KEY_LOCATION_STANDARD,"r"));
			keyMap.put("s", new MacroKey(KeyEvent.VK_S,KeyEvent.KEY_LOCATION_STANDARD,"s"));
			keyMap.put("t", new MacroKey(KeyEvent.VK_T,KeyEvent.KEY_LOCATION_STANDARD,"t"));
			keyMap.put("u", new MacroKey(KeyEvent.VK_U,KeyEvent.KEY_LOCATION_STANDARD,"u"));
			keyMap.put("v", new MacroKey(KeyEvent.VK_V,KeyEvent.KEY_LOCATION_STANDARD,"v"));
			keyMap.put("w", new MacroKey(KeyEvent.VK_W,KeyEvent.KEY_LOCATION_STANDARD,"w"));
			keyMap.put("x", new MacroKey(KeyEvent.VK_X,KeyEvent.KEY_LOCATION_STANDARD,"x"));
			keyMap.put("y", new MacroKey(KeyEvent.VK_Y,KeyEvent.KEY_LOCATION_STANDARD,"y"));
			keyMap.put("z", new MacroKey(KeyEvent.VK_Z,KeyEvent.KEY_LOCATION_STANDARD,"z"));
			
			//Control
			keyMap.put("Tab", new MacroKey(KeyEvent.VK_TAB,KeyEvent.KEY_LOCATION_STANDARD,"Tab"));
			keyMap.put("Caps Lock", new MacroKey(KeyEvent.VK_CAPS_LOCK,KeyEvent.KEY_LOCATION_STANDARD,"Caps Lock"));
			// Left and right modifiers share one VK code (VK_SHIFT, VK_CONTROL, VK_ALT or
			// VK_WINDOWS) and are told apart only by KEY_LOCATION_LEFT versus KEY_LOCATION_RIGHT.
			keyMap.put("Left Shift", new MacroKey(KeyEvent.VK_SHIFT,KeyEvent.KEY_LOCATION_LEFT,"Left Shift"));
			keyMap.put("Left Ctrl", new MacroKey(KeyEvent.VK_CONTROL,KeyEvent.KEY_LOCATION_LEFT,"Left Ctrl"));
			keyMap.put("Left Window", new MacroKey(KeyEvent.VK_WINDOWS,KeyEvent.KEY_LOCATION_LEFT,"Left Window"));
			keyMap.put("Left Alt", new MacroKey(KeyEvent.VK_ALT,KeyEvent.KEY_LOCATION_LEFT,"Left Alt"));
			// Space, Context Menu, Enter and Backspace have no side, so they use
			// KEY_LOCATION_STANDARD.
			keyMap.put("Space", new MacroKey(KeyEvent.VK_SPACE,KeyEvent.KEY_LOCATION_STANDARD,"Space"));
			keyMap.put("Right Alt", new MacroKey(KeyEvent.VK_ALT,KeyEvent.KEY_LOCATION_RIGHT,"Right Alt"));
			keyMap.put("Right Window", new MacroKey(KeyEvent.VK_WINDOWS,KeyEvent.KEY_LOCATION_RIGHT,"Right Window"));
			keyMap.put("Context Menu", new MacroKey(KeyEvent.VK_CONTEXT_MENU,KeyEvent.KEY_LOCATION_STANDARD,"Context Menu"));
			keyMap.put("Right Ctrl", new MacroKey(KeyEvent.VK_CONTROL,KeyEvent.KEY_LOCATION_RIGHT,"Right Ctrl"));
			keyMap.put("Right Shift", new MacroKey(KeyEvent.VK_SHIFT,KeyEvent.KEY_LOCATION_RIGHT,"Right Shift"));
			// Enter has only this standard-location entry; no name in the table maps to a numpad
			// Enter.
			keyMap.put("Enter", new MacroKey(KeyEvent.VK_ENTER,KeyEvent.KEY_LOCATION_STANDARD,"Enter"));
			keyMap.put("Backspace", new MacroKey(KeyEvent.VK_BACK_SPACE,KeyEvent.KEY_LOCATION_STANDARD,"Backspace"));
			
			//Function
			keyMap.put("Print Screen", new MacroKey(KeyEvent.VK_PRINTSCREEN,KeyEvent.KEY_LOCATION_STANDARD,"Print Screen"));
			keyMap.put("Scroll Lock", new MacroKey(KeyEvent.VK_SCROLL_LOCK,KeyEvent.KEY_LOCATION_STANDARD,"Scroll Lock"));
			keyMap.put("Pause Break", new MacroKey(KeyEvent.VK_PAUSE,KeyEvent.KEY_LOCATION_STANDARD,"Pause Break"));
			keyMap.put("Insert", new MacroKey(KeyEvent.VK_INSERT,KeyEvent.KEY_LOCATION_STANDARD,"Insert"));
			keyMap.put("Home",new MacroKey(KeyEvent.VK_HOME,KeyEvent.KEY_LOCATION_STANDARD,"Home"));
			keyMap.put("PgUp",new MacroKey(KeyEvent.VK_PAGE_UP,KeyEvent.KEY_LOCATION_STANDARD,"PgUp"));
			keyMap.put("PgDn",new MacroKey(KeyEvent.VK_PAGE_DOWN,KeyEvent.KEY_LOCATION_STANDARD,"PgDn"));
			keyMap.put("Delete",new MacroKey(KeyEvent.VK_DELETE,KeyEvent.KEY_LOCATION_STANDARD,"Delete"));
			keyMap.put("End",new MacroKey(KeyEvent.VK_END,KeyEvent.KEY_LOCATION_STANDARD,"End"));
			keyMap.put("Left", new MacroKey(KeyEvent.VK_LEFT,KeyEvent.KEY_LOCATION_STANDARD,"Left"));
			keyMap.put("Right", new MacroKey(KeyEvent.VK_RIGHT,KeyEvent.KEY_LOCATION_STANDARD,"Right"));
			keyMap.put("Up", new MacroKey(KeyEvent.VK_UP,KeyEvent.KEY_LOCATION_STANDARD,"Up"));
			keyMap.put("Down", new MacroKey(KeyEvent.VK_DOWN,KeyEvent.KEY_LOCATION_STANDARD,"Down"));

			//NumPad (the sign keys here replace the standard entries of the same name)
			keyMap.put("Num Lock", new MacroKey(KeyEvent.VK_NUM_LOCK,KeyEvent.KEY_LOCATION_NUMPAD,"Num Lock"));
			// Runs after the sign entry of the same name, so keyMap.get("/") now returns a
			// VK_DIVIDE key at KEY_LOCATION_NUMPAD instead of the VK_SLASH key.
			keyMap.put("/", new MacroKey(KeyEvent.VK_DIVIDE,KeyEvent.KEY_LOCATION_NUMPAD,"/"));
			keyMap.put("*", new MacroKey(KeyEvent.VK_MULTIPLY,KeyEvent.KEY_LOCATION_NUMPAD,"*"));
			keyMap.put("-", new MacroKey(KeyEvent.VK_SUBTRACT,KeyEvent.KEY_LOCATION_NUMPAD,"-"));
			keyMap.put("+", new MacroKey(KeyEvent.VK_ADD,KeyEvent.KEY_LOCATION_NUMPAD,"+"));
			// "." ends up as VK_DECIMAL on the numpad; no name in keyMap is left pointing at
			// VK_PERIOD.
			keyMap.put(".", new MacroKey(KeyEvent.VK_DECIMAL,KeyEvent.KEY_LOCATION_NUMPAD,"."));
			
			// These names are longer than one character, so they have no charMap entry and appear
			// only in keyName_NumPad.
			keyMap.put("num0", new MacroKey(KeyEvent.VK_NUMPAD0,KeyEvent.KEY_LOCATION_NUMPAD,"num0"));
			keyMap.put("num1", new MacroKey(KeyEvent.VK_NUMPAD1,KeyEvent.KEY_LOCATION_NUMPAD,"num1"));
			keyMap.put("num2", new MacroKey(KeyEvent.VK_NUMPAD2,KeyEvent.KEY_LOCATION_NUMPAD,"num2"));
			keyMap.put("num3", new MacroKey(KeyEvent.VK_NUMPAD3,KeyEvent.KEY_LOCATION_NUMPAD,"num3"));
			keyMap.put("num4", new MacroKey(KeyEvent.VK_NUMPAD4,KeyEvent.KEY_LOCATION_NUMPAD,"num4"));
			keyMap.put("num5", new MacroKey(KeyEvent.VK_NUMPAD5,KeyEvent.KEY_LOCATION_NUMPAD,"num5"));
			keyMap.put("num6", new MacroKey(KeyEvent.VK_NUMPAD6,KeyEvent.KEY_LOCATION_NUMPAD,"num6"));
			keyMap.put("num7", new MacroKey(KeyEvent.VK_NUMPAD7,KeyEvent.KEY_LOCATION_NUMPAD,"num7"));
			keyMap.put("num8", new MacroKey(KeyEvent.VK_NUMPAD8,KeyEvent.KEY_LOCATION_NUMPAD,"num8"));
			keyMap.put("num9", new MacroKey(KeyEvent.VK_NUMPAD9,KeyEvent.KEY_LOCATION_NUMPAD,"num9"));
			// The KP_ names use the VK_KP_ arrow codes, distinct from the VK_LEFT, VK_RIGHT, VK_UP
			// and VK_DOWN codes that "Left", "Right", "Up" and "Down" use.
			keyMap.put("KP_UP", new MacroKey(KeyEvent.VK_KP_UP,KeyEvent.KEY_LOCATION_NUMPAD,"KP_UP"));
			keyMap.put("KP_DOWN", new MacroKey(KeyEvent.VK_KP_DOWN,KeyEvent.KEY_LOCATION_NUMPAD,"KP_DOWN"));
			keyMap.put("KP_LEFT", new MacroKey(KeyEvent.VK_KP_LEFT,KeyEvent.KEY_LOCATION_NUMPAD,"KP_LEFT"));
			keyMap.put("KP_RIGHT", new MacroKey(KeyEvent.VK_KP_RIGHT,KeyEvent.KEY_LOCATION_NUMPAD,"KP_RIGHT"));
		}
	}

}
