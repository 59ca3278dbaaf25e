/*
 * Represents one SFTP packet: a 4-byte length, a type byte, a 4-byte request id and a payload held
 * in a ByteBuffer. A message is either read from a DataInputStream by one of the receive methods
 * or built by a constructor, and send writes it out.
 */
package com.weltarix.sftp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class SFTPMessage {

	

	/**
	 * Length as on the wire: it counts the type byte and the request id, so it is the payload size
	 * plus 5.
	 */
	private int length;
	private byte type;
	private int requestId;
	private ByteBuffer buffer;
	
	public SFTPMessage() {
	}
	
	/**
	 * Reuses allocatedBuffer, overwriting it, when the whole packet fits, and otherwise reads into
	 * a new array. In this path the buffer also holds the type and request id, and its position
	 * ends at 5, just after them. Lengths under 5 are rejected because the type and request id
	 * alone take 5 bytes.
	 */
	public void receive(DataInputStream inputStream, ByteBuffer allocatedBuffer ) throws IOException {
		length = inputStream.readInt();
		if ( length < 5 ) {
			throw new IOException("invalid message length: " + length);
		}
		if ( length <= allocatedBuffer.capacity() ) { 
			allocatedBuffer.clear();
			allocatedBuffer.limit(length);
	       	this.buffer = allocatedBuffer;			
			inputStream.readFully(this.buffer.array(),0,length);
		}
		else {
			this.buffer = ByteBuffer.wrap(readBody(inputStream, length));
		}
		
		
		type = buffer.get();
		requestId = buffer.getInt();
	}
	
	/**
	 * Reads the 5 header bytes from the stream itself, so the buffer holds only the length - 5
	 * payload bytes, with position 0.
	 */
	public void receive(DataInputStream inputStream) throws IOException {
		
		length = inputStream.readInt();
		if ( length < 5 ) {
			throw new IOException("invalid message length: " + length);
		}
		type = inputStream.readByte();
        requestId = inputStream.readInt();
        buffer = ByteBuffer.wrap(readBody(inputStream, length-5));
        
        
	}
	
	/**
	 * Reads in chunks of at most 8192 bytes, so a large declared count grows memory only as data
	 * actually arrives; 20000 bytes arrive as 8192, 8192 and 3616, or in smaller pieces. A stream
	 * that ends early raises EOFException.
	 */
	private static byte[] readBody(DataInputStream inputStream, int count) throws IOException {
		byte[] chunk = new byte[Math.min(count, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = count;
		while (remaining > 0) {
			int n = inputStream.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0)
				throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * Writes the 9-byte header, then the buffer's backing array from index 0 up to its limit
	 * regardless of its position, then flushes.
	 */
	public void send(OutputStream outputStream) throws IOException {
		
		ByteBuffer bf = ByteBuffer.allocate(9);
		
		bf.putInt(length);
		bf.put(type);
		bf.putInt(requestId);
		outputStream.write(bf.array());
		
		buffer.rewind();
		if(buffer.hasRemaining())
			outputStream.write(buffer.array(), 0,buffer.limit());
		
		outputStream.flush();
	}
	
	
	/**
	 * Allocates a zeroed payload of length - 5 bytes; a length below 5 makes allocate throw
	 * IllegalArgumentException.
	 */
	public SFTPMessage(int length, byte type, int requestId ) {
		this.length = length;
		this.type = type;
		this.requestId = requestId;
		buffer = ByteBuffer.allocate(length-5);		
	}
	
	/**
	 * Derives length from the payload limit: a buffer with limit 20 gives length 25.
	 */
	public SFTPMessage(byte type, int requestId,  ByteBuffer buffer) {
		this.requestId = requestId;
		this.buffer = buffer;
		
		this.length = this.buffer.limit() + 5;
		this.type = type;
	}
	
	public int  getLength() {
		return length;
	}
	public byte getType() {
		return type;
	}
	public ByteBuffer getBuffer() {
		return buffer;
	}
	public int getRequestId() {
		return requestId;
	}
	
	
}
