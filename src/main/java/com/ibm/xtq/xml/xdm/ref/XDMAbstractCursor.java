package com.ibm.xtq.xml.xdm.ref;

import java.util.Arrays;
import java.util.HashSet;

import javax.xml.XMLConstants;

import org.apache.xml.dtm.DTM;
import org.apache.xml.dtm.DTMManager;
import org.apache.xml.dtm.ref.DTMDefaultBase;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMNode;

/**
 * Base of the cursors: a sequence of DTM node handles, worked out on first use by
 * {@link #computeNodes()}, and a current index into it. The node accessors hand on to the Xalan
 * DTM that owns the current node.
 */
public abstract class XDMAbstractCursor implements XDMCursor, Cloneable
{
    protected static final int[] s_noNodes = new int[0];

    /** XML Schema namespace of the type annotations */
    static final String XS = XMLConstants.W3C_XML_SCHEMA_NS_URI;

    protected DTMManager m_manager;
    private int[] m_nodes;
    private int m_index;

    protected XDMAbstractCursor(DTMManager manager)
    {
        m_manager = manager;
    }

    /**
     * Works out the nodes of the sequence. Called on first use, and again on later uses as long as
     * it returns null (nodes not available yet: the sequence is empty meanwhile); it may set
     * {@link #m_manager}.
     */
    protected abstract int[] computeNodes();

    /**
     * @return this sequence evaluated for another context node. Only cursors that stand for a
     *         path step (axis, dummy, step, filter cursors) depend on the context; the others
     *         return a copy of themselves.
     */
    public XDMCursor relativeTo(DTMManager manager, int contextNode)
    {
        return cloneXDMCursor();
    }

    protected final int[] nodes()
    {
        if (m_nodes == null) {
            int[] nodes = computeNodes();
            if (nodes == null) {
                return s_noNodes;
            }
            m_nodes = nodes;
        }
        return m_nodes;
    }

    // ---- the sequence ----

    public XDMCursor cloneXDMCursor()
    {
        nodes();
        try {
            return (XDMCursor) clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public boolean isEmpty()
    {
        return m_index >= nodes().length;
    }

    public boolean nextNode()
    {
        int[] nodes = nodes();
        if (m_index < nodes.length) {
            m_index++;
        }
        return m_index < nodes.length;
    }

    public int getLength()
    {
        return nodes().length;
    }

    public int getPosition()
    {
        return isEmpty() ? 0 : m_index + 1;
    }

    public boolean isUniqueNodes()
    {
        int[] nodes = nodes();
        if (isDocOrdered()) {
            for (int i = 1; i < nodes.length; i++) {
                if (nodes[i] == nodes[i - 1]) {
                    return false;
                }
            }
            return true;
        }
        HashSet seen = new HashSet();
        for (int i = 0; i < nodes.length; i++) {
            if (!seen.add(Integer.valueOf(nodes[i]))) {
                return false;
            }
        }
        return true;
    }

    public boolean isDocOrdered()
    {
        int[] nodes = nodes();
        for (int i = 1; i < nodes.length; i++) {
            if (compareDocOrder(m_manager, nodes[i - 1], nodes[i]) > 0) {
                return false;
            }
        }
        return true;
    }

    // ---- the current node ----

    public int getNodeHandle()
    {
        int[] nodes = nodes();
        return m_index < nodes.length ? nodes[m_index] : DTM.NULL;
    }

    public DTMManager getDTMManager()
    {
        nodes();
        return m_manager;
    }

    /** @return the DTM of the current node, null when the cursor is empty */
    protected DTM dtm()
    {
        int node = getNodeHandle();
        return node == DTM.NULL ? null : m_manager.getDTM(node);
    }

    public XDMCursor getAxisCursor(int axis)
    {
        return new XDMAxisCursor(getDTMManager(), getNodeHandle(), axis, XDMAxisCursor.ANY_TYPE);
    }

    public XDMCursor getTypedAxisCursor(int axis, int expandedTypeID)
    {
        return new XDMAxisCursor(getDTMManager(), getNodeHandle(), axis, expandedTypeID);
    }

    public int getDocNumber()
    {
        DTM dtm = dtm();
        return dtm == null ? -1 : docNumber(m_manager, dtm);
    }

    public XDMCursor getDocumentRoot()
    {
        DTM dtm = dtm();
        if (dtm == null) {
            return new XDMNodeArrayCursor(m_manager, s_noNodes);
        }
        return new XDMNodeArrayCursor(m_manager, new int[] { dtm.getDocumentRoot(getNodeHandle()) });
    }

    public String getDocumentBaseURI()
    {
        DTM dtm = dtm();
        String uri = dtm == null ? null : dtm.getDocumentBaseURI();
        return uri == null ? "" : uri;
    }

    public String getNodeNameX()
    {
        DTM dtm = dtm();
        if (dtm == null) {
            return "";
        }
        String name = dtm.getNodeNameX(getNodeHandle());
        return name == null ? "" : name;
    }

    public String getNamespaceURI()
    {
        DTM dtm = dtm();
        if (dtm == null) {
            return "";
        }
        int node = getNodeHandle();
        short type = dtm.getNodeType(node);
        // only elements and attributes have a namespace in their name
        if (type != DTM.ELEMENT_NODE && type != DTM.ATTRIBUTE_NODE) {
            return "";
        }
        String ns = dtm.getNamespaceURI(node);
        return ns == null ? "" : ns;
    }

    public int getExpandedTypeID()
    {
        DTM dtm = dtm();
        return dtm == null ? DTM.NULL : dtm.getExpandedTypeID(getNodeHandle());
    }

    public org.w3c.dom.Node getNode()
    {
        DTM dtm = dtm();
        return dtm == null ? null : dtm.getNode(getNodeHandle());
    }

    public String getStringValueX()
    {
        DTM dtm = dtm();
        return dtm == null ? "" : dtm.getStringValue(getNodeHandle()).toString();
    }

    /** No schema validation is done, so no element is nilled. */
    public boolean isNilled()
    {
        return false;
    }

    public String getSchemaTypeName()
    {
        String local = getSchemaTypeLocalName();
        return local.length() == 0 ? "" : "{" + getSchemaTypeNamespace() + "}" + local;
    }

    /**
     * Without validation elements are annotated xs:untyped, attributes xs:untypedAtomic and other
     * nodes have no annotation ("").
     */
    public String getSchemaTypeLocalName()
    {
        DTM dtm = dtm();
        if (dtm == null) {
            return "";
        }
        switch (dtm.getNodeType(getNodeHandle())) {
        case DTM.ELEMENT_NODE:
            return "untyped";
        case DTM.ATTRIBUTE_NODE:
            return "untypedAtomic";
        default:
            return "";
        }
    }

    public String getSchemaTypeNamespace()
    {
        return getSchemaTypeLocalName().length() == 0 ? "" : XS;
    }

    /** @return null: there is no schema, so no schema type component */
    public Object getSchemaTypeObject()
    {
        return null;
    }

    /**
     * xs:untyped derives from xs:anyType; xs:untypedAtomic from xs:anyAtomicType, which derives
     * from xs:anySimpleType and that from xs:anyType.
     */
    public boolean isNodeSchemaType(String namespace, String localName)
    {
        String own = getSchemaTypeLocalName();
        if (own.length() == 0 || !XS.equals(namespace)) {
            return false;
        }
        if (own.equals(localName) || "anyType".equals(localName)) {
            return true;
        }
        return own.equals("untypedAtomic")
            && ("anyAtomicType".equals(localName) || "anySimpleType".equals(localName));
    }

    // ---- XDMNode ----

    public int relativeDocOrder(XDMNode other)
    {
        XDMCursor o = (XDMCursor) other;
        DTMManager manager = getDTMManager() != null ? m_manager : o.getDTMManager();
        return compareDocOrder(manager, getNodeHandle(), o.getNodeHandle());
    }

    public boolean isInSameDocument(XDMNode other)
    {
        XDMCursor o = (XDMCursor) other;
        int a = getNodeHandle();
        int b = o.getNodeHandle();
        if (a == DTM.NULL || b == DTM.NULL || m_manager != o.getDTMManager()) {
            return false;
        }
        DTM dtm = m_manager.getDTM(a);
        return dtm == m_manager.getDTM(b) && dtm.getDocumentRoot(a) == dtm.getDocumentRoot(b);
    }

    // ---- helpers on node handles ----

    /** @return the number of the document (DTM) that holds the node */
    public static int docNumber(DTMManager manager, DTM dtm)
    {
        return manager.getDTMIdentity(dtm) >>> DTMManager.IDENT_DTM_NODE_BITS;
    }

    /**
     * Document order of two node handles of one manager: by document number, then by position in
     * the document (a DTM numbers its nodes in document order, attributes and namespace nodes
     * right after their element). DTM.NULL sorts last.
     */
    public static int compareDocOrder(DTMManager manager, int a, int b)
    {
        if (a == b) {
            return 0;
        }
        if (a == DTM.NULL) {
            return 1;
        }
        if (b == DTM.NULL) {
            return -1;
        }
        DTM da = manager.getDTM(a);
        DTM db = manager.getDTM(b);
        if (da != db) {
            return Integer.compare(docNumber(manager, da), docNumber(manager, db));
        }
        if (da instanceof DTMDefaultBase) {
            DTMDefaultBase base = (DTMDefaultBase) da;
            return Integer.compare(base.makeNodeIdentity(a), base.makeNodeIdentity(b));
        }
        return da.isNodeAfter(a, b) ? -1 : 1;
    }

    /**
     * @return the nodes of the cursor from its current position on (the cursor is not moved)
     */
    public static int[] remainingNodes(XDMCursor cursor)
    {
        if (cursor instanceof XDMAbstractCursor) {
            XDMAbstractCursor c = (XDMAbstractCursor) cursor;
            int[] nodes = c.nodes();
            return c.m_index == 0 ? nodes : Arrays.copyOfRange(nodes, Math.min(c.m_index, nodes.length), nodes.length);
        }
        XDMCursor c = cursor.cloneXDMCursor();
        int[] nodes = new int[8];
        int n = 0;
        while (!c.isEmpty()) {
            if (n == nodes.length) {
                nodes = Arrays.copyOf(nodes, n * 2);
            }
            nodes[n++] = c.getNodeHandle();
            c.nextNode();
        }
        return Arrays.copyOf(nodes, n);
    }

    /** @return the nodes sorted in document order, duplicates removed */
    public static int[] docOrderUnique(final DTMManager manager, int[] nodes)
    {
        Integer[] boxed = new Integer[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            boxed[i] = Integer.valueOf(nodes[i]);
        }
        Arrays.sort(boxed, (x, y) -> compareDocOrder(manager, x.intValue(), y.intValue()));
        int[] result = new int[nodes.length];
        int n = 0;
        for (int i = 0; i < boxed.length; i++) {
            int node = boxed[i].intValue();
            if (n == 0 || result[n - 1] != node) {
                result[n++] = node;
            }
        }
        return Arrays.copyOf(result, n);
    }

    /** @return the manager of the cursor, or the fallback when the cursor has none */
    static DTMManager managerOf(XDMCursor cursor, DTMManager fallback)
    {
        DTMManager m = cursor.getDTMManager();
        return m != null ? m : fallback;
    }
}
