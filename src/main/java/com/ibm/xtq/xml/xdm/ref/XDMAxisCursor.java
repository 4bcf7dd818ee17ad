/*
 * Builds, for one context node, the node handles on an XPath axis that pass an optional type test,
 * as the cursor's sequence. computeNodes walks the DTM with its parent, sibling, child, attribute
 * and namespace primitives into a NodeBuffer that applies the type test. Any other axis goes to
 * the DTM's own iterator. The result is then sorted into document order, freed of duplicates, and
 * reversed for reverse axes. relativeTo rebuilds the same axis and type test for another context
 * node.
 */
package com.ibm.xtq.xml.xdm.ref;

import java.util.Arrays;

import org.apache.xml.dtm.Axis;
import org.apache.xml.dtm.DTM;
import org.apache.xml.dtm.DTMAxisIterator;
import org.apache.xml.dtm.DTMManager;

import com.ibm.xtq.xml.xdm.XDMCursor;

/**
 * The nodes on an axis of a context node, optionally only those of one type: a node type
 * (below {@link DTM#NTYPES}) or an expanded type id. The XPath axes are walked with the DTM's
 * navigation primitives; forward axes come in document order, reverse axes in reverse document
 * order, so that positions count outwards from the context node as XPath wants.
 */
public class XDMAxisCursor extends XDMAbstractCursor
{
    /** type argument for "every node on the axis" */
    public static final int ANY_TYPE = -1;

    protected final int m_context;
    protected final int m_axis;
    /**
     * Compared in NodeBuffer with the node type when below DTM.NTYPES, otherwise with the expanded
     * type id.
     */
    protected final int m_type;

    public XDMAxisCursor(DTMManager manager, int contextNode, int axis, int expandedTypeID)
    {
        super(manager);
        m_context = contextNode;
        m_axis = axis;
        m_type = expandedTypeID;
    }

    public XDMCursor relativeTo(DTMManager manager, int contextNode)
    {
        return new XDMAxisCursor(manager, contextNode, m_axis, m_type);
    }

    protected int[] computeNodes()
    {
        // An empty array rather than null, so the base class keeps it and does not call this
        // again.
        if (m_context == DTM.NULL || m_manager == null) {
            return s_noNodes;
        }
        DTM dtm = m_manager.getDTM(m_context);
        NodeBuffer out = new NodeBuffer(dtm, m_type);
        int node = m_context;
        short kind = dtm.getNodeType(node);
        // Attribute and namespace nodes have no children and no siblings, so the child, descendant
        // and sibling axes give nothing for them; descendant-or-self gives just the node.
        boolean attrOrNs = kind == DTM.ATTRIBUTE_NODE || kind == DTM.NAMESPACE_NODE;
        switch (m_axis) {
        case Axis.SELF:
            out.add(node);
            break;
        case Axis.CHILD:
            if (!attrOrNs) {
                children(dtm, node, out, false);
            }
            break;
        case Axis.DESCENDANTORSELF:
            out.add(node);
            // fall through
        case Axis.DESCENDANT:
            if (!attrOrNs) {
                children(dtm, node, out, true);
            }
            break;
        case Axis.PARENT:
            // The parent of a root is DTM.NULL, which NodeBuffer.add drops, so the result is empty
            // there.
            out.add(dtm.getParent(node));
            break;
        case Axis.ANCESTORORSELF:
            out.add(node);
            // fall through
        case Axis.ANCESTOR:
            for (int p = dtm.getParent(node); p != DTM.NULL; p = dtm.getParent(p)) {
                out.add(p);
            }
            break;
        case Axis.FOLLOWINGSIBLING:
            if (!attrOrNs) {
                for (int s = dtm.getNextSibling(node); s != DTM.NULL; s = dtm.getNextSibling(s)) {
                    out.add(s);
                }
            }
            break;
        case Axis.PRECEDINGSIBLING:
            if (!attrOrNs) {
                for (int s = dtm.getPreviousSibling(node); s != DTM.NULL; s = dtm.getPreviousSibling(s)) {
                    out.add(s);
                }
            }
            break;
        case Axis.FOLLOWING:
            // after an attribute or namespace node come the descendants of its element
            if (attrOrNs) {
                // The walk below then climbs from the element itself, adding the following
                // siblings of the element and of each ancestor, each with its whole subtree.
                node = dtm.getParent(node);
                children(dtm, node, out, true);
            }
            for (int x = node; x != DTM.NULL; x = dtm.getParent(x)) {
                for (int s = dtm.getNextSibling(x); s != DTM.NULL; s = dtm.getNextSibling(s)) {
                    out.add(s);
                    children(dtm, s, out, true);
                }
            }
            break;
        case Axis.PRECEDING:
            if (attrOrNs) {
                node = dtm.getParent(node);
            }
            // Ancestors are only climbed through, never added, so they stay out of the preceding
            // axis. Siblings are collected backwards here; the sort below restores document order.
            for (int x = node; x != DTM.NULL; x = dtm.getParent(x)) {
                for (int s = dtm.getPreviousSibling(x); s != DTM.NULL; s = dtm.getPreviousSibling(s)) {
                    out.add(s);
                    children(dtm, s, out, true);
                }
            }
            break;
        case Axis.ATTRIBUTE:
            if (kind == DTM.ELEMENT_NODE) {
                for (int at = dtm.getFirstAttribute(node); at != DTM.NULL; at = dtm.getNextAttribute(at)) {
                    out.add(at);
                }
            }
            break;
        case Axis.NAMESPACE:
            if (kind == DTM.ELEMENT_NODE) {
                for (int ns = dtm.getFirstNamespaceNode(node, true); ns != DTM.NULL; ns = dtm.getNextNamespaceNode(node, ns, true)) {
                    out.add(ns);
                }
            }
            break;
        case Axis.ROOT:
            out.add(dtm.getDocumentRoot(node));
            break;
        default:
            // the other DTM axes (all-from-node, descendants-from-root ...) through the DTM's own iterator
            DTMAxisIterator it = m_type == ANY_TYPE ? dtm.getAxisIterator(m_axis) : dtm.getTypedAxisIterator(m_axis, m_type);
            it.setStartNode(m_context);
            for (int n = it.next(); n != DTMAxisIterator.END; n = it.next()) {
                out.add(n);
            }
        }
        // The walks above can add nodes out of document order, and sorting puts them back. Reverse
        // axes are then flipped so that position 1 is the node nearest the context. Example:
        // ancestor of c, where c is under b and b is under a, adds b then a. Sorting gives a, b,
        // and the flip gives b, a, so position 1 is the parent.
        int[] nodes = docOrderUnique(m_manager, out.toArray());
        if (Axis.isReverse(m_axis)) {
            for (int i = 0, j = nodes.length - 1; i < j; i++, j--) {
                int t = nodes[i];
                nodes[i] = nodes[j];
                nodes[j] = t;
            }
        }
        return nodes;
    }

    /** adds the children (and, when deep, all descendants) of a node in document order */
    private static void children(DTM dtm, int node, NodeBuffer out, boolean deep)
    {
        // Recursion depth grows with the depth of the tree below the node.
        for (int c = dtm.getFirstChild(node); c != DTM.NULL; c = dtm.getNextSibling(c)) {
            out.add(c);
            if (deep) {
                children(dtm, c, out, true);
            }
        }
    }

    /** collects the nodes that pass the type test */
    private static final class NodeBuffer
    {
        private final DTM m_dtm;
        private final int m_type;
        private int[] m_nodes = new int[16];
        private int m_count;

        NodeBuffer(DTM dtm, int type)
        {
            m_dtm = dtm;
            m_type = type;
        }

        void add(int node)
        {
            if (node == DTM.NULL) {
                return;
            }
            if (m_type != ANY_TYPE) {
                // ANY_TYPE is handled above, so only real type values reach this comparison.
                int actual = m_type < DTM.NTYPES ? m_dtm.getNodeType(node) : m_dtm.getExpandedTypeID(node);
                if (actual != m_type) {
                    return;
                }
            }
            if (m_count == m_nodes.length) {
                // Capacity doubles from the initial 16 slots as needed.
                m_nodes = Arrays.copyOf(m_nodes, m_count * 2);
            }
            m_nodes[m_count++] = node;
        }

        int[] toArray()
        {
            return Arrays.copyOf(m_nodes, m_count);
        }
    }
}
