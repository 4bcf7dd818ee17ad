/*
 * Joins the remaining nodes of two cursors, left first and then right, and lets docOrderUnique
 * sort the whole and drop repeats. relativeTo evaluates both sides for the new context node.
 */
package com.ibm.xtq.xml.xdm.ref;

import org.apache.xml.dtm.DTMManager;

import com.ibm.xtq.xml.xdm.XDMCursor;

/**
 * The union of the nodes of two cursors (XPath |), in document order, each node once.
 */
public class XDMUnionCursor extends XDMAbstractCursor
{
    private final XDMCursor m_left;
    private final XDMCursor m_right;

    public XDMUnionCursor(XDMCursor left, XDMCursor right)
    {
        // At construction the manager comes from the left cursor alone.
        super(left.getDTMManager());
        m_left = left;
        m_right = right;
    }

    protected int[] computeNodes()
    {
        m_manager = managerOf(m_left, managerOf(m_right, m_manager));
        int[] a = remainingNodes(m_left);
        int[] b = remainingNodes(m_right);
        // With 3 left nodes and 2 right nodes, one of them shared, this array holds 5 handles and
        // the result holds 4.
        int[] all = new int[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return docOrderUnique(m_manager, all);
    }

    public XDMCursor relativeTo(DTMManager manager, int contextNode)
    {
        return new XDMUnionCursor(XDMCurrentNodelistCursor.relative(m_left, manager, contextNode),
                                  XDMCurrentNodelistCursor.relative(m_right, manager, contextNode));
    }
}
