package com.ibm.gsk.ikeyman.sequence.bytes;

import java.util.NoSuchElementException;

/**
 * Reads the bytes of a sequence one after the other.
 */
public interface ByteSequenceIterator {

	public boolean hasNextByte();

	/**
	 * @throws NoSuchElementException past the last byte.
	 */
	public byte getNextByte() throws NoSuchElementException;
}
