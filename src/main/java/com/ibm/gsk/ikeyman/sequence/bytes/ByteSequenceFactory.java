/*
 * Represents a byte sequence as a window, given by an offset and a length, over a byte array.
 * newByteSequence copies the caller's array and newConstantByteSequence fills a new one, so the
 * factory keeps the only reference. getSubSequence shares its parent's array by moving the window,
 * while append copies both parts into a new array. toByteArray turns any ByteSequence into an
 * array and is also used by append for the appended part.
 */
package com.ibm.gsk.ikeyman.sequence.bytes;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * <p>ByteSequenceFactory builds byte sequences over arrays. Sub-sequences share the array of
 * their parent, which is never written after construction.</p>
 */
public final class ByteSequenceFactory {

	private ByteSequenceFactory() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * @return a sequence over a copy of the bytes.
	 */
	public static ByteSequence newByteSequence(byte[] bytes) throws NullPointerException {
		if (bytes == null) {
			throw new NullPointerException();
		}
		// Cloning keeps later writes to the caller's array out of the sequence.
		return new ArrayByteSequence(bytes.clone(), 0, bytes.length);
	}

	/**
	 * @return a sequence of count copies of value.
	 */
	public static ByteSequence newConstantByteSequence(byte value, int count) throws IllegalArgumentException {
		// A count of zero is allowed and gives an empty sequence.
		if (count < 0) {
			throw new IllegalArgumentException("negative length: " + count);
		}
		byte[] bytes = new byte[count];
		Arrays.fill(bytes, value);
		return new ArrayByteSequence(bytes, 0, count);
	}

	/**
	 * @return the bytes of any sequence as a new array.
	 */
	public static byte[] toByteArray(ByteSequence sequence) {
		// For the own implementation only the window is copied: offset 3 and length 4 copy array
		// indices 3 to 6.
		if (sequence instanceof ArrayByteSequence) {
			ArrayByteSequence s = (ArrayByteSequence) sequence;
			return Arrays.copyOfRange(s.m_bytes, s.m_offset, s.m_offset + s.m_length);
		}
		// Other implementations are read byte by byte through their iterator.
		byte[] bytes = new byte[sequence.length()];
		ByteSequenceIterator it = sequence.getIterator();
		for (int i = 0; it.hasNextByte(); i++) {
			bytes[i] = it.getNextByte();
		}
		return bytes;
	}

	private static final class ArrayByteSequence implements ByteSequence {
		private final byte[] m_bytes;
		private final int m_offset;
		private final int m_length;

		ArrayByteSequence(byte[] bytes, int offset, int length) {
			m_bytes = bytes;
			m_offset = offset;
			m_length = length;
		}

		public byte get(int index) throws IndexOutOfBoundsException {
			if (index < 0 || index >= m_length) {
				throw new IndexOutOfBoundsException(String.valueOf(index));
			}
			return m_bytes[m_offset + index];
		}

		public int length() {
			return m_length;
		}

		public ByteSequence append(ByteSequence sequence) throws NullPointerException {
			if (sequence == null) {
				throw new NullPointerException();
			}
			// Appending nothing can return this, because the sequence never changes.
			if (sequence.length() == 0) {
				return this;
			}
			byte[] joined = new byte[m_length + sequence.length()];
			System.arraycopy(m_bytes, m_offset, joined, 0, m_length);
			byte[] tail = toByteArray(sequence);
			System.arraycopy(tail, 0, joined, m_length, tail.length);
			return new ArrayByteSequence(joined, 0, joined.length);
		}

		public ByteSequence getSubSequence(int fromPosition, int toPosition) throws IndexOutOfBoundsException {
			if (fromPosition < 0 || toPosition > m_length || fromPosition > toPosition) {
				throw new IndexOutOfBoundsException(fromPosition + ".." + toPosition);
			}
			// No bytes are copied. A window with offset 2 and length 6 gives, for (1, 4), offset 3
			// and length 3 over the same array.
			return new ArrayByteSequence(m_bytes, m_offset + fromPosition, toPosition - fromPosition);
		}

		public int indexOf(byte b) {
			// An empty sequence returns -1 directly, because indexOf(0, b) would throw when 0 is
			// not below the length.
			return m_length == 0 ? -1 : indexOf(0, b);
		}

		public int indexOf(int position, byte b) throws IndexOutOfBoundsException {
			if (position < 0 || position >= m_length) {
				throw new IndexOutOfBoundsException(String.valueOf(position));
			}
			for (int i = position; i < m_length; i++) {
				if (m_bytes[m_offset + i] == b) {
					// Positions are relative to the window, not to the array.
					return i;
				}
			}
			return -1;
		}

		public int lastIndexOf(byte b) {
			// The backward search starts at the last byte of the window.
			return m_length == 0 ? -1 : lastIndexOf(m_length - 1, b);
		}

		public int lastIndexOf(int position, byte b) throws IndexOutOfBoundsException {
			if (position < 0 || position >= m_length) {
				throw new IndexOutOfBoundsException(String.valueOf(position));
			}
			for (int i = position; i >= 0; i--) {
				if (m_bytes[m_offset + i] == b) {
					return i;
				}
			}
			return -1;
		}

		public boolean isEmpty() {
			return m_length == 0;
		}

		public InputStream getInputStream() {
			// The stream reads the shared array within the window without copying it.
			return new ByteArrayInputStream(m_bytes, m_offset, m_length);
		}

		public ByteSequenceIterator getIterator() {
			return getIterator(0);
		}

		public ByteSequenceIterator getIterator(final int position) throws IndexOutOfBoundsException {
			// Unlike indexOf, position may equal the length; the iterator then starts exhausted.
			if (position < 0 || position > m_length) {
				throw new IndexOutOfBoundsException(String.valueOf(position));
			}
			return new ByteSequenceIterator() {
				private int m_next = position;

				public boolean hasNextByte() {
					return m_next < m_length;
				}

				public byte getNextByte() throws NoSuchElementException {
					if (m_next >= m_length) {
						throw new NoSuchElementException();
					}
					return m_bytes[m_offset + m_next++];
				}
			};
		}

		private String toRadixString(int radix, int digits) {
			StringBuilder text = new StringBuilder(m_length * digits);
			for (int i = 0; i < m_length; i++) {
				// Masking with 0xff reads the byte as unsigned, so byte -1 becomes 255 and prints
				// as "ff" rather than "-1".
				String d = Integer.toString(m_bytes[m_offset + i] & 0xff, radix);
				// Left-pads each byte to a fixed width, so 5 in binary becomes "00000101".
				for (int pad = d.length(); pad < digits; pad++) {
					text.append('0');
				}
				text.append(d);
			}
			return text.toString();
		}

		public String toBinaryString() {
			return toRadixString(2, 8);
		}

		public String toOctalString() {
			return toRadixString(8, 3);
		}

		public String toHexString() {
			return toRadixString(16, 2);
		}

		public String toString() {
			return toHexString();
		}

		public boolean equals(Object object) {
			if (object == this) {
				return true;
			}
			// Any ByteSequence implementation can be equal, compared byte by byte through its
			// iterator.
			if (!(object instanceof ByteSequence)) {
				return false;
			}
			ByteSequence other = (ByteSequence) object;
			if (other.length() != m_length) {
				return false;
			}
			ByteSequenceIterator it = other.getIterator();
			for (int i = 0; i < m_length; i++) {
				if (m_bytes[m_offset + i] != it.getNextByte()) {
					return false;
				}
			}
			return true;
		}

		public int hashCode() {
			int hash = 1;
			for (int i = 0; i < m_length; i++) {
				// Uses the same formula as Arrays.hashCode over the window's signed bytes, so
				// equal contents hash the same whatever the offset.
				hash = 31 * hash + m_bytes[m_offset + i];
			}
			return hash;
		}
	}
}
