/*
 * Builds a combiner that XORs two byte sequences of equal length position by position into a new
 * sequence. Unequal lengths are rejected rather than truncated.
 */
package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequenceFactory;

/**
 * <p>ByteSequenceXorFactory defines a factory pattern for ByteSequenceXor implementations.</p>
 */
final class ByteSequenceXorFactory {

	private ByteSequenceXorFactory() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public static ByteSequenceXor newByteSequenceXor() {
		return new ByteSequenceXor() {
			public ByteSequence xor(ByteSequence first, ByteSequence second) throws IllegalArgumentException {
				if (first.length() != second.length()) {
					throw new IllegalArgumentException("lengths differ: " + first.length() + " and " + second.length());
				}
				byte[] result = new byte[first.length()];
				for (int i = 0; i < result.length; i++) {
					// Each byte is promoted to int for ^ and cast back, so 0x0F and 0xF0 give
					// 0xFF.
					result[i] = (byte) (first.get(i) ^ second.get(i));
				}
				return ByteSequenceFactory.newByteSequence(result);
			}
		};
	}
}
