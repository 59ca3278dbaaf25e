package com.weltarix.guilib;

import com.weltarix.guilib.util.BytesConverter;
import com.weltarix.guilib.util.EOBException;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The packet layer of a recording stream. Each packet has an 8-byte header (type byte, body
 * length int24, stamp int) and a body; reads give the body of the current packet, and a read past
 * its end reads the next header first. A header of -1s is the end-of-file marker, one of -2s the
 * end-of-block marker.
 */
public class SRfbInputStream extends InputStream {

	private final InputStream in;
	private final DataInputStream din;

	private int packet_type;
	private int packet_length;
	private int packet_stamp;
	/** Bytes of the current body not read yet. */
	private int packet_len;

	SRfbProto rfb;

	public SRfbInputStream(InputStream in) {
		this.in = in;
		this.din = new DataInputStream(in);
	}

	public InputStream getUnderlying() {
		return in;
	}

	/**
	 * Reads the next packet header off the underlying stream (what is left of the current packet
	 * must have been read). Throws EOFException for the end-of-file marker and EOBException for the
	 * end-of-block marker.
	 */
	public void readHeader() throws IOException {
		int type = din.readByte();
		int len = readInt24(din);
		int stamp = din.readInt();
		if (type == -1 && len == -1 && stamp == -1) {
			setHeader(-1, 0, -1);
			throw new EOFException("end of the recording");
		}
		if (type == -2 && len == -2 && stamp == -2) {
			setHeader(-2, 0, -2);
			throw new EOBException();
		}
		if (len < 0)
			throw new IOException("invalid packet length " + len);
		setHeader(type, len, stamp);
	}

	static int readInt24(DataInputStream d) throws IOException {
		byte[] b = new byte[3];
		d.readFully(b);
		return BytesConverter.bytes_2_int24(b);
	}

	void setHeader(int type, int len, int stamp) {
		packet_type = type;
		packet_length = len;
		packet_len = len;
		packet_stamp = stamp;
	}

	/**
	 * Bytes of the current packet's body not read yet.
	 */
	public int getPacket_len() {
		return packet_len;
	}

	int getPacketType() {
		return packet_type;
	}

	int getPacketLength() {
		return packet_length;
	}

	int getPacketStamp() {
		return packet_stamp;
	}

	/**
	 * A packet whose header was read and whose body nothing has read yet.
	 */
	boolean isUnread() {
		return packet_len > 0 && packet_len == packet_length;
	}

	/**
	 * Reads past what is left of the current packet.
	 */
	void skipPacket() throws IOException {
		while (packet_len > 0) {
			int n = (int) in.skip(packet_len);
			if (n <= 0) {
				if (in.read() < 0)
					throw new EOFException("The recording ends inside a packet");
				n = 1;
			}
			packet_len -= n;
		}
	}

	@Override
	public int read() throws IOException {
		while (packet_len <= 0)
			readHeader();
		int b = in.read();
		if (b < 0)
			throw new EOFException("The recording ends inside a packet");
		packet_len--;
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		while (packet_len <= 0)
			readHeader();
		int n = in.read(b, off, Math.min(len, packet_len));
		if (n < 0)
			throw new EOFException("The recording ends inside a packet");
		packet_len -= n;
		return n;
	}

	/**
	 * Reads the client-to-server message of the current packet (type 3). SetPixelFormat sets the
	 * pixel format of what follows; KeyEvent and PointerEvent fill the proto's fields and call the
	 * canvas hooks; the other messages are read past.
	 */
	public void process_client_message() throws IOException {
		DataInputStream d = rfb.getIs();
		int type = d.readUnsignedByte();
		switch (type) {
		case RfbProto.SetPixelFormat:
			d.readFully(new byte[3]);
			rfb.readPixelFormat(d);
			if (rfb.canvas != null)
				rfb.canvas.setPixelFormat();
			break;
		case RfbProto.KeyboardEvent:
			rfb.key_down_flag = d.readUnsignedByte();
			d.readFully(new byte[2]);
			rfb.key_code = d.readInt();
			if (rfb.canvas != null)
				rfb.canvas.onReadKeyEvent(rfb);
			break;
		case RfbProto.PointerEvent:
			rfb.button_mask = d.readUnsignedByte();
			rfb.x_position = d.readUnsignedShort();
			rfb.y_position = d.readUnsignedShort();
			if (rfb.canvas != null)
				rfb.canvas.onReadPointerEvent(rfb);
			break;
		}
		// One packet holds one message: the rest of it (or all of another message) is read past.
		skipPacket();
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
