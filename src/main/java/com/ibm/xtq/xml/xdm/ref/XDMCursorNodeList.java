package com.ibm.xtq.xml.xdm.ref;

import org.apache.xml.dtm.DTMManager;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.ibm.xtq.xml.xdm.XDMCursor;

/**
 * A DOM {@link NodeList} view of the nodes of a cursor (from its current position on), for
 * extension functions that take a NodeList.
 */
public class XDMCursorNodeList implements NodeList
{
    private final DTMManager m_manager;
    private final int[] m_nodes;

    public XDMCursorNodeList(XDMCursor cursor)
    {
        m_manager = cursor.getDTMManager();
        m_nodes = XDMAbstractCursor.remainingNodes(cursor);
    }

    public Node item(int index)
    {
        if (index < 0 || index >= m_nodes.length) {
            return null;
        }
        return m_manager.getDTM(m_nodes[index]).getNode(m_nodes[index]);
    }

    public int getLength()
    {
        return m_nodes.length;
    }
}
