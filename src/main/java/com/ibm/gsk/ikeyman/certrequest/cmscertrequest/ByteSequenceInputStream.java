package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Reads fixed-size byte sequences from a stream.</p>
 */
interface ByteSequenceInputStream {

	/**
	 * @return the next length bytes, or null if the stream ends before that many were read.
	 */
	public ByteSequence getByteSequence(InputStream inputStream, int length) throws IOException;
}
