package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;

import java.io.IOException;

/**
 * <p>Thrown when the file type field of a request file names no known type; the message shows
 * its bytes.</p>
 */
class BadFileTypeException extends IOException {
	private static final long serialVersionUID = 1L;

	BadFileTypeException(ByteSequence found) {
		super("invalid file type: " + found.toHexString());
	}
}
