package com.ibm.xylem.codegen;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * A text buffer for large generated sources, kept as a list of fixed-size character chunks so that
 * growing it never copies what is already there. Buffers are pooled: obtainBuffer() hands out an
 * empty one and releaseAndWriteOut() writes the text out and returns the buffer to the pool.
 */
public class MemoryEfficientBuffer extends Writer {

    private static final int CHUNK = 64 * 1024;
    private static final ArrayList s_pool = new ArrayList();

    private final ArrayList m_chunks = new ArrayList();
    private char[] m_current;
    private int m_pos;
    private int m_length;

    protected MemoryEfficientBuffer() {
        clear();
    }

    public static MemoryEfficientBuffer obtainBuffer() {
        synchronized (s_pool) {
            if (!s_pool.isEmpty()) {
                return (MemoryEfficientBuffer) s_pool.remove(s_pool.size() - 1);
            }
        }
        return new MemoryEfficientBuffer();
    }

    private void clear() {
        m_chunks.clear();
        m_current = new char[CHUNK];
        m_chunks.add(m_current);
        m_pos = 0;
        m_length = 0;
    }

    public MemoryEfficientBuffer append(char c) {
        if (m_pos == CHUNK) {
            m_current = new char[CHUNK];
            m_chunks.add(m_current);
            m_pos = 0;
        }
        m_current[m_pos++] = c;
        m_length++;
        return this;
    }

    public MemoryEfficientBuffer append(String s) {
        String t = String.valueOf(s);
        int off = 0;
        int len = t.length();
        while (len > 0) {
            if (m_pos == CHUNK) {
                m_current = new char[CHUNK];
                m_chunks.add(m_current);
                m_pos = 0;
            }
            int n = Math.min(len, CHUNK - m_pos);
            t.getChars(off, off + n, m_current, m_pos);
            m_pos += n;
            off += n;
            len -= n;
            m_length += n;
        }
        return this;
    }

    public MemoryEfficientBuffer append(Object o) {
        return append(String.valueOf(o));
    }

    public void write(char[] cbuf, int off, int len) {
        append(new String(cbuf, off, len));
    }

    public void flush() {
    }

    public void close() {
    }

    public int length() {
        return m_length;
    }

    /** Writes the whole text to the writer. */
    public void writeTo(Writer out) throws IOException {
        int last = m_chunks.size() - 1;
        for (int i = 0; i < last; i++) {
            out.write((char[]) m_chunks.get(i), 0, CHUNK);
        }
        out.write(m_current, 0, m_pos);
    }

    /** Writes the text out, empties the buffer and returns it to the pool. */
    public void releaseAndWriteOut(PrintWriter out) {
        try {
            writeTo(out);
        } catch (IOException e) {
            // a PrintWriter does not throw; it records the error for checkError()
        }
        out.flush();
        clear();
        synchronized (s_pool) {
            s_pool.add(this);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(m_length);
        int last = m_chunks.size() - 1;
        for (int i = 0; i < last; i++) {
            sb.append((char[]) m_chunks.get(i), 0, CHUNK);
        }
        sb.append(m_current, 0, m_pos);
        return sb.toString();
    }
}
