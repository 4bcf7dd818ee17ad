package com.ibm.xtq.xml.xdm.ref;

import org.apache.xml.dtm.DTMManager;

import com.ibm.xtq.xml.xdm.XDMCursor;

/**
 * The node at a 1-based position of a cursor (XPath step[n]); empty when the position is out of
 * range.
 */
public class XDMNthItemCursor extends XDMAbstractCursor
{
    private final XDMCursor m_source;
    private final int m_n;

    public XDMNthItemCursor(XDMCursor source, int n)
    {
        super(source.getDTMManager());
        m_source = source;
        m_n = n;
    }

    protected int[] computeNodes()
    {
        m_manager = managerOf(m_source, m_manager);
        int[] nodes = remainingNodes(m_source);
        return m_n >= 1 && m_n <= nodes.length ? new int[] { nodes[m_n - 1] } : s_noNodes;
    }

    public XDMCursor relativeTo(DTMManager manager, int contextNode)
    {
        return new XDMNthItemCursor(XDMCurrentNodelistCursor.relative(m_source, manager, contextNode), m_n);
    }
}
