package com.ibm.xtq.xml.xdm;

import org.apache.xml.dtm.DTMManager;

/**
 * A sequence of nodes with a current position. The node accessors (names, string value, axes ...)
 * answer for the current node; the sequence accessors (length, position, order flags) for the
 * whole sequence. A cursor whose current position is past its last node is empty.
 *
 * Nodes are Xalan DTM node handles of one {@link DTMManager}; axis numbers are those of
 * {@link org.apache.xml.dtm.Axis} and expanded type ids those of the manager's expanded name
 * table.
 */
public interface XDMCursor extends XDMNode
{
    // ---- the sequence ----

    /** @return an independent copy at the same position */
    XDMCursor cloneXDMCursor();

    /** @return true when there is no current node */
    boolean isEmpty();

    /**
     * Moves to the next node of the sequence.
     *
     * @return false when the cursor is now past its last node
     */
    boolean nextNode();

    /** @return the number of nodes of the whole sequence */
    int getLength();

    /** @return the 1-based position of the current node in the sequence (0 when empty) */
    int getPosition();

    /** @return true when no node occurs twice in the sequence */
    boolean isUniqueNodes();

    /** @return true when the sequence is in document order */
    boolean isDocOrdered();

    // ---- the current node ----

    /** @return the DTM handle of the current node, DTM.NULL when empty */
    int getNodeHandle();

    /** @return the DTM manager owning the nodes, null for a cursor that never had nodes */
    DTMManager getDTMManager();

    /** @return the nodes on the given axis from the current node, in axis order */
    XDMCursor getAxisCursor(int axis);

    /** @return the nodes on the given axis from the current node with the given expanded type id */
    XDMCursor getTypedAxisCursor(int axis, int expandedTypeID);

    /** @return the number of the document of the current node */
    int getDocNumber();

    /** @return a cursor on the root (document node) of the current node's tree */
    XDMCursor getDocumentRoot();

    /** @return the base URI of the current node's document */
    String getDocumentBaseURI();

    /** @return the XPath name() of the current node ("" when it has none) */
    String getNodeNameX();

    /** @return the namespace URI of the current node's name ("" when none) */
    String getNamespaceURI();

    /** @return the expanded type id of the current node */
    int getExpandedTypeID();

    /** @return a DOM view of the current node */
    org.w3c.dom.Node getNode();

    /** @return the XPath string value of the current node */
    String getStringValueX();

    /** @return the nilled property of the current node */
    boolean isNilled();

    /** @return the type annotation of the current node in Clark notation ({uri}local) */
    String getSchemaTypeName();

    /** @return the local part of the type annotation of the current node */
    String getSchemaTypeLocalName();

    /** @return the namespace of the type annotation of the current node */
    String getSchemaTypeNamespace();

    /** @return the schema component of the type annotation, null when no schema is in use */
    Object getSchemaTypeObject();

    /**
     * @return true when the type annotation of the current node is the named type or derives
     *         from it
     */
    boolean isNodeSchemaType(String namespace, String localName);
}
