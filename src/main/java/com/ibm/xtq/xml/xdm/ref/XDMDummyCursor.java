package com.ibm.xtq.xml.xdm.ref;

import org.apache.xml.dtm.DTMManager;

import com.ibm.xtq.xml.xdm.XDMCursor;

/**
 * A cursor that stands for a step not yet anchored at a context node: it is empty itself and
 * only yields nodes once an {@link XDMStepCursor} evaluates it for each of its source nodes.
 */
public abstract class XDMDummyCursor extends XDMAbstractCursor
{
    protected XDMDummyCursor()
    {
        super(null);
    }

    protected int[] computeNodes()
    {
        return s_noNodes;
    }

    public abstract XDMCursor relativeTo(DTMManager manager, int contextNode);

    /** The nodes on an axis of whichever context node the step is evaluated for. */
    public static class DummyAxisCursor extends XDMDummyCursor
    {
        private final int m_axis;

        public DummyAxisCursor(int axis)
        {
            m_axis = axis;
        }

        public XDMCursor relativeTo(DTMManager manager, int contextNode)
        {
            return new XDMAxisCursor(manager, contextNode, m_axis, XDMAxisCursor.ANY_TYPE);
        }
    }

    /** A current-node-list filter over a step, applied for whichever context node. */
    public static class DummyCurrentNodelistCursor extends XDMDummyCursor
    {
        private final XDMCursor m_source;
        private final XDMCurrentNodeListFilter m_filter;
        private final XDMCursor m_anchor;

        public DummyCurrentNodelistCursor(XDMCursor source, XDMCurrentNodeListFilter filter, XDMCursor anchor)
        {
            m_source = source;
            m_filter = filter;
            m_anchor = anchor;
        }

        /**
         * The form the Java source generator emits; the translet is not needed because the filter
         * carries everything it tests with.
         */
        public DummyCurrentNodelistCursor(XDMCursor source, XDMCurrentNodeListFilter filter, XDMCursor anchor, Object translet)
        {
            this(source, filter, anchor);
        }

        public XDMCursor relativeTo(DTMManager manager, int contextNode)
        {
            return new XDMCurrentNodelistCursor(XDMCurrentNodelistCursor.relative(m_source, manager, contextNode), m_filter, m_anchor);
        }
    }
}
