package com.ibm.xtq.xml.xdm;

/**
 * A node of the XML data model, as far as document order is concerned. The generated code calls
 * these two members through this interface; every {@link XDMCursor} is one (its current node).
 */
public interface XDMNode
{
    /**
     * Compares the document order of this node with another one.
     *
     * @return a negative number when this node comes first, 0 for the same node, a positive
     *         number when the other node comes first. Nodes of different documents are ordered by
     *         their document numbers.
     */
    int relativeDocOrder(XDMNode other);

    /**
     * @return true when both nodes belong to the same document (tree)
     */
    boolean isInSameDocument(XDMNode other);
}
