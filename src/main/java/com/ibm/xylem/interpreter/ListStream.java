package com.ibm.xylem.interpreter;

import java.util.ArrayList;

/**
 * An appendable stream of any element type, backed by a list. Appending a stream appends its
 * elements, so streams within streams are flattened.
 */
public class ListStream extends AbstractStream implements IAppendableStream {
    private final ArrayList m_list;

    public ListStream() {
        m_list = new ArrayList();
    }

    /** A stream over the given list, which is used as is. */
    public ListStream(ArrayList list) {
        m_list = list;
    }

    /** A one-element stream, or the elements of the given value when it is itself a stream. */
    public ListStream(Object element) {
        m_list = new ArrayList();
        append(element);
    }

    public void append(Object item) {
        if (item instanceof IStream) {
            IStream s = (IStream) item;
            for (int i = 0, n = s.size(); i < n; i++) m_list.add(s.get(i));
        } else {
            m_list.add(item);
        }
    }

    public Object get(int index) {
        return m_list.get(index);
    }

    public int size() {
        return m_list.size();
    }
}
