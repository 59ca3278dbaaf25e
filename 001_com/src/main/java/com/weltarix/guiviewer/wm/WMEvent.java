/*
 * An event object for window management carrying a kind id (request, report or exit), a code and
 * untyped data. Request codes run from 1 to 7 and report codes from 61 to 68. The static helpers
 * check codes and turn them into text, which paramString and toString use for logging.
 */
package com.weltarix.guiviewer.wm;

import java.util.EventObject;

public class WMEvent extends EventObject {
    /**
     * Values for id, the kind of event.
     */
    public static final int REQUEST_EVENT = 1;
    public static final int REPORT_EVENT = 2;
    public static final int EXIT_EVENT = 3;
    
    /**
     * Request codes. Report codes start at 61, so the two ranges never overlap.
     */
    public static final int REQ_WIN_INF = 1;
    public static final int REQ_WIN_MOVE = 2;
    public static final int REQ_WIN_RESIZE = 3;
    public static final int REQ_WIN_DESTROY = 4;
    public static final int REQ_WIN_SHOW = 5;
    public static final int REQ_WIN_HIDE = 6;
    public static final int REQ_WIN_FOCUS = 7;
    
    //REP: report
    public static final int REP_WIN_CREATE = 61;
    public static final int REP_WIN_CONFIGURE = 62;
    public static final int REP_WIN_DESTROY = 63;
    public static final int REP_WIN_SHOW = 64;
    public static final int REP_WIN_HIDE = 65;
    public static final int REP_WIN_FOCUS = 66;
    public static final int REP_WIN_ICONIFY = 67;
    public static final int REP_WIN_NAME = 68;
    
    /**
     * Constructs a <code>WMEvent</code> object with the specified source
     * object and type.
     * 
     * @param source the object where the event originated
     *
     * @exception IllegalArgumentException if source is null
     */
    public WMEvent(Object source, int id, int code, Object data) {
        super(source);
        
        this.id = id;
        this.code = code;
        this.data = data;
    }
    
    /**
     * id, code and data are package-visible and can be changed with setters after construction.
     */
    int id;
    
    public int getID() {
        return id;
    }
    
    public void setID(int id) {
        this.id = id;
    }
    
    int code;
    
    public int getCode() {
        return code;
    }
    
    public void setCode(int code) {
        this.code = code;
    }
    
    /**
     * Untyped payload that the receiver must cast.
     */
    Object data;
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
    
    /**
     * Maps each defined code to itself and any other value to 0, which is not a defined code. For
     * example, 5 gives 5 and 8 gives 0.
     */
    public static int trans2EventCode(int requestCode) {
        int code = 0;
        switch(requestCode) {
        case WMEvent.REQ_WIN_INF:
            code = WMEvent.REQ_WIN_INF;
            break;
        case WMEvent.REQ_WIN_MOVE:
            code = WMEvent.REQ_WIN_MOVE;
            break;
        case WMEvent.REQ_WIN_RESIZE:
            code = WMEvent.REQ_WIN_RESIZE;
            break;
        case WMEvent.REQ_WIN_DESTROY:
            code = WMEvent.REQ_WIN_DESTROY;
            break;
        case WMEvent.REQ_WIN_SHOW:
            code = WMEvent.REQ_WIN_SHOW;
            break;
        case WMEvent.REQ_WIN_HIDE:
            code = WMEvent.REQ_WIN_HIDE;
            break;
        case WMEvent.REQ_WIN_FOCUS:
            code = WMEvent.REQ_WIN_FOCUS;
            break;
        case WMEvent.REP_WIN_CREATE:
            code = WMEvent.REP_WIN_CREATE;
            break;
        case WMEvent.REP_WIN_CONFIGURE:
            code = WMEvent.REP_WIN_CONFIGURE;
            break;
        case WMEvent.REP_WIN_DESTROY:
            code = WMEvent.REP_WIN_DESTROY;
            break;
        case WMEvent.REP_WIN_SHOW:
            code = WMEvent.REP_WIN_SHOW;
            break;
        case WMEvent.REP_WIN_HIDE:
            code = WMEvent.REP_WIN_HIDE;
            break;
        case WMEvent.REP_WIN_FOCUS:
            code = WMEvent.REP_WIN_FOCUS;
            break;
        case WMEvent.REP_WIN_ICONIFY:
            code = WMEvent.REP_WIN_ICONIFY;
            break;
        case WMEvent.REP_WIN_NAME:
            code = WMEvent.REP_WIN_NAME;
            break;
        default:
            break;
        }
        return code;
    }
    
    /**
     * Returns the constant's name, for example "REP_WIN_CONFIGURE" for 62, or "unknown code" for
     * anything else.
     */
    public static String getCodeText(int code) {
        String eventStr;
        switch (code) {
        case REQ_WIN_INF:
            eventStr = "REQ_WIN_INF";
            break;
        case REQ_WIN_MOVE:
            eventStr = "REQ_WIN_MOVE";
            break;
        case REQ_WIN_RESIZE:
            eventStr = "REQ_WIN_RESIZE";
            break;
        case REQ_WIN_DESTROY:
            eventStr = "REQ_WIN_DESTROY";
            break;
            
        case REQ_WIN_SHOW:
            eventStr = "REQ_WIN_SHOW";
            break;
        case REQ_WIN_HIDE:
            eventStr = "REQ_WIN_HIDE";
            break;
        case REQ_WIN_FOCUS:
            eventStr = "REQ_WIN_FOCUS";
            break;
        case REP_WIN_CREATE:
            eventStr = "REP_WIN_CREATE";
            break;
        case REP_WIN_CONFIGURE:
            eventStr = "REP_WIN_CONFIGURE";
            break;
        case REP_WIN_DESTROY:
            eventStr = "REP_WIN_DESTROY";
            break;
        case REP_WIN_SHOW:
            eventStr = "REP_WIN_SHOW";
            break;
            
        case REP_WIN_HIDE:
            eventStr = "REP_WIN_HIDE";
            break;
        case REP_WIN_FOCUS:
            eventStr = "REP_WIN_FOCUS";
            break;
        case REP_WIN_ICONIFY:
            eventStr = "REP_WIN_ICONIFY";
            break;
        case REP_WIN_NAME:
            eventStr = "REP_WIN_NAME";
            break;
        default:
            eventStr = "unknown code";
        }
        return eventStr;
    }
    

    /**
     * Returns a parameter string identifying this event.
     * This method is useful for event-logging and for debugging.
     *
     * @return a string identifying the event and its attributes
     */
    public String paramString() {
        // An exit event returns only "EXIT_EVENT". Other kinds add the code and its text; for
        // example, id 2 with code 64 gives "REPORT_EVENT,eventCode=64,eventText=REP_WIN_SHOW".
        StringBuffer result = new StringBuffer(100);
        
        switch (id) {
        case REQUEST_EVENT:
            result.append("REQUEST_EVENT");
            break;
        case REPORT_EVENT:
            result.append("REPORT_EVENT");
            break;
        case EXIT_EVENT:
            result.append("EXIT_EVENT");
            return result.toString();
        default:
            result.append("unknown type");
        }
        
        result.append(",eventCode=").append(code);
        result.append(",eventText=").append(getCodeText(code));
        
        return result.toString();
    }

    /**
     * Returns the parameter string of this event.
     * This method is useful for event-logging and for debugging.
     *
     * @return a string identifying the event and its associated state
     */
    @Override
    public String toString() {
        // Combines the class name, the bracketed parameters and the source's string.
        return getClass().getName() + "[" + paramString() +"] on " + source;
    }
}
