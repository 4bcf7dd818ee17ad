package com.ibm.gsk.ikeyman.sequence.bytes;

import java.io.InputStream;

/**
 * An immutable string of bytes. append and getSubSequence return new sequences. Two byte
 * sequences are equal when they hold the same bytes in the same order.
 */
public interface ByteSequence {

	public byte get(int index) throws IndexOutOfBoundsException;

	public int length();

	public ByteSequence append(ByteSequence sequence) throws NullPointerException;

	/**
	 * @return the bytes from fromPosition (inclusive) to toPosition (exclusive).
	 */
	public ByteSequence getSubSequence(int fromPosition, int toPosition) throws IndexOutOfBoundsException;

	/** @return the first position of the byte, or -1. */
	public int indexOf(byte b);

	/** @return the first position at or after position holding the byte, or -1. */
	public int indexOf(int position, byte b) throws IndexOutOfBoundsException;

	/** @return the last position of the byte, or -1. */
	public int lastIndexOf(byte b);

	/** @return the last position at or before position holding the byte, or -1. */
	public int lastIndexOf(int position, byte b) throws IndexOutOfBoundsException;

	public boolean isEmpty();

	/** @return a new stream over the bytes. */
	public InputStream getInputStream();

	public ByteSequenceIterator getIterator();

	public ByteSequenceIterator getIterator(int position) throws IndexOutOfBoundsException;

	/** @return eight binary digits per byte. */
	public String toBinaryString();

	/** @return three octal digits per byte. */
	public String toOctalString();

	/** @return two lower-case hexadecimal digits per byte. */
	public String toHexString();
}
