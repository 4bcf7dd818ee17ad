package com.ibm.xtq.xml.xdm.ref;

import org.apache.xml.dtm.DTMManager;

import com.ibm.xtq.xml.xdm.XDMCursor;

/**
 * The nodes of a cursor with positions counted forwards in document order, whatever the
 * direction of the axis that found them (for instance preceding-sibling::x, whose own
 * positions count backwards): the nodes in document order, each once, as XDMDupFilterCursor
 * gives them.
 */
public class XDMForwardPositionCursor extends XDMDupFilterCursor
{
    public XDMForwardPositionCursor(XDMCursor source)
    {
        super(source);
    }

    public XDMCursor relativeTo(DTMManager manager, int contextNode)
    {
        return new XDMForwardPositionCursor(XDMCurrentNodelistCursor.relative(m_source, manager, contextNode));
    }
}
