/*
 * Gives empty bodies to all three listener methods, so subclasses override only those they need.
 */
package com.weltarix.guiviewer.wm;

public abstract class WMEventAdapter implements WMEventListener {
    public void requestEventSentOut(WMEvent e) {}
    public void reportEventReceived(WMEvent e) {}
    public void exitEventRaised(WMEvent e) {}
}
