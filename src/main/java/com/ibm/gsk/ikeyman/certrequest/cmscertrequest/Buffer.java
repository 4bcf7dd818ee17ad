package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;

/**
 * <p>A length-prefixed field: a four-byte byte count (the header), then that many bytes (the
 * content).</p>
 */
interface Buffer extends ByteSequence {

	public IntableByteSequence getHeader();

	public ByteSequence getContent();
}
