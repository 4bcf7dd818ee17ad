package com.ibm.xtq.xslt.xylem.xpath20.typesystem;

import javax.xml.namespace.QName;

/**
 * A named type together with its schema type component.
 */
public class SchemaNamedXType extends NamedXType
{
    protected final Object m_schemaType;

    public SchemaNamedXType(QName name, Object schemaType)
    {
        super(name);
        m_schemaType = schemaType;
    }

    public Object getSchemaType()
    {
        return m_schemaType;
    }
}
