package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import java.io.IOException;

/**
 * <p>Thrown when the file type field of a request file names no known type (the type is then
 * null).</p>
 */
class BadFileTypeException extends IOException {
	private static final long serialVersionUID = 1L;

	BadFileTypeException(FileType found) {
		super("invalid file type" + (found == null ? "" : ": " + found.toHexString()));
	}
}
