/*
 * Callbacks for window events: requests sent out, reports received, and exit.
 */
package com.weltarix.guiviewer.wm;

import java.util.EventListener;

public interface WMEventListener extends EventListener {
    public void requestEventSentOut(WMEvent e);
    public void reportEventReceived(WMEvent e);
    
    public void exitEventRaised(WMEvent e);
}
