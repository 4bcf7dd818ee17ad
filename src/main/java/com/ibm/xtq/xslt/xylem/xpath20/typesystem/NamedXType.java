package com.ibm.xtq.xslt.xylem.xpath20.typesystem;

import javax.xml.namespace.QName;

/**
 * A type known by its name only (no schema component is at hand).
 */
public class NamedXType extends XType
{
    protected final QName m_name;

    public NamedXType(QName name)
    {
        m_name = name;
    }

    public QName getName()
    {
        return m_name;
    }

    public String toString()
    {
        return m_name.toString();
    }
}
