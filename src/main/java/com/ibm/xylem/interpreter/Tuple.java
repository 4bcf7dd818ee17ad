/*
 * Holds a tuple value as its component array, compared and hashed element by element, so two
 * tuples with equal components in the same order are equal and print alike.
 */
package com.ibm.xylem.interpreter;

import java.util.Arrays;

/**
 * The interpreter value of a tuple: its components in order.
 */
public class Tuple {
    private final Object[] m_values;

    /**
     * The array is stored and later returned as passed, so changing it afterwards changes this
     * tuple's equality, hash and printed form.
     */
    public Tuple(Object[] values) {
        m_values = values;
    }

    public Object[] getValues() {
        return m_values;
    }

    public boolean equals(Object o) {
        return (o instanceof Tuple) && Arrays.equals(m_values, ((Tuple) o).m_values);
    }

    public int hashCode() {
        return Arrays.hashCode(m_values);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("(tuple");
        for (int i = 0; i < m_values.length; i++) {
            sb.append(' ').append(m_values[i]);
        }
        return sb.append(')').toString();
    }
}
