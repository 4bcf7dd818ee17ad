/*
 * Keeps the nodes of a source cursor that pass a current-node-list filter, while each test still
 * sees the node's position and the size of the unfiltered list. computeNodes walks a clone of the
 * source, tests each node and trims the result. relativeTo and the static relative helper, which
 * the other cursors here also call, rebuild the chain for another context node.
 */
package com.ibm.xtq.xml.xdm.ref;

import java.util.Arrays;

import org.apache.xml.dtm.DTMManager;

import com.ibm.xtq.xml.xdm.XDMCursor;

/**
 * The nodes of a cursor that pass a current-node-list filter; positions and last are those of
 * the source cursor.
 */
public class XDMCurrentNodelistCursor extends XDMAbstractCursor
{
    protected final XDMCursor m_source;
    protected final XDMCurrentNodeListFilter m_filter;
    protected final XDMCursor m_anchor;

    public XDMCurrentNodelistCursor(XDMCursor source, XDMCurrentNodeListFilter filter, XDMCursor anchor)
    {
        super(source.getDTMManager());
        m_source = source;
        m_filter = filter;
        m_anchor = anchor;
    }

    protected int[] computeNodes()
    {
        m_manager = managerOf(m_source, m_manager);
        XDMCursor c = m_source.cloneXDMCursor();
        // last is counted before any filtering, so with 5 source nodes of which 2 pass, every test
        // still sees last 5.
        int last = XDMAbstractCursor.remainingNodes(c).length;
        int[] nodes = new int[last];
        int n = 0;
        for (int position = 1; !c.isEmpty(); position++, c.nextNode()) {
            // The filter gets its own clone, so whatever it does with that cursor cannot move the
            // loop's cursor.
            if (m_filter.test(c.cloneXDMCursor(), position, last, m_anchor)) {
                nodes[n++] = c.getNodeHandle();
            }
        }
        // Trims the slots no node filled, for instance from 5 down to 2.
        return Arrays.copyOf(nodes, n);
    }

    public XDMCursor relativeTo(DTMManager manager, int contextNode)
    {
        return new XDMCurrentNodelistCursor(relative(m_source, manager, contextNode), m_filter, m_anchor);
    }

    /** @return the cursor evaluated for another context node (see XDMAbstractCursor.relativeTo) */
    static XDMCursor relative(XDMCursor cursor, DTMManager manager, int contextNode)
    {
        if (cursor instanceof XDMAbstractCursor) {
            return ((XDMAbstractCursor) cursor).relativeTo(manager, contextNode);
        }
        // Cursors outside this hierarchy cannot be re-anchored, so a clone of them is used as it
        // stands.
        return cursor.cloneXDMCursor();
    }
}
