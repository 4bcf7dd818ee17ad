package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequenceFactory;

/**
 * <p>MagicNumberValidatorFactory holds the magic number of request files and builds its
 * validator.</p>
 */
final class MagicNumberValidatorFactory {

	/**
	 * <p>The first two bytes of every request file: 0x52 0x51 (ASCII "RQ").</p>
	 */
	public static final ByteSequence MAGIC_NUMBER = ByteSequenceFactory.newByteSequence(new byte[] { 0x52, 0x51 });

	private MagicNumberValidatorFactory() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public static MagicNumberValidator newMagicNumberValidator() {
		return new MagicNumberValidator() {
			public boolean isValid(ByteSequence magicNumber) {
				return MAGIC_NUMBER.equals(magicNumber);
			}
		};
	}
}
