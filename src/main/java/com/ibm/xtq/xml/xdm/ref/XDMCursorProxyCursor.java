/*
 * Wraps another cursor so that its nodes, read from the target's current position on, form a
 * cursor of their own. relativeTo wraps the target again once it has been evaluated for the new
 * context node.
 */
package com.ibm.xtq.xml.xdm.ref;

import org.apache.xml.dtm.DTMManager;

import com.ibm.xtq.xml.xdm.XDMCursor;

/**
 * A cursor that stands for another one (read from its current position on).
 */
public class XDMCursorProxyCursor extends XDMAbstractCursor
{
    /** the empty sequence */
    public static final XDMCursor EMPTY = new XDMCursorProxyCursor(new XDMNodeArrayCursor(null, s_noNodes));

    private final XDMCursor m_target;

    public XDMCursorProxyCursor(XDMCursor target)
    {
        super(target.getDTMManager());
        m_target = target;
    }

    protected int[] computeNodes()
    {
        m_manager = managerOf(m_target, m_manager);
        return remainingNodes(m_target);
    }

    public XDMCursor relativeTo(DTMManager manager, int contextNode)
    {
        return new XDMCursorProxyCursor(XDMCurrentNodelistCursor.relative(m_target, manager, contextNode));
    }
}
