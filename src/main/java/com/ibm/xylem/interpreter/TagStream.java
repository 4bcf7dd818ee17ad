package com.ibm.xylem.interpreter;

import java.util.ArrayList;

/**
 * An appendable stream of tagged values. Each appended value is one element, even when it is a
 * stream (e.g. a tagged char stream); only another tag stream is spliced in.
 */
public class TagStream extends AbstractStream implements IAppendableStream {
    private final ArrayList m_list = new ArrayList();

    public TagStream() {
    }

    public void append(Object item) {
        if (item instanceof TagStream) m_list.addAll(((TagStream) item).m_list);
        else m_list.add(item);
    }

    public Object get(int index) {
        return m_list.get(index);
    }

    public int size() {
        return m_list.size();
    }
}
