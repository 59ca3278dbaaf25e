package com.weltarix.guilib;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The reader of a recording (SRFB): the RFB client of RfbProto fed from the packets of an
 * SRfbInputStream. The session header packets are read as RfbProto reads a server (session info,
 * version message, ServerInit); then readPacket() goes from packet to packet.
 */
public class SRfbProto extends RfbProto {

	static final String SRFB_FILE_TAG = "SRFB ";
	static final String IDX_FILE_TAG = "SRFB.IDX";
	static final String CON_FILE_TAG = "SRFB.CON";

	protected SRfbInputStream in;
	SRfbCanvas canvas;
	private boolean closed;

	int x_position, y_position, button_mask;
	int key_down_flag, key_code;

	public SRfbProto(SRfbInputStream in) {
		super();
		this.in = in;
		in.rfb = this;
		// The recorded client messages are not sent anywhere.
		Initialize(new DataInputStream(in), OutputStream.nullOutputStream());
	}

	public void setCanvas(SRfbCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Reads the 12-byte file header (e.g. "SRFB 001.000") and returns it.
	 */
	public static byte[] readSRfbFileHeader(InputStream is) throws IOException {
		byte[] b = readTag(is, 12, "recording header");
		if (!new String(b, 0, 5, StandardCharsets.US_ASCII).equals(SRFB_FILE_TAG))
			throw new IOException("Not a session recording (SRFB) file");
		return b;
	}

	/**
	 * Reads the 10-byte index header ("SRFB.IDX", major, minor) and returns it.
	 */
	public static byte[] readIdxFileHeader(InputStream is) throws IOException {
		return checkTag(readTag(is, 10, "index header"), IDX_FILE_TAG);
	}

	static byte[] checkTag(byte[] b, String tag) throws IOException {
		if (!new String(b, 0, 8, StandardCharsets.US_ASCII).equals(tag))
			throw new IOException("Not an " + tag + " header");
		return b;
	}

	private static byte[] readTag(InputStream is, int n, String what) throws IOException {
		byte[] b = new byte[n];
		try {
			new DataInputStream(is).readFully(b);
		} catch (EOFException e) {
			throw new EOFException("The recording stream ends in its " + what);
		}
		return b;
	}

	/**
	 * Reads the recording's file header off the underlying stream.
	 */
	public byte[] readSRfbHeader() throws Exception {
		return readSRfbFileHeader(in.getUnderlying());
	}

	public void readConHeader() throws IOException {
		checkTag(readTag(in.getUnderlying(), 10, "context header"), CON_FILE_TAG);
	}

	public void readIdxHeader() throws IOException {
		readIdxFileHeader(in.getUnderlying());
	}

	/**
	 * Reads the next packet, which must be the session information (type 1): startTime, then six
	 * strings (short byte count, UTF-8).
	 */
	public void readSessionInfo(SessionInfo si) throws IOException {
		in.skipPacket();
		in.readHeader();
		if (in.getPacketType() != 1)
			throw new IOException("No session information in the recording");
		si.startTime = is.readLong();
		si.userName = readString();
		si.accountName = readString();
		si.proto = readString();
		si.userAddress = readString();
		si.deviceName = readString();
		si.deviceAddress = readString();
	}

	private String readString() throws IOException {
		byte[] b = new byte[is.readUnsignedShort()];
		is.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * Goes to the next packet: reads past what is left of the current one and reads the next
	 * header. A packet whose body nothing has read yet is kept instead: it is the next packet.
	 */
	public void readPacket() throws IOException {
		if (in.isUnread())
			return;
		in.skipPacket();
		in.readHeader();
	}

	public int getPacketType() {
		return in.getPacketType();
	}

	public int getPacketLength() {
		return in.getPacketLength();
	}

	public int getPacketStamp() {
		return in.getPacketStamp();
	}

	/**
	 * The body of the current packet, as a stream.
	 */
	public DataInputStream getIn() {
		return is;
	}

	public void readFully(byte[] b) throws IOException {
		is.readFully(b);
	}

	public synchronized void closeSession() {
		if (closed)
			return;
		closed = true;
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean closed() {
		return closed;
	}

	public int getX_position() {
		return x_position;
	}

	public int getY_position() {
		return y_position;
	}

	public int getButton_mask() {
		return button_mask;
	}

	public int getKey_down_flag() {
		return key_down_flag;
	}

	public int getKey_code() {
		return key_code;
	}
}
