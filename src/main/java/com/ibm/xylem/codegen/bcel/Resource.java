package com.ibm.xylem.codegen.bcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A named file other than a class (e.g. a serialized table) produced by the bytecode generator.
 */
public class Resource {

    protected final String m_name;
    protected final byte[] m_data;

    public Resource(String name, byte[] data) {
        m_name = name;
        m_data = data;
    }

    public String getName() {
        return m_name;
    }

    public byte[] getData() {
        return m_data;
    }

    /** Writes the contents and closes the stream. */
    public void dump(OutputStream out) throws IOException {
        try {
            out.write(m_data);
        } finally {
            out.close();
        }
    }
}
