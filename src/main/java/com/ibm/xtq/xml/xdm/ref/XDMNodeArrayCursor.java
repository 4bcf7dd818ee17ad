package com.ibm.xtq.xml.xdm.ref;

import org.apache.xml.dtm.DTMManager;

/**
 * A cursor over a fixed sequence of nodes (roots, id() results, loaded documents ...).
 */
public class XDMNodeArrayCursor extends XDMAbstractCursor
{
    private final int[] m_fixedNodes;

    public XDMNodeArrayCursor(DTMManager manager, int[] nodes)
    {
        super(manager);
        m_fixedNodes = nodes;
    }

    protected int[] computeNodes()
    {
        return m_fixedNodes;
    }
}
