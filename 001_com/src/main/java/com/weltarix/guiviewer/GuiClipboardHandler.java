/*
 * Contract for setting, reading and clearing a stored text selection.
 */
package com.weltarix.guiviewer;

public interface GuiClipboardHandler {
    public void setSelection(String selection);

    public String getSelection();

    public void clearSelection();
}
