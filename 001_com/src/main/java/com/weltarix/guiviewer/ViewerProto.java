/*
 * Extends the RFB protocol with three additions: a line-based proxy handshake, an extended
 * ClientInit made of tagged items, and key tracking that drops too-fast repeats and can release
 * keys still held. setupProxy must run before writeClientInit, because it stores the login id and
 * name for slave modes, and any file name from the proxy, on the viewer, and writeClientInit then
 * sends them. Key events pass through pressKey and releaseKey. These keep the downKeysym and
 * keysymStamp maps up to date, and checkRepeatInterval, releaseModifiers and releaseAllKeys rely
 * on those maps. Each key event is built in eventBuf and sent on its own with writeEventBuffer.
 */
package com.weltarix.guiviewer;

import com.weltarix.guilib.RfbProto;
import com.weltarix.guilib.util.BytesConverter;
import com.weltarix.guilib.util.KeyConverter;
import com.weltarix.guilib.util.Utility;

import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.HashMap;

public class ViewerProto extends RfbProto{     
    /**
     * Wraps the socket input in a 16 KB buffered DataInputStream before handing it to the
     * superclass. The two key maps start with capacity 20 and grow as more keysyms are seen.
     */
    public ViewerProto(Socket socket, GuiViewer viewer) throws IOException {
        this.viewer = viewer;
        modifiers = 0;
        InputStream i = socket.getInputStream();
        OutputStream o = socket.getOutputStream();
        Initialize(new DataInputStream(new BufferedInputStream(i, 16384)), o);
        downKeysym = new HashMap<Integer, Boolean>(20);
        keysymStamp = new HashMap<Integer, Long>(20);
    }
    
    /**
     * Sets the repeat interval in milliseconds, because checkRepeatInterval compares it with a
     * difference of currentTimeMillis values. At the default of 0, every repeated press passes.
     */
    void setRepeatInterval(int interval) {
        repeatInterval = interval;
    }
    
    /**
     * Each proxy reply is one line read with Utility.readLine. A null reply means the peer closed
     * the connection, and every failure throws an Exception whose message names the step that
     * failed.
     */
    void setupProxy(String mode, String sid, String pwd) throws Exception {
        InputStream pis = getIs();
        OutputStreamWriter pos = new OutputStreamWriter(getOs());
        
        String str = Utility.readLine(pis);
        if(null == str) throw new Exception("Proxy Failure: Disconnected without hello message");
        if(!str.equals("GUI-PROXY 1.0")) throw new Exception("Proxy Failure: Incorrect type/version");
        
        // The id and token go out on a single line ending in a newline, and the proxy must answer
        // exactly "OK".
        String msg = String.format("ID %s TOKEN %s\n", sid, pwd);
        pos.write(msg);
        pos.flush();
        
        str = Utility.readLine(pis);
        if(null == str) throw new Exception("Proxy Failure: Disconnected after sending sid/token");
        if(!str.equals("OK")) throw new Exception("Proxy Failure: " + str);
        
        if (GuiViewer.isSlave(mode)){
            pos.write("GET_LOGIN_INFO\n");
            pos.flush();
            String result = Utility.readLine(pis);
            if(null == result) throw new Exception("Proxy Failure: Disconnected after sending GET_LOGIN_INFO");
            // The reply must have exactly two colon-separated fields. For example, "42: operator"
            // gives the id "42" and the name "operator". A name that itself contains ':' gives
            // more than two fields and throws.
            String[] re = result.split(":");
            
            if (re.length != 2){
                throw new Exception("setupProxy GET_LOGIN_INFO ret : " + result);
            }
            else{
                viewer.slaveLoginId = re[0].trim();
                viewer.slaveLoginName = re[1].trim();
            }
        }
        
        
        // Modes client and dm, and slave modes with input enabled, send START. Modes monitor and
        // slave without input send MONITOR. Any other mode throws before any command is written.
        if(mode.equals("client") || mode.equals("dm") || (GuiViewer.isSlave(mode) && GuiViewer.isSlaveInputEnabled(mode))) {
            pos.write("START\n");
        } else if(mode.equals("monitor") || (GuiViewer.isSlave(mode) && !GuiViewer.isSlaveInputEnabled(mode))) {
            pos.write("MONITOR\n");
        } else {
            throw new Exception("Unknown mode: " + mode);
        }
        pos.flush();
        
        str = Utility.readLine(pis);
        if(null == str) throw new Exception("Proxy Failure: Disconnected after sending action command");
        // Only the FILENAME check ignores case. For example, "ok filename=a.rec" stores "a.rec",
        // the text after the first '='. Any other reply is accepted only if it starts with an
        // uppercase "OK".
        if(str.toUpperCase().startsWith("OK FILENAME")) {
            int pos1 = str.indexOf('=');
            if(pos1 > 0) viewer.srfbfile = str.substring(pos1 + 1);
        } else if(!str.startsWith("OK")) {
            throw new Exception("Proxy failure: " + str);
        }
    }
    
    /**
     * Tag values written as the id of each extension item in the extended ClientInit.
     */
    public static final int CLIENTINIT_FILENAME = 1;
    public static final int CLIENTINIT_XRDPVNC = 2;
    public static final int CLIENTINIT_SID = 3;
    public static final int CLIENTINIT_IDLETIMEOUT = 4;
    public static final int CLIENTINIT_DUALAUTH_ROLE = 5;
    public static final int CLIENTINIT_DUALAUTH_LOGIN = 6;

    /**
     * Writes one item as a 2-byte id, then a 2-byte length, then the payload, using the byte order
     * of BytesConverter. The length is cast to short, so callers pass buf.length.
     */
    void writeClientInit_ExtItem(int id, int len, byte[] buf) throws IOException {
        getOs().write(BytesConverter.short_2_bytes((short)id));
        getOs().write(BytesConverter.short_2_bytes((short)len));
        getOs().write(buf);
    }
    

    @Override
    public void writeClientInit(boolean sharedFlag) throws IOException {
        // The plain ClientInit is sent only when there is no file name, no sid and no positive
        // idle timeout. Otherwise the extended form is sent.
        if(null == viewer.srfbfile && null == viewer.sid && viewer.idleTimeout <= 0) {
            super.writeClientInit(sharedFlag);
        } else {
            // The count byte is written before the items, so each of the five conditions here must
            // match one of the blocks below. For example, a slave mode with only a sid set counts
            // the sid, role and login items, giving 3.
            int itemCount = 0;
            if(null != viewer.srfbfile) ++itemCount;
            if(null != viewer.sid) ++itemCount;
            if(viewer.idleTimeout > 0) ++itemCount;
            if(viewer.mode.equals("dm") || GuiViewer.isSlave(viewer.mode)) ++itemCount;
            if (GuiViewer.isSlave(viewer.mode)) ++itemCount;
            
            // The first byte sets the high bit 0x80 and puts the shared flag in bit 0, giving 0x81
            // when sharing. The flag comes from viewer.options, not from the sharedFlag parameter.
            getOs().write(0x80 + (viewer.options.shareDesktop ? 1 : 0));
            getOs().write(itemCount);
            
            if(null != viewer.srfbfile) {
                byte buf[] = viewer.srfbfile.getBytes();
                writeClientInit_ExtItem(CLIENTINIT_FILENAME, buf.length, buf);
            }
            
            if(null != viewer.sid) {
                byte buf[] = viewer.sid.getBytes();
                writeClientInit_ExtItem(CLIENTINIT_SID, buf.length, buf);
            }
            
            if(viewer.idleTimeout > 0) {
                byte[] buf = BytesConverter.int_2_bytes(viewer.idleTimeout);
                writeClientInit_ExtItem(CLIENTINIT_IDLETIMEOUT, buf.length, buf);
            }
            
            // The role payload is two bytes. The first is 2 for slave modes and 1 for dm; the
            // second is described by the comments below.
            if(viewer.mode.equals("dm") || GuiViewer.isSlave(viewer.mode)) {
                byte[] buf = new byte[2];
                buf[0] = (byte)(GuiViewer.isSlave(viewer.mode) ? 2 : 1);
                if(viewer.mode.equals("dm")) {
                    buf[1] = 1; // do not sleep
                } else { // slave
                    if(GuiViewer.isSlaveInputEnabled(viewer.mode)) {
                        buf[1] = 2; // input rights
                    } else {
                        buf[1] = 1; // do not sleep
                    }
                }
                writeClientInit_ExtItem(CLIENTINIT_DUALAUTH_ROLE, 2, buf);
            }
            
            // dualauth_login
            if (GuiViewer.isSlave(viewer.mode)){
                // The payload holds the id and then the name, each as a 2-byte length followed by
                // UTF-8 bytes. Both values must already be set, which setupProxy does for slave
                // modes.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = viewer.slaveLoginId.getBytes("UTF-8");
                bos.write(BytesConverter.short_2_bytes((short) buf.length));
                bos.write(buf);
                
                buf = viewer.slaveLoginName.getBytes("UTF-8");
                bos.write(BytesConverter.short_2_bytes((short) buf.length));
                bos.write(buf);
                
                buf = bos.toByteArray();
                System.err.println("loginName : " + viewer.slaveLoginName);
                writeClientInit_ExtItem(CLIENTINIT_DUALAUTH_LOGIN, buf.length, buf);
            }
            
            getOs().flush();
        }
    }
    
    /**
     * After the superclass builds the pointer event, the buffer is flushed at once only when
     * eventSleep is positive and modifiers is above zero. The thread then pauses only while a
     * button is held. Errors are printed, not rethrown.
     */
    @Override
    protected void writePointerEvent(int x, int y) {
        super.writePointerEvent(x, y);
        if(viewer.eventSleep > 0 && modifiers > 0) {
            try {
                getOs().write(eventBuf, 0, eventBufLen);
                getOs().flush();
                eventBufLen = 0;
                if(getPointerMask() != 0) Thread.sleep(viewer.eventSleep);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Events whose keysym is 0xFFFFFF are ignored. Any event that is not KEY_PRESSED, KEY_TYPED
     * included, is treated as a release.
     */
    @Override
    public void writeKeyEvent(KeyEvent ev) throws IOException {
        int keysym = KeyConverter.getKeySym(ev);
        
        if(keysym != 0xFFFFFF) {
            if (ev.getID() == KeyEvent.KEY_PRESSED) {
                pressKey(keysym);
            } else {
                releaseKey(keysym);
            }
        }
        
    }
    

    /**
     * While keysym 0xFFE3 or 0xFFE4 (ctrl) is down, a keysym from 65 to 90 moves up by 32; for
     * example, 67 becomes 99. The press is sent only if checkRepeatInterval allows it, and the key
     * is marked down after it is sent.
     */
    void pressKey(int keysym) throws IOException {
        // horrible hack: with ctrl held, (keysym) --> (keysym+0x20)
        if(65 <= keysym && keysym <= 90 && (isDownKeysym(0xFFE3) || isDownKeysym(0xFFE4)))
            keysym = keysym + 32;
        
        if (checkRepeatInterval(keysym) ){
            // Resets the buffer so that it carries only this one key event when sent.
            eventBufLen = 0;
            
            writeKeyEvent(keysym, true);
            
            writeEventBuffer();
            
            putKeysym(keysym, true);
        }
    }
    
    /**
     * Applies the same ctrl mapping as pressKey, so a release matches the keysym that was
     * recorded. A key not recorded as down sends nothing, so duplicate releases are dropped.
     */
    void releaseKey(int keysym) throws IOException {
        // horrible hack: with ctrl held, (keysym) --> (keysym+0x20)
        if(65 <= keysym && keysym <= 90 && (isDownKeysym(0xFFE3) || isDownKeysym(0xFFE4)))
            keysym = keysym + 32;
        
        if (isDownKeysym(keysym)) {
            eventBufLen = 0;
            writeKeyEvent(keysym, false);
            
            writeEventBuffer();
            putKeysym(keysym, false);
        }
    }
    
    /**
     * Sends a release for each listed keysym that is recorded as down. releaseKey skips the ones
     * that are up.
     */
    void releaseModifiers() throws IOException {
        releaseKey(0xFFE3);
        releaseKey(0xFFE4);
        releaseKey(0xFFE1);
        releaseKey(0xFFE2);
        releaseKey(0xFFE9);
        releaseKey(0xFFEA);
        releaseKey(0xFFE7);
        releaseKey(0xFFE8);
        releaseKey(0xFFEB);
        releaseKey(0xFFEC);
    }
    
    /**
     * releaseKey only calls put for keys already in the map, so iterating the key set while
     * releasing adds no entries. Released keys stay in the map with the value false.
     */
    void releaseAllKeys() throws IOException {
        for (Integer k : downKeysym.keySet()) {
            releaseKey(k.intValue());
        }
    }


    /**
     * The superclass appends the key event to eventBuf, and the callers then send it with
     * writeEventBuffer.
     */
    @Override
    protected void writeKeyEvent(int keysym, boolean isDown) {
        super.writeKeyEvent(keysym, isDown);
    }
    
    void writeModifierKeyEvents(int newModifiers) {
        
    }
    
    /**
     * Sends eventBuf up to eventBufLen without resetting the length, so callers clear it before
     * building an event.
     */
    void writeEventBuffer() throws IOException {
        getOs().write(eventBuf, 0, eventBufLen);
        getOs().flush();
    }
    
    
    boolean isStatusKey(int keysym) {
        return (keysym == 0xFFE7 || keysym == 0xFFE8) // left/right option
                || (keysym == 0xFFE3 || keysym == 0xFFE4) // left/right ctrl
                || (keysym == 0xFFE9 || keysym == 0xFFEA) // left/right alt
                ;
        
        
    }
    
    /**
     * A keysym that has never been seen counts as up.
     */
    boolean isDownKeysym(int keysym) {
        return (downKeysym.containsKey(keysym)) ? downKeysym.get(keysym) : false;
    }
    
    /**
     * Records the key's state and updates its timestamp, except for 0xFFFFFF.
     */
    void putKeysym(int keysym, boolean isDown) {
        if (keysym == 0xFFFFFF) return;
        downKeysym.put(keysym, isDown);
        putKeysymStamp(keysym, isDown);
    }
    
    /**
     * A press stores the current time and a release stores 0.
     */
    void putKeysymStamp(int keysym, boolean isDown) {
        if (isDown){
            keysymStamp.put(keysym, System.currentTimeMillis());
        }
        else{
            keysymStamp.put(keysym, 0L);
        }
    }
    
    /**
     * Refuses a press only when the key is already down and was last accepted less than
     * repeatInterval ago. For example, with an interval of 100, a stamp of 1000 and a new press at
     * 1050, it returns false. At 1100 it returns true, and pressKey restamps the key, so held keys
     * pass at most once per interval.
     */
    boolean checkRepeatInterval(int keysym){
        if (isDownKeysym(keysym) && keysymStamp.containsKey(keysym)){
            long stamp = keysymStamp.get(keysym);
            if ((System.currentTimeMillis() - stamp) >= repeatInterval)
                return true;
            else
                return false;
        }
        else
            return true;
    }
    

    GuiViewer viewer;
    int modifiers = 0;
    /**
     * Maps each keysym to whether the last event sent for it was a press. Entries are never
     * removed.
     */
    HashMap<Integer, Boolean> downKeysym = null;
    int repeatInterval = 0;
    /**
     * Time of the last accepted press for each keysym, or 0 after a release.
     */
    HashMap<Integer, Long> keysymStamp = null;
    
    
    /**
     * Sends a four-byte message: type byte 101, two zero bytes, then the command. The log treats 1
     * as pause and 2 as continue.
     */
    public void writeSlaveCmd(byte type) throws IOException {
        if (type == 2)
            System.out.println("Client Send Cmd Continue");
        else if (type == 1)
            System.out.println("Client Send Cmd Pause");
        
        byte [] arr = new byte[4];
        arr[0] = 101;
        arr[1] = 0;
        arr[2] = 0;
        arr[3] = type;
        getOs().write(arr);
        getOs().flush();
    }
}
