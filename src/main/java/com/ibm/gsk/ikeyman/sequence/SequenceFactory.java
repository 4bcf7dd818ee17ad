/*
 * Builds immutable sequences over a private ArrayList that is wrapped in an unmodifiable view.
 * Every operation that yields a sequence copies the elements into a new list, so no list is shared
 * between sequences or with callers.
 */
package com.ibm.gsk.ikeyman.sequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * <p>SequenceFactory builds immutable sequences over lists.</p>
 */
public final class SequenceFactory {

	/**
	 * Throwing here also stops instantiation through reflection.
	 */
	private SequenceFactory() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * @return a sequence holding a copy of the list, in list order.
	 */
	public static <T> Sequence<T> newSequence(List<T> list) throws NullPointerException {
		if (list == null) {
			throw new NullPointerException();
		}
		// The list is copied, so later changes to the caller's list do not show in the sequence.
		return new ListSequence<T>(new ArrayList<T>(list));
	}

	private static final class ListSequence<T> implements Sequence<T> {
		private final List<T> m_elements;

		ListSequence(List<T> elements) {
			m_elements = Collections.unmodifiableList(elements);
		}

		public int length() {
			return m_elements.size();
		}

		public int indexOf(T element) {
			return m_elements.indexOf(element);
		}

		public Sequence<T> getSubSequence(int fromPosition, int toPosition) throws IndexOutOfBoundsException {
			// For a sequence of length 5, (2, 5) gives 3 elements, (5, 5) gives an empty sequence,
			// and (3, 2) or (0, 6) throw.
			if (fromPosition < 0 || toPosition > m_elements.size() || fromPosition > toPosition) {
				throw new IndexOutOfBoundsException();
			}
			// subList is a view of this list, so it is copied to keep the new sequence
			// independent.
			return new ListSequence<T>(new ArrayList<T>(m_elements.subList(fromPosition, toPosition)));
		}

		public Sequence<T> append(Sequence<T> sequence) throws NullPointerException {
			if (sequence == null) {
				throw new NullPointerException();
			}
			List<T> joined = new ArrayList<T>(m_elements.size() + sequence.length());
			joined.addAll(m_elements);
			// Reads the argument only through Iterable, so any Sequence implementation can be
			// appended.
			for (T element : sequence) {
				joined.add(element);
			}
			return new ListSequence<T>(joined);
		}

		public Iterator<T> iterator() {
			// The iterator comes from the unmodifiable view, so its remove throws
			// UnsupportedOperationException.
			return m_elements.iterator();
		}

		public boolean equals(Object object) {
			// Only another ListSequence with the same elements in the same order is equal.
			return object instanceof ListSequence<?> && ((ListSequence<?>) object).m_elements.equals(m_elements);
		}

		public int hashCode() {
			return m_elements.hashCode();
		}

		public String toString() {
			return m_elements.toString();
		}
	}
}
