/*
 * Presents a cursor's remaining nodes as a DOM NodeIterator over a list taken once at
 * construction. m_next sits between nodes, so nextNode returns then advances and previousNode
 * steps back then returns. After detach, both throw INVALID_STATE_ERR.
 */
package com.ibm.xtq.xml.xdm.ref;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

import com.ibm.xtq.xml.xdm.XDMCursor;

/**
 * A DOM {@link NodeIterator} over the nodes of a cursor (from its current position on), for
 * extension functions that take a NodeIterator.
 */
public class XDMCursorNodeIterator implements NodeIterator
{
    private final XDMCursorNodeList m_list;
    /** index of the node nextNode() returns */
    private int m_next;
    private boolean m_detached;

    public XDMCursorNodeIterator(XDMCursor cursor)
    {
        m_list = new XDMCursorNodeList(cursor);
    }

    public Node getRoot()
    {
        // The root is the first node of the list, or null when the list is empty.
        return m_list.getLength() == 0 ? null : m_list.item(0);
    }

    public int getWhatToShow()
    {
        return NodeFilter.SHOW_ALL;
    }

    public NodeFilter getFilter()
    {
        return null;
    }

    public boolean getExpandEntityReferences()
    {
        return false;
    }

    public Node nextNode() throws DOMException
    {
        checkAttached();
        return m_next < m_list.getLength() ? m_list.item(m_next++) : null;
    }

    public Node previousNode() throws DOMException
    {
        checkAttached();
        // Right after nextNode returned item 0, previousNode returns item 0 again, as the DOM
        // iterator rules require.
        return m_next > 0 ? m_list.item(--m_next) : null;
    }

    public void detach()
    {
        m_detached = true;
    }

    private void checkAttached()
    {
        if (m_detached) {
            throw new DOMException(DOMException.INVALID_STATE_ERR, "the node iterator is detached");
        }
    }
}
