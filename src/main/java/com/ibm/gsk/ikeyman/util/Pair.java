/*
 * An immutable holder of two values, either of which may be null. equals and hashCode compare both
 * values with null-safe Objects methods. KeymanTree leaves use it to hold a field name and its
 * value.
 */
package com.ibm.gsk.ikeyman.util;

import java.util.Objects;

/**
 * Two values held together.
 */
public class Pair<A, B> {
	private final A m_first;
	private final B m_second;

	public Pair(A first, B second) {
		m_first = first;
		m_second = second;
	}

	public A getFirst() {
		return m_first;
	}

	public B getSecond() {
		return m_second;
	}

	public boolean equals(Object o) {
		// Only another Pair is equal; generic types are not checked at run time.
		return o instanceof Pair<?, ?> && Objects.equals(m_first, ((Pair<?, ?>) o).m_first) && Objects.equals(m_second, ((Pair<?, ?>) o).m_second);
	}

	public int hashCode() {
		return Objects.hash(m_first, m_second);
	}

	public String toString() {
		// Gives "first: second", with null values printed as "null".
		return m_first + ": " + m_second;
	}
}
