package com.ibm.xtq.xml.xdm;

/**
 * The table of expanded names (namespace, local name, node type) shared by all trees of one
 * {@link XDMManagerFactory}. The ids are those of the Xalan DTM name table it wraps, so they can
 * be passed to {@link XDMCursor#getTypedAxisCursor(int, int)}.
 */
public class ExpandedNameTable
{
    private final org.apache.xml.dtm.ref.ExpandedNameTable m_table;

    public ExpandedNameTable(org.apache.xml.dtm.ref.ExpandedNameTable table)
    {
        m_table = table;
    }

    /**
     * @return the id of the expanded name; when searchOnly is true and the name is not in the
     *         table yet, -1 (the name is not added)
     */
    public int getExpandedTypeID(String namespace, String localName, int type, boolean searchOnly)
    {
        return m_table.getExpandedTypeID(namespace, localName, type, searchOnly);
    }

    /**
     * @return the namespace URI of the expanded name with the given id, "" (never null) when the
     *         name has no namespace or the id is -1 (no node)
     */
    public String getNamespace2(int expandedTypeID)
    {
        String ns = expandedTypeID < 0 ? null : m_table.getNamespace(expandedTypeID);
        return ns == null ? "" : ns;
    }
}
