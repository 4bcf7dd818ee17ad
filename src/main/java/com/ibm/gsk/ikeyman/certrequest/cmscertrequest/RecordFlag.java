package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequenceFactory;

/**
 * <p>The one-byte state flag that opens every request record.</p>
 */
final class RecordFlag extends AbstractByteSequenceView {

	static final int LENGTH = 1;

	/**
	 * <p>A record holding a created request: the byte 0x01.</p>
	 */
	public static final RecordFlag CREATED = new RecordFlag((byte) 0x01);

	private RecordFlag(byte value) {
		super(ByteSequenceFactory.newConstantByteSequence(value, LENGTH));
	}

	/**
	 * @return the matching flag, or null if the bytes hold no known flag.
	 */
	public static RecordFlag recordFlagFromByteSequence(ByteSequence sequence) {
		if (CREATED.equals(sequence)) {
			return CREATED;
		}
		return null;
	}
}
