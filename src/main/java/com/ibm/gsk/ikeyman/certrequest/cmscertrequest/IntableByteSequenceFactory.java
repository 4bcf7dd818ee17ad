package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequenceFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <p>IntableByteSequenceFactory defines a factory pattern for IntableByteSequence
 * implementations.</p>
 */
final class IntableByteSequenceFactory {

	/**
	 * <p>Byte order of every int field of a request file (header fields, record IDs, buffer
	 * lengths): most significant byte first.</p>
	 */
	static final ByteOrder BYTE_ORDER = ByteOrder.BIG_ENDIAN;

	/**
	 * <p>Length of an int written by newIntableByteSequence(int).</p>
	 */
	static final int INT_LENGTH = 4;

	private IntableByteSequenceFactory() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * <p>Reads the given bytes as an int. A sequence longer than four bytes reads as its four
	 * least significant bytes.</p>
	 */
	public static IntableByteSequence newIntableByteSequence(ByteSequence sequence) throws NullPointerException {
		return new IntableByteSequenceImpl(sequence);
	}

	/**
	 * <p>Writes the int as four bytes.</p>
	 */
	public static IntableByteSequence newIntableByteSequence(int value) {
		byte[] bytes = ByteBuffer.allocate(INT_LENGTH).order(BYTE_ORDER).putInt(value).array();
		return new IntableByteSequenceImpl(ByteSequenceFactory.newByteSequence(bytes));
	}

	private static final class IntableByteSequenceImpl extends AbstractByteSequenceView implements IntableByteSequence {

		IntableByteSequenceImpl(ByteSequence sequence) {
			super(sequence);
		}

		public int toInt() {
			int value = 0;
			int n = length();
			for (int i = 0; i < n; i++) {
				// Walk from the most significant byte to the least significant one.
				byte b = get(BYTE_ORDER == ByteOrder.BIG_ENDIAN ? i : n - 1 - i);
				value = (value << 8) | (b & 0xff);
			}
			return value;
		}
	}
}
