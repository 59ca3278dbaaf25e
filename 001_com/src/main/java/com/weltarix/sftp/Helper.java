/*
 * Static helpers for the SFTP wire form, in which a string is a 4-byte length followed by its
 * bytes, plus a debug dump of messages to a log file. readString and readHandle consume bytes from
 * a ByteBuffer and advance its position. putString appends in the same length-prefixed form, but
 * only when the whole string fits.
 */
package com.weltarix.sftp;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public class Helper {
	/**
	 * Reads a 4-byte length, then decodes that many bytes straight from the backing array starting
	 * at the current position, and moves the position past them. The buffer must be array-backed,
	 * and a null charSet decodes with the platform default. Length 0 returns the empty string
	 * without touching the array.
	 */
	public static String readString(ByteBuffer bf,String charSet) throws UnsupportedEncodingException {
		String str = null;
		
        int len = bf.getInt();  
        if( len == 0 ) {
            return "";
        }
 
        int pos = bf.position();
        if(charSet == null)
        	str = new String(bf.array(), pos, len);
        else
        	str = new String(bf.array(), pos, len, charSet);   
        bf.position(pos + len);
		
		return str;
	}
	
	/**
	 * Reads a length-prefixed handle and returns its int value only when the length is 4; any
	 * other length gives -1.
	 */
	public static int readHandle(ByteBuffer bf) {
		int len = bf.getInt();  
        if( len != 4 ) {
            return -1;
        }
        else{
        	return bf.getInt();
        }
       
	}
	
	/**
	 * Passes a null charset, so decoding uses the platform default.
	 */
	public static String readString(ByteBuffer bf){
		String str = null;
		try {
			str = readString(bf,null);
		} catch (UnsupportedEncodingException e) {
		
		}
		return str;
	}
	
	/**
	 * Writes the 4-byte length and the default-encoded bytes only if len + 4 bytes remain;
	 * otherwise writes nothing and returns false. For example, "abc" needs 7 bytes.
	 */
	public static boolean putString(ByteBuffer bf, String data){
		byte[] b = null;

			 b = data.getBytes();

			 int len = b.length;
			 if(bf.remaining() >= (len + 4)){
		        bf.putInt(len);
		        if ( len != 0 )
		            bf.put( b );
		        return true;
			 }else
				 return false;
		
	}
	
	public static boolean putString(ByteBuffer bf, String data , String charSet){

		if(charSet == null)
			return putString(bf, data );
		else{
			// Charset.forName throws for an unknown or unsupported charset name.
			Charset cs = Charset.forName(charSet);
			// copy only the encoded bytes, not the whole backing array
			ByteBuffer encoded = cs.encode(data);
			byte[] b = new byte[encoded.remaining()];
			encoded.get(b);
			 int len = b.length;
			 if(bf.remaining() >= (len + 4)){
		        bf.putInt(len);
		        if ( len != 0 )
		            bf.put( b );
		        return true;
			 }else
				 return false;
			
		}

	}
	
	/**
	 * Appends one record per call: a 12-byte header (three marker bytes, the 4-byte length, the
	 * type byte and the 4-byte request id), then the message buffer from index 0 up to its limit.
	 */
	public static void output2File(SFTPMessage msg, boolean isRecv){
		String fileName = "c:\\logdata.txt";
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName, true);
		} catch (FileNotFoundException e) {			
			e.printStackTrace();
			return;
		}
		FileChannel ch = fos.getChannel();
		ByteBuffer bf = ByteBuffer.allocate(12);
		// marker bytes tell received messages from sent ones
		if(isRecv){
			bf.put((byte)0xCE);
			bf.put((byte)0xCE);
			bf.put((byte)0xCE);
		}else{
			bf.put((byte)0xFF);
			bf.put((byte)0xFF);
			bf.put((byte)0xFF);
		}
		bf.putInt(msg.getLength());
		bf.put(msg.getType());
		bf.putInt(msg.getRequestId());
		bf.flip();
		try {
			ch.write(bf);
			// Rewinding both before and after the write leaves the message buffer's position at 0
			// when this returns.
			msg.getBuffer().rewind();
			if(msg.getBuffer().hasRemaining()){
				ch.write(msg.getBuffer());
				msg.getBuffer().rewind();
			}
			// force(false) pushes the file content to storage before closing; it does not force
			// metadata.
			ch.force(false);
		} catch (IOException e) {
			
			e.printStackTrace();
		}finally{
			try {
				ch.close();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
