package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;

import java.io.IOException;

/**
 * <p>Thrown when a request file holds an invalid field; the message shows its bytes.</p>
 */
class BadMagicNumberException extends IOException {
	private static final long serialVersionUID = 1L;

	BadMagicNumberException(ByteSequence found) {
		super("invalid field bytes: " + (found == null ? "none" : found.toHexString()));
	}
}
