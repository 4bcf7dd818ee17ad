/*
 * Puts a source cursor's remaining nodes into document order and drops repeats through
 * docOrderUnique. The manager used for that is taken from the source. relativeTo builds the same
 * filter over the source evaluated for another context node.
 */
package com.ibm.xtq.xml.xdm.ref;

import org.apache.xml.dtm.DTMManager;

import com.ibm.xtq.xml.xdm.XDMCursor;

/**
 * The nodes of a cursor in document order, each once.
 */
public class XDMDupFilterCursor extends XDMAbstractCursor
{
    protected final XDMCursor m_source;

    public XDMDupFilterCursor(XDMCursor source)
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
        return new XDMDupFilterCursor(XDMCurrentNodelistCursor.relative(m_source, manager, contextNode));
    }
}
