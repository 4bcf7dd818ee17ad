package com.ibm.xylem.interpreter;

import java.util.Iterator;

/**
 * A stream value of the interpreter. Elements are read by index or in order; a char stream also
 * gives its characters as one array.
 */
public interface IStream {
    /** The element at the given 0-based index. */
    Object get(int index);

    /** Iterates over the elements in order. */
    Iterator iterator();

    int size();

    /** The characters of a char stream; every element must be a Character or a char stream. */
    char[] toCharArray();
}
