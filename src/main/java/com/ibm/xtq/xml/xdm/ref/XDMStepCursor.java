package com.ibm.xtq.xml.xdm.ref;

import java.util.Arrays;

import org.apache.xml.dtm.DTMManager;

import com.ibm.xtq.xml.xdm.XDMCursor;

/**
 * A path step: for each node of the source cursor, in order, the nodes of the step cursor
 * evaluated with that node as context (source/step). The result is neither sorted nor freed of
 * duplicates; its flags tell whether a dup-filter is needed.
 */
public class XDMStepCursor extends XDMAbstractCursor
{
    private final XDMCursor m_source;
    private final XDMCursor m_step;

    public XDMStepCursor(XDMCursor source, XDMCursor step)
    {
        super(source.getDTMManager());
        m_source = source;
        m_step = step;
    }

    protected int[] computeNodes()
    {
        m_manager = managerOf(m_source, m_manager);
        int[] contexts = remainingNodes(m_source);
        int[] nodes = new int[16];
        int n = 0;
        for (int i = 0; i < contexts.length; i++) {
            int[] found = remainingNodes(XDMCurrentNodelistCursor.relative(m_step, m_manager, contexts[i]));
            if (n + found.length > nodes.length) {
                nodes = Arrays.copyOf(nodes, Math.max(nodes.length * 2, n + found.length));
            }
            System.arraycopy(found, 0, nodes, n, found.length);
            n += found.length;
        }
        return Arrays.copyOf(nodes, n);
    }

    public XDMCursor relativeTo(DTMManager manager, int contextNode)
    {
        return new XDMStepCursor(XDMCurrentNodelistCursor.relative(m_source, manager, contextNode), m_step);
    }
}
