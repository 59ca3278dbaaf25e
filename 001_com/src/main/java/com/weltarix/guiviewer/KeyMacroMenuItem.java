/*
 * Menu item that carries, besides its label, a type code (TYPE_KEYSEQ or TYPE_KEYMACRO) and the
 * list of key events it holds.
 */
package com.weltarix.guiviewer;

import java.awt.MenuItem;
import java.util.ArrayList;

class KeyMacroMenuItem extends MenuItem {
    static final int TYPE_KEYSEQ = 1;
    static final int TYPE_KEYMACRO = 2;
    int type;// 用于区分关键字 和 键盘组合
    ArrayList<MacroKeyEvent> keyseq;

    public KeyMacroMenuItem(String label, int type, ArrayList<MacroKeyEvent> keyseq) {
        super(label);
        this.type = type;
        this.keyseq = keyseq;
    }
}
