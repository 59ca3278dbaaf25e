package com.weltarix.guilib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An InputStream that reads on from a RandomAccessFile's pointer and moves it.
 */
public class RAFInputStream extends InputStream {

	private final RandomAccessFile raf;

	public RAFInputStream(RandomAccessFile raf) {
		this.raf = raf;
	}

	@Override
	public int read() throws IOException {
		return raf.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return raf.read(b, off, len);
	}
}
