package com.ibm.gsk.ikeyman.sequence;

/**
 * An immutable ordered sequence of elements. append and getSubSequence return new sequences and
 * leave this one unchanged.
 */
public interface Sequence<T> extends Iterable<T> {

	public int length();

	/**
	 * @return the position of the first element equal to the given one, or -1.
	 */
	public int indexOf(T element);

	/**
	 * @return the elements from fromPosition (inclusive) to toPosition (exclusive).
	 */
	public Sequence<T> getSubSequence(int fromPosition, int toPosition) throws IndexOutOfBoundsException;

	public Sequence<T> append(Sequence<T> sequence) throws NullPointerException;
}
