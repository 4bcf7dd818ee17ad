package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;

/**
 * <p>A byte sequence that reads as an int, in the byte order of
 * IntableByteSequenceFactory.BYTE_ORDER.</p>
 */
interface IntableByteSequence extends ByteSequence {

	public int toInt();
}
