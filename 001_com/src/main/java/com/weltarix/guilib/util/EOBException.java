package com.weltarix.guilib.util;

import java.io.IOException;

/**
 * The end-of-block marker of a recording stream: the packets asked for with Read2 have all come.
 */
public class EOBException extends IOException {

	private static final long serialVersionUID = 1L;

	public EOBException() {
		super("end of block");
	}
}
