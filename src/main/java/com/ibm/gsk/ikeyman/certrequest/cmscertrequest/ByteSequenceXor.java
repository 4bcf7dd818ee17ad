package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;

/**
 * <p>Combines two byte sequences of equal length byte by byte.</p>
 */
interface ByteSequenceXor {

	public ByteSequence xor(ByteSequence first, ByteSequence second) throws IllegalArgumentException;
}
