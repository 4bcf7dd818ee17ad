package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;

/**
 * <p>Checks the two-byte magic number that opens a request file.</p>
 */
interface MagicNumberValidator {

	public boolean isValid(ByteSequence magicNumber);
}
