package com.weltarix.guilib.util;

/**
 * Big-endian conversions between integers and byte arrays.
 */
public class BytesConverter {

	public static byte[] short_2_bytes(short v) {
		return new byte[] { (byte) (v >> 8), (byte) v };
	}

	public static byte[] int_2_bytes(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	/**
	 * The low 24 bits of v in 3 bytes; -1 gives FF FF FF.
	 */
	public static byte[] int24_2_bytes(int v) {
		return new byte[] { (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	/**
	 * 3 bytes as a signed (two's complement) 24-bit integer; FF FF FF gives -1.
	 */
	public static int bytes_2_int24(byte[] b) {
		return (b[0] << 16) | ((b[1] & 0xFF) << 8) | (b[2] & 0xFF);
	}

	/**
	 * The 4 bytes at offset as an int.
	 */
	public static int bytes_2_int(byte[] b, int offset) {
		return (b[offset] << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8)
				| (b[offset + 3] & 0xFF);
	}
}
