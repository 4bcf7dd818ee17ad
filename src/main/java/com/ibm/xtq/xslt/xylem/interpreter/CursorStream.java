package com.ibm.xtq.xslt.xylem.interpreter;

import java.util.Iterator;
import java.util.NoSuchElementException;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.ref.XDMNodeArrayCursor;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.Type;
import com.ibm.xylem.interpreter.IConvertible;
import com.ibm.xylem.interpreter.IStream;

/**
 * The interpreter value of the type cursor: an XDM cursor seen as a stream of nodes, from its
 * current position to its end. The cursor held is never moved: every reader works on a clone,
 * so one value can be read any number of times. Given to Java code (type cursor), the value is
 * a clone of the cursor.
 */
public class CursorStream implements IStream, IConvertible {
    private final XDMCursor m_cursor;

    public CursorStream(XDMCursor cursor) {
        m_cursor = cursor;
    }

    /** @return a clone of the cursor held, at its current position */
    public XDMCursor getCursor() {
        return m_cursor.cloneXDMCursor();
    }

    public Object convert(Type type) {
        return type instanceof CursorType ? getCursor() : this;
    }

    /** @return the number of nodes from the current position on */
    public int size() {
        if (m_cursor.isEmpty()) {
            return 0;
        }
        return m_cursor.getLength() - m_cursor.getPosition() + 1;
    }

    /** @return a stream of the one node at the given 0-based index from the current position */
    public Object get(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        XDMCursor c = m_cursor.cloneXDMCursor();
        for (int i = 0; i < index && !c.isEmpty(); i++) {
            c.nextNode();
        }
        if (c.isEmpty()) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        return single(c);
    }

    static CursorStream single(XDMCursor c) {
        return new CursorStream(new XDMNodeArrayCursor(c.getDTMManager(), new int[] { c.getNodeHandle() }));
    }

    /** Iterates over the nodes as one-node streams. */
    public Iterator iterator() {
        final XDMCursor c = m_cursor.cloneXDMCursor();
        return new Iterator() {
            public boolean hasNext() {
                return !c.isEmpty();
            }

            public Object next() {
                if (c.isEmpty()) {
                    throw new NoSuchElementException();
                }
                CursorStream node = single(c);
                c.nextNode();
                return node;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /** @return the string value of the first node, as XPath's string() gives it ("" when empty) */
    public char[] toCharArray() {
        return m_cursor.isEmpty() ? new char[0] : m_cursor.getStringValueX().toCharArray();
    }

    /** Prints as (cursor name ...), with the XPath name() of each node, "" for unnamed nodes. */
    public String toString() {
        StringBuffer sb = new StringBuffer("(cursor");
        for (XDMCursor c = m_cursor.cloneXDMCursor(); !c.isEmpty(); c.nextNode()) {
            sb.append(" \"").append(c.getNodeNameX()).append('"');
        }
        return sb.append(')').toString();
    }
}
