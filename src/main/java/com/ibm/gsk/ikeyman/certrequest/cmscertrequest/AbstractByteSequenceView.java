/*
 * Wraps one ByteSequence and passes every ByteSequence method straight to it, so a subclass only
 * adds typed accessors over the same bytes. Results such as subsequences, appends and iterators
 * come from the wrapped sequence itself, not from the view.
 */
package com.ibm.gsk.ikeyman.certrequest.cmscertrequest;

import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequence;
import com.ibm.gsk.ikeyman.sequence.bytes.ByteSequenceIterator;

import java.io.InputStream;

/**
 * <p>Base of the typed parts of a request file (fields, records, the whole database): each is a
 * ByteSequence of its raw bytes, with typed accessors added by the subclass.</p>
 */
abstract class AbstractByteSequenceView implements ByteSequence {
	/**
	 * The bytes every method reads; it is set once in the constructor and never replaced.
	 */
	private final ByteSequence m_sequence;

	/**
	 * Null is rejected here, so no other method has to check for it.
	 */
	AbstractByteSequenceView(ByteSequence sequence) throws NullPointerException {
		if (sequence == null) {
			throw new NullPointerException();
		}
		m_sequence = sequence;
	}

	public byte get(int index) throws IndexOutOfBoundsException {
		return m_sequence.get(index);
	}

	public int length() {
		return m_sequence.length();
	}

	public ByteSequence append(ByteSequence sequence) throws NullPointerException {
		// The result is the wrapped sequence's append, a plain sequence that has lost the
		// subclass's typed accessors.
		return m_sequence.append(sequence);
	}

	public ByteSequence getSubSequence(int fromPosition, int toPosition) throws IndexOutOfBoundsException {
		return m_sequence.getSubSequence(fromPosition, toPosition);
	}

	public int indexOf(byte b) {
		return m_sequence.indexOf(b);
	}

	public int indexOf(int position, byte b) throws IndexOutOfBoundsException {
		return m_sequence.indexOf(position, b);
	}

	public int lastIndexOf(byte b) {
		return m_sequence.lastIndexOf(b);
	}

	public int lastIndexOf(int position, byte b) throws IndexOutOfBoundsException {
		return m_sequence.lastIndexOf(position, b);
	}

	public boolean isEmpty() {
		return m_sequence.isEmpty();
	}

	public InputStream getInputStream() {
		return m_sequence.getInputStream();
	}

	public ByteSequenceIterator getIterator() {
		return m_sequence.getIterator();
	}

	public ByteSequenceIterator getIterator(int position) throws IndexOutOfBoundsException {
		return m_sequence.getIterator(position);
	}

	public String toBinaryString() {
		return m_sequence.toBinaryString();
	}

	public String toOctalString() {
		return m_sequence.toOctalString();
	}

	public String toHexString() {
		return m_sequence.toHexString();
	}

	public String toString() {
		return m_sequence.toString();
	}

	public boolean equals(Object object) {
		// A view equals another object whenever the wrapped sequence does; the hash code is also
		// the wrapped one's, so equal objects still get equal hashes.
		return object == this || m_sequence.equals(object);
	}

	public int hashCode() {
		return m_sequence.hashCode();
	}
}
