package com.ibm.xylem.interpreter;

import java.io.CharArrayWriter;

/**
 * An appendable char stream. A Character is written as one char; a char stream, char[] or String
 * is written as all its chars.
 */
public class CharArrayWriterStream extends AbstractStream implements IAppendableStream {
    private final CharArrayWriter m_writer = new CharArrayWriter();

    public CharArrayWriterStream() {
    }

    public void append(Object item) {
        if (item instanceof Character) m_writer.write(((Character) item).charValue());
        else {
            char[] chars = (item instanceof IStream) ? ((IStream) item).toCharArray()
                : (item instanceof char[]) ? (char[]) item : item.toString().toCharArray();
            m_writer.write(chars, 0, chars.length);
        }
    }

    public Object get(int index) {
        if (index < 0 || index >= m_writer.size()) throw new IndexOutOfBoundsException(String.valueOf(index));
        return Character.valueOf(m_writer.toCharArray()[index]);
    }

    public int size() {
        return m_writer.size();
    }

    public char[] toCharArray() {
        return m_writer.toCharArray();
    }

    public String toString() {
        return m_writer.toString();
    }
}
