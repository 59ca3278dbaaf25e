/*
 * Runs PlayerServer on its own thread; if run throws, the server is closed and the stack trace
 * printed.
 */
package com.weltarix.guiplayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LocalServer extends PlayerServer implements Runnable {
	public LocalServer(String filename, InputStream in_stream, OutputStream out_stream) throws IOException{
		super(filename, in_stream, out_stream);
	}	
	
    public void run(){
		try {
			super.run();
		} catch (Exception e) {
			super.close();
			e.printStackTrace();
		}
    }
}
