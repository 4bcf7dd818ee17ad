/*
 * Holds an immutable position in a source document and prints it as systemId:line:column, leaving
 * out unknown parts.
 */
package com.ibm.xylem.utils;

import java.io.Serializable;

/**
 * A place in a source document (system id, line, column), handed to an ErrorHandler with a report.
 */
public class SourceLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final String m_systemId;
    protected final int m_line;
    protected final int m_column;

    public SourceLocation(String systemId, int line, int column) {
        m_systemId = systemId;
        m_line = line;
        m_column = column;
    }

    public SourceLocation(String systemId, int line) {
        // A column of -1 means unknown and is left out when printed.
        this(systemId, line, -1);
    }

    public String getSystemId() {
        return m_systemId;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(m_systemId == null ? "<unknown>" : m_systemId);
        // A negative line drops both line and column, e.g. ("a.xsl", 5, -1) prints a.xsl:5 and
        // (null, -1, 3) prints <unknown>.
        if (m_line >= 0) {
            sb.append(':').append(m_line);
            if (m_column >= 0) sb.append(':').append(m_column);
        }
        return sb.toString();
    }
}
