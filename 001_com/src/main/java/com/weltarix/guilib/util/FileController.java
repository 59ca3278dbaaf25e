package com.weltarix.guilib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Opens the files of a recording NAME: NAME (the packets), NAME.idx (the index) and NAME.ctx (the
 * contexts). Each getter opens its file anew and throws FileNotFoundException when it is missing.
 */
public class FileController {

	private final String name;
	private final boolean verbose;

	public FileController(String name) {
		this(name, false);
	}

	/**
	 * verbose reports each file opened, or missing, on System.out.
	 */
	public FileController(String name, boolean verbose) {
		this.name = name;
		this.verbose = verbose;
	}

	public RandomAccessFile getRFBFile() throws FileNotFoundException {
		return new RandomAccessFile(check(name), "r");
	}

	/**
	 * reset() on the returned stream goes back to the start of the file.
	 */
	public FileInputStream getIDXFileStream() throws FileNotFoundException {
		return new FileInputStream(check(name + ".idx")) {
			@Override
			public synchronized void reset() throws IOException {
				getChannel().position(0);
			}
		};
	}

	public RandomAccessFile getIDXFile() throws FileNotFoundException {
		return new RandomAccessFile(check(name + ".idx"), "r");
	}

	public RandomAccessFile getCTXFile() throws FileNotFoundException {
		return new RandomAccessFile(check(name + ".ctx"), "r");
	}

	private File check(String path) throws FileNotFoundException {
		File f = new File(path);
		if (!f.isFile()) {
			if (verbose)
				System.out.println("Recording file not found: " + path);
			throw new FileNotFoundException("Recording file not found: " + path);
		}
		if (verbose)
			System.out.println("Opening " + path);
		return f;
	}
}
