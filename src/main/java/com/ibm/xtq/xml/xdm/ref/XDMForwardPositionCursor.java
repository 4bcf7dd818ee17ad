package com.ibm.xtq.xml.xdm.ref;

import org.apache.xml.dtm.DTMManager;

import com.ibm.xtq.xml.xdm.XDMCursor;

/**
 * The nodes of a cursor with positions counted forwards in document order, whatever the
 * direction of the axis that found them (for instance preceding-sibling::x, whose own
 * positions count backwards).
 */
public class XDMForwardPositionCursor extends XDMAbstractCursor
{
    private final XDMCursor m_source;

    public XDMForwardPositionCursor(XDMCursor source)
    {
        super(source.getDTMManager());
        m_source = source;
    }

    protected int[] computeNodes()
    {
        m_manager = managerOf(m_source, m_manager);
        return docOrderUnique(m_manager, remainingNodes(m_source));
    }

    public XDMCursor relativeTo(DTMManager manager, int contextNode)
    {
        return new XDMForwardPositionCursor(XDMCurrentNodelistCursor.relative(m_source, manager, contextNode));
    }
}
