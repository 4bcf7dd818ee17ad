package com.ibm.xylem.interpreter;

/**
 * A char stream backed by a String, e.g. the value of a string literal.
 */
public class StringStream extends AbstractStream {
    private final String m_string;

    public StringStream(String string) {
        m_string = string;
    }

    public Object get(int index) {
        return Character.valueOf(m_string.charAt(index));
    }

    public int size() {
        return m_string.length();
    }

    public char[] toCharArray() {
        return m_string.toCharArray();
    }

    public String toString() {
        return m_string;
    }
}
