/*
 * Encodes window requests and decodes window replies over big-endian data streams. Each request is
 * written as a short type code, a short total byte length and then its payload, and is flushed at
 * once. A reply is read by calling readRep_MessageType and readRep_MessageSize, then the body
 * reader for that type. The class holds no locks itself; WMFrame serializes writes by
 * synchronizing on the instance. Debug tracing goes to stderr.
 */
package com.weltarix.guiviewer.wm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WMProto
{
	/**
	 * These request codes go out as the leading short; readRep_MessageType returns the reply codes
	 * below.
	 */
	public static final int REQ_WIN_INF        = 1;
	public static final int REQ_WIN_MOVE       = 2;
	public static final int REQ_WIN_RESIZE     = 3;
	public static final int REQ_WIN_DESTROY    = 4;
	public static final int REQ_WIN_SHOW       = 5;
	public static final int REQ_WIN_HIDE       = 6;
	public static final int REQ_WIN_FOCUS      = 7;
	
	public static final int REP_WIN_CREATE     = 61;
	public static final int REP_WIN_CONFIGURE  = 62;
	public static final int REP_WIN_DESTROY    = 63;
	public static final int REP_WIN_SHOW       = 64;
	public static final int REP_WIN_HIDE 		 = 65;
	public static final int REP_WIN_FOCUS 		= 66;
	public static final int REP_WIN_ICONIFY 		= 67;
	public static final int REP_WIN_NAME 		= 68;
	
	
	/**
	 * Static and mutable, so it switches tracing for every instance at once.
	 */
	public static boolean DEBUG = true;
	
	DataInputStream is;
	DataOutputStream os;
	
	/**
	 * Null unless it is set explicitly, as in ____main.
	 */
	Integer lockobj;
	
	public WMProto(InputStream is, OutputStream os)
	{
		this.is = new DataInputStream(is);
		this.os = new DataOutputStream(os);
	}
	
//==========
	public void writeReq_WinInf() throws IOException 
	{
		println("\nclient > send REQ_WIN_INF");

		os.writeShort(REQ_WIN_INF);
		// A length of 4 covers just the two header shorts.
		os.writeShort(4);
		os.flush();
	}

	public void writeReq_WinMove(int id, int x, int y) throws IOException 
	{
		println(String.format("\nclient > send REQ_WIN_MOVE: id %d, x %d, y %d", id, x, y));

		os.writeShort(REQ_WIN_MOVE);
		// 12 is 2+2 for the header, 4 for the ID and 2+2 for the coordinates. writeShort keeps
		// only the low 16 bits, so values outside -32768..32767 wrap.
		os.writeShort(12);
		os.writeInt(id);
		os.writeShort(x);
		os.writeShort(y);
		os.flush();
	}

	public void writeReq_WinResize(int id, int width, int height) throws IOException 
	{
		println(String.format("\nclient > send REQ_WIN_RESIZE: id %d, w %d, h % d", id, width, height));

		os.writeShort(REQ_WIN_RESIZE);
		os.writeShort(12);
		os.writeInt(id);
		os.writeShort(width);
		os.writeShort(height);
		os.flush();
	}

	public void writeReq_WinDestroy(int id) throws IOException 
	{
		println(String.format("\nclient > send REQ_WIN_DESTROY: id %d", id));

		os.writeShort(REQ_WIN_DESTROY);
		// 8 is the 4-byte header plus the 4-byte ID.
		os.writeShort(8);
		os.writeInt(id);
		os.flush();
	}
	
	public void writeReq_WinShow(int id) throws IOException {
		println(String.format("\nclient > send REQ_WIN_SHOW: id %d", id));
		
		os.writeShort(REQ_WIN_SHOW);
		os.writeShort(8);
		os.writeInt(id);
		os.flush();
	}
	
	public void writeReq_WinHide(int id) throws IOException {
		println(String.format("\nclient > send REQ_WIN_HIDE: id %d", id));
		
		os.writeShort(REQ_WIN_HIDE);
		os.writeShort(8);
		os.writeInt(id);
		os.flush();
	}
	
	public void writeReq_WinFocus(int id) throws IOException {
		println(String.format("\nclient > send REQ_WIN_FOCUS: id %d", id));
		
		os.writeShort(REQ_WIN_FOCUS);
		os.writeShort(8);
		os.writeInt(id);
		os.flush();
	}
	
//==========	
	public int readRep_MessageType() throws IOException
	{
		return readRep_Short();
	}
	
	public int readRep_MessageSize() throws IOException
	{
		return readRep_Short();
	}
	
	/**
	 * The body is read in a fixed order: an int ID, nine signed shorts, two unsigned length
	 * shorts, the title bytes and then the icon bytes. That makes 26 bytes before the variable
	 * parts.
	 */
	public WndInformation readRep_WinCreate() throws IOException
	{
		WndInformation winInfo = new WndInformation();
		
		println("wndId:       " + (winInfo.wndId = is.readInt()));
		println("posX:        " + (winInfo.posX = is.readShort()));
		println("posY:        " + (winInfo.posY = is.readShort()));
		println("baseWidth:   " + (winInfo.baseWidth = is.readShort()));
		println("baseHeight:  " + (winInfo.baseHeight = is.readShort()));
		println("minWidth:    " + (winInfo.minWidth = is.readShort()));
		println("minHeight:   " + (winInfo.minHeight = is.readShort()));
		println("maxWidth:    " + (winInfo.maxWidth = is.readShort()));
		println("maxHeight:   " + (winInfo.maxHeight = is.readShort()));
		println("decorateFlag:" + (winInfo.decorateFlag = is.readShort()));
		
		// Lengths are read unsigned, so each can be up to 65535.
		int titleLength = is.readUnsignedShort();
		int iconLength = is.readUnsignedShort();
		
		println("titleLength: " + titleLength);
		println("titleName:   " + (winInfo.titleName = readRep_String(titleLength)));
		
		if(DEBUG) 
			System.err.println("iconLength: " + iconLength);
		
		// The icon is built only when bytes were sent; otherwise iconImage stays at its default.
		if(iconLength > 0)
		{
			byte[] imgData = new byte[iconLength];  
			readRepFully(imgData);

			//reverse the byte order of each 4-byte pixel
			for (int i = 0; i + 3 < imgData.length; i += 4)
			{
				byte b = imgData[i+0]; 
				imgData[i+0] = imgData[i+3]; 
				imgData[i+3] = b;
				
				byte g = imgData[i+1]; 
				imgData[i+1] = imgData[i+2]; 
				imgData[i+2] = g;
			}
			
			winInfo.iconImage = WndIcon.read_rgb_icon(imgData);			
		}
		
		return winInfo; 
	}
	
	/**
	 * The body is 12 bytes: an int ID followed by four signed shorts.
	 */
	public WndConfigure readRep_WinConfigure() throws IOException
	{
		WndConfigure winConfig = new WndConfigure();
		println("wndId: " + (winConfig.wndId = is.readInt()));
		println("posX:  " + (winConfig.posX = is.readShort()));
		println("posY:  " + (winConfig.posY = is.readShort()));
		println("width: " + (winConfig.width = is.readShort()));
		println("height:" + (winConfig.height = is.readShort()));
		return winConfig; 
	}
	
	//-----------------------------
	public int readRep() throws IOException
	{
		// Returns -1 at end of stream. The array forms below may return fewer bytes than
		// requested, unlike the readRepFully methods, which block or throw EOFException.
		return is.read(); 
	}
	
	public int readRep(byte[] b) throws IOException
	{
		return is.read(b); 
	}
	
	public int readRep(byte[] b, int off, int len) throws IOException
	{
		return is.read(b, off, len); 
	}
	
	public void readRepFully(byte[] b) throws IOException
	{
		is.readFully(b);   
	}
	
	public void readRepFully(byte[] b, int off, int len) throws IOException
	{
		is.readFully(b, off, len);   
	}

	public byte readRep_Byte() throws IOException
	{
		return is.readByte();
	}
	
	public int readRep_Short() throws IOException
	{
		return is.readShort();
	}
	
	public int readRep_Int() throws IOException
	{
		return is.readInt();
	}
	
	public String readRep_String(int length) throws IOException
	{
		// A zero length yields null rather than an empty string, so callers of readRep_WinCreate
		// can see a null title.
		if (length == 0)
			return null; 
		
		byte[] byteString = new byte[length]; 
		readRepFully(byteString); 
		return new String(byteString, "UTF-8"); 
	}

	public void println(Object msg) 
	{
		if (DEBUG)
			System.err.println(msg);
	}
	
	Integer getLockObj() 
	{
		return this.lockobj; 
	}
	
	/**
	 * Runs two threads that contend forever for the same Integer monitor. Thread 1 holds it for
	 * about 10 s per pass (100 × 100 ms) and thread 2 for about 20 ms. The streams are null and
	 * only lockobj is used, and since neither loop ends, the joins never return.
	 */
	public static void ____main(String[] args) { 
	
		final WMProto proto = new WMProto(null, null){{lockobj = new Integer(1);}};
	
		Thread t1 = new Thread() { public void run() { 
			while (true) {
				synchronized (proto.getLockObj()) {
					for (int i = 0; i < 100; i++) {
						System.err.println("in thread-1, ... ... "); 
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} // for
				} // synchronized
			} // while
		} // run
		}; // t1
		
		Thread t2 = new Thread() { public void run() {
			while (true) {
				synchronized (proto.lockobj) {
					for (int i = 0; i < 10; i++) {
						System.err.println("in thread-2, ... ... "); 
						try {
							Thread.sleep(2);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} // for
				} // synchronized.
			} // while 
		}}; // t2
		
		//---------------------
		t1.start(); 
		t2.start();
		
		try {
			t2.join();
			t1.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
	} 
}
