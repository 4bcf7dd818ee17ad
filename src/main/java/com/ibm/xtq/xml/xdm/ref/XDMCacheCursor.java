package com.ibm.xtq.xml.xdm.ref;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.apache.xml.dtm.DTMManager;

import com.ibm.xtq.xml.xdm.XDMCursor;

/**
 * The nodes of a cursor read once and kept, so that the copies of this cursor do not walk the
 * source again; optionally put in document order and freed of duplicates.
 */
public class XDMCacheCursor extends XDMAbstractCursor
{
    private XDMCursor m_source;
    private final boolean m_docOrdered;
    private final boolean m_unique;

    public XDMCacheCursor(XDMCursor source, boolean keepDocOrdered, boolean keepUnique)
    {
        super(source.getDTMManager());
        m_source = source;
        m_docOrdered = keepDocOrdered;
        m_unique = keepUnique;
    }

    protected int[] computeNodes()
    {
        m_manager = managerOf(m_source, m_manager);
        int[] nodes = remainingNodes(m_source);
        m_source = null;
        if (m_docOrdered && m_unique) {
            return docOrderUnique(m_manager, nodes);
        }
        if (m_docOrdered) {
            return docOrdered(m_manager, nodes);
        }
        if (m_unique) {
            LinkedHashSet seen = new LinkedHashSet();
            int[] result = new int[nodes.length];
            int n = 0;
            for (int i = 0; i < nodes.length; i++) {
                if (seen.add(Integer.valueOf(nodes[i]))) {
                    result[n++] = nodes[i];
                }
            }
            return Arrays.copyOf(result, n);
        }
        return nodes;
    }

    /** @return the nodes in document order, duplicates kept */
    private static int[] docOrdered(final DTMManager manager, int[] nodes)
    {
        Integer[] boxed = new Integer[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            boxed[i] = Integer.valueOf(nodes[i]);
        }
        Arrays.sort(boxed, (x, y) -> compareDocOrder(manager, x.intValue(), y.intValue()));
        int[] result = new int[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            result[i] = boxed[i].intValue();
        }
        return result;
    }
}
